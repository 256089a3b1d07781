/*
 * Stand-in for the Cocos2d-x engine's text input dialog: m_instance is the dialog that is open.
 */
package org.cocos2dx.lib;

import android.app.Dialog;
import android.content.Context;

public class Cocos2dxEditBoxDialog extends Dialog {
    public static Cocos2dxEditBoxDialog m_instance = null;

    public Cocos2dxEditBoxDialog(Context context) {
        super(context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_instance = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        m_instance = null;
    }
}
