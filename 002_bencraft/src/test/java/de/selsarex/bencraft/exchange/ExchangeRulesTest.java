/*
 * Sends trade actions through a client's open terminal and checks several rules. These are the
 * exact refusal texts the screen shows, the refusal of a second order while the first is pending,
 * which stacks a sale takes, and the return of held goods when the backend turns part or all of a
 * sale down. Each test joins its own player with a client and opens the terminal. Outcomes are
 * waited for with ExchangeScene.await in the screen's exMsg field, the chat or the wallet.
 */
package de.selsarex.bencraft.exchange;

import static de.selsarex.bencraft.exchange.ExchangeScene.await;
import static de.selsarex.bencraft.exchange.ExchangeScene.chat;
import static de.selsarex.bencraft.exchange.ExchangeScene.send;
import static de.selsarex.bencraft.exchange.ExchangeScene.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The rules the trade jobs rest on: the buy and sell checks and their texts, escrow returns. */
class ExchangeRulesTest {

    /**
     * Sums the counts of every slot holding the item, whatever its components. For example, 10
     * plain ingots plus one renamed ingot count as 11.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    private static ServerPlayer openFor(String name) {
        // The player needs a client, because send goes through the client's networking and the
        // texts are read from its open screen.
        ServerPlayer p = ExchangeScene.join(name, false, true);
        Main.line(p, "/boerse");
        assertTrue(await(() -> ExchangeScene.screen() != null));
        return p;
    }

    /** The action is answered on the screen with exactly this text. */
    private static void refused(String action, String id, int n, String text) {
        send(action, id, n);
        // Comparing with text first means a missing screen, where state gives null, keeps the wait
        // going. If it times out, the failure names the action, item and text.
        assertTrue(await(() -> text.equals(state("exMsg"))), action + " " + id + ": " + text);
    }

    @Test
    void buyChecksRefuseWithTheirText() {
        ServerPlayer p = openFor("ExBuyChecks");
        refused("buy", "minecraft:nether_star", 1, "Dieses Gut steht nicht im Börsen-Katalog.");
        refused("buy", "minecraft:paper", 1, "Ausverkauft – Nachschub läuft.");
        // Sixty-four diamonds cost more than the 500 BC the wallet starts with.
        refused("buy", "minecraft:diamond", 64, "Zu wenig BC für diesen Kauf.");
        // Full paper stacks in every slot leave no room for even one diamond.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            p.getInventory().setItem(i, new ItemStack(Items.PAPER, 64));
        }
        refused("buy", "minecraft:diamond", 1, "Kein Platz im Inventar.");
        p.getInventory().clearContent();
        // None of the refused buys left an order pending or moved the wallet off its 500 BC.
        assertFalse(ExchangeDataService.getInstance().hasPendingFor(p.getUUID().toString()));
        assertEquals(500.0, ExchangeScene.balance("ExBuyChecks"));

        // A second order while the first is still pending.
        send("buy", "minecraft:cobblestone", 1);
        // Sent straight after the first, before its answer lands. The single cobblestone counted
        // afterwards shows that the refused second buy booked nothing.
        refused("buy", "minecraft:cobblestone", 1, "Deine letzte Order wird noch verarbeitet – einen Moment.");
        assertTrue(await(() -> chat(p).contains("Gekauft: 1x")));
        assertEquals(1, count(p, Items.COBBLESTONE));
    }

    @Test
    void sellChecksRefuseWithTheirTextAndLeaveTheInventory() {
        ServerPlayer p = openFor("ExSellChecks");
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.NETHER_STAR, 1));
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.COPPER_INGOT, 10));
        send("sell", "minecraft:nether_star", 1);
        // Only the fixed ending is compared, since what precedes it is the good's name; the star
        // stays in the inventory.
        assertTrue(await(() -> ((String) state("exMsg")).endsWith(" kauft die Börse nicht an.")));
        assertEquals(1, count(p, Items.NETHER_STAR));
        // The texts carry the item's translation key, not a display name.
        refused("sell", "minecraft:emerald", 1, "Du hast kein item.minecraft.emerald im Inventar.");
        refused("sellvault", "minecraft:emerald", 1,
                "Im Tresor liegt kein item.minecraft.emerald (nur unbearbeitete Ware ist ankaufbar).");

        // Held on acceptance; a second sale while the first is pending leaves the inventory alone.
        send("sell", "minecraft:copper_ingot", 4);
        refused("sell", "minecraft:copper_ingot", 4, "Deine letzte Order wird noch verarbeitet – einen Moment.");
        // Ten minus the four held when the first sale was accepted; the refused second sale took
        // nothing.
        assertEquals(6, count(p, Items.COPPER_INGOT));
        assertTrue(await(() -> chat(p).contains("Verkauft: 4x")));
        // The count is still six after the booking, so the held ingots are not taken a second
        // time.
        assertEquals(6, count(p, Items.COPPER_INGOT));
    }

    @Test
    void aSaleTakesOnlyStacksLikeTheFirstAndLeavesANamedOneAlone() {
        ServerPlayer p = openFor("ExVariantSeller");
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.COPPER_INGOT, 10));
        ItemStack named = new ItemStack(Items.COPPER_INGOT, 1);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Erbstück"));
        p.getInventory().placeItemBackInInventory(named);
        // Eleven are asked for, but only the ten plain ingots match the first stack found. Ten are
        // sold, and the renamed ingot is the one left to count.
        send("sell", "minecraft:copper_ingot", 11);
        assertTrue(await(() -> chat(p).contains("Verkauft: ")));
        assertTrue(chat(p).contains("Verkauft: 10x"), chat(p));
        assertEquals(1, count(p, Items.COPPER_INGOT));
        boolean kept = false;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            Component name = p.getInventory().getItem(i).get(DataComponents.CUSTOM_NAME);
            kept |= name != null && name.getString().equals("Erbstück");
        }
        assertTrue(kept, "the named ingot is still there");
    }

    @Test
    void aSaleTheBackendRefusesGivesTheGoodsBack() {
        ServerPlayer p = openFor("ExRefusedSeller");
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.DIAMOND_BLOCK, 5));
        // Five blocks are worth more than the daily earning limit: part is taken, the rest comes back.
        send("sell", "minecraft:diamond_block", 5);
        // One tick lets the server take the blocks on acceptance, before the backend's answer
        // arrives.
        Main.tick(1);
        assertEquals(0, count(p, Items.DIAMOND_BLOCK), "held while the order runs");
        assertTrue(await(() -> chat(p).contains("Tagesverdienst-Grenze erreicht – nur ein Teil wurde angenommen.")));
        int back = count(p, Items.DIAMOND_BLOCK);
        assertTrue(back > 0 && back < 5, "the part not taken is back: " + back);
        double balance = ExchangeScene.balance("ExRefusedSeller");
        assertTrue(balance > 500.0);

        // Lets background answers land, so the second sale starts with no order in flight.
        ExchangeScene.settle(600);
        send("sell", "minecraft:diamond_block", back);
        Main.tick(1);
        assertEquals(0, count(p, Items.DIAMOND_BLOCK), "held while the order runs");
        assertTrue(await(() -> chat(p).contains("Verkauf nicht gebucht: Tagesverdienst-Grenze erreicht.")));
        // On a full refusal every held block returns, and the wallet settles back to the balance
        // read after the partial sale.
        assertEquals(back, count(p, Items.DIAMOND_BLOCK), "returned on refusal");
        assertTrue(await(() -> ExchangeScene.balance("ExRefusedSeller") == balance));
    }
}
