/*
 * Runs the server side of the vault screen. It registers both payload channels and keeps a set of
 * players whose screen is open. It sends each of them the vault and inventory as JSON built by
 * BankUiState. Incoming actions are queued onto the server with execute and dispatched by handle.
 * Deposits and withdrawals are confirmed through BankDataService before the inventory changes, and
 * each deposit, withdraw and refresh is answered with a fresh state and a status line. tickPush,
 * called repeatedly, triggers pushToOpenUis on every 40th call while the set is non-empty, and
 * clear resets both the set and the counter.
 */
package de.selsarex.bencraft.bank.net;

import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.service.BankDataService;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Netzwerk-Logik der Tresor-Anzeige: registriert Payloads, verwaltet, wer die Anzeige
 * geoeffnet hat, schickt den Zustand (Tresor + Inventar) push-basiert und verarbeitet
 * Aktionen (Einlagern/Auszahlen) serverseitig.
 */
public final class BankNet {

    /** Spieler mit offener Tresor-Anzeige (serverseitig verwaltet). */
    private static final Set<UUID> UI_OPEN = ConcurrentHashMap.newKeySet();

    /** Push alle 40 Ticks. */
    private static final int PUSH_INTERVAL_TICKS = 40;

    /** Spieler-Hauptinventar (ohne Ruestung/Offhand). */
    private static final int MAIN_SLOTS = 36;

    /**
     * Counts tickPush calls made while some screen is open since the last push; it is reset to 0
     * after each push and by clear.
     */
    private static int tickCounter = 0;

    private BankNet() {}

    /** Registriert die Payload-Typen. */
    public static void registerPayloads() {
        // State goes server to client and actions client to server. Fabric requires a payload type
        // to be registered before a receiver is registered for it or it is sent, so call this
        // before registerServerHandlers.
        PayloadTypeRegistry.clientboundPlay().register(BankUiPayload.TYPE, BankUiPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BankActionPayload.TYPE, BankActionPayload.CODEC);
    }

