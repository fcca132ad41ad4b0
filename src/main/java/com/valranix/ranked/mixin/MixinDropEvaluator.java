/*
 * Makes the Lucky drop evaluator repeatable during ranked matches. At the start of runRandomDrop
 * it seeds the shared RankedRandomHolder generator from the drop's dimension and block position.
 * Redirected random calls in chooseRandomDrop and runRandomDrop then draw from that generator
 * instead of the Lucky one. Every injector checks the same two conditions: a current generator
 * must exist and a ranked match must be running. Without either, the redirects call the original
 * instance and the seeding step does nothing.
 */
package com.valranix.ranked.mixin;

import com.valranix.ranked.LWRankedMod;
import com.valranix.ranked.match.MatchStateMachine;
import com.valranix.ranked.sync.RankedRandomHolder;

import java.util.List;

import mod.lucky.common.KotlinRandom;
import mod.lucky.common.Random;
import mod.lucky.common.Vec3;
import mod.lucky.common.drop.DropContext;
import mod.lucky.kotlin.ranges.IntRange;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forces deterministic drops during ranked matches by:
 * <ul>
 *   <li>Seeding RNG per drop-evaluation from world position</li>
 *   <li>Intercepting random method calls and routing through deterministic RNG</li>
 * </ul>
 * The same drop position yields the same random values.
 */
@Mixin(targets = "mod.lucky.common.drop.DropEvaluatorKt", remap = false)
public abstract class MixinDropEvaluator {
	/**
	 * Set after the first successful seeding, so the info line is logged once for the life of this
	 * class rather than on every drop.
	 */
	@Unique
	private static boolean lwranked$seedLogged = false;

	/**
	 * Runs before any of runRandomDrop's own code and never cancels it. Only the context argument
	 * is read here; the drop list, luck and showOutput arguments are ignored.
	 */
	@Inject(method = "runRandomDrop(Ljava/util/List;ILmod/lucky/common/drop/DropContext;Z)V", at = @At("HEAD"), remap = false)
	private static void lwranked$seedDropRng(
			List<?> drops,
			int luck,
			DropContext context,
			boolean showOutput,
			CallbackInfo ci
	) {
		var det = RankedRandomHolder.current;
		// With no generator or no ranked match, no seed is set and the drop keeps its normal
		// randomness.
		if (det == null || !MatchStateMachine.isInRankedMatch()) return;

		// A failure while reading the world or position is logged and swallowed, so the drop
		// itself still runs.
		try {
			// Extract dimension from world
			String dimension = "unknown";
			// The world arrives as Object. A world that is not a Level leaves the dimension as
			// "unknown", so all such drops share that dimension text in the seed.
			Object worldObj = context.getWorld();
			if (worldObj instanceof Level) {
				Level world = (Level) worldObj;
				// Passes the dimension key's location as text alongside the coordinates, so
				// seedForPosition can tell the same block in different dimensions apart.
				dimension = world.m_46472_().m_135782_().toString();
			}

			// Extract position using Vec3's actual getters
			Vec3<? extends Number> position = context.getPos();
			// floor takes the block the position lies in: x = 2.5 seeds as 2 and -2.5 as -3, as the
			// BlockPos that recordPlacedBlock stored.
			int x = (int) Math.floor(position.getX().doubleValue());
			int y = (int) Math.floor(position.getY().doubleValue());
			int z = (int) Math.floor(position.getZ().doubleValue());

			// Seeding depends only on dimension and block coordinates. Two drops evaluated at the
			// same block in the same dimension therefore start from the same generator state.
			RankedRandomHolder.seedForPosition(dimension, x, y, z);

			// True only before the first seeding succeeds.
			if (!lwranked$seedLogged) {
				lwranked$seedLogged = true;
				LWRankedMod.LOGGER.info("[LWR] Deterministic drop RNG active (ranked match)");
			}
		} catch (Throwable t) {
			LWRankedMod.LOGGER.error("[LWR] Failed to seed drop RNG (vanilla randomness will apply)", t);
		}
	}

