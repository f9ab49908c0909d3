// Stand-in for Minecraft's IntTag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public byte getId() { return TAG_INT; }
    public Tag copy() { return this; }
    public Number getAsNumber() { return value; }
    @Override public String toString() { return value + ""; }
}
