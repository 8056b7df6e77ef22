// Stand-in for Refined Storage 2's TransformationBuilder; a small working replacement (builds the rotation matrix for a block direction).
package com.refinedmods.refinedstorage.neoforge.support.render;

import com.refinedmods.refinedstorage.common.support.direction.BiDirection;

import org.joml.Matrix4f;

public final class TransformationBuilder {
    private final Matrix4f matrix = new Matrix4f();

    private TransformationBuilder() {
    }

    public static TransformationBuilder create() {
        return new TransformationBuilder();
    }

    /** Rotates around the block centre: yaw from the facing, pitch for up/down variants. */
    public TransformationBuilder rotate(final BiDirection direction) {
        final String name = direction.name();
        final float yaw = switch (name.substring(name.lastIndexOf('_') + 1)) {
            case "EAST" -> 270F;
            case "SOUTH" -> 180F;
            case "WEST" -> 90F;
            default -> 0F;
        };
        final float pitch = name.startsWith("UP_") ? 90F : name.startsWith("DOWN_") ? -90F : 0F;
        matrix.translate(0.5F, 0.5F, 0.5F)
            .rotateY((float) Math.toRadians(yaw))
            .rotateX((float) Math.toRadians(pitch))
            .translate(-0.5F, -0.5F, -0.5F);
        return this;
    }

    public Matrix4f build() {
        return new Matrix4f(matrix);
    }
}
