package net.minecraft;

/** Stand-in for Minecraft's SharedConstants: only what the mod calls. */
public class SharedConstants {
    private static final GameVersion VERSION = new GameVersion("1.20.1");

    /** The game's version. */
    public static GameVersion m_183709_() { return VERSION; }

    /** Version data; m_132493_ is the version name. */
    public record GameVersion(String m_132493_) { }
}
