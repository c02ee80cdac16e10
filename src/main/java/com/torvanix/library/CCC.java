/*
 * Java binding to a native cryptographic library, plus a few static wrappers that choose which
 * stored keys to hand to the native calls. Each wrapper reads the current state at call time:
 * `SessionManager.getActiveOrganizationID()` picks a path, and `KeyManager.getKeys()` or
 * `getOrgKeys()` supplies the key material. An empty organization ID selects the personal path,
 * which usually fills the extra key slot with an empty byte array. The organization path passes
 * the user's encrypted device key in that slot. Multi-step registration and organization flows are
 * native void methods that return their results through an Object argument, paired with a nested
 * single-method interface declared right after each one.
 */
package com.torvanix.library;

import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * All members are static, so callers never create an instance. Every native method throws
 * `UnsatisfiedLinkError` if it is called before its native implementation is linked.
 */
public class CCC {

    //system level functions
    public static native int ccc_init(boolean debug) throws UnsatisfiedLinkError;
    public static native int ccc_test(boolean debug);

    // Validates a certificate chain; returns true when the chain is valid
    public static native boolean ccc_validate_cert_chain(byte[] leafCert, byte[] rootCert, String[] certChain) throws IOException;

    // Returns the hash of the given certificate as a string
    public static native String ccc_hash_cert(byte[] cert) throws IOException;

    // Decrypts an encrypted password key with the account password
    public static native byte[] ccc_decrypt_passwordkey(byte[] encryptedPasswordKey, String accountPassword) throws IOException;

    /**
     * Unlike `ccc_decrypt_passwordkey`, which takes the password as a String, this method takes
     * both the user name and the password as raw byte arrays.
     */
    public static native byte[] ccc_generate_passwordkey(byte[] userName, byte[] accountPassword) throws IOException;

    // Creates a new blob key
    public static native byte[] ccc_generate_blobkey() throws IOException;

    // Encrypts a small block of data in one call
    public static native byte[] ccc_encrypt_smallblob(ByteBuffer data, byte[] ka) throws IOException;

    /**
     * Returns a byte array, while `ccc_hash_cert` returns a String for the same kind of input.
     */
    public static native byte[] ccc_get_fingerprint(byte[] cert) throws IOException;

    // Wraps a blob key in encryption
    public static native byte[] ccc_encrypt_blobkey(byte[] blobKey, byte[] nPubKey, byte[] signKey) throws IOException;

    /**
     * Private, so the only way to call it is through `chainCert`; the personal path sends an empty
     * array as the last argument.
     */
    private static native byte[] ccc_chain_cert(byte[] decripedPrivateKey, byte[] encryptedSigningKey, byte[] encryptedSignCert, byte[] rootInterCert, byte[] encryptedSignKey) throws IOException;

    /**
     * `signingCert` is converted with `String.getBytes()`, which uses the platform default
     * charset, so non-ASCII input can produce different bytes on different platforms.
     */
    public static byte[] chainCert(String signingCert, byte[] userRootCert) throws IOException {
        byte[] newSignerCert;
        if (SessionManager.getActiveOrganizationID().isEmpty()) {
            // Personal path: the decrypted private password key and the user's own encrypted
            // signing key are passed.
            newSignerCert = ccc_chain_cert(KeyManager.getKeys().getUserDecryptedPrivatePasswordKey(), KeyManager.getKeys().getEncryptedSigningKey(), signingCert.getBytes(), userRootCert, new byte[0]);
        } else {
            // Organization path: the decrypted NPK and the organization's signing key are passed,
            // and the user's encrypted device key fills the final slot.
            newSignerCert = ccc_chain_cert(KeyManager.getKeys().getDecryptedNPK(), KeyManager.getOrgKeys().getEncryptedSigningKey(), signingCert.getBytes(), userRootCert, KeyManager.getKeys().getEncryptedDeviceKey());
        }

        //clear the decrypted password key after use
        KeyManager.getKeys().setUserDecryptedPrivatePasswordKey(new byte[0]);
        return newSignerCert;
    }

