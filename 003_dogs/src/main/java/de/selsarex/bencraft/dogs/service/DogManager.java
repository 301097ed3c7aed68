/*
 * Runs the server-side care of registered tame wolves (dogs), with all state held in static fields
 * and maps keyed by the wolf's UUID string. tick is called once per server tick. On each call it
 * plays queued flute notes, draws particle markers for players viewing a dog and pushes network
 * updates. On every tenth call it runs a service pass over each DogEntry in the store: it finds
 * the wolf, copies its data into the entry, reinstalls goals, applies the mode, frees or rescues
 * the dog, and runs bed, bowl and guard-zone behaviour. Player actions such as registering,
 * renaming, setting modes, routes, corners, posts, beds and buddy, whistling and reviving first
 * check ownership with isOwner, then change the entry and save the store. ablegen, sterbeEintrag
 * and a revival clear the per-dog runtime maps.
 */
package de.selsarex.bencraft.dogs.service;

import de.selsarex.bencraft.dogs.DogsMod;
import de.selsarex.bencraft.dogs.DogsRegistry;
import de.selsarex.bencraft.dogs.ai.CreeperWardGoal;
import de.selsarex.bencraft.dogs.ai.DogDutyGoal;
import de.selsarex.bencraft.dogs.ai.DogFollowGoal;
import de.selsarex.bencraft.dogs.ai.DogGuardGoal;
import de.selsarex.bencraft.dogs.ai.DogPatrolGoal;
import de.selsarex.bencraft.dogs.ai.Wegwaechter;
import de.selsarex.bencraft.dogs.block.HundenapfBlock;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.model.DogTemperament;
import de.selsarex.bencraft.dogs.model.Hundenamen;
import de.selsarex.bencraft.dogs.net.DogsNet;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Not instantiable (private constructor). Callers reach everything through static methods, and the
 * service pass reads and writes the same static maps that the player-action methods touch.
 */
public final class DogManager {
    /**
     * Horizontal reach of the whistle for the walk-over choice: a buddy nearer than this walks to
     * the player, a farther one is teleported. TREU dogs get WHISTLE_TREU_FAKTOR on top, so 160 ×
     * 1.2 = 192 blocks.
     */
    private static final double WHISTLE_RANGE = 160.0d;
    private static final double WHISTLE_TREU_FAKTOR = 1.2d;
    /**
     * Written into rufBis when a buddy is called on foot: 120000 ms, so the call lasts two minutes
     * after the whistle.
     */
    private static final long RUF_DAUER_MS = 120000;
    /**
     * Used by zoneAabb. The zone box is at least ZONE_HEIGHT blocks tall, and BORDER_PUSH extends
     * the maximum corners by one so the corner blocks themselves lie inside.
     */
    private static final double ZONE_HEIGHT = 3.0d;
    private static final double BORDER_PUSH = 1.0d;
    /**
     * Escaped mobs are put back at least this many blocks inside each horizontal border (see clamp
     * in containMobs).
     */
    private static final double ESCAPE_TOLERANCE = 2.5d;
    /**
     * Per guard dog UUID, the UUIDs of mobs once seen inside its zone. Only mobs in this set are
     * teleported back when later found outside. Mobs that were never inside are left alone.
     */
    private static final Map<String, Set<UUID>> CONTAINED = new ConcurrentHashMap();
    /**
     * Counts calls to tick up to 10. Each time it reaches 10 a service pass runs and the counter
     * resets.
     */
    private static int tickCounter = 0;
    /**
     * Counts service passes. After 60 passes (600 ticks) the store is saved if dirty.
     */
    private static int saveCounter = 0;
    /**
     * One timestamp shared by all dogs, so meldeWachsam sends at most one alert every 4 s across
     * the whole server, not per dog.
     */
    private static long letzteWachmeldung = 0;
    /**
     * Delayed flute notes. tonSpaeter adds to it and spieleToene plays and removes due notes by
     * comparing against tickTotal.
     */
    private static final Queue<Ton> TON_SPAETER = new ArrayDeque();
    /**
     * From here the counters only feed diagnose. tickTotal also serves as the tick clock for
     * delayed notes and the 20- and 40-tick cadences in bettDienst.
     */
    private static long tickTotal = 0;
    private static long lastTickAt = 0;
    private static long dienstLaeufe = 0;
    private static int lastScanWolves = 0;
    private static int lastScanTamed = 0;
    private static long vollScans = 0;
    private static long dienstZeitLetzte = 0;
    private static long dienstZeitSum = 0;
    private static long dienstZeitMax = 0;
    private static long dienstZeitProben = 0;
    /**
     * Weak reference to the Wolf object last seen for each UUID. A new object with the same UUID
     * shows up as a mismatch in zielePruefen, and its goals are then installed again. The weak
     * reference keeps the map from holding unloaded wolves in memory.
     */
    private static final Map<String, WeakReference<Wolf>> FIGUR = new ConcurrentHashMap();
    private static MinecraftServer server;
    /**
     * Per player UUID: the time until which a dog's markers are shown regardless of the held item
     * (ZEIGE_BIS), and which dog that is (ZEIGE_WER). Both are set together by zeigePunkte.
     */
    private static final Map<String, Long> ZEIGE_BIS = new ConcurrentHashMap();
    private static final Map<String, String> ZEIGE_WER = new ConcurrentHashMap();
    /**
     * Markers are redrawn on every fifth tick, so four times a second at the normal 20 ticks per
     * second.
     */
    private static final int PUNKTE_TAKT = 5;
    private static int punkteTakt = 0;
    /**
     * Horizontal distance from the viewer beyond which marker beams and line samples are skipped.
     */
    private static final double SICHT_WEITE = 256.0d;
    public static long partikelGesendet = 0;
    public static int partikelLetzteRunde = 0;
    public static int punkteSpieler = 0;
    /**
     * Fall rescue tuning. A dog more than STURZ_TIEFE blocks below its last safe stand counts as
     * fallen. In the air, a fallDistance above STURZ_FANG counts. On the ground, drops of more
     * than STURZ_FREI (5.5 in duty modes) count. STURZ_SERIE_MAX rescues within STURZ_SERIE_MS
     * (three minutes) end the duty.
     */
    public static final int STURZ_TIEFE = 8;
    private static final float STURZ_FANG = 5.5f;
    private static final double STURZ_FREI = 6.0d;
    private static final int STURZ_SERIE_MAX = 3;
    private static final long STURZ_SERIE_MS = 180000;
    /**
     * A bowl portion heals 6 HP. A dog heads for a bowl once its health is below half of its
     * maximum.
     */
    private static final float NAPF_HEILUNG = 6.0f;
    private static final float NAPF_SCHWELLE = 0.5f;
    /**
     * Buddy dogs get HUND_MAX_LEBEN × BUDDY_FAKTOR = 40 × 1.5 = 60 max health, other registered
     * dogs 40.
     */
    public static final double BUDDY_FAKTOR = 1.5d;
    private static final double HUND_MAX_LEBEN = 40.0d;
    /**
     * Field for Mob.targetSelector, looked up by reflection on first use and cached. It is
     * volatile so the lazily stored Field is visible to other threads.
     */
    private static volatile Field zielFeld;
    /**
     * The number of experience levels a revival costs. wiederbelebenChecked checks it and deducts
     * it.
     */
    public static final int WIEDERBELEBUNG_STUFEN = 20;
    public static final boolean PROBEBETRIEB = false;
    /**
     * Kept non-negative by pruefStufenSetzen and read back by pruefStufen.
     */
    private static int pruefStufen = 0;
    /**
     * freierPlatzNeben searches square rings 1 to 3 around the player for a spot next to them.
     */
    private static final int BUDDY_PLATZ_WEITE = 3;
    /**
     * Horizontal limit for teleport(). Height differences are not limited.
     */
    public static final double TELEPORT_MAX = 256.0d;

    /** A flute note that is played a few ticks later. */
    private record Ton(Level level, double x, double y, double z, long faellig, float lautstaerke, float tonhoehe) {
    }

    /**
     * Builds one §-coloured status line. avg is the integer mean of service-pass durations in
     * nanoseconds, divided by 1e6 for ms. With no samples yet it is 0 instead of a division by
     * zero. The fall, route-search and suffocation sections are appended only when their counters
     * are non-zero.
     */
    public static String diagnose(MinecraftServer server) {
        long now = System.currentTimeMillis();
        long avg = dienstZeitProben == 0 ? 0L : dienstZeitSum / dienstZeitProben;
        return "§7Tick-Aufrufe: §f" + tickTotal + " §7letzter vor §f" + (lastTickAt == 0 ? "nie" : (now - lastTickAt) + " ms") + " §7Dienstläufe: §f" + dienstLaeufe + " §7Dienstlauf: §f" + String.format(Locale.ROOT, "%.3f ms Ø, %.3f ms max, %.3f ms zuletzt", avg / 1000000.0d, dienstZeitMax / 1000000.0d, dienstZeitLetzte / 1000000.0d) + " §7Voll-Scans: §f" + vollScans + " §7Wölfe (geladen/eigen): §f" + lastScanWolves + "/" + lastScanTamed + " §7Feindsuche: §f" + feindSuchen + " Suchen, " + bettWachungen + " Körbchen-Wachen §7Anzeige: §f" + partikelGesendet + " Partikel gesamt, " + partikelLetzteRunde + " je Runde an " + punkteSpieler + " Spieler (ohne Client gemessen) §7Register: §f" + store().count() + " Hunde §7Gedächtnis: §f" + store().gedaechtnisGroesse() + (DogPatrolGoal.wegeFehl > 0 ? " §7Wegsuche: §f" + DogPatrolGoal.wegeFehl + " fehl (Ausweicher: " + DogPatrolGoal.umwege + ")" : "") + " §7Wachgehalten: §f" + DogTickets.lage() + (DogTickets.kettenZellen() > 0 ? " §7(+ " + DogTickets.kettenZellen() + " Ruf-Zellen)" : "") + ((sturzAbgewehrt > 0 || wegeGefaehrlich > 0 || rettungen > 0) ? " §7Sturzschutz: §f" + sturzAbgewehrt + " Stürze abgewiesen, " + wegeGefaehrlich + " Wege abgelehnt, " + rettungen + " Rettungen" : "") + " §7Server: §f" + (server == null ? "?" : server.getPlayerList().getPlayers().size() + " Spieler") + ((erstickenAbgewehrt > 0 || befreiungen > 0) ? " §7Ersticken: §f" + erstickenAbgewehrt + " Schäden abgewiesen, " + befreiungen + " Befreiungen" : "");
    }

    private DogManager() {
    }

    /**
     * Every store access in this class goes through the DogStore singleton.
     */
    public static DogStore store() {
        return DogStore.getInstance();
    }

    public static MinecraftServer server() {
        return server;
    }

    /**
     * A null player falls back to the server stored by setServer.
     */
    public static MinecraftServer serverOf(Player player) {
        return player == null ? server : player.level().getServer();
    }

    /**
     * Must be called before messages, revival, buddy changes and owner lookups can work. Those
     * paths read the static server and do nothing or report an error while it is null.
     */
    public static void setServer(MinecraftServer s) {
        server = s;
    }

    /**
     * Shows the markers of dog e to this player for ms milliseconds, even without the register
     * item in hand. A second call replaces the first, because both maps hold one value per player.
     */
    public static void zeigePunkte(ServerPlayer player, DogEntry e, long ms) {
        if (player == null || e == null) {
            return;
        }
        ZEIGE_BIS.put(player.getUUID().toString(), System.currentTimeMillis() + ms);
        ZEIGE_WER.put(player.getUUID().toString(), e.uuid);
    }

