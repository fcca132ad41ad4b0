package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for Mojang's Brigadier Command: what a command node runs; returns a result number. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
