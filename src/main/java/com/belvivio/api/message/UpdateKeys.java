/*
 * Posts new per-user encrypted conversation keys for one conversation, sending the request as soon
 * as the object is constructed. The constructor builds the path and an "entities" JSON body that
 * maps each user ID to its key bytes, attaches a callback and submits the request through the
 * shared HTTP client. parseJSON reads the "conv_id" string from the response and stores it on the
 * request's callback. The callback reports the outcome to the subclass through success() or
 * error().
 */
package com.belvivio.api.message;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateKeys implements BaseJSONParser
{
    private final static String requestURL = "/v2/messages/ARG/updatekeys/";
    private final static String method = "POST";

    private CurlHTTPRequestObject request;

    public UpdateKeys(String convID, Map<String, byte[]> newUserList)
    {
        // convID replaces ARG; for example, "c1" gives "/v2/messages/c1/updatekeys/".
        final String requestURLMod = requestURL.replace("ARG", convID);
        this.request = new CurlHTTPRequestObject(requestURLMod, method, this);

        ConclaveJSONClient json = new ConclaveJSONClient();
        ConclaveJSONClient jsonInner = new ConclaveJSONClient();

        // Each map entry becomes one key of the inner object; for users "u1" and "u2", the inner
        // object holds both with their byte arrays, and it is then nested under "entities".
        for (String userID: newUserList.keySet())
        {
            byte[] encryptedConvoKey = newUserList.get(userID);
            jsonInner.buildJSONObject(userID, encryptedConvoKey);
        }

        json.buildJSONObject("entities", jsonInner.getJSONObject());
        request.setJSONRequestBody(json.getJSONObject().toString());

        // Sending happens inside the constructor, so creating an instance triggers the POST, and
        // success() or error() are the only places the result arrives.
        this.setCallback();
        this.executeRequest();
    }


    private void setCallback()
    {
        request.setCallback(new HTTPBaseCallback()
        {
            @Override
            public void successCallback()
            {
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response)
            {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    public abstract void success();
    public abstract void error(String errorMessage);

    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject)
            throws JSONException
    {
        JSONObject responseJSON = responseObject.getResponseJSONObject();
        boolean success = false;

        // With no JSON object in the response, the method returns false and leaves the callback
        // untouched.
        if (responseJSON != null)
        {
            // getString throws JSONException when "conv_id" is absent, so a JSON response without
            // it ends the parse with that exception.
            String conversationID = responseJSON.getString("conv_id");
            // Storing the ID on the request's callback makes it available outside this parse.
            request.getCallback().setObject(conversationID);

            success = true;
        }

        return success;
    }
}
