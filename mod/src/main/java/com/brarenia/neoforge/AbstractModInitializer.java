/*
 * Shared registration for the mod's content. It builds three stream codecs that delegate to each
 * type's toNetwork and fromNetwork, and registers block entity types, loot function types, data
 * component types and blocks through RegistryCallback. Each returned handle is stored on a
 * singleton holder. The block entity suppliers read blocks back from Blocks.INSTANCE, so block
 * registration must have produced those handles before the suppliers run. It also holds a client
 * scroll handler that filters for a crouching player holding an OmniProxyBucket.
 */
package com.brarenia.neoforge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.brarenia.Regulator.RestrictionMode;
import com.brarenia.RefinedGolem.GolemBlock;
import com.brarenia.RefinedGolem.GolemInterfaceBlock;
import com.brarenia.StorageProxy.OmniProxyStorageLootFunction;
import com.brarenia.StorageProxy.ProxyDepositBlock;
import com.brarenia.StorageProxy.ProxyPortBlock;
import com.brarenia.StorageProxy.ResourceChestBlock;
import com.brarenia.StorageProxy.StorageProxyBlock;
import com.brarenia.Utils.CurioStats;
import com.brarenia.Utils.ModUtil;
import com.brarenia.Utils.OmniAmountFilterData;
import com.brarenia.Utils.OmniBlockTargetPair;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniPresetData;
import com.brarenia.Utils.OmniProxyBucket;
import com.refinedmods.refinedstorage.common.content.RegistryCallback;

import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;

public abstract class AbstractModInitializer {
    /**
     * StreamCodec.of takes an encoder and a decoder. The encoder lambda swaps the argument order
     * into value.toNetwork(buf), and decoding calls the static fromNetwork on the buffer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OmniCommandData> OMNI_STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.toNetwork(buf),
                    OmniCommandData::fromNetwork
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, OmniCommand> OMNI_COMMAND_STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.toNetwork(buf),
                    OmniCommand::fromNetwork
            );

    public static final StreamCodec<RegistryFriendlyByteBuf, OmniBlockTarget> OMNI_BLOCK_STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> value.toNetwork(buf),
                    OmniBlockTarget::fromNetwork
            );


    /**
     * Each register call receives a supplier, so the type is built only when the registry invokes
     * it. The returned handle is stored on BlockEntities.INSTANCE for later lookup.
     */
    protected final void registerBlockEntities(
            final RegistryCallback<BlockEntityType<?>> callback,
            final BlockEntityTypeFactory typeFactory,
            final BlockEntityProviders providers) {

        // The grid entity reuses the ContentIds.omni_grid identifier that its block also uses. The
        // others are built with ModUtil.OmniIdentifier.
        BlockEntities.INSTANCE.setOmniBlockEntity(callback.register(ContentIds.omni_grid,
                () -> typeFactory.create(providers.brareNia(), Blocks.INSTANCE.getBrareNiaBlock())));

        // One block entity type serves two blocks, the storage proxy and the proxy controller.
        BlockEntities.INSTANCE.setOmniStorageProxy(callback.register(ModUtil.OmniIdentifier("omni_storage_proxy"),
                () -> typeFactory.create(providers.omniStorageProxy(), Blocks.INSTANCE.getStorageProxyBlock(), Blocks.INSTANCE.getStorageProxyController())));

        BlockEntities.INSTANCE.setProxyDeposit(callback.register(ModUtil.OmniIdentifier("omni_deposit_proxy"),
                () -> typeFactory.create(providers.proxyInterface(), Blocks.INSTANCE.getProxyDepositBlock())));

        // Four port and hub blocks share a single block entity type created from
        // providers.proxyDispenser.
        BlockEntities.INSTANCE.setOmniDispenser(callback.register(ModUtil.OmniIdentifier("omni_port_proxy"),
                () -> typeFactory.create(providers.proxyDispenser(), Blocks.INSTANCE.getOmniPort(), Blocks.INSTANCE.getOmniPortAdvanced(), Blocks.INSTANCE.getOmniHub(), Blocks.INSTANCE.getOmniHubAdvanced())));

        BlockEntities.INSTANCE.setResourceChest(callback.register(ModUtil.OmniIdentifier("omni_resource_chest"),
                () -> typeFactory.create(providers.resourceChest(), Blocks.INSTANCE.getResourceChestBlock())));

        BlockEntities.INSTANCE.setGolemPort(callback.register(ModUtil.OmniIdentifier("omni_golem_port"),
                () -> typeFactory.create(providers.golemPort(), Blocks.INSTANCE.getGolemPort())));
    }

