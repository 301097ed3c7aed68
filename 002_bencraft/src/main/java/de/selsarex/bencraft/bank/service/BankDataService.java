/*
 * Keeps, per player, the vault state the backend last reported, and keeps the players' market
 * listings in a local JSON file. Items move between a player's inventory, the backend vault and
 * those listings. Vault fetches run on a daemon thread, while deposits and withdrawals block the
 * caller. Each reply goes through request, and applyVault takes its item list unless a state from
 * a later-started request is already kept. Stacks with components are turned into a small JSON
 * text, and the exact deposited stack is kept in memory as a template, so withdrawals and previews
 * can return it whole. Until init has run, both file fields stay null and nothing is read from or
 * written to disk.
 */
package de.selsarex.bencraft.bank.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsarex.bencraft.bank.gui.BankGui;
import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.net.BankUiState;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/**
 * Cloud-Tresor und Spieler-Inserate der Bank.
 *
 * Der Tresor liegt im Backend (GET /api/bank/vault, POST /api/bank/vault/deposit und
 * /api/bank/vault/withdraw); hier wird je Spieler der zuletzt gemeldete Stand gehalten. Die
 * Inserate des Spielerhandels liegen lokal in config/bencraft_bank_listings.json. Backend-URL und
 * Dienst-Schlüssel stehen in config/bencraft_bank.json und gelten auch für die Börse.
 */
public class BankDataService {

    /**
     * The single instance; the constructor is private, so getInstance is the only way to reach it.
     */
    private static final BankDataService INSTANCE = new BankDataService();

    /**
     * Pretty printing applies to both the config file and the listings file, since saveJsonAtomic
     * writes through this Gson.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Connecting may take up to 5 s; request adds a whole-request limit of 8 s for GET and 10 s
     * for POST.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();

    private File configFile;
    private File listingsFile;
    /**
     * Both are volatile because vault threads read them in request while reloadConfig or
     * updateConfig may change them on another thread.
     */
    private volatile String backendUrl = "";
    private volatile String internalSecret = "";

    /** Tresor je Spieler (Name in Kleinbuchstaben), wie zuletzt vom Backend gemeldet. */
    private final Map<String, List<VaultItem>> vaults = new ConcurrentHashMap<>();
    /** Startzeit der Anfrage, deren Tresorstand zuletzt übernommen wurde, je Spieler. */
    private final Map<String, Long> vaultStamps = new ConcurrentHashMap<>();
    /** Eingelagerte Stacks mit Komponenten (Spieler|id|components → Vorlage), nur zur Laufzeit. */
    private final Map<String, ItemStack> templates = new ConcurrentHashMap<>();

    /** Aktive Inserate in Einstellreihenfolge. */
    private final List<MarketListing> listings = new CopyOnWriteArrayList<>();
    /**
     * Starts at 1; loadListings raises it past the highest loaded id, so a new listing never
     * reuses an id from the file.
     */
    private final AtomicLong nextListingId = new AtomicLong(1);

    private BankDataService() {}

    public static BankDataService getInstance() { return INSTANCE; }

    // ── Konfiguration ────────────────────────────────────────────────────

    public void init(File configDir) {
        configFile = new File(configDir, "bencraft_bank.json");
        listingsFile = new File(configDir, "bencraft_bank_listings.json");
        // Fehlt die Datei, wird eine leere Vorlage für den Betreiber angelegt.
        if (!configFile.exists()) saveJsonAtomic(configFile, configJson());
        reloadConfig();
        loadListings();
    }

    /** Beim Serverstart aufgerufen; Komponenten werden hier ohne Registry-Zugriff gelesen und geschrieben. */
    public static void setRegistryAccess(RegistryAccess access) {
    }

