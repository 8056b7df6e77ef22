// Stand-in for Refined Storage 2's BlockConstants; a small working replacement (shared block properties).
package com.refinedmods.refinedstorage.common.content;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class BlockConstants {
    public static final BlockBehaviour.Properties PROPERTIES = BlockBehaviour.Properties.of().strength(0.5F, 6.0F);

    private BlockConstants() {
    }
}
