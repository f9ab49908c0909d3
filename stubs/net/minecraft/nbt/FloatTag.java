// Stand-in for Minecraft's FloatTag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public byte getId() { return TAG_FLOAT; }
    public Tag copy() { return this; }
    public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "f"; }
}
