/*
 * Raises the value returned by the SharedLives mod's maxLives to at least three during coop
 * sessions. Results already at three or above, and all results outside coop, are left unchanged.
 * @Pseudo lets the mixin be skipped when that mod is absent.
 */
package com.valranix.ranked.mixin;

import com.valranix.ranked.friend.CoopManager;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** In coop sessions, raises SharedLives' maximum to at least three lives. */
@Pseudo
@Mixin(targets = "com.lwi.luckytweaks.SharedLives", remap = false)
public abstract class MixinSharedLivesMax {

	private static final int LWRANKED_COOP_MIN_LIVES = 3;

	/**
	 * Runs at RETURN, so the computed value is read and replaced only when it is lower. For
	 * example, a result of 1 becomes 3, while 5 stays 5.
	 */
	@Inject(
			method = "maxLives(Lnet/minecraft/server/MinecraftServer;)I",
			at = @At("RETURN"),
			cancellable = true,
			remap = false)
	private static void lwranked$coopMinimumLives(MinecraftServer server, CallbackInfoReturnable<Integer> cir) {
		if (!CoopManager.isInCoopSession()) return;
		if (cir.getReturnValue() < LWRANKED_COOP_MIN_LIVES) {
			cir.setReturnValue(LWRANKED_COOP_MIN_LIVES);
		}
	}
}
