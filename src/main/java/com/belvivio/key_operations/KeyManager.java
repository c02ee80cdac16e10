package com.belvivio.key_operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.belvivio.management.LogManager;
import com.belvivio.ui.primary.ConclaveMainActivity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The key store of this device. The encrypted keys, the password keys (encrypted with the account password),
 * the certificates and the username are kept in the shared preferences; the decrypted password keys are kept in
 * memory, on the loaded key set, and the decrypted NPK also in the preferences, sealed with a key of the Android key store.
 */
public class KeyManager {

    private static final String DEBUG_TAG = "KeyManager";

    /*Personal Key Values*/
    private static final String KEY_ENCRYPTED_ROOT_KEY = "encrypted_root_key";
    private static final String KEY_ENCRYPTED_SIGNING_KEY = "encrypted_signing_key";
    private static final String KEY_ENCRYPTED_MEDIA_KEY = "encrypted_media_key";
    private static final String KEY_ENCRYPTED_DEVICE_KEY = "encrypted_device_key";
    private static final String KEY_PRIVATE_PASSWORD_KEY = "private_password_key";
    private static final String KEY_NORMAL_PASSWORD_KEY = "normal_password_key";
    private static final String KEY_ROOT_CERT = "root_cert";
    private static final String KEY_SIGNING_CERT = "signing_cert";
    private static final String KEY_MEDIA_CERT = "media_cert";
    private static final String KEY_DEVICE_CERT = "device_cert";
    private static final String KEY_KEYS_USERNAME = "keys_username";
    private static final String KEY_DECRYPTED_NPK = "decrypted_normal_password_key";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String NPK_SEALING_KEY_ALIAS = "normal_password_key_sealing";

    /*Organization Key Values*/
    private static final String KEY_ORG_ID = "org_keys_organization_id";
    private static final String KEY_ORG_ENCRYPTED_ROOT_KEY = "org_encrypted_root_key";
    private static final String KEY_ORG_ENCRYPTED_SIGNING_KEY = "org_encrypted_signing_key";
    private static final String KEY_ORG_ENCRYPTED_MEDIA_KEY = "org_encrypted_media_key";
    private static final String KEY_ORG_ENCRYPTED_DEVICE_KEY = "org_encrypted_device_key";
    private static final String KEY_ORG_ROOT_CERT = "org_root_cert";
    private static final String KEY_ORG_SIGNING_CERT = "org_signing_cert";
    private static final String KEY_ORG_MEDIA_CERT = "org_media_cert";
    private static final String KEY_ORG_DEVICE_CERT = "org_device_cert";
    private static final String KEY_ORG_ADMIN_ROOT_KEY = "org_admin_root_key";
    private static final String KEY_ORG_ADMIN_SIGNING_KEY = "org_admin_signing_key";
    private static final String KEY_ORG_ADMIN_ESCROW_KEY = "org_admin_escrow_key";

    /*Notification Key Value*/
    private static final String KEY_NOTIFICATION_KEY = "notification_key";

    /*Loaded Keys*/
    private static ConclaveKeyAccess keys;
    private static ConclaveOrganizationKeyAccess orgKeys;

