// Stand-in for the host's net.minecraft.world.entity.TamableAnimal: holds only what this project calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import org.jetbrains.annotations.Nullable;

public class TamableAnimal extends Animal {
    protected static final EntityDataAccessor<Byte> DATA_FLAGS_ID = SynchedEntityData.defineId(TamableAnimal.class, EntityDataSerializers.BYTE);
    private static final byte FLAG_SITTING = 1;
    private static final byte FLAG_TAME = 4;
    /** Squared distance from the owner beyond which a tame animal teleports back (12 blocks). */
    private static final double TELEPORT_DISTANCE_SQR = 144.0;

    @Nullable
    private EntityReference<LivingEntity> owner;
    private boolean orderedToSit;

    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_FLAGS_ID, (byte) 0);
    }

    private boolean flag(byte bit) {
        return (entityData.get(DATA_FLAGS_ID) & bit) != 0;
    }

    private void setFlag(byte bit, boolean on) {
        byte flags = entityData.get(DATA_FLAGS_ID);
        entityData.set(DATA_FLAGS_ID, (byte) (on ? flags | bit : flags & ~bit));
    }

    // ---- taming and owner ----

    public boolean isTame() {
        return flag(FLAG_TAME);
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        setFlag(FLAG_TAME, tame);
        if (applyTamingSideEffects) {
            applyTamingSideEffects();
        }
    }

    protected void applyTamingSideEffects() {
    }

    public void tame(Player player) {
        setTame(true, true);
        setOwnerReference(EntityReference.of(player.getUUID()));
    }

    @Nullable
    public EntityReference<LivingEntity> getOwnerReference() {
        return owner;
    }

    public void setOwnerReference(@Nullable EntityReference<LivingEntity> owner) {
        this.owner = owner;
    }

    /** Resolves the owner's UUID among the level's entities and the server's players. */
    @Nullable
    public LivingEntity getOwner() {
        return owner == null ? null : owner.getEntity(level(), LivingEntity.class);
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return owner != null && owner.matches(entity);
    }

    // ---- sitting ----

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

    public boolean isInSittingPose() {
        return flag(FLAG_SITTING);
    }

    public void setInSittingPose(boolean sitting) {
        setFlag(FLAG_SITTING, sitting);
    }

    // ---- following the owner ----

    public boolean shouldTryTeleportToOwner() {
        LivingEntity o = getOwner();
        return o != null && o.level() == level() && distanceToSqr(o) >= TELEPORT_DISTANCE_SQR;
    }

    public void tryToTeleportToOwner() {
        LivingEntity o = getOwner();
        if (o != null) {
            // Goes to the owner's exact position, whereas Minecraft tries random nearby spots that
            // are safe to stand on and gives up if none is found.
            teleportTo(o.getX(), o.getY(), o.getZ());
            getNavigation().stop();
        }
    }

    /** After the mob's tick: a tame, standing animal too far from its owner teleports to it. */
    @Override
    public void tick() {
        super.tick();
        if (isRemoved() || !isAlive() || level() == null || level().isClientSide()) {
            return;
        }
        if (isTame() && !isOrderedToSit() && !isLeashed() && !isPassenger() && shouldTryTeleportToOwner()) {
            tryToTeleportToOwner();
        }
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (owner != null) {
            output.putString("Owner", owner.getUUID().toString());
        }
        output.putBoolean("Tame", isTame());
        output.putBoolean("Sitting", orderedToSit);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        owner = input.getString("Owner").map(s -> EntityReference.<LivingEntity>of(UUID.fromString(s))).orElse(null);
        setTame(input.getBooleanOr("Tame", owner != null), false);
        orderedToSit = input.getBooleanOr("Sitting", false);
        setInSittingPose(orderedToSit);
    }
}
