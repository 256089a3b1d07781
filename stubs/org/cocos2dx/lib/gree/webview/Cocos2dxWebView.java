/*
 * Stand-in for the Cocos2d-x WebView plug-in: it keeps the context that the game's web views use.
 */
package org.cocos2dx.lib.gree.webview;

import android.content.Context;

public class Cocos2dxWebView {
    private static Context context = null;

    public static void setContext(Context theContext) {
        context = theContext;
    }
}
