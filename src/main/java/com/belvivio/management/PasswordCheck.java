/*
 * Prompts for the user's password and checks it by decrypting the stored private password key with
 * it, reporting to a SudoCallback. The constructor shows the dialog at once: OK runs checkPassword
 * and Cancel calls cancelled(). A correct password caches both decrypted password keys in
 * KeyManager before success() receives the password. A wrong one shows an error whose OK builds a
 * fresh PasswordCheck from the saved title, message and callback, so the prompt repeats until
 * success or cancel.
 */
package com.belvivio.management;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.belvivio.callbacks.SudoCallback;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.utilities.CustomAlertBuilder;
import com.torvanix.library.CCC;
import com.sygnul.sygnul.R;

import java.io.IOException;

public class PasswordCheck {
    /**
     * These fields are kept only so that a wrong password can rebuild an identical prompt.
     */
    private Context context;
    private SudoCallback callback;
    private String title;
    private String message;

    /**
     * The context must be an Activity, both for the inflater cast and for the later error dialog.
     */
    public PasswordCheck(Context context, final String title, final String message, final SudoCallback callback) {
        CustomAlertBuilder alert = new CustomAlertBuilder(context);
        alert.setTitle(title);
        alert.setMessage(message);
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_enter_password, null);
        this.context = context;
        this.callback = callback;
        this.title = title;
        this.message = message;

        final EditText passwordInput = (EditText) promptsView.findViewById(R.id.password_entry);
        alert.setView(promptsView);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String password = passwordInput.getText().toString();
                checkPassword(password, dialog);
            }});

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.cancelled();                              // trigger the callback
                dialog.cancel();
            }
        });
        alert.show();
    }

    private void checkPassword(String password, DialogInterface dialog) {
        byte[] decrypted_key;
        try {
            // A null result means the password is wrong. An IOException from decryption is only
            // logged, and then neither success() nor cancelled() runs.
            decrypted_key = CCC.ccc_decrypt_passwordkey(KeyManager.getKeys().getPrivatePasswordKey(), password);
            if (decrypted_key != null) {
                // The normal and private keys are both decrypted with the same password and cached
                // before the callback fires. The normal key goes through a static setter; the
                // private one is stored on the key object.
                KeyManager.setNormalDecryptedPasswordKey(CCC.ccc_decrypt_passwordkey
                        (KeyManager.getKeys().getNormalPasswordKey(), password));
                KeyManager.getKeys().setUserDecryptedPrivatePasswordKey(CCC.ccc_decrypt_passwordkey
                        (KeyManager.getKeys().getPrivatePasswordKey(), password));

                callback.success(password);
            } else {
                // The password dialog is dismissed before the error alert appears. The retry
                // constructs a new dialog rather than reusing this one.
                dialog.dismiss();
                CustomAlertBuilder dialogBuilder = new CustomAlertBuilder(context);
                dialogBuilder.setMessage("Incorrect password. Please try again.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new PasswordCheck(context, title, message, callback);
                            }
                        })
                        .show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
