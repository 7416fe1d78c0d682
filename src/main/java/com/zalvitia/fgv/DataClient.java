package com.zalvitia.fgv;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class DataClient {
    private ContentResolver m_cr;

    public DataClient(Context ctx) {
        m_cr = ctx.getContentResolver();
    }

    private Cursor getCursor(String pkg, String col) {
        return m_cr.query(Uri.parse("content://" + pkg + ".dataProvider/" + col),
                                null, null, null, null);
    }

    /**
     * Any parse failure yields -1, which lies outside every range accepted below.
     */
    private static int getInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Column 1 becomes the map key and column 0 the value, so a later row with the same column-1
     * value replaces an earlier one. A null cursor leaves the map untouched.
     */
    public void getBookmark(String pkg, HashMap<String, String> hm) {
        Cursor cursor = getCursor(pkg, Util.DP_BOOKMARK);
        if (cursor == null)
            return;
        if (cursor.moveToFirst()) {
            do {
                hm.put(cursor.getString(1), cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Returns a mask: 0x1 when at least one default preference was staged, and 0x2 when a
     * blacklist string was staged. It returns 0 when there is no cursor or no row was accepted.
     */
    public int getSettings(Context ctx, String pkg) {
        Cursor cursor = getCursor(pkg, Util.DP_SETTINGS);
        if (cursor == null)
            return 0;

        int nRet = 0;
        SharedPreferences.Editor edDef = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        SharedPreferences.Editor edList = ctx.getSharedPreferences(Util.SPN_LIST, Context.MODE_PRIVATE).edit();
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(0);
                String val = cursor.getString(1);
                if (key.equals(Util.PREF_PROXYPORT)) {
                    int k = getInt(val);
                    // Ports outside 8500 to 65000 are skipped; for example, "8080" parses to 8080
                    // and is dropped.
                    if (k < 8500 || k > 65000)
                        continue;
                    edDef.putString(key, val);
                } else if (key.equals(Util.PREF_THEME) || key.equals(Util.PREF_BACKKEY)) {
                    int k = getInt(val);
                    // Theme and back-key values must be 0, 1 or 2.
                    if (k < 0 || k > 2)
                        continue;
                    edDef.putString(key, val);
                } else if (key.equals(Util.PREF_NOTAUTOVPN) || key.equals(Util.PREF_BLANKPAGE) ||
                           key.equals(Util.PREF_SWIPEREFRESH) || key.equals(Util.PREF_PROXYSERVER)) {
                    boolean b;
                    // Only the exact strings "true" and "false" are accepted; "True" or "1" are
                    // skipped.
                    if ("true".equals(val))
                        b = true;
                    else if ("false".equals(val))
                        b = false;
                    else
                        continue;
                    edDef.putBoolean(key, b);
                } else if (key.equals(Util.PREF_BLACKLIST) || key.equals(Util.PREF_BLACKLIST2)) {
                    edList.putString(key, val);
                    nRet |= 0x2;
                    // The continue skips the 0x1 bit below, so blacklist rows mark only the list
                    // store.
                    continue;
                } else {
                    // Unrecognized keys are ignored and set no bit.
                    continue;
                }
                nRet |= 0x1;
            } while (cursor.moveToNext());
        }
        cursor.close();
        if ((nRet & 0x1) > 0)
            edDef.commit();
        // Only 0x1 and 0x2 are ever set, so nRet > 1 holds exactly when 0x2 is set (values 2 or
        // 3).
        if (nRet > 0x1)
            edList.commit();
        return nRet;
    }
}
