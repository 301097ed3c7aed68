package de.selsarex.bencraft.dogs.ai;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.wolf.Wolf;

/**
 * Gemeinsame Basis der Hunde-Goals.
 */
public abstract class DogDutyGoal extends Goal {

    /** Abstand zum Ziel, innerhalb dessen ein Kampf als laufend gilt (in Bloecken). */
    public static final double KAMPF_ABSTAND = 4.5;
    /**
     * Squared so it can be compared with distanceToSqr without a square root: 4.5² = 20.25.
     */
    public static final double KAMPF_ABSTAND_SQ = KAMPF_ABSTAND * KAMPF_ABSTAND;

    protected static boolean kampfInReichweite(Wolf wolf) {
        LivingEntity ziel = wolf.getTarget();
        // Removed or dead targets do not count as an ongoing fight, even while still set as the
        // target.
        return ziel != null
                && ziel.isAlive()
                && !ziel.isRemoved()
                && wolf.distanceToSqr(ziel) <= KAMPF_ABSTAND_SQ;
    }
}
