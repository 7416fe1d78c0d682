/*
 * Lets the user choose which installed network-using apps belong to a per-app VPN blacklist or
 * whitelist, the mode coming from the boolean intent extra "bl" (blacklist when absent). onCreate
 * builds the views and MyAdapter.init loads the app list and saved choices, builds one SMS row per
 * app, sorts them and shows a checked/total count. Apps matching the built-in default list start
 * checked unless the user unchecked them before; others are checked only if saved. OK writes two
 * comma-separated preferences and returns the mode as the result, while getList recomputes the
 * same selection statically without the screen.
 */
package com.zalvitia.fgv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.icecream.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VPNListActivity extends BaseActivity {
    /**
     * Default packages for blacklist mode; an entry ending in '.' matches as a package prefix, any
     * other entry only exactly (see isDefApp).
     */
    private static final String[] DEF_BL = {
            "com.huawei.",
            "com.xiaomi.",
            "com.miui.",
            "com.oppo.",
            "com.vivo.",
            "com.tencent.",
            "com.taobao.",
            "com.alibaba.",
            "com.eg.android.AlipayGphone",
            "com.tmall.wireless",
            "com.autonavi.",
            "com.baidu.",
            "com.jingdong.",
            "com.jd.",
            "com.xunmeng.",
            "com.ss.android.",
            "com.smile.gifmaker",
            "com.kuaishou.nebula",
            "com.qihoo.",
            "com.qihoo360.",
            "com.sina.",
            "com.netease.",
            "com.sohu.",
            "com.sogou.",
            "com.lenovo.",
            "com.youku.",
            "com.qiyi.",
            "com.kugou.",
            "cn.kuwo.",
            "com.iflytek.",
            "tv.danmaku.bili",
            "com.sdu.didi.",
            "com.sankuai.",
            "me.ele",
            "so.ofo.labofo",
            "com.MobileTicket",
            "com.wuba",
            "ctrip.android.",
            "com.zhihu.",
            "com.ximalaya.",
            "com.dianping.",
            "com.xingin.xhs",
            "com.moji.",
            "com.snda.wifilocating",
            "com.chinamworld.bocmbci",
            "com.icbc",
            "com.chinamworld.main",
            "com.android.bankabc",
            "com.bankcomm.Bankcomm",
    };

    /**
     * Default packages for whitelist mode, matched by the same prefix-or-exact rule.
     */
    private static final String[] DEF_WL = {
            "com.android.chrome",
    };

    //---------------------------------------------------------------------------------------------
    private static final boolean DEF_APP = true;
    /**
     * With both true, isDefApp returns true on a match and false otherwise.
     */
    private static final boolean DEF_APP_MOD = true;
    private static final boolean SYS_APP = true;

    //---------------------------------------------------------------------------------------------
    private class SMS {
        /**
         * One list row: check state, display text, a lazily loaded icon with m_bIcon marking that
         * loading was tried, the default and system flags, and the package name.
         */
        private boolean m_bChk;
        private String m_sInfo;
        private boolean m_bIcon;
        private Drawable m_dIcon;
        private boolean m_bDef;
        private boolean m_bSys;
        private String m_sPKG;

        /**
         * A default app is checked unless the user unchecked it (alDefOff); any other app is
         * checked only if it is in the saved selection (alSel).
         */
        public SMS(ApplicationInfo ai, ArrayList<String> alSel, ArrayList<String> alDefOff) {
            m_sPKG = ai.packageName;
            // An app counts as system only when FLAG_SYSTEM is set and it has not been updated;
            // see isThirdApp.
            m_bSys = !isThirdApp(ai.flags);

            // The chained assignment sets m_bDef first, then picks which saved list decides the
            // check state.
            m_bChk = (m_bDef = isDefApp(m_sPKG, m_bBL)) ?
                    !alDefOff.contains(m_sPKG) : alSel.contains(m_sPKG);

            // Display text is the label plus the uid in parentheses, e.g. "Browser (10123)"; when
            // the label equals the package name only "(10123)" is kept, since the package is shown
            // on the second line anyway.
            String sName = ai.loadLabel(m_pm).toString();

            m_sb.setLength(0);
            if (!m_sPKG.equals(sName)) m_sb.append(sName).append(' ');
            m_sb.append('(').append(ai.uid).append(')');

            m_sInfo = m_sb.toString();
        }//SMS
    }//SMS

    //---------------------------------------------------------------------------------------------
    private class ViewHolder {
        private TextView m_tv1;
        private TextView m_tv2;
        private CheckBox m_cb;
        private ImageView m_iv;
    }//ViewHolder

    //---------------------------------------------------------------------------------------------
    private class MyAdapter extends BaseAdapter implements View.OnClickListener {
        /**
         * m_nChecked must equal the number of rows with m_bChk set; init, onClick and resetList
         * keep it in step, and saveList relies on it.
         */
        private ArrayList<SMS> m_alSMS = new ArrayList<>();
        private int m_nChecked;

        private void init() {
            // Whitelist mode uses a fixed literal title instead of a string resource.
            tvTitle1.setText(m_bBL ? getString(R.string.vpn_blacklist) : "VPN 白名单");

            m_alSMS.clear();
            m_nChecked = 0;

            ArrayList<ApplicationInfo> alAI = new ArrayList<>(160);
            ArrayList<String> alSel = new ArrayList<>();
            ArrayList<String> alDefOff = new ArrayList<>();
            getAppList(m_pm, alAI);
            loadList(getApplicationContext(), m_bBL, alSel, alDefOff);

            int nCount = alAI.size();
            for (int i = 0; i < nCount; ++i) {
                SMS sms = new SMS(alAI.get(i), alSel, alDefOff);
                m_alSMS.add(sms);

                if (sms.m_bChk) ++m_nChecked;
            }

            // The sort places every default app first, which the second loop in saveList depends
            // on.
            Collections.sort(m_alSMS, COMP);

            notifyDataSetChanged();

            setTitle();
        }//init

        /**
         * Shows "checked/total", e.g. "12/87".
         */
        private void setTitle() {
            m_sb.setLength(0);
            tvTitle2.setText(m_sb.append(m_nChecked).append('/').append(m_alSMS.size()));
        }//setTitle

        @Override
        public int getCount() {
            return m_alSMS.size();
        }

        @Override
        public Object getItem(int position) {
            return m_alSMS.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SMS sms = m_alSMS.get(position);
            ViewHolder vh;

            if (convertView == null) {
                // A new row is inflated only when no recycled view is offered; its ViewHolder is
                // cached in the view's tag for later reuse.
                convertView = LayoutInflater.from(VPNListActivity.this).inflate(R.layout.cc_lvsms, null);
                vh = new ViewHolder();
                vh.m_cb = convertView.findViewById(R.id.cb1);
                Drawable d = vh.m_cb.getBackground();
                // On API 21 and above a ripple background on the checkbox is replaced by its layer
                // with id 0.
                if (Util.V5P && d instanceof RippleDrawable) {
                    vh.m_cb.setBackground(((RippleDrawable) d).findDrawableByLayerId(0));
                }
                vh.m_cb.setOnClickListener(this);
                vh.m_tv1 = convertView.findViewById(R.id.tv1);
                vh.m_tv2 = convertView.findViewById(R.id.tv2);
                vh.m_iv = convertView.findViewById(R.id.iv);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }//if

            // Rebinding the row's SMS into the checkbox tag on every call keeps onClick pointing
            // at the current item after views are recycled.
            vh.m_cb.setTag(sms);

            // Default apps are green, other system apps white, third-party apps pale yellow; both
            // lines use the same color.
            int color = sms.m_bDef ? Color.GREEN : sms.m_bSys ? Color.WHITE : Color.rgb(0xff, 0xff, 0xa0);
            vh.m_tv1.setTextColor(color);
            vh.m_tv1.setText(sms.m_sInfo);

            vh.m_tv2.setTextColor(color);
            vh.m_tv2.setText(sms.m_sPKG);

            vh.m_cb.setChecked(sms.m_bChk);
            vh.m_cb.setEnabled(true);

            // Icons load once per row on first display; m_bIcon is set before the lookup, so a
            // failed lookup or an icon id of 0 leaves a null icon and is not retried.
            if (!sms.m_bIcon) {
                try {
                    sms.m_bIcon = true;
                    sms.m_dIcon = null;

                    ApplicationInfo ai = m_pm.getApplicationInfo(sms.m_sPKG, PackageManager.GET_META_DATA);
                    if (ai.icon > 0) {
                        // getDrawable yields the icon wrapped by the ScaleDrawable, whose bounds
                        // are then set to 40 by 40.
                        sms.m_dIcon = new ScaleDrawable(ai.loadIcon(m_pm), 0, 40f, 40f).getDrawable();
                        sms.m_dIcon.setBounds(0, 0, 40, 40);
                    }
                } catch (Exception ex) {
                }//try
            }//if

            vh.m_iv.setImageDrawable(sms.m_dIcon);

            return convertView;
        }//getView

        @Override
        public void onClick(View v) {
            // The checkbox has already toggled when the click arrives, so its state is copied into
            // the row and the count moves by one.
            SMS sms = (SMS) v.getTag();
            sms.m_bChk = ((CheckBox) v).isChecked();

            m_nChecked = sms.m_bChk ? m_nChecked + 1 : m_nChecked - 1;

            setTitle();
        }//onClick
    }//MyAdapter

    //---------------------------------------------------------------------------------------------
    private static final Comparator<SMS> COMP = (sms1, sms2) -> {
        if (sms1.m_bDef != sms2.m_bDef) return sms1.m_bDef ? -1 : 1;
        if (sms1.m_bSys != sms2.m_bSys) return sms2.m_bSys ? -1 : 1;

        return Util.COLL.compare(sms1.m_sInfo, sms2.m_sInfo);
    };

    //---------------------------------------------------------------------------------------------
    private boolean m_bBL;
    private PackageManager m_pm;
    private TextView tvTitle1;
    private TextView tvTitle2;
    private ListView lvSMS;
    private MyAdapter m_ma;
    /**
     * Scratch buffer reused by the SMS constructor, setTitle and saveList, each of which clears it
     * first.
     */
    private StringBuilder m_sb = new StringBuilder(256);

    //---------------------------------------------------------------------------------------------
    private static void getAppList(PackageManager pm, ArrayList<ApplicationInfo> alAI) {
        // Keeps apps whose uid is at least 1022 and not 2000 and that request a permission ending
        // in ".INTERNET". The test looks for a dot exactly nine characters from the end: for
        // "android.permission.INTERNET" (27 characters) pos is 18, which is the dot. Apps with no
        // requested permissions are skipped.
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (int i = list.size() - 1; i >= 0; --i) {
            PackageInfo pi = list.get(i);
            if (pi.applicationInfo.uid < 1022 || pi.applicationInfo.uid == 2000) continue;

            String[] perms = pi.requestedPermissions;
            if (perms == null) continue;

            for (int j = perms.length - 1; j >= 0; --j) {
                String sPerm = perms[j];
                int pos = sPerm.length() - 9;
                if (pos > 0 && sPerm.charAt(pos) == '.' && sPerm.endsWith("INTERNET")) {
                    alAI.add(pi.applicationInfo);
                    break;
                }
            }
        }
    }//getAppList

    //---------------------------------------------------------------------------------------------
    static ArrayList<String> getList(Context context, boolean bBL) {
        // Applies the same check rule as the SMS constructor without any UI and returns the
        // selected package names in reverse scan order.
        ArrayList<ApplicationInfo> alAI = new ArrayList<>(160);
        ArrayList<String> alSel = new ArrayList<>();
        ArrayList<String> alDefOff = new ArrayList<>();
        ArrayList<String> alResult = new ArrayList<>();

        getAppList(context.getPackageManager(), alAI);
        loadList(context, bBL, alSel, alDefOff);

        for (int i = alAI.size() - 1; i >= 0; --i) {
            String sPKG = alAI.get(i).packageName;

            boolean bAdd = isDefApp(sPKG, bBL) ? !alDefOff.contains(sPKG) : alSel.contains(sPKG);
            if (bAdd) alResult.add(sPKG);
        }

        return alResult;
    }//getList

    //---------------------------------------------------------------------------------------------
    private static void loadList(Context context, boolean bBL, ArrayList<String> alSel, ArrayList<String> alDefOff) {
        // Each mode stores two comma-separated strings: the first lists checked non-default
        // packages, the second lists default packages the user unchecked. A stored empty string
        // splits into one empty entry, which matches no package.
        SharedPreferences sp = context.getSharedPreferences(Util.SPN_LIST, Context.MODE_PRIVATE);

        String s = sp.getString(bBL ? Util.PREF_BLACKLIST : Util.PREF_WHITELIST, null);
        if (s != null) {
            String[] sa = s.split(",");
            for (int i = sa.length - 1; i >= 0; --i) alSel.add(sa[i]);
        }

        s = sp.getString(bBL ? Util.PREF_BLACKLIST2 : Util.PREF_WHITELIST2, null);
        if (s != null) {
            String[] sa = s.split(",");
            for (int i = sa.length - 1; i >= 0; --i) alDefOff.add(sa[i]);
        }
    }//loadList

    //---------------------------------------------------------------------------------------------
    private static boolean isDefApp(String s, boolean bBL) {
        // An entry ending in '.' matches any package starting with it, e.g. "com.example." matches
        // "com.example.app"; other entries must equal the package name.
        for (String sDef : (bBL ? DEF_BL : DEF_WL)) {
            boolean bContains = sDef.charAt(sDef.length() - 1) == '.' ? s.startsWith(sDef) : s.equals(sDef);
            if (bContains) return DEF_APP;
        }

        return !DEF_APP_MOD;
    }//isDefApp

    //---------------------------------------------------------------------------------------------
    private static boolean isThirdApp(int flags) {
        // Updated system apps are treated as third-party, as are apps without FLAG_SYSTEM.
        return (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 || (flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }//isThirdApp

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Only a long-press key-down: DPAD left jumps to the first row, center to the last.
        if (e.getAction() == KeyEvent.ACTION_DOWN && (e.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0) {
            int nKeyCode = e.getKeyCode();
            boolean bLeft = nKeyCode == KeyEvent.KEYCODE_DPAD_LEFT;
            if (bLeft || nKeyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                setSelect(bLeft);
                lvSMS.requestFocus();
                return true;
            }
        }

        return super.dispatchKeyEvent(e);
    }//dispatchKeyEvent

    //---------------------------------------------------------------------------------------------
    private void resetList(int nO) {
        // nO is the menu index: 0 restores the defaults (only default apps checked), 1 checks
        // every row, 2 unchecks every row; n recounts checked rows so the title count stays
        // correct.
        boolean b = nO == 1;
        int n = 0;

        for (SMS sms : m_ma.m_alSMS) {
            if (nO == 0) {
                if (sms.m_bDef) ++n;
                sms.m_bChk = sms.m_bDef;
            } else {
                sms.m_bChk = b;
                if (b) ++n;
            }
        }//for

        m_ma.m_nChecked = n;

        m_ma.notifyDataSetChanged();
        m_ma.setTitle();
    }//resetList

    //---------------------------------------------------------------------------------------------
    private void saveList() {
        SharedPreferences sp = getSharedPreferences(Util.SPN_LIST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // First string: checked non-default packages. n counts down over checked rows so the loop
        // stops after the last one, and the trailing comma is removed afterwards.
        int n = m_ma.m_nChecked;
        m_sb.setLength(0);
        if (n > 0) {
            for (SMS sms : m_ma.m_alSMS) {
                if (sms.m_bChk) {
                    if (!sms.m_bDef) m_sb.append(sms.m_sPKG).append(',');
                    if (--n == 0) break;
                }
            }//for
        }
        int nSB = m_sb.length();
        if (nSB > 0) m_sb.setLength(nSB - 1);
        editor.putString(m_bBL ? Util.PREF_BLACKLIST : Util.PREF_WHITELIST, m_sb.toString());

        // Second string: unchecked default packages. The loop stops at the first non-default row,
        // which is only correct because COMP sorts every default app ahead of the others.
        m_sb.setLength(0);
        for (SMS sms : m_ma.m_alSMS) {
            if (!sms.m_bDef) break;
            if (!sms.m_bChk) m_sb.append(sms.m_sPKG).append(',');
        }//for

        nSB = m_sb.length();
        if (nSB > 0) m_sb.setLength(nSB - 1);
        editor.putString(m_bBL ? Util.PREF_BLACKLIST2 : Util.PREF_WHITELIST2, m_sb.toString());

        // commit writes synchronously, so both strings are stored before finish runs.
        editor.commit();

        // The result intent carries the mode under "bl", matching the extra read in onCreate.
        Intent data = new Intent(this, LaunchPad.class).putExtra("bl", m_bBL);
        setResult(RESULT_OK, data);
    }//saveList

    //---------------------------------------------------------------------------------------------
    private void setSelect(boolean bLeft) {
        // Jumps to the first row when bLeft is set, otherwise to the last.
        lvSMS.setSelection(bLeft ? 0 : m_ma.getCount() - 1);
    }//setSelect

    //---------------------------------------------------------------------------------------------
    private void showMenu() {
        // The item order must match the indices resetList expects: reset, check all, uncheck all.
        String[] saMode = new String[]{
                getString(R.string.vpn_reset),
                getString(R.string.vpn_checkall),
                getString(R.string.vpn_uncheckall),
        };

        new AlertDialog.Builder(this)
                .setItems(saMode, (dialog, which) -> resetList(which))
                .setTitle(R.string.select)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }//showMenu

    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_pm = getApplicationContext().getPackageManager();

        Intent intnt = getIntent();
        // A missing "bl" extra opens the blacklist.
        m_bBL = intnt.getBooleanExtra("bl", true);

        setContentView(R.layout.cc_vpn);

        ActionBar ab = getSupportActionBar();
        // Replaces the action bar with a custom view holding the two title fields; the enclosing
        // Toolbar gets a dark gray background.
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.cc_vpn_title);

        View v = ab.getCustomView();
        ((Toolbar) v.getParent()).setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
        tvTitle1 = v.findViewById(R.id.tvTitle1);
        tvTitle2 = v.findViewById(R.id.tvTitle2);

        lvSMS = findViewById(R.id.lvSMS);

        //-----------------------------------------------------------------------------------------
        View.OnClickListener ocl = v2 -> {
            // Menu opens the reset menu; OK saves and finishes; any other button (Cancel) finishes
            // with RESULT_CANCELED.
            int nViewId = v2.getId();
            if (nViewId == R.id.btnMenu) {
                showMenu();
            } else {
                if (nViewId == R.id.btnOK) saveList();
                else setResult(RESULT_CANCELED);
                finish();
            }
        };

        // A long press on Menu jumps to the first row, on Cancel to the last.
        View.OnLongClickListener olcl = v2 -> {
            setSelect(v2.getId() == R.id.btnMenu);
            return true;
        };

        Button btnMenu = findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(ocl);
        btnMenu.setOnLongClickListener(olcl); // 左右键时用到
        findViewById(R.id.btnOK).setOnClickListener(ocl);
        Button btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(ocl);
        btnCancel.setOnLongClickListener(olcl);

        //-----------------------------------------------------------------------------------------
        lvSMS.setDivider(new ColorDrawable(Color.rgb(0x4a, 0x4a, 0x4a)));
        lvSMS.setDividerHeight(1);
        // Lets focus move into the row checkboxes, so D-pad users can toggle them.
        lvSMS.setItemsCanFocus(true);

        //-----------------------------------------------------------------------------------------
        lvSMS.setAdapter(m_ma = new MyAdapter());

        //-----------------------------------------------------------------------------------------
        m_ma.init();
    }//onCreate
}//VPNListActivity
