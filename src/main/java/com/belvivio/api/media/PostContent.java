package com.belvivio.api.media;

import android.util.Log;

import com.belvivio.api.BaseJSONParser;
import com.belvivio.callbacks.GenericCallback;
import com.belvivio.callbacks.HTTPBaseCallback;
import com.belvivio.http_client.ConclaveHTTPClient;
import com.belvivio.http_client.ConclaveJSONClient;
import com.belvivio.http_methods.CurlHTTPRequestObject;
import com.belvivio.http_methods.CurlHTTPResponseObject;
import com.belvivio.models.ConclaveUser;
import com.belvivio.utilities.ConclaveFile;
import com.torvanix.library.CCC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the request to create a media_id endpoint. If successful, this will return a version ID and other information needed
 * to actually upload the blobs to the server.
 */
public abstract class PostContent implements BaseJSONParser {
    
    /**
     * Constants
     */
    private static final String method = "POST";
    private static final String requestURL = "/v2/media/ARG/content/";
    
    /**
     * Chunking constants
     */
    private static final String requestChunkURL = "/v2/CHUNK_TYPE/MEDIA_ID/version/VERSION_ID/chunk/CHUNK_NUM/";
    
    /*
     * Key names used in the body of the post uploading the content meta data:
     * @key_coll_blob key name for the collection blob key
     * @key_blob key name for the blob key of the media being uploaded
     * @key_mime key name for the media type to be uploaded
     * @key_name key name for the media name to be uploaded
     * @key_size key name for the media size to be uploaded
     * @key_content_id key name for the id of the media being uploaded
     * @key_version_id key name for versioned media being uploaded, omitted when no version id is given
     * @key_event_start key name for the event date of the media being uploaded
     */
    
    private static String KEY_CONTENT_ID = "contentID";
    private static String KEY_BLOBKEY = "blob_key";
    private static String KEY_COLL_BLOBKEY = "coll_blob_key";
    private static String KEY_MIME = "mime";
    private static String KEY_NAME = "name";
    private static String KEY_SIZE = "size";
    private static String KEY_VERSION_ID = "versionID";
    private static String KEY_EVENT_START = "event_date";
    
    /**
     * Local vars
     */
    private CurlHTTPRequestObject request;
    private CurlHTTPRequestObject chunkRequest;
    private boolean initialCreate = false;
    
    /**
     * Constructor. Will send the item to the server to get versionID and chunking information
     * @param blobKey The encrypted key of the content
     * @param conclaveFile The file supplying name, mime type and event date
     * @param fileSize The unencrypted file size
     * @param mediaID The media ID
     * @param parentCollID If not empty, sent as the blob key while blobKey is sent as the collection blob key
     * @param versionID The versionID if a version of an existing file, or empty
     */
    public PostContent(
    		byte[] blobKey, 
    		ConclaveFile conclaveFile, 
    		long fileSize,
    		String mediaID, byte[] parentCollID, String versionID) {
        
        // String.replace substitutes mediaID for every "ARG" as given, without encoding.
        String requestURLMod = requestURL.replace("ARG", mediaID);
        request = new CurlHTTPRequestObject(requestURLMod, method, this);
        
        ConclaveJSONClient json = new ConclaveJSONClient();
        // parentCollID must not be null. When non-empty it goes under blob_key and blobKey moves
        // to coll_blob_key.
        if ( parentCollID.length > 0)
        {
        	json.buildJSONObject(KEY_COLL_BLOBKEY, blobKey);
        	json.buildJSONObject(KEY_BLOBKEY, parentCollID);
        }
        else
        {
            json.buildJSONObject(KEY_BLOBKEY, blobKey);
        }
        // versionID must not be null. An empty string leaves versionID out of the body.
        if(versionID.length() > 0) {
            json.buildJSONObject(KEY_VERSION_ID, versionID);
        }
        json.buildJSONObject(KEY_CONTENT_ID, mediaID);
        json.buildJSONObject(KEY_MIME, conclaveFile.getFileMime());
        json.buildJSONObject(KEY_NAME, conclaveFile.getFileName());
        json.buildJSONObject(KEY_SIZE, fileSize);

        // The event date is sent only when positive.
        if (conclaveFile.getEventStartUTC() > 0)
        	json.buildJSONObject(KEY_EVENT_START, conclaveFile.getEventStartUTC());
        
        ConclaveJSONClient fileJson = new ConclaveJSONClient();
        // The server receives the fields nested as {"file": {...}}.
        fileJson.buildJSONObject("file", json.getJSONObject());
        request.setJSONRequestBody(fileJson.getJSONObject().toString());
        
        // Must be set before setCallback and executeRequest, which both branch on it. Only request
        // is built in this constructor; chunkRequest stays null.
        this.initialCreate = true;
        
        setCallback();
        executeRequest();
    }
    
