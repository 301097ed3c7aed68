// Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attributes: holds only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.max_health", 20.0));
    /**
     * Defaults to 0.1 here; Minecraft's movement speed defaults to 0.7.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("attribute.name.movement_speed", 0.1));

    private Attributes() {
    }
}
