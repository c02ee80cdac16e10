package com.belvivio.key_operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belvivio.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key store: encrypted keys, certificates, username and the sealed decrypted NPK persist; the decrypted PPK lives only in memory. */
@RunWith(RobolectricTestRunner.class)
public class KeyManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static byte[] bytes(int seed) {
        byte[] b = new byte[48];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (seed * 31 + i);
        return b;
    }

    private void storeKeys() {
        KeyManager.setDeviceKeys(context, bytes(1), bytes(2), bytes(3), bytes(4), bytes(5), bytes(6), bytes(7), bytes(8),
                "root-cert", "signing-cert", "media-cert", "device-cert", "alice");
    }

    /** The rule no screen test catches: the decrypted PPK is not stored (the password opens it again); the NPK is. */
    @Test
    public void theNormalKeySurvivesARestartButThePrivateKeyDoesNot() throws Exception {
        storeKeys();
        // kept sealed by the device's key store: the preferences do not hold the key as it is
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getAll().toString().contains(KeyManager.encode(bytes(8))));
        Accounts.restartProcess();
        assertTrue(KeyManager.loadDeviceKeys(context));
        assertArrayEquals(bytes(8), KeyManager.getKeys().getDecryptedNPK());
        assertEquals(0, KeyManager.getKeys().getUserDecryptedPrivatePasswordKey().length);
    }

    /** The rule no screen test catches: clearing the keys (logout) removes the organization's keys too, kept and loaded. */
    @Test
    public void clearedKeysTakeTheOrganizationKeysWithThem() throws Exception {
        storeKeys();
        KeyManager.setOrganizationDeviceKeys(context, "org1", bytes(11), bytes(12), bytes(13), bytes(14),
                "org-root", "org-signing", "org-media", "org-device", bytes(15), bytes(16), bytes(17));
        KeyManager.loadOrgKeys(context);

        KeyManager.clearDeviceKeys(context);
        assertNull(KeyManager.getOrgKeys());
        Accounts.restartProcess();
        KeyManager.loadOrgKeys(context);
        assertNull(KeyManager.getOrgKeys());
    }
}
