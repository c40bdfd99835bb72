/*
 * Checks that the application Robolectric builds from the manifest is an App (through TestApp),
 * and that its start-up registers once with the push host and sends the tracker's install event
 * exactly once. Only POSTs recorded by StandInServer are counted.
 */
package omg.apps.flagsfun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    // The host creates App from the manifest; it sends the install event once and registers for pushes.
    @Test
    public void startSendsInstallEventOnceAndRegistersForPushes() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        TestApp.waitUntil(() -> count("api.adnest.example", "/pushdata", "") == 1
                && count("tracker.dalvavel.example", "/track", "\"event\":\"install\"") == 1);
        // Waits so that a second install event, if one were sent, would arrive before the count is
        // checked again.
        Thread.sleep(300);
        assertEquals(1, count("tracker.dalvavel.example", "/track", "\"event\":\"install\""));
    }

    private static long count(String host, String path, String bodyPart) {
        return StandInServer.start().requests().stream().filter(r -> r.method.equals("POST")
                && r.host.equals(host) && r.path.equals(path) && r.body.contains(bodyPart)).count();
    }
}