    private static native byte[] ccc_encrypt_blob(byte[] decryptedBlob, byte[] blobKey) throws IOException;

    /**
     * Pure pass-through. Unlike `decryptContent`, it ignores the session and `KeyManager`; the
     * caller supplies the key.
     */
    public static byte[] encryptContent(byte[] decryptedBlob, byte[] key) throws IOException {
        return ccc_encrypt_blob(decryptedBlob, key);
    }

    private static native byte[] ccc_decrypt_blob(byte[] encryptedBlob, byte[] encryptedBlobKey, byte[] decryptedPrivateNPrivKey, byte[] personalEncryptedPasswordKey, byte[] encryptedSignKey, byte[] encryptedMediaKey) throws IOException;

    // Personal keys are used without an active organization, organization keys otherwise
    public static byte[] decryptContent(byte[] encryptedBlob, byte[] encryptedBlobKey, byte[] folderKey) throws IOException {
        // The decrypted NPK fills the third slot on both paths, and `folderKey` always goes last.
        // The fourth slot gets the personal or the organization media key. The fifth gets an empty
        // array on the personal path and the user's encrypted device key on the organization path.
        byte[] decryptedBlob;
        if (SessionManager.getActiveOrganizationID().isEmpty()) {
            decryptedBlob = ccc_decrypt_blob(encryptedBlob, encryptedBlobKey, KeyManager.getKeys().getDecryptedNPK(), KeyManager.getKeys().getEncryptedMediaKey(), new byte[0], folderKey);
        } else {
            decryptedBlob = ccc_decrypt_blob(encryptedBlob, encryptedBlobKey, KeyManager.getKeys().getDecryptedNPK(), KeyManager.getOrgKeys().getEncryptedMediaKey(), KeyManager.getKeys().getEncryptedDeviceKey(), folderKey);
        }
        return decryptedBlob;
    }

    /**
     * Argument order differs from `ccc_decrypt_blob`: the media key comes first and the encrypted
     * blob key third.
     */
    private static native byte[] ccc_decrypt_blobkey(byte[] encryptedMediaKey, byte[] decryptedPrivateNPrivKey, byte[] encryptedBlobKey, byte[] encryptedSignKey, byte[] encryptedMediaKey2) throws IOException;

    /**
     * Follows the same branch rule as `decryptContent`, with `folderKey` passed in the last slot
     * and the device key slot left empty on the personal path.
     */
    public static byte[] decryptBlobKey(byte[] encryptedBlobKey, byte[] folderKey) throws IOException {
        byte[] decBlobKey;
        if (SessionManager.getActiveOrganizationID().isEmpty()) {
            decBlobKey = ccc_decrypt_blobkey(KeyManager.getKeys().getEncryptedMediaKey(), KeyManager.getKeys().getDecryptedNPK(), encryptedBlobKey, new byte[0], folderKey);
        } else {
            decBlobKey = ccc_decrypt_blobkey(KeyManager.getOrgKeys().getEncryptedMediaKey(), KeyManager.getKeys().getDecryptedNPK(), encryptedBlobKey, KeyManager.getKeys().getEncryptedDeviceKey(), folderKey);
        }
        return decBlobKey;
    }

    /**
     * Public and takes the blob key directly, so no session state or stored keys are involved.
     */
    public static native byte[] ccc_encrypt_blob_simple(byte[] decryptedBlob, byte[] blobKey) throws IOException;
    public static native byte[] ccc_decrypt_blob_simple(byte[] encryptedBlob, byte[] blobKey) throws IOException;


    /**
     * Reorders the arguments for the native call: the challenge moves to the third slot,
     * `keyToSign` goes in the signing key slot, and the device key slot is empty. It does not
     * touch `KeyManager`.
     */
    public static byte[] createUserSignChallenge(byte[] challenge, byte[] decryptedPasswordKey, byte[] keyToSign) throws IOException {
        return ccc_sign_challenge(decryptedPasswordKey, keyToSign, challenge, new byte[0]);
    }

