package dev.bririlor.fakeplayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/**
 * Follow-a-player behaviour for fake players. A follower walks towards its
 * target, holds a small distance, closes the gap again when the target moves
 * away, and stops when the target is out of its dimension or gone.
 */
public final class AgentFollow {

    /** Standing there counts as followed — no point stacking on the target. */
    private static final double STOP_DISTANCE = 2.5D;
    /** Within this distance of the target, no new walk is started. */
    private static final double START_DISTANCE = 4.0D;
    /** Beyond this distance the follower sprints to catch back up. */
    private static final double SPRINT_DISTANCE = 7.0D;

    /** Fake-player UUID → UUID of the player it follows. */
    private static final Map<UUID, UUID> FOLLOWING = new HashMap<>();

    private AgentFollow() {}

    public static void start(ServerPlayer agent, ServerPlayer target) {
        FOLLOWING.put(agent.getUUID(), target.getUUID());
    }

    public static boolean stop(ServerPlayer agent) {
        return FOLLOWING.remove(agent.getUUID()) != null;
    }

    public static boolean isFollowing(ServerPlayer agent) {
        return FOLLOWING.containsKey(agent.getUUID());
    }

    public static int count() {
        return FOLLOWING.size();
    }

    public static void clearAll() {
        FOLLOWING.clear();
    }

    public static void tick(MinecraftServer server) {
        if (FOLLOWING.isEmpty()) {
            return;
        }
        int ticks = server.getTickCount();
        // Removal goes through the iterator, as removing from the map inside this loop would fail.
        Iterator<Map.Entry<UUID, UUID>> it = FOLLOWING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, UUID> e = it.next();
            PlayerList pl = server.getPlayerList();
            ServerPlayer agent = pl.getPlayer(e.getKey());
            ServerPlayer target = pl.getPlayer(e.getValue());
            // Comparing level instances catches a dimension change by either side.
            if (agent == null || target == null
                    || agent.isRemoved() || target.isRemoved()
                    || agent.level() != target.level()) {
                // Agent left, target left, or they are in different dimensions.
                it.remove();
                if (agent != null) {
                    AgentMovement.stop(agent);
                }
                continue;
            }
            double d = agent.distanceTo(target);
            // Stops once close; between STOP and START distance the follower neither stops nor
            // restarts, so it drifts to a halt without jittering.
            if (d <= STOP_DISTANCE) {
                AgentMovement.stop(agent);
            } else if (d > START_DISTANCE && !AgentMovement.isWalking(agent)) {
                // The walk heads for where the target stood at this moment; it is only re-aimed
                // after that walk ends and the gap is still above START_DISTANCE.
                AgentMovement.start(agent, target.position(), d > SPRINT_DISTANCE, ticks);
            }
        }
    }
}
