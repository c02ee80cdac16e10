/*
 * Keeps small in-memory caches in static fields and stores per-user and per-conversation data as
 * files under the app's cache and files directories. In memory it holds LRU thumbnails, contact
 * responses keyed by the session's user ID, and a map of icon ImageViews. On disk each kind of
 * item has its own file name pattern: an ID plus a fixed suffix, or the session user ID plus a
 * suffix. Writers delete any existing file and then write a fresh one. Readers return null when
 * the file is absent. I/O errors inside the write and read steps are caught and printed, so
 * callers get partial, empty or null results instead of exceptions.
 */
package com.belvivio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import com.belvivio.api.user.GetAllies;
import com.belvivio.key_operations.SessionManager;
import com.belvivio.management.LogManager;
import com.belvivio.models.ConclaveChatMessage;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/*
    This class is for caching certain files and objects in memory and on disk.
*/
public class Cache {

    /**
     * android.util.LruCache counts each entry as size 1 unless sizeOf is overridden, so this keeps
     * at most 50 drawables. Adding a 51st evicts the least recently used one.
     */
    private static LruCache<String, Drawable> thumbnailCache = new LruCache<>(50);
    /**
     * Keyed by the session user ID, so up to five users' contact lists survive at once. A sixth
     * user evicts the least recently used one.
     */
    private static LruCache<String, GetAllies.GetAlliesResponse> contactsCache = new LruCache<>(5);
    private static Map<String, Drawable> avatarCache = new HashMap<>();
    /**
     * A plain HashMap with no size bound. Entries stay until destroyIconCache swaps in a new map.
     */
    private static Map<String, ImageView> iconCache = new HashMap<>();

    /*
    Returns the local thumbnail Cache, which holds up to 50 entries.
     */
    public static LruCache<String, Drawable> getThumbnailCache() {
        return thumbnailCache;
    }

    /*
    Returns the contact Cache for the current user
     */
    public static GetAllies.GetAlliesResponse getCurrentContactsCache() {
        // Looks up whichever user the session reports at call time. Returns null if that user
        // never stored a response or it was evicted.
        return contactsCache.get(SessionManager.getUserIDBasedOnSession());
    }

    /*
    Removes the contacts cache of the current user
     */
    public static void resetContactsCache() {
        contactsCache.remove(SessionManager.getUserIDBasedOnSession());
    }

    /*
    Adds an avatar to the cache.
     */
    public static void addAvatar(Context context, String userImageURL, Bitmap avatar) {
        String name = userImageURL.replaceAll("/", "");
        name = name.replaceAll("https:storage.examplemedia", "");
        name = name.split("&")[0];
        // Creates the cache directory if missing so the FileOutputStream below can open the file.
        context.getCacheDir().mkdirs();
        try
        {
            File tempFile;
            tempFile = new File(context.getCacheDir(), name + ".avatar");
            // Removes an earlier avatar for the same name so the new PNG fully replaces it.
            if (tempFile.exists()) {
                tempFile.delete();
            }

            FileOutputStream output = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value of 100 does not change the output.
            avatar.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.flush();
            output.close();
        }
        catch (Exception e) {
            // The error is only printed. The caller is not told the avatar was not stored.
            e.printStackTrace();
        }
    }

    /**
     * Reads the avatar saved by addAvatar from disk, using the same name derivation. Returns null
     * when no file exists. BitmapFactory.decodeFile returns null for an unreadable file, and the
     * drawable is still built around that null bitmap, so a non-null result does not prove an
     * image was decoded.
     */
    public static Drawable getAvatar(Context context, String userImageURL) {
        Drawable bounceImage = null;

        String name = userImageURL.replaceAll("/", "");
        name = name.replaceAll("https:storage.examplemedia", "");
        name = name.split("&")[0];

        File tempFile;
        try {
            tempFile = new File(context.getCacheDir(), name + ".avatar");
            if(tempFile.exists()) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                Bitmap bounceBitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), bmOptions);

