/*
 * Server and client container menu for a Refined Storage grid that adds a crafting matrix, twelve
 * digital-furnace filter slots, sixteen command filter slots, twenty core slots, twenty-one
 * utility slots, eight disk slots, four upgrade slots and four monitored-resource slots. The
 * client constructor builds the slots from menu data and asks the server for a data sync; until
 * onSyncDataReceived runs, clicks are ignored and slot callbacks stay silent. On the server,
 * changes call markDataServerDirty, which sets updateScheduled; each broadcastChanges then runs
 * serverTick, which throttles and calls updateVirtualData to write the OmniCommandData and disk
 * inventory to the block entity or the held item. Upgrade counts move by UpdateUpgrades packets in
 * block mode and through the item's virtual data when disabledSlot is set.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.OmniTransferManager;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.ToggleableDiskSlot;
import com.brarenia.Utils.ToggleableQuickCraftingSlot;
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
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.api.support.slotreference.SlotReference;
import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.grid.CraftingGrid;
import com.refinedmods.refinedstorage.common.grid.GridData;
import com.refinedmods.refinedstorage.common.grid.view.ItemGridResource;
import com.refinedmods.refinedstorage.common.support.FilteredContainer;
import com.refinedmods.refinedstorage.common.support.containermenu.ResourceSlotType;
import com.refinedmods.refinedstorage.common.support.packet.s2c.S2CPackets;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance exists per side of an open screen; isClientMenu records which constructor built it.
 * dataServer is filled only by the server constructor, and dataClient is the copy the UI reads.
 */
