/*
 * Checks what the app does outside the page view by launching it through AppHarness as the
 * launcher would. Most tests go through browser(), which waits for the first alert, closes it and
 * waits for one WebView, then drive the UI by button text and list entries. Results are read from
 * the notification with id 999, About's message, the list of started activities and services, and
 * real HTTP fetches through the proxy engine. The engine is a single instance shared by every
 * test, so tearDown stops it as a process end would, and tests that launch leave their controller
 * in a field for tearDown to close.
 */
package com.zalvitia.fgv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.icecream.R;
import com.zalvitia.fgv.service.Proxy;
import com.zalvitia.fgv.service.SyncService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Start-up services, proxy-server mode, About, Help, Exit, the launcher shortcut and the notification click. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    /**
     * The Robolectric application; sp is its default preferences, the same store MyApp reads at
     * start.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by each test that launches LaunchPad; it stays null in the notification-click test,
     * which only creates UpdateService, so tearDown skips it.
     */
    private ActivityController<LaunchPad> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            // Taking the activity through its whole lifecycle keeps the next test's launch from
            // finding a live LaunchPad.
            controller.pause().stop().destroy();
            controller.get().m_Handler.removeCallbacksAndMessages(null); // never the process exit after Exit
        }
        Proxy.getInstance().stopProxy(); // the process ends
    }

    @Test
    public void clientIdIsMadeOnceAndTwoInstancesSettleOnTheOlder() throws Exception {
        // Launched without closing the first alert, because only the services started at launch
        // matter here.
        controller = AppHarness.launch();
        // The stored id has at least 36 characters, or substring throws; the engine's client id is
        // only that 36-character prefix.
        String id = sp.getString("C_UUID", "");
        assertEquals(id.substring(0, 36), ReflectionHelpers.getField(Proxy.getInstance(), "mClientId"));
        Intent sync;
        // The started-services list is drained until SyncService comes up; if it never does, sync
        // becomes null and the loop throws, failing the test.
        do { // bindService records the bound ones here too
            sync = shadowOf(app).getNextStartedService();
        } while (!sync.getComponent().getClassName().equals(SyncService.class.getName()));
        // This instance keeps the id and holds localhost:4445.
        Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        // Up to 10 s for the first instance to bind its UDP port before a second one competes for
        // it.
        assertTrue(AppHarness.runUntil(AppServicesTest::syncPortTaken, 10000));
        Thread.sleep(1100); // the other id is made at least a second later
        // With the id gone, the second instance has to make a fresh id of its own, later in time
        // than the first.
        sp.edit().remove("C_UUID").commit();
        // Same intent as the first instance, so both start the same way.
        SyncService other = Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1).get();
        // The newer instance gives way by stopping itself while the first keeps the port.
        assertTrue(AppHarness.runUntil(() -> shadowOf(other).isStoppedBySelf(), 10000));
        // Afterwards the stored id is the first instance's again, not the one the second instance
        // made.
        assertEquals(id, sp.getString("C_UUID", ""));
    }

    @Test
    public void notificationShowsThePortTheEngineListensOn() throws Exception {
        // browser() leaves the engine running on the port it chose, which the notification
        // reports.
        LaunchPad lp = browser();
        String text = notificationText();
        assertTrue(text, text.startsWith(lp.getString(R.string.proxy_port) + ": "));
        // The port is the text after the last space, so "label: 8087" gives 8087.
        int port = Integer.parseInt(text.substring(text.lastIndexOf(' ') + 1));
        // Fetching through that port returning the home page proves the notification names the
        // port the engine listens on.
        assertEquals(homepage(), fetch("127.0.0.1", port));
    }

    @Test
    public void proxyServerModeServesOtherDevicesOnTheChosenPort() throws Exception {
        // Binding port 0 gets a free port from the system; closing the socket right away leaves it
        // free for the engine.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The port is stored as a string, the form the settings keep it in.
        sp.edit().putBoolean("sp_proxyserver", true).putString("sp_proxyport", String.valueOf(port)).commit();
        LaunchPad lp = browser();
        // In server mode the notification switches to the server label and shows the chosen port.
        assertEquals(lp.getString(R.string.server_proxy_port) + ": " + port, notificationText());
        assertEquals(homepage(), fetch("127.0.0.1", port));
        // About lists the address other devices should use as a line "host:port"; the pattern
        // takes the non-space run before ":port" and a newline.
        Matcher m = Pattern.compile("(\\S+):" + port + "\n").matcher(about(lp));
        assertTrue(m.find());
        assertEquals(homepage(), fetch(m.group(1), port)); // the address other devices are shown
    }

    @Test
    public void aboutShowsVersionDeviceProxyAndWebView() throws Exception {
        // A WebView package with a known version name, so About's last value is predictable.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "99.0.1";
        ShadowWebView.setCurrentWebViewPackage(webView);
        LaunchPad lp = browser();
        String version = lp.getPackageManager().getPackageInfo(lp.getPackageName(), 0).versionName;
        // The engine's port comes back as a string; About shows it after 127.0.0.1.
        String proxy = "127.0.0.1:" + Proxy.getInstance().NativeGetLocalPort();
        // about_info takes six values in this order: app version, model, hardware, Android
        // release, proxy address and WebView version.
        assertEquals(String.format(lp.getString(R.string.about_info), version, Build.MODEL, Build.HARDWARE,
                Build.VERSION.RELEASE, proxy, "99.0.1"), about(lp));
        // With no WebView package the version is "", so About ends with "WebView: " and nothing
        // after it.
        ShadowWebView.setCurrentWebViewPackage(null);
        assertTrue(about(lp).endsWith(proxy + "\nWebView: "));
    }

    @Test
    public void helpOpensTheBundledPage() throws Exception {
        LaunchPad lp = browser();
        // Help is reached from the menu bar's More list, not from a button of its own.
        more(lp, R.string.help);
        // started() drops any other started activities while it looks for HelpActivity.
        Intent intent = started(HelpActivity.class);
        assertNotNull(intent);
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, intent).setup();
        WebView wv = help.get().findViewById(R.id.wv);
        // The help page is the bundled asset, loaded into the activity's WebView with id wv.
        assertEquals("file:///android_asset/help.htm", shadowOf(wv).getLastLoadedUrl());
        try (InputStream in = help.get().getAssets().open("help.htm")) {
            assertTrue(new String(in.readAllBytes(), UTF_8).contains("<html"));
        }
        // The help screen is closed here because tearDown only closes LaunchPad.
        help.pause().stop().destroy();
    }

    @Test
    public void exitStopsTheEngineAndClosesEveryScreen() throws Exception {
        LaunchPad lp = browser();
        // The engine's port is read before Exit so the test can later check it is closed.
        int port = Integer.parseInt(Proxy.getInstance().NativeGetLocalPort());
        // Exit sits in the menu bar, so the bar is opened first.
        click(lp, R.string.menu);
        click(lp, R.string.exit);
        AlertDialog ask = AppHarness.alert();
        assertEquals("", AppHarness.message(ask)); // the VPN is off, so nothing about it
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted, which shows the exiting progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog exiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(lp.getString(R.string.exiting), shadowOf(exiting).getMessage().toString());
        Intent[] exit = new Intent[1];
        // started() consumes the list, so the ExitActivity intent is kept in exit[0] once found;
        // the wait then goes on until the progress dialog has closed.
        assertTrue(AppHarness.runUntil(() -> (exit[0] != null || (exit[0] = started(ExitActivity.class)) != null)
                && !exiting.isShowing(), 10000));
        assertEquals(Proxy.eServiceStatus.Stopped, Proxy.getInstance().getStatus());
        // Connecting to the old port must fail with an IOException; a connection means the engine
        // still listens.
        try (Socket s = new Socket("127.0.0.1", port)) {
            fail("engine port still open");
        } catch (IOException expected) {
            // closed
        }
        int clear = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be set, so that starting ExitActivity clears every screen of the task.
        assertEquals(clear, exit[0].getFlags() & clear);
        // ExitActivity finishes itself in onCreate, leaving nothing on screen.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit[0]).setup().get().isFinishing());
    }

    @Test
    public void launcherShortcutOpensStartActivity() throws Exception {
        controller = AppHarness.launch();
        // Launch registers exactly one dynamic shortcut.
        List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        Intent intent = shortcuts.get(0).getIntent();
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        // The shortcut's intent starts StartActivity, which opens LaunchPad and finishes at once.
        Activity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        assertEquals(LaunchPad.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void tappingTheUpdateResultBringsTheAppForward() throws Exception {
        // Only UpdateService is created here; the app is not launched.
        UpdateService us = Robolectric.setupService(UpdateService.class);
        us.doNotify(102); // how a failed update download ends
        // Sending the notification's content intent and idling lets its receiver run as a tap
        // would.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(999).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = started(StartActivity.class);
        assertNotNull(intent);
        // Category and flags match the launcher-style start NotifyClickReceiver builds, so a
        // running task is brought forward.
        assertTrue(intent.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts the app and closes the one-time VPN notice, until the browser UI shows. */
    /** Whether a UDP socket is bound to 4445, read from the kernel's table so as not to race it. */
    private static boolean syncPortTaken() {
        for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
            try {
                // The kernel lists each socket's local address as hex address, a colon and a hex
                // port, so port 4445 shows as ":115D ".
                if (new String(Files.readAllBytes(new File(table).toPath())).contains(":115D ")) return true;
            } catch (IOException e) {
                // no such table
            }
        }
        return false;
    }

    private LaunchPad browser() throws Exception {
        // browser() keeps the controller in the field so tearDown closes it.
        controller = AppHarness.launch();
        LaunchPad lp = controller.get();
        // The first alert after launch is the notice; closing it with the negative button lets the
        // browser UI open.
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Ready when the large URL field exists and the shared list of WebViews holds exactly one,
        // the first tab.
        assertTrue(AppHarness.runUntil(() -> lp.findViewById(R.id.metUrl) != null && LaunchPad.m_alWebView.size() == 1, 20000));
        return lp;
    }

    /** Takes started activities off the list until one of this class; null if none. */
    private Intent started(Class<?> cls) {
        Intent i;
        // Intents of other classes are taken off the list on the way and are gone for later calls.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /** Clicks the shown button with this label. */
    private static void click(Activity a, int textId) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the label, ignoring case, so the
        // loop below keeps only a Button with exactly that text.
        a.getWindow().getDecorView().findViewsWithText(views, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) {
            if (v instanceof Button && ((Button) v).getText().toString().equals(a.getString(textId))) {
                v.performClick();
                return;
            }
        }
        // Reached when no shown button has the label, so a missing entry fails with its text.
        fail("no button " + a.getString(textId));
    }

    /** Menu bar, More, then the entry with this label. */
    private static void more(LaunchPad lp, int textId) {
        click(lp, R.string.menu);
        click(lp, R.string.more);
        AlertDialog list = AppHarness.alert();
        // The More list's items are the labels themselves, compared with equals.
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (list.getListView().getItemAtPosition(i).equals(lp.getString(textId))) {
                shadowOf(list).clickOnItem(i);
                return;
            }
        }
        fail("no entry " + lp.getString(textId));
    }

    private static String about(LaunchPad lp) {
        more(lp, R.string.about);
        // About shows its text as the alert's message.
        return AppHarness.message(AppHarness.alert());
    }

    private String notificationText() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(999);
        // String.valueOf turns a missing text into "null" rather than throwing, so the assertions
        // report what was there.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String homepage() throws IOException {
        // The file the web server serves at the root of homepage.example.
        return new String(Files.readAllBytes(new File("stubs/www/index.htm").toPath()), UTF_8);
    }

    /** GET http://homepage.example/ through the proxy at host:port. */
    private static String fetch(String host, int port) throws IOException {
        // The host name is resolved by the engine, whose host setting from AppHarness points it at
        // the local web server.
        HttpURLConnection c = (HttpURLConnection) new URL("http://homepage.example/").openConnection(
                new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, port)));
        // Timeouts make a dead engine fail the test instead of hanging it.
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }
}
