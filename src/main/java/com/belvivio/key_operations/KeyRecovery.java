package com.belvivio.key_operations;

import android.content.Context;
import android.os.Environment;

import com.belvivio.management.LogManager;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key files: the user's key set (encrypted keys, password keys encrypted with the account password, certificates
 * and username; never decrypted keys) as JSON. The system backup is kept in the app's internal storage, the external
 * backup in the Downloads folder; the same JSON is the key bundle backed up on the server.
 */
public class KeyRecovery {

    private static final String DEBUG_TAG = "KeyRecovery";

    /*Key file names (KeyfileScanTask looks for "keybackup", "conclavebackup" and "backup")*/
    private static final String SYSTEM_BACKUP_PREFIX = "keybackup_";
    private static final String EXTERNAL_BACKUP_PREFIX = "conclavebackup_";
    private static final String BACKUP_EXTENSION = ".json";

    /*Key file values*/
    private static final String KEY_USERNAME = "username";
    private static final String KEY_ENCRYPTED_ROOT_KEY = "encryptedRootKey";
    private static final String KEY_ENCRYPTED_SIGNING_KEY = "encryptedSigningKey";
    private static final String KEY_ENCRYPTED_DEVICE_KEY = "encryptedDeviceKey";
    private static final String KEY_ENCRYPTED_MEDIA_KEY = "encryptedMediaKey";
    private static final String KEY_PRIVATE_PASSWORD_KEY = "privatePasswordKey";
    private static final String KEY_NORMAL_PASSWORD_KEY = "normalPasswordKey";
    private static final String KEY_ROOT_CERT = "rootCert";
    private static final String KEY_SIGNING_CERT = "signingCert";
    private static final String KEY_MEDIA_CERT = "mediaCert";
    private static final String KEY_DEVICE_CERT = "deviceCert";

    /**
     * Writes the key file of the user into the app's internal storage.
     *
     * @param replaceExisting true: the user's earlier key files in internal storage are removed; false: they are kept
     *                        (the newest key file is the one used)
     * @return true if the key file was written
     */
    public static boolean systemKeyBackup(ConclaveKeyAccess keys, String username, boolean replaceExisting) {
        Context context = ConclaveMainActivity.getAppContext();
        if (context == null)
            return false;
        // Internal key files are named keybackup_<username>_<millis>.json, so the newest file has
        // the largest timestamp.
        return writeKeyFile(context.getFilesDir(), SYSTEM_BACKUP_PREFIX, keys, username, replaceExisting);
    }

    /**
     * Writes the key file of the user into the Downloads folder of the external storage.
     *
     * @param replaceExisting true: the user's earlier key files in that folder are removed; false: they are kept
     * @return true if the key file was written
     */
    public static boolean externalKeyBackup(ConclaveKeyAccess keys, String username, boolean replaceExisting) {
        // SettingsFragment.saveKeysToFile checks for the storage permission before it calls this.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        boolean written = writeKeyFile(downloads, EXTERNAL_BACKUP_PREFIX, keys, username, replaceExisting);
        // The user gets a toast whether or not the file was written.
        if (written)
            MiscUtils.genericLongToast("Your keys have been saved to " + downloads.getAbsolutePath());
        else
            MiscUtils.genericLongToast("Unable to save your keys to the external storage.");
        return written;
    }

