/*
 * The same chainable pattern as AdDisplayOptions, without the display state and show count: a
 * plain record of a closed flag, start and end times, a hash and an error wait.
 */
package com.dalvavel.adsdk;

/**
 * Chainable load settings: each setter returns this. startTime, endTime and errorWaitSeconds are
 * stored without range or order checks.
 */
class AdLoadOptions {
    /**
     * Fields that are never set keep Java defaults: closed is false, the times and
     * errorWaitSeconds are 0, and hash is null.
     */
    private boolean closed;
    private long startTime;
    private long endTime;
    private String hash;
    private int errorWaitSeconds;

    public boolean isClosed() {
        return closed;
    }

    public AdLoadOptions setClosed(boolean closed) {
        this.closed = closed;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public AdLoadOptions setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    public AdLoadOptions setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Any string, null included, is kept as it is.
     */
    public AdLoadOptions setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public int getErrorWaitSeconds() {
        return errorWaitSeconds;
    }

    public AdLoadOptions setErrorWaitSeconds(int errorWaitSeconds) {
        this.errorWaitSeconds = errorWaitSeconds;
        return this;
    }
}
