package com.belvivio.api.push;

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
 * Class to register a GCM push token and retrieve the push key
 * <p/>
 * POST /v2/push/
 */

public abstract class Push implements BaseJSONParser {

    private final String KEY_GCM_TOKEN = "push_token";
    private final String KEY_PROTOCOL = "push_protocol";

    private CurlHTTPRequestObject request;

    private static final String method = "POST";
    private static final String requestURL = "/v2/push/";

    /**
     * Constructor
     *
     * @param gCMToken the GCM token
     */
    public Push(final String gCMToken) {

        // instantiate a request addressed to my URL with my method and then I can set the callback method to return to
        request = new CurlHTTPRequestObject(requestURL, method, this);

        // build the JSON request body
        ConclaveJSONClient json = new ConclaveJSONClient();

        json.buildJSONObject(KEY_GCM_TOKEN, gCMToken);
        json.buildJSONObject(KEY_PROTOCOL, "gcm");

        // set the JSON request body for the curl request
        request.setJSONRequestBody(json.getJSONObject().toString());

        // set the success callback
        setCallback();

        // execute the request
        executeRequest();

    }

    private void setCallback() {

        // instantiate the anonymous class of HTTPBaseCallback to implement the callback and set as request callback
        request.setCallback(new HTTPBaseCallback() {

            @Override
            public void successCallback() {
                success((byte[]) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject object) {
                error(object.getServerProvidedErrorMsg());
            }

        });

    }

    private void executeRequest() {

        // execute the curl request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);

    }

    /**
     * call this when you get a successful response
     *
     * @param pushKey the push key pulled from the Conclave Server
     */
    public abstract void success(byte[] pushKey);

    /**
     * Call this when the request fails
     *
     * @param errorString error message from the server
     */
    public abstract void error(String errorString);

    @Override
    public boolean parseJSON(CurlHTTPResponseObject http_response) throws JSONException {

        boolean return_data = false;

        // get the JSON response from teh server

        JSONObject responseJSONObject = http_response.getResponseJSONObject();

        if (responseJSONObject == null) {
            return return_data;
        }

        String base64PushKey = responseJSONObject.getString("push_key");

        try {
            byte[] pushKey = Base64.decode(base64PushKey, Base64.NO_WRAP);

            request.getCallback().setObject(pushKey);

            return_data = true;
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return return_data;

    }

}
