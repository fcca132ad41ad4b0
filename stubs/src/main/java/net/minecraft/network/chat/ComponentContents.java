package net.minecraft.network.chat;

/** Stand-in for Minecraft's ComponentContents: the own text of a component (siblings apart). */
public interface ComponentContents {
    String text();
}
