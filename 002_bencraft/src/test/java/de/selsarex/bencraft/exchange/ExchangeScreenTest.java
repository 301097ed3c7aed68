/*
 * Drives the client's exchange terminal through its mouse, character and key handlers and checks
 * what the server answers. This covers list pages for search, chips, sorting and paging, buys and
 * sells from inventory or vault, vault deposits and withdrawals, the account tab's data and the
 * close handshake. Clicks go to fixed GUI coordinates. Results are read back by reflection on the
 * screen's private fields (rows, tab, exMsg, ex, bank) or from the player's inventory, chat and
 * wallet. Each test uses its own player name.
 */
package de.selsarex.bencraft.exchange;

import static de.selsarex.bencraft.exchange.ExchangeScene.await;
import static de.selsarex.bencraft.exchange.ExchangeScene.chat;
import static de.selsarex.bencraft.exchange.ExchangeScene.click;
import static de.selsarex.bencraft.exchange.ExchangeScene.ex;
import static de.selsarex.bencraft.exchange.ExchangeScene.page;
import static de.selsarex.bencraft.exchange.ExchangeScene.screen;
import static de.selsarex.bencraft.exchange.ExchangeScene.state;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.selsarex.bencraft.bank.net.BankNet;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.net.ExchangeNet;
import de.selsarex.bencraft.exchange.net.ListQuery;
import de.selsarex.bencraft.exchange.net.WalletView;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/**
 * The terminal screen of a client with the mod, driven through its input handlers. Coordinates are GUI pixels of
 * the stand-in window (427x240): the 411x224 panel sits at (8, 8).
 */
class ExchangeScreenTest {

    // Tabs TRESOR, KAUFEN, VERKAUFEN, KONTO
    private static void tab(int i) { click(44 + 65 * i, 36, 0); }
    /**
     * Rows are 17 GUI pixels apart starting at y 92, so the row at index 2 is clicked at y 126. An
     * index is a position in the listed rows.
     */
    private static void listRow(int i) { click(50, 92 + 17 * i, 0); }
    // Amount footer 1, 8, 16, 64, ALLE (list tabs and TRESOR tab)
    private static void amount(int i) { click(26 + 51 * i, 220, 0); }
    /**
     * Vault-tab amount buttons sit 79 pixels apart instead of 51, so index 2, the 16 used below,
     * is clicked at x 184.
     */
    private static void bankAmount(int i) { click(26 + 79 * i, 220, 0); }
    private static void action() { click(340, 218, 0); }

