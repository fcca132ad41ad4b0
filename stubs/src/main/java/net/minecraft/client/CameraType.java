package net.minecraft.client;

/** Stand-in for Minecraft's CameraType: only what the mod calls. */
public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    /** Whether this is the first-person view. */
    public boolean m_90612_() { return this == FIRST_PERSON; }
}
