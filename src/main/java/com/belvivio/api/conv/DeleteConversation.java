package com.belvivio.api.conv;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;

public abstract class DeleteConversation implements BaseJSONParser {
    private final String method = "DELETE";
    private static final String requestURL = "/v2/conversation/CONV_ID/";
    private CurlHTTPRequestObject request;


    public DeleteConversation(String convID){
        if(!MiscUtils.isEmpty(convID)) {
            String formattedURL = requestURL.replace("CONV_ID", convID);

            request = new CurlHTTPRequestObject(formattedURL, method, this);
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
                DeleteConversation.this.success();
            }

            /**
             * execute failureCallback inside HTTPBaseCallback
             */
            public void failureCallback(CurlHTTPResponseObject response) {
                DeleteConversation.this.error(response.getServerProvidedErrorMsg());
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
