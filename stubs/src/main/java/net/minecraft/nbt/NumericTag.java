// Stand-in for Minecraft's NumericTag (the host): a tag holding one number.
package net.minecraft.nbt;

import java.util.Objects;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();






    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && getAsNumber().equals(((NumericTag) o).getAsNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getAsNumber());
    }

    @Override
    public String toString() {
        // Plain number here, without Minecraft's SNBT suffixes such as 5L.
        return getAsNumber().toString();
    }
}
