/*
 * Stand-in for the Xiaomi game SDK's billing callback (billing is not rebuilt here).
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
