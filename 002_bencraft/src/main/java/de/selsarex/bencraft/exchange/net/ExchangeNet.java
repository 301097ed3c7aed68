/*
 * Connects the exchange screen to the server through Fabric networking. It registers one
 * clientbound UI payload and two serverbound action payloads, queues incoming actions as server
 * tasks, and answers them with a JSON UI state. Two UUID-keyed collections hold the shared state:
 * UI_OPEN marks players whose screen is open, and LIST_QUERIES keeps each player's last list query
 * so that pushToOpenUis and afterTrade can reload that page. Buy, inventory-sell and vault-sell
 * actions are submitted to ExchangeDataService; an accepted order reloads the player's list page,
 * and a rejected one is turned into a German message by errorText.
 */
package de.selsarex.bencraft.exchange.net;

import com.google.gson.JsonObject;

import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;
import de.selsarex.bencraft.exchange.service.MarketDataService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
 * Serverseitige Netzwerk-Anbindung des Handels-Guis:
 *   - registriert die Payloads und Empfaenger,
 *   - verarbeitet Kauf-, Verkaufs- und Listen-Aktionen,
 *   - haelt den Gui-Zustand der offenen Guis aktuell.
 */
public final class ExchangeNet {

    /** Spieler mit offenem Gui. */
    private static final Set<UUID> UI_OPEN = ConcurrentHashMap.newKeySet();

    private ExchangeNet() {
    }

    // ── Registrierung ───────────────────────────────────────────────────────────

    public static void registerPayloads() {
        // ExchangeUiPayload travels to the client, and the two action payloads come from it.
        PayloadTypeRegistry.clientboundPlay().register(ExchangeUiPayload.TYPE, ExchangeUiPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ExchangeActionPayload.TYPE, ExchangeActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MarketActionPayload.TYPE, MarketActionPayload.CODEC);
    }

