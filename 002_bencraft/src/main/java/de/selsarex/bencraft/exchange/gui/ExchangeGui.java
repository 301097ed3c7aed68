/*
 * Builds and keeps current a 54-slot chest view in which one player sells materials to the
 * exchange, buys catalog goods, browses and posts item-for-item listings, and checks their
 * account. open registers the view in ACTIVE_GUIS under the player's UUID, opens the menu and
 * draws every region. Later, the static refresh methods redraw registered views on the server
 * thread. Each refresh method rebuilds one slot region (0-8 header, 9-35 main area, 36-44 work
 * area around slot 37, 45-53 footer) from the ExchangeDataService and BankDataService singletons.
 * Navigation and input methods change the shared state (tab, page, category filter, price item and
 * amount), redraw what depends on it and push the container to the client through the menu.
 */
package de.selsarex.bencraft.exchange.gui;

import com.google.gson.JsonObject;

import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

/**
 * Hauptansicht des Boersen-Terminals.
 *
 * Tabs: ANKAUF | KATALOG | MARKT | INSERATE | GESUCHE | KONTO
 * Slots 0-8 = Kopfzeile | Slots 9-35 = Hauptbereich |
 * Slots 36-44 = Arbeitsbereich um Slot 37 | Slots 45-53 = Fusszeile
 */
public class ExchangeGui {

    /**
     * Picks the renderer that refreshMainArea runs and the branch that refreshWorkflow builds.
     * Only ANKAUF and MARKT get an interactive work area; the other tabs share one info tile in
     * slot 40. setTab resets the page to 0 whenever the tab changes.
     */
    public enum Tab {
        ANKAUF,
        KATALOG,
        MARKT,
        INSERATE,
        /** Community-Gesuche werden im Web-Terminal verwaltet, im Spiel nur Info */
        GESUCHE,
        /** Konto & Statistik als eigener Bereich */
        KONTO
    }

    /**
     * Holds one view per player UUID, and open replaces any earlier entry for the same player.
     * Iteration over a ConcurrentHashMap is weakly consistent, so the loops in refreshAllOpenGuis
     * and refreshIfOpen can run while open puts entries, without a
     * ConcurrentModificationException.
     */
    public static final Map<UUID, ExchangeGui> ACTIVE_GUIS = new ConcurrentHashMap<>();

    /** Schnellwahl fuer die geforderte Gegenleistung eines Inserats */
    private static final Item[] QUICK_CURRENCIES = {
            Items.DIAMOND, Items.IRON_INGOT, Items.EMERALD,
            Items.GOLD_INGOT, Items.NETHERITE_INGOT, Items.COPPER_INGOT,
            Items.LAPIS_LAZULI, Items.REDSTONE, Items.DIAMOND_BLOCK
    };

    /**
     * Formats the ledger timestamps in the KONTO tab as day.month. hour:minute, with no year. The
     * zone is required because an Instant has no calendar fields, and formatting one without
     * withZone would throw.
     */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("dd.MM. HH:mm")
                    .withZone(ZoneId.of("Europe/Berlin"));

    /**
     * The player this view belongs to. Inventory counts, name-based wallet and listing lookups,
     * and the forced client resync all go through it.
     */
    private final ServerPlayer player;
    /**
     * Six rows of nine slots that back the menu, and every render method writes directly into it.
     * Slot 37 is the one slot the render code never writes, because it holds the item the player
     * placed there for selling or listing.
     */
    private final SimpleContainer container = new SimpleContainer(54);
    /**
     * Stays null until the menu factory in open runs. Every push to the client checks for null, so
     * the render methods can fill the container before a menu exists.
     */
    private ExchangeScreenHandler menu;

    private Tab currentTab = Tab.ANKAUF;
    /**
     * Zero-based page index into the current tab's list, with 27 entries per page; the footer
     * shows it plus one. setTab and setCategoryFilter reset it to 0.
     */
    private int currentPage = 0;

    /**
     * Kategoriefilter fuer ANKAUF und KATALOG: "all", "bulk", "common",
     * "precious", "rare" oder "treasure". Der Filter wirkt einheitlich
     * auf Listen, Seitenzahl und Blaettern.
     */
    private String categoryFilter = "all";

    /** Geforderte Gegenleistung fuer ein neues Inserat */
    private Item selectedPriceItem = Items.DIAMOND;
    /**
     * Requested count of selectedPriceItem for a new listing. adjustPriceAmount never lets it drop
     * below 1.
     */
    private int priceAmount = 1;

    /** Inserate, aus denen MARKT oder INSERATE zuletzt gezeichnet wurde; der Index eines Klicks zaehlt darin. */
    private List<MarketListing> shownListings = List.of();

    /**
     * Only stores the player. The container starts empty and menu stays null until open wires the
     * menu and calls refreshAll.
     */
    public ExchangeGui(ServerPlayer player) {
        this.player = player;
    }

    // ===== Oeffnen / Aktualisieren ===================================

    public static void open(ServerPlayer player) {
        // Starts a background refresh of this player's exchange data. The view is drawn right away
        // from the data the service already holds, and redraws after that go through the static
        // refresh methods.
        ExchangeDataService.getInstance().refreshAsync(player.getScoreboardName());

        ExchangeGui gui = new ExchangeGui(player);
        // Registered before the menu opens, so the static refresh methods can reach this view from
        // the start.
        ACTIVE_GUIS.put(player.getUUID(), gui);

        // The factory builds the screen handler around this view's own container and stores it
        // with setMenu, which is what lets broadcastChanges reach the client afterwards. The title
        // uses section-sign formatting codes for colour and bold.
        player.openMenu(new SimpleMenuProvider(
                (containerId, playerInventory, p) -> {
                    ExchangeScreenHandler handler = new ExchangeScreenHandler(
                            gui, containerId, playerInventory, gui.getContainer());
                    gui.setMenu(handler);
                    return handler;
                },
                Component.literal("§8╔ §6§lBÖRSE & HANDEL §8╗")
        ));

        // Fills all four regions and pushes them. It runs after openMenu, so the menu created by
        // the factory receives this first full sync.
        gui.refreshAll();
    }

    /** Aktualisiert alle offenen Terminals (nach Backend-Refresh) */
    public static void refreshAllOpenGuis() {
        // Each redraw is passed to the server with execute, so container writes and packets happen
        // on the server thread rather than in the caller. A view whose player is null or not in a
        // ServerLevel is skipped.
        for (ExchangeGui gui : ACTIVE_GUIS.values()) {
            ServerPlayer p = gui.getPlayer();
            if (p != null && p.level() instanceof ServerLevel sl) {
                sl.getServer().execute(gui::refreshAll);
            }
        }
    }

    /** Aktualisiert nur das Terminal dieses Spielers */
    public static void refreshIfOpen(String mcName) {
        // A null name matches nothing and returns at once. Names compare case-insensitively with
        // the scoreboard name, so "Steve" and "steve" redraw the same view, and every matching
        // view is redrawn on the server thread.
        if (mcName == null) return;
        for (ExchangeGui gui : ACTIVE_GUIS.values()) {
            ServerPlayer p = gui.getPlayer();
            if (p != null && mcName.equalsIgnoreCase(p.getScoreboardName())
                    && p.level() instanceof ServerLevel sl) {
                sl.getServer().execute(gui::refreshAll);
            }
        }
    }

    public void setMenu(ExchangeScreenHandler menu) { this.menu = menu; }
    public ExchangeScreenHandler getMenu() { return menu; }
    public SimpleContainer getContainer() { return container; }
    public ServerPlayer getPlayer() { return player; }
    public Tab getCurrentTab() { return currentTab; }
    public int getCurrentPage() { return currentPage; }
    public Item getSelectedPriceItem() { return selectedPriceItem; }
    public int getPriceAmount() { return priceAmount; }
    /**
     * Returns the list last drawn by MARKT or INSERATE, not a fresh query. A click in slot 9+i on
     * page p refers to index p*27+i, so slot 12 on page 1 means index 30.
     */
    public List<MarketListing> getShownListings() { return shownListings; }

    // ===== Navigation =================================================

    public void setTab(Tab tab) {
        // A tab change always restarts at page 0, because the old page number could lie past the
        // end of the new tab's list. refreshAll then redraws every region, since the header
        // highlight, main area, work area and footer all depend on the tab.
        this.currentTab = tab;
        this.currentPage = 0;
        refreshAll();
    }

