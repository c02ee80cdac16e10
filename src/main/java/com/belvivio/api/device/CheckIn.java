/*
 * Performs a sudo check-in for a user. It posts a security pad, a device nickname and a fixed uniq
 * value, then parses the reply into a CheckinResponseObject. The constructor builds the body,
 * attaches the callback and submits the request, in that order. parseJSON stores the parsed object
 * on the request's callback, and successCallback reads it back through getObject to call success.
 * A failure passes the server's error message to error.
 */
package com.belvivio.api.device;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CheckIn implements BaseJSONParser
{
	private final static String KEY_SECPAD = "secpad";
	private final static String KEY_NICKNAME = "nickname";
	private final static String KEY_UNIQ = "uniq";

	/**
	 * ARG is replaced by the username, so for "u1" the path becomes "/v2/user/u1/sudo-checkin/".
	 */
	private final static String requestURL = "/v2/user/ARG/sudo-checkin/";
	private final static String method = "POST";
	private CurlHTTPRequestObject request;

	public CheckIn(String username, String secpad, String nickname)
	{
		String requestURLMod = requestURL.replace("ARG", username);
		request = new CurlHTTPRequestObject(requestURLMod, method, this);

		String body;
		ConclaveJSONClient json = new ConclaveJSONClient();

		json.buildJSONObject(KEY_SECPAD, secpad);
		json.buildJSONObject(KEY_NICKNAME, nickname);
		// The uniq value is a fixed literal, so every check-in sends the same value whoever the
		// caller is.
		json.buildJSONObject(KEY_UNIQ, "+7e1v0yjSO7uv4zDZgcShZpaH78Y6DIXpXziA/tR1cI=");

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
				// The cast depends on parseJSON having stored a CheckinResponseObject on this
				// callback.
				success((CheckinResponseObject) getObject());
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
		JSONObject jsonResponse = response.getResponseJSONObject();
		// A missing JSON body returns false here instead of throwing, unlike
		// AccountDetails.parseJSON.
		if (jsonResponse == null)
			return false;
		// Each getString throws JSONException when its key is absent. A single missing field
		// therefore aborts parsing before any object is stored on the callback.
		String temporarySessionID = jsonResponse.getString("tsessionid");
		// The certificate strings become bytes through String.getBytes, which uses the platform
		// default charset. No other transformation is applied.
		byte[] rootCertificate = jsonResponse.getString("root").getBytes();
		byte[] signingCertificateOldDevice = jsonResponse.getString("sign").getBytes();
		byte[] mediaCertificate = jsonResponse.getString("media").getBytes();
		String accountID = jsonResponse.getString("accountid");
		String signingID = jsonResponse.getString("accountid");
		String firstname = jsonResponse.getString("firstname");
		String lastname = jsonResponse.getString("lastname");
		String userID = jsonResponse.getString("userid");

		// The constructor's arguments are matched by position and follow a different order from
		// the parse steps above. Keep the certificates and IDs aligned when editing.
		CheckinResponseObject checkinResponseObject = new CheckinResponseObject(firstname, lastname, userID,
				temporarySessionID, signingCertificateOldDevice, mediaCertificate,
				signingID, rootCertificate, accountID);
		request.getCallback().setObject(checkinResponseObject);

		return true;
	}

	public abstract void success(CheckinResponseObject checkinResponseObject);

	public abstract void error(String message);

	/**
	 * Holds the parsed check-in fields. The getters return the byte arrays themselves, not copies,
	 * so a caller's changes show through.
	 */
	public class CheckinResponseObject
	{
		private String firstname;
		private String lastname;
		private String userID;
		private String tsessionid;
		private byte[] signingCertificateOldDevice;
		private byte[] mediaCertificate;
		private String signingID;
		private byte[] rootCertificate;
		private String accountID;

		public CheckinResponseObject(String firstname, String lastname, String userID, String tsessionid,
		                             byte[] signingCertificateOldDevice, byte[] mediaCertificate,
		                             String signingID, byte[] rootCertificate, String accountID)
		{
			super();
			this.firstname = firstname;
			this.lastname = lastname;
			this.userID = userID;
			this.tsessionid = tsessionid;
			this.signingCertificateOldDevice = signingCertificateOldDevice;
			this.mediaCertificate = mediaCertificate;
			this.signingID = signingID;
			this.rootCertificate = rootCertificate;
			this.accountID = accountID;
		}

		public String getFirstname()
		{
			return firstname;
		}

		public String getLastname()
		{
			return lastname;
		}

		public String getUserID()
		{
			return userID;
		}

		public String getTsessionid()
		{
			return tsessionid;
		}

		public byte[] getSigningCertificateOldDevice()
		{
			return signingCertificateOldDevice;
		}

		public byte[] getMediaCertificate()
		{
			return mediaCertificate;
		}

		public String getSigningID()
		{
			return signingID;
		}

		public byte[] getRootCertificate()
		{
			return rootCertificate;
		}

		public String getAccountID()
		{
			return accountID;
		}
	}
}
