// Stand-in for Minecraft's ServerChunkCache (not the real game): only what this project calls, written from its callers.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;

public class ServerChunkCache {
    /** Stand-in: the positions reported as changed, in order. */
    public final List<BlockPos> changed = new CopyOnWriteArrayList<>();

    public void blockChanged(BlockPos pos) {
        // Only records the position; the game sends the change to clients.
        changed.add(pos.immutable());
    }
}
