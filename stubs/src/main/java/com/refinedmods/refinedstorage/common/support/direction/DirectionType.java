// Stand-in for Refined Storage 2's DirectionType; a small working replacement (maps placement to a direction value).
package com.refinedmods.refinedstorage.common.support.direction;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public interface DirectionType<T extends Enum<T> & net.minecraft.util.StringRepresentable> {
    EnumProperty<T> getProperty();

    T getDirection(Direction clickedFace, Direction playerFacing, float playerPitch);
}
