// Stand-in for Minecraft's Attribute (the host); a named value with a default.
package net.minecraft.world.entity.ai.attributes;

public abstract class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public Attribute setSyncable(boolean syncable) {
        this.syncable = syncable;
        return this;
    }

    public double sanitizeValue(double value) {
        return value;
    }

}
