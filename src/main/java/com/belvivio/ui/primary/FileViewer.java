/*
 * Displays one vault file, or an MMS image. For vault files, onCreate reads the content info and
 * display flags from the extras and calls downloadContent. That method fetches each chunk's URL,
 * downloads the chunk, decrypts it and appends it in order, then calls back once with the whole
 * file. showFile then chooses a display from the flags and MIME type: hand-off to another app,
 * video or image on this screen, or plain text. Files that a player or another app must read are
 * first written to the cache by writeToCache, and any failure along the way shows a message and
 * finishes the activity.
 */
package com.belvivio.ui.primary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.belvivio.Cache;
import com.belvivio.api.media.GetContent;
import com.belvivio.api.media.GetContentChunk;
import com.belvivio.callbacks.ObjectCallback;
import com.belvivio.management.LogManager;
import com.belvivio.models.ConclaveContentInfo;
import com.belvivio.utilities.BaseConclaveActivity;
import com.belvivio.utilities.BitmapUtils;
import com.belvivio.utilities.MiscUtils;
import com.torvanix.library.CCC;
import com.sygnul.sygnul.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Shows a file of the vault: downloads and decrypts its chunks, then shows an image or video here,
 * shows a note as text, or hands any other file to an app that can view it. Also shows the image
 * of an MMS message.
 */
public class FileViewer extends BaseConclaveActivity {

    private static final String TAG = "FileViewer";
    private static final String FILE_PROVIDER_AUTHORITY = "com.sygnul.sygnul.fileprovider";

    private ConclaveContentInfo contentInfo;
    /**
     * Empty until onCreate reads the "mimeType" extra, which falls back to the content info's own
     * type.
     */
    private String mimeType = "";
    /**
     * imageStatus marks media (image or video) shown on this screen; openNonImage sends the file
     * to another app and takes precedence over both.
     */
    private boolean imageStatus = false;
    private boolean openNonImage = false;

