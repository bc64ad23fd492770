// Stand-in for the hybrid-app engine, which loads this module and is not to be had here: one
// JavaScript console message.
package com.uzmap.pkg.uzcore.console;

public class JsConsoleMessage {
    private final int level;
    private final String sourceId;
    private final String message;
    private final int lineNumber;

    /** level is a logcat priority (android.util.Log). */
    public JsConsoleMessage(int level, String sourceId, String message, int lineNumber) {
        this.level = level;
        this.sourceId = sourceId;
        this.message = message;
        this.lineNumber = lineNumber;
    }

    public int getLevel() {
        return level;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getMessage() {
        return message;
    }

    public int getLineNumber() {
        return lineNumber;
    }
}
