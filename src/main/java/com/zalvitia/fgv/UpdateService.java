/*
 * Checks a remote endpoint for a newer release of the app, downloads the APK on a worker thread
 * with resumable retries, verifies its MD5 and then offers to install it. startUpdate runs check()
 * on a thread; check parses a "version,size,md5,url" reply, fills the path fields and posts a code
 * to the main-thread handler m_h, whose _handleMessage shows a dialog through ask() that leads to
 * download() or install(). The worker and main thread share m_bStop, m_bRun and the volatile
 * m_conn, and stop() resets the flags and drops the buffer when a flow ends. Progress and results
 * go out under one notification id, which also keeps the service in the foreground from onCreate
 * onward.
 */
package com.zalvitia.fgv;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.icecream.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

public class UpdateService extends Service {
	/**
	 * Built once in the static block from the OS release, device model and build id, and sent as
	 * the User-Agent on every request.
	 */
	static final String UA;
	public static final boolean DEBUG = false;
	/**
	 * When true and external storage is mounted, needCopy() holds and a verified APK is also
	 * copied into the public Download folder.
	 */
	private static final boolean COPY_FILE = Util.V6P;
    private static final boolean ASK_DL = true; // ask before download
    private static final boolean ASK_CONT = false; // ask to continue
	private static final boolean ASK_INSTALL = true; // ask before install
	private static final String TAG = "upgrade";
	private static final String NC_ID1 = "update1";
	private static final String NC_ID2 = "update2";
	/**
	 * Foreground, progress and result notifications all share this id, so each doNotify call
	 * replaces the one shown before.
	 */
	private static final int NT_ID = 999;
    private static final String VER_URL = "https://updates.example/loc/admin/up/fgvpn.php";
    private static final String REFERER = "fgma upgrade";
    /**
     * Codes posted to m_h: MSG_SUCCESS means a verified APK is already at m_sFile, while MSG_NEW
     * means a newer release exists but may still need downloading.
     */
    private static final int MSG_NEW = 1;
    private static final int MSG_FAIL = 2;
    private static final int MSG_NONEW = 3;
    private static final int MSG_SUCCESS = 4;
    
    static {
        UA = String.format("fgma (Linux; Android %s; %s Build/%s)", Build.VERSION.RELEASE, Build.MODEL, Build.ID);
    }
    
	/**
	 * m_sFile is m_sDir plus the name taken from the URL, and m_sTemp is m_sFile plus "." and the
	 * MD5, where partial data accumulates; for "fgvpn_7.apk" with MD5 "ab12" the temp name is
	 * "fgvpn_7.apk.ab12".
	 */
	private String m_sVer, m_sTemp, m_sFile, m_sFileName, m_sDir, m_sMD5, m_sURL;
	String m_sDLDir;
	/**
	 * m_bStop is raised by stopUpdate or onUnbind and polled by the worker; m_bAsk is true while a
	 * dialog is pending and more than one activity was open when it appeared.
	 */
	private boolean m_bRun, m_bStop, m_bAuto, m_bAsk, m_bMounted;
	private int m_nFileSize;
	private Thread m_thread;
	private byte[] m_buf;
	private ProgressDialog m_pd;
	private NotificationChannel m_nc1, m_nc2;
	private PendingIntent m_pi1, m_pi2;
    /**
     * Assigned on the worker thread and disconnected from the main thread in onUnbind, hence
     * volatile.
     */
    private volatile HttpURLConnection m_conn;
    
