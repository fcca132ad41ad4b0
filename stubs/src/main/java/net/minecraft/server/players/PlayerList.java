package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** Stand-in for Minecraft's PlayerList: the players on a server and its view/simulation distances. */
public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private int viewDistance = 10;
    private int simulationDistance = 10;

    /** A player joins: added to its level and to the list; PlayerLoggedInEvent is posted. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player leaves: PlayerLoggedOutEvent is posted, it leaves its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    /** A respawned player takes the place of the old one (no log-in or log-out). */
    public void replace(ServerPlayer old, ServerPlayer player) {
        old.remove(Entity.RemovalReason.DISCARDED);
        int index = players.indexOf(old);
        if (index >= 0) players.set(index, player);
        else players.add(player);
        player.m_284548_().m_7967_(player);
    }

    public List<ServerPlayer> m_11314_() { return Collections.unmodifiableList(players); }

    /** The player with this UUID, or null. */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.m_20148_().equals(uuid)) return player;
        }
        return null;
    }

    /** View distance. */
    public int m_11312_() { return viewDistance; }

    /** Simulation distance. */
    public int m_184213_() { return simulationDistance; }

    /** Set the simulation distance. */
    public void m_184211_(int distance) { this.simulationDistance = distance; }

    /** Send a system message to every player. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : new ArrayList<>(players)) player.m_213846_(message);
    }
}
