/*
 * Drives the bank terminal over client networking: each step sends a bank_action payload, ticks
 * the server once, then reads the state JSON held by the client's terminal screen. Each assertion
 * then checks the server's message, the player's inventory, the backend vault and the screen rows
 * against each other. The tests cover every deposit and withdraw amount including -1 for
 * everything, errors that must change nothing, a full inventory, a full vault, named and enchanted
 * stacks, and a vault answer longer than the state's 300 rows, served by a throwaway local HTTP
 * backend.
 */
package de.selsarex.bencraft.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import de.selsarex.bencraft.bank.net.BankActionPayload;
import de.selsarex.bencraft.bank.net.BankNet;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.client.ExchangeScreen;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;
import de.selsarex.bencraft.shared.PlayerBlocks;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.enchantment.Enchantment;

import org.junit.jupiter.api.Test;

/** Deposit and withdraw from the screen (bank_action payloads of a mod client), its errors and rules. */
class TerminalVaultTest {

    /**
     * The one tick lets the server handle the payload and send its reply before the screen state
     * is read; the result is null when no terminal screen is open.
     */
    private static JsonObject act(String action, String itemId, int count) {
        ClientPlayNetworking.send(new BankActionPayload(action, itemId, count));
        Main.tick(1);
        return Scene.screenBank();
    }

    private static ServerPlayer openTerminal(String name) {
        return openTerminal(Scene.join(name, false, true));
    }

    /**
     * Later act calls read the screen state, so this fails the test at once if /bank did not leave
     * an ExchangeScreen open on the client.
     */
    private static ServerPlayer openTerminal(ServerPlayer player) {
        Main.line(player, "/bank");
        Main.tick(1);
        assertInstanceOf(ExchangeScreen.class, Minecraft.getInstance().screen);
        return player;
    }

