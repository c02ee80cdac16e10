/*
 * Stand-in for the native libcurl that com.torvanix.library.Curl binds (libcurl.so, not to be had): a Robolectric shadow
 * doing the transfers with HttpURLConnection, for the options, info codes and callbacks that
 * com.belvivio.http_methods.HttpAsyncTask and com.belvivio.callbacks.CurlCallbacks use.
 *
 * - Handles are numbers; a share handle that shares CURL_LOCK_DATA_COOKIE holds one cookie jar for all easy handles
 *   attached to it (CURLOPT_SHARE), as libcurl does. CURLOPT_COOKIELIST "" enables a handle's own jar otherwise.
 *   The jar keeps the name, value, host, path and HttpOnly of a cookie (the stand-in server sets no other attribute).
 * - The "local" server address 192.168.1.191:5000 is never contacted: such URLs go to the stand-in server named by the
 *   system property conclave.server (host:port); without it the transfer fails. Other 192.168.1.191 ports fail too.
 *   Cookies keep the host the app named, so the jar behaves as libcurl's would for the app's URLs.
 * - A header line "Name:" removes a header libcurl would add itself; HttpURLConnection can only send it empty.
 * - No TLS options are applied (the stand-in server is plain HTTP); CURLINFO_CERTINFO has no chain to give (null).
 * - Redirects are not followed (CURLOPT_FOLLOWLOCATION is accepted; the stand-in server sends none).
 */
package standin.shadows;

import com.torvanix.library.Curl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import standin.server.ConclaveServer;

@Implements(Curl.class)
public class ShadowCurl {

    /** The "local" server address of SessionManager, replaced by the stand-in server's. */
    private static final String LOCAL_HOST = "192.168.1.191";
    private static final int LOCAL_PORT = 5000;

    // CURLcode values this stand-in reports
    static final int CURLE_OK = 0, CURLE_UNSUPPORTED_PROTOCOL = 1, CURLE_URL_MALFORMAT = 3, CURLE_COULDNT_RESOLVE_HOST = 6,
            CURLE_COULDNT_CONNECT = 7, CURLE_WRITE_ERROR = 23, CURLE_OPERATION_TIMEDOUT = 28,
            CURLE_ABORTED_BY_CALLBACK = 42, CURLE_BAD_FUNCTION_ARGUMENT = 43, CURLE_RECV_ERROR = 56;
    static final int CURL_LOCK_DATA_COOKIE = 2, CURL_LOCK_ACCESS_SHARED = 1, CURL_LOCK_ACCESS_SINGLE = 2;

