/*
 * Exercises consent persistence, version ordering, local replay playback and the optional-mod
 * bridges, each through a game session rooted in a per-test temporary directory. The replay tests
 * build .lwr files by hand: they write a header with LwrReplayFormat and then gzip-compressed
 * frames through the packet helper. They then click through the menus to open the file and read
 * the HUD text. The bridge test needs none of the optional mods to be present at first, then adds
 * LuckyTweaks versions to ModList one at a time, so its steps must stay in that order.
 */
package com.valranix.ranked;

import com.google.gson.JsonParser;
import com.lwi.luckytweaks.api.LuckyTweaksApi;
import com.valranix.ranked.compat.FpsReducerBridge;
import com.valranix.ranked.compat.LuckyStatsBridge;
import com.valranix.ranked.compat.LuckyTweaksDeathBridge;
import com.valranix.ranked.compat.ModsPresent;
import com.valranix.ranked.replay.format.LwrReplayFormat;
import com.valranix.ranked.update.ModVersions;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import mod.lucky.forge.LuckyBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's own classes that issue 3 wrote, each through the code that calls it. */
class OwnClassesTest {

    /**
     * Each test gets a fresh directory, so saves, replays and the consent choice do not carry over
     * between tests; the consent test depends on reusing it across two sessions.
     */
    @TempDir
    Path gameDir;

    @Test
    void consentAcceptedOnceIsStillAcceptedAfterARestart() throws Exception {
        // The first session starts from an empty directory, so the consent screen must show, and
        // accepting it must reach the title screen within 5 s.
        try (GameSession game = GameSession.start(gameDir)) {
            assertTrue(game.run("screen").contains("ConsentScreen"));
            game.run("click Accept");
            assertTrue(game.awaitScreen("RankedTitleScreen", 5000).contains("RankedTitleScreen"));
        }
        // A second session on the same directory must skip consent, which shows the choice
        // outlives the first session.
        try (GameSession game = GameSession.start(gameDir)) {
            assertTrue(game.run("screen").contains("RankedTitleScreen"), "no consent screen after a restart");
        }
    }

    @Test
    void versionsCompareByNumbersThenSuffixAndTheUnknownVersionIsNeverOlder() {
        // Parts compare as numbers: 3 < 10 makes 1.3.1 older than 1.10.0, although as text "10"
        // sorts before "3".
        assertTrue(ModVersions.compare("1.3.1", "1.10.0") < 0);
        assertTrue(ModVersions.compare("1.4", "1.3.9") > 0);
        // The test expects missing parts to count as zero and build metadata after + to be
        // ignored, so 1.3 equals 1.3.0+build.7.
        assertEquals(0, ModVersions.compare("1.3", "1.3.0+build.7"));
        // A pre-release suffix is older than the bare release, and with the same stem beta.2 sorts
        // after beta.1.
        assertTrue(ModVersions.compare("1.5.0-beta.2", "1.5.0") < 0);
        assertTrue(ModVersions.compare("1.5.0-beta.2", "1.5.0-beta.1") > 0);
        // A string that is not a version compares equal even to 99.0.0, so it is never reported as
        // older.
        assertEquals(0, ModVersions.compare("inconnue", "99.0.0"));
    }

