/*
 * Creates an organization by POSTing its name, a description and is_public set to false, sending
 * the request straight from the constructor. The constructor builds the body, attaches a callback
 * that routes to the abstract success and error methods, and passes the request to the shared HTTP
 * client. parseJSON reads the IDs and three Base64 challenges, requiring every key, and hands the
 * result to successCallback by storing it on the request's callback. Subclasses implement only
 * success and error.
 */
package com.belvivio.api.organization;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encompasses all logic related to creating a new organization
 */
public abstract class PostInitialOrganization implements BaseJSONParser {
    private final static String method = "POST";
    private final static String requestURL = "/v2/initialorganization/";
    final private static String KEY_ORG_DESCRIPTION = "description";
    final private static String KEY_ORG_NAME = "name";
    final private static String KEY_ORG_PUBLIC = "is_public";
    /**
     * Used by the constructor, setCallback, executeRequest and parseJSON; parseJSON reaches its
     * callback to store the parsed response.
     */
    private CurlHTTPRequestObject request;

    //Parse the JSON contents
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response)
            throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();
        if (jsonResponse == null) return false;
        String organizationID = jsonResponse.getString("orgid");
        String temporarySessionID = jsonResponse.getString("tsessionid");
        // The organization name is read from the key name here, whereas the init-member reply uses
        // orgname.
        String organizationName = jsonResponse.getString("name");

        JSONObject challengeObject = jsonResponse.getJSONObject("challenges");
        String rootChallenge = challengeObject.getString("root");
        String signingChallenge = challengeObject.getString("sign");
        // All three challenges and all three IDs below are required keys.
        String escrowChallenge = challengeObject.getString("escr");

        JSONObject idObject = jsonResponse.getJSONObject("ids");
        String rootID = idObject.getString("rootid");
        String signingID = idObject.getString("signid");
        String escrowID = idObject.getString("escrid");

        // Package the parsed values for the success callback
        PostInitialOrganizationResponse postInitialOrganizationResponse;
        try {
            // The challenges are decoded inside this constructor, so bad Base64 surfaces as the
            // IllegalArgumentException caught below.
            postInitialOrganizationResponse = new PostInitialOrganizationResponse(organizationID, temporarySessionID, organizationName, rootID, signingID, escrowID, rootChallenge, signingChallenge, escrowChallenge);
            // setObject is the hand-off to successCallback, which casts getObject back to this
            // response type.
            request.getCallback().setObject(postInitialOrganizationResponse);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Constructor for creating the API call to server.
     *
     * @param organizationName
     * user-chosen name of the organization
     */
    public PostInitialOrganization(String organizationName, String organizationDescription) {
        request = new CurlHTTPRequestObject(requestURL, method, this);

        final ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_ORG_NAME, organizationName);
        json.buildJSONObject(KEY_ORG_DESCRIPTION, organizationDescription);
        // Every organization created through this class is sent as not public; callers have no
        // parameter to change the flag.
        json.buildJSONObject(KEY_ORG_PUBLIC, false);

        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        // The request goes out as soon as the object is constructed, after the body and callback
        // are set.
        executeRequest();
    }

    /**
     * Sets default success/failure callback. Calls appropriate function on success or failure
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The cast expects the PostInitialOrganizationResponse that parseJSON stored with
                // setObject.
                PostInitialOrganization.this.success((PostInitialOrganizationResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                // Only the server-provided message reaches error; the response object itself is
                // not forwarded.
                PostInitialOrganization.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * Executes the request.
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Success callback
     */
    public abstract void success(PostInitialOrganizationResponse postInitialOrganizationResponse);

    /**
     * Error callback
     *
     * @param errorMessage
     * error message
     */
    public abstract void error(String errorMessage);

    /**
     * Response Wrapper Class
     */
    public class PostInitialOrganizationResponse {
        private String organizationID;
        private String temporarySessionID;
        private String organizationName;
        private String rootID;
        private String signingID;
        private String escrowID;
        private byte[] rootChallenge;
        private byte[] signingChallenge;
        private byte[] escrowChallenge;

        /**
         * Returns the decoded escrow challenge as the stored array itself, not a copy.
         */
        public byte[] getEscrow_challenge() {
            return escrowChallenge;
        }

        public PostInitialOrganizationResponse(String organizationID, String temporarySessionID, String organizationName, String rootID, String signingID, String escrowID, String rootChallenge, String signingChallenge, String escrowChallenge) throws IllegalArgumentException {
            this.organizationID = organizationID;
            this.temporarySessionID = temporarySessionID;
            this.organizationName = organizationName;
            this.rootID = rootID;
            this.signingID = signingID;
            this.escrowID = escrowID;
            // Each challenge is decoded to raw bytes; an invalid Base64 string throws
            // IllegalArgumentException, which parseJSON catches and turns into a false return.
            this.rootChallenge = Base64.decode(rootChallenge, Base64.NO_WRAP);
            this.signingChallenge = Base64.decode(signingChallenge, Base64.NO_WRAP);
            this.escrowChallenge = Base64.decode(escrowChallenge, Base64.NO_WRAP);
        }

        //Getters
        public String getOrganizationID() {
            return organizationID;
        }

        public String getTemporarySessionID() {
            return temporarySessionID;
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public String getRootID() {
            return rootID;
        }

        /**
         * Returns signingID under the name getSiginingID, the same getter name the init-member
         * response uses.
         */
        public String getSiginingID() {
            return signingID;
        }

        public String getEscrowID() {
            return escrowID;
        }

        /**
         * Returns the stored array itself, so changes the caller makes to it show up in this
         * response.
         */
        public byte[] getRootChallenge() {
            return rootChallenge;
        }

        public byte[] getSigningChallenge() {
            return signingChallenge;
        }
    }
}
