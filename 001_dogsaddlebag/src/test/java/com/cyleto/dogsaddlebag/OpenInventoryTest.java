/*
 * Checks when a shift + main-hand right-click opens a wolf's saddlebag menu and how that menu is
 * built. The owner's own tame wolf opens a menu titled with the wolf's name: its first 14 slots
 * share one wolf container and its last 36 are the player's inventory. Untamed or foreign wolves,
 * the off hand, or a click without shift open nothing. While the menu is open, each tick holds the
 * wolf sitting, still and without a target, and closing restores the sit state it had before.
 */
package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class OpenInventoryTest {
    /**
     * Base x for this class; each test adds 100, so the scenes stay apart.
     */
    private static final double X = 1000;

    @Test
    void shiftRightClickOnOwnTameWolfOpensItsMenu() {
        ServerPlayer owner = Scene.player("OpenOwner", true, X);
        Wolf wolf = Scene.wolf(owner, owner.serverLevel(), X);
        // The custom name is what the screen must show as its title below.
        wolf.setCustomName(Component.literal("Bello"));

        AbstractContainerMenu menu = Scene.open(owner, wolf);

        assertInstanceOf(DogSaddlebagScreenHandler.class, menu);
        Screen screen = Minecraft.getInstance().screen;
        assertNotNull(screen, "the client shows the menu");
        assertEquals("Bello", screen.getTitle().getString());
        // mouth, bag, 12 storage slots on the wolf; then 27 + 9 player slots
        assertEquals(14 + 36, menu.slots.size());
        // Slots 0 to 13 map one to one to container indices 0 to 13, and all of them use the same
        // container as slot 0.
        for (int i = 0; i < 14; i++) {
            assertEquals(i, menu.slots.get(i).getContainerSlot());
            assertSame(menu.slots.get(0).container, menu.slots.get(i).container);
        }
        // Slot 0's container is not the player's inventory, so the wolf's 14 slots live in a
        // separate container.
        assertNotSame(owner.getInventory(), menu.slots.get(0).container);
        for (int i = 14; i < 50; i++) {
            assertSame(owner.getInventory(), menu.slots.get(i).container);
        }
        // walked 30 blocks off: the next tick closes the menu and lets the wolf go
        owner.setPos(X + 30, 64, 0);
        // After the move, the wolf at X + 2.5 is about 27.5 blocks from the owner, and this tick
        // must close the menu as out of reach.
        Main.tick(1);
        assertSame(owner.inventoryMenu, owner.containerMenu, "closed out of reach");
        // The wolf stood before opening, so closing must leave it standing again.
        assertFalse(wolf.isOrderedToSit());
        wolf.discard();
    }

    @Test
    void noMenuForUntamedOrForeignWolfOffHandOrWithoutShift() {
        ServerPlayer owner = Scene.player("RefuseOwner", false, X + 100);
        ServerPlayer stranger = Scene.player("RefuseStranger", false, X + 100);
        Wolf own = Scene.wolf(owner, owner.serverLevel(), X + 100);
        // A null owner leaves this wolf untamed.
        Wolf untamed = Scene.wolf(null, owner.serverLevel(), X + 100);
        Wolf foreign = Scene.wolf(stranger, owner.serverLevel(), X + 100);

        // Scene.open returns the player's current menu, so getting inventoryMenu back means
        // nothing opened.
        assertSame(owner.inventoryMenu, Scene.open(owner, untamed), "untamed");
        assertSame(owner.inventoryMenu, Scene.open(owner, foreign), "foreign");
        owner.setShiftKeyDown(true);
        // interactOn is called directly because Scene.open always uses the main hand.
        owner.interactOn(own, InteractionHand.OFF_HAND);
        assertSame(owner.inventoryMenu, owner.containerMenu, "off hand");
        owner.setShiftKeyDown(false);
        // The sit state is read first, so the toggle can be checked whichever way the wolf
        // started.
        boolean sitting = own.isOrderedToSit();
        owner.interactOn(own, InteractionHand.MAIN_HAND);
        assertSame(owner.inventoryMenu, owner.containerMenu, "without shift");
        // without shift the wolf's own right-click (sit / stand) still runs
        assertEquals(!sitting, own.isOrderedToSit());
        own.discard();
        untamed.discard();
        foreign.discard();
    }

    @Test
    void wolfSitsStillWhileOpenAndGetsItsSitStateBack() {
        ServerPlayer owner = Scene.player("SitOwner", false, X + 200);
        ServerPlayer stranger = Scene.player("SitStranger", false, X + 200);
        Wolf standing = Scene.wolf(owner, owner.serverLevel(), X + 200);

        // Opening forces a standing wolf to sit, which the next line checks.
        Scene.open(owner, standing);
        assertTrue(standing.isOrderedToSit());
        // something stands it up, pushes it and gives it a target: the next tick undoes all of it
        standing.setOrderedToSit(false);
        standing.setDeltaMovement(0.5, 0, 0);
        standing.setTarget(stranger);
        // One tick after the interference must restore sitting, zero motion and no target.
        Main.tick(1);
        assertTrue(standing.isOrderedToSit());
        assertEquals(Vec3.ZERO, standing.getDeltaMovement());
        assertNull(standing.getTarget());
        // Closing returns the wolf to standing, its state before opening.
        owner.closeContainer();
        assertFalse(standing.isOrderedToSit());

        Wolf sitting = Scene.wolf(owner, owner.serverLevel(), X + 200);
        // A wolf that was already sitting must stay seated after close, so the menu restores the
        // earlier state rather than always standing the wolf up.
        sitting.setOrderedToSit(true);
        Scene.open(owner, sitting);
        owner.closeContainer();
        assertTrue(sitting.isOrderedToSit());
        standing.discard();
        sitting.discard();
    }
}
