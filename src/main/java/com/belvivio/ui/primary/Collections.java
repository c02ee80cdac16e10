package com.belvivio.ui.primary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.MiscUtils;
import com.sygnul.sygnul.R;

/**
 * Activity hosting the vault browser (CollectionsTab): My Stuff, All Stuff, Shared With Me, a subfolder,
 * or the content of a conversation or channel. The fragment reads its folder from its arguments and
 * everything else (conversation, moving, upload extras) from this activity's intent. While an item is being moved
 * (extras moveID, moveName, moveFolder), the toolbar's "Move Here" moves it into the folder on screen.
 */
public class Collections extends BaseConclaveActivity {

    private static final int MOVE_HERE = 1;

    /**
     * Replaced in onCreate after re-creation, so the menu and openDataStream reach the fragment
     * actually on screen.
     */
    private CollectionsTab collectionsTab = new CollectionsTab();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_collections_host);

        // An intent without extras becomes an empty bundle, so every lookup below gives null or
        // its default instead of throwing.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        setupToolbar(extras);

        // After re-creation the FragmentManager restores the fragment with its arguments; adding
        // another would stack a second one.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("collection_id", extras.getString("collection_id"));
            arguments.putString("collection_name", extras.getString("collection_name"));
            arguments.putBoolean("isEventsView", extras.getBoolean("isEventsView", false));
            arguments.putBoolean("allEventsView", extras.getBoolean("allEventsView", false));
            arguments.putBoolean("isEventsTab", extras.getBoolean("isEventsTab", false));
            arguments.putBoolean("shared_status", extras.getBoolean("shared_status", false));
            arguments.putString("collection_key", extras.getString("collection_key"));
            arguments.putString("owner_media_cert", extras.getString("owner_media_cert"));
            arguments.putString("owner_user_id", extras.getString("owner_user_id"));
            collectionsTab.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.collections_container, collectionsTab)
                    .commit();
        } else {
            collectionsTab = (CollectionsTab) getSupportFragmentManager().findFragmentById(R.id.collections_container);
        }
    }

    private void setupToolbar(Bundle extras) {
        String title = getString(R.string.my_stuff);
        // The conversation title wins over the folder name; with neither, the title is "My Stuff".
        if (!MiscUtils.isEmpty(extras.getString("conversationTitle"))) {
            title = extras.getString("conversationTitle");
        } else if (!MiscUtils.isEmpty(extras.getString("collection_name"))) {
            title = extras.getString("collection_name");
        }
        setupBackToolbar(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item exists only while an item is being moved.
        if (getIntent().hasExtra("moveID")) {
            menu.add(Menu.NONE, MOVE_HERE, Menu.NONE, "Move Here").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MOVE_HERE) {
            // A missing moveFolder extra counts as false.
            collectionsTab.moveToCurrentFolder(getIntent().getStringExtra("moveID"), getIntent().getBooleanExtra("moveFolder", false));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow acts as back, returning to the screen that opened this one.
        onBackPressed();
        return true;
    }

    /**
     * Encrypts and uploads a file into the vault (into subcollectionID when given), through the
     * upload path of the hosted CollectionsTab; the callback gets the new content ID or the error.
     */
    public void openDataStream(byte[] streamArray, ConclaveFile fileToUpload, String subcollectionID, String noteBlobKey, String versionID, ObjectCallback callback) {
        collectionsTab.openDataStream(streamArray, fileToUpload, subcollectionID, noteBlobKey, versionID, callback);
    }
}
