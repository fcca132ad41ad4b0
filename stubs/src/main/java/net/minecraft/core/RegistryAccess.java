package net.minecraft.core;

/**
 * Stand-in for Minecraft's RegistryAccess: the registries a world uses. Every world here uses the
 * built-in ones ({@link net.minecraft.core.registries.BuiltInRegistries}), so there is one instance.
 */
public final class RegistryAccess {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {
    }
}