    public static void registerServerHandlers() {
        // Each receiver looks up the sender's server and queues the work with execute. If the
        // level has no server, the payload is dropped.
        ServerPlayNetworking.registerGlobalReceiver(ExchangeActionPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            server.execute(() -> handle(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(MarketActionPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            server.execute(() -> MarketDataService
                    .getInstance().handleAction(player, payload));
        });
    }

    // ── Haupt-API ───────────────────────────────────────────────────────────────

    public static boolean clientSupportsUi(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // canSend is true only once the client has announced the ExchangeUiPayload channel. A
        // failed check counts as no support, and sendUiState and pushToOpenUis both pass this test
        // before sending.
        try {
            return ServerPlayNetworking.canSend(player, ExchangeUiPayload.TYPE);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void markOpen(ServerPlayer player) {
        if (player != null) {
            UI_OPEN.add(player.getUUID());
        }
    }

    public static void closeUi(ServerPlayer player) {
        if (player != null) {
            // The stored query is forgotten too, so later states are built with a null query until
            // the next list action.
            UI_OPEN.remove(player.getUUID());
            LIST_QUERIES.remove(player.getUUID());
        }
    }

    /** Letzte Listen-Abfrage des Spielers, sonst null. */
    static ListQuery listQueryOf(ServerPlayer player) {
        return player == null ? null : LIST_QUERIES.get(player.getUUID());
    }

    /** Schickt den vollstaendigen Gui-Zustand an den Spieler. */
    public static void sendUiState(ServerPlayer player, String msg, String msgKind) {
        sendUiState(player, msg, msgKind, ExchangeUiPayload.NO_START_TAB);
    }

    public static void sendUiState(ServerPlayer player, String msg, String msgKind, int startTab) {
        if (!clientSupportsUi(player)) {
            return;
        }
        // A player who has not sent a list action yet gets a null query passed through as is.
        String json = ExchangeUiState.build(player, msg, msgKind, LIST_QUERIES.get(player.getUUID()));
        ServerPlayNetworking.send(player, new ExchangeUiPayload(json, startTab));
    }

    /** Push an alle offenen Guis. */
    public static void pushToOpenUis(MinecraftServer server) {
        if (server == null || UI_OPEN.isEmpty()) {
            return;
        }
        // The whole sweep runs as one queued server task. Removing ids from UI_OPEN while
        // iterating is allowed because it is a concurrent key set.
        server.execute(() -> {
            ExchangeDataService exchange = ExchangeDataService.getInstance();
            for (UUID id : UI_OPEN) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Players who are not online are skipped but stay marked.
                if (player == null) {
                    continue;
                }
                // A client that no longer supports the UI channel is dropped from both
                // collections.
                if (!clientSupportsUi(player)) {
                    UI_OPEN.remove(id);
                    LIST_QUERIES.remove(id);
                    continue;
                }
                ListQuery query = LIST_QUERIES.get(id);
                if (query != null) {
                    exchange.requestPage(query);
                }
                // Guthaben neu laden, wenn unbekannt oder aelter als 25 s
                long walletAge = exchange.walletAgeMs(player.getScoreboardName());
                // Ages are in milliseconds: an age of 30000 triggers a refresh, and 10000 does
                // not.
                if (walletAge < 0 || walletAge > 25_000) {
                    exchange.refreshWallet(player.getScoreboardName());
                }
                sendUiState(player, null, null);
            }
        });
    }

    // ── Daten-Empfang ───────────────────────────────────────────────────────────

    private static final Map<UUID, ListQuery> LIST_QUERIES = new ConcurrentHashMap<>();

    private static void handle(ServerPlayer player, ExchangeActionPayload payload) {
        ExchangeDataService exchange = ExchangeDataService.getInstance();
        // A null action becomes empty and, like any unrecognised action, does nothing.
        String action = payload.action() == null ? "" : payload.action();

        switch (action) {
            case "buy" -> handleBuy(player, exchange, payload);
            case "sell" -> handleSell(player, exchange, payload);
            case "sellvault" -> handleSellVault(player, exchange, payload);
            case "list" -> handleList(player, exchange, payload);
            case "close" -> closeUi(player);
            case "refresh" -> {
                // The state is sent as soon as refreshAsync returns, without waiting for the
                // refresh itself.
                exchange.refreshAsync(player.getScoreboardName());
                sendUiState(player, null, null);
            }
            default -> {
            }
        }
    }

    /**
     * Listen-Abfrage des Guis: merkt sich die Anfrage fuer den periodischen
     * Push und stoesst den ersten Abgleich sofort an.
     */
    private static void handleList(ServerPlayer player, ExchangeDataService exchange,
                                    ExchangeActionPayload payload) {
        ListQuery query = ListQuery.parse(payload.itemId());
        // A query with have() set but no ids is filled with everything the player owns, from both
        // inventory and vault. If the player owns nothing, the parsed query is stored unchanged.
        if (query.have() && query.ids().isBlank()) {
            String owned = ownedIds(player);
            if (!owned.isBlank()) {
                query = query.withIds(owned);
            }
        }
        // The query is stored before the page request, so afterTrade, pushToOpenUis and
        // sendUiState all work from this same query.
        LIST_QUERIES.put(player.getUUID(), query);
        // Inventar-IDs fuer die Kursabfrage vormerken
        exchange.noteQuoteIds(inventoryIdList(player));
        exchange.requestPage(query);
        sendUiState(player, null, null);
    }

    /** Kommagetrennte Ressourcen-IDs aus dem Inventar des Spielers. */
    static String inventoryIds(ServerPlayer player) {
        return String.join(",", inventoryIdList(player));
    }

    /** Eigentum des Spielers: Inventar UND Tresor (nur Bestand > 0). */
    static String ownedIds(ServerPlayer player) {
        // The LinkedHashSet keeps inventory ids first, in inventory order, then adds vault ids and
        // drops repeats.
        LinkedHashSet<String> ids = new LinkedHashSet<>(inventoryIdList(player));
        // For a null player inventoryIdList gives an empty list, so the result is an empty string.
        if (player == null) {
            return String.join(",", ids);
        }
        try {
            for (VaultItem item
                    : BankDataService.getInstance()
                            .getPlayerVault(player.getScoreboardName())) {
                // Vault entries with a null or blank id, or with a count of zero or less, are
                // skipped. Each kept id passes through fullId before it reaches the set.
                if (item != null && item.id != null && !item.id.isBlank() && item.count > 0) {
                    ids.add(ExchangeDataService.fullId(item.id));
                }
            }
        } catch (Exception e) {
            // If the vault cannot be read, the error is logged and only the inventory ids are
            // returned.
            System.err.println("[BencraftBoerse] Tresor-Auswahl nicht lesbar: " + e.getMessage());
        }
        return String.join(",", ids);
    }

    static List<String> inventoryIdList(ServerPlayer player) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (player == null) {
            return new ArrayList<>(ids);
        }
        Inventory inv = player.getInventory();
        // Walks every slot the inventory reports and skips ids that are blank or equal to "air".
        // Each id appears once, in first-seen order.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) {
                String id = ExchangeDataService.itemIdOf(s);
                if (!id.isBlank() && !"air".equals(id)) {
                    ids.add(id);
                }
            }
        }
        return new ArrayList<>(ids);
    }

