/*
 * Constructing an instance attaches the callback and submits the request immediately, with no body
 * and no parameters. The subclass's success runs when the request succeeds. Otherwise error
 * receives the server-provided error message.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

/**
 * Sends a DELETE request to the media trash endpoint.
 */
public abstract class TrashCan implements BaseJSONParser {
    private static final String method = "DELETE";
    private static final String requestURL = "/v2/media/trash/";

    private CurlHTTPRequestObject request;


    public TrashCan() {
        request = new CurlHTTPRequestObject(requestURL, method, this);
        setCallback();
        executeRequest();
    }

    public abstract void success();

    public abstract void error(String errorMessage);

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * @param response
     * @return true if the json was successfully parsed, false if not
     * @throws org.json.JSONException
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        // Only the presence of a JSON body is checked. Its content is ignored and nothing is
        // stored on the callback, so success receives no data.
        if (response.getResponseJSONObject() == null) {
            return false;
        } else {
            return true;
        }
    }
}
