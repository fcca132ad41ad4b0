package com.valranix.ranked.client.sound;

import com.mojang.logging.LogUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.slf4j.Logger;

/**
 * Sons du mode ranked : match trouvé, impact du décompte, début de match, fin de partie.
 *
 * Ne joue rien sans instance Minecraft et reste non bloquant.
 */
public final class RankedSounds {

    private static final Logger LOGGER = LogUtils.getLogger();

    private RankedSounds() {}

    /** Match trouvé : un son, puis le même plus aigu 0.2 s après. */
    public static void matchFound() {
        play(SoundEvents.f_12210_, 1.0f, 1.0f);
        // 4 ticks at 50 ms each is 200 ms, the 0.2 s gap.
        playDelayed(SoundEvents.f_12210_, 1.5f, 1.0f, 4);
    }

    /** Un tick de décompte — plus aigu sur la dernière seconde. */
    public static void countdownTick(int secondsRemaining) {
        // Any value of 1 or less, including 0 and negatives, gets the higher pitch.
        float pitch = secondsRemaining <= 1 ? 1.4f : 1.0f;
        play(SoundEvents.f_12215_, pitch, 0.7f);
    }

    /** C'est parti : son au pitch monté. */
    public static void matchStart() {
        play(SoundEvents.f_12216_, 1.8f, 1.0f);
    }

    /** Victoire. */
    public static void victory() {
        play(SoundEvents.f_12496_, 1.0f, 0.8f);
    }

    /** Défaite : pitch bas. */
    public static void defeat() {
        play(SoundEvents.f_12209_, 0.6f, 0.8f);
    }

    /** L'adversaire se déconnecte — la manche est en pause. */
    public static void opponentGone() {
        play(SoundEvents.f_12209_, 0.8f, 0.7f);
    }

    /** L'adversaire revient dans la fenêtre de grâce. */
    public static void opponentBack() {
        play(SoundEvents.f_12216_, 1.2f, 0.7f);
    }

    /** Invitation de partenaire reçue. */
    public static void inviteReceived() {
        play(SoundEvents.f_12210_, 1.2f, 0.8f);
    }

    private static void play(Holder<SoundEvent> sound, float pitch, float volume) {
        play(sound.m_203334_(), pitch, volume);
    }

    private static void play(SoundEvent sound, float pitch, float volume) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a client instance, nothing is queued and the call returns quietly.
        if (mc == null) return; // headless

        // Sound playback is queued onto the client thread. This lets callers on any thread,
        // including the scheduler below, return without blocking.
        mc.execute(() -> {
            try {
                mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
            } catch (RuntimeException e) {
                // Failures are only logged at debug level and never reach the caller.
                LOGGER.debug("Son non joue : {}", e.toString());
            }
        });
    }

    private static void playDelayed(Holder<SoundEvent> sound, float pitch, float volume, int ticks) {
        // The delay is wall-clock time at 50 ms per tick, so it does not stretch when the game
        // lags.
        DELAYED.schedule(() -> play(sound, pitch, volume), ticks * 50L, TimeUnit.MILLISECONDS);
    }

    /**
     * A single daemon thread, so pending delayed sounds never keep the JVM alive at exit.
     */
    private static final ScheduledExecutorService DELAYED = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "LWRanked-Sound");
        t.setDaemon(true);
        return t;
    });
}
