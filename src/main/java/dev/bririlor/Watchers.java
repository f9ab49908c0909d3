/*
 * Tracks block entities for a limited time and reports changes in their saved NBT on the WebSocket
 * blocks topic. add records a watch with the current digest. tick, driven by the server tick,
 * re-reads each due watch at most every five ticks and pushes a change or a removal. describe and
 * clear read or empty the same list. Every public method synchronizes on the class, so the shared
 * ACTIVE list is touched by one thread at a time.
 */
package dev.bririlor;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Block entity watches: every few ticks each watched block entity's NBT is read again, and a
 * change is pushed on the {@code blocks} topic with before/after digests and its {@code status}.
 */
public final class Watchers {

    /** Re-read interval: a quarter of a second at 20 ticks per second. */
    private static final long CHECK_INTERVAL_TICKS = 5;

    private Watchers() {}

    /**
     * One watched position. digest is the last digest seen and is null when no block entity
     * existed at add. nextCheck starts at 0, so the first tick after add checks at once.
     */
    private static final class Watch {
        final ServerLevel level;
        final BlockPos pos;
        final String label;
        final long expireTick;
        String digest;
        long nextCheck;
        Watch(ServerLevel level, BlockPos pos, String label, long expireTick, String digest) {
            this.level = level; this.pos = pos; this.label = label;
            this.expireTick = expireTick; this.digest = digest;
        }
    }

    private static final List<Watch> ACTIVE = new ArrayList<>();

    /** Starts watching the block entity at pos; returns a line describing the watch. */
    public static synchronized String add(ServerLevel level, BlockPos pos, String label, int seconds) {
        BlockPos at = pos.immutable();
        // At most one watch per level and position: a repeated add replaces the old watch and
        // restarts its expiry.
        ACTIVE.removeIf(w -> w.level == level && w.pos.equals(at));
        CompoundTag tag = read(level, at);
        String digest = tag == null ? null : digest(tag);
        // The long cast keeps seconds * 20 from overflowing int; for example, 30 s added at game
        // time 1000 expires after tick 1600.
        ACTIVE.add(new Watch(level, at, label, level.getGameTime() + (long) seconds * 20, digest));
        return "watching " + where(at) + " in " + level.dimension().location() + " as '" + label + "' for "
            + seconds + "s (digest " + (digest == null ? "none" : digest) + ")";
    }

    /** Called from the server tick: re-read watched block entities and push the changes. */
    public static synchronized void tick(MinecraftServer server) {
        if (ACTIVE.isEmpty()) return;
        Iterator<Watch> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Watch w = it.next();
            long now = w.level.getGameTime();
            // Expired watches end silently, with no push.
            if (now > w.expireTick) {
                it.remove();
                continue;
            }
            if (now < w.nextCheck) continue;
            w.nextCheck = now + CHECK_INTERVAL_TICKS;
            CompoundTag tag = read(w.level, w.pos);
            if (tag == null) {
                // The block entity is gone: pushed once, and the watch ends.
                push(w, "removed", null, null);
                it.remove();
                continue;
            }
            String after = digest(tag);
            // A watch added with no block entity has a null digest, so the first successful read
            // counts as a change.
            if (!after.equals(w.digest)) {
                // push reads w.digest as the before value, so it must run before the digest is
                // updated.
                push(w, "changed", after, tag);
                w.digest = after;
            }
        }
    }

    private static void push(Watch w, String change, String after, CompoundTag tag) {
        JsonObject d = Json.obj();
        d.addProperty("label", w.label);
        d.addProperty("change", change);
        d.addProperty("pos", where(w.pos));
        d.addProperty("dimension", w.level.dimension().location().toString());
        d.addProperty("before", w.digest);
        d.addProperty("after", after);
        // Status comes from the NBT only when the tag has that key; a removal sends null.
        d.addProperty("status", tag != null && tag.contains("status") ? tag.getString("status") : null);
        BririLor.WS.pushTopic(WsHub.TOPIC_BLOCKS, "block_watch", d);
    }

    public static synchronized List<String> describe() {
        List<String> out = new ArrayList<>();
        for (Watch w : ACTIVE) {
            // Whole seconds left, rounded down and never negative; for example, 45 ticks left
            // shows 2s.
            long left = Math.max(0, (w.expireTick - w.level.getGameTime()) / 20);
            out.add("'" + w.label + "' " + where(w.pos) + " in " + w.level.dimension().location()
                + " (" + left + "s left, digest " + w.digest + ")");
        }
        return out;
    }

    public static synchronized void clear() {
        ACTIVE.clear();
    }

    private static CompoundTag read(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be == null ? null : be.saveWithFullMetadata(level.registryAccess());
    }

    private static String digest(CompoundTag tag) {
        // Eight hex digits of the tag text's hashCode. Equal tags give equal digests, and that
        // equality is all tick compares.
        return String.format("%08x", tag.toString().hashCode());
    }

    private static String where(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
