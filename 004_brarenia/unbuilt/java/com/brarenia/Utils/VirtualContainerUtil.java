package com.brarenia.Utils;

import com.brarenia.neoforge.CoreItem;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.Items;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.OmniUtilityInventory;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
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

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for interacting with virtual inventories stored in RS storage.
 */
public class VirtualContainerUtil {

    /**
     * When true, saveVirtualInventory returns false before touching storage. saveOmniDataToVirtual
     * does not check this flag.
     */
    public static boolean disabledSaving = false;

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualContainerUtil.class);

    /**
     * Gets a virtual inventory from RS storage.
     *
     * @param targetInv The OmniUtilityInventory to load contents into
     * @param carrier The item carrying the storage reference
     * @param level The level containing the storage
     * @return true if successful
     */
    public static boolean getVirtualInventory(OmniUtilityInventory targetInv,
                                              ItemStack carrier, Level level) {
        // A carrier with no storage reference fails here, before any repository lookup.
        UUID id = carrier.get(DataComponents.INSTANCE.getStorageReference());
        if (id == null) return false;
        return getVirtualInventory(targetInv, id, level);
    }

    /**
     * Gets a virtual inventory from RS by UUID.
     *
     * @param targetInv The OmniUtilityInventory to load contents into
     * @param id The storage UUID
     * @param level The level containing the storage
     * @return true if successful
     */
    public static boolean getVirtualInventory(OmniUtilityInventory targetInv,
                                              UUID id, Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opt = repo.get(id);

        // A missing storage returns false and leaves targetInv untouched.
        if (opt.isEmpty()) {
            return false;
        }

        SerializableStorage storage = opt.get();

        // Only the first stored resource is read. The save methods below keep a single container
        // item in this storage.
        Optional<ResourceAmount> first = storage.getAll().stream().findFirst();
        // An empty storage also returns false without clearing targetInv.
        if (first.isEmpty()) {
            return false;
        }

        // The cast assumes an item storage; any other resource type throws ClassCastException.
        ItemResource res = (ItemResource) first.get().resource();
        ItemStack virtualContainer = res.toItemStack();

        // Load container contents into the OmniUtilityInventory
        return loadContainerContentsFromItem(virtualContainer, targetInv);
    }

    /**
     * Writes core installation flags from OmniCommandData to the inventory slots.
     * This stamps core items into slots 50-69 based on the installed flags.
     *
     * @param inventory The inventory to write cores to (player inventory)
     * @param data The command data containing core installation flags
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
                inventory.getContainerSize(), data.coresInstalled);

        Items items = Items.INSTANCE;

        // For each core type (0-19), check if it's installed and stamp the corresponding item
        for (int coreId = 0; coreId < 20; coreId++) {
            // Every one of the 20 slots is rewritten. A core that is not installed leaves its slot
            // EMPTY, clearing whatever was there before.
            boolean installed = data.isCoreInstalled(CoreTypes.fromId(coreId));
            // Core id n maps to slot 50 + n; for example, id 19 goes to slot 69.
            int slot = 50 + coreId; // slots 50-69

            ItemStack stack = ItemStack.EMPTY;

            if (installed) {
                // Map core id to the corresponding item
                switch (coreId) {
                    // Keep these cases in step with CoreTypes ids. readOmniDataFromInventory
                    // recovers the type from the item's getCoreType, not from the slot.
                    case 0 -> stack = new ItemStack(items.getOmniProvideCore());
                    case 1 -> stack = new ItemStack(items.getOmniPullCore());
                    case 2 -> stack = new ItemStack(items.getOmniCollectCore());
                    case 3 -> stack = new ItemStack(items.getOmniPushCore());
                    case 4 -> stack = new ItemStack(items.getOmniBlacklistCore());
                    case 5 -> stack = new ItemStack(items.getOmniSearchCore());
                    case 6 -> stack = new ItemStack(items.getOmniExternalCore());
                    case 7 -> stack = new ItemStack(items.getOmniCraftCore());
                    case 8 -> stack = new ItemStack(items.getOmniRegulateCore());
                    case 9 -> stack = new ItemStack(items.getOmniLootingCore());
                    case 10 -> stack = new ItemStack(items.getOmniPlayerCore());
                    case 11 -> stack = new ItemStack(items.getLinkCore());
                    case 12 -> stack = new ItemStack(items.getOmniPrecisionCore());
                    case 13 -> stack = new ItemStack(items.getOmniMontitorCore());
                    case 14 -> stack = new ItemStack(items.getOmniInterfacerCore());
                    case 15 -> stack = new ItemStack(items.getInvertedCore());
                    case 16 -> stack = new ItemStack(items.getOmniFurnaceCore());
                    case 17 -> stack = new ItemStack(items.getOmniDiskDriveCore());
                    case 18 -> stack = new ItemStack(items.getOmniRemoteCore());
                    case 19 -> stack = new ItemStack(items.getOmniAutocraftingCore());
                    default -> {
                    }
                }
            }

            // Slots reach 69 at most, so every slot is written. The inventory must therefore have
            // at least 70 slots.
            if (slot < 80) {
                inventory.setItem(slot, stack);
            }
        }

        // The container is marked changed once, after all twenty writes.
        inventory.setChanged();
    }

    /**
     * Reads core installation flags from inventory items in slots 50-69 and writes them into OmniCommandData.
     * Non-matching slots are ignored. Creates a new OmniCommandData if one is not provided.
     */
    public static OmniCommandData readOmniDataFromInventory(Container inventory, OmniCommandData data) {
        // A null inventory returns the given data unchanged, and that data may itself be null.
        if (inventory == null) return data;
        if (data == null) data = new OmniCommandData();

        // Default all to false
        for (int i = 0; i < 20; i++) {
            // All flags are cleared first, so a core taken out of its slot reads as not installed.
            data.setCoreInstalled(CoreTypes.fromId(i), false);
        }

        // Inspect slots 50..69
        for (int slot = 50; slot < 70 && slot < inventory.getContainerSize(); slot++) {
            // The loop stops at the container size, so a short inventory leaves the flags of
            // unreachable slots false.
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;

            Item item = stack.getItem();
            // Items in these slots that are not CoreItems are ignored.
            if (item instanceof CoreItem coreItem) {
                // The type comes from the item, not from the slot index. A core in any of slots
                // 50-69 sets its own flag, and a duplicate just sets it again.
                CoreTypes type = coreItem.getCoreType();
                if (type != null) {
                    data.setCoreInstalled(type, true);
                }
            }
        }

        return data;
    }

    /**
     * Loads container contents from an ItemStack's vanilla ItemContainerContents into a Container.
     *
     * @param stack The ItemStack to load from
     * @param target The Container to load into
     * @return true if successful
     */
    private static boolean loadContainerContentsFromItem(ItemStack stack,
                                                        Container target) {
        // This reads the vanilla CONTAINER component, not the Refined Storage storage reference.
        ItemContainerContents contents = stack.get(net.minecraft.core.component.DataComponents.CONTAINER);
        if (contents == null) {
            // No container data
            // EMPTY containers - fill with empty items
            for (int i = 0; i < target.getContainerSize(); i++) {
                // With no container data the target is fully cleared, yet the call still reports
                // false.
                target.setItem(i, ItemStack.EMPTY);
            }

            return false;
        }

        // Load items from container into the target
        for (int i = 0; i < target.getContainerSize(); i++) {
            // Copies are stored, so the target never shares stacks with the component. Target
            // slots past contents.getSlots() are cleared.
            target.setItem(i, i < contents.getSlots() ? contents.getStackInSlot(i).copy() : ItemStack.EMPTY);
        }

        return true;
    }

    /**
     * Saves OmniCommandData to the bound virtual inventory.
     *
     * @return true if successful
     */
    public static boolean saveOmniDataToVirtual(OmniCommandData data, ItemStack id, Player player) {
        return saveOmniDataToVirtual(data,id.get(DataComponents.INSTANCE.getStorageReference()),player.level());
    }

    public static boolean saveOmniDataToVirtual(OmniCommandData data, ItemStack id, Level level) {
        return saveOmniDataToVirtual(data,id.get(DataComponents.INSTANCE.getStorageReference()),level);
    }

    public static boolean saveOmniDataToVirtual(OmniCommandData data, UUID id, Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE
                .getStorageRepository(level);
        Optional<SerializableStorage> opt = repo.get(id);

        if (opt.isEmpty()) {
            return false;
        }

        SerializableStorage storage = opt.get();

        // Only the first entry is rewritten; any other entries stay in storage.
        Optional<ResourceAmount> first = storage.getAll().stream().findFirst();
        ItemStack virtualContainer;

        if (first.isEmpty()) {
            // An empty storage gets a new dirt stack as its container, so the data is still
            // persisted.
            LOGGER.debug("[VirtualContainerUtil] Storage empty, creating dirt container");
            // Create dirt as fallback
            virtualContainer = new ItemStack(net.minecraft.world.item.Items.DIRT);
        } else {
            // The whole stored amount is extracted and then one stack is reinserted, so a stored
            // count of 3 becomes 1.
            ItemResource res = (ItemResource) first.get().resource();
            virtualContainer = res.toItemStack();
            // Temporarily extract
            storage.extract(res, first.get().amount(), Action.EXECUTE, PlayerActor.EMPTY);
        }

        // Save the OmniCommandData to the virtual container
        try{

            // The data is kept as a component on the container item. Any exception here makes the
            // method return false.
            virtualContainer.set(com.brarenia.neoforge.DataComponents.INSTANCE.CData(), data);
        }
        catch (Exception e){
            if (first.isPresent()) {
                storage.insert(first.get().resource(), first.get().amount(), Action.EXECUTE, PlayerActor.EMPTY);
            }
            return false;
        }

        // One item is reinserted, carrying the updated components.
        storage.insert(ItemResource.ofItemStack(virtualContainer), 1, Action.EXECUTE, PlayerActor.EMPTY);
        // This flags the repository so the change is written with the saved data.
        repo.markAsChanged();
        return true;
    }

    /**
     * Loads OmniCommandData from the bound virtual inventory.
     * Returns empty OmniCommandData if not found.
     */
    public static OmniCommandData loadOmniDataFromVirtual(ItemStack stack, Player player) {
        return loadOmniDataFromVirtual(stack.get(DataComponents.INSTANCE.getStorageReference()), player.level());
    }

    public static OmniCommandData loadOmniDataFromVirtual(ItemStack stack, Level level) {
        return loadOmniDataFromVirtual(stack.get(DataComponents.INSTANCE.getStorageReference()),level);
    }

    /**
     * A missing storage, an empty storage or an absent component each yield a fresh
     * OmniCommandData, never null.
     */
    public static OmniCommandData loadOmniDataFromVirtual(UUID id, Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE
                .getStorageRepository(level);

        Optional<SerializableStorage> opt = repo.get(id);

        if (opt.isEmpty()) {
            return new OmniCommandData();
        }

        SerializableStorage storage = opt.get();

        Optional<ResourceAmount> first = storage.getAll().stream().findFirst();
        if (first.isEmpty()) {
            return new OmniCommandData();
        }

        ItemResource res = (ItemResource) first.get().resource();
        // This is read-only: the stack is rebuilt from the resource and the storage is not
        // modified.
        ItemStack virtualContainer = res.toItemStack();

        // Load OmniCommandData from the virtual container
        if (virtualContainer.has(com.brarenia.neoforge.DataComponents.INSTANCE.CData())) {

            OmniCommandData loaded = virtualContainer.get(com.brarenia.neoforge.DataComponents.INSTANCE.CData());
            if (loaded != null) {
                return loaded;
            }
        }

        return new OmniCommandData();
    }

    /**
     * Saves a Container back to the virtual container.
     *
     * @param sourceInv The Container to save
     * @param stack The item carrying the storage reference
     * @param level The level containing the storage
     * @return true if successful
     */
    public static boolean saveVirtualInventory(Container sourceInv,
                                               ItemStack stack, Level level) {
        UUID id = stack.get(DataComponents.INSTANCE.getStorageReference());
        return saveVirtualInventory(sourceInv, id, level);
    }

    /**
     * Saves a Container back to the virtual container by UUID.
     */
    public static boolean saveVirtualInventory(Container sourceInv,
                                               UUID id, Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE
                .getStorageRepository(level);

        Optional<SerializableStorage> opt = repo.get(id);

        // When saving is disabled, this returns false after the lookup but before any extract or
        // insert.
        if (opt.isEmpty() || disabledSaving) {
            return false;
        }

        SerializableStorage storage = opt.get();

        // As in saveOmniDataToVirtual, only the first entry is used, and an empty storage falls
        // back to a dirt stack.
        Optional<ResourceAmount> first = storage.getAll().stream().findFirst();
        ItemStack virtualContainer;

        if (first.isEmpty()) {
            // Create dirt as fallback
            virtualContainer = new ItemStack(net.minecraft.world.item.Items.DIRT);
        } else {
            // The full amount is extracted and a single stack is reinserted below.
            ItemResource res = (ItemResource) first.get().resource();
            virtualContainer = res.toItemStack();
            // Temporarily extract
            storage.extract(res, first.get().amount(), Action.EXECUTE, PlayerActor.EMPTY);
        }

        // This replaces the whole CONTAINER component with the filtered source contents.
        saveContainerContentsToItem(virtualContainer, sourceInv);

        // Put the updated container back into storage
        storage.insert(ItemResource.ofItemStack(virtualContainer), 1, Action.EXECUTE, PlayerActor.EMPTY);
        // This flags the repository so the change is written with the saved data.
        repo.markAsChanged();

        return true;
    }

    /**
     * Saves Container contents back to a container ItemStack.
     */
    private static void saveContainerContentsToItem(ItemStack stack, Container container) {

       ItemContainerContents containerContents =  ItemContainerContents.fromItems(containerToList(container));
        stack.set(net.minecraft.core.component.DataComponents.CONTAINER,containerContents);
    }

    /**
     * Returns one copy per slot, in order, so slot indexes survive a save and load round trip.
     */
    private static List<ItemStack> containerToList(Container container) {
        List<ItemStack> list = new ArrayList<>(container.getContainerSize());
        int countNonEmpty = 0;
        int countEmpty = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack original = container.getItem(i);
            ItemStack stack = original.copy();
            boolean cleared = false;
            // Remove core items from persisted slots (> 20)
            if (i > 20 && stack.getItem() instanceof CoreItem) {
                stack = ItemStack.EMPTY;
                cleared = true;
            }
            list.add(stack);
            if (stack.isEmpty()) countEmpty++; else countNonEmpty++;
        }
        return list;
    }
}
