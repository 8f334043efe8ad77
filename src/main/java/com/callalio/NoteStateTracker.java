package com.callalio;

public class NoteStateTracker {
    /**
     * Starts at 10, the same level that enabled sound gives.
     */
    private int level = 10;

    private int[] noteCounts;
    private boolean twoHandMode = false;
    private boolean sostenuto = false;
    private boolean autoMode = false;
    private boolean hintEnabled = false;
    private boolean soundEnabled = false;

    private final Object countLock = new Object();
    private final Object autoModeLock = new Object();
    private final Object twoHandModeLock = new Object();
    private final Object hintLock = new Object();
    private final Object soundLock = new Object();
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
     * Each mode setter holds only its own lock, so setters guarded by different locks do not
     * exclude each other; updateLevel is synchronized, so the last recomputation sees every flag.
     * Setting this mode clears soundEnabled.
     */
    public void setAutoMode(boolean b) {
        synchronized (autoModeLock) {
            autoMode = b;
            soundEnabled = false;
            updateLevel();
        }
    }

    public void setTwoHandMode(boolean b) {
        synchronized (twoHandModeLock) {
            twoHandMode = b;
            soundEnabled = false;
            updateLevel();
        }
    }

    public void setHintEnabled(boolean b) {
        synchronized (hintLock) {
            hintEnabled = b;
            soundEnabled = false;
            updateLevel();
        }
    }

    /**
     * Unlike the mode setters, this one leaves soundEnabled as it is. The sostenuto flag does
     * not enter the level.
     */
    public void setSostenuto(boolean b) {
        synchronized (sostenutoLock) {
            sostenuto = b;
            updateLevel();
        }
    }

    public void setSoundEnabled(boolean b) {
        synchronized (soundLock) {
            soundEnabled = b;
            updateLevel();
        }
    }

    public boolean isHintEnabled() {
        return hintEnabled;
    }


    // Derives the level from the sound and mode flags
    public synchronized void updateLevel() {
        // Sound overrides every mode. Below it the priority is hint, then auto mode, then two-hand
        // mode alone. Two-hand mode adds 1 to the hint and auto levels, giving 4/5 and 2/3.
        if (soundEnabled) {
            level = 10;
        } else if (hintEnabled) {
            if (twoHandMode)
                level = 5;
            else
                level = 4;
        } else if (autoMode) {
            if (twoHandMode)
                level = 3;
            else
                level = 2;
        } else if (twoHandMode) {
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
