// Stand-in for the host's net.minecraft.world.entity.LivingEntity: holds only what this project calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.Holder;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class LivingEntity extends Entity {
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final ItemStack[] handItems = {ItemStack.EMPTY, ItemStack.EMPTY};
    protected boolean dead;
    public int deathTime;
    private float yHeadRot;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Only these two attributes exist in this stub, whereas Minecraft gives each entity type
        // its full default attribute set.
        addAttribute(Attributes.MAX_HEALTH);
        addAttribute(Attributes.MOVEMENT_SPEED);
        setHealth(getMaxHealth());
    }

    private void addAttribute(Holder<Attribute> attribute) {
        attributes.put(attribute, new AttributeInstance(attribute, this::onAttributeUpdated));
    }

    protected void onAttributeUpdated(AttributeInstance instance) {
        if (instance.getAttribute() == Attributes.MAX_HEALTH && getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_HEALTH_ID, 1.0F);
    }

    // ---- attributes and health ----

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // A missing attribute falls back to its default value here, while Minecraft's attribute
        // lookup throws for an attribute the entity lacks.
        return instance == null ? attribute.value().getDefaultValue() : instance.getValue();
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(health, getMaxHealth())));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getSpeed() {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    // ---- damage and death ----

    /** Asks ServerLivingEntityEvents.ALLOW_DAMAGE first; at 0 health calls die. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) {
            return false;
        }
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) {
            return false;
        }
        // The raw amount comes off health, with no armor, effects or invulnerability ticks as in
        // Minecraft.
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Fires ServerLivingEntityEvents.AFTER_DEATH on the server; the body is removed 20 ticks later. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
        if (getHealth() > 0.0F) {
            setHealth(0.0F);
        }
        // No loot or experience drops happen here, unlike Minecraft's die.
        if (level() instanceof ServerLevel) {
            ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
    }

    @Override
    public void kill(ServerLevel level) {
        die(new DamageSource(net.minecraft.world.damagesource.DamageTypes.GENERIC));
        remove(RemovalReason.KILLED);
    }

    // ---- hands ----

    public ItemStack getItemInHand(InteractionHand hand) {
        return handItems[hand == InteractionHand.MAIN_HAND ? 0 : 1];
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        handItems[hand == InteractionHand.MAIN_HAND ? 0 : 1] = stack;
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (isRemoved()) {
            return;
        }
        if (isDeadOrDying()) {
            if (++deathTime >= 20) {
                remove(RemovalReason.KILLED);
            }
            return;
        }
        Vec3 motion = getDeltaMovement();
        // Moves by the full motion with no gravity or collision, then keeps 60% of it, so motion
        // 1.0 becomes 0.6, then 0.36; Minecraft's movement applies gravity, block friction and
        // collision.
        if (motion.lengthSqr() > 1.0E-7) {
            setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
            setDeltaMovement(motion.x * 0.6, motion.y * 0.6, motion.z * 0.6);
        } else if (motion.lengthSqr() > 0.0) {
            setDeltaMovement(Vec3.ZERO);
        }
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", getHealth());
        output.putDouble("MaxHealth", getAttribute(Attributes.MAX_HEALTH).getBaseValue());
        output.putInt("DeathTime", deathTime);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(input.getDoubleOr("MaxHealth", getAttribute(Attributes.MAX_HEALTH).getBaseValue()));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        deathTime = input.getIntOr("DeathTime", 0);
    }
}
