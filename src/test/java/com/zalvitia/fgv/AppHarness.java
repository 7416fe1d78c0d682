package com.zalvitia.fgv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zalvitia.fgv.service.FgVpnService;
import com.zalvitia.fgv.service.Proxy;
import com.zalvitia.fgv.service.ProxyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.WebServer;

/**
 * Runs the app the way the system would under Robolectric: the stand-in web server serves
 * stubs/www (over HTTPS for the update host), the proxy engine's host setting points the app's
 * server names at it, bound services are created on binding, and started activities are launched.
 */
final class AppHarness {
    static final String[] SERVER_NAMES = {"homepage.example", "m.homepage.example"};
    private static WebServer sWeb, sUpdates;
    private static SSLContext sTls;

    private AppHarness() {
    }

    static synchronized WebServer web() throws Exception {
        if (sWeb == null || sWeb.getPort() < 0) {
            sWeb = new WebServer(new File("stubs/www"), 0);
            sWeb.start();
        }
        if (sUpdates == null || sUpdates.getPort() < 0) {
            sUpdates = new WebServer(new File("stubs/www"), 0, tls());
            sUpdates.start();
        }
        StringBuilder hosts = new StringBuilder();
        for (String name : SERVER_NAMES) {
            hosts.append(name).append("=127.0.0.1:").append(sWeb.getPort()).append(',');
        }
        hosts.append("updates.example=127.0.0.1:").append(sUpdates.getPort());
        System.setProperty(Proxy.HOSTS_PROPERTY, hosts.toString());
        return sWeb;
    }

    /** A certificate for updates.example, made once, that the JVM's HTTPS connections trust. */
    static synchronized SSLContext tls() throws Exception {
        if (sTls == null) {
            File store = new File("target/updates-tls.p12");
            char[] pass = "changeit".toCharArray();
            if (!store.exists()) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                        "-alias", "updates", "-keyalg", "RSA", "-dname", "CN=updates.example",
                        "-ext", "SAN=dns:updates.example", "-validity", "3650").inheritIO().start();
                if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, pass);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keys);
            sTls = SSLContext.getInstance("TLS");
            sTls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sTls.getSocketFactory());
        }
        return sTls;
    }

    /** Creates the service and hands its binder to whoever binds it, as the system does. */
    static <T extends Service> T bindable(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(cls);
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** The launcher's start: StartActivity, then the LaunchPad it opens, with its services. */
    static ActivityController<LaunchPad> launch() throws Exception {
        web();
        Proxy.getInstance().stopProxy(); // a new process starts with the engine stopped
        bindable(ProxyService.class);
        bindable(UpdateService.class);
        // FgVpnService is created once LaunchPad has read its settings and bound it, as on a device
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<FgVpnService> vpn = Robolectric.buildService(FgVpnService.class);
        Intent intent = new Intent(app, FgVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, FgVpnService.class), vpn.get().onBind(intent));
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        ActivityController<LaunchPad> launchPad = Robolectric.buildActivity(LaunchPad.class, next).create();
        vpn.create();
        return launchPad.start().postCreate(null).resume().visible();
    }

    /** The alert showing now, if any (the progress dialogs left out). */
    static AlertDialog alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Lets the main looper and the clock run until the condition holds. */
    static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
