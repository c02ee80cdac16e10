/*
 * Asks the server to take a thumbnail for a media item and hands back the upload details it
 * returns. The constructor turns the file's stream into thumbnail bytes based on its MIME type,
 * posts version id, MIME and byte size, and sends the request through the shared HTTP client at
 * once. When the response arrives, parseJSON builds a PostThumbnailResponse and stores it on the
 * callback, which passes it to the subclass's success; any failure goes to error.
 */
package com.belvivio.api.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawableResource;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;
import com.bumptech.glide.load.resource.gif.GifResourceEncoder;
import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.ui.primary.ConclaveMainActivity;
import com.belvivio.utilities.ConclaveFile;
import com.belvivio.utilities.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PostContentThumbnail implements BaseJSONParser {
    private static final String method = "POST";
    /**
     * ARG is replaced with the media id, so an id of "abc" gives "/v2/media/abc/thumbnail/".
     */
    private static final String requestURL = "/v2/media/ARG/thumbnail/";
    /**
     * Stays null when no thumbnail bytes were made, and is then passed on as null in the response.
     */
    private InputStream thumbnailStream;

    private CurlHTTPRequestObject request;
    private static String KEY_MIME = "mime";
    private static String KEY_SIZE = "size";
    private static String KEY_VERSION_ID = "version_id";


    public PostContentThumbnail(String mediaID, String versionID, ConclaveFile file, InputStream fileStream) {
        String requestURLMod = requestURL.replace("ARG", mediaID);
        // Passing this as the parser makes the client call parseJSON on this object when the
        // response comes back.
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        byte[] imageData = null;

        //Check for if its an image and shrink
        if (file.getFileMime().contains("image") || file.getFileMime().contains("video")){
            try {
                // The number of bytes the stream reports as available picks the GIF path: below
                // 5,000,000 the GIF is sent unchanged as raw bytes.
                if (file.getFileMime().contains("gif") && fileStream.available() < 5000000) { //5mb cap
                    imageData = IOUtils.toByteArray(fileStream);
                } else if (file.getFileMime().contains("gif") && fileStream.available() >= 5000000) { //5mb cap
                    //Set the thumbnail to be 200

                    // Create the thumbnail
                    Context context = ConclaveMainActivity.getAppContext();
                    // Larger GIFs are decoded by Glide and fitted inside a thumbnailDim square;
                    // get() blocks the calling thread until the frames are ready.
                    GifDrawable resource =  Glide.with(context)
                            .load(IOUtils.toByteArray(fileStream))
                            .asGif()
                            .transform(new GifDrawableTransformation(new FitCenter(context), Glide.get(context).getBitmapPool()))
                            .into(Constants.thumbnailDim, Constants.thumbnailDim)
                            .get();
                    resource.setLoopCount(-1);

                    // Convert the thumbnail to an array of bytes
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Re-encodes the resized GIF frames so the thumbnail stays an animated GIF
                    // rather than a single still.
                    GifResourceEncoder encoder = new GifResourceEncoder(Glide.get(context).getBitmapPool());
                    encoder.encode(new GifDrawableResource(resource), out);
                    imageData = out.toByteArray();

                } else if (file.getFileMime().contains("video")) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(ConclaveMainActivity.getAppContext(), file.getFileUri());
                    // Takes the frame at time zero; the video is not resized, only compressed as
                    // JPEG at full quality.
                    Bitmap bitmap = retriever.getFrameAtTime(0L, 0);
                    ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbnailOutputStream);
                    imageData = thumbnailOutputStream.toByteArray();

                } else {
                    // Other images are centre-cropped and scaled to a thumbnailDim square by
                    // extractThumbnail, then stored as lossless PNG.
                    Bitmap imageBitmap = BitmapFactory.decodeStream(fileStream);
                    imageBitmap = ThumbnailUtils.extractThumbnail(imageBitmap, Constants.thumbnailDim, Constants.thumbnailDim);
                    ByteArrayOutputStream thumbnailOutputStream = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, thumbnailOutputStream);
                    imageData = thumbnailOutputStream.toByteArray();
                }

            } catch (Exception e) {
                // Any failure here, such as an undecodable stream, leaves imageData null; the
                // request is still sent, with size 0.
                e.printStackTrace();
            }
        }

        ConclaveJSONClient json = new ConclaveJSONClient();
        json.buildJSONObject(KEY_VERSION_ID, versionID);
        // The MIME sent is the source file's, even when the thumbnail bytes are JPEG or PNG.
        json.buildJSONObject(KEY_MIME, file.getFileMime());

        //Stream related information
        if (imageData != null && imageData.length > 0) {
            thumbnailStream = new ByteArrayInputStream(imageData);
            // The size is the thumbnail's byte count, not the source file's; a 5,000-byte PNG
            // sends size 5000.
            json.buildJSONObject(KEY_SIZE, imageData.length);
        } else {
            // Files that are neither image nor video, and failed conversions, both end up here.
            json.buildJSONObject(KEY_SIZE, 0L);
        }

        ConclaveJSONClient fileJson = new ConclaveJSONClient();
        // Wraps the fields so the body reads {"thumbnail": {"version_id": ..., "mime": ...,
        // "size": ...}}.
        fileJson.buildJSONObject("thumbnail", json.getJSONObject());

        request.setJSONRequestBody(fileJson.getJSONObject().toString());
        // The callback must be attached before executeRequest so the response has somewhere to go.
        setCallback();
        executeRequest();
    }

    public abstract void success(PostThumbnailResponse thumbnailResponse);

    public abstract void error(String errorMessage);

    private void setCallback() {
        request.setCallback(new HTTPBaseCallback() {
            @Override
            public void successCallback() {
                // The object cast here is the one parseJSON stored on the callback.
                success((PostThumbnailResponse)getObject());
            }

            @Override
            public void failureCallback(CurlHTTPResponseObject response) {
                // The server's own error detail is not passed on; subclasses always get this fixed
                // message.
                error("Failed to post content thumbnail");
            }
        });
    }

    private void executeRequest() {
        ConclaveHTTPClient.getInstance().executeHTTPTask(request);
    }

    /**
     * method for parsing the response that the server sent back. this method changes based
     * on the API call and its specific response
     *
     * @param response
     * @return true if the json was successfully parsed, false if not
     * @throws org.json.JSONException
     */
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();

        if (jsonResponse == null) {
            return false;
        } else {
            try {
                // getString and getInt throw JSONException when a key is missing, and that
                // exception leaves this method; only IllegalArgumentException is caught below.
                PostThumbnailResponse postThumbnailResponse = new PostThumbnailResponse(
                        jsonResponse.getString("media_id"),
                        jsonResponse.getString("version_id"),
                        jsonResponse.getInt("chunk_size"),
                        jsonResponse.getInt("n_chunks"),
                        thumbnailStream);
                request.getCallback().setObject(postThumbnailResponse);
                return true;

            } catch(IllegalArgumentException e){
                e.printStackTrace();
                return false;
            }
        }
    }


    /**
     * A non-static inner class, so each instance keeps a reference to the PostContentThumbnail
     * that built it.
     */
    public class PostThumbnailResponse{
        private String mediaID;
        private String versionID;
        private int chunkSize;
        private int nChunks;
        private InputStream thumbnailStream;

        public PostThumbnailResponse(String mediaID, String versionID, int chunkSize, int nChunks, InputStream thumbnailStream){
            this.mediaID = mediaID;
            this.versionID = versionID;
            this.chunkSize = chunkSize;
            this.nChunks = nChunks;
            this.thumbnailStream = thumbnailStream;
        }

        public String getMediaID(){
            return mediaID;
        }

        public String getVersionID(){
            return versionID;
        }

        public int getChunkSize(){
            return chunkSize;
        }

        public int getNChunks(){
            return nChunks;
        }

        public InputStream getThumbnailStream(){
            return thumbnailStream;
        }
    }
}
