package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

/**
 * Stand-in for Minecraft's Commands: the server's command tree (here only {@code seed}) and the
 * entry point that runs a typed command, posting Forge's CommandEvent first.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        dispatcher.register("seed", context -> {
            long seed = context.getSource().getLevel().m_7328_();
            context.getSource().sendSuccess(Component.m_237113_("Seed: [" + seed + "]"));
            return (int) seed;
        });
    }

    /**
     * performPrefixedCommand: parses the command (a leading "/" is dropped), posts CommandEvent and,
     * unless a handler cancels it, runs it. Failures go back to the source; returns the result (0 if
     * cancelled or failed).
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(input, source);
        if (MinecraftForge.EVENT_BUS.post(new CommandEvent(parse))) return 0;
        try {
            return dispatcher.execute(parse);
        } catch (RuntimeException e) {
            source.sendFailure(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }
}
