/*
 * setFocused has an empty default here, while Minecraft's interface makes implementers define it.
 */
package net.minecraft.client.gui.components.events;

/** Stand-in for Minecraft's GuiEventListener: mouse, key and focus events of a screen's child. */
public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return false;
    }

    default boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean m_5534_(char c, int modifiers) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }

    default void setFocused(boolean focused) {
    }
}
