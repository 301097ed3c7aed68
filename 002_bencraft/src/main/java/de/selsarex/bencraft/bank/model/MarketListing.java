package de.selsarex.bencraft.bank.model;

import net.minecraft.world.item.ItemStack;

/**
 * Ein Handelsangebot auf dem Markt.
 */
public class MarketListing {

    /**
     * Plain fields with non-null defaults, so a listing built with the no-arg constructor and
     * filled field by field never holds null strings.
     */
    public long id;
    public String sellerUsername = "";
    public String sellerMcName = "";
    public String item = "";              // Item ID, z. B. "minecraft:diamond"
    public String itemName = "";          // Sichtbarer Name
    public int amount = 1;                // Wie viel verkauft wird
    public String priceItem = "minecraft:diamond";   // Was der Verkäufer will
    public String priceItemName = "Diamant";
    public int priceAmount = 1;           // Wie viel kostet es
    public String priceDescription = "1x Diamant";   // z. B. "1x Diamant"
    public String category = "misc";
    public String status = "active";
    public String createdAt = "";
    public String buyerUsername = "";
    public String completedAt = "";
    public String customDataJson = "";    // Vollständige Custom-Daten für Varianten

    /** Vollständiges ItemStack-Objekt (nicht gespeichert, nur zur Laufzeit) */
    public transient ItemStack cachedStack;

    public MarketListing() {}

    public MarketListing(long id, String sellerUsername, String sellerMcName,
            String item, String itemName, int amount,
            String priceItem, String priceItemName, int priceAmount,
            String category) {
        this.id = id;
        this.sellerUsername = sellerUsername;
        this.sellerMcName = sellerMcName;
        this.item = item;
        this.itemName = itemName;
        this.amount = amount;
        this.priceItem = priceItem;
        this.priceItemName = priceItemName;
        this.priceAmount = priceAmount;
        // Derived once here and not kept in sync: setting priceAmount or priceItemName later
        // leaves the old text, e.g. 3 and "Diamant" give "3x Diamant".
        this.priceDescription = priceAmount + "x " + priceItemName;
        this.category = category;
        // A new listing always starts as "active", whatever the caller intends.
        this.status = "active";
    }
}
