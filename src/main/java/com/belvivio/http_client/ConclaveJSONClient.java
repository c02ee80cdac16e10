package com.belvivio.http_client;

import android.util.Base64;

import com.belvivio.management.LogManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ConclaveJSONClient {

    //VARIABLES
    private JSONObject jsonResponseObject = new JSONObject();


    //BUILDERS
    public void buildJSONObject(String objectName, long objVal) {
        //Add the long to the local JSONObject
        try {
            jsonResponseObject.put(objectName, objVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildJSONObject(String objectName, String objVal) {
        //Add the string to the local JSONObject
        try {
            jsonResponseObject.put(objectName, objVal==null ? "" : objVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildJSONObject(String objectName, boolean objVal) {
        //Add the boolean to the local JSONObject
        try {
            jsonResponseObject.put(objectName, objVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildJSONObject(String objectName, byte[] objVal) {
        //Add the b64 encoded byte[] to the local JSONObject
        if(objVal != null) {
            try {
                jsonResponseObject.put(objectName, Base64.encodeToString(objVal, Base64.NO_WRAP));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            LogManager.printDebug("buildJSONObject (byte array)", "input array was null or some reason");
        }
    }

    public void buildJSONObject(String objectName, JSONArray objVal) {
        //Add the JSONArray to the local JSONObject
        try {
            jsonResponseObject.put(objectName, objVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void buildJSONObject(String objectName, JSONObject objVal) {
        //Add the JSONObject to the local JSONObject
        try {
            jsonResponseObject.put(objectName, objVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    //HELPERS
    public JSONObject getJSONObject() {
        //Return the local JSON Object
        return jsonResponseObject;
    }

    public static JSONObject createJSONObject(String jsonString) {
        //Declare object they will need
        JSONObject jsonObject = null;

        //Create the JSON Object
        try {
            if(jsonString != null)
                jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //Return the created JSON Object
        return jsonObject;
    }

}
