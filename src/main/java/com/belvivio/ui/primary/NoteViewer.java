/*
 * Loads a note by its content ID, lets the user edit it and saves it back. fetchNote first gets
 * the note's content info and remembers it and its version. It then reuses
 * FileViewer.downloadContent for the decrypted bytes, which are shown as UTF-8 text. saveNote
 * hands CollectionsTab.openDataStream the edited text, the note's name, type and blob key, its
 * folder and the static versionID. The save button is enabled only after loading succeeds, because
 * saveNote reads noteInfo, which is null until then.
 */
package com.belvivio.ui.primary;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.belvivio.api.media.GetContentInfo;
import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.management.LogManager;
import com.belvivio.models.ConclaveContentInfo;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.R;

import java.nio.charset.StandardCharsets;

/**
 * Shows and edits a text note of the vault. The note is downloaded and decrypted like any file;
 * saving uploads the text as a new version of the note, with the note's own blob key, into its folder.
 */
public class NoteViewer extends BaseConclaveActivity {

    private static final String TAG = "NoteViewer";

    //Version of the note on screen, which the next save replaces: set when the note is opened and by CollectionsTab once a version is posted
    public static String versionID = "";

    private String contentID;
    private String collectionID;
    private ConclaveContentInfo noteInfo;

    private EditText noteField;
    private Button saveButton;
    private ProgressBar loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_note_viewer);

        Bundle extras = getIntent().getExtras();
        // A missing or empty "contentID" leaves nothing to load, so the screen closes at once;
        // "collectionID" falls back to an empty string.
        if (extras == null || MiscUtils.isEmpty(extras.getString("contentID"))) {
            finish();
            return;
        }
        contentID = extras.getString("contentID");
        collectionID = extras.getString("collectionID", "");

        noteField = (EditText) findViewById(R.id.note_text);
        loadingSpinner = (ProgressBar) findViewById(R.id.note_loading);
        saveButton = (Button) findViewById(R.id.note_save);
        // Stays disabled until the note text arrives in fetchNote.
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });

        setupBackToolbar("");
        fetchNote();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /* ***
     * FETCHES THE NOTE'S INFO, THEN ITS CHUNKS
     * ***/
    private void fetchNote() {
        new GetContentInfo(contentID) {
            @Override
            public void success(ConclaveContentInfo infoResponse) {
                noteInfo = infoResponse;
                // The version is stored before the download starts, so a later save replaces this
                // version.
                versionID = infoResponse.getVersionID();
                getSupportActionBar().setTitle(infoResponse.getFileName());
                FileViewer.downloadContent(infoResponse, new ObjectCallback() {
                    @Override
                    public void success(Object fileBytes) {
                        loadingSpinner.setVisibility(View.GONE);
                        noteField.setText(new String((byte[]) fileBytes, StandardCharsets.UTF_8));
                        // Saving is allowed only from here on, once both noteInfo and the text are
                        // in place.
                        saveButton.setEnabled(true);
                    }

                    @Override
                    public void error(String errorMsg) {
                        loadFailed(errorMsg);
                    }
                });
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                loadFailed(userDisplayableErrorMsg);
            }
        };
    }

    /**
     * Serves both the info request and the chunk download, so either failure closes the screen.
     */
    private void loadFailed(String errorMsg) {
        LogManager.printError(TAG, "Unable to load note " + contentID + ": " + errorMsg);
        loadingSpinner.setVisibility(View.GONE);
        MiscUtils.genericLongToast("Unable to retrieve note.\n" + errorMsg);
        finish();
    }

    /* ***
     * SAVES THE TEXT AS A NEW VERSION OF THE NOTE
     * ***/
    private void saveNote() {
        // Encoded as UTF-8 to match how the text was decoded on load.
        byte[] streamArray = noteField.getText().toString().getBytes(StandardCharsets.UTF_8);
        ConclaveFile noteFile = new ConclaveFile(noteInfo.getFileName(), 0, noteInfo.getMimeType());

        MiscUtils.genericShortToast("Saving note...");
        // The screen stays open after saving; success and failure are reported only by toast and
        // log.
        new CollectionsTab().openDataStream(streamArray, noteFile, collectionID, noteInfo.getBlobKey(), versionID, new ObjectCallback() {
            @Override
            public void success(Object contentID) {
                LogManager.printDebug(TAG, "Saved note " + contentID + " as version " + versionID);
                MiscUtils.genericShortToast("Note saved");
            }

            @Override
            public void error(String errMsg) {
                LogManager.printError(TAG, "Unable to save note: " + errMsg);
                MiscUtils.genericLongToast("Unable to save note: " + errMsg);
            }
        });
    }
}