    /** Nach jeder Buchung: bekannte Listen-Seiten invalidieren + sofort neu laden. */
    private static void afterTrade(ServerPlayer player, ExchangeDataService exchange) {
        ListQuery query = listQueryOf(player);
        // Players who never sent a list action have no page to reload, so nothing happens for
        // them.
        if (query == null) {
            return;
        }
        exchange.invalidatePage(query);
        exchange.requestPage(query);
    }

    private static void handleBuy(ServerPlayer player, ExchangeDataService exchange,
                                   ExchangeActionPayload payload) {
        String itemId = payload.itemId();
        // Counts of zero or below become 1, so a payload count of -5 buys one item. Any result
        // other than "ok" is treated as an error code for errorText.
        int count = Math.max(1, payload.count());
        String result = exchange.submitBuy(player, itemId, count);
        String name = itemName(itemId);
        if ("ok".equals(result)) {
            afterTrade(player, exchange);
            sendUiState(player, "Kauf wird gebucht: " + count + "x " + name + " …", "info");
        } else {
            sendUiState(player, errorText(result, name), "err");
        }
    }

    private static void handleSell(ServerPlayer player, ExchangeDataService exchange,
                                    ExchangeActionPayload payload) {
        String itemId = payload.itemId();
        int wanted = Math.max(1, payload.count());
        // Stacks are matched by item only, so enchanted or renamed stacks count towards carried as
        // well.
        int carried = countInInventory(player, itemId);
        String name = itemName(itemId);
        if (carried <= 0) {
            sendUiState(player, "Du hast kein " + name + " im Inventar.", "err");
            return;
        }
        // Example: wanting 100 while carrying 40 sells 40, but takeCopy below then limits this to
        // the stacks like the first one, at most one stack.
        int sell = Math.min(wanted, carried);
        ItemStack stack = takeCopy(player, itemId, sell);
        if (stack.isEmpty()) {
            sendUiState(player, "Ware konnte nicht entnommen werden.", "err");
            return;
        }
        // The copy is submitted, not the inventory stacks. Its count can be lower than sell, so
        // both the removal and the message use stack.getCount().
        String result = exchange.submitSell(player, stack);
        if ("ok".equals(result)) {
            // erst nach angenommener Order entnehmen
            removeFromInventory(player, stack, stack.getCount());
            afterTrade(player, exchange);
            sendUiState(player, "Verkauf wird gebucht: " + stack.getCount() + "x " + name + " …", "info");
        } else {
            // Inventar bleibt unveraendert
            sendUiState(player, errorText(result, name), "err");
        }
    }

