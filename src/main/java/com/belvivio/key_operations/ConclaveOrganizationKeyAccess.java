/*
 * Holds an organization's key material, filled in up to three stages. The constructor sets the
 * organization ID with the encrypted signing, device and media keys and their certificates.
 * setOrgRootCredentials adds the encrypted root key and certificate, and setOrgAdminKeys adds the
 * root, signing and escrow keys. Until a setter runs, its byte arrays read as null and rootCert as
 * an empty string.
 */
package com.belvivio.key_operations;

public class ConclaveOrganizationKeyAccess {


    private String organizationID = "";

    private byte[] encryptedRootKey;
    private byte[] encryptedSigningKey;
    private byte[] encryptedDeviceKey;
    private byte[] encryptedMediaKey;

    private String rootCert = "";
    private String signingCert = "";
    private String deviceCert = "";
    private String mediaCert = "";

    private byte[] orgRootKey;
    private byte[] orgEscrowKey;
    private byte[] orgSigningKey;

    /**
     * encryptedRootKey and rootCert are not parameters here; they stay null and empty until
     * setOrgRootCredentials runs.
     */
    public ConclaveOrganizationKeyAccess(String organizationID, byte[] encryptedSigningKey, byte[] encryptedDeviceKey, byte[] encryptedMediaKey, String signingCert, String deviceCert, String mediaCert){
        this.organizationID = organizationID;

        this.encryptedSigningKey = encryptedSigningKey;
        this.encryptedDeviceKey = encryptedDeviceKey;
        this.encryptedMediaKey = encryptedMediaKey;

        this.signingCert = signingCert;
        this.deviceCert = deviceCert;
        this.mediaCert = mediaCert;
    }


    //SETTERS
    public void setOrgRootCredentials(byte[] encryptedRootKey, String rootCert){
        this.encryptedRootKey = encryptedRootKey;
        this.rootCert = rootCert;
    }


    /**
     * The argument order is root, signing, escrow, which differs from the field declaration order;
     * each value goes to the field of its own name.
     */
    public void setOrgAdminKeys(byte[] orgRootKey, byte[] orgSigningKey, byte[] orgEscrowKey){
        this.orgRootKey = orgRootKey;
        this.orgSigningKey = orgSigningKey;
        this.orgEscrowKey = orgEscrowKey;
    }

    //GETTERS

    public String getOrganizationID() {
        return organizationID;
    }

    public byte[] getOrgRootKey() {
        return orgRootKey;
    }

    public byte[] getOrgEscrowKey() {
        return orgEscrowKey;
    }

    public byte[] getOrgSigningKey() {
        return orgSigningKey;
    }

    public byte[] getEncryptedRootKey() {
        return encryptedRootKey;
    }

    public byte[] getEncryptedSigningKey() {
        return encryptedSigningKey;
    }

    public byte[] getEncryptedDeviceKey() {
        return encryptedDeviceKey;
    }

    public byte[] getEncryptedMediaKey() {
        return encryptedMediaKey;
    }

    public String getRootCert() {
        return rootCert;
    }

    public String getSigningCert() {
        return signingCert;
    }

    public String getDeviceCert() {
        return deviceCert;
    }

    public String getMediaCert() {
        return mediaCert;
    }
}