    /**
     * Shared by five wrappers. The fourth argument is an empty array whenever no user device key
     * is needed.
     */
    private static native byte[] ccc_sign_challenge(byte[] decryptedPrivateNPrivKey, byte[] encryptedSignKey, byte[] challenge, byte[] deviceKey) throws IOException;

    /**
     * The given `deviceKey` goes into the second (signing key) slot, not the fourth, which is left
     * empty.
     */
    public static byte[] signDeviceRecoveryChallenge(byte[] challenge, byte[] npk, byte[] deviceKey) throws IOException {
        return ccc_sign_challenge(npk, deviceKey, challenge, new byte[0]);
    }

    /**
     * Personal path: the user's device key is passed as the key to sign with. Organization path:
     * the organization's device key is passed instead, and the user's device key moves to the
     * fourth slot.
     */
    public static byte[] signChallenge(byte[] challenge) throws IOException {
        byte[] messageData;

        if (SessionManager.getActiveOrganizationID().isEmpty()) {
            messageData = ccc_sign_challenge(KeyManager.getKeys().getDecryptedNPK(), KeyManager.getKeys().getEncryptedDeviceKey(), challenge, new byte[0]);
        } else {
            messageData = ccc_sign_challenge(KeyManager.getKeys().getDecryptedNPK(), KeyManager.getOrgKeys().getEncryptedDeviceKey(), challenge, KeyManager.getKeys().getEncryptedDeviceKey());
        }

        return messageData;
    }

    /**
     * The personal path depends on the decrypted password key, which `chainCert` empties after
     * use; calling this after `chainCert` without reloading that key passes an empty array.
     */
    public static byte[] signSigningChallenge(byte[] challenge) throws IOException {
        byte[] messageData;

        if (SessionManager.getActiveOrganizationID().isEmpty()) {
            messageData = ccc_sign_challenge(KeyManager.getKeys().getUserDecryptedPrivatePasswordKey(), KeyManager.getKeys().getEncryptedSigningKey(), challenge, new byte[0]);
        } else {
            messageData = ccc_sign_challenge(KeyManager.getKeys().getDecryptedNPK(), KeyManager.getOrgKeys().getEncryptedSigningKey(), challenge, KeyManager.getKeys().getEncryptedDeviceKey());
        }

        return messageData;
    }

    /**
     * Always takes the organization path without checking the session, so it needs organization
     * keys to be loaded in `KeyManager`.
     */
    public static byte[] signOrgChallenge(byte[] challenge) throws IOException {
        byte[] messageData = ccc_sign_challenge(KeyManager.getKeys().getDecryptedNPK(), KeyManager.getOrgKeys().getEncryptedDeviceKey(), challenge, KeyManager.getKeys().getEncryptedDeviceKey());
        return messageData;
    }

    /**
     * Encrypts operation data against a certificate given as a String; its counterpart,
     * `ccc_decrypt_message`, takes an issuer as bytes.
     */
    public static native byte[] ccc_encrypt_message(byte[] opData, String encryptSignCert) throws IOException;

    public static native byte[] ccc_decrypt_message(byte[] opData, byte[] issuer) throws IOException, UnsatisfiedLinkError;

    public static native byte[] ccc_generate_cortex_password() throws IOException;

    /**
     * Returns a fresh salt as bytes; `ccc_account_reg_start` and `ccc_sudo_device_reg_start` take
     * a salt argument.
     */
    public static native byte[] ccc_generate_salt() throws IOException;

    // Builds a byte buffer from the security questions and their answers
    public static native byte[] ccc_gen_security_str(String[] questions, String[] answers) throws IOException;

    /**
     * Takes the security data as a byte array, matching what `ccc_gen_security_str` returns.
     */
    public static native byte[] ccc_recover_password(byte[] cortexRecoverPassword, byte[] securityQuestions) throws IOException;

    public static native byte[] ccc_secure_password(byte[] accountPassWord, String recoveryPassword) throws IOException;

