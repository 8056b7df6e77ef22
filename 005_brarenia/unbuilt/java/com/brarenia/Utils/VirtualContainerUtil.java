package com.brarenia.Utils;

import com.brarenia.neoforge.CoreItem;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.Items;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniItemProxxy;
import com.brarenia.neoforge.OmniUtilityInventory;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.content.DataComponents;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualContainerUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualContainerUtil.class);

    /**
     * Global switch. When true, saveVirtualInventory and saveVirtualInventoryAndOmniData return
     * false before touching storage.
     */
    public static boolean disabledSaving = false;

    /**
     * Read the storage UUID stored in the carrier item and populate {@code targetInv}
     * from the corresponding virtual item held in that storage.
     */
    public static boolean getVirtualInventory(OmniUtilityInventory targetInv, ItemStack carrier, Level level) {
        UUID storageUUID = carrier.get(DataComponents.INSTANCE.getStorageReference());
        // A carrier with no storage reference returns false before any repository lookup.
        return storageUUID != null && getVirtualInventory(targetInv, storageUUID, level);
    }


public static boolean getVirtualInventory(OmniUtilityInventory targetInv,
                                          java.util.UUID storageUUID,
                                          Level level) {
    if (targetInv == null) return false;

    StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
    Optional<SerializableStorage> opt = repo.get(storageUUID);
    if (opt.isEmpty()) return false;

    SerializableStorage storage = opt.get();

    Optional<ResourceAmount> first =
            storage.getAll().stream().findFirst();
    if (first.isEmpty()) return false;

    ResourceAmount ra = first.get();
    // Assumes the first entry is an item resource. Any other resource type makes this cast throw.
    ItemResource res = (ItemResource) ra.resource();
    ItemStack virtualContainer = res.toItemStack();

    return loadContainerContentsFromItem(virtualContainer, targetInv);
}


    /**
     * Populates slots 50-69 of the inventory with one representative item for each core
     * installed in the omni data; slots of missing cores are cleared.
     *
     * @param inventory the inventory to write the core items into
     * @param data the OmniCommandData to read installed cores from
     */
