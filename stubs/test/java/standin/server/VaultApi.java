/*
 * Stand-in Conclave server, the encrypted vault (Collections/CollectionsTab, ContentInfo, History, SharedMediaView,
 * FileViewer, NoteViewer, UploadToVault): each user's folders (root and trash made on first use, the trash shown in the
 * root) and files as the app uploads them (wrapped blob keys, encrypted chunks and thumbnail chunks, kept and handed
 * back, never opened here), their versions, renaming, moving, trash, permanent deletion, secret marks, keeping and
 * copying, sharing with users (each user's wrapped key), shared folders (members' folder keys, blob keys under the
 * folder key), channels (blob key under the channel key), what a conversation's messages carry, and each file's
 * history. Chunks are fetched from the absolute links the server hands out (/storage/...?token=), as from a storage
 * host that takes no session.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class VaultApi {

    static final int CHUNK_SIZE = 256 * 1024;
    static final int PAGE_SIZE = 50;

    static void register(ConclaveServer server) {
        server.route("GET", "/v2/media/{id}/collections/", VaultApi::collection);
        server.route("PUT", "/v2/media/{id}/collections/", VaultApi::moveFolder);
        server.route("POST", "/v2/media/createcollection/", VaultApi::createFolder);
        server.route("POST", "/v2/media/{id}/modifycollection/", VaultApi::renameFolder);
        server.route("GET", "/v2/media/{id}/conversation-content/", VaultApi::conversationContent);
        server.route("GET", "/v2/media/{id}/channel-content/", VaultApi::conversationContent);
        server.route("POST", "/v2/media/{id}/content/", VaultApi::postContent);
        server.route("PUT", "/v2/media/{id}/content/", VaultApi::modifyContent);
        server.route("POST", "/v2/media/{id}/thumbnail/", VaultApi::postThumbnail);
        for (String kind : new String[] {"media", "thumb"}) {
            server.route("POST", "/v2/" + kind + "/{id}/version/{version}/chunk/{n}/", call -> postChunk(call, kind));
            server.route("GET", "/v2/" + kind + "/{id}/version/{version}/chunk/{n}/", call -> chunkLink(call, kind));
            server.route("GET", "/storage/" + kind + "/{id}/{version}/{n}/", call -> chunk(call, kind));
        }
        server.route("GET", "/v2/media/{id}/contentinfo/", VaultApi::contentInfo);
        server.route("GET", "/v2/media/{id}/version/{version}/contentinfo/", VaultApi::contentInfo);
        server.route("POST", "/v2/media/{me}/destroyobjects/", VaultApi::destroy);
        server.route("DELETE", "/v2/media/trash/", VaultApi::emptyTrash);
        server.route("GET", "/v2/media/{id}/versionhistory/", VaultApi::versions);
        server.route("GET", "/v2/media/{id}/actions/", VaultApi::actions);
        server.route("POST", "/v2/media/me/shareinfo/", VaultApi::shareInfo);
        server.route("POST", "/v2/media/{id}/sharecontent/", VaultApi::share);
        server.route("DELETE", "/v2/media/{id}/sharecontent/user/{user}/", VaultApi::unshare);
        server.route("POST", "/v2/media/{id}/sharedcollection/", VaultApi::shareFolder);
        server.route("DELETE", "/v2/media/{id}/sharedcollection/user/{user}/", VaultApi::unshareFolder);
        server.route("POST", "/v2/media/{id}/send-content/", VaultApi::send);
    }

    // ------------------------------------------------------------------ folders, files and who may open them

    /** The user's root or trash folder, made on first use. */
    static Store.Folder own(Call call, Store.User me, String kind) {
        for (Store.Folder f : call.store.folders.values()) if (me.id.equals(f.ownerId) && kind.equals(f.kind)) return f;
        Store.Folder f = new Store.Folder();
        f.id = ConclaveServer.randomId();
        f.ownerId = me.id;
        f.kind = kind;
        f.name = kind.equals("root") ? "My Stuff" : "Trash";
        f.parentId = kind.equals("trash") ? own(call, me, "root").id : null;
        f.time = call.store.nowMicros();
        call.store.folders.put(f.id, f);
        return f;
    }

    /** The shared folder at or above f that the user is a member of, or null. */
    static Store.Folder sharedWith(Store store, Store.Folder f, String userId) {
        for (; f != null; f = f.parentId == null ? null : store.folders.get(f.parentId)) if (f.keys.containsKey(userId)) return f;
        return null;
    }

    static boolean opens(Store store, Store.Folder f, String userId) {
        return f.ownerId.equals(userId) || sharedWith(store, f, userId) != null;
    }

    /** A folder the caller may open: "root", "trash" or an id. */
    static Store.Folder folder(Call call, Store.User me, String id) throws ApiError {
        if (id.equals("root") || id.equals("trash")) return own(call, me, id);
        Store.Folder f = call.store.folders.get(id);
        if (f == null) throw new ApiError(404, "No such folder");
        if (!opens(call.store, f, me.id)) throw new ApiError(403, "This folder is not shared with you");
        return f;
    }

    /** A folder the caller owns and may change (not the root or the trash). */
    static Store.Folder ownFolder(Call call, Store.User me) throws ApiError {
        Store.Folder f = folder(call, me, call.param("id"));
        if (!f.ownerId.equals(me.id) || f.kind != null) throw new ApiError(403, "You cannot change this folder");
        return f;
    }

    /** The folder and all folders below it. */
    static List<Store.Folder> tree(Store store, Store.Folder top) {
        List<Store.Folder> tree = new ArrayList<>();
        tree.add(top);
        for (int i = 0; i < tree.size(); i++) {
            for (Store.Folder f : store.folders.values()) if (tree.get(i).id.equals(f.parentId)) tree.add(f);
        }
        return tree;
    }

    /** {blob key, folder key, channel key} with which the user opens the file, or null when it is not theirs to open. */
    static String[] keysOf(Store store, Store.Content c, String userId) {
        if (c.keys.containsKey(userId)) return new String[] {c.keys.get(userId), "", ""};
        Store.Folder shared = sharedWith(store, store.folders.get(c.folderId), userId);
        if (shared != null && shared.blobKeys.containsKey(c.id)) return new String[] {shared.blobKeys.get(c.id), shared.keys.get(userId), ""};
        for (Map.Entry<String, String> e : c.channelKeys.entrySet()) {
            Store.Channel channel = store.channels.get(e.getKey());
            if (channel != null && channel.keys.containsKey(userId)) return new String[] {e.getValue(), "", channel.keys.get(userId)};
        }
        return null;
    }

    static Store.Content content(Call call, Store.User me, String id) throws ApiError {
        Store.Content c = call.store.contents.get(id);
        if (c == null) throw new ApiError(404, "No such file");
        if (keysOf(call.store, c, me.id) == null) throw new ApiError(403, "This file is not shared with you");
        return c;
    }

    static Store.Content ownContent(Call call, Store.User me) throws ApiError {
        Store.Content c = content(call, me, call.param("id"));
        if (!c.ownerId.equals(me.id)) throw new ApiError(403, "Only its owner can do this");
        return c;
    }

    static boolean complete(byte[][] chunks) {
        for (byte[] chunk : chunks) if (chunk == null) return false;
        return true;
    }

    /** The newest version whose chunks have all arrived, or null. */
    static Store.Version latest(Store.Content c) {
        for (int i = c.versions.size() - 1; i >= 0; i--) if (complete(c.versions.get(i).chunks)) return c.versions.get(i);
        return null;
    }

    static Store.Version version(Store.Content c, String versionId) throws ApiError {
        for (Store.Version v : c.versions) if (v.id.equals(versionId)) return v;
        throw new ApiError(404, "No such version");
    }

    static void act(Call call, Store.Content c, String verb, String subject, String object) throws Exception {
        c.actions.add(new JSONObject().put("time", call.store.nowMicros()).put("verb", verb).put("subject", subject).putOpt("object", object));
    }

    /** {username, userid, firstname, lastname}. */
    static JSONObject person(Call call, String userId) throws Exception {
        Store.User u = call.store.usersById.get(userId);
        return new JSONObject().put("username", u.username).put("userid", u.id).put("firstname", u.firstname).put("lastname", u.lastname);
    }

    static JSONArray people(Call call, Iterable<String> userIds) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : userIds) list.put(person(call, id));
        return list;
    }

    // ------------------------------------------------------------------ listings

    static JSONObject folderJson(Call call, Store.Folder f, String me) throws Exception {
        long size = 0;
        int count = 0;
        for (Store.Content c : call.store.contents.values()) {
            if (f.id.equals(c.folderId) && latest(c) != null) {
                size += latest(c).size;
                count++;
            }
        }
        for (Store.Folder sub : call.store.folders.values()) if (f.id.equals(sub.parentId)) count++;
        Store.Folder shared = sharedWith(call.store, f, me);
        List<String> editors = new ArrayList<>(f.keys.keySet());
        editors.remove(f.ownerId);
        JSONObject o = new JSONObject().put("name", f.name).put("id", f.id).put("timemodified", f.time).put("coll_size", size)
                .put("bodycount", count).put("permanent", f.kind != null).put("acceptscontent", !"trash".equals(f.kind))
                .put("createdbyid", person(call, f.ownerId)).put("editors", people(call, editors))
                .put("coll_key", shared == null ? "" : shared.keys.get(me));
        if (!f.keys.isEmpty()) o.put("shared_coll_id", f.id);
        if (!f.ownerId.equals(me)) o.put("owner_media_cert", call.store.usersById.get(f.ownerId).mediaCert).put("owner_user_id", f.ownerId);
        Store.Folder parent = f.parentId == null ? null : call.store.folders.get(f.parentId);
        if (parent != null && opens(call.store, parent, me)) o.put("parent_id", parent.id).put("parent_name", parent.name);
        return o;
    }

    static JSONObject fileJson(Call call, Store.Content c, String me) throws Exception {
        Store.Version v = latest(c);
        JSONObject o = new JSONObject().put("name", c.name).put("actual_size", v.size).put("orig_size", v.size).put("timemodified", v.time)
                .put("id", c.id).put("mimetype", c.mime).put("owner_user_id", c.ownerId).put("secret", c.secret)
                .put("you_captured", c.capturedBy.contains(me)).put("createdbyid", person(call, c.ownerId));
        Store.Folder parent = call.store.folders.get(c.folderId);
        if (parent != null && opens(call.store, parent, me)) o.put("parent_id", parent.id).put("parent_name", parent.name);
        return o;
    }

    static long timeOf(Object item) {
        return item instanceof Store.Folder ? ((Store.Folder) item).time : latest((Store.Content) item).time;
    }

    static String nameOf(Object item) {
        return item instanceof Store.Folder ? ((Store.Folder) item).name : ((Store.Content) item).name;
    }

    /**
     * GET [?sort=time][&desc=true][&page=n]: a folder ("root", "trash" or an id) with its folders and files (the root
     * also holds the files the caller kept); "allfiles": every file of the caller's outside the trash and every file
     * shared with the caller; "sharedwithme": the folders and files others shared with the caller. Top secret files only
     * in the top secret viewing state.
     */
    private static void collection(Call call) throws Exception {
        Store.Session session = call.requireSession();
        Store.User me = session.user;
        String id = call.param("id");
        List<Object> items = new ArrayList<>();
        JSONObject answer;
        if (id.equals("allfiles") || id.equals("sharedwithme")) {
            boolean all = id.equals("allfiles");
            answer = new JSONObject().put("name", all ? "All Stuff" : "Shared With Me").put("id", id).put("permanent", true);
            for (Store.Folder f : call.store.folders.values()) if (!all && !f.ownerId.equals(me.id) && f.keys.containsKey(me.id)) items.add(f);
            String trash = own(call, me, "trash").id;
            for (Store.Content c : call.store.contents.values()) {
                boolean mine = c.ownerId.equals(me.id);
                if (mine ? all && !trash.equals(c.folderId) : c.keys.containsKey(me.id)) items.add(c);
            }
        } else {
            Store.Folder f = folder(call, me, id);
            answer = folderJson(call, f, me.id);
            for (Store.Folder sub : call.store.folders.values()) if (f.id.equals(sub.parentId)) items.add(sub);
            for (Store.Content c : call.store.contents.values()) {
                if (f.id.equals(c.folderId) || "root".equals(f.kind) && f.ownerId.equals(me.id) && c.capturedBy.contains(me.id)) items.add(c);
            }
        }
        items.removeIf(o -> o instanceof Store.Content
                && (latest((Store.Content) o) == null || ((Store.Content) o).topSecret && !"topSecret".equals(session.viewingState)));
        Comparator<Object> order = call.query.containsKey("sort") ? Comparator.comparingLong(VaultApi::timeOf)
                : Comparator.comparing(o -> nameOf(o).toLowerCase());
        items.sort("true".equals(call.query.get("desc")) ? order.reversed() : order);

        JSONArray body = new JSONArray();
        for (Object item : call.page(items, PAGE_SIZE, answer)) {
            body.put(item instanceof Store.Folder ? folderJson(call, (Store.Folder) item, me.id).put("collection", true)
                    : fileJson(call, (Store.Content) item, me.id));
        }
        call.answer(answer.put("body", body));
    }

    /** GET: the files (and folders) the conversation's messages carry, or those shared into the channel, newest first. */
    private static void conversationContent(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Map<String, JSONObject> items = new LinkedHashMap<>();
        Store.Channel channel = call.store.channels.get(call.param("id"));
        if (channel != null) {
            if (!channel.members.contains(me.id)) throw new ApiError(403, "You are not in this channel");
            for (Store.Content c : call.store.contents.values()) {
                if (c.channelKeys.containsKey(channel.id) && latest(c) != null) items.put(c.id, fileJson(call, c, me.id));
            }
        } else {
            List<Store.Message> messages = new ArrayList<>(MessageApi.memberConversation(call, call.param("id"), me).messages);
            java.util.Collections.reverse(messages);
            for (Store.Message m : messages) {
                Store.Content c = call.store.contents.get(m.body);
                Store.Folder f = call.store.folders.get(m.body);
                if ((m.type.equals("file") || m.type.equals("sent")) && c != null && latest(c) != null && keysOf(call.store, c, me.id) != null) {
                    items.putIfAbsent(c.id, fileJson(call, c, me.id).put("timemodified", m.time).put("from_user_id", m.fromUserId).put("status", "sent"));
                } else if (m.type.equals("folder") && f != null && opens(call.store, f, me.id)) {
                    items.putIfAbsent(f.id, folderJson(call, f, me.id).put("type", "collection").put("timemodified", m.time));
                }
            }
        }
        call.answer(new JSONObject().put("body", new JSONArray(items.values())));
    }

    // ------------------------------------------------------------------ folders

    /** POST {parent_id ("" for the root), name}: a new folder; answers its id. */
    private static void createFolder(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        String parentId = call.json().optString("parent_id");
        Store.Folder parent = folder(call, me, parentId.isEmpty() ? "root" : parentId);
        if ("trash".equals(parent.kind)) throw new ApiError(400, "Folders cannot be made in the trash");
        Store.Folder f = new Store.Folder();
        f.id = ConclaveServer.randomId();
        f.name = call.required("name").trim();
        f.ownerId = me.id;
        f.parentId = parent.id;
        f.time = call.store.nowMicros();
        call.store.folders.put(f.id, f);
        call.answer(new JSONObject().put("id", f.id));
    }

    /** POST {name}: renames the caller's folder. */
    private static void renameFolder(Call call) throws Exception {
        Store.Folder f = ownFolder(call, call.requireSession().user);
        f.name = call.required("name").trim();
        call.answer(new JSONObject().put("id", f.id));
    }

    /** PUT {new_coll_id}: moves the caller's folder into another folder (not into itself). */
    private static void moveFolder(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Folder f = ownFolder(call, me);
        Store.Folder target = folder(call, me, call.required("new_coll_id"));
        if (tree(call.store, f).contains(target)) throw new ApiError(400, "A folder cannot be moved into itself");
        f.parentId = target.id;
        call.answer(new JSONObject().put("id", f.id));
    }

    // ------------------------------------------------------------------ uploads

    /**
     * POST {"file": {blob_key, coll_blob_key?, versionID?, mime, name, size}}: a new file in the folder of the path
     * ("root" or an id), or with versionID a new version of that version's file; answers the version's chunking.
     * With coll_blob_key (a file put into another user's shared folder) blob_key is the folder owner's key.
     */
    private static void postContent(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONObject file = call.json().getJSONObject("file");
        String name = file.optString("name").trim(), blobKey = file.optString("blob_key"), collBlobKey = file.optString("coll_blob_key");
        long size = file.optLong("size", -1);
        if (name.isEmpty() || blobKey.isEmpty() || size < 0) throw new ApiError(400, "A file needs its name, size and key");
        if (me.usedStorage + size > Store.TOTAL_STORAGE) throw new ApiError(402, "Your storage is full.");
        Store.Content c = null;
        String versionOf = file.optString("versionID");
        if (!versionOf.isEmpty()) {
            for (Store.Content each : call.store.contents.values()) for (Store.Version v : each.versions) if (v.id.equals(versionOf)) c = each;
            if (c == null) throw new ApiError(404, "No such version");
            content(call, me, c.id);
        } else {
            Store.Folder f = folder(call, me, call.param("id"));
            if ("trash".equals(f.kind)) throw new ApiError(400, "Files cannot be put into the trash");
            c = new Store.Content();
            c.id = ConclaveServer.randomId();
            c.ownerId = me.id;
            c.folderId = f.id;
            c.name = name;
            c.time = call.store.nowMicros();
            c.keys.put(collBlobKey.isEmpty() ? me.id : f.ownerId, blobKey);
            if (!collBlobKey.isEmpty()) c.keys.put(me.id, collBlobKey);
            call.store.contents.put(c.id, c);
        }
        c.mime = file.optString("mime");
        me.usedStorage += size;
        Store.Version v = new Store.Version();
        v.id = ConclaveServer.randomId();
        v.token = ConclaveServer.randomId();
        v.time = call.store.nowMicros();
        v.size = size;
        v.chunks = new byte[(int) ((size + CHUNK_SIZE - 1) / CHUNK_SIZE)][];
        c.versions.add(v);
        call.answer(chunking(c, v, v.chunks));
    }

    static JSONObject chunking(Store.Content c, Store.Version v, byte[][] chunks) throws Exception {
        return new JSONObject().put("media_id", c.id).put("version_id", v.id).put("chunk_size", CHUNK_SIZE).put("n_chunks", chunks.length);
    }

    /** POST {"thumbnail": {version_id, mime, size}}: the version's thumbnail is coming (none when size is 0). */
    private static void postThumbnail(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Content c = content(call, me, call.param("id"));
        JSONObject thumbnail = call.json().getJSONObject("thumbnail");
        Store.Version v = version(c, thumbnail.getString("version_id"));
        v.thumb = new byte[(int) ((thumbnail.optLong("size") + CHUNK_SIZE - 1) / CHUNK_SIZE)][];
        call.answer(chunking(c, v, v.thumb));
    }

    /** POST raw encrypted bytes: chunk n of the version or of its thumbnail; fileComplete once all have arrived. */
    private static void postChunk(Call call, String kind) throws Exception {
        byte[][] chunks = chunks(call, kind);
        int n = chunkNumber(call, chunks);
        if (call.body.length == 0) throw new ApiError(400, "Empty chunk");
        chunks[n] = call.body;
        call.answer(new JSONObject().put("fileComplete", complete(chunks)));
    }

    private static byte[][] chunks(Call call, String kind) throws Exception {
        Store.Content c = content(call, call.requireSession().user, call.param("id"));
        byte[][] chunks = kind.equals("thumb") ? version(c, call.param("version")).thumb : version(c, call.param("version")).chunks;
        if (chunks == null) throw new ApiError(404, "This version has no thumbnail");
        return chunks;
    }

    private static int chunkNumber(Call call, byte[][] chunks) throws ApiError {
        try {
            int n = Integer.parseInt(call.param("n"));
            if (n >= 0 && n < chunks.length) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new ApiError(404, "No such chunk");
    }

    /** GET: {_links: {chunk: {href}}}, where the stored chunk is fetched. */
    private static void chunkLink(Call call, String kind) throws Exception {
        byte[][] chunks = chunks(call, kind);
        int n = chunkNumber(call, chunks);
        if (chunks[n] == null) throw new ApiError(404, "This chunk has not arrived");
        String href = "http://" + call.server.address() + "/storage/" + kind + "/" + call.param("id") + "/" + call.param("version") + "/" + n
                + "/?token=" + version(call.store.contents.get(call.param("id")), call.param("version")).token;
        call.answer(new JSONObject().put("_links", new JSONObject().put("chunk", new JSONObject().put("href", href))));
    }

    /** GET ?token=: a stored chunk; the storage host takes the version's token in place of a session. */
    private static void chunk(Call call, String kind) throws Exception {
        Store.Content c = call.store.contents.get(call.param("id"));
        if (c == null) throw new ApiError(404, "No such file");
        Store.Version v = version(c, call.param("version"));
        if (!v.token.equals(call.query.get("token"))) throw new ApiError(403, "Bad token");
        byte[][] chunks = kind.equals("thumb") ? v.thumb : v.chunks;
        if (chunks == null) throw new ApiError(404, "This version has no thumbnail");
        byte[] chunk = chunks[chunkNumber(call, chunks)];
        if (chunk == null) throw new ApiError(404, "This chunk has not arrived");
        call.answerBytes(200, "application/octet-stream", chunk);
    }

    // ------------------------------------------------------------------ one file

    /** GET: the (newest or given) version of the file with the caller's keys, who it is shared with and sent to. */
    private static void contentInfo(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Content c = content(call, me, call.param("id"));
        Store.Version v = call.param("version") == null ? latest(c) : version(c, call.param("version"));
        if (v == null || !complete(v.chunks)) throw new ApiError(404, "This file has not been uploaded yet");
        String[] keys = keysOf(call.store, c, me.id);
        JSONObject file = new JSONObject().put("media_id", c.id).put("version_id", v.id).put("blob_key", keys[0])
                .put("chunk_size", CHUNK_SIZE).put("n_chunks", v.chunks.length).put("actual_size", v.size).put("time", v.time)
                .put("filename", c.name).put("mime", c.mime).put("owner_id", c.ownerId).put("createdbyid", person(call, c.ownerId))
                .put("editors", people(call, c.sharedWith)).put("sentTo", people(call, c.sentTo));
        if (!keys[1].isEmpty()) file.put("coll_key", keys[1]);
        if (!keys[2].isEmpty()) file.put("channelKey", keys[2]);
        call.answer(new JSONObject().put("file", file));
    }

    /** PUT one of {filename}, {capture}, {copy: true}, {new_coll_id}, {secret}, {top_secret}. */
    private static void modifyContent(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONObject request = call.json();
        Store.Content c = content(call, me, call.param("id"));
        if (request.has("capture")) {
            if (c.ownerId.equals(me.id)) throw new ApiError(400, "This file is already yours");
            if (request.getBoolean("capture") && c.capturedBy.add(me.id)) act(call, c, "capture", me.id, null);
            if (!request.getBoolean("capture")) c.capturedBy.remove(me.id);
        } else if (request.optBoolean("copy")) {
            if (!c.keys.containsKey(me.id)) throw new ApiError(400, "Only a file of yours or shared with you can be copied");
            Store.Content copy = new Store.Content();
            copy.id = ConclaveServer.randomId();
            copy.ownerId = me.id;
            copy.folderId = own(call, me, "root").id;
            copy.name = c.name;
            copy.mime = c.mime;
            copy.time = call.store.nowMicros();
            copy.keys.put(me.id, c.keys.get(me.id));
            copy.versions.add(latest(c));
            call.store.contents.put(copy.id, copy);
        } else {
            c = ownContent(call, me);
            if (request.has("filename")) {
                c.name = call.required("filename").trim();
            } else if (request.has("new_coll_id")) {
                c.folderId = folder(call, me, request.getString("new_coll_id")).id;
            } else if (request.has("secret")) {
                c.secret = request.getBoolean("secret");
            } else if (request.has("top_secret")) {
                c.topSecret = request.getBoolean("top_secret");
            } else {
                throw new ApiError(400, "Nothing to change");
            }
        }
        call.answer(new JSONObject().put("id", c.id));
    }

    /** GET: {body: [{time, id}]}, the file's uploaded versions. */
    private static void versions(Call call) throws Exception {
        Store.Content c = content(call, call.requireSession().user, call.param("id"));
        JSONArray body = new JSONArray();
        for (Store.Version v : c.versions) if (complete(v.chunks)) body.put(new JSONObject().put("time", v.time).put("id", v.id));
        call.answer(new JSONObject().put("body", body));
    }

    /** GET [?page=n]: what others did with the owner's file (shared, unshared, kept), newest first. */
    private static void actions(Call call) throws Exception {
        Store.Content c = ownContent(call, call.requireSession().user);
        List<JSONObject> actions = new ArrayList<>(c.actions);
        java.util.Collections.reverse(actions);
        JSONObject answer = new JSONObject();
        JSONArray body = new JSONArray();
        for (JSONObject a : call.page(actions, PAGE_SIZE, answer)) {
            JSONObject shown = new JSONObject().put("time", a.get("time")).put("verb", a.get("verb")).put("subject", person(call, a.getString("subject")));
            if (a.has("object")) shown.put("object", person(call, a.getString("object")));
            body.put(shown);
        }
        call.answer(answer.put("body", body));
    }

    // ------------------------------------------------------------------ deleting

    private static long destroy(Call call, Store.User me, Iterable<String> folderIds, Iterable<String> contentIds) throws Exception {
        List<Store.Content> gone = new ArrayList<>();
        for (String id : contentIds) {
            Store.Content c = call.store.contents.get(id);
            if (c == null || !c.ownerId.equals(me.id)) throw new ApiError(404, "No such file of yours: " + id);
            gone.add(c);
        }
        List<Store.Folder> goneFolders = new ArrayList<>();
        for (String id : folderIds) {
            Store.Folder f = call.store.folders.get(id);
            if (f == null || !f.ownerId.equals(me.id) || f.kind != null) throw new ApiError(404, "No such folder of yours: " + id);
            goneFolders.addAll(tree(call.store, f));
        }
        for (Store.Folder f : goneFolders) {
            call.store.folders.remove(f.id);
            for (Store.Content c : call.store.contents.values()) if (f.id.equals(c.folderId)) gone.add(c);
        }
        for (Store.Content c : gone) {
            if (call.store.contents.remove(c.id) == null) continue;
            for (Store.Version v : c.versions) me.usedStorage -= v.size;
        }
        return Math.max(me.usedStorage, 0);
    }

    /** POST {collectionids, contentids}: the caller's folders (with all they hold) and files are deleted for good. */
    private static void destroy(Call call) throws Exception {
        Store.User me = call.self();
        List<String> folders = new ArrayList<>(), files = new ArrayList<>();
        JSONArray ids = call.json().optJSONArray("collectionids");
        for (int i = 0; ids != null && i < ids.length(); i++) folders.add(ids.getString(i));
        ids = call.json().optJSONArray("contentids");
        for (int i = 0; ids != null && i < ids.length(); i++) files.add(ids.getString(i));
        call.answer(new JSONObject().put("usedstorage", destroy(call, me, folders, files)));
    }

    /** DELETE: everything in the caller's trash is deleted for good. */
    private static void emptyTrash(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Folder trash = own(call, me, "trash");
        List<String> folders = new ArrayList<>(), files = new ArrayList<>();
        for (Store.Folder f : call.store.folders.values()) if (trash.id.equals(f.parentId)) folders.add(f.id);
        for (Store.Content c : call.store.contents.values()) if (trash.id.equals(c.folderId)) files.add(c.id);
        call.answer(new JSONObject().put("usedstorage", destroy(call, me, folders, files)));
    }

    // ------------------------------------------------------------------ sharing

    /** POST {collection_ids, user_ids}: the users' media certificates and the caller's keys of the files in the folders. */
    private static void shareInfo(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONArray certs = new JSONArray(), keys = new JSONArray();
        JSONArray users = call.json().getJSONArray("user_ids"), folders = call.json().getJSONArray("collection_ids");
        for (int i = 0; i < users.length(); i++) {
            certs.put(new JSONObject().put("user_id", users.getString(i)).put("cert", call.user(users.getString(i)).mediaCert));
        }
        for (int i = 0; i < folders.length(); i++) {
            for (Store.Folder f : tree(call.store, folder(call, me, folders.getString(i)))) {
                for (Store.Content c : call.store.contents.values()) {
                    if (f.id.equals(c.folderId) && c.keys.containsKey(me.id)) keys.put(new JSONObject().put("id", c.id).put("key", c.keys.get(me.id)));
                }
            }
        }
        call.answer(new JSONObject().put("media_certs", certs).put("content_keys", keys));
    }

    /** POST {entities: {userId: wrapped key}} shares the file with the users; {channelId, mediaKey} with a channel. */
    private static void share(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Content c = content(call, me, call.param("id"));
        JSONObject entities = call.json().optJSONObject("entities");
        if (entities != null) {
            for (Iterator<String> it = entities.keys(); it.hasNext(); ) {
                String userId = call.user(it.next()).id;
                c.keys.put(userId, entities.getString(userId));
                if (c.sharedWith.add(userId)) act(call, c, "share", me.id, userId);
            }
        } else {
            Store.Channel channel = call.store.channels.get(call.required("channelId"));
            if (channel == null || !channel.members.contains(me.id)) throw new ApiError(404, "No such channel of yours");
            c.channelKeys.put(channel.id, call.required("mediaKey"));
        }
        call.answer(new JSONObject().put("id", c.id));
    }

    /** DELETE: the owner takes the file back from the user. */
    private static void unshare(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Content c = ownContent(call, me);
        String userId = call.param("user");
        if (userId.equals(me.id) || c.keys.remove(userId) == null) throw new ApiError(404, "This file is not shared with that user");
        c.sharedWith.remove(userId);
        c.sentTo.remove(userId);
        act(call, c, "unshare", me.id, userId);
        call.answer(new JSONObject().put("id", c.id));
    }

    /** POST {entities: {userId: wrapped key}}: the file is sent to the users; answers what each received. */
    private static void send(Call call) throws Exception {
        Store.Content c = content(call, call.requireSession().user, call.param("id"));
        JSONObject entities = call.json().getJSONObject("entities");
        JSONArray sent = new JSONArray();
        for (Iterator<String> it = entities.keys(); it.hasNext(); ) {
            String userId = call.user(it.next()).id;
            c.keys.put(userId, entities.getString(userId));
            c.sentTo.add(userId);
            sent.put(new JSONObject().put("user_id", userId).put("media_id", c.id));
        }
        call.answer(new JSONObject().put("sent_attachments", sent));
    }

    /**
     * POST {coll_keys: [{coll_key, user_id}], blob_keys: [{blob_key, media_id}]}: members of the folder with their
     * wrapped folder keys, and blob keys of its files wrapped under the folder key.
     */
    private static void shareFolder(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Folder f = folder(call, me, call.param("id"));
        if (f.kind != null) throw new ApiError(400, "This folder cannot be shared");
        JSONArray members = call.json().getJSONArray("coll_keys"), blobs = call.json().getJSONArray("blob_keys");
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.getJSONObject(i);
            f.keys.put(call.user(m.getString("user_id")).id, m.getString("coll_key"));
        }
        for (int i = 0; i < blobs.length(); i++) {
            JSONObject b = blobs.getJSONObject(i);
            f.blobKeys.put(content(call, me, b.getString("media_id")).id, b.getString("blob_key"));
        }
        call.answer(new JSONObject().put("id", f.id));
    }

    /** DELETE: the owner takes the folder back from the member. */
    private static void unshareFolder(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Folder f = ownFolder(call, me);
        if (call.param("user").equals(me.id) || f.keys.remove(call.param("user")) == null) throw new ApiError(404, "This folder is not shared with that user");
        call.answer(new JSONObject().put("id", f.id));
    }
}
