/*
 * Joins the current user to an organization in three stages that run one after another. A
 * PostInitMember request returns a temporary session ID plus the IDs, challenges and escrow
 * certificate for the new member. ProcessOrgKeys then runs cryptoOrgSignup on a worker thread,
 * where CCC generates and signs the member keys. Finally, postMember sends the resulting bundle
 * with PostMember. The stages pass data through fields: tsessionID is set by the first stage and
 * generatedOrganizationKeyBundle by the second, and postMember reads both. Progress text, the
 * finished bundle or an error message all go to the callback, and either constructor starts the
 * chain at once.
 */
package com.belvivio.key_operations.organizations;

import android.os.AsyncTask;

import com.belvivio.api.organization.PostInitMember;
import com.belvivio.api.organization.PostMember;
import com.belvivio.callbacks.JoinOrganizationCallback;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.torvanix.library.CCC;

import java.io.IOException;

/**
 * This class represents an action for current user to join an organization.
 * Two parameter sets are used:
 * 1. [organizationID, ehash, email]
 * 2. [organizationID, org admin keys, org member keys]
 * Callback will be called on success or error
 */
public class JoinOrganization {

    /**
     * Set by both constructors and sent with PostMember in the last stage.
     */
    private String organizationID;
    /**
     * Null until the PostInitMember success handler stores it; postMember passes it to PostMember.
     */
    private String tsessionID;

    /**
     * Set only by the second constructor; a non-null orgAdminRootKey makes postMember use the
     * PostMember form that also sends these three keys.
     */
    private byte[] orgAdminRootKey;
    private byte[] orgAdminSigningKey;
    private byte[] orgAdminEscrowKey;

    /**
     * Set only by the second constructor; when orgMemberRootKey is non-empty, cryptoOrgSignup uses
     * these four in place of the keys from ccc_org_member_key_gen.
     */
    private byte[] orgMemberRootKey;
    private byte[] orgMemberSigningKey;
    private byte[] orgMemberDeviceKey;
    private byte[] orgMemberMediaKey;

    /**
     * Receives every progress message and exactly one of organizationJoined or error per completed
     * run.
     */
    private JoinOrganizationCallback callback;
    /**
     * Written inside the ccc_org_signup callback, then posted and handed to organizationJoined.
     */
    private GeneratedOrganizationKeyBundle generatedOrganizationKeyBundle;

    /**
     * The callback is assigned before initMember because initMember calls updateProgress
     * immediately. The admin and member key fields stay null, so generated member keys are used
     * and postMember takes the plain branch.
     */
    public JoinOrganization(String organizationID, String ehash, String email, JoinOrganizationCallback callback) {
        this.organizationID = organizationID;
        this.callback = callback;
        initMember(organizationID, ehash, email);
    }

    public JoinOrganization(String organizationID, byte[] orgAdminRootKey,byte[] orgAdminSigningKey, byte[] orgAdminEscrowKey,
                            byte[] orgMemberRootKey, byte[] orgMemberSigningKey, byte[] orgMemberDeviceKey,byte[] orgMemberMediaKey,
                            JoinOrganizationCallback callback) {
        this.organizationID = organizationID;
        this.orgAdminRootKey = orgAdminRootKey;
        this.orgAdminSigningKey = orgAdminSigningKey;
        this.orgAdminEscrowKey = orgAdminEscrowKey;
        this.orgMemberRootKey = orgMemberRootKey;
        this.orgMemberSigningKey = orgMemberSigningKey;
        this.orgMemberDeviceKey = orgMemberDeviceKey;
        this.orgMemberMediaKey = orgMemberMediaKey;
        this.callback = callback;
        // Runs last so that every key field is already set before any stage that reads them
        // starts; ehash is passed empty and the email comes from SessionManager.
        initMember(organizationID, "", SessionManager.getEmail());
    }

