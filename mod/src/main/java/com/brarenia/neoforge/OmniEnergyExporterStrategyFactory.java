/*
 * Builds exporter transfer strategies for energy resources. create wraps the target block's energy
 * capability in an insertable storage, works out a per-operation transfer cap from the installed
 * upgrades, and builds a fuzzy or exact ExporterTransferStrategyImpl with a quota provider using
 * that cap. With an autocrafting upgrade the strategy is wrapped so that missing resources
 * schedule autocrafting, through a second quota provider built from the same cap and destination.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.network.impl.node.exporter.ExporterTransferStrategyImpl;
import com.refinedmods.refinedstorage.api.network.impl.node.exporter.MissingResourcesListeningExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.storage.root.FuzzyRootStorage;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;
import com.refinedmods.refinedstorage.common.exporter.ExporterTransferQuotaProvider;
import com.ultramega.refinedtypes.type.energy.EnergyCapabilityCache;
import com.ultramega.refinedtypes.type.energy.EnergyInsertableStorage;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public class OmniEnergyExporterStrategyFactory implements ExporterTransferStrategyFactory {

    /**
     * Strategies from this factory are meant for EnergyResource keys.
     */
    @Override
    public Class<? extends ResourceKey> getResourceType() {
        return EnergyResource.class;
    }

   @Override
public ExporterTransferStrategy create(ServerLevel level, BlockPos pos, Direction direction, UpgradeState upgradeState, boolean fuzzyMode) {
    EnergyCapabilityCache energyCapabilityCache = new EnergyCapabilityCache(level, pos, direction);
    EnergyInsertableStorage destination = new EnergyInsertableStorage(energyCapabilityCache);

    // --- Transfer limit per operation ---
    long stackAmount;
    // Four or more OmniEnergy upgrades lift the cap to Integer.MAX_VALUE, and stack upgrades are
    // not counted.
    if(upgradeState.getAmount(Items.INSTANCE.getOmniEnergy())>=4){
        stackAmount = Integer.MAX_VALUE;
    }else{
        // Below four, OmniEnergy and stack upgrades add together: zero upgrades allow one bucket
        // amount, two allow 64, and the result is clamped to Integer.MAX_VALUE before the cast
        // truncates the double.
        int upgrades = upgradeState.getAmount(Items.INSTANCE.getOmniEnergy()) + upgradeState.getAmount(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade());

        // Each upgrade multiplies the bucket amount by 8
        stackAmount = (long) Math.min(com.refinedmods.refinedstorage.common.Platform.INSTANCE.getBucketAmount() * Math.pow(8, upgrades), Integer.MAX_VALUE);
    }

    // The two quota providers share stackAmount, upgradeState and destination::getAmount, and
    // differ only in their last flag.
    ExporterTransferStrategy strategy = create(fuzzyMode, destination,
            new ExporterTransferQuotaProvider(stackAmount, upgradeState, destination::getAmount, true));
    if (upgradeState.has(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getAutocraftingUpgrade())) {
        return new MissingResourcesListeningExporterTransferStrategy(
                strategy,
                MissingResourcesListeningExporterTransferStrategy.OnMissingResources.scheduleAutocrafting(
                        new ExporterTransferQuotaProvider(stackAmount, upgradeState, destination::getAmount, false)
                )
        );
    }
    return strategy;
}

  
    /**
     * fuzzyMode only decides whether FuzzyRootStorage.expander() is passed to the strategy.
     */
    private ExporterTransferStrategy create(
        boolean fuzzyMode,
        EnergyInsertableStorage destination,
        ToLongFunction<ResourceKey> transferQuotaProvider
    ) {
        return fuzzyMode
            ? new ExporterTransferStrategyImpl(destination, transferQuotaProvider, FuzzyRootStorage.expander())
            : new ExporterTransferStrategyImpl(destination, transferQuotaProvider);
    }
}
