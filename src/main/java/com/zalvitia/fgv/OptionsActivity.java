/*
 * Shows the settings screen built from the options XML resource and keeps each edited preference's
 * summary in step with its stored value. onCreate loads the default SharedPreferences first,
 * because the helpers below read from them. It then makes this activity the change listener for
 * the theme list, the back-key list and the proxy-port text field, and fills in their starting
 * summaries. onPreferenceChange checks each new value and copies it into the summary; a list's
 * summary is the entry whose index is the stored string parsed as an integer. Lifecycle, result
 * and permission callbacks are registered with or forwarded to AppManager.
 */
package com.zalvitia.fgv;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import com.icecream.R;

public class OptionsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    private EditTextPreference etpProxyPort;
    private SharedPreferences sharedPrefs;

    /**
     * Returns the field so onPreferenceChange can recognise it by reference; the summary starts as
     * the raw stored string, or empty when nothing is stored.
     */
    private EditTextPreference editPrefWithSummary(String key) {
        EditTextPreference editPref = findEditPref(key);
        editPref.setSummary(getStringPref(key));
        return editPref;
    }

    private Preference findPref(String key) {
        return findPreference(key);
    }

    private EditTextPreference findEditPref(String key) {
        EditTextPreference editPref = (EditTextPreference) findPref(key);
        editPref.setOnPreferenceChangeListener(this);
        editPref.getEditText().setSingleLine();
        return editPref;
    }

    private void listPref(String key) {
        ListPreference listPref = (ListPreference) findPref(key);
        listPref.setOnPreferenceChangeListener(this);
        setValue(listPref, getStringPref(key));
    }

    /**
     * The stored string is an index into the entries, so "1" shows the second entry; a value that
     * is not a number, or is out of range, throws.
     */
    private void setValue(ListPreference listPref, String value) {
        listPref.setSummary(listPref.getEntries()[Integer.parseInt(value)]);
    }

    private String getStringPref(String key) {
        return sharedPrefs.getString(key, "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        AppManager.onActivityResult(this, requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.addActivity(this);
        addPreferencesFromResource(R.xml.options);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        listPref(Util.PREF_THEME);
        listPref(Util.PREF_BACKKEY);
        etpProxyPort = editPrefWithSummary(Util.PREF_PROXYPORT);
        if (Util.V5P) {
            // Three getParent hops from the list view reach the LinearLayout that holds it; adding
            // the toolbar at index 0 puts it above the list.
            LinearLayout parent = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
            Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, parent, false);
            toolbar.setNavigationIcon(R.drawable.back);
            toolbar.setNavigationOnClickListener(view -> finish());
            toolbar.setTitle(R.string.settings);
            parent.addView(toolbar, 0);
        } else {
            // Without Util.V5P the auto-VPN option is taken off the screen.
            getPreferenceScreen().removePreference(findPref(Util.PREF_NOTAUTOVPN));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppManager.removeActivity(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {
        if (preference instanceof EditTextPreference) {
            String strValue = (String) objValue;
            if (preference == etpProxyPort) {
                int iPort = Util.getInt(strValue, 0);
                // Ports from 8500 to 65000 inclusive pass; 8499 shows an error toast, and
                // returning false keeps the old value and summary.
                if (iPort < 8500 || iPort > 65000) {
                    Util.toast(R.string.input_error);
                    return false;
                }
            }
            // Other text fields simply show their new value as the summary.
            preference.setSummary(strValue);
        } else if (preference instanceof ListPreference) {
            setValue((ListPreference) preference, (String) objValue);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
