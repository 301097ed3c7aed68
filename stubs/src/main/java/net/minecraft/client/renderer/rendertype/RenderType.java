// Stand-in for the host's net.minecraft.client.renderer.rendertype.RenderType: holds only what this project calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/**
 * Only a name and a texture, unlike the game's render type with full draw state.
 */
public class RenderType {
    private final String name;
    private final Identifier texture;

    public RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    public String name() {
        return name;
    }

    public Identifier texture() {
        return texture;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + ", " + texture + "]";
    }
}
