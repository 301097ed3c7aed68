// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity: holds only what this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Extra data attached to a block (no block here has one; the type is passed around only). */
public class BlockEntity {
    protected final BlockPos worldPosition;
    private final BlockState blockState;

    /**
     * Takes no block entity type, unlike the game's constructor.
     */
    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos;
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }
}
