/*
 * Runs a native proxy engine as a bound Android service and checks that it really carries traffic.
 * Callers bind through LocalBinder, may set public mode and port, then call startProxyService.
 * That launches the engine if it is stopped and starts a monitor thread that polls the engine's
 * status once a second. When the engine is ready, the monitor fetches a page through the local
 * proxy, saves the engine's cache on success and runs the caller's success or failure callback.
 * stopProxyService and onDestroy tear down the engine and the monitor.
 */
package com.zalvitia.fgv.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.zalvitia.fgv.ProxyUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class ProxyService extends Service {
    private static final String TAG = "ProxyService";
    private static final String ID_CF_CACHE = "CF_CACHE";
    private static final String ID_KEY = "C_UUID";
    /**
     * Set only by onDestroy; the monitor loop checks it to stop polling and, unless the engine
     * reported an error, to skip the failure callback.
     */
    private boolean destroyed = false;
    private Proxy m_proxy;
    private Thread m_monitorThread;
    /**
     * Read only by startProxy when the engine is stopped, so a change takes effect only on the
     * next start from the Stopped state.
     */
    private boolean m_public = false;
    private int m_port = 8590;

    private String getClientId() {
        // Keeps the first 36 characters of the stored id, the UUID part, and drops the appended
        // timestamp and checksum text.
        return SyncService.getClientId(this).substring(0, 36);
    }

    private String getAppVersion() {
        PackageInfo pInfo;
        String version;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "0.0";
        }
        // A missing package name yields "0.0p".
        return (version + "p");
    }

    public void setPublicProxyOnPort(int port) {
        m_public = true;
        m_port = port;
    }

    public void setPublicProxyOff() {
        m_public = false;
    }

    public int getLocalPort() {
        // The engine reports its port as text; testGetHomepage connects to this port.
        return Integer.parseInt(m_proxy.NativeGetLocalPort());
    }

    @Override
    public void onCreate() {
        m_proxy = Proxy.getInstance();
        // The engine gets the client info once per service instance, before any start.
        m_proxy.NativeSetClientInfo(getClientId(), getAppVersion());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service after a kill; the proxy is driven through
        // binding, not through start commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopProxyService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public ProxyService getService() {
            return ProxyService.this;
        }
    }

    /**
     * Both callbacks run on the monitor thread, not on the caller's thread.
     */
    public void startProxyService(Runnable succCB, Runnable failCB) {
        startProxy();
        m_monitorThread = new Thread(() -> monitorConnectResult(succCB, failCB));
        m_monitorThread.start();
    }

    public void stopProxyService() {
        if (m_monitorThread != null) {
            try {
                // The engine is stopped before the interrupt so that the woken monitor sees the
                // new status at once and join returns quickly; outside onDestroy the monitor then
                // sees Stopped and runs the failure callback.
                m_proxy.stopProxy();
                m_monitorThread.interrupt();
                m_monitorThread.join();
            } catch (InterruptedException e) {
                // interrupted while joining; the thread reference is cleared below anyway
            }
        }
        m_monitorThread = null;
    }

    private void loadCfIpCache() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String cacheJson = prefs.getString(ID_CF_CACHE, "");
        // An empty preference means no cache was ever saved, and then nothing is passed to the
        // engine.
        if ((cacheJson != null) && !cacheJson.isEmpty()) {
            Proxy.NativeSetCfIpCache(cacheJson);
        }
    }

    private void saveCfIpCache() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Called only after a successful test fetch, so the stored cache comes from a working
        // connection.
        String cacheJson = Proxy.NativeGetCfIpCache();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ID_CF_CACHE, cacheJson);
        editor.apply();
    }

    private void startProxy() {
        // Only a stopped engine is configured and launched; in any other state the call does
        // nothing and the monitor watches the state it finds.
        switch (m_proxy.getStatus()) {
            case Stopped: {
                loadCfIpCache();
                if (m_public) {
                    m_proxy.PublicProxyOnPort(m_port);
                } else m_proxy.PublicProxyOff();
                m_proxy.launchProxyThread();
            }
            break;
        }
    }

    @SuppressWarnings("BusyWait")
    private void monitorConnectResult(Runnable succCB, Runnable failCB) {
        // Counts launches. Example: the engine is Ready and the fetch fails with try_count 1, so
        // the engine restarts and try_count becomes 2; it is Ready again and the fetch fails, so
        // status becomes Error, the loop ends and failCB runs.
        int try_count = 1;
        Proxy.eServiceStatus status;
        do {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // woken early; the status is checked right away
            }
            status = m_proxy.getStatus();
            if (status == Proxy.eServiceStatus.Ready) {
                if (testGetHomepage()) {
                    saveCfIpCache();
                    succCB.run();
                    return;
                } else {
                    if (try_count < 2) {
                        try_count++;
                        // Retry once.
                        m_proxy.stopProxy();
                        m_proxy.launchProxyThread();
                    } else status = Proxy.eServiceStatus.Error;
                }
            }
        } while ((status != Proxy.eServiceStatus.Error)
            && (status != Proxy.eServiceStatus.Stopped) && !destroyed);
        // A shutdown through onDestroy ends quietly; an error, or a stop not caused by onDestroy,
        // reports failure.
        if ((status != Proxy.eServiceStatus.Error) && destroyed) return;
        m_proxy.stopProxy();
        failCB.run();
    }

    private boolean testGetHomepage() {
        try {
            // Sends the request through the local engine as an HTTP proxy, so success shows the
            // whole path works.
            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(ProxyUtils.LOCAL_PROXY_IP, getLocalPort()));
            URL url = new URL("http://homepage.example/loc/mobile/");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            // Only a final 200 counts; any other code or an I/O error returns false.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return (true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return (false);
    }
}
