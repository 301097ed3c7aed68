/*
 * Keeps chunks loaded around registered dogs whose owners are online (or around all dogs when
 * TEST_IMMER_AN is set), up to twelve dogs per run. Each call of pflege works out, per dog, a main
 * area around its chunk, an optional target area (next patrol point or guard post), a bed area and
 * a chain of single chunks towards the calling owner or the target, then reconciles these with the
 * tickets it set before. The tickets already placed are remembered in the static maps HAUPTPOS,
 * ZIELPOS, BETTPOS and KETTE, and QUELLE holds the chunk cache each dog's areas went into, so that
 * areas can be removed from the world they were set in after the dog moves to another world.
 * Separately, each active dog's own chunk is force-loaded through its level, recorded in ZWANG,
 * ZWANG_WELT and a file, and the first run releases everything that file lists. Counters from each
 * run feed lage() and the console messages, and no method here synchronizes on the shared static
 * maps.
 */
package de.selsarex.bencraft.dogs.service;

import de.selsarex.bencraft.dogs.model.DogEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

/**
 * Hält die Bereiche um eingetragene Hunde geladen: Hauptbereich, Zielbereich, Bettbereich und
 * Kette, dazu eine angepinnte Zelle je Hund.
 */
public final class DogTickets {

    /** Der Ticket-Typ aller Bereiche der Hundewache. */
    private static final TicketType HUND =
            new TicketType(0L, 6);

    /** Radius des Hauptbereichs. */
    private static final int RADIUS = 2;

    /** Radius von Ziel- und Bettbereich. */
    private static final int ZIEL_RADIUS = 1;

    /** Höchstzahl der Hunde, die je Lauf wachgehalten werden. */
    private static final int MAX_HUNDE = 12;

    /** Höchstzahl der Zellen einer Kette. */
    private static final int RUF_MAX_ZELLEN = 12;

    /** Abstand in Blöcken, ab dem ein gerufener Hund als angekommen gilt. */
    private static final double RUF_ANGEKOMMEN = 12.0;

    /** Hält Hunde auch ohne anwesenden Besitzer wach. */
    static boolean TEST_IMMER_AN = false;

    /** Zelle des Hauptbereichs je Hund. */
    private static final Map<String, ChunkPos> HAUPTPOS = new HashMap<>();

    /** Zielzelle (Post oder nächster Patrouillenpunkt) je Hund. */
    private static final Map<String, ChunkPos> ZIELPOS = new HashMap<>();

    /** Bettzelle je Hund. */
    private static final Map<String, ChunkPos> BETTPOS = new HashMap<>();

    /** Kettenzellen je Hund, getrennt vom Hauptbereich. */
    private static final Map<String, List<ChunkPos>> KETTE =
            new HashMap<>();

    /** Chunk-Quelle, in der die Bereiche des Hundes gesetzt sind. */
    private static final Map<String, ServerChunkCache> QUELLE = new HashMap<>();

    /**
     * Per-run counters copied from pflege's locals at the end of each run; lage() reads them for
     * its report.
     */
    private static int letzteOhneWelt;
    private static int letzteWeltFehlt;
    private static int letzteBesitzerWeg;
    private static int letzteUeberGrenze;
    private static int letzteOhneQuelle;
    private static int letzteErneuert;
    /**
     * Not reset at the start of a run, so a report printed mid-run shows the previous run's
     * target-area count.
     */
    private static int letzteZielAktiv;
    /**
     * Starts at -1 so that the first run always prints, since the active count is never negative.
     */
    private static int letzteGemeldeteZahl = -1;
    /**
     * Counts consecutive runs with an unchanged state; the summary line is printed again when it
     * reaches 300.
     */
    private static int meldungsZaehler;
    /**
     * "?" never matches a state string of the form "registered/wanted/active", so the first run
     * always prints.
     */
    private static String letzterZustand = "?";

    /**
     * All state and methods are static; no instances are made.
     */
    private DogTickets() {}

    /** Anzahl der Hunde mit aktivem Hauptbereich. */
    public static int anzahl() {
        return HAUPTPOS.size();
    }

