package com.lwi.luckytweaks.api;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Stand-in for LuckyTweaks's LuckyBlockBreakListener: told of every lucky block a player breaks. */
public interface LuckyBlockBreakListener {
    void onLuckyBlockBroken(ServerPlayer player, ResourceLocation blockId, BlockPos pos, int luck);
}
