package com.callalio;

public class NoteStateTracker {
    /**
     * Starts at 10, the same level a silenced state gives.
     */
    private int level = 10;

    private int[] noteCounts;
    private boolean halfPedal = false;
    private boolean sostenuto = false;
    private boolean softPedal = false;
    private boolean sustainPedal = false;
    private boolean silenced = false;

    private final Object countLock = new Object();
    private final Object softLock = new Object();
    private final Object halfLock = new Object();
    private final Object sustainLock = new Object();
    private final Object silenceLock = new Object();
    private final Object sostenutoLock = new Object();

    /**
     * Note indices must be 0..59, or the count methods throw.
     */
    NoteStateTracker() {
        noteCounts = new int[60];
    }

    /**
     * Counts never drop below zero, so extra releases are ignored.
     */
    public void decrementCount(int note) {
        synchronized (countLock) {
            if (noteCounts[note] > 0) {
                noteCounts[note]--;
            }
        }
    }

    public void incrementCount(int note) {
        synchronized (countLock) {
            noteCounts[note]++;
        }
    }

    public void resetCounts() {
        synchronized (countLock) {
            for (int i = 0; i < 60; i++) {
                noteCounts[i] = 0;
            }
        }
    }

    /**
     * Each pedal setter holds only its own lock, so setters guarded by different locks do not
     * exclude each other; updateLevel is synchronized, so the last recomputation sees every flag.
     * Pressing or releasing this pedal clears silenced.
     */
    public void setSoftPedal(boolean b) {
        synchronized (softLock) {
            softPedal = b;
            silenced = false;
            updateLevel();
        }
    }

    public void setHalfPedal(boolean b) {
        synchronized (halfLock) {
            halfPedal = b;
            silenced = false;
            updateLevel();
        }
    }

    public void setSustainPedal(boolean b) {
        synchronized (sustainLock) {
            sustainPedal = b;
            silenced = false;
            updateLevel();
        }
    }

    /**
     * Unlike the other pedal setters, this one leaves silenced as it is. The sostenuto flag does
     * not enter the level.
     */
    public void setSostenuto(boolean b) {
        synchronized (sostenutoLock) {
            sostenuto = b;
            updateLevel();
        }
    }

    public void setSilenced(boolean b) {
        synchronized (silenceLock) {
            silenced = b;
            updateLevel();
        }
    }

    public boolean isSustainPedal() {
        return sustainPedal;
    }


    // Derives the level from the silence and pedal flags
    public synchronized void updateLevel() {
        // Silence overrides every pedal. Below it the priority is sustain, then soft, then half
        // alone. Half pedal adds 1 to the sustain and soft levels, giving 4/5 and 2/3.
        if (silenced) {
            level = 10;
        } else if (sustainPedal) {
            if (halfPedal)
                level = 5;
            else
                level = 4;
        } else if (softPedal) {
            if (halfPedal)
                level = 3;
            else
                level = 2;
        } else if (halfPedal) {
            level = 1;
        } else {
            level = 0;
        }
    }

    /**
     * Returns a fresh snapshot, where a note is active while its count is above zero.
     */
    public boolean[] getActiveNotes() {
        boolean[] activeNotes = new boolean[60];
        for (int i = 0; i < 60; i++) {
            activeNotes[i] = noteCounts[i] > 0;
        }
        return activeNotes;
    }

    public int getLevel() {
        return level;
    }

}
