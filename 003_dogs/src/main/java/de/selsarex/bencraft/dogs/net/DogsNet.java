package de.selsarex.bencraft.dogs.net;

import de.selsarex.bencraft.dogs.DogsMod;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.service.DogManager;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;

/**
 * Client ↔ Server-Synchronisation der Hundewache-Overlay-UI.
 *
 * <p>Der Server merkt sich pro Spieler, ob die Hundewache-UI offen ist und
 * welcher Hund ausgewählt ist; gerendert wird auf dem Client. Alle Zugriffe
 * auf {@link DogManager} landen im <em>Server</em>-Thread.
 */
public final class DogsNet {

    private DogsNet() {
    }

    /** Spieler mit offener Overlay-UI → für sie schicken wir Updates. */
    private static final Set<UUID> UI_OPEN = ConcurrentHashMap.newKeySet();

    /** Spieler → zuletzt gewählte Hunde-UUID im Hauptfenster. */
    private static final Map<UUID, String> SELECTED = new ConcurrentHashMap<>();

    /** Periodischer Zustands-Push alle 2 Sekunden. */
    private static final int PUSH_INTERVAL_TICKS = 40;
    /**
     * Only touched from tickPush; it counts ticks up to PUSH_INTERVAL_TICKS and resets to 0, so
     * the push fires every 40th tick while any UI is open.
     */
    private static int tickCounter = 0;

    // ── Registrierung ──────────────────────────────────────────

    /** Muss VOR jeder Spieler-Verbindung aufgerufen werden (Server-Init). */
    public static void registerPayloads() {
        // Both directions must be registered before a player connects, otherwise canSend returns
        // false and the receiver never fires.
        PayloadTypeRegistry.clientboundPlay().register(DogsUiPayload.TYPE, DogsUiPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DogsActionPayload.TYPE, DogsActionPayload.CODEC);
    }

