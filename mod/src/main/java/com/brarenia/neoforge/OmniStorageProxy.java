/*
 * Backs one grid with a combined storage and a task engine. It loads the grid's disks, utility
 * items and command data by UUID, turns up to sixteen commands into cached tasks, and builds an
 * OmniRootStorage from the disks, the external block storages those tasks create, and any linked
 * grids. The per-tick entry points are doTasks, attemptProcess, diminishStress, attemptSmelt and
 * tick. They all read and write shared fields such as stress, energy, overclock, fuel and the task
 * cooldowns. The same object also answers Refined Storage storage, pattern, energy and security
 * calls, and exposes the disk contents as a NeoForge item handler. Storage is rebuilt lazily by
 * getOrCreateStorage when it is missing, marked dirty, or when a slow rate limiter allows.
 */
package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.StorageProxy.UtilityContainer;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniProxyDisk;
import com.brarenia.Utils.OmniSelfNetwork;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.brarenia.Utils.VirtualContainerUtil;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternListener;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageListener;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.storage.DiskInventory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.brarenia.Utils.OmniCompositePositionedExternalStorage;
import com.brarenia.Utils.OmniEnergyImporterTransferStrategyFactory;
import com.brarenia.Utils.OmniExporterStrategy;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.OmniTaskFilter;
import com.brarenia.Utils.OmniUpgradeState;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.CompositeImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageProvider;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.importer.EnergyImporterTransferStrategyFactory;
import com.ultramega.refinedtypes.type.energy.EnergyResource;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.state.BlockState;
import com.brarenia.Utils.RangedInvHandler;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import java.util.function.Function;
import net.minecraft.ChatFormatting;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import com.brarenia.Utils.RefinedTypesUtil;
import java.util.function.Predicate;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import java.util.Collection;
import java.util.Collections;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import com.brarenia.Utils.OmniFilterData;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.OmniVoider;
import com.brarenia.Utils.UtilityBundle;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import java.util.Arrays;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import com.brarenia.Utils.SmeltResult;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Queue;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import com.refinedmods.refinedstorage.api.autocrafting.PatternLayout;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.preview.Preview;
import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreview;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatus;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatusListener;
import com.refinedmods.refinedstorage.api.autocrafting.task.ExternalPatternSink;
import com.refinedmods.refinedstorage.api.autocrafting.task.Task;
import com.refinedmods.refinedstorage.api.autocrafting.task.TaskId;
import com.refinedmods.refinedstorage.api.network.autocrafting.ParentContainer;
import com.refinedmods.refinedstorage.api.network.security.Permission;
import com.refinedmods.refinedstorage.api.network.security.SecurityActor;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Implements the network component interfaces directly, so this one object is handed wherever a
 * storage, autocrafting, energy or security component is expected. Several autocrafting and
 * security methods near the end answer with fixed values instead of consulting any state.
 */
public class OmniStorageProxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent, PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {
    /**
     * Disk listener given to the DiskInventory that createProxyFromUUID builds; it keeps the level
     * and the grid UUID it was made for.
     */
    public static class DiskInventoryListenerImpl implements DiskInventory.DiskListener {
        private final Level level;
        private final UUID proxy;
        private RateLimiter rateLimiter = RateLimiter.create(1);

        public DiskInventoryListenerImpl(Level level, UUID uuid) {
            this.level = level;
            this.proxy = uuid;
        }

        @Override
        public void onDiskChanged(DiskInventory diskInventory, int index) {
        }
    }

    /**
     * Items per batch for the transfer and crafting task kinds. It stays 1 without stack upgrades;
     * the constructor sets 64, 256 or 1024 for one, two or three stack upgrades.
     */
    private int processQuantity = 1;
    private final Set<PatternListener> listeners = new HashSet<>();
    public String smelting;
    @Nullable
    public BlockPos blockPos;
    /**
     * Storage-reference UUIDs of the StorageContainerItem disks found in the eight disk slots, in
     * slot order. getStackCount and diskEntries read disk contents through this list.
     */
    private List<UUID> uuids;
    /**
     * UUIDs carried by OmniProxyDisk items that point at other grids; the grid's own id is left
     * out. Each becomes an OmniProxxyStorage source whenever the storage is rebuilt.
     */
    private List<UUID> linkedOmniGrids;
    public int healCD = 0;
    /**
     * Ticks of overclock left. attemptProcess counts it down by one per call and refills it to 100
     * while permaClocked is set. While it is above zero, task throughput, craft cooldown and
     * furnace fuel use all change.
     */
    public int overclock = 0;
    public Level level;
    /**
     * Last sent amounts of the four tracked resources. They are kept between calls so
     * updateTracked and updateTrackedBlock send a packet only when a value or a tracked key
     * changed.
     */
    public long[] trackValues = new long[4];
    /**
     * Countdown between tracker refreshes, reset from monitorUpdateRate. The player path lowers it
     * by 10 per call and the block path by 1, so the same rate gives different call counts.
     */
    public int updateTrackerCD = 0;
    public List<UtilityType> utilityTypes = new ArrayList<>();
    private int speed = 0;
    /**
     * Load raised by work, monitoring and energy extraction, and lowered by diminishStress. When
     * it exceeds getMaxStress, diminishStress reports an overflow to its caller.
     */
    public float stress = 0.0F;
    public boolean dirtyResourceSlots = false;
    public int energy = 0;
    /**
     * Ticks left before attemptProcess lets work run again; it is reset from the speed upgrade
     * each time work is allowed.
     */
    public float craftCooldown = 0.0F;
    private int range = 0;
    private boolean isDirty = false;
    /**
     * Smelting experience not yet handed out. handleXP turns it into fluid and distributeXP gives
     * whole points; each keeps the fraction it could not use.
     */
    public float accumulatedXp = 0.0F;
    /**
     * Calls of attemptSmelt in a row that found nothing to smelt; after three, the smelting
     * progress is cleared.
     */
    private int emptyTicks = 0;
    /**
     * Tasks doTasks cycles through. Only initializeCommands fills it, and only with tasks that
     * pass data.isValidTask.
     */
    public ArrayList<BrareNiaTask> cachedTasks;
    /**
     * Compress tasks in BLOCK_FORCED mode, kept apart only when the autocrafting core is
     * installed. checkItem uses them to keep matching items out of forced crafting.
     */
    public ArrayList<BrareNiaTask> blockForcedCrafting;
    public OmniCommandData data;
    /**
     * The grid's own crafting patterns, keyed by their first processing output or by the item of
     * their primary output. runRequest and tryCraftSimpleTask look patterns up here.
     */
    Map<ResourceKey, List<MergedPattern>> patterns = new HashMap<>();
    /**
     * Refined Storage patterns keyed by output item, served through getPatternsByOutput and
     * getOutputs. resolveUtilitySlots rebuilds it and diffs it to notify pattern listeners.
     */
    public Map<ResourceKey, List<Pattern>> patternsByResource = new HashMap<>();
    private BrareNiaStorage omniStorage;
    public boolean dirtyUI = false;
    public UUID id;
    public boolean dirtyStats = false;
    @Nullable
    public UUID player;
    public double smeltingProgress = 0.0;
    public int fuel = 0;
    /**
     * Furnace slot attemptSmelt is working on. Values 0 to 7 are queued slots, 8 means
     * cachedSmeltingTarget, and -1 means nothing could smelt.
     */
    public int selectedIndex;
    /**
     * Half a permit per second, so attemptProcess repoints proxy storages at the grid's position
     * at most once every two seconds.
     */
    public RateLimiter proxyUpdate;
    public OmniSelfNetwork network;
    private int stacked = 0;
    @Nullable
    public BlockPos taskCenterPosition;
    @Nullable
    public Direction beDirection;
    /**
     * External storages created for block-target tasks with external access. Each call to
     * detectChanges in attemptProcess polls them, and initializeStorage adds every one as a
     * source.
     */
    public List<ExternalStorage> externalStorageProviders;
    /**
     * True when the grid was built with a block direction, meaning it exists as a placed block.
     * Player-bound tasks are skipped in this form.
     */
    public boolean isBlockForm = false;
    @Nullable
    public Component name = null;
    public net.minecraft.resources.ResourceKey<Level> levelKey;
    public EnergyStorage energyStorage;
    public UtilityContainer utilityContainer;
    public int color = 7;
    public int cachedStorageCount = 0;
    /**
     * Ticks before stress may decay again. doTasks clears it when there are no tasks and lowers it
     * when a run produced no activity.
     */
    public int stressCooldown = 5;
    /**
     * Energy owed for stress decay but not yet extracted. drainEnergyFromToDrain takes out its
     * whole part and keeps the fraction.
     */
    public double toDrain = 0.0;
    /**
     * Countdown for the sponge utility: attemptAbsorb scans only when this reaches zero, then sets
     * it back to 20.
     */
    public int cd = 20;
    private OmniCommandData dataCached;
    @Nullable
    public PlatformResourceKey cachedSmeltingTarget = null;
    /**
     * Forces the next getOrCreateStorage call to rebuild. It starts true so the first call always
     * builds.
     */
    private boolean storageDirty = true;
    /**
     * At 0.05 permits per second, this lets getOrCreateStorage rebuild on its own at most about
     * once every twenty seconds, on top of rebuilds forced by storageDirty or a missing storage.
     */
    private RateLimiter storageCleaner = RateLimiter.create(0.05);
    private static final int STRESS_SYNC_INTERVAL = 20;
    /**
     * Calls left before updateStress pushes stress and power to open menus again.
     */
    private int stressSyncCooldown = 0;
    private static final boolean DEBUG_PROCESSING = false;
    /**
     * Set by resolveUtilitySlots when an OVERCLOCKER is installed; attemptProcess then keeps
     * refilling overclock.
     */
    public boolean permaClocked = false;
    /**
     * Every Refined Storage pattern read from the utility slots and bundles; getPatterns returns
     * this live set.
     */
    public final Set<Pattern> allPatterns = new HashSet<>();
    /**
     * Listeners told about pattern additions and removals. addListener also replays every known
     * pattern to a newly added listener.
     */
    private final Set<PatternListener> patternListeners = new HashSet<>();

    public List<UUID> getUuids() {
        return uuids;
    }

    public void setUuids(List<UUID> uuids) {
        this.uuids = uuids;
    }

    public int getSpeed() {
        return speed;
    }

