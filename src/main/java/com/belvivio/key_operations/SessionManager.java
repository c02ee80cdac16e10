/*
 * Keeps the signed-in user's session (cookie, personal identity, active organization and viewing
 * state) both in the default SharedPreferences and in static fields that the getters read. Each
 * setter writes its keys with commit() and then updates the matching fields, so stored and
 * in-memory values agree, while loadSessionDetails refills the fields from preferences. The
 * setters that change identity or organization drop the cached ConclaveUser, so getCurrentUser
 * rebuilds it from the new values. The ID getters choose between personal and organization values
 * by whether an active organization ID is set, and the server getters pick their values from
 * ConclaveMainActivity.mode.
 */
package com.belvivio.key_operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvivio.api.auth.WhoAmI;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.MiscUtils;

public class SessionManager {

    /**
     * Preference key for the session cookie; setSessionCookie, loadSessionDetails and
     * getSessionCookie all use this same entry.
     */
    private static final String KEY_SESSION_COOKIE = "cookie";

    /*Constants*/
    public static final String KEY_ACTIVE_ORGANIZATION_ID = "organization_id";
    public static final String KEY_ACTIVE_ORGANIZATION_NAME = "organization_name";
    public static final String KEY_ACTIVE_ORGANIZATION_USER_ID = "organization_user_id";
    public static final String KEY_ACTIVE_ORGANIZATION_ACCOUNT_ID = "organization_account_id";

    /*Key Values*/
    private static final String KEY_VIEWING_STATE = "viewingState";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_USER_ID = "userid";
    private static final String KEY_ACCOUNT_ID = "accountid";
    private static final String KEY_FIRSTNAME = "firstname";
    private static final String KEY_LASTNAME = "lastname";
    private static final String KEY_EMAIL = "email";

    /*Stored Values*/
    private static String cookie = "";
    private static String activeOrganizationID = "";
    private static String activeOrganizationName = "";
    private static String activeOrganizationUserID = "";
    private static String activeOrganizationAccountID = "";
    private static String username = "";
    private static String baseUserID = "";
    private static String accountID = "";
    private static String firstname = "";
    private static String lastname = "";
    private static String email = "";
    private static String viewingState = "";

    /**
     * Built lazily by getCurrentUser and set to null by every setter that changes identity or
     * organization, so the next call rebuilds it.
     */
    private static ConclaveUser currentUser;

    /**
     * Copies the cookie, identity and organization values from preferences into the static fields,
     * using the empty string for any key never written. Any exception is printed and then ends the
     * process through System.exit(0).
     */
    public static void loadSessionDetails(Context context){
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            cookie = sharedPrefs.getString(KEY_SESSION_COOKIE, "");
            username = sharedPrefs.getString(KEY_USERNAME, "");
            baseUserID = sharedPrefs.getString(KEY_USER_ID, "");
            accountID = sharedPrefs.getString(KEY_ACCOUNT_ID, "");
            firstname = sharedPrefs.getString(KEY_FIRSTNAME, "");
            lastname = sharedPrefs.getString(KEY_LASTNAME, "");
            email = sharedPrefs.getString(KEY_EMAIL, "");
            activeOrganizationID = sharedPrefs.getString(KEY_ACTIVE_ORGANIZATION_ID, "");
            activeOrganizationName = sharedPrefs.getString(KEY_ACTIVE_ORGANIZATION_NAME, "");
            activeOrganizationUserID = sharedPrefs.getString(KEY_ACTIVE_ORGANIZATION_USER_ID, "");
            activeOrganizationAccountID = sharedPrefs.getString(KEY_ACTIVE_ORGANIZATION_ACCOUNT_ID, "");
        }catch (Exception e){
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Persists the personal identity and then mirrors it into the fields. commit() writes
     * synchronously, so the values are stored before this returns; the organization fields are
     * left untouched.
     */
    public static void setSessionDetails(Context context, String username, String userID, String accountID, String firstname, String lastname, String email){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_USERNAME, username);
        editor.putString(KEY_USER_ID, userID);
        editor.putString(KEY_ACCOUNT_ID, accountID);
        editor.putString(KEY_FIRSTNAME, firstname);
        editor.putString(KEY_LASTNAME, lastname);
        editor.putString(KEY_EMAIL, email);
        editor.commit();

        SessionManager.username = username;
        SessionManager.baseUserID = userID;
        SessionManager.accountID = accountID;
        SessionManager.firstname = firstname;
        SessionManager.lastname = lastname;
        SessionManager.email = email;
        // Drop the cached user so it is rebuilt with the new name and IDs.
        currentUser = null;
    }

