package com.dalvavel.adsdk;

/**
 * Chainable load settings: each setter returns this. startTime, endTime and priority are stored
 * without range or order checks.
 */
class AdLoadOptions {
    private boolean enabled;
    private long startTime;
    private long endTime;
    private String label;
    private int priority;

    public boolean isEnabled() {
        return enabled;
    }

    public AdLoadOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    public String getLabel() {
        return label;
    }

    public AdLoadOptions setLabel(String label) {
        this.label = label;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public AdLoadOptions setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
