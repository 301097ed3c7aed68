/*
 * Builds the compact JSON state string for a player's exchange UI from data held by
 * ExchangeDataService. build gathers catalog rows and, when a query is given, one list page, and
 * assemble adds the wallet, market KPIs, index sparkline, tier limits and categories. If the
 * result exceeds MAX_JSON characters, one binary search shrinks the catalog rows and a second then
 * shrinks the page rows. Each build is logged per player only when its summary signature differs
 * from the one last stored in the shared LOGGED map.
 */
package de.selsarex.bencraft.exchange.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Baut den JSON-Zustand für den Client.
 *
 * <p>Überschreitet das JSON {@code MAX_JSON} Zeichen, werden zuerst Katalogposten
 * und danach Zeilen der Seite per Binärsuche gekürzt.
 */
public final class ExchangeUiState {

	/**
	 * Character limit that build trims toward; if the fixed parts alone are longer, the returned
	 * string can still exceed it.
	 */
	private static final int MAX_JSON = 30000;
	/**
	 * Only the first 20 rows kept on a page get a per-item sparkline.
	 */
	private static final int SPARK_ROWS = 20;
	/**
	 * Points per item sparkline; the index sparkline takes up to twice this many trailing points.
	 */
	private static final int SPARK_POINTS = 24;
	/**
	 * Last logged signature per scoreboard name ("?" for a null player), so identical repeated
	 * builds print nothing.
	 */
	private static final Map<String, String> LOGGED = new ConcurrentHashMap<>();

	private ExchangeUiState() {}

	/**
	 * Without a query no page object is built, so the state carries only the catalog rows.
	 */
	public static String build(ServerPlayer player, String msg, String msgKind) {
		return build(player, msg, msgKind, null);
	}

	public static String build(ServerPlayer player, String msg, String msgKind, ListQuery query) {
		ExchangeDataService service = ExchangeDataService.getInstance();
		String own = player == null ? "" : player.getScoreboardName();

		JsonArray items = itemsJson(player, service);
		JsonObject page = query == null ? null : pageJson(player, service, query);
		// Keeps the untrimmed page rows so the second search always slices from the full list; an
		// error page yields an empty array here.
		JsonArray pageItems = page != null && page.get("items").isJsonArray() ? page.getAsJsonArray("items") : null;
		String result = assemble(service, own, items, page, msg, msgKind, false);
		boolean truncated = false;
		// Finds the largest catalog prefix that fits; middle rounds up so setting low = middle
		// always makes progress. Example with 10 items where 6 fit: middle 5 fits, low 5; middle 8
		// is too long, high 7; middle 6 fits, low 6; middle 7 is too long, high 6; the result is
		// 6.
		if (result.length() > MAX_JSON) {
			int low = 0;
			int high = items.size();
			while (low < high) {
				int middle = (low + high + 1) / 2;
				JsonArray candidate = head(items, middle);
				String candidateJson = assemble(service, own, candidate, page, msg, msgKind, false);
				if (candidateJson.length() <= MAX_JSON) {
					low = middle;
				} else {
					high = middle - 1;
				}
			}
			// If not even an empty catalog fits, low ends at 0 and every catalog row is dropped.
			items = head(items, low);
			result = assemble(service, own, items, page, msg, msgKind, false);
			truncated = true;
		}
		// Runs only when dropping catalog rows was not enough; the already shortened items stay
		// and page rows are cut with the same search.
		if (result.length() > MAX_JSON && pageItems != null) {
			int low = 0;
			int high = pageItems.size();
			while (low < high) {
				int middle = (low + high + 1) / 2;
				JsonObject candidatePage = pageWithRows(page, head(pageItems, middle));
				String candidateJson = assemble(service, own, items, candidatePage, msg, msgKind, false);
				if (candidateJson.length() <= MAX_JSON) {
					low = middle;
				} else {
					high = middle - 1;
				}
			}
			// Only the rows and "shown" change; the page's "total" and "pages" keep their backend
			// values.
			page = pageWithRows(page, head(pageItems, low));
			// Only this final assembly sets the "trunc" flag in the JSON; trimming the catalog
			// alone leaves it out.
			result = assemble(service, own, items, page, msg, msgKind, true);
			truncated = true;
		}
		logState(player, service, result, page, items.size(), truncated);
		return result;
	}

	/**
	 * Works on a deep copy so the original page stays intact for every later candidate in the
	 * search.
	 */
	private static JsonObject pageWithRows(JsonObject page, JsonArray rows) {
		JsonObject result = page.deepCopy();
		result.add("items", rows);
		result.addProperty("shown", rows.size());
		return result;
	}