	/**
	 * Redirect concrete KotlinRandom.randDouble(double, double) calls
	 */
	@Redirect(
			method = "chooseRandomDrop",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/KotlinRandom;randDouble(DD)D",
					remap = false
			),
			remap = false,
			require = 0  // Optional: don't fail if not found
	)
	private static double lwranked$randDoubleConcrete(KotlinRandom instance, double min, double max) {
		// Every redirect in this class follows this pattern. It uses the ranked generator while
		// one exists and a ranked match is running; otherwise it forwards the same arguments to
		// the original Random object. The check is repeated per call because the match state can
		// change between drops.
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.randDouble(min, max);
		}
		return instance.randDouble(min, max);
	}

	/**
	 * Redirect concrete KotlinRandom.nextDouble() calls
	 */
	@Redirect(
			method = "chooseRandomDrop",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/KotlinRandom;nextDouble()D",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static double lwranked$nextDoubleConcrete(KotlinRandom instance) {
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.nextDouble();
		}
		return instance.nextDouble();
	}

	/**
	 * Redirect Random interface randDouble calls
	 */
	@Redirect(
			method = "chooseRandomDrop",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/Random;randDouble(DD)D",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static double lwranked$randDoubleInterface(Random instance, double min, double max) {
		// Calls made through the Random interface have a different bytecode target from calls on
		// KotlinRandom, so they need their own redirects. With require = 0, either kind may match
		// nothing without failing the mixin.
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.randDouble(min, max);
		}
		return instance.randDouble(min, max);
	}

	/**
	 * Redirect Random interface nextDouble calls
	 */
	@Redirect(
			method = "chooseRandomDrop",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/Random;nextDouble()D",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static double lwranked$nextDoubleInterface(Random instance) {
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.nextDouble();
		}
		return instance.nextDouble();
	}

	/**
	 * Redirect concrete KotlinRandom.randInt() calls
	 */
	@Redirect(
			method = "chooseRandomDrop",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/KotlinRandom;randInt(Lmod/lucky/kotlin/ranges/IntRange;)I",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static int lwranked$randIntConcrete(KotlinRandom instance, IntRange range) {
		// The IntRange is passed unchanged to det.randInt, so the ranked generator alone decides
		// how its bounds are read.
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.randInt(range);
		}
		return instance.randInt(range);
	}

	/**
	 * Redirect Random interface randInt calls
	 */
	@Redirect(
			method = "chooseRandomDrop",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/Random;randInt(Lmod/lucky/kotlin/ranges/IntRange;)I",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static int lwranked$randIntInterface(Random instance, IntRange range) {
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.randInt(range);
		}
		return instance.randInt(range);
	}

	/**
	 * Redirect in runRandomDrop as well
	 */
	@Redirect(
			method = "runRandomDrop(Ljava/util/List;ILmod/lucky/common/drop/DropContext;Z)V",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/KotlinRandom;randDouble(DD)D",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static double lwranked$randDoubleInRunDrop(KotlinRandom instance, double min, double max) {
		// These redirects cover KotlinRandom calls made directly inside runRandomDrop. Those calls
		// draw from the generator after the HEAD injector above has seeded it.
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.randDouble(min, max);
		}
		return instance.randDouble(min, max);
	}

	/**
	 * Same rule applies to nextDouble calls inside runRandomDrop.
	 */
	@Redirect(
			method = "runRandomDrop(Ljava/util/List;ILmod/lucky/common/drop/DropContext;Z)V",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/KotlinRandom;nextDouble()D",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static double lwranked$nextDoubleInRunDrop(KotlinRandom instance) {
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.nextDouble();
		}
		return instance.nextDouble();
	}

	/**
	 * Same rule applies to integer draws inside runRandomDrop.
	 */
	@Redirect(
			method = "runRandomDrop(Ljava/util/List;ILmod/lucky/common/drop/DropContext;Z)V",
			at = @At(
					value = "INVOKE",
					target = "Lmod/lucky/common/KotlinRandom;randInt(Lmod/lucky/kotlin/ranges/IntRange;)I",
					remap = false
			),
			remap = false,
			require = 0
	)
	private static int lwranked$randIntInRunDrop(KotlinRandom instance, IntRange range) {
		var det = RankedRandomHolder.current;
		if (det != null && MatchStateMachine.isInRankedMatch()) {
			return det.randInt(range);
		}
		return instance.randInt(range);
	}
}
