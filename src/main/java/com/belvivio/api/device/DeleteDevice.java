/*
 * Deletes a device in two steps: the constructor sends a DELETE at once, and if that fails, a
 * second DELETE is sent with a header built from the server's WWW-Authenticate value and the user
 * ID. Success on either attempt calls success(); only a failure of the second attempt calls
 * error() with the server's message.
 */
package com.belvivio.api.device;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeleteDevice implements BaseJSONParser
{
	/**
	 * ARG is replaced by the account ID, so account "42" yields "/v2/device/42/".
	 */
	private final static String requestURL = "/v2/device/ARG/";
	private final static String method = "DELETE";
	private CurlHTTPRequestObject request;
	private String userID;
	private String accountID;
	
	public DeleteDevice(String accountID, String userID)
	{
		this.accountID = accountID;
		this.userID = userID;
		String requestURLMod = requestURL.replace("ARG", accountID);
		request = new CurlHTTPRequestObject(requestURLMod, method, this);
		// The callback is attached before sending; true marks this as the first attempt, so a
		// failure triggers the retry.
		setCallback(true);
		executeRequest();
	}

	private void finishDeviceDelete(String requestHeader)
	{
		String requestURLMod = requestURL.replace("ARG", accountID);
		request = new CurlHTTPRequestObject(requestURLMod, method, this);
		request.addHeader(requestHeader);
		// false makes a failure here final, so there is never more than one retry.
		setCallback(false);
		ConclaveHTTPClient.getInstance().executeHTTPTask(request);
	}
	
	private void setCallback(final boolean initialCall)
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
				if (initialCall)
				{
					// answer the server's challenge with a crypt-cr header and retry
					finishDeviceDelete(MiscUtils.buildCryptCRHeader(response.getHeader("WWW-Authenticate"), userID));
				} else
				{
					error(response.getServerProvidedErrorMsg());
				}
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
		JSONObject jsonResponse = response.getResponseJSONObject();
		if (jsonResponse == null)
			return false;
		return true;
	}

	public abstract void success();

	public abstract void error(String message);
}
