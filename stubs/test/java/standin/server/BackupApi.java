/*
 * Stand-in Conclave server, key and password backups and their recovery (api/user/SecurityQuestions, KeyBundle,
 * KeyRequest, KeyRetrieval, PasswordBackup, PasswordRecovery, DeviceReset; api/device/RecoveryDevice): backups kept
 * per user, recovery codes sent by email (as a link that opens the app) or SMS, answers checked against the stored
 * ones, the recovered device registered once it signs its challenge. Backups, their removal and the device reset are
 * challenge-response (sudo) actions (Call.sudo()).
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.shadows.CryptoCore;

final class BackupApi {

    /** The questions the server offers for backups (the app adds its own "Other..."). */
    private static final String[] SECURITY_QUESTIONS = {
            "What was the name of your first pet?",
            "In which city were your parents married?",
            "What was the make of your first car?",
            "What is the middle name of your oldest sibling?",
            "What was the name of your primary school?",
            "Which street did you grow up on?"};

    static void register(ConclaveServer server) {
        server.route("GET", "/static/security-questions.json", BackupApi::securityQuestions);
        server.route("GET", "/v2/key-bundle/", BackupApi::keyBundleQuestions);
        server.route("POST", "/v2/key-bundle/", BackupApi::backUpKeys);
        server.route("PUT", "/v2/key-bundle/", BackupApi::requestOrRetrieveKeys);
        server.route("DELETE", "/v2/key-bundle/", BackupApi::removeKeyBundle);
        server.route("POST", "/v2/device/{deviceId}/", BackupApi::recoveryDevice);
        server.route("GET", "/v2/password/", BackupApi::passwordBackup);
        server.route("POST", "/v2/password/", BackupApi::backUpPassword);
        server.route("PUT", "/v2/password/", BackupApi::requestPassword);
        server.route("DELETE", "/v2/password/", BackupApi::removePasswordBackup);
        server.route("DELETE", "/v2/users/{me}/devices/", BackupApi::resetDevices);
    }

    private static void securityQuestions(Call call) throws Exception {
        call.answer(new JSONObject().put("questions", new JSONArray(SECURITY_QUESTIONS)));
    }

    // ------------------------------------------------------------------ key backup

    /** POST (sudo) {securityQuestionsAnswers: [{question, answer}] (empty: a backup without questions), keyBundle}. */
    private static void backUpKeys(Call call) throws Exception {
        Store.User user = call.sudo();
        String keyBundle = call.required("keyBundle");
        if (!user.username.equalsIgnoreCase(new JSONObject(keyBundle).optString("username"))) {
            throw new ApiError(400, "The key bundle is not a key file of " + user.username);
        }
        Map<String, String> answers = new HashMap<>();
        JSONArray given = call.json().getJSONArray("securityQuestionsAnswers");
        for (int i = 0; i < given.length(); i++) {
            String question = given.getJSONObject(i).optString("question", "").trim();
            String answer = normalized(given.getJSONObject(i).optString("answer", ""));
            if (question.isEmpty() || answer.isEmpty()) throw new ApiError(400, "Each security question needs a question and an answer");
            answers.put(question, answer);
        }
        Store.Safekeeping kept = call.store.safekeepingOf(user);
        kept.keyBundle = keyBundle;
        kept.keyAnswers.clear();
        kept.keyAnswers.putAll(answers);
        call.answer(new JSONObject().put("securityQuestions", new JSONArray(kept.keyAnswers.keySet())));
    }

    /** DELETE (sudo): removes the key backup, if any. */
    private static void removeKeyBundle(Call call) throws Exception {
        Store.Safekeeping kept = call.store.safekeepingOf(call.sudo());
        boolean removed = kept.keyBundle != null;
        kept.keyBundle = null;
        kept.keyAnswers.clear();
        call.answer(new JSONObject().put("removed", removed));
    }

    /** GET ?username&secret: the questions of the key backup, for the holder of a key recovery code. */
    private static void keyBundleQuestions(Call call) throws Exception {
        Store.User user = recoveringUser(call, call.query.getOrDefault("username", ""), "keys", call.query.get("secret"));
        Store.Safekeeping kept = keyBackupOf(call, user);
        if (kept.keyAnswers.isEmpty()) throw new ApiError(404, "The key backup of " + user.username + " has no security questions");
        call.answer(new JSONObject().put("securityQuestions", new JSONArray(kept.keyAnswers.keySet())));
    }

    /** PUT {email} or {phone}: sends a key recovery code; PUT {username, securityQuestionsAnswers} or {username, secret}: the key backup. */
    private static void requestOrRetrieveKeys(Call call) throws Exception {
        String username = call.json().optString("username", "");
        if (username.isEmpty()) {
            Store.User user = AuthApi.holder(call, SignupApi.address(call));
            keyBackupOf(call, user);
            sendRecoveryCode(call, user, "keys");
            return;
        }
        Store.User user;
        JSONArray given = call.json().optJSONArray("securityQuestionsAnswers");
        if (given == null) {
            user = recoveringUser(call, username, "keys", call.required("secret"));
            call.store.safekeepingOf(user).recoverySecrets.remove("keys");
        } else {
            user = call.userNamed(username);
            Map<String, String> answers = new HashMap<>();
            for (int i = 0; i < given.length(); i++) {
                answers.put(given.getJSONObject(i).optString("question", "").trim(), normalized(given.getJSONObject(i).optString("answer", "")));
            }
            Map<String, String> expected = keyBackupOf(call, user).keyAnswers;
            if (expected.isEmpty() || !expected.equals(answers)) {
                throw new ApiError(403, "The answers do not match the security questions of the key backup");
            }
        }
        String deviceId = ConclaveServer.randomId();
        String challenge = ConclaveServer.base64(CryptoCore.randomBytes(32));
        call.store.recoveryDevices.put(deviceId, new String[]{user.id, challenge});
        call.answer(new JSONObject()
                .put("keyBundle", call.store.safekeepingOf(user).keyBundle)
                .put("deviceId", deviceId)
                .put("deviceChallenge", challenge)
                .put("userId", user.id));
    }

    /** POST {deviceCert, deviceSignature, name}: the device a key retrieval reserved, with its challenge signed by the new device key. */
    private static void recoveryDevice(Call call) throws Exception {
        String[] reserved = call.store.recoveryDevices.get(call.param("deviceId"));
        if (reserved == null) throw new ApiError(404, "No recovery is pending for this device");
        String cert = call.required("deviceCert");
        if (!ConclaveServer.verify(cert, ConclaveServer.decodeBase64(reserved[1]), ConclaveServer.decodeBase64(call.required("deviceSignature")))) {
            throw new ApiError(403, "The device challenge signature does not verify");
        }
        Store.Device device = call.store.usersById.get(reserved[0]).addDevice(call.param("deviceId"), call.json().optString("name", "Recovered device"), cert);
        call.store.recoveryDevices.remove(device.accountId);
        call.answer(new JSONObject().put("account_id", device.accountId));
    }

    // ------------------------------------------------------------------ password backup

    /** POST (sudo) {securityQuestions, securePassword}: the password locked with the answers, which stay on the device. */
    private static void backUpPassword(Call call) throws Exception {
        Store.Safekeeping kept = call.store.safekeepingOf(call.sudo());
        JSONArray questions = call.json().optJSONArray("securityQuestions");
        kept.securePassword = call.required("securePassword");
        kept.passwordQuestions.clear();
        for (int i = 0; questions != null && i < questions.length(); i++) kept.passwordQuestions.add(questions.getString(i));
        call.answer(new JSONObject().put("securityQuestions", new JSONArray(kept.passwordQuestions)));
    }

    /** DELETE (sudo): removes the password backup, if any. */
    private static void removePasswordBackup(Call call) throws Exception {
        Store.Safekeeping kept = call.store.safekeepingOf(call.sudo());
        boolean removed = kept.securePassword != null;
        kept.securePassword = null;
        kept.passwordQuestions.clear();
        call.answer(new JSONObject().put("removed", removed));
    }

    /** PUT {email} or {phone}: sends a password recovery code. */
    private static void requestPassword(Call call) throws Exception {
        sendRecoveryCode(call, AuthApi.holder(call, SignupApi.address(call)), "password");
    }

    /** GET ?username&secret: the locked password and its questions, for the holder of a password recovery code. */
    private static void passwordBackup(Call call) throws Exception {
        Store.User user = recoveringUser(call, call.query.getOrDefault("username", ""), "password", call.query.get("secret"));
        Store.Safekeeping kept = call.store.safekeepingOf(user);
        if (kept.securePassword == null) throw new ApiError(404, "No password backup is stored for " + user.username);
        call.answer(new JSONObject()
                .put("securityQuestions", new JSONArray(kept.passwordQuestions))
                .put("securePassword", kept.securePassword));
    }

    // ------------------------------------------------------------------ devices

    /** DELETE (sudo): removes every device of the user but the one of this session. */
    private static void resetDevices(Call call) throws Exception {
        call.self();
        Store.User user = call.sudo();
        int before = user.devices.size();
        user.devices.keySet().removeIf(id -> !id.equals(call.session.device.accountId));
        call.answer(new JSONObject().put("removed", before - user.devices.size()));
    }

    // ------------------------------------------------------------------ shared

    private static String normalized(String answer) {
        return answer.trim().toLowerCase(Locale.ROOT);
    }

    private static Store.Safekeeping keyBackupOf(Call call, Store.User user) throws ApiError {
        Store.Safekeeping kept = call.store.safekeepingOf(user);
        if (kept.keyBundle == null) throw new ApiError(404, "No key backup is stored for " + user.username);
        return kept;
    }

    /** A new recovery code for what is recovered: by email as a link that opens the app at Login, by SMS as the code. */
    private static void sendRecoveryCode(Call call, Store.User user, String recovering) throws Exception {
        String secret = ConclaveServer.secretCode();
        call.store.safekeepingOf(user).recoverySecrets.put(recovering, secret);
        boolean byEmail = !call.json().optString("email", "").trim().isEmpty();
        if (byEmail) {
            call.store.outbox.add(new String[]{user.email, "Recover your Conclave " + recovering + ": https://app.server.example/recover/?recoverUsername="
                    + user.username + "&recoverSecret=" + secret + (recovering.equals("password") ? "&recoverPassword=true" : "")});
        } else {
            call.store.outbox.add(new String[]{user.phone, "Your Conclave recovery code: " + secret});
        }
        call.answer(new JSONObject().put("sent_to", byEmail ? "email" : "phone"));
    }

    /** The user whose recovery code for what is recovered this is. */
    private static Store.User recoveringUser(Call call, String username, String recovering, String secret) throws ApiError {
        Store.User user = call.userNamed(username);
        String sent = call.store.safekeepingOf(user).recoverySecrets.get(recovering);
        if (sent == null || !sent.equals(secret)) throw new ApiError(403, "The recovery code is not valid");
        return user;
    }
}
