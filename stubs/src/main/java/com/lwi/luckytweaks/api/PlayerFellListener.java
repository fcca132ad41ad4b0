package com.lwi.luckytweaks.api;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for LuckyTweaks's fell listener (1.1.2+): told of each player whose death its shared lives count. */
public interface PlayerFellListener {
    void onPlayerFell(ServerPlayer player);
}
