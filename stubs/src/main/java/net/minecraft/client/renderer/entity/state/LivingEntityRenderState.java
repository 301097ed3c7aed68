// Stand-in for the host's net.minecraft.client.renderer.entity.state.LivingEntityRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float yRot;
    public float xRot;
    public boolean isBaby;

    public LivingEntityRenderState() {
    }
}
