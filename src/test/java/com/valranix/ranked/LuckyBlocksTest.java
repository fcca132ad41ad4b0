package com.valranix.ranked;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fair lucky blocks (jobs C1-C3): lucky blocks placed and broken in the launcher during ranked matches. */
class LuckyBlocksTest {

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
    void dropsFollowTheMatchSeedAndPositionOnlyInAMatch() throws Exception {
        try (GameSession game = signedIn()) {
            List<String> first = matchDrops(game, "mc1first0001", "-4242");
            assertEquals(first, matchDrops(game, "mc1again0001", "-4242"));
            assertNotEquals(first, matchDrops(game, "mc1other0001", "77"));
            game.run("world");
            assertNotEquals(placeAndBreak(game), placeAndBreak(game), "outside a match the drops are unseeded");
        }
    }

    @Test
    void placedLuckyBlocksAreReloadedWhenTheMatchWorldReopens() throws Exception {
        try (GameSession game = signedIn()) {
            enter(game, "mc2placed001", "-4242");
            start(game);
            game.run("place 4 70 4");
            game.run("break 4 70 4");
            game.run("place 1 70 1");
            game.run("place 2 70 2 minecraft:stone");
            game.run("pause");
            game.run("click Save and Quit");
            send(game, "AUTH_SUCCESS", "{\"token\":\"t\",\"user\":{\"name\":\"Tester\"},\"activeMatchId\":\"mc2placed001\"}");
            awaitSent(game, "REJOIN_MATCH");
            send(game, "REJOIN_SUCCESS", "{\"matchId\":\"mc2placed001\",\"seed\":\"-4242\",\"opponentName\":\"Alex\"}");
            awaitChat(game, "Reconnected to match!");
            game.run("place 3 70 3");
            JsonObject saved = JsonParser.parseString(Files.readString(
                    gameDir.resolve("saves/lwr_ranked_mc2place/lwranked_placed_blocks.json"))).getAsJsonObject();
            Set<Long> placed = new HashSet<>();
            saved.getAsJsonObject("placedBlocks").getAsJsonArray("minecraft:overworld").forEach(p -> placed.add(p.getAsLong()));
            assertEquals(Set.of(pos(1), pos(3), pos(4)), placed);
            assertEquals(1, saved.get("placedCounter").getAsLong(), "the counter goes on from before the rejoin");
        }
    }

    @Test
    void openedLuckyBlocksWithoutSilkTouchReachTheHudAndHeartbeat() throws Exception {
        try (GameSession game = signedIn()) {
            enter(game, "mc3opened001", "5");
            start(game);
            for (String block : List.of("1 70 1", "2 70 2", "3 70 3", "4 70 4 minecraft:stone")) game.run("place " + block);
            for (String block : List.of("1 70 1", "2 70 2 silk", "3 70 3", "4 70 4")) game.run("break " + block);
            assertTrue(game.awaitScreen("LB 2", 5000).contains("LB 2"), "own panel (the opponent's shows LB 0)");
            JsonObject beat = null;
            for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; ) {
                beat = awaitSent(game, "HEARTBEAT");
                if (beat.get("luckyBlocksOpened").getAsInt() == 2) break;
            }
            assertEquals(2, beat.get("luckyBlocksOpened").getAsInt());
            assertFalse(beat.has("luckPermilSum"), "LuckyStats is absent: no luck sampled");
        }
    }

    private GameSession signedIn() throws Exception {
        GameSession game = GameSession.start(gameDir);
        game.run("click Accept");
        game.awaitScreen("Online", 10000);
        return game;
    }

    /** A match whose lucky blocks stood before its start; its drops, then the match is cancelled. */
    private List<String> matchDrops(GameSession game, String matchId, String seed) throws Exception {
        enter(game, matchId, seed);
        for (int x = 0; x < 8; x++) game.run("place " + x + " 70 3");
        start(game);
        List<String> drops = drops(() -> {
            for (int x = 0; x < 8; x++) game.run("break " + x + " 70 3");
        });
        send(game, "ERROR", "{\"code\":\"MATCH_CANCELLED\"}");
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
        int from = log.size();
        action.run();
        return log.toString().substring(from).lines().filter(l -> l.contains("[lucky] drop "))
                .map(l -> l.substring(l.indexOf("[lucky] drop ") + 13)).collect(Collectors.toList());
    }

    /** Queue, MATCH_FOUND with this seed, Accept: the world loads (MATCH_READY). */
    private static void enter(GameSession game, String matchId, String seed) throws InterruptedException {
        game.run("click Play Ranked");
        send(game, "MATCH_FOUND", "{\"matchId\":\"" + matchId + "\",\"seed\":\"" + seed
                + "\",\"ranked\":true,\"opponent\":{\"name\":\"Alex\"}}");
        game.awaitScreen("Accept (", 5000);
        game.run("click Accept");
        awaitSent(game, "MATCH_READY");
    }

    private static void start(GameSession game) throws InterruptedException {
        send(game, "MATCH_START", "{}");
        awaitChat(game, "Match started!");
    }

    private static long pos(int xyz) {
        return BlockPos.m_121882_(xyz, 70, xyz);
    }

    private static void send(GameSession game, String type, String payload) {
        game.server.send("{\"type\":\"" + type + "\",\"payload\":" + payload + "}");
    }

    private static JsonObject awaitSent(GameSession game, String type) {
        JsonObject message = game.server.awaitMessage(type, 10000);
        assertNotNull(message, "no " + type);
        return message.getAsJsonObject("payload");
    }

    private static void awaitChat(GameSession game, String text) throws InterruptedException {
        StringBuilder chat = new StringBuilder();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (chat.append(game.run("chat")).append('\n').indexOf(text) >= 0) return;
        }
        throw new AssertionError("no chat line with \"" + text + "\" in: " + chat);
    }
}