    public void reloadConfig() {
        // A missing file keeps the current values, which start out empty.
        if (configFile == null || !configFile.exists()) return;
        try (FileReader r = new FileReader(configFile, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            // text() reads a missing or JSON-null field as empty, and request treats an empty URL
            // as no backend.
            backendUrl = text(o, "backendUrl").trim();
            internalSecret = text(o, "internalSecret").trim();
            System.out.println("[BencraftBank] Konfiguration geladen – Backend: "
                    + (backendUrl.isEmpty() ? "(nicht gesetzt)" : backendUrl));
        } catch (Exception e) {
            // On any read or parse error, the previous URL and secret stay in place.
            System.err.println("[BencraftBank] " + configFile.getName() + " nicht lesbar: " + e.getMessage());
        }
    }

    /** Setzt Backend-URL und Schlüssel, schreibt die Datei und lädt bekannte Tresore neu. */
    public void updateConfig(String url, String secret) {
        // A null argument clears that value.
        backendUrl = url == null ? "" : url.trim();
        internalSecret = secret == null ? "" : secret.trim();
        if (configFile != null) saveJsonAtomic(configFile, configJson());
        // Each player whose vault has been loaded before is fetched again against the new
        // settings, one thread per player.
        for (String mcName : vaults.keySet()) syncVaultWithBackendAsync(mcName);
    }

    public String getBackendUrl() { return backendUrl; }

    public String getInternalSecret() { return internalSecret; }

    private JsonObject configJson() {
        JsonObject o = new JsonObject();
        o.addProperty("backendUrl", backendUrl);
        o.addProperty("internalSecret", internalSecret);
        return o;
    }

    // ── Cloud-Tresor ─────────────────────────────────────────────────────

    /** Lädt den Tresor im Hintergrund; offene Bank-GUIs des Spielers werden danach neu gezeichnet. */
    public void syncVaultWithBackendAsync(String mcName) {
        if (mcName == null || mcName.isBlank()) return;
        // The stamp is taken before the thread starts. If request A starts at stamp 10 and B at
        // 20, and B's reply is applied first, A's later reply is dropped because 10 < 20.
        final long stamp = System.nanoTime();
        Thread t = new Thread(() -> {
            JsonObject r = request("/api/bank/vault?mcName=" + URLEncoder.encode(mcName, StandardCharsets.UTF_8), null);
            // The GUI is redrawn only when the reply was actually applied.
            if (r != null && applyVault(mcName, r, stamp)) BankGui.refreshIfOpen(mcName);
        }, "BencraftBank-Tresor");
        // A daemon thread doesn't keep the JVM alive on shutdown while a fetch is pending.
        t.setDaemon(true);
        t.start();
    }

    /** Zuletzt bekannter Tresor (Listenindex = Index für withdrawVaultItem). */
    public List<VaultItem> getPlayerVault(String mcName) {
        // The name is looked up through key(), so the case of the name doesn't matter; unknown
        // players get an empty list.
        return mcName == null ? List.of() : vaults.getOrDefault(key(mcName), List.of());
    }

    /** Erster Tresoreintrag mit dieser ID; plainOnly = nur Einträge ohne Komponenten. */
    public VaultItem findVaultItem(String mcName, String itemId, boolean plainOnly) {
        // The wanted id and each entry's id both pass through ExchangeDataService.fullId, then are
        // compared ignoring case.
        String id = ExchangeDataService.fullId(itemId);
        for (VaultItem vi : getPlayerVault(mcName)) {
            // Null entries and entries with a count of zero or less are skipped.
            if (vi == null || vi.count <= 0 || !id.equalsIgnoreCase(ExchangeDataService.fullId(vi.id))) continue;
            if (plainOnly && vi.components != null && !vi.components.isBlank()) continue;
            return vi;
        }
        return null;
    }

    /** Hebt bis zu amount Stück des Eintrags an Listenposition index ab (blockierend). */
    public VaultItem withdrawVaultItem(String mcName, int index, int amount) {
        List<VaultItem> vault = getPlayerVault(mcName);
        // index is checked against the cached list as it stands now; out of range, a non-positive
        // amount or a null entry returns null without contacting the backend.
        if (index < 0 || index >= vault.size() || amount <= 0 || vault.get(index) == null) return null;
        VaultItem entry = vault.get(index);
        JsonObject body = new JsonObject();
        body.addProperty("mcName", mcName);
        body.addProperty("slot", entry.slot);
        body.addProperty("itemId", entry.id);
        body.addProperty("count", amount);
        // As in the async sync, the stamp is taken before the request, so applyVault can order
        // this reply against concurrent fetches.
        long stamp = System.nanoTime();
        JsonObject r = request("/api/bank/vault/withdraw", body);
        // A reply counts only with success true and an item object; otherwise null is returned and
        // the cache is left as it was.
        if (r == null || !flag(r, "success") || !r.has("item") || !r.get("item").isJsonObject()) return null;
        // The new vault list is applied even though applyVault's result is ignored; if a
        // later-started state is already kept, that state wins.
        applyVault(mcName, r, stamp);
        VaultItem taken = gson.fromJson(r.get("item"), VaultItem.class);
        // The template key combines player, id and components, so a component-bearing stack
        // deposited earlier in this run comes back exactly; otherwise cachedStack stays null and
        // callers rebuild from the text.
        taken.cachedStack = templates.get(templateKey(mcName, taken.id, taken.components));
        return taken;
    }

    /** Lagert den Stack samt Komponenten ein (blockierend); true, wenn das Backend bestätigt. */
    public boolean depositToVault(String mcName, ItemStack stack) {
        if (mcName == null || mcName.isBlank() || stack == null || stack.isEmpty()) return false;
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        String components = componentsOf(stack);
        // Was der Eintrag nicht trägt (z. B. Verzauberungen), ginge verloren: solche Stacks werden nicht eingelagert.
        if (!ItemStack.isSameItemSameComponents(stackOf(id, components), stack)) return false;
        JsonObject body = new JsonObject();
        body.addProperty("mcName", mcName);
        body.addProperty("itemId", id);
        body.addProperty("itemName", stack.getHoverName().getString());
        body.addProperty("count", stack.getCount());
        body.addProperty("components", components);
        long stamp = System.nanoTime();
        JsonObject r = request("/api/bank/vault/deposit", body);
        if (r == null || !flag(r, "success")) return false;
        // Only stacks with components get a template, stored with count 1; the amount comes from
        // the vault entry when it is rebuilt.
        if (!components.isEmpty()) {
            ItemStack template = stack.copy();
            template.setCount(1);
            templates.put(templateKey(mcName, id, components), template);
        }
        // The template is stored before the vault is applied, so the new entries already pick it
        // up as cachedStack.
        applyVault(mcName, r, stamp);
        return true;
    }

    /** Übernimmt die Tresorliste einer Antwort, sofern kein neuerer Stand übernommen wurde. */
    private boolean applyVault(String mcName, JsonObject r, long stamp) {
        // A reply without an items array changes nothing and returns false.
        if (!r.has("items") || !r.get("items").isJsonArray()) return false;
        List<VaultItem> list = new ArrayList<>();
        for (JsonElement el : r.getAsJsonArray("items")) {
            if (!el.isJsonObject()) continue;
            VaultItem vi = gson.fromJson(el, VaultItem.class);
            // Null components become empty text, so template keys and later checks see only one
            // form.
            if (vi.components == null) vi.components = "";
            vi.cachedStack = templates.get(templateKey(mcName, vi.id, vi.components));
            list.add(vi);
        }
        String k = key(mcName);
        // Reading and writing the stamp under one lock stops two threads from both passing the
        // check and then writing in the wrong order.
        synchronized (vaults) {
            Long last = vaultStamps.get(k);
            // Equal stamps are accepted; only a strictly later stamp already kept rejects this
            // reply.
            if (last != null && last > stamp) return false;
            vaultStamps.put(k, stamp);
            vaults.put(k, Collections.unmodifiableList(list));
        }
        return true;
    }

    // ── Spieler-Inserate ─────────────────────────────────────────────────

    public List<MarketListing> getActiveListings() {
        // Callers get a copy, so changes to it don't touch the active listings.
        return new ArrayList<>(listings);
    }

    /** Stellt die (vom Aufrufer schon entnommene) Ware gegen priceAmount × priceItem ein. */
    public void createListing(ServerPlayer player, ItemStack goods, Item priceItem, int priceAmount) {
        // Null or empty goods end the call with nothing listed.
        if (player == null || goods == null || goods.isEmpty()) return;
        if (priceItem == null || priceItem == Items.AIR) {
            // Without a valid price item, the goods go back to the player's inventory, since the
            // caller has already taken them out.
            player.getInventory().placeItemBackInInventory(goods);
            return;
        }
        String seller = player.getScoreboardName();
        // The scoreboard name is passed twice, the price is raised to at least 1 (so -5 becomes
        // 1), and the category is always misc.
        MarketListing l = new MarketListing(nextListingId.getAndIncrement(), seller, seller,
                BuiltInRegistries.ITEM.getKey(goods.getItem()).toString(), goods.getHoverName().getString(),
                goods.getCount(), BuiltInRegistries.ITEM.getKey(priceItem).toString(),
                new ItemStack(priceItem).getHoverName().getString(), Math.max(1, priceAmount), "misc");
        l.createdAt = Instant.now().toString();
        // The components text is what the listings file keeps, while cachedStack holds an exact
        // copy, so createStackFromListing need not rebuild from text.
        l.customDataJson = componentsOf(goods);
        l.cachedStack = goods.copy();
        listings.add(l);
        saveListings();
    }

    /**
     * Kauft ein Inserat: der Preis wird aus dem Inventar des Käufers genommen und im Tresor des
     * Verkäufers gutgeschrieben. Bei true händigt der Aufrufer die Ware aus.
     */
    public boolean buyListing(ServerPlayer buyer, MarketListing listing) {
        // The contains check refuses a listing that is no longer active, such as one already sold
        // or cancelled.
        if (buyer == null || listing == null || !listings.contains(listing)) return false;
        Item price = BankUiState.itemOf(listing.priceItem);
        if (price == null || price == Items.AIR || countItemInInventory(buyer, price) < listing.priceAmount) return false;
        // The price is credited to the seller's vault first; the buyer is charged only after the
        // backend confirms, so a failed deposit leaves the buyer's items untouched.
        if (!depositToVault(listing.sellerMcName, new ItemStack(price, listing.priceAmount))) return false;
        removeItemFromInventory(buyer, price, listing.priceAmount);
        listings.remove(listing);
        listing.status = "sold";
        listing.buyerUsername = buyer.getScoreboardName();
        listing.completedAt = Instant.now().toString();
        saveListings();
        // The seller's open bank GUI, if any, is redrawn to show the credited price.
        BankGui.refreshIfOpen(listing.sellerMcName);
        return true;
    }

    /** Zieht ein Inserat zurück; die Ware geht in den Tresor des Verkäufers (sonst ins Inventar). */
    public void cancelListing(ServerPlayer player, MarketListing listing) {
        // remove returns false for a listing that is no longer active, which ends the call.
        if (player == null || listing == null || !listings.remove(listing)) return;
        listing.status = "cancelled";
        listing.completedAt = Instant.now().toString();
        saveListings();
        ItemStack goods = createStackFromListing(listing);
        // createStackFromListing caps the count at the max stack size, so the full amount is set
        // again here: a listing of 100 cobblestone previews as 64 but is returned as 100.
        goods.setCount(listing.amount);
        // The seller's vault is tried first; if the backend refuses or no URL is set, the goods go
        // to the cancelling player's inventory.
        if (!depositToVault(listing.sellerMcName, goods)) {
            player.getInventory().placeItemBackInInventory(goods);
        }
    }

    private void loadListings() {
        if (listingsFile == null || !listingsFile.exists()) return;
        try (FileReader r = new FileReader(listingsFile, StandardCharsets.UTF_8)) {
            MarketListing[] loaded = gson.fromJson(r, MarketListing[].class);
            listings.clear();
            if (loaded != null) Collections.addAll(listings, loaded);
            // Loaded ids 3 and 7, for example, leave nextListingId at 8.
            for (MarketListing l : listings) nextListingId.set(Math.max(nextListingId.get(), l.id + 1));
        } catch (Exception e) {
            System.err.println("[BencraftBank] Inserate nicht lesbar: " + e.getMessage());
        }
    }

    private void saveListings() {
        // Every change rewrites the whole list of active listings to the file.
        if (listingsFile != null) saveJsonAtomic(listingsFile, gson.toJsonTree(listings));
    }

    // ── Item-Hilfen ──────────────────────────────────────────────────────

    /** Anzeige-Stack eines Inserats (die Ware mit ihren Komponenten). */
    public static ItemStack createStackFromListing(MarketListing listing) {
        ItemStack s = listing.cachedStack != null ? listing.cachedStack.copy()
                : stackOf(listing.item, listing.customDataJson);
        // The count is clamped to between 1 and the max stack size for display: an amount of 100
        // shows 64, an amount of 0 shows 1.
        s.setCount(Math.max(1, Math.min(listing.amount, s.getMaxStackSize())));
        return s;
    }

    /** Anzeige-Stack eines Tresoreintrags für die Bank-GUI. */
    public static ItemStack createVaultPreview(VaultItem item) {
        ItemStack s = createStackFromVault(item);
        s.setCount(Math.max(1, Math.min(item.count, s.getMaxStackSize())));
        // The lore is set only on this preview copy; it replaces any lore the template had, and
        // the real stack comes from createStackFromVault.
        s.set(DataComponents.LORE, new ItemLore(List.of(
                Component.literal("§7Im Tresor: §f" + item.count + "x"),
                Component.literal("§eLinksklick: 64 §8· §eRechtsklick: 1"),
                Component.literal("§eShift-Links: alles §8· §eShift-Rechts: 32"))));
        return s;
    }

    /** Echter Stack eines Tresoreintrags mit dessen Menge (Vorlage für die Auszahlung). */
    public static ItemStack createStackFromVault(VaultItem item) {
        ItemStack s = item.cachedStack != null ? item.cachedStack.copy() : stackOf(item.id, item.components);
        // The full vault count is kept, not capped at the max stack size, and is at least 1.
        s.setCount(Math.max(1, item.count));
        return s;
    }

    public static int countItemInInventory(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        int total = 0;
        // Each slot up to getContainerSize is counted, matching by item alone; a renamed diamond
        // counts as a diamond.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && s.getItem() == item) total += s.getCount();
        }
        return total;
    }

