package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's ProgressScreen: shown while a world is left. */
public class ProgressScreen extends Screen {
    public ProgressScreen(boolean clearScreenAfterStop) {
        super(Component.m_237119_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
