package net.minecraft.client;

/** Stand-in for Minecraft's OptionInstance: one option value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** Current value. */
    public T m_231551_() { return value; }
}
