/*
 * Renders the equipment of replay ghosts from recorded item id strings. Held items are drawn for
 * the main hand on the right arm and the off-hand on the left arm. Armor pieces are drawn with an
 * inner or outer humanoid armor model, and the texture path is built from the armor material's
 * name. Item ids are turned into ItemStacks through a static cache that reset empties. The two
 * armor models are built lazily and shared across all ghosts.
 */
package com.valranix.ranked.client.hud;

import com.valranix.ranked.replay.ReplayData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Rendu de l'equipement des fantomes de replay : items tenus en main et pieces
 * d'armure, avec les modeles vanilla et la texture d'armure resolue par
 * convention de nommage ({@code <materiau>_layer_1/_2.png}).
 */
public final class GhostEquipment {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Maps each recorded item id to one shared ItemStack, including the empty stack for unknown
     * ids, so a failed lookup is not repeated.
     */
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    /**
     * The inner model is used only for leggings and the outer model for the other pieces; each is
     * built on first use.
     */
    @Nullable
    private static HumanoidModel<LivingEntity> innerArmor = null;
    @Nullable
    private static HumanoidModel<LivingEntity> outerArmor = null;

    private GhostEquipment() {
    }

    /** Vide le cache d'item-stacks. */
    public static void reset() {
        // Clears only the item stacks; the cached armor models are kept.
        STACKS.clear();
    }

    /** Dessine les items tenus dans chaque main du fantome. */
    public static void renderHands(Minecraft mc, PoseStack poseStack, MultiBufferSource buffers,
                                   PlayerModel<LivingEntity> model, ReplayData.Equipment equipment,
                                   int light) {
        // The main hand is always drawn on the right arm and the off-hand on the left.
        renderHand(mc, poseStack, buffers, model, equipment.mainHand, HumanoidArm.RIGHT, light);
        renderHand(mc, poseStack, buffers, model, equipment.offHand, HumanoidArm.LEFT, light);
    }

    private static void renderHand(Minecraft mc, PoseStack poseStack, MultiBufferSource buffers,
                                   PlayerModel<LivingEntity> model, @Nullable String itemId,
                                   HumanoidArm arm, int light) {
        ItemStack stack = resolve(itemId);
        // Returns early on an empty stack or when mc.f_91073_ is null, since the item render call
        // below takes it.
        if (stack.m_41619_() || mc.f_91073_ == null) {
            return;
        }
        poseStack.m_85836_();
        model.m_6002_(arm, poseStack);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        boolean left = arm == HumanoidArm.LEFT;
        // Shifts the item 1/16 (0.0625) outward, negative for the left arm and positive for the
        // right.
        poseStack.m_252880_((left ? -1 : 1) / 16.0f, 0.125f, -0.625f);
        mc.m_91291_().m_269128_(stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                light, OverlayTexture.f_118083_, poseStack, buffers, mc.f_91073_, 0);
        poseStack.m_85849_();
    }

    /** Dessine les pieces d'armure : modele intérieur ou extérieur selon la piece. */
    public static void renderArmor(Minecraft mc, PoseStack poseStack, MultiBufferSource buffers,
                                   PlayerModel<LivingEntity> model, ReplayData.Equipment equipment,
                                   int light) {
        // Each slot is drawn in turn, and each piece resets part visibility on the shared model it
        // uses.
        renderPiece(mc, poseStack, buffers, model, equipment.chestplate, EquipmentSlot.CHEST, light);
        renderPiece(mc, poseStack, buffers, model, equipment.leggings, EquipmentSlot.LEGS, light);
        renderPiece(mc, poseStack, buffers, model, equipment.boots, EquipmentSlot.FEET, light);
        renderPiece(mc, poseStack, buffers, model, equipment.helmet, EquipmentSlot.HEAD, light);
    }

    private static void renderPiece(Minecraft mc, PoseStack poseStack, MultiBufferSource buffers,
                                    PlayerModel<LivingEntity> model, @Nullable String itemId,
                                    EquipmentSlot slot, int light) {
        ItemStack stack = resolve(itemId);
        // Ids that resolve to non-armor items are ignored.
        if (stack.m_41619_() || !(stack.m_41720_() instanceof ArmorItem armor)) {
            return;
        }
        // An armor item recorded in the wrong field, such as a helmet id in the chestplate field,
        // is not drawn.
        if (armor.m_40402_() != slot) {
            return;
        }
        // Leggings use the inner model and the layer_2 texture; every other slot uses the outer
        // model and layer_1.
        boolean inner = slot == EquipmentSlot.LEGS;
        HumanoidModel<LivingEntity> armorModel = armorModel(mc, inner);
        if (armorModel == null) {
            return;
        }
        // The ghost's model is applied to the armor model before visibility is set, so the armor
        // follows the ghost's pose.
        model.m_102872_(armorModel);
        setPartVisibility(armorModel, slot);
        ResourceLocation texture = armorTexture(armor, inner);
        armorModel.m_7695_(poseStack,
                buffers.m_6299_(RenderType.m_110431_(texture)),
                light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
    }

    /** N'affiche que les parties couvertes par la piece. */
    private static void setPartVisibility(HumanoidModel<LivingEntity> model, EquipmentSlot slot) {
        // Every part is hidden first, then only the parts covered by the slot are re-enabled.
        model.m_8009_(false);
        switch (slot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102813_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
            }
            // Any other slot leaves every part hidden.
            default -> {
            }
        }
    }

    /** Texture d'armure d'apres le nom du materiau : {@code textures/models/armor/<materiau>_layer_<1|2>.png}. */
    private static ResourceLocation armorTexture(ArmorItem armor, boolean inner) {
        // A material named iron gives textures/models/armor/iron_layer_1.png. A name such as
        // foo:bar with an inner layer gives textures/models/armor/foo/bar_layer_2.png, with the
        // colon turned into a path separator.
        return new ResourceLocation("textures/models/armor/"
                + armor.m_40401_().m_6082_().replace(':', '/')
                + "_layer_" + (inner ? 2 : 1) + ".png");
    }

    @Nullable
    private static HumanoidModel<LivingEntity> armorModel(Minecraft mc, boolean inner) {
        try {
            // Each model is cached in its own field once built.
            if (inner) {
                if (innerArmor == null) {
                    innerArmor = new HumanoidModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171164_));
                }
                return innerArmor;
            }
            if (outerArmor == null) {
                outerArmor = new HumanoidModel<>(mc.m_167973_().m_171103_(ModelLayers.f_171165_));
            }
            return outerArmor;
        } catch (Exception e) {
            // Any failure while building is logged at debug level and returns null, so the piece
            // is skipped and the next call retries.
            LOGGER.debug("Modele d'armure indisponible : {}", e.toString());
            return null;
        }
    }

    private static ItemStack resolve(@Nullable String itemId) {
        // Null and empty ids return the empty stack without touching the cache.
        if (itemId == null || itemId.isEmpty()) {
            return ItemStack.f_41583_;
        }
        // Unparsable ids and ids with no registered item are cached as the empty stack, so they
        // are looked up only once until reset.
        return STACKS.computeIfAbsent(itemId, id -> {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            if (location == null) {
                return ItemStack.f_41583_;
            }
            Item item = ForgeRegistries.ITEMS.getValue(location);
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        });
    }
}
