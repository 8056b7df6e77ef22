/*
 * Holds exactly four resource slots for client-side display, pairing each possibly null resource
 * key with a count at the same index; the compact constructor rejects arrays of any other length.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;

import java.util.Optional;

public record ClientResourceTracker(PlatformResourceKey[] resources, long[] counts) {
    public ClientResourceTracker {
        if (resources.length != 4) {
            throw new IllegalArgumentException("resources must have length 4");
        }
        if (counts.length != 4) {
            throw new IllegalArgumentException("counts must have length 4");
        }
    }

    /**
     * A null slot comes back as an empty Optional, while an index outside 0..3 throws.
     */
    public Optional<PlatformResourceKey> resource(int index) {
        return Optional.ofNullable(resources[index]);
    }

    public long count(int index) {
        return counts[index];
    }
}
