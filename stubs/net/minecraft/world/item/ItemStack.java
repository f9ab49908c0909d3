// Stand-in for Minecraft's ItemStack (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** A count of one item, with its wear. EMPTY (or a count of 0, or air) is the empty stack. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(count + n); }

    public void shrink(int n) { grow(-n); }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        return copy;
    }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int taken = Math.min(n, getCount());
        ItemStack out = copy();
        out.setCount(taken);
        shrink(taken);
        return taken <= 0 ? EMPTY : out;
    }

    /**
     * Builds a literal name from the item id; the real class gives a custom name when one is set,
     * else the item's translatable name.
     */
    public Component getHoverName() { return Component.literal(getItem().displayName()); }

    public int getMaxStackSize() { return getItem().maxStackSize(); }

    public boolean isDamageableItem() { return getItem().maxDamage() > 0; }

    public int getDamageValue() { return damage; }

    /**
     * Clamps only at 0 from below; the real class also caps the value at the item's max damage.
     */
    public void setDamageValue(int damage) { this.damage = Math.max(0, damage); }

    public boolean isCorrectToolForDrops(BlockState state) { return getItem().isCorrectToolForDrops(state); }

    public float getDestroySpeed(BlockState state) { return getItem().destroySpeed(state); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.getItem() == b.getItem(); }

    /** {id:"minecraft:bread",count:3}, plus components:{"minecraft:damage":N} when worn. */
    public CompoundTag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
        tag.putInt("count", count);
        if (damage > 0) {
            CompoundTag components = new CompoundTag();
            components.putInt("minecraft:damage", damage);
            tag.put("components", components);
        }
        return tag;
    }

    /** Reads what save() wrote; EMPTY for an empty tag or an unknown item. */
    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return EMPTY;
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), tag.contains("count") ? tag.getInt("count") : 1);
        stack.setDamageValue(tag.getCompound("components").getInt("minecraft:damage"));
        return stack.isEmpty() ? EMPTY : stack;
    }

    @Override public String toString() { return getCount() + " " + getItem(); }
}
