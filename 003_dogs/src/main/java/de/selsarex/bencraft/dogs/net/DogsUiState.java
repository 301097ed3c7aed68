/*
 * Turns what the overlay window shows into one JSON string for a single player. That covers the
 * player's position and dimension, one object per owned dog, the full temperament list with
 * prebuilt info text, and an optional message with its kind. Each dog object holds its state,
 * route, patrol points, zone corners and distance. A null player stands for the console, which
 * gets fixed placeholder coordinates, every stored dog, no selection and no distances.
 * DogsNet.sendUiState calls it and wraps the result into the payload for the client. The selected
 * dog is read back from DogsNet.
 */
package de.selsarex.bencraft.dogs.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.model.DogTemperament;
import de.selsarex.bencraft.dogs.service.DogManager;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.AABB;

/**
 * Baut den vollständigen Zustand des Hundewache-Hauptfensters als JSON,
 * strukturiert für das Overlay.
 */
public final class DogsUiState {

    private DogsUiState() {
    }

    /** Baut den Zustand. {@code player} = null → Konsole (sieht alle Hunde). */
    public static String build(ServerPlayer player, String msg, String kind) {
        JsonObject root = new JsonObject();

        // The console has no position, so it gets zero coordinates and a dash for the dimension.
        JsonObject me = new JsonObject();
        if (player == null) {
            me.addProperty("name", "Konsole");
            me.addProperty("x", 0);
            me.addProperty("y", 0);
            me.addProperty("z", 0);
            me.addProperty("dim", "—");
        } else {
            me.addProperty("name", player.getScoreboardName());
            me.addProperty("x", player.blockPosition().getX());
            me.addProperty("y", player.blockPosition().getY());
            me.addProperty("z", player.blockPosition().getZ());
            me.addProperty("dim", DogManager.shortDim(DogManager.dimOf(player.level())));
        }
        root.add("me", me);

        // The console gets an empty string, so no dog matches. A player with nothing chosen gets
        // null, and the root "selected" field turns that into an empty string.
        String selectedId = player == null ? "" : DogsNet.selected(player);

        JsonArray dogs = new JsonArray();
        List<DogEntry> list = player == null
                ? DogManager.store().all()
                : DogManager.store().ofOwner(player.getUUID());
        for (DogEntry d : list) {
            // A null wolf means the entity could not be resolved. The dog is then sent with
            // loaded=false, an empty fur name and a dash for the distance.
            Wolf w = DogManager.resolve(player == null ? DogManager.server() : DogManager.serverOf(player), d);
            JsonObject o = new JsonObject();
            o.addProperty("id", d.uuid);
            o.addProperty("name", d.displayName());
            o.addProperty("mode", d.mode == null ? "idle" : d.mode);
            o.addProperty("modeLabel", DogManager.modeLabel(d.mode));
            o.addProperty("status", d.status == null ? "—" : d.status);
            // Rounds to one decimal place: 17.46 gives round(174.6) = 175, which becomes 17.5.
            o.addProperty("hp", Math.round(d.hp * 10) / 10.0);
            o.addProperty("maxHp", Math.round(d.maxHp * 10) / 10.0);
            o.addProperty("dim", DogManager.shortDim(d.dim));
            // This is always false for the console, because there is no player level to compare
            // with.
            o.addProperty("sameDim", player != null && DogManager.dimOf(player.level()).equals(d.dim));
            o.addProperty("x", Math.round(d.x));
            o.addProperty("y", Math.round(d.y));
            o.addProperty("z", Math.round(d.z));
            o.addProperty("loaded", w != null);
            o.addProperty("fell", w == null ? "" : fellName(w));
            o.addProperty("selected", d.uuid.equals(selectedId));
            o.addProperty("intruders", d.intruders);
            o.addProperty("containAll", d.containAll);
            o.addProperty("bett", d.bett == null ? "" : DogEntry.format(d.bett));
            o.addProperty("hatBett", d.bett != null);
            o.addProperty("post", d.post == null ? "" : DogEntry.format(d.post));
            // Bewachungsart
            o.addProperty("isGuard", "guard".equals(d.mode));
            o.addProperty("isPatrol", "patrol".equals(d.mode));
            o.addProperty("tot", d.tot);
            o.addProperty("gestorbenText", totText(d));
            o.addProperty("kragenFarbe", kragenFarbe(d));
            o.addProperty("buddy", d.buddy);
            // Der Beistand hat das 1,5-fache der maximalen Hundelebenspunkte (abgerundet).
            o.addProperty("buddyHp", Math.round(Math.floor(DogManager.hundMaxLeben() * DogManager.BUDDY_FAKTOR)));
            // The -1 is a marker for an unknown distance. A real distance is only measured when
            // the wolf is loaded, a player exists and both share the same level.
            double dist = -1;
            if (w != null && player != null && w.level() == player.level()) {
                dist = Math.sqrt(w.distanceToSqr(player));
            }
            // For example, 12.345 blocks is sent as "12.3 m", and the marker is sent as a dash.
            o.addProperty("dist", dist < 0 ? "—" : (Math.round(dist * 10) / 10.0) + " m");

            o.addProperty("wesen", d.wesen().anzeige());
            o.addProperty("wesenId", d.wesen().name());
            o.addProperty("wesenInfo", d.wesen().beschreibung());

            // Patrouillenroute: alle Punkte, nummeriert. Der nächste Punkt
            // (laut patrolIndex) wird markiert.
            JsonArray punkte = new JsonArray();
            List<DogEntry.Point> route = d.route();
            for (int i = 0; i < route.size(); i++) {
                JsonObject p = new JsonObject();
                DogEntry.Point pt = route.get(i);
                p.addProperty("nr", i + 1);
                p.addProperty("pos", DogEntry.format(pt));
                p.addProperty("welt", DogManager.shortDim(pt == null ? null : pt.dim));
                // floorMod wraps the index into range: index 5 with 3 points marks the third
                // point, and -1 with 3 points also marks the third. The max(1, …) guard keeps the
                // modulus from ever being zero.
                p.addProperty("next", Math.floorMod(d.patrolIndex, Math.max(1, route.size())) == i);
                punkte.add(p);
            }
            o.add("route", punkte);
            o.addProperty("routeCount", route.size());
            o.addProperty("routeDim", DogManager.shortDim(d.routeDim()));

            // Patrouillenpunkte A und B.
            o.addProperty("a", DogEntry.format(d.a));
            o.addProperty("b", DogEntry.format(d.b));
            o.addProperty("hasA", d.a != null);
            o.addProperty("hasB", d.b != null);
            o.addProperty("hasPatrol", d.hasPatrol());

            // Bewachungsbereich: 4 Ecken. Eine nicht gesetzte Ecke steht als "—" da.
            JsonArray ecken = new JsonArray();
            // Always four entries are sent. With only two corners stored, the first two are
            // formatted and the last two show a dash. A null corner list gives four dashes.
            for (int i = 1; i <= 4; i++) {
                DogEntry.Point pt = d.corners != null && d.corners.size() >= i ? d.corners.get(i - 1) : null;
                ecken.add(pt == null ? "—" : DogEntry.format(pt));
            }
            o.add("corners", ecken);
            o.addProperty("hasZone", d.hasZone());
            // Ausdehnung des Bereichs in Blöcken (X × Y × Z).
            o.addProperty("zoneSize", zoneSizeOf(d));
            // A dog without its own post gets a text saying the centre of the zone is used.
            o.addProperty("post", d.post == null ? "— (Mitte des Bereichs)" : DogEntry.format(d.post));

            dogs.add(o);
        }
        root.add("dogs", dogs);
        root.addProperty("selected", selectedId == null ? "" : selectedId);

        // Alle Wesen mit vorberechnetem Infotext für die Auswahl.
        JsonArray wesenArr = new JsonArray();
        // Temperaments are listed in enum declaration order. The id is the constant name, which
        // matches the "wesenId" sent for each dog.
        for (DogTemperament w : DogTemperament.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", w.name());
            o.addProperty("name", w.anzeige());
            o.addProperty("kurz", w.kurz());
            // Factors become percentages, so a tempo of 0.85 reads as "85 %". The pause range is
            // given in ticks.
            o.addProperty("info", w.beschreibung() + " " + w.ruheText()
                    + ". Tempo " + Math.round(w.tempo() * 100.0) + " % eines normalen Wolfes, Pause "
                    + w.pauseMin() + "–" + w.pauseMax() + " Ticks, Reaktion +" + w.reaktionsBonus()
                    + ", Verfolgung +" + w.verfolgungsBonus() + ", Folgetempo " + Math.round(w.folge() * 100.0) + " %.");
            wesenArr.add(o);
        }
        root.add("wesen", wesenArr);
        root.addProperty("msg", msg == null ? "" : msg);
        root.addProperty("kind", kind == null ? "" : kind);
        // This counts the dogs listed, which means all stored dogs for the console.
        root.addProperty("count", list.size());
        // Anzahl der Wiederbelebungs-Stufen.
        root.addProperty("wiederbelebungStufen", DogManager.WIEDERBELEBUNG_STUFEN);
        return root.toString();
    }

