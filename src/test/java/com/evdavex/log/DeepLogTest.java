/*
 * Checks how DeepLog maps console levels to logcat priorities and where its calls land, by reading
 * Robolectric's captured log as priority:message strings for each tag. Records under app3c, acw,
 * the callers' own tags and WebShare are compared in order. Each test therefore starts from a
 * cleared log.
 */
package com.evdavex.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.webkit.ConsoleMessage.MessageLevel;

import com.uzmap.pkg.uzcore.console.JsConsoleMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeepLogTest {
    @Before
    public void clearLog() {
        // This way records() sees only the lines of the current test.
        ShadowLog.clear();
    }

    @Test
    public void consoleLevelsMapToLogcatPriorities() {
        assertEquals(Log.DEBUG, DeepLog.toLogPriority(MessageLevel.TIP));
        // LOG maps to INFO, one step above TIP and DEBUG, which both map to DEBUG.
        assertEquals(Log.INFO, DeepLog.toLogPriority(MessageLevel.LOG));
        assertEquals(Log.WARN, DeepLog.toLogPriority(MessageLevel.WARNING));
        assertEquals(Log.ERROR, DeepLog.toLogPriority(MessageLevel.ERROR));
        assertEquals(Log.DEBUG, DeepLog.toLogPriority(MessageLevel.DEBUG));
    }

    @Test
    public void logcatOutputUnderItsTags() {
        DeepLog.logToAndroid(Log.VERBOSE, "v");
        DeepLog.logToAndroid(Log.DEBUG, "d");
        DeepLog.logToAndroid(Log.WARN, "w");
        DeepLog.logToAndroid(Log.ERROR, "e");
        DeepLog.logToAndroid(Log.ASSERT, "a");
        DeepLog.warnLog("1");
        DeepLog.logError("2");
        DeepLog.warnMessage("3");
        DeepLog.warnThrowable("4", new Exception());
        DeepLog.debugTag("acw", "5");
        // Priorities print as numbers: VERBOSE 2, DEBUG 3, WARN 5, ERROR 6, while ASSERT is
        // expected as 4 (INFO). The next four helpers log under acw at WARN, ERROR, WARN and WARN,
        // and debugTag logs at DEBUG under the tag it is given.
        assertEquals(List.of("2:v", "3:d", "5:w", "6:e", "4:a"), records("app3c"));
        assertEquals(List.of("5:1", "6:2", "5:3", "5:4", "3:5"), records("acw"));
    }

    @Test
    public void recordsGoToTheLogger() {
        DeepLog.logForward(Log.WARN, "tag", "method", "forwarded");
        // Goes through Logger.store, which takes the module argument as the tag and adds the
        // pigeon hole in brackets, here expected as 1.
        DeepLog.logWithLevel("method", "module", Log.ERROR, "stored");
        DeepLog.logWithParams("key", "tag", 7, Map.of("p", 1));
        DeepLog.logMessage("tag", "message", "trace");
        DeepLog.logWithCode("tag", "code", Log.INFO, "reported", 42);
        assertEquals(List.of("5:method: forwarded", "3:key@7: {p=1}", "3:message\ntrace", "4:code: reported (42)"),
                records("tag"));
        assertEquals(List.of("6:method: stored [1]"), records("module"));

        // isDebugEnabled follows the logcat level set for the app3c tag.
        ShadowLog.setLoggable("app3c", Log.INFO);
        assertFalse(DeepLog.isDebugEnabled());
        ShadowLog.setLoggable("app3c", Log.DEBUG);
        assertTrue(DeepLog.isDebugEnabled());
    }

    @Test
    public void onlyErrorJsMessagesAreForwarded() {
        DeepLog.logJsError(new JsConsoleMessage(Log.WARN, "page.js", "warned", 3));
        DeepLog.logJsError(new JsConsoleMessage(Log.ERROR, "page.js", "failed", 9));
        // The WARN message leaves no record. The ERROR one is logged at ERROR under its source id,
        // with its line number in parentheses.
        assertEquals(List.of("6:jsErr: failed (9)"), records("page.js"));
    }

    @Test
    public void deliversLogsAndSetsDebugMode() {
        DeepLog.logAndDeliver("delivered");
        DeepLog.setDebugMode(true);
        assertTrue(DeepLog.debugMode);
        // logAndDeliver writes the line at DEBUG under acw and passes it to WebShare at the same
        // level; setDebugMode(true) adds a WARN line under acw.
        assertEquals(List.of("3:delivered", "5:## DeepEngine into Debug Mode."), records("acw"));
        assertEquals(List.of("3:delivered"), records("WebShare"));
    }

    private static List<String> records(String tag) {
        // type is the numeric priority, so a DEBUG record prints as 3:text.
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.type + ":" + item.msg).collect(Collectors.toList());
    }
}
