// Stand-in for Minecraft's Blocks (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * The stand-in's block set. Initialising this class touches neither Items nor BuiltInRegistries;
 * BuiltInRegistries reads all() to fill the block registry.
 */
public final class Blocks {
    /**
     * Blocks are kept in this class's own map, whereas the game's Blocks puts each block straight
     * into the block registry.
     */
    private static final Map<ResourceLocation, Block> ALL = new LinkedHashMap<>();
    private static final String PICKAXE = "minecraft:mineable/pickaxe";
    private static final String AXE = "minecraft:mineable/axe";
    private static final String SHOVEL = "minecraft:mineable/shovel";

    public static final Block AIR = register("air", Block.Properties.of().air());
    public static final Block STONE = register("stone", Block.Properties.of().strength(1.5F)
            .requiresCorrectToolForDrops().tags(PICKAXE, "minecraft:base_stone_overworld"));
    /**
     * Cobblestone gets hardness 1.5 here, the same as stone; the game gives it 2.0.
     */
    public static final Block COBBLESTONE = register("cobblestone", Block.Properties.of().strength(1.5F)
            .requiresCorrectToolForDrops().tags(PICKAXE));
    public static final Block DIRT = register("dirt", Block.Properties.of().strength(0.5F)
            .tags(SHOVEL, "minecraft:dirt"));
    public static final Block GRASS_BLOCK = register("grass_block", Block.Properties.of().strength(0.6F)
            .tags(SHOVEL, "minecraft:dirt"));
    public static final Block BEDROCK = register("bedrock", Block.Properties.of().strength(-1.0F));
    public static final Block OAK_LOG = register("oak_log", Block.Properties.of().strength(2.0F)
            .property(BlockStateProperties.AXIS, Direction.Axis.Y).tags(AXE, "minecraft:logs"));
    public static final Block OAK_PLANKS = register("oak_planks", Block.Properties.of().strength(2.0F)
            .tags(AXE, "minecraft:planks"));
    public static final Block GLASS = register("glass", Block.Properties.of().strength(0.3F));
    public static final Block WATER = register("water", Block.Properties.of().strength(100.0F).noCollission()
            .tags("minecraft:replaceable"));
    /**
     * The chest and furnace get no state properties here, while the game's versions have a facing
     * property among others.
     */
    public static final Block CHEST = register("chest", Block.Properties.of().strength(2.5F)
            .blockEntity(BlockEntityType.CHEST).tags(AXE));
    public static final Block FURNACE = register("furnace", Block.Properties.of().strength(3.5F)
            .requiresCorrectToolForDrops().blockEntity(BlockEntityType.FURNACE).tags(PICKAXE));

    private Blocks() {}

    private static Block register(String path, Block.Properties properties) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        Block block = new Block(properties);
        // Tags are fixed from the builder when the block is registered, whereas the game loads
        // block tags from data packs.
        block.bind(id);
        ALL.put(id, block);
        return block;
    }

    /** Every block by id, in registration order. */
    public static Map<ResourceLocation, Block> all() { return Collections.unmodifiableMap(ALL); }
}
