/*
 * Fetches one user's account profile with a GET request and passes the parsed result to subclass
 * hooks. Creating an instance starts the call: the constructor builds the request, attaches a
 * callback and submits it to the shared HTTP client. The request is given this object as its JSON
 * parser. parseJSON turns the response into an AccountDetailsResponseObject and stores it on the
 * request's callback. The callback's successCallback reads it back through getObject and passes it
 * to success, while a failure sends the server's error message to error.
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

public abstract class AccountDetails implements BaseJSONParser
{
	/**
	 * ARG is replaced by the user ID, so for userID "42" the path becomes "/v2/users/42/".
	 */
	private final static String requestURL = "/v2/users/ARG/";
	private final static String method = "GET";

	private CurlHTTPRequestObject request;

	/**
	 * The callback is attached before the request is submitted because both parseJSON and the
	 * success path reach it through request.getCallback().
	 */
	public AccountDetails(String userID)
	{
		// String.replace swaps every occurrence of ARG. A null userID throws NullPointerException
		// here, before any request exists.
		String requestURLMod = requestURL.replace("ARG", userID);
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
				// The cast depends on parseJSON having stored an AccountDetailsResponseObject on
				// this same callback through setObject.
				success((AccountDetailsResponseObject) getObject());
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
		// A missing JSON body is reported by throwing JSONException rather than by returning
		// false.
		if (jsonResponse == null)
		    throw new JSONException("/v2/user/ response was null");

		// optString and optBoolean never throw for a missing key: an absent string becomes "" and
		// an absent boolean becomes false. A sparse response therefore still yields a fully built
		// object.
		String email = jsonResponse.optString("email");
		String phoneNumber = jsonResponse.optString("phone_number");
		String altEmail = "";
		// The alternate address arrives nested in an object under its body field. If that value is
		// missing or is not an object, optJSONObject returns null and altEmail stays "".
		if (jsonResponse.optJSONObject("alternate_email_address") != null)
			altEmail = jsonResponse.optJSONObject("alternate_email_address").optString("body");

		String firstName = jsonResponse.optString("firstname");
		String lastName = jsonResponse.optString("lastname");
		String username = jsonResponse.optString("username");
		boolean isPublic = jsonResponse.optBoolean("is_public");
		boolean hasKeyBundle = jsonResponse.optBoolean("has_key_bundle");
		boolean hasSecurityQA = jsonResponse.optBoolean("hasSecurityQuestions");
		boolean hasPasswordBackup = jsonResponse.optBoolean("has_password");
		boolean isContact = jsonResponse.optBoolean("is_ally");
		String orgName = jsonResponse.optString("orgName");
		String orgID = jsonResponse.optString("orgId");
		String rootCert = jsonResponse.optString("rootCert");
		String signingCert = jsonResponse.optString("signingCert");
		String mediaCert = jsonResponse.optString("mediaCert");

		AccountDetailsResponseObject accountDetailsResponseObject =
								new AccountDetailsResponseObject(phoneNumber, email, altEmail,
								firstName, lastName, username, isPublic, hasKeyBundle, hasSecurityQA,
								hasPasswordBackup, isContact, orgID, orgName, rootCert, signingCert, mediaCert);

		// The avatar is set only when MiscUtils.isEmpty reports the value as non-empty. Otherwise
		// avatarUrl keeps its default of null, so callers may see null rather than "".
		String avatar = jsonResponse.optString("avatarUrl");
		if (!MiscUtils.isEmpty(avatar))
			accountDetailsResponseObject.setAvatarUrl(jsonResponse.getString("avatarUrl"));

		// Storing the result on the callback is how it reaches successCallback, which reads it
		// back with getObject.
		request.getCallback().setObject(accountDetailsResponseObject);

		return true;
	}

	public abstract void success(AccountDetailsResponseObject accountDetailsResponseObject);

	public abstract void error(String errorMessage);

	/**
	 * This is a non-static inner class, so every instance is tied to an enclosing AccountDetails.
	 * Its fields are fixed at construction, except the avatar URL, which is set afterwards.
	 */
	public class AccountDetailsResponseObject
	{
		private String phoneNumber;
		private String email;
		private String alternateEmailAddress;
		private String firstName;
		private String lastName;
		private String username;
		private String avatarUrl;
		private boolean isPublic;
		private boolean hasKeyBundle;
		private boolean hasSecurityQA;
		private boolean hasPasswordBackup;
		private boolean isContact;

		private String orgID;
		private String orgName;
		private String rootCert;
		private String signingCert;
		private String mediaCert;

		/**
		 * Fields are matched by position. orgID comes before orgName here, and parseJSON passes
		 * them in that same order, so keep both in step when editing.
		 */
		public AccountDetailsResponseObject(String phoneNumber, String email, String alternateEmailAddress,
                                            String firstName, String lastName, String username, boolean isPublic,
                                            boolean hasKeyBundle, boolean hasSecurityQA, boolean hasPasswordBackup,
                                            boolean isContact, String orgID, String orgName, String rootCert,
                                            String signingCert, String mediaCert)
		{
			super();
			this.phoneNumber = phoneNumber;
			this.email = email;
			this.alternateEmailAddress = alternateEmailAddress;
			this.firstName = firstName;
			this.lastName = lastName;
			this.username = username;
			this.isPublic = isPublic;
			this.hasKeyBundle = hasKeyBundle;
			this.hasSecurityQA = hasSecurityQA;
			this.hasPasswordBackup = hasPasswordBackup;
			this.isContact = isContact;
			this.orgID = orgID;
			this.orgName = orgName;
			this.rootCert = rootCert;
			this.signingCert = signingCert;
			this.mediaCert = mediaCert;
		}

		public String getUsername()
		{
			return username;
		}

		public String getFirstName()
		{
			return firstName;
		}

		public String getLastName()
		{
			return lastName;
		}

		public String getEmail()
		{
			return email;
		}

		public String getPhoneNumber()
		{
			return phoneNumber;
		}

		public String getAlternateEmailAddress()
		{
			return alternateEmailAddress;
		}

		public boolean getIsPublic()
		{
			return isPublic;
		}

		public boolean hasKeyBundle()
		{
			return hasKeyBundle;
		}

		public boolean hasPasswordBackup()
		{
			return hasPasswordBackup;
		}

		public boolean hasSecurityQA()
		{
			return hasSecurityQA;
		}

		public boolean getIsContact()
		{
			return isContact;
		}

		public String getOrgID()
		{
			return orgID;
		}

		public String getOrgName()
		{
			return orgName;
		}

		public String getRootCert()
		{
			return rootCert;
		}

		public String getSigningCert()
		{
			return signingCert;
		}

		public String getMediaCert()
		{
			return mediaCert;
		}

		public void setAvatarUrl(String avatarUrl)
		{
			this.avatarUrl = avatarUrl;
		}

		public String getAvatarUrl()
		{
			return avatarUrl;
		}
	}
}
