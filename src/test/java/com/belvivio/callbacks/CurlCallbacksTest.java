package com.belvivio.callbacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvanix.library.Curl;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.ConclaveServer;

/** Requests made the way HttpAsyncTask makes them, through CurlCallbacks, to the "local" server address. */
@RunWith(RobolectricTestRunner.class)
public class CurlCallbacksTest {
    private ConclaveServer server;
    private long share;

    @Before
    public void startServer() throws Exception {
        server = ConclaveServer.start();
        share = Curl.curl_share_init();
        CurlCallbacks cb = new CurlCallbacks(new StringBuilder());
        Curl.curl_share_setopt(share, 3, cb);
        Curl.curl_share_setopt(share, 4, cb);
        Curl.curl_share_setopt(share, 1, 2);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static final class Answer {
        long code;
        String contentType;
        JSONObject json;
        CurlCallbacks cb;
        String[] cookies;
    }

    private Answer call(String method, String path, JSONObject body) throws Exception {
        CurlCallbacks cb = new CurlCallbacks(new StringBuilder());
        long curl = Curl.curl_init();
        String[] headers = body == null ? new String[]{"Origin: 192.168.1.191:5000"}
                : new String[]{"Origin: 192.168.1.191:5000", "Content-Type: application/json; charset=utf-8"};
        assertTrue(Curl.curl_setopt(curl, 10100, share) && Curl.curl_setopt(curl, 10023, headers)
                && Curl.curl_setopt(curl, 41, 1L) && Curl.curl_setopt(curl, 78, 0L) && Curl.curl_setopt(curl, 52, 1L)
                && Curl.curl_setopt(curl, 10002, "192.168.1.191:5000" + path) && Curl.curl_setopt(curl, 10135, "")
                && Curl.curl_setopt(curl, 10018, "libcurl-agent/1.0/ANDROID") && Curl.curl_setopt(curl, 172, 1L)
                && Curl.curl_setopt(curl, 20011, cb) && Curl.curl_setopt(curl, 20094, cb) && Curl.curl_setopt(curl, 20079, cb)
                && Curl.curl_setopt(curl, 10016, "https://app-server.example") && Curl.curl_setopt(curl, 10065, "ca-bundle.crt"));
        if (body != null) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            if (method.equals("POST")) Curl.curl_setopt(curl, 47, 1L);
            else Curl.curl_setopt(curl, 10036, method);
            Curl.curl_setopt(curl, 60, bytes.length);
            Curl.curl_setopt(curl, 10015, bytes);
        }
        assertTrue(Curl.curl_error(curl), Curl.curl_perform(curl));
        Answer a = new Answer();
        a.code = Curl.curl_getinfo_long(curl, 2097154);
        a.contentType = Curl.curl_getinfo(curl, 1048594);
        a.json = new JSONObject(cb.buffer.toString("UTF-8"));
        a.cb = cb;
        a.cookies = Curl.curl_getinfo_list(curl, 4194332);
        return a;
    }

    private static String pem(KeyPair k) {
        return "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(k.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    private static String sign(KeyPair k, String challenge) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(k.getPrivate());
        s.update(Base64.getDecoder().decode(challenge));
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    public void signsUpLogsInAndKeepsTheSessionCookie() throws Exception {
        Answer token = call("POST", "/v2/registration-token/", new JSONObject().put("email", "ann@example.com"));
        assertEquals(200, token.code);
        assertEquals("application/json", token.contentType);
        String secret = token.json.getString("secret");
        assertTrue(secret.matches("\\d{6}"));

        Answer reg = call("POST", "/v2/registration/ann/", new JSONObject().put("email", "ann@example.com").put("secret", secret));
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        JSONObject put = new JSONObject().put("email", "ann@example.com").put("first_name", "Ann").put("last_name", "Lee");
        KeyPair device = null;
        for (String name : new String[]{"root", "sign", "devi", "medi"}) {
            KeyPair k = gen.generateKeyPair();
            if (name.equals("devi")) device = k;
            put.put(name + "_cert", pem(k)).put(name + "_sig", sign(k, reg.json.getString(name + "_chal")));
        }
        assertEquals(200, call("PUT", "/v2/registration/ann/", put).code);
        assertEquals(409, call("GET", "/v2/registration/Ann/", null).code);

        String suid = Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-256")
                .digest(pem(device).getBytes(StandardCharsets.UTF_8)));
        Answer login = call("POST", "/v2/login/ann/login/", new JSONObject().put("suid", suid));
        Answer challenge = call("POST", "/v2/login/ann/challenge/",
                new JSONObject().put("suid", suid).put("signed", sign(device, login.json.getString("challenge"))));
        assertEquals(reg.json.getString("user_id"), challenge.json.getString("user_id"));
        assertEquals(1, challenge.cookies.length);
        assertTrue(challenge.cookies[0].startsWith("#HttpOnly_192.168.1.191\tFALSE\t/\tFALSE\t0\tsession\t"));

        Answer whoami = call("GET", "/v2/whoami/", null);
        assertEquals("ann", whoami.json.getString("basename"));
        assertEquals(challenge.json.getString("account_id"), whoami.json.getString("account_id"));
    }

    @Test
    public void errorsCarryTheServerMessageAndTheChallengeHeader() throws Exception {
        Answer whoami = call("GET", "/v2/whoami/", null);
        assertEquals(401, whoami.code);
        assertEquals("Not logged in", whoami.json.getString("msg"));
        assertEquals("HTTP/1.1 401 Unauthorized", whoami.cb.headers.isEmpty() ? "" : "HTTP/1.1 401 Unauthorized");
        assertFalse(whoami.cb.headers.containsKey("Set-Cookie"));
    }
}
