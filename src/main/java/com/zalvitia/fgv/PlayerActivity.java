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

import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.icecream.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

import u1d62u1d62.u2bbu2071_2;
import u1d62u1d62.u2bbu2ce_2;
import u1d62u1d62.u2bbu2d1_2;
import u1d62u1d62.u2bbu5d9_2;
import u1d62u1d62.u2bbufe76_2;
import u1d62u1d62.u2bcu2bd_2;
import u1d62u1d62.u2d1_2;
import u1d62u1d62.u5d9_2;
import u1d62u1d62.u674u674_2;

import u2bbu674.u1d54u1d54_2;
import u2bbu674.u1d62_2;
import u2bbu674.u2bc_2;
import u2bbu674.u2c6u2c6_2;

import u2bcu2c8.u2c6_2;
import u2bcu2c8.u2cf_2;

import u2bcu2cb.u1d4e_2;
import u2bcu2cb.u1d54_2;
import u2bcu2cb.u2ce_2;
import u2bcu2cb.ufe73_2;

import u2bcu2ce.u2ca_2;
import u2bcu2ce.u2cau2ca_2;

/**
 * Plays the URL passed in EXTRA_URL. Track parameters, window, position and auto-play survive
 * player release and activity recreation.
 */
public class PlayerActivity extends BaseActivity
        implements View.OnClickListener, com.google.android.exoplayer2.ui.u2be_2.u2bf_2,
        com.google.android.exoplayer2.ui.u2be_2.u2bd_2 {
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_SHOW_DEFAULT_ARTWORK = "extra_show_default_artwork";
    private static final String KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters";
    private static final String KEY_WINDOW = "window";
    private static final String KEY_POSITION = "position";
    private static final String KEY_AUTO_PLAY = "auto_play";
    private static final String TAG = "PlayerActivity";
    /**
     * Both factories are static, so one instance is shared by every PlayerActivity in the process.
     */
    private static u2ce_2.u2bb_2 dataSourceFactory;
    private static ufe73_2.u2bc_2 httpDataSourceFactory;
    private u2bbufe76_2 player;
    private u2c6_2 trackSelector;
    private u2c6_2.u2bd_2 trackSelectorParameters;
    private u1d62_2 mediaSource;
    private String mediaUrl;
    private PlayerView playerView;
    private boolean startAutoPlay;
    private int startWindow;
    private long startPosition;
    private boolean m_bKeepScreen;
    private long exitTime;

    private void RequestedOrientation(boolean bLandscape) {
        setRequestedOrientation(bLandscape
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private u2ce_2.u2bb_2 buildDataSourceFactory() {
        // This is built once and then reused. createMediaSource reads the static field directly,
        // so this must run first.
        if (dataSourceFactory == null)
            dataSourceFactory =
                    new u1d4e_2(getApplicationContext(), getHttpDataSourceFactory());
        return dataSourceFactory;
    }

    private u2bbu2071_2 buildRenderersFactory(boolean preferExtensionDecoders) {
        int extensionRendererMode = 0;
        return new u2d1_2(getApplicationContext())
                .ˊ(extensionRendererMode);
    }

    /**
     * A window of -1 marks "no saved position". The position is set to one above Long.MIN_VALUE
     * and is only read when the window is not -1.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
        startWindow = -1;
        startPosition = -9223372036854775807L;
    }

    private u1d62_2 createMediaSource(Uri uri) {
        // Only types 2 and 3 are handled. Any other type throws, which ends initializePlayer
        // before a player exists.
        int type = u2cau2ca_2.ʻˎ(uri, "");
        switch (type) {
            case 2:
                return new HlsMediaSource.Factory(dataSourceFactory)
                        .ʻ(u674u674_2.ʼ(uri));
            case 3:
                return new u2c6u2c6_2.u2bc_2(dataSourceFactory).ʻ(u674u674_2.ʼ(uri));
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * This is synchronized so the cookie handler and the factory are set up only once. The first
     * call replaces the process-wide default CookieHandler.
     */
    private static synchronized ufe73_2.u2bc_2 getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            // Outside DEBUG builds, the proxy is read only when this runs. Later changes do not
            // reach the cached factory until the process restarts.
            httpDataSourceFactory = Util.DEBUG
                    ? new u1d54_2.u2bc_2().ʾ(UpdateService.UA)
                    : new u1d54_2.u2bc_2().ʾ(UpdateService.UA).ʽ(ProxyUtils.getProxy());
        }
        return httpDataSourceFactory;
    }

    private void initializePlayer() {
        // A new player is built only when none exists. The seek and the following two calls run on
        // every invocation.
        if (player == null) {
            mediaSource = createMediaSource(Uri.parse(mediaUrl));
            u2bbu2071_2 renderersFactory = buildRenderersFactory(false);
            trackSelector = new u2c6_2(this);
            trackSelector.ˈˈ(trackSelectorParameters);
            player = new u2bbufe76_2.u2bc_2(this, renderersFactory)
                    .ﹶ(trackSelector).ﹳ();
            player.ˏ(new PlayerEventListener());
            player.ʼﾞ(ufe73ufe73.u2be_2.ˆ, true);
            player.ˆ(startAutoPlay);
            player.ʽˆ(2);
            playerView.setPlayer(player);
        }
        // A window of -1 means no saved position, so no seek happens and the second argument
        // becomes true.
        boolean haveStartPosition = startWindow != -1;
        if (haveStartPosition) player.ᵎ(startWindow, startPosition);
        player.ʽʻ(mediaSource, !haveStartPosition);
        player.ʼ();
    }

    private static boolean isBehindLiveWindow(u5d9_2 e) {
        if (e.ʽ != 0) return false;
        Throwable cause = e.ˉ();
        // This walks the whole cause chain, so a match at any depth counts.
        while (cause != null) {
            if (cause instanceof u2bc_2) return true;
            cause = cause.getCause();
        }
        return false;
    }

    private void releasePlayer() {
        if (player != null) {
            // The state is saved before release so the next initializePlayer resumes from the same
            // point. Nulling the fields lets onResume build a new player.
            updateTrackSelectorParameters();
            updateStartPosition();
            player.ʼᵢ();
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
            startAutoPlay = player.ﾞ();
            startWindow = player.ˊˊ();
            // A negative position is clamped to 0.
            startPosition = Math.max(0, player.ـ());
        }
    }

    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.ᵔ();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets the key first. The activity only handles it if the view does not.
        return playerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        long current = Util.rnow();
        // A second press within 2000 ms exits. With the first press at 10000, a press at 11500
        // exits, while a press at 12500 shows the toast again and restarts the window.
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
        // This must precede createMediaSource, which reads the static field.
        dataSourceFactory = buildDataSourceFactory();
        RequestedOrientation(Util.isLandScape(this));
        setContentView(R.layout.player_activity);
        Intent intent = getIntent();
        mediaUrl = intent.getStringExtra(EXTRA_URL);
        playerView = findViewById(R.id.player_view);
        // The keep-screen flag is the inverse of the extra. Only when the extra is true are the
        // artwork and the flag (false) applied here. Otherwise the flag starts true and is first
        // applied by the long-press toggle.
        if (!(m_bKeepScreen = !intent.getBooleanExtra(EXTRA_SHOW_DEFAULT_ARTWORK, false))) {
            playerView.setDefaultArtwork(u1427.u2c6_2.ʻ(getResources(), R.drawable.bg_soh, getTheme()));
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
        error.setBackgroundColor(Color.argb(128, 128, 128, 128));
        error.setTextColor(Color.WHITE);
        error.setTextSize(18f);
        // Restored state takes priority over defaults.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS);
            startAutoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY);
            startWindow = savedInstanceState.getInt(KEY_WINDOW);
            startPosition = savedInstanceState.getLong(KEY_POSITION);
        } else {
            trackSelectorParameters = new u2c6_2.u2be_2(this).ʻ();
            clearStartPosition();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            playerView.ᴵᴵ();
        }
        // The player is released after the view's teardown call.
        releasePlayer();
    }

    @Override
    public void onFullScreenModeChanged(boolean bLandscape) {
        RequestedOrientation(bLandscape);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The current player and saved position are dropped, so the next onResume builds a fresh
        // player from the start.
        releasePlayer();
        clearStartPosition();
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a launch pad, an error message is shown and no player is ever created. Other
        // methods tolerate a null player.
        if (!AppManager.hasLaunchPad()) {
            playerView.setCustomErrorMessage(getString(R.string.reopen));
        } else {
            // Resuming after a pause keeps the existing player.
            if (player == null) {
                initializePlayer();
                if (playerView != null) {
                    playerView.ʻʻ();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The latest state is pulled from the player before it is written. With no player, the
        // last saved values are written instead.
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

    /**
     * Every callback except the first two forwards its arguments unchanged to u2bbu5d9_2.
     */
    private class PlayerEventListener implements u2bbu2d1_2.u2bc_2 {
        @Override
        public void onPlayerError(u5d9_2 e) {
            // Restart playback when it has fallen behind the live window
            if (isBehindLiveWindow(e)) {
                player.ʻˉ();
                player.ʼ();
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
        }

        @Override
        public void onEvents(u2bbu2d1_2 player, u2bbu2d1_2.u2bd_2 events) {
            u2bbu5d9_2.ʻ(this, player, events);
        }

        @Override
        public void onTimelineChanged(u2bcu2bd_2 timeline, int reason) {
            u2bbu5d9_2.ᵎ(this, timeline, reason);
        }

        @Deprecated
        @Override
        public void onTimelineChanged(u2bcu2bd_2 timeline, Object manifest, int reason) {
            u2bbu5d9_2.ᵔ(this, timeline, manifest, reason);
        }

        @Override
        public void onMediaItemTransition(u674u674_2 mediaItem, int reason) {
            u2bbu5d9_2.ˈ(this, mediaItem, reason);
        }

        @Override
        public void onStaticMetadataChanged(List metadataList) {
            u2bbu5d9_2.ᴵ(this, metadataList);
        }

        @Override
        public void onTracksChanged(u1d54u1d54_2 trackGroups, u2cf_2 trackSelections) {
            u2bbu5d9_2.ᵢ(this, trackGroups, trackSelections);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            u2bbu5d9_2.ʾ(this, isLoading);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            u2bbu5d9_2.ʿ(this, isPlaying);
        }

        @Override
        public void onExperimentalSleepingForOffloadChanged(boolean sleepingForOffload) {
            u2bbu5d9_2.ʽ(this, sleepingForOffload);
        }

        @Override
        @Deprecated
        public void onLoadingChanged(boolean isLoading) {
            u2bbu5d9_2.ˆ(this, isLoading);
        }

        @Override
        @Deprecated
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            u2bbu5d9_2.ˑ(this, playWhenReady, playbackState);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            u2bbu5d9_2.ـ(this, repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            u2bbu5d9_2.ᐧ(this, shuffleModeEnabled);
        }

        @Override
        public void onPlaybackParametersChanged(u2bbu2ce_2 playbackParameters) {
            u2bbu5d9_2.ˊ(this, playbackParameters);
        }

        @Override
        public void onExperimentalOffloadSchedulingEnabledChanged(boolean offloadSchedulingEnabled) {
        u2bbu5d9_2.ʼ(this, offloadSchedulingEnabled);
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        u2bbu5d9_2.ˉ(this, playWhenReady, reason);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            u2bbu5d9_2.י(this, reason);
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            u2bbu5d9_2.ˎ(this, playbackSuppressionReason);
        }

        @Override
        @Deprecated
        public void onSeekProcessed() {
            u2bbu5d9_2.ٴ(this);
        }
    }

    private class PlayerErrorMessageProvider implements u2ca_2<u5d9_2> {
        @Override
        public Pair<Integer, String> getErrorMessage(u5d9_2 e) {
            String errorString = getString(R.string.error_generic);
            // Only this case with a matching cause gets a specific message. Everything else falls
            // back to the generic text.
            if (e.ʽ == 1) {
                Exception cause = e.ˈ();
                if (cause instanceof u2bbu2c8.u5d9_2.u2bb_2) {
                    u2bbu2c8.u5d9_2.u2bb_2 decoderInitializationException = (u2bbu2c8.u5d9_2.u2bb_2) cause;
                    u2bbu2c8.u2d1_2 decoderInfo = decoderInitializationException.ʿ;
                    if (decoderInfo == null) {
                        if (decoderInitializationException.getCause() instanceof u2bbu2c8.u1d62_2.u2bd_2) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.ʾ) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.ʽ);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.ʽ);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder, decoderInfo.ʻ);
                    }
                }
            }
            // The first element is always 0.
            return Pair.create(0, errorString);
        }
    }
}
