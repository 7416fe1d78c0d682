/*
 * Robolectric tests that drive LaunchPad's history list, bookmark manager and import menu through
 * the same popups and dialogs a user would touch, then check both the list on screen and what the
 * database returns. Each test calls start() first, because it sets the controller and lp fields
 * and waits until a first tab holds a page; the other helpers use lp and the static
 * LaunchPad.curWV() and LaunchPad.m_db. Popups are found as the application's latest PopupWindow
 * and dialogs as AppHarness.alert(). Database reads go through db() on a separate thread, and the
 * waits poll for up to 5 s.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.icecream.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubs.OtherBuildProvider;
import stubs.ShadowTitledWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTitledWebView.class)
public class HistoryBookmarkTest {
    private static final String HOME = "http://m.homepage.example/"; // <title>Home</title>
    private static final String TEXT = "http://m.homepage.example/README.txt"; // no title
    /**
     * A second address on another host, used where a row must move to a new address, for the sort
     * test's sibling imports, and for builds whose bookmarks must not appear.
     */
    private static final String OTHER = "http://homepage.example/loc/mobile/";
    /**
     * Set by start(); tearDown winds it down after each test.
     */
    private ActivityController<LaunchPad> controller;
    private LaunchPad lp;

    @After
    public void tearDown() {
        // A test that fails before start() leaves the controller null, so there is nothing to
        // destroy.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void visitedPagesAreRecordedAndTheHistoryPopupOpensDeletesAndClears() throws Exception {
        start();
        load(HOME);
        load(TEXT); // its title only repeats the address, so it is stored without one
        // Polls rather than asserting once, because the history write need not have finished when
        // load() returns.
        assertTrue(AppHarness.runUntil(() -> rows(db(() -> LaunchPad.m_db.getHistory())).size() == 2, 5000));
        lp.popHistory(null);
        ListView lv = popup("History (2)");
        // Each row's text is its title, a space and the address, so the title-less TEXT entry
        // starts with a space; TEXT, loaded last, comes first.
        assertEquals(Arrays.asList(" " + TEXT, "Home " + HOME), rows(lv));
        click(lv, 0);
        // For an entry with no title the row dialog shows only the address; with a title (see the
        // next check) it shows the title, a blank line and the address.
        assertEquals(TEXT, AppHarness.message(AppHarness.alert()));
        press(DialogInterface.BUTTON_NEUTRAL); // delete
        assertEquals(Arrays.asList("Home " + HOME), rows(lv));
        click(lv, 0);
        assertEquals("Home\n\n" + HOME, AppHarness.message(AppHarness.alert()));
        press(DialogInterface.BUTTON_POSITIVE); // open
        assertFalse(popupWindow().isShowing());
        // Opening an entry closes the popup and loads the address into the current WebView.
        assertEquals(HOME, shadowOf(LaunchPad.curWV()).getLastLoadedUrl());

        lp.popHistory(null);
        lv = popup("History (1)");
        popupWindow().getContentView().findViewById(R.id.btnClearHistory).performClick();
        // Clearing asks first; the confirmation text is the R.string.clear resource.
        assertEquals(lp.getString(R.string.clear), AppHarness.message(AppHarness.alert()));
        press(DialogInterface.BUTTON_POSITIVE);
        // The list and the count in the title empty at once, while the stored history is polled
        // separately.
        assertEquals(0, lv.getCount());
        assertEquals("History (0)", title());
        assertTrue(AppHarness.runUntil(() -> rows(db(() -> LaunchPad.m_db.getHistory())).isEmpty(), 5000));
    }

    @Test
    public void bookmarksAreAddedListedEditedDeletedOpenedAndCleared() throws Exception {
        start();
        load(HOME);
        // The cast makes the null argument select the overload that takes a View.
        lp.addBookmark((View) null); // the current page
        // Both fields are left as filled in from the current page, which gives the row "Home " +
        // HOME.
        save(null, null);
        lp.mgrBookmark(null);
        ListView lv = popup("Bookmarks (1)");
        assertEquals(Arrays.asList("Home " + HOME), rows(lv));
        // The popup's own add button opens the same bookmark dialog; save() then fills it.
        popupWindow().getContentView().findViewById(R.id.btnAddBookmark2).performClick();
        save("Text", TEXT);
        assertEquals("Bookmarks (2)", title());
        edit(lv, 1, "Readme", TEXT); // same address: the title changes
        edit(lv, 1, "Readme", OTHER); // new address: the row is replaced
        // An invalid address is refused with a toast, and the row keeps OTHER, as the next check
        // shows.
        edit(lv, 1, "Readme", "not an address");
        assertEquals(lp.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast());
        List<String> expected = Arrays.asList("Home " + HOME, "Readme " + OTHER);
        assertEquals(expected, rows(lv));
        // The stored bookmarks print in the same "title address" form and order as the list, so
        // one expected list serves both.
        assertTrue(AppHarness.runUntil(() -> rows(db(() -> LaunchPad.m_db.getBookmark())).equals(expected), 5000));

        click(lv, 0);
        press(DialogInterface.BUTTON_NEUTRAL); // delete
        assertEquals("Bookmarks (1)", title());
        // After the delete, position 0 is the former second row, so the page opened is OTHER.
        click(lv, 0);
        press(DialogInterface.BUTTON_POSITIVE); // open
        assertFalse(popupWindow().isShowing());
        assertEquals(OTHER, shadowOf(LaunchPad.curWV()).getLastLoadedUrl());
        assertTrue(AppHarness.runUntil(() -> rows(db(() -> LaunchPad.m_db.getBookmark())).size() == 1, 5000));

        lp.mgrBookmark(null);
        lv = popup("Bookmarks (1)");
        popupWindow().getContentView().findViewById(R.id.btnClearBookmark).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bookmarks (0)", title());
        assertTrue(AppHarness.runUntil(() -> rows(db(() -> LaunchPad.m_db.getBookmark())).isEmpty(), 5000));
    }

    @Test
    public void theSortMenuOrdersBookmarksByTitleOrAddressBothWays() throws Exception {
        start();
        lp.mgrBookmark(null);
        ListView lv = popup("Bookmarks (0)");
        // Titles and addresses are in opposite orders, and "alpha" is lower case, so every sort
        // gives a different sequence and a case-sensitive title sort would fail.
        String[][] added = {{"Beta", "http://c.example.com"}, {"alpha", "http://b.example.com"}, {"Gamma", "http://a.example.com"}};
        for (String[] b : added) {
            popupWindow().getContentView().findViewById(R.id.btnAddBookmark2).performClick();
            save(b[0], b[1]);
        }
        // Menu item i should yield orders[i]: title ascending ignoring case, title descending,
        // address ascending (a.example is Gamma, b is alpha, c is Beta), and address descending.
        String[][] orders = {{"alpha", "Beta", "Gamma"}, {"Gamma", "Beta", "alpha"},
                {"Gamma", "alpha", "Beta"}, {"Beta", "alpha", "Gamma"}};
        for (int i = 0; i < 4; i++) {
            // Tapping the popup's title opens the sort menu.
            popupWindow().getContentView().findViewById(R.id.tvTitle).performClick();
            shadowOf(AppHarness.alert()).clickOnItem(i);
            List<String> titles = new ArrayList<>();
            // The first word of a row is its title, which works because none of these titles has a
            // space.
            for (String row : rows(lv)) titles.add(row.split(" ")[0]);
            assertEquals(Arrays.asList(orders[i]), titles);
        }
    }

    @Test
    public void bookmarksAreImportedFromOtherInstalledBuilds() throws Exception {
        // By the assertions below, only the 2.1 and 1.8 builds are offered; the 1.2 build and the
        // build with a different label are left out.
        OtherBuildProvider.install("com.example.old", "Proxy Browser", "1.8")
                .add("bookmark", "Old home", HOME).add("bookmark", "Text", TEXT);
        OtherBuildProvider.install("com.example.newer", "Proxy Browser2", "2.1")
                .add("bookmark", "New home", HOME);
        OtherBuildProvider.install("com.example.too.old", "Proxy Browser", "1.2").add("bookmark", "x", OTHER);
        OtherBuildProvider.install("com.example.another", "Another app", "3.0").add("bookmark", "y", OTHER);
        start();
        moreMenu(R.string.import_bookmark);
        AlertDialog choice = AppHarness.alert();
        assertEquals(Arrays.asList("2.1", "1.8"), Arrays.asList(shadowOf(choice).getItems()));
        assertTrue(choice.getListView().isItemChecked(0)); // the newest
        // Item 0 is already checked, and clicking item 1 checks the 1.8 build as well; the final
        // rows show that both builds were imported.
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The import ends with an alert whose message is R.string.imported, so the test waits for
        // that alert instead of a fixed delay.
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null
                && AppHarness.message(AppHarness.alert()).equals(lp.getString(R.string.imported)), 5000));
        lp.mgrBookmark(null);
        ListView lv = popup("Bookmarks (2)");
        List<String> rows = rows(lv);
        // Sorted first, because the test does not rely on the order of the imported rows.
        rows.sort(null);
        // HOME comes from both builds and is kept once, with the 2.1 build's title, while TEXT
        // comes only from 1.8.
        assertEquals(Arrays.asList("New home " + HOME, "Text " + TEXT), rows); // the newer build wins
    }

    @Test
    public void settingsAreImportedFromAnotherBuildAndMissingBuildsAreReported() throws Exception {
        start();
        // With no other build installed yet, both import items only report
        // R.string.no_import_version.
        for (int item : new int[] {R.string.import_settings, R.string.import_bookmark}) {
            moreMenu(item);
            assertEquals(lp.getString(R.string.no_import_version), AppHarness.message(AppHarness.alert()));
            press(DialogInterface.BUTTON_POSITIVE);
        }
        // The expected map below checks that the later of the two sp_proxyport rows wins and that
        // sp_blankpage is stored as a boolean. The other settings rows must leave the defaults as
        // they were, and the two blacklist keys go to the separate "list" preferences.
        OtherBuildProvider.install("com.example.old", "Proxy Browser", "1.8")
                .add("settings", "sp_proxyport", "8400").add("settings", "sp_proxyport", "9100")
                .add("settings", "sp_theme", "3").add("settings", "sp_backkey", "two")
                .add("settings", "sp_blankpage", "true").add("settings", "sp_swiperefresh", "yes")
                .add("settings", "unknown", "1")
                .add("settings", "blacklist", "com.a,com.b").add("settings", "blacklist2", "com.c");
        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(lp);
        // A copy taken before the import, so the whole map can be compared afterwards with just
        // the two expected changes.
        Map<String, Object> expected = new HashMap<>(def.getAll());
        expected.put("sp_proxyport", "9100");
        expected.put("sp_blankpage", true);
        moreMenu(R.string.import_settings);
        assertEquals("1.8", shadowOf(AppHarness.alert()).getItems()[0]);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null
                && AppHarness.message(AppHarness.alert()).equals(lp.getString(R.string.imported)), 5000));
        assertEquals(expected, def.getAll());
        SharedPreferences list = lp.getSharedPreferences("list", 0);
        assertEquals("com.a,com.b", list.getString("blacklist", null));
        assertEquals("com.c", list.getString("blacklist2", null));
    }

    /**
     * Sets controller and lp, dismisses the VPN notice and waits up to 20 s until exactly one tab
     * has loaded an address.
     */
    private void start() throws Exception {
        controller = AppHarness.launch();
        lp = controller.get();
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        press(DialogInterface.BUTTON_NEGATIVE); // VPN notice
        assertTrue(AppHarness.runUntil(() -> LaunchPad.m_alWebView.size() == 1
                && shadowOf(LaunchPad.curWV()).getLastLoadedUrl() != null, 20000));
    }

    /** The URL bar's Go, with the WebView running its page-load callbacks. */
    private void load(String url) throws Exception {
        // Fires the successful page-load client callbacks on the current WebView before the next
        // address is typed in.
        shadowOf(LaunchPad.curWV()).performSuccessfulPageLoadClientCallbacks();
        ((TextView) lp.findViewById(R.id.metUrl)).setText(url);
        lp.sendQuery(null);
        // A condition that never holds makes runUntil a plain 300 ms wait for the load's posted
        // work.
        AppHarness.runUntil(() -> false, 300);
    }

    private void moreMenu(int item) throws Exception {
        lp.moreMenu(null);
        AlertDialog menu = AppHarness.alert();
        // Finds the menu item by its text rather than a fixed index, so the menu's order does not
        // matter.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf(lp.getString(item)));
        // Waits for a new dialog, one that is not the menu itself.
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null && AppHarness.alert() != menu, 5000));
    }

    /** Fills the showing bookmark dialog (null keeps a field) and saves it. */
    private void save(String title, String url) throws Exception {
        AlertDialog d = AppHarness.alert();
        if (title != null) ((TextView) d.findViewById(R.id.etTitle)).setText(title);
        if (url != null) ((TextView) d.findViewById(R.id.etUrl)).setText(url);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the save's follow-up work 200 ms to update the list and title.
        AppHarness.runUntil(() -> false, 200);
    }

    private void edit(ListView lv, int pos, String title, String url) throws Exception {
        click(lv, pos);
        // In a row's dialog the negative button opens the edit dialog that save() fills in.
        press(DialogInterface.BUTTON_NEGATIVE); // edit
        save(title, url);
    }

    /** Presses a button of the showing alert; its listener runs from the main looper. */
    private static void press(int which) {
        AppHarness.alert().getButton(which).performClick();
        // Runs what the listener posted to the main looper, so the next assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PopupWindow popupWindow() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private ListView popup(String title) throws Exception {
        // The title is compared too, so an earlier popup or a stale count does not satisfy the
        // wait.
        assertTrue(AppHarness.runUntil(() -> popupWindow() != null && popupWindow().isShowing()
                && title.equals(title()), 5000));
        return popupWindow().getContentView().findViewById(R.id.lvList);
    }

    private static String title() {
        return ((TextView) popupWindow().getContentView().findViewById(R.id.tvTitle)).getText().toString();
    }

    private static void click(ListView lv, int pos) {
        // The row view is built from the adapter because performItemClick needs one; the position
        // doubles as the id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    private static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) rows.add(lv.getItemAtPosition(i).toString());
        return rows;
    }

    /**
     * Formats database entries the same way as rows(ListView), so the two can be compared
     * directly.
     */
    private static List<String> rows(List<HisBkBase> list) {
        List<String> rows = new ArrayList<>();
        for (HisBkBase h : list) rows.add(h.toString());
        return rows;
    }

    /** Reads the database off the main thread, as the app does. */
    private static <T> T db(Callable<T> read) {
        // The FutureTask runs the read on a new thread, and get() blocks until it finishes.
        try {
            FutureTask<T> task = new FutureTask<>(read);
            new Thread(task).start();
            return task.get();
        } catch (Exception e) {
            // Any failure of the read, or of waiting for it, fails the test with the cause
            // attached.
            throw new AssertionError(e);
        }
    }
}
