/*
 * Stand-in Conclave server, sign-up endpoints (api/signup/*): registration secrets for a phone or email, username
 * availability, the two-step registration (ids and challenges, then the certificates with their signatures), and the
 * terms of service page the sign-up and organization forms link to.
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class SignupApi {

    static void register(ConclaveServer server) {
        server.route("POST", "/v2/registration-token/", SignupApi::postRegistrationToken);
        server.route("PUT", "/v2/registration-token/", SignupApi::putRegistrationToken);
        server.route("GET", "/v2/registration/{uname}/", SignupApi::getRegistration);
        server.route("POST", "/v2/registration/{uname}/", SignupApi::postRegistration);
        server.route("PUT", "/v2/registration/{uname}/", SignupApi::putRegistration);
        server.route("GET", "/static/terms-of-service.html", SignupApi::termsOfService);
    }

    /** The terms of service page (web_views.TermsOfService shows it). */
    private static final String TERMS_OF_SERVICE = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Terms of Service</title></head>"
            + "<body><h1>Conclave Terms of Service</h1>"
            + "<p>These terms apply to personal and business accounts on this Conclave server.</p>"
            + "<ol><li>Your messages and files are encrypted on your devices; the server stores them encrypted and cannot read them.</li>"
            + "<li>You keep your keys: without a backup of your keys or your password, lost data cannot be recovered.</li>"
            + "<li>Do not use Conclave to break the law or to harm others; accounts that do may be closed.</li>"
            + "<li>Organization administrators manage the members, devices and storage of their organization.</li>"
            + "<li>The service is provided as is, without warranty.</li></ol></body></html>\n";

    /** GET: the terms of service as an HTML page. */
    private static void termsOfService(Call call) {
        call.answerBytes(200, "text/html; charset=utf-8", TERMS_OF_SERVICE.getBytes(StandardCharsets.UTF_8));
    }

    /** {phone} or {email} of the body: {kind, value}. */
    static String[] address(Call call) throws ApiError {
        String phone = call.json().optString("phone", "").trim();
        if (!phone.isEmpty()) return new String[]{"phone", phone};
        String email = call.json().optString("email", "").trim();
        if (!email.isEmpty()) return new String[]{"email", email};
        throw new ApiError(400, "A phone number or an email address is needed");
    }

    static String describe(String kind) {
        return kind.equals("phone") ? "phone number" : "email address";
    }

    /** POST {phone} or {email}: a new 6-digit secret for that address, "sent" there and (no SMS/email here) answered. */
    private static void postRegistrationToken(Call call) throws Exception {
        String[] address = address(call);
        if (call.store.userByAddress(address[0], address[1]) != null) {
            throw new ApiError(409, "An account already uses this " + describe(address[0]));
        }
        String secret = ConclaveServer.secretCode();
        call.store.registrationSecrets.put(Store.addressKey(address[0], address[1]), secret);
        call.store.outbox.add(new String[]{address[1], "Your Conclave registration code: " + secret});
        call.answer(new JSONObject().put("secret", secret));
    }

    private static void checkSecret(Call call, String[] address) throws ApiError {
        String secret = call.store.registrationSecrets.get(Store.addressKey(address[0], address[1]));
        if (secret == null || !secret.equals(call.json().optString("secret", "").trim())) {
            throw new ApiError(403, "The code is not valid for this " + describe(address[0]));
        }
    }

    /** PUT {phone, secret}: checks the code the phone received. */
    private static void putRegistrationToken(Call call) throws Exception {
        String phone = call.required("phone").trim();
        checkSecret(call, new String[]{"phone", phone});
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
        Store.PendingRegistration p = pending(username, Store.addressKey(address[0], address[1]));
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

    /** A registration in progress: ids for the new user and its 4 certificates, with a challenge for each. */
    static Store.PendingRegistration pending(String username, String addressKey) {
        Store.PendingRegistration p = new Store.PendingRegistration();
        p.username = username;
        p.addressKey = addressKey;
        p.userId = ConclaveServer.randomId();
        p.rootId = ConclaveServer.randomId();
        p.signId = ConclaveServer.randomId();
        p.deviceId = ConclaveServer.randomId();
        p.mediaId = ConclaveServer.randomId();
        p.rootChallenge = CryptoCore.randomBytes(32);
        p.signChallenge = CryptoCore.randomBytes(32);
        p.deviceChallenge = CryptoCore.randomBytes(32);
        p.mediaChallenge = CryptoCore.randomBytes(32);
        return p;
    }

    static String signedCert(Call call, String name, byte[] challenge) throws ApiError {
        String cert = call.required(name + "_cert");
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
        user.signingCert = signedCert(call, "sign", p.signChallenge);
        user.mediaCert = signedCert(call, "medi", p.mediaChallenge);
        String deviceCert = signedCert(call, "devi", p.deviceChallenge);
        user.id = p.userId;
        user.username = p.username;
        user.firstname = call.json().optString("first_name", "");
        user.lastname = call.json().optString("last_name", "");
        if (address[0].equals("phone")) user.phone = address[1];
        else user.email = address[1];

        user.addDevice(p.deviceId, "Device 1", deviceCert);

        call.store.usersById.put(user.id, user);
        call.store.pendingRegistrations.remove(username.toLowerCase(Locale.ROOT));
        call.store.registrationSecrets.remove(p.addressKey);
        call.answer(new JSONObject().put("username", user.username).put("user_id", user.id));
    }
}
