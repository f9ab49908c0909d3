// Stand-in for Minecraft's BlockState (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block with a value for each of its properties. Immutable; equal when block and values are equal. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean is(TagKey<Block> tag) { return block.builtInRegistryHolder().is(tag); }
    public boolean isAir() { return block.isAir(); }
    public boolean hasBlockEntity() { return block.hasBlockEntity(); }
    public boolean requiresCorrectToolForDrops() { return block.requiresCorrectToolForDrops(); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null)
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return (T) value;
    }

    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        // Each call makes a new object here, so states can be compared only with equals(); the
        // game returns one shared instance per combination of values, so == works there.
        return new BlockState(block, copy);
    }

    /** A full cube, or empty for blocks without collision (air, water). */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Every block with collision gets a full cube here, whereas the game gives each block its
        // own shape, and a chest's shape is smaller than a cube.
        return block.hasCollision() ? Shapes.block() : Shapes.empty();
    }

    /** The hardness; -1 for unbreakable blocks. */
    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return block.defaultDestroyTime();
    }

    /** Share of the block broken per tick: tool speed / hardness / (30 when it drops, else 100). */
    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
        float hardness = getDestroySpeed(level, pos);
        if (hardness < 0) return 0.0F;
        if (hardness == 0) return 1.0F;
        // Only the held item's speed counts here; the game uses the player's mining speed, which
        // also takes in enchantments, effects, being underwater and not standing on the ground.
        ItemStack tool = player.getMainHandItem();
        boolean drops = !requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(this);
        return tool.getDestroySpeed(this) / hardness / (drops ? 30 : 100);
    }

    /**
     * Stand-in parser for the block-state text that /setblock and /fill accept:
     * "id" or "id[key=value,...]"; an id without namespace means minecraft:.
     */
    public static BlockState parse(String text) {
        // The game's BlockState has no such method: commands read block text with a separate
        // parser, which has its own messages and also accepts NBT in braces.
        String s = text.trim();
        int open = s.indexOf('[');
        String idText = open < 0 ? s : s.substring(0, open);
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (idText.isEmpty() || id == null) throw new IllegalArgumentException("Invalid block id '" + idText + "'");
        if (!BuiltInRegistries.BLOCK.containsKey(id))
            throw new IllegalArgumentException("Unknown block type '" + id + "'");
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        if (!s.endsWith("]"))
            throw new IllegalArgumentException("Expected ']' to close the block state properties of " + id + " in '" + text + "'");
        String body = s.substring(open + 1, s.length() - 1).trim();
        if (body.isEmpty()) return state;
        Set<String> seen = new HashSet<>();
        for (String pair : body.split(",", -1)) {
            int eq = pair.indexOf('=');
            String key = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            if (eq < 0) throw new IllegalArgumentException("Expected value for property '" + key + "' on block " + id);
            String value = pair.substring(eq + 1).trim();
            Property<?> property = state.values.keySet().stream().filter(p -> p.getName().equals(key)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Block " + id + " does not have property '" + key + "'"));
            if (!seen.add(key)) throw new IllegalArgumentException("Property '" + key + "' was already set for block " + id);
            state = with(state, property, value, id);
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
                                                             ResourceLocation id) {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty())
            throw new IllegalArgumentException("Block " + id + " does not accept '" + value + "' for "
                    + property.getName() + " property");
        return state.setValue(property, parsed.get());
    }

    @Override public boolean equals(Object o) {
        return o == this || o instanceof BlockState s && block == s.block && values.equals(s.values);
    }

    @Override public int hashCode() { return 31 * System.identityHashCode(block) + values.hashCode(); }

    @Override public String toString() {
        if (values.isEmpty()) return block.toString();
        return block + values.entrySet().stream().map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }
}
