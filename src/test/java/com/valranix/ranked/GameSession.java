package com.valranix.ranked;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import lwranked.server.RankedServerStub;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod loaded by the game launcher, talking to the server stand-in on a free loopback port. */
public final class GameSession implements AutoCloseable {

    public static final String UUID = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    public final RankedServerStub server;
    public final Path gameDir;
    private final Function<String, String> game;
    private final boolean ownsServer;

    private GameSession(RankedServerStub server, Path gameDir, String name, String uuid, String accessToken, boolean ownsServer) throws Exception {
        this.server = server;
        this.gameDir = gameDir;
        this.ownsServer = ownsServer;
        // Each game reads its own server from its config file, so a finished game that still reconnects
        // never reaches the next test's server.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/lwranked-client.toml"),
                "[server]\nserverBaseUrl = \"http://127.0.0.1:" + server.port() + "\"\n");
        this.game = Main.launch(gameDir, List.of(Path.of(System.getProperty("lwranked.modClasses", "target/classes"))), name, uuid, accessToken);
    }

    /** Starts the server stand-in with its default rules, then the game. */
    public static GameSession start(Path gameDir) throws Exception {
        return start(gameDir, "token");
    }

    public static GameSession start(Path gameDir, String accessToken) throws Exception {
        return start(gameDir, accessToken, server -> { });
    }

    /** Same, with rules set on the server stand-in before the game starts (e.g. GET /api/version). */
    public static GameSession start(Path gameDir, String accessToken, Consumer<RankedServerStub> rules) throws Exception {
        RankedServerStub server = new RankedServerStub(0, Path.of("../stubs/server/rules.json")).start();
        rules.accept(server);
        return new GameSession(server, gameDir, "Tester", UUID, accessToken, true);
    }

    /** Same, its player having accepted the recording consent at an earlier start. */
    public static GameSession consented(Path gameDir, Consumer<RankedServerStub> rules) throws Exception {
        consent(gameDir);
        return start(gameDir, "token", rules);
    }

    /** Consented, once signed in (the title screen shows "Online"). */
    public static GameSession online(Path gameDir, Consumer<RankedServerStub> rules) throws Exception {
        return consented(gameDir, rules).online();
    }

    /** Started, its consent accepted with a click, once signed in. */
    public static GameSession signedIn(Path gameDir) throws Exception {
        return signedIn(gameDir, server -> { });
    }

    /** Same, with rules set on the server stand-in before the game starts. */
    public static GameSession signedIn(Path gameDir, Consumer<RankedServerStub> rules) throws Exception {
        GameSession game = start(gameDir, "token", rules);
        game.run("click Accept");
        return game.online();
    }

    /** Another player's consented game on this server stand-in; closing it leaves the server running. */
    public GameSession join(Path gameDir, String name, String uuid) throws Exception {
        consent(gameDir);
        return new GameSession(server, gameDir, name, uuid, "token", false);
    }

    private static void consent(Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/lwranked-consent.json"), "{\"accepted\":true}");
    }

    private GameSession online() throws InterruptedException {
        assertTrue(awaitScreen("Online", 10000).contains("Online"), "signed in");
        return this;
    }

    /** Runs one launcher command and returns what it printed. */
    public String run(String command) {
        return game.apply(command);
    }

    /** Runs the command until its output contains the text, and returns that output. */
    public String await(String command, String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String out = run(command);
        while (!out.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            out = run(command);
        }
        return out;
    }

    /** Polls {@code screen} until its output contains the text, and returns that output. */
    public String awaitScreen(String text, long timeoutMs) throws InterruptedException {
        return await("screen", text, timeoutMs);
    }

    /** Reads the new chat lines until one contains the text (at most 5 s). */
    public void awaitChat(String text) throws InterruptedException {
        StringBuilder chat = new StringBuilder();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (chat.append(run("chat")).append('\n').indexOf(text) >= 0) return;
        }
        throw new AssertionError("no chat line with \"" + text + "\" in: " + chat);
    }

    /** Clicks the text drawn in the last frame that starts with the given text. */
    public void clickText(String text) throws InterruptedException {
        Matcher m = Pattern.compile("\\| (-?\\d+),(-?\\d+) " + Pattern.quote(text)).matcher(awaitScreen(text, 5000));
        assertTrue(m.find(), "no " + text);
        run("clickat " + (Integer.parseInt(m.group(1)) + 2) + " " + (Integer.parseInt(m.group(2)) + 2));
    }

    /** Sends the game the server message {"type": type, "payload": payload}. */
    public void send(String type, String payload) {
        server.send(msg(type, payload));
    }

    /** The payload of the next message of this type that the game sent, within 10 s. */
    public JsonObject awaitSent(String type) {
        return awaitSent(type, 10000);
    }

    /** Same, within the given time. */
    public JsonObject awaitSent(String type, long timeoutMs) {
        JsonObject message = server.awaitMessage(type, timeoutMs);
        assertNotNull(message, "no " + type);
        return message.getAsJsonObject("payload");
    }

    /** Queue, MATCH_FOUND (this match and seed, ranked, against the opponent), Accept: the world loads (MATCH_READY). */
    public void enterMatch(String matchId, String seed, String opponent) throws InterruptedException {
        run("click Play Ranked");
        send("MATCH_FOUND", "{\"matchId\":\"" + matchId + "\",\"seed\":\"" + seed + "\",\"ranked\":true,"
                + "\"opponent\":{\"name\":\"" + opponent + "\"}}");
        awaitScreen("Accept (", 5000);
        run("click Accept");
        awaitSent("MATCH_READY");
    }

    /** The same, then MATCH_COUNTDOWN and {@link #startMatch()}. */
    public void startMatch(String matchId, String seed, String opponent) throws InterruptedException {
        enterMatch(matchId, seed, opponent);
        send("MATCH_COUNTDOWN", "{\"secondsRemaining\":1}");
        startMatch();
    }

    /** MATCH_START, until the chat says the match started. */
    public void startMatch() throws InterruptedException {
        send("MATCH_START", "{}");
        awaitChat("Match started!");
    }

    /** The REPLAY_CHUNKs the game sent of one stream (null: main), put together in chunk order. */
    public byte[] chunks(String stream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.messages().stream().filter(m -> m.get("type").getAsString().equals("REPLAY_CHUNK"))
                .map(m -> m.getAsJsonObject("payload"))
                .filter(p -> Objects.equals(stream, p.has("stream") ? p.get("stream").getAsString() : null))
                .sorted((a, b) -> a.get("chunkIndex").getAsInt() - b.get("chunkIndex").getAsInt())
                .forEach(p -> out.writeBytes(Base64.getDecoder().decode(p.get("dataBase64").getAsString())));
        return out.toByteArray();
    }

    /** The server message {"type": type, "payload": payload} as JSON text. */
    public static String msg(String type, String payload) {
        return "{\"type\":\"" + type + "\",\"payload\":" + payload + "}";
    }

    /** A JSON object written with ' for ". */
    public static JsonObject json(String text) {
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    @Override
    public void close() {
        game.apply("quit");
        if (ownsServer) server.stop();
    }

    /** Holds what the game printed on System.err during each test: {@code @RegisterExtension final GameSession.Log log = ...}. */
    public static final class Log extends ByteArrayOutputStream implements BeforeEachCallback, AfterEachCallback {
        private PrintStream stderr;

        @Override
        public void beforeEach(ExtensionContext context) {
            stderr = System.err;
            System.setErr(new PrintStream(this, true));
        }

        @Override
        public void afterEach(ExtensionContext context) {
            System.setErr(stderr);
        }
    }
}
