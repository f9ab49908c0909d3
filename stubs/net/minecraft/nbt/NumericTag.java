// Stand-in for Minecraft's NumericTag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

/** A number tag; CompoundTag reads any of them as byte or int. */
public interface NumericTag extends Tag {
    Number getAsNumber();
}
