// Stand-in for the host's net.minecraft.world.level.material.FluidState: holds only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** The fluid in a block (one state per fluid: no levels, no flowing). */
public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() { return type; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    public boolean is(Fluid fluid) { return type == fluid; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    @Override
    public String toString() { return "FluidState{" + type + "}"; }
}
