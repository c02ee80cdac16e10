/*
 * Builds a key set for "alice" from patterned byte arrays, turns it into a key file with
 * KeyRecovery, and checks that the file text leaves out one of those arrays and is refused when
 * restored for another user name.
 */
package com.belvivio.key_operations;

import static org.junit.Assert.assertFalse;

import com.belvivio.ui.primary.ConclaveMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Key files, for the rules no screen test catches: no decrypted key is written, and another user's keys are refused. */
@RunWith(RobolectricTestRunner.class)
public class KeyRecoveryTest {

    /**
     * Each seed gives a different 40-byte run (seed 1 starts at 17, seed 2 at 34), so any one
     * array found in the file can be told from the others.
     */
    private static byte[] bytes(int seed) {
        byte[] b = new byte[40];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (seed * 17 + i);
        return b;
    }

    @Test
    public void aKeyFileHoldsNoDecryptedKeyAndIsNotTakenForAnotherUser() throws Exception {
        // No StandInServer rule runs here to set the app context, so the test sets it by hand.
        ConclaveMainActivity.setAppContext(RuntimeEnvironment.getApplication());
        ConclaveKeyAccess keys = new ConclaveKeyAccess(bytes(1), bytes(2), bytes(3), bytes(4), bytes(5), bytes(6),
                bytes(7), bytes(8), "root-cert", "signing-cert", "media-cert", "device-cert", "alice");

        String keyFile = KeyRecovery.generateKeyBackup(keys, "alice");
        // The seventh argument, by the class comment a decrypted key, must not appear in the file
        // as one-line Base64.
        assertFalse(keyFile.contains(android.util.Base64.encodeToString(bytes(7), android.util.Base64.NO_WRAP)));
        // A file made for "alice" must give false when recovered as "bob".
        assertFalse(KeyRecovery.keyBackupFromRecovery(keyFile, "bob"));
    }
}
