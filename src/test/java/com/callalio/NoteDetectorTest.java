/*
 * Runs the whole detector against a simulated microphone and reads what reached the game from
 * UnityPlayer's message list. setUp installs one sine source whose tone the test thread changes
 * through static volatile fields. play waits on that source's read count while idling the main
 * looper, then parses the new messages into keys. MainAPI is a shared singleton, so tests undo the
 * flags they set, tearDown stops both detection and recording, and newDetector clears
 * NoteDetector's instance by reflection.
 */
package com.callalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each job as the game starts it, behind MainAPI's package check: the detector is initialized
 * through NoteDetectorBridge, and the microphone plays a sine tone.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteDetectorTest {
    // The keys, then rms#ms;band.
    private static final Pattern MESSAGE = Pattern.compile("((?:\\d+;#)+)\\d\\.\\d+(?:E-\\d+)?#\\d+;[0-4]");
    // With the tracker's starting level 10 the threshold is 0.7, halved for expected notes.
    private static final Set<Integer> KEYS_OF_250_HZ = Set.of(30, 31, 55);
    /**
     * Under the Interpreter stub a tone of amplitude A gives spectrum A, so 0.8 clears 0.7; softer
     * tones below test the halved threshold.
     */
    private static final Set<Integer> KEYS_OF_440_HZ = Set.of(67);

    /**
     * Written by the test thread and read by the source on the recording thread, hence volatile.
     */
    private static volatile double toneHz;
    private static volatile double toneAmplitude;
    /**
     * One call to the source per read of 128 samples; play waits on it.
     */
    private static volatile int reads;
    private static final Set<Thread> readers = ConcurrentHashMap.newKeySet();

    private final MainAPI api = MainAPI.getInstance();
    private NoteDetector detector;

    @Before
    public void setUp() throws ReflectiveOperationException {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Silence and a zero count, so neither a previous test's tone nor its reads carry over.
        toneAmplitude = 0;
        reads = 0;
        // Robolectric asks the provider on each read, so one source keeps the tone's phase.
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            // Absolute sample index across reads; it sets both the sine's phase and the
            // 1024-sample window edges.
            private long sample;
            private double hz;
            private double amplitude;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, sample++) {
                    // The tone changes only between windows.
                    if (sample % 1024 == 0) {
                        hz = toneHz;
                        amplitude = toneAmplitude;
                    }
                    // sample / 16000 is seconds, and 250 Hz over a 1024-sample window is exactly
                    // 16 cycles; amplitude 0.8 peaks near 26213.
                    audioData[offsetInShorts + i] = (short) (amplitude * 32767 * Math.sin(2 * Math.PI * hz * sample / 16000));
                }
                reads++;
                readers.add(Thread.currentThread());
                try {
                    // A pause after each 1024 samples lets recognition take the windows as fed.
                    Thread.sleep(sample % 1024 == 0 ? 100 : 2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        };
        ShadowAudioRecord.setSourceProvider(record -> microphone);
        newDetector();
        assertTrue(NoteDetectorBridge.isInitSuccess);
    }

    /**
     * A new detector, as a new game has: it asks once, when created, whether the device has an
     * echo canceler.
     */
    private void newDetector() throws ReflectiveOperationException {
        // instance is private and static, so reflection clears it and the next initialization
        // builds a new detector.
        Field instance = NoteDetector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        initDetector("piano");
    }

    private void initDetector(String model) {
        // A model name with no assets leaves isInitSuccess false, as the violin case shows.
        NoteDetectorBridge.initDetector(model, UnityPlayer.currentActivity.getApplicationContext());
        // As MainAPI.initialize registers it.
        NoteDetectorBridge.registerEventListener(s -> UnityPlayer.UnitySendMessage("AndroidNoteDetector", "OnDetectionResult", s));
        detector = NoteDetector.getInstance();
        // Cleared so each test's messages start at index 0, which the tests reading get(0) rely
        // on.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        api.stopDetection();
        // Also needed because one test starts recording on its own, without detection.
        detector.stopRecording();
    }

    /**
     * Plays the tone for three windows, or a second while nothing records, running Unity's UI
     * thread, and returns the keys heard.
     */
    private Set<Integer> play(double hz, double amplitude) throws InterruptedException {
        // Only messages after this index count, so keys of earlier tones are not mixed in.
        int from = UnityPlayer.messages.size();
        toneHz = hz;
        toneAmplitude = amplitude;
        // The tone starts with the next window; a read is 128 samples.
        int until = reads + 4 * 8;
        // 32 reads of 128 samples are 4096 samples: the rest of the current window, then three
        // whole windows of the new tone; the one-second cap ends the wait when nothing reads.
        for (long end = System.currentTimeMillis() + 1000; reads < until && System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
        // Time for recognition to finish the last window and post its result before the last idle
        // delivers it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        Set<Integer> keys = new TreeSet<>();
        for (String message : UnityPlayer.messages.subList(from, UnityPlayer.messages.size())) {
            Matcher matcher = MESSAGE.matcher(message);
            // Every message in the range must match, so a "closed" sent during play fails the
            // test.
            assertTrue(message, matcher.matches());
            // Keys each end in ;#, so 30;#31;#55;# splits into 30, 31 and 55, with the trailing
            // empty piece dropped.
            for (String key : matcher.group(1).split(";#"))
                keys.add(Integer.parseInt(key));
        }
        return keys;
    }

    @Test
    public void detectionReportsTheKeysOfEachTone() throws InterruptedException {
        api.startDetection();
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
        // Only 67: keys of the 250 Hz tone are not reported again when the tone changes.
        assertEquals(KEYS_OF_440_HZ, play(440, 0.8));
        // A sine of amplitude 0.8 has rms 0.566: band 4.
        assertTrue(UnityPlayer.messages.get(0).matches(".*#0\\.56\\d*#\\d+;4"));
    }

    @Test
    public void nothingIsHeardWithoutPermissionOrWithAnUnknownModel() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        api.startDetection();
        assertEquals(Set.of(), play(250, 0.8));
        api.stopDetection();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // No violin asset exists, as AudioUtilsTest shows, so loading fails.
        initDetector("violin");
        assertFalse(NoteDetectorBridge.isInitSuccess);
        api.startDetection();
        assertEquals(Set.of(), play(250, 0.8));
        // Zero across the whole test: neither the denied permission nor the failed model ever read
        // the microphone.
        assertEquals(0, reads);
    }

    @Test
    public void stopEndsBothThreadsAndSendsClosed() throws InterruptedException {
        api.startDetection();
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
        api.stopDetection();
        assertEquals("closed", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        int readsAfterStop = reads;
        assertEquals(Set.of(), play(440, 0.8));
        assertEquals(readsAfterStop, reads);
        // Recording alone: a recognition thread would hear it.
        detector.startRecording();
        assertEquals(Set.of(), play(440, 0.8));
    }

    @Test
    public void echoCancelPutsTheAudioIntoCommunicationMode() throws Exception {
        // Robolectric's effect list gets an echo canceler, which checkIfAECAvailable then finds.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "aec", "x"));
        assertTrue(api.checkIfAECAvailable());
        // The detector from setUp was built before this effect existed, so a new one is made.
        newDetector();
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

        api.setEchoCancel(true);
        api.startDetection();
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        api.stopDetection();
        // Communication mode lasts only while detecting; stopping puts it back to normal.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
        api.setEchoCancel(false);
    }

    @Test
    public void silenceFilterSkipsQuietWindows() throws InterruptedException {
        api.setSilenceFilter(true);
        api.startDetection();
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
        // The quiet windows aren't run, so the notes never end and don't start again.
        play(250, 0.005);
        assertEquals(Set.of(), play(250, 0.8));

        api.setSilenceFilter(false);
        // Amplitude 0.005 gives rms about 0.0035, the lowest band; with the filter off these
        // windows run, the notes end, and the loud tone starts them again.
        play(250, 0.005);
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
    }

    @Test
    public void recordingOffMeansNoNewWindows() throws InterruptedException {
        api.startDetection();
        // Off right after start: the read count must not move while the tone plays.
        api.setRecordingEnabled(false);
        int readsWhileOff = reads;
        assertEquals(Set.of(), play(250, 0.8));
        assertEquals(readsWhileOff, reads);

        api.setRecordingEnabled(true);
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
    }

    @Test
    public void verboseLogsEachMessage() throws InterruptedException {
        api.setVerbose(true);
        api.startDetection();
        play(250, 0.8);
        api.setVerbose(false);
        assertEquals(UnityPlayer.messages.get(0), ShadowLog.getLogsForTag("NoteDetector").get(0).msg);
    }

    @Test
    public void assetPathReloadsTheModelsWhileDetecting() throws InterruptedException {
        File modelDir = RuntimeEnvironment.getApplication().getDir("Data", Context.MODE_PRIVATE);
        // Counted before the reload, which must add two files to the Data directory while
        // detection runs.
        int modelFiles = modelDir.list().length;
        api.startDetection();
        api.setAssetPath("piano");
        assertEquals(modelFiles + 2, modelDir.list().length);
        assertEquals(KEYS_OF_440_HZ, play(440, 0.8));
        // An unknown name throws, and the models before it go on detecting.
        assertThrows(RuntimeException.class, () -> api.setAssetPath("violin"));
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
    }

    @Test
    public void notesFromStringSkipsEmptyAndOutOfRangeEntries() throws ReflectiveOperationException {
        // Only two entries mark notes, slots 40 and 4, as the expected array below shows; the
        // empty and out-of-range entries leave nothing.
        detector.setNotesFromString("#76/2##100#35#40");
        // Out of the 60 tracked notes: skipped.
        detector.setNote(100);
        api.setKeyIndex(80);

        // settings is private; reflection reads its NoteStateTracker to see the expected notes
        // directly.
        Field settings = NoteDetector.class.getDeclaredField("settings");
        settings.setAccessible(true);
        boolean[] expected = new boolean[60];
        expected[40] = true;
        expected[4] = true;
        assertArrayEquals(expected, ((NoteStateTracker) settings.get(detector)).getActiveNotes());
    }

    @Test
    public void keyIndexLowersAnExpectedCount() throws InterruptedException {
        detector.setNotesFromString("76");
        // setKeyIndex(55) lowers the count that 76 set, so the 0.5 tone, heard in
        // anExpectedNoteIsHeardBelowThePlainThreshold, is not heard here.
        api.setKeyIndex(55);
        api.startDetection();
        assertEquals(Set.of(), play(250, 0.5));
    }

    @Test
    public void resetClearsTheExpectedCounts() throws InterruptedException {
        detector.setNotesFromString("76");
        // resetDetector clears the count set just above, so the 0.5 tone is again below every
        // threshold.
        api.resetDetector();
        api.startDetection();
        assertEquals(Set.of(), play(250, 0.5));
    }

    @Test
    public void anExpectedNoteIsHeardBelowThePlainThreshold() throws InterruptedException {
        detector.setNotesFromString("76");
        api.startDetection();
        // Amplitude 0.5 gives spectrum 0.5 under the Interpreter stub: below the plain 0.7 but
        // above the halved 0.35, so only the expected note's key is heard.
        assertEquals(Set.of(55), play(250, 0.5));
    }

    @Test
    public void soundEnabledRaisesTheLevel() throws InterruptedException {
        detector.setAutoMode(false);
        // Sound on sets level 10, threshold 0.7, above the 0.6 tone, even with auto mode off.
        detector.setSoundEnabled(true);
        api.startDetection();
        assertEquals(Set.of(), play(250, 0.6));
        // Level 0: threshold 0.5.
        detector.setSoundEnabled(false);
        assertEquals(KEYS_OF_250_HZ, play(250, 0.6));
    }

    @Test
    public void restartKeepsDetecting() throws InterruptedException {
        api.startDetection();
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
        // Detection stays on across restart, and the tone must still be heard.
        detector.restart();
        int from = UnityPlayer.messages.size();
        assertEquals(KEYS_OF_250_HZ, play(250, 0.8));
        // One recording and one recognition thread: the notes once.
        assertEquals(1, UnityPlayer.messages.size() - from);
        // readers holds every thread that ever read; just one still alive means restart ended the
        // old recorder.
        assertEquals(1, readers.stream().filter(Thread::isAlive).count());
    }
}
