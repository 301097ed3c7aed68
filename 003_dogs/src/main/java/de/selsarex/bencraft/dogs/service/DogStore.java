package de.selsarex.bencraft.dogs.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.selsarex.bencraft.dogs.model.DogEntry;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Hunderegister der Hundewache, als JSON im Konfigurationsordner gespeichert. */
public final class DogStore {
    private static final DogStore INSTANCE = new DogStore();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Registrierte Hunde, nach UUID. */
    private final Map<String, DogEntry> entries = new LinkedHashMap<>();

    /** Aufbewahrte Kopien von Hunden, in einer eigenen Datei gespeichert. */
    private final Map<String, DogEntry> gedaechtnis = new LinkedHashMap<>();
    private File gedaechtnisFile;

    private File storeFile;
    private boolean dirty = false;

    private DogStore() {}
    public static DogStore getInstance() { return INSTANCE; }

    public synchronized void init(File configDir) {
        if (!configDir.exists()) configDir.mkdirs();
        this.storeFile = new File(configDir, "bencraft_dogs.json");
        this.entries.clear();

        if (storeFile.isFile()) {
            try (FileReader reader = new FileReader(storeFile)) {
                Map<String, DogEntry> loaded =
                        GSON.fromJson(reader, new TypeToken<Map<String, DogEntry>>(){}.getType());
                if (loaded != null) {
                    for (Map.Entry<String, DogEntry> e : loaded.entrySet()) {
                        DogEntry entry = e.getValue();
                        if (entry == null) continue;
                        // Older or hand-edited files may lack uuid, mode or corners; the map key
                        // fills uuid, and defaults are set so callers need no null checks on these
                        // fields.
                        if (entry.uuid == null) entry.uuid = e.getKey();
                        if (entry.mode == null) entry.mode = "follow";
                        if (entry.corners == null) entry.corners = new ArrayList<>();
                        entries.put(e.getKey(), entry);
                    }
                }
            } catch (Exception ex) {
                System.out.println("[Hundewache] Register konnte nicht gelesen werden: " + ex.getMessage());
                // The unreadable file is kept aside, so the next save does not overwrite the dogs.
                storeFile.renameTo(new File(configDir, "bencraft_dogs.json.defekt"));
            }
        }

        // Das Gedaechtnis wird aus einer eigenen Datei geladen.
        this.gedaechtnisFile = new File(configDir, "bencraft_dogs_gedaechtnis.json");
        this.gedaechtnis.clear();
        if (gedaechtnisFile.isFile()) {
            try (FileReader reader = new FileReader(gedaechtnisFile)) {
                Map<String, DogEntry> loaded =
                        GSON.fromJson(reader, new TypeToken<Map<String, DogEntry>>(){}.getType());
                if (loaded != null) {
                    for (Map.Entry<String, DogEntry> e : loaded.entrySet()) {
                        // Memory entries get only the uuid default; mode and corners stay as read,
                        // possibly null.
                        if (e.getValue() == null) continue;
                        if (e.getValue().uuid == null) e.getValue().uuid = e.getKey();
                        gedaechtnis.put(e.getKey(), e.getValue());
                    }
                }
            } catch (Exception ex) {
                System.out.println("[Hundewache] Gedächtnis konnte nicht gelesen werden: " + ex.getMessage());
                gedaechtnisFile.renameTo(new File(configDir, "bencraft_dogs_gedaechtnis.json.defekt"));
            }
        }

        System.out.println("[Hundewache] Hunderegister geladen – " + entries.size() + " Hunde, "
                + gedaechtnis.size() + " gemerkt.");
    }

    public synchronized void save() {
        if (storeFile == null) return;
        try (FileWriter writer = new FileWriter(storeFile)) {
            GSON.toJson(entries, writer);
            if (gedaechtnisFile != null) {
                try (FileWriter gw = new FileWriter(gedaechtnisFile)) {
                    GSON.toJson(gedaechtnis, gw);
                }
            }
            // Cleared only after both files are written, so a failure writing the memory file
            // keeps the store dirty and saveIfDirty tries again.
            dirty = false;
        } catch (Exception ex) {
            System.out.println("[Hundewache] Register konnte nicht geschrieben werden: " + ex.getMessage());
        }
    }

