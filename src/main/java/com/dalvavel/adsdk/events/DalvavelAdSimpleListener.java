/*
 * Callback pair that reports only completion or failure, with no details.
 */
package com.dalvavel.adsdk.events;

public interface DalvavelAdSimpleListener {
    void onComplete();

    void onError();
}
