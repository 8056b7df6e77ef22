// Stand-in for Refined Storage 2's CoreValidations; a small working replacement.
package com.refinedmods.refinedstorage.api.core;

public final class CoreValidations {
    private CoreValidations() {
    }

    public static long validateNotNegative(final long value, final String message) {
        if (value < 0) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
