/*
 * Registers the mod's block, block entity type, loot function and six data component types through
 * Refined Storage's RegistryCallback. Each supplier returned is stored in a singleton holder
 * (Blocks, BlockEntities, LootFunctions, DataComponents) for later lookup. The block entity type's
 * supplier calls Blocks.INSTANCE.getBrareNia, so registerBlocks must have stored its supplier
 * before that lambda runs. The stream codecs sync components to clients, while the persistent
 * codecs save them.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.MapCodec;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.ModUtil;
import com.refinedmods.refinedstorage.common.content.RegistryCallback;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

public abstract class AbstractModInitializer {
    /**
     * The writer calls the instance toNetwork and the reader the static fromNetwork, so the two
     * must read and write fields in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniCommandData> OMNI_STREAM_CODEC = StreamCodec.of(
            (buf, data) -> data.toNetwork(buf),
            OmniCommandData::fromNetwork
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniCommand> OMNI_COMMAND_STREAM_CODEC = StreamCodec.of(
            (buf, data) -> data.toNetwork(buf),
            OmniCommand::fromNetwork
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniBlockTarget> OMNI_BLOCK_STREAM_CODEC = StreamCodec.of(
            (buf, data) -> data.toNetwork(buf),
            OmniBlockTarget::fromNetwork
    );

    protected final void registerBlockEntities(final RegistryCallback<BlockEntityType<?>> callback,
                                               final BlockEntityTypeFactory blockEntityTypeFactory,
                                               final BlockEntityProviders providers) {
        // The supplier is evaluated later. If Blocks has no supplier at that point, requireNonNull
        // throws.
        BlockEntities.INSTANCE.setPortableCraftingGrid(callback.register(
                ContentIds.omni_grid,
                () -> blockEntityTypeFactory.create(providers.portableCraftingGrid(), Blocks.INSTANCE.getBrareNia())
        ));
    }

    protected final void registerLootFunctions(final RegistryCallback<LootItemFunctionType<?>> callback) {
        // MapCodec.unit makes every decode yield the same function instance, so the function keeps
        // no configuration.
        LootFunctions.INSTANCE.setPortableCraftingGridLoot(callback.register(
                ContentIds.omni_grid,
                () -> new LootItemFunctionType<>(MapCodec.unit(new BrareNiaLootItemFunction()))
        ));
    }

    protected final void registerDataComponents(final RegistryCallback<DataComponentType<?>> callback) {
        // Each component pairs a persistent codec, used for saving, with a stream codec used for
        // client sync. Dropping either loses that path.
        DataComponents.INSTANCE.setRestrictionMode(callback.register(
                ModUtil.OmniIdentifier( "omni_restriction_data"),
                () -> DataComponentType.<ResourceLocation>builder()
                        .persistent(DataComponents.RESTRICTION_MODE_CODEC)
                        .networkSynchronized(DataComponents.RESTRICTION_MODE_STREAM_CODEC)
                        .build()
        ));
        DataComponents.INSTANCE.setUpgradeCores(callback.register(
                ModUtil.OmniIdentifier("omni_cores"),
                () -> DataComponentType.<ListTag>builder()
                        .persistent(DataComponents.UPGRADE_CORES_CODEC)
                        .networkSynchronized(DataComponents.UPGRADE_CORES_STREAM_CODEC)
                        .build()
        ));
        DataComponents.INSTANCE.setCuriosData(callback.register(
                ModUtil.OmniIdentifier("omni_curios_data"),
                () -> DataComponentType.<CurioStats>builder()
                        .persistent(CurioStats.CODEC)
                        .networkSynchronized(CurioStats.STREAM_CODEC)
                        .build()
        ));
        // Uses OMNI_STREAM_CODEC declared above for network sync.
        DataComponents.INSTANCE.setOmniData(callback.register(
                ModUtil.OmniIdentifier("omni_command_data"),
                () -> DataComponentType.<OmniCommandData>builder()
                        .persistent(OmniCommandData.OMNI_CODEC)
                        .networkSynchronized(OMNI_STREAM_CODEC)
                        .build()
        ));
        DataComponents.INSTANCE.setOmni(callback.register(
                ModUtil.OmniIdentifier("omni_command"),
                () -> DataComponentType.<OmniCommand>builder()
                        .persistent(OmniCommand.COMMAND_CODEC)
                        .networkSynchronized(OMNI_COMMAND_STREAM_CODEC)
                        .build()
        ));
        DataComponents.INSTANCE.setLink(callback.register(
                ModUtil.OmniIdentifier("omni_block"),
                () -> DataComponentType.<OmniBlockTarget>builder()
                        .persistent(OmniBlockTarget.OMNI_BLOCK_CODEC)
                        .networkSynchronized(OMNI_BLOCK_STREAM_CODEC)
                        .build()
        ));
    }

    protected final void registerBlocks(final RegistryCallback<Block> callback,
                                        BlockEntityProviders blockEntityProviders) {
        // The block gets the NORMAL type and the same provider that the block entity type uses.
        Blocks.INSTANCE.setPortableCraftingGridBlock(callback.register(
                ContentIds.omni_grid,
                () -> new BrareNiaBlock(PortableCraftingGridType.NORMAL, blockEntityProviders.portableCraftingGrid())
        ));
    }
}
