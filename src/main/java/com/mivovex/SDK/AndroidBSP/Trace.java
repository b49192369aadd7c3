/*
 * Sends debug and error messages to the Android log under one shared tag.
 */
package com.mivovex.SDK.AndroidBSP;

import android.util.Log;

public class Trace {
    private static final String TAG = "Mivovex";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
