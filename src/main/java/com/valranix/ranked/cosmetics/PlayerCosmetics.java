package com.valranix.ranked.cosmetics;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Cosmetiques portes par un joueur : couronne, ailes, cape.
 *
 * <p>L'objet rendu par {@link CosmeticCache} est rempli par le cache quand la reponse du serveur
 * arrive, puis quand la texture de la cape est chargee : un appelant qui le garde (la session de
 * replay, par exemple) voit donc les cosmetiques apparaitre sans le redemander.
 */
public final class PlayerCosmetics {

    private static final PlayerCosmetics NONE = new PlayerCosmetics();

    volatile boolean crown = false;
    volatile boolean wings = false;
    /** Identifiant de la cape portee, null sans cape. */
    @Nullable volatile String capeId = null;
    /** Faux quand la cape portee n'a pas d'image televersee sur le serveur. */
    volatile boolean capeHasPicture = false;
    /** Texture chargee de la cape, null tant qu'elle ne l'est pas. */
    @Nullable volatile ResourceLocation capeTexture = null;

    PlayerCosmetics() {}

    /** Aucun cosmetique. */
    public static PlayerCosmetics none() {
        return NONE;
    }

    /** Cosmetiques du joueur de cet UUID (texte) ; {@link #none()} si l'UUID est illisible. */
    public static PlayerCosmetics resolve(String uuid) {
        if (uuid == null) return NONE;
        try {
            return CosmeticCache.forPlayer(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }

    /** Texture de la cape portee, ou {@code null} sans cape ou tant que son image n'est pas chargee. */
    @Nullable
    public ResourceLocation capeTexture() {
        return capeTexture;
    }

    public boolean hasWings() {
        return wings;
    }

    public boolean hasCrown() {
        return crown;
    }

    /** Vrai si rien n'est porte. */
    public boolean isEmpty() {
        return !crown && !wings && capeId == null;
    }

    /** Une cape est portee mais le serveur n'en a aucune image. */
    public boolean isCapeTextureMissing() {
        return capeId != null && !capeHasPicture;
    }
}
