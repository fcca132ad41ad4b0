/*
 * Plays full ranked and training flows in a signed-in game session. The test pushes server
 * messages through game.send or game.server.send and waits for what the game sends back, shows on
 * screen, prints in chat or writes to disk. Each test is one long script in which every step
 * depends on the screen and match state left by the step before. Match worlds live under
 * saves/lwr_ranked_ plus the first eight characters of the match id and must be gone once the
 * match ends or is cancelled. Played sounds are read back from the log that the registered Log
 * extension captures.
 */
package com.valranix.ranked;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Ranked matches (jobs B1-B14) played in the launcher, with the server's messages sent by the server stand-in. */
class RankedMatchTest {

    @TempDir
    Path gameDir;
    /**
     * Collects the session's log lines for this test; sounds() parses them.
     */
    @RegisterExtension
    final GameSession.Log log = new GameSession.Log();

    @Test
    void wonMatchFromQueueToResult() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.run("click Play Ranked");
            game.awaitSent("QUEUE_JOIN");
            // Queue position and size pass straight from the QUEUE_STATUS payload into the queue
            // screen text.
            game.send("QUEUE_STATUS", "{\"position\":2,\"playersInQueue\":5}");
            assertTrue(game.awaitScreen("Position 2 of 5", 5000).contains("QueueScreen"));
            // Cancelling must send QUEUE_LEAVE before the second queue attempt starts.
            game.run("click Cancel");
            game.awaitSent("QUEUE_LEAVE");

            game.run("click Play Ranked");
            // The extra elo field is appended inside the opponent object, so the accept screen
            // shows 1042 ELO next to the opponent's name.
            game.server.send(found("m1won0000001", ",\"elo\":1042"));
            assertTrue(game.awaitScreen("1042 ELO", 5000).contains("Alex"));
            game.run("click Accept");
            // Accepting sends MATCH_READY with the same match id and creates the match world, here
            // saves/lwr_ranked_m1won000 from the first eight characters of m1won0000001.
            assertEquals("m1won0000001", game.awaitSent("MATCH_READY").get("matchId").getAsString());
            assertTrue(Files.readString(gameDir.resolve("saves/lwr_ranked_m1won000/level.json")).contains("\"seed\": -42"));
            assertTrue(game.awaitScreen("Your opponent is loading", 5000).contains("WaitingForOpponentScreen"));
            game.send("MATCH_COUNTDOWN", "{\"secondsRemaining\":3}");
            assertTrue(game.awaitScreen("Get ready!", 5000).contains("MatchCountdownScreen"));
            game.send("MATCH_START", "{}");
            game.awaitChat("Match started!");
            // matchTimeMs 95000 is 95 s, so the HUD timer starts at 00:01:35; the check accepts
            // any 00:01:3x because the timer keeps running.
            game.send("OPPONENT_UPDATE", "{\"matchTimeMs\":95000,\"dimension\":\"minecraft:the_nether\",\"deaths\":2,\"luckyBlocksOpened\":7}");
            String hud = game.awaitScreen("Nether", 5000);
            assertTrue(hud.contains("Alex [1042]") && hud.contains("☠ 2") && hud.contains("LB 7") && hud.contains("00:01:3"), hud);
            // Reaching 00:01:37 shows the timer advances on its own between updates.
            game.awaitScreen("00:01:37", 5000);
            // This update has no matchTimeMs, so the timer must neither reset nor jump back to 35
            // or 36 s.
            game.send("OPPONENT_UPDATE", "{\"deaths\":3}");
            hud = game.awaitScreen("☠ 3", 5000);
            assertFalse(hud.contains("00:01:35") || hud.contains("00:01:36"), "an update without matchTimeMs keeps the timer going: " + hud);

            // Ranked games block /seed in chat.
            game.run("say /seed");
            game.awaitChat("/seed is blocked");
            // The single death here is the one VICTORY_EXTENDED later reports; the visit to the
            // end and back comes before the dragon prompt in this script.
            game.run("die");
            game.run("click Respawn");
            game.run("dimension end");
            game.run("dimension overworld");
            game.awaitChat("Kill the Ender Dragon");
            game.run("dimension end");
            game.run("dragon");
            game.run("dimension overworld");
            game.awaitSent("DRAGON_KILLED");
            game.awaitSent("TRIGON_KILLED");
            assertEquals(1, game.awaitSent("VICTORY_EXTENDED").get("deaths").getAsInt());
            // Only one message of any VICTORY kind may reach the server for the run.
            assertEquals(1, game.server.messages().stream().filter(m -> m.get("type").getAsString().startsWith("VICTORY")).count());