	/**
	 * Takes the first count elements, clamped to the source size; the elements are added to the
	 * new array, not copied.
	 */
	private static JsonArray head(JsonArray source, int count) {
		JsonArray result = new JsonArray();
		for (int i = 0; i < count && i < source.size(); i++) result.add(source.get(i));
		return result;
	}

	/**
	 * The signature covers item count, page position, backend status and truncation; a change only
	 * in length or balance prints nothing.
	 */
	private static void logState(ServerPlayer player, ExchangeDataService service, String result, JsonObject page,
								 int itemCount, boolean truncated) {
		String own = player == null ? "?" : player.getScoreboardName();
		String pageState = page == null ? "-" : (int) num(page, "page", 1) + "/" + (int) num(page, "pages", 1)
			+ " " + (int) num(page, "total", 0) + " Treffer";
		String signature = itemCount + "|" + pageState + "|" + service.isBackendOnline() + "|" + truncated;
		// put stores the new signature and returns the previous one, so equality means nothing
		// relevant changed since this player's last log line.
		if (signature.equals(LOGGED.put(own, signature))) return;
		System.out.println("[BencraftBoerse] UI-Zustand " + own + ": " + result.length() + " Zeichen, "
			+ itemCount + " Posten, Seite " + pageState + ", Backend "
			+ (service.isBackendOnline() ? "online" : "offline") + ", Guthaben "
			+ service.walletText(own, "balance") + (truncated ? " (gekürzt)" : ""));
	}

	/** Fügt alle Teile zu einem Zustands-JSON zusammen. */
	private static String assemble(ExchangeDataService service, String own, JsonArray items,
								   JsonObject page, String msg, String msgKind, boolean truncated) {
		JsonObject root = new JsonObject();
		root.addProperty("t", System.currentTimeMillis());
		root.addProperty("cur", service.getCurrency());

		JsonObject wallet = new JsonObject();
		wallet.addProperty("own", own == null ? "" : own);
		// A null balance is sent as loading; earned and spent are only looked up once a balance
		// exists.
		Double balance = service.balanceOf(own);
		if (balance == null) {
			wallet.addProperty("loading", true);
		} else {
			wallet.addProperty("bal", round2(balance));
			Double earned = service.earnedOf(own);
			Double spent = service.spentOf(own);
			if (earned != null) wallet.addProperty("earned", round2(earned));
			if (spent != null) wallet.addProperty("spent", round2(spent));
		}
		root.add("wallet", wallet);

		JsonObject kpi = kpiJson(service);
		// The kpi key is left out entirely when no stats could be read.
		if (!kpi.isEmpty()) root.add("kpi", kpi);

		root.add("index", indexJson(service));

		root.add("limits", limitsJson(service));

		root.add("items", items);

		JsonArray kats = service.categoriesJson();
		// The catalog total is sent only together with a non-empty category list.
		if (!kats.isEmpty()) {
			root.add("kats", kats);
			root.addProperty("total", service.getCatalogTotal());
		}

		if (page != null) root.add("page", page);
		if (truncated) root.addProperty("trunc", true);

		if (msg != null && !msg.isBlank()) {
			root.addProperty("msg", msg);
			// A message without a kind defaults to "info"; blank or null messages add neither key.
			root.addProperty("msgKind", msgKind == null ? "info" : msgKind);
		}
		return root.toString();
	}

	/**
	 * Each stat is copied only when present and not null; a conversion error stops at that stat
	 * but keeps those already added, since one try wraps them all.
	 */
	private static JsonObject kpiJson(ExchangeDataService service) {
		JsonObject kpi = new JsonObject();
		JsonObject market = service.getMarketOverview();
		if (market != null && market.has("stats") && market.get("stats").isJsonObject()) {
			JsonObject stats = market.getAsJsonObject("stats");
			try {
				if (stats.has("trades24h") && !stats.get("trades24h").isJsonNull())
					kpi.addProperty("tr", stats.get("trades24h").getAsInt());
				if (stats.has("volume24h") && !stats.get("volume24h").isJsonNull())
					kpi.addProperty("vol", round2(stats.get("volume24h").getAsDouble()));
				if (stats.has("creditsCirculated") && !stats.get("creditsCirculated").isJsonNull())
					kpi.addProperty("circ", round2(stats.get("creditsCirculated").getAsDouble()));
				if (stats.has("wallets") && !stats.get("wallets").isJsonNull())
					kpi.addProperty("wl", stats.get("wallets").getAsInt());
				if (stats.has("creditsEarned24h") && !stats.get("creditsEarned24h").isJsonNull())
					kpi.addProperty("earn", round2(stats.get("creditsEarned24h").getAsDouble()));
				if (stats.has("creditsSpent24h") && !stats.get("creditsSpent24h").isJsonNull())
					kpi.addProperty("spend", round2(stats.get("creditsSpent24h").getAsDouble()));
			} catch (Exception ignored) {
			}
		}
		return kpi;
	}

