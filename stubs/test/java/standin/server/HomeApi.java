/*
 * Stand-in Conclave server, the home list (RecentConversations): the caller's active conversations (newest message
 * first, paged, each with the caller's wrapped key, the last message and the caller's own settings), each member's
 * settings of a conversation (important, mute, secret, top secret, name, ...), deleting a conversation from one's list,
 * notification counts, the caller's accounts (personal, and organization ones from OrganizationApi), the viewing state,
 * contacts and profile pictures.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeApi {

    static final int PAGE_SIZE = 20;
    /** The settings a member may change with PUT /v2/conversation/{id}/ (besides unshare). */
    static final List<String> SETTINGS = Arrays.asList("important", "secret", "topSecret", "sendReadReceipts", "showUnsent",
            "forceReadReceipts", "secretMode", "topSecretMode", "mute", "name");

    static void register(ConclaveServer server) {
        server.route("GET", "/v2/active-conversations/", HomeApi::activeConversations);
        server.route("PUT", "/v2/conversation/{id}/", HomeApi::updateConversation);
        server.route("DELETE", "/v2/conversation/{id}/", HomeApi::deleteConversation);
        server.route("GET", "/v2/users/{me}/notifications/", HomeApi::notifications);
        server.route("GET", "/v2/users/{me}/organizations/", HomeApi::organizations);
        server.route("PUT", "/v2/view-state/", HomeApi::viewState);
        server.route("GET", "/v2/contacts/", call -> contacts(call, false));
        server.route("GET", "/v2/contacts/added-me/", call -> contacts(call, true));
        server.route("POST", "/v2/user-avatar/", HomeApi::postAvatar);
        server.route("GET", "/v2/user-avatar/{id}/", HomeApi::avatar);
    }

    static int unread(Store.Conversation c, String userId) {
        long read = c.lastRead.getOrDefault(userId, 0L);
        int count = 0;
        for (Store.Message m : c.messages) if (!m.fromUserId.equals(userId) && m.time > read) count++;
        return count;
    }

    /** The user's unread messages in all their conversations. */
    static int unread(Store store, String userId) {
        int count = 0;
        for (Store.Conversation c : store.conversations.values()) if (c.members.contains(userId)) count += unread(c, userId);
        return count;
    }

    /** The member's own settings of the conversation, added to its JSON (a home list row or the history). */
    static void putSettings(Store store, String conversationId, String userId, JSONObject o) throws Exception {
        JSONObject settings = store.settings(conversationId, userId);
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String name = it.next();
            o.put(name, settings.get(name));
        }
    }

    /** The conversation's last message, added to its row: timeCreated, messageId, messageBody, fromUser, its attachments. */
    static void putLast(Store store, Store.Conversation c, JSONObject o) throws Exception {
        Store.Message last = c.messages.get(c.messages.size() - 1);
        o.put("timeCreated", last.time).put("messageId", last.id)
                .put("messageBody", last.type.equals("chat") && !store.unsent.contains(last.id) ? last.body : "")
                .put("fromUser", new JSONObject().put("userId", last.fromUserId));
        String attachments = last.type.equals("file") ? "attachments" : last.type.equals("folder") ? "folderAttachments"
                : last.type.equals("sent") ? "sentAttachments" : last.type.equals("event") ? "eventAttachments" : null;
        if (attachments != null) o.put(attachments, new JSONArray().put(last.body));
    }

    /** A user as the lists show one: {userId, username, firstName, lastName, mediaCert, avatarUrl?}. */
    static JSONObject participant(Call call, String userId) throws Exception {
        Store.User u = call.store.usersById.get(userId);
        JSONObject o = new JSONObject().put("userId", u.id).put("username", u.username).put("firstName", u.firstname)
                .put("lastName", u.lastname).put("mediaCert", u.mediaCert);
        if (call.store.avatars.containsKey(u.id)) o.put("avatarUrl", avatarUrl(call, u.id));
        return o;
    }

    /** A user as contacts and search show one: {id, username, firstname, lastname, media_cert, avatarUrl?}. */
    static JSONObject user(Call call, Store.User u) throws Exception {
        JSONObject o = new JSONObject().put("id", u.id).put("username", u.username).put("firstname", u.firstname)
                .put("lastname", u.lastname).put("media_cert", u.mediaCert);
        if (call.store.avatars.containsKey(u.id)) o.put("avatarUrl", avatarUrl(call, u.id));
        return o;
    }

    static String avatarUrl(Call call, String userId) {
        return "http://" + call.server.address() + "/v2/user-avatar/" + userId + "/";
    }

    /**
     * GET [?page=n]: the conversations with messages the caller is in, newest message first; one deleted from the list
     * comes back with a newer message; top secret ones only in the top secret viewing state.
     */
    private static void activeConversations(Call call) throws Exception {
        Store.Session session = call.requireSession();
        String me = session.user.id;
        List<Store.Conversation> shown = new ArrayList<>();
        for (Store.Conversation c : call.store.conversations.values()) {
            if (!c.members.contains(me) || c.messages.isEmpty()) continue;
            String key = c.id + "\n" + me;
            if (c.messages.get(c.messages.size() - 1).time <= call.store.deletedAt.getOrDefault(key, 0L)) continue;
            if (call.store.settings(c.id, me).optBoolean("topSecret") && !"topSecret".equals(session.viewingState)) continue;
            shown.add(c);
        }
        shown.sort((a, b) -> Long.compare(b.messages.get(b.messages.size() - 1).time, a.messages.get(a.messages.size() - 1).time));
        JSONObject answer = new JSONObject();
        JSONArray body = new JSONArray();
        for (Store.Conversation c : call.page(shown, PAGE_SIZE, answer)) {
            int unread = unread(c, me);
            JSONArray participants = new JSONArray();
            for (String id : c.members) participants.put(participant(call, id));
            JSONObject o = new JSONObject()
                    .put("conversationId", c.id)
                    .put("unread", unread > 0)
                    .put("unreadCount", unread)
                    .put("bodyKey", c.keys.getOrDefault(me, ""))
                    .put("participants", participants);
            putLast(call.store, c, o);
            ChannelApi.row(call.store, c.id, o);
            putSettings(call.store, c.id, me, o);
            body.put(o);
        }
        call.answer(answer.put("body", body));
    }

    /** PUT one setting of the caller's ({important}, {mute}, {name}, ...), or {unshare: true}: unsends all the caller's messages. */
    private static void updateConversation(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Conversation c = MessageApi.memberConversation(call, call.param("id"), me);
        JSONObject request = call.json();
        if (request.optBoolean("unshare")) {
            for (Store.Message m : c.messages) if (m.fromUserId.equals(me.id)) call.store.unsent.add(m.id);
        } else {
            JSONObject settings = call.store.settings(c.id, me.id);
            boolean changed = false;
            for (String name : SETTINGS) {
                if (!request.has(name)) continue;
                Object value = request.get(name);
                if (name.equals("name") ? !(value instanceof String) : !(value instanceof Boolean)) {
                    throw new ApiError(400, "Bad value for " + name);
                }
                if (name.equals("name") && ((String) value).trim().isEmpty()) {
                    settings.remove(name); // back to the participants' names
                } else {
                    settings.put(name, name.equals("name") ? ((String) value).trim() : value);
                }
                changed = true;
            }
            if (!changed) throw new ApiError(400, "Nothing to update");
        }
        call.answer(new JSONObject().put("conversationId", c.id));
    }

    /** DELETE: the conversation leaves the caller's list (its history stays for the others). */
    private static void deleteConversation(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Conversation c = MessageApi.memberConversation(call, call.param("id"), me);
        call.store.deletedAt.put(c.id + "\n" + me.id, call.store.nowMicros());
        call.answer(new JSONObject().put("conversationId", c.id));
    }

    /** GET: the caller's unread messages, and those of the caller's other accounts (personal or in other organizations). */
    private static void notifications(Call call) throws Exception {
        Store.User me = call.self();
        String base = OrganizationApi.baseId(me);
        int others = base.equals(me.id) ? 0 : unread(call.store, base);
        for (Store.Organization org : call.store.organizations.values()) {
            String account = org.members.get(base);
            if (account != null && !account.equals(me.id)) others += unread(call.store, account);
        }
        call.answer(new JSONObject().put("missedMessages", unread(call.store, me.id)).put("otherOrgsCount", others));
    }

    /** GET: the caller's accounts: the personal one (org id ""), with its unread count, and its organizations' (OrganizationApi). */
    private static void organizations(Call call) throws Exception {
        String base = OrganizationApi.baseId(call.self());
        JSONObject personal = new JSONObject().put("org_name", "").put("org_id", "").put("account_in_org", true)
                .put("org_count", unread(call.store, base));
        call.answer(new JSONObject().put("organizations", OrganizationApi.accounts(call, new JSONArray().put(personal))));
    }

    /** PUT {viewingState}: unclassified, secret or topSecret, kept on the session. */
    private static void viewState(Call call) throws Exception {
        Store.Session session = call.requireSession();
        String state = call.required("viewingState");
        if (!Arrays.asList("unclassified", "secret", "topSecret").contains(state)) throw new ApiError(400, "No such viewing state");
        session.viewingState = state;
        call.answer(new JSONObject().put("viewingState", state));
    }

    /** GET: the caller's contacts; added-me: the users who added the caller (is_contact: whether the caller added them too). */
    private static void contacts(Call call, boolean addedMe) throws Exception {
        Store.User me = call.requireSession().user;
        Set<String> mine = call.store.contactsOf(me.id);
        JSONArray body = new JSONArray();
        for (Store.User u : call.store.usersById.values()) {
            boolean added = mine.contains(u.id);
            if (addedMe ? !call.store.contactsOf(u.id).contains(me.id) : !added) continue;
            body.put(user(call, u).put("is_contact", added));
        }
        call.answer(new JSONObject().put("body", body));
    }

    /** POST raw image bytes: the caller's profile picture; answers its address. */
    private static void postAvatar(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        if (call.body.length == 0) throw new ApiError(400, "No picture");
        call.store.avatars.put(me.id, call.body);
        call.answer(new JSONObject().put("avatarUrl", avatarUrl(call, me.id)));
    }

    private static void avatar(Call call) throws Exception {
        byte[] picture = call.store.avatars.get(call.param("id"));
        if (picture == null) throw new ApiError(404, "No picture");
        call.answerBytes(200, "image/png", picture);
    }
}
