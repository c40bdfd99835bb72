package com.dalvavel.adsdk;

/**
 * Chainable display settings: each setter returns this. Nothing checks that startTime precedes
 * endTime, or checks the ranges of priority and retries.
 */
class AdDisplayOptions {
    private AdDisplay.DisplayState displayType;
    private boolean enabled;
    private long startTime;
    private long endTime;
    private int priority;
    private String name;
    private int retries;

    public AdDisplay.DisplayState getDisplayType() {
        return displayType;
    }

    public AdDisplayOptions setDisplayType(AdDisplay.DisplayState displayType) {
        this.displayType = displayType;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AdDisplayOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    public int getPriority() {
        return priority;
    }

    public AdDisplayOptions setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public String getName() {
        return name;
    }

    public AdDisplayOptions setName(String name) {
        this.name = name;
        return this;
    }

    public int getRetries() {
        return retries;
    }

    public AdDisplayOptions setRetries(int retries) {
        this.retries = retries;
        return this;
    }
}
