package de.selsarex.bencraft.dogs.model;

import de.selsarex.bencraft.dogs.service.DogStore;

import java.util.ArrayList;
import java.util.List;

/** Diensthund, wie er gespeichert und vom UI angezeigt wird. */
public class DogEntry {

    /** Einsatzmodi. */
    public static final String MODE_IDLE = "idle";
    public static final String MODE_SIT = "sit";
    public static final String MODE_FOLLOW = "follow";
    public static final String MODE_PATROL = "patrol";
    public static final String MODE_GUARD = "guard";

    /** Welt+Koordinate eines Routen-/Bereichs-Punkts. */
    public static class Point {
        public String dim;
        public int x;
        public int y;
        public int z;

        public Point() {}

        public Point(String dim, int x, int y, int z) {
            this.dim = dim;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public boolean sameDim(String other) {
            return dim != null && dim.equals(other);
        }
    }

    /** Höchstzahl der Punkte einer Patrouillenroute. */
    public static final int MAX_ROUTE = 8;

    /** Stabile ID. */
    public String uuid;
    /** Besitzer-UUID. */
    public String owner;
    /** Besitzer-Name (Anzeige). */
    public String ownerName;
    /** Hundename. */
    public String name;
    /** idle | sit | follow | patrol | guard */
    public String mode = MODE_FOLLOW;
    /** Gewählter Charakter, z. B. "TREU". */
    public String wesen;
    /** Dimension. */
    public String dim;
    /** Position. */
    public double x;
    public double y;
    public double z;
    /** Gesundheit. */
    public float hp = 20f;
    public float maxHp = 20f;
    /** Patrouillenroute (höchstens MAX_ROUTE Punkte) – der Hund läuft die Kette ab
     *  und geht wieder von vorn los. Ersetzt die alten a/b-Felder. */
    public List<Point> route = new ArrayList<>();
    /** Alt, nur noch zum Einlesen alter Hunde. */
    public Point a;
    public Point b;
    /** Nächster Routenpunkt, den der Hund anläuft. */
    public int patrolIndex;
    /** Ecken des bewachten Bereichs. */
    public List<Point> corners = new ArrayList<>();
    /** Heimposten für den Wachdienst. */
    public Point post;
    /** Bett des Hundes. */
    public Point bett;
    /** Standard: ja. */
    public boolean containAll = true;
    /** Zeitstempel (ms), zu dem der Hund zuletzt gesehen wurde. */
    public long lastSeen;
    /** Ist der Hund tot? */
    public boolean tot = false;
    /** Sterbezeitpunkt (ms). */
    public long gestorbenAm;
    /** Gewählter Hundekragen, z. B. "ROT". */
    public String kragen;
    /** Bis wann (ms) der Hund gerufen ist – 0 = nicht gerufen. */
    public long rufBis;
    /** Buddy-Flag. */
    public boolean buddy = false;
    /** Dienstzeit und Körbchenruhe in ms (transient, nicht gespeichert). */
    public transient long dienstMs;
    public transient long korbRuheMs;
    /** Zeitstempel des letzten Dienstverbrauchs (transient). */
    public transient long letzterDienstMs;
    /** Statustext (transient). */
    public transient String status;

    /** Korbquote in Prozent: 100 × Korbzeit ÷ Dienstzeit. */
    public double korbQuote() {
        return dienstMs <= 0 ? 0d : 100.0 * korbRuheMs / dienstMs;
    }

    /** Setzt die Zeitmessung zurück. */
    public void messungNeu() {
        dienstMs = 0;
        korbRuheMs = 0;
        letzterDienstMs = 0;
    }
    /** Hinweistext; leer bedeutet: kein Hinweis. */
    public String hinweis = "";
    /** Laufende Meldungen (nur in der Anzeige). */
    public transient int intruders;
    public transient int zurueckgesetzt;

    public String displayName() {
        // A fallback name like "Hund-1a2b" comes from the first four uuid characters; a uuid
        // shorter than four characters would throw here.
        return (name == null || name.isBlank()) ? "Hund-" + (uuid != null ? uuid.substring(0, 4) : "?") : name;
    }

    /** "x / y / z" – oder ein Strich, wenn der Punkt noch fehlt. */
    public static String format(Point p) {
        return p == null ? "—" : (p.x + " / " + p.y + " / " + p.z);
    }

    /** Liest das Wesen. Ist das Feld leer, bekommt der Hund ein zufälliges, das
     *  fortan behalten wird; ein unbekannter Wert ergibt TREU. */
    public DogTemperament wesen() {
        // Side effect: reading a missing wesen rolls one at random, stores it in the field and
        // marks the store dirty, so the dog keeps it after a restart.
        if (wesen == null || wesen.isBlank()) {
            wesen = DogTemperament.zufall().name();
            // Das neu gewürfelte Wesen soll gespeichert werden.
            DogStore.getInstance().markDirty();
        }
        // parse falls back to TREU, so a stored value that no longer names any wesen reads as TREU
        // but stays unchanged in the field.
        return DogTemperament.parse(wesen);
    }

    /** Setzt das Wesen aus einem Text. Gibt false zurück, wenn der Text zu
     *  keinem Wesen passt. */
    public boolean setWesenText(String text) {
        DogTemperament t = DogTemperament.finde(text);
        // An unknown text leaves the current wesen untouched.
        if (t == null) return false;
        setWesen(t);
        return true;
    }

