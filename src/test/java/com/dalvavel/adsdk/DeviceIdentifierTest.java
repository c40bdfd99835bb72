/*
 * Tests that without Play Services the advertising id is a UUID kept in AdPreferences under
 * deviceUuidKey. It also checks that the app's start sends this id in its /track and /pushdata
 * bodies. Clearing the preferences makes the next call create and store a new UUID, which later
 * calls return unchanged.
 */
package com.dalvavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import omg.apps.flagsfun.TestApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifierTest {

    @Test
    public void withoutPlayServicesTheStoredDeviceUuidIsTheId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = AdPreferences.getPrefs(app);
        // the app's start sends the id with its install event and its push registration
        TestApp.waitUntil(() -> body("/track") != null && body("/pushdata") != null);
        // The id read now equals the one sent at start, since it comes from the stored UUID.
        String sent = DeviceIdentifier.getAdvertisingId(app);
        assertTrue(body("/track").contains(sent) && body("/pushdata").contains(sent));

        // commit() writes at once, so the next call finds no stored UUID.
        prefs.edit().clear().commit();
        String id = DeviceIdentifier.getAdvertisingId(app);
        assertNotEquals(sent, id);
        // Parsing and printing back gives the same string only for a canonical UUID, so the id
        // must already be in that form.
        assertEquals(id, UUID.fromString(id).toString());
        assertEquals(id, prefs.getString(AdPreferences.deviceUuidKey, null));
        // A second call returns the stored value rather than making another UUID.
        assertEquals(id, DeviceIdentifier.getAdvertisingId(app));
    }

    private static String body(String path) {
        // The body of the first request to the path, or null while none has arrived, which the
        // waitUntil above polls on.
        return StandInServer.start().requests().stream().filter(r -> r.path.equals(path)).map(r -> r.body).findFirst().orElse(null);
    }
}
