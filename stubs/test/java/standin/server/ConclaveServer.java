/*
 * Stand-in for the Conclave API server (SessionManager.getServerAddress(): 192.168.1.191:5000 in "local" mode) and its
 * XMPP message relay: one small program on the JDK's com.sun.net.httpserver with in-memory state (Store).
 *
 * Started on a loopback port by the tests and the start harness (ConclaveServer.start(), which sets the system property
 * conclave.server = "127.0.0.1:<port>" that the Curl and XMPP shadows send the app's requests to). Endpoints are
 * registered by SignupApi, AuthApi, MessageApi, HomeApi, ChatApi, BackupApi, SettingsApi, VaultApi, EventApi,
 * DeviceApi, PushApi, ContactApi, OrganizationApi and ChannelApi; the relay is MessageRelay (relay()). Signatures are
 * checked with the crypto of the ccc stand-in (standin.shadows.CryptoCore).
 *
 * Transport rules the app's HttpAsyncTask/CurlCallbacks need:
 * - every answer has a Content-Type; JSON answers exactly "application/json";
 * - errors are {"msg": "..."} with a non-2xx status;
 * - the login sets the cookie "session" (Path=/, value without spaces); endpoints of a logged-in user answer 401 without it;
 * - paging links are server-relative;
 * - challenge-response (sudo) requests (Call.sudo()): without a signed challenge they answer 401 with
 *   "WWW-Authenticate: CryptCR challenge=<base64>"; the app signs it with the session's device key and repeats the request
 *   with "Authorization: CryptCR user=<id>, challenge=<base64>, signature=<base64>". The app reads that header name
 *   case-sensitively, and com.sun.net.httpserver writes header names as "Www-authenticate", so it goes into the Headers'
 *   own map (needs --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED, set for the tests in the pom).
 */
package standin.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import standin.shadows.CryptoCore;

public final class ConclaveServer {

    /** The system property naming the running stand-in server as host:port. */
    public static final String ADDRESS_PROPERTY = "conclave.server";
    public static final String SESSION_COOKIE = "session";

    final Store store = new Store();
    private final MessageRelay relay = new MessageRelay(store);
    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();

    /** The running servers by address (host:port), for the XMPP stand-ins that look up the server of conclave.server. */
    private static final Map<String, ConclaveServer> running = new ConcurrentHashMap<>();

    /** Starts a server on an ephemeral loopback port and points conclave.server at it. */
    public static ConclaveServer start() throws IOException {
        ConclaveServer server = new ConclaveServer();
        running.put(server.address(), server);
        System.setProperty(ADDRESS_PROPERTY, server.address());
        return server;
    }

    /** Runs the server on its own; prints its address (host:port). */
    public static void main(String[] args) throws IOException {
        System.out.println(start().address());
    }

    /** The message relay of the running server that conclave.server names; null when none runs there. */
    public static MessageRelay runningRelay() {
        String address = System.getProperty(ADDRESS_PROPERTY);
        ConclaveServer server = address == null ? null : running.get(address);
        return server == null ? null : server.relay;
    }

