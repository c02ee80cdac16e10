/*
 * Fetches a media item's version history over HTTP and hands it to a subclass as a map from time
 * to version id. The constructor builds a GET request for the item's path, attaches a callback and
 * submits it at once. parseJSON stores the parsed map on the request's callback, where
 * successCallback reads it back and passes it to success. On failure, error receives the server's
 * message.
 */
package com.belvivio.api.media;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class VersionHistory implements BaseJSONParser {
	
	private static final String requestURL = "/v2/media/ARG/versionhistory/";
	private static final String method = "GET";
	
	private CurlHTTPRequestObject request;
	
	public VersionHistory(String contentID) {
		// Fills the content id into the path template, so "abc" gives
		// "/v2/media/abc/versionhistory/".
		String requestURLMod = requestURL.replace("ARG", contentID);
		this.request = new CurlHTTPRequestObject(requestURLMod, method, this);
		// The callback is attached before the request is submitted, so the response has a handler
		// when it arrives.
		setCallback();
		executeRequest();
	}
	
	private void setCallback() {
		this.request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
            	// The cast relies on parseJSON storing the version map as the callback's object.
            	success((LinkedHashMap<Long, String>) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
	}
		
	private void executeRequest() {
		ConclaveHTTPClient.getInstance().executeHTTPTask(this.request);
	}
	
	public abstract void success(LinkedHashMap<Long, String> versions);
	
	public abstract void error(String errorMessage);
	
	
	@Override
	public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
		final JSONObject jsonResponse = response.getResponseJSONObject();
		if (jsonResponse == null) 
			return false;
		VersionHistoryResponse versionHistoryResponse = new VersionHistoryResponse();
		
		// If "body" is missing or is not an array, the map stays empty, and parsing still reports
		// success.
		JSONArray captureArray = jsonResponse.optJSONArray("body");
		
		if (captureArray != null) {
			for (int i = 0; i < captureArray.length(); i++) { 
				try {
					JSONObject version =  captureArray.getJSONObject(i);
					// An entry without a readable time or id is skipped by the catch. A repeated
					// time replaces the earlier id but keeps the map position of the first entry.
					versionHistoryResponse.addVersion(version.getLong("time"), version.getString("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		this.request.getCallback().setObject(versionHistoryResponse.getVersions());
		
		return true;
	}



	public class VersionHistoryResponse {
		
		private LinkedHashMap<Long, String> versions = new LinkedHashMap<Long, String>();
		
		public VersionHistoryResponse() {
			
		}
		
		public void addVersion(long time, String id) {
			this.versions.put(time, id);
		}
		
		public LinkedHashMap<Long, String> getVersions() {
			return this.versions;
		}
		
	}

}
