package dev.bririlor.fakeplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/**
 * A small "alive" repertoire for fake players that aren't doing anything:
 * occasionally turning towards a nearby human player, sneaking, swinging the
 * arm, hopping, or looking around. Walking, block-breaks, and item use are
 * never interrupted — the idle state is dropped while the agent is busy.
 *
 * <p>Head-turning eases instead of snapping.
 */
public final class AgentIdle {

    /**
     * Minimum ticks between idle activities; the gap is drawn from [MIN_GAP, MAX_GAP).
     */
    private static final int MIN_GAP = 100;
    /** Exclusive upper bound of the random gap. */
    private static final int MAX_GAP = 280;
    /** Maximum head-turn speed in degrees per tick while looking around. */
    private static final float TURN_PER_TICK = 7.0F;
    /** Players further away than this are never noticed. */
    private static final double NOTICE_RANGE = 10.0D;

    private enum Kind { LOOK_PLAYER, LOOK_AROUND, SNEAK, SWING, HOP }

    private static final class State {
        /** Ticks until this agent's next activity starts. */
        int nextIn;
        Kind kind = Kind.LOOK_AROUND;
        int ticksLeft;
        float targetYaw;
        float targetPitch;
        boolean started;
    }

    private static final Map<UUID, State> STATES = new HashMap<>();

    private AgentIdle() {}

    /** Advance every online fake player of this server by one tick. */
    public static void tick(MinecraftServer server) {
        for (ServerPlayer agent : FakePlayers.all()) {
            // Only agents belonging to the ticking server are handled, since the fake-player
            // registry is shared.
            if (agent.level().getServer() != server) {
                continue;
            }
            if (busy(agent)) {
                // Any active pose is released and the state dropped, so idling starts fresh with
                // nextIn 0 once the agent is free.
                release(agent);        // never linger in a pose while something else takes over
                STATES.remove(agent.getUUID());
                continue;
            }
            State st = STATES.computeIfAbsent(agent.getUUID(), u -> new State());
            if (st.ticksLeft > 0) {
                step(agent, st);
                continue;
            }
            // A new State has nextIn 0, so the first idle activity begins on the very first free
            // tick.
            if (--st.nextIn > 0) {
                agent.setJumping(false);
                continue;
            }
            begin(server, agent, st);
        }
    }

    private static boolean busy(ServerPlayer p) {
        return AgentMovement.isWalking(p) || AgentActions.isBreaking(p) || p.isUsingItem();
    }

    private static void begin(MinecraftServer server, ServerPlayer agent, State st) {
        // Gap of 100 to 279 ticks before the following activity, counted once the current one
        // ends.
        st.nextIn = MIN_GAP + (int) (Math.random() * (MAX_GAP - MIN_GAP));
        st.started = false;
        ServerPlayer nearby = nearestHuman(server, agent);
        // With a human in range, 55% of activities face that player; otherwise the split below is
        // 45% look around, 17% swing, 18% sneak, 20% hop.
        if (nearby != null && Math.random() < 0.55) {
            st.kind = Kind.LOOK_PLAYER;
            Vec3 eye = agent.getEyePosition();
            // Aims slightly below the eyes, at 90% of eye height above the feet.
            Vec3 to = nearby.position().add(0, nearby.getEyeHeight() * 0.9, 0).subtract(eye);
            st.targetYaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
            // Pitch is negative when looking up, hence the sign flip.
            st.targetPitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)));
            st.ticksLeft = 26;
            return;
        }
        double r = Math.random();
        if (r < 0.45) {
            st.kind = Kind.LOOK_AROUND;
            // Turn up to 60 degrees either way; pitch from -8 (slightly up) to 16 (down).
            st.targetYaw = agent.getYRot() + (float) (Math.random() * 120.0 - 60.0);
            st.targetPitch = (float) (Math.random() * 24.0 - 8.0);
            st.ticksLeft = 30;
        } else if (r < 0.62) {
            st.kind = Kind.SWING;
            st.ticksLeft = 22;
        } else if (r < 0.80) {
            st.kind = Kind.SNEAK;
            st.ticksLeft = 26;
        } else {
            st.kind = Kind.HOP;
            st.ticksLeft = 12;
        }
    }

    private static void step(ServerPlayer agent, State st) {
        st.ticksLeft--;
        switch (st.kind) {
            case LOOK_PLAYER, LOOK_AROUND -> {
                float yaw = approach(agent.getYRot(), st.targetYaw, TURN_PER_TICK);
                agent.setYRot(yaw);
                agent.yBodyRot = yaw;
                agent.setYHeadRot(yaw);
                agent.setXRot(approach(agent.getXRot(), st.targetPitch, TURN_PER_TICK));
                // Halfway through looking at a player, pitch drops 8 degrees, capped at 20.
                if (st.kind == Kind.LOOK_PLAYER && st.ticksLeft == 12) {
                    st.targetPitch = Math.min(st.targetPitch + 8.0F, 20.0F); // settle a touch lower
                }
                if (st.ticksLeft == 0) {
                    agent.setXRot(0); // level off again
                }
            }
            case SNEAK -> agent.setShiftKeyDown(true);
            case SWING -> {
                if (!st.started) {
                    st.started = true;
                    agent.swing(InteractionHand.MAIN_HAND, true);
                } else if (st.ticksLeft == 11) {
                    agent.swing(InteractionHand.OFF_HAND, true);
                }
            }
            case HOP -> {
                if (agent.onGround()) {
                    // Jumps only in the first half of the hop; ticksLeft above 6 of 12.
                    agent.setJumping(st.ticksLeft > 6);
                }
            }
        }
        if (st.ticksLeft == 0) {
            release(agent);
        }
    }

    private static void release(ServerPlayer agent) {
        agent.setShiftKeyDown(false);
        agent.setJumping(false);
        agent.setXRot(0);
    }

    /** Ease {@code current} towards {@code target} by at most {@code maxStep} degrees along the shortest arc. */
    private static float approach(float current, float target, float maxStep) {
        // Wrapping to -180..180 takes the short way round; from 170 to -170 the step is +20, not
        // -340.
        float diff = wrap(target - current);
        if (Math.abs(diff) <= maxStep) {
            return target;
        }
        // Result may leave -180..180; Minecraft accepts unbounded yaw.
        return current + Math.signum(diff) * maxStep;
    }

    private static float wrap(float degrees) {
        float d = degrees;
        while (d > 180.0F) {
            d -= 360.0F;
        }
        while (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }

    /** The closest non-fake player within {@link #NOTICE_RANGE}, or {@code null}. */
    private static ServerPlayer nearestHuman(MinecraftServer server, ServerPlayer agent) {
        ServerPlayer best = null;
        double bestSq = NOTICE_RANGE * NOTICE_RANGE;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Fake players are recognised by name, so a human sharing a fake player's name is
            // ignored.
            if (p == agent || FakePlayers.names().contains(p.getGameProfile().getName())) {
                continue;
            }
            if (p.level() != agent.level()) {
                continue;
            }
            double d = p.distanceToSqr(agent);
            if (d < bestSq) {
                bestSq = d;
                best = p;
            }
        }
        return best;
    }
}
