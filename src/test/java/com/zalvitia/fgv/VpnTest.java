/*
 * Tests the VPN switch, auto VPN at start and the per-app VPN list against Robolectric's
 * VpnService shadows. Consent is a started activity for result with request code 10 that the test
 * answers by hand. The tunnel counts as up once ShadowVpnBuilder reports a new established builder
 * and the tun2socks.run system property is set. Per test, NoVpn makes prepare throw and Revoked
 * makes establish return null. The running FgVpnService is reached by binding to it, and tearDown
 * stops it, then destroys each opened list and the browser and clears the browser's handler.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.icecream.R;
import com.zalvitia.fgv.service.FgVpnService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private ActivityController<LaunchPad> controller;
    /**
     * Every VPNListActivity opened by openList, so tearDown can destroy each one.
     */
    private final List<ActivityController<VPNListActivity>> lists = new ArrayList<>();

    /** A device without the VPN service: prepare() fails. */
    @Implements(VpnService.class)
    public static class NoVpn extends ShadowVpnService {
        /**
         * Throwing from prepare models a device without a VPN service.
         */
        @Implementation
        protected static Intent prepare(Context context) {
            throw new IllegalStateException("no VPN service");
        }
    }

    /** The VPN permission taken back since the consent: establish() gives no tunnel. */
    @Implements(VpnService.Builder.class)
    public static class Revoked extends ShadowVpnBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() {
            // A null descriptor models a tunnel that could not be established.
            return null;
        }
    }

    @After
    public void tearDown() throws Exception {
        // stopVPN runs only when binding handed back a service.
        FgVpnService vpn = vpnService();
        if (vpn != null) vpn.stopVPN();
        for (ActivityController<VPNListActivity> list : lists) list.pause().stop().destroy();
        if (controller != null) {
            controller.pause().stop().destroy();
            controller.get().m_Handler.removeCallbacksAndMessages(null); // no System.exit after an exit
        }
    }

    private static FgVpnService vpnService() {
        // A one-element array lets the anonymous connection pass the service out of its callback.
        FgVpnService[] found = new FgVpnService[1];
        Application app = RuntimeEnvironment.getApplication();
        app.bindService(new Intent(app, FgVpnService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                found[0] = ((FgVpnService.LocalBinder) binder).getService();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // Idling the main looper delivers onServiceConnected before the array is read; if no
        // connection arrives, null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return found[0];
    }

    /** Starts with auto VPN turned off in the settings: the browser comes without consent or notice. */
    private LaunchPad browser() throws Exception {
        // commit writes at once, so the launch already reads sp_notautovpn as true.
        prefs().edit().putBoolean("sp_notautovpn", true).commit();
        controller = AppHarness.launch();
        LaunchPad lp = controller.get();
        // Waits for the URL field, then checks that no consent was requested and no alert is
        // showing.
        assertTrue(AppHarness.runUntil(() -> lp.findViewById(R.id.metUrl) != null, 30000));
        assertFalse(consentPending(lp));
        assertNull(AppHarness.alert());
        return lp;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Answers the pending system consent as the user would, and waits for the tunnel. */
    private static void consent(Activity activity, int result) {
        assertTrue(consentPending(activity));
        IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // Returns the given result code for the consent intent, as the system dialog would.
        shadowOf(activity).receiveResult(consent.intent, result, null);
    }

    /** Whether the system consent (request 10) was started; other started activities are passed over. */
    private static boolean consentPending(Activity activity) {
        IntentForResult next;
        // Peeks without removing and drops only requests whose code is not 10, so a consent
        // request stays queued for consent().
        while ((next = shadowOf(activity).peekNextStartedActivityForResult()) != null && next.requestCode != 10) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        // True when a request with code 10 is at the head of the queue.
        return next != null;
    }

    private static boolean tunnelUp(ShadowVpnBuilder before) throws InterruptedException {
        // A null argument accepts any established builder; otherwise the builder must differ from
        // the one passed in, so an old tunnel is not counted again.
        return AppHarness.runUntil(() -> ShadowVpnBuilder.lastEstablished() != before
                && System.getProperty("tun2socks.run") != null, 10000);
    }

    private static void answer(int button) {
        AppHarness.alert().getButton(button).performClick();
        // Idling lets the click's handlers run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ToggleButton vpnSwitch(LaunchPad lp) {
        return lp.findViewById(R.id.tbVpnSwitch);
    }

    /**
     * Registers a package with the given uid and requested permissions in the shadow package
     * manager, so the exclusion and list code can find it.
     */
    private static void installApp(String pkg, int uid, String... permissions) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.requestedPermissions = permissions;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    @Test
    public void switchOnBuildsTheTunnelToTheProxy() throws Exception {
        // Installs an app that requests INTERNET under uid 10100.
        installApp("com.baidu.searchbox", 10100, "android.permission.INTERNET");
        LaunchPad lp = browser();
        vpnSwitch(lp).performClick();
        consent(lp, Activity.RESULT_OK);
        assertTrue(tunnelUp(null));
        ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished();
        assertEquals(1300, tun.mtu);
        assertEquals(Arrays.asList("10.10.0.1/32"), tun.addresses);
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.routes);
        assertEquals(Arrays.asList("8.8.8.8"), tun.dnsServers);
        // Two apps bypass the tunnel, this app first and then the installed default-listed one.
        assertEquals(Arrays.asList("com.zalvitia.fgv", "com.baidu.searchbox"), tun.disallowedApps);
        String run = System.getProperty("tun2socks.run");
        // The command must carry the same MTU and address, the all-ones mask matching /32, and the
        // bound service's proxy port followed by a space, so a port of 1080 does not also match
        // 10800.
        assertTrue(run, run.contains("mtu=1300 ip=10.10.0.1 mask=255.255.255.255 socks=127.0.0.1:"
                + vpnService().getProxyPort() + " "));
        assertTrue(vpnSwitch(lp).isChecked());
        assertTrue(vpnService().isVPNEnabled());
        // with the VPN on, the exit question names it
        lp.askExit(null);
        // With the VPN on, the exit question begins with the exit_close_vpn text.
        assertTrue(AppHarness.message(AppHarness.alert()).startsWith(lp.getString(R.string.exit_close_vpn)));
        answer(DialogInterface.BUTTON_NEGATIVE);
    }

    @Test
    public void refusedConsentAlertsAndExits() throws Exception {
        LaunchPad lp = browser();
        vpnSwitch(lp).performClick();
        // Refusing consent shows the vpn_rejected alert.
        consent(lp, Activity.RESULT_CANCELED);
        assertEquals(lp.getString(R.string.vpn_rejected), AppHarness.message(AppHarness.alert()));
        answer(DialogInterface.BUTTON_POSITIVE);
        Application app = RuntimeEnvironment.getApplication();
        // Polls the started activities, skipping others, until one targets ExitActivity.
        assertTrue(AppHarness.runUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && new ComponentName(app, ExitActivity.class).equals(next.getComponent());
        }, 10000));
    }

    @Test
    @Config(shadows = NoVpn.class)
    public void withoutVpnTheSwitchAlertsAndGoesOff() throws Exception {
        LaunchPad lp = browser();
        // Under NoVpn the click shows vpn_notavailable, and the switch goes back off while the
        // service is not enabled.
        vpnSwitch(lp).performClick();
        assertEquals(lp.getString(R.string.vpn_notavailable), AppHarness.message(AppHarness.alert()));
        assertFalse(vpnSwitch(lp).isChecked());
        assertFalse(vpnService().isVPNEnabled());
    }

    @Test
    @Config(shadows = Revoked.class)
    public void withoutATunnelTheBrowserComesAndTheSwitchGoesOff() throws Exception {
        // Auto VPN stays on with "alert" stored as true, so the start goes to the consent request.
        prefs().edit().putBoolean("alert", true).commit();
        controller = AppHarness.launch();
        LaunchPad lp = controller.get();
        assertTrue(AppHarness.runUntil(() -> consentPending(lp), 30000));
        consent(lp, Activity.RESULT_OK);
        // Although establish gives no tunnel, the browser still opens and shows the load_homepage
        // toast, with the switch off.
        assertTrue(AppHarness.runUntil(() -> lp.findViewById(R.id.metUrl) != null, 10000));
        assertEquals(lp.getString(R.string.load_homepage), ShadowToast.getTextOfLatestToast());
        assertFalse(vpnSwitch(lp).isChecked());
        // A second try from the switch is consented again but without a tunnel, so the switch
        // turns itself off.
        vpnSwitch(lp).performClick();
        consent(lp, Activity.RESULT_OK);
        assertTrue(AppHarness.runUntil(() -> !vpnSwitch(lp).isChecked(), 10000));
        assertFalse(vpnService().isVPNEnabled());
    }

    @Test
    public void switchOffAsksThenStopsTheTunnel() throws Exception {
        LaunchPad lp = browser();
        vpnSwitch(lp).performClick();
        consent(lp, Activity.RESULT_OK);
        assertTrue(tunnelUp(null));
        vpnSwitch(lp).performClick();
        // Turning the VPN off asks vpn_alert first; the negative answer keeps the switch and the
        // service on.
        assertEquals(lp.getString(R.string.vpn_alert), AppHarness.message(AppHarness.alert()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(vpnSwitch(lp).isChecked());
        assertTrue(vpnService().isVPNEnabled());
        vpnSwitch(lp).performClick();
        // The positive answer stops the tunnel, turns the switch off and clears tun2socks.run.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(vpnSwitch(lp).isChecked());
        assertFalse(vpnService().isVPNEnabled());
        assertNull(System.getProperty("tun2socks.run"));
    }

    @Test
    public void autoVpnAtStartWithTheNoticeOnce() throws Exception {
        controller = AppHarness.launch();
        LaunchPad lp = controller.get();
        // On a first start with default settings, the vpn_set_alert notice comes before the
        // consent request.
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 30000));
        assertEquals(lp.getString(R.string.vpn_set_alert), AppHarness.message(AppHarness.alert()));
        answer(DialogInterface.BUTTON_NEGATIVE);
        consent(lp, Activity.RESULT_OK);
        assertTrue(tunnelUp(null));
        assertTrue(AppHarness.runUntil(() -> lp.findViewById(R.id.metUrl) != null, 10000));
        assertTrue(vpnSwitch(lp).isChecked());
        // Stops the service and destroys the first activity so the next launch starts fresh, while
        // the saved settings remain.
        vpnService().stopVPN();
        controller.pause().stop().destroy();

        // Next start: the VPN is asked for again, the notice is not shown again.
        controller = AppHarness.launch();
        LaunchPad lp2 = controller.get();
        assertTrue(AppHarness.runUntil(() -> consentPending(lp2), 30000));
        assertNull(AppHarness.alert());
        // Saved so tunnelUp waits for a builder that the second start establishes.
        ShadowVpnBuilder first = ShadowVpnBuilder.lastEstablished();
        consent(lp2, Activity.RESULT_OK);
        assertTrue(tunnelUp(first));
        assertTrue(AppHarness.runUntil(() -> lp2.findViewById(R.id.metUrl) != null, 10000));
        assertTrue(vpnSwitch(lp2).isChecked());
    }

    @Test
    public void vpnAppListIsSavedAndAppliedToTheRunningVpn() throws Exception {
        // Installs two INTERNET apps with app uids, a camera-only app and an INTERNET app under
        // uid 1000; the list shows neither of the last two.
        installApp("com.baidu.searchbox", 10102, "android.permission.INTERNET");
        installApp("org.example.reader", 10101, "android.permission.INTERNET");
        installApp("org.example.camera", 10103, "android.permission.CAMERA");
        installApp("org.example.system", 1000, "android.permission.INTERNET");
        LaunchPad lp = browser();
        vpnSwitch(lp).performClick();
        consent(lp, Activity.RESULT_OK);
        assertTrue(tunnelUp(null));
        ShadowVpnBuilder before = ShadowVpnBuilder.lastEstablished();

        // Cancel saves nothing.
        VPNListActivity list = openList(lp);
        // Menu item 1 checks every row; the title shows checked over total, here 3/3.
        clickMenu(list, 1);
        assertEquals("3/3", title(list));
        list.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        // Cancel leaves no PREF_BLACKLIST key in the list preferences.
        assertFalse(prefsList().contains(Util.PREF_BLACKLIST));

        // This app, the default-listed one first and checked, the other one; not the camera app
        // nor the one under uid 1022.
        list = openList(lp);
        ListView lv = list.findViewById(R.id.lvSMS);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("com.baidu.searchbox", rowPackage(lv, 0));
        assertTrue(rowCheck(lv, 0).isChecked());
        // The reader and this app may come in either order after the first row, so the reader's
        // index is found and this app sits at 3 - reader, e.g. the reader at 2 puts this app at 1.
        int reader = rowPackage(lv, 1).equals("org.example.reader") ? 1 : 2;
        assertEquals("org.example.reader", rowPackage(lv, reader));
        assertEquals("com.zalvitia.fgv", rowPackage(lv, 3 - reader));
        assertFalse(rowCheck(lv, reader).isChecked());
        // At first only the default-listed row is checked: 1/3.
        assertEquals("1/3", title(list));
        clickMenu(list, 1);
        assertEquals("3/3", title(list));
        assertTrue(rowCheck(lv, reader).isChecked());
        // Menu item 2 clears every row (0/3), and item 0 restores the default (1/3).
        clickMenu(list, 2);
        assertEquals("0/3", title(list));
        assertFalse(rowCheck(lv, 0).isChecked());
        clickMenu(list, 0);
        assertEquals("1/3", title(list));
        // Unchecking the default app and checking the reader keeps the count at 1/3.
        rowCheck(lv, 0).performClick();
        rowCheck(lv, reader).performClick();
        assertEquals("1/3", title(list));
        list.findViewById(R.id.btnOK).performClick();
        // OK stores the checked package under PREF_BLACKLIST and the unchecked default-listed one
        // under PREF_BLACKLIST2.
        assertEquals("org.example.reader", prefsList().getString(Util.PREF_BLACKLIST, null));
        assertEquals("com.baidu.searchbox", prefsList().getString(Util.PREF_BLACKLIST2, null));
        assertTrue(list.isFinishing());
        // Passes the list's result to LaunchPad as an activity result for an intent naming
        // VPNListActivity.
        shadowOf(lp).receiveResult(new Intent(lp, VPNListActivity.class),
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // The running VPN is rebuilt with a new builder that excludes this app and the reader
        // instead of the default-listed app, and it stays enabled.
        assertTrue(tunnelUp(before));
        assertEquals(Arrays.asList("com.zalvitia.fgv", "org.example.reader"),
                ShadowVpnBuilder.lastEstablished().disallowedApps);
        assertTrue(vpnService().isVPNEnabled());
    }

    private VPNListActivity openList(LaunchPad lp) {
        // The list opens from the second child of the llVpnRule row and must use request code 11.
        ViewGroup row = lp.findViewById(R.id.llVpnRule);
        row.getChildAt(1).performClick();
        IntentForResult next = shadowOf(lp).getNextStartedActivityForResult();
        assertEquals(11, next.requestCode);
        lists.add(Robolectric.buildActivity(VPNListActivity.class, next.intent).setup());
        return lists.get(lists.size() - 1).get();
    }

    private static void clickMenu(VPNListActivity list, int item) {
        list.findViewById(R.id.btnMenu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Moves the main looper clock 100 ms ahead so work posted by the menu choice runs before
        // the title and checks are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String title(VPNListActivity list) {
        return ((TextView) list.getSupportActionBar().getCustomView().findViewById(R.id.tvTitle2)).getText().toString();
    }

    private static String rowPackage(ListView lv, int i) {
        // Rows are read by child index, so i must be a row currently laid out in the ListView.
        return ((TextView) lv.getChildAt(i).findViewById(R.id.tv2)).getText().toString();
    }

    private static CheckBox rowCheck(ListView lv, int i) {
        return lv.getChildAt(i).findViewById(R.id.cb1);
    }

    private static SharedPreferences prefsList() {
        // The list keys live in the Util.SPN_LIST preferences file, not in the default
        // preferences.
        return RuntimeEnvironment.getApplication().getSharedPreferences(Util.SPN_LIST, Context.MODE_PRIVATE);
    }
}
