/*
 * Checks the light blocks kept around a wolf that holds a light-emitting item in its mouth. After
 * each tick, lights are found by scanning around the head block. A torch gives the head light plus
 * two rings of lights, glowstone gives a single light at the block's own level, and taking the
 * item out removes them. With water at the head, the light moves to the air above, and neither the
 * water nor the grass below is replaced.
 */
package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;

import org.junit.jupiter.api.Test;

class LightTest {
    /**
     * Base x for this class; the two tests sit 100 blocks apart.
     */
    private static final double X = 6000;

    @Test
    void lightItemInTheMouthLightsAroundTheWolfUntilTakenOut() {
        ServerPlayer player = Scene.player("LightOwner", false, X);
        ServerLevel level = player.serverLevel();
        Wolf wolf = Scene.wolf(player, level, X);
        // With the wolf at y 64, y + 1.1 is 65.1, so the head block is the one at y 65, right
        // above the wolf's feet block.
        BlockPos head = BlockPos.containing(wolf.getX(), wolf.getY() + 1.1, wolf.getZ());

        Scene.fit(player, wolf, new ItemStack(Items.TORCH));
        Main.tick(1);
        List<BlockPos> lights = Scene.lights(level, head);
        // a torch: the light at the head plus a ring of 8 inner and 8 outer lights
        assertEquals(17, lights.size(), lights.toString());
        assertTrue(lights.contains(head));
        assertTrue(lights.contains(head.offset(5, 0, 0)), "the wider ring reaches 5 blocks out");
        // 15 is the highest value the light block's LEVEL property takes.
        assertEquals(15, level.getBlockState(head).getValue(LightBlock.LEVEL));

        Scene.open(player, wolf);
        // QUICK_MOVE on menu slot 0, the mouth, sends the torch back to the player's inventory
        // before the glowstone goes in.
        player.containerMenu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
        Scene.shiftIn(player, new ItemStack(Items.GLOWSTONE));
        player.closeContainer();
        Main.tick(1);
        // another light-emitting item: one light at the head, at the block's own light level
        assertEquals(List.of(head), Scene.lights(level, head));
        assertEquals(15, level.getBlockState(head).getValue(LightBlock.LEVEL));

        Scene.open(player, wolf);
        // The mouth is emptied again, this time with nothing put back in.
        player.containerMenu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
        player.closeContainer();
        Main.tick(1);
        assertEquals(List.of(), Scene.lights(level, head), "taking it out removes the light");
        wolf.discard();
    }

    @Test
    void lightTakesOnlyAirSoWaterAndPlantsStay() {
        ServerPlayer player = Scene.player("WaterOwner", false, X + 100);
        ServerLevel level = player.serverLevel();
        Wolf wolf = Scene.wolf(player, level, X + 100);
        BlockPos head = BlockPos.containing(wolf.getX(), wolf.getY() + 1.1, wolf.getZ());
        // Water fills the head block and grass the block below it, so the nearest air upward
        // starts at head.above().
        level.setBlock(head, Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(head.below(), Blocks.SHORT_GRASS.defaultBlockState(), 3);

        Scene.fit(player, wolf, new ItemStack(Items.GLOWSTONE));
        Main.tick(1);
        assertEquals(List.of(head.above()), Scene.lights(level, head), "the light goes to the air above the water");
        Scene.open(player, wolf);
        player.containerMenu.clicked(0, 0, ContainerInput.QUICK_MOVE, player);
        player.closeContainer();
        Main.tick(1);
        assertEquals(List.of(), Scene.lights(level, head));
        assertTrue(level.getBlockState(head).is(Blocks.WATER), "the water is still there");
        assertTrue(level.getBlockState(head.below()).is(Blocks.SHORT_GRASS), "the grass is still there");
        wolf.discard();
    }
}
