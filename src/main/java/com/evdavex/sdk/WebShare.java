package com.evdavex.sdk;

import android.util.Log;

public final class WebShare {
    private static final String TAG = "WebShare";

    private WebShare() {
    }

    /** Passes a log line on at its level. */
    public static void deliverLog(int level, String message) {
        Log.println(level, TAG, message);
    }
}
