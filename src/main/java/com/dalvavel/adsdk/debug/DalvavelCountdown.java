/*
 * Logs a per-second countdown for an ad placement phase, but only while logging is enabled.
 * setEnableLogging sets this class's flag and AdUtils.loggingEnabled together, so both follow one
 * switch. startCountdown cancels any running timer before it starts a new one, so the static
 * countdownTimer holds at most one countdown at a time.
 */
package com.dalvavel.adsdk.debug;

import android.os.CountDownTimer;
import android.util.Log;

import com.dalvavel.adsdk.AdUtils;

public class DalvavelCountdown {

    static boolean loggingEnabled = false;
    static CountDownTimer countdownTimer;

    public static void setEnableLogging(boolean enable) {
        loggingEnabled = enable;
        AdUtils.loggingEnabled = enable;
    }

    /**
     * Phase 0, 1 and 2 become DELAY, SHOW and INTERVAL, and any other value gives an empty name.
     * With logging off, this does nothing and leaves any running timer as it is.
     */
    static public void startCountdown(int seconds, final String zoneName, int phase) {
        if (loggingEnabled) {

            final String phaseName;
            switch (phase) {
                case 0:
                    phaseName = "DELAY";
                    break;

                case 1:
                    phaseName = "SHOW";
                    break;

                case 2:
                    phaseName = "INTERVAL";
                    break;

                default:
                    phaseName = "";
            }

            cancelCountdown();

            // The duration is in milliseconds with one tick per second, so 30 seconds gives 30000
            // ms. A tick at 29500 ms left logs 29, because integer division drops the fraction.
            countdownTimer = new CountDownTimer(seconds * 1000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // The flag is read again on each tick, so turning logging off mid-countdown
                    // silences the remaining ticks without cancelling the timer.
                    if (loggingEnabled) {
                        Log.i("DalvavelTimer", "Remaining " + phaseName + " time for placement: " + zoneName + " is: " + millisUntilFinished / 1000 + " seconds");
                    }
                }

                @Override
                public void onFinish() {
                    if (loggingEnabled) {
                        Log.i("DalvavelTimer", "Phase: " + phaseName + " is finshed");
                    }
                }
            }.start();
        }
    }

    public static void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }
}
