/*
 * Drives the app's entry screen: on launch it either resumes a stored session after a server
 * identity check or shows a username and password form, and from there it routes into sign-up,
 * username or password recovery, key-bundle recovery, or registering this device as a new one. A
 * login attempt first tries the key set already stored on the device, then scans storage for a
 * matching backup key file, and falls back to a prompt offering Add (PIN or QR pairing) or Recover
 * when no usable keys are found. Each server call is an anonymous subclass whose success and error
 * overrides continue the flow, so control hops between dialogs and callbacks rather than returning
 * to callers. State shared across those hops lives in instance fields: the bound form views, the
 * recovery username and secret, and the add-device credentials that survive a trip to the QR
 * scanner. Successful paths end in proceedAsLoggedInUser, which starts the next screen and
 * finishes this activity.
 */
package com.belvivio.ui.primary;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivio.ConclaveMainApp;
import com.belvivio.api.auth.Challenge;
import com.belvivio.api.auth.ForgotUsername;
import com.belvivio.api.auth.WhoAmI;
import com.belvivio.api.org_account.GetDevice;
import com.belvivio.api.signup.GetRegistration;
import com.belvivio.api.signup.PostRegistrationToken;
import com.belvivio.api.signup.TokenValidation;
import com.belvivio.api.user.KeyBundle;
import com.belvivio.api.user.KeyRequest;
import com.belvivio.api.user.KeyRetrieval;
import com.belvivio.api.user.PasswordBackup;
import com.belvivio.api.user.PasswordRecovery;
import com.belvivio.api.user.RegistrationNotification;
import com.belvivio.callbacks.AuthenticationCallback;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.NewDeviceCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.AuthenticateUser;
import com.belvivio.key_operations.ConclaveKeyAccess;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.KeyRecovery;
import com.belvivio.key_operations.NewDeviceCreate;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.DeviceManager;
import com.belvivio.management.LogManager;
import com.belvivio.ui.dialogs.GenericAlertDialogProvider;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.AnyOrientationCaptureActivity;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.KeyfileScanTask;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.PiwikTracker;
import com.torvanix.library.CCC;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pixplicity.sharp.Sharp;
import com.sygnul.sygnul.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.piwik.sdk.Tracker;
import org.piwik.sdk.extra.TrackHelper;

/**
 * Activity whose layout is chosen at runtime by checkLoginStatus rather than directly in onCreate,
 * so the views exist only on the paths that call setContentView. Most methods open an AlertDialog
 * and leave the next step to a button listener or a server callback. Progress dialogs are shown
 * through ProgressDialogHandler instances and are closed in several places through its static
 * dismissDialog.
 */
public class Login extends AppCompatActivity {

	/**
	 * Permission request codes echoed back in onRequestPermissionsResult. Because they are final
	 * and initialised with constants, Java treats them as constant variables, which is what allows
	 * them as case labels there. The values must stay distinct from one another, since two equal
	 * case labels would not compile.
	 */
	private final int fullSystemLookupPermissionCallback = 70;
	private final int MY_PERMISSIONS_REQUEST_CAMERA = 75;
	private final int writeKeyFilePermission = 1;
	private final int writeKeyFileBeforeSignup = 2;
	private final int readKeyFileBeforeLogin = 3;

	/**
	 * Bound by setupInputFields and null until it runs. On the resumed-session path
	 * checkLoginStatus never sets the login layout, so these stay null there; code that reads them
	 * must only run after the login form has been shown.
	 */
	private EditText usernameField;
	private EditText passwordField;
	private TextView processButton;
	private TextView signupButton;
	private TextView forgotButton;

	/**
	 * Intent extra keys read by checkForRecoveryAction. A launch intent must carry both the
	 * username and the secret key to trigger recovery. The password flag is optional:
	 * Bundle.getBoolean yields false when it is absent, which selects key-bundle recovery instead
	 * of password recovery.
	 */
	public static final String RECOVER_USERNAME = "recoverUsername";
	public static final String RECOVER_SECRET = "recoverSecret";
	public static final String RECOVER_PASSWORD = "recoverPassword";
	/**
	 * Recovery inputs, filled either from launch extras in checkForRecoveryAction or from the
	 * phone verification dialog. beginPasswordRecovery reads them when it runs, possibly a second
	 * time after confirmUsername supplies a missing username.
	 */
	private String recoveryUsername;
	private String recoverySecret;
	private boolean recoverPassword = false;

	/**
	 * Reassigned each time confirmUsername builds its dialog. The Confirm listener in
	 * beginPasswordRecovery reads it at click time, so it refers to the field of the most recently
	 * built dialog.
	 */
	private EditText usernameRecoveryInput;

	/**
	 * Reference to the open add-device dialog. Its own Scan QR button uses it to dismiss the
	 * dialog before the scanner or the permission prompt takes over.
	 */
	private AlertDialog addDeviceDialog;
	/**
	 * Credentials remembered across the QR round trip. The scan result arrives in onActivityResult
	 * and a camera grant arrives in onRequestPermissionsResult, where the original locals are
	 * gone, so both rebuild the dialog from these. Every call to inflateAddDeviceDialog overwrites
	 * them.
	 */
	private String addDeviceUsername = "";
	private String addDevicePassword = "";

