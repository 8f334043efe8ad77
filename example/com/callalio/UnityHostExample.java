// The library's start: this example plays the part of Unity, the game that loads the plug-in, and
// no more. Android runs under Robolectric, and a WAV file (16 kHz, mono, 16-bit PCM) is the
// microphone. Run it with: mvn test -Dtest=UnityHostExample -Dwav=FILE [-Dmodel=piano]
package com.callalio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The whole WAV, filled once by readWav before any recording starts.
     */
    private short[] samples;
    /**
     * Samples handed out so far, counting the zeros after the WAV; written by the thread that
     * reads the AudioRecord and polled by the test thread, hence volatile.
     */
    private volatile int played;

    @Test
    public void run() throws InterruptedException {
        String model = System.getProperty("model", "piano");
        if (!readWav(System.getProperty("wav"))) {
            System.out.println("Usage: mvn test -Dtest=UnityHostExample -Dwav=FILE [-Dmodel=piano]");
            System.out.println("FILE is a WAV file of 16 kHz, mono, 16-bit PCM, such as sox makes with");
            System.out.println("  sox -n -r 16000 -c 1 -b 16 input.wav synth 1 sine 250 vol 0.8 : synth 1 sine 440 vol 0.8");
            return;
        }

        // The game's activity, and the player's consent to the microphone.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Recording needs this grant; NoteDetectorTest shows no reads at all when it is denied.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // The WAV at real-time pace, 128 samples each 8 ms, then silence.
        ShadowAudioRecord.AudioRecordSource microphone = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Past the end of the WAV each sample is 0, while played keeps counting so the
                // loop below can see the silence go by.
                for (int i = 0; i < sizeInShorts; i++, played++)
                    audioData[offsetInShorts + i] = played < samples.length ? samples[played] : 0;
                try {
                    // sizeInShorts / 16 milliseconds is real time at 16 kHz: 128 samples sleep 8
                    // ms, and integer division means reads under 16 samples don't sleep.
                    Thread.sleep(sizeInShorts / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        };
        // Every AudioRecord gets this one source, so played runs on across records.
        ShadowAudioRecord.setSourceProvider(record -> microphone);

        // initialize sets isInitSuccess only for a package it accepts, and MainAPITest shows it
        // refusing com.callalio, so under Robolectric the branch below is the usual path.
        MainAPI.getInstance().initialize(model);
        if (!NoteDetectorBridge.isInitSuccess) {
            System.out.println("MainAPI.initialize refused the package " + activity.getPackageName()
                    + "; the example begins behind the check, at NoteDetectorBridge.initDetector.");
            NoteDetectorBridge.initDetector(model, activity.getApplicationContext());
            // As MainAPI.initialize registers it, per NoteDetectorTest: each result string goes to
            // the game object AndroidNoteDetector.
            NoteDetectorBridge.registerEventListener(s -> UnityPlayer.UnitySendMessage("AndroidNoteDetector", "OnDetectionResult", s));
        }
        // Checked again because initDetector leaves the flag false for a model with no assets.
        if (!NoteDetectorBridge.isInitSuccess) {
            System.out.println("The model pair " + model + " could not be loaded.");
            return;
        }

        MainAPI.getInstance().startDetection();
        // Unity's UI thread runs until the WAV has played.
        while (played < samples.length + 2048) {
            // Idling delivers what the detector posted to the main looper; the loop stops after
            // 2048 zero samples past the WAV, which is two 1024-sample windows or 128 ms.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(8);
        }
        shadowOf(Looper.getMainLooper()).idle();
        MainAPI.getInstance().stopDetection();
    }

    /**
     * Returns false, after printing why, for a missing path, another format or a failed read.
     */
    private boolean readWav(String path) {
        if (path == null)
            return false;
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat format = stream.getFormat();
            // The microphone source paces and plays samples as 16 kHz mono, so any other format is
            // turned away.
            if (format.getSampleRate() != 16000 || format.getChannels() != 1 || format.getSampleSizeInBits() != 16
                    || format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
                System.out.println(path + " is " + format + ", not 16 kHz, mono, 16-bit PCM.");
                return false;
            }
            // The byte order follows the file, so big-endian PCM reads the same.
            ByteBuffer bytes = ByteBuffer.wrap(stream.readAllBytes())
                    .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            samples = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(samples);
            return true;
        } catch (Exception e) {
            System.out.println(path + " can't be read: " + e.getMessage());
            return false;
        }
    }
}
