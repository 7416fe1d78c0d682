/*
 * Drives the browser screen that the launch reaches: each test starts the app through browser(),
 * which leaves one WebView in LaunchPad.m_alWebView, and then works on LaunchPad.curWV(). Input
 * goes in by view id, by button text, as key and touch events, or by calling the WebView's client
 * and chrome client straight from Robolectric's shadow. Results are read from the last URL handed
 * to the WebView, its history, view visibility, static LaunchPad flags and the alert showing. One
 * test turns on real drawing and animations, and tearDown turns them off again so later tests run
 * with the default shadows.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.icecream.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;

/** Browsing in the browser UI the start reaches. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Set by start(); lp is the activity it controls.
     */
    private ActivityController<LaunchPad> controller;
    private LaunchPad lp;

    @After
    public void tearDown() {
        // Null when a test fails before start(), which then leaves nothing to close.
        if (controller != null) controller.pause().stop().destroy();
        // Only the swipe test turns real graphics on, so the switches are reset only then.
        if (ShadowView.useRealGraphics()) {
            ShadowView.setUseRealDrawTraversals(false);
            ShadowView.setUseRealViewAnimations(false);
        }
    }

    /** Starts the app, closes the one-time VPN notice and waits for the browser UI. */
    static ActivityController<LaunchPad> browser() throws Exception {
        // Launch alone is not enough: the first alert has to be closed before the browser UI is
        // built.
        ActivityController<LaunchPad> c = AppHarness.launch();
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Up to 20 s for the large URL field to exist and for the first tab's WebView to be the
        // only one.
        assertTrue(AppHarness.runUntil(() -> c.get().findViewById(R.id.metUrl) != null
                && LaunchPad.m_alWebView.size() == 1, 20000));
        return c;
    }

    private void start() throws Exception {
        controller = browser();
        lp = controller.get();
    }

    private void click(int id) {
        lp.findViewById(id).performClick();
    }

    /** The menu bar's buttons have no ids: clicks the one showing this text. */
    private void clickText(int textId) {
        ArrayList<View> found = new ArrayList<>();
        lp.getWindow().getDecorView().findViewsWithText(found, lp.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match, so the label has to be the only shown text that contains it.
        found.get(0).performClick();
    }

    private int shown(int id) {
        return lp.findViewById(id).getVisibility();
    }

    private String loaded() {
        // The URL last passed to loadUrl on the current WebView, as the shadow records it.
        return shadowOf(LaunchPad.curWV()).getLastLoadedUrl();
    }

    private void pause(long ms) {
        // Moves the main looper's clock forward, running every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void urlBarSendsAddressesAndSearchWords() throws Exception {
        start();
        // Touching the small URL bar swaps it for the large search bar.
        lp.findViewById(R.id.etUrlSmall).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, shown(R.id.llSearchLarge));
        assertEquals(View.GONE, shown(R.id.llSearchSmall));
        TextView large = lp.findViewById(R.id.metUrl);
        large.setText("example.org/a?b=1");
        large.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.org/a?b=1", loaded());
        large.setText("two words");
        // Text with a space is sent as a search, the words joined by "+".
        click(R.id.ibSearch);
        assertEquals("http://www.google.com/search?q=two+words", loaded());
        large.setText("ftp://files.example.org");
        // Enter on a hardware keyboard submits like the Go action; a URL with its own scheme loads
        // as typed.
        large.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("ftp://files.example.org", loaded());
        large.setText("  ");
        // Blank input loads nothing, so the last URL stays the ftp one.
        large.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("ftp://files.example.org", loaded());
        // a hardware letter key reaches the input method: the pre-IME stage leaves it alone
        assertFalse(large.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // The blank text stays in the field, untouched by the pre-IME key.
        assertEquals("  ", large.getText().toString());
    }

    @Test
    public void navigationButtons() throws Exception {
        start();
        MyWebView wv = LaunchPad.curWV();
        ShadowWebView page = shadowOf(wv);
        // Three history entries, the current one the last: c.
        for (String url : new String[] {"http://a.example/", "http://b.example/", "http://c.example/"}) {
            page.pushEntryToHistory(url);
        }
        click(R.id.ibBack);
        assertEquals("http://b.example/", wv.getUrl());
        click(R.id.ibForward);
        assertEquals("http://c.example/", wv.getUrl());
        // A long press on Back lists the whole history, numbered from 1 as "n: url".
        lp.findViewById(R.id.ibBack).performLongClick();
        AlertDialog list = AppHarness.alert();
        assertEquals(3, list.getListView().getCount());
        assertEquals("3: http://c.example/", list.getListView().getItemAtPosition(2));
        // Picking the first entry jumps straight to a, skipping b.
        shadowOf(list).clickOnItem(0);
        assertEquals("http://a.example/", wv.getUrl());

        click(R.id.ibHome);
        // Home loads the mobile server name, which AppHarness maps to the local web server.
        assertEquals("http://m.homepage.example", loaded());
        // Progress under 100 shows the bar.
        shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 30);
        assertEquals(View.VISIBLE, shown(R.id.pbProgress));
        // Cancel hides both the bar and the cancel button itself.
        click(R.id.ibCancelSmall);
        assertEquals(View.GONE, shown(R.id.pbProgress));
        assertEquals(View.GONE, shown(R.id.ibCancelSmall));
        int reloads = page.getReloadInvocations();
        // Refresh reloads the page exactly once.
        click(R.id.ibRefresh);
        assertEquals(reloads + 1, page.getReloadInvocations());

        // The menu bar's button opens the home menu and a second click closes it.
        clickText(R.string.menu);
        assertEquals(View.VISIBLE, shown(R.id.llHomeMenu));
        // The static flag is cleared before each zoom so each click proves it set it.
        LaunchPad.m_bScaled = false;
        clickText(R.string.zoom_in);
        assertTrue(LaunchPad.m_bScaled);
        LaunchPad.m_bScaled = false;
        clickText(R.string.zoom_out);
        assertTrue(LaunchPad.m_bScaled);
        clickText(R.string.menu);
        assertEquals(View.GONE, shown(R.id.llHomeMenu));
    }

    @Test
    public void pageEventsFillTitleBarAndTab() throws Exception {
        start();
        MyWebView wv = LaunchPad.curWV();
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageStarted(wv, "http://www.page.example/x", null);
        assertEquals("page.example/x", ((TextView) lp.findViewById(R.id.etUrlSmall)).getText().toString());
        shadowOf(wv).pushEntryToHistory("http://www.page.example/x");
        // The current URL is still the home page at 40 % and follows the WebView's URL by 60 %.
        chrome.onProgressChanged(wv, 40);
        assertEquals("http://m.homepage.example", wv.m_sCurUrl);
        chrome.onProgressChanged(wv, 60);
        assertEquals("http://www.page.example/x", wv.m_sCurUrl);
        chrome.onProgressChanged(wv, 100);
        // Progress 100 hides the bar.
        assertEquals(View.GONE, shown(R.id.pbProgress));
        // under Robolectric a page's title is its URL
        TextView title = lp.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle);
        assertEquals(wv.getTitle(), title.getText().toString());
        ((View) title.getParent()).performLongClick();
        assertEquals("1: " + wv.getTitle(), AppHarness.alert().getListView().getItemAtPosition(0));

        // http, https and ftp stay in the WebView (false); intent: links and localhost are taken
        // over by the app (true).
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://page.example/y"));
        assertFalse(client.shouldOverrideUrlLoading(wv, "ftp://page.example"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "intent://page.example/#Intent;end"));
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://localhost"));
    }

    @Test
    public void sslPromptRemembersOneHostsAnswer() throws Exception {
        start();
        MyWebView wv = LaunchPad.curWV();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        int[] answers = new int[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers[0]++;
            }

            @Override
            public void cancel() {
                answers[1]++;
            }
        };
        // The certificate's fields only have to exist; the error type and URL drive the prompt.
        SslCertificate cert = new SslCertificate("a", "b", "c", "d");
        String[] urls = {"https://a.example/1", "https://a.example/2", "https://b.example/", "https://b.example/", "https://a.example/"};
        // the button a user presses on the prompt; 0: no prompt, the host's answer is remembered
        int[] press = {DialogInterface.BUTTON_NEUTRAL, 0, DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_NEUTRAL};
        // Only the last host's answer is kept: a/1 prompts and proceeds, a/2 proceeds without a
        // prompt, b prompts and cancels, b again cancels without one, and a prompts again since
        // b's answer replaced it; 3 proceeds and 2 cancels.
        for (int i = 0; i < urls.length; i++) {
            client.onReceivedSslError(wv, handler, new SslError(SslError.SSL_EXPIRED, cert, urls[i]));
            AlertDialog prompt = AppHarness.alert();
            // The URL is the failure message; a prompt must appear exactly when the table has a
            // button to press.
            assertEquals(urls[i], press[i] == 0, prompt == null);
            if (prompt != null) {
                assertEquals(lp.getString(R.string.ssl_error), shadowOf(prompt).getTitle().toString());
                prompt.getButton(press[i]).performClick();
                // Runs the click's work before the next error arrives.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(3, answers[0]);
        assertEquals(2, answers[1]);
    }

    @Test
    public void contextMenuCopiesLinkImageEmailAndPhone() throws Exception {
        start();
        MyWebView wv = LaunchPad.curWV();
        ClipboardManager clip = lp.getSystemService(ClipboardManager.class);
        int[] types = {HitTestResult.SRC_ANCHOR_TYPE, HitTestResult.IMAGE_TYPE, HitTestResult.EMAIL_TYPE, HitTestResult.PHONE_TYPE};
        String[] extras = {"http://a.example/link", "http://a.example/i.png", "me@a.example", "5550100"};
        // For each kind of long-pressed item, the menu's first entry copies the item's value to
        // the clipboard.
        for (int i = 0; i < types.length; i++) {
            shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(types[i], extras[i]));
            // the page's long press reaches the WebView's long-click listener
            shadowOf(wv).getOnLongClickListener().onLongClick(wv);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            assertEquals(extras[i], clip.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    @Test
    public void webVideoGoesFullScreenAndBackLeavesIt() throws Exception {
        start();
        boolean[] hidden = new boolean[1];
        View video = new View(lp);
        // The callback records that the page was told its custom view closed.
        shadowOf(LaunchPad.curWV()).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        // Full screen: the video container shows with the view inside, the page is hidden and the
        // action bar goes away.
        assertEquals(View.VISIBLE, lp.rlVideo.getVisibility());
        assertEquals(lp.rlVideo, video.getParent());
        assertEquals(View.INVISIBLE, lp.llNoVideo.getVisibility());
        assertFalse(lp.getSupportActionBar().isShowing());

        // Back leaves full screen: the page is told, the view leaves the container and the page
        // shows again.
        key(KeyEvent.KEYCODE_BACK, 0);
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, lp.llNoVideo.getVisibility());
        // The action bar is checked only after 500 ms of looper time.
        pause(500);
        assertTrue(lp.getSupportActionBar().isShowing());
    }

    private void key(int code, int flags) {
        // The down event carries the flags, such as a long press; the up event is plain.
        lp.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, 0, 0, 0, flags));
        lp.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void keys(int first, long gap, int second) {
        // 600 ms first, so no earlier key is still waiting to pair with the first one; gap is the
        // time between the two keys.
        pause(600);
        key(first, 0);
        pause(gap);
        key(second, 0);
    }

    @Test
    public void dpadTwoKeyGestures() throws Exception {
        start();
        // A second key 600 ms after the first is too late to pair; 100 ms later it pairs.
        keys(KeyEvent.KEYCODE_DPAD_LEFT, 600, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("too slow for a gesture", View.GONE, shown(R.id.llHomeMenu));
        keys(KeyEvent.KEYCODE_DPAD_LEFT, 100, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, shown(R.id.llHomeMenu));
        // Right then Down opens the tab list, titled with the count of tabs, here one of one.
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, 100, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(lp.getString(R.string.opentab) + " (1/1)", shadowOf(AppHarness.alert()).getTitle().toString());
        AppHarness.alert().dismiss();
        // Up then Down starts CardActivity.
        keys(KeyEvent.KEYCODE_DPAD_UP, 100, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(CardActivity.class.getName(), shadowOf(lp).getNextStartedActivity().getComponent().getClassName());

        shadowOf(LaunchPad.curWV()).pushEntryToHistory("http://a.example/");
        shadowOf(LaunchPad.curWV()).pushEntryToHistory("http://b.example/");
        // A long press on Left goes back one page, from b to a.
        key(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.FLAG_LONG_PRESS);
        assertEquals("http://a.example/", LaunchPad.curWV().getUrl());
    }

    /** A finger pulls the page down. */
    private void pull(View v) {
        long t = SystemClock.uptimeMillis();
        // Down at y=100, moves every 20 px to y=700, then up, then 1 s for the spinner to finish.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 100, 700, 0));
        pause(1000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void swipeToRefreshWhenSetAndAtTheTop() throws Exception {
        // Swipe refresh is off unless this setting is true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sp_swiperefresh", true).commit();
        // the pull's spinner animation must end for the refresh to be asked for
        ShadowView.setUseRealViewAnimations(true);
        // Real drawing lets the refresh layout measure and place the pull.
        ShadowView.setUseRealDrawTraversals(true);
        start();
        MyWebView wv = LaunchPad.curWV();
        View srl = lp.findViewById(R.id.srlWebView);
        int reloads = shadowOf(wv).getReloadInvocations();
        // A pull with the page at the top reloads once.
        pull(srl);
        assertEquals(reloads + 1, shadowOf(wv).getReloadInvocations());
        // scrolled down the page: no refresh; back at the top it is offered again after 800 ms
        wv.scrollTo(0, 300);
        pull(srl);
        assertEquals(reloads + 1, shadowOf(wv).getReloadInvocations());
        // Back at the top, 900 ms passes, more than the 800 ms the refresh waits, before pulling
        // again.
        wv.scrollTo(0, 0);
        pause(900);
        pull(srl);
        // The second reload counts only the pull made at the top.
        assertEquals(reloads + 2, shadowOf(wv).getReloadInvocations());
    }
}
