/*
 * Keeps one shared, bounded undo stack of block edits. A caller first snapshots positions with
 * capture into its own list, makes its changes, then passes that list to push. undoLast pops the
 * newest operation and writes the saved states and block entity data back. Every method
 * synchronizes on the class, so all of them share one lock over the stack.
 */
package dev.bririlor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class EditHistory {
    /**
     * Once more than 16 operations are stored, the oldest are removed from the front, so only the
     * 16 newest can be undone.
     */
    private static final int MAX_OPERATIONS = 16;
    private EditHistory() {}

    /** A snapshot of a single block before an edit. */
    public record Cell(BlockPos pos, BlockState oldState, CompoundTag oldBlockEntity) {}

    public static final class Operation {
        final String label;
        final ServerLevel level;
        final List<Cell> cells;
        Operation(String label, ServerLevel level, List<Cell> cells) {
            this.label = label; this.level = level; this.cells = cells;
        }
        public String label() { return label; }
        public int size() { return cells.size(); }
    }

    private static final List<Operation> STACK = new ArrayList<>();

    /** Capture the current state of every position, to be committed later with {@link #push}. */
    public static synchronized void capture(ServerLevel level, List<BlockPos> positions, String label,
                                            List<Cell> out) {
        RegistryAccess registries = level.registryAccess();
        for (BlockPos p : positions) {
            BlockState oldState = level.getBlockState(p);
            BlockEntity oldBe = level.getBlockEntity(p);
            // A null tag records that no block entity was present, so undoLast restores only the
            // block state for that cell.
            CompoundTag beTag = oldBe == null ? null : oldBe.saveWithFullMetadata(registries);
            // The position is made immutable so a mutable position the caller reuses cannot change
            // the snapshot afterwards.
            out.add(new Cell(p.immutable(), oldState, beTag));
        }
    }

    public static synchronized void push(String label, ServerLevel level, List<Cell> cells) {
        // An empty snapshot is never recorded, which keeps the cells.get(0) call in undoLast from
        // failing.
        if (cells.isEmpty()) return;
        STACK.add(new Operation(label, level, cells));
        while (STACK.size() > MAX_OPERATIONS) STACK.remove(0);
    }

    public static synchronized List<String> describe() {
        List<String> out = new ArrayList<>();
        // Index 0 is the oldest operation, and the list runs newest first, so three operations
        // give lines labelled 2, 1 and 0.
        for (int i = STACK.size() - 1; i >= 0; i--) {
            Operation op = STACK.get(i);
            out.add(i + ": " + op.label() + " (" + op.size() + " cells, "
                    + op.level.dimension().location() + ")");
        }
        return out;
    }

    public static synchronized int size() { return STACK.size(); }

    /** Pop the most recent operation and roll back. Returns a human description, or null. */
    public static synchronized String undoLast() {
        if (STACK.isEmpty()) return null;
        Operation op = STACK.remove(STACK.size() - 1);
        RegistryAccess registries = op.level.registryAccess();
        int restored = 0;
        int beFailures = 0;
        // Reverse order so later edits are undone first
        for (int i = op.cells.size() - 1; i >= 0; i--) {
            Cell cell = op.cells.get(i);
            // Flag 3 = notify neighbors + send to clients.
            op.level.setBlock(cell.pos(), cell.oldState(), 3);
            if (cell.oldBlockEntity() != null) {
                BlockEntity be = op.level.getBlockEntity(cell.pos());
                if (be != null) {
                    be.loadWithComponents(cell.oldBlockEntity(), registries);
                    be.setChanged();
                } else {
                    beFailures++;
                    BririLor.LOG.warn("[bririlor] undo could not restore block entity at {}", cell.pos());
                }
            }
            restored++;
        }
        // Only the first cell's position is passed to the chunk source after the loop.
        op.level.getChunkSource().blockChanged(op.cells.get(0).pos());
        String message = "undid '" + op.label() + "' (" + restored + " cells)";
        if (beFailures > 0) {
            message += " \u2014 WARNING: " + beFailures + " block entities could not be restored";
        }
        return message;
    }

    public static synchronized void clear() { STACK.clear(); }
}
