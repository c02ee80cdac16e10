/*
 * Posts or fetches a verified certificate for a given user, firing the request from the
 * constructor and forwarding the result to subclass handlers. The caller chooses the HTTP method,
 * and only "POST" attaches a JSON body whose "rootCert" field carries the chained certificate. Any
 * other method sends no body and ignores that argument. Unlike the sibling request classes, a
 * failure passes the whole response object to error rather than just the server message.
 */
package com.belvivio.api.user;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactVerification implements BaseJSONParser
{
    private static final String requestURL = "/v2/users/ARG/verified-cert/";
    private static String KEY_ROOT_CERT = "rootCert";

    private CurlHTTPRequestObject request;

    public abstract void success();
    public abstract void error(CurlHTTPResponseObject curlHTTPResponseObject);

    public ContactVerification(String chainedCert, String method, String userID)
    {
        // With userID "42" the URL becomes "/v2/users/42/verified-cert/".
        String requestURLMod = requestURL.replace("ARG", userID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        // The comparison is case-sensitive, so "post" is sent without a body, and a null method
        // throws NullPointerException here.
        if(method.equals("POST"))
        {
            ConclaveJSONClient json = new ConclaveJSONClient();
            json.buildJSONObject(KEY_ROOT_CERT, chainedCert);
            request.setJSONRequestBody(json.getJSONObject().toString());
        }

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
            public void failureCallback(CurlHTTPResponseObject curlHTTPResponseObject)
            {
                error(curlHTTPResponseObject);
            }
        });
    }

    private void executeRequest()
    {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Reports parse success only when the response holds a JSON object.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject curlHTTPResponseObject) throws JSONException {
        JSONObject jsonResponse = curlHTTPResponseObject.getResponseJSONObject();

        if(jsonResponse == null)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
