/*
 * Stand-in Conclave server, the user's own settings (api/user/Profile, PhoneNumber, AccountSelection; api/auth/Logout):
 * name and alternate email, a new phone number confirmed with a code sent to it, the note that the keys were saved to a
 * file, the end of the session, and the support page of the drawer's Feedback (web_views.FeedbackForm).
 */
package standin.server;

import standin.server.ConclaveServer.ApiError;
import standin.server.ConclaveServer.Call;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class SettingsApi {

    static void register(ConclaveServer server) {
        server.route("PUT", "/v2/users/{me}/", SettingsApi::profile);
        server.route("POST", "/v2/profile/phone-number/{phone}/", SettingsApi::newPhoneNumber);
        server.route("PUT", "/v2/profile/phone-number/{phone}/", SettingsApi::confirmPhoneNumber);
        server.route("POST", "/v2/key-backup-local/", SettingsApi::localKeyBackup);
        server.route("POST", "/v2/logout/", SettingsApi::logout);
        server.route("GET", "/static/support.html", SettingsApi::support);
    }

    /** PUT {firstname, lastname, alternate_email_address?}: the user's own profile. */
    private static void profile(Call call) throws Exception {
        Store.User user = call.self();
        String firstname = call.required("firstname").trim();
        String lastname = call.required("lastname").trim();
        String email = call.json().optString("alternate_email_address", "").trim();
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Invalid email address");
        user.firstname = firstname;
        user.lastname = lastname;
        Store.Safekeeping kept = call.store.safekeepingOf(user);
        if (!email.isEmpty()) kept.alternateEmail = email;
        call.answer(new JSONObject().put("firstname", firstname).put("lastname", lastname).put("alternate_email_address", kept.alternateEmail));
    }

    /** POST: sends a confirmation code to the new phone number of the user. */
    private static void newPhoneNumber(Call call) throws Exception {
        Store.User user = call.requireSession().user;
        String phone = call.param("phone").trim();
        Store.User holder = call.store.userByAddress("phone", phone);
        if (holder != null && holder != user) throw new ApiError(409, "An account already uses this phone number");
        Store.Safekeeping kept = call.store.safekeepingOf(user);
        kept.pendingPhone = phone;
        kept.phoneSecret = ConclaveServer.secretCode();
        call.store.outbox.add(new String[]{phone, "Your Conclave confirmation code: " + kept.phoneSecret});
        call.answer(new JSONObject().put("sent_to", phone));
    }

    /** PUT {secret}: the code sent to the new number makes it the user's phone number. */
    private static void confirmPhoneNumber(Call call) throws Exception {
        Store.User user = call.requireSession().user;
        Store.Safekeeping kept = call.store.safekeepingOf(user);
        String phone = call.param("phone").trim();
        if (!phone.equals(kept.pendingPhone) || !call.required("secret").trim().equals(kept.phoneSecret)) {
            throw new ApiError(403, "The code is not valid for this phone number");
        }
        user.phone = phone;
        kept.pendingPhone = null;
        kept.phoneSecret = null;
        call.answer(new JSONObject().put("phone_number", phone));
    }

    /** POST: notes that the user saved the keys to a file on the device. */
    private static void localKeyBackup(Call call) throws Exception {
        Store.Safekeeping kept = call.store.safekeepingOf(call.requireSession().user);
        kept.localKeyBackup = true;
        call.answer(new JSONObject().put("key_backup_local", kept.localKeyBackup).put("key_backup", kept.keyBundle != null));
    }

    /** POST: ends the session of the cookie. */
    private static void logout(Call call) throws Exception {
        Store.Session session = call.requireSession();
        call.store.sessions.values().remove(session);
        call.answer(new JSONObject().put("logged_out", session.user.username));
    }

    /** GET ?email=: the support page for the user of the email, whom the answers to feedback and questions go to. */
    private static void support(Call call) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Feedback and Support</title></head><body>"
                + "<h1>Conclave Support</h1><p>Send us your feedback or question: we answer " + call.query.getOrDefault("email", "")
                + ".</p></body></html>\n";
        call.answerBytes(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }
}
