/*
 * Runs a tabbed web browser that only builds its screen after a bound VPN service reports a
 * status. onCreate prepares the custom title bar and a connecting dialog, then binds the VPN and
 * update services. The VPN service's live status goes to onServiceAvailable, then showUI, and then
 * createUI, which makes the first tab and loads the homepage. Tabs live in the static list
 * m_alWebView, indexed by m_nCurWebView, and only the current one is attached to the container.
 * Bookmarks and history are read from LocalStoreDB on worker threads and shown in popups, and
 * D-pad key pairs within 500 ms act as shortcuts.
 */
package com.zalvitia.fgv;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalvitia.fgv.service.DownloadService;
import com.zalvitia.fgv.service.FgVpnService;
import com.zalvitia.fgv.service.SyncService;
import com.icecream.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The views, the tab list and the current index are static so that static helpers such as setURL,
 * setTabNum and deleteWebView can reach them. Most of those views are only found in createUI, so
 * the helpers need createUI to have run first. onDestroy resets the tab state, so a new instance
 * starts with no tabs.
 */
public final class LaunchPad extends BaseActivity implements TextView.OnEditorActionListener {
	static {
		// This runs in a static initializer, so it is set once before any instance inflates a
		// layout that uses vector drawables.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private static final String TAG = "launch";
	/**
	 * The leading bracket is a character class, so the optional prefix is any run of those
	 * characters. After it come a word, one or more dot-separated words, and an optional tail.
	 * sendQuery needs a full match. For example, "example.com/path" matches, but "hello world"
	 * fails because it has no dot.
	 */
	private static final Pattern P_URL = Pattern.compile("[(http|https|ftp)://]*[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
	/**
	 * MSG_START's arg1 is used as the length of a prefix of this string. The animation thread
	 * sends 2 to 7, which gives a space followed by one to six dots.
	 */
	private static final String DOT = " ......";
	private static final String FB_FILE = "fg_feedback.txt";
	/**
	 * These are the message codes for m_Handler. MSG_ESR turns swipe refresh back on after a
	 * delay, and MSG_START redraws the dots of the connecting message.
	 */
	private static final int MSG_ESR = 1;
	private static final int MSG_START = 2;
	protected static final boolean DANGER_MODE = false;
	protected static final boolean KEEP_SCALE = false;
	protected static final int SNAPSHOT_COMPRESS_SIZE = 2;

	/**
	 * sizeUp and sizeDown set this to true.
	 */
	protected static boolean m_bScaled = false;
	protected static ProgressBar pbProgress;
	protected static LocalStoreDB m_db;
	/**
	 * There is one MyWebView per tab, and only the one at m_nCurWebView is a child of the web view
	 * container. The index is -1 before the first tab exists and again after onDestroy.
	 */
	protected static ArrayList<MyWebView> m_alWebView = new ArrayList<>();
	protected static int m_nCurWebView = -1;
	private static Button btnClose;
	private static TextView tvTab;
	private static View vSearch;
	private static View vSearchSmall;
	private static View vSearchLarge;
	protected static View vHomeMenu;
	private static ImageButton ibCancelSmall;
	private static ImageButton ibRefresh;
	protected static SwipeRefreshLayout srlWebView;
	protected static float m_fCurScale = 1;
	private static EditText etUrlSmall;
	private static MyEditText metUrl;

	private TextView m_tvTitle;
	private PopupWindow pwBookmark;
	private PopupWindow pwHistory;
	private HistoryAdapter haBookmark;
	private HistoryAdapter haHistory;
	private InputMethodManager m_imm;
	private ProgressDialog m_adStart;
	private AlertDialog m_adDownload;
	private ProgressDialog m_adExit;
	private ImageButton ibForward;
	private ToggleButton tbVpnSwitch;
	protected LinearLayout llNoVideo;
	protected RelativeLayout rlVideo;
	private TextView tvTitle;
	private Context m_appContext;
	private SharedPreferences m_sp;
	/**
	 * getAppVers fills this with {Float version, package name} pairs, newest first. The import
	 * dialogs index it by the position of the row chosen.
	 */
	private ArrayList<Object[]> m_alAppVer;
	/**
	 * This holds the download action that is waiting for the storage permission.
	 * onRequestPermissionsResult runs it once the permission is granted.
	 */
	private Runnable m_rPendingDownload;
	private String m_sFeedback;
	/**
	 * These hold the times of the last two key presses and the last key code. dispatchKeyEvent
	 * uses them to recognise two-key shortcuts.
	 */
	private long m_lLastKeyTime;
	private long m_lLastKeyTime2;
	private int m_nLastKeyCode;
	/**
	 * This is the row picked in the import-settings dialog. It is reset to 0, the newest version,
	 * each time the dialog opens.
	 */
	private int m_nSel;
	/**
	 * This preference value decides what Back and Menu do in onKeyDown.
	 */
	private int m_nBackKey;
	private boolean m_bBlankPage;
	private boolean m_bSwipeRefresh;
	private boolean m_bSwipeRefreshEnabled;
	private boolean m_bTV;
	private boolean m_bExit;
	private boolean m_bNightMode;
	/**
	 * This is set true only at the end of createUI. Key handling and the VPN switch code check it
	 * so they never touch views that do not exist yet.
	 */
	private boolean m_bUiReady;

	/**
	 * The update service is null until its binding connects and again after it disconnects.
	 */
	public UpdateService m_us = null;
	private ServiceConnection m_upgConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName cn, IBinder svc) {
			m_us = ((UpdateService.MyBinder) svc).getService();
			// If showUI ran before this binding was ready, it set m_nShowUI to 2 and skipped the
			// notify call. The notify is therefore sent here instead.
			if (m_nShowUI == 2) {
				m_us.doNotify(-2);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			m_us = null;
		}
	};

	/**
	 * 0 means the UI has not been requested yet. 1 means showUI ran while the update service was
	 * bound, and 2 means it ran before. Any value above 0 makes showUI return at once, so it takes
	 * effect only once.
	 */
	private int m_nShowUI = 0;
	private FgVpnService m_vpnService;
	/**
	 * On connect the status observer starts. Disconnection leaves m_vpnService unchanged.
	 */
	private ServiceConnection m_VpnConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			m_vpnService = ((FgVpnService.LocalBinder) binder).getService();
			onServiceAvailable();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * This fails when no tab exists (index -1), which is why the lifecycle methods check the list
	 * size before calling it.
	 */
	protected static MyWebView curWV() {
		return m_alWebView.get(m_nCurWebView);
	}

	/**
	 * The handler is created with the activity on the main thread. Messages sent from the
	 * dot-animation thread are therefore handled on the UI thread.
	 */
	Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ESR:
					// The flag is checked again at delivery time, because swipeRefresh(false) may
					// have arrived during the 800 ms delay.
					if (m_bSwipeRefreshEnabled) {
						srlWebView.setEnabled(true);
					}
					break;
				case MSG_START:
					// closeStartDialog sets m_adStart to null, and the animation thread may
					// already have queued one last message, so the null check is needed.
					if (m_adStart != null)
						m_adStart.setMessage(getString(R.string.connecting) + DOT.substring(0,msg.arg1));
					break;
			}
		}
	};

	private void delayExe(Runnable r, int delay) {
		m_Handler.postDelayed(r, delay);
	}

	private void onServiceAvailable() {
		// Reacts to VPN service status strings. READY auto-starts the VPN only on V5P and when
		// sp_notautovpn is off; otherwise the UI is shown directly. FAILED alerts and then exits.
		// VPN_On shows the UI with the VPN-ready toast, VPN_Failed without it.
		m_vpnService.getLiveStatus().observe(this, (s) -> {
				if (s.equals("READY"))
				{
					m_adStart.setMessage(getString(R.string.connected));
					closeStartDialog();
					// When startVPN succeeds, this branch does not call showUI itself. Only the
					// one-time list alert calls it. Otherwise the UI comes later, from a VPN_On or
					// VPN_Failed status or from the rejection path in onActivityResult.
					if (Util.V5P && !getSPBool(Util.PREF_NOTAUTOVPN, false) && startVPN()) {
						showVPNListAlert();
					} else {
						showUI(false);
					}
				} else if (s.equals("FAILED")) {
					closeStartDialog();
					// The app exits once the user confirms the connection-failure alert.
					alert(R.string.conn_failed, () -> exitApp());
				} else if (s.equals("VPN_On")) {
					closeStartDialog();
					showUI(true);
				} else if (s.equals("VPN_Failed")) {
					// No tunnel: the switch goes off and the browser comes without the VPN.
					closeStartDialog();
					// tbVpnSwitch is only found in createUI, so it is touched only after the UI is
					// ready.
					if (m_bUiReady) {
						tbVpnSwitch.setChecked(false);
					}
					showUI(false);
				}
		});
	}

	/**
	 * Setting m_adStart to null also ends the dot-animation loop in onCreate, which stops once it
	 * sees null or a hidden dialog.
	 */
	private void closeStartDialog() {
		if (m_adStart == null) return;
		m_adStart.dismiss();
		m_adStart = null;
	}

	/**
	 * The proxy port is read from the VPN service before the UI is built, so proxy setup and the
	 * About dialog see the current port. With proxy override on, createUI runs in the setProxy
	 * callback. Otherwise a MyWebView is constructed and discarded, and createUI is scheduled 2000
	 * ms later.
	 */
	private void showUI(boolean vpnReady) {
		if (m_nShowUI > 0) return;
		getProxyPort();
		if (m_us != null) {
			m_nShowUI = 1;
			m_us.doNotify(-2);
			startUpdate(true);
		} else {
			m_nShowUI = 2;
		}
		if (vpnReady) {
			Util.toast(R.string.vpn_ready);
		}
		if (ProxyUtils.PROXY_OVERRIDE) {
			ProxyUtils.setProxy(() -> createUI());
		} else {
			new MyWebView(m_appContext);
			delayExe(() -> createUI(), 2000);
			if (!vpnReady) {
				Util.toast(R.string.load_homepage);
			}
		}
	}

	/**
	 * The close button is shown only when more than one tab exists. For example, n = 1 hides it
	 * and n = 2 shows it.
	 */
	private static void setTabNum(int n) {
		tvTab.setText(String.valueOf(n));
		btnClose.setVisibility(n > 1 ? View.VISIBLE : View.GONE);
	}

	/**
	 * A new tab always becomes current. A null URL opens a blank tab with the large address editor
	 * focused and the keyboard requested, instead of loading a page.
	 */
	private void createWebView(final String url) {
		createWebView(true);
		if (url != null) {
			setURL(url);
			loadPage(curWV(), url);
		} else {
			setTitle("");
			setURL("");
			switchSearchView(true, "");
			m_imm.showSoftInput(metUrl, InputMethodManager.SHOW_IMPLICIT);
			metUrl.requestFocus();
		}
	}

	void alert(int rid) {
		alert(getString(rid), null);
	}

	void alert(String msg)
	{
		alert(msg, null);
	}

	/**
	 * true shows the large editable address bar and false shows the compact one. A null URL leaves
	 * both texts as they are.
	 */
	protected static void switchSearchView(boolean normal, String url) {
		vSearchSmall.setVisibility(normal ? View.GONE : View.VISIBLE);
		vSearchLarge.setVisibility(normal ? View.VISIBLE : View.GONE);
		if(url !=null)
		{
			setURL(url);
		}
	}

	/**
	 * With update set to true, only the back-key, blank-page and swipe-refresh preferences are
	 * reloaded. With false, which is the path after the options screen returns, the theme is also
	 * applied. The activity is recreated if the effective night mode changed.
	 */
	private void checkOptions(boolean update) {
		m_nBackKey = getSPInt(Util.PREF_BACKKEY, 0);
		m_bBlankPage = getSPBool(Util.PREF_BLANKPAGE, false);
		m_bSwipeRefresh = getSPBool(Util.PREF_SWIPEREFRESH, false);
		if (!m_bSwipeRefresh) {
			// createUI calls this before the layout is set, so srlWebView may still be null, or
			// may be a view from an earlier instance. createUI repeats the disable on its new
			// view.
			if (srlWebView != null) {
				srlWebView.setEnabled(false);
			}
		}
		if (update) return;
		int theme = getSPInt(Util.PREF_THEME, 0);
		if (theme != Util.m_nTheme) {
			Util.setTheme(theme);
			if (m_bNightMode != isNightMode()) {
				recreate();
			}
		}
	}

	private String getHomepageUrl() {
		return "http://m.homepage.example";
	}

	/**
	 * With the proxy-server preference off, this is the loopback address. Otherwise it is the
	 * first non-loopback IPv4 address found across the interfaces. An exception, or no such
	 * address, also gives the loopback address. showAbout shows the result with the port.
	 */
	private static String getLocalIP() {
		String localhost = "127.0.0.1";
		if (!ProxyUtils.PROXY_SERVER) {
			return localhost;
		}
		String ip = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (ip == null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (ip == null && addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && !(address instanceof Inet6Address)) {
						ip = address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return ip != null ? ip : localhost;
	}

	/**
	 * This needs m_vpnService, which is non-null here because showUI is reached only from that
	 * service's status observer.
	 */
	private void getProxyPort() {
		ProxyUtils.LOCAL_PROXY_PORT = m_vpnService.getProxyPort();
	}

	private void getProxy() {
		ProxyUtils.PROXY_SERVER = getSPBool(Util.PREF_PROXYSERVER, false);
		// Integer preferences are stored as strings and parsed by getSPInt. The port is 8590 when
		// none is saved.
		ProxyUtils.PREFER_PROXY_PORT = getSPInt(Util.PREF_PROXYPORT, 8590);
	}

	/**
	 * Multiple-window support is turned on only for tabs whose m_bMain is set. createWebView sets
	 * it on every tab it makes.
	 */
	static void setSupportMW(boolean windowSupport) {
		for (int i = m_alWebView.size() - 1; i >= 0; i--) {
			MyWebView wv = m_alWebView.get(i);
			wv.getSettings().setSupportMultipleWindows(windowSupport && wv.m_bMain);
		}
	}

	/**
	 * Cookies are cleared before the first tab exists, and any failure from CookieManager is
	 * ignored. The homepage is then loaded and reloaded straight away.
	 */
	private void initializeUI()
	{
		try {
			CookieManager.setAcceptFileSchemeCookies(false);
			CookieManager.getInstance().removeAllCookie();
		} catch (Throwable t) {
		}
		createWebView(getHomepageUrl());
		curWV().reload();
	}

	/**
	 * createUI runs at most once, because it returns when m_bUiReady is set. Each long-press and
	 * key listener below is wired here, before the first tab is created at the end.
	 */
	private void createUI() {
		if (m_bUiReady) return;
		checkOptions(true);
		setContentView(R.layout.main);
		llNoVideo = findViewById(R.id.llNoVideo);
		rlVideo = findViewById(R.id.rlVideo);

		srlWebView = findViewById(R.id.srlWebView);
		srlWebView.setColorSchemeResources(R.color.blue);
		int dark = getResources().getColor(R.color.dark);
		srlWebView.setProgressBackgroundColorSchemeColor(dark);
		srlWebView.setOnRefreshListener(
				() -> {
					srlWebView.setRefreshing(false);
					refresh(null);
				});

		// This applies the disabled state to the newly found refresh view, which the earlier
		// checkOptions call could not reach.
		if (!m_bSwipeRefresh) {
			srlWebView.setEnabled(false);
		}

		if (!Util.V5P) {
			findViewById(R.id.llVpnRule).setVisibility(View.GONE);
		}

		pbProgress = findViewById(R.id.pbProgress);
		ibRefresh = findViewById(R.id.ibRefresh);
		ibCancelSmall = findViewById(R.id.ibCancelSmall);
		ibForward = findViewById(R.id.ibForward);
		// Long-pressing Search clears the typed address, and Tab lists all tabs. Home jumps to the
		// first entry in the history: for example, with the current index at 3,
		// goBackOrForward(-3) reaches index 0. Back and Forward list every page in the tab's
		// history.
		View.OnLongClickListener lcListener = (v) ->
		{
			final int id = v.getId();
			if (id == R.id.ibSearch) {
				metUrl.setText("");
			} else if (id == R.id.ibTab) {
				allTab();
			} else if (id == R.id.ibHome) {
				WebView wv = curWV();
				WebBackForwardList bfl = wv.copyBackForwardList();
				int currentPos = bfl.getCurrentIndex();
				wv.goBackOrForward(-currentPos);
			} else {
				allPage();
			}
			return true;
		};
		findViewById(R.id.ibHome).setOnLongClickListener(lcListener);
		findViewById(R.id.ibBack).setOnLongClickListener(lcListener);
		findViewById(R.id.ibForward).setOnLongClickListener(lcListener);
		findViewById(R.id.ibTab).setOnLongClickListener(lcListener);
		findViewById(R.id.ibSearch).setOnLongClickListener(lcListener);
		// This starts with the refresh button showing and the cancel button hidden.
		setCancelBtn(false);

		vSearch = findViewById(R.id.flSearch);
		vSearchSmall = findViewById(R.id.llSearchSmall);
		vSearchLarge = findViewById(R.id.llSearchLarge);
		vHomeMenu = findViewById(R.id.llHomeMenu);
		tvTab = findViewById(R.id.tvTab);
		hideMenuBar();
		m_bTV = Util.isTV(this);

		// On devices that are not TVs, the margins of the home menu are set to 0.
		if (!m_bTV) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vHomeMenu.getLayoutParams();
			int margin = 0;
			params.setMargins(margin, margin, margin, margin);
			vHomeMenu.setLayoutParams(params);
		}

		metUrl = findViewById(R.id.metUrl);
		metUrl.setOnEditorActionListener(this);
		// Returning false lets the edit text still take the touch after the menu bar is hidden.
		metUrl.setOnTouchListener((v, event) ->
		{
			hideMenuBar();
			return false;
		});
		metUrl.setFocusableInTouchMode(true);
		metUrl.setFocusable(true);

		etUrlSmall = findViewById(R.id.etUrlSmall);
		// The compact field cannot be edited by touch. Touching it switches to the large editor
		// instead, and the touch is consumed.
		etUrlSmall.setOnTouchListener((v, event) ->
		{
			startEditUrl();
			return true;
		});
		etUrlSmall.setFocusableInTouchMode(false);
		etUrlSmall.setFocusable(true);
		// On key down, D-pad right moves focus to refresh or cancel, whichever is visible, and
		// left moves it to forward. On key up, centre opens the large editor.
		etUrlSmall.setOnKeyListener((v, keyCode, event) -> {
			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					(ibRefresh.isShown() ? ibRefresh : ibCancelSmall).requestFocus();
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					ibForward.requestFocus();
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && action == KeyEvent.ACTION_UP) {
				startEditUrl();
				return true;
			}
			return false;
		});

		tbVpnSwitch = findViewById(R.id.tbVpnSwitch);
		if (m_vpnService.isVPNEnabled()) {
			tbVpnSwitch.setChecked(true);
		}
		// Turning the switch on starts the VPN straight away. Turning it off first puts the check
		// back on and asks for confirmation, and only a confirmed answer unchecks it and stops the
		// VPN.
		tbVpnSwitch.setOnClickListener((v) -> {
			if (tbVpnSwitch.isChecked()) {
				startVPN();
				toggleMenu(null);
			} else {
				tbVpnSwitch.setChecked(true);
				ask(R.string.vpn_alert, R.string.close_vpn, R.string.ok,
						() -> {
							tbVpnSwitch.setChecked(false);
							m_vpnService.stopVPN();
							toggleMenu(null);
						});
			}
		});

		// The first tab exists only after initializeUI, so the context menu is registered after
		// it. m_bUiReady is set last, so the guards stay closed until every view is in place.
		initializeUI();
		registerForContextMenu(curWV());
		m_bUiReady = true;
	}



	/**
	 * Only the very first web view is added to the container here. Later tabs are attached by
	 * setNewCurWebView, which swaps them in. For example, adding a second tab calls
	 * setNewCurWebView(1), which pauses and removes tab 0 and attaches tab 1.
	 */
	protected MyWebView createWebView(boolean setCur) {
		MyWebView mwv = new MyWebView(m_appContext);
		mwv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (m_alWebView.size() == 0) {
			((RelativeLayout) findViewById(R.id.rlWebViewGroup)).addView(mwv);
		}
		mwv.m_bMain = true;
		mwv.setBackgroundColor(Color.rgb(248, 248, 248));
		mwv.setParentActivity(this);
		m_alWebView.add(mwv);
		int size = m_alWebView.size();
		m_nCurWebView = setNewCurWebView(size - 1);
		setTabNum(size);
		return mwv;
	}

	/**
	 * The URL is recorded on the view and the cancel button is shown before the load starts.
	 * Exceptions from the load are swallowed.
	 */
	private void loadPage(final MyWebView webView, final String url) {
		try {
			setCancelBtn(true);
			webView.setCurrentUrl(url);
			webView.loadUrl(url);
		} catch (Exception ex) {
		}
	}

	/**
	 * The current tab's row is written as "n: title" and every other row as "n. title", with n
	 * counting from 1. A blank title becomes the new-tab label, and a no-page title gets its URL
	 * on a second line. The title reads "(current/total)".
	 */
	private void allTab() {
		hideMenuBar();
		int len = m_alWebView.size();
		String[] allTab = new String[len];
		String title;
		for (int i = 0; i < len; i++) {
			title = getPageTitle(i, false);
			if (title == null || title.length() == 0) {
				title = getString(R.string.newtab);
			} else if (Util.isNoPage(title)) {
				title += ("\n" + m_alWebView.get(i).m_sCurUrl);
			}
			allTab[i] = (i + 1) + (i == m_nCurWebView ? ": " : ". ") + title;
		}
		new AlertDialog.Builder(this).setItems(allTab, (dialog, which) ->
				gotoTab(which)
		).setTitle(
				getString(R.string.opentab) + " (" + (m_nCurWebView + 1) + "/"
						+ len + ")").setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * A blank title falls back to the URL. preferSnapshot picks the snapshot fields, which hold a
	 * tab's captured state, instead of the live ones.
	 */
	public static String getPageTitle(int i, boolean preferSnapshot) {
		MyWebView webview = m_alWebView.get(i);
		String title = preferSnapshot ? webview.m_sSnapshotTitle : webview.m_sCurTitle;
		if (title == null || title.trim().length() == 0) {
			title = preferSnapshot?webview.m_sSnapshotUrl:webview.m_sCurUrl;
		}
		return title;
	}

	private void gotoTab(int tabIdx) {
		// setNewCurWebView returns early when the index is unchanged, so going to the current tab
		// only refreshes the address bar and title.
		m_nCurWebView = setNewCurWebView(tabIdx);
		final MyWebView theWV = curWV();
		// With the blank-page option on, the tab is hidden and drawn in software while it resumes.
		// 10 ms later it switches back to hardware and is shown again.
		if (m_bBlankPage) {
			theWV.setVisibility(View.GONE);
			theWV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			theWV.onResume();
			theWV.postDelayed(() ->  {
					theWV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					theWV.setVisibility(View.VISIBLE);
				}, 10);
		} else {
			theWV.onResume();
		}
		setURL(theWV.m_sCurUrl);
		String title = theWV.m_sCurTitle;
		setTitle(title);
		normalTab();
	}

	/**
	 * The compact address bar is shown and the keyboard is hidden.
	 */
	private void normalTab() {
		showSearchView(true);
		switchSearchView(false, null);
		hideInput();
	}

	private static void setURL(String url) {
		url = url == null ? "" : url;
		metUrl.setText(url);
		int loc = url.indexOf("://");
		String smallUrl;
		if (loc > 0) {
			smallUrl = url.substring(loc + 3);
		} else {
			smallUrl = url;
		}
		if (smallUrl.startsWith("www.")) {
			smallUrl = smallUrl.substring(4);
		}
		etUrlSmall.setText(smallUrl);
	}

	/**
	 * The sort order is 0 for none, 1 for title ascending, 2 for title descending, 3 for URL
	 * ascending and 4 for URL descending. This matches MENU_SORT, whose rows are numbered from 1.
	 */
	private int m_nSort = 0;
	private final Comparator<HisBkBase> COMP = (a, b) ->
	{
		int comp;
		// Values 3 and 4 compare URLs, and lower values compare titles with the collator. Even
		// values negate the result, so 2 and 4 sort in reverse.
		if (m_nSort > 2) {
			comp = a.getUrl().compareTo(b.getUrl());
		} else {
			comp = Util.COLL.compare(a.getTitle(), b.getTitle());
		}
		return (m_nSort & 1) == 0 ? -comp : comp;
	};

	private static final int[] MENU_SORT = { R.string.title_asc,
			R.string.title_desc, R.string.url_asc, R.string.url_desc };

	/**
	 * History is read on a worker thread, and the popup is built and shown on the UI thread.
	 * m_tvTitle is shared with the bookmark popup, so it points at whichever popup opened last.
	 */
	public void popHistory(View v) {
		hideMenuBar();
		new Thread(() ->
		{
			List<HisBkBase> alHistory = m_db.getHistory();
			runOnUiThread(() ->
			{
				haHistory = new HistoryAdapter(this, alHistory);
				View historyView = LayoutInflater.from(LaunchPad.this).inflate(R.layout.history, null);
				m_tvTitle = historyView.findViewById(R.id.tvTitle);
				final ListView lv = historyView.findViewById(R.id.lvList);
				lv.setAdapter(haHistory);
				lv.setOnItemClickListener(historyClickListener);

				((MyLinearLayout) historyView.findViewById(R.id.llHistory)).setOnDispatchKeyListener((up) ->
				{
					// The layout's key hook jumps to the first row for up and to the last row
					// otherwise, then gives the list focus.
					lv.setSelection(up ? 0 : haHistory.getCount() - 1);
					lv.requestFocus();
				});

				View.OnLongClickListener listener = (vv) ->
				{
					// Long-pressing Clear jumps to the first row, and long-pressing Exit jumps to
					// the last.
					lv.setSelection(vv.getId() == R.id.btnClearHistory ? 0 : haHistory.getCount() - 1);
					lv.requestFocus();
					return true;
				};
				historyView.findViewById(R.id.btnClearHistory).setOnLongClickListener(listener);
				historyView.findViewById(R.id.btnExitHistory).setOnLongClickListener(listener);

				setHistoryTitle();
				pwHistory = new PopupWindow(historyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				pwHistory.showAtLocation(curWV(), Gravity.NO_GRAVITY, 0, 0);
			});
		}).start();
	}

	/**
	 * The dialog title is the visit time. Browse closes the popup before loading the URL into the
	 * current tab, and Delete removes the URL from the database, the adapter and the count.
	 */
	AdapterView.OnItemClickListener historyClickListener = (parent, view, position, id) ->
	{
		final History his = (History) parent.getItemAtPosition(position);
		final String title = his.getTitle();
		final String url = his.getUrl();
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(SDF.format(his.getDate()));
		b.setMessage(title.length() > 0 ? title + "\n\n" + url : url).setPositiveButton(R.string.browse,
				(dialog, which) ->
				{
					exitHistory(null);
					loadPage(curWV(), url);
				}).setNeutralButton(R.string.delete, (dialog, which) ->
		{
			m_db.deleteHistory(url);
			haHistory.remove(his);
			historyNotify();
		}).setNegativeButton(R.string.back, null).show();
	};

	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * The active sort order is marked with " *". Picking the order already in use does nothing.
	 */
	private void showSortMenu() {
		int len = MENU_SORT.length;
		String[] items = new String[len];
		for (int i = 0; i < len; i++) {
			items[i] = getString(MENU_SORT[i]);
			if (m_nSort == i + 1) {
				items[i] += " *";
			}
		}
		new AlertDialog.Builder(this).setTitle(R.string.sort).setItems(items, (dialog, position) ->
		{
			int sort = position + 1;
			if (sort != m_nSort) {
				m_nSort = sort;
				doSort();
			}
		}).setNegativeButton(R.string.cancel, null).show().getWindow().setDimAmount(0.2f);
	}

	/**
	 * This returns true only when an order is set. bookmarkNotify calls notifyDataSetChanged
	 * itself only when no order is set.
	 */
	private boolean doSort() {
		if (m_nSort > 0) {
			haBookmark.sort(COMP);
			return true;
		}
		return false;
	}

	public void mgrBookmark(View v) {
		hideMenuBar();
		// The sort order resets to none each time the bookmark popup opens.
		m_nSort = 0;
		new Thread(() ->
		{
			List<HisBkBase> alBookmark = m_db.getBookmark();
			runOnUiThread(() ->
			{
				haBookmark = new HistoryAdapter(this, alBookmark);
				View bookmarkView = LayoutInflater.from(this).inflate(R.layout.bookmark, null);
				m_tvTitle = bookmarkView.findViewById(R.id.tvTitle);
				m_tvTitle.setOnClickListener((view) -> showSortMenu());
				m_tvTitle.setOnFocusChangeListener((view, hasFocus) -> m_tvTitle.setTypeface(Typeface.defaultFromStyle(hasFocus ? Typeface.BOLD : Typeface.NORMAL)));
				final ListView lv = bookmarkView.findViewById(R.id.lvList);
				lv.setAdapter(haBookmark);
				lv.setOnItemClickListener(bookmarkClickListener);

				((MyLinearLayout) bookmarkView.findViewById(R.id.llBookmark)).setOnDispatchKeyListener((up) ->
				{
					lv.setSelection(up ? 0 : haBookmark.getCount() - 1);
					lv.requestFocus();
				});

				// Long-pressing Add opens the sort menu, Clear jumps to the top and Exit jumps to
				// the bottom.
				View.OnLongClickListener listener = (vv) ->
				{
					int id = vv.getId();
					if (id == R.id.btnAddBookmark2) {
						showSortMenu();
					} else {
						lv.setSelection(id == R.id.btnClearBookmark ? 0 : haBookmark.getCount() - 1);
						lv.requestFocus();
					}
					return true;
				};
				bookmarkView.findViewById(R.id.btnClearBookmark).setOnLongClickListener(listener);
				bookmarkView.findViewById(R.id.btnAddBookmark2).setOnLongClickListener(listener);
				bookmarkView.findViewById(R.id.btnExitBookmark).setOnLongClickListener(listener);

				setBookmarkTitle();
				pwBookmark = new PopupWindow(bookmarkView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				pwBookmark.showAtLocation(curWV(), Gravity.NO_GRAVITY, 0, 0);
				lv.requestFocus();
			});
		}).start();
	}

	/**
	 * The negative button of this dialog is used for Edit, not for closing it.
	 */
	AdapterView.OnItemClickListener bookmarkClickListener =  (parent, v, pos, id) ->
	{
		final Bookmark bm = (Bookmark) parent.getItemAtPosition(pos);
		final String title = bm.getTitle();
		final String url = bm.getUrl();
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(title.length() > 0 ? title + "\n\n" + url : url).setPositiveButton(R.string.browse,
				(dialog, which) ->
				{
					pwBookmark.dismiss();
					loadPage(curWV(), url);
				}).setNeutralButton(R.string.delete, (dialog, which) ->
		{
			m_db.deleteBookmark(url);
			haBookmark.remove(bm);
			bookmarkNotify();
		}).setNegativeButton(R.string.edit, (dialog, which) -> editBookmark(bm)).show();
	};

	/**
	 * Nothing is saved unless the new URL is valid and the title or URL changed. The database row
	 * is updated by its old URL. If the URL is the same, only the title changes in place.
	 * Otherwise the adapter entry is replaced by a new one.
	 */
	public void editBookmark(Bookmark bm) {
		View v = LayoutInflater.from(this).inflate(R.layout.addbookmark, null);
		EditText titleWidget = v.findViewById(R.id.etTitle);
		EditText urlWidget = v.findViewById(R.id.etUrl);
		final String title = bm.getTitle();
		final String url = bm.getUrl();
		titleWidget.setText(title);
		urlWidget.setText(url);
		new AlertDialog.Builder(this).setView(v).setTitle(R.string.editbookmark).setCancelable(m_bTV).
				setNegativeButton(R.string.cancel, (d, w) -> hideInput(titleWidget, urlWidget)).
				setPositiveButton(R.string.save, (d, w) ->
				{
					hideInput(titleWidget, urlWidget);
					String newTitle = getText(titleWidget);
					String newUrl = getText(urlWidget);
					if (checkUrl(newUrl) && (!newTitle.equals(title) || !newUrl.equals(url))) {
						m_db.updateBookmark(newTitle, newUrl, url);
						if (newUrl.equals(url)) {
							bm.setTitle(newTitle);
						} else {
							haBookmark.remove(bm);
							haBookmark.update(new Bookmark(newTitle, newUrl));
						}
						bookmarkNotify();
					}
				}).show();
	}

	/**
	 * An invalid URL shows a toast, and the caller then skips saving.
	 */
	private boolean checkUrl(String url) {
		if (Util.validURL(url)) {
			return true;
		} else {
			Util.toast(R.string.invalid_url);
			return false;
		}
	}

	private void clearBookmark() {
		m_db.deleteAllBookmark();
		haBookmark.removeAll();
		bookmarkNotify();
	}

	private void clearHistory() {
		m_db.deleteAllHistory();
		haHistory.removeAll();
		historyNotify();
	}

	/**
	 * The count in the popup title is refreshed after every change.
	 */
	private void bookmarkNotify() {
		if (!doSort()) {
			haBookmark.notifyDataSetChanged();
		}
		setBookmarkTitle();
	}

	private void historyNotify() {
		haHistory.notifyDataSetChanged();
		setHistoryTitle();
	}

	private void setHistoryTitle() {
		m_tvTitle.setText(getString(R.string.history) + " (" + haHistory.getCount() + ")");
	}

	private void setBookmarkTitle() {
		m_tvTitle.setText(getString(R.string.bookmark) + " (" + haBookmark.getCount() + ")");
	}

	/**
	 * The confirmation is only asked for when there is history to clear.
	 */
	public void clearHistory(View v) {
		if (!haHistory.isEmpty()) {
			ask(R.string.clear, () -> clearHistory());
		}
	}

	/**
	 * A null view means the call came from the VPN alert rather than the menu bar, so the menu is
	 * left alone.
	 */
	public void editVpnRule(View v) {
		if (v != null) {
			toggleMenu(v);
		}
		openVPNList();
	}

	private void openVPNList() {
		Intent intent = new Intent(this, VPNListActivity.class);
		intent.putExtra("bl", true);
		// Request code 11 is handled in onActivityResult, which reapplies the block list when the
		// screen returns OK.
		startActivityForResult(intent,11);
	}

	/**
	 * The alert is shown at most once on each install, because its flag is saved before it is
	 * shown. Both buttons show the UI, and the neutral one also opens the list editor. The return
	 * value tells the status observer whether the alert was shown.
	 */
	private boolean showVPNListAlert() {
		if(Util.V5P && !getSPBool(Util.PREF_ALERT, false)) {
			SharedPreferences.Editor editor = m_sp.edit();
			editor.putBoolean(Util.PREF_ALERT, true);
			editor.apply();

			new AlertDialog.Builder(this)
					.setTitle(R.string.alert)
					.setCancelable(false)
					.setMessage(getString(R.string.vpn_set_alert))
					.setNeutralButton(R.string.vpn_set_exceptions, (d, w) -> {
						showUI(false);
						editVpnRule(null);
					})
					.setNegativeButton(R.string.close, (d, w) -> {
						showUI(false);
					})
					.show();
			return true;
		}
		return false;
	}

	/**
	 * A null result means getAppVers has already shown the "no version" alert. The newest version
	 * is preselected.
	 */
	private void importSettings() {
		String[] items = getAppVers();
		if (items == null) return;
		m_nSel = 0;
		new AlertDialog.Builder(this).setTitle(R.string.import_settings).setCancelable(m_bTV).setSingleChoiceItems(items, 0, (d, old) ->
		{
			m_nSel = old;
		}).setPositiveButton(R.string.ok, (d, w) -> {
			importSettings(m_nSel);
		}).setNegativeButton(R.string.cancel, null).show();
	}

	private void importSettings(final int old) {
		new Thread(() ->
		{
				DataClient dc = new DataClient(this);
				// The pair's second element is the package name chosen in the dialog.
				int result = dc.getSettings(this, (String) m_alAppVer.get(old)[1]);
				// Bit 1 of the result reloads the options on the UI thread, and any value above 1
				// reapplies the block list. The imported alert is shown in every case.
				if ((result & 1) > 0) {
					runOnUiThread(() -> checkOptions(true));
				}
				if (result > 1) {
					setBlackList();
				}
				showImported();
		}).start();
	}

	/**
	 * The About text is formatted from the app version, the device model and hardware, the Android
	 * release, the proxy address and port, and the WebView version. A null WebView version becomes
	 * an empty string.
	 */
	private void showAbout() {
		String proxyServer = getLocalIP() + ":" + ProxyUtils.LOCAL_PROXY_PORT;
		String ver = WebViewVersionChecker.getWebViewVer();
		if(ver == null) ver = "";
		new AlertDialog.Builder(this).setTitle(R.string.app_label).setIcon(Util.V5P ? R.mipmap.ic_launcher_round : R.drawable.ic_launcher)
				.setMessage(String.format(getString(R.string.about_info), Util.m_sAppVer,
						Build.MODEL,Build.HARDWARE, Build.VERSION.RELEASE, proxyServer, ver)).setPositiveButton(R.string.ok,null)
				.show();
	}

	/**
	 * This keeps non-system packages whose label starts with the app name and whose version name
	 * differs from this build, with a value above 1.3. They are sorted newest first, so that 2.1
	 * comes before 1.8. The version strings it returns match the rows of m_alAppVer.
	 */
	private String[] getAppVers() {
		String appName = Util.getAppName(getString(R.string.app_name));
		PackageManager pm = m_appContext.getPackageManager();
		List<PackageInfo> lpi = pm.getInstalledPackages(0);
		Float fVer;
		m_alAppVer = new ArrayList<>();
		for (int i = lpi.size() - 1; i >= 0; i--) {
			PackageInfo pi = lpi.get(i);
			ApplicationInfo ai = pi.applicationInfo;
			if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0) {
				continue;
			}
			String name = ai.loadLabel(pm).toString();
			if (name.startsWith(appName) && !Util.m_sAppVer.equals(pi.versionName) &&
					(fVer = Float.valueOf(pi.versionName)) > 1.3f) {
				m_alAppVer.add(new Object[] { fVer, pi.packageName });
			}
		}
		int len = m_alAppVer.size();
		if (len == 0) {
			alert(R.string.no_import_version);
			return null;
		}
		Collections.sort(m_alAppVer, (o1, o2) ->
		{
			float fresult = (float) o2[0] - (float) o1[0];
			return fresult > 0 ? 1 : -1;
		});
		String[] result = new String[len];
		for (int i = 0; i < len; i++)
			result[i] = String.valueOf(m_alAppVer.get(i)[0]);
		return result;
	}

	/**
	 * The boolean array runs parallel to m_alAppVer, and the newest version is checked by default.
	 */
	private void importBookmark() {
		String[] items = getAppVers();
		if (items == null) return;
		final boolean[] olds = new boolean[m_alAppVer.size()];
		olds[0] = true;
		new AlertDialog.Builder(this).setTitle(R.string.import_bookmark).setCancelable(m_bTV).setMultiChoiceItems(items, olds,
				(d, old, checked) -> olds[old] = checked).
				setPositiveButton(R.string.ok, (d, w) ->
				{
					importBookmark(olds);
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Nothing happens when no version is checked. Bookmarks from every checked version are
	 * gathered into one map, going from the oldest selected version to the newest, and are written
	 * to the database in one call.
	 */
	private void importBookmark(final boolean[] olds) {
		boolean canSkip = true;
		int len = olds.length;
		for (int i = 0; i < len; i++) {
			if (olds[i]) {
				canSkip = false;
				break;
			}
		}
		if (canSkip) return;

		final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.importing_bookmark), false,
				false, null);
		new Thread(() -> {
			DataClient dc = new DataClient(this);
			HashMap<String, String> list = new HashMap<>();

			for (int i = len-1; i >= 0; i--) {
				if (olds[i]) {
					dc.getBookmark((String) m_alAppVer.get(i)[1], list);
				}
			}

			if (list.size() > 0) {
				m_db.addBookmark(list);
			}
			showImported();
			pd.dismiss();
		}).start();
	}

	private void addBookmark(boolean isAdd) {
		View v = LayoutInflater.from(this).inflate(R.layout.addbookmark, null);
		EditText titleWidget = v.findViewById(R.id.etTitle);
		EditText urlWidget = v.findViewById(R.id.etUrl);
		String title = isAdd ? curWV().m_sCurTitle : "";
		String url = isAdd ? curWV().m_sCurUrl : "http://";
		titleWidget.setText(title);
		urlWidget.setText(url);
		new AlertDialog.Builder(this).setView(v).setTitle(R.string.addbookmark).setCancelable(m_bTV).
				setNegativeButton(R.string.cancel, (d, w) -> hideInput(titleWidget, urlWidget)).
				setPositiveButton(R.string.save, (d, w) ->
				{
					hideInput(titleWidget, urlWidget);
					String newUrl = getText(urlWidget);
					if (checkUrl(newUrl)) {
						String newTitle = getText(titleWidget);
						m_db.addBookmark(newTitle, newUrl);
						if (!isAdd) {
							haBookmark.update(new Bookmark(newTitle, newUrl));
							bookmarkNotify();
						}
					}
				}).show();
	}

	/**
	 * Enter (IME_NULL), Done and Go submit the address. Other actions return false, so the default
	 * handling applies.
	 */
	@Override
	public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
		switch (actionId) {
			case EditorInfo.IME_NULL:
			case EditorInfo.IME_ACTION_DONE:
			case EditorInfo.IME_ACTION_GO:
				break;
			default:
				return false;
		}
		return sendQuery();
	}

	private boolean sendQuery() {
		String url = getText(metUrl);

		if (url.length() == 0) {
			return false;
		} else if (P_URL.matcher(url).matches()) {
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
				url = "http://" + url;
			}
		} else {
			try {
				url = URLEncoder.encode(url, "utf-8");
				url = Tun.GOOGLE_SEARCH + url;
			} catch (UnsupportedEncodingException unee) {
			}
		}
		hideInput();
		loadPage(curWV(), url);
		return true;
	}

	/**
	 * The menu bar is hidden and the large editor is shown with the keyboard. The text already in
	 * it is kept, because a null URL is passed.
	 */
	private void startEditUrl() {
		hideMenuBar();
		switchSearchView(true, null);
		metUrl.requestFocus();
		m_imm.showSoftInput(metUrl, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Exactly one of cancel and refresh is visible. Cancel shows while a page is loading.
	 */
	protected static void setCancelBtn(final boolean show) {
		ibCancelSmall.setVisibility(show ? View.VISIBLE : View.GONE);
		ibRefresh.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Loading is stopped only when a tab exists, but the button and progress bar are reset in
	 * every case.
	 */
	public void cancelQuery(View v) {
		if (m_alWebView.size() > 0) {
			curWV().stopLoading();
		}
		setCancelBtn(false);
		if (pbProgress != null) {
			pbProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * This returns the index to show next. An index past the end changes nothing, and a single tab
	 * is kept with index 0. If the current tab is deleted, the next tab is swapped in and then
	 * takes its index once the list shifts: with tabs 0, 1 and 2 and current 1, deleting 1 leaves
	 * the old tab 2 at index 1. Deleting the last tab moves to the previous one. Deleting a tab
	 * before the current one lowers the index by 1.
	 */
	protected static int deleteWebView(int pos) {
		int len = m_alWebView.size();
		if (pos >= len) {
			return m_nCurWebView;
		}
		if (len < 2) {
			m_nCurWebView = 0;
			return m_nCurWebView;
		}
		// The view swap must happen before removal, while m_nCurWebView still names the old tab,
		// because setNewCurWebView pauses and detaches curWV().
		if (m_nCurWebView == pos) {
			if (pos == (len - 1)) {
				m_nCurWebView = setNewCurWebView(pos - 1);
			} else {
				setNewCurWebView(pos + 1);
			}
		} else if (m_nCurWebView > pos) {
			m_nCurWebView--;
		}
		m_alWebView.get(pos).destroy();
		m_alWebView.remove(pos);
		int nLen = m_alWebView.size();
		setTabNum(nLen);
		return m_nCurWebView;
	}

	/**
	 * The caller must store the returned index in m_nCurWebView. An index past the end is clamped
	 * to the last tab, and the same index changes nothing. Otherwise the old view is paused and
	 * replaced by the new one in the same parent. Swipe refresh is turned off until swipeRefresh
	 * enables it again.
	 */
	protected static int setNewCurWebView(int newPos) {
		int len = m_alWebView.size();
		if (len == 0) return -1;
		if (len == 1) {
			m_alWebView.get(0).m_bCurrent = true;
			return 0;
		}
		if (newPos >= len) {
			newPos = len - 1;
		}
		if (newPos == m_nCurWebView) {
			return newPos;
		}
		MyWebView newWebView = m_alWebView.get(newPos);
		MyWebView oldWebView = curWV();
		oldWebView.onPause();
		ViewGroup vg = (ViewGroup) oldWebView.getParent();
		vg.removeView(oldWebView);
		vg.addView(newWebView);
		oldWebView.m_bCurrent = false;
		newWebView.m_bCurrent = true;
		srlWebView.setEnabled(false);
		return newPos;
	}

	/**
	 * gotoTab receives the index that deleteWebView chose, and multiple-window support is then
	 * reapplied to the remaining tabs.
	 */
	public void delTab(View v) {
		gotoTab(deleteWebView(m_nCurWebView));
		setSupportMW(true);
	}

	public void clearBookmark(View v) {
		if (!haBookmark.isEmpty()) {
			ask(R.string.clear, () -> clearBookmark());
		}
	}

	public void doSettings(View v) {
		hideMenuBar();
		startActivityForResult(new Intent(this, OptionsActivity.class), 1);
	}

	/**
	 * showMenu leaves out the last entry of this array, so five of the six rows are listed.
	 */
	private static final int[] MENU_MORE = { R.string.check_upgrade,
			R.string.import_settings, R.string.import_bookmark, R.string.help,
			R.string.about, R.string.log };

	public void moreMenu(View v) {
		showMenu(MENU_MORE, null);
	}

	/**
	 * A second request is ignored while a download dialog is still showing.
	 */
	protected void askDownload(String fileName, Runnable run) {
		if (m_adDownload != null && m_adDownload.isShowing()) {
			return;
		}
		m_adDownload = ask(fileName, R.string.download_file, R.string.ok, run);
	}

	/**
	 * Where Util.V6_9 applies and write permission is missing, this requests it with code 133,
	 * first showing a rationale if the system asks for one. It returns false, which means the
	 * caller must defer its action.
	 */
	protected boolean checkDownloadPermission() {
		if (Util.V6_9 && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				explainPermissionForDownload(() -> ActivityCompat.requestPermissions(
						LaunchPad.this,
						Util.P_WRITE,
						133));
			} else {
				ActivityCompat.requestPermissions(this, Util.P_WRITE,
						133);
			}
			return false;
		}
		return true;
	}

	private void explainPermissionForDownload(Runnable onAllowed) {
		new AlertDialog.Builder(this).setTitle(R.string.request_for_permission).setMessage(R.string.download_permission_explain)
				.setPositiveButton(R.string.ok, (d,w) -> onAllowed.run()).show();
	}

	private void explainDownloadCantStart() {
		new AlertDialog.Builder(this).setTitle(R.string.download_no_permit).setMessage(R.string.download_permission_explain)
				.setPositiveButton(R.string.ok, null).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 134 comes from saveFeedback and tries the save again without asking a second time.
		// Code 133 runs the deferred download when the permission is granted, and otherwise drops
		// it and explains why.
		if (requestCode == 134) {
			saveFeedback(false);
		} else if (requestCode == 133) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (m_rPendingDownload != null) {
					m_rPendingDownload.run();
				}
			} else {
					m_rPendingDownload = null;
				explainDownloadCantStart();
			}
		}
	}

	/**
	 * Without permission, the confirmation step is stored and runs after the permission is
	 * granted.
	 */
	public void onDownloadFile(String fileName, Runnable onAllowed) {
		if (checkDownloadPermission()) {
			askDownload(fileName, onAllowed);
		} else {
			m_rPendingDownload = () -> askDownload(fileName, onAllowed);
		}
	}

	public void saveUrlAsFile(Runnable onAllowed) {
		if (checkDownloadPermission()) {
			onAllowed.run();
		} else {
			m_rPendingDownload = onAllowed;
		}
	}

	/**
	 * The feedback text is copied to the clipboard first, and the user is then asked whether to
	 * save it as a file.
	 */
	public void feedback(View v) {
		m_sFeedback = getFeedback();
		Util.copyText(this, m_sFeedback);
		askSave(getString(R.string.feedback_copy) + "\n" + getString(R.string.feedback_asksave));
	}

	private String getFeedback() {
		return "test";
	}

	/**
	 * If the update service reports that storage permission is needed, permission is requested
	 * only when withPermit is true. The result handler calls back with false. Otherwise the text
	 * is copied to the Download folder, and an alert is shown only on success.
	 */
	private void saveFeedback(boolean withPermit) {
		if (m_us.needSP()) {
			if(withPermit) {
				requestPermissions(Util.P_WRITE, 134);
			}
		} else {
			// The timestamp ("_yyyyMMddHHmmss.") replaces the only dot: fg_feedback.txt becomes
			// fg_feedback_<timestamp>.txt.
			String file = FB_FILE.replace(".", Util.getTimestamp());
			if (m_us.copyToDownload(m_sFeedback, file, true)) {
				alert(getString(R.string.feedback_save) + ":\n" + "/sdcard/Download/" + file);
			}
		}
	}

	private void askSave(String fb) {
		ask(fb, () -> saveFeedback(true));
	}

	private static final int[] MENU_LOG = { R.string.clear_log,
			R.string.upload_log };

	/**
	 * The import actions run 20 ms later through the handler. Help, upgrade and About run at once.
	 * Log opens its submenu and returns before the menu bar is hidden. Any menu other than
	 * MENU_MORE only hides the menu bar.
	 */
	private void selectMenu(final int[] menu, int pos) {
		final int id = menu[pos];
		Runnable run = null;
		if (menu == MENU_MORE) {
			if (id == R.string.import_bookmark) {
				run = this::importBookmark;
			} else if (id == R.string.import_settings) {
				run = () ->
				{
					importSettings();
				};
			} else if (id == R.string.help) {
				startActivity(new Intent(this, HelpActivity.class));
			} else if (id == R.string.check_upgrade) {
				startManualUpdate();
			} else if (id == R.string.about) {
				showAbout();
			} else if (id == R.string.log) {
				showMenu(MENU_LOG, null);
				return;
			}
		}
		if (run != null) {
			delayExe(run, 20);
		}
		hideMenuBar();
	}

	private void showMenu(final int[] menu, String title) {
		int len = menu.length;
		// For MENU_MORE, dec is 1, so the final entry is not shown.
		int dec = menu == MENU_MORE ? 1 : 0;
		String[] menus = new String[len - dec];
		for (int i = 0; i < len - dec; i++) {
			menus[i] = getString(menu[i]);
		}
		new AlertDialog.Builder(this).setItems(menus, (d, pos) -> selectMenu(menu, pos)).
				setTitle(title == null ? getString(R.string.select) : title).
				setNegativeButton(R.string.cancel, null).show();
	}

	public void addBookmark(View v) {
		hideMenuBar();
		addBookmark(true);
	}

	public void addBookmark2(View v) {
		addBookmark(false);
	}

	/**
	 * The adapter is cleared and set to null, so the bookmark handlers that use haBookmark need
	 * the popup to be open.
	 */
	public void exitBookmark(View v) {
		pwBookmark.dismiss();
		haBookmark.clear();
		haBookmark = null;
	}

	public void exitHistory(View v) {
		pwHistory.dismiss();
		haHistory.clear();
		haHistory = null;
	}

	public void goBack(View v) {
		if (curWV().canGoBack()) {
			hideMenuBar();
			goBack();
		}
	}

	/**
	 * This String overload of setTitle writes to the custom title view, and a blank title shows
	 * the new-tab label.
	 */
	public void setTitle(String title) {
		tvTitle.setText(title == null || title.length() == 0 ? getString(R.string.newtab)
				: title);
	}

	/**
	 * This returns whether the menu bar was visible, so Back and toggleMenu can treat hiding it as
	 * the whole action.
	 */
	private boolean hideMenuBar() {
		if (vHomeMenu.isShown()) {
			vHomeMenu.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	public void goHome(View v) {
		hideMenuBar();
		loadPage(curWV(), getHomepageUrl());
	}

	public void goNTD(View v) {
		startActivity(new Intent(this, CardActivity.class));
		hideMenuBar();
	}

	/**
	 * The rows are numbered like allTab, using the current index in the tab's history. Choosing a
	 * row moves by the difference: for example, with the current index at 2, choosing row index 0
	 * calls goBackOrForward(-2).
	 */
	private void allPage() {
		hideMenuBar();
		final MyWebView theWV = curWV();
		WebBackForwardList bfl = theWV.copyBackForwardList();
		int size = bfl.getSize();
		int currentPos = bfl.getCurrentIndex();
		String[] backForwardList = new String[size];
		WebHistoryItem whi;
		String title;
		for (int i = 0; i < size; i++) {
			whi = bfl.getItemAtIndex(i);
			title = whi.getTitle();
			if (title == null || title.length() == 0) {
				title = whi.getUrl();
			} else if(Util.isNoPage(title)){
				title += ("\n" + whi.getUrl());
			}
			backForwardList[i] = (i+1) + (i == currentPos ? ": " : ". ") + title;
		}
		new AlertDialog.Builder(this).setItems(backForwardList, (dialog, which) ->
		{
			if (which != currentPos) {
				theWV.goBackOrForward(which - currentPos);
			}
		}).setTitle(getString(R.string.openpage) + " (" + (currentPos + 1) + "/" + size + ")")
				.setNegativeButton(R.string.cancel, null).show();
	}

	private void goBack() {
		curWV().goBack();
	}

	public void goForward(View v) {
		if (curWV().canGoForward()) {
			hideMenuBar();
			curWV().goForward();
		}
	}

	private boolean getSPBool(final String key, boolean def) {
		return m_sp.getBoolean(key, def);
	}

	/**
	 * A stored value that cannot be parsed makes Integer.parseInt throw.
	 */
	private int getSPInt(final String key, int def) {
		String s = m_sp.getString(key, null);
		return s != null ? Integer.parseInt(s) : def;
	}

	void hideInput() {
		hideInput(metUrl);
	}

	private void hideInput(final EditText et) {
		m_imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	private void hideInput(final EditText et, final EditText et2) {
		hideInput(et);
		hideInput(et2);
	}

	/**
	 * The exit dialog is shown while the VPN service shuts down on a worker thread. The exit flags
	 * are then set before ExitActivity runs, and onDestroy uses m_bExit to end the process.
	 */
	public void exitApp()
	{
		if (vHomeMenu != null) {
			vHomeMenu.setVisibility(View.GONE);
		}
		m_adExit.show();
		new Thread(() -> {
			if (m_vpnService != null) m_vpnService.shutdown();
			m_adExit.dismiss();
			m_bExit = true;
			if(m_vpnService != null) m_vpnService.m_bExit = true;
			ExitActivity.exitApplication(LaunchPad.this);
		}).start();
	}

	public void askExit(View v) {
		// The message carries an extra warning only while the VPN is on. Otherwise it is empty.
		String msg = m_vpnService.isVPNEnabled() ? getString(R.string.exit_close_vpn) + "\n\n" +  getString(R.string.vpn_alert) : "";
		ask(msg, R.string.want_exit, R.string.exit, () -> exitApp());
	}

	/**
	 * The database is static and created only when no earlier instance left one open. The
	 * connecting dialog is shown straight away, with an Exit button. When the activity is restored
	 * from saved state, binding the services waits 2000 ms.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_appContext = getApplicationContext();
		m_imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m_sp = ((MyApp) getApplication()).m_sp;
		if (m_db == null) {
			m_db = new LocalStoreDB(m_appContext);
		}
		m_bNightMode = isNightMode();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.cc_main_title);
		View titleView = actionBar.getCustomView();
		tvTitle = titleView.findViewById(R.id.tvTitle);
		btnClose = titleView.findViewById(R.id.btnClose);
		if (!Util.V5P) {
			btnClose.setTextSize(22.0f);
		}
		// The title's line spacing is reduced by 5 dp where Util.V9P holds, and by 1 dp otherwise.
		tvTitle.setLineSpacing(-Util.dp2px(this, Util.V9P ? 5.0f : 1.0f), 1.0f);
		Toolbar toolbar = (Toolbar) titleView.getParent();
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(10, 0);
		titleView.setOnClickListener((v) -> {
			hideMenuBar();
			normalTab();
		});
		titleView.setOnLongClickListener((v) -> {
			allTab();
			return true;
		});
		setTitle(getString(R.string.app_name));
		if (Util.V71P) {
			setupShortcuts();
		}
		getProxy();
		m_adStart = new ProgressDialog(this);
		m_adStart.setTitle(Util.m_sAppLabel);
		m_adStart.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.exit), (d, w) -> exitApp());
		m_adStart.setCancelable(m_bTV);
		m_adStart.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		m_adStart.show();
		setDialogTextSize(m_adStart.getWindow().getDecorView());
		// animates the dots of the connecting message while the dialog is shown
		new Thread(() -> {
			int dots = 1;
			ProgressDialog pd;
			do {
				// The count runs 2, 3 and so on up to 7, and reaching 8 wraps it back to 2. The
				// dialog is checked only after each sleep, so at least one message is always sent.
				if (++dots == 8) {
					dots = 2;
				}
				m_Handler.sendMessage(Message.obtain(null, MSG_START, dots, 0));
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				pd = m_adStart;
			} while (pd != null && pd.isShowing());
		}).start();
		m_adExit = new ProgressDialog(this);
		m_adExit.setTitle(Util.m_sAppLabel);
		m_adExit.setMessage(getString(R.string.exiting));
		if (savedInstanceState != null) {
			delayExe(() -> startServices(), 2000);
		} else {
			startServices();
		}
	}

	/**
	 * This walks the dialog's view tree. Only TextViews that are still empty when this runs get
	 * the 17 sp size, and views that already have text keep their own size.
	 */
	private void setDialogTextSize(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				setDialogTextSize(group.getChildAt(i));
			}
		} else if (view instanceof TextView) {
			TextView tv = (TextView) view;
			if (tv.getText().length() == 0) {
				tv.setTextSize(17.0f);
			}
		}
	}

	/**
	 * Only the current tab is resumed, and it is registered again for the context menu. The other
	 * tabs stay paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (m_alWebView.size() > 0) {
			registerForContextMenu(curWV());
			curWV().onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (m_alWebView.size() > 0) {
			curWV().onPause();
		}
	}

	/**
	 * The services are stopped and every tab is destroyed. The static tab state and database are
	 * reset so a new instance starts fresh. When exiting, the process is ended 100 ms after
	 * super.onDestroy.
	 */
	@Override
	public void onDestroy() {
		endServices();
		for (MyWebView wv : m_alWebView) {
			wv.destroy();
		}
		m_alWebView.clear();
		m_nCurWebView = -1;
		if (m_db != null) {
			m_db.close();
			m_db = null;
		}
		m_sp = null;
		super.onDestroy();
		if (m_bExit)
		{
			delayExe(() -> System.exit(0), 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Code 1 comes back from the options screen. Code 10 is VPN consent, which startVPN
			// also calls directly with null data when no consent is needed. Code 6 comes from the
			// tab screen, and code 11 from the VPN list.
			case 1:
				checkOptions(false);
				break;
			case 10:
				if (resultCode == RESULT_OK) {
					setBlackList();
					m_vpnService.startVPN();
				} else {
					alert(R.string.vpn_rejected, () -> exitApp());
				}
				break;
			case 6:
				int curWebView = m_nCurWebView;
				// "-1" opens a new blank tab. Any other value is a tab index. A result that is not
				// OK goes back to the current tab.
				if (resultCode == RESULT_OK) {
					String tabaction = data.getExtras().getString("tabaction");
					if (tabaction.equals("-1")) {
						createWebView(null);
						break;
					} else {
						curWebView = Integer.parseInt(tabaction);
					}
				}
				gotoTab(curWebView);
				break;
			case 11:
				if (resultCode == RESULT_OK) {
					setBlackList();
				}
				break;
		}
	}

	/**
	 * The VPN block list is applied only where Util.V5P holds.
	 */
	private void setBlackList() {
		if (Util.V5P)
			m_vpnService.setBlackList(VPNListActivity.getList(this, true));
	}

	@Override
	public void onBackPressed() {
		// Before createUI has made the first tab, Back is ignored.
		if(m_alWebView.size() > 0 && !curWV().onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// A long press on left or right goes back or forward. Otherwise, two key presses less than
		// 500 ms apart, following a gap of at least 500 ms, form a pair: down then up shows the
		// address bar, left then up scrolls to the top, right then up lists pages, left then down
		// scrolls to the bottom, right then down lists tabs, up then down opens the cards screen,
		// and left then right toggles the menu.
		if (m_bUiReady && event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if ((event.getFlags() & KeyEvent.FLAG_LONG_PRESS) > 0) {
				m_lLastKeyTime = m_lLastKeyTime2 = 0;
				if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
					goBack(null);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
					goForward(null);
					return true;
				}
			} else {
				long now = Util.rnow();
				// For example, if DOWN at t=0 comes after a long pause, it is recorded. UP at
				// t=300 then matches, because 300 < 500 and the previous gap was at least 500. A
				// quick pair with no action still clears both times, so it cannot start the next
				// pair.
				if (now - m_lLastKeyTime < 500 && (m_lLastKeyTime - m_lLastKeyTime2) >= 500) {
					m_lLastKeyTime = m_lLastKeyTime2 = 0;
					if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
						if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
							showSearchView(true);
							(metUrl.isShown() ? metUrl : etUrlSmall).requestFocus();
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							curWV().scrollTo(0, 0);
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							allPage();
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
						if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							curWV().scrollTo(0, Integer.MAX_VALUE);
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
							allTab();
							return true;
						} else if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
							goNTD(null);
							return true;
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (m_nLastKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
							toggleMenu(null);
							return true;
						}
					}
				} else {
					m_lLastKeyTime2 = m_lLastKeyTime;
					m_lLastKeyTime = now;
					m_nLastKeyCode = keyCode;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (m_bUiReady) {
			// With value 0 or 1, Back hides the menu bar, stops a load in progress or goes back.
			// When there is nothing to go back to, value 0 shows the menu bar unless a load was
			// just cancelled. Back is always consumed on this path. With value 2, Back and Menu
			// both toggle the menu.
			if (m_nBackKey < 2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back during fullscreen video goes to the default handling, whose
					// onBackPressed leaves the video.
					if (curWV().isVideoFullscreen()) {
						return super.onKeyDown(keyCode, event);
					}
					if (hideMenuBar()) {
						return true;
					}
					boolean canceled = false;
					if (m_alWebView.size() > 0) {
						canceled = ibCancelSmall.isShown();
						if (canceled) {
							curWV().stopLoading();
						}
					}
					if (m_nCurWebView >= 0 && (m_alWebView.size() <= 0 || curWV().canGoBack())) {
						goBack();
					} else if (!canceled && m_nBackKey != 1) {

						View currentFocus = getCurrentFocus();
						if (currentFocus != null) {
							currentFocus.clearFocus();
						}

						if (vHomeMenu != null) {
							vHomeMenu.setVisibility(View.VISIBLE);
						}
					}
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_MENU) {
					toggleMenu(null);
					return true;
				}
			} else if (m_nBackKey == 2 && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
				toggleMenu(null);
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * This does nothing unless the swipe-refresh preference is on. Enabling shows the address bar
	 * and turns refresh on 800 ms later through MSG_ESR, while disabling takes effect at once.
	 */
	public void swipeRefresh(boolean enabled) {
		if(m_bSwipeRefresh) {
			m_bSwipeRefreshEnabled = enabled;
			if (srlWebView.isEnabled() != enabled) {
				if (enabled) {
					showSearchView(true);
				}
				if (enabled) {
					sendMsg(MSG_ESR, 800);
				} else {
					srlWebView.setEnabled(false);
				}
			}
		}
	}
	static void showSearchView(boolean show) {
		vSearch.setVisibility(show?View.VISIBLE:View.GONE);

	}

	public void toggleMenu(View v) {
		if (!hideMenuBar()) {
			showMenuBar();
		}
	}

	/**
	 * Focus is cleared first, so the key that opened the menu does not also act on the focused
	 * view.
	 */
	public void showMenuBar() {
		View currentFocus = getCurrentFocus();
		if (currentFocus != null) {
			currentFocus.clearFocus();
		}

		vHomeMenu.setVisibility(View.VISIBLE);
	}

	public void sizeDown(View v) {
		m_bScaled = true;
		curWV().zoomOut();
		curWV().invalidate();
	}

	public void sizeUp(View v) {
		m_bScaled = true;
		curWV().zoomIn();
		curWV().invalidate();
	}

	/**
	 * VpnService.prepare returns an intent when user consent is needed, and null when the app is
	 * already allowed. A null result goes straight to the OK path of onActivityResult. An
	 * exception unchecks the switch and shows an alert. The method returns true whenever the start
	 * proceeds or consent is requested.
	 */
	protected boolean startVPN() {
		Intent intent;
		try {
			intent = VpnService.prepare(this);
		} catch (Exception e) {
			if (m_bUiReady) {
				tbVpnSwitch.setChecked(false);
			}
			alert(R.string.vpn_notavailable);
			return false;
		}
		if (intent != null) {
			startActivityForResult(intent, 10);
		} else {
			onActivityResult(10, RESULT_OK, null);
		}
		return true;
	}

	/**
	 * The VPN and update services are bound and the sync service is started. Either binding may
	 * connect first, and m_nShowUI covers the case where the update service connects late.
	 */
	private void startServices() {
		Intent i = new Intent(this, FgVpnService.class);
		bindService(i, m_VpnConn, Context.BIND_AUTO_CREATE);
		
		Intent intent2 = new Intent(this, UpdateService.class);
		bindService(intent2, m_upgConn, Context.BIND_AUTO_CREATE);

		Intent syncIntent = new Intent(this, SyncService.class);
		startService(syncIntent);
	}

	/**
	 * Each connection is unbound only if its service reported connected, and is then set to null,
	 * so a second call skips it.
	 */
	private void endServices() {
		Intent i = new Intent(this, DownloadService.class);
		stopService(i);
		
		if (m_upgConn != null) {
			if (m_us != null) {
				unbindService(m_upgConn);
			}
			m_upgConn = null;
		}
		if (m_VpnConn != null) {
			if (m_vpnService != null) {
				unbindService(m_VpnConn);
			}
			m_VpnConn = null;
		}

	}

	/**
	 * If a check is already running, the user is told so instead of a second check being started.
	 */
	private void startManualUpdate() {
		hideMenuBar();
		if (m_us.isRun()) {
			alert(R.string.checking_upgrade);
		} else {
			startUpdate(false);
		}
	}

	private void startUpdate(boolean main) {
		if (!m_us.isRun()) {
			m_us.startUpdate(main);
		}
	}

	/**
	 * Nothing happens on a tab with no URL. Otherwise the cancel button shows while the page
	 * reloads.
	 */
	public void refresh(View v) {
		final MyWebView wv = curWV();
		String url = wv.m_sCurUrl;
		if (url != null && url.length() > 0) {
			setCancelBtn(true);
			wv.reload();
		}
	}

	public void popTab(View v) {
		hideMenuBar();
		// A snapshot of the current tab is captured before the tab screen opens. The screen's
		// result comes back with code 6.
		curWV().capture();
		startActivityForResult(new Intent(this, TabActivity.class), 6);
	}

	public void sendQuery(View v) {
		sendQuery();
	}

	private void sendMsg(int what) {
		m_Handler.sendEmptyMessage(what);
	}

	private void sendMsg(int what, int delay) {
		m_Handler.sendEmptyMessageDelayed(what, delay);
	}

	/**
	 * The alert can be cancelled only on a TV, and run is called only after OK.
	 */
	private void alert(int rid, final Runnable run) {
		alert(getString(rid), run);
	}

	private void alert(String msg, final Runnable run) {
		new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage(msg).setCancelable(m_bTV).setPositiveButton(R.string.ok,
				(arg0, arg1) -> {
					if (run != null)
						run.run();
				}
		).show();
	}

	/**
	 * The dialog is returned so askDownload can check whether it is still showing.
	 */
	private AlertDialog ask(String msg, int titleId, int okId, final Runnable run) {
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(titleId).setMessage(msg).setCancelable(m_bTV)
				.setNegativeButton(R.string.cancel, null).setPositiveButton(okId,
				(arg0, arg1) -> {
					if (run != null)
						run.run();
				}
		).create();
		dialog.show();
		return dialog;
	}

	private void ask(int msgId, int titleId, int okId, final Runnable run) {
		ask(getString(msgId), titleId, okId, run);
	}

	private void ask(int msgId, final Runnable run) {
		ask(getString(msgId), run);
	}

	private void ask(String msg, final Runnable run) {
		ask(msg, R.string.confirm, R.string.ok, run);
	}

	private static String getText(final TextView tv)
	{
		return tv.getText().toString().trim();
	}


	/**
	 * This is called from worker threads, so the alert is posted to the UI thread.
	 */
	private void showImported() {
		runOnUiThread(() -> alert(R.string.imported));
	}

	/**
	 * File.list returns null when the directory is missing or unreadable, and requireNonNull then
	 * throws. Each non-empty file name is uploaded on its own thread and deleted only after a
	 * successful upload. When no file is counted, the no-log alert is shown.
	 */
	private void uploadLog() {
		String path = getFilesDir() + "/tombstones";
		File file = new File(path);
		String[] fs =file.list();
		Objects.requireNonNull(fs);
		int len = 0;
		for(String f:fs) {
			if(!f.isEmpty()) {
				len++;
				new Thread(() -> {
					File up = new File(path + "/" + f);
					if(Tun.uploadDump(up)) {
						runOnUiThread(() -> Util.toast("upload " + f, true));
						up.delete();
					}
				}).start();
			}
		}
		if(len == 0) alert(R.string.no_log);
	}

	private boolean isNightMode() {
		return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only when the theme value is 0 does a change in night mode recreate the activity.
		if (Util.m_nTheme == 0) {
			if (m_bNightMode != isNightMode()) {
				recreate();
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * One dynamic launcher shortcut is registered. It opens StartActivity with ACTION_MAIN and
	 * uses the round icon and the app label.
	 */
	private void setupShortcuts() {
		List<ShortcutInfo> shortcuts = new ArrayList<>();
		shortcuts.add(new ShortcutInfo.Builder(this, "id")
				.setIntent(new Intent(this, StartActivity.class).setAction(Intent.ACTION_MAIN))
				.setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher_round))
				.setShortLabel(Util.m_sAppLabel).setLongLabel(Util.m_sAppLabel).build());

		ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
		shortcutManager.addDynamicShortcuts(shortcuts);
	}
}