    public class MyBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }
       
    /**
     * A pending dialog with only one activity left is treated as abandoned, so the flow is reset
     * before the running state is reported.
     */
    public boolean isRun() {
        if (m_bAsk && AppManager.size() == 1)
            stop();
        return m_bRun;
    }
    
    /**
     * bDL is false, so every update begins with a version check; a manual run shows a progress
     * dialog that check() closes, and an automatic run suppresses the failure and no-update
     * alerts.
     */
    public void startUpdate(boolean bAuto) {
        final boolean bDL = false;
        m_bRun = true;
        m_bStop = false;
        m_bAuto = bAuto;
        if (!bAuto)
            startPD();
        update(bDL);
    }

    /**
     * Only raises the flag; the worker notices it at its next poll, and stop() clears it again
     * once the flow ends.
     */
    void stopUpdate() {
        if (isRun())
            m_bStop = true;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		initDirs();
		// -1 posts the plain running notification through startForeground.
		doNotify(-1);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }
	
    @Override
    public IBinder onBind(Intent intent) {
        return mb;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Closing the response stream and disconnecting unblocks a worker waiting in a read, and
        // the interrupt wakes a sleep inside delay(), which then sees m_bStop and returns.
        if (!m_bStop) {
            m_bStop = true;
            disconnect(true);
            if (m_thread != null)
                m_thread.interrupt();
        }
        // Drops any result still queued so no dialog appears after the client has gone.
        m_h.removeCallbacksAndMessages(null);
        stopForeground(true);
        return super.onUnbind(intent);
    }

	private void initDirs() {
		// Unmounted storage falls back to the internal files directory; mounted storage uses the
		// public Download folder before Util.V6P and the app-specific external directory
		// otherwise. m_sDLDir is always the public Download path, used as the copy target.
		m_bMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		String dir;
		m_sDLDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
		if (!m_bMounted) {
			dir = getFilesDir().getAbsolutePath() + '/';
		} else if (!Util.V6P) {
			dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/";
		} else {
			dir = getExternalFilesDir(null).getAbsolutePath() + '/';
		}
		m_sDir = dir;
		mkDir(m_sDir);
	}
	
    /**
     * For MSG_NEW with no final file, asks to download; with the file present, an automatic run
     * stops silently and a manual one checks it. checkApk(false) does no hashing and returns true,
     * so an existing file goes on to the install prompt. nType is not read.
     */
    void _handleMessage(int what, int nType) {
        if (what == MSG_SUCCESS || what == MSG_NEW) {
            if (what == MSG_NEW) {
                if (!isFileExist(m_sFile)) {
                    ask(true);
                    return;
                } else if (m_bAuto) {
                    stop();
                    return;
                } else if (!checkApk(false)) {
                    delFile(m_sFile);
                    stop();
                    return;
                }
            }
            ask(false);
        } else if (what == MSG_FAIL) {
            alert(R.string.check_failed);
        } else if (what == MSG_NONEW) {
            alert(R.string.check_nonew);
        }
    }
	
	// ask to download or install
	private void ask(final boolean bDL) {
		// An automatic run that already has a partial temp file resumes the download without
		// showing a dialog.
		if (m_bAuto && bDL && isFileExist(m_sTemp)) {
			doIt(bDL);
			return;
		}
		StringBuilder sb = new StringBuilder(64);
		sb.append(String.format(getString(R.string.new_release), getString(bDL ? R.string.download : R.string.install), m_sVer));
		if (!bDL) {
			sb.append("\n\n");
			sb.append(m_sFile);    
		}
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    m_bAsk = false;
                    // For a download, requestSP may first ask for write permission and return
                    // true; the download then continues only through afterRequestSP.
                    if (!bDL || !requestSP())
                        doIt(bDL);
                } else {
                    stop();
                }
            }
        };
		AlertDialog.Builder b = new AlertDialog.Builder(AppManager.currentActivity())
		    .setTitle(R.string.confirm)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    stop();
                }
            })
            .setCancelable(false)
			.setMessage(sb);
		b.show();
		// Set after show(), so isRun can later detect that the user has backed out to a single
		// activity while this dialog was pending.
		m_bAsk = AppManager.size() > 1;
	}
	
	void afterRequestSP() {
	    this.doIt(true);
	}
	
	private void doIt(boolean bDL) {
		if (bDL)
			update(true);
		else
			install();
	}

	// install downloaded apk
	private void install() {
	    // On Android 8+ without permission to install packages, the APK path is saved under
	    // "sp_apk" and the settings screen for unknown sources is opened with request code 20
	    // instead of launching the installer.
	    if (Util.V8P && !getPackageManager().canRequestPackageInstalls()) {
	        SharedPreferences sp = getSharedPreferences(Util.SPN_APK, Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = sp.edit();
	        editor.putString("sp_apk", m_sFile);
	        editor.commit();
	        AppManager.currentActivity().startActivityForResult(new Intent(
	            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, 
	            Uri.parse("package:" + getPackageName())), 20);
	    } else {
	        install(m_sFile);
	    }
		// Runs in both branches, so the flow counts as finished once the installer or the settings
		// screen is launched.
		stop();
	}
	
	/**
	 * Hands the APK to the system installer through the current activity; any exception from
	 * startActivity is swallowed.
	 */
	static void install(String sFile) {
	    File file = new File(sFile);
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Context context = AppManager.currentActivity();
        if (Util.V7P) {
	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        Uri uri = FileProvider.getUriForFile(context,
	            context.getPackageName() + ".fileProvider", file);
	        intent.setDataAndType(uri, "application/vnd.android.package-archive");
	    } else {
	        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	    }
        try {
			context.startActivity(intent);
		} catch (Exception e) {
		}
	}
	
	// check or download in a background thread
	private void update(final boolean bDL) {
	    // Each call replaces m_thread, so onUnbind can only interrupt the most recently started
	    // worker.
	    m_thread = new Thread() {
	        @Override
	        public void run() {
	            if (bDL)
	                download();
	            else
	                check();
	        }
	    };
	    m_thread.start();
	    if (bDL)
	        Util.toast(R.string.download_upgrade);
	}
	
	/**
	 * One 64 KiB buffer is lazily shared by download, hashing and copying; stop() releases it.
	 */
	private byte[] getBuf() {
		if (m_buf == null)
			m_buf = new byte[64 * 1024];
		return m_buf;
	}
	
	/**
	 * nType encodes the state: -1 running via startForeground, -2 running with the proxy port in
	 * the text, 0 to 100 download percent, 101 completed, and anything above 101 failed. Both
	 * channels are created on the first call on Android 8+.
	 */
	void doNotify(int nType) {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    if (Util.V8P) {
	        if (m_nc1 == null) {
                m_nc1 = new NotificationChannel(NC_ID1, getString(R.string.freegate), NotificationManager.IMPORTANCE_LOW);
                m_nc1.setShowBadge(false);
                nm.createNotificationChannel(m_nc1);
                m_nc2 = new NotificationChannel(NC_ID2, getString(R.string.update_result), NotificationManager.IMPORTANCE_HIGH);
                m_nc2.setShowBadge(true);
                nm.createNotificationChannel(m_nc2);
	        }
	    }
		// Negative types also count as doing, so they use the low-importance channel and the
		// launcher intent.
		boolean bDoing = nType <= 100;
		NotificationCompat.Builder nb = new NotificationCompat.Builder(this, bDoing ? NC_ID1 : NC_ID2);
		String msg = "";
	    // Built once: m_pi1 reopens StartActivity, and m_pi2 broadcasts to NotifyClickReceiver
	    // when a result notification is tapped.
	    if (m_pi1 == null) {
            m_pi1 = PendingIntent.getActivity(this, 0, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(this, StartActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED), 0);
            m_pi2 = PendingIntent.getBroadcast(this, 0, new Intent(this, NotifyClickReceiver.class), 0);
	    }
        int iconId = R.drawable.ic_launcher;
		if (nType < 0) {
            if (nType == -2) {
                msg = getString(ProxyUtils.PROXY_SERVER ? R.string.server_proxy_port : R.string.proxy_port) + ": " + ProxyUtils.LOCAL_PROXY_PORT;
            }
		} else if (bDoing) {
			msg = getString(R.string.downloading) + " " + m_sFileName + " " + nType + "%";
            nb.setProgress(100, nType, false);
			iconId = android.R.drawable.stat_sys_download;
		} else {
            msg = getString(nType == 101 ? R.string.download_completed : R.string.download_failed) + ' ' + m_sFileName;
            nb.setDefaults(NotificationCompat.DEFAULT_SOUND); 
            iconId = (nType == 101 ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error);
		}
        nb.setContentTitle(nType < 0 ? String.format(getString(R.string.freegate_running), Util.m_sAppLabel) : getString(R.string.freegate_upgrade))
            .setContentText(msg)
            .setWhen(System.currentTimeMillis())
            .setOngoing(true)
            .setContentIntent(bDoing ? m_pi1 : m_pi2)
            .setSmallIcon(iconId);
		Notification notification = nb.build();
        // Only -1 calls startForeground; every other type replaces the same notification through
        // notify.
        if (nType == -1) {
            startForeground(NT_ID, notification);
        } else {
            nm.notify(NT_ID, notification);
        }
	}
	
	/**
	 * Removes older "fgvpn" files in m_sDir, skipping the current name. With isTemp, names
	 * containing ".apk." go, so "fgvpn_6.apk.ab12" is deleted; otherwise a complete "fgvpn_6.apk"
	 * goes only if a file of that name already exists in m_sDLDir.
	 */
	private void delTemp(boolean isTemp) {
		File dir = new File(m_sDir);
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (int i = list.length - 1; i >= 0; i--) {
			String sName = list[i].getName();
			if (!sName.startsWith("fgvpn") 
			 || sName.equals(m_sFileName)
             || (isTemp ? !sName.contains(".apk.") : !sName.endsWith(".apk")))
				continue;
			if (isTemp || isFileExist(m_sDLDir + sName))
				list[i].delete();
		}
	}

    /**
     * Waits up to 10 × 100 ms, about one second, between retries; it returns true early when a
     * stop is requested, and interrupts are swallowed so only m_bStop ends the wait.
     */
    private boolean delay() {
        for (int i = 0; i < 10 && !m_bStop; i++) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        return m_bStop;
    }
    
    /**
     * Requests go through ProxyUtils.getProxy() unless DEBUG is set, with a 10 s connect and a 20
     * s read timeout.
     */
    private void initConn(final String sURL) throws IOException {
        m_conn = (HttpURLConnection) (
            DEBUG ? new URL(sURL).openConnection() : new URL(sURL).openConnection(ProxyUtils.getProxy()));
        m_conn.setConnectTimeout(10000);
        m_conn.setReadTimeout(20000);
        m_conn.setUseCaches(false);
        m_conn.setRequestProperty("User-Agent", UA);
        m_conn.setRequestProperty("Referer", REFERER);
    }
   
    /**
     * Tries up to 3 times. nResult -1 is failure, 0 no newer version, 1 newer with a download
     * needed, and 2 newer with a complete verified file already renamed into place.
     */
    private void check() {
        final int MAX_CNT = 3;
        long tsStart = Util.rnow();
        int nResult = -1;
        InputStream is = null;
        for (int nCnt = 0; nCnt < MAX_CNT; nCnt++) {
            try {
                m_conn = null;
                if (nCnt > 0 && delay())
                    break;
                initConn(VER_URL);
                m_conn.connect();
                if (m_bStop)
                    break;
                int code = m_conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    continue; // retry
                int nLen = m_conn.getContentLength();
                // unknown length: read at most 256 bytes
                final boolean chunked = nLen < 0;
                if (chunked)
                    nLen = 256;
                else if (nLen < 40)
                    continue;
                byte[] buf = new byte[nLen];
                is = m_conn.getInputStream();
                int nRead = 0, n;
                // Stops once the buffer is full or read returns 0 or -1; a short read with a known
                // length is retried below.
                while (nRead < nLen && (n = is.read(buf, nRead, nLen - nRead)) > 0)
                    nRead += n;
                if (!chunked && nLen != nRead)
                    continue;
                String reply = new String(buf, 0, nRead);
                reply = reply.trim();
                // version,size,md5,url
                String[] vals = reply.split(",", -1);
                // A wrong field count ends the loop without retrying, leaving nResult at -1.
                if (vals.length != 4)
                    break;
                m_sVer = vals[0];
                StringBuilder path = new StringBuilder(64);
                // Versions compare as floats and unparsable text gives 0, so "2.5" beats "2.4"; a
                // version found already installed by hasInstalled is reported as no update.
                if (getFloat(m_sVer) > getFloat(Util.m_sAppVer) && !hasInstalled()) {
                    m_nFileSize = getInt(vals[1]);
                    m_sMD5 = vals[2];
                    m_sURL = vals[3];
                    // The file name is the text after the last '/', or the whole URL when it has
                    // no slash.
                    m_sFileName = m_sURL.substring(m_sURL.lastIndexOf('/') + 1);
                    path.setLength(0);
                    path.append(m_sDir);
                    path.append(m_sFileName);
                    m_sFile = path.toString();
                    path.append('.').append(m_sMD5);
                    m_sTemp = path.toString();
                    nResult = 1;
                    // A temp file already at the full size is verified and renamed without
                    // downloading; a hash mismatch deletes it so the download starts from zero.
                    if (m_nFileSize > 0 && m_nFileSize == getFileSize(m_sTemp)) {
                        if (checkApk(true)) {
                            renameFile();
                            nResult = 2;
                        } else { // bad apk
                            delFile(m_sTemp);
                        }
                    }
                } else {
                    nResult = 0;
                }
                break;
            } catch (Exception e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                    is = null;
                }
                disconnect(false);
            }
        }
        closePD();
        // A manual check that finished in under 500 ms waits a further 300 ms before reporting.
        if (!m_bAuto && (Util.rnow() - tsStart < 500))
            try {Thread.sleep(300);} catch (Exception e) {}
        if (nResult > 0) {
            sendMsg(nResult > 1 ? MSG_SUCCESS : MSG_NEW);
        } else {
            if (!m_bAuto)
                sendMsg(nResult < 0 ? MSG_FAIL : MSG_NONEW);
            stop();
        }
    }
    
    private void disconnect(boolean bReadStream) {
        // onUnbind calls this on the main thread while the worker may null m_conn, so the field is
        // read once.
        HttpURLConnection conn = m_conn;
        if (conn != null) {
            // Closing the response stream first can unblock a read in progress on the worker
            // thread before the connection is dropped.
            if (bReadStream) {
                try {
                    conn.getInputStream().close();
                } catch (Exception e) {}
            }
            conn.disconnect();
            m_conn = null;
        }
    }
    
    /**
     * On a successful rename the APK is copied to Download; older complete APKs whose copies
     * already exist there are then removed.
     */
    private void renameFile() {
        if (new File(m_sTemp).renameTo(new File(m_sFile)))
            copyToDownload();
        if (needCopy())
            delTemp(false);
    }
    
    void copyToDownload() {
        // Copies only in copy mode, when write permission is not needed, and when Download has no
        // file of that name yet.
        if (needCopy() && !needSP() && !isFileExist(m_sDLDir + m_sFileName))
            copyToDownload(m_sFile, m_sFileName, false);
    }

    // copies the file at source, or writes source itself when bText, to the Download folder
    boolean copyToDownload(String source, String destFile, boolean bText) {
        boolean bResult = true;
        int nLen;
        InputStream is = null;
        OutputStream os = null;
        try {
            // Android 10+ inserts a MediaStore Downloads row, typed as a package archive for .apk
            // names, and returns false if the insert gives no URI; older versions write straight
            // to m_sDLDir, replacing any file of that name.
            if (Util.V10P) {
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, destFile);
                if (destFile.endsWith(".apk"))
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive");
                Uri fileUri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (fileUri == null)
                    return false;
                os = resolver.openOutputStream(fileUri);
            } else {
                os = new FileOutputStream(m_sDLDir + destFile);
            }
            if (!bText) {
                is = new FileInputStream(source);
                byte[] buf = getBuf();
                while ((nLen = is.read(buf)) > 0)
                    os.write(buf, 0, nLen);
            } else {
                // Text mode writes the string's bytes in the platform default charset.
                os.write(source.getBytes());
            }
            os.flush();
        } catch (Exception e) {
            bResult = false;
        } finally {
            if (is != null)
                try {is.close();} catch (Exception e) {}
            if (os != null)
                try {os.close();} catch (Exception e) {}
        }
        return bResult;
    }

    /**
     * Hashes m_sTemp as lowercase hex. BigInteger drops leading zeros, so a digest beginning 0x0f
     * prints 31 digits and is left-padded with '0' back to 32. The comparison is case-sensitive,
     * and any read error returns false.
     */
    private boolean checkApk(boolean bCheckFile) {
        if (bCheckFile) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream fis = new FileInputStream(new File(m_sTemp));
                byte[] buf = getBuf();
                int len;
                while ((len = fis.read(buf)) != -1) {
                    digest.update(buf, 0, len);
                }
                fis.close();
                BigInteger bi = new BigInteger(1, digest.digest());
                String md5 = bi.toString(16);
                if (md5.length() < 32)
                    md5 = String.format("%32s", md5).replace(' ', '0');
                if (!m_sMD5.equals(md5))
                    return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Up to 20 attempts, each resuming from the bytes already in m_sTemp.
     */
    private void download() {
    	InputStream is = null;
    	OutputStream os = null;
    	boolean bSuccess = false;
    	final int MAX_CNT = 20;
    	if (m_bStop) {
    		stop();
    		return;
    	}
    	m_conn = null;
    	for (int nCnt = 0; nCnt < MAX_CNT && !bSuccess; nCnt++) {
            try {
                m_conn = null;
                if(nCnt > 0 && delay())
                    break;
                // resume from the size already downloaded
                int current = (int) getFileSize(m_sTemp);
                initConn(m_sURL);
                if (current > 0) {
                    m_conn.setRequestProperty("Range", "bytes=" + current + '-');
                }
                m_conn.connect();
                if (m_bStop)
                    break;
                int code = m_conn.getResponseCode();
                if (!(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL))
                    continue; // retry
                // This is the length of the current response only, and an unknown length is
                // retried.
                int rest = m_conn.getContentLength();
                if (rest < 0)
                    continue;
                // With 400000 bytes on disk and a 206 reply of 600000, target is 1000000 and must
                // equal the announced size; a full 200 reply of 1000000 gives 1400000 instead, so
                // the temp file is deleted and the next attempt starts at zero.
                int target = rest + current;
                if (m_nFileSize != target) {
                    delFile(m_sTemp);
                    continue;
                }
                int nPercent = 0;
                if (current > 0)
                    nPercent = (int) (current * 100L / target);
                // A fresh download first clears leftover partial files.
                if (current == 0)
                    delTemp(true);
                doNotify(nPercent);
                long timestamp = Util.rnow();
                byte[] buf = getBuf();
                if (current < target) {
                    // Opened in append mode so new bytes extend the partial file.
                    os = new FileOutputStream(new File(m_sTemp), true);
                    is = m_conn.getInputStream();
                    int nRead;
                    while (!m_bStop && (nRead = is.read(buf)) != -1) {
                        os.write(buf, 0, nRead);
                        current += nRead;
                        int nNewPercent = (int) (current * 100L / target);
                        // The notification changes only when the percentage does, and at most
                        // about every 333 ms.
                        if (nPercent != nNewPercent && Util.rnow() - timestamp > 333) {
                            nPercent = nNewPercent;
                            timestamp = Util.rnow();
                            doNotify(nPercent);
                        }
                        if (DEBUG)
                            Thread.sleep(100);
                    }
                    os.flush();
                    os.close();
                    is.close();
                    os = null;
                    is = null;
                }
                // A stop mid-stream leaves current below target; the next pass then ends in
                // delay() and the loop exits.
                if (current == target) {
                    bSuccess = checkApk(true);
                    if (bSuccess)
                        renameFile();
                    else
                        delFile(m_sTemp);
                    break;
                }
            } catch (Exception e) {
            } finally {
                if (is != null) {
                    try {is.close();} catch (Exception e) {}
                    is = null;
                }
                if (os != null) {
                    try {os.flush();os.close();} catch (Exception e) {}
                    os = null;
                }
                disconnect(false);
            }
    	}
		// 101 reports success, -2 restores the running notification after a stop, and 102 reports
		// failure.
		int nType = bSuccess ? 101 : (m_bStop ? -2 : 102);
		doNotify(nType);
		if (bSuccess)
			sendMsg(MSG_SUCCESS);
		else 
			stop();
    }
    
    private static boolean delFile(String sFileName) {
        return new File(sFileName).delete();
    }
	
    /**
     * Clearing m_bStop here lets the next startUpdate begin fresh, and dropping m_buf frees the 64
     * KiB buffer between flows.
     */
    private void stop() {
    	m_bRun = false;
    	m_bStop = false;
    	m_bAsk = false;
    	m_buf = null;
    }
    
    /**
     * Returns true after issuing the permission request with code 135, so the caller waits instead
     * of downloading.
     */
    private boolean requestSP() {
        if (needCopy() && needSP()) {
            AppManager.currentActivity().requestPermissions(Util.P_WRITE, 135);
            return true;
        }
        return false;
    }
    
    boolean needSP() {
        // Only applies when Util.V6_9 holds and the first permission in Util.P_WRITE has not been
        // granted.
        return Util.V6_9 && checkSelfPermission(Util.P_WRITE[0]) != PackageManager.PERMISSION_GRANTED;
    }
    
    private boolean needCopy() {
        return COPY_FILE && m_bMounted;
    }

	/**
	 * Moves results from the worker thread onto m_h, which runs on the thread that created the
	 * service.
	 */
	private void sendMsg(int nType) {
		m_h.sendEmptyMessage(nType);
	}
	
	private void startPD() {
		CharSequence msg = getString(R.string.checking_upgrade);
		// Passes false for both indeterminate and cancelable, so the user cannot dismiss the
		// dialog; check() closes it through closePD.
		m_pd = ProgressDialog.show(AppManager.launchPad(), null, msg, false, false, null);
	}
	
	private void closePD() {
		if (m_pd != null) {
			m_pd.dismiss();
			m_pd = null;
		}
	}
    
    private void alert(int strId) {
        AppManager.launchPad().alert(getString(strId));
    }

    /**
     * Scans installed non-system packages, including updated system apps skipped by flag, for one
     * whose label starts with the app name and whose versionName equals the offered version.
     */
    private boolean hasInstalled() {
        String appName = Util.getAppName(getString(R.string.app_name));
        PackageManager pm = getApplicationContext().getPackageManager();
        List<PackageInfo> pkgs = pm.getInstalledPackages(0);
        for (int i = pkgs.size() - 1; i >= 0; i--) {
            PackageInfo pi = pkgs.get(i);
            ApplicationInfo ai = pi.applicationInfo;
            if ((ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) > 0)
                continue;
            if (ai.loadLabel(pm).toString().startsWith(appName) && m_sVer.equals(pi.versionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unparsable text gives 0, which makes a size check in check() never match.
     */
    private static int getInt(String s) {
        int i;
        try {
            i = Integer.parseInt(s);
        } catch (Exception e) {i = 0;}
        return i;
    }

    private static float getFloat(String s) {
        float f;
        try {
            f = Float.parseFloat(s);
        } catch (Exception e) {f = 0;}
        return f;
    }
    
    /**
     * A missing file reports length 0, which download treats as starting from scratch.
     */
    private static long getFileSize(String sFileName) {
        return new File(sFileName).length();
    }
    
    private static boolean mkDir(String dirName) {
        File dir = new File(dirName);
        return dir.exists() || dir.mkdirs();
    }
    
    private static boolean isFileExist(String strFile) {
        return new File(strFile).exists();
    }
    
    /**
     * Returned from onBind so clients reach this instance through getService.
     */
    private final IBinder mb = new MyBinder();
    /**
     * Messages come from sendEmptyMessage, so arg1 is always 0 here.
     */
    private Handler m_h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            _handleMessage(msg.what, msg.arg1);
        }
    };
    
}
