package de.selsarex.bencraft.exchange.service;

import de.selsarex.bencraft.bank.model.MarketListing;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.net.MarketActionPayload;

import java.io.File;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Spieler-Marktplatz: kauft oder zieht Angebote über die Listing-Funktionen des BankDataService zurück.
 */
public class MarketDataService {

    private static final MarketDataService INSTANCE = new MarketDataService();

    private File baseFolder;
    private MinecraftServer server;

    public static MarketDataService getInstance() {
        return INSTANCE;
    }

    public void init(File baseFolder) {
        this.baseFolder = baseFolder;
    }

    public void attachServer(MinecraftServer server) {
        this.server = server;
    }

    public void handleAction(ServerPlayer player, MarketActionPayload payload) {
        BankDataService bank = BankDataService.getInstance();
        MarketListing listing = null;
        for (MarketListing l : bank.getActiveListings()) {
            if (String.valueOf(l.id).equals(payload.listingId())) listing = l;
        }
        if (listing == null) {
            player.sendSystemMessage(Component.literal("§8[§6Börse-Markt§8] §cAngebot nicht mehr verfügbar."));
            return;
        }
        switch (payload.action() == null ? "" : payload.action()) {
            case "buy" -> {
                if (!bank.buyListing(player, listing)) {
                    player.sendSystemMessage(Component.literal("§8[§6Börse-Markt§8] §cKauf nicht möglich."));
                    return;
                }
                ItemStack bought = BankDataService.createStackFromListing(listing);
                int remaining = listing.amount;
                while (remaining > 0) {
                    int n = Math.min(remaining, bought.getMaxStackSize());
                    player.getInventory().placeItemBackInInventory(new ItemStack(bought.getItem(), n));
                    remaining -= n;
                }
                player.sendSystemMessage(Component.literal("§8[§6Börse-Markt§8] §aGekauft: §f" + listing.amount + "x " + listing.itemName));
            }
            case "cancel" -> {
                bank.cancelListing(player, listing);
                player.sendSystemMessage(Component.literal("§8[§6Börse-Markt§8] §eAngebot zurückgezogen."));
            }
            default -> {
            }
        }
    }
}