    public void prevPage() {
        // On page 0 nothing changes and nothing is pushed. Only the main area and the footer are
        // redrawn, because the header and the work area do not depend on the page.
        if (currentPage > 0) {
            currentPage--;
            refreshMainArea();
            refreshFooter();
            broadcastChanges();
        }
    }

    public void nextPage() {
        // The renderers stop at the end of their list, so a page past the last entry shows only
        // the divider background. The footer is redrawn as well, because its page labels change.
        currentPage++;
        refreshMainArea();
        refreshFooter();
        broadcastChanges();
    }

    public void adjustPriceAmount(int delta) {
        // Clamps at 1: with an amount of 3 and a delta of -5 the sum is -2 and the result is 1.
        // Only the work area shows the amount, so only it is redrawn, and the push skips the
        // forced full resync that broadcastChanges adds.
        priceAmount = Math.max(1, priceAmount + delta); // UI-Stepper: keine obere Grenze
        refreshWorkflow();
        if (menu != null) menu.broadcastChanges();
    }

    public void cyclePriceItem(int delta) {
        // Finds the position of the current item. An item that is not in QUICK_CURRENCIES leaves
        // the index at 0, so cycling continues from DIAMOND.
        int idx = 0;
        for (int i = 0; i < QUICK_CURRENCIES.length; i++) {
            if (QUICK_CURRENCIES[i] == selectedPriceItem) { idx = i; break; }
        }
        idx = (idx + delta) % QUICK_CURRENCIES.length;
        // Java's % keeps the sign of the left operand, so stepping back from 0 gives -1 % 9 = -1,
        // and adding the length turns it into 8, the last entry (DIAMOND_BLOCK). Stepping forward
        // from 8 gives 9 % 9 = 0, the first entry.
        if (idx < 0) idx += QUICK_CURRENCIES.length;
        selectedPriceItem = QUICK_CURRENCIES[idx];
        refreshWorkflow();
        if (menu != null) menu.broadcastChanges();
    }

    /** Slot 37 geaendert: Arbeitsbereich aktualisieren */
    public void onSlot37Changed() {
        // The preview, price info and the sell or publish button all read slot 37 when they are
        // drawn, so redrawing the work area is enough to show the new item.
        refreshWorkflow();
        if (menu != null) menu.broadcastChanges();
    }

    // ===== Rendering ==================================================

    public void refreshAll() {
        // Redraws the header first, then the main area, which also sets shownListings in MARKT and
        // INSERATE, then the work area and the footer. The single push at the end sends all four
        // regions together.
        refreshHeader();
        refreshMainArea();
        refreshWorkflow();
        refreshFooter();
        broadcastChanges();
    }

    public void broadcastChanges() {
        // Without a menu nothing is sent. The container still holds the new items, and they go out
        // with a later push once setMenu has run.
        if (menu != null) {
            menu.broadcastChanges();
            // Vollstaendigen Abgleich mit dem Client erzwingen
            menu.forceResyncAll(player);
        }
    }

    // ===== Darstellungs-Helfer =======================================

    private static ItemStack createPane(Item item, String name) {
        // Each call returns a new stack, so slots filled through separate calls never share a
        // stack object. The name is a literal component, so formatting codes in it take effect.
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    private static ItemStack dividerPane() {
        // The name is only the dark-gray formatting code with no text, so the pane shows no
        // readable title. Gray panes fill the header gaps and the empty main area.
        return createPane(Items.STAINED_GLASS_PANE.gray(), "§8");
    }

    private static ItemStack darkFrame() {
        // Black variant of the blank pane, used as the frame of the work area and as the footer
        // background.
        return createPane(Items.STAINED_GLASS_PANE.black(), "§8");
    }

    /** Marktstimmung aus dem Verhaeltnis von Lager zu Referenzbestand */
    private static String trendOf(int stock, int refStock) {
        // A reference stock of zero or less returns "unknown" before dividing, so no division by
        // zero can occur. Otherwise stock/refStock picks the mood: 150/100 = 1.5 is saturated,
        // 110/100 = 1.1 is depressed, 104/100 = 1.04 is normal and 50/100 = 0.5 is sought-after.
        // Every ratio above 0.5 and below 1.05 counts as normal.
        if (refStock <= 0) return "§7unbekannt";
        double ratio = (double) stock / refStock;
        if (ratio >= 1.5) return "§cgesättigt §8(Ankaufspreis gedrückt)";
        if (ratio >= 1.05) return "§egedrückt";
        if (ratio <= 0.5) return "§agesucht §8(Ankaufspreis hoch)";
        return "§anormal";
    }

    private static String tierLabel(String tier) {
        // A null tier becomes an empty string before the switch, because switching on a null
        // String throws. The five known tiers get coloured labels, and any other value is shown
        // after a gray code as it stands.
        return switch (tier == null ? "" : tier) {
            case "bulk" -> "§7Schüttgut";
            case "common" -> "§fHandelsware";
            case "precious" -> "§6Edelware";
            case "rare" -> "§5Seltenheit";
            case "treasure" -> "§dKatalogware";
            default -> "§7" + tier;
        };
    }

    /** Anzeigename fuer einen Kategoriefilter */
    static String filterLabel(String filter) {
        // Null and every unknown value fall through to the all-goods label, so an unrecognised
        // filter reads like no filter. The footer filter buttons take their names from here.
        return switch (filter == null ? "all" : filter) {
            case "bulk" -> "Schüttgut";
            case "common" -> "Handelsware";
            case "precious" -> "Edelware";
            case "rare" -> "Selten";
            case "treasure" -> "Katalogware";
            default -> "Alle Güter";
        };
    }

    /** BC-Betrag aus einem Quote, sonst aus dem Ersatzwert */
    private String betrag(Double quoted, double fallback) {
        // Prefers the backend quote for the exact amount. Without a quote, the caller's estimate
        // is formatted instead, for example the unit price times 8 for the 8-piece line.
        if (quoted != null) {
            return ExchangeDataService.formatCredits(quoted);
        }
        return ExchangeDataService.formatCredits(fallback);
    }

    /** Eigene aktive Spieler-Inserate (zum Zurueckziehen) */
    private java.util.List<MarketListing> myListings() {
        // Keeps the bank's active listings whose seller name matches this player's scoreboard
        // name, ignoring case; listings without a seller name are skipped. The result keeps the
        // bank list's order, and the INSERATE pages, the click lookup and the page count all use
        // it.
        java.util.List<MarketListing> mine = new java.util.ArrayList<>();
        String mcName = player.getScoreboardName();
        for (MarketListing listing : BankDataService.getInstance().getActiveListings()) {
            if (listing.sellerMcName != null
                    && listing.sellerMcName.equalsIgnoreCase(mcName)) {
                mine.add(listing);
            }
        }
        return mine;
    }

    /**
     * Ankaufsliste des Terminals: Items aus dem Inventar plus alle
     * uebrigen ankaufbaren Preiseintraege, sortiert nach Bestand beim
     * Spieler und danach nach Ankaufspreis.
     */
    private java.util.List<JsonObject> sortedSellEntries() {
        // Builds the sell list in two passes into an id-keyed LinkedHashMap: first every item id
        // found in the inventory, then every other sellable price entry. putIfAbsent in the second
        // pass keeps the inventory version of an id, so each id appears once.
        ExchangeDataService ds = ExchangeDataService.getInstance();
        java.util.Map<String, JsonObject> byId = new java.util.LinkedHashMap<>();

        // Items aus dem Inventar; fehlende Preise als Platzhalter
        for (String id : inventoryIds()) {
            JsonObject entry = ds.getPrice(id);
            // An inventory item with no cached price gets a placeholder with zero stock and zero
            // prices, and requestPrice asks the backend for the real entry. Until that entry is
            // cached, the row shows a price of 0.
            if (entry == null) {
                entry = new JsonObject();
                entry.addProperty("id", id);
                entry.addProperty("name", displayName(id));
                entry.addProperty("sellable", ds.isSellable(id));
                entry.addProperty("buyable", ds.isBuyable(id));
                entry.addProperty("stock", 0);
                entry.addProperty("sellPrice", 0.0);
                entry.addProperty("buyPrice", 0.0);
                ds.requestPrice(id); // Preis beim Backend nachfordern
            }
            // Nicht ankaufbare Eintraege ausblenden
            if (entry.has("sellable") && !entry.get("sellable").getAsBoolean()) {
                continue;
            }
            // An entry with no "sellable" field is kept here. The second pass below skips price
            // entries that lack that field.
            byId.put(id, entry);
        }

        // Alle uebrigen ankaufbaren Preiseintraege ergaenzen
        for (JsonObject p : ds.getAllPrices()) {
            // Skips entries whose "sellable" field is missing or false, and entries without a
            // usable id, because the id is the map key.
            if (!p.has("sellable") || !p.get("sellable").getAsBoolean()) continue;
            String id = p.has("id") ? p.get("id").getAsString() : "";
            if (id.isBlank()) continue;
            byId.putIfAbsent(id, p);
        }

        java.util.List<JsonObject> sorted = new java.util.ArrayList<>(byId.values());
        // Sorts by pieces held, most first, then by sell price, highest first; both keys are
        // negated to get descending order. For example, 10 held at 2.0 comes before 10 held at
        // 1.5, and both come before 0 held at 9.0. List.sort is stable, so full ties keep the
        // map's insertion order. Each comparison counts the inventory again through heldCount.
        sorted.sort(java.util.Comparator
                .<JsonObject>comparingInt(e -> -heldCount(e.has("id") ? e.get("id").getAsString() : ""))
                .thenComparingDouble(e -> -(e.has("sellPrice") ? e.get("sellPrice").getAsDouble() : 0.0)));
        return sorted;
    }

    /** Vollstaendige IDs aller Items im Spielerinventar */
    private java.util.Set<String> inventoryIds() {
        // A null player yields an empty set. Empty stacks, blank ids and "air" are skipped, and
        // the remaining ids go through fullId before they are collected. The LinkedHashSet drops
        // repeats from several stacks of one item and keeps the order in which each item first
        // appears by inventory slot.
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        if (player == null) {
            return ids;
        }
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            String itemId = ExchangeDataService.itemIdOf(stack);
            if (!itemId.isBlank() && !"air".equals(itemId)) {
                ids.add(ExchangeDataService.fullId(itemId));
            }
        }
        return ids;
    }

