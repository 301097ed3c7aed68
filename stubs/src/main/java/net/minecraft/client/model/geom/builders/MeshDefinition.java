// Stand-in for the host's net.minecraft.client.model.geom.builders.MeshDefinition: holds only what this project calls.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.ZERO);

    public MeshDefinition() {
    }

    public PartDefinition getRoot() {
        return root;
    }
}
