// Stand-in for Minecraft's DoubleTag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

public record DoubleTag(double value) implements NumericTag {
    public byte getId() { return TAG_DOUBLE; }
    public Tag copy() { return this; }
    public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "d"; }
}
