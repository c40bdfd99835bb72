/*
 * Tests that DalvavelCountdown logs under the "DalvavelTimer" tag only after
 * setEnableLogging(true). The countdown runs on the main looper, so time moves only when
 * timerLogs() idles it. After that, the logged messages are read back in order.
 */
package com.dalvavel.adsdk.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DalvavelCountdownTest {

    @Test
    public void logsThePhaseCountdownOnlyWhenEnabled() {
        // Logging is still off here, so this run must log nothing.
        DalvavelCountdown.startCountdown(2, "splash", 1);
        // This idling runs the first countdown to its end, so it can't add lines to the check
        // below.
        assertEquals(List.of(), timerLogs());

        DalvavelCountdown.setEnableLogging(true);
        DalvavelCountdown.startCountdown(2, "splash", 1);
        // One line per remaining second, counting down from 2 to 1, then the line ending the SHOW
        // phase.
        assertEquals(List.of(
                "Remaining SHOW time for placement: splash is: 2 seconds",
                "Remaining SHOW time for placement: splash is: 1 seconds",
                "Phase: SHOW is finshed"), timerLogs());
    }

    private static List<String> timerLogs() {
        // 3 s of looper time covers the whole 2 s countdown, so every tick and the end line have
        // run before the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return ShadowLog.getLogsForTag("DalvavelTimer").stream().map(log -> log.msg).collect(Collectors.toList());
    }
}
