/*
 * Block entity whose constructor only forwards position and state to AbstractBrareNiaEntity.
 * createNormal exposes that constructor as a static (pos, state) factory.
 */
package com.brarenia.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ForgePortableCraftingGridBlockEntity extends AbstractBrareNiaEntity {
    public ForgePortableCraftingGridBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public static ForgePortableCraftingGridBlockEntity createNormal(BlockPos pos, BlockState state) {
        return new ForgePortableCraftingGridBlockEntity(pos, state);
    }
}
