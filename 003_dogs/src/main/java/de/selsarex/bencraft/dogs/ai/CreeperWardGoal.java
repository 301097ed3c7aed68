/*
 * Runs for as long as the wolf is tame and alive, and periodically hands the creeper defence
 * within a 10-block radius to DogManager.
 */
package de.selsarex.bencraft.dogs.ai;

import de.selsarex.bencraft.dogs.service.DogManager;

import net.minecraft.world.entity.animal.wolf.Wolf;

/**
 * Laesst einen zahmen Hund alle 20 Ticks Creeper in seinem Umkreis abwehren.
 */
public class CreeperWardGoal extends DogDutyGoal {

    /** Suchradius in Bloecken. */
    public static final double WARD_RADIUS = 10.0;

    private final Wolf wolf;
    private int cooldown = 0;

    public CreeperWardGoal(Wolf wolf) {
        this.wolf = wolf;
    }

    @Override
    public boolean canUse() {
        return wolf.isTame() && wolf.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void tick() {
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        // The 20-tick countdown spaces calls 21 ticks apart: one call, then 20 idle ticks.
        cooldown = 20;
        DogManager.wardCreepers(wolf, WARD_RADIUS);
    }

    @Override
    public void stop() {
        // Resetting lets the first tick after a restart ward at once.
        cooldown = 0;
    }
}
