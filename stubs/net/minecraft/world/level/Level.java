// Stand-in for Minecraft's Level (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A superflat level: bedrock at -64, dirt -63..-62, grass_block -61, air above; changed blocks are
 * kept per position, entities by id.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether"));

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    /** Chunks within this Chebyshev distance of a player are loaded. */
    private static final int LOADED_CHUNK_RADIUS = 10;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> changedBlocks = new ConcurrentHashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<Integer, Entity> entities = new ConcurrentSkipListMap<>();
    protected long gameTime;

    protected Level(MinecraftServer server, ResourceKey<Level> dimension) {
        this.server = server;
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public MinecraftServer getServer() { return server; }
    public RegistryAccess registryAccess() { return server.registryAccess(); }
    public long getGameTime() { return gameTime; }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    private static BlockState generated(int y) {
        if (y == MIN_Y) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (y == -63 || y == -62) {
            return Blocks.DIRT.defaultBlockState();
        }
        if (y == -61) {
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        return Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this gives plain air, while Minecraft gives void_air there.
        BlockState changed = changedBlocks.get(pos);
        return changed != null ? changed : generated(pos.getY());
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /**
     * Sets the block; false outside the build height or when the state is unchanged. A block
     * entity is dropped when the block changes, and created when the new state has one.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is ignored, so no neighbour updates or client sync happen, unlike Minecraft, where
        // flags choose both.
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old.equals(state)) {
            return false;
        }
        changedBlocks.put(pos, state);
        BlockEntity be = blockEntities.get(pos);
        if (be != null && (!state.hasBlockEntity() || old.getBlock() != state.getBlock())) {
            blockEntities.remove(pos);
            be = null;
        }
        if (be == null && state.hasBlockEntity()) {
            be = state.getBlock().newBlockEntity(pos, state);
            if (be != null) {
                be.setLevel(this);
                blockEntities.put(pos, be);
            }
        }
        return true;
    }

    /** Within the build height and within 10 chunks of a player in this level. */
    public boolean isLoaded(BlockPos pos) {
        if (pos.getY() < MIN_Y || pos.getY() > MAX_Y) {
            return false;
        }
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (Entity e : entities.values()) {
            if (e instanceof Player p) {
                int px = p.blockPosition().getX() >> 4;
                int pz = p.blockPosition().getZ() >> 4;
                if (Math.max(Math.abs(px - cx), Math.abs(pz - cz)) <= LOADED_CHUNK_RADIUS) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        // A second entity with the same id silently replaces the first here, while Minecraft
        // refuses an entity whose UUID is already present.
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Stand-in: takes the entity out of this level (discard, logout, dimension change). */
    public void removeEntity(Entity entity) {
        entities.remove(entity.getId());
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    /** Stand-in: every entity of the level, players included, in id order. */
    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }
}
