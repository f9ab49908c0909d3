// Stand-in for Minecraft's HolderLookup (not the real game): only what this project calls, written from its callers.
package net.minecraft.core;

/** Lookup of registry entries; the project only passes a Provider through to NBT and recipe calls. */
public interface HolderLookup<T> {
    interface Provider {
    }
}
