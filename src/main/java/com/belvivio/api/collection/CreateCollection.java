package com.belvivio.api.collection;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CreateCollection implements BaseJSONParser {

    private final static String requestURL = "/v2/media/createcollection/";
    private static final String method = "POST";
    private CurlHTTPRequestObject request;

    private static final String KEY_PARENT_COLLECTION = "parent_id";
    private static final String KEY_COLLECTION_NAME = "name";

    /**
     * Send a POST request to create a collection within the respective user's media collection hierarchy
     *
     * @param parentCollectionID The parent collection ID in which this collection should be put into
     * @param collectionName The name of the collection to be created
     */
    public CreateCollection(String parentCollectionID, String collectionName) {
        this.request = new CurlHTTPRequestObject(requestURL, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_PARENT_COLLECTION, parentCollectionID);
        json.buildJSONObject(KEY_COLLECTION_NAME, collectionName);
        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    public abstract void success(String collectionID);
    public abstract void error(String error);

    private void setCallback() {
        this.request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success((String) this.getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject responseObject) {
                error(responseObject.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject responseObject) throws JSONException {
        JSONObject responseJSON = responseObject.getResponseJSONObject();
        boolean parsed = responseJSON != null;
        if(parsed) {
            // get the collection ID of the created collection so it can be passed back
            String collectionID = responseJSON.getString("id");

            // attach collectionID object to the callback
            this.request.getCallback().setObject(collectionID);
        }
        return parsed;
    }
}
