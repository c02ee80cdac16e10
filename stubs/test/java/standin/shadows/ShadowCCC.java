/*
 * Stand-in for the native library "ccc" behind com.torvanix.library.CCC (the .so is not to be had): a Robolectric
 * shadow implementing the natives that the app calls, on the JDK primitives of CryptoCore. Argument positions follow
 * the call sites (the parameter names in CCC.java often differ). Natives nothing calls are left out.
 *
 * Key model:
 *  - PPK and NPK are random 256-bit keys, password-locked (CryptoCore.lockWithPassword); the app keeps them encrypted
 *    and decrypts them with ccc_decrypt_passwordkey (null for a wrong password).
 *  - Personal private keys are sealed PKCS#8: root and signing under the PPK, device and media under the NPK.
 *  - Organization private keys are PKCS#8 wrapped for the member's personal device certificate; they are opened with
 *    (decrypted NPK, personal encrypted device key), which is what CCC's wrappers pass in the organization case.
 *  - Blob, folder, channel and conversation keys are wrapped either for a media certificate or under a symmetric
 *    folder/channel key; the holder unwraps with its media key, or with the folder key (itself wrapped for its media
 *    certificate, or already plain).
 */
package standin.shadows;

import com.torvanix.library.CCC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;

@Implements(CCC.class)
public class ShadowCCC {

