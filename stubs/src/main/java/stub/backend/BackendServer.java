// Stand-in for the Bencraft HTTP backend (bank vault and exchange): serves only the endpoints this project calls.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps wallets, catalog, stock, daily quotas, the trade ledger, orders by requestId and every
 * player's vault in memory (catalog seeded from seed.json beside this class) and answers each
 * request from that state. Requests without the configured x-internal-secret get 401.
 */
public class BackendServer {

    /** Name of the bank configuration file the mod reads under config/. */
    public static final String CONFIG_FILE = "bencraft_bank.json";

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final int MAX_POINTS = 200;

    static final class Good {
        String id, name, cat, sub, tier;
        double price;
        int stock, refStock, maxStock;
        boolean sellable, buyable;
        final List<double[]> history = new ArrayList<>();   // [millis, mid price]
    }

    static final class Tier {
        String tier;
        int refStock, maxStock, dailyQuota;
    }

    static final class Wallet {
        double balance, earned, spent;
    }

    static final class VaultEntry {
        int slot;
        String id, name;
        int count;
        String components = "";
        String addedAt;
    }

    static final class Trade {
        String mc, item, kind;
        int count;
        double credits;
        long at;
    }

    /** An error answer: HTTP status plus message. */
    static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String msg) { super(msg); this.status = status; }
    }

    private final Gson gson = new Gson();
    private final HttpServer http;
    private final String secret;

    private final String currency;
    private final double spread, startingBalance, dailyCreditLimit;
    private final int vaultSlots;
    private final Map<String, Tier> tiers = new LinkedHashMap<>();
    private final JsonArray categories;
    private final Map<String, Good> goods = new LinkedHashMap<>();

    private final Map<String, Wallet> wallets = new HashMap<>();
    private final Map<String, List<VaultEntry>> vaults = new HashMap<>();
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final List<Trade> ledger = new ArrayList<>();
    private final List<double[]> indexPoints = new ArrayList<>();
    private final Map<String, Integer> unitsSoldToday = new HashMap<>();    // player|tier
    private final Map<String, Double> creditsEarnedToday = new HashMap<>(); // player
    private LocalDate day = LocalDate.now(ZoneOffset.UTC);

    private BackendServer(int port, String secret) throws IOException {
        this.secret = secret;
        JsonObject seed;
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found beside " + BackendServer.class.getName());
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        currency = seed.get("currency").getAsString();
        spread = seed.get("spread").getAsDouble();
        startingBalance = seed.get("startingBalance").getAsDouble();
        dailyCreditLimit = seed.get("dailyCreditLimit").getAsDouble();
        vaultSlots = seed.get("vaultSlots").getAsInt();
        for (JsonElement el : seed.getAsJsonArray("tiers")) {
            Tier t = gson.fromJson(el, Tier.class);
            tiers.put(t.tier, t);
        }
        categories = seed.getAsJsonArray("categories");
        long now = System.currentTimeMillis();
        for (JsonElement el : seed.getAsJsonArray("items")) {
            JsonObject o = el.getAsJsonObject();
            Good g = new Good();
            g.id = fullId(o.get("id").getAsString());
            g.name = o.get("name").getAsString();
            g.cat = o.get("cat").getAsString();
            g.sub = o.has("sub") ? o.get("sub").getAsString() : "";
            g.tier = o.get("tier").getAsString();
            g.price = o.get("price").getAsDouble();
            g.stock = o.get("stock").getAsInt();
            Tier t = tiers.get(g.tier);
            g.refStock = o.has("refStock") ? o.get("refStock").getAsInt() : t.refStock;
            g.maxStock = t.maxStock;
            g.sellable = !o.has("sellable") || o.get("sellable").getAsBoolean();
            g.buyable = !o.has("buyable") || o.get("buyable").getAsBoolean();
            g.history.add(new double[]{now, mid(g, g.stock)});
            goods.put(g.id, g);
        }
        indexPoints.add(new double[]{now, indexValue()});

        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the backend on 127.0.0.1:port (0 = a free port) with the given secret. */
    public static BackendServer start(int port, String secret) {
        try {
            return new BackendServer(port, secret);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the backend on a free port with a random secret and writes the bank configuration
     * file (configDir/bencraft_bank.json) pointing at it.
     */
    public static BackendServer startForHost(File configDir) {
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) hex.append(String.format("%02x", b));
        BackendServer server = start(0, hex.toString());
        JsonObject cfg = new JsonObject();
        cfg.addProperty("backendUrl", "http://127.0.0.1:" + server.port());
        cfg.addProperty("internalSecret", server.secret);
        try {
            Files.createDirectories(configDir.toPath());
            Files.writeString(new File(configDir, CONFIG_FILE).toPath(),
                    new GsonBuilder().setPrettyPrinting().create().toJson(cfg), StandardCharsets.UTF_8);
        } catch (IOException e) {
            server.stop();
            throw new UncheckedIOException(e);
        }
        System.out.println("[Backend] Bencraft backend stand-in on http://127.0.0.1:" + server.port()
                + " (config: " + new File(configDir, CONFIG_FILE).getPath() + ")");
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ── HTTP ─────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JsonObject answer;
        try {
            if (!secret.equals(ex.getRequestHeaders().getFirst("x-internal-secret"))) {
                throw new Failure(401, "x-internal-secret fehlt oder ist falsch.");
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JsonObject body = "POST".equals(method) ? body(ex) : null;
            synchronized (this) {
                answer = route(method, path, query, body);
            }
        } catch (Failure f) {
            status = f.status;
            answer = refusal(f.getMessage());
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException e) {
            status = 400;
            answer = refusal("Ungültiger Wert: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = refusal("Interner Fehler: " + e);
        }
        System.out.println("[Backend] " + method + " " + path + " -> " + status);
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject route(String method, String path, Map<String, String> q, JsonObject body) {
        rollDay();
        boolean get = "GET".equals(method), post = "POST".equals(method);
        if (get && path.startsWith("/api/exchange/item/")) return item(path.substring("/api/exchange/item/".length()));
        switch (path) {
            case "/api/exchange/state": if (get) return state(q.getOrDefault("mcName", "")); break;
            case "/api/exchange/ledger": if (get) return ledger(intOf(q.get("limit"), 50)); break;
            case "/api/market/exchange/market": if (get) return market(); break;
            case "/api/exchange/list": if (get) return list(q); break;
            case "/api/exchange/order-status": if (get) return orderStatus(q.getOrDefault("requestId", "")); break;
            case "/api/exchange/quote": if (post) return quote(body); break;
            case "/api/exchange/sell": if (post) return order("sell", body); break;
            case "/api/exchange/sell-from-vault": if (post) return order("sellvault", body); break;
            case "/api/exchange/buy": if (post) return order("buy", body); break;
            case "/api/bank/vault": if (get) return vaultAnswer(required(q.get("mcName"), "mcName")); break;
            case "/api/bank/vault/deposit": if (post) return deposit(body); break;
            case "/api/bank/vault/withdraw": if (post) return withdraw(body); break;
            default: throw new Failure(404, "Unbekannter Pfad: " + path);
        }
        throw new Failure(405, method + " ist für " + path + " nicht erlaubt.");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JsonElement el = JsonParser.parseString(text);
            if (el.isJsonObject()) return el.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        throw new Failure(400, "Der Body muss ein JSON-Objekt sein.");
    }

    // ── Exchange: reads ──────────────────────────────────────────────────

    private JsonObject state(String mcName) {
        JsonObject prices = new JsonObject(), flags = new JsonObject();
        JsonArray catalog = new JsonArray();
        for (Good g : goods.values()) {
            JsonObject p = new JsonObject();
            p.addProperty("id", g.id);
            p.addProperty("name", g.name);
            p.addProperty("tier", g.tier);
            p.addProperty("stock", g.stock);
            p.addProperty("refStock", g.refStock);
            p.addProperty("sellable", g.sellable);
            p.addProperty("buyable", g.buyable);
            p.addProperty("sellPrice", round2(sellUnit(g, g.stock)));
            p.addProperty("buyPrice", round2(buyUnit(g, g.stock)));
            prices.add(g.id, p);
            JsonObject c = p.deepCopy();
            c.addProperty("cat", g.cat);
            c.addProperty("sub", g.sub);
            catalog.add(c);
            JsonArray f = new JsonArray();
            f.add(g.sellable ? 1 : 0);
            f.add(g.buyable ? 1 : 0);
            flags.add(g.id, f);
        }
        JsonArray tierArr = new JsonArray();
        for (Tier t : tiers.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("tier", t.tier);
            o.addProperty("refStock", t.refStock);
            o.addProperty("maxStock", t.maxStock);
            tierArr.add(o);
        }
        JsonObject config = new JsonObject();
        JsonObject cur = new JsonObject();
        cur.addProperty("code", currency);
        config.add("currency", cur);
        config.addProperty("spread", spread);

        JsonObject root = new JsonObject();
        root.add("prices", prices);
        root.add("flags", flags);
        root.addProperty("flagsTotal", goods.size());
        root.add("tiers", tierArr);
        root.add("catalog", catalog);
        root.add("config", config);
        root.add("kats", kats());
        root.addProperty("total", goods.size());
        if (!mcName.isBlank()) {
            JsonObject quotas = new JsonObject();
            for (Tier t : tiers.values()) quotas.add(t.tier, quota(mcName, t.tier));
            root.add("quotas", quotas);
            root.add("creditQuota", creditQuota(mcName));
            root.add("wallet", walletJson(wallet(mcName)));
        }
        return root;
    }

    private JsonArray kats() {
        JsonArray out = new JsonArray();
        for (JsonElement el : categories) {
            JsonObject c = el.getAsJsonObject().deepCopy();
            String slug = c.get("slug").getAsString();
            c.addProperty("count", goods.values().stream().filter(g -> g.cat.equals(slug)).count());
            for (JsonElement s : c.getAsJsonArray("subs")) {
                String sub = s.getAsJsonObject().get("slug").getAsString();
                s.getAsJsonObject().addProperty("count", goods.values().stream()
                        .filter(g -> g.cat.equals(slug) && g.sub.equals(sub)).count());
            }
            out.add(c);
        }
        return out;
    }

    private JsonObject ledger(int limit) {
        JsonArray arr = new JsonArray();
        int max = Math.max(1, Math.min(500, limit));
        for (int i = ledger.size() - 1; i >= 0 && arr.size() < max; i--) {
            Trade t = ledger.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("mc", t.mc);
            o.addProperty("item", t.item);
            o.addProperty("kind", t.kind);
            o.addProperty("count", t.count);
            o.addProperty("credits", round2(t.credits));
            o.addProperty("ts", Instant.ofEpochMilli(t.at).toString());
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("ledger", arr);
        return root;
    }

    private JsonObject market() {
        long now = System.currentTimeMillis();
        JsonObject index = new JsonObject();
        index.addProperty("value", round2(indexValue()));
        index.addProperty("change24h", change24h(indexPoints, now));
        index.add("points", points(indexPoints));
        JsonArray items = new JsonArray();
        for (Good g : goods.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", g.id);
            o.addProperty("change24h", change24h(g.history, now));
            o.add("spark", points(g.history));
            items.add(o);
        }
        int trades = 0;
        double volume = 0, earned = 0, spent = 0, circulating = 0;
        for (Trade t : ledger) {
            if (now - t.at > DAY_MS) continue;
            trades++;
            volume += t.credits;
            if ("buy".equals(t.kind)) spent += t.credits; else earned += t.credits;
        }
        for (Wallet w : wallets.values()) circulating += w.balance;
        JsonObject stats = new JsonObject();
        stats.addProperty("trades24h", trades);
        stats.addProperty("volume24h", round2(volume));
        stats.addProperty("creditsCirculated", round2(circulating));
        stats.addProperty("wallets", wallets.size());
        stats.addProperty("creditsEarned24h", round2(earned));
        stats.addProperty("creditsSpent24h", round2(spent));
        JsonObject root = new JsonObject();
        root.add("index", index);
        root.add("items", items);
        root.add("stats", stats);
        return root;
    }

    /**
     * Filters: cat (slug, or "slug/sub"), sub, q (name or id contains), only (all|sellable|buyable),
     * ids (comma list); sort name|sell|buy|chg|stock, dir asc|desc; page from 1, size 1..500.
     */
    private JsonObject list(Map<String, String> q) {
        String cat = q.getOrDefault("cat", "").trim();
        String sub = q.getOrDefault("sub", "").trim();
        int slash = cat.indexOf('/');
        if (slash >= 0) {
            if (sub.isEmpty()) sub = cat.substring(slash + 1);
            cat = cat.substring(0, slash);
        }
        String text = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String only = q.getOrDefault("only", "all");
        Set<String> ids = new HashSet<>();
        for (String id : q.getOrDefault("ids", "").split(",")) if (!id.isBlank()) ids.add(fullId(id));
        long now = System.currentTimeMillis();

        List<Good> hits = new ArrayList<>();
        for (Good g : goods.values()) {
            if (!cat.isEmpty() && !g.cat.equals(cat)) continue;
            if (!sub.isEmpty() && !g.sub.equals(sub)) continue;
            if (!text.isEmpty() && !g.name.toLowerCase(Locale.ROOT).contains(text)
                    && !g.id.toLowerCase(Locale.ROOT).contains(text)) continue;
            if ("sellable".equals(only) && !g.sellable) continue;
            if ("buyable".equals(only) && !g.buyable) continue;
            if (!ids.isEmpty() && !ids.contains(g.id)) continue;
            hits.add(g);
        }
        Comparator<Good> order = switch (q.getOrDefault("sort", "name")) {
            case "sell" -> Comparator.comparingDouble(g -> sellUnit(g, g.stock));
            case "buy" -> Comparator.comparingDouble(g -> buyUnit(g, g.stock));
            case "chg" -> Comparator.comparingDouble(g -> change24h(g.history, now));
            case "stock" -> Comparator.comparingInt(g -> g.stock);
            default -> Comparator.comparing(g -> g.name.toLowerCase(Locale.ROOT));
        };
        if ("desc".equalsIgnoreCase(q.get("dir"))) order = order.reversed();
        hits.sort(order);

        int size = Math.max(1, Math.min(500, intOf(q.get("size"), 50)));
        int page = Math.max(1, intOf(q.get("page"), 1));
        int pages = Math.max(1, (hits.size() + size - 1) / size);
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < hits.size() && i < page * size; i++) {
            Good g = hits.get(i);
            JsonObject row = row(g);
            row.addProperty("chg", change24h(g.history, now));
            items.add(row);
        }
        JsonObject root = new JsonObject();
        root.add("items", items);
        root.addProperty("page", page);
        root.addProperty("pages", pages);
        root.addProperty("size", size);
        root.addProperty("total", hits.size());
        return root;
    }

    /** The fields a list row and the item detail share. */
    private JsonObject row(Good g) {
        JsonObject row = new JsonObject();
        row.addProperty("id", g.id);
        row.addProperty("name", g.name);
        row.addProperty("cat", g.cat);
        row.addProperty("sub", g.sub);
        row.addProperty("tier", g.tier);
        row.addProperty("sl", g.sellable);
        row.addProperty("bl", g.buyable);
        row.addProperty("stock", g.stock);
        row.addProperty("sell", round2(sellUnit(g, g.stock)));
        row.addProperty("buy", round2(buyUnit(g, g.stock)));
        return row;
    }

    private JsonObject item(String rawId) {
        Good g = goods.get(fullId(rawId));
        if (g == null) throw new Failure(404, "Unbekannter Gegenstand: " + rawId);
        JsonObject it = row(g);
        it.addProperty("refStock", g.refStock);
        it.addProperty("maxStock", g.maxStock);
        it.addProperty("full", g.stock >= g.maxStock);
        JsonObject freigabe = new JsonObject();
        freigabe.addProperty("sellable", g.sellable);
        freigabe.addProperty("buyable", g.buyable);
        freigabe.addProperty("note", !g.sellable ? "Ankauf gesperrt." : !g.buyable ? "Verkauf gesperrt." : "");
        it.add("freigabe", freigabe);
        JsonObject root = new JsonObject();
        root.add("item", it);
        return root;
    }

    private JsonObject quote(JsonObject body) {
        JsonArray out = new JsonArray();
        JsonArray reqs = body.has("requests") && body.get("requests").isJsonArray()
                ? body.getAsJsonArray("requests") : new JsonArray();
        for (JsonElement el : reqs) {
            if (!el.isJsonObject()) continue;
            JsonObject r = el.getAsJsonObject();
            Good g = goods.get(fullId(text(r, "itemId")));
            int count = r.has("count") ? r.get("count").getAsInt() : 0;
            if (g == null || count < 1) continue;
            JsonObject o = new JsonObject();
            o.addProperty("itemId", g.id);
            o.addProperty("count", count);
            o.addProperty("cost", round2(buyCost(g, count)));
            if (g.sellable) o.addProperty("payout", round2(payout(g, count)));
            out.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("quotes", out);
        return root;
    }

    private JsonObject orderStatus(String requestId) {
        JsonObject o = orders.get(requestId);
        JsonObject root = new JsonObject();
        root.addProperty("requestId", requestId);
        root.addProperty("processed", o != null && o.get("success").getAsBoolean());
        if (o != null) root.add("order", o.deepCopy());
        return root;
    }

    // ── Exchange: orders ─────────────────────────────────────────────────

    /** sell, sellvault or buy; a repeated requestId is answered with the stored order. */
    private JsonObject order(String kind, JsonObject body) {
        String requestId = text(body, "requestId");
        if (requestId.isBlank()) requestId = UUID.randomUUID().toString();
        JsonObject stored = orders.get(requestId);
        if (stored != null) return stored.deepCopy();
        String mc = required(text(body, "mcName"), "mcName");
        String id = fullId(required(text(body, "itemId"), "itemId"));
        int count = body.has("count") ? body.get("count").getAsInt() : 0;
        if (count < 1) throw new Failure(400, "count muss mindestens 1 sein.");

        Good g = goods.get(id);
        JsonObject answer;
        if (g == null) answer = refusal("Unbekannter Gegenstand: " + id);
        else if ("buy".equals(kind)) answer = buy(mc, g, count);
        else answer = sell(mc, g, count, "sellvault".equals(kind) ? text(body, "components") : null);

        answer.addProperty("requestId", requestId);
        answer.addProperty("kind", kind);
        answer.addProperty("mcName", mc);
        answer.addProperty("itemId", id);
        answer.addProperty("count", count);
        answer.addProperty("ts", Instant.now().toString());
        orders.put(requestId, answer);
        return answer.deepCopy();
    }

    /** Sale to the exchange; vaultComponents != null sells from the player's vault entry with those components. */
    private JsonObject sell(String mc, Good g, int count, String vaultComponents) {
        if (!g.sellable) return refusal(g.name + " wird nicht angekauft.");
        VaultEntry entry = null;
        int wanted = count;
        if (vaultComponents != null) {
            entry = findEntry(vault(mc), g.id, vaultComponents);
            if (entry == null) return refusal("Im Tresor liegt kein " + g.name + ".");
            wanted = Math.min(wanted, entry.count);
        }
        String quotaKey = key(mc) + "|" + g.tier;
        int quotaLeft = tiers.get(g.tier).dailyQuota - unitsSoldToday.getOrDefault(quotaKey, 0);
        int units = Math.min(wanted, Math.min(quotaLeft, g.maxStock - g.stock));
        if (units <= 0) {
            return refusal(quotaLeft <= 0 ? "Tageslimit für " + g.tier + " ist ausgeschöpft."
                    : "Das Börsenlager für " + g.name + " ist voll.");
        }
        double creditLeft = dailyCreditLimit - creditsEarnedToday.getOrDefault(key(mc), 0.0);
        double credits = payout(g, units);
        boolean creditLimited = false;
        while (units > 0 && credits > creditLeft + 1e-9) {
            units--;
            credits = payout(g, units);
            creditLimited = true;
        }
        if (units <= 0) return refusal("Tagesverdienst-Grenze erreicht.");
        credits = round2(credits);

        g.stock += units;
        Wallet w = wallet(mc);
        w.balance += credits;
        w.earned += credits;
        unitsSoldToday.merge(quotaKey, units, Integer::sum);
        creditsEarnedToday.merge(key(mc), credits, Double::sum);
        if (entry != null) {
            entry.count -= units;
            if (entry.count <= 0) vault(mc).remove(entry);
        }
        book(mc, g, "sell", units, credits);

        JsonObject r = success(w);
        r.add("quota", quota(mc, g.tier));
        r.addProperty("credits", credits);
        r.addProperty("unitPrice", round2(credits / units));
        r.addProperty("units", units);
        r.addProperty("truncated", units < count);
        r.addProperty("creditLimited", creditLimited);
        r.addProperty("msg", "Verkauft: " + units + "x " + g.name + " für " + money(credits));
        return r;
    }

    private JsonObject buy(String mc, Good g, int count) {
        if (!g.buyable) return refusal(g.name + " wird nicht verkauft.");
        int units = Math.min(count, g.stock);
        if (units <= 0) return refusal("Kein Bestand an " + g.name + ".");
        double cost = round2(buyCost(g, units));
        Wallet w = wallet(mc);
        if (w.balance + 1e-9 < cost) {
            return refusal("Guthaben reicht nicht: " + money(cost) + " nötig, " + money(w.balance) + " vorhanden.");
        }
        g.stock -= units;
        w.balance -= cost;
        w.spent += cost;
        book(mc, g, "buy", units, cost);

        JsonObject r = success(w);
        r.add("quota", quota(mc, g.tier));
        r.addProperty("units", units);
        r.addProperty("cost", cost);
        r.addProperty("msg", "Gekauft: " + units + "x " + g.name + " für " + money(cost));
        return r;
    }

    private void book(String mc, Good g, String kind, int units, double credits) {
        Trade t = new Trade();
        t.mc = mc;
        t.item = g.id;
        t.kind = kind;
        t.count = units;
        t.credits = credits;
        t.at = System.currentTimeMillis();
        ledger.add(t);
        addPoint(g.history, t.at, mid(g, g.stock));
        addPoint(indexPoints, t.at, indexValue());
    }

    // ── Bank vault ───────────────────────────────────────────────────────

    private JsonObject vaultAnswer(String mc) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("mcName", mc);
        r.addProperty("slots", vaultSlots);
        r.add("items", gson.toJsonTree(vault(mc)));
        return r;
    }

    /** {mcName, itemId, itemName, count, components?}: adds to the entry with the same id and components. */
    private JsonObject deposit(JsonObject body) {
        String mc = required(text(body, "mcName"), "mcName");
        String id = fullId(required(text(body, "itemId"), "itemId"));
        int count = body.has("count") ? body.get("count").getAsInt() : 0;
        if (count < 1) throw new Failure(400, "count muss mindestens 1 sein.");
        String components = text(body, "components");
        List<VaultEntry> vault = vault(mc);
        VaultEntry entry = findEntry(vault, id, components);
        if (entry == null) {
            if (vault.size() >= vaultSlots) return refusal("Der Tresor ist voll (" + vaultSlots + " Fächer).");
            entry = new VaultEntry();
            entry.slot = freeSlot(vault);
            entry.id = id;
            String name = text(body, "itemName");
            entry.name = name.isBlank() ? id : name;
            entry.components = components;
            entry.addedAt = Instant.now().toString();
            vault.add(entry);
            vault.sort(Comparator.comparingInt(v -> v.slot));
        }
        entry.count += count;
        JsonObject r = vaultAnswer(mc);
        r.add("item", gson.toJsonTree(entry));
        return r;
    }

    /** {mcName, slot | index | itemId (+components), count}: takes up to count from that entry. */
    private JsonObject withdraw(JsonObject body) {
        String mc = required(text(body, "mcName"), "mcName");
        int count = body.has("count") ? body.get("count").getAsInt() : 0;
        if (count < 1) throw new Failure(400, "count muss mindestens 1 sein.");
        List<VaultEntry> vault = vault(mc);
        String id = text(body, "itemId");
        VaultEntry entry = null;
        if (body.has("slot")) {
            int slot = body.get("slot").getAsInt();
            entry = vault.stream().filter(v -> v.slot == slot).findFirst().orElse(null);
            if (entry != null && !id.isBlank() && !entry.id.equals(fullId(id))) entry = null;
        } else if (body.has("index")) {
            int index = body.get("index").getAsInt();
            entry = index >= 0 && index < vault.size() ? vault.get(index) : null;
        } else if (!id.isBlank()) {
            entry = findEntry(vault, fullId(id), body.has("components") ? text(body, "components") : null);
        }
        if (entry == null) return refusal("Dieser Eintrag liegt nicht im Tresor.");
        int taken = Math.min(count, entry.count);
        entry.count -= taken;
        if (entry.count <= 0) vault.remove(entry);
        JsonObject item = gson.toJsonTree(entry).getAsJsonObject();
        item.addProperty("count", taken);
        JsonObject r = vaultAnswer(mc);
        r.add("item", item);
        return r;
    }

    private List<VaultEntry> vault(String mc) {
        return vaults.computeIfAbsent(key(mc), k -> new ArrayList<>());
    }

    /** Entry with this id; components == null matches any, otherwise they must be equal. */
    private static VaultEntry findEntry(List<VaultEntry> vault, String id, String components) {
        for (VaultEntry v : vault) {
            if (v.id.equals(id) && (components == null || v.components.equals(components))) return v;
        }
        return null;
    }

    private static int freeSlot(List<VaultEntry> vault) {
        Set<Integer> used = new HashSet<>();
        for (VaultEntry v : vault) used.add(v.slot);
        int slot = 0;
        while (used.contains(slot)) slot++;
        return slot;
    }

    // ── Wallets, quotas, prices ──────────────────────────────────────────

    private Wallet wallet(String mc) {
        return wallets.computeIfAbsent(key(mc), k -> {
            Wallet w = new Wallet();
            w.balance = startingBalance;
            return w;
        });
    }

    private static JsonObject walletJson(Wallet w) {
        JsonObject o = new JsonObject();
        o.addProperty("balance", round2(w.balance));
        o.addProperty("earned", round2(w.earned));
        o.addProperty("spent", round2(w.spent));
        return o;
    }

    private JsonObject quota(String mc, String tier) {
        int limit = tiers.get(tier).dailyQuota;
        int used = unitsSoldToday.getOrDefault(key(mc) + "|" + tier, 0);
        JsonObject o = new JsonObject();
        o.addProperty("tier", tier);
        o.addProperty("limit", limit);
        o.addProperty("used", used);
        o.addProperty("remaining", Math.max(0, limit - used));
        return o;
    }

    private JsonObject creditQuota(String mc) {
        double used = creditsEarnedToday.getOrDefault(key(mc), 0.0);
        JsonObject o = new JsonObject();
        o.addProperty("limit", dailyCreditLimit);
        o.addProperty("used", round2(used));
        o.addProperty("remaining", round2(Math.max(0, dailyCreditLimit - used)));
        return o;
    }

    /** Daily quotas start over at midnight UTC. */
    private void rollDay() {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        if (!today.equals(day)) {
            day = today;
            unitsSoldToday.clear();
            creditsEarnedToday.clear();
        }
    }

    /** Price at a stock level: the base price at refStock, up to 1.5x when empty, down to 0.5x at 2x refStock. */
    private static double mid(Good g, int stock) {
        double factor = 1 + 0.5 * (g.refStock - stock) / (double) Math.max(1, g.refStock);
        return g.price * Math.max(0.5, Math.min(1.5, factor));
    }

    private double buyUnit(Good g, int stock) {
        return mid(g, stock) * (1 + spread / 2);
    }

    private double sellUnit(Good g, int stock) {
        return mid(g, stock) * (1 - spread / 2);
    }

    /** Cost of buying n units at the quoted unit price; the stock they take moves the next quote. */
    private double buyCost(Good g, int n) {
        return round2(buyUnit(g, g.stock)) * n;
    }

    /** Payout for selling n units one by one, the stock rising with each. */
    private double payout(Good g, int n) {
        double sum = 0;
        for (int k = 0; k < n; k++) sum += sellUnit(g, g.stock + k);
        return sum;
    }

    /** 1000 x the mean of (current price / base price) over the catalog. */
    private double indexValue() {
        double sum = 0;
        for (Good g : goods.values()) sum += mid(g, g.stock) / g.price;
        return goods.isEmpty() ? 1000 : 1000 * sum / goods.size();
    }

    private static void addPoint(List<double[]> points, long at, double value) {
        points.add(new double[]{at, value});
        if (points.size() > MAX_POINTS) points.remove(0);
    }

    private static JsonArray points(List<double[]> points) {
        JsonArray arr = new JsonArray();
        for (double[] p : points) {
            JsonArray pair = new JsonArray();
            pair.add((long) p[0]);
            pair.add(round2(p[1]));
            arr.add(pair);
        }
        return arr;
    }

    /** Percent change from the last point at least 24 h old (else the first point) to the latest. */
    private static double change24h(List<double[]> points, long now) {
        if (points.isEmpty()) return 0;
        double from = points.get(0)[1];
        for (double[] p : points) if (now - p[0] >= DAY_MS) from = p[1];
        double to = points.get(points.size() - 1)[1];
        return from == 0 ? 0 : round2((to - from) / from * 100);
    }

    // ── Small helpers ────────────────────────────────────────────────────

    private static JsonObject success(Wallet w) {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        r.addProperty("balance", round2(w.balance));
        return r;
    }

    private static JsonObject refusal(String msg) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("msg", msg);
        return r;
    }

    private String money(double v) {
        return String.format(Locale.GERMANY, "%,.2f %s", v, currency);
    }

    private static String fullId(String id) {
        String s = id == null ? "" : id.trim();
        return s.isEmpty() || s.contains(":") ? s : "minecraft:" + s;
    }

    private static String key(String mcName) {
        return mcName.trim().toLowerCase(Locale.ROOT);
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static String required(String value, String field) {
        if (value == null || value.isBlank()) throw new Failure(400, field + " fehlt.");
        return value;
    }

    private static int intOf(String s, int fallback) {
        try {
            return s == null || s.isBlank() ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Failure(400, "Keine Zahl: " + s);
        }
    }

    private static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }
}
