package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import java.util.List;

/**
 * Stand-in for Mojang's Brigadier CommandDispatcher: a tree of literal words. Parsing walks the
 * words of the input down the tree; execution runs the last matched node's command.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    /** Adds a top-level literal command and returns its node (sub-words may be added to it). */
    public CommandNode<S> register(String literal, Command<S> command) {
        CommandNode<S> node = new CommandNode<>(literal, command);
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String input, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source);
        CommandNode<S> at = root;
        int cursor = 0;
        while (cursor < input.length()) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) end = input.length();
            CommandNode<S> next = at.getChild(input.substring(cursor, end));
            if (next == null) break;
            context.withNode(new ParsedCommandNode<>(next));
            at = next;
            cursor = Math.min(end + 1, input.length());
        }
        return new ParseResults<>(context, input, input.substring(cursor));
    }

    /** Runs a parse; fails for unknown input, left-over words, or a node without a command. */
    public int execute(ParseResults<S> parse) {
        List<ParsedCommandNode<S>> nodes = parse.getContext().getNodes();
        if (nodes.isEmpty()) throw new IllegalArgumentException("Unknown command: " + parse.getInput());
        if (!parse.getRemaining().isEmpty()) {
            throw new IllegalArgumentException("Incorrect argument for command: " + parse.getRemaining());
        }
        Command<S> command = nodes.get(nodes.size() - 1).getNode().getCommand();
        if (command == null) throw new IllegalArgumentException("Incomplete command: " + parse.getInput());
        return command.run(parse.getContext().build());
    }
}