    @Test
    void localLwr5ReplayOpensAndPlaysWithTheRecordedPlayersCosmetics() throws Exception {
        // The file goes under lwranked/replays, where the Local Files screen is expected to find
        // it.
        Path replays = Files.createDirectories(gameDir.resolve("lwranked/replays"));
        String alex = "ec561538-f3fd-461d-aff5-086b22154bce";
        // Laid out as PacketStreamWriter writes it: header, then kind, time delta, packet id, length, payload.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(replays.resolve("m1-p1.lwr")))) {
            // The header's playerUuid is the same id the cosmetics request below is registered
            // for.
            LwrReplayFormat.writeHeader(out, "{\"v\":5,\"matchId\":\"m1\",\"playerName\":\"Alex\",\"playerUuid\":\"" + alex + "\"}");
            packet(out, 0, new ClientboundLoginPacket(1, false, GameType.SURVIVAL, null, Set.of(Level.f_46428_),
                    RegistryAccess.BUILTIN, ResourceKey.m_135785_(Registries.DIMENSION_TYPE, Level.f_46428_.m_135782_()),
                    Level.f_46428_, 0L, 2, 8, 8, false, true, false, false, Optional.empty(), 0));
            // The chunk holds a lucky block at 1,70,1, so the final block query shows the replayed
            // world came from the file.
            packet(out, 0, new ClientboundLevelChunkWithLightPacket(0, 0, Map.of(new BlockPos(1, 70, 1), LuckyBlock.LUCKY_BLOCK.m_49966_())));
            // A delta of 2000 ms makes the recording 2 s long, which the HUD shows as 0:02 / 0:02
            // once playback reaches the end.
            packet(out, 2000, new ClientboundSetTimePacket(2000, 2000, true));
        }
        try (GameSession game = GameSession.start(gameDir)) {
            // The cosmetics endpoint returns one cape without a picture, which the HUD is expected
            // to describe as a cape without texture.
            game.server.setRest("GET /api/players/" + alex + "/cosmetics",
                    JsonParser.parseString("{\"equipped\":[{\"id\":\"cape1\",\"type\":\"CAPE\",\"hasPicture\":false}]}"));
            // Accept consent, open the replay browser and its local files, pick the entry at
            // 200,60, then open it.
            for (String command : List.of("click Accept", "click Replays",
                    "click Local Files", "clickat 200 60", "click Open Replay")) {
                game.run(command);
            }
            String hud = game.awaitScreen("0:02 / 0:02", 10000);
            assertTrue(hud.contains("Alex") && hud.contains("0:02 / 0:02"), hud);
            assertTrue(hud.contains("Cape sans texture"), "cosmetics from the server: " + hud);
            assertEquals("Block{lucky:lucky_block}", game.run("block 1 70 1"), "a game that never placed a lucky block knows it");
        }
    }

    @Test
    void localLwr5ReplayCutInsideItsLastFramePlaysToTheFrameBeforeAndSaysSo() throws Exception {
        Path replays = Files.createDirectories(gameDir.resolve("lwranked/replays"));
        // The last packet, 5 s after the others, ends inside its payload.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(replays.resolve("m2-p1.lwr")))) {
            LwrReplayFormat.writeHeader(out, "{\"v\":5,\"matchId\":\"m2\",\"playerName\":\"Alex\"}");
            packet(out, 0, new ClientboundLoginPacket(1, false, GameType.SURVIVAL, null, Set.of(Level.f_46428_),
                    RegistryAccess.BUILTIN, ResourceKey.m_135785_(Registries.DIMENSION_TYPE, Level.f_46428_.m_135782_()),
                    Level.f_46428_, 0L, 2, 8, 8, false, true, false, false, Optional.empty(), 0));
            packet(out, 2000, new ClientboundSetTimePacket(2000, 2000, true));
            // This frame is written by hand so that its declared length, 40, exceeds the 12 bytes
            // that follow, and the gzip stream ends mid-payload.
            LwrReplayFormat.writeVarInt(out, LwrReplayFormat.FRAME_PACKET);
            // At 2000 + 5000 ms the cut frame would stretch the replay to 0:07, so a HUD showing
            // 0:02 / 0:02 means it was dropped.
            LwrReplayFormat.writeVarInt(out, 5000);
            LwrReplayFormat.writeVarInt(out, ConnectionProtocol.PLAY.m_264521_(PacketFlow.CLIENTBOUND, new ClientboundSetTimePacket(0, 0, true)));
            LwrReplayFormat.writeVarInt(out, 40);
            out.write(new byte[12]);
        }
        try (GameSession game = GameSession.start(gameDir)) {
            for (String command : List.of("click Accept", "click Replays", "click Local Files", "clickat 200 60", "click Open Replay")) {
                game.run(command);
            }
            String hud = game.awaitScreen("0:02 / 0:02", 10000);
            // Playback must reach the last whole frame and show the incomplete-recording notice,
            // not the refusal text, so a truncated tail does not reject the whole file.
            assertTrue(hud.contains("0:02 / 0:02") && hud.contains("Enregistrement incomplet") && !hud.contains("refuse"), hud);
        }
    }

    /**
     * Fills a buffer through m_5779_, takes its readable bytes as the payload, and writes one
     * packet frame whose id slot comes from ConnectionProtocol.PLAY.m_264521_ and whose length is
     * the payload's size.
     */
    private static void packet(OutputStream out, int deltaMs, Packet<?> packet) throws IOException {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        packet.m_5779_(buf);
        byte[] payload = new byte[buf.readableBytes()];
        buf.readBytes(payload);
        LwrReplayFormat.writeVarInt(out, LwrReplayFormat.FRAME_PACKET);
        LwrReplayFormat.writeVarInt(out, deltaMs);
        LwrReplayFormat.writeVarInt(out, ConnectionProtocol.PLAY.m_264521_(PacketFlow.CLIENTBOUND, packet));
        LwrReplayFormat.writeVarInt(out, payload.length);
        out.write(payload);
    }

    @Test
    void bridgesDoNothingWithoutTheirModsAndLuckyTweaksNeeds112() {
        // All three flags must be false, because everything below checks the behaviour without the
        // mods.
        assertFalse(ModsPresent.FPSREDUCER || ModsPresent.LUCKYTWEAKS || ModsPresent.LUCKYSTATS);
        // Calling restore before any suspend, and both again afterwards, must not throw when the
        // mod is absent.
        FpsReducerBridge.restore();
        FpsReducerBridge.suspend();
        FpsReducerBridge.restore();
        assertNull(LuckyStatsBridge.readLifetimeLuck(null));
        AtomicInteger fell = new AtomicInteger();
        assertFalse(LuckyTweaksDeathBridge.observeDeaths(player -> fell.incrementAndGet()));
        // With 1.1.1 registered the bridge must still refuse, since the death hook needs 1.1.2 or
        // later.
        ModList.get().addMod("luckytweaks", "1.1.1", null);
        assertFalse(LuckyTweaksDeathBridge.observeDeaths(player -> fell.incrementAndGet()), "before 1.1.2");
        ModList.get().addMod("luckytweaks", "1.2.0", null);
        assertTrue(LuckyTweaksDeathBridge.observeDeaths(player -> fell.incrementAndGet()));
        // One fall is fired, and a count of exactly 1 shows that only the registration accepted
        // under 1.2.0 left a listener.
        LuckyTweaksApi.firePlayerFell(null);
        assertEquals(1, fell.get());
    }
}
