/*
 * Runs a VPN that forwards device traffic to a local proxy service. onCreate binds ProxyService;
 * once connected, it sets the proxy's public mode, starts it, and posts "READY" or "FAILED" to
 * mLiveStatus. startVPN runs run() on its own thread, which builds a tun interface routing all
 * IPv4 traffic and hands its descriptor to Tun2Socks, which targets the proxy's local port.
 * Clients bind through LocalBinder, observe status strings, and call startVPN, stopVPN or
 * setBlackList. run(), getProxyPort() and shutdown() need the proxy binding to have connected
 * first.
 */
package com.zalvitia.fgv.service;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalvitia.fgv.ProxyUtils;
import com.zalvitia.fgv.Util;

import java.util.ArrayList;
import java.util.List;

public class FgVpnService extends VpnService implements Runnable {
    private static final String TAG = "FgVpnService";
    private final MutableLiveData<String> mLiveStatus = new MutableLiveData<>();
    private final ServiceConnection mProxyConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            final ProxyService.LocalBinder binder = (ProxyService.LocalBinder) service;
            mProxyService = binder.getService();
            onServiceAvailable();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };
    private final LocalBinder mBinder = new LocalBinder();
    /**
     * Set by clients; when true, the next onUnbind tears down the tunnel and the proxy binding.
     */
    public boolean m_bExit;
    private ProxyService mProxyService;
    private Thread mVpnThread;
    private List<String> mBlackList = new ArrayList<>();

    /**
     * stopVPN waits for the tunnel thread to end before the proxy is unbound.
     */
    private void teardown() {
        if (mVpnThread != null) {
            stopVPN();
            mVpnThread = null;
        }
        if (mProxyService != null) {
            unbindService(mProxyConn);
            mProxyService = null;
        }
    }

    private void onServiceAvailable() {
        // The proxy callbacks use postValue, so they may fire from any thread.
        if (ProxyUtils.PROXY_SERVER) {
            mProxyService.setPublicProxyOnPort(ProxyUtils.PREFER_PROXY_PORT);
        } else {
            mProxyService.setPublicProxyOff();
        }
        mProxyService.startProxyService(
                () -> mLiveStatus.postValue("READY"),
                () -> mLiveStatus.postValue("FAILED"));
    }

    public LiveData<String> getLiveStatus() {
        return mLiveStatus;
    }

    /**
     * mProxyService stays null until the binding connects, and again after teardown().
     */
    public int getProxyPort() {
        return mProxyService.getLocalPort();
    }

    public boolean isVPNEnabled() {
        if (mVpnThread != null) {
            return mVpnThread.isAlive();
        } else {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, ProxyService.class);
        bindService(intent, mProxyConn, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        teardown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (m_bExit) {
            teardown();
        }
        // Returning true makes the system call onRebind for clients that bind later.
        return true;
    }

    /**
     * stopVPN joins the old thread, so isVPNEnabled is false and startVPN creates a fresh one.
     */
    public void restartVpn() {
        stopVPN();
        startVPN();
    }

    @Override
    public synchronized void run() {
        try {

            VpnService.Builder builder = new VpnService.Builder();
            // Excluding this package keeps the app's own connections, including those the proxy
            // makes, out of the tunnel.
            if (Util.V5P) {
                builder.addDisallowedApplication(getPackageName());

                for (String oneApp : mBlackList) {
                    builder.addDisallowedApplication(oneApp);
                }
            }

            // Must match the MTU passed to runTun2Socks below.
            builder.setMtu(1300);

            builder.addAddress("10.10.0.1", 32);
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer("8.8.8.8");
            builder.setSession("FGV Session");


            // The proxy's address is read before a tunnel exists, and establish() returns null
            // without VPN permission. Either exception is caught below before "VPN_On" is posted,
            // and "VPN_Failed" is posted instead.
            String proxy = ProxyUtils.LOCAL_PROXY_IP + ":" + mProxyService.getLocalPort();
            ParcelFileDescriptor tunDevice = builder.establish();
            // detachFd hands the raw descriptor to the caller, so closing tunDevice afterwards
            // does not close it.
            int tunFd = tunDevice.detachFd();

            mLiveStatus.postValue("VPN_On");

            // forward the tun device to the local proxy; blocks until terminated
            Tun2Socks.runTun2Socks(tunFd, 1300, "10.10.0.1", "255.255.255.255", proxy , "127.0.0.1:34567", 1);
            tunDevice.close();

        } catch (Exception e) {
            mLiveStatus.postValue("VPN_Failed");
        }

    }

    /**
     * Keeps the given list itself rather than a copy. A running tunnel is rebuilt only when the
     * list differs, because exclusions are fixed when the builder establishes it.
     */
    public void setBlackList(List<String> blackList) {
        if (mBlackList.equals(blackList)) {
            return;
        }
        mBlackList = blackList;
        if (isVPNEnabled()) {
            restartVpn();
        }
    }

    public void shutdown() {
        stopVPN();
        mProxyService.stopProxyService();
    }

    public void startVPN() {
        if (isVPNEnabled())
            return;

        mVpnThread = new Thread(this, "ToyVpnThread");
        mVpnThread.start();
    }

    /**
     * Terminating first lets the blocking runTun2Socks call return, and join then waits for run()
     * to finish. It is harmless when no tunnel is running.
     */
    public void stopVPN() {
        Tun2Socks.terminateTun2Socks();
        if (mVpnThread != null) {
            mVpnThread.interrupt();
            try {
                mVpnThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    public class LocalBinder extends Binder {
        public FgVpnService getService() {
            return FgVpnService.this;
        }
    }
}
