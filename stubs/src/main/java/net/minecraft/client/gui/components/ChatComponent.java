package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Minecraft's ChatComponent: keeps (and logs) every message added to the chat. */
public class ChatComponent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChatComponent.class);
    private final List<Component> messages = new ArrayList<>();
    private int taken;

    public synchronized void m_93785_(Component message) {
        messages.add(message);
        LOGGER.info("[chat] {}", message.getString());
    }

    /** The plain text of every message added since the last call. */
    public synchronized List<String> takeNewLines() {
        List<String> lines = new ArrayList<>();
        for (Component message : messages.subList(taken, messages.size())) lines.add(message.getString());
        taken = messages.size();
        return lines;
    }
}
