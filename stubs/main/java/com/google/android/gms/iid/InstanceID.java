// Stand-in for com.google.android.gms.iid.InstanceID (Google Play services, not served by any registry).
// No Google service exists here: tokens are made on the device from secure random bytes and kept in this app's
// private preferences (one token per sender and scope) until deleteInstanceID forgets them.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";

    private static final SecureRandom random = new SecureRandom();
    private static InstanceID instance;

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID(context);
        }
        return instance;
    }

    /**
     * Returns the token that lets authorizedEntity (a sender ID) send to this app instance under scope;
     * the same token until the instance ID is deleted.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) {
        String tokenKey = authorizedEntity + "|" + scope;
        String token = prefs.getString(tokenKey, null);
        if (token == null) {
            byte[] raw = new byte[32];
            random.nextBytes(raw);
            token = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs.edit().putString(tokenKey, token).apply();
        }
        return token;
    }

    /**
     * Forgets every token made for this app instance; the next getToken makes new ones.
     */
    public synchronized void deleteInstanceID() {
        prefs.edit().clear().apply();
    }
}
