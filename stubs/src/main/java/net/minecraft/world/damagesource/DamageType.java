// Stand-in for the host's net.minecraft.world.damagesource.DamageType: holds only what this project calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public DamageType(String msgId) {
        this(msgId, 0.0F);
    }
}
