package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;

/** Stand-in for Mojang's Brigadier ParseResults: the parsed context plus the full and unparsed input. */
public class ParseResults<S> {
    private final CommandContextBuilder<S> context;
    private final String input;
    private final String remaining;

    public ParseResults(CommandContextBuilder<S> context, String input, String remaining) {
        this.context = context;
        this.input = input;
        this.remaining = remaining;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }

    public String getInput() {
        return input;
    }

    /** The input left over after the last matched node (empty when everything matched). */
    public String getRemaining() {
        return remaining;
    }
}
