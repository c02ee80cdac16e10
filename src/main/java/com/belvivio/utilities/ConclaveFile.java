/*
 * Holds an upload's name, size, MIME type, URI and event start value, and gives static helpers for
 * files chosen from file or content URIs. setupUpload fills a new instance from the app context's
 * content resolver, and readFileUri loads the bytes. shareFile decrypts a content blob key and
 * re-encrypts it either once with the public channel key or once for each other user's media cert.
 * It then registers the share through ShareContent and either passes the content ID to a callback
 * or sends a file message in the conversation. The other helpers format byte counts, build
 * thumbnails, choose icons by MIME type, and capture or copy collection items behind a progress
 * dialog and toast.
 */
package com.belvivio.utilities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import com.belvivio.api.media.ModifyContent;
import com.belvivio.api.media.SentContent;
import com.belvivio.api.media.ShareContent;
import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.key_operations.KeyManager;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.messaging.OutgoingMessageManager;
import com.belvivio.models.ConclaveCollectionItem;
import com.belvivio.models.ConclaveUser;
import com.belvivio.ui.dialogs.ProgressDialogHandler;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.ui.primary.Conversation;
import com.torvanix.library.CCC;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.sygnul.sygnul.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ConclaveFile {

    /**
     * Storage read/write and camera permission names grouped in one array; it is public and not
     * final, so any code can replace or change its entries.
     */
    public static String[] filePermissions =
            {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            };

    private Uri fileUri;
    private String fileName ="";
    private String fileMime ="";
    /**
     * Stays 0 until setEventStartUTC is called; no method here reads it except its getter.
     */
    private long eventStartUTC = 0;
    /**
     * Set only by the constructor, while fileUri stays null until setFileUri runs.
     */
    private long fileSize;

    public ConclaveFile(String fileName, long fileSize, String fileMime){
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileMime = fileMime;
    }

    public String getFileMime() {
        return fileMime;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public void setFileUri(Uri returnUri) {
        fileUri = returnUri;
    }

    /**
     * Each helper gets a null context and so falls back to the main activity's app context. A
     * content URI is queried twice, once for the name and once for the size. A URI whose scheme is
     * neither file nor content gives an empty name, size 0 and an empty type.
     */
    public static ConclaveFile setupUpload(Uri returnUri){
        final ConclaveFile fileInstance = new ConclaveFile(getActualFilename(null, returnUri), getActualFileSize(null, returnUri), getMimeType(null, returnUri));
        fileInstance.setFileUri(returnUri);
        return fileInstance;
    }

    /**
     * Only the first element of the callback varargs is used; with none, a file message is sent to
     * conversationID instead. userMap supplies the recipients' public media certs, keyed by user
     * ID.
     */
    public static void shareFile(final String contentID, final byte[] blobKey, final String conversationID, Map<String, ConclaveUser> userMap, final ObjectCallback... callback){
        Map<String, byte[]> entitiesMap = new HashMap();
        Iterator itr = userMap.keySet().iterator();
        byte[] encryptedUserKey;
        byte[] encryptedChannelMediaKey = new byte[0];

        //Decrypt file payload key
        byte[] decryptedBlobKey;
        try {
            // If the blob key cannot be decrypted the method returns at once: nothing is shared,
            // no callback fires and no alert is shown.
            decryptedBlobKey = CCC.decryptBlobKey(blobKey, new byte[0]);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        //Encrypt file payload key with each collaborator's public media cert
        //Or for public channels, encrypt file payload key with public key
        if(Conversation.getPublicChannelKey().length > 0){
            try {
                // If this encryption throws, encryptedChannelMediaKey keeps its empty value, so
                // the check below takes the per-user branch with an empty entitiesMap.
                encryptedChannelMediaKey = CCC.ccc_encrypt_blobkey(decryptedBlobKey, new byte[0], Conversation.getPublicChannelKey());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            while (itr.hasNext()) {
                final String userID = (String) itr.next();
                // The current session's user gets no entry. A user whose encryption throws is left
                // out of the map while the others still get keys.
                if (!userID.equals(SessionManager.getUserIDBasedOnSession())) {
                    try {
                        // Here the cert goes in the second argument and the third is empty, the
                        // reverse of the channel call above.
                        byte[] userCert = userMap.get(userID).getPublicMediaCert();
                        encryptedUserKey = CCC.ccc_encrypt_blobkey(decryptedBlobKey, userCert, new byte[0]);
                        entitiesMap.put(userID, encryptedUserKey);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The branch depends on whether channel encryption produced bytes, not only on whether a
        // public channel key exists.
        if(encryptedChannelMediaKey.length > 0) {
            // Only the constructor is called here; the result comes back through the success and
            // error overrides, with the public conversation ID in place of conversationID.
            new ShareContent(Conversation.getPublicConversationID(), contentID, encryptedChannelMediaKey) {
                @Override
                public void success() {

                    // With a callback, only the content ID goes to it and no message is sent;
                    // otherwise a file message is sent with a fresh random UUID.
                    if (callback.length > 0) {
                        callback[0].success(contentID);
                    } else {
                        OutgoingMessageManager.handleSendJingleFile(conversationID, contentID, MiscUtils.randomUUIDString());
                    }

                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    // Failure only shows an alert in the app context; the callback is never called
                    // on this path.
                    MiscUtils.simpleAlertWithTitle(ConclaveMainActivity.getAppContext(), "Error", "Unable to share attachment: " + userDisplayableErrorMsg);
                }
            };
        } else {


            if(!MiscUtils.isEmpty(SessionManager.getActiveOrganizationID())){

            }

            // Per-user share: the map pairs each recipient's user ID with that user's encrypted
            // copy of the blob key.
            new ShareContent(contentID, entitiesMap) {
                @Override
                public void success() {

                    if (callback.length > 0) {
                        callback[0].success(contentID);
                    } else {
                        OutgoingMessageManager.handleSendJingleFile(conversationID, contentID, MiscUtils.randomUUIDString());
                    }

                }

                @Override
                public void error(String userDisplayableErrorMsg) {
                    MiscUtils.simpleAlertWithTitle(ConclaveMainActivity.getAppContext(), "Error", "Unable to share attachment: " + userDisplayableErrorMsg);
                }
            };
        }
    }
    /**
     * Loads the whole stream into memory. It returns null if the URI cannot be opened or read. The
     * 8-byte starting value is replaced on every path that returns normally.
     */
    public static byte[] readFileUri(Uri returnUri){
        byte[] streamArray = new byte[8];
        final ContentResolver resolver = ConclaveMainActivity.getAppContext().getContentResolver();
        InputStream is = null;
        try {

            is = resolver.openInputStream(returnUri);

            try {
                streamArray = IOUtils.toByteArray(is);
            } catch (IOException e) {
                e.printStackTrace();
                streamArray = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            streamArray = null;
        }

        return streamArray;
    }
    public static byte[] getMediaCert() {
        // Chooses the organization's keys when the active organization ID is non-empty and the
        // personal keys otherwise, then turns the cert string into bytes with the platform default
        // charset.
        return !SessionManager.getActiveOrganizationID().isEmpty() ? KeyManager.getOrgKeys().getMediaCert().getBytes() : KeyManager.getKeys().getMediaCert().getBytes();
    }
    /**
     * Uses binary units of 1024 and two decimals in the default locale. For example, 1536 is
     * divided by 1024 to give "1.50 KiB", and 1023 stays "1023 B". Negative values fall into the
     * byte branch, and anything from 1024 TiB up is still shown in TiB.
     */
    public static String getFileSize(long length) {
        String size;
        final long b = length;
        final long kb = 1024;
        final long mb = kb * kb;
        final long gb = mb * kb;
        final long tb = gb * kb;
        if (b < kb) {
            size = length + " B";
        } else if (b >= kb && b < mb) {
            float fileSize = (float) length / (float)kb;
            String.format("%.2f",fileSize);
            size = String.format("%.2f",fileSize) + " KiB";
        } else if (b >= mb && b < gb) {
            float fileSize = (float) length / (float)mb;
            size = String.format("%.2f",fileSize) + " MiB";
        } else if (b >= gb && b < tb) {
            float fileSize = (float) length / (float)gb;
            size = String.format("%.2f",fileSize) + " GiB";
        } else {
            float fileSize = (float) length / (float)tb;
            size = String.format("%.2f",fileSize) + " TiB";
        }
        return size;
    }
    public static String getMimeType(Context context, Uri uri){

        String mimeType = "";

        if(context == null){
            context = ConclaveMainActivity.getAppContext();
        }

        // A URI with no scheme throws here. For a file URI the extension starts at the last dot of
        // the last path segment, so "report.final.pdf" gives ".pdf", and a name with no dot gives
        // "".
        if(uri.getScheme().contentEquals("file")){
            final String filename = uri.getLastPathSegment();
            final int dotIndex = filename.lastIndexOf(".");
            String extension = dotIndex >= 0 ? filename.substring(dotIndex) : null;

            if(extension != null) {
                extension = MimeTypeMap.getFileExtensionFromUrl(extension);
                // MimeTypeMap returns null for an extension it has no mapping for, so this method
                // can return null and not only "".
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            } else {
                mimeType = "";
            }

        } else if(uri.getScheme().contentEquals("content")){

            // The resolver may return null, which sends control to the extension fallback below.
            mimeType = context.getContentResolver().getType(uri);
            // Fall back to the file extension when the resolver knows no type
            if(mimeType == null || mimeType.isEmpty()) {
                final String filename = uri.getLastPathSegment();
                final int dotIndex = filename.lastIndexOf(".");
                String extension = dotIndex >= 0 ? filename.substring(dotIndex) : null;

                if (extension != null) {
                    extension = MimeTypeMap.getFileExtensionFromUrl(extension);
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                } else {
                    mimeType = "";
                }
            }
        }
        return mimeType;
    }
    /**
     * Stores the value as given, with no unit conversion; only the parameter name says
     * microseconds.
     */
    public void setEventStartUTC(long utcMicro){
        eventStartUTC = utcMicro;
    }
    public long getEventStartUTC(){
        return eventStartUTC;
    }
    public static String getActualFilename(Context context, Uri uri){

        if(context == null){
            context = ConclaveMainActivity.getAppContext();
        }

        String returnString = "";

        // A file URI's name is its last path segment; any scheme other than file or content
        // returns "".
        if(uri.getScheme().contentEquals("file")){
            returnString = uri.getLastPathSegment();
        } else if(uri.getScheme().contentEquals("content")){
            // Read the display name from the first row of the query result
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            returnCursor.moveToFirst();
            returnString = returnCursor.getString(nameIndex);

            returnCursor.close();
        }

        return returnString;
    }
    public static long getActualFileSize(Context context, Uri uri){

        if(context == null){
            context = ConclaveMainActivity.getAppContext();
        }

        long fileSize = 0;

        if(uri.getScheme().contentEquals("file")){
            // File.length returns 0 for a path that does not exist, so a missing file looks the
            // same as an empty one.
            File returnFile = new File(uri.getPath());
            fileSize = returnFile.length();

        } else if(uri.getScheme().contentEquals("content")){
            // Read the size from the first row of the query result
            Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null);

            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

            returnCursor.moveToFirst();

            long sizeVal = returnCursor.getLong(sizeIndex);
            fileSize = sizeVal;

            returnCursor.close();
        }
        return fileSize;
    }

    /**
     * First decodes the URI as an image and center-crops it to a thumbnailSize square, with
     * OPTIONS_RECYCLE_INPUT recycling the full bitmap. Only if that yields null are video
     * thumbnails tried. An IOException from the image decode returns null.
     */
    public static Bitmap getThumbnail(Context context, Uri uri, int thumbnailSize){
        Bitmap thumbnail = null;
        try {
            thumbnail = ThumbnailUtils.extractThumbnail(android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri), thumbnailSize, thumbnailSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            if(thumbnail == null) {

                if (uri.getScheme().contentEquals("content")) {
                    try{
                        //In some cases files with the content scheme may not return a thumbnail
                        String fileID = uri.getLastPathSegment();

                        // A segment such as "video:42" becomes "42" before parsing. A non-numeric
                        // ID throws in parseLong, the empty catch swallows it, and the thumbnail
                        // stays null.
                        if(fileID.contains(":")) {
                            fileID = fileID.split(":")[1];
                        }

                        Bitmap thumbnailTemp = MediaStore.Video.Thumbnails.getThumbnail(
                                context.getContentResolver(), Long.parseLong(fileID),
                                MediaStore.Video.Thumbnails.MINI_KIND,
                                null);
                        if (thumbnailTemp != null) {
                            thumbnail = ThumbnailUtils.extractThumbnail(thumbnailTemp, thumbnailSize, thumbnailSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                        }
                    } catch (Exception e) {

                    }
                } else if(uri.getScheme().contentEquals("file")) {
                    // For file URIs a video frame thumbnail is built straight from the path, then
                    // cropped to the same square size.
                    Bitmap thumbnailTemp = ThumbnailUtils.createVideoThumbnail(uri.getPath(),
                            MediaStore.Video.Thumbnails.MINI_KIND);
                    if (thumbnailTemp != null) {
                        thumbnail = ThumbnailUtils.extractThumbnail(thumbnailTemp, thumbnailSize, thumbnailSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            thumbnail = null;
        }

        return thumbnail;
    }

    /**
     * Branches test substrings in order, and the first match wins. A wordprocessingml type
     * contains "word" and gets the Word icon. The spreadsheetml type contains "xml" through
     * "openxmlformats", so it reaches the XML branch before the "excel" test. "text/calendar" gets
     * the calendar icon. A null mimeType throws.
     */
    public static void setFileImage(Context context, ImageView iconImageView, String mimeType, int sizeDp) {
        if (mimeType.contains("word")) {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_file_word_box).colorRes(R.color.blue_900).sizeDp(sizeDp));
        } else if (mimeType.contains("pdf")) {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_file_pdf_box).colorRes(R.color.red_900).sizeDp(sizeDp));
        } else if (mimeType.contains("powerpoint") || mimeType.contains("presentation")) {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_file_powerpoint_box).colorRes(R.color.orange_900).sizeDp(sizeDp));
        } else if (mimeType.contains("zip") || mimeType.contains("tar")) {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_zip_box).colorRes(R.color.black).sizeDp(sizeDp));
        } else if (mimeType.contains("markdown")) {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_pencil_box).colorRes(R.color.conclave_purple).sizeDp(sizeDp));
        } else if (mimeType.contains("svg") || mimeType.contains("xml")) {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_file_xml).colorRes(R.color.blue_grey_700).sizeDp(sizeDp));
        } else if (mimeType.contains("excel")) {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_file_excel_box).colorRes(R.color.green_800).sizeDp(sizeDp));
        } else if(mimeType.contains("calendar")){
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, CommunityMaterial.Icon.cmd_calendar_clock).colorRes(R.color.blue_900).sizeDp(sizeDp));
        } else {
            iconImageView.setImageDrawable(new IconicsDrawable(
                    context, GoogleMaterial.Icon.gmd_insert_drive_file).colorRes(R.color.icon_tint).sizeDp(sizeDp));
        }
    }
    /**
     * The dialog is shown before the request, and both outcomes dismiss it. captureContent gets
     * true when the item is not marked as captured by the user and false when it is. The success
     * toast reads the same either way.
     */
    public static void captureFile(final Context context, ConclaveCollectionItem collItem){

        final ProgressDialogHandler progress = new ProgressDialogHandler(context, "Adding to My Stuff...");
        progress.showDialog();

        ModifyContent modContent = new ModifyContent(collItem.getItemID(), "", null) {
            @Override
            public void success() {
                progress.dismissDialog();

                Toast.makeText(context, "File added to My Stuff", Toast.LENGTH_LONG).show();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                progress.dismissDialog();
                Toast.makeText(context, "Unable to add file to My Stuff. Please check your network connection and try again later.", Toast.LENGTH_LONG).show();
            }
        };
        // Called after the anonymous subclass is built, so the success and error overrides are in
        // place before the request is made.
        modContent.captureContent(!collItem.youCaptured());
    }
    /**
     * Follows the same dialog and toast pattern as captureFile but calls copyContent, which takes
     * no flag.
     */
    public static void copyFile(final Context context, ConclaveCollectionItem collItem){

        final ProgressDialogHandler progress = new ProgressDialogHandler(context, "Copying to My Stuff...");
        progress.showDialog();

        ModifyContent modContent = new ModifyContent(collItem.getItemID(), "", null) {
            @Override
            public void success() {
                progress.dismissDialog();

                Toast.makeText(context, "Copy of file added to My Stuff", Toast.LENGTH_LONG).show();
            }

            @Override
            public void error(String userDisplayableErrorMsg) {
                progress.dismissDialog();
                Toast.makeText(context, "Unable to add file to My Stuff. Please check your network connection and try again later.", Toast.LENGTH_LONG).show();
            }
        };
        modContent.copyContent();
    }

    /**
     * Sent-content counterpart of the share callbacks in shareFile. On success it passes the
     * message JSON string to the first callback, or sends it to conversationID with a fresh random
     * UUID. On error it only shows an alert.
     */
    static final class SentAttachment extends SentContent {

        /**
         * Keeps the array reference as passed; it must not be null, since success reads its
         * length.
         */
        final ObjectCallback[] callback;
        final String conversationID;

        SentAttachment(
                String contentID, Map contentKeys, ObjectCallback[] callback, String conversationID
                ) {
            super(contentID, contentKeys);
            this.callback = callback;
            this.conversationID = conversationID;
        }

        @Override
        public void success(SentContentObject contentObject) {

            if (callback.length > 0) {
                callback[0].success(contentObject.getMessageJSON().toString());
            } else {
                OutgoingMessageManager.handleSendJingleFileSent(
                        conversationID,
                        contentObject.getMessageJSON().toString(),
                        MiscUtils.randomUUIDString());
            }
        }

        @Override
        public void error(String userDisplayableErrorMsg) {
            MiscUtils.simpleAlertWithTitle(
                    ConclaveMainActivity.getAppContext(),
                    "Error",
                    "Unable to send attachment: " + userDisplayableErrorMsg);
        }
    }
}
