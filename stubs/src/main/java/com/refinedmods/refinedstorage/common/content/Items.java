// Stand-in for Refined Storage 2's Items; a small working replacement (the Refined Storage items the add-on uses, created and registered on first use).
package com.refinedmods.refinedstorage.common.content;

import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.upgrade.AbstractUpgradeItem;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.storage.ItemStorageDiskItem;
import com.refinedmods.refinedstorage.common.storage.ItemStorageVariant;
import com.refinedmods.refinedstorage.common.support.SimpleItem;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

/**
 * Each getter in this stub creates and registers its item on the first call, then keeps it. In
 * Refined Storage the items are registered while the mod starts up, and the getters only return
 * what was set then.
 */
public final class Items {
    public static final Items INSTANCE = new Items();

    private final Map<ItemStorageVariant, Item> itemStorageDisks = new EnumMap<>(ItemStorageVariant.class);
    @Nullable
    private Item pattern;
    @Nullable
    private AbstractUpgradeItem speedUpgrade;
    @Nullable
    private AbstractUpgradeItem stackUpgrade;
    @Nullable
    private AbstractUpgradeItem rangeUpgrade;
    @Nullable
    private AbstractUpgradeItem autocraftingUpgrade;
    @Nullable
    private Item quartzEnrichedCopper;
    @Nullable
    private Item quartzEnrichedIron;
    @Nullable
    private Item storageHousing;

    private Items() {
    }

    private static Item register(final String id, final Supplier<Item> factory) {
        return Registry.register(BuiltInRegistries.ITEM, IdentifierUtil.createIdentifier(id), factory.get());
    }

    private static AbstractUpgradeItem upgrade(final String id) {
        return Registry.register(BuiltInRegistries.ITEM, IdentifierUtil.createIdentifier(id),
            new AbstractUpgradeItem(new Item.Properties(), RefinedStorageApi.INSTANCE.getUpgradeRegistry()) {
            });
    }

    public synchronized Item getItemStorageDisk(final ItemStorageVariant variant) {
        return itemStorageDisks.computeIfAbsent(variant, v -> register(
            v.name().toLowerCase(Locale.ROOT) + "_storage_disk", () -> new ItemStorageDiskItem(v)));
    }

    public synchronized Item getPattern() {
        if (pattern == null) {
            pattern = register("pattern", PatternItem::new);
        }
        return pattern;
    }

    public synchronized AbstractUpgradeItem getSpeedUpgrade() {
        if (speedUpgrade == null) {
            speedUpgrade = upgrade("speed_upgrade");
        }
        return speedUpgrade;
    }

    public synchronized AbstractUpgradeItem getStackUpgrade() {
        if (stackUpgrade == null) {
            stackUpgrade = upgrade("stack_upgrade");
        }
        return stackUpgrade;
    }

    public synchronized AbstractUpgradeItem getRangeUpgrade() {
        if (rangeUpgrade == null) {
            rangeUpgrade = upgrade("range_upgrade");
        }
        return rangeUpgrade;
    }

    public synchronized AbstractUpgradeItem getAutocraftingUpgrade() {
        if (autocraftingUpgrade == null) {
            autocraftingUpgrade = upgrade("autocrafting_upgrade");
        }
        return autocraftingUpgrade;
    }

    public synchronized Item getQuartzEnrichedCopper() {
        if (quartzEnrichedCopper == null) {
            quartzEnrichedCopper = register("quartz_enriched_copper", SimpleItem::new);
        }
        return quartzEnrichedCopper;
    }

    public synchronized Item getQuartzEnrichedIron() {
        if (quartzEnrichedIron == null) {
            quartzEnrichedIron = register("quartz_enriched_iron", SimpleItem::new);
        }
        return quartzEnrichedIron;
    }

    public synchronized Item getStorageHousing() {
        if (storageHousing == null) {
            storageHousing = register("storage_housing", SimpleItem::new);
        }
        return storageHousing;
    }
}
