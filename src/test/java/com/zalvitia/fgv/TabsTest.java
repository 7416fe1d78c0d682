/*
 * Drives the browser's tab handling through Robolectric. Pages ask for new windows through their
 * chrome client, and the tests check the tab counter, the close button, the long-press tab list
 * and the switcher activity. The helpers share state within a test: `lp` is the running LaunchPad,
 * `request` keeps the switcher's launch so its answer can be fed back, and `switcher` is destroyed
 * before each reopen and in tearDown. Tab counts come from the static `LaunchPad.m_alWebView`
 * list, and each read also checks the title bar counter against it.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.icecream.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.ShadowFramedWebView;

/** Tabs: new windows, the title bar's tab list, the close button and the tab switcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFramedWebView.class)
public class TabsTest {
    /**
     * Set by start(); it stays null in a test that never calls it, so tearDown only destroys what
     * was built.
     */
    private ActivityController<LaunchPad> controller;
    /**
     * Holds the switcher from the latest openSwitcher call; reopening destroys the previous one,
     * so at most one is alive.
     */
    private ActivityController<TabActivity> switcher;
    /**
     * Kept so returnToLaunchPad can deliver the switcher's result against the same intent the tab
     * button started.
     */
    private ShadowActivity.IntentForResult request;
    private LaunchPad lp;

    @After
    public void tearDown() {
        // Each controller is torn down only if this test created it.
        if (switcher != null) switcher.pause().stop().destroy();
        if (controller != null) controller.pause().stop().destroy();
    }

    /** The page asks for a new window after a user's tap; returns the view it got. */
    private WebView newWindow(boolean userGesture) {
        WebView page = LaunchPad.curWV();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        // The message carries a WebViewTransport for the chrome client to fill; the method returns
        // whatever view was placed in it after the call.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, page.new WebViewTransport());
        // onCreateWindow must return true exactly when userGesture is true, so a request without a
        // gesture opens no tab.
        assertEquals(userGesture, chrome.onCreateWindow(page, false, userGesture, msg));
        return ((WebView.WebViewTransport) msg.obj).getWebView();
    }

    private int tabs() {
        // Every count read also checks that the title bar counter shows the same number, e.g. "3"
        // for three tabs.
        assertEquals(String.valueOf(LaunchPad.m_alWebView.size()), ((TextView) lp.findViewById(R.id.tvTab)).getText());
        return LaunchPad.m_alWebView.size();
    }

    /** The tab button opens the switcher for a result. */
    private TabActivity openSwitcher() {
        if (switcher != null) switcher.pause().stop().destroy();
        // The tab button must start an activity for result with request code 6; that started
        // intent is then used to build the switcher.
        lp.findViewById(R.id.ibTab).performClick();
        request = shadowOf(lp).getNextStartedActivityForResult();
        assertEquals(6, request.requestCode);
        // setup() runs the switcher through create, start and resume, so its views exist when it
        // is returned.
        switcher = Robolectric.buildActivity(TabActivity.class, request.intent).setup();
        return switcher.get();
    }

    /** LaunchPad receives what the switcher finished with. */
    private void returnToLaunchPad(TabActivity ta) {
        // The action under test must already have finished the switcher; otherwise there is no
        // result to pass on.
        assertTrue(ta.isFinishing());
        // Replays the switcher's result code and data into LaunchPad as an activity result for the
        // original request.
        shadowOf(lp).receiveResult(request.intent, shadowOf(ta).getResultCode(), shadowOf(ta).getResultIntent());
    }

    private void start() throws Exception {
        // Reuses BrowseTest's startup to get a running LaunchPad; lp is read from it once for all
        // helpers.
        controller = BrowseTest.browser();
        lp = controller.get();
    }

    @Test
    public void newWindowsTabListAndCloseButton() throws Exception {
        start();
        MyWebView first = LaunchPad.curWV();
        View close = lp.getSupportActionBar().getCustomView().findViewById(R.id.btnClose);
        // With a single tab the close button is hidden.
        assertEquals(View.GONE, close.getVisibility());
        // A request without a user gesture is refused, so the count stays at 1.
        newWindow(false);
        assertEquals(1, tabs());
        // Seven accepted requests raise the count from 2 to 8, and each new view becomes the
        // current one.
        for (int n = 2; n <= 8; n++) {
            WebView got = newWindow(true);
            assertSame(LaunchPad.curWV(), got);
            assertEquals(n, tabs());
        }
        // Reaching eight tabs shows the tablimit toast.
        assertEquals(lp.getString(R.string.tablimit), ShadowToast.getTextOfLatestToast().toString());
        // At the limit the tabs stop supporting multiple windows; after a close the remaining tab
        // supports them again.
        assertFalse(first.getSettings().supportMultipleWindows());
        assertEquals(View.VISIBLE, close.getVisibility());

        ((View) close.getParent()).performLongClick();
        // A long press on the close button's parent opens the tab list.
        AlertDialog list = AppHarness.alert();
        assertEquals(8, list.getListView().getCount());
        // A loaded tab is listed as "index. URL", while a blank new tab reads "index: " plus the
        // newtab text, so the separator differs.
        assertEquals("1. http://m.homepage.example", list.getListView().getItemAtPosition(0));
        assertEquals("8: " + lp.getString(R.string.newtab), list.getListView().getItemAtPosition(7));
        // Choosing entry 0 makes the first tab current, puts its view first in the web view group
        // and shows its host in the small URL field.
        shadowOf(list).clickOnItem(0);
        assertSame(first, LaunchPad.curWV());
        assertSame(first, ((android.view.ViewGroup) lp.findViewById(R.id.rlWebViewGroup)).getChildAt(0));
        assertEquals("m.homepage.example", ((TextView) lp.findViewById(R.id.etUrlSmall)).getText().toString());

        // Closing destroys the current WebView and drops the count from 8 to 7.
        close.performClick();
        assertEquals(7, tabs());
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertTrue(LaunchPad.curWV().getSettings().supportMultipleWindows());
        while (close.getVisibility() == View.VISIBLE) close.performClick();
        // The close button hides once one tab is left, which ends the loop at exactly one tab.
        assertEquals(1, tabs());
    }

    @Test
    public void switcherShowsSnapshotsAndOpensOrListsATab() throws Exception {
        start();
        MyWebView first = LaunchPad.curWV();
        // Two gesture-backed windows make three tabs, with the third current.
        newWindow(true);
        newWindow(true);
        TextView large = lp.findViewById(R.id.metUrl);
        large.setText("page.example/3");
        // Loading a URL from the large editor gives the third tab a page the lists can name later.
        large.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        TabActivity ta = openSwitcher();
        RadioGroup radios = ta.findViewById(R.id.radioGroup);
        ViewPager pager = ta.findViewById(R.id.pager);
        // The switcher has one radio button and one pager page per tab; radio ids equal their
        // indices, and both start on index 2, the current tab.
        assertEquals(3, radios.getChildCount());
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, radios.getCheckedRadioButtonId());
        assertEquals(2, pager.getCurrentItem());
        // one page per tab; the current tab's page shows the snapshot the tab button took
        List<Fragment> pages = ta.getSupportFragmentManager().getFragments();
        assertEquals(3, pages.size());
        for (Fragment f : pages) {
            // mPageNumber gives each fragment's tab index, so the current tab's page is found
            // without relying on the fragment manager's order.
            if (((FragmentImage) f).mPageNumber == 2) {
                ImageView snapshot = f.getView().findViewById(R.id.ivWebView);
                assertNotNull(((BitmapDrawable) snapshot.getDrawable()).getBitmap());
            }
        }
        // Radio 0 moves the pager to page 0, whose title names tab 1 with a colon separator.
        radios.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
        TextView pageTitle = ta.findViewById(R.id.btnPagerTitle);
        assertEquals("1: http://m.homepage.example", pageTitle.getText().toString());
        // Clicking the page title ends the switcher with that tab chosen, which LaunchPad makes
        // current.
        pageTitle.performClick();
        returnToLaunchPad(ta);
        assertSame(first, LaunchPad.curWV());

        ta = openSwitcher();
        // The all-tabs button shows the same list as the close button's long press; choosing entry
        // 2 returns the third tab.
        ta.findViewById(R.id.btnAllTab).performClick();
        AlertDialog list = AppHarness.alert();
        assertEquals(3, list.getListView().getCount());
        assertEquals("3. http://page.example/3", list.getListView().getItemAtPosition(2));
        shadowOf(list).clickOnItem(2);
        returnToLaunchPad(ta);
        assertSame(LaunchPad.m_alWebView.get(2), LaunchPad.curWV());
    }

    @Test
    public void switcherAddsAndDeletesTabs() throws Exception {
        start();
        newWindow(true);
        newWindow(true);
        TextView large = lp.findViewById(R.id.metUrl);
        large.setText("page.example/3");
        large.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        newWindow(true);
        // deleting the second of four tabs: the title names the third, which now stands second
        TabActivity ta = openSwitcher();
        ((RadioGroup) ta.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        // Delete removes the selected page's tab (the second), not the current one; the radios,
        // pager, page title and "tab i/n" window title all update while the switcher stays open,
        // and LaunchPad's count drops to 3.
        ta.findViewById(R.id.btnDelTab).performClick();
        assertEquals(3, tabs());
        assertEquals(3, ((RadioGroup) ta.findViewById(R.id.radioGroup)).getChildCount());
        assertEquals(3, ((ViewPager) ta.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("2: http://page.example/3", ((TextView) ta.findViewById(R.id.btnPagerTitle)).getText().toString());
        assertEquals(lp.getString(R.string.tab) + " 2/3", ta.getTitle().toString());

        // a new blank tab opens with the large editor; refresh does nothing there
        ta.findViewById(R.id.btnAddTab).performClick();
        // Add ends the switcher with a new blank tab, so LaunchPad shows the large search editor.
        returnToLaunchPad(ta);
        assertEquals(4, tabs());
        assertEquals(View.VISIBLE, lp.findViewById(R.id.llSearchLarge).getVisibility());
        // Refresh on a blank tab makes no reload call.
        lp.findViewById(R.id.ibRefresh).performClick();
        assertEquals(0, shadowOf(LaunchPad.curWV()).getReloadInvocations());

        ta = openSwitcher();
        // A long press on delete leaves a single tab, a single radio button and the close button
        // hidden.
        ta.findViewById(R.id.btnDelTab).performLongClick();
        assertEquals(1, tabs());
        assertEquals(1, ((RadioGroup) ta.findViewById(R.id.radioGroup)).getChildCount());
        assertEquals(View.GONE, lp.getSupportActionBar().getCustomView().findViewById(R.id.btnClose).getVisibility());

        while (LaunchPad.m_alWebView.size() < 8) newWindow(true);
        // At eight tabs, add is refused: the switcher stays open, shows the tablimited toast and
        // keeps the RESULT_CANCELED default.
        ta = openSwitcher();
        ta.findViewById(R.id.btnAddTab).performClick();
        assertFalse(ta.isFinishing());
        assertEquals(lp.getString(R.string.tablimited), ShadowToast.getTextOfLatestToast().toString());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ta).getResultCode());
    }
}
