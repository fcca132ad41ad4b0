package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Stand-in for Minecraft's Scoreboard: objectives by name, scores by player name per objective,
 * and the objective shown in each numbered display slot.
 */
public class Scoreboard {
    private static final int DISPLAY_SLOTS = 19;

    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new LinkedHashMap<>();
    private final Objective[] displaySlots = new Objective[DISPLAY_SLOTS];

    /** getObjective: null when no objective has that name. */
    @Nullable
    public synchronized Objective m_83477_(@Nullable String name) {
        return name == null ? null : objectives.get(name);
    }

    /** addObjective: fails when the name is taken. */
    public synchronized Objective m_83436_(String name, ObjectiveCriteria criteria, Component displayName,
                                           ObjectiveCriteria.RenderType renderType) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        }
        Objective objective = new Objective(name, criteria, displayName, renderType);
        objectives.put(name, objective);
        return objective;
    }

    /** removeObjective: also clears its scores and any display slot showing it. */
    public synchronized void m_83502_(Objective objective) {
        objectives.remove(objective.m_83320_());
        for (int i = 0; i < DISPLAY_SLOTS; i++) {
            if (displaySlots[i] == objective) displaySlots[i] = null;
        }
        scores.values().forEach(byObjective -> byObjective.remove(objective));
    }

    /** setDisplayObjective: null clears the slot. */
    public synchronized void m_7136_(int slot, @Nullable Objective objective) {
        displaySlots[slot] = objective;
    }

    @Nullable
    public synchronized Objective m_83416_(int slot) {
        return displaySlots[slot];
    }

    /** hasPlayerScore */
    public synchronized boolean m_83461_(String player, Objective objective) {
        Map<Objective, Score> byObjective = scores.get(player);
        return byObjective != null && byObjective.containsKey(objective);
    }

    /** getOrCreatePlayerScore: a new score starts at 0. */
    public synchronized Score m_83471_(String player, Objective objective) {
        return scores.computeIfAbsent(player, p -> new LinkedHashMap<>())
                .computeIfAbsent(objective, o -> new Score());
    }
}
