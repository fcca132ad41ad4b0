package com.valranix.ranked;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Ranked matches (jobs B1-B14) played in the launcher, with the server's messages sent by the server stand-in. */
class RankedMatchTest {

    @TempDir
    Path gameDir;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream stderr;

    @BeforeEach
    void captureLog() {
        stderr = System.err;
        System.setErr(new PrintStream(log, true));
    }

    @AfterEach
    void restoreLog() {
        System.setErr(stderr);
    }

    @Test
    void wonMatchFromQueueToResult() throws Exception {
        try (GameSession game = signedIn()) {
            game.run("click Play Ranked");
            awaitSent(game, "QUEUE_JOIN");
            send(game, "QUEUE_STATUS", "{\"position\":2,\"playersInQueue\":5}");
            assertTrue(game.awaitScreen("Position 2 of 5", 5000).contains("QueueScreen"));
            game.run("click Cancel");
            awaitSent(game, "QUEUE_LEAVE");

            game.run("click Play Ranked");
            game.server.send(found("m1won0000001", ",\"elo\":1042"));
            assertTrue(game.awaitScreen("1042 ELO", 5000).contains("Alex"));
            game.run("click Accept");
            assertEquals("m1won0000001", awaitSent(game, "MATCH_READY").get("matchId").getAsString());
            assertTrue(Files.readString(gameDir.resolve("saves/lwr_ranked_m1won000/level.json")).contains("\"seed\": -42"));
            assertTrue(game.awaitScreen("Your opponent is loading", 5000).contains("WaitingForOpponentScreen"));
            send(game, "MATCH_COUNTDOWN", "{\"secondsRemaining\":3}");
            assertTrue(game.awaitScreen("Get ready!", 5000).contains("MatchCountdownScreen"));
            send(game, "MATCH_START", "{}");
            awaitChat(game, "Match started!");
            send(game, "OPPONENT_UPDATE", "{\"matchTimeMs\":95000,\"dimension\":\"minecraft:the_nether\",\"deaths\":2,\"luckyBlocksOpened\":7}");
            String hud = game.awaitScreen("Nether", 5000);
            assertTrue(hud.contains("Alex [1042]") && hud.contains("☠ 2") && hud.contains("LB 7") && hud.contains("00:01:3"), hud);

            game.run("say /seed");
            awaitChat(game, "/seed is blocked");
            game.run("die");
            game.run("click Respawn");
            game.run("dimension end");
            game.run("dimension overworld");
            awaitChat(game, "Kill the Ender Dragon");
            game.run("dimension end");
            game.run("dragon");
            game.run("dimension overworld");
            awaitSent(game, "DRAGON_KILLED");
            awaitSent(game, "TRIGON_KILLED");
            assertEquals(1, awaitSent(game, "VICTORY_EXTENDED").get("deaths").getAsInt());
            assertEquals(1, game.server.messages().stream().filter(m -> m.get("type").getAsString().startsWith("VICTORY")).count());

            send(game, "MATCH_END", "{\"result\":\"WIN\",\"eloChange\":17}");
            awaitChat(game, "Victoire ! (+17 elo)");
            String result = game.awaitScreen("+17 ELO", 20000);
            assertTrue(result.contains("VICTORY") && result.contains("Deaths: 1"), result);
            game.run("click Back to Menu");
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("Play Ranked"));
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m1won000")));
            assertTrue(sounds().contains("minecraft:ui.toast.challenge_complete"), sounds().toString());
        }
    }

    @Test
    void declinedByTimeoutThenForfeitedWhilePaused() throws Exception {
        try (GameSession game = signedIn()) {
            game.run("click Play Ranked");
            game.server.send(found("m2declined01", ""));
            game.awaitScreen("Accept (", 5000);
            send(game, "MATCH_COUNTDOWN", "{\"secondsRemaining\":1}");
            assertEquals("m2declined01", awaitSent(game, "MATCH_DECLINE").get("matchId").getAsString());
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("Play Ranked"));

            startMatch(game, "m3forfeit001");
            send(game, "MATCH_PAUSE", "{\"reason\":\"OPPONENT_DISCONNECTED\",\"durationMs\":90000}");
            assertTrue(game.awaitScreen("Your opponent disconnected", 5000).contains("MatchPausedScreen"));
            game.run("key ESCAPE");
            assertTrue(game.run("screen").contains("Time left: 01:2"));
            send(game, "MATCH_RESUME", "{\"matchTimeMs\":60000}");
            assertTrue(game.awaitScreen("00:01:0", 5000).contains("screen: none"));
            send(game, "DISCONNECTION_WARNING", "{\"disconnectCount\":2,\"gracePeriodMs\":45000}");
            awaitChat(game, "(2/3) - Grace period: 45s");

            send(game, "MATCH_PAUSE", "{\"reason\":\"YOU_DISCONNECTED\"}");
            game.awaitScreen("You were disconnected", 5000);
            game.run("click Forfeit");
            game.run("key A");
            game.run("click Forfeit");
            Thread.sleep(300);
            assertNull(game.server.awaitMessage("FORFEIT", 0), "a key press disarms the first click");
            game.run("click Forfeit");
            awaitSent(game, "FORFEIT");
            send(game, "MATCH_END", "{\"result\":\"FORFEIT_LOSS\",\"eloChange\":-12}");
            awaitChat(game, "Défaite par forfait. (-12 elo)");
            assertTrue(game.run("screen").contains("screen: none"), "the pause screen closes");

            send(game, "GAME_INVITE_RECEIVED", "{\"inviteId\":\"i1\",\"type\":\"DUEL\",\"senderUuid\":\"" + GameSession.UUID
                    + "\",\"senderName\":\"Alex\",\"mode\":\"EXTENDED\",\"expiresAt\":9999999999999}");
            Thread.sleep(500);
            // Two matches found (two bells each) and the invite: bell; the accept countdown: hat;
            // start and opponent back: pling; opponent gone (twice) and defeat: bass.
            List<String> sounds = sounds();
            assertEquals(List.of(5L, 1L, 2L, 3L), List.of("bell", "hat", "pling", "bass").stream()
                    .map(id -> sounds.stream().filter(s -> s.equals("minecraft:block.note_block." + id)).count()).toList(), sounds.toString());
        }
    }

    @Test
    void cancelledMatchThenRejoinKeepsTheMatchStart() throws Exception {
        try (GameSession game = signedIn()) {
            game.run("click Play Ranked");
            game.server.send(found("m4cancel0001", ""));
            game.awaitScreen("Accept (", 5000);
            game.run("click Accept");
            awaitSent(game, "MATCH_READY");
            send(game, "ERROR", "{\"code\":\"MATCH_CANCELLED\",\"message\":\"Opponent  failed\\n to load\"}");
            assertTrue(game.awaitScreen("Match cancelled: Opponent failed to load", 5000).contains("RankedTitleScreen"));
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m4cancel")));

            send(game, "AUTH_SUCCESS", "{\"token\":\"t\",\"user\":{\"name\":\"Tester\",\"elo\":1000},\"activeMatchId\":\"m5rejoin0001\"}");
            game.awaitScreen("Rejoin Match", 5000);
            game.run("click Rejoin Match");
            assertEquals("m5rejoin0001", awaitSent(game, "REJOIN_MATCH").get("matchId").getAsString());
            send(game, "REJOIN_SUCCESS", "{\"matchId\":\"m5rejoin0001\",\"seed\":\"5555\",\"opponentName\":\"Jeb\","
                    + "\"matchTimeMs\":125000,\"status\":\"RUNNING\"}");
            awaitChat(game, "Reconnected to match!");
            assertTrue(Files.exists(gameDir.resolve("saves/lwr_ranked_m5rejoin")));
            send(game, "TOURNAMENT_MATCH_STARTING", "{\"tournamentId\":\"t1\",\"opponentName\":\"Jeb\"}");
            send(game, "MATCH_END", "{\"result\":\"LOSS\",\"eloChange\":-9}");
            assertTrue(game.awaitScreen("DEFEAT", 20000).contains("Time: 2:0"), "the match's time counts from its start");
            game.run("click Back to Tournament");
            assertTrue(game.awaitScreen("TournamentLobbyScreen", 5000).contains("Tournament Lobby"));
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m5rejoin")));
        }
    }

    @Test
    void deathScreensOfRankedAndTrainingRuns() throws Exception {
        try (GameSession game = signedIn()) {
            startMatch(game, "m6deaths0001");
            game.run("die fall");
            String death = game.awaitScreen("Deaths this match: 1", 5000);
            assertTrue(death.contains("RankedDeathScreen") && death.contains("death.attack.fall"), death);
            game.run("click Respawn");
            assertTrue(game.awaitScreen("screen: none", 5000).contains("☠ 1"));
            send(game, "ERROR", "{\"code\":\"MATCH_CANCELLED\"}");
            game.awaitScreen("Match cancelled: opponent left", 5000);

            game.run("click Training");
            game.run("say /seed");
            awaitChat(game, "Seed: [");
            try (var saves = Files.list(gameDir.resolve("saves"))) {
                Path training = saves.filter(p -> p.getFileName().toString().startsWith("lwr_training_")).findFirst().orElseThrow();
                assertTrue(Files.readString(training.resolve("level.json")).contains("\"hardcore\": true"));
                game.run("die");
                assertTrue(game.awaitScreen("one life only", 5000).contains("TrainingRunOverScreen"));
                game.run("click New Run");
                game.awaitScreen("screen: none", 5000);
                assertFalse(Files.exists(training), "the old run's world is deleted");
            }
            game.run("die");
            game.awaitScreen("TrainingRunOverScreen", 5000);
            game.run("click Back to Menu");
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("Play Ranked"));
        }
    }

    private GameSession signedIn() throws Exception {
        GameSession game = GameSession.start(gameDir);
        game.run("click Accept");
        game.awaitScreen("Online", 10000);
        return game;
    }

    /** Queue, MATCH_FOUND, Accept, the world loads (MATCH_READY), MATCH_COUNTDOWN, MATCH_START. */
    private static void startMatch(GameSession game, String matchId) throws InterruptedException {
        game.run("click Play Ranked");
        game.server.send(found(matchId, ""));
        game.awaitScreen("Accept (", 5000);
        game.run("click Accept");
        awaitSent(game, "MATCH_READY");
        send(game, "MATCH_COUNTDOWN", "{\"secondsRemaining\":1}");
        send(game, "MATCH_START", "{}");
        awaitChat(game, "Match started!");
    }

    private static String found(String matchId, String opponent) {
        return "{\"type\":\"MATCH_FOUND\",\"payload\":{\"matchId\":\"" + matchId + "\",\"seed\":\"-4242\",\"ranked\":true,"
                + "\"opponent\":{\"name\":\"Alex\"" + opponent + "}}}";
    }

    private static void send(GameSession game, String type, String payload) {
        game.server.send("{\"type\":\"" + type + "\",\"payload\":" + payload + "}");
    }

    /** The payload of the next message of this type that the game sent. */
    private static JsonObject awaitSent(GameSession game, String type) {
        JsonObject message = game.server.awaitMessage(type, 10000);
        assertNotNull(message, "no " + type);
        return message.getAsJsonObject("payload");
    }

    /** Reads the new chat lines until one contains the text. */
    private static void awaitChat(GameSession game, String text) throws InterruptedException {
        StringBuilder chat = new StringBuilder();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (chat.append(game.run("chat")).append('\n').indexOf(text) >= 0) return;
        }
        throw new AssertionError("no chat line with \"" + text + "\" in: " + chat);
    }

    /** The sounds the game played, from the stand-in's "[sound] id" log lines. */
    private List<String> sounds() {
        return log.toString().lines().filter(l -> l.contains("[sound] ")).map(l -> l.substring(l.indexOf("[sound] ") + 8)).toList();
    }
}
