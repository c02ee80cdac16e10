/*
 * Stand-in Conclave server, sign-up endpoints (api/signup/*): registration secrets for a phone or email, username
 * availability, and the two-step registration (ids and challenges, then the certificates with their signatures).
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.Locale;

import org.json.JSONObject;

final class SignupApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/registration-token/", SignupApi::postRegistrationToken);
        server.route("PUT", "/v2/registration-token/", SignupApi::putRegistrationToken);
        server.route("GET", "/v2/registration/{uname}/", SignupApi::getRegistration);
        server.route("POST", "/v2/registration/{uname}/", SignupApi::postRegistration);
        server.route("PUT", "/v2/registration/{uname}/", SignupApi::putRegistration);
    }

    /** {phone} or {email} of the body: {kind, value}. */
    private static String[] address(Call call) throws ApiError {
        String phone = call.json().optString("phone", "").trim();
        if (!phone.isEmpty()) return new String[]{"phone", phone};
        String email = call.json().optString("email", "").trim();
        if (!email.isEmpty()) return new String[]{"email", email};
        throw new ApiError(400, "A phone number or an email address is needed");
    }

    private static String describe(String kind) {
        return kind.equals("phone") ? "phone number" : "email address";
    }

    /** POST {phone} or {email}: a new 6-digit secret for that address, "sent" there and (no SMS/email here) answered. */
    private static void postRegistrationToken(Call call) throws Exception {
        String[] address = address(call);
        if (call.store.userByAddress(address[0], address[1]) != null) {
            throw new ApiError(409, "An account already uses this " + describe(address[0]));
        }
        Store.RegistrationToken token = new Store.RegistrationToken();
        token.kind = address[0];
        token.address = address[1];
        token.secret = String.format(Locale.ROOT, "%06d", ConclaveServer.random.nextInt(1000000));
        call.store.registrationTokens.put(Store.addressKey(address[0], address[1]), token);
        call.store.outbox.add(new String[]{address[1], "Your Conclave registration code: " + token.secret});
        call.answer(new JSONObject().put("secret", token.secret));
    }

    private static Store.RegistrationToken checkSecret(Call call, String[] address) throws ApiError {
        Store.RegistrationToken token = call.store.registrationTokens.get(Store.addressKey(address[0], address[1]));
        String secret = call.json().optString("secret", "").trim();
        if (token == null || !token.secret.equals(secret)) {
            throw new ApiError(403, "The code is not valid for this " + describe(address[0]));
        }
        return token;
    }

    /** PUT {phone, secret}: checks the code the phone received. */
    private static void putRegistrationToken(Call call) throws Exception {
        String phone = call.required("phone").trim();
        Store.RegistrationToken token = checkSecret(call, new String[]{"phone", phone});
        token.validated = true;
        call.answer(new JSONObject().put("phone", phone).put("validated", true));
    }

    /** GET: 200 {available} while no account has the username, 409 once one has. */
    private static void getRegistration(Call call) throws Exception {
        String username = call.param("uname");
        if (call.store.userByName(username) != null) throw new ApiError(409, "The username " + username + " is taken");
        call.answer(new JSONObject().put("available", true));
    }

    /** POST {phone|email, secret}: reserves ids for the new user and its 4 certificates, with a challenge for each. */
    private static void postRegistration(Call call) throws Exception {
        String username = call.param("uname");
        String[] address = address(call);
        checkSecret(call, address);
        if (call.store.userByName(username) != null) throw new ApiError(409, "The username " + username + " is taken");
        if (call.store.userByAddress(address[0], address[1]) != null) {
            throw new ApiError(409, "An account already uses this " + describe(address[0]));
        }
        Store.PendingRegistration p = new Store.PendingRegistration();
        p.username = username;
        p.addressKey = Store.addressKey(address[0], address[1]);
        p.userId = ConclaveServer.randomId();
        p.rootId = ConclaveServer.randomId();
        p.signId = ConclaveServer.randomId();
        p.deviceId = ConclaveServer.randomId();
        p.mediaId = ConclaveServer.randomId();
        p.rootChallenge = ConclaveServer.randomBytes(32);
        p.signChallenge = ConclaveServer.randomBytes(32);
        p.deviceChallenge = ConclaveServer.randomBytes(32);
        p.mediaChallenge = ConclaveServer.randomBytes(32);
        call.store.pendingRegistrations.put(username.toLowerCase(Locale.ROOT), p);
        call.answer(new JSONObject()
                .put("username", username)
                .put("user_id", p.userId)
                .put("root_id", p.rootId)
                .put("sign_id", p.signId)
                .put("devi_id", p.deviceId)
                .put("medi_id", p.mediaId)
                .put("root_chal", ConclaveServer.base64(p.rootChallenge))
                .put("sign_chal", ConclaveServer.base64(p.signChallenge))
                .put("devi_chal", ConclaveServer.base64(p.deviceChallenge))
                .put("medi_chal", ConclaveServer.base64(p.mediaChallenge)));
    }

    private static String signedCert(Call call, String name, byte[] challenge) throws ApiError {
        String cert = call.required(name + "_cert");
        if (ConclaveServer.publicKey(cert) == null) throw new ApiError(400, "The " + name + " certificate is not an EC public key");
        byte[] signature = ConclaveServer.decodeBase64(call.required(name + "_sig"));
        if (!ConclaveServer.verify(cert, challenge, signature)) {
            throw new ApiError(403, "The " + name + " signature does not verify");
        }
        return cert;
    }

    /** PUT {phone|email, first_name, last_name, *_cert, *_sig}: checks the 4 signatures and creates the account. */
    private static void putRegistration(Call call) throws Exception {
        String username = call.param("uname");
        Store.PendingRegistration p = call.store.pendingRegistrations.get(username.toLowerCase(Locale.ROOT));
        if (p == null) throw new ApiError(404, "No registration of " + username + " is in progress");
        String[] address = address(call);
        if (!p.addressKey.equals(Store.addressKey(address[0], address[1]))) {
            throw new ApiError(403, "The registration of " + username + " was started for another " + describe(address[0]));
        }
        if (call.store.userByName(username) != null) throw new ApiError(409, "The username " + username + " is taken");

        Store.User user = new Store.User();
        user.rootCert = signedCert(call, "root", p.rootChallenge);
        user.signCert = signedCert(call, "sign", p.signChallenge);
        user.mediaCert = signedCert(call, "medi", p.mediaChallenge);
        String deviceCert = signedCert(call, "devi", p.deviceChallenge);
        user.id = p.userId;
        user.username = p.username;
        user.firstname = call.json().optString("first_name", "");
        user.lastname = call.json().optString("last_name", "");
        if (address[0].equals("phone")) user.phone = address[1];
        else user.email = address[1];
        user.rootId = p.rootId;
        user.signId = p.signId;
        user.mediaId = p.mediaId;

        Store.Device device = new Store.Device();
        device.accountId = p.deviceId;
        device.name = "Device 1";
        device.cert = deviceCert;
        device.suid = ConclaveServer.sha256Base64(deviceCert);
        user.devices.put(device.accountId, device);

        call.store.usersById.put(user.id, user);
        call.store.pendingRegistrations.remove(username.toLowerCase(Locale.ROOT));
        call.store.registrationTokens.remove(p.addressKey);
        call.answer(new JSONObject().put("username", user.username).put("user_id", user.id));
    }
}
