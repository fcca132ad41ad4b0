package com.valranix.ranked.network;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Snapshot cote client du bannissement du compte, pour l'affichage (ecran de
 * ban, raison, duree).
 */
public final class BanState {
    /** Code d'echec signalant un compte banni. */
    public static final String CODE_BANNED = "BANNED";

    private static volatile boolean banned = false;
    private static volatile String reason = "";
    /** Epoch ms de levee, 0 = permanent. */
    private static volatile long expiresAt = 0L;

    private BanState() {
    }

    /** Ban confirme par le serveur. */
    public static void set(@Nullable String banReason, @Nullable Long banExpiresAt) {
        // Reason and expiry are written before banned. A reader that sees banned as true therefore
        // also sees this ban's values.
        reason = banReason == null ? "" : banReason;
        // A null expiry is stored as 0, which isPermanent() reads as a permanent ban.
        expiresAt = banExpiresAt == null ? 0L : banExpiresAt;
        banned = true;
    }

    /** Bannissement leve ou compte sain : efface tout l'etat. */
    public static void clear() {
        banned = false;
        reason = "";
        expiresAt = 0L;
    }

    public static boolean isBanned() {
        return banned;
    }

    public static String getReason() {
        return reason;
    }

    /** Vrai si le ban n'a pas de date de levee (null ou 0). */
    public static boolean isPermanent() {
        // Negative values are also treated as permanent.
        return expiresAt <= 0L;
    }

    /**
     * Texte de duree pour l'ecran de ban : permanent, ou "jusqu'au <date>" dans
     * le fuseau du joueur.
     */
    public static Component describeDuration() {
        if (isPermanent()) {
            return Component.m_237115_("lwranked.ban.permanent");
        }
        String date;
        try {
            date = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(expiresAt));
        } catch (RuntimeException e) {
            // If the date cannot be formatted, the raw epoch milliseconds are shown instead.
            date = Long.toString(expiresAt);
        }
        return Component.m_237110_("lwranked.ban.until", date);
    }
}
