/*
 * Drives a launched game through GameSession against a RankedServerStub whose REST answers each
 * test sets, covering the replay browser, the viewers for format 3 and format 5 replays, and the
 * loading screen between them. Each test builds its match list with signedIn, then reaches a
 * replay with watch, or with pick once the browser is open, which click a row by pixel position
 * and then a side's button. Format 3 downloads are served as a JSON array of base64 gzip chunks
 * made by gzipBase64. The format 5 test first records a live match and then serves the recorded
 * files back. Checks read the HUD text, stub requests and the saves folder.
 */
package com.valranix.ranked;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import com.google.gson.JsonParser;
import com.valranix.ranked.replay.ReplaySession;
import com.valranix.ranked.replay.packet.ReplayIndex;
import lwranked.server.RankedServerStub;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.valranix.ranked.GameSession.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs I1-I4: replay browser, old-format viewer, LWR5 viewer and loading screen, in the launcher. */
class ReplaysTest {

    /**
     * Single-quoted fragment for the json helper: p1 is Steve and p2 is Alex, so "Watch as Steve"
     * is expected to fetch player=1 and "Watch as Alex" player=2.
     */
    private static final String PLAYERS = "'players':{'p1':{'name':'Steve','uuid':'a-1'},'p2':{'name':'Alex','uuid':'b-2'}}";

    /**
     * JUnit gives each test a fresh directory as the game directory, so the saves/lwr_replay_*
     * checks only see worlds this test made.
     */
    @TempDir
    Path gameDir;

    /** Signed in on the ranked title screen, with these matches listed and these rules. */
    private GameSession signedIn(String matchIds, Consumer<RankedServerStub> rules) throws Exception {
        // A first item with hasReplay false is always put in front, but the tests count rows from
        // the first id passed, so that item is expected to take no row; for "bad1,gone1,none1",
        // row 2 is none1.
        StringBuilder items = new StringBuilder("{'items':[{'id':'hidden','hasReplay':false," + PLAYERS + "}");
        for (String id : matchIds.split(",")) items.append(",{'id':'").append(id).append("','hasReplay':true,").append(PLAYERS).append('}');
        // The test's rules run after the list rule is set, so a test can add answers or replace
        // that one.
        return GameSession.online(gameDir, s -> {
            s.setRest("GET /api/matches", json(items + "]}"));
            rules.accept(s);
        });
    }

    /** From the title screen, watches the n-th listed match from p1's (Steve) or p2's (Alex) side. */
    private static void watch(GameSession game, int row, String side) throws InterruptedException {
        game.run("click Replays");
        game.run("wait 100"); // the last frame then shows the browser now open, not the one before
        // Row and side choice is shared with pick, so a test that is already in the browser calls
        // pick directly.
        pick(game, row, side);
    }

    /** The same from the open browser. */
    private static void pick(GameSession game, int row, String side) throws InterruptedException {
        // Rows show "vs " only once the list has loaded, so this wait keeps the click from landing
        // on an empty browser.
        game.awaitScreen("vs ", 5000);
        // Rows are 26 pixels apart starting at y=60: row 0 is clicked at y=60 and row 2 at y=112,
        // always at x=200.
        game.run("clickat 200 " + (60 + 26 * row));
        game.run("click Watch as " + side);
    }

    /**
     * A ranked match left with Save and Quit is still open ("Rejoin"), so watching is refused
     * before any replay request; the search and the Local Files tab are then checked to keep
     * separate status lines.
     */
    @Test
    void browserListsSearchesRefusesDuringAMatchAndKeepsTheLocalTabsStatus() throws Exception {
        // Only a search for Bob with these exact parameters has an answer, which is empty, so it
        // leads to "No replays found."
        try (GameSession game = signedIn("m1", s -> s.setRest("GET /api/matches?playerName=Bob&hasReplay=true&limit=100", json("{'items':[]}")))) {
            game.startMatch("live1", "7", "Alex");
            game.run("pause");
            game.run("click Save and Quit to Title");
            game.awaitScreen("Rejoin", 5000);
            // The refusal must appear inside the browser, which is why "Watch as Alex" is still
            // expected on screen next to the message.
            watch(game, 0, "Steve");
            String screen = game.awaitScreen("not available during a ranked match", 3000);
            assertTrue(screen.contains("not available") && screen.contains("Watch as Alex"), screen);
            // No metadata request may reach the stub within 300 ms, proving the refusal happens on
            // the client.
            assertNull(game.server.awaitRequest("GET /api/replays/m1", 300), "refused before any request");
            assertTrue(game.server.awaitRequest("GET /api/matches", 1000).get("query").getAsString().endsWith("&hasReplay=true&limit=100"));

            // Focuses the search field at its screen position, so the typed name goes into it.
            game.run("clickat 140 37");
            game.run("type Bob");
            game.run("click Search");
            assertTrue(game.awaitScreen("No replays found.", 3000).contains("No replays found."));
            game.run("click Local Files");
            // The sleep lets the tab switch draw before the snapshot, because no single text marks
            // the new tab alone.
            Thread.sleep(300);
            screen = game.run("screen");
            assertTrue(screen.contains("No local replays yet.") && !screen.contains("No replays found."), "its own status: " + screen);
        }
    }

