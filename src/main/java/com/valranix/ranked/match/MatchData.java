/*
 * Holds the fixed details of one match: its id, world seed, mode, whether it is ranked, and the
 * opponent's UUID, name and rating. Every field is final and set once by the constructor, so an
 * instance does not change after creation and the getters only read values back.
 */
package com.valranix.ranked.match;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Données d'un match.
 */
public class MatchData {
    private final String matchId;
    private final boolean ranked;
    private final long seed;
    private final String mode;
    @Nullable
    private final UUID opponentUuid;
    private final String opponentName;
    private final int opponentElo;

    public MatchData(String matchId, long seed, String mode, @Nullable UUID opponentUuid, String opponentName, int opponentElo) {
        // Delegates with ranked set to false, so callers using this shorter form always create an
        // unranked match.
        this(matchId, seed, mode, opponentUuid, opponentName, opponentElo, false);
    }

    public MatchData(String matchId, long seed, String mode, @Nullable UUID opponentUuid, String opponentName, int opponentElo, boolean ranked) {
        this.ranked = ranked;
        this.matchId = matchId;
        this.seed = seed;
        this.mode = mode;
        this.opponentUuid = opponentUuid;
        this.opponentName = opponentName;
        this.opponentElo = opponentElo;
    }

    public String getMatchId() {
        return matchId;
    }

    public boolean isRanked() {
        return ranked;
    }

    public long getSeed() {
        return seed;
    }

    public String getMode() {
        return mode;
    }

    /** UUID de l'adversaire, ou null si inconnue. */
    @Nullable
    public UUID getOpponentUuid() {
        return opponentUuid;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public int getOpponentElo() {
        return opponentElo;
    }

    /**
     * Retourne le matchId tronqué à 8 caractères pour l'affichage dans les logs.
     */
    public String getShortMatchId() {
        // A null or empty id yields the placeholder "unknown" instead of failing on length or
        // substring.
        if (matchId == null || matchId.isEmpty()) return "unknown";
        // Ids longer than 8 characters are cut to their first 8, so a 36-character id logs as 8
        // characters; ids of 8 or fewer are returned whole.
        return matchId.length() > 8 ? matchId.substring(0, 8) : matchId;
    }
}
