package de.selsarex.bencraft.dogs.ai;

import de.selsarex.bencraft.dogs.DogsMod;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.model.DogTemperament;
import de.selsarex.bencraft.dogs.service.DogManager;
import de.selsarex.bencraft.dogs.service.DogStore;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Der Routen-Schritt ({@code mode=patrol}): der Hund folgt seiner Route
 * Punkt für Punkt, als verspieltes Wesen mit kurzen Abstechern vom Weg.
 * Während einer Versorgung pausiert die Route.
 *
 * <p>Bewegt sich der Hund nicht mehr auf sein Ziel zu, probiert er einen
 * Umweg oder weicht aus, und als letztes wird er auf das Ziel teleportiert.
 */
public class DogPatrolGoal extends DogDutyGoal {

    private static final double REACH_DIST = 1.4D;
    /** Ab hier wird die Navigation nicht mehr versucht: der Hund
     *  teleportiert direkt zum Route-Punkt. */
    private static final double FAR_DIST = 96.0D;
    private static final int MAX_VERSUCHE = 3;
    /** Fortschrittsfenster: je Fenster muss der Abstand um mindestens
     *  {@link #FENSTER_FORTSCHRITT} Blöcke sinken. */
    private static final int FENSTER_TICKS = 20;
    private static final double FENSTER_FORTSCHRITT = 1.0D;
    private static final int STILL_FENSTER = 2;
    /** Seitlicher Versatz des Umwegs zum Routenziel. */
    private static final double UM_WEG = 5.0D;
    private static final float PFAD_KNOTEN = 2.0F;

    /** Diagnose: fehlgeschlagene Wegberechnungen und eingeschlagene Umwege. */
    public static int wegeFehl;
    public static int umwege;

    private final Wolf wolf;
    /** Aktuelles Ziel. Bei {@link #ausflug} ein temporärer Abstecher,
     *  sonst der angesteuerte Route-Punkt. */
    private Vec3 ziel;
    /** Pause nach Erreichen eines Routenpunkts, Systemzeit in Millisekunden. */
    private long pauseBisMs;
    private int repath;
    /** Countdown des aktuellen Fortschrittsfensters. */
    private int fenster = FENSTER_TICKS;
    /** Abstand zu Beginn des Fensters; {@code <0} = neue Route, kein
     *  Vergleichswert vorhanden. */
    private double letzteDistanz = -1.0D;
    /** Aufeinanderfolgende Fenster ohne Fortschritt. */
    private int stillstand;
    /** Aufeinanderfolgende gescheiterte Versuche am selben Ziel; bei
     *  {@link #MAX_VERSUCHE} wird eskaliert. */
    private int versuche;
    private final Wegwaechter waechter = new Wegwaechter();
    /** Auf einem freiwilligen Abstecher unterwegs? Dann folgt beim
     *  Erreichen kein weiterer. */
    private boolean ausflug;
    /** Abwechselnde Seite des Umwegs ({@link #umweg}). */
    private boolean seite;
    /** Gefundener Eindringling – der Routen-Schritt verfolgt ihn, ohne die
     *  Route zu verlieren. */
    private LivingEntity feind;
    private int feindPruefung;
    private long letzteFeindNavMs;
    private static final double KAMPF_SUCHE = 8.0D;
    private static final double KAMPF_NAH = 3.5D;

	/** Mindestabstand eines Ausweichpunkts. */
	private static final double MIN_ZIEL_ABSTAND = 2.5D;
	/** Höchstzahl der Zwischenpunkte in Folge. */
	private static final int MAX_UMWEGE = 3;

    private int ausweichUmwege;

