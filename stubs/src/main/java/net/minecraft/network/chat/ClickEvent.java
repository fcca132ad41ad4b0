package net.minecraft.network.chat;

/** Stand-in for Minecraft's ClickEvent: only what the mod calls. */
public class ClickEvent {
    public enum Action { COPY_TO_CLIPBOARD }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action m_130622_() {
        return action;
    }

    public String m_130623_() {
        return value;
    }
}