    private ConclaveServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "conclave-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        SignupApi.register(this);
        AuthApi.register(this);
        MessageApi.register(this);
        HomeApi.register(this);
        ChatApi.register(this);
        BackupApi.register(this);
        SettingsApi.register(this);
        VaultApi.register(this);
        EventApi.register(this);
        DeviceApi.register(this);
        PushApi.register(this);
        ContactApi.register(this);
        OrganizationApi.register(this);
        ChannelApi.register(this);
        http.start();
    }

    /** host:port of this server. */
    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        running.remove(address());
        http.stop(0);
        executor.shutdownNow();
        if (address().equals(System.getProperty(ADDRESS_PROPERTY))) System.clearProperty(ADDRESS_PROPERTY);
    }

    /** The XMPP message relay of this server. */
    public MessageRelay relay() {
        return relay;
    }

    /** What the server has sent by SMS/email so far, oldest first: {phone or email, text}. */
    public List<String[]> outbox() {
        synchronized (store) {
            return new ArrayList<>(store.outbox);
        }
    }

    /** What the server has pushed so far, oldest first: {push token, base64 encrypted payload}. */
    public List<String[]> pushes() {
        synchronized (store) {
            return new ArrayList<>(store.pushes);
        }
    }

    // ------------------------------------------------------------------ routing

    interface Handler {
        void handle(Call call) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            pattern = Pattern.compile(regex.toString());
        }
    }

    /** Registers an endpoint; {name} in the template matches one path segment, read with call.param(name). */
    void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(this, exchange);
            try {
                Route route = null;
                boolean pathKnown = false;
                for (Route r : routes) {
                    Matcher m = r.pattern.matcher(call.path);
                    if (!m.matches()) continue;
                    pathKnown = true;
                    if (!r.method.equals(call.method)) continue;
                    route = r;
                    for (int i = 0; i < r.names.size(); i++) call.params.put(r.names.get(i), m.group(i + 1));
                    break;
                }
                if (route == null) {
                    throw pathKnown ? new ApiError(405, call.method + " is not allowed on " + call.path)
                            : new ApiError(404, "No such endpoint: " + call.path);
                }
                synchronized (store) {
                    call.session = sessionOf(exchange);
                    route.handler.handle(call);
                }
            } catch (ApiError e) {
                call.fail(e);
            } catch (JSONException e) {
                call.fail(new ApiError(400, "Bad request: " + e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                call.fail(new ApiError(500, "Server error: " + e));
            }
            call.send();
        } finally {
            exchange.close();
        }
    }

    private Store.Session sessionOf(HttpExchange exchange) {
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders == null) return null;
        for (String header : cookieHeaders) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq < 0 || !pair.substring(0, eq).trim().equals(SESSION_COOKIE)) continue;
                Store.Session s = store.sessions.get(pair.substring(eq + 1).trim());
                if (s != null) return s;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ one request and its answer

    /** An error answer: {"msg": message} with the status. */
    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Call {
        final ConclaveServer server;
        final Store store;
        final HttpExchange exchange;
        final String method, path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        Store.Session session;

        private int status = 200;
        private String contentType = "application/json";
        private byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        private JSONObject json;

        Call(ConclaveServer server, HttpExchange exchange) throws IOException {
            this.server = server;
            this.store = server.store;
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;
            }
        }

        String param(String name) {
            return params.get(name);
        }

        /** The request body as a JSON object (400 when it is not one). */
        JSONObject json() throws ApiError {
            if (json == null) {
                try {
                    json = new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new ApiError(400, "The request body must be a JSON object");
                }
            }
            return json;
        }

        /** A non-empty string member of the JSON body (400 when missing or empty). */
        String required(String key) throws ApiError {
            String value = json().optString(key, "");
            if (value.isEmpty()) throw new ApiError(400, "Missing " + key);
            return value;
        }

        /** The logged-in session (401 without a valid session cookie). */
        Store.Session requireSession() throws ApiError {
            if (session == null) throw new ApiError(401, "Not logged in");
            return session;
        }

        /**
         * The session's user, once the request carries this server's challenge signed by the session's device; otherwise
         * 401 with a fresh challenge in WWW-Authenticate.
         */
        Store.User sudo() throws ApiError {
            Store.Session session = requireSession();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("CryptCR ")) {
                Map<String, String> fields = new HashMap<>();
                for (String part : auth.substring(8).split(",")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
                String challenge = fields.getOrDefault("challenge", "");
                byte[] signature = decodeBase64(fields.getOrDefault("signature", ""));
                if (session.user.id.equals(fields.get("user")) && session.user.id.equals(store.sudoChallenges.remove(challenge))
                        && signature != null && verify(session.device.cert, decodeBase64(challenge), signature)) {
                    return session.user;
                }
            }
            String fresh = base64(CryptoCore.randomBytes(32));
            store.sudoChallenges.put(fresh, session.user.id);
            putExactCase(exchange.getResponseHeaders(), "WWW-Authenticate", "CryptCR challenge=" + fresh);
            throw new ApiError(401, "This request needs a signed challenge");
        }

        /** Headers.add would send "Www-authenticate"; its inner map keeps the name as given. */
        @SuppressWarnings("unchecked")
        private static void putExactCase(Headers headers, String name, String value) throws ApiError {
            try {
                Field map = Headers.class.getDeclaredField("map");
                map.setAccessible(true);
                List<String> values = new ArrayList<>();
                values.add(value);
                ((Map<String, List<String>>) map.get(headers)).put(name, values);
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new ApiError(500, "Cannot send " + name + " (run with --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED): " + e);
            }
        }

        /** The logged-in user, who must be the one the path's {me} names. */
        Store.User self() throws ApiError {
            Store.User me = requireSession().user;
            if (!me.id.equals(param("me"))) throw new ApiError(403, "These are another user's");
            return me;
        }

        /** The user of that id (404 when none). */
        Store.User user(String id) throws ApiError {
            Store.User u = store.usersById.get(id);
            if (u == null) throw new ApiError(404, "No such user: " + id);
            return u;
        }

        /** The personal user of that username (404 when none). */
        Store.User userNamed(String username) throws ApiError {
            Store.User u = store.userByName(username);
            if (u == null) throw new ApiError(404, "No such user: " + username);
            return u;
        }

        /** The ?page=n asked for, from 1 (400 when it is not a page number). */
        int page() throws ApiError {
            try {
                int page = Integer.parseInt(query.getOrDefault("page", "1"));
                if (page >= 1) return page;
            } catch (NumberFormatException ignored) {
            }
            throw new ApiError(400, "Bad page");
        }

        /**
         * The asked page of the items, size a page; the answer gets paging.resource: this request's link with the next
         * page, "" on the last page.
         */
        <T> List<T> page(List<T> items, int size, JSONObject answer) throws ApiError, JSONException {
            int page = page();
            int start = Math.min((page - 1) * size, items.size());
            int end = Math.min(start + size, items.size());
            String next = "";
            if (end < items.size()) {
                query.put("page", Integer.toString(page + 1));
                StringBuilder link = new StringBuilder(path);
                for (Map.Entry<String, String> e : query.entrySet()) {
                    link.append(link.length() == path.length() ? "?" : "&").append(e.getKey()).append('=').append(e.getValue());
                }
                next = link.toString();
            }
            answer.put("paging", new JSONObject().put("resource", next));
            return items.subList(start, end);
        }

        void answer(JSONObject object) {
            answer(200, object);
        }

        void answer(int status, JSONObject object) {
            this.status = status;
            this.contentType = "application/json";
            this.answer = object.toString().getBytes(StandardCharsets.UTF_8);
        }

        /** A non-JSON answer (raw bytes with their content type). */
        void answerBytes(int status, String contentType, byte[] bytes) {
            this.status = status;
            this.contentType = contentType;
            this.answer = bytes;
        }

        void fail(ApiError e) {
            JSONObject error = new JSONObject();
            try {
                error.put("msg", e.getMessage());
            } catch (JSONException ignored) {
            }
            answer(e.status, error);
        }

        void send() throws IOException {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) exchange.getResponseBody().write(answer);
        }
    }

    // ------------------------------------------------------------------ sessions and shared helpers

    /** Opens a session for a device of the user and sets the session cookie on the answer. */
    void openSession(Call call, Store.User user, Store.Device device) {
        Store.Session s = new Store.Session();
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(CryptoCore.randomBytes(32));
        s.user = user;
        s.device = device;
        store.sessions.put(token, s);
        call.exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    static String randomId() {
        return java.util.UUID.randomUUID().toString();
    }

    private static final SecureRandom random = new SecureRandom();

    /** A new 6-digit code, as the server sends by SMS or email. */
    static String secretCode() {
        return String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    }

    /** Standard base64 (the app's NO_WRAP); null when it is not base64. */
    static byte[] decodeBase64(String s) {
        try {
            return Base64.getDecoder().decode(s.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** SHA256withECDSA (DER) signature of data by the key of the certificate (PEM text). */
    static boolean verify(String certPem, byte[] data, byte[] signature) {
        return CryptoCore.verify(certPem.getBytes(StandardCharsets.UTF_8), data, signature);
    }
}
