/*
 * Keeps a local mirror of the exchange backend for the Minecraft server and runs player trades
 * against it over HTTP. A single scheduler thread triggers a state refresh every 20 s and an order
 * reconcile every five minutes. The refresh pulls prices, flags, catalog, quotas, wallets and the
 * market overview, writes them to a cache file and then fetches batched quotes. Short-lived worker
 * threads load list pages, single prices and wallets on demand and push the open UIs after each
 * result. Sells, vault sells and buys become pending trades, saved to a JSON file before their
 * POST and closed on the server thread when the answer arrives, or later through order-status.
 * init sets up the files and schedules; attachServer supplies the server that player lookups,
 * messages and enchantments need.
 */
package de.selsarex.bencraft.exchange.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsarex.bencraft.bank.model.VaultItem;
import de.selsarex.bencraft.bank.net.BankNet;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.gui.ExchangeGui;
import de.selsarex.bencraft.exchange.net.ExchangeNet;
import de.selsarex.bencraft.exchange.net.ListQuery;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ExchangeDataService {

    /**
     * Returned by getCurrency whenever the config has no readable currency.code.
     */
    public static final String CURRENCY_FALLBACK = "BC";

    /**
     * Eager singleton; the constructor is private, so getInstance is the only way in and all
     * callers share this one state.
     */
    private static final ExchangeDataService INSTANCE = new ExchangeDataService();

    /**
     * Eine offene (noch nicht vom Backend bestätigte) Order. Wird persistent gehalten,
     * damit nichts verloren geht, wenn der Server mitten in einem Auftrag neu startet.
     */
    public static class PendingTrade {
        /**
         * Random UUID string set at submit; it is the key in both pending and escrow, goes to the
         * backend with the order and is what reconcile asks order-status about.
         */
        public String requestId   = "";
        /**
         * resolveStale branches on this: "sellvault" and "sell" have their own paths, and any
         * other value is handled as a buy.
         */
        public String kind        = "sell";     // "sell" | "buy" | "sellvault"
        public String mcName      = "";
        public String playerUuid  = "";
        public String itemId      = "";
        public String itemName    = "";
        /**
         * Units asked for: the whole stack count for a sell, the request for a buy after it is
         * capped to local stock, and the clamped amount for a vault sell.
         */
        public int    count       = 0;
        /**
         * Submit time in epoch milliseconds, written with the rest of the order to
         * pending-trades.json.
         */
        public long   createdAt   = 0L;
        // Nur im Speicher: die Anfrage dieses Laufs ist noch unterwegs; ihr Ergebnis schließt
        // die Order, nicht der Abgleich.
        public transient boolean inFlight = false;
    }

    /**
     * Pretty-printing Gson serializes pending trades and writes both JSON files; Gson skips
     * transient fields, so inFlight is never saved and every order read back from disk starts with
     * it false.
     */
    private final Gson   gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Connect timeout only; each request sets its own overall timeout, 8 s for GET and 10 s for
     * POST.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * One daemon thread runs the two periodic jobs and the delayed registry release, so these
     * never overlap each other, while the HTTP work they start runs on separate threads; being a
     * daemon it does not hold the JVM open at shutdown.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BencraftExchange-Scheduler");
        t.setDaemon(true);
        return t;
    });

    // ── Zustand (Backend-Snapshot) ───────────────────────────────────────
    private final Map<String, JsonObject> prices   = new ConcurrentHashMap<>();
    /**
     * CopyOnWriteArrayList lets UI readers and requestQuotes iterate while applyState clears and
     * refills the list from the refresh thread.
     */
    private final java.util.List<JsonObject> catalog = new java.util.concurrent.CopyOnWriteArrayList<>();
    // Tier-Kontingente des Spielers: tier -> Kontingent-Objekt
    private final Map<String, JsonObject> quotas   = new ConcurrentHashMap<>();
    // Kredit-Kontingent des Spielers
    private volatile JsonObject creditQuota = new JsonObject();
    /**
     * At most 12 ledger entries of the player last refreshed, replaced as a whole by applyLedger.
     */
    private final java.util.List<JsonObject> myLedger = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Replaced only when a state carries a config object, so a state without one keeps the
     * previous settings; getCurrency and getSpread read it.
     */
    private volatile JsonObject config    = new JsonObject();
    // Kontostand JEDES bekannten Spielers (Schlüssel: Name in Kleinbuchstaben) samt Zeitpunkt.
    private final Map<String, JsonObject> wallets   = new ConcurrentHashMap<>();
    /**
     * Millisecond timestamp per wallet key, written together with the wallet in setWallet;
     * walletAgeMs derives the age from it.
     */
    private final Map<String, Long>       walletAt  = new ConcurrentHashMap<>();
    /** Zuletzt aktiver Spieler – Fallback für Abrufe ohne Spielerkontext. */
    private volatile String cachedPlayer = "";
    /**
     * Set at the end of every applyState; isBackendOnline accepts the backend only while this is
     * less than 120 s old.
     */
    private volatile long   lastSyncAt   = 0L;
    /**
     * Set true by applyState and false on a failed state fetch, on a refresh exception and after
     * the cache was loaded; requestPrice checks it directly and the submit methods through
     * isBackendOnline.
     */
    private volatile boolean reachable   = false;

    /** Marktübersicht (Kursindex, Items mit Spark) aus /api/market/exchange/market. */
    private volatile JsonObject marketOverview = new JsonObject();
    /** itemId → Eintrag der Marktübersicht. */
    private volatile Map<String, JsonObject> overviewById = Map.of();

    // ── Server-gestützte Marktliste ──────────────────────────────────────
    // Kategorien (aus dem Backend) und der Gesamtkatalog-Umfang.
    private volatile JsonArray categoryList = new JsonArray();
    /**
     * Backend "total" when it is a positive integer, otherwise the number of catalog entries just
     * read.
     */
    private volatile int catalogTotal = 0;
    // Seiten-Ergebnisse je ListQuery-Schlüssel, mit Zeitstempel → frische Einträge
    // (< PAGE_TTL_MS) werden NICHT erneut abgefragt. Zusätzlich gedeckelt (LRU),
    // damit die Map nicht unbegrenzt wächst. Fehler landen als Eintrag ohne json.
    private final Map<String, PageEntry> pageCache = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, PageEntry>(64, 0.75f, true) {
                // The third constructor argument makes the LinkedHashMap access-ordered, so every
                // get from cachedPage, pageError or requestPage counts as a use; on the 33rd
                // distinct key the least recently used page is dropped. Because access-ordered get
                // reorders the map, the synchronized wrapper guards reads as well as writes.
                @Override protected boolean removeEldestEntry(Map.Entry<String, PageEntry> e) {
                    return size() > PAGE_CACHE_MAX;
                }
            });
    /**
     * Keys of pages whose fetch is running; add returns false for a second request with the same
     * key, so at most one thread fetches a given query.
     */
    private final java.util.Set<String> pageInFlight = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Ergebnis einer Seiten-Abfrage. {@code error} ist gesetzt, wenn die Börse
     * keine nutzbare Liste lieferte – so bleibt die Liste bei einem Ausfall
     * nicht stillschweigend leer.
     */
    public static final class PageEntry {
        /**
         * Null for an entry that records a failed fetch; then error holds the message.
         */
        public final JsonObject json;
        /**
         * Fetch time for success and failure alike, so a failed page is also not asked again until
         * PAGE_TTL_MS has passed.
         */
        public final long at;
        public final String error;
        /**
         * Only fetchPage creates entries.
         */
        PageEntry(JsonObject json, long at, String error) {
            this.json = json; this.at = at; this.error = error;
        }
    }
    /** Wie lange ein Seiten-Ergebnis als aktuell gilt, bevor neu geholt wird. */
    private static final long PAGE_TTL_MS = 20_000L;
    /** Maximale Zahl gecachter Seiten (LRU verdrängt den ältesten). */
    private static final int PAGE_CACHE_MAX = 32;

    // Stückzahlen, für die je Item eine Auspreisung vom Backend geholt wird.
    private static final int[] QUOTE_COUNTS = { 1, 8, 16, 64 };
    /** (item_id → (count → cost)), atomar ersetzt. */
    private volatile Map<String, Map<Integer, Double>> quoteCosts = Map.of();
    /** (item_id → (count → payout)) – für den Verkauf. */
    private volatile Map<String, Map<Integer, Double>> quotePayouts = Map.of();
    /** Zeitpunkt der letzten Auspreisung (0 wenn nie). */
    private volatile long quotesAt = 0L;

    // Sparse ID-weise Freigabe-Flags: itemId → [sellable, buyable] (true = frei).
    private final Map<String, boolean[]> flags = new ConcurrentHashMap<>();
    /**
     * Backend flagsTotal or, without it, the size of the flag map; it keeps the value from the
     * last state that carried any flags.
     */
    private volatile int flagsTotal = 0;

    // Lagerwerte je Tier: tier → [refStock, maxStock]
    private final Map<String, int[]> tierStock = new ConcurrentHashMap<>();

    // Zusätzlich auszupreisende Item-IDs (aus Listenseiten und noteQuoteIds).
    private final java.util.Set<String> quoteWant = java.util.concurrent.ConcurrentHashMap.newKeySet();
    // Preisobjekte zu geladenen Listenzeilen und nachgeladenen Einzelpreisen.
    private final Map<String, JsonObject> rowPrices = new ConcurrentHashMap<>();
    /**
     * fetchPage clears rowPrices entirely once it holds more than 4000 entries, which also drops
     * single prices from requestPrice; those are fetched again on their next request.
     */
    private static final int ROW_PRICES_MAX = 4000;
    // Atomarer Schutz gegen überlappende Auspreisungs-Anfragen.
    private final java.util.concurrent.atomic.AtomicBoolean quoteInFlight = new java.util.concurrent.atomic.AtomicBoolean(false);
    // Laufende Einzelpreis-Ladungen – verhindert parallele Threads für dieselbe ID.
    private final java.util.Set<String> priceInFlight = java.util.concurrent.ConcurrentHashMap.newKeySet();
    // Höchstens 500 Auspreisungen je Anfrage, also 125 Gegenstände × 4 Mengen.
    private static final int QUOTE_WANT_MAX = 500 / QUOTE_COUNTS.length;

    // Offene Orders je requestId
    private final Map<String, PendingTrade> pending = new ConcurrentHashMap<>();
    // Zurückgehaltene Stacks laufender Verkäufe je requestId
    private final Map<String, ItemStack> escrow = new ConcurrentHashMap<>();
    // Zeitpunkt der letzten Aktion je Spieler-UUID (verhindert Doppelabsendung)
    private final Map<String, Long> lastAction = new ConcurrentHashMap<>();

    /**
     * bencraft_exchange under the folder passed to init; both JSON files live here.
     */
    private File dataFolder;
    private File cacheFile;
    // Offene Orders – persistent, damit nichts durch einen Neustart verloren geht.
    private File pendingFile;
    /**
     * Written by attachServer, read from worker threads; while null, runOnServer runs tasks inline
     * and player lookups return nothing.
     */
    private volatile MinecraftServer server;

    private ExchangeDataService() {}

    public static ExchangeDataService getInstance() { return INSTANCE; }

    // ── Initialisierung ──────────────────────────────────────────────────
    public void init(File baseFolder) {
        // Called once at startup; the folder is only created if missing.
        dataFolder = new File(baseFolder, "bencraft_exchange");
        // A failed mkdirs is only logged; saveJsonAtomic tries to create the parent folder again
        // before each write.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            System.err.println("[BencraftBoerse] Konnte Datenordner nicht anlegen: " + dataFolder.getAbsolutePath());
        }
        cacheFile   = new File(dataFolder, "state-cache.json");
        pendingFile = new File(dataFolder, "pending-trades.json");

        // Cache and pending orders are read before the schedules start, so the first refresh
        // already knows the restored cachedPlayer and the first reconcile sees the restored
        // orders. The applyState inside loadCache calls the audit, which still returns early
        // because registryReady is false.
        loadCache();
        loadPending();

        // Zustand alle 20 s aktualisieren.
        scheduler.scheduleAtFixedRate(this::refreshAsync, 20, 20, TimeUnit.SECONDS);
        // Offene Orders alle 5 Min gegen das Backend abgleichen (Neustart-Sicherheit).
        scheduler.scheduleAtFixedRate(this::reconcilePendingAsync, 60, 300, TimeUnit.SECONDS);

        // Logs how many orders came back from pending-trades.json.
        System.out.println("[BencraftBoerse] Wirtschaftsdienst bereit – "
                + pending.size() + " offene Order(n) aus vorherigem Lauf.");
    }

    /** Server-Referenz setzen (für Spielerzugriffe + Nachrichten). */
    public void attachServer(MinecraftServer server) {
        // Stored before the refresh so that the started threads can push to the UIs and reach
        // players.
        this.server = server;
        // Runs a refresh and a reconcile at once instead of waiting 20 s and 60 s for the first
        // scheduled runs.
        refreshAsync();
        reconcilePendingAsync();

        // Registry-Freigabe für das Katalog-Audit erst nach einer Verzögerung.
        scheduler.schedule(this::markRegistryReady, REGISTRY_READY_DELAY_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Markiert die Registry als gefüllt und stößt das Katalog-Audit an. */
    public void markRegistryReady() {
        // The flag must be set before the audit call, since auditFullCatalog returns at once while
        // it is false; after the audit is done, the calls from every applyState return early too.
        registryReady.set(true);
        auditFullCatalog();
    }

    /** Führt auf dem Serverthread aus; ohne Server direkt im aktuellen Thread. */
    public void runOnServer(Runnable task) {
        // The volatile field is read once into a local so the null check and the execute use the
        // same server.
        MinecraftServer s = server;
        if (s != null) s.execute(task);
        else task.run();
    }

    // ── HTTP (gemeinsam mit der Bank) ────────────────────────────────────
    private String backendUrl() {
        // Trailing slashes are stripped so paths, which all start with "/", are not joined with a
        // double slash; a blank or missing setting falls back to a fixed default.
        String u = BankDataService.getInstance().getBackendUrl();
        return (u == null || u.isBlank()) ? "https://backend.example" : u.replaceAll("/+$", "");
    }

    /**
     * Sent as the x-internal-secret header on every GET and POST here.
     */
    private String internalSecret() {
        // Derselbe Dienst-Schlüssel wie bei der Bank.
        return BankDataService.getInstance().getInternalSecret();
    }

    /** GET → JSON oder null bei jedem Fehler. */
    private JsonObject httpGet(String path) {
        // Any status other than 200, a body that is not a JSON object, or any exception returns
        // null, so callers cannot tell an outage from a refused request; a 403 gets an extra hint
        // in the log.
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(backendUrl() + path))
                    .header("x-internal-secret", internalSecret())
                    .timeout(Duration.ofSeconds(8))
                    .GET().build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() != 200) {
                // 403 heißt hier: der x-internal-secret kam nicht am Backend an.
                System.err.println("[BencraftBoerse] GET " + path + " -> HTTP " + resp.statusCode()
                        + (resp.statusCode() == 403
                        ? " (x-internal-secret kam nicht am Backend an – Gateway-Weiterleitung fuer /api/exchange/ pruefen)"
                        : ""));
                return null;
            }
            // A JSON array or primitive body also ends as null.
            var parsed = JsonParser.parseString(resp.body());
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception e) {
            System.err.println("[BencraftBoerse] GET " + path + " fehlgeschlagen: " + e.getMessage());
            return null;
        }
    }

    /** POST → JSON-Body (mit __httpStatus) oder null bei Fehler. */
    private JsonObject httpPost(String path, JsonObject body) {
        // Unlike httpGet this does not check the status: any JSON object body comes back with its
        // status added as __httpStatus, so an error answer like {success:false, msg:...} reaches
        // the result handlers and its msg is shown to the player. A non-JSON body makes the parse
        // throw and gives null.
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(backendUrl() + path))
                    .header("Content-Type", "application/json")
                    .header("x-internal-secret", internalSecret())
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            var parsed = JsonParser.parseString(resp.body());
            if (!parsed.isJsonObject()) return null;
            JsonObject obj = parsed.getAsJsonObject();
            // The status is added to the returned object for the caller.
            obj.addProperty("__httpStatus", resp.statusCode());
            return obj;
        } catch (Exception e) {
            System.err.println("[BencraftBoerse] POST " + path + " fehlgeschlagen: " + e.getMessage());
            return null;
        }
    }

    // ── Zustandssynchronisation ──────────────────────────────────────────
    /** Zustand für den letzten Spieler und Kontostände aller übrigen Online-Spieler neu laden. */
    public void refreshAsync() {
        // Ohne bekannten Spieler auf den ersten Online-Spieler ausweichen.
        String mcName = (cachedPlayer != null && !cachedPlayer.isBlank())
                ? cachedPlayer
                : firstOnlinePlayerName();
        // firstOnlinePlayerName yields "" rather than null, so with no cached player and nobody
        // online nothing is refreshed for the main state.
        if (mcName == null) mcName = "";
        // The full state refresh also sets cachedPlayer, so the first online player becomes the
        // default for later runs.
        if (!mcName.isBlank()) refreshAsync(mcName);

        // Jeden gerade online befindlichen Spieler eigenständig nachladen.
        for (String online : onlinePlayerNames()) {
            // Every other online player only gets a wallet fetch, each on its own thread; the name
            // check ignores case, matching the lower-case wallet keys.
            if (!online.equalsIgnoreCase(mcName)) refreshWallet(online);
        }
    }

    /** Namen aller gerade angemeldeten Spieler. */
    public List<String> onlinePlayerNames() {
        // Empty list without an attached server.
        MinecraftServer s = server;
        List<String> names = new ArrayList<>();
        if (s == null) return names;
        try {
            // Players with a null or blank scoreboard name are left out.
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                if (p == null) continue;
                String name = p.getScoreboardName();
                if (name != null && !name.isBlank()) names.add(name);
            }
        } catch (Exception e) {
            // Liste bleibt bei einem Fehler so, wie sie bis dahin gefüllt war.
        }
        return names;
    }

    /** Laedt async den Kontostand eines BESTIMMTEN Spielers aus dem Backend. */
    public void refreshWallet(String mcName) {
        // Starts one non-daemon thread per call; it reads the same state endpoint but keeps only
        // the wallet, and it neither sets reachable nor touches prices.
        if (mcName == null || mcName.isBlank()) return;
        new Thread(() -> {
            try {
                String q = URLEncoder.encode(mcName, StandardCharsets.UTF_8);
                JsonObject root = httpGet("/api/exchange/state?mcName=" + q);
                if (root == null || !root.has("wallet") || !root.get("wallet").isJsonObject()) return;
                setWallet(mcName, root.getAsJsonObject("wallet"));
                // Open UIs are pushed so they show the new balance at once.
                ExchangeNet.pushToOpenUis(server);
            } catch (Exception e) {
                System.err.println("[BencraftBoerse] Kontostand " + mcName + " konnte nicht geladen werden: " + e.getMessage());
            }
        }, "BencraftExchange-Wallet").start();
    }

    /**
     * First non-blank name in player-list order; "" without a server, with no players, or when the
     * lookup throws.
     */
    private String firstOnlinePlayerName() {
        MinecraftServer s = server;
        if (s == null) return "";
        try {
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                if (p != null && p.getScoreboardName() != null && !p.getScoreboardName().isBlank()) {
                    return p.getScoreboardName();
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    // ── Vollständigkeits-Audit ───────────────────────────────────────────

    /** Katalog-IDs, die bewusst auf minecraft:air auflösen und nicht gemeldet werden. */
    private static final java.util.Set<String> KNOWN_SPECIAL_IDS = java.util.Set.of(
            "minecraft:air"
    );

    /** Audit nur einmal pro Start. */
    private final java.util.concurrent.atomic.AtomicBoolean fullAuditDone =
            new java.util.concurrent.atomic.AtomicBoolean(false);
    /** Zahl der Audit-Anläufe; nach drei erfolglosen wird aufgegeben. */
    private final java.util.concurrent.atomic.AtomicInteger fullAuditTries =
            new java.util.concurrent.atomic.AtomicInteger(0);
    /** Wird nach der Verzögerung ab attachServer gesetzt; vorher läuft kein Audit. */
    private final java.util.concurrent.atomic.AtomicBoolean registryReady =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** Wurde das Audit angefordert? */
    private final java.util.concurrent.atomic.AtomicBoolean auditRequested =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    /** Zeit nach attachServer, bis die Registry als vollständig gilt. */
    public static final int REGISTRY_READY_DELAY_SECONDS = 5;

    /**
     * With AUDIT_PAGE_MAX this bounds one audit to 200 pages of 100, at most 20,000 ids.
     */
    private static final int AUDIT_PAGE_SIZE = 100;
    /** Schutzgrenze für die Zahl abgerufener Seiten. */
    private static final int AUDIT_PAGE_MAX  = 200;

    /** Startet das Katalog-Audit (einmal je Start, höchstens drei Anläufe). */
    public void auditFullCatalog() {
        // The request flag is set on every call, even those that return early below.
        auditRequested.set(true);
        if (!registryReady.get()) return;
        if (fullAuditDone.get()) return;
        // The counter rises on each attempt that gets this far: calls one to three start an audit
        // thread, the fourth logs the give-up once, and later calls return silently. Because
        // applyState calls this on every refresh, a failed audit is retried at the next refresh,
        // not only at the next start.
        if (fullAuditTries.incrementAndGet() > 3) {
            if (fullAuditTries.get() == 4) {
                System.err.println("[BencraftBoerse] Katalog-Audit: Backend lieferte keine vollständige Liste – nach drei Anläufen aufgegeben.");
            }
            return;
        }
        // Daemon thread so a long page walk does not hold up shutdown.
        Thread t = new Thread(this::runCatalogAudit, "BencraftExchange-KatalogAudit");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Holt die volle Gütertabelle des Backends seitenweise ab und prüft jede ID
     * gegen die Registry.
     */
    private void runCatalogAudit() {
        // Runs on its own thread; it repeats the readiness check in case it is started directly.
        if (!registryReady.get()) return;
        try {
            java.util.List<String> catalogIds = new java.util.ArrayList<>();
            // pages starts at 1 so the loop condition holds after the first fetch even without a
            // "pages" field.
            int pages = 1;
            int page  = 1;
            JsonObject root;
            do {
                root = httpGet("/api/exchange/list?page=" + page + "&size=" + AUDIT_PAGE_SIZE);
                // One unreadable page ends the whole audit without marking it done, so a later
                // applyState call can start another attempt.
                if (root == null || !root.has("items") || !root.get("items").isJsonArray()) {
                    // Ohne Antwort kein Ergebnis – das Audit gilt nicht als erledigt.
                    System.err.println("[BencraftBoerse] Katalog-Audit: /api/exchange/list nicht abrufbar (Seite " + page + ") – der nächste Start versucht es erneut.");
                    return;
                }
                for (var el : root.getAsJsonArray("items")) {
                    if (!el.isJsonObject() || !el.getAsJsonObject().has("id")) continue;
                    String id = el.getAsJsonObject().get("id").getAsString();
                    if (!id.isBlank()) catalogIds.add(id);
                }
                // pages is re-read from each answer and kept at least 1. Walking stops on an empty
                // items array, after the last page or after page 200; for example pages=3 fetches
                // 1, 2 and 3, then page becomes 4 and the loop ends.
                pages = root.has("pages") ? Math.max(1, root.get("pages").getAsInt()) : 1;
                page++;
            } while (!root.getAsJsonArray("items").isEmpty() && page <= pages && page <= AUDIT_PAGE_MAX);

            java.util.List<String> suspicious = new java.util.ArrayList<>();
            int acceptedAir = 0;
            for (String id : catalogIds) {
                // Null here means the id, after alias and namespace, is not a registry key.
                Item it = registryItemOf(id);
                // Unknown ids and registry hits on barrier or structure void count as suspicious;
                // air passes only for ids listed in KNOWN_SPECIAL_IDS.
                if (it == null || it == net.minecraft.world.item.Items.BARRIER
                        || it == net.minecraft.world.item.Items.STRUCTURE_VOID) {
                    // unbekannt / Ersatzblock / Strukturleere
                    suspicious.add(id);
                } else if (it == net.minecraft.world.item.Items.AIR) {
                    if (KNOWN_SPECIAL_IDS.contains(id)) acceptedAir++;
                    else suspicious.add(id);
                }
            }

            // Marked done once the ids have been checked, whether or not anything was found, so a
            // finished audit is never repeated in this run.
            fullAuditDone.set(true);

            // The summary records the ids checked, the pages walked, the registry size, the
            // readiness flag and the number of hits.
            StringBuilder summary = new StringBuilder("[BencraftBoerse] Katalog-Audit: ")
                    .append(catalogIds.size()).append(" Güter vom Backend geprüft (")
                    .append(pages).append(" Seiten)")
                    .append(" | Registry-Stand: ").append(net.minecraft.core.registries.BuiltInRegistries.ITEM.keySet().size())
                    .append(" Items registriert | Freigabe nach Serverstart +")
                    .append(REGISTRY_READY_DELAY_SECONDS).append("s: ")
                    .append(registryReady.get())
                    .append(" | Treffer: ").append(suspicious.size());
            if (suspicious.isEmpty()) {
                summary.append(" – alle Katalog-IDs haben einen echten Gegenstand.");
            } else {
                // Kurze Liste, damit sie nicht den halben Bildschirm füllt.
                var shown = suspicious.size() > 12 ? suspicious.subList(0, 12) : suspicious;
                // Shows at most the first 12 hits; with 15 hits, 12 are listed and "(+3 weitere)"
                // is appended.
                summary.append(" ohne echten Gegenstand: ").append(String.join(", ", shown));
                if (suspicious.size() > shown.size()) {
                    summary.append(" … (+").append(suspicious.size() - shown.size()).append(" weitere)");
                }
                summary.append(" – jeden Treffer per RCON gegenprüfen: /clear @a <id> 0");
            }
            if (acceptedAir > 0) {
                summary.append(" Bekannter Sonderfall übersprungen: minecraft:air (serverseitig gesperrt).");
            }
            System.out.println(summary);
        } catch (Exception e) {
            System.err.println("[BencraftBoerse] Katalog-Audit fehlgeschlagen: " + e.getMessage());
        }
    }

    /** Registry zu einer Katalog-ID auflösen (mit ID_ALIAS, ohne air-Fallback). */
    private static net.minecraft.world.item.Item registryItemOf(String catalogId) {
        // Applies the alias first, then adds minecraft: when there is no colon. tryParse gives
        // null for malformed text, and the containsKey check means an unknown id yields null
        // rather than whatever getValue returns for a missing key.
        String resolved = ID_ALIAS.getOrDefault(catalogId, catalogId);
        net.minecraft.resources.Identifier ident = net.minecraft.resources.Identifier.tryParse(
                resolved.contains(":") ? resolved : ("minecraft:" + resolved));
        if (ident == null || !net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(ident)) {
            return null;
        }
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(ident);
    }

    /**
     * Remembers the player so later scheduled refreshes and quote requests use this player; the
     * whole sync then runs on a new non-daemon thread.
     */
    public void refreshAsync(String mcName) {
        if (mcName == null || mcName.isBlank()) return;
        this.cachedPlayer = mcName;
        final String mc = mcName;
        new Thread(() -> {
            try {
                String q = URLEncoder.encode(mc, StandardCharsets.UTF_8);
                JsonObject root = httpGet("/api/exchange/state?mcName=" + q);
                // An answer without "prices" counts as an outage even when other fields are
                // present, and nothing is applied.
                if (root == null || !root.has("prices")) { reachable = false; return; }

                // The state is applied first so a ledger or market failure afterwards cannot leave
                // prices half updated.
                applyState(mc, root);

                // Letzte Aufträge des Spielers.
                JsonObject ledgerRoot = httpGet("/api/exchange/ledger?limit=120");
                // The ledger is requested without a player name; applyLedger keeps only this
                // player's entries.
                if (ledgerRoot != null && ledgerRoot.has("ledger") && ledgerRoot.get("ledger").isJsonArray()) {
                    applyLedger(mc, ledgerRoot.getAsJsonArray("ledger"));
                }

                // Kursindex + Verläufe. Fehlt der Endpunkt, bleibt der letzte Stand stehen.
                JsonObject mkt = httpGet("/api/market/exchange/market");
                // Without an answer or an "index" field the previous overview and its id index
                // stay in place; both volatile fields are replaced together.
                if (mkt != null && mkt.has("index")) {
                    marketOverview = mkt;
                    overviewById   = indexOverview(mkt);
                }

                // Order matters: the cache is saved, then requestQuotes blocks this thread on the
                // quote POST, and only then are the GUIs and network UIs pushed, so they receive
                // state and quotes together.
                saveCache();
                requestQuotes();
                ExchangeGui.refreshAllOpenGuis();
                ExchangeNet.pushToOpenUis(server);
                BankNet.pushToOpenUis(server);
            } catch (Exception e) {
                // Any exception in the sequence, including from the pushes, marks the backend
                // unreachable until the next good sync.
                reachable = false;
                System.err.println("[BencraftBoerse] Zustandssynchronisation fehlgeschlagen: " + e.getMessage());
            }
        }, "BencraftExchange-State").start();
    }

    /**
     * synchronized so the cache load at init and refresh threads never apply two states at once;
     * every section replaces one part of the mirrored state.
     */
    private synchronized void applyState(String mcName, JsonObject root) {
        // Preise
        prices.clear();
        // Prices are replaced as a whole, so ids missing from the new snapshot vanish; keys go
        // through fullId, e.g. "stone" becomes "minecraft:stone".
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("prices").entrySet()) {
            if (e.getValue().isJsonObject()) {
                prices.put(fullId(e.getKey()), e.getValue().getAsJsonObject());
            }
        }

        // Flags erst vollständig einlesen und nur übernehmen, wenn welche kamen.
        Map<String, boolean[]> newFlags = new HashMap<>();
        // Each flag entry is a two-element array of 0/1 integers, [sellable, buyable]; [1,0] means
        // sellable but not buyable, and entries with fewer than two elements are skipped.
        JsonObject fl = root.has("flags") && root.get("flags").isJsonObject()
                ? root.getAsJsonObject("flags") : null;
        if (fl != null) {
            for (var e : fl.entrySet()) {
                JsonElement fe = e.getValue();
                if (fe == null || !fe.isJsonArray()) continue;
                JsonArray arr = fe.getAsJsonArray();
                if (arr.size() < 2) continue;
                newFlags.put(fullId(e.getKey()), new boolean[]{
                        arr.get(0).getAsInt() != 0, arr.get(1).getAsInt() != 0 });
            }
        }
        // Old flags and flagsTotal are kept when no flag was readable, so a state without flags
        // does not lift existing blocks.
        if (!newFlags.isEmpty()) {
            flags.clear();
            flags.putAll(newFlags);
            flagsTotal = root.has("flagsTotal") ? root.get("flagsTotal").getAsInt() : flags.size();
        }

        // Lagerwerte je Tier
        applyTierStock(root);

        // Katalog
        catalog.clear();
        // A missing or non-array catalog leaves the list empty, which also empties the catalog
        // part of the next quote batch.
        if (root.has("catalog") && root.get("catalog").isJsonArray()) {
            for (var el : root.getAsJsonArray("catalog")) {
                if (el.isJsonObject()) catalog.add(el.getAsJsonObject());
            }
        }
        // One audit attempt per applied state; it does nothing until the registry is ready and
        // nothing once an audit finished.
        auditFullCatalog();

        // Tier-Kontingente
        quotas.clear();
        // Quota keys are stored exactly as sent, unlike tierStock, which lowercases its tiers;
        // getQuota must be called with the backend's spelling.
        if (root.has("quotas") && root.get("quotas").isJsonObject()) {
            for (var e : root.getAsJsonObject("quotas").entrySet()) {
                if (e.getValue().isJsonObject()) {
                    quotas.put(e.getKey(), e.getValue().getAsJsonObject());
                }
            }
        }
        // Kredit-Kontingent – fehlt es, wird es geleert.
        creditQuota = root.has("creditQuota") && root.get("creditQuota").isJsonObject()
                ? root.getAsJsonObject("creditQuota") : new JsonObject();

        // Konfiguration
        if (root.has("config") && root.get("config").isJsonObject()) {
            // config is kept when absent from the state, whereas creditQuota above is reset to an
            // empty object.
            config = root.getAsJsonObject("config");
        }

        // Wallet
        JsonObject wallet = root.has("wallet") && root.get("wallet").isJsonObject()
                ? root.getAsJsonObject("wallet") : new JsonObject();
        // A state without a wallet still stores an empty one, so balanceOf then returns null and
        // walletLine shows "…" until a real wallet arrives.
        if (!mcName.isBlank()) setWallet(mcName, wallet);

        if (root.has("kats") && root.get("kats").isJsonArray()) {
            // Deep copy, so the category list does not share elements with the response object.
            categoryList = root.getAsJsonArray("kats").deepCopy();
        } else {
            categoryList = new JsonArray();
        }
        catalogTotal = 0;
        if (root.has("total") && !root.get("total").isJsonNull()) {
            // A total that is not a number is treated as 0, which the next line replaces with the
            // catalog size.
            try { catalogTotal = root.get("total").getAsInt(); } catch (Exception ignored) { catalogTotal = 0; }
        }
        if (catalogTotal <= 0) catalogTotal = catalog.size();

        // Recorded last, so isBackendOnline only turns true once every part above has been
        // applied.
        lastSyncAt = System.currentTimeMillis();
        reachable  = true;
    }

    /** Übernimmt bis zu 12 Ledger-Einträge dieses Spielers. */
    private void applyLedger(String mcName, JsonArray source) {
        // Keeps this player's entries in source order and stops after 12; the name match ignores
        // case, and entries without an "mc" field never match.
        java.util.List<JsonObject> own = new java.util.ArrayList<>();
        for (var el : source) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String mc = o.has("mc") ? o.get("mc").getAsString() : "";
            if (mc.equalsIgnoreCase(mcName)) own.add(o);
            if (own.size() >= 12) break;
        }
        // The list is replaced as a whole.
        myLedger.clear();
        myLedger.addAll(own);
    }

    public boolean isBackendOnline() {
        // Both must hold: the last sync succeeded and it is less than 120 s old. With a 20 s
        // refresh about six missed cycles pass before the backend counts as offline.
        return reachable && (System.currentTimeMillis() - lastSyncAt) < 120_000;
    }

    /**
     * Any type mismatch in the config ends in the fallback code instead of an exception.
     */
    public String getCurrency() {
        try {
            if (!config.has("currency") || !config.get("currency").isJsonObject()) return CURRENCY_FALLBACK;
            JsonObject c = config.getAsJsonObject("currency");
            if (!c.has("code")) return CURRENCY_FALLBACK;
            return c.get("code").getAsString();
        } catch (Exception e) {
            return CURRENCY_FALLBACK;
        }
    }

    // ── Preise / Freigaben ───────────────────────────────────────────────

    /** Baut aus einer Listenzeile das Preisobjekt; Lagerwerte ergänzt aus tierStock. */
    private JsonObject priceObjectFromRow(String id, JsonObject row) {
        // List rows use short keys: a missing sl or bl means allowed. refStock comes from the tier
        // table and falls back to the row's own stock, maxStock is 0 when the tier is unknown, and
        // full needs a positive max; with tier "Rare", tierStock rare=[100,500] and stock 520 the
        // result is ref 100, max 500, full true.
        JsonObject p = new JsonObject();
        p.addProperty("id",        id);
        p.addProperty("name",      row.has("name") ? row.get("name").getAsString() : id);
        // Rows without a tier are treated as "bulk", the same default getTier uses.
        String tier = row.has("tier") ? row.get("tier").getAsString() : "bulk";
        p.addProperty("tier",      tier);
        int stock = row.has("stock") ? row.get("stock").getAsInt() : 0;
        p.addProperty("stock",     stock);
        p.addProperty("sellable",  !row.has("sl") || row.get("sl").getAsBoolean());
        p.addProperty("buyable",   !row.has("bl") || row.get("bl").getAsBoolean());
        if (row.has("sell"))       p.addProperty("sellPrice", row.get("sell").getAsDouble());
        if (row.has("buy"))        p.addProperty("buyPrice",  row.get("buy").getAsDouble());
        // tierStock keys are lowercased, so the row's tier is lowercased for the lookup.
        int[] t = tierStock.get(tier.toLowerCase(Locale.ROOT));
        int ref = t == null ? stock : t[0];
        int max = t == null ? 0 : t[1];
        p.addProperty("refStock",  ref);
        p.addProperty("maxStock",  max);
        p.addProperty("full",      max > 0 && stock >= max);
        return p;
    }

    /**
     * Lädt den vollen Datensatz eines Gegenstands nach und legt ihn in rowPrices ab.
     * Liegt schon ein Preisobjekt vor, entfällt der Abruf.
     *
     * @param itemId Gegenstands-ID (mit oder ohne Namespace)
     */
    public void requestPrice(String itemId) {
        // The id is normalized first; nothing is fetched while either price map already has it or
        // while the backend is unreachable, so a single price is loaded once and stays until
        // rowPrices is cleared.
        final String id = fullId(itemId);
        if (id.isBlank() || prices.containsKey(id) || rowPrices.containsKey(id)) return;
        if (!reachable) return;
        // Schon in Arbeit → kein zweiter Thread. Atomar über add().
        if (!priceInFlight.add(id)) return;

        // Daemon worker; the finally block drops the in-flight mark even after a failed call, so a
        // later requestPrice can try again.
        Thread t = new Thread(() -> {
            try {
                JsonObject r = httpGet("/api/exchange/item/" + URLEncoder.encode(id, StandardCharsets.UTF_8));
                if (r == null || !r.has("item") || !r.get("item").isJsonObject()) return;

                // Stored in rowPrices, which getPrice only consults when the snapshot has no entry
                // for the id.
                rowPrices.put(id, priceObjectFromDetail(r.getAsJsonObject("item")));
                ExchangeNet.pushToOpenUis(server);
            } finally {
                priceInFlight.remove(id);
            }
        }, "BencraftExchange-Preis");
        t.setDaemon(true);
        t.start();
    }

    /** Baut aus der item-Detailantwort das Preisobjekt. */
    private JsonObject priceObjectFromDetail(JsonObject it) {
        // Unlike priceObjectFromRow, refStock, maxStock and full come from the detail answer
        // itself, and refStock and maxStock are left out when absent, so getRefStock then falls
        // back to the tier table. A "freigabe.note" becomes the note read by getBlockNote.
        JsonObject p = new JsonObject();
        String id = it.has("id") ? it.get("id").getAsString() : "";
        p.addProperty("id",        id);
        p.addProperty("name",      it.has("name")      ? it.get("name").getAsString()      : id);
        p.addProperty("tier",      it.has("tier")      ? it.get("tier").getAsString()      : "bulk");
        p.addProperty("stock",     it.has("stock")     ? it.get("stock").getAsInt()        : 0);
        p.addProperty("sellable",  !it.has("sl") || it.get("sl").getAsBoolean());
        p.addProperty("buyable",   !it.has("bl") || it.get("bl").getAsBoolean());
        if (it.has("sell"))        p.addProperty("sellPrice", it.get("sell").getAsDouble());
        if (it.has("buy"))         p.addProperty("buyPrice",  it.get("buy").getAsDouble());
        if (it.has("refStock")) p.addProperty("refStock", it.get("refStock").getAsInt());
        if (it.has("maxStock")) p.addProperty("maxStock", it.get("maxStock").getAsInt());
        p.addProperty("full",      it.has("full") && it.get("full").getAsBoolean());
        if (it.has("freigabe") && it.get("freigabe").isJsonObject()
                && it.getAsJsonObject("freigabe").has("note")) {
            p.addProperty("note", it.getAsJsonObject("freigabe").get("note").getAsString());
        }
        return p;
    }

    /** Hinweistext zur Sperre eines Gegenstands aus dem Preisobjekt, sonst "". */
    public String getBlockNote(String itemId) {
        // "" for unknown items, items without a note and a JSON-null note.
        JsonObject p = getPrice(itemId);
        if (p == null || !p.has("note") || p.get("note").isJsonNull()) return "";
        return p.get("note").getAsString();
    }

    /**
     * Tier names are lowercased and a tier without refStock or maxStock gets 0 for it; the table
     * is replaced only when at least one tier object had a "tier" field.
     */
    private void applyTierStock(JsonObject root) {
        // Nur übernehmen, wenn mindestens ein Tier lesbar war.
        if (!root.has("tiers") || !root.get("tiers").isJsonArray()) return;
        var updated = new HashMap<String, int[]>();
        for (var el : root.getAsJsonArray("tiers")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            if (!o.has("tier")) continue;
            int ref = o.has("refStock") ? o.get("refStock").getAsInt() : 0;
            int max = o.has("maxStock") ? o.get("maxStock").getAsInt() : 0;
            updated.put(o.get("tier").getAsString().toLowerCase(java.util.Locale.ROOT),
                    new int[]{ref, max});
        }
        // An empty result keeps the previous table, so a state with an unreadable tier list does
        // not erase stock limits.
        if (updated.isEmpty()) return;
        tierStock.clear();
        tierStock.putAll(updated);
    }

    /** Ergänzt eine Item-ID ohne Namespace um "minecraft:". */
    public static String fullId(String itemId) {
        // Trims, maps null and blank input to "", and treats any colon as a namespace: " stone "
        // gives "minecraft:stone", while "mod:ore" stays as it is.
        if (itemId == null) return "";
        String id = itemId.trim();
        if (id.isEmpty()) return "";
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    /** Sparse: frei → true; ungesetzt → null (nicht verbieten). */
    public Boolean sellableFlag(String itemId) {
        // Three-valued: an explicit flag from the state wins, then the price object's sellable,
        // else null, which the callers read as allowed. priceObjectFromRow and
        // priceObjectFromDetail always set sellable, so once such a row is loaded the answer is
        // never null.
        var b = flags.get(fullId(itemId));
        if (b != null) return b[0];
        // Fallback auf die Flags im Preisobjekt. Fehlt beides → null (nicht verbieten).
        JsonObject p = getPrice(itemId);
        return (p != null && p.has("sellable")) ? p.get("sellable").getAsBoolean() : null;
    }

    /**
     * Same lookup as sellableFlag, using the second flag element and the price object's buyable.
     */
    public Boolean buyableFlag(String itemId) {
        var b = flags.get(fullId(itemId));
        if (b != null) return b[1];
        JsonObject p = getPrice(itemId);
        return (p != null && p.has("buyable")) ? p.get("buyable").getAsBoolean() : null;
    }

    public int getFlagsTotal() { return flagsTotal; }

    /** Preisobjekt eines Items: erst Snapshot, dann Listen-/Detailpreis. */
    public JsonObject getPrice(String itemId) {
        // Snapshot prices take precedence over list and detail prices for the same id.
        if (itemId == null) return null;
        JsonObject snapshot = prices.get(fullId(itemId));
        if (snapshot != null) return snapshot;
        return rowPrices.get(fullId(itemId));
    }

    /**
     * Only an explicit false blocks a sale; an item nobody has flagged is allowed.
     */
    public boolean isSellable(String itemId) {
        Boolean s = sellableFlag(itemId);
        return s == null || s;
    }

    public boolean isBuyable(String itemId) {
        Boolean b = buyableFlag(itemId);
        return b == null || b;
    }

    /**
     * Row and detail objects carry sellPrice, snapshot entries may use "sell"; 0 when the item has
     * no known price.
     */
    public double getSellPrice(String itemId) {
        JsonObject p = getPrice(itemId);
        if (p != null && p.has("sellPrice")) return p.get("sellPrice").getAsDouble();
        if (p != null && p.has("sell")) return p.get("sell").getAsDouble(); // Snapshot-Format fallback
        return 0;
    }

    /**
     * Same lookup order as getSellPrice; submitBuy multiplies this value by the count for its
     * local funds check.
     */
    public double getBuyPrice(String itemId) {
        JsonObject p = getPrice(itemId);
        if (p != null && p.has("buyPrice")) return p.get("buyPrice").getAsDouble();
        if (p != null && p.has("buy")) return p.get("buy").getAsDouble(); // Snapshot-Format fallback
        return 0;
    }

    /** Aktueller Bestand des Items */
    public int getStock(String itemId) {
        // 0 for unknown items, which submitBuy turns into "out_of_stock".
        JsonObject p = getPrice(itemId);
        return p != null && p.has("stock") ? p.get("stock").getAsInt() : 0;
    }

    /** Referenz-Lagerbestand des Items, sonst der seines Tiers */
    public int getRefStock(String itemId) {
        // The item's own refStock wins; otherwise its tier's reference from the table, and 0 when
        // that tier is unknown too.
        JsonObject p = getPrice(itemId);
        if (p != null && p.has("refStock")) return p.get("refStock").getAsInt();
        // tierStock keys are lowercased, so the tier is looked up in lower case as well.
        int[] t = tierStock.get(getTier(itemId).toLowerCase(Locale.ROOT));
        // Missing tier entry gives 0.
        return t == null ? 0 : t[0];
    }

    /**
     * "bulk" when the item has no price object or no tier.
     */
    public String getTier(String itemId) {
        JsonObject p = getPrice(itemId);
        return p != null && p.has("tier") ? p.get("tier").getAsString() : "bulk";
    }

    // ── Preisauskunft: gebündelt ─────────────────────────────────────────

    /**
     * Holt gebündelt Auspreisungen (cost/payout) für Katalog-Items und quoteWant,
     * je Item für jede Stückzahl aus QUOTE_COUNTS. Läuft nie parallel.
     */
    private void requestQuotes() {
        // compareAndSet lets only one batch run; a caller arriving meanwhile returns at once
        // without queuing, and its new ids are sent with the next batch.
        if (!quoteInFlight.compareAndSet(false, true)) return;
        try {
            JsonArray reqs = new JsonArray();
            // Insertion order puts catalog ids first, then quoteWant; duplicates collapse, so an
            // id in both is quoted once.
            java.util.Set<String> ids = new java.util.LinkedHashSet<>();
            for (JsonObject it : catalog) {
                if (it.has("id")) ids.add(fullId(it.get("id").getAsString()));
            }
            ids.addAll(quoteWant);
            // Deckel: maximal QUOTE_WANT_MAX Items je Request – 4 Mengen je Item.
            int added = 0;
            for (String id : ids) {
                // The post-increment lets exactly 125 ids through, giving 4 × 125 = 500 requests;
                // the loop also ends at the first blank id.
                if (id.isBlank() || added++ >= QUOTE_WANT_MAX) break;
                for (int n : QUOTE_COUNTS) {
                    JsonObject rq = new JsonObject();
                    rq.addProperty("itemId", id);
                    rq.addProperty("count",  n);
                    reqs.add(rq);
                }
            }
            // Nothing to ask for; the finally block still clears the in-flight flag.
            if (reqs.isEmpty()) return;

            JsonObject body = new JsonObject();
            body.add("requests", reqs);
            // The player name goes along only when one is known.
            if (cachedPlayer != null && !cachedPlayer.isBlank()) {
                body.addProperty("mcName", cachedPlayer);
            }
            JsonObject r = httpPost("/api/exchange/quote", body);
            if (r == null || !r.has("quotes") || !r.get("quotes").isJsonArray()) return;

            Map<String, Map<Integer, Double>> costMap   = new HashMap<>();
            Map<String, Map<Integer, Double>> payoutMap = new HashMap<>();
            for (var el : r.getAsJsonArray("quotes")) {
                if (!el.isJsonObject()) continue;
                JsonObject q = el.getAsJsonObject();
                // Quotes without itemId, count or cost are dropped; payout is optional and only
                // fills the payout map.
                if (!q.has("itemId") || !q.has("count") || !q.has("cost")) continue;
                String id = fullId(q.get("itemId").getAsString());
                int n = q.get("count").getAsInt();
                costMap.computeIfAbsent(id, k -> new HashMap<>()).put(n, q.get("cost").getAsDouble());
                if (q.has("payout")) {
                    payoutMap.computeIfAbsent(id, k -> new HashMap<>()).put(n, q.get("payout").getAsDouble());
                }
            }
            // An answer with no usable cost keeps the previous quotes. Otherwise both maps are
            // swapped in whole through the volatile fields, so readers see either the old or the
            // new set and ids not in this batch lose their quotes.
            if (costMap.isEmpty()) return;
            quoteCosts   = costMap;
            quotePayouts = payoutMap;
            quotesAt = System.currentTimeMillis();
            ExchangeNet.pushToOpenUis(server);
        } finally {
            // Released on every path, including early returns and exceptions.
            quoteInFlight.set(false);
        }
    }

    /**
     * Null when the item or that exact count was not quoted; counts are the ones echoed by the
     * backend, requested as 1, 8, 16 and 64.
     */
    public Double getQuotePayout(String itemId, int count) {
        if (itemId == null) return null;
        Map<Integer, Double> m = quotePayouts.get(fullId(itemId));
        return m == null ? null : m.get(count);
    }

    /**
     * Same lookup as getQuotePayout against the cost map.
     */
    public Double getQuoteCost(String itemId, int count) {
        if (itemId == null) return null;
        Map<Integer, Double> m = quoteCosts.get(fullId(itemId));
        return m == null ? null : m.get(count);
    }

    /** Alter der letzten Auspreisung in Sekunden, -1 wenn nie. */
    public double getQuoteAgeSeconds() {
        // Quotes taken 2500 ms ago give 2.5; -1 before the first successful batch.
        return quotesAt == 0L ? -1.0 : (System.currentTimeMillis() - quotesAt) / 1000.0;
    }

    // ── Marktübersicht / Trend-Auskunft für die GUI ──────────────────────
    //
    // Alles lokal aus der einmal geladenen marketOverview (kein HTTP beim Rendern).

    /** Rohe Marktübersicht (index + items). */
    public JsonObject getMarketOverview() { return marketOverview; }

    /**
     * Verlaufs-Linie (Spark) eines Items, gleichmäßig auf etwa {@code maxPoints} Punkte
     * ausgedünnt. Einträge sind Zahlen oder [zeit, wert]-Paare; unlesbare werden übersprungen.
     */
    public JsonArray sparkOf(String itemId, int maxPoints) {
        // Reads only the cached overview, never HTTP; an empty array for unknown items or a
        // missing spark.
        JsonArray out = new JsonArray();
        if (itemId == null || itemId.isBlank()) return out;
        JsonObject def = overviewItem(itemId);
        if (def == null || !def.has("spark") || !def.get("spark").isJsonArray()) return out;

        JsonArray in = def.getAsJsonArray("spark");
        int n = in.size();
        if (n == 0) return out;
        // step = ceil(n / max(2, maxPoints)), at least 1. For 100 points and maxPoints 30 the step
        // is 4, giving indices 0, 4, …, 96, i.e. 25 values; maxPoints 0 is treated as 2, giving
        // step 50 and 2 values. The last point is only included when it falls on a step.
        int step = Math.max(1, (int) Math.ceil((double) n / Math.max(2, maxPoints)));
        for (int i = 0; i < n; i += step) {
            JsonElement el = in.get(i);
            try {
                double v;
                // A [time, value] pair contributes its second element and a plain number itself;
                // every value is rounded to two decimals, and entries that fail to read are
                // skipped, so fewer points may come back.
                if (el.isJsonArray() && el.getAsJsonArray().size() >= 2) {
                    v = el.getAsJsonArray().get(1).getAsDouble();
                } else {
                    v = el.getAsDouble();
                }
                out.add(round2(v));
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** Marktübersicht-Eintrag zu einem Item, null = unbekannt. */
    private JsonObject overviewItem(String itemId) {
        // Reads the volatile map once, then tries the id as given, fullId, the bare id and
        // minecraft: plus the bare id; "minecraft:stone" against an index keyed "stone" misses
        // twice and hits on the bare form.
        Map<String, JsonObject> idx = overviewById;
        JsonObject hit = idx.get(itemId);
        if (hit != null) return hit;
        hit = idx.get(fullId(itemId));
        if (hit != null) return hit;
        // Varianten mit und ohne Namespace „minecraft:" nachziehen.
        for (String variant : new String[]{ bareId(itemId), "minecraft:" + bareId(itemId) }) {
            hit = idx.get(variant);
            if (hit != null) return hit;
        }
        return null;
    }

    /** Marktübersicht → Item-Index (id → Eintrag). */
    private static Map<String, JsonObject> indexOverview(JsonObject market) {
        // A fresh map per overview, keyed by the ids exactly as the backend sends them; entries
        // without an id are dropped.
        Map<String, JsonObject> out = new ConcurrentHashMap<>();
        if (market == null || !market.has("items") || !market.get("items").isJsonArray()) return out;
        for (var el : market.getAsJsonArray("items")) {
            if (!el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String id = o.has("id") ? o.get("id").getAsString() : "";
            if (!id.isBlank()) out.put(id, o);
        }
        return out;
    }

    /** itemId ohne Namespace-Präfix. */
    private static String bareId(String itemId) {
        // Cuts at the first colon only; ids without one come back unchanged.
        int i = itemId.indexOf(':');
        return (i < 0) ? itemId : itemId.substring(i + 1);
    }

    /**
     * Rounds half up to two decimals: 3.14159 becomes 314.159, then 314, then 3.14.
     */
    private static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

    // ── Kontostände aller Spieler ────────────────────────────────────────

    private static String walletKey(String mcName) {
        // Trimmed and lowercased, so "Player1 " and "player1" share one wallet entry; null gives
        // "".
        return mcName == null ? "" : mcName.trim().toLowerCase(java.util.Locale.ROOT);
    }

    /** Letzter bekannter Wallet-Stand eines Spielers, oder null. */
    public JsonObject walletOf(String mcName) {
        // Returns the stored object itself, so a caller editing it changes the cache;
        // applyWalletFrom deep-copies before it edits.
        String k = walletKey(mcName);
        if (k.isEmpty()) return null;
        return wallets.get(k);
    }

    /** Liegt für den Spieler ein Wallet-Stand vor? */
    public boolean hasWallet(String mcName) { return walletOf(mcName) != null; }

    /** Wie alt der gesammelte Stand ist, in ms. -1 = noch kein Stand. */
    public long walletAgeMs(String mcName) {
        // -1 when no wallet was ever stored; the difference is clamped at 0 if the clock went
        // backwards.
        Long t = walletAt.get(walletKey(mcName));
        return t == null ? -1L : Math.max(0L, System.currentTimeMillis() - t);
    }

    /**
     * The wallet is deep-copied so the backend response stays untouched, and mcName is added in
     * its original casing so loadCache can restore the owner's name.
     */
    private void setWallet(String mcName, JsonObject wallet) {
        String k = walletKey(mcName);
        if (k.isEmpty() || wallet == null) return;
        JsonObject copy = wallet.deepCopy();
        copy.addProperty("mcName", mcName);
        wallets.put(k, copy);
        walletAt.put(k, System.currentTimeMillis());
    }

    /**
     * Null when no wallet is known or it has no usable balance.
     */
    public Double balanceOf(String mcName) {
        return walletNum(mcName, "balance");
    }

    /** Feld earned aus dem Wallet. */
    public Double earnedOf(String mcName) {
        return walletNum(mcName, "earned");
    }

    public Double spentOf(String mcName) {
        return walletNum(mcName, "spent");
    }

    /**
     * Null for a missing wallet, a missing or JSON-null field and a value that is not a number.
     */
    private Double walletNum(String mcName, String field) {
        JsonObject w = walletOf(mcName);
        if (w == null || !w.has(field) || w.get(field).isJsonNull()) return null;
        try { return w.get(field).getAsDouble(); } catch (Exception e) { return null; }
    }

    /** Kontostand; unbekannt → Double.MAX_VALUE. */
    public double getBalanceOf(String mcName) {
        // An unknown balance becomes Double.MAX_VALUE, so submitBuy's funds check passes and only
        // the backend can refuse.
        Double v = balanceOf(mcName);
        return v == null ? Double.MAX_VALUE : v;
    }

    /** Formatierter Kontostand, "…" solange unbekannt. */
    public String walletLine(String mcName) {
        // Formatted with formatCredits once a balance is known.
        Double b = balanceOf(mcName);
        return b == null ? "…" : formatCredits(b);
    }

    /** Formatiertes Wallet-Feld, "…" solange unbekannt. */
    public String walletText(String mcName, String field) {
        // Same "…" placeholder as walletLine, for any numeric wallet field.
        Double v = walletNum(mcName, field);
        return v == null ? "…" : formatCredits(v);
    }

    /** Tier-Kontingent oder null. */
    public JsonObject getQuota(String tier) {
        // Exact-case lookup; the keys are whatever tier strings the backend sent.
        return tier == null ? null : quotas.get(tier);
    }

    /** Obergrenze des Lagers eines Tiers. */
    public int getTierMaxStock(String tier) {
        if (tier == null) return 0;
        // Lowercased to match applyTierStock; 0 for unknown tiers.
        int[] t = tierStock.get(tier.toLowerCase(java.util.Locale.ROOT));
        return t == null ? 0 : t[1];
    }

    /**
     * Reference stock of a tier, 0 for null or unknown tiers.
     */
    public int getTierRefStock(String tier) {
        if (tier == null) return 0;
        int[] t = tierStock.get(tier.toLowerCase(java.util.Locale.ROOT));
        return t == null ? 0 : t[0];
    }

    public double getSpread() {
        // 0.0 when the config has no spread.
        return config != null && config.has("spread") ? config.get("spread").getAsDouble() : 0.0;
    }

    /** Kredit-Kontingent des Spielers; leeres Objekt, solange keins vorliegt. */
    public JsonObject getCreditQuota() {
        // Never null, so callers can read fields without a check.
        return creditQuota == null ? new JsonObject() : creditQuota;
    }

    /** Katalog aus dem letzten Backend-Stand (Kopie). */
    public java.util.List<JsonObject> getCatalog() { return new java.util.ArrayList<>(catalog); }

    /** Kategorienliste aus dem Backend. */
    public JsonArray categoriesJson() { return categoryList; }

    /** Gesamtzahl der Katalog-Güter laut Backend (sonst Größe des Katalogs). */
    public int getCatalogTotal() { return catalogTotal; }

    /**
     * Liest eine Listen-Seite aus dem Cache, oder null, wenn keine Daten vorliegen
     * (Aufrufer stößt {@link #requestPage(ListQuery)} an).
     */
    public JsonObject cachedPage(ListQuery q) {
        // Null both when nothing is cached and when the last fetch failed; pageError tells the two
        // apart. A stale entry still comes back here while a refetch runs.
        if (q == null) return null;
        PageEntry e = pageCache.get(q.key());
        return e == null ? null : e.json;
    }

    /**
     * Fehlermeldung der letzten Seiten-Abfrage für diese Anfrage, oder null.
     */
    public String pageError(ListQuery q) {
        // Only entries that record a failed fetch carry an error.
        if (q == null) return null;
        PageEntry e = pageCache.get(q.key());
        return e == null ? null : e.error;
    }

    /**
     * Stößt das Nachladen einer Seite an, falls kein frischer Eintrag vorliegt und
     * nicht schon eine Abfrage für diese Anfrage läuft. Nicht-blockierend.
     */
    public void requestPage(ListQuery q) {
        // An entry 15 s old is fresh and nothing happens; at 25 s a refetch starts, while
        // cachedPage keeps serving the old data until the new entry lands.
        if (q == null) return;
        String key = q.key();
        PageEntry e = pageCache.get(key);
        // Frisch genug → nichts zu tun.
        if (e != null && System.currentTimeMillis() - e.at < PAGE_TTL_MS) return;
        // Schon eine Abfrage für genau diese Anfrage unterwegs → kein Doppelgänger.
        if (!pageInFlight.add(key)) return;
        // Daemon worker; the finally block frees the key even when fetchPage throws, so the query
        // can be requested again.
        Thread t = new Thread(() -> {
            try {
                fetchPage(q);
            } finally {
                pageInFlight.remove(key);
            }
        }, "BencraftExchange-Liste");
        t.setDaemon(true);
        t.start();
    }

    /** Vergisst eine Seite, damit ihr nächster Abruf frische Daten bringt. */
    public void invalidatePage(ListQuery q) {
        if (q == null) return;
        // Makes the next requestPrice-style check see no entry and fetch at once; a fetch already
        // running still stores its result afterwards.
        pageCache.remove(q.key());
    }

    /**
     * Holt eine Seite (blockierend, im Worker-Thread) und legt das Ergebnis oder
     * einen Fehler im Cache ab.
     */
    private JsonObject fetchPage(ListQuery q) {
        // Every string parameter passes through enc, so null becomes an empty value; page and size
        // are plain numbers, and ids is appended only when non-blank.
        StringBuilder p = new StringBuilder("/api/exchange/list?cat=").append(enc(q.cat()))
                .append("&sub=").append(enc(q.sub()))
                .append("&q=").append(enc(q.q()))
                .append("&only=").append(enc(q.only()))
                .append("&page=").append(q.page())
                .append("&size=").append(q.size())
                .append("&sort=").append(enc(q.sort()))
                .append("&dir=").append(enc(q.dir()));
        // The ids filter is sent only when the query carries one.
        if (!q.ids().isBlank()) p.append("&ids=").append(enc(q.ids()));
        JsonObject root = httpGet(p.toString());
        // Nur ein Ergebnis MIT items-Array gilt als geladen.
        boolean received = root != null && root.has("items") && root.get("items").isJsonArray();
        long at = System.currentTimeMillis();
        // Only an answer with an items array counts as loaded; anything else becomes an error
        // entry below.
        if (received) {
            pageCache.put(q.key(), new PageEntry(root, at, null));
            // Zeilen ins Preisbuch übernehmen; bei Überlauf vorher leeren.
            if (rowPrices.size() > ROW_PRICES_MAX) rowPrices.clear();
            // Each row with an id becomes a price object in rowPrices, overwriting an older row or
            // detail price for that id.
            int rows = root.getAsJsonArray("items").size();
            for (int i = 0; i < rows; i++) {
                JsonElement el = root.getAsJsonArray("items").get(i);
                if (!el.isJsonObject()) continue;
                JsonObject it = el.getAsJsonObject();
                if (!it.has("id")) continue;
                String id = fullId(it.get("id").getAsString());
                rowPrices.put(id, priceObjectFromRow(id, it));
                // The size check comes before the add; quoteWant is only ever added to, here and
                // in noteQuoteIds, so once it holds 125 ids no further ones join.
                if (quoteWant.size() < QUOTE_WANT_MAX) {
                    quoteWant.add(id);
                }
            }
            // Logs the query, the row count, the page and the total when present.
            System.out.println("[BencraftBoerse] Liste " + q.wire() + " -> "
                    + root.getAsJsonArray("items").size() + " Zeilen, Seite "
                    + (root.has("page") ? root.get("page").getAsInt() : q.page())
                    + (root.has("total") ? " von " + root.get("total").getAsInt() : ""));
            // Quotes are fetched on this worker thread before the push, so the UI gets rows and
            // their quotes together.
            requestQuotes();
            ExchangeNet.pushToOpenUis(server);
            return root;
        }
        // Keine Daten – mit Grund gemerkt, damit die GUI den Fehler anzeigen kann.
        pageCache.put(q.key(), new PageEntry(null, at, "Börse liefert keine Liste (/api/exchange/list)"));
        // Pushed so open UIs can show the error instead of an empty list.
        ExchangeNet.pushToOpenUis(server);
        return null;
    }

    /**
     * UTF-8 form encoding; null is sent as an empty value.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * A copy, so callers are unaffected by the next applyLedger.
     */
    public java.util.List<JsonObject> getMyLedger() { return new java.util.ArrayList<>(myLedger); }

    /** Alle bekannten Preise (prices-Snapshot + Listencache). */
    public java.util.Collection<JsonObject> getAllPrices() {
        // In the merged view rowPrices entries replace snapshot entries with the same id, the
        // reverse of getPrice's precedence.
        if (rowPrices.isEmpty()) return new java.util.ArrayList<>(prices.values());
        Map<String, JsonObject> merged = new java.util.LinkedHashMap<>(prices);
        merged.putAll(rowPrices);
        return new java.util.ArrayList<>(merged.values());
    }

    /** Merkt IDs zur Auspreisung vor (gedeckelt) und holt bei Neuem die Auspreisungen. */
    public void noteQuoteIds(java.util.Collection<String> ids) {
        // Ids are normalized; the loop stops once the cap of 125 is reached and only starts a
        // quote thread when at least one id was new. That thread's requestQuotes returns at once
        // if another batch is running.
        if (ids == null || ids.isEmpty()) return;
        boolean added = false;
        for (String id : ids) {
            if (id == null || id.isBlank()) continue;
            if (quoteWant.size() >= QUOTE_WANT_MAX) break;
            if (quoteWant.add(fullId(id))) added = true;
        }
        if (!added) return; // bereits vollständig bekannt
        Thread t = new Thread(() -> {
            requestQuotes();
            ExchangeNet.pushToOpenUis(server);
        }, "BencraftExchange-Quote");
        t.setDaemon(true);
        t.start();
    }

    /** Unix-Ms des letzten erfolgreichen Snapshot-Sync (0 wenn nie). */
    public long getLastSyncAt() { return lastSyncAt; }

    /** Anzahl noch nicht bestätigter Orders. */
    public int getPendingCount() { return pending.size(); }

    /** Hält der Spieler gerade noch eine offene Order (verhindert Doppelaufträge). */
    public boolean hasPendingFor(String playerUuid) {
        // Linear scan of all pending orders of every kind, including ones kept open after a failed
        // delivery; such a player is "busy" until reconcile closes the order.
        for (PendingTrade p : pending.values()) {
            if (p.playerUuid.equals(playerUuid)) return true;
        }
        return false;
    }

    // ── Item-Hilfen ──────────────────────────────────────────────────────

    /** Börsen-ID des Item-Stacks (ohne minecraft:-Präfix). */
    public static String itemIdOf(ItemStack stack) {
        // Strips only the minecraft: namespace: "minecraft:diamond" gives "diamond", other
        // namespaces stay.
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getKey(stack.getItem()).toString();
        return id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
    }

    public static String formatCredits(double value) {
        // German grouping and decimal comma: 1234.5 gives "1.234,50 BC".
        return String.format(java.util.Locale.GERMANY, "%,.2f", value) + " BC";
    }

    // Katalog-IDs, die auf einen anderen Registry-Gegenstand abgebildet werden.
    private static final java.util.Map<String, String> ID_ALIAS =
            java.util.Map.of(
                    "enchanted_book_fortune",       "enchanted_book",
                    "enchanted_book_silk_touch",    "enchanted_book",
                    "enchanted_book_efficiency",    "enchanted_book",
                    "enchanted_book_unbreaking",    "enchanted_book",
                    "enchanted_book_looting",       "enchanted_book"
            );

    /** Registry-Lookup mit ID_ALIAS; unbekannte IDs werden zur Barriere. */
    public static net.minecraft.world.item.Item itemOf(String itemId) {
        // Unlike registryItemOf there is no containsKey check; only a malformed id or a null from
        // getValue becomes the barrier.
        String resolved = ID_ALIAS.getOrDefault(itemId, itemId);
        net.minecraft.resources.Identifier id = net.minecraft.resources.Identifier.tryParse(
                resolved.contains(":") ? resolved : ("minecraft:" + resolved));
        net.minecraft.world.item.Item item = (id == null) ? null
                : net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(id);
        return (item == null) ? net.minecraft.world.item.Items.BARRIER : item;
    }

    /**
     * Looks a player up by name; null without a server or name.
     */
    private ServerPlayer onlinePlayer(String mcName) {
        MinecraftServer s = server;
        if (s == null || mcName == null) return null;
        return s.getPlayerList().getPlayerByName(mcName);
    }

    /**
     * A string that is not a valid UUID gives null instead of an exception.
     */
    private ServerPlayer onlinePlayerByUuid(String uuid) {
        MinecraftServer s = server;
        if (s == null || uuid == null || uuid.isBlank()) return null;
        try {
            return s.getPlayerList().getPlayer(UUID.fromString(uuid));
        } catch (Exception e) {
            return null;
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // VERKAUF (Spieler → Börse)
    //
    // Ablauf:
    //   1. Stack-Kopie in Escrow, Pending-Order angelegt, pending-trades.json schreiben
    //   2. Backend-Aufruf /api/exchange/sell
    //   3. Bei Erfolg: Gutschrift melden, nicht angenommenen Rest zurückgeben
    //   4. Bei Fehler: Stack zurückgeben, Nachricht an Spieler
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Verkauft den übergebenen Stack. Die Kopie bleibt in Escrow, bis das Backend
     * geantwortet hat.
     */
    public String submitSell(ServerPlayer player, ItemStack stack) {
        // Returns a status word for the caller; checks run in this order: empty, offline, not
        // sellable, open order, click lock. The method only copies the stack and takes nothing out
        // of any inventory itself.
        if (player == null || stack == null || stack.isEmpty()) return "empty";
        if (!isBackendOnline()) return "offline";

        String itemId = itemIdOf(stack);
        if (!isSellable(itemId)) return "not_sellable";

        String uuid = player.getUUID().toString();
        // One open order per player across sell, vault sell and buy.
        if (hasPendingFor(uuid)) return "busy";

        // 500-ms-Klick-Sperre gegen Doppelabsendung.
        Long last = lastAction.get(uuid);
        long now  = System.currentTimeMillis();
        // A second click within 500 ms of the last accepted one is "busy"; the timestamp is only
        // updated when the check passes.
        if (last != null && now - last < 500) return "busy";
        lastAction.put(uuid, now);

        PendingTrade pt = new PendingTrade();
        // A fresh id per order; the backend gets it with the order and reconcile uses it for
        // order-status.
        pt.requestId  = UUID.randomUUID().toString();
        pt.kind       = "sell";
        pt.mcName     = player.getScoreboardName();
        pt.playerUuid = uuid;
        pt.itemId     = itemId;
        // The display name is captured now, so result messages still work after the stack is gone.
        pt.itemName   = stack.getHoverName().getString();
        pt.count      = stack.getCount();
        pt.createdAt  = now;
        // Marks the order as awaiting its own POST so a reconcile running meanwhile leaves it
        // alone.
        pt.inFlight   = true;

        // Escrow = Kopie, damit wir das Item bei Fehler 1:1 zurückgeben können
        escrow.put(pt.requestId, stack.copy());
        // The order is written to disk before the POST, so a restart during the request leaves it
        // in pending-trades.json for reconcile; escrow is kept only in memory, and resolveStale
        // rebuilds a stack when it is gone.
        pending.put(pt.requestId, pt);
        savePending();

        // The POST runs off the server thread; the result is handed back through runOnServer, or
        // handled on this thread when no server is attached.
        new Thread(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("mcName",    pt.mcName);
            body.addProperty("itemId",    pt.itemId);
            body.addProperty("count",     pt.count);
            body.addProperty("requestId", pt.requestId);
            JsonObject r = httpPost("/api/exchange/sell", body);
            runOnServer(() -> applySellResult(pt, r));
        }, "BencraftExchange-Sell").start();

        return "ok";
    }

    /**
     * Closes the order first and persists that, then takes the escrowed copy; the player may have
     * left in the meantime.
     */
    private void applySellResult(PendingTrade pt, JsonObject r) {
        pending.remove(pt.requestId);
        savePending();
        ItemStack stored = escrow.remove(pt.requestId);

        ServerPlayer player = onlinePlayerByUuid(pt.playerUuid);
        // Only an explicit success=true counts; a null answer from a network error or non-JSON
        // body is a failure and the escrow goes back.
        boolean success = r != null && r.has("success") && r.get("success").getAsBoolean();

        if (success) {
            // The new balance and quota from the answer are applied before the messages, so
            // walletLine shows the updated value.
            applyWalletFrom(pt.mcName, r);

            if (player != null) {
                double credits  = r.has("credits")   ? r.get("credits").getAsDouble()   : 0.0;
                double unitPrice = r.has("unitPrice") ? r.get("unitPrice").getAsDouble() : 0.0;
                // Sold units default to the full order when the answer has no "units".
                int verkauft = r.has("units") ? r.get("units").getAsInt() : pt.count;
                boolean truncated   = r.has("truncated") && r.get("truncated").getAsBoolean();

                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §aVerkauft: §f" + verkauft + "x " + pt.itemName
                        + " §afür §e" + formatCredits(credits)
                        + " §8(Ø " + formatCredits(unitPrice) + "/Stück)"));
                ExchangeNet.notifyResult(player,
                        "Verkauft: " + verkauft + "x " + pt.itemName + " für " + formatCredits(credits)
                        + " (Ø " + formatCredits(unitPrice) + "/Stück)", "ok");

                // truncated marks a partial acceptance; creditLimited picks which of the two
                // notices is sent.
                if (truncated) {
                    boolean capped = r.has("creditLimited") && r.get("creditLimited").getAsBoolean();
                    player.sendSystemMessage(Component.literal(capped
                            ? "§8[§6Börse§8] §6Tagesverdienst-Grenze erreicht – nur ein Teil wurde angenommen. Der Rest liegt wieder in deinem Inventar."
                            : "§8[§6Börse§8] §eHinweis: Es wurde nur ein Teil angenommen (Tageslimit / Börsen-Bestand)."));
                }
                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §7Neues Guthaben: §b" + walletLine(pt.mcName)));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.VILLAGER_TRADE, SoundSource.PLAYERS, 0.9f, 1.2f);
            } else {
                System.out.println("[BencraftBoerse] Verkauf von " + pt.mcName
                        + " nachträglich bestätigt (" + pt.count + "x " + pt.itemId + ").");
            }

            // Teil-Verkauf: den nicht angenommenen Teil zurückgeben.
            if (stored != null && r.has("units") && r.get("units").getAsInt() < stored.getCount()) {
                // The backend took fewer units than escrowed: a 64 stack with units 40 returns 24,
                // keeping the stack's components through copy.
                int leftover = stored.getCount() - r.get("units").getAsInt();
                ItemStack back = stored.copy();
                back.setCount(leftover);
                returnItems(pt, back);
            }
            // A state refresh follows every result, success or failure.
            refreshAsync(pt.mcName);
        } else {
            // Fehlschlag → Escrow zurückgeben
            String msg = (r != null && r.has("msg")) ? r.get("msg").getAsString() : "Börse nicht erreichbar.";
            // The whole escrowed stack goes back on any failure.
            returnItems(pt, stored);
            if (player != null) {
                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §cVerkauf nicht gebucht: §7" + msg));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8f, 1.0f);
                ExchangeNet.notifyResult(player, msg, "err");
            }
            refreshAsync(pt.mcName);
        }
    }

    /** Gibt den Stack ins Inventar zurück; ist der Spieler offline, in den Cloud-Tresor. */
    private void returnItems(PendingTrade pt, ItemStack stack) {
        // Online players get the stack placed into their inventory; offline players get it through
        // the vault.
        if (stack == null || stack.isEmpty()) return;
        ServerPlayer player = onlinePlayerByUuid(pt.playerUuid);
        if (player != null) {
            player.getInventory().placeItemBackInInventory(stack);
        } else if (!depositToVault(pt.mcName, itemIdOf(stack), stack.getCount())) {
            // Offline players get the items through the vault (a blocking HTTP call on the calling
            // thread); if the backend refuses, the order keeps them in escrow for the next reconcile.
            escrow.put(pt.requestId, stack);
            // The stack is escrowed again under the same requestId, so a later reconcile or retry
            // can still hand it back.
            keepPending(pt);
        }
    }

    /** Ware nicht zugestellt: die Order bleibt offen, der nächste Abgleich stellt sie erneut zu. */
    private void keepPending(PendingTrade pt) {
        // inFlight is cleared so the next reconcilePendingAsync checks this order, and the
        // re-added order is saved to disk.
        pt.inFlight = false;
        pending.put(pt.requestId, pt);
        savePending();
    }

    /** Legt Ware direkt im Cloud-Tresor des Spielers ab (blockierender HTTP-Aufruf); true, wenn sie dort liegt. */
    private boolean depositToVault(String mcName, String itemId, int count) {
        // A blank name fails, while a count of 0 or less returns true without any call, as there
        // is nothing to deliver.
        if (mcName == null || mcName.isBlank() || count <= 0) return count <= 0;
        JsonObject body = new JsonObject();
        body.addProperty("mcName",   mcName);
        // Bare ids (itemIdOf drops the minecraft: prefix) get it back; ids with a namespace stay.
        body.addProperty("itemId",   fullId(itemId));
        // itemName carries the id as passed, not a display name.
        body.addProperty("itemName", itemId);
        body.addProperty("count",    count);
        JsonObject r = httpPost("/api/bank/vault/deposit", body);
        // Only an explicit success=true counts as stored.
        boolean ok = r != null && r.has("success") && r.get("success").getAsBoolean();
        System.out.println("[BencraftBoerse] Rücklage " + count + "x "
                + itemId + " für " + mcName
                + (ok ? " im Cloud-Tresor hinterlegt."
                      : " KONNTE NICHT hinterlegt werden (Backend offline)."));
        return ok;
    }

    // ── Verkauf aus dem Cloud-Tresor ─────────────────────────────────────

    /**
     * Verkauft einen Vorrat, der im Cloud-Tresor liegt (NICHT im Inventar), über
     * /api/exchange/sell-from-vault. Der Bestand wird nur vorab geprüft.
     *
     * @param amount gewünschte Stückzahl (wird auf die vorhandene Vorratsmenge gekappt)
     */
    public String submitSellFromVault(ServerPlayer player, String itemId, int amount) {
        // Same status-word contract as submitSell; nothing is escrowed here because the goods stay
        // in the vault and the backend moves them.
        if (player == null || itemId == null || itemId.isBlank()) return "invalid";
        if (!isBackendOnline()) return "offline";

        String mc = player.getScoreboardName();
        VaultItem vi = BankDataService.getInstance().findVaultItem(mc, itemId, true);
        // The vault is checked before the sell flag, so an empty vault reports vault_empty even
        // for blocked items.
        if (vi == null || vi.count <= 0) return "vault_empty";
        if (!isSellable(itemId)) return "not_sellable";

        String uuid = player.getUUID().toString();
        if (hasPendingFor(uuid)) return "busy";                       // gemeinsame Auftrags-Sperre
        Long last = lastAction.get(uuid); long now = System.currentTimeMillis();
        if (last != null && now - last < 500) return "busy";          // gemeinsame 500-ms-Klick-Sperre
        lastAction.put(uuid, now);

        // Nicht mehr als vorhanden anfordern.
        int want = Math.min(Math.max(1, amount), vi.count);

        // The count is clamped to 1..vault count: amount 0 asks for 1, amount 50 with 32 stored
        // asks for 32.
        PendingTrade pt = new PendingTrade();
        pt.requestId  = UUID.randomUUID().toString();
        pt.kind       = "sellvault";
        pt.mcName     = mc;
        pt.playerUuid = uuid;
        pt.itemId     = itemId;
        pt.itemName   = displayItemName(itemId);
        pt.count      = want;
        pt.createdAt  = now;
        pt.inFlight   = true;
        // Saved before the POST for the same restart reason as a sell.
        pending.put(pt.requestId, pt);
        savePending();

        final String components = vi.components == null ? "" : vi.components;
        new Thread(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("mcName",     pt.mcName);
            body.addProperty("itemId",     pt.itemId);
            body.addProperty("count",      pt.count);
            // The components string read from the vault entry goes back to the backend, "" when
            // there is none.
            body.addProperty("components", components);  // unveraendert zurueckreichen
            body.addProperty("requestId",  pt.requestId);
            JsonObject r = httpPost("/api/exchange/sell-from-vault", body);
            // Handled on the server thread like the other results.
            runOnServer(() -> applyVaultSellResult(pt, r));
        }, "BencraftExchange-VaultSell").start();

        return "ok";
    }

    /**
     * No items to return on failure, since nothing left the vault; the vault view is re-read
     * either way.
     */
    private void applyVaultSellResult(PendingTrade pt, JsonObject r) {
        pending.remove(pt.requestId);
        savePending();

        ServerPlayer player = onlinePlayerByUuid(pt.playerUuid);
        boolean success = r != null && r.has("success") && r.get("success").getAsBoolean();

        // Tresor-Bestand in jedem Fall neu lesen.
        de.selsarex.bencraft.bank.service.BankDataService.getInstance().syncVaultWithBackendAsync(pt.mcName);

        // On success the new balance is applied before the messages so the balance line is
        // current.
        if (success) {
            applyWalletFrom(pt.mcName, r);
            if (player != null) {
                double credits   = r.has("credits")   ? r.get("credits").getAsDouble()   : 0.0;
                double unitPrice = r.has("unitPrice") ? r.get("unitPrice").getAsDouble() : 0.0;
                int verkauft = r.has("units") ? r.get("units").getAsInt() : pt.count;
                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §aAus dem Tresor verkauft: §f" + verkauft + "x " + pt.itemName
                        + " §afür §e" + formatCredits(credits)
                        + " §8(Ø " + formatCredits(unitPrice) + "/Stück)"));
                ExchangeNet.notifyResult(player,
                        "Aus dem Tresor verkauft: " + verkauft + "x " + pt.itemName + " für "
                        + formatCredits(credits) + " §8(Ø " + formatCredits(unitPrice) + "/Stück)", "ok");
                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §7Neues Guthaben: §b" + walletLine(pt.mcName)));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.VILLAGER_TRADE, SoundSource.PLAYERS, 0.9f, 1.2f);
            } else {
                System.out.println("[BencraftBoerse] Tresor-Verkauf von " + pt.mcName
                        + " nachträglich bestätigt (" + pt.count + "x " + pt.itemId + ").");
            }
            refreshAsync(pt.mcName);
        } else {
            String msg = (r != null && r.has("msg")) ? r.get("msg").getAsString() : "Börse nicht erreichbar.";
            if (player != null) {
                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §cVerkauf aus dem Tresor nicht gebucht: §7" + msg));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8f, 1.0f);
                ExchangeNet.notifyResult(player, msg, "err");
            }
            refreshAsync(pt.mcName);
        }
    }

    /** Lesbarer Name aus dem bekannten Güterbestand, sonst die ID. */
    private String displayItemName(String itemId) {
        // Name from any known price object, else the id itself; read errors are swallowed.
        try {
            JsonObject p = getPrice(itemId);
            if (p != null && p.has("name") && !p.get("name").isJsonNull()) {
                return p.get("name").getAsString();
            }
        } catch (Exception ignored) {}
        return itemId;
    }

    // ══════════════════════════════════════════════════════════════════════
    // KAUF (Börse → Spieler)
    // ══════════════════════════════════════════════════════════════════════

    public String submitBuy(ServerPlayer player, String itemId, int count) {
        // Checks run in this order: invalid input, offline, not buyable, count, stock, funds,
        // space, open order, click lock. The count is capped to local stock, so asking 100 with
        // stock 40 buys 40.
        if (player == null || itemId == null) return "invalid";
        if (!isBackendOnline()) return "offline";
        if (!isBuyable(itemId)) return "not_buyable";
        if (count < 1) return "invalid";

        // 0 for unknown items, which ends the buy as out_of_stock.
        int stock = getStock(itemId);
        if (stock <= 0) return "out_of_stock";
        count = Math.min(count, stock);

        // Local estimate from the cached buy price: 2.5 per unit × 40 gives 100; the backend
        // computes the actual cost.
        double cost = getBuyPrice(itemId) * count;
        // An unknown balance counts as unlimited here.
        if (getBalanceOf(player.getScoreboardName()) < cost) return "insufficient_funds";

        // Freier Inventarplatz muss hinreichen, bevor Geld abgebucht wird.
        if (!canReceive(player, itemOf(itemId), count)) return "no_space";

        // The pending and click checks come after the stock, funds and space checks, so a refused
        // buy does not consume the 500 ms window.
        String uuid = player.getUUID().toString();
        if (hasPendingFor(uuid)) return "busy";

        Long last = lastAction.get(uuid);
        long now  = System.currentTimeMillis();
        if (last != null && now - last < 500) return "busy";
        lastAction.put(uuid, now);

        PendingTrade pt = new PendingTrade();
        pt.requestId  = UUID.randomUUID().toString();
        pt.kind       = "buy";
        pt.mcName     = player.getScoreboardName();
        pt.playerUuid = uuid;
        pt.itemId     = itemId;
        // Name taken from the resolved item; unknown ids show the barrier's name.
        pt.itemName   = new ItemStack(itemOf(itemId)).getHoverName().getString();
        pt.count      = count;
        pt.createdAt  = now;
        pt.inFlight   = true;
        pending.put(pt.requestId, pt);
        savePending();

        // POST off-thread, result back on the server thread.
        new Thread(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("mcName",    pt.mcName);
            body.addProperty("itemId",    pt.itemId);
            body.addProperty("count",     pt.count);
            body.addProperty("requestId", pt.requestId);
            JsonObject r = httpPost("/api/exchange/buy", body);
            runOnServer(() -> applyBuyResult(pt, r));
        }, "BencraftExchange-Buy").start();

        return "ok";
    }

    /**
     * Closes and persists the order before delivering.
     */
    private void applyBuyResult(PendingTrade pt, JsonObject r) {
        pending.remove(pt.requestId);
        savePending();

        ServerPlayer player = onlinePlayerByUuid(pt.playerUuid);
        boolean success = r != null && r.has("success") && r.get("success").getAsBoolean();

        if (success) {
            applyWalletFrom(pt.mcName, r);

            // Units default to the ordered count and the cost to 0 when the answer lacks them.
            int units = r.has("units") ? r.get("units").getAsInt() : pt.count;
            double cost = r.has("cost") ? r.get("cost").getAsDouble() : 0;

            // Item bauen & geben - inkl. optionaler Verzauberung aus dem Backend.
            ItemStack out = buildPurchasedStack(pt.itemId, units, r);
            // An online buyer gets the stack split into stack-sized parts; an offline buyer's
            // goods go to the vault, and the order stays open if the vault refuses.
            if (player != null) {
                giveItem(player, out);
                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §aGekauft: §f" + units + "x " + pt.itemName
                        + " §afür §e" + formatCredits(cost)
                        + " §8| §7Guthaben: §b" + walletLine(pt.mcName)));
                ExchangeNet.notifyResult(player,
                        "Gekauft: " + units + "x " + pt.itemName + " für " + formatCredits(cost), "ok");
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.4f);
            } else {
                // Käufer offline: Ware im Cloud-Tresor ablegen; nimmt der Tresor sie nicht,
                // bleibt die Order offen.
                if (!depositToVault(pt.mcName, pt.itemId, units)) keepPending(pt);
            }
            // Refresh after success and after failure alike.
            refreshAsync(pt.mcName);
        } else {
            String msg = (r != null && r.has("msg")) ? r.get("msg").getAsString() : "Börse nicht erreichbar.";
            if (player != null) {
                player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §cKauf nicht gebucht: §7" + msg));
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.8f, 1.0f);
                ExchangeNet.notifyResult(player, msg, "err");
            }
            refreshAsync(pt.mcName);
        }
    }

    /** Baut den gekauften Stack. Mit Verzauberung, falls in der Backend-Antwort aufgeführt. */
    private ItemStack buildPurchasedStack(String itemId, int units, JsonObject r) {
        // The count is at least 1; an enchantment id is read in the default namespace and
        // lowercased, with level at least 1. Any failure, including an unknown enchantment or no
        // attached server, is logged and the plain stack is returned.
        Item it = itemOf(itemId);
        ItemStack stack = new ItemStack(it, Math.max(1, units));
        try {
            if (r != null && r.has("enchantment") && !r.get("enchantment").isJsonNull()) {
                String enchId = r.get("enchantment").getAsString();
                int level = r.has("enchantmentLevel") ? Math.max(1, r.get("enchantmentLevel").getAsInt()) : 1;
                // Needs the attached server's registries; without one this throws into the catch
                // below.
                var enchRegistry = server.registryAccess()
                        .lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
                var enchKey = net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.ENCHANTMENT,
                        net.minecraft.resources.Identifier.withDefaultNamespace(enchId.toLowerCase(java.util.Locale.ROOT)));
                stack.enchant(enchRegistry.getOrThrow(enchKey), level);
            }
        } catch (Exception e) {
            System.err.println("[BencraftBoerse] Verzauberung konnte nicht gesetzt werden: " + e.getMessage());
        }
        return stack;
    }

    /** Gibt den Stack in Teilstapeln bis zur Stapelgrenze ins Inventar. */
    private void giveItem(ServerPlayer player, ItemStack stack) {
        // Splits into parts no larger than the item's stack size: 150 items with a limit of 64 go
        // in as 64, 64 and 22.
        int remaining = stack.getCount();
        int maxStack  = Math.max(1, stack.getMaxStackSize());
        while (remaining > 0) {
            int put = Math.min(remaining, maxStack);
            player.getInventory().placeItemBackInInventory(stack.copyWithCount(put));
            remaining -= put;
        }
    }

    /** Passt die Menge rechnerisch ins Inventar? (vor Abbuchung prüfen) */
    private boolean canReceive(ServerPlayer player, Item item, int amount) {
        // Counts room in empty slots at the item's stack size plus the space left on stacks of the
        // same item, and returns as soon as there is enough; 100 items of a 64-stack kind fit in
        // two empty slots, 2 × 64 = 128.
        int free = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) {
                free += Math.max(1, new ItemStack(item).getMaxStackSize());
            } else if (s.getItem() == item) {
                // Stacks are matched by item only, not by their components.
                free += Math.max(0, s.getMaxStackSize() - s.getCount());
            }
            if (free >= amount) return true;
        }
        return free >= amount;
    }

    /** Übernimmt balance und quota aus einer Backend-Antwort. */
    private void applyWalletFrom(String mcName, JsonObject src) {
        // Edits a copy of the stored wallet so readers never see a half-written object; a
        // malformed field is swallowed and leaves the rest as it was.
        try {
            if (src.has("balance")) {
                JsonObject w = walletOf(mcName);
                w = (w == null) ? new JsonObject() : w.deepCopy();
                w.addProperty("balance", src.get("balance").getAsDouble());
                setWallet(mcName, w);
            }
            if (src.has("quota") && src.get("quota").isJsonObject()) {
                JsonObject q = src.getAsJsonObject("quota");
                // A quota is stored under its own tier value, replacing that tier's previous
                // entry.
                if (q.has("tier")) quotas.put(q.get("tier").getAsString(), q);
            }
        } catch (Exception ignored) {}
    }

    // ══════════════════════════════════════════════════════════════════════
    // NEUSTART-SICHERHEIT – offene Orders gegen das Backend abgleichen
    // ══════════════════════════════════════════════════════════════════════

    /** Gleicht offene Orders gegen /api/exchange/order-status ab. */
    public void reconcilePendingAsync() {
        // Works on a copy of the orders so results closing orders meanwhile do not disturb the
        // loop; one thread checks them in turn. Orders loaded from disk have inFlight false and
        // are all checked.
        if (pending.isEmpty()) return;
        final java.util.List<PendingTrade> snapshot = new java.util.ArrayList<>(pending.values());
        new Thread(() -> {
            for (PendingTrade pt : snapshot) {
                // An order still on its way is closed by its own result; "not processed" is not final
                // for it yet.
                if (pt.inFlight) continue;
                // A null status answer leaves the order for the next run.
                JsonObject q = httpGet("/api/exchange/order-status?requestId="
                        + URLEncoder.encode(pt.requestId, StandardCharsets.UTF_8));
                if (q == null) continue; // offline → nächster Versuch
                // A missing processed field counts as not processed.
                boolean processed = q.has("processed") && q.get("processed").getAsBoolean();
                // Resolution runs on the server thread because it moves items and sends messages.
                runOnServer(() -> resolveStale(pt, processed, q));
            }
        }, "BencraftExchange-Reconcile").start();
    }

    private void resolveStale(PendingTrade pt, boolean processed, JsonObject q) {
        // Checked again on the server thread, since the order's own result may have closed it
        // after the status query.
        if (!pending.containsKey(pt.requestId)) return; // zwischenzeitlich abgeschlossen
        pending.remove(pt.requestId);
        savePending();
        ItemStack stored = escrow.remove(pt.requestId);

        ServerPlayer player = onlinePlayerByUuid(pt.playerUuid);

        // A vault sell moved no items here, so resolving it only means re-reading the vault and
        // telling the player.
        if ("sellvault".equals(pt.kind)) {
            // Tresor-Verkauf: Bestand neu lesen, Spieler informieren.
            de.selsarex.bencraft.bank.service.BankDataService.getInstance().syncVaultWithBackendAsync(pt.mcName);
            if (processed) {
                System.out.println("[BencraftBoerse] Tresor-Verkauf " + pt.requestId + " war bereits gebucht – Bestand wird neu gelesen.");
                if (player != null) player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §aTresor-Verkauf wurde gebucht (§f" + pt.count + "x " + pt.itemName + "§a)."));
            } else {
                if (player != null) player.sendSystemMessage(Component.literal(
                        "§8[§6Börse§8] §eVerkauf aus dem Tresor wurde NICHT gebucht – im Tresor steht alles unverändert."));
            }
            refreshAsync(pt.mcName);
            return;
        }

        // For a processed sell only the part the backend did not take goes back.
        if ("sell".equals(pt.kind)) {
            if (processed) {
                System.out.println("[BencraftBoerse] Order " + pt.requestId + " war bereits gebucht – Escrow wird verworfen.");
                // The backend has already credited the units it took, so only the rest of the order
                // goes back; returning those units would pay the player twice.
                JsonObject ord = q.has("order") && q.get("order").isJsonObject()
                        ? q.getAsJsonObject("order") : new JsonObject();
                // unsold = count − units: 64 ordered with order.units 40 gives 24 back, and
                // without a units field nothing goes back. Without the escrowed copy a plain stack
                // of the item is built, so components are not restored.
                int unsold = pt.count - (ord.has("units") ? ord.get("units").getAsInt() : pt.count);
                if (unsold > 0) {
                    ItemStack back = stored != null ? stored.copy() : new ItemStack(itemOf(pt.itemId));
                    back.setCount(unsold);
                    returnItems(pt, back);
                }
                if (stored != null) stored.setCount(0);
            } else {
                // Nicht gebucht → Item zurückgeben
                if (stored != null) {
                    // Unprocessed sell: the whole escrowed stack, or a rebuilt plain stack of the
                    // ordered count, goes back.
                    returnItems(pt, stored);
                } else {
                    // Kein Escrow vorhanden (z.B. nach Neustart) – Stack aus der Order rekonstruieren
                    returnItems(pt, new ItemStack(itemOf(pt.itemId), pt.count));
                }
                if (player != null) {
                    player.sendSystemMessage(Component.literal(
                            "§8[§6Börse§8] §eVerkauf konnte nicht gebucht werden – " + pt.count
                            + "x " + pt.itemName + " wurden dir zurückgegeben."));
                }
            }
        } else {
            // This branch covers buys and any other kind.
            if (processed) {
                // Kauf gebucht, aber nicht ausgeliefert → jetzt liefern.
                int unitsBought = pt.count;
                // The delivered count comes from order.units when readable, else the ordered
                // count.
                try {
                    if (q.has("order") && q.get("order").isJsonObject()) {
                        JsonObject ord = q.getAsJsonObject("order");
                        if (ord.has("units")) unitsBought = ord.get("units").getAsInt();
                    }
                } catch (Exception ignored) {}
                if (player != null) {
                    // Delivered as a plain stack; no enchantment from the order is applied on this
                    // path.
                    giveItem(player, new ItemStack(itemOf(pt.itemId), unitsBought));
                    player.sendSystemMessage(Component.literal(
                            "§8[§6Börse§8] §aNachträglich geliefert: §f" + unitsBought + "x " + pt.itemName));
                } else {
                    // Käufer offline: Ware im Cloud-Tresor ablegen; nimmt der Tresor sie nicht,
                    // bleibt die Order offen.
                    if (!depositToVault(pt.mcName, pt.itemId, unitsBought)) keepPending(pt);
                }
                refreshAsync(pt.mcName);
            } else {
                // An unprocessed buy charged nothing, so there is nothing to undo locally; the
                // order simply ends.
                System.out.println("[BencraftBoerse] Kauforder " + pt.requestId + " wurde nicht gebucht – keine Buchung erfolgt.");
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // PERSISTENZ
    // ══════════════════════════════════════════════════════════════════════

    private void loadCache() {
        // Any read or parse failure is logged and leaves the state empty until the first refresh.
        if (cacheFile == null || !cacheFile.exists()) return;
        try (FileReader r = new FileReader(cacheFile, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
            // Restored so the first scheduled refresh targets the same player.
            if (root.has("cachedPlayer")) cachedPlayer = root.get("cachedPlayer").getAsString();
            // Kontostände aller bekannten Spieler wiederherstellen.
            if (root.has("wallets") && root.get("wallets").isJsonObject()) {
                // Each stored wallet is restored under its saved mcName, or under its key when the
                // name is missing.
                for (var e : root.getAsJsonObject("wallets").entrySet()) {
                    if (e.getValue().isJsonObject()) {
                        JsonObject w = e.getValue().getAsJsonObject();
                        String owner = w.has("mcName") ? w.get("mcName").getAsString() : e.getKey();
                        setWallet(owner, w);
                    }
                }
            }
            // Gespeicherten Stand übernehmen, das Backend gilt aber erst nach dem
            // nächsten erfolgreichen Abgleich wieder als erreichbar.
            if (root.has("state") && root.get("state").isJsonObject()) {
                JsonObject stand = root.getAsJsonObject("state");
                // Fields saveCache does not write, such as flags, tiers, kats or creditQuota, take
                // the defaults applyState uses for missing data.
                applyState(cachedPlayer, stand);
                // A cache without a top-level wallets object still yields the cached player's
                // wallet from the state.
                if (!root.has("wallets")) {
                    if (cachedPlayer != null && !cachedPlayer.isBlank()
                            && stand.has("wallet") && stand.get("wallet").isJsonObject()) {
                        setWallet(cachedPlayer, stand.getAsJsonObject("wallet"));
                    }
                }
                // Overrides the true set by applyState, so the backend counts as offline until a
                // live sync succeeds.
                reachable = false;
            }
            System.out.println("[BencraftBoerse] Preiscache geladen (" + prices.size() + " Güter).");
        } catch (Exception e) {
            System.err.println("[BencraftBoerse] Cache konnte nicht geladen werden: " + e.getMessage());
        }
    }

    /**
     * Called after every successful state sync; the JSON objects are added by reference, not
     * copied.
     */
    private void saveCache() {
        if (cacheFile == null) return;
        JsonObject root = new JsonObject();
        root.addProperty("cachedPlayer", cachedPlayer);

        JsonObject stand = new JsonObject();
        JsonObject pr = new JsonObject();
        for (var en : prices.entrySet()) pr.add(en.getKey(), en.getValue());
        stand.add("prices", pr);
        JsonArray cat = new JsonArray();
        for (JsonObject it : catalog) cat.add(it);
        stand.add("catalog", cat);
        stand.add("config", config);

        JsonObject allWallets = new JsonObject();
        for (var en : wallets.entrySet()) allWallets.add(en.getKey(), en.getValue());
        // Wallets are written at the top level, where loadCache restores every one of them.
        root.add("wallets", allWallets);
        // The cached player's wallet also goes into the state, which is where a cache without
        // top-level wallets is read from.
        JsonObject mine = walletOf(cachedPlayer);
        stand.add("wallet", mine == null ? new JsonObject() : mine);
        JsonObject quotaRoot = new JsonObject();
        for (var en : quotas.entrySet()) quotaRoot.add(en.getKey(), en.getValue());
        stand.add("quotas", quotaRoot);
        root.add("state", stand);

        // Written through a temporary file.
        saveJsonAtomic(cacheFile, root);
    }

    /**
     * Gson fills each order; fields missing in the file keep their defaults and inFlight stays
     * false. A file that fails to parse leaves no orders loaded.
     */
    private void loadPending() {
        if (pendingFile == null || !pendingFile.exists()) return;
        try (FileReader r = new FileReader(pendingFile, StandardCharsets.UTF_8)) {
            JsonArray arr = JsonParser.parseReader(r).getAsJsonArray();
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) continue;
                PendingTrade pt = gson.fromJson(el, PendingTrade.class);
                if (pt != null && pt.requestId != null && !pt.requestId.isBlank()) {
                    pending.put(pt.requestId, pt);
                }
            }
        } catch (Exception e) {
            System.err.println("[BencraftBoerse] Offene Orders konnten nicht geladen werden: " + e.getMessage());
        }
    }

    /**
     * synchronized because the server thread and submit paths write the file from different
     * threads; each write is a full snapshot of the current orders.
     */
    private synchronized void savePending() {
        if (pendingFile == null) return;
        JsonArray arr = new JsonArray();
        for (PendingTrade pt : pending.values()) arr.add(gson.toJsonTree(pt));
        saveJsonAtomic(pendingFile, arr);
    }

    /**
     * Atomares Schreiben: erst in temp, dann rename – ein Absturz mittendrin lässt keine
     * halb-geschriebene JSON zurück.
     */
    private void saveJsonAtomic(File target, Object data) {
        // The parent folder is created if it is gone.
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The temporary name carries a millisecond timestamp.
        File tmp = new File(dir, target.getName() + ".tmp." + System.currentTimeMillis());
        try (FileWriter w = new FileWriter(tmp, StandardCharsets.UTF_8)) {
            // A failed write deletes the temporary file and leaves the old target as it was.
            gson.toJson(data, w);
            w.flush();
        } catch (Exception e) {
            System.err.println("[BencraftBoerse] Schreiben fehlgeschlagen ("
                    + tmp.getName() + "): " + e.getMessage());
            try { tmp.delete(); } catch (Exception ignored) {}
            return;
        }
        try {
            // Atomic replace first; if the file system refuses, renameTo is tried, and a failure
            // there is only logged.
            java.nio.file.Files.move(tmp.toPath(), target.toPath(),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            if (!tmp.renameTo(target)) {
                System.err.println("[BencraftBoerse] Konnte " + tmp.getName()
                        + " nicht ersetzen.");
            }
        }
    }
}
