/*
 * Builds and keeps current a 54-slot chest menu for one player at a bank terminal, holding the
 * menu's state: the active tab, the page counters and the chosen price item. Each refresh method
 * rewrites one band of the shared container: header 0-8, main area 9-35, action row 36-44 and
 * footer 45-53. broadcastChanges then pushes the container through the attached BankScreenHandler.
 * Open instances sit in a static map keyed by player UUID, so that refreshIfOpen and
 * refreshAllOpenGuis can queue redraws on the server thread. Vault contents and listings are read
 * fresh from the BankDataService singleton on each draw.
 */
package de.selsarex.bencraft.bank.gui;

import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.service.BankDataService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * One instance serves one opened menu; its container is display surface and, in slot 37, the
 * player's input slot, which no refresh method writes.
 */
public class BankGui {
    /**
     * Used for the scoreboard-name lookups of vault and listings, the inventory counts in header,
     * footer and account view, and the forced resync.
     */
    private final ServerPlayer player;

    /**
     * The tab picks which renderer fills slots 9-35, and only VAULT draws the deposit buttons in
     * the action row. ITEM_CATALOG pages with catalogPage, while all other tabs share currentPage.
     */
    public enum Tab {
        MARKET,
        VAULT,
        MY_LISTINGS,
        ORDERS,
        ACCOUNT,
        ITEM_CATALOG
    }

    // 54 Slots: 0-8 Header, 9-35 Main, 36-44 Ausführungsleiste, 45-53 Pagination & Multi-Wallet
    private final SimpleContainer container = new SimpleContainer(54);
    /**
     * Stays null until the menu factory in open has run; broadcastChanges, adjustPriceAmount and
     * onSlot37Changed push nothing while it is null.
     */
    private BankScreenHandler menu;

    private Tab currentTab = Tab.VAULT;
    /**
     * Zero-based, shared by all non-catalog tabs and reset to 0 by setTab. catalogPage is not
     * reset there, so the catalog comes back on the page last viewed.
     */
    private int currentPage = 0;
    private int catalogPage = 0;

    /** Listings the MARKET or MY_LISTINGS tab was last drawn from; a click's list index refers to these. */
    private List<MarketListing> shownListings = List.of();

    /**
     * Compared by identity in renderItemCatalog to mark the chosen entry with a check and glint.
     */
    private Item selectedPriceItem = Items.DIAMOND;
    /**
     * Kept at 1 or more by adjustPriceAmount.
     */
    private int priceAmount = 1;

    /**
     * Nine entries, exactly filling catalog row 9-17; renderItemCatalog would cut off any beyond
     * nine.
     */
    private static final Item[] QUICK_CURRENCIES = {
        Items.DIAMOND, Items.IRON_INGOT, Items.EMERALD, Items.GOLD_INGOT,
        Items.NETHERITE_INGOT, Items.COPPER_INGOT, Items.LAPIS_LAZULI,
        Items.REDSTONE, Items.DIAMOND_BLOCK
    };

    /**
     * Static cache shared by all instances, built on the first call to getCatalogItems.
     */
    private static List<Item> ALL_CATALOG_ITEMS = null;

    /**
     * On the first call it walks the item registry in registry order and keeps every item except
     * AIR, BARRIER and STRUCTURE_VOID. Later calls return the cached list, so the catalog order
     * and the page count stay fixed from then on.
     */
    public static List<Item> getCatalogItems() {
        if (ALL_CATALOG_ITEMS == null) {
            List<Item> all = new ArrayList<>();
            for (Item item : BuiltInRegistries.ITEM) {
                if (item != Items.AIR && item != Items.BARRIER && item != Items.STRUCTURE_VOID) {
                    all.add(item);
                }
            }
            ALL_CATALOG_ITEMS = all;
        }
        return ALL_CATALOG_ITEMS;
    }

