/*
 * Sends a POST to the organization's init-member endpoint as soon as an instance is constructed,
 * and turns the JSON reply into a PostInitMemberResponse for the subclass. The constructor puts
 * the organization ID into the URL, builds the body, attaches a callback and hands the request to
 * the shared HTTP client, in that order. parseJSON reads the reply, decodes the four Base64
 * challenges and stores the result on the request's callback with setObject. successCallback reads
 * that result back with getObject and passes it to success, while a failure passes the server's
 * message to error, so subclasses supply only those two methods.
 */
package com.belvivio.api.organization;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encompasses the logic related to creating a new org-user profile.
 */
public abstract class PostInitMember implements BaseJSONParser {
    private final static String method = "POST";
    /**
     * ARG is a placeholder that the constructor replaces with the organization ID, e.g.
     * organization 42 gives /v2/organization/42/initmember/.
     */
    private final static String requestURL = "/v2/organization/ARG/initmember/";
    final private static String KEY_EHASH = "ehash";
    final private static String KEY_EMAIL = "email";
    /**
     * Created in the constructor and then used by setCallback, executeRequest and parseJSON, which
     * all work on this same request object.
     */
    private CurlHTTPRequestObject request;

    /**
     * Constructor to create a new org-user profile.
     *
     * @param organizationID
     * identifier of an organization.
     * @param ehash
     * optional hash; ehash and email are only sent when it is not empty
     * @param email
     * an email address
     */
    public PostInitMember(String organizationID, String ehash, String email) {
        // A null organization ID makes String.replace throw NullPointerException before any
        // request is built.
        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        final ConclaveJSONClient json = new ConclaveJSONClient();
        //Only build the fields when an ehash is given
        if (!MiscUtils.isEmpty(ehash)) {
            json.buildJSONObject(KEY_EHASH, ehash);
            json.buildJSONObject(KEY_EMAIL, email);
        }
        // The body and callback must both be in place before executeRequest, because the request
        // is handed off straight after.
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        // Because the request is sent from the constructor, callers create a subclass and receive
        // results only through success or error; there is no separate send call.
        executeRequest();

    }

    /**
     * Sets default success/failure callback. Calls appropriate function on success or failure
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The cast expects the object that parseJSON stored on this callback with
                // setObject.
                PostInitMember.this.success((PostInitMemberResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                // Only the server-provided message is forwarded; the rest of the response object
                // is not passed on.
                PostInitMember.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    /**
     * Executes the request.
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();
        if (jsonResponse == null) {
            return false;
        }
        String organizationID = jsonResponse.getString("orgid");
        String temporarySessionID = jsonResponse.getString("tsessionid");
        String organizationName = jsonResponse.getString("orgname");
        String orgUserID = jsonResponse.getString("usrorgid");

        // Both the challenges and ids objects are required, and each of their four keys must be
        // present too.
        JSONObject challengeObject = jsonResponse.getJSONObject("challenges");
        String root_challenge = challengeObject.getString("root");
        String signing_challenge = challengeObject.getString("sign");
        String media_challenge = challengeObject.getString("medi");
        String device_challenge = challengeObject.getString("devi");

        JSONObject idObject = jsonResponse.getJSONObject("ids");
        String rootID = idObject.getString("rootid");
        String siginingID = idObject.getString("signid");
        String mediaID = idObject.getString("mediid");
        String deviceID = idObject.getString("deviid");

        // optString yields an empty string when escr_cert is absent, so this is the only optional
        // field in the reply.
        String escrow_cert = jsonResponse.optString("escr_cert");
        PostInitMemberResponse postInitMemberResponse;
        try {
            // The response constructor Base64-decodes the four challenges, so a malformed one
            // throws IllegalArgumentException here and becomes a false return.
            postInitMemberResponse = new PostInitMemberResponse(organizationID, temporarySessionID, organizationName, orgUserID, rootID, siginingID, mediaID, deviceID, root_challenge, signing_challenge, media_challenge, device_challenge);
            //Only set escrow cert if it exists
            if (!escrow_cert.isEmpty()) {
                postInitMemberResponse.setEscrow_cert(escrow_cert);
            }

            // Storing the response on the callback is how it reaches successCallback, which reads
            // it back with getObject.
            request.getCallback().setObject(postInitMemberResponse);
            return true;

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Success callback
     */
    public abstract void success(PostInitMemberResponse postInitMemberResponse);

    /**
     * Error callback
     *
     * @param errorMessage
     */
    public abstract void error(String errorMessage);

    /**
     * Being an inner, non-static class, an instance can only be created through a PostInitMember
     * instance, as parseJSON does.
     */
    public class PostInitMemberResponse {
        private String organizationID;
        private String temporarySessionID;
        private String organizationName;
        private String orgUserID;
        private String rootID;
        private String siginingID;
        private String mediaID;
        private String deviceID;
        private byte[] root_challenge;
        private byte[] signing_challenge;
        private byte[] media_challenge;
        private byte[] device_challenge;
        /**
         * Starts empty so getEscrowCert returns an empty string, not null, when parseJSON found no
         * certificate.
         */
        private String escrow_cert = "";

        /**
         * Constructor to populate fields of {@link PostInitMemberResponse} object
         */
        public PostInitMemberResponse(String organizationID, String temporarySessionID, String organizationName, String orgUserID, String rootID, String siginingID, String mediaID, String deviceID,
                                      String root_challenge, String signing_challenge, String media_challenge, String device_challenge)
            throws IllegalArgumentException {
            this.organizationID = organizationID;
            this.temporarySessionID = temporarySessionID;
            this.organizationName = organizationName;
            this.orgUserID = orgUserID;
            this.rootID = rootID;
            this.siginingID = siginingID;
            this.mediaID = mediaID;
            this.deviceID = deviceID;

            // Each challenge is stored as raw bytes; an invalid Base64 string throws
            // IllegalArgumentException, which parseJSON catches.
            this.root_challenge = Base64.decode(root_challenge, Base64.NO_WRAP);
            this.signing_challenge = Base64.decode(signing_challenge, Base64.NO_WRAP);
            this.media_challenge = Base64.decode(media_challenge, Base64.NO_WRAP);
            this.device_challenge = Base64.decode(device_challenge, Base64.NO_WRAP);
        }

        public void setEscrow_cert(String escrow_cert) {
            this.escrow_cert = escrow_cert;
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

        public String getOrgUserID() {
            return orgUserID;
        }

        public String getRootID() {
            return rootID;
        }

        public String getSiginingID() {
            return siginingID;
        }

        public String getMediaID() {
            return mediaID;
        }

        public String getDeviceID() {
            return deviceID;
        }

        /**
         * Returns the stored array itself, so changes the caller makes to it show up in this
         * response.
         */
        public byte[] getRootChallenge() {
            return root_challenge;
        }

        public byte[] getSigningChallenge() {
            return signing_challenge;
        }

        public byte[] getMediaChallenge() {
            return media_challenge;
        }

        public byte[] getDeviceChallenge() {
            return device_challenge;
        }

        public String getEscrowCert() {
            return escrow_cert;
        }
    }
}
