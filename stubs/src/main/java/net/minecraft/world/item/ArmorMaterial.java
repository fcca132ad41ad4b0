package net.minecraft.world.item;

/** Stand-in for Minecraft's ArmorMaterial: what an armor piece is made of. */
public interface ArmorMaterial {
    /** getName: the texture name, e.g. "iron". */
    String m_6082_();
}