	/**
	 * Analytics tracker taken from the application object. It is assigned in onCreate only after
	 * checkLoginStatus returns, so it is still null during that call; the handlers that read it
	 * run later, in response to clicks.
	 */
	Tracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything touches the views, since it alone decides whether the login
		// layout is set. When a stored session looks usable, it shows a progress dialog and leaves
		// the layout unset until the server check answers.
		checkLoginStatus();
		tracker = ((ConclaveMainApp) getApplication()).getTracker();
		TrackHelper.track().screen("/conclave-intro/login/").title("Login").with(tracker);
	}

	@Override
	public void onBackPressed() {
		// finishAffinity ends this activity together with the activities below it in the task that
		// share its affinity, so Back leaves the app instead of returning to an earlier screen.
		finishAffinity();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Lowercases the username the same way the login button handler does before retrying
			// the login.
			case writeKeyFilePermission:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String username = usernameField.getText().toString().toLowerCase();
					String password = passwordField.getText().toString();
					processUserLogin(username, password);
				}
				break;
			// A grant repeats the key-file scan now that read access to external storage is held.
			// A denial skips straight to the Add/Recover prompt for this username.
			case readKeyFileBeforeLogin:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					scanForUserKeys(usernameField.getText().toString(), passwordField.getText().toString(), true);
				else
					recoverOrAddDevicePrompt(usernameField.getText().toString(), passwordField.getText().toString());
				break;
			// On grant, the key recovery scan starts. On denial, the user is told that recovery
			// from storage is unavailable while adding the device remains possible, and nothing
			// further is started.
			case fullSystemLookupPermissionCallback:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					String username = usernameField.getText().toString().toLowerCase();
					String password = passwordField.getText().toString();
					startRecoverKeys(username, password);
				} else
					GenericAlertDialogProvider.getAlertBuilder(this).setMessage("The system will be unable to recover your keys from your system without this permission. You can still 'ADD' your device.").setPositiveButton("OK", null).show();
				break;
			// On grant, launches the zxing scanner with a capture activity that is not locked to
			// one orientation; the result comes back through onActivityResult. On denial, the
			// add-device dialog that the Scan QR button dismissed is rebuilt from the remembered
			// credentials with an empty PIN, for manual entry.
			case MY_PERMISSIONS_REQUEST_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					IntentIntegrator integrator = new IntentIntegrator(this);
					integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
					integrator.setOrientationLocked(false);
					integrator.initiateScan();
				} else
					GenericAlertDialogProvider.getAlertBuilder(this).setMessage("The system will be unable to scan the QR without this permission. You can still manually enter the fields.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									inflateAddDeviceDialog(addDeviceUsername, addDevicePassword, "");
								}
							})
							.show();
				break;
		}
	}

	/**
	 * Code-entry dialog shared by sign-up and phone password recovery; the recovery flag picks the
	 * wording and what Confirm does. In sign-up, Confirm hands the phone number and code to
	 * confirmSecretToken. In recovery, it stores the code as recoverySecret, takes the username
	 * from the main form and calls beginPasswordRecovery. The token argument pre-fills the field,
	 * which confirmSecretToken relies on when it reopens the dialog after a failed check.
	 */
	private void verificationDialog(final String phoneNumber, final String token, final boolean recovery) {
		LayoutInflater inflater = getLayoutInflater();

		AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(this);
		final View dialog = inflater.inflate(R.layout.dialog_enter_code, null);
		builder.setView(dialog);

		String title;
		if (recovery)
			title = "Account Recovery";
		else
			title = "Sign Up for Conclave";

		String message;
		if (recovery)
			message = "Enter the verification code you received to resume recovery:";
		else
			message = "Enter the verification code you received to proceed with signing up for your Conclave account:";
		builder.setTitle(title);
		builder.setMessage(message);

		// Not cancelable, so tapping outside does not drop the user out of the flow; only the
		// buttons close it.
		builder.setCancelable(false);
		final EditText codeInputView = (EditText) dialog.findViewById(R.id.code_entry);
		if (!MiscUtils.isEmpty(token))
			codeInputView.setText(token);

		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (recovery) {
					recoverySecret = codeInputView.getText().toString();
					// If the main username field is empty here, beginPasswordRecovery notices and
					// asks for the username through confirmUsername before contacting the server.
					recoveryUsername = usernameField.getText().toString();
					beginPasswordRecovery();
				} else
					confirmSecretToken(phoneNumber, codeInputView.getText().toString());

			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog verificationAlert = builder.create();
		verificationAlert.show();
		// AlertDialog.getButton returns null until the dialog has been shown, so disabling Confirm
		// has to come after show(). The button starts disabled and is switched by the watcher
		// below.
		verificationAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

		codeInputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Confirm is enabled only at exactly six characters. Typing 12345 leaves it off,
				// 123456 turns it on, and a seventh character turns it off again.
				if (s.length() == 6)
					verificationAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				else
					verificationAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Checks a sign-up code against the server. Nothing is called on the TokenValidation instance
	 * after construction, so its success and error overrides are the only continuation. Success
	 * opens Signup with the verified phone number and code as extras. Failure explains the problem
	 * and reopens verificationDialog with the same code pre-filled, so it can be corrected.
	 */
	private void confirmSecretToken(final String phoneNumber, final String token) {
		final ProgressDialogHandler progress = new ProgressDialogHandler(Login.this, "Verifying code...");
		progress.showDialog();
		new TokenValidation(token, phoneNumber) {
			@Override
			public void success() {
				progress.dismissDialog();
				Intent registrationIntent = new Intent(Login.this, Signup.class);
				registrationIntent.putExtra("registrationPhone", phoneNumber);
				registrationIntent.putExtra("registrationToken", token);
				startActivity(registrationIntent);
			}

			@Override
			public void error(String userDisplayableErrorMsg) {
				progress.dismissDialog();
				new AlertDialog.Builder(Login.this).setMessage("There was a problem validating your code. Please ensure that the code is correct and try again.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						verificationDialog(phoneNumber, token, false);
					}
				}).setCancelable(false).show();
			}
		};
	}

	/**
	 * Requests a sign-up code by text for the given number. Success opens the code dialog with
	 * nothing pre-filled; failure shows a network-oriented message and ends the flow.
	 */
	private void sendTextToken(final String phoneNumber) {
		final ProgressDialogHandler progress = new ProgressDialogHandler(Login.this, "Sending confirmation...");
		progress.showDialog();
		new PostRegistrationToken(null, phoneNumber) {
			@Override
			public void success(PostRegistrationTokenResponse response) {
				progress.dismissDialog();
				verificationDialog(phoneNumber, "", false);
			}

			@Override
			public void error(String userDisplayableErrorMsg) {
				progress.dismissDialog();
				MiscUtils.simpleAlert(Login.this, "Unable to send confirmation text. Please check your network connection and try again later.");
			}
		};
	}

	/**
	 * First step of sign-up. Continue stays disabled until IntlPhoneInput reports a valid number
	 * through its validity listener, and the click handler checks isValid again before sending the
	 * code. A custom title carries a Use Email button that starts EmailSignup instead.
	 */
	private void phoneNumberSignup() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(this);
		final View dialog = inflater.inflate(R.layout.dialog_phone_number, null);
		builder.setView(dialog);
		View customTitle = inflater.inflate(R.layout.dialog_custom_title, null);
		TextView title = (TextView) customTitle.findViewById(R.id.custom_dialog_title);
		Button swapButton = (Button) customTitle.findViewById(R.id.manual_entry_button);
		swapButton.setText("Use Email");
		swapButton.setVisibility(View.VISIBLE);
		title.setText("Sign Up for Conclave");
		builder.setCustomTitle(customTitle);
		builder.setMessage("Enter your phone number below to begin creating your account. You will receive a text message with a confirmation code to enter in the following screen.");
		builder.setCancelable(false);

		final IntlPhoneInput phoneInputView = (IntlPhoneInput) dialog.findViewById(R.id.phone_input);
		// Recorded when the dialog opens, before the user enters anything, so it counts sign-up
		// attempts started rather than completed.
		PiwikTracker.trackEvent(tracker, "Signup", "Started");

		swapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailSignup = new Intent(Login.this, EmailSignup.class);
				startActivity(emailSignup);
			}
		});

		builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (phoneInputView.isValid()) {
					String phoneNumber = phoneInputView.getNumber();
					sendTextToken(phoneNumber);
				} else
					MiscUtils.genericLongToast("Invalid phone number");
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog phoneNumberAlert = builder.create();
		// The soft input mode is set on the window before show(), so the keyboard opens together
		// with the dialog and is ready for the number.
		phoneNumberAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		phoneNumberAlert.show();
		phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

		// The listener toggles Continue in both directions, so editing a valid number into an
		// invalid one disables the button again.
		phoneInputView.setOnValidityChange(new IntlPhoneInput.IntlPhoneInputListener() {
			@Override
			public void done(View view, boolean isValid) {
				if (isValid)
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				else
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

	}

	/**
	 * Binds the login form views and installs the sign-up and forgot handlers. It relies on the
	 * login layout already being set, since findViewById searches the current content view; each
	 * caller in checkLoginStatus calls setContentView just before it.
	 */
	private void setupInputFields() {
		ImageView conclaveLogo = (ImageView) findViewById(R.id.app_icon);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		processButton = (TextView) findViewById(R.id.process);
		signupButton = (TextView) findViewById(R.id.signup);
		forgotButton = (TextView) findViewById(R.id.forgot_something);
		ImageView background = (ImageView) findViewById(R.id.imgView);
		// The background is an SVG raw resource that Sharp renders into the image view.
		Sharp.loadResource(getResources(), R.raw.intro_slide_blank3).into(background);

		// OR-ing in the underline flag keeps whatever paint flags the views already have instead
		// of replacing them.
		signupButton.setPaintFlags(signupButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		forgotButton.setPaintFlags(forgotButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phoneNumberSignup();
			}
		});

		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forgotSomethingDialog();
			}
		});
		// Raises the logo above its sibling views, so the background image does not draw over it.
		conclaveLogo.bringToFront();
	}

	/**
	 * Second step of the forgot flow: choosing email or phone for either a username (flag true) or
	 * a password (flag false). The four combinations of flag and radio button lead to
	 * UsernameRecovery, showPasswordRecovery, showUsernameRecoveryPhone and
	 * showPasswordRecoveryPhone. This is separate from the String overload further down, which
	 * recovers key bundles.
	 */
	private void showRecoveryOptions(final boolean username) {
		String title;
		if (username)
			title = "Recover Username";
		else
			title = "Recover Password";
		String message = (username ? "You can recover your username" : "You can recover your password") + " by entering the email or phone number associated with your account.";

		CustomAlertBuilder builder = new CustomAlertBuilder(this, R.style.AlertDialogCustom);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setMessage(message);

		View recoveryDialog = getLayoutInflater().inflate(R.layout.dialog_email_phone, null);
		final RadioButton emailOption = (RadioButton) recoveryDialog.findViewById(R.id.email_option);
		final RadioButton phoneOption = (RadioButton) recoveryDialog.findViewById(R.id.phone_option);
		builder.setView(recoveryDialog);

		builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (emailOption.isChecked() && !username)
					showPasswordRecovery();
				else if (emailOption.isChecked() && username) {
					Intent forgotUsernameIntent = new Intent(Login.this, UsernameRecovery.class);
					startActivity(forgotUsernameIntent);
				} else if (phoneOption.isChecked() && !username) {
					showPasswordRecoveryPhone();
				} else if (phoneOption.isChecked() && username) {
					showUsernameRecoveryPhone();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog inviteAlert = builder.create();
		inviteAlert.show();
		// Continue starts disabled. The radio listener only ever enables it, which is enough
		// because a checked RadioButton stays checked when it is clicked again.
		inviteAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

		View.OnClickListener radioClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emailOption.isChecked() || phoneOption.isChecked())
					inviteAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			}
		};

		phoneOption.setOnClickListener(radioClick);
		emailOption.setOnClickListener(radioClick);

	}

	/**
	 * Sends a username reminder by text to the given number. Continue is gated on a valid number.
	 * Success and failure each end in an alert, and the failure alert shows the server's message.
	 */
	private void showUsernameRecoveryPhone() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(this);
		final View dialog = inflater.inflate(R.layout.dialog_phone_number, null);
		builder.setView(dialog);

		builder.setTitle("Recover Username");
		builder.setMessage("Enter the phone number associated with your account to recover your username.");
		builder.setCancelable(false);

		final IntlPhoneInput phoneInputView = (IntlPhoneInput) dialog.findViewById(R.id.phone_input);
		builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialogHandler progress = new ProgressDialogHandler(Login.this, "Sending...");
				progress.showDialog();
				new ForgotUsername(null, phoneInputView.getNumber()) {
					@Override
					public void success() {
						progress.dismissDialog();
						PiwikTracker.trackEvent(tracker, "Forgot Username", "Started", "Via Phone");
						MiscUtils.simpleAlertWithTitle(Login.this, "Username Sent!", "In just a moment, you should receive a text containing your username.");
					}

					@Override
					public void error(String userDisplayableErrorMsg) {
						progress.dismissDialog();
						MiscUtils.simpleAlert(Login.this, "Error: " + userDisplayableErrorMsg);
					}
				};
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog phoneNumberAlert = builder.create();
		phoneNumberAlert.show();
		phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

		phoneInputView.setOnValidityChange(new IntlPhoneInput.IntlPhoneInputListener() {
			@Override
			public void done(View view, boolean isValid) {
				if (isValid)
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				else
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

	}

	/**
	 * Starts phone-based password recovery. Once the server accepts the number, verificationDialog
	 * opens in recovery mode, so the texted code becomes the recovery secret.
	 */
	private void showPasswordRecoveryPhone() {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(this);
		final View dialog = inflater.inflate(R.layout.dialog_phone_number, null);
		builder.setView(dialog);

		builder.setTitle("Recover Password");
		builder.setMessage("Enter the phone number associated with your account to begin recovering your password.");
		builder.setCancelable(false);

		final IntlPhoneInput phoneInputView = (IntlPhoneInput) dialog.findViewById(R.id.phone_input);
		builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialogHandler progress = new ProgressDialogHandler(Login.this, "Sending...");
				progress.showDialog();

				new PasswordRecovery(null, phoneInputView.getNumber()) {
					@Override
					public void success() {
						progress.dismissDialog();
						// The number is read again from the input view inside the callback. The
						// view keeps its text after its dialog closes, so this is the number that
						// was sent.
						verificationDialog(phoneInputView.getNumber(), "", true);
						PiwikTracker.trackEvent(((ConclaveMainApp) getApplication()).getTracker(), "Password Recovery", "Started", "Via Phone");
					}

					@Override
					public void error(String userDisplayableErrorMsg) {
						progress.dismissDialog();
						new AlertDialog.Builder(Login.this).setTitle("Error").setMessage(userDisplayableErrorMsg).setPositiveButton("Close", null).setCancelable(true).show();
					}
				};
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog phoneNumberAlert = builder.create();
		phoneNumberAlert.show();
		phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

		phoneInputView.setOnValidityChange(new IntlPhoneInput.IntlPhoneInputListener() {
			@Override
			public void done(View view, boolean isValid) {
				if (isValid)
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				else
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});
	}

	/**
	 * Entry to the forgot flow. The single-choice items start with no selection (-1) and have no
	 * item listener, so the choice is read only when Confirm is pressed. Position 0 is Username
	 * and 1 is Password; -1 means nothing was picked, which only shows a toast as the dialog
	 * closes.
	 */
	private void forgotSomethingDialog() {
		CharSequence[] options = {"Username", "Password"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle("I forgot my...");
		builder.setSingleChoiceItems(options, -1, null);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ListView listOptions = ((AlertDialog) dialog).getListView();
				switch(listOptions.getCheckedItemPosition()) {
					case 0:
						// cancel() closes this chooser before the next dialog opens.
						dialog.cancel();
						showRecoveryOptions(true);
						break;
					case 1:
						dialog.cancel();
						showRecoveryOptions(false);
						break;
					default:
						Toast.makeText(Login.this, "No options selected", Toast.LENGTH_LONG).show();
						break;
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Email-based password recovery. The typed email is sent as entered, and both success and
	 * failure end in an alert; on failure, the alert shows the server's message.
	 */
	private void showPasswordRecovery() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle("Recover Password");
		builder.setMessage("If you have previously opted in to password recovery, enter your email below to begin the password recovery process:");
		builder.setCancelable(false);
		View emailDialog = getLayoutInflater().inflate(R.layout.dialog_single_entry, null);
		final EditText emailInput = (EditText) emailDialog.findViewById(R.id.single_entry);
		emailInput.setHint("Email");
		builder.setView(emailDialog);

		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog progress = new ProgressDialog(Login.this);
				progress.setTitle("Processing");
				progress.setMessage("Sending verification...");
				progress.show();
				String email = emailInput.getText().toString();

				new PasswordRecovery(email, null) {
					@Override
					public void success() {
						progress.dismiss();
						new AlertDialog.Builder(Login.this).setTitle("Success!").setMessage("Email sent! If you previously opted in to store an encrypted backup of your password " +
								"on the Conclave server, you will be able to follow the link in the email to begin recovery.").setPositiveButton("Ok", null).setCancelable(true).show();
						PiwikTracker.trackEvent(tracker, "Password Recovery", "Started", "Via Email");
					}

					@Override
					public void error(String userDisplayableErrorMsg) {
						progress.dismiss();
						new AlertDialog.Builder(Login.this).setTitle("Error").setMessage(userDisplayableErrorMsg).setPositiveButton("Close", null).setCancelable(true).show();

					}
				};
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Begin sign into application mode by adding listener to login button
	private void loginMode() {
		// Arms the login button and then, if the launch intent carries recovery extras, jumps
		// straight into password or key recovery. The button handler hides the keyboard and clears
		// focus. It accepts only a non-empty username and password, and otherwise shows one of
		// three messages depending on which of the two is missing.
		SessionManager.clearOrgSessionDetails(getApplicationContext());
		processButton.setOnClickListener(new View.OnClickListener() { // authenticate user
			public void onClick(View v) {
				ViewUtilities.tryToHideKeyboard(Login.this);
				// get fields from XML
				String username = usernameField.getText().toString().toLowerCase(); //always force lowercase
				String password = passwordField.getText().toString();
				usernameField.clearFocus();
				passwordField.clearFocus();
				if (!username.isEmpty() && !password.isEmpty())
					processUserLogin(username, password);
				else if (username.isEmpty() && password.isEmpty())
					GenericAlertDialogProvider.getAlertBuilder(Login.this).setMessage("Please enter a username and password to login").setPositiveButton("OK", null).show();
				else if (username.isEmpty())
					GenericAlertDialogProvider.getAlertBuilder(Login.this).setMessage("Please enter a username to login").setPositiveButton("OK", null).show();
				else if (password.isEmpty())
					GenericAlertDialogProvider.getAlertBuilder(Login.this).setMessage("Please enter a password to login").setPositiveButton("OK", null).show();
			}
		});
		// Recovery at launch: a true RECOVER_PASSWORD extra leads to password recovery. Otherwise
		// the username and secret are used to fetch a key bundle.
		if (checkForRecoveryAction()) {
			if (recoverPassword)
				beginPasswordRecovery();
			else
				recoverBackupKeys(recoveryUsername, recoverySecret);
		}
	}

	/**
	 * Asks for the username when password recovery starts without one. The caller's listener runs
	 * on Confirm, and the input is stored in usernameRecoveryInput so that listener can read it.
	 */
	private void confirmUsername(DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle("Confirm username");
		builder.setMessage("Confirm your username to continue the password recovery process.");
		builder.setCancelable(false);
		View usernameDialog = getLayoutInflater().inflate(R.layout.dialog_single_entry, null);
		usernameRecoveryInput = (EditText) usernameDialog.findViewById(R.id.single_entry);
		usernameRecoveryInput.setHint("Username");
		builder.setView(usernameDialog);
		builder.setPositiveButton(R.string.confirm, listener);
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Fetches the password backup for recoveryUsername using recoverySecret. When
	 * MiscUtils.isEmpty reports the username empty, it asks for the username and calls itself
	 * again from the Confirm listener; an answer that is still rejected leads to the same prompt
	 * again. Success opens RecoverBackup with the username, the security questions and the
	 * secPassword value from the response. Failure explains that no backup was found for that
	 * username.
	 */
	private void beginPasswordRecovery() {
		if (MiscUtils.isEmpty(recoveryUsername))
			confirmUsername(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					recoveryUsername = usernameRecoveryInput.getText().toString();
					beginPasswordRecovery();
				}
			});
		else {
			final ProgressDialog progress = new ProgressDialog(Login.this);
			progress.setTitle("Recovering Password");
			progress.setMessage("Checking server for password backup...");
			progress.show();

			new PasswordBackup("GET", null, null, null, recoveryUsername, recoverySecret) {
				@Override
				public void success(PasswordBackupResponse response) {
					progress.dismiss();
					Intent recoveryIntent = new Intent(Login.this, RecoverBackup.class);
					recoveryIntent.putExtra("username", recoveryUsername);
					recoveryIntent.putStringArrayListExtra("securityQuestions", response.getQuestions());
					recoveryIntent.putExtra("secPassword", response.getSecPassword());
					startActivity(recoveryIntent);
				}

				@Override
				public void error(String response) {
					progress.dismiss();
					ProgressDialogHandler.dismissDialog();
					CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
					builder.setTitle("No Backup Found");
					builder.setMessage("We were unable to find a backup password associated with the username \"" + recoveryUsername + "\". " +
							"Recovering a backed up password requires that you have previously backed up your password from the settings page of one of your devices");
					builder.setPositiveButton("OK", null);
					builder.create().show();
				}
			};
		}
	}

	/**
	 * Reads recovery extras from the launching intent and, as a side effect, fills
	 * recoveryUsername, recoverySecret and recoverPassword. Both RECOVER_USERNAME and
	 * RECOVER_SECRET must be present. For example, extras holding only a username return false and
	 * leave the fields untouched, while a username plus a secret without RECOVER_PASSWORD return
	 * true with recoverPassword false.
	 */
	private boolean checkForRecoveryAction() {
		boolean recoveryAction;
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(RECOVER_USERNAME) && extras.containsKey(RECOVER_SECRET)) {
			recoveryUsername = extras.getString(RECOVER_USERNAME);
			recoverySecret = extras.getString(RECOVER_SECRET);
			recoverPassword = extras.getBoolean(RECOVER_PASSWORD);
			recoveryAction = true;
		} else recoveryAction = false;
		return recoveryAction;
	}

	/**
	 * Decides whether the stored session can be resumed. Only one path skips the form: the device
	 * keys load, the saved username is non-empty, and both getPrivatePasswordKey and
	 * getDecryptedNPK are non-empty. On that path WhoAmI confirms the session with the server.
	 * Every other branch, including a failed WhoAmI, sets the login layout, binds the views and
	 * enters loginMode. For example, keys that are present alongside an empty saved username go
	 * straight to the form.
	 */
	private void checkLoginStatus() {
		SessionManager.loadSessionDetails(getApplicationContext());
		if (KeyManager.loadDeviceKeys(getApplicationContext())) { //true if keys have been created on this device
			if (!SessionManager.getUsername().isEmpty()) { // user actually logged in
				if (KeyManager.getKeys().getPrivatePasswordKey() != null && KeyManager.getKeys().getPrivatePasswordKey().length != 0) {
					if (KeyManager.getKeys().getDecryptedNPK() != null && KeyManager.getKeys().getDecryptedNPK().length != 0) {
						final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Login.this, "Processing", "Checking session state...");
						KeyManager.setNormalDecryptedPasswordKey(KeyManager.getKeys().getDecryptedNPK());
						// No dim and not cancelable: the check runs over the screen without a
						// layout, and the user cannot dismiss it while the request is pending.
						progressDialogHandler.setDialogBackgroundDim(0);
						progressDialogHandler.setNotCancelable();
						progressDialogHandler.showDialog();
						new WhoAmI("unclassified") {
							@Override
							public void success(WhoAmI.WhoamiResponseObject response) {
								// A non-empty organization ID in the response selects organization
								// session details. Otherwise, personal details are stored with the
								// fixed label Personal Mode as the last value.
								if (!response.getOrgID().isEmpty()) { // org mode
									SessionManager.setOrgSessionDetails(getApplicationContext(), response.getOrgID(), response.getOrgName(), response.getUserID(), response.getAccountID());
								} else
									SessionManager.setSessionDetails(getApplicationContext(), response.getUsername(), response.getUserID(), response.getAccountID(), response.getFirstName(), response.getLastName(), "Personal Mode");
								proceedAsLoggedInUser();
							}

							@Override
							public void error(String userDisplayableErrorMsg) {
								// On this path the login form is built only after the failure. On
								// success, proceedAsLoggedInUser finishes the activity without the
								// form ever being shown.
								LogManager.printDebug("checkLoginStatus", "session info is invalid, just make them login again");
								ProgressDialogHandler.dismissDialog();
								setContentView(R.layout.view_login);
								setupInputFields();
								loginMode();
							}
						};
					} else {
						LogManager.printDebug("checkLoginStatus", "no decrypted key, user needs to login - show them the login screen");
						setContentView(R.layout.view_login);
						setupInputFields();
						loginMode();
					}
				} else {
					setContentView(R.layout.view_login);
					setupInputFields();
					loginMode();
				}
			} else { // session info is empty, keys are present
				LogManager.printDebug("checkLoginStatus", "no session information, but there appear to be keys (is this bad??) either way - show login screen");
				setContentView(R.layout.view_login);
				setupInputFields();
				loginMode();
			}
		} else { // no keys, no indication they were ever logged in - proceed to login as new user
			LogManager.printDebug("checkLoginStatus", "no indication user has ever been logged in, show signup screen.");
			setContentView(R.layout.view_login);
			setupInputFields();
			loginMode();
		}
	}

	/**
	 * Looks for backup key files with KeyfileScanTask and, in onPostExecute, tries to log in with
	 * the newest one that belongs to the username. Files over the size limit, or whose JSON does
	 * not pass checkKeyValidityWithUsername, are dropped. The chosen file is decrypted with the
	 * password, persisted through KeyManager.setDeviceKeys, reloaded and then authenticated with
	 * processAuthentication. Most failures, including any exception, end in
	 * recoverOrAddDevicePrompt. A wrong password shows incorrectPasswordPrompt instead, and an
	 * empty result without storage permission first offers to request that permission.
	 */
	private void scanForUserKeys(final String username, final String password, final boolean fullSystemScan) {
		KeyfileScanTask task = new KeyfileScanTask(this, fullSystemScan) {
			@Override
			protected void onPostExecute(Result result) {
				super.onPostExecute(result);
				try {
					if (result.success) {
						List<File> files = result.files;
						List<File> validFiles = new ArrayList<>();

						Iterator<File> itr = files.iterator();
						// No candidates at all. If read access to external storage is already
						// granted, there is nothing more to search and the user goes to
						// Add/Recover. Without it, the user is asked whether to grant it first,
						// and declining leads to the same prompt.
						if (!itr.hasNext()) { // no files found!
							if (ContextCompat.checkSelfPermission(Login.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
								recoverOrAddDevicePrompt(username, password);
							else {
								MiscUtils.onClickMessageCancellable(Login.this, "We were unable to find a key file in the app's internal storage. Would you like to search your external storage?\n" +
												"\nIf this is your first time signing in on this device, you can ignore this message.", new DialogInterface.OnClickListener() {
											@RequiresApi(api = Build.VERSION_CODES.M)
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Activity.requestPermissions exists only from API
												// level 23, which the annotation records. The result
												// returns to onRequestPermissionsResult under
												// readKeyFileBeforeLogin.
												requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, readKeyFileBeforeLogin);
											}

										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												recoverOrAddDevicePrompt(username, password);
											}
										}
								);
							}
						} else {
							// Each file passes two filters in order: the size check first, then
							// parsing its JSON and matching it against the username. A 60000-byte
							// file is skipped without being read.
							while (itr.hasNext()) {
								File file = itr.next();
								if (file.length() < 50000) // key files are expected to stay below 50kb
									if (KeyRecovery.checkKeyValidityWithUsername(KeyRecovery.getJSONFromFilePath(Login.this, file.getAbsolutePath()), username))
										validFiles.add(file);
							}
							if (validFiles.isEmpty()) {
								LogManager.printDebug("scanForUserKeys", "Failed to find key set with specified username");
								recoverOrAddDevicePrompt(username, password);
							} else {
								Iterator<File> fileIterator = validFiles.iterator();
								File actualKeyFile = null;
								// The newest file wins by lastModified, using a strict comparison.
								// Files stamped 1000 and 3000 yield the 3000 one, and a tie keeps
								// the earlier file in list order. Because the start value is 0, a
								// file reporting 0 (File.lastModified returns 0 when the time
								// cannot be read) is never picked, which leaves actualKeyFile null
								// if every file reports 0.
								long tempTimestamp = 0;
								while (fileIterator.hasNext()) {
									File file = fileIterator.next();
									long newTimestamp = file.lastModified();
									if (newTimestamp > tempTimestamp) {
										tempTimestamp = newTimestamp;
										actualKeyFile = file;
									}
								}
								if (actualKeyFile != null) {
									ConclaveKeyAccess recoveredKeys = KeyRecovery.recoverKeyFile(KeyRecovery.getJSONFromFilePath(Login.this, actualKeyFile.getAbsolutePath()));
									if (recoveredKeys != null) {
										// These start as empty arrays so that, if decryption
										// throws, the length check below still sees an empty key
										// and treats it as a wrong password.
										byte[] recoveredDecryptedPPK = {};
										byte[] recoveredDecryptedNPK = {};
										try {
											recoveredDecryptedPPK = CCC.ccc_decrypt_passwordkey(recoveredKeys.getPrivatePasswordKey(), password);
											recoveredDecryptedNPK = CCC.ccc_decrypt_passwordkey(recoveredKeys.getNormalPasswordKey(), password);
										} catch (IOException e) {
											e.printStackTrace();
										}
										// Only the normal key result is tested here. A null or
										// empty result from decryption is read as an incorrect
										// password.
										if (recoveredDecryptedNPK == null || recoveredDecryptedNPK.length == 0) { // incorrect pw

											incorrectPasswordPrompt();
										} else {
											// Persists the recovered key set under the entered
											// username, with the freshly decrypted keys stored
											// alongside the encrypted ones.
											KeyManager.setDeviceKeys(getApplicationContext(), recoveredKeys.getEncryptedRootKey(),
													recoveredKeys.getEncryptedSigningKey(), recoveredKeys.getEncryptedMediaKey(), recoveredKeys.getEncryptedDeviceKey(), recoveredKeys.getPrivatePasswordKey(), recoveredKeys.getNormalPasswordKey(),
													recoveredDecryptedPPK, recoveredDecryptedNPK,
													recoveredKeys.getRootCert(), recoveredKeys.getSigningCert(), recoveredKeys.getMediaCert(), recoveredKeys.getDeviceCert(), username);
											// Reloading checks that what was just stored can be
											// read back. A false result sends the user to
											// Add/Recover instead of continuing.
											if (!KeyManager.loadDeviceKeys(getApplicationContext())) {
												LogManager.printDebug("scanForUserKeys", "Failed to load the set keys - must be error with keys");
												recoverOrAddDevicePrompt(username, password);
											} else {
												try {
													// Decrypts again from the reloaded keys rather than
													// reusing the earlier arrays, so KeyManager holds
													// keys derived from the set it actually loaded.
													KeyManager.setNormalDecryptedPasswordKey(CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getNormalPasswordKey(), password));
													KeyManager.setDecryptedPasswordKey(CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getPrivatePasswordKey(), password));
													processAuthentication(username, password);
												} catch (IOException e) {
													e.printStackTrace();
													LogManager.printDebug("scanForUserKeys", "Failed to decrypted passwordkey from keys. Could easily be incorrect password");
													incorrectPasswordPrompt();
												}
											}
										}
									} else {
										LogManager.printDebug("scanForUserKeys", "Failed to load keys from file");
										recoverOrAddDevicePrompt(username, password);
									}
								} else {
									LogManager.printDebug("scanForUserKeys", "Failed to load keys from file");
									recoverOrAddDevicePrompt(username, password);
								}
							}
						}
					} else { // failure (also could be cancelled)
						LogManager.printDebug("scanForUserKeys", "Failed to scan for key files");
						recoverOrAddDevicePrompt(username, password);
					}
				} // try
				catch (Exception e) {
					// Catch-all for anything thrown while processing the scan result. The trace is
					// printed and the user still gets the Add/Recover choice.
					e.printStackTrace();
					LogManager.printDebug("scanForUserKeys", "Encountered some sort of exception, trace should be above");
					recoverOrAddDevicePrompt(username, password);
				}
			}
		};
		// The three strings are passed to the scan task as its parameters. The task's constructor
		// has already received the full-scan flag, which every call in this class sets to true.
		task.execute("keybackup", "conclavebackup", "backup");
	}

	/**
	 * Shows a non-cancelable progress dialog and tries the keys already on the device first. If
	 * they load and their stored username matches, the password is checked locally by decrypting
	 * the private password key. A non-null result stores both decrypted keys and moves on to
	 * server authentication, while null or an IOException means a wrong password. Missing keys or
	 * a different username trigger a full storage scan instead. The dialog is closed later by
	 * whichever downstream path finishes.
	 */
	private void processUserLogin(String username, String password) {
		final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Login.this, "Attempting Login", "Synchronizing cardinal grammeters...");
		progressDialogHandler.setNotCancelable();
		progressDialogHandler.showDialog();
		if (!KeyManager.loadDeviceKeys(getApplicationContext())) {
			scanForUserKeys(username,password,true);
		} else {
			// Compared without regard to case, so a stored Alice matches an entered alice.
			if (KeyManager.getKeys().getUsername().equalsIgnoreCase(username)) {// verify password locally
				try {
					// Here a null result is the wrong-password signal, whereas the scan path also
					// treats an empty array that way.
					byte[] decryptedPassword = CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getPrivatePasswordKey(), password);
					if (decryptedPassword != null) {
						KeyManager.setDecryptedPasswordKey(decryptedPassword);
						KeyManager.setNormalDecryptedPasswordKey(CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getNormalPasswordKey(), password));
						processAuthentication(username, password);
					} else {
						incorrectPasswordPrompt();
					}
				} catch (IOException e) {
					e.printStackTrace();
					incorrectPasswordPrompt();
				}
			} else { // no key for the username that was entered
				scanForUserKeys(username,password,true);
			}
		}
	}

	/**
	 * Routes the now logged-in user onward and then finishes this activity. A pending upload (the
	 * uploadUri extra) resumes in RecentConversations with its URI, MIME type and name. Otherwise,
	 * a conversation_id whose organizationID equals the active organization opens that
	 * Conversation directly; for example, organizationID org1 while org1 is active, with
	 * conversation_id c7, opens c7. Any other case opens RecentConversations and passes the
	 * conversation details along only when a conversation ID exists.
	 */
	private void proceedAsLoggedInUser() {
		ProgressDialogHandler.dismissDialog();
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("uploadUri")) {
			Intent resumeUploadIntent = new Intent(this, RecentConversations.class);
			resumeUploadIntent.putExtra("uploadUri", (Parcelable) extras.getParcelable("uploadUri"));
			resumeUploadIntent.putExtra("uploadMime", extras.getString("uploadMime"));
			resumeUploadIntent.putExtra("uploadName", extras.getString("uploadName"));
			startActivity(resumeUploadIntent);
		} else {
			String organizationID = "";
			String conversationID = "";
			String conversationTitle = "";
			if (extras != null) {
				if (extras.getString("organizationID") != null && !extras.getString("organizationID").isEmpty()) {
					organizationID = extras.getString("organizationID");
				}
				// conversationTitle and conversationID can end up null here, because
				// Bundle.getString returns null for a missing key.
				conversationTitle = extras.getString("conversationTitle");
				conversationID = extras.getString("conversation_id");
			}
			if (organizationID.equals(SessionManager.getActiveOrganizationID()) && !MiscUtils.isEmpty(conversationID)) {
				Intent conversationIntent = new Intent(this, Conversation.class);
				conversationIntent.putExtra("conversation_id", conversationID);
				conversationIntent.putExtra("conversationTitle", conversationTitle);
				conversationIntent.putExtra("activityStackCleared", true);
				startActivity(conversationIntent);
			} else {
				Intent recentConversationsIntent = new Intent(this, RecentConversations.class);
				if (!MiscUtils.isEmpty(conversationID)) {
					recentConversationsIntent.putExtra("conversation_id", conversationID);
					recentConversationsIntent.putExtra("conversationTitle", conversationTitle);
					recentConversationsIntent.putExtra("organizationID", organizationID);
				}
				startActivity(recentConversationsIntent);
			}
		}
		finish(); // destroy login activity so it does not show up in activity stack
	}

	/**
	 * Closes any progress dialog through the static dismissDialog, reports the bad password, and
	 * selects the password text so the next keystroke replaces it.
	 */
	private void incorrectPasswordPrompt() {
		ProgressDialogHandler.dismissDialog();
		CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
		builder.setTitle("User Login Error");
		builder.setMessage("Invalid password");
		builder.setPositiveButton("OK", null);
		builder.create().show();
		passwordField.selectAll();
	}

	/**
	 * Key-bundle recovery chooser, separate from the boolean overload above. Email leads to
	 * emailBackupKeys, which asks for the address and does not use the username. Anything else is
	 * taken as the phone option, which leads to sendTextBackup with the username.
	 */
	private void showRecoveryOptions(final String username) {
		String title = "Recover Key Bundle";
		String message = "You can recover your key bundle using the email or phone number associated with your account:";
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setMessage(message);
		View inviteDialog = getLayoutInflater().inflate(R.layout.dialog_email_phone, null);
		final RadioButton emailOption = (RadioButton) inviteDialog.findViewById(R.id.email_option);
		final RadioButton phoneOption = (RadioButton) inviteDialog.findViewById(R.id.phone_option);
		builder.setView(inviteDialog);
		builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (emailOption.isChecked())
					emailBackupKeys();
				else
					sendTextBackup(username);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog inviteAlert = builder.create();
		inviteAlert.show();
		inviteAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
		View.OnClickListener radioClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emailOption.isChecked() || phoneOption.isChecked())
					inviteAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
			}
		};
		phoneOption.setOnClickListener(radioClick);
		emailOption.setOnClickListener(radioClick);
	}

	/**
	 * Phone-based key recovery. Once the server accepts the number, verifyTextBackup asks for the
	 * texted code with nothing pre-filled. The number is validated twice: by the validity listener
	 * that gates Continue, and again on click. A failed request shows the server-provided error
	 * message.
	 */
	private void sendTextBackup(final String username) {
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(this);
		final View dialog = inflater.inflate(R.layout.dialog_phone_number, null);
		builder.setView(dialog);

		builder.setTitle("Recover Keys");
		builder.setMessage("Enter the phone number associated with your account to begin recovering your account keys.");
		builder.setCancelable(false);
		TrackHelper.track().screen("/conclave-intro/key-recovery-phone/").title("Key Recovery (Phone)").with(tracker);

		final IntlPhoneInput phoneInputView = (IntlPhoneInput) dialog.findViewById(R.id.phone_input);
		builder.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (phoneInputView.isValid()) {
					final ProgressDialogHandler progress = new ProgressDialogHandler(Login.this, "Sending...");
					progress.showDialog();
					String phoneNumber = phoneInputView.getNumber();
					new KeyRequest(null, phoneNumber) {
						@Override
						public void success(boolean success) {
							progress.dismissDialog();
							verifyTextBackup(username, null);
							PiwikTracker.trackEvent(((ConclaveMainApp) getApplication()).getTracker(), "Key Recovery", "Started", "Via Phone");
						}

						@Override
						public void error(CurlHTTPResponseObject response) {
							progress.dismissDialog();
							AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(Login.this);
							builder.setTitle("Error");
							builder.setMessage(response.getServerProvidedErrorMsg());
							builder.setPositiveButton("OK", null);
							builder.create().show();
						}
					};
				} else
					MiscUtils.genericLongToast("Invalid phone number");
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog phoneNumberAlert = builder.create();
		phoneNumberAlert.show();
		phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

		phoneInputView.setOnValidityChange(new IntlPhoneInput.IntlPhoneInputListener() {
			@Override
			public void done(View view, boolean isValid) {
				if (isValid)
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				else
					phoneNumberAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});
	}

	/**
	 * Takes the texted code and requests the key bundle for the username with it. Success opens
	 * RecoverBackup with the security questions. On failure, the same code is tried against the
	 * basic key backup through checkForBasicBackup. Confirm is gated on exactly six characters, as
	 * in verificationDialog.
	 */
	private void verifyTextBackup(final String username, String token) {
		LayoutInflater inflater = getLayoutInflater();

		AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(this);
		final View dialog = inflater.inflate(R.layout.dialog_enter_code, null);
		builder.setView(dialog);
		builder.setTitle("Recover Account");
		builder.setMessage("Enter the verification code you received to proceed with recovering your Conclave account:");
		builder.setCancelable(false);
		final EditText codeInputView = (EditText) dialog.findViewById(R.id.code_entry);
		if (!MiscUtils.isEmpty(token))
			codeInputView.setText(token);

		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog progress = new ProgressDialog(Login.this);
				progress.setTitle("Recovering Keys");
				progress.setMessage("Checking server for key backup...");
				progress.show();
				new KeyBundle(null, "GET", false, username, codeInputView.getText().toString()) {
					@Override
					public void success(ArrayList<String> securityQuestions) {
						progress.dismiss();
						Intent recoveryIntent = new Intent(Login.this, RecoverBackup.class);
						recoveryIntent.putExtra("username", username);
						recoveryIntent.putStringArrayListExtra("securityQuestions", securityQuestions);
						startActivity(recoveryIntent);
					}

					@Override
					public void error(CurlHTTPResponseObject response) {
						progress.dismiss();
						// fall back to the basic key backup
						checkForBasicBackup(username, codeInputView.getText().toString());
					}
				};
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog verificationAlert = builder.create();
		verificationAlert.show();
		verificationAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);

		codeInputView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 6)
					verificationAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
				else
					verificationAlert.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Email-based key recovery: sends the typed address and reports the outcome, showing the
	 * server-provided message on failure. The input is a plain EditText created in code rather
	 * than inflated from a layout.
	 */
	private void emailBackupKeys() {
		CustomAlertBuilder builder = new CustomAlertBuilder(this);
		builder.setTitle("Recover Backup Keys");
		builder.setMessage("Enter your email below to begin recovering your backed up keys:");
		final EditText emailInput = new EditText(this);
		emailInput.setTextColor(Color.BLACK);
		builder.setView(emailInput);
		TrackHelper.track().screen("/conclave-intro/key-recovery-email/").title("Key Recovery (Email)").with(tracker);
		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final ProgressDialog progress = new ProgressDialog(Login.this);
				progress.setMessage("Sending email...");
				progress.show();
				String userEmail = emailInput.getText().toString();
				new KeyRequest(userEmail, null) {
					@Override
					public void success(boolean success) {
						progress.dismiss();
						AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(Login.this);
						builder.setTitle("Success!");
						builder.setMessage("Email sent! If this email is associated with a set of backup keys on the Conclave server, you will be able to follow the link in the email to begin recovery.");
						builder.setPositiveButton("OK", null);
						builder.create().show();
						PiwikTracker.trackEvent(((ConclaveMainApp) getApplication()).getTracker(), "Key Recovery", "Started", "Via Email");
					}

					@Override
					public void error(CurlHTTPResponseObject response) {
						progress.dismiss();
						AlertDialog.Builder builder = GenericAlertDialogProvider.getAlertBuilder(Login.this);
						builder.setTitle("Error");
						builder.setMessage(response.getServerProvidedErrorMsg());
						builder.setPositiveButton("OK", null);
						builder.create().show();
					}
				};
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Reached whenever usable keys are missing. GetRegistration reports whether the username is
	 * available. Unavailable means an account exists, so the user is offered Recover
	 * (showRecoveryOptions with the username) or Add (startAddDevice). Available means there is no
	 * such account, which usernameDoesNotExist handles. If the check itself fails, a New Device
	 * prompt with the same text is shown and it still offers Add.
	 */
	private void recoverOrAddDevicePrompt(final String username, final String password) {
		new GetRegistration(username) {
			@Override
			public void success(boolean available) {
				if (!available) { // user exists
					// The shared progress dialog from the login attempt is closed before the
					// prompt appears.
					ProgressDialogHandler.dismissDialog();
					CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
					builder.setTitle("New Device?");
					builder.setMessage("Sorry, we couldn't find your keys on this device. If you have access to your account on another nearby device, you may ADD this device, " +
							"otherwise you can RECOVER if you have previously stored a backup of your keys on the Conclave server.");
					builder.setNegativeButton(R.string.cancel, null);
					builder.setNeutralButton("Recover", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showRecoveryOptions(username);
						}
					});
					builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startAddDevice(username, password);
						}
					});
					builder.create().show();
				} else
					usernameDoesNotExist();
			}

			@Override
			public void error(String userDisplayableErrorMsg) {
				ProgressDialogHandler.dismissDialog();
				CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
				builder.setTitle("New Device?");
				builder.setMessage("Sorry, we couldn't find your keys on this device. If you have access to your account on another nearby device, you may ADD this device, " +
						"otherwise you can RECOVER if you have previously stored a backup of your keys on the Conclave server.");
				builder.setNegativeButton(R.string.cancel, null);
				builder.setNeutralButton("Recover", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAddDevice(username, password);
					}
				});
				builder.create().show();
			}
		};
	}

	/**
	 * Key recovery from storage is the same full scan that login uses, with the same follow-up on
	 * success or failure.
	 */
	private void startRecoverKeys(final String username, String password) {
		scanForUserKeys(username,password,true);
	}

	/**
	 * Records the start of device pairing with the username as the analytics user ID, notifies the
	 * server with this device's name, and opens the add-device dialog at once. The notification's
	 * overrides are empty, so its outcome never affects the flow.
	 */
	private void startAddDevice(final String username, String password) {
		PiwikTracker.trackEvent(((ConclaveMainApp) getApplication()).getTracker().setUserId(username), "Add As Device", "Started");
		new RegistrationNotification(username, MiscUtils.getDeviceName()) {
			@Override
			public void success() {
			}

			@Override
			public void error(String userDisplayableErrorMsg) {
			}
		};
		inflateAddDeviceDialog(username, password, "");
	}

	/**
	 * Launch-time key recovery using a username and secret from the intent. Success opens
	 * RecoverBackup with the security questions; failure falls back to the basic backup with the
	 * same secret.
	 */
	private void recoverBackupKeys(final String username, String secret) {
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("Recovering Keys");
		progress.setMessage("Checking server for key backup...");
		progress.show();
		new KeyBundle(null, "GET", false, username, secret) {
			@Override
			public void success(ArrayList<String> securityQuestions) {
				progress.dismiss();
				Intent recoveryIntent = new Intent(Login.this, RecoverBackup.class);
				recoveryIntent.putExtra("username", username);
				recoveryIntent.putStringArrayListExtra("securityQuestions", securityQuestions);
				startActivity(recoveryIntent);
			}

			@Override
			public void error(CurlHTTPResponseObject response) {
				progress.dismiss();
				// fall back to the basic key backup
				checkForBasicBackup(username, secret);
			}
		};
	}

	/**
	 * Basic key-backup recovery, which needs the account password. With an empty password field,
	 * it asks for the password, writes it into the field and calls itself again. Otherwise
	 * KeyRetrieval fetches the bundle using the secret. A saved bundle is loaded, both password
	 * keys are decrypted with the password and stored on the key object, and a non-empty normal
	 * key leads to postRecoveryDevice. Once that succeeds, the keys are backed up and cleared from
	 * KeyManager, and the user is asked to log in again.
	 */
	private void checkForBasicBackup(final String username, final String secret) {
		if (passwordField.getText().toString().isEmpty()) {
			AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
			passwordBuilder.setTitle("Enter password");
			passwordBuilder.setMessage("Enter your password to continue recovering your keys.");
			passwordBuilder.setCancelable(false);
			View passwordDialog = getLayoutInflater().inflate(R.layout.dialog_single_entry, null);
			final EditText passwordInput = (EditText) passwordDialog.findViewById(R.id.single_entry);
			passwordInput.setHint("Password");
			passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordBuilder.setView(passwordDialog);
			passwordBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					passwordField.setText(passwordInput.getText().toString());
					checkForBasicBackup(username, secret);
				}
			});
			passwordBuilder.setNegativeButton(R.string.cancel, null);
			passwordBuilder.create().show();
			return;
		}
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setTitle("Recovering Keys");
		progress.setMessage("Checking server for key backup...");
		progress.show();
		new KeyRetrieval(username, secret, null) {
			@Override
			public void success(KeyRetrieval.Response recoveryDevice) {
				progress.dismiss();
				// A false result from saveKeyBundle stops the flow here, before any key is loaded
				// or decrypted.
				if (!recoveryDevice.saveKeyBundle())
					MiscUtils.simpleAlert(Login.this, "Unable to save key bundle. This may be due to insufficient device storage, or you may not have granted permission for Conclave to write to storage.");
				else {
					final ProgressDialogHandler newProgress = new ProgressDialogHandler(Login.this, "Creating new recovery device...");
					newProgress.showDialog();
					try {
						KeyManager.loadDeviceKeys(ConclaveMainActivity.getAppContext());
						byte[] decryptedNPK = CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getNormalPasswordKey(), passwordField.getText().toString());
						byte[] decryptedPPK = CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getPrivatePasswordKey(), passwordField.getText().toString());
						KeyManager.getKeys().setUserDecryptedPrivatePasswordKey(decryptedPPK);
						KeyManager.getKeys().setUserDecryptedNormalPasswordKey(decryptedNPK);
						// Only the normal key result gates the recovery-device post. The private
						// key result has already been stored on the key object, whatever it is.
						if (decryptedNPK != null && decryptedNPK.length != 0) {
							KeyManager.setNormalDecryptedPasswordKey(decryptedNPK);
							new DeviceManager().postRecoveryDevice(recoveryDevice, passwordField.getText().toString(), new GenericCallback() {
								@Override
								public void triggerCallback() {
									newProgress.dismissDialog();
									//set into place and then complete sys backup
									KeyRecovery.systemKeyBackup(KeyManager.getKeys(), usernameField.getText().toString().toLowerCase(), false);
									// Clearing device keys after the system backup means the
									// recovered set is not left loaded. The user logs in again
									// from the form.
									KeyManager.clearDeviceKeys(Login.this);
									MiscUtils.simpleAlert(Login.this, "Your key bundle has been successfully recovered. You may now re-attempt to log in.");
								}

								@Override
								public void error(String reason) {
									newProgress.dismissDialog();
									MiscUtils.simpleAlert(Login.this, reason);
								}
							});
						} else {
							MiscUtils.simpleAlert(Login.this, "Incorrect password");
							MiscUtils.deleteRecursive(getFilesDir());
						}
					} catch (IOException e) {
						e.printStackTrace();
						newProgress.dismissDialog();
						MiscUtils.simpleAlert(Login.this, "Unable to recover your key bundle. Please try again.");
					}
				}
			}

			@Override
			public void error(CurlHTTPResponseObject response) {
				progress.dismiss();
				// Closes both this request's ProgressDialog and any dialog held by
				// ProgressDialogHandler, then explains that no backup was found, appending the
				// server's error text.
				ProgressDialogHandler.dismissDialog();
				CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
				builder.setTitle("No Backup Found");
				builder.setMessage("We were unable to find a set of backup keys associated with the username you entered. Recovering backup keys requires that you have previously backed up your keys from the settings page of one of your devices.\n" +
						"\nIf you have not done this, you will need to authorize this device from a separate device that already has access to your account.\n" +
						"\nError: " + response.getServerProvidedErrorMsg());
				builder.setPositiveButton("OK", null);
				builder.create().show();
			}
		};
	}

	/**
	 * Closes any progress dialog and tells the user the username was not found. It is reached when
	 * GetRegistration reports the name as available.
	 */
	private void usernameDoesNotExist() {
		ProgressDialogHandler.dismissDialog();
		CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
		builder.setTitle("Username correct?");
		builder.setMessage("This username does not exist. Please check to make sure it is entered correctly.");
		builder.setNegativeButton("OK", null);
		builder.create().show();
	}

	/**
	 * Final server step of a login, once the keys are decrypted. AuthenticateUser reports through
	 * the callback. A successful login stores session details from the challenge response, reloads
	 * them and routes onward through proceedAsLoggedInUser. Any error other than 404 shows the
	 * server's message. Progress updates and fetched organization keys are ignored here.
	 */
	private void processAuthentication(final String username, final String password) {
		final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Login.this, "Attempting Login", "Processing authentication...");
		progressDialogHandler.setNotCancelable();
		progressDialogHandler.showDialog();
		new AuthenticateUser(username, new AuthenticationCallback() {
			@Override
			public void updateProgress(String progressStatus) { //not used
			}

			@Override // a 404 means the account has no keys for this device
			public void error(String userDisplayableErrorString, int httpResponseCode) {
				ProgressDialogHandler.dismissDialog();
				if (httpResponseCode == 404)
					recoverOrAddDevicePrompt(username, password);
				else {
					CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
					builder.setTitle("Error");
					builder.setMessage(userDisplayableErrorString);
					builder.setPositiveButton("OK", null);
					builder.create().show();
				}
			}

			@Override
			public void orgKeysFetched(GetDevice.GetDeviceResponse orgKeys) {
			}

			@Override
			public void userLoggedIn(Challenge.ChallengeResponse challengeResponse) {
				SessionManager.setSessionDetails(Login.this, challengeResponse.getUsername(), challengeResponse.getUserID(), challengeResponse.getResourceID(),
						challengeResponse.getFirstname(), challengeResponse.getLastname(), challengeResponse.getEmail());
				SessionManager.loadSessionDetails(getApplicationContext());
				proceedAsLoggedInUser();
			}
		}, getApplicationContext());
	}

	/**
	 * Registers this device using the PIN from the other device and a nickname. Progress text from
	 * NewDeviceCreate is relayed to the dialog. When the device is added, its keys are decrypted
	 * with the password, persisted and reloaded, a key-file backup is written, and
	 * processUserLogin runs again, now able to find local keys stored under the username. Errors
	 * show the message from the callback.
	 */
	private void startCreateNewDevice(final String username, final String password, String devicePin, String deviceNickname) {
		final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(Login.this, "Starting process...");
		progressDialogHandler.setNotCancelable();
		progressDialogHandler.showDialog();
		new NewDeviceCreate(username, devicePin, deviceNickname, password, new NewDeviceCallback() {
			@Override
			public void updateProgress(String progressStatus) {
				progressDialogHandler.updateProgressDialog(progressStatus);
			}

			@Override
			public void deviceAdded(ConclaveKeyAccess conclaveKeyAccess) {
				PiwikTracker.trackEvent(((ConclaveMainApp) getApplication()).getTracker().setUserId(username), "Add As Device", "Completed");
				ProgressDialogHandler.dismissDialog();
				// With these empty defaults, a decryption IOException still lets a key set be
				// stored, just with empty decrypted keys; processUserLogin then derives them again
				// from the password.
				byte[] decryptedPPK = {};
				byte[] decryptedNPK = {};
				try {
					decryptedPPK = CCC.ccc_decrypt_passwordkey(conclaveKeyAccess.getPrivatePasswordKey(), password);
					decryptedNPK = CCC.ccc_decrypt_passwordkey(conclaveKeyAccess.getNormalPasswordKey(), password);
				} catch (IOException e) {
					e.printStackTrace();
				}
				KeyManager.setDeviceKeys(getApplicationContext(), conclaveKeyAccess.getEncryptedRootKey(),
						conclaveKeyAccess.getEncryptedSigningKey(), conclaveKeyAccess.getEncryptedMediaKey(), conclaveKeyAccess.getEncryptedDeviceKey(),
						conclaveKeyAccess.getPrivatePasswordKey(), conclaveKeyAccess.getNormalPasswordKey(), decryptedPPK, decryptedNPK,
						conclaveKeyAccess.getRootCert(), conclaveKeyAccess.getSigningCert(), conclaveKeyAccess.getMediaCert(), conclaveKeyAccess.getDeviceCert(), username);
				KeyManager.loadDeviceKeys(getApplicationContext());
				// back up the key file created above
				KeyRecovery.systemKeyBackup(KeyManager.getKeys(), username, true);
				processUserLogin(username, password);
			}

			@Override
			public void error(String userDisplayableErrorString) {
				ProgressDialogHandler.dismissDialog();
				CustomAlertBuilder builder = new CustomAlertBuilder(Login.this);
				builder.setTitle("Error");
				builder.setMessage(userDisplayableErrorString);
				builder.setPositiveButton("OK", null);
				builder.create().show();
			}
		});
	}

	// Handle activity results
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for request codes that are not the scanner's, and those
		// results go to the superclass. A cancelled scan gives null contents, and nothing happens.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) { // qr scanner returns
			if (scanResult.getContents() != null) {
				String qrString = scanResult.getContents();
				try {
					// The QR text is split on ampersands into username, pinCode and domain; for
					// u&4821&d, the PIN is 4821. Fewer than three parts throws
					// ArrayIndexOutOfBoundsException, a subclass of IndexOutOfBoundsException,
					// which the catch below handles. Only the PIN is used; the username and domain
					// are just logged, and the dialog reopens with the remembered credentials.
					String username = qrString.split("&")[0];
					LogManager.printDebug("onActivityResult", "QR-scanned username: " + username);

					String pinCode = qrString.split("&")[1];
					LogManager.printDebug("onActivityResult", "QR-scanned pinCode received");
					String domain = qrString.split("&")[2];
					LogManager.printDebug("onActivityResult", "QR-scanned Domain: " + domain);

					inflateAddDeviceDialog(addDeviceUsername, addDevicePassword, pinCode);
				} catch (IndexOutOfBoundsException e1) {
					LogManager.printDebug("onActivityResult", "QR code reading was malformed. This is the string: " + qrString);
					android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
					builder.setTitle("Malformed Input");
					builder.setMessage("The QR code seems malformed.");
					builder.setCancelable(true);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});
					builder.setPositiveButton("Manual Entry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					builder.setNegativeButton("Rescan", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								// Rescan starts a scan through the generic SCAN action with
								// request code 0, not through IntentIntegrator.
								Intent intent = new Intent("com.google.zxing.client.android.SCAN");
								intent.putExtra("SCAN_MODE", "PRODUCT_MODE"); // "PRODUCT_MODE for bar codes
								startActivityForResult(intent, 0);
							} catch (Exception e) {
								e.printStackTrace(); // no qr scanner app installed on device?
							}
						}
					}); // Rescan
					android.app.AlertDialog alert = builder.create();
					alert.show();
				} // catch
			} // if contents not empty
		} else { // not qr scanner intent
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Builds the pairing dialog and remembers the credentials in fields, so it can be rebuilt
	 * after the QR scanner or a camera permission prompt. The nickname defaults to the device
	 * name, or to android_ plus random hex when that name is empty. Add uses the scanned PIN when
	 * one was given and the typed one otherwise: with qrPIN empty and 4821 typed, the PIN is 4821,
	 * but with qrPIN 4821, editing the field to 9999 still sends 4821.
	 */
	public void inflateAddDeviceDialog(final String username, final String password, final String qrPIN) {
		addDeviceUsername = username;
		addDevicePassword = password;
		CustomAlertBuilder builder = new CustomAlertBuilder(this);
		LayoutInflater inflater = getLayoutInflater();
		View addnew = inflater.inflate(R.layout.dialog_new_device, null);
		View customTitle = inflater.inflate(R.layout.dialog_newdevice_title, null);
		final EditText deviceNickname = (EditText) addnew.findViewById(R.id.device_nickname);
		final EditText devicePin = (EditText) addnew.findViewById(R.id.pin);
		String nickname = MiscUtils.getDeviceName();
		if (nickname.isEmpty()) nickname = "android_" + MiscUtils.randomHEXString(5);
		devicePin.setText(qrPIN);
		deviceNickname.setText(nickname);
		deviceNickname.selectAll();
		Button scanQR = (Button) customTitle.findViewById(R.id.scan_qr);
		scanQR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ContextCompat.checkSelfPermission(Login.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
					IntentIntegrator integrator = new IntentIntegrator(Login.this);
					integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
					integrator.setOrientationLocked(false);
					integrator.initiateScan();
				} else
					ActivityCompat.requestPermissions(Login.this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
				// Dismissed after starting the scan or the permission request; onActivityResult or
				// onRequestPermissionsResult reopens it from the remembered fields. The field is
				// read at click time, so it holds the dialog built by this call.
				addDeviceDialog.dismiss();
			}
		});
		builder.setView(addnew);
		builder.setCustomTitle(customTitle);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ViewUtilities.tryToHideKeyboard(Login.this);
				dialog.dismiss();
			}
		});

		builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				String pinCode = qrPIN;
				if (pinCode.isEmpty())
					pinCode = devicePin.getText().toString();
				ViewUtilities.tryToHideKeyboard(Login.this);
				startCreateNewDevice(addDeviceUsername, addDevicePassword, pinCode, deviceNickname.getText().toString());
			} // OnClick
		});
		// Not cancelable, so the dialog closes only through its buttons or through Scan QR.
		builder.setCancelable(false);
		addDeviceDialog = builder.create();
		addDeviceDialog.show();
	}
}
