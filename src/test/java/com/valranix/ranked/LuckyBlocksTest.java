/*
 * Checks the mod's lucky blocks in launched games. Inside a match, drops follow the match seed and
 * the position, and outside one they vary. Blocks placed in a match world are saved and reloaded
 * across a rejoin. Opened blocks that were not silk-touched reach the HUD and the HEARTBEAT, and
 * no luck is sampled when the luckstats mod is absent. Drops are read from System.err, which the
 * Log extension captures per test. drops() takes the slice of that log written while one action
 * ran. Each test signs in by clicking Accept and then drives the game with launcher commands.
 */
package com.valranix.ranked;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fair lucky blocks (jobs C1-C3): lucky blocks placed and broken in the launcher during ranked matches. */
class LuckyBlocksTest {

    @TempDir
    Path gameDir;
    /**
     * This must be a registered instance field, so that System.err is redirected into it before
     * each test and restored after.
     */
    @RegisterExtension
    final GameSession.Log log = new GameSession.Log();

    @Test
    void dropsFollowTheMatchSeedAndPositionOnlyInAMatch() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            List<String> first = matchDrops(game, "mc1first0001", "-4242");
            // Matches with different ids but the same seed must drop the same things, and a
            // different seed must drop different things.
            assertEquals(first, matchDrops(game, "mc1again0001", "-4242"));
            assertNotEquals(first, matchDrops(game, "mc1other0001", "77"));
            game.run("world");
            // world opens a plain world outside any match, where two rounds at the same eight
            // positions must differ.
            assertNotEquals(placeAndBreak(game), placeAndBreak(game), "outside a match the drops are unseeded");
        }
    }

    @Test
    void placedLuckyBlocksAreReloadedWhenTheMatchWorldReopens() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.enterMatch("mc2placed001", "-4242", "Alex");
            game.startMatch();
            game.run("place 4 70 4");
            game.run("place -3 70 -3");
            game.run("place 1 70 1");
            // The stone at 2 70 2 is not a lucky block, and it must not show up in the saved set.
            game.run("place 2 70 2 minecraft:stone");
            game.run("break 4 70 4");
            game.run("break -3 70 -3");
            game.run("pause");
            // Quitting closes the match world before the rejoin reopens it.
            game.run("click Save and Quit");
            // An activeMatchId in AUTH_SUCCESS is what makes the game ask to rejoin that match.
            game.send("AUTH_SUCCESS", "{\"token\":\"t\",\"user\":{\"name\":\"Tester\"},\"activeMatchId\":\"mc2placed001\"}");
            game.awaitSent("REJOIN_MATCH");
            game.send("REJOIN_SUCCESS", "{\"matchId\":\"mc2placed001\",\"seed\":\"-4242\",\"opponentName\":\"Alex\"}");
            game.awaitChat("Reconnected to match!");
            game.run("place 3 70 3");
            JsonObject saved = JsonParser.parseString(Files.readString(
                    gameDir.resolve("saves/lwr_ranked_mc2place/lwranked_placed_blocks.json"))).getAsJsonObject();
            Set<Long> placed = new HashSet<>();
            saved.getAsJsonObject("placedBlocks").getAsJsonArray("minecraft:overworld").forEach(p -> placed.add(p.getAsLong()));
            // The expected set keeps both broken positions and the one placed after the rejoin,
            // and leaves out the stone.
            assertEquals(Set.of(pos(-3), pos(1), pos(3), pos(4)), placed);
            assertEquals(2, saved.get("placedCounter").getAsLong(), "both opened placed blocks count, and the count goes on after the rejoin");
        }
    }

    @Test
    void openedLuckyBlocksWithoutSilkTouchReachTheHudAndHeartbeat() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.enterMatch("mc3opened001", "5", "Alex");
            game.startMatch();
            // Of the four blocks broken, one is silk-touched and one is stone, so 2 are opened.
            for (String block : List.of("1 70 1", "2 70 2", "3 70 3", "4 70 4 minecraft:stone")) game.run("place " + block);
            for (String block : List.of("1 70 1", "2 70 2 silk", "3 70 3", "4 70 4")) game.run("break " + block);
            assertTrue(game.awaitScreen("LB 2", 5000).contains("LB 2"), "own panel (the opponent's shows LB 0)");
            JsonObject beat = null;
            // Heartbeats come on their own schedule, so this keeps reading them until one reports
            // both counts at 2 or 12 s pass. Each awaitSent asserts a message arrived, so beat is
            // not null afterwards.
            for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; ) {
                beat = game.awaitSent("HEARTBEAT");
                if (beat.get("luckyBlocksOpened").getAsInt() == 2 && beat.has("luckSampleCount")
                        && beat.get("luckSampleCount").getAsInt() == 2) break;
            }
            assertEquals(2, beat.get("luckyBlocksOpened").getAsInt());
            assertEquals(2, beat.get("luckSampleCount").getAsInt(), "LuckyStats counts the opened blocks, not the silk-touched one");
            assertEquals(0, beat.get("luckPermilSum").getAsInt(), "the launcher's lucky blocks have luck 0");
        }
    }

    @Test
    void withoutLuckyStatsNoLuckIsSampled() throws Exception {
        // Set before the game launches so the launcher leaves the mod out, and cleared in finally
        // so later tests in the same JVM load it again.
        System.setProperty("launcher.absentMods", "luckstats");
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.startMatch("mc4nostats01", "5", "Alex");
            assertFalse(game.awaitSent("HEARTBEAT").has("luckPermilSum"), "LuckyStats is absent: no luck sampled");
        } finally {
            System.clearProperty("launcher.absentMods");
        }
    }

    /** A match whose lucky blocks stood before its start; its drops, then the match is cancelled. */
    private List<String> matchDrops(GameSession game, String matchId, String seed) throws Exception {
        game.enterMatch(matchId, seed, "Alex");
        for (int x = 0; x < 8; x++) game.run("place " + x + " 70 3");
        // The blocks are placed between MATCH_READY and MATCH_START.
        game.startMatch();
        List<String> drops = drops(() -> {
            for (int x = 0; x < 8; x++) game.run("break " + x + " 70 3");
        });
        // Cancelling ends the match so that the next enterMatch can queue again.
        game.send("ERROR", "{\"code\":\"MATCH_CANCELLED\"}");
        game.awaitScreen("Match cancelled", 5000);
        return drops;
    }

    private List<String> placeAndBreak(GameSession game) {
        return drops(() -> {
            for (int x = 0; x < 8; x++) game.run("place " + x + " 70 3");
            for (int x = 0; x < 8; x++) game.run("break " + x + " 70 3");
        });
    }

    /** The drops the Lucky Block stand-in logged while the action ran. */
    private List<String> drops(Runnable action) {
        // The offset is taken before the action, so only output written during it is scanned; 13
        // is the length of "[lucky] drop ", leaving the drop text after the marker.
        int from = log.size();
        action.run();
        return log.toString().substring(from).lines().filter(l -> l.contains("[lucky] drop "))
                .map(l -> l.substring(l.indexOf("[lucky] drop ") + 13)).collect(Collectors.toList());
    }

    private static long pos(int xyz) {
        // Packs the coordinates into one long, the same form as the saved placedBlocks values it
        // is compared with.
        return BlockPos.m_121882_(xyz, 70, xyz);
    }
}
