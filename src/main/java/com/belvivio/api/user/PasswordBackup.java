/*
 * Backs up, fetches or updates a password backup at /v2/password/, with the HTTP method given to
 * the constructor choosing the action. GET sends the username and secret as query parameters and
 * reads back the secure password and security questions. POST uploads the secure password with an
 * optional list of questions, and PUT sends an email address. The constructor builds and sends the
 * request at once. If that request fails while initialCall is still true, the failure callback
 * builds a challenge-response header from the WWW-Authenticate header and the session's user ID,
 * then resends through finishPasswordAction.
 */
package com.belvivio.api.user;

import android.net.Uri;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PasswordBackup implements BaseJSONParser {

    private String requestURL = "/v2/password/";
    private String method;
    /**
     * Decides whether a failure triggers a signed retry. It starts true and is cleared for GET,
     * for a non-empty email and before the retry itself, so each instance retries at most once.
     */
    private boolean initialCall = true;
    private List<String> questions;
    private String securePassword;

    private String SECURITY_QUESTIONS = "securityQuestions";
    private String SECURE_PASSWORD = "securePassword";
    private String EMAIL = "email";

    private CurlHTTPRequestObject request;

    public PasswordBackup(String method, List<String> questions, String securePassword, String email, String username, String secret) {
        this.method = method;
        this.questions = questions;
        this.securePassword = securePassword;

        // Any non-empty email turns off the retry, so, for example, a failed PUT with an email
        // goes straight to error.
        if (email != null && email.length() > 0) {
            this.initialCall = false;
        }

        // Built with the bare URL. GET replaces this request once the query string has been
        // appended.
        request = new CurlHTTPRequestObject(requestURL, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();

        if (method.equals("GET")) { // used to retrieve security questions
            initialCall = false;
            // requestURL keeps this query, so any later request built by this object reuses it.
            requestURL += "?username=" + Uri.encode(username) + "&secret=" + Uri.encode(secret); // need to append username query and secret query
            request = new CurlHTTPRequestObject(requestURL, method, this);

        } else if (method.equals("POST")) { // used to send security questions with password backup
            // A null or empty list leaves the securityQuestions key out of the body entirely
            // rather than sending an empty array.
            if (questions != null && questions.size() > 0) { // make sure it isn't an empty list

                // construct array
                JSONArray answersArray = new JSONArray();
                for (String question : questions) {
                    answersArray.put(question);
                }
                json.buildJSONObject(SECURITY_QUESTIONS, answersArray);
            }

            // construct secure password
            json.buildJSONObject(SECURE_PASSWORD, securePassword);

            // add constructed json to request
            request.setJSONRequestBody(json.getJSONObject().toString());
        } else if (method.equals("PUT")) { // sends the email address
            json.buildJSONObject(EMAIL, email);
            request.setJSONRequestBody(json.getJSONObject().toString());

        }

        setCallback();
        executeRequest();
    }

    /**
     * repeats the request with the challenge-response header
     * @param signedResponse signed challenge-response header
     */
    private void finishPasswordAction(String signedResponse) {
        // Cleared first so that a failure of this retry reaches error instead of starting another
        // retry.
        initialCall = false;

        request = new CurlHTTPRequestObject(requestURL, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();

        // Only POST rebuilds its body on the retry. The challenge-response header below is added
        // whatever the method.
        if (method.equals("POST")) {
            if (questions != null && questions.size() > 0) {

                // construct array
                JSONArray answersArray = new JSONArray();
                for (String question : questions) {
                    answersArray.put(question);
                }
                json.buildJSONObject(SECURITY_QUESTIONS, answersArray);
            }

            // construct secure password
            json.buildJSONObject(SECURE_PASSWORD, securePassword);

            // add constructed json to request
            request.setJSONRequestBody(json.getJSONObject().toString());
        }
        request.addHeader(signedResponse);

        setCallback();
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                PasswordBackup.this.success((PasswordBackupResponse) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                // Reads the field at failure time rather than a captured value, so the clear done
                // in finishPasswordAction stops a second retry.
                if (PasswordBackup.this.initialCall) { // retry once with a challenge-response header
                    PasswordBackup.this.finishPasswordAction(MiscUtils.buildCryptCRHeader(response.getHeader("WWW-Authenticate"), SessionManager.getUserIDBasedOnSession()));
                } else {
                    // The subclass receives only the server's error message, not the whole
                    // response.
                    PasswordBackup.this.error(response.getServerProvidedErrorMsg());
                }
            }
        });
    }

    /**
     * execute request
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        // A response without a JSON object counts as a parse failure.
        if (jsonResponse == null) {
            return false;

        } else {
            // Only GET sets a result object. For POST and PUT, nothing is set here before success
            // runs.
            if (method.equals("GET")) { // save the questions onto an array and set the object for callback
                ArrayList<String> questionsList = new ArrayList<>();
                JSONArray body = jsonResponse.getJSONArray("securityQuestions");

                for (int i = 0; i < body.length(); i++) {
                    questionsList.add(body.getString(i));
                }

                // getString throws JSONException if securePassword is absent, so a GET response
                // must carry both keys.
                String secPassword = jsonResponse.getString("securePassword");
                request.getCallback().setObject(new PasswordBackupResponse(secPassword, questionsList));
            }
        }

        return true;
    }

    public abstract void success(PasswordBackupResponse response);

    public abstract void error(String errorMsg);

    /**
     * Carries the GET result, the secure password and the question list in server order, to
     * success.
     */
    public class PasswordBackupResponse {
        private String secPassword;
        private ArrayList<String> questions = new ArrayList<>();

        public PasswordBackupResponse(String secPassword, ArrayList<String> questions) {
            this.secPassword = secPassword;
            this.questions = questions;
        }

        public String getSecPassword() { return secPassword; }

        public ArrayList<String> getQuestions() { return questions; }
    }
}
