package net.minecraft.world.item;

/** Stand-in for Minecraft's ArmorMaterials: the vanilla armor materials by name. */
public enum ArmorMaterials implements ArmorMaterial {
    LEATHER("leather"), CHAIN("chainmail"), IRON("iron"), GOLD("gold"), DIAMOND("diamond"), NETHERITE("netherite");

    private final String name;

    ArmorMaterials(String name) {
        this.name = name;
    }

    @Override
    public String m_6082_() {
        return name;
    }
}
