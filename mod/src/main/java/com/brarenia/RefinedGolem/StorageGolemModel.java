package com.brarenia.RefinedGolem;

import com.brarenia.Utils.ModUtil;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Model of the Refined Golem. StorageGolemRenderer bakes it from LAYER_LOCATION and draws the
 * carried resource in front of the body. The original geometry is not in the code; this layer is
 * a single body cube that fills the golem's 0.9 block hitbox, textured from a 64x64 sheet.
 */
public class StorageGolemModel extends HierarchicalModel<StorageGolem> {
    public static final ModelLayerLocation LAYER_LOCATION =
            new ModelLayerLocation(ModUtil.OmniIdentifier("refined_golem"), "main");

    private final ModelPart root;
    private final ModelPart body;

    public StorageGolemModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        parts.addOrReplaceChild("body",
                CubeListBuilder.create().texOffs(0, 0).addBox(-7.0F, -14.0F, -7.0F, 14.0F, 14.0F, 14.0F),
                PartPose.offset(0.0F, 24.0F, 0.0F));
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    public ModelPart getBody() {
        return body;
    }

    /**
     * The golem has no animated parts.
     */
    @Override
    public void setupAnim(StorageGolem entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }
}
