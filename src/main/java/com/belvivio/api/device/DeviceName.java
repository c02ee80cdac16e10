/*
 * Sends a PUT to a device's path with the new name in the name field of a JSON body. The
 * constructor builds the body, attaches the callback and submits the request. parseJSON reads
 * nothing, so success takes no arguments, and a failure passes the server's error message to
 * error.
 */
package com.belvivio.api.device;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;

/*
 * Change the name of the given device
 */

public abstract class DeviceName implements BaseJSONParser
{
	/**
	 * ARG is replaced by the device ID, not a username, so for "d7" the path becomes
	 * "/v2/device/d7/".
	 */
	private final static String requestURL = "/v2/device/ARG/";
	private final static String method = "PUT";

	private final static String KEY_DEVICE_NAME = "name";

	private CurlHTTPRequestObject request;

	public DeviceName(String deviceID, String newDeviceName)
	{
		String requestURLMod = requestURL.replace("ARG", deviceID);
		request = new CurlHTTPRequestObject(requestURLMod, method, this);

		String body;
		ConclaveJSONClient json = new ConclaveJSONClient();
		json.buildJSONObject(KEY_DEVICE_NAME, newDeviceName);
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
		// Always reports a successful parse without reading the response, because success carries
		// no result.
		return true;
	}

	public abstract void success();

	public abstract void error(String message);
}
