package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Stand-in for Minecraft's Player: a living entity with a game profile, inventory (which holds its
 * equipment), abilities, food, experience and cape state. Game mode is the subclasses' business.
 */
public abstract class Player extends LivingEntity {
    /** DATA_PLAYER_MODE_CUSTOMISATION: the shown skin parts, one bit each. */
    public static final EntityDataAccessor<Byte> f_36089_ = new EntityDataAccessor<>(17);

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private int score;

    /** experienceLevel, experienceProgress */
    public int f_36078_;
    public float f_36080_;
    /** oBob, bob */
    public float f_36099_;
    public float f_36100_;
    /** cape position: previous x/y/z then current x/y/z */
    public double f_36102_;
    public double f_36103_;
    public double f_36104_;
    public double f_36105_;
    public double f_36106_;
    public double f_36075_;

    protected Player(@Nullable Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        m_20084_(gameProfile.getId() != null ? gameProfile.getId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + gameProfile.getName()).getBytes(StandardCharsets.UTF_8)));
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    /** getScore: the points shown on the death screen. */
    public int m_36344_() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    /** displayClientMessage: shown only by the client's own player, which overrides this. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.m_36056_();
            case OFFHAND -> inventory.f_35976_.get(0);
            default -> inventory.f_35975_.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.m_6836_(inventory.f_35977_, stack);
            case OFFHAND -> inventory.f_35976_.set(0, stack);
            default -> inventory.f_35975_.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }
}