    // Registration steps report their results through the given callback object
    public static native void ccc_account_reg_start(String regKey, String username, String deviceName, String displayName, String organization, byte[] salt, byte[] password, byte[] decPublicKey, Object casRegAccountStart) throws IOException;
    /**
     * Nothing in the Java signature ties the Object argument to this interface. The caller must
     * pass an instance whose `callback` has exactly this argument list, in this order.
     */
    public interface AccountRegistrationStartReturn {void callback(byte[] casRegAccountToken, byte[] decPrivateKey);}

    public static native void ccc_sudo_device_create(String accountName, String displayName, byte[] savedSalt, byte[] decryptedKey, byte[] decEncKey, byte[] decDevKey, Object casRegAccountStart) throws IOException;
    /**
     * Has the same argument shape as `AccountRegistrationStartReturn`: a token followed by a
     * decrypted private key.
     */
    public interface SudoDeviceCreateReturn {void callback(byte[] casRegAccountToken, byte[] decPrivateKey);}

    /**
     * Its first parameter has the same name as the token delivered by
     * `AccountRegistrationStartReturn`, so it is the next step after `ccc_account_reg_start`.
     */
    public static native void ccc_account_reg_process(byte[] casRegAccountToken, byte[] generalPublicKey, byte[] password, byte[] decDeviceKey, byte[] encRegKey, byte[] encPublicKey, Object casRegAccountProcess) throws IOException;
    /**
     * The `casRegAccountChallenge` returned here has a matching byte array parameter, `challenge`,
     * in `ccc_account_reg_finish`.
     */
    public interface AccountRegistrationProcessReturn {void callback(byte[] casRegAccountChallenge, byte[] encPassKey,byte[] encUserKey);}

    public static native void ccc_account_reg_finish(String accountKey, String accountEmail, String accountFirst, String accountLast, String organization, String deviceName, byte[] password, byte[] decPrivateKey, byte[] decEncKey, byte[] decDeviceKey, byte[] challenge,Object accountRegFinish) throws IOException;
    /**
     * Returns five arrays, including a decrypted access key that the earlier registration steps do
     * not produce.
     */
    public interface AccountRegistrationFinishReturn {void callback(byte[] encPassKey,byte[] encUserKey,byte[] encRegKey, byte[] decPrivateKey,byte[] decryptedAccessKey);}

    public static native void ccc_sudo_device_reg_start(String accountKey, String accountEmail, String accountFirst, String accountLast, String organization, byte[] salt, byte[] password, byte[] devicePassword, Object cadRegAccountStart) throws IOException;
    /**
     * The `cadRegAccountToken` delivered here has the same name as a parameter of
     * `ccc_sudo_device_reg_process`.
     */
    public interface SudoDeviceRegistrationStartReturn {void callback(byte[] cadRegAccountToken,byte[] decryptedPrivateKey);}

    public static native void ccc_sudo_device_reg_process(String accountKey, byte[] devicePassword, byte[] password, byte[] encPrivateKey, byte[] cadRegAccountToken,  byte[] encDeviceKey, byte[] encPublicKey, byte[] deviceRequest, Object cadRegAccountprocess) throws IOException;
    /**
     * The four results carry the `cad` prefix and line up by name with the `byCadPassKey`,
     * `byCadEncPublicKey` and `byCadEncDeviceKey` parameters of `ccc_sudo_device_reg_finish`.
     */
    public interface SudoDeviceRegistrationProcessReturn {void callback(byte[] cadRegChallenge, byte[] cadEncPassKey,byte[] cadEncPublicKey,byte[] cadEncDeviceKey);}

    public static native void ccc_sudo_device_reg_finish(String newUsername, String accountEmail, String accountFirst, String accountLastm,  String deviceName, byte[] returnSalt, byte[] byCadPassKey, byte[] returnChallenge, byte[] byCadEncPublicKey, byte[] byCadEncDeviceKey, byte[] returnEncPublicKey2, byte[] returnEncDeviceKey2, byte[] returnDecPrivateKey, Object accountRegFinish) throws IOException;
    /**
     * Its `callback` signature is identical to `SudoChangePasswordReturn`, so one implementation
     * class could serve both flows.
     */
    public interface SudoDeviceRegistrationFinishReturn {void callback(byte[] returnEncDeviceKey2, byte[] returnPassKey,byte[] returnCertChain,byte[] returnCompletePrivateKey, byte[] returnDecDeviceKey, byte[] returnPublicKey );}

