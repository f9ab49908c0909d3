// Stand-in for Minecraft's HitResult (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.phys;

/** Where a click or ray landed. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() { return location; }
}
