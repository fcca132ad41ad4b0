package com.valranix.ranked;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launcher loads the mod as Forge does: its subscribers are registered and the title screen is replaced. */
class LaunchTest {

    @TempDir
    Path gameDir;

    @Test
    void loadingTheModReplacesTheTitleScreen() throws Exception {
        try (GameSession game = GameSession.start(gameDir)) {
            assertTrue(game.run("screen").contains("ConsentScreen"), "consent screen in place of the title screen");
            assertTrue(Files.exists(gameDir.resolve("config/lwranked-client.toml")), "client config written");
        }
    }
}
