package com.cyleto.dogsaddlebag;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Scene setting shared by this module's tests; each test class uses its own player name and x coordinate. */
final class Scene {
    /** Menu index of the first slot of the player's main inventory (inventory slot 9). */
    static final int PLAYER_SLOT = 14;

    /**
     * Only static helpers, so there is no instance.
     */
    private Scene() {
    }

    /**
     * Starts the server before joining, then places the player at (x, 64, 0).
     */
    static ServerPlayer player(String name, boolean withClient, double x) {
        Main.start();
        ServerPlayer player = Main.join(name, false, withClient);
        player.setPos(x, 64, 0);
        return player;
    }

    /** A wolf two blocks from x, tamed by the owner unless the owner is null. */
    static Wolf wolf(ServerPlayer owner, Level level, double x) {
        Wolf wolf = EntityTypes.WOLF.create(level, EntitySpawnReason.COMMAND);
        // With a whole x, the offsets 2.5 and 0.5 put the wolf in the center of block (x + 2, 64,
        // 0).
        wolf.setPos(x + 2.5, 64, 0.5);
        if (owner != null) {
            wolf.tame(owner);
        }
        level.addFreshEntity(wolf);
        return wolf;
    }

    /** Shift + main-hand right-click on the wolf; returns the player's menu afterwards. */
    static AbstractContainerMenu open(ServerPlayer player, Wolf wolf) {
        // Shift is held only for this interaction and released after it, so later clicks are plain
        // clicks.
        player.setShiftKeyDown(true);
        player.interactOn(wolf, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        return player.containerMenu;
    }

    /** Shift-clicks each stack from the player's inventory into the open menu. */
    static void shiftIn(ServerPlayer player, ItemStack... stacks) {
        for (ItemStack stack : stacks) {
            // This overwrites inventory slot 9, which is menu slot PLAYER_SLOT.
            player.getInventory().setItem(9, stack);
            player.containerMenu.clicked(PLAYER_SLOT, 0, ContainerInput.QUICK_MOVE, player);
        }
    }

    /** Opens the wolf's menu, shift-clicks the stacks in, closes it. */
    static void fit(ServerPlayer player, Wolf wolf, ItemStack... stacks) {
        open(player, wolf);
        shiftIn(player, stacks);
        player.closeContainer();
    }

    /** Positions of light blocks within 8 blocks (and -2..+4 in height) of the block. */
    static List<BlockPos> lights(Level level, BlockPos around) {
        List<BlockPos> found = new ArrayList<>();
        // The scan covers 17 × 7 × 17 = 2023 blocks around the point.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dy = -2; dy <= 4; dy++) {
                for (int dz = -8; dz <= 8; dz++) {
                    BlockPos pos = around.offset(dx, dy, dz);
                    if (level.getBlockState(pos).is(Blocks.LIGHT)) {
                        found.add(pos);
                    }
                }
            }
        }
        return found;
    }
}
