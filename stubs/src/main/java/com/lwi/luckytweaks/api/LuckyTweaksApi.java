package com.lwi.luckytweaks.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/** Stand-in for LuckyTweaks's public API: lucky block checks, break listeners and (1.1.2+) fell listeners. */
public final class LuckyTweaksApi {
    private static final List<LuckyBlockBreakListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final List<PlayerFellListener> FELL_LISTENERS = new CopyOnWriteArrayList<>();

    private LuckyTweaksApi() {
    }

    /** True for blocks of the Lucky Block mod whose id names a lucky block ("lucky:lucky_block", ...). */
    public static boolean isLuckyBlock(BlockState state) {
        if (state == null) return false;
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
        return id != null && id.m_135827_().equals("lucky") && id.m_135815_().startsWith("lucky_block");
    }

    public static void registerBreakListener(LuckyBlockBreakListener listener) {
        LISTENERS.add(listener);
    }

    /** Called by the game when a player breaks a lucky block: tells every listener, in order. */
    public static void fireLuckyBlockBroken(ServerPlayer player, ResourceLocation blockId, BlockPos pos, int luck) {
        for (LuckyBlockBreakListener listener : LISTENERS) listener.onLuckyBlockBroken(player, blockId, pos, luck);
    }

    /** LuckyTweaks 1.1.2 and later. */
    public static void registerFellListener(PlayerFellListener listener) {
        FELL_LISTENERS.add(listener);
    }

    /** Called by the game when a player dies in a shared-lives session: tells every fell listener. */
    public static void firePlayerFell(ServerPlayer player) {
        for (PlayerFellListener listener : FELL_LISTENERS) listener.onPlayerFell(player);
    }
}