	/**
	 * Missing index data falls back to value 1000 and change 0. Points are pairs whose second
	 * element is the value; with 100 points the loop starts at 52 and keeps the last 48, skipping
	 * malformed entries.
	 */
	private static JsonObject indexJson(ExchangeDataService service) {
		JsonObject result = new JsonObject();
		JsonObject market = service.getMarketOverview();
		JsonObject index = market != null && market.has("index") && market.get("index").isJsonObject()
			? market.getAsJsonObject("index")
			: new JsonObject();
		result.addProperty("v", num(index, "value", 1000));
		result.addProperty("chg", num(index, "change24h", 0));
		JsonArray spark = new JsonArray();
		if (index.has("points") && index.get("points").isJsonArray()) {
			JsonArray points = index.getAsJsonArray("points");
			for (int i = Math.max(0, points.size() - SPARK_POINTS * 2); i < points.size(); i++) {
				if (!points.get(i).isJsonArray() || points.get(i).getAsJsonArray().size() < 2) continue;
				spark.add(points.get(i).getAsJsonArray().get(1).getAsDouble());
			}
		}
		result.add("spark", spark);
		return result;
	}

	/**
	 * A tier is listed only if it has a quota or a positive max stock; missing quota fields become
	 * 0. Tier numbers are truncated to ints, credit values rounded to two decimals.
	 */
	private static JsonObject limitsJson(ExchangeDataService service) {
		JsonObject limits = new JsonObject();
		for (String tier : new String[]{ "bulk", "common", "precious", "rare", "treasure" }) {
			JsonObject quota = service.getQuota(tier);
			int max = service.getTierMaxStock(tier);
			if (quota == null && max <= 0) continue;
			JsonObject entry = new JsonObject();
			entry.addProperty("l", quota == null ? 0 : (int) num(quota, "limit", 0));
			entry.addProperty("u", quota == null ? 0 : (int) num(quota, "used", 0));
			entry.addProperty("r", quota == null ? 0 : (int) num(quota, "remaining", 0));
			if (max > 0) entry.addProperty("m", max);
			limits.add(tier, entry);
		}
		JsonObject credit = service.getCreditQuota();
		if (credit != null && !credit.isEmpty()) {
			JsonObject entry = new JsonObject();
			entry.addProperty("l", round2(num(credit, "limit", 0)));
			entry.addProperty("u", round2(num(credit, "used", 0)));
			entry.addProperty("r", round2(num(credit, "remaining", 0)));
			limits.add("credit", entry);
		}
		return limits;
	}

	/**
	 * Maps bare item id to 24h change from the market overview; entries without id or change are
	 * skipped, and ids that share a bare part overwrite one another.
	 */
	private static Map<String, Double> trendMap(ExchangeDataService service) {
		Map<String, Double> result = new HashMap<>();
		JsonObject market = service.getMarketOverview();
		if (market == null || !market.has("items") || !market.get("items").isJsonArray()) return result;
		for (JsonElement element : market.getAsJsonArray("items")) {
			if (!element.isJsonObject()) continue;
			JsonObject entry = element.getAsJsonObject();
			String id = str(entry, "id");
			if (id.isBlank() || !entry.has("change24h") || entry.get("change24h").isJsonNull()) continue;
			result.put(bareId(id), entry.get("change24h").getAsDouble());
		}
		return result;
	}

	/**
	 * Returns the part after the first colon, so "a:b" gives "b"; an id without a colon is
	 * returned unchanged.
	 */
	private static String bareId(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? id : id.substring(colon + 1);
	}

