package com.belvivio.api.user;

import android.net.Uri;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The KeyBundle() API call is used to backup/update or retrieve the KeyBundle.
 * The KeyBundle contains the necessary keys to encrypt/decrypt Conclave messages.
 * These keys are ONLY stored on users' devices, if all their devices are lost the
 * KeyBundle can be backed up and retrieved, otherwise it will be lost forever.
 * It is recommended that you use the KeyBundle backup and recovery.
 */
public abstract class KeyBundle implements BaseJSONParser {

    /**
     * Body keys for POST: "securityQuestionsAnswers" carries question/answer pairs, while a GET
     * response is read from "securityQuestions" in parseJSON.
     */
    private static String SECURITY_QUESTIONS = "securityQuestionsAnswers";
    private static String KEY_BUNDLE = "keyBundle";

    /**
     * Not final because GET appends the query string to it, and finishBackupRequest reuses the
     * changed value so the retry hits the same URL.
     */
    private String requestURL = "/v2/key-bundle/";
    private String method;
    private CurlHTTPRequestObject request;
    private Map<String, String> securityQA;

    /**
     * With GET the security questions of the user are retrieved. With POST the key bundle is
     * backed up together with the given security questions and answers (an empty map sends an
     * empty array).
     * @param securityQA security questions mapped to their answers, used with POST
     * @param method "GET" or "POST"
     * @param sudo whether a failed request is retried once with a challenge-response header
     * @param username if method GET is being used, a username must be provided
     * @param secret if method GET is being used, a secret must be provided
     */
    public KeyBundle(Map<String, String> securityQA, String method, final boolean sudo, String username, String secret) {
        this.securityQA = securityQA;
        this.method = method;
        ConclaveJSONClient json = new ConclaveJSONClient();
        // This request is replaced for GET; any method other than GET or POST is sent as built
        // here, without a body.
        request = new CurlHTTPRequestObject(requestURL, method, this);

        if (method.equals("GET")) { // used to retrieve security questions
            // Uri.encode percent-escapes reserved characters, so an '&' or '=' in the username or
            // secret cannot split or add query parameters.
            requestURL += "?username=" + Uri.encode(username) + "&secret=" + Uri.encode(secret); // need to append username query and secret query
            request = new CurlHTTPRequestObject(requestURL, method, this);

        } else if (method.equals("POST")) { // used to send security questions/answers with key bundle

            // A null map and an empty map are handled alike: both send "securityQuestionsAnswers"
            // as [].
            if (securityQA != null && securityQA.size() > 0) { // make sure it isn't an empty hashmap
                Iterator<String> itr = securityQA.keySet().iterator();

                // construct array
                JSONArray answersArray = new JSONArray();
                while (itr.hasNext()) {
                    try {
                        String question = itr.next();
                        // Each entry becomes {"question": key, "answer": value}; the array follows
                        // the map's key iteration order.
                        JSONObject qaObject = new JSONObject().put("question", question).put("answer", securityQA.get(question));
                        answersArray.put(qaObject);
                    } catch (JSONException e) {
                        // A pair whose put throws is left out, and the remaining pairs are still
                        // sent.
                        e.printStackTrace();
                    }
                }
                json.buildJSONObject(SECURITY_QUESTIONS, answersArray);

            } else { // need to be able to send an empty json array
                json.buildJSONObject(SECURITY_QUESTIONS, new JSONArray());
            }

            // construct key backup
            String jsonKeyBundle = KeyRecovery.generateKeyBackup(KeyManager.getKeys(), SessionManager.getUsername());
            // The backup is built from the keys and username of the session current at the time
            // this runs.
            json.buildJSONObject(KEY_BUNDLE, jsonKeyBundle);

            // add constructed json to request
            request.setJSONRequestBody(json.getJSONObject().toString());
        }

        // With sudo true the first failure leads to one signed retry; with false a failure goes
        // straight to error.
        setCallback(sudo);
        executeRequest();
    }

    /**
     * repeats the request with the challenge-response header
     * @param cryptCRHeader signed challenge-response header
     */
    private void finishBackupRequest(String cryptCRHeader) {
        // A new request object carries the extra header and a callback that does not retry. The
        // body is rebuilt, so the key backup reflects the keys at retry time.
        request = new CurlHTTPRequestObject(requestURL, method, this);
        ConclaveJSONClient json = new ConclaveJSONClient();

        if (method.equals("POST")) {

            if (securityQA != null && securityQA.size() > 0) {
                Iterator<String> itr = securityQA.keySet().iterator();

                // construct array
                JSONArray answersArray = new JSONArray();
                while (itr.hasNext()) {
                    try {
                        String question = itr.next();
                        JSONObject qaObject = new JSONObject().put("question", question).put("answer", securityQA.get(question));
                        answersArray.put(qaObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                json.buildJSONObject(SECURITY_QUESTIONS, answersArray);

            } else { // need to be able to send an empty json array
                json.buildJSONObject(SECURITY_QUESTIONS, new JSONArray());
            }

            // construct key bundle
            String jsonKeyBundle = KeyRecovery.generateKeyBackup(KeyManager.getKeys(), SessionManager.getUsername());
            json.buildJSONObject(KEY_BUNDLE, jsonKeyBundle);

            request.setJSONRequestBody(json.getJSONObject().toString());
        }

        request.addHeader(cryptCRHeader);
        setCallback(false); // don't do another request after this one is called, NO INFINITE LOOPS!
        executeRequest();
    }

    private void setCallback(final boolean initialCall) {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // parseJSON sets the object only for GET, so a POST passes on whatever object the
                // callback already holds.
                KeyBundle.this.success((ArrayList<String>) getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                if (initialCall) { // we need to do a second request
                    // The challenge is taken from the failed response's WWW-Authenticate header
                    // and signed for the user ID of the current session.
                    KeyBundle.this.finishBackupRequest(MiscUtils.buildCryptCRHeader(response.getHeader("WWW-Authenticate"), SessionManager.getUserIDBasedOnSession()));
                } else {
                    KeyBundle.this.error(response);
                }
            }
        });
    }

    /**
     * executes request
     */
    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        // A response without a JSON object reports false; any other body reports true, and a POST
        // body is not read.
        if (jsonResponse == null) {
            return false;

        } else {
            if (method.equals("GET")) { // save the questions onto an array and set the object for callback
                List<String> questionsList = new ArrayList<>();
                // getJSONArray throws JSONException when "securityQuestions" is missing or is not
                // an array, and that exception leaves parseJSON.
                JSONArray body = jsonResponse.getJSONArray("securityQuestions");

                for (int i = 0; i < body.length(); i++) {
                    questionsList.add(body.getString(i));
                }

                request.getCallback().setObject(questionsList);
            }
        }
        return true;
    }

    /**
     * decide what to do on success
     * @param questions the security questions when GET was used
     */
    public abstract void success(ArrayList<String> questions);

    /**
     * decide what to do on error
     * @param response the failed response
     */
    public abstract void error(CurlHTTPResponseObject response);
}
