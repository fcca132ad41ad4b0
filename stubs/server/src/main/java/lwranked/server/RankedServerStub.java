package lwranked.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import io.javalin.websocket.WsContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the ranked server: serves the REST API under /api and the WebSocket at /ws on one
 * port of 127.0.0.1, answering from rules. Run: {@code java -jar lwranked-server-stub-1.0.0.jar
 * --port 8080 --rules rules.json}. Prints each request and message received and sent, one line
 * each; every JSON line typed on standard input is sent to the connected clients.
 *
 * <p>Rules file (JSON; keys starting with "_" are comments):
 * <pre>
 * { "rest": { "METHOD /path?query": ANSWER, "METHOD /path": ANSWER, "GET /api/x/*": ANSWER },
 *   "ws":   { "INCOMING_TYPE": [ {"type": "...", "payload": {...}}, ... ] } }
 * </pre>
 * REST lookup: the path with its query string as sent, then without the query, then patterns where
 * "*" is one path segment; no rule answers 404 {"error": ...}. ANSWER is the JSON body (status
 * 200), or an object with "$status", "$body", "$file" (bytes of a file, relative to the rules
 * file's folder), "$contentType" and/or "$delayMs" (answered that many ms later). WebSocket: each
 * incoming {"type", "payload"} gets the listed messages sent back in order (a message with "$to":
 * "others" goes instead to every other connected client, e.g. to relay a payload under another
 * type); unknown types get nothing.
 *
 * <p>Placeholders in answer strings: ${random} (fresh 32-hex id), ${uuid} (fresh UUID), ${now}
 * (epoch ms), ${port}, ${msg.a.b} (field of the incoming WebSocket payload, then of the envelope;
 * for REST of the JSON body, then the query parameters), ${path.N} (Nth segment of the request
 * path, 0 = "api"). "${x|y|1000}" tries each in turn; a literal number, true/false or 'text'
 * ends the chain. A string that is exactly one placeholder takes the value's JSON type.
 */
public final class RankedServerStub {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]*)}");
    private static final int MAX_PRINTED = 4000;
    private static final HandlerType[] METHODS =
            {HandlerType.GET, HandlerType.POST, HandlerType.PUT, HandlerType.PATCH, HandlerType.DELETE};

    private final int requestedPort;
    private final Path baseDir;
    private final Map<String, JsonElement> restRules = new ConcurrentHashMap<>();
    private final Map<String, JsonElement> wsRules = new ConcurrentHashMap<>();
    private final Set<WsContext> clients = ConcurrentHashMap.newKeySet();
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final List<JsonObject> messages = new CopyOnWriteArrayList<>();
    private final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    private final List<JsonObject> unclaimedMessages = new ArrayList<>(); // guarded by this
    private final List<JsonObject> unclaimedRequests = new ArrayList<>(); // guarded by this
    private Javalin app;

    /** @param port 0 picks a free port. */
    public RankedServerStub(int port, Path rulesFile) throws IOException {
        this(port, JsonParser.parseString(Files.readString(rulesFile)).getAsJsonObject(),
                rulesFile.toAbsolutePath().getParent());
    }

    public RankedServerStub(int port, JsonObject rules) {
        this(port, rules, Path.of("").toAbsolutePath());
    }

    private RankedServerStub(int port, JsonObject rules, Path baseDir) {
        this.requestedPort = port;
        this.baseDir = baseDir;
        for (String section : new String[] {"rest", "ws"}) {
            if (!rules.has(section)) continue;
            for (Map.Entry<String, JsonElement> e : rules.getAsJsonObject(section).entrySet()) {
                if (e.getKey().startsWith("_")) continue;
                (section.equals("rest") ? restRules : wsRules).put(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    public synchronized RankedServerStub start() {
        app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.jetty.modifyWebSocketServletFactory(f -> {
                f.setIdleTimeout(Duration.ofHours(1));
                f.setMaxTextMessageSize(64L << 20);
            });
        });
        app.ws("/ws", ws -> {
            ws.onConnect(c -> {
                clients.add(c);
                print("WS connected " + c.sessionId());
                synchronized (this) { notifyAll(); }
            });
            ws.onClose(c -> { clients.remove(c); print("WS closed " + c.sessionId() + " " + c.status()); });
            ws.onError(c -> clients.remove(c));
            ws.onMessage(c -> onWsMessage(c, c.message()));
        });
        for (HandlerType method : METHODS) app.addHttpHandler(method, "/*", this::onRest);
        app.start("127.0.0.1", requestedPort);
        return this;
    }

    public int port() {
        return app.port();
    }

    public synchronized void stop() {
        if (app != null) app.stop();
        app = null;
        clients.clear();
    }

    // ---- API for tests ----

    /** Sets (or with null removes) the answer for "METHOD /path". */
    public void setRest(String methodAndPath, JsonElement answer) {
        if (answer == null) restRules.remove(methodAndPath); else restRules.put(methodAndPath, answer);
    }

    /** Sets (or with null removes) the messages sent back for an incoming type (array or one object). */
    public void setWs(String incomingType, JsonElement replies) {
        if (replies == null) wsRules.remove(incomingType); else wsRules.put(incomingType, replies);
    }

    /** Every line printed so far (requests and messages received and sent). */
    public List<String> lines() {
        return List.copyOf(lines);
    }

    /** Every WebSocket message received so far ({"type", "payload"}). */
    public List<JsonObject> messages() {
        return List.copyOf(messages);
    }

    /** Every REST request so far: {"method", "path", "query", "body", "authorization"}. */
    public List<JsonObject> requests() {
        return List.copyOf(requests);
    }

    /** The earliest received message of this type not yet returned by this method, or null on timeout. */
    public JsonObject awaitMessage(String type, long timeoutMs) {
        return await(unclaimedMessages, m -> m.has("type") && type.equals(m.get("type").getAsString()), timeoutMs);
    }

    /** Same for REST requests, by "METHOD /path" with or without the query string. */
    public JsonObject awaitRequest(String methodAndPath, long timeoutMs) {
        return await(unclaimedRequests, r -> methodAndPath.equals(requestKey(r, false))
                || methodAndPath.equals(requestKey(r, true)), timeoutMs);
    }

    /** Waits until at least one WebSocket client is connected. */
    public synchronized boolean awaitClient(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (clients.isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0 || !pause(left)) return false;
        }
        return true;
    }

    public int clientCount() {
        return clients.size();
    }

    /** Sends one JSON message to every connected client; returns how many got it. */
    public int send(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("not a JSON object: " + json);
        String text = GSON.toJson(parsed);
        int sent = 0;
        for (WsContext c : clients) sent += sendTo(c, text) ? 1 : 0;
        return sent;
    }

    public int send(String type, JsonObject payload) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("type", type);
        envelope.add("payload", payload == null ? new JsonObject() : payload);
        return send(envelope.toString());
    }

    // ---- handling ----

    private void onWsMessage(WsContext c, String text) {
        print("WS <- " + text);
        JsonObject msg;
        try {
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            print("WS ignored (not a JSON object)");
            return;
        }
        record(messages, unclaimedMessages, msg);
        JsonElement rule = msg.has("type") ? wsRules.get(msg.get("type").getAsString()) : null;
        if (rule == null) return;
        JsonObject payload = msg.has("payload") && msg.get("payload").isJsonObject()
                ? msg.getAsJsonObject("payload") : new JsonObject();
        JsonElement replies = expand(rule, name -> firstNonNull(field(payload, name), field(msg, name)), new String[0]);
        for (JsonElement reply : replies.isJsonArray() ? replies.getAsJsonArray() : single(replies)) {
            JsonElement to = reply.isJsonObject() ? reply.getAsJsonObject().remove("$to") : null;
            for (WsContext other : to == null ? Set.of(c) : clients) {
                if (to == null || !other.sessionId().equals(c.sessionId())) sendTo(other, GSON.toJson(reply));
            }
        }
    }

    private void onRest(Context ctx) throws Exception {
        String method = ctx.method().name();
        String path = ctx.path();
        String query = ctx.queryString();
        String bodyText = ctx.body();
        print("REST " + method + " " + path + (query == null ? "" : "?" + query)
                + (bodyText.isBlank() ? "" : " " + bodyText));
        JsonElement body = parseOrString(bodyText);
        JsonObject req = new JsonObject();
        req.addProperty("method", method);
        req.addProperty("path", path);
        req.addProperty("query", query);
        req.add("body", body);
        req.addProperty("authorization", ctx.header("Authorization"));
        record(requests, unclaimedRequests, req);

        JsonElement rule = findRestRule(method, path, query);
        if (rule == null) {
            answer(ctx, 404, error("No rule for " + method + " " + path));
            return;
        }
        Function<String, JsonElement> msg = name -> {
            JsonElement v = body.isJsonObject() ? field(body.getAsJsonObject(), name) : null;
            String q = v == null && !name.contains(".") ? ctx.queryParam(name) : null;
            return v != null ? v : q != null ? new JsonPrimitive(q) : null;
        };
        JsonObject spec = rule.isJsonObject() && rule.getAsJsonObject().keySet().stream().anyMatch(k -> k.startsWith("$"))
                ? rule.getAsJsonObject() : null;
        JsonElement answer = expand(spec == null ? rule : spec.get("$body"), msg, path.substring(1).split("/"));
        int status = spec != null && spec.has("$status") ? spec.get("$status").getAsInt() : 200;
        if (spec != null && spec.has("$delayMs")) Thread.sleep(spec.get("$delayMs").getAsLong());
        if (spec != null && spec.has("$file")) {
            Path file = baseDir.resolve(spec.get("$file").getAsString());
            if (!Files.isRegularFile(file)) {
                answer(ctx, 404, error("No file " + file));
                return;
            }
            byte[] bytes = Files.readAllBytes(file);
            ctx.status(status).contentType(spec.has("$contentType") ? spec.get("$contentType").getAsString()
                    : "application/octet-stream").result(bytes);
            print("REST -> " + status + " (" + bytes.length + " bytes of " + file + ")");
            return;
        }
        answer(ctx, status, answer);
        if (spec != null && spec.has("$contentType")) ctx.contentType(spec.get("$contentType").getAsString());
    }

    private JsonElement findRestRule(String method, String path, String query) {
        String withQuery = method + " " + path + (query == null ? "" : "?" + query);
        String plain = method + " " + path;
        JsonElement rule = restRules.get(withQuery);
        if (rule == null) rule = restRules.get(plain);
        if (rule != null) return rule;
        String best = null;
        for (String key : restRules.keySet()) {
            if (!key.contains("*")) continue;
            String regex = Pattern.quote(key).replace("*", "\\E[^/?]*\\Q");
            if ((withQuery.matches(regex) || plain.matches(regex)) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : restRules.get(best);
    }

    private void answer(Context ctx, int status, JsonElement body) {
        String text = body == null ? "" : GSON.toJson(body);
        ctx.status(status).contentType("application/json").result(text);
        print("REST -> " + status + (text.isEmpty() ? "" : " " + text));
    }

    private boolean sendTo(WsContext c, String text) {
        try {
            synchronized (c.session) {
                if (!c.session.isOpen()) return false;
                print("WS -> " + text);
                c.send(text);
            }
            return true;
        } catch (RuntimeException e) {
            print("WS send failed: " + e);
            return false;
        }
    }

    // ---- placeholders ----

    private JsonElement expand(JsonElement e, Function<String, JsonElement> msg, String[] segments) {
        if (e == null) return null;
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) out.add(expand(item, msg, segments));
            return out;
        }
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                out.add(entry.getKey(), expand(entry.getValue(), msg, segments));
            }
            return out;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) return e;
        Matcher m = PLACEHOLDER.matcher(e.getAsString());
        if (m.matches()) return resolve(m.group(1), msg, segments);
        StringBuilder sb = new StringBuilder();
        m.reset();
        while (m.find()) {
            JsonElement v = resolve(m.group(1), msg, segments);
            String s = v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
            m.appendReplacement(sb, Matcher.quoteReplacement(s));
        }
        m.appendTail(sb);
        return new JsonPrimitive(sb.toString());
    }

    private JsonElement resolve(String expr, Function<String, JsonElement> msg, String[] segments) {
        for (String alt : expr.split("\\|")) {
            alt = alt.trim();
            JsonElement v = switch (alt) {
                case "random" -> new JsonPrimitive(UUID.randomUUID().toString().replace("-", ""));
                case "uuid" -> new JsonPrimitive(UUID.randomUUID().toString());
                case "now" -> new JsonPrimitive(System.currentTimeMillis());
                case "port" -> new JsonPrimitive(port());
                default -> {
                    if (alt.startsWith("msg.")) yield msg.apply(alt.substring(4));
                    if (alt.startsWith("path.")) {
                        int i = Integer.parseInt(alt.substring(5));
                        yield i >= 0 && i < segments.length ? new JsonPrimitive(segments[i]) : null;
                    }
                    if (alt.length() > 1 && alt.startsWith("'") && alt.endsWith("'")) {
                        yield new JsonPrimitive(alt.substring(1, alt.length() - 1));
                    }
                    yield alt.matches("-?\\d.*|true|false") ? JsonParser.parseString(alt) : null;
                }
            };
            if (v != null && !v.isJsonNull()) return v;
        }
        return JsonNull.INSTANCE;
    }

    /** Field "a.b.c" of an object, or null. */
    private static JsonElement field(JsonObject o, String dotted) {
        JsonElement cur = o;
        for (String part : dotted.split("\\.")) {
            if (cur == null || !cur.isJsonObject()) return null;
            cur = cur.getAsJsonObject().get(part);
        }
        return cur;
    }

    // ---- helpers ----

    private static JsonElement firstNonNull(JsonElement a, JsonElement b) {
        return a != null && !a.isJsonNull() ? a : b;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static JsonElement parseOrString(String text) {
        if (text.isBlank()) return JsonNull.INSTANCE;
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return new JsonPrimitive(text);
        }
    }

    private static String requestKey(JsonObject r, boolean withQuery) {
        String q = r.get("query").isJsonNull() ? null : r.get("query").getAsString();
        return r.get("method").getAsString() + " " + r.get("path").getAsString()
                + (withQuery && q != null ? "?" + q : "");
    }

    private synchronized void record(List<JsonObject> all, List<JsonObject> unclaimed, JsonObject item) {
        all.add(item);
        unclaimed.add(item);
        notifyAll();
    }

    private synchronized JsonObject await(List<JsonObject> unclaimed, Predicate<JsonObject> match, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Iterator<JsonObject> it = unclaimed.iterator(); it.hasNext(); ) {
                JsonObject item = it.next();
                if (match.test(item)) {
                    it.remove();
                    return item;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0 || !pause(left)) return null;
        }
    }

    /** Waits on this (lock held); false if interrupted. */
    private boolean pause(long ms) {
        try {
            wait(ms);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void print(String line) {
        if (line.length() > MAX_PRINTED) {
            line = line.substring(0, MAX_PRINTED) + "... (" + line.length() + " chars)";
        }
        lines.add(line);
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        Path rules = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                case "--rules" -> rules = Path.of(args[i + 1]);
                default -> throw new IllegalArgumentException("Usage: --port N --rules FILE");
            }
        }
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        RankedServerStub server = rules == null ? new RankedServerStub(port, new JsonObject())
                : new RankedServerStub(port, rules);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.print("Ranked server stand-in on http://127.0.0.1:" + server.port()
                + (rules == null ? " (no rules)" : " (rules " + rules + ")"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                if (server.send(line) == 0) server.print("(no client connected)");
            } catch (RuntimeException e) {
                server.print("Not JSON: " + line);
            }
        }
        Thread.currentThread().join(); // standard input closed: keep serving
    }
}