    private static void punkteZeigen(MinecraftServer server) {
        // Pre-increment: the counter reaches PUNKTE_TAKT on every fifth call and then resets, so
        // four out of five calls return at once.
        if (++punkteTakt < PUNKTE_TAKT) {
            return;
        }
        punkteTakt = 0;
        long now = System.currentTimeMillis();
        int partikel = 0;
        int zusehende = 0;
        // Counts particles and viewing players for this round only. The per-round values are
        // overwritten and only partikelGesendet accumulates.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            DogEntry ziel = zeigeZiel(p, now);
            if (ziel != null) {
                zusehende++;
                partikel += punkteSenden(p, ziel);
            }
        }
        partikelLetzteRunde = partikel;
        punkteSpieler = zusehende;
        partikelGesendet += partikel;
    }

    /**
     * Chooses which dog's markers a player sees. A running zeigePunkte window comes first.
     * Otherwise the player must hold the register item in either hand, and then the dog selected
     * over the network is used, or failing that the first dog in the owner's list.
     */
    private static DogEntry zeigeZiel(ServerPlayer player, long now) {
        String pid = player.getUUID().toString();
        Long bis = ZEIGE_BIS.get(pid);
        // An expired window is not removed, only ignored. The next zeigePunkte call overwrites it.
        if (bis != null && now < bis) {
            return store().byUuid(ZEIGE_WER.get(pid));
        }
        // Only null or non-null matters here: the text for main or off hand is not used further.
        String hand = player.getMainHandItem().is(DogsRegistry.HUNDEREGISTER) ? "haupt" : player.getOffhandItem().is(DogsRegistry.HUNDEREGISTER) ? "neben" : null;
        if (hand == null) {
            return null;
        }
        DogEntry e = store().byUuid(DogsNet.selected(player));
        if (e != null) {
            return e;
        }
        List<DogEntry> hunde = store().ofOwner(player.getUUID());
        if (hunde.isEmpty()) {
            return null;
        }
        return hunde.get(0);
    }

    /**
     * Fills the four per-category counters (corners, route, post, bed) while actually sending, and
     * returns their sum.
     */
    private static int punkteSenden(ServerPlayer player, DogEntry e) {
        int[] anzahl = new int[4];
        punkteZaehlen(e, player.position(), anzahl, player);
        return anzahl[0] + anzahl[1] + anzahl[2] + anzahl[3];
    }

    /**
     * With a null player nothing is sent but the counts are still computed, which is how
     * punkteProbe measures. Corners form a closed ring when there are more than two. With exactly
     * two, only the segment 0→1 is drawn, and a single corner gets no line.
     */
    private static void punkteZaehlen(DogEntry e, Vec3 von, int[] anzahl, ServerPlayer player) {
        List<DogEntry.Point> ecken = e.corners;
        for (int i = 0; i < ecken.size(); i++) {
            anzahl[0] = anzahl[0] + strahl(player, von, ecken.get(i), ParticleTypes.FLAME, 6);
            // Trace with four corners: i = 0..3 gives the segments 0→1, 1→2, 2→3 and, through the
            // modulo, 3→0. With two corners, i = 1 fails both tests, so the segment is not drawn
            // twice.
            if (i + 1 < ecken.size() || ecken.size() > 2) {
                anzahl[0] = anzahl[0] + linie(player, von, ecken.get(i), ecken.get((i + 1) % ecken.size()), ParticleTypes.FLAME);
            }
        }
        List<DogEntry.Point> route = e.route;
        // The route is an open line, and each beam is two particles taller than the one before:
        // point 0 gets 5, point 3 gets 11, so the order is readable in the world.
        for (int i = 0; i < route.size(); i++) {
            anzahl[1] = anzahl[1] + strahl(player, von, route.get(i), ParticleTypes.END_ROD, 5 + (2 * i));
            if (i + 1 < route.size()) {
                anzahl[1] = anzahl[1] + linie(player, von, route.get(i), route.get(i + 1), ParticleTypes.END_ROD);
            }
        }
        if (e.post != null) {
            anzahl[2] = anzahl[2] + strahl(player, von, e.post, ParticleTypes.END_ROD, 8);
        }
        if (e.bett != null) {
            anzahl[3] = anzahl[3] + strahl(player, von, e.bett, ParticleTypes.CLOUD, 6);
        }
    }

    /**
     * Dry run of the marker drawing from any position. It sends nothing and reports how many
     * particles each category would produce within the 256-block range.
     */
    public static String punkteProbe(DogEntry e, Vec3 von) {
        int[] anzahl = new int[4];
        punkteZaehlen(e, von, anzahl, null);
        return "§7Ecken §f" + anzahl[0] + " §7Route §f" + anzahl[1] + " §7Posten §f" + anzahl[2] + " §7Körbchen §f" + anzahl[3] + " §7gesamt §f" + (anzahl[0] + anzahl[1] + anzahl[2] + anzahl[3]) + " §7(Weite 256 Blöcke)";
    }

    /**
     * Draws a vertical column of hoehe particles over the block centre, starting 0.25 above the
     * block and spaced 0.45 apart. It returns hoehe whenever the point is in range, even with no
     * player, so counting and sending stay in step. The range check is horizontal only.
     */
    private static int strahl(ServerPlayer player, Vec3 von, DogEntry.Point p, ParticleOptions art, int hoehe) {
        if (p == null || von == null || Math.hypot(von.x - p.x, von.z - p.z) > SICHT_WEITE) {
            return 0;
        }
        for (int i = 0; i < hoehe; i++) {
            if (player != null) {
                // The particles go to this one player rather than everyone near the point.
                player.level().sendParticles(player, art, true, true, p.x + 0.5d, p.y + 0.25d + (i * 0.45d), p.z + 0.5d, 1, 0.03d, 0.02d, 0.03d, 0.0d);
            }
        }
        return hoehe;
    }

    /**
     * Dots a straight line between two points of the same dimension. Identical point objects and
     * nearly vertical pairs (horizontal length under 0.5) draw nothing. There is one sample about
     * every two blocks, with at most 64 segments.
     */
    private static int linie(ServerPlayer player, Vec3 von, DogEntry.Point a, DogEntry.Point b, ParticleOptions art) {
        if (a == null || b == null || a == b || von == null || !a.sameDim(b.dim)) {
            return 0;
        }
        double ddx = b.x - a.x;
        double ddz = b.z - a.z;
        double ddy = b.y - a.y;
        double boden = Math.hypot(ddx, ddz);
        if (boden < 0.5d) {
            return 0;
        }
        // n = ceil(length / 2), clamped to 1..64, and the loop runs i = 0..n inclusive. A 10-block
        // line gives n = 5 and six dots. A 200-block line is capped at 64 segments, 65 dots about
        // 3.1 blocks apart.
        int n = (int) Math.min(64.0d, Math.max(1.0d, Math.ceil(boden / 2.0d)));
        int gesendet = 0;
        for (int i = 0; i <= n; i++) {
            double s = (double) i / n;
            double x = a.x + 0.5d + (ddx * s);
            double y = a.y + 0.3d + (ddy * s);
            double z = a.z + 0.5d + (ddz * s);
            // Each dot is range-checked on its own, so a long line is partly drawn when only one
            // end is near the viewer.
            if (Math.hypot(von.x - x, von.z - z) > SICHT_WEITE) {
                continue;
            } else {
                if (player != null) {
                    player.level().sendParticles(player, art, true, true, x, y, z, 1, 0.03d, 0.02d, 0.03d, 0.0d);
                }
                gesendet++;
            }
        }
        return gesendet;
    }

    /**
     * Entry point once per server tick. A null server returns before any counter moves, so
     * tickTotal and tickCounter stay in step and service passes fall on ticks where tickTotal is a
     * multiple of 10.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        tickTotal++;
        lastTickAt = System.currentTimeMillis();
        spieleToene();
        punkteZeigen(server);
        DogsNet.tickPush(server);
        // Everything below is the service pass, run on every tenth call.
        if (++tickCounter < 10) {
            return;
        }
        tickCounter = 0;
        dienstLaeufe++;
        // Even-numbered passes (every 20 ticks) are the full ones. They also refresh DogTickets
        // and run guard containment.
        boolean voll = dienstLaeufe % 2 == 0;
        long tDienst = System.nanoTime();
        if (voll) {
            DogTickets.pflege(server);
        }
        // Every 20th pass (200 ticks), every loaded wolf in every level is counted, and each tame
        // one gets ensureGoals, whether registered or not. This catches wolves the per-entry loop
        // never sees.
        if (voll && dienstLaeufe % 20 == 0) {
            vollScans++;
            lastScanWolves = 0;
            lastScanTamed = 0;
            for (ServerLevel world : server.getAllLevels()) {
                for (Entity entity : world.getAllEntities()) {
                    if (entity instanceof Wolf w && !entity.isRemoved()) {
                        lastScanWolves++;
                        if (w.isTame()) {
                            lastScanTamed++;
                            ensureGoals(w);
                        }
                    }
                }
            }
        }
        // Order matters for each living, loaded dog. Stored data is refreshed first, then goals
        // are checked for a new entity object, then the mode is applied, then freeing or rescue,
        // then bed and bowl behaviour, and finally zone containment.
        for (DogEntry e : store().all()) {
            if (e.tot) {
                e.intruders = 0;
                e.status = "verstorben";
            } else {
                Wolf wolf = resolve(server, e);
                // resolve only looks in the dimension recorded in the entry. A wolf that is
                // unloaded, or that has moved to another dimension without the entry following,
                // shows as not loaded.
                if (wolf == null) {
                    e.status = "nicht geladen";
                    e.intruders = 0;
                } else if (!wolf.isAlive()) {
                    sterbeEintrag(e);
                } else {
                    refresh(e, wolf);
                    zielePruefen(wolf);
                    applyMode(e, wolf);
                    // A dog that was freed from a block on this pass skips the fall rescue, so it
                    // is not moved twice in one pass.
                    if (!befreiung(e, wolf)) {
                        rettung(e, wolf);
                    }
                    bettDienst(e, wolf);
                    napfDienst(e, wolf);
                    // Same condition as voll: containment runs every 20 ticks, only for dogs in
                    // guard mode.
                    if ("guard".equals(e.mode) && dienstLaeufe % 2 == 0) {
                        containMobs(e, wolf);
                    }
                }
            }
        }
        // Unregistered tame wolves near bowls are handled every fourth pass (40 ticks).
        if (dienstLaeufe % 4 == 0) {
            napfFremdDienst(server);
        }
        // Measures only the service pass. The per-tick notes, markers and network push before
        // tDienst are not included.
        dienstZeitLetzte = System.nanoTime() - tDienst;
        dienstZeitSum += dienstZeitLetzte;
        dienstZeitProben++;
        if (dienstZeitLetzte > dienstZeitMax) {
            dienstZeitMax = dienstZeitLetzte;
        }
        // 60 passes × 10 ticks = 600 ticks, about 30 s at 20 ticks per second.
        if (++saveCounter >= 60) {
            saveCounter = 0;
            store().saveIfDirty();
        }
        // tickTotal is a multiple of 10 on every pass, so this runs on the pass where it reaches a
        // multiple of 600, also about every 30 s.
        if (tickTotal % 600 == 0) {
            napfAblagePflege(server);
        }
    }

    private static void zielePruefen(Wolf wolf) {
        String u = wolf.getUUID().toString();
        WeakReference<Wolf> ref = FIGUR.get(u);
        // The identity check keeps this cheap on every pass. Only a different Wolf object for the
        // same UUID goes on to the rebuild.
        if (ref != null && ref.get() == wolf) {
            return;
        }
        // Hunting goals taken from the old object belong to it; the new one is scanned afresh.
        if (ref != null) {
            JAGD.remove(u);
        }
        // ensureGoals runs only after the new object is recorded, so it runs once per entity
        // object and not on every pass.
        FIGUR.put(u, new WeakReference<>(wolf));
        ensureGoals(wolf);
    }

    /**
     * Removes bowl records whose block is loaded but is no longer a bowl or is empty. Records in
     * unloaded chunks or unknown dimensions are kept. The bowl store is saved once at the end, and
     * only if something was removed.
     */
    private static void napfAblagePflege(MinecraftServer server) {
        NapfStore st = NapfStore.getInstance();
        List<NapfStore.Eintrag> alle = st.alle();
        if (alle.isEmpty()) {
            return;
        }
        int weg = 0;
        for (ServerLevel world : server.getAllLevels()) {
            String dim = dimOf(world);
            for (NapfStore.Eintrag e : alle) {
                if (dim.equals(e.dim)) {
                    BlockPos pos = e.pos();
                    if (world.isLoaded(pos)) {
                        BlockState state = world.getBlockState(pos);
                        // istNapf is tested first so that FUELLUNG is only read from a block state
                        // that has that property.
                        if (!DogsRegistry.istNapf(state) || state.getValue(HundenapfBlock.FUELLUNG) <= 0) {
                            st.entferne(e.dim, e.x, e.y, e.z);
                            weg++;
                            DogsMod.LOG.info("[Hundewache] Napf-Ablage aufgeräumt: {} / {} / {} ({}).", pos.getX(), pos.getY(), pos.getZ(), DogsRegistry.istNapf(state) ? "Napf leer" : "kein Napf mehr");
                        }
                    }
                }
            }
        }
        if (weg > 0) {
            st.save();
        }
    }

    /**
     * Patrol and guard are the duty modes. They get the stricter 5.5-block drop limit in rettung.
     */
    private static boolean dienstModus(DogEntry e) {
        return "patrol".equals(e.mode) || "guard".equals(e.mode);
    }

    /**
     * Timestamps of recent fall rescues per dog, used as a sliding window by sturzMerken.
     */
    private static final Map<String, ArrayDeque<Long>> STURZ_SERIE = new ConcurrentHashMap();
    /**
     * A dog is rescued at most once every 15 s. Further triggers within that time are ignored.
     */
    private static final long RETTUNG_ABSTAND_MS = 15000;
    /**
     * Last safe position and its dimension per dog. A stored stand is used only when the dog is in
     * the same dimension.
     */
    private static final Map<String, Vec3> SICHERER_STAND = new ConcurrentHashMap();
    private static final Map<String, String> SICHERER_DIM = new ConcurrentHashMap();
    private static final Map<String, Long> LETZTE_RETTUNG = new ConcurrentHashMap();
    public static int sturzAbgewehrt = 0;
    public static int wegeGefaehrlich = 0;
    public static int rettungen = 0;
    /**
     * Per dog, the reason its last route was refused. statusOf shows it until wegFrei removes it.
     */
    private static final Map<String, String> GEFAHR = new ConcurrentHashMap();
    /**
     * A stuck dog is moved at most every 5 s, and a free spot is searched up to 4 blocks around
     * it.
     */
    private static final long BEFREIUNG_ABSTAND_MS = 5000;
    private static final int BEFREIUNG_WEITE = 4;

    /**
     * Counts every refusal, repeats included, and keeps only the latest reason per dog.
     */
    public static void wegGefaehrlich(DogEntry e, String grund) {
        if (e == null || e.uuid == null || grund == null) {
            return;
        }
        wegeGefaehrlich++;
        GEFAHR.put(e.uuid, grund);
    }

    public static void wegFrei(DogEntry e) {
        if (e == null || e.uuid == null) {
            return;
        }
        GEFAHR.remove(e.uuid);
    }

    public static String gefahrGrund(DogEntry e) {
        if (e == null || e.uuid == null) {
            return null;
        }
        return GEFAHR.get(e.uuid);
    }

    /**
     * Counts each cancelled fall before the null check, so it counts even with no wolf. It prints
     * to standard output with the registered name or, for an unregistered wolf, its UUID.
     */
    public static void sturzAbgewehrt(Wolf wolf, float schaden) {
        sturzAbgewehrt++;
        if (wolf == null) {
            return;
        }
        DogEntry d = store().byUuid(wolf.getUUID().toString());
        String name = d == null ? "Wolf " + wolf.getUUID() : d.displayName();
        System.out.println("[Hundewache] Sturzschaden abgewiesen: " + name + " (" + ((int) schaden) + " Schaden, Y " + ((int) wolf.getY()) + ")");
    }

    /**
     * Clears the safe stand, rescue time, route-danger reason and zone-log time for a dog UUID.
     * Used when the dog leaves the register, dies, or gets a new UUID on revival.
     */
    private static void sturzwissenVergessen(String uuid) {
        if (uuid == null) {
            return;
        }
        SICHERER_STAND.remove(uuid);
        SICHERER_DIM.remove(uuid);
        LETZTE_RETTUNG.remove(uuid);
        GEFAHR.remove(uuid);
        ZAUN_LOG.remove(uuid);
    }

    /**
     * Returns the stored stand only when a dimension was recorded with it. Callers must check the
     * dimension themselves.
     */
    public static Vec3 letzterSichererStand(DogEntry e) {
        if (e == null || e.uuid == null) {
            return null;
        }
        Vec3 stand = SICHERER_STAND.get(e.uuid);
        if (stand == null || SICHERER_DIM.get(e.uuid) == null) {
            return null;
        }
        return stand;
    }

    /**
     * Four triggers: lava at the feet or head; being more than 8 blocks below the safe stand;
     * falling in the air with fallDistance over 5.5; or standing on ground more than 5.5 (duty) or
     * 6 blocks below the safe stand. Being in water cancels all three fall tests but not lava.
     */
    private static void rettung(DogEntry e, Wolf wolf) {
        Level world = wolf.level();
        String dim = dimOf(world);
        BlockPos pos = wolf.blockPosition();
        boolean inLava = Wegwaechter.istLava(world, pos) || Wegwaechter.istLava(world, pos.above());
        Vec3 sicher = dim.equals(SICHERER_DIM.get(e.uuid)) ? SICHERER_STAND.get(e.uuid) : null;
        boolean schwimmt = wolf.isInWater();
        boolean fallHoch = !schwimmt && sicher != null && sicher.y - wolf.getY() > STURZ_TIEFE;
        boolean imFall = !schwimmt && !wolf.onGround() && wolf.fallDistance > STURZ_FANG;
        // Example with a safe stand at y 70: a patrol dog standing at y 64 is 6 below (6 > 5.5),
        // so it is rescued; a follow dog there is not (6 > 6 is false). Both are rescued at y 63.
        boolean amBoden = !schwimmt && wolf.onGround() && sicher != null && sicher.y - wolf.getY() > (dienstModus(e) ? 5.5d : STURZ_FREI);
        if (inLava || fallHoch || imFall || amBoden) {
            long now = System.currentTimeMillis();
            // During the 15 s cooldown the method returns before the safe-stand update below, so a
            // dog in danger never records its current spot as safe.
            if (now - LETZTE_RETTUNG.getOrDefault(e.uuid, 0L) < RETTUNG_ABSTAND_MS) {
                return;
            }
            // Goes back to the safe stand when it is in this dimension, otherwise to the anchor
            // from rueckfallOrt. versetze tries a free spot nearby if both fail.
            Vec3 ziel = sicher != null ? sicher : rueckfallOrt(e, world);
            if (!versetze(wolf, ziel)) {
                return;
            }
            LETZTE_RETTUNG.put(e.uuid, now);
            // The spot it landed on becomes the new safe stand. teleport has already written it,
            // but versetze can also succeed in other ways.
            SICHERER_STAND.put(e.uuid, wolf.position());
            SICHERER_DIM.put(e.uuid, dim);
            rettungen++;
            // Drops any bed or bowl walk so the dog does not keep heading to a target chosen from
            // where it was before the move.
            dienstphasenErneuern(e);
            String name = e.displayName();
            msgNearbyOwners(e, "§e" + name + (inLava ? " stand in Lava" : " ist abgestürzt") + " und wurde auf den letzten sicheren Stand zurückgeholt.");
            System.out.println("[Hundewache] Rettung: " + name + (inLava ? " aus Lava geholt" : " nach Absturz") + ", neuer Stand " + ((int) wolf.getX()) + "/" + ((int) wolf.getY()) + "/" + ((int) wolf.getZ()));
            // Lava rescues are not counted. Three fall rescues within three minutes end the duty.
            if (!inLava && sturzMerken(e, now) >= STURZ_SERIE_MAX) {
                dienstBeendenWegenSturz(e, wolf);
                return;
            }
            return;
        }
        // No danger: remember the current position as the last safe stand.
        if (schwimmt) {
            SICHERER_STAND.put(e.uuid, wolf.position());
            SICHERER_DIM.put(e.uuid, dim);
        } else if (wolf.onGround() && wolf.fallDistance < 1.0f) {
            double ab = dienstModus(e) ? 5.5d : STURZ_FREI;
            if (sicher == null || sicher.y - wolf.getY() <= ab) {
                SICHERER_STAND.put(e.uuid, wolf.position());
                SICHERER_DIM.put(e.uuid, dim);
            }
        }
    }

    /**
     * Adds this rescue, drops entries older than three minutes, and returns how many remain, this
     * one included. Rescues at 0, 60 and 170 s give 3. Rescues at 0, 100 and 200 s give 2, because
     * 200 − 0 > 180 drops the first.
     */
    private static int sturzMerken(DogEntry e, long now) {
        if (e == null || e.uuid == null) {
            return 0;
        }
        ArrayDeque<Long> serie = STURZ_SERIE.computeIfAbsent(e.uuid, k -> {
            return new ArrayDeque();
        });
        serie.addLast(now);
        while (!serie.isEmpty() && now - serie.peekFirst() > STURZ_SERIE_MS) {
            serie.removeFirst();
        }
        return serie.size();
    }

    /**
     * Puts the dog into idle and ends any whistle call. The hinweis text then takes priority in
     * statusOf until the owner picks a non-idle mode, which applyMode clears. The rescue series is
     * reset so a new duty starts counting from zero.
     */
    private static void dienstBeendenWegenSturz(DogEntry e, Wolf wolf) {
        e.mode = "idle";
        e.rufBis = 0L;
        e.status = "stürzt am Weg – Dienst beendet";
        e.hinweis = "stürzt am Weg – Dienst beendet (Kante/Brücke prüfen)";
        store().markDirty();
        wolf.getNavigation().stop();
        STURZ_SERIE.remove(e.uuid);
        String name = e.displayName();
        msgNearbyOwners(e, "§e" + name + " stürzt am Weg immer wieder ab – der Dienst ist beendet. Bitte Routenpunkte und Körbchen auf festen Boden legen.");
        System.out.println("[Hundewache] " + name + " stuerzt wiederholt, Dienst beendet");
    }

    /**
     * Asks a new Wegwaechter why a point is unreachable. It returns that reason, or null as grund
     * gives it. Runtime exceptions come back as text instead of propagating.
     */
    public static String wegProbe(Wolf wolf, double x, double y, double z) {
        try {
            return new Wegwaechter().grund(wolf, x, y, z);
        } catch (RuntimeException ex) {
            return "Prüfung nicht möglich: " + ex.getClass().getSimpleName();
        }
    }

    /**
     * Forgets the bed and bowl walk state after a forced move. The next bed due time in
     * BETT_FAELLIG is kept.
     */
    private static void dienstphasenErneuern(DogEntry e) {
        BETT_PHASE.remove(e.uuid);
        BETT_WEG_SEIT.remove(e.uuid);
        NAPF_PHASE.remove(e.uuid);
        NAPF_ZIEL.remove(e.uuid);
        NAPF_WEG_SEIT.remove(e.uuid);
    }

    /**
     * Tries the given target first through teleport(), which checks for a loaded chunk, a standing
     * spot, support and standFehler. Then it looks for a free place within 4 blocks of the dog,
     * first with the last argument true, then false. It returns false when nothing could be used.
     */
    private static boolean versetze(Wolf wolf, Vec3 ziel) {
        if (ziel != null && teleport(wolf, ziel.x, ziel.y, ziel.z)) {
            return true;
        }
        Vec3 frei = Wegwaechter.freierPlatz(wolf.level(), wolf.getX(), wolf.getY(), wolf.getZ(), wolf.getBbWidth(), wolf.getBbHeight(), BEFREIUNG_WEITE, true);
        if (frei == null) {
            frei = Wegwaechter.freierPlatz(wolf.level(), wolf.getX(), wolf.getY(), wolf.getZ(), wolf.getBbWidth(), wolf.getBbHeight(), BEFREIUNG_WEITE, false);
        }
        return frei != null && teleport(wolf, frei.x, frei.y, frei.z);
    }

    public static int erstickenAbgewehrt = 0;
    public static int befreiungen = 0;
    /**
     * LETZTE_BEFREIUNG enforces the 5 s cooldown. BEFREIUNGS_LOG makes sure each stuck episode is
     * logged once. ERSTICKEN holds the time of the last cancelled suffocation damage.
     */
    private static final Map<String, Long> LETZTE_BEFREIUNG = new ConcurrentHashMap();
    private static final Map<String, Boolean> BEFREIUNGS_LOG = new ConcurrentHashMap();
    private static final Map<String, Long> ERSTICKEN = new ConcurrentHashMap();

    /**
     * Called when suffocation damage to a wolf was cancelled. For the next 3 s befreiung treats
     * that wolf as stuck.
     */
    public static void erstickenAbgewehrt(Wolf wolf) {
        erstickenAbgewehrt++;
        if (wolf == null || wolf.getUUID() == null) {
            return;
        }
        ERSTICKEN.put(wolf.getUUID().toString(), System.currentTimeMillis());
    }

    /**
     * Returns true only when the dog was actually moved. That makes tick skip rettung for this
     * pass. On failure tick runs rettung as usual.
     */
    private static boolean befreiung(DogEntry e, Wolf wolf) {
        long now = System.currentTimeMillis();
        boolean erstickt = now - ERSTICKEN.getOrDefault(e.uuid, 0L) < 3000;
        // The hitbox probe is skipped for passengers and for wolves in water.
        boolean eingemauert = wolf.isInWall() || erstickt || (!wolf.isPassenger() && !wolf.isInWater() && eingeklemmt(wolf));
        if (!eingemauert) {
            // Once the dog is free, the log flag is cleared so the next stuck episode is logged
            // again.
            BEFREIUNGS_LOG.remove(e.uuid);
            return false;
        }
        if (now - LETZTE_BEFREIUNG.getOrDefault(e.uuid, 0L) < BEFREIUNG_ABSTAND_MS) {
            return false;
        }
        LETZTE_BEFREIUNG.put(e.uuid, now);
        Vec3 alt = wolf.position();
        String altText = ((int) alt.x) + "/" + ((int) alt.y) + "/" + ((int) alt.z);
        Vec3 sicher = dimOf(wolf.level()).equals(SICHERER_DIM.get(e.uuid)) ? SICHERER_STAND.get(e.uuid) : null;
        // Targets the safe stand in this dimension, otherwise the rueckfallOrt anchor, and
        // versetze then falls back to a nearby free place.
        if (!versetze(wolf, sicher != null ? sicher : rueckfallOrt(e, wolf.level()))) {
            if (BEFREIUNGS_LOG.putIfAbsent(e.uuid, Boolean.TRUE) == null) {
                DogsMod.LOG.info("[Hundewache] Ersticken abgewehrt: {} steckt in einem Block ({}); in der Nähe ist kein freier Platz – der Schaden bleibt abgewiesen.", e.displayName(), altText);
            }
            return false;
        }
        befreiungen++;
        dienstphasenErneuern(e);
        SICHERER_STAND.put(e.uuid, wolf.position());
        SICHERER_DIM.put(e.uuid, dimOf(wolf.level()));
        if (BEFREIUNGS_LOG.putIfAbsent(e.uuid, Boolean.TRUE) == null) {
            DogsMod.LOG.info("[Hundewache] Befreiung: {} steckte in einem Block ({}), neuer Stand {} / {} / {}.", e.displayName(), altText, (int) wolf.getX(), (int) wolf.getY(), (int) wolf.getZ());
        }
        return true;
    }

    /**
     * Shrinks the hitbox by 15 % of its width on each horizontal side (at least 0.05), lifts the
     * bottom by 0.1 so the floor does not count, and lowers the top by 0.03. A width of 0.6 gives
     * an inset of 0.09. Any collision left in that core means the wolf overlaps a block.
     */
    private static boolean eingeklemmt(Wolf wolf) {
        AABB box = wolf.getBoundingBox();
        double inset = Math.max(0.05d, wolf.getBbWidth() * 0.15d);
        AABB probe = new AABB(box.minX + inset, box.minY + 0.1d, box.minZ + inset, box.maxX - inset, box.maxY - 0.03d, box.maxZ - inset);
        return !wolf.level().noCollision(wolf, probe);
    }

    /**
     * Fallback target when no safe stand applies. It uses the post, else the bed, else the route
     * point at patrolIndex, clamped into the route: index 7 on a three-point route gives point 2.
     * An anchor in another dimension gives null.
     */
    private static Vec3 rueckfallOrt(DogEntry e, Level world) {
        DogEntry.Point ankerPunkt;
        if (e.post != null) {
            ankerPunkt = e.post;
        } else if (e.bett != null) {
            ankerPunkt = e.bett;
        } else {
            List<DogEntry.Point> route = e.route();
            ankerPunkt = route.isEmpty() ? null : route.get(Math.max(0, Math.min(e.patrolIndex, route.size() - 1)));
        }
        if (ankerPunkt == null || !dimOf(world).equals(ankerPunkt.dim)) {
            return null;
        }
        return standplatz(world, ankerPunkt.x, ankerPunkt.y, ankerPunkt.z);
    }

    /**
     * Only lava in the bowl block or the block above counts as danger. Other problems are found by
     * the checks that follow in the callers.
     */
    private static String napfGefahr(Level world, BlockPos pos) {
        if (pos == null) {
            return "Napf unbekannt";
        }
        if (Wegwaechter.istLava(world, pos) || Wegwaechter.istLava(world, pos.above())) {
            return "dort ist Lava";
        }
        return null;
    }

    /**
     * Tells the player why the spot was refused and returns false, or returns true when
     * Wegwaechter.standFehler finds nothing.
     */
    private static boolean punktTaugt(Player player, DogEntry e, String was, Level world, BlockPos pos) {
        if (world == null || pos == null) {
            msg(player, "§c" + was + " konnte nicht geprüft werden (Welt unbekannt).");
            return false;
        }
        String fehler = Wegwaechter.standFehler(world, pos.getX(), pos.getY(), pos.getZ());
        if (fehler == null) {
            return true;
        }
        msg(player, "§c" + e.displayName() + " – als " + was + " ungeeignet: " + fehler + ".");
        return false;
    }

    public static String punktProblem(Level world, BlockPos pos) {
        if (world == null || pos == null) {
            return "die Welt ist unbekannt";
        }
        return Wegwaechter.standFehler(world, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Returns the stored mode, or null for unregistered wolves. ensureGoals leaves the sit
     * handling out when it gets null.
     */
    private static String dog(Wolf wolf) {
        DogEntry e = store().byUuid(wolf.getUUID().toString());
        return e == null ? null : e.mode;
    }

    /**
     * Per wolf UUID, the attack-target goals removed while on duty. Each one is stored as
     * {priority Integer, Goal, Boolean taken from the target selector} so jagdZiel can put it back
     * where it was.
     */
    private static final Map<String, List<Object[]>> JAGD = new ConcurrentHashMap();

    /**
     * The targetSelector field is looked up by reflection once and then cached. Any failure gives
     * null, and callers then only handle the normal goal selector.
     */
    public static GoalSelector zielSelector(Wolf wolf) {
        try {
            if (zielFeld == null) {
                Field f = Mob.class.getDeclaredField("targetSelector");
                f.setAccessible(true);
                zielFeld = f;
            }
            return (GoalSelector) zielFeld.get(wolf);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With {@code jagen} the previously removed attack-target goals are put back;
     * otherwise they are taken out and remembered.
     */
    private static void jagdZiel(Wolf wolf, boolean jagen) {
        // Restoring puts each goal back into its own selector at its own priority and forgets the
        // list. When nothing was stored the call does nothing.
        String u = wolf.getUUID().toString();
        if (jagen) {
            List<Object[]> liste = JAGD.remove(u);
            if (liste != null) {
                for (Object[] o : liste) {
                    GoalSelector selector = (Boolean) o[2] ? zielSelector(wolf) : wolf.getGoalSelector();
                    if (selector != null) {
                        selector.addGoal((Integer) o[0], (Goal) o[1]);
                    }
                }
                return;
            }
            return;
        }
        // Already stripped: a second strip would find nothing and record an empty list over the
        // real one.
        if (JAGD.containsKey(u)) {
            return;
        }
        List<Object[]> entfernt = new ArrayList<>();
        GoalSelector selector2 = zielSelector(wolf);
        if (selector2 != null) {
            sammleJagd(selector2, true, entfernt);
        }
        sammleJagd(wolf.getGoalSelector(), false, entfernt);
        // Only a non-empty list is stored, so a wolf with no attack-target goals is scanned again
        // on the next call.
        if (!entfernt.isEmpty()) {
            JAGD.put(u, entfernt);
        }
    }

    private static void sammleJagd(GoalSelector selector, boolean ziel, List<Object[]> liste) {
        // Iterates over a copy because removeGoal changes the selector's goal set during the loop.
        for (WrappedGoal wg : List.copyOf(selector.getAvailableGoals())) {
            if (wg.getGoal() instanceof NearestAttackableTargetGoal) {
                liste.add(new Object[]{wg.getPriority(), wg.getGoal(), ziel});
                selector.removeGoal(wg.getGoal());
            }
        }
    }

    /**
     * Removes every SitWhenOrderedToGoal when the dog must not sit, so the vanilla sit order
     * cannot hold it. When it should sit and has none, one is added at priority 1.
     */
    private static void sitzZiel(Wolf wolf, boolean sitz) {
        boolean hat = false;
        for (WrappedGoal wg : List.copyOf(wolf.getGoalSelector().getAvailableGoals())) {
            if (wg.getGoal() instanceof SitWhenOrderedToGoal) {
                hat = true;
                if (!sitz) {
                    wolf.getGoalSelector().removeGoal(wg.getGoal());
                }
            }
        }
        if (sitz && !hat) {
            wolf.getGoalSelector().addGoal(1, new SitWhenOrderedToGoal(wolf));
        }
    }

    /**
     * For registered wolves, installs the sit goal to match the mode and lifts any sit order in
     * other modes. The four duty goals are added only when no DogDutyGoal is present, so repeated
     * calls do not stack them.
     */
    public static void ensureGoals(Wolf wolf) {
        String modus = dog(wolf);
        if (modus != null) {
            sitzZiel(wolf, "sit".equals(modus));
            if (!"sit".equals(modus) && wolf.isOrderedToSit()) {
                wolf.setOrderedToSit(false);
                wolf.setInSittingPose(false);
            }
        }
        for (WrappedGoal wg : wolf.getGoalSelector().getAvailableGoals()) {
            if (wg.getGoal() instanceof DogDutyGoal) {
                return;
            }
        }
        wolf.getGoalSelector().addGoal(1, new DogPatrolGoal(wolf));
        wolf.getGoalSelector().addGoal(2, new DogGuardGoal(wolf));
        wolf.getGoalSelector().addGoal(3, new CreeperWardGoal(wolf));
        wolf.getGoalSelector().addGoal(4, new DogFollowGoal(wolf));
    }

    public static double hundMaxLeben() {
        return HUND_MAX_LEBEN;
    }

    /**
     * Raises base max health to 40, or 60 for buddies, when it is lower, and then fills health to
     * that value. It never lowers it: buddyLeben does that. It copies position, health and status
     * into the entry on every pass. Only a collar colour change marks the store dirty.
     */
    private static void refresh(DogEntry e, Wolf wolf) {
        double ziel = e.buddy ? HUND_MAX_LEBEN * BUDDY_FAKTOR : HUND_MAX_LEBEN;
        AttributeInstance attr = wolf.getAttribute(Attributes.MAX_HEALTH);
        if (attr != null && attr.getBaseValue() < ziel) {
            attr.setBaseValue(ziel);
            wolf.setHealth((float) ziel);
        }
        e.dim = dimOf(wolf.level());
        e.x = wolf.getX();
        e.y = wolf.getY();
        e.z = wolf.getZ();
        e.hp = wolf.getHealth();
        e.maxHp = wolf.getMaxHealth();
        e.lastSeen = System.currentTimeMillis();
        e.status = statusOf(e, wolf, null);
        String kragen = wolf.getCollarColor().name();
        if (!kragen.equals(e.kragen)) {
            e.kragen = kragen;
            store().markDirty();
        }
    }

    /**
     * Bed state per dog: PHASE (0 on duty, 1 walking, 2 resting), BIS when the rest ends, FAELLIG
     * when the next visit is due, WEG_SEIT when the walk began, NAV the last path request, and NAH
     * since when the dog has been within 3 blocks of the bed.
     */
    private static final Map<String, Integer> BETT_PHASE = new ConcurrentHashMap();
    private static final Map<String, Long> BETT_BIS = new ConcurrentHashMap();
    private static final Map<String, Long> BETT_FAELLIG = new ConcurrentHashMap();
    private static final Map<String, Long> BETT_WEG_SEIT = new ConcurrentHashMap();
    private static final Map<String, Long> BETT_NAV = new ConcurrentHashMap();
    private static final Map<String, Long> BETT_NAH = new ConcurrentHashMap();
    /**
     * Rest lasts at least 25 s. Visits come every 2 to 5 minutes normally and every 45 to 120 s in
     * guard mode. A walk gives up after 45 s. The bed counts as reached within 0.8 blocks. After
     * 2.5 s within 3 blocks the dog is set onto the bed.
     */
    private static final long KORB_RUHE_MIN_MS = 25000;
    private static final long KORB_RUHE_MAX_MS = 60000;
    private static final long KORB_ABSTAND_MIN_MS = 120000;
    private static final long KORB_ABSTAND_MAX_MS = 300000;
    private static final long KORB_WACHE_MIN_MS = 45000;
    private static final long KORB_WACHE_MAX_MS = 120000;
    private static final long KORB_WEG_MAX_MS = 45000;
    private static final double KORB_REACH = 0.8d;
    private static final long KORB_NACH_MS = 2500;
    private static final double KORB_NACH_WEITE = 3.0d;
    private static final double BETT_WACH_RADIUS = 16.0d;
    /**
     * Diagnostic counters: bed-guard enemy searches and the wake-ups they caused.
     */
    public static int feindSuchen = 0;
    public static int bettWachungen = 0;

    /**
     * Draws a random interval (guard 45 to 120 s, else 120 to 300 s), scales it by the
     * temperament's korbFaktor, and keeps at least 15 s. Guard roll 60000 with factor 0.5 gives
     * 30000; with factor 0.2, 12000 is raised to 15000.
     */
    private static long korbAbstand(DogEntry e) {
        long nominal = (e != null && "guard".equals(e.mode)) ? zufall(KORB_WACHE_MIN_MS, KORB_WACHE_MAX_MS) : zufall(KORB_ABSTAND_MIN_MS, KORB_ABSTAND_MAX_MS);
        long ruhe = (long) (nominal * (e == null ? 1.0d : e.wesen().korbFaktor()));
        return Math.max(15000L, ruhe);
    }

    /**
     * Chooses the rest so that rest / (rest + interval) equals the temperament's share, clamped to
     * 0.05..0.5: ruhe = interval × a / (1 − a). Interval 180000 with a = 0.25 gives 60000. The
     * result is kept within 25 s..120 s, so 300000 with a = 0.5 is cut to 120000.
     */
    private static long korbRuhe(DogEntry e, long abstand) {
        double anteil = e == null ? 0.3d : Math.min(0.5d, Math.max(0.05d, e.wesen().ruheAnteil()));
        long ruhe = (long) (abstand * anteil / (1.0d - anteil));
        return Math.max(KORB_RUHE_MIN_MS, Math.min(120000L, ruhe));
    }

    /**
     * Measured share of resting in all counted service time, from the totals bettDienst adds up.
     * It returns −1 when nothing has been measured.
     */
    public static double ruheAnteilGemessen(DogEntry e) {
        if (e == null) {
            return -1.0d;
        }
        long gesamt = e.dienstMs + e.korbRuheMs;
        if (gesamt <= 0) {
            return -1.0d;
        }
        return (double) e.korbRuheMs / gesamt;
    }

    public static void ruheMessungZuruecksetzen(DogEntry e) {
        if (e != null) {
            e.dienstMs = 0L;
            e.korbRuheMs = 0L;
            e.letzterDienstMs = 0L;
        }
    }

    /**
     * True while the dog is walking to its bed or resting in it.
     */
    public static boolean bettAktiv(DogEntry e) {
        if (e == null) {
            return false;
        }
        Integer p = BETT_PHASE.get(e.uuid);
        return p != null && p != 0;
    }

    /**
     * Works only in patrol or guard mode. It sets phase 0 with a due time in the past, so the next
     * bettDienst pass starts the walk at once. Without a bed, bettDienst simply clears this state
     * again.
     */
    public static boolean koerbchenJetzt(DogEntry e) {
        if (e == null) {
            return false;
        }
        if (!"patrol".equals(e.mode) && !"guard".equals(e.mode)) {
            return false;
        }
        BETT_PHASE.put(e.uuid, 0);
        BETT_FAELLIG.put(e.uuid, System.currentTimeMillis() - 1);
        return true;
    }

    public static DogEntry.Point naechstesKoerbchen(ServerPlayer player, int radius) {
        return naechstesKoerbchen(player, null, radius);
    }

    public static DogEntry.Point naechstesKoerbchen(ServerPlayer player, DogEntry e, int radius) {
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            return null;
        }
        return naechstesKoerbchen(level, e, player.position(), radius);
    }

    /**
     * Searches around the given position first. If nothing is found and a dog is given, it
     * searches again around the dog's last known position in its own dimension with a radius 8
     * blocks larger.
     */
    public static DogEntry.Point naechstesKoerbchen(ServerLevel level, DogEntry e, Vec3 position, int radius) {
        if (level == null || position == null) {
            return null;
        }
        DogEntry.Point am = koerbchenUm(level, BlockPos.containing(position), radius);
        if (am != null || e == null) {
            return am;
        }
        ServerLevel heim = levelByName(level.getServer(), e.dim);
        if (heim == null) {
            return null;
        }
        return koerbchenUm(heim, BlockPos.containing(e.x, e.y, e.z), radius + 8);
    }

    /**
     * Scans every block in a box of radius r horizontally and ±3 vertically and returns the
     * nearest bed block. Radius 8 reads 17 × 7 × 17 = 2023 block states. On equal distance the
     * first found wins. The position is copied with immutable() because betweenClosed reuses one
     * mutable position.
     */
    private static DogEntry.Point koerbchenUm(Level level, BlockPos zentrum, int radius) {
        if (level == null || zentrum == null) {
            return null;
        }
        int r = Math.max(1, radius);
        BlockPos beste = null;
        double besteDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(zentrum.offset(-r, -3, -r), zentrum.offset(r, 3, r))) {
            if (DogsRegistry.istKoerbchen(level.getBlockState(p))) {
                double d = p.distSqr(zentrum);
                if (d < besteDist) {
                    besteDist = d;
                    beste = p.immutable();
                }
            }
        }
        if (beste == null) {
            return null;
        }
        return new DogEntry.Point(dimOf(level), beste.getX(), beste.getY(), beste.getZ());
    }

    /**
     * Returns the first other living dog whose bed is on exactly this block in the same dimension,
     * so beds can be shared with a notice.
     */
    public static DogEntry koerbchenBesitzer(DogEntry ich, DogEntry.Point kb) {
        if (kb == null) {
            return null;
        }
        for (DogEntry e : store().all()) {
            if (e != ich && e.bett != null && !e.tot && e.bett.sameDim(kb.dim) && e.bett.x == kb.x && e.bett.y == kb.y && e.bett.z == kb.z) {
                return e;
            }
        }
        return null;
    }

    /**
     * Only the owner may clear the zone. Others are ignored without a message.
     */
    public static void bereichLoeschen(ServerPlayer player, DogEntry e) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        bereichLoeschen(e);
        msg(player, "§aWachbereich von " + e.displayName() + " gelöscht – der Hund ist wieder frei.");
    }

    /**
     * Clears corners and post. A guard dog drops to idle because guard mode needs a zone, as
     * setMode checks. Saves immediately.
     */
    public static void bereichLoeschen(DogEntry e) {
        if (e == null) {
            return;
        }
        e.corners.clear();
        e.post = null;
        if ("guard".equals(e.mode)) {
            e.mode = "idle";
        }
        store().markDirty();
        store().save();
    }

    /**
     * A null point removes the bed. A new bed must lie in a known dimension and pass the stand
     * check. Another dog's bed is accepted with a notice. The bed timers are cleared so the next
     * visit time is drawn fresh on the next pass.
     */
    public static void setBett(ServerPlayer player, DogEntry e, DogEntry.Point p) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        if (p != null) {
            ServerLevel level = levelByName(serverOf(player), p.dim);
            if (level == null) {
                msg(player, "§cDas Körbchen liegt in einer unbekannten Welt (" + shortDim(p.dim) + ").");
                return;
            }
            if (!punktTaugt(player, e, "Körbchen", level, new BlockPos(p.x, p.y, p.z))) {
                return;
            }
            DogEntry anders = koerbchenBesitzer(e, p);
            if (anders != null) {
                msg(player, "§eHinweis: Das Körbchen bei " + DogEntry.format(p) + " ist schon " + anders.displayName() + " zugewiesen – beide Hunde suchen denselben Platz auf.");
            }
        }
        e.bett = p;
        BETT_PHASE.remove(e.uuid);
        BETT_BIS.remove(e.uuid);
        BETT_WEG_SEIT.remove(e.uuid);
        BETT_NAH.remove(e.uuid);
        BETT_FAELLIG.remove(e.uuid);
        store().markDirty();
        store().save();
        if (p == null) {
            msg(player, "§a" + e.displayName() + " hat kein Körbchen mehr.");
            return;
        }
        msg(player, "§a" + e.displayName() + " hat jetzt ein Körbchen bei " + DogEntry.format(p) + ". §7Er sucht es als Wach- oder Patrouillenhund hin und wieder auf und ruht dort eine kleine Weile.");
    }

    /** Bed phases: 0 = on duty, 1 = walking to the bed, 2 = resting in it. */
    private static void bettDienst(DogEntry e, Wolf wolf) {
        // Without a bed all walk and rest state is dropped, including the due time.
        if (e == null || wolf == null || e.bett == null) {
            if (e != null) {
                BETT_PHASE.remove(e.uuid);
                BETT_BIS.remove(e.uuid);
                BETT_FAELLIG.remove(e.uuid);
                BETT_WEG_SEIT.remove(e.uuid);
            }
            return;
        }
        boolean aktiv = "patrol".equals(e.mode) || "guard".equals(e.mode);
        long now = System.currentTimeMillis();
        int phase = BETT_PHASE.getOrDefault(e.uuid, 0);
        // Adds up service time while in a duty mode or in the middle of a bed phase. Each gap
        // counts for at most 5 s so unloaded periods do not inflate it: passes 0.5 s apart add 500
        // ms each, a 30 s gap adds 5000. The first sample, when letzterDienstMs is 0, only sets
        // the start.
        if (aktiv || phase != 0) {
            long vorher = e.letzterDienstMs;
            e.letzterDienstMs = now;
            if (vorher > 0) {
                long dt = Math.min(5000L, now - vorher);
                e.dienstMs += dt;
                if (phase == 2) {
                    e.korbRuheMs += dt;
                }
            }
        }
        // Outside duty modes a resting dog stands up and the walk or rest ends. The due time is
        // kept for when duty resumes.
        if (!aktiv) {
            if (phase == 2) {
                wolf.setOrderedToSit(false);
                wolf.setInSittingPose(false);
            }
            BETT_PHASE.remove(e.uuid);
            BETT_BIS.remove(e.uuid);
            BETT_WEG_SEIT.remove(e.uuid);
            BETT_NAH.remove(e.uuid);
            return;
        }
        // When the bed is in another dimension the phase stays as it is until the dog is back.
        if (!e.bett.sameDim(dimOf(wolf.level()))) {
            return;
        }
        // Target is the top centre of the bed block. Distances below are horizontal only.
        double mx = e.bett.x + 0.5d;
        double my = e.bett.y + 0.4d;
        double mz = e.bett.z + 0.5d;
        double dist = Math.hypot(wolf.getX() - mx, wolf.getZ() - mz);
        // The first call only schedules a visit. When it falls due the phase becomes 1 and the
        // same pass carries on into the walking branch.
        if (phase == 0) {
            long faellig = BETT_FAELLIG.getOrDefault(e.uuid, 0L);
            if (faellig == 0) {
                BETT_FAELLIG.put(e.uuid, now + korbAbstand(e));
                return;
            } else if (now < faellig) {
                return;
            } else {
                phase = 1;
                BETT_PHASE.put(e.uuid, 1);
                BETT_WEG_SEIT.put(e.uuid, now);
                DogsMod.LOG.info("[Hundewache] {} laeuft ins Koerbchen {} / {} / {}", safeName(e.name), e.bett.x, e.bett.y, e.bett.z);
            }
        }
        if (phase == 1) {
            // Reaching the bed stops navigation and sits the dog. The rest is computed from a
            // freshly drawn interval that does not carry over. A new due time is drawn on waking.
            if (dist <= KORB_REACH) {
                BETT_PHASE.put(e.uuid, 2);
                BETT_NAH.remove(e.uuid);
                wolf.getNavigation().stop();
                wolf.setOrderedToSit(true);
                long abstand = korbAbstand(e);
                long ruhe = korbRuhe(e, abstand);
                BETT_BIS.put(e.uuid, now + ruhe);
                DogsMod.LOG.info("[Hundewache] {} liegt im Koerbchen (Wesen {}, Ruhe {} s, Abstand {}).", safeName(e.name), e.wesen().anzeige(), ruhe / 1000, String.format("%.2f", dist));
                return;
            } else if (now - BETT_WEG_SEIT.getOrDefault(e.uuid, now) > KORB_WEG_MAX_MS) {
                BETT_PHASE.put(e.uuid, 0);
                BETT_WEG_SEIT.remove(e.uuid);
                BETT_NAH.remove(e.uuid);
                BETT_FAELLIG.put(e.uuid, now + korbAbstand(e));
                msgNearbyOwners(e, safeName(e.name) + " findet den Weg zum Körbchen nicht.");
                DogsMod.LOG.info("[Hundewache] {} findet den Weg ins Koerbchen nicht (abgebrochen).", safeName(e.name));
                return;
            } else {
                // Close to the bed for a while: snap the dog onto its centre.
                if (dist <= KORB_NACH_WEITE) {
                    // Time since the dog first came within 3 blocks. Leaving that radius resets
                    // it.
                    long nah = BETT_NAH.getOrDefault(e.uuid, 0L);
                    if (nah == 0) {
                        BETT_NAH.put(e.uuid, now);
                    } else if (now - nah >= KORB_NACH_MS && teleport(wolf, mx, e.bett.y, mz)) {
                        BETT_NAH.remove(e.uuid);
                        DogsMod.LOG.info("[Hundewache] {} in die Koerbchenmitte gesetzt (Abstand war {}).", safeName(e.name), String.format("%.2f", dist));
                    }
                } else {
                    BETT_NAH.remove(e.uuid);
                }
                // A new path request at most every 1.5 s, at the temperament's speed but at least
                // 1.0, so the path is not recomputed on every pass.
                if (now - BETT_NAV.getOrDefault(e.uuid, 0L) >= 1500) {
                    BETT_NAV.put(e.uuid, now);
                    wolf.getNavigation().moveTo(mx, my, mz, Math.max(1.0d, e.wesen().tempo()));
                    return;
                }
                return;
            }
        } else if (!wolf.isOrderedToSit()) {
            wolf.setOrderedToSit(true);
        }
        // Passes land on multiples of 10 ticks, so the bed guard runs on every other pass. An
        // enemy wakes the dog, sets it as the target and schedules the next visit.
        if (tickTotal % 20 == 0) {
            LivingEntity eindringling = bettFeind(e, wolf);
            if (eindringling != null) {
                wolf.setOrderedToSit(false);
                wolf.setInSittingPose(false);
                wolf.getNavigation().stop();
                BETT_PHASE.put(e.uuid, 0);
                BETT_BIS.remove(e.uuid);
                BETT_NAH.remove(e.uuid);
                BETT_FAELLIG.put(e.uuid, now + korbAbstand(e));
                wolf.setTarget(eindringling);
                bettWachungen++;
                DogsMod.LOG.info("[Hundewache] {} aufgewacht: {} in {} Bloecken.", safeName(e.name), eindringling.getType().toShortString(), Math.round(Math.sqrt(eindringling.distanceToSqr(wolf))));
                return;
            }
        }
        // Keeps resting while the rest time runs and the dog is within 8 blocks. A missing end
        // time defaults to now, which ends the rest. Sleep clouds appear every 40 ticks, so on
        // every fourth pass.
        if (now < BETT_BIS.getOrDefault(e.uuid, now) && dist <= 8.0d) {
            if (tickTotal % 40 == 0 && wolf.level() instanceof ServerLevel srv) {
                srv.sendParticles(ParticleTypes.CLOUD, wolf.getX(), wolf.getY() + 0.85d, wolf.getZ(), 2, 0.25d, 0.1d, 0.25d, 0.0d);
                return;
            }
            return;
        }
        // Rest over, or dog pushed more than 8 blocks away: it stands up and a new visit is
        // scheduled.
        wolf.setOrderedToSit(false);
        BETT_PHASE.put(e.uuid, 0);
        BETT_BIS.remove(e.uuid);
        BETT_NAH.remove(e.uuid);
        BETT_FAELLIG.put(e.uuid, now + korbAbstand(e));
        DogsMod.LOG.info("[Hundewache] {} ist wieder wach (Abstand {}).", safeName(e.name), Math.round(dist));
    }

    /**
     * Finds the nearest hostile intruder within 16 blocks × the temperament's wachRadius (at least
     * 1×). In guard mode with a zone the search box is the zone plus 6. The distance limit still
     * applies, so with radius 16 only mobs within 16 blocks of the dog count.
     */
    private static LivingEntity bettFeind(DogEntry e, Wolf wolf) {
        feindSuchen++;
        double radius = BETT_WACH_RADIUS * Math.max(1.0d, e.wesen().wachRadius());
        AABB zone = "guard".equals(e.mode) ? zoneAabb(e) : null;
        AABB box = zone != null ? zone.inflate(6.0d) : wolf.getBoundingBox().inflate(radius);
        Mob best = null;
        double besteDist = radius * radius;
        for (Mob m : wolf.level().getEntitiesOfClass(Mob.class, box, mob -> {
            return ((mob instanceof Enemy) || (mob instanceof Creeper)) && isIntruder(e, mob);
        })) {
            double d = m.distanceToSqr(wolf);
            if (d < besteDist) {
                besteDist = d;
                best = m;
            }
        }
        return best;
    }

    /**
     * Uniform long in [min, max). When max is not above min, min is returned.
     */
    private static long zufall(long min, long max) {
        if (max <= min) {
            return min;
        }
        return min + ((long) (Math.random() * (max - min)));
    }

    /**
     * Clears a leftover hinweis once the mode is no longer idle, keeps the visible name in step
     * with the register, and sets the sitting state.
     */
    private static void applyMode(DogEntry e, Wolf wolf) {
        if (!"idle".equals(e.mode) && e.hinweis != null && !e.hinweis.isEmpty()) {
            e.hinweis = "";
            store().markDirty();
        }
        String name = e.displayName();
        Component current = wolf.getCustomName();
        if (current == null || !name.equals(current.getString())) {
            wolf.setCustomName(Component.literal(name));
            wolf.setCustomNameVisible(true);
        }
        // The dog sits in sit mode or while resting in its bed (phase 2).
        boolean sitzen = "sit".equals(e.mode) || (bettAktiv(e) && BETT_PHASE.getOrDefault(e.uuid, 0) == 2);
        if (sitzen) {
            if (!wolf.isOrderedToSit()) {
                wolf.setOrderedToSit(true);
            }
            if (!wolf.isInSittingPose()) {
                wolf.setInSittingPose(true);
            }
            wolf.getNavigation().stop();
        } else {
            if (wolf.isOrderedToSit()) {
                wolf.setOrderedToSit(false);
            }
            if (wolf.isInSittingPose()) {
                wolf.setInSittingPose(false);
            }
            // Standing dogs are kept from despawning.
            wolf.setPersistenceRequired();
        }
        boolean aktiv = "patrol".equals(e.mode) || "guard".equals(e.mode);
        // Duty dogs have their vanilla attack-target goals removed, and other modes get them back.
        // Leaving duty also clears any route-danger reason.
        jagdZiel(wolf, !aktiv);
        if (!aktiv) {
            wegFrei(e);
        }
    }

    /**
     * Bowl state per dog: PHASE (0 idle, 1 walking), ZIEL the chosen bowl, WEG_SEIT when the walk
     * began, NAV the last path request, SPERRE a time before which no new bowl is chosen, and
     * SUCHE the last block scan.
     */
    private static final Map<String, Integer> NAPF_PHASE = new ConcurrentHashMap();
    private static final Map<String, BlockPos> NAPF_ZIEL = new ConcurrentHashMap();
    private static final Map<String, Long> NAPF_WEG_SEIT = new ConcurrentHashMap();
    private static final Map<String, Long> NAPF_NAV = new ConcurrentHashMap();
    private static final Map<String, Long> NAPF_SPERRE = new ConcurrentHashMap();
    private static final Map<String, Long> NAPF_SUCHE = new ConcurrentHashMap();
    /**
     * Bowls count within 32 blocks horizontally. A walk gives up after 40 s. Eating blocks the
     * next bowl choice for 8 s. Block scans are at most 5 s apart.
     */
    public static final double NAPF_REICHWEITE = 32.0d;
    private static final Wegwaechter NAPF_WAECHTER = new Wegwaechter();
    private static final long NAPF_WEG_MAX_MS = 40000;
    private static final long NAPF_PAUSE_MS = 8000;
    private static final long NAPF_SUCHE_ABSTAND_MS = 5000;

    /**
     * True while the dog is walking to a bowl.
     */
    public static boolean napfAktiv(DogEntry e) {
        if (e == null) {
            return false;
        }
        Integer p = NAPF_PHASE.get(e.uuid);
        return p != null && p != 0;
    }

    public static boolean versorgungAktiv(DogEntry e) {
        return bettAktiv(e) || napfAktiv(e);
    }

    /**
     * One line per recorded bowl: short dimension, position, filling out of 4 and, if set, the
     * food label.
     */
    public static List<String> naepfeListe() {
        List<String> zeilen = new ArrayList<>();
        for (NapfStore.Eintrag n : NapfStore.getInstance().alle()) {
            zeilen.add(shortDim(n.dim) + " " + n.ort() + " – " + n.fuellung + "/4" + (n.futter == null ? "" : " (" + n.futter + ")"));
        }
        return zeilen;
    }

    /**
     * Clamps the portions to 0..MAX_PORTIONEN and writes the block only when the filling changes.
     * The bowl store gets the record, or loses it when empty, and is saved. Returns false when the
     * block is not a bowl.
     */
    public static boolean napfSetzen(Level level, BlockPos pos, int portionen, String futter) {
        if (level == null || pos == null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!DogsRegistry.istNapf(state)) {
            return false;
        }
        int menge = Math.max(0, Math.min(HundenapfBlock.MAX_PORTIONEN, portionen));
        if (state.getValue(HundenapfBlock.FUELLUNG) != menge) {
            level.setBlock(pos, state.setValue(HundenapfBlock.FUELLUNG, menge), Block.UPDATE_ALL);
        }
        String dim = dimOf(level);
        if (menge > 0) {
            NapfStore.getInstance().setze(dim, pos.getX(), pos.getY(), pos.getZ(), menge, futter);
        } else {
            NapfStore.getInstance().entferne(dim, pos.getX(), pos.getY(), pos.getZ());
        }
        NapfStore.getInstance().save();
        return true;
    }

    /**
     * A sitting dog drops any bowl walk. During a bed walk or rest nothing happens, and the bowl
     * state waits.
     */
    private static void napfDienst(DogEntry e, Wolf wolf) {
        if (e == null || wolf == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if ("sit".equals(e.mode) || wolf.isOrderedToSit()) {
            NAPF_PHASE.remove(e.uuid);
            NAPF_ZIEL.remove(e.uuid);
            NAPF_WEG_SEIT.remove(e.uuid);
            NAPF_NAV.remove(e.uuid);
        } else if (bettAktiv(e)) {
        } else {
            int phase = NAPF_PHASE.getOrDefault(e.uuid, 0);
            if (phase == 0) {
                // Starts only below half health: max 40 with health 19 looks for a bowl, health 20
                // does not.
                if (wolf.getHealth() >= wolf.getMaxHealth() * NAPF_SCHWELLE) {
                    return;
                }
                if (now < NAPF_SPERRE.getOrDefault(e.uuid, 0L)) {
                    return;
                }
                BlockPos ziel = naechsterGefuellterNapf(e, wolf);
                if (ziel == null) {
                    return;
                }
                phase = 1;
                NAPF_PHASE.put(e.uuid, 1);
                NAPF_ZIEL.put(e.uuid, ziel);
                NAPF_WEG_SEIT.put(e.uuid, now);
                DogsMod.LOG.info("[Hundewache] {} hat {} HP und laeuft zum Napf {} / {} / {}", safeName(e.name), Math.round(wolf.getHealth()), ziel.getX(), ziel.getY(), ziel.getZ());
            }
            BlockPos napf = NAPF_ZIEL.get(e.uuid);
            if (napf == null) {
                NAPF_PHASE.put(e.uuid, 0);
            } else if (Math.hypot(wolf.getX() - (napf.getX() + 0.5d), wolf.getZ() - (napf.getZ() + 0.5d)) <= 1.6d && Math.abs(wolf.getY() - napf.getY()) <= 1.5d) {
                napfFressen(e, wolf, napf);
                NAPF_PHASE.put(e.uuid, 0);
                NAPF_ZIEL.remove(e.uuid);
                NAPF_WEG_SEIT.remove(e.uuid);
                NAPF_NAV.remove(e.uuid);
                NAPF_SPERRE.put(e.uuid, now + NAPF_PAUSE_MS);
                wolf.getNavigation().stop();
            } else if (now - NAPF_WEG_SEIT.getOrDefault(e.uuid, now) > NAPF_WEG_MAX_MS) {
                NAPF_PHASE.put(e.uuid, 0);
                NAPF_ZIEL.remove(e.uuid);
                NAPF_WEG_SEIT.remove(e.uuid);
                NAPF_SPERRE.put(e.uuid, now + 30000);
                msgNearbyOwners(e, safeName(e.name) + " findet den Weg zum Napf nicht.");
                DogsMod.LOG.info("[Hundewache] {} erreicht den Napf nicht (abgebrochen).", safeName(e.name));
            } else if (now - NAPF_NAV.getOrDefault(e.uuid, 0L) >= 1500) {
                NAPF_NAV.put(e.uuid, now);
                Vec3 stand = standplatz(wolf.level(), napf.getX(), napf.getY(), napf.getZ());
                String grund = stand == null ? "kein Platz zum Stehen" : napfGefahr(wolf.level(), napf);
                if (grund == null) {
                    grund = Wegwaechter.standFehler(wolf.level(), wolf, stand.x, stand.y, stand.z);
                }
                if (grund == null) {
                    grund = NAPF_WAECHTER.grund(wolf, stand.x, stand.y, stand.z);
                }
                if (grund != null) {
                    wegGefaehrlich(e, "Napf: " + grund);
                    NAPF_PHASE.put(e.uuid, 0);
                    NAPF_ZIEL.remove(e.uuid);
                    NAPF_WEG_SEIT.remove(e.uuid);
                    NAPF_SPERRE.put(e.uuid, now + 30000);
                    msgNearbyOwners(e, safeName(e.name) + " lässt den Napf stehen: " + grund + ".");
                    DogsMod.LOG.info("[Hundewache] {} laeuft nicht zum Napf {} / {} / {}: {}", safeName(e.name), napf.getX(), napf.getY(), napf.getZ(), grund);
                    return;
                }
                // A way that passes all checks clears an earlier danger reason, so status shows
                // the dog as moving again.
                wegFrei(e);
                wolf.getNavigation().moveTo(stand.x, stand.y, stand.z, Math.max(1.0d, e.wesen().tempo()));
            }
        }
    }

    /**
     * Takes one portion and heals 6 HP. A null entry means an unregistered wolf: the block and
     * store are still updated and its owner gets the message. An empty bowl only loses its store
     * record.
     */
    private static void napfFressen(DogEntry e, Wolf wolf, BlockPos pos) {
        Level level = wolf.level();
        BlockState state = level.getBlockState(pos);
        if (!DogsRegistry.istNapf(state)) {
            return;
        }
        int fuellung = state.getValue(HundenapfBlock.FUELLUNG);
        if (fuellung <= 0) {
            NapfStore.getInstance().entferne(dimOf(level), pos.getX(), pos.getY(), pos.getZ());
            NapfStore.getInstance().save();
            return;
        }
        int rest = fuellung - 1;
        level.setBlock(pos, state.setValue(HundenapfBlock.FUELLUNG, rest), Block.UPDATE_ALL);
        // The food label is read from the old record so that a partly eaten bowl keeps it.
        NapfStore.Eintrag merker = NapfStore.getInstance().hole(dimOf(level), pos.getX(), pos.getY(), pos.getZ());
        if (rest > 0) {
            NapfStore.getInstance().setze(dimOf(level), pos.getX(), pos.getY(), pos.getZ(), rest, merker == null ? null : merker.futter);
        } else {
            NapfStore.getInstance().entferne(dimOf(level), pos.getX(), pos.getY(), pos.getZ());
        }
        NapfStore.getInstance().save();
        float vorher = wolf.getHealth();
        wolf.heal(NAPF_HEILUNG);
        float hp = wolf.getHealth();
        if (e != null) {
            e.hp = hp;
            e.maxHp = wolf.getMaxHealth();
            store().markDirty();
        }
        level.playSound((Entity) null, pos.getX() + 0.5d, pos.getY() + 0.4d, pos.getZ() + 0.5d, SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.9f, 1.15f);
        if (level instanceof ServerLevel srv) {
            srv.sendParticles(ParticleTypes.HEART, pos.getX() + 0.5d, pos.getY() + 0.7d, pos.getZ() + 0.5d, 3, 0.25d, 0.2d, 0.25d, 0.0d);
            srv.sendParticles(ParticleTypes.HAPPY_VILLAGER, wolf.getX(), wolf.getY() + 0.6d, wolf.getZ(), 6, 0.4d, 0.3d, 0.4d, 0.0d);
        }
        if (e != null) {
            msgNearbyOwners(e, safeName(e.name) + " frisst am Napf (+" + Math.round(hp - vorher) + " HP, Napf noch " + rest + "/4).");
        } else {
            msgBesitzer(wolf, "§a" + nameOf(level.getServer(), wolf) + " frisst an deinem Hundenapf (+" + Math.round(hp - vorher) + " HP).");
        }
        DogsMod.LOG.info("[Hundewache] {} frisst am Napf {} / {} / {}: {} -> {} HP, Napf {} Portionen", e == null ? "(fremd) " + nameOf(level.getServer(), wolf) : safeName(e.name), pos.getX(), pos.getY(), pos.getZ(), Math.round(vorher), Math.round(hp), rest);
    }

    /**
     * Messages the wolf's owner when the owner is an online player. Exceptions from the owner
     * lookup are swallowed.
     */
    private static void msgBesitzer(Wolf wolf, String text) {
        try {
            LivingEntity besitzer = wolf.getOwner();
            if (besitzer instanceof ServerPlayer spieler) {
                msg(spieler, text);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The same walk-to-bowl state for unregistered tame wolves, keyed by their UUID. FREMD_KAMPF
     * holds the fight target the wolf had when it set off, so the fight can resume after eating.
     */
    private static final Map<String, BlockPos> FREMD_ZIEL = new ConcurrentHashMap();
    private static final Map<String, Long> FREMD_WEG_SEIT = new ConcurrentHashMap();
    private static final Map<String, Long> FREMD_NAV = new ConcurrentHashMap();
    private static final Map<String, Long> FREMD_SPERRE = new ConcurrentHashMap();
    private static final Map<String, LivingEntity> FREMD_KAMPF = new ConcurrentHashMap();

    /**
     * For each filled bowl in a loaded chunk, looks at tame, standing, unregistered wolves in a
     * box reaching 32 blocks around it, and sends those below half health to the bowl.
     */
    private static void napfFremdDienst(MinecraftServer server) {
        List<NapfStore.Eintrag> alle = NapfStore.getInstance().alle();
        if (alle.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        for (NapfStore.Eintrag n : alle) {
            if (n.fuellung <= 0) {
                continue;
            } else {
                ServerLevel level = levelByName(server, n.dim);
                if (level != null) {
                    BlockPos pos = n.pos();
                    if (level.isLoaded(pos)) {
                        BlockState state = level.getBlockState(pos);
                        if (DogsRegistry.istNapf(state) && state.getValue(HundenapfBlock.FUELLUNG) > 0) {
                            AABB umkreis = new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1.0d, pos.getY() + 1.0d, pos.getZ() + 1.0d).inflate(NAPF_REICHWEITE);
                            for (Wolf w : level.getEntitiesOfClass(Wolf.class, umkreis)) {
                                if (w.isTame() && !w.isRemoved() && w.isAlive() && !w.isOrderedToSit()) {
                                    String u = w.getUUID().toString();
                                    if (!store().isRegistered(u) && w.getHealth() < w.getMaxHealth() * NAPF_SCHWELLE) {
                                        fremdNapf(w, u, level, pos, now);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like napfDienst for foreign wolves: remember the fight target, walk at speed 1.0, eat
     * on arrival, give up after 40 s, or stop on a refused way. There is no owner message on
     * failure, and every refusal blocks bowls for 30 s.
     */
    private static void fremdNapf(Wolf wolf, String u, ServerLevel level, BlockPos pos, long now) {
        if (now < FREMD_SPERRE.getOrDefault(u, 0L)) {
            return;
        }
        if (FREMD_ZIEL.get(u) == null) {
            LivingEntity ziel = wolf.getTarget();
            if (ziel != null && ziel.isAlive()) {
                FREMD_KAMPF.put(u, ziel);
            }
            FREMD_ZIEL.put(u, pos);
            FREMD_WEG_SEIT.put(u, now);
            DogsMod.LOG.info("[Hundewache] Fremder Hund {} hat {} HP und laeuft zum Napf {} / {} / {}", nameOf(level.getServer(), wolf), Math.round(wolf.getHealth()), pos.getX(), pos.getY(), pos.getZ());
        }
        // On arrival the remembered target is set again if it is still alive.
        if (Math.hypot(wolf.getX() - (pos.getX() + 0.5d), wolf.getZ() - (pos.getZ() + 0.5d)) <= 1.6d && Math.abs(wolf.getY() - pos.getY()) <= 1.5d) {
            napfFressen(null, wolf, pos);
            fremdVergessen(u);
            FREMD_SPERRE.put(u, now + NAPF_PAUSE_MS);
            wolf.getNavigation().stop();
            LivingEntity kampfZiel = FREMD_KAMPF.remove(u);
            if (kampfZiel != null && kampfZiel.isAlive()) {
                wolf.setTarget(kampfZiel);
                DogsMod.LOG.info("[Hundewache] Fremder Hund {} nimmt den Kampf wieder auf.", nameOf(level.getServer(), wolf));
                return;
            }
            return;
        } else if (now - FREMD_WEG_SEIT.getOrDefault(u, now) > NAPF_WEG_MAX_MS) {
            fremdVergessen(u);
            FREMD_KAMPF.remove(u);
            FREMD_SPERRE.put(u, now + 30000);
            DogsMod.LOG.info("[Hundewache] Fremder Hund {} erreicht den Napf nicht (abgebrochen).", nameOf(level.getServer(), wolf));
            return;
        } else if (now - FREMD_NAV.getOrDefault(u, 0L) >= 1500) {
            FREMD_NAV.put(u, now);
            Vec3 stand = standplatz(level, pos.getX(), pos.getY(), pos.getZ());
            String grund = stand == null ? "kein Platz zum Stehen" : napfGefahr(level, pos);
            if (grund == null) {
                grund = Wegwaechter.standFehler(level, wolf, stand.x, stand.y, stand.z);
            }
            if (grund == null) {
                grund = NAPF_WAECHTER.grund(wolf, stand.x, stand.y, stand.z);
            }
            if (grund != null) {
                fremdVergessen(u);
                FREMD_KAMPF.remove(u);
                FREMD_SPERRE.put(u, now + 30000);
                return;
            }
            wolf.getNavigation().moveTo(stand.x, stand.y, stand.z, 1.0d);
        }
    }

    private static void fremdVergessen(String u) {
        FREMD_ZIEL.remove(u);
        FREMD_WEG_SEIT.remove(u);
        FREMD_NAV.remove(u);
    }

    /** Nearest filled bowl in range; bowls inside the guard zone win over closer ones outside. */
    private static BlockPos naechsterGefuellterNapf(DogEntry e, Wolf wolf) {
        // Considers recorded bowls in this dimension within 32 blocks horizontally (1024 = 32²;
        // the dog's own Y is used, so height is ignored). Records whose block is no longer a bowl
        // are removed. Bowls inside the zone plus 2 blocks are preferred over nearer ones outside.
        Level level = wolf.level();
        String dim = dimOf(level);
        if (dim == null) {
            return null;
        }
        AABB zone = e.hasZone() ? zoneAabb(e) : null;
        BlockPos beste = null;
        boolean besteInZone = false;
        double besteDist = Double.MAX_VALUE;
        for (NapfStore.Eintrag n : NapfStore.getInstance().alle()) {
            if (dim.equals(n.dim)) {
                double d = wolf.distanceToSqr(n.x + 0.5d, wolf.getY(), n.z + 0.5d);
                if (d > 1024.0d) {
                    continue;
                } else {
                    BlockPos pos = n.pos();
                    if (level.isLoaded(pos)) {
                        BlockState state = level.getBlockState(pos);
                        if (!DogsRegistry.istNapf(state)) {
                            NapfStore.getInstance().entferne(dim, n.x, n.y, n.z);
                        } else if (state.getValue(HundenapfBlock.FUELLUNG) > 0) {
                            boolean inZone = zone != null && zone.inflate(2.0d).contains(n.x + 0.5d, n.y + 0.5d, n.z + 0.5d);
                            // Example: a bowl 10 blocks away outside the zone and one 25 blocks
                            // away inside it. The inside bowl wins whatever the order. Among bowls
                            // that are both inside or both outside, the nearer one wins.
                            boolean besser = beste == null || ((inZone && !besteInZone) || (inZone == besteInZone && d < besteDist));
                            if (besser) {
                                beste = pos;
                                besteInZone = inZone;
                                besteDist = d;
                            }
                        }
                    }
                }
            }
        }
        if (beste != null) {
            return beste;
        }
        // When no record fits, a block scan runs at most every 5 s per dog, and a bowl it finds is
        // recorded for later passes.
        long now = System.currentTimeMillis();
        if (now - NAPF_SUCHE.getOrDefault(e.uuid, 0L) < NAPF_SUCHE_ABSTAND_MS) {
            return null;
        }
        NAPF_SUCHE.put(e.uuid, now);
        return napfInDerNaehe(level, dim, wolf);
    }

    /**
     * Scans radius min(16, 32) = 16 horizontally and ±4 vertically, 33 × 9 × 33 = 9801 block
     * states, and keeps the nearest filled bowl. It is recorded with its filling and no food
     * label.
     */
    private static BlockPos napfInDerNaehe(Level level, String dim, Wolf wolf) {
        int r = (int) Math.min(16.0d, NAPF_REICHWEITE);
        BlockPos mitte = wolf.blockPosition();
        BlockPos beste = null;
        double besteDist = Double.MAX_VALUE;
        for (BlockPos p : BlockPos.betweenClosed(mitte.offset(-r, -4, -r), mitte.offset(r, 4, r))) {
            BlockState state = level.getBlockState(p);
            if (DogsRegistry.istNapf(state) && state.getValue(HundenapfBlock.FUELLUNG) > 0) {
                double d = mitte.distSqr(p);
                if (d < besteDist) {
                    besteDist = d;
                    beste = p.immutable();
                }
            }
        }
        if (beste != null) {
            NapfStore.getInstance().setze(dim, beste.getX(), beste.getY(), beste.getZ(), level.getBlockState(beste).getValue(HundenapfBlock.FUELLUNG), null);
            DogsMod.LOG.info("[Hundewache] Napf in der Naehe gefunden und gemerkt: {} / {} / {}", beste.getX(), beste.getY(), beste.getZ());
        }
        return beste;
    }

    /**
     * Result of aufnehmen: the entry, and whether it was already registered or restored from
     * remembered data.
     */
    public static final class Aufnahme {
        public final DogEntry entry;
        public final boolean zurueck;

        Aufnahme(DogEntry entry, boolean zurueck) {
            this.entry = entry;
            this.zurueck = zurueck;
        }
    }

    /**
     * Fails quietly when aufnehmen refused the wolf. Otherwise the dog becomes the player's
     * selection and the register window opens.
     */
    public static void registerWolf(ServerPlayer player, Wolf wolf) {
        Aufnahme a = aufnehmen(player, player.getUUID(), player.getScoreboardName(), wolf);
        if (a == null || store().byUuid(wolf.getUUID().toString()) == null) {
            return;
        }
        DogsNet.select(player, a.entry.uuid);
        openUi(player);
    }

    /**
     * A null player means no messages and no tame or owner check. An already registered wolf is
     * returned for its owner and refused for others. New entries are limited to 24 per owner.
     * Remembered data from an earlier ablegen is taken back out of memory and reused, training
     * included.
     */
    public static Aufnahme aufnehmen(ServerPlayer player, UUID ownerUuid, String ownerName, Wolf wolf) {
        String u = wolf.getUUID().toString();
        DogEntry bekannt = store().byUuid(u);
        if (bekannt != null) {
            if (!ownerUuid.toString().equals(bekannt.owner)) {
                if (player != null) {
                    msg(player, "§cDieser Hund gehört " + safeName(bekannt.ownerName) + ".");
                }
                return null;
            }
            if (player != null) {
                msg(player, "§a" + bekannt.displayName() + " ist schon im Register – Fenster geöffnet.");
            }
            return new Aufnahme(bekannt, true);
        }
        if (player != null && (!wolf.isTame() || !wolf.isOwnedBy(player))) {
            msg(player, "§cNur ein eigener, gezähmter Wolf kann ins Register.");
            return null;
        }
        if (store().countOfOwner(ownerUuid) >= 24) {
            if (player != null) {
                msg(player, "§cDein Register ist voll (24 Hunde).");
            }
            return null;
        }
        DogEntry zurueck = store().merken(u);
        boolean war = zurueck != null;
        DogEntry entry = war ? zurueck : new DogEntry();
        if (war) {
            store().vergessen(u);
        }
        entry.uuid = u;
        entry.owner = ownerUuid.toString();
        entry.ownerName = ownerName;
        String sichtbar = sanbereinigeName(wolf.getCustomName() != null ? wolf.getCustomName().getString() : null);
        boolean ohneName = sichtbar.isEmpty();
        // Name choice: a free, cleaned custom name is kept. When it is taken or empty, a restored
        // dog gets its old name if that is still free. A nameless dog gets a generated name, and
        // if none is found, a free one from the store. A taken custom name is replaced by a free
        // one.
        if (ohneName || store().nameVergeben(ownerUuid, sichtbar, u)) {
            if (war && entry.name != null && !store().nameVergeben(ownerUuid, entry.name, u)) {
                sichtbar = entry.name;
            } else if (ohneName) {
                String wuerf = Hundenamen.frei(ownerUuid, u, (o, n, d) -> {
                    return store().nameVergeben(o, n, d);
                });
                sichtbar = wuerf != null ? wuerf : store().freierName(ownerUuid);
            } else {
                sichtbar = store().freierName(ownerUuid);
            }
        }
        entry.name = sichtbar;
        // Temperament is rolled for new dogs and for restored ones without one. Mode always starts
        // as follow.
        if (!war || entry.wesen == null || entry.wesen.isBlank()) {
            entry.setWesen(DogTemperament.zufall());
        }
        entry.mode = "follow";
        entry.dim = dimOf(wolf.level());
        entry.x = wolf.getX();
        entry.y = wolf.getY();
        entry.z = wolf.getZ();
        entry.hp = wolf.getHealth();
        entry.maxHp = wolf.getMaxHealth();
        entry.lastSeen = System.currentTimeMillis();
        store().put(entry);
        store().save();
        ensureGoals(wolf);
        applyMode(entry, wolf);
        if (player != null) {
            msg(player, war ? "§a" + entry.displayName() + " ist wieder im Register. Wesen: §f" + entry.wesen().farbig() + "§a, Route und Bereich wurden mitgenommen." : "§a" + entry.displayName() + " wurde ins Register aufgenommen. Wesen: §f" + entry.wesen().farbig());
        }
        return new Aufnahme(entry, war);
    }

    /**
     * Gives the wolf its attack-target goals back, drops all runtime and zone state, hands the
     * entry to the store's memory through behalten, then removes and saves it, so a later
     * aufnehmen restores it.
     */
    public static void ablegen(DogEntry e) {
        if (e == null || e.uuid == null) {
            return;
        }
        Wolf wolf = resolve(server, e);
        if (wolf != null) {
            jagdZiel(wolf, true);
        }
        CONTAINED.remove(e.uuid);
        sturzwissenVergessen(e.uuid);
        vergissLaufzeit(e.uuid);
        store().behalten(e);
        store().remove(e.uuid);
        store().save();
    }

    /**
     * Death hook: only registered wolves are affected.
     */
    public static void wolfGestorben(Wolf wolf) {
        if (wolf == null) {
            return;
        }
        DogEntry e = store().byUuid(wolf.getUUID().toString());
        if (e != null) {
            sterbeEintrag(e);
        }
    }

    /**
     * Runs once per death: a dead or already unregistered entry is skipped. The entry stays
     * registered but marked dead, with runtime state cleared. The owner is told and their view is
     * refreshed when online.
     */
    private static void sterbeEintrag(DogEntry e) {
        if (e == null || e.tot || store().byUuid(e.uuid) == null) {
            return;
        }
        String name = e.displayName();
        String besitzer = safeName(e.ownerName);
        e.tot = true;
        e.gestorbenAm = System.currentTimeMillis();
        e.hp = 0.0f;
        e.status = "verstorben";
        e.intruders = 0;
        e.zurueckgesetzt = 0;
        CONTAINED.remove(e.uuid);
        sturzwissenVergessen(e.uuid);
        vergissLaufzeit(e.uuid);
        store().markDirty();
        store().save();
        System.out.println("[Hundewache] " + name + " (" + besitzer + ") ist gestorben – bleibt im Register (Wiederbeleben: 20 Erfahrungsstufen).");
        ServerPlayer owner = spielerVon(e.owner);
        if (owner != null) {
            msg(owner, "§c" + name + " ist gestorben. Er bleibt im Register – mit §f20 Erfahrungsstufen§c lässt er sich wiederbeleben.");
            DogsNet.push(owner);
        }
    }

    private static void vergissLaufzeit(String u) {
        if (u == null) {
            return;
        }
        JAGD.remove(u);
        FIGUR.remove(u);
        BETT_PHASE.remove(u);
        BETT_BIS.remove(u);
        BETT_FAELLIG.remove(u);
        BETT_WEG_SEIT.remove(u);
        BETT_NAV.remove(u);
        NAPF_PHASE.remove(u);
        NAPF_ZIEL.remove(u);
        NAPF_WEG_SEIT.remove(u);
        NAPF_NAV.remove(u);
        NAPF_SPERRE.remove(u);
        NAPF_SUCHE.remove(u);
    }

    public static void pruefStufenSetzen(int stufen) {
        pruefStufen = Math.max(0, stufen);
    }

    public static int pruefStufen() {
        return pruefStufen;
    }

    /**
     * Only the owner may revive. Errors are sent to the player along with a refreshed view. The
     * success message comes from wiederbelebenChecked.
     */
    public static void wiederbeleben(ServerPlayer player, DogEntry e) {
        if (e == null) {
            return;
        }
        if (!isOwner(player, e)) {
            if (player != null) {
                msg(player, "§cDas ist nicht dein Hund.");
                return;
            }
            return;
        }
        String fehler = wiederbelebenChecked(e);
        if (fehler != null) {
            msg(player, "§c" + fehler);
            DogsNet.push(player);
        }
    }

    /**
     * Returns null on success or an error text. The paying owner must be online, whoever asked.
     * Levels are checked before anything changes and deducted only after the new wolf is in the
     * world.
     */
    public static String wiederbelebenChecked(DogEntry e) {
        if (e == null) {
            return "Kein Hund ausgewählt.";
        }
        if (!e.tot) {
            return e.displayName() + " lebt – es gibt nichts wiederzubeleben.";
        }
        MinecraftServer s = server();
        if (s == null) {
            return "Der Server ist nicht verfügbar.";
        }
        ServerPlayer player = besitzerSpieler(s, e);
        if (player == null) {
            return "Der Besitzer " + safeName(e.ownerName) + " ist nicht online – er zahlt die Stufen selbst.";
        }
        int stufen = player.experienceLevel;
        String name = player.getScoreboardName();
        if (stufen < WIEDERBELEBUNG_STUFEN) {
            return "Zu wenig Erfahrung: " + name + " hat " + stufen + " von 20 Stufen. Es wurde nichts abgezogen.";
        }
        ServerLevel ziel = levelByName(s, e.dim);
        if (ziel == null) {
            return "Die Welt " + shortDim(e.dim) + " gibt es nicht mehr.";
        }
        // Spawn spot: bed first, then post, then the last known position.
        Vec3 stand = null;
        String ort = null;
        if (e.bett != null) {
            Vec3 kandidat = standOrt(ziel, e.bett);
            if (kandidat != null) {
                stand = kandidat;
                ort = "Körbchen " + DogEntry.format(e.bett);
            }
        }
        if (stand == null && e.post != null) {
            Vec3 kandidat = standOrt(ziel, e.post);
            if (kandidat != null) {
                stand = kandidat;
                ort = "Posten " + DogEntry.format(e.post);
            }
        }
        // The last known position is floored to a block for the stand check.
        if (stand == null) {
            DogEntry.Point p = new DogEntry.Point(e.dim, Mth.floor(e.x), Mth.floor(e.y), Mth.floor(e.z));
            Vec3 kandidat = standOrt(ziel, p);
            if (kandidat != null) {
                stand = kandidat;
                ort = "letzter Stand " + DogEntry.format(p);
            }
        }
        if (stand == null) {
            return "Kein sicherer Platz: Körbchen, Posten und letzter Stand liegen im Abgrund, über Lava oder sind versperrt. Stell dich hin und drücke KÖRBCHEN HIER – dann ist der Platz klar.";
        }
        // Loads the chunk at the spawn spot before the wolf is created and added there.
        ziel.getChunkAt(new BlockPos(Mth.floor(stand.x), Mth.floor(stand.y), Mth.floor(stand.z)));
        Wolf wolf = EntityTypes.WOLF.create(ziel, EntitySpawnReason.COMMAND);
        if (wolf == null) {
            return "Der neue Wolf konnte nicht erzeugt werden.";
        }
        UUID ownerUuid = null;
        try {
            ownerUuid = e.owner == null ? null : UUID.fromString(e.owner);
        } catch (IllegalArgumentException ignored) {
        }
        wolf.snapTo(stand.x, stand.y, stand.z, wolf.getYRot(), 0.0f);
        // Tamed with owner and given full health. The owner link is set only when the stored owner
        // string parses as a UUID.
        wolf.setTame(true, true);
        if (ownerUuid != null) {
            wolf.setOwnerReference(EntityReference.of(ownerUuid));
        }
        wolf.setPersistenceRequired();
        wolf.setHealth(wolf.getMaxHealth());
        if (!ziel.addFreshEntity(wolf)) {
            return "Der neue Wolf konnte nicht in die Welt gesetzt werden.";
        }
        player.giveExperienceLevels(-WIEDERBELEBUNG_STUFEN);
        // The new wolf has a new UUID, so the entry is re-keyed in the store, runtime state under
        // the old key is dropped, and a safe stand is set for the new key.
        String alt = e.uuid;
        e.uuid = wolf.getUUID().toString();
        e.tot = false;
        e.gestorbenAm = 0L;
        e.dim = dimOf(ziel);
        e.x = wolf.getX();
        e.y = wolf.getY();
        e.z = wolf.getZ();
        e.hp = wolf.getHealth();
        e.maxHp = wolf.getMaxHealth();
        e.lastSeen = System.currentTimeMillis();
        e.status = statusOf(e, wolf, player);
        store().umschluesseln(alt, e);
        sturzwissenVergessen(alt);
        vergissLaufzeit(alt);
        refresh(e, wolf);
        ensureGoals(wolf);
        applyMode(e, wolf);
        SICHERER_STAND.put(e.uuid, wolf.position());
        SICHERER_DIM.put(e.uuid, dimOf(ziel));
        store().save();
        System.out.println("[Hundewache] " + e.displayName() + " (" + safeName(e.ownerName) + ") wiederbelebt – 20 Erfahrungsstufen von " + name + ", neuer Wolf " + e.uuid + " bei " + ort + ".");
        msg(player, "§a" + e.displayName() + " ist wieder da – 20 Erfahrungsstufen bezahlt. Er wartet bei: §f" + ort);
        DogsNet.push(player);
        return null;
    }

    /**
     * A point counts only in the target dimension and only when its block passes punktProblem. The
     * standing spot is then derived from it.
     */
    private static Vec3 standOrt(ServerLevel ziel, DogEntry.Point p) {
        if (ziel == null || p == null || p.dim == null || !p.dim.equals(dimOf(ziel))) {
            return null;
        }
        if (punktProblem(ziel, new BlockPos(p.x, p.y, p.z)) != null) {
            return null;
        }
        return standplatz(ziel, p.x, p.y, p.z);
    }

    /**
     * Looks up an online player by UUID string. A blank or malformed string gives null instead of
     * an exception.
     */
    private static ServerPlayer spielerVon(String uuid) {
        MinecraftServer s = server();
        if (s == null || uuid == null || uuid.isBlank()) {
            return null;
        }
        try {
            return s.getPlayerList().getPlayer(UUID.fromString(uuid));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Stops the loaded wolf's fight and movement before ablegen gives back its hunting goals and
     * removes the entry.
     */
    public static void unregister(ServerPlayer player, DogEntry e) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        Wolf wolf = resolve(serverOf(player), e);
        if (wolf != null) {
            wolf.setTarget(null);
            wolf.getNavigation().stop();
        }
        ablegen(e);
        msg(player, "§e" + e.displayName() + " wurde aus dem Register entfernt. §7Wesen und Training bleiben gemerkt – beim nächsten Aufnehmen ist alles wieder da.");
    }

    public static void rename(ServerPlayer player, DogEntry e, String neu) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        String fehler = renameChecked(e, neu);
        if (fehler != null) {
            msg(player, "§c" + fehler);
        } else {
            msg(player, "§aDer Hund heißt jetzt " + e.displayName() + ".");
        }
    }

    /**
     * Cleans the name, refuses an empty one or one another dog of the same owner has (exact
     * match), saves, and renames the loaded wolf. An owner string that does not parse skips the
     * duplicate check.
     */
    public static String renameChecked(DogEntry e, String neu) {
        if (e == null) {
            return "Kein Hund ausgewählt.";
        }
        String sauber = sanbereinigeName(neu);
        if (sauber.isEmpty()) {
            return "Bitte einen Namen angeben.";
        }
        UUID owner = null;
        try {
            owner = e.owner == null ? null : UUID.fromString(e.owner);
        } catch (IllegalArgumentException ignored) {
        }
        if (owner != null) {
            DogEntry anders = store().exakt(owner, sauber);
            if (anders != null && !anders.uuid.equals(e.uuid)) {
                return "Name schon vergeben: „" + sauber + "“ trägt schon ein Hund in diesem Register.";
            }
        }
        e.name = sauber;
        store().markDirty();
        store().save();
        Wolf w = resolve(server(), e);
        if (w != null) {
            w.setCustomName(Component.literal(sauber));
            w.setCustomNameVisible(true);
        }
        return null;
    }

    /**
     * Patrol needs at least two route points and guard needs zone corners. Other mode strings are
     * stored as given, and modeLabel shows unknown ones as Bereit. The change takes effect on the
     * loaded wolf at once: target and path cleared, sit state and sit goal set.
     */
    public static void setMode(ServerPlayer player, DogEntry e, String modeRaw) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        String mode = modeRaw == null ? "" : modeRaw.toLowerCase();
        if ("patrol".equals(mode) && !e.hasPatrol()) {
            msg(player, "§cFür die Patrouille fehlen mindestens zwei Punkte der Route.");
            return;
        }
        if ("guard".equals(mode) && !e.hasZone()) {
            msg(player, "§cFür die Wache fehlen die Bereichsecken.");
            return;
        }
        String alt = e.mode;
        e.mode = mode;
        store().markDirty();
        Wolf wolf = resolve(serverOf(player), e);
        if (wolf != null) {
            wolf.setTarget(null);
            wolf.getNavigation().stop();
            boolean sitz = "sit".equals(mode);
            wolf.setOrderedToSit(sitz);
            wolf.setInSittingPose(sitz);
            sitzZiel(wolf, sitz);
            // Entering guard without a post, or with one more than 2 blocks outside the zone,
            // places the post on the wolf's block. This only happens when the wolf is loaded.
            if ("guard".equals(mode) && (e.post == null || postenAussen(e))) {
                DogEntry.Point vorher = e.post;
                e.post = new DogEntry.Point(dimOf(wolf.level()), wolf.blockPosition().getX(), wolf.blockPosition().getY(), wolf.blockPosition().getZ());
                if (vorher != null) {
                    msg(player, "§eDer alte Standplatz lag außerhalb des Bereichs – " + e.displayName() + " steht jetzt bei " + DogEntry.format(e.post) + ".");
                }
            }
        }
        // Creates the set of contained mobs when guard starts. containMobs would also create it on
        // demand.
        if (!CONTAINED.containsKey(e.uuid) && "guard".equals(mode)) {
            CONTAINED.put(e.uuid, ConcurrentHashMap.newKeySet());
        }
        String hinweis = "";
        if ("guard".equals(mode) && "patrol".equals(alt)) {
            hinweis = " §7(Patrouille beendet – ein Hund macht immer nur eines davon.)";
        } else if ("patrol".equals(mode) && "guard".equals(alt)) {
            hinweis = " §7(Wache beendet – ein Hund macht immer nur eines davon.)";
        }
        msg(player, "§a" + e.displayName() + " – Modus: " + modeLabel(mode) + hinweis);
        DogStore.getInstance().saveIfDirty();
    }

    /**
     * true maps to route point 1, false to point 2.
     */
    public static void setPatrolPoint(ServerPlayer player, DogEntry e, boolean first) {
        setRoutePoint(player, e, first ? 1 : 2);
    }

    /**
     * Point numbers below 1 are treated as 1. An existing point is replaced only in the route's
     * dimension. A number past the end appends one point: setting point 5 on a two-point route
     * adds a third, reported as 3/3.
     */
    public static void setRoutePoint(ServerPlayer player, DogEntry e, int punkt) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        if (!punktTaugt(player, e, "Routenpunkt " + Math.max(1, punkt), player.level(), player.blockPosition())) {
            return;
        }
        List<DogEntry.Point> route = e.route();
        int nr = Math.max(1, punkt);
        int idx = nr - 1;
        BlockPos pos = player.blockPosition();
        DogEntry.Point p = new DogEntry.Point(dimOf(player.level()), pos.getX(), pos.getY(), pos.getZ());
        if (idx < route.size()) {
            String welt = e.routeDim();
            if (welt != null && !welt.equals(p.dim)) {
                msg(player, "§cDie Route liegt in einer anderen Welt (" + shortDim(welt) + ").");
                return;
            }
            route.set(idx, p);
        } else {
            String fehler = e.addRoutePoint(p);
            if (fehler != null) {
                msg(player, "§c" + fehler + ".");
                return;
            }
        }
        store().markDirty();
        store().save();
        msg(player, "§a" + e.displayName() + " – Routenpunkt " + Math.min(nr, route.size()) + "/" + route.size() + ": §e" + DogEntry.format(p) + " §7(" + shortDim(p.dim) + ")");
    }

    /**
     * Appends the player's block as the next route point after the stand check. addRoutePoint may
     * refuse it with a reason.
     */
    public static void addRoutePoint(ServerPlayer player, DogEntry e) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        if (!punktTaugt(player, e, "Routenpunkt " + (e.route().size() + 1), player.level(), player.blockPosition())) {
            return;
        }
        BlockPos pos = player.blockPosition();
        DogEntry.Point p = new DogEntry.Point(dimOf(player.level()), pos.getX(), pos.getY(), pos.getZ());
        String fehler = e.addRoutePoint(p);
        if (fehler != null) {
            msg(player, "§c" + fehler + ".");
            return;
        }
        store().markDirty();
        store().save();
        msg(player, "§a" + e.displayName() + " – Routenpunkt " + e.route().size() + " gesetzt: §e" + DogEntry.format(p));
    }

    /**
     * nummer is 1-based. A failed removal reports that the point does not exist.
     */
    public static void removeRoutePoint(ServerPlayer player, DogEntry e, int nummer) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        int idx = nummer - 1;
        int vorher = e.route().size();
        if (!e.removeRoutePoint(idx)) {
            msg(player, "§cPunkt " + nummer + " gibt es nicht.");
            return;
        }
        store().markDirty();
        store().save();
        msg(player, "§ePunkt " + nummer + " entfernt – die Route hat jetzt " + e.route().size() + " von vorher " + vorher + " Punkten.");
    }

    public static void clearRoute(ServerPlayer player, DogEntry e) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        e.clearRoute();
        store().markDirty();
        store().save();
        msg(player, "§eRoute von " + e.displayName() + " gelöscht.");
    }

    /**
     * Corners are 1..4. The list is padded with nulls and then cut to ecke entries, so setting a
     * corner drops all later ones: with four corners, setting corner 2 leaves two. Setting corner
     * 3 on an empty list gives [null, null, p]. zoneAabb skips the nulls.
     */
    public static void setCorner(ServerPlayer player, DogEntry e, int ecke) {
        if (e == null || !isOwner(player, e) || ecke < 1 || ecke > 4) {
            return;
        }
        BlockPos pos = player.blockPosition();
        while (e.corners.size() < ecke) {
            e.corners.add(null);
        }
        DogEntry.Point p = new DogEntry.Point(dimOf(player.level()), pos.getX(), pos.getY(), pos.getZ());
        while (e.corners.size() > ecke) {
            e.corners.remove(e.corners.size() - 1);
        }
        e.corners.set(ecke - 1, p);
        store().markDirty();
        store().save();
        msg(player, "§a" + e.displayName() + " – Ecke " + ecke + ": §e" + DogEntry.format(p));
    }

    /**
     * Blank input or "zufall" rolls a random temperament. Unknown text is refused with the list of
     * valid names and nothing is saved.
     */
    public static void setWesen(ServerPlayer player, DogEntry e, String eingabe) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        if (eingabe == null || eingabe.isBlank() || "zufall".equalsIgnoreCase(eingabe.trim())) {
            e.setWesen(DogTemperament.zufall());
            msg(player, "§a" + e.displayName() + " – neues Wesen: §f" + e.wesen().farbig());
        } else if (!e.setWesenText(eingabe)) {
            msg(player, "§cUnbekanntes Wesen. Möglich: " + DogTemperament.namenliste());
            return;
        } else {
            msg(player, "§a" + e.displayName() + " – Wesen: §f" + e.wesen().farbig() + " §7(" + e.wesen().wirkung() + ")");
        }
        store().markDirty();
        store().save();
    }

    /**
     * The post is the player's current block, accepted only when it passes the stand check.
     */
    public static void setPost(ServerPlayer player, DogEntry e) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        if (!punktTaugt(player, e, "Standplatz", player.level(), player.blockPosition())) {
            return;
        }
        BlockPos pos = player.blockPosition();
        e.post = new DogEntry.Point(dimOf(player.level()), pos.getX(), pos.getY(), pos.getZ());
        store().markDirty();
        store().save();
        msg(player, "§a" + e.displayName() + " – Standplatz: §e" + DogEntry.format(e.post));
    }

    /**
     * With containAll on, guard dogs also attack monsters outside the zone that are near animals
     * or villagers (see nearestIntruder).
     */
    public static void toggleContainAll(ServerPlayer player, DogEntry e) {
        if (e == null || !isOwner(player, e)) {
            return;
        }
        e.containAll = !e.containAll;
        store().markDirty();
        store().save();
        msg(player, "§a" + e.displayName() + " – Nutztiere schützen: " + (e.containAll ? "an (greift Monster an, die Tiere bedrohen)" : "aus (nur Monster im Bereich)"));
    }

    /**
     * Only the owner may change the buddy mark. Turning it on can take the mark from another dog,
     * which is then named in a message.
     */
    public static void setBuddy(ServerPlayer player, DogEntry e, boolean an) {
        if (player == null || e == null) {
            return;
        }
        if (!isOwner(player, e)) {
            msg(player, "§cDas ist nicht dein Hund.");
            return;
        }
        String vorher = buddyMarke(e, an);
        if (vorher != null) {
            msg(player, "§7" + vorher + " ist nicht mehr Buddy (nur einer je Besitzer, normale HP).");
        }
        msg(player, an ? "§a" + e.displayName() + " ist jetzt dein §6Buddy§a: " + Math.round(HUND_MAX_LEBEN * BUDDY_FAKTOR) + " HP und die Hundepfeife holt ihn von überall." : "§e" + e.displayName() + " ist kein Buddy mehr – zurück auf " + Math.round(HUND_MAX_LEBEN) + " HP.");
        DogsNet.push(player);
    }

    /**
     * Only one buddy per owner: setting the mark clears it from every other dog of the owner and
     * resets their health. It returns the name of the last dog cleared. An owner string that does
     * not parse skips that step.
     */
    public static String buddyMarke(DogEntry e, boolean an) {
        if (e == null) {
            return null;
        }
        String vorher = null;
        if (an && e.owner != null) {
            try {
                for (DogEntry anderer : store().ofOwner(UUID.fromString(e.owner))) {
                    if (anderer != e && anderer.buddy) {
                        anderer.buddy = false;
                        buddyLeben(anderer, resolve(server, anderer));
                        vorher = anderer.displayName();
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        e.buddy = an;
        Wolf w = resolve(server, e);
        if (w != null) {
            buddyLeben(e, w);
            w.setPersistenceRequired();
        }
        store().markDirty();
        store().save();
        DogsMod.LOG.info("[Hundewache] Buddy-Marke für {}: {} (geladen: {})", safeName(e.name), an ? "gesetzt" : "entfernt", w != null);
        return vorher;
    }

    /**
     * Sets base max health to 60 for a buddy or 40 otherwise. A buddy is healed to full; other
     * dogs have their health capped at 40. Health is at least 1.
     */
    private static void buddyLeben(DogEntry e, Wolf wolf) {
        if (e == null || wolf == null) {
            return;
        }
        double ziel = e.buddy ? HUND_MAX_LEBEN * BUDDY_FAKTOR : HUND_MAX_LEBEN;
        AttributeInstance attr = wolf.getAttribute(Attributes.MAX_HEALTH);
        if (attr != null) {
            attr.setBaseValue(ziel);
            wolf.setHealth(Math.max(1.0f, e.buddy ? (float) ziel : Math.min(wolf.getHealth(), (float) ziel)));
        }
        e.maxHp = wolf.getMaxHealth();
        e.hp = wolf.getHealth();
    }

    /**
     * Decision table: no buddy gives "kein Buddy". Another world or beyond range gives "buddy"
     * (teleport). Otherwise "fuss" (walk over).
     */
    public static String pfiffEntscheidung(boolean hatBuddy, boolean gleicheWelt, double distanz, double reichweite) {
        if (!hatBuddy) {
            return "kein Buddy";
        }
        if (!gleicheWelt || distanz > reichweite) {
            return "buddy";
        }
        return "fuss";
    }

    public static boolean holeZu(MinecraftServer server, DogEntry e, ServerLevel level, Vec3 position, float blickrichtung, String wer) {
        Wolf w = resolve(server, e);
        if (w == null) {
            return false;
        }
        return holeBuddy(w, e, level, position, blickrichtung, wer);
    }

    /**
     * Uses the first dog with the buddy mark in the owner's list. Two flute notes play, one at
     * once and one five ticks later at a higher pitch.
     */
    public static void whistle(Player player, ItemStack stack) {
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        List<DogEntry> list = store().ofOwner(player.getUUID());
        if (list.isEmpty()) {
            msg(player, "§cNoch keine Hunde im Register. Rechtsklick mit dem Hunderegister auf einen gezähmten Wolf.");
            return;
        }
        DogEntry buddy = null;
        Iterator<DogEntry> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            DogEntry e = it.next();
            if (e.buddy) {
                buddy = e;
                break;
            }
        }
        Level level = player.level();
        level.playSound((Entity) null, player.getX(), player.getY(), player.getZ(), SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.PLAYERS, 1.2f, 1.85f);
        tonSpaeter(level, player.getX(), player.getY(), player.getZ(), 5, 1.1f, 2.0f);
        if (buddy == null) {
            msg(player, "§eKein Buddy markiert – im Register einen Hund als Buddy setzen (Knopf Buddy, oder §7/hunde buddy <hund>§e).");
            DogsNet.push(sp);
            return;
        }
        String name = buddy.displayName();
        Wolf wolf = resolve(serverOf(player), buddy);
        if (wolf == null) {
            msg(player, "§eBuddy " + name + " ist gerade nicht geladen – er kommt her, sobald er wieder da ist.");
            DogsNet.push(sp);
            return;
        }
        boolean gleicheWelt = wolf.level() == player.level();
        // Distance is 3D in the same level and infinite across levels. With range 160: a dog 100
        // blocks away walks; a dog 170 away is teleported unless it is TREU (192).
        double distanz = gleicheWelt ? Math.sqrt(wolf.distanceToSqr(player.getX(), player.getY(), player.getZ())) : Double.MAX_VALUE;
        String wahl = pfiffEntscheidung(true, gleicheWelt, distanz, buddy.wesen() == DogTemperament.TREU ? WHISTLE_RANGE * WHISTLE_TREU_FAKTOR : WHISTLE_RANGE);
        if ("fuss".equals(wahl)) {
            buddy.mode = "follow";
            buddy.patrolIndex = 0;
            buddy.rufBis = System.currentTimeMillis() + RUF_DAUER_MS;
            wolf.setOrderedToSit(false);
            wolf.setPersistenceRequired();
            wolf.getNavigation().moveTo(player, 1.35d);
            store().markDirty();
            msg(player, "§6Buddy " + name + " §7kommt zu Fuß zu dir (" + Math.round(distanz) + " Blöcke).");
        } else if (holeBuddy(wolf, buddy, sp)) {
            store().markDirty();
            msg(player, "§6Buddy " + name + " §7ist neben dir gelandet (" + (gleicheWelt ? Math.round(distanz) + " Blöcke entfernt" : "aus einer anderen Welt") + ").");
        } else {
            msg(player, "§eBuddy " + name + " konnte nicht geholt werden: neben dir ist kein sicherer Platz.");
        }
        DogsNet.push(sp);
    }

    /**
     * Moves the buddy into follow mode and teleports it next to the position, across dimensions if
     * needed. This uses teleportTo directly, not teleport(), so the 256-block limit does not
     * apply. The landing spot becomes the safe stand.
     */
    public static boolean holeBuddy(Wolf wolf, DogEntry e, ServerLevel level, Vec3 position, float blickrichtung, String wer) {
        if (wolf == null || level == null || position == null) {
            return false;
        }
        Vec3 platz = freierPlatzNeben(level, position, wolf);
        if (platz == null) {
            System.out.println("[Hundewache] Buddy " + safeName(e.name) + " nicht geholt: neben " + wer + " ist kein sicherer Platz");
            return false;
        }
        e.mode = "follow";
        e.patrolIndex = 0;
        e.rufBis = 0L;
        wolf.setOrderedToSit(false);
        wolf.setPersistenceRequired();
        wolf.getNavigation().stop();
        boolean weltwechsel = wolf.level() != level;
        if (weltwechsel) {
            wolf.teleportTo(level, platz.x, platz.y, platz.z, Set.of(), blickrichtung, 0.0f, false);
        } else {
            wolf.teleportTo(platz.x, platz.y, platz.z);
        }
        e.dim = dimOf(level);
        if (e.uuid != null) {
            SICHERER_STAND.put(e.uuid, wolf.position());
            SICHERER_DIM.put(e.uuid, dimOf(wolf.level()));
        }
        System.out.println("[Hundewache] Buddy " + safeName(e.name) + " zu " + wer + " geholt" + (weltwechsel ? " (Weltwechsel)" : "") + ", Ziel " + ((int) platz.x) + "/" + ((int) platz.y) + "/" + ((int) platz.z));
        return true;
    }

    private static boolean holeBuddy(Wolf wolf, DogEntry e, ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            return holeBuddy(wolf, e, level, player.position(), player.getYRot(), player.getScoreboardName());
        }
        return false;
    }

    /** Searches rings of growing size around the position, then the position itself. */
    private static Vec3 freierPlatzNeben(ServerLevel level, Vec3 von, Wolf wolf) {
        double x = von.x;
        double y = von.y;
        double z = von.z;
        // Ring k is the square ring at Chebyshev distance k: ring 1 has 8 cells, ring 2 has 16 and
        // ring 3 has 24. The nearest valid spot in the first ring that has one wins. The cell
        // under the position itself is tried last.
        for (int ring = 1; ring <= BUDDY_PLATZ_WEITE; ring++) {
            Vec3 beste = null;
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == ring) {
                        Vec3 kandidat = standplatz(level, x + dx, y, z + dz);
                        if (kandidat != null && traegt(level, kandidat) && Wegwaechter.standFehler(level, wolf, kandidat.x, kandidat.y, kandidat.z) == null && (beste == null || kandidat.distanceToSqr(x, y, z) < beste.distanceToSqr(x, y, z))) {
                            beste = kandidat;
                        }
                    }
                }
            }
            if (beste != null) {
                return beste;
            }
        }
        Vec3 mitte = standplatz(level, x, y, z);
        if (mitte != null && traegt(level, mitte) && Wegwaechter.standFehler(level, wolf, mitte.x, mitte.y, mitte.z) == null) {
            return mitte;
        }
        return null;
    }

    /**
     * Heals 8 HP. The item is used up only when health actually rose and the player is not in
     * creative mode.
     */
    public static void feed(ServerPlayer player, Wolf wolf, ItemStack stack) {
        if (!wolf.isTame() || !wolf.isOwnedBy(player)) {
            msg(player, "§cDas ist nicht dein Hund.");
            return;
        }
        float vorher = wolf.getHealth();
        wolf.heal(8.0f);
        float hp = wolf.getHealth();
        if (hp <= vorher) {
            msg(player, "§e" + nameOf(serverOf(player), wolf) + " ist schon bei vollen Kräften.");
            return;
        }
        DogEntry e = store().byUuid(wolf.getUUID().toString());
        if (e != null) {
            e.hp = hp;
            e.maxHp = wolf.getMaxHealth();
        }
        if (!player.isCreative()) {
            stack.shrink(1);
        }
        player.level().playSound((Entity) null, wolf.getX(), wolf.getY(), wolf.getZ(), SoundEvents.GENERIC_EAT, SoundSource.NEUTRAL, 0.9f, 1.2f);
        msg(player, "§a" + nameOf(serverOf(player), wolf) + " hat gefressen (+" + Math.round(hp - vorher) + " HP).");
    }

    /**
     * Bounding box of the non-null corners. Corners (0,64,0) and (10,64,5) give X 0..11, Y 64..67
     * (max(64+3, 64+1)) and Z 0..6. Corners at y 64 and 70 give a top of 71.
     */
    public static AABB zoneAabb(DogEntry e) {
        if (e == null || !e.hasZone()) {
            return null;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (DogEntry.Point p : e.corners) {
            if (p != null) {
                minX = Math.min(minX, p.x);
                minY = Math.min(minY, p.y);
                minZ = Math.min(minZ, p.z);
                maxX = Math.max(maxX, p.x);
                maxY = Math.max(maxY, p.y);
                maxZ = Math.max(maxZ, p.z);
            }
        }
        if (minX == Integer.MAX_VALUE) {
            return null;
        }
        double topY = Math.max(minY + ZONE_HEIGHT, maxY + BORDER_PUSH);
        return new AABB(minX, minY, minZ, maxX + BORDER_PUSH, topY, maxZ + BORDER_PUSH);
    }

    public static LivingEntity nearestIntruder(Wolf wolf, DogEntry e, AABB zone, double radius) {
        return nearestIntruder(wolf, e, zone, radius, 1.0d);
    }

    /**
     * The search box is the zone grown by radius × faktor, plus 12 blocks with containAll. An
     * intruder counts when it is inside the zone or, with containAll, threatening livestock. The
     * nearest to the dog wins.
     */
    public static LivingEntity nearestIntruder(Wolf wolf, DogEntry e, AABB zone, double radius, double faktor) {
        double suche = radius * Math.max(1.0d, faktor);
        double extra = e.containAll ? 12.0d : 0.0d;
        Mob best = null;
        double bestDist = Double.MAX_VALUE;
        for (Mob mob : wolf.level().getEntitiesOfClass(Mob.class, zone.inflate(suche + extra), mob2 -> {
            return isIntruder(e, mob2) && (zone.contains(mob2.getX(), mob2.getY(), mob2.getZ()) || (e.containAll && bedrohtNutztier(wolf, mob2)));
        })) {
            double dist = mob.distanceToSqr(wolf);
            if (dist < bestDist) {
                bestDist = dist;
                best = mob;
            }
        }
        return best;
    }

    /**
     * True when any animal or villager that is not hostile, other than the mob itself, is within 8
     * blocks of the mob.
     */
    private static boolean bedrohtNutztier(Wolf wolf, Mob mob) {
        return !wolf.level().getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(8.0d), l -> {
            return (l == mob || !((l instanceof Animal) || (l instanceof Villager)) || (l instanceof Enemy)) ? false : true;
        }).isEmpty();
    }

    /**
     * Living hostile mobs and creepers count, except tame ones and other registered dogs.
     */
    private static boolean isIntruder(DogEntry e, Mob mob) {
        if (mob == null || !mob.isAlive() || mob.isRemoved()) {
            return false;
        }
        if (mob instanceof TamableAnimal t) {
            if (t.isTame()) {
                return false;
            }
        }
        if (store().isRegistered(mob.getUUID().toString())) {
            return false;
        }
        return (mob instanceof Enemy) || (mob instanceof Creeper);
    }

    /**
     * Animals and villagers count as livestock unless they are hostile, ridden, leashed or tame.
     * Ridden and leashed animals are therefore not held in the pen.
     */
    private static boolean istNutztier(Mob mob) {
        if ((mob instanceof Enemy) || (mob instanceof Creeper) || mob.getControllingPassenger() != null || mob.isLeashed()) {
            return false;
        }
        if (mob instanceof TamableAnimal t && t.isTame()) {
            return false;
        }
        return (mob instanceof Animal) || (mob instanceof Villager);
    }

    /** Nudges mobs away from the zone border and puts escaped ones back inside. */
    private static void containMobs(DogEntry e, Wolf wolf) {
        // Runs on full passes for guard dogs over hostiles and livestock within 24 blocks of the
        // zone. Those inside are recorded, and those within 1 block of an X or Z border get a 0.35
        // push inward. Recorded mobs found outside are teleported back inside.
        AABB zone = zoneAabb(e);
        if (zone == null) {
            return;
        }
        Set<UUID> inside = CONTAINED.computeIfAbsent(e.uuid, k -> {
            return ConcurrentHashMap.newKeySet();
        });
        e.zurueckgesetzt = 0;
        int sichtbar = 0;
        for (Mob mob : wolf.level().getEntitiesOfClass(Mob.class, zone.inflate(24.0d), m2 -> {
            return isIntruder(e, m2) || istNutztier(m2);
        })) {
            UUID u = mob.getUUID();
            double mx = mob.getX();
            double my = mob.getY();
            double mz = mob.getZ();
            if (zone.contains(mx, my, mz)) {
                inside.add(u);
                if ((mob instanceof Enemy) || (mob instanceof Creeper)) {
                    sichtbar++;
                }
                double pushX = 0.0d;
                double pushZ = 0.0d;
                if (mx - zone.minX < 1.0d) {
                    pushX = 0.35d;
                } else if (zone.maxX - mx < 1.0d) {
                    pushX = -0.35d;
                }
                if (mz - zone.minZ < 1.0d) {
                    pushZ = 0.35d;
                } else if (zone.maxZ - mz < 1.0d) {
                    pushZ = -0.35d;
                }
                if (pushX != 0.0d || pushZ != 0.0d) {
                    mob.push(pushX, 0.0d, pushZ);
                }
            } else {
                // Example: zone X 0..11 with a mob at x 13 gives clamp(13, 2.5, 8.5) = 8.5. Y is
                // kept between the zone floor and one block below its top.
                if (inside.contains(u)) {
                    double zx = clamp(mx, zone.minX + ESCAPE_TOLERANCE, zone.maxX - ESCAPE_TOLERANCE);
                    double zz = clamp(mz, zone.minZ + ESCAPE_TOLERANCE, zone.maxZ - ESCAPE_TOLERANCE);
                    teleport(mob, zx, clamp(my, zone.minY, zone.maxY - 1.0d), zz);
                    e.zurueckgesetzt++;
                    meldeZurueckgesetzt(e, mob);
                }
            }
        }
        // Only hostiles inside the zone are counted as intruders for the status. Livestock is
        // contained but not counted.
        e.intruders = sichtbar;
    }

    private static final Map<String, Long> ZAUN_LOG = new ConcurrentHashMap();
    private static final long ZAUN_LOG_ABSTAND_MS = 60000;

    /**
     * Logs a mob put back into the zone at most once a minute per dog, with the number of mobs put
     * back on this pass.
     */
    private static void meldeZurueckgesetzt(DogEntry e, Mob mob) {
        long now = System.currentTimeMillis();
        Long letzte = ZAUN_LOG.get(e.uuid);
        if (letzte != null && now - letzte < ZAUN_LOG_ABSTAND_MS) {
            return;
        }
        ZAUN_LOG.put(e.uuid, now);
        BlockPos p = mob.blockPosition();
        DogsMod.LOG.info("[Hundewache] {} hält einen {} im Zaun ({} / {} / {}) – {} Tier(e) zurückgesetzt.", safeName(e.name), mobName(mob), p.getX(), p.getY(), p.getZ(), e.zurueckgesetzt);
    }

    /**
     * Clears each nearby creeper's target, sends it 9 blocks straight away from the wolf and gives
     * it a small push. A creeper exactly on the wolf's position is sent along +X.
     */
    public static void wardCreepers(Wolf wolf, double radius) {
        for (Creeper creeper : wolf.level().getEntitiesOfClass(Creeper.class, wolf.getBoundingBox().inflate(radius))) {
            if (creeper.isAlive() && !creeper.isRemoved()) {
                double dx = creeper.getX() - wolf.getX();
                double dz = creeper.getZ() - wolf.getZ();
                double hyp = Math.sqrt((dx * dx) + (dz * dz));
                if (hyp < 0.001d) {
                    dx = 1.0d;
                    dz = 0.0d;
                    hyp = 1.0d;
                }
                double ux = dx / hyp;
                double uz = dz / hyp;
                creeper.setTarget(null);
                creeper.getNavigation().moveTo(creeper.getX() + (ux * 9.0d), creeper.getY(), creeper.getZ() + (uz * 9.0d), 1.3d);
                creeper.push(ux * 0.28d, 0.05d, uz * 0.28d);
            }
        }
    }

    /**
     * Clients with the UI get a state packet. Others get the register as chat lines.
     */
    public static void openUi(Player player) {
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        DogsNet.markOpen(sp);
        if (DogsNet.clientSupportsUi(sp)) {
            DogsNet.sendUiState(sp, "Hunderegister geöffnet.", "info", true);
            return;
        }
        List<DogEntry> list = store().ofOwner(sp.getUUID());
        msg(sp, "§6=== Hunderegister (" + list.size() + " Hunde) ===");
        if (list.isEmpty()) {
            msg(sp, "§7Nimm einen gezähmten Wolf mit dem Hunderegister-Buch auf.");
        }
        for (DogEntry entry : list) {
            msg(sp, "§e" + entry.displayName() + " §7– " + modeLabel(entry.mode) + " §7– §c" + hpText(entry) + " §7– " + (entry.status == null ? "?" : entry.status) + " §7(" + entry.x + " " + entry.y + " " + entry.z + ")");
        }
        msg(sp, "§7Befehle: §f/hunde ruf §7| §f/hunde modus <Name> <patrouille|wache|folgen|sitzen>");
    }

    /**
     * Priority: no wolf, then hinweis, then route danger, then fighting, then sitting or resting,
     * then a text for the mode. In follow mode, with a player in the same level, "folgt dir" is
     * shown under 32 blocks and "unterwegs (n m)" beyond.
     */
    public static String statusOf(DogEntry e, Wolf wolf, ServerPlayer player) {
        if (wolf == null) {
            return "nicht geladen";
        }
        if (e.hinweis != null && !e.hinweis.isEmpty()) {
            return e.hinweis;
        }
        String gefahr = GEFAHR.get(e.uuid);
        if (gefahr != null) {
            return "Weg zu gefährlich (" + gefahr + ")";
        }
        if (wolf.getTarget() != null && wolf.getTarget().isAlive()) {
            return "kämpft";
        }
        if (wolf.isOrderedToSit()) {
            return bettAktiv(e) ? "ruht im Körbchen" : "sitzt";
        }
        String m = e.mode == null ? "follow" : e.mode;
        String str = "bereit";
        switch (m) {
            case "sit":
                str = "sitzt";
                break;
            case "follow":
                if (player != null && wolf.level() == player.level()) {
                    double d = Math.sqrt(wolf.distanceToSqr(player));
                    str = d < 32.0d ? "folgt dir" : "unterwegs (" + ((int) d) + " m)";
                } else {
                    str = "unterwegs";
                }
                break;
            case "patrol":
                str = "patrouilliert";
                break;
            case "guard":
                str = e.intruders > 0 ? "hält " + e.intruders + " Feind" + (e.intruders == 1 ? "" : "e") + " in Schach" : e.zurueckgesetzt > 0 ? "hält " + e.zurueckgesetzt + " Tier" + (e.zurueckgesetzt == 1 ? "" : "e") + " im Zaun" : "bewacht Bereich";
                break;
        }
        return str;
    }

    /**
     * Maps stored mode strings to labels. null and unknown modes read "Bereit".
     */
    public static String modeLabel(String mode) {
        if (mode == null) {
            return "Bereit";
        }
        String str = "Bereit";
        switch (mode) {
            case "follow":
                str = "Folgen";
                break;
            case "sit":
                str = "Sitzen";
                break;
            case "patrol":
                str = "Patrouille";
                break;
            case "guard":
                str = "Wache";
                break;
        }
        return str;
    }

    /**
     * True for registered wolves. Store errors count as not registered.
     */
    public static boolean istDiensthund(Wolf wolf) {
        if (wolf == null) {
            return false;
        }
        try {
            return store().isRegistered(wolf.getUUID().toString());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks only in the entry's recorded dimension. A malformed UUID or any lookup error gives
     * null, as does a removed entity.
     */
    public static Wolf resolve(MinecraftServer srv, DogEntry e) {
        if (srv == null || e == null || e.uuid == null || e.dim == null) {
            return null;
        }
        ServerLevel world = levelByName(srv, e.dim);
        if (world == null) {
            return null;
        }
        try {
            Wolf wolf = (Wolf) EntityReference.of(UUID.fromString(e.uuid)).getEntity(world, Wolf.class);
            if (wolf == null || wolf.isRemoved()) {
                return null;
            }
            return wolf;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Linear search over all levels, comparing the full dimension id.
     */
    public static ServerLevel levelByName(MinecraftServer srv, String dim) {
        if (srv == null || dim == null) {
            return null;
        }
        for (ServerLevel lvl : srv.getAllLevels()) {
            if (dim.equals(dimOf(lvl))) {
                return lvl;
            }
        }
        return null;
    }

    public static String dimensionOf(Entity entity) {
        return entity == null ? "?" : dimOf(entity.level());
    }

    /**
     * Full dimension id such as "minecraft:overworld", used as the key in entries and maps. On any
     * error it returns the overworld id.
     */
    public static String dimOf(Level level) {
        try {
            return level.dimension().identifier().toString();
        } catch (Exception e) {
            return "minecraft:overworld";
        }
    }

    /**
     * Drops the namespace up to the first ':' (char 58): "minecraft:the_nether" becomes
     * "the_nether".
     */
    public static String shortDim(String dim) {
        if (dim == null) {
            return "?";
        }
        int i = dim.indexOf(58);
        return i >= 0 ? dim.substring(i + 1) : dim;
    }

    /**
     * Supported when the block 0.1 below the point has a collision shape.
     */
    public static boolean traegt(Level world, Vec3 v) {
        BlockPos unter = BlockPos.containing(v.x, v.y - 0.1d, v.z);
        return !world.getBlockState(unter).getCollisionShape(world, unter).isEmpty();
    }

    /**
     * Refuses targets more than 256 blocks away horizontally, in chunks not loaded, or without a
     * valid, supported standing spot. On success a registered wolf's safe stand follows it.
     */
    public static boolean teleport(Entity ent, double tx, double ty, double tz) {
        Vec3 standort;
        if (!(ent instanceof LivingEntity lent) || !(ent.level() instanceof ServerLevel world)) {
            return false;
        }
        // Only the horizontal distance counts toward TELEPORT_MAX (256 blocks, above the goals' far
        // limits of 96 and 110). Height differences are not limited.
        if (Math.hypot(lent.getX() - tx, lent.getZ() - tz) > TELEPORT_MAX) {
            return false;
        }
        // The target chunk must already be loaded (hasChunk). The entity lands on the adjusted
        // standing spot, not on the raw coordinates.
        if (!world.getChunkSource().hasChunk(Mth.floor(tx) >> 4, Mth.floor(tz) >> 4) || (standort = standplatz(world, tx, ty, tz)) == null || !traegt(world, standort) || Wegwaechter.standFehler(world, ent, standort.x, standort.y, standort.z) != null) {
            return false;
        }
        if (ent instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        ent.teleportTo(standort.x, standort.y, standort.z);
        if (ent instanceof Wolf) {
            DogEntry d = store().byUuid(ent.getUUID().toString());
            if (d != null && d.uuid != null) {
                SICHERER_STAND.put(d.uuid, ent.position());
                SICHERER_DIM.put(d.uuid, dimOf(ent.level()));
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Turns a raw position into a standing spot using the same rule as DogPatrolGoal.anker, or
     * null where there is none.
     */
    public static Vec3 standplatz(Level level, double x, double y, double z) {
        return DogPatrolGoal.anker(level, new Vec3(x, y, z));
    }

    /** Highest solid block in the zone's centre column, or the zone floor if there is none. */
    public static Vec3 zonenStand(Level level, AABB zone) {
        int cx = Mth.floor((zone.minX + zone.maxX) / 2.0d);
        int cz = Mth.floor((zone.minZ + zone.maxZ) / 2.0d);
        // Scans down from two blocks above the zone top (capped at the world's height) and takes
        // the first block with collision, standing on top of it.
        for (int y = Math.min(Mth.floor(zone.maxY) + 2, level.getMaxY()); y >= level.getMinY(); y--) {
            BlockPos unter = new BlockPos(cx, y, cz);
            if (!level.getBlockState(unter).getCollisionShape(level, unter).isEmpty()) {
                return new Vec3(cx + 0.5d, unter.getY() + 1, cz + 0.5d);
            }
        }
        return new Vec3(cx + 0.5d, Mth.floor(zone.minY), cz + 0.5d);
    }

    /**
     * The post counts as outside when its block centre is not in the zone grown by 2 blocks. With
     * no post or no zone the result is false.
     */
    public static boolean postenAussen(DogEntry e) {
        AABB handle;
        if (e == null || e.post == null || !e.hasZone() || (handle = zoneAabb(e)) == null) {
            return false;
        }
        return !handle.inflate(2.0d).contains(e.post.x + 0.5d, e.post.y + 0.5d, e.post.z + 0.5d);
    }

    /**
     * Linear search of the online players for the entry's owner.
     */
    public static ServerPlayer besitzerSpieler(MinecraftServer s, DogEntry e) {
        if (s == null || e == null || e.owner == null) {
            return null;
        }
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (e.owner.equals(p.getUUID().toString())) {
                return p;
            }
        }
        return null;
    }

    public static void msg(Player player, String text) {
        if (player != null) {
            player.sendSystemMessage(Component.literal(text));
        }
    }

    /**
     * Only the owner gets the message, and only while in the dimension recorded for the dog. Any
     * error is swallowed.
     */
    public static void msgNearbyOwners(DogEntry e, String text) {
        try {
            MinecraftServer s = server;
            if (s == null) {
                return;
            }
            for (ServerPlayer p : s.getPlayerList().getPlayers()) {
                if (e.owner != null && e.owner.equals(p.getUUID().toString()) && e.dim != null && e.dim.equals(dimOf(p.level()))) {
                    msg(p, "§7[" + e.displayName() + "] §e" + text);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shared 4 s throttle: an alert from one dog silences alerts from all dogs for that time.
     */
    public static void meldeWachsam(DogEntry e, LivingEntity feind) {
        if (e == null) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - letzteWachmeldung < 4000) {
            return;
        }
        letzteWachmeldung = now;
        String wer = feind instanceof Mob mob ? mobName(mob) : "einen Feind";
        msgNearbyOwners(e, "wittert " + wer + " im Bereich.");
    }

    /**
     * The due tick is tickTotal plus the delay (negative delays count as 0), so notes follow the
     * server tick count, not the wall clock.
     */
    private static void tonSpaeter(Level level, double x, double y, double z, int verzoegerung, float lautstaerke, float tonhoehe) {
        TON_SPAETER.add(new Ton(level, x, y, z, tickTotal + Math.max(0, verzoegerung), lautstaerke, tonhoehe));
    }

    /**
     * Plays and removes every due note. A failing note is removed as well, so it is not retried.
     */
    private static void spieleToene() {
        if (TON_SPAETER.isEmpty()) {
            return;
        }
        Iterator<Ton> it = TON_SPAETER.iterator();
        while (it.hasNext()) {
            Ton t = it.next();
            if (tickTotal >= t.faellig()) {
                try {
                    t.level().playSound((Entity) null, t.x(), t.y(), t.z(), SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.PLAYERS, t.lautstaerke(), t.tonhoehe());
                } catch (Exception e) {
                }
                it.remove();
            }
        }
    }

    private static String mobName(Mob mob) {
        try {
            return mob.getType().getDescription().getString();
        } catch (Exception e) {
            return "Mob";
        }
    }

    /**
     * Registered name first, then the wolf's custom name, then "Der Hund".
     */
    public static String nameOf(MinecraftServer s, Wolf wolf) {
        DogEntry e = store().byUuid(wolf.getUUID().toString());
        return e != null ? e.displayName() : wolf.getCustomName() != null ? wolf.getCustomName().getString() : "Der Hund";
    }

    /**
     * Nearest wolf within radius that is tamed by this player, or null.
     */
    public static Wolf findOwnWolf(ServerPlayer player, double radius) {
        Wolf best = null;
        double bestDist = Double.MAX_VALUE;
        for (Wolf wolf : player.level().getEntitiesOfClass(Wolf.class, player.getBoundingBox().inflate(radius), w -> {
            return w.isTame() && w.isOwnedBy(player);
        })) {
            double dist = wolf.distanceToSqr(player);
            if (dist < bestDist) {
                bestDist = dist;
                best = wolf;
            }
        }
        return best;
    }

    /**
     * Sorted by display name regardless of case. Dead dogs show the revival price, living ones
     * health and live status.
     */
    public static List<String> describeAll(MinecraftServer s) {
        List<String> out = new ArrayList<>();
        List<DogEntry> all = store().all();
        all.sort(Comparator.comparing(DogEntry::displayName, String.CASE_INSENSITIVE_ORDER));
        for (DogEntry e : all) {
            Wolf wolf = resolve(s, e);
            if (e.tot) {
                out.add(e.displayName() + " [verstorben " + shortDim(e.dim) + " " + ((int) e.x) + "/" + ((int) e.y) + "/" + ((int) e.z) + "] " + modeLabel(e.mode) + " · WIEDERBELEBEN: 20 Erfahrungsstufen · Besitzer: " + safeName(e.ownerName));
            } else {
                out.add(e.displayName() + " [" + shortDim(e.dim) + " " + ((int) e.x) + "/" + ((int) e.y) + "/" + ((int) e.z) + "] " + modeLabel(e.mode) + " · " + hpText(e) + " · " + statusOf(e, wolf, null) + " · Besitzer: " + safeName(e.ownerName));
            }
        }
        return out;
    }

    /**
     * Health is rounded up and max health cut down: 12.3 of 40 shows "13/40 HP".
     */
    public static String hpText(DogEntry e) {
        if (e == null) {
            return "?";
        }
        if (e.tot) {
            return "verstorben";
        }
        return ((int) Math.ceil(e.hp)) + "/" + ((int) e.maxHp) + " HP";
    }

    public static boolean isOwner(Player player, DogEntry e) {
        return player != null && e != null && e.owner != null && e.owner.equals(player.getUUID().toString());
    }

    /**
     * Creative-style instant building is what counts as admin here.
     */
    public static boolean canAdmin(Player player) {
        return player != null && player.getAbilities().instabuild;
    }

    public static String safeName(String s) {
        return s == null ? "unbekannt" : s;
    }

    /**
     * When hi < lo the midpoint is returned: a zone X 0..4 with tolerance 2.5 gives lo 2.5 and hi
     * 1.5, so mobs are put at 2.0.
     */
    private static double clamp(double v, double lo, double hi) {
        if (hi < lo) {
            return (lo + hi) / 2.0d;
        }
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Items go to free inventory slots through placeItemBackInInventory.
     */
    public static void giveKit(ServerPlayer player) {
        player.getInventory().placeItemBackInInventory(new ItemStack(DogsRegistry.HUNDEPFEIFE));
        player.getInventory().placeItemBackInInventory(new ItemStack(DogsRegistry.HUNDEREGISTER));
        player.getInventory().placeItemBackInInventory(new ItemStack(DogsRegistry.HUNDEKUCHEN, 8));
        player.getInventory().placeItemBackInInventory(new ItemStack(DogsRegistry.HUNDESTAND_ITEM));
        msg(player, "§aHundepfeife, Hunderegister, Hundeständer und 8 Hundekuchen erhalten.");
    }

    /**
     * Checks that five recipe ids in the bencraft_dogs namespace are loaded, listing each green or
     * red with a count. Any error counts as missing.
     */
    public static String rezepte(MinecraftServer s) {
        if (s == null) {
            return "§ckein Server";
        }
        String[] namen = {"hundepfeife", "hunderegister", "hundekuchen", "hundestand", "hundenapf"};
        StringBuilder out = new StringBuilder("§7Rezepte: ");
        int ok = 0;
        for (String n : namen) {
            boolean da;
            try {
                da = s.getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("bencraft_dogs", n))).isPresent();
            } catch (Throwable t) {
                da = false;
            }
            if (da) {
                ok++;
            }
            out.append(da ? "§a" : "§c").append(n).append(' ');
        }
        return out.append("§7(").append(ok).append('/').append(namen.length).append(" geladen)").toString();
    }

    /**
     * Drops the section sign (char 167) that starts colour codes, control characters below space,
     * double quotes and backslashes. It keeps at most 24 characters and trims before and after. "
     * §aRex\"  " becomes "aRex".
     */
    public static String sanbereinigeName(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : raw.trim().toCharArray()) {
            if (c != 167 && c >= ' ' && c != '\"' && c != '\\') {
                b.append(c);
                if (b.length() >= 24) {
                    break;
                }
            }
        }
        return b.toString().trim();
    }
}
