/*
 * Checks friend lists, invites and co-op by driving a signed-in game against a test server that
 * answers websocket messages with prepared lists. Tests register replies with setWs before the
 * session starts. They then click through screens and push server messages with send. Each step is
 * confirmed through awaitSent, awaitScreen or awaitChat. Assertions cover both what the game sends
 * and what it withholds, such as a blank friend name, a decline for an expired invite, or a leave
 * after the session has ended.
 */
package com.valranix.ranked;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valranix.ranked.GameSession.msg;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Friends, invites and co-op (jobs E1-E7) in the launcher, with the server's messages sent by the server stand-in. */
class FriendsCoopTest {

    /**
     * A JSON array of messages: Alex online at ELO 1210, and one pending request r1 from Jeb.
     */
    private static final String ALEX_ONLINE = "[" + msg("FRIEND_LIST_RESPONSE", "{\"friends\":[{\"id\":\"u1\",\"uuid\":\"a\","
            + "\"name\":\"Alex\",\"elo\":1210,\"status\":\"ONLINE\"}],\"pendingRequests\":[{\"id\":\"r1\","
            + "\"senderUuid\":\"j\",\"senderName\":\"Jeb\",\"senderElo\":1100,\"receivedAt\":1}]}") + "]";

    @TempDir
    Path gameDir;