    @Test
    void depositAndWithdrawEachAmountThenClose() {
        ServerPlayer player = Scene.join("BankTerm", false, true);
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 64));
        player.getInventory().add(new ItemStack(Items.COBBLESTONE, 36));
        openTerminal(player);
        // -1 asks for everything of that id; after the fourth deposit 11 cobblestone are left, and
        // -1 moves all 11.
        int[] amounts = {1, 8, 16, 64, -1};
        // Start at 64 + 36 = 100 in the inventory, then 100-1=99, 99-8=91, 91-16=75, 75-64=11, and
        // -1 takes the last 11 to 0.
        int[] inventoryAfterDeposit = {99, 91, 75, 11, 0};
        for (int i = 0; i < amounts.length; i++) {
            JsonObject bank = act("deposit", "minecraft:cobblestone", amounts[i]);
            // The message's count is the difference between two inventory counts, e.g. the third
            // step moves 91 - 75 = 16.
            int moved = (i == 0 ? 100 : inventoryAfterDeposit[i - 1]) - inventoryAfterDeposit[i];
            assertTrue(Scene.msg(bank).startsWith("Eingelagert: " + moved + "x "), Scene.msg(bank));
            assertEquals(inventoryAfterDeposit[i], Scene.count(player, Items.COBBLESTONE));
            // Inventory and vault always add up to 100 here, so the vault must hold 100 minus what
            // the player still carries.
            assertEquals(100 - inventoryAfterDeposit[i], Scene.vault("BankTerm", Items.COBBLESTONE));
            assertEquals(inventoryAfterDeposit[i], Scene.row(bank, "inv", "minecraft:cobblestone"));
            assertEquals(100 - inventoryAfterDeposit[i], Scene.row(bank, "vitems", "minecraft:cobblestone"));
        }
        // The same amounts run back out: 0+1=1, +8=9, +16=25, +64=89, and -1 returns the remaining
        // 11 for 100.
        int[] inventoryAfterWithdraw = {1, 9, 25, 89, 100};
        for (int i = 0; i < amounts.length; i++) {
            JsonObject bank = act("withdraw", "minecraft:cobblestone", amounts[i]);
            int moved = inventoryAfterWithdraw[i] - (i == 0 ? 0 : inventoryAfterWithdraw[i - 1]);
            assertTrue(Scene.msg(bank).startsWith("Ausgezahlt: " + moved + "x "), Scene.msg(bank));
            assertEquals(inventoryAfterWithdraw[i], Scene.count(player, Items.COBBLESTONE));
            assertEquals(100 - inventoryAfterWithdraw[i], Scene.vault("BankTerm", Items.COBBLESTONE));
            assertEquals(inventoryAfterWithdraw[i], Scene.row(bank, "inv", "minecraft:cobblestone"));
        }

        // UI_OPEN is BankNet's static set, read by reflection; it must list the player while the
        // screen is open and drop the player once the close reaches the server.
        @SuppressWarnings("unchecked")
        Set<Object> open = (Set<Object>) Scene.field(BankNet.class, "UI_OPEN");
        assertTrue(open.contains(player.getUUID()));
        // onClose runs on the client, so the tick is needed before the server's set can reflect
        // it.
        Minecraft.getInstance().screen.onClose();
        Main.tick(1);
        assertNull(Minecraft.getInstance().screen);
        assertFalse(open.contains(player.getUUID()), "server forgot the closed UI");
    }

    @Test
    void errorsLeaveInventoryAndVaultAlone() {
        ServerPlayer player = openTerminal("BankTermErr");
        // An empty id, an item the player lacks and an item the vault lacks each get their own
        // message.
        assertEquals("Unbekannter Gegenstand.", Scene.msg(act("deposit", "", 1)));
        assertTrue(Scene.msg(act("deposit", "minecraft:diamond", 1)).matches("Du hast kein .*diamond im Inventar\\."));
        assertEquals("Dieser Gegenstand liegt nicht im Tresor.", Scene.msg(act("withdraw", "minecraft:emerald", 1)));

        // No room: the 36 main slots are full (empty armour and offhand slots don't count).
        BankDataService service = BankDataService.getInstance();
        // depositToVault is called on the service directly, so the vault gets 5 diamonds the
        // player never held.
        assertTrue(service.depositToVault("BankTermErr", new ItemStack(Items.DIAMOND, 5)));
        // Every main slot gets a full stack of another item, so a diamond can neither join a stack
        // nor take an empty slot.
        for (int i = 0; i < 36; i++) {
            player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        assertTrue(Scene.msg(act("withdraw", "minecraft:diamond", 1)).startsWith("Kein Platz im Inventar für 1x "));
        // The refused withdrawal leaves all 5 diamonds in the vault and none in the inventory.
        assertEquals(5, Scene.vault("BankTermErr", Items.DIAMOND));
        assertEquals(0, Scene.count(player, Items.DIAMOND));

        // Refused deposit: the backend's vault (54 entries) is full.
        for (int i = 1; i < 54; i++) {
            // The 5 plain diamonds make one entry and diamonds named #1 to #53 make 53 more, 54 in
            // all; the differing names keep each deposit a separate entry.
            ItemStack named = new ItemStack(Items.DIAMOND);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("#" + i));
            assertTrue(service.depositToVault("BankTermErr", named));
        }
        // The backend refuses the deposit, so all 36 × 64 = 2304 cobblestone stay in the inventory
        // and the vault holds none.
        assertTrue(Scene.msg(act("deposit", "minecraft:cobblestone", 1)).startsWith("Einzahlung nicht bestätigt – "));
        assertEquals(36 * 64, Scene.count(player, Items.COBBLESTONE));
        assertEquals(0, Scene.vault("BankTermErr", Items.COBBLESTONE));
    }

    @Test
    void aWithdrawnItemGetsItsCustomDataBackWithoutThisRunsTemplate() {
        ServerPlayer player = openTerminal("BankTermData");
        // Emptying the service's templates map by reflection means the custom data compared below
        // is checked with none of this run's templates present.
        assertTrue(BankDataService.getInstance().depositToVault("BankTermData", PlayerBlocks.exchangeItem()));
        ((Map<?, ?>) Scene.field(BankDataService.getInstance(), "templates")).clear(); // as after a restart
        assertTrue(Scene.msg(act("withdraw", "minecraft:emerald_block", 1)).startsWith("Ausgezahlt: 1x "));
        // The freshly joined player carries nothing else, so the withdrawn block is read from slot
        // 0.
        assertEquals(PlayerBlocks.exchangeItem().get(DataComponents.CUSTOM_DATA),
                player.getInventory().getItem(0).get(DataComponents.CUSTOM_DATA));
    }

    @Test
    void depositKeepsANamedStackAndLeavesOneTheVaultCannotCarry() {
        ServerPlayer player = Scene.join("BankTermVariant", false, true);
        ItemStack named = new ItemStack(Items.DIAMOND, 2);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Erbstück"));
        player.getInventory().add(named);
        // Holder.direct wraps an enchantment that sits in no registry; the elytra carries it at
        // level 1.
        Holder<Enchantment> mending = Holder.direct(new Enchantment());
        ItemStack elytra = new ItemStack(Items.ELYTRA);
        elytra.enchant(mending, 1);
        player.getInventory().add(elytra);
        openTerminal(player);

        // The named diamonds make the round trip in and out, and the returned stack must still
        // carry its custom name.
        assertTrue(Scene.msg(act("deposit", "minecraft:diamond", -1)).startsWith("Eingelagert: 2x "));
        assertTrue(Scene.msg(act("withdraw", "minecraft:diamond", -1)).startsWith("Ausgezahlt: 2x "));
        assertEquals("Erbstück", player.getInventory().getItem(Scene.slotOf(player, Items.DIAMOND)).getHoverName().getString());

        // The vault cannot carry the enchanted elytra: the deposit is refused, and the stack stays
        // in the inventory with its enchantment at level 1.
        assertTrue(Scene.msg(act("deposit", "minecraft:elytra", 1)).startsWith("Einzahlung nicht bestätigt – "));
        assertEquals(1, player.getInventory().getItem(Scene.slotOf(player, Items.ELYTRA))
                .getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(mending));
        assertEquals(0, Scene.vault("BankTermVariant", Items.ELYTRA));
    }

    @Test
    void roomCountsFreeSpaceOnStacksOfTheSameItem() {
        ServerPlayer player = openTerminal("BankTermRoom");
        assertTrue(BankDataService.getInstance().depositToVault("BankTermRoom", new ItemStack(Items.DIAMOND, 5)));
        // Slots 0 to 34 are full cobblestone stacks and slot 35 holds 60 diamonds, so the only
        // room for diamonds is 64 - 60 = 4.
        for (int i = 0; i < 35; i++) {
            player.getInventory().setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
        player.getInventory().setItem(35, new ItemStack(Items.DIAMOND, 60));
        // 5 exceeds those 4 free places and is refused; 4 fits exactly and fills the stack to 64.
        assertTrue(Scene.msg(act("withdraw", "minecraft:diamond", 5)).startsWith("Kein Platz im Inventar für 5x "));
        assertTrue(Scene.msg(act("withdraw", "minecraft:diamond", 4)).startsWith("Ausgezahlt: 4x "));
        assertEquals(64, Scene.count(player, Items.DIAMOND));
    }

    @Test
    void truncatedVaultShowsOnTheScreen() throws Exception {
        // A backend whose vault answer has more rows than the state carries (300).
        JsonArray items = new JsonArray();
        // 301 rows, one more than the state carries, each a single diamond with its own slot and
        // name.
        for (int i = 0; i < 301; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("slot", i);
            row.addProperty("id", "minecraft:diamond");
            row.addProperty("name", "#" + i);
            row.addProperty("count", 1);
            items.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("items", items);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free loopback port, read back through
        // getAddress().getPort().
        HttpServer big = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        big.createContext("/", ex -> {
            // Only a request whose raw query is exactly mcName=BankTrunc gets the body; any other
            // request gets 404, and the length -1 means no body is sent.
            boolean mine = "mcName=BankTrunc".equals(ex.getRequestURI().getRawQuery());
            ex.sendResponseHeaders(mine ? 200 : 404, mine ? body.length : -1);
            if (mine) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        big.start();
        BankDataService service = BankDataService.getInstance();
        // The current URL and secret are saved so the finally block can point the service back at
        // the usual backend.
        String url = service.getBackendUrl();
        String secret = service.getInternalSecret();
        try {
            service.updateConfig("http://127.0.0.1:" + big.getAddress().getPort(), secret);
            service.syncVaultWithBackendAsync("BankTrunc");
            // The terminal is opened only after the cached vault holds all 301 rows, so the state
            // is built from the full list.
            Scene.until(() -> service.getPlayerVault("BankTrunc").size() == 301, "vault of 301 rows");
            openTerminal("BankTrunc");
            JsonObject bank = Scene.screenBank();
            // The state cuts vitems to 300 and sets vault.truncated to 1; the private
            // bankFieldLine is called by reflection to see the note on the screen.
            assertEquals(300, bank.getAsJsonArray("vitems").size());
            assertEquals(1, bank.getAsJsonObject("vault").get("truncated").getAsInt());
            Method line = ExchangeScreen.class.getDeclaredMethod("bankFieldLine");
            line.setAccessible(true);
            assertTrue(((String) line.invoke(Minecraft.getInstance().screen)).endsWith("· nur erste Einträge"));
        } finally {
            // Restores the backend, stops the local server without delay, and waits until the
            // exchange service reports the backend online again, so later tests in this JVM do not
            // start with it offline.
            service.updateConfig(url, secret);
            big.stop(0);
            ExchangeDataService exchange = ExchangeDataService.getInstance();
            exchange.refreshAsync("BankTrunc");
            Scene.until(exchange::isBackendOnline, "exchange back online");
        }
    }
}
