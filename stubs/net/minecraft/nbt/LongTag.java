// Stand-in for Minecraft's LongTag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public byte getId() { return TAG_LONG; }
    public Tag copy() { return this; }
    public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "L"; }
}
