// Stand-in for Refined Storage 2's ExporterTransferQuotaProvider; a small working replacement (how much an exporter may move of a resource per operation).
package com.refinedmods.refinedstorage.common.exporter;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;

import java.util.function.ToLongFunction;

public class ExporterTransferQuotaProvider implements ToLongFunction<ResourceKey> {
    private final long stackAmount;
    private final UpgradeState upgradeState;
    private final ToLongFunction<ResourceKey> destinationAmountProvider;
    private final boolean limitedByStackAmount;

    public ExporterTransferQuotaProvider(final long stackAmount,
                                         final UpgradeState upgradeState,
                                         final ToLongFunction<ResourceKey> destinationAmountProvider,
                                         final boolean limitedByStackAmount) {
        this.stackAmount = stackAmount;
        this.upgradeState = upgradeState;
        this.destinationAmountProvider = destinationAmountProvider;
        this.limitedByStackAmount = limitedByStackAmount;
    }

    /** The stack amount; with a regulator, what the destination still lacks of the regulated amount. */
    @Override
    public long applyAsLong(final ResourceKey resource) {
        final long regulated = upgradeState.getRegulatedAmount(resource);
        if (regulated <= 0) {
            return stackAmount;
        }
        final long missing = Math.max(0, regulated - destinationAmountProvider.applyAsLong(resource));
        return limitedByStackAmount ? Math.min(stackAmount, missing) : missing;
    }
}
