/*
 * Tests the launch and title flow: the update gate, recording consent, sign-in and the account
 * view, web link codes, server errors and chat. Most tests start a game whose consent is already
 * given, through online, with stub rules for REST paths and WebSocket message types, then click by
 * button text and check the screen text, the chat log and the messages the stub receives. The
 * consent test starts the game three times on the same directory, because the choice is kept there
 * between starts. The restart test replaces the stub with a new one on the same port.
 */
package com.valranix.ranked;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.Consumer;

import com.google.gson.JsonObject;

import lwranked.server.RankedServerStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valranix.ranked.GameSession.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs A2-A12: update gate, consent, ranked title screen, sign-in, account, web link, server errors, chat. */
class TitleFlowTest {

    /**
     * One directory per test, which the consent test's three starts share.
     */
    @TempDir
    Path gameDir;

    /**
     * awaitScreen returns the last screen seen, which becomes the failure message if the text
     * never appears.
     */
    private static void assertShows(GameSession game, String text) throws InterruptedException {
        String screen = game.awaitScreen(text, 5000);
        assertTrue(screen.contains(text), screen);
    }

    /** A game whose player accepted the recording consent at an earlier start, once signed in. */
    private GameSession online(Consumer<RankedServerStub> rules) throws Exception {
        // Waits for "Online" so the tests start after the connection is made.
        GameSession game = GameSession.consented(gameDir, rules);
        assertShows(game, "Online");
        return game;
    }

    @Test
    void outdatedModGetsTheUpdateScreenAtTheTitleScreen() throws Exception {
        // The stub requires 9.0.0, above the mod's 1.0.0, so the update screen must appear.
        try (GameSession game = GameSession.consented(gameDir, s -> s.setRest("GET /api/version", json("{\"minimum\":\"9.0.0\"}")))) {
            // The answer may come after the first title screen: the gate applies at each one.
            for (int i = 0; i < 50 && !game.run("screen").contains("UpdateRequiredScreen"); i++) {
                // Opening Friends and escaping back shows the title screen again, giving the gate
                // another chance up to 50 times.
                game.run("click Friends");
                game.run("key ESCAPE");
            }
            assertShows(game, "This mod is version 1.0.0; version 9.0.0 or newer");
            game.run("key ESCAPE");
            // The update screen must not close on Escape; only Quit Game leaves it.
            assertTrue(game.run("screen").contains("UpdateRequiredScreen"), "Escape does not dismiss it");
            game.run("click Quit Game");
            assertShows(game, "[game stopped]");
        }
    }

    @Test
    void consentIsAskedUntilAcceptedAndDeclineQuits() throws Exception {
        try (GameSession game = GameSession.start(gameDir)) {
            // Declining stops the game, and the next start must ask again.
            game.run("click Decline");
            assertShows(game, "[game stopped]");
        }
        try (GameSession game = GameSession.start(gameDir)) {
            assertTrue(game.run("screen").contains("ConsentScreen"), "asked again after a decline");
            game.run("click Accept");
            assertTrue(game.run("screen").contains("RankedTitleScreen"));
        }
        try (GameSession game = GameSession.start(gameDir)) {
            // A third start on the same directory goes straight to the ranked title screen.
            assertTrue(game.run("screen").contains("RankedTitleScreen"), "remembered across starts");
        }
    }

    @Test
    void signInShowsIdentityAndALinkedAccountUnlinksInTwoClicks() throws Exception {
        try (GameSession game = online(s -> {
            // The challenge's serverId must come back in the AUTH message with the player's name,
            // Tester.
            s.setRest("POST /api/auth/challenge", json("{\"serverId\":\"c0ffee\"}"));
            s.setRest("GET /api/auth/me", json("{\"discord\":{\"username\":\"tess\"},\"rank\":7,\"elo\":1234}"));
        })) {
            JsonObject auth = game.server.awaitMessage("AUTH", 1000).getAsJsonObject("payload");
            assertEquals("c0ffee", auth.get("serverId").getAsString());
            assertEquals("Tester", auth.get("minecraftUsername").getAsString());
            // "ELO - #7" is shown from the rank in /api/auth/me, with the elo of 1234 next to it.
            String screen = game.awaitScreen("ELO - #7", 5000);
            assertTrue(screen.contains("Tester") && screen.contains("1234") && screen.contains("Web Linked"), screen);
            game.run("click Web Linked");
            assertShows(game, "Linked to tess");
            game.run("click Unlink Account");
            assertShows(game, "Confirm Unlink");
            // Unlinking takes two clicks: nothing is deleted within 300 ms of the first.
            assertNull(game.server.awaitRequest("DELETE /api/auth/discord", 300), "not on the first click");
            // The account state changes before the confirm, so the refreshed view is unlinked and
            // asks for a link code.
            game.server.setRest("GET /api/auth/me", json("{\"discord\":null}"));
            game.run("click Confirm Unlink");
            assertNotNull(game.server.awaitRequest("DELETE /api/auth/discord", 3000));
            assertNotNull(game.server.awaitMessage("LINK_CODE_REQUEST", 3000), "unlinked view asks for a code");
        }
    }

