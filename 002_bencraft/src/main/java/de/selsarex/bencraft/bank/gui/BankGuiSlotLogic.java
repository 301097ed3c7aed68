/*
 * Turns clicks in the 54-slot bank chest screen into bank actions, sounds and chat messages,
 * through static methods that take the BankGui and the clicking player. handleSlotClick routes by
 * slot number and current tab: the tab row, the 27-slot body, the price buttons around slot 40,
 * the page arrows and slot 49. A body click becomes an index into the page's data and goes to a
 * market buy, a vault withdrawal or a listing cancel. These call the BankDataService singleton
 * and, when data changed, gui.refreshAll so the screen is redrawn from it. Slot 37 is the single
 * input slot whose stack is deposited or listed.
 */
package de.selsarex.bencraft.bank.gui;

import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.service.BankDataService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Handles click/slot-action logic for the Bank GUI.
 */
public class BankGuiSlotLogic {

    /**
     * Main click handler - called from BankScreenHandler.clicked.
     */
    public static void handleSlotClick(BankGui gui, ServerPlayer player, int slot, int button,
            ContainerInput type) {
        // Row 0: Tabs (0-8), mostly static, but some tabs are clickable
        if (slot == 0) {
            // Slot 0 only plays sounds and sends the clickable chat panel; it leaves the GUI state
            // unchanged.
            handleWebSync(gui, player);
            return;
        } else if (slot >= 2 && slot <= 6) {
            // Slots 2 to 6 go here, but only 2, 3 and 4 react; see handleTabSwitch.
            handleTabSwitch(gui, player, slot);
            return;
        }

        // Main Body (Rows 1-3: slots 9-35) - Click handling depends on current tab
        if (slot >= 9 && slot <= 35) {
            // The 27 body slots are handled per tab; every other slot falls through to the
            // controls below.
            handleMainAreaClick(gui, player, slot, button, type);
            return;
        }

        // Row 4: Spacing and Price Control (37-43), Row 5: Controls (45-53)
        if (gui.getCurrentTab() == BankGui.Tab.VAULT) {
            // In Vault tab, slots 40 and 43 are the Deposit area
            if (slot == 40 || slot == 43) {
                // This check comes before the price controls, so in the vault tab slots 39, 41 and
                // 46-52 do nothing, and slots 40 and 43 both deposit the item in slot 37.
                handleVaultDepositClick(gui, player);
            }
            // The page arrows (45, 53) page the vault list below.
            if (slot != 45 && slot != 53) return;
        }

        // Price Adjust Minus (Slot 39)
        if (slot == 39) {
            // Shift-click wins over the button: shift with either button subtracts 10, a plain
            // right click (button 1) subtracts 5 and a plain left click subtracts 1. No lower
            // bound is checked here.
            int delta = -1;
            if (type == ContainerInput.QUICK_MOVE) {
                delta = -10;
            } else if (button == 1) {
                delta = -5;
            }
            gui.adjustPriceAmount(delta);
            playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.4f, 0.9f);
            return;
        }

        // Price Item Slot (Slot 40): display only, no action
        if (slot == 40) {
            return;
        }

