package com.valranix.ranked;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import lwranked.server.RankedServerStub;
import net.minecraft.client.main.Main;

/** The mod loaded by the game launcher, talking to the server stand-in on a free loopback port. */
public final class GameSession implements AutoCloseable {

    public static final String UUID = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    public final RankedServerStub server;
    public final Path gameDir;
    private final Function<String, String> game;

    private GameSession(RankedServerStub server, Path gameDir, String accessToken) throws Exception {
        this.server = server;
        this.gameDir = gameDir;
        // Each game reads its own server from its config file, so a finished game that still reconnects
        // never reaches the next test's server.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/lwranked-client.toml"),
                "[server]\nserverBaseUrl = \"http://127.0.0.1:" + server.port() + "\"\n");
        this.game = Main.launch(gameDir, List.of(Path.of(System.getProperty("lwranked.modClasses", "target/classes"))), "Tester", UUID, accessToken);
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
        return new GameSession(server, gameDir, accessToken);
    }

    /** Runs one launcher command and returns what it printed. */
    public String run(String command) {
        return game.apply(command);
    }

    /** Polls {@code screen} until its output contains the text, and returns that output. */
    public String awaitScreen(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String screen = run("screen");
        while (!screen.contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            screen = run("screen");
        }
        return screen;
    }

    @Override
    public void close() {
        game.apply("quit");
        server.stop();
    }
}
