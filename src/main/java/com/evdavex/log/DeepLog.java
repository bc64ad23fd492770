/*
 * Static logging facade built around one Logger taken from LoggerFactory when the class loads.
 * Forwarding, storing, parameter and report calls go straight to that logger. Other helpers write
 * to android.util.Log under fixed tags, and logAndDeliver also passes the text to WebShare.
 * JavaScript console messages come in through logJsError, which keeps only error-level ones and
 * turns them into a report.
 */
package com.evdavex.log;

import android.util.Log;
import android.webkit.ConsoleMessage;

import com.evdavex.sdk.WebShare;
import com.uzmap.pkg.uzcore.console.JsConsoleMessage;

import java.util.Map;

public class DeepLog {
    private static Logger logger = LoggerFactory.getLogger();
    public static boolean debugMode = false;


    /**
     * Maps a WebView console level to an android.util.Log priority. TIP and DEBUG both become
     * DEBUG, and LOG or any other level falls back to INFO.
     */
    public static int toLogPriority(ConsoleMessage.MessageLevel level){
        switch (level){
            case TIP: return Log.DEBUG;
            case WARNING: return Log.WARN;
            case ERROR: return Log.ERROR;
            case DEBUG: return Log.DEBUG;
            default:
                return Log.INFO;
        }
    }

    public static void printLog(int level, String message){
    }


    public static void logForward(int level, String tag, String method, String message) {
        logger.log(level, tag, method, message);
    }


    public static void logJsError(JsConsoleMessage message) {
        int level = message.getLevel();
        if(level == Log.ERROR){
            String module = message.getSourceId();
            String msg = message.getMessage();
            int lineNumber = message.getLineNumber();
            logWithCode(module, "jsErr",level, msg, lineNumber);
        }
    }

    public static void logEmpty(String msg){
    }

    public static void logEmptyPair(String key, String value) {
    }

    /**
     * Always stores with pigeonHole 1; use logToStore directly for any other slot.
     */
    public static void logWithLevel(String method,String module, int level, String msg) {
        DeepLog.logToStore(method, module, level, msg,1);
    }

    public static void logToStore(String method, String module,int level, String msg,int pigeonHole) {
        logger.store(method, module, level, msg,pigeonHole);
    }

    public static void logWithParams(String key,String tag,int line, Map<String,Object> params){
        logger.logParams(key,tag,line,params);
    }


    public static void logMessage(String tag,String msg,String backTrack) {
        logger.logMessage(tag,msg,backTrack);
    }

    public static void logException(String tag,String message,Throwable throwable){
    }

    public static void logErrorThrowable(String message, Throwable e) {
    }

    /**
     * Sets the static flag and announces the change as a warning under the "acw" tag.
     */
    public static void setDebugMode(boolean mode){
        DeepLog.debugMode = mode;
        DeepLog.warnLog(mode ? "## DeepEngine into Debug Mode." : "## DeepEngine outOff Debug Mode.");
    }

    /**
     * Answers from the logger's own setting, not from the debugMode field.
     */
    public static boolean isDebugEnabled(){
        return logger.isDebugEnabled();
    }


    /**
     * Writes under the fixed tag "app3c". INFO, ASSERT and unknown priorities go to Log.i. ERROR
     * still reaches Log.e, because switch cases match by value and not by their position after
     * default.
     */
    public static void logToAndroid(int androidLevel,String message) {
        switch (androidLevel){
            case Log.DEBUG:{
                Log.d("app3c", message);
                break;
            }
            case Log.VERBOSE:{
                Log.v("app3c",message);
                break;
            }
            case Log.WARN:{
                Log.w("app3c", message);
                break;
            }
            case Log.INFO:
            case Log.ASSERT:
            default:{
                Log.i("app3c",message);
                break;
            }
            case Log.ERROR:{
                Log.e("app3c", message);
                break;
            }

        }
    }

    public static void logInfo(String message) {
        logEmptyPair("evdavex",message);
    }

    public static void logTagged(String tag, String msg) {
    }

    public static void logWithCode(String tag1, String tag2, int level, String message,int code) {
        logger.report(tag1,tag2,level,message,code);
    }


    public static void logThrowable(String message, Throwable e) {
    }

    public static void logDebug(String msg) {
        logTagged("evdavex", msg);
    }

    public static void logNamedPair(String title, String msg) {
    }

    /**
     * The fixed "acw" is the tag, the tag argument becomes the message text, and the throwable's
     * stack trace follows it.
     */
    public static void warnThrowable(String tag,Throwable e) {
        Log.w("acw",tag,e);
    }

    public static void logTrace(String msg) {
         logNamedPair("evdavex",msg);
    }

    public static void debugTag(String tag, String logContent) {
        Log.d(tag,logContent);
    }

    public static void warnLog(String message) {
        Log.w("acw",message);
    }

    /**
     * Writes to logcat first, then hands the same text to WebShare at DEBUG priority.
     */
    public static void logAndDeliver(String message) {
        debugTag("acw",message);
        WebShare.deliverLog(Log.DEBUG,message);
    }

    public static void logError(String message) {
        Log.e("acw",message);
    }

    public static void warnMessage(String message) {
        Log.w("acw",message);
    }

}
