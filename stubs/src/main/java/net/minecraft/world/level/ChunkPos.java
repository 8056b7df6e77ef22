// Stand-in for Minecraft's ChunkPos (the host); the 16x16 column a block position lies in.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChunkPos c && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
