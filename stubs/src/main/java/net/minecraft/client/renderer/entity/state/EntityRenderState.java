// Stand-in for the host's net.minecraft.client.renderer.entity.state.EntityRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public float ageInTicks;
    public int outlineColor;

    public EntityRenderState() {
    }
}
