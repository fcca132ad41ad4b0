package net.minecraft.network.syncher;

/** Stand-in for Minecraft's EntityDataAccessor: names one synced entity value by its id. */
public record EntityDataAccessor<T>(int id) {
}
