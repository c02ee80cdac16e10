/*
 * Takes content shared from another app through a send intent and lets the user name a file before
 * handing it on. onCreate sends plain text straight to ConclaveMainActivity as a link. For any
 * other type it inflates the upload form, wires the controls in setupView, stores the stream URI
 * in fileUri and fills in the name and preview through handleIncomingFile. Save passes the URI,
 * the edited name and the MIME type to the next activity in startUpload. Share forwards the same
 * URI to ConclaveMainActivity.
 */
package com.belvivio.ui.primary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.ui.layout_management.ViewUtilities;
import com.belvivio.utilities.ConclaveFile;
import com.sygnul.sygnul.R;

import fr.ganfra.materialspinner.MaterialSpinner;

public class UploadToVault extends AppCompatActivity {

    private Button cancelButton, saveButton, shareButton;
    private ImageView filePreview;
    private EditText filenameField;
    private TextView currentAccount, easterEggText;

    /**
     * Set only in onCreate, and only when the send intent carries a stream; both the save and
     * share handlers read it later, so it must be set before either button can act.
     */
    private Uri fileUri;

    /**
     * Holds the activity itself so the anonymous click listeners can build intents, since inside
     * them "this" refers to the listener and not to the activity.
     */
    private Context uploadContext;
    /**
     * Passed as the size argument to ConclaveFile.getThumbnail when the preview bitmap is built.
     */
    private int thumbnailSize = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        uploadContext = this;

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only a send intent with a declared MIME type is handled; any other action, or a null
        // type, leaves the activity without a layout.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                // Shared text is not stored as a file here; it goes to the main activity under the
                // "sendLink" extra, and no upload form is shown for it.
                Intent shareLink = new Intent(this, ConclaveMainActivity.class);
                shareLink.putExtra("sendLink", intent.getStringExtra(Intent.EXTRA_TEXT));
                startActivity(shareLink);
            } else {
                setContentView(R.layout.upload_to_vault);
                setupView();

                // The shared file arrives as a content URI in EXTRA_STREAM; without it there is
                // nothing to upload, so the user sees a toast and the activity closes.
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

                if (uri != null) {
                    fileUri = uri;
                    handleIncomingFile(uri);
                } else {
                    Toast fileReadError = Toast.makeText(getBaseContext(), "Error reading file", Toast.LENGTH_SHORT);
                    fileReadError.show();
                    finish();
                }
            }
        }
    }

    private void setupView() {
        cancelButton = (Button) findViewById(R.id.cancel_button);
        saveButton = (Button) findViewById(R.id.save_button);
        shareButton = (Button) findViewById(R.id.share_button);
        filenameField = (EditText) findViewById(R.id.filename);
        filePreview = (ImageView) findViewById(R.id.uploadPreview);
        currentAccount = (TextView) findViewById(R.id.upload_account);

        // This text view starts hidden; its click handler only swaps in a fixed message, and no
        // visible control is wired to show it.
        easterEggText = (TextView) findViewById(R.id.easterEggText);
        easterEggText.setVisibility(View.GONE);
        easterEggText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                easterEggText.setText("Congratulations! You found a Conclave easter egg (2/3). The secret code is \"estusfl@sk\". Let us know that you found it by email (contact@vaultapp.example) or by Facebook/Twitter (facebook.com/vaultapp.page or twitter.com/VaultApp_Page) and you can win a $5 Amazon gift card!");
            }
        });

        // A non-empty active organization ID means an organization session is in use, so its name
        // is shown; otherwise the account line is removed from the layout.
        if (SessionManager.getActiveOrganizationID().length() > 0) {
            String accountMode = SessionManager.getActiveOrganizationName();
            currentAccount.setText("Currently logged into " + accountMode);
        } else {
            currentAccount.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("File Upload", "Upload attempt started");
                startUpload();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(uploadContext, ConclaveMainActivity.class);
                shareIntent.putExtra("sendUri", fileUri);
                startActivity(shareIntent);
            }
        });

        // The folder picker offers exactly one fixed entry, so there is nothing to choose in it.
        String[] folders = {"/root"};

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, folders);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        MaterialSpinner spinner = (MaterialSpinner) findViewById(R.id.spinner);
        spinner.setAdapter(dataAdapter);

        // Touching the spinner clears the filename selection and hides the keyboard; returning
        // false leaves the touch unconsumed, so the spinner still gets the event.
        spinner.setClickable(false);
        spinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                filenameField.setSelection(0, 0);
                ViewUtilities.tryToHideKeyboard(UploadToVault.this);
                return false;
            }
        });
    }

    private void startUpload() {
        if (fileUri != null) {
            Intent uploadIntent;
            // With neither personal nor organization keys loaded the upload goes to
            // ConclaveMainActivity; if either set is present it goes straight to the Collections
            // activity in this package.
            if (KeyManager.getKeys() == null && KeyManager.getOrgKeys() == null) {
                uploadIntent = new Intent(this, ConclaveMainActivity.class);
            } else {
                uploadIntent = new Intent(this, Collections.class);
            }
            // The MIME type is taken from the URI itself, not from the edited name, so renaming
            // the file does not change the type that is sent.
            String mimetype = ConclaveFile.getMimeType(this, fileUri);
            uploadIntent.putExtra("uploadUri", fileUri);
            uploadIntent.putExtra("uploadName", filenameField.getText().toString());
            uploadIntent.putExtra("uploadMime", mimetype);
            // CLEAR_TOP means that if the target activity is already in the task, the activities
            // above it are closed and it receives this intent.
            uploadIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(uploadIntent);
        } else {
            Toast fileReadError = Toast.makeText(getBaseContext(), "Error reading file", Toast.LENGTH_SHORT);
            fileReadError.show();
        }
    }

    /**
     * Prefills the name field so that typing replaces only the base name and keeps the extension.
     * For "report.pdf", lastIndexOf('.') is 6 and the characters 0 to 6 ("report") are selected.
     * For ".config", the dot sits at index 0 and the whole name is selected, as it is for a name
     * without a dot (-1).
     */
    private void handleIncomingFile(Uri fileURI) {
        String filename = ConclaveFile.getActualFilename(this, fileURI);
        filenameField.setText(filename);
        if (filename.lastIndexOf('.') > 0) {
            filenameField.setSelection(0, filename.lastIndexOf('.'));
        } else {
            filenameField.selectAll();
        }
        // A null thumbnail, as for a type with no preview, leaves the preview view showing
        // whatever the layout sets.
        Bitmap thumbnail = ConclaveFile.getThumbnail(this, fileURI, thumbnailSize);
        if (thumbnail != null) {
            filePreview.setImageBitmap(thumbnail);
        }
    }
}
