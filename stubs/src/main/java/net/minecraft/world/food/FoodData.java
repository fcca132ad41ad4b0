package net.minecraft.world.food;

/** Stand-in for Minecraft's FoodData: a player's food level (0 to 20). */
public class FoodData {
    private int foodLevel = 20;

    public int m_38702_() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = Math.max(0, Math.min(foodLevel, 20));
    }
}
