/*
 * Stand-in for the Xiaomi game SDK's sign-in callback (sign-in is not rebuilt here).
 */
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int code, MiAccountInfo accountInfo);
}