    /**
     * Constructor
     * @param data The encrypted chunk data to upload
     * @param mediaID The mediaID
     * @param versionID The versionID
     * @param chunkNumber The chunk number corresponding to the point in the file where this data matches
     * @param isThumb A boolean specifying if this chunk is for a thumbnail or actual data (required for server to know how to store data)
     */
    public PostContent(byte[] data, String mediaID, String versionID, int chunkNumber, boolean isThumb) {
        this.initialCreate = false;
        
        // With media "m1", version "v2", chunk 3 and a thumbnail, this gives
        // "/v2/thumb/m1/version/v2/chunk/3/".
        String requestChunkURLMod = requestChunkURL.replace("MEDIA_ID", mediaID).replace("VERSION_ID", versionID).replace("CHUNK_NUM", Integer.toString(chunkNumber));
        
        if(isThumb) {
            requestChunkURLMod = requestChunkURLMod.replace("CHUNK_TYPE", "thumb");
        } else {
            requestChunkURLMod = requestChunkURLMod.replace("CHUNK_TYPE", "media");
        }
        
        chunkRequest = new CurlHTTPRequestObject(requestChunkURLMod, method, this);
        chunkRequest.setDATARequestBody(data,"application/octet-stream");
        
        setCallback();
        executeRequest();
    }
    
    /**
     * Callback for the asynchronous request
     */
    private void setCallback() {
        // The callback is attached before executeRequest so it exists when the response arrives.
        if(initialCreate) {
            request.setCallback(new HTTPBaseCallback() {
                @Override
                public void successCallback() {
                    success((PostContentInitialResponse) getObject());
                }
                
                @Override
                public void failureCallback(CurlHTTPResponseObject response) {
                    error(response);
                }
                
            });
        } else {
            chunkRequest.setCallback(new HTTPBaseCallback() {
                @Override
                public void successCallback() {
                    success((String) getObject());
                }
                
                @Override
                public void failureCallback(CurlHTTPResponseObject response) {
                    error(response);
                }
                
                
            });
        }
    }
    
    /**
     * Executes the request to the server
     */
    private void executeRequest() {
        if(initialCreate) {
            ConclaveHTTPClient.getInstance().executeHTTPTask(request);
        } else {
            ConclaveHTTPClient.getInstance().executeHTTPTask(chunkRequest);
        }
    }
    
