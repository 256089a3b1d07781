/*
 * Stand-in for the Xiaomi game SDK: sign-in and billing are not rebuilt here, so every sign-in
 * fails (-102) and every order stays unpaid (-18003), answered on the main thread as the SDK would.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;
import com.xiaomi.gamecenter.sdk.entry.ScreenOrientation;

public class MiCommplatform {
    public static final int LOGIN_FAILED = -102;
    public static final int PAY_FAILED = -18003;

    private static MiCommplatform instance = null;
    private MiAppInfo appInfo = null;
    private ScreenOrientation orientation = ScreenOrientation.vertical;

    public static void Init(Activity activity, MiAppInfo appInfo) {
        instance = new MiCommplatform();
        instance.appInfo = appInfo;
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void update_screen_orientation(ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.finishLoginProcess(LOGIN_FAILED, null));
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.finishPayProcess(PAY_FAILED));
    }
}
