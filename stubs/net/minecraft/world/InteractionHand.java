// Stand-in for Minecraft's InteractionHand (not the real game): only what this project calls, written from its callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
