/*
 * Checks who may take down an ATM (a vault block with a bencraft_atm marker) or an exchange
 * anchor, and what a dismantle does. Attempts come three ways: attacking the marker entity, firing
 * the Fabric block-attack callback, and breaking the block through the game mode. For ATMs, the
 * player's bencraft_id is compared with the marker's owner score. Creative players, operators,
 * players without an id, and markers without an owner score or without an ownership marker are let
 * through. A dismantle clears the block, removes the marker, returns one item unless the player is
 * in creative, and clears the record kept by PlayerBlocks. Refused attempts get a chat message and
 * an action-bar notice.
 */
package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.shared.PlayerBlocks;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Dismantling and protection of ATMs (and exchange anchors) and the permission rule it rests on. */
class DismantleTest {

    /**
     * Fires the Fabric attack-block event directly, with the main hand and the UP face, as a left
     * click on the block would.
     */
    private static void attackBlock(ServerPlayer player, BlockPos pos) {
        AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, pos, Direction.UP);
    }

    /**
     * A dismantle counts as done only if the block is air and the marker entity is removed; either
     * one alone fails the check.
     */
    private static boolean isDown(ServerLevel level, BlockPos pos, Entity marker) {
        return level.getBlockState(pos).isAir() && marker.isRemoved();
    }

    @Test
    void ownerTakesTheAtmDownOthersAreProtected() {
        ServerPlayer owner = Scene.join("BankOwner", false, false);
        ServerPlayer other = Scene.join("BankOther", false, false);
        ServerLevel level = owner.serverLevel();
        Scene.score(owner, "bencraft_id", 4501);
        Scene.score(other, "bencraft_id", 4502);
        BlockPos pos = new BlockPos(200, 64, 200);
        Entity marker = Scene.atm(level, pos, 4501);
        Main.line(owner, "/atm block");   // looks the ATM up and records it
        assertEquals(pos, PlayerBlocks.recorded(owner.getUUID(), "atm").pos());

        // The other player tries all three routes: hitting the marker, the attack callback and a
        // block break. Each one must leave both the block and the marker in place.
        other.attack(marker);
        attackBlock(other, pos);
        assertFalse(other.gameMode.destroyBlock(pos));
        assertTrue(level.getBlockState(pos).is(Blocks.VAULT));
        assertFalse(marker.isRemoved());
        assertTrue(Scene.chat(other).contains("Dieser Bankautomaten gehört einem anderen Spieler."));
        // Splitting on the phrase gives one more piece than there are occurrences, so length - 1 =
        // 3 means one notice for each refused attempt.
        assertEquals(3, Scene.actionBar(other).split("Geschützt!").length - 1);

        owner.attack(marker);
        assertTrue(isDown(level, pos, marker));
        // The owner gets exactly one vault item back.
        assertEquals(1, Scene.count(owner, Items.VAULT));
        assertNull(PlayerBlocks.recorded(owner.getUUID(), "atm"), "record cleared");
        assertTrue(Scene.chat(owner).contains("Bankautomat abgebaut und zurück ins Inventar erhalten."));

        // This second ATM is never recorded through /atm block. The attack on its block alone
        // still takes it down and returns a second item, for 2 in all.
        BlockPos second = new BlockPos(204, 64, 200);
        Entity secondMarker = Scene.atm(level, second, 4501);
        attackBlock(owner, second);
        assertTrue(isDown(level, second, secondMarker), "owner's attack on the block");
        assertEquals(2, Scene.count(owner, Items.VAULT));
    }

    @Test
    void neighbouringAtmsAreJudgedByTheirOwnMarker() {
        ServerPlayer owner = Scene.join("BankNextOwner", false, false);
        ServerPlayer neighbour = Scene.join("BankNextDoor", false, false);
        ServerLevel level = owner.serverLevel();
        Scene.score(owner, "bencraft_id", 4509);
        Scene.score(neighbour, "bencraft_id", 4510);
        BlockPos mine = new BlockPos(240, 64, 200);
        // Two owned ATMs stand side by side, and the neighbour's is added first. The attacks on
        // mine must be judged by the marker at mine: refused for the neighbour, allowed for the
        // owner.
        Scene.atm(level, mine.east(), 4510);   // the neighbour's ATM, placed first
        Entity marker = Scene.atm(level, mine, 4509);

        attackBlock(neighbour, mine);
        assertFalse(marker.isRemoved(), "neighbour took the owner's ATM down");
        attackBlock(owner, mine);
        assertTrue(isDown(level, mine, marker), "owner next to another ATM");
    }

    @Test
    void exchangeAnchorCannotBeBrokenByOthers() {
        ServerPlayer owner = Scene.join("BankAnchorOwner", false, false);
        ServerPlayer other = Scene.join("BankAnchorOther", false, false);
        ServerLevel level = owner.serverLevel();
        Scene.score(owner, "bencraft_id", 4503);
        Scene.score(other, "bencraft_id", 4504);
        BlockPos pos = new BlockPos(208, 64, 200);
        level.setBlock(pos, Blocks.EMERALD_BLOCK.defaultBlockState(), 3);
        // The anchor is a marker with both exchange tags, and the entity itself carries an owner
        // score of 4503. It sits on the emerald block that is used as the terminal.
        Entity anchor = EntityTypes.MARKER.create(level, EntitySpawnReason.COMMAND);
        anchor.setPos(208.5, 64.5, 200.5);
        anchor.addTag("bencraft_exchange");
        anchor.addTag("bencraft_exchange_marker");
        level.addFreshEntity(anchor);
        Scene.score(anchor, "bencraft_owner_id", 4503);

        assertFalse(other.gameMode.destroyBlock(pos));
        assertTrue(level.getBlockState(pos).is(Blocks.EMERALD_BLOCK));
        assertTrue(Scene.chat(other).contains("Dieser Börsen-Terminal gehört einem anderen Spieler."));
        assertTrue(owner.gameMode.destroyBlock(pos));
        assertTrue(level.getBlockState(pos).isAir());
        anchor.discard();
    }

    @Test
    void creativeOperatorAndMissingOwnerDataMayDismantle() {
        ServerPlayer owner = Scene.join("BankPermOwner", false, false);
        Scene.score(owner, "bencraft_id", 4505);
        ServerPlayer creative = Scene.join("BankPermCreative", false, false);
        Scene.score(creative, "bencraft_id", 4506);
        // instabuild is the creative-mode ability flag, and it is set directly on the abilities
        // here.
        creative.getAbilities().instabuild = true;
        ServerPlayer op = Scene.join("BankPermOp", true, false);
        Scene.score(op, "bencraft_id", 4507);
        ServerPlayer noId = Scene.join("BankPermNoId", false, false);
        ServerPlayer stranger = Scene.join("BankPermStranger", false, false);
        Scene.score(stranger, "bencraft_id", 4508);
        ServerLevel level = owner.serverLevel();

        BlockPos a = new BlockPos(220, 64, 200);
        Entity ma = Scene.atm(level, a, 4505);
        attackBlock(creative, a);
        assertTrue(isDown(level, a, ma), "creative");
        // A creative dismantle hands out no item, unlike the operator's case below, which gets 1.
        assertEquals(0, Scene.count(creative, Items.VAULT), "no item for a creative player");

        BlockPos b = new BlockPos(224, 64, 200);
        Entity mb = Scene.atm(level, b, 4505);
        attackBlock(op, b);
        assertTrue(isDown(level, b, mb), "operator");
        assertEquals(1, Scene.count(op, Items.VAULT));

        BlockPos c = new BlockPos(228, 64, 200);
        Entity mc = Scene.atm(level, c, 4505);
        attackBlock(noId, c);
        assertTrue(isDown(level, c, mc), "player without bencraft_id");

        BlockPos d = new BlockPos(232, 64, 200);
        // A null owner gives a marker without an owner score, so even a stranger with an id may
        // take it down.
        Entity md = Scene.atm(level, d, null);
        attackBlock(stranger, d);
        assertTrue(isDown(level, d, md), "marker without owner score");

        BlockPos e = new BlockPos(236, 64, 200);
        level.setBlock(e, Blocks.VAULT.defaultBlockState(), 3);
        // This bare marker has only the bencraft_atm tag and no ownership marker. The stranger may
        // take it down, and no protection message appears.
        Entity bare = EntityTypes.MARKER.create(level, EntitySpawnReason.COMMAND);
        bare.setPos(236.5, 64.5, 200.5);
        bare.addTag("bencraft_atm");
        level.addFreshEntity(bare);
        attackBlock(stranger, e);
        assertTrue(isDown(level, e, bare), "no ownership marker");
        assertFalse(Scene.chat(stranger).contains("gehört einem anderen Spieler"));
    }
}
