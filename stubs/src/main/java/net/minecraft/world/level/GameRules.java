/*
 * Setting a value here ignores the server and runs no change callback, whereas Minecraft's setters
 * pass the server to the rule's change callback.
 */
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's GameRules: named boolean and integer rules with their values. */
public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();

    public static final Key<BooleanValue> f_46124_ = bool("doFireTick", true);
    public static final Key<BooleanValue> f_46125_ = bool("mobGriefing", true);
    public static final Key<BooleanValue> f_46131_ = bool("doMobSpawning", true);
    public static final Key<BooleanValue> f_46132_ = bool("doMobLoot", true);
    public static final Key<BooleanValue> f_46134_ = bool("doTileDrops", true);
    public static final Key<BooleanValue> f_46140_ = bool("doDaylightCycle", true);
    public static final Key<IntegerValue> f_46143_ = integer("randomTickSpeed", 3);
    public static final Key<BooleanValue> f_46145_ = bool("reducedDebugInfo", false);
    public static final Key<BooleanValue> f_46150_ = bool("doWeatherCycle", true);
    public static final Key<BooleanValue> f_46156_ = bool("doImmediateRespawn", false);

    private final Map<Key<?>, Value<?>> values = new LinkedHashMap<>();

    public GameRules() {
        for (Key<?> key : KEYS.values()) values.put(key, key.factory.get());
    }

    private static Key<BooleanValue> bool(String id, boolean initial) {
        return register(new Key<>(id, () -> new BooleanValue(initial)));
    }

    private static Key<IntegerValue> integer(String id, int initial) {
        return register(new Key<>(id, () -> new IntegerValue(initial)));
    }

    private static <T extends Value<T>> Key<T> register(Key<T> key) {
        KEYS.put(key.id, key);
        return key;
    }

    /** The rule for a key. */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        return (T) values.get(key);
    }

    /** A boolean rule's value. */
    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).value;
    }

    /** Every rule as id -> text value (for the save file). */
    public Map<String, String> asMap() {
        Map<String, String> out = new LinkedHashMap<>();
        values.forEach((key, value) -> out.put(key.id, value.toString()));
        return out;
    }

    /** Read rules written by {@link #asMap()}; unknown ids are ignored. */
    public void load(Map<String, String> saved) {
        saved.forEach((id, text) -> {
            Key<?> key = KEYS.get(id);
            if (key != null) values.get(key).parse(text);
        });
    }

    /** A rule's name and how to make its default value. */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        @Override
        public String toString() { return id; }
    }

    /** A rule's value. */
    public abstract static class Value<T extends Value<T>> {
        abstract void parse(String text);
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        /** Set the value (the server argument may be null). */
        public void m_46246_(boolean value, MinecraftServer server) { this.value = value; }

        @Override
        void parse(String text) { value = Boolean.parseBoolean(text); }

        @Override
        public String toString() { return Boolean.toString(value); }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(int value) { this.value = value; }

        /** Set the value (the server argument may be null). */
        public void m_151489_(int value, MinecraftServer server) { this.value = value; }

        /**
         * Text that is not an integer throws NumberFormatException here; Minecraft's integer rule
         * logs a warning and uses 0 instead.
         */
        @Override
        void parse(String text) { value = Integer.parseInt(text.trim()); }

        @Override
        public String toString() { return Integer.toString(value); }
    }
}
