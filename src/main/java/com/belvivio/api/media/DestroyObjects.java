package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.models.ConclaveCollectionItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DestroyObjects implements BaseJSONParser {
    private CurlHTTPRequestObject request;
    private static final String requestURL = "/v2/media/ARG/destroyobjects/";
    private static final String method = "POST";
    private static final String KEY_CONTENT_IDS = "contentids";
    private static final String KEY_COLLECTION_IDS = "collectionids";

    public DestroyObjects(Set<ConclaveCollectionItem> conclaveCollectionItems) {
        Set<String> content = new HashSet<>();
        Set<String> folders = new HashSet<>();

        Iterator<ConclaveCollectionItem> itr = conclaveCollectionItems.iterator();
        while (itr.hasNext()) {
            ConclaveCollectionItem conclaveCollectionItem = itr.next();
            if (conclaveCollectionItem.isFolder())
                folders.add(conclaveCollectionItem.getItemID());
            else
                content.add(conclaveCollectionItem.getItemID());
        }

        createRequest(content, folders);
    }

    public DestroyObjects(ConclaveCollectionItem conclaveCollectionItem) {
        Set<String> content = new HashSet<>();
        Set<String> folders = new HashSet<>();

        if (conclaveCollectionItem.isFolder())
            folders.add(conclaveCollectionItem.getItemID());
        else
            content.add(conclaveCollectionItem.getItemID());

        createRequest(content, folders);
    }

    private void createRequest(Set<String> content, Set<String> folders) {
        String requestURLMod = DestroyObjects.requestURL.replace("ARG", SessionManager.getUserIDBasedOnSession());
        this.request = new CurlHTTPRequestObject(requestURLMod, DestroyObjects.method, this);

        // build JSON
        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_COLLECTION_IDS, new JSONArray(folders));
        json.buildJSONObject(KEY_CONTENT_IDS, new JSONArray(content));

        // add the JSON object to the request
        this.request.setJSONRequestBody(json.getJSONObject().toString());
        this.setCallback();
        this.executeRequest();
    }

    /**
     * Sets the appropriate callbacks which will determine what actions are taken when a request
     * outcome is determined.
     */
    private void setCallback() {
        this.request.setCallback(new HTTPBaseCallback() {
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

    /**
     * Executes the HTTP request
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(this.request);
    }

    /**
     * Turns the JSON encoded response body into an object which will be returned.
     * @param response response from the HTTP request
     * @return boolean indicating if JSON was successfully parsed
     * @throws JSONException if there is a problem parsing the JSON response body
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        boolean parsed;

        JSONObject jsonResponse = response.getResponseJSONObject();
        if (jsonResponse == null) {
            parsed = false;
        } else {
            long usedStorage = jsonResponse.getLong("usedstorage");
            this.request.getCallback().setObject(usedStorage);
            parsed = true;
        }

        return parsed;
    }

    /**
     * abstract callback methods which must be implemented by the caller to handle success and
     * failure cases for the request
     */
    public abstract void success();
    public abstract void error(String errorMsg);
}
