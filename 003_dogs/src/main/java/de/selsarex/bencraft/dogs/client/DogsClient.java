package de.selsarex.bencraft.dogs.client;

import de.selsarex.bencraft.dogs.net.DogsActionPayload;
import de.selsarex.bencraft.dogs.net.DogsUiPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Client-Einstieg: registriert den UI-Empfänger und hält das Dogs-Menü in Sync. */
public class DogsClient implements ClientModInitializer {

    /**
     * Registers the menu receiver once per client start and clears menu state on every disconnect,
     * so nothing from one server carries over to the next.
     */
    @Override
    public void onInitializeClient() {
        // Server → Menü: Inhalt aktualisieren (und ggf. öffnen).
        ClientPlayNetworking.registerGlobalReceiver(DogsUiPayload.TYPE,
                (payload, context) -> context.client().execute(
                        () -> DogsScreen.update(payload.json(), payload.open())));

        // Without this reset, data from the last connection could show up again in the menu on the
        // next server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> DogsScreen.reset());
    }

    /** Menü → Server: eine Aktion melden. Kann der Server sie nicht empfangen,
     *  passiert schlicht nichts. */
    public static void send(String aktion, String uuid, String wert) {
        try {
            // If the server does not know this payload type, the action is dropped without a
            // message, so a server without the mod does not see unknown packets.
            if (!ClientPlayNetworking.canSend(DogsActionPayload.TYPE)) return;
            // A null id or value is sent as an empty string, so the payload never carries null.
            ClientPlayNetworking.send(new DogsActionPayload(aktion, uuid == null ? "" : uuid,
                    wert == null ? "" : wert));
        } catch (Exception e) {
            // Any send failure is only logged, so a click in the menu never takes the client down.
            System.err.println("[Hundewache] Aktion konnte nicht gesendet werden: " + e.getMessage());
        }
    }
}
