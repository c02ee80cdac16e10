// Stand-in for com.google.android.gms.iid.InstanceID (Google Play services, not served by any registry).
// No Google service exists here: the instance ID and its tokens are made on the device from secure random bytes and
// kept in this app's private preferences (one instance ID per app, one token per sender and scope) until
// deleteInstanceID forgets them. Failing to store them throws IOException, as the real calls do on failure.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class InstanceID {

    private static final String PREFS = "com.google.android.gms.iid.InstanceID";
    private static final String KEY_ID = "id";
    private static final String KEY_TOKEN_PREFIX = "token|";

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
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (InstanceID.class) {
            String tokenKey = KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
            String token = prefs.getString(tokenKey, null);
            if (token == null) {
                token = getId() + ":" + randomString(105);
                if (!prefs.edit().putString(tokenKey, token).commit()) {
                    throw new IOException("Could not store the token");
                }
            }
            return token;
        }
    }

    /**
     * Forgets the instance ID and every token made for it; the next getToken makes new ones.
     */
    public void deleteInstanceID() throws IOException {
        synchronized (InstanceID.class) {
            if (!prefs.edit().clear().commit()) {
                throw new IOException("Could not delete the instance ID");
            }
        }
    }

    private String getId() throws IOException {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = randomString(8);
            if (!prefs.edit().putString(KEY_ID, id).commit()) {
                throw new IOException("Could not store the instance ID");
            }
        }
        return id;
    }

    private static String randomString(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
