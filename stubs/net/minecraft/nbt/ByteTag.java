// Stand-in for Minecraft's ByteTag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

public record ByteTag(byte value) implements NumericTag {
    public byte getId() { return TAG_BYTE; }
    public Tag copy() { return this; }
    public Number getAsNumber() { return value; }
    @Override public String toString() { return value + "b"; }
}
