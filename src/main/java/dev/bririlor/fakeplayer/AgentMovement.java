package dev.bririlor.fakeplayer;

import dev.bririlor.BririLor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Path-following agent movement: drive the player's own input fields
 * ({@code xxa}/{@code zza}/{@code setJumping}) and let its own movement
 * physics move the avatar. The server tick hook also ticks every fake player.
 */
public final class AgentMovement {

    /** A walk the agent gives up on after this many ticks (2 minutes). */
    private static final int TIMEOUT_TICKS = 20 * 120;

    /** within this of the goal counts as arrived. */
    private static final double ARRIVE_DISTANCE = 0.7D;

    /** within this of a hop's stand cell counts as reached. */
    private static final double HOP_REACHED = 0.85D;

    /** ticks without progress before the path is replanned. */
    private static final int STUCK_TICKS = 30;

    /**
     * Replans allowed after the agent gets stuck; once they are used up the walk falls back to
     * straight steering until it ends.
     */
    private static final int MAX_REPATHS = 3;

    /**
     * Per-agent walk state. Only the server tick path changes it after start, and it lives in
     * WALKS until the walk ends.
     */
    private static final class Walk {
        Vec3 target;
        boolean sprint;
        int startedAt;
        /** the planned route; null means straight steering. */
        List<AgentNav.Hop> hops;
        int index;
        int repaths;
        /** hop jump held for this many more ticks (in-air spacebar). */
        int jumpTicks;
        // stuck detection
        double lastX;
        double lastZ;
        int still;

        Walk(Vec3 target, boolean sprint, int startedAt, List<AgentNav.Hop> hops) {
            this.target = target;
            this.sprint = sprint;
            this.startedAt = startedAt;
            this.hops = hops;
            // NaN means "no previous position yet", so the first trackProgress call records a
            // position instead of measuring movement from the origin.
            this.lastX = Double.NaN;
            this.lastZ = Double.NaN;
        }
    }

    /**
     * tick removes entries through the iterator while start or stop may add or remove others.
     * ConcurrentHashMap iterators allow this without a ConcurrentModificationException.
     */
    private static final Map<UUID, Walk> WALKS = new ConcurrentHashMap<>();

    /** agents whose first driven doTick has already been logged. */
    private static final Set<UUID> TICK_LOGGED = new HashSet<>();

    private AgentMovement() {}

    public static void start(ServerPlayer player, Vec3 target, boolean sprint, int nowTicks) {
        // A new walk replaces any walk the player already had. Planning runs here, before the next
        // tick, so the route is ready when drive first reads it.
        WALKS.put(player.getUUID(), new Walk(target, sprint, nowTicks, plan(player, target)));
    }

    /** plans a route, or null (walk degrades to straight steering). */
    private static List<AgentNav.Hop> plan(ServerPlayer player, Vec3 target) {
        // Any Throwable is caught, errors included, so a failed plan turns into straight steering
        // instead of failing start.
        try {
            return AgentNav.plan(player, target);
        } catch (Throwable t) {
            BririLor.LOG.warn("[bririlor] path planning failed", t);
            return null;
        }
    }

    public static boolean stop(ServerPlayer player) {
        Walk walk = WALKS.remove(player.getUUID());
        if (walk == null) {
            return false;
        }
        // The input fields keep their last values unless cleared, and the avatar would keep
        // walking after the walk is gone.
        release(player);
        return true;
    }

    public static boolean isWalking(ServerPlayer player) {
        return WALKS.containsKey(player.getUUID());
    }

    /** the planned route as a human note, "no walk" when not walking. */
    public static String planSummary(ServerPlayer player) {
        Walk walk = WALKS.get(player.getUUID());
        if (walk == null) {
            return "no walk";
        }
        if (walk.hops == null) {
            return "no route found, steering straight";
        }
        long jumps = walk.hops.stream().filter(AgentNav.Hop::jump).count();
        return walk.hops.size() + " hops, " + jumps + " jump(s)";
    }

    public static Vec3 targetOf(ServerPlayer player) {
        Walk walk = WALKS.get(player.getUUID());
        return walk == null ? null : walk.target;
    }

