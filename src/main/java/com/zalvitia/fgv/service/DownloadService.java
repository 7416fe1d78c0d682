/*
 * Downloads URLs in a started service, one at a time, into the public Downloads area, reporting
 * progress through notifications. onStartCommand reads the intent extras, ignores a URL already
 * queued in m_alUrl, builds an optional HTTP proxy and submits the job to a single-thread
 * executor. downloadFile runs on that worker. It opens the connection with WebView cookies and
 * derives the name and MIME type when none was given. It then streams into a DownloadOutputStream
 * and ends in a completion notice, a deleted partial file on cancel, or a failure notification.
 * The notification's cancel action broadcasts CANCEL_DOWNLOAD_ACTION, which sets the volatile flag
 * the copy loop polls.
 */
package com.zalvitia.fgv.service;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalvitia.fgv.ProxyUtils;
import com.zalvitia.fgv.Util;
import com.icecream.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {

    private final String TAG = "DlService";
    private final String DOWNLOAD_CHANNEL_ID = "DOWNLOAD_CHANNEL_ID";
    private final String DOWNLOAD_FIN_CHANNEL_ID = "DOWNLOAD_FIN_CHANNEL_ID";
    /**
     * One fixed id, so each progress update replaces the previous notification. finishedNotifyId
     * starts at 1000 and increments, so each completed or failed notice stays separate.
     */
    private final int progressNotifyId = 800;
    private final String CANCEL_DOWNLOAD_ACTION = "CANCEL_DOWNLOAD_ACTION";
    private final BroadcastReceiver broadcastReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DownloadService.this.onCancel(context, intent);
                }
            };
    NotificationCompat.Builder progressNotifyBuilder, finishedNotifyBuilder, failedNotifyBuilder;
    NotificationManagerCompat notifyManager;
    ExecutorService executor;
    private int finishedNotifyId = 1000;
    /**
     * Volatile because the receiver sets it on the main thread while the executor thread reads it
     * inside the copy loop.
     */
    private volatile boolean cancelDownload = false;
    private boolean m_bExit = false;
    /**
     * Holds URLs that are queued or running. The main thread adds and the worker removes, hence
     * the synchronized list; its size minus one is the waiting count shown in progress text.
     */
    private List<String> m_alUrl = Collections.synchronizedList(new ArrayList<>());

    public DownloadService() {
        super();
        // A single worker means downloads run strictly one after another, in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    private void bgDownload(String url, String userAgent, String contentDisposition, String mimetype, long contentLength,
                            String fileName, Proxy proxy) {
        executor.execute(() ->
                downloadFile(fileName, url, userAgent, mimetype, contentLength, proxy)
        );
    }

    /**
     * On Q+ posts a notification whose tap opens the MediaStore URI with a read grant. Below Q it
     * registers the file with the system DownloadManager, which shows its own notification, so
     * finishedNotifyId is not used there.
     */
    private void finishDownload(String finalName, String mimeType, DownloadOutputStream dos, long totalBytes) {
        notifyManager.cancel(progressNotifyId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = dos.getItemUri();
            openIntent.setDataAndType(uri, mimeType);
            openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);
            finishedNotifyBuilder.setContentIntent(pendingIntent)
                    .setContentText(finalName);
            notifyManager.notify(finishedNotifyId++, finishedNotifyBuilder.build());
        } else {
            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            downloadManager.addCompletedDownload(finalName, finalName, true, mimeType,
                    dos.getAbsolutePath(), totalBytes, true);
        }
    }

    /**
     * Channels are required from Android O. Progress uses low importance, while finished and
     * failed share a high-importance channel. The cancel action's broadcast action matches the
     * filter registered in onCreate.
     */
    private void initNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = getString(R.string.downloading);
            String description1 = getString(R.string.downloading_progress);
            NotificationChannel progress = new NotificationChannel(DOWNLOAD_CHANNEL_ID,
                    channel_name, NotificationManager.IMPORTANCE_LOW);
            progress.setDescription(description1);
            NotificationChannel finish = new NotificationChannel(DOWNLOAD_FIN_CHANNEL_ID,
                    getString(R.string.download), NotificationManager.IMPORTANCE_HIGH);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(progress);
            nm.createNotificationChannel(finish);
        }
        notifyManager = NotificationManagerCompat.from(this);
        progressNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID);
        progressNotifyBuilder.setContentTitle(getString(R.string.downloading))
                .setContentText(getString(R.string.file_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(Color.WHITE);
        Intent cancelIntent = new Intent(CANCEL_DOWNLOAD_ACTION);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(this, 0, cancelIntent, 0);
        progressNotifyBuilder.addAction(R.drawable.ic_baseline_close_24, getString(R.string.cancel), cancelPendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_download);
        finishedNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_FIN_CHANNEL_ID);
        finishedNotifyBuilder.setContentTitle(getString(R.string.download_completed))
                .setContentText(getString(R.string.file_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(Color.WHITE)
                .setAutoCancel(true);
        failedNotifyBuilder = new NotificationCompat.Builder(this, DOWNLOAD_FIN_CHANNEL_ID);
        Intent emptyIntent = new Intent();
        // The failed notice's content intent broadcasts an empty Intent, so tapping it opens
        // nothing and only auto-cancel dismisses it.
        PendingIntent failedPendingIntent = PendingIntent.getBroadcast(this, 0, emptyIntent, 0);
        failedNotifyBuilder.setContentTitle(getString(R.string.download_failed))
                .setContentText(getString(R.string.file_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setColor(Color.WHITE)
                .setAutoCancel(true)
                .setContentIntent(failedPendingIntent);
    }

    private void onDownloadFailed(String fileName) {
        notifyManager.cancel(progressNotifyId);
        failedNotifyBuilder.setContentText(fileName);
        notifyManager.notify(finishedNotifyId++, failedNotifyBuilder.build());
    }

    /**
     * The proxy is ignored whenever Util.DEBUG is true. Cookies are looked up by host only.
     * Timeouts are 10 s to connect and 20 s per read.
     */
    private static HttpURLConnection openConnection(String url, Proxy proxy) throws IOException {
        CookieManager cookieManager = CookieManager.getInstance();
        URL u = new URL(url);
        HttpURLConnection connection = (proxy == null || Util.DEBUG) ?
                ((HttpURLConnection) u.openConnection()) : ((HttpURLConnection) u.openConnection(proxy));
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        String cookies = cookieManager.getCookie(u.getHost());
        connection.setRequestProperty("Cookie", cookies);
        return connection;
    }

    /**
     * Values are in KB. For example, total 2048 and progress 512 give "25% name". A total of 0 or
     * less switches to indeterminate text such as "512 KB, name". progress == total shows the
     * completed title. The waiting count excludes the running download, which is also in m_alUrl.
     */
    private void showProgress(int progress, int total, String finalName) {
        boolean indeterminate = (total <= 0);
        if (!indeterminate && progress == total) {
            progressNotifyBuilder.setContentTitle(getString(R.string.download_completed));
        } else {
            progressNotifyBuilder.setContentTitle(getString(R.string.downloading));
            String s = indeterminate ?
                    (progress + " KB, " + finalName) : (progress * 100 / total + "% " + finalName);
            int nwaits = m_alUrl.size() - 1;
            if (nwaits > 0) {
                s += " (" + getString(R.string.wait_download) + ":" + nwaits + ")";
            }
            progressNotifyBuilder.setContentText(s);
        }
        progressNotifyBuilder
                .setProgress(total, progress, indeterminate);
        notifyManager.notify(progressNotifyId, progressNotifyBuilder.build());
    }

    public void downloadFile(String fileName, String url, String userAgent, String mimetype, long contentLength, Proxy proxy) {
        // Queued tasks still run after onDestroy shuts the executor down; this check makes them
        // return at once.
        if (m_bExit) {
            return;
        }
        String displayName = (fileName != null ? fileName : url);
        HttpURLConnection connection = null;
        BufferedInputStream bufferedStream = null;
        DownloadOutputStream dos = null;
        String finalName = "";
        try {
            // Shows a placeholder 0/100 bar before the connection and final name exist.
            showProgress(0, 100, displayName);
            connection = openConnection(url, proxy);
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            long totalBytes = 0;
            // A length of 0 or less from the intent falls back to Content-Length, which is -1 when
            // unknown. Then (int)(-1L >>> 10) keeps the low 32 bits, all ones, so nMax is -1 and
            // progress is shown as indeterminate.
            if (contentLength <= 0) {
                contentLength = connection.getContentLength();
            }
            // When a name came in the intent, the intent's mimetype is kept as is. Otherwise both
            // are derived from the response headers.
            if (fileName == null) {
                mimetype = Util.getMimeType(connection.getContentType());
                String contentDisposition = connection.getHeaderField("Content-Disposition");
                fileName = Util.rectifyFileName(URLUtil.guessFileName(url, contentDisposition, mimetype), url);
            }
            bufferedStream = new BufferedInputStream(connection.getInputStream());
            dos = new DownloadOutputStream(this, fileName, mimetype);
            finalName = dos.finalName();
            byte[] dataBuffer = new byte[1024];
            int bytesRead;
            int lastProgress = 0;
            // Converts bytes to KB. For example, 5,000,000 bytes gives nMax 4882.
            int nMax = (int) (contentLength >>> 10);
            showProgress(0, nMax, finalName);
            long nlast = Util.rnow();
            while ((bytesRead = bufferedStream.read(dataBuffer)) != -1) {
                // Checked after each read, so a cancel takes effect after at most one more
                // blocking read, and that chunk is not written.
                if (cancelDownload) {
                    break;
                }
                dos.write(dataBuffer, 0, bytesRead);
                totalBytes += bytesRead;
                int nProgress = (int) (totalBytes >>> 10);
                // Updates only when the KB count changed and Util.rnow() advanced by more than 333
                // since the last update, which throttles notification posts.
                if (lastProgress != nProgress) {
                    long n1 = Util.rnow();
                    if (n1 - nlast > 333) {
                        showProgress(nProgress, nMax, finalName);
                        nlast = Util.rnow();
                        lastProgress = nProgress;
                    }
                }
                if (Util.DEBUG) {
                    try {
                        Thread.sleep(1500);
                    } catch (Exception subRunError) {
                    }
                }
            }
            // Streams are closed before finishDownload, so on Q+ the entry is published before the
            // notification points at it. An input close error is ignored here; an output flush or
            // close error fails the download.
            try {
                bufferedStream.close();
                bufferedStream = null;
            } catch (Exception e1) {
            }
            dos.flush();
            dos.close();
            connection.disconnect();
            connection = null;
            // cancelAll removes every notification of this app, including earlier finished and
            // failed notices. On Q+ the partial row was already published by close before delete
            // removes it.
            if (cancelDownload) {
                cancelDownload = false;
                notifyManager.cancelAll();
                dos.delete();
            } else {
                finishDownload(finalName, mimetype, dos, totalBytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (dos != null) {
                dos.cleanup();
            }
            if (!TextUtils.isEmpty(finalName)) {
                fileName = finalName;
            } else if (TextUtils.isEmpty(fileName)) {
                fileName = url;
            }
            onDownloadFailed(fileName);
        } finally {
            // Releases whatever the failure path left open. Removing the URL lets the same URL be
            // queued again, and resetting the flag keeps a late cancel from stopping the next job.
            if (bufferedStream != null)
                try {
                    bufferedStream.close();
                } catch (Exception e1) {
                }
            if (connection != null)
                connection.disconnect();
            m_alUrl.remove(url);
            cancelDownload = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Applies only to whichever download is currently copying; queued jobs still run.
     */
    public void onCancel(Context context, Intent intent) {
        cancelDownload = true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(CANCEL_DOWNLOAD_ACTION);
        registerReceiver(broadcastReceiver, filter);
        initNotification();
    }

    @Override
    public void onDestroy() {
        // m_bExit rejects new starts and empties the queue as tasks return early, while
        // cancelDownload stops the running copy loop.
        m_bExit = true;
        cancelDownload = true;
        unregisterReceiver(broadcastReceiver);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (m_bExit) {
            return START_NOT_STICKY;
        }
        String url = intent.getStringExtra("url");
        // A URL already queued or running is ignored. START_NOT_STICKY means the system does not
        // restart the service after killing it.
        if (m_alUrl.indexOf(url) >= 0) {
            return START_NOT_STICKY;
        }
        m_alUrl.add(url);
        String userAgent = intent.getStringExtra("userAgent");
        String contentDisposition = intent.getStringExtra("contentDisposition");
        String mimeType = intent.getStringExtra("mimeType");
        long contentLength = intent.getLongExtra("contentLength", 0);
        String fileName = intent.getStringExtra("fileName");

        Proxy proxy = null;
        int port = intent.getIntExtra("proxyPort", 0);
        // A proxy is used only when a positive port is given, with the IP defaulting to
        // ProxyUtils.LOCAL_PROXY_IP.
        if (port > 0) {
            String ip = intent.getStringExtra("proxyIp");
            if (ip == null) ip = ProxyUtils.LOCAL_PROXY_IP;
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port));
        }
        bgDownload(url, userAgent, contentDisposition, mimeType, contentLength, fileName, proxy);

        return START_NOT_STICKY;
    }
}
