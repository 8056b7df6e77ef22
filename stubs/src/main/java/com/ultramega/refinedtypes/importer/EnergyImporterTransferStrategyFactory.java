// Stand-in for Refined Types' EnergyImporterTransferStrategyFactory: an importer that pulls energy from the block it faces,
// one bucket amount per transfer.
package com.ultramega.refinedtypes.importer;

import java.util.Iterator;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.ImporterSource;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.ImporterTransferStrategyImpl;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;
import com.refinedmods.refinedstorage.common.importer.ImporterTransferQuotaProvider;
import com.ultramega.refinedtypes.type.energy.EnergyCapabilityCache;
import com.ultramega.refinedtypes.type.energy.EnergyExtractableStorage;
import com.ultramega.refinedtypes.type.energy.EnergyInsertableStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public class EnergyImporterTransferStrategyFactory implements ImporterTransferStrategyFactory {
    @Override
    public ImporterTransferStrategy create(ServerLevel level, BlockPos pos, Direction direction, UpgradeState upgradeState) {
        Source source = new Source(new EnergyCapabilityCache(level, pos, direction));
        return new ImporterTransferStrategyImpl(source,
                new ImporterTransferQuotaProvider(Platform.INSTANCE.getBucketAmount(), upgradeState, source::getAmount));
    }

    private static final class Source implements ImporterSource {
        private final EnergyCapabilityCache cache;
        private final EnergyInsertableStorage insertable;
        private final EnergyExtractableStorage extractable;

        Source(EnergyCapabilityCache cache) {
            this.cache = cache;
            this.insertable = new EnergyInsertableStorage(cache);
            this.extractable = new EnergyExtractableStorage(cache);
        }

        @Override
        public Iterator<ResourceKey> getResources() {
            return cache.createIterator();
        }

        @Override
        public long getAmount(ResourceKey resource) {
            return extractable.getAmount(resource);
        }

        @Override
        public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
            return extractable.extract(resource, amount, action, actor);
        }

        @Override
        public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
            return insertable.insert(resource, amount, action, actor);
        }
    }
}