    // --- Live-Refresh für offene Bankautomaten ---
    public static final java.util.Map<java.util.UUID, BankGui> ACTIVE_GUIS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Finds open menus whose player's scoreboard name equals mcName, ignoring case. The redraw is
     * handed to the server's execute queue rather than run on the caller's thread. The tab check
     * sits inside the task, so it tests the tab at run time. Only VAULT and MARKET menus are
     * redrawn; other tabs keep their content until the player acts.
     */
    public static void refreshIfOpen(String mcName) {
        if (mcName == null) return;
        for (BankGui gui : ACTIVE_GUIS.values()) {
            ServerPlayer p = gui.getPlayer();
            if (p != null && mcName.equalsIgnoreCase(p.getScoreboardName())) {
                // Only players in a ServerLevel give access to the server's task queue; others are
                // skipped.
                if (p.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                    sl.getServer().execute(() -> {
                        if (gui.getCurrentTab() == Tab.VAULT || gui.getCurrentTab() == Tab.MARKET) {
                            gui.refreshAll();
                        }
                    });
                }
            }
        }
    }

    /**
     * Same scheduling as refreshIfOpen, but with no name or tab filter: every registered menu is
     * redrawn.
     */
    public static void refreshAllOpenGuis() {
        for (BankGui gui : ACTIVE_GUIS.values()) {
            ServerPlayer p = gui.getPlayer();
            if (p != null && p.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                sl.getServer().execute(() -> gui.refreshAll());
            }
        }
    }

