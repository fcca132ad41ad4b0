package com.mojang.brigadier.context;

/** Stand-in for Mojang's Brigadier CommandContext: what a running command sees (its source). */
public class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