    /**
     * The anonymous PostInitMember is not stored, so its overrides are the only continuation. On
     * success it records the temporary session ID and starts ProcessOrgKeys with the full
     * response. On error it forwards the message and the chain ends, so nothing is generated or
     * posted.
     */
    private void initMember(String organizationID, String ehash, String email) {
        callback.updateProgress("Checking permissions...");
        new PostInitMember(organizationID, ehash, email) {
            @Override
            public void success(PostInitMember.PostInitMemberResponse postInitMemberResponse) {
                tsessionID = postInitMemberResponse.getTemporarySessionID();
                callback.updateProgress("Generating organization keys...");
                new ProcessOrgKeys(postInitMemberResponse).execute();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Reached only from onPostExecute after cryptoOrgSignup returned true. The branch depends on
     * orgAdminRootKey alone: when it is non-null, the admin signing and escrow keys are sent as
     * well. Both branches report success with the same bundle.
     */
    private void postMember() {
        callback.updateProgress("Posting organization keys...");
        if (orgAdminRootKey != null) {
            new PostMember(organizationID, tsessionID, generatedOrganizationKeyBundle, orgAdminRootKey, orgAdminSigningKey, orgAdminEscrowKey) {
                @Override
                public void success() {
                    callback.organizationJoined(generatedOrganizationKeyBundle);
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    callback.error(userDisplayableErrorMsg);
                }
            };
        } else {
            new PostMember(organizationID, tsessionID, generatedOrganizationKeyBundle) {
                @Override
                public void success() {
                    callback.organizationJoined(generatedOrganizationKeyBundle);
                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    callback.error(userDisplayableErrorMsg);
                }
            };
        }
    }


    /**
     * Runs on the AsyncTask worker thread. It picks a password key, generates member keys from the
     * device certificate, and passes them to ccc_org_signup with the session user data and the
     * response's IDs and challenges. The bundle is stored from the inner callback. Returns false
     * when no non-empty password key is found or an IOException is thrown.
     */
    private boolean cryptoOrgSignup(final PostInitMember.PostInitMemberResponse postInitMemberResponse) {
        boolean success = false;
        try {
            byte[] passKey;

            // Prefers the user's decrypted normal password key and falls back to the decrypted
            // NPK. An empty array counts as missing, exactly like null.
            if (KeyManager.getKeys().getUserDecryptedNormalPasswordKey() == null || KeyManager.getKeys().getUserDecryptedNormalPasswordKey().length == 0) {
                passKey = KeyManager.getKeys().getDecryptedNPK();
            } else {
                passKey = KeyManager.getKeys().getUserDecryptedNormalPasswordKey();
            }

            // If both sources are null or empty, the CCC calls are skipped, success stays false,
            // and onPostExecute reports the error.
            if (passKey != null && passKey.length != 0) {

                CCC.ccc_org_member_key_gen(KeyManager.getKeys().getDeviceCert().getBytes(),
                        new CCC.OrgMemberKeyGenReturn() {
                    @Override
                    public void callback(byte[] encryptedOrgRootKey, byte[] encryptedOrgSigningKey, byte[] encryptedOrgMediaKey, byte[] encryptedOrgDeviceKey) throws IOException {

                        // Use the supplied member keys instead of the generated ones, if given
                        if (orgMemberRootKey != null && orgMemberRootKey.length > 0) {
                            encryptedOrgRootKey = orgMemberRootKey;
                            encryptedOrgSigningKey = orgMemberSigningKey;
                            encryptedOrgDeviceKey = orgMemberDeviceKey;
                            encryptedOrgMediaKey = orgMemberMediaKey;
                        }
                        // The IDs and challenges go in root, signing, device, media order, and so
                        // do the member keys. That differs from the root, signing, media, device
                        // order in which ccc_org_member_key_gen delivers them to this callback.
                        CCC.ccc_org_signup(SessionManager.getUsername(),
                                postInitMemberResponse.getOrgUserID(),
                                SessionManager.getFirstName(),
                                SessionManager.getLastName(),
                                postInitMemberResponse.getOrganizationID(),
                                "",
                                postInitMemberResponse.getRootID(),
                                postInitMemberResponse.getSiginingID(),
                                postInitMemberResponse.getDeviceID(),
                                postInitMemberResponse.getMediaID(),
                                KeyManager.getKeys().getEncryptedDeviceKey(),
                                passKey,
                                encryptedOrgRootKey,
                                encryptedOrgSigningKey,
                                encryptedOrgDeviceKey,
                                encryptedOrgMediaKey,
                                postInitMemberResponse.getEscrowCert().getBytes(),
                                postInitMemberResponse.getRootChallenge(),
                                postInitMemberResponse.getSigningChallenge(),
                                postInitMemberResponse.getDeviceChallenge(),
                                postInitMemberResponse.getMediaChallenge(),
                                new CCC.OrganizationSignupFinishReturn() {
                            @Override
                            public void callback(byte[] rootKey,
                                                 byte[] signingKey,
                                                 byte[] deviceKey,
                                                 byte[] mediaKey,
                                                 byte[] escrowedMediaKey,
                                                 byte[] rootCert,
                                                 byte[] signingCert,
                                                 byte[] deviceCert,
                                                 byte[] mediaCert,
                                                 byte[] rootSig,
                                                 byte[] signingSig,
                                                 byte[] deviceSig,
                                                 byte[] mediaSig) {

                                // Certificates arrive as bytes and are turned into Strings with
                                // the platform default charset; keys and signatures stay as byte
                                // arrays.
                                generatedOrganizationKeyBundle = new GeneratedOrganizationKeyBundle(rootKey,
                                        signingKey,
                                        deviceKey,
                                        mediaKey,
                                        escrowedMediaKey,
                                        new String(rootCert),
                                        new String(signingCert),
                                        new String(deviceCert),
                                        new String(mediaCert),
                                        rootSig,
                                        signingSig,
                                        deviceSig,
                                        mediaSig);
                            }
                        });
                    }
                });
                // Set once ccc_org_member_key_gen has returned without throwing.
                success = true;
            }
        } catch (IOException e) {
            // Catches an IOException thrown by either CCC call; the trace is printed and false is
            // returned.
            e.printStackTrace();
        }
        return success;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its JoinOrganization. It
     * holds the full ccc_org_signup output: four keys, the escrowed media key, four certificates
     * and four signatures.
     */
    public class GeneratedOrganizationKeyBundle {
        private byte[] rootKey;
        private byte[] signingKey;
        private byte[] deviceKey;
        private byte[] mediaKey;
        private byte[] escrowedMediaKey;
        private String rootCert;
        private String signingCert;
        private String deviceCert;
        private String mediaCert;
        private byte[] rootSig;
        private byte[] signingSig;
        private byte[] deviceSig;
        private byte[] mediaSig;

        public GeneratedOrganizationKeyBundle(byte[] rootKey, byte[] signingKey, byte[] deviceKey, byte[] mediaKey, byte[] escrowedMediaKey, String rootCert, String signingCert, String deviceCert, String mediaCert, byte[] rootSig, byte[] signingSig, byte[] deviceSig, byte[] mediaSig) {
            this.rootKey = rootKey;
            this.signingKey = signingKey;
            this.deviceKey = deviceKey;
            this.mediaKey = mediaKey;
            this.escrowedMediaKey = escrowedMediaKey;
            this.rootCert = rootCert;
            this.signingCert = signingCert;
            this.deviceCert = deviceCert;
            this.mediaCert = mediaCert;
            this.rootSig = rootSig;
            this.signingSig = signingSig;
            this.deviceSig = deviceSig;
            this.mediaSig = mediaSig;
        }

        /**
         * The getters return the stored arrays themselves, so a caller that modifies one also
         * changes the bundle.
         */
        public byte[] getRootKey() {
            return rootKey;
        }

        public byte[] getSigningKey() {
            return signingKey;
        }

        public byte[] getDeviceKey() {
            return deviceKey;
        }

        public byte[] getMediaKey() {
            return mediaKey;
        }

        public byte[] getEscrowedMediaKey() {
            return escrowedMediaKey;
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

        public byte[] getRootSig() {
            return rootSig;
        }

        public byte[] getSigningSig() {
            return signingSig;
        }

        public byte[] getDeviceSig() {
            return deviceSig;
        }

        public byte[] getMediaSig() {
            return mediaSig;
        }
    }

    /**
     * Moves cryptoOrgSignup off the main thread. AsyncTask runs doInBackground on a worker thread
     * and onPostExecute on the main thread, so postMember and the callback's error call run there.
     */
    private class ProcessOrgKeys extends AsyncTask<Void, Integer, Boolean> {

        private PostInitMember.PostInitMemberResponse postInitMemberResponse;

        public ProcessOrgKeys(PostInitMember.PostInitMemberResponse postInitMemberResponse) {
            this.postInitMemberResponse = postInitMemberResponse;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return cryptoOrgSignup(postInitMemberResponse);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The Boolean is auto-unboxed; doInBackground returns a primitive boolean that is
            // boxed, so the value is never null here.
            if (success) {
                postMember();
            } else {
                // A fixed message is used because cryptoOrgSignup only reports true or false, not
                // what went wrong.
                callback.error("Cryptographic operation failed (ccc_org_signup)");
            }
        }
    }
}