    private ImageView imageView;
    private VideoView videoView;
    private TextView textView;
    private ProgressBar loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_file_viewer);

        imageView = (ImageView) findViewById(R.id.file_image);
        videoView = (VideoView) findViewById(R.id.file_video);
        textView = (TextView) findViewById(R.id.file_text);
        loadingSpinner = (ProgressBar) findViewById(R.id.file_loading);
        // Starts with an empty title; a vault file's name is set as the title once its info is
        // read.
        setupBackToolbar("");

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        if (extras.containsKey("imageBitmap")) {
            // MMS image: the extra is the id of the message part holding it
            loadingSpinner.setVisibility(View.GONE);
            showImage(BitmapUtils.getMmsImage(this, extras.getString("imageBitmap")));
        } else {
            // Without the MMS extra, the "collectionItemInfo" extra must be present; the other
            // extras have defaults.
            contentInfo = (ConclaveContentInfo) extras.getSerializable("collectionItemInfo");
            mimeType = extras.getString("mimeType", contentInfo.getMimeType());
            imageStatus = extras.getBoolean("imageStatus", false);
            openNonImage = extras.getBoolean("openNonImage", false);
            getSupportActionBar().setTitle(contentInfo.getFileName());
            downloadContent(contentInfo, new ObjectCallback() {
                @Override
                public void success(Object fileBytes) {
                    loadingSpinner.setVisibility(View.GONE);
                    showFile((byte[]) fileBytes);
                }

                @Override
                public void error(String errorMsg) {
                    downloadFailed(errorMsg);
                }
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /* ***
     * DOWNLOADS AND DECRYPTS THE CHUNKS ONE AFTER THE OTHER (ALSO FOR NOTEVIEWER); THE CALLBACK GETS THE FILE (byte[])
     * ***/
    static void downloadContent(ConclaveContentInfo info, ObjectCallback callback) {
        // Starts at chunk 0 with an empty buffer; downloadChunk recurses until every chunk has
        // been appended.
        downloadChunk(info, 0, new ByteArrayOutputStream(), callback);
    }

    private static void downloadChunk(final ConclaveContentInfo info, final int chunkNumber, final ByteArrayOutputStream decryptedFile, final ObjectCallback callback) {
        // This is the base case: once chunkNumber reaches the chunk count, the buffer holds the
        // whole file. With 3 chunks, chunks 0, 1 and 2 are fetched and the call with 3 returns the
        // bytes; with 0 chunks, the callback gets an empty array at once.
        if (chunkNumber >= info.getNChunks()) {
            callback.success(decryptedFile.toByteArray());
            return;
        }

        // Each chunk takes two requests: GetContent yields the chunk's URL, then GetContentChunk
        // downloads the bytes from it. The next chunk is requested only from inside this chunk's
        // success, so chunks arrive one at a time and in order.
        new GetContent(info.getMediaID(), info.getVersionID(), chunkNumber) {
            @Override
            public void success(String chunkURL) {
                new GetContentChunk(chunkURL) {
                    @Override
                    public void success(byte[] chunk) {
                        byte[] decryptedChunk = null;
                        try {
                            // Both keys are stored as Base64 text and are decoded with NO_WRAP
                            // before decrypting.
                            decryptedChunk = CCC.decryptContent(chunk, Base64.decode(info.getBlobKey(), Base64.NO_WRAP), Base64.decode(info.getCollKey(), Base64.NO_WRAP));
                        } catch (IOException e) {
                            LogManager.printError(TAG, "Unable to decrypt chunk " + chunkNumber + " of " + info.getMediaID() + ": " + e.getMessage());
                        }

                        // An IOException and a null result are treated alike: the caller gets a
                        // single error, and no further chunks are requested.
                        if (decryptedChunk == null) {
                            callback.error("The file could not be decrypted.");
                            return;
                        }
                        decryptedFile.write(decryptedChunk, 0, decryptedChunk.length);
                        downloadChunk(info, chunkNumber + 1, decryptedFile, callback);
                    }

                    @Override
                    public void error(String errorMsg) {
                        // Any request error is passed on unchanged and stops the chain.
                        callback.error(errorMsg);
                    }
                };
            }

            @Override
            public void error(String errorMsg) {
                callback.error(errorMsg);
            }
        };
    }

    /**
     * Logs the failure, tells the user and closes the screen, since there is nothing to show.
     */
    private void downloadFailed(String errorMsg) {
        LogManager.printError(TAG, "Unable to download " + contentInfo.getMediaID() + ": " + errorMsg);
        loadingSpinner.setVisibility(View.GONE);
        MiscUtils.genericLongToast("Unable to retrieve file.\n" + errorMsg);
        finish();
    }

    /* ***
     * SHOWS THE DECRYPTED FILE, OR HANDS IT TO ANOTHER APP
     * ***/
    private void showFile(byte[] fileBytes) {
        // The order of the branches matters. openNonImage is checked first, a video needs both
        // imageStatus and a MIME type containing "video", any other media is decoded as an image,
        // and everything else, such as a note, is shown as UTF-8 text.
        if (openNonImage) {
            openInOtherApp(fileBytes);
        } else if (imageStatus && mimeType.contains("video")) {
            // VideoView plays from a URI, so the bytes are written to a cache file first; a null
            // result means writeToCache has already finished the activity.
            File videoFile = writeToCache(fileBytes);
            if (videoFile != null) {
                videoView.setVisibility(View.VISIBLE);
                videoView.setMediaController(new MediaController(this));
                videoView.setVideoURI(Uri.fromFile(videoFile));
                videoView.start();
            }
        } else if (imageStatus) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The screen's pixel width and height are passed to decodeSampledBitmap as the target
            // size.
            showImage(BitmapUtils.decodeSampledBitmap(fileBytes, metrics.widthPixels, metrics.heightPixels));
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(new String(fileBytes, StandardCharsets.UTF_8));
        }
    }

    private void showImage(Bitmap image) {
        // A null bitmap from either decoder closes the viewer with a toast instead of leaving an
        // empty screen.
        if (image == null) {
            MiscUtils.genericLongToast("Unable to show this image");
            finish();
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(image);
    }

    private void openInOtherApp(byte[] fileBytes) {
        File openedFile = writeToCache(fileBytes);
        if (openedFile != null) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // Other apps can read the cache file only through a FileProvider content URI, with
            // read access granted by the flag on the next line.
            viewIntent.setDataAndType(FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, openedFile), mimeType);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                MiscUtils.simpleAlertWithTitle(this, "No Compatible Apps Found", "Your phone does not have an app to open this type of file (" + mimeType + ").");
                return;
            }
        }
        finish();
    }

    /**
     * Writes the decrypted file into the app's cache (named by its media ID) for a player or another app to read.
     */
    private File writeToCache(byte[] fileBytes) {
        File cachedFile = Cache.createFileInCache(this, contentInfo.getMediaID());
        try {
            FileUtils.writeByteArrayToFile(cachedFile, fileBytes);
            return cachedFile;
        } catch (IOException e) {
            LogManager.printError(TAG, "Unable to write " + contentInfo.getMediaID() + " to the cache: " + e.getMessage());
            MiscUtils.genericLongToast("Unable to open file");
            finish();
            return null;
        }
    }
}
