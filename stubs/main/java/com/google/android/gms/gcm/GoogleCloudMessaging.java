// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM, not served by any registry):
// only the scope under which InstanceID tokens for GCM are asked for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
