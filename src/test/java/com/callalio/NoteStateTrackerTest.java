/*
 * Checks NoteStateTracker's level against its switches, and that counts don't go negative. The
 * trace: 10 at first, 0 with auto off, then two-hand adds 1, auto 2 and hint 2 more, two-hand off
 * takes 1 away, and sound gives 10.
 */
package com.callalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoteStateTrackerTest {
    private final NoteStateTracker tracker = new NoteStateTracker();

    @Test
    public void soundThenHintThenAutoThenTwoHandSetTheLevel() {
        assertEquals(10, tracker.getLevel());
        tracker.setAutoMode(false);
        assertEquals(0, tracker.getLevel());
        tracker.setTwoHandMode(true);
        assertEquals(1, tracker.getLevel());
        tracker.setAutoMode(true);
        assertEquals(3, tracker.getLevel());
        tracker.setHintEnabled(true);
        assertEquals(5, tracker.getLevel());
        tracker.setTwoHandMode(false);
        assertEquals(4, tracker.getLevel());
        tracker.setSoundEnabled(true);
        assertEquals(10, tracker.getLevel());
    }

    @Test
    public void countsNeverGoBelowZero() {
        // A decrement at zero leaves the count at zero, so one increment makes note 3 active.
        tracker.decrementCount(3);
        tracker.incrementCount(3);
        assertTrue(tracker.getActiveNotes()[3]);
    }
}
