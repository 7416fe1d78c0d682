/*
 * A Robolectric test of the settings screen from LaunchPad to OptionsActivity and back. It
 * launches LaunchPad, dismisses the first notice and opens OptionsActivity from the intent that
 * doSettings started. It then changes preferences by tapping list rows and answering their
 * dialogs, and closes the screen by returning RESULT_CANCELED to LaunchPad. After that it checks
 * the effects on back handling, blank-page tab switching, swipe refresh and the night mode. The
 * options field holds the open settings screen; closeSettings clears it and tearDown destroys what
 * is left.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;

import com.icecream.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
    /**
     * Every key here must resolve to a preference on the settings screen.
     */
    private static final String[] KEYS = {"sp_theme", "sp_backkey", "sp_proxyport", "sp_blankpage",
            "sp_swiperefresh", "sp_proxyserver", "sp_notautovpn"};
    private ActivityController<LaunchPad> controller;
    private ActivityController<OptionsActivity> options;

    @After
    public void tearDown() {
        if (options != null) options.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
        // The default night mode set through the theme setting is static and outlives the
        // activities, so it is reset for the next test.
        Util.setTheme(0);
    }

    @Test
    public void settingsShowValuesRefuseBadPortsAndApplyOnReturn() throws Exception {
        controller = AppHarness.launch();
        LaunchPad lp = controller.get();
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        // Dismisses the VPN notice with its negative button so start-up can reach the browser.
        AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHarness.runUntil(() -> lp.findViewById(R.id.metUrl) != null, 20000));

        OptionsActivity oa = openSettings(lp);
        for (String key : KEYS) assertNotNull(key, oa.findPreference(key));
        assertEquals("Follow system", oa.findPreference("sp_theme").getSummary().toString());
        assertEquals("Go back, then show the menu", oa.findPreference("sp_backkey").getSummary().toString());
        // The summaries show the current values, here the defaults.
        assertEquals("8590", oa.findPreference("sp_proxyport").getSummary().toString());

        choose(oa, "sp_backkey", 1);
        assertEquals("Go back only", oa.findPreference("sp_backkey").getSummary().toString());
        // 8499 and 65001 lie outside the accepted ports and "x" is not a number; each is refused
        // with a toast, and both the summary and the stored value stay 8590.
        for (String port : new String[]{"8499", "65001", "x"}) {
            enterPort(oa, port);
            assertEquals(lp.getString(R.string.input_error), ShadowToast.getTextOfLatestToast().toString());
            assertEquals("8590", oa.findPreference("sp_proxyport").getSummary().toString());
            assertEquals("8590", PreferenceManager.getDefaultSharedPreferences(lp).getString("sp_proxyport", null));
        }
        enterPort(oa, "9000");
        assertEquals("9000", oa.findPreference("sp_proxyport").getSummary().toString());
        assertEquals("9000", PreferenceManager.getDefaultSharedPreferences(lp).getString("sp_proxyport", null));
        click(oa, "sp_blankpage");
        click(oa, "sp_swiperefresh");
        choose(oa, "sp_theme", 1); // light: the effective night mode stays as it is
        closeSettings(lp);

        // Back key "go back only": Back on the first page no longer opens the menu bar.
        lp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // With "go back only", Back on the first page leaves the menu bar hidden.
        assertFalse(LaunchPad.vHomeMenu.isShown());
        // Blank page: the tab is hidden while it is switched to, then shown.
        lp.popTab(null);
        // popTab starts an activity for result; answering it with RESULT_CANCELED returns to the
        // current tab.
        shadowOf(lp).receiveResult(shadowOf(lp).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, LaunchPad.curWV().getVisibility());
        // The tab shows again once 300 ms have passed.
        AppHarness.runUntil(() -> false, 300);
        assertEquals(View.VISIBLE, LaunchPad.curWV().getVisibility());
        // Swipe refresh: scrolling back to the top enables pull-to-reload.
        LaunchPad.curWV().scrollTo(0, 10);
        LaunchPad.curWV().scrollTo(0, 0);
        // Waits 1.2 s so the scroll handling can enable the refresh layout.
        AppHarness.runUntil(() -> false, 1200);
        assertTrue(LaunchPad.srlWebView.isEnabled());
        // Light theme applied, no recreation since the night mode did not change.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // The same instance means the activity was not recreated.
        assertSame(lp, controller.get());

        oa = openSettings(lp);
        assertEquals("Go back only", oa.findPreference("sp_backkey").getSummary().toString());
        assertEquals("9000", oa.findPreference("sp_proxyport").getSummary().toString());
        choose(oa, "sp_theme", 2);
        closeSettings(lp);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        AppHarness.runUntil(() -> false, 300);
        // Switching to dark changes the night mode, so after a short wait the controller holds a
        // new LaunchPad.
        assertNotSame(lp, controller.get());
    }

    private OptionsActivity openSettings(LaunchPad lp) throws InterruptedException {
        lp.toggleMenu(null);
        lp.doSettings(null);
        IntentForResult started = shadowOf(lp).getNextStartedActivityForResult();
        // LaunchPad starts settings with request code 1.
        assertEquals(1, started.requestCode);
        options = Robolectric.buildActivity(OptionsActivity.class, started.intent).setup();
        AppHarness.runUntil(() -> false, 200);
        return options.get();
    }

    private void closeSettings(LaunchPad lp) {
        // The started intent is kept so the result can be matched to that request.
        Intent intent = options.get().getIntent();
        options.get().finish();
        options.pause().stop().destroy();
        options = null;
        // Delivers the result to LaunchPad, which then applies the changed settings.
        shadowOf(lp).receiveResult(intent, Activity.RESULT_CANCELED, null);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(OptionsActivity oa, String key) throws InterruptedException {
        ListView lv = oa.getListView();
        for (int i = 0; i < lv.getCount(); i++) {
            // Rows are matched by identity with the Preference object, and no item view is needed
            // for the click.
            if (lv.getItemAtPosition(i) == oa.findPreference(key)) lv.performItemClick(null, i, i);
        }
        AppHarness.runUntil(() -> false, 100);
    }

    private static void choose(OptionsActivity oa, String key, int which) throws InterruptedException {
        click(oa, key);
        // A list preference shows its choices in an AlertDialog, and `which` is the index of the
        // choice.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
        AppHarness.runUntil(() -> false, 100);
    }

    private static void enterPort(OptionsActivity oa, String port) throws InterruptedException {
        click(oa, "sp_proxyport");
        ((EditTextPreference) oa.findPreference("sp_proxyport")).getEditText().setText(port);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.runUntil(() -> false, 100);
    }
}
