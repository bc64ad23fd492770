package com.evdavex.log;

import android.util.Log;

import java.util.Map;

/**
 * Writes each record to Android's log at its level, under its tag, with its other fields in the
 * text. The calls that carry no level log at DEBUG.
 */
public class Logger {

    public void log(int level, String tag, String method, String message) {
        Log.println(level, tag, method + ": " + message);
    }

    public void store(String method, String module, int level, String msg, int pigeonHole) {
        Log.println(level, module, method + ": " + msg + " [" + pigeonHole + "]");
    }

    public void logParams(String key, String tag, int line, Map<String, Object> params) {
        Log.println(Log.DEBUG, tag, key + "@" + line + ": " + params);
    }

    public void logMessage(String tag, String msg, String backTrack) {
        Log.println(Log.DEBUG, tag, msg + "\n" + backTrack);
    }

    public void report(String tag1, String tag2, int level, String message, int code) {
        Log.println(level, tag1, tag2 + ": " + message + " (" + code + ")");
    }

    /** Whether DEBUG records of DeepLog's tag are logged. */
    public boolean isDebugEnabled() {
        return Log.isLoggable("app3c", Log.DEBUG);
    }
}
