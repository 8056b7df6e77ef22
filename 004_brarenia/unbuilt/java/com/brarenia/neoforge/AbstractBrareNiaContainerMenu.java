/*
 * Server and client halves of a Refined Storage grid menu that adds a crafting matrix, furnace
 * filters, command filters, cores, utility, tracked, disk and upgrade slots, all laid out by
 * buildCustomSlots each time resized runs. On the client the menu starts with empty containers,
 * ignores clicks and asks the server for data; onSyncDataReceived fills the slots and sets
 * loadedSlots, which the slot callbacks check before sending packets back. On the server the menu
 * edits the OmniCommandData in dataServer and saves it either into the held item that disabledSlot
 * points to or into the block entity of an InWorldBrareNia. Edits are debounced:
 * markDataServerDirty stamps a time, and broadcastChanges runs serverTick, which calls
 * updateVirtualData once the quiet period has passed. Upgrade counts move between the four-slot
 * upgradeContainer and the upgrades array in the order speed, stack, range, energy.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.OmniTransferManager;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.ToggleableDiskSlot;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.VirtualContainerUtil;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.node.grid.GridExtractMode;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.resource.repository.ResourceRepositoryFilter;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.Platform;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.grid.CraftingGrid;
import com.refinedmods.refinedstorage.common.grid.GridData;
import com.refinedmods.refinedstorage.common.grid.view.ItemGridResource;
import com.refinedmods.refinedstorage.common.support.FilteredContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;
import com.refinedmods.refinedstorage.common.support.energy.EnergyContainerMenu;
import com.refinedmods.refinedstorage.common.support.energy.EnergyInfo;
import com.refinedmods.refinedstorage.common.support.packet.s2c.S2CPackets;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractBrareNiaContainerMenu extends AbstractGridContainerMenu implements EnergyContainerMenu {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBrareNiaContainerMenu.class);

    /**
     * Every custom slot row in buildCustomSlots is measured upward from the player inventory Y by
     * this distance. With the first-build base of 178, the crafting matrix rows land at 111, 129
     * and 147.
     */
    private static final int Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT = 69;

    /**
     * On the client this is rebuilt from cached numbers by refreshEnergyInfoClient. On the server
     * it reads the live energy storage through method references.
     */
    private EnergyInfo energyInfo;

    public final Player gridPlayer;
    private final CraftingGrid craftingGrid;

    @Nullable
    private Consumer<Boolean> activenessListener;

    @Nullable
    private ResourceRepositoryFilter<GridResource> filterBeforeFilteringBasedOnCraftingMatrixItems;

    /**
     * Set only by the server constructor, so it stays null in the client menu.
     */
    public BrareNia brareNia;
    /**
     * In block mode on the server this is replaced by the block entity's data each time upgrades
     * are written, so the client-facing copy follows the saved state.
     */
    private OmniCommandData dataClient;
    public boolean closeConfig = false;
    private final RateLimiter storageUpdater = RateLimiter.create(1);

    /**
     * Rebuilt by buildCustomSlots. UpdateCraftingMatrix and SaveCraftingMatrix index these nine
     * entries directly, so both need the slots to be built first.
     */
    public final List<ToggleableSlot> craftingMatrixSlots = new ArrayList<>();
    public final List<ToggleableUtilitySlot> crafterSlots = new ArrayList<>();

    /**
     * The first eight entries are smelt filters with amounts. The last four are fuel filters.
     */
    public OmniFurnaceSlot[] furnaceSlots = new OmniFurnaceSlot[8 + 4];
    public CraftingGridResultSlot result;



    @Nullable
    public BlockPos blockEntityPosition;
    @Nullable
    public BlockPos blockPos;
    public long energyCache = 0;
    private SlotReference referenceCopy;
    /**
     * An 80-slot container. Indices 0–7 back the disk slots, 8–16 hold a saved copy of the
     * crafting matrix, 17–19 the marked filters, 20–40 the utility slots and 50–69 the core slots.
     */
    private final FilteredContainer diskInventory;
    private final ArrayList<Slot> diskSlots = new ArrayList<>();
    public SimpleContainer upgradeContainer;
    /**
     * In slot order these hold speed, stack, range and energy upgrade counts, each count being the
     * stack size in the slot.
     */
    public final OmniUpgradeSlot[] upgradeSlots = new OmniUpgradeSlot[4];

    public FilteredContainer getDiskInventory() {
        return diskInventory;
    }

    public ArrayList<Slot> getDiskSlots() {
        return diskSlots;
    }

    public OmniResourceSlot[] getCommandResourceSlots() {
        return resourceSlots;
    }

    public Container getUpgradeContainer() {
        return upgradeContainer;
    }

    public BrareNia getGrid() {
        return brareNia;
    }

    public long[] getStorageInfoClient() {
        return storageInfoClient;
    }

    public void setStorageInfoClient(long[] v) {
        this.storageInfoClient = v;
    }

    public ToggleableMonitoredResourceSlot[] getTrackedSlots() {
        return trackedSlots;
    }


    /**
     * Holds one filter slot per command, so index i here matches commands[i] in the command data.
     */
    public OmniResourceSlot[] resourceSlots = new OmniResourceSlot[16];
    /**
     * Filled in three groups of ten, six and four slots, whose disk indices start at 50, 60 and
     * 66.
     */
    public ToggleableCoreSlot[] coreSlots = new ToggleableCoreSlot[20];


    /**
     * Stays true for block menus. On the client, populateUiFromData clears it when this menu is a
     * BrareNiaItemContainerMenu.
     */
    private boolean isBlock = true;

    private long[] storageInfoClient = new long[] { 0, 0, 0, 0, 0, 0 };
    private static final int PLAYER_INV_Y_BASE = 178;

    public List<ItemStack> autocraftable = new ArrayList<>();

    private boolean loadedSlots = false;


    /**
     * A value of -1 can never equal a real stack count, so every slot counts as changed until a
     * baseline is stored here by onSyncDataReceived, clicked or onUpgradeContainerChanged.
     */
    private int[] lastCommittedUpgradeCounts = new int[] { -1, -1, -1, -1 };

    /**
     * Ten permits per second. When a permit is not available, sendUpgradeDeltasToServerIfClient
     * sends nothing for that call.
     */
    private final RateLimiter upgradeSendLimiter = RateLimiter.create(10.0);

    /**
     * Half a permit per second, so the energy drain in broadcastChanges runs at most once every
     * two seconds.
     */
    private final RateLimiter drainLimiter = RateLimiter.create(0.5);

    /**
     * While this is true, clicked returns before doing anything, so no slot can be used before the
     * server's data has arrived.
     */
    private boolean awaitingInitialSync = false;

    /**
     * The multiplier is 1 plus the energy upgrade count. baseCapacity is the capacity with no
     * energy upgrades, derived from lastCapacity by UpdateEnergyCapacity.
     */
    public int multiplier = 1;
    public long baseCapacity = 1;
    public long lastCapacity = 1;
    public long lastStored = 1;
    public boolean dirtyEnergy = false;

    /**
     * When updateScheduled is true, a save is waiting. lastDataServerChange is the time in
     * milliseconds of the latest edit, and serverTick measures the quiet period from it.
     */
    private boolean updateScheduled = false;
    private long lastDataServerChange = 0;
    public boolean disableCoreUpdates = false;
    public boolean updateImmediete = false;


    /**
     * Tabs 0 and 1 show the command slots unless the transfer panel is open.
     */
    public int tabPage = 0;
    public boolean surpressUpdate = false;
    public boolean screenIsTransferPanel = false;
    public List<MarkedContainerFilterSlot> markedContainerFilterSlots = new ArrayList<>();

    /**
     * Resolved once, on demand, in broadcastChanges, and kept for the rest of the menu's life.
     */
    public UUID storageReference;
    public OmniTransferManager transferManager;
    public ToggleableMonitoredResourceSlot[] trackedSlots = new ToggleableMonitoredResourceSlot[4];

    public GridData gridData;
    private boolean furnaceUiReady = false;

    @Nullable
    private GridData clientGridData;
    private final boolean isClientMenu;

    public int smeltProcess = 0;
    public OmniFurnaceContainerData containerData;
    /**
     * Holds twelve filter entries, with the same index split as furnaceSlots.
     */
    public final ResourceContainer furnaceContainer = ResourceContainerImpl.createForFilter(12);
    /**
     * Holds four entries, each stored with amount 1 because only the key matters.
     */
    public final ResourceContainer trackedContainer = ResourceContainerImpl.createForFilter(4);
    /**
     * A value of -1 means the disk listener has not yet run and has no baseline count.
     */
    private int lastDiskItemCount = -1;
    public int resetStorageTimer = 0;
    public boolean urgent = false;
    public static boolean resetting = false;

    /**
     * Client constructor. It builds the full slot layout over empty local containers, then ignores
     * clicks until the server's data arrives through onSyncDataReceived.
     */
    public AbstractBrareNiaContainerMenu(final MenuType<? extends AbstractGridContainerMenu> type, final int syncId,
            final Inventory inv,
            final BrareNiaMenuData data) {
        super(type, syncId, inv, data.gridData());

        // CLIENT — no server-side craftingGrid here
        this.craftingGrid = new ClientCraftingGrid();
        this.dataClient = data.data();

        this.gridPlayer = inv.player;
        this.gridData = data.gridData();
        this.containerData = new OmniFurnaceContainerData();
        this.addDataSlots(containerData);

        // Energy comes from the snapshot in the open data. lastCapacity and lastStored keep the
        // same numbers so UpdateEnergyCapacity and refreshEnergyInfoClient can rescale them later.
        this.energyInfo = EnergyInfo.forClient(inv.player, data.stored(), data.capacity());
        this.lastCapacity = (data.capacity());
        this.lastStored = (data.stored());

        this.diskInventory = new FilteredContainer(80,
                StorageContainerItem.stackValidator());
        this.upgradeContainer = new SimpleContainer(4);
        buildAllSlotsFirstTime();
        this.awaitingInitialSync = true;

        this.clientGridData = data.gridData();
        this.isClientMenu = true;
        // Asks the server to send the full command data. The reply ends the wait set two lines
        // above.
        Platform.INSTANCE.sendPacketToServer(new RequestOmniDataSync());
    }

    /**
     * Server constructor. It works on the grid's real disk inventory and command data, and it
     * picks block or item storage according to the grid type.
     */
    public AbstractBrareNiaContainerMenu(MenuType<? extends AbstractGridContainerMenu> type, int syncId, Inventory inv,
            BrareNia grid, EnergyStorage energyStorage,
            FilteredContainer diskInventory, OmniCommandData cmd) {

        super(type, syncId, inv, grid);

        this.craftingGrid = grid;
        this.gridPlayer = inv.player;
        this.energyInfo = EnergyInfo.forServer(inv.player, energyStorage::getStored, energyStorage::getCapacity);
        this.diskInventory = diskInventory;
        this.brareNia = grid;
        this.containerData = new OmniFurnaceContainerData();
        this.addDataSlots(containerData);
        this.dataServer = cmd;
        // The disk listener is attached only on the logical server. It counts non-empty slots
        // across all 80 indices, not only the eight disk slots, and marks the data urgently dirty
        // when the count changes. Example: with three disks and two filled utility slots the count
        // is 5; removing a disk gives 4, which differs, so a save runs about 50 ms later. Swapping
        // one item for another keeps the count the same and triggers nothing.
        if (!gridPlayer.level().isClientSide) {
            diskInventory.addListener(c -> {
                int currentCount = countDiskItems();

                if (lastDiskItemCount == -1) {
                    // First ever run — initialise baseline
                    lastDiskItemCount = currentCount;
                    urgent = true;
                    markDataServerDirty();
                    return;
                }

                if (currentCount != lastDiskItemCount) {
                    lastDiskItemCount = currentCount;
                    urgent = true;
                    markDataServerDirty();
                }
            });
        }
        this.clientGridData = null;
        this.isClientMenu = false;
        this.dataClient = cmd != null ? cmd : new OmniCommandData();

        // An in-world grid reads and writes upgrade counts through UpgradeCountContainer and the
        // block entity. Item mode uses a plain four-slot container filled from the command data.
        if (brareNia instanceof InWorldBrareNia worldGrid) {

            this.upgradeContainer = new UpgradeCountContainer(worldGrid);
            buildAllSlotsFirstTime();
            loadUpgradesIntoContainerServer();

        } else {

            this.upgradeContainer = new SimpleContainer(4);

            buildAllSlotsFirstTime();

            populateUiFromData(getDataClient());
            loadUpgradesAndCores(cmd);
        }

        // The listener is attached only when the upgrade container is a SimpleContainer. It
        // re-reads the counts and rebroadcasts whenever an upgrade stack changes.
        if (this.upgradeContainer instanceof SimpleContainer simpleContainer) {
            simpleContainer.addListener(c -> {
                onUpgradeContainerChanged();
                this.broadcastChanges();
            });
        }

        // Copies the nine saved items from disk indices 8–16 into the matrix. This has to come
        // after buildAllSlotsFirstTime, because it reads craftingMatrixSlots by index.
        UpdateCraftingMatrix();

    }

    /**
     * Counts filled slots across the whole 80-slot container, including utility, core and matrix
     * copies. The disk listener compares this total with its last value.
     */
    private int countDiskItems() {
        int count = 0;
        for (int i = 0; i < 80; i++)
            if (!diskInventory.getItem(i).isEmpty())
                count++;
        return count;
    }

    /**
     * Uses the fixed inventory base of 178, so the first layout does not depend on any screen
     * size.
     */
    private void buildAllSlotsFirstTime() {
        resized(PLAYER_INV_Y_BASE, 0, 0);
    }

    /**
     * Rebuilds the four upgrade stacks from the block entity's counts. A count of 0 or less gives
     * an empty slot. Example: counts {2,0,1,3} give two speed, no stack, one range and three
     * OmniEnergy items. It then restores the saved tracked resources.
     */
    private void loadUpgradesIntoContainerServer() {
        if (!(craftingGrid instanceof InWorldBrareNia world))
            return;
        int[] up = world.getBlockEntity().getOmniData().getUpgrades();
        for (int i = 0; i < 4; i++) {
            ItemStack s = switch (i) {
                case 0 -> up[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(),
                                up[i])
                        : ItemStack.EMPTY;
                case 1 -> up[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(),
                                up[i])
                        : ItemStack.EMPTY;
                case 2 -> up[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(),
                                up[i])
                        : ItemStack.EMPTY;
                case 3 -> up[i] > 0 ? new ItemStack(Items.INSTANCE.getOmniEnergy(), up[i])
                        : ItemStack.EMPTY;
                default -> ItemStack.EMPTY;
            };
            upgradeContainer.setItem(i, s);
        }
        upgradeContainer.setChanged();

        if (trackedContainer != null) {
            for (int i = 0; i < 4; i++) {
                if (world.getData().tracked[i] != null) {
                    trackedContainer.set(i, new ResourceAmount(world.getData().tracked[i], 1));
                }
            }
        }

        trackedContainer.toItemContainer().setChanged();

    }

    /**
     * A resource counts as autocraftable here when any utility slot holds a pattern whose output
     * is the same item. Only the Item is compared, so components on the output stack are ignored.
     */
    public boolean isOmniAutocraftable(GridResource res) {
        if (res.getAutocraftingRequest().resource() instanceof ItemResource itemResource) {
            for (ToggleableUtilitySlot stack : crafterSlots) {
                if (stack.getItem().getItem() instanceof PatternItem pattern) {
                    Optional<ItemStack> output = pattern.getOutput(stack.getItem(), this.gridPlayer.level());
                    if (output.isPresent() && itemResource.item() == output.get().getItem()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Looks up the storage id stored on the held item and flags that global storage entry dirty.
     */
    private void UpdateProxxy() {
        if (disabledSlot != null) {
            UUID id = BrareNiaBlockItem
                    .getOrCreate(disabledSlot.resolve(this.gridPlayer).get());
            OmniItemProxxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(id);
            proxxy.setDirty(true);
        }
    }

    /**
     * Both the lists and the arrays are cleared before the parent call, because buildCustomSlots
     * appends to the lists and fills the arrays again. The parent receives a Y three pixels lower
     * than the one the custom slots are laid out from.
     */
    @Override
    public void resized(final int playerInventoryY, final int topYStart, final int topYEnd) {
        // --- Reset all slot lists & arrays ---
        craftingMatrixSlots.clear();
        diskSlots.clear();
        crafterSlots.clear();
        resourceSlots = new OmniResourceSlot[16];
        furnaceSlots = new OmniFurnaceSlot[8 + 4];

        // --- Call parent first ---
        super.resized(playerInventoryY + 3, topYStart, topYEnd);
        buildCustomSlots(playerInventoryY);

        // --- Transfer manager ---

        transferManager = new OmniTransferManager(this);
        transferManager.addRule(ToggleableUtilitySlot.class);
        transferManager.addRule(ToggleableCoreSlot.class);
        transferManager.addRule(ToggleableDiskSlot.class);
        transferManager.addRule(OmniUpgradeSlot.class);
    }

    public EnergyInfo getEnergyInfo() {
        return this.energyInfo;
    }

    public void setActivenessListener(@Nullable final Consumer<Boolean> activenessListener) {
        this.activenessListener = activenessListener;
    }

    /**
     * Matches any slot whose stack has the same item and components as the opened item. Clicks and
     * pick-all on that slot are refused, so the item cannot be moved while its menu is open.
     */
    private boolean isDisabledPlayerSlot(final Slot slot) {
        if (disabledSlot == null || slot == null) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(
                disabledSlot.resolve(gridPlayer).get(),
                slot.getItem());
    }

    /**
     * Capacity is baseCapacity times (1 + energy upgrades), and stored is clamped to it. Example:
     * baseCapacity 1000 with three energy upgrades gives 4000, and a lastStored of 5000 shows as
     * 4000. A CREATIVE utility shows both values as Long.MAX_VALUE.
     */
    private void refreshEnergyInfoClient(Player player) {
        int multiplier = 1 + this.getDataClient().getUpgrades()[3];
        long capacity = this.baseCapacity * (long) multiplier;
        long stored = Math.min(this.lastStored, capacity);
        if (isUtilityInstalled(UtilityType.CREATIVE)) {
            this.energyInfo = EnergyInfo.forClient(player, Long.MAX_VALUE, Long.MAX_VALUE);
        } else {

            // In item mode the multiplier is also cached per storage reference, as a short, in
            // MAX_POWER_CACHE.
            if (disabledSlot != null) {
                UUID ref = disabledSlot.resolve(gridPlayer).get()
                        .get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE
                                .getStorageReference());

                BrareNiaBlockItem.MAX_POWER_CACHE.put(ref, (short) multiplier);
            }
            this.energyInfo = EnergyInfo.forClient(player, stored, capacity);
        }
        this.dirtyEnergy = true;
    }

    /**
     * The order matters. Clicks are dropped before the first sync and on the held item's slot. The
     * client energy display is refreshed before the click is handled, and upgrade slots are
     * written back only after super has moved the stack, so the new count is read.
     */
    @Override
    public void clicked(final int slotId, final int button, ClickType type, final Player player) {
        if (this.awaitingInitialSync)
            return;
        if (slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            if (isDisabledPlayerSlot(slot))
                return;
        }
        if (player.level().isClientSide) {
            refreshEnergyInfoClient(player);
        }
        super.clicked(slotId, button, type, player);
        if (slotId >= 0 && slotId < slots.size()) {
            Slot slot = slots.get(slotId);
            if (slot instanceof OmniUpgradeSlot) {
                int idx = slot.getContainerSlot();
                int amount = slot.getItem().isEmpty() ? 0 : slot.getItem().getCount();

                // In block mode the client forwards the new count to the server, and the server
                // writes it into the block entity only if it differs. In item mode only the server
                // writes, into dataServer, which the debounced save later stores in the item.
                if (upgradeContainer instanceof UpgradeCountContainer) {
                    if (player.level().isClientSide()) {
                        Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(idx, amount));
                    } else if (craftingGrid instanceof InWorldBrareNia world) {
                        OmniCommandData data = world.getBlockEntity().getOmniData();
                        int[] upgrades = data.getUpgrades();
                        if (upgrades[idx] != amount) {
                            upgrades[idx] = amount;
                            data.setUpgrades(upgrades);
                            world.getBlockEntity().updateOmniController(data);
                            world.getBlockEntity().setChanged();
                            this.dataClient = data;
                        }
                    }
                } else {
                    if (!player.level().isClientSide()) {
                        syncUpgradeDataItemModeImmediate(idx, amount);
                    }
                }
                // Storing the committed count here stops onUpgradeContainerChanged from sending
                // the same change a second time.
                if (idx >= 0 && idx < lastCommittedUpgradeCounts.length) {
                    lastCommittedUpgradeCounts[idx] = amount;
                }
                broadcastChanges();
            }
        }

    }

    @Override
    public void onActiveChanged(final boolean newActive) {
        super.onActiveChanged(newActive);

        if (activenessListener != null) {
            activenessListener.accept(newActive);
        }
    }

    public void setDataClient(OmniCommandData dataClient) {
        this.dataClient = dataClient;
    }

    /**
     * Never returns null. A missing data object or upgrades array is replaced with zero counts, so
     * callers can index the upgrades without checking first.
     */
    public OmniCommandData getDataClient() {
        if (this.dataClient == null) {
            this.dataClient = new OmniCommandData();
            this.dataClient.setUpgrades(new int[] { 0, 0, 0, 0 });
        } else {
            if (this.dataClient.getUpgrades() == null) {
                this.dataClient.setUpgrades(new int[] { 0, 0, 0, 0 });
            }
        }
        return this.dataClient;
    }

    /**
     * Server-only work comes after the parent sync. It links the storage back to this menu,
     * resolves storageReference once, takes the storage's pending drain from grid energy at most
     * every two seconds, and runs the debounced save.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();

        if (this.playerInventory.player instanceof ServerPlayer player) {
            energyInfo.detectChanges();
            if (energyCache != brareNia.energyStorage.getStored()) {
            }

        }

        if (gridPlayer != null && !gridPlayer.level().isClientSide) {
            if (brareNia.storage != null && brareNia.storage.menu == null) {
                brareNia.storage.menu = this;
            }
            // In item mode the reference comes from the held stack. In block mode it comes from
            // the block entity at blockEntityPosition, and it stays null if no matching entity is
            // there.
            if (storageReference == null) {
                if (this.disabledSlot != null) {
                    storageReference = BrareNiaBlockItem
                            .getOrCreate(disabledSlot.resolve(gridPlayer).get());
                } else if (isBlock && blockEntityPosition != null) {
                    BlockEntity be = gridPlayer.level().getBlockEntity(blockEntityPosition);
                    if (be instanceof AbstractBrareNiaBlockEntity<?> abstractBrareNiaBlockEntity) {
                        storageReference = abstractBrareNiaBlockEntity.getStorageReference();
                    }
                }
            }

            // Periodically extract the storage's pending drain from the grid's energy
            if (drainLimiter != null && drainLimiter.tryAcquire() && brareNia != null && brareNia.storage != null
                    && brareNia.storage.resolveStorage() != null) {

                this.brareNia.energyStorage.extract(
                        brareNia.storage.resolveStorage().consumePrinterDrain(),
                        Action.EXECUTE);
            }

            // Wrapped so that an error while saving is logged rather than escaping from the menu's
            // sync.
            try {
                serverTick();
            } catch (Exception e) {
                LOGGER.error("serverTick() exception", e);
            }

        }
    }

    /**
     * Pushes dataServer out at once, skipping the debounce: the held item's transfer cache or the
     * block entity's controller, then dirties the inventories and rebroadcasts through whichever
     * menu the player has open.
     */
    public void updateCommandsInstant() {
        if (this.disabledSlot != null) {
            Optional<ItemStack> resolved = this.disabledSlot.resolve(this.gridPlayer);

            if (resolved.isPresent()) {
                ItemStack item = resolved.get();
                BrareNiaBlockItem.UpdatePlayerTransferCache(item, gridPlayer.level());
            }
        }
        if (this.craftingGrid instanceof InWorldBrareNia world) {
            world.getBlockEntity().updateOmniController(this.dataServer);
            world.getBlockEntity().setChanged();
        }
        diskInventory.setChanged();
        gridPlayer.getInventory().setChanged();
        gridPlayer.containerMenu.broadcastChanges();

    }

    @Override
    public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) {
        if (isDisabledPlayerSlot(slot)) {
            return false;
        }
        // The crafting result slot is kept out of pick-all, so a double-click collect never takes
        // crafted output.
        return slot instanceof CraftingGridResultSlot ? false : super.canTakeItemForPickAll(stack, slot);
    }

    /**
     * On the server, shift-clicking a filled result slot crafts through onQuickCraft and
     * acceptQuickCraft, then returns EMPTY so the caller's repeat loop stops. Other slots go
     * through the transfer manager first, and super handles them only if nothing moved.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int slotIndex) {
        Slot slot = this.getSlot(slotIndex);

        if (!player.level().isClientSide() && slot instanceof CraftingGridResultSlot) {
            CraftingGridResultSlot resultSlot = (CraftingGridResultSlot) slot;
            if (resultSlot.hasItem()) {
                ItemStack crafted = resultSlot.onQuickCraft(player);

                craftingGrid.acceptQuickCraft(player, crafted);

                return ItemStack.EMPTY;
            }
        }

        final ItemStack before = slot.getItem().copy();
        if (!before.isEmpty()) {
            final ItemStack routedResult = transferManager.move(slotIndex);
            // A non-empty result, or a slot that is now empty, means the manager handled the move.
            // Otherwise the parent's quick-move runs.
            if (!routedResult.isEmpty() || slot.getItem().isEmpty()) {
                return routedResult;
            }
        }
        return super.quickMoveStack(player, slotIndex);
    }

    /**
     * Saving happens on the server, in this order: matrix items into disk indices 8–16, upgrade
     * counts, tracked keys, then updateVirtualData. After that, block mode reloads the command
     * data from the disk inventory into the block entity.
     */
    @Override
    public void removed(final Player player) {

        // Save crafting matrix grid.
        if (!player.level().isClientSide()) {
            SaveCraftingMatrix();
            flushUpgradeStateOnClose(player);

        } else {
            // On the client, stopClient is set only for item menus, and only when updateClientList
            // reports true for the current data.
            if (BrareNiaBlockItem.updateClientList(this.dataClient) && !this.isBlock) {
                BrareNiaBlockItem.stopClient = true;
            } else {
                BrareNiaBlockItem.stopClient = false;
            }
            LOGGER.info("Auto Loot Chests {} isBlock? {}", BrareNiaBlockItem.stopClient, this.isBlock);
        }

        // Tracked keys are kept only while a MONITOR core is installed. Without it all four are
        // cleared. An empty tracked slot also clears its key.
        if (!player.level().isClientSide) {
            for (int i = 0; i < 4; i++) {
                if (dataServer.isCoreInstalled(CoreTypes.MONITOR)) {
                    if (trackedContainer.get(i) != null) {
                        dataServer.tracked[i] = (PlatformResourceKey) trackedContainer.get(i).resource();
                    } else {
                        dataServer.tracked[i] = null;
                    }
                } else {
                    dataServer.tracked[i] = null;
                }
            }

            updateVirtualData();
            if (craftingGrid instanceof InWorldBrareNia world) {
                OmniCommandData data = world.getBlockEntity().getOmniData();
                data = VirtualContainerUtil.readOmniDataFromInventory(diskInventory, data);
                world.getBlockEntity().setOmniData(data);

                world.getBlockEntity().updateOmniController(data);

                world.getBlockEntity().setChanged();
            }
        }

        super.removed(player);
    }

    /**
     * Item mode writes the counts into the held stack's saved data and returns early, creating
     * fresh data if none is saved yet. Block mode writes them into the block entity. Either way
     * dataClient then holds the saved object.
     */
    private void flushUpgradeStateOnClose(Player player) {
        int[] counts = readUpgradeCountsFromUi();

        if (disabledSlot != null) {
            Optional<ItemStack> resolved = this.disabledSlot.resolve(player);
            if (resolved.isEmpty() || resolved.get().isEmpty()) {
                return;
            }
            ItemStack item = resolved.get();
            OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(item, this.gridPlayer);
            if (data == null) {
                data = new OmniCommandData();
            }

            data.setUpgrades(counts);
            VirtualContainerUtil.saveOmniDataToVirtual(data, item, this.gridPlayer);
            BrareNiaBlockItem.UpdatePlayerTransferCache(item, player.level());
            dataClient = data;
            return;
        }

        if (craftingGrid instanceof InWorldBrareNia world) {
            OmniCommandData data = world.getBlockEntity().getOmniData();
            data.setUpgrades(counts);
            world.getBlockEntity().updateOmniController(data);
            world.getBlockEntity().setChanged();
            dataClient = data;
        }
    }

    public List<ToggleableSlot> getCraftingMatrixSlots() {
        return this.craftingMatrixSlots;
    }

    /**
     * The client side only sends a request. The server handles it through clear, which empties the
     * matrix into storage or into the player's inventory.
     */
    public void clearClient(boolean toPlayerInventory) {
        Platform.INSTANCE.sendPacketToServer(new CraftingGridClearPacket(toPlayerInventory));
    }

    public void clear(boolean toPlayerInventory) {
        this.craftingGrid.clearMatrix(this.gridPlayer, toPlayerInventory);
    }

    /**
     * Counts what a recipe transfer can draw from: the grid's storage plus the crafting matrix and
     * the player's inventory, each stack added by its count.
     */
    public MutableResourceList getAvailableListForRecipeTransfer() {
        final MutableResourceList available = getRepository().copyBackingList();

        addContainerToList(craftingGrid.getCraftingMatrix(), available);
        addContainerToList(gridPlayer.getInventory(), available);

        return available;
    }

    private void addContainerToList(final Container container, final MutableResourceList available) {
        for (int i = 0; i < container.getContainerSize(); ++i) {
            final ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                available.add(ItemResource.ofItemStack(stack), stack.getCount());
            }
        }
    }

    @Override
    @Nullable
    protected ResourceKey getResourceForAutocraftableHint(final Slot slot) {
        return (slot.container == craftingGrid.getCraftingMatrix()
                || slot.container == craftingGrid.getCraftingResult())
                        ? ItemResource.ofItemStack(slot.getItem())
                        : super.getResourceForAutocraftableHint(slot);
    }

    @Override
    public boolean isLargeSlot(final Slot slot) {
        return slot.container == craftingGrid.getCraftingResult() || super.isLargeSlot(slot);
    }

    public void spread() {
        if (craftingGrid instanceof BrareNia grid) {
            grid.spreadItems();
        }
    }

    public void balance() {
        if (craftingGrid instanceof BrareNia grid) {
            grid.balanceItems();
        }
    }

    /**
     * True asks the server to spread items across the matrix, false asks it to balance them.
     */
    public void spreadPacket(boolean spread) {
        if (spread) {
            Platform.INSTANCE.sendPacketToServer(new CraftingGridSpreadPacket());
        } else {
            Platform.INSTANCE.sendPacketToServer(new CraftingGridBalancePacket());
        }
    }

    public void depositPacket(boolean deposit, ItemStack stack) {
        Platform.INSTANCE.sendPacketToServer(new ItemTransferPacket(deposit, stack));
    }

    /**
     * Server side of depositPacket. It assumes the crafting grid is a BrareNia.
     */
    public void depositItems(boolean deposit, ItemStack stack) {
        BrareNia grid = ((BrareNia) craftingGrid);
        grid.depositItems(gridPlayer, deposit, stack);
    }

    public void transferRecipe(final List<List<ItemResource>> recipe) {
        craftingGrid.transferRecipe(gridPlayer, recipe);
    }

    /**
     * Keeps the filter that was active before, so stopFilteringBasedOnCraftingMatrixItems can
     * restore it. The new filter shows only item resources whose key is in the matrix when this
     * runs.
     */
    public void filterBasedOnCraftingMatrixItems() {
        final Set<ItemResource> craftingMatrixItems = getCraftingMatrixItems();
        this.filterBeforeFilteringBasedOnCraftingMatrixItems = getRepository().setFilterAndSort((view, resource) ->
                resource instanceof ItemGridResource itemResource
                        && craftingMatrixItems.contains(itemResource.getItemResource()));
    }

    private Set<ItemResource> getCraftingMatrixItems() {
        final Set<ItemResource> craftingMatrixItems = new HashSet<>();
        for (int i = 0; i < craftingGrid.getCraftingMatrix().getContainerSize(); ++i) {
            final ItemStack craftingMatrixStack = craftingGrid.getCraftingMatrix().getItem(i);
            if (!craftingMatrixStack.isEmpty()) {
                craftingMatrixItems.add(ItemResource.ofItemStack(craftingMatrixStack));
            }
        }
        return craftingMatrixItems;
    }

    /**
     * Does nothing unless a matrix filter is active. It restores the saved filter once and then
     * forgets it, so a second call has no effect.
     */
    public void stopFilteringBasedOnCraftingMatrixItems() {
        if (filterBeforeFilteringBasedOnCraftingMatrixItems == null) {
            return;
        }
        getRepository().setFilterAndSort(filterBeforeFilteringBasedOnCraftingMatrixItems);
        this.filterBeforeFilteringBasedOnCraftingMatrixItems = null;
    }

    /**
     * Matrix slot i takes the item saved at disk index i + 8. surpressUpdate is raised while the
     * nine sets happen.
     */
    public void UpdateCraftingMatrix() {
        surpressUpdate = true;
        for (int i = 0; i < 9; i++) {
            ToggleableSlot sl = this.getCraftingMatrixSlots().get(i);
            sl.set(diskInventory.getItem(i + 8));
        }
        surpressUpdate = false;
    }

    /**
     * The reverse of UpdateCraftingMatrix: matrix slot i is written to disk index i + 8, so the
     * matrix survives closing the menu.
     */
    public void SaveCraftingMatrix() {
        for (int i = 0; i < 9; i++) {
            ToggleableSlot sl = this.getCraftingMatrixSlots().get(i);
            diskInventory.setItem(i + 8, sl.getItem());
        }
    }

    /**
     * Slots backed by the disk inventory are kept out of the transfers that this check controls.
     */
    protected boolean canTransferSlot(final Slot slot) {
        return slot.container != diskInventory;
    }

    /**
     * Zero changes and keys that are not platform keys are dropped. Only a server player receives
     * the grid update packet.
     */
    public void onChanged(ResourceKey resource, long change, @Nullable TrackedResource trackedResource) {
        if (!(resource instanceof PlatformResourceKey platformResource)) {
            return;
        }
        if (change == 0) {
            return;
        }
        if (this.playerInventory.player instanceof ServerPlayer sp) {
            S2CPackets.sendGridUpdate(sp, platformResource, change, trackedResource);
        }
    }

    /**
     * Clears the client's view with invalidate, then re-sends every stored resource as a positive
     * change. Example: a storage with 64 stone and 10 iron sends +64 stone and +10 iron. Nothing
     * happens when the grid has no storage.
     */
    public void resetStorage() {
        // Re-sync the grid repository with the full contents of the storage
        OmniProxxyStorage rootStorage = brareNia.storage;
        if (rootStorage != null) {
            invalidate();
            rootStorage.getAll()
                    .forEach(resourceAmount -> onChanged(resourceAmount.resource(), resourceAmount.amount(),
                            null));

        }
    }

    /**
     * Index -1 clears all 16 filters and commands, even before loading finishes. Other indices
     * wait until loadedSlots is set, so filling the slots from server data does not echo packets
     * back.
     */
    public void syncSlot(int index) {
        if (index == -1) {
            for (int i = 0; i < 16; i++) {
                this.resourceSlots[i].change(ItemStack.EMPTY, false);
                this.getDataClient().commands[i] = new OmniCommand();
            }
            return;
        }
        if (!this.loadedSlots) {
            return;
        }
        PlatformResourceKey res = resourceSlots[index].getResource();
        OmniCommand cmd = this.getDataClient().commands[index];
        cmd.setResource(res);
        if (FMLEnvironment.dist.isClient()) {
            Platform.INSTANCE.sendPacketToServer(new UpdateCommand(index, cmd));
        }
    }

    /**
     * An empty entry is sent as an air key with amount 1. syncFurnaceServer treats the air key as
     * a removal.
     */
    public void syncFurnace(int index) {
        if (!this.loadedSlots) {
            return;
        }
        if (FMLEnvironment.dist.isClient()) {
            ResourceAmount amt = furnaceContainer.get(index);
            long amount;
            PlatformResourceKey key;
            if (amt == null) {
                amount = 1;
                key = ItemResource.ofItemStack(ItemStack.EMPTY);
            } else {
                key = (PlatformResourceKey) amt.resource();
                amount = amt.amount();
            }
            Platform.INSTANCE.sendPacketToServer(new UpdateFurnace(index, key, amount));
        }
    }

    public boolean showCommandSlots() {
        return (tabPage == 0 || tabPage == 1) && !screenIsTransferPanel;
    }

    /**
     * Sends a packet only in block mode and only after the initial sync. Item-mode upgrade changes
     * go through the slot callback instead.
     */
    public void syncUpgrade(int index) {

        if (!this.loadedSlots) {
            return;
        }

        if (!(upgradeContainer instanceof UpgradeCountContainer)) {
            return;
        }

        ItemStack s = upgradeContainer.getItem(index);
        int amount = s.isEmpty() ? 0 : s.getCount();
        Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(index, amount));
    }

    public OmniCommandData dataServer;

    /**
     * Prefers dataServer over the data passed in. Counts that are missing or shorter than four
     * become zeros, and each count then becomes a stack of the matching upgrade item, with counts
     * of 0 or less giving an empty slot.
     */
    private void loadUpgradesAndCores(@Nullable OmniCommandData cmdFromOpener) {
        OmniCommandData data = (dataServer != null) ? dataServer : cmdFromOpener;
        if (data == null) {
            return;
        }
        int[] counts = data.getUpgrades();
        if (counts == null || counts.length < 4) {
            counts = new int[] { 0, 0, 0, 0 };
        }
        this.getDataClient().setUpgrades(counts);
        for (int i = 0; i < 4; i++) {
            ItemStack s = switch (i) {
                case 0 -> counts[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(),
                                counts[i])
                        : ItemStack.EMPTY;
                case 1 -> counts[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(),
                                counts[i])
                        : ItemStack.EMPTY;
                case 2 -> counts[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(),
                                counts[i])
                        : ItemStack.EMPTY;
                case 3 -> counts[i] > 0 ? new ItemStack(Items.INSTANCE.getOmniEnergy(), counts[i]) : ItemStack.EMPTY;
                default -> ItemStack.EMPTY;
            };
            upgradeContainer.setItem(i, s);
        }
        upgradeContainer.setChanged();

    }

    /**
     * The order matters. The slots are filled while loadedSlots is still false, so the upgrade
     * listener and slot callbacks ignore these writes. Then the baseline counts are stored, and
     * only after that are clicks and packet sending enabled.
     */
    public void onSyncDataReceived(OmniCommandData synced) {
        this.dataClient = synced;
        populateUiFromData(synced);
        loadUpgradesAndCores(synced);
        this.lastCommittedUpgradeCounts = Arrays.copyOf(synced.getUpgrades(), 4);
        this.awaitingInitialSync = false;
        this.loadedSlots = true;
    }

    /**
     * Indices outside blockTargets are ignored.
     */
    public void clearTarget(int index) {
        if (index < 0 || index >= dataServer.blockTargets.length) {
            return;
        }
        dataServer.blockTargets[index] = null;
    }

    /**
     * Every edit moves lastDataServerChange forward, so a steady stream of edits keeps putting the
     * save off. A level tick is scheduled only for the first edit of each pending batch.
     */
    public void markDataServerDirty() {
        if (gridPlayer.level().isClientSide)
            return;
        lastDataServerChange = System.currentTimeMillis();
        if (!updateScheduled) {
            updateScheduled = true;
            gridPlayer.level().scheduleTick(gridPlayer.blockPosition(),
                    net.minecraft.world.level.block.Blocks.AIR, 60);
        }
    }

    /**
     * Runs on every server broadcast. It saves when 500 ms have passed since the last edit, when
     * 50 ms have passed and the change was urgent, or at once if updateImmediete is set. Example:
     * a disk change at t sets urgent, so a broadcast at t+60 ms saves, while a plain command edit
     * waits until t+500 ms.
     */
    private void serverTick() {
        if (gridPlayer.level().isClientSide)
            return;
        if (!updateScheduled) {
            return;
        }
        long elapsed = System.currentTimeMillis() - lastDataServerChange;
        if (elapsed >= 500 || (elapsed >= 50 && urgent) || updateImmediete) {
            LOGGER.info("Updating Omni Grid...");
            urgent = false;
            updateScheduled = false;
            updateVirtualData();
            updateImmediete = false;
        }
    }

    /**
     * Reads the disk inventory back into dataServer, then saves both the data and the inventory,
     * to the held stack in item mode or under the block entity's storage reference in block mode.
     * After either branch, resetStorage re-sends the full storage view.
     */
    public void updateVirtualData() {
        // Find and update the BrareNiaBlockItem's transfer cache
        BrareNia grid = (BrareNia) craftingGrid;
        if (this.player instanceof ServerPlayer player) {
            // Grants the advancement each time a save runs while the data reports full upgrades
            // and cores.
            if (this.dataServer.isFullyUpgradedAndCored()) {
                TransferUtils.giveAdvancement(player, "omni_potent", "never");
            }
        }
        if (this.disabledSlot != null) {
            Optional<ItemStack> resolved = this.disabledSlot.resolve(this.gridPlayer);
            if (resolved.isPresent() && !resolved.get().isEmpty()) {
                ItemStack item = resolved.get();
                this.dataServer = VirtualContainerUtil.readOmniDataFromInventory(diskInventory,
                        this.dataServer);
                VirtualContainerUtil.saveOmniDataToVirtual(this.dataServer, item, this.gridPlayer);
                VirtualContainerUtil.saveVirtualInventory(this.diskInventory, item, this.gridPlayer.level());
                this.diskInventory.setChanged();
                gridPlayer.getInventory().setChanged();
                gridPlayer.containerMenu.broadcastChanges();
                BrareNiaBlockItem.UpdatePlayerTransferCache(item, this.gridPlayer.level());
            }
        } else if (grid instanceof InWorldBrareNia world) {
            this.dataServer = VirtualContainerUtil.readOmniDataFromInventory(diskInventory,
                    this.dataServer);
            VirtualContainerUtil.saveOmniDataToVirtual(this.dataServer, world.getBlockEntity().getStorageReference(),
                    this.gridPlayer.level());
            VirtualContainerUtil.saveVirtualInventory(this.diskInventory, world.getBlockEntity().getStorageReference(),
                    this.gridPlayer.level());
            world.getBlockEntity().updateOmniController(this.dataServer);
            this.diskInventory.setChanged();
            gridPlayer.getInventory().setChanged();
            gridPlayer.containerMenu.broadcastChanges();
        }
        resetStorage();
    }

    @Override
    public void broadcastFullState() {
        super.broadcastFullState();
    }

    /**
     * Index -1 replaces all 16 commands with fresh ones. Any other in-range index stores the
     * command, marks the data dirty and pushes it out at once.
     */
    public void syncDataSlotServer(int index, OmniCommand command) {
        if (index == -1) {
            for (int i = 0; i < 16; i++) {
                this.dataServer.commands[i] = new OmniCommand();
            }
            return;
        }
        if (index < 0 || index >= dataServer.commands.length) {
            return;
        }
        dataServer.commands[index] = command;
        markDataServerDirty();
        updateCommandsInstant();
    }

    /**
     * Indices 0–7 are smelt filters, whose key and amount are stored in the furnace data. Indices
     * 8–11 are fuel filters, whose key is stored at index minus 8 without an amount. A null or air
     * key removes the container entry.
     */
    public void syncFurnaceServer(int index, PlatformResourceKey key, long amt) {
        // index 0..11
        if (index < 0 || index >= furnaceSlots.length) {
            return;
        }
        ResourceAmount resourceAmount = (key == null || isAirResource(key)) ? null
                : new ResourceAmount(key, amt);
        if (resourceAmount == null) {
            furnaceContainer.remove(index);
        } else {
            furnaceContainer.set(index, resourceAmount);
        }
        this.furnaceSlots[index].setFilter(key);
        this.furnaceSlots[index].changeAmount(amt);
        if (index < 8) {
            dataServer.furnaceData.smeltItems[index] = key;
            dataServer.furnaceData.toSmelt[index] = amt;
        } else {
            dataServer.furnaceData.fuelItems[index - 8] = key;
        }
        markDataServerDirty();
    }

    /**
     * Maps a command to the core types it needs. Actions 0–9 each need one core and any other
     * action needs NONE, so the set is never empty. Target 1 adds NONE, target 3 adds PLAYER,
     * targets above 10 add REMOTE, and a mode above 0, the inverted flag and the linked flag add
     * FILTER, INVERTED and LINK. Example: action 1, target 12, mode 2 needs PULL, REMOTE and
     * FILTER.
     */
    private static Set<CoreTypes> getRequiredCoresFor(OmniCommand command) {
        Set<CoreTypes> requiredCores = new HashSet<>();

        int action = command.getAction();
        int direction = command.getTarget();
        int mode = command.getMode();
        boolean inverted = command.isInverted();
        boolean linked = command.isLinked();

        switch (action) {
            case 0 -> requiredCores.add(CoreTypes.PROVIDE);
            case 1 -> requiredCores.add(CoreTypes.PULL);
            case 2 -> requiredCores.add(CoreTypes.COLLECT);
            case 3 -> requiredCores.add(CoreTypes.PUSH);
            case 4 -> requiredCores.add(CoreTypes.BLACKLIST);
            case 5 -> requiredCores.add(CoreTypes.SEARCH);
            case 6 -> requiredCores.add(CoreTypes.EXTERNAL_STORAGE);
            case 7 -> requiredCores.add(CoreTypes.BASIC_CRAFTING);
            case 8 -> requiredCores.add(CoreTypes.REGULATE);
            case 9 -> requiredCores.add(CoreTypes.LOOTING);
            default -> requiredCores.add(CoreTypes.NONE);
        }

        if (direction == 1) {
            requiredCores.add(CoreTypes.NONE);
        }
        if (direction == 3) {
            requiredCores.add(CoreTypes.PLAYER);
        }
        if (direction > 10) {
            requiredCores.add(CoreTypes.REMOTE);
        }

        if (mode > 0) {
            requiredCores.add(CoreTypes.FILTER);
        }

        if (inverted) {
            requiredCores.add(CoreTypes.INVERTED);
        }

        if (linked) {
            requiredCores.add(CoreTypes.LINK);
        }

        return requiredCores.isEmpty() ? null : requiredCores;
    }

    /**
     * Any command that needs a core which is not installed is reset to a fresh command. The save
     * is flagged as pending but the edit time is left alone, so serverTick measures the wait from
     * the last marked edit.
     */
    public OmniCommandData validateCommands(OmniCommandData data) {
        OmniCommand[] commands = data.commands;
        boolean[] installed = data.coresInstalled;

        for (int i = 0; i < commands.length; i++) {
            OmniCommand command = commands[i];

            Set<CoreTypes> required = getRequiredCoresFor(command);

            if (required != null && !hasAllCores(required, installed)) {
                data.commands[i] = new OmniCommand();
                updateScheduled = true;
            }
        }

        return data;
    }

    /**
     * Looks up each core by its enum ordinal in the installed flags. An ordinal past the end of
     * the array counts as not installed.
     */
    private static boolean hasAllCores(Set<CoreTypes> required, boolean[] installed) {
        for (CoreTypes core : required) {
            int index = core.ordinal();

            if (index >= installed.length || !installed[index]) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onExtract(final PlatformResourceKey resource, final GridExtractMode extractMode,
            final boolean cursor) {
        return super.onExtract(resource, extractMode, cursor);
    }

    /**
     * Item mode only, and only while the held stack still resolves to something non-empty. It
     * writes the count into dataServer's upgrades and leaves the actual save to the debounced
     * updateVirtualData.
     */
    private void syncUpgradeDataItemModeImmediate(int index, int amount) {
        if (disabledSlot == null)
            return;
        Optional<ItemStack> resolved = this.disabledSlot.resolve(this.gridPlayer);
        if (resolved == null || resolved.isEmpty() || resolved.get().isEmpty()) {
            return;
        }
        int[] list = this.dataServer.getUpgrades();
        list[index] = amount;
        this.dataServer.setUpgrades(list);
        markDataServerDirty();

        gridPlayer.getInventory().setChanged();
        gridPlayer.containerMenu.broadcastChanges();
    }

    /**
     * Counts for indices outside the array and negative amounts are ignored.
     */
    public void syncUpgradeData(int index, int amount) {
        int[] list = this.dataServer.getUpgrades();
        if (index < 0 || index >= list.length || amount < 0) {
            return;
        }
        list[index] = amount;
        this.dataServer.setUpgrades(list);
        markDataServerDirty();
        broadcastChanges();
    }

    /**
     * Each call flips the disabled flag, so two calls restore the original state.
     */
    public void syncDisableData(int index) {
        if (index < 0 || index >= this.dataServer.disabledCommands.length) {
            return;
        }
        this.dataServer.disabledCommands[index] = !this.dataServer.disabledCommands[index];
        markDataServerDirty();
        updateCommandsInstant();
    }

    /**
     * Core ids arrive offset by 50, the first core slot's disk index. Example: the slot at disk
     * index 57 becomes core id 7. The server sends the whole command data to the client so both
     * copies agree.
     */
    public void syncCoreData(int index, boolean insertedCore) {
        index -= 50;
        CoreTypes type = CoreTypes.fromId(index);
        if (this.dataServer != null) {
            this.dataServer.setCoreInstalled(type, insertedCore);
            markDataServerDirty();

            if (this.gridPlayer instanceof ServerPlayer sp) {
                Platform.INSTANCE.sendPacketToClient(sp, new UpdateCommandData(this.dataServer));
            }
        }

        if (this.dataClient != null) {

            this.dataClient.setCoreInstalled(type, insertedCore);
        }
    }

    /**
     * Any change to the matrix is copied to disk indices 8–16 at once, and any change to the
     * upgrade container goes through the same path as its listener.
     */
    @Override
    public void slotsChanged(final Container container) {
        super.slotsChanged(container);

        if (container == craftingGrid.getCraftingMatrix()) {
            SaveCraftingMatrix();
        }

        if (container == this.upgradeContainer) {
            onUpgradeContainerChanged();
        }
    }

    private int[] readUpgradeCountsFromUi() {
        int[] counts = new int[4];
        for (int i = 0; i < 4; i++) {
            ItemStack s = upgradeContainer.getItem(i);
            counts[i] = s.isEmpty() ? 0 : s.getCount();
        }
        return counts;
    }

    private boolean isBlockMode() {
        return this.disabledSlot == null;
    }

    /**
     * Sends only from the client, only in block mode and only when the limiter grants a permit.
     * Each slot whose count differs from the last committed value gets its own packet, and an
     * energy change also refreshes the displayed capacity.
     */
    private void sendUpgradeDeltasToServerIfClient(int[] newCounts) {
        if (!gridPlayer.level().isClientSide()) {
            return;
        }

        if (!isBlockMode()) {
            return;
        }

        if (!upgradeSendLimiter.tryAcquire()) {
            return;
        }

        for (int i = 0; i < 4; i++) {
            if (lastCommittedUpgradeCounts[i] != newCounts[i]) {
                Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(i, newCounts[i]));

                if (i == 3) {
                    refreshEnergyInfoClient(gridPlayer);
                }
            }
        }
    }

    /**
     * Does nothing before loadedSlots is set. Block mode on the server writes to the block entity
     * only when the counts differ, and item mode on the server does the same for the held stack's
     * saved data, loading it first. The new counts then become the committed baseline.
     */
    private void onUpgradeContainerChanged() {
        if (!this.loadedSlots)
            return;
        int[] newCounts = readUpgradeCountsFromUi();

        sendUpgradeDeltasToServerIfClient(newCounts);

        if (upgradeContainer instanceof UpgradeCountContainer) {
            if (!gridPlayer.level().isClientSide() && craftingGrid instanceof InWorldBrareNia world) {
                OmniCommandData data = world.getBlockEntity().getOmniData();
                if (!Arrays.equals(data.getUpgrades(), newCounts)) {
                    data.setUpgrades(newCounts.clone());
                    world.getBlockEntity().updateOmniController(data);
                    world.getBlockEntity().setChanged();
                    this.dataClient = data;
                }
            }
        } else if (!gridPlayer.level().isClientSide() && disabledSlot != null) {
            Optional<ItemStack> resolved = this.disabledSlot.resolve(this.gridPlayer);
            if (resolved != null && resolved.isPresent() && !resolved.get().isEmpty()) {
                ItemStack item = resolved.get();

                OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(item, this.gridPlayer);

                if (data != null && !Arrays.equals(data.getUpgrades(), newCounts)) {
                    data.setUpgrades(newCounts.clone());
                    VirtualContainerUtil.saveOmniDataToVirtual(data, item, this.gridPlayer);
                    BrareNiaBlockItem.UpdatePlayerTransferCache(item, this.gridPlayer.level());
                    this.dataClient = data;
                    this.gridPlayer.getInventory().setChanged();
                }
            }
        }
        lastCommittedUpgradeCounts = newCounts;
        broadcastChanges();
    }

    public boolean isBlock() {
        return this.disabledSlot == null;
    }

    /**
     * Changes for the same key are summed until flushDeltas runs. Example: +5 then -2 on one key
     * leaves +3. A sum that reaches zero keeps its entry, but onChanged drops it when flushed.
     */
    public void recordDelta(ResourceKey key, long delta) {
        if (delta == 0) {
            return;
        }
        if (key == null) {
            return;
        }
        ResourceKey normalizedKey = key;
        pendingDeltas.merge(normalizedKey, delta, Long::sum);
    }

    private final Map<ResourceKey, Long> pendingDeltas = new HashMap<>();

    /**
     * Sends each summed delta through onChanged once, then empties the map so the next batch
     * starts from zero.
     */
    public void flushDeltas() {
        if (pendingDeltas.isEmpty()) {
            return;
        }

        pendingDeltas.forEach((key, delta) -> {
            onChanged(key, delta, null);
        });
        pendingDeltas.clear();
    }

    /**
     * Divides out the energy upgrades to get the base capacity, with integer division. Example:
     * lastCapacity 4000 and three energy items give multiplier 4 and baseCapacity 1000. Slot 3
     * must already hold the current count when this runs.
     */
    public void UpdateEnergyCapacity() {
        this.multiplier = 1 + upgradeContainer.getItem(3).getCount();
        this.baseCapacity = this.lastCapacity / multiplier;
    }

    /**
     * Upgrades are set first so UpdateEnergyCapacity sees the current energy count. Command
     * filters follow, then furnace entries after clearing the old ones, with fuel entries given
     * amount 1 and air keys skipped, then tracked keys. Finally the changes are broadcast, and on
     * the client the energy display is refreshed and item menus take the player's position.
     */
    private void populateUiFromData(OmniCommandData data) {
        if (upgradeContainer != null) {
            int[] u = data.getUpgrades();
            upgradeContainer.setItem(0, u[0] > 0
                    ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), u[0])
                    : ItemStack.EMPTY);
            upgradeContainer.setItem(1, u[1] > 0
                    ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), u[1])
                    : ItemStack.EMPTY);
            upgradeContainer.setItem(2, u[2] > 0
                    ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), u[2])
                    : ItemStack.EMPTY);
            upgradeContainer.setItem(3, u[3] > 0
                    ? new ItemStack(Items.INSTANCE.getOmniEnergy(), u[3])
                    : ItemStack.EMPTY);
            UpdateEnergyCapacity();
            upgradeContainer.setChanged();
        }
        if (resourceSlots != null && data.commands != null) {
            for (int i = 0; i < Math.min(resourceSlots.length, data.commands.length); i++) {
                if (resourceSlots[i] != null) {
                    resourceSlots[i].setFilter(data.commands[i].getResource());
                }
                if (coreSlots != null && coreSlots[i] != null) {
                    // only update if item stack is empty
                    boolean shouldUpdateCore = coreSlots[i].getItem().isEmpty();
                    if (shouldUpdateCore) {
                        coreSlots[i].set(ItemStack.EMPTY);
                    }
                }
            }
        }
        if (furnaceSlots != null) {
            this.furnaceContainer.clear();
            for (int i = 0; i < 8 + 4; i++) {
                PlatformResourceKey key = i < 8 ? data.furnaceData.smeltItems[i]
                        : data.furnaceData.fuelItems[i - 8];
                long amt = i < 8 ? data.furnaceData.toSmelt[i] : 1;
                if (key != null && !isAirResource(key)) {
                    furnaceContainer.set(i, new ResourceAmount(key, amt));
                    this.furnaceSlots[i].setFilter(key);
                    this.furnaceSlots[i].changeAmount(amt);
                }
            }
            containerData.setFuel(data.furnaceData.fuel);
        }
        if (trackedContainer != null) {
            for (int i = 0; i < 4; i++) {
                if (data.tracked[i] != null) {
                    trackedContainer.set(i, new ResourceAmount(data.tracked[i], 1));
                }
            }
        }

        surpressUpdate = false;
        furnaceContainer.toItemContainer().setChanged();
        trackedContainer.toItemContainer().setChanged();
        slotsChanged(furnaceContainer.toItemContainer());
        broadcastChanges();
        if (gridPlayer.level().isClientSide) {
            refreshEnergyInfoClient(gridPlayer);
            if (this instanceof BrareNiaItemContainerMenu) {
                blockEntityPosition = gridPlayer.blockPosition();
                isBlock = false;
            }
        }
    }

    /**
     * Null counts as air. Keys that are not item resources, such as fluids, are never air.
     */
    public static boolean isAirResource(@Nullable PlatformResourceKey key) {
        if (key == null)
            return true;
        if (key instanceof ItemResource itemRes) {
            Item item = itemRes.item();
            return item == net.minecraft.world.item.Items.AIR;
        }
        return false;
    }

    /**
     * Empty until loadedSlots is set. A bundle adds all of its types, so the same type can appear
     * more than once in the list.
     */
    public List<UtilityType> getUtilityTypes() {
        List<UtilityType> types = new ArrayList<>();
        if (!loadedSlots || this.crafterSlots == null || this.crafterSlots.isEmpty()) {
            return types;
        }

        for (ToggleableUtilitySlot slot : this.crafterSlots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }

            if (stack.getItem() instanceof OmniUtilityItem item) {
                types.add(item.getUtilityType());
            }

            if (stack.getItem() instanceof UtilityBundle) {
                types.addAll(UtilityBundle.getUtilityTypes(stack));
            }
        }
        return types;
    }

    /**
     * Returns false until loadedSlots is set. Otherwise it checks single utility items and the
     * contents of each bundle across the utility slots.
     */
    public boolean isUtilityInstalled(UtilityType toCheck) {
        if (!loadedSlots || this.crafterSlots == null || this.crafterSlots.isEmpty()) {
            return false;
        }
        for (ToggleableUtilitySlot slot : this.crafterSlots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.getItem() instanceof OmniUtilityItem item && item.getUtilityType() == toCheck) {
                return true;
            }
            if (stack.getItem() instanceof UtilityBundle bundle) {
                for (UtilityType item : UtilityBundle.getUtilityTypes(stack)) {
                    if (item == toCheck)
                        return true;
                }

            }
        }
        return false;
    }

    /**
     * Reads the utility types recorded on the resolved storage rather than the slots in this menu.
     * Any of the five CURIOS types is enough.
     */
    public boolean curiosInstalled() {
        if (brareNia != null) {
            for (UtilityType type : brareNia.storage.resolveStorage().utilityTypes) {
                if (type == UtilityType.CURIOS_1 || type == UtilityType.CURIOS_2 || type == UtilityType.CURIOS_3
                        || type == UtilityType.CURIOS_4 || type == UtilityType.CURIOS_5) {
                    return true;
                }
            }
        }
        return false;
    }

    public record TripleInt(int index, int x, int y) {
    };

    /**
     * The order of addSlot calls fixes every slot's menu index: matrix, furnace, result, utility,
     * tracked, disk, upgrade, marked, command, then core slots. With playerInventoryY 178,
     * slotYBase is 71, the command grid starts at y 107 and the core rows start at y 125.
     */
    public void buildCustomSlots(int playerInventoryY) {
        craftingMatrixSlots.clear();
        diskSlots.clear();
        markedContainerFilterSlots.clear();
        crafterSlots.clear();
        Arrays.fill(upgradeSlots, null);

        final int slotYBase = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT
                - 38;
        // --- Crafting matrix (3×3) ---
        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 3; ++x) {
                int sx = 20 + x * 18;
                int sy = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT
                        + y * 18 + 2;
                ToggleableSlot s = (ToggleableSlot) this.addSlot(
                        new ToggleableSlot(craftingGrid.getCraftingMatrix(),
                                x + (y * 3), sx, sy, 0, this));
                this.craftingMatrixSlots.add(s);
            }
        }
        furnaceSlots = new OmniFurnaceSlot[8 + 4];
        {
            int furnaceCounter = 0;
            for (int y = 0; y < 3; ++y) {
                for (int x = 0; x < 4; ++x) {
                    int sx = 11 + x * 18;
                    int sy = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT
                            + y * 18;
                    boolean smelting = true;
                    ResourceSlotType type = ResourceSlotType.FILTER_WITH_AMOUNT;
                    Component component;
                    // The first eight are smelt filters with amounts. The last four form the fuel
                    // row, use plain filters, and sit 7 pixels lower than the grid step, at y 152
                    // for a base of 178.
                    if (furnaceCounter < 8) {
                        component = Component.literal(
                                "Digital Furnace - The Omni Grid will smelt this quantity of the resource from storage");
                    } else {
                        smelting = false;
                        type = ResourceSlotType.FILTER;
                        Component desc = Component
                                .literal("Converts burnable items and fluid lava in storage to fuel.");
                        if (ModList.get().isLoaded("refinedtypes")) {
                            desc = Component
                                    .literal(
                                            "Converts burnable items and fluid lava in storage to fuel.\nEnergy stored in energy disks can also be used.");
                        }
                        component = desc;
                        sy += 7;
                    }
                    OmniFurnaceSlot s = (OmniFurnaceSlot) this
                            .addSlot(new OmniFurnaceSlot(smelting, this,
                                    furnaceContainer,
                                    furnaceCounter,
                                    component,
                                    sx, sy,
                                    type,
                                    furnaceSlot -> this.syncFurnace(furnaceSlot.getDataIndex())));
                    furnaceSlots[furnaceCounter] = s;
                    furnaceCounter++;
                }
            }
        }

        // --- Result slot ---
        result = (CraftingGridResultSlot) this.addSlot(
                new CraftingGridResultSlot(gridPlayer, craftingGrid, 103,
                        playerInventoryY -
                                Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT
                                + 18
                                + 2));

        // --- Utility slots (3x7) ---
        int crafterIndex = 20;
        // Twenty-one slots over disk indices 20–40, in rows of seven.
        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 7; ++x) {
                int sx = 11 + x * 18;
                int sy = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT
                        + y * 18 - 2 + 5;
                ToggleableUtilitySlot s = (ToggleableUtilitySlot) this
                        .addSlot(new ToggleableUtilitySlot(diskInventory, this,
                                crafterIndex, sx, sy));
                this.crafterSlots.add(s);
                crafterIndex++;
            }
        }

        final int bottomRowY = playerInventoryY -
                Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT
                + 36 - 2;
        final int trackedY = bottomRowY + 18;
        int trackedIndex = 0;
        this.trackedSlots = new ToggleableMonitoredResourceSlot[4];
        // Placed column by column: indices 0 and 1 at x 162, indices 2 and 3 at x 180, rows 18
        // apart.
        for (int i = 0; i < 2; i++) {
            for (int col = 0; col < 2; col++) {
                int sx = 162 + i * 18;
                int sy = trackedY + col * 18 - 40;
                trackedSlots[trackedIndex] = (ToggleableMonitoredResourceSlot) this
                        .addSlot(new ToggleableMonitoredResourceSlot(trackedContainer, trackedIndex,
                                Component.empty(),
                                sx,
                                sy, ResourceSlotType.FILTER, this));

                trackedIndex++;
            }
        }

        // --- Disk inventory ---

        for (int i = 0; i < 4; i++) {
            getDiskSlots()
                    .add(this.addSlot(
                            new ToggleableDiskSlot(diskInventory, i, -16, 4 + 18 * i, -1, this)));
            getDiskSlots()
                    .add(this.addSlot(
                            new ToggleableDiskSlot(diskInventory, i + 4, -34, 4 + 18 * i, -1, this)));
        }
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            // Block mode forwards the change through syncUpgrade. Item mode records the count in
            // dataClient and, on the server, in dataServer for the debounced save.
            final boolean isCountBacked = upgradeContainer instanceof UpgradeCountContainer;
            OmniUpgradeSlot u = new OmniUpgradeSlot(getUpgradeContainer(), i, 191, 152 + 18 * i,
                    upgradeSlot -> {
                        if (isCountBacked) {
                            this.syncUpgrade(idx);
                        } else {
                            ItemStack s = upgradeContainer.getItem(idx);
                            int amount = s.isEmpty() ? 0 : s.getCount();
                            int[] up = getDataClient().getUpgrades();
                            up[idx] = amount;
                            getDataClient().setUpgrades(up);
                            if (!gridPlayer.level().isClientSide()) {
                                syncUpgradeDataItemModeImmediate(idx, amount);
                            }
                        }
                    });
            upgradeSlots[i] = u;

            addSlot(u);
        }
        // Backed by disk indices 17–19. Their x is offset by 1000.
        for (int i = 0; i < 3; i++) {
            MarkedContainerFilterSlot marked = new MarkedContainerFilterSlot(diskInventory, i + 17,
                    128 + 18 * i + 1000, slotYBase + 54);
            markedContainerFilterSlots.add(marked);

            this.addSlot(marked);
        }

        // A fresh 16-entry container is made on each build, so the command filters start empty
        // until populateUiFromData sets them.
        ResourceContainer commands = ResourceContainerImpl.createForFilter(16);
        int resourceCounter = 0;
        int coreCounter = 0;
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                OmniResourceSlot s = (OmniResourceSlot) this.addSlot(new OmniResourceSlot(commands, resourceCounter,
                        Component.literal("Left-Click to Configure\n").withStyle(ChatFormatting.GREEN)
                                .append(Component.literal("Right-Click to Clear").withStyle(ChatFormatting.YELLOW)),
                        135 + col * 18, slotYBase + 18 * row + 36, ResourceSlotType.FILTER,
                        c -> this.syncSlot(c.getDataIndex()), this));
                resourceSlots[resourceCounter] = s;
                resourceCounter++;
            }
        }
        int yCoreBase = slotYBase + 18
                + 36;
        int counter = 0;
        // Ten core slots, disk indices 50–59, in five columns of two starting at x 11.
        List<TripleInt> slotList = slotPositions(50, 11,
                yCoreBase, 5, 2);

        for (TripleInt cord : slotList) {
            ToggleableCoreSlot coreSlot = (ToggleableCoreSlot) this
                    .addSlot(new ToggleableCoreSlot(diskInventory, this, cord.index, cord.x,
                            cord.y, counter));
            coreSlots[counter] = coreSlot;
            counter++;
        }

        // Six core slots, disk indices 60–65, in three columns of two starting at x 108.
        slotList = slotPositions(60, 108,
                yCoreBase, 3, 2);

        for (TripleInt cord : slotList) {
            ToggleableCoreSlot coreSlot = (ToggleableCoreSlot) this
                    .addSlot(new ToggleableCoreSlot(diskInventory, this, cord.index, cord.x,
                            cord.y, counter));
            coreSlots[counter] = coreSlot;
            counter++;
        }

        // Four core slots, disk indices 66–69. The running counter ends at 20, filling coreSlots
        // exactly.
        slotList = slotPositions(66, 168,
                yCoreBase, 2, 2);

        for (TripleInt cord : slotList) {
            ToggleableCoreSlot coreSlot = (ToggleableCoreSlot) this
                    .addSlot(new ToggleableCoreSlot(diskInventory, this, cord.index, cord.x,
                            cord.y, counter));
            coreSlots[counter] = coreSlot;
            counter++;
        }

        // Item menus with no known position use the player's current block position.
        if (blockEntityPosition == null && !isBlock) {
            blockEntityPosition = gridPlayer.blockPosition();
        }

        furnaceUiReady = true;
    }

    /**
     * Lists positions column by column, giving each a consecutive index. Example: startingIndex 50
     * at (11, 125) with width 5 and height 2 gives 50 at (11,125), 51 at (11,143), 52 at (29,125),
     * and so on up to 59 at (83,143).
     */
    public List<TripleInt> slotPositions(int startingIndex, int x, int y, int width, int height) {
        List<TripleInt> positions = new ArrayList<>();
        for (int i = 0; i < width; i++) {
            for (int o = 0; o < height; o++) {
                positions.add(new TripleInt(startingIndex, x + i * 18, y +
                        o * 18));
                startingIndex++;
            }
        }
        return positions;
    }
}
