/*
 * Keeps two fixed name lists and finds a name that is still free for an owner and world, using a
 * Vergeben callback supplied by the caller. frei makes up to VERSUCHE random draws, then scans
 * every name in alle() order. It returns null only when the callback rejects every name. Names
 * already tried are remembered, so the callback is asked at most once per name.
 */
package de.selsarex.bencraft.dogs.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Namensvorschläge für Hunde.
 */
public final class Hundenamen {

    /**
     * List.of makes both lists unmodifiable, so a picked name can always be looked up in alle().
     */
    private static final List<String> MAENNLICH = List.of(
            "Balu", "Rocky", "Max", "Bruno", "Rex", "Buddy", "Charlie", "Lucky", "Milo", "Oskar",
            "Leo", "Sam", "Jack", "Toby", "Ben", "Finn", "Anton", "Buster", "Cooper", "Diesel",
            "Duke", "Enzo", "Fynn", "Gustav", "Hannes", "Ivo", "Jago", "Kalle", "Lando", "Nico",
            "Otis", "Paul", "Quirin", "Rudi", "Simba", "Theo", "Udo", "Vince", "Willie", "Zorro",
            "Axel", "Bao", "Carlo", "Dante", "Emil", "Frido", "Gero", "Hektor", "Igor", "Jasper",
            "Kuno", "Loki", "Moritz", "Nero", "Odin", "Pedro", "Quentin", "Rocco", "Spike", "Tyson",
            "Uwe", "Volker", "Waldi", "Zeus", "Arco", "Baron", "Cäsar", "Django", "Eddy", "Fips",
            "Gismo", "Hugo", "Idefix", "Joker", "Klaus", "Lennox", "Moppel", "Napoleon", "Onyx", "Pluto",
            "Rambo", "Struppi", "Timmy", "Urmel", "Vito", "Wolf", "Yoshi", "Ziggy", "Aron", "Bodo",
            "Chico", "Dexter", "Egon", "Fluse", "Gonzo", "Henry", "Ivan", "Juri", "Kasper", "Luzifer");

    private static final List<String> WEIBLICH = List.of(
            "Bella", "Luna", "Emma", "Mia", "Lotte", "Nala", "Amy", "Lucy", "Daisy", "Coco",
            "Lola", "Lilly", "Lissi", "Stella", "Penny", "Paula", "Frieda", "Greta", "Hanna", "Ida",
            "Juna", "Kira", "Leni", "Mary", "Nelly", "Olga", "Pina", "Queeny", "Rosa", "Sissi",
            "Tina", "Ulla", "Vera", "Wanda", "Xenia", "Ylva", "Zara", "Anni", "Berta", "Chili",
            "Dora", "Ella", "Fina", "Gina", "Heidi", "Isi", "Jella", "Kessi", "Laila", "Maja",
            "Nixe", "Oda", "Puppi", "Romy", "Sina", "Trixi", "Uschi", "Vivi", "Wilma", "Yara",
            "Zilli", "Aika", "Bonny", "Cleo", "Dina", "Elsa", "Fleur", "Gloria", "Hexe", "Ivy",
            "Josi", "Kiki", "Lady", "Momo", "Niki", "Odette", "Perle", "Rani", "Suki", "Terra",
            "Uma", "Vroni", "Wendy", "Xara", "Yuki", "Zoe", "Alaska", "Biene", "Cora", "Donna",
            "Evi", "Fanni", "Goldie", "Herzi", "Isolde", "Jule", "Kimba", "Lore", "Molly", "Nina");

    /** Anzahl der Zufallsversuche vor der vollständigen Suche. */
    private static final int VERSUCHE = 60;

    private Hundenamen() {}

    public static int anzahlMaennlich() { return MAENNLICH.size(); }

    public static int anzahlWeiblich() { return WEIBLICH.size(); }

    /** Alle Namen in stabiler Reihenfolge. */
    public static List<String> alle() {
        // Presized for both lists. Male names come first, then female, and this order is the fixed
        // scan order of the fallback search.
        List<String> namen = new ArrayList<>(MAENNLICH.size() + WEIBLICH.size());
        namen.addAll(MAENNLICH);
        namen.addAll(WEIBLICH);
        return List.copyOf(namen);
    }

    /**
     * Sucht einen noch freien Namen.
     *
     * @return ein freier Name oder null, wenn keiner mehr frei ist
     */
    public static String frei(UUID besitzer, String welt, Vergeben istVergeben) {
        ThreadLocalRandom r = ThreadLocalRandom.current();
        Set<String> probiert = new HashSet<>(); // jeder Name nur einmal fragen
        for (int i = 0; i < VERSUCHE; i++) {
            // Each draw first picks a list by coin flip, then an index at random within that list.
            List<String> liste = r.nextBoolean() ? MAENNLICH : WEIBLICH;
            String kandidat = liste.get(r.nextInt(liste.size()));
            // add returns false for a name drawn before, and the && then skips the callback. A
            // repeated draw still uses up an attempt, so fewer than VERSUCHE distinct names may be
            // checked.
            if (probiert.add(kandidat) && !istVergeben.istVergeben(besitzer, kandidat, welt)) {
                return kandidat;
            }
        }
        // Plan B: lineare Suche über alle Namen (findet einen freien, falls es
        // noch einen gibt – sonst null).
        for (String kandidat : alle()) {
            // Names in probiert were all rejected in the random phase, since an accepted one would
            // already have been returned. Skipping them avoids asking the callback twice.
            if (!probiert.contains(kandidat) && !istVergeben.istVergeben(besitzer, kandidat, welt)) return kandidat;
        }
        // Reached only when the callback reported every name in both lists as taken.
        return null;
    }

    /** Antwortet, ob ein Name schon vergeben ist. */
    @FunctionalInterface
    public interface Vergeben {
        /**
         * frei passes the candidate as name, together with the unchanged owner and world
         * arguments.
         */
        boolean istVergeben(UUID besitzer, String name, String welt);
    }
}
