package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

/** Stand-in for Mojang's Brigadier CommandNode: a literal word, what it runs, and its sub-words. */
public class CommandNode<S> {
    private final String name;
    @Nullable
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, @Nullable Command<S> command) {
        this.name = name;
        this.command = command;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Command<S> getCommand() {
        return command;
    }

    @Nullable
    public CommandNode<S> getChild(String name) {
        return children.get(name);
    }

    /**
     * A child with the same name is replaced here, whereas Brigadier merges the new node's command
     * and children into it.
     */
    public void addChild(CommandNode<S> node) {
        children.put(node.getName(), node);
    }
}