public static void writeCoresFromOmniData(Container inventory, OmniCommandData data) {
    if (inventory == null) {
        LOGGER.error("[writeCoresFromOmniData] Inventory is null");
        return;
    }
    if (data == null) {
        LOGGER.error("[writeCoresFromOmniData] OmniCommandData is null");
        return;
    }

    LOGGER.debug("[writeCoresFromOmniData] Begin writing cores. Inventory size={}, data.hasCoreFlags={}",
            inventory.getContainerSize(),
            data.coresInstalled);

    Items items = Items.INSTANCE;

    // Loop index i is both the id passed to CoreTypes.fromId and the switch case, so each case
    // must match the core type with that id. Example: i = 3 checks fromId(3) and writes the push
    // core into slot 53.
    for (int i = 0; i < 20; i++) {
        CoreTypes type = CoreTypes.fromId(i);
        boolean present = data.isCoreInstalled(type);

        // Slots run from 50 to 69 for i = 0..19, so the slot < 80 check below is always true.
        int slot = 50 + i;
        // Absent cores write EMPTY, so a slot that held a removed core is cleared.
        ItemStack stack = ItemStack.EMPTY;

        if (present) {
            // map each core type to an actual Minecraft Item instance

            stack = switch (i) {
                case 0 -> new ItemStack(items.getOmniProvideCore());
                case 1 -> new ItemStack(items.getOmniPullCore());
                case 2 -> new ItemStack(items.getOmniCollectCore());
                case 3 -> new ItemStack(items.getOmniPushCore());
                case 4 -> new ItemStack(items.getOmniBlacklistCore());
                case 5 -> new ItemStack(items.getOmniSearchCore());
                case 6 -> new ItemStack(items.getOmniExternalCore());
                case 7 -> new ItemStack(items.getOmniCraftCore());
                case 8 -> new ItemStack(items.getOmniRegulateCore());
                case 9 -> new ItemStack(items.getOmniLootingCore());
                case 10 -> new ItemStack(items.getOmniPlayerCore());
                case 11 -> new ItemStack(items.getLinkCore());
                case 12 -> new ItemStack(items.getOmniPrecisionCore());
                case 13 -> new ItemStack(items.getOmniMontitorCore());
                case 14 -> new ItemStack(items.getOmniInterfacerCore());
                case 15 -> new ItemStack(items.getInvertedCore());
                case 16 -> new ItemStack(items.getOmniFurnaceCore());
                case 17 -> new ItemStack(items.getOmniDiskDriveCore());
                case 18 -> new ItemStack(items.getOmniRemoteCore());
                case 19 -> new ItemStack(items.getOmniAutocraftingCore());
                default -> ItemStack.EMPTY;
            };
        }

        if (slot < 80) {
            inventory.setItem(slot, stack);
        }
    }

    // A single setChanged after all 20 slots are written.
    inventory.setChanged();
}

    /**
     * Logs only non-empty slots, at info level, with the total slot count in the header.
     */
    public static void debugContainer(String label, Container container) {
        if (container == null) {
            LOGGER.info("[{}] Container = null", label);
            return;
        }

        LOGGER.info("[{}] === Dumping {} slots ===", label, container.getContainerSize());

        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                LOGGER.info("[{}] Slot {}: {} x {}",
                        label,
                        i,
                        stack.getCount(),
                        stack.getItem().toString());
            }
        }

        LOGGER.info("[{}] === End ===", label);
    }

    /**
     * Reads the installed cores from slots 50-69 of the inventory and applies them to the
     * provided OmniCommandData instance, or to a fresh one if none is given.
     *
     * @param inventory the inventory to read presence of core items from.
     * @param data the OmniCommandData to update in place.
     * @return the updated OmniCommandData instance for chaining.
     */
    public static OmniCommandData readOmniDataFromInventory(Container inventory, OmniCommandData data) {
        // With a null inventory the given data, possibly null, is returned untouched.
        if (inventory == null) return data;

        OmniCommandData opts = (data != null) ? data : new OmniCommandData();
        // reset flags
        for (int i = 0; i < 20; i++) {
            CoreTypes type = CoreTypes.fromId(i);
            opts.setCoreInstalled(type, false);
        }

        for (int slot = 50; // start at 50
             slot < 70 &&   // only allow slots 50-69
             slot < inventory.getContainerSize();
             slot++)
        {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            Item it = stack.getItem();
            // Only CoreItem instances with a non-null type count. Other items in these slots are
            // ignored, and duplicates just set the same flag again.
            if (it instanceof CoreItem) {
                CoreItem core = (CoreItem) it;
                CoreTypes type = core.getCoreType();
                if (type != null) {
                    opts.setCoreInstalled(type, true);
                }
            }
        }

        return opts;
    }

    /**
     * With no container component every target slot is cleared and false is returned. With one,
     * the saved slots are copied in. Target slots past the saved count are cleared, and saved
     * slots past the target size are dropped.
     */
    private static boolean loadContainerContentsFromItem(ItemStack stack, Container target) {
        ItemContainerContents contents = stack.get(net.minecraft.core.component.DataComponents.CONTAINER);
        if (contents == null) {
            // Clear the target container
            for (int i = 0; i < target.getContainerSize(); i++) {
                target.setItem(i, ItemStack.EMPTY);
            }
            return false;
        }

        // Copy items from the saved contents to the target container
        for (int i = 0; i < target.getContainerSize(); i++) {
            // Copies, so the target never shares stack instances with the item's contents.
            target.setItem(i, i < contents.getSlots() ? contents.getStackInSlot(i).copy() : ItemStack.EMPTY);
        }
        return true;
    }

    /**
     * Saves the given {@link OmniCommandData} into the RS virtual item associated
     * with the provided storage UUID.  This follows the same swap/insert behaviour
     * used by {@link #saveVirtualInventory}.
     *
     * @param data          the options to persist
     * @param serverDataStack local item stack of server data
     * @param pl            player whose level is used for obtaining the storage repository
     * @return true if successful; false if the storage lookup failed or the
     *         data could not be written
     */
    public static boolean saveOmniDataToVirtual(OmniCommandData data, ItemStack serverDataStack, Player pl) {
        // Reads the storage reference off the stack and passes it on unchecked, even if it is
        // null.
        return saveOmniDataToVirtual(data,  serverDataStack.get(DataComponents.INSTANCE.getStorageReference()), pl.level());
    }

    public static boolean saveOmniDataToVirtual(OmniCommandData data, ItemStack serverDataStack, Level level) {
        return saveOmniDataToVirtual(data, serverDataStack.get(DataComponents.INSTANCE.getStorageReference()), level);
    }

    public static boolean saveOmniDataToVirtual(OmniCommandData data,
                                                java.util.UUID storageUUID,
                                                Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opt = repo.get(storageUUID);
        if (opt.isEmpty()) return false;

        SerializableStorage storage = opt.get();

        // remove old virtual item
        Optional<ResourceAmount> first =
                storage.getAll().stream().findFirst();
        ItemStack virtualContainer;
        if (first.isEmpty()) {
            LOGGER.debug("[VirtualContainerUtil] Storage empty, creating dirt container");
            virtualContainer = new ItemStack(net.minecraft.world.item.Items.DIRT);
        } else {
            ResourceAmount ra = first.get();
            ItemResource resEntry = (ItemResource) ra.resource();
            virtualContainer = resEntry.toItemStack();
            storage.extract(resEntry, ra.amount(), Action.EXECUTE, PlayerActor.EMPTY);
        }

        // write omni data onto removed virtualContainer
        try {
            virtualContainer.set(com.brarenia.neoforge.DataComponents.INSTANCE.CData(), data);
        } catch (Exception e) {
            if (first.isPresent()) {
                storage.insert(first.get().resource(), first.get().amount(), Action.EXECUTE, PlayerActor.EMPTY);
            }
            return false;
        }

        // insert back into storage
        storage.insert(ItemResource.ofItemStack(virtualContainer), 1L, Action.EXECUTE, PlayerActor.EMPTY);
        repo.markAsChanged();
        return true;
    }

    /**
     * Loads {@link OmniCommandData} from the RS virtual item associated with the
     * provided storage reference.  The saved data (if any) is returned; when none
     * exists a new default instance is returned.
     *
     * @param serverContainer item stack containing the storage UUID
     * @param player          player whose level is used for storage repository access
     * @return either the stored options or a fresh instance
     */
    public static OmniCommandData loadOmniDataFromVirtual(ItemStack serverContainer, Player player) {
        return loadOmniDataFromVirtual(serverContainer.get(DataComponents.INSTANCE.getStorageReference()), player.level());
    }

    public static OmniCommandData loadOmniDataFromVirtual(ItemStack serverContainer, Level level) {
        return loadOmniDataFromVirtual(serverContainer.get(DataComponents.INSTANCE.getStorageReference()), level);
    }
    public static OmniCommandData loadOmniDataFromVirtual(UUID storageUUID,
                                                          Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opt = repo.get(storageUUID);
        // Every miss (unknown storage, empty storage, or an item without the component) falls back
        // to a fresh default instance, never null.
        if (opt.isEmpty()) {
            return new OmniCommandData();
        }

        SerializableStorage storage = opt.get();
        Optional<ResourceAmount> first =
                storage.getAll().stream().findFirst();
        if (first.isEmpty()) return new OmniCommandData();

        ResourceAmount ra = first.get();
        ItemResource res = (ItemResource) ra.resource();
        ItemStack virtualContainer = res.toItemStack();

        // Return what is stored, sanitized
        if (virtualContainer.has(com.brarenia.neoforge.DataComponents.INSTANCE.CData())) {
            OmniCommandData loaded = virtualContainer.get(com.brarenia.neoforge.DataComponents.INSTANCE.CData());
            if(loaded != null) {
                // The loaded data is sanitized before it is returned.
                loaded.sanitize();
                return loaded;
            }
        }

        return new OmniCommandData();
    }


    /**
     * Saves the specified source inventory into the virtual inventory
     * associated with this item.  This container's contents are detached from the external storage.
     * To keep the storage updated, this method must be called to copy its contents back into the virtual item.
     *
     * @param sourceInv the source inventory to read items from.
     * @return true if the virtual inventory was updated; false if the storage was not found or saving is disabled
     */
    public static boolean saveVirtualInventory(Container sourceInv, ItemStack serverContainer, Level level) {
        UUID storageUUID = serverContainer.get( DataComponents.INSTANCE.getStorageReference());
        return saveVirtualInventory(sourceInv, storageUUID, level);
    }

    public static boolean saveVirtualInventory(Container sourceInv, UUID storageUUID, Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opt = repo.get(storageUUID);
        // The disabledSaving check comes after the lookup, so a missing storage and disabled
        // saving both give false.
        if (opt.isEmpty() || disabledSaving) {
            return false;
        }
        SerializableStorage storage = opt.get();
        // remove existing virtual item from storage, if present
        Optional<ResourceAmount> first =
                storage.getAll().stream().findFirst();
        ItemStack virtualContainer;
        // With an empty storage a plain dirt stack becomes the carrier. Its only purpose is to
        // hold the container and data components.
        if (first.isEmpty()) {
            virtualContainer = new ItemStack(net.minecraft.world.item.Items.DIRT);
        } else {
            ResourceAmount ra = first.get();
            ItemResource resEntry = (ItemResource) ra.resource();
            virtualContainer = resEntry.toItemStack();
            storage.extract(resEntry, ra.amount(), Action.EXECUTE, PlayerActor.EMPTY);
        }
        // persist inventory contents into the container item
        saveContainerContentsToItem(virtualContainer, sourceInv);
        // The rewritten stack is inserted as a single unit, whatever amount was extracted above.
        // The loaders read only the first entry, so removing the old entry first keeps a stale
        // copy from being found instead.
        storage.insert(ItemResource.ofItemStack(virtualContainer), 1L, Action.EXECUTE, PlayerActor.EMPTY);
        repo.markAsChanged();
        return true;
    }

    public static OmniItemProxxy proxxyFromVirtualData(Level level, UUID storageUUID, EnergyStorage energyStorage) {
        return proxxyFromVirtualData(level, storageUUID, null, null, energyStorage);
    }

    /**
     * Builds an 80-slot inventory. If the storage is missing or empty, getVirtualInventory's false
     * result is ignored and the proxy gets an empty inventory with default data.
     */
    public static OmniItemProxxy proxxyFromVirtualData(Level level, UUID storageUUID, @Nullable BlockPos pos,@Nullable Direction direction, EnergyStorage energyStorage) {
        OmniUtilityInventory omniInv = new OmniUtilityInventory(
                (container, slot) -> new BrareNiaBlockItem.DiskInventoryListenerImpl(level), 80);
        // Data and inventory are read in separate passes from the same first storage entry.
        OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(storageUUID, level);
        VirtualContainerUtil.getVirtualInventory(omniInv, storageUUID, level);
        return new OmniItemProxxy(omniInv, data, level, storageUUID, pos, direction, energyStorage);
    }
    private static void saveContainerContentsToItem(ItemStack stack, Container container) {
        ItemContainerContents contents = ItemContainerContents.fromItems(containerToList(container));
        stack.set(net.minecraft.core.component.DataComponents.CONTAINER, contents);
    }

    public static boolean saveVirtualInventoryAndOmniData(
            Container sourceInv,
            OmniCommandData data,
            UUID storageUUID,
            Level level
    ) {
        if (storageUUID == null || level == null || disabledSaving) return false;

        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opt = repo.get(storageUUID);
        if (opt.isEmpty()) return false;

        SerializableStorage storage = opt.get();

        // ---- 1. Extract existing virtualContainer ----
        ItemStack virtualContainer;
        // This method assumes the storage holds only the one virtual item and treats its first
        // entry as that item. The remaining entries are drained below so that the rewritten item
        // is the only thing left.
        Optional<ResourceAmount> first = storage.getAll().stream().findFirst();

        if (first.isEmpty()) {
            LOGGER.debug("[VirtualContainerUtil] Storage empty, creating dirt container");
            virtualContainer = new ItemStack(net.minecraft.world.item.Items.DIRT);
        } else {
            ResourceAmount ra = first.get();
            ItemResource resEntry = (ItemResource) ra.resource();

            virtualContainer = resEntry.toItemStack();

            // Remove even if sourceInv is null
            storage.extract(
                    resEntry,
                    ra.amount(),
                    Action.EXECUTE,
                    PlayerActor.EMPTY
            );

            // Remove all leftover resources one at a time
            while (true) {
                Optional<ResourceAmount> loop = storage.getAll().stream().findFirst();
                if (loop.isEmpty()) break;
                storage.extract(
                        loop.get().resource(),
                        1,
                        Action.EXECUTE,
                        PlayerActor.EMPTY
                );
            }
        }

        // ---- 2. Push inventory contents ONLY if provided ----
        if (sourceInv != null) {
            saveContainerContentsToItem(virtualContainer, sourceInv);
        }

        // ---- 3. Push the OmniCommandData ----
        if (data != null) {
            try {
                data.sanitize();
                virtualContainer.set(com.brarenia.neoforge.DataComponents.INSTANCE.CData(), data);

            } catch (Exception e) {
                LOGGER.error("[VirtualContainerUtil] Failed writing OmniCommandData", e);
                storage.insert(ItemResource.ofItemStack(virtualContainer), 1L, Action.EXECUTE, PlayerActor.EMPTY);
                return false;
            }
        }

        // ---- 4. Insert updated virtualContainer back in ----
        storage.insert(
                ItemResource.ofItemStack(virtualContainer),
                1L,
                Action.EXECUTE,
                PlayerActor.EMPTY
        );
        repo.markAsChanged();
        return true;
    }

    /**
     * Keeps one entry per slot, including empty ones, so list index equals slot index when it is
     * stored as container contents.
     */
    public static List<ItemStack> containerToList(Container container) {
        List<ItemStack> list = new ArrayList<>(container.getContainerSize());

        int nonEmpty = 0;
        int empty = 0;

        for (int i = 0; i < container.getContainerSize(); i++) {

            ItemStack original = container.getItem(i);
            // Each stack is copied so the stored contents do not share instances with the live
            // container.
            ItemStack stack = original.copy();

            boolean cleared = false;

            list.add(stack);

            if (stack.isEmpty()) empty++;
            else nonEmpty++;
        }

        return list;
    }
    private static void logExtract(String label, SerializableStorage storage, ResourceKey key, long amount, Action action, long extracted) {
        if (key instanceof ItemResource ir) {
            ItemStack st = ir.toItemStack();
            LOGGER.info("[{}] EXTRACT request={} extracted={} {} action={} (empty? {} air? {})",
                    label,
                    amount,
                    extracted,
                    st.getItem(),
                    action,
                    st.isEmpty(),
                    st.getItem() == net.minecraft.world.item.Items.AIR);
        } else {
            LOGGER.info("[{}] EXTRACT request={} extracted={} NON-ITEM {} action={}", label, amount, extracted, key, action);
        }
    }

}
