/*
 * Lists the six temperaments a service dog can have. Each one holds display text, a colour prefix
 * and tuning numbers: speed, pause range, watch radius, bonuses, follow factor, rest share and
 * basket factor, all read through getters. The constructor clamps rest share and basket factor, so
 * no constant can go out of range. parse always returns a constant and falls back to TREU. finde
 * returns null when nothing matches and also accepts the start of a display name. zufall picks a
 * constant at random.
 */
package de.selsarex.bencraft.dogs.model;

/**
 * Die Charaktere, die ein Diensthund haben kann – jeder färbt sein Verhalten
 * unterschiedlich: Tempo, Pausen, Aufmerksamkeit und Folgetreue.
 */
public enum DogTemperament {
    // anzeige / farbe / kurz / beschreibung / tempo / pauseMin / pauseMax / wachRadius / reaktionsBonus / verfolgungsBonus / folge / ruheAnteil / korbFaktor
    GEMUETLICH("Gemütlich", "§e", "Ruht öfter",
               "Läuft gemächlich, macht lange Pausen und schläft am meisten (bis zur Hälfte der Dienstzeit).",
               0.85, 80, 240, 1.0, 0, 0, 1.25, 0.50, 0.55),
    FLINK("Flink", "§a", "Läuft flott",
          "Zügig unterwegs, kaum Pausen und kaum Körbchenruhe – flinker Begleiter für Ausflüge.",
          1.45, 10, 30, 1.0, 0, 0, 1.85, 0.15, 1.60),
    WACHSAM("Wachsam", "§b", "Wittert früh",
            "Wittert Feinde früher, meldet sie und schläft am wenigsten.",
            1.10, 40, 120, 1.6, 10, 0, 1.50, 0.10, 2.20),
    FURCHTLOS("Furchtlos", "§c", "Jagt weit",
              "Verfolgt Feinde sehr weit und ruht nur kurz.",
              1.15, 40, 120, 1.2, 0, 20, 1.55, 0.25, 1.20),
    VERSPIELT("Verspielt", "§d", "Streunt gern",
              "Macht kleine Ausflüge und gönnt sich mittlere Pausen.",
              1.20, 30, 140, 1.0, 0, 0, 1.40, 0.30, 1.00),
    TREU("Treu", "§6", "Bleibt dicht",
         "Kommt beim Rufen sofort, bleibt dicht beim Besitzer und ruht gern in seiner Nähe.",
         1.05, 40, 120, 1.0, 0, 0, 1.70, 0.35, 0.90);

    /** Obergrenze für den Ruheanteil eines Wesens. */
    public static final double RUHE_MAX = 0.5;

    private final String anzeige;
    private final String farbe;
    private final String kurz;
    private final String beschreibung;
    private final double tempo;
    private final int pauseMin;
    private final int pauseMax;
    private final double wachRadius;
    private final int reaktionsBonus;
    private final int verfolgungsBonus;
    private final double folge;
    private final double ruheAnteil;
    private final double korbFaktor;

    DogTemperament(String anzeige, String farbe, String kurz, String beschreibung,
                   double tempo, int pauseMin, int pauseMax,
                   double wachRadius, int reaktionsBonus, int verfolgungsBonus,
                   double folge, double ruheAnteil, double korbFaktor) {
        this.anzeige = anzeige;
        this.farbe = farbe;
        this.kurz = kurz;
        this.beschreibung = beschreibung;
        this.tempo = tempo;
        this.pauseMin = pauseMin;
        this.pauseMax = pauseMax;
        this.wachRadius = wachRadius;
        this.reaktionsBonus = reaktionsBonus;
        this.verfolgungsBonus = verfolgungsBonus;
        this.folge = folge;
        // Clamps the rest share to the range 0 to RUHE_MAX. An entry of 0.6 would be stored as
        // 0.5, and GEMUETLICH's 0.50 sits exactly at the cap.
        this.ruheAnteil = Math.max(0, Math.min(RUHE_MAX, ruheAnteil));
        // Floors the basket factor at 0.1, so a zero or negative entry becomes 0.1. All six
        // current values lie above that floor.
        this.korbFaktor = Math.max(0.1, korbFaktor);
    }

    public double folge() { return folge; }

    public String wirkung() { return beschreibung; }

    /** Kurzbeschreibung des Wesens. */
    public String kurz() { return kurz; }

    /**
     * Builds a comma-separated list of the lowercased constant names in declaration order, such as
     * "gemuetlich, flink, …". The separator goes only between entries.
     */
    public static String namenliste() {
        StringBuilder s = new StringBuilder();
        for (DogTemperament t : values()) {
            if (s.length() > 0) s.append(", ");
            s.append(t.name().toLowerCase());
        }
        return s.toString();
    }

    public String anzeige() { return anzeige; }
    public String farbig() { return farbe + anzeige; }
    public String beschreibung() { return beschreibung; }
    public double tempo() { return tempo; }
    public int pauseMin() { return pauseMin; }
    public int pauseMax() { return pauseMax; }
    public double wachRadius() { return wachRadius; }
    public int reaktionsBonus() { return reaktionsBonus; }
    public int verfolgungsBonus() { return verfolgungsBonus; }
    public double ruheAnteil() { return ruheAnteil; }
    public double korbFaktor() { return korbFaktor; }

    /**
     * Rounds to a whole percent. TREU's 0.35 gives "ruht bis 35 % der Dienstzeit im Körbchen".
     */
    public String ruheText() {
        return "ruht bis " + Math.round(ruheAnteil * 100.0) + " % der Dienstzeit im Körbchen";
    }

    public static DogTemperament zufall() {
        DogTemperament[] w = values();
        // Math.random is in [0, 1), so the product truncates to an index from 0 to length − 1, and
        // each constant is equally likely.
        return w[(int) (Math.random() * w.length)];
    }

    public static DogTemperament parse(String s) {
        if (s == null || s.isBlank()) return TREU;
        for (DogTemperament w : values()) {
            // Compares case-insensitively with both the constant name and the display text, so
            // "GEMUETLICH" and "gemütlich" both give GEMUETLICH. Null, blank or unknown input all
            // fall back to TREU.
            if (w.name().equalsIgnoreCase(s) || w.anzeige.equalsIgnoreCase(s)) return w;
        }
        return TREU;
    }

    /** Sucht nach Name oder Anzeige, sonst nach dem Anfang der Anzeige;
     *  null, wenn nichts passt. */
    public static DogTemperament finde(String s) {
        if (s == null || s.isBlank()) return null;
        for (DogTemperament w : values()) {
            if (w.name().equalsIgnoreCase(s) || w.anzeige.equalsIgnoreCase(s)) return w;
        }
        // The prefix pass runs only after the exact passes fail. The first match in declaration
        // order wins, so "f" gives FLINK rather than FURCHTLOS.
        String praefix = s.toLowerCase();
        for (DogTemperament w : values()) {
            if (w.anzeige.toLowerCase().startsWith(praefix)) return w;
        }
        return null;
    }
}