    /** Setzt das Wesen des Hundes (null = zufällig). Der Aufrufer ist für
     *  dauerhafte Speicherung verantwortlich. */
    public void setWesen(DogTemperament t) {
        // Unlike wesen(), this does not mark the store dirty.
        this.wesen = (t == null ? DogTemperament.zufall() : t).name();
    }

    /** Routenliste – mit Umzug der alten a/b-Punkte, damit jeder Hund,
     *  den es schon gibt, ohne Zutun seine Strecke behält. */
    public List<Point> route() {
        // route may be null after loading old data; it is rebuilt as an empty list here.
        if (route == null) route = new ArrayList<>();
        // Moves old a/b data only once, and only while the route is still empty; a and b are then
        // cleared, so this move never runs twice.
        if (route.isEmpty() && a != null && b != null) {
            route.add(a);
            route.add(b);
            a = null;
            b = null;
        }
        return route;
    }

    /** Die Dimension, in der die Route liegt – null bei leerer Route. */
    public String routeDim() {
        List<Point> r = route();
        return r.isEmpty() || r.get(0) == null ? null : r.get(0).dim;
    }

    /** Hängt einen Punkt an. Null heißt: angenommen. Sonst steht in der Antwort,
     *  warum es nicht geht. */
    public String addRoutePoint(Point p) {
        // Checked in this order: missing dimension, full route (MAX_ROUTE = 8), then another
        // world; the first rule that fails gives the answer.
        if (p == null || p.dim == null) return "Punkt ohne Dimension";
        List<Point> r = route();
        if (r.size() >= MAX_ROUTE) return "Die Route hat schon " + MAX_ROUTE + " Punkte";
        String dim = routeDim();
        if (dim != null && !dim.equals(p.dim)) return "Die Route liegt in einer anderen Welt (" + dim + ")";
        r.add(p);
        // Any new point sends the dog back to the first point of the route.
        patrolIndex = 0;
        return null;
    }

    /** Entfernt den Punkt an der Stelle – true, wenn es ihn gab. Liegt der
     *  Laufindex danach hinter dem Ende, beginnt er wieder von vorn. */
    public boolean removeRoutePoint(int index) {
        List<Point> r = route();
        if (index < 0 || index >= r.size()) return false;
        r.remove(index);
        // If the last point is removed while the dog is heading there, it starts again at index 0.
        if (patrolIndex >= r.size()) patrolIndex = 0;
        return true;
    }

    /** Räumt die Route leer. */
    public void clearRoute() {
        route().clear();
        patrolIndex = 0;
    }

    /** Der Routenpunkt, den der Hund als nächstes anläuft – null ohne echte Route. */
    public Point nextRoutePoint() {
        List<Point> r = route();
        // A single point is no route to walk, so there is no target until at least two points
        // exist.
        if (r.size() < 2) return null;
        // floorMod keeps the index in range even if patrolIndex is negative or too large, e.g. -1
        // with 3 points gives 2.
        return r.get(Math.floorMod(patrolIndex, r.size()));
    }

    /** Der Routenpunkt-Index des Ziels, mit sicherer Grenze. */
    public int nextRouteIndex() {
        List<Point> r = route();
        return r.isEmpty() ? 0 : Math.floorMod(patrolIndex, r.size());
    }

    /** Setzt das Laufziel auf den nächsten Punkt der Route (Ringschluss). */
    public void advanceRoute() {
        List<Point> r = route();
        if (r.isEmpty()) return;
        // Goes round in a ring: with 3 points, index 2 becomes 0.
        patrolIndex = (Math.floorMod(patrolIndex, r.size()) + 1) % r.size();
    }

    /**
     * A patrol counts only with at least two points, none null and all in the dimension of the
     * first point.
     */
    public boolean hasPatrol() {
        List<Point> r = route();
        if (r.size() < 2) return false;
        String dim = routeDim();
        if (dim == null) return false;
        for (Point p : r) {
            if (p == null || p.dim == null || !p.dim.equals(dim)) return false;
        }
        return true;
    }

    /** Gültiger Bereich: mindestens zwei Ecken, alle in derselben Welt. */
    public boolean hasZone() {
        // Unlike routes, corners are capped at four by addCorner but need only two to count as a
        // zone.
        if (corners == null || corners.size() < 2) return false;
        Point erste = corners.get(0);
        for (Point p : corners) {
            // If the first corner has no dimension, the loop returns false on that very corner.
            if (p == null || p.dim == null || !p.dim.equals(erste.dim)) return false;
        }
        return true;
    }

    /** Fügt eine Ecke hinzu. Null heißt: angenommen, sonst steht in der Antwort,
     *  warum es nicht geht. */
    public String addCorner(Point p) {
        if (corners == null) corners = new ArrayList<>();
        if (p == null || p.dim == null) return "Ecke ohne Dimension";
        if (corners.size() >= 4) return "Es sind schon vier Ecken gesetzt";
        if (!corners.isEmpty()) {
            String dim = corners.get(0).dim;
            // If the first corner has no dimension, no world check is made and any corner is
            // taken.
            if (dim != null && !dim.equals(p.dim)) {
                return "Der Bereich liegt in einer anderen Welt (" + dim + ")";
            }
        }
        corners.add(p);
        return null;
    }
}
