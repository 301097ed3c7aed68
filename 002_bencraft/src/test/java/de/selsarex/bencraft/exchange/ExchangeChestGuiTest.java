/*
 * Exercises the chest menu that /boerse opens for players joined without the mod client. The tests
 * call the server-side ExchangeScreenHandler's clicked method with slot, button and click kind, as
 * a vanilla click would, then read slot items and lore, the player's inventory, chat and the bank
 * service. Header slots switch tabs. In ANKAUF and MARKT, slot 37 stages goods, slot 41 sets a
 * price and slot 43 books the sale or listing. Slots 45 and 53 page and slot 50 toggles a category
 * chip. Sales and purchases finish asynchronously, so their results are polled with
 * ExchangeScene.await.
 */
package de.selsarex.bencraft.exchange;

import static de.selsarex.bencraft.exchange.ExchangeScene.await;
import static de.selsarex.bencraft.exchange.ExchangeScene.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.gui.ExchangeGui;
import de.selsarex.bencraft.exchange.gui.ExchangeScreenHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.junit.jupiter.api.Test;

/** The chest terminal a vanilla client gets: ANKAUF, KATALOG, GESUCHE, KONTO, paging, chips, web link. */
class ExchangeChestGuiTest {

    /**
     * assertInstanceOf both checks that /boerse left this handler open and returns it cast.
     */
    private static ExchangeScreenHandler open(ServerPlayer p) {
        Main.line(p, "/boerse");
        return assertInstanceOf(ExchangeScreenHandler.class, p.containerMenu);
    }

    /**
     * With PICKUP, button 0 is a left click and 1 a right click; QUICK_MOVE is the shift-click
     * variant.
     */
    private static void click(ExchangeScreenHandler menu, ServerPlayer p, int slot, int button, ContainerInput kind) {
        menu.clicked(slot, button, kind, p);
    }

    private static Item itemAt(ExchangeScreenHandler menu, int slot) {
        return menu.getSlot(slot).getItem().getItem();
    }

    /**
     * The regex strips each section sign and the code letter after it, so lines compare as plain
     * text; a slot without lore gives an empty list.
     */
    private static List<String> lore(ExchangeScreenHandler menu, int slot) {
        List<String> out = new ArrayList<>();
        ItemLore lore = menu.getSlot(slot).getItem().get(DataComponents.LORE);
        if (lore != null) for (Component c : lore.lines()) out.add(c.getString().replaceAll("\u00a7.", ""));
        return out;
    }

