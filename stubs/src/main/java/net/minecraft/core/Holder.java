package net.minecraft.core;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's Holder: a value, with the registry key it was registered under if any. */
public interface Holder<T> {
    /** value */
    T m_203334_();

    /** unwrapKey: empty for a direct holder. */
    Optional<ResourceKey<T>> m_203543_();

    /** direct: a holder with no key. */
    static <T> Holder<T> m_205709_(T value) {
        return new Reference<>(null, value);
    }

    /** A holder of a value and its (possibly absent) key. */
    record Reference<T>(@Nullable ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public T m_203334_() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }
    }
}
