package com.mojang.authlib.minecraft;

import java.util.Map;

/** Stand-in for Mojang's libraries's MinecraftProfileTexture: only what the mod calls. */
public class MinecraftProfileTexture {
    public enum Type { SKIN, CAPE, ELYTRA }

    private final Map<String, String> metadata;

    public MinecraftProfileTexture(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public String getMetadata(String key) {
        return metadata == null ? null : metadata.get(key);
    }
}
