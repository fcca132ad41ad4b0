package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Stand-in for Forge's InputEvent: player input. */
public class InputEvent extends Event {
    /** Posted for each key press, repeat or release (GLFW codes). */
    public static class Key extends InputEvent {
        private final int key;
        private final int action;
        private final int modifiers;

        public Key(int key, int action, int modifiers) {
            this.key = key;
            this.action = action;
            this.modifiers = modifiers;
        }

        public int getKey() {
            return key;
        }

        public int getAction() {
            return action;
        }

        public int getModifiers() {
            return modifiers;
        }
    }
}
