// Stand-in for Minecraft's Block (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A kind of block: hardness, tool rule, collision, properties with defaults, block entity, tags. */
public class Block {
    private final Properties properties;
    private final BlockState defaultState;
    private ResourceLocation id;
    private Holder.Reference<Block> holder;

    public Block(Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this, properties.defaults);
    }

    /** Called once by Blocks when the block gets its id. */
    void bind(ResourceLocation id) {
        this.id = id;
        Set<TagKey<Block>> tags = new HashSet<>();
        // Tags are fixed when the block is registered here; in Minecraft block tags come from data
        // packs and can change on reload.
        for (String t : properties.tags) tags.add(TagKey.create(Registries.BLOCK, ResourceLocation.parse(t)));
        this.holder = new Holder.Reference<>(this, tags);
    }

    /** The block an item places, or AIR when the item is not a block item. */
    public static Block byItem(Item item) {
        return item instanceof BlockItem b ? b.getBlock() : Blocks.AIR;
    }

    /** The item of this block, or AIR when it has none (water). */
    public Item asItem() { return Items.byBlock(this); }

    public BlockState defaultBlockState() { return defaultState; }

    public Holder.Reference<Block> builtInRegistryHolder() { return holder; }

    /** A new block entity for a state of this block, or null when the block has none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return properties.blockEntity == null ? null : properties.blockEntity.create(pos, state);
    }

    // Stand-in accessors read by BlockState.
    public boolean hasBlockEntity() { return properties.blockEntity != null; }
    public float defaultDestroyTime() { return properties.hardness; }
    public boolean requiresCorrectToolForDrops() { return properties.requiresTool; }
    public boolean hasCollision() { return properties.collision; }
    public boolean isAir() { return properties.air; }

    @Override public String toString() { return "Block{" + id + "}"; }

    /** Builder for a block's behaviour. */
    public static final class Properties {
        private float hardness;
        private boolean requiresTool;
        private boolean collision = true;
        private boolean air;
        private BlockEntityType<?> blockEntity;
        private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        private String[] tags = {};

        public static Properties of() { return new Properties(); }

        /** Hardness; -1 is unbreakable. */
        public Properties strength(float hardness) { this.hardness = hardness; return this; }
        public Properties requiresCorrectToolForDrops() { this.requiresTool = true; return this; }
        public Properties noCollission() { this.collision = false; return this; }
        public Properties air() { this.air = true; return noCollission(); }
        public Properties blockEntity(BlockEntityType<?> type) { this.blockEntity = type; return this; }
        public <T extends Comparable<T>> Properties property(Property<T> property, T defaultValue) {
            defaults.put(property, defaultValue);
            return this;
        }
        /** Block tag ids, e.g. "minecraft:logs". */
        public Properties tags(String... tags) { this.tags = tags; return this; }
    }
}