    public synchronized void saveIfDirty() { if (dirty) save(); }
    /**
     * Not synchronized; a plain flag write that a concurrent save may clear right after, so a
     * change made during a save can be left unwritten.
     */
    public void markDirty() { dirty = true; }

    public synchronized DogEntry byUuid(String uuid) {
        return uuid == null ? null : entries.get(uuid);
    }

    /** Alle Hunde, deren Besitzer die angegebene UUID hat. */
    public synchronized List<DogEntry> ofOwner(UUID owner) {
        List<DogEntry> list = new ArrayList<>();
        if (owner == null) return list;
        String key = owner.toString();
        for (DogEntry e : entries.values()) {
            if (key.equals(e.owner)) list.add(e);
        }
        return list;
    }

    public synchronized List<DogEntry> all() {
        return new ArrayList<>(entries.values());
    }

    public synchronized int count() { return entries.size(); }


    /** Sucht nur unter den Hunden des Besitzers. */
    public synchronized DogEntry byName(java.util.UUID owner, String name) {
        return ofOwnerByName(owner, name);
    }

    /** Sucht unter allen Hunden; exakter Name vor Praefix. */
    public synchronized DogEntry byNameAny(String name) {
        if (name == null || name.isBlank()) return null;
        String want = name.toLowerCase();
        // Two passes so an exact match always wins over an earlier prefix match: with "Rex" and
        // "Rexi", searching "rex" returns "Rex" whatever the order.
        for (DogEntry e : entries.values()) {
            if (e.displayName().toLowerCase().equals(want)) return e;
        }
        for (DogEntry e : entries.values()) {
            if (e.displayName().toLowerCase().startsWith(want)) return e;
        }
        return null;
    }

    /** Exakter Name vor Praefix, nur unter den eigenen Hunden. */
    public synchronized DogEntry ofOwnerByName(java.util.UUID owner, String name) {
        if (owner == null || name == null || name.isBlank()) return null;
        String want = name.toLowerCase();
        List<DogEntry> mine = ofOwner(owner);
        for (DogEntry e : mine) if (e.displayName().toLowerCase().equals(want)) return e;
        for (DogEntry e : mine) if (e.displayName().toLowerCase().startsWith(want)) return e;
        return null;
    }

    public synchronized boolean isRegistered(String uuid) {
        return uuid != null && entries.containsKey(uuid);
    }

    /** Nur exakter Name (getrimmt, ohne Gross-/Kleinschreibung) unter den Hunden des Besitzers. */
    public synchronized DogEntry exakt(UUID owner, String name) {
        if (owner == null || name == null || name.isBlank()) return null;
        // Only the query is trimmed; a stored name with surrounding spaces never matches here.
        String want = name.trim().toLowerCase();
        for (DogEntry e : ofOwner(owner)) {
            if (e.displayName().toLowerCase().equals(want)) return e;
        }
        return null;
    }

    /** Ob der Besitzer den Namen schon fuer einen anderen Hund als ausserUuid vergeben hat. */
    public synchronized boolean nameVergeben(UUID owner, String name, String ausserUuid) {
        DogEntry e = exakt(owner, name);
        // With ausserUuid null any exact match counts as taken; otherwise the dog being renamed
        // may keep its own name.
        return e != null && (ausserUuid == null || !ausserUuid.equals(e.uuid));
    }

    /** Erster freie Name der Form "Hund-N"; sonst mit Zeitstempel. */
    public synchronized String freierName(UUID owner) {
        // Tries "Hund-1" to "Hund-999"; once all are used, the millisecond timestamp gives a name
        // that is very unlikely to collide.
        for (int i = 1; i < 1000; i++) {
            String name = "Hund-" + i;
            if (exakt(owner, name) == null) return name;
        }
        return "Hund-" + System.currentTimeMillis();
    }

    /** Vergleichsform: ohne Anfuehrungszeichen, getrimmt, klein geschrieben. */
    private static String klartext(String name) {
        // Strips quotes so a name typed as "Rex" with quotes matches Rex; null compares as empty,
        // which every name starts with.
        return name == null ? "" : name.replace("\"", "").trim().toLowerCase();
    }