    /**
     * A format 3 replay needs a world built from the match's seed; the test seeks to the death
     * event, switches camera, and checks that quitting deletes that world.
     */
    @Test
    void oldFormatReplayPlaysInASeededWorldSeeksSwitchesCameraAndDeletesTheWorld() throws Exception {
        // META marks format 3, DEATH at 30000 ms is the marker the later seek lands on, and entity
        // 7 is the single zombie counted as "1 ent.".
        StringBuilder events = new StringBuilder("[{'type':'META','t':0,'data':{'v':3}},{'type':'DEATH','t':30000},"
                + "{'type':'ENTITY_SPAWN','t':0,'data':{'i':7,'t':'minecraft:zombie'}}");
        // Ten samples from t=0 to t=90000 in steps of 10000 ms, with x = t/1000 from 0 to 90; the
        // last timestamp gives the 1:30 duration the HUD must show.
        for (int t = 0; t <= 90000; t += 10000) {
            events.append(",{'type':'POSITION','t':").append(t).append(",'data':{'x':").append(t / 1000)
                    .append(",'y':70,'z':0}},{'type':'ENTITY_STATE','t':").append(t).append(",'data':{'e':[[7,5,70,5,0]]}}");
        }
        // The quotes are swapped to double quotes here because this text is compressed instead of
        // passing through json; the result is a one-element array of chunk strings.
        String chunks = "['" + gzipBase64(events.append(']').toString().replace('\'', '"')) + "']";
        try (GameSession game = signedIn("old1", s -> {
            s.setRest("GET /api/replays/old1", json("{'matchId':'old1','formatVersion':3," + PLAYERS + "}"));
            // Both sides serve the same chunks, so either camera has data.
            s.setRest("GET /api/replays/old1/download?player=1", JsonParser.parseString(chunks));
            s.setRest("GET /api/replays/old1/download?player=2", JsonParser.parseString(chunks));
            s.setRest("GET /api/matches/old1", json("{'seed':'12345'}"));
        })) {
            watch(game, 0, "Steve");
            // Up to 20 s, since the viewer has to generate the seeded world before the HUD with
            // "Epaule" appears.
            String hud = game.awaitScreen("Epaule", 20000);
            assertTrue(hud.contains("Steve") && hud.contains("vs Alex") && hud.contains(" / 1:30"), hud);
            assertNotNull(game.server.awaitRequest("GET /api/matches/old1", 1000), "seed from the match");
            // The replay world lives under saves as lwr_replay_ followed by the match id.
            assertTrue(Files.isDirectory(gameDir.resolve("saves/lwr_replay_old1")));
            // After these keys the HUD must show the player paused at 0:30, which is the DEATH
            // event's time, in the Subjective camera.
            for (String key : new String[]{"P", "RIGHT", "PAGE_UP", "C"}) game.run("key " + key);
            hud = game.awaitScreen("Subjective", 2000);
            assertTrue(hud.contains("0:30 / 1:30") && hud.contains("1 ent.") && hud.contains("|| Pause"), "the death marker: " + hud);

            game.run("pause");
            game.run("click Save and Quit to Title");
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("RankedTitleScreen"));
            Thread.sleep(300);
            // The 300 ms sleep gives the deletion time to finish after the title screen shows.
            assertFalse(Files.exists(gameDir.resolve("saves/lwr_replay_old1")), "replay world deleted");
        }
    }

    /**
     * Records a real ranked match with a dimension change, then serves the recorded main stream
     * for p1 and the recorder's self stream as p2's other side.
     */
    @Test
    void rankedMatchRecordedByTheModPlaysBackFromTheServerWithTheOtherSide() throws Exception {
        try (GameSession game = signedIn("rec1", s -> { })) {
            game.startMatch("rec1", "7", "Alex");
            // The sleeps on either side of the dimension switch put a DIMENSION_CHANGE marker
            // inside the recording, well away from its start and end.
            Thread.sleep(1000);
            game.run("dimension nether");
            Thread.sleep(1000);
            // The recording is only complete once MATCH_END makes the client send REPLAY_END, so
            // the streams are read after that.
            game.server.send("MATCH_END", json("{'result':'WIN','eloChange':5}"));
            assertNotNull(game.server.awaitMessage("REPLAY_END", 5000));
            // chunks(null) returns the main stream and chunks("self") the self stream; both are
            // written to files that the stub serves through '$file'.
            Path main = Files.write(gameDir.resolve("main.lwr"), game.chunks(null));
            Path self = Files.write(gameDir.resolve("self.lwr"), game.chunks("self"));
            // The server's p1 is not the recorder, so the recorder's self stream stands for p2's.
            game.server.setRest("GET /api/replays/rec1", json("{'matchId':'rec1','formatVersion':5," + PLAYERS + "}"));
            game.server.setRest("GET /api/replays/rec1/download?player=1", json("{'$file':'" + main + "'}"));
            game.server.setRest("GET /api/replays/rec1/download?player=2&stream=self", json("{'$file':'" + self + "'}"));
            long change;
            long duration;
            // Indexing the same main file gives the marker time and duration that the viewer will
            // show; try-with-resources closes the index, and orElseThrow fails the test if no
            // dimension change was recorded.
            try (ReplayIndex index = ReplayIndex.open(main, gameDir.resolve("main.raw"))) {
                change = index.markers().stream().filter(m -> m.kind().equals("DIMENSION_CHANGE")).findFirst().orElseThrow().timeMs();
                duration = index.durationMs();
            }
            // Leaves the finished match world so the title screen, and with it the Replays button,
            // is reached again.
            game.run("pause");
            game.run("click Save and Quit to Title");

            watch(game, 0, "Steve");
            assertTrue(game.awaitScreen("Epaule", 10000).contains("vs Alex"));
            game.run("key P");
            game.run("key END");
            // formatTime on the full duration gives the "end / end" text shown after seeking to
            // the end.
            String end = ReplaySession.formatTime(duration) + " / " + ReplaySession.formatTime(duration);
            String hud = game.awaitScreen(end, 3000);
            // Past the change, both sides are expected in the Nether with no other-dimension
            // notice.
            assertTrue(hud.contains("Steve Nether   |   Alex Nether") && !hud.contains("autre dimension"), "a jump past the change: " + hud);
            game.run("key PAGE_DOWN");
            game.run("key C");
            hud = game.awaitScreen("Subjective", 3000);
            // The HUD must be paused at the dimension change time in the Subjective camera.
            assertTrue(hud.contains(ReplaySession.formatTime(change) + " / ") && hud.contains("|| Pause"), "back to the dimension change: " + hud);
        }
    }

    /**
     * Both ghosts get WINGS cosmetics, and the exact render calls for each ghost are compared.
     */
    @Test
    void ghostsWingsAreDrawnCutOutAndTwoSided() throws Exception {
        // Full UUIDs that differ only in their last digit; the expected output below draws the
        // first with the wide steve texture and the second with the slim alex texture.
        String players = PLAYERS.replace("a-1", "11111111-2222-3333-4444-555555555555").replace("b-2", "11111111-2222-3333-4444-555555555556");
        // The smallest playable format 3 replay: META and one position.
        String chunks = "['" + gzipBase64("[{'type':'META','t':0,'data':{'v':3}},{'type':'POSITION','t':0,'data':{'x':0,'y':70,'z':0}}]"
                .replace('\'', '"')) + "']";
        try (GameSession game = signedIn("old2", s -> {
            s.setRest("GET /api/replays/old2", json("{'matchId':'old2','formatVersion':3," + players + "}"));
            s.setRest("GET /api/replays/old2/download", JsonParser.parseString(chunks));
            s.setRest("GET /api/matches/old2", json("{'seed':'1'}"));
            // The wildcard answers the cosmetics request of any player with the same equipped
            // wings.
            s.setRest("GET /api/players/*/cosmetics", json("{'equipped':[{'id':'w','type':'WINGS'}]}"));
        })) {
            watch(game, 0, "Steve");
            game.awaitScreen("Epaule", 20000);
            // Each ghost draws its translucent body, then the elytra in the cutout, no-cull layer
            // (drawn on both faces), then lines.
            String wings = "\narmor_cutout_no_cull(minecraft:textures/entity/elytra.png)\nlines";
            String ghosts = "entity_translucent(minecraft:textures/entity/player/wide/steve.png)" + wings
                    + "\nentity_translucent(minecraft:textures/entity/player/slim/alex.png)" + wings;
            assertEquals(ghosts, game.await("rendered", ghosts, 5000));
        }
    }

    /**
     * Three rows each fail at a different step, and each must end on the loading screen's failure
     * view with Cancel hidden.
     */
    @Test
    void brokenOrMissingReplaysEndInTheLoadingScreensFailure() throws Exception {
        try (GameSession game = signedIn("bad1,gone1,none1", s -> {
            // bad1 has no formatVersion, and its p2 download is a string that does not decode;
            // gone1 has no download rule, so the stub answers 404; none1 has no rule at all, and
            // the stub's own message is expected on screen.
            s.setRest("GET /api/replays/bad1", json("{'matchId':'bad1'," + PLAYERS + "}"));
            s.setRest("GET /api/replays/bad1/download?player=2", JsonParser.parseString("['not a chunk']"));
            s.setRest("GET /api/replays/gone1", json("{'matchId':'gone1','formatVersion':5," + PLAYERS + "}"));
        })) {
            // Expected messages in row order, matched with row in the loop below.
            String[] failures = {"Replay vide ou illisible", "HTTP 404 sur", "No rule for GET /api/replays/none1"};
            for (int row = 0; row < failures.length; row++) {
                watch(game, row, "Alex");
                String screen = game.awaitScreen("REPLAY FAILED", 5000);
                assertTrue(screen.contains(failures[row]) && screen.contains("\"Cancel\" inactive hidden"), screen);
                // The first Back returns to the browser and the second to the title screen, so the
                // next watch starts from the same place.
                game.run("click Back");
                assertTrue(game.awaitScreen("ReplayBrowserScreen", 3000).contains("ReplayBrowserScreen"));
                game.run("click Back");
            }
        }
    }

    /**
     * Three cancels at different loading stages; a late answer from a cancelled load must neither
     * start a viewer nor spoil the load that follows it.
     */
    @Test
    void aCancelledLoadStartsNothingAndLeavesTheNextReplayAlone() throws Exception {
        // Two positions 60 s apart, enough for a playable replay.
        String chunks = "['" + gzipBase64(("[{'type':'META','t':0,'data':{'v':3}},{'type':'POSITION','t':0,'data':{'x':0,'y':70,'z':0}},"
                + "{'type':'POSITION','t':60000,'data':{'x':5,'y':70,'z':0}}]").replace('\'', '"')) + "']";
        try (GameSession game = signedIn("slowmeta,slowbad,slow1", s -> {
            // '$delayMs' holds the answer for that many milliseconds and '$body' is what is then
            // sent, leaving time to click Cancel first.
            s.setRest("GET /api/replays/slowmeta", json("{'$delayMs':1000,'$body':{'matchId':'slowmeta','formatVersion':3," + PLAYERS + "}}"));
            s.setRest("GET /api/replays/slowbad", json("{'matchId':'slowbad'," + PLAYERS + "}"));
            // slowbad's p1 download fails, but only after 2 s, so the failure comes in after the
            // next replay has started loading.
            s.setRest("GET /api/replays/slowbad/download?player=1", json("{'$delayMs':2000,'$body':['not a chunk']}"));
            s.setRest("GET /api/replays/slow1", json("{'matchId':'slow1','formatVersion':3," + PLAYERS + "}"));
            s.setRest("GET /api/replays/slow1/download?player=1", json("{'$delayMs':2000,'$body':" + chunks + "}"));
            // p2's download of slow1 is immediate, unlike p1's.
            s.setRest("GET /api/replays/slow1/download?player=2", JsonParser.parseString(chunks));
            s.setRest("GET /api/matches/slow1", json("{'seed':'12345'}"));
        })) {
            // Cancelled while the metadata is on its way: no viewer loads it afterwards.
            watch(game, 0, "Steve");
            game.run("click Cancel");
            assertNotNull(game.server.awaitRequest("GET /api/replays/slowmeta", 1000));
            // A second metadata request within 2.5 s would mean the cancelled load had been
            // started again.
            assertNull(game.server.awaitRequest("GET /api/replays/slowmeta", 2500), "no load after the cancel");

            // Cancelled while downloading: its late failure leaves the next replay alone.
            pick(game, 1, "Steve");
            // "Telechargement" marks the download stage, after the metadata has arrived.
            game.awaitScreen("Telechargement", 3000);
            game.run("click Cancel");
            // Alex's side of slow1 loads quickly, while slowbad's late failure is still pending.
            pick(game, 2, "Alex");
            String hud = game.awaitScreen("Epaule", 20000);
            assertTrue(hud.contains("Alex") && hud.contains("vs Steve"), hud);
            game.run("pause");
            game.run("click Save and Quit to Title");
            game.awaitScreen("RankedTitleScreen", 5000);

            // Cancelled while downloading, then the other side: its late result is not taken for the new one's.
            watch(game, 2, "Steve");
            game.awaitScreen("Telechargement", 3000);
            game.run("click Cancel");
            pick(game, 2, "Alex");
            hud = game.awaitScreen("Epaule", 20000);
            assertTrue(hud.contains("Alex") && hud.contains("vs Steve"), "the match asked for: " + hud);
        }
    }

    /**
     * Gzips the UTF-8 text and returns it in standard base64.
     */
    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are only read after this block.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
