// Stand-in for Refined Storage 2's UpgradeRegistry; a small working replacement.
package com.refinedmods.refinedstorage.common.api.upgrade;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.item.Item;

/** Which upgrades fit which destinations, and how many of each. */
public class UpgradeRegistry {
    private final Map<UpgradeDestination, Set<UpgradeMapping>> byDestination = new LinkedHashMap<>();

    public DestinationBuilder forDestination(final UpgradeDestination destination) {
        return new DestinationBuilder(destination);
    }

    public Set<UpgradeMapping> getByDestination(final UpgradeDestination destination) {
        return Collections.unmodifiableSet(byDestination.getOrDefault(destination, Set.of()));
    }

    public record UpgradeMapping(UpgradeDestination destination, Item upgradeItem, int maxAmount) {
    }

    public final class DestinationBuilder {
        private final UpgradeDestination destination;

        private DestinationBuilder(final UpgradeDestination destination) {
            this.destination = destination;
        }

        public DestinationBuilder add(final Item upgradeItem, final int maxAmount) {
            final UpgradeMapping mapping = new UpgradeMapping(destination, upgradeItem, maxAmount);
            byDestination.computeIfAbsent(destination, d -> new LinkedHashSet<>()).add(mapping);
            return this;
        }
    }
}
