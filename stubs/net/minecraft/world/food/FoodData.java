// Stand-in for Minecraft's FoodData (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.food;

public class FoodData {
    /**
     * No saturation is tracked, unlike Minecraft.
     */
    private int foodLevel = 20;

    public int getFoodLevel() { return foodLevel; }

    /** Stand-in: eating adds the food's nutrition, capped at 20. */
    public void eat(int nutrition) { foodLevel = Math.min(20, foodLevel + nutrition); }
}
