/*
 * Drives two launched games against one RankedServerStub to check live spectating: one game plays
 * a ranked match and streams it, and the other opens a tournament dashboard and watches. The RELAY
 * rules make the stub answer the streamer's queue and ready messages with a match. They also
 * forward the spectator's join and the streamer's snapshot and frames to the other connection as
 * LIVE_STREAM. The first test follows one stream through a frame stall, the camera and band keys,
 * bad packets and leaving. The second test gets no relay rules and checks each way a live view
 * ends. Both go through spectator, which starts signed in with consent already on disk, and watch,
 * which walks the menus to the Watch button.
 */
package com.valranix.ranked;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import com.google.gson.JsonObject;
import lwranked.server.RankedServerStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job J1: a spectator watches from the dashboard the live stream of a match another game plays, relayed by the server stand-in. */
class LiveSpectatingTest {

    /**
     * The streamer's player UUID; json() puts it in place of every quoted 'S', so rules and
     * expected payloads name the same player as the joined game.
     */
    private static final String STEVE = "22222222-3333-4444-5555-666666666666";
    /** The server's part: the spectator's join asks the streamer for a snapshot, its snapshot and frames go on as LIVE_STREAM. */
    private static final String RELAY = "{'QUEUE_JOIN':{'type':'MATCH_FOUND','payload':{'matchId':'m1','seed':'99','ranked':true,'opponent':{'name':'Alex'}}},"
            + "'MATCH_READY':[{'type':'MATCH_COUNTDOWN','payload':{'secondsRemaining':1}},{'type':'MATCH_START','payload':{}}],"
            + "'SPECTATE_LIVE_JOIN':{'$to':'others','type':'LIVE_ENABLE','payload':{'matchId':'${msg.matchId}'}},"
            + "'LIVE_SNAPSHOT':{'$to':'others','type':'LIVE_STREAM','payload':{'matchId':'${msg.matchId}','playerUuid':'S','kind':'snapshot','dataBase64':'${msg.dataBase64}'}},"
            + "'LIVE_FRAME':{'$to':'others','type':'LIVE_STREAM','payload':{'matchId':'${msg.matchId}','playerUuid':'S','kind':'frames','seq':'${msg.seq}','dataBase64':'${msg.dataBase64}'}}}";

    @TempDir
    Path gameDir;
    /**
     * A second directory, so the streamer's game writes its own config and consent files while
     * pointing at the same server port.
     */
    @TempDir
    Path streamerDir;

    /**
     * Only the exact token 'S' with its quotes is replaced, and this happens before
     * GameSession.json turns single quotes into double ones. For example,
     * {'uuid':'S','name':'Steve'} gets STEVE as its uuid while 'Steve' and 'snapshot' stay as they
     * are.
     */
    private static JsonObject json(String text) {
        return GameSession.json(text.replace("'S'", "'" + STEVE + "'"));
    }

    /** Signed in, with the cup whose only match m1 Steve plays. */
    private GameSession spectator(Consumer<RankedServerStub> rules) throws Exception {
        // These rules are set before the game launches, and the caller's rules run last, so they
        // can add to or replace the tournament list, the cup's one-match bracket and the
        // SPECTATE_JOIN reply.
        return GameSession.online(gameDir, s -> {
            s.setRest("GET /api/tournaments", json("{'tournaments':[{'tournamentId':'cup','name':'Spring Open','status':'IN_PROGRESS'}]}"));
            s.setRest("GET /api/tournaments/cup", json("{'tournament':{'tournamentId':'cup','name':'Spring Open','state':'IN_PROGRESS'},'bracket':[{'round':1,'matchId':'m1'}]}"));
            s.setWs("SPECTATE_JOIN", json("{'type':'SPECTATOR_UPDATE','payload':{'players':[{'uuid':'S','name':'Steve'}]}}"));
            rules.accept(s);
        });
    }

