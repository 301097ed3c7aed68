package de.selsarex.bencraft.exchange.gui;

import com.google.gson.JsonObject;

import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.net.ExchangeNet;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ExchangeGuiSlotLogic {

	/**
	 * Routes a click by fixed slot: tab row 0 to 8, content grid 9 to 35, price controls 39 to 41
	 * in the market tab only, button 43 (sell in ANKAUF, publish in MARKT), then the page arrows, account
	 * button and category chips on the bottom row. Unlisted slots do nothing.
	 */
	public static void handleSlotClick(ExchangeGui gui, ServerPlayer player, int slot, int button, ContainerInput actionType) {
		if (slot == 0) {
			openWebTerminal(player);
			return;
		}
		if (slot >= 2 && slot <= 7) {
			// Slots 4 and 5 sit inside the tab row but switch nothing; any other slot from 2 to 7
			// not listed below falls to KONTO, which here is slot 7.
			if (slot == 4 || slot == 5) return;

			ExchangeGui.Tab target;
			target = switch (slot) {
				case 2 -> ExchangeGui.Tab.ANKAUF;
				case 3 -> ExchangeGui.Tab.KATALOG;
				case 6 -> ExchangeGui.Tab.GESUCHE;
				default -> ExchangeGui.Tab.KONTO;
			};
			playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 1.3f);
			gui.setTab(target);
			return;
		}
		// Slots 1 und 8 reagieren nicht auf Klicks.
		if (slot == 1 || slot == 8) return;

		if (slot >= 9 && slot <= 35) {
			// Slots 9 to 35 form a 27-cell grid; rel is the index into the full list across pages.
			// Example: slot 12 on page 2 gives 12 - 9 + 2 * 27 = 57.
			int rel = slot - 9 + gui.getCurrentPage() * 27;
			switch (gui.getCurrentTab()) {
				case ANKAUF -> handleSellListClick(gui, player, rel, button, actionType);
				case KATALOG -> handleCatalogBuyClick(gui, player, rel, button, actionType);
				case MARKT -> handleMarketClick(gui, player, rel);
				case INSERATE -> handleMyListingCancelClick(gui, player, rel);
				default -> {}
			}
			return;
		}

		if (slot == 43) {
			switch (gui.getCurrentTab()) {
				case ANKAUF -> handleSellSubmit(gui, player);
				case MARKT -> handleCreateOffer(gui, player);
				default -> {}
			}
			return;
		}

		// Preis-Menü (nur Markt-Tab, Zeile 4): −/ +/ Item ändern.
		if (slot == 39 && gui.getCurrentTab() == ExchangeGui.Tab.MARKT) {
			// Shift click steps by 10, right click (button 1) by 5, anything else by 1; the
			// same scheme with positive steps applies to slot 41.
			gui.adjustPriceAmount(actionType == ContainerInput.QUICK_MOVE ? -10 : button == 1 ? -5 : -1);
			playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 0.9f); return;
		}

		if (slot == 41 && gui.getCurrentTab() == ExchangeGui.Tab.MARKT) {
			gui.adjustPriceAmount(actionType == ContainerInput.QUICK_MOVE ? 10 : button == 1 ? 5 : 1);
			playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 1.4f); return;
		}

		if (slot == 40 && gui.getCurrentTab() == ExchangeGui.Tab.MARKT) {
			// Shift click cycles three price items at once, any other click one.
			gui.cyclePriceItem(actionType == ContainerInput.QUICK_MOVE ? 3 : 1);
			playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, 1.2f); return;
		}

		// Blätterpfeile.
		if (slot == 45) { gui.prevPage(); return; }
		if (slot == 53) { gui.nextPage(); return; }

		// Konto-Button
		if (slot == 49) {
			playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.7f, 1.2f);
			gui.setTab(ExchangeGui.Tab.KONTO);
			return;
		}

		// Kategorie-Chips: erneuter Klick auf die aktive Kategorie setzt auf "all" zurück.
		int[] chipSlots = {46, 47, 48, 50, 51, 52};
		String[] chipCats = {"all", "bulk", "common", "precious", "rare", "treasure"};
		for (int i = 0; i < chipSlots.length; i++) {
			if (slot == chipSlots[i]) {
				String c = chipCats[i];
				boolean same = c.equals(gui.getCategoryFilter());
				gui.setCategoryFilter(same && !c.equals("all") ? "all" : c);
				playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 0.6f, same ? 0.9f : 1.4f);
				gui.refreshAll();
				return;
			}
		}
	}

	// ================================================================
	// ANKAUF: Ware ins Slot-37 ziehen (mit Tageslimit) – Einlage-Phase
	// ================================================================

	private static void handleSellListClick(ExchangeGui gui, ServerPlayer player, int rel, int button, ContainerInput actionType) {
		ExchangeDataService svc = ExchangeDataService.getInstance();
		List<JsonObject> entries = gui.visibleSellEntries();
		if (entries.isEmpty() || rel < 0 || rel >= entries.size()) return;
		JsonObject s = entries.get(rel);
		String id = s.has("id") ? s.get("id").getAsString() : "";
		if (id.isBlank()) return;

		Item item = ExchangeDataService.itemOf(id);
		int held = countHeld(player, id);
		if (held <= 0) {
			playSound(player, SoundEvents.VILLAGER_NO, 0.7f, 1.0f);
			// Only items actually in the inventory can be staged; a held count of zero stops here
			// before slot 37 is read, so nothing is ever moved from an empty supply.
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A7cDu hast kein \u00A7f" + new ItemStack(item).getHoverName().getString()
							+ " \u00A7cim Inventar."));
			return;
		}
		// Slot 37 darf nur EINEN Itemtyp halten.
		ItemStack staged = gui.getContainer().getItem(37);
		// Slot 37 holds a single item type; a different type or a named/enchanted stack already
		// staged is rejected rather than replaced, so the staged goods are never lost or merged
		// into a foreign stack.
		if (!staged.isEmpty() && !ItemStack.isSameItemSameComponents(staged, new ItemStack(item))) {
			playSound(player, SoundEvents.VILLAGER_NO, 0.7f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A7cIn Slot 37 liegt bereits ein anderer Gegenstand. "
							+ "Verkaufe ihn zuerst oder lege ihn zur\u00FCck."));
			return;
		}
		// The stack size is floored at 1 so that room is never computed from a zero limit; room is
		// the space left on top of what is already staged.
		int maxStack = Math.max(1, new ItemStack(item).getMaxStackSize());
		int room = maxStack - (staged.isEmpty() ? 0 : staged.getCount());
		if (room <= 0) {
			playSound(player, SoundEvents.VILLAGER_NO, 0.7f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A7eSlot 37 ist voll \u2013 verkaufe die Ware zuerst."));
			return;
		}
		// Normalklick = bis zu 64; Rechts/Shift = so viele wie das TAGESLIMIT noch erlaubt.
		int move = (button == 1 || actionType == ContainerInput.QUICK_MOVE)
				? Math.min(held, Math.min(room, remainingQuota(svc, id)))
				: Math.min(held, Math.min(room, 64));
		// Move can only reach zero through an exhausted quota, because held and room were already
		// checked to be positive above.
		if (move <= 0) {
			playSound(player, SoundEvents.VILLAGER_NO, 0.7f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A7eTageslimit f\u00FCr diese Warengruppe ist ausgesch\u00F6pft."));
			return;
		}
		// Items leave the inventory before slot 37 is set, and the new stack is old count plus
		// move, so the staged amount always matches what was taken (plain stacks only, as counted).
		ExchangeNet.removeFromInventory(player, new ItemStack(item), move);
		gui.getContainer().setItem(37, new ItemStack(item, (staged.isEmpty() ? 0 : staged.getCount()) + move));
		playSound(player, SoundEvents.ITEM_PICKUP, 0.6f, 1.5f);
		gui.onSlot37Changed();
	}

	/** Verbleibendes Tageslimit f\u00FCr die Ware; ohne Angabe unbegrenzt. */
	private static int remainingQuota(ExchangeDataService svc, String id) {
		// A missing quota object or a missing "remaining" field counts as unlimited; a negative
		// remaining value is clamped to 0, which then blocks a quota-based move.
		var q = svc.getQuota(svc.getTier(id));
		if (q == null || !q.has("remaining")) return Integer.MAX_VALUE;
		return Math.max(0, q.get("remaining").getAsInt());
	}

	/**
	 * Sums the counts of every plain stack (no name, enchantment or other data) of the matching item
	 * across all inventory slots; a null or blank id counts as 0.
	 */
	private static int countHeld(ServerPlayer player, String id) {
		if (id == null || id.isBlank()) return 0;
		Item want = ExchangeDataService.itemOf(id);
		int n = 0;
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, new ItemStack(want))) n += s.getCount();
		}
		return n;
	}

	// ================================================================
	// ANKAUF: Verkaufs-Button
	// ================================================================

	private static void handleSellSubmit(ExchangeGui gui, ServerPlayer player) {
		ItemStack staged = gui.getContainer().getItem(37);
		if (staged.isEmpty()) {
			playSound(player, SoundEvents.VILLAGER_NO, 0.8f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A7cLege zuerst Ware in Slot 37 links!"));
			return;
		}
		// Kopie behalten; Slot 37 wird nur bei Erfolg geleert.
		ItemStack copy = staged.copy();
		String verdict = ExchangeDataService.getInstance().submitSell(player, copy);
		if ("ok".equals(verdict)) {
			gui.getContainer().setItem(37, ItemStack.EMPTY);   // Ware weg
			playSound(player, SoundEvents.ANVIL_USE, 0.7f, 1.1f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A77Verkauf wird gebucht: \u00A7f"
							+ copy.getCount() + "x " + copy.getHoverName().getString() + "\u00A77 \u2026"));
			gui.refreshAll();
		} else {
			reportTradeError(player, verdict, copy.getHoverName().getString());
			gui.refreshAll();
		}
	}

	// ================================================================
	// KATALOG: Kaufen
	// ================================================================

	private static void handleCatalogBuyClick(ExchangeGui gui, ServerPlayer player, int rel, int button, ContainerInput actionType) {
		ExchangeDataService svc = ExchangeDataService.getInstance();
		List<JsonObject> entries = gui.visibleCatalogEntries();
		if (rel < 0 || rel >= entries.size()) return;
		JsonObject obj = entries.get(rel);
		String catalogId = obj.has("id") ? obj.get("id").getAsString() : "";
		if (catalogId.isBlank()) return;
		int amount = 1;
		// Shift right click buys 64, shift left 16, right click 8, plain click 1.
		if (actionType == ContainerInput.QUICK_MOVE) amount = (button == 1) ? 64 : 16;
		else if (button == 1) amount = 8;

		// A missing stock field counts as 0 and is reported as sold out locally, without
		// contacting the backend.
		int stock = obj.has("stock") ? obj.get("stock").getAsInt() : 0;
		if (stock <= 0) {
			playSound(player, SoundEvents.VILLAGER_NO, 0.8f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A7cDieser Artikel ist im Katalog ausverkauft."));
			return;
		}
		String verdict = svc.submitBuy(player, catalogId, amount);
		if ("ok".equals(verdict)) {
			playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.7f, 1.3f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse\u00A78] \u00A77Kauf wird gebucht: \u00A7f"
							+ amount + "x " + new ItemStack(ExchangeDataService.itemOf(catalogId)).getHoverName().getString()
							+ "\u00A77 \u2026"));
		} else {
			reportTradeError(player, verdict, new ItemStack(ExchangeDataService.itemOf(catalogId)).getHoverName().getString());
		}
		// The view is refreshed after both success and failure so stock and balances shown stay
		// current.
		gui.refreshAll();
	}

	// ================================================================
	// MARKTPLATZ: Klick auf ein Angebot (Kaufen oder Zurückziehen)
	// ================================================================

	private static void handleMarketClick(ExchangeGui gui, ServerPlayer player, int rel) {
		// rel indexes the listings the page was drawn from, so a list that changed since then cannot
		// put another listing under the click; one no longer active is skipped.
		List<MarketListing> active = gui.getShownListings();
		if (rel < 0 || rel >= active.size()
				|| !BankDataService.getInstance().getActiveListings().contains(active.get(rel))) return;
		MarketListing clicked = active.get(rel);

		String playerName = player.getScoreboardName();
		// Ownership matches either the Minecraft name or the account name, ignoring case; a click
		// on an own listing always withdraws it instead of buying it.
		boolean isOwn = playerName.equalsIgnoreCase(clicked.sellerMcName) || playerName.equalsIgnoreCase(clicked.sellerUsername);

		if (isOwn) {
			// R\u00FCckzug des eigenen Angebots: Ware kommt zur\u00FCck in den Cloud-Tresor.
			BankDataService.getInstance().cancelListing(player, clicked);
			playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse-Markt\u00A78] \u00A7eEigenes Angebot zur\u00FCckgezogen! Die Ware liegt nun in deinem Cloud-Tresor."));
			gui.refreshAll();
			return;
		}

		// Fremdes Angebot kaufen
		if (BankDataService.getInstance().buyListing(player, clicked)) {
			// Gekauftes Item stapelweise ins Inventar legen
			net.minecraft.world.item.ItemStack bought = BankDataService.createStackFromListing(clicked);
			// The bought amount is handed out in chunks no larger than the item's max stack size,
			// each copied from the listing stack so its data is kept. Example: 150 with max 64
			// gives 64, 64 and 22.
			int remaining = clicked.amount;
			int max = bought.getMaxStackSize();
			while (remaining > 0) {
				int stack = Math.min(remaining, max);
				player.getInventory().placeItemBackInInventory(bought.copyWithCount(stack));
				remaining -= stack;
			}
			playSound(player, SoundEvents.PLAYER_LEVELUP, 1.0f, 1.2f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse-Markt\u00A78] \u00A7aGekauft: \u00A7f" + clicked.amount + "x " + clicked.itemName
							+ " \u00A7af\u00FCr \u00A7b" + clicked.priceDescription));
			gui.refreshAll();
		} else {
			playSound(player, SoundEvents.VILLAGER_NO, 1.0f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse-Markt\u00A78] \u00A7cKauf fehlgeschlagen! Du ben\u00F6tigst \u00A7e"
							+ clicked.priceDescription + " \u00A7cim Inventar."));
		}
	}

	/** Eigene Inserate des Spielers zurückziehen (Klick in der Inserate-Ansicht). */
	private static void handleMyListingCancelClick(ExchangeGui gui, ServerPlayer player, int rel) {
		// rel indexes only the player's own listings among those the page was drawn from, filtered
		// with the same name rule as the market tab, so it follows the order of the grid shown.
		List<MarketListing> active = gui.getShownListings();
		String name = player.getScoreboardName();
		List<MarketListing> own = new ArrayList<>();
		for (MarketListing l : active) {
			if (name.equalsIgnoreCase(l.sellerMcName) || name.equalsIgnoreCase(l.sellerUsername)) own.add(l);
		}
		if (rel < 0 || rel >= own.size()
				|| !BankDataService.getInstance().getActiveListings().contains(own.get(rel))) return;
		MarketListing clicked = own.get(rel);
		BankDataService.getInstance().cancelListing(player, clicked);
		playSound(player, SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 1.0f);
		player.sendSystemMessage(Component.literal(
				"\u00A78[\u00A76B\u00F6rse-Markt\u00A78] \u00A7eAngebot zur\u00FCckgezogen \u2013 die Ware liegt in deinem Cloud-Tresor."));
		gui.refreshAll();
	}

	// ================================================================
	// MARKTPLATZ: Neues Angebot erstellen
	// ================================================================

	private static void handleCreateOffer(ExchangeGui gui, ServerPlayer player) {
		ItemStack staged = gui.getContainer().getItem(37);
		if (staged.isEmpty()) {
			playSound(player, SoundEvents.VILLAGER_NO, 1.0f, 1.0f);
			player.sendSystemMessage(Component.literal(
					"\u00A78[\u00A76B\u00F6rse-Markt\u00A78] \u00A7cLege zuerst Ware in Slot 37 links!"));
			return;
		}

		// Item aus dem Verkaufs-Slot entnehmen
		ItemStack forSale = staged.copy();
		// The slot is cleared before the listing is created and the menu change is broadcast right
		// away; the listing works only from the copy, so the staged goods are not left in the slot
		// while they are also listed.
		gui.getContainer().setItem(37, ItemStack.EMPTY);
		// Slot 37 ist bereits geleert; das Listing nutzt nur noch die Kopie.
		if (gui.getMenu() != null) gui.getMenu().broadcastChanges();

		// Preis-Auswahl aus Slot 39/40/41 auslesen
		Item priceItem = gui.getSelectedPriceItem();
		int priceAmount = gui.getPriceAmount();

		// Inserat erstellen
		BankDataService.getInstance().createListing(player, forSale, priceItem, priceAmount);
		playSound(player, SoundEvents.ANVIL_USE, 0.8f, 1.1f);
		player.sendSystemMessage(Component.literal(
				"\u00A78[\u00A76B\u00F6rse-Markt\u00A78] \u00A7aAngebot eingestellt: \u00A7f"
						+ forSale.getCount() + "x " + forSale.getHoverName().getString()
						+ " \u00A7af\u00FCr \u00A7b" + priceAmount + "x " + new ItemStack(priceItem).getHoverName().getString()));
		// Zur Bestätigung in den Markt-Tab wechseln.
		gui.setTab(ExchangeGui.Tab.MARKT);
	}

	// ================================================================
	// SHARED HELPERS
	// ================================================================

	/** Einheitliche Klartext-Erklärungen für Backend-Verdikte. */
	private static void reportTradeError(ServerPlayer player, String verdict, String itemName) {
		// A null verdict is treated as empty and, like any unknown verdict, falls to the generic
		// message.
		String msg = switch (verdict == null ? "" : verdict) {
			case "busy" ->
					"\u00A7eDeine letzte Order wird noch verarbeitet \u2013 einen Moment bitte.";
			case "cooldown" ->
					"\u00A7eHandelsschutz: bitte einen Moment warten.";
			case "empty" ->
					"\u00A7cLege zuerst Ware in Slot 37.";
			case "not_sellable" ->
					"\u00A7c" + itemName + " \u00A7ckauft die B\u00F6rse nicht an (nur Rohstoffe/Bl\u00F6cke ohne Verzauberung oder Namen).";
			case "daily_limit" ->
					"\u00A7cTageslimit dieser Warengruppe erreicht (rollierend 24 h).";
			case "daily_credit_limit" ->
					"\u00A7cVerdienstgrenze erreicht \u2013 heute keine weiteren BC.";
			case "out_of_stock" ->
					"\u00A7cDieser Artikel ist ausverkauft.";
			case "market_full" ->
					"\u00A7cLager voll: die B\u00F6rse nimmt dieses Material gerade nicht an.";
			case "no_space" ->
					"\u00A7cKein Platz im Inventar \u2013 schaffe zuerst Raum.";
			case "insufficient_funds" ->
					"\u00A7cZu wenig Credits f\u00FCr diesen Kauf.";
			case "not_buyable" ->
					"\u00A7cDieser Artikel steht nicht im B\u00F6rsen-Katalog.";
			case "offline" ->
					"\u00A7cDie B\u00F6rse ist gerade nicht erreichbar. Versuche es sp\u00E4ter erneut.";
			default -> "\u00A7cAktion nicht m\u00F6glich.";
		};
		playSound(player, SoundEvents.VILLAGER_NO, 0.8f, 1.0f);
		player.sendSystemMessage(Component.literal("\u00A78[\u00A76B\u00F6rse\u00A78] " + msg));
	}

	/** Web-Terminal per klickbarer Chat-Zeile öffnen. */
	private static void openWebTerminal(ServerPlayer player) {
		playSound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 1.4f);

		ExchangeDataService svc = ExchangeDataService.getInstance();

		Style linkStyle = Style.EMPTY
				.withClickEvent(new ClickEvent.OpenUrl(
						URI.create("https://play.trade-portal.example/market?mode=exchange")))
				.withHoverEvent(new HoverEvent.ShowText(
						Component.literal("\u00A7eB\u00F6rsenkurse und Konto im Browser \u00F6ffnen")));

		player.sendSystemMessage(Component.literal("\n\u00A78\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557\n")
				.append(Component.literal("   \uD83C\uDFDB \u00A76\u00A7lBENCRAFT B\u00D6RSE \u00A78\u2022 \u00A7a\u00A7l"
						+ (svc.isBackendOnline() ? "ONLINE-SYNC" : "OFFLINE") + "\n"))
				.append(Component.literal("   \u00A77Meta-W\u00E4hrung: \u00A7b"
						+ ExchangeDataService.getInstance().walletLine(player.getScoreboardName()) + "\n"))
				.append(Component.literal("\u00A78\u255A\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255D\n\n"))
				.append(Component.literal("   ")
						.append(Component.literal("\u00A7b\u00A7l[ \uD83C\uDF10 WEB-TERMINAL IM BROWSER \u00D6FFNEN ]\n")
								.withStyle(linkStyle)))
				.append(Component.literal("   \u00A78(B\u00F6rsenkurse, Kaufkatalog, Konto & Historie)\n"))
				.append(Component.literal("\u00A78\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n")));
	}

	private static void playSound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		// A null player argument makes the sound play for everyone nearby, including the clicking
		// player, at the player's position.
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
	}
}
