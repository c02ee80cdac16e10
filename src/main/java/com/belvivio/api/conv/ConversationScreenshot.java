package com.belvivio.api.conv;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to notify the Web Service that we captured a screenshot of the conversation.
 */
public abstract class ConversationScreenshot implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL = "/v2/conversation/ARG/screenshotconversation/";
    private CurlHTTPRequestObject request;

    public ConversationScreenshot(String convId){
        String requestURLMod = requestURL.replace("ARG", convId);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();
        request.setJSONRequestBody(json.getJSONObject().toString());
        setCallback();
        executeRequest();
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
                ConversationScreenshot.this.success();
            }

            /**
             * execute failureCallback inside HTTPBaseCallback
             */
            public void failureCallback(CurlHTTPResponseObject response) {
                ConversationScreenshot.this.error(response.getServerProvidedErrorMsg());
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
        JSONObject json = HTTP_Response.getResponseJSONObject();
        return !(json == null);
    }

    /**
     * error message will pass back when request is unsuccessful
     */
    public abstract void error(String errorMessage);

    /**
     * called when the request succeeds
     */
    public abstract void success();
}
