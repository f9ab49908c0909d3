// Stand-in for Minecraft's InteractionResult (not the real game): only what this project calls, written from its callers.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL
}
