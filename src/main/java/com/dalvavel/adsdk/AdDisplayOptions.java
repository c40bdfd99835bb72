/*
 * A plain record of one display's state, closed flag, start and end times, show count, hash and
 * error wait. It can be built in one chain, such as new
 * AdDisplayOptions().setState(s).setShowCount(2).
 */
package com.dalvavel.adsdk;

/**
 * Chainable display settings: each setter returns this. Nothing checks that startTime precedes
 * endTime, or checks the ranges of showCount and errorWaitSeconds.
 */
class AdDisplayOptions {
    /**
     * Fields that are never set keep Java defaults: state and hash are null, closed is false, and
     * times and counts are 0. A reader cannot tell an unset time from 0.
     */
    private AdDisplay.DisplayState state;
    private boolean closed;
    private long startTime;
    private long endTime;
    private int showCount;
    private String hash;
    private int errorWaitSeconds;

    /**
     * Returns the object last passed to setState, or null.
     */
    public AdDisplay.DisplayState getState() {
        return state;
    }

    public AdDisplayOptions setState(AdDisplay.DisplayState state) {
        this.state = state;
        return this;
    }

    public boolean isClosed() {
        return closed;
    }

    public AdDisplayOptions setClosed(boolean closed) {
        this.closed = closed;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public AdDisplayOptions setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    public AdDisplayOptions setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public int getShowCount() {
        return showCount;
    }

    public AdDisplayOptions setShowCount(int showCount) {
        this.showCount = showCount;
        return this;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Stored as given, and null is accepted.
     */
    public AdDisplayOptions setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public int getErrorWaitSeconds() {
        return errorWaitSeconds;
    }

    public AdDisplayOptions setErrorWaitSeconds(int errorWaitSeconds) {
        this.errorWaitSeconds = errorWaitSeconds;
        return this;
    }
}
