package com.belvivio.api.conv;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;

import org.json.JSONException;

/**
 * ConversationUpdate("convId").updateImportant(boolean) execute the change the conversations important status
 * ConversationUpdate("convId").updateSecret(boolean) execute the change the conversations secret status
 * ConversationUpdate("convId").updateTopSecret(boolean) execute the change the conversations top secret status
 * ConversationUpdate("convId").updateReadReceipts(boolean) execute the change the conversations read receipt status
 * ConversationUpdate("convId").updateShowUnsent(boolean) execute the change the conversations show unsent status
 * ConversationUpdate("convId").unsendAllMessages() execute the change the conversations unsend all messages
 * ConversationUpdate("convId").forceReadReceipts(boolean) execute the change the conversations force read receipts status
 * ConversationUpdate("convId").setSecretMode(boolean) execute the change the conversations secret mode status
 * ConversationUpdate("convId").updateNotifications(boolean) execute the change the conversations notifications status
 * ConversationUpdate("convId").updateName(String) execute the change the conversations name
 *
 * will return success or error
 */

public abstract class ConversationUpdate implements BaseJSONParser {

    private static final String method = "PUT";
    private static final String requestURL = "/v2/conversation/CONV_ID/";
    private CurlHTTPRequestObject request;

    private final String KEY_IMPORTANT = "important";
    private final String KEY_SEND_READ_RECEIPTS = "sendReadReceipts";
    private final String KEY_SHOW_UNSENT = "showUnsent";
    private final String KEY_MUTE = "mute";
    private final String KEY_SECRET = "secret";
    private final String KEY_TOP_SECRET = "topSecret";

    public ConversationUpdate(String convId){
        String requestURLMod = requestURL.replace("CONV_ID", convId);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
    }

    /**
     *Set if the user has flagged the conversation as important
     */
    public void updateImportant(boolean important){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_IMPORTANT, important);
        initiateRequest(json);
    }

    /**
     *       Set if the messages should be secret
     */
    public void updateSecret(boolean isSecret){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("secret",isSecret);
        initiateRequest(json);
    }

    /**
     *       Set if the messages should be top secret
     */
    public void updateTopSecret(boolean isTopSecret){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("topSecret",isTopSecret);
        initiateRequest(json);
    }

    /**
     *Will set if read receipts are sent to the recipients
     */
    public void updateReadReceipts(boolean sendReadReceipts){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_SEND_READ_RECEIPTS, sendReadReceipts);
        initiateRequest(json);
    }

    /**
     *       Will show all unsent messages or not
     */
    public void updateShowUnsent(boolean showUnsent){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_SHOW_UNSENT, showUnsent);
        initiateRequest(json);
    }

    /**
     *      Unsend all messages
     */
    public void unsendAllMessages(){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("unshare",true);
        initiateRequest(json);
    }

    /**
     *      This will force the recipients to send the read receipt back
     */
    public void forceReadReceipts(boolean force){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("forceReadReceipts",force);
        initiateRequest(json);
    }

    /**
     *      Sets secret mode, or top secret mode when the session is viewing top secret
     */
    public void setSecretMode(boolean secretMode){
        if(SessionManager.getViewingState().equalsIgnoreCase("topSecret")){
            ConclaveJSONClient json = new ConclaveJSONClient();
            json.buildJSONObject("topSecretMode",secretMode);
            initiateRequest(json);
        }else {
            ConclaveJSONClient json = new ConclaveJSONClient();
            json.buildJSONObject("secretMode", secretMode);
            initiateRequest(json);
        }
    }

    /**
     *Whether the user gets notifications for this conversation or not
     */
    public void updateNotifications(boolean mute){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_MUTE, mute);
        initiateRequest(json);
    }

    /**
     *       Will update the conversation name
     */
    public void updateName(String name){
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("name",name);
        initiateRequest(json);
    }

    private void initiateRequest(ConclaveJSONClient json){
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
                ConversationUpdate.this.success();
            }

            /**
             * execute failureCallback inside HTTPBaseCallback
             */
            public void failureCallback(CurlHTTPResponseObject response) {
                ConversationUpdate.this.error(response.getServerProvidedErrorMsg());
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
     * final error message if fails will return its here
     */
    public abstract void error(String errorMessage);
    /**
     * called when the request succeeds
     */
    public abstract void success();
}
