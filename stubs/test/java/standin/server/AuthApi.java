/*
 * Stand-in Conclave server, login and session endpoints (api/auth/*, api/auth_token/*): the device-key login
 * (challenge, then its signature checked with the device certificate; sets the session cookie), whoami, the username
 * reminder and the XMPP relay's login token.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class AuthApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/login/{uname}/login/", AuthApi::login);
        server.route("POST", "/v2/login/{uname}/challenge/", AuthApi::challenge);
        server.route("GET", "/v2/whoami/", AuthApi::whoami);
        server.route("PUT", "/v2/whoami/", AuthApi::whoami);
        server.route("POST", "/v2/forgot-username/", AuthApi::forgotUsername);
        server.route("POST", "/v2/auth_token/", AuthApi::authToken);
    }

    private static Store.User loginUser(Call call) throws ApiError {
        if (!call.json().optString("orgid", "").isEmpty()) {
            return OrganizationApi.account(call, call.json().optString("orgid"), call.param("uname"));
        }
        return call.userNamed(call.param("uname"));
    }

    private static Store.Device loginDevice(Call call, Store.User user) throws ApiError {
        Store.Device device = user.deviceBySuid(call.required("suid"));
        if (device == null) throw new ApiError(403, "This device is not one of " + user.username + "'s devices");
        return device;
    }

    /** POST {suid, orgid?}: a fresh challenge for that device of the user. */
    private static void login(Call call) throws Exception {
        Store.User user = loginUser(call);
        Store.Device device = loginDevice(call, user);
        byte[] challenge = CryptoCore.randomBytes(32);
        call.store.loginChallenges.put(user.id + "\n" + device.suid, challenge);
        call.answer(new JSONObject().put("challenge", ConclaveServer.base64(challenge)));
    }

    /** POST {signed, suid, orgid?}: the challenge signed by the device key; opens the session. */
    private static void challenge(Call call) throws Exception {
        Store.User user = loginUser(call);
        Store.Device device = loginDevice(call, user);
        byte[] challenge = call.store.loginChallenges.remove(user.id + "\n" + device.suid);
        if (challenge == null) throw new ApiError(401, "No login challenge is pending for this device");
        byte[] signed = ConclaveServer.decodeBase64(call.required("signed"));
        if (!ConclaveServer.verify(device.cert, challenge, signed)) {
            throw new ApiError(401, "The challenge signature does not verify");
        }
        call.server.openSession(call, user, device);
        JSONObject answer = new JSONObject()
                .put("username", user.username)
                .put("user_id", user.id)
                .put("account_name", device.name)
                .put("account_id", device.accountId)
                .put("firstname", user.firstname)
                .put("lastname", user.lastname)
                .put("usedstorage", user.usedStorage)
                .put("totalstorage", Store.TOTAL_STORAGE);
        if (user.email != null) answer.put("email", user.email);
        call.answer(organization(call, user, answer));
    }

    /** GET, or PUT {viewingState} (kept on the session): the logged-in user and device. */
    private static void whoami(Call call) throws Exception {
        Store.Session session = call.requireSession();
        if (call.method.equals("PUT")) session.viewingState = call.json().optString("viewingState", "");
        Store.User user = session.user;
        call.answer(organization(call, user, new JSONObject()
                .put("id", user.id)
                .put("account_id", session.device.accountId)
                .put("basename", user.username)
                .put("firstname", user.firstname)
                .put("lastname", user.lastname)
                .put("totalstorage", Store.TOTAL_STORAGE)
                .put("usedstorage", user.usedStorage)));
    }

    /** The answer, with orgid and orgname for an organization account. */
    private static JSONObject organization(Call call, Store.User user, JSONObject answer) throws Exception {
        Store.Organization org = user.orgId == null ? null : call.store.organizations.get(user.orgId);
        return org == null ? answer : answer.put("orgid", org.id).put("orgname", org.name);
    }

    /** The account of the address (SignupApi.address: {kind, value}); 404 when none. */
    static Store.User holder(Call call, String[] address) throws ApiError {
        Store.User user = call.store.userByAddress(address[0], address[1]);
        if (user == null) throw new ApiError(404, "No account uses this " + SignupApi.describe(address[0]));
        return user;
    }

    /** POST {email} or {phone}: "sends" the username of the account with that address. */
    private static void forgotUsername(Call call) throws Exception {
        String[] address = SignupApi.address(call);
        Store.User user = holder(call, address);
        call.store.outbox.add(new String[]{address[1], "Your Conclave username: " + user.username});
        call.answer(new JSONObject().put("sent_to", address[0]));
    }

    /** POST: a token the logged-in user's XMPP client logs in to the relay with. */
    private static void authToken(Call call) throws Exception {
        Store.Session session = call.requireSession();
        call.answer(new JSONObject().put("auth_token", call.server.relay().issueToken(session.user.id)));
    }
}
