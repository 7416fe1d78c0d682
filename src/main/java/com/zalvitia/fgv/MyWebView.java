/*
 * Extends the platform WebView with the behavior of a browser tab: it tracks page loads, records
 * history, takes snapshots, builds context menus, starts downloads, handles gestures and switches
 * to fullscreen for video. setParentActivity must run once before the view is used, because it
 * installs the settings, the touch handling and the client objects that call back into the parent
 * LaunchPad. The inner clients write the current url and title into shared fields, which capture,
 * the history database and the parent's title read later. Touch events go to the scale detector,
 * then the gesture detector, then the parent, and one timestamp field debounces the swipe and menu
 * gestures across them.
 */
package com.zalvitia.fgv;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;

import com.zalvitia.fgv.service.DownloadService;
import com.icecream.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
public class MyWebView extends WebView {
    private static final String TAG = "wview";

    private static final float DEFAULT_ZOOM = 0f;
    /**
     * Window flags that toggle sets together when entering fullscreen and clears together when
     * leaving it, so the screen stays on only while fullscreen is active.
     */
    private static final int FLAG_FS = (WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    /**
     * Item ids for the long-press context menu; m_menuClickListener switches on these to decide
     * between copying the hit extra and downloading it.
     */
    private static final int ID_SAVEFILE = 1;
    private static final int ID_COPYLINK = 2;
    private static final int ID_COPYEMAIL = 3;
    private static final int ID_COPYPHONE = 4;

    /**
     * Categories that getHitType folds the platform hit types into; 0 means the hit is not
     * supported and gets no menu.
     */
    private static final int T_ANCHOR = 1;
    private static final int T_IMAGE = 2;
    private static final int T_EMAIL = 3;
    private static final int T_PHONE = 4;

    /**
     * Remembers the SSL decision for m_sSslErrorHost: 0 means nothing is decided, 1 means the user
     * continued and -1 means the user cancelled. loadUrl resets it, so each explicitly loaded url
     * can prompt again.
     */
    private int m_nSslError = 0;
    private String m_sSslErrorHost;
    protected String m_sCurUrl;
    protected String m_sCurTitle;
    protected String m_sSnapshotUrl;
    protected String m_sSnapshotTitle;

    /**
     * Set when a finished load has a usable title; onPageFinished consumes it once to write a
     * single history entry, and onPageStarted and loadUrl clear it.
     */
    protected boolean m_bHistory;
    protected boolean m_bCurrent;
    protected boolean m_bMain;
    protected Bitmap m_bmpSnapshot;

    /**
     * Shared by every instance and computed only once, by the first view that reaches
     * setParentActivity.
     */
    protected static String USER_AGENT;

    private LaunchPad m_parent;
    private Context m_context;

    private HitTestResult m_htrResult;
    private ArrayList<Object> linkHistory;

    private MyWebChromeClient m_wcc;
    private int m_nLinkHistoryIdx = -1;
    private GestureDetector mGestureDetector;
    private int m_nSwipeMinDistance;
    /**
     * Time of the last handled gesture. The scroll listener and the touch listener both read and
     * write it, so a swipe, an edge tap or a menu dismissal suppresses the next one for 250 or 500
     * ms.
     */
    private long m_lTime;

    private ScaleGestureDetector mScaleGestureDetector;

    private boolean m_bZooming;
    /**
     * Becomes true the first time progress passes 50 during a load, so the url and title are
     * sampled once mid-load and once more at 100.
     */
    private boolean m_bHalfPageLoad;

    /**
     * Collapses the platform hit types into the T_ categories. For example, SRC_IMAGE_ANCHOR_TYPE
     * becomes T_IMAGE, so a linked image offers "copy image link" and "save file". Any other type
     * returns 0.
     */
    private static int getHitType(int hittype) {
        if (hittype == HitTestResult.SRC_ANCHOR_TYPE
                || hittype == HitTestResult.ANCHOR_TYPE) {
            return T_ANCHOR;
        } else if (hittype == HitTestResult.EMAIL_TYPE) {
            return T_EMAIL;
        } else if (hittype == HitTestResult.IMAGE_TYPE
                || hittype == HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                || hittype == HitTestResult.IMAGE_ANCHOR_TYPE) {
            return T_IMAGE;
        } else if (hittype == HitTestResult.PHONE_TYPE) {
            return T_PHONE;
        }

        return 0;
    }

    class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false on down leaves the event stream to the WebView's own handling; this
            // listener only reacts to scrolls.
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A pinch fires scroll callbacks too, so scrolls are ignored while ScaleListener
            // reports zooming. The null checks cover scroll callbacks that arrive without a start
            // event.
            if (m_bZooming || e1 == null || e2 == null) {
                return true;
            }

            // GestureDetector reports distance as previous minus current position, so a negative
            // distanceY means the finger moved down. Only moves longer than the scaled paging slop
            // count. For example, a downward drag larger than the slop shows the search view, but
            // a second one within 500 ms of the last handled gesture is swallowed.
            if (Math.abs(distanceY) > m_nSwipeMinDistance) {
                long stamp = 0;
                if (distanceY < 0) {
                    stamp = Util.rnow();
                    if (stamp - m_lTime <= 500)
                        return true;

                    LaunchPad.showSearchView(true);
                } else if (distanceY > 0) {
                    stamp = Util.rnow();
                    if (stamp - m_lTime <= 500)
                        return true;

                    LaunchPad.showSearchView(false);
                }

                m_lTime = stamp;
            } else if ((-distanceX) > m_nSwipeMinDistance && e1.getX() < m_nSwipeMinDistance) {
                AppManager.launchPad().showMenuBar();
                m_lTime = Util.rnow();
            }

            return true;
        }
    }

    private class PriWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition,
                                    final String mimetype, final long contentLength) {
            if (BuildConfig.DEBUG) {
                Util.log("download url: " + url
                        + ", contentDisposition: " + contentDisposition
                        + ", mimeType: " + mimetype);
            }

            // The guessed name is passed through Util.rectifyFileName together with the url before
            // it is stored in the intent and shown to the parent.
            final String fname = Util.rectifyFileName(URLUtil.guessFileName(url, contentDisposition, mimetype), url);

            // The service start is wrapped in a runnable and handed to m_parent.onDownloadFile, so
            // the parent controls whether and when the download actually starts. The proxy port is
            // passed so the service can route through the same local proxy.
            Runnable startDownload = () -> {
                Intent intent = new Intent(m_parent, DownloadService.class);
                intent.putExtra("url", url)
                        .putExtra("userAgent", userAgent)
                        .putExtra("contentDisposition", contentDisposition)
                        .putExtra("mimeType", mimetype)
                        .putExtra("contentLength", contentLength)
                        .putExtra("fileName", fname)
                        .putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT);

                toastAddDownload(url);
                m_parent.startService(intent);
            };

            m_parent.onDownloadFile(fname, startDownload);
        }
    }

    private class MyWebChromeClient extends VideoEnabledWebChromeClient {
        public MyWebChromeClient() {
            // toggle is passed as the fullscreen callback, so the chrome client can hide and
            // restore the action bar and window flags around video.
            super(m_parent.llNoVideo, m_parent.rlVideo, MyWebView.this::toggle);
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // Only user-initiated, non-dialog popups become new tabs; returning false for the rest
            // tells the WebView that no window was created.
            if (isUserGesture && !isDialog) {
                if (BuildConfig.DEBUG) {
                    Util.log("tab createnewwindow, url=" + view.getOriginalUrl());
                }

                final MyWebView webview = AppManager.launchPad().createWebView(false);

                // The tab is created first and the limit is checked afterwards. Once the count
                // reaches TabActivity.TAB_LIMIT, the user is warned and multiple-window support is
                // turned off so later popups are not offered as new windows.
                if (LaunchPad.m_alWebView.size() >= TabActivity.TAB_LIMIT) {
                    Util.toast2(R.string.tablimit);
                    LaunchPad.setSupportMW(false);
                }

                // The new view must be attached to the transport and the message sent back, or the
                // page that opened the popup never receives its window.
                WebViewTransport wvt = (WebViewTransport) resultMsg.obj;
                wvt.setWebView(webview);
                resultMsg.sendToTarget();

                return true;
            }
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress drives the shared progress bar only for the current tab, so background tabs
            // can load without moving it.
            final boolean finished = (newProgress == 100);

            if (m_bCurrent) {
                LaunchPad.pbProgress.setProgress(newProgress);
                if (!finished) {
                    LaunchPad.pbProgress.setVisibility(View.VISIBLE);
                }

                if (BuildConfig.DEBUG) {
                    Util.log("onProgressChanged: " + newProgress + " " + view.getUrl()
                            + "; " + view.getTitle());
                }
            }

            // Progress up to 50 only updates the bar. Above it, the url and title are sampled
            // once, for example at 60, and then again at 100; values such as 80 in between are
            // skipped because m_bHalfPageLoad is already true.
            if (newProgress <= 50)
                return;

            if (finished || !m_bHalfPageLoad) {
                m_bHalfPageLoad = true;
                m_sCurTitle = view.getTitle();
                m_sCurUrl = view.getUrl();
            }

            if (!finished)
                return;

            if (m_bCurrent) {
                LaunchPad.pbProgress.setVisibility(View.GONE);
                m_parent.setTitle(m_sCurTitle);
            }

            // The steps below run only once per load, at 100 percent: focus moves into the page,
            // the cancel button is reset and an open home menu is closed.
            requestFocus(View.FOCUS_DOWN);
            LaunchPad.setCancelBtn(false);

            if (LaunchPad.vHomeMenu.isShown()) {
                showMenuView(false);
            }

            // History is armed only for a non-empty title that Util.isNoPage does not reject, so
            // error or blank pages are not recorded.
            if (m_sCurTitle != null && m_sCurTitle.length() > 0
                    && !Util.isNoPage(m_sCurTitle)) {
                m_bHistory = true;
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Returning true marks console messages as handled, so they are not passed on to the
            // default logging.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            if (BuildConfig.DEBUG) {
                Util.log("onReceivedTitle: " + title);
            }

            // The title can arrive before progress passes 50, so the url is refreshed together
            // with it to keep the pair consistent for capture and history.
            m_sCurUrl = view.getUrl();
            m_sCurTitle = title;

            if (m_bCurrent) {
                m_parent.setTitle(m_sCurTitle);
            }
        }
    }//END WebChromeClient

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (BuildConfig.DEBUG) {
                Util.log("webview onPageFinished: " + url);
            }

            super.onPageFinished(view, url);

            // m_bHistory is cleared before writing, so a second onPageFinished for the same load
            // adds nothing.
            if (m_bHistory) {
                m_bHistory = false;

                if (Util.validURL(url)) {
                    String title = m_sCurTitle;
                    int diff = url.length() - title.length();
                    if (diff >= 0 && diff <= 9 && url.contains(title))
                        title = "";

                    LaunchPad.m_db.addHistory(title, url);
                }
            }

            // The view's tag holds the last non-blank url that finished. If the page becomes
            // about:blank, that url is loaded again; otherwise the tag is updated.
            if (url.equalsIgnoreCase("about:blank")) {
                if (view.getTag() != null)
                    view.loadUrl(view.getTag().toString());
            } else {
                view.setTag(url);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (BuildConfig.DEBUG) {
                Util.log("webview onPageStarted: " + url);
            }
            // A new navigation cancels any pending history write and resets the mid-load sampling
            // so onProgressChanged samples again for this page.
            m_bHistory = false;
            LaunchPad.switchSearchView(false, url);
            super.onPageStarted(view, url, favicon);

            m_bHalfPageLoad = false;
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
            if (BuildConfig.DEBUG) {
                Util.log("onReceivedSslError: " + error.getPrimaryError());
            }

            final int errorCode = error.getPrimaryError();
            // Only date, expiry and generic invalid-certificate errors are offered to the user;
            // every other SSL error goes to the default handling.
            if (errorCode == SslError.SSL_DATE_INVALID
                    || errorCode == SslError.SSL_EXPIRED
                    || errorCode == SslError.SSL_INVALID) {
                final String errorUrl = error.getUrl();
                final String host = (errorUrl == null ? null : Uri.parse(errorUrl).getHost());

                // A decision already made for the same host, compared ignoring case, is reapplied
                // without a dialog. A null host never matches, so it always prompts.
                if (m_nSslError != 0 && host != null && host.equalsIgnoreCase(m_sSslErrorHost)) {
                    if (m_nSslError > 0) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                    return;
                }

                // The dialog cannot be dismissed without a choice, so the handler always receives
                // either proceed or cancel, and the choice is stored for the host.
                AlertDialog.Builder builder = new AlertDialog.Builder(m_parent);
                builder
                        .setTitle(R.string.ssl_error)
                        .setMessage(error.toString())
                        .setNeutralButton(R.string.ssl_continue, (dialog, which) -> {
                            m_nSslError = 1;
                            m_sSslErrorHost = host;
                            handler.proceed();
                        })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            m_nSslError = -1;
                            m_sSslErrorHost = host;

                            handler.cancel();
                        })
                        .setCancelable(false).show();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            if (BuildConfig.DEBUG) {
                Util.log("zoom oldScale=" + oldScale + " newScale=" + newScale
                        + " LaunchPad.currScale=" + LaunchPad.m_fCurScale
                        + " webscale=" + MyWebView.this.getScale());
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (BuildConfig.DEBUG) {
                Util.log("shouldOverrideUrlLoading() " + url);
            }

            // Urls that pass Util.validURL load in this view; for the rest, returning true stops
            // the WebView from loading them.
            return !Util.validURL(url);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // On versions where Util.V5P is set, a fixed X-Requested-With value is written into
            // the request's header map before the default handling runs.
            if (Util.V5P) {
                request.getRequestHeaders().put("X-Requested-With", "XMLHttpRequest");
            }
            return super.shouldInterceptRequest(view, request);
        }
    }//END WebViewClient

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;

        // Both constructors install the proxy so the view is routed the same way however it is
        // inflated or created.
        setProxy();
    }

    public MyWebView(Context context) {
        super(context);
        m_context = context;

        setProxy();
    }

    private void setProxy() {
        // ProxyUtils.setProxy runs for this view only when ProxyUtils.PROXY_OVERRIDE is false.
        if (!ProxyUtils.PROXY_OVERRIDE) {
            ProxyUtils.setProxy(m_context, this);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Pull-to-refresh on the parent is enabled only while the page is scrolled to the very
        // top.
        m_parent.swipeRefresh(t == 0);

        super.onScrollChanged(l, t, oldl, oldt);
    }

    private void showMenuView(final boolean bShow) {
        LaunchPad.vHomeMenu.setVisibility(bShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Menu clicks read m_htrResult, which onCreateContextMenu stored, so the extra belongs to the
     * element that was long-pressed even if the page has changed since.
     */
    private MenuItem.OnMenuItemClickListener m_menuClickListener = item -> {
        switch (item.getItemId()) {
            case ID_COPYLINK:
            case ID_COPYEMAIL:
            case ID_COPYPHONE:
                String extra = m_htrResult.getExtra();
                Util.copyText(m_context, extra);
                Util.toast(m_context.getString(R.string.copied) + ":\n\n" + extra, true);
                return true;

            case ID_SAVEFILE:
                final String fileUrl = m_htrResult.getExtra();
                // Unlike the download listener, only the url, the user agent and the proxy port
                // are sent; the service gets no file name or mime type here. The parent's
                // saveUrlAsFile decides when the runnable runs.
                Runnable startDownload = () -> {
                    Intent intent = new Intent(m_parent, DownloadService.class);
                    intent.putExtra("url", fileUrl)
                            .putExtra("userAgent", getSettings().getUserAgentString())
                            .putExtra("proxyPort", ProxyUtils.LOCAL_PROXY_PORT);

                    toastAddDownload(fileUrl);
                    m_parent.startService(intent);
                };
                m_parent.saveUrlAsFile(startDownload);
                return true;
        }

        return false;
    };

    private void toastAddDownload(final String url) {
        Util.toast(m_context.getString(R.string.add_download) + ":\n\n" + url, true);
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        // Kept in a field because m_menuClickListener reads its extra when an item is clicked later.
        m_htrResult = this.getHitTestResult();
        // When there is no hit result or the hit type is unsupported, the menu keeps only what the
        // superclass added.
        if (m_htrResult == null)
            return;

        if (BuildConfig.DEBUG) {
            Util.log("getHitTestResult: " + m_htrResult.getExtra());
        }

        int type = getHitType(m_htrResult.getType());
        if (type == 0)
            return;

        menu.setHeaderTitle(m_htrResult.getExtra());

        MenuItem item;

        // Email and phone hits get a single copy item. Links and images get a copy item, whose
        // label depends on the type, plus "save file". The save item uses order 1 so it sorts
        // after the copy item, which uses order 0.
        if (type == T_EMAIL) {
            item = menu.add(Menu.NONE, ID_COPYEMAIL, Menu.NONE, R.string.copyemail);
        } else if (type == T_PHONE) {
            item = menu.add(Menu.NONE, ID_COPYPHONE, Menu.NONE, R.string.copyphone);
        } else {
            menu.add(Menu.NONE, ID_COPYLINK, Menu.NONE,
                    type == T_ANCHOR ? R.string.copylink : R.string.copyimagelink)
                    .setOnMenuItemClickListener(m_menuClickListener);
            item = menu.add(Menu.NONE, ID_SAVEFILE, 1, R.string.savefile);
        }

        item.setOnMenuItemClickListener(m_menuClickListener);

    }

    @Override
    public boolean canGoBack() {
        if (BuildConfig.DEBUG) {
            Util.log("canGoBack() " + super.canGoBack());
        }
        return super.canGoBack();
    }

    @Override
    public void destroy() {
        // Loading stops and the content is cleared before super.destroy, because the view cannot
        // be used once it is destroyed.
        this.stopLoading();
        this.loadData("", "text/html", null);

        super.destroy();
    }

    @Override
    public void loadUrl(String url) {
        if (BuildConfig.DEBUG) {
            Util.log("loadUrl " + url);
        }

        // Each explicit load clears the stored SSL decision and any pending history write, and
        // records the requested url so the url is known before any callback arrives.
        m_nSslError = 0;
        m_sSslErrorHost = null;
        m_sCurUrl = url;
        m_bHistory = false;

        super.loadUrl(url);
    }

    public void setCurrentUrl(String url) {
        m_sCurUrl = url;
    }

    /**
     * Draws the view into a full-size bitmap, squeezes it through low-quality JPEG and decodes it
     * subsampled into m_bmpSnapshot. It returns early when m_sCurUrl is null or the existing
     * snapshot already matches the page, so repeated calls are cheap.
     */
    protected void capture() {
        String url = m_sCurUrl;

        if (url == null)
            return;

        if (m_bmpSnapshot != null) {
            // The old snapshot is reused when the title is known and its url equals the current
            // one ignoring case, or is contained in it. Otherwise its memory is freed at once with
            // recycle.
            if (m_sCurTitle != null
                    && m_sSnapshotUrl != null
                    && (m_sSnapshotUrl.equalsIgnoreCase(url)
                    || m_sCurUrl.contains(m_sSnapshotUrl))) {
                return;
            } else {
                m_bmpSnapshot.recycle();
                m_bmpSnapshot = null;
            }
        }

        Bitmap tmpbit = null;
        ByteArrayOutputStream stream = null;

        try {
            m_sSnapshotUrl = m_sCurUrl;
            m_sSnapshotTitle = m_sCurTitle;

            if (BuildConfig.DEBUG) {
                Util.log("capturing.. " + m_sSnapshotUrl);
            }

            tmpbit = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(tmpbit));

            // convert bitmap to byte array
            stream = new ByteArrayOutputStream();
            // Quality 10 keeps the byte array small. The decode then divides each dimension by the
            // sample size; for example, a size of 4 turns a 1080 by 1920 view into about 270 by
            // 480.
            tmpbit.compress(Bitmap.CompressFormat.JPEG, 10, stream);
            byte[] array = stream.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = LaunchPad.SNAPSHOT_COMPRESS_SIZE;
            options.inScaled = false;
            options.inJustDecodeBounds = false;
            m_bmpSnapshot = BitmapFactory.decodeByteArray(array, 0, array.length, options);

            if (BuildConfig.DEBUG) {
                Util.log("capture webview: arraysize="
                        + array.length + "; tmpbit="
                        + tmpbit.getByteCount()
                        + " bmsize=" + m_bmpSnapshot.getByteCount()
                        + " width=" + this.getWidth()
                        + " height=" + this.getHeight()
                        + " " + m_sCurUrl);
            }
        } catch (Throwable t) {
            // Any failure, including running out of memory, frees the temporary stream and bitmap
            // and leaves m_bmpSnapshot null, so getSnapshot can return null.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }

            if (tmpbit != null) {
                tmpbit.recycle();
            }

            return;
        }

        try {
            stream.close();
        } catch (Exception e) {
        }

        // The full-size bitmap is only needed for the encoding step and is freed once the small
        // snapshot exists.
        tmpbit.recycle();
    }

    protected Bitmap getSnapshot() {
        capture();
        return m_bmpSnapshot;
    }

    protected boolean onBackPressed() {
        // m_wcc exists only after setParentActivity, so these two methods require it to have run.
        return m_wcc.onBackPressed();
    }

    protected boolean isVideoFullscreen() {
        return m_wcc.isVideoFullscreen;
    }

    /**
     * Must be called once before the view is shown. m_bMain must already be set, since it decides
     * whether popups may open new windows.
     */
    public void setParentActivity(LaunchPad launchPad) {
        m_parent = launchPad;
        Context context = m_parent.getApplicationContext();

        mGestureDetector = new GestureDetector(context, new MyOnGestureListener());

        m_nSwipeMinDistance = ViewConfiguration.get(m_parent).getScaledPagingTouchSlop();

        WebSettings settings = this.getSettings();
        settings.setSupportMultipleWindows(m_bMain);
        int nSDK = android.os.Build.VERSION.SDK_INT;
        if (nSDK >= Build.VERSION_CODES.KITKAT) {
            settings.setJavaScriptEnabled(true);
            // The enum value is rebuilt from its own name, which yields ON_DEMAND.
            settings.setPluginState(WebSettings.PluginState.valueOf(WebSettings.PluginState.ON_DEMAND.toString()));
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setAppCachePath(m_parent.getCacheDir().getAbsolutePath());
            settings.setAppCacheEnabled(true);
        }
        settings.setSavePassword(false);
        // Local file access is disabled on every version; the file-url cross-access switches exist
        // only from Jelly Bean on.
        settings.setAllowFileAccess(false);
        if (nSDK >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setNeedInitialFocus(false);

        if (USER_AGENT == null) {
            USER_AGENT = settings.getUserAgentString();

            if (BuildConfig.DEBUG) {
                Util.log("orgua=" + USER_AGENT);
            }

            // The version after the searched marker is cut out, where +7 skips the seven-character
            // marker. The comparison is on strings: "534.30" sorts before "537.36", so the agent
            // is replaced with Tun.USER_AGENT_DEFAULT, while "600.1" sorts after it and is kept.
            int idx = USER_AGENT.indexOf("Safari/");
            if (idx > 0) {
                int idx2 = USER_AGENT.indexOf(" ", idx);
                String sf = (idx2 == -1 ? USER_AGENT.substring(idx + 7)
                        : USER_AGENT.substring(idx + 7, idx2));

                if (sf.compareTo("537.36") < 0) {
                    if (BuildConfig.DEBUG) {
                        Util.log("need to modify ua: " + USER_AGENT);
                    }
                    USER_AGENT = Tun.USER_AGENT_DEFAULT;
                    settings.setUserAgentString(USER_AGENT);
                }
            }

            if (BuildConfig.DEBUG) {
                Util.log("ua=" + USER_AGENT);
            }
        }

        // Pinch zoom stays enabled, but the on-screen zoom buttons are hidden.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());

        if (BuildConfig.DEBUG) {
            Util.log(" useragent=" + USER_AGENT
                    + " zoom=" + DEFAULT_ZOOM
                    + " bKeepScale=" + LaunchPad.KEEP_SCALE);
        }

        setOnClickListener(null);
        this.setOnTouchListener((v, event) -> {
            boolean up = (event.getAction() == MotionEvent.ACTION_UP);
            boolean down = (event.getAction() == MotionEvent.ACTION_DOWN);

            // While the home menu is open, every touch is consumed. A release at least 250 ms
            // after the last handled gesture closes the menu.
            if (LaunchPad.vHomeMenu.isShown()) {
                if (up) {
                    long stamp = Util.rnow();
                    if (stamp - m_lTime > 250) {
                        showMenuView(false);
                        m_lTime = stamp;
                    }
                }
                return true;
            }

            // With no page loaded, the view handles touches itself. A touch within the slop of the
            // left edge records the time, and any other touch event within 250 ms of it opens the
            // home menu.
            if (m_sCurUrl == null) {
                long stamp = Util.rnow();
                float start_x = event.getX();
                if (start_x < m_nSwipeMinDistance) {
                    m_lTime = stamp;
                } else if (stamp - m_lTime < 250) {
                    showMenuView(true);
                }

                return true;
            }

            if (down)
                AppManager.launchPad().hideInput();

            // The scale detector sees the event before the gesture detector, so m_bZooming is
            // already set when onScroll checks it during a pinch.
            mScaleGestureDetector.onTouchEvent(event);
            if ((up || down) && !v.hasFocus())
                v.requestFocus();

            mGestureDetector.onTouchEvent(event);

            return m_parent.onTouchEvent(event);
        });

        this.setLongClickable(true);

        this.setOnLongClickListener(v -> {
            // The context menu is opened explicitly. The return value then tells the platform
            // whether the long press was consumed: it is consumed only when the hit maps to a T_
            // category.
            m_parent.openContextMenu(MyWebView.this);
            HitTestResult result = MyWebView.this.getHitTestResult();
            if (result == null) {
                return false;
            }

            int type = result.getType();
            if (BuildConfig.DEBUG) {
                Util.log("OnLongClickListener: " + type);
            }

            return (getHitType(type) > 0);
        });

        this.setDownloadListener(new PriWebViewDownLoadListener());
        this.setWebViewClient(new MyWebViewClient());
        // m_wcc is kept so onBackPressed and isVideoFullscreen can reach the chrome client.
        this.setWebChromeClient(m_wcc = new MyWebChromeClient());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float scale_start;
        float scale_end;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            m_bZooming = true;
            scale_start = getScale();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false keeps the detector measuring from the gesture's start; the actual
            // zooming is left to the WebView's built-in controls.
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clearing m_bZooming here lets scroll gestures drive the search view and menu bar
            // again.
            scale_end = getScale();
            float sf = detector.getScaleFactor();
            m_bZooming = false;

            if (BuildConfig.DEBUG) {
                Util.log("zoom onScaleEnd=" + LaunchPad.m_fCurScale
                        + " sf=" + sf
                        + " scale_start=" + scale_start
                        + " scale_end=" + scale_end);
            }
        }
    }

    /**
     * true hides the action bar, adds the fullscreen and keep-screen-on flags and dims the system
     * bars; false shows the bar, clears both flags and restores normal visibility.
     */
    public void toggle(boolean bShow) {
        ActionBar actionBar = m_parent.getSupportActionBar();
        Window window = m_parent.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        int currentVis = View.SYSTEM_UI_FLAG_VISIBLE;
        if (bShow) {
            actionBar.hide();
            params.flags |= FLAG_FS;
            currentVis = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            actionBar.show();
            params.flags &= ~(FLAG_FS);
        }

        window.setAttributes(params);

        window.getDecorView().setSystemUiVisibility(currentVis);
    }
}
