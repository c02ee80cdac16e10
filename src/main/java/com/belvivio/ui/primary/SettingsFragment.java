/*
 * Builds the signed-in user's settings screen and carries out each setting it offers. Every
 * tappable row shares one click listener that hands its view ID to onSettingClicked, which opens a
 * dialog or sends a request through an API class whose success and error overrides report back
 * with toasts or alerts. Three switches mirror boolean entries of the default SharedPreferences,
 * and turning photo sync on also makes sure a vault folder exists and stores its ID. Keys are
 * backed up either to the server through KeyBundle or to a file in Downloads through KeyRecovery,
 * the latter only once the storage permission is granted. Two static members read the FIPS
 * preference and log the user out without needing a fragment instance.
 */
package com.belvivio.ui.primary;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.api.auth.Logout;
import com.belvivio.api.collection.CreateCollection;
import com.belvivio.api.user.AccountSelection;
import com.belvivio.api.user.KeyBundle;
import com.belvivio.api.user.PasswordBackup;
import com.belvivio.api.user.PhoneNumber;
import com.belvivio.api.user.Profile;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.ProgressCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.management.NewPassword;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.R;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import java.util.ArrayList;

/**
 * The user's own settings: profile (name, alternate email, phone number), key and password backups, password change
 * and the switches of the crypto library's FIPS mode, SMS mode and photo sync.
 */
public class SettingsFragment extends Fragment {

    /**
     * Tag for the LogManager lines of this class; static because the static logout path logs with
     * it too.
     */
    private static final String DEBUG_TAG = "SettingsFragment";

    //Preference: run the crypto library in FIPS mode
    private static final String KEY_FIPS_MODE = "fipsMode";
    //Preference: show the phone's SMS threads beside the Conclave conversations (read by RecentConversations)
    private static final String KEY_SMS_MODE = "sms_mode";
    //Preferences: upload the phone's photos into the vault folder photoSyncID (RecentConversations.beginPhotoSync)
    private static final String KEY_PHOTO_SYNC = "photoSync";
    private static final String KEY_PHOTO_SYNC_ID = "photoSyncID";

    /**
     * Request code passed to requestPermissions and checked in onRequestPermissionsResult, so only
     * the storage request made by saveKeysToFile leads back into it.
     */
    private static final int WRITE_KEY_FILE_REQUEST = 1;

    private TextView profileName;

    /**
     * Static so code without this fragment can read the preference; the default false matches the
     * default the FIPS switch shows, so an unset preference looks the same in both places.
     */
    public static boolean getFipsMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FIPS_MODE, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // Each switch is given the preference key it shows and writes; the photo sync switch also
        // triggers folder creation through preferenceSwitch.
        preferenceSwitch((SwitchCompat) view.findViewById(R.id.fips_mode), KEY_FIPS_MODE);
        preferenceSwitch((SwitchCompat) view.findViewById(R.id.sms_mode), KEY_SMS_MODE);
        preferenceSwitch((SwitchCompat) view.findViewById(R.id.photo_sync), KEY_PHOTO_SYNC);

