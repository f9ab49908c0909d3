/*
 * Plans a walking route as a list of stand cells with A* search over a bounded box of the level.
 * `plan` first snaps the player and the target to standable cells. It then expands cells through
 * `neighbours`, prices each step with `moveCost` and orders the open queue by `heuristic`. Once
 * the goal is polled, it rebuilds the route from the `cameFrom` and `cameJump` maps. Whether a
 * cell is standable is read from block collision shapes, and no state is kept between calls.
 */
package dev.bririlor.fakeplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Block pathfinding for the agent walk: A* over standable cells found from the
 * world's collision shapes. Moves are one block horizontally or diagonally,
 * one block up, up to three down, and straight-line jumps of two or three
 * blocks landing level or one block higher.
 */
public final class AgentNav {

    /** one move of the planned route, with whether reaching it takes a jump. */
    public record Hop(BlockPos stand, boolean jump) {}

    /**
     * Diagonal offsets allow level walks, one-block step-ups and drops, but never jumps.
     */
    private static final int[][] DIAGONAL = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * Jumps are tried only along these four cardinal directions.
     */
    private static final Direction[] HORIZONTAL =
            {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    /**
     * f is g plus the heuristic; the queue orders by f, and g is the cost already paid from the
     * start.
     */
    private record Node(BlockPos pos, double g, double f) {}

    /**
     * Counts expanded (closed) cells, not queued ones.
     */
    private static final int MAX_NODES = 30000;

    /** search box padding around start/goal (blocks), growing with distance. */
    private static final int MARGIN = 10;
    /**
     * Caps the horizontal padding however far apart start and goal are.
     */
    private static final int MARGIN_MAX = 40;
    /**
     * The box reaches this many blocks below the lower endpoint but only two above the higher one,
     * leaving room for descents.
     */
    private static final int VERTICAL = 8;

    private AgentNav() {}

    /**
     * A route to the target, or null when no route was found within the node
     * budget, start or goal has no stand cell, or both are the same cell.
     */
    public static List<Hop> plan(ServerPlayer player, Vec3 target) {
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        BlockPos start = standCell(level, player.blockPosition());
        BlockPos goal = goalCell(level, BlockPos.containing(target));
        if (start == null || goal == null || start.equals(goal)) {
            return null;
        }
        // The division happens before the addition: a 60-block x span and 30-block z span pad by
        // 10 + 60/3 = 30, and a 120-block span would give 50, capped to 40.
        int pad = Math.min(MARGIN + Math.max(
                Math.abs(start.getX() - goal.getX()),
                Math.abs(start.getZ() - goal.getZ())) / 3, MARGIN_MAX);
        int minX = Math.min(start.getX(), goal.getX()) - pad;
        int maxX = Math.max(start.getX(), goal.getX()) + pad;
        int minZ = Math.min(start.getZ(), goal.getZ()) - pad;
        int maxZ = Math.max(start.getZ(), goal.getZ()) + pad;
        int minY = Math.min(start.getY(), goal.getY()) - VERTICAL;
        int maxY = Math.max(start.getY(), goal.getY()) + 2;

        Map<BlockPos, Double> gScore = new HashMap<>();
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Boolean> cameJump = new HashMap<>();
        // A cell can sit in the queue several times with older, higher costs; the closed check on
        // poll discards the stale entries.
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Double.compare(a.f(), b.f()));
        Set<BlockPos> closed = new HashSet<>();

        gScore.put(start, 0.0D);
        open.add(new Node(start, 0.0D, heuristic(start, goal)));

        int explored = 0;
        while (!open.isEmpty() && explored < MAX_NODES) {
            Node node = open.poll();
            BlockPos at = node.pos();
            if (closed.contains(at)) {
                continue;
            }
            closed.add(at);
            explored++;
            // The goal is tested when polled rather than when queued, so a cheaper route found
            // later can still replace an earlier one.
            if (at.equals(goal)) {
                return rebuild(cameFrom, cameJump, start, goal);
            }
            double g = node.g();
            for (Hop hop : neighbours(level, at)) {
                BlockPos next = hop.stand();
                if (next.getX() < minX || next.getX() > maxX || next.getZ() < minZ
                        || next.getZ() > maxZ || next.getY() < minY || next.getY() > maxY) {
                    continue;
                }
                if (closed.contains(next)) {
                    continue;
                }
                // For example, g = 4.0 plus a three-block jump gives 4.0 + 5.5 = 9.5.
                double cost = g + moveCost(at, next, hop.jump());
                Double best = gScore.get(next);
                // On an equal cost the first recorded parent is kept.
                if (best != null && best <= cost) {
                    continue;
                }
                gScore.put(next, cost);
                cameFrom.put(next, at);
                cameJump.put(next, hop.jump());
                open.add(new Node(next, cost, cost + heuristic(next, goal)));
            }
        }
        return null;
    }

