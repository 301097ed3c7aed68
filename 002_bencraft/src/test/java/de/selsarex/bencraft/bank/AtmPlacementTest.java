/*
 * Checks the one-ATM-per-player rule from two sides, and places ATMs through the server game mode
 * the way a real click would. The first test puts down an owned ATM whose owner score matches the
 * player's bencraft_id. It then expects a new placement to be refused, the item kept, and chat and
 * action-bar messages that give the existing ATM's coordinates. The second test lets a placement
 * succeed and then adds an older owned ATM further away. It expects the delayed check to remove
 * only the newly placed one and return its item. Each test discards what it built and ticks once.
 */
package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.shared.PlayerBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** One ATM per player: placement refused while owning one; a second one found 3 ticks later is taken down. */
class AtmPlacementTest {

    /**
     * Puts stone under the target so the click lands on a solid top face. It then puts one ATM
     * item in the main hand and clicks the UP face of ground, so a placed block ends up at
     * ground.above(). Flag 3 in setBlock is the usual update-neighbours plus send-to-clients
     * combination.
     */
    private static void placeAtmOn(ServerPlayer player, BlockPos ground) {
        ServerLevel level = player.serverLevel();
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, PlayerBlocks.atmItem());
        player.gameMode.useItemOn(player, level, player.getItemInHand(InteractionHand.MAIN_HAND),
            InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
    }

    @Test
    void placingIsRefusedWhileThePlayerOwnsAPlacedAtm() {
        ServerPlayer player = Scene.join("BankPlace", false, false);
        ServerLevel level = player.serverLevel();
        Scene.score(player, "bencraft_id", 4401);
        // This owned ATM at 300 64 300 is the one whose coordinates the refusal message must
        // report.
        Entity owned = Scene.atm(level, new BlockPos(300, 64, 300), 4401);

        placeAtmOn(player, new BlockPos(310, 63, 300));
        assertTrue(level.getBlockState(new BlockPos(310, 64, 300)).isAir(), "nothing placed");
        // A refused placement must leave the single item in the hand, so the count stays at 1.
        assertEquals(1, Scene.count(player, Items.VAULT));
        assertTrue(Scene.chat(player).contains("Du besitzt bereits einen Bankautomaten bei §f300 64 300"));
        assertTrue(Scene.actionBar(player).contains("Nur ein Bankautomaten pro Spieler!"));

        // Cleanup discards the marker, clears the block and runs one tick, so later tests do not
        // meet this ATM.
        owned.discard();
        level.setBlock(new BlockPos(300, 64, 300), Blocks.AIR.defaultBlockState(), 3);
        Main.tick(1);
    }

    @Test
    void aSecondOwnedAtmFoundThreeTicksAfterPlacementIsTakenDown() {
        ServerPlayer player = Scene.join("BankPlace2", false, false);
        ServerLevel level = player.serverLevel();
        Scene.score(player, "bencraft_id", 4402);
        // The player stands on the placed spot, so the new ATM is the nearest owned one when the
        // check runs.
        player.setPos(320.5, 64, 300.5);

        BlockPos placed = new BlockPos(320, 64, 300);
        placeAtmOn(player, placed.below());
        assertTrue(level.getBlockState(placed).is(Blocks.VAULT), "placed");
        // A successful placement uses up the one item in the hand.
        assertEquals(0, Scene.count(player, Items.VAULT));
        // A second click on the taken spot places nothing but schedules a second check for the same tick.
        placeAtmOn(player, placed.below());
        // placeAtmOn puts a fresh item in the hand, and the refused click does not use it, so the
        // count is 1.
        assertEquals(1, Scene.count(player, Items.VAULT));
        // The ATM's own entities go up with it; the player owns an older one further away.
        Scene.atm(level, placed, 4402);
        BlockPos older = new BlockPos(340, 64, 300);
        // Only the older marker is kept, for cleanup; the entities added at placed are expected to
        // go when that ATM is taken down.
        Entity olderMarker = Scene.atm(level, older, 4402);

        // Waits and then ticks once, so the check scheduled after placement has run before the
        // assertions.
        Scene.sleep(200);
        Main.tick(1);
        assertTrue(level.getBlockState(placed).isAir(), "the nearest (newest) one is taken down");
        assertTrue(level.getBlockState(older).is(Blocks.VAULT));
        // 2 = the one item returned for the removed ATM plus the one left in the hand by the
        // refused second click. If the duplicate check also removed an ATM, the count would be 3.
        assertEquals(2, Scene.count(player, Items.VAULT), "one item back for the one ATM taken down");
        assertTrue(Scene.chat(player).contains("Jeder Spieler darf nur einen Bankautomaten besitzen"));

        olderMarker.discard();
        level.setBlock(older, Blocks.AIR.defaultBlockState(), 3);
        Main.tick(1);
    }
}
