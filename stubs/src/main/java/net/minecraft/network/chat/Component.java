package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/** Stand-in for Minecraft's Component: contents, style and siblings; text through Language. */
public interface Component {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    /** The plain text: own contents then every sibling's text. */
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    /** A deep copy that can be changed without touching this one. */
    default MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(m_214077_()).setStyle(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text == null ? "null" : text));
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