    /** Tresor-Verkauf: nur unbearbeitete Ware. */
    private static void handleSellVault(ServerPlayer player, ExchangeDataService exchange,
                                         ExchangeActionPayload payload) {
        String itemId = payload.itemId();
        int wanted = Math.max(1, payload.count());
        String name = itemName(itemId);
        VaultItem entry =
                BankDataService.getInstance()
                        .findVaultItem(player.getScoreboardName(), itemId, true);
        // A missing entry and a negative count both give 0, and so both lead to the error message.
        int owned = entry == null ? 0 : Math.max(0, entry.count);
        if (owned <= 0) {
            sendUiState(player, "Im Tresor liegt kein " + name
                    + " (nur unbearbeitete Ware ist ankaufbar).", "err");
            return;
        }
        // Example: asking for 10 with 3 in the vault submits 3. The player's inventory is not
        // touched on this path.
        int sell = Math.min(wanted, owned);
        String result = exchange.submitSellFromVault(player, itemId, sell);
        if ("ok".equals(result)) {
            afterTrade(player, exchange);
            sendUiState(player, "Tresor-Verkauf wird gebucht: " + sell + "x " + name + " …", "info");
        } else {
            sendUiState(player, errorText(result, name), "err");
        }
    }

    /** Meldung (z. B. Order-Ergebnis) an den Spieler. */
    public static void notifyResult(ServerPlayer player, String text, String msgKind) {
        // Null or blank texts are dropped, so no empty message is ever sent.
        if (player == null || text == null || text.isBlank()) {
            return;
        }
        sendUiState(player, text, msgKind);
    }

    // ── Inventar ────────────────────────────────

