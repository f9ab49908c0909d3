// Stand-in for Minecraft's Entity (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final double EPS = 1.0E-7;

    private final int id = COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround, removed, shiftKeyDown, sprinting;
    protected boolean wasTouchingWater;
    public boolean horizontalCollision;
    public int tickCount;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    protected void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    protected void setLevel(Level level) { this.level = level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public AABB getBoundingBox() {
        double half = type.width() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public double distanceToSqr(Entity other) { return position().distanceToSqr(other.position()); }
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { this.deltaMovement = new Vec3(dx, dy, dz); }

    public Component getName() { return Component.literal(type.displayName()); }
    public Component getDisplayName() { return getName(); }

    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        if (level != null) {
            level.removeEntity(this);
        }
    }

    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public boolean onGround() { return onGround; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }

    /**
     * Always 0.85 of the type's height, so a player's eyes sit at 1.53; in the game a standing
     * player's eye height is 1.62.
     */
    public float getEyeHeight() { return type.height() * 0.85F; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /** Unit view vector: yaw 0 faces +Z, yaw 90 faces -X; positive pitch looks down. */
    public Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(yRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /**
     * Only counts ticks here; the game's Entity.tick also runs the base per-tick update (water,
     * fire, portal state and more).
     */
    public void tick() {
        tickCount++;
    }

    /** Feet cell is water. */
    protected boolean feetInWater() {
        BlockState state = level.getBlockState(blockPosition());
        return state.is(net.minecraft.world.level.block.Blocks.WATER);
    }

    /**
     * Moves by the given amounts, stopped by cells with a collision shape (treated as full cubes):
     * vertical first, then X, then Z. Sets onGround and horizontalCollision, zeroes the vertical
     * speed on a vertical hit.
     */
    protected void move(double dx, double dy, double dz) {
        AABB box = getBoundingBox();
        double my = clip(box, 1, dy);
        box = box.move(0, my, 0);
        double mx = clip(box, 0, dx);
        box = box.move(mx, 0, 0);
        double mz = clip(box, 2, dz);
        horizontalCollision = Math.abs(mx - dx) > EPS || Math.abs(mz - dz) > EPS;
        boolean vertical = Math.abs(my - dy) > EPS;
        onGround = vertical && dy < 0;
        setPos(x + mx, y + my, z + mz);
        if (vertical) {
            deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        }
    }

    private double clip(AABB box, int axis, double d) {
        if (d == 0) {
            return 0;
        }
        double[] min = {box.minX, box.minY, box.minZ};
        double[] max = {box.maxX, box.maxY, box.maxZ};
        double[] lo = min.clone();
        double[] hi = max.clone();
        if (d > 0) {
            hi[axis] += d;
        } else {
            lo[axis] += d;
        }
        int x0 = floor(lo[0] + EPS), x1 = floor(hi[0] - EPS);
        int y0 = floor(lo[1] + EPS), y1 = floor(hi[1] - EPS);
        int z0 = floor(lo[2] + EPS), z1 = floor(hi[2] - EPS);
        for (int cx = x0; cx <= x1; cx++) {
            for (int cy = y0; cy <= y1; cy++) {
                for (int cz = z0; cz <= z1; cz++) {
                    BlockPos pos = new BlockPos(cx, cy, cz);
                    // Any non-empty collision shape blocks as a full cube here, unlike the game,
                    // which collides against the shape's actual boxes (slabs, for example).
                    if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                        continue;
                    }
                    int cell = axis == 0 ? cx : axis == 1 ? cy : cz;
                    if (d > 0 && cell >= max[axis] - EPS) {
                        d = Math.min(d, cell - max[axis]);
                    } else if (d < 0 && cell + 1 <= min[axis] + EPS) {
                        d = Math.max(d, cell + 1 - min[axis]);
                    }
                }
            }
        }
        return d;
    }

    private static int floor(double v) { return (int) Math.floor(v); }
}