    /** Die Kragenfarbe als ARGB-Zahl. Ohne oder mit unbekanntem Kragen {@code 0}. */
    private static int kragenFarbe(DogEntry e) {
        if (e.kragen == null || e.kragen.isBlank()) {
            return 0;
        }
        try {
            // valueOf needs the exact constant name, such as RED. Any other text throws and falls
            // back to 0. ORing in 0xFF000000 makes the dye colour fully opaque.
            return 0xFF000000 | DyeColor.valueOf(e.kragen).getTextureDiffuseColor();
        } catch (IllegalArgumentException ignore) {
            return 0;
        }
    }

    /** Der Sterbezeitpunkt als lesbares Datum – oder leer, wenn der Hund lebt
     *  oder kein Zeitpunkt bekannt ist. */
    private static String totText(DogEntry e) {
        // A living dog, or one with a time of death of zero or less, gets an empty text.
        if (!e.tot || e.gestorbenAm <= 0L) {
            return "";
        }
        // The timestamp is formatted in the server's default time zone, not the client's.
        return Instant.ofEpochMilli(e.gestorbenAm)
                .atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm"));
    }

    private static String fellName(Wolf w) {
        if (w == null) {
            return "";
        }
        // Reads the variant component, which can be missing on the entity. Only the path of its
        // registry key is returned, without the namespace, and a holder without a key gives an
        // empty string.
        Holder<?> v = w.get(DataComponents.WOLF_VARIANT);
        if (v == null) {
            return "";
        }
        // Pfad des Varianten-Schlüssels.
        return v.unwrapKey().map(k -> k.identifier().getPath()).orElse("");
    }
    /** Die Ausdehnung der Zone als "X × Y × Z" in Blöcken. */
    private static String zoneSizeOf(DogEntry d) {
        // Without a zone box the size shows a dash.
        AABB z = DogManager.zoneAabb(d);
        if (z == null) return "—";
        // Each extent is max minus min, rounded to whole blocks. For example, minX 10 and maxX
        // 21.4 give 11.
        double breit = z.maxX - z.minX;
        double hoch = z.maxY - z.minY;
        double tief = z.maxZ - z.minZ;
        return Math.round(breit) + " × " + Math.round(hoch) + " × " + Math.round(tief);
    }

}
