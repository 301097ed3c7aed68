package de.selsarex.bencraft.bank.model;

import net.minecraft.world.item.ItemStack;

/** Einzelner Gegenstandseintrag im Tresor. */
public class VaultItem {

    public int slot;
    public String id = "";
    public String name = "";
    public int count = 1;
    /**
     * An empty string means no variant data; BankUiState only sends "cmp" when this is non-blank.
     */
    public String components = "";   // Serialisierte ItemStack-Komponenten (fuer Varianten)
    public String addedAt = "";

    /** Vollstaendiges ItemStack-Objekt (nicht gespeichert, nur zur Laufzeit) */
    public transient ItemStack cachedStack;

    public VaultItem() {}

    public VaultItem(int slot, String id, String name, int count) {
        this.slot = slot;
        this.id = id;
        this.name = name;
        this.count = count;
    }
}
