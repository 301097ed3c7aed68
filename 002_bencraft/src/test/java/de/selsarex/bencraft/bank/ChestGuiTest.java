/*
 * Drives the chest-based bank menu that a vanilla client gets from /bank. It clicks
 * BankScreenHandler slots directly with pickup and quick-move actions, then reads the results from
 * the inventory, from the vault through Scene and from chat. Header slots 0, 2, 3 and 4 give the
 * web link, the vault tab, the account tab and the exchange hint. Entries start at slot 9, and
 * slots 45 and 53 page the list. Slot 37 is an input slot: buttons 40 and 43 deposit its item, and
 * closing the menu gives it back. Each test opens its own menu for a freshly joined player and
 * closes it at the end.
 */
package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selsarex.bencraft.bank.gui.BankGui;
import de.selsarex.bencraft.bank.gui.BankScreenHandler;
import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.service.BankDataService;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The chest GUI of a vanilla client, with slot 37 outside the vault tab and paging. */
class ChestGuiTest {

    /**
     * Runs /bank as the player and fails the test unless the open menu is then a
     * BankScreenHandler, which it returns for further clicks.
     */
    private static BankScreenHandler open(ServerPlayer player) {
        Main.line(player, "/bank");
        return assertInstanceOf(BankScreenHandler.class, player.containerMenu);
    }

    /**
     * Gives the name the slot currently shows, as a string, so assertions can match the German
     * labels.
     */
    private static String name(BankScreenHandler menu, int slot) {
        return menu.getSlot(slot).getItem().getHoverName().getString();
    }

    /** The URL of the first OpenUrl click event in the component tree, or null. */
    private static String link(Component c) {
        // Searches depth-first: the component's own click event comes first, then each sibling
        // subtree in order, and the first OpenUrl found is returned.
        if (c.getStyle().getClickEvent() instanceof ClickEvent.OpenUrl url) {
            return url.uri().toString();
        }
        for (Component sibling : c.getSiblings()) {
            String found = link(sibling);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void vaultEntryClicksWithdrawByButtonAndShift() {
        ServerPlayer player = Scene.join("BankChest", false, false);
        BankDataService service = BankDataService.getInstance();
        // The two deposits of 64 and 36 give 100 diamonds in the vault, all reached through the
        // single entry at slot 9.
        assertTrue(service.depositToVault("BankChest", new ItemStack(Items.DIAMOND, 64)));
        assertTrue(service.depositToVault("BankChest", new ItemStack(Items.DIAMOND, 36)));
        BankScreenHandler menu = open(player);

        menu.clicked(9, 1, ContainerInput.PICKUP, player);      // right: 1
        assertEquals(1, Scene.count(player, Items.DIAMOND));
        assertTrue(Scene.chat(player).contains("§f1x item.minecraft.diamond §aaus dem Cloud-Schließfach abgehoben!"),
            Scene.chat(player));
        // Left click takes up to 64: 1 + 64 = 65 in the inventory, with 35 left in the vault.
        menu.clicked(9, 0, ContainerInput.PICKUP, player);      // left: up to 64
        assertEquals(65, Scene.count(player, Items.DIAMOND));
        // Shift-right takes up to 32: with 35 left, 32 more gives 97 and leaves 3.
        menu.clicked(9, 1, ContainerInput.QUICK_MOVE, player);  // shift-right: up to 32
        assertEquals(97, Scene.count(player, Items.DIAMOND));
        assertEquals(3, Scene.vault("BankChest", Items.DIAMOND));
        // Shift-left takes all of the remaining 3, so the player has 100 and the vault has none.
        menu.clicked(9, 0, ContainerInput.QUICK_MOVE, player);  // shift-left: all
        assertEquals(100, Scene.count(player, Items.DIAMOND));
        assertEquals(0, Scene.vault("BankChest", Items.DIAMOND));
        player.closeContainer();
    }

    @Test
    void slot37IsDepositedWith40Or43AndGivenBackOnClose() {
        ServerPlayer player = Scene.join("BankChestIn", false, false);
        BankScreenHandler menu = open(player);
        // Button 40 with slot 37 empty deposits nothing and only prints the request to fill slot
        // 37.
        menu.clicked(40, 0, ContainerInput.PICKUP, player);
        assertTrue(Scene.chat(player).contains("Bitte lege zuerst ein Item in Slot 37 links!"));

        int expectedVault = 0;
        for (int button : new int[] {40, 43}) {
            player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 10));
            // In a six-row chest menu, slot 81 is the first hotbar slot, which holds inventory
            // index 0. The quick move sends its whole stack of 10 into slot 37.
            menu.clicked(81, 0, ContainerInput.QUICK_MOVE, player);   // shift-click the hotbar stack into slot 37
            assertEquals(10, menu.getSlot(37).getItem().getCount());
            menu.clicked(button, 0, ContainerInput.PICKUP, player);
            expectedVault += 10;
            assertTrue(menu.getSlot(37).getItem().isEmpty(), "slot 37 after " + button);
            // Each button deposits the whole slot, so the vault grows by 10 per pass: 10 after
            // button 40, 20 after button 43.
            assertEquals(expectedVault, Scene.vault("BankChestIn", Items.EMERALD));
            assertEquals(0, Scene.count(player, Items.EMERALD));
        }
        assertTrue(Scene.chat(player).contains("§f10x item.minecraft.emerald §aim Cloud-Tresor eingelagert!"));

        // These three emeralds are still in slot 37 when the menu closes; closing must return them
        // to the inventory.
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        menu.clicked(81, 0, ContainerInput.QUICK_MOVE, player);
        player.closeContainer();
        assertEquals(3, Scene.count(player, Items.EMERALD));
    }