    static {
        // libcurl sends every header it is given (Origin included); HttpURLConnection only when this is set
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Share> shares = new ConcurrentHashMap<>();
    private static final Map<Long, Easy> handles = new ConcurrentHashMap<>();

    /** A fresh app process starts with empty cookie jars. */
    @Resetter
    public static void reset() {
        for (Share share : shares.values()) share.jar.clear();
        for (Easy easy : handles.values()) if (easy.ownJar != null) easy.ownJar.clear();
    }

    // ------------------------------------------------------------------ share handles

    static final class Share {
        final java.util.Set<Integer> shared = ConcurrentHashMap.newKeySet();
        final CookieJar jar = new CookieJar();
        volatile Curl.AbstractCallbacks lock, unlock;

        boolean sharesCookies() {
            return shared.contains(CURL_LOCK_DATA_COOKIE);
        }
    }

    @Implementation
    protected static long curl_share_init() {
        long id = nextHandle.getAndIncrement();
        shares.put(id, new Share());
        return id;
    }

    @Implementation
    protected static int curl_share_setopt(long share, int option, Curl.AbstractCallbacks callbacks) {
        Share s = shares.get(share);
        if (s == null) return 3; // CURLSHE_INVALID
        if (option == 3) s.lock = callbacks; // CURLSHOPT_LOCKFUNC
        else if (option == 4) s.unlock = callbacks; // CURLSHOPT_UNLOCKFUNC
        else return 1; // CURLSHE_BAD_OPTION
        return 0;
    }

    @Implementation
    protected static int curl_share_setopt(long share, int option, int value) {
        Share s = shares.get(share);
        if (s == null) return 3;
        // Any data kind is accepted and stored, but only CURL_LOCK_DATA_COOKIE has an effect here.
        // libcurl rejects kinds it does not know, and for the kinds it does know it really shares
        // data such as the DNS cache or connections.
        if (option == 1) s.shared.add(value); // CURLSHOPT_SHARE
        else if (option == 2) s.shared.remove(value); // CURLSHOPT_UNSHARE
        else return 1;
        return 0;
    }

    // ------------------------------------------------------------------ easy handles

    static final class Easy {
        Share share;
        String url, userAgent, referer, customRequest, cookie;
        String[] headers = new String[0];
        boolean verbose, noProgress = true, post;
        long connectTimeoutSeconds, postFieldSize = -1;
        byte[] postFields;
        CookieJar ownJar;
        Curl.AbstractCallbacks write, debug, header, xferinfo;
        // results of the last transfer
        long responseCode;
        String contentType;
        int errno;
        String error = "";

        CookieJar jar() {
            if (share != null && share.sharesCookies()) return share.jar;
            return ownJar;
        }
    }

    @Implementation
    protected static long curl_init() {
        long id = nextHandle.getAndIncrement();
        handles.put(id, new Easy());
        return id;
    }

    @Implementation
    protected static void curl_cleanup(long curl) {
        handles.remove(curl);
    }

    @Implementation
    protected static boolean curl_setopt(long curl, int option, long value) {
        Easy e = handles.get(curl);
        if (e == null) return false;
        switch (option) {
            case 64: case 81: case 172: case 52: return true; // SSL_VERIFYPEER, SSL_VERIFYHOST, CERTINFO, FOLLOWLOCATION
            case 10100: // SHARE
                if (value == 0) { e.share = null; return true; }
                Share s = shares.get(value);
                if (s == null) return false;
                e.share = s;
                return true;
            case 41: e.verbose = value != 0; return true; // VERBOSE
            case 78: e.connectTimeoutSeconds = value; return true; // CONNECTTIMEOUT
            case 43: e.noProgress = value != 0; return true; // NOPROGRESS
            case 47: e.post = value != 0; return true; // POST
            case 60: e.postFieldSize = value; return true; // POSTFIELDSIZE
            default: return false;
        }
    }

    @Implementation
    protected static boolean curl_setopt(long curl, int option, String value) {
        Easy e = handles.get(curl);
        if (e == null) return false;
        switch (option) {
            case 10002: e.url = value; return true; // URL
            // Any other string is refused here, while libcurl takes it as a command such as "ALL"
            // or "FLUSH", or as a cookie line to add to the jar.
            case 10135: // COOKIELIST: "" only switches the cookie engine on
                if (value == null || !value.isEmpty()) return false;
                if (e.ownJar == null) e.ownJar = new CookieJar();
                return true;
            case 10018: e.userAgent = value; return true; // USERAGENT
            case 10016: e.referer = value; return true; // REFERER
            case 10065: return true; // CAINFO
            case 10036: e.customRequest = value; return true; // CUSTOMREQUEST
            case 10022: e.cookie = value; return true; // COOKIE
            default: return false;
        }
    }

    @Implementation
    protected static boolean curl_setopt(long curl, int option, String[] values) {
        Easy e = handles.get(curl);
        if (e == null || option != 10023) return false; // HTTPHEADER
        e.headers = values == null ? new String[0] : values.clone();
        return true;
    }

    @Implementation
    protected static boolean curl_setopt(long curl, int option, byte[] value) {
        Easy e = handles.get(curl);
        if (e == null || option != 10015) return false; // POSTFIELDS
        e.postFields = value;
        return true;
    }

    @Implementation
    protected static boolean curl_setopt(long curl, int option, Curl.AbstractCallbacks callbacks) {
        Easy e = handles.get(curl);
        if (e == null) return false;
        switch (option) {
            case 20011: e.write = callbacks; return true; // WRITEFUNCTION
            case 20094: e.debug = callbacks; return true; // DEBUGFUNCTION
            case 20079: e.header = callbacks; return true; // HEADERFUNCTION
            case 20219: e.xferinfo = callbacks; return true; // XFERINFOFUNCTION
            default: return false;
        }
    }

    @Implementation
    protected static int curl_errno(long curl) {
        Easy e = handles.get(curl);
        return e == null ? CURLE_BAD_FUNCTION_ARGUMENT : e.errno;
    }

    @Implementation
    protected static String curl_error(long curl) {
        Easy e = handles.get(curl);
        return e == null ? "Bad handle" : e.error;
    }

    @Implementation
    protected static String curl_getinfo(long curl, int info) {
        Easy e = handles.get(curl);
        if (e == null) return null;
        // Every other string info gives null in this stub, while libcurl fills many of them, for
        // example CURLINFO_EFFECTIVE_URL.
        if (info == 1048594) return e.contentType; // CURLINFO_CONTENT_TYPE
        return null;
    }

    @Implementation
    protected static long curl_getinfo_long(long curl, int info) {
        Easy e = handles.get(curl);
        if (e == null) return 0;
        // Every other long info gives 0 here, while libcurl reports real values such as the HTTP
        // version or the header size.
        if (info == 2097154) return e.responseCode; // CURLINFO_RESPONSE_CODE
        return 0;
    }

    @Implementation
    protected static String[] curl_getinfo_list(long curl, int info) {
        Easy e = handles.get(curl);
        if (e == null || info != 4194332) return null; // CURLINFO_COOKIELIST
        CookieJar jar = e.jar();
        if (jar == null) return null;
        lock(e, CURL_LOCK_ACCESS_SHARED);
        try {
            return jar.netscapeLines();
        } finally {
            unlock(e);
        }
    }

    @Implementation
    protected static Object[] curl_getinfo_certinfo(long curl, int info) {
        return null;
    }

    // ------------------------------------------------------------------ the transfer

    /** A failed transfer: the CURLcode and libcurl's kind of message. */
    static final class CurlFailure extends Exception {
        final int code;

        CurlFailure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Implementation
    protected static boolean curl_perform(long curl) {
        Easy e = handles.get(curl);
        if (e == null) return false;
        e.responseCode = 0;
        e.contentType = null;
        e.errno = CURLE_OK;
        e.error = "";
        try {
            transfer(e);
            return true;
        } catch (CurlFailure f) {
            e.errno = f.code;
            e.error = f.getMessage();
            return false;
        }
    }

    private static void transfer(Easy e) throws CurlFailure {
        if (e.url == null || e.url.isEmpty()) throw new CurlFailure(CURLE_URL_MALFORMAT, "No URL set");
        URL logical = parseUrl(e.url);

        byte[] body = null;
        if (e.postFields != null) {
            int size = e.postFieldSize < 0 ? e.postFields.length : (int) Math.min(e.postFieldSize, e.postFields.length);
            body = java.util.Arrays.copyOf(e.postFields, size);
        } else if (e.post) {
            body = new byte[0];
        }
        String method = e.customRequest != null ? e.customRequest : body != null ? "POST" : "GET";

        URL target = connectUrl(logical);
        HttpURLConnection conn = open(e, logical, target, method, body);
        try {
            readBody(e, conn, readHeaders(e, logical, conn), body == null ? 0 : body.length);
        } catch (IOException ex) {
            throw failure(ex, target);
        } finally {
            conn.disconnect();
        }
    }

    private static URL parseUrl(String url) throws CurlFailure {
        // libcurl assumes http:// when the URL names no scheme
        String full = url.contains("://") ? url : "http://" + url;
        try {
            URL u = new URL(full);
            if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https")) {
                throw new CurlFailure(CURLE_UNSUPPORTED_PROTOCOL, "Protocol \"" + u.getProtocol() + "\" not supported");
            }
            return u;
        } catch (MalformedURLException ex) {
            throw new CurlFailure(CURLE_URL_MALFORMAT, "URL using bad/illegal format or missing URL: " + url);
        }
    }

    /** The URL actually contacted: the local server address goes to the stand-in server. */
    private static URL connectUrl(URL logical) throws CurlFailure {
        if (!logical.getHost().equals(LOCAL_HOST)) return logical;
        int port = logical.getPort() == -1 ? logical.getDefaultPort() : logical.getPort();
        if (port != LOCAL_PORT) {
            throw new CurlFailure(CURLE_COULDNT_CONNECT, "Failed to connect to " + LOCAL_HOST + " port " + port
                    + ": the stand-in contacts no " + LOCAL_HOST + " address but the server's");
        }
        String server = System.getProperty(ConclaveServer.ADDRESS_PROPERTY);
        if (server == null || server.isEmpty()) {
            throw new CurlFailure(CURLE_COULDNT_RESOLVE_HOST, "Could not resolve host: " + LOCAL_HOST
                    + " (system property " + ConclaveServer.ADDRESS_PROPERTY + " is not set; " + LOCAL_HOST + " is never contacted)");
        }
        try {
            return new URL("http://" + server + logical.getFile());
        } catch (MalformedURLException ex) {
            throw new CurlFailure(CURLE_URL_MALFORMAT, "Bad " + ConclaveServer.ADDRESS_PROPERTY + ": " + server);
        }
    }

    private static HttpURLConnection open(Easy e, URL logical, URL target, String method, byte[] body) throws CurlFailure {
        try {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout((int) (e.connectTimeoutSeconds > 0 ? e.connectTimeoutSeconds : 300) * 1000);
            conn.setReadTimeout(0);
            setMethod(conn, method);

            // libcurl's own headers first, then the caller's list, which replaces or removes them
            Map<String, String> own = new LinkedHashMap<>();
            if (e.userAgent != null) own.put("User-Agent", e.userAgent);
            own.put("Accept", "*/*");
            if (e.referer != null) own.put("Referer", e.referer);
            if (body != null) own.put("Content-Type", "application/x-www-form-urlencoded");
            String cookies = cookieHeader(e, logical);
            if (cookies != null) own.put("Cookie", cookies);

            List<String[]> custom = new ArrayList<>();
            for (String line : e.headers) {
                int colon = line == null ? -1 : line.indexOf(':');
                // Lines with no colon are dropped here. libcurl sends a line of the form "Name;"
                // as a header with an empty value.
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    removeIgnoreCase(own, name);
                    custom.add(new String[]{name, line.substring(colon + 1).trim()});
                }
            }
            StringBuilder out = new StringBuilder(method).append(' ').append(logical.getFile().isEmpty() ? "/" : logical.getFile())
                    .append(" HTTP/1.1\r\nHost: ").append(logical.getAuthority()).append("\r\n");
            for (Map.Entry<String, String> h : own.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
                out.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            java.util.Set<String> seen = new java.util.HashSet<>();
            for (String[] h : custom) {
                // an empty value removes the header (sent empty: HttpURLConnection adds its own type otherwise)
                if (seen.add(h[0].toLowerCase(Locale.ROOT))) conn.setRequestProperty(h[0], h[1]);
                else conn.addRequestProperty(h[0], h[1]);
                if (!h[1].isEmpty()) out.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
            out.append("\r\n");

            debug(e, 0, "Connected to " + logical.getHost() + " port " + portOf(logical) + "\n");
            debug(e, 2, out.toString());
            if (body != null) {
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
                debug(e, 4, body);
            }
            return conn;
        } catch (IOException ex) {
            throw failure(ex, target);
        }
    }

    private static void setMethod(HttpURLConnection conn, String method) throws CurlFailure {
        try {
            // HttpURLConnection allows only the standard method names, so a CURLOPT_CUSTOMREQUEST
            // such as PROPFIND fails here with CURLE_UNSUPPORTED_PROTOCOL. libcurl sends any
            // method string as given.
            conn.setRequestMethod(method);
        } catch (java.net.ProtocolException ex) {
            throw new CurlFailure(CURLE_UNSUPPORTED_PROTOCOL, "Request method " + method + " not supported");
        }
    }

    private static int readHeaders(Easy e, URL logical, HttpURLConnection conn) throws IOException, CurlFailure {
        int code = conn.getResponseCode();
        e.responseCode = code;
        e.contentType = null;
        List<String> lines = new ArrayList<>();
        lines.add(conn.getHeaderField(0));
        for (int i = 1; conn.getHeaderFieldKey(i) != null; i++) {
            String name = conn.getHeaderFieldKey(i);
            String value = conn.getHeaderField(i);
            lines.add(name + ": " + value);
            if (name.equalsIgnoreCase("Content-Type")) e.contentType = value.trim();
            if (name.equalsIgnoreCase("Set-Cookie")) storeCookie(e, logical, value);
        }
        lines.add("");
        for (String line : lines) {
            byte[] raw = (line + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            debug(e, 1, raw);
            if (e.header != null && e.header.header(raw) != raw.length) {
                throw new CurlFailure(CURLE_WRITE_ERROR, "Failed writing header");
            }
        }
        return code;
    }

    private static void readBody(Easy e, HttpURLConnection conn, int code, long uploaded) throws IOException, CurlFailure {
        long total = Math.max(conn.getContentLengthLong(), 0);
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        long now = 0;
        progress(e, total, now, uploaded);
        if (in == null) return;
        try (InputStream stream = in) {
            byte[] chunk = new byte[16384];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                byte[] part = java.util.Arrays.copyOf(chunk, n);
                debug(e, 3, part);
                // Any count other than n is an error here, CURL_WRITEFUNC_PAUSE included. libcurl
                // pauses the transfer on that value instead of failing it.
                if (e.write != null && e.write.write(part) != n) {
                    throw new CurlFailure(CURLE_WRITE_ERROR, "Failure writing output to destination");
                }
                now += n;
                progress(e, total, now, uploaded);
            }
        }
    }

    private static void progress(Easy e, long dltotal, long dlnow, long uploaded) throws CurlFailure {
        // The callback runs only once before the body and after each chunk read. The upload
        // figures always equal the full body size. Any non-zero return aborts the transfer,
        // whereas libcurl calls the callback far more often, reports upload progress as it goes,
        // and treats CURL_PROGRESSFUNC_CONTINUE as a request to carry on.
        if (!e.noProgress && e.xferinfo != null && e.xferinfo.xferinfo(dltotal, dlnow, uploaded, uploaded) != 0) {
            throw new CurlFailure(CURLE_ABORTED_BY_CALLBACK, "Callback aborted");
        }
    }

    private static void debug(Easy e, int type, String text) {
        debug(e, type, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void debug(Easy e, int type, byte[] data) {
        if (e.verbose && e.debug != null) e.debug.debug(type, data);
    }

    private static CurlFailure failure(IOException ex, URL target) {
        if (ex instanceof UnknownHostException) {
            return new CurlFailure(CURLE_COULDNT_RESOLVE_HOST, "Could not resolve host: " + target.getHost());
        }
        if (ex instanceof ConnectException) {
            return new CurlFailure(CURLE_COULDNT_CONNECT, "Failed to connect to " + target.getHost() + " port "
                    + portOf(target) + ": " + ex.getMessage());
        }
        if (ex instanceof SocketTimeoutException) {
            return new CurlFailure(CURLE_OPERATION_TIMEDOUT, "Operation timed out: " + ex.getMessage());
        }
        return new CurlFailure(CURLE_RECV_ERROR, "Failure when receiving data from the peer: " + ex);
    }

    private static int portOf(URL u) {
        return u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
    }

    private static void removeIgnoreCase(Map<String, String> map, String name) {
        map.keySet().removeIf(k -> k.equalsIgnoreCase(name));
    }

    // ------------------------------------------------------------------ cookies

    private static String cookieHeader(Easy e, URL logical) {
        StringBuilder sb = new StringBuilder();
        CookieJar jar = e.jar();
        if (jar != null) {
            lock(e, CURL_LOCK_ACCESS_SHARED);
            try {
                for (Cookie c : jar.matching(logical)) {
                    if (sb.length() > 0) sb.append("; ");
                    sb.append(c.name).append('=').append(c.value);
                }
            } finally {
                unlock(e);
            }
        }
        if (e.cookie != null && !e.cookie.isEmpty()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.cookie);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void storeCookie(Easy e, URL logical, String setCookie) {
        CookieJar jar = e.jar();
        if (jar == null) return;
        Cookie c = Cookie.parse(setCookie, logical);
        if (c == null) return;
        lock(e, CURL_LOCK_ACCESS_SINGLE);
        try {
            jar.put(c);
        } finally {
            unlock(e);
        }
    }

    private static void lock(Easy e, int access) {
        Share s = e.share;
        if (s != null && s.sharesCookies() && s.lock != null) s.lock.lockshare(CURL_LOCK_DATA_COOKIE, access);
    }

    private static void unlock(Easy e) {
        Share s = e.share;
        if (s != null && s.sharesCookies() && s.unlock != null) s.unlock.unlockshare(CURL_LOCK_DATA_COOKIE);
    }

    static final class Cookie {
        String host, path, name, value;
        boolean httpOnly;

        static Cookie parse(String header, URL from) {
            String[] parts = header.split(";");
            int eq = parts[0].indexOf('=');
            if (eq <= 0) return null;
            Cookie c = new Cookie();
            c.name = parts[0].substring(0, eq).trim();
            c.value = parts[0].substring(eq + 1).trim();
            c.host = from.getHost().toLowerCase(Locale.ROOT);
            String reqPath = from.getPath().isEmpty() ? "/" : from.getPath();
            c.path = reqPath.lastIndexOf('/') > 0 ? reqPath.substring(0, reqPath.lastIndexOf('/')) : "/";
            for (int i = 1; i < parts.length; i++) {
                String attr = parts[i].trim();
                if (attr.toLowerCase(Locale.ROOT).startsWith("path=/")) c.path = attr.substring(5);
                if (attr.equalsIgnoreCase("httponly")) c.httpOnly = true;
            }
            return c;
        }

        boolean matches(URL url) {
            String p = url.getPath().isEmpty() ? "/" : url.getPath();
            boolean pathOk = p.equals(path) || (p.startsWith(path) && (path.endsWith("/") || p.charAt(path.length()) == '/'));
            return url.getHost().equalsIgnoreCase(host) && pathOk;
        }

        String netscape() {
            return (httpOnly ? "#HttpOnly_" : "") + host + "\tFALSE\t" + path + "\tFALSE\t0\t" + name + "\t" + value;
        }
    }

    static final class CookieJar {
        private final List<Cookie> cookies = new ArrayList<>();

        synchronized void put(Cookie c) {
            cookies.removeIf(old -> old.name.equals(c.name) && old.host.equals(c.host) && old.path.equals(c.path));
            cookies.add(c);
        }

        synchronized List<Cookie> matching(URL url) {
            List<Cookie> out = new ArrayList<>();
            for (Cookie c : cookies) if (c.matches(url)) out.add(c);
            // longer paths first, as libcurl sends them
            out.sort((a, b) -> b.path.length() - a.path.length());
            return out;
        }

        synchronized String[] netscapeLines() {
            String[] lines = new String[cookies.size()];
            for (int i = 0; i < lines.length; i++) lines[i] = cookies.get(i).netscape();
            return lines;
        }

        synchronized void clear() {
            cookies.clear();
        }
    }
}