    /**
     * Does neither registration nor drawing; open does both.
     */
    public BankGui(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Öffnet die Bank-GUI für den Spieler.
     */
    public static void open(ServerPlayer player) {
        // The return value is not used. The draw at the end of this method reads whatever vault
        // data the service holds at that moment.
        BankDataService.getInstance().syncVaultWithBackendAsync(player.getScoreboardName());

        BankGui gui = new BankGui(player);
        // Registered before the menu opens; an earlier instance for the same UUID is replaced in
        // the map.
        BankGui.ACTIVE_GUIS.put(player.getUUID(), gui);
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> {
                    // The handler and the gui share one container, and setMenu links the handler
                    // back so that broadcastChanges has a target.
                    BankScreenHandler handler = new BankScreenHandler(gui, id, inv, gui.getContainer());
                    gui.setMenu(handler);
                    return handler;
                },
                Component.literal("§8╔ §6§lBANK & HANDEL §8╗")));
        // Drawing after openMenu lets the push reach the handler once the factory has set it.
        // While menu is still null, the container is filled but nothing is sent.
        gui.refreshAll();
    }

    public void setMenu(BankScreenHandler menu) {
        this.menu = menu;
    }

    public BankScreenHandler getMenu() {
        return menu;
    }

    public SimpleContainer getContainer() {
        return container;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Tab getCurrentTab() {
        return currentTab;
    }

    /**
     * Needs a full redraw, because the header highlights the active tab and the action row depends
     * on whether VAULT is active.
     */
    public void setTab(Tab tab) {
        this.currentTab = tab;
        this.currentPage = 0;
        refreshAll();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getCatalogPage() {
        return catalogPage;
    }

    public List<MarketListing> getShownListings() {
        return shownListings;
    }

    public Item getSelectedPriceItem() {
        return selectedPriceItem;
    }

    /**
     * A full redraw moves the check mark in the catalog to the new item.
     */
    public void setSelectedPriceItem(Item item) {
        this.selectedPriceItem = item;
        refreshAll();
    }

    /**
     * Moves back on the active tab's own counter and stops at 0; at page 0 it does nothing and
     * pushes nothing. Only the main area and footer are redrawn, because header and action row do
     * not depend on the page.
     */
    public void prevPage() {
        if (currentTab == Tab.ITEM_CATALOG) {
            if (catalogPage > 0) {
                catalogPage--;
                refreshMainArea();
                refreshFooter();
                broadcastChanges();
            }
        } else {
            if (currentPage > 0) {
                currentPage--;
                refreshMainArea();
                refreshFooter();
                broadcastChanges();
            }
        }
    }

    /**
     * For the catalog the page count is the ceiling of items/18. For example, 1000 items give
     * (1000+17)/18 = 56 pages, numbered 0-55, so on page 55 the test 56 < 56 fails and nothing
     * happens. Other tabs have no upper bound here. A page past the last entry draws an empty main
     * area, and ORDERS and ACCOUNT ignore the page.
     */
    public void nextPage() {
        if (currentTab == Tab.ITEM_CATALOG) {
            int totalItems = getCatalogItems().size();
            int maxPages = (totalItems + 17) / 18;
            if (catalogPage + 1 < maxPages) {
                catalogPage++;
                refreshMainArea();
                refreshFooter();
                broadcastChanges();
            }
        } else {
            currentPage++;
            refreshMainArea();
            refreshFooter();
            broadcastChanges();
        }
    }

    public int getPriceAmount() {
        return priceAmount;
    }

    /**
     * Clamps at 1: for example, an amount of 3 with delta -5 gives max(1, -2) = 1. Only the action
     * row is redrawn, and the push skips the forced resync.
     */
    public void adjustPriceAmount(int delta) {
        this.priceAmount = Math.max(1, this.priceAmount + delta);
        refreshWorkflow();
        if (menu != null) menu.broadcastChanges();
    }

    /**
     * Redraws the action row so that the deposit buttons show the item now in slot 37. Like
     * adjustPriceAmount, it pushes without the forced resync.
     */
    public void onSlot37Changed() {
        refreshWorkflow();
        if (menu != null) menu.broadcastChanges();
    }

    /**
     * refreshMainArea clears only 9-35, so the item in input slot 37 survives for refreshWorkflow
     * to read. The single push comes last, so the client gets all four bands together.
     */
    public void refreshAll() {
        refreshHeader();
        refreshMainArea();
        refreshWorkflow();
        refreshFooter();
        broadcastChanges();
    }

    /**
     * Both calls are skipped until setMenu has run.
     */
    public void broadcastChanges() {
        if (menu != null) {
            menu.broadcastChanges();
            menu.forceResyncAll(player);
        }
    }

    /**
     * Writes slots 0 and 2-8 and leaves slot 1 alone. Only the vault (slot 2) and account (slot 3)
     * buttons show an active state. The vault is read again on every redraw just for its entry
     * count.
     */
    private void refreshHeader() {
        ItemStack hp = createPane(Items.STAINED_GLASS_PANE.gray(), "§8•");
        
        // Slot 0: Links zum Web-Terminal
        ItemStack wtStack = new ItemStack(Items.EMERALD);
        wtStack.set(DataComponents.CUSTOM_NAME, Component.literal("§a§l⚡ Web-Terminal"));
        wtStack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Status: §aOnline-Sync"),
                Component.literal("§eKlick: Link im Chat öffnen")
        )));
        // Forces the enchantment shimmer whether or not the stack has enchantments; the tab
        // buttons use it to mark the active tab.
        wtStack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        container.setItem(0, wtStack);

        // Slot 2: Cloud-Tresor Tab
        List<VaultItem> vault = BankDataService.getInstance().getPlayerVault(player.getScoreboardName());
        ItemStack tresorStack = new ItemStack(Items.CHEST);
        // The lore counts entries in the vault list, not the sum of item quantities.
        boolean isTresor = currentTab == Tab.VAULT;
        tresorStack.set(DataComponents.CUSTOM_NAME, Component.literal(isTresor ? "§e§l▶ Cloud-Tresor §a[Aktiv]" : "§7Cloud-Tresor"));
        tresorStack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Schließfach, Ein- & Auslagerung"),
                Component.literal("§e" + vault.size() + " Items eingelagert")
        )));
        if (isTresor) tresorStack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        container.setItem(2, tresorStack);

        // Slot 3: Wertmetalle (ACCOUNT Tab)
        ItemStack wertStack = new ItemStack(Items.PAPER);
        boolean isWert = currentTab == Tab.ACCOUNT;
        wertStack.set(DataComponents.CUSTOM_NAME, Component.literal(isWert ? "§f§l▶ Wertmetalle §a[Aktiv]" : "§7Wertmetalle"));
        wertStack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Übersicht deiner Rohstoffe & Erze")
        )));
        if (isWert) wertStack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        container.setItem(3, wertStack);

        // Slot 4: Verweis auf Börsen-Terminal (Tauschhandel läuft nicht über den Bankautomaten)
        ItemStack hinweis = new ItemStack(Items.HOPPER);
        hinweis.set(DataComponents.CUSTOM_NAME, Component.literal("§6§l🏛 Handel & Börse"));
        hinweis.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal("§7Tauschhandel und Börse liegen in einem"),
            Component.literal("§7eigenen Block: §eBörsen-Terminal§7."),
            Component.literal(""),
            Component.literal("§8Der Bankautomat ist nur für den"),
            Component.literal("§8Cloud-Tresor zuständig."),
            Component.literal("§eKlick: Hinweis im Chat")
        )));
        container.setItem(4, hinweis);
        
        // Slot 5-8: Pufferzone
        container.setItem(5, hp);
        container.setItem(6, hp);
        container.setItem(7, hp);
        container.setItem(8, hp);
    }

    /**
     * Clearing first keeps no leftovers from the previous tab, or from a longer previous page.
     * Exactly one renderer then runs for the current tab.
     */
    private void refreshMainArea() {
        // 1. Slots 9-35 bereinigen
        for (int i = 9; i <= 35; i++) {
            container.setItem(i, ItemStack.EMPTY);
        }

        // 2. Inhalt basierend auf Tab rendern
        switch (currentTab) {
            case MARKET -> renderMarketListings();
            case VAULT -> renderVaultItems();
            case MY_LISTINGS -> renderMyListings();
            case ORDERS -> renderOrders();
            case ACCOUNT -> renderAccountOverview();
            case ITEM_CATALOG -> renderItemCatalog();
        }
    }

    /**
     * shownListings is set before the empty check, so click handling maps against the same list
     * that was drawn. Slot 9+i shows list index currentPage*27+i: on page 2, slots 9-35 show
     * listings 54-80. A click on slot s therefore refers to index currentPage*27+(s-9).
     */
    private void renderMarketListings() {
        List<MarketListing> listings = BankDataService.getInstance().getActiveListings();
        shownListings = listings;
        int slotsAvailable = 27;
        int startIdx = currentPage * slotsAvailable;

        if (listings.isEmpty()) {
            ItemStack emptyP = new ItemStack(Items.BARRIER);
            emptyP.set(DataComponents.CUSTOM_NAME, Component.literal("§7Keine Angebote vorhanden"));
            emptyP.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§8Aktuell stehen keine Gegenstände zum Tausch."),
                    Component.literal("§8Stelle das erste Angebot unten in Reihe 5 ein!")
            )));
            // Slot 22 is the middle of the three main rows; the placeholders in the other tabs use
            // the same slot.
            container.setItem(9 + 13, emptyP);
            return;
        }

        for (int i = 0; i < slotsAvailable; i++) {
            int idx = startIdx + i;
            if (idx >= listings.size()) break;
            MarketListing listing = listings.get(idx);
            ItemStack displayed = BankDataService.createStackFromListing(listing);
            container.setItem(9 + i, displayed);
        }
    }

    /**
     * Row 9-17 is fixed and does not page; rows 18-35 page 18 registry items at a time. For
     * example, catalogPage 3 shows catalog indexes 54-71 in slots 18-35. Matching is by identity,
     * so a quick currency that is selected is marked in both the top row and its catalog page.
     */
    private void renderItemCatalog() {
        // Row 1 (Slots 9-17): Quick Currencies
        for (int i = 0; i < QUICK_CURRENCIES.length && i < 9; i++) {
            Item currency = QUICK_CURRENCIES[i];
            ItemStack displayed = new ItemStack(currency);
            boolean isActive = (currency == selectedPriceItem);
            displayed.set(DataComponents.CUSTOM_NAME, Component.literal(isActive ? "§b§l✔ " + displayed.getHoverName().getString() + " §a[Gewählt]" : "§f" + displayed.getHoverName().getString()));
            displayed.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§eKlick: Als Bezahlung wählen")
            )));
            if (isActive) displayed.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            container.setItem(9 + i, displayed);
        }

        // Row 2 & 3 (Slots 18-35): Paginated Catalog
        List<Item> catalog = getCatalogItems();
        int startIdx = catalogPage * 18;
        
        for (int i = 0; i < 18; i++) {
            int idx = startIdx + i;
            if (idx >= catalog.size()) break;
            Item item = catalog.get(idx);
            
            ItemStack displayed = new ItemStack(item);
            boolean isActive = (item == selectedPriceItem);
            displayed.set(DataComponents.CUSTOM_NAME, Component.literal(isActive ? "§b§l✔ " + displayed.getHoverName().getString() + " §a[Gewählt]" : "§f" + displayed.getHoverName().getString()));
            displayed.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§eKlick: Als Bezahlung wählen")
            )));
            if (isActive) displayed.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            
            container.setItem(9 + 9 + i, displayed); // 9+9=18, 9+9+17=35
        }
    }

    /**
     * Pages like the market view, with 27 per page starting at currentPage*27. It does not touch
     * shownListings, which keeps whatever a market or own-listings draw last stored.
     */
    private void renderVaultItems() {
        List<VaultItem> vault = BankDataService.getInstance().getPlayerVault(player.getScoreboardName());
        int slotsAvailable = 27;
        int startIdx = currentPage * slotsAvailable;

        if (vault.isEmpty()) {
            ItemStack emptyV = new ItemStack(Items.CHEST);
            emptyV.set(DataComponents.CUSTOM_NAME, Component.literal("§7Dein Cloud-Tresor ist leer"));
            emptyV.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§8Du hast noch keine Gegenstände im Tresor."),
                    Component.literal("§8Verkaufserlöse fließen automatisch hierher!")
            )));
            container.setItem(9 + 13, emptyV);
            return;
        }

        for (int i = 0; i < slotsAvailable; i++) {
            int idx = startIdx + i;
            if (idx >= vault.size()) break;
            VaultItem item = vault.get(idx);
            ItemStack displayed = BankDataService.createVaultPreview(item);
            container.setItem(9 + i, displayed);
        }
    }

    /**
     * shownListings becomes the filtered list, so a click index refers to the player's own
     * listings in filter order, not to positions in the full market.
     */
    private void renderMyListings() {
        List<MarketListing> allListings = BankDataService.getInstance().getActiveListings();
        String mc = player.getScoreboardName();
        
        List<MarketListing> myListings = new ArrayList<>();
        for (MarketListing l : allListings) {
            // mc is the receiver, so a null seller field just compares false. A listing matches by
            // the player's name in either seller field.
            if (mc.equalsIgnoreCase(l.sellerMcName) || mc.equalsIgnoreCase(l.sellerUsername)) {
                myListings.add(l);
            }
        }
        shownListings = myListings;

        int slotsAvailable = 27;
        int startIdx = currentPage * slotsAvailable;

        if (myListings.isEmpty()) {
            ItemStack noL = new ItemStack(Items.WRITTEN_BOOK);
            noL.set(DataComponents.CUSTOM_NAME, Component.literal("§7Keine eigenen Inserate"));
            noL.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§8Du hast zurzeit keine Gegenstände zum Verkauf."),
                    Component.literal("§8Lege ein Item in Slot 37, um es anzubieten!")
            )));
            container.setItem(9 + 13, noL);
            return;
        }

        for (int i = 0; i < slotsAvailable; i++) {
            int idx = startIdx + i;
            if (idx >= myListings.size()) break;
            MarketListing listing = myListings.get(idx);
            ItemStack displayed = BankDataService.createStackFromListing(listing);
            
            List<Component> lore = new ArrayList<>();
            lore.add(Component.literal("§eGefordert: §b" + listing.priceDescription));
            lore.add(Component.literal("§7Status: §aAktiv"));
            lore.add(Component.literal("§8─────────────────────────"));
            lore.add(Component.literal("§cLinksklick: Angebot zurückziehen"));
            // Replaces whatever lore createStackFromListing set, with the price, status and
            // withdraw hint.
            displayed.set(DataComponents.LORE, new ItemLore(lore));
            
            container.setItem(9 + i, displayed);
        }
    }

    /**
     * Draws one fixed info item in the center slot, whatever the page.
     */
    private void renderOrders() {
        ItemStack inst = new ItemStack(Items.BOOK);
        inst.set(DataComponents.CUSTOM_NAME, Component.literal("§d§lOffene Kaufgesuche"));
        inst.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Mitspieler können Gesuche aufgeben und"),
                Component.literal("§7Belohnungen im Web-Terminal hinterlegen."),
                Component.literal(""),
                Component.literal("§8» §bhttps://play.bank-server.example/market?mode=atm")
        )));
        container.setItem(9 + 13, inst);
    }

    /**
     * The counts come from the player's current inventory, not from the vault. The three summaries
     * sit in slots 20, 22 and 24 of the middle row.
     */
    private void renderAccountOverview() {
        int diamond = BankDataService.countItemInInventory(player, Items.DIAMOND);
        int emerald = BankDataService.countItemInInventory(player, Items.EMERALD);
        BankDataService.countItemInInventory(player, Items.IRON_INGOT);
        BankDataService.countItemInInventory(player, Items.GOLD_INGOT);
        int net = BankDataService.countItemInInventory(player, Items.NETHERITE_INGOT);

        ItemStack summaryD = new ItemStack(Items.DIAMOND);
        summaryD.set(DataComponents.CUSTOM_NAME, Component.literal("§b§lDiamanten-Bestand: " + diamond + "x"));
        summaryD.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Haupthandelswährung auf Erzhafen.")
        )));
        container.setItem(9 + 11, summaryD);
        
        ItemStack summaryN = new ItemStack(Items.NETHERITE_INGOT);
        summaryN.set(DataComponents.CUSTOM_NAME, Component.literal("§8§lNetherite-Bestand: " + net + "x"));
        summaryN.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Höchstwertiger Rohstoff.")
        )));
        container.setItem(9 + 13, summaryN);

        ItemStack summaryE = new ItemStack(Items.EMERALD);
        summaryE.set(DataComponents.CUSTOM_NAME, Component.literal("§a§lSmaragd-Bestand: " + emerald + "x"));
        summaryE.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Dorfbewohner- & Web-Währung.")
        )));
        container.setItem(9 + 15, summaryE);
    }

    /**
     * On the vault tab it writes 36 and 38-44: hint panes at 38 and 42, deposit buttons at 40 and
     * 43. Outside it, the row becomes black panes. Slot 37 is never written in either case, so an
     * item the player placed there stays put.
     */
    private void refreshWorkflow() {
        ItemStack gp = createPane(Items.STAINED_GLASS_PANE.black(), "§8⬝");
        boolean isVault = (currentTab == Tab.VAULT);
        
        if (isVault) {
            ItemStack hint = createPane(Items.STAINED_GLASS_PANE.gray(), "§e▶ §7Einlagern");
            container.setItem(36, gp);
            container.setItem(38, hint);
            container.setItem(39, gp);

            ItemStack depositButton = new ItemStack(Items.HOPPER);
            // Read once; both buttons describe this same stack, with its count and display name.
            ItemStack input = container.getItem(37);
            if (!input.isEmpty()) {
                depositButton.set(DataComponents.CUSTOM_NAME, Component.literal("§a§l📥 In den Tresor einlagern"));
                depositButton.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§7Item: §f" + input.getCount() + "x " + input.getHoverName().getString()),
                        Component.literal("§aKlick: Jetzt sicher im Cloud-Tresor verwahren")
                )));
                depositButton.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            } else {
                depositButton.set(DataComponents.CUSTOM_NAME, Component.literal("§7In den Tresor einlagern"));
                depositButton.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§cLege ein Item in Slot 37 links!"),
                        Component.literal("§8(Tipp: Shift-Klick im Inventar)")
                )));
            }
            container.setItem(40, depositButton);

            container.setItem(41, gp);
            container.setItem(42, hint);

            ItemStack depositNowButton = new ItemStack(Items.CHEST);
            if (!input.isEmpty()) {
                depositNowButton.set(DataComponents.CUSTOM_NAME, Component.literal("§a§l✔ Jetzt einlagern"));
                depositNowButton.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§7Lagert §f" + input.getCount() + "x " + input.getHoverName().getString() + " §7ein"),
                        Component.literal("§aKlick: Ausführen")
                )));
                depositNowButton.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            } else {
                depositNowButton.set(DataComponents.CUSTOM_NAME, Component.literal("§7Jetzt einlagern"));
                depositNowButton.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§cItem in Slot 37 platzieren")
                )));
            }
            container.setItem(43, depositNowButton);
            container.setItem(44, gp);
        } else {
            // Outside the vault tab the row 36-44 is filled with black panes; slot 37 is the
            // player's own input slot and stays as it is.
            for (int i = 36; i <= 44; i++) {
                if (i != 37) container.setItem(i, gp);
            }
        }
    }

    /**
     * The arrows show one-based page numbers taken from the zero-based counter. For example, on
     * counter 2 (page 3) the left arrow reads "Seite 2" and the right reads "Seite 4". The right
     * arrow is labeled the same way whether or not a further page exists. The five inventory
     * counts are redone on every footer refresh, page turns included.
     */
    private void refreshFooter() {
        ItemStack fl = createPane(Items.STAINED_GLASS_PANE.gray(), "§8•");
        // The catalog pages with its own counter, so the footer follows whichever counter the
        // active tab uses.
        int effectivePage = (currentTab == Tab.ITEM_CATALOG) ? catalogPage : currentPage;

        ItemStack prev = new ItemStack(Items.ARROW);
        if (effectivePage > 0) {
            prev.set(DataComponents.CUSTOM_NAME, Component.literal("§e◀ Seite " + effectivePage));
        } else {
            prev.set(DataComponents.CUSTOM_NAME, Component.literal("§7◀ Erste Seite"));
        }
        container.setItem(45, prev);
        container.setItem(46, fl);
        container.setItem(47, fl);
        container.setItem(48, fl);

        int d = BankDataService.countItemInInventory(player, Items.DIAMOND);
        int e = BankDataService.countItemInInventory(player, Items.EMERALD);
        int iron = BankDataService.countItemInInventory(player, Items.IRON_INGOT);
        int gold = BankDataService.countItemInInventory(player, Items.GOLD_INGOT);
        int net = BankDataService.countItemInInventory(player, Items.NETHERITE_INGOT);

        ItemStack hubColl = new ItemStack(Items.DIAMOND);
        hubColl.set(DataComponents.CUSTOM_NAME, Component.literal("§b§l💎 Deine Wertmetalle"));
        hubColl.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§b" + d + "x Dia §8| §a" + e + "x Smaragd §8| §7" + iron + "x Eisen"),
                Component.literal("§6" + gold + "x Gold §8| §8" + net + "x Netherite")
        )));
        hubColl.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        container.setItem(49, hubColl);

        container.setItem(50, fl);
        container.setItem(51, fl);
        container.setItem(52, fl);

        ItemStack next = new ItemStack(Items.ARROW);
        next.set(DataComponents.CUSTOM_NAME, Component.literal("§eSeite " + (effectivePage + 2) + " ▶"));
        container.setItem(53, next);
    }

    /**
     * Sets only a custom name, no lore; it serves the filler panes and the gray hint panes.
     */
    private ItemStack createPane(Item type, String name) {
        ItemStack s = new ItemStack(type);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return s;
    }
}