    @Test
    void headerTabsAccountCountsWebLinkAndExchangeHint() {
        ServerPlayer player = Scene.join("BankChestTabs", false, false);
        // These stocks of 7, 2 and 4 are what the account tab must show in slots 20, 22 and 24.
        player.getInventory().add(new ItemStack(Items.DIAMOND, 7));
        player.getInventory().add(new ItemStack(Items.NETHERITE_INGOT, 2));
        player.getInventory().add(new ItemStack(Items.EMERALD, 4));
        BankScreenHandler menu = open(player);

        menu.clicked(3, 0, ContainerInput.PICKUP, player);
        assertEquals(BankGui.Tab.ACCOUNT, menu.getGui().getCurrentTab());
        assertTrue(name(menu, 20).endsWith("Diamanten-Bestand: 7x"), name(menu, 20));
        assertTrue(name(menu, 22).endsWith("Netherite-Bestand: 2x"), name(menu, 22));
        assertTrue(name(menu, 24).endsWith("Smaragd-Bestand: 4x"), name(menu, 24));
        menu.clicked(2, 0, ContainerInput.PICKUP, player);
        assertEquals(BankGui.Tab.VAULT, menu.getGui().getCurrentTab());

        menu.clicked(0, 0, ContainerInput.PICKUP, player);
        // The link is read from the last message the player received, which is the panel that the
        // click on slot 0 sent.
        Component panel = player.receivedMessages.get(player.receivedMessages.size() - 1);
        assertEquals("https://play.server.example/market?mode=atm", link(panel));
        menu.clicked(4, 0, ContainerInput.PICKUP, player);
        assertTrue(Scene.chat(player).contains("Tauschhandel und Börse findest du am Block §e🏛 Börsen-Terminal"));
        player.closeContainer();
    }

    @Test
    void slot37KeepsItsItemOutsideTheVaultTab() {
        ServerPlayer player = Scene.join("BankChestKeep", false, false);
        BankScreenHandler menu = open(player);
        player.getInventory().setItem(0, new ItemStack(Items.EMERALD, 6));
        // The six emeralds go into slot 37 while the vault tab is open; the following tab switch
        // must neither deposit them nor drop them.
        menu.clicked(81, 0, ContainerInput.QUICK_MOVE, player);
        menu.clicked(3, 0, ContainerInput.PICKUP, player);   // account tab
        assertEquals(Items.EMERALD, menu.getSlot(37).getItem().getItem());
        assertEquals(6, menu.getSlot(37).getItem().getCount());
        player.closeContainer();
        assertEquals(6, Scene.count(player, Items.EMERALD));
        // Switching tabs redraws the menu; none of the black stained glass panes it uses may end
        // up in the player's inventory.
        assertEquals(0, Scene.count(player, Items.STAINED_GLASS_PANE.black()), "no free pane handed out");
    }

