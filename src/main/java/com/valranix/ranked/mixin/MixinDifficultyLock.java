/*
 * Skips the DifficultyLock mod's world-load handler while MatchStateMachine reports a managed
 * world, and lets it run normally elsewhere. Remapping is off because the target is mod code
 * rather than game code.
 */
package com.valranix.ranked.mixin;

import com.valranix.ranked.match.MatchStateMachine;

import net.minecraftforge.event.level.LevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels DifficultyLock's {@code LevelEvent.Load} handler in managed worlds.
 *
 * <p>{@code @Pseudo}: quietly skipped if DifficultyLock isn't present.
 */
@Pseudo
@Mixin(targets = "com.natamus.difficultylock.forge.events.ForgeDifficultyLockEvent", remap = false)
public abstract class MixinDifficultyLock {

	/**
	 * The injector sits at HEAD and is cancellable, so cancelling returns before any of the
	 * handler's body runs. The target is static, so this injector must be static too.
	 */
	@Inject(method = "onWorldLoad(Lnet/minecraftforge/event/level/LevelEvent$Load;)V",
			at = @At("HEAD"),
			cancellable = true,
			remap = false)
	private static void lwranked$cancelOnWorldLoad(LevelEvent.Load event, CallbackInfo ci) {
		if (MatchStateMachine.isInManagedWorld()) {
			ci.cancel();
		}
	}
}
