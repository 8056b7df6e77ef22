// Stand-in for Refined Storage 2's BiDirection; a small working replacement (facing plus up/down tilt of a block).
package com.refinedmods.refinedstorage.common.support.direction;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum BiDirection implements StringRepresentable {
    NORTH(Direction.NORTH),
    EAST(Direction.EAST),
    SOUTH(Direction.SOUTH),
    WEST(Direction.WEST),
    UP_NORTH(Direction.UP),
    UP_EAST(Direction.UP),
    UP_SOUTH(Direction.UP),
    UP_WEST(Direction.UP),
    DOWN_NORTH(Direction.DOWN),
    DOWN_EAST(Direction.DOWN),
    DOWN_SOUTH(Direction.DOWN),
    DOWN_WEST(Direction.DOWN);

    private final Direction direction;

    BiDirection(final Direction direction) {
        this.direction = direction;
    }

    public Direction asDirection() {
        return direction;
    }
}
