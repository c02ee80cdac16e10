/*
 * Stand-in for the Conclave XMPP server (Openfire at SessionManager.getServerDomain():getXMPPPort()) as far as the app's
 * messages go: a relay that the NativeJingleClient shadow drives in place of the network. A client logs in with
 * the token of POST /v2/auth_token/, connects a Listener, and sends stanzas to a conversation; the relay stores each
 * one in the conversation's history (read back by GET /v2/messages/{id}/history/) and hands it to the conversation's
 * connected members, the sender too (as a chat room does: the sender's copy confirms the delivery).
 *
 * Java API (all methods thread-safe):
 *   boolean connect(String userId, String token, Listener listener)
 *       - the XMPP login: true when the server issued token to userId; one listener per user (a new one replaces it)
 *   void disconnect(String userId)                     - logs the user out; nothing more is delivered to it
 *   String send(String fromUserId, String conversationId, Map<String, String> stanza)
 *       - conversationId: the conversation's id (a JID "<id>@conference.<domain>" is taken as its id); the sender must be
 *         connected and a member. Returns the server's message id, or null when refused.
 *       - stanza keys: "type": "chat" (default; "body" = the base64 encrypted message), "file" / "sent" / "folder" /
 *         "event" ("body" = the content, folder or event id); "body" (required); "id": the client's message
 *         (delivery confirmation) id; "nickname"; "forwardedFrom": the original sender's user id (or JID) of a
 *         forwarded message; "forceRead", "secret", "topSecret": "true"/"false".
 *   interface Listener { void deliver(String conversationId, String fromUserId, Map<String, String> stanza); }
 *       - called on the sender's thread, after send has stored the message, for each connected member; the stanza
 *         is the sent one plus "messageId" (server id), "timestamp" (microseconds since the epoch, the app's unit),
 *         "from" (sender's user id) and "conversationId".
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.shadows.CryptoCore;

public final class MessageRelay {

    public interface Listener {
        void deliver(String conversationId, String fromUserId, Map<String, String> stanza);
    }

    static final Set<String> TYPES = new HashSet<>(Arrays.asList("chat", "file", "sent", "folder", "event"));

    private final Store store;
    private final Map<String, Set<String>> tokens = new HashMap<>();
    private final Map<String, Listener> listeners = new HashMap<>();

    MessageRelay(Store store) {
        this.store = store;
    }

    /** A new relay login token for the user (POST /v2/auth_token/). */
    String issueToken(String userId) {
        synchronized (store) {
            String token = ConclaveServer.base64(CryptoCore.randomBytes(24));
            tokens.computeIfAbsent(userId, k -> new HashSet<>()).add(token);
            return token;
        }
    }

    public boolean connect(String userId, String token, Listener listener) {
        synchronized (store) {
            Set<String> issued = tokens.get(userId);
            if (issued == null || !issued.contains(token)) return false;
            listeners.put(userId, listener);
            return true;
        }
    }

    public void disconnect(String userId) {
        synchronized (store) {
            listeners.remove(userId);
        }
    }

    public String send(String fromUserId, String conversationId, Map<String, String> stanza) {
        String id = conversationId == null ? "" : conversationId.split("@")[0];
        Map<String, String> delivered;
        List<Listener> targets = new ArrayList<>();
        Store.Message m = new Store.Message();
        synchronized (store) {
            Store.Conversation c = store.conversations.get(id);
            String type = stanza.getOrDefault("type", "chat");
            String body = stanza.get("body");
            if (!listeners.containsKey(fromUserId) || c == null || !c.members.contains(fromUserId)
                    || !TYPES.contains(type) || body == null || body.isEmpty()) {
                return null;
            }
            m.id = ConclaveServer.randomId();
            String clientId = stanza.get("id");
            m.deliveryId = clientId == null || clientId.isEmpty() ? m.id : clientId;
            m.fromUserId = fromUserId;
            m.type = type;
            m.body = body;
            String forwarded = stanza.get("forwardedFrom");
            m.forwardFromUserId = forwarded == null || forwarded.isEmpty() ? null : forwarded.split("@")[0];
            m.forceRead = Boolean.parseBoolean(stanza.get("forceRead"));
            m.secret = Boolean.parseBoolean(stanza.get("secret"));
            m.topSecret = Boolean.parseBoolean(stanza.get("topSecret"));
            m.time = store.nowMicros();
            c.messages.add(m);
            c.lastRead.put(fromUserId, m.time);
            PushApi.messageSent(store, c, m);

            delivered = new LinkedHashMap<>(stanza);
            delivered.put("type", type);
            delivered.put("id", m.deliveryId);
            delivered.put("messageId", m.id);
            delivered.put("timestamp", Long.toString(m.time));
            delivered.put("from", fromUserId);
            delivered.put("conversationId", id);
            for (String member : c.members) {
                Listener l = listeners.get(member);
                if (l != null) targets.add(l); // a room reflects each message to all its occupants, the sender too
            }
        }
        for (Listener l : targets) l.deliver(id, fromUserId, new LinkedHashMap<>(delivered));
        return m.id;
    }
}
