/*
 * Shows another user's profile and lets the signed-in user add or remove them as a contact, open a
 * chat, and verify or unverify their public key. Setup runs as a chain of callbacks: the intent's
 * userID leads to an account-details fetch, then a server verification check, and only then does
 * resumeSetup set the layout and bind the views. Verification compares the contact's root-cert
 * fingerprint either by eye or through a QR scan, then chains the signed-in user's signing cert to
 * that root cert and posts the result. Fields filled by the fetches (names, certs, avatarUrl,
 * userIsVerified) are read later by setupView and the dialogs, so they must be set before the
 * layout is built.
 */
package com.belvivio.ui.primary;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.belvivio.Cache;
import com.belvivio.api.device.AccountDetails;
import com.belvivio.api.user.Contact;
import com.belvivio.api.user.ContactVerification;
import com.belvivio.callbacks.SudoCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.PasswordCheck;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.AnyOrientationCaptureActivity;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class UserProfile extends AppCompatActivity {

    /**
     * Alias of this activity, used where anonymous listeners and callbacks need a Context.
     */
    private Context profileContext;

    /**
     * The name fields start empty and are overwritten by the account-details callback before
     * setupView reads them.
     */
    private String userFirstName = "";
    private String userLastName = "";
    private String userUsername = "";
    /**
     * Target user from the intent extra; the contact's details fetch and every ContactVerification
     * call on this screen are keyed on it.
     */
    private String userID = "";

    private TextView fullName;
    private TextView username;
    private TextView orgName;
    private Button chatButton;
    private Button contactButton;
    private Button verifyButton;
    private AlertDialog verifyUserDialog;

    private TextView verificationLabel;
    private ImageView verificationIcon;

    private ConclaveUser conclaveUser;
    private Toolbar toolbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private String avatarUrl = "";
    private ImageView userIcon;


    /**
     * The contact's root, signing and media certificates, kept as the bytes of the strings the
     * server returned; the root cert feeds the fingerprint and the key chaining, and all three
     * form the trusted list in the client-side check.
     */
    private byte[] userRootCert;
    private byte[] userSigningCert;
    private byte[] userMediaCert;
    /**
     * Set by inflateVerifyDialog when the fingerprint is shown and compared with the scanned QR
     * text in onActivityResult, so it stays null until that dialog has been opened.
     */
    private String hexFingerprint;
    /**
     * Holds the server's answer to the GET verification check; setupView reads it to choose
     * between the verified and unverified control states.
     */
    private boolean userIsVerified = false;

    /**
     * Request code that links the camera permission request made by the scan button to
     * onRequestPermissionsResult.
     */
    private final int CAMERA_PERMISSION = 10;
    /**
     * Set from the fromLink intent extra; it makes back navigation open RecentConversations.
     */
    private boolean fromLink = false;

    /**
     * No layout is set here; getIntentExtras starts the fetch chain that ends in resumeSetup, so
     * no view may be touched before that chain completes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        profileContext = this;
        getIntentExtras();

    }

    /**
     * Called from both outcomes of checkContactVerification; setContentView must come first
     * because setupView and setupToolbar look up views by ID.
     */
    private void resumeSetup(){

        setContentView(R.layout.view_user_profile);
        setupView();
        setupToolbar();

    }

    /**
     * Continues the scan that the scan button could not start without camera permission. An empty
     * grantResults array, as for an interrupted request, is treated as a denial and shows the
     * manual-check hint instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();

                } else {
                    GenericAlertDialogProvider.getAlertBuilder(this).setMessage("The system will be unable to scan the QR without this permission. You can still manually check the verification hex code.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not from a barcode scan, and those
        // go to the superclass; null contents means the scan ended without a code.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if(scanningResult.getContents() != null) {
                String scanContent = scanningResult.getContents();
                try {
                    // The fingerprint is taken as the second '&'-separated field: for
                    // "id&ABCD1234&x" it is "ABCD1234". Text with no '&' makes index 1 throw
                    // ArrayIndexOutOfBoundsException, which the catch below handles as malformed
                    // input.
                    String verificationHex = scanContent.split("&")[1];
                    // hexFingerprint holds the value the verify dialog displayed; a match runs the
                    // same key-chaining path as that dialog's Confirm button.
                    if(verificationHex.equals(hexFingerprint)){
                        ProgressDialogHandler progressDialog = new ProgressDialogHandler(this, "Verifying public key...");
                        progressDialog.showDialog();
                        verifyUserKeys(userRootCert, progressDialog);

                    }
                    else{
                        failureAlert("Verification Error", "Verification hex codes did not match.");
                    }
                }
                catch (IndexOutOfBoundsException e){
                    // A plain framework dialog whose cancel listener does nothing, so cancelling
                    // just closes it.
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                    builder.setTitle("Malformed Input");
                    builder.setMessage("The QR code seems malformed.");
                    builder.setCancelable(true);
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
                        @Override
                        public void onCancel(DialogInterface dialog) {}
                    });
                    builder.setPositiveButton("OK", null);
                    android.app.AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Binds the profile text, avatar, contact button, chat button and verification controls from
     * state set by the fetch callbacks; conclaveUser must already be non-null here.
     */
    private void setupView(){

        fullName = (TextView) findViewById(R.id.name_field);
        username = (TextView) findViewById(R.id.username_field);
        orgName = (TextView) findViewById(R.id.org_field);
        userIcon = (ImageView) findViewById(R.id.profile_image);
        verificationIcon = (ImageView) findViewById(R.id.verification_image);
        verificationLabel = (TextView) findViewById(R.id.verification_text);
        contactButton = (Button)findViewById(R.id.is_contact_button);
        chatButton = (Button) findViewById(R.id.start_chat_button);
        verifyButton = (Button) findViewById(R.id.is_verified_button);

        fullName.setText(userFirstName + " " + userLastName);
        username.setText(userUsername);
        // The organisation line is filled only for a non-empty org name; otherwise the layout's
        // own text stays.
        if(conclaveUser.getOrgName() != null && conclaveUser.getOrgName().length() > 0) {
            orgName.setText("Member of " + conclaveUser.getOrgName());
        }

        // ColorGenerator.MATERIAL picks the color from the key's hash, so a given user ID gets the
        // same fallback tile color each time.
        int color = ColorGenerator.MATERIAL.getColor(conclaveUser.getUserID());
        // A cached avatar is drawn at once; otherwise it is downloaded on a background thread.
        if(!MiscUtils.isEmpty(avatarUrl)) {
            if(Cache.getAvatar(this, avatarUrl) != null){
                userIcon.setImageDrawable(Cache.getAvatar(this, avatarUrl));
            }
            else {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            URL url = new URL(avatarUrl);
                            // The stream is decoded, cropped to a circle and stored in the cache,
                            // and the UI step then reads it back from the cache. Any exception is
                            // only printed, leaving the icon as the layout set it.
                            final Bitmap bmpImage = MiscUtils.getCircleBitmap(BitmapFactory.decodeStream(url.openConnection().getInputStream()));
                            Cache.addAvatar(UserProfile.this, avatarUrl, bmpImage);
                            // View changes must run on the main thread, hence runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    userIcon.setImageDrawable(Cache.getAvatar(UserProfile.this, avatarUrl));
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        else {
            // Without an avatar URL a rounded tile shows the initials, e.g. first name "jane" and
            // last name "doe" give "JD", drawn with corner radius 20.
            TextDrawable drawable = TextDrawable.builder().buildRoundRect(
                    initialOf(conclaveUser.getFirstName()) + initialOf(conclaveUser.getLastName()),
                    color, 20);
            userIcon.setImageDrawable(drawable);
        }
        // true means the user is already a contact, so the button offers removal.
        if(conclaveUser.isContact()){
            setContactButton(true);
        }
        else{
            setContactButton(false);
        }

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchConversation();
            }
        });

        // Both branches set the icon, the label and the verify button, and bind the same click
        // action to the button and the icon; postChainedCertificate and removeVerification repeat
        // these branches to switch state without rebuilding the screen.
        if(userIsVerified){

            Drawable verificationImage = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_verified_user).colorRes(R.color.green_800);
            verificationIcon.setImageDrawable(verificationImage);
            verificationLabel.setText("Verified Public Key");
            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeVerificationDialog();
                }
            });
            verificationIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeVerificationDialog();
                }
            });
            verifyButton.setBackgroundResource(R.color.conclave_primary);
            verifyButton.setText("Remove Verification");

        }
        else{

            Drawable verificationImage = new IconicsDrawable(this, GoogleMaterial.Icon.gmd_cancel).colorRes(R.color.grey_500);
            verificationIcon.setImageDrawable(verificationImage);
            verificationLabel.setText("Not Verified");
            verifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verificationDialog();
                }
            });
            verificationIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    verificationDialog();
                }
            });
            verifyButton.setBackgroundResource(R.color.green_800);
            verifyButton.setText("Verify Contact");
        }
    }

    /**
     * Upper-cases the name and takes its first character; an empty or null name gives an empty
     * string, so it adds nothing to the initials.
     */
    private String initialOf(String name){
        return MiscUtils.isEmpty(name) ? "" : String.valueOf(name.toUpperCase().charAt(0));
    }

    /**
     * First step of manual verification: a warning, then a password re-check through
     * PasswordCheck, and on success the fingerprint dialog from inflateVerifyDialog. Cancelling
     * the password prompt does nothing.
     */
    private void verificationDialog(){
        GenericAlertDialogProvider.getAlertBuilder(this)
                .setMessage("Verifying a contact's public key requires that the contact currently has access to their device, and preferably that you are in close proximity to the contact. \n\nIf you would like to proceed with verifying this contact's credentials, select \"OK\".")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        new PasswordCheck(profileContext, "Re-enter Password", "Please re-enter your password to begin verifying this contact:", new SudoCallback() {
                            @Override
                            public void success(String password) {
                                if(!MiscUtils.isEmpty(Arrays.toString(userRootCert))){
                                    inflateVerifyDialog();
                                }
                            }

                            @Override
                            public void cancelled() {

                            }
                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Confirmation before retracting verification; only Yes calls removeVerification.
     */
    private void removeVerificationDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(profileContext, R.style.AlertDialogCustomDestructive);
        builder.setTitle("Remove Verification");
        builder.setMessage("Retract your verification of this user?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeVerification();
            }
        });
        builder.setNegativeButton("No", null);
        builder.create().show();
    }

    /**
     * Routes the toolbar up arrow through onBackPressed so the fromLink handling applies there as
     * well.
     */
    @Override
    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * When opened from a link, RecentConversations is started before the normal back handling
     * closes this activity.
     */
    @Override
    public void onBackPressed(){
        if(fromLink){
            Intent returnIntent = new Intent(this, RecentConversations.class);
            startActivity(returnIntent);
        }
        super.onBackPressed();
    }


    /**
     * Builds the non-cancelable dialog that shows the contact's root-cert fingerprint and offers
     * two ways to confirm it: the Confirm button after comparing by eye, or the scan button, which
     * hands off to the QR path in onActivityResult.
     */
    private void inflateVerifyDialog(){

        CustomAlertBuilder builder = new CustomAlertBuilder(this);

        LayoutInflater inflater = this.getLayoutInflater();
        View verifyUser = inflater.inflate(R.layout.dialog_verify, null);
        View customTitle = inflater.inflate(R.layout.dialog_verify_title, null);
        TextView verifyHex = verifyUser.findViewById(R.id.verify_hex);

        try {
            byte[] fingerprint = CCC.ccc_get_fingerprint(userRootCert);
            // Stored in the field because onActivityResult later compares scanned text with it.
            hexFingerprint = new String(fingerprint);
            // A space goes after every four characters, and the space at index 24 then becomes a
            // line break, so the first line holds five groups (20 characters). The fingerprint
            // must be longer than 20 characters for both substring calls to succeed.
            String fingerprintFormat = hexFingerprint.replaceAll("(.{4})", "$1 ").trim();
            fingerprintFormat = fingerprintFormat.substring(0, 24) + "\n" + fingerprintFormat.substring(25);
            verifyHex.setText(fingerprintFormat);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Button scanQR =  customTitle.findViewById(R.id.scan_qr);
        // With camera permission the scan starts now; without it a request is made and
        // onRequestPermissionsResult starts the scan if granted. The dialog is dismissed in both
        // cases because the result comes back through onActivityResult, not through this dialog.
        scanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ContextCompat.checkSelfPermission(UserProfile.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    IntentIntegrator integrator = new IntentIntegrator(UserProfile.this);
                    integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                 }else{
                    ActivityCompat.requestPermissions(UserProfile.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
                }
                verifyUserDialog.dismiss();
            }
        });

        builder.setView(verifyUser);
        builder.setCustomTitle(customTitle);
        builder.setNegativeButton(R.string.cancel, null);
        // Confirm relies on the user's visual match and runs the same chaining path as a matching
        // scan.
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialogHandler progressDialog = new ProgressDialogHandler(UserProfile.this, "Verifying public key...");
                progressDialog.showDialog();
                verifyUserKeys(userRootCert, progressDialog);
            }
        });

        // Not cancelable, so only Cancel, Confirm or the scan button closes it.
        builder.setCancelable(false);
        verifyUserDialog = builder.create();
        verifyUserDialog.show();

    }

    /**
     * Fetches the signed-in user's own account, chains its signing cert with the contact's
     * confirmed root cert through CCC.chainCert, and posts the chain. Both failure paths here
     * close the progress dialog through the static ProgressDialogHandler.dismissDialog; otherwise
     * postChainedCertificate closes it.
     */
    private void verifyUserKeys(final byte[] confirmedRootCert, final ProgressDialogHandler progress){
        new AccountDetails(SessionManager.getUserIDBasedOnSession()) {
            @Override
            public void success(AccountDetailsResponseObject response) {
                try {
                    // The signing cert comes from the signed-in user's account response, and the
                    // root cert is the contact's.
                    byte[] chainedCert = CCC.chainCert(response.getSigningCert(), confirmedRootCert);
                    postChainedCertificate(new String(chainedCert), progress);

                } catch (IOException e) {
                    ProgressDialogHandler.dismissDialog();
                    e.printStackTrace();
                }
            }
            @Override
            public void error(String userDisplayableErrorMsg){
                ProgressDialogHandler.dismissDialog();
                failureAlert("Server Error", userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Sends the chained cert as text in a POST for the contact. On success it switches the screen
     * to the verified state in place, mirroring setupView's verified branch, without reloading the
     * activity.
     */
    private void postChainedCertificate(String chainedCert, final ProgressDialogHandler progress){

        new ContactVerification(chainedCert, "POST", userID) {
            @Override
            public void success() {

                ProgressDialogHandler.dismissDialog();
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(UserProfile.this);
                builder.setTitle("Success!");
                builder.setMessage("Contact's public key has been verified.");
                builder.setPositiveButton("OK", null);
                builder.setCancelable(false);
                builder.create().show();

                Drawable verificationImage = new IconicsDrawable(profileContext, GoogleMaterial.Icon.gmd_verified_user).colorRes(R.color.green_800);
                verificationIcon.setImageDrawable(verificationImage);
                verificationLabel.setText("Verified Public Key");
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeVerificationDialog();
                    }
                });
                verificationIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeVerificationDialog();
                    }
                });
                verifyButton.setBackgroundResource(R.color.conclave_primary);
                verifyButton.setText("Remove Verification");
            }

            @Override
            public void error(CurlHTTPResponseObject response) {
                ProgressDialogHandler.dismissDialog();
                failureAlert("Server Error", response.getServerProvidedErrorMsg());
            }
        };
    }

    /**
     * Re-reads the contact's details and overwrites conclaveUser, the names, the certs and
     * avatarUrl; no views are redrawn here. A failed fetch closes the activity.
     */
    private void resetValues(){


        new AccountDetails(userID) {
            @Override
            public void success(AccountDetailsResponseObject response) {
                conclaveUser = new ConclaveUser(response.getUsername(), userID, response.getFirstName(), response.getLastName(), response.getIsContact(), new byte[0], response.getOrgID(), response.getOrgName());

                userFirstName = response.getFirstName();
                userLastName = response.getLastName();
                userUsername = response.getUsername();
                userRootCert = response.getRootCert().getBytes();
                userSigningCert = response.getSigningCert().getBytes();
                userMediaCert = response.getMediaCert().getBytes();
                if(!MiscUtils.isEmpty(response.getAvatarUrl())){
                    avatarUrl = response.getAvatarUrl();
                }
            }
            @Override
            public void error(String userDisplayableErrorMsg){
                finish();
            }
        };
    }

    /**
     * A DELETE with no body retracts verification. Success shows a notice, refreshes the stored
     * details through resetValues and switches the controls to the unverified state; failure shows
     * the server's message and leaves the screen as it was.
     */
    private void removeVerification(){
        new ContactVerification(null, "DELETE", userID) {
            @Override
            public void success() {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(UserProfile.this);
                builder.setTitle("Verification Removed");
                builder.setMessage("Contact's public key is no longer verified.");
                builder.setPositiveButton("OK", null);
                builder.setCancelable(false);
                builder.create().show();

                resetValues();

                Drawable verificationImage = new IconicsDrawable(profileContext, GoogleMaterial.Icon.gmd_cancel).colorRes(R.color.grey_500);
                verificationIcon.setImageDrawable(verificationImage);
                verificationLabel.setText("Not Verified");
                verifyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verificationDialog();
                    }
                });
                verificationIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verificationDialog();
                    }
                });
                verifyButton.setBackgroundResource(R.color.green_800);
                verifyButton.setText("Verify Contact");
            }

            @Override
            public void error(CurlHTTPResponseObject response) {
                failureAlert("Server Error", response.getServerProvidedErrorMsg());
            }
        };
    }

    /**
     * Non-cancelable dialog that only its OK button closes.
     */
    private void failureAlert(String title, String error){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(error);
        builder.setPositiveButton("OK", null);
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Decides what this screen does. With no userID extra it closes. The signed-in user's own ID,
     * or the base user ID, opens Settings and closes this screen. Any other ID fetches that
     * account and continues to checkContactVerification, and that callback fills every field
     * setupView reads.
     */
    private void getIntentExtras(){

        Intent i = getIntent();
        if(i.getExtras().containsKey("userID")){
            String intentUserID = i.getStringExtra("userID");
            userID = intentUserID;

            // A missing fromLink extra defaults to false.
            if(i.getBooleanExtra("fromLink", false)){
                fromLink = true;
            }

            // The own-profile test compares against both the session user ID and the base user ID.
            if(!userID.equals(SessionManager.getUserIDBasedOnSession()) && !userID.equals(SessionManager.getBaseUserID())){

                new AccountDetails(intentUserID) {
                    @Override
                    public void success(AccountDetailsResponseObject response) {
                        conclaveUser = new ConclaveUser(response.getUsername(), userID, response.getFirstName(), response.getLastName(), response.getIsContact(), new byte[0], response.getOrgID(), response.getOrgName());

                        userFirstName = response.getFirstName();
                        userLastName = response.getLastName();
                        userUsername = response.getUsername();
                        userRootCert = response.getRootCert().getBytes();
                        userSigningCert = response.getSigningCert().getBytes();
                        userMediaCert = response.getMediaCert().getBytes();
                        // avatarUrl changes only when the response has a non-empty URL; otherwise
                        // it keeps its empty default and setupView draws initials.
                        if(!MiscUtils.isEmpty(response.getAvatarUrl())){
                            avatarUrl = response.getAvatarUrl();
                        }
                        // The verification state is fetched next, and the layout is built only
                        // after that answer.
                        checkContactVerification();
                    }
                    @Override
                    public void error(String userDisplayableErrorMsg){
                        finish();
                    }
                };
            }
            else{

            // The user's own profile is handled by Settings, so this activity starts it and
            // finishes.
            Intent settingsIntent = new Intent(this, Settings.class);
            startActivity(settingsIntent);
            finish();

            }
        }
        else{
            finish();
        }
    }

    /**
     * A successful GET means the server holds a verification for this contact, and any error
     * response is read as unverified. Both paths end in resumeSetup; the success path first starts
     * the client-side check.
     */
    private void checkContactVerification() {
        new ContactVerification(null, "GET", userID) {
            @Override
            public void success() {
                userIsVerified = true;
                checkVerificationClientSide();
                resumeSetup();
            }

            @Override
            public void error(CurlHTTPResponseObject response) {
                userIsVerified = false;
                resumeSetup();
            }
        };
    }

    /**
     * Cross-checks the server's claim by passing the signed-in user's root and signing certs to
     * CCC.ccc_validate_cert_chain, with the contact's root, signing and media certs as the trusted
     * list. A false result or an IOException shows a warning, and success is only logged.
     */
    private void checkVerificationClientSide(){
        new AccountDetails(SessionManager.getUserIDBasedOnSession()) {
            @Override
            public void success(AccountDetailsResponseObject response) {
                try {
                    String [] trustedCerts = new String[]{new String(userRootCert), new String(userSigningCert), new String(userMediaCert)};
                    if(CCC.ccc_validate_cert_chain(response.getRootCert().getBytes(), response.getSigningCert().getBytes(), trustedCerts)){
                        Log.d("Contact Verification", "Success: Client was able to verify the chained certs.");
                    }else{
                        Log.d("Contact Verification", "Failure: Client was unable to verify the chained certs.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(UserProfile.this, R.style.AlertDialogCustomDestructive);
                        builder.setTitle("Warning");
                        builder.setMessage("The server has indicated that you have previously verified this contact's public key, but this could not be validated client-side.");
                        builder.setPositiveButton("OK", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    failureAlert("Warning", "The server has indicated that you have previously verified this contact's public key, but this could not be validated client-side.");
                }


            }
            @Override
            public void error(String userDisplayableErrorMsg){
                failureAlert("Server Error", userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Opens a conversation with a one-element user-ID list, titled with the contact's first and
     * last names.
     */
    private void launchConversation(){
        Intent conversationIntent = new Intent(this, Conversation.class);
        ArrayList<String> userIDs = new ArrayList<String>();
        userIDs.add(conclaveUser.getUserID());
        conversationIntent.putExtra("conversationTitle", conclaveUser.getFirstName() + " " + conclaveUser.getLastName());
        conversationIntent.putExtra("user_id_array", userIDs);
        startActivity(conversationIntent);
    }

    /**
     * Shows the up arrow with an empty title and collapses the app bar without animation.
     */
    private void setupToolbar(){

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(com.wang.avi.R.drawable.abc_ic_ab_back_mtrl_am_alpha);;
        getSupportActionBar().setTitle("");
        AppBarLayout appBar = (AppBarLayout) findViewById(R.id.appbar);
        appBar.setExpanded(false, false);
        appBar.setActivated(false);

    }

    /**
     * The flag says whether the user is currently a contact: true shows Remove Contact wired to
     * removeAsContact, and false shows Add Contact wired to addAsContact. Each call replaces the
     * previous click listener.
     */
    private void setContactButton(boolean removeUser ){
        if(removeUser){
            contactButton.setText("Remove Contact");
            contactButton.setBackgroundResource(R.color.conclave_primary);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeAsContact();
                }
            });
        }
        else{
            contactButton.setText("Add Contact");
            contactButton.setBackgroundResource(R.color.blue_800);
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addAsContact();
                }
            });
        }
    }

    /**
     * Adds the contact by user ID behind a progress dialog. Success flips the button to its remove
     * form; failure shows a generic error and leaves the button unchanged.
     */
    private void addAsContact() {
        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(this, "Adding contact...");
        progressDialogHandler.showDialog();
        new Contact() {

            @Override
            public void success() {
                progressDialogHandler.dismissDialog();
                setContactButton(true);
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                progressDialogHandler.dismissDialog();
                GenericAlertDialogProvider
                        .getAlertBuilder(UserProfile.this)
                        .setMessage("Error adding contact")
                        .setPositiveButton("OK", null)
                        .show();
            }
        }.addByUserID(conclaveUser.getUserID());
    }

    /**
     * Asks for confirmation first, and only Remove starts the request. Success flips the button
     * back to Add Contact; failure shows a generic error.
     */
    private void removeAsContact() {
        new AlertDialog.Builder(this, R.style.AlertDialogCustomDestructive)
                .setMessage("Are you sure you want to remove this contact?")
                .setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(UserProfile.this, "Removing contact...");
                        progressDialogHandler.showDialog();
                        new Contact() {

                            @Override
                            public void success() {
                                progressDialogHandler.dismissDialog();
                                setContactButton(false);
                            }

                            @Override
                            public void error(String userDisplayableErrorMsg) {
                                progressDialogHandler.dismissDialog();
                                String message = "Error removing contact";
                                GenericAlertDialogProvider
                                        .getAlertBuilder(UserProfile.this)
                                        .setMessage(message)
                                        .setPositiveButton("OK", null)
                                        .show();
                            }
                        }.remove(UserProfile.this.conclaveUser.getUserID());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }



}
