/*
 * StubServer: a stand-in for the app's own REST server (".../meldatixWS/rest/") and for Google's
 * web APIs (".../maps/api/"), for tests and the start command. One plain JDK HTTP server on
 * 127.0.0.1; all data (users, businesses, added places) lives in memory, per instance.
 * The account and business calls are in MeldatixApi, the Google ones in GoogleApi.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class StubServer {

    /** user/auth's message for an unverified user: LoginFragment compares against this exact text. */
    public static final String UNVERIFIED_MESSAGE = "verify your email & try again!";
    /** pbusiness/postbusiness's success message, which PostBusinessFragment compares (ignoring case). */
    public static final String BUSINESS_ADDED_MESSAGE = "Added Business successful.";
    /** pbusiness/editPostBusiness's success message; R.string.str_business_updated must equal it. */
    public static final String BUSINESS_UPDATED_MESSAGE = "Business updated successfully.";

    static final String REST = "/meldatixWS/rest/";
    static final String GOOGLE = "/maps/api/";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private final MeldatixApi meldatix;
    private final GoogleApi google;

    private StubServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        final AtomicInteger n = new AtomicInteger();
        pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        meldatix = new MeldatixApi(this);
        try {
            google = new GoogleApi(loadResource("/stubserver/places.json"), loadResource("/stubserver/photo.png"));
        } catch (Exception e) {
            throw new IOException("cannot load /stubserver/places.json", e);
        }
        http.setExecutor(pool);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                serve(ex);
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer start() throws IOException {
        return start(0);
    }

    /** Starts a server on the given port of 127.0.0.1 (0 = a free one). */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("StubServer running at http://127.0.0.1:" + s.getPort() + "/");
        System.out.println("  web base URL:   " + s.getWebBaseUrl());
        System.out.println("  Google API URL: " + s.getGoogleApiUrl());
        Thread.currentThread().join();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getWebBaseUrl() {
        return "http://127.0.0.1:" + getPort() + REST;
    }

    public String getGoogleApiUrl() {
        return "http://127.0.0.1:" + getPort() + GOOGLE;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The last one-time code "mailed" to that email address, or null if none. */
    public String lastCode(String email) {
        return email == null ? null : codes.get(email.trim().toLowerCase());
    }

    /** "Mails" a one-time code: prints it and remembers it for lastCode. */
    void mail(String email, String code) {
        codes.put(email.trim().toLowerCase(), code);
        System.out.println("OTP for " + email + ": " + code);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Request req = new Request(ex);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(REST)) {
                meldatix.handle(path.substring(REST.length()), req);
            } else if (path.startsWith(GOOGLE)) {
                google.handle(path.substring(GOOGLE.length()), req);
            } else {
                req.notFound();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                JSONObject err = new JSONObject();
                err.put("status", "0");
                err.put("message", "Internal error: " + e);
                send(ex, 500, "application/json; charset=UTF-8", err.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // the reply may already have been sent
            }
        } finally {
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static byte[] loadResource(String name) throws IOException {
        InputStream in = StubServer.class.getResourceAsStream(name);
        if (in == null) throw new IOException("missing class path resource " + name);
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    /**
     * One request: its parameters merged from the query string and the body (a JSON object, a
     * url-encoded form or multipart form fields), plus any multipart files.
     */
    static final class Request {
        final HttpExchange ex;
        final JSONObject params = new JSONObject();
        final Map<String, Multipart.Part> files = new HashMap<String, Multipart.Part>();

        Request(HttpExchange ex) throws Exception {
            this.ex = ex;
            parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (body.length == 0) return;
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.toLowerCase().startsWith("multipart/")) {
                for (Multipart.Part p : Multipart.parse(body, type)) {
                    if (p.filename != null) files.put(p.name, p);
                    else params.put(p.name, p.text());
                }
                return;
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    params.put(k, json.get(k));
                }
            } else {
                parseForm(text);
            }
        }

        private void parseForm(String raw) throws Exception {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                if (!k.isEmpty()) params.put(decode(k), decode(v));
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return s;   // a stray '%' is kept as it is
            }
        }

        /** The parameter as trimmed text, "" if absent. */
        String str(String key) {
            Object v = params.opt(key);
            return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
        }

        /** The host the client used, for URLs the reply points back to. */
        String origin() {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        }

        void json(int code, JSONObject body) throws IOException {
            send(ex, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        void json(JSONObject body) throws IOException {
            json(200, body);
        }

        void bytes(String type, byte[] body) throws IOException {
            send(ex, 200, type, body);
        }

        void notFound() throws IOException {
            send(ex, 404, "text/plain; charset=UTF-8",
                    ("Not found: " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8));
        }
    }
}
