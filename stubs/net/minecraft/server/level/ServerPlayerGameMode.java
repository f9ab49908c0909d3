// Stand-in for Minecraft's ServerPlayerGameMode (not the real game): only what this project calls, written from its callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    /**
     * Always survival in this stub; the game tracks and changes each player's mode.
     */
    private final GameType gameType = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() { return gameType; }

    /**
     * Breaks the block as the player: a cancelled BreakEvent refuses; otherwise the cell becomes
     * air and the block's item drops when no tool is required or the held tool is right.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            return false;
        }
        boolean drops = !state.requiresCorrectToolForDrops() || player.getMainHandItem().isCorrectToolForDrops(state);
        if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) {
            return false;
        }
        ItemStack drop = new ItemStack(state.getBlock().asItem());
        if (drops && !drop.isEmpty()) {
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.375, pos.getZ() + 0.5, drop));
        }
        return true;
    }

    /**
     * A block item is placed in the cell against the clicked face when that cell is air (the
     * EntityPlaceEvent may cancel it), using one item; anything else passes.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        if (stack.isEmpty()) {
            return InteractionResult.PASS;
        }
        BlockState placed = Block.byItem(stack.getItem()).defaultBlockState();
        if (placed.isAir()) {
            return InteractionResult.PASS;
        }
        BlockPos target = hit.getBlockPos().relative(hit.getDirection());
        BlockState before = level.getBlockState(target);
        if (!before.isAir()) {
            return InteractionResult.PASS;
        }
        if (!level.setBlock(target, placed, 11)) {
            return InteractionResult.FAIL;
        }
        BlockEvent.EntityPlaceEvent event = new BlockEvent.EntityPlaceEvent(level, target, placed, player);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            level.setBlock(target, before, 3);
            return InteractionResult.FAIL;
        }
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /** Food starts being eaten: the player uses it for 32 ticks, then its nutrition counts and one item is used. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Only food is handled here; the game lets the item's own use method decide.
        int nutrition = stack.isEmpty() ? 0 : stack.getItem().nutrition();
        if (nutrition <= 0) {
            return InteractionResult.PASS;
        }
        player.startUsingItem(hand);
        return InteractionResult.SUCCESS;
    }
}
