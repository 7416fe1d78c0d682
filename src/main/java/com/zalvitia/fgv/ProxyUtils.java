/*
 * Points WebView traffic at an HTTP proxy whose host and port depend on Util.DEBUG.
 * setProxy(Runnable) installs an androidx ProxyController override and runs the callback once it
 * is applied. setProxy(Context, WebView) instead writes the JVM http/https proxy system
 * properties. It then uses reflection to find receivers registered in the application's LoadedApk
 * whose class name contains ProxyChangeListener, and calls their onReceive with a built
 * proxy-change intent. The port fields are mutable statics, read at call time by getProxy and
 * setProxy.
 */
package com.zalvitia.fgv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;

public class ProxyUtils {
    /**
     * Mutable and read on every call of getProxy and setProxy, so a new port must be assigned
     * before those calls to take effect.
     */
    public static int LOCAL_PROXY_PORT = 8080;
    /**
     * Copied once at class initialization; later changes to LOCAL_PROXY_PORT do not carry over to
     * this field.
     */
    public static int PREFER_PROXY_PORT = LOCAL_PROXY_PORT;
    public static boolean PROXY_SERVER = false;
    /**
     * Evaluated once at class load. setProxy(Runnable) does not check it itself, so callers can
     * test it before relying on the ProxyController override.
     */
    public static final boolean PROXY_OVERRIDE = WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE);
    /**
     * Captured at class initialization; when true, both setProxy overloads return at once without
     * changing any proxy setting.
     */
    private static final boolean DEBUG_NO_PROXY = Util.DEBUG;
    public static final String DEBUG_PROXY_IP = "192.168.1.7";
    public static final int DEBUG_PROXY_PORT = 8580;
    public static final String LOCAL_PROXY_IP = "127.0.0.1";
    
    /**
     * Builds a new Proxy on each call from the current LOCAL_PROXY_PORT.
     */
    public static Proxy getProxy() {
        return new Proxy(Proxy.Type.HTTP,
                new InetSocketAddress(LOCAL_PROXY_IP, LOCAL_PROXY_PORT));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setKitKatWebViewProxy(WebView webview, String host, int port) {
        // The application context is the one whose LoadedApk holds the registered receivers, and
        // it is also handed to each onReceive call.
        Context appContext = webview.getContext().getApplicationContext();

        // These properties are set before the reflection block, so they stay in place even when
        // the reflection below fails.
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");

        try {
            // Reflection chain: Application.mLoadedApk leads to LoadedApk.mReceivers, an ArrayMap
            // whose values are ArrayMaps keyed by receiver instances.
            Class applicationClass = Class.forName("android.app.Application");
            Field mLoadedApkField = applicationClass.getField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    Class receiverClass = receiver.getClass();
                    // Matching is by substring of the class name, so every receiver whose class
                    // name contains this text is invoked directly.
                    if (receiverClass.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod =
                        receiverClass.getDeclaredMethod("onReceive", Context.class,
                        Intent.class);
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        // The parcel class depends on the SDK level: ProxyProperties up to KitKat,
                        // ProxyInfo above it. Both are built from host, port and a null exclusion
                        // list.
                        Class proxyPropertiesClass = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ? Class.forName("android.net.ProxyProperties") : Class.forName("android.net.ProxyInfo");
                        Constructor proxyPropertiesConstructor =
                            proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
                        proxyPropertiesConstructor.setAccessible(true);
                        Object proxyProperties = proxyPropertiesConstructor.newInstance(host, port, null);
                        // The cast requires the constructed object to be Parcelable; it travels
                        // under the "proxy" extra.
                        intent.putExtra("proxy", (Parcelable) proxyProperties);
                        onReceiveMethod.invoke(receiver, appContext, intent);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the chain is only logged, and this method reports nothing, so its
            // caller still returns true.
            e.printStackTrace();
        }
    }

    /**
     * onSuccess runs at once when DEBUG_NO_PROXY is set; otherwise it runs when ProxyController
     * finishes applying the override.
     */
    public static void setProxy(Runnable onSuccess) {
        if (DEBUG_NO_PROXY) {
            onSuccess.run();
            return;
        }

        // The rule is a host:port string. With the default port this is LOCAL_PROXY_IP followed by
        // ":8080". MATCH_ALL_SCHEMES applies it to every URL scheme.
        String proxyDomain =
            (Util.DEBUG) ? DEBUG_PROXY_IP + ":" + DEBUG_PROXY_PORT : LOCAL_PROXY_IP + ":" + LOCAL_PROXY_PORT;
        ProxyConfig proxyConfig = new ProxyConfig.Builder().addProxyRule(proxyDomain, ProxyConfig.MATCH_ALL_SCHEMES).build();
        ProxyController proxyController = ProxyController.getInstance();
        // Runnable::run as the executor runs onSuccess on whatever thread ProxyController calls
        // back on, with no handoff.
        proxyController.setProxyOverride(proxyConfig, Runnable::run, onSuccess);
    }

    /**
     * @brief set the webview proxy.
     * @param context a context whose application context is used on KitKat.
     * @param webview the webview to be applied for proxy.
     * @return True if proxy setting was successful OR KitKat hijack registered, false otherwise.
     */
    public static boolean setProxy(Context context, WebView webview) {
        if (DEBUG_NO_PROXY) {
            return true;
        }

        String host = (Util.DEBUG) ? DEBUG_PROXY_IP : LOCAL_PROXY_IP;
        int port = (Util.DEBUG) ? DEBUG_PROXY_PORT : LOCAL_PROXY_PORT;

        // Exactly KitKat takes the reporting variant. Every other level goes to
        // setKitKatWebViewProxy and gets true whatever happens there.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Context appContext = context.getApplicationContext();
            return setWebkitProxyKitKat(appContext, host, port);
        }
        else {
            setKitKatWebViewProxy(webview, host, port);
            return true;
        }
    }

    /**
     * Calls WebViewCore's static sendStaticMessage with a message code and a ProxyProperties
     * object. It returns true only if that invocation completes; any Exception or Error yields
     * false.
     */
    private static boolean setWebkitProxyICS(Context appContext, String host, int port) {
        try {
            Class webViewCoreClass = null;
            Class proxyPropertiesClass = null;
            Method m;
            Constructor proxyPropertiesConstructor;

            webViewCoreClass = Class.forName("android.webkit.WebViewCore");
            proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

            m = webViewCoreClass.getDeclaredMethod("sendStaticMessage", int.class, Object.class);
            proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);

            if (m != null && proxyPropertiesConstructor != null) {

                m.setAccessible(true);
                proxyPropertiesConstructor.setAccessible(true);

                Object proxyProperties = proxyPropertiesConstructor.newInstance(host, port, null);
                m.invoke(null, 193, proxyProperties);
                return true;
            }
        }
        catch (Exception e) {
        }
        catch (Error e) {
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static boolean setWebkitProxyKitKat(Context appContext, String host, int port) {
        System.setProperty("http.proxyHost", host);
        System.setProperty("http.proxyPort", port + "");
        System.setProperty("https.proxyHost", host);
        System.setProperty("https.proxyPort", port + "");

        try {
            Class applicationClass = Class.forName("android.app.Application");
            Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
            mLoadedApkField.setAccessible(true);
            Object mloadedApk = mLoadedApkField.get(appContext);
            Class loadedApkClass = Class.forName("android.app.LoadedApk");
            Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            ArrayMap receivers = (ArrayMap) mReceiversField.get(mloadedApk);
            for (Object receiverMap : receivers.values()) {
                for (Object receiver : ((ArrayMap) receiverMap).keySet()) {
                    Class receiverClass = receiver.getClass();
                    if (receiverClass.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = receiverClass.getDeclaredMethod("onReceive",
                                                                                 Context.class, Intent.class);
                        Intent intent = new Intent(android.net.Proxy.PROXY_CHANGE_ACTION);
                        Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
                        Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(String.class, int.class, String.class);
                        proxyPropertiesConstructor.setAccessible(true);
                        Object proxyProperties = proxyPropertiesConstructor.newInstance(host, port, null);
                        intent.putExtra("proxy", (Parcelable) proxyProperties);
                        onReceiveMethod.invoke(receiver, appContext, intent);
                    }
                }
            }
            // Reached even when no receiver matched, so true means only that the walk raised
            // nothing.
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }
}
