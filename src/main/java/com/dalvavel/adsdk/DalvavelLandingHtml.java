/*
 * Lists the ways a landing page can be shown, each with a fixed integer code returned by getValue.
 */
package com.dalvavel.adsdk;

public enum DalvavelLandingHtml {

    SHOW_DEFAULT(-1),
    SHOW_IN_EXTERNAL_BROWSER(0),
    SHOW_INSIDE_APP(1),
    SHOW_INSIDE_APP_BROWSER(3);

    private int value;

    DalvavelLandingHtml(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
