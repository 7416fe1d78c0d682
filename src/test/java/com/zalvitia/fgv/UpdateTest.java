/*
 * Tests the update check end to end against a local WebServer that serves a version file and an
 * APK. serve rewrites the updates.example entry of Proxy.HOSTS_PROPERTY to point at that server's
 * port. startUi dismisses the first alert at start and waits for the URL field and `m_us`, and
 * checkUpgrade starts a manual check from the More menu. In these tests the version file is one
 * comma-separated line: version, size, MD5 hex and APK URL. The cases are a resumed download that
 * installs, an automatic check that drops a bad download, and which outcomes alert only on a
 * manual check.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.icecream.R;
import com.zalvitia.fgv.service.Proxy;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 40000 bytes, so the partial file and the zeroed half of the served copy are each 20000
     * bytes.
     */
    private static final int SIZE = 40000;
    /**
     * Each serve call takes a fresh folder from here, and every folder is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<LaunchPad> controller;
    private WebServer server;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop();
        // Restores the default served version file (1.0), which the third test also uses between
        // its checks.
        AppHarness.web();
    }

    @Test
    public void manualCheckAsksThenResumesByRangeChecksMd5AndInstalls() throws Exception {
        LaunchPad lp = startUi();
        // The automatic check at start found version 1.0 (not newer): nothing is shown.
        assertTrue(AppHarness.runUntil(() -> !lp.m_us.isRun(), 10000));
        assertNull(AppHarness.alert());

        byte[] apk = new byte[SIZE];
        // i * 7 wraps into a byte, giving a repeating non-zero pattern; e.g. i = 37 gives 259,
        // stored as 3.
        for (int i = 0; i < SIZE; i++) apk[i] = (byte) (i * 7);
        String md5 = md5(apk);
        // The server's copy differs in its first half, so only a download that keeps the partial
        // file and asks for the rest by byte range ends with the right MD5.
        byte[] served = apk.clone();
        // Zeroes bytes 0 to 19999 of the served copy.
        Arrays.fill(served, 0, SIZE / 2, (byte) 0);
        serve("2.0," + SIZE + "," + md5 + ",https://updates.example/app.apk", served);
        File dir = updateDir(lp);
        // The partial file's name is app.apk, a dot and the expected MD5, which ties the kept
        // bytes to that checksum.
        File partial = new File(dir, "app.apk." + md5);
        // Writes the first half as if an earlier download had stopped there.
        Files.write(partial.toPath(), Arrays.copyOf(apk, SIZE / 2));

        checkUpgrade(lp);
        // A manual check shows a progress dialog while it runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 10000));
        assertEquals("Version 2.0 is available. Download it now?", AppHarness.message(AppHarness.alert()));
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File file = new File(dir, "app.apk");
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        assertEquals("Version 2.0 is available. Install it now?\n\n" + file.getPath(), AppHarness.message(AppHarness.alert()));
        // The finished file matches the original byte for byte, and the partial file is gone once
        // app.apk is complete.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertFalse(partial.exists());
        NotificationManager nm = (NotificationManager) lp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 999 carries the download result text in its extras.
        assertEquals("Download finished app.apk",
                shadowOf(nm).getNotification(999).extras.getCharSequence("android.text").toString());

        while (shadowOf(lp).getNextStartedActivityForResult() != null) ; // the start's VPN consent
        // Answering yes starts the install.
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Installs from unknown sources are not allowed yet: their settings screen comes first.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult settings = shadowOf(lp).getNextStartedActivityForResult();
        // Request code 20 opens the unknown-sources settings for this package, with data
        // "package:" plus the package name.
        assertEquals(20, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + lp.getPackageName(), settings.intent.getDataString());
        // An OK result there lets the install go on: ACTION_VIEW with the package-archive MIME
        // type on a file provider URI, granted read permission.
        shadowOf(lp).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(lp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data string doubles as the assertion message, so a mismatch shows the actual URI.
        assertTrue(install.getDataString(), install.getDataString().matches("content://com.zalvitia.fgv.fileProvider/\\w+/app.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void automaticCheckAtStartAsksAndDropsADownloadWithTheWrongMd5() throws Exception {
        // Launching before serve still works: startUi reuses this controller, and the check it
        // waits for sees the served 2.0.
        controller = AppHarness.launch();
        byte[] apk = new byte[SIZE];
        // The advertised MD5 is that of a single zero byte while the APK is 40000 zeros, so the
        // checksum cannot match.
        serve("2.0," + SIZE + "," + md5(new byte[1]) + ",https://updates.example/app.apk", apk);
        LaunchPad lp = startUi();
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 10000));
        assertEquals("Version 2.0 is available. Download it now?", AppHarness.message(AppHarness.alert()));
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        NotificationManager nm = (NotificationManager) lp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHarness.runUntil(() -> !lp.m_us.isRun(), 20000));
        assertEquals("Download failed app.apk",
                shadowOf(nm).getNotification(999).extras.getCharSequence("android.text").toString());
        File dir = updateDir(lp);
        // The rejected download leaves the update directory empty, and no install question
        // follows.
        assertArrayEquals(new String[0], dir.list());
        assertNull(AppHarness.alert());
    }

    @Test
    public void failureAndNoNewVersionAlertOnlyOnManualCheck() throws Exception {
        controller = AppHarness.launch();
        // With a null version, serve writes nothing and the root stays empty.
        serve(null, null); // nothing there: the version file is not found
        LaunchPad lp = startUi();
        // The automatic check ends without any alert even though it failed.
        assertTrue(AppHarness.runUntil(() -> !lp.m_us.isRun(), 20000));
        assertNull(AppHarness.alert());

        checkUpgrade(lp);
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        assertEquals(lp.getString(R.string.check_failed), AppHarness.message(AppHarness.alert()));
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHarness.web(); // back to the stand-in's version file: 1.0, not newer
        // The second check, made while the first still runs, shows the checking_upgrade alert;
        // once that is dismissed, the first check ends with check_nonew.
        checkUpgrade(lp);
        checkUpgrade(lp);
        assertEquals(lp.getString(R.string.checking_upgrade), AppHarness.message(AppHarness.alert()));
        AppHarness.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        assertEquals(lp.getString(R.string.check_nonew), AppHarness.message(AppHarness.alert()));
    }

    private LaunchPad startUi() throws Exception {
        // Reuses a controller the test has already launched.
        if (controller == null) controller = AppHarness.launch();
        LaunchPad lp = controller.get();
        assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 20000));
        // Dismisses the first alert shown at start with its negative button.
        AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The browser counts as ready once the URL field exists and m_us is set.
        assertTrue(AppHarness.runUntil(() -> lp.findViewById(R.id.metUrl) != null && lp.m_us != null, 20000));
        return lp;
    }

    /** More -> "Check for updates". */
    private static void checkUpgrade(LaunchPad lp) {
        lp.moreMenu(null);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first More menu item must be the check_upgrade entry.
        assertEquals(lp.getString(R.string.check_upgrade), menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
    }

    /** Serves a folder with this version file and APK, and points updates.example at it. */
    private void serve(String version, byte[] apk) throws Exception {
        File root = tmp.newFolder();
        if (version != null) {
            // The version line goes to loc/admin/up/fgvpn.php under the root, and the APK to
            // app.apk at the root.
            File up = new File(root, "loc/admin/up");
            up.mkdirs();
            Files.write(new File(up, "fgvpn.php").toPath(), version.getBytes());
            Files.write(new File(root, "app.apk").toPath(), apk);
        }
        // Port 0 lets the server take a free port, which getPort reports.
        server = new WebServer(root, 0, AppHarness.tls());
        server.start();
        System.setProperty(Proxy.HOSTS_PROPERTY, System.getProperty(Proxy.HOSTS_PROPERTY)
                .replaceAll("updates\\.example=[^,]*", "updates.example=127.0.0.1:" + server.getPort()));
    }

    /** Where UpdateService keeps the APK. */
    private static File updateDir(LaunchPad lp) {
        // Matches where the APK is stored: the external files dir when external storage is
        // mounted, else the internal files dir.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? lp.getExternalFilesDir(null) : lp.getFilesDir();
    }

    private static String md5(byte[] data) throws Exception {
        // Signum 1 keeps the digest positive, and %032x pads to 32 hex digits so leading zero
        // bytes are not lost.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }
}
