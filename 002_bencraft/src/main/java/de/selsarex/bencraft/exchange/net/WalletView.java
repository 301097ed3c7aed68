package de.selsarex.bencraft.exchange.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Liest die Wallet aus dem Terminal-Snapshot ({@code own}, {@code bal}, {@code earned}, {@code spent}).
 */
public final class WalletView {

    private WalletView() {
    }

    /** Gehört die Wallet dem Spieler {@code self}? */
    public static boolean isMine(JsonObject wallet, String self) {
        if (wallet == null || self == null || self.isBlank()) return false;
        JsonElement own = wallet.get("own");
        return own != null && own.isJsonPrimitive() && own.getAsString().equalsIgnoreCase(self);
    }

    /** Ein Wert der eigenen Wallet, oder null, solange er unbekannt ist. */
    public static Double value(JsonObject wallet, String self, String key) {
        if (!isMine(wallet, self)) return null;
        JsonElement v = wallet.get(key);
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isNumber()) return null;
        return v.getAsDouble();
    }
}
