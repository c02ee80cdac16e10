/*
 * Stores device keys made offline from the shared test password, then opens PasswordCheck twice on
 * a bare activity. A wrong password must leave the callback uncalled and put the retry message in
 * the latest dialog. The right password must reach success and leave the password-decrypted key in
 * KeyManager. enterPassword drives whichever dialog is latest and drains the main looper, so the
 * click's work is done before the asserts.
 */
package com.belvivio.management;

import static com.belvivio.Accounts.PASSWORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivio.Accounts;
import com.belvivio.callbacks.SudoCallback;
import com.belvivio.key_operations.KeyManager;
import com.sygnul.sygnul.R;
import com.torvanix.library.CCC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

/** The sudo password dialog: a wrong password does not open the password keys; the right one unlocks them. */
@RunWith(RobolectricTestRunner.class)
public class PasswordCheckTest {

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneUnlocksThePasswordKeys() throws Exception {
        byte[][] keys = Accounts.offlineKeys(PASSWORD);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        // Both decrypted-key slots get empty arrays, so only a passed password check can fill
        // getDecryptedNPK, which the last assertion reads.
        KeyManager.setDeviceKeys(activity, keys[4], keys[5], keys[7], keys[6], keys[8], keys[9], new byte[0], new byte[0],
                new String(keys[0]), new String(keys[1]), new String(keys[3]), new String(keys[2]), "alice");

        final AtomicReference<String> accepted = new AtomicReference<>();
        SudoCallback callback = new SudoCallback() {
            @Override
            public void success(String password) {
                accepted.set(password);
            }

            @Override
            public void cancelled() {
            }
        };

        new PasswordCheck(activity, "Password", "Enter your password", callback);
        enterPassword("Correct horse battery");
        // The wrong password must not reach success; the callback stays unset.
        assertNull(accepted.get());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Incorrect password. Please try again.", message.getText().toString());

        // A fresh dialog is opened for the second try, since enterPassword always works on the
        // latest one.
        new PasswordCheck(activity, "Password", "Enter your password", callback);
        enterPassword(PASSWORD);
        assertEquals(PASSWORD, accepted.get());
        // The expected key is worked out apart from the dialog by decrypting keys[9] with PASSWORD
        // through CCC, so the check shows the dialog unlocked that same key.
        assertArrayEquals(CCC.ccc_decrypt_passwordkey(keys[9], PASSWORD), KeyManager.getKeys().getDecryptedNPK());
    }

    private static void enterPassword(String password) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_entry)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling finishes on the main looper; idling it lets the callback and key
        // store run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
