package de.selsarex.bencraft.dogs.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Berechnung von Ausweich-Sollpunkten fuer blockierte Hunde. Kandidaten werden hier
 * erzeugt; erst {@link #pruefe} entscheidet, welcher gefahrlos beschreitbar ist.
 *
 * <p>Reihenfolge: erst kurze Strecken (2,5 / 5 / 8 Bloecke) in vier Richtungen um
 * das Ziel, dann senkrecht (hoch/runter) an der Zielstelle.</p>
 */
public final class Ausweich {

    /** Kurze Strecken um das Ziel, in Bloecken (vier Richtungen je Strecke). */
    private static final double[] WEITEN = {2.5, 5.0, 8.0};
    /** Vier Himmelsrichtungen (x, z). */
    private static final double[][] RICHTUNGEN = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Private constructor: the class holds only static helpers and is never instantiated.
     */
    private Ausweich() {
    }

    /**
     * Ausweich-Kandidaten um {@code ziel}: je Weite vier Richtungen auf Zielhoehe,
     * danach einen und zwei Bloecke hoeher sowie einen Block tiefer an der Zielstelle.
     * In Praeferenz-Reihenfolge (der Aufrufer versucht sie der Reihe nach).
     */
    public static List<Vec3> zwischenpunkte(Vec3 ziel) {
        // Always a fresh mutable list, so callers may add or remove entries; a null target yields
        // an empty list rather than null.
        List<Vec3> punkte = new ArrayList<>();
        if (ziel == null) {
            return punkte;
        }
        // 1) Kurze Strecken um das Ziel, vier Richtungen je Weite.
        for (double weite : WEITEN) {
            for (double[] richtung : RICHTUNGEN) {
                // Order is fixed: all four directions at 2.5 blocks first, then 5, then 8, so
                // nearer detours are tried before farther ones. For target (10, 64, 10) the first
                // two points are (12.5, 64, 10) and (7.5, 64, 10).
                punkte.add(new Vec3(ziel.x + richtung[0] * weite,
                        ziel.y,
                        ziel.z + richtung[1] * weite));
            }
        }
        // 2) Senkrecht an der Zielstelle: einen hoch, zwei hoch, einen runter.
        punkte.add(new Vec3(ziel.x, ziel.y + 1.0, ziel.z));
        punkte.add(new Vec3(ziel.x, ziel.y + 2.0, ziel.z));
        punkte.add(new Vec3(ziel.x, ziel.y - 1.0, ziel.z));
        return punkte;
    }

    /** Liste mit einem einzelnen Kandidaten (leer bei {@code null}). */
    public static List<Vec3> einer(Vec3 punkt) {
        // Capacity 1, since at most one element is added; a null point gives an empty list, which
        // makes pruefe return null.
        List<Vec3> punkte = new ArrayList<>(1);
        if (punkt != null) {
            punkte.add(punkt);
        }
        return punkte;
    }

    /**
     * Erster beschreitbarer Kandidat: sein Stand und der Weg dorthin werden geprueft.
     * {@code null}, wenn keiner sicher ist.
     */
    public static Vec3 pruefe(Wegwaechter wachter, Entity e, List<Vec3> kandidaten) {
        // A minimum distance of 0.0 turns the distance check off, because the check only runs for
        // values above zero.
        return pruefe(wachter, e, kandidaten, 0.0);
    }

    /**
     * Wie {@link #pruefe(Wegwaechter, Entity, List)}, zusaetzlich mit Mindest-Abstand
     * vom Hund: Ein Kandidat, der dem Hund naeher liegt als {@code mindestAbstand},
     * wird uebersprungen.
     */
    public static Vec3 pruefe(Wegwaechter wachter, Entity e, List<Vec3> kandidaten,
                              double mindestAbstand) {
        // Missing inputs count as "nothing safe found" rather than raising an exception.
        if (wachter == null || e == null || kandidaten == null) {
            return null;
        }
        Level level = e.level();
        for (Vec3 k : kandidaten) {
            if (k == null) {
                continue;
            }
            // Each candidate is first snapped to a standing point; every later check, and the
            // returned value, uses that snapped point and not the raw candidate.
            Vec3 ziel = DogPatrolGoal.anker(level, k);
            if (ziel == null) {
                continue; // nicht standfaehig gefunden
            }
            // Measured as 3D distance from the dog's current position to the snapped point.
            if (mindestAbstand > 0.0 && ziel.distanceTo(e.position()) < mindestAbstand) {
                continue; // zu nah am Hund
            }
            // The cheaper check of the standing spot runs before the path check through the guard.
            if (Wegwaechter.standFehler(level, ziel.x, ziel.y, ziel.z) != null) {
                continue; // kein sicherer Stand
            }
            if (wachter.grund(e, ziel.x, ziel.y, ziel.z) != null) {
                continue; // nicht gefahrlos beschreitbar
            }
            // Returns the first candidate that passes, so list order decides which one wins.
            return ziel;
        }
        return null;
    }
}