    /** Kurzbericht über den letzten Lauf. */
    public static String lage() {
        // Only the non-zero counters are added. For example, three dogs with two of three pinned
        // chunks ticking and one owner offline gives "3 Hunde, davon 2/3 Zellen tickend, 1
        // Besitzer offline".
        return HAUPTPOS.size() + " Hunde"
                + (ZWANG.isEmpty() ? ""
                        : ", davon " + zwangTickend() + "/" + ZWANG.size()
                                + " Zellen tickend")
                + (letzteOhneWelt > 0 ? ", " + letzteOhneWelt + " ohne Weltangabe" : "")
                + (letzteWeltFehlt > 0 ? ", " + letzteWeltFehlt + " Welt nicht gefunden" : "")
                + (letzteBesitzerWeg > 0
                        ? ", " + letzteBesitzerWeg + " Besitzer offline" : "")
                + (letzteUeberGrenze > 0
                        ? ", " + letzteUeberGrenze + " über der Grenze" : "")
                + (letzteOhneQuelle > 0
                        ? ", " + letzteOhneQuelle + " ohne Zellquelle" : "")
                + (letzteErneuert > 0 ? ", " + letzteErneuert + " nachgesetzt" : "")
                + (letzteZielAktiv > 0 ? ", " + letzteZielAktiv + " Zielzellen" : "");
    }

    /** Summe aller Kettenzellen. */
    public static int kettenZellen() {
        // Each chain entry is one chunk ticketed with radius 0, so this sum is the number of chain
        // chunks held.
        int summe = 0;
        for (List<ChunkPos> kette : KETTE.values()) {
            summe += kette.size();
        }
        return summe;
    }

    // =====================================================================================
    // ==== Die angepinnten Chunks ============================================================
    // =====================================================================================
    //
    // Angepinnte Chunks überdauern einen Neustart. Deshalb werden sie in einer Datei vermerkt
    // und beim ersten Lauf nach dem Start alle wieder gelöst.

    /** Angepinnte Zelle je Hund. */
    private static final Map<String, ChunkPos> ZWANG = new HashMap<>();

    /** Die Welt der angepinnten Zelle je Hund. */
    private static final Map<String, String> ZWANG_WELT = new HashMap<>();

    /**
     * This is a relative path, so the file is resolved against the server's working directory.
     */
    private static final File ZWANG_DATEI =
            new File("config", "bencraft_dogs_zwang.json");

    /**
     * Set on the first call of zwangAufraeumen and never cleared, so the file cleanup runs once
     * for as long as this class stays loaded.
     */
    private static boolean zwangGeprueft;

    /** Zuletzt gesehener Server, für den Bericht in {@link #lage()}. */
    private static MinecraftServer letzterServer;

    /** Pinnt die Zelle des Hundes an und löst eine vorher angepinnte Zelle. */
    private static void zwang(MinecraftServer server, String uuid,
            ServerLevel level, ChunkPos zelle) {
        // The world is stored by name, so the pin can later be found and removed through
        // DogManager.levelByName.
        String dimId = level.dimension().identifier().toString();
        ChunkPos alt = ZWANG.get(uuid);
        // Same chunk in the same world: nothing to change, which also avoids rewriting the file on
        // every run while the dog stands still.
        if (alt != null && alt.equals(zelle) && dimId.equals(ZWANG_WELT.get(uuid))) {
            return;
        }
        // Release the old cell before pinning the new one, otherwise a dog that moves would leave
        // a trail of pinned chunks behind; a cell another dog still holds stays pinned.
        if (alt != null && !zwangGeteilt(uuid, alt, ZWANG_WELT.get(uuid))) {
            // If the old world can no longer be found by name, its chunk is not unforced here, but
            // the new pin below replaces the record.
            ServerLevel altLevel = DogManager.levelByName(server, ZWANG_WELT.get(uuid));
            if (altLevel != null) {
                altLevel.setChunkForced(alt.x(), alt.z(), false);
            }
        }
        // Forcing happens through the level, separately from the HUND tickets, and the file is
        // rewritten after every change so that a restart can find the pin.
        level.setChunkForced(zelle.x(), zelle.z(), true);
        ZWANG.put(uuid, zelle);
        ZWANG_WELT.put(uuid, dimId);
        zwangSpeichern();
    }

