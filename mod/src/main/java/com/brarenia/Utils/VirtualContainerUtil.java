package com.brarenia.Utils;

import com.brarenia.StorageProxy.UtilityContainer;
import com.brarenia.neoforge.CoreItem;
import com.brarenia.neoforge.CoreTypes;
import com.brarenia.neoforge.OmniCommandData;
import com.brarenia.neoforge.BrareNiaBlockItem;
import com.brarenia.neoforge.OmniStorageProxy;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps per-storage data on one carrier item, a dirt stack inside a RefinedStorage storage. Every
 * reader takes the first resource of the storage, so the storage is expected to hold just that one
 * item.
 */
public class VirtualContainerUtil {


    /**
     * Verify and fix a virtual container (the dirt item) inside a RefinedStorage repository.
     * Ensures the item has proper CUSTOM_DATA and no legacy CData fields.
     * If no container exists, inserts a fallback Dirt item.
     */
    public static void verifyRepository(Level level, UUID id) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opt = repo.get(id);

        if (opt.isEmpty()) {
            LOGGER.info("verify is empty!");
            return;
        }

        SerializableStorage storage = opt.get();
        // The first resource is taken as the carrier item. Any other resources in the storage are
        // ignored.
        Optional<ResourceAmount> first = storage.getAll().stream().findFirst();

        //
        // Ensures that there is a virtual container, if not,
        // adds one.
        //
        if (first.isEmpty()) {
            ItemStack fallback = new ItemStack(Items.DIRT);
            storage.insert(ItemResource.ofItemStack(fallback), 1, Action.EXECUTE, Actor.EMPTY);
            first = storage.getAll().stream().findFirst();
        }

        if (first.isEmpty()) {
            LOGGER.error("[verifyRepository] Failed to insert fallback dirt");
            return;
        }

        if (!(first.get().resource() instanceof ItemResource ires)) {
            LOGGER.warn("[verifyRepository] First resource is not ItemResource");
            return;
        }

        // Works on a copy, so the stack read from the resource is not changed while the repaired
        // version is built.
        ItemStack virtualContainer = ires.toItemStack().copy();

        //
        // Only repairs the container if it has no CUSTOM_DATA yet
        //
        if(virtualContainer.has(DataComponents.CUSTOM_DATA)) {return;}


        // 80 slots is large enough for migrateOldData, which slices slots up to 41. A smaller
        // container would make spliceContainer throw.
        SimpleContainer temp = new SimpleContainer(80);

        // If the carrier has no CONTAINER component, the temp container is left empty, and
        // migration then writes empty disk and utility inventories.
        loadContainerContentsFromItem(virtualContainer, temp);

        OmniCommandData oldData = virtualContainer.get(com.brarenia.neoforge.DataComponents.INSTANCE.CData());
        CustomData finalData;

        if (oldData != null) {
            LOGGER.info("[verifyRepository] Migrating legacy CData");
            finalData = VirtualContainerUtil.migrateOldData(level, temp, oldData);
        } else {
            LOGGER.info("[verifyRepository] Creating blank virtual data");
            finalData = VirtualContainerUtil.createBlankVirtualData(level);
        }

        // After these three steps the carrier keeps only CUSTOM_DATA. CONTAINER and CData are
        // dropped because their content now lives in the compound.
        virtualContainer.set(DataComponents.CUSTOM_DATA, finalData);
        virtualContainer.remove(DataComponents.CONTAINER);
        virtualContainer.remove(com.brarenia.neoforge.DataComponents.INSTANCE.CData());

        // The repaired stack has different components, so it is a different resource. The old one
        // is extracted first so the storage does not end up holding both.
        storage.extract(ires, 1, Action.EXECUTE, Actor.EMPTY);
        storage.insert(ItemResource.ofItemStack(virtualContainer), 1, Action.EXECUTE, Actor.EMPTY);

