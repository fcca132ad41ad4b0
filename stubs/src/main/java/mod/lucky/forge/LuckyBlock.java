package mod.lucky.forge;

import mod.lucky.common.Vec3;
import mod.lucky.common.drop.DropContext;
import mod.lucky.common.drop.DropEvaluatorKt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/** Stand-in for Lucky Block's block: registered as lucky:lucky_block; breaking it runs a random drop. */
public class LuckyBlock extends Block {
    public static final ResourceLocation ID = new ResourceLocation("lucky", "lucky_block");
    public static final LuckyBlock LUCKY_BLOCK = Registry.register(BuiltInRegistries.BLOCK, ID, new LuckyBlock());

    /** Called by the game when the block at {@code pos} is broken: one random drop at its centre. */
    public static void onBroken(Level level, BlockPos pos, int luck) {
        Vec3<Double> centre = new Vec3<>(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
        DropEvaluatorKt.runRandomDrop(DropEvaluatorKt.DEFAULT_DROPS, luck, new DropContext(level, centre), false);
    }
}
