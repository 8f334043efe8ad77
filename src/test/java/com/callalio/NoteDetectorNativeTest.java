/*
 * Drives NoteDetectorNative with hand-set features, spectrum and expected flags, reading its 60
 * slots after each process call.
 */
package com.callalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The native rule: a slot is on while max(feature, spectrum) reaches 0.5 + 0.02 * level, halved
 * for an expected note, and reported only when it turns on.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteDetectorNativeTest {
    private final NoteDetectorNative detector = new NoteDetectorNative();
    private final float[] features = new float[48];
    private final float[] spectrum = new float[60];
    private final boolean[] expected = new boolean[60];

    private int[] process(int level) {
        detector.process(features, spectrum, expected, level);
        return detector.getResults();
    }

    @Test
    public void thresholdRisesWithTheLevelAndHalvesForExpectedNotes() {
        // At level 5 the threshold is 0.6, above 0.59; at level 4 it is 0.58, below it, so the
        // slot turns on.
        features[8] = 0.59f;  // slot 20
        assertEquals(0, process(5)[20]);
        assertEquals(1, process(4)[20]);

        detector.release();
        features[8] = 0.3f;
        // At level 0 the threshold is 0.5; expected halves it to 0.25, under 0.3.
        assertEquals(0, process(0)[20]);
        expected[20] = true;
        assertEquals(1, process(0)[20]);
    }

    @Test
    public void onlyAnOnsetIsReportedUntilRelease() {
        spectrum[40] = 0.8f;
        spectrum[5] = 0.8f;  // below slot 12 the spectrum doesn't count
        int[] onset = new int[60];
        onset[40] = 1;
        assertArrayEquals(onset, process(10));
        // The slot is still on, so nothing is reported.
        assertArrayEquals(new int[60], process(10));

        detector.release();
        // release clears the results too, before any new process call.
        assertArrayEquals(new int[60], detector.getResults());
        // The first process after release reports the onset again.
        assertArrayEquals(onset, process(10));
    }
}
