package com.belvivio.key_operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvivio.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The key store: encrypted keys, certificates, username and the decrypted NPK persist; the decrypted PPK lives only in memory. */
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

    @Test
    public void storedKeysAndTheNormalKeySurviveARestartButThePrivateKeyDoesNot() throws Exception {
        storeKeys();
        // a reload in the same process keeps the decrypted password keys (RecentConversations reloads on create)
        assertTrue(KeyManager.loadDeviceKeys(context));
        assertArrayEquals(bytes(8), KeyManager.getKeys().getDecryptedNPK());
        assertArrayEquals(bytes(7), KeyManager.getKeys().getUserDecryptedPrivatePasswordKey());

        Accounts.restartProcess();
        assertTrue(KeyManager.loadDeviceKeys(context));
        ConclaveKeyAccess keys = KeyManager.getKeys();
        assertArrayEquals(bytes(1), keys.getEncryptedRootKey());
        assertArrayEquals(bytes(2), keys.getEncryptedSigningKey());
        assertArrayEquals(bytes(3), keys.getEncryptedMediaKey());
        assertArrayEquals(bytes(4), keys.getEncryptedDeviceKey());
        assertArrayEquals(bytes(5), keys.getPrivatePasswordKey());
        assertArrayEquals(bytes(6), keys.getNormalPasswordKey());
        assertEquals("device-cert", keys.getDeviceCert());
        assertEquals("media-cert", keys.getMediaCert());
        assertEquals("alice", keys.getUsername());
        // the decrypted NPK lets a stored session go past login; the PPK needs the password again
        assertArrayEquals(bytes(8), keys.getDecryptedNPK());
        assertEquals(0, keys.getUserDecryptedPrivatePasswordKey().length);
    }

    @Test
    public void clearedKeysAreGoneFromTheDeviceAndFromMemoryOnTheNextLoad() throws Exception {
        storeKeys();
        KeyManager.setOrganizationDeviceKeys(context, "org1", bytes(11), bytes(12), bytes(13), bytes(14),
                "org-root", "org-signing", "org-media", "org-device", bytes(15), bytes(16), bytes(17));
        KeyManager.loadOrgKeys(context);
        assertEquals("org-device", KeyManager.getOrgKeys().getDeviceCert());
        assertArrayEquals(bytes(14), KeyManager.getOrgKeys().getEncryptedDeviceKey());
        assertArrayEquals(bytes(4), KeyManager.getKeys().getEncryptedDeviceKey());

        KeyManager.clearDeviceKeys(context);
        // the encrypted keys stay readable for a last key backup, the decrypted ones are wiped at once
        assertEquals("alice", KeyManager.getKeys().getUsername());
        assertEquals(0, KeyManager.getKeys().getDecryptedNPK().length);
        assertNull(KeyManager.getOrgKeys());

        Accounts.restartProcess();
        assertFalse(KeyManager.loadDeviceKeys(context));
        assertNull(KeyManager.getKeys());
        KeyManager.loadOrgKeys(context);
        assertNull(KeyManager.getOrgKeys());
    }
}