    private static int countInInventory(ServerPlayer player, String itemId) {
        // Unknown ids count as zero. Stacks are compared by item alone, ignoring components.
        Item item = ExchangeDataService.itemOf(itemId);
        if (item == null) {
            return 0;
        }
        int count = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == item) {
                count += s.getCount();
            }
        }
        return count;
    }

    /** Kopie der Ware (nur Stacks wie der erste, hoechstens ein Stack) als Verkaufs-Exemplar (Inventar unberuehrt). */
    private static ItemStack takeCopy(ServerPlayer player, String itemId, int amount) {
        Item item = ExchangeDataService.itemOf(itemId);
        if (item == null) {
            return ItemStack.EMPTY;
        }
        int need = amount;
        ItemStack representative = ItemStack.EMPTY;
        Inventory inv = player.getInventory();
        // The loop stops once need reaches zero, so amount minus need is the quantity found.
        // Example: amount 40 with matching stacks of 10 and 50 takes need to 30 and then 0, giving
        // a count of 40.
        for (int i = 0; i < inv.getContainerSize() && need > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == item
                    && (representative.isEmpty() || ItemStack.isSameItemSameComponents(s, representative))) {
                if (representative.isEmpty()) {
                    representative = s.copy();
                }
                // Only stacks with the first one's components count; what they hold caps the copy.
                need -= Math.min(need, s.getCount());
            }
        }
        // With no matching stack the result is EMPTY, which handleSell reports as goods that could
        // not be taken.
        if (representative.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack copy = representative.copy();
        // The copy takes its components from the first matching stack and is capped at what the
        // stacks like it hold and at that item's max stack size. Example: 100 cobblestone gives 64.
        copy.setCount(Math.min(amount - need, representative.getMaxStackSize()));
        return copy;
    }

    public static void removeFromInventory(ServerPlayer player, ItemStack sold, int amount) {
        int need = amount;
        Inventory inv = player.getInventory();
        // Matching stacks are drained from the first slot onward until amount is reached. If the
        // inventory holds fewer, every matching stack is emptied and the loop simply ends.
        for (int i = 0; i < inv.getContainerSize() && need > 0; i++) {
            ItemStack s = inv.getItem(i);
            // Only stacks like the sold copy (same item and components) are taken.
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, sold)) {
                int take = Math.min(need, s.getCount());
                s.shrink(take);
                if (s.isEmpty()) {
                    inv.setItem(i, new ItemStack(Items.AIR));
                }
                need -= take;
            }
        }
        // broadcastChanges on the player's current menu sends the changed slots to the client.
        player.containerMenu.broadcastChanges();
    }

    private static String itemName(String itemId) {
        Item item = ExchangeDataService.itemOf(itemId);
        // Unknown ids fall back to the raw id string. Known items use the display name of a
        // default stack of that item.
        return item == null ? itemId : new ItemStack(item).getHoverName().getString();
    }

    private static String errorText(String code, String name) {
        // No server message is passed, so any unmapped code gets the generic rejection text.
        return errorText(code, name, null);
    }

    private static String errorText(String code, String name, String serverMsg) {
        // A null code is treated as empty and falls to default. Only the codes listed here get a
        // fixed text.
        String mapped = switch (code == null ? "" : code) {
            case "offline" -> "Die Börse ist gerade nicht erreichbar.";
            case "busy" -> "Deine letzte Order wird noch verarbeitet – einen Moment.";
            case "not_sellable" -> name + " kauft die Börse nicht an.";
            case "not_buyable" -> "Dieses Gut steht nicht im Börsen-Katalog.";
            case "out_of_stock" -> "Ausverkauft – Nachschub läuft.";
            case "insufficient_funds" -> "Zu wenig BC für diesen Kauf.";
            case "no_space" -> "Kein Platz im Inventar.";
            case "market_full" -> "Lager voll – die Börse nimmt dieses Material gerade nicht an.";
            case "daily_limit" -> "Tageslimit dieser Warengruppe erreicht (rollierend 24 h).";
            case "daily_credit_limit" -> "Verdienstgrenze erreicht – heute keine weiteren BC.";
            case "cooldown" -> "Handelsschutz: bitte einen Moment warten.";
            case "self_payment" -> "Ein eigenes Angebot kann nicht selbst gekauft werden.";
            case "payout_too_small" -> "Auszahlung für diese Menge ist zu klein.";
            case "unknown_item" -> "Dieses Gut kennt die Börse nicht.";
            case "vault_empty" -> "Im Tresor liegt nichts von " + name
                    + " (nur unbearbeitete Ware ist ankaufbar).";
            case "variant_not_sellable" -> "Bearbeitete Stücke (verzaubert, benannt, bemalt) "
                    + "kauft die Börse nicht an – erst AUSZAHLEN, dann verkaufen.";
            case "vault_write_failed", "exchange_write_failed" -> "Die Buchung ist nicht "
                    + "durchgelaufen – am Tresor und am Guthaben hat sich nichts geändert.";
            case "vault_unavailable" -> "Der Tresor ist gerade nicht angebunden.";
            case "invalid_name", "invalid_amount", "invalid" -> "Ungültige Eingabe.";
            default -> null;
        };
        if (mapped != null) {
            return mapped;
        }
        // Unbekannte Codes: die lesbare Server-Meldung durchreichen
        if (serverMsg != null && !serverMsg.isBlank()) {
            return serverMsg;
        }
        return "Die Börse hat die Order abgelehnt.";
    }

    // ── Antwort-Auswertung ──────────────────────────────────────────────────────

    /** Liest den Fehlercode (Feld "code"), sonst aus dem HTTP-Status abgeleitet. */
    public static String codeOf(JsonObject json) {
        if (json == null) {
            return "offline";
        }
        // A non-blank "code" field wins over the HTTP status, while a blank one falls through to
        // the status.
        if (json.has("code") && !json.get("code").isJsonNull()) {
            String code = json.get("code").getAsString();
            if (!code.isBlank()) {
                return code;
            }
        }
        // Without __httpStatus the status is 0, which gives "offline". Example: a status of 402
        // gives "insufficient_funds", while 500 gives "", and errorText shows its fallback text
        // for that.
        int status = json.has("__httpStatus") ? json.get("__httpStatus").getAsInt() : 0;
        return switch (status) {
            case 0 -> "offline";
            case 400 -> "invalid";
            case 402 -> "insufficient_funds";
            case 404 -> "unknown_item";
            case 409 -> "market_full";
            case 429 -> "cooldown";
            default -> "";
        };
    }

    /** Feld "msg" einer Fehlerantwort, sonst null. */
    public static String messageOf(JsonObject json) {
        return json != null && json.has("msg") && !json.get("msg").isJsonNull()
                ? json.get("msg").getAsString() : null;
    }

    // ── intern ──────────────────────────────────────────────────────────────────

    public static void clear() {
        // Only the open-screen set is emptied; LIST_QUERIES is left as it is.
        UI_OPEN.clear();
    }

    static int openUiCount() {
        return UI_OPEN.size();
    }
}