    @Override
    public boolean parseJSON(CurlHTTPResponseObject response) throws JSONException {
        JSONObject jsonResponse = response.getResponseJSONObject();
                
        // A response without a JSON body counts as a parse failure.
        if(jsonResponse == null) return false;
        
        if(initialCreate) {
            try {
                // A missing or mistyped field makes getString/getInt throw JSONException, which
                // propagates out of parseJSON instead of returning false.
                PostContentInitialResponse postContentInitialResponse = new PostContentInitialResponse(
                        jsonResponse.getString("media_id"), 
                        jsonResponse.getString("version_id"),
                        jsonResponse.getInt("chunk_size"),
                        jsonResponse.getInt("n_chunks"));
                 request.getCallback().setObject(postContentInitialResponse);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            boolean chunkingResponse;
            try
            {
            	// optBoolean yields false when the key is absent or not a boolean, so an
            	// intermediate chunk reports "false".
            	chunkingResponse = jsonResponse.optBoolean("fileComplete");
            	// Stored as "true"/"false" because the chunk callback casts getObject() to String.
            	chunkRequest.getCallback().setObject(Boolean.toString(chunkingResponse));
            } catch (Exception e)
            {
            	e.printStackTrace();
            	Log.i("Uploading File", "Still uploading...");
            	return false;
            }
            
        }
        return true;
    }
    
    protected static void encryptUploadChunks(InputStream fis, byte[] blobKey, String mediaID, String versionID, int chunkSize, int chunkNumber, int nChunks, byte[] cb, boolean isThumb, String conversationID, Map<String, ConclaveUser> userMap, GenericCallback callback) {
        // With callback present and chunkNumber already equal to nChunks, completion fires and the
        // loop below posts nothing. A null callback returns before anything is read.
        if(callback != null && chunkNumber == nChunks) {
            // Done uploading.
            callback.triggerCallback();
        } else if(callback == null) {
            // No callback for completion, abort.
            return;
        }
        // One buffer is reused for all chunks. Only readBytes are copied out, so a short last
        // chunk is not padded. With chunkSize 1000 and 2500 bytes, chunks are 1000, 1000, 500.
        byte[] buffer =new byte[chunkSize];
        int readBytes = 0;
        try {
            // IOUtils.read keeps reading until the buffer is full or the stream ends, and returns
            // the count.
            readBytes = IOUtils.read(fis, buffer);
            // Exactly nChunks minus the starting chunkNumber chunks are sent. If the stream ends
            // early, IOException reaches callback.error.
            while (chunkNumber != nChunks){
                    if (readBytes <= 0) {
                        throw new IOException("Stream ended before all chunks were read");
                    }
                    ByteArrayOutputStream baos =new ByteArrayOutputStream();
                    baos.write(buffer,0,readBytes);

                    byte[] data = baos.toByteArray();
                    // The blob key is decrypted with cb again for every chunk.
                    byte[] secBuffer = CCC.encryptContent(data, CCC.decryptBlobKey(blobKey, cb));
                    // Each chunk is posted as soon as it is read, without waiting for earlier
                    // chunks to answer. Completion depends on the server reporting fileComplete,
                    // not on the loop finishing.
                    new PostContent(secBuffer, mediaID, versionID, chunkNumber, isThumb) {
                        @Override
                        public void success(String response) {
                            Log.i("File Upload Complete", response);
                            
                            // this will only ever trigger on the last post
                            if(Boolean.valueOf(response) && userMap != null) {
                                // When a user map is given, the completed file is shared instead
                                // and the completion callback is not triggered here.
                                ConclaveFile.shareFile(mediaID, blobKey, conversationID, userMap);
                            } else if(Boolean.valueOf(response)) {
                                // Everything is done at this point
                                callback.triggerCallback();
                            }
                        }
 
                        @Override
                        public void success(PostContentInitialResponse response) {
                            // Not used for this function call
                        }
                        
                        @Override
                        public void error(CurlHTTPResponseObject response) {
                            Log.e("File Upload Error", response.getServerProvidedErrorMsg());
                            // Every failing chunk reports separately, so callback.error may fire
                            // more than once for one upload.
                            callback.error(response.getServerProvidedErrorMsg());
                        }
                    };
            chunkNumber++;
            readBytes = IOUtils.read(fis, buffer);
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            callback.error(e.getMessage());
        }
    }
    
    /**
     * Called when parseJSON returns success
     */
    public abstract void success(PostContentInitialResponse versionID);
    
    /**
     * Called when a chunk is successful.
     * @param chunkComplete "true" once the file upload is complete
     */
    public abstract void success(String chunkComplete);
    
    /**
     * Called if an error occurred
     */
    public abstract void error(CurlHTTPResponseObject response);
    
    /**
     * Inner, non-static class, so each instance needs an enclosing PostContent.
     */
    public class PostContentInitialResponse {
        private String mediaID;
        private String versionID;
        private int chunkSize;
        private int nChunks;
        
        public PostContentInitialResponse(String mediaID, String versionID, int chunkSize, int nChunks) {
            this.mediaID = mediaID;
            this.versionID = versionID;
            this.chunkSize = chunkSize;
            this.nChunks = nChunks;
        }
        
        public String getMediaID() {
            return this.mediaID;
        }
        
        public String getVersionID() {
            return this.versionID;
        }
        
        public int getChunkSize() {
            return this.chunkSize;
        }
        
        public int getNChunks() {
            return this.nChunks;
        }
    }
}
