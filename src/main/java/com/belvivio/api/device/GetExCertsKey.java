/*
 * Fetches a device certificate and three encrypted keys for a user with a GET request. The
 * temporary session ID travels in the query string. The constructor builds the URL, attaches the
 * callback and submits the request. parseJSON reads the four fields, decodes them into a
 * GetExCertsKeyResponse and stores it on the callback, from which successCallback passes it to
 * success.
 */
package com.belvivio.api.device;

import android.util.Base64;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GetExCertsKey implements BaseJSONParser
{
	private final static String requestURL = "/v2/user/ARG/sudo-excertskey/";
	private final static String method = "GET";
	private CurlHTTPRequestObject request;
	private final static String DEVICE_CERTIFICATE = "devi";
	private final static String ENCRYPTED_SIGNING_KEY = "sec_skey";
	private final static String ENCRYPTED_MEDIA_KEY = "sec_mkey";
	private final static String ENCRYPTED_ROOT_KEY = "sec_rkey";

	public GetExCertsKey(String username, String tsessionID)
	{
		String requestURLMod = requestURL.replace("ARG", username);
		// The session ID is appended directly as a query parameter. For username "u1" and session
		// "s9", the URL becomes "/v2/user/u1/sudo-excertskey/?tsessionid=s9".
		requestURLMod += "?tsessionid=" + tsessionID;
		request = new CurlHTTPRequestObject(requestURLMod, method, this);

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
				success((GetExCertsKeyResponse) getObject());
			}

			@Override
			public void failureCallback(CurlHTTPResponseObject response)
			{
				// Passes the HTTP status code along with the server's message. That is why error
				// takes two arguments here, unlike the other requests in this package.
				error(response.getServerProvidedErrorMsg(), response.getHttpResponseCode());
			}
		});
	}

	private void executeRequest()
	{
		ConclaveHTTPClient.getInstance().executeHTTPTask(request);
	}

	@Override
	public boolean parseJSON(CurlHTTPResponseObject jsonResponse) throws JSONException
	{
		boolean parseSuccess;
		JSONObject jsonObject = jsonResponse.getResponseJSONObject();

		// A null body yields false. If any of the four keys is missing, getString throws
		// JSONException, and the callback gets no object.
		if (jsonObject == null)
			parseSuccess = false;
		else
		{
			String devi = jsonObject.getString("devi");
			String sKey = jsonObject.getString("sec_skey");
			String mKey = jsonObject.getString("sec_mkey");
			String rKey = jsonObject.getString("sec_rkey");
			// Only the IllegalArgumentException from Base64 decoding is caught, which turns
			// malformed key text into a false return.
			try
			{
				GetExCertsKeyResponse getExCertsKeyResponse = new GetExCertsKeyResponse(devi, sKey, mKey, rKey);
				request.getCallback().setObject(getExCertsKeyResponse);
				parseSuccess = true;
			} catch (IllegalArgumentException e)
			{
				parseSuccess = false;
				e.printStackTrace();
			}
		}

		return parseSuccess;
	}

	public abstract void success(GetExCertsKeyResponse getExCertsKeyResponse);

	public abstract void error(String message, int httpResponseCode);

	public class GetExCertsKeyResponse
	{
		private byte[] deviceCertificate;
		private byte[] encryptedSigningKey;
		private byte[] encryptedMediaKey;
		private byte[] encryptedRootKey;

		public GetExCertsKeyResponse(String deviceCertificate, String encryptedSigningKey,
		                      String encryptedMediaKey, String encryptedRootKey) throws IllegalArgumentException
		{
			// The device certificate keeps the raw string's bytes in the platform default charset,
			// while the three keys are Base64-decoded. Because of the decode order, a malformed
			// root key fails before the media and signing keys are tried.
			this.deviceCertificate = deviceCertificate.getBytes();
			this.encryptedRootKey = Base64.decode(encryptedRootKey, Base64.NO_WRAP);
			this.encryptedMediaKey = Base64.decode(encryptedMediaKey, Base64.NO_WRAP);
			this.encryptedSigningKey = Base64.decode(encryptedSigningKey, Base64.NO_WRAP);
		}

		public byte[] getDeviceCertificate()
		{
			return deviceCertificate;
		}

		public byte[] getEncryptedMediaKey()
		{
			return encryptedMediaKey;
		}

		public byte[] getEncryptedRootKey()
		{
			return encryptedRootKey;
		}

		public byte[] getEncryptedSigningKey()
		{
			return encryptedSigningKey;
		}
	}
}
