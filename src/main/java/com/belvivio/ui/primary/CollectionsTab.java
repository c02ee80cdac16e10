/*
 * Browses one storage collection: a fragment shows its subfolders and files in two lists inside
 * one scroll view, fills them from a first listing request and then loads more pages as the user
 * scrolls. The fragment arguments and the hosting activity's intent extras pick the data source:
 * plain folders, the events listing, or a conversation's shared content. They also set the modes
 * for moving an item or picking a file for a conversation. Uploads go through openDataStream,
 * which sets up the content keys, posts the content info, then uploads an encrypted thumbnail and
 * the encrypted file chunks. Each row's view holder turns taps and bottom-sheet choices into
 * requests that change content, then updates or removes rows in both adapters. The fields hold
 * shared state: the current listing, the folder key, the owner certificate, and the trash and root
 * IDs. setupRecyclerView must run before fetchCollections, and conclaveCollection must be loaded
 * before the floating menu or any row menu is used.
 */
package com.belvivio.ui.primary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.belvivio.Cache;
import com.belvivio.api.collection.ConversationContent;
import com.belvivio.api.collection.CreateCollection;
import com.belvivio.api.collection.Event;
import com.belvivio.api.collection.Events;
import com.belvivio.api.collection.GetCollections;
import com.belvivio.api.collection.ModifyCollection;
import com.belvivio.api.media.DestroyObjects;
import com.belvivio.api.media.GetContentChunk;
import com.belvivio.api.media.GetContentInfo;
import com.belvivio.api.media.GetContentThumbnail;
import com.belvivio.api.media.ModifyContent;
import com.belvivio.api.media.PostContent;
import com.belvivio.api.media.PostContentThumbnail;
import com.belvivio.api.media.TrashCan;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.callbacks.SudoCallback;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.PasswordCheck;
import com.belvivio.models.ConclaveCollection;
import com.belvivio.models.ConclaveCollectionItem;
import com.belvivio.models.ConclaveContent;
import com.belvivio.models.ConclaveContentInfo;
import com.belvivio.models.ConclaveEvent;
import com.belvivio.models.ConclaveFolder;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.layout_management.DividerItemDecoration;
import com.belvivio.ui.layout_management.EmptyViewHolder;
import com.belvivio.ui.layout_management.FooterViewHolder;
import com.belvivio.utilities.BitmapUtils;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.Constants;
import com.belvivio.utilities.CustomAlertBuilder;
import com.belvivio.utilities.MiscUtils;
import com.belvivio.utilities.TimestampManager;
import com.torvanix.library.CCC;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Most fields below are filled once in onCreateView from the fragment arguments and the activity
 * intent, then refreshed by each successful listing response; the inner adapters and view holder
 * read them directly.
 */
public class CollectionsTab extends Fragment
{
	/**
	 * Root of the inflated layout; every findViewById in the setup methods goes through it, so
	 * those methods only work after onCreateView has inflated it.
	 */
	private View inflatedView;

	private RecyclerView folderList;
	private RecyclerView contentList;
	private SwipeRefreshLayout swipeContainer;
	private NestedScrollView nestedScroll;
	/**
	 * Created only when an upload starts from a forwarded Uri or the file picker; uploadProgress
	 * does nothing while it is null, so a note upload shows a dialog only if one was created
	 * earlier.
	 */
	ProgressDialog progressDialog;

	/* ***
	 * VARIABLES FROM TOOLBAR MENU
	 * ***/
	private Toolbar viewingStateToolbar;
	private Toolbar toolbar;

	/* ***
	 * FOLDER/FILE BROWSING VARIABLES
	 * ***/
	private String collectionID = "";
	/**
	 * Shown in the folders header and in the empty-list row; getCollectionIDFromExtra gives it a
	 * fallback label when no name was passed, so it is never null after onCreateView.
	 */
	private String collectionName = "";
	/**
	 * moveID, moveName and moveFolder describe an item waiting to be moved. While moveID is set,
	 * taps only open folders, row option buttons are hidden, and the values are forwarded to each
	 * subfolder that is opened.
	 */
	private String moveID;
	private String moveName;
	private boolean moveFolder;
	/**
	 * Latest listing or page response, null until the first fetch succeeds; its paging resource
	 * drives paging, and acceptsContent decides the floating menu, the Move option and the shared
	 * flags passed on to subfolders.
	 */
	private ConclaveCollection conclaveCollection;
	/**
	 * From the "shared_status" argument; when true the Move option is left out and shareFile adds
	 * the folder key to the sharing intent.
	 */
	private boolean sharedStatus = false;
	/**
	 * isEventsTab is only read from the arguments when conversation extras are present;
	 * isEventsView selects the Events endpoint, and allEventsView flips that endpoint's third
	 * argument.
	 */
	private boolean isEventsTab = false;
	private boolean isEventsView = false;
	private boolean allEventsView = false;


	/* ***
	 * CONVERSATION VARIABLES
	 * ***/
	private String conversationContentID;
	/**
	 * With conversationContentID, a non-empty title switches rows to conversation style with sent,
	 * received or shared status icons.
	 */
	private String conversationTitle;

	LinearLayoutManager layoutManager;
	/**
	 * Guard for scroll paging: the listener requests a page only while this is true, sets it false
	 * at once, and a successful page sets it back, so fast scrolling sends at most one page
	 * request at a time.
	 */
	private boolean loading = true;
	private Context collectionContext = getContext();
	/**
	 * Same value as Activity.RESULT_OK, compared with the file picker's result code in
	 * onActivityResult.
	 */
	private final int RESULT_CODE_SUCCESS = -1;
	/**
	 * Request code for the file picker; onActivityResult matches it to start an upload of the
	 * chosen Uri.
	 */
	private final int UPLOAD_FILE = 9;
	/**
	 * Passed with userMap into the file chunk upload; only buildUploadData sets it, and only when
	 * both a conversation ID and a user map are given.
	 */
	private String conversationID = "";
	/**
	 * Base64 folder key of the current collection, or empty when there is none; openDataStream
	 * decodes it, fetches fill it when it is empty, and folder taps pass it on to subfolders in
	 * preference to the item's own key.
	 */
	private String collectionKey = "";
	private String ownerUserID = "";
	/**
	 * Its bytes are used in openDataStream to wrap a copy of the content key for the folder owner;
	 * every successful fetch replaces it with the listing's value.
	 */
	private String ownerMediaCert = "";
	private boolean sendFile = false;
	private Map<String,ConclaveUser> userMap;
	/**
	 * Set by createNote so that the OK button of the upload success alert opens the new note in
	 * NoteViewer.
	 */
	private boolean openNewNote = false;
	/**
	 * From the "browsing_flag" extra; in this mode tapping a file returns its name, ID and blob
	 * key to the caller with result 101 instead of opening it.
	 */
	private boolean pickingView = false;
	/**
	 * descending and timeSort are passed as the sort options of every first-page listing request.
	 */
	private boolean descending = true;
	private boolean timeSort = true;
	/**
	 * isTrash is true when the shown collection is the trash, which switches the row menu to
	 * Restore and Permanently Delete; trashID and rootID are looked up asynchronously and may
	 * still be null when first needed.
	 */
	private boolean isTrash = false;
	private String trashID;
	private String rootID;

	/* ***
	 * FLOATING MENU BUTTON
	 * ***/
	private FloatingActionMenu floatingActionMenu;
	private FloatingActionButton newFolder;
	private FloatingActionButton newUpload;
	private FloatingActionButton newNote;
	private FloatingActionButton newEvent;
	/**
	 * Two adapters with separate item lists: folders go to folderAdapter and content to
	 * contentAdapter, so a given item appears in only one of them.
	 */
	private FolderAdapter folderAdapter;
	private ContentAdapter contentAdapter;
	private LinearLayoutManager contentLinearLayout;
	private TextView foldersHeader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The context is only available once the fragment is attached
		collectionContext = getContext();

		/* ***
		 * 0. Inflates View
		 * ***/
		inflatedView = inflater.inflate(R.layout.view_collections, container, false);
		// checkIfConversation must come before getCollectionIDFromExtra, which picks the fallback
		// name from conversationContentID, and before setupRecyclerView, which hides the folder
		// list for the events tab.
		checkIfConversation();
		checkFragmentArguments();
		checkMovingExtras();
		// Created here and reused by setupRecyclerView as the content list's layout manager.
		layoutManager = new LinearLayoutManager(getContext());

		/* ***
		 * 1. Gets Collection ID
		 * ***/
		getCollectionIDFromExtra();

		/* ***
		 * 2. Set up recycler view (list view)
		 * ***/
		setupRecyclerView();

		/* ***
		 * 3. Sets up swipe refresh to grab fresh collection listing
		 * ***/
		setupSwipeRefresh();

		/* ***
		 * 4. Fetches collection listing
		 * ***/
		fetchCollections();
		// Both lookups are asynchronous; establishTrashID compares the result with collectionID,
		// which getCollectionIDFromExtra has already set by this point.
		establishTrashID();
		establishRootID();

		/* ***
		 * 5. Check if a Uri to upload was forwarded from another intent
		 * ***/
		checkForUri();


