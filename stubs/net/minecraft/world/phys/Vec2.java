// Stand-in for Minecraft's Vec2 (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.phys;

/** A pair of floats; a command source's rotation is (pitch, yaw). */
public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override public String toString() { return "(" + x + ", " + y + ")"; }
}
