package com.valranix.ranked;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import lwranked.server.RankedServerStub;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launcher loads the mod as Forge does: its subscribers are registered and the title screen is replaced. */
class LaunchTest {

    @TempDir
    Path gameDir;

    @Test
    void loadingTheModReplacesTheTitleScreen() throws Exception {
        RankedServerStub server = new RankedServerStub(0, Path.of("../stubs/server/rules.json")).start();
        System.setProperty("lwranked.serverUrl", "http://127.0.0.1:" + server.port());
        Function<String, String> game = Main.launch(gameDir, List.of(Path.of("target/classes")),
                "Tester", "069a79f4-44e9-4726-a5be-fca90e38aaf5", "token");
        try {
            assertTrue(game.apply("screen").contains("ConsentScreen"), "consent screen in place of the title screen");
            assertTrue(Files.exists(gameDir.resolve("config/lwranked-client.toml")), "client config written");
        } finally {
            game.apply("quit");
            server.stop();
        }
    }
}
