package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Stand-in for Minecraft's RecipeManager: the recipes a server knows (none are loaded here). */
public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** Every recipe. */
    public Collection<Recipe<?>> m_44051_() { return recipes; }
}