    /**
     * @return the key set as the JSON of a key file (the key bundle), or "" if there are no keys
     */
    public static String generateKeyBackup(ConclaveKeyAccess keys, String username) {
        // An empty result is what writeKeyFile takes as "no keys to back up".
        if (keys == null)
            return "";
        try {
            JSONObject keyFile = new JSONObject();
            keyFile.put(KEY_USERNAME, username);
            // Byte keys go through KeyManager.encode here and KeyManager.decode in recoverKeyFile;
            // the two must stay paired or saved files stop loading.
            keyFile.put(KEY_ENCRYPTED_ROOT_KEY, KeyManager.encode(keys.getEncryptedRootKey()));
            keyFile.put(KEY_ENCRYPTED_SIGNING_KEY, KeyManager.encode(keys.getEncryptedSigningKey()));
            keyFile.put(KEY_ENCRYPTED_DEVICE_KEY, KeyManager.encode(keys.getEncryptedDeviceKey()));
            keyFile.put(KEY_ENCRYPTED_MEDIA_KEY, KeyManager.encode(keys.getEncryptedMediaKey()));
            keyFile.put(KEY_PRIVATE_PASSWORD_KEY, KeyManager.encode(keys.getPrivatePasswordKey()));
            keyFile.put(KEY_NORMAL_PASSWORD_KEY, KeyManager.encode(keys.getNormalPasswordKey()));
            keyFile.put(KEY_ROOT_CERT, keys.getRootCert());
            keyFile.put(KEY_SIGNING_CERT, keys.getSigningCert());
            keyFile.put(KEY_MEDIA_CERT, keys.getMediaCert());
            keyFile.put(KEY_DEVICE_CERT, keys.getDeviceCert());
            return keyFile.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return the JSON of the key file at the path, or null if it cannot be read as JSON
     */
    public static JSONObject getJSONFromFilePath(Context context, String filePath) {
        try {
            // Read and parse failures both give null, so a scan can skip any file that is not a
            // key file.
            return new JSONObject(FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            LogManager.printDebug(DEBUG_TAG, "Not a key file: " + filePath + " (" + e.getMessage() + ")");
            return null;
        }
    }

    /**
     * @return true if the JSON is a complete key file of the user
     */
    public static boolean checkKeyValidityWithUsername(JSONObject keyFile, String username) {
        // Names are compared ignoring case, matching the lowercased username in the file names. A
        // missing username reads as "", and recoverKeyFile rejects that.
        return keyFile != null && username != null && username.equalsIgnoreCase(keyFile.optString(KEY_USERNAME))
                && recoverKeyFile(keyFile) != null;
    }

    /**
     * @return the key set of a key file (without decrypted keys), or null if the key file is incomplete
     */
    public static ConclaveKeyAccess recoverKeyFile(JSONObject keyFile) {
        if (keyFile == null)
            return null;
        try {
            // getString throws on a missing field, so one absent field makes the whole file
            // unusable (null).
            String username = keyFile.getString(KEY_USERNAME);
            byte[] encryptedRootKey = KeyManager.decode(keyFile.getString(KEY_ENCRYPTED_ROOT_KEY));
            byte[] encryptedSigningKey = KeyManager.decode(keyFile.getString(KEY_ENCRYPTED_SIGNING_KEY));
            byte[] encryptedDeviceKey = KeyManager.decode(keyFile.getString(KEY_ENCRYPTED_DEVICE_KEY));
            byte[] encryptedMediaKey = KeyManager.decode(keyFile.getString(KEY_ENCRYPTED_MEDIA_KEY));
            byte[] privatePasswordKey = KeyManager.decode(keyFile.getString(KEY_PRIVATE_PASSWORD_KEY));
            byte[] normalPasswordKey = KeyManager.decode(keyFile.getString(KEY_NORMAL_PASSWORD_KEY));
            String rootCert = keyFile.getString(KEY_ROOT_CERT);
            String signingCert = keyFile.getString(KEY_SIGNING_CERT);
            String mediaCert = keyFile.getString(KEY_MEDIA_CERT);
            String deviceCert = keyFile.getString(KEY_DEVICE_CERT);
            // Encrypted keys may be empty here, but the username and both password keys may not.
            if (MiscUtils.isEmpty(username) || privatePasswordKey.length == 0 || normalPasswordKey.length == 0)
                return null;
            // The key file holds no decrypted keys, so empty arrays fill the two parameters it has
            // no data for.
            return new ConclaveKeyAccess(encryptedRootKey, encryptedSigningKey, encryptedDeviceKey, encryptedMediaKey,
                    privatePasswordKey, normalPasswordKey, new byte[0], new byte[0], rootCert, signingCert, mediaCert,
                    deviceCert, username);
        } catch (JSONException | IllegalArgumentException e) {
            LogManager.printDebug(DEBUG_TAG, "Incomplete key file: " + e.getMessage());
            return null;
        }
    }

    /**
     * Saves the key bundle retrieved from the server onto the device: as a key file in internal storage and as the
     * device keys of the key store.
     *
     * @return true if the key bundle is the user's and was saved
     */
    public static boolean keyBackupFromRecovery(String keyBundle, String username) {
        Context context = ConclaveMainActivity.getAppContext();
        if (context == null || MiscUtils.isEmpty(keyBundle))
            return false;
        JSONObject keyFile;
        try {
            keyFile = new JSONObject(keyBundle);
        } catch (JSONException e) {
            LogManager.printError(DEBUG_TAG, "The key bundle is not a key file");
            return false;
        }
        // After this check recoverKeyFile is known to succeed, so keys below is never null.
        if (!checkKeyValidityWithUsername(keyFile, username)) {
            LogManager.printError(DEBUG_TAG, "The key bundle is not a key file of " + username);
            return false;
        }
        ConclaveKeyAccess keys = recoverKeyFile(keyFile);
        // The file is written before the key store is changed, so a failed write leaves the device
        // keys as they were. Earlier internal files are kept.
        if (!systemKeyBackup(keys, username, false))
            return false;
        KeyManager.setDeviceKeys(context, keys.getEncryptedRootKey(), keys.getEncryptedSigningKey(),
                keys.getEncryptedMediaKey(), keys.getEncryptedDeviceKey(), keys.getPrivatePasswordKey(),
                keys.getNormalPasswordKey(), new byte[0], new byte[0], keys.getRootCert(), keys.getSigningCert(),
                keys.getMediaCert(), keys.getDeviceCert(), username);
        return true;
    }

    /**
     * Writes <prefix><lowercased username>_<millis>.json. Old files are removed only after the new
     * one is written, so a failed write never leaves the user with no key file.
     */
    private static boolean writeKeyFile(File directory, String prefix, ConclaveKeyAccess keys, String username,
                                        boolean replaceExisting) {
        String keyFileContent = generateKeyBackup(keys, username);
        // The username is part of the file name, so a key file cannot be written without one.
        if (keyFileContent.isEmpty() || MiscUtils.isEmpty(username)) {
            LogManager.printError(DEBUG_TAG, "No keys to back up");
            return false;
        }
        // The trailing "_" keeps user1's prefix "keybackup_user1_" from matching
        // "keybackup_user12_..." files.
        String userPrefix = prefix + username.toLowerCase() + "_";
        // Two writes in the same millisecond share a name, and the second overwrites the first.
        File keyFile = new File(directory, userPrefix + System.currentTimeMillis() + BACKUP_EXTENSION);
        try {
            FileUtils.writeStringToFile(keyFile, keyFileContent, StandardCharsets.UTF_8);
            LogManager.printDebug(DEBUG_TAG, "Key file written: " + keyFile.getAbsolutePath());
        } catch (IOException e) {
            LogManager.printError(DEBUG_TAG, "Unable to write " + keyFile + ": " + e);
            return false;
        }
        if (replaceExisting) {
            // listFiles gives null if the directory cannot be listed; nothing is removed then.
            File[] existing = directory.listFiles();
            if (existing != null) {
                for (File file : existing) {
                    if (file.getName().startsWith(userPrefix) && file.getName().endsWith(BACKUP_EXTENSION)
                            && !file.getName().equals(keyFile.getName()))
                        file.delete();
                }
            }
        }
        return true;
    }
}
