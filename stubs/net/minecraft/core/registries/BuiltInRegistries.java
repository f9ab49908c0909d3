// Stand-in for Minecraft's BuiltInRegistries (not the real game): only what this project calls, written from its callers.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's fixed registries. The registry objects are created first and filled afterwards from
 * Blocks, Items, EntityType, BlockEntityType and RecipeType, none of which reads these registries
 * while it initialises, so the class-initialisation order is safe.
 */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new Registry<>(ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(null);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new Registry<>(null);

    static {
        Blocks.all().forEach(BLOCK::register);
        Items.all().forEach(ITEM::register);
        ENTITY_TYPE.register(id("player"), EntityType.PLAYER);
        ENTITY_TYPE.register(id("item"), EntityType.ITEM);
        ENTITY_TYPE.register(id("pig"), EntityType.PIG);
        ENTITY_TYPE.register(id("zombie"), EntityType.ZOMBIE);
        BLOCK_ENTITY_TYPE.register(id("chest"), BlockEntityType.CHEST);
        BLOCK_ENTITY_TYPE.register(id("furnace"), BlockEntityType.FURNACE);
        RECIPE_TYPE.register(id("crafting"), RecipeType.CRAFTING);
        RECIPE_TYPE.register(id("smelting"), RecipeType.SMELTING);
    }

    private BuiltInRegistries() {}

    private static ResourceLocation id(String path) { return ResourceLocation.withDefaultNamespace(path); }
}
