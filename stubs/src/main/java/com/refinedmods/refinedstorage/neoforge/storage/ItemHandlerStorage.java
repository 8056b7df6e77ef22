// Part of the Refined Storage 2 stand-in (its NeoForge module): the item handler of the block at a position,
// seen from a side, as a storage. Refined Storage builds its item exporters, importers and external storages
// on it and registers their factories at startup (see RefinedStorageApi).
package com.refinedmods.refinedstorage.neoforge.storage;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.impl.node.exporter.ExporterTransferStrategyImpl;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.ImporterSource;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.ImporterTransferStrategyImpl;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageProvider;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.storage.externalstorage.PlatformExternalStorageProviderFactory;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeState;
import com.refinedmods.refinedstorage.common.content.Items;
import com.refinedmods.refinedstorage.common.exporter.ExporterTransferQuotaProvider;
import com.refinedmods.refinedstorage.common.importer.ImporterTransferQuotaProvider;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public class ItemHandlerStorage implements ImporterSource, ExternalStorageProvider {
    private final ServerLevel level;
    private final BlockPos pos;
    private final Direction direction;

    public ItemHandlerStorage(final ServerLevel level, final BlockPos pos, final Direction direction) {
        this.level = level;
        this.pos = pos;
        this.direction = direction;
    }

    @Nullable
    private IItemHandler handler() {
        return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction);
    }

    /** The items the handler holds, summed per item. */
    private Map<ItemResource, Long> contents() {
        final Map<ItemResource, Long> contents = new LinkedHashMap<>();
        final IItemHandler handler = handler();
        if (handler != null) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                final ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    contents.merge(ItemResource.ofItemStack(stack), (long) stack.getCount(), Long::sum);
                }
            }
        }
        return contents;
    }

    @Override
    public long getAmount(final ResourceKey resource) {
        return contents().getOrDefault(resource, 0L);
    }

    @Override
    public Iterator<ResourceKey> getResources() {
        return new ArrayList<ResourceKey>(contents().keySet()).iterator();
    }

    @Override
    public Iterator<ResourceAmount> iterator() {
        final List<ResourceAmount> amounts = new ArrayList<>();
        contents().forEach((resource, amount) -> amounts.add(new ResourceAmount(resource, amount)));
        return amounts.iterator();
    }

    /** Fills the slots in order, as far as the handler takes the item. */
    @Override
    public long insert(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        final IItemHandler handler = handler();
        if (!(resource instanceof ItemResource item) || handler == null || amount <= 0) {
            return 0;
        }
        long left = amount;
        for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
            final ItemStack offered = item.toItemStack(Math.min(left, item.toItemStack().getMaxStackSize()));
            final ItemStack rest = handler.insertItem(slot, offered, action == Action.SIMULATE);
            left -= offered.getCount() - rest.getCount();
        }
        return amount - left;
    }

    /** Takes the item out of the slots in order. */
    @Override
    public long extract(final ResourceKey resource, final long amount, final Action action, final Actor actor) {
        final IItemHandler handler = handler();
        if (!(resource instanceof ItemResource item) || handler == null || amount <= 0) {
            return 0;
        }
        long left = amount;
        for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
            final ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty() || !item.equals(ItemResource.ofItemStack(stack))) {
                continue;
            }
            left -= handler.extractItem(slot, (int) Math.min(left, Integer.MAX_VALUE), action == Action.SIMULATE)
                .getCount();
        }
        return amount - left;
    }

    /** One item per operation, a stack with a stack upgrade. */
    private static long stackAmount(final UpgradeState upgradeState) {
        return upgradeState.has(Items.INSTANCE.getStackUpgrade()) ? 64 : 1;
    }

    public static final ExporterTransferStrategyFactory EXPORTER = new ExporterTransferStrategyFactory() {
        @Override
        public ExporterTransferStrategy create(final ServerLevel level, final BlockPos pos, final Direction direction,
                                               final UpgradeState upgradeState, final boolean fuzzyMode) {
            final ItemHandlerStorage destination = new ItemHandlerStorage(level, pos, direction);
            return new ExporterTransferStrategyImpl(destination, new ExporterTransferQuotaProvider(
                stackAmount(upgradeState), upgradeState, destination::getAmount, true));
        }

        @Override
        public Class<? extends ResourceKey> getResourceType() {
            return ItemResource.class;
        }
    };

    public static final ImporterTransferStrategyFactory IMPORTER = (level, pos, direction, upgradeState) -> {
        final ItemHandlerStorage source = new ItemHandlerStorage(level, pos, direction);
        return new ImporterTransferStrategyImpl(source,
            new ImporterTransferQuotaProvider(stackAmount(upgradeState), upgradeState, source::getAmount));
    };

    public static final PlatformExternalStorageProviderFactory EXTERNAL_STORAGE = ItemHandlerStorage::new;
}
