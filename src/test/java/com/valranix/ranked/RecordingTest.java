/*
 * Checks the replay that a ranked match produces. The main and self streams the game uploads must
 * hash to the sha256 values in REPLAY_END. Read back with ReplayIndex, the main stream must hold
 * the snapshot, the nether respawn, self samples and markers in order. Live streaming is checked
 * through the gzip, base64-encoded data in LIVE_SNAPSHOT and LIVE_FRAME payloads, which liveFrames
 * reduces to packet classes, marker kinds and "self". Both readers treat frame kind 1 as a packet,
 * 2 as a self sample and 3 as a marker.
 */
package com.valranix.ranked;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonObject;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.valranix.ranked.replay.format.SelfState;
import com.valranix.ranked.replay.packet.ReplayIndex;
import io.netty.buffer.Unpooled;
import lwranked.server.RankedServerStub;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Recording a ranked match and streaming it live (jobs H1-H2), played in the launcher against the server stand-in. */
class RecordingTest {

    @TempDir
    Path gameDir;

    @Test
    void rankedMatchIsUploadedAsAReplayTheModReadsBack() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.startMatch("rec1match001", "99", "Alex");
            game.run("dimension nether");
            // The sleeps keep the dimension change, the chunk error and the match end in that
            // order on the recording's timeline.
            Thread.sleep(300);
            // A rejected chunk must show up as a CHUNK_REJECTED marker without ending the
            // recording.
            game.send("ERROR", "{\"code\":\"REPLAY_CHUNK_ERROR\",\"message\":\"chunk too big\"}");
            Thread.sleep(300);
            game.send("MATCH_END", "{\"result\":\"WIN\",\"eloChange\":5}");
            JsonObject end = game.server.awaitMessage("REPLAY_END", 5000).getAsJsonObject("payload");
            // chunks(null) gives the uploaded main stream and chunks("self") the self stream, and
            // each must match its hash in REPLAY_END.
            byte[] main = game.chunks(null);
            assertEquals(sha256(main), end.get("sha256").getAsString());
            assertEquals(sha256(game.chunks("self")), end.get("selfSha256").getAsString(), "the self stream is announced");

