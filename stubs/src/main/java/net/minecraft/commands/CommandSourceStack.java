package net.minecraft.commands;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/** Stand-in for Minecraft's CommandSourceStack: where a command runs and where its feedback goes. */
public class CommandSourceStack {
    private final ServerLevel level;
    private final Consumer<Component> output;

    public CommandSourceStack(ServerLevel level, Consumer<Component> output) {
        this.level = level;
        this.output = output;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void sendSuccess(Component message) {
        output.accept(message);
    }

    public void sendFailure(Component message) {
        // The message goes out as it is, whereas Minecraft colours failure messages red before
        // sending them.
        output.accept(message);
    }
}
