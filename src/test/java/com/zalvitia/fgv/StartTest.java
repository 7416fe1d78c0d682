/*
 * Robolectric tests of LaunchPad start-up. The first follows a successful start: a connecting
 * dialog, the one-time VPN notice and a Back press that is ignored before any tab exists. It ends
 * with one tab showing the homepage and a tab count of "1". The second points homepage.example at
 * an address where nothing answers, through Proxy.HOSTS_PROPERTY, and expects R.string.conn_failed
 * as the alert.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.icecream.R;
import com.zalvitia.fgv.service.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private ActivityController<LaunchPad> controller;

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void startReachesTheBrowserWithTheHomepage() throws Exception {
        controller = AppHarness.launch();
        LaunchPad launchPad = controller.get();
        // Right after launch, the latest dialog is the connecting dialog and it is still showing.
        assertTrue("connecting dialog", ShadowDialog.getLatestDialog().isShowing());
        // The one-time VPN notice comes on the way; a user closes it.
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        assertEquals(launchPad.getString(R.string.vpn_set_alert), AppHarness.message(AppHarness.alert()));
        AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Back in the 2 s before the first tab exists is ignored
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, LaunchPad.m_alWebView.size());
        launchPad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        launchPad.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The Back press is swallowed before the first tab exists, so the activity does not
        // finish.
        assertFalse(launchPad.isFinishing());
        assertTrue(AppHarness.runUntil(() -> launchPad.findViewById(R.id.metUrl) != null
                && LaunchPad.m_alWebView.size() == 1
                && shadowOf(LaunchPad.m_alWebView.get(0)).getLastLoadedUrl() != null, 20000));
        // The homepage address is loaded without a trailing slash.
        assertEquals("http://m.homepage.example", shadowOf(LaunchPad.curWV()).getLastLoadedUrl());
        // The tab counter shows the single open tab.
        assertEquals("1", ((TextView) launchPad.findViewById(R.id.tvTab)).getText().toString());
    }

    @Test
    public void startFailsCleanlyWhenTheHomepageCheckFails() throws Exception {
        controller = AppHarness.launch();
        // nothing answers for the homepage now
        System.setProperty(Proxy.HOSTS_PROPERTY, "homepage.example=127.0.0.1:1");
        // Allows up to 60 s, since the failed homepage check may take a while to report.
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 60000));
        assertEquals(controller.get().getString(R.string.conn_failed), AppHarness.message(AppHarness.alert()));
    }
}
