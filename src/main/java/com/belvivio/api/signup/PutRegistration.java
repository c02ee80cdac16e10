package com.belvivio.api.signup;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.utilities.MiscUtils;

import org.json.JSONException;

/**
 * Sends the users email or phone, first name, last name, public certificates and certificate signatures to the server.
 * Uses callback functions to indicate :
 * - Successfully completed request
 * - If an error occurred
 *
 */
public abstract class PutRegistration implements BaseJSONParser {
    private static final String method = "PUT";

    // Used to get the location of the user object
    private static final String requestURL = "/v2/registration/ARG/";

    // User Information JSON key Strings
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";    // Used to supply the phone contact information
    private static final String KEY_FIRSTNAME = "first_name";    // Used to supply the first name of the user
    private static final String KEY_LASTNAME = "last_name";     // Used to supply the last name of the user

    // Certificates
    private static final String KEY_ROOT_CERT = "root_cert";   // Your root trust Certificate
    private static final String KEY_SIGNING_CERT = "sign_cert";    // Your signing Certificate
    private static final String KEY_DEVICE_CERT = "devi_cert";   // Your device Certificate
    private static final String KEY_MEDIA_CERT = "medi_cert";   // Your media Certificate

    // Certificate Signatures
    private static final String KEY_ROOT_SIG = "root_sig";   // Your root trust Certificates signature
    private static final String KEY_SIGNING_SIG = "sign_sig";    // Your signing Certificates signature
    private static final String KEY_DEVICE_SIG = "devi_sig";   // Your device Certificates signature
    private static final String KEY_MEDIA_SIG = "medi_sig";   // Your media Certificates signature

    // Certificate private Keys
    private static final String KEY_ROOT_KEY = "root_key";   // Private key relating to your root certificate
    private static final String KEY_SIGNING_KEY = "sign_key";   // Private key relating to your signing certificate
    private static final String KEY_DEVICE_KEY = "devi_key";    // Private key relating to your device certificate
    private static final String KEY_MEDIA_KEY = "medi_key";    // Private key relating to your media certificate

    // Additional Keys
    private static final String KEY_PASSWORD_KEY = "pass_key";    // Also known as the database encryption key

    private CurlHTTPRequestObject request;

    /**
     * ALl of the required parameters for this request
     *
     * @param email
     * @param phone
     * @param username
     * @param firstname
     * @param lastname
     */
    public PutRegistration(String email, String phone, String username, String firstname, String lastname,
                           byte[] media_key, byte[] signing_key, byte[] device_key, byte[] root_key,
                           String media_cert, String signing_cert, String device_cert, String root_cert,
                           byte[] media_cert_signature, byte[] signing_cert_signature, byte[] device_cert_signature, byte[] root_cert_signature,
                           byte[] password_key) {

        createRequest(email, phone, username, firstname, lastname,
                media_key, signing_key, device_key, root_key,
                media_cert, signing_cert, device_cert, root_cert,
                media_cert_signature, signing_cert_signature, device_cert_signature, root_cert_signature,
                password_key);

        setCallback();
        executeRequest();
    }

    /**
     * Creates the put request
     *
     * @param email                    User email
     * @param phone                    User phone
     * @param username                 Request URL parameter
     * @param firstname                Users first name
     * @param lastname                 Users last name
     * @param media_key                Your media raw key (not sent)
     * @param signing_key              Your signing raw key (not sent)
     * @param device_key               Your device raw key (not sent)
     * @param root_key                 Your root trust raw key (not sent)
     * @param media_cert               Your media Certificate
     * @param signing_cert             Your signing Certificate
     * @param device_cert              Your device Certificate
     * @param root_cert                Your root trust Certificate
     * @param media_cert_signature     Your media Certificates signature
     * @param signing_cert_signature   Your signing Certificates signature
     * @param device_cert_signature    Your device Certificates signature
     * @param root_cert_signature      Your root trust Certificates signature
     * @param password_key             Also known as the database encryption key (not sent)
     */
    private void createRequest(String email, String phone, String username, String firstname, String lastname,
                               byte[] media_key, byte[] signing_key, byte[] device_key, byte[] root_key,
                               String media_cert, String signing_cert, String device_cert, String root_cert,
                               byte[] media_cert_signature, byte[] signing_cert_signature, byte[] device_cert_signature, byte[] root_cert_signature,
                               byte[] password_key) {

        // Format the username into the request
        String requestURLMod = requestURL.replace("ARG", username);

        request = new CurlHTTPRequestObject(requestURLMod, method, this);


        // Format the user data into JSON then insert into the request
        ConclaveJSONClient json = new ConclaveJSONClient();

        // Use the phone if one was provided, otherwise the email
        if (!MiscUtils.isEmpty(phone)) {
            json.buildJSONObject(KEY_PHONE, phone);
        } else {
            json.buildJSONObject(KEY_EMAIL, email);
        }

        json.buildJSONObject(KEY_FIRSTNAME, firstname);
        json.buildJSONObject(KEY_LASTNAME, lastname);
        //add strings from certificates
        json.buildJSONObject(KEY_MEDIA_CERT, media_cert);
        json.buildJSONObject(KEY_SIGNING_CERT, signing_cert);
        json.buildJSONObject(KEY_DEVICE_CERT, device_cert);
        json.buildJSONObject(KEY_ROOT_CERT, root_cert);

        //add certificate signatures
        json.buildJSONObject(KEY_MEDIA_SIG, media_cert_signature);
        json.buildJSONObject(KEY_SIGNING_SIG, signing_cert_signature);
        json.buildJSONObject(KEY_DEVICE_SIG, device_cert_signature);
        json.buildJSONObject(KEY_ROOT_SIG, root_cert_signature);

        request.setJSONRequestBody(json.getJSONObject().toString());
    }

    /**
     * Creates the callback to handle success and failure cases
     */
    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                error(response.getServerProvidedErrorMsg());
            }
        });
    }

    private void executeRequest() {
        // Execute request
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Called on a completed request
     */
    public abstract void success();


    /**
     * Parses the JSON response
     *
     * @param response
     * @return true - Successfully parsed. false - Failed to parse
     * @throws JSONException
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {

        return true; // Successfully parsed JSON
    }

    /**
     * Called on error. Review the error message to handle each scenario specifically
     *
     * @param errorMessage
     */
    public abstract void error(String errorMessage);


}
