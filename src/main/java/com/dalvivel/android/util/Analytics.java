/*
 * Event logging helper: each event goes to logcat at info level with its chat id, for example
 * "open chat=abc".
 */
package com.dalvivel.android.util;

import android.content.Context;
import android.util.Log;

/**
 * Records user events; with no analytics service here, each event is written to the log.
 */
public final class Analytics {
    public static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(Context context, String chatId, String event) {
        Log.i(TAG, event + " chat=" + chatId);
    }
}
