package com.callalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoteStateTrackerTest {
    private final NoteStateTracker tracker = new NoteStateTracker();

    @Test
    public void silenceThenSustainThenSoftThenHalfSetTheLevel() {
        assertEquals(10, tracker.getLevel());
        tracker.setSoftPedal(false);
        assertEquals(0, tracker.getLevel());
        tracker.setHalfPedal(true);
        assertEquals(1, tracker.getLevel());
        tracker.setSoftPedal(true);
        assertEquals(3, tracker.getLevel());
        tracker.setSustainPedal(true);
        assertEquals(5, tracker.getLevel());
        tracker.setHalfPedal(false);
        assertEquals(4, tracker.getLevel());
        tracker.setSilenced(true);
        assertEquals(10, tracker.getLevel());
    }

    @Test
    public void countsNeverGoBelowZero() {
        tracker.decrementCount(3);
        tracker.incrementCount(3);
        assertTrue(tracker.getActiveNotes()[3]);
    }
}
