/*
 * Runs the container menu of an extended Refined Storage grid. On top of the normal grid view it
 * adds a crafting matrix, digital furnace filters, sixteen command filter slots, twenty core
 * slots, utility slots, upgrade slots, disk slots and four monitored-resource slots, all laid out
 * again on every resize. The client constructor builds empty slots, blocks clicks and asks the
 * server for data; onSyncDataReceived then fills the UI and enables outgoing sync packets. The
 * server constructor binds to a BrareNia grid and to the OmniStorageProxy found in
 * BrareNiaBlockItem.GLOBAL_STORAGES under storageReference. Edits mark the proxy dirty;
 * serverTick, driven from broadcastChanges, later writes the command data, disks, matrix and
 * utilities back through VirtualContainerUtil. Closing the menu flushes upgrades and tracked
 * resources, saves, and removes the proxy from the global map.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.RefinedGolem.TracksPlayer;
import com.brarenia.StorageProxy.OmniProxyRemoteItem;
import com.brarenia.StorageProxy.UtilityContainer;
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
import com.refinedmods.refinedstorage.api.resource.repository.ResourceRepository;
import com.refinedmods.refinedstorage.api.resource.repository.ResourceRepositoryFilter;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.grid.view.GridResource;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.support.resource.ResourceContainer;
import com.refinedmods.refinedstorage.common.autocrafting.CraftingPatternState;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.PatternState;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.grid.AbstractGridContainerMenu;
import com.refinedmods.refinedstorage.common.grid.CraftingGrid;
import com.refinedmods.refinedstorage.common.grid.GridData;
import com.refinedmods.refinedstorage.common.grid.view.ItemGridResource;
import com.refinedmods.refinedstorage.common.storage.DiskInventory;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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

public class AbstractBrareNiaContainerMenu extends AbstractGridContainerMenu implements TracksPlayer {
   private static final Logger LOGGER = LoggerFactory.getLogger(AbstractBrareNiaContainerMenu.class);
   /**
    * Same value as the 69 subtracted from the player inventory Y in buildCustomSlots to find the
    * top of the custom slot area.
    */
   private static final int Y_OFFSET_BETWEEN_PLAYER_INVENTORY_AND_FIRST_CRAFTING_MATRIX_SLOT = 69;
   public long power = 0L;
   /**
    * The player who opened the menu; most methods use its level to decide whether they run on the
    * client or the server.
    */
   public final Player gridPlayer;
   private final CraftingGrid craftingGrid;
   /**
    * Optional callback told about every active-state change forwarded by onActiveChanged.
    */
   @Nullable
   private Consumer<Boolean> activenessListener;
   /**
    * Repository filter that was in place before filterBasedOnCraftingMatrixItems replaced it;
    * stopFilteringBasedOnCraftingMatrixItems restores it and sets this back to null.
    */
   @Nullable
   private ResourceRepositoryFilter<GridResource> filterBeforeFilteringBasedOnCraftingMatrixItems;
   /**
    * Set only by the server constructor, so it stays null in a menu built by the client
    * constructor.
    */
   public BrareNia brareNia;
   /**
    * The menu's working copy of the command data (upgrades, commands, cores); getDataClient
    * creates it lazily and guarantees an upgrade array.
    */
   private OmniCommandData dataClient;
   public boolean closeConfig;
   private final RateLimiter storageUpdater;
   public final List<ToggleableSlot> craftingMatrixSlots;
   public final List<ToggleableUtilitySlot> utilitySlots;
   /**
    * Twelve furnace slots: indexes 0 to 7 are smelting targets with an amount, 8 to 11 are fuel
    * filters.
    */
   public OmniFurnaceSlot[] furnaceSlots;
   public CraftingGridResultSlot result;
   @Nullable
   public BlockPos blockEntityPosition;
   @Nullable
   public BlockPos blockPos;
   /**
    * Eight storage-disk slots, filled into the diskSlots list as four pairs by buildCustomSlots.
    */
   private final FilteredContainer diskInventory;
   private final ArrayList<Slot> diskSlots;
   public SimpleContainer upgradeContainer;
   /**
    * Upgrade slots by index: 0 speed, 1 stack, 2 range, 3 energy, matching the order of the
    * upgrade count arrays.
    */
   public final OmniUpgradeSlot[] upgradeSlots;
   public OmniResourceSlot[] resourceSlots;
   public ToggleableCoreSlot[] coreSlots;
   /**
    * Starts true; the client switches it to false when the menu is a BrareNiaItemContainerMenu,
    * which also controls the stopClient entry written on close.
    */
   private boolean isBlock;
   private long[] storageInfoClient;
   private static final int PLAYER_INV_Y_BASE = 178;
   public List<ItemStack> autocraftable;
   /**
    * Becomes true only in onSyncDataReceived; until then syncSlot, syncFurnace and syncUpgrade
    * send nothing, and onUpgradeContainerChanged ignores changes, so filling the UI from data does
    * not echo packets back.
    */
   private boolean loadedSlots;
   /**
    * Last upgrade counts known to be committed; -1 differs from any real count, so the first
    * comparison treats every index as changed.
    */
   private int[] lastCommittedUpgradeCounts;
   /**
    * Allows at most ten upgrade delta sends per second from the client.
    */
   private final RateLimiter upgradeSendLimiter;
   /**
    * Allows one permit every two seconds; on the server it gates the printer energy drain, on the
    * client the periodic resource-list refresh.
    */
   private final RateLimiter drainLimiter;
   private final RateLimiter energyLimiter;
   /**
    * While true, clicked returns at once so slots cannot be used before the server data has
    * arrived.
    */
   private boolean awaitingInitialSync;
   public long lastCapacity;
   public long lastStored;
   public boolean dirtyEnergy;
   /**
    * Set by markProxyDirty and validateCommands; serverTick clears it once it has run the deferred
    * save.
    */
   public boolean updateScheduled;
   public boolean disableCoreUpdates;
   public boolean updateImmediete;
   /**
    * Current screen tab as reported by UpdateServerTab; tabs 0 and 1 show command slots, and tab 2
    * makes each drain tick mark the utility cache dirty.
    */
   public int tabPage;
   public boolean surpressUpdate;
   public boolean screenIsTransferPanel;
   public List<MarkedContainerFilterSlot> markedContainerFilterSlots;
   public QuickPatternContainer quickPatternContainer;
   public UUID storageReference;
   public OmniTransferManager transferManager;
   public ToggleableMonitoredResourceSlot[] trackedSlots;
   public ToggleableResourceSlot toggleableResourceSlot;
   public GridData gridData;
   private boolean furnaceUiReady;
   @Nullable
   private GridData clientGridData;
   /**
    * True only for a menu built by the client constructor; it keeps such a menu from deregistering
    * the proxy in resetStorage and picks how flushDeltas finds tracking data.
    */
   private final boolean isClientMenu;
   public int smeltProcess;
   public OmniFurnaceContainerData containerData;
   public final ResourceContainer furnaceContainer;
   public final ResourceContainer trackedContainer;
   /**
    * -1 until the first disk listener call, which records the count and requests a reset.
    */
   private int lastDiskItemCount;
   private final UtilityContainer utilityContainer;
   public SimpleContainer coreContainer;
   public HashMap<ResourceKey, Integer> craftingMap;
   public boolean correctedProxy;
   /**
    * One permit every five seconds; clicks on the server set dataDirty only when it grants one.
    */
   private RateLimiter proxyUpdate;
   /**
    * Number of occupied disk slots seen at the last broadcast; -1 until the first server
    * broadcast.
    */
   public int cachedAmount;
   public boolean dataDirty;
   /**
    * One permit per second for the dataDirty save path in broadcastChanges.
    */
   private RateLimiter updateLimiter;
   /**
    * Immutable snapshot built by getResourceList and reused until resourcesDirty is set again.
    */
   public List<GridResource> cachedResources;
   public boolean resourcesDirty;
   public boolean loadedCrafting;
   private final long initTimeNanos;
   /**
    * 100,000,000 nanoseconds, i.e. 100 milliseconds.
    */
   private static final long INIT_IGNORE_NS = 100000000L;
   /**
    * When set, serverTick runs a scheduled update even before nextAllowedUpdate and allows the
    * next one after 50 ms instead of 500 ms.
    */
   public boolean urgent;
   /**
    * Wall-clock milliseconds before which serverTick will not run a non-urgent scheduled update.
    */
   private long nextAllowedUpdate;
   public int cd;
   public int reset;
   public int resetIndex;
   public RateLimiter rateLimiter;
   private boolean shouldReset;
   public static boolean resetting;
   /**
    * Resource changes summed per key by recordDelta until flushDeltas sends them and clears the
    * map.
    */
   private final Map<ResourceKey, Long> pendingDeltas;
   /**
    * -1 until the client fills the UI from data, which sets it to 30.
    */
   public int sortDelayTicks;
   /**
    * Client-side set of installed utility types, rebuilt by rebuildUtilityCache when
    * utilityCacheDirty is set or the set is empty.
    */
   private EnumSet<UtilityType> cachedUtilities;
   /**
    * Outputs of patterns and utility bundles in the utility slots; getResourceList shows them even
    * when storage holds none.
    */
   public List<ResourceKey> cachedAutocraftables;
   public boolean utilityCacheDirty;

   public FilteredContainer getDiskInventory() {
      return this.diskInventory;
   }

   public ArrayList<Slot> getDiskSlots() {
      return this.diskSlots;
   }

   public OmniResourceSlot[] getCommandResourceSlots() {
      return this.resourceSlots;
   }

   public Container getUpgradeContainer() {
      return this.upgradeContainer;
   }

   public BrareNia getGrid() {
      return this.brareNia;
   }

   public long[] getStorageInfoClient() {
      return this.storageInfoClient;
   }

   public void setStorageInfoClient(long[] v) {
      this.storageInfoClient = v;
   }

   public ToggleableMonitoredResourceSlot[] getTrackedSlots() {
      return this.trackedSlots;
   }

   /**
    * Client-side constructor. It builds every slot against local containers, leaves brareNia and
    * storageReference unset, blocks clicks with awaitingInitialSync and asks the server for the
    * command data that onSyncDataReceived will apply.
    */
   public AbstractBrareNiaContainerMenu(MenuType<? extends AbstractGridContainerMenu> type, int syncId, Inventory inv, BrareNiaMenuData data) {
      super(type, syncId, inv, data.gridData());
      this.closeConfig = false;
      this.storageUpdater = RateLimiter.create(1.0);
      this.craftingMatrixSlots = new ArrayList();
      this.utilitySlots = new ArrayList();
      this.furnaceSlots = new OmniFurnaceSlot[12];
      this.blockEntityPosition = null;
      this.blockPos = null;
      this.diskSlots = new ArrayList();
      this.upgradeSlots = new OmniUpgradeSlot[4];
      this.resourceSlots = new OmniResourceSlot[16];
      this.coreSlots = new ToggleableCoreSlot[20];
      this.isBlock = true;
      this.storageInfoClient = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
      this.autocraftable = new ArrayList();
      this.loadedSlots = false;
      this.lastCommittedUpgradeCounts = new int[]{-1, -1, -1, -1};
      this.upgradeSendLimiter = RateLimiter.create(10.0);
      this.drainLimiter = RateLimiter.create(0.5);
      this.energyLimiter = RateLimiter.create(0.5);
      this.awaitingInitialSync = false;
      this.lastCapacity = 1L;
      this.lastStored = 1L;
      this.dirtyEnergy = false;
      this.updateScheduled = false;
      this.disableCoreUpdates = false;
      this.updateImmediete = false;
      this.tabPage = 0;
      this.surpressUpdate = false;
      this.screenIsTransferPanel = false;
      this.markedContainerFilterSlots = new ArrayList();
      this.trackedSlots = new ToggleableMonitoredResourceSlot[4];
      this.furnaceUiReady = false;
      this.smeltProcess = 0;
      this.furnaceContainer = ResourceContainerImpl.createForFilter(12);
      this.trackedContainer = ResourceContainerImpl.createForFilter(4);
      this.lastDiskItemCount = -1;
      this.craftingMap = new HashMap();
      this.correctedProxy = false;
      this.proxyUpdate = RateLimiter.create(0.2);
      this.cachedAmount = -1;
      this.dataDirty = false;
      this.updateLimiter = RateLimiter.create(1.0);
      this.cachedResources = List.of();
      this.resourcesDirty = true;
      this.loadedCrafting = false;
      this.initTimeNanos = System.nanoTime();
      this.urgent = false;
      this.nextAllowedUpdate = 0L;
      this.cd = 100;
      this.reset = 10;
      this.resetIndex = 0;
      this.rateLimiter = RateLimiter.create(1.0);
      this.shouldReset = false;
      this.pendingDeltas = new HashMap();
      this.sortDelayTicks = -1;
      this.cachedUtilities = EnumSet.noneOf(UtilityType.class);
      this.cachedAutocraftables = new ArrayList();
      this.utilityCacheDirty = true;
      // The client menu crafts against a ClientCraftingGrid, not against a BrareNia grid.
      this.craftingGrid = new ClientCraftingGrid();
      this.dataClient = data.data();
      this.gridPlayer = inv.player;
      this.gridData = data.gridData();
      this.containerData = new OmniFurnaceContainerData();
      // Registering the data slots lets power, fuel and the brute-force flag kept in containerData
      // follow the server's values.
      this.addDataSlots(this.containerData);
      this.containerData.setPower(data.stored());
      this.lastCapacity = data.capacity();
      this.lastStored = data.stored();
      this.diskInventory = new FilteredContainer(8, StorageContainerItem.stackValidator());
      this.upgradeContainer = new SimpleContainer(4);
      this.utilityContainer = new UtilityContainer();
      this.coreContainer = new SimpleContainer(20);
      // Slots reference the disk, upgrade, utility and core containers, so they can only be built
      // after those exist.
      this.buildAllSlotsFirstTime();
      // Set after building the slots so every click is ignored until the server answers the
      // request below.
      this.awaitingInitialSync = true;
      this.clientGridData = data.gridData();
      this.isClientMenu = true;
      com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new RequestOmniDataSync());
   }

   /**
    * Looks the proxy up by storageReference and returns null when none is registered. Every call
    * replaces proxy.data with the result of normalizeOrNew, so callers always see normalized data,
    * and a server menu registers itself as the storage's cachedMenu.
    */
   public OmniStorageProxy getProxy() {
      OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(this.storageReference);
      if (proxy == null) {
         return null;
      } else {
         proxy.data = OmniCommandDataNormalizer.normalizeOrNew(proxy.data);
         OmniRootStorage orCreateStorage = proxy.getOrCreateStorage();
         // Only a server menu sends the storage's changes on; in one game a client menu finds the proxy too.
         if (orCreateStorage != null && !this.isClientMenu) {
            orCreateStorage.cachedMenu = this;
         }

         return proxy;
      }
   }

   /**
    * Server-side constructor bound to a live grid. storageReference must come from grid.id before
    * the first getProxy call, because the opener's command data is written straight into the
    * registered proxy and the cores are filled from it.
    */
   public AbstractBrareNiaContainerMenu(MenuType<? extends AbstractGridContainerMenu> type, int syncId, Inventory inv, BrareNia grid, EnergyStorage energyStorage, DiskInventory diskInventory, UtilityContainer utilityContainer, OmniCommandData cmd) {
      super(type, syncId, inv, grid);
      this.closeConfig = false;
      this.storageUpdater = RateLimiter.create(1.0);
      this.craftingMatrixSlots = new ArrayList();
      this.utilitySlots = new ArrayList();
      this.furnaceSlots = new OmniFurnaceSlot[12];
      this.blockEntityPosition = null;
      this.blockPos = null;
      this.diskSlots = new ArrayList();
      this.upgradeSlots = new OmniUpgradeSlot[4];
      this.resourceSlots = new OmniResourceSlot[16];
      this.coreSlots = new ToggleableCoreSlot[20];
      this.isBlock = true;
      this.storageInfoClient = new long[]{0L, 0L, 0L, 0L, 0L, 0L};
      this.autocraftable = new ArrayList();
      this.loadedSlots = false;
      this.lastCommittedUpgradeCounts = new int[]{-1, -1, -1, -1};
      this.upgradeSendLimiter = RateLimiter.create(10.0);
      this.drainLimiter = RateLimiter.create(0.5);
      this.energyLimiter = RateLimiter.create(0.5);
      this.awaitingInitialSync = false;
      this.lastCapacity = 1L;
      this.lastStored = 1L;
      this.dirtyEnergy = false;
      this.updateScheduled = false;
      this.disableCoreUpdates = false;
      this.updateImmediete = false;
      this.tabPage = 0;
      this.surpressUpdate = false;
      this.screenIsTransferPanel = false;
      this.markedContainerFilterSlots = new ArrayList();
      this.trackedSlots = new ToggleableMonitoredResourceSlot[4];
      this.furnaceUiReady = false;
      this.smeltProcess = 0;
      this.furnaceContainer = ResourceContainerImpl.createForFilter(12);
      this.trackedContainer = ResourceContainerImpl.createForFilter(4);
      this.lastDiskItemCount = -1;
      this.craftingMap = new HashMap();
      this.correctedProxy = false;
      this.proxyUpdate = RateLimiter.create(0.2);
      this.cachedAmount = -1;
      this.dataDirty = false;
      this.updateLimiter = RateLimiter.create(1.0);
      this.cachedResources = List.of();
      this.resourcesDirty = true;
      this.loadedCrafting = false;
      this.initTimeNanos = System.nanoTime();
      this.urgent = false;
      this.nextAllowedUpdate = 0L;
      this.cd = 100;
      this.reset = 10;
      this.resetIndex = 0;
      this.rateLimiter = RateLimiter.create(1.0);
      this.shouldReset = false;
      this.pendingDeltas = new HashMap();
      this.sortDelayTicks = -1;
      this.cachedUtilities = EnumSet.noneOf(UtilityType.class);
      this.cachedAutocraftables = new ArrayList();
      this.utilityCacheDirty = true;
      this.storageReference = grid.id;
      this.craftingGrid = grid;
      this.gridPlayer = inv.player;
      this.utilityContainer = utilityContainer;
      this.diskInventory = diskInventory;
      this.brareNia = grid;
      this.containerData = new OmniFurnaceContainerData();
      this.addDataSlots(this.containerData);
      this.containerData.setPower(energyStorage.getStored());
      this.coreContainer = new SimpleContainer(20);
      this.getProxy().data = cmd;
      this.dataClient = cmd;
      VirtualContainerUtil.fillCoresFromData(this.getProxy().data, this.coreContainer);
      if (!this.gridPlayer.level().isClientSide) {
         // The first call only records the disk count but still requests a reset; later calls
         // reset only when the number of occupied disk slots changes, e.g. from 2 to 3 when a disk
         // is inserted.
         this.diskInventory.addListener((c) -> {
            int currentCount = this.countDiskItems();
            if (this.lastDiskItemCount == -1) {
               this.lastDiskItemCount = currentCount;
               this.requestReset();
            } else if (currentCount != this.lastDiskItemCount) {
               this.lastDiskItemCount = currentCount;
               this.requestReset();
            }

         });
      }

      // A server menu has no client grid data, and dataClient falls back to fresh data when the
      // opener passed none.
      this.clientGridData = null;
      this.isClientMenu = false;
      this.dataClient = cmd != null ? cmd : new OmniCommandData();
      // A placed block keeps its upgrades in the block entity through an UpgradeCountContainer;
      // otherwise the upgrades live in a plain container filled from the command data.
      if (this.brareNia instanceof InWorldBrareNia worldGrid) {
         this.upgradeContainer = new UpgradeCountContainer(worldGrid);
         this.buildAllSlotsFirstTime();
         this.loadUpgradesIntoContainerServer();
      } else {
         this.upgradeContainer = new SimpleContainer(4);
         this.buildAllSlotsFirstTime();
         this.populateUiFromData(this.getDataClient());
         this.loadUpgradesAndCores(cmd);
      }

      // Only a SimpleContainer upgrade container gets this listener, which pushes every change
      // through onUpgradeContainerChanged and a broadcast.
      if (this.upgradeContainer instanceof SimpleContainer sc) {
         sc.addListener((c) -> {
            this.onUpgradeContainerChanged();
            this.broadcastChanges();
         });
      }

   }

   /**
    * Marks the utility cache dirty, broadcasts, schedules a deferred proxy save through
    * markProxyDirty and refreshes the virtual data; called whenever the number of disks changes.
    */
   public void requestReset() {
      this.shouldReset = true;
      this.utilityCacheDirty = true;
      this.broadcastChanges();
      this.markProxyDirty();
      this.updateVirtualData();
   }

   /**
    * Counts occupied disk slots, not items: three slots holding one disk each give 3.
    */
   private int countDiskItems() {
      int count = 0;
      int size = this.diskInventory.getContainerSize();

      for(int i = 0; i < size; ++i) {
         if (!this.diskInventory.getItem(i).isEmpty()) {
            ++count;
         }
      }

      return count;
   }

   /**
    * 178 equals PLAYER_INV_Y_BASE, the player inventory Y used before any screen resize arrives.
    */
   private void buildAllSlotsFirstTime() {
      this.resized(178, 0, 0);
   }

   /**
    * Copies the block entity's upgrade counts into the upgrade container as real stacks, in slot
    * order speed, stack, range, energy; a count of 0 or less gives an empty slot. Non-null
    * monitored resources are then put into the tracked container with amount 1, which serves only
    * as a filter marker.
    */
   private void loadUpgradesIntoContainerServer() {
      if (this.craftingGrid instanceof InWorldBrareNia world) {
         int[] up = world.getBlockEntity().getOmniData().getUpgrades();

         for(int i = 0; i < 4; ++i) {
            ItemStack stack;
            switch (i) {
               case 0:
                  stack = up[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), up[i]) : ItemStack.EMPTY;
                  break;
               case 1:
                  stack = up[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), up[i]) : ItemStack.EMPTY;
                  break;
               case 2:
                  stack = up[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), up[i]) : ItemStack.EMPTY;
                  break;
               case 3:
                  stack = up[i] > 0 ? new ItemStack(Items.INSTANCE.getOmniEnergy(), up[i]) : ItemStack.EMPTY;
                  break;
               default:
                  stack = ItemStack.EMPTY;
            }

            ItemStack s = stack;
            this.upgradeContainer.setItem(i, s);
         }

         this.upgradeContainer.setChanged();
         if (this.trackedContainer != null) {
            for(int i = 0; i < 4; ++i) {
               if (world.getBlockEntity().getOmniData().tracked[i] != null) {
                  this.trackedContainer.set(i, new ResourceAmount(world.getBlockEntity().getOmniData().tracked[i], 1L));
               }
            }
         }

         this.trackedContainer.toItemContainer().setChanged();
      }
   }

   /**
    * Rebuilds all slots for a new layout. The custom lists and arrays are emptied first so
    * buildCustomSlots can refill them, the base grid gets the player inventory 3 pixels lower, and
    * the transfer manager is recreated because slot indexes change with every rebuild.
    */
   @Override
   public void resized(int playerInventoryY, int topYStart, int topYEnd) {
      this.craftingMatrixSlots.clear();
      this.diskSlots.clear();
      this.utilitySlots.clear();
      this.resourceSlots = new OmniResourceSlot[16];
      this.furnaceSlots = new OmniFurnaceSlot[12];
      super.resized(playerInventoryY + 3, topYStart, topYEnd);
      this.buildCustomSlots(playerInventoryY);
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
    * A slot is locked when it holds a remote item pointing at this same storage reference, or when
    * it matches the stack the menu was opened from; this keeps the player from moving the item
    * that backs the open menu.
    */
   private boolean isDisabledPlayerSlot(Slot slot) {
      if (slot == null) {
         return false;
      } else if (slot.hasItem() && slot.getItem().getItem() instanceof OmniProxyRemoteItem && slot.getItem().has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()) && Objects.equals(slot.getItem().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), this.storageReference)) {
         return true;
      } else if (this.disabledSlot == null) {
         return false;
      } else {
         return ItemStack.isSameItemSameComponents(this.disabledSlot.resolve(this.gridPlayer).get(), slot.getItem());
      }
   }

   /**
    * Energy capacity grows linearly with energy upgrades: a configured capacity of 1,000,000 with
    * 2 energy upgrades gives 3,000,000.
    */
   public long getMaxPower() {
      long power = Platform.getConfig().getBrareNia().getEnergyCapacity();
      return (long)(1 + this.dataClient.getUpgrades()[3]) * power;
   }

   /**
    * Handles a click after the initial sync has arrived and the slot is not locked. For an upgrade
    * slot the new count is then committed: a block-backed client sends it to the server, a
    * block-backed server writes it into the block entity only when it changed, and the item-backed
    * server writes it into the proxy data.
    */
   @Override
   public void clicked(int slotId, int button, ClickType type, Player player) {
      if (this.awaitingInitialSync) {
         return;
      }

      if (slotId >= 0 && slotId < this.slots.size()) {
         Slot slot = this.slots.get(slotId);
         if (this.isDisabledPlayerSlot(slot)) {
            return;
         }
      }

      super.clicked(slotId, button, type, player);
      if (slotId >= 0 && slotId < this.slots.size()) {
         Slot slot = this.slots.get(slotId);
         if (slot instanceof OmniUpgradeSlot) {
            int idx = slot.getContainerSlot();
            int amount = slot.getItem().isEmpty() ? 0 : slot.getItem().getCount();
            if (this.upgradeContainer instanceof UpgradeCountContainer) {
               if (player.level().isClientSide()) {
                  com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(idx, amount));
               } else if (this.craftingGrid instanceof InWorldBrareNia world) {
                  OmniCommandData d = world.getBlockEntity().getOmniData();
                  int[] up = d.getUpgrades();
                  if (up[idx] != amount) {
                     up[idx] = amount;
                     d.setUpgrades(up);
                     world.getBlockEntity().updateOmniController(d);
                     world.getBlockEntity().setChanged();
                     this.dataClient = d;
                  }
               }
            } else if (!player.level().isClientSide()) {
               this.syncUpgradeDataItemModeImmediate(idx, amount);
            }

            // Recording the committed count keeps sendUpgradeDeltasToServerIfClient from sending
            // the same change again.
            if (idx >= 0 && idx < this.lastCommittedUpgradeCounts.length) {
               this.lastCommittedUpgradeCounts[idx] = amount;
            }

            this.broadcastChanges();
         }
      }

      // At most once every five seconds a server click marks the data dirty, which
      // broadcastChanges later saves.
      if (!player.level().isClientSide && this.proxyUpdate.tryAcquire()) {
         this.dataDirty = true;
      }

   }

   @Override
   public void onActiveChanged(boolean newActive) {
      super.onActiveChanged(newActive);
      if (this.activenessListener != null) {
         this.activenessListener.accept(newActive);
      }

   }

   public void setDataClient(OmniCommandData dataClient) {
      this.dataClient = dataClient;
   }

   /**
    * Never returns null: missing data or a missing upgrade array are replaced by empty data with
    * four zero counts.
    */
   public OmniCommandData getDataClient() {
      if (this.dataClient == null) {
         this.dataClient = new OmniCommandData();
         this.dataClient.setUpgrades(new int[]{0, 0, 0, 0});
      } else if (this.dataClient.getUpgrades() == null) {
         this.dataClient.setUpgrades(new int[]{0, 0, 0, 0});
      }

      return this.dataClient;
   }

   /**
    * Counts occupied slots, with null treated as empty: a container with slots 0 and 3 filled
    * gives 2.
    */
   public static int countOccupiedSlots(Container container) {
      if (container == null) {
         return 0;
      } else {
         int count = 0;
         int size = container.getContainerSize();

         for(int i = 0; i < size; ++i) {
            if (!container.getItem(i).isEmpty()) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Runs the server-side housekeeping after the normal slot sync. A change in occupied disk slots
    * only marks the data dirty and returns, skipping the drain, serverTick and save steps for that
    * call; e.g. 3 slots cached and 4 now sets cachedAmount to 4, and the next broadcast proceeds
    * normally.
    */
   @Override
   public void broadcastChanges() {
      super.broadcastChanges();
      if (this.gridPlayer != null && !this.gridPlayer.level().isClientSide) {
         // Registers this menu with the resolved storage if no menu is registered yet.
         if (this.brareNia.storage != null && this.brareNia.storage.resolveStorage() != null && this.brareNia.storage.resolveStorage().cachedMenu == null) {
            this.brareNia.storage.resolveStorage().cachedMenu = this;
         }

         int amt = countOccupiedSlots(this.diskInventory);
         if (this.cachedAmount != -1 && this.cachedAmount != amt) {
            this.dataDirty = true;
            this.cachedAmount = amt;
            return;
         }

         this.cachedAmount = amt;
         // Every two seconds the energy used by the printer since the last drain is taken from the
         // grid's energy storage, and the command slot container is refreshed if the proxy flagged
         // it.
         if (this.drainLimiter != null && this.drainLimiter.tryAcquire()) {
            if (this.tabPage == 2) {
               this.utilityCacheDirty = true;
            }

            if (this.brareNia != null && this.brareNia.storage != null && this.brareNia.storage.resolveStorage() != null) {
               this.brareNia.energyStorage.extract(this.brareNia.storage.resolveStorage().consumePrinterDrain(), Action.EXECUTE);
               if (this.brareNia.storage.getProxxy().dirtyResourceSlots) {
                  this.resourceSlots[0].container.setChanged();
                  this.brareNia.storage.getProxxy().dirtyResourceSlots = false;
               }
            }
         }

         // A failure in the scheduled update is logged so it does not abort the broadcast.
         try {
            this.serverTick();
         } catch (Exception e) {
            LOGGER.error("serverTick() exception", e);
         }
      }

      // On the client the resource list is rebuilt at most every two seconds.
      if (this.gridPlayer.level().isClientSide() && this.drainLimiter != null && this.drainLimiter.tryAcquire()) {
         this.markResourcesDirty();
      }

      // A dirty state is saved at most once per second: data and cores are written, the proxy is
      // removed through resetStorage, and an in-world grid rebuilds its proxy.
      if (this.dataDirty && !this.gridPlayer.level().isClientSide() && BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(this.storageReference) && this.updateLimiter.tryAcquire()) {
         this.updateProxyData(this.getProxy());
         this.resetStorage();
         this.dataDirty = false;
         if (this.brareNia instanceof InWorldBrareNia) {
            InWorldBrareNia wg = (InWorldBrareNia)this.brareNia;
            wg.getBlockEntity().resetProxy((ServerLevel)this.gridPlayer.level());
         }

      }
   }

   public void updateCommandsInstant() {
      this.updateVirtualData();
   }

   /**
    * Locked slots and the crafting result slot are left out of double-click collecting, so
    * collecting never takes the backing item or triggers a craft.
    */
   @Override
   public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
      if (this.isDisabledPlayerSlot(slot)) {
         return false;
      } else {
         return slot instanceof CraftingGridResultSlot ? false : super.canTakeItemForPickAll(stack, slot);
      }
   }

   /**
    * Stamps a new random pattern id of type CRAFTING and the current crafting matrix, as a
    * positioned craft input, onto the given stack.
    */
   public void createPattern(ItemStack result) {
      PatternState patternState = new PatternState(UUID.randomUUID(), PatternType.CRAFTING);
      result.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getPatternState(), patternState);
      if (this.craftingGrid != null) {
         CraftingPatternState state = new CraftingPatternState(false, this.craftingGrid.getCraftingMatrix().asPositionedCraftInput());
         result.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getCraftingPatternState(), state);
      } else {
         CraftingPatternState state = new CraftingPatternState(false, this.brareNia.getCraftingMatrix().asPositionedCraftInput());
         result.set(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getCraftingPatternState(), state);
      }

   }

   /**
    * Puts a copy of the stack with count 1 into the first empty slot that accepts it; the stack
    * passed in is not changed. Returns false for an empty stack or when no slot is free and
    * accepting.
    */
   public boolean tryPlaceInEmptySlot(List<ToggleableUtilitySlot> slots, ItemStack stack) {
      if (stack.isEmpty()) {
         return false;
      } else {
         Iterator slotIterator = slots.iterator();

         Slot slot;
         do {
            if (!slotIterator.hasNext()) {
               return false;
            }

            slot = (Slot)slotIterator.next();
         } while(slot.hasItem() || !slot.mayPlace(stack));

         ItemStack toInsert = stack.copy();
         toInsert.setCount(1);
         slot.set(toInsert);
         slot.setChanged();
         this.utilityCacheDirty = true;
         return true;
      }
   }

   /**
    * Shift-click routing. The quick pattern slot, on the server, encodes a pattern from the matrix
    * and puts it into a utility slot, taking one blank pattern from storage only after placement
    * worked. Inactive toggle slots do nothing. The result slot crafts as often as possible and
    * hands the output to the grid. Other slots try the transfer manager's rules and fall back to
    * the base behaviour when nothing moved.
    */
   @Override
   public ItemStack quickMoveStack(Player player, int slotIndex) {
      Slot slot = this.getSlot(slotIndex);
      if (slot instanceof ToggleableQuickCraftingSlot quickSlot) {
         if (player instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer)player;
            ItemStack pattern = this.getPattern();
            this.createPattern(pattern);
            boolean result = this.brareNia.storage.get(new ItemResource(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getPattern())) >= 1L && this.tryPlaceInEmptySlot(this.utilitySlots, pattern);
            if (result) {
               this.brareNia.storage.extract(new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getPattern()), 1, false);
            }
         }

         // Returning EMPTY stops the caller from repeating the quick move for this slot.
         return ItemStack.EMPTY;
      } else if (slot instanceof ToggleableSlot toggleSlot && !toggleSlot.isValid()) {
         return ItemStack.EMPTY;
      } else if (slot instanceof ToggleableResourceSlot resourceToggleSlot && !resourceToggleSlot.isValid()) {
         return ItemStack.EMPTY;
      } else if (!player.level().isClientSide() && slot instanceof CraftingGridResultSlot resultSlot && resultSlot.hasItem()) {
         ItemStack crafted = resultSlot.onQuickCraft(player);
         this.craftingGrid.acceptQuickCraft(player, crafted);
         return ItemStack.EMPTY;
      } else {
         ItemStack before = slot.getItem().copy();
         if (!before.isEmpty()) {
            ItemStack routedResult = this.transferManager.move(slotIndex);
            // A non-empty result or an emptied slot means the transfer manager handled the move;
            // otherwise the base grid logic gets a chance.
            if (!routedResult.isEmpty() || slot.getItem().isEmpty()) {
               return routedResult;
            }
         }

         return super.quickMoveStack(player, slotIndex);
      }
   }

   @Override
   public void removed(Player player) {
      // The server saves the matrix and upgrade counts; the client records whether its cached list
      // should stop updating and when this storage was last opened.
      if (!player.level().isClientSide()) {
         this.SaveCraftingMatrix();
         this.flushUpgradeStateOnClose(player);
      } else if (this.storageReference != null) {
         BrareNiaBlockItem.stopClient.put(this.storageReference, !this.isBlock && BrareNiaBlockItem.updateClientList(this.dataClient));
         BrareNiaBlockItem.lastOpened.put(this.storageReference, System.currentTimeMillis());
      }

      // Monitored resources are stored only while a MONITOR core is installed; without it all four
      // entries are cleared. Then the data is saved and the proxy removed, and an in-world grid
      // rebuilds its proxy.
      if (!player.level().isClientSide) {
         for(int i = 0; i < 4; ++i) {
            if (this.getProxy().data.isCoreInstalled(CoreTypes.MONITOR)) {
               if (this.trackedContainer.get(i) != null) {
                  this.getProxy().data.tracked[i] = (PlatformResourceKey)this.trackedContainer.get(i).resource();
               } else {
                  this.getProxy().data.tracked[i] = null;
               }
            } else {
               this.getProxy().data.tracked[i] = null;
            }
         }

         this.updateVirtualData();
         OmniStorageProxy proxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(this.storageReference);
         if (proxy != null) {
            this.updateProxyData(this.getProxy());
            this.resetStorage();
            if (this.brareNia instanceof InWorldBrareNia) {
               InWorldBrareNia wg = (InWorldBrareNia)this.brareNia;
               wg.getBlockEntity().resetProxy((ServerLevel)this.gridPlayer.level());
            }
         }
      }

      super.removed(player);
   }

   public void markResourcesDirty() {
      this.resourcesDirty = true;
   }

   /**
    * Returns the cached list until markResourcesDirty is called. A rebuild starts from the
    * repository view and appends each autocraftable key that has no stock, is not sticky and is
    * not already shown, so autocraftable items remain visible at zero.
    */
   public List<GridResource> getResourceList() {
      if (!this.resourcesDirty) {
         return this.cachedResources;
      } else {
         ResourceRepository<GridResource> repo = this.getRepository();
         List<GridResource> baseView = repo.getViewList();
         ArrayList<GridResource> list = new ArrayList(baseView.size() + this.cachedAutocraftables.size());
         list.addAll(baseView);
         if (!this.cachedAutocraftables.isEmpty()) {
            Iterator keyIterator = this.cachedAutocraftables.iterator();

            while(keyIterator.hasNext()) {
               ResourceKey rl = (ResourceKey)keyIterator.next();
               if (repo.getAmount(rl) <= 0L && !repo.isSticky(rl)) {
                  GridResource grid = this.toGridRes(rl);
                  if (!baseView.contains(grid)) {
                     list.add(grid);
                  }
               }
            }
         }

         // The cached list is an immutable copy, so callers cannot change it between rebuilds.
         this.cachedResources = List.copyOf(list);
         this.resourcesDirty = false;
         return this.cachedResources;
      }
   }

   /**
    * Writes the upgrade counts shown in the UI back to where they are kept: into the opener item's
    * virtual data in item mode, or into the block entity when the grid is in the world.
    */
   private void flushUpgradeStateOnClose(Player player) {
      int[] counts = this.readUpgradeCountsFromUi();
      if (this.disabledSlot != null) {
         Optional<ItemStack> resolved = this.disabledSlot.resolve(player);
         if (resolved.isPresent() && !resolved.get().isEmpty()) {
            ItemStack item = resolved.get();
            OmniCommandData data = VirtualContainerUtil.loadOmniDataFromVirtual(item, this.gridPlayer);
            if (data == null) {
               data = new OmniCommandData();
            }

            data.setUpgrades(counts);
            VirtualContainerUtil.saveOmniDataToVirtual(data, item, this.gridPlayer);
            this.dataClient = data;
         }
      } else if (this.craftingGrid instanceof InWorldBrareNia world) {
         OmniCommandData d = world.getBlockEntity().getOmniData();
         d.setUpgrades(counts);
         world.getBlockEntity().updateOmniController(d);
         world.getBlockEntity().setChanged();
         this.dataClient = d;
      }

   }

   public List<ToggleableSlot> getCraftingMatrixSlots() {
      return this.craftingMatrixSlots;
   }

   /**
    * Only sends the request; the server performs it through clear.
    */
   public void clearClient(boolean toPlayerInventory) {
      com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new CraftingGridClearPacket(toPlayerInventory));
   }

   public void clear(boolean toPlayerInventory) {
      this.craftingGrid.clearMatrix(this.gridPlayer, toPlayerInventory);
   }

   /**
    * Collects everything usable for a recipe transfer: a copy of the storage contents plus the
    * stacks in the crafting matrix and the player inventory, added per resource.
    */
   public MutableResourceList getAvailableListForRecipeTransfer() {
      MutableResourceList available = this.getRepository().copyBackingList();
      this.addContainerToList(this.craftingGrid.getCraftingMatrix(), available);
      this.addContainerToList(this.gridPlayer.getInventory(), available);
      return available;
   }

   private void addContainerToList(Container container, MutableResourceList available) {
      for(int i = 0; i < container.getContainerSize(); ++i) {
         ItemStack stack = container.getItem(i);
         if (!stack.isEmpty()) {
            available.add(ItemResource.ofItemStack(stack), (long)stack.getCount());
         }
      }

   }

   /**
    * Matrix and result slots hint their own item as the autocraftable resource; other slots use
    * the base grid's rule.
    */
   @Override
   @Nullable
   protected ResourceKey getResourceForAutocraftableHint(Slot slot) {
      return slot.container != this.craftingGrid.getCraftingMatrix() && slot.container != this.craftingGrid.getCraftingResult() ? super.getResourceForAutocraftableHint(slot) : ItemResource.ofItemStack(slot.getItem());
   }

   /**
    * The crafting result slot is drawn as a large slot.
    */
   @Override
   public boolean isLargeSlot(Slot slot) {
      return slot.container == this.craftingGrid.getCraftingResult() || super.isLargeSlot(slot);
   }

   /**
    * Works only when the crafting grid is a BrareNia, i.e. on the server menu; otherwise nothing
    * happens.
    */
   public void spread() {
      if (this.craftingGrid instanceof BrareNia) {
         BrareNia grid = (BrareNia)this.craftingGrid;
         grid.spreadItems();
      }

   }

   public void balance() {
      if (this.craftingGrid instanceof BrareNia) {
         BrareNia grid = (BrareNia)this.craftingGrid;
         grid.balanceItems();
      }

   }

   /**
    * true sends a spread request, false a balance request.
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
    * Server-side handler behind depositPacket; it passes the filter stack and direction to the
    * BrareNia grid.
    */
   public void depositItems(boolean deposit, ItemStack item) {
      BrareNia c = (BrareNia)this.craftingGrid;
      c.depositItems(this.gridPlayer, deposit, item);
   }

   public void transferRecipe(List<List<ItemResource>> recipe) {
      this.craftingGrid.transferRecipe(this.gridPlayer, recipe);
   }

   /**
    * Narrows the grid view to items present in the crafting matrix at the time of the call;
    * non-item resources are hidden. The previous filter returned by setFilterAndSort is kept for
    * restoring.
    */
   public void filterBasedOnCraftingMatrixItems() {
      Set<ItemResource> craftingMatrixItems = this.getCraftingMatrixItems();
      this.filterBeforeFilteringBasedOnCraftingMatrixItems = this.getRepository().setFilterAndSort((view, resource) -> {
         if (resource instanceof ItemGridResource itemResource) {
            return craftingMatrixItems.contains(itemResource.getItemResource());
         } else {
            return false;
         }
      });
   }

   private Set<ItemResource> getCraftingMatrixItems() {
      Set<ItemResource> craftingMatrixItems = new HashSet();

      for(int i = 0; i < this.craftingGrid.getCraftingMatrix().getContainerSize(); ++i) {
         ItemStack craftingMatrixStack = this.craftingGrid.getCraftingMatrix().getItem(i);
         if (!craftingMatrixStack.isEmpty()) {
            craftingMatrixItems.add(ItemResource.ofItemStack(craftingMatrixStack));
         }
      }

      return craftingMatrixItems;
   }

   /**
    * Does nothing when no filter was saved; clearing the saved filter makes a second call a no-op.
    */
   public void stopFilteringBasedOnCraftingMatrixItems() {
      if (this.filterBeforeFilteringBasedOnCraftingMatrixItems == null) {
         return;
      }

      this.getRepository().setFilterAndSort(this.filterBeforeFilteringBasedOnCraftingMatrixItems);
      this.filterBeforeFilteringBasedOnCraftingMatrixItems = null;
   }

   public void loadCraftingMatrix() {
   }

   public void SaveCraftingMatrix() {
   }

   /**
    * Items in disk slots are not offered for transfer.
    */
   protected boolean canTransferSlot(Slot slot) {
      return slot.container != this.diskInventory;
   }

   /**
    * Forwards a non-zero change of a platform resource to the server player's client as a grid
    * update; zero changes and non-platform keys are dropped.
    */
   public void whenChanged(ResourceKey resource, long change, @Nullable TrackedResource trackedResource) {
      if (resource instanceof PlatformResourceKey platformResource) {
         if (change == 0L) {
            return;
         }

         if (this.playerInventory.player instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer)this.playerInventory.player;
            S2CPackets.sendGridUpdate(sp, platformResource, change, trackedResource);
         }
      }

   }

   public void onChanged(ResourceKey resource, long change, @Nullable TrackedResource trackedResource) {
   }

   /**
    * Server menus only. Invalidates the view, re-sends every stored resource amount to the client,
    * parks the proxy's pending tasks in QUEUED_TASKS and removes the proxy from GLOBAL_STORAGES,
    * so getProxy returns null until an entry is registered again.
    */
   public void resetStorage() {
      if (!this.isClientMenu && BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(this.storageReference)) {
         this.invalidate();
         this.getProxy().getOrCreateStorage().getAll().forEach((ra) -> {
            if (ra != null) {
               TrackedResource tr = this.getTrackedResource(ra.resource());
               this.whenChanged(ra.resource(), ra.amount(), tr);
            }

         });
         BrareNiaBlockItem.QUEUED_TASKS.put(this.storageReference, this.getProxy().getTaskManager().getTasks());
         BrareNiaBlockItem.GLOBAL_STORAGES.remove(this.storageReference);
      }

   }

   /**
    * Index -1 clears all sixteen command slots and replaces their commands with blank ones. Any
    * other index in 0 to 15 copies that slot's filter into the matching command, creating it if
    * missing; the client then sends it to the server, but only after the initial sync has loaded
    * the slots.
    */
   public void syncSlot(int i) {
      if (i == -1) {
         for(int i1 = 0; i1 < 16; ++i1) {
            if (this.resourceSlots != null && this.resourceSlots[i1] != null) {
               this.resourceSlots[i1].change(ItemStack.EMPTY, false);
            }

            OmniCommandData dataClient = this.getDataClient();
            if (dataClient != null) {
               OmniCommand[] commands = dataClient.commands;
               if (commands != null && commands.length > i1) {
                  commands[i1] = new OmniCommand();
               }
            }
         }
      } else {
         if (i < 0 || i >= 16 || this.resourceSlots == null || this.resourceSlots[i] == null) {
            return;
         }

         OmniCommandData dataClient = this.getDataClient();
         if (dataClient == null || dataClient.commands == null || dataClient.commands.length <= i) {
            return;
         }

         PlatformResourceKey resource = this.resourceSlots[i].getResource();
         OmniCommand command = dataClient.commands[i];
         if (command == null) {
            command = new OmniCommand();
            dataClient.commands[i] = command;
         }

         command.setResource(resource);
         dataClient.commands[i] = command;
         if (this.loadedSlots && FMLEnvironment.dist.isClient()) {
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateCommand(i, command));
         }
      }

   }

   /**
    * Sends a furnace slot's filter and amount to the server; an empty slot is sent as the air item
    * with amount 1.
    */
   public void syncFurnace(int index) {
      if (this.loadedSlots) {
         if (FMLEnvironment.dist.isClient()) {
            ResourceAmount amt = this.furnaceContainer.get(index);
            long amount;
            PlatformResourceKey key;
            if (amt == null) {
               amount = 1L;
               key = ItemResource.ofItemStack(ItemStack.EMPTY);
            } else {
               key = (PlatformResourceKey)amt.resource();
               amount = amt.amount();
            }

            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateFurnace(index, key, amount));
         }
      }
   }

   public boolean showCommandSlots() {
      return (this.tabPage == 0 || this.tabPage == 1) && !this.screenIsTransferPanel;
   }

   /**
    * Only block-backed upgrade containers send per-slot updates here; item mode is handled by the
    * upgrade slot callback.
    */
   public void syncUpgrade(int index) {
      if (!this.loadedSlots) {
         return;
      }

      if (!(this.upgradeContainer instanceof UpgradeCountContainer)) {
         return;
      }

      ItemStack s = this.upgradeContainer.getItem(index);
      int amount = s.isEmpty() ? 0 : s.getCount();
      com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(index, amount));
   }

   /**
    * Sets the upgrade container from the proxy's data, or from the opener's data if the proxy has
    * none; a missing proxy instead requests a fresh sync. Counts that are null or shorter than
    * four become four zeros, and slots map in the order speed, stack, range, energy.
    */
   private void loadUpgradesAndCores(@Nullable OmniCommandData cmdFromOpener) {
      if (this.getProxy() == null) {
         this.awaitingInitialSync = true;
         com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new RequestOmniDataSync());
      } else if (this.getProxy() == null) {
         this.awaitingInitialSync = true;
         com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new RequestOmniDataSync());
      } else {
         OmniCommandData data = this.getProxy().data != null ? this.getProxy().data : cmdFromOpener;
         if (data == null) {
            return;
         }

         int[] counts = data.getUpgrades();
         if (counts == null || counts.length < 4) {
            counts = new int[]{0, 0, 0, 0};
         }

         this.getDataClient().setUpgrades(counts);

         for(int i = 0; i < 4; ++i) {
            ItemStack stack;
            switch (i) {
               case 0:
                  stack = counts[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), counts[i]) : ItemStack.EMPTY;
                  break;
               case 1:
                  stack = counts[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), counts[i]) : ItemStack.EMPTY;
                  break;
               case 2:
                  stack = counts[i] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), counts[i]) : ItemStack.EMPTY;
                  break;
               case 3:
                  stack = counts[i] > 0 ? new ItemStack(Items.INSTANCE.getOmniEnergy(), counts[i]) : ItemStack.EMPTY;
                  break;
               default:
                  stack = ItemStack.EMPTY;
            }

            ItemStack s = stack;
            this.upgradeContainer.setItem(i, s);
         }

         this.upgradeContainer.setChanged();
      }
   }

   /**
    * Converts a resource key into a grid entry with Refined Storage's grid resource mapper.
    */
   public GridResource toGridRes(ResourceKey rk) {
      return (GridResource)RefinedStorageApi.INSTANCE.getGridResourceRepositoryMapper().apply(rk);
   }

   /**
    * When the update carries no tracking data, a copy of the source name and time this menu
    * already tracks for the resource is used instead, so the tooltip keeps its last-changed
    * information.
    */
   @Override
   public void onResourceUpdate(ResourceKey resource, long amount, @Nullable TrackedResource trackedResource) {
      TrackedResource tr = null;
      if (this.getTrackedResource(resource) != null) {
         tr = new TrackedResource(this.getTrackedResource(resource).getSourceName(), this.getTrackedResource(resource).getTime());
      }

      LOGGER.info("update {} {} {}", new Object[]{resource, amount, trackedResource});
      super.onResourceUpdate(resource, amount, trackedResource != null ? trackedResource : tr);
      this.broadcastChanges();
   }

   /**
    * Applies the server's data on the client. Null data requests another sync; otherwise the
    * normalized data fills the UI and upgrades, and the first four counts become the committed
    * baseline. loadedSlots is set last so filling the slots does not send the same values back.
    */
   public void onSyncDataReceived(OmniCommandData data) {
      if (data == null) {
         this.awaitingInitialSync = true;
         com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new RequestOmniDataSync());
      } else {
         OmniCommandData normalized = OmniCommandDataNormalizer.normalizeOrNew(data);
         this.dataClient = normalized;
         this.populateUiFromData(normalized);
         this.loadUpgradesAndCores(normalized);
         this.lastCommittedUpgradeCounts = Arrays.copyOf(normalized.getUpgrades(), 4);
         this.awaitingInitialSync = false;
         this.loadedSlots = true;
      }
   }

   /**
    * Out-of-range indexes are ignored.
    */
   public void clearTarget(int index) {
      if (index < 0 || index >= this.getProxy().data.blockTargets.length) {
         return;
      }

      this.getProxy().data.blockTargets[index] = null;
   }

   /**
    * Only schedules one deferred save at a time; the 60-tick scheduled tick at the player's
    * position is queued while serverTick also picks up updateScheduled on the next broadcast.
    */
   public void markProxyDirty() {
      if (!this.gridPlayer.level().isClientSide) {
         if (!this.updateScheduled) {
            this.updateScheduled = true;
            this.gridPlayer.level().scheduleTick(this.gridPlayer.blockPosition(), net.minecraft.world.level.block.Blocks.AIR, 60);
         }

      }
   }

   public ResourceKey getTestRes() {
      return new ItemResource(net.minecraft.world.item.Items.DIAMOND_BLOCK);
   }

   /**
    * Looks the grid entry's recipe resource up in the cached autocraftable outputs.
    */
   public boolean isOmniAutocraftable(GridResource gr) {
      return this.cachedAutocraftables.contains(gr.getResourceForRecipeMods());
   }

   /**
    * Runs a scheduled update when its throttle allows. Example: a normal update at 10,000 ms sets
    * the next allowed time to 10,500, so one scheduled at 10,200 waits until a broadcast at or
    * after 10,500 unless urgent is set.
    */
   private void serverTick() {
      if (!this.gridPlayer.level().isClientSide) {
         if (this.updateScheduled) {
            long now = System.currentTimeMillis();
            // Scheduled updates are throttled; urgent ones may run sooner.
            if (now >= this.nextAllowedUpdate || this.urgent) {
               this.nextAllowedUpdate = now + (long)(this.urgent ? 50 : 500);
               this.updateScheduled = false;
               this.urgent = false;
               this.updateImmediete = false;
               this.updateVirtualData();
               this.UpdateProxyData();
               this.broadcastChanges();
            }
         }
      }
   }

   /**
    * Writes the core container into the registered proxy's data, marks the proxy dirty and saves
    * everything through UpdateProxyData; returns at once when no proxy is registered.
    */
   public void updateProxyData(OmniStorageProxy proxy) {
      if (this.getProxy() == null) {
         return;
      }
      VirtualContainerUtil.writeCoresToData(this.coreContainer, this.getProxy().data);
      this.getProxy().setDirty(true);
      this.UpdateProxyData();
   }

   /**
    * Marks the utility cache dirty and, on the server, grants the omni_potent advancement once the
    * data reports full upgrades and cores.
    */
   public void updateVirtualData() {
      this.utilityCacheDirty = true;
      if (BrareNiaBlockItem.GLOBAL_STORAGES.containsKey(this.storageReference) && this.player instanceof ServerPlayer sp) {
         if (this.getProxy().data.isFullyUpgradedAndCored()) {
            TransferUtils.giveAdvancement(sp, "omni_potent", "never");
         }
      }

   }

   @Override
   public void broadcastFullState() {
      super.broadcastFullState();
   }

   /**
    * Server handler for a command slot update. A null command is treated as blank, index -1 blanks
    * every command, and indexes outside the command array are ignored. The grid receives the data,
    * the slot sync helper runs, and the proxy is scheduled for saving and saved now.
    */
   public void syncDataSlotServer(int i, OmniCommand command) {
      if (command == null) {
         command = new OmniCommand();
      }

      OmniStorageProxy proxy = this.getProxy();
      if (proxy == null) {
         return;
      }

      proxy.data = OmniCommandDataNormalizer.normalizeOrNew(proxy.data);
      OmniCommandData data = proxy.data;
      if (i != -1) {
         if (i < 0) {
            return;
         }

         if (i >= data.commands.length) {
            return;
         }

         data.commands[i] = command;
      } else {
         for(int i1 = 0; i1 < data.commands.length; ++i1) {
            data.commands[i1] = new OmniCommand();
         }
      }

      if (this.brareNia != null) {
         this.brareNia.commandData = data;
         OmniCommandSlotSyncHelper.afterServerCommandSlotSync(this, proxy, data);
      }

      this.markProxyDirty();
      this.updateCommandsInstant();
      if (this.brareNia != null) {
         this.UpdateProxyData();
      }

      this.broadcastChanges();
   }

   /**
    * Server handler for a furnace slot. Indexes 0 to 7 store a smelting key and target amount, 8
    * to 11 store a fuel key in fuelItems[index - 8], e.g. index 9 goes to fuelItems[1]; fuel
    * amounts are shown but not stored. A null or air key removes the slot's entry from the
    * container.
    */
   public void syncFurnaceServer(int index, PlatformResourceKey key, long amt) {
      if (index < 0 || index >= this.furnaceSlots.length || index >= this.furnaceContainer.size() || this.furnaceSlots[index] == null) {
         return;
      }

      if (index < 8) {
         if (index >= this.getProxy().data.furnaceData.smeltItems.length || index >= this.getProxy().data.furnaceData.toSmelt.length) {
            return;
         }
      } else if (index - 8 >= this.getProxy().data.furnaceData.fuelItems.length) {
         return;
      }

      ResourceAmount ra = key != null && !isAirResource(key) ? new ResourceAmount(key, amt) : null;
      if (ra == null) {
         this.furnaceContainer.remove(index);
      } else {
         this.furnaceContainer.set(index, ra);
      }

      this.furnaceSlots[index].setFilter(key);
      this.furnaceSlots[index].changeAmount(amt);
      if (index < 8) {
         this.getProxy().data.furnaceData.smeltItems[index] = key;
         this.getProxy().data.furnaceData.toSmelt[index] = amt;
      } else {
         this.getProxy().data.furnaceData.fuelItems[index - 8] = key;
      }

      this.markProxyDirty();
   }

   /**
    * Lists the cores a command needs. The switch always adds one core, so the set is never empty.
    * Example: action 2 aimed at target 3 with mode 1 needs PULL, PLAYER and FILTER.
    */
   private static Set<CoreTypes> getRequiredCoresFor(OmniCommand command) {
      Set<CoreTypes> requiredCores = new HashSet();
      int action = command.getAction();
      int direction = command.getTarget();
      int mode = command.getMode();
      boolean inverted = command.isInverted();
      boolean linked = command.isLinked();
      // Action ids start at 1, so action 1 lands on case 0 (PROVIDE) and action 10 on case 9
      // (LOOTING); any other action needs NONE.
      switch (action - 1) {
         case 0:
            requiredCores.add(CoreTypes.PROVIDE);
            break;
         case 1:
            requiredCores.add(CoreTypes.PULL);
            break;
         case 2:
            requiredCores.add(CoreTypes.COLLECT);
            break;
         case 3:
            requiredCores.add(CoreTypes.PUSH);
            break;
         case 4:
            requiredCores.add(CoreTypes.BLACKLIST);
            break;
         case 5:
            requiredCores.add(CoreTypes.SEARCH);
            break;
         case 6:
            requiredCores.add(CoreTypes.EXTERNAL_STORAGE);
            break;
         case 7:
            requiredCores.add(CoreTypes.BASIC_CRAFTING);
            break;
         case 8:
            requiredCores.add(CoreTypes.REGULATE);
            break;
         case 9:
            requiredCores.add(CoreTypes.LOOTING);
            break;
         default:
            requiredCores.add(CoreTypes.NONE);
      }

      if (direction == 1) {
         requiredCores.add(CoreTypes.NONE);
      }

      if (direction == 3) {
         requiredCores.add(CoreTypes.PLAYER);
      }

      // Target values above 10 need the REMOTE core.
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
    * Returns normalized data in which every command whose cores are not all installed is replaced
    * by a blank one; any replacement schedules an update.
    */
   public OmniCommandData validateCommands(OmniCommandData data) {
      OmniCommandData normalized = OmniCommandDataNormalizer.normalizeOrNew(data);
      OmniCommand[] commands = normalized.commands;
      boolean[] installed = normalized.coresInstalled;

      for(int i = 0; i < commands.length; ++i) {
         OmniCommand command = commands[i];
         Set<CoreTypes> required = getRequiredCoresFor(command);
         if (required != null && !hasAllCores(required, installed)) {
            normalized.commands[i] = new OmniCommand();
            this.updateScheduled = true;
         }
      }

      return normalized;
   }

   /**
    * Looks cores up by enum ordinal in the installed flags; an ordinal past the end of the array
    * counts as not installed.
    */
   private static boolean hasAllCores(Set<CoreTypes> required, boolean[] installed) {
      Iterator coreIterator = required.iterator();

      while(coreIterator.hasNext()) {
         CoreTypes core = (CoreTypes)coreIterator.next();
         int index = core.ordinal();
         if (index >= installed.length || !installed[index]) {
            return false;
         }
      }

      return true;
   }

   /**
    * With the XP utility installed, a half extract of an XP-tagged fluid on the server is turned
    * into experience instead of being given as fluid. Every other case uses the normal grid
    * extraction.
    */
   @Override
   public boolean onExtract(PlatformResourceKey resource, GridExtractMode extractMode, boolean cursor) {
      if (!this.isUtilityInstalled(UtilityType.XP_HANLDER)) {
         return super.onExtract(resource, extractMode, cursor);
      } else if (this.gridPlayer.level().isClientSide) {
         return super.onExtract(resource, extractMode, cursor);
      } else if (!(resource instanceof FluidResource)) {
         return super.onExtract(resource, extractMode, cursor);
      } else {
         FluidResource fr = (FluidResource)resource;
         if (!fr.fluid().is(OmniStorageProxy.XP_TAG)) {
            return super.onExtract(resource, extractMode, cursor);
         } else if (extractMode != GridExtractMode.HALF_RESOURCE) {
            return super.onExtract(resource, extractMode, cursor);
         } else {
            // Half-extracting XP fluid converts it into experience points, 20 units per point.
            Player player = this.gridPlayer;
            long availableFluid = this.brareNia.storage.get(fr);
            // Example: 95 units stored gives 4 points; 80 units are extracted and 15 stay. Below
            // 20 units nothing is extracted, but true is still returned so no fluid reaches the
            // player.
            if (availableFluid < 20L) {
               return true;
            } else {
               int xpToGrant = (int)(availableFluid / 20L);
               if (xpToGrant <= 0) {
                  return true;
               } else {
                  long fluidToExtract = (long)xpToGrant * 20L;
                  long extractedFluid = this.brareNia.storage.extract(fr, fluidToExtract, Action.EXECUTE, new PlayerActor("XP"));
                  player.giveExperiencePoints((int)(extractedFluid / 20L));
                  return true;
               }
            }
         }
      }
   }

   /**
    * Item mode only: when the opener stack still resolves, writes the new upgrade count into the
    * proxy's data, schedules a save and syncs the player's open menu.
    */
   private void syncUpgradeDataItemModeImmediate(int index, int amount) {
      if (this.disabledSlot == null) {
         return;
      }

      Optional<ItemStack> resolved = this.disabledSlot.resolve(this.gridPlayer);
      if (resolved != null && !resolved.isEmpty() && !resolved.get().isEmpty()) {
         int[] list = this.getProxy().data.getUpgrades();
         if (index < 0 || index >= list.length) {
            return;
         }

         list[index] = amount;
         this.getProxy().data.setUpgrades(list);
         this.markProxyDirty();
         this.gridPlayer.getInventory().setChanged();
         this.gridPlayer.containerMenu.broadcastChanges();
      }
   }

   /**
    * Writes one upgrade count into the proxy's data and schedules a save; indexes outside the
    * upgrade array are ignored.
    */
   public void syncUpgradeData(int index, int amount) {
      int[] list = this.getProxy().data.getUpgrades();
      if (index < 0 || index >= list.length) {
         return;
      }

      list[index] = amount;
      this.getProxy().data.setUpgrades(list);
      this.markProxyDirty();
      this.broadcastChanges();
   }

   /**
    * The client forwards the tab to the server; both sides then keep the same tab and panel flags.
    */
   public void UpdateServerTab(int tab, boolean screenIsTransferPanel) {
      if (this.gridPlayer.level().isClientSide) {
         com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new SyncTabPacket(tab, screenIsTransferPanel));
      }

      this.tabPage = tab;
      this.screenIsTransferPanel = screenIsTransferPanel;
   }

   /**
    * Index 17 toggles brute-force crafting on the grid and in the data, mirrored as 1 or 0 in
    * container data slot 3 for the client. Any other valid index toggles that command's disabled
    * flag.
    */
   public void syncBooleanData(int index) {
      if (this.getProxy() == null) {
         return;
      }

      if (index == 17) {
         this.brareNia.bruteForceCrafting = !this.brareNia.bruteForceCrafting;
         this.getProxy().data.bruteforce = this.brareNia.bruteForceCrafting;
         if (this.getProxy().data.bruteforce) {
            this.containerData.set(3, 1);
         } else {
            this.containerData.set(3, 0);
         }

         this.broadcastChanges();
         this.markProxyDirty();
      } else {
         if (index < 0 || index >= this.getProxy().data.disabledCommands.length) {
            return;
         }

         this.getProxy().data.disabledCommands[index] = !this.getProxy().data.disabledCommands[index];
         this.updateCommandsInstant();
      }
   }

   /**
    * Records a core being inserted or removed. On the server the grid storage is rebuilt, the task
    * manager is flagged, and the new data is sent to the client; the local copy is updated as well
    * so both sides agree.
    */
   public void syncCoreData(int index, boolean insertedCore) {
      if (this.getProxy() == null) {
         return;
      }

      CoreTypes type = CoreTypes.fromId(index);
      if (this.getProxy().data != null) {
         this.getProxy().data.setCoreInstalled(type, insertedCore);
         this.markProxyDirty();
         if (this.gridPlayer instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer)this.gridPlayer;
            this.brareNia.updateStorage();
            if (this.brareNia.storage != null) {
               this.brareNia.storage.getProxxy().getTaskManager().dirty = true;
            }

            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(sp, new UpdateCommandData(this.getProxy().data));
         }
      }

      if (this.dataClient != null) {
         this.dataClient.setCoreInstalled(type, insertedCore);
      }

   }

   /**
    * Server side only: saves the disks, crafting matrix, utilities and command data under this
    * menu's storage reference.
    */
   public void UpdateProxyData() {
      if (this.getProxy() == null) {
         return;
      }

      if (!this.gridPlayer.level().isClientSide()) {
         VirtualContainerUtil.saveAll(this.gridPlayer.level(), this.storageReference, this.diskInventory, this.craftingGrid.getCraftingMatrix(), this.utilityContainer, this.getProxy().data);
      }

   }

   /**
    * The matrix is saved when it changes and upgrade changes are committed; every slot change also
    * schedules a proxy save and sets updateImmediete before the base handling runs.
    */
   @Override
   public void slotsChanged(Container container) {
      if (container == this.craftingGrid.getCraftingMatrix()) {
         this.SaveCraftingMatrix();
      }

      if (container == this.upgradeContainer) {
         this.onUpgradeContainerChanged();
      }

      this.markProxyDirty();
      this.updateImmediete = true;
      super.slotsChanged(container);
   }

   /**
    * Reads the four upgrade stack sizes, with an empty slot counting as 0.
    */
   private int[] readUpgradeCountsFromUi() {
      int[] counts = new int[4];

      for(int i = 0; i < 4; ++i) {
         ItemStack s = this.upgradeContainer.getItem(i);
         counts[i] = s.isEmpty() ? 0 : s.getCount();
      }

      return counts;
   }

   /**
    * The menu counts as opened from a block when it has no opener slot, i.e. no disabledSlot.
    */
   private boolean isBlockMode() {
      return this.disabledSlot == null;
   }

   /**
    * Client side: always updates the local counts, but in block mode sends only changed indexes,
    * at most ten sends per second. Example: committed {1,0,0,2} and new {1,0,0,3} send only index
    * 3.
    */
   private void sendUpgradeDeltasToServerIfClient(int[] newCounts) {
      if (!this.gridPlayer.level().isClientSide()) {
         return;
      }

      this.dataClient.setUpgrades(newCounts);
      if (!this.isBlockMode()) {
         return;
      }

      if (!this.upgradeSendLimiter.tryAcquire()) {
         return;
      }

      for(int i = 0; i < 4; ++i) {
         if (this.lastCommittedUpgradeCounts[i] != newCounts[i]) {
            com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToServer(new UpdateUpgrades(i, newCounts[i]));
         }
      }

   }

   /**
    * Ignored until the initial sync has loaded the slots. On a block-backed server the proxy's
    * cached upgrade counts are replaced and marked dirty only when they differ; the new counts
    * then become the committed baseline.
    */
   private void onUpgradeContainerChanged() {
      if (!this.loadedSlots) {
         return;
      }

      int[] newCounts = this.readUpgradeCountsFromUi();
      this.sendUpgradeDeltasToServerIfClient(newCounts);
      if (this.upgradeContainer instanceof UpgradeCountContainer && !this.gridPlayer.level().isClientSide()) {
         OmniStorageProxy proxxy = BrareNiaBlockItem.GLOBAL_STORAGES.get(this.storageReference);
         OmniCommandData data = proxxy.getCachedData();
         if (!Arrays.equals(data.getUpgrades(), newCounts)) {
            proxxy.getCachedData().setUpgrades(newCounts);
            proxxy.setDirty(true);
            this.dataClient = data;
         }
      }

      this.lastCommittedUpgradeCounts = newCounts;
      this.broadcastChanges();
   }

   public boolean isBlock() {
      return this.disabledSlot == null;
   }

   /**
    * Zero deltas and null keys are dropped; others are summed per key, so +5 then -2 leaves 3 to
    * send.
    */
   public void recordDelta(ResourceKey key, long delta) {
      if (delta != 0L && key != null) {
         ResourceKey normalizedKey = key;
         this.pendingDeltas.merge(normalizedKey, delta, Long::sum);
      }
   }

   /**
    * Sends one grid update per summed key and empties the map.
    */
   public void flushDeltas() {
      if (!this.pendingDeltas.isEmpty()) {
         Iterator deltaIterator = this.pendingDeltas.entrySet().iterator();

         while(deltaIterator.hasNext()) {
            Map.Entry<ResourceKey, Long> delta = (Map.Entry)deltaIterator.next();
            // The server menu tracks nothing itself: the change's source and time come from the grid's storage.
            TrackedResource tr = this.isClientMenu ? this.getTrackedResource(delta.getKey()) : this.brareNia.storage.findTrackedResourceByActorType(delta.getKey(), PlayerActor.class).orElse(null);
            this.whenChanged(delta.getKey(), delta.getValue(), tr);
         }

         this.pendingDeltas.clear();
      }
   }

   /**
    * Fills the menu from command data: upgrade stacks, command filters, the furnace slots (cleared
    * first, fuel shown with amount 1), monitored resources and fuel level. The client then
    * resolves the storage reference from the opener item, the held remote or the client
    * initializer, in that order. The server instead mirrors the brute-force flag and asks for an
    * urgent save.
    */
   private void populateUiFromData(OmniCommandData data) {
      if (this.upgradeContainer != null) {
         int[] u = data.getUpgrades();
         this.upgradeContainer.setItem(0, u[0] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade(), u[0]) : ItemStack.EMPTY);
         this.upgradeContainer.setItem(1, u[1] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade(), u[1]) : ItemStack.EMPTY);
         this.upgradeContainer.setItem(2, u[2] > 0 ? new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade(), u[2]) : ItemStack.EMPTY);
         this.upgradeContainer.setItem(3, u[3] > 0 ? new ItemStack(Items.INSTANCE.getOmniEnergy(), u[3]) : ItemStack.EMPTY);
         this.upgradeContainer.setChanged();
      }

      if (this.resourceSlots != null && data.commands != null) {
         for(int i = 0; i < Math.min(this.resourceSlots.length, data.commands.length); ++i) {
            if (this.resourceSlots[i] != null) {
               this.resourceSlots[i].setFilter(data.commands[i].getResource());
            }

            if (this.coreSlots != null && this.coreSlots[i] != null) {
               boolean shouldUpdateCore = this.coreSlots[i].getItem().isEmpty();
               if (shouldUpdateCore) {
                  this.coreSlots[i].set(ItemStack.EMPTY);
               }
            }
         }
      }

      if (this.furnaceSlots != null) {
         this.furnaceContainer.clear();

         // Slots 0 to 7 read smeltItems and toSmelt, slots 8 to 11 read fuelItems[i - 8].
         for(int i = 0; i < 12; ++i) {
            PlatformResourceKey key = i < 8 ? data.furnaceData.smeltItems[i] : data.furnaceData.fuelItems[i - 8];
            long amt = i < 8 ? data.furnaceData.toSmelt[i] : 1L;
            if (key != null && !isAirResource(key)) {
               this.furnaceContainer.set(i, new ResourceAmount(key, amt));
               this.furnaceSlots[i].setFilter(key);
               this.furnaceSlots[i].changeAmount(amt);
            }
         }

         this.containerData.setFuel(data.furnaceData.fuel);
      }

      if (this.trackedContainer != null) {
         for(int i = 0; i < 4; ++i) {
            if (data.tracked[i] != null) {
               this.trackedContainer.set(i, new ResourceAmount(data.tracked[i], 1L));
            }
         }
      }

      this.surpressUpdate = false;
      this.furnaceContainer.toItemContainer().setChanged();
      this.trackedContainer.toItemContainer().setChanged();
      this.slotsChanged(this.furnaceContainer.toItemContainer());
      if (this.gridPlayer.level().isClientSide) {
         this.sortDelayTicks = 30;
         if (this.disabledSlot != null) {
            this.storageReference = Objects.requireNonNull(this.disabledSlot.resolve(this.gridPlayer).get().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
         } else if (this.storageReference == null) {
            if (this.gridPlayer != null && this.gridPlayer.getMainHandItem().getItem() instanceof OmniProxyRemoteItem && this.gridPlayer.getMainHandItem().has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) {
               this.storageReference = this.gridPlayer.getMainHandItem().get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference());
            }

            if (this.storageReference == null) {
               this.storageReference = ClientModInitializer.getStorageReferenceForClient();
            }
         }

         // An item-opened menu takes the player's position as its block position and stops
         // counting as a block.
         if (this instanceof BrareNiaItemContainerMenu) {
            this.blockEntityPosition = this.gridPlayer.blockPosition();
            this.isBlock = false;
         }
      } else {
         if (this.brareNia != null) {
            this.brareNia.bruteForceCrafting = data.bruteforce;
         }

         if (data.bruteforce) {
            this.containerData.set(3, 1);
         } else {
            this.containerData.set(3, 0);
         }

         this.markProxyDirty();
         this.urgent = true;
      }

      this.broadcastChanges();
   }

   /**
    * Null and the air item count as air; non-item keys never do.
    */
   public static boolean isAirResource(@Nullable PlatformResourceKey key) {
      if (key == null) {
         return true;
      } else {
         if (key instanceof ItemResource) {
            ItemResource itemRes = (ItemResource)key;
            Item item = itemRes.item();
            if (item == net.minecraft.world.item.Items.AIR) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Builds a new list of utility types from the utility slots on every call, including types
    * inside bundles; duplicates are kept. On the client it stays empty until the initial sync has
    * loaded the slots.
    */
   public List<UtilityType> getUtilityTypes() {
      List<UtilityType> types = new ArrayList();
      if ((this.loadedSlots || !this.gridPlayer.level().isClientSide) && this.utilitySlots != null && !this.utilitySlots.isEmpty()) {
         Iterator slotIterator = this.utilitySlots.iterator();

         while(true) {
            ToggleableUtilitySlot slot;
            ItemStack stack;
            do {
               if (!slotIterator.hasNext()) {
                  return types;
               }

               slot = (ToggleableUtilitySlot)slotIterator.next();
               stack = slot.getItem();
            } while(stack.isEmpty());

            if (stack.getItem() instanceof OmniUtilityItem) {
               OmniUtilityItem item = (OmniUtilityItem)stack.getItem();
               types.add(item.getUtilityType());
            }

            if (stack.getItem() instanceof UtilityBundle) {
               types.addAll(UtilityBundle.getUtilityTypes(stack));
            }
         }
      } else {
         return types;
      }
   }

   /**
    * Clears and refills the client caches of utility types and autocraftable outputs from the
    * utility slots, including bundle contents and the outputs of pattern items. The dirty flag is
    * cleared even when no slots are loaded yet.
    */
   private void rebuildUtilityCache() {
      this.cachedUtilities.clear();
      this.cachedAutocraftables.clear();
      if (this.loadedSlots && this.utilitySlots != null && !this.utilitySlots.isEmpty()) {
         for(ToggleableUtilitySlot slot : this.utilitySlots) {
            ItemStack stack = slot.getItem();
            if (stack.isEmpty()) {
               continue;
            }

            if (stack.getItem() instanceof OmniUtilityItem) {
               OmniUtilityItem item = (OmniUtilityItem)stack.getItem();
               this.cachedUtilities.add(item.getUtilityType());
            }

            if (stack.getItem() instanceof UtilityBundle) {
               UtilityBundle bundle = (UtilityBundle)stack.getItem();
               this.cachedUtilities.addAll(UtilityBundle.getUtilityTypes(stack));
               this.cachedAutocraftables.addAll(UtilityBundle.getPatternOutputs(stack, this.gridPlayer.level()));
            }

            if (stack.getItem() instanceof PatternItem) {
               PatternItem util = (PatternItem)stack.getItem();
               if (util.getPattern(stack, this.gridPlayer.level()).isPresent()) {
                  for(ResourceAmount res : util.getPattern(stack, this.gridPlayer.level()).get().layout().outputs()) {
                     this.cachedAutocraftables.add(res.resource());
                  }
               }
            }
         }

         this.utilityCacheDirty = false;
      } else {
         this.utilityCacheDirty = false;
      }
   }

   /**
    * The server asks the grid storage's proxy; the client uses its cache, rebuilding it when dirty
    * or when it is empty, so with no utilities installed every call rebuilds.
    */
   public boolean isUtilityInstalled(UtilityType toCheck) {
      if (!this.gridPlayer.level().isClientSide) {
         return this.brareNia.storage.getProxxy().utilityTypes.contains(toCheck);
      } else {
         if (this.utilityCacheDirty || this.cachedUtilities.isEmpty()) {
            this.rebuildUtilityCache();
         }

         return this.cachedUtilities.contains(toCheck);
      }
   }

   /**
    * Returns a new blank pattern stack.
    */
   public ItemStack getPattern() {
      ItemStack pattern = new ItemStack(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getPattern());
      return pattern;
   }

   /**
    * Adds the custom slots after the grid's own slots; the order of addSlot calls fixes the slot
    * indexes used by clicks and transfers. With playerInventoryY 178, slotYBase is 71 and the
    * matrix's top row sits at y 111.
    */
   public void buildCustomSlots(int playerInventoryY) {
      this.craftingMatrixSlots.clear();
      this.diskSlots.clear();
      this.markedContainerFilterSlots.clear();
      this.utilitySlots.clear();
      Arrays.fill(this.upgradeSlots, (Object)null);
      int slotYBase = playerInventoryY - 69 - 38;

      for(int y = 0; y < 3; ++y) {
         for(int x = 0; x < 3; ++x) {
            int sx = 20 + x * 18;
            int sy = playerInventoryY - 69 + y * 18 + 2;
            // Crafting matrix slot index is x + y * 3, so row 1 column 2 is index 5.
            ToggleableSlot s = (ToggleableSlot)this.addSlot(new ToggleableSlot(this.craftingGrid.getCraftingMatrix(), x + y * 3, sx, sy, 0, this));
            this.craftingMatrixSlots.add(s);
         }
      }

      this.furnaceSlots = new OmniFurnaceSlot[12];
      int furnaceCounter = 0;

      for(int y = 0; y < 3; ++y) {
         for(int x = 0; x < 4; ++x) {
            int sx = 11 + x * 18;
            int sy = playerInventoryY - 69 + y * 18;
            boolean smelting = true;
            ResourceSlotType type = ResourceSlotType.FILTER_WITH_AMOUNT;
            Component component;
            // The first eight slots hold smelting targets, the rest hold fuel filters.
            if (furnaceCounter < 8) {
               component = Component.literal("Digital Furnace - The Omni Grid will smelt this quantity of the resource from storage");
            } else {
               smelting = false;
               type = ResourceSlotType.FILTER;
               Component desc = Component.literal("Converts burnable items and fluid lava in storage to fuel.");
               if (ModList.get().isLoaded("refinedtypes")) {
                  desc = Component.literal("Converts burnable items and fluid lava in storage to fuel.\nEnergy stored in energy disks can also be used.");
               }

               component = desc;
               // Fuel rows sit 7 pixels lower than the smelting rows.
               sy += 7;
            }

            OmniFurnaceSlot s = (OmniFurnaceSlot)this.addSlot(new OmniFurnaceSlot(smelting, this, this.furnaceContainer, furnaceCounter, component, sx, sy, type, (slot) -> {
               this.syncFurnace(slot.getDataIndex());
            }));
            this.furnaceSlots[furnaceCounter] = s;
            ++furnaceCounter;
         }
      }

      ResourceContainer commandRequested = ResourceContainerImpl.createForFilter(1);
      // Display-only furnace slot placed at y -9999, far outside the drawn area.
      this.toggleableResourceSlot = (ToggleableResourceSlot)this.addSlot(new ToggleableResourceSlot(commandRequested, 0, Component.literal("A command requested this to be smelt"), 70, -9999, ResourceSlotType.FILTER, this, 1));
      this.toggleableResourceSlot.isFurnaceDisplay = true;
      // With playerInventoryY 178 the result slot sits at x 103, y 129, and the quick pattern slot
      // 26 pixels left and 22 up, at x 77, y 107.
      this.result = (CraftingGridResultSlot)this.addSlot(new CraftingGridResultSlot(this.gridPlayer, this.craftingGrid, 103, playerInventoryY - 69 + 18 + 2));
      int indx = 0;

      for(int y = 0; y < 3; ++y) {
         for(int x = 0; x < 7; ++x) {
            int sx = 11 + x * 18;
            int sy = playerInventoryY - 69 + y * 18 - 2 + 5;
            // Twenty-one utility slots in three rows of seven, indexed in reading order.
            ToggleableUtilitySlot s = (ToggleableUtilitySlot)this.addSlot(new ToggleableUtilitySlot(this.utilityContainer, this, indx, sx, sy));
            this.utilitySlots.add(s);
            ++indx;
         }
      }

      this.quickPatternContainer = new QuickPatternContainer();
      Slot tqs = this.addSlot(new ToggleableQuickCraftingSlot(this.quickPatternContainer, 0, this.result.x - 26, this.result.y - 22, 0, this));
      tqs.set(this.getPattern());
      this.quickPatternContainer.setItem(0, this.getPattern());
      this.quickPatternContainer.setChanged();
      int bottomRowY = playerInventoryY - 69 + 36 - 2;
      int trackedY = bottomRowY + 18;
      this.trackedSlots = new ToggleableMonitoredResourceSlot[4];
      int idx0 = 0;

      // Monitored slots form a 2 by 2 block, filled column by column: with playerInventoryY 178,
      // trackedY is 161, so the slots are at x 162 and 180, y 121 and 139.
      for(int i = 0; i < 2; ++i) {
         for(int o = 0; o < 2; ++o) {
            int sx = 162 + i * 18;
            int sy = trackedY + o * 18 - 40;
            this.trackedSlots[idx0] = (ToggleableMonitoredResourceSlot)this.addSlot(new ToggleableMonitoredResourceSlot(this.trackedContainer, idx0, Component.empty(), sx, sy, ResourceSlotType.FILTER, this));
            ++idx0;
         }
      }

      for(int i = 0; i < 4; ++i) {
         // Disk slots pair index i at x -16 with index i + 4 at x -34, to the left of the panel.
         this.getDiskSlots().add(this.addSlot(new ToggleableDiskSlot(this.diskInventory, i, -16, 4 + 18 * i, -1, this)));
         this.getDiskSlots().add(this.addSlot(new ToggleableDiskSlot(this.diskInventory, i + 4, -34, 4 + 18 * i, -1, this)));
      }

      for(int i = 0; i < 4; ++i) {
         int idx = i;
         boolean isCountBacked = this.upgradeContainer instanceof UpgradeCountContainer;
         // A block-backed slot only sends its count through syncUpgrade; an item-backed slot
         // writes the count into the local data and, on the server, into the proxy at once.
         OmniUpgradeSlot u = new OmniUpgradeSlot(this.getUpgradeContainer(), i, 191, bottomRowY + 40 + 18 * i, (slot) -> {
            if (isCountBacked) {
               this.syncUpgrade(idx);
            } else {
               ItemStack upgradeStack = this.upgradeContainer.getItem(idx);
               int amount = upgradeStack.isEmpty() ? 0 : upgradeStack.getCount();
               int[] up = this.getDataClient().getUpgrades();
               up[idx] = amount;
               this.getDataClient().setUpgrades(up);
               if (!this.gridPlayer.level().isClientSide()) {
                  this.syncUpgradeDataItemModeImmediate(idx, amount);
               }

            }
         });
         this.upgradeSlots[i] = u;
         this.addSlot(u);
      }

      // A new command filter container is made on every rebuild; populateUiFromData puts the
      // filters back.
      ResourceContainer commands = ResourceContainerImpl.createForFilter(16);
      int resourceCounter = 0;
      int coreCounter = 0;

      for(int row = 0; row < 4; ++row) {
         for(int col = 0; col < 4; ++col) {
            // Command slots form a 4 by 4 grid starting at x 135, y slotYBase + 36, with indexes
            // in reading order.
            OmniResourceSlot s = (OmniResourceSlot)this.addSlot(new OmniResourceSlot(commands, resourceCounter, Component.literal("Left-Click to Configure\n").withStyle(ChatFormatting.GREEN).append(Component.literal("Right-Click to Clear").withStyle(ChatFormatting.YELLOW)), 135 + col * 18, slotYBase + 18 * row + 36, ResourceSlotType.FILTER, (slot) -> {
               this.syncSlot(slot.getDataIndex());
            }, this));
            this.resourceSlots[resourceCounter] = s;
            ++resourceCounter;
         }
      }

      int yCoreBase = slotYBase + 36 + 18;
      int counter = 0;

      // Twenty core slots in three blocks: indexes 0 to 9 as 5 by 2 at x 11, 10 to 15 as 3 by 2 at
      // x 108, 16 to 19 as 2 by 2 at x 168.
      for(TripleInt cord : slotPositions(0, 11, yCoreBase, 5, 2, 18)) {
         ToggleableCoreSlot coreSlot = new ToggleableCoreSlot(this.coreContainer, this, cord.index, cord.x, cord.y, counter);
         this.addSlot(coreSlot);
         this.coreSlots[counter] = coreSlot;
         ++counter;
      }

      for(TripleInt cord : slotPositions(10, 108, yCoreBase, 3, 2, 18)) {
         ToggleableCoreSlot coreSlot = new ToggleableCoreSlot(this.coreContainer, this, cord.index, cord.x, cord.y, counter);
         this.addSlot(coreSlot);
         this.coreSlots[counter] = coreSlot;
         ++counter;
      }

      for(TripleInt cord : slotPositions(16, 168, yCoreBase, 2, 2, 18)) {
         ToggleableCoreSlot coreSlot = new ToggleableCoreSlot(this.coreContainer, this, cord.index, cord.x, cord.y, counter);
         this.addSlot(coreSlot);
         this.coreSlots[counter] = coreSlot;
         ++counter;
      }

      if (this.blockEntityPosition == null && !this.isBlock) {
         this.blockEntityPosition = this.gridPlayer.blockPosition();
      }

      this.furnaceUiReady = true;
   }

   /**
    * Lays out a width by height block in reading order with consecutive indexes. Example: (16,
    * 168, y, 2, 2, 18) gives 16 at (168, y), 17 at (186, y), 18 at (168, y + 18) and 19 at (186, y
    * + 18).
    */
   public static List<TripleInt> slotPositions(int startingIndex, int x, int y, int width, int height, int size) {
      List<TripleInt> vec3s = new ArrayList();

      for(int o = 0; o < height; ++o) {
         for(int i = 0; i < width; ++i) {
            vec3s.add(new TripleInt(startingIndex, x + i * size, y + o * size));
            ++startingIndex;
         }
      }

      return vec3s;
   }

   /**
    * Reports the player who opened the menu to TracksPlayer callers.
    */
   @Override
   public Player getPlayer() {
      return this.gridPlayer;
   }

   /**
    * A core slot's container index and its x and y screen position, as produced by slotPositions.
    */
   public static record TripleInt(int index, int x, int y) {
      public TripleInt(int index, int x, int y) {
         this.index = index;
         this.x = x;
         this.y = y;
      }

      public int index() {
         return this.index;
      }

      public int x() {
         return this.x;
      }

      public int y() {
         return this.y;
      }
   }
}
