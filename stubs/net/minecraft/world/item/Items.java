// Stand-in for Minecraft's Items (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The stand-in's item set. Initialising this class reads Blocks (never the other way round) and
 * not BuiltInRegistries, which reads all() to fill the item registry.
 */
public final class Items {
    private static final Map<ResourceLocation, Item> ALL = new LinkedHashMap<>();
    private static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    public static final Item AIR = block("air", Blocks.AIR);
    public static final Item STONE = block("stone", Blocks.STONE, "minecraft:stone_tool_materials");
    public static final Item COBBLESTONE = block("cobblestone", Blocks.COBBLESTONE,
            "minecraft:stone_tool_materials", "minecraft:stone_crafting_materials");
    public static final Item DIRT = block("dirt", Blocks.DIRT, "minecraft:dirt");
    public static final Item GRASS_BLOCK = block("grass_block", Blocks.GRASS_BLOCK, "minecraft:dirt");
    public static final Item BEDROCK = block("bedrock", Blocks.BEDROCK);
    public static final Item OAK_LOG = block("oak_log", Blocks.OAK_LOG, "minecraft:logs");
    public static final Item OAK_PLANKS = block("oak_planks", Blocks.OAK_PLANKS, "minecraft:planks");
    public static final Item GLASS = block("glass", Blocks.GLASS);
    public static final Item CHEST = block("chest", Blocks.CHEST);
    public static final Item FURNACE = block("furnace", Blocks.FURNACE);
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties().food(5)));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item(new Item.Properties()
            .durability(59).tool("minecraft:mineable/pickaxe", 2.0F).tags("minecraft:pickaxes")));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties()
            .durability(250).tool(null, 1.5F).tags("minecraft:swords")));

    private Items() {}

    private static Item block(String path, Block block, String... tags) {
        Item item = register(path, new BlockItem(block, new Item.Properties().tags(tags)));
        BY_BLOCK.put(block, item);
        return item;
    }

    private static Item register(String path, Item item) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        item.bind(id);
        ALL.put(id, item);
        return item;
    }

    /** The item of a block, or AIR when the block has none. */
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, AIR); }

    /** Every item by id, in registration order. */
    public static Map<ResourceLocation, Item> all() { return Collections.unmodifiableMap(ALL); }
}
