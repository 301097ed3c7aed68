// Stand-in for the host's net.minecraft.world.level.BlockGetter: holds only what this project calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Something blocks can be read from (a level). */
public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * Always null in this stub; the game's levels return the block entity stored at the position.
     */
    default BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }
}