    /** Registriert die serverseitigen Empfaenger. */
    public static void registerServerHandlers() {
        ServerPlayNetworking.registerGlobalReceiver(BankActionPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // Without a server there is nothing to run the action on, so the packet is dropped
            // silently.
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            // handle runs later as a task on the server's queue rather than inside the receiver
            // callback, so inventory and vault changes happen in the server's own task order.
            server.execute(() -> handle(player, payload));
        });
    }

    /** Prueft, ob der Client die Tresor-Anzeige unterstuetzt. */
    public static boolean clientSupportsUi(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // canSend reports whether this client announced the state channel; an exception counts as
        // no support, which makes sendUiState skip the player and the push loop drop them.
        try {
            return ServerPlayNetworking.canSend(player, BankUiPayload.TYPE);
        } catch (Exception ex) {
            return false;
        }
    }

    /** Markiert den Spieler als offen fuehrend (Push aktiv). */
    public static void markOpen(ServerPlayer player) {
        if (player != null) {
            UI_OPEN.add(player.getUUID());
        }
    }

    /** Entfernt den Spieler aus der Offen-Liste. */
    public static void closeUi(ServerPlayer player) {
        if (player != null) {
            UI_OPEN.remove(player.getUUID());
        }
    }

    /** Sendet eine neue Zustandsfassung (mit optionaler Statuszeile). */
    public static void sendUiState(ServerPlayer player, String message, String kind) {
        // This form always sends open=false in the payload; only the four-argument form can set
        // the flag.
        sendUiState(player, message, kind, false);
    }

    public static void sendUiState(ServerPlayer player, String message, String kind, boolean open) {
        // Players whose client lacks the channel get nothing, and the JSON is not even built for
        // them.
        if (!clientSupportsUi(player)) {
            return;
        }
        // Any failure while building or sending is only logged to standard error, so callers never
        // see an exception from here.
        try {
            String json = BankUiState.build(player, message, kind);
            ServerPlayNetworking.send(player, new BankUiPayload(json, open));
        } catch (Exception ex) {
            System.err.println("[BencraftBank] Zustand konnte nicht gesendet werden: " + ex.getMessage());
        }
    }

    /** Schiebt aktualisierte Zustaende an alle offen fuehrenden Spieler (auf dem Server-Thread). */
    public static void pushToOpenUis(MinecraftServer server) {
        // Nothing is queued when no screen is open.
        if (server == null || UI_OPEN.isEmpty()) {
            return;
        }
        // The loop runs as a server task; the concurrent key set's iterator tolerates the removals
        // made inside the loop.
        server.execute(() -> {
            for (UUID uuid : UI_OPEN) {
                ServerPlayer player = server.getPlayerList().getPlayer(uuid);
                // Players who left or are dead are dropped from the set, so they get no more
                // pushes until markOpen adds them again.
                if (player == null || !player.isAlive()) {
                    UI_OPEN.remove(uuid);
                    continue;
                }
                if (!clientSupportsUi(player)) {
                    UI_OPEN.remove(uuid);
                    continue;
                }
                // Periodic pushes carry no status line, because BankUiState adds msg only for a
                // non-blank message.
                sendUiState(player, null, null);
            }
        });
    }

    /** Push im 40-Tick-Takt. */
    public static void tickPush(MinecraftServer server) {
        // The counter only advances while some screen is open. For example, after 39 such calls,
        // the 40th pushes and resets the counter to 0.
        if (UI_OPEN.isEmpty()) {
            return;
        }
        tickCounter++;
        if (tickCounter < PUSH_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        pushToOpenUis(server);
    }

    private static void handle(ServerPlayer player, BankActionPayload payload) {
        // Unknown or empty actions fall to the empty default and get no reply at all.
        String action = payload.action() == null ? "" : payload.action();
        switch (action) {
            case "deposit" -> handleDeposit(player, payload);
            case "withdraw" -> handleWithdraw(player, payload);
            case "close" -> closeUi(player);
            case "refresh" -> {
                // The reply is sent at once with the vault data the service already holds, while
                // the backend sync runs separately; later pushes carry whatever it loads.
                BankDataService.getInstance().syncVaultWithBackendAsync(player.getScoreboardName());
                sendUiState(player, "Tresor wird neu geladen ...", "info");
            }
            default -> {
            }
        }
    }

    /** Einlagern: Items aus dem Inventar mit Backend synchron bestaetigen lassen. */
    private static void handleDeposit(ServerPlayer player, BankActionPayload payload) {
        // A null from itemOf, for example for a blank id, ends the deposit with an error before
        // the inventory is read.
        Item item = BankUiState.itemOf(payload.itemId());
        if (item == null) {
            sendUiState(player, "Unbekannter Gegenstand.", "err");
            return;
        }
        String name = new ItemStack(item).getHoverName().getString();
        // Only slots 0 to 35 are counted, so items in armour or offhand slots are never available
        // for deposit.
        int available = countInMainInventory(player, item);
        if (available <= 0) {
            sendUiState(player, "Du hast kein " + name + " im Inventar.", "err");
            return;
        }
        // A count of 0 or less means everything available. With 130 diamonds, count 0 gives wanted
        // 130 and count 200 is cut to 130.
        int wanted = clampAmount(payload.count(), available);
        if (wanted <= 0) {
            sendUiState(player, "Ungültige Menge.", "err");
            return;
        }

        // Deposits go to the backend one inventory stack at a time, each as a copy with its own
        // components, e.g. 130 diamonds lying as 64, 64 and 2 become three deposits.
        Inventory inventory = player.getInventory();
        int size = Math.min(MAIN_SLOTS, inventory.getContainerSize());
        int deposited = 0;
        // remaining stops the loop once wanted units are sent. With wanted 100 over two stacks of
        // 64, the orders are 64 and 36, and the second stack keeps 28.
        for (int i = 0, remaining = wanted; i < size && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || stack.getItem() != item) {
                continue;
            }
            ItemStack order = stack.copyWithCount(Math.min(remaining, stack.getCount()));
            // A stack is shrunk only after the backend confirms its order. On the first refusal
            // the loop stops, and stacks confirmed before it stay deposited.
            if (!BankDataService.getInstance().depositToVault(player.getScoreboardName(), order)) {
                break;
            }
            stack.shrink(order.getCount());
            deposited += order.getCount();
            remaining -= order.getCount();
        }

        // A partial deposit still counts as success and reports only the confirmed amount; the
        // vault is resynced only when nothing was confirmed.
        if (deposited > 0) {
            sendUiState(player, "Eingelagert: " + deposited + "x " + name, "ok");
        } else {
            syncVault(player);
            sendUiState(player, "Einzahlung nicht bestätigt – " + name + " bleibt im Inventar.", "err");
        }
    }

    /** Auszahlen: Platz pruefen, dann mit Backend bestaetigen und ins Inventar geben. */
    private static void handleWithdraw(ServerPlayer player, BankActionPayload payload) {
        String itemId = payload.itemId();
        BankDataService service = BankDataService.getInstance();
        String owner = player.getScoreboardName();
        // The list position of the first entry whose id matches, ignoring case, is what later goes
        // to withdrawVaultItem as slot, not the entry's own slot field.
        List<VaultItem> vault = service.getPlayerVault(owner);

        int slot = -1;
        for (int i = 0; i < vault.size(); i++) {
            VaultItem entry = vault.get(i);
            if (entry != null && entry.id != null && entry.id.equalsIgnoreCase(itemId)) {
                slot = i;
                break;
            }
        }
        if (slot < 0) {
            sendUiState(player, "Dieser Gegenstand liegt nicht im Tresor.", "err");
            return;
        }

        VaultItem entry = vault.get(slot);
        // A negative stored count is treated as 0, which makes clampAmount return 0 and ends the
        // withdrawal with an error.
        int stored = Math.max(0, entry.count);
        int wanted = clampAmount(payload.count(), stored);
        if (wanted <= 0) {
            sendUiState(player, "Keine Menge zum Auszahlen vorhanden.", "err");
            return;
        }

        // An unresolvable id falls back to a chest only for the display name and the space check;
        // the stack handed out is built by createStackFromVault from the returned entry.
        Item item = BankUiState.itemOf(entry.id);
        if (item == null) {
            item = Items.CHEST;
        }
        String name = new ItemStack(item).getHoverName().getString();
        // Space is checked before the backend call, so a full inventory never removes anything
        // from the vault.
        if (!canFit(player, item, wanted)) {
            sendUiState(player, "Kein Platz im Inventar für " + wanted + "x " + name + ".", "err");
            return;
        }

        VaultItem withdrawn = service.withdrawVaultItem(owner, slot, wanted);
        // What is handed out follows withdrawn.count as returned by the service, not the locally
        // computed wanted amount.
        if (withdrawn == null || withdrawn.count <= 0) {
            syncVault(player);
            sendUiState(player, "Auszahlung nicht bestätigt – der Tresor bleibt unverändert.", "err");
            return;
        }

        ItemStack give = BankDataService.createStackFromVault(withdrawn);
        int maxStack = Math.max(1, give.getMaxStackSize());
        // Splits the amount into stacks no larger than the maximum stack size. For example, 130
        // with a maximum of 64 gives 64, 64 and 2. Each part is a copy, so the template keeps its
        // components.
        for (int remaining = withdrawn.count; remaining > 0;) {
            int take = Math.min(remaining, maxStack);
            ItemStack part = give.copy();
            part.setCount(take);
            player.getInventory().placeItemBackInInventory(part);
            remaining -= take;
        }
        // Sends the changed slots of the open container to the client before the new screen state
        // goes out.
        player.containerMenu.broadcastChanges();
        sendUiState(player, "Ausgezahlt: " + withdrawn.count + "x " + name, "ok");
    }

    private static void syncVault(ServerPlayer player) {
        BankDataService.getInstance().syncVaultWithBackendAsync(player.getScoreboardName());
    }

    /**
     * Begrenzt eine Wunschmenge auf den vorhandenen Bestand.
     * Ein Wert {@code <= 0} steht fuer "alles".
     */
    private static int clampAmount(int requested, int available) {
        // Worked values: available 0 gives 0 whatever is requested. Requested 0 or -1 with
        // available 10 gives 10, and requested 15 with available 10 gives 10.
        if (available <= 0) {
            return 0;
        }
        if (requested <= 0) {
            return available;
        }
        return Math.min(requested, available);
    }

    /** Zaehlt, wie viele Einheiten eines Items im Hauptinventar vorhanden sind. */
    private static int countInMainInventory(ServerPlayer player, Item item) {
        Inventory inventory = player.getInventory();
        int size = Math.min(MAIN_SLOTS, inventory.getContainerSize());
        int total = 0;
        for (int i = 0; i < size; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() == item) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Prueft, ob eine gewuenschte Menge eines Items vollstaendig in das Hauptinventar passt. */
    private static boolean canFit(ServerPlayer player, Item item, int amount) {
        Inventory inventory = player.getInventory();
        int size = Math.min(MAIN_SLOTS, inventory.getContainerSize());
        // Room counts a full stack for each empty slot plus the gap in each partly filled stack of
        // the same item, matched by item only. For example, stacks of 60 and 62 plus one empty
        // slot give 4 + 2 + 64 = 70 units for a 64-stack item.
        int maxStack = Math.max(1, new ItemStack(item).getMaxStackSize());
        int room = 0;
        for (int i = 0; i < size; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                room += maxStack;
            } else if (stack.getItem() == item && stack.getCount() < maxStack) {
                room += maxStack - stack.getCount();
            }
            // Returns early as soon as the room found so far covers the amount.
            if (room >= amount) {
                return true;
            }
        }
        return room >= amount;
    }

    /** Offen-Liste leeren und Takt-Zaehler zuruecksetzen. */
    public static void clear() {
        // Both the open set and the counter are static, so this resets all state the class keeps
        // between calls.
        UI_OPEN.clear();
        tickCounter = 0;
    }

    /**
     * Package-private count of players currently in the open set.
     */
    static int openUiCount() {
        return UI_OPEN.size();
    }
}
