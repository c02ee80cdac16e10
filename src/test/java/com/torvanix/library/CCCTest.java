package com.torvanix.library;

import static com.belvivio.Accounts.PASSWORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvivio.Accounts;
import com.belvivio.key_operations.KeyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/** The crypto rules the jobs rest on, through CCC's own wrappers and natives, with the keys of a new account loaded. */
@RunWith(RobolectricTestRunner.class)
public class CCCTest {

    /** rootCert, signingCert, deviceCert, mediaCert, encRoot, encSigning, encDevice, encMedia, PPK, NPK */
    private byte[][] account;

    @Before
    public void createAccountKeys() throws IOException {
        account = Accounts.offlineKeys(PASSWORD);
        KeyManager.setDeviceKeys(RuntimeEnvironment.getApplication(), account[4], account[5], account[7], account[6],
                account[8], account[9], CCC.ccc_decrypt_passwordkey(account[8], PASSWORD), CCC.ccc_decrypt_passwordkey(account[9], PASSWORD),
                new String(account[0]), new String(account[1]), new String(account[3]), new String(account[2]), "alice");
    }

    @Test
    public void passwordKeysOpenOnlyWithTheAccountPassword() throws IOException {
        byte[] ppk = CCC.ccc_decrypt_passwordkey(account[8], PASSWORD);
        byte[] npk = CCC.ccc_decrypt_passwordkey(account[9], PASSWORD);
        assertNotNull(ppk);
        assertNotNull(npk);
        assertFalse(java.util.Arrays.equals(ppk, npk));

        assertNull(CCC.ccc_decrypt_passwordkey(account[8], PASSWORD + "!"));
        assertNull(CCC.ccc_decrypt_passwordkey(account[9], "Correct horse battery"));
    }

    @Test
    public void keysWrappedForTheMediaCertOrUnderAFolderKeyOpenOnlyForTheHolder() throws IOException {
        byte[] blobKey = CCC.ccc_generate_blobkey();
        byte[] forMe = CCC.ccc_encrypt_blobkey(blobKey, account[3], new byte[0]);
        assertArrayEquals(blobKey, CCC.decryptBlobKey(forMe, new byte[0]));

        // a folder key wrapped for me, and a content key wrapped under the folder key
        byte[] folderKey = CCC.ccc_generate_blobkey();
        byte[] folderKeyForMe = CCC.ccc_encrypt_blobkey(folderKey, account[3], new byte[0]);
        byte[] underFolder = CCC.ccc_encrypt_blobkey(blobKey, new byte[0], folderKey);
        assertArrayEquals(blobKey, CCC.decryptBlobKey(underFolder, folderKeyForMe));
        assertFails(() -> CCC.decryptBlobKey(underFolder, new byte[0]));

        // wrapped for someone else's media cert: my keys do not open it
        byte[][] other = Accounts.offlineKeys("another password");
        byte[] forOther = CCC.ccc_encrypt_blobkey(blobKey, other[3], new byte[0]);
        assertFails(() -> CCC.decryptBlobKey(forOther, new byte[0]));
    }

    @Test
    public void blobsAndMessagesRoundTripUnderTheirKeys() throws IOException {
        byte[] blobKey = CCC.ccc_generate_blobkey();
        byte[] wrappedBlobKey = CCC.ccc_encrypt_blobkey(blobKey, account[3], new byte[0]);
        byte[] chunk = "a chunk of a file".getBytes(StandardCharsets.UTF_8);
        byte[] encryptedChunk = CCC.encryptContent(chunk, CCC.decryptBlobKey(wrappedBlobKey, new byte[0]));
        assertFalse(new String(encryptedChunk, StandardCharsets.ISO_8859_1).contains("a chunk"));
        assertArrayEquals(chunk, CCC.decryptContent(encryptedChunk, wrappedBlobKey, new byte[0]));

        byte[] conversationKey = CCC.ccc_generate_blobkey();
        byte[] message = CCC.ccc_encrypt_message(conversationKey, "Grüße, Bob");
        assertEquals("Grüße, Bob", new String(CCC.ccc_decrypt_message(conversationKey, message), StandardCharsets.UTF_8));
        assertEquals(0, CCC.ccc_decrypt_message(CCC.ccc_generate_blobkey(), message).length);
    }

    @Test
    public void challengesAreSignedWithTheKeyTheyAreFor() throws Exception {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);

        byte[] deviceSignature = CCC.signChallenge(challenge);
        assertTrue(Accounts.verifies(account[2], challenge, deviceSignature));
        assertFalse(Accounts.verifies(account[3], challenge, deviceSignature));

        byte[] rootSignature = CCC.createUserSignChallenge(challenge, CCC.ccc_decrypt_passwordkey(account[8], PASSWORD), account[4]);
        assertTrue(Accounts.verifies(account[0], challenge, rootSignature));

