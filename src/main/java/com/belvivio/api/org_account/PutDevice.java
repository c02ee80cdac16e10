package com.belvivio.api.org_account;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.key_operations.organizations.OrganizationAddDevice;
import com.belvivio.utilities.MiscUtils;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sends the new keys, certificates and signatures of devices to an organization's sudo-device
 * endpoint. The first request is answered with a challenge, which is used to build the
 * authentication header of the second request.
 *
 * @see BaseJSONParser
 */
public abstract class PutDevice implements BaseJSONParser{

    private static final String requestURL = "/v2/organization/ARG/sudo-device/";
    private static final String method = "PUT";

    private static final String KEY_DEVICE_ID = "devi_id";
    private static final String KEY_SIGNING_KEY = "sign_key";
    private static final String KEY_DEVICE_CERT = "devi_cert";
    private static final String KEY_DEVICE_KEY = "devi_key";
    private static final String KEY_DEVICE_SIG = "devi_sig";
    private static final String KEY_MEDIA_KEY = "medi_key";
    private static final String KEY_ROOT_KEY = "root_key";
    private String deviceID = "";

    private CurlHTTPRequestObject request;
    private Set<OrganizationAddDevice.SudoAddDeviceObject> devices;
    private String organizationID="";
    private boolean initialCall = true;

    /*
     * @param organizationID The organization id that the device(s) are approved at.
     * @param devices The keys, certificates and signatures to send for the device.
     * @param  deviceID The device id of the new device.
     */
    public PutDevice(String organizationID, Set<OrganizationAddDevice.SudoAddDeviceObject>devices, String deviceID){

        this.deviceID = deviceID;
        this.devices = devices;
        this.organizationID = organizationID;

        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);

        ConclaveJSONClient json = new ConclaveJSONClient();

        JSONArray devicesArray = new JSONArray();

        Iterator<OrganizationAddDevice.SudoAddDeviceObject> deviceItr = devices.iterator();

        while(deviceItr.hasNext()){
            ConclaveJSONClient innerJSON = new ConclaveJSONClient();
            OrganizationAddDevice.SudoAddDeviceObject addDev = deviceItr.next();

            innerJSON.buildJSONObject(KEY_DEVICE_ID, this.deviceID);
            innerJSON.buildJSONObject(KEY_SIGNING_KEY, addDev.getNewSigningKey());
            innerJSON.buildJSONObject(KEY_DEVICE_CERT, addDev.getNewDeviceCert());
            innerJSON.buildJSONObject(KEY_DEVICE_KEY, addDev.getNewDeviceKey());
            innerJSON.buildJSONObject(KEY_DEVICE_SIG, addDev.getDeviceSignature());
            innerJSON.buildJSONObject(KEY_MEDIA_KEY, addDev.getNewMediaKey());
            innerJSON.buildJSONObject(KEY_ROOT_KEY, addDev.getNewRootKey());

            devicesArray.put(innerJSON.getJSONObject());
        }

        json.buildJSONObject("devices", devicesArray);
        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void finishPutDevice(String initialAuth){
        initialCall = false;
        String requestURLMod = requestURL.replace("ARG", organizationID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        request.addHeader(initialAuth);

        ConclaveJSONClient json = new ConclaveJSONClient();

        JSONArray devicesArray = new JSONArray();

        Iterator<OrganizationAddDevice.SudoAddDeviceObject> deviceItr = devices.iterator();

        while(deviceItr.hasNext()){
            ConclaveJSONClient innerJSON = new ConclaveJSONClient();
            OrganizationAddDevice.SudoAddDeviceObject addDev = deviceItr.next();

            innerJSON.buildJSONObject(KEY_DEVICE_ID, deviceID);
            innerJSON.buildJSONObject(KEY_SIGNING_KEY, addDev.getNewSigningKey());
            innerJSON.buildJSONObject(KEY_DEVICE_CERT, addDev.getNewDeviceCert());
            innerJSON.buildJSONObject(KEY_DEVICE_KEY, addDev.getNewDeviceKey());
            innerJSON.buildJSONObject(KEY_DEVICE_SIG, addDev.getDeviceSignature());
            innerJSON.buildJSONObject(KEY_MEDIA_KEY, addDev.getNewMediaKey());
            innerJSON.buildJSONObject(KEY_ROOT_KEY, addDev.getNewRootKey());

            devicesArray.put(innerJSON.getJSONObject());
        }

        json.buildJSONObject("devices", devicesArray);
        request.setJSONRequestBody(json.getJSONObject().toString());

        setCallback();
        executeRequest();
    }

    private void setCallback(){
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                success();
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                if(initialCall){
                    finishPutDevice(MiscUtils.buildCryptCRHeader(response.getHeader("WWW-Authenticate"),
                            SessionManager.getUserIDBasedOnSession()));
                }else {
                    error(response.getServerProvidedErrorMsg());
                }
            }
        });
    }

    private void executeRequest(){
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * Handles the server's response to the following method:
     *
     * PUT - /v2/organization/[Organization ID]/sudo-device/
     * JSON Body {
     *      'devices': [
     *          {
     *          'devi_id',
     *          'sign_key',
     *          'devi_cert',
     *          'devi_key',
     *          'devi_sig',
     *          'medi_key',
     *          'root_key'
     *          }]
     *  }
     *
     * @param response {@link com.belvivio.http_methods.CurlHTTPResponseObject}
     * @return Boolean: Always true.
     * @throws JSONException Malformed JSON.
     */
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        return true; //the response body is not used
    }

    /**
     * Called after a successful response from the server.
     */
    public abstract void success();

    /**
     * Return the reason that the server or the client failed.
     */
    public abstract void error(String msg);
}
