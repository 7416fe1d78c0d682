package com.zalvitia.fgv;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Sets up the toasts and the theme before any screen opens, and holds the default preferences the
 * screens read.
 */
public class MyApp extends Application {
    SharedPreferences m_sp;

    @Override
    public void onCreate() {
        super.onCreate();
        m_sp = PreferenceManager.getDefaultSharedPreferences(this);
        Util.createToast(this);
        // The theme option is stored as a string; a missing or bad value means 0, follow the system.
        Util.setTheme(Util.getInt(m_sp.getString(Util.PREF_THEME, null), 0));
    }
}
