// Stand-in for Refined Storage 2's RefinedStorageApi; a small working replacement.
package com.refinedmods.refinedstorage.common.api;

import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItemHelper;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.storage.externalstorage.PlatformExternalStorageProviderFactory;
import com.refinedmods.refinedstorage.common.api.support.energy.EnergyItemHelper;
import com.refinedmods.refinedstorage.common.api.support.registry.PlatformRegistry;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceFactory;
import com.refinedmods.refinedstorage.common.api.support.slotreference.InventorySlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReferenceHandlerItem;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeRegistry;
import com.refinedmods.refinedstorage.common.grid.view.ItemGridResource;
import com.refinedmods.refinedstorage.common.storage.StorageRepositoryImpl;
import com.refinedmods.refinedstorage.common.support.packet.c2s.C2SPackets;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.fluids.FluidStack;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;
import com.refinedmods.refinedstorage.neoforge.storage.ItemHandlerStorage;

/** Entry point of the Refined Storage API: answers what was registered with it. */
public final class RefinedStorageApi {
    public static final RefinedStorageApi INSTANCE = new RefinedStorageApi();

    private static final int OFFHAND_SLOT = 40;

    private final UpgradeRegistry upgradeRegistry = new UpgradeRegistry();
    private final PlatformRegistry<ExporterTransferStrategyFactory> exporterTransferStrategyRegistry =
        new PlatformRegistry<>();
    private final PlatformRegistry<ImporterTransferStrategyFactory> importerTransferStrategyRegistry =
        new PlatformRegistry<>();
    private final List<PlatformExternalStorageProviderFactory> externalStorageProviderFactories = new ArrayList<>();
    private final Set<ResourceFactory> alternativeResourceFactories = new LinkedHashSet<>();
    private final ResourceFactory itemResourceFactory = stack -> stack.isEmpty()
        ? Optional.empty()
        : Optional.of(new ResourceAmount(ItemResource.ofItemStack(stack), stack.getCount()));
    private final Map<Level, StorageRepository> clientStorageRepositories = new WeakHashMap<>();
    private final EnergyItemHelper energyItemHelper = new EnergyItemHelper() {
    };
    private final StorageContainerItemHelper storageContainerItemHelper = new StorageContainerItemHelper() {
    };

    /** Refined Storage's own item exporter, importer and external storage are registered at its startup. */
    private RefinedStorageApi() {
        exporterTransferStrategyRegistry.register(IdentifierUtil.createIdentifier("item"), ItemHandlerStorage.EXPORTER);
        importerTransferStrategyRegistry.register(IdentifierUtil.createIdentifier("item"), ItemHandlerStorage.IMPORTER);
        externalStorageProviderFactories.add(ItemHandlerStorage.EXTERNAL_STORAGE);
    }

    /** One repository per server, kept in the overworld's saved data; levels without a server get their own. */
    public StorageRepository getStorageRepository(final Level level) {
        if (level.getServer() != null) {
            final ServerLevel overworld = level.getServer().getLevel(Level.OVERWORLD);
            if (overworld != null) {
                return overworld.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(StorageRepositoryImpl::new, StorageRepositoryImpl::new, null),
                    "refinedstorage_storages"
                );
            }
        }
        return clientStorageRepositories.computeIfAbsent(level, l -> new StorageRepositoryImpl());
    }

    public UpgradeRegistry getUpgradeRegistry() {
        return upgradeRegistry;
    }

    public PlatformRegistry<ExporterTransferStrategyFactory> getExporterTransferStrategyRegistry() {
        return exporterTransferStrategyRegistry;
    }

    public PlatformRegistry<ImporterTransferStrategyFactory> getImporterTransferStrategyRegistry() {
        return importerTransferStrategyRegistry;
    }

    public Collection<PlatformExternalStorageProviderFactory> getExternalStorageProviderFactories() {
        return externalStorageProviderFactories;
    }

    /** Maps a resource to its grid view entry: items get an item entry, other platform resources a plain one. */
    public Function<ResourceKey, GridResource> getGridResourceRepositoryMapper() {
        return resource -> {
            if (resource instanceof ItemResource itemResource) {
                return new ItemGridResource(itemResource);
            }
            if (resource instanceof PlatformResourceKey platformResource) {
                return () -> platformResource;
            }
            return null;
        };
    }

    public ResourceLocation getCreativeModeTabId() {
        return ResourceLocation.fromNamespaceAndPath("refinedstorage", "general");
    }

    public ResourceFactory getItemResourceFactory() {
        return itemResourceFactory;
    }

    public Set<ResourceFactory> getAlternativeResourceFactories() {
        return alternativeResourceFactories;
    }

    /** Converts what a recipe viewer shows (an item stack or fluid stack) to a resource amount. */
    public IngredientConverter getIngredientConverter() {
        // Only item and fluid stacks are converted here; in the mod, converters that other code
        // registers with the API also take part.
        return ingredient -> {
            if (ingredient instanceof ItemStack stack) {
                return itemResourceFactory.create(stack);
            }
            if (ingredient instanceof FluidStack fluidStack && !fluidStack.isEmpty()) {
                return Optional.of(new ResourceAmount(FluidResource.ofFluidStack(fluidStack), fluidStack.getAmount()));
            }
            return Optional.empty();
        };
    }

    public SlotReference createInventorySlotReference(final Player player, final InteractionHand hand) {
        return new InventorySlotReference(hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : OFFHAND_SLOT);
    }

    /**
     * Uses the first stack in the player's inventory whose item is one of the given handler items. A server-side
     * player uses it at once; a client player sends the slot reference to the server, which uses it there.
     */
    public void useSlotReferencedItem(final Player player, final Item... items) {
        for (int i = 0; i < player.getInventory().getContainerSize(); ++i) {
            final ItemStack stack = player.getInventory().getItem(i);
            for (final Item item : items) {
                if (stack.is(item) && item instanceof SlotReferenceHandlerItem handler) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        handler.use(serverPlayer, stack, new InventorySlotReference(i));
                    } else {
                        C2SPackets.sendUseSlotReferencedItem(new InventorySlotReference(i));
                    }
                    return;
                }
            }
        }
    }

    public EnergyItemHelper getEnergyItemHelper() {
        return energyItemHelper;
    }

    public StorageContainerItemHelper getStorageContainerItemHelper() {
        return storageContainerItemHelper;
    }

    /** An energy storage whose stored amount lives in the stack's block entity data, as the placed block keeps it. */
    public EnergyStorage asBlockItemEnergyStorage(final EnergyStorage energyStorage, final ItemStack stack,
                                                  final BlockEntityType<?> blockEntityType) {
        return new com.refinedmods.refinedstorage.common.support.energy.ItemBlockEnergyStorage(energyStorage, stack, blockEntityType);
    }

    /** Converts a recipe viewer ingredient to a resource amount. */
    @FunctionalInterface
    public interface IngredientConverter {
        Optional<ResourceAmount> convertToResourceAmount(@Nullable Object ingredient);
    }
}
