// Stand-in for Minecraft's Recipe (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** A recipe: its type, its result and its ingredient slots. I is the input kind (unused by the stand-in). */
public interface Recipe<I> {
    RecipeType<?> getType();

    ItemStack getResultItem(HolderLookup.Provider registries);

    NonNullList<Ingredient> getIngredients();
}