    protected final void registerLootFunctions(final RegistryCallback<LootItemFunctionType<?>> callback) {
        // MapCodec.unit serializes no fields and always decodes to the one function instance
        // created here.
        LootFunctions.INSTANCE.setPortableCraftingGridLoot(callback.register(
                com.brarenia.Utils.ModUtil.OmniIdentifier("omni_grid_loot"),
                () -> new LootItemFunctionType<>(MapCodec.unit(new BrareNiaLootItemFunction()))
        ));
        LootFunctions.INSTANCE.setOmniProxyLoot(callback.register(
                ModUtil.OmniIdentifier("omni_proxy_loot"),
                () -> new LootItemFunctionType<>(MapCodec.unit(new OmniProxyStorageLootFunction()))
        ));
    }

    protected final void registerDataComponents(final RegistryCallback<DataComponentType<?>> callback) {
        // Each component gets a persistent codec for saving and a network codec for syncing to
        // clients; a component needs both to survive disk and network.
        DataComponents.INSTANCE.setRestrictionMode(callback.register(ModUtil.OmniIdentifier("omni_restriction_data"), () -> DataComponentType.<RestrictionMode>builder()
                .persistent(DataComponents.RESTRICTION_MODE_CODEC).networkSynchronized(DataComponents.RESTRICTION_MODE_STREAM_CODEC).build()));

        // Upgrade cores are stored as a list of booleans.
        DataComponents.INSTANCE.setUpgradeCores(callback.register(ModUtil.OmniIdentifier("omni_cores"), () -> DataComponentType.<java.util.List<Boolean>>builder()
                .persistent(DataComponents.UPGRADE_CORES_CODEC).networkSynchronized(DataComponents.UPGRADE_CORES_STREAM_CODEC).build()));

        DataComponents.INSTANCE.setCuriosData(callback.register(ModUtil.OmniIdentifier("omni_curios_data"), () -> DataComponentType.<CurioStats>builder()
                .persistent(CurioStats.CODEC).networkSynchronized(CurioStats.STREAM_CODEC).build()));

        DataComponents.INSTANCE.setLinkPair(callback.register(ModUtil.OmniIdentifier("omni_block_pair"), () -> DataComponentType.<OmniBlockTargetPair>builder()
                .persistent(OmniBlockTargetPair.CODEC).networkSynchronized(OmniBlockTargetPair.STREAM_CODEC).build()));

        // Command data uses OMNI_STREAM_CODEC from above for its network form.
        DataComponents.INSTANCE.setOmniData(callback.register(ModUtil.OmniIdentifier("omni_command_data"), () -> DataComponentType.<OmniCommandData>builder()
                .persistent(OmniCommandData.OMNI_CODEC).networkSynchronized(OMNI_STREAM_CODEC).build()));

        // A plain boolean flag uses the built-in codecs.
        DataComponents.INSTANCE.setEnabledFlag(callback.register(ModUtil.OmniIdentifier("omni_bool_flag"), () -> DataComponentType.<Boolean>builder()
                .persistent(Codec.BOOL).networkSynchronized(ByteBufCodecs.BOOL).build()));

        // The index travels as a variable-length int on the network.
        DataComponents.INSTANCE.setOmniMode(callback.register(ModUtil.OmniIdentifier("omni_resource_index"), () -> DataComponentType.<Integer>builder()
                .persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT).build()));

        DataComponents.INSTANCE.setOmni(callback.register(ModUtil.OmniIdentifier("omni_command"), () -> DataComponentType.<OmniCommand>builder()
                .persistent(OmniCommand.COMMAND_CODEC).networkSynchronized(OMNI_COMMAND_STREAM_CODEC).build()));

