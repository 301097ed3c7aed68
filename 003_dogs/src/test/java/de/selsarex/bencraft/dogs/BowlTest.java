/*
 * Tests the dog bowl block: filling it with food by right-click, reading it or taking back a
 * portion with an empty hand, keeping one kind of food per bowl, and hurt tame wolves walking to a
 * filled bowl to eat. The fill level comes from the block's FUELLUNG property, and the bowl's food
 * is checked in the saved file bencraft_dogs_naepfe.json. Each test uses its own coordinates so
 * the bowls and wolves of different tests stay apart.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.block.HundenapfBlock;
import de.selsarex.bencraft.dogs.model.DogEntry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

/** Player job: the dog bowl. */
class BowlTest {

    private static BlockPos bowl(ServerLevel level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Block.UPDATE_ALL notifies neighbours and clients, so the bowl is placed as a normal
        // block change.
        level.setBlock(pos, DogsRegistry.HUNDENAPF.defaultBlockState(), Block.UPDATE_ALL);
        return pos;
    }

    private static int fill(ServerLevel level, BlockPos pos) {
        // The number of portions in the bowl, up to the 4 that the messages below report as full.
        return level.getBlockState(pos).getValue(HundenapfBlock.FUELLUNG);
    }

    @Test
    void foodFillsTheBowlAndAnEmptyHandTellsOrTakesAPortionBack() throws Exception {
        ServerLevel level = Scene.level();
        ServerPlayer p = Scene.player("NapfFueller", false, 2500, 64, 0);
        BlockPos napf = bowl(level, 2502, 64, 0);
        ItemStack brot = new ItemStack(Items.BREAD, 6);
        // Five clicks with six bread: the first four each add a portion, the fifth is refused
        // because the bowl is full, leaving 6 - 4 = 2 bread.
        for (int i = 0; i < 5; i++) {
            Scene.useOn(p, brot, napf);
        }
        assertEquals(4, fill(level, napf));
        assertEquals(2, brot.getCount());
        assertTrue(Scene.chat(p).contains("Der Napf ist schon voll (4 Portionen)."));
        String datei = Scene.configFile("bencraft_dogs_naepfe.json");
        // The bowl is saved under the key "dimension:x,y,z", together with the food it holds.
        assertTrue(datei.contains("\"minecraft:overworld:2502,64,0\"") && datei.contains("\"futter\": \"minecraft:bread\""), datei);

        // A plain click with an empty hand only reports the fill level and changes nothing.
        Scene.useOn(p, ItemStack.EMPTY, napf);
        assertTrue(Scene.chat(p).contains("Hundenapf: §e4/4 Portionen"));
        // Sneaking with an empty hand takes one portion back: the fill goes from 4 to 3 and one
        // bread comes back to the player.
        p.setShiftKeyDown(true);
        Scene.useOn(p, ItemStack.EMPTY, napf);
        p.setShiftKeyDown(false);
        assertEquals(3, fill(level, napf));
        assertEquals(1, Scene.items(p, Items.BREAD));
        String brotName = new ItemStack(Items.BREAD).getHoverName().getString();
        assertTrue(Scene.chat(p).contains("Portion entnommen (" + brotName + ") – Napf jetzt 3/4."), Scene.chat(p));
    }

    @Test
    void aBowlHoldsOneSortOfFoodSoPortionsComeBackAsTheyWentIn() {
        ServerLevel level = Scene.level();
        ServerPlayer p = Scene.player("NapfSorten", false, 2500, 64, 40);
        BlockPos napf = bowl(level, 2502, 64, 40);
        ItemStack brot = new ItemStack(Items.BREAD, 2);
        Scene.useOn(p, brot, napf);
        Scene.useOn(p, brot, napf);
        ItemStack steak = new ItemStack(Items.COOKED_BEEF);
        // The bowl already holds bread, so the steak is refused: the fill stays at 2 and the steak
        // stays in the stack.
        Scene.useOn(p, steak, napf);
        assertEquals(2, fill(level, napf));
        assertEquals(1, steak.getCount());
        assertTrue(Scene.chat(p).contains("Im Napf liegt schon anderes Futter"), Scene.chat(p));
        p.setShiftKeyDown(true);
        // The portion taken back comes out as bread, the food the bowl holds, and no beef is
        // given.
        Scene.useOn(p, ItemStack.EMPTY, napf);
        p.setShiftKeyDown(false);
        assertEquals(1, Scene.items(p, Items.BREAD));
        assertEquals(0, Scene.items(p, Items.COOKED_BEEF));
    }

    @Test
    void aHurtRegisteredDogWalksToAFilledBowlAndEats() {
        ServerLevel level = Scene.level();
        // A floor from x 2500 to 2520 and z 10 to 20 gives the wolf ground to walk the 13 blocks
        // to the bowl.
        Scene.floor(level, 2500, 10, 2520, 20, 64);
        ServerPlayer p = Scene.player("NapfHund", false, 2501, 64, 11);
        BlockPos napf = bowl(level, 2515, 64, 15);
        ItemStack brot = new ItemStack(Items.BREAD, 2);
        Scene.useOn(p, brot, napf);
        Scene.useOn(p, brot, napf);
        Wolf wolf = Scene.wolf(p, 2502.5, 64, 15.5);
        DogEntry dog = Scene.register(p, wolf);
        // In idle mode the wolf is not following the player, so it can walk to the bowl.
        dog.mode = "idle";
        wolf.setHealth(10.0F);
        // Within 100 ticks the wolf eats one portion: health 10 + 6 = 16 and the fill goes from 2
        // to 1.
        Main.tick(100);
        assertEquals(16.0F, wolf.getHealth());
        assertEquals(1, fill(level, napf));
        assertTrue(Scene.chat(p).contains(dog.name + " frisst am Napf (+6 HP, Napf noch 1/4)."), Scene.chat(p));
    }

    @Test
    void aHurtUnregisteredTameWolfEatsAtTheBowlToo() {
        ServerLevel level = Scene.level();
        Scene.floor(level, 2500, 100, 2512, 102, 64);
        ServerPlayer p = Scene.player("NapfFremd", false, 2500, 64, 100);
        BlockPos napf = bowl(level, 2510, 64, 101);
        Scene.useOn(p, new ItemStack(Items.BREAD), napf);
        Wolf wolf = Scene.wolf(p, 2503.5, 64, 101.5);
        wolf.setHealth(10.0F);
        // A tamed wolf that was never registered also eats; the single portion takes the fill from
        // 1 to 0, and the message speaks of the player's bowl.
        Main.tick(120);
        assertEquals(16.0F, wolf.getHealth());
        assertEquals(0, fill(level, napf));
        assertTrue(Scene.chat(p).contains("frisst an deinem Hundenapf (+6 HP)."), Scene.chat(p));
    }
}
