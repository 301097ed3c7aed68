/*
 * Tests calling the buddy through the whistle item, the "recall" action and /hunde ruf. A buddy 50
 * blocks away walks to the player. A FLINK buddy 200 blocks away is placed beside the player,
 * while a TREU buddy 180 blocks away walks. A buddy in another world is brought into the player's
 * world. The last test covers the messages for an empty register, no buddy and no safe place to
 * land.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.model.DogTemperament;
import de.selsarex.bencraft.dogs.net.DogsActionPayload;

import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Player job: whistling for the buddy (the whistle item, the RUFEN button, /hunde ruf). */
class WhistleTest {

    /**
     * Sends the recall action as the RUFEN button would and runs one tick so it is handled before
     * the checks.
     */
    private static void recall() {
        ClientPlayNetworking.send(new DogsActionPayload("recall", "", ""));
        Main.tick(1);
    }

    @Test
    void aBuddyWithinReachWalksToTheWhistle() {
        ServerLevel level = Scene.level();
        ServerPlayer p = Scene.player("PfiffNah", false, 2300.5, 64, 0.5);
        Wolf wolf = Scene.wolf(p, 2350.5, 64, 0.5);
        DogEntry dog = Scene.register(p, wolf);
        // The buddy flag is set directly on the stored entry, the same object the store returns.
        dog.buddy = true;
        ItemStack pfeife = new ItemStack(DogsRegistry.HUNDEPFEIFE);
        p.setItemInHand(InteractionHand.MAIN_HAND, pfeife);
        p.setXRot(-60.0F);
        p.gameMode.useItem(p, level, pfeife, InteractionHand.MAIN_HAND);
        assertTrue(Scene.chat(p).contains("Buddy " + dog.name + " §7kommt zu Fuß zu dir (50 Blöcke)."), Scene.chat(p));
        assertTrue(dog.rufBis > System.currentTimeMillis());
        // The wolf's x is unchanged right after the whistle, which shows it walks instead of being
        // moved. After 150 ticks it must be within 5 blocks of the player.
        assertEquals(2350.5, wolf.getX());
        Main.tick(150);
        assertTrue(wolf.distanceTo(p) < 5.0, "distance " + wolf.distanceTo(p));
    }

    @Test
    void aFarBuddyOrOneInAnotherWorldIsBroughtNextToThePlayer() {
        ServerLevel level = Scene.level();
        // The floor gives a safe spot beside the player for the dog to land on.
        Scene.floor(level, 2300, 10, 2305, 15, 64);
        ServerPlayer p = Scene.player("PfiffFern", true, 2302.5, 64, 12.5);
        Wolf wolf = Scene.wolf(p, 2502.5, 64, 12.5);
        DogEntry dog = Scene.register(p, wolf);
        dog.buddy = true;
        // At 200 blocks with FLINK the dog lands beside the player; at 180 blocks with TREU the
        // test expects it to walk instead.
        dog.setWesen(DogTemperament.FLINK);
        recall();
        assertTrue(Scene.chat(p).contains("ist neben dir gelandet (200 Blöcke entfernt)."), Scene.chat(p));
        assertTrue(wolf.distanceTo(p) < 3.5);

        dog.setWesen(DogTemperament.TREU);
        wolf.teleportTo(2482.5, 64, 12.5);
        recall();
        assertTrue(Scene.chat(p).contains("kommt zu Fuß zu dir (180 Blöcke)."), Scene.chat(p));

        // The second wolf is registered in the nether. The buddy flag is then moved from the first
        // dog to it, and the player returns to the overworld.
        ServerLevel nether = Scene.nether();
        p.teleportTo(nether, 2302.5, 64, 12.5, Set.of(), 0.0F, 0.0F, false);
        Wolf anderer = Scene.wolf(p, 2303.5, 64, 12.5);
        DogEntry zweiter = Scene.register(p, anderer);
        dog.buddy = false;
        zweiter.buddy = true;
        p.teleportTo(level, 2302.5, 64, 12.5, Set.of(), 0.0F, 0.0F, false);
        recall();
        assertTrue(Scene.chat(p).contains("ist neben dir gelandet (aus einer anderen Welt)."), Scene.chat(p));
        assertSame(level, anderer.level());
        assertTrue(anderer.distanceTo(p) < 3.5);
        // The second dog now stands in the player's world nearby, so another recall makes it walk.
        recall();
        assertTrue(Scene.chat(p).contains("Buddy " + zweiter.name + " §7kommt zu Fuß zu dir"), Scene.chat(p));
    }

    @Test
    void theWhistleSaysWhenThereIsNoDogNoBuddyOrNoSafeSpot() {
        ServerPlayer p = Scene.player("PfiffLeer", false, 2300.5, 64, 30.5);
        Main.line(p, "/hunde ruf");
        // The first call comes before any registration, with the register empty.
        assertTrue(Scene.chat(p).contains("Noch keine Hunde im Register."));
        Wolf wolf = Scene.wolf(p, 2301.5, 64, 30.5);
        DogEntry dog = Scene.register(p, wolf);
        Main.line(p, "/hunde ruf");
        assertTrue(Scene.chat(p).contains("Kein Buddy markiert"));
        dog.buddy = true;
        wolf.teleportTo(2600.5, 64, 30.5);
        // The wolf is 300 blocks away and the player floats at y 200 with no floor below, so there
        // is no safe spot next to the player.
        p.teleportTo(2300.5, 200, 30.5);
        Main.line(p, "/hunde ruf");
        assertTrue(Scene.chat(p).contains("Buddy " + dog.name + " konnte nicht geholt werden: neben dir ist kein sicherer Platz."));
    }
}
