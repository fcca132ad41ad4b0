package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's SystemToast: a title and a message shown in a corner popup. */
public record SystemToast(SystemToastIds id, Component title, Component message) {
    public enum SystemToastIds { PERIODIC_NOTIFICATION }

    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component message) {
        toasts.addToast(new SystemToast(id, title, message));
    }
}