    public static void removeItemFromInventory(ServerPlayer player, Item item, int amount) {
        Inventory inv = player.getInventory();
        int left = amount;
        // Items are taken from the lowest slot upward until amount is reached; if the inventory
        // holds less, the rest is left untaken without an error.
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || s.getItem() != item) continue;
            int take = Math.min(left, s.getCount());
            s.shrink(take);
            left -= take;
        }
    }

    /**
     * Komponenten eines Stacks als Text fürs Backend: "" für unbearbeitete Ware, sonst JSON mit
     * eigenem Namen, Lore, Glanz und Custom-Data.
     */
    private static String componentsOf(ItemStack stack) {
        // Only the four components checked here are recorded: a stack renamed to Gift yields
        // {"custom_name":"Gift"}, while a stack with none of them yields empty text.
        JsonObject c = new JsonObject();
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) c.addProperty("custom_name", name.getString());
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            JsonArray lines = new JsonArray();
            for (Component line : lore.lines()) lines.add(line.getString());
            c.add("lore", lines);
        }
        Boolean glint = stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        if (glint != null) c.addProperty("enchantment_glint_override", glint);
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // The custom data tag is stored as its text form, which stackOf parses back with
        // TagParser.
        if (data != null) c.addProperty("custom_data", data.copyTag().toString());
        return c.size() == 0 ? "" : c.toString();
    }

    /** Stack aus ID und Komponenten-Text, wenn keine Vorlage vorliegt (eigener Name, Lore, Glanz und Custom-Data werden gesetzt). */
    private static ItemStack stackOf(String itemId, String components) {
        Item item = BankUiState.itemOf(itemId);
        // Unknown ids and air give a barrier stack, so the caller always gets a non-empty stack.
        ItemStack s = new ItemStack(item == null || item == Items.AIR ? Items.BARRIER : item);
        try {
            // Blank or null text leaves c null, which skips every component step below.
            JsonObject c = components == null || components.isBlank() ? null
                    : JsonParser.parseString(components).getAsJsonObject();
            if (c != null && c.has("custom_name")) {
                s.set(DataComponents.CUSTOM_NAME, Component.literal(c.get("custom_name").getAsString()));
            }
            if (c != null && c.has("lore")) {
                List<Component> lines = new ArrayList<>();
                for (JsonElement line : c.getAsJsonArray("lore")) lines.add(Component.literal(line.getAsString()));
                s.set(DataComponents.LORE, new ItemLore(lines));
            }
            if (c != null && c.has("enchantment_glint_override")) {
                s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, c.get("enchantment_glint_override").getAsBoolean());
            }
            if (c != null && c.has("custom_data")) {
                // If parsing fails here, the components set above stay, because the catch only
                // stops further steps.
                s.set(DataComponents.CUSTOM_DATA, CustomData.of(TagParser.parseCompoundFully(c.get("custom_data").getAsString())));
            }
        } catch (Exception ignored) {
            // Unlesbarer Komponenten-Text: der Stack bleibt unbearbeitet.
        }
        return s;
    }

    // ── HTTP / Dateien ───────────────────────────────────────────────────

    /** GET (body == null) oder POST ans Backend; JSON-Antwort bei HTTP 200, sonst null. */
    private JsonObject request(String path, JsonObject body) {
        // Without a backend URL no request is sent, and null is returned as if it had failed.
        if (backendUrl.isBlank()) return null;
        try {
            // Trailing slashes are stripped, so a URL ending in / joined with a path starting with
            // / doesn't produce //; the secret header goes with every request.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(backendUrl.replaceAll("/+$", "") + path))
                    .header("x-internal-secret", internalSecret);
            if (body == null) {
                b.timeout(Duration.ofSeconds(8)).GET();
            } else {
                b.timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
            }
            // send blocks the calling thread until a reply arrives or the timeout ends it.
            HttpResponse<String> resp = httpClient.send(b.build(), HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                System.err.println("[BencraftBank] " + path + " -> HTTP " + resp.statusCode() + ": " + resp.body());
                return null;
            }
            JsonElement parsed = JsonParser.parseString(resp.body());
            // A JSON body that isn't an object, such as an array, yields null just like an error.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            System.err.println("[BencraftBank] " + path + " fehlgeschlagen: " + e);
            return null;
        }
    }

    /** Schreibt erst in eine Temp-Datei und ersetzt dann das Ziel. */
    private void saveJsonAtomic(File target, JsonElement data) {
        File dir = target.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        // The temp file sits in the target's own directory, so the move below stays on one file
        // system.
        File tmp = new File(dir, target.getName() + ".tmp." + System.currentTimeMillis());
        try {
            try (FileWriter w = new FileWriter(tmp, StandardCharsets.UTF_8)) {
                gson.toJson(data, w);
            }
            // ATOMIC_MOVE lets readers see either the old file or the new one, never a
            // half-written one; if the move fails, the old file stays and the temp file is
            // deleted.
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            System.err.println("[BencraftBank] " + target.getName() + " nicht geschrieben: " + e.getMessage());
            tmp.delete();
        }
    }

    private static String templateKey(String mcName, String id, String components) {
        // PlayerOne, diamond and empty components give "playerone|", then fullId("diamond"), then
        // "|".
        return key(mcName) + "|" + ExchangeDataService.fullId(id) + "|" + (components == null ? "" : components);
    }

    private static String key(String mcName) {
        // Trimming and lowercasing with Locale.ROOT makes " PlayerOne " and "playerone" share one
        // vault, regardless of the server's default locale.
        return mcName.trim().toLowerCase(Locale.ROOT);
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static boolean flag(JsonObject o, String field) {
        // A missing field reads as false, so a reply without success counts as a failure.
        return o.has(field) && o.get(field).getAsBoolean();
    }
}
