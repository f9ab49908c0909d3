package dev.bririlor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Temporary particle outlines of cuboid regions, for "show me what you will build".
 */
public final class Highlights {
    /**
     * Every 8 ticks, about 0.4 seconds at 20 ticks per second, the outline is redrawn.
     */
    private static final long EMIT_INTERVAL_TICKS = 8; // re-stamp the lines while they persist

    private Highlights() {}

    private static final class Box {
        final ServerLevel level;
        final BlockPos from, to;
        final long expireTick;
        long nextEmitTick;
        Box(ServerLevel level, BlockPos from, BlockPos to, long expireTick, long nextEmitTick) {
            this.level = level; this.from = from; this.to = to;
            this.expireTick = expireTick; this.nextEmitTick = nextEmitTick;
        }
    }

    private static final List<Box> ACTIVE = new ArrayList<>();

    /** Draw the outline now, and keep re-emitting it until the duration elapses. */
    public static synchronized int add(ServerLevel level, BlockPos from, BlockPos to, int seconds) {
        long now = level.getGameTime();
        // seconds are game ticks at 20 per second, so 5 seconds expire 100 ticks after now;
        // nextEmitTick now makes the next tick redraw.
        ACTIVE.add(new Box(level, from, to, now + (long) seconds * 20, now));
        return draw(level, from, to);
    }

    public static synchronized int active() { return ACTIVE.size(); }

    /** Re-emit outlines and expire finished ones. Called from the tick loop. */
    public static synchronized void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        // Each box uses its own level's game time, since levels can differ.
        ACTIVE.removeIf(b -> b.level.getGameTime() > b.expireTick);
        for (Box b : ACTIVE) {
            long t = b.level.getGameTime();
            if (t < b.nextEmitTick) continue;
            b.nextEmitTick = t + EMIT_INTERVAL_TICKS;
            draw(b.level, b.from, b.to);
        }
    }

    public static synchronized void clear() { ACTIVE.clear(); }

    // ---------------- rendering ----------------

    /** Emits the 12 edges as end_rod particles. Returns how many particles were planned. */
    static int draw(ServerLevel level, BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        // The upper corner gets +1 so the outline wraps the outer faces of the end blocks; a
        // single block spans 1 on each axis.
        int x1 = Math.max(a.getX(), b.getX()) + 1, y1 = Math.max(a.getY(), b.getY()) + 1, z1 = Math.max(a.getZ(), b.getZ()) + 1;

        long volume = (long) (x1 - x0) * (y1 - y0) * (z1 - z0);
        // Example: a 2x2x2 region has volume 8 and uses 0.25 spacing, giving 9 points per edge;
        // volume 9 and up uses 0.5.
        double step = volume <= 8 ? 0.25 : 0.5; // tiny cuboids get dense, pretty outlines
        int planned = 0;

        // 4 edges along each axis.
        for (double x = x0; x <= x1; x += step) {
            planned += dot(level, x, y0, z0) + dot(level, x, y0, z1) + dot(level, x, y1, z0) + dot(level, x, y1, z1);
        }
        for (double y = y0; y <= y1; y += step) {
            planned += dot(level, x0, y, z0) + dot(level, x0, y, z1) + dot(level, x1, y, z0) + dot(level, x1, y, z1);
        }
        for (double z = z0; z <= z1; z += step) {
            planned += dot(level, x0, y0, z) + dot(level, x1, y0, z) + dot(level, x0, y1, z) + dot(level, x1, y1, z);
        }
        return planned;
    }

    private static int dot(ServerLevel level, double x, double y, double z) {
        // delta 0, count 1: a single particle per position rather than a sphere burst.
        level.sendParticles(ParticleTypes.END_ROD, x, y, z, 1, 0, 0, 0, 0);
        return 1;
    }
}