	/**
	 * Skips entries with a blank id or no resolvable item; a blank stored name falls back to the
	 * item's hover name. Missing sellable or buyable flags count as true, and trend is looked up
	 * by bare id.
	 */
	private static JsonArray itemsJson(ServerPlayer player, ExchangeDataService service) {
		JsonArray items = new JsonArray();
		List<JsonObject> catalog = service.getCatalog();
		Map<String, Double> trend = trendMap(service);
		for (JsonObject meta : catalog) {
			String id = str(meta, "id");
			if (id.isBlank()) continue;
			Item item = ExchangeDataService.itemOf(id);
			if (item == null) continue;
			String stored = str(meta, "name");
			String name = stored.isBlank() ? new ItemStack(item).getHoverName().getString() : stored;
			JsonObject row = rowOf(id, name, str(meta, "cat"), str(meta, "tier"),
				!meta.has("sellable") || meta.get("sellable").getAsBoolean(),
				!meta.has("buyable") || meta.get("buyable").getAsBoolean(),
				(int) num(meta, "stock", 0), (int) num(meta, "refStock", 0),
				held(player, item),
				num(meta, "sellPrice", 0), num(meta, "buyPrice", 0), trend.get(bareId(id)));
			addQuotes(row, service, id);
			items.add(row);
		}
		return items;
	}

	/** Ein kompaktes Item-Flachobjekt. */
	static JsonObject rowOf(String id, String name, String cat, String tier, boolean sellable, boolean buyable,
									int stock, int stockRef, int held, double sellPrice, double buyPrice, Double change) {
		// Prices are rounded to four decimals, e.g. 1.23456 becomes 12345.6, rounds to 12346,
		// giving 1.2346; change is rounded to two. Category is omitted when blank, tier becomes ""
		// when null.
		JsonObject row = new JsonObject();
		row.addProperty("id", id);
		row.addProperty("n", name);
		if (cat != null && !cat.isBlank()) row.addProperty("cat", cat);
		row.addProperty("t", tier == null ? "" : tier);
		row.addProperty("sl", sellable);
		row.addProperty("by", buyable);
		row.addProperty("st", stock);
		row.addProperty("rs", stockRef);
		row.addProperty("sp", round4(sellPrice));
		row.addProperty("bp", round4(buyPrice));
		row.addProperty("h", held);
		if (change != null) row.addProperty("chg", round2(change));
		return row;
	}

	/** Fügt Kaufkosten für die Staffeln 1, 8, 16 und 64 hinzu. */
	static void addQuotes(JsonObject row, ExchangeDataService service, String itemId) {
		// Quantities without a quote are simply left out of the row.
		Double q1 = service.getQuoteCost(itemId, 1);
		Double q8 = service.getQuoteCost(itemId, 8);
		Double q16 = service.getQuoteCost(itemId, 16);
		Double q64 = service.getQuoteCost(itemId, 64);
		if (q1 != null) row.addProperty("q1", round2(q1));
		if (q8 != null) row.addProperty("q8", round2(q8));
		if (q16 != null) row.addProperty("q16", round2(q16));
		if (q64 != null) row.addProperty("q64", round2(q64));
	}

	/** Ergänzt kompakte Verkaufserlöse für die Staffeln 1, 8, 16 und 64. */
	static void addPayouts(JsonObject row, ExchangeDataService service, String itemId) {
		// Only page rows receive payouts; catalog rows built in itemsJson get quotes alone.
		Double s1 = service.getQuotePayout(itemId, 1);
		Double s8 = service.getQuotePayout(itemId, 8);
		Double s16 = service.getQuotePayout(itemId, 16);
		Double s64 = service.getQuotePayout(itemId, 64);
		if (s1 != null) row.addProperty("s1", round2(s1));
		if (s8 != null) row.addProperty("s8", round2(s8));
		if (s16 != null) row.addProperty("s16", round2(s16));
		if (s64 != null) row.addProperty("s64", round2(s64));
	}