    //Grant Administrator
    public static native void ccc_org_grant_admin(byte[] orgAdminPasswordKey, byte[] orgAdminNPK, byte[] byGrantAdminPassword, byte[] byGrantAdminPublicKey, byte[] byGrantAdminDeviceKey, byte[] byGrantAdminNPrivateKey, byte[] byGrantAdminCert, Object orgGrantAdminFinishObj) throws IOException;
    /**
     * Three results: a new private key, a device key and a certificate for the granted
     * administrator.
     */
    public interface OrganizationGrantAdminReturn {void callback(byte[] orgGrantAdminNPrivateKey,byte[] orgGrantAdminDeviceKey,byte[] orgGrantAdminCert);}

    //Change Password
    public static native void ccc_sudo_change_password(String newUsername, String accountEmail, byte[] saveSalt, byte[] decryptedKey, byte[] encKey, byte[] decDevKey, byte[] devicePassword, byte[] decPublicKey, Object accountRegFinish) throws IOException;
    /**
     * Has the same six-argument order as `SudoDeviceRegistrationFinishReturn`; implementations
     * must keep the positions exactly.
     */
    public interface SudoChangePasswordReturn {void callback(byte[] returnEncDeviceKey2, byte[] returnPassKey,byte[] returnCertChain,byte[] returnCompletePrivateKey, byte[] returnDecDeviceKey, byte[] returnPublicKey );}


    //Create Organization
    public static native void ccc_org_create(String accountFirst, String accountLast, String accountEmaile, String byCreateDomain, String byCreatUserName, byte[] returnSalt, byte[] returnDecPassKey, byte[] returnDecCertChain, byte[] returnDecPrivate, byte[] returnDecDevice, byte[] returnEscrowProcess, Object accountRegFinish) throws IOException;
    /**
     * Nine results; the order matters because all of them are untyped byte arrays.
     */
    public interface OrganizationCreateFinishReturn {void callback(byte[] retOrgKeyTokenLogin2, byte[] returnuserPassKey,byte[] returnoCert,byte[] retOrgKeyPrivate2, byte[] retOrgKeyDevice2, byte[] retOrgKeyPublic, byte[] retOrgKeyUserDevice2, byte[] retOrgKeyDomainPublic, byte[] retOrgKeyChallenge);}

    //Signup Organization Member
    public static native void ccc_org_signup(String accountKey, String accountEmail, String accountFirst, String accountLast, String organizationPublicKey, String organizationName, String organizationDomain, String deviceName, String userName, String displayName, byte[] decOrgPassword, byte[] decOrgPublicKey, byte[] decOrgUserCert, byte[] encOrgUserPrivateKey, byte[] encOrgUserDeviceKey, byte[] returnEncNPK, byte[] decOrgChallenge, byte[] decOrgDomainPublicKey, byte[] retSignupAccountSalt, byte[] retSignupAccountPassKey, byte[] retSignupAccessKey, Object accountRegFinish) throws IOException;
    /**
     * The first three results have the same names as the last three byte array inputs of
     * `ccc_org_signup`.
     */
    public interface OrganizationSignupFinishReturn {void callback(byte[] retSignupAccountSalt, byte[] retSignupAccountPassKey,byte[] retSignupAccessKey,byte[] retpassesc2, byte[] encPassKey, byte[] retsEsc, byte[] retDevDeriveKey, byte[] security, byte[] retCertChain, byte[] retPublicKey, byte[] retEncPrivateKey, byte[] retEncDeviceKey, byte[] retChallenge);}