    @Implementation
    protected static int ccc_init(boolean fipsMode) {
        try {
            Cipher.getInstance("AES/GCM/NoPadding");
            CryptoCore.newKeyPair();
            return 0;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    @Implementation
    protected static boolean ccc_validate_cert_chain(byte[] ownRootCert, byte[] ownSigningCert, String[] trustedCerts) throws IOException {
        try {
            CryptoCore.publicKey(ownRootCert);
            CryptoCore.publicKey(ownSigningCert);
            if (trustedCerts == null || trustedCerts.length == 0) {
                return false;
            }
            for (String cert : trustedCerts) {
                if (cert == null) {
                    return false;
                }
                CryptoCore.publicKey(cert.getBytes(StandardCharsets.UTF_8));
            }
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Implementation
    protected static String ccc_hash_cert(byte[] cert) throws IOException {
        try {
            return CryptoCore.shortHash(cert);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_hash_cert: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected static byte[] ccc_decrypt_passwordkey(byte[] encryptedPasswordKey, String password) throws IOException {
        if (encryptedPasswordKey == null || password == null) {
            return null;
        }
        try {
            return CryptoCore.unlockWithPassword(encryptedPasswordKey, password);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] ccc_generate_blobkey() throws IOException {
        return CryptoCore.newKey();
    }

    @Implementation
    protected static byte[] ccc_get_fingerprint(byte[] cert) throws IOException {
        try {
            return CryptoCore.fingerprint(cert).getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_get_fingerprint: " + e.getMessage(), e);
        }
    }

    /** Called as (plain key, recipient media certificate or empty, symmetric wrapping key when the certificate is empty). */
    @Implementation
    protected static byte[] ccc_encrypt_blobkey(byte[] key, byte[] recipientCert, byte[] wrappingKey) throws IOException {
        try {
            if (!isEmpty(recipientCert)) {
                return CryptoCore.wrapForCertificate(key, recipientCert);
            }
            if (CryptoCore.isRawKey(wrappingKey)) {
                return CryptoCore.wrapUnderKey(key, wrappingKey);
            }
            throw new IOException("ccc_encrypt_blobkey: neither a certificate nor a wrapping key");
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_encrypt_blobkey: " + e.getMessage(), e);
        }
    }

    /** Called as (decrypted password key, encrypted signing key, own signing cert, contact's root cert, personal encrypted device key or empty). */
    @Implementation
    protected static byte[] ccc_chain_cert(byte[] decryptedPasswordKey, byte[] encryptedSigningKey, byte[] signingCert, byte[] contactRootCert,
                                           byte[] deviceKey) throws IOException {
        try {
            CryptoCore.publicKey(contactRootCert);
            PrivateKey signingKey = openPrivateKey(decryptedPasswordKey, encryptedSigningKey, deviceKey);
            byte[] signature = CryptoCore.sign(signingKey, contactRootCert);
            return Base64.getEncoder().encodeToString(signature).getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_chain_cert: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected static byte[] ccc_encrypt_blob(byte[] plain, byte[] blobKey) throws IOException {
        try {
            return CryptoCore.seal(blobKey, plain);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_encrypt_blob: " + e.getMessage(), e);
        }
    }

    /** Called as (encrypted blob, encrypted blob key, decrypted NPK, encrypted media key, personal encrypted device key or empty, folder key). */
    @Implementation
    protected static byte[] ccc_decrypt_blob(byte[] encryptedBlob, byte[] encryptedBlobKey, byte[] decryptedNPK, byte[] encryptedMediaKey,
                                             byte[] deviceKey, byte[] folderKey) throws IOException {
        try {
            byte[] blobKey = unwrapKey(encryptedBlobKey, encryptedMediaKey, decryptedNPK, deviceKey, folderKey);
            return CryptoCore.open(blobKey, encryptedBlob);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_decrypt_blob: " + e.getMessage(), e);
        }
    }

    /** Called as (encrypted media key, decrypted NPK, encrypted blob key, personal encrypted device key or empty, folder key). */
    @Implementation
    protected static byte[] ccc_decrypt_blobkey(byte[] encryptedMediaKey, byte[] decryptedNPK, byte[] encryptedBlobKey, byte[] deviceKey,
                                                byte[] folderKey) throws IOException {
        try {
            return unwrapKey(encryptedBlobKey, encryptedMediaKey, decryptedNPK, deviceKey, folderKey);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_decrypt_blobkey: " + e.getMessage(), e);
        }
    }

    /** Called as (decrypted password key, encrypted key to sign with, challenge, personal encrypted device key or empty). */
    @Implementation
    protected static byte[] ccc_sign_challenge(byte[] decryptedPasswordKey, byte[] encryptedKey, byte[] challenge, byte[] deviceKey) throws IOException {
        try {
            return CryptoCore.sign(openPrivateKey(decryptedPasswordKey, encryptedKey, deviceKey), challenge);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_sign_challenge: " + e.getMessage(), e);
        }
    }

    /** Called as (conversation key, plaintext). */
    @Implementation
    protected static byte[] ccc_encrypt_message(byte[] key, String plaintext) throws IOException {
        try {
            return CryptoCore.seal(key, plaintext.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_encrypt_message: " + e.getMessage(), e);
        }
    }

    /** Called as (key, ciphertext); what the key does not open gives an empty result. */
    @Implementation
    protected static byte[] ccc_decrypt_message(byte[] key, byte[] ciphertext) throws IOException {
        if (!CryptoCore.isRawKey(key)) {
            return new byte[0];
        }
        try {
            return CryptoCore.open(key, ciphertext);
        } catch (GeneralSecurityException e) {
            return new byte[0];
        }
    }

    /** The security string: each question and its answer, trimmed and lower-cased, one per line. */
    @Implementation
    protected static byte[] ccc_gen_security_str(String[] questions, String[] answers) throws IOException {
        if (questions == null || answers == null || questions.length != answers.length || questions.length == 0) {
            throw new IOException("ccc_gen_security_str: questions and answers do not match");
        }
        StringBuilder securityString = new StringBuilder();
        for (int index = 0; index < questions.length; index++) {
            securityString.append(questions[index].trim().toLowerCase(Locale.ROOT)).append('\n')
                    .append(answers[index].trim().toLowerCase(Locale.ROOT)).append('\n');
        }
        return securityString.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Called as (security string, account password): the password locked with the security string. */
    @Implementation
    protected static byte[] ccc_secure_password(byte[] securityString, String password) throws IOException {
        try {
            return CryptoCore.lockWithPassword(password.getBytes(StandardCharsets.UTF_8), new String(securityString, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_secure_password: " + e.getMessage(), e);
        }
    }

    /** Called as (security string, locked password); wrong answers fail. */
    @Implementation
    protected static byte[] ccc_recover_password(byte[] securityString, byte[] securedPassword) throws IOException {
        try {
            return CryptoCore.unlockWithPassword(securedPassword, new String(securityString, StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_recover_password: the answers do not open the password", e);
        }
    }

    // ---- callback-style natives: each calls back before it returns ----

    /** Called as (deviceID, password, PPK, NPK, encrypted signing key, signing cert): a new device key under the NPK, and its cert. */
    @Implementation
    protected static void ccc_sudo_device_create(String deviceID, String password, byte[] encryptedPPK, byte[] encryptedNPK,
                                                 byte[] encryptedSigningKey, byte[] signingCert, Object callback) throws IOException {
        try {
            byte[] npk = unlock(encryptedNPK, password);
            KeyPair device = CryptoCore.newKeyPair();
            byte[] encryptedDeviceKey = CryptoCore.seal(npk, device.getPrivate().getEncoded());
            ((CCC.SudoDeviceCreateReturn) callback).callback(encryptedDeviceKey, certificateBytes(device));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_sudo_device_create: " + e.getMessage(), e);
        }
    }

    /** New device, step 1: a device key pair; the plain key stays on the device, the request (its cert) goes to the server. */
    @Implementation
    protected static void ccc_sudo_device_reg_start(String firstName, String lastName, String username, String userID, String signingID,
                                                    byte[] rootCert, byte[] signingCert, byte[] mediaCert, Object callback) throws IOException {
        try {
            KeyPair device = CryptoCore.newKeyPair();
            ((CCC.SudoDeviceRegistrationStartReturn) callback).callback(device.getPrivate().getEncoded(), certificateBytes(device));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_sudo_device_reg_start: " + e.getMessage(), e);
        }
    }

    /**
     * Existing device: called as (password, signing cert, PPK, NPK, encrypted root, signing and media keys, new device's request).
     * Issues the new device's cert and wraps the root, signing and media keys for it.
     */
    @Implementation
    protected static void ccc_sudo_device_reg_process(String password, byte[] signingCert, byte[] encryptedPPK, byte[] encryptedNPK,
                                                      byte[] encryptedRootKey, byte[] encryptedSigningKey, byte[] encryptedMediaKey,
                                                      byte[] deviceRequest, Object callback) throws IOException {
        try {
            byte[] ppk = unlock(encryptedPPK, password);
            byte[] npk = unlock(encryptedNPK, password);
            byte[] deviceCert = CryptoCore.certificate(CryptoCore.publicKey(deviceRequest)).getBytes(StandardCharsets.UTF_8);
            byte[] rootKey = CryptoCore.wrapForCertificate(CryptoCore.open(ppk, encryptedRootKey), deviceCert);
            byte[] signingKey = CryptoCore.wrapForCertificate(CryptoCore.open(ppk, encryptedSigningKey), deviceCert);
            byte[] mediaKey = CryptoCore.wrapForCertificate(CryptoCore.open(npk, encryptedMediaKey), deviceCert);
            ((CCC.SudoDeviceRegistrationProcessReturn) callback).callback(deviceCert, rootKey, signingKey, mediaKey);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_sudo_device_reg_process: " + e.getMessage(), e);
        }
    }

    /**
     * New device, step 2: called as (first, last, username, userID, password, plain device key, device cert, root cert, signing cert,
     * media cert, root, signing and media keys wrapped for the device). New PPK and NPK under the password; the keys sealed under them.
     */
    @Implementation
    protected static void ccc_sudo_device_reg_finish(String firstName, String lastName, String username, String userID, String password,
                                                     byte[] plainDeviceKey, byte[] deviceCert, byte[] rootCert, byte[] signingCert, byte[] mediaCert,
                                                     byte[] wrappedRootKey, byte[] wrappedSigningKey, byte[] wrappedMediaKey,
                                                     Object callback) throws IOException {
        try {
            PrivateKey device = CryptoCore.privateKey(plainDeviceKey);
            byte[] ppk = CryptoCore.newKey();
            byte[] npk = CryptoCore.newKey();
            byte[] encryptedRootKey = CryptoCore.seal(ppk, CryptoCore.unwrapWithPrivateKey(wrappedRootKey, device));
            byte[] encryptedSigningKey = CryptoCore.seal(ppk, CryptoCore.unwrapWithPrivateKey(wrappedSigningKey, device));
            byte[] encryptedDeviceKey = CryptoCore.seal(npk, plainDeviceKey);
            byte[] encryptedMediaKey = CryptoCore.seal(npk, CryptoCore.unwrapWithPrivateKey(wrappedMediaKey, device));
            ((CCC.SudoDeviceRegistrationFinishReturn) callback).callback(encryptedRootKey, encryptedSigningKey, encryptedDeviceKey, encryptedMediaKey,
                    CryptoCore.lockWithPassword(ppk, password), CryptoCore.lockWithPassword(npk, password));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_sudo_device_reg_finish: " + e.getMessage(), e);
        }
    }

    /** Called as (old password, new password, PPK, NPK, encrypted root, signing, device, media keys): new password keys, keys re-sealed. */
    @Implementation
    protected static void ccc_sudo_change_password(String oldPassword, String newPassword, byte[] encryptedPPK, byte[] encryptedNPK,
                                                   byte[] encryptedRootKey, byte[] encryptedSigningKey, byte[] encryptedDeviceKey,
                                                   byte[] encryptedMediaKey, Object callback) throws IOException {
        try {
            byte[] ppk = unlock(encryptedPPK, oldPassword);
            byte[] npk = unlock(encryptedNPK, oldPassword);
            byte[] newPPK = CryptoCore.newKey();
            byte[] newNPK = CryptoCore.newKey();
            byte[] rootKey = CryptoCore.seal(newPPK, CryptoCore.open(ppk, encryptedRootKey));
            byte[] signingKey = CryptoCore.seal(newPPK, CryptoCore.open(ppk, encryptedSigningKey));
            byte[] deviceKey = CryptoCore.seal(newNPK, CryptoCore.open(npk, encryptedDeviceKey));
            byte[] mediaKey = CryptoCore.seal(newNPK, CryptoCore.open(npk, encryptedMediaKey));
            ((CCC.SudoChangePasswordReturn) callback).callback(CryptoCore.lockWithPassword(newPPK, newPassword),
                    CryptoCore.lockWithPassword(newNPK, newPassword), rootKey, signingKey, deviceKey, mediaKey);
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_sudo_change_password: " + e.getMessage(), e);
        }
    }

    /**
     * Called as (org name, org ID, root ID, signing ID, escrow ID, member signing key, personal encrypted device key, decrypted NPK,
     * root, signing and escrow challenges): the organization's root, signing and escrow keys wrapped for the creator's device,
     * their certs and the challenge signatures.
     */
    @Implementation
    protected static void ccc_org_create(String organizationName, String organizationID, String rootID, String signingID, String escrowID,
                                         byte[] memberSigningKey, byte[] encryptedDeviceKey, byte[] decryptedNPK, byte[] rootChallenge,
                                         byte[] signingChallenge, byte[] escrowChallenge, Object callback) throws IOException {
        try {
            byte[] deviceCert = certificateBytes((ECPrivateKey) openPrivateKey(decryptedNPK, encryptedDeviceKey, new byte[0]));
            KeyPair root = CryptoCore.newKeyPair();
            KeyPair signing = CryptoCore.newKeyPair();
            KeyPair escrow = CryptoCore.newKeyPair();
            ((CCC.OrganizationCreateFinishReturn) callback).callback(
                    CryptoCore.wrapForCertificate(root.getPrivate().getEncoded(), deviceCert),
                    CryptoCore.wrapForCertificate(signing.getPrivate().getEncoded(), deviceCert),
                    CryptoCore.wrapForCertificate(escrow.getPrivate().getEncoded(), deviceCert),
                    certificateBytes(root), certificateBytes(signing), certificateBytes(escrow),
                    CryptoCore.sign(root.getPrivate(), rootChallenge),
                    CryptoCore.sign(signing.getPrivate(), signingChallenge),
                    CryptoCore.sign(escrow.getPrivate(), escrowChallenge));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_org_create: " + e.getMessage(), e);
        }
    }

    /** Called as (own device cert): organization member root, signing, media and device keys, wrapped for that device. */
    @Implementation
    protected static void ccc_org_member_key_gen(byte[] deviceCert, Object callback) throws IOException {
        try {
            ((CCC.OrgMemberKeyGenReturn) callback).callback(
                    CryptoCore.wrapForCertificate(CryptoCore.newKeyPair().getPrivate().getEncoded(), deviceCert),
                    CryptoCore.wrapForCertificate(CryptoCore.newKeyPair().getPrivate().getEncoded(), deviceCert),
                    CryptoCore.wrapForCertificate(CryptoCore.newKeyPair().getPrivate().getEncoded(), deviceCert),
                    CryptoCore.wrapForCertificate(CryptoCore.newKeyPair().getPrivate().getEncoded(), deviceCert));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_org_member_key_gen: " + e.getMessage(), e);
        }
    }

    /**
     * Called as (username, org user ID, first, last, org ID, "", root ID, signing ID, device ID, media ID, personal encrypted device key,
     * decrypted NPK, member root, signing, device, media keys, escrow cert, root, signing, device, media challenges): the member keys,
     * the media key escrowed for the organization's escrow cert, the four certs and the four challenge signatures.
     */
    @Implementation
    protected static void ccc_org_signup(String username, String orgUserID, String firstName, String lastName, String organizationID,
                                         String organizationName, String rootID, String signingID, String deviceID, String mediaID,
                                         byte[] encryptedDeviceKey, byte[] decryptedNPK, byte[] memberRootKey, byte[] memberSigningKey,
                                         byte[] memberDeviceKey, byte[] memberMediaKey, byte[] escrowCert, byte[] rootChallenge,
                                         byte[] signingChallenge, byte[] deviceChallenge, byte[] mediaChallenge, Object callback) throws IOException {
        try {
            ECPrivateKey root = (ECPrivateKey) openPrivateKey(decryptedNPK, memberRootKey, encryptedDeviceKey);
            ECPrivateKey signing = (ECPrivateKey) openPrivateKey(decryptedNPK, memberSigningKey, encryptedDeviceKey);
            ECPrivateKey device = (ECPrivateKey) openPrivateKey(decryptedNPK, memberDeviceKey, encryptedDeviceKey);
            ECPrivateKey media = (ECPrivateKey) openPrivateKey(decryptedNPK, memberMediaKey, encryptedDeviceKey);
            ((CCC.OrganizationSignupFinishReturn) callback).callback(memberRootKey, memberSigningKey, memberDeviceKey, memberMediaKey,
                    CryptoCore.wrapForCertificate(media.getEncoded(), escrowCert),
                    certificateBytes(root), certificateBytes(signing), certificateBytes(device), certificateBytes(media),
                    CryptoCore.sign(root, rootChallenge), CryptoCore.sign(signing, signingChallenge),
                    CryptoCore.sign(device, deviceChallenge), CryptoCore.sign(media, mediaChallenge));
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new IOException("ccc_org_signup: " + e.getMessage(), e);
        }
    }

    /**
     * Grants another personal device organization access. Called as (decrypted NPK, personal encrypted device key, org root, signing and
     * media keys, org signing cert, the other device's personal cert, device ID, device challenge): a new organization device key, it and
     * the org root, signing and media keys wrapped for the other device, the new device's cert and its challenge signature.
     */
    @Implementation
    protected static void ccc_org_sudo_device_reg(byte[] decryptedNPK, byte[] encryptedDeviceKey, byte[] orgRootKey, byte[] orgSigningKey,
                                                  byte[] orgMediaKey, byte[] orgSigningCert, byte[] baseDeviceCert, String deviceID,
                                                  byte[] deviceChallenge, Object callback) throws IOException {
        try {
            byte[] root = openPrivateKey(decryptedNPK, orgRootKey, encryptedDeviceKey).getEncoded();
            byte[] signing = openPrivateKey(decryptedNPK, orgSigningKey, encryptedDeviceKey).getEncoded();
            byte[] media = openPrivateKey(decryptedNPK, orgMediaKey, encryptedDeviceKey).getEncoded();
            KeyPair device = CryptoCore.newKeyPair();
            ((CCC.SudoOrganizationAccountRegisterReturn) callback).callback(certificateBytes(device),
                    CryptoCore.wrapForCertificate(root, baseDeviceCert),
                    CryptoCore.wrapForCertificate(signing, baseDeviceCert),
                    CryptoCore.wrapForCertificate(device.getPrivate().getEncoded(), baseDeviceCert),
                    CryptoCore.wrapForCertificate(media, baseDeviceCert),
                    CryptoCore.sign(device.getPrivate(), deviceChallenge));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_org_sudo_device_reg: " + e.getMessage(), e);
        }
    }

    /** Called as (first, last, username, userID, root ID, signing ID, device ID, media ID, password): a new account's keys. */
    @Implementation
    protected static void ccc_sudo_user_registration(String firstName, String lastName, String username, String userID, String rootID,
                                                     String signingID, String deviceID, String mediaID, String password,
                                                     Object callback) throws IOException {
        try {
            KeyPair root = CryptoCore.newKeyPair();
            KeyPair signing = CryptoCore.newKeyPair();
            KeyPair device = CryptoCore.newKeyPair();
            KeyPair media = CryptoCore.newKeyPair();
            byte[] ppk = CryptoCore.newKey();
            byte[] npk = CryptoCore.newKey();
            ((CCC.SudoUserRegistrationReturn) callback).callback(certificateBytes(root), certificateBytes(signing), certificateBytes(device),
                    certificateBytes(media),
                    CryptoCore.seal(ppk, root.getPrivate().getEncoded()),
                    CryptoCore.seal(ppk, signing.getPrivate().getEncoded()),
                    CryptoCore.seal(npk, device.getPrivate().getEncoded()),
                    CryptoCore.seal(npk, media.getPrivate().getEncoded()),
                    CryptoCore.lockWithPassword(ppk, password), CryptoCore.lockWithPassword(npk, password));
        } catch (GeneralSecurityException e) {
            throw new IOException("ccc_sudo_user_registration: " + e.getMessage(), e);
        }
    }

    // ---- helpers ----

    /**
     * A private key sealed under a decrypted password key, or, when the personal encrypted device key is given (organization keys),
     * wrapped for the personal device: the device key is opened with the password key first.
     */
    private static PrivateKey openPrivateKey(byte[] decryptedPasswordKey, byte[] encryptedKey, byte[] deviceKey) throws GeneralSecurityException {
        if (!CryptoCore.isRawKey(decryptedPasswordKey)) {
            throw new GeneralSecurityException("no decrypted password key");
        }
        if (isEmpty(deviceKey)) {
            return CryptoCore.privateKey(CryptoCore.open(decryptedPasswordKey, encryptedKey));
        }
        PrivateKey device = CryptoCore.privateKey(CryptoCore.open(decryptedPasswordKey, deviceKey));
        return CryptoCore.privateKey(CryptoCore.unwrapWithPrivateKey(encryptedKey, device));
    }

    /** Unwraps a blob, folder, channel or conversation key: for the holder's media key, or under the folder key. */
    private static byte[] unwrapKey(byte[] wrappedKey, byte[] encryptedMediaKey, byte[] decryptedNPK, byte[] deviceKey, byte[] folderKey)
            throws GeneralSecurityException {
        if (CryptoCore.isWrappedForCertificate(wrappedKey)) {
            return CryptoCore.unwrapWithPrivateKey(wrappedKey, openPrivateKey(decryptedNPK, encryptedMediaKey, deviceKey));
        }
        if (CryptoCore.isWrappedUnderKey(wrappedKey)) {
            if (isEmpty(folderKey)) {
                throw new GeneralSecurityException("the key is wrapped under a folder key, and none was given");
            }
            byte[] plainFolderKey = CryptoCore.isRawKey(folderKey) ? folderKey
                    : unwrapKey(folderKey, encryptedMediaKey, decryptedNPK, deviceKey, new byte[0]);
            return CryptoCore.unwrapUnderKey(wrappedKey, plainFolderKey);
        }
        throw new GeneralSecurityException("not a wrapped key");
    }

    private static byte[] unlock(byte[] encryptedPasswordKey, String password) throws GeneralSecurityException {
        if (encryptedPasswordKey == null || password == null) {
            throw new GeneralSecurityException("no password key");
        }
        return CryptoCore.unlockWithPassword(encryptedPasswordKey, password);
    }

    private static byte[] certificateBytes(KeyPair keyPair) {
        return CryptoCore.certificate(keyPair.getPublic()).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] certificateBytes(ECPrivateKey privateKey) throws GeneralSecurityException {
        return CryptoCore.certificate(CryptoCore.publicKeyOf(privateKey)).getBytes(StandardCharsets.UTF_8);
    }

    private static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
}
