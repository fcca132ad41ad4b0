/*
 * Registers only thirteen types, each holding just a factory, with none of Minecraft's size,
 * category or tracking settings.
 */
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's EntityType: an entity kind with its factory; its id comes from the registry. */
public final class EntityType<T extends Entity> {
    /** ENDER_DRAGON */
    public static final EntityType<EnderDragon> f_20565_ = register("ender_dragon", EnderDragon::new);
    public static final EntityType<Player> PLAYER = register("player", null);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", FallingBlockEntity::new);
    public static final EntityType<PrimedTnt> TNT = register("tnt", PrimedTnt::new);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new);
    /**
     * These build a plain Mob, and the animal types below an AgeableMob, where Minecraft gives
     * each its own class.
     */
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new);
    public static final EntityType<Mob> CREEPER = register("creeper", Mob::new);
    public static final EntityType<Mob> ENDERMAN = register("enderman", Mob::new);
    public static final EntityType<AgeableMob> COW = register("cow", AgeableMob::new);
    public static final EntityType<AgeableMob> PIG = register("pig", AgeableMob::new);
    public static final EntityType<AgeableMob> SHEEP = register("sheep", AgeableMob::new);
    public static final EntityType<AgeableMob> CHICKEN = register("chicken", AgeableMob::new);

    @Nullable
    private final EntityFactory<T> factory;

    private EntityType(@Nullable EntityFactory<T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String id, @Nullable EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, new ResourceLocation("minecraft", id),
                new EntityType<>(factory));
    }

    /** create: a new entity of this type in the level (not added to it); null for players. */
    @Nullable
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    @Override
    public String toString() {
        // Gives e.g. "entity.minecraft:zombie", where Minecraft's reads "entity.minecraft.zombie".
        return "entity." + BuiltInRegistries.ENTITY_TYPE.getKey(this);
    }

    /** Builds an entity of a type in a level. */
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