    /**
     * Runs {@code doTick} once for every live fake player, logging the first
     * time each one is driven.
     */
    private static void drivePlayerTicks(MinecraftServer server) {
        for (String name : FakePlayers.names()) {
            ServerPlayer player = FakePlayers.byName(name);
            if (player == null || player.isRemoved()) {
                continue;
            }
            // Set.add returns true only the first time for a UUID, so each agent is logged once
            // until stopAll clears the set.
            if (TICK_LOGGED.add(player.getUUID())) {
                BririLor.LOG.info("[bririlor] driving doTick for {} from the server tick hook", name);
            }
            player.doTick();
        }
    }

    /** called from the server tick hook: ticks every agent, then drives walks. */
    public static void tick(MinecraftServer server) {
        // Agents tick first, so their physics use the inputs written on the previous tick before
        // new ones are set below.
        drivePlayerTicks(server);
        // block breaking advances here, after the agents' doTick and before
        // walk logic writes the next input keys.
        AgentActions.tickBreaks(server);
        if (WALKS.isEmpty()) {
            return;
        }
        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, Walk>> it = WALKS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Walk> entry = it.next();
            // An agent no longer in the player list ends its walk. There is no player whose inputs
            // could be released.
            ServerPlayer agent = server.getPlayerList().getPlayer(entry.getKey());
            if (agent == null) {
                it.remove();
                continue;
            }
            if (!drive(agent, entry.getValue(), now)) {
                it.remove();
            }
        }
    }

    /** drives one agent for the tick; false when the walk ended. */
    private static boolean drive(ServerPlayer agent, Walk walk, int now) {
        // The timeout counts from the start tick: a walk started at tick 1000 ends at the first
        // tick after 3400.
        if (now - walk.startedAt > TIMEOUT_TICKS) {
            release(agent);
            return false;
        }

        // stuck: no measurable progress for a while. Replan from here; give
        // up on planning after a few tries.
        if (walk.still > STUCK_TICKS) {
            // Reset so the next replan needs another full run of still ticks.
            walk.still = 0;
            // The post-increment lets replans run while repaths is 0, 1 and 2. The fourth stuck
            // spell switches to straight steering.
            if (walk.repaths++ < MAX_REPATHS) {
                // plan may return null, which also leaves the walk on straight steering.
                walk.hops = plan(agent, walk.target);
                walk.index = 0;
            } else {
                walk.hops = null; // straight steering from now on
            }
        }

        if (walk.hops != null) {
            // Every hop has been consumed, which means the final stand cell was reached.
            if (walk.index >= walk.hops.size()) {
                release(agent);
                return false;
            }
            return followHop(agent, walk);
        }
        return steer(agent, walk);
    }

    /** follows the current planned hop; advances when the stand cell is reached. */
    private static boolean followHop(ServerPlayer agent, Walk walk) {
        AgentNav.Hop hop = walk.hops.get(walk.index);
        BlockPos cell = hop.stand();
        // Aim at the centre of the cell. dy compares the feet height with the cell's floor-level
        // Y.
        double cx = cell.getX() + 0.5D;
        double cz = cell.getZ() + 0.5D;
        double dx = cx - agent.getX();
        double dz = cz - agent.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        double dy = cell.getY() - agent.getY();
        if (horiz < HOP_REACHED && Math.abs(dy) < 0.9D) {
            walk.index++;
            walk.still = 0;
            // The index moves on without moving the agent this tick. The inputs from the previous
            // tick stay in place until the next call.
            return true; // next hop computes from next tick
        }

        face(agent, dx, dz);
        agent.xxa = 0.0F;
        agent.zza = 1.0F; // forward
        // Sprinting is forced whenever the hop is more than 1.5 blocks away, even when the walk
        // did not ask to sprint.
        agent.setSprinting(walk.sprint || horiz > 1.5D);

        boolean jump;
        if (agent.isInWater()) {
            // swimming: hold jump unless the hop lies well below.
            jump = dy > -0.6D;
            walk.jumpTicks = 0;
        } else if (agent.onGround()) {
            if (hop.jump()) {
                // committed leap across a gap or onto a ledge: in range, jump.
                jump = horiz < 3.4D;
                walk.jumpTicks = jump ? 3 : 0;
            } else {
                // hop when blocked, or when a step up is close.
                jump = agent.horizontalCollision
                        || (dy > 0.5D && horiz < 1.6D);
                if (jump) {
                    walk.jumpTicks = 2;
                }
            }
        } else {
            // airborne: keep holding jump for the rest of a leap.
            jump = walk.jumpTicks > 0;
            if (jump) {
                walk.jumpTicks--;
            }
        }
        agent.setJumping(jump);
        // jumpFromGround is called in addition to setJumping, so the leap starts on this tick
        // rather than waiting for the jump flag to be read.
        if (jump && !agent.isInWater() && agent.onGround()) {
            agent.jumpFromGround();
        }
        // Diagnostic log every fifth tick while a step up is pending on land.
        if (dy > 0.5D && !agent.isInWater() && agent.tickCount % 5 == 0) {
            BririLor.LOG.info("[bririlor] step probe: dy={} horiz={} onGround={} collision={} vy={} jump={}",
                    String.format("%.2f", dy), String.format("%.2f", horiz),
                    agent.onGround(), agent.horizontalCollision,
                    String.format("%.3f", agent.getDeltaMovement().y), jump);
        }
        trackProgress(agent, walk);
        return true;
    }

    /** no route: walk straight at the goal with collision-reactive jumping. */
    private static boolean steer(ServerPlayer agent, Walk walk) {
        Vec3 target = walk.target;
        double dx = target.x - agent.getX();
        double dz = target.z - agent.getZ();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        // Arrival needs the agent within 0.7 horizontally and within 1.5 vertically of the target.
        if (horiz < ARRIVE_DISTANCE && Math.abs(target.y - agent.getY()) < 1.5D) {
            release(agent);
            return false;
        }
        face(agent, dx, dz);
        agent.xxa = 0.0F;
        agent.zza = 1.0F;
        // Unlike followHop, this sprints only when sprinting was asked for and the target is more
        // than 1.5 blocks away.
        agent.setSprinting(walk.sprint && horiz > 1.5D);

        boolean jump = false;
        if (agent.isInWater()) {
            jump = target.y > agent.getY() - 0.6D;
        } else if (agent.onGround()) {
            if (agent.horizontalCollision) {
                jump = true;
            } else if (horiz > 1.2D) {
                ServerLevel level = (ServerLevel) agent.level();
                // Probe the block just under the feet, 0.85 blocks ahead along the heading. An
                // empty collision shape there means a gap.
                BlockPos ahead = BlockPos.containing(
                        agent.getX() + dx / horiz * 0.85D, agent.getY() - 0.1D, agent.getZ() + dz / horiz * 0.85D);
                // no floor just ahead: jump the gap.
                jump = level.getBlockState(ahead).getCollisionShape(level, ahead).isEmpty();
            }
        }
        agent.setJumping(jump);
        if (jump && !agent.isInWater() && agent.onGround()) {
            agent.jumpFromGround();
        }
        trackProgress(agent, walk);
        return true;
    }

    private static void trackProgress(ServerPlayer agent, Walk walk) {
        if (!Double.isNaN(walk.lastX)) {
            // Manhattan distance moved since the last tick. Under 0.02 counts as a still tick, and
            // any real movement resets the count.
            double moved = Math.abs(agent.getX() - walk.lastX) + Math.abs(agent.getZ() - walk.lastZ);
            walk.still = moved < 0.02D ? walk.still + 1 : 0;
        }
        walk.lastX = agent.getX();
        walk.lastZ = agent.getZ();
    }

    /** snap the view and the body to the movement direction. */
    private static void face(ServerPlayer agent, double dx, double dz) {
        // Convert to Minecraft yaw: heading toward +Z gives 0°, and heading toward -X gives 90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        agent.setYRot(yaw);
        agent.setYHeadRot(yaw);
        agent.yBodyRot = yaw;
    }

    private static void release(ServerPlayer agent) {
        agent.xxa = 0.0F;
        agent.zza = 0.0F;
        agent.setJumping(false);
        agent.setSprinting(false);
    }

    public static void stopAll(MinecraftServer server) {
        // Release inputs before clearing, or live agents keep their last movement keys.
        for (UUID id : WALKS.keySet()) {
            ServerPlayer agent = server.getPlayerList().getPlayer(id);
            if (agent != null) {
                release(agent);
            }
        }
        WALKS.clear();
        TICK_LOGGED.clear();
    }
}
