/*
 * Builds the dialogs for managing the active organization: a single-choice menu leads, on confirm,
 * to a rename prompt, an invite prompt or an information notice. The dialogs read the
 * organization's name and IDs from SessionManager's static session state. The rename path writes
 * the new name back there, and into the drawer header, only after the rename request reports
 * success. Both prompts cast the given Context to Activity to inflate their layouts, so callers
 * must pass an Activity.
 */
package com.belvivio.management;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.belvivio.api.organization.NewOrgName;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.ui.primary.Contacts;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.CustomAlertBuilder;
import com.mikepenz.materialdrawer.AccountHeader;
import com.sygnul.sygnul.R;

public class OrgManager {



    /**
     * Shows the management menu with no item preselected (checked index -1). Confirm reads the
     * checked row from the dialog's ListView and dispatches by position, so the order of
     * Constants.managementOptions must match cases 0 to 2. Confirming with nothing chosen gives a
     * position outside 0 to 2, which falls to default and closes without action.
     */
    public static void manageOrgDialog(final Context context, final AccountHeader accountHeader) {
        CustomAlertBuilder callbackBuilder = new CustomAlertBuilder(context);

        SpannableString title = new SpannableString("Manage " + SessionManager.getActiveOrganizationName());
        // The span runs from 0 to the full length, so the whole title, including the organization
        // name, is drawn black.
        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
        callbackBuilder.setTitle(title);

        callbackBuilder.setSingleChoiceItems(Constants.managementOptions, -1, null);
        callbackBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ListView lw = ((AlertDialog) dialog).getListView();
                switch (lw.getCheckedItemPosition()) {
                    case 0:
                        // Rename Organization
                        renameOrganization(context, accountHeader);
                        break;
                    case 1:
                        // Invite User
                        orgInviteDialog(context);
                        break;
                    case 2:
                        orgManagementInfo(context);
                        break;
                    default:
                        break;
                }
            }
        });
        callbackBuilder.setNegativeButton(R.string.cancel, null);
        callbackBuilder.show();
    }

    /**
     * Prompts for a new name, prefilled with the current one. The Rename button sends it by
     * constructing NewOrgName; nothing else is called on that object here. Its success() or
     * error() override reports the outcome to the user.
     */
    private static void renameOrganization(final Context context, final AccountHeader accountHeader) {
        CustomAlertBuilder alert = new CustomAlertBuilder(context);
        String message = "Rename your organization by entering a new name below:";
        alert.setTitle("Rename Organization");
        alert.setMessage(message);
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_single_entry, null);
        final EditText orgNameInput = (EditText) promptsView.findViewById(R.id.single_entry);
        orgNameInput.setText(SessionManager.getActiveOrganizationName());
        orgNameInput.setHint("Organization Name");
        alert.setView(promptsView);
        alert.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String newName = orgNameInput.getText().toString();
                new NewOrgName(newName) {
                    @Override
                    public void success() {
                        // Update the current session
                        if (accountHeader != null) {
                            // The drawer's active profile shows the organization name in its email
                            // field, so the new name is written there and the header is refreshed
                            // to display it.
                            accountHeader.getActiveProfile().withEmail(newName);
                            accountHeader.updateProfile(accountHeader.getActiveProfile());
                        }
                        // Store the new session details
                        SessionManager.setOrgSessionDetails(ConclaveMainActivity.getAppContext(),
                                SessionManager.getActiveOrganizationID(),
                                newName,
                                SessionManager.getActiveOrganizationUserID(),
                                SessionManager.getActiveOrganizationAccountID());
                                // The stored session keeps its organization, user and account IDs;
                                // only the name changes. The notice is built from the Context
                                // passed in, not the application context used for storage.
                                CustomAlertBuilder builder = new CustomAlertBuilder(context);
                            builder.setTitle("Success!");
                            builder.setMessage("Your organization's name is now \"" + newName + "\".");
                            builder.setPositiveButton("OK", null);
                            AlertDialog alert = builder.create();
                            alert.show();
                    }
                    @Override
                    public void error(String userDisplayableErrorMsg) {
                        // Tell user we were not able to save new name.
                        CustomAlertBuilder builder = new CustomAlertBuilder(context);
                        builder.setTitle("Error");
                        // The message from the request is shown as is, after a fixed prefix.
                        builder.setMessage("Unable to rename organization. Error: " + userDisplayableErrorMsg);
                        builder.setPositiveButton("Close", null);
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                };
            }});
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = alert.create();
        // The dialog must be created and shown before getButton below, because AlertDialog only
        // returns its buttons once shown.
        dialog.show();
        // Get the positive button from the alert so that we can
        // enable it only while the name is long enough
        final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // the OK button is enabled only for names of at least 4 characters
        if (orgNameInput.getText().toString().length() >= 4) {
            // The initial state follows the prefilled name. A current name of 3 characters starts
            // with Rename disabled, and typing a fourth character enables it through the watcher
            // below.
            okButton.setEnabled(true);
        } else  {
            okButton.setEnabled(false);
        }
        orgNameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Checks the whole text after every edit, so deleting back to 3 characters
                // disables Rename again. Spaces count toward the length.
                if (s.length() >= 4) {
                    okButton.setEnabled(true);
                }
                else {
                    okButton.setEnabled(false);
                }
            }

        });
    }

    /**
     * Only informs the user; no request is made and no session state changes.
     */
    private static void orgManagementInfo(Context context) {
        CustomAlertBuilder builder = new CustomAlertBuilder(context);
        builder.setTitle("Other Management Features");
        builder.setMessage("The following organization management features are currently available on our web platform, and are coming soon for Android and iOS:" +
        "\n\n- Viewing Activity Logs\n- Adding Peer Organizations\n- Modifying Subscriptions\n- Organization Member Management");
        builder.setPositiveButton("Close", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Send checks the text against Android's standard email pattern before passing it to
     * UserManager.inviteOrgUser with a null third argument. Invalid input shows an alert instead.
     * Because the prompt closes when any of its buttons is pressed, the user must reopen it to try
     * again.
     */
    private static void orgInviteDialog(final Context context) {
        CustomAlertBuilder alert = new CustomAlertBuilder(context);
        alert.setTitle("Invite User to Org");
        alert.setMessage("Invite a user to join \"" + SessionManager.getActiveOrganizationName() + "\" by entering their email below:");
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_single_entry, null);
        final EditText emailInput = (EditText) promptsView.findViewById(R.id.single_entry);
        emailInput.setHint("Email");
        alert.setView(promptsView);
        alert.setPositiveButton("Send", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String email = emailInput.getText().toString();
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    UserManager.inviteOrgUser(context, email, null);
                } else {
                    GenericAlertDialogProvider.getAlertBuilder(context)
                            .setMessage("Invalid email address.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }});

        // Opens the Contacts activity with the boolean extra key_org_invite set to true, as an
        // alternative to typing an email.
        alert.setNeutralButton("Search Conclave", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(context, Contacts.class);
                intent.putExtra("key_org_invite", true);
                context.startActivity(intent);
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = alert.create();
        dialog.show();
    }
}
