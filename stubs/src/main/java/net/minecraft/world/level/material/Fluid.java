// Stand-in for the host's net.minecraft.world.level.material.Fluid: holds only what this project calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

import java.util.Set;

/** A kind of fluid and the tags it belongs to. */
public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState;

    @SafeVarargs
    public Fluid(TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() { return defaultState; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    public boolean isSame(Fluid other) { return this == other; }
}
