/*
 * Holds the Phase enum, which so far has only the Init value.
 */
package com.dalvavel.adsdk;

/**
 * The phases of an ad display's life.
 */
class AdLifecycle {
    enum Phase {
        Init
    }
}
