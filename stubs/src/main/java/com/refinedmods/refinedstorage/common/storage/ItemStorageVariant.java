// Stand-in for Refined Storage 2's ItemStorageVariant; a small working replacement (item storage disk sizes).
package com.refinedmods.refinedstorage.common.storage;

public enum ItemStorageVariant {
    ONE_K(1_000),
    FOUR_K(4_000),
    SIXTEEN_K(16_000),
    SIXTY_FOUR_K(64_000);

    private final long capacity;

    ItemStorageVariant(final long capacity) {
        this.capacity = capacity;
    }

    long getCapacity() {
        return capacity;
    }
}
