package com.valranix.ranked.replay.packet;

import com.valranix.ranked.client.hud.GhostSkin;
import com.mojang.logging.LogUtils;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

public final class ReplayCameraView {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Both fields are written together by follow() and clear() and read by appearance(); volatile
     * makes each write visible to other threads without locking.
     */
    @Nullable
    private static volatile LocalPlayer camera = null;
    @Nullable
    private static volatile ReplayGhostPlayer subject = null;

    private ReplayCameraView() {}

    /**
     * A null local player or null ghost clears the pair, so an old ghost is never left paired with
     * the camera.
     */
    static void follow(Minecraft mc, @Nullable ReplayGhostPlayer ghost) {
        LocalPlayer local = mc.f_91074_;
        if (local == null || ghost == null) {
            clear();
            return;
        }
        camera = local;
        subject = ghost;
        // The fields are set before mirroring, so appearance() already works even if a mirror step
        // throws; a RuntimeException skips the remaining steps and is only logged at debug level.
        try {
            mirrorSkinParts(local);
            mirrorHands(local, ghost);
            mirrorAnimation(local, ghost);
        } catch (RuntimeException e) {
            LOGGER.debug("Recopie de la vue subjective abandonnee : {}", e.toString());
        }
    }

    static void clear() {
        camera = null;
        subject = null;
    }

    /**
     * True only when the argument is the very same object as mc.f_91074_ and one of the two
     * sessions is busy.
     */
    public static boolean isSessionCamera(Object player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || player != mc.f_91074_) return false;
        return PacketReplaySession.isBusy() || LiveSpectateSession.isBusy();
    }

    @Mod.EventBusSubscriber(modid = "lwranked", value = Dist.CLIENT)
    public static final class Suppression {
        private Suppression() {}

        @SubscribeEvent
        public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
            // Cancelling the Pre event keeps the local player's model from being drawn during a
            // session.
            if (isSessionCamera(event.getEntity())) event.setCanceled(true);
        }
    }

    private static void mirrorSkinParts(LocalPlayer camera) {
        ReplayGhostPlayer.showAllSkinParts(camera);
    }

    private static void mirrorHands(LocalPlayer camera, ReplayGhostPlayer ghost) {
        Inventory inventory = camera.m_150109_();
        ItemStack main = ghost.m_21205_();
        // When the stack from m_36056_() differs from the ghost's m_21205_(), an existing matching
        // stack is preferred: if slot 4 matches, f_35977_ becomes 4 and no slot contents change;
        // only with no match is the stack at f_35977_ overwritten.
        if (!ItemStack.m_41728_(inventory.m_36056_(), main)) {
            int slot = -1;
            for (int i = 0; i < Inventory.m_36059_(); i++) {
                if (ItemStack.m_41728_(inventory.m_8020_(i), main)) { slot = i; break; }
            }
            if (slot >= 0) {
                inventory.f_35977_ = slot;
            } else {
                inventory.m_6836_(inventory.f_35977_, main.m_41777_());
            }
        }
        ItemStack off = ghost.m_21206_();
        if (!ItemStack.m_41728_(camera.m_21206_(), off)) {
            inventory.f_35976_.set(0, off.m_41777_());
        }
    }

    private static void mirrorAnimation(LocalPlayer camera, ReplayGhostPlayer ghost) {
        camera.f_20911_ = ghost.f_20911_;
        camera.f_20912_ = ghost.f_20912_;
        camera.f_20913_ = ghost.f_20913_;
        camera.f_20920_ = ghost.f_20920_;
        camera.f_20921_ = ghost.f_20921_;

        // The comparison runs before the copy, so m_6053_ fires once per rise: camera 0 and ghost
        // 10 triggers it, then both hold 10 and a repeated 10 does not.
        if (ghost.f_20916_ > camera.f_20916_) {
            camera.m_6053_(ghost.m_264297_());
        }
        camera.f_20916_ = ghost.f_20916_;
        // Clamped to at least 1, so a ghost value of 0 is stored as 1.
        camera.f_20917_ = Math.max(1, ghost.f_20917_);
        camera.f_20919_ = ghost.f_20919_;

        // m_6672_ is called only when the camera is not already in that state with the same hand,
        // so an ongoing use is not restarted each call.
        if (ghost.m_6117_()) {
            InteractionHand hand = ghost.m_7655_();
            if (!camera.m_6117_() || camera.m_7655_() != hand) camera.m_6672_(hand);
        } else if (camera.m_6117_()) {
            camera.m_5810_();
        }
    }

    @Nullable
    public static GhostSkin.Resolved appearance(Object player) {
        // Each field is read once into a local, so a concurrent clear() between the null check and
        // the use cannot cause a null dereference; the match is by identity, not equality.
        LocalPlayer mirrored = camera;
        if (mirrored == null || player != mirrored) return null;
        ReplayGhostPlayer ghost = subject;
        if (ghost == null) return null;
        try {
            return ghost.appearance();
        } catch (RuntimeException e) {
            LOGGER.debug("Apparence de la camera non resolue : {}", e.toString());
            return null;
        }
    }
}
