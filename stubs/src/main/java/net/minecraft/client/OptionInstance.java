// Stand-in for Minecraft's OptionInstance (the host): one client option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T initialValue) {
        this.value = initialValue;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
