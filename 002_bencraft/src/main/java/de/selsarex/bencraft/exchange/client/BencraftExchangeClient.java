/*
 * Wires the client side of the exchange and bank UIs. Server payloads carry JSON, which is handed
 * to ExchangeScreen's static update methods on the client thread, and ExchangeScreen.reset runs on
 * every disconnect. The two static helpers send player actions (action name, item, amount) back to
 * the server.
 */
package de.selsarex.bencraft.exchange.client;

import de.selsarex.bencraft.bank.net.BankActionPayload;
import de.selsarex.bencraft.bank.net.BankUiPayload;
import de.selsarex.bencraft.exchange.net.ExchangeActionPayload;
import de.selsarex.bencraft.exchange.net.ExchangeUiPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public class BencraftExchangeClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Network handlers run off the main client thread, so the screen update is queued via
        // execute to touch UI state safely.
        ClientPlayNetworking.registerGlobalReceiver(ExchangeUiPayload.TYPE, (payload, context) ->
            context.client().execute(() -> ExchangeScreen.updateExchange(payload.json(), payload.startTab()))
        );

        ClientPlayNetworking.registerGlobalReceiver(BankUiPayload.TYPE, (payload, context) ->
            context.client().execute(() -> ExchangeScreen.updateBank(payload.json(), payload.open()))
        );

        // Runs on every disconnect, so ExchangeScreen's static data is reset before the next
        // server connection.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> ExchangeScreen.reset());
    }

    public static void sendAction(String action, String item, int amount) {
        try {
            // canSend is false when the server has not registered this payload type, so the action
            // is silently dropped rather than thrown.
            if (ClientPlayNetworking.canSend(ExchangeActionPayload.TYPE)) {
                ClientPlayNetworking.send(new ExchangeActionPayload(action, item, amount));
            }
        } catch (Exception e) {
            // Send failures are only logged to stderr, and the caller gets no signal that the
            // action was lost.
            System.err.println("[BencraftBoerse] Aktion konnte nicht gesendet werden: " + e.getMessage());
        }
    }

    public static void sendBankAction(String action, String item, int amount) {
        try {
            // Same guard as sendAction, but for the bank's payload type.
            if (ClientPlayNetworking.canSend(BankActionPayload.TYPE)) {
                ClientPlayNetworking.send(new BankActionPayload(action, item, amount));
            }
        } catch (Exception e) {
            System.err.println("[BencraftBank] Aktion konnte nicht gesendet werden: " + e.getMessage());
        }
    }
}