    public DogPatrolGoal(Wolf wolf) {
        this.wolf = wolf;
        // MOVE and LOOK make this goal exclusive with other goals that steer or turn the wolf.
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private DogEntry dog() {
        return DogStore.getInstance().byUuid(wolf.getUUID().toString());
    }

    /** Liegt die Route in der Welt des Hundes? */
    private boolean routeInDieserWelt(DogEntry dog) {
        String dim = dog.routeDim();
        return dim != null && dim.equals(DogManager.dimensionOf(wolf));
    }

    @Override
    public boolean canUse() {
        DogEntry dog = dog();
        // A nearby fight makes canUse false, which ends the goal so combat goals take over.
        return wolf.isAlive() && !wolf.isPassenger()
                && dog != null && "patrol".equals(dog.mode) && dog.hasPatrol()
                && routeInDieserWelt(dog)
                && !kampfInReichweite(wolf);
    }

    @Override
    public boolean canContinueToUse() {
        // Continuation uses the same conditions, so a mode change, a route change or a change of
        // dimension stops patrolling on the next check.
        return canUse();
    }

    @Override
    public void start() {
        pauseBisMs = 0L;
        repath = 0;
        fenster = FENSTER_TICKS;
        ziel = null;
        letzteDistanz = -1.0D;
        stillstand = 0;
        versuche = 0;
        ausflug = false;
        ausweichSeitMs = 0L;
        ausweichUmwege = 0;
        naechstesAusweichenMs = 0L;
        feind = null;
        feindPruefung = 0;
        letzteFeindNavMs = 0L;
        // größeres Suchbudget für die Wegfindung
        wolf.getNavigation().setMaxVisitedNodesMultiplier(PFAD_KNOTEN);
        DogEntry d = dog();
        if (d != null) {
            ziel = naechsterStand(d);
            fahreZu(d.wesen());
        }
    }

    @Override
    public void stop() {
        wolf.getNavigation().stop();
        wolf.getNavigation().resetMaxVisitedNodesMultiplier();
        ziel = null;
    }

    /**
     * Läuft zum Punkt, zuerst über den Pfad des Wegwächters, sonst direkt.
     * {@code false}, wenn keine Navigation gestartet werden konnte.
     */
    private boolean laufe(Vec3 punkt, double tempo) {
        if (punkt == null) return false;
        Path pfad = waechter.pfadFuer(punkt.x, punkt.y, punkt.z);
        if (pfad != null && pfad.getNodeCount() > 0
                && wolf.getNavigation().moveTo(pfad, tempo)) {
            return true;
        }
        return wolf.getNavigation().moveTo(punkt.x, punkt.y, punkt.z, tempo);
    }

    @Override
    public void tick() {
        DogEntry dog = dog();
        if (dog == null || !dog.hasPatrol()) return;
        // Während einer Versorgung ruht die Route.
        if (DogManager.versorgungAktiv(dog)) return;
        DogTemperament wesen = dog.wesen();

        // Alle 20 Ticks nach Eindringlingen suchen.
        if (feindPruefung > 0) {
            feindPruefung--;
        } else {
            // A scan result holds for 20 ticks. Between scans, a dead or removed target is cleared
            // by the following check.
            feindPruefung = 20;
            // The search radius never drops below KAMPF_SUCHE, because the temperament factor is
            // clamped to at least 1.
            double suche = KAMPF_SUCHE * Math.max(1.0D, wesen.wachRadius());
            AABB zone = wolf.getBoundingBox().inflate(suche);
            feind = DogManager.nearestIntruder(wolf, dog, zone, 0.0D, 1.0D);
        }
        if (feind != null && (!feind.isAlive() || feind.isRemoved())) {
            feind = null;
        }
        if (feind != null) {
            if (wolf.getTarget() != feind) {
                wolf.setTarget(feind);
                DogsMod.LOG.info("[Hundewache] {} verfolgt {} in {} Blöcken (Route bleibt stehen, danach geht es weiter).",
                        DogManager.safeName(dog.name), feind.getType().getDescription().getString(),
                        Math.round(Math.sqrt(wolf.distanceToSqr(feind))));
            }
            wolf.getLookControl().setLookAt(feind, 20.0F, 20.0F);
            if (Math.sqrt(wolf.distanceToSqr(feind)) > KAMPF_NAH) {
                long jetzt = System.currentTimeMillis();
                // Pathing toward the intruder is restarted at most once per second, to avoid
                // recomputing a path every tick.
                if (jetzt - letzteFeindNavMs >= 1000L) {
                    letzteFeindNavMs = jetzt;
                    // Nur hinterherlaufen, wenn der Wegwächter keinen Grund
                    // dagegen meldet.
                    if (waechter.grund(wolf, feind.getX(), feind.getY(), feind.getZ()) == null) {
                        wolf.getNavigation().moveTo(feind, Math.max(1.15D, wesen.tempo()));
                    }
                }
            } else {
                wolf.getNavigation().stop();
            }
            // Returning here leaves ziel and all progress counters untouched, so the route resumes
            // where it stopped once the intruder is gone.
            return;                  // Route pausiert, nicht abgebrochen
        }

        if (ziel == null) {
            ziel = naechsterStand(dog);
            if (ziel == null) return;
            fahreZu(wesen);
            // fahreZu does not clear ziel, but naechsterStand may yield null, so the check guards
            // both paths.
            if (ziel == null) return;
        }
        // The distance is horizontal only, so height differences such as stairs or slabs never
        // block arrival.
        double dist = Math.hypot(wolf.getX() - ziel.x, wolf.getZ() - ziel.z);
        wolf.getLookControl().setLookAt(ziel.x, ziel.y + 0.6D, ziel.z,
                20.0F, 20.0F);

        // 1) Zu weit entfernt: teleportieren statt hinlaufen.
        if (dist > FAR_DIST) {
            DogManager.teleport(wolf, ziel.x, ziel.y, ziel.z);
            ziel = null;
            letzteDistanz = -1.0D;
            return;
        }

        // 2) Pause am Punkt.
        if (System.currentTimeMillis() < pauseBisMs) {
            wolf.getNavigation().stop();
            return;
        }

        // 3) Angekommen?
        if (dist <= REACH_DIST) {
            // A playful dog only takes a side trip when it is not already on one, so a side trip
            // never chains into another and the route always advances afterwards.
            if (!ausflug && wesen == DogTemperament.VERSPIELT
                    && wolf.getRandom().nextFloat() < 0.35F) {
                // freiwilliger Abstecher in der Nähe des Route-Punkts; die
                // Route rückt erst danach weiter
                ausflug = true;
                // The side trip lands at a random offset of up to 6 blocks in x and z from the
                // route point, and anker then drops it onto the ground.
                Vec3 idee = ziel.add(
                        (wolf.getRandom().nextDouble() - 0.5D) * 12.0D, 0.0D,
                        (wolf.getRandom().nextDouble() - 0.5D) * 12.0D);
                // Abstecherziel am Boden verankern
                ziel = anker(wolf.level(), idee);
                fahreZu(wesen);
                return;
            }
            ausflug = false;
            dog.advanceRoute();
            DogStore.getInstance().markDirty();
            // The pause is counted in ticks and converted at 50 ms per tick. For example, pauseMin
            // 20 and pauseMax 60 give 20 to 59 ticks, that is 1.0 to 2.95 s. The Math.max keeps
            // nextInt from receiving 0 when both bounds are equal.
            pauseBisMs = System.currentTimeMillis() + 50L
                    * (wesen.pauseMin() + wolf.getRandom().nextInt(
                    Math.max(1, wesen.pauseMax() - wesen.pauseMin())));
            ziel = naechsterStand(dog);
            stillstand = 0;
            versuche = 0;
            letzteDistanz = -1.0D;
            if (ziel != null) fahreZu(wesen);
            return;
        }

        // 4) Fortschrittsprüfung: verringert sich der Abstand kaum, steht
        //    der Hund fest.
        if (--fenster <= 0) {
            fenster = FENSTER_TICKS;
            // A window only counts as stuck if the distance shrank by less than
            // FENSTER_FORTSCHRITT since the last window. A negative letzteDistanz means there is
            // no baseline yet, so the first window after a new target never counts.
            if (letzteDistanz >= 0.0D
                    && dist > letzteDistanz - FENSTER_FORTSCHRITT) {
                stillstand++;
            } else {
                stillstand = 0;
            }
            letzteDistanz = dist;
        }
        // This needs STILL_FENSTER + 1 stuck windows in a row, which is three windows of 20 ticks,
        // about 60 ticks without real progress.
        if (stillstand > STILL_FENSTER) {
            stillstand = 0;
            versuche++;
            // After MAX_VERSUCHE escalations at the same target, detours are abandoned in favour
            // of a teleport or a fresh route.
            if (versuche >= MAX_VERSUCHE) {
                versuche = 0;
                // Letzte Eskalation: Teleport – nur wenn keine Gefahr gemeldet ist.
                if (DogManager.gefahrGrund(dog()) == null) {
                    DogManager.teleport(wolf, ziel.x, ziel.y, ziel.z);
                    ziel = null;
                    letzteDistanz = -1.0D;
                } else {
                    // Gefahr gemeldet: neu routen statt teleportieren.
                    fahreZu(wesen);
                }
                return;
            }
            boolean ok = umweg(wesen);
            if (!ok) {
                // The second call flips seite again, so it tries the mirrored side of the detour
                // before giving up.
                boolean andereSeite = umweg(wesen);
                // Only when neither side yields a detour is the navigation restarted straight at
                // the target.
                if (!ok && !andereSeite) fahreZu(wesen);  // kein Umweg greift: neu routen
            }
            return;
        }

        // 5) Neu routen, sobald die Navigation fertig ist.
        if (--repath <= 0) {
            repath = 20;
            if (wolf.getNavigation().isDone()) fahreZu(wesen);
        }
    }

    /**
     * Schlägt einen Weg zum aktuellen Ziel ein. Meldet der Wegwächter einen
     * Grund dagegen, wird ausgewichen oder die Gefahr vermerkt; scheitert die
     * Navigation mehrfach, wird ausgewichen oder teleportiert.
     */
    private void fahreZu(DogTemperament wesen) {
        if (ziel == null) return;
        String grund = waechter.grund(wolf, ziel.x, ziel.y, ziel.z);
        if (grund != null) {
            // A successful evasion returns at once. Otherwise the danger is recorded and versuche
            // resets, so the blocked path does not immediately escalate into a teleport.
            if (ausweichen(wesen, grund)) return;
            // Kein Ausweichen möglich: Gefahr vermerken.
            DogManager.wegGefaehrlich(dog(), grund);
            versuche = 0;
            return;
        }
        // Clearing the evasion state here makes the next blockage start a fresh evasion sequence.
        DogManager.wegFrei(dog());
        ausweichSeitMs = 0L;
        ausweichUmwege = 0;
        repath = FENSTER_TICKS;
        if (!laufe(ziel, wesen.tempo())) {
            wegeFehl++;
            versuche++;
            if (versuche >= MAX_VERSUCHE) {
                versuche = 0;
                // Liegt das Ziel mehr als vier Blöcke tiefer, wird ausgewichen
                // statt teleportiert.
                boolean unten = ziel.y < wolf.getY() - 4.0D;
                if (DogManager.gefahrGrund(dog()) != null) {
                    ausweichen(wesen, "Weg zum Ziel gesperrt");
                } else if (unten) {
                    ausweichen(wesen, "Ziel " + (int) ziel.y + " liegt tiefer, kein Weg hinunter");
                } else {
                    // Teleport als letztes Mittel.
                    DogManager.teleport(wolf, ziel.x, ziel.y, ziel.z);
                    letzteDistanz = -1.0D;
                    stillstand = 0;
                }
            }
        }
    }

    /**
     * Verankert den nächsten Routenpunkt am Boden. Ist er nicht begehbar,
     * wird die Sperre gemeldet (nicht doppelt derselbe Grund) und
     * {@code null} zurückgegeben.
     */
    private Vec3 naechsterStand(DogEntry dog) {
        if (dog == null) return null;
        Vec3 stand = anker(wolf.level(), dog.nextRoutePoint());
        String mangel = stand == null ? "kein Boden unter dem Punkt"
                : Wegwaechter.standFehler(wolf.level(), wolf, stand.x, stand.y, stand.z);
        if (stand != null && mangel == null) return stand;
        // The point number shown is one-based.
        String grund = "Routenpunkt " + (dog.nextRouteIndex() + 1) + " versperrt: " + mangel;
        // Reporting only when the reason changes keeps the same blocked point from being logged
        // every tick.
        if (!grund.equals(DogManager.gefahrGrund(dog))) {
            DogManager.wegGefaehrlich(dog, grund);
        }
        return null;
    }

    /**
     * Seitlicher Umweg: statt die Wand direkt anzulaufen, ein Stück versetzt
     * vorbei (wechselnde Seite). Gibt {@code true}, wenn ein Umweg
     * eingeschlagen wurde.
     */
    private boolean umweg(DogTemperament wesen) {
        if (ziel == null) return false;
        double dx = ziel.x - wolf.getX();
        double dz = ziel.z - wolf.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Below 3 blocks a 5-block sideways point would overshoot the target, so no detour is
        // tried.
        if (d < 3.0D) return false;             // zu nah für einen Umweg
        seite = !seite;
        // The sign alternates with every call, so consecutive detours go left, then right, then
        // left again. 0.62 rad rotates the heading by about 35 degrees.
        double winkel = (seite ? 1 : -1) * 0.62D;   // ~35° Versatz
        double cos = Math.cos(winkel);
        double sin = Math.sin(winkel);
        double rx = dx * cos - dz * sin;
        double rz = dx * sin + dz * cos;
        // The rotated direction is normalised by d and scaled to UM_WEG. For example, a target 10
        // blocks due east gives a point about 4.1 blocks east and 2.9 blocks to one side.
        Vec3 um = new Vec3(wolf.getX() + rx / d * UM_WEG, ziel.y,
                wolf.getZ() + rz / d * UM_WEG);
        // Umwegpunkt am Boden verankern.
        Vec3 umStand = anker(wolf.level(), um);
        if (umStand == null) return false;      // kein Boden am Umwegpunkt
        String grund = waechter.grund(wolf, umStand.x, umStand.y, umStand.z);
        if (grund == null) grund = Wegwaechter.standFehler(wolf.level(), wolf,
                umStand.x, umStand.y, umStand.z);
        if (grund != null) {
            DogManager.wegGefaehrlich(dog(), "Ausweichweg: " + grund);
            return false;            // kein gangbarer Umweg
        }
        boolean ok = laufe(umStand, wesen.tempo());
        if (ok) {
            umwege++;
            repath = FENSTER_TICKS;
        }
        return ok;
    }

    /**
     * Läuft direkt zu einem Ausweichpunkt und setzt bei Erfolg die
     * Fortschrittszähler zurück.
     */
    private boolean fahreZuPunkt(Vec3 punkt, DogTemperament wesen) {
        if (punkt == null) return false;
        boolean ok = laufe(punkt, Math.max(1.0D, wesen.tempo()));
        if (ok) {
            repath = FENSTER_TICKS;
            versuche = 0;
            stillstand = 0;
            letzteDistanz = -1.0D;
        }
        return ok;
    }

    // ── Ausweichen (Hindernis voraus) ──────────────────────────────────────────
    /**
     * Erst nach so langem Ausweichen werden andere Routenpunkte oder der
     * letzte sichere Stand gewählt.
     */
    private static final long AUSWEICH_ZEIT_MS = 2_000L;
    /** Beginn des aktuellen Ausweichens; {@code 0} = keines. */
    private long ausweichSeitMs;
    /** Frühester Zeitpunkt des nächsten Ausweichversuchs. */
    private long naechstesAusweichenMs;

    /**
     * Hindernis auf dem Weg: erst ein Zwischenpunkt Richtung Ziel, dann ein
     * anderer Routenpunkt, zuletzt der letzte sichere Stand. Gibt
     * {@code true}, wenn ein Ausweg eingeschlagen wurde.
     */
    private boolean ausweichen(DogTemperament wesen, String grund) {
        // Höchstens ein Versuch pro Sekunde.
        long jetzt = System.currentTimeMillis();
        // The one-second throttle also applies when called from fahreZu, so repeated calls within
        // a second report failure without trying anything.
        if (ziel == null || jetzt < naechstesAusweichenMs) return false;
        naechstesAusweichenMs = jetzt + 1_000L;
        if (ausweichSeitMs == 0L) ausweichSeitMs = jetzt;
        DogEntry dog = dog();
        String hund = dog == null ? "Hund" : DogManager.safeName(dog.name);
        // Zwischenpunkte nur bis MAX_UMWEGE in Folge.
        Vec3 punkt = null;
        // After MAX_UMWEGE intermediate points in a row, only other route points or the safe stand
        // are tried, until a direct route succeeds again.
        if (ausweichUmwege < MAX_UMWEGE) {
            punkt = Ausweich.pruefe(waechter, wolf,
                    Ausweich.zwischenpunkte(ziel), MIN_ZIEL_ABSTAND);
        }
        if (punkt != null && fahreZuPunkt(punkt, wesen)) {
            umwege++;
            ausweichUmwege++;
            DogManager.wegFrei(dog);
            DogsMod.LOG.info("[Hundewache] {} läuft einen Umweg nach {} / {} / {} (Weg zum Ziel war {}).",
                    hund, (int) punkt.x, (int) punkt.y, (int) punkt.z, grund);
            return true;
        }
        // Kein Zwischenpunkt: einen anderen erreichbaren Routenpunkt wählen.
        if (dog != null && dog.route().size() > 1 && jetzt - ausweichSeitMs >= AUSWEICH_ZEIT_MS) {
            int laenge = dog.route().size();
            // The scan starts after the current index and wraps with the modulo, so every other
            // point is checked once and the blocked one is skipped.
            for (int offset = 1; offset < laenge; offset++) {
                int index = (dog.nextRouteIndex() + offset) % laenge;
                DogEntry.Point rp = dog.route().get(index);
                if (rp == null) continue;
                Vec3 kandidat = Ausweich.pruefe(waechter, wolf,
                        Ausweich.einer(new Vec3(rp.x + 0.5D, rp.y, rp.z + 0.5D)), MIN_ZIEL_ABSTAND);
                if (kandidat == null) continue;
                // The route index is moved to the chosen point and persisted, so the route
                // continues from there.
                dog.patrolIndex = index;
                DogStore.getInstance().markDirty();
                ziel = kandidat;
                ausweichSeitMs = 0L;
                ausweichUmwege = 0;
                // The guard's cached state is dropped because the target has changed.
                waechter.vergiss();
                if (fahreZuPunkt(kandidat, wesen)) {
                    DogManager.wegFrei(dog);
                    DogsMod.LOG.info("[Hundewache] {} nimmt Routenpunkt {} statt des gesperrten Punktes (Weg war {}).",
                            hund, index + 1, grund);
                    return true;
                }
            }
        }
        // Sonst zum letzten sicheren Stand zurück.
        Vec3 rueckweg = dog == null ? null : DogManager.letzterSichererStand(dog);
        // The retreat to the last safe stand is also held back until evasion has lasted two
        // seconds.
        if (rueckweg != null
                && jetzt - ausweichSeitMs >= AUSWEICH_ZEIT_MS
                && waechter.grund(wolf, rueckweg.x, rueckweg.y, rueckweg.z) == null
                && fahreZuPunkt(rueckweg, wesen)) {
            DogManager.wegFrei(dog);
            DogsMod.LOG.info("[Hundewache] {} zieht sich auf den letzten sicheren Stand zurück ({} / {} / {}), Weg war {}.",
                    hund, (int) rueckweg.x, (int) rueckweg.y, (int) rueckweg.z, grund);
            return true;
        }
        return false;
    }

    /**
     * Verankert einen Routenpunkt (Blockmitte) am Boden.
     *
     * @return der Standpunkt, oder {@code null} ohne Boden
     */
    static Vec3 anker(Level welt, DogEntry.Point rp) {
        if (rp == null || welt == null) return null;
        return anker(welt, new Vec3(rp.x + 0.5D, rp.y, rp.z + 0.5D));
    }

    /**
     * Sucht von einem Block über bis vier Blöcke unter dem Punkt den ersten
     * Block mit Kollisionsform und gibt die Oberkante seiner Mitte zurück;
     * {@code null}, wenn keiner gefunden wird.
     */
    public static Vec3 anker(Level welt, Vec3 gesucht) {
        if (welt == null || gesucht == null) return null;
        BlockPos spalte = BlockPos.containing(gesucht.x, gesucht.y, gesucht.z);
        BlockPos boden = null;
        // The search runs from one block above down to four below, so the first solid block found
        // is the highest in that range.
        for (int dy = 1; dy >= -4; dy--) {
            BlockPos p = spalte.offset(0, dy, 0);
            VoxelShape shape = welt.getBlockState(p).getCollisionShape(welt, p);
            if (!shape.isEmpty()) {
                boden = p;
                break;
            }
        }
        if (boden == null) return null;
        // The walking surface is the top of the collision shape, so a slab gives y + 0.5 and a
        // full block gives y + 1.
        double laufFlaeche = boden.getY()
                + welt.getBlockState(boden).getCollisionShape(welt, boden)
                .max(Direction.Axis.Y);
        return new Vec3(boden.getX() + 0.5D, laufFlaeche, boden.getZ() + 0.5D);
    }

    private long restPause() {
        long ms = pauseBisMs - System.currentTimeMillis();
        // The remaining pause is reported in ticks and never goes below zero.
        return Math.max(0L, ms / 50L);
    }

    /** Zustandszeile zur Fehlersuche. */
    public String info() {
        if (ziel == null) {
            return "§7Ziel=§fkeins §7Pause=§f" + restPause()
                    + " §7Stillstand=§f" + stillstand
                    + " §7Versuche=§f" + versuche;
        }
        double dist = Math.hypot(wolf.getX() - ziel.x, wolf.getZ() - ziel.z);
        return "§7Ziel=§f" + (int) ziel.x + "/" + (int) ziel.z
                + " §7Abstand=§f" + String.format("%.1f", dist)
                + " §7Pause=§f" + restPause()
                + " §7Stillstand=§f" + stillstand
                + " §7Versuche=§f" + versuche
                + " §7Fenster=§f" + fenster
                + " §7navFertig=§f" + wolf.getNavigation().isDone();
    }

    static int punkte(DogEntry dog) {
        return dog.route().size();
    }
}
