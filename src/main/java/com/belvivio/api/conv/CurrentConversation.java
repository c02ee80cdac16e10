package com.belvivio.api.conv;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;

/**
 *
 * CurrentConversation(method, CONV_ID, channel) sends the current conversation or channel to the server with the given http method
 */
public abstract class CurrentConversation implements BaseJSONParser {
    private static final String channelURL = "/v2/android-current-channel/CONV_ID/";
    private static final String requestURL = "/v2/androidcurrentconversation/CONV_ID/";
    private CurlHTTPRequestObject request;


    public CurrentConversation(String method, String conversationID, boolean channel){
        if(!MiscUtils.isEmpty(method) && !MiscUtils.isEmpty(conversationID)) {

            String requestURLMod;
            if(channel)
                requestURLMod = channelURL.replace("CONV_ID", conversationID);
            else
                requestURLMod = requestURL.replace("CONV_ID", conversationID);

            request = new CurlHTTPRequestObject(requestURLMod, method, this);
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
                CurrentConversation.this.success();
            }

            /**
             *execute failureCallback inside HTTPBaseCallback
             */
            public void failureCallback(CurlHTTPResponseObject response) {
                CurrentConversation.this.error(response.getServerProvidedErrorMsg());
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
     * called automatically from conclaveHTTPClient.executeHTTPTask(), nothing needs to be parsed for this request
     *
     *@param HTTP_Response The web server response data object for use in parsing
     *@return boolean that is whether it was success or not
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject HTTP_Response) throws JSONException{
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
