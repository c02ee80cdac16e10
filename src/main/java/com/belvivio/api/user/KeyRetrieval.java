package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.utilities.MiscUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses username with security questions/answers or a recovery secret as a proof of
 * ownership in order to retrieve keys from the server.
 */
public abstract class KeyRetrieval implements BaseJSONParser {

    private static final String USERNAME_KEY = "username";
    private static final String SECRET_KEY = "secret";

    private static final String SECURITY_QUESTIONS = "securityQuestionsAnswers";

    private String requestURL = "/v2/key-bundle/";

    private String username;
    private CurlHTTPRequestObject request;

    /**
     * @param username the user's name
     * @param secret recovery secret, used when no security answers are given
     * @param securityQA security questions mapped to their answers
     */
    public KeyRetrieval(String username, String secret, Map<String, String> securityQA) {
        this.username = username;
        request = new CurlHTTPRequestObject(requestURL, "PUT", this);

        ConclaveJSONClient json = new ConclaveJSONClient();

        if (!MiscUtils.isEmpty(username) && securityQA != null) { // we have a username and security questions

            // construct json array
            JSONArray answersArray = new JSONArray();
            for (String question : securityQA.keySet()) {

                // construct json object
                JSONObject qaObject;
                try {
                    qaObject = new JSONObject().put("question", question).put("answer", securityQA.get(question));
                    answersArray.put(qaObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            json.buildJSONObject(SECURITY_QUESTIONS, answersArray);
            json.buildJSONObject(USERNAME_KEY, username);

        } else if(!MiscUtils.isEmpty(username) && !MiscUtils.isEmpty(secret)) { // we have a username and recovery secret

            json.buildJSONObject(USERNAME_KEY, username);
            json.buildJSONObject(SECRET_KEY, secret);
        }

        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                KeyRetrieval.this.success((Response) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                KeyRetrieval.this.error(response);
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse == null) {
            return false;

        } else {
            String jsonKeyBundle = jsonResponse.getString("keyBundle");
            String deviceID = jsonResponse.getString("deviceId");
            String challenge = jsonResponse.getString("deviceChallenge");
            String userID = jsonResponse.getString("userId");

            Response newDevice = new Response(jsonKeyBundle, deviceID, challenge, userID);
            request.getCallback().setObject(newDevice);
        }

        return true;
    }

    /**
     * user should write the logic on how to handle successful key retrieval
     *
     * RECOMMENDED: ensure to call saveKeyBundle() on the response object.
     * return is the response object:
     * deviceID: new device unique id
     * challenge: new device challenge
     * userID: current user's id
     */
    public abstract void success(Response response);

    /**
     * user should write the logic on how to handle an unsuccessful key recovery
     */
    public abstract void error(CurlHTTPResponseObject response);

    public class Response {
        private String keyBundle;
        private String deviceID;
        private String challenge;
        private String userID;

        public Response(String keyBundle, String deviceID, String challenge, String userID) {
            this.keyBundle = keyBundle;
            this.deviceID = deviceID;
            this.challenge = challenge;
            this.userID = userID;
        }

        /**
         * @return deviceID
         */
        public String getDeviceID() { return deviceID; }
        
        /**
         * @return challenge
         */
        public String getChallenge() { return challenge; }
        
        /**
         * @return userID
         */
        public String getUserID() { return userID; }

        /**
         * saves the key bundle onto the device
         */
        public boolean saveKeyBundle() {
            return KeyRecovery.keyBackupFromRecovery(keyBundle, username);
        }
    }
}
