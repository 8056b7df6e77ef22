// Stand-in for Refined Storage 2's ClientProperty; a small working replacement (a menu property value held on the client).
package com.refinedmods.refinedstorage.common.support.containermenu;

public class ClientProperty<T> {
    private final PropertyType<T> type;
    private T value;

    public ClientProperty(final PropertyType<T> type, final T defaultValue) {
        this.type = type;
        this.value = defaultValue;
    }

    public PropertyType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public void setValue(final T value) {
        this.value = value;
    }
}