    /** From the title screen to the cup's dashboard, which shows the text, then Watch Steve. */
    private static void watch(GameSession game, String dashboard) throws Exception {
        game.run("click Tournaments");
        // clickText waits up to 5 s for the text, then clicks 2 px inside the position where that
        // text was drawn.
        game.clickText("Spring Open");
        game.awaitScreen("View Bracket", 5000);
        game.run("click View Bracket");
        game.clickText("\u25B6");
        // The dashboard text is only checked once Watch Steve is drawn, so the text passed in must
        // be on that same screen.
        assertTrue(game.awaitScreen("Watch Steve", 5000).contains(dashboard), dashboard);
        game.run("click Watch Steve");
        // JsonObject equality compares every member, so the join payload must hold exactly matchId
        // and the streamer's UUID, with nothing extra.
        assertEquals(json("{'matchId':'m1','playerUuid':'S'}"), game.server.awaitMessage("SPECTATE_LIVE_JOIN", 3000).get("payload"));
    }

    @Test
    void spectatorWatchesTheStreamOfARankedMatchWithTheHudBandThenLeaves() throws Exception {
        // Each RELAY entry becomes a WebSocket rule keyed by the incoming message type. Its value
        // is one reply, or an array of replies sent in turn (MATCH_READY gives the countdown, then
        // the start).
        try (GameSession game = spectator(s -> json(RELAY).entrySet().forEach(e -> s.setWs(e.getKey(), e.getValue())))) {
            // Closing happens from the inside out, so the streamer's game quits first, while the
            // server the spectator owns is still running.
            try (GameSession streamer = game.join(streamerDir, "Steve", STEVE)) {
                assertTrue(streamer.awaitScreen("Online", 10000).contains("Online"), "streamer signed in");
                // No message is sent by hand here: the QUEUE_JOIN and MATCH_READY rules carry the
                // streamer from the queue to Match started!.
                streamer.run("click Play Ranked");
                assertTrue(streamer.awaitScreen("Accept (", 10000).contains("Accept ("), "match found");
                streamer.run("click Accept");
                assertTrue(streamer.await("chat", "Match started!", 10000).contains("Match started!"), "match started");

                watch(game, "Watch Steve");
                String band = game.awaitScreen("Surface", 10000);
                // A dump that starts with screen: none means no GUI screen is open over the
                // streamed view, and every band text must be present in it.
                assertTrue(band.startsWith("screen: none") && band.contains("Surface") && band.contains("EN DIRECT") && band.contains("Steve") && band.contains("Epaule"), band);
                streamer.run("dimension nether");
                // Nether can only appear if frames sent after the snapshot reach the spectator.
                assertTrue(game.awaitScreen("Nether", 5000).contains("Nether"), "later frames played");
                // A stall: 3 s of frames held back, then pushed at once; the view catches up and goes on.
                game.server.setWs("LIVE_FRAME", null);
                // With the LIVE_FRAME rule removed, the stub still records the streamer's frames
                // in messages() but forwards none of them; stall marks where the held-back ones
                // begin.
                int stall = game.server.messages().size();
                streamer.run("dimension end");
                game.run("wait 3000");
                // Every LIVE_FRAME recorded since the mark is sent again at once as LIVE_STREAM,
                // with its own seq and data.
                for (JsonObject m : game.server.messages().subList(stall, game.server.messages().size())) {
                    if (!m.get("type").getAsString().equals("LIVE_FRAME")) continue;
                    JsonObject frames = m.getAsJsonObject("payload");
                    game.server.send("LIVE_STREAM", json("{'matchId':'m1','playerUuid':'S','kind':'frames','seq':"
                            + frames.get("seq") + ",'dataBase64':'" + frames.get("dataBase64").getAsString() + "'}"));
                }
                // Restores the relay so that frames after the burst flow as before.
                game.server.setWs("LIVE_FRAME", json(RELAY).get("LIVE_FRAME"));
                // The leading space in " End" keeps a word that merely contains End from passing
                // the check.
                assertTrue(game.awaitScreen("End", 5000).contains(" End"), "frames after the stall played");
                // The stub logs what it sent with the prefix WS ->. The first LIVE_STREAM it sent
                // must be the snapshot, and at least two frame batches must follow.
                List<String> sent = game.server.lines().stream().filter(l -> l.startsWith("WS -> {\"type\":\"LIVE_STREAM\"")).toList();
                assertTrue(sent.get(0).contains("\"kind\":\"snapshot\"") && sent.stream().filter(l -> l.contains("\"frames\"")).count() >= 2, sent.toString());
                assertTrue(game.run("rendered").contains("entity_translucent"), "the ghost is drawn");

                game.run("key C");
                assertTrue(game.awaitScreen("Subjective", 2000).contains("Subjective"), "C cycles the camera");
                game.run("key H");
                game.run("wait 200");
                assertFalse(game.run("screen").contains("EN DIRECT"), "H hides the band");
                // A second H press shows the band again before the packet notes are read from the
                // screen.
                game.run("key H");
                // Past a gap in seq, six packets (ids 0-5) without their fields; then a batch that is not gzip.
                game.server.send("LIVE_STREAM", json("{'matchId':'m1','playerUuid':'S','seq':100000,'dataBase64':'H4sIAIW7I2sC/2NkYGBgBEMmIGYGYhYgZmUAAFhRtQUYAAAA'}"));
                game.server.send("LIVE_STREAM", json("{'matchId':'m1','playerUuid':'S','dataBase64':'bm90IGd6aXA='}"));
                String notes = game.awaitScreen("paquet(s) refuse(s)", 3000);
                // (?s) lets . match across lines; the seq jump to 100000 must be reported as a
                // five-digit number of lost batches.
                assertTrue(notes.matches("(?s).*\\d{5} lot\\(s\\) perdu\\(s\\).*"), notes);

                game.run("pause");
                game.run("click Save and Quit");
                // Leaving through Save and Quit must send SPECTATE_LIVE_LEAVE with the same
                // payload as the join.
                assertEquals(json("{'matchId':'m1','playerUuid':'S'}"), game.server.awaitMessage("SPECTATE_LIVE_LEAVE", 3000).get("payload"));
                assertTrue(game.awaitScreen("RankedTitleScreen", 3000).contains("Play Ranked"));
            }
        }
    }

