package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** Stand-in for Minecraft's Style: the formats and click event of a component. */
public record Style(Set<ChatFormatting> formats, ClickEvent clickEvent) {
    public static final Style EMPTY = new Style(Set.of(), null);

    public ClickEvent m_131182_() {
        return clickEvent;
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(formats, event);
    }

    /**
     * Added colors all stay here; the game keeps only the last.
     */
    Style applyFormats(ChatFormatting... added) {
        Set<ChatFormatting> set = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        set.addAll(Set.of(added));
        return new Style(Set.copyOf(set), clickEvent);
    }
}
