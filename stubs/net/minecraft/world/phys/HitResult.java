// Stand-in for Minecraft's HitResult (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.phys;

/** Where a click or ray landed. */
public abstract class HitResult {
    /**
     * Unlike Minecraft, the location is discarded.
     */
    protected HitResult(Vec3 location) {
    }
}
