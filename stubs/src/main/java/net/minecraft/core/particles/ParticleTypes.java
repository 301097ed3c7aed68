// Stand-in for the host's net.minecraft.core.particles.ParticleTypes: holds only what this project calls.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    public static final SimpleParticleType POOF = register("poof");
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType END_ROD = register("end_rod");
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType HEART = register("heart");

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, name, new SimpleParticleType(false));
    }
}
