package com.valranix.ranked;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The launcher loads the mod as Forge does: its subscribers are registered and the title screen is replaced. */
class LaunchTest {

    @TempDir
    Path gameDir;

    @Test
    void loadingTheModReplacesTheTitleScreen() throws Exception {
        try (GameSession game = GameSession.start(gameDir)) {
            assertTrue(game.run("screen").contains("ConsentScreen"), "consent screen in place of the title screen");
            game.run("click Accept");
            assertNotNull(game.server.awaitMessage("AUTH", 10_000), "signed in to the server named by the config file");
        }
    }
}
