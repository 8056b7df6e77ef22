/*
 * Builds an importer strategy that pulls energy from the block's energy capability at the given
 * position and side. The per-transfer quota grows with the number of upgrades installed.
 */
package com.brarenia.Utils;

import com.refinedmods.refinedstorage.api.network.impl.node.importer.ImporterTransferStrategyImpl;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;
import com.refinedmods.refinedstorage.common.content.Items;
import com.refinedmods.refinedstorage.common.importer.ImporterTransferQuotaProvider;
import com.ultramega.refinedtypes.type.energy.EnergyCapabilityCache;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public class OmniEnergyImporterTransferStrategyFactory implements ImporterTransferStrategyFactory {

    @Override
    public ImporterTransferStrategy create(ServerLevel level, BlockPos pos, Direction direction,
                                           UpgradeState upgradeState) {
        EnergyImporterSource importerSource =
                new EnergyImporterSource(new EnergyCapabilityCache(level, pos, direction));
        // Regular stack upgrades and Omni energy upgrades count toward the same exponent.
        int stackUpgrades = upgradeState.getAmount(Items.INSTANCE.getStackUpgrade()) +
                upgradeState.getAmount(com.brarenia.neoforge.Items.INSTANCE.getOmniEnergy());
        // Quota is bucket amount × 8^n, capped at Integer.MAX_VALUE; n = 2 gives 64 bucket
        // amounts. It is computed in double, so a large n cannot overflow before the cap, and only
        // then cast to long.
        long transferQuota = (long) Math.min(
                Platform.INSTANCE.getBucketAmount() * Math.pow(8, stackUpgrades),
                Integer.MAX_VALUE
        );
        // Besides the quota, the provider gets the upgrade state and the source's getAmount as a
        // method reference.
        ImporterTransferQuotaProvider importerTransferQuotaProvider = new ImporterTransferQuotaProvider(
                transferQuota,
                upgradeState,
                importerSource::getAmount
        );
        return new ImporterTransferStrategyImpl(importerSource, importerTransferQuotaProvider);
    }
}
