/*
 * Stand-in for the Tencent push SDK's settings: there is no push server here, so no device ever
 * gets a token.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {
    private static boolean debug = false;

    public static void enableDebug(Context context, boolean enable) {
        debug = enable;
    }

    public static String getToken(Context context) {
        return "";
    }
}
