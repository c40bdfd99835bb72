// Stand-in for Google Play services' InstanceID: issues one random token per (authorizedEntity, scope),
// kept in the app's SharedPreferences until deleteToken removes it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static final String PREFS_NAME = "com.google.android.gms.iid.stand_in";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Here a random local token is made without any network call, whereas InstanceID.getToken
     * fetches one from Google's servers and may throw IOException.
     */
    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        synchronized (InstanceID.class) {
            String key = key(authorizedEntity, scope);
            String token = prefs.getString(key, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        synchronized (InstanceID.class) {
            prefs.edit().remove(key(authorizedEntity, scope)).commit();
        }
    }

    private static String key(String authorizedEntity, String scope) {
        return "token|" + authorizedEntity + "|" + scope;
    }
}
