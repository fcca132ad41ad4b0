package com.mojang.brigadier.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Mojang's Brigadier CommandContextBuilder: the source and the nodes matched so far. */
public class CommandContextBuilder<S> {
    private final S source;
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public List<ParsedCommandNode<S>> getNodes() {
        return Collections.unmodifiableList(nodes);
    }

    public CommandContextBuilder<S> withNode(ParsedCommandNode<S> node) {
        nodes.add(node);
        return this;
    }

    /**
     * Keeps only the source; Brigadier's build(input) also passes on nodes and arguments.
     */
    public CommandContext<S> build() {
        return new CommandContext<>(source);
    }
}