    @Test
    void accountStateIsAskedAtMostEvery15Seconds() throws Exception {
        try (GameSession game = online(s -> s.setRest("GET /api/auth/me", json("{\"$status\":500,\"$body\":{\"error\":\"down\"}}")))) {
            Thread.sleep(2000); // the title screen asks again on every tick while the state is unknown
            // Only the path is compared, so a query string cannot hide a second request; exactly
            // one must arrive in 2 s while the state stays unknown.
            assertEquals(1, game.server.requests().stream().filter(r -> r.get("path").getAsString().equals("/api/auth/me")).count());
        }
    }

    @Test
    void offlineTokenAndBanAreRefused() throws Exception {
        // With token "0" the game must neither sign in nor queue, so Play Ranked only shows a
        // message.
        try (GameSession game = GameSession.start(gameDir, "0")) {
            game.run("click Accept");
            assertNull(game.server.awaitMessage("AUTH", 2000), "not signed in");
            game.run("click Play Ranked");
            assertShows(game, "Not signed in to the server");
            assertNull(game.server.awaitMessage("QUEUE_JOIN", 100));
        }
        // AUTH is answered with a ban failure, and the screen must show the ban reason and its
        // end.
        try (GameSession game = GameSession.start(gameDir, "token", s -> s.setWs("AUTH", json("{\"type\":\"AUTH_FAILURE\",\"payload\":"
                + "{\"reason\":\"Banned\",\"code\":\"BANNED\",\"banReason\":\"Griefing\",\"banExpiresAt\":1893456000000}}")))) {
            assertShows(game, "Reason: Griefing");
            assertShows(game, "Banned until");
        }
    }

    @Test
    void heartbeatInAWorldAndReconnectAfterServerRestart() throws Exception {
        try (GameSession game = online(s -> { })) {
            // Training loads a world, where heartbeats report the current dimension.
            game.run("click Training");
            JsonObject beat = game.server.awaitMessage("HEARTBEAT", 8000);
            assertEquals("minecraft:overworld", beat.getAsJsonObject("payload").get("dimension").getAsString());
            // A new stub on the same port, with the shared rules file (a path relative to the
            // working directory), must see the client sign in again and resume heartbeats; finally
            // stops it even when an assertion fails.
            int port = game.server.port();
            game.server.stop();
            RankedServerStub restarted = new RankedServerStub(port, Path.of("../stubs/server/rules.json")).start();
            try {
                assertNotNull(restarted.awaitMessage("AUTH", 10000), "signed in again");
                assertNotNull(restarted.awaitMessage("HEARTBEAT", 8000), "heartbeat resumed");
            } finally {
                restarted.stop();
            }
        }
    }

    @Test
    void webLinkCodeIsShownCopiedAndExpires() throws Exception {
        try (GameSession game = online(s -> { })) {
            game.run("click Link Web");
            assertNotNull(game.server.awaitMessage("LINK_CODE_REQUEST", 3000));
            // Expiring 125.5 s from now shows a countdown of about 2:05, so only "02:0" is
            // checked, to allow for delay before the screen updates.
            game.server.send("LINK_CODE", json("{\"code\":\"K7Q2ZP\",\"expiresAt\":" + (System.currentTimeMillis() + 125_500) + "}"));
            assertShows(game, "K7Q2ZP");
            assertShows(game, "Expires in 02:0");
            game.run("click Copy Code");
            assertShows(game, "Code copied!");
            game.run("click New Code");
            assertNotNull(game.server.awaitMessage("LINK_CODE_REQUEST", 3000));
            // A code that expired before it arrived must not be shown, only "Code expired".
            game.server.send("LINK_CODE", json("{\"code\":\"OLD111\",\"expiresAt\":" + (System.currentTimeMillis() - 1) + "}"));
            assertFalse(game.awaitScreen("Code expired", 3000).contains("OLD111"));
        }
    }

