package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

/** Stand-in for Minecraft's User: only what the mod calls. */
public class User {
    private final String name;
    private final UUID uuid;
    private final String accessToken;

    /** The uuid may be written with or without dashes. */
    public User(String name, String uuid, String accessToken) {
        this.name = name;
        this.uuid = UUID.fromString(uuid.contains("-") ? uuid
            : uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5"));
        this.accessToken = accessToken;
    }

    /** Name. */
    public String m_92546_() { return name; }

    /** Access token. */
    public String m_92547_() { return accessToken; }

    /** Profile built from uuid and name. */
    public GameProfile m_92548_() { return new GameProfile(uuid, name); }

    /** Profile id. */
    public UUID m_240411_() { return uuid; }
}