    @Test
    void footerArrowsPageTheVaultTab() {
        ServerPlayer player = Scene.join("BankChestPages", false, false);
        // 28 single diamonds named #0 to #27 form separate entries. Slots 9 to 35 show #0 to #26,
        // so the next page holds only #27 at slot 9 and slot 10 stays empty.
        for (int i = 0; i < 28; i++) {
            ItemStack named = new ItemStack(Items.DIAMOND);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("#" + i));
            assertTrue(BankDataService.getInstance().depositToVault("BankChestPages", named));
        }
        BankScreenHandler menu = open(player);
        assertEquals("#0", name(menu, 9));
        // Slot 53 turns to the next page.
        menu.clicked(53, 0, ContainerInput.PICKUP, player);
        assertEquals("#27", name(menu, 9));
        assertTrue(menu.getSlot(10).getItem().isEmpty());
        // Slot 45 turns back to the first page.
        menu.clicked(45, 0, ContainerInput.PICKUP, player);
        assertEquals("#0", name(menu, 9));
        menu.clicked(53, 0, ContainerInput.PICKUP, player);
        // A right click on page two must withdraw #27 and not page one's #0, so slot indexes are
        // mapped through the current page.
        menu.clicked(9, 1, ContainerInput.PICKUP, player);
        assertTrue(Scene.chat(player).contains("§f1x #27 §aaus dem Cloud-Schließfach abgehoben!"), Scene.chat(player));
        assertEquals("#27", player.getInventory().getItem(Scene.slotOf(player, Items.DIAMOND)).getHoverName().getString());
        // Withdrawing one named single item leaves 27 of the 28 entries.
        assertEquals(27, BankDataService.getInstance().getPlayerVault("BankChestPages").size());
        player.closeContainer();
    }

    @Test
    void aMarketClickBuysTheListingThatSlotShowed() {
        ServerPlayer seller = Scene.join("BankChestSeller", false, false);
        ServerPlayer buyer = Scene.join("BankChestBuyer", false, false);
        BankDataService service = BankDataService.getInstance();
        // Two listings offer the same 2 gold, one for 1 emerald and one for 9. As the last two
        // active listings, they sit at 9 + size - 2 and the slot after it; with only these two
        // listings, that is slots 9 and 10.
        service.createListing(seller, new ItemStack(Items.GOLD_INGOT, 2), Items.EMERALD, 1);
        service.createListing(seller, new ItemStack(Items.GOLD_INGOT, 2), Items.EMERALD, 9);
        List<MarketListing> active = service.getActiveListings();
        int cheapSlot = 9 + active.size() - 2;
        buyer.getInventory().add(new ItemStack(Items.EMERALD, 9));
        BankScreenHandler menu = open(buyer);
        menu.getGui().setTab(BankGui.Tab.MARKET);   // no button leads to this tab
        assertEquals(Items.GOLD_INGOT, menu.getSlot(cheapSlot).getItem().getItem());

        // The 1-emerald listing is cancelled after the menu drew it. Its slot still shows gold but
        // no longer stands for a live listing.
        service.cancelListing(seller, active.get(active.size() - 2));   // gone before the buyer clicks
        menu.clicked(cheapSlot, 0, ContainerInput.PICKUP, buyer);
        assertEquals(9, Scene.count(buyer, Items.EMERALD), "paid for a listing the slot did not show");
        assertEquals(0, Scene.count(buyer, Items.GOLD_INGOT));
        // The next slot still holds the 9-emerald listing; buying it takes all 9 emeralds and
        // gives the 2 gold.
        menu.clicked(cheapSlot + 1, 0, ContainerInput.PICKUP, buyer);
        assertEquals(0, Scene.count(buyer, Items.EMERALD));
        assertEquals(2, Scene.count(buyer, Items.GOLD_INGOT));
        buyer.closeContainer();
    }
}