            Path file = Files.write(gameDir.resolve("main.lwr"), main);
            try (ReplayIndex replay = ReplayIndex.open(file, gameDir.resolve("main.raw"))) {
                assertEquals("rec1match001", replay.header().get("matchId").getAsString());
                // Frame 0 must decode as the login packet, which starts the snapshot.
                assertInstanceOf(ClientboundLoginPacket.class, packet(replay.packetIdAt(0), replay.payload(0)), "the snapshot comes first");
                List<String> respawns = new ArrayList<>();
                boolean inNether = false;
                for (int i = 0; i < replay.frameCount(); i++) {
                    // The time > 0 check skips the snapshot frames, so only respawns received
                    // during play are collected.
                    if (replay.kindAt(i) == 1 && replay.timeAt(i) > 0 && packet(replay.packetIdAt(i), replay.payload(i)) instanceof ClientboundRespawnPacket p) {
                        respawns.add(p.m_132955_().m_135782_().toString());
                    } else if (replay.kindAt(i) == 2) {
                        SelfState self = SelfState.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(replay.payload(i))));
                        inNether |= "minecraft:the_nether".equals(self.dimension);
                    }
                }
                assertEquals(List.of("minecraft:the_nether"), respawns, "the packet the client received");
                assertTrue(inNether, "a self sample in the nether");
                List<String> markers = replay.markers().stream().map(ReplayIndex.Marker::kind).toList();
                // The markers must appear in exactly this order.
                assertEquals(List.of("MATCH_START", "RESTART", "DIMENSION_CHANGE", "CHUNK_REJECTED", "MATCH_END"), markers);
            }
        }
    }

    @Test
    void liveEnableStreamsASnapshotThenFramesUntilDisabled() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.startMatch("rec2live0001", "99", "Alex");
            // The LIVE_ENABLE for another match id must be ignored, so only the second one
            // produces a snapshot.
            game.send("LIVE_ENABLE", "{\"matchId\":\"otherMatch01\"}");
            game.send("LIVE_ENABLE", "{\"matchId\":\"rec2live0001\"}");
            JsonObject snapshot = game.server.awaitMessage("LIVE_SNAPSHOT", 5000).getAsJsonObject("payload");
            assertEquals("rec2live0001", snapshot.get("matchId").getAsString());
            assertEquals(ClientboundLoginPacket.class, liveFrames(snapshot).get(0));
            game.run("dimension end");
            List<Object> frames = new ArrayList<>();
            // Polls LIVE_FRAME messages for up to 5 s, until the respawn packet from entering the
            // end shows up.
            for (long stop = System.currentTimeMillis() + 5000; !frames.contains(ClientboundRespawnPacket.class)
                    && System.currentTimeMillis() < stop; ) {
                JsonObject frame = game.server.awaitMessage("LIVE_FRAME", 1000);
                if (frame != null) frames.addAll(liveFrames(frame.getAsJsonObject("payload")));
            }
            assertTrue(frames.contains(ClientboundRespawnPacket.class) && frames.contains("RESTART"), frames.toString());

            game.send("LIVE_DISABLE", "{\"matchId\":\"rec2live0001\"}");
            // The first 500 ms lets frames already in flight arrive; after that the count must
            // stay the same for 600 ms.
            Thread.sleep(500);
            long sent = count(game, "LIVE_FRAME");
            Thread.sleep(600);
            assertEquals(sent, count(game, "LIVE_FRAME"), "no frame after LIVE_DISABLE");
            assertEquals(1, count(game, "LIVE_SNAPSHOT"), "LIVE_ENABLE for another match is ignored");
        }
    }

    @Test
    void aSnapshotRefusedWhileTheLinkIsDownGoesOutOnceItIsBack() throws Exception {
        try (GameSession game = GameSession.signedIn(gameDir)) {
            game.startMatch("rec3live0001", "99", "Alex");
            int port = game.server.port();
            game.send("LIVE_ENABLE", "{\"matchId\":\"rec3live0001\"}");
            // Stopping the server before the snapshot goes out means it can only be sent after a
            // reconnection.
            game.server.stop(); // the link drops before the snapshot is sent
            // The new server listens on the same port, so the game can reconnect to it.
            RankedServerStub back = new RankedServerStub(port, Path.of("../stubs/server/rules.json")).start();
            try {
                JsonObject snapshot = back.awaitMessage("LIVE_SNAPSHOT", 10000);
                assertNotNull(snapshot, "the snapshot, once the game is connected again");
                assertEquals("rec3live0001", snapshot.getAsJsonObject("payload").get("matchId").getAsString());
                assertNotNull(back.awaitMessage("LIVE_FRAME", 5000), "then the frames");
            } finally {
                back.stop();
            }
        }
    }

    private static Object packet(int id, byte[] data) {
        // m_178321_ turns an id and payload back into a packet object, and the callers check that
        // object's class.
        return ConnectionProtocol.PLAY.m_178321_(PacketFlow.CLIENTBOUND, id, new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
    }

    /** A live message's frames: the packet's class for packets, the marker's kind for markers, "self" for samples. */
    private static List<Object> liveFrames(JsonObject payload) throws Exception {
        List<Object> frames = new ArrayList<>();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(payload.get("dataBase64").getAsString())))) {
            // Reads until end of stream (-1) or a zero kind byte; each frame has a time varint
            // that is skipped, an id for packets only, then a length-prefixed body.
            for (int kind; (kind = in.read()) > 0; ) {
                LwrReplayFormat.readVarInt(in);
                int id = kind == 1 ? LwrReplayFormat.readVarInt(in) : 0;
                byte[] data = LwrReplayFormat.readFully(in, LwrReplayFormat.readVarInt(in));
                // For markers the regex keeps the value of the "m" field, such as MATCH_START.
                frames.add(kind == 1 ? packet(id, data).getClass() : kind == 3 ? new String(data).replaceAll(".*\"m\":\"(\\w+)\".*", "$1") : "self");
            }
        }
        return frames;
    }

    private static long count(GameSession game, String type) {
        // Counts every message of that type the server has received so far.
        return game.server.messages().stream().filter(m -> m.get("type").getAsString().equals(type)).count();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Gives the digest as lowercase hex, the form compared with REPLAY_END's fields.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
