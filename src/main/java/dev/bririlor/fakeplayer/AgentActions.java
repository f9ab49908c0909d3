package dev.bririlor.fakeplayer;

import dev.bririlor.BririLor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Timed, survival-style block interaction, item use and attacks for fake players.
 *
 * <p>The break time comes from the block's destroy progress for the player and
 * the held item, so hardness and the right tool matter just like in survival.
 * {@link #tickBreaks} advances every break in progress by one tick, updates the
 * crack animation and finally calls {@code destroyBlock} on the player's game mode.
 */
public final class AgentActions {

    /** Vanilla survival reach in blocks for blocks and entities. */
    private static final double REACH = 4.5D;

    /** A block-break in progress: target, chosen face, and timing. */
    private record BreakJob(BlockPos pos, Direction face, int totalTicks, int elapsed) {}

    /**
     * One break per player UUID; a new startBreak replaces the old job without clearing its crack
     * overlay. Concurrent map because jobs are added from commands while ticks iterate a copy.
     */
    private static final Map<UUID, BreakJob> BREAKS = new ConcurrentHashMap<>();

    private AgentActions() {}

    // --- block breaking -------------------------------------------------------------

    /**
     * Start breaking a block in survival; {@link #tickBreaks} steps it towards completion.
     *
     * @return a status message describing the started break, or why it was refused
     */
    public static String startBreak(ServerPlayer player, BlockPos pos, Direction face) {
        if (!withinReach(player, pos)) {
            // Reach is measured from the feet position to the block centre, not from the eyes.
            return "too far away: " + round(Vec3.atCenterOf(pos).distanceTo(player.position()));
        }
        ServerLevel level = (ServerLevel) player.level();
        if (!level.mayInteract(player, pos)) {
            return "mining is not permitted at that position";
        }
        PlayerInteractEvent.LeftClickBlock veto = CommonHooks.onLeftClickBlock(player, pos, face,
                ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK);
        // A hook that denies item use counts as a veto, the same as cancelling the event.
        if (veto.isCanceled() || veto.getUseItem() == TriState.FALSE) {
            return "mining was denied by a block interaction hook";
        }

        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return "that position is already air";
        }
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0.0F) {
            return "that block is unbreakable";
        }
        // Progress fraction the game would destroy per tick with the current
        // (possibly empty) main-hand slot — tools and effects are taken into
        // account by getDestroyProgress itself.
        float perTick = state.getDestroyProgress(player, level, pos);
        if (perTick <= 0.0F) {
            return "that block cannot be mined by this player";
        }
        // Ticks to finish = ceil(1 / perTick), at least 1; e.g. perTick 0.0333 gives 31 ticks, and
        // perTick >= 1 breaks on the first tick.
        int totalTicks = Math.max(1, (int) Math.ceil(1.0F / perTick));

        // Look at the block while mining (body turn + swing direction).
        double dx = pos.getX() + 0.5D - player.getX();
        double dz = pos.getZ() + 0.5D - player.getZ();
        // Minecraft yaw is measured from +Z towards -X, hence atan2(-dx, dz); a block due east (dx
        // 1, dz 0) gives -90 degrees.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.yBodyRot = yaw;

        // Stored immutable so a mutable BlockPos from the caller cannot shift the target
        // afterwards.
        BREAKS.put(player.getUUID(), new BreakJob(pos.immutable(), face, totalTicks, 0));
        player.swing(InteractionHand.MAIN_HAND);
        return "mining " + pos.getX() + "," + pos.getY() + "," + pos.getZ()
                + " (est " + totalTicks + " ticks, hardness " + round(hardness)
                + ", per tick " + String.format(Locale.ROOT, "%.4f", perTick)
                + ", tool " + (state.requiresCorrectToolForDrops()
                        ? (player.getMainHandItem().isCorrectToolForDrops(state) ? "right" : "wrong")
                        : "not required") + ")";
    }

    public static boolean isBreaking(ServerPlayer player) {
        return BREAKS.containsKey(player.getUUID());
    }

    /** Abort an in-progress break and clear the crack animation. */
    public static void cancelBreak(ServerPlayer player) {
        BreakJob j = BREAKS.remove(player.getUUID());
        if (j != null) {
            ((ServerLevel) player.level()).destroyBlockProgress(player.getId(), j.pos(), -1);
        }
    }

    public static void cancelAll(MinecraftServer server) {
        // Iterates a copy because cancelBreak removes entries; players no longer online are only
        // dropped by the clear below, with no overlay reset.
        for (UUID uuid : new ArrayList<>(BREAKS.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(uuid);
            if (p != null) {
                cancelBreak(p);
            }
        }
        BREAKS.clear();
    }

    /**
     * Advance all in-progress block breaks by one tick: update the crack
     * animation and, once the break time is reached, destroy the block.
     */
    public static void tickBreaks(MinecraftServer server) {
        if (BREAKS.isEmpty()) {
            return;
        }
        // Snapshot of the entries, since jobs are removed or replaced inside the loop.
        for (Map.Entry<UUID, BreakJob> entry : new ArrayList<>(BREAKS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            BreakJob j = entry.getValue();
            // An offline player has no level to clear the overlay in, so the job is simply
            // dropped.
            if (player == null || player.isRemoved()) {
                BREAKS.remove(entry.getKey());
                continue;
            }
            ServerLevel level = (ServerLevel) player.level();
            // Reach and permission are rechecked every tick, so walking away or losing permission
            // aborts the break.
            if (!withinReach(player, j.pos()) || !level.mayInteract(player, j.pos())) {
                BREAKS.remove(entry.getKey());
                level.destroyBlockProgress(player.getId(), j.pos(), -1);
                continue;
            }
            // Something else already removed the block; stop without calling destroyBlock.
            if (level.getBlockState(j.pos()).isAir()) {
                BREAKS.remove(entry.getKey());
                level.destroyBlockProgress(player.getId(), j.pos(), -1);
                continue;
            }
            int elapsed = j.elapsed() + 1;
            // Maps progress onto crack stages 0..9; e.g. 31 total ticks at elapsed 15 gives 150 /
            // 31 = 4. Stage -1 elsewhere removes the overlay.
            int crackStage = Math.min(9, elapsed * 10 / Math.max(1, j.totalTicks()));
            level.destroyBlockProgress(player.getId(), j.pos(), crackStage);

            if (elapsed >= j.totalTicks()) {
                // The finishing STOP event is fired separately, so a hook can still refuse at the
                // last tick even after allowing the start.
                PlayerInteractEvent.LeftClickBlock veto = CommonHooks.onLeftClickBlock(player, j.pos(),
                        j.face(), ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK);
                // Short-circuit order matters: destroyBlock runs only when the hook did not veto.
                boolean broke = !veto.isCanceled() && veto.getUseItem() != TriState.FALSE
                        && player.gameMode.destroyBlock(j.pos());
                level.destroyBlockProgress(player.getId(), j.pos(), -1);
                BREAKS.remove(entry.getKey());
                if (!broke) {
                    BririLor.LOG.warn("[bririlor] destroyBlock refused at {}", j.pos());
                }
            } else {
                // Records are immutable, so each tick stores a new job with the incremented count.
                BREAKS.put(entry.getKey(), new BreakJob(j.pos(), j.face(), j.totalTicks(), elapsed));
            }
        }
    }

    // --- interaction ----------------------------------------------------------------

    /**
     * Right-click a block with the held item (opens containers, uses beds,
     * places blocks, applies axes, tills soil, …).
     */
    public static String useOn(ServerPlayer player, BlockPos pos, Direction face) {
        if (!withinReach(player, pos)) {
            return "too far away from " + pos;
        }
        ServerLevel level = (ServerLevel) player.level();
        // Hit point is the centre of the clicked face, half a block from the block centre along
        // the face normal.
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5D, face.getStepY() * 0.5D, face.getStepZ() * 0.5D);
        BlockHitResult ray = new BlockHitResult(hit, face, pos, false);
        ItemStack held = player.getMainHandItem();
        // The result of useItemOn is not checked, so the returned message says "used" even when
        // nothing happened.
        player.gameMode.useItemOn(player, level, held, InteractionHand.MAIN_HAND, ray);
        player.swing(InteractionHand.MAIN_HAND);
        return "used " + (held.isEmpty() ? "empty hand" : held.getItem().toString())
                + " on " + pos.getX() + "," + pos.getY() + "," + pos.getZ() + " (" + face.getName() + ")";
    }

    /** Use the held item in the air (charge a bow, drink, eat, throw …). */
    public static String use(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return "nothing in hand";
        }
        player.gameMode.useItem(player, (ServerLevel) player.level(), held, InteractionHand.MAIN_HAND);
        player.swing(InteractionHand.MAIN_HAND);
        return "used " + held.getItem();
    }

    // --- combat ---------------------------------------------------------------------

    /**
     * Attack an entity: a specific {@code entityId}, or — when {@code entityId}
     * is negative — the nearest non-player living entity within {@code range}.
     */
    public static String attack(ServerPlayer player, int entityId, double range) {
        ServerLevel level = (ServerLevel) player.level();
        Entity target;
        if (entityId >= 0) {
            target = level.getEntity(entityId);
            if (target == null) {
                return "no entity with id " + entityId;
            }
        } else {
            // The search box is the player's box grown by range, so corners reach further than
            // range; the REACH check below still limits the actual hit.
            AABB box = player.getBoundingBox().inflate(range);
            LivingEntity best = null;
            double bestD = Double.MAX_VALUE;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box,
                    e -> e != player && !(e instanceof Player))) {
                double d = e.distanceToSqr(player);
                if (d < bestD) {
                    bestD = d;
                    best = e;
                }
            }
            if (best == null) {
                return "nothing to hit within " + range + " blocks";
            }
            target = best;
        }
        // Applies to explicit ids too, so a distant entity by id is refused rather than hit.
        if (target.distanceTo(player) > REACH) {
            return "target out of reach: " + round(target.distanceTo(player));
        }
        player.attack(target);
        player.swing(InteractionHand.MAIN_HAND);
        String health = target instanceof LivingEntity le
                ? " (health " + round(le.getHealth()) + ")" : "";
        return "hit " + target.getName().getString() + health;
    }

    // --- helpers --------------------------------------------------------------------

    private static boolean withinReach(ServerPlayer player, BlockPos pos) {
        return Vec3.atCenterOf(pos).distanceTo(player.position()) <= REACH;
    }

    private static double round(double v) {
        // One decimal place for messages, e.g. 4.56 becomes 4.6.
        return Math.round(v * 10.0D) / 10.0D;
    }
}