    /** Exakte Treffer unter den eigenen Hunden; nur wenn keiner passt, Praefix-Treffer. */
    public synchronized List<DogEntry> suche(java.util.UUID owner, String name) {
        List<DogEntry> treffer = new ArrayList<>();
        if (owner == null || name == null || name.isBlank()) return treffer;
        String want = klartext(name);
        for (DogEntry e : ofOwner(owner)) {
            if (klartext(e.displayName()).equals(want)) { treffer.add(e); }
        }
        // Prefix hits are only collected when no exact hit exists, so an exact name never returns
        // several prefix candidates too.
        if (!treffer.isEmpty()) return treffer;
        // ofOwner is called again rather than reused; both calls copy under the same lock, so the
        // result is the same.
        for (DogEntry e : ofOwner(owner)) {
            if (klartext(e.displayName()).startsWith(want)) treffer.add(e);
        }
        return treffer;
    }

    /** Wie suche, aber ueber die Hunde aller Besitzer. */
    public synchronized List<DogEntry> sucheAlle(String name) {
        List<DogEntry> treffer = new ArrayList<>();
        if (name == null || name.isBlank()) return treffer;
        String want = klartext(name);
        for (DogEntry e : entries.values()) {
            if (klartext(e.displayName()).equals(want)) { treffer.add(e); }
        }
        if (!treffer.isEmpty()) return treffer;
        for (DogEntry e : entries.values()) {
            if (klartext(e.displayName()).startsWith(want)) treffer.add(e);
        }
        return treffer;
    }

    /** Entfernt alle Hunde eines Besitzers und liefert deren Anzahl. */
    public synchronized int removeAllOf(UUID owner) {
        if (owner == null) return 0;
        // UUIDs are collected first and removed afterwards, since removing while iterating
        // entries.values() would throw ConcurrentModificationException.
        List<String> uuids = new ArrayList<>();
        for (DogEntry e : entries.values()) {
            if (owner.toString().equals(e.owner)) uuids.add(e.uuid);
        }
        for (String u : uuids) entries.remove(u);
        // Dirty only when something was removed, so a no-op call causes no file write.
        if (!uuids.isEmpty()) markDirty();
        return uuids.size();
    }


    /** Legt den Hund im Gedaechtnis ab. */
    public synchronized void behalten(DogEntry entry) {
        if (entry != null && entry.uuid != null) {
            // Replaces any earlier copy under the same UUID; entries is untouched, so a dog can be
            // in both maps.
            gedaechtnis.put(entry.uuid, entry);
            dirty = true;
        }
    }

    public synchronized DogEntry merken(String uuid) {
        return uuid == null ? null : gedaechtnis.get(uuid);
    }

    public synchronized void vergessen(String uuid) {
        if (uuid != null && gedaechtnis.remove(uuid) != null) dirty = true;
    }

    public synchronized int gedaechtnisGroesse() { return gedaechtnis.size(); }

    /** Nimmt einen Hund unter seiner UUID auf oder ersetzt ihn. */
    public synchronized void put(DogEntry entry) {
        if (entry == null || entry.uuid == null) return;
        entries.put(entry.uuid, entry);
        markDirty();
    }

    /** Traegt den Hund unter seiner neuen UUID ein und entfernt den alten Schluessel;
     *  liefert, ob der alte Eintrag existierte. */
    public synchronized boolean umschluesseln(String alteUuid, DogEntry entry) {
        if (entry == null || entry.uuid == null) return false;
        // The old key is removed before the new one is put, so when alteUuid equals entry.uuid the
        // entry stays present and true is returned.
        boolean alteWarDa = alteUuid != null && entries.remove(alteUuid) != null;
        entries.put(entry.uuid, entry);
        markDirty();
        return alteWarDa;
    }

    public synchronized void remove(String uuid) {
        // A null uuid is passed to LinkedHashMap.remove, which returns null, so nothing is marked
        // dirty.
        if (entries.remove(uuid) != null) markDirty();
    }

    /** Anzahl der Hunde eines Besitzers. */
    public synchronized int countOfOwner(UUID owner) {
        return ofOwner(owner).size();
    }

    public void onServerStarted(MinecraftServer server) {
        // Writes only changes made before startup finished; without prior init, save returns at
        // once because storeFile is null.
        saveIfDirty();
    }
}