		// The lists start empty; fetchCollections fills them when its response arrives.
		return inflatedView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 is the storage-write permission; both branches only tell the user, and
		// the download itself must be started again by hand.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					CustomAlertBuilder builder = new CustomAlertBuilder(collectionContext);
					builder.setTitle("Permission Granted");
					builder.setMessage("You may now retry downloading the requested file.");
					builder.setPositiveButton("OK", null);
					builder.create().show();

				} else {
					CustomAlertBuilder builder = new CustomAlertBuilder(collectionContext);
					builder.setTitle("Permission Denied");
					builder.setMessage("You must grant Keystone permission to write to your external storage before you can begin downloading files.");
					builder.setPositiveButton("OK", null);
					builder.create().show();

				}
			}
		}
	}

	/**
	 * This handles whatever arguments or extras we load in from our parent. Some
	 * examples include: events/files view contexts
	 */
	private void checkFragmentArguments(){
		// Arguments are optional here; without them both event flags stay false and the normal
		// folder view is used.
		Bundle arguments = getArguments();
		if(arguments != null){
			isEventsView = arguments.getBoolean("isEventsView", false);
			allEventsView = arguments.getBoolean("allEventsView", false);
		}
	}

	/* ***
	 * CHECKS IF CALLER IS CONVERSATION
	 * ***/
	private void checkIfConversation()
	{
		// Reads the hosting activity's intent, not the fragment arguments, so every fragment shown
		// by that activity sees the same conversation values.
		Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null)
		{
			// Either key is enough; a missing one is stored as null, which the later isEmpty
			// checks treat as absent.
			if(extras.containsKey("conversationContentID") || extras.containsKey("conversationTitle"))
			{
				conversationContentID = extras.getString("conversationContentID");
				conversationTitle = extras.getString("conversationTitle");
				if(getArguments() != null){
					isEventsTab = getArguments().getBoolean("isEventsTab", false);
				}
			}
		}
	}

	/* ***
	 * CHECKS IF ANY ITEM WAS FLAGGED FOR MOVING BEFORE OPENING COLLECTIONS
	 * ***/
	private void checkMovingExtras()
	{
		Bundle extras = getActivity().getIntent().getExtras();

		if (extras != null) {
			// browsing_flag defaults to false, so only callers that ask for picking mode get it.
			pickingView = extras.getBoolean("browsing_flag", false);
			// Both moveID and moveFolder must be present for move mode; moveName is optional and
			// may be null.
			if(extras.containsKey("moveID") && extras.containsKey("moveFolder"))
			{
				moveID = extras.getString("moveID");
				moveName = extras.getString("moveName");
				moveFolder = extras.getBoolean("moveFolder", false);
			}

			// Set by moveToCurrentFolder on the screen it opens, so the user sees a confirmation
			// after the move.
			if(extras.containsKey("moved") && extras.getBoolean("moved"))
			{
				Toast.makeText(getContext(), "Item moved", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/* ***
	 * CHECK FOR UPLOAD URI
	 * ***/
	private void checkForUri()
	{
		final Bundle extras = getActivity().getIntent().getExtras();
		if (extras != null)
		{
			if(extras.containsKey("uploadUri"))
			{
				// The Uri, MIME type and name come from another screen that forwards a file to
				// upload here.
				final Uri fileUri = extras.getParcelable("uploadUri");
				final String mime = extras.getString("uploadMime");
				final String name = extras.getString("uploadName");

				// The dialog is created before uploadProgress(false), because uploadProgress does
				// nothing when progressDialog is null.
				progressDialog = new ProgressDialog(collectionContext);
				uploadProgress(false);

				// The whole file is read into memory on the calling thread; only the encryption
				// and network work runs in the AsyncTask below.
				byte[] streamArray = ConclaveFile.readFileUri(fileUri);
				// Size 0 makes openDataStream use the byte array length as the upload size.
				final ConclaveFile fileToUpload = new ConclaveFile(name, 0, mime);

				new AsyncTask<Void,Void,Boolean>()
				{
					@Override
					protected Boolean doInBackground(Void... params)
					{
						openDataStream(streamArray, fileToUpload, null, null, "");
						return true;
					}
				}.execute();
			}
		}
	}

	private void establishTrashID()
	{
		// Only the constructor is called; the trash collection's ID arrives in success, while
		// error leaves trashID null so moveToTrash can try the lookup again.
		new GetCollections("trash", false, false){
			@Override
			public void success(ConclaveCollection collection){
				trashID = collection.getItemID();
				// Marks this screen as the trash when the opened collection is the trash itself.
				isTrash = trashID.equals(collectionID);
			}

			@Override
			public void error(String userDisplayableErrorMsg){

			}
		};
	}

	/**
	 * Retrieves and saves the user's root folder ID
	 */
	private void establishRootID(){
		// rootID is the destination of restoreFile; a failed lookup leaves it null.
		new GetCollections("root", false, false){
			@Override
			public void success(ConclaveCollection collection){
				rootID = collection.getItemID();
			}

			@Override
			public void error(String userDisplayableErrorMsg){

			}
		};
	}

	/* ***
	 * UPLOAD FILE - INITIAL METHOD
	 * ***/
	protected void buildUploadData(Uri returnUri, String convID, Map<String,ConclaveUser> convUsers, boolean sendAttachment)
	{
		// Stored for the upload; conversationID and userMap below are the values that reach the
		// chunk upload.
		sendFile = sendAttachment;

		// Both values must be given; otherwise the conversation ID and user map from earlier calls
		// stay in place.
		if(convID != null && convUsers != null)
		{
			conversationID = convID;
			userMap = convUsers;
		}

		byte[] streamArray = ConclaveFile.readFileUri(returnUri);
		// setupUpload takes name, size and type from the Uri, unlike checkForUri, which builds the
		// file from the forwarded extras.
		final ConclaveFile fileToUpload = ConclaveFile.setupUpload(returnUri);

		new AsyncTask<Void,Void,Boolean>()
		{
			@Override
			protected Boolean doInBackground(Void... params)
			{
				openDataStream(streamArray, fileToUpload, null, null, "");
				return true;
			}
		}.execute();
	}

	/* ***
	 * UPLOAD FILE - CREATES CRYPTO KEYS/TAGS AND INITIATES THUMBNAIL POST
	 * ***/
	protected void openDataStream(byte[] streamArray, final ConclaveFile fileToUpload, String subcollectionID, String noteBlobKey, String versionID, final ObjectCallback...callback)
	{
		// Certificate used below to wrap a newly generated content key.
		byte[] mediaCert = ConclaveFile.getMediaCert();
		byte[] folderKey = new byte[0];

		// An empty collectionKey leaves folderKey as an empty array, which every step below treats
		// as having no folder-level key.
		if(collectionKey.length() > 0)
		{
			folderKey = Base64.decode(collectionKey, Base64.NO_WRAP);
		}

		// Final copy so the anonymous callbacks can pass the raw folder key to both chunk uploads.
		final byte[] finalFolderKey = folderKey;

		/*Crypto work incl. encryption and HTTP POST stuff*/
		try
		{
			// A null stream becomes an IOException, so an unreadable file goes to the same catch
			// that reports to the callback or shows an alert.
			if(streamArray == null)
			{
				throw new IOException("Unable to read the file");
			}
			// Two streams over the same bytes, because the thumbnail upload and the file upload
			// each need to read from the start.
			final InputStream fileInputStream = new ByteArrayInputStream(streamArray);
			final InputStream thumbnailInputStream = new ByteArrayInputStream(streamArray);

			byte[] ownerMediaCertBytes;
			// An empty owner certificate turns into an empty byte array, which skips the owner key
			// step below.
			if(ownerMediaCert.length() > 0)
			{
				ownerMediaCertBytes = ownerMediaCert.getBytes();
			}
			else
			{
				ownerMediaCertBytes = new byte[0];
			}

			byte[] folderKeyBuf;
			// The wrapped folder key is first unwrapped with an empty second argument; the result
			// is used to wrap a fresh content key.
			if(folderKey.length > 0)
			{
				folderKeyBuf = CCC.decryptBlobKey(folderKey, new byte[0]);
			}
			else
			{
				folderKeyBuf = new byte[0];
			}

			// Generate a blobkey
			byte[] generatedKey = CCC.ccc_generate_blobkey();

			byte[] secBlobKey;

			// A note that already has a blob key keeps it, decoded from Base64, so a new version
			// is encrypted under the same key; otherwise the generated key is wrapped with the
			// media certificate and the folder key.
			if(noteBlobKey != null && noteBlobKey.length() > 0)
			{
				secBlobKey = Base64.decode(noteBlobKey, Base64.NO_WRAP);
			}
			else
			{
				secBlobKey = CCC.ccc_encrypt_blobkey(generatedKey, mediaCert, folderKeyBuf);
			}

			// Final copy of the wrapped key, shared by the thumbnail and file chunk uploads inside
			// the callbacks.
			final byte[] bs = secBlobKey;

			//Begins encrypt post
			byte[] decryptedBlob = CCC.decryptBlobKey(secBlobKey, folderKey);

			byte[] ownerKey;
			// The owner copy is made only when an owner certificate is known; otherwise an empty
			// owner key is sent.
			if(ownerMediaCertBytes.length > 0)
			{
				ownerKey = CCC.ccc_encrypt_blobkey(decryptedBlob, ownerMediaCertBytes, new byte[0]);
			}
			else
			{
				ownerKey = new byte[0];
			}

			long actualSize;

			// Example: a picked file reported as 2048 bytes is posted with size 2048; a forwarded
			// file built with size 0 and read into 5000 bytes is posted with size 5000.
			if(fileToUpload.getFileSize() > 0)
			{
				actualSize = fileToUpload.getFileSize();
			}
			else{
				actualSize = streamArray.length;
			}

			//Where to upload content to
			String location;
			// Destination order: an explicit subcollectionID wins, then the current collectionID,
			// then the literal "root"; for example, with no subcollection and collectionID "abc"
			// the upload goes to "abc".
			if(subcollectionID != null && subcollectionID.length() > 0)
			{
				location = subcollectionID;
			}
			else if(collectionID.length() > 0)
			{
				location = collectionID;
			}
			else{
				location = "root";
			}

			/**
			 * This class starts the process of uploading a file
			 * It initiates the process by hitting the POST media info endpoint
			 * The callback contains the response of the POST media info call, which contains a content ID and version ID
			 */
			new PostContent(secBlobKey, fileToUpload, actualSize, location, ownerKey, versionID)
			{
				@Override
				public void success(final PostContentInitialResponse response)
				{
					new AsyncTask<Void, Void, Boolean>()
					{
						@Override
						protected Boolean doInBackground(Void... params)
						{
							// Written to a static field of NoteViewer, so an open note viewer can
							// see the version just created.
							NoteViewer.versionID = response.getVersionID();
							// The thumbnail info is posted separately; its chunks are uploaded
							// only when the response carries a thumbnail stream, and with an empty
							// conversation ID and no user map.
							new PostContentThumbnail(response.getMediaID(), response.getVersionID(), fileToUpload, thumbnailInputStream)
							{
								@Override
								public void success(PostContentThumbnail.PostThumbnailResponse postThumbnailResponse)
								{
									if (postThumbnailResponse.getThumbnailStream() != null)
									{
										encryptUploadChunks(postThumbnailResponse.getThumbnailStream(), bs, postThumbnailResponse.getMediaID(), postThumbnailResponse.getVersionID(), postThumbnailResponse.getChunkSize(), 0, postThumbnailResponse.getNChunks(), finalFolderKey, true, "", null, new GenericCallback()
										{
											@Override
											public void triggerCallback()
											{
											}

											@Override
											public void error(String reason)
											{
												Log.e("Thumbnail POST", "Unable to post chunk");
											}
										});
									}
								}

								@Override
								public void error(String response)
								{
									// Failure to post thumbnail info dismisses the progress dialog
									// but does not stop the file upload, which is started on the
									// next statement either way.
									uploadProgress(true);
									Log.e("Thumbnail POST", "Unable to post info");
								}
							};

							// Uploads the file chunks starting at chunk 0 of the count the server
							// gave, and passes the conversation ID and user map along.
							encryptUploadChunks(fileInputStream, bs, response.getMediaID(), response.getVersionID(), response.getChunkSize(), 0, response.getNChunks(), finalFolderKey, false, conversationID, userMap, new GenericCallback()
							{
								@Override
								public void triggerCallback()
								{
									// On success the dialog closes, the new row and alert are
									// added when the content list exists, and the first callback,
									// if any, receives the new media ID.
									uploadProgress(true);
									//Callback from upload activity adds file to current collection view
									if (contentAdapter != null)
									{
										successAlert(fileToUpload, response.getMediaID());
									}

									if (callback.length > 0)
									{
										callback[0].success(response.getMediaID());
									}
								}

								@Override
								public void error(String reason)
								{
									uploadProgress(true);
									// Failure is reported once: through the caller's callback when
									// one was given, otherwise as an alert.
									if (callback.length == 0)
									{
										failureAlert("Upload", "Failure to upload file chunks");
									}
									else
									{
										callback[0].error("Failed to upload file");
									}
								}
							});
							return true;
						}
					}.execute();
				}

				// The string overload of success is left empty; results arrive through the
				// PostContentInitialResponse overload.
				@Override
				public void success(String response)
				{

				}

				@Override
				public void error(CurlHTTPResponseObject response)
				{
					uploadProgress(true);
					String uploadError = response.getServerProvidedErrorMsg();
					// A 402 response gets extra guidance, which depends on whether an organization
					// is active: organization users are told to contact an admin, others how to
					// upgrade their own account.
					if(response.getHttpResponseCode() == 402 && SessionManager.getActiveOrganizationID() != null && SessionManager.getActiveOrganizationID().length() > 0)
					{
						uploadError += "\n\nPlease contact an org admin to upgrade your storage amount.";
					}
					else if(response.getHttpResponseCode() == 402 && (SessionManager.getActiveOrganizationID() == null || SessionManager.getActiveOrganizationID().length() == 0))
					{
						uploadError += "\n\nPlease go to portal.example/payment/ on an authenticated browser to upgrade your account.";
					}
					failureAlert("Upload", uploadError);
				}
			};
		}
		catch(IOException e1)
		{
			// Reached when the file bytes could not be read; the dialog is dismissed and the
			// failure reported the same way as a chunk failure.
			e1.printStackTrace();
			uploadProgress(true);
			if (callback.length == 0)
			{
				failureAlert("Upload", "Unable to prepare file for upload");
			}
			else
			{
				callback[0].error("Failed to upload file");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		//Checks if the file request was completed
		if (requestCode == UPLOAD_FILE && resultCode == RESULT_CODE_SUCCESS)
		{
			progressDialog = new ProgressDialog(collectionContext);
			uploadProgress(false);
			buildUploadData(data.getData(), null, null, false);
		}
		else if(requestCode == 100 && resultCode == 101)
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("fileName", data.getStringExtra("fileName"));
			returnIntent.putExtra("contentID", data.getStringExtra("contentID"));
			returnIntent.putExtra("blobKey", data.getStringExtra("blobKey"));
			getActivity().setResult(101, returnIntent);
			getActivity().finish();
		}
	}

	/* ***
	 * UPLOAD SUCCESS ALERT
	 * ***/
	private void successAlert(final ConclaveFile uploadedFile, final String fileID)
	{
		/*If the file is being uploaded to the photo sync folder, skip this. Otherwise.... */
		if(collectionID.isEmpty() || !PreferenceManager.getDefaultSharedPreferences(getContext()).getString("photoSyncID", "").equals(collectionID))
		{
			// Upload callbacks do not run on the main thread, so the adapter change and the dialog
			// are posted to the UI thread.
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The local row uses the current time in milliseconds times 1000; for example
					// 5 ms becomes 5000. It is added without fetching the listing again.
					ConclaveContent newContent = new ConclaveContent(uploadedFile.getFileName(), uploadedFile.getFileSize(), collectionID, "", System.currentTimeMillis() * 1000, fileID, uploadedFile.getFileMime(), SessionManager.getUserIDBasedOnSession(), false, false);
					contentAdapter.addContent(newContent);
					CustomAlertBuilder builder = new CustomAlertBuilder(collectionContext);
					builder.setTitle("Upload Successful");
					builder.setMessage(uploadedFile.getFileName() + " was successfully uploaded!");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Only a note created through createNote opens in NoteViewer; other
							// uploads just close the alert.
							if(openNewNote)
							{
								Intent openNoteIntent = new Intent(collectionContext, NoteViewer.class);
								openNoteIntent.putExtra("contentID", fileID);
								openNoteIntent.putExtra("collectionID", collectionID);
								startActivity(openNoteIntent);
							}
						}
					});
					builder.create().show();
				}
			});
		}
	}

	private void uploadProgress(boolean complete)
	{
		// Does nothing when no dialog was created, so uploads without a dialog still finish
		// normally.
		if(progressDialog != null)
		{
			if (!complete)
			{
				progressDialog.setMessage("Uploading file...");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
			else
			{
				progressDialog.dismiss();
			}
		}
	}

	private void failureAlert(final String fileAction, final String serverErrorMsg)
	{
		// getActivity() returns null once the fragment is detached, so a late upload callback
		// would throw here; the NullPointerException is caught and only logged.
		try{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					CustomAlertBuilder builder = new CustomAlertBuilder(collectionContext);
					builder.setTitle(fileAction + " Failed");
					builder.setMessage("Error: " + serverErrorMsg);
					builder.setPositiveButton("Close", null);
					builder.create().show();
				}
			});
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Moves the flagged item into the collection now shown, then opens a fresh Collections screen
	 * for it with "moved" set, which checkMovingExtras turns into a toast; conclaveCollection must
	 * already be loaded.
	 */
	void moveToCurrentFolder(String fileID, boolean isFolder) {
		final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Moving item to current folder...");
		progress.showDialog();

		new ModifyContent(fileID, "new_coll_id", conclaveCollection.getItemID(), isFolder) {
			@Override
			public void success() {
				ProgressDialogHandler.dismissDialog();

				Intent moveIntent = new Intent(getContext(), Collections.class);
				moveIntent.putExtra("collection_id", conclaveCollection.getItemID());
				moveIntent.putExtra("collection_name", conclaveCollection.getItemName());
				moveIntent.putExtra("moved", true);
				startActivity(moveIntent);
			}

			@Override
			public void error(String errorMsg) {
				ProgressDialogHandler.dismissDialog();
				Toast.makeText(getContext(), "Unable to move content. Please check your network connection and try again later. Error: " + errorMsg, Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * After the trash is emptied the first page is fetched again, which replaces both lists.
	 */
	private void emptyTrash(){
		final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Emptying trash...");
		progress.showDialog();

		new TrashCan(){
			@Override
			public void success(){
				ProgressDialogHandler.dismissDialog();
				MiscUtils.genericShortToast("Emptied trash can");
				fetchCollections();
			}

			@Override
			public void error(String error){
				ProgressDialogHandler.dismissDialog();
				MiscUtils.genericLongToast("Unable to empty trash can: " + error);
			}
		};
	}

	/* ***
	 * GET COLLECTION ID FROM EXTRA
	 * ***/
	private void getCollectionIDFromExtra()
	{
		// Fragment arguments are required here; a null bundle fails on the next line.
		Bundle extras = getArguments();
		collectionID = (String) extras.get("collection_id");
		collectionName = (String) extras.get("collection_name");
		sharedStatus = extras.getBoolean("shared_status", false);
		collectionKey = extras.getString("collection_key");
		ownerMediaCert = extras.getString("owner_media_cert");
		ownerUserID = extras.getString("owner_user_id");

		// Null values are turned into empty strings so the later length() and isEmpty() calls in
		// openDataStream and fetchCollections never see null.
		if(collectionID == null) {
			collectionID = "";
		}

		if(collectionName == null) {
			String emptyTag = "My Stuff";

			if(!MiscUtils.isEmpty(conversationContentID)) {
				// Fallback label from the ID length: an ID shorter than 60 characters gives
				// "Channel Content", for example a 20-character ID; 60 or more gives "Conversation
				// Content"; no ID gives "My Stuff".
				if(conversationContentID.length() < 60) {
					emptyTag = "Channel Content";
				} else {
					emptyTag = "Conversation Content";
				}
			}

			collectionName = emptyTag;
		}

		if(collectionKey == null) {
			collectionKey = "";
		}

		if(ownerMediaCert == null) {
			ownerMediaCert = "";
		}

		if(ownerUserID == null) {
			ownerUserID = "";
		}

	}

	/* ***
	 * SETUP RECYCLER VIEW
	 * ***/
	private void setupRecyclerView() {
		// The header shows the collection name and is hidden again by updateHeader whenever the
		// folder list is empty.
		foldersHeader = (TextView) inflatedView.findViewById(R.id.folders_header);
		foldersHeader.setText(collectionName);
		// Hides the app bar
		AppBarLayout appBar = (AppBarLayout) inflatedView.findViewById(R.id.app_bar);

		appBar.setVisibility(View.GONE);

		folderList = (RecyclerView) inflatedView.findViewById(R.id.folders);

		// Both lists sit inside one NestedScrollView, so their own nested scrolling is turned off
		// and the scroll view drives scrolling and the paging listener.
		folderList.setNestedScrollingEnabled(false);
		folderList.setHasFixedSize(true);

		// The two lists get the same divider drawable with different boolean options.
		folderList.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.line_divider, null), false, true));
		folderList.setLayoutManager(new LinearLayoutManager(getContext()));
		folderAdapter = new FolderAdapter();
		folderList.setAdapter(folderAdapter);

		// Events show no folders, so the folder list and its header are hidden in both event
		// contexts.
		if (isEventsView || isEventsTab) {
			folderList.setVisibility(View.GONE);
			foldersHeader.setVisibility(View.GONE);
		}

		contentList = (RecyclerView) inflatedView.findViewById(R.id.content);

		contentList.addItemDecoration(new DividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.line_divider, null), true, false));

		contentList.setNestedScrollingEnabled(false);
		contentList.setHasFixedSize(true);
		// Reuses the layout manager made in onCreateView rather than creating another one.
		contentLinearLayout = layoutManager;
		contentList.setLayoutManager(contentLinearLayout);
		contentAdapter = new ContentAdapter();
		contentList.setAdapter(contentAdapter);

		// Kept for initializePagingListener, which watches this view's scroll position.
		nestedScroll = (NestedScrollView) inflatedView.findViewById(R.id.nested_scroll);
	}

	/* ***
	 * SETUP SWIPE REFRESH
	 * ***/
	private void setupSwipeRefresh()
	{
		swipeContainer = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeContainer);
		// A pull to refresh fetches the first page again; the listing replaces the existing rows
		// instead of appending to them.
		swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				fetchCollections();
			}
		});

		// Sets swipe colors
		swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
											   android.R.color.holo_green_light,
											   android.R.color.holo_orange_light,
											   android.R.color.holo_red_light);
	}

	/* ***
	 * SETUP FLOATING MENU BUTTON (STOCK)
	 * ***/
	private void setupFloatingMenuButton()
	{
		// Called after every successful fetch, because the checks below need conclaveCollection;
		// calling it again just sets the same listeners again.
		floatingActionMenu = (FloatingActionMenu) inflatedView.findViewById(R.id.menu);
		floatingActionMenu.setMenuButtonColorNormalResId(R.color.conclave_accent);

		// The full menu needs a collection that accepts content and no conversation, events view,
		// picking or pending move.
		if(conclaveCollection.acceptsContent() && MiscUtils.isEmpty(conversationContentID) && !isEventsView && !pickingView && MiscUtils.isEmpty(moveID))
		{
			floatingActionMenu.setClosedOnTouchOutside(true);

			newFolder = (FloatingActionButton) inflatedView.findViewById(R.id.folder);
			newFolder.setImageDrawable(new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_folder_plus).colorRes(R.color.conclave_accent));

			newUpload = (FloatingActionButton) inflatedView.findViewById(R.id.upload);
			newUpload.setImageDrawable(new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_file).colorRes(R.color.conclave_accent));

			newNote = (FloatingActionButton) inflatedView.findViewById(R.id.new_note);
			newNote.setImageDrawable(new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_pencil).colorRes(R.color.conclave_accent));

			newEvent = (FloatingActionButton) inflatedView.findViewById(R.id.new_event);
			newEvent.setImageDrawable(new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_calendar).colorRes(R.color.conclave_accent));

			newFolder.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					floatingActionMenu.close(true);

					createCollection();
				}
			});

			newUpload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					floatingActionMenu.close(true);
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					// The picker's result comes back in onActivityResult under UPLOAD_FILE, which
					// starts the upload.
					startActivityForResult(intent, UPLOAD_FILE);

				}
			});

			newNote.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					floatingActionMenu.close(true);
					startNoteNamingDialog(getContext());
				}
			});

			newEvent.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					floatingActionMenu.close(true);
					Intent eventCreation = new Intent(getContext(), EventCreation.class);

					startActivity(eventCreation);
				}
			});
		}
		/*If non-empty, hide collection viewer and show single tap add*/
		else if(!MiscUtils.isEmpty(conversationContentID))
		{
			floatingActionMenu.setVisibility(View.GONE);
			FloatingActionMenu singleTapMenu = (FloatingActionMenu) inflatedView.findViewById(R.id.single_tap_fab);
			singleTapMenu.setVisibility(View.VISIBLE);
			singleTapMenu.setOnMenuButtonClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					Intent returnIntent = new Intent(getContext(), Conversation.class);

					getActivity().setResult(111, returnIntent);
					getActivity().finish();
					//Go back to conversation
				}
			});
		}
		else
		{
			if (isEventsView || isEventsTab) {
				floatingActionMenu.setVisibility(View.GONE);
				FloatingActionMenu singleTapMenu = (FloatingActionMenu) inflatedView.findViewById(R.id.single_tap_fab);
				singleTapMenu.setVisibility(View.VISIBLE);
				singleTapMenu.setOnMenuButtonClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view)
					{
						Intent returnIntent = new Intent(getContext(), EventCreation.class);

						startActivity(returnIntent);
					}
				});
			} else {
				// INVISIBLE hides the menu but keeps its space in the layout, unlike GONE used in
				// the other branches.
				floatingActionMenu.setVisibility(View.INVISIBLE);
			}
		}
	}

	/* ***
	 * CREATE NOTE
	 * ***/
	private void createNote(String newNoteName)
	{
		try {
			// A temporary file in the app cache holds the placeholder text, so the note can go
			// through the same Uri-based read as other uploads.
			File file = File.createTempFile(System.currentTimeMillis() + "", null, collectionContext.getCacheDir());

			Writer writer = new BufferedWriter(new FileWriter(file));
			writer.write("New note");
			writer.close();

			Uri androidUri = Uri.parse(file.toURI().toString());
			final byte[] streamArray = ConclaveFile.readFileUri(androidUri);
			// The name typed in the dialog gets ".md" and a markdown MIME type; for example,
			// "Groceries" is uploaded as "Groceries.md".
			final ConclaveFile fileToUpload = new ConclaveFile(newNoteName + ".md", 0, "text/x-markdown");

			// Set before the upload so the success alert's OK button opens the new note.
			openNewNote = true;

			// Runs on the thread that called createNote, which is the dialog's click handler;
			// IOExceptions are only logged and the user sees no alert.
			openDataStream(streamArray, fileToUpload, null, null, "");

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/* ***
	 * START NOTE NAMING DIALOG
	 * ***/
	public void startNoteNamingDialog(final Context context, final ObjectCallback...callback)
	{
		CustomAlertBuilder builder = new CustomAlertBuilder(context);
		View dialogView;
		// The context must be an Activity, because the dialog layout is inflated through its
		// layout inflater.
		dialogView = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_generic_edittext, null);
		final EditText filenameField = (EditText)dialogView.findViewById(R.id.edittext_field);
		filenameField.setHint("Name");
		filenameField.setText("New Note");
		filenameField.selectAll();
		builder.setView(dialogView);
		builder.setMessage("Enter a name for your new note:");
		builder.setPositiveButton("Create", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// With a callback the chosen name goes back to the caller and no note is created
				// here; without one createNote uploads the note.
				if(callback.length > 0)
				{
					callback[0].success(filenameField.getText().toString());
				}
				else
				{
					createNote(filenameField.getText().toString());
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog d = builder.create();
		dialogView.setVisibility(View.VISIBLE);
		d.show();

		// The positive button exists only after show(), which is why it is looked up here and not
		// earlier.
		final Button createButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
		// The field is prefilled with "New Note", so Create starts enabled; the watcher below
		// disables it whenever the field becomes empty.
		if(filenameField.getText().length() > 0)
		{
			createButton.setEnabled(true);
		}
		else
		{
			createButton.setEnabled(false);
		}
		filenameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Keeps the soft keyboard open while the name field has focus.
					d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		filenameField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s.length() > 0)
				{
					createButton.setEnabled(true);
				}
				else
				{
					createButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
	}

	private void createCollection()
	{
		CustomAlertBuilder builder = new CustomAlertBuilder(getContext());
		View dialogView;
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_generic_edittext, null);
		final EditText createCollectionName = (EditText)dialogView.findViewById(R.id.edittext_field);
		builder.setView(dialogView);
		builder.setTitle("New Folder");
		builder.setPositiveButton("Create", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				final String newCollectionName = createCollectionName.getText().toString();
				final ProgressDialogHandler progressDialogHandler = new ProgressDialogHandler(getContext(), "Creating Folder...");
				progressDialogHandler.setNotCancelable();
				progressDialogHandler.showDialog();
				// The new folder is created inside the collection now shown, or under an empty ID
				// when none was passed.
				new CreateCollection(collectionID, newCollectionName)
				{
					@Override
					public void success(String newCollectionID)
					{
						ProgressDialogHandler.dismissDialog();
						// A local folder row is built with placeholder fields and inserted at the
						// top, so the list updates without another fetch.
						ConclaveFolder newFolder = new ConclaveFolder(newCollectionName, 0, collectionID, "", System.currentTimeMillis() * 1000, newCollectionID, 0, true, false, true, "", "", "", false);

						folderAdapter.addContent(newFolder);

					}

					@Override
					public void error(String userDisplayableErrorMsg)
					{
						ProgressDialogHandler.dismissDialog();
						CustomAlertBuilder builder = new CustomAlertBuilder(getContext());
						builder.setTitle("Error");
						builder.setMessage(userDisplayableErrorMsg);
						builder.setPositiveButton("OK", null);
						builder.setCancelable(false);
						builder.create().show();
					}
				};
				// The name dialog closes right away while the create request is still running; the
				// progress dialog covers the wait.
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog d = builder.create();
		dialogView.setVisibility(View.VISIBLE);
		d.show();

		createCollectionName.selectAll();

		final Button createButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
		// The field starts empty, so Create is disabled until the user types a name.
		if(createCollectionName.getText().length() > 0)
		{
			createButton.setEnabled(true);
		}
		else
		{
			createButton.setEnabled(false);
		}
		createCollectionName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		createCollectionName.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				if(s.length() > 0)
				{
					createButton.setEnabled(true);
				}
				else
				{
					createButton.setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

	}

	/* ***
	 * UPDATE COLLECTION
	 * ***/
	private void updateCollection(ConclaveCollection collection)
	{
		conclaveCollection = collection;
	}

	/* ***
	 * FETCH COLLECTIONS
	 * ***/
	private void fetchCollections()
	{
		// Marks the folder list as loading a page
		folderAdapter.setIsLoadingPage(true);

		// Source order: the events view wins, then conversation content, then the plain collection
		// listing by collectionID.
		if (isEventsView) {
			// allEventsView true passes false as the third argument and false passes true.
			new Events(timeSort, descending, allEventsView ? false : true){
				@Override
				public void success(ConclaveCollection collection){
					swipeContainer.setRefreshing(false);
					updateCollection(collection);
					// isPaging false replaces both lists, so a refresh or retry does not duplicate
					// rows; the adapters do not notify on bulk adds, hence the explicit notify
					// calls.
					folderAdapter.addFolders(collection.getFolders().values(), false);
					contentAdapter.addContent(collection.getContent().values(), false);
					folderAdapter.notifyDataSetChanged();
					contentAdapter.notifyDataSetChanged();

					// The owner certificate is always taken from the response, while the key and
					// name are taken only when empty, so values passed in the arguments are kept.
					ownerMediaCert = collection.getOwnerMediaCert();

					if(MiscUtils.isEmpty(collectionKey)) {
						collectionKey = collection.getCollKey();
					}

					if(MiscUtils.isEmpty(collectionName)) {
						collectionName = collection.getItemName();
					}

					// When the first response already names a further page, that page is requested
					// at once; later pages wait for scrolling.
					if (!conclaveCollection.getPagingResource().isEmpty()) {
						// Loads the next page
						pageCollections();
					}

					// Runs only after updateCollection, because the menu checks read
					// conclaveCollection.
					setupFloatingMenuButton();
					initializePagingListener();
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					swipeContainer.setRefreshing(false);
					// On failure the folder list's empty row shows an error with a Retry button,
					// which calls this method again.
					folderAdapter.setHttpError();
					folderAdapter.notifyDataSetChanged();
				}
			};
		} else if(!MiscUtils.isEmpty(conversationContentID)) {
			new ConversationContent(conversationContentID, timeSort, descending, isEventsTab){
				@Override
				public void success(ConclaveCollection collection){
					swipeContainer.setRefreshing(false);
					updateCollection(collection);
					folderAdapter.addFolders(collection.getFolders().values(), false);
					contentAdapter.addContent(collection.getContent().values(), false);
					folderAdapter.notifyDataSetChanged();
					contentAdapter.notifyDataSetChanged();

					ownerMediaCert = collection.getOwnerMediaCert();

					if(MiscUtils.isEmpty(collectionKey)) {
						collectionKey = collection.getCollKey();
					}

					if(MiscUtils.isEmpty(collectionName)) {
						collectionName = collection.getItemName();
					}

					if (!conclaveCollection.getPagingResource().isEmpty()) {
						// Loads the next page
						pageCollections();
					}

					setupFloatingMenuButton();
					initializePagingListener();
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					swipeContainer.setRefreshing(false);
					folderAdapter.setHttpError();
					folderAdapter.notifyDataSetChanged();
				}
			};
		} else {
			new GetCollections(collectionID, timeSort, descending)
			{
				@Override
				public void success(ConclaveCollection collection)
				{
					swipeContainer.setRefreshing(false);
					updateCollection(collection);
					folderAdapter.addFolders(collection.getFolders().values(), false);
					contentAdapter.addContent(collection.getContent().values(), false);
					folderAdapter.notifyDataSetChanged();
					contentAdapter.notifyDataSetChanged();

					ownerMediaCert = collection.getOwnerMediaCert();

					if(collectionKey.isEmpty()) {
						collectionKey = collection.getCollKey();
					}

					if(collectionName.isEmpty()) {
						collectionName = collection.getItemName();
					}

					if (!conclaveCollection.getPagingResource().isEmpty()) {
						// Loads the next page
						pageCollections();
					}

					initializePagingListener();
					setupFloatingMenuButton();
				}

				@Override
				public void error(String userDisplayableErrorMsg)
				{
					swipeContainer.setRefreshing(false);
					folderAdapter.setHttpError();
					folderAdapter.notifyDataSetChanged();
				}
			};
		}
	}

	/* ***
	 * INITIALIZE PAGING LISTENER
	 * ***/
	private void initializePagingListener()
	{
		// Replaces any earlier listener, so calling this after every fetch leaves exactly one
		// listener.
		nestedScroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				// Example: a display 1920 pixels tall scrolled to 600 gives 2520; if the content
				// list is 2400 pixels tall, 2520 ≥ 2400 and the next page is requested.
				Display display = getActivity().getWindowManager().getDefaultDisplay();
				int stageHeight = display.getHeight();
				int currentHeight = stageHeight + scrollY;
				int maximumHeight = contentList.getHeight();

				// Needs loading true and a non-empty paging resource; loading is cleared right
				// after the request so further scroll events do not repeat it.
				if (currentHeight >= maximumHeight && loading && !conclaveCollection.getPagingResource().isEmpty()) {
					pageCollections();
					loading = false;
				}
			}
		});
	}


	/* ***
	 * PAGE COLLECTIONS
	 * ***/
	private void pageCollections()
	{
		// Nothing happens once the last response has no paging resource, which is how paging ends.
		if (!conclaveCollection.getPagingResource().isEmpty()) {
			// Sets paging flag to true
			folderAdapter.setIsLoadingPage(true);

			// Same source order as fetchCollections; events and conversation pages are requested
			// with the stored paging resource, folder pages with the whole last response.
			if (isEventsView) {
				new Events(conclaveCollection.getPagingResource()){
					@Override
					public void success(ConclaveCollection collection){
						updateCollection(collection);
						// Stops loading message
						folderAdapter.setIsLoadingPage(false);
						// isPaging true appends the page to the existing rows; loading then goes
						// back to true so scrolling can ask for the next page.
						folderAdapter.addFolders(collection.getFolders().values(), true);
						contentAdapter.addContent(collection.getContent().values(), true);
						folderAdapter.notifyDataSetChanged();
						contentAdapter.notifyDataSetChanged();
						loading = true;
					}

					@Override
					public void error(String userDisplayableErrorMsg){

					}
				};
			} else if(MiscUtils.isEmpty(conversationContentID)) {
				new GetCollections(conclaveCollection)
				{
					@Override
					public void success(ConclaveCollection collection)
					{
						updateCollection(collection);
						// Stops loading message
						folderAdapter.setIsLoadingPage(false);
						folderAdapter.addFolders(collection.getFolders().values(), true);
						contentAdapter.addContent(collection.getContent().values(), true);
						folderAdapter.notifyDataSetChanged();
						contentAdapter.notifyDataSetChanged();

						loading = true;
					}

					@Override
					public void error(String userDisplayableErrorMsg)
					{

					}
				};
			} else {
				new ConversationContent(conclaveCollection.getPagingResource(), isEventsTab){
					@Override
					public void success(ConclaveCollection collection){
						updateCollection(collection);
						// Stops loading message
						folderAdapter.setIsLoadingPage(false);
						folderAdapter.addFolders(collection.getFolders().values(), true);
						contentAdapter.addContent(collection.getContent().values(), true);
						folderAdapter.notifyDataSetChanged();
						contentAdapter.notifyDataSetChanged();

						loading = true;
					}

					@Override
					public void error(String userDisplayableErrorMsg){

					}
				};
			}
		}
	}

	/* ***
	 * FOLDERADAPTER
	 * ***/
	class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		/**
		 * View type values differ from the default type 0 returned for normal rows, so
		 * onCreateViewHolder can tell the three kinds apart.
		 */
		private final int EMPTY_VIEW = 10;
		private final int FOOTER = 8;
		private boolean httpError = false;
		/**
		 * False until the first folder batch arrives; while false the empty row shows the loading
		 * spinner instead of the empty message.
		 */
		private boolean success = false;
		private boolean isLoading = false;
		private List<ConclaveFolder> items = new ArrayList<>();

		public FolderAdapter()
		{
			this.success = false;
		}

		/* ***
		 * IS LOADING A NEW PAGE?
		 * ***/
		public void setIsLoadingPage(boolean loading)
		{
			this.isLoading = loading;
		}

		/* ***
		 * ADD FOLDERS
		 * ***/
		public void addFolders(Collection<ConclaveFolder> SygnulCollectionItems, boolean isPaging)
		{
			// A non-paging batch starts a new list; replacing it only when it has items gives the
			// same result as clearing it.
			if(items.size() > 0 && !isPaging)
			{
				items = new ArrayList<>();
			}
			items.addAll(SygnulCollectionItems);
			// Marks the first load done, so an empty result shows the empty-folder message instead
			// of the spinner.
			success = true;
			updateHeader();
		}

		/* ***
		 * ADD CONTENT
		 * ***/
		public void addContent(ConclaveFolder sygnulFolder)
		{
			// New folders go to the top of the list.
			items.add(0, sygnulFolder);
			// With exactly one folder the row count goes from 1 (the empty row) to 2 (folder and
			// footer), so the whole list is refreshed instead of reporting one insertion.
			if (items.size() == 1)
			{
				notifyDataSetChanged();
			}
			else
			{
				notifyItemInserted(0);
			}
			updateHeader();
		}

		public void updateContent(ConclaveCollectionItem conclaveCollectionItem)
		{
			try
			{
				// The lookup uses the list's equality check; the holders pass the same object they
				// were bound with, so it is found when present.
				int position = items.indexOf(conclaveCollectionItem);

				/*Notify item updated if it exists*/
				if(position != -1)
				{
					notifyItemChanged(position);
				}
			}
			catch(Exception e)
			{

			}
			updateHeader();
		}

		/* ***
		 * REMOVE CONTENT
		 * ***/
		public void removeContent(ConclaveCollectionItem conclaveCollectionItem)
		{
			// Works like updateContent: a missing item is ignored, and removing the last folder
			// hides the header through updateHeader.
			int position = items.indexOf(conclaveCollectionItem);

			/*Notify item removed if it exists*/
			if(position != -1)
			{
				items.remove(conclaveCollectionItem);
				notifyItemRemoved(position);
			}

			updateHeader();
		}

		/**
		 * Hides or shows the header depending on if there are subfolders in the directory currently
		 */
		private void updateHeader(){
			if(items.size() > 0){
				foldersHeader.setVisibility(View.VISIBLE);
			} else {
				foldersHeader.setVisibility(View.GONE);
			}
		}

		/* ***
		 * SET AS HTTP ERROR
		 * ***/
		public void setHttpError()
		{
			httpError = true;
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			RecyclerView.ViewHolder holder;
			// Only the empty row and the footer have their own layouts; every other row uses the
			// event layout in event contexts and the collection layout otherwise.
			if(viewType == EMPTY_VIEW)
			{
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_empty, viewGroup, false);
				holder = new EmptyViewHolder(itemLayoutView);
			}
			else if(viewType == FOOTER)
			{
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_footer, viewGroup, false);
				holder = new FooterViewHolder(itemLayoutView);
			}
			else
			{
				View itemLayoutView;

				if (!isEventsView && !isEventsTab) {
					itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_collections, viewGroup, false);
				} else {
					itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_events, viewGroup, false);
				}

				holder = new CollectionViewHolder(itemLayoutView);
			}

			return holder;

		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position)
		{
			// Footer rows fall through both branches and are left as inflated.
			if (viewHolder instanceof CollectionViewHolder)
			{
				final ConclaveCollectionItem item = items.get(position);
				((CollectionViewHolder) viewHolder).setItem(item);

			}
			else if (viewHolder instanceof EmptyViewHolder)
			{
				if (httpError)
				{
					((EmptyViewHolder) viewHolder).emptyList.setText("Error loading files");
					((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.VISIBLE);
					((EmptyViewHolder) viewHolder).retryButton.setText("Retry");
					((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
					((EmptyViewHolder) viewHolder).retryButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Retry clears both flags so the empty row shows the spinner again
							// before fetchCollections runs.
							httpError = false;
							success = false;
							notifyDataSetChanged();
							fetchCollections();

						}
					});

				}
				else
				{
					// If initial load successful and the list is empty, show no records information
					if (success)
					{
						// The trash gets a delete icon and other folders a folder icon; both show
						// the collection name as the empty message.
						if (isTrash) {
							((EmptyViewHolder) viewHolder).setEmptyIcon(new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_delete).colorRes(R.color.conclave_accent).sizeDp(65));
						} else {
							((EmptyViewHolder) viewHolder).setEmptyIcon(new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_folder).colorRes(R.color.conclave_accent).sizeDp(65));
						}
						((EmptyViewHolder) viewHolder).emptyList.setText(collectionName);
						((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
						((EmptyViewHolder) viewHolder).spinner.setVisibility(View.GONE);
					}
					// Otherwise, show spinner
					else
					{
						((EmptyViewHolder) viewHolder).emptyList.setText("Loading...");
						((EmptyViewHolder) viewHolder).retryButton.setVisibility(View.GONE);
						((EmptyViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		@Override
		public int getItemViewType(int position)
		{
			// Example: 3 folders give 4 rows, positions 0–2 are folders and 3 is the footer; no
			// folders give one empty-view row at position 0.
			if (items.size() == 0)
			{
				return EMPTY_VIEW;
			}
			else if (position == getItemCount() - 1)
			{
				return FOOTER;
			}
			else
			{
				return super.getItemViewType(position);
			}
		}

		@Override
		public int getItemCount()
		{
			return items.size() > 0 ? items.size() + 1 : 1;
		}


	}

	/* ***
	 * CONTENTADAPTER (FOR CONTENT RECYCLER UNDER FOLDERS)
	 * ***/
	class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
	{
		private List<ConclaveContent> items = new ArrayList<ConclaveContent>();
		private final int FOOTER = 8;
		private boolean isLoading = false;


		/**
		 * Sets the flag that decides whether the footer spinner is visible when the footer is
		 * bound.
		 */
		public void setIsLoadingPage(boolean loading)
		{
			this.isLoading = loading;
		}

		/* ***
		 * ADD CONTENT
		 * ***/
		public void addContent(Collection<ConclaveContent> SygnulCollectionItems, boolean isPaging)
		{
			// Same replace-or-append rule as FolderAdapter.addFolders, but without any notify
			// call; callers notify afterwards.
			if(items.size() > 0 && !isPaging)
			{
				items = new ArrayList<>();
			}

			items.addAll(SygnulCollectionItems);
		}

		/* ***
		 * ADD CONTENT
		 * ***/
		public void addContent(ConclaveContent sygnulContent)
		{
			// Single items go at the end, unlike folders, which go at the top.
			items.add(sygnulContent);
			try
			{
				// With one item the row count goes from 1 (footer only) to 2, so the whole list is
				// refreshed.
				if (items.size() == 1)
				{
					notifyDataSetChanged();
				}
				else
				{
					notifyItemInserted(items.indexOf(sygnulContent));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}

		public void updateContent(ConclaveCollectionItem conclaveCollectionItem)
		{
			try
			{
				// Items that are not in this list, such as folders, give -1 and are ignored.
				int position = items.indexOf(conclaveCollectionItem);

				/*Notify item updated if it exists*/
				if(position != -1)
				{
					notifyItemChanged(position);
				}
			}
			catch(Exception e)
			{

			}
		}

		/* ***
		 * REMOVE CONTENT
		 * ***/
		public void removeContent(ConclaveCollectionItem conclaveCollectionItem)
		{
			int position = items.indexOf(conclaveCollectionItem);

			/*Notify item removed if it exists*/
			if(position != -1)
			{
				items.remove(conclaveCollectionItem);
				notifyItemRemoved(position);
			}
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
		{
			RecyclerView.ViewHolder holder;

			if(viewType == FOOTER)
			{
				View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listview_footer, viewGroup, false);
				holder = new FooterViewHolder(itemLayoutView);
			}
			else
			{
				View itemLayoutView;

				if(!isEventsView && !isEventsTab) {
					itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_collections, viewGroup, false);
				} else {
					itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_events, viewGroup, false);
				}

				holder = new CollectionViewHolder(itemLayoutView);
			}

			return holder;

		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position)
		{
			if (viewHolder instanceof CollectionViewHolder)
			{
				final ConclaveCollectionItem item = items.get(position);
				((CollectionViewHolder) viewHolder).setItem(item);

			}

			else if (viewHolder instanceof FooterViewHolder)
			{
				if(isLoading)
				{
					((FooterViewHolder) viewHolder).spinner.setVisibility(View.VISIBLE);
				}
				else
				{
					((FooterViewHolder) viewHolder).spinner.setVisibility(View.GONE);
				}

			}
		}

		/**
		 * You need to indicate that there is an extra views to
		 * handle the loading indicator
		 */
		@Override
		public int getItemViewType(int position)
		{
			// Example: 2 items give 3 rows and position 2 is the footer; with no items position 0
			// is the footer.
			return position == getItemCount() - 1 ? FOOTER : super.getItemViewType(position);
		}

		/**
		 * Increased the count by 1 with the assumption that there will be
		 * one extra row for the loading indicator
		 */
		@Override
		public int getItemCount()
		{
			return items.size() + 1;
		}


	}

	/* ***
	 * VIEW HOLDER FOR RECORD ENTRY
	 * ***/
	private class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
	{
		private ConclaveCollectionItem conclaveCollectionItem;
		/**
		 * Item IDs for the bottom sheet; the same values are matched in the sheet listener's
		 * switch.
		 */
		private final int MENU_SHARE = 1;
		private final int MENU_RENAME = 2;
		private final int MENU_DETAILS = 3;
		private final int MENU_CAPTURE = 4;
		private final int MENU_REMOVE = 5;
		private final int MENU_RESTORE = 6;
		private final int MENU_MARK_SECRET = 7;
		private final int MENU_MOVE = 8;
		private final int MENU_MARK_TOP_SECRET = 9;
		private final int MENU_CREATE_COPY = 10;
		private TextView filename;
		private TextView modifiedDate;
		private final ImageView fileIcon;
		private ImageView contentStatus;
		private ImageView detailsButton;
		private TextView eventDescr;
		private TextView eventLocation;

		public CollectionViewHolder(View itemView)
		{
			super(itemView);
			/*
			 * 1. Sets up filename and modified date
			 *
			 * 2. Sets up icons
			 *
			 * 3. Adds in listener
			 * */

			filename = (TextView) itemView.findViewById(R.id.filename);
			this.modifiedDate = (TextView) itemView.findViewById(R.id.modified_date);
			this.fileIcon = (ImageView) itemView.findViewById(com.wang.avi.R.id.icon);
			this.contentStatus = (ImageView) itemView.findViewById(R.id.collection_item_status);
			this.detailsButton = (ImageView) itemView.findViewById(R.id.collection_item_info);

			// The event views are looked up only in event contexts and stay null otherwise, which
			// setItem checks before using them.
			if (isEventsView || isEventsTab) {
				this.eventDescr = (TextView) itemView.findViewById(R.id.event_descr);
				this.eventLocation = (TextView) itemView.findViewById(R.id.event_location);
			}

			// The status icon starts hidden and is shown only by setItem for conversation rows.
			contentStatus.setVisibility(View.GONE);

			// Rows get an options button only outside conversations: a more icon for files and
			// folders, a share icon for events.
			if(MiscUtils.isEmpty(conversationContentID) && MiscUtils.isEmpty(conversationTitle))
			{
				if (!isEventsView && !isEventsTab) {
					this.detailsButton.setImageDrawable(new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_more_vert).colorRes(R.color.conclave_accent).sizeDp(16));
				} else {
					this.detailsButton.setImageDrawable(new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_share).colorRes(R.color.conclave_accent).sizeDp(16));
				}
				this.detailsButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						optionsMenu();
					}
				});
			}
			else
			{
				this.detailsButton.setVisibility(View.GONE);
			}

			itemView.setOnClickListener(this);

			// Picking and moving modes hide the options button, so only taps are possible.
			if(pickingView || !MiscUtils.isEmpty(moveID))
			{
				this.detailsButton.setVisibility(View.GONE);
			}

		}

		/* ***
		 * OPTIONS MENU
		 * ***/
		private void optionsMenu() {
			// Files and folders get a bottom sheet; in event contexts the button opens the group
			// chat list to share the event instead.
			if (!isEventsView && !isEventsTab) {
				BottomSheet.Builder builder = new BottomSheet.Builder(getActivity()).title(conclaveCollectionItem.getItemName());

				// In the trash only Restore and Permanently Delete are offered.
				if (isTrash) {
					builder.sheet(MENU_RESTORE, new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_unarchive).colorRes(R.color.conclave_accent).paddingDp(2), "Restore")
							.sheet(MENU_REMOVE, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_delete_forever).colorRes(R.color.conclave_accent).paddingDp(2), "Permanently Delete");
				} else {
					builder.sheet(MENU_SHARE, new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_share).colorRes(R.color.conclave_accent).paddingDp(2), "Share");

					// Keep and Unkeep are offered only for files owned by someone else; the label
					// follows the item's current keep state.
					if (!conclaveCollectionItem.getOwnerUserID().equals(SessionManager.getUserIDBasedOnSession()) && !conclaveCollectionItem.isFolder()) {
						if (conclaveCollectionItem.youCaptured()) {
							builder.sheet(MENU_CAPTURE, new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_remove_circle_outline).colorRes(R.color.conclave_accent).paddingDp(2), "Unkeep File");
						} else {
							builder.sheet(MENU_CAPTURE, new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_library_add).colorRes(R.color.conclave_accent).paddingDp(2), "Keep File");
						}
					}

					builder.sheet(MENU_CREATE_COPY, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_content_copy).colorRes(R.color.conclave_accent).paddingDp(2), "Create Copy");

					// Rename, Details, the secret toggles, Move and Delete are left out for
					// conversation content.
					if (MiscUtils.isEmpty(conversationContentID)) {
						builder.sheet(MENU_RENAME, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_rename_box).colorRes(R.color.conclave_accent).paddingDp(2), "Rename")
								.sheet(MENU_DETAILS, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_information).colorRes(R.color.conclave_accent).paddingDp(2), "Details");

						if(conclaveCollectionItem.isSecret()) {
							builder.sheet(MENU_MARK_SECRET, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_lock_open_outline).colorRes(R.color.conclave_accent).paddingDp(2), "Unmark as Secret");
						} else {
							builder.sheet(MENU_MARK_SECRET, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_incognito).colorRes(R.color.conclave_accent).paddingDp(2), "Mark as Secret");
						}

						if(conclaveCollectionItem.isTopSecret()) {
							builder.sheet(MENU_MARK_TOP_SECRET, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_lock_open_outline).colorRes(R.color.conclave_accent).paddingDp(2), "Unmark as Top Secret");
						} else {
							builder.sheet(MENU_MARK_TOP_SECRET, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_lock_outline).colorRes(R.color.conclave_accent).paddingDp(2), "Mark as Top Secret");
						}

						// Move is offered only in a collection that accepts content and is not
						// marked shared.
						if (conclaveCollection.acceptsContent() && !sharedStatus) {
							builder.sheet(MENU_MOVE, new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_folder_move).colorRes(R.color.conclave_accent).paddingDp(2), "Move");
						}

						builder.sheet(MENU_REMOVE, new IconicsDrawable(getContext(), FontAwesome.Icon.faw_trash).colorRes(R.color.conclave_accent).paddingDp(2), "Delete");
					}
				}

				builder.listener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case MENU_SHARE:
								if (!conclaveCollectionItem.isFolder()) {
									// Files are shared with the current folder key and folders
									// with their own key.
									shareFile(collectionKey);
								} else {
									shareFolder(conclaveCollectionItem.getCollKey());
								}
								break;
							case MENU_REMOVE:
								startDeleteDialog();
								break;
							case MENU_DETAILS:
								Intent infoIntent = new Intent(getContext(), ContentInfo.class);
								infoIntent.putExtra("collection_item", conclaveCollectionItem);
								// If not a folder, get if shared from file
								if (!conclaveCollectionItem.isFolder()) {
									// For a file the shared flag comes from whether the current
									// collection accepts content; for a folder, from whether it
									// has its own key.
									infoIntent.putExtra("sharedfile", !conclaveCollection.acceptsContent());
								} else {
									// If folder, check if the folder key is blank
									infoIntent.putExtra("sharedfile", !conclaveCollectionItem.getCollKey().isEmpty());
								}
								startActivity(infoIntent);
								break;
							case MENU_RENAME:
								startRenameDialog();
								break;
							case MENU_CAPTURE:
								ConclaveFile.captureFile(getContext(), conclaveCollectionItem);
								break;
							case MENU_RESTORE:
								restoreFile();
								break;
							case MENU_MARK_SECRET:
								// Unmarking a secret item in the unclassified viewing state needs
								// the password first; marking one, or any change in another state,
								// happens at once.
								if(conclaveCollectionItem.isSecret() && SessionManager.getViewingState() == "unclassified"){
									new PasswordCheck(getContext(), "Confirm Password", "Please confirm your password to unmark this item as \"secret\".", new SudoCallback(){
										@Override
										public void success(String password){
											markAsSecret(!conclaveCollectionItem.isSecret());
										}

										@Override
										public void cancelled(){

										}
									});
								} else {
									markAsSecret(!conclaveCollectionItem.isSecret());
								}

								break;
							case MENU_MARK_TOP_SECRET:
								// Removing Top Secret happens at once, while adding it first shows
								// a dialog explaining that the item will be hidden.
								if(conclaveCollectionItem.isTopSecret()) {
									markAsTopSecret(!conclaveCollectionItem.isTopSecret());
								} else {
									startTopSecretDialog();
								}

								break;
							case MENU_MOVE:
								beginMoveFile();
								break;
							case MENU_CREATE_COPY:
								ConclaveFile.copyFile(getContext(), conclaveCollectionItem);
								break;
						}
					}
				});

				if (conclaveCollectionItem.isFolder()) {
					builder.icon(new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_folder).colorRes(R.color.conclave_accent).paddingDp(5));
				} else {
					builder.icon(new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_attach_file).colorRes(R.color.conclave_accent).paddingDp(5));
				}

				builder.show();
			} else {
				Intent shareIntent = new Intent(getContext(), GroupChatList.class);

				shareIntent.putExtra("eventID", ((ConclaveContent)conclaveCollectionItem).getEventID());
				startActivity(shareIntent);
			}
		}

		/**
		 * The local flag changes only after the server confirms, so a failed request leaves the
		 * row as it was.
		 */
		private void markAsSecret(final boolean secret){
			final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Modifying file...");
			progress.showDialog();

			new ModifyContent(conclaveCollectionItem.getItemID(), "", ""){
				@Override
				public void success(){
					ProgressDialogHandler.dismissDialog();
					conclaveCollectionItem.setIsSecret(secret);
					updateItem(conclaveCollectionItem);
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					ProgressDialogHandler.dismissDialog();
					showBasicErrorMsg(userDisplayableErrorMsg);
				}
			}.markAsSecret(secret);
		}

		private void markAsTopSecret(final boolean topSecret){
			final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Modifying file...");
			progress.showDialog();

			new ModifyContent(conclaveCollectionItem.getItemID(), "", ""){
				@Override
				public void success(){
					ProgressDialogHandler.dismissDialog();
					conclaveCollectionItem.setIsTopSecret(topSecret);

					// An item just marked Top Secret is removed from view unless the viewing state
					// is top secret; other changes just refresh the row.
					if(topSecret && SessionManager.getViewingState() != "topSecret") {
						removeItem(conclaveCollectionItem);
					} else {
						updateItem(conclaveCollectionItem);
					}
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					ProgressDialogHandler.dismissDialog();
					showBasicErrorMsg(userDisplayableErrorMsg);
				}
			}.markAsTopSecret(topSecret);
		}

		/* ***
		 * BEGIN MOVE FILE
		 * ***/
		private void beginMoveFile()
		{
			// Opens a new Collections screen in move mode; the user then browses folders, which
			// pass the move extras on, and the move itself is done by moveToCurrentFolder.
			Intent moveIntent = new Intent(getContext(), Collections.class);
			moveIntent.putExtra("moveID", conclaveCollectionItem.getItemID());
			moveIntent.putExtra("moveName", conclaveCollectionItem.getItemName());
			moveIntent.putExtra("moveFolder", conclaveCollectionItem.isFolder());

			startActivity(moveIntent);
		}

		/**
		 * Restores a file to the "My Stuff" directory
		 */
		private void restoreFile(){
			// Restore moves the item into rootID, which establishRootID looked up when the
			// fragment was created, and then drops its row from the trash view.
			final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Restoring...");
			progress.showDialog();

			boolean isFolder = conclaveCollectionItem.isFolder();
			String itemID = conclaveCollectionItem.getItemID();
			new ModifyContent(itemID, "new_coll_id", rootID, isFolder){
				@Override
				public void success(){
					ProgressDialogHandler.dismissDialog();
					MiscUtils.genericLongToast("Content was restored to your \"My Stuff\" directory");
					removeItem(conclaveCollectionItem);
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					ProgressDialogHandler.dismissDialog();
					showBasicErrorMsg(userDisplayableErrorMsg);
				}
			};
		}

		/* ***
		 * OPEN SECRET FILE
		 * ***/
		private void openSecretFile(final GenericCallback callback)
		{
			// The callback runs only after the password is confirmed; cancelling does nothing.
			new PasswordCheck(getContext(), "Password Required", "You previously marked this file as secret. To continue, you must first verify your password", new SudoCallback(){
				@Override
				public void success(String password){
					// Open file
					callback.triggerCallback();
				}

				@Override
				public void cancelled(){

				}
			});
		}

		/* ***
		 * ON CLICK
		 * ***/
		@Override
		public void onClick(final View v) {
			// While an item is being moved, file taps are ignored and only folders open.
			if (MiscUtils.isEmpty(moveID) || this.conclaveCollectionItem.isFolder()) {
				// Branch order matters: events, then locked secret items, then folders, then
				// markdown notes, then every other file.
				if(!this.conclaveCollectionItem.isFolder() && ((ConclaveContent)this.conclaveCollectionItem).isEvent()) {
					ConclaveContent event = ((ConclaveContent) this.conclaveCollectionItem);
					final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Fetching event...");
					progress.showDialog();

					new Event(event.getEventID()) {
						@Override
						public void success(ConclaveEvent event) {
							ProgressDialogHandler.dismissDialog();

							Intent eventIntent = new Intent(getContext(), EventCreation.class);
							eventIntent.putExtra("event", event);
							startActivity(eventIntent);
						}

						@Override
						public void error(String errorMsg) {
							ProgressDialogHandler.dismissDialog();
							MiscUtils.genericLongToast("Unable to fetch event: " + errorMsg);
						}
					};
				} else if(this.conclaveCollectionItem.isSecret() && SessionManager.getViewingState() == "unclassified") {
					openSecretFile(new GenericCallback() {
						@Override
						public void triggerCallback() {
							// After the password is confirmed the secret flag is cleared on the
							// local item only, and onClick runs again so the next branch opens it.
							conclaveCollectionItem.setIsSecret(false);
							onClick(v);
						}

						@Override
						public void error(String reason) {

						}
					});
				} else if (this.conclaveCollectionItem.isFolder()) {
					Intent subfolderIntent = new Intent(collectionContext, Collections.class);
					subfolderIntent.putExtra("browsing_flag", pickingView);
					subfolderIntent.putExtra("conversationTitle", conversationTitle);
					subfolderIntent.putExtra("collection_id", this.conclaveCollectionItem.getItemID());
					subfolderIntent.putExtra("collection_name", this.conclaveCollectionItem.getItemName());
					subfolderIntent.putExtra("shared_status", !conclaveCollection.acceptsContent());
					// The current folder key wins over the item's key, so folders nested under a
					// keyed folder keep using the key they were opened with.
					if(collectionKey != null && collectionKey.length() > 0)
					{
						subfolderIntent.putExtra("collection_key", collectionKey);
					}
					else
					{
						subfolderIntent.putExtra("collection_key", this.conclaveCollectionItem.getCollKey());
					}

					subfolderIntent.putExtra("owner_media_cert", this.conclaveCollectionItem.getOwnerMediaCert());
					subfolderIntent.putExtra("owner_user_id", this.conclaveCollectionItem.getOwnerUserID());

					// Move mode goes on into each subfolder, so the move target can be any depth
					// down.
					if(!MiscUtils.isEmpty(moveID)) {
						subfolderIntent.putExtra("moveID", moveID);
						subfolderIntent.putExtra("moveName", moveName);
						subfolderIntent.putExtra("moveFolder", moveFolder);
					}

					// In picking mode a subfolder is opened for a result (request 100), so a file
					// picked inside it is relayed back through onActivityResult; shared folders
					// cannot be picked from.
					if(pickingView && conclaveCollection.acceptsContent())
					{
						startActivityForResult(subfolderIntent, 100);
					}
					else if(pickingView && !conclaveCollection.acceptsContent())
					{
						Toast.makeText(getContext(), "Sharing contents of shared folders not currently supported", Toast.LENGTH_LONG).show();
					}
					else
					{
						startActivity(subfolderIntent);
					}
				} else if (((ConclaveContent) this.conclaveCollectionItem).getMimetype().contains("markdown")){
					Intent openNoteIntent = new Intent(collectionContext, NoteViewer.class);
					openNoteIntent.putExtra("contentID", this.conclaveCollectionItem.getItemID());
					openNoteIntent.putExtra("collectionID", collectionID);
					startActivity(openNoteIntent);
				}
				else
				{
					// Files with an empty creator user ID do nothing when tapped.
					if(!MiscUtils.isEmpty(this.conclaveCollectionItem.getCreatorUserID())){
						final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Retrieving file info...");
						progress.setNotCancelable();
						progress.showDialog();

						//Perform get info call
						new GetContentInfo(this.conclaveCollectionItem.getItemID())
						{
							@Override
							public void success(ConclaveContentInfo infoResponse) {
								ProgressDialogHandler.dismissDialog();

								//Picking a file for a conversation: hand it back (passed up through the folders by onActivityResult)
								if(pickingView)
								{
									Intent returnIntent = new Intent();
									returnIntent.putExtra("fileName", infoResponse.getFileName());
									returnIntent.putExtra("contentID", infoResponse.getMediaID());
									returnIntent.putExtra("blobKey", infoResponse.getBlobKey());
									getActivity().setResult(101, returnIntent);
									getActivity().finish();
									return;
								}

								/*Checks if image media type*/
								String mimeType = infoResponse.getMimeType();
								Intent openFileIntent = new Intent(getContext(), FileViewer.class);

								/*  Determines full screen value based on MIME type */
								boolean isImage = false;

								// Videos count as images for the imageStatus extra.
								if(mimeType.contains("image") || mimeType.contains("video"))
								{
									isImage = true;
								}

								//Apple Quicktime is a special case we need to intercept
								if(mimeType.contains("quicktime")){
									Intent demoIntent = new Intent();
									demoIntent.setAction(Intent.ACTION_VIEW);
									demoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									demoIntent.setType(mimeType);
									PackageManager manager = getContext().getPackageManager();
									List<ResolveInfo> availableApps = manager.queryIntentActivities(demoIntent, 0);

									if(availableApps.size() <= 0){
										//If no app exists, show error and fail
										MiscUtils.simpleAlertWithTitle(getContext(), "No Compatible Apps Found", "Your phone does not have the ability to open this type of file (Apple .MOV).\n\nPlease search the Google Play Store for an app to view this type of file before trying again.");
										return;
									}

									//If there is an app in existence to help the user view this file, we'll continue
								}

								// Example: "image/png" gives mode 1; "application/pdf" gives mode
								// 0 and so openNonImage; "video/quicktime" has isImage true but is
								// forced to mode 0.
								int displayMode = 0;

								if(mimeType.contains("image") || mimeType.contains("video") || mimeType.contains("markdown"))
								{
									displayMode = 1;
								}

								//Just for Apple Quicktime (.mov)
								if(mimeType.contains("quicktime")){
									displayMode = 0;
								}

								openFileIntent.putExtra("collectionItemInfo", infoResponse);
								openFileIntent.putExtra("mimeType", mimeType);
								openFileIntent.putExtra("imageStatus", isImage);

								if(displayMode == 0)
								{
									openFileIntent.putExtra("openNonImage", true);
								}

								startActivity(openFileIntent);
							}

							@Override
							public void error(String userDisplayableErrorMsg) {
								ProgressDialogHandler.dismissDialog();
								showBasicErrorMsg("Unable to retrieve file.\n" + userDisplayableErrorMsg);
							}
						};
					}
				}
			}
		}

		/* ***
		 * DOWNLOAD FILE (STREAM TO THUMBNAIL)
		 * ***/
		private void downloadFile(final String chunkURL, final byte[] blobKey, final byte[] infoCollKey, final String mediaID, final ImageView icon)
		{
			// The chunk is decrypted with the content key and, when one exists, the folder key; if
			// decryption throws, the buffer stays empty and createThumbnail falls back to the
			// generic icon.
			new GetContentChunk(chunkURL){
				@Override
				public void success(byte[] response){
					byte[] decryptedBuffer = new byte[0];

					byte[] folderKey = new byte[0];

					if(infoCollKey.length > 0)
					{
						folderKey = infoCollKey;
					}

					try
					{
						decryptedBuffer = CCC.decryptContent(response, blobKey, folderKey);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					createThumbnail(decryptedBuffer, mediaID, icon);
				}

				@Override
				public void error(String userDisplayableErrorMsg){

				}
			};
		}

		private void shareFile(final String folderKey)
		{
			// Content info is fetched first because the sharing screen needs the file's blob key.
			new GetContentInfo(this.conclaveCollectionItem.getItemID()){
				@Override
				public void success(ConclaveContentInfo response){
					//Passes file metadata to mediaview sharing intent
					Intent sharingIntent = new Intent(getContext(), SharedMediaView.class);
					sharingIntent.putExtra(SharedMediaView.CONTENT_BLOB_KEY, response.getBlobKey());
					sharingIntent.putExtra(SharedMediaView.CONTENT_ID_KEY, conclaveCollectionItem.getItemID());
					sharingIntent.putExtra(SharedMediaView.CONTENT_TITLE_KEY, conclaveCollectionItem.getItemName());

					// The folder key is added only inside shared folders.
					if(sharedStatus)
					{
						sharingIntent.putExtra(SharedMediaView.FOLDER_KEY, folderKey);
					}

					startActivity(sharingIntent);
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					failureAlert("Content", userDisplayableErrorMsg);
				}
			};
		}

		private void shareFolder(final String collKey)
		{
			//Passes folder metadata to mediaview sharing intent
			Intent sharingIntent = new Intent(getContext(), SharedMediaView.class);
			sharingIntent.putExtra(SharedMediaView.CONTENT_COLL_KEY, collKey);
			sharingIntent.putExtra(SharedMediaView.CONTENT_ID_KEY, conclaveCollectionItem.getItemID());
			sharingIntent.putExtra(SharedMediaView.CONTENT_TITLE_KEY, conclaveCollectionItem.getItemName());
			sharingIntent.putExtra(SharedMediaView.IS_FOLDER_KEY, true);

			startActivity(sharingIntent);
		}

		private void startRenameDialog()
		{
			final String oldFilename = this.conclaveCollectionItem.getItemName();
			// Example: "report.pdf" gives extension "pdf"; a name with no dot gives the whole
			// name, because lastIndexOf returns -1 and substring starts at 0.
			final String extension = oldFilename.substring(oldFilename.lastIndexOf('.') + 1);
			CustomAlertBuilder builder = new CustomAlertBuilder(getContext());
			View dialogView;
			dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_generic_edittext, null);
			final EditText filenameField = (EditText)dialogView.findViewById(R.id.edittext_field);
			filenameField.setText(oldFilename);

			// Selects only the base name so typing keeps the extension; a name with no dot, or one
			// starting with its only dot such as ".notes", is selected in full.
			if(oldFilename.lastIndexOf('.') > 0)
			{
				filenameField.setSelection(0, oldFilename.lastIndexOf('.'));
			}
			else
			{
				filenameField.selectAll();
			}

			filenameField.setHint("File Name");
			builder.setView(dialogView);
			builder.setTitle("Rename");
			builder.setPositiveButton("Rename", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					final String newFilename = filenameField.getText().toString();

					// Folders are renamed without the extension check.
					if(conclaveCollectionItem.isFolder())
					{
						renameCollection(newFilename);
					}
					else
					{
						String newExtension = newFilename.substring(newFilename.lastIndexOf('.') + 1);

						// A changed extension needs confirmation; for example "report.pdf" renamed
						// to "report.txt", or to "report" (whose computed extension is "report"),
						// asks before renaming.
						if(!newExtension.contentEquals(extension))
						{
							CustomAlertBuilder builder = new CustomAlertBuilder(getContext());
							builder.setTitle("Extension Changed");
							builder.setMessage("Are you sure you want to change the extension of this file? This may cause issues opening this file.");
							builder.setCancelable(true);
							builder.setNegativeButton("CANCEL", null);
							builder.setPositiveButton("CHANGE", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									renameContent(newFilename);
								}
							});
							builder.create().show();
						}
						else
						{
							renameContent((newFilename));
						}
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);

			final AlertDialog d = builder.create();
			dialogView.setVisibility(View.VISIBLE);
			d.show();

			final Button createButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
			if(filenameField.getText().length() > 0)
			{
				createButton.setEnabled(true);
			}
			else
			{
				createButton.setEnabled(false);
			}
			filenameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus)
					{
						d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			});

			filenameField.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					if(s.length() > 0)
					{
						createButton.setEnabled(true);
					}
					else
					{
						createButton.setEnabled(false);
					}
				}

				@Override
				public void afterTextChanged(Editable s)
				{
				}
			});

		}

		private void startDeleteDialog()
		{
			String action = "delete";
			// Inside the trash the wording changes and the confirm button deletes for good instead
			// of moving the item to the trash.
			if(isTrash)
			{
				action = "permanently delete";
			}

			Spanned message = Html.fromHtml("Are you sure you want to " + action + " '<b><i>" + this.conclaveCollectionItem.getItemName() + "</b></i>'?");

			if(this.conclaveCollectionItem.isFolder())
			{
				message = Html.fromHtml("Are you sure you want to " + action + " the folder '<b><i>" + this.conclaveCollectionItem.getItemName() + "</b></i>' and contents?");
			}
			new AlertDialog.Builder(getContext(), R.style.AlertDialogCustomDestructive)
				.setMessage(Html.escapeHtml(message))
				.setPositiveButton("Delete", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if(isTrash)
						{
							permanentlyDeleteContent();
						}
						else
						{
							moveToTrash();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
		}

		private void startTopSecretDialog()
		{
			String message = "Marking this file as Top Secret will hide it when not in Top Secret Mode";

			new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom)
					.setMessage(message)
					.setPositiveButton("Continue", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							markAsTopSecret(!conclaveCollectionItem.isTopSecret());
						}
					})
					.setNegativeButton(R.string.cancel, null).show();
		}

		/**
		 * Only the local name is updated after the server confirms, and the row is refreshed in
		 * whichever adapter holds it.
		 */
		private void renameCollection(String newCollectionName)
		{
			final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Renaming Folder...");
			progress.showDialog();

			new ModifyCollection(conclaveCollectionItem.getItemID(), newCollectionName){
				@Override
				public void success(){
					ProgressDialogHandler.dismissDialog();

					conclaveCollectionItem.setItemName(newCollectionName);
					updateItem(conclaveCollectionItem);
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					ProgressDialogHandler.dismissDialog();
					showBasicErrorMsg(userDisplayableErrorMsg);
				}
			};
		}

		private void renameContent(final String newContentName)
		{
			final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Renaming File...");
			progress.showDialog();

			new ModifyContent(conclaveCollectionItem.getItemID(), "filename", newContentName){
				@Override
				public void success(){
					ProgressDialogHandler.dismissDialog();
					conclaveCollectionItem.setItemName(newContentName);
					updateItem(conclaveCollectionItem);
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					ProgressDialogHandler.dismissDialog();
					showBasicErrorMsg(userDisplayableErrorMsg);
				}
			};
		}

		private void moveToTrash(){
			// Without a known trash ID nothing is moved; the lookup is started again and the user
			// is asked to try later.
			if(MiscUtils.isEmpty(trashID)){
				establishTrashID();
				MiscUtils.genericLongToast("Unable to move folder to trash, please check your network connection and try again later.");
				return;
			}

			final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Sending to trash...");
			progress.showDialog();

			boolean isFolder = conclaveCollectionItem.isFolder();
			String itemID = conclaveCollectionItem.getItemID();

			// Trashing is a move of the item into the trash collection, with isFolder telling the
			// request which kind of item it is.
			new ModifyContent(itemID, "new_coll_id", trashID, isFolder){
				@Override
				public void success(){
					ProgressDialogHandler.dismissDialog();
					removeItem(conclaveCollectionItem);
				}

				@Override
				public void error(String userDisplayableErrorMsg){
					ProgressDialogHandler.dismissDialog();
					showBasicErrorMsg(userDisplayableErrorMsg);
				}
			};
		}

		private void permanentlyDeleteContent() {
			final ProgressDialogHandler progress = new ProgressDialogHandler(getContext(), "Deleting from trash...");
			progress.showDialog();

			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

			new DestroyObjects(conclaveCollectionItem) {
				@Override
				public void success() {
					// Deleting the folder saved as photoSyncID clears that preference, so it no
					// longer names a deleted folder.
					if(conclaveCollectionItem.isFolder() && conclaveCollectionItem.getItemID().equalsIgnoreCase(sharedPrefs.getString("photoSyncID", "")))
					{
						sharedPrefs.edit().putString("photoSyncID", "").apply();
					}

					ProgressDialogHandler.dismissDialog();
					removeItem(conclaveCollectionItem);
				}

				@Override
				public void error(String userDisplayableErrorMsg) {
					ProgressDialogHandler.dismissDialog();
					showBasicErrorMsg(userDisplayableErrorMsg);
				}
			};
		}

		/* ***
		 * REMOVE ITEM
		 * ***/
		private void removeItem(ConclaveCollectionItem conclaveCollectionItem) {
			// An item lives in only one of the two lists; the other adapter finds no match and
			// leaves its rows alone.
			folderAdapter.removeContent(conclaveCollectionItem);
			contentAdapter.removeContent(conclaveCollectionItem);
		}

		/* ***
		 * UPDATE ITEM
		 * ***/
		private void updateItem(ConclaveCollectionItem conclaveCollectionItem) {
			folderAdapter.updateContent(conclaveCollectionItem);
			contentAdapter.updateContent(conclaveCollectionItem);
		}

		/* ***
		 * SET ITEM
		 * ***/
		public void setItem(ConclaveCollectionItem conclaveCollectionItem)
		{

			/* Sets the current collection item */
			this.conclaveCollectionItem = conclaveCollectionItem;
			// The icon view is registered in the cache under the item ID before any thumbnail work
			// starts for it.
			Cache.addIconCache(conclaveCollectionItem.getItemID(), fileIcon);

			/* Sets the filename */
			if(!isEventsView && !isEventsTab) {
				// Event rows add an en dash and the formatted time to the name.
				this.filename.setText(conclaveCollectionItem.getItemName());
			} else {
				this.filename.setText(conclaveCollectionItem.getItemName() + " \u2013 " + TimestampManager.getNormalTimestamp(conclaveCollectionItem.getTimeModified()));
			}
			// Clears the icon left over from the item this recycled holder showed before.
			this.fileIcon.setImageDrawable(null);

			Drawable statusIcon;

			/*If conversation, do this. Otherwise, do collection things*/
			if(!MiscUtils.isEmpty(conversationContentID) && !MiscUtils.isEmpty(conversationTitle))
			{
				/* THIS ADAPTER LOADED BY CONVERSATION ITEM */
				if(MiscUtils.isEmpty(conclaveCollectionItem.getCreatorUserID()))
				{
					statusIcon = new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_error_outline).colorRes(R.color.black).sizeDp(25);
				}
				/* RECEIVED CONTENT? */
				else if(conclaveCollectionItem.getIsSent() && !conclaveCollectionItem.getParentID().equals(SessionManager.getUserIDBasedOnSession()))
				{
					statusIcon = new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_arrow_left_bold).colorRes(R.color.conclave_primary).sizeDp(25);
					this.modifiedDate.setText("Received " + TimestampManager.getAbsoluteTimeString(conclaveCollectionItem.getTimeModified()));
				}
				/* YOU SEND CONTENT */
				else if(conclaveCollectionItem.getIsSent() && conclaveCollectionItem.getParentID().equals(SessionManager.getUserIDBasedOnSession()))
				{
					statusIcon = new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_arrow_right_bold).colorRes(R.color.blue_800).sizeDp(25);
					this.modifiedDate.setText("Sent " + TimestampManager.getAbsoluteTimeString(conclaveCollectionItem.getTimeModified()));
				}
				/* SERVER_SIDE QUERIED CONTENT */
				else if(!conclaveCollectionItem.getIsSent())
				{
					statusIcon = new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_share_variant).colorRes(R.color.green_700).sizeDp(25);
					// On the events tab server-side items are labelled with their start time
					// instead of when they were shared.
					if (isEventsTab) {
						this.modifiedDate.setText("Starts " + TimestampManager.getAbsoluteTimeString(conclaveCollectionItem.getTimeModified()));
					} else {
						this.modifiedDate.setText("Shared " + TimestampManager.getAbsoluteTimeString(conclaveCollectionItem.getTimeModified()));
					}
				}
				else
				{
					statusIcon = new IconicsDrawable(getContext(), CommunityMaterial.Icon.cmd_help).colorRes(R.color.conclave_accent).sizeDp(25);
				}

				this.contentStatus.setVisibility(View.VISIBLE);
				this.contentStatus.setImageDrawable(statusIcon);
			}
			else if(!conclaveCollectionItem.isFolder() && ((ConclaveContent)conclaveCollectionItem).isEvent()){
				// Sets our date time
				// If end time greater than 0, append "From x to y"
				if(((ConclaveContent)conclaveCollectionItem).getEndTime() > 0) {
					this.modifiedDate.setText("From " + TimestampManager.getNormalTimestamp(conclaveCollectionItem.getTimeModified()) + " to " + TimestampManager.getNormalTimestamp(((ConclaveContent) conclaveCollectionItem).getEndTime()));
				} else {
					this.modifiedDate.setText("Starts " + TimestampManager.getNormalTimestamp(conclaveCollectionItem.getTimeModified()));
				}

				// The description and location are filled only when the event views exist and the
				// values are non-empty.
				if(eventDescr != null && eventLocation != null) {
					ConclaveContent event = ((ConclaveContent) conclaveCollectionItem);

					if (!MiscUtils.isEmpty(event.getDescription())) {
						eventDescr.setText("Description: " + event.getDescription());
					}
					if (!MiscUtils.isEmpty(event.getLocation())) {
						eventLocation.setText("Location: " + event.getLocation());
					}
				}
			}
			else
			{
				/* SETS MODIFIED DATE */
				this.modifiedDate.setText(TimestampManager.getAbsoluteTimeString(conclaveCollectionItem.getTimeModified()));
			}

			// At most one unsent suffix and one kept suffix are appended to the date text, the
			// unsent one first.
			if(!conclaveCollectionItem.isFolder())
			{
				if(((ConclaveContent)conclaveCollectionItem).isUnshared())
				{
					this.modifiedDate.setText(modifiedDate.getText().toString() + " :: Unsent");
				}
				else if(((ConclaveContent)conclaveCollectionItem).isUnsharedEverywhere())
				{
					this.modifiedDate.setText(modifiedDate.getText().toString() + " :: Unsent Everywhere");
				}

				if(((ConclaveContent)conclaveCollectionItem).isCaptured())
				{
					this.modifiedDate.setText(modifiedDate.getText().toString() + " :: Kept");
				}
				else if(((ConclaveContent)conclaveCollectionItem).isCapturedByYou())
				{
					this.modifiedDate.setText(modifiedDate.getText().toString() + " :: Kept By You");
				}
			}

			/* SET FILE ICON */
			/* If it's a folder, just set the folder image. Otherwise, use a thumbnail or a generic icon */
			if (conclaveCollectionItem.isFolder())
			{
				this.fileIcon.setImageDrawable(new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_folder).colorRes(R.color.conclave_accent).sizeDp(50));
			}
			else
			{
				// A thumbnail file on disk is checked first, then a cached GIF file.
				File thumbnailFile = Cache.getThumbnailFromCache(getContext(), conclaveCollectionItem.getItemID());
				if(thumbnailFile == null) {
					thumbnailFile = Cache.getGifFromCache(getContext(), conclaveCollectionItem.getItemID());
				}

				//If secret, no generic thumbnail option. Puts blank icon and waits for unlock
				if(conclaveCollectionItem.isSecret() && SessionManager.getViewingState() == "unclassified")
				{
					//SET SECURE FILE THUMBNAIL
					setGenericThumbnail();
				}
				else if(checkIsImage() && !Cache.getThumbnailCache().snapshot().keySet().contains(conclaveCollectionItem.getItemID()) && thumbnailFile == null)
				{

					// The generic photo icon is shown at once while a background thread fetches
					// the content info, the thumbnail chunk URL and the chunk, which downloadFile
					// decrypts into this holder's icon.
					setGenericThumbnail();


					//If the cache doesn't already have the thumbnail pulled, grab it
					new Thread()
					{
						@Override
						public void run()
						{
							new GetContentInfo(conclaveCollectionItem.getItemID()){
								@Override
								public void success(ConclaveContentInfo response){
									new GetContentThumbnail(response.getMediaID(), response.getVersionID(), 0){
										@Override
										public void success(String thumbnailChunkURL){
											conclaveCollectionItem.setHasThumbnail(true);
											// The content and folder keys come Base64-encoded in
											// the info response and are decoded before the
											// download.
											downloadFile(thumbnailChunkURL, Base64.decode(response.getBlobKey(), Base64.NO_WRAP), Base64.decode(response.getCollKey(), Base64.NO_WRAP), response.getMediaID(), fileIcon);
										}

										@Override
										public void error(String userDisplayableErrorMsg){
											Log.e("Thumbnail error", userDisplayableErrorMsg);
										}
									};
								}

								@Override
								public void error(String userDisplayableErrorMsg){
									Log.e("Thumbnail error", userDisplayableErrorMsg);
								}
							};
						}
					}.start();
				}
				else if (!Cache.getThumbnailCache().snapshot().keySet().contains(conclaveCollectionItem.getItemID()) && thumbnailFile == null)
				{
					setGenericIcon();
				}
				else
				{

					// A thumbnail file on disk is decoded directly; otherwise the drawable comes
					// from the in-memory thumbnail cache.
					if (thumbnailFile != null)
					{
						this.fileIcon.setImageDrawable(null);
						this.fileIcon.setImageBitmap(BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath()));
					}
					else
					{
						this.fileIcon.setImageDrawable(null);

						this.fileIcon.setImageDrawable(Cache.getThumbnailCache().get(conclaveCollectionItem.getItemID()));
					}
				}
			}

		}

		public boolean checkIsImage(){
			// Casts to ConclaveContent, so it must only be called for non-folder items, as setItem
			// does.
			String mimeType = ((ConclaveContent)conclaveCollectionItem).getMimetype();
			return (mimeType.contains("image") || mimeType.contains("video"));
		}

		private void setGenericIcon()
		{
			// Items with a parent name, or any item in a conversation, get an icon chosen from
			// their MIME type; others get a "new" badge, and events hide the icon entirely.
			if(conclaveCollectionItem.getParentName().length() > 0 || !MiscUtils.isEmpty(conversationContentID))
			{
				String mimeType = ((ConclaveContent)conclaveCollectionItem).getMimetype();
				ConclaveFile.setFileImage(getContext(), fileIcon, mimeType, 50);
			}
			else {
				if (!((ConclaveContent) conclaveCollectionItem).isEvent()) {
					fileIcon.setImageDrawable(new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_fiber_new).colorRes(R.color.conclave_accent).sizeDp(50));
				} else {
					fileIcon.setVisibility(View.GONE);
				}
			}
		}

		public void createThumbnail(byte[] decodedThumbnail, String mediaID, ImageView icon)
		{
			/* Scales a decoded thumbnail in the background and sets it on the given ImageView.
			 * Falls back to a generic icon when there is no thumbnail data.
			 */

			if (decodedThumbnail != null && decodedThumbnail.length > 0)
			{
				// The decoded bytes are scaled in the background to Constants.thumbnailDim on both
				// sides and set on the given icon.
				BitmapUtils.BitmapWorkerTask task = new BitmapUtils.BitmapWorkerTask(collectionContext, icon, decodedThumbnail, false, mediaID, false);
				task.execute(Constants.thumbnailDim, Constants.thumbnailDim);
			}
			else
			{
				setGenericIcon();
			}

		}

		private void setGenericThumbnail()
		{
			this.fileIcon.setImageDrawable(new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_photo).colorRes(R.color.conclave_accent).sizeDp(50));
		}

		/**
		 * Shows an error message in a short toast.
		 *
		 * @param message The error message from the server. Can be user displayable
		 */
		public void showBasicErrorMsg(String message){
			// Uses the fragment's stored context rather than the holder's view, so the toast does
			// not depend on the row still being attached.
			Toast.makeText(collectionContext, message, Toast.LENGTH_SHORT).show();
		}


	}
}
