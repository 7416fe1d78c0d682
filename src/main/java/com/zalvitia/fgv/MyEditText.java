/*
 * An edit text that closes the LaunchPad search view when Back is released while the text field
 * holds input focus.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MyEditText extends AppCompatEditText {
    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Returning false lets the IME and the framework still handle the Back key, for example to
        // hide the keyboard.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            LaunchPad.switchSearchView(false, null);
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
