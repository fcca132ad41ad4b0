/*
 * Rewrites the argument of PlayerList.setSimulationDistance at method entry with the value
 * CoopTuning.clampSimulationDistance returns. The rest of the method body then sees only that
 * result, never the requested number.
 */
package com.valranix.ranked.mixin;

import com.valranix.ranked.friend.CoopTuning;

import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(PlayerList.class)
public abstract class MixinCoopSimulationDistance {

	@ModifyVariable(
			method = "setSimulationDistance(I)V",
			at = @At("HEAD"),
			argsOnly = true)
	private int lwranked$capCoopSimulationDistance(int requested) {
		return CoopTuning.clampSimulationDistance(requested);
	}
}
