package com.belvivio.http_methods;

import android.os.AsyncTask;
import android.util.Log;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.CurlCallbacks;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.torvanix.library.Curl;
import com.torvanix.library.NativeLibraryManager;

import java.io.IOException;
import java.util.Arrays;

import org.droidparts.net.http.HTTPException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one request off the UI thread and reports through the request's callback. The result is
 * true only when the transfer succeeded, the status was accepted and the parser returned true.
 */
public class HttpAsyncTask extends AsyncTask<Void, Integer, Boolean> {


    //VARIABLES
    private long curlResult;
    private CurlHTTPRequestObject request;
    private CurlHTTPResponseObject response;
    private BaseJSONParser parser;


    //CONSTRUCTOR
    public HttpAsyncTask(CurlHTTPRequestObject request) {
        //Set fields
        this.request = request;
    }



    /**
     * processHttpRequest returns 0 for every failure, including rejected HTTP statuses. Any other
     * value counts as success and the body goes to the parser.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        //Variables
        Boolean parsingResult = true;

        //Create response object
        response = new CurlHTTPResponseObject();
        //Set the parser (from the request object) to a local variable
        parser = request.getJsonParser();
        //Set AsyncTask on request object as THIS object
        request.setAsyncTask(this);

        //PERFORM THE CURL OPERATION
        curlResult = processHttpRequest(request, response);

        //Pass or fail based on curl operation
        if (curlResult == 0) {
            //Curl fail - return FALSE
            parsingResult = false;

            //Check if the HTTP response code indicates the user is unauthorized
            if (response.getHttpResponseCode() == 401) {
                // A 401 is only logged here. The failure callback still receives the response
                // carrying that code.
                LogManager.printError("HttpAsyncTask - doInBackground", "User no longer authorized");
            }
        } else {
            //Curl success - parse JSON
            try {
                //Parse the JSON
                parsingResult = parser.parseJSON(response);

                //If parser result was false- add to the curl response msg (to pass the malformed msg to onPostExecute)
                if (!parsingResult)
                    response.setCustomErrorMsg("JSON Parsing failed due to malformed return");

            } catch (JSONException e) {
                //Set parsing msg and print stack trace
                response.setCustomErrorMsg("JSON Parsing failed due a JSON EXCEPTION");
                // A JSONException becomes a false result with a message, so onPostExecute runs the
                // failure callback instead of the task dying.
                e.printStackTrace();
                //Return false
                parsingResult = false;
            }
        }

        //Return the result statement (this gets passed to onPostExecute)
        return parsingResult;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // This runs on the UI thread. updateProgressExternal publishes a single int, so values[0]
        // is the only element.
        super.onProgressUpdate(values);

        //Run the progress callback if its not null
        if (request.getProgressCallback() != null) {
            //Update the callback's progress
            request.getProgressCallback().progressUpdate(values[0]);
        }
    }

    /**
     * Called from curl's progress callback on the background thread. publishProgress hands the
     * value over to onProgressUpdate on the UI thread.
     */
    public void updateProgressExternal(int progress) {
        //Update the progress
        publishProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        //Print full response to logcat
        try {
            // The body is never set when the transfer aborts early, so new String(null) throws
            // here. That is expected and only logged.
            LogManager.printDebug("HttpAsyncTask", "RESPONSE BODY: \n" + new String(response.getResponseBody()));
        } catch (NullPointerException e) {
            Log.e("CURL ERROR", "Null pointer from response body");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        LogManager.printDebug("HttpAsyncTask", "REQUEST JSON: \n" + request.getJSONRequestBody());

        //Run the callback based on the result
        if (!result) {
            //Print status to logcat
            LogManager.printError("HttpAsyncTask", "HTTP STATUS CODE: " + response.getHttpResponseCode());
            LogManager.printError("HttpAsyncTask", "CURL DEBUG: " + "\n" + response.getCurlDebugString());

            //Declare Callback and run it
            HTTPBaseCallback failCB = request.getCallback();
            //Run failure callback
            failCB.failureCallback(response);
        } else {
            //Declare Callback and run it
            HTTPBaseCallback successCB = request.getCallback();
            //Run success callback
            successCB.successCallback();

        }
    }


    /**
     * Returns 0 on any failure, otherwise a nonzero value. Status, content type, headers and body
     * are filled in only after curl_perform succeeds.
     */
    private long processHttpRequest(CurlHTTPRequestObject currObject, CurlHTTPResponseObject response) {
        //Print request to logcat
        LogManager.printDebug("CURL-REQUEST-HEADER", Arrays.toString(currObject.getHeaders()));
        StringBuilder data = new StringBuilder(); // for all debug data
        LogManager.printDebug("SygnulHTTPClient", currObject.getRequestMethod() + " TO " + currObject.getRequestURL());

        //CALLS & VARIABLES
        CurlCallbacks cb = new CurlCallbacks(data);


        //SHARE HANDLE GENERATION
        if (0 == ConclaveHTTPClient.shareCurl) {
            try {
                //Create share handle
                ConclaveHTTPClient.shareCurl = Curl.curl_share_init();
            } catch (UnsatisfiedLinkError e) {
                Log.e("CURL ERROR", "Curl library was not found");
                e.printStackTrace();
                // If the native library is missing, nothing is set on the response. The failure
                // callback then sees empty messages and status 0.
                return 0; // failure
            }
            //Set share handle options (lock/unlock callbacks from the callback class)
            Curl.curl_share_setopt(ConclaveHTTPClient.shareCurl, 3, cb); //CURLSHOPT_LOCKFUNC
            Curl.curl_share_setopt(ConclaveHTTPClient.shareCurl, 4, cb); //CURLSHOPT_UNLOCKFUNC
            Curl.curl_share_setopt(ConclaveHTTPClient.shareCurl, 1, 2); //CURLSHOPT_SHARE, CURL_LOCK_DATA_COOKIE
            Curl.curl_share_setopt(ConclaveHTTPClient.shareCurl, 1, 4); //CURLSHOPT_SHARE, CURL_LOCK_DATA_SSL_SESSION
        }


        //CURL HANDLE GENERATION
        long curl = Curl.curl_init();
        if (0 == curl) {
            response.setCustomErrorMsg("Initializing curl FAILED - aborting.");
            return 0;
        }


        //DISABLE SSL VERIFICATION FOR DEV AND LOCAL SERVERS
        if (ConclaveMainActivity.mode.contentEquals("dev") || ConclaveMainActivity.mode.contentEquals("local")) {
            // Only in "dev" and "local" modes are peer and host verification turned off.
            Curl.curl_setopt(curl, 64, 0L); // SSL (verifypeer)
            Curl.curl_setopt(curl, 81, 0L); // SSL (verifyhost)
        }


        //CURL CONFIG (stops at the first option that fails)
        if (Curl.curl_setopt(curl, 10100, ConclaveHTTPClient.shareCurl) // share handle
                        && Curl.curl_setopt(curl, 10023, currObject.getHeaders()) // HTTPHEADER
                        && Curl.curl_setopt(curl, 41, 1L) // VERBOSE
                        && Curl.curl_setopt(curl, 78, 0L) // CONNECTTIMEOUT
                        && Curl.curl_setopt(curl, 52, 1L) // FOLLOWLOCATION
                        && Curl.curl_setopt(curl, 10002, currObject.getRequestURL()) // URL
                        && Curl.curl_setopt(curl, 10135, "") // COOKIEFILE
                        && Curl.curl_setopt(curl, 10018, "libcurl-agent/1.0/ANDROID") // USERAGENT
                        && Curl.curl_setopt(curl, 172, 1L) // CERTINFO
                        && Curl.curl_setopt(curl, 20011, cb) // WRITEFUNCTION
                        && Curl.curl_setopt(curl, 20094, cb) // DEBUGFUNCTION
                        && Curl.curl_setopt(curl, 20079, cb) // HEADERFUNCTION
                        && Curl.curl_setopt(curl, 10016, "https://app-server.example") // REFERER
                        && !Curl.curl_setopt(curl, 10065, NativeLibraryManager.ca_bundle_path) // CAINFO
        ) {
        }
        // Without NOPROGRESS set to 0, libcurl never calls the transfer-info callback, so no
        // progress would reach updateProgressExternal.
        Curl.curl_setopt(curl, 43, 0L); // NOPROGRESS - enables the progress callback


        Curl.curl_setopt(curl, 20219, cb); // XFERINFOFUNCTION


        // POST, PUT
        if (currObject.getRequestMethod().contentEquals("POST")) {
            Curl.curl_setopt(curl, 47, 1L); // POST
            // With an explicit size, libcurl sends exactly that many bytes instead of stopping at
            // the first zero byte.
            Curl.curl_setopt(curl, 60, currObject.getRequestBody().length); // POSTFIELDSIZE

            Curl.curl_setopt(curl, 10015, currObject.getRequestBody()); // POSTFIELDS
        } else if (currObject.getRequestMethod().contentEquals("PUT")) {
            // PUT uses a custom request verb over the POST body options, so the body is sent the
            // same way as for POST.
            Curl.curl_setopt(curl, 10036, "PUT"); // PUT
            Curl.curl_setopt(curl, 60, currObject.getRequestBody().length); // POSTFIELDSIZE

            Curl.curl_setopt(curl, 10015, currObject.getRequestBody()); // POSTFIELDS
        } else if (currObject.getRequestMethod().contentEquals("DELETE")) {
            Curl.curl_setopt(curl, 10036, "DELETE"); // DELETE
        }


        //check for cookies from the curl handle and send it
        String[] cookiestest = Curl.curl_getinfo_list(curl, 4194332); // COOKIELIST
        // The stored session cookie is sent only when the shared cookie engine has no cookies yet.
        // Otherwise the engine supplies its own.
        if (cookiestest == null || cookiestest.length == 0)
            Curl.curl_setopt(curl, 10022, SessionManager.getSessionCookie()); // COOKIE

        //Print whether a cookie was sent with the request
        Log.i("CURL COOKIE", "Curl cookie was " + (SessionManager.getSessionCookie() != null ? "set" : "not set"));


        //PERFORM THE ACTUAL CURL CALL AND HANDLE THE RESPONSE
        try {
            // A RuntimeException from curl_perform is only logged. Execution continues and reads
            // info from the handle.
            if (!Curl.curl_perform(curl)) {

                Log.e("CURL ERROR", "Curl failed on curl_perform");
                Log.e("CURL ERROR", "Error number " + Curl.curl_errno(curl));

                // curl's error text goes into the debug data so the failure path can log it.
                data.append(Curl.curl_error(curl));

                Curl.curl_cleanup(curl);

                //add all curl debug data to error string
                response.setCurlDebugString(data.toString());

                return 0;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }


        //grab the session cookie from the response
        String[] cookies = Curl.curl_getinfo_list(curl, 4194332); // COOKIELIST

        if (cookies != null) {
            for (String cookie : cookies) {
                // Cookie list lines are whitespace-separated fields with the value last. For
                // example, "host FALSE / FALSE 0 session abc" is stored as "session=abc". If
                // several lines contain "session", the last one wins.
                if (cookie.contains("session")) {
                    String[] equalSplitCookie = cookie.split("\\s+");
                    String cookieActual = equalSplitCookie[equalSplitCookie.length - 1];
                    SessionManager.setSessionCookie(ConclaveMainActivity.getAppContext(), "session=" + cookieActual);
                }
            }
        }


        //parse the response for the response code and the response body
        final long httpStatusCode = Curl.curl_getinfo_long(curl, 2097154); //RESPONSE_CODE, EG. 200, 404, ...
        final String ct = Curl.curl_getinfo(curl, 1048594); //CONTENT_TYPE, eg. text/html

        //populate the response object
        response.setHttpResponseCode((int) httpStatusCode);
        response.setContentTypeHeader(ct);
        response.setHeaderList(cb.headers);
        // The body is copied out here because the buffer is closed and cleared just below.
        response.setResponseBody(cb.buffer.toByteArray());

        //close the local objects
        try {
            cb.buffer.reset();
            cb.buffer.close();
            // These are dropped only after the body and headers have been copied into the
            // response.
            cb.buffer = null;
            cb.headers = null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i("CURL RESPONSE", "STATUS " + httpStatusCode);

        Curl.curl_cleanup(curl);


        //add all curl debug data to error string
        response.setCurlDebugString(data.toString());

        //test the response for HTTP errors (via the DroidParts HttpException lib)
        try {
            // The status is checked after the response and debug string are filled, so a rejected
            // status still reaches the failure callback with full details.
            isHTTPResponseOK(currObject, response);
        } catch (HTTPException e) {
            return 0;
        }

        //return success!
        return curl;
    }


    private static void isHTTPResponseOK(CurlHTTPRequestObject currObject, CurlHTTPResponseObject response) throws HTTPException {
        //Pass 302 and any 2xx
        int status = response.getHttpResponseCode();
        // Only 302 and 200–299 pass. Every other code, including 1xx and the other 3xx codes, is
        // treated as an error.
        if (status == 302 || ((status >= 200) && (status <= 299))) {
            return;
        }

        //Variables
        String responseBody = "";

        //Try to load the body
        try {
            // On OutOfMemoryError the message carries an empty body instead of failing.
            responseBody = new String(response.getResponseBody());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Server message. The ctx helps to map the error to a request.
        String ctx = currObject.getRequestMethod() + " TO " + currObject.getRequestURL();
        // Example: "GET TO /items|404|not found".
        String msg = ctx + '|' + status + '|' + responseBody;

        //Try to get the error msg from the server if it was provided (left unchanged otherwise)
        tryGettingServerProvidedErrorMsg(response);

        //create & throw the http exception
        throw new HTTPException(status, msg);
    }

    /**
     * Sets the message only for JSON responses. optString gives "" when "msg" is absent.
     */
    private static void tryGettingServerProvidedErrorMsg(CurlHTTPResponseObject response) {
        //Try to get the JSON object
        JSONObject jsonObject = response.getResponseJSONObject();
        if (jsonObject != null) {
            //Try to extract the 'msg' string from the JSON (empty string otherwise)
            response.setServerProvidedErrorMsg(jsonObject.optString("msg"));
        }
    }


    private void dumpCookiesIfNeeded(final int curl) {
        // For issues with server side.
        String[] cookies = Curl.curl_getinfo_list(curl, 4194332); // COOKIELIST
        if (cookies != null) {
            for (String cookie : cookies)
                Log.d("CURL-J-COOKIE", cookie);
        }
    }

    private void dumpCertsIfNeeded(final int curl) {
        //Client-side (optional) debug.
        Object[] cis = Curl.curl_getinfo_certinfo(curl, 4194338); // CERTINFO
        if (cis != null) {
            for (Object o : cis) {
                // Each entry is expected to be a String[] for one certificate. Anything else
                // throws ClassCastException.
                String[] cis_ = (String[]) o;
                for (String ci : cis_) Log.d("CURL-J-CERT", ci);
            }
        }
    }

    /**
     * Appends timing and size info to the debug data. Any exception is swallowed, so whatever was
     * appended before it is kept.
     */
    private void getInfo(StringBuilder data, final long curl) {
        try {
            data.append("\n=====getinfo=====\n");
            data.append("code: ").append(Curl.curl_getinfo(curl, 2097154)).append("\n");
            data.append("header in: ").append(Curl.curl_getinfo(curl, 1)).append("\n");
            data.append("header out: ").append(Curl.curl_getinfo(curl, 2)).append("\n");
            data.append("data in: ").append(Curl.curl_getinfo(curl, 3)).append("\n");
            data.append("data out: ").append(Curl.curl_getinfo(curl, 4)).append("\n");
            data.append("total_time: ").append(Curl.curl_getinfo(curl, 3145731)).append("\n");
            data.append("namelookup_time: ").append(Curl.curl_getinfo(curl, 3145732)).append("\n");
            data.append("connect_time: ").append(Curl.curl_getinfo(curl, 3145733)).append("\n");
            data.append("starttransfer_time: ").append(Curl.curl_getinfo(curl, 3145745)).append("\n");
            data.append("redirect_time: ").append(Curl.curl_getinfo(curl, 3145747)).append("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