    public int getProcessQuantity() {
        return processQuantity;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getRange() {
        return range;
    }

    /**
     * Remote range measured from taskCenterPosition. REMOTE_BOOSTER counts as one more range
     * upgrade. With a base of 8, 4 per upgrade and two range upgrades plus the booster, the result
     * is 8 + 3 * 4 = 20.
     */
    public int getRemoteRange() {
        Config.BrareNiaEntry config = Platform.getConfig().getBrareNia();
        int r = range;
        if(utilityTypes.contains(UtilityType.REMOTE_BOOSTER))
            r += 1;

        return config.getBlockTargetBaseRange() + (r * config.getBlockTargetExtraRangePerUpgrade());

    }

    public void setRange(int range) {
        this.range = range;
    }

    public int getEnergy() {
        return energy;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public int getStacks() {
        return stacked;
    }

    public void setProcessQuantity(int processQuantity) {
        this.processQuantity = processQuantity;
    }

    public ArrayList<BrareNiaTask> getCachedTasks() {
        return cachedTasks;
    }

    class SpyingExternalStorageListener implements ExternalStorageListener {

        public final List<ResourceKey> resources = new ArrayList<>();
        public final List<Actor> actors = new ArrayList<>();

        /**
         * Each call keeps only the latest resource and actor, so resources and actors stay index-aligned.
         */
        @Override
        public void beforeDetectChanges(ResourceKey resource, Actor actor) {
            resources.clear();
            actors.clear();
            resources.add(resource);
            actors.add(actor);
        }
    }

    /**
     * Number of tasks that did work in the last doTasks call.
     */
    public int activeTasks = 0;
    /**
     * Round-robin position into cachedTasks. It persists between doTasks calls so each call
     * continues where the last one stopped.
     */
    public int taskIndex = 0;

    public int taskTimer = 0;

    private DiskInventory diskInventory;

    public DiskInventory getDiskInventory() {
        return diskInventory;
    }

    private final OmniCraftTaskManager taskManager;

    public OmniCraftTaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Advances the queued craft tasks held by the task manager.
     */
    public void tick() {
        taskManager.tickTasks();
    }

    public void setDiskInventory(DiskInventory diskInventory) {
        this.diskInventory = diskInventory;
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger(OmniStorageProxy.class);

    /**
     * Loads the disks, utility container and command data saved under the UUID, then builds the
     * energy storage. It comes from the item stack when there is one, otherwise from the block
     * entity at blockPos.
     */
    public static OmniStorageProxy createProxyFromUUID(Level level, UUID uuid, @Nullable BlockPos blockPos, @Nullable Direction blockDirection, @Nullable ItemStack stack) {
        // Eight disk slots, matching the loops over slots 0 to 7 in the constructor and
        // initializeStorage.
        DiskInventory disk = new DiskInventory(new DiskInventoryListenerImpl(level, uuid), 8);
        UtilityContainer container = new UtilityContainer();
        OmniCommandData result = VirtualContainerUtil.loadFromUuid(level, uuid, disk, container);

        EnergyStorage energyStorage;
        if(stack != null) {
            energyStorage = BrareNiaBlockItem.createEnergyStorage(stack);
        } else {
            // Without an item stack, blockPos must point at an AbstractBrareNiaBlockEntity, or the
            // cast or the call fails. Upgrade slot 3 is the energy upgrade, passed here offset by
            // one.
            AbstractBrareNiaBlockEntity entity = (AbstractBrareNiaBlockEntity) level.getBlockEntity(blockPos);
            energyStorage = entity.createEnergyStorage(entity, result.getUpgrades()[3] + 1);
        }

        return new OmniStorageProxy(disk, container, result, level, uuid, blockPos, blockDirection, energyStorage);
    }
    public boolean equipped = false;
    /**
     * The order of steps matters. The normalized data must be stored in the field before
     * initializeCommands reads it. Utility slots must be read before the storage is built, so
     * utility types, restrictions and voids are in place. A null DiskInventory is rejected with
     * IllegalArgumentException.
     */
    public OmniStorageProxy(@Nullable DiskInventory diskInv, @Nullable UtilityContainer utilityInv, OmniCommandData data, Level level, UUID uuid, @Nullable BlockPos blockPos, @Nullable Direction blockDirection, EnergyStorage energyStorage) {

        // Reassigns only the parameter, which shadows the field; the field is filled later by
        // setUpdatedData.
        data = OmniCommandDataNormalizer.normalizeOrNew(data);
        this.smelting = "";
        this.uuids = new ArrayList<>();
        this.level = level;
        this.linkedOmniGrids = new ArrayList<>();
        this.levelKey = level.dimension();
        this.selectedIndex = 0;
        this.blockPos = blockPos;
        this.taskCenterPosition = blockPos;
        // Half a permit per second: proxy storage positions are refreshed at most once every two
        // seconds.
        this.proxyUpdate = RateLimiter.create(0.5D);

        this.cachedTasks = new ArrayList<>();
        this.blockForcedCrafting = new ArrayList<>();

        if (diskInv == null) {
            throw new IllegalArgumentException("OmniStorageProxy requires a DiskInventory (diskInv was null)");
        }

        this.beDirection = blockDirection;
        this.diskInventory = diskInv;
        this.utilityContainer = utilityInv != null ? utilityInv : new UtilityContainer();
        this.energyStorage = energyStorage;

        this.externalStorageProviders = new ArrayList<>();
        this.id = uuid;

        this.network = new OmniSelfNetwork(uuid);
        this.taskManager = new OmniCraftTaskManager(this);
        // Tasks a closed grid menu queued when it dropped the old storage go on here.
        this.taskManager.addAllTasks(BrareNiaBlockItem.QUEUED_TASKS.remove(uuid));
        // Upgrade array layout: index 0 is speed, 1 stack, 2 range, 3 energy.
        this.stacked = data.getUpgrades()[1];
        this.speed = data.getUpgrades()[0];
        this.range = data.getUpgrades()[2];
        this.energy = data.getUpgrades()[3];
        // Each stack upgrade past the first multiplies the batch size by four
        if(this.stacked > 0) {
            // One, two and three stack upgrades give 64, 256 and 1024.
            this.processQuantity = 64 * (int) Math.pow(4, this.stacked - 1);
        }


        // A block direction marks block form. The face handlers are cleared first so that
        // initializeCommands registers only the current provide and blacklist tasks on them.
        this.isBlockForm = blockDirection != null;
        if(this.isBlockForm) {
            resetResourceHandlers();

        }

        this.setUpdatedData(data);
        this.dataCached = data.duplicate(level.registryAccess());

        // Smelting progress resumes from the saved burn time.
        this.smeltingProgress = data.getBurnTime();

        // Reset so that only the disks found in the loop below are listed.
        this.uuids = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            ItemStack disk = diskInv.getItem(i);

            if ( disk.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()) ) {
                if(disk.getItem() instanceof StorageContainerItem) {
                    uuids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
                // A proxy disk pointing at this grid's own UUID is skipped, so the grid never
                // links to itself.
                if(disk.getItem() instanceof OmniProxyDisk && !Objects.equals(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), uuid)) {
                    linkedOmniGrids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
            }
        }

        // Utility slots are resolved first, so the commands see the installed utility types.
        this.patterns = resolveUtilitySlots(level, utilityContainer);

        // Reads this.data, which setUpdatedData has just filled. Block-target tasks built here can
        // add external storages, which the rebuild that follows picks up.
        initializeCommands();
        // Rebuilt so the storage includes the external storages the commands added.
        storageDirty = true;
        // The rebuild keeps the restriction and void lists that regulator and voider items added
        // while the utility slots were resolved, because initializeStorage copies them from the
        // previous storage.
        getOrCreateStorage();

        utilityTypes.forEach(getOrCreateStorage()::addUtilityType);

    }



    /**
     * Turns each enabled command of the sixteen into a BrareNiaTask and sorts it into cachedTasks
     * or blockForcedCrafting, attaching transfer strategies for block targets along the way. An
     * entry is used when its action is not 0 or its target is 7. The lists are only appended to
     * here, never cleared.
     */
    public void initializeCommands() {
        for(int i = 0; i < 16; i++) {
            if(!data.disabledCommands[i]) {
                if (data.commands[i].getAction() != 0|| data.commands[i].getTarget() == 7) {
                    Optional<PlatformResourceKey> resOpt = Optional.ofNullable(data.commands[i].getResource());
                    int actionIndex = data.commands[i].getAction();
                    int directionIndex = data.commands[i].getTarget();
                    int typeIndex = data.commands[i].getMode();

                    BrareNiaTask task = new BrareNiaTask(i, resOpt,
                            actionIndex, directionIndex, typeIndex, data.commands[i].isInverted(), data.commands[i].isLinked(), data.getUpgrades(), data.commands[i].getQuantity(), data.commands[i].getTargetConfig());


                    // In block form, a directional task without a block target works on the
                    // block's own faces. It either joins a face handler's lists or is given a
                    // target on the adjacent block.
                    if(!task.isBlockTarget && task.isDirectional && isBlockForm) {
                        OmniResourceDirection resDir = task.direction;
                        BlockPos center = this.taskCenterPosition;
                        // For a block facing NORTH and a FRONT task, accessSide is SOUTH and its
                        // opposite NORTH, so the task lands on the handler of the block's facing
                        // side.
                        Direction accessSide = mapRelativeProvide(resDir,  beDirection);
                        // Provide tasks join the face handler's export whitelist and blacklist
                        // tasks its insertion blacklist. A missing block entity or face handler
                        // drops the task without adding it to any list.
                        if(task.provide || task.blacklist) {
                            AbstractBrareNiaBlockEntity entity = this.getBlockEntity();
                            if (entity == null) {
                                continue;
                            }
                            Direction direction = accessSide.getOpposite();
                            if(entity.resourceHandler == null || !entity.resourceHandler.containsKey(direction)) {
                                continue;
                            }
                            if(task.provide) {
                                ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).exportWhiteList.add(task);
                            } else if (task.blacklist) {
                                ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).insertionBlacklist.add(task);
                            }
                        } else if (center != null && resDir != null && resDir != OmniResourceDirection.PLAYER) {
                            LOGGER.info("2 {}", task);
                            // beDirection is set whenever isBlockForm is true, since both come
                            // from the same block direction. The facing is passed reversed; for a
                            // block facing NORTH, a FRONT task ends up at the block just north of
                            // the center.
                            BlockPos adjacent = computeAdjacentTarget(center, resDir,  beDirection.getOpposite());
                            // Creates a target on that one neighbour; linkContainer is cleared so
                            // no linked containers are searched for it.
                            task.blockTarget = new OmniBlockTarget(Items.CHEST, adjacent, accessSide, levelKey);
                            task.linkContainer = false;
                            task.isBlockTarget = true;
                        }
                    }

                    if(task.isBlockTarget) {
                        if (task.blockTarget == null) {
                            // Tasks that do not carry a target resolve it from the data by their
                            // block target index.
                            task.blockTarget = data.getBlockTarget(task.blockTargetIndex);
                        }

                        // ONLY proceed if it matches our dimension
                        if (task.blockTarget != null && task.blockTarget.getDimensionSafe() == levelKey) {

                            // now we KNOW it's in our dimension
                            OmniBlockTarget target = task.blockTarget;
                            // targetPos is one step out along the target's face. The strategy
                            // factories step back along accessSide, so the two offsets cancel and
                            // each strategy sits at the target position, facing the target's
                            // direction.
                            BlockPos targetPos = target.getPosition().relative(target.getDirection());
                            Direction accessSide = target.getDirection().getOpposite();


                            if(task.push) {
                                ExporterTransferStrategy ex = createExporterStrategy((ServerLevel) level, accessSide, targetPos);
                                // Strategies are keyed by position, so one task holds at most one
                                // exporter per block.
                                task.exporters.put(target.getPosition(), ex);
                            }

                            if(task.external) {
                                // The external storage gets the remote range as it is now and a
                                // supplier of the live center, so later moves of the grid are seen
                                // but range upgrades are not.
                                externalStorageProviders.add(
                                        new ExternalStorage(
                                                createExternalStorageStrategy((ServerLevel) level, target.getDirection(), target.getPosition(), this::getCurrentPosition, this.getRemoteRange(), task),
                                                new SpyingExternalStorageListener()
                                        ));
                            }



                            if(task.pull) {
                                ImporterTransferStrategy im = createImporterStrategy((ServerLevel) level, accessSide, targetPos);
                                task.importers.put(target.getPosition(), im);
                            }


                            if(task.linkContainer) {
                                // Containers linked to the target, such as neighbouring parts of
                                // one storage.
                                List<BlockPos> linkedPositions = TransferUtils.discoverLinkedPositions((ServerLevel) level, task.blockTarget);
                                if(task.maintain) {
                                    // Maintain tasks only cache the positions;
                                    // maintainItemsInLinkedContainers visits one of them per call.
                                    task.cacheBlockPositions = linkedPositions;
                                } else {
                                    for(BlockPos linkedPos : linkedPositions) {
                                        if(linkedPos.equals(targetPos)) {
                                            continue;
                                        }
                                        // Same cancelling offsets as above: the strategy is built
                                        // at linkedPos, facing the target's direction.
                                        BlockPos targ = linkedPos.relative(target.getDirection());
                                        if(task.push) {
                                            task.exporters.put(linkedPos, createExporterStrategy((ServerLevel) level, accessSide, targ));
                                        }
                                        if(task.pull) {
                                            task.importers.put(linkedPos, createImporterStrategy((ServerLevel) level, accessSide, targ));
                                        }
                                    }
                                }
                            }

                        } else {
                            // A target in another dimension, or none at all, drops the task
                            // entirely.
                            continue;
                        }

                    }

                    // Player-bound tasks need a holder, so a placed block does not keep them.
                    if(task.player && isBlockForm) {
                        continue; // skip the entire if chain
                    }

                    // Blocked forced-crafting entries act as a filter and never run as tasks.
                    if (task.compress && task.basicCrafting == BasicCrafting.BLOCK_FORCED && data.isCoreInstalled(CoreTypes.AUTOCRAFTING)) {
                        blockForcedCrafting.add(task);
                        continue;
                    } else {
                        if(data.isValidTask(task))
                            this.cachedTasks.add(task);
                    }

                }
            }
        }
    }
    /**
     * Set by setDirty and after each finished smelt batch.
     */
    public boolean furnaceDirty;
    @Nullable
    public AbstractBrareNiaBlockEntity getBlockEntity() {
        // Returns null unless this is block form with a position holding an BrareNia block entity,
        // so callers must handle null.
        if(!isBlockForm) return null;
        if (blockPos == null) {
            return null;
        }

        BlockEntity be = level.getBlockEntity(blockPos);
        if (!(be instanceof AbstractBrareNiaBlockEntity entity)) {
            // Safer: caller can decide what to do
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: no valid BrareNia block entity at {}", blockPos);
            return null;
        }
        return entity;
    }
    /**
     * Clears the provide and blacklist task lists on every face handler of the block entity at
     * blockPos. Each missing piece along the way logs a warning and stops without changing
     * anything.
     */
    public void resetResourceHandlers() {
        if (level == null) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: level is null");
            return;
        }
        if (blockPos == null) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: blockPos is null");
            return;
        }

        BlockEntity be = level.getBlockEntity(blockPos);
        if (!(be instanceof AbstractBrareNiaBlockEntity entity)) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: no valid BrareNia block entity at {}", blockPos);
            return;
        }

        if (entity.resourceHandler == null) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: resourceHandler map is null");
            return;
        }

        // Only values that are BrareNiaResourceHandler are cleared; other map entries are left as
        // they are.
        for (net.minecraft.core.Direction direction : net.minecraft.core.Direction.values()) {
            Object obj = entity.resourceHandler.get(direction);
            if (obj instanceof BrareNiaResourceHandler res) {
                res.insertionBlacklist.clear();
                res.exportWhiteList.clear();
            }
        }


    }
    // Convert OmniResourceDirection to actual Direction
    public static Direction mapRelative(OmniResourceDirection dir, Direction beFacing) {
        if (dir == null) return null;

        // For a block facing NORTH: FRONT is NORTH, BACK is SOUTH, RIGHT is EAST, LEFT is WEST,
        // and UP and DOWN stay as they are.
        return switch (dir) {
            case FRONT -> beFacing;
            case BACK -> beFacing.getOpposite();
            case LEFT -> beFacing.getCounterClockWise();
            case RIGHT -> beFacing.getClockWise();
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            default -> null;
        };
    }
    /**
     * Same as mapRelative except that FRONT and BACK, and UP and DOWN, are swapped. Provide-side
     * lookups address the face that looks back at the block.
     */
    public static Direction mapRelativeProvide(OmniResourceDirection dir, Direction beFacing) {
        if (dir == null) return null;

        return switch (dir) {
            case FRONT -> beFacing.getOpposite();
            case BACK -> beFacing;
            case LEFT -> beFacing.getCounterClockWise();
            case RIGHT -> beFacing.getClockWise();
            case UP -> Direction.DOWN;
            case DOWN -> Direction.UP;
            default -> null;
        };
    }
    // Compute adjacent block position based on center and relative direction
    public static BlockPos computeAdjacentTarget(BlockPos center, OmniResourceDirection resDir, Direction beFacing) {
        Direction worldDir = mapRelative(resDir, beFacing);


        if(!(resDir == OmniResourceDirection.FRONT || resDir == OmniResourceDirection.BACK)) {
            if (worldDir == null) return null; // cannot map target
            return center.relative(worldDir);
        } else {
            return center.relative(worldDir.getOpposite());
        }
    }

    /**
     * Builds one exporter strategy per resource type the registry knows, swaps in the grid's own
     * energy exporter, and wraps them with the grid id. All of them use the same position and
     * upgrade state.
     */
    private ExporterTransferStrategy createExporterStrategy(ServerLevel level, Direction direction, BlockPos facingPos) {
        Direction opposite = direction.getOpposite();
        BlockPos blockPos = facingPos.relative(direction);

        List<ExporterTransferStrategyFactory> factories = RefinedStorageApi.INSTANCE.getExporterTransferStrategyRegistry().getAll();

        if (utilityTypes.contains(UtilityType.CREATIVE)) {
            // Writes the shared energy field, so getEnergy, getMaxStress, stress decay and the
            // upgrade state of every strategy built later all see 4.
            energy = 4;
        }

        // Collectors.toMap throws IllegalStateException if two registered factories report the
        // same resource type.
        Map<Class<? extends ResourceKey>, ExporterTransferStrategy> temp = factories.stream().collect(
            Collectors.toMap(
                ExporterTransferStrategyFactory::getResourceType,
                factory -> factory.create(level, blockPos, opposite, new OmniUpgradeState(stacked, energy), false)
            )
        );

        // The EnergyResource entry is added, or replaced, with the grid's own energy exporter.
        temp.put(EnergyResource.class,new OmniEnergyExporterStrategyFactory().create(level, blockPos, opposite, new OmniUpgradeState(stacked, energy), false));

        return new OmniExporterStrategy(temp, id);
    }

    /**
     * Runs a block-target task's importers, then its exporters. It returns the number of
     * successful transfers, or 0 when the target is outside the remote range.
     */
    public int processPullPush(BrareNiaTask gridTask, int maxAmount) {
        BlockPos proxyPos = taskCenterPosition;
        int processed = 0;
        int remoteRange = getRemoteRange();

        BlockPos targetPos = gridTask.blockTarget.getPosition();
        int dx = Math.abs(proxyPos.getX() - targetPos.getX());
        int dy = Math.abs(proxyPos.getY() - targetPos.getY());
        int dz = Math.abs(proxyPos.getZ() - targetPos.getZ());
        // The range is a cube: with range 20, a target 21 blocks away on any single axis is
        // skipped even if the others are 0.
        if (dx > remoteRange || dy > remoteRange || dz > remoteRange) {
            return 0;
        }

        getEnergy();

        if (!gridTask.importers.isEmpty()) {
            boolean keepGoing;
            // Each pass tries every importer once, and passes repeat while any of them succeeded.
            // With maxAmount 4 and three importers that all succeed, the first pass reaches 3 and
            // the second reaches 6; a third pass is not started.
            do {
                // The limit is checked once per full pass over all importers
                if (processed >= maxAmount) break;
                keepGoing = false;
                for (var entry : gridTask.importers.entrySet()) {
                    BlockPos sourcePos = entry.getKey();
                    ImporterTransferStrategy importer = entry.getValue();
                    boolean result = importer.transfer(new OmniTaskFilter(gridTask), new PlayerActor("Pull"), network);
                    VisibleEffect(level, sourcePos, result);

                    if (!result) continue;

                    processed++;
                    keepGoing = true;
                }
            } while(keepGoing);
        }

        if (!gridTask.exporters.isEmpty()) {
            boolean keepGoing;
            do {
                // Unlike the import loop, an exporter pass that starts at the limit returns at
                // once, skipping the final return.
                if (processed >= maxAmount) {
                    return processed;
                }
                keepGoing = false;
                for (var entry : gridTask.exporters.entrySet()) {
                    BlockPos sourcePos = entry.getKey();
                    ExporterTransferStrategy exporter = entry.getValue();
                    // The storage picks the resource to export for this task on each attempt, so
                    // different exporters can send different resources.
                    ResourceKey resource = getOrCreateStorage().getResourceForTask(gridTask);
                    if (resource == null) {
                        VisibleEffect(level, sourcePos, false);
                        continue;
                    }
                    ExporterTransferStrategy.Result result = exporter.transfer(resource, new PlayerActor("Pull"), network);

                    VisibleEffect(level, sourcePos, result == ExporterTransferStrategy.Result.EXPORTED);

                    if (result != ExporterTransferStrategy.Result.EXPORTED) continue;

                    processed++;
                    keepGoing = true;
                }
            } while(keepGoing);
        }

        return processed;
    }

    /**
     * Sends an OmniEffectPacket carrying the grid's color and the outcome to every player in the
     * level. On a client-side level nothing is sent.
     */
    public void VisibleEffect(Level level, BlockPos pos, boolean result) {
        if (level instanceof ServerLevel serverLevel) {
            for (Player player : level.players()) {
                if (player instanceof ServerPlayer serverPlayer) {
                    com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(
                        serverPlayer,
                        new OmniEffectPacket(pos.asLong(), (byte) color, result)
                    );
                }
            }
        }
    }

    public BlockPos getCurrentPosition() {
        return taskCenterPosition;
    }
    /**
     * Combines one external storage per registered provider factory at the target. The composite
     * checks the live center against the given remote range.
     */
    private ExternalStorageProvider createExternalStorageStrategy(ServerLevel level, Direction direction, BlockPos blockPos, Supplier<BlockPos> blockPosSupplier, int remoteRange, BrareNiaTask brareNiaTask) {
        return new OmniCompositePositionedExternalStorage(
            RefinedStorageApi.INSTANCE.getExternalStorageProviderFactories().stream()
                .map(factory -> factory.create(level, blockPos, direction))
                .toList(),
            blockPos,
            blockPosSupplier,
            remoteRange,
            brareNiaTask
        );
    }
    /**
     * Builds a composite importer from every registered importer factory. The registry's energy
     * importer is replaced with the grid's own.
     */
    private ImporterTransferStrategy createImporterStrategy(ServerLevel level, Direction direction, BlockPos facingPos) {
        Direction opposite = direction.getOpposite();
        BlockPos blockPos = facingPos.relative(direction);

        List<ImporterTransferStrategyFactory> factories = new ArrayList<>(
            RefinedStorageApi.INSTANCE.getImporterTransferStrategyRegistry().getAll()
        );

        factories.removeIf(factory -> factory instanceof EnergyImporterTransferStrategyFactory);
        factories.add(new OmniEnergyImporterTransferStrategyFactory());

        return new CompositeImporterTransferStrategy(
            factories.stream()
                .map(factory -> factory.create(level, blockPos, opposite, new OmniUpgradeState(stacked, energy)))
                .toList()
        );
    }

    /**
     * Work needs stored energy above zero. With ENERGY_BREAKER installed it needs more than
     * getMaxStress, so a capacity of 100000 with energy upgrade 1 requires over 25000 stored.
     */
    public boolean verifyEnergy(){

        if(utilityTypes.contains(UtilityType.ENERGY_BREAKER) && energyStorage.getStored() <= getMaxStress()){
            return false;
        }

        if(energyStorage.getStored() <= 0){
            return false;
        }
        return true;
    }

    /**
     * Capacity divided by (5 - energy upgrade): a capacity of 100000 gives 20000 with no upgrade,
     * 25000 with one and 100000 with four.
     */
    public long getMaxStress(){
        return this.energyStorage.getCapacity()/(5-getEnergy());
    }
    /**
     * Extracts only the whole part of toDrain and subtracts what was actually taken. With 2.7 owed
     * and all of it available, 2 is extracted and 0.7 stays owed.
     */
    public void drainEnergyFromToDrain(EnergyStorage eStorage) {
        if (toDrain < 1) return;
        int amt = (int) toDrain;
        if (amt < 1) return;
        int extracted = Math.toIntExact(eStorage.extract(amt, Action.EXECUTE));
        toDrain -= extracted;
    }
    /**
     * Pays pending drain, syncs stress to open menus, then decays stress. It returns true only
     * when stress is still above getMaxStress after decay; CREATIVE and a non-positive maximum
     * clear stress and return false.
     */
    public boolean diminishStress(EnergyStorage eStorage) {
        drainEnergyFromToDrain(eStorage);
        updateStress(eStorage);

        if (utilityTypes.contains(UtilityType.CREATIVE)) {
            stress = 0f;
            return false;
        }

        long maxStress = getMaxStress();

        if (maxStress <= 0) {
            stress = 0f;
            return false;
        }

        if (stressCooldown > 0) {
            stressCooldown--;
        }
        else if (stress > 0) {
            // Example with maxStress 10000, stress 5000 and no energy upgrade: the base decay is
            // 10; 50 percent is 30 points over 20, giving a multiplier of 2.5 and a decay of 25.
            double stressRatio = (double) stress / maxStress;
            double stressPercent = stressRatio * 100;
            long decay = maxStress / 1000;
            decay += getEnergy() * (maxStress / 1000);
            if (stressPercent > 20.0 && !utilityTypes.contains(UtilityType.ENERGY_BREAKER)) {
                double over = stressPercent - 20.0;
                double decayMultiplier = 1.0 + (over * 0.05);
                decay = (long)(decay * decayMultiplier);
            }
            decay = (long) Math.min(decay, stress);
            // A decay of 5 or more leaves no wait before the next decay. Smaller decays wait 5
            // minus the decay, so a decay of 2 waits 3 ticks.
            stressCooldown = Math.max(0, Math.toIntExact(5 - decay));
            int power = Math.toIntExact(decay);
            if(overclock > 0){power *=2;}
            // The decay is paid in energy: doubled under overclock and reduced by a tenth per
            // energy upgrade. A decay of 25 with energy 2 adds 20 to toDrain.
            toDrain += (double) (power * (1f - (getEnergy() * .1f)));
            stress -= decay;
        }

        // Always check for overflow after decay
        if (stress > maxStress) {
            stressCooldown = 0;
            return true;
        }

        return false;
    }
    /**
     * With SPONGE installed, scans for fluids once every 21 calls: 20 calls count cd down and the
     * next one scans and resets it.
     */
    public void attemptAbsorb(){
        if (!utilityTypes.contains(UtilityType.SPONGE)) {
            return;
        }
        if(cd > 0){
            cd --;
            return;
        }
        cd = 20;
        absorbFluidsAround(taskCenterPosition);
    }
    /**
     * Called before running work. It polls the external storages, keeps proxy storages pointed at
     * the grid, steps overclock and returns true when work may run. CREATIVE always allows work
     * and keeps stress at zero; otherwise energy must pass verifyEnergy and craftCooldown must
     * have run out.
     */
    public boolean attemptProcess() {

        // Polled on every call, even when work is then refused.
        externalStorageProviders.forEach(ExternalStorage::detectChanges);
        // PROXY_ACCESSOR leaves proxy storages at their stored position instead of following the
        // grid.
        if (proxyUpdate.tryAcquire() && taskCenterPosition != null&& !utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
            for (Storage storage : getOrCreateStorage().storage.getSources()) {
                if (storage instanceof OmniProxxyStorage proxxyStorage) {
                    proxxyStorage.thisPosition = taskCenterPosition;
                }
            }
        }
        if(overclock > 0) overclock--;
        else if(permaClocked) overclock = 100;
        if (utilityTypes.contains(UtilityType.CREATIVE)) {
            stress = 0f;
            return true;
        }
        if(!verifyEnergy()) return false;
        if (craftCooldown <= 0f) {
            // Speed 2 gives 6 ticks, and 4 under overclock. Speed 5 gives 0, letting work through
            // on every call.
            craftCooldown = 10 - (speed * 2);
            if(overclock > 0)craftCooldown -=2f;
            if (utilityTypes.contains(UtilityType.ENERGY_BREAKER)) {
                double stressRatio = (double) stress / getMaxStress();
                // With ENERGY_BREAKER, the cooldown stretches once stress passes 20 percent. At 50
                // percent the factor is 2.5, so 6 ticks become 15.
                if (stressRatio > 0.2 && stressRatio <= 1) {
                    double over = (stressRatio * 100.0) - 20.0;
                    double slowdown = 1.0 + (over * 0.05);
                    craftCooldown = (int) Math.ceil(craftCooldown * slowdown);
                }
            }
            return true;
        } else {
            craftCooldown--;
            return false;
        }
    }
    /**
     * Places one block of the task's resource next to the player, and only with the CONSTRUCTOR
     * utility.
     */
    public boolean placeBlockTask(Player player, BrareNiaTask brareNiaTask) {
        ResourceKey resource = getOrCreateStorage().getResourceForTask(brareNiaTask);
        if (resource == null) {return false;}
        if(utilityTypes.contains(UtilityType.CONSTRUCTOR)) {
            return placeBlockFromStorage(player,resource, brareNiaTask.direction, brareNiaTask);
        }
        return false;
    }
    /**
     * Places a block relative to where the player faces. Fails for a null player or direction, on
     * the client, for non-block items, or when the target cannot be replaced.
     */
    public boolean placeBlockFromStorage(Player player, ResourceKey resource, OmniResourceDirection direction, BrareNiaTask brareNiaTask) {
        if (player == null || direction == null) return false;
        Level level = player.level();
        if (level.isClientSide) return false;
        if (!(resource instanceof ItemResource itemResource) || !(itemResource.item() instanceof BlockItem blockItem)) return false;

        // In these poses the block goes at foot level; otherwise it goes one block higher unless
        // the direction is DOWN.
        boolean prone = player.getPose() == Pose.CROUCHING || player.getPose() == Pose.SHOOTING || player.getPose() == Pose.SLIDING || player.getPose() == Pose.SITTING ;
        BlockPos base = player.blockPosition();
        int yOffset = (!prone && direction != OmniResourceDirection.DOWN) ? 1 : 0;

        Direction facing = player.getDirection();
        Direction worldDir = switch (direction) {
            case FRONT -> facing;
            case BACK -> facing.getOpposite();
            case LEFT -> facing.getCounterClockWise();
            case RIGHT -> facing.getClockWise();
            case UP -> Direction.UP;
            default -> Direction.DOWN;
        };
        // A standing player facing NORTH with a FRONT task places at the block north of their
        // feet, one block up.
        BlockPos targetPos = base.relative(worldDir).above(yOffset);
        if (!InteractionUtils.canInteractWithBlock(player, level, targetPos, Direction.DOWN)) {
            // A denied interaction pauses the task for 60 ticks.
            brareNiaTask.cooldown = 60;
            return false;
        }

        BlockState old = level.getBlockState(targetPos);
        BlockState placeState = blockItem.getBlock().defaultBlockState();
        boolean canReplace = old.canBeReplaced() || old.isAir() || level.isEmptyBlock(targetPos);

        if (!canReplace) {return false;}
        long extracted = getOrCreateStorage().extract(resource, 1, Action.EXECUTE, Actor.EMPTY);
        // The item is taken before placing and put back if setBlock fails, so a failed placement
        // costs nothing.
        if (extracted <= 0) {return false;}
        if (!level.setBlock(targetPos, placeState, 3)) {
            getOrCreateStorage().insert(resource, 1, Action.EXECUTE, Actor.EMPTY);
            return false;
        }

        placeState.getBlock().setPlacedBy(level, targetPos, placeState, player, ItemStack.EMPTY);
        VisibleEffect(level, targetPos, true);
        return true;
    }

    public boolean isDirty() {
        return isDirty;
    }

    /**
     * Any call marks the furnace dirty, whatever value is passed.
     */
    public void setDirty(boolean dirty) {
        furnaceDirty = true;
        isDirty = dirty;
    }
    /**
     * Normalizes the data and stores the result back, so later readers of the field see the
     * normalized object.
     */
    public OmniCommandData getCachedData(){
        return data = OmniCommandDataNormalizer.normalizeOrNew(data);
    }

    public void setUpdatedData(OmniCommandData data) {
        this.data = OmniCommandDataNormalizer.normalizeOrNew(data);
    }
    /**
     * Dispatches a compress-family task to its crafting routine. amountLimit caps the number of
     * crafts; REQUEST and SMELT ignore it, and BLOCK_FORCED does nothing.
     */
    public int basicCraftingInStorage(BrareNiaTask task, int amountLimit, Level level) {
        if (amountLimit <= 0) return 0;

        BasicCrafting mode = task.basicCrafting;
        if (mode == null) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        if (task.jeiCraft) {
        }

        switch (mode) {
            case COMPRESS_3x3:
                return runCompression(task, amountLimit, 9, this::get3x3CraftingResult);
            case COMPRESS_2x2:
                return runCompression(task, amountLimit, 4, this::get2x2CraftingResult);
            case DECOMPRESS_1x1:
                return runDecompression(task, amountLimit);
            case ROW_3x1:
                return runLineCraft(task, amountLimit, 3, this::get3x1CraftingResult);
            case COLUMN_1x3:
                return runLineCraft(task, amountLimit, 3, this::get1x3CraftingResult);
            case REQUEST:
                return runRequest(task);
            case SMELT:
                return transferSmelt(task);
            case BLOCK_FORCED: // no-op
                break;
        }

        return 0;
    }
    /**
     * Records the smeltable resource the storage picks for this task as the furnace's fallback
     * target, then waits 20 ticks. It returns 0, so it adds no activity.
     */
    public int transferSmelt(BrareNiaTask task) {
        PlatformResourceKey resource = getOrCreateStorage().getSmeltableResourceForTask(task, level);

        if (resource != cachedSmeltingTarget) {
            cachedSmeltingTarget = resource;
        }

        task.cooldown = 20;
        return 0;
    }
    /**
     * Queues one craft task for the requested item when stock is below the maintain amount, no
     * task for the key is pending, and a valid pattern's inputs are all in stock. Returns 1 when a
     * task was queued.
     */
    private int runRequest(BrareNiaTask task) {
        if (task.resource.isEmpty()) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        PlatformResourceKey key = task.resource.get();

        if (!(key instanceof ItemResource)) {
            return 0;
        }

        // A maintainAmount of -1 means no threshold; otherwise reaching it pauses the task for 20
        // ticks.
        if (task.maintainAmount != -1) {
            if (getOrCreateStorage().get(key) >= task.maintainAmount) {
                task.cooldown = 20;
                return 0;
            }
        }

        ItemStack requestedStack = ((ItemResource) key).toItemStack();

        if (taskManager.hasTask(key)) {
            return 0;
        }

        List<MergedPattern> list = patterns.get(key);
        if (list == null || list.isEmpty()) {
            return 0;
        }

        MergedPattern chosen = null;
        for (MergedPattern p : list) {
            if (!p.isValid()) continue;
            if (!ItemStack.isSameItemSameComponents(p.getPrimaryOutput(), requestedStack)) continue;

            boolean canCraft = true;
            // Each input is checked against total stock on its own, so two inputs of the same item
            // are not added together.
            for (ItemStack in : p.getInputs()) {
                ItemResource r = ItemResource.ofItemStack(in);
                long needed = (long) in.getCount();
                long available = storage.get(r);
                if (available < needed) {
                    canCraft = false;
                    break;
                }
            }

            if (canCraft) {
                chosen = p;
                break;
            }
        }
        if (chosen == null) {
            return 0;
        }

        // A processing pattern whose first input is already queued in the furnace is not requested
        // again.
        if (chosen.getType() == PatternType.PROCESSING) {
            ItemStack firstInput = chosen.getInputs().isEmpty() ? ItemStack.EMPTY : chosen.getInputs().getFirst();
            if (!firstInput.isEmpty()) {
                ItemResource.ofItemStack(firstInput);
                for (PlatformResourceKey smeltKey : data.furnaceData.smeltItems) {
                    if (smeltKey instanceof ItemResource smeltItem) {
                        if (ItemStack.isSameItemSameComponents(smeltItem.toItemStack(), firstInput)) {
                            return 0;
                        }
                    }
                }
            }
        }
        taskManager.addTask(new OmniCraftTask(key, 1, 1, false));
        return 1;
    }

    /**
     * TransientCraftingContainer takes width then height, so this fills a one-wide, three-tall
     * column with the input. Results are cached by stack key in a shared static cache, and copies
     * are handed out so callers cannot change the cached stack.
     */
    public ItemStack get1x3CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_1x3.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_1x3.get(key).copy();

        // A throwaway menu whose only job is to host the temporary crafting grid.
        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 1, 3);
        for (int i = 0; i < 3; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        // Empty results are cached too, so an input with no recipe is not looked up again.
        TransferUtils.CRAFTING_CACHE_1x3.put(key, result.copy());
        return result;
    }

    /**
     * Same as the column variant for a two-by-two grid, with its own cache.
     */
    public ItemStack get2x2CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_2x2.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_2x2.get(key).copy();

        CraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 2, 2);
        for (int i = 0; i < 4; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_2x2.put(key, result.copy());
        return result;
    }

    /**
     * Looks up and assembles the crafting recipe for an already filled grid, with no caching.
     */
    private ItemStack getCraftResult(ItemStack original, TransientCraftingContainer temp) {
        var lvl = this.level;
        Optional<RecipeHolder<CraftingRecipe>> recipe =
                lvl.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, temp.asCraftInput(), lvl);
        return recipe.isPresent()
                ? recipe.get().value().assemble(temp.asCraftInput(), lvl.registryAccess())
                : ItemStack.EMPTY;
    }

    /**
     * Fills all nine cells with the input; this is the COMPRESS_3x3 lookup, with its own cache.
     */
    public ItemStack get3x3CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_3x3.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_3x3.get(key).copy();

        CraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 3, 3);
        for (int i = 0; i < 9; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_3x3.put(key, result.copy());
        return result;
    }

    /**
     * Crafts, for every stored item matching the task, as many recipeSize-to-output crafts as
     * stock and amountLimit allow. It returns the total output inserted, and amountLimit is shared
     * across all items.
     */
    private int runCompression(BrareNiaTask task, int amountLimit, int recipeSize,
                               Function<ItemStack, ItemStack> computeResult) {
        OmniRootStorage storage = getOrCreateStorage();
        int total = 0;
        // Iterates a copy, so extracting and inserting during the loop does not change the
        // collection being walked.
        for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
            if (!(ra.resource() instanceof ItemResource ir)) continue;
            ItemStack base = ir.toItemStack();
            if (!BrareNiaResourceHandler.matchesTask(base, task)) continue;
            ItemStack output = computeResult.apply(base);
            if (output.isEmpty()) continue;
            final long available = ra.amount();
            int maxPossible = (int)(available / (long) recipeSize);
            // With 100 in stock and size 9, up to 11 crafts are possible; a limit of 5 caps it at
            // 5 crafts, needing 45 items.
            int compressions = Math.min(maxPossible, amountLimit);
            if (compressions <= 0) continue;
            int neededItems = compressions * recipeSize;
            long extracted = extractFromStorages(ir, (long) neededItems, false, "Autocrafter");
            if (extracted <= 0) continue;
            // Crafts are counted from what was actually extracted, which can be less than
            // requested. For example, 13 extracted at size 9 gives 1, and the other 4 go back.
            int actual = (int)(extracted / (long) recipeSize);
            long excess = extracted - (long) actual * recipeSize;
            if (excess > 0) {
                insertIntoStorages(ir, excess, false, "Autocrafter");
                extracted -= excess;
            }
            if (actual <= 0) continue;
            ItemStack out = output.copy();
            out.setCount(out.getCount() * actual);
            long inserted = insertIntoStorages(ItemResource.ofItemStack(out), (long)out.getCount(), false, "Autocrafter");
            // Output that does not fit undoes the crafts it leaves unfinished: their part of the
            // output comes out again and their input goes back.
            if (inserted < out.getCount()) {
                // For 3 crafts of one output each with only 2 inserted, done is 2: nothing is
                // taken back out and 9 inputs return.
                int done = (int) (inserted / output.getCount());
                extractFromStorages(ItemResource.ofItemStack(out), inserted - (long) done * output.getCount(), false, "Autocrafter");
                insertIntoStorages(ir, (long) (actual - done) * recipeSize, false, "Autocrafter");
                inserted = (long) done * output.getCount();
                extracted = (long) done * recipeSize;
                actual = done;
            }
            updateGridIfOpen(ir, -extracted);
            updateGridIfOpen(out, inserted);
            total += (int) inserted;
            // The limit counts crafts, not items, and is shared across resources.
            amountLimit -= actual;
            if (amountLimit <= 0) break;
        }
        return total;
    }

    /**
     * Turns each matching item into its one-slot recipe result, one input per craft. amountLimit
     * counts inputs across all resources, and the return value is total output inserted.
     */
    private int runDecompression(BrareNiaTask task, int amountLimit) {
        OmniRootStorage storage = getOrCreateStorage();
        int total = 0;
        for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
            if (!(ra.resource() instanceof ItemResource ir)) continue;
            ItemStack input = ir.toItemStack();
            if (!BrareNiaResourceHandler.matchesTask(input, task)) continue;
            ItemStack result = get1x1Result(input);
            if (result.isEmpty()) continue;
            final long available = ra.amount();
            int craftable = Math.min((int) available, amountLimit);
            if (craftable <= 0) continue;
            long extracted = extractFromStorages(ir, (long) craftable, false, "Autocrafter");
            if (extracted <= 0) continue;
            ItemStack out = result.copy();
            // Five blocks that each give 9 produce an output stack of 45.
            out.setCount(out.getCount() * (int) extracted);
            long inserted = insertIntoStorages(ItemResource.ofItemStack(out), (long) out.getCount(), false, "Autocraft");
            // Output that does not fit undoes the crafts it leaves unfinished: their part of the
            // output comes out again and their input goes back.
            if (inserted < out.getCount()) {
                // With 45 wanted and 40 inserted, done is 4: 4 items come back out of storage and
                // 1 input returns.
                long done = inserted / result.getCount();
                extractFromStorages(ItemResource.ofItemStack(out), inserted - done * result.getCount(), false, "Autocraft");
                insertIntoStorages(ir, extracted - done, false, "Autocraft");
                inserted = done * result.getCount();
                extracted = done;
            }
            updateGridIfOpen(ir, -(int) extracted);
            updateGridIfOpen(out, inserted);
            total += (int) inserted;
            amountLimit -= (int) extracted;
            if (amountLimit <= 0) break;
        }
        return total;
    }

    /**
     * Row and column recipes use the same extract, craft and undo flow as compression.
     */
    private int runLineCraft(BrareNiaTask task, int amountLimit, int recipeSize,
                             Function<ItemStack, ItemStack> computeResult) {
        return runCompression(task, amountLimit, recipeSize, computeResult::apply);
    }

    /**
     * One-slot recipe lookup used for decompression, cached by stack key like the others.
     */
    public ItemStack getShapeless1Result(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_1x1.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_1x1.get(key).copy();

        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 1, 1);
        tempCraft.setItem(0, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_1x1.put(key, result.copy());
        return result;
    }

    private ItemStack get1x1Result(ItemStack input) { return getShapeless1Result(input); }

    /**
     * Three-wide, one-tall row of the input, with its own cache.
     */
    public ItemStack get3x1CraftingResult(ItemStack input) {
        if (input.isEmpty()) return ItemStack.EMPTY;
        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_3x1.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_3x1.get(key).copy();

        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 3, 1);
        for (int i = 0; i < 3; i++) tempCraft.setItem(i, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe =
                level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_3x1.put(key, result.copy());
        return result;
    }

    /**
     * Counts stored resource entries over every listed disk UUID, not item totals; getSlots
     * reports this.
     */
    public int getStackCount() {
        int total = 0;
        if (level == null) return 0;
        for (UUID diskUuids : getUuids()) {
            Optional<SerializableStorage> pos = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids);
            if (pos.isPresent()) {
                int count = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll().size();
                total += count;
            }
        }
        return total;
    }

    /**
     * Rebuilds through initializeStorage when the limiter allows, when nothing is built yet, or
     * when storageDirty is set, then returns the root storage.
     */
    public OmniRootStorage getOrCreateStorage() {
        if (storageCleaner.tryAcquire() || omniStorage == null || storageDirty) {
            initializeStorage();
            storageDirty = false;
        }
        return omniStorage.getRootStorage();
    }

    /**
     * Main loop. Run tasks if applicable.
     */
    public void doTasks(boolean isHeld, @Nullable Player player) {
        // No tasks run while the grid is marked dirty.
        if (isDirty) {
            return;
        }
        // LIMITER runs tasks only while the grid is held, and LIMITER_INVERTED only while it is
        // not.
        if (utilityTypes.contains(UtilityType.LIMITER) && !isHeld) {
            return;
        }
        if (utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld) {
            return;
        }
        attemptAbsorb();
        List<BrareNiaTask> tasks = getCachedTasks(); // Use the cached tasks
        if (tasks == null || tasks.isEmpty()) { // Handle case where there are no tasks
            // With nothing to do, stress may start to decay on the next call.
            stressCooldown = 0;
            return;
        }
        int attempts = tasks.size(); // Limit the number of attempts to the total number of tasks
        float activity = 0;
        // Successful tasks allowed per call: 1, 2, 4 or 8 for zero to three stack upgrades, four
        // times that under overclock.
        int successes = (int) Math.pow(2, getStacks());
        if (overclock > 0) {
            successes *= 4;
        }
        int completed = 0;
        // Each cached task gets at most one attempt per call, starting from where the last call
        // left off.
        while (attempts-- > 0 && completed < successes) {
            if (taskIndex >= tasks.size()) {
                taskIndex = 0; // Reset the taskIndex if it's out of bounds
            }
            BrareNiaTask task = tasks.get(taskIndex++); // Cycle through tasks
            if (task == null || !task.isValid) {
                continue;
            }
            // Skip the task if it's on cooldown
            if (task.cooldown > 0) {
                task.cooldown--;
                continue;
            }
            // Attempt to run the task
            try {
                float result = runSingleTask(task, player, level);
                if (result > 0) {
                    completed++;
                    activity += result; // Successfully ran task
                } else {
                    // A task that did nothing waits 1 + speed ticks, so higher speed makes idle
                    // tasks wait longer.
                    task.cooldown = 1 + getSpeed(); // Base delay on cooldown if no work was done
                }
            } catch (Exception e) {
                // A task that throws is disabled for good; only a present player sees the message
                // and has it logged.
                task.isValid = false;
                if (player != null) {
                    String resource = "";
                    if (task.resource.isPresent()) {
                        resource += task.resource + " ";
                    }
                    player.displayClientMessage(
                            Component.literal("Omni Grid terminated task " + task.idx + " : " + resource + task.action + " " + task.direction + " with error " + e.getLocalizedMessage()).withStyle(ChatFormatting.RED), false
                    );
                    LOGGER.info("Omni Grid terminated task " + task.idx + " : " + resource + task.action + " " + task.direction + " with error " + e.getLocalizedMessage());
                }
            }
            if (completed >= successes) {
                break; // Exit the loop if enough tasks have been completed
            }
        }
        // Energy drawn by printer utilities in the storage is added as stress after the tasks have
        // run.
        stress += getOrCreateStorage().consumePrinterDrain();
        activeTasks = completed;
        if (activity <= 0) {
            // An idle run brings the next stress decay one tick closer.
            stressCooldown--;
        }
    }

    /**
     * Runs every part of a task that applies and sums an activity score. Moved counts are divided
     * by the FE-per-unit settings, and placement adds the constructor FE cost. Player-bound and
     * open tasks do nothing in block form.
     */
    private float runSingleTask(BrareNiaTask task, @Nullable Player player, Level level) {
        if ((task.player || task.open) && isBlockForm) {
            return 0;
        }
        float activity = 0;
        // Search and collect radius: 2 plus 2 per range upgrade, so two upgrades give 6.
        int range = 2 + (getRange() * 2);
        int amount = getProcessQuantity();
        int processes = getStacks();
        // Passes per transfer: 4 with two stack upgrades, 16 with three, otherwise 1; overclock
        // doubles it.
        switch (processes) {
            case 2: processes = 4; break;
            case 3: processes = 16; break;
            default: processes = 1; break;
        }
        if (overclock > 0) {
            processes *= 2;
        }
        var cfg = Platform.getConfig().getBrareNia();
        int compressPerFE = cfg.compressPerFE();
        int searchPerFE   = cfg.searchPerFE();
        int vacuumPerFE   = cfg.vacuumPerFE();

        if (task.player || task.isBlockTarget) {
            if (task.maintain) {
                // Maintain moves at most 4 to the power of the stack upgrades per call: 1, 4, 16
                // or 64.
                activity += (float) maintainItems(
                        player,
                        task,
                        (int) Math.pow(4, getStacks())
                );
            } else {
                if (task.player && !task.isBlockTarget) {
                    if (task.push) {
                        activity += (float) transferItemsToPlayer(player, true,task, amount, 1);
                    } else if (task.pull) {
                        activity += (float) transferItemsToPlayer(player, false,task, amount, 1);
                    }
                }
            }
        }

        if (task.push && task.isDirectional) {
            // Directional push tasks try to place a block; without CONSTRUCTOR this always fails.
            if (placeBlockTask(player, task)) {
                activity += cfg.constructorCoreFECost();
            }
        }
        if (task.isBlockTarget) {
            activity += (float) processPullPush(task, processes);
        }

        if (task.compress) {
            float ops = basicCraftingInStorage(task, amount, level);
            activity += safeActivity(ops, compressPerFE);
        }

        if (task.search) {
            // Search runs one more pass than processes, and collect runs two more, with 64 items
            // per hop.
            float moved = transferItemsFromNearbyContainers(level, task, range, amount, processes + 1);
            activity += safeActivity(moved, searchPerFE);
        } else if (task.collect) {
            float collected = collectItemsInArea(level, task, range, 64, processes + 2, player);
            activity += safeActivity(collected, vacuumPerFE);
        }

        return activity;
    }

    /**
     * Moves items until the task's target holds maintainAmount matching items. The target is a
     * player's inventory part, a block target, linked containers or a container item. XP tasks
     * instead adjust the player's level when XP_HANLDER is installed. Returns the amount moved.
     */
    public int maintainItems(@Nullable Player player, BrareNiaTask task, int amountLimit) {
        task.cooldown = 3;
        if (task == null || !task.maintain) {
            return 0;
        }
        int desired = task.maintainAmount;
        if (player != null && task.isXP) {
            if (utilityTypes.contains(UtilityType.XP_HANLDER)) {
                handlePlayerXP(player, false, task.fluid, desired);
            }
            return 0;
        }
        int current = 0;
        // Block-target maintain prefers the cached linked positions and otherwise uses the single
        // target.
        if (task.isBlockTarget) {
            if (task.linkContainer && task.cacheBlockPositions != null && !task.cacheBlockPositions.isEmpty()) {
                return maintainItemsInLinkedContainers(player, task, amountLimit);
            }
            if (task.blockTarget != null) {
                return maintainItemsInBlockTarget(player, task, amountLimit);
            }
            return 0;
        }
        if (player == null) {
            return 0;
        }
        if (task.player && task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
            return maintainItemsInPlayerContainerItem(player, task, amountLimit);
        }
        // Without a setting, the whole main inventory with hotbar is maintained.
        PlayerTargetting pt = task.playerTargetting != null ? task.playerTargetting : PlayerTargetting.INVENTORY_HOTBAR;
        IItemHandler fullInv = new InvWrapper(player.getInventory());
        IItemHandler scopedHandler;
        // Count matching items only in the targeted part of the player's inventory
        switch (pt) {
            case HOTBAR:
                scopedHandler = new RangedInvHandler(fullInv, 0, 9);
                for (int i = 0; i < 9; i++) current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                break;
            case INVENTORY_NO_HOTBAR:
                scopedHandler = new RangedInvHandler(fullInv, 9, 36);
                for (int i = 9; i < 36; i++) current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                break;
            case OFFHAND:
                // Slot 40 of the inventory wrapper is the offhand; 36 to 39 are armor.
                scopedHandler = new RangedInvHandler(fullInv, 40, 41);
                current += countMatchingItemsInStack(player.getOffhandItem(), task);
                break;
            case ENDERCHEST:
                scopedHandler = new InvWrapper(player.getEnderChestInventory());
                current += TransferUtils.countMatchingItems(scopedHandler, task);
                break;
            default:
                scopedHandler = fullInv;
                // Counts the 36 main slots, matching the full inventory handler used for moving.
                for (ItemStack s : player.getInventory().items) current += countMatchingItemsInStack(s, task);
                break;
        }
        return applyMaintainMovement(player, task, current, desired, amountLimit, scopedHandler, null);
    }

    /**
     * Moves up to amountLimit toward the desired count: from storage when short, back to storage
     * when over. With 64 desired, 10 present and a limit of 16, 16 come from storage.
     */
    public int applyMaintainMovement(Player player, BrareNiaTask task, int current, int desired, int amountLimit,
                                     @Nullable IItemHandler handler, @Nullable BlockPos blockPos) {
        int delta = desired - current;
        if (delta == 0) return 0;
        int toMove = Math.min(Math.abs(delta), amountLimit);
        if (toMove <= 0) return 0;
        if (handler != null && blockPos != null) {
            if (delta > 0) return moveFromStorageToHandler(task, handler, toMove);
            return moveFromHandlerToStorage(task, handler, toMove);
        }
        if (handler != null) {
            if (delta > 0) return moveFromStorageToHandler(task, handler, toMove);
            return moveFromHandlerToStorage(task, handler, toMove);
        }
        return maintainMovementPlayerInventory(player, task, delta, toMove);
    }

    /**
     * Direct player-inventory path, used only when no handler is given; it logs the move and the
     * task filter.
     */
    private int maintainMovementPlayerInventory(Player player, BrareNiaTask task, int delta, int amount) {
        LOGGER.warn("[Maintain-DIAG] InvMaint: delta={} amount={}", delta, amount);
        LOGGER.warn("[Maintain-DIAG] Task key={} any={} invert={}", task.resource, task.any, task.isInverted());
        if (delta > 0) return moveFromStorageToPlayer(player, task, amount);
        return moveFromPlayerToStorage(player, task, amount);
    }

    /**
     * Maintains only the first inventory item that exposes an item handler. Curios slots are tried
     * only if no such inventory item exists, and again only the first.
     */
    public int maintainItemsInPlayerContainerItem(Player player, BrareNiaTask task, int amountLimit) {
        int currentAmount = 0;
        int desiredAmount = task.maintainAmount;

        // only the first inventory item exposing an item handler is maintained
        for (ItemStack st : player.getInventory().items) {
            if (st.isEmpty()) {
                continue;
            }

            IItemHandler handler = st.getCapability(Capabilities.ItemHandler.ITEM, null);
            if (handler == null) {
                continue;
            }

            currentAmount += TransferUtils.countMatchingItems(handler, task);

            return applyMaintainMovement(player, task, currentAmount, desiredAmount, amountLimit, handler, null);
        }

        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
            ICuriosItemHandler invCurios = CuriosApi.getCuriosInventory(player).get();
            IItemHandlerModifiable curios = invCurios.getEquippedCurios();
            for (int i = 0; i < curios.getSlots(); i++) {
                ItemStack st = curios.getStackInSlot(i);
                if (st.isEmpty()) {
                    continue;
                }

                IItemHandler handler = st.getCapability(Capabilities.ItemHandler.ITEM, null);
                if (handler == null) {
                    continue;
                }

                currentAmount += TransferUtils.countMatchingItems(handler, task);

                return applyMaintainMovement(player, task, currentAmount, desiredAmount, amountLimit, handler,
                        null);
            }
        }

        return 0;
    }

    /**
     * Runs only for tasks whose resource is an ItemResource. Matching uses matchesTask, so any
     * stack the task accepts moves, not only the exact key.
     */
    private int moveFromPlayerToStorage(Player player, BrareNiaTask task, int maxItems) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        PlatformResourceKey pk = task.resource.get();
        if (pk instanceof ItemResource itemKey) {
            int moved = 0;
            for (int i = 0; i < player.getInventory().items.size() && moved < maxItems; i++) {
                ItemStack st = player.getInventory().items.get(i);
                if (st.isEmpty()) {
                    continue;
                }
                if (!BrareNiaResourceHandler.matchesTask(st, task)) {
                    continue;
                }
                int remaining = maxItems - moved;
                int removeAmount = Math.min(remaining, st.getCount());
                // split takes the items out of the inventory stack itself.
                ItemStack extracted = st.split(removeAmount);
                if (extracted.isEmpty()) {
                    continue;
                }
                long inserted = storage.insert(ItemResource.ofItemStack(extracted), extracted.getCount(), Action.EXECUTE,
                        new PlayerActor("Pull"));
                // What storage refused goes back into the inventory.
                if (inserted < extracted.getCount()) {
                    ItemStack back = extracted.copy();
                    back.setCount((int) (extracted.getCount() - inserted));
                    player.getInventory().placeItemBackInInventory(back);
                }
                moved += (int) inserted;
            }
            if (moved > 0) {
                player.inventoryMenu.broadcastChanges();
            }
            return moved;
        }

        return 0;
    }

    /**
     * Extracts up to the remaining amount and adds it to the inventory, repeating until the amount
     * is met, storage runs dry or nothing more fits. Items that did not fit are returned to
     * storage.
     */
    private int moveFromStorageToPlayer(Player player, BrareNiaTask task, int amount) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        PlatformResourceKey pk = task.resource.get();
        if (pk instanceof ItemResource itemKey) {
            int moved = 0;
            while (moved < amount) {
                int remaining = amount - moved;
                long extracted = storage.extract(itemKey, remaining, Action.EXECUTE, new PlayerActor("Push"));
                if (extracted <= 0) {
                    break;
                }
                ItemStack stack = itemKey.toItemStack((int) extracted);
                int stackBefore = stack.getCount();
                // Inventory.add shrinks the stack by what it took, so the count left is what did
                // not fit.
                boolean inserted = player.getInventory().add(stack);
                if (inserted && stack.isEmpty()) {
                    moved += stackBefore;
                } else {
                    int insertedNow = stackBefore - stack.getCount();
                    moved += insertedNow;
                    if (!stack.isEmpty()) {
                        storage.insert(itemKey, stack.getCount(), Action.EXECUTE, new PlayerActor("Push"));
                    }
                    // inventory is full, nothing more can be moved
                    if (insertedNow <= 0) {
                        break;
                    }
                }
            }
            if (moved > 0) {
                player.inventoryMenu.broadcastChanges();
            }
            return moved;
        }

        return 0;
    }

    /**
     * Maintains the matching count inside the single target block's item handler, moving at most
     * amountLimit per call.
     */
    public int maintainItemsInBlockTarget(@Nullable Player player, BrareNiaTask task, int amountLimit) {
        if (task.blockTarget == null) {
            return 0;
        }
        if (level == null || level.isClientSide()) {
            return 0;
        }

        OmniBlockTarget target = task.blockTarget;
        BlockPos position = target.getPosition();
        Direction side = target.getDirection();

        IItemHandler handler = TransferUtils.resolveBlockHandler(level, position, side);
        if (handler == null) {
            return 0;
        }

        int currentAmount = TransferUtils.countMatchingItems(handler, task);
        int desiredAmount = task.maintainAmount;
        int maxDelta = amountLimit;

        int delta = desiredAmount - currentAmount;
        if (delta == 0) {
            return 0;
        }
        int request = Math.min(Math.abs(delta), maxDelta);
        if (request <= 0) {
            return 0;
        }

        if (delta > 0) {
            return moveFromStorageToHandler(task, handler, request);
        }
        return moveFromHandlerToStorage(task, handler, request);
    }

    /**
     * Fills the handler from storage with the item the storage picks for the task, trying each
     * slot at most once. It starts at the slot that last accepted items.
     */
    private int moveFromStorageToHandler(BrareNiaTask task, IItemHandler handler, int maxItems) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || maxItems <= 0) {
            return 0;
        }

        ResourceKey key = storage.getResourceForTask(task);
        if (key instanceof ItemResource itemKey) {
            int slots = handler.getSlots();
            if (slots <= 0) {
                return 0;
            }
            int moved = 0;
            // A cached slot out of range, for example after the container shrank, restarts at 0.
            int slot = task.cachedSlotIndex;
            if (slot < 0 || slot >= slots) {
                slot = 0;
            }
            for (int attempts = 0; attempts < slots && moved < maxItems; attempts++) {
                int remaining = maxItems - moved;
                long extracted = storage.extract(itemKey, remaining, Action.EXECUTE, new PlayerActor("Pull"));
                if (extracted <= 0) {
                    break;
                }
                ItemStack stack = itemKey.toItemStack((int) extracted);
                int stackBefore = stack.getCount();
                ItemStack result = handler.insertItem(slot, stack, false);
                int movedThis = stackBefore - (result.isEmpty() ? 0 : result.getCount());
                if (movedThis > 0) {
                    moved += movedThis;
                    if (!result.isEmpty()) {
                        storage.insert(itemKey, result.getCount(), Action.EXECUTE, new PlayerActor("Pull"));
                    }
                    // Remembers the slot that took items so the next call starts there.
                    task.cachedSlotIndex = slot;
                } else {
                    // Nothing fit in this slot, so the whole extracted amount goes back before
                    // trying the next.
                    storage.insert(itemKey, stackBefore, Action.EXECUTE, new PlayerActor("Pull"));
                }
                slot = (slot + 1) % slots;
            }
            return moved;
        }

        return 0;
    }

    /**
     * Pulls matching items from the handler into storage, slot by slot, up to maxItems. Tasks
     * without a resource match by filter alone, and non-item resources move nothing.
     */
    private int moveFromHandlerToStorage(BrareNiaTask task, IItemHandler handler, int maxItems) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        PlatformResourceKey pk = task.resource.orElse(null);
        if (pk == null || pk instanceof ItemResource) {
            int moved = 0;
            for (int slot = 0; slot < handler.getSlots() && moved < maxItems; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (stack.isEmpty()) {
                    continue;
                }
                if (!BrareNiaResourceHandler.matchesTask(stack, task)) {
                    continue;
                }
                int remaining = maxItems - moved;
                int removeAmount = Math.min(remaining, stack.getCount());
                ItemStack extracted = handler.extractItem(slot, removeAmount, false);
                if (extracted.isEmpty()) {
                    continue;
                }
                long inserted = storage.insert(ItemResource.ofItemStack(extracted), extracted.getCount(), Action.EXECUTE,
                        new PlayerActor("Pull"));
                if (inserted <= 0) {
                    // A refused stack goes back into the slot it came from.
                    handler.insertItem(slot, extracted.copy(), false);
                } else {
                    if (inserted < extracted.getCount()) {
                        ItemStack back = extracted.copy();
                        back.setCount((int) (extracted.getCount() - inserted));
                        handler.insertItem(slot, back, false);
                    }
                    moved += (int) inserted;
                }
            }
            return moved;
        }

        return 0;
    }

    /**
     * Maintains one linked container per call, rotating through the cached positions, so each
     * container is corrected every few calls.
     */
    public int maintainItemsInLinkedContainers(Player player, BrareNiaTask task, int amountLimit) {
        if (task.cacheBlockPositions == null || task.cacheBlockPositions.isEmpty()) {
            return 0;
        }

        // Uses the player's level when there is a player, otherwise the level field.
        Level level = player != null ? player.level() : this.level;
        if (level == null || level.isClientSide()) {
            return 0;
        }

        // CircularIndex
        if (task.linkRotationIndex >= task.cacheBlockPositions.size()) {
            // Resets when the cached list has shrunk below the stored index.
            task.linkRotationIndex = 0;
        }

        BlockPos position = task.cacheBlockPositions.get(task.linkRotationIndex);
        task.linkRotationIndex = (task.linkRotationIndex + 1) % task.cacheBlockPositions.size();

        Direction side = null;
        if (task.blockTarget != null) {
            // BlockBackTargetSide
            side = task.blockTarget.getDirection().getOpposite();
        } else {
            // FallbackSide
            side = Direction.UP;
        }

        IItemHandler handler = TransferUtils.resolveBlockHandler(level, position, side);
        if (handler == null) {
            return 0;
        }

        int currentAmount = TransferUtils.countMatchingItems(handler, task);
        int desiredAmount = task.maintainAmount;
        int maxDelta = amountLimit;

        int delta = desiredAmount - currentAmount;
        if (delta == 0) {
            return 0;
        }
        int request = Math.min(Math.abs(delta), maxDelta);
        if (request <= 0) {
            return 0;
        }

        if (delta > 0) {
            return moveFromStorageToHandler(task, handler, request);
        }
        return moveFromHandlerToStorage(task, handler, request);
    }

    /**
     * Full count of a stack the task accepts; empty or non-matching stacks count 0.
     */
    private static int countMatchingItemsInStack(ItemStack stack, BrareNiaTask task) {
        if (stack.isEmpty()) {
            return 0;
        }
        if (!BrareNiaResourceHandler.matchesTask(stack, task)) {
            return 0;
        }
        return stack.getCount();
    }

    /**
     * Stores XP orbs within range of the center as fluid. Orbs are processed in order until one
     * cannot be stored fully, which ends the call.
     */
    public void collectXpOrbs(int range, FluidResource fluidResource) {
        if (level.isClientSide) {
            return;
        }

        // A cube reaching range blocks each way from the center block's middle.
        Vec3 position = taskCenterPosition.getCenter();
        AABB area = new AABB(
                position.x - range, position.y - range, position.z - range,
                position.x + range, position.y + range, position.z + range);

        int moved = 0;
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, area)) {
            if (!orb.isAlive()) {
                continue;
            }

            int xp = orb.value;

            // each experience point is stored as 20 units of fluid
            long inserted = getOrCreateStorage().insert(
                    fluidResource,
                    xp * 20L,
                    Action.EXECUTE,
                    new PlayerActor("Collect"));

            // The orb loses only whole stored points: 40 units stored remove 2 points.
            orb.value = (int) (orb.value - inserted / 20L);

            if (orb.value <= 0) {
                orb.discard();
            } else {
                return;
            }
        }
    }

    /**
     * Vacuums matching dropped items around the center into storage. Each hop moves part or all of
     * one entity's stack, up to maxItems, and the loop stops after hopsPerTick hops or when a hop
     * moves nothing. Returns the items moved.
     */
    public int collectItemsInArea(Level level, BrareNiaTask task, int range, int maxItems, int hopsPerTick,
            @Nullable Player player) {
        BlockPos center = taskCenterPosition;
        if (level == null || maxItems <= 0) {
            return 0;
        }

        // The box runs between the centers of the two corner blocks, so it spans 2 * range blocks
        // on each axis.
        AABB box = new AABB(
                center.offset(-range, -range, -range).getCenter(),
                center.offset(range, range, range).getCenter());

        if (task.isXP && utilityTypes.contains(UtilityType.XP_HANLDER)) {
            // XP tasks collect orbs instead of items and report no activity.
            collectXpOrbs(range, new FluidResource(task.fluid));
            return 0;
        }

        int moved = 0;
        int attempts = Math.max(1, hopsPerTick);
        PlayerActor actor = new PlayerActor("Collect");
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        for (int i = 0; i < attempts; i++) {
            boolean movedThisTick = false;
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box)) {
                if (!item.isAlive()) {
                    continue;
                }
                ItemStack stack = item.getItem();
                if (stack.isEmpty()) {
                    continue;
                }
                if (!BrareNiaResourceHandler.matchesTask(stack, task)) {
                    continue;
                }
                int toMove = Math.min(stack.getCount(), maxItems);
                if (toMove <= 0) {
                    continue;
                }
                // The key is built from a copy so the entity's own stack is left untouched until
                // the insert succeeds.
                ItemResource itemKey = ItemResource.ofItemStack(stack.copyWithCount(toMove));
                long inserted = storage.insert(itemKey, toMove, Action.EXECUTE, actor);
                if (inserted <= 0) {
                    continue;
                }
                // getItem returns the entity's live stack, so shrinking it updates the dropped
                // item; an emptied one is removed.
                stack.shrink((int) inserted);
                VisibleEffect(level, item.blockPosition(), true);
                if (stack.isEmpty()) {
                    item.discard();
                }
                moved += (int) inserted;
                movedThisTick = true;
                updateGridIfOpen(itemKey, inserted);
                // One entity per hop; the next hop scans the area again.
                break;
            }

            if (!movedThisTick) {
                break;
            }
        }

        return moved;
    }

    /**
     * Moves experience between the player and storage as fluid, at 20 units per point. With a
     * target level it moves toward that level; otherwise pushMode gives XP and pull mode takes it.
     */
    public void handlePlayerXP( Player player, boolean pushMode, Fluid fluid, int targetLevel)
    {
        if (player.level().isClientSide) return;

        FluidResource fluidResource = new FluidResource(fluid);
        OmniRootStorage storage = getOrCreateStorage();

        int stacks = getStacks();

        // Cap in points per call: 1, 256 and 65536 for zero, one and two stack upgrades.
        int maxXpPerTick = 1 << (stacks * 8);
        int xpValueOfFluid = 20;

        if (targetLevel != -1) {
            int targetLevelValue = targetLevel;
            int currentLevel = player.experienceLevel;

            // Equal levels count as done even if progress within the level differs.
            if (currentLevel == targetLevelValue) return;

            int currentXp = getTotalXp(player);
            int desiredXp = xpForLevel(targetLevelValue);

            int delta = desiredXp - currentXp;
            int allowedXp = Math.min(Math.abs(delta), maxXpPerTick);

            if (allowedXp <= 0) return;

            long fluidNeeded = (long) allowedXp * xpValueOfFluid;

            if (delta > 0) {
                long available = storage.extract(
                        fluidResource,
                        fluidNeeded,
                        Action.SIMULATE,
                        new PlayerActor("TargetLevel-Push")
                );

                // Needs at least one whole point's worth of fluid before anything is extracted.
                if (available < xpValueOfFluid) return;

                // 130 units available give 6 points, using 120 units.
                int xpPossible = (int)(available / xpValueOfFluid);
                long usedFluid = xpPossible * (long)xpValueOfFluid;

                storage.extract(
                        fluidResource,
                        usedFluid,
                        Action.EXECUTE,
                        new PlayerActor("TargetLevel-Push")
                );

                player.giveExperiencePoints(xpPossible);
            } else {
                int playerXp = currentXp;

                if (playerXp < allowedXp) return;

                long inserted = storage.insert(
                        fluidResource,
                        fluidNeeded,
                        Action.SIMULATE,
                        new PlayerActor("Pull")
                );

                // Pulling XP is all or nothing: storage must accept the full amount before any XP
                // is removed.
                if (inserted < fluidNeeded) return;

                removeXp(player, allowedXp);

                storage.insert(
                        fluidResource,
                        fluidNeeded,
                        Action.EXECUTE,
                        new PlayerActor("Pull")
                );
            }
            return;
        }

        if (pushMode) {
            // Push mode extracts up to the cap's worth of fluid and gives one point per 20 units.
            long fluidNeeded = (long) xpValueOfFluid * maxXpPerTick;

            long extracted = storage.extract(
                    fluidResource,
                    fluidNeeded,
                    Action.EXECUTE,
                    new PlayerActor("Push")
            );

            int xp = (int)(extracted / xpValueOfFluid);
            if (xp > 0) player.giveExperiencePoints(xp);
        }
        else {
            int playerXp = getTotalXp(player);

            int allowedXp = Math.min(maxXpPerTick, playerXp);
            if (allowedXp <= 0) return;

            long requiredFluid = (long) allowedXp * xpValueOfFluid;

            long inserted = storage.insert(
                    fluidResource,
                    requiredFluid,
                    Action.SIMULATE,
                    new PlayerActor("Pull")
            );

            // The simulated insert decides how many whole points leave the player; XP is removed
            // before the real insert.
            if (inserted < xpValueOfFluid) return;

            int xpToRemove = (int)(inserted / xpValueOfFluid);

            removeXp(player, xpToRemove);

            storage.insert(
                    fluidResource,
                    (long)xpToRemove * xpValueOfFluid,
                    Action.EXECUTE,
                    new PlayerActor("Pull")
            );
        }
    }

    /**
     * Rebuilds the player's XP from zero with the reduced total, so level and progress are
     * recomputed rather than edited.
     */
    private static void removeXp(Player player, int amount)
    {
        int totalXp = getTotalXp(player);
        int newXp = Math.max(0, totalXp - amount);

        player.experienceLevel = 0;
        player.experienceProgress = 0;
        player.totalExperience = 0;

        player.giveExperiencePoints(newXp);
    }

    /**
     * XP calc for vanilla
     */
    public static int xpForLevel(int level) {
        if (level <= 16) {
            return level * level + 6 * level;
        } else if (level <= 31) {
            return (int)(2.5 * level * level - 40.5 * level + 360);
        } else {
            return (int)(4.5 * level * level - 162.5 * level + 2220);
        }
    }

    /**
     * Total points from the level plus the current progress scaled by the points needed for the
     * next level.
     */
    private static int getTotalXp(Player player)
    {
        int level = player.experienceLevel;
        float progress = player.experienceProgress;

        int xp = xpForLevel(level);
        xp += Math.round(progress * player.getXpNeededForNextLevel());

        return xp;
    }

    /**
     * Moves items, energy or XP between storage and the player. Items move in up to processes
     * passes over the targeted part of the inventory, capped at amountLimit in total. Energy and
     * XP are handed off and always report 0.
     */
    public long transferItemsToPlayer(Player player, boolean pushToPlayer, BrareNiaTask task, int amountLimit, int processes) {
        if(amountLimit <= 0) return 0;
        int passes = Math.max(1, processes);
        var storage = getOrCreateStorage();
        if(task.isEnergy) {
            transferEnergy(player, pushToPlayer, task);
            return 0;
        } else if (task.isXP) {
            if(utilityTypes.contains(com.brarenia.Utils.UtilityType.XP_HANLDER)) {
                handlePlayerXP(player, pushToPlayer, task.fluid, -1);
            }
            return 0;
        } else {
            long transferred = 0;
            Predicate<ItemStack> match = itemToInsert -> BrareNiaResourceHandler.matchesTask(itemToInsert, task);
            for (int pass = 0; pass < passes; pass++) {
                if (transferred >= amountLimit) break;
                if (task.playerTargetting == PlayerTargetting.OFFHAND) {
                    // Single-slot view over the player's offhand
                    IItemHandler offhandHandler = new IItemHandler() {
                        @Override public int getSlots() { return 1; }
                        @Override public ItemStack getStackInSlot(int slot) { return player.getInventory().offhand.get(0); }
                        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                            ItemStack existing = player.getInventory().offhand.get(0);
                            if(!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
                                return stack;
                            }
                            // Uses the incoming stack's maximum size, so the offhand fills up to
                            // that item's own stack limit.
                            int max = stack.getMaxStackSize();
                            int space = existing.isEmpty() ? max : max - existing.getCount();
                            if(space <= 0) return stack;
                            ItemStack remaining = stack.copy();
                            int toInsert = Math.min(space, remaining.getCount());
                            if(!simulate) {
                                if(existing.isEmpty()) {
                                    player.getInventory().offhand.set(0, remaining.split(toInsert));
                                } else {
                                    existing.grow(toInsert);
                                    remaining.shrink(toInsert);
                                }
                            } else {
                                remaining.shrink(toInsert);
                            }
                            return remaining;
                        }
                        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                            ItemStack existing = player.getInventory().offhand.get(0);
                            if(existing.isEmpty()) return ItemStack.EMPTY;
                            int count = Math.min(amount, existing.getCount());
                            ItemStack extracted = existing.copyWithCount(count);
                            if(!simulate) existing.shrink(count);
                            return extracted;
                        }
                        @Override public int getSlotLimit(int slot) { return 64; }
                        @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
                    };

                    transferred += handleHandlerTransfer(offhandHandler, storage, pushToPlayer, match, (int)(amountLimit - transferred), player);

                } else if(task.playerTargetting == PlayerTargetting.ENDERCHEST) {
                    IItemHandler ender = new InvWrapper(player.getEnderChestInventory());
                    int size = ender.getSlots();
                    transferred += handleHandlerTransfer(ender, storage, pushToPlayer, match, (int)(amountLimit - transferred), player, 0, size - 1);

                } else {
                    IItemHandler inv = new InvWrapper(player.getInventory());
                    int start = 0, end = inv.getSlots() - 1;
                    // Slot ranges are inclusive: hotbar 0 to 8, main inventory 9 to 35.
                    if (task.playerTargetting != null) switch (task.playerTargetting) {
                        case HOTBAR -> {
                            start = 0;
                            end = 8;
                        }
                        case INVENTORY_NO_HOTBAR -> {
                            start = 9;
                            end = 35;
                        }
                        case INVENTORY_HOTBAR -> {
                            start = 0;
                            end = 35;
                        }
                    }

                    // Container items are visited one by one, inventory first and then Curios;
                    // this path returns directly instead of running more passes.
                    if (task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
                        for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                            ItemStack candidate = player.getInventory().getItem(invSlot);
                            if(candidate.isEmpty()) continue;
                            IItemHandler handler = Capabilities.ItemHandler.ITEM.getCapability(candidate,null);
                            // This grid's own stack hands out this storage; it is no container.
                            if (handler == null || handler == this) continue;
                            long moved = handleHandlerTransfer(handler, storage, pushToPlayer, match, (int)(amountLimit - transferred), player);
                            if(moved > 0) {
                                transferred += moved;
                                if(transferred >= amountLimit) return transferred;
                            }
                        }
                        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
                            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                            IItemHandlerModifiable equipped = curios.getEquippedCurios();
                            int slotCount = equipped.getSlots();
                            for (int cSlot = 0; cSlot < slotCount; cSlot++) {
                                ItemStack candidate = equipped.getStackInSlot(cSlot);
                                if(candidate.isEmpty()) continue;
                                IItemHandler handler = Capabilities.ItemHandler.ITEM.getCapability(candidate,null);
                                if(handler == null || handler == this) continue;
                                long moved = handleHandlerTransfer(handler, storage, pushToPlayer, match, (int)(amountLimit - transferred), player);
                                if(moved > 0) {
                                    transferred += moved;
                                    if(transferred >= amountLimit) return transferred;
                                }
                            }
                        }
                        return transferred;
                    }
                    if(task.playerTargetting != PlayerTargetting.CONTAINER_ITEMS && task.playerTargetting != PlayerTargetting.ENDERCHEST) {
                        transferred += handleHandlerTransfer(inv, storage, pushToPlayer, match, (int)(amountLimit - transferred), player, start, end);
                    }
                }
            }
            return transferred;
        }
    }

    /**
     * Transfers over every slot of the handler.
     */
    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> match, int limit, Player player) {
        return handleHandlerTransfer(handler, storage, pushToPlayer, match, limit, player, 0, handler.getSlots() - 1);
    }

    /**
     * Moves matching items between storage and the handler's inclusive slot range, up to limit,
     * and returns how many moved.
     */
    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> match, int limit, Player player, int slotStart, int slotEnd) {
        long moved = 0;

        if(pushToPlayer) {

            for(ResourceAmount ra : new ArrayList<>(storage.getAll())) {
                if(moved >= limit) return moved;
                if(!(ra.resource() instanceof ItemResource ir)) continue;

                ItemStack stack = ir.toItemStack();
                if(!match.test(stack)) continue;

                // Tries the stored amount or what is left of the limit, whichever is smaller.
                int want = (int) Math.min(ra.amount(), limit - moved);
                ItemStack simulated = stack.copyWithCount(want);

                ItemStack leftover = TransferUtils.insertIntoHandlerRange(handler, simulated, slotStart, slotEnd, false);
                int inserted = want - leftover.getCount();

                if(inserted > 0) {
                    // Only what the handler took is extracted from storage.
                    long ex = storage.extract(ir, inserted, com.refinedmods.refinedstorage.api.core.Action.EXECUTE, new com.refinedmods.refinedstorage.common.api.storage.PlayerActor("Push"));
                    moved += ex;
                    updateGridIfOpen(ir, -ex);
                }
            }

            return moved;

        } else {
            // Pulls with a single extraction of matching items across the range, then stores what
            // came out.
            ItemStack pulled = TransferUtils.extractMatchingRange(
                    handler,
                    match,
                    limit,
                    slotStart,
                    slotEnd,
                    false
            );

            if (!pulled.isEmpty()) {
                ItemResource ir = ItemResource.ofItemStack(pulled);
                long ins = storage.insert(ir, pulled.getCount(), com.refinedmods.refinedstorage.api.core.Action.EXECUTE, new com.refinedmods.refinedstorage.common.api.storage.PlayerActor("Pull"));
                moved += ins;
                updateGridIfOpen(ir, ins);
            }

            return moved;
        }
    }

    /**
     * Searches containers around the grid for matching items and pulls them into storage. Each
     * pass first retries the container that last gave items, then scans one twentieth of the cube
     * and stops at the first container that gives anything. Returns the items moved.
     */
    public int transferItemsFromNearbyContainers(Level level, BrareNiaTask brareNiaTask, int radius, int amountLimit, int processes) {
        if(amountLimit <= 0) return 0;
        BlockPos position = taskCenterPosition;
        OmniRootStorage unifiedStorage = getOrCreateStorage();
        if (unifiedStorage == null) return 0;
        int totalTransferred = 0;
        // processes below 2 still run one pass.
        int passes = processes >= 2 ? processes : 1;
        // The owning player, when online, is used for interaction checks; it is null otherwise.
        Player player = this.player != null ? level.getPlayerByUUID(this.player) : null;
        Direction searchDirection = brareNiaTask.mcDirection != null ? brareNiaTask.mcDirection : Direction.UP;

        for (int pass = 0; pass < passes; pass++) {
            boolean movedSomething = false;

            // Retry the container that last yielded items before scanning again
            if (brareNiaTask.lastContainer != null && brareNiaTask.lastContainerDirection != null) {

                BlockEntity cachedBE = level.getBlockEntity(brareNiaTask.lastContainer);
                if(cachedBE != null) {

                    IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(
                            level,
                            brareNiaTask.lastContainer,
                            cachedBE.getBlockState(),
                            cachedBE,
                            brareNiaTask.lastContainerDirection
                    );

                    if(handler != null) {
                        int transferred = tryTransferFromHandler(handler, brareNiaTask, amountLimit, player);
                        VisibleEffect(level, brareNiaTask.lastContainer, transferred > 0);

                        if(transferred > 0) {
                            totalTransferred += transferred;
                            // A successful retry skips the scan and keeps the rotation where it
                            // is.
                            continue;
                        }
                    }
                }

                // The cached container is forgotten when it is gone, has no handler or gave
                // nothing.
                brareNiaTask.lastContainer = null;
                brareNiaTask.lastContainerDirection = null;
            }

            // Each pass only visits every 20th position, offset by the task's rotation
            int containerRotation = brareNiaTask.containerRotation % 20;
            int counter = 0;

            // With radius 2 the cube holds 125 positions; rotation 3 visits counters 3, 23, 43 and
            // so on, about 7 positions, and twenty rotations together cover the cube once.
            for (BlockPos targetPos : BlockPos.betweenClosed(position.offset(-radius, -radius, -radius), position.offset(radius, radius, radius))) {
                if(counter % 20 != containerRotation) {
                    counter++;
                    continue;
                }
                counter++;
                BlockEntity targetBE = level.getBlockEntity(targetPos);
                if (targetBE == null) continue;
                if (!InteractionUtils.canInteractWithBlock(player, level, targetPos, searchDirection)) continue;

                IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(
                        level,
                        targetPos,
                        targetBE.getBlockState(),
                        targetBE,
                        searchDirection
                );

                if(handler == null) continue;

                int transferred = tryTransferFromHandler(
                        handler,
                        brareNiaTask,
                        amountLimit,
                        player
                );

                VisibleEffect(level, targetPos, transferred > 0);

                if(transferred <= 0) continue;

                totalTransferred += transferred;
                brareNiaTask.lastContainer = targetPos;
                brareNiaTask.lastContainerDirection = searchDirection;

                movedSomething = true;

                break;
            }

            brareNiaTask.containerRotation = (brareNiaTask.containerRotation + 1) % 20;
            if (brareNiaTask.containerRotation == 0) {
                // After every twentieth pass wraps the rotation to 0, the task rests for 100
                // ticks.
                brareNiaTask.cooldown = 100;
            }

            // A pass that found nothing ends the search early.
            if(!movedSomething) return totalTransferred;
        }
        return totalTransferred;
    }

    /**
     * Moves items from the first slot whose matching stack storage will accept, and returns that
     * count. At most one slot is emptied per call.
     */
    public int tryTransferFromHandler(IItemHandler handler, BrareNiaTask brareNiaTask, int amountLimit, Player player) {
        OmniRootStorage storage = getOrCreateStorage();
        if(storage == null) return 0;

        int transferred = 0;
        PlayerActor actor = new PlayerActor("Search");

        for(int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if(stack.isEmpty() || !BrareNiaResourceHandler.matchesTask(stack, brareNiaTask)) continue;

            // A simulated extraction first learns how much the slot will actually give.
            int toMove = handler.extractItem(slot, Math.min(stack.getCount(), amountLimit), true).getCount();
            if(toMove <= 0) continue;
            ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(toMove));

            long inserted = storage.insert(resource, toMove, Action.EXECUTE, actor);

            if(inserted > 0) {
                // Only what storage accepted is taken from the slot.
                handler.extractItem(slot, (int) inserted, false);
                updateGridIfOpen(stack, inserted);
                transferred = (int) inserted;

                return transferred;
            }
        }

        return transferred;
    }

    /**
     * Moves energy between storage and block targets or the player's items. The limit is 1000
     * times 4 to the power of energy plus stack upgrades, so one of each allows 16000; CREATIVE
     * removes the limit.
     */
    public long transferEnergy(Player player, boolean pushToPlayer, BrareNiaTask task) {
        var storage = getOrCreateStorage();
        long movedTotal = 0L;
        long power = 1000L;

        final long rfLimit;
        if (storage.hasUtilityType(UtilityType.CREATIVE)) {
            rfLimit = Long.MAX_VALUE;
        } else {
            rfLimit = (long) (power * Math.pow(4.0, (getEnergy() + getStacks())));
            if (rfLimit <= 0) return 0L;
        }

        if(task.isBlockTarget) {
            Level level = player.level();
            if(task.cacheBlockTargets == null || task.cacheBlockTargets.isEmpty()) {
                // Targets are cached on the task, with linked blocks found once when linkContainer
                // is set.
                task.cacheBlockTargets = task.linkContainer ? TransferUtils.discoverLinkedBlockTargets(level, task.blockTarget) : List.of(task.blockTarget);
            }

            for(OmniBlockTarget bt : task.cacheBlockTargets) {
                if(bt == null) continue;
                if(movedTotal >= rfLimit) break;

                BlockPos pos = bt.getPosition();
                Direction dir = bt.getDirection();

                // A sphere around the player, so a target must be within the remote range in
                // straight-line distance.
                if(player.blockPosition().distSqr(pos) > getRemoteRange() * getRemoteRange()) continue;

                BlockEntity be = level.getBlockEntity(pos);
                if(be == null) continue;

                IEnergyStorage target = Capabilities.EnergyStorage.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, dir);
                if(target == null) continue;

                long remaining = rfLimit - movedTotal;
                long moved;

                if(pushToPlayer) {
                    long extracted = RefinedTypesUtil.safeEnergyExtract(storage, remaining, Action.EXECUTE);
                    if (extracted > 0L) {
                        int received = target.receiveEnergy((int) Math.min(extracted, Integer.MAX_VALUE), false);
                        long leftover = extracted - received;
                        // Return whatever the target did not accept
                        if (leftover > 0L) {
                            RefinedTypesUtil.safeEnergyInsert(storage, leftover, Action.EXECUTE);
                        }
                        moved = received;
                    } else moved = 0;

                } else {
                    int extracted = target.extractEnergy((int) Math.min(remaining, Integer.MAX_VALUE), false);
                    if(extracted > 0) {
                        long inserted = RefinedTypesUtil.safeEnergyInsert(storage, extracted, Action.EXECUTE);
                        long leftover = extracted - inserted;
                        if(leftover > 0) {
                            target.receiveEnergy((int) Math.min(leftover, Integer.MAX_VALUE), false);
                        }
                        moved = inserted;
                    } else moved = 0;
                }

                movedTotal += moved;
                VisibleEffect(level, pos, moved > 0);
            }
            return movedTotal;
        }

        Inventory inv = player.getInventory();
        // Ranges here end exclusive: hotbar 0 to 8, main inventory 9 to 35.
        int first = 0, last = inv.items.size();

        if(task.playerTargetting != null) {
            switch (task.playerTargetting) {
                case HOTBAR -> {
                    first = 0;
                    last = 9;
                }
                case INVENTORY_NO_HOTBAR -> {
                    first = 9;
                    last = 36;
                }
                case INVENTORY_HOTBAR -> {
                    first = 0;
                    last = 36;
                }
                case CONTAINER_ITEMS -> {
                    for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                        if (movedTotal >= rfLimit) {
                            return movedTotal;
                        }
                        ItemStack candidate = player.getInventory().getItem(invSlot);
                        if (candidate.isEmpty()) continue;
                        // Each container item may move up to the full limit per nested item, with
                        // the running total carried through.
                        movedTotal = tryTransferFromContainerItem(candidate, player, movedTotal, rfLimit, rfLimit, pushToPlayer);
                    }
                    if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
                        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                        int slotCount = curios.getSlots();
                        for (int cSlot = 0; cSlot < slotCount; cSlot++) {
                            if (movedTotal >= rfLimit) {
                                return movedTotal;
                            }
                            ItemStack candidate = curios.getEquippedCurios().getStackInSlot(cSlot);
                            if (candidate.isEmpty()) continue;
                            movedTotal = tryTransferFromContainerItem(candidate, player, movedTotal, rfLimit, rfLimit, pushToPlayer);
                        }
                    }
                    return movedTotal;
                }
                case OFFHAND -> {
                    ItemStack offHandItem = inv.offhand.get(0);
                    return chargeItemEnergy(offHandItem, pushToPlayer, rfLimit, rfLimit);
                }
                case ENDERCHEST -> {
                    Container ender = player.getEnderChestInventory();
                    return chargeContainerEnergy(ender, pushToPlayer, rfLimit, rfLimit);
                }
            }
        }

        for (int slot = first; slot < last && movedTotal < rfLimit; slot++) {
            ItemStack st = inv.getItem(slot);
            if (st.isEmpty()) continue;

            var es = Capabilities.EnergyStorage.ITEM.getCapability(st, null);
            if (es == null) continue;

            long moved = chargeItemEnergy(st, pushToPlayer, rfLimit - movedTotal, rfLimit);

            if (moved > 0) {
                inv.setChanged();
            }
            movedTotal += moved;
        }

        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
            int slotCount = curios.getSlots();
            for (int cSlot = 0; cSlot < slotCount; cSlot++) {
                if (movedTotal >= rfLimit) {
                    return movedTotal;
                }
                ItemStack candidate = curios.getEquippedCurios().getStackInSlot(cSlot);
                if (candidate.isEmpty()) continue;

                var es = Capabilities.EnergyStorage.ITEM.getCapability(candidate, null);
                if (es == null) continue;

                long moved = chargeItemEnergy(candidate, pushToPlayer, rfLimit - movedTotal, rfLimit);

                if (moved > 0) {
                    inv.setChanged();
                }
                movedTotal += moved;
            }
        }

        return movedTotal;
    }

    /**
     * Charges or drains every item in the container in slot order until limit is reached.
     */
    public long chargeContainerEnergy(Container cont, boolean pushToPlayer, long limit, long maxPerTick) {
        long movedTotal = 0L;
        for (int i = 0; i < cont.getContainerSize() && movedTotal < limit; i++) {
            ItemStack stack = cont.getItem(i);
            if (stack.isEmpty()) continue;
            long moved = chargeItemEnergy(stack, pushToPlayer, limit - movedTotal, maxPerTick);
            movedTotal += moved;
        }
        return movedTotal;
    }

    /**
     * Moves up to the smaller of amountLeft and energyPerTick between storage and one item's
     * energy storage. Energy the item or storage refuses goes back to its source, and the amount
     * actually moved is returned.
     */
    public long chargeItemEnergy(ItemStack stack, boolean pushToPlayer, long amountLeft, long energyPerTick) {

        /* ================= ENERGY STORAGE CHECK ================= */

        IEnergyStorage target = Capabilities.EnergyStorage.ITEM.getCapability(stack, null);
        if (target == null) return 0;

        // BrareNiaBlockItem stacks are never charged or drained.
        if (stack.getItem() instanceof BrareNiaBlockItem) return 0;

        long moved = 0;

        /* ================= PUSH: NETWORK → ITEM ================= */

        if (pushToPlayer) {

            long allowed = Math.min(amountLeft, energyPerTick);

            long extracted = RefinedTypesUtil.safeEnergyExtract(
                    getOrCreateStorage(),
                    allowed,
                    Action.EXECUTE
            );

            if (extracted <= 0) return 0;

            int inserted = target.receiveEnergy((int) Math.min(extracted, Integer.MAX_VALUE), false);

            long leftover = extracted - inserted;

            if (leftover > 0) {
                RefinedTypesUtil.safeEnergyInsert(
                        getOrCreateStorage(),
                        leftover,
                        Action.EXECUTE
                );
            }

            moved = inserted;

        } else {

            long allowed = Math.min(amountLeft, energyPerTick);

            int extracted = target.extractEnergy((int) Math.min(allowed, Integer.MAX_VALUE), false);

            if (extracted <= 0) return 0;

            long inserted = RefinedTypesUtil.safeEnergyInsert(
                    getOrCreateStorage(),
                    extracted,
                    Action.EXECUTE
            );

            long leftover = extracted - inserted;

            if (leftover > 0) {
                target.receiveEnergy((int) leftover, false);
            }

            moved = inserted;
        }

        return moved;
    }

    /**
     * Charges or drains energy items nested inside a container item's slots and returns the
     * updated running total.
     */
    private long tryTransferFromContainerItem(ItemStack containerStack, Player player, long totalMoved, long limit, long energyPerTick, boolean pushToPlayer) {
        // 1. Check if this item contains other items (Backpacks, Bags, etc.)
        IItemHandler itemHandler = Capabilities.ItemHandler.ITEM.getCapability(containerStack, null);
        if (itemHandler == null) return totalMoved;

        // 2. Loop through the contents of the bag
        for (int j = 0; j < itemHandler.getSlots(); j++) {
            ItemStack subStack = itemHandler.getStackInSlot(j);
            if (subStack.isEmpty()) continue;

            // 3. Check for Energy in the nested item
            IEnergyStorage nestedEnergy = Capabilities.EnergyStorage.ITEM.getCapability(subStack, null);
            if (nestedEnergy != null) {
                long energyToMove = Math.min(limit - totalMoved, energyPerTick);

                long transferred = 0;

                if (pushToPlayer) {
                    // EXTRACT from Grid -> INSERT into Nested Item
                    long extracted = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), energyToMove, Action.EXECUTE);
                    if (extracted > 0) {
                        int accepted = nestedEnergy.receiveEnergy((int) Math.min(extracted, Integer.MAX_VALUE), false);
                        long leftover = extracted - accepted;

                        if (leftover > 0) {
                            RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), leftover, Action.EXECUTE);
                        }
                        transferred = accepted;
                    }
                } else {
                    // EXTRACT from Nested Item -> INSERT into Grid
                    int extracted = nestedEnergy.extractEnergy((int) Math.min(energyToMove, Integer.MAX_VALUE), false);
                    if (extracted > 0) {
                        long accepted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
                        long leftover = extracted - accepted;

                        if (leftover > 0) {
                            nestedEnergy.receiveEnergy((int) leftover, false);
                        }
                        transferred = accepted;
                    }
                }

                // 4. Record the moved energy on the grid
                if (transferred > 0) {
                    totalMoved += transferred;
                    updateGridIfOpen(EnergyResource.ENERGY_RESOURCE,  transferred);

                    // 5. Take the stack out and put it back into its slot
                    itemHandler.extractItem(j, subStack.getCount(), false);
                    itemHandler.insertItem(j, subStack, false);

                    if (totalMoved >= limit) break;
                }
            }
        }
        return totalMoved;
    }

    /**
     * Turns an amount into activity: 64 items at 32 per FE score 2.0; a non-positive setting
     * scores 0.
     */
    public static float safeActivity(float activeFE, int configuredMaxFE) {
        if (configuredMaxFE <= 0) return 0f; // Avoid DivisionByZero/Infinity
        return activeFE / (float) configuredMaxFE;
    }

    /**
     * Builds a fresh storage whose sources, in order, are the disks, the external storages,
     * proxies for linked grids and the utility types. Restrictions, voids and listeners carry over
     * from the previous root.
     */
    private void initializeStorage() {
        if (level == null) {
            LOGGER.warn("[BrareNia] initializeStorage: level is null");
            return;
        }
        OmniRootStorage previous = omniStorage == null ? null : omniStorage.getRootStorage();
        this.omniStorage = new BrareNiaStorage();


        var rootStorage = omniStorage.getRootStorage();
        // Restrictions and void resources come from the utility slots, read only when the proxy is built.
        // Listeners registered on the previous storage stay registered on the rebuilt one.
        if (previous != null) { rootStorage.restrictionList = previous.restrictionList; rootStorage.voidResources = previous.voidResources; previous.listeners.forEach(rootStorage::addListener); }

        /* Disk slots */
        if (diskInventory != null) {
            // The repository must be set before resolve can look the disks up.
            diskInventory.setStorageRepository(RefinedStorageApi.INSTANCE.getStorageRepository(level));
            for (int i = 0; i < 8; i++) {
                if ( diskInventory.resolve(i).isPresent()) {
                    rootStorage.addSource(diskInventory.resolve(i).get());
                }
            }
        }

        /* External storages */
        for (var external : externalStorageProviders) {
            if (external != null) rootStorage.addSource(external);
        }

        /* Linked OmniGrids */
        for (var gridID : linkedOmniGrids) {

            Optional<SerializableStorage> gridOpt =
                    RefinedStorageApi.INSTANCE.getStorageRepository(level).get(gridID);

            if (gridOpt.isEmpty()) continue;

            SerializableStorage storage = gridOpt.get();


                // A linked grid is added only if its storage exists in the repository.
                OmniProxxyStorage proxy = new OmniProxxyStorage(gridID);
                rootStorage.addSource(proxy);

        }
        // Printers come after the disks, so stored stock is used first.
        utilityTypes.forEach(rootStorage::addUtilityType);

        LOGGER.debug("[BrareNia] Storage rebuilt: {} sources", cachedStorageCount);
    }

    public void updateGridIfOpen(ResourceKey stack, long deltaAmount) {
        if (stack instanceof PlatformResourceKey basic) {
            deltaAmount = 0;
            updateGridIfOpen(basic, deltaAmount);
        }
    }

    public void updateGridIfOpen(ItemStack stack, long deltaAmount) {
        deltaAmount = 0;
        updateGridIfOpen(ItemResource.ofItemStack(stack), deltaAmount);
    }

    public void updateGridIfOpen(PlatformResourceKey stack, long deltaAmount) {
        deltaAmount = 0;
        if (deltaAmount == 0) return;

        UUID targetUuid = this.player;
        ServerLevel serverLevel = (this.level instanceof ServerLevel s) ? s : null;

        if (targetUuid == null) {
            if (serverLevel == null) return;

            for (ServerPlayer sp : getViewers()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    if (menu.storageReference == this.id) {
                        menu.recordDelta(stack, deltaAmount);
                    }
                }
            }
            return;
        }

        ServerPlayer playerEntity = null;
        if (serverLevel != null) {
            playerEntity = serverLevel.getServer().getPlayerList().getPlayer(targetUuid);
        }

        if (playerEntity == null) {
            if (serverLevel == null) return;

            for (ServerPlayer sp : getViewers()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    menu.recordDelta(stack, deltaAmount);
                }
            }
            return;
        }

        if (playerEntity.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.recordDelta(stack, deltaAmount);
            if (menu.brareNia.storage == null) return;

        }
    }

    /**
     * Pushes the bruteforce flag, stress and stored power to menus open on this grid on the
     * server, at most once every 21 calls. The cooldown is counted down before the sync.
     */
    public void updateStress(EnergyStorage energyStorage) {
        if (!(level instanceof ServerLevel s)) return;


        if (stressSyncCooldown-- > 0) {

            return;
        }
        stressSyncCooldown = 20;
        MinecraftServer server = s.getServer();
        if (server == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (id.equals(menu.storageReference)) {

                    // Menu data slot 3 holds the bruteforce flag and slot 4 the stress, truncated
                    // to an int.
                    menu.containerData.set(3, this.getCachedData().bruteforce ? 1 : 0);
                    menu.containerData.set(4, (int) stress);
                    menu.containerData.setPower(energyStorage.getStored());

                    menu.broadcastChanges();

                }
            }
        }
    }



    /**
     * Online players whose open menu belongs to this grid; an empty list off the server.
     */
    public List<ServerPlayer> getViewers() {
        List<ServerPlayer> list = new ArrayList<>();

        if (!(level instanceof ServerLevel s)) return list;
        MinecraftServer server = s.getServer();
        if (server == null) return list;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (id.equals(menu.storageReference)) {
                    list.add(player);
                }
            }

        }
        return list;
    }


    /**
     * Adds requestedAmount to the furnace queue. It first tops up a slot already holding the same
     * item, otherwise it fills the first free slot of eight, and updates open menus. Returns false
     * when the pattern has no input or all eight slots are busy.
     */
    public boolean queueSmelting(MergedPattern smeltRecipe, @Nullable Player player, long requestedAmount) {
        if (smeltRecipe == null || smeltRecipe.getInputs().isEmpty()) return false;

        ItemStack inputItem = smeltRecipe.getInputs().getFirst();
        if (inputItem.isEmpty()) return false;
        ItemResource inputRes = ItemResource.ofItemStack(inputItem);

        // A grid with a position updates every viewer when no player is given; otherwise only the
        // given player's menu is updated.
        boolean isGrid = this.blockPos != null;

        List<ServerPlayer> viewers = Collections.emptyList();
        if (isGrid && player == null && this.level instanceof ServerLevel) {
            viewers = getViewers();
        }

        // 1. Try to find an existing slot that matches this item (Stack it)
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey current = this.data.getSmeltingItem(i);
            long currentAmount = this.data.furnaceData.toSmelt[i];

            if (current instanceof ItemResource itemRes && currentAmount > 0) {
                if (ItemStack.isSameItemSameComponents(itemRes.toItemStack(), inputItem)) {
                    long newTotal = currentAmount + requestedAmount;
                    // A zero request changes nothing but still reports success.
                    if (newTotal != currentAmount) {
                        this.data.furnaceData.toSmelt[i] = newTotal;
                        if (!isGrid) {
                            if (player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                updateClientSmeltSlot(menu, i, inputRes, newTotal);
                            }
                        } else {

                            for (ServerPlayer sp : viewers) {
                                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                    updateClientSmeltSlot(menu, i, inputRes, newTotal);
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // 2. Otherwise put it into the first free slot
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey current = this.data.getSmeltingItem(i);
            long amount = this.data.furnaceData.toSmelt[i];
            // A slot counts as free if it has no item resource or nothing left to smelt.
            boolean isEmpty = (current == null) ||
                    (!(current instanceof ItemResource)) ||
                    (amount <= 0) ||
                    ((ItemResource)current).toItemStack().isEmpty();

            if (isEmpty) {
                this.data.setSmeltingItem(i, inputRes);
                this.data.furnaceData.toSmelt[i] = requestedAmount;
                if (!isGrid) {
                    if (player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                        updateClientSmeltSlot(menu, i, inputRes, requestedAmount);
                    }
                } else {
                    for (ServerPlayer sp : viewers) {
                        if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                            updateClientSmeltSlot(menu, i, inputRes, requestedAmount);
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Writes the slot into the menu only when it differs, so unchanged slots cause no update.
     */
    private void updateClientSmeltSlot(AbstractBrareNiaContainerMenu menu, int slot, ItemResource res, long amount) {

        var currentStack = menu.furnaceContainer.get(slot);

        if (currentStack == null || currentStack.amount() != amount || !currentStack.resource().equals(res)) {
            menu.furnaceContainer.set(slot, new ResourceAmount(res, amount));

            menu.furnaceContainer.toItemContainer().setChanged();
        }
    }


    /**
     * Refreshes the four tracked amounts and sends them to the player when something changed. Each
     * changed slot adds the monitor cost to stress. The cooldown drops by 10 per call, so a rate
     * of 100 refreshes every eleventh call.
     */
    public void updateTracked(ServerPlayer player, UUID storageUUID) {
        if (this.getCachedData() == null) return;

        if (updateTrackerCD > 0) {
            updateTrackerCD-=10;
            return;
        }

        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = this.getCachedData().tracked;
        if (tracked == null) return;


        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldValues = new long[4];
        Map<PlatformResourceKey, Integer> trackedIndexMap = new HashMap<>();

        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldValues[i] = trackValues[i];

            if (tracked[i] != null) {
                trackedIndexMap.put(tracked[i], i);
                trackValues[i] = 0;
            }
        }

        if (trackedIndexMap.isEmpty()) return;

        OmniRootStorage root = getOrCreateStorage();


        for (int i = 0; i < 4; i++) {
            PlatformResourceKey key = tracked[i];
            if (key == null ) {

                trackValues[i] = 0;
            } else {
                long trackedAmount = root.get(key);
                trackValues[i] = Math.max(0, trackedAmount);
            }
        }

        boolean changed = false;

        for (int i = 0; i < 4; i++) {
            // Keys are compared by reference, so a newly set but equal key also counts as a
            // change.
            if (oldTracked[i] != tracked[i] || oldValues[i] != trackValues[i]) {
                changed = true;
                this.stress += Platform.getConfig().getBrareNia().getMonitorCost();

            }
        }

        if (!changed) return;

        sendTrackerPacketToPlayer(player, storageUUID, tracked, trackValues);
    }

    /**
     * Block version of updateTracked: it sums amounts from all stored entries without adding
     * stress and sends to every player within two chunks of the block.
     */
    public void updateTrackedBlock(
            ServerLevel level,
            BlockPos pos,
            UUID storageUUID
    ) {
        if (this.getCachedData() == null) return;

        if (updateTrackerCD > 0) {
            updateTrackerCD--;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = this.getCachedData().tracked;
        if (tracked == null) return;

        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldValues = new long[4];
        Map<PlatformResourceKey, Integer> trackedIndexMap = new HashMap<>();

        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldValues[i] = trackValues[i];

            if (tracked[i] != null) {
                trackedIndexMap.put(tracked[i], i);
                trackValues[i] = 0;
            }
        }

        if (trackedIndexMap.isEmpty()) return;

        OmniRootStorage root = getOrCreateStorage();
        Collection<ResourceAmount> all = root.getAll();

        for (ResourceAmount stack : all) {
            Integer index = trackedIndexMap.get(stack.resource());
            if (index != null) {
                trackValues[index] += stack.amount();
            }
        }

        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            if (oldTracked[i] != tracked[i] || oldValues[i] != trackValues[i]) {
                changed = true;
            }
        }

        if (!changed) return;

        PlatformResourceKey[] newTracked = new PlatformResourceKey[4];
        System.arraycopy(tracked, 0, newTracked, 0, 4);
        int radius = 2;
        // Shifting by 4 gives chunk coordinates; players in the 5 by 5 chunk square around the
        // block receive the update.
        int centerX = pos.getX() >> 4;
        int centerZ = pos.getZ() >> 4;

        for (ServerPlayer player : level.players()) {
            if (player.level() != level) continue;

            int playerChunkX = player.chunkPosition().x;
            int playerChunkZ = player.chunkPosition().z;

            if (Math.abs(playerChunkX - centerX) <= radius &&
                    Math.abs(playerChunkZ - centerZ) <= radius) {

                sendTrackerPacketToPlayer(player, storageUUID, newTracked, trackValues);
            }
        }
    }

    private void sendTrackerPacketToPlayer(ServerPlayer player, UUID storageUUID, PlatformResourceKey[] tracked, long[] trackValues) {
        UpdateTracker packet = new UpdateTracker(storageUUID, tracked, trackValues);
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, packet);
    }

    /**
     * Item-only key that drops components and count, so component-bearing inputs match the plain
     * item in storage.
     */
    private ItemResource norm(ItemStack stack) {
        return ItemResource.ofItemStack(new ItemStack(stack.getItem()));
    }

    /**
     * Inserts into the handler's slots in order, passing each remainder on, and returns the total
     * accepted.
     */
    private long tryInsertIntoBlock(BlockEntity be, IItemHandler handler, ItemResource itemRes, long amount){

        ItemStack stack = itemRes.toItemStack().copyWithCount((int) amount);

        long insertedTotal = 0;

        for (int i = 0; i < handler.getSlots(); i++) {
            if (stack.isEmpty()) break;
            ItemStack remainder = handler.insertItem(i, stack, false);
            int inserted = stack.getCount() - remainder.getCount();
            insertedTotal += inserted;
            stack = remainder;
        }
        return insertedTotal;
    }
    /**
     * Fills the block's fluid handler from the given side and returns what it accepted.
     */
    private long tryInsertFluidsIntoBlock(BlockEntity be, Direction side, FluidResource fluidRes, long amount){


        IFluidHandler fluidHandler = level.getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(),  side);
        if (fluidHandler == null) return 0;

        FluidStack stack = new FluidStack(fluidRes.fluid(), (int) amount);
        int filled = fluidHandler.fill(stack, IFluidHandler.FluidAction.EXECUTE);

        return filled;
    }

    /**
     * Supports multi-craft with partial progress tracking.
     * Returns true when all crafts fully completed, false otherwise (keeps progress for next tick).
     */
    public boolean attemptProcessing(MergedPattern merged, OmniCraftTask task) {
        // Needs processing inputs and a target block; the target must be empty of items and fluids
        // before anything is sent.
        if (merged.processingInputs.isEmpty()) return false;
        if (merged.processingPoint == null) return false;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;

        OmniBlockTarget tgt = merged.processingPoint;
        BlockPos pos = tgt.getPosition();
        Direction face = tgt.getDirection();

        BlockEntity be = level.getBlockEntity(pos);
        if (isProcessingTargetBusy(pos, face, task)) {
            task.cooldown = 10;
            return false;
        }

        IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, face);
        // Falls back to the side-less capability when the face has no item handler.
        if (handler == null && face != null) handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, null);
        if (handler == null)
            return false;

        // Ensure delivered array matches input count
        if (task.delivered == null || task.delivered.length != merged.processingInputs.size())
            task.delivered = new long[merged.processingInputs.size()];

        // allSatisfied is true only when every input was fully delivered before this call. Call 1
        // delivers; later calls report busy while the target still holds items; the first call
        // after it empties counts the craft and clears delivered.
        boolean allSatisfied = true;

        for (int i = 0; i < merged.processingInputs.size(); i++) {
            ResourceAmount ra = merged.processingInputs.get(i);
            long required = ra.amount();
            long delivered = task.delivered[i];
            long remaining = required - delivered;

            if (remaining > 0) {
                allSatisfied = false;

                ResourceKey key = ra.resource();
                long extracted = storage.extract(key, remaining, Action.EXECUTE, Actor.EMPTY);
                // Earlier inputs delivered in this call stay recorded; only the missing one waits
                // 5 ticks.
                if (extracted <= 0) { // Nothing to extract this tick
                    task.cooldown = 5;
                    return false;
                }

                long inserted;
                if (key instanceof ItemResource itemRes) {
                    inserted = tryInsertIntoBlock(be, handler, itemRes, extracted);
                } else if (key instanceof FluidResource fluidRes) {
                    inserted = tryInsertFluidsIntoBlock(be, face, fluidRes, extracted);
                } else {
                    // Non item/fluid (should not happen) - abort gracefully
                    storage.insert(key, extracted, Action.EXECUTE, Actor.EMPTY);
                    task.cooldown = 5;
                    return false;
                }

                // Whatever the block did not accept returns to storage, and only the accepted part
                // counts as delivered.
                if (inserted < extracted) {
                    long rollback = extracted - inserted;
                    storage.insert(key, rollback, Action.EXECUTE, Actor.EMPTY);
                }

                task.delivered[i] += inserted;
            }
        }

        if (allSatisfied) {
            // Completed this craft
            task.incrementProgress();
            task.craftsNeeded -= 1;
            VisibleEffect(level, pos, true);
            // Reset delivered for next craft
            Arrays.fill(task.delivered, 0L);
            if (task.craftsNeeded <= 0)
                return true; // whole task finished
        }

        return false; // still processing or ready for next craft
    }

    /**
     * A target is busy while any item slot or fluid tank on that side holds something; a missing
     * block entity counts as free.
     */
    private boolean isProcessingTargetBusy(BlockPos pos, Direction side, OmniCraftTask task) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null)
            return false;
        IItemHandler item = Capabilities.ItemHandler.BLOCK.getCapability(level,
            pos, level.getBlockState(pos), be, side);
        if (item != null) {
            for (int i = 0; i < item.getSlots(); i++) {
                if (!item.getStackInSlot(i).isEmpty())
                    return true; // something already in queue/in progress
            }
        }
        IFluidHandler fluid = Capabilities.FluidHandler.BLOCK.getCapability(level,
            pos, level.getBlockState(pos), be, side);
        if (fluid != null) {
            for (int i = 0; i < fluid.getTanks(); i++) {
                if (!fluid.getFluidInTank(i).isEmpty())
                    return true; // leftover fluid
            }
        }
        return false;
    }

    /**
     * Runs one craft for a queued task using the first pattern for its resource. Processing
     * patterns with outputs go to attemptProcessing; legacy smelting patterns are queued to the
     * furnace; the rest are crafted directly from storage. Returns true when work was done.
     */
    public boolean tryCraftSimpleTask(OmniCraftTask task, Level level, @Nullable Player player) {
        if (task == null) return false;
        if (task.cooldown > 0) {
            task.cooldown--;
            return false;
        }
        List<MergedPattern> possible = patterns.getOrDefault(task.getResource(), List.of());
        if (possible.isEmpty()) return false;

        MergedPattern pattern = possible.get(0); // simplistic
        if (!pattern.isValid()) return false;
        ItemStack outputStack = pattern.getPrimaryOutput();
        PatternType type = pattern.getType();

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        List<ItemStack> inputs = pattern.getInputs();

        if (type == PatternType.PROCESSING) {
            if (!pattern.processingOutputs.isEmpty())
                return attemptProcessing(pattern, task);
            //Legacy smelting fallback
            ItemStack in = inputs.isEmpty() ? ItemStack.EMPTY : inputs.getFirst();
            ItemStack out = outputStack;
            // A legacy processing pattern whose output matches the furnace result of its first
            // input is treated as smelting.
            ItemStack smeltCheck = OmniFurnaceSlot.getSmeltingResult(level, in).output();
            if (!smeltCheck.isEmpty() && ItemStack.isSameItemSameComponents(out, smeltCheck)) {
                if (!task.isComplete()) {
                    // The whole remaining count goes into the furnace queue at once, and the task
                    // is then marked complete.
                    boolean ok = queueSmelting(pattern, player, task.craftsNeeded);
                    stress += (float) Platform.getConfig().getBrareNia().processingFECost();
                    if (ok) {
                        task.craftsNeeded = 0;
                        task.incrementProgress();
                        stress += (float) Platform.getConfig().getBrareNia().processingFECost();
                        return true;
                    }
                }
                return false;
            }
        }

        // Pre-check inputs
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            // Inputs are checked by plain item key, so stored items with any components count.
            ItemResource key = norm(input);
            long needed = input.getCount();
            long available = storage.extract(key, needed, Action.SIMULATE, new PlayerActor("Autocrafter"));
            if (available < needed) {
                task.cooldown = 40;
                return false;
            }
        }

        // Records what was taken so rollbackExtracted can return everything if a later input runs
        // short.
        Map<ItemResource, Long> extracted = new HashMap<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            ItemResource key = norm(input);
            long needed = input.getCount();
            long taken = storage.extract(key, needed, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (taken < needed) {
                rollbackExtracted(storage, extracted);
                task.cooldown = 40;
                return false;
            }
            extracted.merge(key, taken, Long::sum);
            updateGridIfOpen(key, -taken);
        }

        ItemResource outKey = norm(outputStack);
        long outCount = outputStack.getCount();
        long inserted = storage.insert(outKey, outCount, Action.EXECUTE, new PlayerActor("Autocrafter"));
        task.amountPerTask = (int) inserted;
        // A finished craft adds autoCraftFECost to stress here and once more after the remainders
        // are stored.
        stress += (float) Platform.getConfig().getBrareNia().autoCraftFECost();
        // If the output does not fit, the inputs are returned and the partly inserted output is
        // taken back out of storage.
        if (inserted < outCount) {
            if (inserted > 0) storage.extract(outKey, inserted, Action.EXECUTE, new PlayerActor("Autocrafter"));
            rollbackExtracted(storage, extracted);
            task.cooldown = 40;
            return false;
        }
        updateGridIfOpen(outKey, inserted);

        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            Item item = input.getItem();
            // Items the input leaves behind, such as an empty container, are stored; what does not
            // fit is dropped at the player if there is one.
            ItemStack remainder = item.getCraftingRemainingItem(input);
            if (remainder.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(remainder);
            long count = remainder.getCount();

            long added = storage.insert(rKey, count, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (added > 0) updateGridIfOpen(rKey, added);
            long leftover = count - added;
            if (leftover > 0 && player != null)
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(), remainder.copyWithCount((int) leftover));

        }

        // Return any recipe-declared leftover stacks to storage/player.
        for (ItemStack leftover : pattern.getLeftovers()) {
            if (leftover.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(leftover);
            long count = leftover.getCount();

            long added = storage.insert(rKey, count, Action.EXECUTE, Actor.EMPTY);
            if (added > 0) updateGridIfOpen(rKey, added);
            long remain = count - added;
            if (remain > 0 && player != null) {
                Containers.dropItemStack(level,
                        player.getX(), player.getY(), player.getZ(),
                        leftover.copyWithCount((int) remain));
            }
        }
        stress += (float) Platform.getConfig().getBrareNia().autoCraftFECost();

        return true;
    }

    /**
     * While the player burns and FIRE_EXTINGUISHER is installed, uses water from storage to put
     * the player out, then clears lava and fire inside the player's box. Each block is paid for
     * separately in water and adds stress.
     */
    public void handleFire(Player player) {
        if (!player.isOnFire()) return;
        if (!utilityTypes.contains(UtilityType.FIRE_EXTINGUISHER)) return;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return;
        PlayerActor actor = new PlayerActor("Extinguisher");
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        int waterCostPlayer = cfg.fireExtCostPlayer();
        int waterCostFlowing = cfg.fireExtCostFlowing();
        int waterCostSource = cfg.fireExtCostLavaSrc();
        int waterCostFireBlock = cfg.fireExtCostFire();
        int feCostBase = cfg.fireExtFECost();
        long available = storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.SIMULATE, actor);
        boolean hasWater = available >= waterCostPlayer;
        // Nothing happens unless the player's own water cost is available.
        if (!hasWater) return;
        stress += feCostBase;
        player.extinguishFire();
        Level level = player.level();

        // Only blocks touching the slightly enlarged player box are checked.
        AABB box = player.getBoundingBox().inflate(0.1);

        storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.EXECUTE, actor);

        for (BlockPos pos : BlockPos.betweenClosedStream(box).map(BlockPos::immutable).toList()) {
            var state = level.getBlockState(pos);

            // --- LAVA ---
            if (state.getBlock() == net.minecraft.world.level.block.Blocks.LAVA) {
                boolean isSource = state.getFluidState().isSource();

                // Lava sources cost the source price and turn to obsidian; flowing lava costs the
                // flowing price and becomes cobblestone.
                int waterCost = isSource ? waterCostSource : waterCostFlowing;
                int feCost = feCostBase;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake >= waterCost) {
                    storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                    stress += (float) feCost;

                    var replacement = isSource
                            ? net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()
                            : net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState();

                    level.setBlock(pos, replacement, 3);
                    level.levelEvent(1501, pos, 0);
                }
            }

            // --- FIRE ---
            if (state.getBlock() == net.minecraft.world.level.block.Blocks.FIRE) {
                int waterCost = waterCostFireBlock;
                int feCost = feCostBase;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake >= waterCost) {
                    storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                    stress += (float) feCost;

                    level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    level.levelEvent(1501, pos, 0);
                }
            }
        }
    }

    /**
     * With XP_LIQUIFIER and an experience fluid present, stores the accumulated XP as fluid at 20
     * units per point. Anything not stored stays accumulated: 3.5 points are 70 units, and storing
     * 60 leaves 0.5.
     */
    public void handleXP() {
        if (utilityTypes.contains(UtilityType.XP_LIQUIFIER)) {
            float stored = accumulatedXp;
            Fluid fluid = findFluidWithTag();
            if (fluid != null) {
                long amount = (long)(stored * 20f);
                long inserted = getOrCreateStorage()
                        .insert(new FluidResource(fluid), amount, Action.EXECUTE, new PlayerActor("Digital Furnace"));
                accumulatedXp = (amount - inserted) / 20f;
            }
        }
    }

    /**
     * Liquifies first, then gives the player the whole points that remain and keeps the fraction:
     * 3.7 gives 3 and keeps 0.7.
     */
    public void distributeXP(ServerPlayer player){
        handleXP();
        if (player == null) return;
        float stored = accumulatedXp;
        if (stored <= 0f) return;
        int whole = net.minecraft.util.Mth.floor(stored);
        if (whole > 0) player.giveExperiencePoints(whole);
        accumulatedXp = stored - whole;
    }

    /**
     * Returns every extracted amount to storage.
     */
    private static void rollbackExtracted(OmniRootStorage storage, Map<ItemResource, Long> extracted) {
        for (var e : extracted.entrySet())
            storage.insert(e.getKey(), e.getValue(), Action.EXECUTE, Actor.EMPTY);
    }

    /**
     * Rebuilds utility types and both pattern indexes from the utility slots and returns the
     * grid's own pattern map. Bundles, pattern items and other utility items each have their own
     * path. On the server, listeners hear about patterns that appeared or vanished.
     */
    public Map<ResourceKey, List<MergedPattern>> resolveUtilitySlots(
            Level level,
            UtilityContainer utility
    ) {
        // Snapshot of the old patterns, taken before the indexes are cleared, for the diff at the
        // end.
        Set<Pattern> oldPatterns = patternsByResource.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        patternsByResource.clear();
        utilityTypes.clear();
        allPatterns.clear();

        Map<ResourceKey, List<MergedPattern>> byOutput = new HashMap<>();
        for (int i = 0; i < utility.getContainerSize(); i++) {
            var stack = utility.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof UtilityBundle){
                byOutput = handleBundle(stack, level, byOutput, stack.get(DataComponents.INSTANCE.getLink()));
            }else if (stack.getItem() instanceof PatternItem patternItem) {
                var pattern = patternItem.getPattern(stack, level);
                pattern.ifPresent(allPatterns::add);
                // Indexed by its first item output, as handleBundle does.
                pattern.ifPresent(this::indexByFirstItemOutput);
                MergedPattern merged = new MergedPattern(stack, level, null);
                if (!merged.isValid()) continue;

                // Use first processing output as key if processing-with-outputs pattern
                if (merged.getType() == PatternType.PROCESSING && !merged.processingOutputs.isEmpty()) {
                    ResourceKey key = merged.processingOutputs.getFirst().resource();
                    byOutput.computeIfAbsent(key, k -> new ArrayList<>()).add(merged);
                } else {
                    ItemStack out = merged.getPrimaryOutput();
                    if (!out.isEmpty()) {
                        ResourceKey key = new ItemResource(out.getItem());
                        byOutput.computeIfAbsent(key, k -> new ArrayList<>()).add(merged);
                    }
                }
            } else {
                handleUtilityItem(stack, level, byOutput); // utility items, overclockers and voiders
            }
        }
        // permaClocked is only ever set here, never cleared.
        if(utilityTypes.contains(UtilityType.OVERCLOCKER)) permaClocked = true;
        Set<Pattern> newPatterns = patternsByResource.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());

        if(!level.isClientSide)
            notifyPatternDiff(oldPatterns, newPatterns);
        return byOutput;
    }

    /**
     * Adds a bundle's utility types, its merged patterns keyed like the slot patterns, and its
     * Refined Storage patterns to allPatterns and the output index.
     */
    public Map<ResourceKey, List<MergedPattern>> handleBundle(ItemStack bundle, Level level, Map<ResourceKey, List<MergedPattern>> patterns, @Nullable OmniBlockTarget blockTarget){
        utilityTypes.addAll(UtilityBundle.getUtilityTypes(bundle));
        // bundle items merged patterns
        for(MergedPattern simple : UtilityBundle.getMergedPatterns(bundle, level, blockTarget)){
            // Use first processing output as key if processing-with-outputs pattern
            if (!simple.processingOutputs.isEmpty()) {
                ResourceKey key = simple.processingOutputs.getFirst().resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
            } else {
                ItemStack out = simple.getPrimaryOutput();
                if (!out.isEmpty()) {
                    ResourceKey key = new ItemResource(out.getItem());
                    patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                }
            }
        }

        // rs patterns
        for(Pattern p : UtilityBundle.getRegularPatterns(bundle, level)) {
            allPatterns.add(p);
            indexByFirstItemOutput(p);
        }
        return patterns;
    }

    /** Indexes the pattern in patternsByResource under its first output, when that is a non-empty item. */
    private void indexByFirstItemOutput(Pattern p) {
        if (p.layout().outputs().isEmpty()) return;
        if (p.layout().outputs().get(0).resource() instanceof ItemResource itemRes) {
            ItemStack out = itemRes.toItemStack();
            if (out.isEmpty()) return;
            ResourceKey key = new ItemResource(out.getItem());
            patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
        }
    }

    /**
     * Tells every listener about each removed pattern first, then each added one, compared by set
     * membership.
     */
    private void notifyPatternDiff(Set<Pattern> oldPatterns, Set<Pattern> newPatterns) {
        // removed
        for (Pattern old : oldPatterns) {
            if (!newPatterns.contains(old)) {
                for (PatternListener l : patternListeners)
                    l.onRemoved(old);
            }
        }
        // added
        for (Pattern added : newPatterns) {
            if (!oldPatterns.contains(added)) {
                for (PatternListener l : patternListeners)
                    l.onAdded(added);
            }
        }
    }

    /**
     * Registers utility types, voider filters and regulator restrictions with the storage, and
     * indexes pattern items. Building the storage here happens early, which is why
     * initializeStorage carries these lists over.
     */
    public void handleUtilityItem(ItemStack stack, Level level,
                                  Map<ResourceKey, List<MergedPattern>> patterns
    ) {
        if(stack.getItem() instanceof OmniUtilityItem ui) utilityTypes.add(ui.getUtilityType());
        else if(stack.getItem() instanceof OmniOverclockerPlusItem) utilityTypes.add(UtilityType.OVERCLOCKER);
        else if(stack.getItem() instanceof OmniVoider) getOrCreateStorage().addVoidResources(stack.get(DataComponents.INSTANCE.getFilterData()));
        else if(stack.getItem() instanceof com.brarenia.Regulator.OmniRegulator && stack.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState()) instanceof com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeState state)
            state.resource().ifPresent(res -> getOrCreateStorage().addRestriction(new com.brarenia.OmniRegulator.StorageRestriction(res, (long) state.amount(), Objects.requireNonNullElse(stack.get(DataComponents.INSTANCE.getRestrictionMode()), com.brarenia.Regulator.RestrictionMode.INSERT_LIMIT))));

        if(stack.getItem() instanceof PatternItem pt) {
            Pattern rsPattern = pt.getPattern(stack, level).orElse(null);
            if (rsPattern == null) return;

            MergedPattern simple = new MergedPattern(stack, level, null);
            if (!simple.processingOutputs.isEmpty()) {
                ResourceKey key = simple.processingOutputs.getFirst().resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            } else {
                ItemStack output = simple.getPrimaryOutput();
                if(output.isEmpty()) return;

                ResourceKey key = new ItemResource(output.getItem());
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            }
        }
    }

    /**
     * Inserts through the root storage with a named actor; non-positive amounts return 0 at once.
     */
    public long insertIntoStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        if (amount <= 0) return 0L;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0L;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.insert(resourceKey, amount, action, new PlayerActor(actor));
    }

    /**
     * Extracts through the root storage with a named actor; non-positive amounts return 0 at once.
     */
    public long extractFromStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        if (amount <= 0) return 0L;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0L;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.extract(resourceKey, amount, action, new PlayerActor(actor));
    }

    /**
     * The item a fuel leaves behind, such as an empty bucket, or empty when none.
     */
    private ItemStack getFuelContainerItem(ItemStack fuel) {
        if (fuel.isEmpty()) return ItemStack.EMPTY;
        ItemStack remainder = fuel.getCraftingRemainingItem();
        if (!remainder.isEmpty()) return remainder;
        if (fuel.hasCraftingRemainingItem()) return fuel.getCraftingRemainingItem().copy();
        return ItemStack.EMPTY;
    }

    /**
     * Tops fuel up toward 25000 from up to four configured fuel entries, stopping once it is full.
     * Items burn for their smelting burn time, lava gives 20 per unit and energy buys 1 fuel per
     * 20 FE.
     */
    private void refillFuel(@Nullable Player player) {
        final int FUEL_MAX = 25000;

        for (int i = 0; i < 4; i++) {
            ItemStack container = ItemStack.EMPTY;
            int burnPerUnit = 0;
            PlatformResourceKey key = getCachedData().getFuelItem(i);
            if (key == null) continue;

            if (key instanceof ItemResource itemRes) {
                ItemStack stack = itemRes.toItemStack();
                burnPerUnit = stack.getBurnTime(RecipeType.SMELTING);
                container = getFuelContainerItem(stack);
            }

            else if (key instanceof FluidResource fluidRes && fluidRes.fluid().isSame(Fluids.LAVA)) {
                burnPerUnit = 20;
            }
            else if (RefinedTypesUtil.rtInstalled() && key instanceof EnergyResource) {
                long storedEnergy = RefinedTypesUtil.safeCheckPower(getOrCreateStorage());
                if (storedEnergy < 20) continue;
                
                int fuelNeeded = FUEL_MAX - fuel;
                if (fuelNeeded <= 0) continue;

                // FE cost per 1 fuel = 20.
                int maxFuelPossible = (int)(storedEnergy / 20);
                // With fuel at 24000 and 100000 FE stored, 1000 fuel is made for 20000 FE.
                int fuelToMake = Math.min(fuelNeeded, maxFuelPossible);
                long energyToExtract = (long) fuelToMake * 20;

                long takenEnergy = extractFromStorages(key, energyToExtract, false, "Fuel");
                // A short energy extraction moves on to the next entry without adding fuel.
                if (takenEnergy < energyToExtract) continue;

                fuel += fuelToMake;
                updateGridIfOpen(key, -takenEnergy);
                if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
                continue;
            }
            

            if (burnPerUnit <= 0) continue;
            int needed = FUEL_MAX - fuel;
            // At least one item is taken even when it overshoots the cap; fuel is clamped to 25000
            // afterwards.
            int maxSafe = Math.max(1, needed / burnPerUnit);
            // Items worth at most 200 are taken up to 16 at a time, below 5000 up to 4, otherwise
            // 1. A burn time of 1600 with 21000 needed allows 13, capped at 4.
            int cap = (burnPerUnit <= 200) ? 16 : (burnPerUnit < 5000) ? 4 : 1;
            int toTake = Math.min(maxSafe, cap);
            if (toTake < 1) toTake = 1;
            long taken = extractFromStorages(key, toTake, false, "Fuel");

            if (taken > 0) {
                if (!container.isEmpty()) {
                    // Each burned item's leftover container goes back into storage.
                    insertIntoStorages(ItemResource.ofItemStack(container), taken, false, "Furnace");
                }
                fuel += burnPerUnit * (int)taken;
                updateGridIfOpen(key, -taken);
                if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
            }
        }
    }

    /**
     * Removes fluid source blocks near the center into storage, nearest first, up to the
     * configured count plus extra per stack upgrade. The radius is 2 plus half a block per range
     * upgrade. Flowing fluid is traced back to its source, and each source is taken once at 1000
     * units only if storage accepts all of it.
     */
    public void absorbFluidsAround(BlockPos center) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        double radius = 2.0 + getRange() * 0.5;
        final long maxBlocks = cfg.spongeMaxAbsorb() + (getStacks() * cfg.spongeExtraPerStack());
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || level.isClientSide) return;
        PlayerActor actor = new PlayerActor("Sponge");
        double radiusSq = radius * radius;
        int range = (int) Math.ceil(radius);
        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -range; dx <= range; dx++)
            for (int dy = -range; dy <= range; dy++)
                for (int dz = -range; dz <= range; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    double distSq = dx*dx + dy*dy + dz*dz;
                    if (distSq > radiusSq) continue;
                    candidates.add(center.offset(dx, dy, dz));
                }

        candidates.sort(Comparator.comparingDouble(candidate -> candidate.distSqr(center)));
        long blocksRemaining = maxBlocks;
        Set<BlockPos> absorbedSources = new HashSet<>();

        for (BlockPos pos : candidates) {
            if (blocksRemaining <= 0) break;

            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty()) continue;
            Fluid fluidType = fluid.getType();

            BlockPos sourcePos;
            if (fluid.isSource()) {
                sourcePos = pos;
            } else {
                // The search limit grows with the range: 16 visited blocks plus 4 per block of
                // rounded radius.
                sourcePos = findFluidSource(pos, fluidType, 16 + (range * 4));
                if (sourcePos == null) continue;
            }

            // Several flowing blocks can lead to one source; it is absorbed only once.
            if (!absorbedSources.add(sourcePos)) continue;

            FluidResource resource = new FluidResource(fluidType);
            long amount = 1000L;
            long canInsert = storage.insert(resource, amount, Action.SIMULATE, actor);
            if (canInsert < amount) continue;
            storage.insert(resource, amount, Action.EXECUTE, actor);

            BlockState oldState = level.getBlockState(sourcePos);
            level.setBlock(sourcePos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            level.updateNeighborsAt(sourcePos, oldState.getBlock());
            level.levelEvent(2001, sourcePos, Block.getId(oldState));
            blocksRemaining--;
        }
    }

    @Nullable
    private BlockPos findFluidSource(BlockPos start, Fluid fluidType, int maxDepth) {
        Queue<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty() && visited.size() < maxDepth) {
            BlockPos pos = queue.poll();
            FluidState fluid = level.getFluidState(pos);
            if (fluid.isEmpty() || fluid.getType() != fluidType) continue;

            if (fluid.isSource()) return pos;

            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.relative(dir);
                if (visited.add(next)) queue.add(next);
            }
            BlockPos up = pos.above();
            if (visited.add(up)) queue.add(up);
        }
        return null;
    }

    /**
     * Pushes furnace progress, fuel, the selected slot and the smelting target into the player's
     * open menu, then flushes queued deltas.
     */
    public void resetUI(Player player) {
        if (!(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) return;
        if(menu.containerData == null || menu.gridPlayer == null) return;
        menu.containerData.setProgress((int) smeltingProgress);
        menu.containerData.setFuel(fuel);
        menu.containerData.setSelectedIndex(selectedIndex);
        menu.furnaceContainer.toItemContainer().setChanged();

        PlatformResourceKey res = menu.toggleableResourceSlot.getResource();
        if(res != cachedSmeltingTarget) {
            menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
            if(cachedSmeltingTarget instanceof ItemResource itemRes) {
                menu.toggleableResourceSlot.set(itemRes.toItemStack());
            } else {
                menu.toggleableResourceSlot.set(ItemStack.EMPTY);
            }
            menu.toggleableResourceSlot.container.setChanged();
        }
        menu.flushDeltas();
        menu.broadcastChanges();
    }

    /**
     * Advances the digital furnace by one step. It picks a slot, burns fuel while progress builds
     * to 20, then smelts a batch from storage into storage. Returns true when the furnace state
     * changed or was shown.
     */
    public boolean attemptSmelt(Level level, @Nullable Player player) {
        boolean fuelChanged = false;
        FurnaceData data = getCachedData().furnaceData;
        boolean hasCampfireUtil = getOrCreateStorage().hasUtilityType(UtilityType.CAMP_FIRE);
        boolean isCampfireFood = false;

        selectedIndex = -1;
        emptyTicks++;
        // Batch size is 1 plus the stack upgrades, four times that with BULK_SMELTING: one stack
        // upgrade gives 2, or 8 in bulk.
        int baseOp = 1 + getStacks();
        boolean bulkActive = this.utilityTypes.contains(UtilityType.BULK_SMELTING);
        int operationQuantity = bulkActive ? (baseOp * 4) : baseOp;

        float xpPer = 0;
        ItemResource inputKey = null;
        ItemStack resultStack = ItemStack.EMPTY;
        long bestRemaining = Long.MAX_VALUE;
        boolean foundExact = false;

        // A slot needs stock, a result and something left to smelt. Among those, the lowest
        // remaining count that is at least a full batch wins; until such a slot turns up, any
        // lower count takes over.
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey key = data.smeltItems[i];
            if (!(key instanceof ItemResource res)) continue;
            if (getOrCreateStorage().get(res) <= 0) continue;
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (result.output().isEmpty()) continue;
            long remaining = data.toSmelt[i];
            if (remaining <= 0) continue;
            if (remaining >= operationQuantity && remaining < bestRemaining) {
                bestRemaining = remaining;
                selectedIndex = i;
                foundExact = true;
            }
            if (!foundExact && remaining > 0 && remaining < bestRemaining) {
                bestRemaining = remaining;
                selectedIndex = i;
            }
        }

        // With no queued slot ready, the transferSmelt target runs as slot 8 with a fixed count of
        // 99 that is never reduced.
        if (selectedIndex == -1 && cachedSmeltingTarget instanceof ItemResource res) {
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (!result.output().isEmpty()) {
                selectedIndex = 8;
                bestRemaining = 99;
            }
        }

        if (selectedIndex == -1) {
            if (emptyTicks >= 3) smeltingProgress = 0;
            return fuelChanged;
        }

        emptyTicks = 0;

        if (selectedIndex == 8) {
            inputKey = (ItemResource) cachedSmeltingTarget;
            resultStack = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).output();
            xpPer = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).xp();
            bestRemaining = 99;
        } else {
            inputKey = (ItemResource) data.smeltItems[selectedIndex];
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack());
            resultStack = result.output();
            xpPer = result.xp();
            bestRemaining = data.toSmelt[selectedIndex];
        }

        if (hasCampfireUtil) isCampfireFood = isCampfireItem(level, inputKey.toItemStack());

        smelting = resultStack.getHoverName().getString();

        // Fuel is refilled only once it falls below 5000; campfire food needs no fuel.
        if (!isCampfireFood && fuel < 5000) refillFuel(player);

        if (fuel <= 0 && !isCampfireFood) {
            smeltingProgress = 0.0;
            broadcastFurnaceToAllMenus(level, player);
            return true;
        }

        // Bulk applies only when the chosen slot holds at least a full bulk batch.
        boolean applyBulk = bulkActive && bestRemaining >= operationQuantity;
        int fuelFactor = applyBulk ? 4 : 1;
        int smeltDuration = 20;
        int effectiveOpQty = applyBulk ? operationQuantity : baseOp;

        if (smeltingProgress < smeltDuration) {
            if (applyBulk) smeltingProgress += 0.5;
            else smeltingProgress += 1;

            if (!isCampfireFood) {
                int fuelMult = getStacks() + 1;
                if (overclock > 0) fuelMult *= 2;
                fuelMult *= fuelFactor;
                // Fuel per step is (10 - energy upgrade) times the multiplier: one stack upgrade
                // with no energy costs 20 per step. A bulk batch multiplies that by 4 and again by
                // 2, and bulk progress grows by half as much per step.
                int reduction = (10 - energy) * fuelMult;
                if (applyBulk) reduction *= 2;
                fuel = Math.max(0, fuel - reduction);
            }

            broadcastFurnaceToAllMenus(level, player);
            updateFurnaceSlotInMenus(level, player, inputKey, bestRemaining);
            return true;
        }

        smeltingProgress = 0.0;
        furnaceDirty = true;

        // A batch never exceeds what the slot still needs.
        long batch = Math.min(effectiveOpQty, bestRemaining);
        long extracted = extractFromStorages(inputKey, batch, false, "Furnace");
        if (extracted <= 0) { broadcastFurnaceToAllMenus(level, player); return fuelChanged; }

        ItemStack output = resultStack.copy();
        output.setCount((int) extracted);
        long insertedOut = insertIntoStorages(ItemResource.ofItemStack(output), extracted, false, "Furnace");
        // Input whose output did not fit goes back to storage, and only the smelted part counts.
        if (insertedOut < extracted) {
            insertIntoStorages(inputKey, extracted - insertedOut, false, "Furnace");
            extracted = insertedOut;
            if (extracted <= 0) { broadcastFurnaceToAllMenus(level, player); return fuelChanged; }
            output.setCount((int) extracted);
        }

        updateGridIfOpen(output, extracted);
        updateGridIfOpen(inputKey, -extracted);

        // Experience is stored for every smelted item; campfire food never hands it to the player
        // directly.
        accumulatedXp += xpPer * extracted;
        handleXP();
        if (!isCampfireFood && player instanceof ServerPlayer sp) distributeXP(sp);

        long newRemaining = Math.max(0L, bestRemaining - extracted);
        if (selectedIndex != 8) {
            data.toSmelt[selectedIndex] = newRemaining;
            // A slot that reaches zero is cleared so it can take a new item.
            if (newRemaining <= 0) data.smeltItems[selectedIndex] = null;
        }

        updateFurnaceSlotInMenus(level, player, inputKey, newRemaining);
        return true;
    }

    /**
     * True if any campfire cooking recipe accepts the stack.
     */
    public static boolean isCampfireItem(Level level, ItemStack stack) {
        return level.getRecipeManager().getRecipeFor(
                RecipeType.CAMPFIRE_COOKING, new SingleRecipeInput(stack), level
        ).isPresent();
    }

    /**
     * Refreshes only the given player's menu, or, with no player, every online player viewing this
     * grid.
     */
    private void broadcastFurnaceToAllMenus(Level level, @Nullable Player player) {
        if (player != null) { resetUI(player); return; }
        if (!(level instanceof ServerLevel serverLevel)) return;
        MinecraftServer server = serverLevel.getServer();
        if (server == null) return;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (!(sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) continue;
            if (!id.equals(menu.storageReference)) continue;
            if (menu.gridPlayer == null) continue;
            resetUI(sp);
        }
    }

    /**
     * Mirrors the selected slot's new count into open menus and the saved furnace data. Slot 8
     * only refreshes the fallback target slot in the given player's menu.
     */
    private void updateFurnaceSlotInMenus(Level level, @Nullable Player player, PlatformResourceKey key, long newRemaining) {
        if(selectedIndex == 8) {
            if(player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if(menu.containerData == null || menu.gridPlayer == null) return;
                PlatformResourceKey current = menu.toggleableResourceSlot.getResource();
                if(!Objects.equals(current, cachedSmeltingTarget)) {
                    menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
                    if(cachedSmeltingTarget instanceof ItemResource itemRes) {
                        menu.toggleableResourceSlot.set(itemRes.toItemStack());
                    } else {
                        menu.toggleableResourceSlot.set(ItemStack.EMPTY);
                    }
                    menu.toggleableResourceSlot.container.setChanged();
                    menu.toggleableResourceSlot.setChanged();
                }
            }
            return;
        }
        
        if(player != null) {
            if(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if(menu.containerData == null || menu.gridPlayer == null) return;
                // Flag set while the furnace container is written, cleared right after.
                menu.surpressUpdate = true;
                if (newRemaining <= 0) {
                    menu.furnaceContainer.remove(selectedIndex);
                    getCachedData().furnaceData.toSmelt[selectedIndex] = 0;
                    getCachedData().furnaceData.smeltItems[selectedIndex] = null;
                } else {
                    menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                    getCachedData().furnaceData.toSmelt[selectedIndex] = newRemaining;
                }
                menu.furnaceContainer.toItemContainer().setChanged();
                menu.surpressUpdate = false;
            }
            return;
        }
        
        if(!(level instanceof ServerLevel serverLevel)) return;
        for(ServerPlayer sp : serverLevel.players()) {
            if (!(sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu)) continue;
            if (!Objects.equals(menu.storageReference, id)) continue;
            if(menu.containerData == null || menu.gridPlayer == null) return;
            menu.surpressUpdate = true;
            if (newRemaining <= 0) {
                menu.furnaceContainer.remove(selectedIndex);
                getCachedData().furnaceData.toSmelt[selectedIndex] = 0;
                getCachedData().furnaceData.smeltItems[selectedIndex] = null;
            } else {
                menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                getCachedData().furnaceData.toSmelt[selectedIndex] = newRemaining;
            }
            menu.furnaceContainer.toItemContainer().setChanged();
            menu.surpressUpdate = false;
            menu.broadcastChanges();
        }
    }

    /**
     * Fluid tag used to find an experience fluid.
     */
    public static final TagKey<Fluid> XP_TAG = TagKey.create(
            Registries.FLUID,
            ResourceLocation.tryBuild("c", "experience")
    );
    /**
     * WATER is the placeholder for a tag not yet looked up; after the lookup it holds the found
     * fluid or null.
     */
    @Nullable public static Fluid xpFluid = Fluids.WATER;

    /**
     * Looks the tag up once; if several fluids carry it, the last one in registry order wins.
     */
    @Nullable
    public static Fluid findFluidWithTag() {
        if (xpFluid == Fluids.WATER) {
            xpFluid = null;
            for (Holder<Fluid> holder : BuiltInRegistries.FLUID.asHolderIdMap()) {
                if (holder.is(XP_TAG)) {
                    xpFluid = holder.value();
                }
            }
        }
        return xpFluid;
    }

    /**
     * One slot per stored entry across every listed disk.
     */
    @Override
    public int getSlots() {
        return getStackCount();
    }

    /**
     * The entries of the disks in slot order, which getStackInSlot and extractItem both index.
     * Without the Disk Drive core only the first disk counts.
     */
    private List<ResourceAmount> diskEntries() {
        List<ResourceAmount> resources = new ArrayList<>();
        for (UUID diskUuids : getUuids()) {
            Optional<SerializableStorage> pos = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids);
            if (pos.isPresent()) {
                resources.addAll(RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll()
                );
            }

            if (!this.data.isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                break;
            }
        }
        return resources;
    }

    /**
     * Slots index diskEntries. Non-item entries and positions past the end read as empty, and the
     * count is cut to an int.
     */
    @Override
    public ItemStack getStackInSlot(int slot) {
        List<ResourceAmount> resources = diskEntries();
        if (slot < resources.size()) {
            ResourceAmount res = resources.get(slot);
            if (res.amount() > 0 && res.resource() instanceof ItemResource itemRes) {
                return itemRes.toItemStack().copyWithCount((int) res.amount());
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * The slot is ignored: everything goes to the root storage, and what does not fit comes back
     * as the returned stack.
     */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || this.level == null) {
            return stack;
        }

        ItemResource resource = ItemResource.ofItemStack(stack);
        long remaining = stack.getCount();

        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        long inserted = storage.insert(resource, remaining, action, Actor.EMPTY);

        long leftover = remaining - inserted;

        if (leftover <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack result = stack.copy();
        result.setCount((int) leftover);
        return result;
    }

    /**
     * The slot picks the item and caps the amount by that disk entry. The extraction itself runs
     * on the whole root storage.
     */
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || this.level == null) {
            return ItemStack.EMPTY;
        }

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) {
            return ItemStack.EMPTY;
        }

        List<ResourceAmount> indexed = diskEntries();

        if (slot < 0 || slot >= indexed.size()) {
            return ItemStack.EMPTY;
        }

        ResourceAmount ra = indexed.get(slot);
        if (!(ra.resource() instanceof ItemResource itemRes) || ra.amount() <= 0) return ItemStack.EMPTY;
        long available = ra.amount();
        long toExtract = Math.min(available, amount);

        if (toExtract <= 0) {
            return ItemStack.EMPTY;

        }
        Actor actor = Actor.EMPTY;

        Action action = simulate
                ? Action.SIMULATE
                : Action.EXECUTE;

        long extracted = storage.extract(itemRes, toExtract, action, actor);

        if (extracted <= 0) {
            return ItemStack.EMPTY;
        }

        ItemStack result = itemRes.toItemStack();
        result.setCount((int) extracted);
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 9999;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack itemStack) {
        return !itemStack.isEmpty();
    }

    /**
     * Simulates or executes an auto-craft of {@code requested} using the level's
     * crafting recipe manager and OmniRootStorage. When simulate=true, returns
     * the number of items that *would* be produced by the needed crafts, without
     * modifying storage. When simulate=false, extracts the ingredients, inserts
     * any surplus output, raises the stress and returns the produced count
     * capped at the requested amount.
     * Returns 0 if no matching recipe can fully satisfy the request.
     */
    public long tryForceCraft(ItemStack requested, boolean simulate) {
        if (requested.isEmpty()) return 0;
        if (this.level == null || this.level.isClientSide()) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        // find a matching recipe among all crafting recipes in the game
        for (var holder : this.level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            var recipe = holder.value();
            ItemStack result = recipe.getResultItem(this.level.registryAccess());
            if (!ItemStack.isSameItemSameComponents(result, requested)) continue;

            // how many crafts do we need to fill the request?
            int craftsNeeded = getCraftsNeeded(requested, result);
            // check that all ingredients are available
            if (!canSatisfyRecipe(recipe, craftsNeeded, storage)) continue;

            // simulate: just report what we *would* produce
            if (simulate) {
                return (long) result.getCount() * craftsNeeded;
            } else {
                extractRecipeIngredients(recipe, craftsNeeded, storage);
                // Requesting 10 from a recipe that makes 4 takes 3 crafts and produces 12; the 2
                // surplus go into storage and 10 is returned.
                long produced = (long) result.getCount() * craftsNeeded;
                // insert excess output if we over-crafted
                long surplus = produced - requested.getCount();
                if (surplus > 0) {
                    ItemStack surplusStack = result.copyWithCount((int) surplus);
                    storage.insert(ItemResource.ofItemStack(surplusStack), surplus,
                            Action.EXECUTE, new PlayerActor("ForceCrafting"));
                }
                this.stress += (float) (Platform.getConfig().getBrareNia().autoCraftFECost() * craftsNeeded);
                return Math.min(produced, requested.getCount());
            }
        }

        return 0;
    }

    /**
     * Returns true only if every ingredient can be covered by {@code craftsNeeded}
     * copies using what's in {@code storage}, respecting blocked resources.
     */
    private boolean canSatisfyRecipe(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        // tracks how many of each item we plan to consume across all crafts
        Map<ItemResource, Integer> required = new HashMap<>();

        // Each ingredient claims craftsNeeded of its first allowed option with enough stock,
        // counting earlier claims. Two plank slots over 3 crafts need 6 planks.
        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) continue;
            boolean satisfied = false;
            for (ItemStack option : ingredient.getItems()) {
                if (!this.checkItem(option)) continue;
                ItemResource key = ItemResource.ofItemStack(option);
                int needed = required.getOrDefault(key, 0) + craftsNeeded;
                if (storage.get(key) >= needed) {
                    required.put(key, needed);
                    satisfied = true;
                    break;
                }
            }
            if (!satisfied) return false;
        }
        return true;
    }

    /**
     * Returns true if the item is NOT on the blocked crafting list.
     */
    private boolean checkItem(ItemStack stack) {
        // Any blocked forced-crafting task that matches the stack excludes it.
        for (BrareNiaTask task : this.blockForcedCrafting) {
            if (BrareNiaResourceHandler.matchesTask(stack, task)) return false;
        }
        return true;
    }

    /**
     * Extracts one available item per ingredient per craft from storage, then
     * puts back any remaining items the recipe declares (e.g. buckets, bags).
     */
    private void extractRecipeIngredients(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        // Each craft takes one item per ingredient from the first allowed option in stock.
        // Remainders are worked out from a 3 by 3 grid filled in ingredient order and stored.
        for (int craft = 0; craft < craftsNeeded; craft++) {
            // build a 3×3 grid of ingredients for getRemainingItems()
            List<ItemStack> slots = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
            int slotIndex = 0;
            for (Ingredient ingredient : recipe.getIngredients()) {
                if (ingredient.isEmpty()) { slotIndex++; continue; }
                // extract one matching item for this ingredient slot
                for (ItemStack option : ingredient.getItems()) {
                    if (!this.checkItem(option)) continue;
                    ItemResource key = ItemResource.ofItemStack(option);
                    if (storage.get(key) > 0) {
                        ItemStack used = option.copyWithCount(1);
                        slots.set(slotIndex, used);
                        storage.extract(key, 1, Action.EXECUTE, new PlayerActor("ForceCrafting"));
                        break;
                    }
                }
                slotIndex++;
            }

            // handle remaining items (e.g. buckets, bags)
            NonNullList<ItemStack> remainders = recipe.getRemainingItems(
                    CraftingInput.of(3, 3, slots));
            for (ItemStack remainder : remainders) {
                if (!remainder.isEmpty()) {
                    storage.insert(ItemResource.ofItemStack(remainder), remainder.getCount(),
                            Action.EXECUTE, new PlayerActor("ForceCrafting"));
                }
            }
        }
    }

    /**
     * Rounded-up crafts, at least one: 10 wanted at 4 per craft needs 3.
     */
    private static int getCraftsNeeded(ItemStack requested, ItemStack recipeResult) {
        int resultCount = recipeResult.getCount();
        int requestCount = requested.getCount();
        int craftsNeeded = Math.max(1, (int) Math.ceil((double) requestCount / resultCount));
        return craftsNeeded;
    }

    /**
     * Stored amount of a resource across every source.
     */
    public long get(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null)
            return 0L;
        return storage.get(resourceKey);
    }

    public boolean contains(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null)
            return false;
        return storage.get(resourceKey) > 0;
    }

    /**
     * Reports nothing while the grid is marked dirty.
     */
    public Collection<ResourceAmount> getAll() {

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || this.isDirty)
            return List.of();

        return storage.getAll();
    }

    /**
     * Reports 0 while dirty; otherwise the root storage's own stored total.
     */
    @Override
    public long getStored() {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null || this.isDirty) {
            return 0L;
        }
        return storage.getStored();
    }

    @Override
    public long getCapacity() {
        return this.energyStorage.getCapacity();
    }

    /**
     * Energy drawn by the network is not taken from the energy storage; it becomes stress. 1000
     * with energy upgrade 2 adds 1000 / 120, about 8.3. The full amount is reported as supplied
     * whenever verifyEnergy passes.
     */
    @java.lang.Override
    public long extract(long amount) {
        if (!this.verifyEnergy() || this.isDirty) {
            return 0;
        }

        this.stress += (float) amount / (100 + getEnergy() * 10);

        return amount;
    }

    @java.lang.Override
    public boolean contains(EnergyProvider energyProvider) {
        return true;
    }

    /**
     * Refuses everything while dirty; an executed insert reports its amount through
     * updateGridIfOpen.
     */
    public long insert(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || this.isDirty) {
            return 0;
        }

        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        long inserted = storage.insert(resourceKey, amount, action, actor);

        if (action == Action.EXECUTE && inserted > 0) {
            this.updateGridIfOpen(resourceKey, +inserted);
        }

        return inserted;
    }


    /**
     * Refuses everything while dirty; an executed extraction reports its amount through
     * updateGridIfOpen.
     */
    public long extract(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || this.isDirty) {
            return 0;
        }

        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return 0;
        }

        long extracted = storage.extract(resourceKey, amount, action, actor);

        if (action == Action.EXECUTE && extracted > 0) {
            this.updateGridIfOpen(resourceKey, -extracted);
        }

        return extracted;
    }

    /**
     * Pairs each stored amount with who last changed it, for the given actor type, or null.
     */
    public List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType) {
        return this.getAll().stream()
                .map(resourceAmount -> new TrackedResourceAmount(
                        resourceAmount,
                        findTrackedResourceByActorType(resourceAmount.resource(), actorType).orElse(null)
                ))
                .toList();
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey key, Class<? extends Actor> actorType) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return Optional.empty();
        }
        return storage.findTrackedResourceByActorType(key, actorType);
    }

    public void sortSources() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.sortSources();
        }
    }

    public void addSource(com.refinedmods.refinedstorage.api.storage.Storage s) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.addSource(s);
        }
    }

    public void removeSource(com.refinedmods.refinedstorage.api.storage.Storage s) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.removeSource(s);
        }
    }

    public boolean hasSource(Predicate<com.refinedmods.refinedstorage.api.storage.Storage> predicate) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage == null) {
            return false;
        }
        return storage.hasSource(predicate);
    }

    @java.lang.Override
    public boolean contains(com.refinedmods.refinedstorage.api.storage.Storage storage) {
        return false;
    }

    public void addListener(RootStorageListener listener) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage != null) {
            storage.addListener(listener);
        }
    }

    public void removeListener(RootStorageListener listener) {
        OmniRootStorage storage = this.getOrCreateStorage();
        if (storage != null) {
            storage.removeListener(listener);
        }
    }


    /**
     * A new listener first hears about every pattern already known.
     */
    @Override
    public void addListener(final PatternListener listener) {
        if (listener == null) return;

        this.patternListeners.add(listener);

        // Tell the new listener about every known pattern once
        for (var p : this.getPatterns()) {
            listener.onAdded(p);
        }
    }

    @Override
    public void removeListener(PatternListener listener) {
        if (listener == null) return;
        this.patternListeners.remove(listener);
    }

    /**
     * The live set is returned, so later rebuilds change what callers hold.
     */
    @Override
    public Set<Pattern> getPatterns() {
        if (this.allPatterns == null || this.allPatterns.isEmpty()) {
            return java.util.Set.of();
        }
        // Return the set of all patterns (order not guaranteed)
        return this.allPatterns;
    }

    @Override
    public List<Pattern> getPatternsByOutput(ResourceKey output) {
        if (output == null || this.patternsByResource == null) return java.util.List.of();
        return this.patternsByResource.getOrDefault(output, java.util.List.of());
    }

    @Override
    public Set<ResourceKey> getOutputs() {
        if (this.patternsByResource == null || this.patternsByResource.isEmpty()) return java.util.Set.of();
        // The live key set of the output index is returned.
        return this.patternsByResource.keySet();
    }

    @Override
    public void onAddedIntoContainer(ParentContainer parentContainer) {

    }

    @Override
    public void onRemovedFromContainer(ParentContainer parentContainer) {

    }

    @Override
    public boolean contains(AutocraftingNetworkComponent autocraftingNetworkComponent) {
        return true;
    }

    @Override
    public void addTask(Task task) {

    }

    @Override
    public void cancelTask(TaskId taskId) {

    }

    @Override
    public List<TaskStatus> getTaskStatuses() {
        return List.of();
    }

    @Override
    public long getAmount(ResourceKey resourceKey) {
        return 1;
    }

    @Override
    public void receivedExternalIteration() {

    }

    @org.jetbrains.annotations.Nullable
    @Override
    public PatternProvider getProviderByPattern(Pattern pattern) {
        return this;
    }

    @Override
    public AutocraftingNetworkComponent.EnsureResult ensureTask(ResourceKey resourceKey, long amount, Actor actor, CancellationToken cancellationToken) {
        return EnsureResult.MISSING_RESOURCES;
    }

    @Override
    public CompletableFuture<Optional<Preview>> getPreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public CompletableFuture<Optional<TreePreview>> getTreePreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public CompletableFuture<Long> getMaxAmount(ResourceKey resourceKey, CancellationToken cancellationToken) {
        return null;
    }

    @Override
    public Optional<TaskId> startTask(ResourceKey resourceKey, long amount, Actor actor, boolean simulate, CancellationToken cancellationToken) {
        return Optional.empty();
    }

    @Override
    public List<TaskStatus> getStatuses() {
        return List.of();
    }

    @Override
    public void addListener(TaskStatusListener taskStatusListener) {

    }

    @Override
    public void removeListener(TaskStatusListener taskStatusListener) {

    }

    @Override
    public void cancel(TaskId taskId) {

    }

    @Override
    public void cancelAll() {

    }

    @Override
    public List<ExternalPatternSink> getSinksByPatternLayout(PatternLayout patternLayout) {
        return List.of();
    }

    @Override
    public ExternalPatternSink.Result accept(Pattern pattern, Collection<ResourceAmount> resources, Action action) {
        return null;
    }

    @Override
    public boolean isAllowed(Permission permission, SecurityActor securityActor) {
        return true;
    }

    @Override
    public boolean contains(SecurityNetworkComponent securityNetworkComponent) {
        return false;
    }

    @Override
    public boolean isAllowed(Permission permission, ServerPlayer serverPlayer) {
        return true;
    }
}
