/*
 * Static helpers shared across the app: preference key names, API-level flags, clipboard and toast
 * helpers, unit conversion, and small string checks for URLs, MIME types and file names. The toast
 * helpers share two Toast objects and a Context held in static fields, so createToast must run
 * before toast, toast2 or hideToast; it also fills the version and label strings. setTheme records
 * the chosen theme index and maps it onto the AppCompat night mode.
 */
package com.zalvitia.fgv;

import android.Manifest.permission;
import android.app.UiModeManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.icecream.R;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Locale;

import androidx.core.text.HtmlCompat;

public class Util {
    static final boolean LOG = false;

    static final int SYS_APP = 0x81;
    static final String SPN_LIST = "list";
    static final String SPN_APK = "apk";

    static final String PREF_PROXYSERVER = "sp_proxyserver";
    static final String PREF_PROXYPORT = "sp_proxyport";
    static final String PREF_BACKKEY = "sp_backkey";
    static final String PREF_THEME = "sp_theme";
    static final String PREF_BLANKPAGE = "sp_blankpage";
    static final String PREF_SWIPEREFRESH = "sp_swiperefresh";
    static final String PREF_ALERT = "alert";
    static final String PREF_BLACKLIST2 = "blacklist2";
    static final String PREF_WHITELIST2 = "whitelist2";
    static final String PREF_BLACKLIST = "blacklist";
    static final String PREF_WHITELIST = "whitelist";
    static final String PREF_SELECTION = "player_selection";
    static final String PREF_NOTAUTOVPN = "sp_notautovpn";
    static final String DP_SETTINGS = "settings";
    static final String DP_BOOKMARK = "bookmark";

    //---------------------------------------------------------------------------------------------
    static final int SDK_INT = Build.VERSION.SDK_INT;
    static final int OS = SDK_INT;

    /**
     * Each flag holds from the API level just above the compared number, e.g. OS > 20 is true from
     * API 21; V6_9 is true for API 23 through 28 only.
     */
    public static final boolean V5P = OS > 20;
    public static final boolean V6P = OS > 22;
    public static final boolean V7P = OS > 23;
    public static final boolean V71P = OS > 24;
    public static final boolean V8P = OS > 25;
    public static final boolean V9P = OS > 27;
    public static final boolean V10P = OS > 28;
    public static final boolean V6_9 = V6P && !V10P;

    public static final boolean DEBUG = UpdateService.DEBUG;

    //---------------------------------------------------------------------------------------------
    static final String[] P_WRITE = new String[]{permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Collator for the default locale, used to order list rows by their display text.
     */
    static final Collator COLL = Collator.getInstance();

    /**
     * A short and a long toast, both made in createToast and reused for every message; m_context
     * supplies the strings for the resource-id overloads.
     */
    private static Toast m_toast;
    private static Toast m_toast2;
    private static Context m_context;
    static int m_nTheme;
    static String m_sAppVer;
    static String m_sAppLabel;

    //---------------------------------------------------------------------------------------------
    static void copyText(Context context, String sText) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", sText));
    }

    //---------------------------------------------------------------------------------------------
    static void createToast(Context context) {
        // Must run before any toast helper; until then the static toasts and context are null and
        // those helpers throw.
        m_context = context;
        m_toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        m_toast2 = Toast.makeText(context, "", Toast.LENGTH_LONG);

        try {
            // If the package lookup fails the version is empty, so the label then ends with the
            // space that separates it.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            m_sAppVer = pi.versionName;
        } catch (Exception ex) {
            m_sAppVer = "";
        }

        m_sAppLabel = context.getString(R.string.app_label) + ' ' + m_sAppVer;
    }

    //---------------------------------------------------------------------------------------------
    static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 gives 26.25 +
        // 0.5 = 26.75, truncated to 26 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }//dp2px

    //---------------------------------------------------------------------------------------------
    static String getAppName(String s) {
        // Walks back from the end past trailing digits, then keeps everything before them:
        // "app123" gives "app", an all-digit string gives "", and a string without trailing digits
        // comes back whole.
        int i = s.length() - 1;
        for (; i >= 0; --i) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') break;
        }
        ++i;

