/*
 * Stand-in Conclave server, finding and inviting phone contacts (SMSConversation, UserManager; job J15): which of the
 * phone numbers and email addresses of an address book belong to Conclave users, and invitations by SMS or email
 * (which land in ConclaveServer.outbox(): no SMS or email is sent from here).
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import org.json.JSONArray;
import org.json.JSONObject;

final class AddressBookApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/address-book/", AddressBookApi::addressBook);
        server.route("POST", "/v2/user-invite/", AddressBookApi::invite);
    }

    /**
     * POST {addresses: [{phones: [], emails: []}]}: the addresses of Conclave users among them, each as sent:
     * {phone or email, isContact (the caller has added the user), isYou}.
     */
    private static void addressBook(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONArray found = new JSONArray();
        JSONArray contacts = call.json().getJSONArray("addresses");
        for (int i = 0; i < contacts.length(); i++) {
            for (String kind : new String[]{"phone", "email"}) {
                JSONArray addresses = contacts.getJSONObject(i).optJSONArray(kind + "s");
                for (int j = 0; addresses != null && j < addresses.length(); j++) {
                    Store.User u = call.store.userByAddress(kind, addresses.getString(j));
                    if (u == null) continue;
                    found.put(new JSONObject().put(kind, addresses.getString(j)).put("isYou", u == me)
                            .put("isContact", call.store.contactsOf(me.id).contains(u.id)));
                }
            }
        }
        call.answer(new JSONObject().put("addresses", found));
    }

    /** POST {phone} or {email}: an invitation to Conclave from the caller, "sent" there. */
    private static void invite(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        String email = call.json().optString("email", "").trim();
        String[] address = email.isEmpty() ? new String[]{"phone", call.required("phone").trim()} : new String[]{"email", email};
        if (call.store.userByAddress(address[0], address[1]) != null) throw new ApiError(409, "This is already a Conclave user");
        call.store.outbox.add(new String[]{address[1], me.firstname + " " + me.lastname + " invites you to Conclave."});
        call.answer(new JSONObject().put("sent_to", address[0]));
    }
}
