/*
 * Creates a new organization as a chain of callbacks. The chain generates the creator's member
 * keys, registers the organization with PostInitialOrganization, runs the crypto step on an
 * AsyncTask, submits the result with PostNewOrganization, and finally joins the organization
 * through JoinOrganization. Each stage starts the next one only from its success callback, and any
 * failure passes an error string to the CreateOrganizationCallback and ends the chain. Member keys
 * and the OrganizationCreateKeyBundle are kept in instance fields because later stages read what
 * earlier ones wrote.
 */
package com.belvivio.key_operations.organizations;

import android.os.AsyncTask;

import com.belvivio.api.organization.PostInitialOrganization;
import com.belvivio.api.organization.PostNewOrganization;
import com.belvivio.callbacks.CreateOrganizationCallback;
import com.belvivio.callbacks.JoinOrganizationCallback;
import com.belvivio.key_operations.KeyManager;
import com.torvanix.library.CCC;

import java.io.IOException;

public class CreateOrganization {

    /**
     * Assigned only after member key generation succeeds; errors raised before that point use the
     * constructor's parameter directly.
     */
    private CreateOrganizationCallback callback;

    private String organizationName = "";

    /**
     * Filled by the key-generation callback in the constructor. cryptoOrgCreate reads the signing
     * key, and joinNewOrg reads all four.
     */
    private byte[] orgMemberRootKey;
    private byte[] orgMemberSigningKey;
    private byte[] orgMemberDeviceKey;
    private byte[] orgMemberMediaKey;

    /**
     * Written inside the ccc_org_create callback and read by orgCreate and joinNewOrg; it stays
     * null until that callback has run.
     */
    private OrganizationCreateKeyBundle organizationCreateKeyBundle;

