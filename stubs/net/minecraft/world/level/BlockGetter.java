// Stand-in for Minecraft's BlockGetter (not the real game): only what this project calls, written from its callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Something blocks can be read from (a level). */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** The block entity at pos, or null. */
    BlockEntity getBlockEntity(BlockPos pos);
}