    /**
     * Keeps the rows' order, which the paging and sorting checks rely on.
     */
    private static List<String> ids(Iterable<JsonElement> rows) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : rows) out.add(e.getAsJsonObject().get("id").getAsString());
        return out;
    }

    private static List<String> pageIds() {
        return page() == null ? List.of() : ids(page().getAsJsonArray("items"));
    }

    /** The rows the screen lists. */
    private static List<String> rowIds() {
        List<JsonObject> rows = state("rows");
        List<String> out = new ArrayList<>();
        for (JsonObject r : rows) out.add(r.get("id").getAsString());
        return out;
    }

    private static boolean pageShows(String field, String value) {
        // True only when the page's field has the value and the screen lists exactly the page's
        // items in the same order. A match therefore means the screen has applied the answer, not
        // merely received it.
        return page() != null && page().get(field).getAsString().equals(value) && rowIds().equals(pageIds());
    }

    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    /**
     * Carried stacks go in before /boerse, so the first snapshot already includes them. The wait
     * ends only when the screen shows a page with rows.
     */
    private static ServerPlayer openFor(String name, ItemStack... carried) {
        ServerPlayer p = ExchangeScene.join(name, false, true);
        for (ItemStack s : carried) p.getInventory().placeItemBackInInventory(s);
        Main.line(p, "/boerse");
        assertTrue(await(() -> screen() != null && page() != null && !rowIds().isEmpty()), "terminal with a page");
        return p;
    }

    private static JsonObject bank() {
        return state("bank");
    }

    @Test
    void browsingSendsListActionsAndTheScreenShowsTheServersPage() {
        openFor("ExBrowser");
        // The terminal opens on KAUFEN, filtered to buyable goods.
        assertEquals("buyable", page().get("only").getAsString());
        assertFalse(pageIds().contains("minecraft:nether_star"), "KAUFEN starts on buyable goods");

        // Search: typed text is committed after its pause.
        click(20, 50, 0);
        // Typed into the search field that the click before it hits, one character at a time.
        for (char c : "ingot".toCharArray()) screen().charTyped(new CharacterEvent(c));
        // The query is sent only after the typing pause and answered over the network, hence the
        // wait.
        assertTrue(await(() -> pageShows("q", "ingot")));
        assertEquals(List.of("minecraft:copper_ingot", "minecraft:gold_ingot", "minecraft:iron_ingot",
                "minecraft:netherite_ingot"), pageIds().stream().sorted().toList());
        // 257 and 259 are the key codes of enter and backspace. Five backspaces erase the five
        // letters of ingot, and enter commits the empty query.
        for (int i = 0; i < 5; i++) screen().keyPressed(new KeyEvent(259));
        screen().keyPressed(new KeyEvent(257));
        assertTrue(await(() -> pageShows("q", "")));

        // Offer chip KAUFBAR off: every good.
        click(170, 50, 0);
        assertTrue(await(() -> pageShows("only", "all") && pageIds().contains("minecraft:nether_star")));
        // With KAUFBAR off, all eleven goods of the catalog appear.
        assertEquals(11, pageIds().size());

        // Category chip "Erze & Barren", then its sub chip "Barren" once the lane scrolled to the subs.
        click(121, 66, 0);
        // The ores-and-ingots category holds seven of them.
        assertTrue(await(() -> pageShows("cat", "erze") && pageIds().size() == 7));
        // One tick so the lane has scrolled to the sub chips before the next click.
        Main.tick(1);
        click(129, 66, 0);
        // The sub category shows only in the query key k, which is searched for barren.
        assertTrue(await(() -> page() != null && page().get("k").getAsString().contains("barren")
                && rowIds().equals(pageIds())));
        assertEquals(List.of("minecraft:copper_ingot", "minecraft:gold_ingot", "minecraft:iron_ingot",
                "minecraft:netherite_ingot"), pageIds().stream().sorted().toList());

        // Column head KAUF: sorted by buy price, highest first.
        click(180, 79, 0);
        // Descending buy price puts the netherite ingot first among the four ingots.
        assertTrue(await(() -> pageShows("sort", "buy") && "desc".equals(page().get("dir").getAsString())));
        assertEquals("minecraft:netherite_ingot", pageIds().get(0));

        // Paging: the list action with a page of a query from the client.
        ExchangeScene.send("list", new ListQuery("", "", "", "all", 2, 4, "name", "asc", false, false, "").wire(), 0);
        // A ListQuery wired by hand asks for page 2 with 4 rows per page over all 11 goods. Pages
        // is 11 divided by 4 rounded up, which gives 3, and page 2 holds goods five to eight, four
        // rows.
        assertTrue(await(() -> page() != null && page().get("page").getAsInt() == 2
                && page().get("size").getAsInt() == 4));
        assertEquals(3, page().get("pages").getAsInt());
        assertEquals(11, page().get("total").getAsInt());
        assertEquals(4, pageIds().size());

        // A list request without a page asks for the first one.
        ExchangeScene.send("list", "", 0);
        // An empty query string comes back keyed like a ListQuery with page 1, 40 rows and every
        // other field empty.
        assertTrue(await(() -> page() != null && page().get("k").getAsString()
                .equals(new ListQuery("", "", "", "", 1, 40, "", "", false, false, "").key())));
    }

    @Test
    void theCategoryLaneTakesTheClicksOnItsChipsAndArrows() {
        openFor("ExLaner");
        click(265, 66, 0); // lane arrow >
        // One arrow click moves the lane by 36 pixels.
        assertEquals(36, (int) state("chipScroll"));
        click(85, 66, 0); // "Erze & Barren", the lane then shows its subs
        assertTrue(await(() -> pageShows("cat", "erze")));
        click(200, 66, 0); // sub chip "Edelsteine"
        assertTrue(await(() -> page() != null && page().get("k").getAsString().contains("edelsteine") && rowIds().equals(pageIds())));
        assertEquals(List.of("minecraft:diamond", "minecraft:emerald", "minecraft:lapis_lazuli"),
                pageIds().stream().sorted().toList());
    }

    @Test
    void buyingARowPutsTheGoodsInTheInventoryAndLowersTheWallet() {
        ServerPlayer p = openFor("ExBuyer");
        // The row is found by id, so the click does not depend on the list order.
        listRow(rowIds().indexOf("minecraft:iron_ingot"));
        // Index 1 of the amount footer is 8.
        amount(1);
        action();
        // Both conditions share one await, so the wait lasts until chat and inventory both show
        // the eight ingots.
        assertTrue(await(() -> chat(p).contains("Gekauft: 8x") && count(p, Items.IRON_INGOT) == 8));
        assertTrue(await(() -> ((String) state("exMsg")).startsWith("Gekauft: 8x")));
        // This wallet value comes from the snapshot the screen received; the next check reads the
        // server's service.
        assertTrue(await(() -> WalletView.value(ex().getAsJsonObject("wallet"), "ExBuyer", "bal") < 500.0));
        assertTrue(ExchangeScene.balance("ExBuyer") < 500.0);
    }

    @Test
    void buyingAllSpendsTheWalletAtTheQuotedUnitPrice() {
        ServerPlayer p = openFor("ExAllBuyer");
        listRow(rowIds().indexOf("minecraft:gold_ingot"));
        amount(4); // ALLE: wallet / unit price
        action();
        assertTrue(await(() -> count(p, Items.GOLD_INGOT) > 0), chat(p));
        assertTrue(ExchangeScene.balance("ExAllBuyer") < 10.0, "less than one more unit is left");
    }

    @Test
    void aBuyerWhoLeftGetsTheGoodsInTheVault() {
        ServerPlayer p = ExchangeScene.join("ExLeaver", false, true);
        // The buy is sent without opening the terminal, and the player is removed before its
        // answer, so the goods cannot go to the inventory.
        ExchangeScene.send("buy", "minecraft:gold_ingot", 2);
        p.level().getServer().getPlayerList().remove(p);
        Main.tick(1);
        ExchangeDataService svc = ExchangeDataService.getInstance();
        // One tick after leaving, the order is still pending.
        assertTrue(svc.hasPendingFor(p.getUUID().toString()), "the order is on its way");
        assertTrue(await(() -> !svc.hasPendingFor(p.getUUID().toString())), "the order was booked");
        BankDataService bank = BankDataService.getInstance();
        // The vault is synced from the backend before it is searched for the delivery.
        bank.syncVaultWithBackendAsync("ExLeaver");
        assertTrue(await(() -> bank.findVaultItem("ExLeaver", "minecraft:gold_ingot", true) != null),
                "the gold lies in the vault");
        assertEquals(2, bank.findVaultItem("ExLeaver", "minecraft:gold_ingot", true).count);
        assertEquals(0, count(p, Items.GOLD_INGOT));
        assertTrue(ExchangeScene.balance("ExLeaver") < 500.0);
    }

    @Test
    void aPurchaseTheFullVaultRefusesForABuyerWhoLeftIsDeliveredWhenHeIsBack() {
        BankDataService bank = BankDataService.getInstance();
        // Fifty-four deposits, each note with its own name, fill every vault slot, so the delivery
        // of the leaver's purchase is refused.
        for (int i = 0; i < 54; i++) { // every vault slot taken: the backend refuses the deposit
            ItemStack note = new ItemStack(Items.PAPER);
            note.set(DataComponents.CUSTOM_NAME, Component.literal("Zettel " + i));
            assertTrue(bank.depositToVault("ExFullVault", note));
        }
        ServerPlayer p = ExchangeScene.join("ExFullVault", false, true);
        String uuid = p.getUUID().toString();
        ExchangeScene.send("buy", "minecraft:cobblestone", 2);
        p.level().getServer().getPlayerList().remove(p);
        ExchangeDataService svc = ExchangeDataService.getInstance();
        assertTrue(await(() -> ExchangeScene.balance("ExFullVault") < 500.0), "the order was booked");
        ExchangeScene.settle(300);
        // The purchase is paid, yet after a further 300 ms the cobblestone is still owed.
        assertTrue(svc.hasPendingFor(uuid), "the goods are still owed");

        // The player comes back without a client. reconcilePendingAsync then delivers the owed
        // goods to the inventory and clears the pending order.
        ServerPlayer back = Main.join("ExFullVault", false, false);
        svc.reconcilePendingAsync();
        assertTrue(await(() -> count(back, Items.COBBLESTONE) == 2 && !svc.hasPendingFor(uuid)));
        assertTrue(chat(back).contains("Nachträglich geliefert: 2x"));
    }

    @Test
    void sellingFromTheInventoryTakesTheGoodsAndRaisesTheWallet() {
        ServerPlayer p = openFor("ExSeller", new ItemStack(Items.DIAMOND, 10));
        tab(2);
        // VERKAUFEN lists only goods the player can sell, here the carried diamonds alone.
        assertTrue(await(() -> rowIds().equals(List.of("minecraft:diamond")) && pageShows("only", "sellable")));
        listRow(0);
        amount(1);
        action();
        assertTrue(await(() -> chat(p).contains("Verkauft: 8x")));
        // Ten carried, eight sold, two left.
        assertEquals(2, count(p, Items.DIAMOND));
        assertTrue(await(() -> ((String) state("exMsg")).startsWith("Verkauft: 8x")));
        assertTrue(ExchangeScene.balance("ExSeller") > 500.0);
    }

    @Test
    void sellingFromTheVaultSellsTheVaultStock() {
        BankDataService bank = BankDataService.getInstance();
        assertTrue(bank.depositToVault("ExVaultSeller", new ItemStack(Items.EMERALD, 6)));
        ServerPlayer p = openFor("ExVaultSeller");
        tab(2);
        assertTrue(await(() -> rowIds().equals(List.of("minecraft:emerald"))));
        listRow(0);
        click(370, 180, 0); // source chip TRESOR
        // The chip switches the sale's source to the vault.
        assertEquals(Boolean.TRUE, state("sellSourceVault"));
        amount(1);
        action();
        // The amount chosen is 8, but the vault holds only six emeralds, and all six are sold.
        assertTrue(await(() -> chat(p).contains("Aus dem Tresor verkauft: 6x")));
        assertTrue(await(() -> bank.findVaultItem("ExVaultSeller", "minecraft:emerald", false) == null),
                "the vault is empty");
        assertEquals(0, count(p, Items.EMERALD));
        assertTrue(ExchangeScene.balance("ExVaultSeller") > 500.0);
    }

    @Test
    void theVaultTabShowsVaultAndInventoryAndDepositsAndWithdraws() {
        ServerPlayer p = openFor("ExVaulter", new ItemStack(Items.LAPIS_LAZULI, 20));
        tab(0);
        assertEquals(0, (int) state("tab"));
        // TRESOR is tab 0, and its bank snapshot lists the inventory under inv.
        assertTrue(bank().getAsJsonArray("inv").toString().contains("minecraft:lapis_lazuli"));

        click(300, 70, 0); // inventory row
        bankAmount(2);     // 16
        click(300, 203, 0); // EINLAGERN
        assertTrue(await(() -> bank().has("msg") && bank().get("msg").getAsString().startsWith("Eingelagert: 16x")));
        // Twenty minus the 16 deposited leaves 4, and the vault holds a stack with count 16.
        assertEquals(4, count(p, Items.LAPIS_LAZULI));
        assertTrue(bank().getAsJsonArray("vitems").toString().contains("\"c\":16"));

        click(100, 70, 0); // vault row
        bankAmount(0);     // 1
        click(100, 203, 0); // AUSZAHLEN
        assertTrue(await(() -> bank().get("msg").getAsString().startsWith("Ausgezahlt: 1x")));
        // Withdrawing one brings the inventory to 5 and the vault's stack down to 15.
        assertEquals(5, count(p, Items.LAPIS_LAZULI));
        assertTrue(bank().getAsJsonArray("vitems").toString().contains("\"c\":15"));
    }

    @Test
    void theAccountTabReadsLimitsChartAndWalletThroughWalletView() {
        openFor("ExAccount");
        tab(3);
        Main.tick(2); // the KONTO tab is drawn
        assertEquals(3, (int) state("tab"));
        JsonObject limits = ex().getAsJsonObject("limits");
        assertEquals(1024, limits.getAsJsonObject("bulk").get("l").getAsInt());
        assertEquals(8000, limits.getAsJsonObject("bulk").get("m").getAsInt());
        assertEquals(2000.0, limits.getAsJsonObject("credit").get("l").getAsDouble());
        assertFalse(ex().getAsJsonObject("index").getAsJsonArray("spark").isEmpty());

        JsonObject wallet = ex().getAsJsonObject("wallet");
        assertEquals(500.0, WalletView.value(wallet, "ExAccount", "bal"));
        // The lowercased name still reads this wallet's value, while a name without an entry gives
        // null.
        assertEquals(0.0, WalletView.value(wallet, "exaccount", "earned"));
        assertEquals(0.0, WalletView.value(wallet, "ExAccount", "spent"));
        assertNull(WalletView.value(wallet, "Somebody", "bal"), "another player's wallet is not shown");
    }

    @SuppressWarnings("unchecked")
    private static <T> T staticField(Class<?> owner, String name) throws ReflectiveOperationException {
        // Reads a private static field, so null is passed as the receiver.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    @Test
    void escSendsCloseOnBothChannelsAndTheServerForgetsTheScreen() throws ReflectiveOperationException {
        ServerPlayer p = openFor("ExCloser");
        UUID id = p.getUUID();
        // These are the server-side sets of players with an open exchange or bank channel, and the
        // map of each player's last list query.
        Set<UUID> exchangeOpen = staticField(ExchangeNet.class, "UI_OPEN");
        Set<UUID> bankOpen = staticField(BankNet.class, "UI_OPEN");
        Map<UUID, ListQuery> queries = staticField(ExchangeNet.class, "LIST_QUERIES");
        // Opening the terminal registered the player in all three.
        assertTrue(exchangeOpen.contains(id) && bankOpen.contains(id) && queries.containsKey(id));

        // 256 is the key code of escape; the client closes the screen at once.
        screen().keyPressed(new KeyEvent(256));
        assertNull(screen());
        // One tick carries the close messages to the server, which then drops the player from all
        // three.
        Main.tick(1);
        assertFalse(exchangeOpen.contains(id), "exchange channel closed");
        assertFalse(bankOpen.contains(id), "bank channel closed");
        assertFalse(queries.containsKey(id), "list query forgotten");
    }
}
