package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** ATM items (/bank give, /atm give, /atm block) and the ATM item check they rest on. */
class AtmItemTest {

    @Test
    void giveCommandsHandOutTheAtmUnlessHeldOrOwnedOrForced() {
        ServerPlayer target = Scene.join("BankGiveTarget", false, false);
        ServerPlayer op = Scene.join("BankGiveOp", true, false);
        assertTrue(Scene.console("bank give BankGiveTarget atm").contains("Bankautomaten an BankGiveTarget übergeben."));
        assertEquals(1, Scene.count(target, Items.VAULT));
        assertTrue(Scene.console("bank give BankGiveTarget bank")
            .contains("BankGiveTarget hat bereits einen Bankautomaten im Inventar – nichts gegeben."));
        assertEquals(1, Scene.count(target, Items.VAULT));
        Scene.console("bank give BankGiveTarget atm force");
        assertEquals(2, Scene.count(target, Items.VAULT));
        Main.line(op, "/atm give BankGiveTarget");
        assertTrue(Scene.chat(op).contains("nichts gegeben"));
        Main.line(op, "/atm give BankGiveTarget force");
        assertEquals(3, Scene.count(target, Items.VAULT));
        assertTrue(Scene.console("bank give BankGiveTarget foo").contains("Unbekannte Sorte 'foo' – erlaubt: atm, bank"));

        // Owning a placed ATM counts like holding one.
        Scene.clearInventory(target);
        Scene.score(target, "bencraft_id", 4301);
        Entity owned = Scene.atm(target.level(), new BlockPos(500, 64, 500), 4301);
        assertTrue(Scene.console("atm give BankGiveTarget").contains("besitzt bereits einen Bankautomaten bei 500 64 500"));
        assertEquals(0, Scene.count(target, Items.VAULT));

        ServerPlayer user = Scene.join("BankGiveUser", false, false);
        Main.line(user, "/atm give BankGiveUser force");
        Main.line(user, "/bank give BankGiveUser atm force");
        assertEquals(0, Scene.count(user, Items.VAULT), "non-operator refused");

        owned.discard();
        target.level().setBlock(new BlockPos(500, 64, 500), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void atmBlockGivesOneUnlessHeldOrOwned() {
        ServerPlayer player = Scene.join("BankBlock", false, false);
        Main.line(player, "/atm block");
        assertEquals(1, Scene.count(player, Items.VAULT));
        assertTrue(Scene.chat(player).contains("Du hast einen §eBankautomaten§a erhalten."));
        Main.line(player, "/atm block");
        assertEquals(1, Scene.count(player, Items.VAULT));
        assertTrue(Scene.chat(player).contains("Du hast schon einen Bankautomaten im Inventar"));

        Scene.clearInventory(player);
        Scene.score(player, "bencraft_id", 4302);
        Entity owned = Scene.atm(player.level(), new BlockPos(502, 64, 500), 4302);
        Main.line(player, "/atm block");
        assertEquals(0, Scene.count(player, Items.VAULT));
        assertTrue(Scene.chat(player).contains("Du besitzt bereits einen Bankautomaten bei §f502 64 500"));
        owned.discard();
        player.level().setBlock(new BlockPos(502, 64, 500), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void onlyAVaultNamedBankautomatOrMarkedCountsAsAtmItem() {
        ServerPlayer player = Scene.join("BankIsAtm", false, false);
        ItemStack named = new ItemStack(Items.VAULT);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Mein Bankautomat"));
        ItemStack marked = new ItemStack(Items.VAULT);
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("bencraft_atm", true);
        marked.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        ItemStack otherBlock = new ItemStack(Items.EMERALD_BLOCK);
        otherBlock.set(DataComponents.CUSTOM_NAME, Component.literal("Bankautomat"));

        ItemStack[] candidates = {new ItemStack(Items.VAULT), named, marked, otherBlock};
        boolean[] countsAsAtm = {false, true, true, false};
        for (int i = 0; i < candidates.length; i++) {
            Scene.clearInventory(player);
            player.receivedMessages.clear();
            player.getInventory().setItem(0, candidates[i]);
            Main.line(player, "/atm block");
            assertEquals(countsAsAtm[i], Scene.chat(player).contains("Du hast schon einen Bankautomaten im Inventar"),
                "candidate " + i + ": " + Scene.chat(player));
        }
    }
}
