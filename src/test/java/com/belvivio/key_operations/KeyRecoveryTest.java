package com.belvivio.key_operations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belvivio.ui.primary.ConclaveMainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Key files: what a backup writes, login and recovery read back (without any decrypted key). */
@RunWith(RobolectricTestRunner.class)
public class KeyRecoveryTest {

    private static byte[] bytes(int seed) {
        byte[] b = new byte[40];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (seed * 17 + i);
        return b;
    }

    @Test
    public void aKeyBackupIsReadBackAsTheUsersKeySet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConclaveMainActivity.setAppContext(context);
        ConclaveKeyAccess keys = new ConclaveKeyAccess(bytes(1), bytes(2), bytes(3), bytes(4), bytes(5), bytes(6),
                bytes(7), bytes(8), "root-cert", "signing-cert", "media-cert", "device-cert", "alice");

        assertTrue(KeyRecovery.systemKeyBackup(keys, "alice", true));
        File[] files = context.getFilesDir().listFiles();
        assertEquals(1, files.length);
        JSONObject keyFile = KeyRecovery.getJSONFromFilePath(context, files[0].getAbsolutePath());
        assertTrue(KeyRecovery.checkKeyValidityWithUsername(keyFile, "Alice"));
        assertFalse(KeyRecovery.checkKeyValidityWithUsername(keyFile, "bob"));
        assertFalse(keyFile.toString().contains(android.util.Base64.encodeToString(bytes(7), android.util.Base64.NO_WRAP)));

        ConclaveKeyAccess recovered = KeyRecovery.recoverKeyFile(keyFile);
        assertArrayEquals(bytes(3), recovered.getEncryptedDeviceKey());
        assertArrayEquals(bytes(5), recovered.getPrivatePasswordKey());
        assertEquals("device-cert", recovered.getDeviceCert());
        assertEquals(0, recovered.getDecryptedNPK().length);

        // a key bundle from the server lands in the key store and as a second key file (files are named by the millisecond)
        for (long made = System.currentTimeMillis(); System.currentTimeMillis() == made; ) {
            Thread.onSpinWait();
        }
        assertFalse(KeyRecovery.keyBackupFromRecovery(KeyRecovery.generateKeyBackup(keys, "alice"), "bob"));
        assertTrue(KeyRecovery.keyBackupFromRecovery(KeyRecovery.generateKeyBackup(keys, "alice"), "alice"));
        assertTrue(KeyManager.loadDeviceKeys(context));
        assertArrayEquals(bytes(6), KeyManager.getKeys().getNormalPasswordKey());
        assertEquals(2, context.getFilesDir().listFiles().length);
        assertNull(KeyRecovery.getJSONFromFilePath(context, new File(context.getFilesDir(), "missing").getPath()));
    }
}
