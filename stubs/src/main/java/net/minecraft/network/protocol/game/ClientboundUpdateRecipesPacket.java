package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;

/** Stand-in for Minecraft's ClientboundUpdateRecipesPacket: only what the mod calls. */
public record ClientboundUpdateRecipesPacket(
        List<ResourceLocation> recipeIds) implements Packet<ClientGamePacketListener> {
    public ClientboundUpdateRecipesPacket(FriendlyByteBuf buf) {
        this(buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    /** Recipes travel as their ids. */
    public ClientboundUpdateRecipesPacket(Collection<Recipe<?>> recipes) {
        this(recipes.stream().map(Recipe::getId).toList());
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        // Only ids go out; Minecraft writes each recipe's serializer id, id and full contents.
        buf.writeCollection(recipeIds, FriendlyByteBuf::writeResourceLocation);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.handleUpdateRecipes(this);
    }
}
