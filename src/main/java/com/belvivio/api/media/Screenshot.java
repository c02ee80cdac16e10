package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

public abstract class Screenshot implements BaseJSONParser {
    private static final String method = "POST";
    private static final String requestURL ="/v2/media/ARG/screenshot/";

    private CurlHTTPRequestObject request;


    public Screenshot(String contentID) {
        String requestURLMod = requestURL.replace("ARG", contentID);

        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        setCallback();
        executeRequest();
    }

    public abstract void success( boolean ownerNotified);

    public abstract void error(String errorMessage);

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((boolean) getObject());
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
     * method for parsing the response that the server sent back. this method changes based
     * on the API call and its specific response
     *
     * @param response
     * @return true if the json was successfully parsed, false if not
     * @throws org.json.JSONException
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        if (response.getResponseJSONObject() == null) {
            return false;
        } else {
            request.getCallback().setObject( response.getResponseJSONObject().getBoolean("ownerNotified"));
            return true;
        }
    }
}
