/*
 * Stand-in Conclave server, conversation history endpoints (api/message/GetHistory, UpdateKeys): a conversation is
 * found or created for a participant list, its members' wrapped keys are what the clients upload, and its history is
 * what the relay (MessageRelay) stored, newest page first, each page oldest message first, with the caller's own
 * settings of the conversation (HomeApi) and unsent messages emptied.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class MessageApi {

    static final int PAGE_SIZE = 50;

    static void register(ConclaveServer server) {
        server.route("GET", "/v2/messages/{ids}/history/", MessageApi::history);
        server.route("POST", "/v2/messages/{ids}/updatekeys/", MessageApi::updateKeys);
    }

    static Store.Conversation memberConversation(Call call, String id, Store.User me) throws ApiError {
        Store.Conversation c = call.store.conversations.get(id);
        if (c == null) throw new ApiError(404, "No such conversation");
        if (!c.members.contains(me.id)) throw new ApiError(403, "You are not in this conversation");
        return c;
    }

    /** The conversation of an id, or of a comma-separated participant list (created on first use). */
    private static Store.Conversation conversation(Call call, Store.User me) throws ApiError {
        String ids = call.param("ids");
        if (call.store.conversations.containsKey(ids)) return memberConversation(call, ids, me);
        Set<String> members = new LinkedHashSet<>();
        for (String id : ids.split(",")) {
            String userId = id.trim();
            if (userId.isEmpty()) continue;
            if (!call.store.usersById.containsKey(userId)) throw new ApiError(404, "No such user or conversation: " + userId);
            members.add(userId);
        }
        if (!members.contains(me.id)) throw new ApiError(403, "A conversation must include you");
        if (members.size() < 2) throw new ApiError(400, "A conversation needs another participant");
        Store.Conversation c = call.store.conversationOf(members);
        if (c == null) {
            c = new Store.Conversation();
            c.id = CryptoCore.hex(CryptoCore.randomBytes(32));
            c.members.addAll(members);
            c.timeCreated = call.store.nowMicros();
            call.store.conversations.put(c.id, c);
        }
        return c;
    }

    /** GET [?page=n]: the conversation, the caller's key when uploaded, its members and a page of messages. */
    private static void history(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Conversation c = conversation(call, me);
        int page = call.page();

        JSONObject answer = new JSONObject().put("conversation_id", c.id);
        String key = c.keys.get(me.id);
        answer.put("conversation_initialized", key != null);
        if (key != null) answer.put("convo_key", key).put("time_created", c.timeCreated);

        JSONArray participants = new JSONArray();
        long othersRead = 0;
        for (String id : c.members) {
            Store.User u = call.store.usersById.get(id);
            participants.put(new JSONObject()
                    .put("uid", u.id)
                    .put("username", u.username)
                    .put("media_cert", u.mediaCert)
                    .put("firstname", u.firstname)
                    .put("lastname", u.lastname));
            if (!id.equals(me.id)) othersRead = Math.max(othersRead, c.lastRead.getOrDefault(id, 0L));
        }
        answer.put("participants", participants).put("otherUserReadMsgTime", othersRead);
        ChannelApi.describe(call.store, c.id, answer);
        HomeApi.putSettings(call.store, c.id, me.id, answer);

        int end = Math.max(c.messages.size() - (page - 1) * PAGE_SIZE, 0);
        int start = Math.max(end - PAGE_SIZE, 0);
        List<Store.Message> shown = c.messages.subList(start, end);
        long readBefore = c.lastRead.getOrDefault(me.id, 0L);
        JSONArray body = new JSONArray();
        for (Store.Message m : shown) body.put(message(call.store, m, me, readBefore));
        answer.put("body", body);
        if (start > 0) {
            answer.put("paging", new JSONObject().put("resource", "/v2/messages/" + c.id + "/history/?page=" + (page + 1)));
        }
        if (!shown.isEmpty()) c.lastRead.put(me.id, Math.max(readBefore, shown.get(shown.size() - 1).time));
        call.answer(answer);
    }

    private static JSONObject user(Store store, String userId, boolean withUsername) throws Exception {
        Store.User u = store.usersById.get(userId);
        JSONObject o = new JSONObject().put("uid", userId);
        if (withUsername) o.put("username", u == null ? "" : u.username);
        return o.put("firstname", u == null ? "" : u.firstname).put("lastname", u == null ? "" : u.lastname);
    }

    private static JSONObject message(Store store, Store.Message m, Store.User me, long readBefore) throws Exception {
        JSONObject o = new JSONObject()
                .put("message_id", m.id)
                .put("delivery_id", m.deliveryId)
                .put("from_user", user(store, m.fromUserId, true))
                .put("message_body", m.type.equals("chat") && !store.unsent.contains(m.id) ? m.body : "")
                .put("unshared", store.unsent.contains(m.id))
                .put("time_created", m.time)
                .put("unread", !m.fromUserId.equals(me.id) && m.time > readBefore)
                .put("forceReadReceipt", m.forceRead)
                .put("secret", m.secret)
                .put("topSecret", m.topSecret);
        String attachments = m.type.equals("file") ? "attachments" : m.type.equals("folder") ? "folder_attachments"
                : m.type.equals("sent") ? "sent_attachments" : m.type.equals("event") ? "event_attachments" : null;
        if (attachments != null) o.put(attachments, new JSONArray().put(m.body));
        if (m.forwardFromUserId != null) o.put("forwardFromUser", user(store, m.forwardFromUserId, false));
        return o;
    }

    /** POST {entities: {userId: base64 wrapped key}}: stores each user's conversation key; new users join. */
    private static void updateKeys(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Conversation c = memberConversation(call, call.param("ids"), me);
        JSONObject entities = call.json().optJSONObject("entities");
        if (entities == null || entities.length() == 0) throw new ApiError(400, "Missing entities");
        for (Iterator<String> it = entities.keys(); it.hasNext(); ) {
            String userId = it.next();
            call.user(userId);
            byte[] key = ConclaveServer.decodeBase64(entities.optString(userId, ""));
            if (key == null || key.length == 0) throw new ApiError(400, "Bad key for " + userId);
        }
        for (Iterator<String> it = entities.keys(); it.hasNext(); ) {
            String userId = it.next();
            c.members.add(userId);
            c.keys.put(userId, entities.getString(userId));
        }
        call.answer(new JSONObject().put("conv_id", c.id));
    }
}
