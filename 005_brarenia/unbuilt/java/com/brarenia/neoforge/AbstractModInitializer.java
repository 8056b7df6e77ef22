/*
 * Registers the mod's blocks, block entity types, loot function types and data component types
 * through Refined Storage registry callbacks, and stores each returned handle in a singleton
 * holder: Blocks, BlockEntities, LootFunctions or DataComponents. Platform subclasses call the
 * protected final methods with their own callback. Each block entity supplier reads its blocks
 * from Blocks.INSTANCE when it runs, so registerBlocks must have filled those holders by then. The
 * three stream codecs declared here carry three of the data components over the network.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.MapCodec;
import com.brarenia.StorageProxy.OmniProxyStorageLootFunction;
import com.brarenia.StorageProxy.ProxyDepositBlock;
import com.brarenia.StorageProxy.ProxyPortBlock;
import com.brarenia.StorageProxy.ResourceChestBlock;
import com.brarenia.StorageProxy.StorageProxyBlock;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniBlockTargetPair;
import com.brarenia.Utils.OmniPresetData;
import com.refinedmods.refinedstorage.common.content.RegistryCallback;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;

public abstract class AbstractModInitializer {



    /**
     * The encoder calls the value's own toNetwork and the decoder calls
     * OmniCommandData.fromNetwork, so the wire layout lives entirely in that class. The
     * omni_command_data component uses this codec for network sync.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniCommandData> OMNI_STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.toNetwork(buf),
                    OmniCommandData::fromNetwork
            );
    /**
     * Builds the same delegating codec for OmniCommand, whose toNetwork and fromNetwork define the
     * bytes sent. The omni_command component uses it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniCommand> OMNI_COMMAND_STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.toNetwork(buf),
                    OmniCommand::fromNetwork
            );

    /**
     * Builds the same delegating codec for OmniBlockTarget, which the omni_block component uses
     * for network sync.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniBlockTarget> OMNI_BLOCK_STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.toNetwork(buf),
                    OmniBlockTarget::fromNetwork
            );


    /**
     * Each registration hands the callback a supplier rather than a built type. The supplier
     * passes one provider from blockEntityProviders to the factory, followed by every block that
     * shares the resulting type. Because the suppliers call Blocks.INSTANCE getters, blocks must
     * already be registered when the callback invokes them.
     */
    protected final void registerBlockEntities(
            final RegistryCallback<BlockEntityType<?>> callback,
            final BlockEntityTypeFactory blockEntityTypeFactory,
            final BlockEntityProviders blockEntityProviders
    ) {

        // This uses ContentIds.omni_grid rather than ModUtil.OmniIdentifier, which is the same id
        // given to the block registered first in registerBlocks.
        BlockEntities.INSTANCE.setOmniBlockEntity(callback.register(
                ContentIds.omni_grid,
                () -> blockEntityTypeFactory.create(blockEntityProviders.brareNia(), Blocks.INSTANCE.getBrareNiaBlock())));

        // A single type serves both the storage proxy block and the controller block, which
        // registerBlocks creates from the same StorageProxyBlock constructor.
        BlockEntities.INSTANCE.setOmniStorageProxy(callback.register(
                ModUtil.OmniIdentifier("omni_storage_proxy"),
                () -> blockEntityTypeFactory.create(blockEntityProviders.omniStorageProxy(),
                        Blocks.INSTANCE.getStorageProxyBlock(), Blocks.INSTANCE.getStorageProxyController())));

        BlockEntities.INSTANCE.setProxyDeposit(callback.register(
                ModUtil.OmniIdentifier("omni_deposit_proxy"),
                () -> blockEntityTypeFactory.create(blockEntityProviders.proxyInterface(), Blocks.INSTANCE.getProxyDepositBlock())));

        // A single type is shared by all four port and hub blocks, each built with
        // ProxyPortBlock::new in registerBlocks.
        BlockEntities.INSTANCE.setOmniDispenser(callback.register(
                ModUtil.OmniIdentifier("omni_port_proxy"),
                () -> blockEntityTypeFactory.create(blockEntityProviders.proxyDispenser(),
                        Blocks.INSTANCE.getOmniPort(), Blocks.INSTANCE.getOmniPortAdvanced(),
                        Blocks.INSTANCE.getOmniHub(), Blocks.INSTANCE.getOmniHubAdvanced())));

        BlockEntities.INSTANCE.setResourceChest(callback.register(
                ModUtil.OmniIdentifier("omni_resource_chest"),
                () -> blockEntityTypeFactory.create(blockEntityProviders.resourceChest(),
                        Blocks.INSTANCE.getResourceChestBlock())));


    }

    /**
     * MapCodec.unit wraps one fixed instance, so these loot functions store no fields, and
     * decoding them always yields that same object.
     */
    protected final void registerLootFunctions(final RegistryCallback<LootItemFunctionType<?>> callback) {
        LootFunctions.INSTANCE.setPortableCraftingGridLoot(callback.register(
                ModUtil.OmniIdentifier("omni_grid_loot"),
                () -> new LootItemFunctionType<>(MapCodec.unit(new BrareNiaLootItemFunction()))));

        LootFunctions.INSTANCE.setOmniProxyLoot(callback.register(
                ModUtil.OmniIdentifier("omni_proxy_loot"),
                () -> new LootItemFunctionType<>(MapCodec.unit(new OmniProxyStorageLootFunction()))));



    }



    /**
     * Each component pairs a persistent codec, used for saved data, with a network stream codec,
     * used to sync clients. A type registered with only one of them would either not be saved or
     * not be sent.
     */
    protected final void registerDataComponents(final RegistryCallback<DataComponentType<?>> callback) {

        DataComponents.INSTANCE.setRestrictionMode(callback.register(
                ModUtil.OmniIdentifier("omni_restriction_data"),
                () -> DataComponentType.<Restriction>builder()
                        .persistent(DataComponents.RESTRICTION_MODE_CODEC)
                        .networkSynchronized(DataComponents.RESTRICTION_MODE_STREAM_CODEC)
                        .build()
        ));

        DataComponents.INSTANCE.setUpgradeCores(callback.register(
                ModUtil.OmniIdentifier("omni_cores"),
                () -> DataComponentType.<UpgradeCores>builder()
                        .persistent(DataComponents.UPGRADE_CORES_CODEC)
                        .networkSynchronized(DataComponents.UPGRADE_CORES_STREAM_CODEC)
                        .build()));

        DataComponents.INSTANCE.setCuriosData(callback.register(
                ModUtil.OmniIdentifier("omni_curios_data"),
                () -> DataComponentType.<CurioStats>builder()
                        .persistent(CurioStats.CODEC)
                        .networkSynchronized(CurioStats.STREAM_CODEC)
                        .build()));

        DataComponents.INSTANCE.setLinkPair(callback.register(
                ModUtil.OmniIdentifier("omni_block_pair"),
                () -> DataComponentType.<OmniBlockTargetPair>builder()
                .persistent(OmniBlockTargetPair.CODEC)
                .networkSynchronized(OmniBlockTargetPair.STREAM_CODEC)
                .build()));

        // This registration and the next two use the stream codecs declared at the top of this
        // class rather than a codec held by the component's own type.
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

        DataComponents.INSTANCE.setPresetData(callback.register(
                ModUtil.OmniIdentifier("omni_preset"),
                () -> DataComponentType.<OmniPresetData>builder()
                        .persistent(OmniPresetData.CODEC)
                        .networkSynchronized(OmniPresetData.STREAM_CODEC)
                        .build()
        ));

    }

    /**
     * Several ids reuse one block class. Because each supplier runs once per registration, every
     * id still gets its own block instance. For example, omni_port_proxy and omni_hub_proxy both
     * produce separate ProxyPortBlock objects.
     */
    protected final void registerBlocks(final RegistryCallback<Block> callback, final BlockEntityProviders blockEntityProviders) {

        // This is the only block whose constructor receives a block entity provider. It is the
        // same provider that the omni_grid block entity type is built from.
        Blocks.INSTANCE.setOmniBlock(callback.register(
                ContentIds.omni_grid,
                () -> new BrareNiaBlock( blockEntityProviders.brareNia())));

        Blocks.INSTANCE.setStorageProxyBlock(callback.register(
                ModUtil.OmniIdentifier("omni_storage_proxy"),
                StorageProxyBlock::new));

        Blocks.INSTANCE.setStorageProxyController(callback.register(
                ModUtil.OmniIdentifier("omni_controller_proxy"),
                StorageProxyBlock::new));

        Blocks.INSTANCE.setProxyDepositBlock(callback.register(
                ModUtil.OmniIdentifier("omni_deposit_proxy"),
                ProxyDepositBlock::new));

        Blocks.INSTANCE.setOmniPort(callback.register(
                ModUtil.OmniIdentifier("omni_port_proxy"),
                ProxyPortBlock::new));

        Blocks.INSTANCE.setOmniPortAdvanced(callback.register(
                ModUtil.OmniIdentifier("omni_port_proxy_advanced"),
                ProxyPortBlock::new));

        Blocks.INSTANCE.setOmniHub(callback.register(
                ModUtil.OmniIdentifier("omni_hub_proxy"),
                ProxyPortBlock::new));

        Blocks.INSTANCE.setOmniHubAdvanced(callback.register(
                ModUtil.OmniIdentifier("omni_hub_proxy_advanced"),
                ProxyPortBlock::new));

        Blocks.INSTANCE.setResourceChestBlock(callback.register(
                ModUtil.OmniIdentifier("omni_resource_chest"),
                ResourceChestBlock::new));

    }




}
