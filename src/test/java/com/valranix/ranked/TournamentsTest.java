/*
 * Tests the tournament screens: the list and joining with a code, the lobby, the bracket and the
 * spectator dashboard, and the ghost view in a world. atList starts a signed-in game with list,
 * detail and spectating answers, then opens the list; toBracket goes on from there through the
 * lobby. Single-quoted JSON goes through the local json helper, which swaps the short id 'C' for a
 * full UUID. Assertions read screen text, including label positions, and the messages sent to the
 * stub.
 */
package com.valranix.ranked;

import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs F1-F4: tournament list, lobby, bracket, spectator dashboard and ghost view. */
class TournamentsTest {

    /**
     * Carol's UUID, put in place of every quoted 'C' by json below; Alice keeps the short id 'A'.
     */
    private static final String C = "33333333-3333-3333-3333-333333333333";
    /** Five rounds (wider than the screen): 1 decided, 2 awaiting a ruling, 4 being played, 5 to come. */
    private static final String CUP = "{'tournament':{'tournamentId':'cup','name':'Spring Open','state':'IN_PROGRESS','currentRound':4,"
            + "'totalRounds':5},'participants':[{'uuid':'A','name':'Alice'},{'uuid':'C','name':'Carol'}],'bracket':[{'round':1,"
            + "'playerUuids':['A','C'],'winnerUuid':'A'},{'round':2,'playerUuids':['A','C'],'expiredAt':5},{'round':4,'matchId':'fin'},"
            + "{'round':5}]}";
    /**
     * List with only the cup, used to reach its lobby and bracket.
     */
    private static final String LIST = "{'tournaments':[{'tournamentId':'cup','name':'Spring Open','status':'IN_PROGRESS'}]}";

    @TempDir
    Path gameDir;

    /**
     * Only the exact quoted token 'C' is replaced, so other C letters in names are left alone.
     */
    private static JsonObject json(String text) {
        return GameSession.json(text.replace("'C'", "'" + C + "'"));
    }

    /** Signed in, on the tournament list, with the given list answer. */
    private GameSession atList(String list) throws Exception {
        GameSession game = GameSession.online(gameDir, s -> {
            s.setRest("GET /api/tournaments", json(list));
            s.setRest("GET /api/tournaments/cup", json(CUP));
            // Answer to SPECTATE_JOIN: 754000 ms is 12 min 34 s, shown as "00:12:34"; Carol has
            // opened 12 lucky blocks and is in the Nether, and Alice has 3 deaths.
            s.setWs("SPECTATE_JOIN", json("{'type':'SPECTATOR_UPDATE','payload':{'matchTimeMs':754000,'players':[{'uuid':'C','name':'Carol',"
                    + "'luckyBlocksOpened':12,'dimension':'minecraft:the_nether'},{'uuid':'A','name':'Alice','deaths':3}]}}"));
        });
        game.run("click Tournaments");
        return game;
    }

    private static boolean shows(GameSession game, String text, long ms) throws InterruptedException {
        return game.awaitScreen(text, ms).contains(text);
    }

    /** From the list to the cup's bracket, through its lobby. */
    private static GameSession toBracket(GameSession game) throws Exception {
        // The cup's lobby must show "Round 4 of 5" before the bracket is opened.
        game.clickText("Spring Open");
        assertTrue(shows(game, "Round 4 of 5", 5000), "lobby");
        game.run("click View Bracket");
        return game;
    }

    @Test
    void listShowsOpenTournamentsPagesAndJoinsWithTheCode() throws Exception {
        // The completed cup must be hidden, so ten entries are left, and Weekly 9 falls on the
        // second of two pages; the weeklies use 'state' instead of 'status'.
        StringBuilder list = new StringBuilder("{'tournaments':[{'tournamentId':'p','name':'Private Cup','status':'REGISTRATION',"
                + "'liveSpectate':true},{'tournamentId':'o','name':'Old Cup','status':'COMPLETED'}");
        for (int i = 1; i <= 9; i++) list.append(",{'tournamentId':'w").append(i).append("','name':'Weekly ").append(i).append("','state':'SEEDING'}");
        try (GameSession game = atList(list + "]}")) {
            String screen = game.awaitScreen("1 / 2", 5000);
            assertTrue(screen.contains("Private Cup") && !screen.contains("Old Cup") && !screen.contains("Weekly 9"), screen);
            // List requests carry a Bearer token.
            assertTrue(game.server.awaitRequest("GET /api/tournaments", 1000).get("authorization").getAsString().startsWith("Bearer "));
            game.run("click >");
            assertTrue(shows(game, "Weekly 9", 2000), "second page");
            game.run("click <");
            game.run("click Invite code");
            // Typed "ab-c12x9" must be sent as "ABC12X": uppercased, the dash dropped, and cut to
            // six characters.
            game.run("type ab-c12x9");
            game.clickText("Join");
            // For a live-spectate tournament the first Join only shows a notice, and the second
            // one joins.
            assertTrue(shows(game, "LIVE SPECTATING", 2000), "live-spectate notice first");
            game.run("click Join");
            assertEquals(json("{'tournamentId':'p','code':'ABC12X'}"), game.awaitSent("TOURNAMENT_JOIN", 3000));
            assertTrue(shows(game, "TournamentLobbyScreen", 3000));
            // Back reloads the list, which now fails with 500, and the server's message must be
            // shown.
            game.server.setRest("GET /api/tournaments", json("{'$status':500,'$body':{'error':'X','message':'Service down'}}"));
            game.run("click Back");
            assertTrue(shows(game, "Service down", 5000), "server error shown");
        }
    }