        return s.substring(0, i);
    }//getAppName

    //---------------------------------------------------------------------------------------------
    static int getInt(String s, int def) {
        // Any parse failure, including null, non-numeric text or a value outside the int range,
        // yields def.
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
            return def;
        }
    }//getInt

    //---------------------------------------------------------------------------------------------
    public static String getMimeType(String contentType) {
        // Drops parameters after ';' and normalizes case: "Text/HTML; charset=utf-8" gives
        // "text/html". A ';' at index 0 is left in place because i must be above 0.
        if (contentType == null) return null;

        int i = contentType.indexOf(';');
        if (i > 0) contentType = contentType.substring(0, i);

        return contentType.trim().toLowerCase();
    }//getMimeType

    //---------------------------------------------------------------------------------------------
    static String getTimestamp() {
        // The pattern puts an underscore before and a dot after the fourteen-digit time stamp;
        // Locale.US keeps the digits ASCII whatever the device locale.
        return new SimpleDateFormat("_yyyyMMddHHmmss.", Locale.US).format(System.currentTimeMillis());
    }//getTimestamp

    //---------------------------------------------------------------------------------------------
    static void hideToast() {
        // Cancels both toasts, so whichever is showing disappears.
        m_toast.cancel();
        m_toast2.cancel();
    }//hideToast

    //---------------------------------------------------------------------------------------------
    static boolean isLandScape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }//isLandScape

    //---------------------------------------------------------------------------------------------
    static boolean isNoPage(String title) {
        // True only for an exact match with either of two fixed title strings; a null title gives
        // false because equals is called on the literals.
        return "网页无法打开".equals(title) || "找不到网页".equals(title);
    }//isNoPage

    //---------------------------------------------------------------------------------------------
    static boolean isTV(Context context) {
        return ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }//isTV

    //---------------------------------------------------------------------------------------------
    static void log(String msg) {
        Log.d("fgv", msg);
    }//log

    //---------------------------------------------------------------------------------------------
    static public String rectifyFileName(String fileName, String sURL) {
        // a ".bin" name is replaced by the URL's file name when that differs only in its extension
        if (fileName.endsWith(".bin")) {
            // pos > 7 requires the last slash to lie past the scheme separator. Example:
            // "video.bin" with a URL ending in "/video.mp4" gives base "video" and extension
            // length 3, so the result is "video.mp4"; only 2- to 4-character extensions qualify,
            // and a name whose base differs is kept.
            int pos = sURL.lastIndexOf('/');
            if (pos > 7) {
                String tempFileName = sURL.substring(pos + 1);
                pos = tempFileName.lastIndexOf('.');
                int extLen = tempFileName.length() - pos - 1;
                if (pos > 0 && extLen > 1 && extLen < 5 && fileName.equals(tempFileName.substring(0, pos) + ".bin")) {
                    fileName = tempFileName;
                }
            }
        }
        return fileName;
    }//rectifyFileName

    //---------------------------------------------------------------------------------------------
    static public long rnow() {
        // Time since boot including deep sleep; it never goes backwards, so differences between
        // two calls measure intervals reliably.
        return SystemClock.elapsedRealtime();
    }//rnow

    //---------------------------------------------------------------------------------------------
    static void setTheme(int nTheme) {
        m_nTheme = nTheme;

        // 0 follows the system setting, 1 forces light, and any other value forces dark.
        int nMode = nTheme == 0 ? AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM :
                nTheme == 1 ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
        AppCompatDelegate.setDefaultNightMode(nMode);
    }//setTheme

    //---------------------------------------------------------------------------------------------
    static void toast(int resId) {
        toast(resId, false);
    }//toast

    //---------------------------------------------------------------------------------------------
    private static void toast(int resId, boolean bLong) {
        toast(m_context.getString(resId), bLong);
    }//toast

    //---------------------------------------------------------------------------------------------
    static void toast(CharSequence text, boolean bLong) {
        (bLong ? m_toast : m_toast2).cancel();

        // Before this the other toast has been cancelled, so a short and a long message never
        // overlap; the text is wrapped in big tags and parsed as HTML, so any markup inside it is
        // interpreted too.
        text = HtmlCompat.fromHtml("<big>" + text + "</big>", 0);
        // bLong picks the long-duration toast, otherwise the short one.
        Toast toast = bLong ? m_toast2 : m_toast;
        toast.setText(text);
        toast.show();
    }//toast

    //---------------------------------------------------------------------------------------------
    static void toast2(int resId) {
        toast(resId, true);
    }//toast2

    //---------------------------------------------------------------------------------------------
    static boolean validURL(String sURL) {
        if (sURL == null) return false;

        int len = sURL.length();
        if (len < 9 || sURL.indexOf('.', 6) < 0) return false;

        String sPrefix = sURL.substring(0, 8).toLowerCase();
        if (sPrefix.startsWith("http://")) return len > 9;
        if (sPrefix.startsWith("https://")) return len > 10;
        if (sPrefix.startsWith("ftp://")) return len > 8;

        return false;
    }//validURL
}//Util
