package de.selsarex.bencraft.dogs.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.selsarex.bencraft.dogs.DogsMod;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Ablage der gefüllten Näpfe: Ort, Füllstand und Futter, gespeichert in
 * {@code bencraft_dogs_naepfe.json}.
 */
public final class NapfStore {

  /** Ein Eintrag der Napf-Ablage. */
  public static final class Eintrag {
    /** Weltname des Napfs. */
    public String dim;
    /** Blockkoordinaten des Napfs. */
    public int x;
    public int y;
    public int z;
    /** Füllstand des Napfs. */
    public int fuellung;
    /** Futter im Napf; bleibt erhalten, wenn {@link NapfStore#setze} keines angibt. */
    public String futter;

    /** Der Speicherschlüssel des Napfs. */
    public String schluessel() {
      return NapfStore.schluessel(dim, x, y, z);
    }

    public BlockPos pos() {
      return new BlockPos(x, y, z);
    }

    /** Koordinaten als lesbarer Text. */
    public String ort() {
      return x + "/" + y + "/" + z;
    }
  }

  private static final NapfStore INSTANCE = new NapfStore();

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  /**
   * The key is dim:x,y,z, as built by schluessel(); insertion order is kept when the file is
   * written.
   */
  private final Map<String, Eintrag> naepfe = new LinkedHashMap<>();
  private File storeFile;
  private boolean dirty = false;

  private NapfStore() {}

  public static NapfStore getInstance() {
    return INSTANCE;
  }

  public static String schluessel(String dim, int x, int y, int z) {
    // A missing world becomes "?", so napfs without a world still get a key of their own.
    return (dim == null ? "?" : dim) + ":" + x + "," + y + "," + z;
  }

  public synchronized void init(File configDir) {
    if (!configDir.exists()) {
      configDir.mkdirs();
    }
    this.storeFile = new File(configDir, "bencraft_dogs_naepfe.json");
    // Cleared before reading, so a failed read leaves an empty store instead of old entries.
    naepfe.clear();
    if (storeFile.isFile()) {
      try (FileReader r = new FileReader(storeFile)) {
        Type t = new TypeToken<Map<String, Eintrag>>() {}.getType();
        Map<String, Eintrag> gelesen = GSON.fromJson(r, t);
        if (gelesen != null) {
          for (Map.Entry<String, Eintrag> e : gelesen.entrySet()) {
            Eintrag eintrag = e.getValue();
            // Entries without a world are dropped on loading, because their key and world no
            // longer fit.
            if (eintrag != null && eintrag.dim != null) {
              naepfe.put(e.getKey(), eintrag);
            }
          }
        }
      } catch (Exception ex) {
        DogsMod.LOG.warn("[Hundewache] Napf-Ablage konnte nicht gelesen werden: {}", ex.getMessage());
        // The unreadable file is kept aside, so the next save does not overwrite the saved bowls.
        storeFile.renameTo(new File(configDir, "bencraft_dogs_naepfe.json.defekt"));
      }
    }
    DogsMod.LOG.info("[Hundewache] Napf-Ablage geladen – {} gefüllte Näpfe.", naepfe.size());
  }

  public synchronized void save() {
    if (storeFile == null) {
      return;
    }
    // FileWriter uses the platform charset, and the file is written directly with no temporary
    // file in between.
    try (FileWriter w = new FileWriter(storeFile)) {
      GSON.toJson(naepfe, w);
      dirty = false;
    } catch (Exception ex) {
      DogsMod.LOG.warn("[Hundewache] Napf-Ablage konnte nicht geschrieben werden: {}", ex.getMessage());
    }
  }

  public synchronized void saveIfDirty() {
    if (dirty) {
      save();
    }
  }

  /**
   * Not synchronized; it only sets the flag, and saveIfDirty reads it inside the lock.
   */
  public void markDirty() {
    this.dirty = true;
  }

  /** Der Eintrag des Napfs an dieser Position, oder {@code null}, wenn es keinen gibt. */
  public synchronized Eintrag hole(String dim, int x, int y, int z) {
    return naepfe.get(schluessel(dim, x, y, z));
  }

  /** Legt den Eintrag bei Bedarf an und setzt Füllstand und, falls angegeben, Futter. */
  public synchronized Eintrag setze(String dim, int x, int y, int z, int fuellung, String futter) {
    String key = schluessel(dim, x, y, z);
    Eintrag e = naepfe.get(key);
    if (e == null) {
      e = new Eintrag();
      e.dim = dim;
      e.x = x;
      e.y = y;
      e.z = z;
      naepfe.put(key, e);
    }
    e.fuellung = fuellung;
    // A null futter keeps the food already in the napf, so a change of fill level alone does not
    // lose it.
    if (futter != null) {
      e.futter = futter;
    }
    dirty = true;
    return e;
  }

  /** Entfernt den Eintrag des Napfs an dieser Position. */
  public synchronized void entferne(String dim, int x, int y, int z) {
    if (naepfe.remove(schluessel(dim, x, y, z)) != null) {
      dirty = true;
    }
  }

  /** Eine Kopie aller Einträge. */
  public synchronized List<Eintrag> alle() {
    // A snapshot: callers can iterate over it without holding the lock, but the entries are the
    // same objects.
    return new ArrayList<>(naepfe.values());
  }

  public synchronized int anzahl() {
    return naepfe.size();
  }
}
