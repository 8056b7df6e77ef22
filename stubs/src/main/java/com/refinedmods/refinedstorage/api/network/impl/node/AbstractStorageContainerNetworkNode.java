// Stand-in for Refined Storage 2's AbstractStorageContainerNetworkNode; a small working replacement.
package com.refinedmods.refinedstorage.api.network.impl.node;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.StateTrackedStorage;
import com.refinedmods.refinedstorage.api.storage.Storage;

import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import javax.annotation.Nullable;

/** A node holding a number of storage slots, whose storages a provider resolves. */
public abstract class AbstractStorageContainerNetworkNode extends AbstractNetworkNode {
    private long energyUsage;
    private final long energyUsagePerStorage;
    private final int size;
    private final StorageConfiguration storageConfiguration = new StorageConfiguration();
    @Nullable
    private StateTrackedStorage.Listener listener;
    @Nullable
    private Provider provider;

    protected AbstractStorageContainerNetworkNode(final long energyUsage, final long energyUsagePerStorage,
                                                  final int size) {
        this.energyUsage = energyUsage;
        this.energyUsagePerStorage = energyUsagePerStorage;
        this.size = size;
    }

    public void setListener(final StateTrackedStorage.Listener listener) {
        this.listener = listener;
    }

    public void setProvider(final Provider provider) {
        this.provider = provider;
    }

    public StorageConfiguration getStorageConfiguration() {
        return storageConfiguration;
    }

    public void setEnergyUsage(final long energyUsage) {
        this.energyUsage = energyUsage;
    }

    /** The base usage plus the usage of every storage slot the provider currently fills. */
    @Override
    public long getEnergyUsage() {
        long usage = energyUsage;
        if (provider != null) {
            for (int i = 0; i < size; ++i) {
                if (provider.resolve(i).isPresent()) {
                    usage += energyUsagePerStorage;
                }
            }
        }
        return usage;
    }

    /** Resolves the storage in a slot of this node. */
    public interface Provider {
        Optional<Storage> resolve(int index);
    }

    /** Which resources the node's storages accept, and how keys are normalized before matching. */
    public static class StorageConfiguration {
        private Set<ResourceKey> filters = Set.of();
        private UnaryOperator<ResourceKey> normalizer = UnaryOperator.identity();

        public void setFilters(final Set<ResourceKey> filters) {
            this.filters = Set.copyOf(filters);
        }

        public void setNormalizer(final UnaryOperator<ResourceKey> normalizer) {
            this.normalizer = normalizer;
        }
    }
}
