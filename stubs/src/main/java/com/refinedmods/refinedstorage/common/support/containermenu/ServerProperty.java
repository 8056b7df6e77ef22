// Stand-in for Refined Storage 2's ServerProperty; a small working replacement (a menu property read/written through its owner).
package com.refinedmods.refinedstorage.common.support.containermenu;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class ServerProperty<T> {
    private final PropertyType<T> type;
    private final Supplier<T> getter;
    private final Consumer<T> setter;

    public ServerProperty(final PropertyType<T> type, final Supplier<T> getter, final Consumer<T> setter) {
        this.type = type;
        this.getter = getter;
        this.setter = setter;
    }

    public PropertyType<T> getType() {
        return type;
    }
}
