/*
 * Sends PUT or DELETE requests that change one message in a conversation or channel, and reports
 * the outcome to the subclass through its success() and error() implementations. The constructor
 * fills the ids into a path template and builds a single PUT request object. Each public action
 * then puts a one-key JSON body on that request, attaches a callback and hands it to the shared
 * HTTP client singleton. The callback forwards the result to success(), or passes the server's
 * error message to error(). parseJSON only checks whether the response carried a JSON object.
 */
package com.belvivio.api.message;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageUpdate implements BaseJSONParser {
    /**
     * The placeholders are filled by plain string replacement in the constructor; for example, ids
     * "c1" and "m2" give "/v2/conversation/c1/message/m2/".
     */
    private final String requestURL = "/v2/conversation/CONV_ID/message/MSG_ID/";
    private final String channelURL = "/v2/channel/CHAN_ID/message/MSG_ID/";

    private String method = "PUT";
    private CurlHTTPRequestObject request;
    private String requestURLMod;

    public MessageUpdate(String conversationID, String messageID, Boolean... isChannel)
    {

        // If the conversation ID or the message ID is empty according to MiscUtils.isEmpty,
        // construction stops here, so requestURLMod and request stay null for every later action.
        if(MiscUtils.isEmpty(requestURL) || MiscUtils.isEmpty(conversationID) || MiscUtils.isEmpty(messageID))
        {
            return;
        }

        // Only the first isChannel value is read: leaving it out or passing false picks the
        // conversation path, and true picks the channel path, with conversationID standing in for
        // CHAN_ID.
        if(isChannel.length > 0 && isChannel[0])
        {
            requestURLMod = channelURL.replace("CHAN_ID", conversationID).replace("MSG_ID", messageID);
        }
        else
        {
            requestURLMod = requestURL.replace("CONV_ID", conversationID).replace("MSG_ID", messageID);
        }

        // This one PUT request object is shared, and each body-setting action places its body on
        // it before sending.
        this.request = new CurlHTTPRequestObject(requestURLMod, method, this);
    }

    public void unshareMessage()
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        // The body is always {"unshare": true}, because this method takes no flag, unlike
        // captureMessage.
        json.buildJSONObject("unshare", true);
        this.request.setJSONRequestBody(json.getJSONObject().toString());

        this.setCallback();
        this.executeRequest();
    }

    public void captureMessage(boolean capture)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("capture", capture);
        this.request.setJSONRequestBody(json.getJSONObject().toString());

        this.setCallback();
        this.executeRequest();
    }

    /** Objective: Assigns DELETE method to request and sets callbacks; deletes the message.
     *
     */
    public void deleteMessage()
    {
        // This swaps the shared PUT request for a body-less DELETE to the same path, and the field
        // keeps the DELETE object for any later action on this instance.
        request = new CurlHTTPRequestObject(requestURLMod, "DELETE", this);
        this.setCallback();
        this.executeRequest();
    }

    public void markAsRead()
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("read", true);
        request.setJSONRequestBody(json.getJSONObject().toString());

        this.setCallback();
        this.executeRequest();
    }

    public void markAsSecret(boolean markAsSecret)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("secret", markAsSecret);
        request.setJSONRequestBody(json.getJSONObject().toString());

        this.setCallback();
        this.executeRequest();
    }

    public void markAsTopSecret(boolean markAsTopSecret)
    {
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject("topSecret", markAsTopSecret);
        request.setJSONRequestBody(json.getJSONObject().toString());

        this.setCallback();
        this.executeRequest();
    }

    private void setCallback()
    {
        // The anonymous callback closes over this instance, so the outcome reaches the subclass's
        // success() or error(), the latter with the server-provided message.
        this.request.setCallback(new HTTPBaseCallback() {

            @Override
            public void successCallback()
            {
                 success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject errorResponse)
            {
                error(errorResponse.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public abstract void success();
    public abstract void error(String errorMessage);

    /**
     * Returns true whenever the response held a parsed JSON object, without reading any of its
     * fields.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject)
            throws JSONException
    {
        JSONObject responseJSON = responseObject.getResponseJSONObject();
        return (responseJSON != null);
    }
}
