/*
 * Sends all logging to android.util.Log under one tag, which the tests read back through
 * ShadowLog.
 */
package com.zalvidor.shentu.util;

import android.util.Log;

public class Tools {
    public static final String TAG = "shentu";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void printExceptionInfo(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
