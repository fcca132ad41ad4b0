package mod.lucky.common.drop;

import java.util.List;

import mod.lucky.common.KotlinRandom;
import mod.lucky.common.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for Lucky Block's drop evaluator: picks a weighted drop and logs it (no drop acts on the world). */
public final class DropEvaluatorKt {
    private static final Logger LOGGER = LoggerFactory.getLogger("Lucky Block");
    public static final KotlinRandom DEFAULT_RANDOM = new KotlinRandom(new java.util.Random());
    /** The drops a lucky block chooses from. */
    public static final List<WeightedDrop> DEFAULT_DROPS = List.of(
            new WeightedDrop("diamonds", 2, 2),
            new WeightedDrop("golden_apples", 3, 1),
            new WeightedDrop("iron_ingots", 5, 0),
            new WeightedDrop("zombie_horde", 4, -1),
            new WeightedDrop("lava_pool", 2, -2));

    private DropEvaluatorKt() {
    }

    /** A drop: its name, its base weight and its own luck (-2 bad .. 2 good). */
    public record WeightedDrop(String name, double weight, int luck) {
    }

    /**
     * Picks one drop in proportion to its weight; the block's luck (-100..100) scales each weight
     * by 1 + luck * dropLuck / 100 (never below a tenth), so good luck favours good drops.
     */
    public static WeightedDrop chooseRandomDrop(List<WeightedDrop> drops, int luck, Random random) {
        double[] weights = new double[drops.size()];
        double total = 0;
        for (int i = 0; i < weights.length; i++) {
            WeightedDrop drop = drops.get(i);
            weights[i] = drop.weight() * Math.max(0.1, 1 + luck * drop.luck() / 100.0);
            total += weights[i];
        }
        double pick = random.randDouble(0.0, total);
        for (int i = 0; i < weights.length; i++) {
            pick -= weights[i];
            if (pick < 0) return drops.get(i);
        }
        return drops.get(drops.size() - 1);
    }

    /** Runs one random drop of the list at the context's position and logs "[lucky] drop NAME". */
    public static void runRandomDrop(List<WeightedDrop> drops, int luck, DropContext context, boolean showOutput) {
        WeightedDrop drop = chooseRandomDrop(drops, luck, DEFAULT_RANDOM);
        LOGGER.info("[lucky] drop {}", drop.name());
    }
}
