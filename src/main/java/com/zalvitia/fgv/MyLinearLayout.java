/*
 * A LinearLayout that turns held-down left and right D-pad presses into a callback with the
 * direction; all other key events pass on normally.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

    private OnDispatchKeyListener mOnDispatchKeyListener;

    public MyLinearLayout(Context context) {
        super(context);
    }

    public MyLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only key-down events carrying FLAG_LONG_PRESS qualify, so a short press goes through
        // normal dispatch.
        if ( (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0 // key held down
          && event.getAction() == KeyEvent.ACTION_DOWN) {
            int kc = event.getKeyCode();
            boolean isLeft = kc == KeyEvent.KEYCODE_DPAD_LEFT;
            if (isLeft || kc == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // Needs a listener set through setOnDispatchKeyListener before a long press
                // arrives; the event is consumed once it is handed over.
                mOnDispatchKeyListener.OnDispatchKey(isLeft);
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void setOnDispatchKeyListener(OnDispatchKeyListener onDispatchKeyListener) {
        this.mOnDispatchKeyListener = onDispatchKeyListener;
    }

    public interface OnDispatchKeyListener{
        void OnDispatchKey(boolean isLeft);
    }
}
