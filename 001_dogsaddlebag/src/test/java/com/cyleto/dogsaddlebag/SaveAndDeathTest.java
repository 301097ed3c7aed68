/*
 * Checks two things. First, the mouth, bag and storage contents survive a save and load, through
 * three named keys in the wolf's tag data. Second, death drops all three stacks at the wolf and
 * removes the light blocks its torch placed.
 */
package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

import org.junit.jupiter.api.Test;

class SaveAndDeathTest {
    /**
     * Base x for this class; the two tests sit 100 blocks apart.
     */
    private static final double X = 7000;

    @Test
    void mouthBagAndStorageComeBackAfterSaveAndLoad() {
        ServerPlayer player = Scene.player("SaveOwner", false, X);
        Wolf wolf = Scene.wolf(player, player.serverLevel(), X);
        // The saddlebag goes to the bag slot and the diamond to the empty mouth; with the bag
        // present, the seven emeralds reach storage slot 0.
        Scene.fit(player, wolf, new ItemStack(DogSaddlebagItems.DOG_SADDLEBAG), new ItemStack(Items.DIAMOND),
                new ItemStack(Items.EMERALD, 7));

        TagValueOutput output = TagValueOutput.createWithoutContext();
        wolf.saveWithoutId(output);
        CompoundTag saved = output.buildResult();
        // The three keys must be present in the saved tag, or a load would have nothing to read
        // back.
        assertTrue(saved.keySet().containsAll(List.of("DogSaddlebagMouth", "DogSaddlebagBag", "DogSaddlebagStorage")),
                saved.keySet().toString());
        // A fresh wolf created with the LOAD reason reads the saved tag back; the cast below works
        // because the mixin adds the DogSaddlebagWolfAccess interface to Wolf.
        Wolf loaded = EntityTypes.WOLF.create(player.serverLevel(), EntitySpawnReason.LOAD);
        loaded.load(TagValueInput.create(saved));

        DogSaddlebagWolfAccess bag = (DogSaddlebagWolfAccess) loaded;
        assertTrue(bag.dogsaddlebag$getMouthStack().is(Items.DIAMOND));
        assertTrue(bag.dogsaddlebag$getSaddlebagStack().is(DogSaddlebagItems.DOG_SADDLEBAG));
        assertTrue(bag.dogsaddlebag$getStorage().get(0).is(Items.EMERALD));
        assertEquals(7, bag.dogsaddlebag$getStorage().get(0).getCount());
        wolf.discard();
    }

    @Test
    void deathDropsEverythingAtTheWolfAndClearsItsLights() {
        ServerPlayer player = Scene.player("DeathOwner", false, X + 100);
        ServerLevel level = player.serverLevel();
        Wolf wolf = Scene.wolf(player, level, X + 100);
        BlockPos head = BlockPos.containing(wolf.getX(), wolf.getY() + 1.1, wolf.getZ());
        Scene.fit(player, wolf, new ItemStack(DogSaddlebagItems.DOG_SADDLEBAG), new ItemStack(Items.TORCH),
                new ItemStack(Items.EMERALD, 7));
        // One tick lets the torch in the mouth place its lights before death is tested.
        Main.tick(1);
        assertFalse(Scene.lights(level, head).isEmpty());

        // 1000 damage far exceeds a wolf's health, so it dies within this call.
        wolf.hurtServer(level, new DamageSource(DamageTypes.GENERIC), 1000.0F);

        // The search box is the wolf's bounding box grown by 0.5 on each side, so only drops at
        // the wolf are counted.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, wolf.getBoundingBox().inflate(0.5))
                .stream().map(ItemEntity::getItem).toList();
        // Exactly three drops: the torch, the bag and one stack of seven emeralds.
        assertEquals(3, drops.size(), drops.toString());
        assertTrue(drops.stream().anyMatch(s -> s.is(Items.TORCH)));
        assertTrue(drops.stream().anyMatch(s -> s.is(DogSaddlebagItems.DOG_SADDLEBAG)));
        assertTrue(drops.stream().anyMatch(s -> s.is(Items.EMERALD) && s.getCount() == 7));
        assertEquals(List.of(), Scene.lights(level, head));
    }
}