        // Price Adjust Plus (Slot 41)
        if (slot == 41) {
            // Mirrors slot 39 with positive steps (+10 on shift-click, +5 on right click, +1
            // otherwise), with a higher pitch so the two buttons sound different.
            int delta = 1;
            if (type == ContainerInput.QUICK_MOVE) {
                delta = 10;
            } else if (button == 1) {
                delta = 5;
            }
            gui.adjustPriceAmount(delta);
            playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.4f, 1.5f);
            return;
        }

        // Slot 43: no action outside the vault tab
        if (slot == 43) {
            return;
        }

        // Prev Page (Slot 45)
        if (slot == 45) {
            // The catalog tab keeps its own page counter, so the first-page check reads that
            // counter; on page 0 only a refusal sound plays.
            int page = gui.getCurrentTab() == BankGui.Tab.ITEM_CATALOG ? gui.getCatalogPage() : gui.getCurrentPage();
            if (page > 0) {
                gui.prevPage();
                playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 1.0f);
            } else {
                playSound(player, SoundEvents.VILLAGER_NO, 0.6f, 1.2f);
            }
            return;
        }

        // Next Page (Slot 53)
        if (slot == 53) {
            // No upper bound is checked here, and the click sound plays whether or not another
            // page exists.
            gui.nextPage();
            playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.8f, 1.0f);
            return;
        }

        // Back to account tab (Slot 49)
        if (slot == 49) {
            // Reached from any tab except the vault, whose early return stops slot 49 before this
            // point.
            gui.setTab(BankGui.Tab.ACCOUNT);
            playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.2f);
            return;
        }

        // Any other slot click is ignored
    }

    // ─── Web-Sync Slot (0) ───
    private static void handleWebSync(BankGui gui, ServerPlayer player) {
        // Plays two sounds, then sends one chat message built from appended literal parts, where
        // only the link line carries the style with the open-URL click and the hover tooltip.
        playSound(player, SoundEvents.VAULT_OPEN_SHUTTER, 1.0f, 1.0f);
        playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);

        // Send a clickable link to the web panel
        String websiteUrl = "https://play.server.example/market?mode=atm";
        
        Style clickStyle = Style.EMPTY
                .withClickEvent(new ClickEvent.OpenUrl(URI.create(websiteUrl)))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal("§eKlicke hier, um das vollständige Web-Banking im Browser zu öffnen!")));

        player.sendSystemMessage(Component.literal("\n\u00a78\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n")
                .append(Component.literal("   🏦 §6§lBENCRAFT BANK-TERMINAL §8• §a§lONLINE-SYNC\n"))
                .append(Component.literal("   §7Status: §a🟢 Verbunden mit play.server.example\n"))
                .append(Component.literal("\u00a78\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d\n\n"))
                .append(Component.literal("   ")
                        .append(Component.literal("§b§l[ 🌐 VOLLSTÄNDIGES WEB-TERMINAL IM BROWSER ÖFFNEN ]\n").withStyle(clickStyle)))
                .append(Component.literal("   §8(Cloud-Tresor, Marktplatz, Gesuche & Belohnungen)\n"))
                .append(Component.literal("\u00a78\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n"))
        );
    }

    // ─── Tab Switching (Slots 2-6) ───
    private static void handleTabSwitch(BankGui gui, ServerPlayer player, int slot) {
        // Slot 4 never switches tabs; it only points the player to a separate block in chat.
        if (slot == 4) {
            // Börse Button (slot 4) — trading lives on its own block
            playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 1.1f);
            player.sendSystemMessage(Component.literal(
                "§8[§6Bank§8] §7Tauschhandel und Börse findest du am Block §e🏛 Börsen-Terminal§7. §8(Eigener Block – der Bankautomat ist nur der Tresor.)"));
            return;
        }

        // Slot 2 maps to VAULT and slot 3 to ACCOUNT; slots 5 and 6 map to null and do nothing.
        BankGui.Tab newTab = switch (slot) {
            case 2 -> BankGui.Tab.VAULT;
            case 3 -> BankGui.Tab.ACCOUNT;
            default -> null;
        };

        // Clicking the tab that is already open neither calls setTab nor plays a sound.
        if (newTab != null && gui.getCurrentTab() != newTab) {
            gui.setTab(newTab);
            playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.9f, 1.2f);
        }
    }

    // ─── Main Area Clicks (Slots 9-35) ───
    private static void handleMainAreaClick(BankGui gui, ServerPlayer player, int slot, int button,
            ContainerInput type) {
        // In the catalog, the clicked item becomes the payment item for new offers; empty slots
        // are ignored and no index is computed.
        if (gui.getCurrentTab() == BankGui.Tab.ITEM_CATALOG) {
            ItemStack stack = gui.getContainer().getItem(slot);
            if (!stack.isEmpty() && stack.getItem() != Items.AIR) {
                gui.setSelectedPriceItem(stack.getItem());
                playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 1.4f);
                player.sendSystemMessage(Component.literal("§8[§6Marktplatz§8] §aGeforderte Bezahlung auf §b" 
                    + stack.getHoverName().getString() + " §age\u00e4ndert!"));
            }
            return;
        }

        int sizeOnPage = 27;
        // Each page holds 27 entries, so the index is page times 27 plus the offset from slot 9;
        // for example, page 2 and slot 12 give 2*27 + 3 = 57.
        int index = gui.getCurrentPage() * sizeOnPage + ( slot - 9 );

        switch (gui.getCurrentTab()) {
            case MARKET -> handleMarketBuyClick(gui, player, index);
            case VAULT -> handleVaultWithdrawClick(gui, player, index, button, type);
            case MY_LISTINGS -> handleMyListingCancelClick(gui, player, index);
            // Body clicks on the orders and account tabs only give audible feedback.
            case ORDERS, ACCOUNT -> {
                playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 1.4f);
            }
            default -> {
            }
        }
    }

    // ─── Market Buy ───
    private static void handleMarketBuyClick(BankGui gui, ServerPlayer player, int index) {
        // The index is matched against the listings the page was drawn from, so a list that changed
        // since then cannot put another listing under the click; one no longer active is skipped.
        List<MarketListing> listings = gui.getShownListings();
        // An index past the shown list, such as a click on an empty slot after the last listing,
        // returns silently.
        if (index < 0 || index >= listings.size()
                || !BankDataService.getInstance().getActiveListings().contains(listings.get(index))) {
            return;
        }

        MarketListing listing = listings.get(index);
        String pName = player.getScoreboardName();

        // A click on one's own listing, matched case-insensitively against either seller name,
        // withdraws the listing instead of buying it.
        if (pName.equalsIgnoreCase(listing.sellerMcName) || pName.equalsIgnoreCase(listing.sellerUsername)) {
            BankDataService.getInstance().cancelListing(player, listing);
            playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 1.0f);
            player.sendSystemMessage(Component.literal("§8[§6Marktplatz§8] §eEigenes Angebot zurückgezogen! Das Item liegt nun in deinem Cloud-Tresor."));
            gui.refreshAll();
            return;
        }

        // Items are handed out only when buyListing returns true; on false nothing is given and
        // the screen is not refreshed.
        if (BankDataService.getInstance().buyListing(player, listing)) {
            ItemStack stack = BankDataService.createStackFromListing(listing);
            int amount = listing.amount;
            int max = stack.getMaxStackSize();
            // The bought amount is split into stacks no larger than the item's maximum: 100 of an
            // item that stacks to 64 gives 64, then 36, each copied from the one built stack.
            // placeItemBackInInventory drops whatever does not fit.
            while (amount > 0) {
                int c = Math.min(amount, max);
                ItemStack copy = stack.copy();
                copy.setCount(c);
                player.getInventory().placeItemBackInInventory(copy);
                amount -= c;
            }
            playSound(player, SoundEvents.PLAYER_LEVELUP, 1.0f, 1.2f);
            player.sendSystemMessage(Component.literal("§8[§6Marktplatz§8] §aErfolgreich §f" + listing.amount + "x "
                    + listing.itemName + " §af\u00fcr §b" + listing.priceDescription + " §agekauft!"));
            gui.refreshAll();
        } else {
            playSound(player, SoundEvents.VILLAGER_NO, 1.0f, 1.0f);
            player.sendSystemMessage(Component.literal("§8[§6Marktplatz§8] §cKauf fehlgeschlagen! Du ben\u00f6tigst §e" 
                + listing.priceDescription + " §cim Inventar!"));
        }
    }

    // ─── Vault Withdraw ───
    private static void handleVaultWithdrawClick(BankGui gui, ServerPlayer player, int index,
            int button, ContainerInput type) {
        // Unlike the market paths, the index is checked against the vault list as the service
        // returns it now, looked up by the player's scoreboard name.
        List<VaultItem> vault = BankDataService.getInstance().getPlayerVault(player.getScoreboardName());
        if (index < 0 || index >= vault.size()) {
            return;
        }

        VaultItem vItem = vault.get(index);
        // Null entries and entries with a count of zero or less are skipped.
        if (vItem == null || vItem.count <= 0) {
            return;
        }

        // The amount depends on the click: a plain left click takes up to 64, a plain right click
        // takes 1, shift-left takes the whole entry and shift-right takes up to 32. With 100
        // stored, these give 64, 1, 100 and 32.
        int reqAmount = 1;
        if (type == ContainerInput.QUICK_MOVE) {
            if (button == 1) {
                reqAmount = Math.min(32, vItem.count);
            } else {
                reqAmount = vItem.count;
            }
        } else {
            if (button == 1) {
                reqAmount = 1;
            } else {
                reqAmount = Math.min(64, vItem.count);
            }
        }

        VaultItem taken = BankDataService.getInstance().withdrawVaultItem(player.getScoreboardName(), index, reqAmount);
        // What is handed out follows taken.count from withdrawVaultItem, not reqAmount; nothing
        // happens when it returns null or a zero count.
        if (taken != null && taken.count > 0) {
            ItemStack stack = BankDataService.createStackFromVault(taken);
            int amount = taken.count;
            int maxStack = stack.getMaxStackSize();
            while (amount > 0) {
                int c = Math.min(amount, maxStack);
                // Like the market path, each chunk is copied from the stack createStackFromVault
                // built, so its data is kept.
                player.getInventory().placeItemBackInInventory(stack.copyWithCount(c));
                amount -= c;
            }

            playSound(player, SoundEvents.VAULT_OPEN_SHUTTER, 1.0f, 1.0f);
            playSound(player, SoundEvents.ITEM_PICKUP, 0.7f, 1.2f);
            player.sendSystemMessage(Component.literal("§8[§eTresor§8] §f" + taken.count + "x " + taken.name
                    + " §aaus dem Cloud-Schlie\u00dffach abgehoben!"));
            gui.refreshAll();
        }
    }

    // ─── Vault Deposit via Slot 37 ───
    private static void handleVaultDepositClick(BankGui gui, ServerPlayer player) {
        ItemStack mainStack = gui.getContainer().getItem(37);
        // Deposits the whole stack from input slot 37; an empty slot only gives a refusal sound
        // and message.
        if (mainStack.isEmpty()) {
            playSound(player, SoundEvents.VILLAGER_NO, 0.8f, 1.0f);
            player.sendSystemMessage(Component.literal("§8[§eTresor§8] §cBitte lege zuerst ein Item in Slot 37 links!"));
            return;
        }

        // The service gets a copy, and count and name are read from it before the call, so the
        // message shows the stack as it was clicked.
        ItemStack copy = mainStack.copy();
        int count = copy.getCount();
        String itemName = copy.getHoverName().getString();

        boolean deposited = BankDataService.getInstance().depositToVault(player.getScoreboardName(), copy);
        if (deposited) {
            // Slot 37 is emptied only after the service confirms, so a refused deposit leaves the
            // item where it was.
            gui.getContainer().setItem(37, ItemStack.EMPTY);
            playSound(player, SoundEvents.VAULT_OPEN_SHUTTER, 1.0f, 1.1f);
            playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.8f, 1.3f);
            player.sendSystemMessage(Component.literal("§8[§eTresor§8] §aErfolgreich §f" + count + "x " + itemName
                    + " §aim Cloud-Tresor eingelagert!"));
        } else {
            playSound(player, SoundEvents.VILLAGER_NO, 0.8f, 1.0f);
            player.sendSystemMessage(Component.literal("§8[§eTresor§8] §cEinzahlung nicht best\u00e4tigt. Dein Item bleibt sicher in Slot 37."));
        }
        // Refreshes after both outcomes.
        gui.refreshAll();
    }


    // ─── My Listings Cancel ───
    private static void handleMyListingCancelClick(BankGui gui, ServerPlayer player, int index) {
        // As for a market click, the index refers to the listings the page was drawn from.
        List<MarketListing> shown = gui.getShownListings();
        String pName = player.getScoreboardName();
        // Narrows the shown listings to the player's own, using the same case-insensitive seller
        // match as the market, and the index counts only those. With shown listings [other, mine1,
        // mine2], index 1 selects mine2.
        List<MarketListing> mine = new ArrayList<>();
        for (MarketListing l : shown) {
            if (pName.equalsIgnoreCase(l.sellerMcName) || pName.equalsIgnoreCase(l.sellerUsername)) {
                mine.add(l);
            }
        }

        if (index < 0 || index >= mine.size()
                || !BankDataService.getInstance().getActiveListings().contains(mine.get(index))) {
            return;
        }

        MarketListing listing = mine.get(index);
        BankDataService.getInstance().cancelListing(player, listing);
        playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 1.0f);
        player.sendSystemMessage(Component.literal("§8[§6Marktplatz§8] §eAngebot zur\u00fcckgezogen! Item in deinen Cloud-Tresor \u00fcbertragen."));
        gui.refreshAll();
    }

    // ─── Create Offer ───
    private static void handleCreateOffer(BankGui gui, ServerPlayer player) {
        // Lists the stack from slot 37 for the selected price item and amount, then switches to
        // the market tab.
        ItemStack stack = gui.getContainer().getItem(37);
        if (stack.isEmpty()) {
            playSound(player, SoundEvents.VILLAGER_NO, 1.0f, 1.0f);
            player.sendSystemMessage(Component.literal("§8[§6Marktplatz§8] §cBitte lege zuerst einen Gegenstand aus deinem Inventar in den Slot 37 links!"));
            return;
        }

        ItemStack stackCopy = stack.copy();
        // The slot is cleared and the change broadcast before createListing runs, so the listed
        // stack remains only as the copy passed to the service.
        gui.getContainer().setItem(37, ItemStack.EMPTY);
        gui.getMenu().broadcastChanges();

        Item priceItem = gui.getSelectedPriceItem();
        int priceAmount = gui.getPriceAmount();

        BankDataService.getInstance().createListing(player, stackCopy, priceItem, priceAmount);
        playSound(player, SoundEvents.ANVIL_USE, 0.8f, 1.1f);
        player.sendSystemMessage(Component.literal("§8[§6Marktplatz§8] §aAngebot eingestellt: §f" + stackCopy.getCount() + "x "
                + stackCopy.getHoverName().getString() + " §af\u00fcr §b" + priceAmount + "x "
                + new ItemStack(priceItem).getHoverName().getString() + "§a!"));
        gui.setTab(BankGui.Tab.MARKET);
    }

    // ─── Helper ───
    private static void playSound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // The null first argument excludes no player, so the sound plays at the player's position
        // for the player and anyone nearby.
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound,
                SoundSource.PLAYERS, volume, pitch);
    }
}
