package de.selsarex.bencraft.shared;

import de.selsarex.bencraft.bank.net.BankNet;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.net.ExchangeNet;
import de.selsarex.bencraft.exchange.net.ExchangeUiPayload;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;

import net.minecraft.server.level.ServerPlayer;

/**
 * The single Bencraft terminal: opens the bank and the exchange UI together
 * over their two payload channels, and closes them together.
 */
public final class UniversalTerminal {

    private UniversalTerminal() {}

    /** Tab indices. */
    public static final int TAB_TRESOR = 0;
    public static final int TAB_KAUFEN = 1;
    public static final int TAB_KONTO  = 2;

    /**
     * Open the universal terminal for {@code p}.
     *
     * @param p    the player
     * @param tab  which tab to open (one of TAB_*)
     * @return {@code true} if the terminal was opened, {@code false} if the player
     *         is null or their client does not support both UI channels.
     */
    public static boolean open(ServerPlayer p, int tab) {
        if (p == null) return false;

        // 1) Both the bank and the exchange channel must be supported by the client.
        if (!BankNet.clientSupportsUi(p) || !ExchangeNet.clientSupportsUi(p)) {
            return false;
        }

        // 2) Kick off fresh state (async).
        BankDataService.getInstance().syncVaultWithBackendAsync(p.getScoreboardName());
        ExchangeDataService.getInstance().refreshAsync(p.getScoreboardName());
        ExchangeDataService.getInstance().auditFullCatalog();

        // 3) Mark both channels open and send the initial UI state.
        BankNet.markOpen(p);
        ExchangeNet.markOpen(p);
        // For TAB_TRESOR the bank gets true and the exchange gets NO_START_TAB. Any other value,
        // including one outside TAB_*, is passed to the exchange as its start tab, and the bank
        // gets false.
        if (tab == TAB_TRESOR) {
            BankNet.sendUiState(p, null, null, true);
            ExchangeNet.sendUiState(p, null, null, ExchangeUiPayload.NO_START_TAB);
        } else {
            ExchangeNet.sendUiState(p, null, null, tab);
            BankNet.sendUiState(p, null, null, false);
        }
        return true;
    }

    /** Close both channels together. */
    public static void close(ServerPlayer p) {
        // Both channels are closed unconditionally, whether or not open succeeded.
        BankNet.closeUi(p);
        ExchangeNet.closeUi(p);
    }
}
