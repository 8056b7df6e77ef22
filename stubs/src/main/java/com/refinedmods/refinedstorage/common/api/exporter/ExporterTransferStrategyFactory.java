// Stand-in for Refined Storage 2's ExporterTransferStrategyFactory; a small working replacement.
package com.refinedmods.refinedstorage.common.api.exporter;

import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Builds exporter strategies for one kind of resource. */
public interface ExporterTransferStrategyFactory {
    ExporterTransferStrategy create(ServerLevel level, BlockPos pos, Direction direction, UpgradeState upgradeState,
                                    boolean fuzzyMode);

    Class<? extends ResourceKey> getResourceType();
}
