/*
 * Builds the description of one HTTP request for a curl-style sender. The constructor prefixes the
 * given path with the session's server address and adds an Origin header. Each body setter stores
 * the bytes and appends a matching Content-Type header, and the getters hand the URL, method,
 * headers and body to the code that performs the call. The object also carries the task, the
 * callbacks and the JSON parser for the response, plus a cancel flag. Headers are only ever
 * appended, so setting a body twice leaves two Content-Type lines.
 */
package com.belvivio.http_methods;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.callbacks.HTTPProgressCallback;
import com.belvivio.key_operations.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class CurlHTTPRequestObject {


    //VARIABLES
    private String requestURL;
    /**
     * Stored as given; nothing checks that it is a known HTTP verb.
     */
    private String requestMethod;
    /**
     * Each entry is a full header line in "Name: value" form, kept in insertion order, with the
     * Origin line always first.
     */
    private List<String> headers;
    private byte[] requestBody;

    private boolean isCanceled;

    private HttpAsyncTask asyncTask;
    private HTTPBaseCallback callback;
    private HTTPProgressCallback progressCallback;
    private BaseJSONParser jsonParser;




    //CONSTRUCTOR
    public CurlHTTPRequestObject(String getRequestURL, String getRequestMethod, BaseJSONParser jsonParser) {
        //Init
        headers = new ArrayList<>();
        // Starts empty rather than null, so both body getters return an empty result before any
        // body setter is called.
        requestBody = new byte[0];
        isCanceled = false;

        //Set fields we're given
        String fullServerAddress = SessionManager.getServerAddress();
        this.requestURL = fullServerAddress + getRequestURL;
        this.requestMethod = getRequestMethod;
        this.jsonParser = jsonParser;

        //Always set the Origin header
        headers.add("Origin: " + fullServerAddress);
    }



    //GETTERS
    public String getRequestURL() {
        return requestURL;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String[] getHeaders() {
        // Copies the list into a fresh array in insertion order, so changing the returned array
        // leaves the stored headers untouched.
        return headers.toArray(new String[headers.size()]);
    }

    public void addHeader(String headerString) {
        // Null and empty strings are skipped, and duplicates are not checked.
        if(headerString != null && !headerString.isEmpty())
            headers.add(headerString);
    }

    public String getJSONRequestBody() {
        return new String(requestBody);
    }

    public byte[] getRequestBody() {
        return requestBody;
    }



    //SETTERS
    public void setDATARequestBody(byte[] requestBytes) {
        headers.add("Content-Type:");
        requestBody = requestBytes;
    }

    public void setDATARequestBody(byte[] requestBytes, String contentType) {
        headers.add("Content-Type: " + contentType);
        requestBody = requestBytes;
    }

    public void setJSONRequestBody(String jsonBody) {
        headers.add("Content-Type: application/json; charset=utf-8");
        requestBody = jsonBody.getBytes();
    }

    public void setStringRequestBody(String rawString) {
        headers.add("Content-Type: application/x-www-form-urlencoded");
        requestBody = rawString.getBytes();
    }

    public void setRequestURL(String requestURL) {
        // Replaces the whole URL without re-adding the server prefix, while the Origin header
        // keeps the address read at construction.
        this.requestURL = requestURL;
    }

    public void setAsyncTask(HttpAsyncTask newTask) {
        asyncTask = newTask;
    }

    public HttpAsyncTask getAsyncTask() {
        return asyncTask;
    }

    public void setCallback(HTTPBaseCallback newCallback) {
        callback = newCallback;
    }

    public HTTPBaseCallback getCallback() {
        return callback;
    }

    public void setProgressCallback(HTTPProgressCallback newCallback) {
        progressCallback = newCallback;
    }

    public HTTPProgressCallback getProgressCallback() {
        return progressCallback;
    }

    public BaseJSONParser getJsonParser() {
        return jsonParser;
    }



    //OTHER
    public void cancel() {
        // Only sets the flag; it does not stop asyncTask or clear the callbacks.
        isCanceled = true;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

}
