/*
 * Stand-in Conclave server, contacts and profiles (TabMyContacts, TabAddedMe, UserProfile, the drawer's Invite):
 * a user's profile with their certificates, verifying a contact's root certificate (the verifier's signature of it,
 * checked with the verifier's signing certificate), invitations to join (they land in the outbox) and matching an
 * address book against the accounts' phones and emails.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContactApi {

    static void register(ConclaveServer server) {
        server.route("GET", "/v2/users/{id}/", ContactApi::profile);
        server.route("POST", "/v2/users/{id}/verified-cert/", ContactApi::verify);
        server.route("GET", "/v2/users/{id}/verified-cert/", ContactApi::verification);
        server.route("DELETE", "/v2/users/{id}/verified-cert/", ContactApi::removeVerification);
        server.route("POST", "/v2/user-invite/", ContactApi::invite);
        server.route("POST", "/v2/address-book/", ContactApi::addressBook);
    }

    /** GET: the user's names, certificates, organization and whether the caller has them as a contact; one's own also the addresses. */
    private static void profile(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.User u = call.user(call.param("id"));
        JSONObject o = HomeApi.user(call, u).put("is_ally", call.store.contactsOf(me.id).contains(u.id))
                .put("rootCert", u.rootCert).put("signingCert", u.signingCert).put("mediaCert", u.mediaCert);
        Store.Organization org = u.orgId == null ? null : call.store.organizations.get(u.orgId);
        if (org != null) o.put("orgId", org.id).put("orgName", org.name);
        if (u == me && u.email != null) o.put("email", u.email);
        if (u == me && u.phone != null) o.put("phone_number", u.phone);
        call.answer(o);
    }

    /** POST {rootCert}: the caller's signature (base64) of the user's root certificate, made with the caller's signing key. */
    private static void verify(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        Store.User u = call.user(call.param("id"));
        String signature = call.required("rootCert");
        byte[] signed = ConclaveServer.decodeBase64(signature);
        if (signed == null || !ConclaveServer.verify(me.signingCert, u.rootCert.getBytes(StandardCharsets.UTF_8), signed)) {
            throw new ApiError(400, "This does not verify " + u.username + "'s key");
        }
        call.store.verifications.put(me.id + "\n" + u.id, signature);
        call.answer(new JSONObject().put("id", u.id));
    }

    /** GET: 200 when the caller has verified the user's key, 404 otherwise. */
    private static void verification(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        String signature = call.store.verifications.get(me.id + "\n" + call.user(call.param("id")).id);
        if (signature == null) throw new ApiError(404, "Not verified");
        call.answer(new JSONObject().put("rootCert", signature));
    }

    private static void removeVerification(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        if (call.store.verifications.remove(me.id + "\n" + call.user(call.param("id")).id) == null) throw new ApiError(404, "Not verified");
        call.answer(new JSONObject().put("id", call.param("id")));
    }

    /** POST {email} or {phone}: an invitation to join Conclave from the caller, sent there. */
    private static void invite(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        String[] address = SignupApi.address(call);
        if (call.store.userByAddress(address[0], address[1]) != null) throw new ApiError(409, address[1] + " already has an account");
        call.store.outbox.add(new String[]{address[1], me.firstname + " " + me.lastname + " invites you to join Conclave"});
        call.answer(new JSONObject().put("sent_to", address[1]));
    }

    /** POST {addresses: [{phones, emails}]}: the phones and emails that have an account: isYou, isContact (of the caller). */
    private static void addressBook(Call call) throws Exception {
        Store.User me = call.requireSession().user;
        JSONArray book = call.json().getJSONArray("addresses");
        JSONArray found = new JSONArray();
        for (int i = 0; i < book.length(); i++) {
            for (String kind : new String[]{"phone", "email"}) {
                JSONArray values = book.getJSONObject(i).optJSONArray(kind + "s");
                for (int j = 0; values != null && j < values.length(); j++) {
                    Store.User u = call.store.userByAddress(kind, values.getString(j));
                    if (u == null) continue;
                    found.put(new JSONObject().put(kind, values.getString(j)).put("isYou", u == me)
                            .put("isContact", call.store.contactsOf(me.id).contains(u.id)));
                }
            }
        }
        call.answer(new JSONObject().put("addresses", found));
    }
}
