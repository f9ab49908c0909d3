// Stand-in for Minecraft's RegistryAccess (not the real game): only what this project calls, written from its callers.
package net.minecraft.core;

/** The registries a server hands to NBT and recipe code; the stand-in needs no contents. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override public String toString() { return "RegistryAccess.EMPTY"; }
    };
}
