/*
 * Sends a POST to a user's sudo-challenges endpoint with a device signature and a temporary
 * session ID, and reports only success or failure. The constructor builds the JSON body, attaches
 * the callback and submits the request, in that order. parseJSON ignores the response body, so
 * success receives no data, and a failure passes the server's error message to error.
 */
package com.belvivio.api.device;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

public abstract class Challenges implements BaseJSONParser
{
	/**
	 * ARG is replaced by the username, so for "u1" the path becomes
	 * "/v2/user/u1/sudo-challenges/".
	 */
	private final static String requestURL = "/v2/user/ARG/sudo-challenges/";
	private final static String method = "POST";
	private final static String KEY_T_SESSION_ID = "tsessionid";
	private final static String KEY_DEVICE_SIG = "devi";

	private CurlHTTPRequestObject request;

	public Challenges(String username, byte[] device_sig, String tsessionid)
	{
		String requestURLMod = requestURL.replace("ARG", username);
		request = new CurlHTTPRequestObject(requestURLMod, method, this);

		String body;
		ConclaveJSONClient json = new ConclaveJSONClient();
		// The body has two keys: devi holds the signature bytes and tsessionid holds the session
		// ID. It is turned into a string before it is set on the request.
		json.buildJSONObject(KEY_DEVICE_SIG, device_sig);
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

	@Override
	public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException
	{
		// Reads nothing and always reports a successful parse, since success carries no result.
		return true;
	}

	public abstract void success();

	public abstract void error(String message);
}
