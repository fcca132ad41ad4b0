package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's LevelLoadingScreen: shown while a local world is prepared. */
public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.m_237119_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