    /**
     * Makes an organization active. Once a non-empty ID is stored, getUserIDBasedOnSession and
     * getAccountIDBasedOnSession return the organization user and account IDs instead of the
     * personal ones.
     */
    public static void setOrgSessionDetails(Context context, String activeOrganizationID, String activeOrganizationName, String activeOrganizationUserID, String activeOrganizationAccountID){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_ACTIVE_ORGANIZATION_ID, activeOrganizationID);
        editor.putString(KEY_ACTIVE_ORGANIZATION_NAME, activeOrganizationName);
        editor.putString(KEY_ACTIVE_ORGANIZATION_USER_ID, activeOrganizationUserID);
        editor.putString(KEY_ACTIVE_ORGANIZATION_ACCOUNT_ID, activeOrganizationAccountID);
        editor.commit();

        SessionManager.activeOrganizationID = activeOrganizationID;
        SessionManager.activeOrganizationName = activeOrganizationName;
        SessionManager.activeOrganizationUserID = activeOrganizationUserID;
        SessionManager.activeOrganizationAccountID = activeOrganizationAccountID;
        currentUser = null;
    }

    /**
     * Returns to personal mode by storing empty strings rather than removing the keys;
     * loadSessionDetails reads these back as empty, exactly as it would a missing key.
     */
    public static void clearOrgSessionDetails(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_ACTIVE_ORGANIZATION_ID, "");
        editor.putString(KEY_ACTIVE_ORGANIZATION_NAME, "");
        editor.putString(KEY_ACTIVE_ORGANIZATION_USER_ID, "");
        editor.putString(KEY_ACTIVE_ORGANIZATION_ACCOUNT_ID, "");
        editor.commit();
        activeOrganizationID = "";
        activeOrganizationName = "";
        activeOrganizationUserID = "";
        activeOrganizationAccountID = "";
        currentUser = null;
    }

    /**
     * With a null context nothing happens: neither the preferences nor the field change, so the
     * previous cookie stays in place.
     */
    public static void setSessionCookie(Context context, String cookie){
        if (context != null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(KEY_SESSION_COOKIE, cookie);
            editor.commit();
            SessionManager.cookie = cookie;
        }
    }

    /**
     * Persists the mode and updates the field; getViewingState reports an empty value as
     * "unclassified".
     */
    public static void setViewingState(Context context, String mode){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(KEY_VIEWING_STATE, mode);
        editor.commit();
        viewingState = mode;
    }

    /**
     * Chooses by ConclaveMainActivity.mode with a case-sensitive comparison; any mode other than
     * local, dev or prod yields the empty string.
     */
    public static String getServerAddress(){
        return  (ConclaveMainActivity.mode.contentEquals("local")) ? "192.168.1.191:5000"
                : (ConclaveMainActivity.mode.contentEquals("dev")) ? "https://dev.server.example"
                : (ConclaveMainActivity.mode.contentEquals("prod")) ? "https://app.server.example" : "";
    }

    /**
     * Host-only counterpart of getServerAddress for the same mode; unknown modes also give the
     * empty string.
     */
    public static String getServerDomain(){
        return (ConclaveMainActivity.mode.contentEquals("local")) ? "192.168.1.191"
                : (ConclaveMainActivity.mode.contentEquals("dev")) ? "dev.server.example"
                : (ConclaveMainActivity.mode.contentEquals("prod")) ? "app.server.example" : "";
    }

    /**
     * XMPP port for the current mode, or 0 when the mode is not one of the three known names.
     */
    public static int getXMPPPort(){
        return  (ConclaveMainActivity.mode.contentEquals("local")) ? 7070
                : (ConclaveMainActivity.mode.contentEquals("dev")) ? 15222
                : (ConclaveMainActivity.mode.contentEquals("prod")) ? 5222 : 0;
    }

    /**
     * Reads the cookie straight from preferences through the app context instead of returning the
     * cookie field, so it reflects the last committed value even if loadSessionDetails has not
     * run.
     */
    public static String getSessionCookie(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ConclaveMainActivity.getAppContext());
        return sharedPrefs.getString(KEY_SESSION_COOKIE, "");
    }

    /**
     * Asks the server for the current user through an anonymous WhoAmI subclass. The outcome goes
     * into a ResponseContainer because the inner class can only capture a final local. The method
     * returns the container's result, which is false unless a callback has already set it.
     */
    public static boolean attemptSessionRecovery(){
        final ResponseContainer whoamiReturn = new ResponseContainer();
        new WhoAmI() {
            @Override
            public void success(WhoamiResponseObject whoamiResponseObject) {
                Log.i("Session Recovery", "Session recovered for " + whoamiResponseObject.getUsername());
                whoamiReturn.result = true;
                // Stores the recovered identity, passing the literal "Personal Mode" as the email
                // value.
                setSessionDetails(ConclaveMainActivity.getAppContext(), whoamiResponseObject.getUsername(), whoamiResponseObject.getUserID(), whoamiResponseObject.getAccountID(), whoamiResponseObject.getFirstName(), whoamiResponseObject.getLastName(), "Personal Mode");
                // An organization is made active only when the server reports one, and it reuses
                // the personal user and account IDs as the organization IDs. An empty org ID
                // leaves any previously active organization unchanged.
                if(!whoamiResponseObject.getOrgID().isEmpty()){
                    setOrgSessionDetails(ConclaveMainActivity.getAppContext(), whoamiResponseObject.getOrgID(), whoamiResponseObject.getOrgName(), whoamiResponseObject.getUserID(), whoamiResponseObject.getAccountID());
                }
            }

            @Override
            public void error(String errorCode) {
                Log.e("Session Recovery", "Session could not be recovered.");
                Log.e("ERROR", errorCode);
                whoamiReturn.result = false;
            }
        };

        Log.i("Session Recovery", "Whoami return was " + whoamiReturn.result);
        return whoamiReturn.result;
    }

    /**
     * Triggers session recovery when the given value is empty and discards the returned result; a
     * null value throws NullPointerException at isEmpty().
     */
    public static void valueCheck(String sessionValue){
        Log.i("Value Check", "Checking session manager value");
        if(sessionValue.isEmpty())
            attemptSessionRecovery();
    }

    /**
     * Mutable box that lets the anonymous callbacks write a result the enclosing method can read.
     */
    private static class ResponseContainer {
        public boolean result;
    }

    public static String getUsername(){
        return username;
    }

    public static String getBaseUserID(){
        return baseUserID;
    }

    public static String getFirstName(){
        return firstname;
    }

    public static String getLastName(){
        return lastname;
    }

    public static String getAccountID(){
        return accountID;
    }

    public static String getEmail(){
        return email;
    }

    public static String getActiveOrganizationID(){
        return activeOrganizationID;
    }

    public static String getActiveOrganizationName(){
        return activeOrganizationName;
    }

    public static String getActiveOrganizationAccountID(){
        return activeOrganizationAccountID;
    }

    public static String getActiveOrganizationUserID(){
        return activeOrganizationUserID;
    }

    public static String getViewingState(){
        // MiscUtils.isEmpty decides the case; for example, before setViewingState is ever called
        // the field is "" and "unclassified" is returned.
        return (MiscUtils.isEmpty(viewingState)) ? "unclassified" : viewingState;
    }

    public static String getUserIDBasedOnSession(){
        // Example: while activeOrganizationID is "" this returns baseUserID; after
        // setOrgSessionDetails with a non-empty ID it returns activeOrganizationUserID.
        return (getActiveOrganizationID().isEmpty()) ? getBaseUserID() : SessionManager.getActiveOrganizationUserID();
    }

    public static String getAccountIDBasedOnSession(){
        return (getActiveOrganizationID().isEmpty()) ? getAccountID() : SessionManager.getActiveOrganizationAccountID();
    }

    /**
     * Returns the cached user or builds one from the current getters: the session-based user ID,
     * the active organization ID and name, and the media certificate bytes from KeyManager.
     * Because the setters null the cache, changes show up on the next call.
     */
    public static ConclaveUser getCurrentUser(){
        if(currentUser != null){
            return currentUser;
        }
        else{
            currentUser = new ConclaveUser(SessionManager.getUsername(), SessionManager.getUserIDBasedOnSession(), SessionManager.getFirstName(), SessionManager.getLastName(), true, KeyManager.getKeys().getMediaCert().getBytes(), SessionManager.getActiveOrganizationID(), SessionManager.getActiveOrganizationName());
            return currentUser;
        }
    }
}