    /**
     * Stores the device keys of the user. The decrypted normal password key (NPK) is kept too, sealed, so a stored
     * session survives a restart; the decrypted private password key (PPK) stays in memory only.
     */
    public static void setDeviceKeys(Context context, byte[] encryptedRootKey, byte[] encryptedSigningKey, byte[] encryptedMediaKey,
                                     byte[] encryptedDeviceKey, byte[] privatePasswordKey, byte[] normalPasswordKey,
                                     byte[] decryptedPPK, byte[] decryptedNPK, String rootCert, String signingCert,
                                     String mediaCert, String deviceCert, String username) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_ENCRYPTED_ROOT_KEY, encode(encryptedRootKey));
        editor.putString(KEY_ENCRYPTED_SIGNING_KEY, encode(encryptedSigningKey));
        editor.putString(KEY_ENCRYPTED_MEDIA_KEY, encode(encryptedMediaKey));
        editor.putString(KEY_ENCRYPTED_DEVICE_KEY, encode(encryptedDeviceKey));
        editor.putString(KEY_PRIVATE_PASSWORD_KEY, encode(privatePasswordKey));
        editor.putString(KEY_NORMAL_PASSWORD_KEY, encode(normalPasswordKey));
        editor.putString(KEY_ROOT_CERT, rootCert);
        editor.putString(KEY_SIGNING_CERT, signingCert);
        editor.putString(KEY_MEDIA_CERT, mediaCert);
        editor.putString(KEY_DEVICE_CERT, deviceCert);
        editor.putString(KEY_KEYS_USERNAME, username);
        editor.putString(KEY_DECRYPTED_NPK, seal(decryptedNPK));
        editor.commit();

        keys = new ConclaveKeyAccess(encryptedRootKey, encryptedSigningKey, encryptedDeviceKey, encryptedMediaKey,
                privatePasswordKey, normalPasswordKey, decryptedNPK, decryptedPPK, rootCert, signingCert, mediaCert,
                deviceCert, username);
    }

    /**
     * Loads the stored device keys into memory. The decrypted password keys of the key set already in memory are kept.
     *
     * @return true if keys have been stored on this device
     */
    public static boolean loadDeviceKeys(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        byte[] encryptedRootKey = decode(sharedPrefs.getString(KEY_ENCRYPTED_ROOT_KEY, ""));
        byte[] encryptedSigningKey = decode(sharedPrefs.getString(KEY_ENCRYPTED_SIGNING_KEY, ""));
        byte[] encryptedMediaKey = decode(sharedPrefs.getString(KEY_ENCRYPTED_MEDIA_KEY, ""));
        byte[] encryptedDeviceKey = decode(sharedPrefs.getString(KEY_ENCRYPTED_DEVICE_KEY, ""));
        byte[] privatePasswordKey = decode(sharedPrefs.getString(KEY_PRIVATE_PASSWORD_KEY, ""));
        byte[] normalPasswordKey = decode(sharedPrefs.getString(KEY_NORMAL_PASSWORD_KEY, ""));
        String rootCert = sharedPrefs.getString(KEY_ROOT_CERT, "");
        String signingCert = sharedPrefs.getString(KEY_SIGNING_CERT, "");
        String mediaCert = sharedPrefs.getString(KEY_MEDIA_CERT, "");
        String deviceCert = sharedPrefs.getString(KEY_DEVICE_CERT, "");
        String username = sharedPrefs.getString(KEY_KEYS_USERNAME, "");

        if (encryptedDeviceKey.length == 0 || privatePasswordKey.length == 0 || normalPasswordKey.length == 0
                || deviceCert.isEmpty() || username.isEmpty()) {
            LogManager.printDebug(DEBUG_TAG, "No device keys stored on this device");
            keys = null;
            return false;
        }

        //Keep the decrypted password keys of the same user's keys in memory
        byte[] decryptedNPK = unseal(sharedPrefs.getString(KEY_DECRYPTED_NPK, ""));
        byte[] decryptedPPK = new byte[0];
        if (keys != null && username.equals(keys.getUsername())) {
            if (keys.getDecryptedNPK() != null)
                decryptedNPK = keys.getDecryptedNPK();
            if (keys.getUserDecryptedPrivatePasswordKey() != null)
                decryptedPPK = keys.getUserDecryptedPrivatePasswordKey();
        }

        keys = new ConclaveKeyAccess(encryptedRootKey, encryptedSigningKey, encryptedDeviceKey, encryptedMediaKey,
                privatePasswordKey, normalPasswordKey, decryptedNPK, decryptedPPK, rootCert, signingCert, mediaCert,
                deviceCert, username);
        return true;
    }

    /**
     * Stores the device keys of the user in the organization (fetched with org_account/GetDevice).
     */
    public static void setOrganizationDeviceKeys(Context context, String organizationID, byte[] encryptedRootKey,
                                                 byte[] encryptedSigningKey, byte[] encryptedMediaKey, byte[] encryptedDeviceKey,
                                                 String rootCert, String signingCert, String mediaCert, String deviceCert,
                                                 byte[] orgRootKey, byte[] orgSigningKey, byte[] orgEscrowKey) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_ORG_ID, organizationID);
        editor.putString(KEY_ORG_ENCRYPTED_ROOT_KEY, encode(encryptedRootKey));
        editor.putString(KEY_ORG_ENCRYPTED_SIGNING_KEY, encode(encryptedSigningKey));
        editor.putString(KEY_ORG_ENCRYPTED_MEDIA_KEY, encode(encryptedMediaKey));
        editor.putString(KEY_ORG_ENCRYPTED_DEVICE_KEY, encode(encryptedDeviceKey));
        editor.putString(KEY_ORG_ROOT_CERT, rootCert);
        editor.putString(KEY_ORG_SIGNING_CERT, signingCert);
        editor.putString(KEY_ORG_MEDIA_CERT, mediaCert);
        editor.putString(KEY_ORG_DEVICE_CERT, deviceCert);
        editor.putString(KEY_ORG_ADMIN_ROOT_KEY, encode(orgRootKey));
        editor.putString(KEY_ORG_ADMIN_SIGNING_KEY, encode(orgSigningKey));
        editor.putString(KEY_ORG_ADMIN_ESCROW_KEY, encode(orgEscrowKey));
        editor.commit();
    }

    /**
     * Loads the device keys and the stored organization keys into memory (the organization keys are used together
     * with the personal device key and the decrypted normal password key).
     */
    public static void loadOrgKeys(Context context) {
        loadDeviceKeys(context);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String organizationID = sharedPrefs.getString(KEY_ORG_ID, "");
        if (organizationID.isEmpty()) {
            LogManager.printDebug(DEBUG_TAG, "No organization keys stored on this device");
            orgKeys = null;
            return;
        }

        orgKeys = new ConclaveOrganizationKeyAccess(organizationID,
                decode(sharedPrefs.getString(KEY_ORG_ENCRYPTED_SIGNING_KEY, "")),
                decode(sharedPrefs.getString(KEY_ORG_ENCRYPTED_DEVICE_KEY, "")),
                decode(sharedPrefs.getString(KEY_ORG_ENCRYPTED_MEDIA_KEY, "")),
                sharedPrefs.getString(KEY_ORG_SIGNING_CERT, ""),
                sharedPrefs.getString(KEY_ORG_DEVICE_CERT, ""),
                sharedPrefs.getString(KEY_ORG_MEDIA_CERT, ""));
        orgKeys.setOrgRootCredentials(decode(sharedPrefs.getString(KEY_ORG_ENCRYPTED_ROOT_KEY, "")),
                sharedPrefs.getString(KEY_ORG_ROOT_CERT, ""));
        orgKeys.setOrgAdminKeys(decode(sharedPrefs.getString(KEY_ORG_ADMIN_ROOT_KEY, "")),
                decode(sharedPrefs.getString(KEY_ORG_ADMIN_SIGNING_KEY, "")),
                decode(sharedPrefs.getString(KEY_ORG_ADMIN_ESCROW_KEY, "")));
    }

    /**
     * Removes the stored device keys (personal and organization) from this device and wipes the decrypted password
     * keys from memory. The encrypted keys in memory stay readable until the next load (e.g. for a key backup).
     */
    public static void clearDeviceKeys(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.remove(KEY_ENCRYPTED_ROOT_KEY);
        editor.remove(KEY_ENCRYPTED_SIGNING_KEY);
        editor.remove(KEY_ENCRYPTED_MEDIA_KEY);
        editor.remove(KEY_ENCRYPTED_DEVICE_KEY);
        editor.remove(KEY_PRIVATE_PASSWORD_KEY);
        editor.remove(KEY_NORMAL_PASSWORD_KEY);
        editor.remove(KEY_ROOT_CERT);
        editor.remove(KEY_SIGNING_CERT);
        editor.remove(KEY_MEDIA_CERT);
        editor.remove(KEY_DEVICE_CERT);
        editor.remove(KEY_KEYS_USERNAME);
        editor.remove(KEY_DECRYPTED_NPK);
        editor.remove(KEY_ORG_ID);
        editor.remove(KEY_ORG_ENCRYPTED_ROOT_KEY);
        editor.remove(KEY_ORG_ENCRYPTED_SIGNING_KEY);
        editor.remove(KEY_ORG_ENCRYPTED_MEDIA_KEY);
        editor.remove(KEY_ORG_ENCRYPTED_DEVICE_KEY);
        editor.remove(KEY_ORG_ROOT_CERT);
        editor.remove(KEY_ORG_SIGNING_CERT);
        editor.remove(KEY_ORG_MEDIA_CERT);
        editor.remove(KEY_ORG_DEVICE_CERT);
        editor.remove(KEY_ORG_ADMIN_ROOT_KEY);
        editor.remove(KEY_ORG_ADMIN_SIGNING_KEY);
        editor.remove(KEY_ORG_ADMIN_ESCROW_KEY);
        editor.commit();

        if (keys != null) {
            keys.setUserDecryptedPrivatePasswordKey(new byte[0]);
            keys.setUserDecryptedNormalPasswordKey(new byte[0]);
        }
        orgKeys = null;
    }

    /**
     * Keeps the decrypted private password key (PPK) in memory.
     */
    public static void setDecryptedPasswordKey(byte[] decryptedPPK) {
        if (keys != null)
            keys.setUserDecryptedPrivatePasswordKey(decryptedPPK);
    }

    /**
     * Keeps the decrypted normal password key (NPK), in memory and, sealed, with the stored keys.
     */
    public static void setNormalDecryptedPasswordKey(byte[] decryptedNPK) {
        if (keys != null)
            keys.setUserDecryptedNormalPasswordKey(decryptedNPK);
        if (ConclaveMainActivity.getAppContext() != null)
            PreferenceManager.getDefaultSharedPreferences(ConclaveMainActivity.getAppContext()).edit()
                    .putString(KEY_DECRYPTED_NPK, seal(decryptedNPK)).commit();
    }

    /**
     * Stores the key the push notifications of this device are encrypted with.
     */
    public static void setNotificationKey(Context context, byte[] notificationKey) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_NOTIFICATION_KEY, encode(notificationKey));
        editor.commit();
    }

    public static byte[] getNotificationKey(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return decode(sharedPrefs.getString(KEY_NOTIFICATION_KEY, ""));
    }

    public static ConclaveKeyAccess getKeys() {
        return keys;
    }

    public static ConclaveOrganizationKeyAccess getOrgKeys() {
        return orgKeys;
    }

    /**
     * The decrypted NPK sealed (AES-GCM: the IV, ":", the sealed key) with a key that the Android key store keeps for
     * this app and never hands out; "" if there is none to keep or the key store cannot seal it (before Android 6).
     */
    private static String seal(byte[] decryptedNPK) {
        if (decryptedNPK == null || decryptedNPK.length == 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sealingKey());
            byte[] sealedNPK = cipher.doFinal(decryptedNPK);
            return encode(cipher.getIV()) + ":" + encode(sealedNPK);
        } catch (GeneralSecurityException | IOException e) {
            LogManager.printDebug(DEBUG_TAG, "The decrypted NPK cannot be sealed, it is not kept: " + e.getMessage());
            return "";
        }
    }

    /**
     * The decrypted NPK that {@link #seal(byte[])} sealed; empty if none was kept or it cannot be opened.
     */
    private static byte[] unseal(String sealedNPK) {
        String[] parts = sealedNPK.split(":");
        if (parts.length != 2 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return new byte[0];
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sealingKey(), new GCMParameterSpec(128, decode(parts[0])));
            return cipher.doFinal(decode(parts[1]));
        } catch (GeneralSecurityException | IOException e) {
            LogManager.printDebug(DEBUG_TAG, "The kept NPK cannot be opened: " + e.getMessage());
            return new byte[0];
        }
    }

    /**
     * The key the decrypted NPK is sealed with, generated in the Android key store the first time it is asked for.
     */
    private static Key sealingKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(NPK_SEALING_KEY_ALIAS)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(NPK_SEALING_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            keyGenerator.generateKey();
        }
        return keyStore.getKey(NPK_SEALING_KEY_ALIAS, null);
    }

    static String encode(byte[] key) {
        return (key == null) ? "" : Base64.encodeToString(key, Base64.NO_WRAP);
    }

    static byte[] decode(String storedKey) {
        return Base64.decode(storedKey, Base64.NO_WRAP);
    }
}
