package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandlers;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Main;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startRegistersItemMenuAndMixin() {
        Main.start();
        assertTrue(DogSaddlebagWolfAccess.class.isAssignableFrom(Wolf.class));
        assertSame(DogSaddlebagItems.DOG_SADDLEBAG,
                BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("dogsaddlebag", "dog_saddlebag")));
        assertEquals(1, new ItemStack(DogSaddlebagItems.DOG_SADDLEBAG).getMaxStackSize());
        assertNotNull(DogSaddlebagScreenHandlers.DOG_SADDLEBAG);
    }
}
