// Stand-in for Minecraft's RecipeType (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.item.crafting;

/** A kind of recipe (crafting table, furnace...); registered in BuiltInRegistries.RECIPE_TYPE. */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<Recipe<?>> CRAFTING = simple("minecraft:crafting");
    RecipeType<Recipe<?>> SMELTING = simple("minecraft:smelting");

    static <T extends Recipe<?>> RecipeType<T> simple(String id) {
        return new RecipeType<>() {
            @Override public String toString() { return id; }
        };
    }
}
