package com.belvivio.api.signup;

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
 * Sends the username, email or phone and secret token.
 * Uses callback functions to indicate :
 * - Successfully completed request, along with data
 * - If an error occurred
 *
 */
public abstract class PostRegistration implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/registration/ARG/";

    private CurlHTTPRequestObject request;

    /**
     * Builds and executes the http post request to register the provided username.
     *
     * @param username Username to register
     */
    public PostRegistration(String username, String email, String phone, String secret) {
        createRequest(username, email, phone, secret);
        setCallback();
        executeRequest();
    }

    /**
     * Creates the post request
     *
     * @param username
     * @param email
     * @param phone
     * @param secret
     * @return CurlHTTPRequestObject
     */
    private CurlHTTPRequestObject createRequest(String username, String email, String phone, String secret) {
        // Format the username into the request
        String requestURLMod = requestURL.replace("ARG", username);

        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        // Format the phone, email, secret into JSON then insert into the request
        ConclaveJSONClient json = new ConclaveJSONClient();

        // Use the phone if one was provided, otherwise the email
        if (!MiscUtils.isEmpty(phone)) {
            json.buildJSONObject("phone", phone);
        } else {
            json.buildJSONObject("email", email);
        }

        json.buildJSONObject("secret", secret);

        request.setJSONRequestBody(json.getJSONObject().toString());

        return request;
    }

    /**
     * Creates the callback to handle success and failure cases
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((PostRegistrationResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        // Execute request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * On a completed request, this function will return a response.
     *
     * @param response
     */
    public abstract void success(PostRegistrationResponse response);

    /**
     * Parses the JSON response
     *
     * @param response
     * @return true - Successfully parsed. false - Failed to parse
     * @throws JSONException
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        boolean ret = false;
        // Get JSON object of the response
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse != null) {
            // Go through specific data access keys
            String username = jsonResponse.getString("username");
            String userID = jsonResponse.getString("user_id");
            String rootID = jsonResponse.getString("root_id");
            String signingID = jsonResponse.getString("sign_id");
            String deviceID = jsonResponse.getString("devi_id");
            String mediaID = jsonResponse.getString("medi_id");
            String root_challenge = jsonResponse.getString("root_chal");
            String signing_challenge = jsonResponse.getString("sign_chal");
            String device_challenge = jsonResponse.getString("devi_chal");
            String media_challenge = jsonResponse.getString("medi_chal");

                try {
                    PostRegistrationResponse postRegistrationResponse = new PostRegistrationResponse(username, userID, deviceID, signingID, mediaID, rootID, device_challenge, signing_challenge, media_challenge, root_challenge);
                    request.getCallback().setObject(postRegistrationResponse);
                    ret = true;
                } catch (IllegalArgumentException e) {
                    ret = false;
                }

        }
        return ret;
    }

    /**
     * Called on error. Review the error message to handle each scenario specifically
     *
     * @param errorMessage
     */
    public abstract void error(String errorMessage);

    /**
     * A subclass to create the Response data type
     */
    public class PostRegistrationResponse {
        private String username;
        private String userID;
        private String deviceID;
        private String signingID;
        private String mediaID;
        private String rootID;
        private byte[] device_challenge;
        private byte[] signing_challenge;
        private byte[] media_challenge;
        private byte[] root_challenge;

        public PostRegistrationResponse(String username, String userID, String deviceID, String signingID, String mediaID, String rootID, String device_challenge, String signing_challenge, String media_challenge, String root_challenge) throws IllegalArgumentException {
            this.username = username;
            this.userID = userID;
            this.deviceID = deviceID;
            this.signingID = signingID;
            this.mediaID = mediaID;
            this.rootID = rootID;

            // Decoded Base64 strings from the server
            this.device_challenge = Base64.decode(device_challenge, Base64.NO_WRAP);
            this.signing_challenge = Base64.decode(signing_challenge, Base64.NO_WRAP);
            this.media_challenge = Base64.decode(media_challenge, Base64.NO_WRAP);
            this.root_challenge = Base64.decode(root_challenge, Base64.NO_WRAP);
        }

        public String getUsername() {
            return username;
        }

        public String getUserID() {
            return userID;
        }

        public String getDeviceID() {
            return deviceID;
        }

        public String getSigningID() {
            return signingID;
        }

        public String getMediaID() {
            return mediaID;
        }

        public String getRootID() {
            return rootID;
        }

        public byte[] getDevice_challenge() {
            return device_challenge;
        }

        public byte[] getSigning_challenge() {
            return signing_challenge;
        }

        public byte[] getMedia_challenge() {
            return media_challenge;
        }

        public byte[] getRoot_challenge() {
            return root_challenge;
        }

    }
}