    /**
     * Falls back to the raw id when itemOf finds no item; otherwise it uses the item's default
     * hover name.
     */
    private String displayName(String fullId) {
        net.minecraft.world.item.Item item = ExchangeDataService.itemOf(fullId);
        return item == null ? fullId : new ItemStack(item).getHoverName().getString();
    }

    /** Aktueller Kategoriefilter ("all", "bulk", "common", ...) */
    public String getCategoryFilter() {
        return categoryFilter;
    }

    /** Setzt den Kategoriefilter und springt zurueck auf Seite 1 */
    public void setCategoryFilter(String filter) {
        // Null or blank becomes "all". The page is reset because the filtered list may be shorter,
        // but nothing is redrawn here: the caller must redraw for the new filter to show.
        this.categoryFilter = filter == null || filter.isBlank() ? "all" : filter;
        this.currentPage = 0;
    }

    /** Prueft, ob ein Preiseintrag zum aktuellen Kategoriefilter passt */
    private boolean matchesCategory(JsonObject p) {
        // A null filter or "all" matches everything. An entry without a tier counts as "common"
        // here, and the tier must equal the filter string exactly, including case.
        if (categoryFilter == null || categoryFilter.equals("all")) {
            return true;
        }
        String tier = p.has("tier") ? p.get("tier").getAsString() : "common";
        return tier.equals(categoryFilter);
    }