    /**
     * Refuses to start unless the stored encrypted root key is non-null and non-empty. Member key
     * generation uses the device certificate bytes, and an IOException reports an error and
     * returns before orgInit, so no server call is made.
     */
    public CreateOrganization(String organizationName, String organizationDescription, final CreateOrganizationCallback callback){
        if((KeyManager.getKeys().getEncryptedRootKey() != null) && KeyManager.getKeys().getEncryptedRootKey().length != 0) {
            //TODO - See about doing a rollback of changes if anything goes wrong (maybe look at android sql lite transactions)
            //Generate member specific keys
            try {
                CCC.ccc_org_member_key_gen(KeyManager.getKeys().getDeviceCert().getBytes(),
                        new CCC.OrgMemberKeyGenReturn() {
                            @Override
                            public void callback(byte[] orgRootKey, byte[] orgSigningKey, byte[] orgMediaKey, byte[] orgDeviceKey)
                                    throws IOException {
                                orgMemberRootKey = orgRootKey;
                                orgMemberSigningKey = orgSigningKey;
                                orgMemberDeviceKey = orgDeviceKey;
                                orgMemberMediaKey = orgMediaKey;
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
                callback.error("Unable to generate organization keys.");
                return;
            }

            // Set before orgInit because every later stage reports progress and errors through
            // this field.
            this.callback = callback;
            orgInit(organizationName, organizationDescription);
        }
        else{
            callback.error("Required keys not found. Please try logging out and back in before re-attempting.");
        }
    }

    /**
     * Saves the name for the final organizationCreated call, then posts the name and description;
     * on success the response goes to ProcessOrgKeys.
     */
    private void orgInit(final String organizationName, final String organizationDescription){
        this.organizationName = organizationName;

        callback.updateProgress("Creating organization...");

        new PostInitialOrganization(organizationName, organizationDescription) {
            @Override
            public void success(PostInitialOrganizationResponse postInitialOrganizationResponse) {
                callback.updateProgress("Generating organization keys...");
                // The crypto step runs on a worker thread; AsyncTask then delivers its result to
                // onPostExecute on the main thread, which continues the chain.
                new ProcessOrgKeys(postInitialOrganizationResponse).execute();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Sends the bundle built by cryptoOrgCreate; the organization ID in the server's response is
     * the one the join step uses.
     */
    private void orgCreate(){
        new PostNewOrganization(organizationCreateKeyBundle) {
            @Override
            public void success(PostNewOrganizationResponse postNewOrganizationResponse) {
                joinNewOrg(postNewOrganizationResponse.getOrganizationID());
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                callback.error(userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Combines the organization root, signing and escrow keys from the bundle with the four member
     * keys. JoinOrganization's progress messages are forwarded unchanged, and its success
     * completes creation with both key bundles, the ID and the saved name.
     */
    private void joinNewOrg(final String organizationID){
        callback.updateProgress("Joining organization...");

        new JoinOrganization(organizationID, organizationCreateKeyBundle.getOrgRootKey(), organizationCreateKeyBundle.getOrgSigningKey(),
                             organizationCreateKeyBundle.getOrgEscrowKey(), orgMemberRootKey, orgMemberSigningKey, orgMemberDeviceKey,
                             orgMemberMediaKey, new JoinOrganizationCallback() {
            @Override
            public void organizationJoined(JoinOrganization.GeneratedOrganizationKeyBundle generatedOrganizationKeyBundle) {
                callback.organizationCreated(organizationCreateKeyBundle, generatedOrganizationKeyBundle, organizationID, organizationName);
            }

            @Override
            public void error(String userDisplayableErrorString) {
                callback.error(userDisplayableErrorString);
            }

            @Override
            public void updateProgress(String message) {
               callback.updateProgress(message);
            }
        });
    }

    /**
     * Runs cryptoOrgCreate in doInBackground; a false result becomes a fixed error message instead
     * of continuing to orgCreate.
     */
    private class ProcessOrgKeys extends AsyncTask<Void, Integer, Boolean> {

        private PostInitialOrganization.PostInitialOrganizationResponse postInitialOrganizationResponse;

        public ProcessOrgKeys(PostInitialOrganization.PostInitialOrganizationResponse postInitialOrganizationResponse){
            this.postInitialOrganizationResponse = postInitialOrganizationResponse;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return cryptoOrgCreate(postInitialOrganizationResponse);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result)
                orgCreate();
            else
                callback.error("Cryptographic operation failed (ccc_org_create)");
        }
    }

    /**
     * Feeds the server's IDs and challenges, the member signing key, the encrypted device key and
     * the decrypted NPK into ccc_org_create. It returns true when the call finishes without an
     * IOException, while the bundle itself is set inside the callback. This runs on the AsyncTask
     * worker thread, so organizationCreateKeyBundle is written there and read later by
     * onPostExecute's chain.
     */
    private boolean cryptoOrgCreate(final PostInitialOrganization.PostInitialOrganizationResponse initialOrgCreate){
        boolean result;

        try {
            CCC.ccc_org_create(initialOrgCreate.getOrganizationName(),
                                                   initialOrgCreate.getOrganizationID(),
                                                   initialOrgCreate.getRootID(),
                                                   initialOrgCreate.getSiginingID(),
                                                   initialOrgCreate.getEscrowID(),
                                                   orgMemberSigningKey,
                                                   KeyManager.getKeys().getEncryptedDeviceKey(),
                                                   KeyManager.getKeys().getDecryptedNPK(),
                                                   initialOrgCreate.getRootChallenge(),
                                                   initialOrgCreate.getSigningChallenge(),
                                                   initialOrgCreate.getEscrow_challenge(),
                    new CCC.OrganizationCreateFinishReturn() {
                        @Override
                        public void callback(byte[] orgRootKey, byte[] orgSigningKey, byte[] orgEscrowKey, byte[] orgRootCert,
                                             byte[] orgSigningCert, byte[] orgEscrowCert, byte[] orgRootSignature,
                                             byte[] orgSigningSignature, byte[] orgEscrowSignature) {

                            // The three certificates arrive as bytes and become Strings using the
                            // platform default charset; keys and signatures stay as byte arrays,
                            // and the temporary session ID from the first response is carried
                            // along.
                            organizationCreateKeyBundle = new OrganizationCreateKeyBundle(initialOrgCreate.getOrganizationID(),
                                    initialOrgCreate.getTemporarySessionID(), orgRootKey, orgSigningKey, orgEscrowKey, new String(orgRootCert),
                                    new String(orgSigningCert), new String(orgEscrowCert), orgRootSignature, orgSigningSignature, orgEscrowSignature);
                        }
                    });

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Holder for everything ccc_org_create produced plus the organization and temporary session
     * IDs. It has no setters, and its getters return the stored array references rather than
     * copies.
     */
    public class OrganizationCreateKeyBundle {
        private String organizationID = "";
        private String tsessionID = "";

        private byte[] orgRootKey;
        private byte[] orgSigningKey;
        private byte[] orgEscrowKey;

        private String orgRootCert;
        private String orgSigningCert;
        private String orgEscrowCert;

        private byte[] orgRootSig;
        private byte[] orgSigningSig;
        private byte[] orgEscrowSig;


        public OrganizationCreateKeyBundle(String organizationID, String tsessionID, byte[] orgRootKey, byte[] orgSigningKey,
                                           byte[] orgEscrowKey, String orgRootCert, String orgSigningCert, String orgEscrowCert,
                                           byte[] orgRootSig, byte[] orgSigningSig, byte[] orgEscrowSig){
            this.organizationID = organizationID;
            this.tsessionID = tsessionID;

            this.orgRootKey = orgRootKey;
            this.orgSigningKey = orgSigningKey;
            this.orgEscrowKey = orgEscrowKey;

            this.orgRootCert = orgRootCert;
            this.orgSigningCert = orgSigningCert;
            this.orgEscrowCert = orgEscrowCert;

            this.orgRootSig = orgRootSig;
            this.orgSigningSig = orgSigningSig;
            this.orgEscrowSig = orgEscrowSig;
        }

        public String getOrganizationID() {
            return organizationID;
        }

        public String getTsessionID() {
            return tsessionID;
        }

        public byte[] getOrgRootKey() {
            return orgRootKey;
        }

        public byte[] getOrgSigningKey() {
            return orgSigningKey;
        }

        public byte[] getOrgEscrowKey() {
            return orgEscrowKey;
        }

        public String getOrgRootCert() {
            return orgRootCert;
        }

        public String getOrgSigningCert() {
            return orgSigningCert;
        }

        public String getOrgEscrowCert() {
            return orgEscrowCert;
        }

        public byte[] getOrgRootSig() {
            return orgRootSig;
        }

        public byte[] getOrgSigningSig() {
            return orgSigningSig;
        }

        public byte[] getOrgEscrowSig() {
            return orgEscrowSig;
        }
    }

}
