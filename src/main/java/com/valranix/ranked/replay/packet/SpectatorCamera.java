package com.valranix.ranked.replay.packet;

import com.valranix.ranked.replay.format.SelfState;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

/**
 * Camera du rewatch.
 *
 * <ul>
 * <li>{@link #lockCameraType} : le type de camera reel reste force en FIRST_PERSON.</li>
 * <li>{@link #applyGameMode} : passe le joueur local en aventure pour la vue
 *     premiere personne, en spectateur sinon.</li>
 * </ul>
 *
 * <p>{@link #place} deplace le {@code LocalPlayer} pour coller a la source de
 * verite {@code (x, y, z, yaw, pitch)} : soit a sa position reelle (premiere
 * personne), soit a un point derriere et au-dessus (troisieme personne).
 */
final class SpectatorCamera {

    /** Hauteur des yeux au-dessus des pieds. */
    private static final double EYE_HEIGHT = 1.62;
    /** Distance derriere la tete en troisieme personne (blocs). */
    private static final double SHOULDER_DISTANCE = 4.0;

    private SpectatorCamera() {
    }

    /** Force le type de camera reel en premiere personne. */
    private static void lockCameraType(Minecraft mc) {
        // The type is written only when it differs.
        if (mc.f_91066_.m_92176_() != CameraType.FIRST_PERSON) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
    }

    /** Applique le mode de jeu correspondant a la camera demandee. */
    static void applyGameMode(Minecraft mc, PacketReplaySession.CameraMode mode) {
        lockCameraType(mc);
        // The camera type is locked before this early return, so it is forced even when f_91072_
        // is null.
        if (mc.f_91072_ == null) {
            return;
        }
        // ADVENTURE is used only for FIRST_PERSON; every other mode gets SPECTATOR.
        GameType wanted = mode == PacketReplaySession.CameraMode.FIRST_PERSON
                ? GameType.ADVENTURE : GameType.SPECTATOR;
        if (mc.f_91072_.m_105295_() != wanted) {
            mc.f_91072_.m_105279_(wanted);
        }
    }

    /**
     * Aligne le joueur local sur une source de verite.
     *
     * @param firstPerson vrai -> position reelle; faux -> recul derriere l'epaule
     * @param force       vrai -> recalage immediat (apres seek/saut)
     */
    static void place(Minecraft mc, SelfState sample, boolean firstPerson, boolean force) {
        if (mc.f_91074_ == null) {
            return;
        }
        Vec3 position = position(sample, firstPerson);
        mc.f_91074_.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        mc.f_91074_.m_146922_(sample.yaw);
        mc.f_91074_.m_146926_(sample.pitch);
        mc.f_91074_.m_5616_(sample.yaw);
        mc.f_91074_.m_20256_(Vec3.f_82478_);
        if (force) {
            mc.f_91074_.m_146867_();
        }
    }

    private static Vec3 position(SelfState sample, boolean firstPerson) {
        if (firstPerson) {
            return new Vec3(sample.x, sample.y, sample.z);
        }
        // Example: with yaw 0 and pitch 0, horizontal is 4, dx is 0, dz is 4 and dy is 0, so the
        // result is (x, y + 0.4, z - 4). At pitch 30, horizontal is about 3.46 and dy is 2.
        double yawRad = Math.toRadians(sample.yaw);
        double pitchRad = Math.toRadians(sample.pitch);
        double horizontal = Math.cos(pitchRad) * SHOULDER_DISTANCE;
        double dx = -Math.sin(yawRad) * horizontal;
        double dz = Math.cos(yawRad) * horizontal;
        double dy = Math.sin(pitchRad) * SHOULDER_DISTANCE;
        // Recule dans le regard, et remonte sur l'epaule par-dessus la tete.
        return new Vec3(sample.x - dx, sample.y + EYE_HEIGHT + dy + 0.4 - EYE_HEIGHT, sample.z - dz);
    }
}