    /** standable cells reachable in one step from the given stand cell. */
    private static List<Hop> neighbours(ServerLevel level, BlockPos at) {
        List<Hop> out = new ArrayList<>(16);
        // Rising a block puts the head at y + 2, so step-ups and jumps from this cell need that
        // cell clear.
        boolean headRoom = passable(level, at.above(2));
        for (Direction dir : HORIZONTAL) {
            int nx = at.getX() + dir.getStepX();
            int nz = at.getZ() + dir.getStepZ();
            if (standable(level, new BlockPos(nx, at.getY(), nz))) {
                out.add(new Hop(new BlockPos(nx, at.getY(), nz), false));
            }
            if (headRoom && standable(level, new BlockPos(nx, at.getY() + 1, nz))) {
                out.add(new Hop(new BlockPos(nx, at.getY() + 1, nz), false));
            }
            // drop: the first floor up to three blocks down, stepped into at feet and head height.
            boolean stepIn = passable(level, new BlockPos(nx, at.getY(), nz))
                    && passable(level, new BlockPos(nx, at.getY() + 1, nz));
            // Only the first floor found going down counts, so a deeper floor under it is never
            // offered.
            for (int fall = 1; stepIn && fall <= 3; fall++) {
                BlockPos drop = new BlockPos(nx, at.getY() - fall, nz);
                if (standable(level, drop)) {
                    out.add(new Hop(drop, false));
                    break;
                }
            }
            // jump: landing two or three blocks out, level or one higher.
            if (headRoom) {
                // Each standable landing at reach 2 or 3 and rise 0 or 1 becomes its own jump hop,
                // so up to four jumps per direction.
                for (int reach = 2; reach <= 3; reach++) {
                    for (int rise = 0; rise <= 1; rise++) {
                        BlockPos land = new BlockPos(
                                at.getX() + dir.getStepX() * reach,
                                at.getY() + rise,
                                at.getZ() + dir.getStepZ() * reach);
                        if (!standable(level, land)) {
                            continue;
                        }
                        // the head-level cells along the leap must be clear.
                        boolean gapClear = true;
                        // Only head-height cells between take-off and landing are checked; the
                        // feet-level cells may be air or solid.
                        for (int g = 1; g < reach; g++) {
                            if (!passable(level, new BlockPos(
                                    at.getX() + dir.getStepX() * g,
                                    at.getY() + 1,
                                    at.getZ() + dir.getStepZ() * g))) {
                                gapClear = false;
                                break;
                            }
                        }
                        if (gapClear) {
                            out.add(new Hop(land, true));
                        }
                    }
                }
            }
        }
        // diagonals: corner-cut-proof (both adjacent orthogonals passable).
        for (int[] d : DIAGONAL) {
            int nx = at.getX() + d[0];
            int nz = at.getZ() + d[1];
            // Only the feet-level cells of the two orthogonal neighbours are checked, not the
            // head-level ones.
            if (!passable(level, new BlockPos(at.getX() + d[0], at.getY(), at.getZ()))
                    || !passable(level, new BlockPos(at.getX(), at.getY(), at.getZ() + d[1]))) {
                continue;
            }
            if (standable(level, new BlockPos(nx, at.getY(), nz))) {
                out.add(new Hop(new BlockPos(nx, at.getY(), nz), false));
            }
            if (headRoom && standable(level, new BlockPos(nx, at.getY() + 1, nz))) {
                out.add(new Hop(new BlockPos(nx, at.getY() + 1, nz), false));
            }
            boolean stepIn = passable(level, new BlockPos(nx, at.getY(), nz))
                    && passable(level, new BlockPos(nx, at.getY() + 1, nz));
            for (int fall = 1; stepIn && fall <= 3; fall++) {
                BlockPos drop = new BlockPos(nx, at.getY() - fall, nz);
                if (standable(level, drop)) {
                    out.add(new Hop(drop, false));
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Examples: flat or diagonal step 1.0, step up 1.2, three-block drop 1.0 + 3 × 0.25 = 1.75,
     * three-block jump 2.5 + 3 = 5.5.
     */
    private static double moveCost(BlockPos from, BlockPos to, boolean jump) {
        int rise = to.getY() - from.getY();
        if (jump) {
            // jumps cost extra: a flat penalty plus the horizontal span.
            return 2.5D + Math.abs(to.getX() - from.getX()) + Math.abs(to.getZ() - from.getZ());
        }
        if (rise > 0) {
            return 1.0D + 0.2D;
        }
        if (rise < 0) {
            return 1.0D + (-rise) * 0.25D;
        }
        return 1.0D;
    }

    /**
     * Manhattan distance with vertical difference at half weight; a diagonal step costs 1.0 yet
     * closes two horizontal blocks.
     */
    private static double heuristic(BlockPos a, BlockPos b) {
        int dx = Math.abs(a.getX() - b.getX());
        int dz = Math.abs(a.getZ() - b.getZ());
        int dy = Math.abs(a.getY() - b.getY());
        return dx + dz + dy * 0.5D;
    }

    /**
     * Walks parents back from the goal, so the start cell is not in the result and each hop
     * carries the jump flag of the move that lands on it.
     */
    private static List<Hop> rebuild(Map<BlockPos, BlockPos> cameFrom, Map<BlockPos,
            Boolean> cameJump, BlockPos start, BlockPos goal) {
        List<Hop> hops = new ArrayList<>();
        BlockPos at = goal;
        while (!at.equals(start)) {
            hops.add(new Hop(at, Boolean.TRUE.equals(cameJump.get(at))));
            BlockPos from = cameFrom.get(at);
            // A broken parent chain yields null rather than a partial route.
            if (from == null) {
                return null;
            }
            at = from;
        }
        Collections.reverse(hops);
        return hops;
    }

    private static BlockPos standCell(ServerLevel level, BlockPos at) {
        // Scans downward from two above to four below, so the highest standable cell in the column
        // wins.
        for (int dy = 2; dy >= -4; dy--) {
            BlockPos cell = at.above(dy);
            if (standable(level, cell)) {
                return cell;
            }
        }
        return null;
    }

    /**
     * The standable cell nearest the target column, searched in the 3x3
     * columns around it from two blocks above to five below.
     */
    private static BlockPos goalCell(ServerLevel level, BlockPos at) {
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int dy = 2; dy >= -5; dy--) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos cell = at.offset(dx, dy, dz);
                    if (standable(level, cell)) {
                        // Distance is measured at the cell's own height, so only horizontal offset
                        // counts: 0 for the centre column, 1 for edges, 2 for corners.
                        double d = cell.distSqr(new BlockPos(at.getX(), cell.getY(), at.getZ()));
                        // Strict less-than keeps the first cell at a given distance, and the outer
                        // loop runs from high to low, so among equal columns the highest cell
                        // wins.
                        if (d < bestDistance) {
                            bestDistance = d;
                            best = cell;
                        }
                    }
                }
            }
        }
        return best;
    }

    /** empty feet and head cells over a solid floor. */
    private static boolean standable(ServerLevel level, BlockPos feet) {
        // A cell is standable when feet and head collision shapes are empty and the block below
        // has a non-empty one.
        return passable(level, feet)
                && passable(level, feet.above())
                && !passable(level, feet.below());
    }

    /**
     * Reads only the collision shape, so any block with no collision shape counts as passable.
     */
    private static boolean passable(ServerLevel level, BlockPos at) {
        return level.getBlockState(at).getCollisionShape(level, at).isEmpty();
    }
}