    /** Sichtbare Verkaufseintraege nach Kategoriefilter */
    public java.util.List<JsonObject> visibleSellEntries() {
        // Runs the full sort on every call, then keeps the entries that match the filter and
        // resolve to a displayable item. Paging, the footer entry count and visiblePageCount all
        // call it, so they see the same list as long as the data does not change between calls.
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject e : sortedSellEntries()) {
            if (matchesCategory(e) && hasRealItem(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Sichtbare Katalogeintraege nach Kategoriefilter */
    public java.util.List<JsonObject> visibleCatalogEntries() {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        // Applies the same two checks to the catalog, in the order getCatalog returns it. No
        // sorting takes place.
        for (JsonObject e : ExchangeDataService.getInstance().getCatalog()) {
            if (matchesCategory(e) && hasRealItem(e)) {
                out.add(e);
            }
        }
        return out;
    }

    /** Filtert Eintraege ohne darstellbares Item aus */
    private static boolean hasRealItem(JsonObject e) {
        // A null entry, or one without an id, is looked up with an empty id. An entry counts as
        // real unless its item is air, a barrier or a structure void, which keeps such entries out
        // of the lists and the page counts.
        net.minecraft.world.item.Item item = ExchangeDataService.itemOf(e != null && e.has("id") ? e.get("id").getAsString() : "");
        return item != net.minecraft.world.item.Items.AIR
                && item != net.minecraft.world.item.Items.BARRIER
                && item != net.minecraft.world.item.Items.STRUCTURE_VOID;
    }

    /** Anzahl Seiten der aktuellen gefilterten Ansicht (mind. 1) */
    public int visiblePageCount() {
        // Divides the current tab's entry count by 27 and rounds up, with a minimum of one page: 0
        // entries give 1 page, 27 give 1 and 28 give 2. MARKT counts all active listings without
        // any filter, while GESUCHE and KONTO always report 1.
        int entries = switch (currentTab) {
            case ANKAUF -> visibleSellEntries().size();
            case KATALOG -> visibleCatalogEntries().size();
            case MARKT -> BankDataService.getInstance().getActiveListings().size();
            case INSERATE -> myListings().size();
            default -> 0;
        };
        return Math.max(1, (int) Math.ceil(entries / 27.0));
    }

    /** Wie viele Stueck des Items der Spieler im Inventar traegt */
    private int heldCount(String vanillaId) {
        // Null or blank ids count as 0. Otherwise the id is resolved to an Item, and the counts of
        // all matching stacks across the whole inventory are added up, so stacks of 64 and 12 give
        // 76. Names, enchantments and other components are not compared.
        if (vanillaId == null || vanillaId.isBlank()) {
            return 0;
        }
        net.minecraft.world.item.Item target =
                ExchangeDataService.itemOf(vanillaId);
        int count = 0;
        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == target) {
                count += stack.getCount();
            }
        }
        return count;
    }

    // ===== Slots 0-8: Header =========================================

    private void refreshHeader() {
        // Rebuilds slots 0-8 on every call: the terminal button in 0, dividers in 1 and 8, the
        // sell and buy tab buttons in 2 and 3, spacers in 4 and 5, and the GESUCHE and KONTO
        // buttons in 6 and 7. The header has no button for MARKT or INSERATE.
        ExchangeDataService ds = ExchangeDataService.getInstance();
        ItemStack divider = dividerPane();

        ItemStack terminal = new ItemStack(Items.EMERALD);
        terminal.set(DataComponents.CUSTOM_NAME,
                Component.literal("§a§l⚡ Web-Terminal"));
        terminal.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Status: " + (ds.isBackendOnline()
                        ? "§aOnline-Sync" : "§cOffline")),
                Component.literal("§7Datei: §fexchange.json (Portal-Backend)"),
                Component.literal("§eKlick: Link im Chat öffnen")
        )));
        // The glint always marks the terminal button; on the tab buttons below it marks only the
        // active tab.
        terminal.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        container.setItem(0, terminal);

        container.setItem(1, divider);
        container.setItem(8, divider);

        // Counts sellable price entries for the sell button's lore. This is the same rule as the
        // second pass of sortedSellEntries, but it ignores the category filter and inventory-only
        // items.
        long tradeCount = ds.getAllPrices().stream()
                .filter(p -> p.has("sellable") && p.get("sellable").getAsBoolean())
                .count();

        // === Verkaufen ===
        ItemStack sellBtn = new ItemStack(Items.HOPPER);
        // The active state shows both in the name and as a glint; the buy, GESUCHE and KONTO
        // buttons below follow the same pattern.
        boolean sellActive = currentTab == Tab.ANKAUF;
        sellBtn.set(DataComponents.CUSTOM_NAME, Component.literal(
                sellActive ? "§6§l▶ VERKAUFEN §a[Aktiv]" : "§7Verkaufen"));
        sellBtn.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Material an die Börse verkaufen"),
                Component.literal("§7Auszahlung in §b" + ds.getCurrency()),
                Component.literal(""),
                Component.literal("§e" + tradeCount + " ankaufbare Materialien"),
                Component.literal("§8Klick: Liste der Ankaufspreise")
        )));
        if (sellActive) {
            sellBtn.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        container.setItem(2, sellBtn);

        // === Kaufen ===
        ItemStack buyBtn = new ItemStack(Items.EMERALD);
        boolean buyActive = currentTab == Tab.KATALOG;
        buyBtn.set(DataComponents.CUSTOM_NAME, Component.literal(
                buyActive ? "§a§l▶ KAUFEN §a[Aktiv]" : "§7Kaufen"));
        buyBtn.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Ware gegen Credits kaufen"),
                Component.literal("§7Alles im Sortiment: §a" + ds.getCatalog().size() + " Güter"),
                Component.literal(""),
                Component.literal("§8Links-/Rechts-/Shift-Klick"),
                Component.literal("§8wählt die Menge – Preis steht dabei.")
        )));
        if (buyActive) {
            buyBtn.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        container.setItem(3, buyBtn);

        ItemStack spacer = createPane(Items.STAINED_GLASS_PANE.gray(), "§8•");
        container.setItem(4, spacer);
        container.setItem(5, spacer);

        // === Meine Gesuche (Community-Orders) ===
        ItemStack ordersBtn = new ItemStack(Items.BOOK);
        boolean ordersActive = currentTab == Tab.GESUCHE;
        ordersBtn.set(DataComponents.CUSTOM_NAME, Component.literal(
                ordersActive ? "§d§l▶ MEINE GESUCHE §a[Aktiv]" : "§7Meine Gesuche"));
        ordersBtn.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Kaufaufträge der Community"),
                Component.literal("§8(über das Web-Terminal verwaltbar)")
        )));
        if (ordersActive) {
            ordersBtn.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        container.setItem(6, ordersBtn);

        // === Konto & Statistik ===
        ItemStack accountBtn = new ItemStack(Items.PAPER);
        boolean accountActive = currentTab == Tab.KONTO;
        accountBtn.set(DataComponents.CUSTOM_NAME, Component.literal(
                accountActive ? "§f§l▶ KONTO & STATISTIK §a[Aktiv]"
                        : "§7Konto & Statistik"));
        accountBtn.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Guthaben, Tageslimits & Historie"),
                Component.literal("§b" + ownWalletText())
        )));
        if (accountActive) {
            accountBtn.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        }
        container.setItem(7, accountBtn);
    }

    // ===== Slots 9-35: Hauptbereich ==================================

    private void refreshMainArea() {
        // Every main slot first gets a fresh divider, so items from the previous tab or page are
        // overwritten whenever the new content fills fewer than 27 slots.
        for (int i = 9; i <= 35; i++) {
            container.setItem(i, dividerPane());
        }

        switch (currentTab) {
            case ANKAUF -> renderSellList();
            case KATALOG -> renderCatalog();
            case MARKT -> renderMarketListings();
            case INSERATE -> renderMyListings();
            case GESUCHE -> renderOrdersInfo();
            case KONTO -> renderAccount();
            default -> { }
        }
    }

    /** ANKAUF-Tab: Verkaufspreise, sortiert nach Spielerbestand */
    private void renderSellList() {
        ExchangeDataService ds = ExchangeDataService.getInstance();
        java.util.List<JsonObject> prices = visibleSellEntries();
        // Page p shows entries p*27 to p*27+26 in slots 9 to 35, so page 2 starts at entry 54. The
        // loop stops at the end of the list and leaves the remaining slots as dividers.
        int start = currentPage * 27;

        for (int i = 0; i < 27; i++) {
            int idx = start + i;
            if (idx >= prices.size()) {
                break;
            }
            JsonObject entry = prices.get(idx);
            String itemId = entry.has("id") ? entry.get("id").getAsString() : "";
            net.minecraft.world.item.Item item =
                ExchangeDataService.itemOf(itemId);
            ItemStack stack = new ItemStack(item);
            int held = heldCount(itemId);

            // A missing tier counts as "bulk" here, both for the label and for the quota lookup.
            String tier = entry.has("tier")
                    ? entry.get("tier").getAsString() : "bulk";
            double sellPrice = entry.has("sellPrice")
                    ? entry.get("sellPrice").getAsDouble() : 0;
            int stock = entry.has("stock") ? entry.get("stock").getAsInt() : 0;
            int refStock = entry.has("refStock")
                    ? entry.get("refStock").getAsInt() : 0;
            // The quota is looked up per tier, and -1 marks missing quota data.
            JsonObject quota = ds.getQuota(tier);
            int remaining = quota != null && quota.has("remaining")
                    ? quota.get("remaining").getAsInt() : -1;

            stack.set(DataComponents.CUSTOM_NAME, Component.literal(
                "§f" + stack.getHoverName().getString()));

            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Component.literal("§7Ankaufspreis: §a"
                + ExchangeDataService.formatCredits(sellPrice) + "§7/Stück"));
            lore.add(Component.literal("§7Bestand bei dir: §f" + held + " Stück"));
            // Lagerbestand mit Marktstimmung aus stock/refStock
            lore.add(Component.literal("§7Börsen-Lager: §f" + stock
                + "§7 / " + refStock + " §8(" + trendOf(stock, refStock) + "§8)"));
            // A remaining count of 0 is still shown; only the -1 marker hides the daily-limit
            // line.
            if (remaining >= 0) {
                lore.add(Component.literal("§7Tageslimit: §f" + remaining
                        + " Stück §8frei"));
            }
            lore.add(Component.literal("§8" + tierLabel(tier)));
            lore.add(Component.literal("§8─────────────"));
            lore.add(Component.literal("§eLinksklick: 64 Stück in Slot 37 legen"));
            lore.add(Component.literal("§eRechtsklick: verbliebenes Tageslimit einlegen"));
            if (held <= 0) {
                lore.add(Component.literal("§8(kein Bestand im Inventar)"));
            }
            stack.set(DataComponents.LORE, new ItemLore(lore));
            container.setItem(9 + i, stack);
        }

        // The barrier in slot 22, the centre of the main area, appears whenever the filtered list
        // is empty, which includes a filter that matches nothing.
        if (prices.isEmpty()) {
            ItemStack empty = new ItemStack(Items.BARRIER);
            empty.set(DataComponents.CUSTOM_NAME, Component.literal("§7Keine Preisdaten"));
            empty.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§cDie Börse ist gerade nicht erreichbar."),
                    Component.literal("§7Backend: §f" +
                            BankDataService.getInstance().getBackendUrl())
            )));
            container.setItem(22, empty);
        }
    }

    /** KATALOG-Tab: Shopping-Liste mit Kaufoptionen */
    private void renderCatalog() {
        ExchangeDataService ds = ExchangeDataService.getInstance();
        java.util.List<JsonObject> catalog = visibleCatalogEntries();
        // Uses the same paging as the sell list: page p starts at entry p*27, and slots past the
        // end stay dividers.
        int start = currentPage * 27;

        for (int i = 0; i < 27; i++) {
            int idx = start + i;
            if (idx >= catalog.size()) {
                break;
            }
            JsonObject entry = catalog.get(idx);
            String itemId = entry.has("id") ? entry.get("id").getAsString() : "";
            net.minecraft.world.item.Item item =
                ExchangeDataService.itemOf(itemId);

            ItemStack stack = new ItemStack(item);
            double buyPrice = entry.has("buyPrice")
                    ? entry.get("buyPrice").getAsDouble() : 0;
            int stock = entry.has("stock")
                    ? entry.get("stock").getAsInt() : 0;
            int refStock = entry.has("refStock")
                    ? entry.get("refStock").getAsInt() : 0;
            String tier = entry.has("tier")
                    ? entry.get("tier").getAsString() : "treasure";
            // Compares the balance with the price of a single piece only, so an item can count as
            // affordable even when the 8-, 16- or 64-piece options cost more than the balance.
            boolean canAfford = ownBalance() >= buyPrice;

            // A sold-out entry gets a dark-gray name, and its lore replaces the buy options with a
            // notice.
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(
                    (stock > 0 ? "§f" : "§8") + stack.getHoverName().getString()));

            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Component.literal("§7Kaufpreis: §e"
                + ExchangeDataService.formatCredits(buyPrice)
                + "§7/Stück §8(für 1 Stück)"));
            double sellRef = entry.has("sellPrice")
                    ? entry.get("sellPrice").getAsDouble() : 0;
            if (sellRef > 0) {
                lore.add(Component.literal("§7Rückverkauf an die Börse: §a"
                    + ExchangeDataService.formatCredits(sellRef) + "§7/Stück"));
            }
            String stockInfo = stock > 0 ? "§a" + stock + " Stück" : "§causverkauft";
            lore.add(Component.literal("§7Börsen-Lager: "
                + stockInfo
                + " §8/ " + refStock));
            lore.add(Component.literal("§8" + tierLabel(tier)));
            lore.add(Component.literal("§8─────────────"));

            if (stock <= 0) {
                lore.add(Component.literal("§cZurzeit nicht verfügbar – Nachschub läuft langsam auf."));
            } else {
                // Gestaffelte Quotes vom Backend; fehlt einer, wird die
                // Stufe aus dem Stueckpreis geschaetzt (≈).
                Double q1 = ds.getQuoteCost(itemId, 1);
                // The exact arrow appears only when all four quotes exist. If any one is missing,
                // the whole block is marked with ≈, although lines that have a quote still show
                // it. The fallbacks scale the unit price, so at 2.5 per piece the 16-piece line
                // shows 40.
                Double q8 = ds.getQuoteCost(itemId, 8);
                Double q16 = ds.getQuoteCost(itemId, 16);
                Double q64 = ds.getQuoteCost(itemId, 64);
                boolean real = q1 != null && q8 != null && q16 != null && q64 != null;
                String sym = real ? "§8→ §e" : "§8≈ §e";
                lore.add(Component.literal("§a§lKAUFEN"));
                lore.add(Component.literal("§fLinksklick §81 Stück " + sym + betrag(q1, buyPrice)));
                lore.add(Component.literal("§fRechtsklick §88 Stück " + sym + betrag(q8, buyPrice * 8)));
                lore.add(Component.literal("§fShift+Linksklick §816 Stück " + sym + betrag(q16, buyPrice * 16)));
                lore.add(Component.literal("§fShift+Rechtsklick §864 Stück " + sym + betrag(q64, buyPrice * 64)));
                if (!canAfford) {
                    lore.add(Component.literal(""));
                    lore.add(Component.literal("§cZu wenig Credits (Guthaben: " + ownWalletText() + ")"));
                }
            }

            stack.set(DataComponents.LORE, new ItemLore(lore));

            // The glint marks only entries that are in stock and affordable by the one-piece rule
            // above.
            if (stock > 0 && canAfford) {
                stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            }
            container.setItem(9 + i, stack);
        }

        // Shown whenever the filtered catalog is empty, which includes a category filter that
        // matches no catalog entry.
        if (catalog.isEmpty()) {
            ItemStack empty = new ItemStack(Items.BARRIER);
            empty.set(DataComponents.CUSTOM_NAME,
                    Component.literal("§7Katalog nicht verfügbar"));
            empty.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§cKeine Verbindung zum Börsen-Backend.")
            )));
            container.setItem(22, empty);
        }
    }

    /** MARKT-Tab: Aktive Inserate */
    private void renderMarketListings() {
        BankDataService bank = BankDataService.getInstance();
        java.util.List<MarketListing> listings = bank.getActiveListings();
        // Stores the unfiltered list this page is drawn from, so a later click index resolves
        // against the same entries. An empty market leaves the main area as plain dividers,
        // because this tab draws no placeholder.
        shownListings = listings;
        int start = currentPage * 27;
        String selfName = player.getScoreboardName();

        for (int i = 0; i < 27; i++) {
            int idx = start + i;
            if (idx >= listings.size()) {
                break;
            }
            MarketListing listing = listings.get(idx);
            ItemStack stack = BankDataService.createStackFromListing(listing);
            // Own listings are found by a case-insensitive name match. They show "du" as the
            // seller and a withdraw hint instead of a buy hint.
            boolean own = listing.sellerMcName != null
                    && listing.sellerMcName.equalsIgnoreCase(selfName);

            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Component.literal("§7Menge: §f" + listing.amount + "x"));
            lore.add(Component.literal("§7Preis: §e" + listing.priceAmount
                + "x " + listing.priceItemName));
            lore.add(Component.literal("§7Verkäufer: §f" +
                (own ? "du" : listing.sellerMcName)));
            lore.add(Component.literal("§8Reiner Spielerhandel – keine Credits im Umlauf."));
            lore.add(Component.literal("§8─────────────"));
            if (own) {
                lore.add(Component.literal("§eKlick: Angebot zurückziehen (geht in den Tresor)"));
            } else {
                lore.add(Component.literal("§eKlick: Kaufen (Bezahlung aus dem Inventar)"));
            }
            stack.set(DataComponents.LORE, new ItemLore(lore));
            container.setItem(9 + i, stack);
        }
    }

    /** INSERATE-Tab: Eigene Inserate (Klick zieht zurueck) */
    private void renderMyListings() {
        java.util.List<MarketListing> mine = myListings();
        // Stores the player's own listings as the click list, so a click index in this tab refers
        // to the player's own listings, not to the whole market.
        shownListings = mine;
        int start = currentPage * 27;

        for (int i = 0; i < 27; i++) {
            int idx = start + i;
            if (idx >= mine.size()) {
                break;
            }
            MarketListing listing = mine.get(idx);
            ItemStack stack = BankDataService.createStackFromListing(listing);
            // createdAt is shown as stored, or as "?" when it is missing.
            stack.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Menge: §f" + listing.amount + "x"),
                Component.literal("§7Forderung: §e" + listing.priceAmount
                    + "x " + listing.priceItemName),
                Component.literal("§8Seit: §7" + (listing.createdAt == null
                    ? "?" : listing.createdAt)),
                Component.literal("§8─────────────"),
                Component.literal("§eKlick: Angebot zurückziehen (geht in den Tresor)")
            )));
            container.setItem(9 + i, stack);
        }

        // The placeholder in slot 22 explains how to create a listing, since an empty list would
        // otherwise show only dividers.
        if (mine.isEmpty()) {
            ItemStack empty = new ItemStack(Items.WRITTEN_BOOK);
            empty.set(DataComponents.CUSTOM_NAME,
                    Component.literal("§7Keine eigenen Inserate"));
            empty.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Lege in Slot 37 eine Ware und stelle"),
                Component.literal("§7unten eine Forderung ein (Schritt 2).")
            )));
            container.setItem(22, empty);
        }
    }

    /** GESUCHE-Tab: Verweis auf das Web-Terminal */
    private void renderOrdersInfo() {
        // Sets only slot 22; the rest of the main area stays as the dividers laid down by
        // refreshMainArea.
        ItemStack info = new ItemStack(Items.BOOK);
        info.set(DataComponents.CUSTOM_NAME,
                Component.literal("§d§lKaufaufträge (Gesuche)"));
        info.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Spieler können im Web-Terminal Gesuche"),
                Component.literal("§7einstellen: \"Ich zahle X für Y\"."),
                Component.literal(""),
                Component.literal("§7Die Abwicklung läuft weiterhin als"),
                Component.literal("§7Item-zu-Item-Tausch unter Spielern."),
                Component.literal(""),
                Component.literal("§eÖffnen: §fplay.boerse.example/market")
        )));
        info.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        container.setItem(22, info);
    }

    /** Eigenes Guthaben als lesbare Zeile */
    private String ownWalletText() {
        return ExchangeDataService.getInstance().walletLine(player.getScoreboardName());
    }

    /** Eigenes Guthaben als Zahl */
    private double ownBalance() {
        // A numeric balance for this player, which the catalog compares with a single piece's
        // price to decide affordability.
        return ExchangeDataService.getInstance().getBalanceOf(player.getScoreboardName());
    }

    /**
     * Looks up one wallet figure by key for this player; renderAccount asks for "earned" and
     * "spent".
     */
    private String ownWalletText(String key) {
        return ExchangeDataService.getInstance()
                .walletText(player.getScoreboardName(), key);
    }

    /** KONTO-Tab: Guthaben, Tageslimits, Statistik und Historie */
    private void renderAccount() {
        ExchangeDataService ds = ExchangeDataService.getInstance();
        // Fills the main area from slot 9 onward: the wallet in 9, the five tier quota tiles in 10
        // to 14, the backend status in 15, and then ledger entries from 16 up to slot 35, so at
        // most 20 ledger entries appear.
        int slot = 9;

        // Zeile 1: Guthaben (mit getrennten Statistiken)
        ItemStack wallet = new ItemStack(Items.NETHER_STAR);
        wallet.set(DataComponents.CUSTOM_NAME,
                Component.literal("§b§l✦ " + ownWalletText()));
        wallet.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Meta-Währung der Bencraft-Börse"),
                Component.literal("§7Verdient: §a" + ownWalletText("earned")),
                Component.literal("§7Ausgegeben: §c" + ownWalletText("spent")),
                Component.literal(""),
                Component.literal("§7Credits entstehen ausschließlich durch"),
                Component.literal("§7Materialverkauf an die Börse.")
        )));
        wallet.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        container.setItem(slot++, wallet);

        // Zeile 1: Tageslimits als Kacheln nach Tier
        Item[] tierIcons = {Items.COBBLESTONE, Items.IRON_INGOT,
                Items.DIAMOND, Items.NETHERITE_SCRAP, Items.ELYTRA};
        // tierIcons and tiers are paired by index, so both arrays must keep the same length and
        // order.
        String[] tiers = {"bulk", "common", "precious", "rare", "treasure"};
        for (int t = 0; t < tiers.length; t++) {
            JsonObject quota = ds.getQuota(tiers[t]);
            ItemStack stack = new ItemStack(tierIcons[t]);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(
                    tierLabel(tiers[t]) + " §8(Tageslimit)"));
            java.util.List<Component> lore = new java.util.ArrayList<>();
            if (quota == null) {
                lore.add(Component.literal("§7keine Daten"));
            } else {
                // Missing quota fields read as 0 instead of failing. A tier with no quota object
                // at all shows "no data".
                int limit = quota.has("limit") ? quota.get("limit").getAsInt() : 0;
                int used = quota.has("used") ? quota.get("used").getAsInt() : 0;
                int remaining = quota.has("remaining") ? quota.get("remaining").getAsInt() : 0;
                lore.add(Component.literal("§7Limit: §f" + limit + " Stück / 24h"));
                lore.add(Component.literal("§7Verkauft: §f" + used + " Stück"));
                lore.add(Component.literal("§7Verfügbar: §a" + remaining + " Stück"));
                lore.add(Component.literal("§8Je Knapper das Limit, desto geringer"));
                lore.add(Component.literal("§8der Stückpreis (anti-Grind)."));
            }
            stack.set(DataComponents.LORE, new ItemLore(lore));
            container.setItem(slot++, stack);
        }

        // Backend-Status als Kachel
        ItemStack backend = new ItemStack(ds.isBackendOnline()
                ? Items.REDSTONE_TORCH : Items.LEVER);
        backend.set(DataComponents.CUSTOM_NAME, Component.literal(
                ds.isBackendOnline() ? "§a§lBörse erreichbar" : "§c§lBörse offline"));
        // Age in whole seconds since the last sync. When the last-sync time is 0 the line shows
        // "never" instead of this value.
        long ageSec = (System.currentTimeMillis() - ds.getLastSyncAt()) / 1000;
        backend.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Backend: §f" + BankDataService.getInstance().getBackendUrl()),
                Component.literal("§7Letzte Synchronisation: §f" +
                        (ds.getLastSyncAt() == 0 ? "nie" : ageSec + "s alt")),
                Component.literal("§7Offene Orders: §f" + ds.getPendingCount()),
                Component.literal(""),
                Component.literal("§7Bank und Börse sind getrennte Systeme:"),
                Component.literal("§8Tresor = Block Bankautomat"),
                Component.literal("§8Handel = Block Börsen-Terminal")
        )));
        container.setItem(slot++, backend);

        // Rest: Eigene Börsen-Historie als zeitlicher Kontoauszug
        for (JsonObject entry : ds.getMyLedger()) {
            // The check runs before each entry, so ledger entries beyond slot 35 are dropped
            // instead of being written into the work area.
            if (slot > 35) {
                break;
            }
            String vanillaId = entry.has("item") ? entry.get("item").getAsString() : "";
            String kind = entry.has("kind") ? entry.get("kind").getAsString() : "";
            int count = entry.has("count") ? entry.get("count").getAsInt() : 0;
            double credits = entry.has("credits") ? entry.get("credits").getAsDouble() : 0;

            ItemStack stack = new ItemStack(ExchangeDataService.itemOf(vanillaId));
            // Any kind other than "sell" is shown as a purchase with a minus sign.
            boolean isSell = "sell".equals(kind);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(
                    (isSell ? "§a+ " : "§c- ") + ExchangeDataService.formatCredits(credits)));

            java.util.List<Component> lore = new java.util.ArrayList<>();
            lore.add(Component.literal("§7" + (isSell ? "Verkauf" : "Kauf") + ": "
                    + "§f" + count + "x " + vanillaId));
            String ts = entry.has("ts") ? entry.get("ts").getAsString() : "";
            // ts must be an ISO-8601 instant that Instant.parse accepts, such as one ending in Z.
            // Anything else, including an empty string, makes parse throw, and the raw value is
            // shown instead.
            try {
                lore.add(Component.literal("§8"
                        + TIME_FORMAT.format(Instant.parse(ts)) + " Uhr"));
            } catch (Exception e) {
                lore.add(Component.literal("§8" + ts));
            }
            stack.set(DataComponents.LORE, new ItemLore(lore));
            container.setItem(slot++, stack);
        }
    }

    // ===== Slots 36-44: Arbeitsbereich um Slot 37 ====================

    /** Aktualisiert den Arbeitsbereich um Slot 37 herum */
    private void refreshWorkflow() {
        ExchangeDataService ds = ExchangeDataService.getInstance();
        // Redraws slots 36 and 38-44 for the current tab and never writes slot 37, which holds the
        // player's item. The stack is read once here, and every preview below works from its item
        // and count.
        ItemStack slot37 = container.getItem(37);
        ItemStack dark = darkFrame();

        if (currentTab == Tab.ANKAUF) {
            // --- Ware in Slot 37 → Preis sehen → verkaufen ---
            container.setItem(36, dark);
            container.setItem(44, dark);

            // Schritt 1: Hinweis auf Slot 37
            ItemStack hint = createPane(Items.STAINED_GLASS_PANE.gray(),
                    "§e▶ §7Ware in Slot 37 legen");
            container.setItem(38, hint);

            // Tageslimits je Tier
            JsonObject quota = null;
            // The tier of the item in slot 37 selects the quota shown later in the price info. It
            // stays null while the slot is empty.
            if (!slot37.isEmpty()) {
                quota = ds.getQuota(ds.getTier(ExchangeDataService.itemIdOf(slot37)));
            }
            ItemStack quotaItem = new ItemStack(Items.CLOCK);
            quotaItem.set(DataComponents.CUSTOM_NAME, Component.literal("§e§lTageslimits"));
            java.util.List<Component> quotaLore = new java.util.ArrayList<>();
            for (String tier : new String[]{"bulk", "common", "precious", "rare"}) {
                // Lists four tiers, without "treasure". Each line shows remaining over limit, or
                // "?" when no quota object is known for that tier.
                JsonObject q = ds.getQuota(tier);
                quotaLore.add(Component.literal("§8- " + tierLabel(tier) + "§7: §f"
                        + (q == null ? "?" : (q.get("remaining").getAsInt() + " / "
                        + q.get("limit").getAsInt())) + " Stück frei"));
            }
            quotaLore.add(Component.literal("§8Limits gelten rollierend über 24h."));

            // Spieler-individuelle Verdienstgrenze in BC
            JsonObject pCap = ds.getCreditQuota();
            // The earnings cap appears only when a positive limit exists, and missing "used" or
            // "remaining" values count as 0.
            if (pCap != null && pCap.has("limit") && pCap.get("limit").getAsDouble() > 0) {
                double used = pCap.has("used") ? pCap.get("used").getAsDouble() : 0;
                double lim = pCap.get("limit").getAsDouble();
                double rem = pCap.has("remaining") ? pCap.get("remaining").getAsDouble() : 0;
                quotaLore.add(Component.literal(""));
                quotaLore.add(Component.literal("§6§lVerdienstgrenze"));
                quotaLore.add(Component.literal("§7Heute verdient: §e"
                        + ExchangeDataService.formatCredits(used) + " §8/ §7"
                        + ExchangeDataService.formatCredits(lim)));
                quotaLore.add(Component.literal("§7Noch offen: §a"
                        + ExchangeDataService.formatCredits(rem)));
                quotaLore.add(Component.literal("§8BC sind bewusst hart verdient –"));
                quotaLore.add(Component.literal("§8die Grenze schützt die Wirtschaft."));
            }
            quotaItem.set(DataComponents.LORE, new ItemLore(quotaLore));
            container.setItem(39, quotaItem);

            // Preis-Vorschau
            ItemStack preview = new ItemStack(Items.SUNFLOWER);
            if (!slot37.isEmpty()) {
                String vid = ExchangeDataService.itemIdOf(slot37);
                double unit = ds.getSellPrice(vid);
                // The estimate is unit price times count, so 64 pieces at 0.5 give 32. It does not
                // account for the lower average price on large amounts that the lore mentions.
                double gross = unit * slot37.getCount();
                preview.set(DataComponents.CUSTOM_NAME, Component.literal("§e§lAngebots-Vorschau"));
                preview.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§7Ware: §f" + slot37.getCount() + "x "
                                + slot37.getHoverName().getString()),
                        Component.literal("§7Einzelpreis: §a"
                                + ExchangeDataService.formatCredits(unit)),
                        Component.literal("§7Erlös (ca.): §6§l"
                                + ExchangeDataService.formatCredits(gross)),
                        Component.literal("§8Der exakte Erlös wird beim Verkauf"),
                        Component.literal("§8anhand der aktuellen Kurve berechnet."),
                        Component.literal(""),
                        Component.literal("§8Bei großen Mengen sinkt der Ø-Preis.")
                )));
                preview.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            } else {
                preview.set(DataComponents.CUSTOM_NAME,
                        Component.literal("§7Angebots-Vorschau"));
                preview.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§cLege Ware in Slot 37 links!")
                )));
            }
            container.setItem(40, preview);

            // Marktinfo zur Ware in Slot 37
            ItemStack info = new ItemStack(Items.SPYGLASS);
            info.set(DataComponents.CUSTOM_NAME, Component.literal("§b§lKursinfo"));
            if (!slot37.isEmpty()) {
                String vid37 = ExchangeDataService.itemIdOf(slot37);
                // Unsellable items get only an explanation. Sellable ones show trend, exchange
                // stock, free daily quota and the next unit price.
                if (!ds.isSellable(vid37)) {
                    info.set(DataComponents.LORE, new ItemLore(List.of(
                            Component.literal("§cDieses Material kauft die Börse nicht an."),
                            Component.literal("§7Nur Rohstoffe, Blöcke und Erze ohne"),
                            Component.literal("§7Verzauberungen oder eigenen Namen.")
                    )));
                } else {
                    java.util.List<Component> infoLore = new java.util.ArrayList<>();
                    infoLore.add(Component.literal("§7Material: §f" + vid37));
                    infoLore.add(Component.literal("§7Marktlage: "
                            + trendOf(ds.getStock(vid37), ds.getRefStock(vid37))));
                    infoLore.add(Component.literal("§7Börsen-Lager: §f"
                            + ds.getStock(vid37) + " / " + ds.getRefStock(vid37)));
                    if (quota != null) {
                        infoLore.add(Component.literal("§7Tageslimit frei: §a"
                                + (quota.has("remaining") ? quota.get("remaining").getAsInt() : 0)
                                + " Stück"));
                    }
                    infoLore.add(Component.literal("§7Nächster Stückpreis: §a"
                            + ExchangeDataService.formatCredits(ds.getSellPrice(vid37))));
                    info.set(DataComponents.LORE, new ItemLore(infoLore));
                }
            } else {
                info.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§7Noch keine Ware eingelegt.")
                )));
            }
            container.setItem(41, info);

            // Bestaetigung (Schritt 2)
            ItemStack sellHint = createPane(Items.STAINED_GLASS_PANE.gray(),
                    "§e▶ §7Schritt 2: Verkaufen");
            container.setItem(42, sellHint);

            ItemStack confirm = new ItemStack(Items.ANVIL);
            // Selling is offered only when slot 37 holds an item, that item is sellable and the
            // backend is online. The reasons are checked in the order empty slot, offline,
            // unsellable, so only the first failing condition is named.
            boolean canSell = !slot37.isEmpty()
                    && ds.isSellable(ExchangeDataService.itemIdOf(slot37))
                    && ds.isBackendOnline();
            if (canSell) {
                confirm.set(DataComponents.CUSTOM_NAME,
                        Component.literal("§a§l✔ An die Börse verkaufen"));
                confirm.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§7Ware: §f" + slot37.getCount() + "x "
                                + slot37.getHoverName().getString()),
                        Component.literal("§7Erlös (ca.): §6"
                                + ExchangeDataService.formatCredits(ds.getSellPrice(
                                ExchangeDataService.itemIdOf(slot37))
                                * slot37.getCount())),
                        Component.literal(""),
                        Component.literal("§aKlick: Verkauf bestätigen")
                )));
                confirm.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            } else {
                confirm.set(DataComponents.CUSTOM_NAME, Component.literal("§7Verkaufen"));
                java.util.List<Component> reasons = new java.util.ArrayList<>();
                if (slot37.isEmpty()) {
                    reasons.add(Component.literal("§cWare in Slot 37 einlegen."));
                    reasons.add(Component.literal("§8(Tipp: Shift-Klick im Inventar, oder"));
                    reasons.add(Component.literal("§8Material im Ankauf-Tab anklicken)"));
                } else if (!ds.isBackendOnline()) {
                    reasons.add(Component.literal("§cBörse nicht erreichbar – Verkauf gesperrt."));
                } else {
                    reasons.add(Component.literal("§cDieses Material wird nicht angekauft."));
                }
                confirm.set(DataComponents.LORE, new ItemLore(reasons));
            }
            container.setItem(43, confirm);

        } else if (currentTab == Tab.MARKT) {
            // --- Tab MARKT: Ware + Preiswahl → Veroeffentlichen ---
            container.setItem(36, dark);
            container.setItem(44, dark);

            // Hinweis auf die Forderung (Schritt 2)
            ItemStack hint = createPane(Items.STAINED_GLASS_PANE.gray(),
                    "§e▶ §7Schritt 2: Forderung");
            container.setItem(38, hint);

            // Minus
            ItemStack minus = new ItemStack(Items.DYE.red());
            // The lore states a step size for each click type; the step actually applied is the
            // delta passed to adjustPriceAmount.
            minus.set(DataComponents.CUSTOM_NAME, Component.literal("§c§l[-] Menge verringern"));
            minus.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§7Klick: -1 §8| §7Rechts: -5 §8| §7Shift: -10")
            )));
            container.setItem(39, minus);

            // Gewuenschtes Item
            ItemStack wishItem = new ItemStack(selectedPriceItem,
                    Math.min(64, Math.max(1, priceAmount)));
            // The displayed stack count is kept between 1 and 64 so it forms a valid stack, while
            // the name shows the full amount: an amount of 100 gives a stack of 64 named "100x".
            wishItem.set(DataComponents.CUSTOM_NAME, Component.literal(
                    "§b§l" + priceAmount + "x " + wishItem.getHoverName().getString()));
            wishItem.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§7Geforderte Gegenleistung (Item-zu-Item)"),
                    Component.literal("§eKlick: nächste Währung"),
                    Component.literal("§8Schnellwahl: Diamant, Eisen, Smaragd, Gold,"),
                    Component.literal("§8Netherit, Kupfer, Lapis, Redstone, Diamantblock")
            )));
            wishItem.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            container.setItem(40, wishItem);

            // Plus
            ItemStack plus = new ItemStack(Items.DYE.green());
            plus.set(DataComponents.CUSTOM_NAME, Component.literal("§a§l[+] Menge erhöhen"));
            plus.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("§7Klick: +1 §8| §7Rechts: +5 §8| §7Shift: +10")
            )));
            container.setItem(41, plus);

            // Veroeffentlichen (Schritt 3)
            ItemStack publishHint = createPane(Items.STAINED_GLASS_PANE.gray(),
                    "§e▶ §7Schritt 3: Bestätigen");
            container.setItem(42, publishHint);

            ItemStack publish = new ItemStack(Items.ANVIL);
            if (!slot37.isEmpty()) {
                // enough compares the player's own count of the price item with the requested
                // amount. It changes only the click text; the publish button is offered either
                // way.
                boolean enough = BankDataService.countItemInInventory(
                        player, selectedPriceItem) >= priceAmount;
                publish.set(DataComponents.CUSTOM_NAME,
                        Component.literal("§a§l✔ Inserat aufgeben"));
                publish.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§7Ware: §f" + slot37.getCount() + "x "
                                + slot37.getHoverName().getString()),
                        Component.literal("§7Preis: §e" + priceAmount + "x "
                                + new ItemStack(selectedPriceItem).getHoverName().getString()),
                        Component.literal("§8(Das Bezahl-Item bleibt in deinem Inventar –"),
                        Component.literal("§8es wandert erst beim Kauf zum Verkäufer.)"),
                        Component.literal(""),
                        Component.literal(enough
                                ? "§aKlick: Inserat veröffentlichen"
                                : "§eKlick: trotzdem veröffentlichen")
                )));
                publish.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            } else {
                publish.set(DataComponents.CUSTOM_NAME,
                        Component.literal("§7Inserat aufgeben"));
                publish.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§cWare in Slot 37 einlegen.")
                )));
            }
            container.setItem(43, publish);

        } else {
            // --- Andere Tabs: Rahmen und eine Info-Kachel ---
            container.setItem(36, dark);
            // Other tabs get only the dark frame in 36 and 44 and an info tile in 40, whose text
            // depends on the tab.
            container.setItem(44, dark);

            ItemStack info = new ItemStack(Items.PAPER);
            switch (currentTab) {
                case KATALOG -> {
                    info.set(DataComponents.CUSTOM_NAME,
                            Component.literal("§a§lGuthaben: §b" + ownWalletText()));
                    info.set(DataComponents.LORE, new ItemLore(List.of(
                            Component.literal("§7Klick auf einen Artikel: 1x kaufen"),
                            Component.literal("§7Rechtsklick: 8x §8| §7Shift+Links: 16x"),
                            Component.literal(""),
                            Component.literal("§8Der Kaufpreis steigt, wenn die Börse"),
                            Component.literal("§8kaum noch Lagerbestand hat.")
                    )));
                }
                case INSERATE -> {
                    info.set(DataComponents.CUSTOM_NAME,
                            Component.literal("§b§lEigene Inserate"));
                    info.set(DataComponents.LORE, new ItemLore(List.of(
                            Component.literal("§7Klick auf ein Inserat: zurückziehen"),
                            Component.literal("§7Die Ware landet sicher im Cloud-Tresor."),
                            Component.literal(""),
                            Component.literal("§8Neue Inserate im Tab §eSpieler-Markt§8.")
                    )));
                }
                case GESUCHE -> {
                    info.set(DataComponents.CUSTOM_NAME,
                            Component.literal("§d§lGesuche"));
                    info.set(DataComponents.LORE, new ItemLore(List.of(
                            Component.literal("§7Kaufaufträge anderer Spieler"),
                            Component.literal("§7findest du im Web-Terminal."),
                            Component.literal(""),
                            Component.literal("§8Alle Tauschgeschäfte laufen ohne"),
                            Component.literal("§8Credits – reiner Spielerhandel.")
                    )));
                }
                // KONTO falls here; ANKAUF and MARKT are handled in the branches above and never
                // reach this switch.
                default -> {
                    info.set(DataComponents.CUSTOM_NAME,
                            Component.literal("§f§lKonto & Limits"));
                    info.set(DataComponents.LORE, new ItemLore(List.of(
                            Component.literal("§7Links im Raster: Guthaben, Tageslimits,"),
                            Component.literal("§7Börsenstatus und deine letzten Trades."),
                            Component.literal(""),
                            Component.literal("§8Credits sind an deinen Minecraft-Namen gebunden.")
                    )));
                }
            }
            container.setItem(40, info);
        }
    }

    // ===== Slots 45-53: Footer =======================================

    private void refreshFooter() {
        ExchangeDataService ds = ExchangeDataService.getInstance();
        ItemStack dark = darkFrame();

        for (int i = 45; i <= 53; i++) {
            // Every footer slot is reset to the dark frame first, so the filter buttons disappear
            // in tabs that have no filter.
            container.setItem(i, dark);
        }

        // Kategoriefilter nur in den Tabs ANKAUF und KATALOG
        boolean filteredTab = currentTab == Tab.ANKAUF || currentTab == Tab.KATALOG;
        // Counted only for ANKAUF and KATALOG; other tabs show 0 entries in the back button's
        // lore.
        int visibleEntries = 0;
        if (currentTab == Tab.ANKAUF) {
            visibleEntries = visibleSellEntries().size();
        } else if (currentTab == Tab.KATALOG) {
            visibleEntries = visibleCatalogEntries().size();
        }

        if (filteredTab) {
            // Gueterzahl je Kategorie aus allen Preiseintraegen
            java.util.Map<String, Integer> tierCounts = new java.util.HashMap<>();
            // Counts cover all price entries, with a missing tier counted as "common", not the
            // visible filtered list, and "all" uses the total number of price entries. The catalog
            // tab therefore shows the same counts as the sell tab.
            for (JsonObject p : ds.getAllPrices()) {
                String tier = p.has("tier") ? p.get("tier").getAsString() : "common";
                tierCounts.merge(tier, 1, Integer::sum);
            }
            String[] filterIds = {"all", "bulk", "common", "precious", "rare", "treasure"};
            String[] filterColors = {"§e", "§7", "§f", "§6", "§5", "§d"};
            // Slot 49 in the middle is skipped because it holds the wallet button. Each filter id
            // is paired by index with its colour and its slot.
            int[] filterSlots = {46, 47, 48, 50, 51, 52};
            for (int i = 0; i < filterIds.length; i++) {
                String fid = filterIds[i];
                // Compares exactly with categoryFilter, so a filter value outside these six leaves
                // every button inactive.
                boolean active = fid.equals(categoryFilter);
                int count = fid.equals("all")
                        ? ds.getAllPrices().size()
                        : tierCounts.getOrDefault(fid, 0);
                ItemStack btn = new ItemStack(active
                        ? Items.DYE.lime()
                        : Items.DYE.gray());
                btn.set(DataComponents.CUSTOM_NAME, Component.literal(
                        (active ? "§a§l▶ " : filterColors[i]) + filterLabel(fid)));
                btn.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("§7Filter für §fAnkauf§7 und §fKauf"),
                        Component.literal("§7Güter in dieser Gruppe: §f" + count),
                        Component.literal(active ? "§a→ gerade aktiv" : "§8Klick: nur diese Gruppe zeigen")
                )));
                if (active) {
                    btn.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
                }
                container.setItem(filterSlots[i], btn);
            }
        }

        // Blaettern mit Seitenzahl und Eintragsanzahl
        int pages = visiblePageCount();

        // Zurueck
        ItemStack prev = new ItemStack(Items.SPECTRAL_ARROW);
        // Page labels count from 1: page index 0 of 3 shows "1 of 3" here.
        prev.set(DataComponents.CUSTOM_NAME, Component.literal("§e§l◀ Zurückblättern"));
        prev.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Seite §f" + (currentPage + 1) + " §7von §f" + pages),
                Component.literal("§7Einträge in dieser Ansicht: §f" + visibleEntries)
        )));
        container.setItem(45, prev);

        // Guthaben (Mitte)
        ItemStack wallet = new ItemStack(Items.NETHER_STAR);
        wallet.set(DataComponents.CUSTOM_NAME, Component.literal("§b§l✦ " + ownWalletText()));
        wallet.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Meta-Währung der Börse"),
                Component.literal("§8Klick: Konto-Tab öffnen")
        )));
        wallet.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        // The wallet sits in the middle slot, 49, between the two page buttons and the filter
        // buttons.
        container.setItem(49, wallet);

        // Vor
        ItemStack next = new ItemStack(Items.SPECTRAL_ARROW);
        // The forward button names the page one step ahead, the current index plus two, so index 0
        // shows page 2.
        next.set(DataComponents.CUSTOM_NAME, Component.literal("§e§lWeiterblättern ▶"));
        next.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Seite §f" + (currentPage + 2) + " §7von §f" + pages),
                Component.literal("§8Klick: nächste Seite")
        )));
        container.setItem(53, next);
    }
}