    @Test
    void aLiveEndsOnCancelALiveErrorItsClosingOrNoSnapshotIn25s() throws Exception {
        // No relay rules are set, so no snapshot ever reaches this spectator.
        try (GameSession game = spectator(s -> { })) {
            // Marks the live as on before watching, so the dashboard shows who turned it on.
            game.server.send("LIVE_MATCH_STATE", json("{'matchId':'m1','enabled':true,'enabledByName':'Steve'}"));
            watch(game, "Live view turned on by Steve");
            assertTrue(game.awaitScreen("Instantane demande", 2000).contains("Watching Steve"));
            game.run("click Cancel");
            assertNotNull(game.server.awaitMessage("SPECTATE_LIVE_LEAVE", 3000));
            assertTrue(game.awaitScreen("RankedTitleScreen", 2000).contains("RankedTitleScreen"));

            watch(game, "Watch Steve");
            // Two ERRORs in a row: the screen must end up showing the second one's message, and a
            // SPECTATE_LIVE_LEAVE must follow.
            game.server.send("ERROR", json("{'code':'LIVE_FORBIDDEN','message':'not for spectators'}"));
            game.server.send("ERROR", json("{'code':'LIVE_NOT_ENABLED','message':'Steve has not opened his view'}"));
            assertTrue(game.awaitScreen("opened his view", 3000).contains("opened his view"), "a producer error does not end it");
            assertNotNull(game.server.awaitMessage("SPECTATE_LIVE_LEAVE", 3000));
            game.run("click Cancel");

            // A state with no enabled field makes the dashboard read Live view is off, yet Watch
            // still starts a view.
            game.server.send("LIVE_MATCH_STATE", json("{'matchId':'m1'}"));
            watch(game, "Live view is off");
            // Turning the live off while it is being watched must close the view.
            game.server.send("LIVE_MATCH_STATE", json("{'matchId':'m1','enabled':false}"));
            assertTrue(game.awaitScreen("Le direct a ete referme", 3000).contains("Le direct a ete referme"));
            game.run("click Cancel");

            watch(game, "Watch Steve");
            // The 30 s wait covers the 25 s snapshot deadline with margin.
            assertTrue(game.awaitScreen("le joueur n'emet pas", 30000).contains("le joueur n'emet pas"), "no snapshot in 25 s");
            assertNotNull(game.server.awaitMessage("SPECTATE_LIVE_LEAVE", 3000));
        }
    }
}