    /**
     * Sums every inventory slot, armour and offhand included.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    @Test
    void ankaufStagesGoodsInSlot37AndSellsThemAndClosingGivesSlot37Back() {
        ServerPlayer p = ExchangeScene.join("ExChestSeller", false, false);
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.COPPER_INGOT, 20));
        ExchangeScreenHandler menu = open(p);
        assertEquals(ExchangeGui.Tab.ANKAUF, menu.getGui().getCurrentTab());
        // Goods the player holds lead the ANKAUF list, so the 20 copper ingots appear at slot 9.
        assertEquals(Items.COPPER_INGOT, itemAt(menu, 9), "held goods lead the list");

        // A left click on the listed goods moves all 20 into the staging slot 37 and leaves none
        // in the inventory.
        click(menu, p, 9, 0, ContainerInput.PICKUP);
        assertEquals(20, menu.getSlot(37).getItem().getCount());
        assertEquals(0, count(p, Items.COPPER_INGOT));
        // Slot 39's lore states the remaining limit; the amount must end with the unit " BC"
        // exactly once.
        List<String> limits = lore(menu, 39);
        assertTrue(limits.stream().anyMatch(l -> l.startsWith("Noch offen: ") && l.endsWith(" BC")), limits.toString());
        for (String line : limits) assertFalse(line.contains("BC BC"), line);

        // Slot 43 empties slot 37 at once and announces the booking; the final "Verkauft" message
        // only arrives later, and the balance must then exceed the starting 500.
        click(menu, p, 43, 0, ContainerInput.PICKUP);
        assertTrue(menu.getSlot(37).getItem().isEmpty());
        assertTrue(chat(p).contains("Verkauf wird gebucht: 20x"));
        assertTrue(await(() -> chat(p).contains("Verkauft: 20x")));
        assertTrue(ExchangeScene.balance("ExChestSeller") > 500.0);

        // By hand: shift-click from the hotbar into slot 37; closing hands it back.
        p.getInventory().setItem(0, new ItemStack(Items.LAPIS_LAZULI, 5));
        // Menu slot 81 is inventory slot 0, the first hotbar slot, after the 54 chest slots and 27
        // main-inventory slots; the shift-click stages the lapis by hand.
        click(menu, p, 81, 0, ContainerInput.QUICK_MOVE);
        assertEquals(Items.LAPIS_LAZULI, itemAt(menu, 37));
        assertEquals(0, count(p, Items.LAPIS_LAZULI));
        // Closing gives all 5 staged lapis back and removes the player's entry from ACTIVE_GUIS.
        p.closeContainer();
        assertEquals(5, count(p, Items.LAPIS_LAZULI));
        assertFalse(ExchangeGui.ACTIVE_GUIS.containsKey(p.getUUID()));
    }

    @Test
    void ankaufStagesPlainGoodsAndLeavesANamedStackAlone() {
        ServerPlayer p = ExchangeScene.join("ExChestNamedSeller", false, false);
        ItemStack named = new ItemStack(Items.COPPER_INGOT, 3);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Erbstück"));
        // The named stack goes in first, so it takes inventory slot 0, as the assertion below
        // relies on.
        p.getInventory().placeItemBackInInventory(named);
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.COPPER_INGOT, 20));
        ExchangeScreenHandler menu = open(p);
        // Staging takes only the 20 plain ingots; the 3 named ones stay put.
        click(menu, p, 9, 0, ContainerInput.PICKUP);
        assertEquals(20, menu.getSlot(37).getItem().getCount());
        assertEquals(3, count(p, Items.COPPER_INGOT));
        assertEquals("Erbstück", p.getInventory().getItem(0).getHoverName().getString(), "the named stack stays");
        p.closeContainer();
        menu = open(p);
        // Closing returned the 20 plain ingots. The named stack is now staged from menu slot 81,
        // and a click on the plain entry must not top it up: slot 37 stays 3 named ingots.
        click(menu, p, 81, 0, ContainerInput.QUICK_MOVE);   // the named stack into slot 37 by hand
        click(menu, p, 9, 0, ContainerInput.PICKUP);
        assertEquals("Erbstück", menu.getSlot(37).getItem().getHoverName().getString());
        assertEquals(3, menu.getSlot(37).getItem().getCount(), "no plain goods merged into it");
        p.closeContainer();
    }

    @Test
    void marktSlot43PublishesTheGoodsStagedInSlot37() {
        ServerPlayer p = ExchangeScene.join("ExChestLister", false, false);
        p.getInventory().placeItemBackInInventory(new ItemStack(Items.COPPER_INGOT, 12));
        ExchangeScreenHandler menu = open(p);
        click(menu, p, 9, 0, ContainerInput.PICKUP);
        assertEquals(12, menu.getSlot(37).getItem().getCount());
        menu.getGui().setTab(ExchangeGui.Tab.MARKT); // no header slot leads to this tab
        click(menu, p, 41, 0, ContainerInput.PICKUP); // price 2
        // With the price set to 2, slot 43 publishes the 12 staged ingots, which the service's
        // active listings must show by seller, amount and price.
        click(menu, p, 43, 0, ContainerInput.PICKUP);
        assertTrue(menu.getSlot(37).getItem().isEmpty());
        assertTrue(chat(p).contains("Angebot eingestellt: 12x"), chat(p));
        assertTrue(BankDataService.getInstance().getActiveListings().stream().anyMatch(l ->
                l.sellerMcName.equals("ExChestLister") && l.amount == 12 && l.priceAmount == 2));
        p.closeContainer();
    }

    @Test
    void aMarktClickBuysTheListingThatSlotShowed() {
        ServerPlayer seller = ExchangeScene.join("ExChestMarketSeller", false, false);
        ServerPlayer buyer = ExchangeScene.join("ExChestMarketBuyer", false, false);
        BankDataService service = BankDataService.getInstance();
        ItemStack named = new ItemStack(Items.GOLD_INGOT, 2);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Schatz"));
        // Two listings of 2 gold: a plain one for 1 emerald, then a named one for 9.
        service.createListing(seller, new ItemStack(Items.GOLD_INGOT, 2), Items.EMERALD, 1);
        service.createListing(seller, named, Items.EMERALD, 9);
        List<MarketListing> active = service.getActiveListings();
        // Listings fill slots from 9 in service order, so the next-to-last (cheap) one sits at 9 +
        // size - 2; with 5 active listings that is slot 12, and the named one is at 13.
        int cheapSlot = 9 + active.size() - 2;
        buyer.getInventory().placeItemBackInInventory(new ItemStack(Items.EMERALD, 9));
        ExchangeScreenHandler menu = open(buyer);
        menu.getGui().setTab(ExchangeGui.Tab.MARKT); // no header slot leads to this tab
        assertEquals(Items.GOLD_INGOT, itemAt(menu, cheapSlot));

        // Cancelling after the menu was drawn makes the click on the cheap slot buy nothing: the
        // buyer keeps all 9 emeralds and gets no gold.
        service.cancelListing(seller, active.get(active.size() - 2)); // gone before the buyer clicks
        click(menu, buyer, cheapSlot, 0, ContainerInput.PICKUP);
        assertEquals(9, count(buyer, Items.EMERALD), "paid for a listing the slot did not show");
        assertEquals(0, count(buyer, Items.GOLD_INGOT));
        // The slot after it is the named listing: buying it costs all 9 emeralds and gives 2 gold.
        click(menu, buyer, cheapSlot + 1, 0, ContainerInput.PICKUP);
        assertEquals(0, count(buyer, Items.EMERALD));
        assertEquals(2, count(buyer, Items.GOLD_INGOT));
        // Looks through every slot for a stack still named "Schatz".
        boolean kept = false;
        for (int i = 0; i < buyer.getInventory().getContainerSize(); i++) {
            kept |= buyer.getInventory().getItem(i).getHoverName().getString().equals("Schatz");
        }
        assertTrue(kept, "the bought goods keep their name");
        buyer.closeContainer();
    }

    @Test
    void katalogBuysOneEightSixteenOrSixtyFourByClickKind() {
        ServerPlayer p = ExchangeScene.join("ExChestBuyer", false, false);
        ExchangeScreenHandler menu = open(p);
        // Slot 3 switches to KATALOG, whose first entry at slot 9 is cobblestone, priced per click
        // kind in its lore.
        click(menu, p, 3, 0, ContainerInput.PICKUP);
        assertEquals(ExchangeGui.Tab.KATALOG, menu.getGui().getCurrentTab());
        assertEquals(Items.COBBLESTONE, itemAt(menu, 9));
        List<String> lore = lore(menu, 9);
        assertTrue(lore.stream().anyMatch(l -> l.startsWith("Linksklick 1 Stück") && l.endsWith(" BC")), lore.toString());
        for (String line : lore) assertFalse(line.contains("BC BC"), line);

        int total = 0;
        // Each row is button, click kind and expected amount: left 1, right 8, shift-left 16,
        // shift-right 64.
        Object[][] kinds = {{0, ContainerInput.PICKUP, 1}, {1, ContainerInput.PICKUP, 8},
                {0, ContainerInput.QUICK_MOVE, 16}, {1, ContainerInput.QUICK_MOVE, 64}};
        for (Object[] kind : kinds) {
            int n = (int) kind[2];
            click(menu, p, 9, (int) kind[0], (ContainerInput) kind[1]);
            assertTrue(chat(p).contains("Kauf wird gebucht: " + n + "x"), "ordered " + n);
            // The lambda needs an effectively final copy of the running total: 1, 9, 25, then 89
            // cobblestone delivered.
            int expected = total += n;
            assertTrue(await(() -> count(p, Items.COBBLESTONE) == expected), "delivered " + n);
            ExchangeScene.settle(600);
        }
        assertTrue(chat(p).contains("Gekauft: 64x"));
        assertTrue(ExchangeScene.balance("ExChestBuyer") < 500.0);
    }

    @Test
    void tabsPagingChipsAndTheWebLink() {
        ServerPlayer p = ExchangeScene.join("ExChestBrowser", false, false);
        ExchangeScreenHandler menu = open(p);
        ExchangeGui gui = menu.getGui();

        // Slot 0 sends a chat message. The loop appends each component's siblings to the list it
        // is walking, so the whole tree is visited; found reflects the last OpenUrl click event
        // met.
        click(menu, p, 0, 0, ContainerInput.PICKUP);
        Component link = p.receivedMessages.get(p.receivedMessages.size() - 1);
        List<Component> parts = new ArrayList<>(List.of(link));
        boolean found = false;
        for (int i = 0; i < parts.size(); i++) {
            parts.addAll(parts.get(i).getSiblings());
            if (parts.get(i).getStyle().getClickEvent() instanceof ClickEvent.OpenUrl url) {
                found = url.uri().toString().equals("https://play.trade-portal.example/market?mode=exchange");
            }
        }
        assertTrue(found, "slot 0 sends the web terminal link");

        // Slot 6 switches to GESUCHE, whose slot 22 lore points to the market web page.
        click(menu, p, 6, 0, ContainerInput.PICKUP);
        assertEquals(ExchangeGui.Tab.GESUCHE, gui.getCurrentTab());
        assertTrue(lore(menu, 22).toString().contains("play.boerse.example/market"));

        // Slot 7 switches to KONTO: slot 9 shows the 500,00 BC balance and slot 10 the limit of
        // 1024 pieces per 24 h.
        click(menu, p, 7, 0, ContainerInput.PICKUP);
        assertEquals(ExchangeGui.Tab.KONTO, gui.getCurrentTab());
        assertTrue(menu.getSlot(9).getItem().getHoverName().getString().contains("500,00 BC"));
        assertTrue(lore(menu, 10).contains("Limit: 1024 Stück / 24h"), lore(menu, 10).toString());

        // Unfiltered, the catalog shows redstone at slot 11. Chip 50 narrows it to emerald and
        // diamond, and a second click resets the filter to "all".
        click(menu, p, 3, 0, ContainerInput.PICKUP);
        assertEquals(Items.REDSTONE, itemAt(menu, 11));
        click(menu, p, 50, 0, ContainerInput.PICKUP); // chip "precious"
        assertEquals(List.of(Items.EMERALD, Items.DIAMOND), List.of(itemAt(menu, 9), itemAt(menu, 10)));
        assertFalse(itemAt(menu, 11) == Items.REDSTONE);
        click(menu, p, 50, 0, ContainerInput.PICKUP); // again: back to all
        assertEquals("all", gui.getCategoryFilter());
        assertEquals(Items.REDSTONE, itemAt(menu, 11));

        // Slot 53 turns to page 1, where cobblestone no longer leads; slot 45 goes back to page 0.
        click(menu, p, 53, 0, ContainerInput.PICKUP);
        assertEquals(1, gui.getCurrentPage());
        assertFalse(itemAt(menu, 9) == Items.COBBLESTONE);
        click(menu, p, 45, 0, ContainerInput.PICKUP);
        assertEquals(0, gui.getCurrentPage());
        assertEquals(Items.COBBLESTONE, itemAt(menu, 9));

        // Slot 2 leads back to ANKAUF, and slot 49 there is a second way into KONTO.
        click(menu, p, 2, 0, ContainerInput.PICKUP);
        assertEquals(ExchangeGui.Tab.ANKAUF, gui.getCurrentTab());
        click(menu, p, 49, 0, ContainerInput.PICKUP);
        assertEquals(ExchangeGui.Tab.KONTO, gui.getCurrentTab());
        p.closeContainer();
    }
}
