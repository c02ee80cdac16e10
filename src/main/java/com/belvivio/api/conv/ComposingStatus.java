package com.belvivio.api.conv;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;

/**
 * ComposingStatus(CONV_ID, true) tells the server that the user is composing in the conversation
 *
 * ComposingStatus(CONV_ID, false) tells the server that the user has paused composing
 *
 * The request is executed from the constructor and returns success or error
 */
public abstract class ComposingStatus implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/conversation/CONV_ID/composing/";
    private CurlHTTPRequestObject request;
    private final String KEY_COMPOSING = "composing";
    private final String KEY_PAUSED = "paused";

    public ComposingStatus(String convId, boolean isComposing){

        if(!MiscUtils.isEmpty(convId) && !MiscUtils.isEmpty(requestURL)) {

            String formattedURL = requestURL.replace("CONV_ID", convId);

            ConclaveJSONClient json = new ConclaveJSONClient();

            if(isComposing) {
                json.buildJSONObject(KEY_COMPOSING, true);
                json.buildJSONObject(KEY_PAUSED, false);
            } else {
                json.buildJSONObject(KEY_COMPOSING, false);
                json.buildJSONObject(KEY_PAUSED, true);
            }

            request = new CurlHTTPRequestObject(formattedURL, method, this);
            request.setJSONRequestBody(json.getJSONObject().toString());
            setCallback();
            executeRequest();
        }
    }

    /**
     * set success/failure callback for request object
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {

            /**
             * notify the subclass of success
             */
            public void successCallback() {
                ComposingStatus.this.success();
            }

            /**
             * execute failureCallback inside HTTPBaseCallback
             */
            public void failureCallback(CurlHTTPResponseObject response) {
                ComposingStatus.this.error(response.getServerProvidedErrorMsg());
            }

        });
    }

    /**
     * use the constant http client to execute the http task which will be established in the config file. Use CurlHTTPRequestObject for parameters passed relating to the request specifications in this file
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);

    }

    /**
     *called automatically from conclaveHTTPClient.executeHTTPTask() no need for subclass implementation <br>
     *This method will be passed in to the request object as a BaseJSONParser object <br>
     *"public abstract boolean parseJSON(CurlHTTPResponseObject HTTP_Response)" is the method that will be called to parse JSON, this is that implementation<br>
     *It will be called by the response object from the web server api after the web server responds
     * @param HTTP_Response The web server response data object for use in parsing
     * @return boolean that is whether it was success or not
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject HTTP_Response) throws JSONException {
        return true;
    }


    /**
     * error message will pass back when request is unsuccessful
     */
    public abstract void error(final String error);

    /**
     * called when the request succeeds
     */
    public abstract void success();
}
