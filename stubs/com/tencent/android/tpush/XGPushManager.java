/*
 * Stand-in for the Tencent push SDK's registration: there is no push server here, so every
 * registration fails through onFail.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {
    public static final int NO_PUSH_SERVER = -1;

    public static void registerPush(Context context, String account, XGIOperateCallback callback) {
        callback.onFail(account, NO_PUSH_SERVER, "no push server");
    }
}
