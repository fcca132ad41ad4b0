package net.minecraft.client;

/** Stand-in for Minecraft's Options: only what the mod calls. */
public class Options {
    /** Hide the HUD (F1); {@link #hideGui} is the same setting under its readable name, write both. */
    public boolean f_92062_;
    public boolean hideGui;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>(12);
    private boolean backgroundForChatOnly = true;
    private double textBackgroundOpacity = 0.5D;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** Simulation distance option. */
    public OptionInstance<Integer> m_232001_() { return simulationDistance; }

    /** Effective render distance in chunks. */
    public int m_193772_() { return renderDistance.m_231551_(); }

    /** Camera type. */
    public CameraType m_92176_() { return cameraType; }

    /** Set the camera type. */
    public void m_92157_(CameraType type) { cameraType = type; }

    /** Background opacity for text panels: the caller's default while the background is for chat only. */
    public float m_92141_(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