    //Create Conclave User
    public static native void ccc_user_registration(String accountKey, String accountEmail, String accountFirst, String accountLast, String organizationPublicKey, String encOrgUserPrivateKey, String encOrgUserDeviceKey, String spad, String spamk, Object accountRegFinish) throws IOException;
    /**
     * Nine results, in the same order as the first nine of `SudoUserRegistrationReturn`.
     */
    public interface UserRegistrationReturn {void callback(byte[] userRegSalt, byte[] userRegPassKey,byte[] returnuCert,byte[] returnuPublicKey, byte[] returnuDeviceKey, byte[] returnuEncNPub, byte[] returnuChallenge, byte[] returnuUPassEscrow, byte[] returnuPassChallenge);}

    //sudo Create Conclave User
    public static native void ccc_sudo_user_registration(String accountKey, String accountEmail, String accountFirst, String accountLast, String organizationPublicKey, String encOrgUserPrivateKey, String encOrgUserDeviceKey, String spad, String spamk, Object accountRegFinish) throws IOException;
    /**
     * Same as `UserRegistrationReturn` plus one trailing array, so the two interfaces cannot share
     * an implementation.
     */
    public interface SudoUserRegistrationReturn {void callback(byte[] userRegSalt, byte[] userRegPassKey,byte[] returnuCert,byte[] returnuPublicKey, byte[] returnuDeviceKey, byte[] returnuEncNPub, byte[] returnuChallenge, byte[] returnuUPassEscrow, byte[] returnuPassChallenge, byte[] returnuCortexNameLicense);}

    //Generate Organization Member keys
    public static native void ccc_org_member_key_gen(byte[] encryptedNPK, Object ccCreateOrgKeyGen) throws IOException;
    /**
     * The only callback here declared to throw `IOException`, so an implementation may raise it
     * from inside the callback.
     */
    public interface OrgMemberKeyGenReturn {void callback(byte[] ccRetOrgKeyUserPassword, byte[] ccRetOrgPassKey, byte[] ccRetOrgKeyPublic, byte[] ccRetOrgKeyUserDevice) throws IOException;}

    //Org account registration
    public static native void ccc_org_account_reg(byte[] byLoginUserPassword, byte[] byUserPasswordKey, byte[] byLoginTempPublic, byte[] orgUserPassword, byte[] orgUserPasswordKey, byte[] orgDomainPublicKey, String userDeviceName, String accountName, byte[] recoverChallenge, byte[] signedChallenge, Object retLoginPublicKey) throws IOException;
    /**
     * Seven results, ending with an encrypted private key that the sudo variant does not return.
     */
    public interface OrganizationAccountRegisterReturn {void callback(byte[] orgUserSavedSalt, byte[] orgUserDecryptedPassword,byte[] orgUserPublicKey,byte[] orgUserDecDeviceKey, byte[] orgUserCertChain, byte[] orgUserEncPasswordKey, byte[] orgUserEncPrivateKey);}

    //Org sudo device registration
    public static native void ccc_org_sudo_device_reg(byte[] byLoginUserPassword, byte[] byUserPasswordKey, byte[] byLoginTempPublic, byte[] orgUserPassword, byte[] orgUserPasswordKey, byte[] regCompleteRecoverObject, byte[] orgDomainPublicKey, String userDeviceName, byte[] recoverChallenge, Object retLoginPublicKey) throws IOException;
    /**
     * Identical to `OrganizationAccountRegisterReturn` minus the final encrypted private key.
     */
    public interface SudoOrganizationAccountRegisterReturn {void callback(byte[] orgUserSavedSalt, byte[] orgUserDecryptedPassword,byte[] orgUserPublicKey,byte[] orgUserDecDeviceKey, byte[] orgUserCertChain, byte[] orgUserEncPasswordKey);}

    public static native void ccc_org_escrow_decrypt_blob(byte[] orgEscrowBlob, byte[] deviceKey, byte[] decryptedUserKey, byte[] decryptedDeviceKey, byte[] decryptedPublicPrivateKey, byte[] orgSecurity, byte[] byNoteKey, Object finishEscrowObj) throws IOException;
    /**
     * Delivers a single decrypted blob; implementations receive only that one array.
     */
    public interface OrganizationEscrowDeryptBlobFinishReturn {void callback(byte[] decryptedBlob);}

}
