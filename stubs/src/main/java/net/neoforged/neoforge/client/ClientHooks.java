// Stand-in for NeoForge's ClientHooks (the host); only what the mod calls. Item transforms are not modelled.
package net.neoforged.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;

public class ClientHooks {
    public static BakedModel handleCameraTransforms(PoseStack pose, BakedModel model, ItemDisplayContext context,
                                                    boolean leftHand) {
        return model;
    }
}
