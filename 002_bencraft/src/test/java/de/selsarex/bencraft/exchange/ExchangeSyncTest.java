/*
 * Checks that the exchange service's background work writes its state to disk, and that a fresh
 * service started on a copied config directory brings that state back. The first test makes a real
 * purchase and forces a refresh. It polls state-cache.json until both wallets hold the expected
 * balances, then restarts on a copy and checks wallets, catalog and prices, while buying still
 * answers "offline". The second test watches an open order enter pending-trades.json and leave it
 * once finished. It then restarts with three hand-written open orders and checks what
 * reconciliation does with each one. Both tests use the shared service singleton and fixed paths
 * under config.
 */
package de.selsarex.bencraft.exchange;

import static de.selsarex.bencraft.exchange.ExchangeScene.await;
import static de.selsarex.bencraft.exchange.ExchangeScene.chat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Background sync: the state cache, the pending-order file, and what a restart brings back. */
class ExchangeSyncTest {

    /**
     * Paths relative to the working directory, read after the running service has written them;
     * each restart instead reads a copy placed in its own fresh directory.
     */
    private static final File CACHE = new File("config/bencraft_exchange/state-cache.json");
    private static final File PENDING = new File("config/bencraft_exchange/pending-trades.json");

    /**
     * Returns null when the file is missing, unreadable or not valid JSON (Gson throws a
     * RuntimeException for that), so await loops can poll a file that is not yet written without
     * failing.
     */
    private static JsonElement read(File f) {
        try {
            return JsonParser.parseString(Files.readString(f.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Creates for example restart-cache-123456789/bencraft_exchange and returns the parent
     * restart-cache-123456789, the config root that ExchangeScene.restart expects; the nanoTime
     * suffix keeps runs from reusing files left by earlier ones.
     */
    private static File freshConfigDir(String name) throws IOException {
        File dir = new File(name + "-" + System.nanoTime(), "bencraft_exchange");
        Files.createDirectories(dir.toPath());
        return dir.getParentFile();
    }

    /**
     * Adds up the matching item over every slot, so split stacks count together; stacks of 1 and 2
     * cobblestone in two slots give 3.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.getItem() == item) n += s.getCount();
        }
        return n;
    }

    /**
     * An absent wallet gives NaN, which equals no number, so the await condition below stays false
     * until the wallet has been written.
     */
    private static double walletBalance(JsonObject wallets, String key) {
        return wallets.has(key) ? wallets.getAsJsonObject(key).get("balance").getAsDouble() : Double.NaN;
    }

    /**
     * One purchase, then a forced refresh; the cache it writes must be enough for a restarted
     * service to show the same balances, catalog and prices.
     */
    @Test
    void theStateRefreshWritesTheCacheAndARestartBringsBackTheStateAndEveryWallet() throws IOException {
        ExchangeDataService svc = ExchangeDataService.getInstance();
        // ExSyncA never trades, so its balance is expected to stay at 500.0, which is checked in
        // the cache and after the restart.
        ExchangeScene.join("ExSyncA", false, false);
        ServerPlayer b = ExchangeScene.join("ExSyncB", false, false);
        assertEquals("ok", svc.submitBuy(b, "minecraft:cobblestone", 2));
        // The purchase completes in the background; the wait ends only when the order is no longer
        // pending and both cobblestone have reached the inventory.
        assertTrue(await(() -> !svc.hasPendingFor(b.getUUID().toString()) && count(b, Items.COBBLESTONE) == 2));
        double balanceB = ExchangeScene.balance("ExSyncB");
        // Paying for the cobblestone must have taken money from the 500.0 that ExSyncA still has.
        assertTrue(balanceB < 500.0);

        // The 20-second job writes the cache anew.
        ExchangeScene.settle(300);
        // Deleting the cache first means any file found afterwards was written by this refresh and
        // not left from earlier.
        Files.deleteIfExists(CACHE.toPath());
        svc.refreshAsync();
        // Wallets are keyed by the lower-cased player name (ExSyncA under exsynca); the loop
        // retries until the refreshed file holds both balances.
        assertTrue(await(() -> {
            JsonElement root = read(CACHE);
            if (root == null || !root.getAsJsonObject().has("wallets")) return false;
            JsonObject wallets = root.getAsJsonObject().getAsJsonObject("wallets");
            return walletBalance(wallets, "exsynca") == 500.0 && walletBalance(wallets, "exsyncb") == balanceB;
        }), "state-cache.json holds every wallet");
        // Read again outside the lambda; the await above has already shown that the file parses
        // and has content.
        JsonObject state = read(CACHE).getAsJsonObject().getAsJsonObject("state");
        assertEquals(11, state.getAsJsonObject("prices").size());
        assertEquals(11, state.getAsJsonArray("catalog").size());

        // Restart on a copy of the cache.
        File config = freshConfigDir("restart-cache");
        // Only the cache is copied, so the restarted service has nothing else to load its state
        // from.
        Files.copy(CACHE.toPath(), new File(config, "bencraft_exchange/state-cache.json").toPath());
        ExchangeDataService restarted = ExchangeScene.restart(config);
        assertEquals(500.0, restarted.balanceOf("ExSyncA"));
        assertEquals(balanceB, restarted.balanceOf("ExSyncB"));
        assertEquals(11, restarted.getCatalog().size());
        assertNotNull(restarted.getPrice("minecraft:diamond"));
        // The restored data answers reads, but buying is refused with "offline" until a real sync
        // has run.
        assertEquals("offline", restarted.submitBuy(b, "minecraft:cobblestone", 1),
                "cached data does not unlock trading before a real sync");
    }

    /**
     * Builds one open order in the same shape as the entries in pending-trades.json, stamped with
     * the current time, so a restarted service loads it like an order it saved itself.
     */
    private static JsonObject order(String requestId, String kind, ServerPlayer p, String itemId, String itemName,
            int count) {
        JsonObject o = new JsonObject();
        o.addProperty("requestId", requestId);
        o.addProperty("kind", kind);
        o.addProperty("mcName", p.getScoreboardName());
        o.addProperty("playerUuid", p.getUUID().toString());
        o.addProperty("itemId", itemId);
        o.addProperty("itemName", itemName);
        o.addProperty("count", count);
        o.addProperty("createdAt", System.currentTimeMillis());
        return o;
    }

    @Test
    void pendingOrdersAreKeptInAFileAndReconciledWithTheBackendAfterARestart() throws IOException {
        ExchangeDataService svc = ExchangeDataService.getInstance();
        ServerPlayer p = ExchangeScene.join("ExReconciler", false, true);
        String uuid = p.getUUID().toString();
        // A single tick runs the sent command; by then the order must be pending and already
        // written to the file.
        ExchangeScene.send("buy", "minecraft:redstone", 3);
        Main.tick(1);
        assertTrue(svc.hasPendingFor(uuid));
        String requestId = null;
        // Finds this player's entry among all open orders and keeps its requestId for the checks
        // below.
        for (JsonElement e : read(PENDING).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("playerUuid").getAsString().equals(uuid)) {
                assertEquals("buy", o.get("kind").getAsString());
                assertEquals(3, o.get("count").getAsInt());
                requestId = o.get("requestId").getAsString();
            }
        }
        assertNotNull(requestId, "pending-trades.json holds the open order");
        assertTrue(await(() -> !svc.hasPendingFor(uuid) && count(p, Items.REDSTONE) == 3));
        // Once the purchase is delivered, the order's requestId must no longer appear anywhere in
        // the file.
        assertFalse(read(PENDING).toString().contains(requestId), "a finished order leaves the file");

        // A restart with three orders still open: the backend booked the first, never saw the others.
        File config = freshConfigDir("restart-pending");
        JsonArray open = new JsonArray();
        // Reuses the requestId the backend has already booked; the sale and the diamond purchase
        // get fresh random ids the backend has never seen.
        open.add(order(requestId, "buy", p, "minecraft:redstone", "Redstone", 3));
        open.add(order(UUID.randomUUID().toString(), "sell", p, "emerald", "Smaragd", 2));
        open.add(order(UUID.randomUUID().toString(), "buy", p, "minecraft:diamond", "Diamant", 1));
        Files.writeString(new File(config, "bencraft_exchange/pending-trades.json").toPath(), open.toString());
        ExchangeDataService restarted = ExchangeScene.restart(config);
        // All three orders from the file are loaded as pending before any reconciliation runs.
        assertEquals(3, restarted.getPendingCount());

        restarted.attachServer(p.level().getServer()); // SERVER_STARTED: reconcile at once
        // Redstone goes from 3 to 6 because the booked purchase is delivered a second time, and
        // the 2 emeralds arrive because the unbooked sale is handed back.
        assertTrue(await(() -> restarted.getPendingCount() == 0 && count(p, Items.REDSTONE) == 6
                && count(p, Items.EMERALD) == 2), "booked purchase delivered, unbooked sale returned");
        assertEquals(0, count(p, Items.DIAMOND), "an unbooked purchase delivers nothing");
        assertTrue(chat(p).contains("Nachträglich geliefert: 3x Redstone"));
        assertTrue(chat(p).contains("Verkauf konnte nicht gebucht werden – 2x Smaragd wurden dir zurückgegeben."));
    }
}
