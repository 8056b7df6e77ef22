// Stand-in for Refined Storage 2's ImporterTransferQuotaProvider; a small working replacement (how much an importer may move of a resource per operation).
package com.refinedmods.refinedstorage.common.importer;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;

import java.util.function.ToLongFunction;

public class ImporterTransferQuotaProvider implements ToLongFunction<ResourceKey> {
    private final long quota;
    private final UpgradeState upgradeState;
    private final ToLongFunction<ResourceKey> sourceAmountProvider;

    public ImporterTransferQuotaProvider(final long quota,
                                         final UpgradeState upgradeState,
                                         final ToLongFunction<ResourceKey> sourceAmountProvider) {
        this.quota = quota;
        this.upgradeState = upgradeState;
        this.sourceAmountProvider = sourceAmountProvider;
    }

    /** The quota; with a regulator, only what the source holds above the regulated amount. */
    @Override
    public long applyAsLong(final ResourceKey resource) {
        final long regulated = upgradeState.getRegulatedAmount(resource);
        if (regulated <= 0) {
            return quota;
        }
        return Math.min(quota, Math.max(0, sourceAmountProvider.applyAsLong(resource) - regulated));
    }
}
