/*
 * Moves a wolf toward its owner while its stored entry is in follow mode, it isn't ordered to sit,
 * and the owner is in the same level more than 3.5 blocks away. The entry and owner are looked up
 * afresh on every check and tick. Near the owner the wolf stops and looks at them; farther away a
 * navigation order is reissued with distance-raised speed.
 */
package de.selsarex.bencraft.dogs.ai;

import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.service.DogManager;
import de.selsarex.bencraft.dogs.service.DogStore;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.wolf.Wolf;

/**
 * Begleit-Verhalten: Im Modus "follow" folgt der Hund seinem Besitzer, sofern dieser
 * in derselben Welt ist; je weiter weg, desto schneller.
 */
public class DogFollowGoal extends DogDutyGoal {

    private static final double NAH = 3.5;       // innerhalb: stehen bleiben
    private static final double WEIT = 12.0;     // jenseits: Eile
    private static final double SEHR_WEIT = 20.0; // jenseits: Sprint

    private static final int REPATH = 8;

    private final Wolf wolf;
    private int repath;

    public DogFollowGoal(Wolf wolf) {
        this.wolf = wolf;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private DogEntry dog() {
        return DogStore.getInstance().byUuid(wolf.getUUID().toString());
    }

    private ServerPlayer besitzer() {
        DogEntry e = dog();
        if (e == null || !(wolf.level() instanceof ServerLevel level)) return null;
        ServerPlayer p = DogManager.besitzerSpieler(level.getServer(), e);
        // Null when DogManager finds no player for the owner or they are in another level, which
        // makes canUse false.
        return (p != null && p.level() == wolf.level()) ? p : null;
    }

    @Override
    public boolean canUse() {
        DogEntry e = dog();
        if (e == null || !"follow".equals(e.mode)) return false;
        if (wolf.isOrderedToSit()) return false; // sitzend: nicht folgen
        ServerPlayer p = besitzer();
        return p != null && wolf.distanceTo(p) > NAH;
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public void start() {
        repath = 0;
    }

    @Override
    public void stop() {
        wolf.getNavigation().stop();
    }

    @Override
    public void tick() {
        DogEntry e = dog();
        ServerPlayer p = besitzer();
        if (e == null || p == null) return;
        // Horizontaler Abstand zum Besitzer:
        double dx = wolf.getX() - p.getX(), dz = wolf.getZ() - p.getZ();
        // Horizontal only, unlike the 3D distance in canUse, so an owner right above within 3.5
        // blocks counts as near here.
        double dist = Math.hypot(dx, dz);
        if (dist <= NAH) {
            wolf.getNavigation().stop();
            wolf.getLookControl().setLookAt(p, 10f, 10f);
            repath = 0;
            return;
        }
        double speed = e.wesen().folge();
        // Example: base speed 1.0 gives 1.25 at 25 blocks, 1.1 at 15 blocks, and 1.0 at 12 blocks.
        if (dist > SEHR_WEIT) speed *= 1.25;
        else if (dist > WEIT) speed *= 1.1;

        // The move order is renewed every 8 ticks, or sooner once navigation is done, so the path
        // keeps up with a moving owner.
        if (--repath <= 0 || wolf.getNavigation().isDone()) {
            repath = REPATH;
            wolf.getNavigation().moveTo(p, speed);
        }
    }
}
