/*
 * Plays one media URL from the launching intent in an ExoPlayer view, using HLS or progressive
 * sources loaded over HTTP. Both HTTP factories are static and built once per process. In
 * non-DEBUG builds they produce ProxyHttpDataSource instances that fetch through ProxyUtils'
 * proxy; otherwise ExoPlayer's default source is used. onCreate sets up the view and either
 * restores or clears the saved track parameters and start position, and onResume builds the player
 * when none exists. releasePlayer, run from onDestroy and onNewIntent, copies position and track
 * choices back into fields before freeing the player, so the next build resumes there.
 */
package com.zalvitia.fgv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.icecream.R;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.HttpUtil;

import com.google.android.exoplayer2.util.ErrorMessageProvider;

public class PlayerActivity extends BaseActivity
        implements View.OnClickListener, com.google.android.exoplayer2.ui.StyledPlayerControlView.VisibilityListener,
        com.google.android.exoplayer2.ui.StyledPlayerControlView.OnFullScreenModeChangedListener {
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_SHOW_DEFAULT_ARTWORK = "extra_show_default_artwork";
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String TAG = "PlayerActivity";
    /**
     * Static, so one factory serves every instance of this activity.
     */
    private static DataSource.Factory dataSourceFactory;
    private static HttpDataSource.Factory httpDataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private MediaSource mediaSource;
    private String mediaUrl;
    private StyledPlayerView playerView;
    /**
     * These three fields carry the resume point across player rebuilds and recreation;
     * updateStartPosition or the saved Bundle fill them, and initializePlayer uses them.
     */
    private boolean startAutoPlay;
    private int startWindow;
    private long startPosition;
    /**
     * Applied to the player view's parent FrameLayout by setKeepScreen; it starts as the opposite
     * of EXTRA_SHOW_DEFAULT_ARTWORK.
     */
    private boolean m_bKeepScreen;
    /**
     * Util.rnow value of the last back press that showed the "press again" toast.
     */
    private long exitTime;

    private void requestOrientation(boolean bLandscape) {
        setRequestedOrientation(bLandscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Creates the shared factory only on first use; DefaultDataSourceFactory hands http(s) URIs to
     * the HTTP factory and serves local schemes itself.
     */
    private DataSource.Factory buildDataSourceFactory() {
        if (dataSourceFactory == null)
            dataSourceFactory =
                    new DefaultDataSourceFactory(getApplicationContext(), getHttpDataSourceFactory());
        return dataSourceFactory;
    }

    private RenderersFactory buildRenderersFactory(boolean preferExtensionDecoders) {
        // Extension renderers are switched off, so playback relies on the platform MediaCodec
        // renderers.
        return new DefaultRenderersFactory(getApplicationContext())
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
    }

    /**
     * A window of -1 marks "no saved position". The position is set to C.TIME_UNSET and is only
     * read when the window is not -1.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = -1;
        startPosition = C.TIME_UNSET;
    }

    private MediaSource createMediaSource(Uri uri) {
        // Only HLS (C.TYPE_HLS) and progressive (C.TYPE_OTHER) are handled. Any other type throws,
        // which ends initializePlayer before a player exists.
        int type = com.google.android.exoplayer2.util.Util.inferContentType(uri, "");
        // The type is inferred from the URI, so a path ending in .m3u8 gives C.TYPE_HLS and one
        // ending in .mp4 gives C.TYPE_OTHER.
        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Synchronized so the one-time setup, which installs a process-wide default CookieHandler,
     * runs once even if callers race.
     */
    private static synchronized HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            // Cookies are kept only when set by the server that was actually contacted.
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            // DEBUG builds connect directly with ExoPlayer's default factory; other builds open
            // their connections through ProxyUtils.getProxy().
            httpDataSourceFactory = Util.DEBUG
                    ? new DefaultHttpDataSource.Factory().setUserAgent(UpdateService.UA)
                    : new ProxyHttpDataSourceFactory(UpdateService.UA, ProxyUtils.getProxy());
        }
        return httpDataSourceFactory;
    }

    private void initializePlayer() {
        // An existing player is reused, and then only the seek, source and prepare below run
        // again.
        if (player == null) {
            mediaSource = createMediaSource(Uri.parse(mediaUrl));
            RenderersFactory renderersFactory = buildRenderersFactory(false);
            trackSelector = new DefaultTrackSelector(this);
            // Restores track choices kept by releasePlayer or the instance Bundle.
            trackSelector.setParameters(trackSelectorParameters);
            player = new SimpleExoPlayer.Builder(this, renderersFactory)
                    .setTrackSelector(trackSelector).build();
            player.addListener(new PlayerEventListener());
            player.setAudioAttributes(com.google.android.exoplayer2.audio.AudioAttributes.DEFAULT, true);
            player.setPlayWhenReady(startAutoPlay);
            // Holds wake and Wi-Fi locks during playback so streaming continues with the screen
            // off.
            player.setWakeMode(C.WAKE_MODE_NETWORK);
            playerView.setPlayer(player);
        }
        // With a saved point, such as window 0 at 42000 ms, the seek stays in effect because
        // setMediaSource is told not to reset the position. Without one, the source starts at its
        // default position.
        boolean haveStartPosition = startWindow != -1;
        if (haveStartPosition) player.seekTo(startWindow, startPosition);
        player.setMediaSource(mediaSource, !haveStartPosition);
        player.prepare();
    }

    /**
     * Walks the source exception's cause chain, so a BehindLiveWindowException wrapped at any
     * depth counts; errors that are not source errors return false at once.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) return false;
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) return true;
            cause = cause.getCause();
        }
        return false;
    }

    private void releasePlayer() {
        if (player != null) {
            // State is read before release, while the player can still be queried; the fields set
            // to null afterwards let onResume build a fresh player.
            updateTrackSelectorParameters();
            updateStartPosition();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
    }

    private void setKeepScreen() {
        ((FrameLayout) playerView.getParent()).setKeepScreenOn(m_bKeepScreen);
    }

    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // Clamps a negative content position to 0.
            startPosition = Math.max(0, player.getContentPosition());
        }
    }

    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view sees each key first, so its controls take priority; keys it does not
        // handle fall through to normal activity handling.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        long current = Util.rnow();
        // Back only takes effect on a second press no more than 2000 Util.rnow units after the
        // first. With exitTime 10000, a press at 11500 gives a gap of 1500 and the activity goes
        // back; a press at 12500 gives 2500, so the toast is shown again instead.
        if (current - exitTime > 2000) {
            Util.toast(R.string.press_again);
            exitTime = current;
        } else {
            Util.hideToast();
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static factory must exist before onResume calls initializePlayer, because
        // createMediaSource reads it.
        dataSourceFactory = buildDataSourceFactory();
        requestOrientation(Util.isLandScape(this));
        setContentView(R.layout.player_activity);
        Intent intent = getIntent();
        mediaUrl = intent.getStringExtra(EXTRA_URL);
        playerView = findViewById(R.id.player_view);
        // The keep-screen flag starts as the opposite of the extra. Only when the extra is true is
        // the artwork set and the flag, which is then false, applied to the parent view.
        if (!(m_bKeepScreen = !intent.getBooleanExtra(EXTRA_SHOW_DEFAULT_ARTWORK, false))) {
            playerView.setDefaultArtwork(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.bg_soh, getTheme()));
            setKeepScreen();
        }
        playerView.setShowPreviousButton(false);
        playerView.setShowNextButton(false);
        playerView.setShowRewindButton(false);
        playerView.setShowFastForwardButton(false);
        playerView.setControllerVisibilityListener(this);
        playerView.setControllerOnFullScreenModeChangedListener(this);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();
        // Long press on the lock button toggles keeping the screen on
        playerView.findViewById(R.id.exo_controller).
                findViewById(R.id.exo_lock).setOnLongClickListener(v -> {
                    m_bKeepScreen = !m_bKeepScreen;
                    setKeepScreen();
                    Util.toast(m_bKeepScreen ? R.string.keepscreen_on : R.string.keepscreen_off);
                    return true;
                });
        TextView error = playerView.findViewById(R.id.exo_error_message);
        // A half-transparent grey band with large white text keeps error messages readable over
        // video or artwork.
        error.setBackgroundColor(Color.argb(128, 128, 128, 128));
        error.setTextColor(Color.WHITE);
        error.setTextSize(18f);
        // After recreation, the Bundle written by onSaveInstanceState restores track choices and
        // the resume point. A fresh start uses default parameters, autoplay and the source's
        // default position.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(this).build();
            clearStartPosition();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            // The view is paused before the player is released.
            playerView.onPause();
        }
        releasePlayer();
    }

    @Override
    public void onFullScreenModeChanged(boolean bLandscape) {
        requestOrientation(bLandscape);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old player is dropped and the resume point cleared so the new URL starts at its
        // beginning; onResume then builds a player for it because player is null.
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
        mediaUrl = intent.getStringExtra(EXTRA_URL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When AppManager.hasLaunchPad() is false no player is built, and the view shows the
        // reopen string instead.
        if (!AppManager.hasLaunchPad()) {
            playerView.setCustomErrorMessage(getString(R.string.reopen));
        } else {
            // A player kept across pause and resume keeps running; playerView.onResume is only
            // called when a new player is built here.
            if (player == null) {
                initializePlayer();
                if (playerView != null) {
                    playerView.onResume();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Takes live values from the player if one exists; otherwise the fields already hold what
        // releasePlayer last stored.
        updateTrackSelectorParameters();
        updateStartPosition();
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters);
        outState.putBoolean(KEY_AUTO_PLAY, startAutoPlay);
        outState.putInt(KEY_WINDOW, startWindow);
        outState.putLong(KEY_POSITION, startPosition);
    }

    @Override
    public void onVisibilityChange(int visibility) {
    }

    private class PlayerEventListener implements Player.EventListener {
        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Restart playback when it has fallen behind the live window
            if (isBehindLiveWindow(e)) {
                // Jumps back to the live edge and reloads; other errors are left for the view to
                // display.
                player.seekToDefaultPosition();
                player.prepare();
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
        }
    }

    /**
     * Turns a playback error into user text. Decoder setup failures in a renderer get a message
     * about the decoder; anything else gets the generic error. Every result carries 0 as its
     * integer part.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
                    MediaCodecInfo decoderInfo = decoderInitializationException.codecInfo;
                    // Missing codec info means no decoder was picked: either the decoder query
                    // failed, or none exists for the MIME type, split into secure and non-secure
                    // cases. With codec info, the named decoder failed to start.
                    if (decoderInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder, decoderInfo.name);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

    /**
     * DefaultHttpDataSource.Factory in ExoPlayer 2.14.2 takes no proxy, so the non-DEBUG factory
     * makes sources that open their connections through the given one.
     */
    private static class ProxyHttpDataSourceFactory extends HttpDataSource.BaseFactory {
        private final String userAgent;
        private final Proxy proxy;

        ProxyHttpDataSourceFactory(String userAgent, Proxy proxy) {
            this.userAgent = userAgent;
            this.proxy = proxy;
        }

        @Override
        protected HttpDataSource createDataSourceInternal(HttpDataSource.RequestProperties defaultRequestProperties) {
            return new ProxyHttpDataSource(userAgent, proxy, defaultRequestProperties);
        }
    }

    /**
     * A GET-only HttpDataSource that opens url.openConnection(proxy).
     */
    private static class ProxyHttpDataSource extends BaseDataSource implements HttpDataSource {
        private final String userAgent;
        private final Proxy proxy;
        private final RequestProperties requestProperties = new RequestProperties();
        private DataSpec dataSpec;
        private HttpURLConnection connection;
        private InputStream inputStream;
        /**
         * Stays -1 until a response arrives; getResponseCode also reports -1 once the connection
         * is gone.
         */
        private int responseCode = -1;

        ProxyHttpDataSource(String userAgent, Proxy proxy, RequestProperties defaultRequestProperties) {
            // Marks the source as a network source for transfer listeners.
            super(true);
            this.userAgent = userAgent;
            this.proxy = proxy;
            // Copies the factory defaults into this source's own properties; setRequestProperty
            // and the clear methods then change only this copy, for later opens.
            requestProperties.set(defaultRequestProperties.getSnapshot());
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            this.dataSpec = dataSpec;
            // Paired with transferStarted, which is reached only after a 2xx response and a
            // successful skip.
            transferInitializing(dataSpec);
            try {
                connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection(proxy);
                connection.setConnectTimeout(DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS);
                // Headers are layered so later puts win. The source's properties come first, then
                // the DataSpec's headers, then Range, User-Agent and Accept-Encoding, which
                // callers cannot override.
                Map<String, String> headers = new HashMap<>(requestProperties.getSnapshot());
                headers.putAll(dataSpec.httpRequestHeaders);
                // Null when the whole resource from byte 0 is wanted; position 1000 with length
                // 500 asks for bytes 1000 to 1499.
                String range = HttpUtil.buildRangeRequestHeader(dataSpec.position, dataSpec.length);
                if (range != null) headers.put("Range", range);
                headers.put("User-Agent", userAgent);
                // Identity encoding keeps the body bytes and Content-Length lined up with the byte
                // ranges the player requests.
                headers.put("Accept-Encoding", "identity");
                for (Map.Entry<String, String> header : headers.entrySet())
                    connection.setRequestProperty(header.getKey(), header.getValue());
                responseCode = connection.getResponseCode();
                // Any status outside 2xx, such as 404, is thrown together with the response
                // headers.
                if (responseCode / 100 != 2)
                    throw new InvalidResponseCodeException(responseCode, connection.getHeaderFields(), dataSpec);
                InputStream in = connection.getInputStream();
                // A server that ignores Range sends the body from its start.
                long skip = responseCode == 200 ? dataSpec.position : 0;
                // Guava's skipFully throws EOFException if the body ends early, which then
                // surfaces as an open error.
                ByteStreams.skipFully(in, skip);
                // Length comes from the request if it has one, else from Content-Length minus the
                // skipped bytes: 5000 with 1000 skipped leaves 4000. With neither, it stays
                // C.LENGTH_UNSET and the stream is read to its end.
                long length = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                        : connection.getContentLengthLong() == -1 ? C.LENGTH_UNSET : connection.getContentLengthLong() - skip;
                // The limit stops reads at the computed length even if the server sends more.
                inputStream = length == C.LENGTH_UNSET ? in : ByteStreams.limit(in, length);
                transferStarted(dataSpec);
                return length;
            } catch (InvalidResponseCodeException e) {
                throw e;
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
            try {
                // -1 at the end is C.RESULT_END_OF_INPUT.
                int read = inputStream.read(buffer, offset, readLength);
                // Only positive counts are reported, so end of input and zero-length reads add
                // nothing to the transfer totals.
                if (read > 0) bytesTransferred(read);
                return read;
            } catch (IOException e) {
                throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
        }

        @Override
        public void close() {
            // Also runs after a failed open; transferEnded fires only when open set a stream,
            // which happens just before transferStarted.
            if (connection != null) connection.disconnect();
            connection = null;
            if (inputStream != null) {
                inputStream = null;
                transferEnded();
            }
        }

        @Override
        public Uri getUri() {
            // Gives the connection's final URL, which can differ from the requested one after
            // redirects, and null once closed.
            return connection == null ? null : Uri.parse(connection.getURL().toString());
        }

        @Override
        public int getResponseCode() {
            return connection == null ? -1 : responseCode;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            // Empty before open and after close.
            return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
        }

        @Override
        public void setRequestProperty(String name, String value) {
            requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }
    }
}
