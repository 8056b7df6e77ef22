// Stand-in for Refined Storage 2's external storage provider factory; a small working replacement.
package com.refinedmods.refinedstorage.common.api.storage.externalstorage;

import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

/** Builds the external storage provider for a block face. */
public interface PlatformExternalStorageProviderFactory {
    ExternalStorageProvider create(ServerLevel level, BlockPos pos, Direction direction);
}
