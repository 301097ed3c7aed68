// Stand-in for the host's net.minecraft.world.entity.animal.wolf.Wolf: holds only what this project calls.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Mixin target (001 and 003): the methods below are declared here on purpose. */
public class Wolf extends TamableAnimal {
    private static final EntityDataAccessor<Integer> DATA_COLLAR_COLOR = SynchedEntityData.defineId(Wolf.class, EntityDataSerializers.INT);

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.3);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(8.0);
        setHealth(getMaxHealth());
    }

    @Override
    protected void registerGoals() {
        // Only these two goals are registered, while the game's wolf has many more, such as
        // following its owner and melee attack, and it targets skeletons and certain animals
        // rather than every enemy.
        goalSelector.addGoal(2, new SitWhenOrderedToGoal(this));
        targetSelector.addGoal(7, new NearestAttackableTargetGoal<>(this, Mob.class, false,
                target -> target instanceof Enemy && !(target instanceof Creeper)));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_COLLAR_COLOR, DyeColor.RED.ordinal());
    }

    @Override
    protected void applyTamingSideEffects() {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(isTame() ? 40.0 : 8.0);
        if (isTame()) {
            setHealth(getMaxHealth());
        }
    }

    public DyeColor getCollarColor() {
        return DyeColor.values()[entityData.get(DATA_COLLAR_COLOR)];
    }

    public void setCollarColor(DyeColor color) {
        entityData.set(DATA_COLLAR_COLOR, color.ordinal());
    }

    @Override
    public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("CollarColor", getCollarColor().name());
    }

    @Override
    public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.getString("CollarColor").ifPresent(name -> setCollarColor(DyeColor.valueOf(name)));
    }

    /** The owner's right-click toggles sitting. */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Held items are ignored here, while the game's wolf first lets food, dye, armor and
        // taming bones act and toggles sitting only when none of them applies.
        if (isTame() && isOwnedBy(player)) {
            boolean sit = !isOrderedToSit();
            setOrderedToSit(sit);
            setInSittingPose(sit);
            getNavigation().stop();
            setTarget(null);
            return level().isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public void tick() {
        super.tick();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
    }
}
