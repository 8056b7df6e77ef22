// Stand-in for Refined Storage 2's ImporterTransferStrategyFactory; a small working replacement.
package com.refinedmods.refinedstorage.common.api.importer;

import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Builds importer strategies. */
public interface ImporterTransferStrategyFactory {
    ImporterTransferStrategy create(ServerLevel level, BlockPos pos, Direction direction, UpgradeState upgradeState);
}
