/*
 * Builds the JSON text that BankNet sends to a player's vault screen. It draws on two sources: the
 * vault list that BankDataService holds for the player's scoreboard name and the player's main
 * inventory slots. Vault entries become rows one by one, while inventory stacks are merged per
 * item id. Both arrays are cut at fixed caps, and a status message is added only when it is
 * non-blank. itemOf resolves item ids both here and for BankNet.
 */
package de.selsarex.bencraft.bank.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.service.BankDataService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Erzeugt den Client-Zustand (Bencraft Bank): kurze Feldnamen,
 * genau ein Tresor-Array, ein Inventar-Array.
 *
 * <pre>{@code
 * {
 *   "t": 123,
 *   "owner": "...",
 *   "vault": { "slots": n, "total": 54, "kinds": n, "items": n, "truncated": 0|1 },
 *   "vitems": [ { "id", "n", "c", "cmp"? } ],
 *   "inv":    [ { "id", "n", "c" } ],
 *   "msg": "...", "msgKind": "ok"
 * }
 * }</pre>
 */
public final class BankUiState {

    /**
     * Sent as the vault's capacity in the total field; nothing in this class limits the vault list
     * to this many entries.
     */
    public static final int VAULT_SLOTS = 54;

    /** Obergrenze fuer die Tresor-Zeilen im Payload. */
    private static final int MAX_VAULT_ROWS = 300;

    /** Obergrenze fuer die Inventar-Zeilen im Payload. */
    private static final int MAX_INV_ROWS = 120;

    private static final int MAIN_SLOTS = 36;

    private BankUiState() {}

    /**
     * Each call builds a new object stamped with the current millisecond time in t, so successive
     * pushes differ even when nothing else changed.
     */
    public static String build(ServerPlayer player, String message, String kind) {
        BankDataService service = BankDataService.getInstance();
        String owner = player.getScoreboardName();

        JsonObject root = new JsonObject();
        root.addProperty("t", System.currentTimeMillis());
        root.addProperty("owner", owner);

        // --- Tresor (vault) ---
        List<VaultItem> vault = service.getPlayerVault(owner);
        // Negative counts add nothing to the total, e.g. counts 5, -2 and 64 give items 69.
        int totalItems = 0;
        for (VaultItem entry : vault) {
            totalItems += Math.max(0, entry.count);
        }
        JsonObject vaultInfo = new JsonObject();
        // Both slots and kinds report the raw list size, including null or empty entries that get
        // no row below.
        vaultInfo.addProperty("slots", vault.size());
        vaultInfo.addProperty("total", VAULT_SLOTS);
        vaultInfo.addProperty("kinds", vault.size());
        vaultInfo.addProperty("items", totalItems);

        JsonArray vaultItems = new JsonArray();
        int shown = 0;
        // Null or empty entries are skipped without counting toward the 300-row cap.
        for (int i = 0; i < vault.size() && shown < MAX_VAULT_ROWS; i++) {
            VaultItem entry = vault.get(i);
            if (entry == null || entry.count <= 0) {
                continue;
            }
            JsonObject obj = new JsonObject();
            obj.addProperty("id", entry.id == null ? "" : entry.id);
            obj.addProperty("n", vaultName(entry));
            obj.addProperty("c", entry.count);
            // cmp is left out for blank component strings, so the key appears only on entries that
            // carry serialized components.
            if (entry.components != null && !entry.components.isBlank()) {
                obj.addProperty("cmp", entry.components);
            }
            vaultItems.add(obj);
            shown++;
        }
        // Compares the full list size with the rows written, so the flag is 1 when the cap was hit
        // and also when any entry was skipped. For example, 3 entries with one empty give shown 2
        // and truncated 1.
        vaultInfo.addProperty("truncated", vault.size() > shown ? 1 : 0);

        // --- Inventar (inv) ---
        JsonArray inventory = new JsonArray();
        int invCount = 0;
        // The cap applies after inventoryRows has merged stacks, so it limits distinct item ids
        // rather than slots.
        for (JsonObject row : inventoryRows(player)) {
            if (invCount >= MAX_INV_ROWS) {
                break;
            }
            inventory.add(row);
            invCount++;
        }

        root.add("vault", vaultInfo);
        root.add("vitems", vaultItems);
        root.add("inv", inventory);

        // msg and msgKind appear only together, and a null kind is sent as info.
        if (message != null && !message.isBlank()) {
            root.addProperty("msg", message);
            root.addProperty("msgKind", kind == null ? "info" : kind);
        }
        return root.toString();
    }

    /** Inventar als Liste von {id,n,c}, gleiche Items zusammengefasst. */
    private static List<JsonObject> inventoryRows(ServerPlayer player) {
        // Both maps keep first-seen order, so rows follow the inventory from slot 0 upward; the
        // int[] lets a count grow in place inside the map.
        Map<String, int[]> counters = new LinkedHashMap<>();
        Map<String, String> meta = new LinkedHashMap<>();
        Inventory inventory = player.getInventory();
        int size = Math.min(MAIN_SLOTS, inventory.getContainerSize());
        for (int i = 0; i < size; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            Identifier key = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (key == null) {
                continue;
            }
            String id = key.toString();
            // Stacks are grouped by registry id only, so variants that differ in components merge
            // into one row; two stacks of 16 with the same id give c 32.
            int[] counter = counters.computeIfAbsent(id, k -> new int[]{0});
            counter[0] += stack.getCount();
            // The row name comes from the first stack met for that id; names on later stacks are
            // ignored.
            meta.putIfAbsent(id, stack.getHoverName().getString());
        }

        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : counters.entrySet()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", entry.getKey());
            obj.addProperty("n", meta.getOrDefault(entry.getKey(), entry.getKey()));
            obj.addProperty("c", entry.getValue()[0]);
            rows.add(obj);
        }
        return rows;
    }

    /** Klartext-Name fuer Tresor-Zeile (Fallback auf Item-Name bzw. Item-ID). */
    private static String vaultName(VaultItem item) {
        // Name order: first the stored name, then the item's default display name, then the raw id
        // when the id does not resolve or resolves to air.
        if (item.name != null && !item.name.isBlank()) {
            return item.name;
        }
        Item base = itemOf(item.id);
        return base != null && base != Items.AIR
                ? new ItemStack(base).getHoverName().getString()
                : item.id;
    }

    /** Item-Registry-Aufloesung (auch von BankNet genutzt). */
    public static Item itemOf(String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        // Ids without a namespace get minecraft added, so diamond becomes minecraft:diamond;
        // tryParse returns null for malformed text instead of throwing.
        Identifier identifier = Identifier.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (identifier == null) {
            return null;
        }
        try {
            // Exceptions from the registry lookup are turned into null, so callers only need to
            // handle null and air.
            return BuiltInRegistries.ITEM.getValue(identifier);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Beschreibung der Feldschluessel des Payloads. */
    public static java.util.Map<String, String> schemaKeys() {
        // Map.of gives an unmodifiable map describing the three array and object sections of the
        // payload.
        return java.util.Map.of(
                "vault", "slots/total/kinds/items/truncated",
                "vitems", "id/n/c/cmp (cmp nur bei Varianten)",
                "inv", "id/n/c");
    }
}