    @Test
    void lobbyRefreshesStartsFollowsUpdatesAndLeaves() throws Exception {
        try (GameSession game = atList("{'tournaments':[{'tournamentId':'t1','name':'Private Cup'}]}")) {
            // The detail has no state, and the lobby must show REGISTRATION, along with 3 / 8
            // players.
            game.server.setRest("GET /api/tournaments/t1", json("{'tournament':{'tournamentId':'t1','name':'Private Cup','playerCount':3,'maxPlayers':8}}"));
            game.server.setRest("POST /api/tournaments/t1/start", json("{'$status':403,'$body':{'error':'FORBIDDEN','message':'Only the organizer'}}"));
            game.clickText("Private Cup");
            assertTrue(game.awaitScreen("3 / 8", 3000).contains("Status: REGISTRATION"));
            assertNotNull(game.server.awaitRequest("GET /api/tournaments/t1", 1000));
            // A second detail request within 7 s shows the lobby refreshes about every 5 s.
            assertNotNull(game.server.awaitRequest("GET /api/tournaments/t1", 7000), "refreshed every 5 s");
            game.run("click Start Tournament");
            assertNotNull(game.server.awaitRequest("POST /api/tournaments/t1/start", 3000).get("authorization"));
            assertTrue(shows(game, "Only the organizer", 3000), "start refused shown");
            game.server.send("TOURNAMENT_UPDATE", json("{'tournamentId':'t1','name':'Private Cup','state':'SEEDING'}"));
            // Round 0 is announced as "Round 1"; the SEEDING update must turn Leave inactive.
            game.server.send("TOURNAMENT_MATCH_STARTING", json("{'tournamentId':'t1','opponentName':'Bob','round':0,'countdownSecs':30}"));
            assertTrue(game.awaitScreen("SEEDING", 3000).contains("Leave\" inactive"), "update applied, leaving closed");
            String chat = game.run("chat");
            assertTrue(chat.contains("[LWR] Round 1") && chat.contains("[toast] Tournament Match: Your opponent: Bob"), chat);
            // Back in REGISTRATION, Leave works again and sends TOURNAMENT_LEAVE.
            game.server.send("TOURNAMENT_UPDATE", json("{'tournamentId':'t1','state':'REGISTRATION'}"));
            game.awaitScreen("Status: REGISTRATION", 3000);
            game.run("click Leave");
            assertEquals("t1", game.awaitSent("TOURNAMENT_LEAVE", 3000).get("tournamentId").getAsString());
            assertTrue(shows(game, "TournamentListScreen", 2000));
        }
    }

    @Test
    void bracketShowsRoundsScrollsAndOpensTheDashboardThatHandsOverToLive() throws Exception {
        try (GameSession game = toBracket(atList(LIST))) {
            String screen = game.awaitScreen("Awaiting ruling", 3000);
            // Round 1's label is checked at x=79, y=25; one scroll step by key, button or wheel
            // moves it 140 pixels, to x=-61.
            assertTrue(screen.contains("79,25 Round 1") && screen.contains("Round 4") && screen.contains("Alice"), screen);
            game.run("key RIGHT");
            assertTrue(shows(game, "-61,25 Round 1", 2000), "arrow key scrolls");
            game.run("scroll 300 150 1");
            assertTrue(shows(game, "79,25 Round 1", 2000), "wheel scrolls back");
            game.run("click >");
            assertTrue(shows(game, "-61,25 Round 1", 2000), "button scrolls");
            // The play mark opens round 4's match, "fin", in the dashboard through SPECTATE_JOIN.
            game.clickText("\u25B6");
            assertEquals("fin", game.awaitSent("SPECTATE_JOIN", 3000).get("matchId").getAsString());
            screen = game.awaitScreen("LB 12", 3000);
            assertTrue(screen.contains("00:12:3") && screen.contains("Nether") && screen.contains("\u2620 3"), screen);
            game.run("click Watch Carol");
            // Watching Carol hands over to live spectating with her full UUID.
            assertEquals(json("{'matchId':'fin','playerUuid':'C'}"), game.awaitSent("SPECTATE_LIVE_JOIN", 3000), "hand-over to live");
        }
    }

    @Test
    void ghostViewDrawsInTheWorldAndFOpensTheDashboard() throws Exception {
        try (GameSession game = toBracket(atList(LIST))) {
            game.clickText("\u25B6");
            // With no world loaded, the dashboard's Ghost View button is inactive.
            assertTrue(game.awaitScreen("Carol", 3000).contains("Ghost View\" inactive"), "no world, no ghost view");
            game.run("world");
            // Loading a world closes the dashboard, which leaves spectating, and it is then shown
            // again.
            assertNotNull(game.server.awaitMessage("SPECTATE_LEAVE", 3000), "the dashboard closes while the world loads");
            game.awaitScreen("Carol", 3000);
            game.run("click Ghost View");
            // With the ghost view on, no screen is open and the banner names both players and the
            // F key.
            assertTrue(game.awaitScreen("SPECTATE - Carol, Alice - F: Dashboard", 2000).startsWith("screen: none"), "banner");
            // Only Alice has no dimension in the update, so her box is the one drawn in this
            // world.
            assertTrue(game.run("rendered").contains("lines"), "box of Alice, in this dimension");
            game.run("key F");
            assertTrue(shows(game, "SpectatorDashboardScreen", 2000));
            game.run("click Stop Spectating");
            assertNotNull(game.server.awaitMessage("SPECTATE_LEAVE", 3000));
            game.run("wait 300");
            // Stop Spectating leaves, and after the wait no screen is open.
            assertEquals("screen: none", game.run("screen"), "back in the world, ghost view off");
        }
    }
}
