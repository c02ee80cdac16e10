/*
 * Holds a user's key material in one object: encrypted root, signing, device and media keys, the
 * two password keys and their decrypted forms, four certificates and the username. Almost
 * everything is fixed by the constructor. Only the device key, the device certificate and the
 * decrypted password keys can be replaced later.
 */
package com.belvivio.key_operations;

public class ConclaveKeyAccess {


    private byte[] encryptedRootKey;
    private byte[] encryptedSigningKey;
    private byte[] encryptedDeviceKey;
    private byte[] encryptedMediaKey;
    private byte[] privatePasswordKey;
    private byte[] normalPasswordKey;
    private byte[] decryptedNPK;
    private byte[] userDecryptedPrivatePasswordKey;

    private String rootCert = "";
    private String signingCert = "";
    private String mediaCert = "";
    private String deviceCert = "";

    private String username = "";

    private byte[] userDecryptedNormalPasswordKey;

    /**
     * Arrays are kept by reference, not copied, so later changes to a caller's array show through
     * the getters. The decryptedPPK argument fills userDecryptedPrivatePasswordKey, while
     * decryptedNPK goes to the field of the same name.
     */
    public ConclaveKeyAccess(byte[] encryptedRootKey, byte[] encryptedSigningKey, byte[] encryptedDeviceKey,
                             byte[] encryptedMediaKey, byte[] privatePasswordKey, byte[] normalPasswordKey,
                             byte[] decryptedNPK, byte[] decryptedPPK, String rootCert, String signingCert,
                             String mediaCert, String deviceCert, String username){
        this.encryptedRootKey = encryptedRootKey;
        this.encryptedSigningKey = encryptedSigningKey;
        this.encryptedDeviceKey = encryptedDeviceKey;
        this.encryptedMediaKey = encryptedMediaKey;
        this.privatePasswordKey = privatePasswordKey;
        this.normalPasswordKey = normalPasswordKey;
        this.decryptedNPK = decryptedNPK;
        this.userDecryptedPrivatePasswordKey = decryptedPPK;
        this.rootCert = rootCert;
        this.signingCert = signingCert;
        this.mediaCert = mediaCert;
        this.deviceCert = deviceCert;
        this.username = username;
    }


    //GETTERS

    public byte[] getEncryptedRootKey() {
        return encryptedRootKey;
    }

    public byte[] getEncryptedSigningKey() {
        return encryptedSigningKey;
    }

    public byte[] getEncryptedDeviceKey() {
        return encryptedDeviceKey;
    }

    /**
     * Independent of setDeviceCert, so replacing a device key and its certificate takes two
     * separate calls.
     */
    public void setEncryptedDeviceKey(byte[] encryptedDeviceKey) {this.encryptedDeviceKey = encryptedDeviceKey;}

    public void setDeviceCert(String deviceCert){this.deviceCert = deviceCert;}

    public byte[] getEncryptedMediaKey() {
        return encryptedMediaKey;
    }

    public byte[] getPrivatePasswordKey() {
        return privatePasswordKey;
    }

    public byte[] getNormalPasswordKey() {
        return normalPasswordKey;
    }

    public byte[] getDecryptedNPK() {
        return decryptedNPK;
    }

    public String getRootCert() {
        return rootCert;
    }

    public String getSigningCert() {
        return signingCert;
    }

    public String getMediaCert() {return mediaCert;}

    public String getDeviceCert() {
        return deviceCert;
    }

    //SETTERS

    public void setUserDecryptedPrivatePasswordKey(byte[] decryptedPPK) {
        this.userDecryptedPrivatePasswordKey = decryptedPPK;
    }

    /**
     * Writes decryptedNPK, the field that both getDecryptedNPK and
     * getUserDecryptedNormalPasswordKey return, so a value set here is visible through either
     * getter.
     */
    public void setUserDecryptedNormalPasswordKey(byte[] decryptedNPK) {
        this.decryptedNPK = decryptedNPK;
    }

    /**
     * Returns the constructor's decryptedPPK argument until setUserDecryptedPrivatePasswordKey
     * replaces it.
     */
    public byte[] getUserDecryptedPrivatePasswordKey() {return userDecryptedPrivatePasswordKey;}

    public byte[] getUserDecryptedNormalPasswordKey() {return decryptedNPK;}

    public String getUsername() {
        return username;
    }
}
