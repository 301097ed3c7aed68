package de.selsarex.bencraft.dogs.ai;

import de.selsarex.bencraft.dogs.DogsMod;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.model.DogTemperament;
import de.selsarex.bencraft.dogs.service.DogManager;
import de.selsarex.bencraft.dogs.service.DogStore;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wachdienst im Modus "guard": Der Hund haelt seine Ruhelage (Bett, Posten oder Mitte
 * der Zone), stellt Eindringlinge ({@link DogManager#nearestIntruder}) in der Zone und
 * laeuft in ruhigen Phasen kurze Runden innerhalb der Zone. Ist der Weg zur Ruhelage
 * gefaehrlich, versucht er einen Umweg, dann die Mitte, dann den letzten sicheren Stand.
 */
public class DogGuardGoal extends DogDutyGoal {

    private static final double REACH_DIST_SQ = 16.0;   // nah genug am Eindringling
    /**
     * 110 blocks horizontally, compared as a square (12100) against the horizontal distance to the
     * resting position.
     */
    private static final double LOST_DIST_SQ = 110.0 * 110.0; // jenseits davon gilt der Hund als weit weg von der Ruhelage
    private static final double PURSUIT_BASE = 24.0;    // Grund-Verfolgungsweite
    private static final double ZONE_LEASH = 5.0;       // Leine um die Flaeche
    private static final float PFAD_KNOTEN = 2.0F;      // Faktor fuer die Pfadsuche
    private static final double RUNDEN_TEMPO = 0.5;
    private static final double RUNDEN_WEITE = 12.0;
    private static final double RUNDEN_MINDESTABSTAND = 3.0;
    private static final long RUNDEN_PAUSE_MIN_MS = 4000L;
    private static final long RUNDEN_PAUSE_MAX_MS = 12000L;

    private final Wolf wolf;
    private int repathCooldown = 0;
    private LivingEntity letzterFeind;
    /**
     * Wall-clock milliseconds, not ticks, so this throttle does not depend on the server tick
     * rate.
     */
    private long naechstesAusweichenMs; // hoechstens einmal pro Sekunde ausweichen

    /** Schon gemeldet, dass der Weg zum Posten gesperrt ist – nicht bei jedem Versuch wiederholen. */
    private boolean postGesperrtGemeldet;

    /** Aufeinanderfolgende Fehlversuche, zur Ruhelage zu laufen. */
    private int versuche;

    // Streifgang innerhalb der Flaeche: Runden-Ziel + Pausen-/Runden-Zaehler.
    private Vec3 runde;
    private long naechsteRundeMs;
    private int rundenUebrig;

    /** Prueft Wege auf Gefahren und liefert Pfade. */
    private final Wegwaechter waechter = new Wegwaechter();

    public DogGuardGoal(Wolf wolf) {
        this.wolf = wolf;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private DogEntry dog() {
        return DogStore.getInstance().byUuid(wolf.getUUID().toString());
    }

    /** Prueft den Weg ({@link Wegwaechter#grund}) und den Stand am Ziel ({@link Wegwaechter#standFehler})
     * und meldet das Ergebnis an den {@link DogManager}. */
    private boolean wegFrei(DogEntry e, double x, double y, double z) {
        // The path is checked first; the standing spot is checked only if the path is fine. The
        // first hazard found is the one reported.
        String gefahr = waechter.grund(wolf, x, y, z); // darf der Weg dorthin sicher gegangen werden?
        if (gefahr == null) {
            gefahr = Wegwaechter.standFehler(wolf.level(), wolf, x, y, z); // ist der Stand am Ziel sicher?
        }
        if (gefahr == null) {
            DogManager.wegFrei(e);
            return true;
        }
        DogManager.wegGefaehrlich(e, gefahr);
        return false;
    }

    /** Liegt die Zone (nach ihrer ersten Ecke) in der Welt, in der der Hund gerade ist? */
    private boolean zoneInDieserWelt(DogEntry e) {
        // Only the first corner decides the world; the other corners are not checked.
        if (e.corners == null || e.corners.isEmpty() || e.corners.get(0) == null) {
            return false;
        }
        String welt = e.corners.get(0).dim;
        return welt != null && welt.equals(DogManager.dimensionOf(wolf));
    }

    @Override
    public boolean canUse() {
        DogEntry e = dog();
        return wolf.isAlive()
                && !wolf.isPassenger()
                && e != null
                && "guard".equals(e.mode)
                && e.hasZone()
                && zoneInDieserWelt(e)
                && !kampfInReichweite(wolf); // laufender Kampf hat Vorrang
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        repathCooldown = 0;
        letzterFeind = null;
        runde = null;
        naechsteRundeMs = System.currentTimeMillis() + RUNDEN_PAUSE_MIN_MS;
        rundenUebrig = 0;
        // Raises the pathfinding node budget while on guard duty; stop resets it so other goals
        // keep the default.
        wolf.getNavigation().setMaxVisitedNodesMultiplier(PFAD_KNOTEN);

    }

    @Override
    public void stop() {
        wolf.getNavigation().stop();
        wolf.getNavigation().resetMaxVisitedNodesMultiplier();
        runde = null;
        rundenUebrig = 0;
    }

    /** Faehrt den Hund mit seinem Tempo (mindestens 1.0) zum Sollpunkt. */
    private boolean fahreZuPunkt(Vec3 ziel, DogTemperament w) {
        return fahreZuPunkt(ziel, Math.max(1.0, w.tempo()));
    }

    /**
     * Faehrt den Hund zum Sollpunkt – bevorzugt entlang des vom {@link Wegwaechter}
     * gelieferten Pfads, sonst direkt per Navigation.
     * Liefert {@code true}, wenn ein Weg gefunden wurde.
     */
    private boolean fahreZuPunkt(Vec3 ziel, double tempo) {
        if (ziel == null) return false;
        Path pfad = waechter.pfadFuer(ziel.x, ziel.y, ziel.z);
        // A path from the Wegwaechter is used only if it has nodes; otherwise plain navigation to
        // the coordinates is used.
        boolean ok = pfad != null && pfad.getNodeCount() > 0
                ? wolf.getNavigation().moveTo(pfad, tempo)
                : wolf.getNavigation().moveTo(ziel.x, ziel.y, ziel.z, tempo);
        if (ok) {
            // Success holds off re-pathing for 10 ticks and clears the failure counter used by the
            // lost-dog branch.
            repathCooldown = 10;
            versuche = 0;
        }
        return ok;
    }

    /** Zufaelliges Runden-Ziel um (cx, cz): sicher erreichbar und innerhalb der (leicht vergroesserten) Zone. */
    private Vec3 zonenZiel(DogEntry e, AABB zone, double cx, double cz) {
        for (int versuch = 0; versuch < 8; versuch++) {
            // The square root keeps points evenly spread over the disc; r alone would cluster them
            // near the center.
            double r = RUNDEN_WEITE * Math.sqrt(wolf.getRandom().nextDouble()); // gleichmaessig in der Scheibe
            double a = wolf.getRandom().nextDouble() * Math.PI * 2;
            double px = cx + Math.cos(a) * r;
            double pz = cz + Math.sin(a) * r;
            // Height varies by -2 to +2 blocks around the dog so nearby levels can be reached;
            // anker then snaps to a standing point.
            double py = wolf.getY() + (wolf.getRandom().nextInt(5) - 2);
            Vec3 gefunden = Ausweich.pruefe(waechter, wolf,
                    Ausweich.einer(new Vec3(px, py, pz)), RUNDEN_MINDESTABSTAND);
            // Points are accepted up to 1 block outside the zone, since snapping can shift them
            // slightly.
            if (gefunden != null && zone.inflate(1.0).contains(gefunden.x, gefunden.y, gefunden.z)) {
                return gefunden;
            }
        }
        return null;
    }

    /**
     * Ausweichen bei gesperrtem Weg: erst ein Umweg um das Ziel, dann die Mitte der Zone,
     * zuletzt der letzte sichere Stand. Hoechstens einmal pro Sekunde.
     */
    private boolean ausweichen(DogEntry e, DogTemperament w, double x, double y, double z, Vec3 mitte) {
        long jetzt = System.currentTimeMillis();
        if (jetzt < naechstesAusweichenMs) {
            return false;
        }
        // The throttle is set before trying, so a failed detour also blocks the next attempt for
        // one second.
        naechstesAusweichenMs = jetzt + 1000L;
        Vec3 umweg = Ausweich.pruefe(waechter, wolf, Ausweich.zwischenpunkte(new Vec3(x, y, z)));
        if (umweg != null && fahreZuPunkt(umweg, w)) {
            DogManager.wegFrei(e);
            DogsMod.LOG.info("[Hundewache] {} l\u00e4uft einen Umweg zum Posten nach {} / {} / {}.",
                    DogManager.safeName(e.name), (int) umweg.x, (int) umweg.y, (int) umweg.z);
            return true;
        }
        if (mitte != null) {
            Vec3 ersatz = Ausweich.pruefe(waechter, wolf, Ausweich.einer(mitte));
            if (ersatz != null && fahreZuPunkt(ersatz, w)) {
                DogManager.wegFrei(e);
                DogsMod.LOG.info("[Hundewache] {} h\u00e4lt stattdessen die Mitte des Bereichs ({} / {} / {}).",
                        DogManager.safeName(e.name), (int) ersatz.x, (int) ersatz.y, (int) ersatz.z);
                return true;
            }
        }
        Vec3 stand = DogManager.letzterSichererStand(e);
        // The last safe spot gets only the path check, not the stand check used for the other
        // fallbacks.
        if (stand != null && waechter.grund(wolf, stand.x, stand.y, stand.z) == null && fahreZuPunkt(stand, w)) {
            DogManager.wegFrei(e);
            return true;
        }
        return false;
    }

    @Override
    public void tick() {
        DogEntry e = dog();
        if (e == null || !e.hasZone()) return;

        // Laufende Versorgung hat Vorrang vor dem Wachdienst.
        if (DogManager.versorgungAktiv(e)) return;

        DogTemperament w = e.wesen();
        AABB zone = DogManager.zoneAabb(e);
        if (zone == null) return;
        // Stand in der Mitte der Zone.
        Vec3 mitte = DogManager.zonenStand(wolf.level(), zone);

        double cx, cy, cz; // Ruhelage: Bett, Posten oder Mitte der Flaeche
        // Preference: bed (zone widened by 3), then post (widened by 2), then zone center. Both
        // are checked against block centers, +0.5 on each axis.
        if (e.bett != null && zone.inflate(3.0).contains(e.bett.x + 0.5, e.bett.y + 0.5, e.bett.z + 0.5)) {
            cx = e.bett.x + 0.5;
            cy = e.bett.y;
            cz = e.bett.z + 0.5;
        } else if (e.post != null
                && zone.inflate(2.0).contains(e.post.x + 0.5, e.post.y + 0.5, e.post.z + 0.5)) {
            cx = e.post.x + 0.5;
            cy = e.post.y;
            cz = e.post.z + 0.5;
        } else {
            cx = mitte.x; cy = mitte.y; cz = mitte.z;
            if (e.post != null) {
                // A post outside the zone is deleted and saved, so the owner is told only once.
                e.post = null; // ausserhalb der Zone - verwerfen
                DogStore.getInstance().markDirty();
                DogManager.msgNearbyOwners(e, "Der Posten lag au\u00dferhalb des Bereichs und wurde verworfen \u2013 "
                                + DogManager.safeName(e.name) + " h\u00e4lt jetzt die Mitte (/hunde stand setzt ihn neu).");
            }
        }

        // Sehr weit von der Ruhelage entfernt: hinlaufen, nach mehreren Fehlversuchen teleportieren oder ausweichen.
        double dist = Math.hypot(wolf.getX() - cx, wolf.getZ() - cz);
        if (dist * dist > LOST_DIST_SQ) {
            // Acts only when navigation is idle, so a walk already under way is not interrupted.
            if (wolf.getNavigation().isDone()) {
                boolean frei = wegFrei(e, cx, cy, cz);
                if (frei && wolf.getNavigation().moveTo(cx, cy, cz, Math.max(1.0, w.tempo()))) {
                    versuche = 0;
                    postGesperrtGemeldet = false;
                } else if (++versuche > 3) {
                    versuche = 0;
                    if (frei) {
                        if (!DogManager.teleport(wolf, cx, cy, cz)) {
                            DogManager.msgNearbyOwners(e, DogManager.safeName(e.name)
                                    + " findet den Weg zum Posten nicht; die Stelle ist nicht erreichbar.");
                        }
                    } else if (ausweichen(e, w, cx, cy, cz, mitte)) {
                        postGesperrtGemeldet = false;
                    } else if (!postGesperrtGemeldet) {
                        postGesperrtGemeldet = true;
                        DogManager.msgNearbyOwners(e, DogManager.safeName(e.name)
                                + " bleibt stehen: der Weg zum Posten f\u00fchrt \u00fcber den Abgrund.");
                    }
                }
            }
            return;
        }

        LivingEntity feind = DogManager.nearestIntruder(wolf, e, zone,
                PURSUIT_BASE + w.verfolgungsBonus(), w.wachRadius());
        // The intruder search may return targets well outside the zone; anyone more than 6 blocks
        // outside the zone is ignored.
        if (feind != null && !zone.inflate(6.0).contains(feind.getX(), feind.getY(), feind.getZ())) {
            feind = null;
        }

        // Ausserhalb der Leine: Verfolgung abbrechen und zur Ruhelage zurueck.
        if (!zone.inflate(ZONE_LEASH).contains(wolf.getX(), wolf.getY(), wolf.getZ())) {
            if (wolf.getTarget() != null) {
                wolf.setTarget(null);
            }
            letzterFeind = null;
            if (repathCooldown <= 0) {
                repathCooldown = 10;
                if (wegFrei(e, cx, cy, cz)) {
                    fahreZuPunkt(new Vec3(cx, cy, cz), Math.max(1.1, w.tempo()));
                }
            }
            // Runs every tick, so after the reset to 10 the next path attempt comes 10 ticks
            // later.
            repathCooldown--;
            return;
        }

        if (feind != null) {
            if (feind != letzterFeind) {
                letzterFeind = feind;
                // A new intruder shortens the wait before re-pathing to at most 8 minus the
                // reaction bonus, never below 0.
                int max = Math.max(0, 8 - w.reaktionsBonus());
                repathCooldown = Math.min(repathCooldown, max);
                if (w == DogTemperament.WACHSAM) {
                    DogManager.meldeWachsam(e, feind);
                }
            }
            if (wolf.getTarget() != feind) {
                wolf.setTarget(feind);
            }
            wolf.getLookControl().setLookAt(feind, 20.0f, 20.0f);
            if (wolf.distanceToSqr(feind) > REACH_DIST_SQ) {
                if (repathCooldown <= 0) {
                    // Example: reaction bonus 4 gives 8 - 2 = 6 ticks; the result is never below
                    // 2.
                    repathCooldown = Math.max(2, 8 - w.reaktionsBonus() / 2);
                    if (wegFrei(e, feind.getX(), feind.getY(), feind.getZ())) {
                        // Follows the entity itself rather than a fixed point, so the path tracks
                        // a moving intruder.
                        wolf.getNavigation().moveTo(feind, Math.max(1.15, w.tempo()));
                    }
                }
            } else {
                wolf.getNavigation().stop();
            }
            if (repathCooldown > 0) {
                repathCooldown--;
            }
            return;
        }

        letzterFeind = null;
        if (wolf.getTarget() != null) {
            wolf.setTarget(null); // Fokus loesen
        }
        long jetzt = System.currentTimeMillis();

        // Laufende Runde: am Ziel pausieren, sonst weiterlaufen.
        if (runde != null) {
            // A round counts as reached within 1.5 blocks horizontally; the next pause lasts 4 to
            // 12 seconds.
            if (Math.hypot(wolf.getX() - runde.x, wolf.getZ() - runde.z) <= 1.5) {
                runde = null;
                wolf.getNavigation().stop();
                naechsteRundeMs = jetzt + RUNDEN_PAUSE_MIN_MS + wolf.getRandom().nextInt(8000);
            } else if (repathCooldown <= 0) {
                repathCooldown = 10;
                postGesperrtGemeldet = false;
                // If the path or the move fails, the round is dropped and the dog pauses for the
                // minimum time instead of retrying.
                if (!wegFrei(e, runde.x, runde.y, runde.z)
                        || !fahreZuPunkt(runde, Math.max(RUNDEN_TEMPO, w.tempo() * RUNDEN_TEMPO))) {
                    runde = null;
                    naechsteRundeMs = jetzt + RUNDEN_PAUSE_MIN_MS;
                }
            }
            if (repathCooldown > 0) {
                repathCooldown--;
            }
            return;
        }

        // dist is the horizontal distance to the resting position, measured before the leash
        // check.
        if (dist > ZONE_LEASH) {
            if (repathCooldown <= 0) {
                repathCooldown = 20;
                if (wegFrei(e, cx, cy, cz)) {
                    fahreZuPunkt(new Vec3(cx, cy, cz), Math.max(1.0, w.tempo()));
                    postGesperrtGemeldet = false; // naechste Sperre wieder melden
                } else {
                    ausweichen(e, w, cx, cy, cz, mitte);
                }
            }
        } else {
            // An der Ruhelage: stehen bleiben, umherschauen und gelegentlich Runden drehen.
            wolf.getNavigation().stop();
            wolf.getLookControl().setLookAt(cx + (wolf.getRandom().nextDouble() - 0.5) * 8,
                    cy + 1.0, cz + (wolf.getRandom().nextDouble() - 0.5) * 8, 8f, 8f);
            if (jetzt >= naechsteRundeMs) {
                // Starting a new set of rounds only arms 2 to 4 rounds and waits 8 to 16 seconds;
                // the first round starts on a later tick.
                if (rundenUebrig <= 0) {
                    rundenUebrig = 2 + wolf.getRandom().nextInt(3);
                    naechsteRundeMs = jetzt + 8000L + wolf.getRandom().nextInt(8000);
                } else {
                    Vec3 ziel = zonenZiel(e, zone, cx, cz);
                    if (ziel != null && wegFrei(e, ziel.x, ziel.y, ziel.z)
                            && fahreZuPunkt(ziel, Math.max(RUNDEN_TEMPO, w.tempo() * RUNDEN_TEMPO))) {
                        runde = ziel;
                        rundenUebrig--;
                    } else {
                        // Failing to find a round target ends the whole set and waits the maximum
                        // pause.
                        rundenUebrig = 0;
                        naechsteRundeMs = jetzt + RUNDEN_PAUSE_MAX_MS;
                    }
                }
            }
        }
        if (repathCooldown > 0) {
            repathCooldown--;
        }
    }
}