        // the signing key, opened with the decrypted PPK, certifies a contact's root cert
        byte[][] contact = Accounts.offlineKeys("contact password");
        KeyManager.setDecryptedPasswordKey(CCC.ccc_decrypt_passwordkey(account[8], PASSWORD));
        byte[] chained = CCC.chainCert(new String(account[1]), contact[0]);
        assertTrue(Accounts.verifies(account[1], contact[0], Base64.getDecoder().decode(new String(chained, StandardCharsets.US_ASCII))));
    }

    @Test
    public void anotherDeviceReceivesTheAccountKeysOnlyWithThePassword() throws Exception {
        final byte[][] request = new byte[2][];
        CCC.ccc_sudo_device_reg_start("Alice", "Liddell", "alice", "u1", "s1", account[0], account[1], account[3],
                new CCC.SudoDeviceRegistrationStartReturn() {
                    @Override
                    public void callback(byte[] plainDeviceKey, byte[] deviceRequest) {
                        request[0] = plainDeviceKey;
                        request[1] = deviceRequest;
                    }
                });

        // the existing device issues the new device's cert and wraps the keys for it
        final byte[][] issued = new byte[4][];
        CCC.SudoDeviceRegistrationProcessReturn processed = new CCC.SudoDeviceRegistrationProcessReturn() {
            @Override
            public void callback(byte[] deviceCert, byte[] rootKey, byte[] signingKey, byte[] mediaKey) {
                byte[][] results = {deviceCert, rootKey, signingKey, mediaKey};
                System.arraycopy(results, 0, issued, 0, results.length);
            }
        };
        assertFails(() -> CCC.ccc_sudo_device_reg_process("wrong password", account[1], account[8], account[9], account[4], account[5],
                account[7], request[1], processed));
        assertNull(issued[0]);
        CCC.ccc_sudo_device_reg_process(PASSWORD, account[1], account[8], account[9], account[4], account[5], account[7], request[1], processed);

        final byte[][] newDevice = new byte[6][];
        CCC.ccc_sudo_device_reg_finish("Alice", "Liddell", "alice", "u1", PASSWORD, request[0], issued[0], account[0], account[1], account[3],
                issued[1], issued[2], issued[3], new CCC.SudoDeviceRegistrationFinishReturn() {
                    @Override
                    public void callback(byte[] encRoot, byte[] encSigning, byte[] encDevice, byte[] encMedia, byte[] ppk, byte[] npk) {
                        byte[][] results = {encRoot, encSigning, encDevice, encMedia, ppk, npk};
                        System.arraycopy(results, 0, newDevice, 0, results.length);
                    }
                });

        // the new device signs with its own device key and the account's root key, and opens keys wrapped for the media cert
        byte[] challenge = "new device challenge".getBytes(StandardCharsets.UTF_8);
        byte[] npk = CCC.ccc_decrypt_passwordkey(newDevice[5], PASSWORD);
        assertTrue(Accounts.verifies(issued[0], challenge, CCC.signDeviceRecoveryChallenge(challenge, npk, newDevice[2])));
        assertTrue(Accounts.verifies(account[0], challenge, CCC.createUserSignChallenge(challenge, CCC.ccc_decrypt_passwordkey(newDevice[4], PASSWORD), newDevice[0])));
        byte[] blobKey = CCC.ccc_generate_blobkey();
        byte[] wrapped = CCC.ccc_encrypt_blobkey(blobKey, account[3], new byte[0]);
        KeyManager.setDeviceKeys(RuntimeEnvironment.getApplication(), newDevice[0], newDevice[1], newDevice[3], newDevice[2], newDevice[4],
                newDevice[5], new byte[0], npk, new String(account[0]), new String(account[1]), new String(account[3]), new String(issued[0]), "alice");
        assertArrayEquals(blobKey, CCC.decryptBlobKey(wrapped, new byte[0]));
    }

    @Test
    public void aChangedPasswordOrTheSecurityAnswersReopenTheKeys() throws Exception {
        final byte[][] changed = new byte[6][];
        CCC.ccc_sudo_change_password(PASSWORD, "new password 2", account[8], account[9], account[4], account[5], account[6], account[7],
                new CCC.SudoChangePasswordReturn() {
                    @Override
                    public void callback(byte[] ppk, byte[] npk, byte[] encRoot, byte[] encSigning, byte[] encDevice, byte[] encMedia) {
                        byte[][] results = {ppk, npk, encRoot, encSigning, encDevice, encMedia};
                        System.arraycopy(results, 0, changed, 0, results.length);
                    }
                });
        assertNull(CCC.ccc_decrypt_passwordkey(changed[1], PASSWORD));
        byte[] challenge = "after the change".getBytes(StandardCharsets.UTF_8);
        byte[] npk = CCC.ccc_decrypt_passwordkey(changed[1], "new password 2");
        assertTrue(Accounts.verifies(account[2], challenge, CCC.signDeviceRecoveryChallenge(challenge, npk, changed[4])));

        // the password backup opens with the same answers, however they are cased or spaced, and not with others
        String[] questions = {"First pet?", "Home town?", "Favourite book?"};
        byte[] backup = CCC.ccc_secure_password(CCC.ccc_gen_security_str(questions, new String[]{"Dinah", "Oxford", "Alice"}), PASSWORD);
        assertEquals(PASSWORD, new String(CCC.ccc_recover_password(
                CCC.ccc_gen_security_str(questions, new String[]{"dinah ", "OXFORD", "alice"}), backup), StandardCharsets.UTF_8));
        assertFails(() -> CCC.ccc_recover_password(CCC.ccc_gen_security_str(questions, new String[]{"Dinah", "Oxford", "Bob"}), backup));
    }

    private interface Call {
        void run() throws IOException;
    }

    private static void assertFails(Call call) {
        try {
            call.run();
            fail("expected an IOException");
        } catch (IOException expected) {
            // the key did not open
        }
    }
}
