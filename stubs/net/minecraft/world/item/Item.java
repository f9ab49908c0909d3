// Stand-in for Minecraft's Item (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of item: stack size, durability, food value, mining speed and tags. */
public class Item {
    private final Properties properties;
    private ResourceLocation id;
    private Holder.Reference<Item> holder;

    public Item(Properties properties) {
        this.properties = properties;
    }

    /** Called once by Items when the item gets its id. */
    void bind(ResourceLocation id) {
        this.id = id;
        // Tags are fixed at bind time. Minecraft loads item tags from data packs.
        Set<TagKey<Item>> tags = new HashSet<>();
        for (String t : properties.tags) tags.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(t)));
        this.holder = new Holder.Reference<>(this, tags);
    }

    public Holder.Reference<Item> builtInRegistryHolder() { return holder; }

    /** Stand-in: the readable name made from the id, e.g. oak_log -> "Oak Log". */
    public String displayName() {
        StringBuilder sb = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    public int maxStackSize() { return properties.maxStackSize; }

    /** Durability; 0 for items that do not wear. */
    public int maxDamage() { return properties.maxDamage; }

    /** Hunger points restored when eaten; 0 = not food. */
    public int nutrition() { return properties.nutrition; }

    /** Mining speed on a block: the tool speed where it applies, else 1 (by hand). */
    public float destroySpeed(BlockState state) {
        TagKey<Block> mineable = properties.mineable;
        return mineable == null || state.is(mineable) ? properties.toolSpeed : 1.0F;
    }

    /** True when this item is the right tool for the block (it then drops). */
    public boolean isCorrectToolForDrops(BlockState state) {
        return properties.mineable != null && state.is(properties.mineable);
    }

    @Override public String toString() { return String.valueOf(id); }

    /** Builder for an item's behaviour. */
    public static class Properties {
        private int maxStackSize = 64;
        private int maxDamage;
        private int nutrition;
        private TagKey<Block> mineable;
        private float toolSpeed = 1.0F;
        private String[] tags = {};

        public Properties durability(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }
        public Properties food(int nutrition) { this.nutrition = nutrition; return this; }

        /** Tool speed on blocks in the block tag (null = on every block, never the right tool). */
        public Properties tool(String blockTag, float speed) {
            this.mineable = blockTag == null ? null : TagKey.create(Registries.BLOCK, ResourceLocation.parse(blockTag));
            this.toolSpeed = speed;
            return this;
        }

        /** Item tag ids, e.g. "minecraft:logs". */
        public Properties tags(String... tags) { this.tags = tags; return this; }
    }
}