        profileName = (TextView) view.findViewById(R.id.profile_name);
        showProfileName();
        // One listener serves all rows below; it only forwards the clicked view's ID, so a new
        // setting needs both an entry in the array and a branch in onSettingClicked.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSettingClicked(v.getId());
            }
        };
        // Each ID must exist in fragment_settings, since findViewById would return null and
        // setOnClickListener would then throw.
        int[] settings = {R.id.profile_name, R.id.phone_number, R.id.backup_keys, R.id.backup_keys_questions, R.id.save_keys_file,
                R.id.remove_key_backup, R.id.backup_password, R.id.remove_password_backup, R.id.change_password};
        for (int setting : settings) {
            view.findViewById(setting).setOnClickListener(onClick);
        }
        return view;
    }

    /**
     * The switch shows the preference and sets it when flipped
     */
    private void preferenceSwitch(SwitchCompat preferenceSwitch, final String key) {
        // The stored value is applied before the listener is attached, so showing the saved state
        // neither writes the preference again nor starts folder creation.
        preferenceSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(key, false));
        preferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes in the background, so the new value is visible to readers at once
                // without blocking the UI thread.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(key, isChecked).apply();
                // Only turning photo sync on needs work beyond saving; turning any switch off just
                // stores false and keeps the saved folder ID.
                if (isChecked && key.equals(KEY_PHOTO_SYNC)) {
                    makePhotoSyncFolder();
                }
            }
        });
    }

    /**
     * Photo sync uploads into the folder kept in photoSyncID: when none is kept, one is made in My Stuff
     */
    private void makePhotoSyncFolder() {
        // An existing folder ID is reused, so switching photo sync off and on again makes no
        // second folder.
        if (!MiscUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(KEY_PHOTO_SYNC_ID, ""))) {
            return;
        }
        new CreateCollection("", "Photo Sync") {
            @Override
            public void success(String collectionID) {
                // The application context is used instead of getActivity(), so the ID is saved
                // even if the fragment has been detached by the time the server answers.
                PreferenceManager.getDefaultSharedPreferences(ConclaveMainActivity.getAppContext()).edit().putString(KEY_PHOTO_SYNC_ID, collectionID).apply();
            }

            @Override
            public void error(String errorMsg) {
                // On failure no ID is stored while the switch stays on; the next time it is
                // switched on, the check above finds no ID and tries again.
                MiscUtils.simpleAlertWithTitle(getActivity(), "Error", "Unable to create the photo sync folder. " + errorMsg);
            }
        };
    }

    private void onSettingClicked(int id) {
        // Each branch matches one ID from the array in onCreateView; an ID not listed here is
        // ignored.
        if (id == R.id.profile_name) {
            editProfile();
        } else if (id == R.id.phone_number) {
            changePhoneNumber();
        } else if (id == R.id.backup_keys) {
            backUpKeys();
        } else if (id == R.id.backup_keys_questions) {
            // Key backup with security questions and password backup both open BackupQA, told
            // apart by which of its two extras is set to true.
            startActivity(new Intent(getActivity(), BackupQA.class).putExtra(BackupQA.BACKUP_KEYS, true));
        } else if (id == R.id.save_keys_file) {
            saveKeysToFile();
        } else if (id == R.id.remove_key_backup) {
            removeKeyBackup();
        } else if (id == R.id.backup_password) {
            startActivity(new Intent(getActivity(), BackupQA.class).putExtra(BackupQA.BACKUP_PASSWORD, true));
        } else if (id == R.id.remove_password_backup) {
            removePasswordBackup();
        } else if (id == R.id.change_password) {
            changePassword();
        }
    }

    private void showProfileName() {
        profileName.setText(SessionManager.getFirstName() + " " + SessionManager.getLastName());
    }

    /*PROFILE*/

    private void editProfile() {
        // Passing null as the parent is needed because the alert dialog, not a view group, becomes
        // the layout's parent.
        View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_profile, null);
        final EditText firstName = (EditText) dialog.findViewById(R.id.firstname);
        final EditText lastName = (EditText) dialog.findViewById(R.id.lastname);
        final EditText email = (EditText) dialog.findViewById(R.id.email);
        // Only the names are prefilled; the alternate email field starts empty.
        firstName.setText(SessionManager.getFirstName());
        lastName.setText(SessionManager.getLastName());
        CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());
        builder.setTitle("Edit Profile");
        builder.setView(dialog);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The names are trimmed and captured here so the success callback stores exactly
                // what was sent.
                final String first = firstName.getText().toString().trim();
                final String last = lastName.getText().toString().trim();
                new Profile() {
                    @Override
                    public void success() {
                        // Username, IDs and the stored email are passed back unchanged, so only
                        // the names change locally; the alternate email entered is sent to the
                        // server but not kept in the session.
                        SessionManager.setSessionDetails(getActivity(), SessionManager.getUsername(), SessionManager.getBaseUserID(),
                                SessionManager.getAccountID(), first, last, SessionManager.getEmail());
                        // Reloading after the write refreshes the session values that
                        // SessionManager returns, so showProfileName reads the new names.
                        SessionManager.loadSessionDetails(getActivity());
                        showProfileName();
                        MiscUtils.genericShortToast("Profile updated");
                    }

                    @Override
                    public void error(String errorMsg) {
                        MiscUtils.simpleAlertWithTitle(getActivity(), "Error", "Unable to update your profile. " + errorMsg);
                    }
                }.updateProfile(first, last, email.getText().toString().trim());
            }
        });
        builder.create().show();
    }

    private void changePhoneNumber() {
        View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_phone_number, null);
        final IntlPhoneInput phoneInput = (IntlPhoneInput) dialog.findViewById(R.id.phone_input);
        CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());
        builder.setTitle("Change Phone Number");
        builder.setMessage("Enter your new phone number. We will send a confirmation code to it.");
        builder.setView(dialog);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                final String phone = phoneInput.getNumber();
                // First of two steps: the "POST" request submits the number, and only on success
                // does the code dialog open to confirm it.
                new PhoneNumber(phone, "POST") {
                    @Override
                    public void success() {
                        enterPhoneCode(phone);
                    }

                    @Override
                    public void error(String errorMsg) {
                        MiscUtils.simpleAlertWithTitle(getActivity(), "Error", errorMsg);
                    }
                }.updatePhoneNumber();
            }
        });
        final AlertDialog phoneAlert = builder.create();
        phoneAlert.show();
        // Disabled only after show(), because an AlertDialog has no buttons before it is shown; it
        // stays disabled until the input reports a valid number.
        phoneAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        phoneInput.setOnValidityChange(new IntlPhoneInput.IntlPhoneInputListener() {
            @Override
            public void done(View view, boolean isValid) {
                // Called on every validity change, so the button follows the number as the user
                // edits it.
                phoneAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValid);
            }
        });
    }

    private void enterPhoneCode(final String phone) {
        View dialog = getActivity().getLayoutInflater().inflate(R.layout.dialog_enter_code, null);
        final EditText code = (EditText) dialog.findViewById(R.id.code_entry);
        CustomAlertBuilder builder = new CustomAlertBuilder(getActivity());
        builder.setTitle("Confirm Phone Number");
        builder.setMessage("Enter the confirmation code sent to " + phone + ":");
        builder.setView(dialog);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Second step: the same number with "PUT" and the trimmed code completes the
                // change that changePhoneNumber started.
                new PhoneNumber(phone, "PUT") {
                    @Override
                    public void success() {
                        MiscUtils.simpleAlertWithTitle(getActivity(), "Success!", "Your phone number is now " + phone + ".");
                    }

                    @Override
                    public void error(String errorMsg) {
                        MiscUtils.simpleAlertWithTitle(getActivity(), "Error", errorMsg);
                    }
                }.confirmPhoneNumber(code.getText().toString().trim());
            }
        });
        builder.create().show();
    }

    /*KEY BACKUP*/

    private void backUpKeys() {
        // The progress dialog is dismissed through the static dismissDialog in both callbacks, so
        // each outcome must reach one of them.
        new ProgressDialogHandler(getActivity(), "Sending keys to server...").showDialog();
        // Nothing is called on the KeyBundle after construction; the "POST" request and its
        // callbacks are set up by these arguments alone.
        new KeyBundle(null, "POST", true, SessionManager.getUsername(), null) {
            @Override
            public void success(ArrayList<String> questions) {
                ProgressDialogHandler.dismissDialog();
                MiscUtils.genericShortToast("Key backup created");
            }

            @Override
            public void error(CurlHTTPResponseObject response) {
                ProgressDialogHandler.dismissDialog();
                MiscUtils.simpleAlertWithTitle(getActivity(), "Error", "Unable to create key backup. " + response.getServerProvidedErrorMsg());
            }
        };
    }

    private void saveKeysToFile() {
        // Without the storage permission the method asks for it and returns;
        // onRequestPermissionsResult calls it again once permission is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own requestPermissions is used so the result comes back to this
            // fragment's onRequestPermissionsResult rather than only the activity's.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_KEY_FILE_REQUEST);
            return;
        }
        // Passing false keeps the user's earlier key files in Downloads next to the new one;
        // externalKeyBackup shows the toast for success and failure itself.
        if (KeyRecovery.externalKeyBackup(KeyManager.getKeys(), SessionManager.getUsername(), false)) {
            // Only a key file that was written is reported to the server; the outcome is just
            // logged and the user is not alerted.
            new AccountSelection() {
                @Override
                public void success() {
                    LogManager.printDebug(DEBUG_TAG, "Local key backup noted on the server");
                }

                @Override
                public void error(String errorMsg) {
                    LogManager.printError(DEBUG_TAG, "Unable to note the local key backup: " + errorMsg);
                }
            };
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == WRITE_KEY_FILE_REQUEST) {
            // An empty result array, which Android delivers when the request is interrupted,
            // counts as a denial and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveKeysToFile();
            } else {
                MiscUtils.genericLongToast("You cannot save an external copy of your keys without granting this permission.");
            }
        }
    }

    private void removeKeyBackup() {
        MiscUtils.onClickMessageWithTitle(getActivity(), "Remove Key Backup", "Remove the backup of your keys from the Conclave server?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same KeyBundle as backUpKeys but with "DELETE"; the questions list passed to
                // success is not used here.
                new KeyBundle(null, "DELETE", true, SessionManager.getUsername(), null) {
                    @Override
                    public void success(ArrayList<String> questions) {
                        MiscUtils.genericShortToast("Key backup removed");
                    }

                    @Override
                    public void error(CurlHTTPResponseObject response) {
                        MiscUtils.simpleAlertWithTitle(getActivity(), "Error", "Unable to remove key backup. " + response.getServerProvidedErrorMsg());
                    }
                };
            }
        });
    }

    /*PASSWORD*/

    private void removePasswordBackup() {
        MiscUtils.onClickMessageWithTitle(getActivity(), "Remove Password Backup", "Remove the backup of your password from the Conclave server?", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the "DELETE" method is given; every other argument is null because removing
                // a backup sends no answers or keys.
                new PasswordBackup("DELETE", null, null, null, null, null) {
                    @Override
                    public void success(PasswordBackupResponse response) {
                        MiscUtils.genericShortToast("Password backup removed");
                    }

                    @Override
                    public void error(String errorMsg) {
                        MiscUtils.simpleAlertWithTitle(getActivity(), "Error", "Unable to remove password backup. " + errorMsg);
                    }
                };
            }
        });
    }

    private void changePassword() {
        // Two steps: beginChangePassword runs first, and only its callback opens the dialog for
        // the new password.
        NewPassword.beginChangePassword(getActivity(), new GenericCallback() {
            @Override
            public void triggerCallback() {
                NewPassword.passwordDialog(getActivity(), new ProgressCallback() {
                    //Called from the thread that re-encrypts the keys as well as from the requests that follow
                    @Override
                    public void trigger(final String message, final boolean done) {
                        // getActivity() is read when each update arrives; if the fragment has been
                        // detached it returns null and the update is dropped.
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Updates can arrive on a background thread, and dialogs may only be
                        // touched on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!done) {
                                    // Every update that is not done opens a progress dialog with
                                    // that message; the final update dismisses it through the
                                    // static handler.
                                    new ProgressDialogHandler(activity, message).showDialog();
                                } else {
                                    ProgressDialogHandler.dismissDialog();
                                    // A final update with a null message only closes the progress
                                    // dialog, without showing an alert.
                                    if (message != null)
                                        MiscUtils.simpleAlertWithTitle(activity, "Password Changed", message);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(final String message) {
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // An error also ends any progress dialog still showing before the
                                // alert appears.
                                ProgressDialogHandler.dismissDialog();
                                MiscUtils.simpleAlertWithTitle(activity, "Error", message);
                            }
                        });
                    }
                });
            }

            @Override
            public void error(String errMsg) {
                MiscUtils.simpleAlertWithTitle(getActivity(), "Error", errMsg);
            }
        });
    }

    /**
     * Logs the user out: ends the session on the server, then clears the session on this device (cookie, user and
     * organization details) and the device keys.
     */
    public static void clearSessionAndKeys() {
        // Static and built on the application context, so logout works from places that hold no
        // SettingsFragment.
        new Logout() {
            @Override
            public void success() {
                clearLocalSessionAndKeys();
            }

            @Override
            public void error(String errorMessage) {
                LogManager.printError(DEBUG_TAG, "The server did not end the session: " + errorMessage);
                // The local session is cleared whatever the server answers, so the device is
                // logged out even when the request fails.
                clearLocalSessionAndKeys();
            }
        };
    }

    private static void clearLocalSessionAndKeys() {
        Context context = ConclaveMainActivity.getAppContext();
        // Blank values overwrite the stored session, and loadSessionDetails then pulls them into
        // what SessionManager returns, so the cleared state takes effect at once.
        SessionManager.setSessionCookie(context, "");
        SessionManager.setSessionDetails(context, "", "", "", "", "", "");
        SessionManager.clearOrgSessionDetails(context);
        SessionManager.loadSessionDetails(context);
        // Device keys are cleared after the session details.
        KeyManager.clearDeviceKeys(context);
        KeyManager.loadDeviceKeys(context); // none are left: the keys in memory go too, as after a restart
    }
}
