/*
 * Drives the channel cards and the stream player through the whole app under Robolectric, starting
 * from the browser that AppHarness launches. Each test opens screens through start or
 * cardsFromTheMenu, which record their controllers so tearDown can close them; the first recorded
 * controller is always the browser whenever cardsFromTheMenu was used. Streams come from a local
 * WebServer on a temporary folder, reached by appending host names to the proxy engine's host
 * setting. Key input goes through press, and assertFocus checks focus, colour and scale of the
 * four cards after letting the transition finish.
 */
package com.zalvitia.fgv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.MimeTypes;
import com.icecream.R;
import com.zalvitia.fgv.service.Proxy;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.WebServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    /**
     * Key codes for the moves tables; each row of a table is a key and the card index expected to
     * hold focus afterwards.
     */
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // Closes in reverse order, so the screens opened from the browser go before the browser,
        // which cardsFromTheMenu always records first.
        for (int i = controllers.size() - 1; i >= 0; i--) controllers.get(i).pause().stop().destroy();
    }

    @Test
    public void cardsFromTheMenuFollowTheDpadOpenThePlayerAndKeepTheChoice() throws Exception {
        CardActivity cards = cardsFromTheMenu();
        assertFocus(cards, 0);
        // portrait 2 x 2: left/right wrap over all four, up/down swap rows
        int[][] moves = {{RIGHT, 1}, {DOWN, 3}, {RIGHT, 0}, {LEFT, 3}, {UP, 1}};
        for (int[] move : moves) {
            press(cards, move[0]);
            assertFocus(cards, move[1]);
        }
        press(cards, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent play = shadowOf(cards).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // Focus ends on card 1, so this is the second card's stream, not the one at index 0.
        assertEquals("http://cnhls.ntdtv.com/cn/live400/first.m3u8", play.getStringExtra(PlayerActivity.EXTRA_URL));
        assertFalse(play.getBooleanExtra(PlayerActivity.EXTRA_SHOW_DEFAULT_ARTWORK, true));
        // Destroying the card screen is what stores the choice; the browser stays, so the next
        // cardsFromTheMenu skips the launch and the new screen opens on card 1.
        controllers.remove(controllers.size() - 1).pause().stop().destroy();
        assertEquals(1, ((MyApp) cards.getApplication()).m_sp.getInt("player_selection", -1));
        assertFocus(cardsFromTheMenu(), 1);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeCardsAreOneRowAndATouchPlaysTheTouchedCard() {
        ((MyApp) RuntimeEnvironment.getApplication()).m_sp.edit().putInt("player_selection", 1).apply();
        // No browser here: the card screen is the only controller, which is why index 0 is removed
        // below.
        CardActivity cards = start(CardActivity.class, null);
        assertFocus(cards, 1);
        // In one row, up and down step through the cards and wrap: 1 to 0, 0 to 3, 3 to 0.
        int[][] moves = {{UP, 0}, {UP, 3}, {DOWN, 0}};
        for (int[] move : moves) {
            press(cards, move[0]);
            assertFocus(cards, move[1]);
        }
        // A single ACTION_DOWN at (5, 5) inside the audio card both moves focus there and starts
        // its player.
        cards.findViewById(R.id.cardSoh).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFocus(cards, 3);
        Intent play = shadowOf(cards).getNextStartedActivity();
        assertEquals("http://radio.soundofhope.org/soh-live-8k", play.getStringExtra(PlayerActivity.EXTRA_URL));
        assertTrue(play.getBooleanExtra(PlayerActivity.EXTRA_SHOW_DEFAULT_ARTWORK, false));
        controllers.remove(0).pause().stop().destroy();
        assertEquals(3, ((MyApp) cards.getApplication()).m_sp.getInt("player_selection", -1));
    }

    @Test
    public void playerPlaysTheCardStreamThroughTheProxy() throws Exception {
        // The first card's stream: a playlist and one AAC segment, on a server that only the proxy
        // engine's host setting names cnhls.ntdtv.com.
        File dir = tmp.newFolder("cn", "live150");
        Files.write(new File(dir, "first.m3u8").toPath(),
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg0.aac\n#EXT-X-ENDLIST\n".getBytes());
        Files.write(new File(dir, "seg0.aac").toPath(), adts(90));
        Files.write(new File(tmp.getRoot(), "soh-live-8k").toPath(), wav(16000)); // the audio card's plain file
        WebServer streams = new WebServer(tmp.getRoot(), 0);
        streams.start();
        // The browser's WebView set the JVM-wide proxy; without it only the player's own proxy
        // setting can reach the stream.
        String jvmProxy = null;
        try {
            CardActivity cards = cardsFromTheMenu();
            // Appends to the host list AppHarness.web() set, so the app's own server names still
            // resolve.
            System.setProperty(Proxy.HOSTS_PROPERTY, System.getProperty(Proxy.HOSTS_PROPERTY)
                    + ",cnhls.ntdtv.com=127.0.0.1:" + streams.getPort()
                    + ",radio.soundofhope.org=127.0.0.1:" + streams.getPort());
            // Keeps the old value so the finally block can put it back for later tests.
            jvmProxy = System.clearProperty("http.proxyHost");
            // Must run after the host setting changes and before the player starts, so the new
            // factories are built against the current proxy.
            freshProcess();
            press(cards, KeyEvent.KEYCODE_DPAD_CENTER);
            ActivityController<PlayerActivity> pc = Robolectric.buildActivity(PlayerActivity.class,
                    shadowOf(cards).getNextStartedActivity()).setup();
            controllers.add(pc);
            SimpleExoPlayer player = playerOf(pc.get());
            assertTrue(AppHarness.runUntil(() -> player.getCurrentTrackGroups().length > 0, 30000));
            assertEquals(MimeTypes.AUDIO_AAC, player.getCurrentTrackGroups().get(0).getFormat(0).sampleMimeType);
            // The playlist ends with EXT-X-ENDLIST and one 2.0 s segment, so the player reports
            // 2000 ms.
            assertEquals(2000, player.getDuration());

            // position, play/pause and track parameters survive recreation
            player.setPlayWhenReady(false);
            // Paused at 1000 ms with a 64000 bit/s audio cap; recreation must bring back all three
            // on a new player instance.
            player.seekTo(1000);
            DefaultTrackSelector selector = (DefaultTrackSelector) player.getTrackSelector();
            selector.setParameters(selector.buildUponParameters().setMaxAudioBitrate(64000));
            pc.recreate();
            PlayerActivity act = pc.get();
            SimpleExoPlayer again = playerOf(act);
            assertNotSame(player, again);
            assertFalse(again.getPlayWhenReady());
            assertEquals(1000, again.getCurrentPosition());
            assertEquals(64000, ((DefaultTrackSelector) again.getTrackSelector()).getParameters().maxAudioBitrate);

            // long press on the lock button toggles keeping the screen on
            View lock = act.findViewById(R.id.exo_lock);
            View frame = (View) act.findViewById(R.id.player_view).getParent();
            lock.performLongClick();
            assertFalse(frame.getKeepScreenOn());
            assertEquals(act.getString(R.string.keepscreen_off), ShadowToast.getTextOfLatestToast());
            lock.performLongClick();
            assertTrue(frame.getKeepScreenOn());
            assertEquals(act.getString(R.string.keepscreen_on), ShadowToast.getTextOfLatestToast());

            // back leaves only when pressed again within 2 s
            press(act, KeyEvent.KEYCODE_BACK);
            assertEquals(act.getString(R.string.press_again), ShadowToast.getTextOfLatestToast());
            // 2.5 s passes the 2 s window, so the next press counts as a first press again and
            // only shows the toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            press(act, KeyEvent.KEYCODE_BACK);
            assertFalse(act.isFinishing());
            // This press is 1.5 s after the last one, inside the window, so the activity finishes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            press(act, KeyEvent.KEYCODE_BACK);
            assertTrue(act.isFinishing());

            // the second card's stream is not there: the server's 404 shows as the generic error
            press(cards, RIGHT);
            press(cards, KeyEvent.KEYCODE_DPAD_CENTER);
            PlayerActivity failing = start(PlayerActivity.class, shadowOf(cards).getNextStartedActivity());
            TextView error = failing.findViewById(R.id.exo_error_message);
            assertTrue(AppHarness.runUntil(() -> error.getVisibility() == View.VISIBLE, 30000));
            assertEquals(failing.getString(R.string.error_generic), error.getText().toString());

            // the audio card's stream is progressive, not HLS; the running player takes it as a new intent
            press(cards, DOWN);
            press(cards, KeyEvent.KEYCODE_DPAD_CENTER);
            // The last controller is the failing player's; the audio card's URL goes to that same
            // activity, which is why its player is read from failing.
            controllers.get(controllers.size() - 1).pause().newIntent(shadowOf(cards).getNextStartedActivity()).resume();
            SimpleExoPlayer audio = playerOf(failing);
            assertTrue(AppHarness.runUntil(() -> audio.getCurrentTrackGroups().length > 0, 30000));
            assertEquals(MimeTypes.AUDIO_RAW, audio.getCurrentTrackGroups().get(0).getFormat(0).sampleMimeType);
            // wav(16000) holds 16,000 data bytes at 16,000 bytes a second: one second, 1000 ms.
            assertEquals(1000, audio.getDuration());
        } finally {
            if (jvmProxy != null) System.setProperty("http.proxyHost", jvmProxy);
            streams.stop();
        }
    }

    @Test
    public void withoutTheBrowserThePlayerAsksToReopenAndNamesDecoderErrors() throws Exception {
        // Started directly, without the browser ever running, so no player is made and the reopen
        // text shows instead.
        PlayerActivity act = start(PlayerActivity.class, new Intent()
                .putExtra(PlayerActivity.EXTRA_URL, "http://cnhls.ntdtv.com/cn/live150/first.m3u8"));
        StyledPlayerView view = act.findViewById(R.id.player_view);
        assertNull(view.getPlayer());
        TextView error = act.findViewById(R.id.exo_error_message);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(act.getString(R.string.reopen), error.getText().toString());

        // The view's error text provider is private; reading it lets each decoder failure be
        // mapped without playing anything.
        Field field = StyledPlayerView.class.getDeclaredField("errorMessageProvider");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        ErrorMessageProvider<ExoPlaybackException> messages = (ErrorMessageProvider<ExoPlaybackException>) field.get(view);
        Format aac = new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).build();
        Constructor<MediaCodecUtil.DecoderQueryException> query =
                MediaCodecUtil.DecoderQueryException.class.getDeclaredConstructor(Throwable.class);
        query.setAccessible(true);
        MediaCodecInfo codec = MediaCodecInfo.newInstance("c2.test.aac", MimeTypes.AUDIO_AAC, MimeTypes.AUDIO_AAC,
                null, false, false, false, false, false);
        // Expected mapping: a query failure cause gives the querying text; no codec with the
        // secure flag gives the secure text with the MIME type; no codec without it gives the
        // no-decoder text; a named codec gives the instantiating text with its name; anything else
        // is generic.
        assertEquals(act.getString(R.string.error_querying_decoders), text(messages,
                new DecoderInitializationException(aac, query.newInstance(new RuntimeException()), false, 0)));
        assertEquals(act.getString(R.string.error_no_secure_decoder, MimeTypes.AUDIO_AAC),
                text(messages, new DecoderInitializationException(aac, null, true, 0)));
        assertEquals(act.getString(R.string.error_no_decoder, MimeTypes.AUDIO_AAC),
                text(messages, new DecoderInitializationException(aac, null, false, 0)));
        assertEquals(act.getString(R.string.error_instantiating_decoder, "c2.test.aac"),
                text(messages, new DecoderInitializationException(aac, new RuntimeException(), false, codec)));
        assertEquals(act.getString(R.string.error_generic), text(messages, new IllegalStateException()));
    }

    private static String text(ErrorMessageProvider<ExoPlaybackException> messages, Exception rendererError) {
        // Wraps the error as a renderer failure, the form the provider receives from the player,
        // and keeps only the message string.
        Pair<Integer, String> message = messages.getErrorMessage(ExoPlaybackException.createForRenderer(rendererError));
        return message.second;
    }

    /** The browser up (its VPN notice closed), then the channel button of its menu. */
    private CardActivity cardsFromTheMenu() throws Exception {
        LaunchPad pad;
        // Only the first call launches the app and dismisses its first alert with the negative
        // button; later calls reuse the running browser.
        if (controllers.isEmpty()) {
            controllers.add(AppHarness.launch());
            assertTrue(AppHarness.runUntil(() -> AppHarness.alert() != null, 60000));
            AppHarness.alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        pad = (LaunchPad) controllers.get(0).get();
        // Waits for the browser's URL field, which shows the main screen is in place before its
        // menu is used.
        assertTrue(AppHarness.runUntil(() -> pad.findViewById(R.id.metUrl) != null, 20000));
        click(pad, R.string.menu);
        click(pad, R.string.channels);
        return start(CardActivity.class, shadowOf(pad).getNextStartedActivity());
    }

    /** Clicks the shown button with that text. */
    private static void click(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Throws if no shown view contains that text; the first match is clicked.
        found.get(0).performClick();
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs the full start to a visible, resumed screen; the controller is recorded for
        // tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static void press(Activity activity, int key) {
        // A full down and up pair, since some handlers act only on the release.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, key, 0));
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, key, 0));
    }

    private static void assertFocus(CardActivity cards, int index) {
        // Lets the focus scale animation end before scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the scale transition
        int[] ids = {R.id.cardXtr01, R.id.cardXtr02, R.id.cardXtr03, R.id.cardSoh};
        // Exactly one card, the given index, must be focused, orange and scaled to 1.1; the other
        // three must be gray at scale 1.
        for (int i = 0; i < 4; i++) {
            CardView card = cards.findViewById(ids[i]);
            boolean on = i == index;
            assertEquals("card " + i, on, card.isFocused());
            assertEquals(cards.getResources().getColor(on ? android.R.color.holo_orange_dark : R.color.gray),
                    card.getCardBackgroundColor().getDefaultColor());
            assertEquals(on ? 1.1f : 1f, card.getScaleX(), 0.001f);
        }
    }

    private static SimpleExoPlayer playerOf(PlayerActivity act) {
        // Null when the activity made no player, as in the no-browser test.
        return (SimpleExoPlayer) ((StyledPlayerView) act.findViewById(R.id.player_view)).getPlayer();
    }

    /** The player's data source factories are per process; a new process reads today's proxy port. */
    private static void freshProcess() throws Exception {
        // Clearing both static factories makes the next player build them again, reading the proxy
        // port now in effect.
        for (String name : new String[]{"dataSourceFactory", "httpDataSourceFactory"}) {
            Field field = PlayerActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A silent WAV file: 16-bit mono PCM at 8 kHz (16,000 bytes a second). */
    private static byte[] wav(int dataBytes) {
        // 44 header bytes plus the data; the RIFF size counts everything after its own 8 bytes,
        // hence 36 + data.
        ByteBuffer wav = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
        return wav.array();
    }

    /** n ADTS frames (AAC LC, 44.1 kHz, mono) with silent-sized payloads. */
    private static byte[] adts(int n) {
        // Each frame is a 7-byte header followed by 10 payload bytes, 17 in all.
        int length = 7 + 10;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            // The 17-byte frame length is split over three header bytes: its top bits, the next
            // eight, and the low three shifted up by five.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) (0x40 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC}, 0, 7);
            out.write(new byte[10], 0, 10);
        }
        return out.toByteArray();
    }
}
