/*
 * Shows four selectable cards and launches PlayerActivity with the chosen card's stream. D-pad
 * keys, touches and focus changes all update one shared index, m_nIndex. setFocus moves view focus
 * to that card, and the focus listener then recolors and scales it. The index is read from app
 * preferences at create and written back on destroy only if it changed.
 */
package com.zalvitia.fgv;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.transition.ChangeTransform;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.cardview.widget.CardView;

import com.zalvitia.fgv.databinding.ActivityCardBinding;
import com.icecream.R;

public class CardActivity extends BaseActivity {
    /**
     * Indexed by card position 0 to 3, in the same order as m_cv.
     */
    private static final String CHN_URL[] = {"http://cnhls.ntdtv.com/cn/live150/first.m3u8",
            "http://cnhls.ntdtv.com/cn/live400/first.m3u8",
            "http://cnhls.ntdtv.com/cn/live800/first.m3u8",
            "http://radio.soundofhope.org/soh-live-8k"};

    private ActivityCardBinding binding;
    private CardView m_cv[];
    /**
     * Set once in onCreate; in landscape, up and down behave like left and right.
     */
    private boolean m_bLand;
    /**
     * m_nIndex0 keeps the value read at startup so saveSelection can skip an unchanged write.
     */
    private int m_nIndex = 0, m_nIndex0;

    /**
     * Runs an overshoot ChangeTransform over the root layout so the scale change animates; a
     * focused card grows to 110% and drops back to 100% when it loses focus.
     */
    private void animateByFocus(View v, boolean hasFocus) {
        ChangeTransform transform = new ChangeTransform();
        transform.setInterpolator(new OvershootInterpolator());
        TransitionManager.beginDelayedTransition(binding.clRoot, transform);
        float scale = hasFocus ? 1.1f : 1.0f;
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    private void getSelection() {
        m_nIndex = m_nIndex0 = ((MyApp) getApplication()).m_sp.getInt(Util.PREF_SELECTION, 0);
    }

    /**
     * Wraps around: left from 0 goes to 3, and right from 3 goes to 0.
     */
    private void goLR(boolean isLeft) {
        if (isLeft) {
            if (--m_nIndex < 0)
                m_nIndex = 3;
        }
        else {
            if (++m_nIndex > 3)
                m_nIndex = 0;
        }
        setFocus();
    }

    /**
     * In portrait, up and down both shift by two positions, so 0 and 2 swap, and so do 1 and 3. In
     * landscape, up acts as left and down as right.
     */
    private void goUD(boolean isUp) {
        if (m_bLand) {
            goLR(isUp);
        } else {
            m_nIndex = m_nIndex < 2 ? m_nIndex + 2 : m_nIndex - 2;
            setFocus();
        }
    }

    private void initFocus() {
        getSelection();
        setFocus();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // On touch down, finds the touched card, focuses it and launches the player at once;
        // returning false lets the card's normal touch handling continue.
        View.OnTouchListener tl =  (v, e) -> {

            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                for (int i = 0; i < 4; i++)
                    if (m_cv[i] == v) {
                        m_nIndex = i;
                        break;
                    }
                setFocus();
                showProgram();
            }
            return false;
        };

        // Runs on both focus gain and focus loss, pointing m_nIndex at the card whose focus
        // changed before recoloring it.
        View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
            for (int i = 0; i < 4; i++)
                if (m_cv[i] == v) {
                    m_nIndex = i;
                    break;
                }
            respondToFocusChanged( m_cv[m_nIndex], hasFocus);
        };

        for (int i = 0; i < 4; i++) {
            m_cv[i].setOnTouchListener(tl);
            m_cv[i].setOnFocusChangeListener(focusListener);
        }
    }

    private void respondToFocusChanged(CardView cv, boolean hasFocus) {
        int colorId;
        // Focused cards use the platform dark orange and all others the app's gray.
        colorId = hasFocus ? android.R.color.holo_orange_dark : R.color.gray;
        cv.setCardBackgroundColor(getResources().getColor(colorId));
        // The scale animation runs only when Util.V5P is set; the color change always happens.
        if (Util.V5P) {
            animateByFocus(cv, hasFocus);
        }
    }

    private void saveSelection() {
        // Skips the preference write when the selection is the same as at startup.
        if (m_nIndex != m_nIndex0)
           ((MyApp)getApplication()).m_sp.edit().putInt(Util.PREF_SELECTION, m_nIndex).apply();
    }

    private void setFocus() {
        m_cv[m_nIndex].requestFocus();
    }

    private void showProgram() {
        Intent it = new Intent(this, PlayerActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When Util.DEBUG is set, no channel URL from CHN_URL is passed.
        it.putExtra(PlayerActivity.EXTRA_URL, Util.DEBUG ? "" : CHN_URL [m_nIndex]);
        // Only the card at index 3 asks the player to show its default artwork.
        it.putExtra(PlayerActivity.EXTRA_SHOW_DEFAULT_ARTWORK, m_nIndex == 3);
        startActivity(it);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events for the five D-pad keys are consumed; key-up events and other keys
        // fall through to the default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    goUD(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    goUD(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    goLR(true);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    goLR(false);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    showProgram();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCardBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        m_bLand = Util.isLandScape(this);
        // The order in which cards are stored here sets the index used by CHN_URL and by
        // navigation.
        m_cv = new CardView[4];
        m_cv[0] = binding.cardXtr01;
        m_cv[1] = binding.cardXtr02;
        m_cv[2] = binding.cardXtr03;
        m_cv[3] = binding.cardSoh;
        initView();
        // initView runs first, so the focus listener is already attached when the stored card is
        // focused and it gets its highlight.
        initFocus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saving on destroy makes the selection persist to the next launch.
        saveSelection();
    }
}
