/*
 * Describes the saddlebag geometry: an empty "saddlebag" group holding two side bags, each with a
 * lid, plus a top strap, front and rear straps, and a buckle. Every part uses a zero pose, so cube
 * coordinates are measured from whatever transform the caller has already applied, which is the
 * wolf's torso. setupAnim only resets the pose, so the mesh never animates on its own.
 */
package com.cyleto.dogsaddlebag.client.render;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.WolfRenderState;

public final class WolfSaddlebagWearModel extends EntityModel<WolfRenderState> {
    public WolfSaddlebagWearModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition getTexturedModelData() {
        MeshDefinition modelData = new MeshDefinition();
        PartDefinition root = modelData.getRoot();
        // An empty grouping part; the pieces hang off it instead of the mesh root.
        PartDefinition saddlebagRoot = root.addOrReplaceChild("saddlebag", CubeListBuilder.create(), PartPose.ZERO);
        // The left bag spans x 3.35 to 6.35 and y -1.0 to 4.0; its lid sits 0.1 further in at x
        // 3.25 to 6.25, and at y -1.7 to -0.7 it overlaps the bag top. The right bag mirrors this
        // on negative X.
        saddlebagRoot.addOrReplaceChild("left_bag", CubeListBuilder.create()
                .texOffs(0, 0).addBox(3.35F, -1.0F, -2.5F, 3.0F, 5.0F, 5.0F)
                .texOffs(0, 11).addBox(3.25F, -1.7F, -2.0F, 3.0F, 1.0F, 4.0F), PartPose.ZERO);
        saddlebagRoot.addOrReplaceChild("right_bag", CubeListBuilder.create()
                .texOffs(24, 0).addBox(-6.35F, -1.0F, -2.5F, 3.0F, 5.0F, 5.0F)
                .texOffs(24, 11).addBox(-6.25F, -1.7F, -2.0F, 3.0F, 1.0F, 4.0F), PartPose.ZERO);
        // It spans x -3.5 to 3.5, so its ends reach past the bags' inner faces at ±3.35 and join
        // the two sides.
        saddlebagRoot.addOrReplaceChild("top_strap", CubeListBuilder.create()
                .texOffs(0, 20).addBox(-3.5F, -1.8F, -2.6F, 7.0F, 1.0F, 5.0F), PartPose.ZERO);
        // The front strap covers z -2.7 to -1.7 and the rear strap z 1.7 to 2.7; both sit at y 1.1
        // to 2.1, below the top strap.
        saddlebagRoot.addOrReplaceChild("front_strap", CubeListBuilder.create()
                .texOffs(0, 28).addBox(-3.5F, 1.1F, -2.7F, 7.0F, 1.0F, 1.0F), PartPose.ZERO);
        saddlebagRoot.addOrReplaceChild("rear_strap", CubeListBuilder.create()
                .texOffs(18, 28).addBox(-3.5F, 1.1F, 1.7F, 7.0F, 1.0F, 1.0F), PartPose.ZERO);
        saddlebagRoot.addOrReplaceChild("buckle", CubeListBuilder.create()
                .texOffs(44, 20).addBox(-1.0F, -1.5F, -0.6F, 2.0F, 1.0F, 2.0F), PartPose.ZERO);
        // The box UV footprint is 2·(depth+width) wide and depth+height tall. For example, the top
        // strap 7×1×5 at (0,20) uses 24×6 and ends at row 26; the buckle 2×1×2 at (44,20) ends at
        // column 52. All offsets must fit inside this 64×32 size.
        return LayerDefinition.create(modelData, 64, 32);
    }

    @Override
    public void setupAnim(WolfRenderState state) {
        // Returns each part to its default pose, which is zero for every part here.
        resetPose();
    }
}
