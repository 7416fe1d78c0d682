/*
 * A swipe-refresh layout that shows LaunchPad's search view whenever it takes over a move gesture,
 * while returning the parent's intercept decision unchanged.
 */
package com.zalvitia.fgv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context ctx) {
        super(ctx);
    }

    public MySwipeRefreshLayout(Context ctx, AttributeSet as) {
        super(ctx, as);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(ev);
        // Only move events the parent intercepts trigger it, so taps and gestures left to child
        // views do not.
        if (intercepted && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            LaunchPad.showSearchView(true);
        }
        return intercepted;
    }
}
