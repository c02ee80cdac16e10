package com.belvivio.api.channel;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;

/**
 * The DeleteChannel class invokes the Conclave API for deleting a channel.
 */
public abstract class DeleteChannel implements BaseJSONParser {
    private static final String requestURL = "/v2/channel/ARG/";
    private final String method = "DELETE";

    private CurlHTTPRequestObject request;

    /**
     * @param channelID The ID of the channel to be deleted. If empty, no request is sent.
     */
    public DeleteChannel(String channelID) {
        if(!MiscUtils.isEmpty(channelID)) {
            String requestURLMod = requestURL.replace("ARG", channelID);
            request = new CurlHTTPRequestObject(requestURLMod, method, this);
            setCallback();
            executeRequest();
        }
    }

    /**
     * success() is called if the channel was deleted, error(...) is called
     * if the channel was not deleted successfully.
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                DeleteChannel.this.success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                DeleteChannel.this.error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true;
    }

    public abstract void success();

    public abstract void error(String error);
}
