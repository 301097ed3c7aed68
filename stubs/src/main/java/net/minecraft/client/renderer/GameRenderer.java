// Stand-in for the host's net.minecraft.client.renderer.GameRenderer: holds only what this project calls.
package net.minecraft.client.renderer;

import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    /** No camera: every point projects to the screen centre (normalised device coordinates 0, 0). */
    public Vec3 projectPointToScreen(Vec3 point) {
        return new Vec3(0.0, 0.0, 0.0);
    }
}
