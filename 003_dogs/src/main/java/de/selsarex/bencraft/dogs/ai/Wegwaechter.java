package de.selsarex.bencraft.dogs.ai;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wegwächter – simuliert den Weg des Hundes voraus und lehnt einen Ort ab,
 * an den der Hund gar nicht erst hinlaufen soll.
 *
 * <h3>Was geprüft wird</h3>
 * Mit der Wegfindung des Hundes wird ein Pfad zum Ziel berechnet und
 * geprüft, ob er über Lava führt oder eine Klippe hinunterstürzt, die höher
 * als {@link #MAX_ABSTURZ} Blöcke ist. Stürze, die im Wasser enden, werden
 * nicht beanstandet. Ein als gut befundener Pfad wird aufgehoben und kann
 * mit {@link #pfadFuer} abgeholt werden – gerechnet wird nur einmal.
 */
public final class Wegwaechter {

	/** Größte Sturzhöhe, die auf dem Weg noch hingenommen wird. */
	public static final int MAX_ABSTURZ = 4;
	/** Wie tief {@link #abgrundTiefe} höchstens nachmisst. */
	public static final int ABGRUND_TIEFE = 3;

	/** In dieser Zeit gilt eine Einschätzung für dasselbe Ziel noch. */
	private static final long FRISCH_MS = 2500;

	// Letzte Einschätzung – damit nicht zu oft gerechnet wird
	private Vec3 ziel;
	/**
	 * Time in milliseconds of the last assessment; FRISCH_MS is measured from here.
	 */
	private long zeit;
	private String grund;

	// Der berechnete Pfad, wartet danach auf den Hund
	private Path pfad;
	private Vec3 pfadZiel;
	private long pfadZeit;

	/**
	 * Drops both the cached assessment and any waiting path, so the next call to grund recomputes
	 * from scratch.
	 */
	public void vergiss() {
		ziel = null;
		zeit = 0;
		grund = null;
		pfad = null;
		pfadZiel = null;
		pfadZeit = 0;
	}

	/**
	 * Der zuletzt für dieses Ziel berechnete Weg – oder {@code null}
	 * (herausgegeben wird er nur einmal).
	 */
	public Path pfadFuer(double x, double y, double z) {
		if (pfad == null || pfadZiel == null) return null;
		// The path is only handed out for a target within 1.5 blocks of the one it was computed
		// for (2.25 is 1.5 squared).
		if (pfadZiel.distanceToSqr(x, y, z) > 2.25) return null;
		if (System.currentTimeMillis() - pfadZeit >= FRISCH_MS) return null;
		// The path is cleared before returning, so a second call for the same target gets null
		// until untersuche runs again.
		Path ergebnis = pfad;
		pfad = null;
		pfadZiel = null;
		return ergebnis;
	}

	/**
	 * Warum dieses Ziel ungeeignet ist – oder {@code null}, wenn der Weg frei
	 * aussieht oder sich gar nicht sicher sagen lässt.
	 */
	public String grund(Entity hund, double x, double y, double z) {
		final long jetzt = System.currentTimeMillis();
		// A cached result is reused for 2.5 s if the new target lies within 2 blocks (squared
		// distance under 4); this also returns a cached null.
		if (ziel != null && jetzt - zeit < FRISCH_MS && ziel.distanceToSqr(x, y, z) < 4) {
			return grund;
		}
		// The cache is refreshed even when the result is null, so a target with no computable path
		// is not re-examined every call either.
		final String ergebnis = untersuche(hund, x, y, z);
		ziel = new Vec3(x, y, z);
		zeit = jetzt;
		grund = ergebnis;
		return ergebnis;
	}

	private String untersuche(Entity entity, double x, double y, double z) {
		// Only a Mob has a navigation; other entities always get null, meaning no objection.
		if (!(entity instanceof Mob hund)) return null;

		final Path weg;
		try {
			// The final argument 1 lets the path end within one block of the target rather than
			// exactly on it.
			weg = hund.getNavigation().createPath(x, y, z, 1);
		} catch (RuntimeException fehler) {
			// A failing path calculation counts as undecidable and is not reported as a problem.
			return null;
		}
		// Kein Pfad (zu weit weg, gar kein Weg) → nichts zum Beanstanden
		if (weg == null || weg.getNodeCount() == 0) return null;

		final Level welt = entity.level();
		int sturz = 0;
		Node von = null;
		for (int index = 0; index < weg.getNodeCount(); index++) {
			final Node knoten = weg.getNode(index);
			final BlockPos boden = new BlockPos(knoten.x, knoten.y, knoten.z);
			// Lava am Knoten oder direkt darüber
			if (istLava(welt, boden) || istLava(welt, boden.above())) {
				return "Lava im Weg";
			}
			if (von != null) {
				// Only falls between consecutive nodes are measured; climbing (positive
				// difference) is ignored.
				final int unterschied = knoten.y - von.y;
				if (unterschied < 0) {
					// Landet der Sturz im Wasser, ist er kein Problem
					if (!landetImWasser(welt, boden, -unterschied)) {
						// sturz keeps the largest single drop, e.g. steps of -2 then -5 give 5,
						// which exceeds MAX_ABSTURZ (4) and rejects the path.
						sturz = Math.max(sturz, -unterschied);
						if (sturz > MAX_ABSTURZ) {
							return "Absturz " + sturz + " Blöcke";
						}
					}
				}
			}
			von = knoten;
		}

		// Guter Weg → gleich das Ergebnis für den Hund mitgeben
		pfadZiel = new Vec3(x, y, z);
		pfadZeit = System.currentTimeMillis();
		pfad = weg;
		return null;
	}

	// ─── Statische Standortprüfung ───

	/** Breite/Höhe eines Wolfs, mit festen Ersatzwerten, falls der Typ nicht greifbar ist. */
	public static double wolfBreite() {
		// 0.6 and 0.85 are used only when reading the wolf type throws.
		try { return EntityTypes.WOLF.getWidth(); } catch (RuntimeException k) { return 0.6; }
	}

	public static double wolfHoehe() {
		try { return EntityTypes.WOLF.getHeight(); } catch (RuntimeException k) { return 0.85; }
	}

	/**
	 * Warum an diesem Ort kein Wolf stehen kann – oder {@code null}, wenn der
	 * Platz in Ordnung ist.
	 */
	public static String standFehler(Level welt, double x, double y, double z) {
		return standFehler(welt, x, y, z, wolfBreite(), wolfHoehe());
	}

	/**
	 * Wie {@link #standFehler(Level, double, double, double)} – aber mit den
	 * Maßen des Trägers; ohne Träger mit denen eines Wolfs.
	 */
	public static String standFehler(Level welt, Entity traeger, double x, double y, double z) {
		// Without a carrier the wolf dimensions apply.
		if (traeger == null) return standFehler(welt, x, y, z);
		return standFehler(welt, x, y, z, traeger.getBbWidth(), traeger.getBbHeight());
	}

	/**
	 * Ob ein Körper dieser Breite und Höhe, unten mittig auf dem Punkt
	 * stehend, nirgends anstößt.
	 */
	public static boolean koerperFrei(Level welt, double x, double y, double z,
			double breite, double hoehe) {
		if (welt == null) return false;
		// The box is centred horizontally on x/z and starts at y, so y must be the top of the
		// ground, not the block's lower edge.
		return welt.noCollision(new AABB(x - breite / 2D, y,
				z - breite / 2D, x + breite / 2D, y + hoehe, z + breite / 2D));
	}

	public static String standFehler(Level welt, double x, double y, double z,
			double breite, double hoehe) {
		if (welt == null) return "Welt nicht verfügbar";
		final BlockPos zelle = BlockPos.containing(x, y, z);
		BlockPos boden = null;
		// Vom Punkt bis vier Blöcke darunter nach festem Boden suchen
		for (int anheben = 0; anheben >= -4; anheben--) {
			final BlockPos test = zelle.offset(0, anheben, 0);
			if (!welt.getBlockState(test).getCollisionShape(welt, test).isEmpty()) {
				boden = test;
				break;
			}
		}
		if (boden == null) return "dort ist kein tragfähiger Boden";
		final BlockPos stand = boden.above();
		// Uses the collision shape's real top, e.g. 0.5 for a half slab, so the body is tested
		// where it would actually stand.
		final double bodenHoeheY = boden.getY() + welt.getBlockState(boden)
				.getCollisionShape(welt, boden).max(Direction.Axis.Y);
		if (!koerperFrei(welt, stand.getX() + 0.5, bodenHoeheY, stand.getZ() + 0.5, breite, hoehe)) {
			return "dort ist kein Platz zum Stehen";
		}
		if (istLava(welt, stand) || istLava(welt, stand.above())) {
			return "dort ist Lava";
		}
		return null;
	}

	/**
	 * Ein freier Platz in Ringen um {@code zielX/Z} – oder {@code null}, wenn
	 * im Suchradius nichts Passendes liegt. Mit {@code ohneHund} muss der Platz
	 * {@link #standFehler} bestehen, sonst reicht freier Raum ohne Lava.
	 */
	public static Vec3 freierPlatz(Level welt, double zielX, double zielY, double zielZ,
			double breite, double hoehe, int suchradius, boolean ohneHund) {
		if (welt == null) return null;
		// A suchradius of 0 or less still searches ring 1; the centre itself is never tested.
		for (int radius = 1; radius <= Math.max(1, suchradius); radius++) {
			for (int x = -radius; x <= radius; x++) {
				for (int z = -radius; z <= radius; z++) {
					// Only cells on the edge of the square at this radius; inner cells were
					// covered by smaller rings.
					if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
					// Height offsets in order of closeness to the target, so the nearest level
					// wins within a cell.
					for (int anheben : new int[] {0, 1, -1, 2, -2}) {
						final Vec3 anker = ankerAm(welt, BlockPos.containing(zielX + x,
								zielY + anheben, zielZ + z));
						if (anker == null) continue;
						final String fehler = standFehler(welt, anker.x, anker.y, anker.z, breite, hoehe);
						// With ohneHund the full standFehler check is used; otherwise only a free
						// body and no lava at the anchor.
						if (ohneHund) {
							if (fehler == null) return anker;
						} else if (koerperFrei(welt, anker.x, anker.y, anker.z, breite, hoehe)
								&& !istLava(welt, BlockPos.containing(anker))
								&& !istLava(welt, BlockPos.containing(anker).above())) {
							return anker;
						}
					}
				}
			}
		}
		return null;
	}

	private static Vec3 ankerAm(Level welt, BlockPos nahmitte) {
		BlockPos boden = null;
		// As in standFehler, the search starts at the cell itself.
		for (int anheben = 0; anheben >= -4; anheben--) {
			final BlockPos test = nahmitte.offset(0, anheben, 0);
			if (!welt.getBlockState(test).getCollisionShape(welt, test).isEmpty()) {
				boden = test;
				break;
			}
		}
		if (boden == null) return null;
		final double bodenY = boden.getY() + welt.getBlockState(boden)
				.getCollisionShape(welt, boden).max(Direction.Axis.Y);
		// Returns the block centre at the top edge of the ground block, not at the cell above it.
		return new Vec3(boden.getX() + 0.5, bodenY, boden.getZ() + 0.5);
	}

	/**
	 * Ob sich von einem Block unter {@code fuss} bis {@code fallhoehe} Blöcke
	 * darüber Wasser findet.
	 */
	private static boolean landetImWasser(Level welt, BlockPos fuss, int fallhoehe) {
		// From dy = -1 so water directly under the landing node also counts; the upper bound
		// covers the whole fall height.
		for (int dy = -1; dy <= fallhoehe; dy++) {
			if (welt.getFluidState(fuss.offset(0, dy, 0)).is(FluidTags.WATER)) return true;
		}
		return false;
	}

	public static boolean istLava(Level welt, BlockPos pos) {
		if (welt == null || pos == null) return false;
		return welt.getBlockState(pos).is(Blocks.LAVA);
	}

	/** Wie viele Blöcke unter {@code fuss} ohne Kollision sind (höchstens {@link #ABGRUND_TIEFE}). */
	public static int abgrundTiefe(Level welt, BlockPos fuss) {
		if (welt == null || fuss == null) return 0;
		int tiefe = 0;
		for (int schritt = 1; schritt <= ABGRUND_TIEFE; schritt++) {
			final BlockPos unter = fuss.below(schritt);
			// Stops at the world floor, so below that nothing counts as an abyss.
			if (unter.getY() < welt.getMinY()) break;
			if (!welt.getBlockState(unter).getCollisionShape(welt, unter).isEmpty()) break;
			tiefe++;
		}
		return tiefe;
	}
}