public class AbstractBrareNiaContainerMenu extends AbstractGridContainerMenu {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBrareNiaContainerMenu.class);
    /**
     * The crafting matrix, furnace grid, utility grid and core rows are placed relative to the
     * player inventory Y using this offset. With the base Y of 178, the top matrix row lands at
     * 178 - 69 + 2 = 111.
     */
    private static final int Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT = 69;
    public long power=0;
    public final Player gridPlayer;
    /**
     * The client constructor sets this to a ClientCraftingGrid and the server constructor sets it
     * to the BrareNia grid itself. Block-mode code tests it against InWorldBrareNia to reach the
     * block entity.
     */
    private final CraftingGrid craftingGrid;
    @Nullable
    private Consumer<Boolean> activenessListener;
    @Nullable
    private ResourceRepositoryFilter<GridResource> filterBeforeFilteringBasedOnCraftingMatrixItems;
    public BrareNia brareNia;
    /**
     * The UI-side command data. getDataClient lazily replaces a null value with empty data that
     * has zero upgrades.
     */
    private OmniCommandData dataClient;
    /**
     * Server-side command data. The server constructor sets it; updateVirtualData replaces it with
     * data read back from the disk inventory.
     */
    public OmniCommandData dataServer;
    public boolean closeConfig = false;
    private final RateLimiter storageUpdater = RateLimiter.create(1);
    public final List<ToggleableSlot> craftingMatrixSlots = new ArrayList<>();
    public final List<ToggleableUtilitySlot> utilitySlots = new ArrayList<>();
    /**
     * Indexes 0 to 7 are smelt targets with an amount; indexes 8 to 11 are fuel filters without an
     * amount. syncFurnaceServer and populateUiFromData map the two ranges that way.
     */
    public OmniFurnaceSlot[] furnaceSlots = new OmniFurnaceSlot[12];
    public CraftingGridResultSlot result;
    @Nullable
    public BlockPos blockEntityPosition;
    @Nullable
    public BlockPos blockPos;
    private SlotReference referenceCopy;
    /**
     * Shared by the disk slots (indexes 0 to 7), marked filter slots (17 to 19), utility slots (20
     * to 40) and core slots (50 to 69). The client creates 80 slots; the server receives its
     * container from the opener.
     */
    private final FilteredContainer diskInventory;
    private final ArrayList<Slot> diskSlots = new ArrayList<>();
    public SimpleContainer upgradeContainer;
    /**
     * Index 0 holds speed, 1 stack, 2 range and 3 energy upgrades, matching the order of
     * OmniCommandData.getUpgrades().
     */
    public final OmniUpgradeSlot[] upgradeSlots = new OmniUpgradeSlot[4];
    /**
     * One filter slot per OmniCommand. resized and buildCustomSlots recreate the array on each
     * layout.
     */
    public OmniResourceSlot[] resourceSlots = new OmniResourceSlot[16];
    public ToggleableCoreSlot[] coreSlots = new ToggleableCoreSlot[20];
    /**
     * Set to false on the client only when this menu is a BrareNiaItemContainerMenu. removed reads
     * it when it records whether the client list should stop.
     */
    private boolean isBlock = true;

    private long[] storageInfoClient = new long[]{0, 0, 0, 0, 0, 0};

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
        storageInfoClient = v;
    }

    public ToggleableMonitoredResourceSlot[] getTrackedSlots() {
        return trackedSlots;
    }

    /**
     * Base player-inventory Y used for the first layout built by buildAllSlotsFirstTime.
     */
    private static final int PLAYER_INV_Y_BASE = 178;
    public List<ItemStack> autocraftable = new ArrayList<>();
    private boolean loadedSlots = false;
    /**
     * The last upgrade counts known to be committed. The -1 values differ from any real count, so
     * every index counts as changed until a sync or a click sets a real value.
     */
    private int[] lastCommittedUpgradeCounts = new int[]{-1, -1, -1, -1};
    /**
     * Allows about ten upgrade packet batches per second; a batch that does not get a permit is
     * not sent.
     */
    private final RateLimiter upgradeSendLimiter = RateLimiter.create(10.0);
    /**
     * One permit every two seconds. Both sides gate their periodic work in broadcastChanges with
     * it: the energy drain on the server and the resource refresh on the client.
     */
    private final RateLimiter drainLimiter = RateLimiter.create(0.5);
    private final RateLimiter energyLimiter = RateLimiter.create(0.5);
    /**
     * While true, clicked returns without doing anything. onSyncDataReceived clears it.
     */
    private boolean awaitingInitialSync = false;
    public int multiplier = 1;


    public long baseCapacity = 1;
    /**
     * The client constructor overwrites both values with the capacity and stored amount carried in
     * the menu data.
     */
    public long lastCapacity = baseCapacity, lastStored = 1;
    public boolean dirtyEnergy = false;
    /**
     * Set by markDataServerDirty, validateCommands and updateVirtualData. serverTick clears it
     * before it calls updateVirtualData.
     */
    public boolean updateScheduled = false;
    /**
     * Wall-clock milliseconds of the latest markDataServerDirty call on the server.
     */
    private long lastDataServerChange = 0;

    public boolean disableCoreUpdates = false;
    /**
     * slotsChanged sets it and serverTick clears it.
     */
    public boolean updateImmediete = false;

    /**
     * Tabs 0 and 1 show the command slots (see showCommandSlots). Tab 2 makes broadcastChanges
     * mark the utility cache dirty at each drain interval.
     */
    public int tabPage = 0;
    /**
     * True only while loadCraftingMatrix copies stored stacks into the matrix slots.
     */
    public boolean surpressUpdate = false;

    public boolean screenIsTransferPanel = false;

    public List<MarkedContainerFilterSlot> markedContainerFilterSlots = new ArrayList<>();
    public QuickPatternContainer quickPatternContainer;
    /**
     * Identifies this storage's proxied inventory. The server resolves it in broadcastChanges and
     * the client in populateUiFromData. isDisabledPlayerSlot compares remote items against it.
     */
    public UUID storageReference;
    public OmniTransferManager transferManager;
    public ToggleableMonitoredResourceSlot[] trackedSlots = new ToggleableMonitoredResourceSlot[4];
    public ToggleableResourceSlot toggleableResourceSlot;

    /**
     * One slot's index into the disk inventory and its screen position, as produced by
     * slotPositions.
     */
    public record TripleInt(int index, int x, int y) {
    }

    public GridData gridData;
    private boolean furnaceUiReady = false;
    @Nullable
    private GridData clientGridData;
    /**
     * True only when the menu was built by the client-data constructor.
     */
    private final boolean isClientMenu;
    public int smeltProcess = 0;

    public OmniFurnaceContainerData containerData;

    /**
     * Twelve filter entries that back furnaceSlots; their amounts carry the smelt quantities.
     */
    public final ResourceContainer furnaceContainer = ResourceContainerImpl.createForFilter(12);
    /**
     * Four filter entries that back trackedSlots. Each amount is set to 1 because only the
     * resource matters.
     */
    public final ResourceContainer trackedContainer = ResourceContainerImpl.createForFilter(4);
    /**
     * A value of -1 marks that the disk inventory listener has not yet run, so its first call only
     * records a baseline.
     */
    private int lastDiskItemCount = -1;
    public RateLimiter refreshDataLimiter = RateLimiter.create(10.0);
    /**
     * Result of getResourceList, kept while resourcesDirty is false.
     */
    public java.util.List<GridResource> cachedResources = java.util.List.of();
    public boolean resourcesDirty = true;
    public boolean loadedCrafting = false;
    public boolean urgent = false;
    public RateLimiter spamBlocker = RateLimiter.create(1.0);
    /**
     * Earliest wall-clock millisecond at which serverTick may run a non-urgent update.
     */
    private long nextAllowedUpdate = 0;
    /**
     * Gates updateVirtualData to about ten runs per second. removed replaces it with a fresh
     * limiter so the final save on close gets a permit.
     */
    public RateLimiter rateLimiter = RateLimiter.create(10.0);
    /**
     * Set when the number of filled disk inventory slots changes. updateVirtualData then calls
     * resetStorage once and clears it.
     */
    private boolean shouldReset = false;
    public static boolean resetting = false;
    /**
     * Per-resource sums of changes gathered by recordDelta until flushDeltas sends them.
     */
    private final Map<ResourceKey, Long> pendingDeltas = new HashMap<>();

    /**
     * Starts at -1; populateUiFromData sets it to 30 on the client.
     */
    public int sortDelayTicks = -1;


    /**
     * Client-side constructor. The disk inventory and upgrade container must exist before
     * buildAllSlotsFirstTime, because the slots it adds reference both. It then sets
     * awaitingInitialSync and sends RequestOmniDataSync, so clicks are ignored until
     * onSyncDataReceived runs.
     */
    public AbstractBrareNiaContainerMenu(
            final MenuType<? extends AbstractGridContainerMenu> type,
            final int syncId,
            final Inventory inv,
            final BrareNiaMenuData data
    ) {
        super(type, syncId, inv, data.gridData());

        this.craftingGrid = new ClientCraftingGrid();
        this.dataClient = data.data();
        this.gridPlayer = inv.player;
        this.gridData =data.gridData();
        this.containerData = new OmniFurnaceContainerData();
        this.addDataSlots(containerData);
        this.lastCapacity = data.capacity();
        this.lastStored = data.stored();
        // Eighty slots that accept only items passing the storage container validator. They cover
        // the disk, filter, utility and core indexes that buildCustomSlots uses.
        this.diskInventory = new FilteredContainer(80, StorageContainerItem.stackValidator());
        this.upgradeContainer = new SimpleContainer(4);
        buildAllSlotsFirstTime();
        this.awaitingInitialSync = true;
        this.clientGridData = data.gridData();
        this.isClientMenu = true;
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new RequestOmniDataSync());
    }

    /**
     * Counts the filled slots in indexes 0 to 79, so utility and core items count along with
     * disks.
     */
    private int countDiskItems() {
        int count = 0;
        for (int i = 0; i < 80; i++) {
            if (!diskInventory.getItem(i).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Server-side constructor, given the live grid, its disk inventory and the command data. It
     * attaches the disk inventory listener, picks the upgrade container for block or item mode,
     * builds the slots, and then fills the upgrades from the matching source.
     */
    public AbstractBrareNiaContainerMenu(
            final MenuType<? extends AbstractGridContainerMenu> type,
            final int syncId,
            final Inventory inv,
            final BrareNia grid,
            final EnergyStorage energyStorage,
            final FilteredContainer diskInventory,
            final OmniCommandData cmd
    ) {
        super(type, syncId, inv, grid);

        this.craftingGrid = grid;
        this.gridPlayer = inv.player;
        this.diskInventory = diskInventory;
        this.brareNia = grid;

        this.containerData = new OmniFurnaceContainerData();
        this.addDataSlots(containerData);
        this.dataServer = cmd;
        this.dataClient = cmd;

        // The listener is attached only on the server, so the client copy never triggers resets or
        // saves.
        if (!gridPlayer.level().isClientSide) {
            this.diskInventory.addListener(c -> {
                int currentCount = countDiskItems();

                // The first callback only records the baseline count and schedules an urgent save;
                // it does not request a storage reset.
                if (lastDiskItemCount == -1) {
                    lastDiskItemCount = currentCount;
                    this.utilityCacheDirty=true;
                    urgent = true;
                    markDataServerDirty();
                    return;
                }

                // A change in the number of filled slots triggers a reset of the storage view.
                // Swapping one disk for another leaves the count the same, for example 3 and 3,
                // and so does not trigger it.
                if (currentCount != lastDiskItemCount) {
                    lastDiskItemCount = currentCount;
                    urgent = true;
                    shouldReset = true;
                    this.utilityCacheDirty=true;
                    diskInventory.setChanged();
                    broadcastChanges();
                    markDataServerDirty();
                }
            });
        }

        this.clientGridData = null;
        this.isClientMenu = false;

        // Keeps dataClient non-null even when no command data was passed; dataServer stays as
        // given.
        this.dataClient = (cmd != null) ? cmd : new OmniCommandData();

        // In block mode the upgrade container is an UpgradeCountContainer for the in-world grid,
        // filled from the block entity. Otherwise a plain four-slot container is filled from the
        // command data.
        if (this.brareNia instanceof InWorldBrareNia worldGrid) {
            this.upgradeContainer = new UpgradeCountContainer(worldGrid);
            buildAllSlotsFirstTime();
            loadUpgradesIntoContainerServer();
        } else {
            this.upgradeContainer = new SimpleContainer(4);
            buildAllSlotsFirstTime();
            populateUiFromData(getDataClient());
            loadUpgradesAndCores(cmd);
        }
        // The listener is added only when the upgrade container is a SimpleContainer. Each change
        // re-reads the counts and broadcasts.
        if (this.upgradeContainer instanceof SimpleContainer sc) {
            sc.addListener(c -> {
                this.onUpgradeContainerChanged();
                this.broadcastChanges();
            });
        }
    }

    /**
     * Builds the first layout with the fixed base Y, using the same path as a later resize.
     */
    private void buildAllSlotsFirstTime() {
        this.resized(PLAYER_INV_Y_BASE, 0, 0);
    }

    /**
     * Copies the block entity's upgrade counts into the upgrade container as item stacks, and its
     * tracked resources into trackedContainer. For counts {2, 0, 1, 0}, slot 0 gets 2 speed
     * upgrades, slot 2 gets 1 range upgrade, and slots 1 and 3 are left empty.
     */
    private void loadUpgradesIntoContainerServer() {
        if (!(this.craftingGrid instanceof InWorldBrareNia world)) return;
        int[] up = world.getBlockEntity().getOmniData().getUpgrades();
        for (int i = 0; i < 4; i++) {
            // Each upgrade index maps to a fixed item; a count of zero or less gives an empty
            // stack.
            ItemStack stack = switch (i) {
                case 0 -> up[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), up[i]) : ItemStack.EMPTY;
                case 1 -> up[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), up[i]) : ItemStack.EMPTY;
                case 2 -> up[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), up[i]) : ItemStack.EMPTY;
                case 3 -> up[i] > 0 ? new ItemStack(Items.INSTANCE.getOmniEnergy(), up[i]) : ItemStack.EMPTY;
                default -> ItemStack.EMPTY;
            };
            upgradeContainer.setItem(i, stack);
        }
        upgradeContainer.setChanged();
        // Only non-null tracked entries are written; existing entries in the other positions stay.
        if (trackedContainer != null) {
            for (int i = 0; i < 4; i++) {
                if (world.getBlockEntity().getOmniData().tracked[i] != null) {
                    trackedContainer.set(i, new ResourceAmount(world.getBlockEntity().getOmniData().tracked[i], 1));
                }
            }
        }
        trackedContainer.toItemContainer().setChanged();
    }

    /**
     * The slot lists and arrays are cleared and recreated before the superclass re-adds its slots,
     * so no list keeps slots from the previous layout. The superclass gets the inventory Y plus 3,
     * while buildCustomSlots positions its slots from the unshifted Y. A new transfer manager with
     * rules for core, disk, utility and upgrade slots is created on every layout.
     */
    @Override
    public void resized(int playerInventoryY, int topYStart, int topYEnd) {
        craftingMatrixSlots.clear();
        diskSlots.clear();
        utilitySlots.clear();
        resourceSlots = new OmniResourceSlot[16];
        furnaceSlots = new OmniFurnaceSlot[12];
        super.resized(playerInventoryY + 3, topYStart, topYEnd);
        buildCustomSlots(playerInventoryY);
        this.transferManager = new OmniTransferManager(this);
        this.transferManager.addRule(ToggleableCoreSlot.class);
        this.transferManager.addRule(ToggleableDiskSlot.class);
        this.transferManager.addRule(ToggleableUtilitySlot.class);
        this.transferManager.addRule(OmniUpgradeSlot.class);

    }

    public void setActivenessListener(@Nullable Consumer<Boolean> activenessListener) {
        this.activenessListener = activenessListener;
    }

    /**
     * A player slot is locked when it holds an OmniProxyRemoteItem whose storage reference equals
     * this menu's, or when it holds the same item and components as the stack behind disabledSlot.
     * A null slot is never locked.
     */
    private boolean isDisabledPlayerSlot(final Slot slot) {
        if (slot == null) {
            return false;
        }
        if (slot.hasItem() && slot.getItem().getItem() instanceof OmniProxyRemoteItem &&
                slot.getItem().has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()) && Objects.equals(slot.getItem().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), storageReference)) {
            return true;
        }
        if (disabledSlot == null) {
            return false;
        }
        return ItemStack.isSameItemSameComponents(
                disabledSlot.resolve(gridPlayer).get(),
                slot.getItem()
        );
    }

    /**
     * Scales the configured energy capacity by one plus the energy-upgrade count. A capacity of
     * 1,000,000 with 3 energy upgrades gives 4,000,000.
     */
    public long getMaxPower() {
        long power = Platform.getConfig().getBrareNia().getEnergyCapacity();
        return (1 + dataClient.getUpgrades()[3]) * (power);
    }

    /**
     * Runs only after the initial sync, and never for locked player slots. After the normal click,
     * an upgrade slot's new count is committed: in block mode the client sends it to the server
     * and the server writes it into the block entity; in item mode the server stores it in
     * dataServer.
     */
    @Override
    public void clicked(final int slotId, final int button, final ClickType type, final Player player) {
        if (awaitingInitialSync) {
            return;
        }

        // Clicks outside the menu use slot ids such as -999, so the index is range-checked before
        // any lookup.
        if (slotId >= 0 && slotId < this.slots.size()) {
            final Slot slot = this.slots.get(slotId);
            if (isDisabledPlayerSlot(slot)) {
                return;
            }
        }

        super.clicked(slotId, button, type, player);
        if (slotId >= 0 && slotId < this.slots.size()) {
            Slot slot = this.slots.get(slotId);
            if (slot instanceof OmniUpgradeSlot) {
                int idx = slot.getContainerSlot();
                int amount = slot.getItem().isEmpty() ? 0 : slot.getItem().getCount();
                if (upgradeContainer instanceof UpgradeCountContainer) {
                    if (player.level().isClientSide()) {
                        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(idx, amount));
                    } else if (this.craftingGrid instanceof InWorldBrareNia world) {
                        OmniCommandData d = world.getBlockEntity().getOmniData();
                        int[] up = d.getUpgrades();
                        // The block entity is updated and marked changed only when the count
                        // actually differs, which avoids needless saves on repeated clicks.
                        if (up[idx] != amount) {
                            up[idx] = amount;
                            d.setUpgrades(up);
                            world.getBlockEntity().updateOmniController(d);
                            world.getBlockEntity().setChanged();
                            this.dataClient = d;
                        }
                    }
                } else {
                    if (!player.level().isClientSide()) {
                        syncUpgradeDataItemModeImmediate(idx, amount);
                    }
                }

                // Recording the committed count stops sendUpgradeDeltasToServerIfClient from
                // sending the same value again.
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
     * Lazily supplies command data with four zero upgrade counts, so callers can index
     * getUpgrades() without null checks.
     */
    public OmniCommandData getDataClient() {
        if (dataClient == null) {
            this.dataClient = new OmniCommandData();
            dataClient.setUpgrades(new int[]{0, 0, 0, 0});
        } else if (dataClient.getUpgrades() == null) {
            dataClient.setUpgrades(new int[]{0, 0, 0, 0});
        }
        return dataClient;
    }

    /**
     * After the normal slot sync, the server links this menu to the resolved storage if it has no
     * menu yet and resolves storageReference once. At most every two seconds it extracts the
     * printer drain from grid energy and flags the command resource container changed, and then it
     * runs serverTick. On the client the same limiter only marks the resource list dirty.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (gridPlayer != null && !gridPlayer.level().isClientSide) {
            if (brareNia.storage != null) {
                if (brareNia.storage.resolveStorage() != null) {
                    if (brareNia.storage.resolveStorage().menu == null) {
                        brareNia.storage.resolveStorage().menu = this;
                    }
                }
            }
            // The reference comes from the item behind disabledSlot in item mode, or from the
            // block entity in block mode. Once set, it is not resolved again.
            if (storageReference == null) {
                if (disabledSlot != null) {
                    storageReference = BrareNiaBlockItem.getOrCreate(disabledSlot.resolve(gridPlayer).get());
                } else if (brareNia instanceof InWorldBrareNia inWorldBrareNia && inWorldBrareNia.getBlockEntity() instanceof AbstractBrareNiaBlockEntity<?> abstractBrareNiaBlockEntity) {
                    storageReference = abstractBrareNiaBlockEntity.getStorageReference();
                }
            }

            if (drainLimiter != null&&drainLimiter.tryAcquire()) {
                if (this.tabPage == 2) {
                    this.utilityCacheDirty=true;
                }
                if (brareNia != null) {
                    if (brareNia.storage != null) {
                        if (brareNia.storage.resolveStorage() != null) {
                            brareNia.energyStorage.extract(brareNia.storage.resolveStorage().consumePrinterDrain(), Action.EXECUTE);
                            if (brareNia.storage.getProxxy().dirtyResourceSlots) {
                                resourceSlots[0].container.setChanged();
                                brareNia.storage.getProxxy().dirtyResourceSlots = false;
                            }
                        }
                    }
                }
            }


            // Exceptions from serverTick are logged so they do not escape broadcastChanges.
            try {
                serverTick();
            } catch (Exception e) {
                LOGGER.error("serverTick() exception", e);
            }
        }
        if (gridPlayer.level().isClientSide()) {
            if (drainLimiter != null&&drainLimiter.tryAcquire()) {
                markResourcesDirty();
            }
        }
    }

    /**
     * Saves the matrix and commits the command data right away instead of waiting for serverTick.
     * In item mode it refreshes the held item's transfer cache. In block mode it writes to the
     * block entity, marks its proxied inventory dirty, saves the proxied inventory and runs
     * updateVirtualData.
     */
    public void updateCommandsInstant() {
        SaveCraftingMatrix();
        if (disabledSlot != null) {
            java.util.Optional<ItemStack> resolved = disabledSlot.resolve(gridPlayer);
            if (resolved.isPresent()) {
                ItemStack item = resolved.get();
                BrareNiaBlockItem.UpdatePlayerTransferCache(item, gridPlayer.level(),getDiskInventory());
            }
        }
        if (this.craftingGrid instanceof InWorldBrareNia world) {
            world.getBlockEntity().updateOmniController(dataServer);
            world.getBlockEntity().setChanged();
            world.getBlockEntity().proxxy.setDirty(true);
            ModInitializer.SaveProxxyInventory(storageReference, gridPlayer.level(), diskInventory);
            updateVirtualData();
        }
        this.diskInventory.setChanged();
        gridPlayer.getInventory().setChanged();
        gridPlayer.containerMenu.broadcastChanges();

    }

    /**
     * Keeps double-click item collection from pulling from locked player slots or the crafting
     * result.
     */
    @Override
    public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) {
        if (isDisabledPlayerSlot(slot)) {
            return false;
        }

        if (slot instanceof CraftingGridResultSlot) {
            return false;
        }

        return super.canTakeItemForPickAll(stack, slot);
    }

    /**
     * Fills the given stack in place with a new random crafting-pattern id and the current matrix
     * layout, read from craftingGrid or, when that is null, from brareNia.
     */
    public void createPattern(ItemStack result) {
        final var patternState = new PatternState(UUID.randomUUID(), PatternType.CRAFTING);
        result.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getPatternState(), patternState);
        if (craftingGrid != null) {
            final var state = new CraftingPatternState(false, this.craftingGrid.getCraftingMatrix().asPositionedCraftInput());
            result.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getCraftingPatternState(), state);
        } else {
            final var state = new CraftingPatternState(false, this.brareNia.getCraftingMatrix().asPositionedCraftInput());
            result.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getCraftingPatternState(), state);
        }
    }

    /**
     * Places one item copied from the stack into the first empty slot that accepts it, and leaves
     * the caller's stack unchanged. It returns false for an empty stack or when no slot accepts
     * it, and marks the utility cache dirty only on success.
     */
    public boolean tryPlaceInEmptySlot(List<ToggleableUtilitySlot> slots, ItemStack stack) {
        if (stack.isEmpty()) return false;

        for (Slot slot : slots) {
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                ItemStack toInsert = stack.copy();
                toInsert.setCount(1);
                slot.set(toInsert);
                slot.setChanged();
                this.utilityCacheDirty=true;
                return true;
            }
        }
        return false;
    }

    /**
     * Handles shift-clicks. The quick-pattern slot turns a blank pattern from storage into a
     * pattern for the current matrix; disabled toggleable slots do nothing; the crafting result
     * crafts in bulk on the server; other slots go to the transfer manager first and fall back to
     * the superclass.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int slotIndex) {
        final Slot slot = this.getSlot(slotIndex);
        if (slot instanceof ToggleableQuickCraftingSlot ts) {
            if (player instanceof ServerPlayer sp) {
                ItemStack pattern = getPattern();
                createPattern(pattern);
                ItemResource blankPattern = new ItemResource(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getPattern());
                PlayerActor patternActor = new PlayerActor(sp.getName().getString());
                // The blank pattern is first extracted with SIMULATE. Only when exactly one is
                // available does placement run, and only after a successful placement is it
                // extracted for real, so nothing is consumed when no utility slot is free.
                boolean result = this.brareNia.storage.extract(blankPattern, 1, Action.SIMULATE, patternActor) == 1
                        && tryPlaceInEmptySlot(this.utilitySlots, pattern);
                if (result) {
                    this.brareNia.storage.extract(blankPattern, 1, Action.EXECUTE, patternActor);
                }
            }
            return ItemStack.EMPTY;
        }
        if (slot instanceof ToggleableSlot toggleableSlot && !toggleableSlot.isValid()) {
            return ItemStack.EMPTY;
        }
        if (slot instanceof ToggleableResourceSlot toggleableResource && !toggleableResource.isValid()) {
            return ItemStack.EMPTY;
        }
        if (!player.level().isClientSide() && slot instanceof CraftingGridResultSlot resultSlot && resultSlot.hasItem()) {
            ItemStack crafted = resultSlot.onQuickCraft(player);
            this.craftingGrid.acceptQuickCraft(player, crafted);
            return ItemStack.EMPTY;
        }
        // The transfer manager's result is kept when it moved something or emptied the slot.
        // Otherwise the superclass move is tried.
        ItemStack before = slot.getItem().copy();
        if (!before.isEmpty()) {
            ItemStack routedResult = this.transferManager.move(slotIndex);
            if (!routedResult.isEmpty() || slot.getItem().isEmpty()) {
                return routedResult;
            }
        }
        return super.quickMoveStack(player, slotIndex);
    }

    /**
     * On the server, saves the matrix and upgrade counts and writes the tracked filters into
     * dataServer. On the client, records by storage reference whether the client list should stop
     * and when the menu was last opened.
     */
    @Override
    public void removed(final Player player) {
        if (!player.level().isClientSide()) {
            SaveCraftingMatrix();
            flushUpgradeStateOnClose(player);
        } else {
            if (storageReference != null) {
                BrareNiaBlockItem.stopClient.put(storageReference, (!isBlock && BrareNiaBlockItem.updateClientList(dataClient)));
                BrareNiaBlockItem.lastOpened.put(storageReference, System.currentTimeMillis());
            }
        }


        if (!player.level().isClientSide) {
            // Tracked filters persist only while the MONITOR core is installed; without it all
            // four entries are cleared.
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
            // The fresh limiter means the following updateVirtualData call is not turned away by
            // the rate limit.
            rateLimiter = RateLimiter.create(10.0);
            updateVirtualData();
        }
        super.removed(player);
    }

    public void markResourcesDirty() {
        this.resourcesDirty = true;
    }

    /**
     * Rebuilds only when marked dirty. The list holds the repository view plus each cached
     * autocraftable output that has no stored amount, is not sticky and is not already in the
     * view; a pattern output with 0 stored thus appears as an extra entry. The cached list cannot
     * be modified.
     */
    public java.util.List<GridResource> getResourceList() {
        if (!this.resourcesDirty) {
            return this.cachedResources;
        }
        final var repo = getRepository();
        final java.util.List<GridResource> baseView = repo.getViewList();
        final java.util.ArrayList<GridResource> list =
                new java.util.ArrayList<>(baseView.size() + cachedAutocraftables.size());

        list.addAll(baseView);
        if (!cachedAutocraftables.isEmpty()) {
            for (var rl : cachedAutocraftables) {
                if (repo.getAmount(rl) > 0 || repo.isSticky(rl)) {
                    continue;
                }
                var grid = toGridRes(rl);
                if (!baseView.contains(grid)) {
                    list.add(grid);
                }
            }
        }
        this.cachedResources = java.util.List.copyOf(list);
        this.resourcesDirty = false;

        return this.cachedResources;
    }

    /**
     * Writes the counts now shown in the upgrade container to their owner: the held item's virtual
     * data in item mode, or the block entity in block mode. In item mode it stops if the item can
     * no longer be resolved or is empty.
     */
    private void flushUpgradeStateOnClose(final Player player) {
        int[] counts = readUpgradeCountsFromUi();
        if (disabledSlot != null) {
            java.util.Optional<ItemStack> resolved = disabledSlot.resolve(player);
            if (!resolved.isPresent() || resolved.get().isEmpty()) return;

            ItemStack item = resolved.get();
            OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(item, this.gridPlayer);
            // Data missing from the item starts fresh, so the counts are still saved.
            if (data == null) data = new OmniCommandData();

            data.setUpgrades(counts);
            VirtualContainerUtil.saveOmniDataToVirtual(data, item, this.gridPlayer);
            BrareNiaBlockItem.UpdatePlayerTransferCache(item, player.level(),getDiskInventory());
            this.dataClient = data;
        } else {
            if (this.craftingGrid instanceof InWorldBrareNia world) {
                OmniCommandData d = world.getBlockEntity().getOmniData();
                d.setUpgrades(counts);
                world.getBlockEntity().updateOmniController(d);
                world.getBlockEntity().setChanged();
                this.dataClient = d;
            }
        }
    }

    public List<ToggleableSlot> getCraftingMatrixSlots() {
        return this.craftingMatrixSlots;
    }

    /**
     * Sends the clear request to the server; clear does the actual work there.
     */
    public void clearClient(final boolean toPlayerInventory) {
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new CraftingGridClearPacket(toPlayerInventory));
    }

    public void clear(final boolean toPlayerInventory) {
        this.craftingGrid.clearMatrix(this.gridPlayer, toPlayerInventory);
    }

    /**
     * Builds a copy of the storage contents plus the crafting matrix and player inventory stacks,
     * so recipe transfer can count items from all three places.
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

    /**
     * Matrix and result slots hint at their own item. Other slots use the superclass lookup.
     */
    @Override
    @Nullable
    protected ResourceKey getResourceForAutocraftableHint(final Slot slot) {
        if (slot.container == craftingGrid.getCraftingMatrix() || slot.container == craftingGrid.getCraftingResult()) {
            return ItemResource.ofItemStack(slot.getItem());
        }
        return super.getResourceForAutocraftableHint(slot);
    }

    @Override
    public boolean isLargeSlot(final Slot slot) {
        return slot.container == craftingGrid.getCraftingResult() || super.isLargeSlot(slot);
    }


    /**
     * Does nothing unless craftingGrid is a BrareNia.
     */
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
     * true requests spreading and false requests balancing of the matrix items on the server.
     */
    public void spreadPacket(boolean spread) {
        if (spread) {
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new CraftingGridSpreadPacket());
        } else {
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new CraftingGridBalancePacket());
        }
    }

    public void depositPacket(boolean deposit, ItemStack filter) {
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new ItemTransferPacket(deposit, filter));
    }

    /**
     * Requires craftingGrid to be a BrareNia, since it is cast without a check.
     */
    public void depositItems(boolean deposit, ItemStack item) {
        BrareNia c = ((BrareNia) craftingGrid);
        c.depositItems(gridPlayer, deposit, item);
    }

    public void transferRecipe(List<List<ItemResource>> recipe) {
        this.craftingGrid.transferRecipe(this.gridPlayer, recipe);
    }

    /**
     * Narrows the grid view to item resources that appear in the crafting matrix, keeping the
     * previous filter so it can be restored.
     */
    public void filterBasedOnCraftingMatrixItems() {
        final Set<ItemResource> craftingMatrixItems = getCraftingMatrixItems();
        this.filterBeforeFilteringBasedOnCraftingMatrixItems = getRepository().setFilterAndSort(
                (view, resource) -> resource instanceof ItemGridResource itemResource && craftingMatrixItems.contains(itemResource.getItemResource())
        );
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
     * Does nothing unless a crafting-matrix filter is active.
     */
    public void stopFilteringBasedOnCraftingMatrixItems() {
        if (filterBeforeFilteringBasedOnCraftingMatrixItems == null) {
            return;
        }
        getRepository().setFilterAndSort(filterBeforeFilteringBasedOnCraftingMatrixItems);
        this.filterBeforeFilteringBasedOnCraftingMatrixItems = null;
    }

    /**
     * Copies up to nine stored stacks into the matrix slots, skipping null entries and the fake
     * placeholder item. Setting loadedCrafting at the end allows SaveCraftingMatrix to run, so an
     * unloaded, empty matrix cannot overwrite the stored one.
     */
    public void loadCraftingMatrix() {
        if (dataServer == null || dataServer.craftingMatrix == null) {
            return;
        }
        surpressUpdate = true;
        for (int i = 0; i < 9; i++) {
            if (dataServer.craftingMatrix[i] != null) {
                ItemStack s = dataServer.craftingMatrix[i];
                if (s.getItem() != Items.INSTANCE.getFakeBrareNia()) {
                    getCraftingMatrixSlots().get(i).set(s.isEmpty() ? ItemStack.EMPTY : s.copy());
                }
            }
        }
        craftingGrid.getCraftingMatrix().setChanged();
        surpressUpdate = false;
        loadedCrafting = true;
    }

    /**
     * Stores a copy of each matrix stack, or null for an empty one, then schedules a save. It is
     * skipped until loadCraftingMatrix has run.
     */
    public void SaveCraftingMatrix() {
        if (dataServer == null || !(loadedCrafting)) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            ItemStack s = craftingGrid.getCraftingMatrix().getItem(i);
            dataServer.craftingMatrix[i] = s.isEmpty() ? null : (s.copy());
        }
        markDataServerDirty();
    }

    /**
     * Slots backed by the disk inventory are excluded from transfers.
     */
    protected boolean canTransferSlot(final Slot slot) {
        return slot.container != this.diskInventory;
    }

    /**
     * Sends a grid update to a server player for platform resource keys only. A zero change is
     * dropped.
     */
    public void onChanged(final ResourceKey resource, final long change, @Nullable TrackedResource trackedResource) {
        TrackedResource tracked = trackedResource;
        if (resource instanceof PlatformResourceKey platformResource) {
            if (change == 0) {
                return;
            }
            if (this.playerInventory.player instanceof ServerPlayer sp) {
                S2CPackets.sendGridUpdate(sp, platformResource, change, tracked);
            }
        }
    }

    /**
     * Snapshots every resource in the root storage together with its tracked info, invalidates the
     * view, then replays each amount as a change so the client rebuilds its list. The snapshot is
     * taken before invalidate so the replay uses the values from before the reset.
     */
    public void resetStorage() {
        OmniProxxyStorage rootStorage = brareNia.storage;
        if (rootStorage == null) {
            return;
        }
        List<TrackedSnapshot> snapshots = new ArrayList<>();
        rootStorage.getAll().forEach(ra -> {
            if (ra == null) {
                return;
            }
            TrackedResource tr = AbstractBrareNiaContainerMenu.this.getTrackedResource(ra.resource());
            snapshots.add(new TrackedSnapshot(ra.resource(), ra.amount(), tr));
        });
        this.invalidate();
        for (TrackedSnapshot snap : snapshots) {
            this.onChanged(snap.resource(), snap.amount(), snap.tracked());
        }
    }

    record TrackedSnapshot(ResourceKey resource, long amount, @Nullable TrackedResource tracked) {
    }

    /**
     * Index -1 clears all sixteen command filters and commands locally. For any other index, after
     * the slots have loaded, it copies the slot's filter into that command and sends it when
     * running on the physical client.
     */
    public void syncSlot(int index) {
        if (index == -1) {
            for (int i = 0; i < 16; i++) {
                resourceSlots[i].change(ItemStack.EMPTY, false);
                getDataClient().commands[i] = new OmniCommand();
            }
            return;
        }
        if (!loadedSlots) {
            return;
        }
        PlatformResourceKey res = resourceSlots[index].getResource();
        OmniCommand cmd = getDataClient().commands[index];
        cmd.setResource(res);
        if (FMLEnvironment.dist.isClient()) {
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateCommand(index, cmd));
        }
    }

    /**
     * An empty furnace slot is sent as an empty-item key with amount 1. The server side treats
     * that key as air and removes the entry.
     */
    public void syncFurnace(int index) {
        if (!loadedSlots) {
            return;
        }
        if (FMLEnvironment.dist.isClient()) {
            ResourceAmount amt = furnaceContainer.get(index);
            PlatformResourceKey key;
            long amount;
            if (amt == null) {
                amount = 1;
                key = ItemResource.ofItemStack(ItemStack.EMPTY);
            } else {
                key = (PlatformResourceKey) amt.resource();
                amount = amt.amount();
            }
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateFurnace(index, key, amount));
        }
    }

    public boolean showCommandSlots() {
        return ((tabPage == 0 || tabPage == 1) && !screenIsTransferPanel);
    }

    /**
     * Sends the count only in block mode, where the server owns the count container, and only
     * after the slots have loaded.
     */
    public void syncUpgrade(int index) {
        if (!loadedSlots) {
            return;
        }
        if (!(upgradeContainer instanceof UpgradeCountContainer)) {
            return;
        }
        ItemStack s = upgradeContainer.getItem(index);
        int amount = s.isEmpty() ? 0 : s.getCount();
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(index, amount));
    }

    /**
     * Prefers dataServer over the data passed in. A missing or short upgrade array is replaced by
     * four zeros, mirrored into dataClient and shown as stacks in the upgrade container.
     */
    private void loadUpgradesAndCores(@Nullable OmniCommandData cmdFromOpener) {
        OmniCommandData data = (dataServer != null) ? dataServer : cmdFromOpener;
        if (data == null) {
            return;
        }
        int[] counts = data.getUpgrades();
        if (counts == null || counts.length < 4) {
            counts = new int[]{0, 0, 0, 0};
        }
        getDataClient().setUpgrades(counts);
        for (int i = 0; i < 4; i++) {
            ItemStack stack = switch (i) {
                case 0 -> counts[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), counts[i])
                        : ItemStack.EMPTY;
                case 1 -> counts[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), counts[i])
                        : ItemStack.EMPTY;
                case 2 -> counts[i] > 0
                        ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), counts[i])
                        : ItemStack.EMPTY;
                case 3 -> counts[i] > 0
                        ? new ItemStack(Items.INSTANCE.getOmniEnergy(), counts[i])
                        : ItemStack.EMPTY;
                default -> ItemStack.EMPTY;
            };
            upgradeContainer.setItem(i, stack);
        }
        upgradeContainer.setChanged();
    }

    /**
     * Converts a resource key into a grid resource with Refined Storage's repository mapper.
     */
    public GridResource toGridRes(ResourceKey rk) {
        return ((GridResource) RefinedStorageApi.INSTANCE.getGridResourceRepositoryMapper().apply(rk));
    }

    /**
     * The incoming tracked resource is ignored. A copy of this menu's own tracked entry for the
     * key, or null, is passed on instead.
     */
    @Override
    public void onResourceUpdate(final ResourceKey resource, final long amount, @Nullable final TrackedResource trackedResource) {
        TrackedResource tr = null;
        if (getTrackedResource(resource) != null) {
            tr = new TrackedResource(getTrackedResource(resource).getSourceName(), getTrackedResource(resource).getTime());
        }
        super.onResourceUpdate(resource, amount, tr);
    }

    /**
     * Fills the UI from the server's data while loadedSlots is still false, so the slot callbacks
     * that fire during filling do not send the values back. Only then does it set the committed
     * upgrade baseline (padded or cut to four), accept clicks, enable the slot callbacks and load
     * the matrix.
     */
    public void onSyncDataReceived(OmniCommandData synced) {
        this.dataClient = synced;
        populateUiFromData(synced);
        loadUpgradesAndCores(synced);
        lastCommittedUpgradeCounts = java.util.Arrays.copyOf(synced.getUpgrades(), 4);
        this.awaitingInitialSync = false;
        this.loadedSlots = true;
        this.loadCraftingMatrix();
    }


    /**
     * Out-of-range indexes are ignored.
     */
    public void clearTarget(int index) {
        if (index < 0 || index >= dataServer.blockTargets.length) {
            return;
        }
        dataServer.blockTargets[index] = null;
    }

    /**
     * Server only. It records the change time and, if no update is pending, sets updateScheduled
     * and schedules an air block tick 60 ticks ahead at the player's position. serverTick consumes
     * the flag on a later broadcastChanges.
     */
    public void markDataServerDirty() {
        if (gridPlayer.level().isClientSide) return;
        lastDataServerChange = System.currentTimeMillis();
        if (!updateScheduled) {
            updateScheduled = true;
            gridPlayer.level().scheduleTick(gridPlayer.blockPosition(), net.minecraft.world.level.block.Blocks.AIR, 60);
        }
    }

    public ResourceKey getTestRes() {
        return new ItemResource(net.minecraft.world.item.Items.DIAMOND_BLOCK);
    }

    /**
     * True when the resource's recipe-mod key is among the outputs gathered from installed
     * patterns and bundles.
     */
    public boolean isOmniAutocraftable(GridResource gr) {
        return cachedAutocraftables.contains(gr.getResourceForRecipeMods());
    }

    /**
     * Runs a pending update no more than once per 500 ms, unless urgent, which skips the wait and
     * sets the next gap to 50 ms. A non-urgent update at 1000 ms sets the next allowed time to
     * 1500; a call at 1200 returns and leaves updateScheduled set.
     */
    private void serverTick() {
        if (gridPlayer.level().isClientSide) return;
        if (!updateScheduled) return;
        long now = System.currentTimeMillis();
        if (now < nextAllowedUpdate&&!urgent) return;
        nextAllowedUpdate = now +( urgent?50:500);
        updateScheduled = false;
        urgent = false;
        updateImmediete = false;
        updateVirtualData();
    }

    /**
     * Saves the matrix, refreshes command data from the disk inventory and writes both to the
     * virtual storage of the held item or of the block entity. It then resets the storage view if
     * the disk count changed and saves the proxied inventory. When the limiter refuses, it re-arms
     * updateScheduled so serverTick tries again.
     */
    public void updateVirtualData() {
        if (!rateLimiter.tryAcquire()) {
            updateScheduled = true;
            return;
        }
        SaveCraftingMatrix();
        if (toggleableResourceSlot instanceof ResourceContainer) {
            ((ResourceContainer) toggleableResourceSlot.container).remove(0);
        }
        BrareNia c = ((BrareNia) craftingGrid);
        this.utilityCacheDirty = true;
        // Grants the advancement once the server data reports full upgrades and cores.
        if (this.player instanceof ServerPlayer sp && dataServer.isFullyUpgradedAndCored()) {
            TransferUtils.giveAdvancement(sp, "omni_potent", "never");
        }
        if (disabledSlot != null) {
            java.util.Optional<ItemStack> resolved = disabledSlot.resolve(gridPlayer);
            if (resolved.isPresent() && !resolved.get().isEmpty()) {
                ItemStack item = resolved.get();
                dataServer = VirtualContainerUtil.readOmniDataFromInventory(diskInventory, dataServer);
                VirtualContainerUtil.saveVirtualInventoryAndOmniData(diskInventory, dataServer, storageReference, gridPlayer.level());
                gridPlayer.getInventory().setChanged();
                gridPlayer.containerMenu.broadcastChanges();
                BrareNiaBlockItem.UpdatePlayerTransferCache(item, gridPlayer.level(),diskInventory);
            }
        } else {
            if (c instanceof InWorldBrareNia world) {
                dataServer = VirtualContainerUtil.readOmniDataFromInventory(diskInventory, dataServer);
                VirtualContainerUtil.saveVirtualInventoryAndOmniData(diskInventory, dataServer, world.getBlockEntity().getStorageReference(), gridPlayer.level());
                world.updateStorage();
                gridPlayer.getInventory().setChanged();
                gridPlayer.containerMenu.broadcastChanges();
                if (world.getBlockEntity().proxxy != null) {
                    world.getBlockEntity().proxxy.setDirty(true);
                }
                // In block mode each run schedules the next one, so saves keep repeating at
                // serverTick's pace.
                updateScheduled = true;
            }
        }
        if (shouldReset) {
            resetStorage();
        }
        shouldReset = false;
        urgent = false;
        ModInitializer.SaveProxxyInventory(storageReference, gridPlayer.level(), diskInventory);
    }

    @Override
    public void broadcastFullState() {
        super.broadcastFullState();
    }

    /**
     * Index -1 resets all sixteen commands without scheduling a save. Out-of-range indexes are
     * ignored. Any other index is stored and committed right away.
     */
    public void syncDataSlotServer(int index, OmniCommand command) {
        if (index == -1) {
            for (int i = 0; i < 16; i++) {
                dataServer.commands[i] = new OmniCommand();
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
     * Rejects bad indexes, slots that are not built yet, and negative amounts. A null or air key
     * removes the entry. Indexes 0 to 7 store a smelt item and amount; indexes 8 to 11 store only
     * a fuel item, so index 9 writes fuelItems[1].
     */
    public void syncFurnaceServer(int index, PlatformResourceKey key, long amt) {
        if (index < 0 || index >= furnaceSlots.length || furnaceSlots[index] == null || amt < 0) {
            return;
        }
        ResourceAmount ra = ((key != null && !isAirResource(key)) ? new ResourceAmount(key, amt) : null);
        if (ra == null) {
            furnaceContainer.remove(index);
        } else {
            furnaceContainer.set(index, ra);
        }
        furnaceSlots[index].setFilter(key);
        furnaceSlots[index].changeAmount(amt);
        if (index < 8) {
            dataServer.furnaceData.smeltItems[index] = key;
            dataServer.furnaceData.toSmelt[index] = amt;
        } else {
            dataServer.furnaceData.fuelItems[index - 8] = key;
        }
        markDataServerDirty();
    }

    /**
     * Maps a command to the cores it needs. Actions 0 to 9 each need one core and others need
     * NONE; target 1 adds NONE, 3 adds PLAYER and above 10 adds REMOTE; a positive mode adds
     * FILTER, and the inverted and linked flags add their cores. Action 1 with target 12 and mode
     * 2 needs PULL, REMOTE and FILTER.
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
     * Replaces every command whose required cores are not all installed with a blank command and
     * schedules an update. The passed object is changed in place and returned.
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
     * Checks each core by its ordinal in the installed array. An ordinal past the end of the array
     * counts as not installed.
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

    /**
     * With the XP utility installed on the server, a half-resource extract of an XP-tagged fluid
     * turns stored fluid into player experience instead of moving fluid. Every other extraction
     * goes to the superclass.
     */
    @Override
    public boolean onExtract(final PlatformResourceKey resource, final GridExtractMode extractMode, final boolean cursor) {
        if (!isUtilityInstalled(UtilityType.XP_HANLDER)) {
            return super.onExtract(resource, extractMode, cursor);
        }
        if (gridPlayer.level().isClientSide) {
            return super.onExtract(resource, extractMode, cursor);
        }
        if (!(resource instanceof FluidResource fr)) {
            return super.onExtract(resource, extractMode, cursor);
        }
        if (!fr.fluid().is(OmniItemProxxy.XP_TAG)) {
            return super.onExtract(resource, extractMode, cursor);
        }
        if (extractMode != GridExtractMode.HALF_RESOURCE) {
            return super.onExtract(resource, extractMode, cursor);
        }
        var player = gridPlayer;
        var availableFluid = brareNia.storage.get(fr);
        // 20 units of experience fluid make one experience point
        if (availableFluid < 20) {
            return true;
        }
        // Only whole points are granted. 130 units give 6 points and extract 120, leaving 10;
        // fewer than 20 units do nothing, yet the method still reports the extraction handled.
        int xpToGrant = (int) (availableFluid / 20);

        if (xpToGrant <= 0) {
            return true;
        }
        long fluidToExtract = xpToGrant * 20L;
        long extractedFluid = brareNia.storage.extract(fr, fluidToExtract, Action.EXECUTE, new PlayerActor("XP"));
        // Experience comes from what was actually extracted, so a short extraction grants fewer
        // points.
        player.giveExperiencePoints((int) (extractedFluid / 20L));
        return true;
    }


    /**
     * Item mode only. It stores the count in dataServer while the held item still resolves, then
     * schedules a save and resyncs the player's inventory.
     */
    private void syncUpgradeDataItemModeImmediate(int index, int amount) {
        if (disabledSlot == null) return;
        java.util.Optional<ItemStack> resolved = disabledSlot.resolve(gridPlayer);
        if (!resolved.isPresent() || resolved.get().isEmpty()) return;
        int[] list = dataServer.getUpgrades();
        list[index] = amount;
        dataServer.setUpgrades(list);
        markDataServerDirty();
        this.gridPlayer.getInventory().setChanged();
        this.gridPlayer.containerMenu.broadcastChanges();
    }


    /**
     * Ignores a missing upgrade array, out-of-range indexes and negative amounts.
     */
    public void syncUpgradeData(int index, int amount) {
        int[] list = dataServer.getUpgrades();
        if (list == null || index < 0 || index >= list.length || amount < 0) {
            return;
        }
        list[index] = amount;
        dataServer.setUpgrades(list);
        markDataServerDirty();
        broadcastChanges();
    }


    /**
     * The client forwards the tab to the server; both sides then keep the same tab and
     * transfer-panel state.
     */
    public void UpdateServerTab(int tab, boolean screenIsTransferPanel) {
        if (gridPlayer.level().isClientSide) {
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new SyncTabPacket(tab, screenIsTransferPanel));
        }
        this.tabPage = tab;
        this.screenIsTransferPanel = screenIsTransferPanel;
    }

    /**
     * Index 17 toggles brute-force crafting and mirrors it into container data slot 3, which syncs
     * to the client. Other in-range indexes toggle that command's disabled flag and commit right
     * away.
     */
    public void syncBooleanData(int index) {
        if (index == 17) {
            brareNia.bruteForceCrafting = !brareNia.bruteForceCrafting;
            dataServer.bruteforce = brareNia.bruteForceCrafting;
            if (dataServer.bruteforce){
                containerData.set(3, 1);
            }else{
                containerData.set(3, 0);
            }
            broadcastChanges();
            markDataServerDirty();
            return;
        }
        if (index < 0 || index >= dataServer.disabledCommands.length) {
            return;
        }
        dataServer.disabledCommands[index] = !dataServer.disabledCommands[index];
        updateCommandsInstant();
    }

    /**
     * Core slots start at disk index 50, so the index is shifted before the lookup; 53 becomes
     * core id 3. The server refreshes storage and pushes the whole command data to the client.
     */
    public void syncCoreData(int index, boolean insertedCore) {
        index -= 50;
        CoreTypes type = CoreTypes.fromId(index);
        if (dataServer != null) {
            dataServer.setCoreInstalled(type, insertedCore);
            markDataServerDirty();
            if ((gridPlayer instanceof ServerPlayer sp)) {
                brareNia.updateStorage();
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(sp, new UpdateCommandData(dataServer));
            }
        }
        if (dataClient != null) {
            dataClient.setCoreInstalled(type, insertedCore);
        }

    }

    /**
     * Matrix changes are saved, upgrade changes are committed, and any slot change schedules a
     * server save before the superclass handles it.
     */
    @Override
    public void slotsChanged(final Container container) {
        if (container == this.craftingGrid.getCraftingMatrix()) {
            SaveCraftingMatrix();
        }
        if (container == this.upgradeContainer) {
            onUpgradeContainerChanged();
        }
        markDataServerDirty();
        this.updateImmediete = true;
        super.slotsChanged(container);
    }

    /**
     * Reads each upgrade slot's stack size; an empty slot counts as 0.
     */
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
     * Client only. The local upgrade data always takes the new counts. Packets go out only in
     * block mode, only when the limiter allows, and only for indexes that differ from the last
     * committed counts.
     */
    private void sendUpgradeDeltasToServerIfClient(int[] newCounts) {
        if (!this.gridPlayer.level().isClientSide()) {
            return;
        }
        dataClient.setUpgrades(newCounts);
        if (!isBlockMode()) {
            return;
        }
        if (!upgradeSendLimiter.tryAcquire()) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (lastCommittedUpgradeCounts[i] != newCounts[i]) {
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(i, newCounts[i]));
            }
        }
    }

    /**
     * Skipped until the slots have loaded. It then forwards the counts from the client and, on the
     * server, writes them to the block entity or the held item only when they differ from the
     * stored array. Finally the counts become the new committed baseline.
     */
    private void onUpgradeContainerChanged() {
        if (!loadedSlots) {
            return;
        }
        int[] newCounts = readUpgradeCountsFromUi();
        sendUpgradeDeltasToServerIfClient(newCounts);
        if (upgradeContainer instanceof UpgradeCountContainer) {
            if (!this.gridPlayer.level().isClientSide() && this.craftingGrid instanceof InWorldBrareNia world) {
                OmniCommandData data = world.getBlockEntity().getOmniData();
                if (!java.util.Arrays.equals(data.getUpgrades(), newCounts)) {
                    data.setUpgrades(newCounts.clone());
                    world.getBlockEntity().updateOmniController(data);
                    world.getBlockEntity().setChanged();
                    this.dataClient = data;
                }
            }
        } else {
            if (!this.gridPlayer.level().isClientSide() && this.disabledSlot != null) {
                java.util.Optional<ItemStack> resolved = disabledSlot.resolve(gridPlayer);
                if (resolved != null && resolved.isPresent() && !resolved.get().isEmpty()) {
                    ItemStack item = resolved.get();
                    OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(item, gridPlayer);
                    if (data != null && !java.util.Arrays.equals(data.getUpgrades(), newCounts)) {
                        data.setUpgrades(newCounts.clone());
                        VirtualContainerUtil.saveOmniDataToVirtual(data, item, gridPlayer);
                        BrareNiaBlockItem.UpdatePlayerTransferCache(item, gridPlayer.level(),getDiskInventory());
                        this.dataClient = data;
                        gridPlayer.getInventory().setChanged();
                    }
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
     * Adds the change to the pending sum for its key; zero changes and null keys are ignored. +64
     * followed by -16 flushes as a single +48, and sums that cancel to 0 are dropped by onChanged.
     */
    public void recordDelta(ResourceKey key, long delta) {
        if (delta == 0 || key == null) return;
        ResourceKey normalizedKey = key;
        pendingDeltas.merge(normalizedKey, delta, Long::sum);
    }

    /**
     * Sends each accumulated change with the resource's current tracked info, then empties the
     * buffer.
     */
    public void flushDeltas() {
        if (pendingDeltas.isEmpty()) {
            return;
        }
        for (var delta : pendingDeltas.entrySet()) {
            TrackedResource tr = getTrackedResource(delta.getKey());
            onChanged(delta.getKey(), delta.getValue(), tr);
        }
        pendingDeltas.clear();
    }

    /**
     * Loads upgrades, command filters, furnace entries and tracked filters from the data into the
     * slots. The client then resolves storageReference; the server applies the brute-force flag
     * and schedules an urgent save.
     */
    private void populateUiFromData(OmniCommandData data) {
        if (upgradeContainer != null) {
            int[] u = data.getUpgrades();
            upgradeContainer.setItem(0, u[0] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), u[0]) : ItemStack.EMPTY);
            upgradeContainer.setItem(1, u[1] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), u[1]) : ItemStack.EMPTY);
            upgradeContainer.setItem(2, u[2] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), u[2]) : ItemStack.EMPTY);
            upgradeContainer.setItem(3, u[3] > 0 ? new ItemStack(Items.INSTANCE.getOmniEnergy(), u[3]) : ItemStack.EMPTY);
            upgradeContainer.setChanged();
        }

        if (resourceSlots != null && data.commands != null) {
            for (int i = 0; i < Math.min(resourceSlots.length, data.commands.length); i++) {
                if (resourceSlots[i] != null) {
                    resourceSlots[i].setFilter(data.commands[i].getResource());
                }
                // Only core slots that are already empty are set, and they are set to empty, so
                // installed cores stay in place.
                if (coreSlots != null && coreSlots[i] != null) {
                    boolean shouldUpdateCore = coreSlots[i].getItem().isEmpty();
                    if (shouldUpdateCore) {
                        coreSlots[i].set(ItemStack.EMPTY);
                    }
                }
            }
        }

        if (furnaceSlots != null) {
            // The furnace container is cleared first, so entries missing from the data do not
            // survive. Fuel entries get amount 1 because fuel slots carry no quantity.
            this.furnaceContainer.clear();
            for (int i = 0; i < 12; i++) {
                PlatformResourceKey key = (i < 8) ? data.furnaceData.smeltItems[i] : data.furnaceData.fuelItems[i - 8];
                long amt = (i < 8) ? data.furnaceData.toSmelt[i] : 1;
                if (key != null && !isAirResource(key)) {
                    furnaceContainer.set(i, new ResourceAmount(key, amt));
                    furnaceSlots[i].setFilter(key);
                    furnaceSlots[i].changeAmount(amt);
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


        this.surpressUpdate = false;
        this.furnaceContainer.toItemContainer().setChanged();
        this.trackedContainer.toItemContainer().setChanged();
        slotsChanged(this.furnaceContainer.toItemContainer());

        if (gridPlayer.level().isClientSide) {
            sortDelayTicks = 30;
            if (this.disabledSlot != null) {
                // In item mode the reference must be on the held item; requireNonNull throws if it
                // is missing.
                storageReference = Objects.requireNonNull(this.disabledSlot.resolve(gridPlayer).get().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
            } else if (storageReference == null) {
                // Without disabledSlot, a remote item in the main hand supplies the reference;
                // failing that, the client-wide reference is used.
                if (gridPlayer != null && gridPlayer.getMainHandItem().getItem() instanceof OmniProxyRemoteItem &&
                        gridPlayer.getMainHandItem().has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) {
                    storageReference = gridPlayer.getMainHandItem().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
                }
                if (storageReference == null) {
                    storageReference = ClientModInitializer.getStorageReferenceForClient();
                }
            }
            if (this instanceof BrareNiaItemContainerMenu) {
                this.blockEntityPosition = gridPlayer.blockPosition();
                this.isBlock = false;
            }
        } else {
            if (brareNia != null) {
                brareNia.bruteForceCrafting = data.bruteforce;
            }
            if (data.bruteforce){
                containerData.set(3, 1);
            }else{
                containerData.set(3, 0);
            }
            markDataServerDirty();
            urgent=true;
        }
        broadcastChanges();
    }

    /**
     * A null key or the air item counts as air; fluid keys never do.
     */
    public static boolean isAirResource(@Nullable PlatformResourceKey key) {
        if (key == null) return true;
        if (key instanceof ItemResource itemRes) {
            Item item = itemRes.item();
            if (item == net.minecraft.world.item.Items.AIR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the utility types of single utility items and bundles in the utility slots, with
     * duplicates kept. It returns an empty list before the slots have loaded.
     */
    public List<UtilityType> getUtilityTypes() {
        List<UtilityType> types = new ArrayList<>();
        if (!loadedSlots || utilitySlots == null || utilitySlots.isEmpty()) {
            return types;
        }
        for (ToggleableUtilitySlot slot : utilitySlots) {
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                if (stack.getItem() instanceof OmniUtilityItem item) {
                    types.add(item.getUtilityType());
                }
                if (stack.getItem() instanceof UtilityBundle) {
                    types.addAll(UtilityBundle.getUtilityTypes(stack));
                }
            }
        }
        return types;
    }

    private EnumSet<UtilityType> cachedUtilities = EnumSet.noneOf(UtilityType.class);
    public List<ResourceKey> cachedAutocraftables = new ArrayList<>();
    public boolean utilityCacheDirty = true;

    /**
     * Rebuilds the installed-utility set and the list of autocraftable outputs from bundles and
     * pattern items in the utility slots. Before the slots have loaded it leaves both empty and
     * marks the cache clean.
     */
    private void rebuildUtilityCache() {
        cachedUtilities.clear();
        cachedAutocraftables.clear();
        if (!loadedSlots || utilitySlots == null || utilitySlots.isEmpty()) {
            utilityCacheDirty = false;
            return;
        }

        for (ToggleableUtilitySlot slot : utilitySlots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof OmniUtilityItem item) {
                cachedUtilities.add(item.getUtilityType());
            }
            if (stack.getItem() instanceof UtilityBundle bundle) {
                cachedUtilities.addAll(UtilityBundle.getUtilityTypes(stack));
                cachedAutocraftables.addAll(UtilityBundle.getPatternOutputs(stack, gridPlayer.level()));
            }
            if (stack.getItem() instanceof PatternItem util && util.getPattern(stack, gridPlayer.level()).isPresent()) {
                for (ResourceAmount res : util.getPattern(stack, gridPlayer.level()).get().layout().outputs()) {
                    cachedAutocraftables.add(res.resource());
                }
            }
        }
        utilityCacheDirty = false;
    }

    /**
     * The server reads the proxied storage's utility set. The client rebuilds its cache when it is
     * dirty or empty, so an empty cache is rebuilt on every call.
     */
    public boolean isUtilityInstalled(UtilityType toCheck) {
        if (!gridPlayer.level().isClientSide) {
            return brareNia.storage.getProxxy().utilityTypes.contains(toCheck);
        }
        if (utilityCacheDirty || cachedUtilities.isEmpty()) {
            rebuildUtilityCache();
        }
        return cachedUtilities.contains(toCheck);
    }


    public ItemStack getPattern() {
        ItemStack pattern = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getPattern());
        return pattern;
    }

    /**
     * Adds all custom slots in a fixed order: matrix, furnace, command-request display, result,
     * utility, quick pattern, tracked, disk, upgrade, marked filter, command and core. With Y 178,
     * slotYBase is 178 - 69 - 38 = 71 and the matrix rows sit at 111, 129 and 147.
     */
    public void buildCustomSlots(final int playerInventoryY) {
        this.craftingMatrixSlots.clear();
        this.diskSlots.clear();
        markedContainerFilterSlots.clear();
        this.utilitySlots.clear();
        Arrays.fill(this.upgradeSlots, null);
        int slotYBase = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT - 38;
        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 3; ++x) {
                final int sx = 20 + x * 18;
                final int sy = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT + y * 18 + 2;
                ToggleableSlot s = (ToggleableSlot) this.addSlot(new ToggleableSlot(this.craftingGrid.getCraftingMatrix(), x + y * 3, sx, sy, 0, this));
                this.craftingMatrixSlots.add(s);
            }
        }
        int furnaceCounter = 0;
        this.furnaceSlots = new OmniFurnaceSlot[12];

        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                int sx = 11 + x * 18;
                int sy = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT + y * 18;
                Component component;
                boolean smelting = true;
                ResourceSlotType type = ResourceSlotType.FILTER_WITH_AMOUNT;

                // The first eight furnace slots (rows 0 and 1) are smelt targets with an amount.
                // The last four are fuel filters without an amount, placed 7 pixels lower.
                if (furnaceCounter < 8) {
                    component = Component.literal("Digital Furnace - The Omni Grid will smelt this quantity of the resource from storage");
                } else {
                    smelting = false;
                    type = ResourceSlotType.FILTER;
                    sy += 7;
                    component = Component.literal("Converts burnable items and fluid lava in storage to fuel.");
                    if (ModList.get().isLoaded("refinedtypes")) {
                        component = Component.literal("Converts burnable items and fluid lava in storage to fuel.\nEnergy stored in energy disks can also be used.");
                    }
                }

                OmniFurnaceSlot s = (OmniFurnaceSlot) this.addSlot(new OmniFurnaceSlot(
                        smelting, this, this.furnaceContainer, furnaceCounter,
                        component, sx, sy, type, slot -> syncFurnace(slot.getDataIndex())
                ));

                this.furnaceSlots[furnaceCounter] = s;
                furnaceCounter++;
            }
        }

        ResourceContainer commandRequested = ResourceContainerImpl.createForFilter(1);

        // A single display slot placed far off screen at Y -9999.
        toggleableResourceSlot = (ToggleableResourceSlot) this.addSlot(new ToggleableResourceSlot(commandRequested, 0,
                Component.literal("A command requested this to be smelt"), 70, -9999, ResourceSlotType.FILTER, this, 1));
        toggleableResourceSlot.isFurnaceDisplay = true;

        this.result = (CraftingGridResultSlot) this.addSlot(new CraftingGridResultSlot(gridPlayer, this.craftingGrid, 103, playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT + 18 + 2));
        // Twenty-one utility slots in a 7 by 3 grid map to disk inventory indexes 20 to 40.
        int indx = 20;
        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 7; ++x) {
                final int sx = 11 + x * 18;
                final int sy = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT + y * 18 - 2 + 5;
                ToggleableUtilitySlot s = (ToggleableUtilitySlot) this.addSlot(new ToggleableUtilitySlot(diskInventory,this,indx, sx, sy));
                utilitySlots.add(s);
                indx++;
            }
        }

        this.quickPatternContainer = new QuickPatternContainer();
        // The quick-pattern slot sits up and to the left of the result slot and is pre-filled with
        // a blank pattern.
        Slot tqs = this.addSlot(new ToggleableQuickCraftingSlot(this.quickPatternContainer, 0, result.x - 26, result.y - 22,0,this));
        tqs.set(getPattern());
        this.quickPatternContainer.setItem(0, getPattern());
        quickPatternContainer.setChanged();

        final int bottomRowY   = playerInventoryY - Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT + 2 * 18 - 2;
        final int trackedY     = bottomRowY     + 18;
        trackedSlots = new ToggleableMonitoredResourceSlot[4];
        int idx0 = 0;
        // A 2 by 2 grid; at Y 178 it lands at x 162 and 180 and y 121 and 139.
        for (int i = 0; i < 2; ++i) {
            for (int o = 0; o < 2; ++o) {
                final int sx = i * 18 + (9 * 18);
                final int sy = trackedY + o * 18 - 40;
                trackedSlots[idx0] = (ToggleableMonitoredResourceSlot) this.addSlot(
                        new ToggleableMonitoredResourceSlot(trackedContainer, idx0, Component.empty(), sx, sy, ResourceSlotType.FILTER, this)
                );
                idx0++;
            }
        }


        // Indexes 0 to 3 sit in a column at x -16 and indexes 4 to 7 in a column at x -34, left of
        // the screen's origin.
        for (int i = 0; i < 4; ++i) {
            this.getDiskSlots().add(this.addSlot(new ToggleableDiskSlot(diskInventory, i, -16, 4 + 18 * i, -1,this)));
            this.getDiskSlots().add(this.addSlot(new ToggleableDiskSlot(diskInventory, i + 4, -34, 4 + 18 * i, -1,this)));
        }

        // The callback sends a packet when the container is count-backed. Otherwise it writes the
        // count into the local data and, on the server, into dataServer.
        for (int i = 0; i < 4; ++i) {
            int idx = i;
            boolean isCountBacked = (upgradeContainer instanceof UpgradeCountContainer);
            var u = new OmniUpgradeSlot(
                    getUpgradeContainer(), i,
                    191, 152 + 18 * i,
                    slot -> {
                        if (isCountBacked) {
                            syncUpgrade(idx);
                        } else {
                            ItemStack stack = upgradeContainer.getItem(idx);
                            int amount = stack.isEmpty() ? 0 : stack.getCount();
                            int[] up = getDataClient().getUpgrades();
                            up[idx] = amount;
                            getDataClient().setUpgrades(up);
                            if (!gridPlayer.level().isClientSide()) {
                                syncUpgradeDataItemModeImmediate(idx, amount);
                            }
                        }
                    }
            );
            upgradeSlots[i] = u;
            addSlot(u);
        }
        for (int i = 0; i < 3; ++i) {
            // Disk indexes 17 to 19, with X shifted by 1000.
            MarkedContainerFilterSlot marked = new MarkedContainerFilterSlot(diskInventory, i + 17, 128 + 18 * i + 1000, slotYBase + 54);
            markedContainerFilterSlots.add(marked);
            this.addSlot(marked);
        }


        // A fresh 16-entry filter container backs the command slots on every layout.
        ResourceContainer commands = ResourceContainerImpl.createForFilter(16);

        int resourceCounter = 0;
        int coreCounter = 0;

        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 4; ++col) {
                int sx = 135 + col * 18;
                int sy = slotYBase + 18 * row + 36;

                OmniResourceSlot s = (OmniResourceSlot) this.addSlot(new OmniResourceSlot(
                        commands,
                        resourceCounter,
                        Component.literal("Left-Click to Configure\n").withStyle(ChatFormatting.GREEN)
                                .append(Component.literal("Right-Click to Clear").withStyle(ChatFormatting.YELLOW)),
                        sx, sy,
                        ResourceSlotType.FILTER,
                        c -> syncSlot(c.getDataIndex()), this
                ));

                resourceSlots[resourceCounter] = s;
                resourceCounter++;
            }
        }

        // Three groups of core slots fill disk indexes 50 to 59 (5 by 2), 60 to 65 (3 by 2) and 66
        // to 69 (2 by 2), twenty in all, matching coreSlots.
        int yCoreBase = slotYBase + 36 + 18;
        int counter = 0;
        for (var cord : slotPositions(50, 11, yCoreBase, 5, 2,18)) {
            var coreSlot = new ToggleableCoreSlot(diskInventory, AbstractBrareNiaContainerMenu.this, cord.index, cord.x, cord.y,counter);
            this.addSlot(coreSlot);
            coreSlots[counter++] = coreSlot;
        }
        for (var cord : slotPositions(60, 108, yCoreBase, 3, 2,18)) {
            var coreSlot = new ToggleableCoreSlot(diskInventory, AbstractBrareNiaContainerMenu.this, cord.index, cord.x, cord.y,counter);
            this.addSlot(coreSlot);
            coreSlots[counter++] = coreSlot;
        }
        for (var cord : slotPositions(66, 168, yCoreBase, 2, 2,18)) {
            var coreSlot = new ToggleableCoreSlot(diskInventory, AbstractBrareNiaContainerMenu.this, cord.index, cord.x, cord.y,counter);
            this.addSlot(coreSlot);
            coreSlots[counter++] = coreSlot;
        }
        if (blockEntityPosition == null && !isBlock) {
            blockEntityPosition = gridPlayer.blockPosition();
        }
        this.furnaceUiReady = true;
    }

    /**
     * Lays out width by height slots in rows with consecutive indexes. slotPositions(60, 108, y,
     * 3, 2, 18) gives index 60 at x 108, 61 at 126 and 62 at 144 on row y, then 63 to 65 on row y
     * + 18.
     */
    public static List<TripleInt> slotPositions(int startingIndex, int x, int y, int width, int height,int size) {
        List<TripleInt> vec3s = new ArrayList<>();
        for (int o = 0; o < height; o++) {
            for (int i = 0; i < width; i++) {
                vec3s.add(new TripleInt(startingIndex, x + (i * size), y + (o * size)));
                startingIndex++;
            }
        }
        return vec3s;
    }
}
