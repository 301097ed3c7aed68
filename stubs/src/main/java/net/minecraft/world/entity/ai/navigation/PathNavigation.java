// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation: holds only what this project calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/** Straight-line navigation: each tick the mob moves toward the next node at (movement speed x speed modifier). */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    private float maxVisitedNodesMultiplier = 1.0F;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** A straight path of block nodes from the mob's block to the target block. */
    @Nullable
    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    @Nullable
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        int dx = target.getX() - start.getX();
        int dy = target.getY() - start.getY();
        int dz = target.getZ() - start.getZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        List<Node> nodes = new ArrayList<>(steps + 1);
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 1.0 : (double) i / steps;
            nodes.add(new Node(
                    start.getX() + (int) Math.round(dx * t),
                    start.getY() + (int) Math.round(dy * t),
                    start.getZ() + (int) Math.round(dz * t)));
        }
        return new Path(nodes, target);
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.getX(), entity.getY(), entity.getZ(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

    /**
     * Only stored here, while the game's navigation scales its pathfinding search budget by this
     * value.
     */
    public void setMaxVisitedNodesMultiplier(float multiplier) {
        this.maxVisitedNodesMultiplier = multiplier;
    }

    public void resetMaxVisitedNodesMultiplier() {
        this.maxVisitedNodesMultiplier = 1.0F;
    }

    public float getMaxVisitedNodesMultiplier() {
        return maxVisitedNodesMultiplier;
    }

    /**
     * Moves the mob by setting its position and yaw directly, up to movement speed times modifier
     * per tick, while the game's navigation hands the next node to the mob's move control.
     */
    public void tick() {
        if (isDone()) {
            return;
        }
        double step = mob.getSpeed() * speedModifier;
        while (step > 0.0 && !path.isDone()) {
            Node next = path.getNextNode();
            double tx = next.x + 0.5;
            // The mob stands on whatever low collision the node's block has (a carpet, a basket).
            BlockPos nodePos = new BlockPos(next.x, next.y, next.z);
            VoxelShape underfoot = level.getBlockState(nodePos).getCollisionShape(level, nodePos);
            double ty = next.y + (underfoot.isEmpty() ? 0.0 : underfoot.max(Direction.Axis.Y));
            double tz = next.z + 0.5;
            double dx = tx - mob.getX();
            double dy = ty - mob.getY();
            double dz = tz - mob.getZ();
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (dx != 0.0 || dz != 0.0) {
                mob.setYRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
            }
            if (dist <= step) {
                mob.setPos(tx, ty, tz);
                path.advance();
                step -= dist;
            } else {
                mob.setPos(mob.getX() + dx / dist * step, mob.getY() + dy / dist * step, mob.getZ() + dz / dist * step);
                step = 0.0;
            }
        }
    }
}