    /** Löst die angepinnte Zelle des Hundes, falls es eine gibt. */
    private static void zwangLoesen(MinecraftServer server, String uuid) {
        // The entries are removed before the shared check. If the dog has no pin or no world name,
        // nothing is unforced and the file is not rewritten.
        ChunkPos alt = ZWANG.remove(uuid);
        String dim = ZWANG_WELT.remove(uuid);
        if (alt != null && dim != null) {
            ServerLevel altLevel = DogManager.levelByName(server, dim);
            // A missing world or another dog holding the same chunk leaves the chunk forced; only
            // the record for this dog is dropped.
            if (altLevel != null && !zwangGeteilt(uuid, alt, dim)) {
                altLevel.setChunkForced(alt.x(), alt.z(), false);
            }
            zwangSpeichern();
        }
    }

    /** Ob ein anderer Hund dieselbe Zelle in derselben Welt angepinnt hat. */
    private static boolean zwangGeteilt(String uuid, ChunkPos zelle, String dim) {
        // Linear scan over all pins. The world names are compared with Objects.equals, so two
        // entries with no world name count as the same world.
        for (Map.Entry<String, ChunkPos> e : ZWANG.entrySet()) {
            if (!e.getKey().equals(uuid) && e.getValue().equals(zelle)
                    && java.util.Objects.equals(dim, ZWANG_WELT.get(e.getKey()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every pin as a quoted "world:x,z" string inside a "zellen" array; for example, chunk
     * (3,-2) in "minecraft:overworld" becomes "minecraft:overworld:3,-2". Entries without a world
     * name are left out.
     */
    private static void zwangSpeichern() {
        try {
            StringBuilder s = new StringBuilder("{\n \"zellen\": [");
            boolean erster = true;
            for (Map.Entry<String, ChunkPos> e : ZWANG.entrySet()) {
                String dim = ZWANG_WELT.get(e.getKey());
                if (dim == null) {
                    continue;
                }
                s.append(erster ? "\n  " : ",\n  ")
                        .append('"').append(dim).append(':').append(e.getValue().x())
                        .append(',').append(e.getValue().z()).append('"');
                erster = false;
            }
            // With no entries written, the array closes directly as [], giving {"zellen": []}.
            s.append(erster ? "]\n}\n" : "\n ]\n}\n");
            File verzeichnis = ZWANG_DATEI.getParentFile();
            if (verzeichnis != null) {
                verzeichnis.mkdirs();
            }
            try (java.io.Writer w =
                    new java.io.OutputStreamWriter(new FileOutputStream(ZWANG_DATEI),
                            java.nio.charset.StandardCharsets.UTF_8)) {
                w.write(s.toString());
            }
        } catch (Exception ignoriert) {
        }
    }

    /** Löst beim ersten Aufruf alle Zellen, die laut Datei noch angepinnt sind. */
    private static void zwangAufraeumen(MinecraftServer server) {
        // Only the first call does any work.
        if (zwangGeprueft) {
            return;
        }
        zwangGeprueft = true;
        try {
            if (ZWANG_DATEI.isFile()) {
                String daten = new String(java.nio.file.Files.readAllBytes(
                        ZWANG_DATEI.toPath()), java.nio.charset.StandardCharsets.UTF_8);
                // The world-name part is greedy but must be followed by ":x,z", so
                // "minecraft:overworld:3,-2" splits into "minecraft:overworld", 3 and -2. The
                // quoted word "zellen" has no such tail and does not match.
                java.util.regex.Matcher tr = java.util.regex.Pattern.compile(
                        "\"([a-z0-9_:.]+):(-?\\d+),(-?\\d+)\"").matcher(daten);
                while (tr.find()) {
                    ServerLevel level = DogManager.levelByName(server, tr.group(1));
                    // Lines whose world is not found stay forced; they are not retried, because
                    // the file is rewritten below.
                    if (level != null) {
                        level.setChunkForced(Integer.parseInt(tr.group(2)),
                                Integer.parseInt(tr.group(3)), false);
                    }
                }
            }
        } catch (Exception ignoriert) {
        }
        // The maps and the file are emptied even if reading failed, so later calls never release
        // these chunks again.
        ZWANG.clear();
        ZWANG_WELT.clear();
        zwangSpeichern();
    }

    /** Zählt die angepinnten Zellen, an deren Ecke gerade Entities ticken. */
    private static int zwangTickend() {
        // Before the first pflege there is no server, and every pin counts as not ticking.
        MinecraftServer server = letzterServer;
        int n = 0;
        for (Map.Entry<String, ChunkPos> e : ZWANG.entrySet()) {
            ServerLevel level = server == null ? null
                    : DogManager.levelByName(server, ZWANG_WELT.get(e.getKey()));
            // Only one block is tested: the chunk's minimum corner at height 64. For example,
            // chunk (3,-2) is tested at block (48, 64, -32).
            if (level != null && level.isPositionEntityTicking(
                    new net.minecraft.core.BlockPos(e.getValue().x() << 4, 64,
                            e.getValue().z() << 4))) {
                n++;
            }
        }
        return n;
    }

    // =====================================================================================
    // ==== Der Ablauf ================================================================
    // =====================================================================================

    public static void pflege(MinecraftServer server) {
        // One reconciliation run: wanted cells are collected per dog first, then tickets and pins
        // are brought in line with them step by step.
        if (server == null) {
            return;
        }
        letzterServer = server;
        zwangAufraeumen(server);
        // The owner check looks up players by UUID in this map, so the player list is walked only
        // once per run.
        Map<UUID, ServerPlayer> online = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            online.put(p.getUUID(), p);
        }
        // rufBis is compared with wall-clock milliseconds; a value of 0 means no call is running.
        long now = System.currentTimeMillis();

        // Reset here so that a report printed during this run shows zero for these counters rather
        // than the previous run's values.
        letzteOhneWelt = 0;
        letzteWeltFehlt = 0;
        letzteBesitzerWeg = 0;
        letzteUeberGrenze = 0;
        letzteOhneQuelle = 0;
        letzteErneuert = 0;
        // LinkedHashMap keeps the order of DogStore.all(), so the first twelve eligible dogs in
        // store order get areas, and the later loops follow the same order.
        Map<String, ChunkPos> gewuenscht = new LinkedHashMap<>();
        Map<String, ChunkPos> zielGewuenscht = new LinkedHashMap<>();
        Map<String, ChunkPos> bettGewuenscht = new LinkedHashMap<>();
        Map<String, List<ChunkPos>> kettenGewuenscht = new LinkedHashMap<>();
        // The budget is taken only by dogs that received a main cell. Once it is used up, every
        // further dog counts as over the limit, even if its owner is offline.
        int budget = MAX_HUNDE;
        int ohneWelt = 0;
        int weltFehlt = 0;
        int besitzerWeg = 0;
        int ueberGrenze = 0;
        int ohneQuelle = 0;
        int erneuert = 0;
        int nachgesetzt = 0;
        for (DogEntry e : DogStore.getInstance().all()) {
            // Entries with no UUID or world are counted before the budget check and never get
            // areas.
            if (e == null || e.uuid == null || e.dim == null) {
                ohneWelt++;
                continue;
            }
            if (budget <= 0) {
                ueberGrenze++;
                continue;
            }
            ServerPlayer owner = besitzerVon(e, online);
            // With the owner offline, no area is wanted, so the loops below release any areas this
            // dog has. An expired call is cleared and the pin is released at once.
            if (owner == null && !TEST_IMMER_AN) {
                besitzerWeg++;
                if (e.rufBis != 0L && e.rufBis <= now) {
                    e.rufBis = 0L;
                }
                zwangLoesen(server, e.uuid);
                continue;
            }
            // For a world that is not found, no cell is wanted. The pin is not released here but
            // in the loop over ZWANG below, because the dog is missing from gewuenscht.
            ServerLevel level = DogManager.levelByName(server, e.dim);
            if (level == null) {
                weltFehlt++;
                continue;
            }
            // The pin is moved right away in this first loop, before any ticket changes.
            ChunkPos zelle = zelleVon(e.x, e.z);
            gewuenscht.put(e.uuid, zelle);
            zwang(server, e.uuid, level, zelle);
            budget--;
            ChunkPos ziel = zielZelle(e);
            if (ziel != null) {
                zielGewuenscht.put(e.uuid, ziel);
            }
            // The bed is used only if it lies in the dog's current world.
            if (e.bett != null && e.bett.sameDim(e.dim)) {
                bettGewuenscht.put(e.uuid, zelleVon(e.bett.x, e.bett.z));
            }
            // Laufender Ruf: Kette zum Besitzer, bis der Hund in dessen Welt nahe genug ist.
            if (owner != null && e.rufBis > now) {
                // The worlds are compared by reference; a call ends when the owner is in another
                // world or within 12 blocks (a squared distance below 144).
                if (level != owner.level()) {
                    e.rufBis = 0L;
                } else if (owner.distanceToSqr(e.x, e.y, e.z) < RUF_ANGEKOMMEN * RUF_ANGEKOMMEN) {
                    e.rufBis = 0L;
                } else {
                    kettenGewuenscht.put(e.uuid, kette(zelle, owner));
                }
            } else if (e.rufBis != 0L && e.rufBis <= now) {
                e.rufBis = 0L;
            }
            // A target chain is built only when no call chain exists. It is empty when the target
            // lies in the dog's own chunk, and then nothing is stored.
            if (ziel != null && !kettenGewuenscht.containsKey(e.uuid)) {
                List<ChunkPos> kette = kette(zelle, ziel);
                if (!kette.isEmpty()) {
                    kettenGewuenscht.put(e.uuid, kette);
                }
            }
        }

        // Bereiche eines Hundes, der die Welt gewechselt hat oder nicht mehr im Register steht,
        // in der Welt lösen, in der sie gesetzt wurden; danach gelten sie als neu.
        for (Iterator<Map.Entry<String, ServerChunkCache>> it =
                QUELLE.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, ServerChunkCache> e = it.next();
            // quelle gives null for a dog that is no longer in the store or whose world is
            // missing, and a different cache after a world change. In both cases the dog's areas
            // are released in the old cache.
            if (e.getValue() == quelle(server, e.getKey())) {
                continue;
            }
            loesen(e.getValue(), HAUPTPOS.remove(e.getKey()), RADIUS);
            loesen(e.getValue(), ZIELPOS.remove(e.getKey()), ZIEL_RADIUS);
            loesen(e.getValue(), BETTPOS.remove(e.getKey()), ZIEL_RADIUS);
            List<ChunkPos> kette = KETTE.remove(e.getKey());
            if (kette != null) {
                for (ChunkPos z : kette) {
                    loesen(e.getValue(), z, 0);
                }
            }
            // Because HAUPTPOS and the other maps lost the entry, the loops below set this dog's
            // areas again as new ones in its current world.
            it.remove();
        }

        // Unveränderte Hauptzellen, die dennoch nicht geladen sind, bekommen ihr Ticket erneut.
        for (Map.Entry<String, ChunkPos> e : gewuenscht.entrySet()) {
            ChunkPos ziel = e.getValue();
            // Only unchanged main cells are handled here; moved cells are handled by the next main
            // loop, which then skips these ones because they are equal.
            if (ziel.equals(HAUPTPOS.get(e.getKey()))
                    && !zelleGeladen(server, e.getKey(), ziel)) {
                ServerChunkCache q = quelle(server, e.getKey());
                if (q != null) {
                    // A further ticket is added to the same cell without removing one first.
                    q.addTicketWithRadius(HUND, ziel, RADIUS);
                    nachgesetzt++;
                    HAUPTPOS.remove(e.getKey());
                    HAUPTPOS.put(e.getKey(), ziel);
                }
            }
        }

        {
            // The state string is "registered/wanted/active", for example "5/3/3".
            String zustand = DogStore.getInstance().count() + "/" + gewuenscht.size()
                    + "/" + HAUPTPOS.size();
            // Meldung bei geändertem Zustand, sonst nur alle 300 Läufe.
            if (zustand.equals(letzterZustand) && ++meldungsZaehler < 300) {
            } else {
                meldungsZaehler = 0;
                letzterZustand = zustand;
                System.out.println("[Hundewache] Ticketlauf: "
                        + DogStore.getInstance().count()
                        + " im Register, " + gewuenscht.size() + " gewünscht, "
                        + HAUPTPOS.size() + " aktiv – " + lage());
            }
        }

        // Hauptbereiche an neue Zellen setzen und die alten lösen.
        for (Map.Entry<String, ChunkPos> e : gewuenscht.entrySet()) {
            ChunkPos alt = HAUPTPOS.get(e.getKey());
            // An unchanged main cell is skipped; it was already checked above.
            if (e.getValue().equals(alt)) {
                continue;
            }
            ServerChunkCache q = quelle(server, e.getKey());
            // Without a cache, HAUPTPOS is left as it is, so the move is attempted again on the
            // next run.
            if (q == null) {
                ohneQuelle++;
                continue;
            }
            // The new ticket is added before the old one is removed, so chunks covered by both
            // areas stay ticketed the whole time. Any old cell here lies in the same cache,
            // because the QUELLE loop has already dropped entries from other caches.
            q.addTicketWithRadius(HUND, e.getValue(), RADIUS);
            if (alt != null) {
                q.removeTicketWithRadius(HUND, alt, RADIUS);
            }
            HAUPTPOS.put(e.getKey(), e.getValue());
            // Records which cache holds this dog's tickets, for the world-change check on later
            // runs.
            QUELLE.put(e.getKey(), q);
        }

        // Nicht mehr gewünschte Hauptbereiche samt Kette lösen.
        for (Iterator<Map.Entry<String, ChunkPos>> it =
                HAUPTPOS.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, ChunkPos> e = it.next();
            if (gewuenscht.containsKey(e.getKey())) {
                continue;
            }
            // The ticket is removed through the dog's current cache; with no cache the entry is
            // still dropped from HAUPTPOS.
            ServerChunkCache q = quelle(server, e.getKey());
            if (q != null) {
                q.removeTicketWithRadius(HUND, e.getValue(), RADIUS);
            }
            List<ChunkPos> kette = KETTE.remove(e.getKey());
            if (kette != null && q != null) {
                for (ChunkPos z : kette) {
                    q.removeTicketWithRadius(HUND, z, 0);
                }
            }
            it.remove();
        }
        // The keys are copied because zwangLoesen removes entries from ZWANG; this releases the
        // pin of every dog that did not get a main cell this run.
        for (String uuid : new ArrayList<>(ZWANG.keySet())) {
            if (!gewuenscht.containsKey(uuid)) {
                zwangLoesen(server, uuid);
            }
        }

        // Re-added main tickets are counted together with those from abgleichen into one
        // "nachgesetzt" figure.
        erneuert += nachgesetzt;

        erneuert += abgleichen(server, zielGewuenscht, ZIELPOS, ZIEL_RADIUS);
        erneuert += abgleichen(server, bettGewuenscht, BETTPOS, ZIEL_RADIUS);

        // Geänderte Ketten neu setzen, nicht mehr gewünschte lösen.
        for (Map.Entry<String, List<ChunkPos>> e : kettenGewuenscht.entrySet()) {
            List<ChunkPos> alt = KETTE.get(e.getKey());
            // Lists are compared element by element in order, so the same chunks in a different
            // order count as a changed chain.
            if (alt != null && alt.equals(e.getValue())) {
                continue;
            }
            ServerChunkCache q = quelle(server, e.getKey());
            if (q == null) {
                // Without a cache, the old chain stays recorded and ticketed.
                continue;
            }
            // Unlike the main areas, the old chain is removed before the new one is added, with
            // radius 0 for each chain chunk.
            if (alt != null) {
                for (ChunkPos z : alt) {
                    q.removeTicketWithRadius(HUND, z, 0);
                }
            }
            for (ChunkPos z : e.getValue()) {
                q.addTicketWithRadius(HUND, z, 0);
            }
            KETTE.put(e.getKey(), e.getValue());
        }
        for (Iterator<String> it = KETTE.keySet().iterator(); it.hasNext();) {
            String uuid = it.next();
            if (kettenGewuenscht.containsKey(uuid)) {
                continue;
            }
            ServerChunkCache q = quelle(server, uuid);
            if (q != null) {
                // KETTE.get does not modify the map, so it is safe during this key iteration; only
                // it.remove changes the map.
                for (ChunkPos z : KETTE.get(uuid)) {
                    q.removeTicketWithRadius(HUND, z, 0);
                }
            }
            it.remove();
        }

        letzteOhneWelt = ohneWelt;
        letzteWeltFehlt = weltFehlt;
        letzteBesitzerWeg = besitzerWeg;
        letzteUeberGrenze = ueberGrenze;
        letzteOhneQuelle = ohneQuelle;
        letzteErneuert = erneuert;
        letzteZielAktiv = ZIELPOS.size();
        // Prints only when the number of active main areas changes, and on the first run because
        // of the -1 start value.
        if (HAUPTPOS.size() != letzteGemeldeteZahl) {
            letzteGemeldeteZahl = HAUPTPOS.size();
            System.out.println(
                    "[Hundewache] Bereiche wachgehalten: " + lage());
        }
    }

    /**
     * Gleicht die gewünschten Zellen mit den aktiven ab und setzt bzw. löst die Tickets.
     * Liefert die Zahl der Tickets, die für unveränderte, aber nicht geladene Zellen
     * nachgesetzt wurden.
     */
    private static int abgleichen(MinecraftServer server,
            Map<String, ChunkPos> gewuenscht, Map<String, ChunkPos> aktiv, int radius) {
        // Works like the main-area loops, but the cache is looked up before the equality check and
        // QUELLE is not updated here.
        int erneuert = 0;
        for (Map.Entry<String, ChunkPos> e : gewuenscht.entrySet()) {
            ChunkPos alt = aktiv.get(e.getKey());
            ServerChunkCache q = quelle(server, e.getKey());
            if (q == null) {
                continue;
            }
            if (e.getValue().equals(alt)) {
                // An unchanged cell that is not loaded gets a further ticket, and that ticket is
                // counted.
                if (!zelleGeladen(server, e.getKey(), e.getValue())) {
                    q.addTicketWithRadius(HUND, e.getValue(), radius);
                    erneuert++;
                }
                continue;
            }
            // As with the main areas, the new ticket goes on before the old one comes off.
            q.addTicketWithRadius(HUND, e.getValue(), radius);
            if (alt != null) {
                q.removeTicketWithRadius(HUND, alt, radius);
            }
            aktiv.put(e.getKey(), e.getValue());
        }
        // Entries no longer wanted are removed from the map even when no cache is found to remove
        // the ticket from.
        for (Iterator<Map.Entry<String, ChunkPos>> it = aktiv.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, ChunkPos> e = it.next();
            if (gewuenscht.containsKey(e.getKey())) {
                continue;
            }
            ServerChunkCache q = quelle(server, e.getKey());
            if (q != null) {
                q.removeTicketWithRadius(HUND, e.getValue(), radius);
            }
            it.remove();
        }
        return erneuert;
    }

    /**
     * Zielzelle des Hundes: nächster Patrouillenpunkt oder Post, sofern in derselben Welt;
     * sonst {@code null}.
     */
    private static ChunkPos zielZelle(DogEntry e) {
        // In patrol mode there is no fallback to the post: a route point in another world, or no
        // route point at all, gives null.
        if ("patrol".equals(e.mode) && e.hasPatrol()) {
            DogEntry.Point p = e.nextRoutePoint();
            if (p != null && p.sameDim(e.dim)) {
                return zelleVon(p.x, p.z);
            }
            return null;
        }
        // Guard mode uses the post only when it lies in the dog's current world.
        if ("guard".equals(e.mode) && e.post != null && e.post.sameDim(e.dim)) {
            return zelleVon(e.post.x, e.post.z);
        }
        return null;
    }

    private static ChunkPos zelleVon(double x, double z) {
        // The value is floored before the cast and shifted arithmetically, so negative coordinates
        // map correctly. For example, x = -0.5 becomes -1 and then chunk -1, and x = 47.9 becomes
        // 47 and then chunk 2.
        return new ChunkPos((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    /** Ob die Zelle in der Welt des Hundes geladen ist; ohne Hund oder Welt gilt sie als geladen. */
    private static boolean zelleGeladen(MinecraftServer server, String uuid, ChunkPos zelle) {
        // A missing dog or world counts as loaded, so no ticket is re-added for it.
        DogEntry e = DogStore.getInstance().byUuid(uuid);
        if (e == null) {
            return true;
        }
        ServerLevel level = DogManager.levelByName(server, e.dim);
        if (level == null) {
            return true;
        }
        // This checks the world the dog stands in now, not the cache recorded in QUELLE.
        return level.getChunkSource().hasChunk(zelle.x(), zelle.z());
    }

    /** Kette von der Zelle des Hundes in Richtung der Zelle des Spielers. */
    private static List<ChunkPos> kette(ChunkPos von, ServerPlayer ziel) {
        // The player's chunk is computed with the same floor-and-shift rule as zelleVon.
        return kette(von, new ChunkPos((int) Math.floor(ziel.getX()) >> 4,
                (int) Math.floor(ziel.getZ()) >> 4));
    }

    /**
     * Zellen auf der Linie von {@code von} nach {@code nach}, ohne die Startzelle; nur die
     * ersten {@link #RUF_MAX_ZELLEN} Schritte.
     */
    private static List<ChunkPos> kette(ChunkPos von, ChunkPos nach) {
        List<ChunkPos> kette = new ArrayList<>();
        int dx = nach.x() - von.x();
        int dz = nach.z() - von.z();
        // The number of steps is the larger axis distance; if both cells are the same there are no
        // steps, and an empty list comes back.
        int schritte = Math.max(Math.abs(dx), Math.abs(dz));
        if (schritte <= 0) {
            return kette;
        }
        // Long lines are cut off after 12 cells, so the chain reaches only part of the way towards
        // a distant target.
        int anzahl = Math.min(RUF_MAX_ZELLEN, schritte);
        for (int i = 1; i <= anzahl; i++) {
            // Each step rounds the proportional offset. For example, from (0,0) to (5,2) this
            // gives (1,0), (2,1), (3,1), (4,2), (5,2).
            int x = von.x() + (int) Math.round((double) dx * i / schritte);
            int z = von.z() + (int) Math.round((double) dz * i / schritte);
            ChunkPos pos = new ChunkPos(x, z);
            // The longer axis moves by exactly one cell per step, so no repeats arise; the
            // contains check keeps the list free of duplicates in any case.
            if (!kette.contains(pos)) {
                kette.add(pos);
            }
        }
        return kette;
    }

    /** Löst den Bereich um die Zelle, falls es eine gibt. */
    private static void loesen(ServerChunkCache q, ChunkPos zelle, int radius) {
        // A dog may have no target or bed cell, so a null cell is skipped.
        if (zelle != null) {
            q.removeTicketWithRadius(HUND, zelle, radius);
        }
    }

    /** Chunk-Quelle der Welt, in der der Hund steht, oder {@code null}. */
    private static ServerChunkCache quelle(MinecraftServer server, String uuid) {
        // The cache comes from the world the store lists for the dog now, so a world change yields
        // a different cache than the one in QUELLE.
        DogEntry e = DogStore.getInstance().byUuid(uuid);
        if (e == null) {
            return null;
        }
        ServerLevel level = DogManager.levelByName(server, e.dim);
        return level == null ? null : level.getChunkSource();
    }

    private static ServerPlayer besitzerVon(DogEntry e, Map<UUID, ServerPlayer> online) {
        if (e.owner == null) {
            return null;
        }
        try {
            // A stored owner string that is not a valid UUID throws, and the dog is then treated
            // as having its owner offline.
            return online.get(UUID.fromString(e.owner));
        } catch (Exception ignoriert) {
            return null;
        }
    }
}
