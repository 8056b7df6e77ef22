// Stand-in for Refined Storage 2's BiDirectionType; a small working replacement (BiDirection from placement).
package com.refinedmods.refinedstorage.common.support.direction;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class BiDirectionType implements DirectionType<BiDirection> {
    public static final BiDirectionType INSTANCE = new BiDirectionType();

    private static final EnumProperty<BiDirection> PROPERTY = EnumProperty.create("direction", BiDirection.class);

    private BiDirectionType() {
    }

    @Override
    public EnumProperty<BiDirection> getProperty() {
        return PROPERTY;
    }

    @Override
    public BiDirection getDirection(final Direction clickedFace, final Direction playerFacing, final float playerPitch) {
        // The block faces the player: opposite of where the player looks.
        final Direction facing = playerFacing.getOpposite();
        if (playerPitch > 65) {
            return byHorizontal(facing, "UP_");
        } else if (playerPitch < -65) {
            return byHorizontal(facing, "DOWN_");
        }
        return byHorizontal(facing, "");
    }

    private static BiDirection byHorizontal(final Direction facing, final String prefix) {
        return switch (facing) {
            case EAST -> BiDirection.valueOf(prefix + "EAST");
            case SOUTH -> BiDirection.valueOf(prefix + "SOUTH");
            case WEST -> BiDirection.valueOf(prefix + "WEST");
            default -> BiDirection.valueOf(prefix + "NORTH");
        };
    }
}