        DataComponents.INSTANCE.setLink(callback.register(ModUtil.OmniIdentifier("omni_block"), () -> DataComponentType.<OmniBlockTarget>builder()
                .persistent(OmniBlockTarget.OMNI_BLOCK_CODEC).networkSynchronized(OMNI_BLOCK_STREAM_CODEC).build()));

        // Preset, filter and amount filter data each bring their own paired codecs.
        DataComponents.INSTANCE.setPresetData(callback.register(ModUtil.OmniIdentifier("omni_preset"), () -> DataComponentType.<OmniPresetData>builder()
                .persistent(OmniPresetData.CODEC).networkSynchronized(OmniPresetData.STREAM_CODEC).build()));

        DataComponents.INSTANCE.setFilterData(callback.register(ModUtil.OmniIdentifier("omni_filter_data"), () -> DataComponentType.<OmniFilterData>builder()
                .persistent(OmniFilterData.CODEC).networkSynchronized(OmniFilterData.STREAM_CODEC).build()));

        DataComponents.INSTANCE.setFilterAmountData(callback.register(ModUtil.OmniIdentifier("omni_filter_amount_data"), () -> DataComponentType.<OmniAmountFilterData>builder()
                .persistent(OmniAmountFilterData.CODEC).networkSynchronized(OmniAmountFilterData.STREAM_CODEC).build()));
    }

    protected final void registerBlocks(
            final RegistryCallback<Block> callback,
            final BlockEntityProviders blockEntityProviders) {

        // The grid block is built with the same provider that its block entity type uses.
        Blocks.INSTANCE.setOmniBlock(callback.register(ContentIds.omni_grid,
                () -> new BrareNiaBlock(blockEntityProviders.brareNia())));

        Blocks.INSTANCE.setStorageProxyBlock(callback.register(ModUtil.OmniIdentifier("omni_storage_proxy"),
                () -> new StorageProxyBlock()));

        // The controller is another StorageProxyBlock under its own identifier, and it shares the
        // storage proxy block entity type.
        Blocks.INSTANCE.setStorageProxyController(callback.register(ModUtil.OmniIdentifier("omni_controller_proxy"),
                () -> new StorageProxyBlock()));

        Blocks.INSTANCE.setProxyDepositBlock(callback.register(ModUtil.OmniIdentifier("omni_deposit_proxy"),
                () -> new ProxyDepositBlock()));

        // Four identifiers register separate ProxyPortBlock instances, matching the four blocks
        // given to the dispenser entity type.
        Blocks.INSTANCE.setOmniPort(callback.register(ModUtil.OmniIdentifier("omni_port_proxy"),
                () -> new ProxyPortBlock()));

        Blocks.INSTANCE.setOmniPortAdvanced(callback.register(ModUtil.OmniIdentifier("omni_port_proxy_advanced"),
                () -> new ProxyPortBlock()));

        Blocks.INSTANCE.setOmniHub(callback.register(ModUtil.OmniIdentifier("omni_hub_proxy"),
                () -> new ProxyPortBlock()));

        Blocks.INSTANCE.setOmniHubAdvanced(callback.register(ModUtil.OmniIdentifier("omni_hub_proxy_advanced"),
                () -> new ProxyPortBlock()));

        Blocks.INSTANCE.setResourceChestBlock(callback.register(ModUtil.OmniIdentifier("omni_resource_chest"),
                () -> new ResourceChestBlock()));
        // Golem blocks are supplied through constructor references.
        Blocks.INSTANCE.setGolemBlock(callback.register(ModUtil.OmniIdentifier("omni_golem_block"),
                GolemBlock::new));

        Blocks.INSTANCE.setGolemPort(callback.register(ModUtil.OmniIdentifier("omni_golem_interface"),
                GolemInterfaceBlock::new));
    }

    /**
     * Static, so subscribing the class to the event bus picks up this handler.
     */
    @SubscribeEvent
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Each guard returns early. Only a crouching player holding an OmniProxyBucket with a
        // nonzero vertical scroll gets past them.
        if (mc.player == null) return;

        if (!mc.player.isCrouching()) return;

        ItemStack stack = mc.player.getMainHandItem();
        if (!(stack.getItem() instanceof OmniProxyBucket)) return;

        double delta = event.getScrollDeltaY();
        if (delta == 0) return;
    }
}
