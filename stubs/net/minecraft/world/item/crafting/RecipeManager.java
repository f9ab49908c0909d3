// Stand-in for Minecraft's RecipeManager (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The loaded recipes: the stand-in's handful of vanilla ones. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * Hard-codes four recipes, where the real class loads its recipes from data packs on reload.
     */
    public RecipeManager() {
        Ingredient log = Ingredient.of(Items.OAK_LOG);
        Ingredient planks = Ingredient.of(Items.OAK_PLANKS);
        Ingredient cobble = Ingredient.of(Items.COBBLESTONE);
        add("oak_planks", RecipeType.CRAFTING, new ItemStack(Items.OAK_PLANKS, 4), log);
        add("stick", RecipeType.CRAFTING, new ItemStack(Items.STICK, 4), planks, planks);
        add("furnace", RecipeType.CRAFTING, new ItemStack(Items.FURNACE),
                cobble, cobble, cobble, cobble, Ingredient.EMPTY, cobble, cobble, cobble, cobble);
        add("iron_ingot_from_smelting_raw_iron", RecipeType.SMELTING, new ItemStack(Items.IRON_INGOT),
                Ingredient.of(Items.RAW_IRON));
    }

    private void add(String path, RecipeType<?> type, ItemStack result, Ingredient... ingredients) {
        NonNullList<Ingredient> list = NonNullList.create();
        Collections.addAll(list, ingredients);
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(path), new Simple(type, result, list)));
    }

    public Collection<RecipeHolder<?>> getRecipes() { return Collections.unmodifiableList(recipes); }

    /** A recipe given by its type, result and ingredient slots (shaped slots in row order). */
    private record Simple(RecipeType<?> type, ItemStack result, NonNullList<Ingredient> ingredients)
            implements Recipe<Object> {
        public RecipeType<?> getType() { return type; }
        /**
         * Returns a copy; the real shaped and cooking recipes hand back their stored result stack
         * itself.
         */
        public ItemStack getResultItem(HolderLookup.Provider registries) { return result.copy(); }
        public NonNullList<Ingredient> getIngredients() { return ingredients; }
    }
}
