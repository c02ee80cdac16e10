/*
 * Stand-in Conclave server, what the chat screen and its pickers call (Conversation, GroupChatList, Contacts,
 * ConversationInfo): the conversation a session has on screen, who is typing, a message marked read or unsent,
 * the caller's channels, search over users, contacts and channels, and adding or removing a contact.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChatApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/androidcurrentconversation/{id}/", ChatApi::onScreen);
        server.route("DELETE", "/v2/androidcurrentconversation/{id}/", ChatApi::onScreen);
        server.route("POST", "/v2/conversation/{id}/composing/", ChatApi::composing);
        server.route("PUT", "/v2/conversation/{id}/message/{message}/", ChatApi::updateMessage);
        server.route("GET", "/v2/channels/", ChatApi::channels);
        server.route("GET", "/v2/search/", ChatApi::search);
        server.route("POST", "/v2/contacts/", ChatApi::addContact);
        server.route("DELETE", "/v2/contact/{id}/", ChatApi::removeContact);
    }

    /** POST: the session has the conversation on screen; DELETE: it has left it. */
    static void onScreen(Call call) throws Exception {
        Store.Session session = call.requireSession();
        Store.Conversation c = MessageApi.memberConversation(call, call.param("id"), session.user);
        if (call.method.equals("POST")) {
            call.store.onScreen.put(session, c.id);
        } else if (c.id.equals(call.store.onScreen.get(session))) {
            call.store.onScreen.remove(session);
        }
        call.answer(new JSONObject().put("conversationId", c.id));
    }

    /** POST {composing, paused}: whether the caller is typing in the conversation. */
    private static void composing(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Conversation c = MessageApi.memberConversation(call, call.param("id"), me);
        if (call.json().optBoolean("composing") && !call.json().optBoolean("paused")) {
            call.store.composing.add(c.id + "\n" + me.id);
        } else {
            call.store.composing.remove(c.id + "\n" + me.id);
        }
        call.answer(new JSONObject().put("conversationId", c.id));
    }

    /** PUT {read: true}: the caller has read up to the message; {unshare: true}: its sender unsends it. */
    static void updateMessage(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.Conversation c = MessageApi.memberConversation(call, call.param("id"), me);
        Store.Message message = null;
        for (Store.Message m : c.messages) if (m.id.equals(call.param("message"))) message = m;
        if (message == null) throw new ApiError(404, "No such message");
        if (call.json().optBoolean("read")) {
            c.lastRead.put(me.id, Math.max(c.lastRead.getOrDefault(me.id, 0L), message.time));
        } else if (call.json().optBoolean("unshare")) {
            if (!message.fromUserId.equals(me.id)) throw new ApiError(403, "Only its sender can unsend a message");
            call.store.unsent.add(message.id);
        } else {
            throw new ApiError(400, "Nothing to update");
        }
        call.answer(new JSONObject().put("messageId", message.id));
    }

    /**
     * GET [?owned=true] [&broadcast=true] [&limit=n]: the channels the caller is in (or owns), paged like the home list,
     * each with its last post as the home list's rows have theirs.
     */
    private static void channels(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        boolean owned = "true".equals(call.query.get("owned"));
        boolean broadcast = "true".equals(call.query.get("broadcast"));
        int limit = Integer.MAX_VALUE;
        if (call.query.containsKey("limit")) {
            try {
                limit = Integer.parseInt(call.query.get("limit"));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad limit");
            }
        }
        JSONArray body = new JSONArray();
        for (Store.Channel ch : call.store.channels.values()) {
            if (body.length() >= limit) break;
            if (owned ? !ch.ownerId.equals(me.id) : !ch.members.contains(me.id)) continue;
            if (broadcast && !ch.broadcast) continue;
            JSONArray participants = new JSONArray();
            for (String id : ch.members) participants.put(HomeApi.participant(call, id));
            JSONObject o = new JSONObject().put("channelId", ch.id).put("name", ch.name).put("ownerId", ch.ownerId)
                    .put("bodyKey", ch.keys.getOrDefault(me.id, "")).put("participants", participants).put("broadcast", ch.broadcast);
            Store.Conversation c = call.store.conversations.get(ch.id);
            if (!c.messages.isEmpty()) HomeApi.putLast(call.store, c, o);
            body.put(o);
        }
        call.answer(new JSONObject().put("paging", new JSONObject().put("resource", "")).put("body", body));
    }

    /**
     * GET ?p=q (all personal users, also with &t=user), ?o=q (the caller's organization), ?n=q (the caller's contacts) or
     * ?c=q (channels the caller is in or can find): those whose names or username contain q, case-insensitive.
     */
    private static void search(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONArray body = new JSONArray();
        if (call.query.containsKey("c")) {
            String q = call.query.get("c").toLowerCase(Locale.ROOT);
            for (Store.Channel ch : call.store.channels.values()) {
                boolean subscriber = ch.members.contains(me.id);
                if ((subscriber || ch.searchable) && ch.name.toLowerCase(Locale.ROOT).contains(q)) {
                    body.put(new JSONObject().put("id", ch.id).put("name", ch.name).put("subscriber", subscriber).put("broadcast", ch.broadcast));
                }
            }
        } else {
            boolean contactsOnly = call.query.containsKey("n");
            String q = call.query.getOrDefault(contactsOnly ? "n" : call.query.containsKey("o") ? "o" : "p", "").toLowerCase(Locale.ROOT).trim();
            if (q.isEmpty()) throw new ApiError(400, "Missing search");
            for (Store.User u : call.store.usersById.values()) {
                boolean ally = call.store.contactsOf(me.id).contains(u.id);
                String names = (u.username + "\n" + u.firstname + " " + u.lastname).toLowerCase(Locale.ROOT);
                boolean inScope = call.query.containsKey("o") ? me.orgId != null && me.orgId.equals(u.orgId) : u.orgId == null;
                if ((ally || !contactsOnly && inScope) && names.contains(q)) body.put(HomeApi.user(call, u).put("is_ally", ally));
            }
        }
        call.answer(new JSONObject().put("body", body));
    }

    /** POST one of {user_id}, {username}, {email}, {phone}: that user becomes the caller's contact. */
    private static void addContact(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONObject request = call.json();
        Store.User u = request.has("user_id") ? call.store.usersById.get(request.getString("user_id"))
                : request.has("username") ? call.store.userByName(request.getString("username"))
                : request.has("email") ? call.store.userByAddress("email", request.getString("email"))
                : call.store.userByAddress("phone", call.required("phone"));
        if (u == null) throw new ApiError(404, "No such user");
        if (u == me) throw new ApiError(400, "You cannot add yourself");
        call.store.contactsOf(me.id).add(u.id);
        call.answer(new JSONObject().put("id", u.id));
    }

    private static void removeContact(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        if (!call.store.contactsOf(me.id).remove(call.param("id"))) throw new ApiError(404, "Not one of your contacts");
        call.answer(new JSONObject().put("id", call.param("id")));
    }
}