    @Test
    void serverErrorsOutsideAWorld() throws Exception {
        // Joining the queue is answered with an error whose message must be shown without leaving
        // the title screen.
        try (GameSession game = online(s -> s.setWs("QUEUE_JOIN", json("{\"type\":\"ERROR\",\"payload\":{\"code\":\"MODS_NOT_VERIFIED\"}}")))) {
            game.run("click Play Ranked");
            assertShows(game, "Your mods could not be verified");
            assertTrue(game.run("screen").contains("RankedTitleScreen"));
            // The first two codes go to the chat as toast and as plain lines, while
            // ACCOUNT_NOT_LINKED opens its own screen, from which Link Web leads on.
            game.server.send("ERROR", json("{\"code\":\"TOURNAMENT_MATCH_EXPIRED\",\"message\":\"Round 2 expired\"}"));
            game.server.send("ERROR", json("{\"code\":\"VICTORY_TOO_EARLY\",\"message\":\"too soon\"}"));
            game.server.send("ERROR", json("{\"code\":\"ACCOUNT_NOT_LINKED\"}"));
            assertShows(game, "AccountLinkRequiredScreen");
            String chat = game.run("chat");
            // A toast is written as title, colon, then the server's message.
            assertTrue(chat.contains("[toast] Your tournament match has expired.: Round 2 expired") && chat.contains("Victory not accepted: too soon"), chat);
            game.run("click Link Web");
            assertNotNull(game.server.awaitMessage("LINK_CODE_REQUEST", 3000));
            assertTrue(game.run("screen").contains("WebLinkScreen"));
        }
    }

    @Test
    void modsAreHashedAfterSignIn() throws Exception {
        // Two jars, but modCount must be 1, so the lwranked jar is not hashed.
        Files.createDirectories(gameDir.resolve("mods"));
        byte[] jar = "other mod".getBytes(StandardCharsets.UTF_8);
        Files.write(gameDir.resolve("mods/other-1.0.jar"), jar);
        Files.write(gameDir.resolve("mods/lwranked-0.9.jar"), new byte[] {1});
        // Expected hash for one mod: SHA-256 over the file name's bytes followed by the SHA-256 of
        // its contents, written in lowercase hex.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update("other-1.0.jar".getBytes(StandardCharsets.UTF_8));
        digest.update(MessageDigest.getInstance("SHA-256").digest(jar));
        try (GameSession game = online(s -> { })) {
            JsonObject payload = game.server.awaitMessage("MOD_VERIFICATION", 5000).getAsJsonObject("payload");
            assertEquals(HexFormat.of().formatHex(digest.digest()), payload.get("modsHash").getAsString());
            assertEquals(1, payload.get("modCount").getAsInt());
        }
    }

    @Test
    void rankedChatAndModerationAlerts() throws Exception {
        try (GameSession game = online(s -> { })) {
            game.run("say hello");
            game.server.send("CHAT_MESSAGE", json("{\"senderName\":\"Alex\",\"content\":\"glhf\"}"));
            // The same alert is sent twice, once with reportCount as a string and once as a
            // number, and the chat must end with exactly one report line.
            game.server.send("MODERATION_ALERT", json("{\"playerName\":\"Griefer\",\"reportCount\":\"3\",\"distinctReporters\":2}"));
            game.server.send("MODERATION_ALERT", json("{\"playerName\":\"Griefer\",\"reportCount\":3,\"distinctReporters\":2}"));
            Thread.sleep(500);
            assertEquals("<Tester> hello\n[Ranked] <Alex> glhf\n[LWR] Griefer has 3 open report(s) from 2 player(s).", game.run("chat"));
            // Outside a match, "say" stays in the local chat and sends no CHAT_SEND.
            assertNull(game.server.awaitMessage("CHAT_SEND", 100), "vanilla chat outside a match");
        }
    }

    @Test
    void inAMatchChatGoesToTheServerAndErrorsGoToChat() throws Exception {
        // Queueing is answered at once with a ranked match against Alex.
        try (GameSession game = online(s -> s.setWs("QUEUE_JOIN", json("{\"type\":\"MATCH_FOUND\",\"payload\":"
                + "{\"matchId\":\"m1\",\"seed\":\"42\",\"opponent\":{\"name\":\"Alex\",\"elo\":1100},\"ranked\":true}}")))) {
            game.run("click Play Ranked");
            game.awaitScreen("MatchFoundScreen", 3000);
            game.run("click Accept");
            assertNotNull(game.server.awaitMessage("MATCH_READY", 5000));
            game.run("say gg");
            // In a match, chat text goes to the server as CHAT_SEND.
            assertEquals("gg", game.server.awaitMessage("CHAT_SEND", 3000).getAsJsonObject("payload").get("content").getAsString());
            game.server.send("ERROR", json("{\"code\":\"ACCOUNT_NOT_LINKED\"}"));
            Thread.sleep(500);
            String chat = game.run("chat");
            // During a match this error becomes a chat line and opens no screen; the chat must
            // start with it and not show "gg".
            assertTrue(chat.startsWith("[LWR] This needs a linked web account") && !chat.contains("gg"), chat);
            assertFalse(game.run("screen").contains("AccountLinkRequiredScreen"));
            // The message has two spaces and is expected with one on screen; cancelling returns to
            // the title screen and deletes the match world.
            game.server.send("ERROR", json("{\"code\":\"MATCH_CANCELLED\",\"message\":\"Opponent  left\"}"));
            assertShows(game, "Match cancelled: Opponent left");
            assertTrue(game.run("screen").contains("RankedTitleScreen"));
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_ranked_m1")), "match world deleted");
        }
    }
}
