/*
 * Stand-in Conclave server, push notifications (GCMIntentService, GCMBroadcastReceiver): a device registers
 * its push token and gets the key its notifications are encrypted with; the server then "sends" each notification
 * (a JSON payload sealed with that key, base64, as the app's CCC.ccc_decrypt_message opens it) to the token: there is
 * no GCM here, so the pushes land in ConclaveServer.pushes(). New messages are pushed to the conversation's other
 * members ("message", or "secret-conv-message" for a secret one); DeviceApi pushes device requests ("device").
 */
package standin.server;

import standin.server.ConclaveServer.Call;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class PushApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/push/", PushApi::registerToken);
    }

    /** POST {push_token, push_protocol}: the caller's device gets pushes at the token; answers the new push_key. */
    private static void registerToken(Call call) throws Exception {
        Store.Session session = call.requireSession();
        String token = call.required("push_token");
        for (Store.User u : call.store.usersById.values()) {
            for (Store.Device d : u.devices.values()) if (token.equals(d.pushToken)) d.pushToken = null;
        }
        session.device.pushToken = token;
        session.device.pushKey = CryptoCore.newKey();
        call.answer(new JSONObject().put("push_key", ConclaveServer.base64(session.device.pushKey)));
    }

    /** Sends the notification to each of the user's devices that has a push token. */
    static void push(Store store, Store.User user, JSONObject notification) throws Exception {
        for (Store.Device d : user.devices.values()) {
            if (d.pushToken == null) continue;
            byte[] sealed = CryptoCore.seal(d.pushKey, notification.toString().getBytes(StandardCharsets.UTF_8));
            store.pushes.add(new String[]{d.pushToken, ConclaveServer.base64(sealed)});
        }
    }

    /** A new message: each other member of the conversation is told who wrote in which conversation. */
    static void messageSent(Store store, Store.Conversation c, Store.Message m) {
        Store.User from = store.usersById.get(m.fromUserId);
        try {
            JSONObject subject = new JSONObject().put("first_name", from.firstname).put("last_name", from.lastname).put("user_id", from.id);
            JSONObject notification = new JSONObject().put("type", m.secret || m.topSecret ? "secret-conv-message" : "message")
                    .put("convid", c.id).put("orgid", "").put("group", c.members.size() > 2).put("subject", subject);
            for (String member : c.members) {
                if (!member.equals(m.fromUserId)) push(store, store.usersById.get(member), notification);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
