package com.zalvitia.fgv;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

/**
 * Version of the WebView package in use.
 */
public class WebViewVersionChecker {
    /**
     * Returns "" when the version cannot be told (no WebView package, or Android before 8.0).
     */
    public static String getWebViewVer() {
        if (Util.V8P) {
            PackageInfo pi = WebView.getCurrentWebViewPackage();
            if (pi != null && pi.versionName != null) {
                return pi.versionName;
            }
        }
        return "";
    }
}
