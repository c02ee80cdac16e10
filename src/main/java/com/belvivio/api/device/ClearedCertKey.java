/*
 * Posts a device certificate and a temporary session ID to a user's sudo-clearedcertkey endpoint
 * and returns the server's devi value as decoded bytes. The constructor builds the JSON body,
 * attaches the callback and submits the request. parseJSON Base64-decodes the devi field into a
 * ClearedCertKeyResponse and stores it on the callback. successCallback then passes it to success,
 * while a failure passes the server's message to error.
 */
package com.belvivio.api.device;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ClearedCertKey implements BaseJSONParser
{
	private final String KEY_DEVICE_CERT = "devi";
	private final String KEY_T_SESSION_ID = "tsessionid";

	/**
	 * ARG is replaced by the username, so for "u1" the path becomes
	 * "/v2/user/u1/sudo-clearedcertkey/".
	 */
	private final static String requestURL = "/v2/user/ARG/sudo-clearedcertkey/";
	private final static String method = "POST";
	private CurlHTTPRequestObject request;

	public ClearedCertKey(String username, String deviceCert, String tsessionid)
	{
		String requestURLMod = requestURL.replace("ARG", username);
		request = new CurlHTTPRequestObject(requestURLMod, method, this);

		String body;
		ConclaveJSONClient json = new ConclaveJSONClient();
		json.buildJSONObject(KEY_DEVICE_CERT, deviceCert);
		json.buildJSONObject(KEY_T_SESSION_ID, tsessionid);
		body = json.getJSONObject().toString();
		request.setJSONRequestBody(body);

		setCallback();
		executeRequest();
	}

	private void setCallback()
	{
		request.setCallback(new HTTPBaseCallback()
		{
			@Override
			public void successCallback()
			{
				success((ClearedCertKeyResponse) getObject());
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

	@Override
	public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
	{
		// parseSuccess starts false, so both a null body and a decoding failure return false. A
		// missing devi key instead makes getString throw JSONException to the caller.
		boolean parseSuccess = false;
		JSONObject jsonResponse = response.getResponseJSONObject();
		if (jsonResponse != null)
		{
			String deviChallenge = jsonResponse.getString("devi");
			try
			{
				// Base64.decode throws IllegalArgumentException on malformed input. Catching it
				// here leaves no object on the callback and makes the method return false.
				ClearedCertKeyResponse clearedCertKeyResponse = new ClearedCertKeyResponse(deviChallenge);
				request.getCallback().setObject(clearedCertKeyResponse);
				parseSuccess = true;
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}

		return parseSuccess;
	}

	public abstract void success(ClearedCertKeyResponse clearedCertKeyResponse);

	public abstract void error(String message);

	public class ClearedCertKeyResponse
	{
		private byte[] deviChallenge;

		public ClearedCertKeyResponse(String devi_challenge) throws IllegalArgumentException
		{
			super();
			// Decoding happens in the constructor, so a malformed string fails before any instance
			// exists.
			this.deviChallenge = Base64.decode(devi_challenge, Base64.NO_WRAP);
		}

		public byte[] getDevi_challenge()
		{
			return deviChallenge;
		}

	}
}
