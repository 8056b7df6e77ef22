// Stand-in for Minecraft's ByteTag (the host): holds one byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /**
     * A new tag on each call, while Minecraft hands out cached instances.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }
}
