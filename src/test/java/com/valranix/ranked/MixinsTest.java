/*
 * Checks what the mod's mixins do in launched games. The ranked pause menu has a Report button
 * that sends one REPORT_PLAYER per screen, and a training death shows its own screen with the
 * cause. Hosting co-op changes the simulation distance, the shared lives and the pause menu. The
 * subjective replay camera takes the skin of the player the replay names. Output other mods print
 * to System.err, captured by Log, shows whether their handlers ran. Each test signs in by clicking
 * Accept first.
 */
package com.valranix.ranked;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonObject;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static com.valranix.ranked.GameSession.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's mixins as the launcher applies them (jobs D1-D5): pause menu, death screen cause, co-op tuning, replay camera skin, other mods. */
class MixinsTest {

    @TempDir
    Path gameDir;
    @RegisterExtension
    final GameSession.Log log = new GameSession.Log();

    @Test
    void rankedPauseMenuReportsTheMatchOncePerScreen() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.enterMatch("m7report0001", "7", "Jeb");
            // Any output from that mod's handler during match setup would leave a [difficultylock]
            // line in the captured log.
            assertFalse(log.toString().contains("[difficultylock]"), "DifficultyLock's handler is cancelled in a ranked world");
            game.run("pause");
            String pause = game.run("screen");
            // Button labels appear quoted in the screen dump, so "Report" matches only a button.
            assertTrue(pause.contains("\"Report\"") && !pause.contains("Open to LAN"), pause);
            game.run("click Report");
            game.run("click Toxic Behavior");
            // Only the first reason clicked is sent; a 500 ms wait then shows no second report
            // came from the same screen.
            game.run("click Cheating");
            JsonObject report = game.server.awaitMessage("REPORT_PLAYER", 5000).getAsJsonObject("payload");
            assertEquals("m7report0001", report.get("matchId").getAsString());
            assertEquals("TOXIC_BEHAVIOR", report.get("reason").getAsString());
            assertNull(game.server.awaitMessage("REPORT_PLAYER", 500), "one report per screen");
        }
    }

    @Test
    void trainingDeathShowsTheRunOverScreenWithItsCause() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.run("click Training");
            game.run("pause");
            String pause = game.run("screen");
            assertTrue(pause.contains("Save and Quit") && !pause.contains("Open to LAN") && !pause.contains("Report"), pause);
            game.run("click Back to Game");
            game.run("die lava");
            String runOver = game.awaitScreen("death.attack.lava", 5000);
            assertTrue(runOver.contains("TrainingRunOverScreen") && runOver.contains("New Run"), runOver);
            assertFalse(log.toString().contains("[difficultylock]"), "DifficultyLock's handler is cancelled in a training world");
            game.run("world");
            // The lock line in a plain world shows the handler is present, so its absence in the
            // training world comes from it being cancelled.
            assertTrue(log.toString().contains("[difficultylock] world locked at NORMAL"), "and runs in a plain one");
        }
    }

    @Test
    void hostingCoopCapsSimulationDistanceRaisesSharedLivesAndOffersFriends() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            // COOP_START makes this game the host of a session with a guest.
            game.server.send("COOP_START", json("{\"sessionId\":\"c1\",\"seed\":\"77\",\"guestName\":\"Alex\"}"));
            // await polls f3 until its output contains simulation and returns the whole line,
            // which must read exactly 10.
            assertEquals("simulation distance 10", game.await("f3", "simulation", 10000));
            assertEquals("shared lives 3", game.run("lives"));
            game.run("pause");
            String pause = game.run("screen");
            assertTrue(pause.contains("\"Friends\"") && !pause.contains("Open to LAN"), pause);
            game.run("click Friends");
            assertNotNull(game.server.awaitMessage("FRIEND_LIST", 5000));
            // The captured log must hold the line the test expects when the session starts, with
            // no [difficultylock] output.
            assertTrue(log.toString().contains("FPS Reducer suspendu") && !log.toString().contains("[difficultylock]"), log.toString());
            game.server.send("COOP_ENDED", json("{\"reason\":\"PARTNER_LEFT\"}"));
            assertEquals("simulation distance 12", game.await("f3", "12", 5000), "the host's own option once the session ended");
            assertTrue(log.toString().contains("FPS Reducer retabli"), "FPS Reducer back on");
        }
    }

    @Test
    void subjectiveReplayCameraWearsTheRecordedPlayersSkin() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.enterMatch("m8replay0001", "7", "Jeb");
            // MATCH_START is sent with no countdown, so recording begins at once.
            game.server.send("MATCH_START", new JsonObject());
            Thread.sleep(1000); // a second of play recorded
            game.server.send("ERROR", json("{\"code\":\"MATCH_CANCELLED\"}"));
            // Cancelling the match ends the recording, and REPLAY_END confirms the streams were
            // sent.
            assertNotNull(game.server.awaitMessage("REPLAY_END", 10000));
            // The match's streams as another player would have recorded them: Alex, whose default skin is the slim one.
            Path replays = Files.createDirectories(gameDir.resolve("lwranked/replays"));
            Files.write(replays.resolve("alex-self.lwr"), game.chunks("self"));
            String header;
            byte[] frames;
            // The main stream is gzip holding a header followed by the frames; only the header is
            // rewritten, and the frames are copied byte for byte.
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(game.chunks(null)))) {
                header = LwrReplayFormat.readHeader(in);
                frames = in.readAllBytes();
            }
            try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(replays.resolve("alex.lwr")))) {
                LwrReplayFormat.writeHeader(out, header.replace(GameSession.UUID, "11111111-2222-3333-4444-555555555556")
                        .replace("\"Tester\"", "\"Alex\""));
                out.write(frames);
            }
            game.run("click Replays");
            game.run("click Local Files");
            game.awaitScreen("Alex", 5000);
            // Selects the listed file by its position on the screen.
            game.run("clickat 200 60");
            game.run("click Open Replay");
            // The default camera shows the wide arm first; the slim texture appears only after C
            // switches to the subjective view of the recorded player.
            assertEquals("default arm, minecraft:textures/entity/player/wide/steve.png", game.await("hand", "arm", 10000));
            game.run("key C");
            assertTrue(game.awaitScreen("Subjective", 5000).contains("Alex"));
            assertEquals("slim arm, minecraft:textures/entity/player/slim/alex.png", game.await("hand", "slim", 10000));
        }
    }
}
