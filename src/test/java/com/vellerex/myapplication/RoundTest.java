/*
 * Drives whole practice rounds through MainActivity's widgets while Robolectric shadows stand in
 * for the mic, the speaker and the beep players. Each round runs on the activity's readThread
 * looper; finishRound idles that looper on a helper thread while the test thread idles the main
 * looper, so the round's UI posts run and the word it shows is captured before it is cleared. The
 * tests then compare the bytes the Mic handed out with the recorded file and with what AudioTrack
 * played. Private activity state is read and set through the reflective field helper.
 */
package com.vellerex.myapplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Practice rounds driven through the screen. The speaker, the mic and the beeps are Robolectric's
 * shadows: the beeps get a 50 ms duration, the mic gives loudFrames loud frames then silence, and
 * what AudioTrack plays is collected.
 */
@RunWith(RobolectricTestRunner.class)
public class RoundTest {
    private static final int LOUD_FRAMES = 3;

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Called from whatever thread writes to an AudioTrack, so writes are locked on played.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
        synchronized (played) {
            played.write(bytes, 0, bytes.length);
        }
    };
    /**
     * Tests that need another mic replace this field and also re-register it, because setUp
     * registered the old instance.
     */
    private Mic mic = new Mic(LOUD_FRAMES);
    private MainActivity activity;
    private String shownText = "";

    /**
     * The shadow mic: per recorder, loudFrames reads repeating the voice bytes (by default each
     * byte 100), then silence; keeps all it gave. Each read first waits for the gate.
     */
    static class Mic implements ShadowAudioRecord.AudioRecordSourceProvider {
        /**
         * Keyed by identity, so separate recorders are counted apart whatever their equals does.
         */
        final Map<AudioRecord, Integer> reads = new IdentityHashMap<>();
        final ByteArrayOutputStream given = new ByteArrayOutputStream();
        final int loudFrames;
        final byte[] voice;
        /**
         * A zero-count latch never blocks; a test swaps in a count of one to hold every read until
         * it counts down.
         */
        CountDownLatch gate = new CountDownLatch(0);

        Mic(int loudFrames, byte... voice) {
            this.loudFrames = loudFrames;
            this.voice = voice.length > 0 ? voice : new byte[] {100};
        }

        @Override
        public synchronized ShadowAudioRecord.AudioRecordSource get(AudioRecord recorder) {
            // read is this recorder's 1-based call count; calls 1 to loudFrames give voice and
            // later calls give zeros, so with LOUD_FRAMES 3 the fourth call is silent.
            int read = reads.merge(recorder, 1, Integer::sum);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    for (int i = 0; i < size; i++) {
                        buffer[offset + i] = read <= loudFrames ? voice[i % voice.length] : 0;
                    }
                    // given keeps every byte handed out, in order, so tests can compare it with
                    // the recorded file and with playback.
                    given.write(buffer, offset, size);
                    return size;
                }
            };
        }

        synchronized int recorders() {
            return reads.size();
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        // The mic and speaker are registered before the activity is built, so its recorders and
        // tracks use them from the first round.
        ShadowAudioRecord.setSourceProvider(mic);
        ShadowAudioTrack.addAudioDataListener(speaker);
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        // These shadow registrations are static, so they are removed here to keep them out of
        // later tests.
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int buttonImage() {
        return shadowOf(((CircleButton) activity.findViewById(R.id.view)).getDrawable()).getCreatedFromResId();
    }

    /** Lets the round on readThread finish, keeping the text it showed, then runs its UI posts. */
    private void finishRound() throws Exception {
        Looper read = ((HandlerThread) field(activity, "readThread")).getLooper();
        TextView word = activity.findViewById(R.id.tvWORD);
        // The read looper is idled on a helper thread so the round runs there, leaving this thread
        // free to idle the main looper for the round's UI posts.
        Thread round = new Thread(() -> shadowOf(read).idle());
        round.start();
        while (round.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            // The round clears the word when it ends, so the last non-empty text is saved while
            // the round is still running.
            if (word.getText().length() > 0) {
                shownText = word.getText().toString();
            }
            // Joining for 5 ms at a time keeps polling the main looper until the round thread
            // ends.
            round.join(5);
        }
        // One more idle runs the UI posts made as the round ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void oneRound() throws Exception {
        // Automatic repeat starts checked, so this click turns it off and the press below runs a
        // single round.
        click(R.id.checkbox1); // one time only
        click(R.id.view);
        finishRound();
    }

    @Test
    public void wordRoundPlaysClipRecordsAndPlaysBack() throws Exception {
        double thresholdBefore = field(activity, "PowThreshold");

        oneRound();

        // The captured word must name a clip in the word folder, and that clip is what was played
        // first.
        assertTrue(Arrays.asList(activity.getAssets().list("Pcm16bit22050FsWord")).contains(shownText));
        byte[] clip;
        try (InputStream in = activity.getAssets().open("Pcm16bit22050FsWord/" + shownText)) {
            clip = in.readAllBytes();
        }
        byte[] recorded = Files.readAllBytes(new File((String) field(activity, "mFileName")).toPath());
        assertArrayEquals(mic.given.toByteArray(), recorded);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(clip);
        expected.write(recorded);
        // Playback must be exactly the clip followed by the recording, byte for byte.
        assertArrayEquals(expected.toByteArray(), played.toByteArray());
        assertNotEquals(thresholdBefore, (double) field(activity, "PowThreshold"), 0.0);
        assertEquals("", ((TextView) activity.findViewById(R.id.tvWORD)).getText().toString());
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
    }

    @Test
    public void sentenceRoundShowsASentence() throws Exception {
        click(R.id.radioSentence);
        oneRound();

        assertTrue(Arrays.asList(activity.getAssets().list("Pcm16bit22050FsSentence")).contains(shownText));
    }

    @Test
    public void blankRoundRecordsAtLeastThreeSecondsWithoutClip() throws Exception {
        click(R.id.radioBlank);
        NumberPicker minTime = activity.findViewById(R.id.numberPicker2);
        // The default minimum-time index must display 3.0 s.
        assertEquals("3.0", minTime.getDisplayedValues()[minTime.getValue()]);

        oneRound();

        assertEquals("", shownText);
        assertArrayEquals(mic.given.toByteArray(), played.toByteArray());
        // At 22050 samples per second of 2 bytes each, 3 s is 132300 bytes.
        assertTrue(mic.given.size() >= 3 * 22050 * 2);
        assertEquals(R.drawable.record, buttonImage());
    }

    @Test
    public void automaticRepeatRunsUntilSecondPress() throws Exception {
        // Automatic repeat is left checked here, so a second round should follow on its own.
        click(R.id.view);
        finishRound();
        assertEquals(1, mic.recorders());

        // Advancing the main clock by 100 ms lets the next round be scheduled; the loop then waits
        // up to 10 s of real time for its recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long deadline = System.currentTimeMillis() + 10000;
        while (mic.recorders() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertEquals(2, mic.recorders());
        click(R.id.view);
        // The second press must switch the image to play straight away, before the round has
        // ended.
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
        finishRound();
        // Rounds are finished and the clock advanced by 1 s in between, so any round still pending
        // would have opened a third recorder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        finishRound();

        assertEquals(2, mic.recorders());
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
    }

    @Test
    public void repetitionsRepeatEachDrawAndRedrawIdsBeyondTheList() throws Exception {
        NumberPicker repeat = activity.findViewById(R.id.numberPicker);
        repeat.setValue(3);
        // setValue alone does not call the listener, so the change from 1 to 3 repetitions is
        // delivered by hand.
        shadowOf(repeat).getOnValueChangeListener().onValueChange(repeat, 1, 3);
        click(R.id.radioWord);
        int words = activity.getAssets().list("Pcm16bit22050FsWord").length;
        Field old = MainActivity.class.getDeclaredField("iFidOld");
        old.setAccessible(true);
        // An index equal to the list length points one past the last clip.
        old.setInt(activity, words); // an id beyond the list

        int[] draws = new int[60];
        for (int i = 0; i < draws.length; i++) {
            draws[i] = activity.drawOneFileId();
        }
        // The first draw must be back inside the list, so the out-of-range id was not reused.
        assertTrue(draws[0] < words);
        boolean newItemDrawn = false;
        // With 3 repetitions the draws come in equal triples, and at least one triple must differ
        // from the first.
        for (int i = 0; i < draws.length; i += 3) {
            assertEquals(draws[i], draws[i + 1]);
            assertEquals(draws[i], draws[i + 2]);
            newItemDrawn |= draws[i] != draws[0];
        }
        assertTrue(newItemDrawn);
    }

    @Test
    public void longerMinimumTimeRecordsLonger() throws Exception {
        // An all-silent mic leaves the minimum time as the only thing that sets the length of a
        // round.
        mic = new Mic(0);
        ShadowAudioRecord.setSourceProvider(mic);
        click(R.id.radioBlank);
        click(R.id.checkbox1);
        NumberPicker minTime = activity.findViewById(R.id.numberPicker2);
        NumberPicker.OnValueChangeListener listener = shadowOf(minTime).getOnValueChangeListener();

        // Picker indexes 0 and 8 show 1.0 s and 5.0 s, as noted beside each call.
        listener.onValueChange(minTime, 4, 0); // 1.0 s
        click(R.id.view);
        finishRound();
        int shortRound = mic.given.size();
        listener.onValueChange(minTime, 0, 8); // 5.0 s
        click(R.id.view);
        finishRound();
        // given accumulates across rounds, so the second round's share is the difference.
        int longRound = mic.given.size() - shortRound;

        assertTrue(longRound > shortRound);
    }

    @Test
    public void moderateVoiceKeepsRecordingUntilItFades() throws Exception {
        int bytesPerSecond = 22050 * 2;
        int bufferSize = field(activity, "bufferSize");
        // The voice lasts a whole number of reads covering at most 3 s, so more than 3 s given
        // shows recording continued into the silence after it.
        mic = new Mic(3 * bytesPerSecond / bufferSize, (byte) 0x00, (byte) 0x0A); // samples of 2560
        ShadowAudioRecord.setSourceProvider(mic);
        click(R.id.radioBlank);
        NumberPicker minTime = activity.findViewById(R.id.numberPicker2);
        shadowOf(minTime).getOnValueChangeListener().onValueChange(minTime, 4, 0); // 1.0 s

        oneRound();

        assertTrue(mic.given.size() > 3 * bytesPerSecond);
    }

    @Test
    public void roundWithoutTempFileEndsWithoutRecording() throws Exception {
        File alarms = new File((String) field(activity, "mFileName")).getParentFile();
        // The folder must be emptied before delete() can remove it.
        for (File file : alarms.listFiles()) {
            file.delete();
        }
        assertTrue(alarms.delete()); // storage gone

        oneRound();

        // Without the folder no recorder is opened, and the button returns to play.
        assertEquals(0, mic.recorders());
        assertEquals(android.R.drawable.ic_media_play, buttonImage());
        // Restoring the folder must let the next press record normally.
        assertTrue(alarms.mkdirs());
        click(R.id.view);
        finishRound();
        assertEquals(1, mic.recorders());
    }

    @Test
    public void backDuringRoundStopsTheMicAndReleasesTheBeeps() throws Exception {
        // A voice that never ends, behind a closed gate, holds the first read blocked inside the
        // round.
        mic = new Mic(Integer.MAX_VALUE);
        mic.gate = new CountDownLatch(1);
        ShadowAudioRecord.setSourceProvider(mic);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        HandlerThread readThread = field(activity, "readThread");
        click(R.id.radioBlank);
        click(R.id.view);
        Thread round = new Thread(() -> shadowOf(readThread.getLooper()).idle());
        round.start();
        // Waiting for a recorder shows the round has reached its first read before teardown
        // begins.
        while (mic.recorders() == 0) {
            Thread.sleep(5);
        }

        controller.pause().stop().destroy();
        // Opening the gate only after destroy lets the blocked read finish into an already stopped
        // round.
        mic.gate.countDown();
        readThread.join(5000);

        // Exactly one buffer was handed out, so no read started after teardown.
        assertEquals((int) field(activity, "bufferSize"), mic.given.size());
        // Both beep players must have reached END, the released state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(activity, "BeepRecording")).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) field(activity, "BeepPlayback")).getState());
    }
}
