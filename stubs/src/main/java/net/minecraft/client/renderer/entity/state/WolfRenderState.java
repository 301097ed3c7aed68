// Stand-in for the host's net.minecraft.client.renderer.entity.state.WolfRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

/** Mixin target: not final, public no-argument constructor. */
public class WolfRenderState extends LivingEntityRenderState {
    public WolfRenderState() {
    }
}