                bounceImage = new BitmapDrawable(context.getResources(), bounceBitmap);
            }
        }
        catch (Exception e) {
            LogManager.printError("Avatars Error", "Unable to load avatars");
            e.printStackTrace();
        }
        return bounceImage;
    }

    /**
     * Returns the live map, so callers' puts and removes act on the shared cache directly.
     */
    public static Map<String, ImageView> getIconCache() {
        return iconCache;
    }

    /**
     * Replaces the map rather than clearing it. Code that got the old map from getIconCache before
     * this call still holds the old entries.
     */
    public static void destroyIconCache() {
        iconCache = new HashMap<>();
    }

    /*
    Adds a contact cache to the cache
     */
    public static void addToContactsCache(GetAllies.GetAlliesResponse getAlliesResponse) {
        // Replaces any earlier response stored for the same session user.
        contactsCache.put(SessionManager.getUserIDBasedOnSession(), getAlliesResponse);
    }

    /*
    Adds a thumbnail file to the local cache
     */
    public static void addToLocalThumbnailCache(String thumbnailContentID, Drawable icon) {
        thumbnailCache.put(thumbnailContentID, icon);
    }

    /*
    Removes a thumbnail from the cache.
     */
    public static void removeThumbnailFromCache(String thumbnailContentID) {
        thumbnailCache.remove(thumbnailContentID);
    }

    /*
    Adds an icon ImageView to the cache
     */
    public static void addIconCache(String contentID, ImageView icon) {
        iconCache.put(contentID, icon);
    }


    /*
    Returns a file from the cache if it exists.
    Otherwise, returns null
     */
    public static File getFileFromCache(Context context, String fileID) {
        // fileID is used verbatim as the file name, with no suffix added, unlike the thumbnail and
        // gif helpers.
        context.getCacheDir().mkdirs();
        File tempFile;
        tempFile = new File(context.getCacheDir(), fileID);
        if (!tempFile.exists()) {
            tempFile = null;
        }

        return tempFile;
    }

    /*
    Creates a file with the given fileID in the cache.
    Returns the file.
     */
    public static File createFileInCache(Context context, String fileID) {
        // Returns a File for the name whether or not creation succeeded. An existing file is
        // returned as is, not emptied.
        context.getCacheDir().mkdirs();
        File tempFile = new File(context.getCacheDir(), fileID);
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // Rebuilds the same path after a failed create, so the returned File may not exist
                // on disk.
                tempFile = new File(context.getCacheDir(), fileID);
            }
        }

        return tempFile;
    }

    /**
     * Stored under the files directory instead of the cache directory. The name is convID followed
     * by "conv.json", so convID "abc" maps to "abcconv.json".
     */
    public static void setConvJSON(Context context, String convID, String json) {

        context.getFilesDir().mkdirs();
        // Deletes the previous copy first, so the file holds only the new JSON.
        removeConvJSON(context, convID);
        File cachedFile = new File(context.getFilesDir(), convID + "conv.json");
        try {
            cachedFile.createNewFile();
            // FileWriter uses the platform default charset, and the readers below rely on the same
            // default.
            FileWriter writer = new FileWriter(cachedFile);
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeConvJSON(Context context, String convID) {
        context.getFilesDir().mkdirs();
        File cachedFile = new File(context.getFilesDir(), convID + "conv.json");
        if (cachedFile.exists()) {
            cachedFile.delete();
        }
    }

    /**
     * Has three outcomes: "" if preparing the directory throws, null if no file exists, and
     * otherwise the file's lines joined with no separator. Dropping newlines leaves the JSON
     * intact because JSON strings cannot hold raw newlines and newlines between tokens are only
     * whitespace.
     */
    public static String getConvJSON(Context context, String convID) {
        try {
            context.getFilesDir().mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        StringBuilder json = new StringBuilder();
        File cachedFile = new File(context.getFilesDir(), convID + "conv.json");

        if (!cachedFile.exists()) {
            return null;
        }

        try {
            BufferedReader br = new BufferedReader(new FileReader(cachedFile));
            String line;

            while ((line = br.readLine()) != null) {
                json.append(line);
            }
            br.close();
        }
        catch (IOException e) {
            // On a read error, whatever lines were read before the failure are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * One file per session user, named user ID plus "recent_conv.json", so switching sessions
     * reads and writes a different file.
     */
    public static void setRecentConvJSON(Context context, String json) {
        context.getFilesDir().mkdirs();
        removeRecentConvJSON(context);
        File cachedFile = new File(context.getFilesDir(), SessionManager.getUserIDBasedOnSession() + "recent_conv.json");
        try {
            cachedFile.createNewFile();
            FileWriter writer = new FileWriter(cachedFile);
            writer.write(json);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeRecentConvJSON(Context context) {
        context.getFilesDir().mkdirs();
        File cachedFile = new File(context.getFilesDir(), SessionManager.getUserIDBasedOnSession() + "recent_conv.json");
        if (cachedFile.exists()) {
            cachedFile.delete();
        }
    }

    /**
     * Returns null when this user has no file. Otherwise lines are joined with no separator, the
     * same as getConvJSON.
     */
    public static String getRecentConvJSON(Context context) {
        context.getFilesDir().mkdirs();
        StringBuilder json = new StringBuilder();
        File cachedFile = new File(context.getFilesDir(), SessionManager.getUserIDBasedOnSession() + "recent_conv.json");

        if (!cachedFile.exists()) {
            return null;
        }

        try {
            BufferedReader br = new BufferedReader(new FileReader(cachedFile));
            String line;

            while ((line = br.readLine()) != null) {
                json.append(line);
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Restores a newline between lines, unlike the JSON readers, because draft text can span
     * several lines. A trailing newline is lost: "hi\nthere\n" reads back as "hi\nthere".
     */
    public static String getMessageInProgress(Context context, String convID) {
        context.getCacheDir().mkdirs();
        StringBuilder unsentMessage = new StringBuilder();
        // Drafts use convID plus ".txt" in the cache directory, so the system may clear them when
        // storage runs low.
        File cachedFile = new File(context.getCacheDir(), convID + ".txt");

        if (!cachedFile.exists()) {
            return null;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(cachedFile));
            String line;
            boolean firstLine = true;

            while ((line = br.readLine()) != null) {
                if (!firstLine) {
                    unsentMessage.append('\n');
                }
                unsentMessage.append(line);
                firstLine = false;
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return unsentMessage.toString();
    }

    public static void removeMessageInProgress(Context context, String convID) {
        context.getCacheDir().mkdirs();
        File cachedFile = new File(context.getCacheDir(), convID + ".txt");
        if (cachedFile.exists()) {
            cachedFile.delete();
        }
    }

    public static void setMessageInProgress(Context context, String convID, String text) {
        context.getCacheDir().mkdirs();

        // Deletes the old draft first so a shorter new draft leaves no leftover text.
        removeMessageInProgress(context, convID);

        File cachedFile = new File(context.getCacheDir(), convID + ".txt");
        try {
            cachedFile.createNewFile();
            FileWriter writer = new FileWriter(cachedFile);
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects a comma-separated list of photo names. getSyncedPhotos splits on those commas.
     */
    public static void setSyncedPhotosList(Context context, String text) {
        context.getCacheDir().mkdirs();

        removeSyncedPhotos(context);

        // Named per session user, so each user keeps a separate list.
        File cachedFile = new File(context.getCacheDir(), SessionManager.getUserIDBasedOnSession() + "syncedphotos.txt");
        try {
            cachedFile.createNewFile();
            FileWriter writer = new FileWriter(cachedFile);
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void removeSyncedPhotos(Context context) {
        context.getCacheDir().mkdirs();
        File cachedFile = new File(context.getCacheDir(), SessionManager.getUserIDBasedOnSession() + "syncedphotos.txt");
        if (cachedFile.exists()) {
            cachedFile.delete();
        }
    }

    /**
     * Returns null when the file is absent. Lines are concatenated with nothing between them, so
     * names must be separated by commas, not line breaks.
     */
    public static ArrayList<String> getSyncedPhotos(Context context) {
        context.getCacheDir().mkdirs();
        StringBuilder photoNames = new StringBuilder();
        File cachedFile = new File(context.getCacheDir(), SessionManager.getUserIDBasedOnSession() + "syncedphotos.txt");

        if (!cachedFile.exists()) {
            return null;
        }
        try {
            BufferedReader br = new BufferedReader(new FileReader(cachedFile));
            String line;

            while ((line = br.readLine()) != null) {
                photoNames.append(line);
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Splits on commas and the whitespace around them: "a.jpg, b.jpg ,c.jpg" becomes [a.jpg,
        // b.jpg, c.jpg]. An empty file yields a list holding one empty string. The copy into a new
        // ArrayList makes the list resizable.
        ArrayList<String> result = new ArrayList(Arrays.asList(photoNames.toString().split("\\s*,\\s*")));
        return result;
    }

    /*
    Returns a thumbnail file from the cache if it exists.
    Otherwise, returns null
     */
    public static File getThumbnailFromCache(Context context, String thumbnailID) {
        context.getCacheDir().mkdirs();
        File tempFile;
        // Thumbnails are stored as thumbnailID plus ".jpg". The same name is used by
        // removeThumbnail and createThumbnailInCache.
        tempFile = new File(context.getCacheDir(), thumbnailID + ".jpg");
        if (!tempFile.exists()) {
            tempFile = null;
        }

        return tempFile;
    }

    public static void removeThumbnail(Context context, String thumbnailID) {
        context.getCacheDir().mkdirs();
        File tempFile;
        tempFile = new File(context.getCacheDir(), thumbnailID + ".jpg");
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    /*
    Creates a thumbnail file with the given thumbnailID in the cache,
    replacing any existing one.
     */
    public static void createThumbnailInCache(Context context, String thumbnailID, byte[] data) {
        // Writes the raw bytes as given. The ".jpg" suffix does not convert or check the format.
        context.getCacheDir().mkdirs();
        File tempFile = new File(context.getCacheDir(), thumbnailID + ".jpg");
        if(tempFile.exists()) {
            tempFile.delete();
        }

        try {
            tempFile.createNewFile();
            // Opened in append mode, but the file was just deleted and recreated, so it ends up
            // holding exactly data.
            FileOutputStream fos_tempFile = new FileOutputStream(tempFile, true);
            BufferedOutputStream bOS_tempFile = new BufferedOutputStream(fos_tempFile);
            bOS_tempFile.write(data);
            bOS_tempFile.flush();
            // Closing the buffered stream also closes the FileOutputStream beneath it.
            bOS_tempFile.close();
            fos_tempFile.flush();
            fos_tempFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*
    Returns a gif file from the cache if it exists.
    Otherwise, returns null
    */
    public static File getGifFromCache(Context context, String thumbnailID) {
        // Same lookup as getThumbnailFromCache but with a ".gif" suffix, so a thumbnail and a gif
        // can share one ID.
        context.getCacheDir().mkdirs();
        File tempFile;
        tempFile = new File(context.getCacheDir(), thumbnailID + ".gif");
        if (!tempFile.exists()) {
            tempFile = null;
        }

        return tempFile;
    }

    /**
     * Mirrors createThumbnailInCache, writing the bytes to thumbnailID plus ".gif" after removing
     * any older file.
     */
    public static void createGifInCache(Context context, String thumbnailID, byte[] data) {
        context.getCacheDir().mkdirs();
        File tempFile = new File(context.getCacheDir(), thumbnailID + ".gif");
        if(tempFile.exists()) {
            tempFile.delete();
        }

        try {
            tempFile.createNewFile();
            FileOutputStream fos_tempFile = new FileOutputStream(tempFile, true);
            BufferedOutputStream bOS_tempFile = new BufferedOutputStream(fos_tempFile);
            bOS_tempFile.write(data);
            bOS_tempFile.flush();
            bOS_tempFile.close();
            fos_tempFile.flush();
            fos_tempFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one pending message per conversation and delivery, named
     * "<conversationID>-<delivery>", using Java serialization. ConclaveChatMessage must be
     * Serializable. If it is not, writeObject throws NotSerializableException, which is caught
     * here like any other IOException.
     */
    public static void addInProgressMessage(Context context, ConclaveChatMessage chatMessage, String delivery) {
        context.getCacheDir().mkdirs();
        File tempFile = new File(context.getCacheDir(),(chatMessage.getConversationID() + "-" + delivery));
        // A message saved again under the same delivery replaces the earlier file.
        if(tempFile.exists()) {
            tempFile.delete();
        }

        try {
            tempFile.createNewFile();
            FileOutputStream fos_tempFile = new FileOutputStream(tempFile, true);
            ObjectOutputStream oos = new ObjectOutputStream(fos_tempFile);
            oos.writeObject(chatMessage);
            oos.close();
            fos_tempFile.flush();
            fos_tempFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the serialized files without reading them, so callers must deserialize each one
     * themselves. Deleting a file once it is sent is done through removeInProgressMessage.
     */
    public static List<File> getInProgressMessages(Context context, String conversationID) {
        List<File> sendingMessages = new ArrayList<>();
        // A null extension filter with recursive true lists every file in the cache directory and
        // all its subdirectories.
        Collection<File> files = FileUtils.listFiles(context.getCacheDir(), null, true);
        for (File file : files) {
            String name = file.getName();
            // In-progress messages are stored as "<conversationID>-<deliveryID>"
            if (name.startsWith(conversationID + "-")) {
                sendingMessages.add(file);
            }
        }
        return sendingMessages;
    }

    /**
     * Uses the same "<conversationID>-<deliveryID>" name as addInProgressMessage. Does nothing if
     * the file is already gone.
     */
    public static void removeInProgressMessage(Context context, String conversationID, String deliveryID) {
        File tempFile = new File(context.getCacheDir(),(conversationID + "-" + deliveryID));
        if(tempFile.exists()) {
            tempFile.delete();
        }
    }
}
