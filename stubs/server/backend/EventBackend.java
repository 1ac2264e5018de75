/*
 * Stand-in for the event back end (not rebuilt): a small working replacement for the REST server on
 * port 8002 and the https file hosts (port 443) that the app talks to, which cannot be had here.
 * It serves every call of Imp_API from stubs/data.json, keeps the state those calls change
 * (devices, visits, rewards and their remaining quantity, stamp-tour codes, steps)
 * and serves the PDF and picture files in stubs/files/ over https with the self-signed certificate
 * in stubs/keystore.p12 (password "changeit"). The app's host names reach it through stubs/hosts
 * (-Djdk.net.hosts.file). Paths are relative to the working directory (the project root under
 * Maven); -Dstubs.dir=... overrides the folder.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class EventBackend {
    /** The address that the hosts file gives the back end's names (127.0.0.1 in stubs/hosts). */
    public static final String HOST = "event-api.example";
    public static final int HTTP_PORT = 8002;
    public static final int HTTPS_PORT = 443;
    /** System property holding a Runnable that stops the running instance, whichever class loader made it. */
    public static final String STOPPER_KEY = "backend.EventBackend.stopper";

    private static EventBackend running;

    /** Every request, as "METHOD /path?query" (raw, as sent), logged once its answer is ready. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Every POST /device_info, as its form fields (event, type, token, device, os, version, bundle). */
    public final List<Map<String, String>> devices = new CopyOnWriteArrayList<>();
    /** token -> promotionIds visited, in order. */
    public final Map<String, Set<String>> visits = new ConcurrentHashMap<>();
    /** token -> promotionIds rewarded. */
    public final Map<String, Set<String>> rewards = new ConcurrentHashMap<>();
    /** promotionId -> rewards left (starts at the data file's rewardNumber). */
    public final Map<String, Integer> remaining = new ConcurrentHashMap<>();
    /** token -> stamp-tour record {event, token, device, registrationCode, id}. */
    public final Map<String, Map<String, String>> apptour = new ConcurrentHashMap<>();
    /** token -> last step count posted. */
    public final Map<String, Integer> steps = new ConcurrentHashMap<>();

    private final File dir = new File(System.getProperty("stubs.dir", "stubs"));
    private final Gson gson = new Gson();
    private JsonObject data;
    private int nextId;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService pool;
    private Runnable stopper;

    private EventBackend() {
    }

    /** Starts the servers once per class loader; a running one is reset and returned. */
    public static synchronized EventBackend start() {
        if (running != null && running.http != null) {
            running.reset();
            return running;
        }
        Object old = System.getProperties().get(STOPPER_KEY);
        if (old instanceof Runnable) ((Runnable) old).run(); // an instance from another class loader
        EventBackend b = new EventBackend();
        try {
            b.reset();
            b.bind();
        } catch (Exception e) {
            b.stop();
            throw new IllegalStateException("event back end stand-in failed to start", e);
        }
        running = b;
        return b;
    }

    /** The running instance of this class loader, or null. */
    public static synchronized EventBackend running() {
        return running != null && running.http != null ? running : null;
    }

    /** Stops both servers (start() makes new ones). */
    public void stop() {
        synchronized (EventBackend.class) {
            synchronized (this) {
                if (http != null) http.stop(0);
                if (https != null) https.stop(0);
                if (pool != null) pool.shutdownNow();
                http = null;
                https = null;
                pool = null;
                System.getProperties().remove(STOPPER_KEY, stopper);
                if (running == this) running = null;
            }
        }
    }

    /** Reloads stubs/data.json and clears all state. */
    public synchronized void reset() {
        try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "data.json")), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        requests.clear();
        devices.clear();
        visits.clear();
        rewards.clear();
        remaining.clear();
        apptour.clear();
        steps.clear();
        nextId = 1000;
        for (JsonElement p : data.getAsJsonArray("promotions")) {
            remaining.put(str(p.getAsJsonObject(), "promotionId"), Integer.parseInt(str(p.getAsJsonObject(), "rewardNumber")));
        }
    }

    /** The loaded data file, mutable: changes apply to the next calls (until reset()). */
    public synchronized JsonObject data() {
        return data;
    }

    /** Records a visit as POST /promotion/{id}/visit would. */
    public synchronized void addVisit(String token, String promotionId) {
        set(visits, token).add(promotionId);
    }

    /** Waits up to timeoutMs for a logged request starting with prefix (e.g. "POST /device_info"). */
    public boolean awaitRequest(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String r : requests) if (r.startsWith(prefix)) return true;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    private void bind() throws Exception {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "event-backend");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create();
        bindRetrying(http, HTTP_PORT);
        http.createContext("/", ex -> serve(ex, false));
        http.setExecutor(pool);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "keystore.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create();
        bindRetrying(https, HTTPS_PORT);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> serve(ex, true));
        https.setExecutor(pool);

        // The dispatcher threads take their daemon flag from the thread that starts the servers:
        // started from a daemon thread, they do not keep the JVM alive.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        }, "event-backend-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        final EventBackend self = this;
        stopper = self::stop;
        System.getProperties().put(STOPPER_KEY, stopper);
    }

    private static void bindRetrying(HttpServer server, int port) throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            try {
                server.bind(new InetSocketAddress(HOST, port), 50);
                return;
            } catch (BindException e) {
                if (i >= 20) throw e;
                Thread.sleep(100);
            }
        }
    }

    // ---- requests ----

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void serve(HttpExchange ex, boolean secure) throws IOException {
        Reply reply;
        try {
            String method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Map<String, String> f = "POST".equals(method) ? form(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)) : Collections.<String, String>emptyMap();
            synchronized (this) {
                reply = secure ? file(ex.getRequestURI().getPath()) : api(method, segments(ex.getRequestURI().getPath()), q, f);
                requests.add(method + " " + ex.getRequestURI());
            }
        } catch (Exception e) {
            reply = json(500, error(String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
        ex.close();
    }

    private Reply api(String method, String[] s, Map<String, String> q, Map<String, String> f) throws IOException {
        boolean get = "GET".equals(method), post = "POST".equals(method);
        int n = s.length;
        if (get && n == 2 && s[0].equals("event")) {
            JsonElement e = data.getAsJsonObject("events").get(s[1]);
            return e == null ? notFound("event " + s[1]) : json(200, e);
        }
        if (get && n == 6 && s[1].equals("m") && s[2].equals("event") && s[4].equals("session")) {
            JsonObject e = data.getAsJsonObject("sessions").getAsJsonObject(s[5]);
            if (e == null || !s[3].equals(str(e, "event"))) return notFound("session " + s[5]);
            JsonObject o = new JsonObject();
            o.add("session", e.get("session"));
            o.add("date", e.get("date"));
            o.add("room", e.get("room"));
            return json(200, o);
        }
        if (post && n == 1 && s[0].equals("device_info")) {
            Map<String, String> d = pick(f, "event", "type", "token", "device", "os", "version", "bundle");
            devices.add(d);
            JsonObject o = gson.toJsonTree(d).getAsJsonObject();
            o.addProperty("regDate", now());
            o.addProperty("createdAt", now());
            o.addProperty("updatedAt", now());
            o.add("apps", data.get("apps"));
            return json(200, o);
        }
        if (post && n == 4 && s[0].equals("m") && s[1].equals("event") && s[3].equals("step")) {
            steps.put(nz(q.get("token")), Integer.parseInt(nz(f.get("step")).trim()));
            return json(200, result(new JsonPrimitive("ok")));
        }
        if (get && n == 3 && s[0].equals("event") && s[2].equals("promotion")) {
            JsonArray a = new JsonArray();
            for (JsonElement p : data.getAsJsonArray("promotions")) {
                if (s[1].equals(str(p.getAsJsonObject(), "event"))) a.add(view(p.getAsJsonObject(), q.get("token")));
            }
            return json(200, a);
        }
        if (post && n == 3 && s[0].equals("promotion") && s[1].equals("visit") && s[2].equals("clear")) {
            Set<String> gone = visits.remove(nz(f.get("token")));
            JsonArray a = new JsonArray();
            if (gone != null) for (String id : gone) a.add(new JsonPrimitive(id));
            return json(200, result(a));
        }
        if (n >= 2 && s[0].equals("promotion")) {
            JsonObject p = promotion(s[1]);
            if (p == null) return notFound("promotion " + s[1]);
            String pid = str(p, "promotionId");
            if (get && n == 2) return json(200, view(p, q.get("token")));
            if (post && n == 3 && s[2].equals("visit")) {
                String token = nz(f.get("token"));
                set(visits, token).add(pid);
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(nextId++));
                o.addProperty("promotionId", pid);
                o.addProperty("promotionType", str(p, "promotionType"));
                o.addProperty("token", token);
                o.addProperty("device", f.get("device"));
                o.addProperty("reward", String.valueOf(set(rewards, token).contains(pid)));
                o.addProperty("createdAt", now());
                o.addProperty("updatedAt", now());
                return json(200, o);
            }
            if (post && n == 3 && s[2].equals("reward")) {
                String token = nz(f.get("token"));
                JsonObject r = new JsonObject();
                if (!set(visits, token).contains(pid)) r.addProperty("error", "60");
                else if (set(rewards, token).contains(pid)) r.addProperty("error", "50");
                else if (remaining.getOrDefault(pid, 0) <= 0) r.addProperty("error", "40");
                else {
                    set(rewards, token).add(pid);
                    remaining.put(pid, remaining.get(pid) - 1);
                    r.addProperty("promotionId", pid);
                }
                return json(200, result(r));
            }
        }
        if (get && n == 2 && s[0].equals("apptour") && s[1].equals("check")) {
            Map<String, String> r = apptour.get(nz(q.get("token")));
            if (r == null || (q.get("event") != null && !q.get("event").equals(r.get("event")))) return notFound("apptour");
            return json(200, gson.toJsonTree(r));
        }
        if (post && n == 1 && s[0].equals("apptour")) {
            Map<String, String> r = pick(f, "event", "token", "device", "registrationCode");
            r.put("id", String.valueOf(nextId++));
            apptour.put(nz(f.get("token")), r);
            return json(200, gson.toJsonTree(r));
        }
        return notFound(method + " /" + String.join("/", s));
    }

    /** A promotion as the app gets it: visit/reward for the token, rewardNumber = what is left. */
    private JsonObject view(JsonObject p, String token) {
        JsonObject o = new JsonParser().parse(p.toString()).getAsJsonObject();
        String pid = str(p, "promotionId");
        o.addProperty("visit", set(visits, nz(token)).contains(pid));
        o.addProperty("reward", set(rewards, nz(token)).contains(pid));
        o.addProperty("rewardNumber", String.valueOf(remaining.getOrDefault(pid, 0)));
        return o;
    }

    private JsonObject promotion(String id) {
        for (JsonElement e : data.getAsJsonArray("promotions")) {
            JsonObject p = e.getAsJsonObject();
            if (id.equals(str(p, "promotionId")) || id.equals(str(p, "id"))) return p;
        }
        return null;
    }

    private Reply file(String path) throws IOException {
        JsonElement name = data.getAsJsonObject("files").get(path);
        File f = name == null ? null : new File(new File(dir, "files"), name.getAsString());
        if (f == null || !f.isFile()) return new Reply(404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        return new Reply(200, f.getName().endsWith(".png") ? "image/png" : "application/pdf", Files.readAllBytes(f.toPath()));
    }

    // ---- helpers ----

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Reply notFound(String what) {
        return json(404, error("not found: " + what));
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonObject result(JsonElement e) {
        JsonObject o = new JsonObject();
        o.add("result", e);
        return o;
    }

    private static Set<String> set(Map<String, Set<String>> m, String token) {
        return m.computeIfAbsent(token, k -> Collections.synchronizedSet(new LinkedHashSet<String>()));
    }

    private static Map<String, String> pick(Map<String, String> f, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) m.put(k, f.get(k));
        return m;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String[] segments(String path) {
        List<String> l = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) l.add(p);
        return l.toArray(new String[0]);
    }

    private static Map<String, String> form(String raw) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int len; (len = in.read(buf)) != -1; ) out.write(buf, 0, len);
        return out.toByteArray();
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
