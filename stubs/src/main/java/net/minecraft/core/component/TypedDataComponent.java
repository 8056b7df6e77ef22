// Stand-in for Minecraft's TypedDataComponent (the host): one component type with its value.
package net.minecraft.core.component;

public record TypedDataComponent<T>(DataComponentType<T> type, T value) {
    @Override
    public String toString() {
        return type + "=>" + value;
    }
}