    public static void registerServerHandlers() {
        ServerPlayNetworking.registerGlobalReceiver(DogsActionPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // Verarbeitung im Server-Thread.
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            // The network callback does not run on the server thread; handle touches DogManager
            // and the entity world, so it is deferred with execute.
            server.execute(() -> handle(player, payload));
        });
    }

    // ── offene UIs / Auswahl ───────────────────────────────────

    /** Kann der Spieler überhaupt Overlay-UI-Pakete empfangen (Client hat Mod)? */
    public static boolean clientSupportsUi(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        try {
            // canSend is true only if the client announced the dogs_ui channel; any failure counts
            // as no support, so nothing is sent.
            return ServerPlayNetworking.canSend(player, DogsUiPayload.TYPE);
        } catch (Exception e) {
            return false;
        }
    }

    public static void markOpen(ServerPlayer player) {
        if (player != null) {
            UI_OPEN.add(player.getUUID());
        }
    }

    public static void closeUi(ServerPlayer player) {
        if (player != null) {
            UI_OPEN.remove(player.getUUID());
        }
    }

    public static void select(ServerPlayer player, String uuid) {
        if (player != null && uuid != null) {
            // A null id leaves the old selection in place rather than clearing it.
            SELECTED.put(player.getUUID(), uuid);
        }
    }

    public static String selected(ServerPlayer player) {
        return player == null ? null : SELECTED.get(player.getUUID());
    }

    // ── Zustands-Versand ───────────────────────────────────

    /**
     * Sendet den aktuellen Zustand an einen Spieler (öffnet bei {@code open=true}
     * das Overlay). Ohne Client-Support wird nichts gesendet.
     */
    public static void sendUiState(ServerPlayer player, String msg, String kind, boolean open) {
        if (!clientSupportsUi(player)) {
            return;
        }
        try {
            String json = DogsUiState.build(player, msg, kind);
            ServerPlayNetworking.send(player, new DogsUiPayload(json, open));
        } catch (Exception e) {
            System.err.println("[BencraftDogs] Zustand konnte nicht gesendet werden: " + e.getMessage());
        }
    }

    /** Aktualisiert das offene Overlay eines Besitzers nach seiner Aktion. */
    public static void push(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (!UI_OPEN.contains(player.getUUID())) {
            return; // Fenster ist gar nicht offen → nichts zu tun
        }
        // null message and kind become empty strings in the JSON; open=false updates an already
        // open overlay without reopening it.
        sendUiState(player, null, null, false);
    }

    /**
     * Schickt jedem Spieler, der gerade das Overlay offen hat, den aktuellen
     * Zustand.
     */
    public static void pushToOpenUis(net.minecraft.server.MinecraftServer server) {
        // Checked outside the server thread as a cheap early exit; the set is concurrent, so
        // reading it here is allowed.
        if (server == null || UI_OPEN.isEmpty()) {
            return;
        }
        // Im Server-Thread ausführen.
        server.execute(() -> {
            // Removing from the concurrent key set while iterating is allowed and does not throw.
            for (java.util.UUID id : UI_OPEN) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p != null && p.isAlive() && clientSupportsUi(p)) {
                    sendUiState(p, null, null, false);
                } else {
                    // Spieler weg oder Mod deinstalliert → Tabelle aufräumen
                    UI_OPEN.remove(id);
                }
            }
        });
    }

    /** Pro Server-Tick aufzurufen: alle 2 s ein Push für offene UIs. */
    public static void tickPush(net.minecraft.server.MinecraftServer server) {
        if (UI_OPEN.isEmpty()) {
            return;
        }
        // Pre-increment: with an interval of 40 the 40th call pushes, i.e. every 2 s at 20 ticks
        // per second; the counter pauses while no UI is open.
        if (++tickCounter < PUSH_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        pushToOpenUis(server);
    }

    // ── Server-Empfang ─────────────────────────────────────

    private static void handle(ServerPlayer player, DogsActionPayload payload) {
        // Payload fields arrive as "" rather than null, but this also covers payloads built
        // locally with null.
        String action = payload.action() == null ? "" : payload.action();
        String value = payload.value() == null ? "" : payload.value();

        // Guard: keine Aktion, wenn der Spieler keinen Server-Kontext hat
        if (player.level().getServer() == null) {
            return;
        }

        // ── spieler-bezogene Aktionen (kein eigener Hund nötig) ──
        switch (action) {
            case "close" -> {
                closeUi(player);
                return;
            }
            case "recall" -> {
                DogManager.whistle(player, null);
                return;
            }
            case "register-near" -> {
                Wolf nearest = DogManager.findOwnWolf(player, 12);
                if (nearest == null) {
                    DogManager.msg(player, "§cKein eigener, gezähmter Wolf in der Nähe (12 Blöcke).");
                } else {
                    DogManager.registerWolf(player, nearest);
                }
                // Push even on failure so the overlay picks up the chat message and current list.
                push(player);
                return;
            }
            case "select" -> {
                select(player, payload.id());
                push(player);
                return;
            }
            default -> {
                // → braucht einen Ziel-Hund, über die UUID aus dem Paket
            }
        }

        // An empty id falls back to the stored selection; foreign dogs resolve to null unless the
        // player may administer.
        DogEntry dog = resolveTarget(player, payload.id());
        if (dog == null) {
            DogManager.msg(player, "§cKein Hund ausgewählt.");
            push(player);
            return;
        }

        // Bewusst auf INFO: So sieht man jeden Klick (und den Wert) im Server-Log
        // und damit sofort, ob der Klick überhaupt ankam.
        DogsMod.LOG.info("[Hundewache] {} klickt {} (Hund {}, Wert '{}')",
                player.getScoreboardName(), action, dog.displayName(), value);

        switch (action) {
            case "mode" -> DogManager.setMode(player, dog, value);
            case "bett" -> {
                // Der Spieler soll keine Bettposition tippen müssen: Es wird das
                // nächste Hundekörbchen in der Nähe von Besitzer und Hund genommen.
                DogEntry.Point koerbchen = DogManager.naechstesKoerbchen(player, dog, 16);
                if (koerbchen == null) {
                    DogManager.msg(player, "§cKein Hundekörbchen in der Nähe (16 Blöcke um dich und um "
                            + dog.displayName() + "). Stell eines hin oder setz es mit §7/hunde koerbchen "
                            + dog.displayName() + " <x> <y> <z>§c.");
                } else {
                    DogManager.setBett(player, dog, koerbchen);
                }
            }
            case "bett-weg" -> DogManager.setBett(player, dog, null);
            case "rename", "umbenennen" -> DogManager.rename(player, dog, value);
            case "route-add" -> DogManager.addRoutePoint(player, dog);
            case "route-remove" -> {
                try {
                    // Non-numeric values only produce a chat message; range checks on the number
                    // are left to DogManager.
                    DogManager.removeRoutePoint(player, dog, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    DogManager.msg(player, "§cUngültige Punktnummer.");
                }
            }
            case "route-clear" -> DogManager.clearRoute(player, dog);
            case "point" -> {
                try {
                    DogManager.setRoutePoint(player, dog, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    DogManager.msg(player, "§cUngültige Punktnummer.");
                }
            }
            case "wesen" -> DogManager.setWesen(player, dog, value);
            case "point-a" -> DogManager.setPatrolPoint(player, dog, true);
            case "point-b" -> DogManager.setPatrolPoint(player, dog, false);
            case "corner" -> {
                // Der Wert nennt die Nummer der Ecke.
                try {
                    DogManager.setCorner(player, dog, Integer.parseInt(value.trim()));
                } catch (NumberFormatException e) {
                    DogManager.msg(player, "§cUngültige Ecke.");
                }
            }
            case "post" -> DogManager.setPost(player, dog);
            case "bereich-weg" -> DogManager.bereichLoeschen(player, dog);
            case "zeigen" -> DogManager.zeigePunkte(player, dog, 60_000L);
            case "contain" -> DogManager.toggleContainAll(player, dog);
            case "unregister" -> DogManager.unregister(player, dog);
            case "wiederbeleben" -> {
                // The revive sends its message and state push itself.
                DogManager.wiederbeleben(player, dog);
                return;
            }
            // Toggles based on the current value on the server, not on a value sent by the client.
            case "buddy" -> DogManager.setBuddy(player, dog, !dog.buddy);
            default -> DogsMod.LOG.warn("[Hundewache] unbekannte Fensteraktion '{}' von {} – ignoriert (hilft, Klicks ohne Wirkung im Log zu finden)",
                    action, player.getScoreboardName());
        }
        // Sent after every other dog action, including unknown ones, so the overlay always shows
        // the new state.
        push(player);
    }

    private static int zahlenwert(String text, int standard) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return standard;
        }
    }

    /** Ziel-Hund aus der UUID; sonst die Auswahl des Spielers. Null wenn verweigert. */
    private static DogEntry resolveTarget(ServerPlayer player, String uuidStr) {
        // A blank id counts as missing and the last selection from the main window is used.
        String id = (uuidStr == null || uuidStr.isBlank()) ? selected(player) : uuidStr;
        if (id == null) {
            return null;
        }
        DogEntry dog = DogManager.store().byUuid(id);
        if (dog == null) {
            return null;
        }
        // Admins may act on any dog; everyone else only on their own.
        if (!DogManager.isOwner(player, dog) && !DogManager.canAdmin(player)) {
            return null;
        }
        return dog;
    }
}
