// Stand-in for Minecraft's NBT Tag (not the real game): only what this project calls, written from its callers.
package net.minecraft.nbt;

/** One NBT value. toString() gives its SNBT text. */
public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();
}
