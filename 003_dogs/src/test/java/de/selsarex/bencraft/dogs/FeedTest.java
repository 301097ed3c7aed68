/*
 * Checks feeding a wolf with a Hundekuchen held in the main hand. An own hurt wolf heals by 8,
 * from 10 to 18, and one of the two biscuits is used up. An own wolf at full health and another
 * player's hurt wolf only get a chat reply, with no healing and no biscuit spent.
 */
package de.selsarex.bencraft.dogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Player job: feeding an own wolf a Hundekuchen. */
class FeedTest {

    @Test
    void aBiscuitHealsAnOwnHurtWolfByEightAndIsUsedUp() {
        ServerPlayer p = Scene.player("Futter", false, 2400, 64, 0);
        // Only p holds the biscuits; fremd exists just to own the second wolf.
        ServerPlayer fremd = Scene.player("FutterFremd", false, 2400, 64, 4);
        Wolf wolf = Scene.wolf(p, 2401, 64, 0);
        wolf.setHealth(10.0F);
        ItemStack kuchen = new ItemStack(DogsRegistry.HUNDEKUCHEN, 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, kuchen);
        p.interactOn(wolf, InteractionHand.MAIN_HAND);
        assertEquals(18.0F, wolf.getHealth());
        assertEquals(1, kuchen.getCount());
        assertTrue(Scene.chat(p).contains("hat gefressen (+8 HP)."));

        // The wolf is refilled to max health so the same interaction now hits the full-health
        // case, and the stack stays at one.
        wolf.setHealth(wolf.getMaxHealth());
        p.interactOn(wolf, InteractionHand.MAIN_HAND);
        assertTrue(Scene.chat(p).contains("ist schon bei vollen Kräften."));
        Wolf andererWolf = Scene.wolf(fremd, 2402, 64, 4);
        andererWolf.setHealth(10.0F);
        p.interactOn(andererWolf, InteractionHand.MAIN_HAND);
        assertTrue(Scene.chat(p).contains("Das ist nicht dein Hund."));
        assertEquals(10.0F, andererWolf.getHealth());
        assertEquals(1, kuchen.getCount());
    }
}