	/** Baut {@code page} aus der zwischengespeicherten Seite oder dem Fehlertext; {@code null}, solange keins vorliegt. */
	private static JsonObject pageJson(ServerPlayer player, ExchangeDataService service, ListQuery query) {
		// The query is echoed first so an error page still shows which request it belongs to.
		JsonObject page = new JsonObject();
		page.addProperty("k", query.key());
		page.addProperty("cat", query.cat());
		page.addProperty("q", query.q());
		page.addProperty("only", query.only());
		page.addProperty("buy", query.buyOnly());
		page.addProperty("have", query.have());
		page.addProperty("ifp", query.idsPrint());
		page.addProperty("page", query.page());
		page.addProperty("size", query.size());
		page.addProperty("sort", query.sort());
		page.addProperty("dir", query.dir());

		JsonObject cached = service.cachedPage(query);
		// Neither a cached page nor an error yields null, which makes build omit "page".
		if (cached == null) {
			String error = service.pageError(query);
			if (error != null && !error.isBlank()) {
				page.addProperty("err", true);
				page.addProperty("errText", error);
				page.add("items", new JsonArray());
				page.addProperty("pages", 1);
				page.addProperty("total", 0);
				page.addProperty("shown", 0);
				return page;
			}
			return null;
		}

		JsonArray items = new JsonArray();
		Map<String, Double> trend = trendMap(service);
		int skipped = 0;
		if (cached.has("items") && cached.get("items").isJsonArray()) {
			for (JsonElement element : cached.getAsJsonArray("items")) {
				if (!element.isJsonObject()) continue;
				JsonObject base = element.getAsJsonObject();
				String id = str(base, "id");
				if (id.isBlank()) continue;
				// Buyable defaults to true; with the buy-only filter the rest are dropped here and
				// counted as skipped.
				boolean buyable = bool(base, "bl", true);
				if (query.buyOnly() && !buyable) {
					skipped++;
					continue;
				}
				Item item = ExchangeDataService.itemOf(id);
				String name = str(base, "name");
				if (name.isBlank() && item != null) name = new ItemStack(item).getHoverName().getString();
				boolean backendTrend = base.has("chg") && !base.get("chg").isJsonNull();
				// A change sent with the page row wins over the market overview trend.
				Double change = backendTrend ? Double.valueOf(base.get("chg").getAsDouble()) : trend.get(bareId(id));
				JsonObject row = rowOf(id, name, str(base, "cat"), str(base, "tier"),
					bool(base, "sl", true), buyable,
					(int) num(base, "stock", 0), service.getRefStock(id),
					item == null ? 0 : held(player, item),
					num(base, "sell", 0), num(base, "buy", 0), change);
				addQuotes(row, service, id);
				addPayouts(row, service, id);
				// The limit counts rows already kept, so filtered rows do not use up sparkline
				// slots.
				if (items.size() < SPARK_ROWS) {
					JsonArray spark = service.sparkOf(id, SPARK_POINTS);
					if (!spark.isEmpty()) row.add("sk", spark);
				}
				items.add(row);
			}
		}
		page.add("items", items);
		page.addProperty("shown", items.size());
		page.addProperty("skipped", skipped);
		// Values from the cached page override the echoed query; pages is at least 1, and total
		// defaults to kept plus skipped rows.
		page.addProperty("page", (int) num(cached, "page", query.page()));
		page.addProperty("pages", Math.max(1, (int) num(cached, "pages", 1)));
		page.addProperty("size", (int) num(cached, "size", query.size()));
		page.addProperty("total", (int) num(cached, "total", items.size() + skipped));
		return page;
	}

	/**
	 * Missing, JSON null or unreadable values give the fallback instead of throwing.
	 */
	private static boolean bool(JsonObject object, String key, boolean fallback) {
		try {
			return object == null || !object.has(key) || object.get(key).isJsonNull() ? fallback : object.get(key).getAsBoolean();
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Sums stack counts over every inventory slot holding the same item.
	 */
	private static int held(ServerPlayer player, Item item) {
		int sum = 0;
		Inventory inventory = player.getInventory();
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (!stack.isEmpty() && stack.getItem() == item) sum += stack.getCount();
		}
		return sum;
	}

	/**
	 * Missing keys and values that cannot be read as a number, JSON null included, give the
	 * fallback.
	 */
	private static double num(JsonObject obj, String key, double fallback) {
		try {
			return obj == null || !obj.has(key) ? fallback : obj.get(key).getAsDouble();
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Missing or unreadable values give "", which callers treat as absent.
	 */
	private static String str(JsonObject obj, String key) {
		try {
			return obj == null || !obj.has(key) ? "" : obj.get(key).getAsString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Rounds half up to two decimals, e.g. 1.239 becomes 123.9, rounds to 124, giving 1.24.
	 */
	private static double round2(double v) {
		return Math.round(v * 100.0) / 100.0;
	}

	private static double round4(double v) {
		return Math.round(v * 10000.0) / 10000.0;
	}

	/** Schemaschlüssel mit kurzer Bedeutung für den Client. */
	public static Map<String, String> schemaKeys() {
		// The descriptions are written by hand and are not derived from assemble, so they must be
		// edited whenever keys change.
		return Map.of(
			"wallet", "bal/earned/spent",
			"index", "v/chg/spark",
			"limits", "<tier>|credit",
			"items", "id/n/cat/t/sl/by/st/rs/sp/bp/h/chg/q1/q8/q16/q64",
			"kats", "slug/label/count",
			"total", "Anzahl Katalogg\u00fcter",
			"page", "k/cat/q/only/buy/page/pages/size/total/shown/err/errText, items[] wie items");
	}
}
