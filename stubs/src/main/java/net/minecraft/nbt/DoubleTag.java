// Stand-in for Minecraft's DoubleTag (the host): holds one double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    /**
     * Always a new tag here; Minecraft reuses one instance for zero.
     */
    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }
}