    @Test
    void friendListLiveUpdatesInvitesAndLivesSetting() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir, server -> {
            server.setWs("FRIEND_LIST", JsonParser.parseString(ALEX_ONLINE));
            // The non-greedy pattern removes the r1 request object, so the decline reply has an
            // empty pendingRequests.
            server.setWs("FRIEND_DECLINE", JsonParser.parseString(ALEX_ONLINE.replaceFirst("\\{\"id\":\"r1\".*?}", "")));
        })) {
            game.run("click Friends");
            assertTrue(game.awaitScreen("ELO 1210", 5000).contains("Requests (1)"));
            game.run("click Add Friend");
            game.run("click 0");
            game.run("type Dinnerbone");
            game.run("click Add Friend");
            // The box was still blank at the first Add Friend click, so the first FRIEND_REQUEST
            // recorded must carry the typed name.
            assertEquals("Dinnerbone", game.awaitSent("FRIEND_REQUEST", 5000).get("targetName").getAsString(), "blank name not sent");
            game.run("click Duel");
            assertEquals("u1", game.awaitSent("DUEL_INVITE", 5000).get("friendUserId").getAsString());
            Matcher feedback = Pattern.compile(",(\\d+) Invite sent to Alex").matcher(game.awaitScreen("Invite sent", 2000));
            // The screen dump puts the y coordinate before the text; the feedback must be at y 70
            // or more.
            assertTrue(feedback.find() && Integer.parseInt(feedback.group(1)) >= 70, "drawn below the add-friend box (50 to 70), not under it");
            game.send("FRIEND_STATUS_UPDATE", "{\"friendUserId\":\"u1\",\"status\":\"IN_MATCH\"}");
            game.awaitScreen("In a match", 5000);
            // After the IN_MATCH update, no Duel button is offered for Alex.
            assertFalse(game.run("screen").contains("Duel"), "no invite to a friend in a match");
            game.run("click Requests");
            game.run("click Decline");
            assertEquals("r1", game.awaitSent("FRIEND_DECLINE", 5000).get("requestId").getAsString());
            game.awaitScreen("No pending requests.", 5000);
            game.run("click Friends");
            assertTrue(game.awaitScreen("ELO 1210", 5000).contains("Alex"), "back to the friends once the last request is gone");
            game.run("click Lives");
            assertTrue(Files.readString(gameDir.resolve("config/lwranked-coop.json")).contains("UNLIMITED"));

            // This invite expires in 1.5 seconds.
            game.server.send(invite("DUEL", System.currentTimeMillis() + 1500));
            assertTrue(game.awaitScreen("Alex challenges you to a duel", 5000).contains("GameInviteScreen"));
            game.run("key ESCAPE");
            assertTrue(game.awaitScreen("FriendListScreen", 5000).contains("FriendListScreen"), "expired invite closes");
            // A zero timeout checks that no DUEL_DECLINE was already sent.
            assertNull(game.server.awaitMessage("DUEL_DECLINE", 0));
        }
    }

    @Test
    void hostOpensTheWorldAnnouncesTheRelayHostAndCountsTheHardcoreDeath() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir, server -> {
            server.setWs("FRIEND_LIST", JsonParser.parseString(ALEX_ONLINE));
            server.setWs("COOP_OPEN", JsonParser.parseString("[" + msg("COOP_START",
                    "{\"sessionId\":\"s1\",\"seed\":\"12345\",\"guestName\":\"Alex\"}") + "]"));
        })) {
            game.run("click Friends");
            game.awaitScreen("Co-op", 5000);
            game.run("click Co-op");
            // The relay command is retried every 100 ms until it returns an empty reply, and the
            // test fails after 10 seconds.
            for (long end = System.currentTimeMillis() + 10000; !game.run("relay abc.e4mc.link").isEmpty(); Thread.sleep(100)) {
                assertTrue(System.currentTimeMillis() < end, "the co-op world is opened to LAN");
            }
            // The invite was queued while the world opened and goes out only afterwards.
            assertEquals("u1", game.awaitSent("COOP_INVITE", 5000).get("friendUserId").getAsString(), "queued invite sent");
            assertEquals("abc.e4mc.link", game.awaitSent("COOP_HOST_READY", 5000).get("host").getAsString());
            String chat = game.run("chat");
            // Chat shows the lives mode but never the relay host name.
            assertTrue(chat.contains("Lives: Shared") && !chat.contains("e4mc"), chat);

            game.run("die fall");
            // The hardcore death counts as 1 on the session death screen.
            assertTrue(game.awaitScreen("Your deaths this session", 5000).contains("session: 1"));
            game.run("click Back to Menu");
            assertEquals("s1", game.awaitSent("COOP_LEAVE", 5000).get("sessionId").getAsString());
        }
    }

    @Test
    void guestDialsOnlyTheRelayAndAnEndedSessionIsNotLeftAgain() throws Exception {
        // Accepting gets two replies: a waiting notice, then the join with seed 7.
        try (GameSession game = GameSession.signedIn(gameDir, server -> server.setWs("COOP_ACCEPT", JsonParser.parseString("["
                + msg("COOP_WAITING", "{\"sessionId\":\"s2\",\"hostName\":\"Alex\",\"message\":\"...\"}") + ","
                + msg("COOP_JOIN", "{\"matchId\":\"s2\",\"seed\":\"7\",\"mode\":\"EXTENDED\",\"hostName\":\"Alex\",\"hostUuid\":\"a\"}")
                + "]")))) {
            game.server.send(invite("COOP", System.currentTimeMillis() + 60000));
            game.awaitScreen("GameInviteScreen", 5000);
            game.run("click Accept");
            assertEquals("i1", game.awaitSent("COOP_ACCEPT", 5000).get("inviteId").getAsString());
            // This host only begins with the relay domain and ends elsewhere, so the game must not
            // connect.
            game.send("COOP_CONNECT", "{\"port\":25565,\"host\":\"abc.e4mc.link.example.com\"}");
            Thread.sleep(500);
            assertTrue(game.run("screen").contains("RankedTitleScreen"), "a host outside the relay is not dialled");
            // Upper case and a trailing dot are still accepted as the relay host.
            game.send("COOP_CONNECT", "{\"port\":25565,\"host\":\"ABC.e4mc.link.\"}");
            assertEquals("s2", game.awaitSent("COOP_GUEST_JOINED", 5000).get("sessionId").getAsString());

            game.send("COOP_ENDED", "{\"reason\":\"HOST_LEFT\"}");
            game.awaitChat("HOST_LEFT");
            game.run("pause");
            game.run("click Save and Quit");
            // Once COOP_ENDED has arrived, quitting sends no COOP_LEAVE within one second.
            assertNull(game.server.awaitMessage("COOP_LEAVE", 1000));
        }
    }

    /**
     * Builds an invite message from Alex with id i1 and the given expiry in epoch milliseconds.
     */
    private static String invite(String type, long expiresAt) {
        return msg("GAME_INVITE_RECEIVED", "{\"inviteId\":\"i1\",\"type\":\"" + type + "\",\"senderUuid\":\"a\","
                + "\"senderName\":\"Alex\",\"mode\":\"EXTENDED\",\"expiresAt\":" + expiresAt + "}");
    }
}
