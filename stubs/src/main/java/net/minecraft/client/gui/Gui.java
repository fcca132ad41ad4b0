package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;

/** Stand-in for Minecraft's Gui (the in-game HUD): holds the chat. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public Gui(Minecraft minecraft) {
    }

    public ChatComponent m_93076_() {
        return chat;
    }
}
