package com.valranix.ranked.mixin;

import com.valranix.ranked.client.hud.GhostSkin;
import com.valranix.ranked.replay.packet.ReplayCameraView;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skin + cloak override for the replay camera.
 *
 * <p>When {@link ReplayCameraView} resolves an appearance for this player, the
 * skin, model, cape and cape-loaded accessors return that appearance instead
 * of the vanilla values. Otherwise every injector falls through unchanged.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class MixinAbstractClientPlayer {

	/**
	 * Injecting at HEAD lets a resolved replay appearance replace the result before the vanilla
	 * lookup runs. A null appearance leaves the vanilla path untouched.
	 */
	@Inject(method = "getSkinTextureLocation", at = @At("HEAD"), cancellable = true)
	private void lwranked$replayCameraSkin(CallbackInfoReturnable<ResourceLocation> cir) {
		GhostSkin.Resolved look = ReplayCameraView.appearance(this);
		if (look != null) cir.setReturnValue(look.skin());
	}

	@Inject(method = "getModelName", at = @At("HEAD"), cancellable = true)
	private void lwranked$replayCameraModel(CallbackInfoReturnable<String> cir) {
		GhostSkin.Resolved look = ReplayCameraView.appearance(this);
		// Only "slim" or "default" is ever returned here, chosen by the appearance's slim flag.
		if (look != null) cir.setReturnValue(look.slim() ? "slim" : "default");
	}

	@Inject(method = "getCloakTextureLocation", at = @At("HEAD"), cancellable = true)
	private void lwranked$replayCameraCape(CallbackInfoReturnable<ResourceLocation> cir) {
		GhostSkin.Resolved look = ReplayCameraView.appearance(this);
		if (look != null) cir.setReturnValue(look.cape());
	}

	@Inject(method = "isCapeLoaded", at = @At("HEAD"), cancellable = true)
	private void lwranked$replayCameraCapeLoaded(CallbackInfoReturnable<Boolean> cir) {
		GhostSkin.Resolved look = ReplayCameraView.appearance(this);
		// Kept in step with the cape override: the cape counts as loaded exactly when the
		// appearance carries one, so a null cape reads as not loaded.
		if (look != null) cir.setReturnValue(look.cape() != null);
	}
}
