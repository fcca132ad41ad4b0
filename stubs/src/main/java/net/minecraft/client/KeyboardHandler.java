package net.minecraft.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Minecraft's KeyboardHandler: the clipboard, kept in memory and logged. */
public class KeyboardHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyboardHandler.class);
    private volatile String clipboard = "";

    public void m_90911_(String text) {
        clipboard = text;
        LOGGER.info("[clipboard] {}", text);
    }

    public String getClipboard() {
        return clipboard;
    }
}
