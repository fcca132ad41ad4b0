package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's EntityRenderersEvent: entity renderers being set up (mod bus). */
public class EntityRenderersEvent extends Event {
    /** Posted once the renderers exist, so mods can add layers to the player renderers. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, ? extends LivingEntityRenderer<?, ?>> skins;

        /** {@code skins}: the player renderer for each skin model name ("default", "slim"). */
        public AddLayers(Map<String, ? extends LivingEntityRenderer<?, ?>> skins) {
            this.skins = skins;
        }

        public Set<String> getSkins() {
            return skins.keySet();
        }

        public LivingEntityRenderer<?, ?> getSkin(String skinName) {
            return skins.get(skinName);
        }
    }
}
