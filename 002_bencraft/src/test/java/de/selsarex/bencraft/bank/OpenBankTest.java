/*
 * Covers every way the bank opens and which screen results. A player joined with the mod client
 * gets the ExchangeScreen on its vault tab from /bank or /atm, with bank data that lists the vault
 * and the inventory. A vanilla player gets the BankScreenHandler chest titled BANK & HANDEL on the
 * VAULT tab. The console is told the commands are for players only. The second test opens the
 * chest by main-hand use of a marker with any of three ATM tags, by using a vault block that has
 * an ATM entity, and through the bencraft_bank scoreboard trigger, whose score is then removed.
 */
package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import de.selsarex.bencraft.bank.gui.BankGui;
import de.selsarex.bencraft.bank.gui.BankScreenHandler;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.client.ExchangeScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Opening the bank: commands, ATM entity/block right-click, scoreboard trigger; terminal screen or chest GUI. */
class OpenBankTest {

    @Test
    void commandsOpenTerminalForModClientAndChestForVanilla() {
        assertTrue(Scene.console("bank").contains("Dieser Befehl kann nur als Spieler ausgeführt werden."));
        assertTrue(Scene.console("atm").contains("Dieser Befehl kann nur als Spieler ausgeführt werden."));

        ServerPlayer player = Scene.join("BankOpen", false, true);
        // The 2 diamonds in the vault and the 5 emeralds in the inventory must appear in the
        // screen's bank data, under the rows vitems and inv.
        assertTrue(BankDataService.getInstance().depositToVault("BankOpen", new ItemStack(Items.DIAMOND, 2)));
        player.getInventory().add(new ItemStack(Items.EMERALD, 5));
        for (String command : new String[] {"/bank", "/atm"}) {
            Main.line(player, command);
            // The screen is inspected only after one tick has run.
            Main.tick(1);
            ExchangeScreen screen = assertInstanceOf(ExchangeScreen.class, Minecraft.getInstance().screen, command);
            assertEquals(0, Scene.screenTab(), "TRESOR tab after " + command);
            JsonObject bank = Scene.screenBank();
            assertEquals("BankOpen", bank.get("owner").getAsString());
            assertEquals(2, Scene.row(bank, "vitems", "minecraft:diamond"));
            assertEquals(5, Scene.row(bank, "inv", "minecraft:emerald"));
            // The screen is closed with one more tick before the next command is tried.
            screen.onClose();
            Main.tick(1);
        }

        ServerPlayer vanilla = Scene.join("BankOpenVanilla", false, false);
        Main.line(vanilla, "/bank");
        BankScreenHandler menu = assertInstanceOf(BankScreenHandler.class, vanilla.containerMenu);
        // The title is checked on the open-screen packet sent to the player's connection.
        assertTrue(vanilla.connection.sentPackets.stream().anyMatch(p -> p instanceof ClientboundOpenScreenPacket open
                && open.title().getString().contains("BANK & HANDEL")));
        assertEquals(BankGui.Tab.VAULT, menu.getGui().getCurrentTab());
        assertTrue(menu.getSlot(2).getItem().getHoverName().getString().contains("Cloud-Tresor §a[Aktiv]"));
    }

    @Test
    void atmEntityBlockAndScoreTriggerOpenTheChestBank() {
        ServerPlayer player = Scene.join("BankOpenAtm", false, false);
        ServerLevel level = player.serverLevel();

        // Each of the three tags alone makes a marker open the bank: use with the off hand must
        // not open it, use with the main hand must.
        for (String tag : new String[] {"bencraft_atm", "bencraft_atm_interaction", "bencraft_atm_part"}) {
            Entity part = EntityTypes.MARKER.create(level, EntitySpawnReason.COMMAND);
            part.setPos(100.5, 64.5, 100.5);
            part.addTag(tag);
            level.addFreshEntity(part);
            player.interactOn(part, InteractionHand.OFF_HAND);
            assertFalse(player.containerMenu instanceof BankScreenHandler, "off hand on " + tag);
            player.interactOn(part, InteractionHand.MAIN_HAND);
            assertInstanceOf(BankScreenHandler.class, player.containerMenu, tag);
            player.closeContainer();
            part.discard();
        }

        BlockPos plain = new BlockPos(102, 64, 100);
        // A barrier block with no ATM entity at it opens nothing, so the block alone is not
        // enough.
        level.setBlock(plain, Blocks.BARRIER.defaultBlockState(), 3);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(plain), Direction.UP, plain, false));
        assertFalse(player.containerMenu instanceof BankScreenHandler, "barrier without ATM entity");

        BlockPos atmPos = new BlockPos(104, 64, 100);
        // With a null owner, Scene.atm still puts up the vault block and its entity; an
        // empty-handed use on that block opens the chest.
        Entity atm = Scene.atm(level, atmPos, null);
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
            new BlockHitResult(Vec3.atCenterOf(atmPos), Direction.UP, atmPos, false));
        assertInstanceOf(BankScreenHandler.class, player.containerMenu, "vault block with ATM entity");
        player.closeContainer();
        atm.discard();

        // Setting bencraft_bank to 1 and ticking once must open the bank. The score is then
        // removed entirely, not set to 0, as the null score info shows.
        Scene.score(player, "bencraft_bank", 1);
        Main.tick(1);
        assertInstanceOf(BankScreenHandler.class, player.containerMenu, "scoreboard trigger");
        var objective = Scene.server().getScoreboard().getObjective("bencraft_bank");
        assertNull(Scene.server().getScoreboard().getPlayerScoreInfo(player, objective), "score reset");
        Scene.score(player, "bencraft_bank", 1); // again while the bank is open
        Main.tick(1);
        BankScreenHandler again = assertInstanceOf(BankScreenHandler.class, player.containerMenu);
        // A trigger while the bank is open reopens it. The new menu's GUI must be the instance
        // registered for the player in BankGui.ACTIVE_GUIS, so that redraws reach the visible
        // menu.
        assertSame(again.getGui(), BankGui.ACTIVE_GUIS.get(player.getUUID()), "the reopened bank is the one redrawn");
        player.closeContainer();
    }
}
