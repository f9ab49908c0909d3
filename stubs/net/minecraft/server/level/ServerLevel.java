// Stand-in for Minecraft's ServerLevel (not the real game): only what this project calls, written from its callers.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    /** Stand-in: a crack overlay in progress, by breaker id. */
    public record BreakProgress(BlockPos pos, int stage) {}

    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final AtomicInteger particles = new AtomicInteger();
    private final Map<Integer, BreakProgress> breaking = new ConcurrentHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(server, dimension);
    }

    /** One game tick: time advances and non-player entities tick (players tick through doTick). */
    public void tick() {
        gameTime++;
        for (Entity e : getAllEntities()) {
            if (!(e instanceof Player) && !e.isRemoved()) {
                e.tick();
            }
        }
    }

    /** Counts the particles; returns how many were sent. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Returns count in this stub; the game returns how many players the particles were sent
        // to.
        particles.addAndGet(count);
        return count;
    }

    /** Stand-in: total particles sent in this level. */
    public int particleCount() { return particles.get(); }

    /** Records the crack stage for the breaker; a stage outside 0..9 clears it. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int stage) {
        if (stage < 0 || stage > 9) {
            breaking.remove(breakerId);
        } else {
            breaking.put(breakerId, new BreakProgress(pos.immutable(), stage));
        }
    }

    /** Stand-in: the crack overlays in progress. */
    public Map<Integer, BreakProgress> breakingProgress() { return breaking; }

    public ServerChunkCache getChunkSource() { return chunkSource; }
}
