/*
 * Mixin accessor interface that lets other code read a DeathScreen's private cause-of-death
 * component by casting the screen to this interface.
 */
package com.valranix.ranked.mixin;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the death screen's cause-of-death message. */
@Mixin(DeathScreen.class)
public interface MixinDeathScreenCause {

	/**
	 * Callers must handle a null result.
	 */
	@Nullable
	@Accessor("causeOfDeath")
	Component lwranked$getCauseOfDeath();
}
