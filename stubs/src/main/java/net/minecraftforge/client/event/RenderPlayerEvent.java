package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/** Stand-in for Forge's RenderPlayerEvent: a player being drawn. */
public class RenderPlayerEvent extends PlayerEvent {
    public RenderPlayerEvent(Player player) {
        super(player);
    }

    /** Posted before the player is drawn; cancelling skips drawing it. */
    @Cancelable
    public static class Pre extends RenderPlayerEvent {
        public Pre(Player player) {
            super(player);
        }
    }
}
