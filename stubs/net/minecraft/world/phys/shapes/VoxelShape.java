// Stand-in for Minecraft's VoxelShape (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.phys.shapes;

/** A block's collision shape; the stand-in knows only "full cube" and "nothing". */
public final class VoxelShape {
    private final boolean empty;

    VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }

    @Override public String toString() { return empty ? "VoxelShape[empty]" : "VoxelShape[block]"; }
}