            // A rejoin in the world without matchTimeMs: the time counts from the local clock.
            game.send("REJOIN_SUCCESS", "{\"matchId\":\"m1won0000001\",\"seed\":\"-42\",\"opponentName\":\"Alex\",\"ranked\":true}");
            game.awaitChat("Reconnecting to match...");
            // An eloChange of 17 appears as +17 both in chat and on the result screen, which may
            // take up to 20 s.
            game.send("MATCH_END", "{\"result\":\"WIN\",\"eloChange\":17}");
            game.awaitChat("Victoire ! (+17 elo)");
            String result = game.awaitScreen("+17 ELO", 20000);
            // The time is only checked as a whole number of seconds, since the rejoin gave no
            // matchTimeMs.
            assertTrue(result.contains("VICTORY") && result.contains("Deaths: 1") && result.matches("(?s).*Time: \\d+s.*"), result);
            game.run("click Back to Menu");
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("Play Ranked"));
            // Leaving the result screen must delete the match world.
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m1won000")));
            assertTrue(sounds().contains("minecraft:ui.toast.challenge_complete"), sounds().toString());
        }
    }

    @Test
    void declinedByTimeoutThenForfeitedWhilePaused() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.run("click Play Ranked");
            game.server.send(found("m2declined01", ""));
            // The Accept countdown button confirms the accept screen is up before the countdown
            // message arrives.
            game.awaitScreen("Accept (", 5000);
            // A countdown of 1 s with no accept ends in MATCH_DECLINE, and a countdown of 0 below
            // must do the same; both return to the title screen.
            game.send("MATCH_COUNTDOWN", "{\"secondsRemaining\":1}");
            assertEquals("m2declined01", game.awaitSent("MATCH_DECLINE").get("matchId").getAsString());
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("Play Ranked"));
            game.run("click Play Ranked");
            game.server.send(found("m2declined02", ""));
            game.awaitScreen("Accept (", 5000);
            game.send("MATCH_COUNTDOWN", "{\"secondsRemaining\":0}");
            assertEquals("m2declined02", game.awaitSent("MATCH_DECLINE", 5000).get("matchId").getAsString());
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("Play Ranked"));

            game.startMatch("m3forfeit001", "-4242", "Alex");
            // A durationMs of 90000 is 90 s, so the pause countdown reads 01:2x a moment later.
            game.send("MATCH_PAUSE", "{\"reason\":\"OPPONENT_DISCONNECTED\",\"durationMs\":90000}");
            assertTrue(game.awaitScreen("Your opponent disconnected", 5000).contains("MatchPausedScreen"));
            // Escape must not close the pause screen, which the next check confirms by finding the
            // countdown still shown.
            game.run("key ESCAPE");
            assertTrue(game.run("screen").contains("Time left: 01:2"));
            // Resuming at 60000 ms sets the HUD to 00:01:0x and closes the pause screen.
            game.send("MATCH_RESUME", "{\"matchTimeMs\":60000}");
            assertTrue(game.awaitScreen("00:01:0", 5000).contains("screen: none"));
            // The warning shows the count out of three and shows gracePeriodMs 45000 as 45s.
            game.send("DISCONNECTION_WARNING", "{\"disconnectCount\":2,\"gracePeriodMs\":45000}");
            game.awaitChat("(2/3) - Grace period: 45s");

            game.send("MATCH_PAUSE", "{\"reason\":\"YOU_DISCONNECTED\"}");
            game.awaitScreen("You were disconnected", 5000);
            // Forfeit needs two clicks in a row: the key press disarms the first click, the next
            // click arms it again, and only the click after that sends FORFEIT.
            game.run("click Forfeit");
            game.run("key A");
            game.run("click Forfeit");
            // The 300 ms pause gives a wrongly sent FORFEIT time to arrive before the zero-wait
            // check.
            Thread.sleep(300);
            assertNull(game.server.awaitMessage("FORFEIT", 0), "a key press disarms the first click");
            game.run("click Forfeit");
            game.awaitSent("FORFEIT");
            // A forfeit loss prints the -12 change in chat and must close the pause screen.
            game.send("MATCH_END", "{\"result\":\"FORFEIT_LOSS\",\"eloChange\":-12}");
            game.awaitChat("Défaite par forfait. (-12 elo)");
            assertTrue(game.run("screen").contains("screen: none"), "the pause screen closes");

            game.send("GAME_INVITE_RECEIVED", "{\"inviteId\":\"i1\",\"type\":\"DUEL\",\"senderUuid\":\"" + GameSession.UUID
                    + "\",\"senderName\":\"Alex\",\"mode\":\"EXTENDED\",\"expiresAt\":9999999999999}");
            // Waits for the invite's sound to be logged before the counts are taken.
            Thread.sleep(500);
            // Three matches found (two bells each) and the invite: bell; the two accept countdowns: hat;
            // start and opponent back: pling; opponent gone (twice) and defeat: bass.
            List<String> sounds = sounds();
            assertEquals(List.of(7L, 2L, 2L, 3L), List.of("bell", "hat", "pling", "bass").stream()
                    .map(id -> sounds.stream().filter(s -> s.equals("minecraft:block.note_block." + id)).count()).toList(), sounds.toString());
        }
    }

    @Test
    void cancelledMatchThenRejoinKeepsTheMatchStart() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.enterMatch("m4cancel0001", "-4242", "Alex");
            // The double space and newline in the message are expected to collapse into single
            // spaces in the title screen notice.
            game.send("ERROR", "{\"code\":\"MATCH_CANCELLED\",\"message\":\"Opponent  failed\\n to load\"}");
            assertTrue(game.awaitScreen("Match cancelled: Opponent failed to load", 5000).contains("RankedTitleScreen"));
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m4cancel")));

            // An AUTH_SUCCESS that carries activeMatchId makes the title screen offer Rejoin
            // Match.
            game.send("AUTH_SUCCESS", "{\"token\":\"t\",\"user\":{\"name\":\"Tester\",\"elo\":1000},\"activeMatchId\":\"m5rejoin0001\"}");
            game.awaitScreen("Rejoin Match", 5000);
            game.run("click Rejoin Match");
            assertEquals("m5rejoin0001", game.awaitSent("REJOIN_MATCH").get("matchId").getAsString());
            // A null opponentUuid and mode must be accepted; matchTimeMs 125000 is 2 min 5 s, so
            // the HUD shows 00:02:0x.
            game.send("REJOIN_SUCCESS", "{\"matchId\":\"m5rejoin0001\",\"seed\":\"5555\",\"opponentName\":\"Jeb\","
                    + "\"opponentUuid\":null,\"mode\":null,\"matchTimeMs\":125000,\"status\":\"RUNNING\"}");
            game.awaitChat("Reconnected to match!");
            assertTrue(game.awaitScreen("00:02:0", 5000).contains("00:02:0"), "the HUD's timer goes on from matchTimeMs");
            assertTrue(Files.exists(gameDir.resolve("saves/lwr_ranked_m5rejoin")));
            // Announcing a tournament match before the end makes the result screen offer Back to
            // Tournament instead of the menu.
            game.send("TOURNAMENT_MATCH_STARTING", "{\"tournamentId\":\"t1\",\"opponentName\":\"Jeb\"}");
            game.send("MATCH_END", "{\"result\":\"LOSS\",\"eloChange\":-9}");
            // A result time of 2:0x means the time counts from the match start given by
            // matchTimeMs, not from the rejoin.
            assertTrue(game.awaitScreen("DEFEAT", 20000).contains("Time: 2:0"), "the match's time counts from its start");
            game.run("click Back to Tournament");
            assertTrue(game.awaitScreen("TournamentLobbyScreen", 5000).contains("Tournament Lobby"));
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m5rejoin")));
        }
    }

    @Test
    void deathScreensOfRankedAndTrainingRuns() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.enterMatch("m6deaths0001", "-4242", "Alex");
            // A MATCH_START with no countdown before it must still close the waiting screen.
            game.startMatch();
            assertTrue(game.awaitScreen("screen: none", 5000).contains("screen: none"), "MATCH_START without a countdown closes the waiting screen");
            // The ranked death screen shows the death cause's translation key and the match's
            // death count.
            game.run("die fall");
            String death = game.awaitScreen("Deaths this match: 1", 5000);
            assertTrue(death.contains("RankedDeathScreen") && death.contains("death.attack.fall"), death);
            game.run("click Respawn");
            assertTrue(game.awaitScreen("screen: none", 5000).contains("☠ 1"));
            // A null message falls back to the opponent-left text.
            game.send("ERROR", "{\"code\":\"MATCH_CANCELLED\",\"message\":null}");
            assertTrue(game.awaitScreen("Match cancelled: opponent left", 5000).contains("RankedTitleScreen"));
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m6deaths")));

            // Training allows /seed and prints the seed in chat.
            game.run("click Training");
            game.run("say /seed");
            game.awaitChat("Seed: [");
            try (var saves = Files.list(gameDir.resolve("saves"))) {
                // The test finds the training world by listing saves and taking the first folder
                // with the lwr_training_ prefix.
                Path training = saves.filter(p -> p.getFileName().toString().startsWith("lwr_training_")).findFirst().orElseThrow();
                // The world must be hardcore, so one death ends the run.
                assertTrue(Files.readString(training.resolve("level.json")).contains("\"hardcore\": true"));
                game.run("die");
                assertTrue(game.awaitScreen("one life only", 5000).contains("TrainingRunOverScreen"));
                // Starting a new run must delete the previous run's world.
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

    /**
     * Builds a whole MATCH_FOUND envelope for game.server.send; opponent is spliced in after the
     * name, so it must be empty or begin with a comma.
     */
    private static String found(String matchId, String opponent) {
        return "{\"type\":\"MATCH_FOUND\",\"payload\":{\"matchId\":\"" + matchId + "\",\"seed\":\"-4242\",\"ranked\":true,"
                + "\"opponent\":{\"name\":\"Alex\"" + opponent + "}}}";
    }

    /** The sounds the game played, from the stand-in's "[sound] id" log lines. */
    private List<String> sounds() {
        // 8 is the length of "[sound] ", so each entry is the text after that marker.
        return log.toString().lines().filter(l -> l.contains("[sound] ")).map(l -> l.substring(l.indexOf("[sound] ") + 8)).toList();
    }
}