        LOGGER.info("[verifyRepository] Virtual container verified");
    }




    /**
     * Creates a default, empty CustomData payload for a virtual disk.
     */
    private static CustomData createBlankVirtualData(Level level) {
        CompoundTag tag = new CompoundTag();

        var provider = level.registryAccess();
        tag.put("disks", ContainerUtil.write(new SimpleContainer(8), provider));
        tag.put("crafting", ContainerUtil.write(new SimpleContainer(9), provider));
        tag.put("utility", ContainerUtil.write(new SimpleContainer(21), provider));
        tag.put("cmdData", new OmniCommandData().toNbt(provider));

        return CustomData.of(tag);
    }

    /**
     * Core id i is written to slot 50 + i, so ids 0 to 19 fill slots 50 to 69.
     * readOmniDataFromInventory reads the same region back.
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

        com.brarenia.neoforge.Items items = com.brarenia.neoforge.Items.INSTANCE;

        // Ids are 0 to 19. The switch below must follow the same id order as CoreTypes and
        // fillCoresFromData.
        for (int i = 0; i < 20; i++) {
            boolean installed = data.isCoreInstalled(CoreTypes.fromId(i));
            int slotIndex = 50 + i;

            // A core that is not installed writes EMPTY, so any stale item in its slot is cleared.
            ItemStack stack = ItemStack.EMPTY;
            if (installed) {
                // switch by core ID
                switch (i) {
                    case 0: stack = new ItemStack(items.getOmniProvideCore()); break;
                    case 1: stack = new ItemStack(items.getOmniPullCore()); break;
                    case 2: stack = new ItemStack(items.getOmniCollectCore()); break;
                    case 3: stack = new ItemStack(items.getOmniPushCore()); break;
                    case 4: stack = new ItemStack(items.getOmniBlacklistCore()); break;
                    case 5: stack = new ItemStack(items.getOmniSearchCore()); break;
                    case 6: stack = new ItemStack(items.getOmniExternalCore()); break;
                    case 7: stack = new ItemStack(items.getOmniCraftCore()); break;
                    case 8: stack = new ItemStack(items.getOmniRegulateCore()); break;
                    case 9: stack = new ItemStack(items.getOmniLootingCore()); break;
                    case 10: stack = new ItemStack(items.getOmniPlayerCore()); break;
                    case 11: stack = new ItemStack(items.getLinkCore()); break;
                    case 12: stack = new ItemStack(items.getOmniPrecisionCore()); break;
                    case 13: stack = new ItemStack(items.getOmniMontitorCore()); break;
                    case 14: stack = new ItemStack(items.getOmniInterfacerCore()); break;
                    case 15: stack = new ItemStack(items.getInvertedCore()); break;
                    case 16: stack = new ItemStack(items.getOmniFurnaceCore()); break;
                    case 17: stack = new ItemStack(items.getOmniDiskDriveCore()); break;
                    case 18: stack = new ItemStack(items.getOmniRemoteCore()); break;
                    case 19: stack = new ItemStack(items.getOmniAutocraftingCore()); break;
                }
            }
            // With i below 20 the index is at most 69, so this check always passes.
            if (slotIndex < 80) {
                inventory.setItem(slotIndex, stack);
            }
        }

        inventory.setChanged();
    }


    public static void debugContainer(String label, Container container) {
        if (container == null) {
            LOGGER.info("[{}] Container = null", label);
            return;
        }

        LOGGER.info("[{}] === Dumping {} slots ===", label, container.getContainerSize());
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                LOGGER.info("[{}] Slot {}: {} x {}", label, i, stack.getCount(), stack.getItem().toString());
            }
        }
        LOGGER.info("[{}] === End ===", label);
    }


    /**
     * Mutates and returns the given data. When data is null, a new instance is created. When
     * inventory is null, data is returned unchanged, and that can be null.
     */
    public static OmniCommandData readOmniDataFromInventory(Container inventory, OmniCommandData data) {
        if (inventory == null) return data;
        if (data == null) data = new OmniCommandData();

        // Clear all previous flags before reading
        for (int i = 0; i < 20; i++) {
            // All flags are reset first, so a core taken out of its slot reads as not installed.
            data.setCoreInstalled(CoreTypes.fromId(i), false);
        }

        // Core inventory region (50-69)
        for (int i = 50; i < 70 && i < inventory.getContainerSize(); i++) {
            // Only CoreItem stacks set a flag. Any other item in slots 50 to 69 is ignored.
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                Item item = stack.getItem();
                if (item instanceof CoreItem coreItem) {
                    var core = coreItem.getCoreType();
                    if(core != null) {
                        data.setCoreInstalled(core, true);
                    }
                }

            }
        }

        return data;
    }


    /**
     * Rebuilds CUSTOM_DATA from a legacy flat layout. The crafting grid is always written empty,
     * because the legacy layout is not read for it.
     */
    public static CustomData migrateOldData(Level level, Container container, OmniCommandData data) {
        SimpleContainer craftingGrid = new SimpleContainer(9);
        // READ CACHED INFO FROM THE COMMAND AND CONTAINER
        if(data == null)  data = new OmniCommandData();

        // SLICE THE CONTAINER PROPERLY

        SimpleContainer disks = spliceContainer(container, 0, 8);
        // The end index is exclusive. 0 to 8 gives 8 disk slots and 20 to 41 gives 21 utility
        // slots, matching createBlankVirtualData. The container must have at least 41 slots.
        SimpleContainer utility = spliceContainer(container, 20, 41);

        CompoundTag tag = new CompoundTag();

        // SAVE ALL DATA INTO COMPOUND

        return saveToCompound(level, tag, disks, craftingGrid, utility, data);
    }



    /**
     * Replaces the whole storage content with one new carrier. The stored data becomes exactly
     * what is passed in, including the crafting grid.
     */
    public static void saveAll(Level level, UUID id, Container disks, Container craftingGrid, UtilityContainer utility, OmniCommandData cached) {
        if (level == null || id == null) {
            LOGGER.error("[saveAll] Level or UUID is null");
            return;
        }

        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> storageOpt = repo.get(id);

        if (storageOpt.isEmpty()) {
            LOGGER.error("[saveAll] No storage for {}", id);
            return;
        }

        SerializableStorage storage = storageOpt.get();

        // Clear whatever is currently in RS virtual storage
        for (ResourceAmount ra : storage.getAll()) {
            // Everything is extracted so that the single insert below leaves the new carrier as
            // the only, and so the first, resource.
            storage.extract(ra.resource(), ra.amount(), Action.EXECUTE, Actor.EMPTY);
        }

        // Build compound with all data
        CompoundTag tag = new CompoundTag();
        CustomData finalData = VirtualContainerUtil.saveToCompound(level, tag, disks, craftingGrid, utility, cached);

        // Insert base item (dirt)
        ItemStack base = new ItemStack(Items.DIRT);
        base.set(DataComponents.CUSTOM_DATA, finalData);
        base.remove(DataComponents.CONTAINER);
        base.remove(com.brarenia.neoforge.DataComponents.INSTANCE.CData());

        storage.insert(ItemResource.ofItemStack(base), 1, Action.EXECUTE, Actor.EMPTY);
        repo.markAsChanged();

        LOGGER.debug("[saveAll] Saved virtual storage {}", id);
    }


    /**
     * Saves all container contents and command data into a compound tag.
     */
    public static CustomData saveToCompound(Level level, CompoundTag tag,
                                                   Container disks, Container craftingGrid,
                                                   Container utility, OmniCommandData cmdData) {
        // Keys are shared with loadFromCompound, loadFromUuid and loadCraftingGridFromVirtual.
        // Renaming one here breaks those readers.
        var provider = level.registryAccess();

        tag.put("disks", ContainerUtil.write(disks, provider));
        tag.put("crafting", ContainerUtil.write(craftingGrid, provider));
        tag.put("utility", ContainerUtil.write(utility, provider));
        tag.put("cmdData", cmdData.toNbt(provider));

        return CustomData.of(tag);
    }


    /**
     * Loads a virtual disk item from a RefinedStorage repository by UUID.
     * Reads CUSTOM_DATA from the item and populates containers and OmniCommandData.
     *
     * @param level world context
     * @param id UUID of the virtual disk
     * @param disks container to load disks into
     * @param utility container to load utility slots into
     * @return fully populated OmniCommandData
     */
    public static OmniCommandData loadFromUuid(Level level, UUID id,
                                                      Container disks,
                                                      Container utility) {
        // On the server this can insert or repair the carrier as a side effect. On the client it
        // returns blank data without touching the repository.
        CustomData customData = getDataFromRepository(id, level);

        CompoundTag tag = customData != null ? customData.copyTag() : new CompoundTag();

        var provider = level.registryAccess();

        // The crafting grid is not loaded here. Use loadCraftingGridFromVirtual for that.
        if (tag.contains("disks", Tag.TAG_COMPOUND)) {
            ContainerUtil.read(tag.getCompound("disks"), disks, provider);
        }
        if (tag.contains("utility", Tag.TAG_COMPOUND)) {
            ContainerUtil.read(tag.getCompound("utility"), utility, provider);
        }

        if (tag.contains("cmdData", Tag.TAG_COMPOUND)) {
            OmniCommandData data = OmniCommandData.fromNbt(tag.getCompound("cmdData"), provider);
            return data;
        }


        return new OmniCommandData();
    }

    // Loads a compound tag into containers and OmniCommandData.
    public static OmniCommandData loadFromCompound(Level level, CompoundTag tag,
                                                          @Nullable Container outDisks,
                                                          @Nullable Container outCraftingGrid,
                                                          @Nullable Container outUtility,
                                                          @Nullable Container outCores) {
        var provider = level.registryAccess();

        // A null output container or a missing key leaves that part unread, and no error is
        // raised.
        if (outDisks != null && tag.contains("disks", Tag.TAG_COMPOUND)) {
            CompoundTag diskTag = tag.getCompound("disks");
            ContainerUtil.read(diskTag, outDisks, provider);
        }

        if (outCraftingGrid != null && tag.contains("crafting", Tag.TAG_COMPOUND)) {
            CompoundTag craftingTag = tag.getCompound("crafting");
            ContainerUtil.read(craftingTag, outCraftingGrid, provider);
        }

        if (outUtility != null && tag.contains("utility", Tag.TAG_COMPOUND)) {
            CompoundTag utilityTag = tag.getCompound("utility");
            ContainerUtil.read(utilityTag, outUtility, provider);
        }

        if (tag.contains("cmdData", Tag.TAG_COMPOUND)) {
            CompoundTag cmdTag = tag.getCompound("cmdData");
            OmniCommandData cmd = OmniCommandData.fromNbt(cmdTag, provider);

            // Sync cores into outCores
            if (outCores != null) {
                // Cores are only filled when cmdData is present. Otherwise outCores is left
                // untouched.
                VirtualContainerUtil.fillCoresFromData(cmd, outCores);
            }

            return cmd;
        }
        return new OmniCommandData();
    }



    /**
     * The end index is exclusive. Stacks are copied, so later changes to the slice do not affect
     * the source. Throws when the range is empty, out of bounds or the source is null.
     */
    public static SimpleContainer spliceContainer(Container source, int start, int end) {
        if (source == null) {
            throw new IllegalArgumentException("Source container is null");
        }

        int size = source.getContainerSize();

        if (start < 0 || end > size || start >= end) {
            throw new IllegalArgumentException(
                    "Invalid slice range: " + start + " -> " + end + " (size=" + size + ")"
            );
        }

        // Example: start 20 and end 41 give a slice of 21 slots, taken from source slots 20 to 40.
        int newSize = end - start;
        SimpleContainer result = new SimpleContainer(newSize);

        for (int i = 0; i < newSize; i++) {
            ItemStack original = source.getItem(start + i);
            if (!original.isEmpty()) {
                result.setItem(i, original.copy()); // keep the stack contents
            }
        }

        return result;
    }


    /**
     * The proxy holds no crafting grid, so the grid currently stored is read first and passed back
     * to saveAll, which wipes the storage. If that read fails, the grid is saved empty.
     */
    static public void SaveProxxyInfo(UUID id, Level level) {
        OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
        if(proxy != null) {
            Container container = new SimpleContainer(9);
            VirtualContainerUtil.loadCraftingGridFromVirtual(id, level, container);
            VirtualContainerUtil.saveAll(level, id, proxy.getDiskInventory(), container, proxy.utilityContainer, proxy.getCachedData());
        }
    }





    public static boolean loadCraftingGridFromVirtual(UUID id, Level level, Container outCraftingGrid){
        if (id == null || level == null || outCraftingGrid == null) {return false; }

        // Must be 9 to match the 9-slot "crafting" compound written by saveToCompound.
        if (outCraftingGrid.getContainerSize() != 9) { throw new IllegalArgumentException("Crafting container must be size 9"); }

        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> storeOpt = repo.get(id);
        // Every false return leaves outCraftingGrid untouched.
        if (storeOpt.isEmpty()) { return false;  }

        SerializableStorage storage = storeOpt.get();
        Optional<ResourceAmount> first = storage.getAll().stream().findFirst();
        if (first.isEmpty()) return false;

        if (!(first.get().resource() instanceof ItemResource ires)) { return false; }

        ItemStack holder = ires.toItemStack();
        CustomData contianerData = holder.get(DataComponents.CUSTOM_DATA);

        if(contianerData == null) { return false; }

        // ACTUALLY LOAD THE GRID
        CompoundTag fullTag = contianerData.copyTag();
        if (!fullTag.contains("crafting", Tag.TAG_COMPOUND)) {
            return false;
        }

        CompoundTag craftingTag = fullTag.getCompound("crafting");
        ContainerUtil.read(craftingTag, outCraftingGrid, level.registryAccess());
        outCraftingGrid.setChanged(); // mark the grid as changed
        return true;
    }

    /**
     * Synchronizes the internal core inventory with installed flags from OmniCommandData.
     */
    public static void fillCoresFromData(OmniCommandData data, Container cores) {
        // Cleared first, so slots past id 19 and cores that are not installed end up empty. Core
        // id i goes to slot i.
        cores.clearContent();

        com.brarenia.neoforge.Items items = com.brarenia.neoforge.Items.INSTANCE;

        for (int i = 0; i < 20; i++) {
            boolean installed = data.isCoreInstalled(CoreTypes.fromId(i));
            ItemStack stack = ItemStack.EMPTY;

            if (installed) {
                switch (i) {
                    case 0: stack = new ItemStack(items.getOmniProvideCore()); break;
                    case 1: stack = new ItemStack(items.getOmniPullCore()); break;
                    case 2: stack = new ItemStack(items.getOmniCollectCore()); break;
                    case 3: stack = new ItemStack(items.getOmniPushCore()); break;
                    case 4: stack = new ItemStack(items.getOmniBlacklistCore()); break;
                    case 5: stack = new ItemStack(items.getOmniSearchCore()); break;
                    case 6: stack = new ItemStack(items.getOmniExternalCore()); break;
                    case 7: stack = new ItemStack(items.getOmniCraftCore()); break;
                    case 8: stack = new ItemStack(items.getOmniRegulateCore()); break;
                    case 9: stack = new ItemStack(items.getOmniLootingCore()); break;
                    case 10: stack = new ItemStack(items.getOmniPlayerCore()); break;
                    case 11: stack = new ItemStack(items.getLinkCore()); break;
                    case 12: stack = new ItemStack(items.getOmniPrecisionCore()); break;
                    case 13: stack = new ItemStack(items.getOmniMontitorCore()); break;
                    case 14: stack = new ItemStack(items.getOmniInterfacerCore()); break;
                    case 15: stack = new ItemStack(items.getInvertedCore()); break;
                    case 16: stack = new ItemStack(items.getOmniFurnaceCore()); break;
                    case 17: stack = new ItemStack(items.getOmniDiskDriveCore()); break;
                    case 18: stack = new ItemStack(items.getOmniRemoteCore()); break;
                    case 19: stack = new ItemStack(items.getOmniAutocraftingCore()); break;
                    default: break;
                }
            }
            cores.setItem(i, stack);
        }
    }

    /**
     * Any non-empty stack in slot i counts as core i installed, whatever the item is. cores needs
     * at least 20 slots.
     */
    public static OmniCommandData writeCoresToData(Container cores, OmniCommandData data) {
        for (int i = 0; i < 20; i++) {
            ItemStack stack = cores.getItem(i);
            boolean installed = !stack.isEmpty(); // any item implies installed
            data.coresInstalled[i] = installed;
        }
        return data;
    }



    /**
     * Loads a stored container from the item's CONTAINER data component into the given {@link Container}.
     * If no container data exists, the target container is cleared.
     * <p>
     * Each loaded slot is set directly into the container - no merging is performed.
     *
     * @param holder The item stack that potentially holds container data.
     * @param target The container to populate with item contents.
     * @return {@code true} if the item had container data, {@code false} otherwise.
     */
    private static boolean loadContainerContentsFromItem(ItemStack holder, Container target) {
        // When contents are present, only the first getSlots() target slots are overwritten. Later
        // target slots keep their items.
        ItemContainerContents contents = holder.get(DataComponents.CONTAINER);
        if (contents == null){
            // Clear the container if no contents exist

            for (int i = 0; i < target.getContainerSize(); i++) {
                target.setItem(i, ItemStack.EMPTY);
            }

            return false;
        }

        for (int i = 0; i < contents.getSlots() && i < target.getContainerSize(); i++) {
            target.setItem(i, contents.getStackInSlot(i).copy());
        }
        return true; // Successfully loaded

    }

    /**
     * Updates the internal OmniCommandData of the virtual inventory associated with the given ItemStack.
     * Replaces any existing OmniCommandData if present, or adds it if missing.
     *
     * @param newData    The OmniCommandData to store
     * @param instance  The ItemStack containing the StorageReference UUID
     * @param player Player context
     */
    public static boolean saveOmniDataToVirtual(OmniCommandData newData, ItemStack instance, Player player){
         // Reads the storage reference component from the stack. The UUID overload then looks it
         // up in the repository.
         return saveOmniDataToVirtual(newData,
                 instance.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()),
                 player.level());
    }

    /**
     * Updates the internal OmniCommandData of the virtual inventory associated with the given ItemStack.
     *
     * @param newData    The OmniCommandData to store
     * @param instance   The ItemStack containing the StorageReference UUID
     * @param level      The Level context
     */
    public static boolean saveOmniDataToVirtual(OmniCommandData newData, ItemStack instance, Level level) {
        return saveOmniDataToVirtual(newData, instance.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), level);
    }


    /**
     * Updates the virtual container's OmniCommandData associated with the given UUID.
     * - If the storage is missing or the data can't be set, returns false.
     *
     * @param newData The OmniCommandData to store
     * @param id      The UUID reference for the virtual container
     * @param level   The level context
     */
    public static boolean saveOmniDataToVirtual(OmniCommandData newData, UUID id, Level level) {

        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opStorage = repo.get(id);

        if (opStorage.isEmpty()) {
            return false;
        }

        // The first resource is assumed to be an ItemResource. The cast below throws for any other
        // resource type.
        SerializableStorage serial = opStorage.get();
        Optional<ResourceAmount> maybeRA = serial.getAll().stream().findFirst();

        ItemStack holder;

        if (maybeRA.isEmpty()) {
            // If storage is empty, create a new dirt item container directly
            LOGGER.debug("[VirtualContainerUtil] Storage empty, creating dirt container");
            holder = new ItemStack(Items.DIRT);
        } else {
            // If there is already a container, reuse it :)
            ItemResource ires = (ItemResource) maybeRA.get().resource();
            ItemStack foundHolder = ires.toItemStack();
            holder = foundHolder;

            // Extract from storage so we can re-insert later with updated data
            serial.extract(ires, maybeRA.get().amount(), Action.EXECUTE, PlayerActor.EMPTY);
        }

        try {
            // This writes the CData component, not CUSTOM_DATA. loadOmniDataFromVirtual reads this
            // component, while the CUSTOM_DATA readers read "cmdData".
            holder.set(com.brarenia.neoforge.DataComponents.INSTANCE.CData(), newData);
        } catch (Exception e) {
           // A carrier that was found has already been extracted, so it goes back before returning.
           if (maybeRA.isPresent()) {
               serial.insert(maybeRA.get().resource(), maybeRA.get().amount(), Action.EXECUTE, PlayerActor.EMPTY);
           }
           return false;
        }

        // Reinsert updated item stack
        Action exec = Action.EXECUTE;
        serial.insert(ItemResource.ofItemStack(holder), 1, exec, PlayerActor.EMPTY);
        repo.markAsChanged();
        return true;
    }

    /**
     * Loads the OmniCommandData from the virtual container associated with the given holder ItemStack.
     *
     * @param holder The ItemStack containing the StorageReference UUID
     * @param player Player context
     */
    public static OmniCommandData loadOmniDataFromVirtual(ItemStack holder, Player player){
        return loadOmniDataFromVirtual(holder.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), player.level());
    }

    /**
     * Loads the OmniCommandData from the virtual container associated with the given holder ItemStack.
     *
     * @param holder The ItemStack containing the StorageReference UUID
     * @param level  The level context
     */
    public static OmniCommandData loadOmniDataFromVirtual(ItemStack holder, Level level) {
        return loadOmniDataFromVirtual(holder.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), level);
    }

    /**
     * Loads the virtual container's OmniCommandData associated with the given UUID.
     * - Returns empty OmniCommandData if the target item has not been stored before.
     *
     * @param id     The UUID reference for the virtual container
     * @param level  The level context
     * @return OmniCommandData contained in the container
     */
    public static OmniCommandData loadOmniDataFromVirtual(UUID id, Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opStorage = repo.get(id);

        if (opStorage.isEmpty()) {
           return new OmniCommandData();
        }

        SerializableStorage serial = opStorage.get();
        Optional<ResourceAmount> maybeRA = serial.getAll().stream().findFirst();

        if (maybeRA.isEmpty()) {
            return new OmniCommandData();
        } else {

            // The first resource is assumed to be an ItemResource. Any other type makes the cast
            // throw.
            ItemResource ires = (ItemResource) maybeRA.get().resource();


            ItemStack holder = ires.toItemStack();

            // Only the CData component is consulted. A carrier that only has CUSTOM_DATA yields
            // empty data here.
            if(holder.has(com.brarenia.neoforge.DataComponents.INSTANCE.CData())) {
                OmniCommandData cData = holder.get(com.brarenia.neoforge.DataComponents.INSTANCE.CData());

                return cData != null ? cData : new OmniCommandData();
            }

            return new OmniCommandData();

        }
    }




    public static boolean saveVirtualInventory(Container sourceInv, ItemStack instance, Level level) {
        UUID id = instance.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());

        return saveVirtualInventory(sourceInv, id, level);

    }

    /**
     * Set to true to make saveVirtualInventory return false without touching storage. It is
     * checked only after the storage lookup.
     */
    public static boolean disabledSaving = false;

    public static boolean saveVirtualInventory(Container sourceInv, UUID id, Level level) {
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opStorage = repo.get(id);

        if (opStorage.isEmpty()) {
            return false;
        }

        // The missing-storage check above comes first, so both cases return false.
        if(disabledSaving) return false;

        SerializableStorage serial = opStorage.get();
        Optional<ResourceAmount> maybeRA = serial.getAll().stream().findFirst();

        ItemStack holder;

        if (maybeRA.isEmpty()) {
            // If storage is empty, create a new dirt item container directly
            holder = new ItemStack(Items.DIRT);
        } else {
            // If there is already a container, reuse it :)
            ItemResource ires = (ItemResource) maybeRA.get().resource();
            ItemStack foundHolder = ires.toItemStack();
            holder = foundHolder;

            // Extract from storage so we can re-insert later with updated data
            serial.extract(ires, maybeRA.get().amount(), Action.EXECUTE, PlayerActor.EMPTY);
        }

        // Copy items into modern container
        saveContainerContentsToItem(holder, sourceInv);

        // Handle leftover custom data (safety against old data)
        if (!holder.has(DataComponents.CUSTOM_DATA)) {
            holder.set(DataComponents.CUSTOM_DATA,
                    migrateOldData(level,sourceInv, holder.get(com.brarenia.neoforge.DataComponents.INSTANCE.CData())));
        } else {
            // Existing CUSTOM_DATA gets the same disk and utility slices, keeping crafting and cmdData.
            CompoundTag tag = holder.get(DataComponents.CUSTOM_DATA).copyTag();
            var provider = level.registryAccess();
            tag.put("disks", ContainerUtil.write(spliceContainer(sourceInv, 0, 8), provider));
            tag.put("utility", ContainerUtil.write(spliceContainer(sourceInv, 20, 41), provider));
            holder.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }

        // Reinsert updated item stack
        Action exec = Action.EXECUTE;
        serial.insert(ItemResource.ofItemStack(holder), 1, exec, PlayerActor.EMPTY);
        repo.markAsChanged();
        return true;
    }



    public static CustomData getDataFromRepository(UUID id, Level level) {
        // On the client the repository is never touched, and blank data is returned.
        if (id == null || level == null || level.isClientSide) return createBlankVirtualData(level);

        // Get repo and storage
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);
        Optional<SerializableStorage> opStorage = repo.get(id);

        if (opStorage.isEmpty()) {
            LOGGER.warn("[getDataFromRepository] Repo missing for {}", id);
            return createBlankVirtualData(level);
        }

        SerializableStorage storage = opStorage.get();
        Optional<ResourceAmount> maybeRA = storage.getAll().stream().findFirst();

        // If no item in storage, insert dirt
        if (maybeRA.isEmpty()) {
            // Inserting here means even a read can change the storage and mark the repository
            // changed.
            LOGGER.warn("[getDataFromRepository] Storage empty, inserting dirt for {}", id);
            ItemStack dirt = new ItemStack(Items.DIRT);
            dirt.set(DataComponents.CUSTOM_DATA, createBlankVirtualData(level));
            storage.insert(ItemResource.ofItemStack(dirt), 1, Action.EXECUTE, Actor.EMPTY);
            repo.markAsChanged();
            maybeRA = storage.getAll().stream().findFirst();
        }

        if (maybeRA.isEmpty()) {
            LOGGER.error("[getDataFromRepository] Failed to create container for {}", id);
            return createBlankVirtualData(level);
        }

        // Resource must be an item
        if (!(maybeRA.get().resource() instanceof ItemResource ires)) {
            LOGGER.error("[getDataFromRepository] First resource not item for {}", id);
            return createBlankVirtualData(level);
        }

        // Convert item to ItemStack
        ItemStack holder = ires.toItemStack();

        // Ensure CUSTOM_DATA exists, repair if missing
        CustomData data = holder.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            LOGGER.warn("[getDataFromRepository] Missing CUSTOM_DATA, repairing {}", id);
            CustomData repaired = createBlankVirtualData(level);
            holder.set(DataComponents.CUSTOM_DATA, repaired);
            // The repaired stack is a different resource, so the old carrier is extracted before
            // the repaired one is inserted.
            storage.extract(ires, 1, Action.EXECUTE, Actor.EMPTY);
            storage.insert(ItemResource.ofItemStack(holder), 1, Action.EXECUTE, Actor.EMPTY);
            repo.markAsChanged();
            return repaired;
        }

        return data;
    }






    /**
     * Saves a container's contents into an item using the CONTAINER data component.
     * <p>
     * If the item already has CONTAINER data, it will be replaced by the provided container contents.
     *
     * @param holder The item stack to store the container data on.
     * @param source The container whose contents should be copied into the item.
     */
    private static void saveContainerContentsToItem(ItemStack holder, Container source) {
        ItemContainerContents container = ItemContainerContents.fromItems(containerToList(source));
        holder.set(DataComponents.CONTAINER, container);
    }

    /**
     * Empty slots are kept as entries, so slot positions survive the round trip through
     * ItemContainerContents. Each stack is copied.
     */
    public static List<ItemStack> containerToList(Container container) {
        List<ItemStack> list = new ArrayList<>(container.getContainerSize());
        int nonEmpty = 0;
        int empty = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack orig = container.getItem(i);
            ItemStack copy = orig.copy();


            boolean sanitized = false;

            list.add(copy);
            if (copy.isEmpty()) empty++; else nonEmpty++;
        }
        return list;
    }

    /**
     * The resource type decides the log format. Item resources are logged with their item and
     * empty or air state.
     */
    private static void logExtract(String tag, SerializableStorage storage, ResourceKey resource, long requested, Action action, long actuallyExtracted) {
        if (resource instanceof ItemResource ir) {
            ItemStack st = ir.toItemStack();
            LOGGER.info("[{}] EXTRACT request={} extracted={} {} action={} (empty? {} air? {})",
                    tag, requested, actuallyExtracted, st.getItem(), action, st.isEmpty(), st.getItem() == Items.AIR);
        } else {
            LOGGER.info("[{}] EXTRACT request={} extracted={} NON-ITEM {} action={}",
                    tag, requested, actuallyExtracted, resource, action);
        }
    }


    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualContainerUtil.class);
}
