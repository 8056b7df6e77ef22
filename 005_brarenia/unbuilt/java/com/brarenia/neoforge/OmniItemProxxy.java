package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniCompositePositionedExternalStorage;
import com.brarenia.Utils.OmniEnergyImporterTransferStrategyFactory;
import com.brarenia.Utils.OmniExporterStrategy;
import com.brarenia.Utils.OmniProxyDisk;
import com.brarenia.Utils.OmniSelfNetwork;
import com.brarenia.Utils.OmniTaskFilter;
import com.brarenia.Utils.OmniUpgradeState;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.CompositeImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageProvider;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.StorageContainerItem;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.ultramega.refinedtypes.importer.EnergyImporterTransferStrategyFactory;
import com.ultramega.refinedtypes.type.energy.EnergyResource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.brarenia.Utils.OmniProxxyStorage;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.function.Function;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;
import com.brarenia.Utils.RangedInvHandler;
import net.minecraft.ChatFormatting;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import java.util.function.Predicate;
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
import com.brarenia.OmniRegulator.StorageRestriction;
import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.UtilityBundle;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeState;
import java.util.Collections;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.energy.IEnergyStorage;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.SmeltResult;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternListener;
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
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.item.crafting.CraftingInput;

/**
 * Each instance belongs to one grid identified by uuid and to one Level captured at construction,
 * so the same object can stand in as item handler, storage, autocrafting, pattern, energy and
 * security component for that grid.
 */
public class OmniItemProxxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent,
        PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);

    /**
     * Amount moved per player push, pull, compress and search step. The constructor raises it to
     * 64 × 4^(stacks - 1), so stack levels 1, 2 and 3 give 64, 256 and 1024, while level 0 keeps
     * 1.
     */
    private int processQuantity = 1;
    /**
     * While true, doTasks returns at once and getAll, getStored, insert, extract and extract(long)
     * report empty or zero; getCachedData clears it on every read.
     */
    private boolean isDirty = false;
    /**
     * Point that tasks measure from: the remote range check, the search, collect, sponge and XP
     * orb areas all centre here. The constructor copies the block position in, and attemptProcess
     * pushes it into proxy storage sources.
     */
    @Nullable
    public BlockPos taskCenterPosition;
    /**
     * Facing of the block. A non-null value is what makes the constructor treat the grid as block
     * form, and it is the reference for every relative direction of a command.
     */
    @Nullable
    public Direction beDirection;
    /**
     * Position where getBlockEntity and resetResourceHandlers look up the block entity;
     * queueSmelting treats any non-null value as a block grid when choosing which menus to update.
     */
    @Nullable
    public BlockPos blockPos;
    /**
     * Display name of the grid, null until set from outside.
     */
    @Nullable
    public Component name = null;

    /**
     * Storage repository ids read from disk slots 0 to 7; initializeStorage and the IItemHandler
     * view resolve each id through the repository.
     */
    private List<UUID> uuids = new ArrayList<>();
    /**
     * Ids of other grids referenced by proxy disks. The grid's own uuid is excluded so it never
     * becomes a source of itself, and each remaining id becomes an OmniProxxyStorage in
     * initializeStorage.
     */
    private List<UUID> linkedOmniGrids = new ArrayList<>();

    /**
     * Set by the constructor from beDirection. Player and open tasks are skipped in block form,
     * and directional tasks are bound to the block's sides.
     */
    public boolean isBlockForm = false;

    /**
     * Countdown used by attemptProcess; it is reset to 10 - 2 × speed when a process slot is
     * granted and decremented by one on each refused call.
     */
    private float craftCooldown = 0f;

    /**
     * Range upgrade level, read from upgrades[2]; it feeds getRemoteRange, the search and collect
     * radius in runSingleTask and the sponge radius.
     */
    private int range = 0;

    /**
     * Round-robin cursor into cachedTasks that survives between doTasks calls, so each call
     * resumes after the last task it visited.
     */
    public int taskIndex = 0;
    public int taskTimer = 0;
    /**
     * Set to true by setDirty and again after each completed smelting cycle in attemptSmelt.
     */
    public boolean furnaceDirty = false;
    public String smelting = "";
    public int healCD = 0;
    /**
     * Remaining overclocked calls. attemptProcess counts it down by one; while it is above zero
     * cooldowns shorten, task budgets grow, furnace fuel burns twice as fast and stress decay
     * drains twice the energy.
     */
    public int overclock = 0;
    /**
     * Summed storage amounts for the up to four tracked resources of the cached command data,
     * compared with the previous values to decide whether a tracker packet is sent.
     */
    public long[] trackValues = new long[4];
    /**
     * Cooldown between tracker refreshes: updateTracked subtracts 10 per call and
     * updateTrackedBlock subtracts 1, and both refill it from the configured monitor update rate.
     */
    public int updateTrackerCD = 0;
    /**
     * Utility features enabled by the pattern-slot items. resolveUtilitySlots refills it, and
     * initializeStorage replaces it with the root storage's own list, after which both names refer
     * to one list object.
     */
    public List<UtilityType> utilityTypes = new ArrayList<>();
    public boolean dirtyResourceSlots = false;
    /**
     * XP points earned by smelting and not yet handed out or liquified; fractions carry over
     * between smelts.
     */
    public float accumulatedXp = 0.0F;
    public boolean dirtyUI = false;
    /**
     * Steps of progress toward the 20-step smelt in attemptSmelt; restored from the command data's
     * burn time at construction.
     */
    public double smeltingProgress = 0.0;
    /**
     * Furnace fuel points, topped up by refillFuel to at most 25000 and spent by attemptSmelt on
     * each progress step.
     */
    public int fuel = 0;

    /**
     * Returns the live list, so changes made through it change what the next storage rebuild and
     * the IItemHandler view read.
     */
    public List<UUID> getUuids() {
        return uuids;
    }

    public void setUuids(List<UUID> uuids) {
        this.uuids = uuids;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getProcessQuantity() {
        return processQuantity;
    }

    private int speed = 0;

    public int getRange(){
        return range;
    }

    /**
     * Range in blocks for block targets: (range, plus 2 with the remote booster) × 6. Range 1
     * gives 6 without the booster and 18 with it; range 0 without it gives 0, so only a target at
     * the exact centre passes processPullPush.
     */
    public int getRemoteRange() {
        int r = range;
        if (utilityTypes.contains(UtilityType.REMOTE_BOOSTER)) {
            r += 2;
        }
        return r * 6;
    }

    /**
     * Accumulated work cost. Tasks, crafting, monitors and energy extraction add to it,
     * diminishStress lowers it, and exceeding getMaxStress makes diminishStress report failure.
     */
    public float stress = 0;

    public void setRange(int range) {
        this.range = range;
    }

    public int getEnergy() {
        return energy;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    /**
     * Energy upgrade level from upgrades[3]. Besides discounting drain and fuel use it sets the
     * divisor in getMaxStress, and the creative utility forces it to 4.
     */
    public int energy = 0;

    public int getStacks(){
        return stacked;
    }

    /**
     * Stack upgrade level from upgrades[1]; it scales processQuantity, the doTasks budget, process
     * counts, XP per operation, energy limits and smelting batch size.
     */
    private int stacked = 0;

    public void setProcessQuantity(int processQuantity) {
        this.processQuantity = processQuantity;
    }

    public ArrayList<BrareNiaTask> getCachedTasks() {
        return cachedTasks;
    }

    /**
     * Counts attemptSmelt calls that found nothing to smelt; progress is only reset once it
     * reaches 3, so a brief gap keeps progress.
     */
    private int emptyTicks = 0;
    /**
     * Tasks that doTasks cycles through, filled by the constructor with every enabled command that
     * passes isValidTask.
     */
    public ArrayList<BrareNiaTask> cachedTasks = new ArrayList<>();
    /**
     * Compress tasks in BLOCK_FORCED mode; tryForceCraft treats their filters as a blacklist of
     * ingredients it must not use.
     */
    public ArrayList<BrareNiaTask> blockForcedCrafting = new ArrayList<>();
    /**
     * Command data this proxy was built from; setUpdatedData replaces it, and initializeStorage
     * and the smelting code read core and furnace settings from it.
     */
    private OmniCommandData commandData;

    /**
     * MergedPatterns by output key, built by resolveUtilitySlots; runRequest and
     * tryCraftSimpleTask look recipes up here.
     */
    Map<ResourceKey, List<MergedPattern>> patterns = new HashMap<>();

    /**
     * Refined Storage patterns by output key, rebuilt by resolveUtilitySlots. It answers
     * getPatternsByOutput and getOutputs, and is compared before and after a rebuild to notify
     * pattern listeners.
     */
    Map<ResourceKey, List<Pattern>> patternsByResource = new HashMap<>();

    /**
     * Replaced on each rebuild in initializeStorage and read only through getOrCreateStorage.
     */
    private BrareNiaStorage omniStorage;

    public boolean equipped = false;

    public UUID uuid;
    public boolean dirtyStats = false;

    /**
     * Owner of a held grid. updateGridIfOpen routes menu updates to this player, and the search
     * task looks the player up for interaction checks; null for block grids.
     */
    @Nullable
    public UUID player;

    public OmniUtilityInventory getInventory() {
        return inventory;
    }

    /**
     * Furnace queue slot chosen by attemptSmelt: 0 to 7 for queued entries, 8 for
     * cachedSmeltingTarget, -1 when none. The menu sync code reads it to know which slot to
     * update.
     */
    public int selectedIndex = 0;

    private final OmniCraftTaskManager taskManager;

    /**
     * Guava limiter at 0.5 permits per second: attemptProcess refreshes proxy storage positions
     * and external storage changes at most about once every two seconds, without blocking.
     */
    public RateLimiter proxyUpdate = RateLimiter.create(0.5);

    public OmniCraftTaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Advances queued craft tasks only; the command tasks run separately through doTasks.
     */
    public void tick(){
        taskManager.tickTasks();
    }

    public void setInventory(OmniUtilityInventory inventory) {
        this.inventory = inventory;
    }

    private OmniUtilityInventory inventory;

    /**
     * One ExternalStorage per block-targeted task with the external flag, created in the
     * constructor; initializeStorage lists them before the disks, and attemptProcess asks them to
     * detect changes.
     */
    public List<ExternalStorage> externalStorageProviders = new ArrayList<>();
    /**
     * Sources and listeners added from outside through addSource and addListener;
     * initializeStorage re-attaches them to each new root storage, so they survive rebuilds.
     */
    private final List<Storage> addedSources = new ArrayList<>();
    private final List<RootStorageListener> addedListeners = new ArrayList<>();

    /**
     * Network handed to the importer and exporter strategies as the other side of each transfer.
     */
    public OmniSelfNetwork network;
    /**
     * Number of external and disk storages found in the last rebuild, counted before linked grids
     * and added sources.
     */
    public int cachedStorageCount = 0;

    /**
     * Dimension of the level given at construction.
     */
    public final net.minecraft.resources.ResourceKey<Level> levelKey;

    /**
     * Source of the stored and capacity values for the stress ceiling, the energy checks and
     * getCapacity, and the storage that diminishStress drains.
     */
    public EnergyStorage energyStorage;

    /**
     * Order matters here: level is assigned before resetResourceHandlers and resolveUtilitySlots
     * read it, resolveUtilitySlots fills utilityTypes before the task loop builds strategies that
     * check CREATIVE and REMOTE_BOOSTER, and setUpdatedData runs before getOrCreateStorage because
     * initializeStorage reads commandData.
     */
    public OmniItemProxxy(OmniUtilityInventory inv, OmniCommandData data, Level level, UUID uuid, @Nullable BlockPos pos, @Nullable Direction beDirection, EnergyStorage energyStorage) {
        this.levelKey = level.dimension();
        this.blockPos = pos;
        this.taskCenterPosition = pos;
        this.beDirection = beDirection;
        this.energyStorage = energyStorage;
        taskManager = new OmniCraftTaskManager(this);
        inventory = inv;
        this.uuid = uuid;
        network = new OmniSelfNetwork(uuid);
        uuids = new ArrayList<>();
        // Slots 0 to 7 are read as disk slots; a disk without a storage reference component is
        // ignored.
        for (int i = 0; i < 8; i++) {

            ItemStack disk = inv.getItem(i);
            if(disk.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())){
                if(disk.getItem() instanceof StorageContainerItem){
                    uuids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
                // A proxy disk that points back at this grid's own uuid is skipped, so the grid
                // never links to itself.
                if(disk.getItem() instanceof OmniProxyDisk && !Objects.equals(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), uuid)){
                    linkedOmniGrids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
            }
        }
        this.level = level;

        // Upgrade array layout as read here: index 0 speed, 1 stacks, 2 range, 3 energy.
        stacked = data.getUpgrades()[1];
        speed = data.getUpgrades()[0];
        range = data.getUpgrades()[2];
        energy = data.getUpgrades()[3];
        if(stacked >0) {
            // Example: stacked 2 gives 64 × 4 = 256 items per step.
            processQuantity = 64 * (int) Math.pow(4, (stacked - 1));
        }
        if (beDirection == null){
            isBlockForm = false;
        } else {
            isBlockForm = true;
        }
        // Handlers on the block are cleared before the command loop re-adds whitelist and
        // blacklist entries, so rebuilding a proxy for the same block does not pile up tasks from
        // earlier builds.
        if(isBlockForm){
            resetResourceHandlers();
        }
        this.setUpdatedData(data);

        smeltingProgress = data.getBurnTime();

        Platform.getConfig().getBrareNia();
        // Resolving the slots here also refills utilityTypes, which getRemoteRange and
        // createExporterStrategy read in the loop below.
        patterns = resolveUtilitySlots(this.level);

        // Sixteen command slots: disabled ones are dropped, as are action-0 commands unless their
        // target is 7.
        for (int i = 0; i < 16; i++) {
            if(data.disabledCommands[i])
                continue;
            if(data.commands[i].getAction() == 0 && data.commands[i].getTarget() != 7)
                continue;
            Optional<PlatformResourceKey> resOpt = Optional.ofNullable(data.commands[i].getResource());
            int actionIndex = data.commands[i].getAction();
            int directionIndex = data.commands[i].getTarget();
            int typeIndex = data.commands[i].getMode();

            BrareNiaTask task = new BrareNiaTask(i, resOpt, actionIndex, directionIndex, typeIndex, data.commands[i].isInverted(), data.commands[i].isLinked(), data.getUpgrades(), data.commands[i].getQuantity(), data.commands[i].getTargetConfig());
            // In block form, a directional command that is not already a block target is tied to
            // one side of the block: provide and blacklist tasks register on that side's resource
            // handler, the rest become a block target one step away.
            if (!task.isBlockTarget && task.isDirectional && isBlockForm) {
                OmniResourceDirection resDir = task.direction;
                BlockPos center = taskCenterPosition;
                Direction accessSide = mapRelativeProvide(resDir, beDirection);
                if ((task.provide || task.blacklist)) {

                    if(!isBlockForm) continue;
                    AbstractBrareNiaBlockEntity entity = getBlockEntity();
                    if(entity == null) continue;
                    if (entity.resourceHandler == null)
                        continue;

                    // Handlers are keyed by the opposite of the provide mapping. Facing NORTH with
                    // FRONT, mapRelativeProvide gives SOUTH, so the handler under NORTH gets the
                    // task; a side without a handler skips the command.
                    if (!entity.resourceHandler.containsKey(accessSide.getOpposite())) {
                        continue;
                    }
                    if (task.provide) {
                        ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).exportWhiteList.add(task);
                    } else if (task.blacklist) {
                        ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).insertionBlacklist.add(task);
                    }
                } else if (center != null && resDir != null && resDir != OmniResourceDirection.PLAYER) {
                    // The facing is passed reversed: with the block facing NORTH, FRONT resolves
                    // to the position north of the centre and LEFT to the one east of it.
                    BlockPos adjacent = computeAdjacentTarget(center, resDir, beDirection.getOpposite());
                    // Converted tasks never link containers and from here on take the block-target
                    // path below.
                    task.blockTarget = new OmniBlockTarget(net.minecraft.world.item.Items.CHEST, adjacent, accessSide);
                    task.linkContainer = false;
                    task.isBlockTarget = true;
                }
            }
            if (task.isBlockTarget) {
                if (task.blockTarget == null) {
                    // Falls back to the target stored in the command data under the task's index;
                    // a task still without a target is dropped and never reaches cachedTasks.
                    task.blockTarget = data.getBlockTarget(task.blockTargetIndex);
                }
                if (task.blockTarget == null) continue;
                OmniBlockTarget target = task.blockTarget;
                // targetPos lies one step past the target and accessSide faces back, so the create
                // methods step back again: position P with direction EAST gives targetPos P+east,
                // and the strategy ends up at P with incoming side EAST.
                BlockPos targetPos = target.getPosition().relative(target.getDirection());
                Direction accessSide = target.getDirection().getOpposite();

                if (task.push) {
                    ExporterTransferStrategy ex = createExporterStrategy((ServerLevel) this.level, accessSide, targetPos);
                    // Strategies are keyed by block position, so a later entry for the same
                    // position replaces the earlier one.
                    task.exporters.put(target.getPosition(), ex);
                }
                if (task.external) {
                    // The composite gets a supplier of the current centre and the remote range as
                    // computed now, together with the task.
                    externalStorageProviders.add(new ExternalStorage(createExternalStorageStrategy((ServerLevel) this.level, target.getDirection(), target.getPosition(), this::getCurrentPosition, getRemoteRange(), task), new BrareNiaExternalStorage.SpyingExternalStorageListener()));
                }

                if (task.pull) {
                    ImporterTransferStrategy im = createImporterStrategy((ServerLevel) this.level, accessSide, targetPos);
                    task.importers.put(target.getPosition(), im);
                }

                // Maintain tasks only cache the linked positions and later rotate through them one
                // per call; other tasks get an importer or exporter for each linked position.
                if (task.linkContainer) {
                    List<BlockPos> linkedPositions = TransferUtils.discoverLinkedPositions((ServerLevel) this.level, target);
                    if (task.maintain) {
                        task.cacheBlockPositions = linkedPositions;
                    } else {
                        for (BlockPos linkedPos : linkedPositions) {
                            // Positions equal to targetPos are skipped; targ is built with the
                            // same one-step offset as above, so each strategy resolves back to
                            // linkedPos.
                            if (linkedPos.equals(targetPos)) continue;

                            BlockPos targ = linkedPos.relative(target.getDirection());

                            if (task.push) {
                                task.exporters.put(linkedPos, createExporterStrategy((ServerLevel) this.level, accessSide, targ));
                            }
                            if (task.pull) {
                                task.importers.put(linkedPos, createImporterStrategy((ServerLevel) this.level, accessSide, targ));
                            }

                        }
                    }
                }
            }
            // player-targeted tasks are not run by the block form
            if (task.player && isBlockForm) {
                continue;
            }
            // BLOCK_FORCED compress tasks need the autocrafting core and go to the ingredient
            // blacklist instead of the run list; every other task must pass isValidTask to be run.
            if(task.compress && task.basicCrafting == BasicCrafting.BLOCK_FORCED && data.isCoreInstalled(CoreTypes.AUTOCRAFTING)){
                blockForcedCrafting.add(task);
            }else if(data.isValidTask(task)){
                cachedTasks.add(task);
            }
        }

        // Builds the root storage now that commandData, uuids and externalStorageProviders are all
        // set.
        getOrCreateStorage();
    }

    public int activeTasks = 0;

    @Nullable
    public AbstractBrareNiaBlockEntity getBlockEntity() {
        // Returns null outside block form, without a position, or when the block entity at
        // blockPos is not a BrareNia one; only the last case logs a warning.
        if (!isBlockForm || blockPos == null) return null;

        BlockEntity be = level.getBlockEntity(blockPos);
        if (!(be instanceof AbstractBrareNiaBlockEntity entity)) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: no valid BrareNia block entity at {}", blockPos);
            return null;
        }
        return entity;
    }

    /**
     * Only BrareNiaResourceHandler sides are cleared; other handlers on the map are left alone.
     */
    public void resetResourceHandlers() {
        // Logs and returns without change when the level, the position, the block entity or its
        // handler map is missing.
        if (level == null) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: level is null");
            return;
        }

        if (blockPos == null) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: blockPos is null");
            return;
        }

        BlockEntity be = level.getBlockEntity(blockPos);
        if (be instanceof AbstractBrareNiaBlockEntity entity) {
            if (entity.resourceHandler == null) {
                LOGGER.warn("[BrareNia] resetResourceHandlers aborted: resourceHandler map is null");
                return;
            }
            for (Direction direction : Direction.values()) {
                // All six directions are checked; sides whose handler is absent or of another type
                // fall through the instanceof test.
                if (entity.resourceHandler.get(direction) instanceof BrareNiaResourceHandler res) {
                    res.insertionBlacklist.clear();
                    res.exportWhiteList.clear();
                }
            }
        } else {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: no valid BrareNia block entity at {}", blockPos);
        }
    }

    /**
     * Maps a side relative to the block onto the world. Facing NORTH: FRONT is NORTH, BACK SOUTH,
     * LEFT WEST, RIGHT EAST; UP and DOWN are absolute. A null input or any other constant gives
     * null.
     */
    public static Direction mapRelative(OmniResourceDirection dir, Direction beFacing) {
        if (dir == null) {
            return null;
        }
        return switch (dir) {
            case FRONT -> beFacing;
            case BACK  -> beFacing.getOpposite();
            case LEFT  -> beFacing.getCounterClockWise();
            case RIGHT -> beFacing.getClockWise();
            case UP    -> Direction.UP;
            case DOWN  -> Direction.DOWN;
            default -> null;
        };
    }

    /**
     * Same as mapRelative with FRONT and BACK swapped, so facing NORTH, FRONT gives SOUTH; the
     * constructor uses it for the side a provide or blacklist task registers on.
     */
    public static Direction mapRelativeProvide(OmniResourceDirection dir, Direction beFacing) {
        if (dir == null) {
            return null;
        }
        return switch (dir) {
            case FRONT -> beFacing.getOpposite();
            case BACK  -> beFacing;
            case LEFT  -> beFacing.getCounterClockWise();
            case RIGHT -> beFacing.getClockWise();
            case UP    -> Direction.UP;
            case DOWN  -> Direction.DOWN;
            default -> null;
        };
    }


    /**
     * FRONT and BACK step against the mapped direction while the other sides step along it; an
     * unmapped direction gives null. With beFacing SOUTH, FRONT maps to SOUTH and the result is
     * the block north of center.
     */
    public static BlockPos computeAdjacentTarget(BlockPos center, OmniResourceDirection resDir, Direction beFacing) {
        Direction worldDir = mapRelative(resDir, beFacing);
        if (resDir == OmniResourceDirection.FRONT || resDir == OmniResourceDirection.BACK) {
            return center.relative(worldDir.getOpposite());
        }
        return worldDir == null ? null : center.relative(worldDir);
    }

    /**
     * Builds one strategy per registered exporter factory keyed by resource type, then puts the
     * Omni energy exporter under the energy type. Collectors.toMap throws if two factories report
     * the same resource type.
     */
    private ExporterTransferStrategy createExporterStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos) {
        Direction incomingDirection = direction.getOpposite();
        BlockPos sourcePosition = blockPos.relative(direction);
        List<ExporterTransferStrategyFactory> factories = RefinedStorageApi.INSTANCE.getExporterTransferStrategyRegistry().getAll();
        // Creative writes the energy field itself, so the value 4 outlasts this call and affects
        // getMaxStress and the other energy math.
        if(utilityTypes.contains(UtilityType.CREATIVE)){
            energy = 4;
        }

        Map<Class<? extends ResourceKey>, ExporterTransferStrategy> strategies = factories.stream()
                .collect(Collectors.toMap(ExporterTransferStrategyFactory::getResourceType, factory -> factory.create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked, energy), false)));
        strategies.put(EnergyResource.class, new OmniEnergyExporterStrategyFactory().create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked, energy), false));
        return new OmniExporterStrategy(strategies, uuid);
    }

    /**
     * Returns how many transfers succeeded, which runSingleTask adds to activity. Importers run
     * first; exporters only run when the importers left successes below needed.
     */
    public int processPullPush(BrareNiaTask task, int needed) {
        BlockPos position = taskCenterPosition;
        int successes = 0;

        int range = getRemoteRange();

        BlockPos targetPos = task.blockTarget.getPosition();
        // Per-axis distance check against getRemoteRange: with a range of 18, a target 19 blocks
        // away along any one axis is refused with 0.
        int dx = Math.abs(position.getX() - targetPos.getX());
        int dy = Math.abs(position.getY() - targetPos.getY());
        int dz = Math.abs(position.getZ() - targetPos.getZ());

        if (dx > range || dy > range || dz > range) return 0;

        getEnergy();

        if (!task.importers.isEmpty()) {
            // Each pass tries every importer once and counts each success, so a pass can overshoot
            // needed; passes repeat until needed is reached or a whole pass moves nothing. With
            // needed 2 and three working importers, one pass returns 3.
            while (successes < needed) {
                boolean succeededThisCycle = false;
                for (Map.Entry<BlockPos, ImporterTransferStrategy> entry : task.importers.entrySet()) {
                    BlockPos pos = entry.getKey();
                    ImporterTransferStrategy importer = entry.getValue();

                    boolean ok = importer.transfer(new OmniTaskFilter(task), new PlayerActor("Pull"), network);
                    VisibleEffect(level, pos, ok);
                    if (ok) {
                        successes++;
                        succeededThisCycle = true;
                    }
                }
                if (!succeededThisCycle) break;
            }
        }
        if (!task.exporters.isEmpty()) {
            while (successes < needed) {
                boolean succeededThisCycle = false;

                for (Map.Entry<BlockPos, ExporterTransferStrategy> entry : task.exporters.entrySet()) {
                    BlockPos pos = entry.getKey();
                    ExporterTransferStrategy exporter = entry.getValue();

                    // The resource is chosen again for each exporter from storage; when none
                    // matches the task, that exporter shows a failed effect and is skipped.
                    ResourceKey res = getOrCreateStorage().getResourceForTask(task);
                    if (res == null) {
                        VisibleEffect(level, pos, false);
                        continue;
                    }
                    ExporterTransferStrategy.Result result = exporter.transfer(res, new PlayerActor("Pull"), network);
                    VisibleEffect(level, pos, result == ExporterTransferStrategy.Result.EXPORTED);

                    if (result == ExporterTransferStrategy.Result.EXPORTED) {
                        successes++;
                        succeededThisCycle = true;

                    }
                }

                if (!succeededThisCycle) break;
            }
        }
        return successes;
    }

    public int color = 7;
    /**
     * Sends an effect packet with the block position and color to every server player in the
     * level, whatever the distance; client levels send nothing.
     */
    public void VisibleEffect(Level level, BlockPos pos, boolean active) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        for (Player player : level.players()) {
            if (player instanceof ServerPlayer sp) {
                com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(
                        sp,
                        new OmniEffectPacket(pos.asLong(), (byte) color, active)
                );
            }
        }
    }

    /**
     * Passed as a method reference, so the external storage reads taskCenterPosition at call time,
     * including later changes.
     */
    public BlockPos getCurrentPosition() {
        return taskCenterPosition;
    }

    /**
     * Wraps one provider per registered external storage factory into a composite that also
     * receives the target position, the centre supplier, the range and the task.
     */
    private ExternalStorageProvider createExternalStorageStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos, Supplier<BlockPos> runPosition, int range, BrareNiaTask task) {
        return new OmniCompositePositionedExternalStorage(RefinedStorageApi.INSTANCE.getExternalStorageProviderFactories().stream()
                .map(factory -> factory.create(serverLevel, blockPos, direction)).toList(), blockPos, runPosition, range, task);
    }

    /**
     * Works on a copy of the registry list, so swapping the energy importer for the Omni one
     * changes only this strategy; the position math matches createExporterStrategy.
     */
    private ImporterTransferStrategy createImporterStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos) {
        Direction incomingDirection = direction.getOpposite();
        BlockPos sourcePosition = blockPos.relative(direction);
        List<ImporterTransferStrategyFactory> factories = new ArrayList<>(RefinedStorageApi.INSTANCE.getImporterTransferStrategyRegistry().getAll());
        factories.removeIf(factory -> factory instanceof EnergyImporterTransferStrategyFactory);
        factories.add(new OmniEnergyImporterTransferStrategyFactory());
        return new CompositeImporterTransferStrategy(factories.stream()
                .map(factory -> factory.create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked, energy))).toList());
    }

    /**
     * With the energy breaker, stored energy must be above getMaxStress; otherwise any stored
     * energy passes. At capacity 100000 and energy 0, the breaker needs more than 20000 stored.
     */
    public boolean verifyEnergy() {
        if (utilityTypes.contains(UtilityType.ENERGY_BREAKER) && energyStorage.getStored() <= getMaxStress()) {
            return false;
        }
        if (energyStorage.getStored() <= 0L) {
            return false;
        }
        return true;
    }

    /**
     * Stress ceiling as capacity / (5 - energy level): capacity 100000 gives 20000 at level 0,
     * 25000 at level 1 and 100000 at level 4.
     */
    public long getMaxStress() {
        return energyStorage.getCapacity() / (5 - getEnergy());
    }

    // extracts the whole part of the pending drain amount
    public void drainEnergyFromToDrain(EnergyStorage eStorage) {
        if (toDrain < 1.0) {
            return;
        }
        int amt = (int) toDrain;
        if (amt >= 1) {
            // The fractional part stays in toDrain for later calls, and so does anything the
            // storage could not supply: toDrain 7.6 with 5 available leaves 2.6.
            int extracted = Math.toIntExact(eStorage.extract(amt, Action.EXECUTE));
            toDrain -= (double) extracted;
        }
    }

    /**
     * Calls left before diminishStress applies its next decay step.
     */
    public int stressCooldown = 5;
    /**
     * Pending energy cost of stress decay in fractional FE; drainEnergyFromToDrain removes its
     * whole part.
     */
    public double toDrain = 0.0;

    /**
     * Level the proxy was built in; recipe lookups, block access and menu lookups all use it.
     */
    public Level level;


	/**
	 * Set once an overclocker is found in the utility slots; attemptProcess then refills overclock
	 * to 100 each time it runs out.
	 */
	public boolean permaClocked = false;

	/**
	 * Returns true when stress is above the ceiling after this step. The pending drain is paid and
	 * the menu sync runs before the creative and zero-ceiling shortcuts, both of which zero the
	 * stress.
	 */
	public boolean diminishStress(EnergyStorage eStorage) {
		drainEnergyFromToDrain(eStorage);
		updateStress(eStorage);
		if (utilityTypes.contains(UtilityType.CREATIVE)) {
			this.stress = 0;
			return false;
		}
		final long maxStress = getMaxStress();
		if (maxStress <= 0) {
			this.stress = 0;
			return false;
		}

		// -----------------------
		// Tick-fixed stress decay
		// -----------------------

		// Cooldown check
		if (stressCooldown > 0) {
			stressCooldown--;
		} else {
			// Only do decay math if there is any stress
			if (this.stress > 0) {

				// Worked example with maxStress 20000, energy 0 and stress 8000 (40%): base decay
				// 20, doubled above 20% to 40; the cooldown becomes 0, toDrain grows by 40 (80
				// when overclocked) and stress drops to 7960. A ceiling below 1000 gives zero
				// decay.
				double stressRatio = this.stress / (double) maxStress;
				double stressPercent = stressRatio * 100.0;

				// Base decay per tick: 0.1% of max
				long decay = maxStress / 1000;

				// Extra decay based on energy
				decay += getEnergy() * (maxStress / 1000);

				// Above 20% stress, decay faster unless breaker
				if (stressPercent > 20.0 && !utilityTypes.contains(UtilityType.ENERGY_BREAKER)) {
					// over counts the percentage points above 20 and each adds 5%, so 40% stress
					// doubles the decay and 60% triples it.
					double over = stressPercent - 20.0;      // 0..80
					double decayMultiplier = 1.0 + over * 0.05;
					decay = (long) (decay * decayMultiplier);
				}

				// Clamp to current stress
				decay = (long) Math.min(decay, this.stress);

				// A decay of 5 or more removes the wait; a decay of 2 waits three calls before the
				// next step.
				stressCooldown = Math.max(0, Math.toIntExact(5 - decay));

				int power = Math.toIntExact(decay);
				if (overclock > 0) {
					power *= 2;
				}
				// Each energy level discounts the drain by 10%: a decay of 60 at level 2 adds 48.
				toDrain += (power * (1 - (getEnergy() * 0.1f)));
				this.stress -= decay;
			}
		}

		// -----------------------
		// Failure condition
		// -----------------------
		if (this.stress > maxStress) {
			// The cooldown is cleared so decay continues on the very next call.
			stressCooldown = 0;
			return true;
		}

		return false;
	}

	/**
	 * Calls left before the next sponge pass.
	 */
	public int cd = 20;

	/**
	 * Runs the sponge only with the SPONGE utility and once every 21 calls: cd counts 20 down to
	 * 0, and the call that finds 0 resets it and absorbs.
	 */
	public void attemptAbsorb() {
		if (!this.utilityTypes.contains(UtilityType.SPONGE)) {
			return;
		}
		if (cd > 0) {
			cd--;
			return;
		}
		cd = 20;
		absorbFluidsAround(taskCenterPosition);
	}

	/**
	 * Returns true when this call may do work. Order: rate-limited refresh of proxy positions and
	 * external storage changes, overclock countdown, creative shortcut, energy check, then the
	 * craft cooldown.
	 */
	public boolean attemptProcess() {
		if (proxyUpdate.tryAcquire() && this.taskCenterPosition != null) {
			if (!utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
				// Without PROXY_ACCESSOR, each proxy storage source is given the current centre
				// position.
				for (Storage storage : getOrCreateStorage().storage.getSources()) {
					if (storage instanceof OmniProxxyStorage proxxyStorage) {
						proxxyStorage.thisPosition = this.taskCenterPosition;
					}
				}
			}
			this.externalStorageProviders.forEach(ExternalStorage::detectChanges);
		}
		if (overclock > 0) {
			overclock--;
		} else if (permaClocked) {
			overclock = 100;
		}
		if (utilityTypes.contains(UtilityType.CREATIVE)) {
			this.stress = 0;
			return true;
		}
		if (!verifyEnergy()) {
			return false;
		}

		if (craftCooldown <= 0) {
			// Example: speed 2 gives 6, or 4 while overclocked. A true result comes once every
			// cooldown + 1 calls, because the call that finds zero both resets and grants; speed 5
			// with overclock goes negative and grants on every call.
			craftCooldown = 10 - (this.speed * 2);
			if (overclock > 0) {
				craftCooldown -= 2;
			}
			if (utilityTypes.contains(UtilityType.ENERGY_BREAKER)) {
				double stressRatio = this.stress / (double) this.getMaxStress();
				// Only applies between 20% and 100% stress; at 40% a cooldown of 6 becomes ceil(6
				// × 2) = 12.
				if (stressRatio > .2 &&  stressRatio <= 1) {
					double stressPercent = stressRatio * 100.0;          // 0.0 .. 100.0
					double over = stressPercent - 20;            // e.g. 35 -> 15

					// How strong the penalty is: bigger = stronger slowdown at high stress.
					// This makes it 2x slower at 40%, 3x at 60%, etc.
					double slowFactor = 0.05;
					double stressMultiplier = 1.0 + over * slowFactor;

					// Scale cooldown by stress
					craftCooldown = (int) Math.ceil(craftCooldown * stressMultiplier);
				}
			}
			return true;
		} else {
			craftCooldown--;
		}
		return false;
	}

	/**
	 * Takes the storage resource the task selects and places it only with the CONSTRUCTOR utility;
	 * anything else returns false.
	 */
	public boolean placeBlockTask(Player player, BrareNiaTask brareNiaTask) {
		ResourceKey resource = this.getOrCreateStorage().getResourceForTask(brareNiaTask);
		if (resource != null) {
			if (this.utilityTypes.contains(UtilityType.CONSTRUCTOR)) {
				return this.placeBlockFromStorage(player, resource, brareNiaTask.direction, brareNiaTask);
			}
		}
		return false;
	}
	/**
	 * Place the block of "key" (ItemResource whose item() is a BlockItem) next to the given player,
	 * based on "direction". Only one block is placed and one block is taken from storage.
	 * <p>
	 * direction: UP / DOWN are allowed. Others are treated as horizontal: FRONT, BACK, LEFT, RIGHT.
	 */
	public boolean placeBlockFromStorage(Player player, ResourceKey key, OmniResourceDirection direction, BrareNiaTask task) {
		// Example: a standing player at (0, 64, 0) facing NORTH with FRONT places at (0, 65, -1);
		// DOWN places at (0, 63, 0) under the feet; UP while standing places at (0, 66, 0).
		if (player == null || direction == null) {
			return false;
		}

		Level level = player.level();
		if (level.isClientSide) {
			return false;
		}

		if (!(key instanceof ItemResource res) ||
				!(res.item() instanceof BlockItem blockItem)) {
			return false;
		}
		// Crouching, shooting, sliding and sitting poses count as "crawling", which prohibits the upward offset.
		boolean isCrawling = player.getPose() == Pose.CROUCHING || player.getPose() == Pose.SHOOTING || player.getPose() == Pose.SLIDING || player.getPose() == Pose.SITTING;

		BlockPos playerPos = player.blockPosition();

		// No vertical offset for crawling players or for DOWN; otherwise one block up.
		int verticalOffset = !isCrawling && direction != OmniResourceDirection.DOWN ? 1 : 0;

		Direction facing = player.getDirection();
		Direction worldDir = switch (direction) {
			case FRONT -> facing;
			case BACK -> facing.getOpposite();
			case LEFT -> facing.getCounterClockWise();
			case RIGHT -> facing.getClockWise();
			case UP -> Direction.UP;
			default -> Direction.DOWN;
		};

		BlockPos basePos = playerPos.relative(worldDir);

		// Apply vertical offset to base position
		basePos = basePos.above(verticalOffset);

		// A refused interaction pauses the task for 60 calls.
		if (!InteractionUtils.canInteractWithBlock(player, level, basePos, Direction.DOWN)) {
			task.cooldown = 60;
			return false;
		}
		// Only the block's default state is placed, so no orientation or other state is taken from
		// the item.
		BlockState old = level.getBlockState(basePos);
		BlockState placeState = blockItem.getBlock().defaultBlockState();

		// Allow placement if the block is replaceable or empty air.
		boolean canReplace = old.canBeReplaced() || old.isAir() || level.isEmptyBlock(basePos);

		if (!canReplace) {
			return false;
		}

		// Extract one item from storage
		long extracted = this.getOrCreateStorage().extract(key, 1, Action.EXECUTE, Actor.EMPTY);
		if (extracted <= 0) {
			return false;
		}

		// Place block
		if (!level.setBlock(basePos, placeState, 3)) {
			// failed, put it back
			this.getOrCreateStorage().insert(key, 1, Action.EXECUTE, Actor.EMPTY);
			return false;
		}

		// Run the block's placement hook
		placeState.getBlock().setPlacedBy(level, basePos, placeState, player, ItemStack.EMPTY);

		this.VisibleEffect(level, basePos, true);

		return true;
	}

	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * Whatever value is passed, furnaceDirty is set to true.
	 */
	public void setDirty(boolean dirty) {
		this.furnaceDirty = true;
		this.isDirty = dirty;
	}

	/**
	 * Each read clears isDirty, so updateStress, updateTracked, attemptSmelt and refillFuel, which
	 * all call this, also lift the pause on doTasks and the storage passthroughs.
	 */
	public OmniCommandData getCachedData() {
		this.setDirty(false);
		return this.commandData;
	}

	public void setUpdatedData(OmniCommandData updatedData) {
		this.commandData = updatedData;
	}

	/**
	 * Dispatches on the task's basicCrafting mode. The limit counts crafts for the grid modes,
	 * while SMELT and REQUEST ignore it; BLOCK_FORCED does no work here because tryForceCraft uses
	 * those tasks as a blacklist.
	 */
	public int basicCraftingInStorage(BrareNiaTask task, final int amountLimit, Level level) {
		if (amountLimit <= 0) {
			return 0;
		}

		BasicCrafting mode = task.basicCrafting;

		if (mode == null) {
			return 0;
		}

		OmniRootStorage storage = this.getOrCreateStorage();
		if (storage == null) {
			return 0;
		}

		if (task.jeiCraft) {

		}

		return switch (mode) {
			case COMPRESS_3x3 -> this.runCompression(task, amountLimit, 9, this::get3x3CraftingResult);
			case COMPRESS_2x2 -> this.runCompression(task, amountLimit, 4, this::get2x2CraftingResult);
			case DECOMPRESS_1x1 -> this.runDecompression(task, amountLimit);
			case ROW_3x1 -> this.runLineCraft(task, amountLimit, 3, this::get3x1CraftingResult);
			case COLUMN_1x3 -> this.runLineCraft(task, amountLimit, 3, this::get1x3CraftingResult);
			case REQUEST -> this.runRequest(task);
			case SMELT -> transferSmelt(task);
			case BLOCK_FORCED -> 0;
		};
	}

	/**
	 * Item the SMELT task last found smeltable; attemptSmelt uses it as slot 8 when no queued
	 * entry qualifies, and resetUI shows it in the toggleable slot.
	 */
	@Nullable
	public PlatformResourceKey cachedSmeltingTarget = null;

	/**
	 * Only records the smeltable resource and pauses the task for 20 calls; the smelting itself
	 * happens in attemptSmelt, so this reports 0 activity.
	 */
	public int transferSmelt(BrareNiaTask task) {
		PlatformResourceKey resource = this.getOrCreateStorage().getSmeltableResourceForTask(task, level);
		if (resource != this.cachedSmeltingTarget) {
			this.cachedSmeltingTarget = resource;
		}
		task.cooldown = 20;
		return 0;
	}

	/**
	 * Queues one craft of the task's item when a pattern's inputs are in stock. Returns 1 when
	 * queued, else 0: empty resource, non-item key, stock already at maintainAmount (then a
	 * 20-call pause), an existing task for the key, or no usable pattern.
	 */
	private int runRequest(BrareNiaTask task) {
		if (task.resource.isEmpty()) {
			return 0;
		}

		OmniRootStorage storage = this.getOrCreateStorage();
		if (storage == null) {
			return 0;
		}

		PlatformResourceKey key = task.resource.get();
		if (!(key instanceof ItemResource)) {
			return 0;
		}
		// A maintainAmount of -1 means no stock threshold.
		if (task.maintainAmount != -1) {
			if (getOrCreateStorage().get(key) >= task.maintainAmount) {
				task.cooldown = 20;
				return 0;
			}
		}
		ItemStack requestedStack = ((ItemResource) key).toItemStack();

		if (this.taskManager.hasTask(key)) {
			return 0;
		}

		List<MergedPattern> list = this.patterns.get(key);
		if (list == null || list.isEmpty()) {
			// No recipe in this grid
			return 0;
		}

		// Find a valid pattern that outputs exactly what we're requesting,
		// AND for which the storage has enough input materials.
		MergedPattern chosen = null;
		// The first valid pattern whose primary output matches item and components and whose input
		// stacks are each in stock is chosen; every input stack is checked on its own against
		// storage.
		for (MergedPattern p : list) {
			if (!p.isValid()) continue;
			if (!ItemStack.isSameItemSameComponents(p.getPrimaryOutput(), requestedStack)) continue;

			boolean enough = true;
			for (ItemStack in : p.getInputs()) {
				ItemResource r = ItemResource.ofItemStack(in);
				long needed = in.getCount();
				long available = storage.get(r);
				if (available < needed) {
					enough = false;
					break;
				}
			}

			if (enough) {
				chosen = p;
				break; // first pattern with enough materials wins
			}
		}

		if (chosen == null) {
			// No craftable pattern with full mats available
			return 0;
		}

		// Processing patterns whose first input is already in the furnace list are not requested
		// again.
		if (chosen.getType() == PatternType.PROCESSING) {
			ItemStack firstInput = chosen.getInputs().isEmpty() ? ItemStack.EMPTY : chosen.getInputs().getFirst();
			if (!firstInput.isEmpty()) {
				ItemResource.ofItemStack(firstInput);
				for (PlatformResourceKey smeltKey : this.commandData.furnaceData.smeltItems) {
					if (smeltKey instanceof ItemResource smeltItem) {
						if (ItemStack.isSameItemSameComponents(smeltItem.toItemStack(), firstInput)) {
							return 0;
						}
					}
				}
			}
		}

		// A task for one unit, handed to the task manager that tick() advances.
		OmniCraftTask newTask = new OmniCraftTask(key, 1L, 1L, false);
		this.taskManager.addTask(newTask);
		return 1;
	}

	/**
	 * Fills a 1-wide, 3-high grid with three copies of the input and memoises the assembled result
	 * by stack key in a shared cache. Empty results are cached too, so items without a recipe are
	 * not looked up again, and callers get copies so changing them leaves the cache intact.
	 */
	public ItemStack get1x3CraftingResult(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_1x3.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_1x3.get(key).copy();
		}

		// Temporary 1x3 container
		TransientCraftingContainer tempCraft = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player playerIn) {
						return false;
					}
				}, 1, 3);

		for (int i = 0; i < 3; i++) {
			tempCraft.setItem(i, input.copy());
		}

		Optional<RecipeHolder<CraftingRecipe>> recipe =
				level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);

		ItemStack result = recipe.isPresent()
				? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
				: ItemStack.EMPTY;

		TransferUtils.CRAFTING_CACHE_1x3.put(key, result.copy());
		return result;
	}

	/**
	 * Same approach over a 2 × 2 grid: a hit means four of the item craft into the result, as
	 * COMPRESS_2x2 needs.
	 */
	public ItemStack get2x2CraftingResult(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_2x2.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_2x2.get(key).copy();
		}

		// The placeholder menu only satisfies the container constructor; it moves nothing and is
		// never valid.
		CraftingContainer container = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player player) {
						return false;
					}
				}, 2, 2);

		for (int i = 0; i < 4; i++) {
			container.setItem(i, input.copy());
		}

		Optional<RecipeHolder<CraftingRecipe>> recipe =
				level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, container.asCraftInput(), level);

		ItemStack result = recipe.isPresent()
				? recipe.get().value().assemble(container.asCraftInput(), level.registryAccess())
				: ItemStack.EMPTY;

		TransferUtils.CRAFTING_CACHE_2x2.put(key, result.copy());
		return result;
	}

	/**
	 * Shared crafting result helper: recipe lookup for a filled container.
	 */
	private ItemStack getCraftResult(ItemStack input, TransientCraftingContainer temp) {
		// Looks up and assembles a recipe for an already filled grid without touching any cache.
		Level lvl = this.level;
		Optional<RecipeHolder<CraftingRecipe>> recipe =
				lvl.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, temp.asCraftInput(), lvl);
		return recipe.isPresent()
				? recipe.get().value().assemble(temp.asCraftInput(), lvl.registryAccess())
				: ItemStack.EMPTY;
	}

	/**
	 * 3 × 3 variant used by COMPRESS_3x3: nine copies of the input, cached in its own map.
	 */
	public ItemStack get3x3CraftingResult(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_3x3.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_3x3.get(key).copy();
		}

		CraftingContainer container = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player player) {
						return false;
					}
				}, 3, 3);

		for (int i = 0; i < 9; i++) {
			container.setItem(i, input.copy());
		}

		Optional<RecipeHolder<CraftingRecipe>> recipe =
				level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, container.asCraftInput(), level);

		ItemStack result = recipe.isPresent()
				? recipe.get().value().assemble(container.asCraftInput(), level.registryAccess())
				: ItemStack.EMPTY;

		TransferUtils.CRAFTING_CACHE_3x3.put(key, result.copy());
		return result;
	}

	/**
	 * Common compression pattern for 9→1 / 4→1 / 3→1 etc.
	 */
	private int runCompression(
			BrareNiaTask task,
			int amountLimit,
			int recipeSize,
			Function<ItemStack, ItemStack> computeResult
	) {
		// Crafts across the whole storage: each item resource that matches the task and has a
		// recipe result is crafted as often as stock and the remaining limit allow. amountLimit
		// counts crafts while the return value counts output items; the listing is copied because
		// extraction and insertion change storage during the loop.
		OmniRootStorage storage = this.getOrCreateStorage();
		int total = 0;

		for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
			if (!(ra.resource() instanceof ItemResource ir)) {
				continue;
			}

			ItemStack base = ir.toItemStack();
			if (!BrareNiaResourceHandler.matchesTask(base, task)) {
				continue;
			}

			ItemStack output = computeResult.apply(base);
			if (output.isEmpty()) {
				continue;
			}

			long available = ra.amount();
			// Example: 20 ingots with a 9-item recipe allow 2 crafts, so 18 are extracted and 2
			// ingots stay.
			int maxPossible = (int) (available / recipeSize);
			int compressions = Math.min(maxPossible, amountLimit);
			// A stock smaller than one recipe skips the resource.
			if (compressions <= 0) {
				continue;
			}

			int neededItems = compressions * recipeSize;
			long extracted = this.extractFromStorages(ir, neededItems, false, "Autocrafter");
			if (extracted <= 0) {
				continue;
			}

			// If storage handed out a count that is not a whole number of recipes, the surplus
			// goes straight back.
			int actual = (int) (extracted / recipeSize);
			long excess = extracted - (long) actual * recipeSize;
			if (excess > 0) {
				this.insertIntoStorages(ir, excess, false, "Autocrafter");
				extracted -= excess;
			}
			if (actual <= 0) {
				continue;
			}

			ItemStack out = output.copy();
			out.setCount(out.getCount() * actual);

			long inserted = this.insertIntoStorages(ItemResource.ofItemStack(out), out.getCount(), false, "Autocrafter");
			// Output that does not fit undoes the crafts it leaves unfinished: their part of the
			// output comes out again and their input goes back.
			if (inserted < out.getCount()) {
				// Example with 4 crafts of 3 planks giving 6 slabs each: 24 slabs, of which only
				// 20 fit. done = 3, so the 2 slabs of the unfinished craft come out again and its
				// 3 planks go back.
				int done = (int) (inserted / output.getCount());
				this.extractFromStorages(ItemResource.ofItemStack(out), inserted - (long) done * output.getCount(), false, "Autocrafter");
				this.insertIntoStorages(ir, (long) (actual - done) * recipeSize, false, "Autocrafter");
				inserted = (long) done * output.getCount();
				extracted = (long) done * recipeSize;
				actual = done;
			}

			this.updateGridIfOpen(ir, -extracted);
			this.updateGridIfOpen(out, inserted);

			total += inserted;
			amountLimit -= actual;

			if (amountLimit <= 0) {
				break;
			}
		}

		return total;
	}

	/**
	 * One input item per craft: the limit counts input items, while the return value counts output
	 * items.
	 */
	private int runDecompression(BrareNiaTask task, int amountLimit) {
		OmniRootStorage storage = this.getOrCreateStorage();
		int total = 0;

		for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
			if (!(ra.resource() instanceof ItemResource ir)) {
				continue;
			}

			ItemStack input = ir.toItemStack();
			if (!BrareNiaResourceHandler.matchesTask(input, task)) {
				continue;
			}

			ItemStack result = this.get1x1Result(input);
			if (result.isEmpty()) {
				continue;
			}

			long available = ra.amount();
			int craftable = Math.min((int) available, amountLimit);
			if (craftable <= 0) {
				continue;
			}

			long extracted = this.extractFromStorages(ir, craftable, false, "Autocrafter");
			if (extracted <= 0) {
				continue;
			}

			ItemStack out = result.copy();
			out.setCount(out.getCount() * (int) extracted);

			long inserted = this.insertIntoStorages(ItemResource.ofItemStack(out), out.getCount(), false, "Autocraft");
			// Output that does not fit undoes the crafts it leaves unfinished: their part of the
			// output comes out again and their input goes back.
			if (inserted < out.getCount()) {
				// Example: 5 blocks giving 9 ingots each make 45, of which only 40 fit. done = 4,
				// so 4 ingots come back out and 1 block returns to storage.
				long done = inserted / result.getCount();
				this.extractFromStorages(ItemResource.ofItemStack(out), inserted - done * result.getCount(), false, "Autocraft");
				this.insertIntoStorages(ir, extracted - done, false, "Autocraft");
				inserted = done * result.getCount();
				extracted = done;
			}

			// Inventory already updated by extract/insert; mirror in grid
			this.updateGridIfOpen(ir, -(int) extracted);
			this.updateGridIfOpen(out, inserted);

			total += inserted;
			amountLimit -= (int) extracted;
			if (amountLimit <= 0) {
				break;
			}
		}

		return total;
	}

	/**
	 * ROW_3x1 and COLUMN_1x3 both use this with recipeSize 3, so each craft consumes three inputs.
	 */
	private int runLineCraft(
			BrareNiaTask task,
			int amountLimit,
			int recipeSize,
			Function<ItemStack, ItemStack> computeResult
	) {
		// Same behavior as compression (no special additional logic)
		return this.runCompression(task, amountLimit, recipeSize, computeResult::apply);
	}

	/**
	 * 1 × 1 lookup with one copy of the input in a single cell, used by DECOMPRESS_1x1; results
	 * are cached in the 1x1 map.
	 */
	public ItemStack getShapeless1Result(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_1x1.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_1x1.get(key).copy();
		}

		TransientCraftingContainer tempCraft = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player player) {
						return false;
					}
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

	private ItemStack get1x1Result(ItemStack input) {
		return this.getShapeless1Result(input);
	}

        /**
         * Returns the result of crafting three copies of the input in a 3x1 grid.
         * Results are memoized by stack key.
         */
        public ItemStack get3x1CraftingResult(ItemStack input) {
                // The container is 3 wide and 1 high, the row shape used by ROW_3x1; empty results
                // are cached as well.
                if (input.isEmpty()) return ItemStack.EMPTY;
                String key = TransferUtils.stackKey(input);
                if (TransferUtils.CRAFTING_CACHE_3x1.containsKey(key)) {
                        return TransferUtils.CRAFTING_CACHE_3x1.get(key).copy();
                }
                TransientCraftingContainer tempCraft = new TransientCraftingContainer(
                        new AbstractContainerMenu(null, -1) {
                                @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
                                @Override public boolean stillValid(Player player) { return false; }
                        }, 3, 1);
                for (int i = 0; i < 3; i++) {
                        tempCraft.setItem(i, input.copy());
                }
                Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager()
                        .getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);
                ItemStack result = recipe.isPresent()
                        ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                        : ItemStack.EMPTY;
                TransferUtils.CRAFTING_CACHE_3x1.put(key, result.copy());
                return result;
        }

        /**
         * Sums the entry counts of every disk in uuids with no DISK_DRIVE limit and serves as
         * getSlots for the IItemHandler view; 0 without a level.
         */
        public int getStackCount() {
                int total = 0;
                if (this.level == null) return 0;
                for (UUID diskUuids : this.getUuids()) {
                        if (RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).isPresent()) {
                                total += RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll().size();
                        }
                }
                return total;
        }

        /**
         * Starts true so the first getOrCreateStorage call builds the storage.
         */
        private boolean storageDirty = true;

        /**
         * 0.05 permits per second, so an unforced rebuild happens at most about once every 20
         * seconds.
         */
        private RateLimiter storageCleaner = RateLimiter.create(0.05);
        private static final int STRESS_SYNC_INTERVAL = 20;

        /**
         * Lazily initialize and return the root storage wrapper.
         * The RateLimiter throttles periodic re-initialization; a missing storage
         * or the dirty flag forces an immediate rebuild.
         */
        public OmniRootStorage getOrCreateStorage() {
                // Rebuild when the throttle allows it, or when storage is missing or marked dirty
                if (this.storageCleaner.tryAcquire() || omniStorage == null || storageDirty) {
                        // A rebuild creates a new BrareNiaStorage, so a root storage obtained
                        // before it is not the one returned afterwards.
                        initializeStorage();
                        this.storageDirty = false;
                }
                return omniStorage.getRootStorage();
        }

        /**
         * The central loop to make tasks happen.
         * Runs cached tasks round-robin until the per-call success limit is reached.
         */
        public void doTasks(boolean isHeld, @Nullable Player player) {

                // A dirty proxy does nothing until getCachedData clears the flag.
                if (isDirty) return;

                // Early returns BEFORE attemptAbsorb to avoid wasted work when disabled
                if (this.utilityTypes.contains(UtilityType.LIMITER) && !isHeld) return;
                if (this.utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld) return;

                attemptAbsorb();
                var tasks = this.getCachedTasks();
                if (tasks != null && !tasks.isEmpty()) {
                        int attempts = tasks.size();
                        float activity = 0f;
                        // Budget of successful tasks per call: stacks 2 allow 4, or 16 while
                        // overclocked. Each call visits at most as many entries as there are
                        // tasks, and a task on cooldown still uses up one visit.
                        int successes = (int) Math.pow(2, getStacks());
                        if (this.overclock > 0) successes *= 4;
                        int completed = 0;
                        while (attempts-- > 0 && completed < successes) {
                                // The cursor wraps before use rather than after the increment, so
                                // a list that shrank between calls does not leave it past the end.
                                if (this.taskIndex >= tasks.size()) this.taskIndex = 0;
                                BrareNiaTask task = tasks.get(this.taskIndex++);
                                if (task == null || !task.isValid) continue;
                                if (task.cooldown > 0) {
                                        task.cooldown--;
                                        continue;
                                }
                                // Per-task exception isolation: a crash in one task
                                // must not cascade into killing the entire tick.
                                try {
                                        float result = runSingleTask(task, player, level);
                                        if (result > 0) {
                                                // Track each task's activity.
                                                activity += result;
                                                completed++;
                                        } else {
                                                int newCooldown = 1 + getSpeed(); // Back off while idle.
                                                task.cooldown = newCooldown;
                                        }
                                } catch (Exception e) {
                                        // Quarantine the broken task so it doesn't crash the next tick as well.
                                        task.isValid = false;
                                        // The task stays disabled for the life of this proxy; the
                                        // chat message and log line are only produced when a
                                        // player is present.
                                        if (player != null) {
                                                String res = "";
                                                if (task.resource.isPresent()) res += task.resource + " ";
                                                var text = "Omni Grid terminated task " + task.idx + " : " + res + task.action + " " + task.direction
                                                        + " with error " + e.getLocalizedMessage();
                                                player.displayClientMessage(Component.literal(text)
                                                        .withStyle(ChatFormatting.RED), false);
                                                LOGGER.info(text);
                                        }
                                }

                                if (completed >= successes) break; // Speed limit reached.
                        }
                        // The root storage's consumePrinterDrain value is added to stress once per
                        // call, after the loop.
                        this.stress += (float) getOrCreateStorage().consumePrinterDrain() ;
                        // A call with no activity also shortens the stress decay wait by one.
                        if (activity <= 0) this.stressCooldown--;
                } else {
                        stressCooldown = 0; // No tasks, cancel wait time.
                }
        }

        /**
         * Returns activity as a weighted sum: FE cost for a placed block, transfer counts for
         * pull, push and maintain, and work divided by the configured per-FE values for compress,
         * search and collect.
         */
        private float runSingleTask(BrareNiaTask task, @Nullable Player player, Level level) {
                float activity = 0f;
                // Player and open tasks don't run while in block form.
                if ((task.player || task.open) && isBlockForm) return activity;
                // Search and collect radius: range 3 gives 8 blocks.
                int range = 2 + (getRange() * 2);

                int amount = getProcessQuantity();
                // Process counts by stack level: 2 gives 4, 3 gives 16, and 0, 1 or any other
                // value gives 1; overclock doubles the result.
                int processes = getStacks();
                // Map the stack upgrade level to the number of processes per run.
                switch (processes) {
                        case 2:
                                processes = 4;
                                break;
                        case 3:
                                processes = 16;
                                break;
                        default:
                                processes = 1;
                                break;
                }
                if (this.overclock > 0) processes *=2;
                Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
                int compressPerFE = cfg.compressPerFE();
                int searchPerFE = cfg.searchPerFE();
                int vacuumPerFE = cfg.vacuumPerFE();

                if (task.player || task.isBlockTarget) {
                        if (task.maintain) {
                                // Maintain moves up to 4^stacks per call, 16 at stack level 2.
                                activity += maintainItems(player, task, (int) Math.pow(4, getStacks()));
                        } else {
                                // Player Actions
                                if (task.player && !task.isBlockTarget) {
                                        if (task.push) {
                                                activity += transferItemsToPlayer(player, true, task, amount, 1);
                                        } else if (task.pull) {
                                                activity += transferItemsToPlayer(player, false, task, amount, 1);
                                        }
                                }
                        }

                }
                // Directional push places a block.
                if (task.push && task.isDirectional) {
                        // Runs for every directional push; placeBlockFromStorage returns false
                        // when the player is null.
                        if (placeBlockTask(player, task)) {
                                activity += cfg.constructorCoreFECost();
                        }
                }
                if (task.isBlockTarget) {
                        activity += processPullPush(task, processes);
                }

                // Compress items in storage.
                if (task.compress) {
                        // Compress output counts are divided by compressPerFE, and a non-positive
                        // config value gives 0 activity.
                        float ops = basicCraftingInStorage(task, amount, level);
                        activity += safeActivity(ops, compressPerFE);
                }

                // Search pulls matching items from nearby containers.
                if (task.search) {
                        // Search gets processes + 1 operations and the full processQuantity per
                        // container; one task never runs both search and collect.
                        float moved = transferItemsFromNearbyContainers(level, task, range, amount, processes + 1);
                        activity += safeActivity(moved, searchPerFE);

                } else if (task.collect)
                { // Collect nearby items.
                        float collected =
                                collectItemsInArea(level, task, range, 64, processes + 1, player);
                        activity += safeActivity(collected, vacuumPerFE);
                }
                return activity;
        }

        /**
         * Sets a 3-call cooldown before any other check, then picks one of three targets: linked
         * containers, a single block, or one part of the player's inventories.
         */
        public int maintainItems(@Nullable Player player, BrareNiaTask task, int amountLimit) {
                task.cooldown = 3;
                if (task == null || !task.maintain) return 0;
                int desired = task.maintainAmount;
                // For XP tasks the maintain amount is used as a target level, and nothing is
                // reported as activity.
                if (player != null && task.isXP) {
                        if (this.utilityTypes.contains(UtilityType.XP_HANLDER))
                                handlePlayerXP(player, false, task.fluid, desired);
                        return 0;
                }
                int current = 0;

                if (task.isBlockTarget) {
                        // 1. Linked containers
                        if (task.linkContainer && task.cacheBlockPositions != null && !task.cacheBlockPositions.isEmpty()) {
                                return maintainItemsInLinkedContainers(player, task, amountLimit);
                        }
                        // 2. Single block target
                        if (task.blockTarget != null) {
                                return maintainItemsInBlockTarget(player, task, amountLimit);
                        }
                        return 0;
                }

                // 3. No block target — player/offhand/enderchest/container-item target
                if (player == null) return 0;

                if (task.player && task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
                        return maintainItemsInPlayerContainerItem(player, task, amountLimit);
                }

                PlayerTargetting pt = (task.playerTargetting != null) ? task.playerTargetting : PlayerTargetting.INVENTORY_HOTBAR;
                // InvWrapper indexes the inventory as the combined vanilla container, so 0 to 8 is
                // the hotbar, 9 to 35 the main inventory and 40 the offhand.
                IItemHandler fullInv = new InvWrapper(player.getInventory());
                IItemHandler scopedHandler;
                switch (pt) {
                        case HOTBAR:
                                // Player inventory from slot 0-8 only.
                                scopedHandler = new RangedInvHandler(fullInv, 0, 9);
                                for (int i = 0; i < 9; i++)
                                        current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                                break;
                        case INVENTORY_NO_HOTBAR:
                                // Player inventory from slot 9-35 only.
                                scopedHandler = new RangedInvHandler(fullInv, 9, 36);
                                for (int i = 9; i < 36; i++)
                                        current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                                break;
                        case OFFHAND:
                                // Player offHand
                                scopedHandler = new RangedInvHandler(fullInv, 40, 41);
                                current += countMatchingItemsInStack(player.getOffhandItem(), task);
                                break;
                        case ENDERCHEST:
                                // Player EnderChest
                                scopedHandler = new InvWrapper(player.getEnderChestInventory());
                                current += TransferUtils.countMatchingItems(scopedHandler, task);
                                break;
                        case INVENTORY_HOTBAR:
                        default:
                                // Player inventory, including hotbar
                                scopedHandler = fullInv;
                                for (ItemStack s : player.getInventory().items)
                                        current += countMatchingItemsInStack(s, task);
                                break;
                }
                // No block position is passed and a handler is always set, so the handler branch
                // of applyMaintainMovement serves every player target here.
                return applyMaintainMovement(player, task, current, desired, amountLimit, scopedHandler, null);
        }

        // Moves items so the target holds the desired amount:
        // positive delta moves from storage to the target, negative delta trims the excess back to storage.
        public int applyMaintainMovement(Player player, BrareNiaTask task,
                int current, int desired, int amountLimit,
                @Nullable IItemHandler handler,
                @Nullable BlockPos blockPos) {
                // Example: desired 64, current 10 and a limit of 16 move 16 from storage; current
                // 80 with the same limit moves 16 back.
                int delta = desired - current;
                if (delta == 0) return 0;
                int toMove = Math.min(Math.abs(delta), amountLimit);
                if (toMove <= 0) return 0;

                if (handler != null && blockPos != null) {
                        // Block maintain (positive = insert from storage, negative = extract to storage)
                        if (delta > 0) {
                                return moveFromStorageToHandler(task, handler, toMove);
                        }
                         return moveFromHandlerToStorage(task, handler, toMove);
                } else if (handler != null) {
                        if (delta > 0) {
                                return moveFromStorageToHandler(task, handler, toMove);
                        }
                         return moveFromHandlerToStorage(task, handler, toMove);
                } else {
                        // Player inventory maintain
                        return maintainMovementPlayerInventory(player, task, delta, toMove);
                }
        }

        /**
         * Reached only when no handler is given; the direction follows the sign of delta.
         */
        private int maintainMovementPlayerInventory(Player player, BrareNiaTask task, int delta, int amount) {
                LOGGER.warn("[Maintain-DIAG] InvMaint: delta={} amount={}", delta, amount);
                LOGGER.warn("[Maintain-DIAG] Task key={} any={} invert={}",
                    task.resource, task.any, task.isInverted());
                if (delta > 0) {
                        return moveFromStorageToPlayer(player, task, amount);
                }
                return moveFromPlayerToStorage(player, task, amount);
        }


        /**
         * Moves from the 36 main inventory stacks only, splitting matching stacks in place; what
         * storage refuses is put back through placeItemBackInInventory, which can land in another
         * slot. task.resource must be present, as get() is called on it.
         */
        private int moveFromPlayerToStorage(Player player, BrareNiaTask task, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null) return 0;
                PlatformResourceKey key = task.resource.get();
                if (!(key instanceof ItemResource itemRes)) return 0;
                int movedTotal = 0;
                for (int i = 0; i < player.getInventory().items.size() && movedTotal < amount; i++) {
                        ItemStack slot = player.getInventory().items.get(i);
                        if (!slot.isEmpty() && BrareNiaResourceHandler.matchesTask(slot, task)) {
                                int request = amount - movedTotal;
                                int toExtract = Math.min(request, slot.getCount());
                                ItemStack removed = slot.split(toExtract);
                                if (!removed.isEmpty()) {
                                        int count = removed.getCount();
                                        long inserted = storage.insert(ItemResource.ofItemStack(removed), count, Action.EXECUTE,
                                                new PlayerActor("Pull"));
                                        if (inserted < count) {
                                                int leftover = count - (int) inserted;
                                                ItemStack giveBack = removed.copy();
                                                giveBack.setCount(leftover);
                                                player.getInventory().placeItemBackInInventory(giveBack);
                                        }
                                        movedTotal += (int) inserted;
                                }
                        }
                }
                if (movedTotal > 0) player.inventoryMenu.broadcastChanges();
                return movedTotal;
        }

        private int moveFromStorageToPlayer(Player player, BrareNiaTask task, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null) return 0;
                PlatformResourceKey key = task.resource.get();
                if (!(key instanceof ItemResource itemRes)) return 0;
                int movedTotal = 0;
                // Loops until amount is reached, storage runs dry or the inventory refuses part of
                // a stack; refused items return to storage and end the loop.
                while (movedTotal < amount) {
                        int request = amount - movedTotal;
                        // Extract returns how much was actually taken; break if empty.
                        long extracted = storage.extract(itemRes, request, Action.EXECUTE, new PlayerActor("Push"));
                        if (extracted <= 0L) break;
                        // Build a real ItemStack of that size, then ask the inventory to accept it.
                        ItemStack stack = itemRes.toItemStack((int) extracted);
                        int before = stack.getCount();
                        boolean ok = player.getInventory().add(stack);

                        if (!ok || !stack.isEmpty()) {
                                int inserted = before - stack.getCount();
                                movedTotal += inserted;

                                // Put leftovers back
                                if (!stack.isEmpty()) {
                                        storage.insert(itemRes, stack.getCount(), Action.EXECUTE, new PlayerActor("Push"));
                                        // Inventory full: stop instead of looping forever
                                        break;
                                }
                        } else {
                                // The whole stack was accepted
                                movedTotal += before;
                        }
                }
                if (movedTotal > 0) player.inventoryMenu.broadcastChanges();
                return movedTotal;
        }

        /**
         * The handler is taken from the target's stored direction as it is, while the
         * linked-container path uses the opposite side.
         */
        public int maintainItemsInBlockTarget(@Nullable Player player, BrareNiaTask task, int amountLimit) {
                if (task.blockTarget == null) return 0;
                if (level == null || level.isClientSide()) return 0;
                OmniBlockTarget bt = task.blockTarget;
                BlockPos targetPos = bt.getPosition();
                Direction accessSide = bt.getDirection();
                IItemHandler handler = TransferUtils.resolveBlockHandler(level, targetPos, accessSide);
                if (handler == null) return 0;
                int current = TransferUtils.countMatchingItems(handler, task);
                int desired = task.maintainAmount;
                int delta = desired - current;
                if (delta == 0) return 0;
                int toMove = Math.min(Math.abs(delta), amountLimit);
                if (toMove <= 0) return 0;

                if (delta > 0) {
                        return moveFromStorageToHandler(task, handler, toMove);
                }
                        // Over max: extract excess from the block and dump into storage
                        return moveFromHandlerToStorage(task, handler, toMove);
        }

        /**
         * Tries each slot at most once, starting at the slot that last accepted items: with 27
         * slots and a cached index of 5 it tries 5 to 26, then 0 to 4. The item comes from
         * getResourceForTask rather than task.resource, and each attempt extracts first so only
         * what was really taken is inserted or returned.
         */
        private int moveFromStorageToHandler(BrareNiaTask task, IItemHandler targetHandler, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null || amount <= 0) return 0;

                ResourceKey key = storage.getResourceForTask(task);
                if (!(key instanceof ItemResource itemRes)) return 0;

                int slots = targetHandler.getSlots();
                if (slots <= 0) return 0;

                int movedTotal = 0;
                int startSlot = task.cachedSlotIndex;
                if (startSlot < 0 || startSlot >= slots) startSlot = 0;
                int slot = startSlot;

                for (int attempts = 0; attempts < slots && movedTotal < amount; attempts++) {
                        int request = amount - movedTotal;
                        // Extract from storage first so we know what was actually taken.
                        long extracted = storage.extract(itemRes, request, Action.EXECUTE,
                                new PlayerActor("Pull"));
                        if (extracted <= 0L) break;

                        // Create a stack to insert (count limited by extracted to avoid oversize).
                        ItemStack stack = itemRes.toItemStack((int) extracted);
                        int before = stack.getCount();

                        ItemStack remainder = targetHandler.insertItem(slot, stack, false); // execute
                        int inserted = before - (remainder.isEmpty() ? 0 : remainder.getCount());
                        if (inserted > 0) {
                                movedTotal += inserted;
                                // Return any leftover to storage
                                if (!remainder.isEmpty()) {
                                        storage.insert(itemRes, remainder.getCount(),
                                                Action.EXECUTE, new PlayerActor("Pull"));
                                }
                                task.cachedSlotIndex = slot; // Remember the slot that accepted items.
                        } else {
                                // Nothing inserted: return the extracted items to storage
                                storage.insert(itemRes, before, Action.EXECUTE, new PlayerActor("Pull"));
                        }
                        slot = (slot + 1) % slots;
                }
                return movedTotal;
        }

        /**
         * Walks slots from 0 and only handles stacks matching the task; when storage takes none,
         * the extracted items are inserted back into the same slot.
         */
        private int moveFromHandlerToStorage(BrareNiaTask task, IItemHandler targetHandler, int amount) {
                OmniRootStorage storage = getOrCreateStorage();
                if (storage == null) return 0;
                PlatformResourceKey key = task.resource.get();
                if (!(key instanceof ItemResource itemRes)) return 0;
                int movedTotal = 0;
                for (int slot = 0; slot < targetHandler.getSlots() && movedTotal < amount; slot++) {
                        ItemStack inSlot = targetHandler.getStackInSlot(slot);
                        if (!inSlot.isEmpty() && BrareNiaResourceHandler.matchesTask(inSlot, task)) {
                                int request = amount - movedTotal;
                                int toExtract = Math.min(request, inSlot.getCount());
                                ItemStack extracted = targetHandler.extractItem(slot, toExtract, false);
                                if (!extracted.isEmpty()) {
                                        int count = extracted.getCount();
                                        long inserted = storage.insert(ItemResource.ofItemStack(extracted), count, Action.EXECUTE,
                                            new PlayerActor("Pull"));
                                        if (inserted <= 0L) {
                                                // Nothing inserted — return the items to their slot
                                                ItemStack giveBack = extracted.copy();
                                                targetHandler.insertItem(slot, giveBack, false);
                                        } else {
                                                if (inserted < count) {
                                                        int leftover = count - (int) inserted;
                                                        ItemStack leftoverStack = extracted.copy();
                                                        leftoverStack.setCount(leftover);
                                                        targetHandler.insertItem(slot, leftoverStack, false);
                                                }
                                                movedTotal += (int) inserted;
                                        }
                                }
                        }
                }
                return movedTotal;
        }

        /**
         * Serves one container per call, rotating through the positions cached at construction:
         * with three positions and index 2, position 2 is used and the index returns to 0.
         */
        public int maintainItemsInLinkedContainers(Player player, BrareNiaTask task, int amountLimit) {
                if (task.cacheBlockPositions == null || task.cacheBlockPositions.isEmpty()) return 0;
                Level level = player != null ? player.level() : this.level;
                if (level == null || level.isClientSide()) return 0;
                // Rotate across scanned containers, one per fire
                if (task.linkRotationIndex >= task.cacheBlockPositions.size()) task.linkRotationIndex = 0;
                BlockPos pos = task.cacheBlockPositions.get(task.linkRotationIndex);
                task.linkRotationIndex = (task.linkRotationIndex + 1) % task.cacheBlockPositions.size();
                Direction side = (task.blockTarget != null) ? task.blockTarget.getDirection().getOpposite() : Direction.UP;
                IItemHandler handler = TransferUtils.resolveBlockHandler(level, pos, side);
                if (handler == null) return 0;
                int current = TransferUtils.countMatchingItems(handler, task);
                int desired = task.maintainAmount;
                int delta = desired - current;
                if (delta == 0) return 0;
                int toMove = Math.min(Math.abs(delta), amountLimit);
                if (toMove <= 0) return 0;
                if (delta > 0) return moveFromStorageToHandler(task, handler, toMove);
                return moveFromHandlerToStorage(task, handler, toMove);
        }

        private static int countMatchingItemsInStack(ItemStack stack, BrareNiaTask task) {
                if (stack.isEmpty()) return 0;
                if (BrareNiaResourceHandler.matchesTask(stack, task)) return stack.getCount();
                return 0;
        }

    /**
     * Only the first inventory item exposing an item handler is used, even if it holds nothing
     * matching; curios are checked only when no such item is in the main inventory. The count
     * inside that item is what applyMaintainMovement compares with the maintain amount.
     */
    public int maintainItemsInPlayerContainerItem(Player player, BrareNiaTask brareNiaTask, int limit) {
        // Try to locate the first player container item that implements IItemHandler (e.g., shulker, chest item)
        int transferred = 0;
        int want = brareNiaTask.maintainAmount;

        // Search player inventory for container items
        for (ItemStack stack : player.getInventory().items) {
            if (stack.isEmpty()) continue;
            // try item handler on ItemStack
            IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
            if (handler != null) {
                // Count matching items already in the container, then move the difference
                transferred += TransferUtils.countMatchingItems(handler, brareNiaTask);
                return applyMaintainMovement(player, brareNiaTask, transferred, want, limit, handler, null);
            }
        }
        // Also check curios if present
        if (ModList.get().isLoaded("curios")) {
            if (CuriosApi.getCuriosInventory(player).isPresent()) {
                ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                IItemHandlerModifiable equipped = curios.getEquippedCurios();
                for (int i = 0; i < equipped.getSlots(); i++) {
                    ItemStack stack = equipped.getStackInSlot(i);
                    if (stack.isEmpty()) continue;
                    IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
                    if (handler != null) {
                        transferred += TransferUtils.countMatchingItems(handler, brareNiaTask);
                        return applyMaintainMovement(player, brareNiaTask, transferred, want, limit, handler, null);
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Turns orbs in a cube of half-size range around the centre into fluid at 20 units per XP
     * point. An orb that does not fit whole keeps its remainder and ends the scan: a 10-point orb
     * with room for 150 units loses 7 points and keeps 3.
     */
    public void collectXpOrbs(int range, FluidResource fluid) {
        if (level.isClientSide) return;
        Vec3 center = taskCenterPosition.getCenter();

        AABB was = new AABB(center.x - range, center.y - range, center.z - range,
                center.x + range, center.y + range, center.z + range);

        int totalXp = 0;

        for (ExperienceOrb xp : level.getEntitiesOfClass(ExperienceOrb.class, was)) {

            if (xp.isAlive()) {

                int value = xp.value;
                long deposited = getOrCreateStorage().insert(fluid, value * 20L, Action.EXECUTE, new PlayerActor("Collect"));
                xp.value = (int) (xp.value - deposited / 20L);
                if (xp.value <= 0) {
                    xp.discard();
                    continue;
                }
                // storage could not take the whole orb
                return;
            }
        }
    }

    /**
     * Each operation re-queries the area and moves one matching entity's items, up to limit, then
     * starts over; operations stop early when a pass moves nothing. The box spans between the
     * centres of the two corner blocks, reaching range blocks each way from the centre block's
     * centre.
     */
    public int collectItemsInArea(Level level, BrareNiaTask task, int range, int limit, int maxOpsPerCooldown, @Nullable Player hasUtilBook) {
        BlockPos center = this.taskCenterPosition;
        if (level == null || limit <= 0) return 0;
        AABB aabb = new AABB(center.offset(-range, -range, -range).getCenter(), center.offset(range, range, range).getCenter());

        // XP orbs are collected first when the task is an XP task and the XP handler utility is
        // present.
        if (task.isXP && utilityTypes.contains(UtilityType.XP_HANLDER)) {
            collectXpOrbs(range, new FluidResource(task.fluid));
        }

        int totalTransferred = 0;
        int operations = Math.max(1, maxOpsPerCooldown);

        PlayerActor actor = new PlayerActor("Collect");
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        for (int op = 0; op < operations; op++) {
            boolean anyResult = false;

            // NON-MATCHING ITEMS ARE ALWAYS LEFT ON THE FLOOR.
            List<ItemEntity> candidates = level.getEntitiesOfClass(ItemEntity.class, aabb);

            for (ItemEntity ie : candidates) {
                if (!ie.isAlive()) continue;
                ItemStack stack = ie.getItem();
                if (stack.isEmpty()) continue;

                if (!BrareNiaResourceHandler.matchesTask(stack, task)) continue;

                int amountToMove = Math.min(stack.getCount(), limit);
                if (amountToMove <= 0) continue;

                ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(amountToMove));

                long inserted = storage.insert(resource, amountToMove, Action.EXECUTE, actor);
                if (inserted <= 0L) continue;

                // The entity's stack shrinks by what storage took; a partly taken stack stays on
                // the ground with the rest.
                stack.shrink((int) inserted);
                VisibleEffect(level, ie.blockPosition(), true);
                if (stack.isEmpty()) {
                    ie.discard();
                }
                totalTransferred += (int) inserted;
                anyResult = true;

                updateGridIfOpen(resource, inserted);

                break;
            }

            if (!anyResult) break;
        }

        return totalTransferred;
    }

    /**
     * Handle XP transfer for a given player, either towards a target level or as a simple push/pull.
     * - If targetLevel is not -1, this moves the player's XP towards that level by adding/removing the XP difference,
     *   limited per operation.
     * - Otherwise it performs a simple push (to player) or pull (from player) of up to 1 << (stacks * 8) XP per operation.
     *
     * XP <-> fluid mapping: 1 XP == 20 fluid units.
     */
    public void handlePlayerXP(Player player, boolean pushToPlayer, Fluid fluid, int targetLevel) {
        // Per-operation XP is 1 << (stacks × 8): 1 at stack level 0, 256 at level 1 and 65536 at
        // level 2.
        if (player.level().isClientSide) return;

        FluidResource fluidResource = new FluidResource(fluid);
        OmniRootStorage storage = getOrCreateStorage();

        int stacks = getStacks();

        // How many XP points can be moved in one op
        int perOpXp = 1 << (stacks * 8);

        final int FLUID_PER_XP = 20; // 1 xp == 20 fluid units

        // If explicit target level provided, compute XP delta and handle in fluid units
        if (targetLevel != -1) {
            int currentLevel = player.experienceLevel;

            if (currentLevel == targetLevel) return;

            int currentXp = getTotalXp(player);
            int targetXp = xpForLevel(targetLevel);

            int deltaXp = targetXp - currentXp; // positive -> need to add XP to player (pull from storage)

            // limit to operation capacity
            int xpToMove = Math.min(Math.abs(deltaXp), perOpXp);
            if (xpToMove <= 0) return;

            // Example: from level 5 to target 10 the delta is xpForLevel(10) = 160 minus the
            // current total, about 55, so roughly 105 points, capped at perOpXp; at stack level 0
            // that is 1 point, 20 fluid units, per call.
            long fluidToMove = (long) xpToMove * FLUID_PER_XP;

            if (deltaXp > 0) {
                // need XP -> extract from fluid storage and convert to xp
                long extracted = storage.extract(fluidResource, fluidToMove, Action.SIMULATE, new PlayerActor("TargetLevel-Push"));
                // The simulate pass finds how much fluid is there, and only whole-point multiples
                // are then taken: 50 units available grant 2 points and remove 40.
                if (extracted < FLUID_PER_XP) return;
                int xpGranted = (int) (extracted / FLUID_PER_XP);
                long aligned = (long) xpGranted * FLUID_PER_XP;
                storage.extract(fluidResource, aligned, Action.EXECUTE, new PlayerActor("TargetLevel-Push"));
                player.giveExperiencePoints(xpGranted);
            } else {
                // player has too much XP -> insert into storage
                int playerXp = currentXp;
                if (playerXp < xpToMove) return; // shouldn't happen but safe-guard

                // Lowering is all or nothing: storage must accept the full amount in simulation
                // before any XP is removed from the player.
                long inserted = storage.insert(fluidResource, fluidToMove, Action.SIMULATE, new PlayerActor("Pull"));
                if (inserted < fluidToMove) return;

                removeXp(player, xpToMove);

                storage.insert(fluidResource, fluidToMove, Action.EXECUTE, new PlayerActor("Pull"));
            }
            return;
        }

        // Simple push/pull based on pushToPlayer
        if (pushToPlayer) {
            // Try to extract perOpXp XP points worth from storage and give to player as XP
            long toExtract = (long) FLUID_PER_XP * perOpXp;
            long extracted = storage.extract(fluidResource, toExtract, Action.EXECUTE, new PlayerActor("Push"));
            int xpGranted = (int) (extracted / FLUID_PER_XP);
            if (xpGranted > 0) {
                player.giveExperiencePoints(xpGranted);
            }
        } else {
            // Pull XP from player into storage in fluid units
            int totalXp = getTotalXp(player);
            int xpToMove = Math.min(perOpXp, totalXp);
            if (xpToMove <= 0) return;

            // Pulling is aligned to whole points: room for 70 units removes 3 points and inserts
            // 60.
            long fluidWanting = (long) xpToMove * FLUID_PER_XP;
            long storageInsert = storage.insert(fluidResource, fluidWanting, Action.SIMULATE, new PlayerActor("Pull"));
            if (storageInsert < FLUID_PER_XP) return; // can't push even 1 XP

            // align insertion to whole XP multiples
            int xpToRemove = (int) (storageInsert / FLUID_PER_XP);

            removeXp(player, xpToRemove);

            storage.insert(fluidResource, (long) xpToRemove * FLUID_PER_XP, Action.EXECUTE, new PlayerActor("Pull"));
        }
    }

    // Remove a specific number of XP points from the player (safely)
    private static void removeXp(Player player, int amount) {
        // Zeroes level, progress and total, then gives newTotal back through giveExperiencePoints,
        // which rebuilds level and progress from the points; removing more than the player has
        // leaves 0.
        int total = getTotalXp(player);
        int newTotal = Math.max(0, total - amount);
        // set to 0 and give back newTotal as XP points
        player.experienceLevel = 0;
        player.experienceProgress = 0.0f;
        player.totalExperience = 0;
        player.giveExperiencePoints(newTotal);
    }

    // Standard xp-for-level formulas
    // xpForLevel returns total xp needed to get from level 0 to `level`
    public static int xpForLevel(int level) {
        // Examples: reaching level 16 takes 352 points, level 17 takes 394 and level 32 takes
        // 1628.
        if (level <= 16) {
            return (int) (level * level + 6 * level);
        } else if (level <= 31) {
            return (int) (2.5 * level * level - 40.5 * level + 360.0);
        } else {
            return (int) (4.5 * level * level - 162.5 * level + 2220.0);
        }
    }

    /**
     * Adds the rounded fraction of the next level's cost to the level base: at level 5 (55 points)
     * with progress 0.5 and 17 points needed for the next level, the total is 55 + 9.
     */
    private static int getTotalXp(Player player) {
        // player.experienceLevel is current integer level, experienceProgress is fractional progress to next level
        int level = player.experienceLevel;
        float progress = player.experienceProgress; // 0..1
        int xp = xpForLevel(level);
        int xpPer = player.getXpNeededForNextLevel();
        xp += Math.round(progress * xpPer);
        return xp;
    }

    /**
     * Energy and XP tasks are handed off and always report 0. For items, up to maxOperations
     * rounds run while the total is below the limit, each round aimed at one place chosen by
     * playerTargetting.
     */
    public long transferItemsToPlayer(Player player, boolean pushToPlayer, BrareNiaTask brareNiaTask, int totalLimit, int maxOperationsPerCooldown){
        if (totalLimit <= 0) return 0;
        long totalTransferred = 0;
        int maxOperations = Math.max(1, maxOperationsPerCooldown);
        OmniRootStorage storage = getOrCreateStorage();

        if (brareNiaTask.isEnergy) {
            transferEnergy(player, pushToPlayer, brareNiaTask);
            return 0L;
        }

        if (brareNiaTask.isXP) {
            if (utilityTypes.contains(UtilityType.XP_HANLDER)) {
                handlePlayerXP(player, pushToPlayer, brareNiaTask.fluid, -1);
            }
            return 0L;
        }
        Predicate<ItemStack> matcher = itemToInsert -> BrareNiaResourceHandler.matchesTask(itemToInsert, brareNiaTask);

        for (int op = 0; op < maxOperations && (totalTransferred < totalLimit); op++) {
            long moved = 0L;

            // OFFHAND
            if (brareNiaTask.playerTargetting == PlayerTargetting.OFFHAND) {
                // Single-slot view of the offhand: insertion goes only onto an empty slot or a
                // stack with the same item and components, up to the item's max stack size, and
                // extraction shrinks the offhand stack in place.
                IItemHandler offhand = new IItemHandler() {
                    @Override
                    public int getSlots() {
                        return 1;
                    }

                    @Override
                    public ItemStack getStackInSlot(int slot) {
                        return player.getInventory().offhand.get(0);
                    }

                    @Override
                    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                        ItemStack slotStack = player.getInventory().offhand.get(0);

                        if (!slotStack.isEmpty()
                                && !ItemStack.isSameItemSameComponents(slotStack, stack)) {
                            return stack;
                        }

                        int maxStack = stack.getMaxStackSize();
                        int space = slotStack.isEmpty() ? maxStack : maxStack - slotStack.getCount();

                        if (space <= 0) return stack;

                        ItemStack remainder = stack.copy();
                        int inserted = Math.min(space, remainder.getCount());

                        if (!simulate) {
                            if (slotStack.isEmpty()) {
                                // Into an empty offhand the split part of the copy is stored, and
                                // remainder keeps the rest.
                                player.getInventory().offhand.set(0, remainder.split(inserted));
                            } else {
                                slotStack.grow(inserted);
                                remainder.shrink(inserted);
                            }
                        } else {
                            remainder.shrink(inserted);
                        }

                        return remainder;
                    }

                    @Override
                    public ItemStack extractItem(int slot, int amount, boolean simulate) {
                        ItemStack slotStack = player.getInventory().offhand.get(0);
                        if (slotStack.isEmpty()) return ItemStack.EMPTY;

                        int toRemove = Math.min(amount, slotStack.getCount());
                        ItemStack result = slotStack.copyWithCount(toRemove);

                        if (!simulate) {
                            slotStack.shrink(toRemove);
                        }

                        return result;
                    }

                    @Override
                    public int getSlotLimit(int slot) {
                        return 64;
                    }

                    @Override
                    public boolean isItemValid(int slot, ItemStack stack) {
                        return true;
                    }
                };

                moved = handleHandlerTransfer(offhand, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player);

            } else if (brareNiaTask.playerTargetting == PlayerTargetting.ENDERCHEST) {
                IItemHandler ender = new InvWrapper(player.getEnderChestInventory());
                int size = ender.getSlots();
                // slotEnd is passed as the last index, not one past it.
                moved = handleHandlerTransfer(ender, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player, 0, size - 1);
            } else {
                IItemHandler inv = new InvWrapper(player.getInventory());
                int slotStart = 0;
                int slotEnd = inv.getSlots() - 1;

                // Without a playerTargetting, or for other values, the whole wrapper range is
                // used, which also covers the armor and offhand slots.
                if (brareNiaTask.playerTargetting != null) switch (brareNiaTask.playerTargetting) {
                    case HOTBAR -> {
                        slotStart = 0;
                        slotEnd = 8;
                    }
                    case INVENTORY_NO_HOTBAR -> {
                        slotStart = 9;
                        slotEnd = 35;
                    }
                    case INVENTORY_HOTBAR -> {
                        slotStart = 0;
                        slotEnd = 35;
                    }
                }

                // CONTAINER ITEMS: iterate player's inventory and curios
                if (brareNiaTask.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
                    // player's normal inventory
                    for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                        // Every inventory item exposing an item handler is visited in one pass;
                        // this branch returns after the pass, so further rounds of maxOperations
                        // do not repeat it.
                        ItemStack stack = player.getInventory().getItem(invSlot);
                        if (stack.isEmpty()) continue;
                        IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
                        if (handler == null) continue;
                        long m = handleHandlerTransfer(handler, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player);
                        if (m > 0) {
                            totalTransferred += m;
                            if (totalTransferred >= totalLimit) return totalTransferred;
                        }
                    }

                    // curios
                    if (ModList.get().isLoaded("curios")) {
                        if (CuriosApi.getCuriosInventory(player).isPresent()) {
                            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                            IItemHandlerModifiable equipped = curios.getEquippedCurios();
                            for (int cSlot = 0; cSlot < equipped.getSlots(); cSlot++) {
                                ItemStack stack = equipped.getStackInSlot(cSlot);
                                if (stack.isEmpty()) continue;
                                IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
                                if (handler == null) continue;
                                long m = handleHandlerTransfer(handler, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player);
                                if (m > 0) {
                                    totalTransferred += m;
                                    if (totalTransferred >= totalLimit) return totalTransferred;
                                }
                            }
                        }
                    }
                    return totalTransferred;
                }

                // not CONTAINER_ITEMS or ENDERCHEST: handle normal ranges or handler
                if (brareNiaTask.playerTargetting == PlayerTargetting.CONTAINER_ITEMS || brareNiaTask.playerTargetting == PlayerTargetting.ENDERCHEST) {
                    // already handled above
                } else {
                    moved = handleHandlerTransfer(inv, storage, pushToPlayer, matcher, (int)(totalLimit - totalTransferred), player, slotStart, slotEnd);
                }
            }

            totalTransferred += moved;
        }

        return totalTransferred;
    }

    // Helper that handles pushing or pulling between a single IItemHandler and the network storage limited to a transfer count
    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> matcher, int transferLimit, Player player) {
        // Uses the handler's full slot range.
        return handleHandlerTransfer(handler, storage, pushToPlayer, matcher, transferLimit, player, 0, handler.getSlots() - 1);
    }

    // Variant for limited slot ranges
    private long handleHandlerTransfer(IItemHandler handler, OmniRootStorage storage, boolean pushToPlayer, Predicate<ItemStack> matcher, int transferLimit, Player player, int slotStart, int slotEnd) {
        // Push inserts into the handler for real before extracting the same count from storage and
        // counts what storage gave; pull extracts matching items from the range up to the limit
        // and counts what storage accepted.
        long moved = 0L;
        if (pushToPlayer) {
            // push from storage -> handler
            for (ResourceAmount entry : storage.getAll()) {

                if (moved >= transferLimit) return moved;
                if (entry.resource() instanceof ItemResource ir) {

                    ItemStack candidate = ir.toItemStack();
                    if (!matcher.test(candidate)) continue;
                    // Example: 300 stored, a limit of 64 and 10 already moved offer 54.
                    int want = (int) Math.min(entry.amount(), transferLimit - moved);
                    ItemStack sim = candidate.copyWithCount(want);
                    ItemStack leftover = TransferUtils.insertIntoHandlerRange(handler, sim, slotStart, slotEnd, false);
                    int inserted = want - leftover.getCount();
                    if (inserted > 0) {
                        long extracted = storage.extract(ir, inserted, Action.EXECUTE, new PlayerActor("Push"));

                        moved += extracted;

                        updateGridIfOpen(ir, -extracted);
                    }
                }
            }
        } else {
            // pull from handler -> storage
            // extract matching items from the provided slot range in up to transferLimit
            ItemStack extracted = TransferUtils.extractMatchingRange(handler, matcher, transferLimit, slotStart, slotEnd, false);
            if (!extracted.isEmpty()) {
                ItemResource ir = ItemResource.ofItemStack(extracted);
                long inserted = storage.insert(ir, extracted.getCount(), Action.EXECUTE, new PlayerActor("Pull"));
                moved += inserted;
                updateGridIfOpen(ir, inserted);
            }
        }
        return moved;
    }

    /**
     * Returns the number of items moved. Each operation first retries the container that last gave
     * items, then scans a rotating twentieth of the cube around the centre, and operations stop
     * when a scan finds nothing.
     */
    public int transferItemsFromNearbyContainers(Level level, BrareNiaTask brareNiaTask, int searchRadius, int moveLimit, int packageHunger) {
        if (moveLimit <= 0) return 0;
        BlockPos position = this.taskCenterPosition;
        OmniRootStorage unifiedStorage = getOrCreateStorage();
        if (unifiedStorage == null) return 0;
        int totalTransferred = 0;
        // packageHunger below 2 still gives one operation.
        int operations = packageHunger >= 2 ? packageHunger : 1;
        Player player = this.player != null ? level.getPlayerByUUID(this.player) : null;
        Direction accessDirection = brareNiaTask.mcDirection != null ? brareNiaTask.mcDirection : Direction.UP;

        for (int op = 0; op < operations; op++) {
            boolean anyResult = false;
            if (brareNiaTask.lastContainer != null && brareNiaTask.lastContainerDirection != null) {
                BlockEntity be = level.getBlockEntity(brareNiaTask.lastContainer);
                if (be != null) {
                    IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, brareNiaTask.lastContainer, be.getBlockState(), be, brareNiaTask.lastContainerDirection);
                    if (handler != null) {
                        int moved = tryTransferFromHandler(handler, brareNiaTask, moveLimit, player);
                        VisibleEffect(level, brareNiaTask.lastContainer, moved > 0);
                        if (moved > 0) {
                            totalTransferred += moved;
                            // A success here moves to the next operation without advancing the
                            // rotation.
                            continue;
                        }
                    }
                }
                brareNiaTask.lastContainer = null;
                brareNiaTask.lastContainerDirection = null;
            }

            // only every 20th position is checked per pass, rotating through the area
            int containerRotation = brareNiaTask.containerRotation % 20;
            int counter = 0;
            for (BlockPos checkPos : BlockPos.betweenClosed(position.offset(-searchRadius, -searchRadius, -searchRadius), position.offset(searchRadius, searchRadius, searchRadius))) {
                // Example: radius 2 is a 5 × 5 × 5 cube of 125 positions; a pass checks every
                // twentieth position offset by the rotation, about 7 of them, and 20 passes cover
                // the whole cube.
                if (counter % 20 != containerRotation) {
                    counter++;
                    continue;
                }
                counter++;
                BlockEntity be = level.getBlockEntity(checkPos);
                if (be == null) continue;

                if (!InteractionUtils.canInteractWithBlock(player, level, checkPos, accessDirection)) {
                    continue;
                }

                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, checkPos, be.getBlockState(), be, accessDirection);
                if (handler == null) continue;
                int moved = tryTransferFromHandler(handler, brareNiaTask, moveLimit, player);
                VisibleEffect(level, checkPos, moved > 0);
                if (moved > 0) {
                    totalTransferred += moved;
                    brareNiaTask.lastContainer = checkPos;
                    brareNiaTask.lastContainerDirection = accessDirection;
                    anyResult = true;
                    break;
                }
            }

            // After the twentieth pass the rotation is back at 0 and the task rests for 100 calls.
            brareNiaTask.containerRotation = (brareNiaTask.containerRotation + 1) % 20;
            if (brareNiaTask.containerRotation == 0) {
                brareNiaTask.cooldown = 100;
            }

            if (!anyResult) break;
        }

        return totalTransferred;
    }

    /**
     * Moves from the first matching slot only and returns there. Storage is filled first, then the
     * handler is emptied by what storage took; if the handler gives less, the surplus is extracted
     * from storage again. A 40-item slot with a limit of 16 moves 16.
     */
    public int tryTransferFromHandler(IItemHandler handler, BrareNiaTask brareNiaTask, int moveLimit, Player player) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        int moved = 0;
        PlayerActor actor = new PlayerActor("Search");
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            if (BrareNiaResourceHandler.matchesTask(stack, brareNiaTask)) {
                int canMove = Math.min(stack.getCount(), moveLimit);
                ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(canMove));
                long inserted = storage.insert(resource, canMove, Action.EXECUTE, actor);
                if (inserted > 0L) {
                    long taken = handler.extractItem(i, (int) inserted, false).getCount();
                    if (taken < inserted) storage.extract(resource, inserted - taken, Action.EXECUTE, actor);
                    inserted = taken;
                    if (inserted <= 0L) continue;
                    updateGridIfOpen(stack, inserted);
                    moved = (int) inserted;
                    return moved;
                }
            }
        }
        return moved;
    }

    /**
     * Transfers energy between the proxxy and a player's inventory or targeted blocks.
     *
     * @param player    Target player
     * @param pushToPlayer true = Proxxy → Player, false = Player → Proxxy
     * @param omniTask  Transfer task
     * @return Total energy transferred (FE)
     */
    public long transferEnergy(Player player, boolean pushToPlayer, BrareNiaTask omniTask) {

        // Limit per call is 1000 × 4^(energy + stacks): energy 1 and stacks 1 give 16000 FE, and
        // creative removes the limit. Block targets are handled first; otherwise the player's
        // inventory, offhand, ender chest or the items inside container items are charged or
        // drained.
        OmniRootStorage os = getOrCreateStorage();
        long transferred = 0;

        int systemTransferLimit = 1000;
        long maxAmountToTransfer;
        if (os.hasUtilityType(UtilityType.CREATIVE)) {
            maxAmountToTransfer = Long.MAX_VALUE;
        } else {
            maxAmountToTransfer = (long) (systemTransferLimit* Math.pow(4, getEnergy() + getStacks()));//1,4,16,64
            if (maxAmountToTransfer <= 0)
                return transferred;
        }

        //Block Targetting Logic

        if (omniTask.isBlockTarget) {
            Level level = player.level();

            if (omniTask.cacheBlockTargets == null || omniTask.cacheBlockTargets.isEmpty()) {
                // Cached on first use, so the block targets found here stay fixed for the task.
                omniTask.cacheBlockTargets = omniTask.linkContainer ?
                    TransferUtils.discoverLinkedBlockTargets(level, omniTask.blockTarget) :
                    List.of(omniTask.blockTarget);
            }

            for (OmniBlockTarget bt : omniTask.cacheBlockTargets) {
                if (bt == null) continue;

                if (transferred >= maxAmountToTransfer)
                    break;

                BlockPos pos = bt.getPosition();
                Direction dir = bt.getDirection();

                // Distance is measured from the player, not the grid, against the squared remote
                // range: with range 18, a squared distance up to 324.
                if (player.blockPosition().distSqr(pos) > getRemoteRange() * getRemoteRange())
                    continue;

                BlockEntity be = level.getBlockEntity(pos);
                if (be == null)
                    continue;

                IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, level.getBlockState(pos), be, dir);
                if (target == null)
                    continue;

                long remaining = maxAmountToTransfer - transferred;

                long moved = 0;

                if (pushToPlayer) {
                    // === Proxxy → Target ===
                    long energyAvailable = RefinedTypesUtil.safeEnergyExtract(os, remaining, Action.EXECUTE);

                    if (energyAvailable > 0) {
                        int canReceive = target.receiveEnergy((int) Math.min(energyAvailable, Integer.MAX_VALUE), false);
                        moved = canReceive;

                        long leftover = energyAvailable - canReceive;
                        if (leftover > 0) {
                            RefinedTypesUtil.safeEnergyInsert(os, leftover, Action.EXECUTE);
                        }
                    }
                }else {
                    // === Target → Proxxy ===
                    //pull from the target
                    int energyAvailable = target.extractEnergy((int) Math.min(remaining, Integer.MAX_VALUE), false);

                    if (energyAvailable > 0) {
                        //insert into proxxy
                        long accepted = RefinedTypesUtil.safeEnergyInsert(os, energyAvailable, Action.EXECUTE);
                        moved = accepted;

                        long leftover = energyAvailable - accepted;
                        //push back to the target (This is what we didnt take)
                        if (leftover > 0) {
                            target.receiveEnergy((int) Math.min(leftover, Integer.MAX_VALUE), false);
                        }
                    }
                }

                transferred += moved;
                VisibleEffect(level, pos, moved > 0);
            }

            //this is the end of the block targetting logic
            return transferred;
        }

        //Inventory Targetting Logic
        Inventory inv = player.getInventory();

        int start = 0;
        int end = inv.items.size();

        if (omniTask.playerTargetting != null) {
            switch (omniTask.playerTargetting) {
                case INVENTORY_HOTBAR -> {
                    start = 0;
                    end = 36;
                }
                case HOTBAR -> {
                    start = 0;
                    end = 9;
                }
                case INVENTORY_NO_HOTBAR -> {
                    start = 9;
                    end = 36;
                }
                case OFFHAND -> {
                    // Offhand and ender chest return at once and skip the curios pass below.
                    return chargeItemEnergy(inv.offhand.get(0), pushToPlayer, maxAmountToTransfer, maxAmountToTransfer);
                }
                case ENDERCHEST -> {
                    Container ender = player.getEnderChestInventory();
                    return chargeContainerEnergy(ender, pushToPlayer, maxAmountToTransfer, maxAmountToTransfer);
                }
                case CONTAINER_ITEMS -> { //search for bags and charge the items inside those
                    // Scan items that are containers (bundles, shulker boxes, bags, etc.)

                    // === Player main inventory ===
                    for (int i = 0; i < player.getInventory().items.size(); i++) {
                        if (transferred >= maxAmountToTransfer)
                            break;

                        ItemStack stack = player.getInventory().getItem(i);
                        if (stack.isEmpty())
                            continue;

                        transferred = tryTransferFromContainerItem(stack, player, transferred, maxAmountToTransfer, maxAmountToTransfer, pushToPlayer);
                    }

                    // === Curios slot items (if Curios is installed) ===
                    if (ModList.get().isLoaded("curios")) {
                        Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
                        if (opt.isPresent()) {
                            ICuriosItemHandler handler = opt.get();
                            int slotCount = handler.getSlots();

                            for (int i = 0; i < slotCount; i++) {
                                if (transferred >= maxAmountToTransfer)
                                    break;

                                ItemStack stack = handler.getEquippedCurios().getStackInSlot(i);
                                if (stack.isEmpty())
                                    continue;

                                transferred = tryTransferFromContainerItem(stack, player, transferred, maxAmountToTransfer, maxAmountToTransfer, pushToPlayer);
                            }
                        }
                    }

                    return transferred;
                }
            }
        }

        // === Inventory Logic ===
        for (int i = start; i < end && transferred < maxAmountToTransfer; i++) {
            // Items without an energy capability are passed over; the remaining limit shrinks by
            // what each item moved.
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty())
                continue;

            IEnergyStorage itemCap = stack.getCapability(Capabilities.EnergyStorage.ITEM, null);
            if (itemCap == null)
                continue;

            long moved = chargeItemEnergy(stack, pushToPlayer, maxAmountToTransfer - transferred, maxAmountToTransfer);

            if (moved > 0)
                inv.setChanged();

            transferred += moved;
        }

        // === Curios slot items (if Curios is installed) ===
        if (ModList.get().isLoaded("curios")) {
            // Equipped curios are charged or drained with whatever limit the inventory left.
            Optional<ICuriosItemHandler> opt = CuriosApi.getCuriosInventory(player);
            if (opt.isPresent()) {
                ICuriosItemHandler handler = opt.get();
                int slotCount = handler.getSlots();

                for (int i = 0; i < slotCount; i++) {
                    if (transferred >= maxAmountToTransfer)
                        break;

                    ItemStack stack = handler.getEquippedCurios().getStackInSlot(i);
                    if (stack.isEmpty())
                        continue;

                    IEnergyStorage itemCap = stack.getCapability(Capabilities.EnergyStorage.ITEM, null);
                    if (itemCap == null)
                        continue;

                    long moved = chargeItemEnergy(stack, pushToPlayer, maxAmountToTransfer - transferred, maxAmountToTransfer);
                    if (moved > 0)
                        inv.setChanged();

                    transferred += moved;
                }
            }
        }

        return transferred;
    }

    /**
     * Charges or drains all items inside a Container (like the player's ender chest).
     */
    public long chargeContainerEnergy(Container cont, boolean pushToPlayer, long limit, long maxPerTick) {
        // Stops once limit is reached, while maxPerTick caps each item separately.
        long transferred = 0;

        for (int i = 0; i < cont.getContainerSize() && transferred < limit; i++) {
            ItemStack stack = cont.getItem(i);
            if (stack.isEmpty()) continue;

            long moved = chargeItemEnergy(stack, pushToPlayer, limit - transferred, maxPerTick);
            transferred += moved;
        }

        return transferred;
    }

    /**
     * Attempts to push or pull energy from a single item.
     * Accounts for proxxy-to-proxxy restriction (will not act on Omni Grid Items).
     */
    public long chargeItemEnergy(ItemStack stack, boolean pushToPlayer, long limit, long maxPerTick) {
        // Each call is capped by the smaller of limit and maxPerTick, and leftover goes back where
        // it came from: to storage on push, to the item on pull.
        IEnergyStorage itemCap = stack.getCapability(Capabilities.EnergyStorage.ITEM, null);
        if (itemCap == null) return 0;

        // Prevent proxxy-to-proxxy interaction
        if (stack.getItem() instanceof BrareNiaBlockItem) return 0;

        long moved = 0;

        if (pushToPlayer) {//proxxy to player
            long energyAvailable = Math.min(limit, maxPerTick);
            energyAvailable = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), energyAvailable, Action.EXECUTE);
            if (energyAvailable <= 0) return 0;

            int accepted = itemCap.receiveEnergy((int) Math.min(energyAvailable, Integer.MAX_VALUE), false);
            moved = accepted;

            long leftover = energyAvailable - accepted;
            if (leftover > 0) {
                RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), leftover, Action.EXECUTE);
            }

        } else {//player to proxxy
            long canExtract = Math.min(limit, maxPerTick);
            int extracted = itemCap.extractEnergy((int) Math.min(canExtract, Integer.MAX_VALUE), false);
            if (extracted <= 0) return 0;

            long inserted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
            moved = inserted;

            long leftover = extracted - inserted;
            // if we couldnt fit, put the rest back
            if (leftover > 0) {
                itemCap.receiveEnergy((int) leftover, false);
            }
        }

        return moved;
    }

    /**
     * Attempts to transfer energy to or from the items held inside a container item.
     */
    private long tryTransferFromContainerItem(ItemStack containerStack, Player player, long movedTotal, long amountLimit, long maxPerTick, boolean pushToPlayer) {
        // Charges or drains items stored inside a container item slot by slot and returns the new
        // running total; each item that moved energy is taken out of its slot and inserted back.
        IItemHandler handler = containerStack.getCapability(Capabilities.ItemHandler.ITEM, null);
        if (handler == null)
            return movedTotal;

        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack inside = handler.getStackInSlot(i);
            if (inside.isEmpty())
                continue;

            IEnergyStorage es = inside.getCapability(Capabilities.EnergyStorage.ITEM, null);
            if (es == null)
                continue;

            // The room left under amountLimit, further capped by maxPerTick, bounds each inner
            // item.
            long maxToMove = Math.min(amountLimit - movedTotal, maxPerTick);
            long moved = 0;

            if (pushToPlayer) {
                long extracted = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), maxToMove, Action.EXECUTE);
                if (extracted > 0) {
                    int received = es.receiveEnergy((int) Math.min(extracted, Integer.MAX_VALUE), false);
                    long leftover = extracted - received;
                    if (leftover > 0)
                        RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), leftover, Action.EXECUTE);
                    moved = received;
                }
            } else {
                int extracted = es.extractEnergy((int) Math.min(maxToMove, Integer.MAX_VALUE), false);
                if (extracted > 0) {
                    long inserted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
                    long leftover = extracted - inserted;
                    if (leftover > 0)
                        es.receiveEnergy((int) leftover, false);
                    moved = inserted;
                }
            }

            if (moved > 0) {
                movedTotal += moved;
                updateGridIfOpen(EnergyResource.createEnergyResource(), moved);
                handler.extractItem(i, inside.getCount(), false);
                handler.insertItem(i, inside, false);
                if (movedTotal >= amountLimit)
                    break;
            }
        }
        return movedTotal;
    }

    // Work units per configured FE cost; zero when the config value is not positive
    public static float safeActivity(float workUnits, int perFeConfig) {
        // Example: 32 work units with a perFE value of 8 give 4.0.
        if (perFeConfig <= 0) {
            return 0.0F;
        }
        return workUnits / perFeConfig;
    }

    //storage

    public void initializeStorage() {
        //internal storages
        cachedStorageCount = 0;
        // Sources are listed in a fixed order: external storages, disks, linked grids, then
        // sources added from outside.
        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);

        List<Storage> initialStorageList = new ArrayList<>(); //so initially no storages to declare

        //add external storage keys to this storage
        initialStorageList.addAll(externalStorageProviders);

        List<UUID> ids = getUuids();
        for (UUID id : ids) {
            repo.get(id).ifPresentOrElse(
                initialStorageList::add,
                () -> LOGGER.warn("[Proxxy][getOrCreateStorage] No storage found for {}", id)
            );

            // Without the DISK_DRIVE core only the first disk id is tried, whether or not it was
            // found; linked grids follow the same rule.
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                break;
            }
        }

        cachedStorageCount = initialStorageList.size();

        for (UUID id : linkedOmniGrids) {
            OmniProxxyStorage lrops = new OmniProxxyStorage(id);
            initialStorageList.add(lrops);

            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) {
                break;
            }
        }

        initialStorageList.addAll(addedSources);
        omniStorage = new BrareNiaStorage(initialStorageList);

        OmniRootStorage os = omniStorage.getRootStorage();
        // Listeners added through addListener are attached again so they follow the new root
        // storage.
        addedListeners.forEach(os::addListener);

        // Utility types and restrictions are rebuilt from the pattern slots: utility items,
        // bundles, and regulators that carry a resource, an amount and a restriction mode.
        os.utilityTypes.clear();
        os.restrictionList = new ArrayList<>();

        for (int i = OmniUtilityInventory.PATTERN_SLOTS_START; i < OmniUtilityInventory.PATTERN_SLOTS_END; i++) {
            ItemStack item = inventory.getItem(i);
            if (item.getItem() instanceof OmniUtilityItem util) {//if is omni utility item then check the class and enable
                os.addUtilityType(util.getUtilityType());
            }
            if (item.getItem() instanceof UtilityBundle) {
                os.addUtilityTypesFromBundle(item);
            }
            if (item.getItem() instanceof OmniRegulator regulator && item.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState())) {
                RegulatorUpgradeState state = item.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState());
                state.resource().ifPresent(res -> {
                    os.addRestriction(new StorageRestriction(res, state.amount(), item.get(DataComponents.INSTANCE.getRestrictionMode())));
                });
            }

        }

        // The field now refers to the root storage's list, so both stay one object until the next
        // rebuild or reassignment.
        utilityTypes = os.utilityTypes;
        if (os.hasUtilityType(UtilityType.CREATIVE)) {
            energy = 4;
        }
    }

    //grid updates

    public void updateGridIfOpen(ResourceKey stack, long amount) {
        // Non-platform keys are dropped; platform keys go on with the amount set to zero.
        if (stack instanceof PlatformResourceKey res) {
            amount = 0;// delta updates are disabled
            updateGridIfOpen(res, amount);
        }
    }

    public void updateGridIfOpen(ItemStack stack, long amount) {
        amount = 0;// delta updates are disabled

        updateGridIfOpen(ItemResource.ofItemStack(stack), amount);
    }

    /**
     * With the amount forced to zero, the check below returns at once. Past it, the routing picks
     * block-grid viewers of this uuid, the owner's open menu, or any viewer while the owner is
     * offline.
     */
    public void updateGridIfOpen(PlatformResourceKey resource, long amount) {
        amount = 0;// delta updates are disabled

        if (amount == 0) {
            return;
        }

        UUID ownerId = this.player;
        ServerLevel serverLevel = (level instanceof ServerLevel sl) ? sl : null;

        if (ownerId == null) {
            // Block grid broadcast only.
            if (serverLevel == null) return;
            for (ServerPlayer sp : getViewers()) {
                if (!(sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) || menu.storageReference != uuid) continue;
                menu.recordDelta(resource, amount);
            }
            return;
        }

        // Player grid: update sender if they have the menu open.
        ServerPlayer sp = null;
        if (serverLevel != null) {
            sp = serverLevel.getServer().getPlayerList().getPlayer(ownerId);
        }

        if (sp == null) {
            // Player offline: broadcast to any viewers of this grid.
            if (serverLevel == null) return;
            for (ServerPlayer viewer : getViewers()) {
                if (viewer.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    menu.recordDelta(resource, amount);
                }
            }
            return;
        }

        if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            menu.recordDelta(resource, amount);
            if (menu.brareNia.storage == null) {
                return;
            }
        }
    }

    /**
     * Calls left before updateStress syncs again.
     */
    private int stressSyncCooldown = 0;
    private static final boolean DEBUG_PROCESSING = false;

    /**
     * Syncs on one call in 21: the post-decrement lets through the call that sees 0 and resets the
     * count to 20. Each sync writes the bruteforce flag, stress as an int and stored power into
     * every open menu for this grid.
     */
    public void updateStress(EnergyStorage eStorage) {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Throttle all logic to 1 second (20 ticks)
        if (stressSyncCooldown-- > 0) return;
        stressSyncCooldown = 20;

        MinecraftServer server = serverLevel.getServer();
        if (server == null) return;

        // Sync to viewers
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu && uuid.equals(menu.storageReference)) {
                menu.containerData.set(3, getCachedData().bruteforce ? 1 : 0);//bruteforce flag
                menu.containerData.set(4, (int) stress);//stress
                menu.containerData.setPower(eStorage.getStored()); // update container power data
                menu.broadcastChanges();
            }
        }
    }

    /**
     * Lists online players whose open menu references this grid's uuid; empty on the client.
     */
    public List<ServerPlayer> getViewers() {
        List<ServerPlayer> list = new ArrayList<>();
        if (!(level instanceof ServerLevel serverLevel)) return list; // empty for clients

        MinecraftServer server = serverLevel.getServer();
        if (server == null) return list;

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.containerMenu instanceof AbstractBrareNiaContainerMenu menu &&
                uuid.equals(menu.storageReference)) {
                list.add(p);
            }
        }

        return list;
    }

    /**
     * Adds amount to the furnace queue: an occupied slot with the same input and components
     * absorbs it, otherwise the first free slot of the eight takes it. Returns false when all
     * eight hold other items.
     */
    public boolean queueSmelting(MergedPattern pattern, @Nullable Player player, long amount) {
        if (pattern == null || pattern.getInputs().isEmpty()) {
            return false; // nothing valid
        }

        ItemStack input = pattern.getInputs().getFirst();
        if (input.isEmpty()) return false;

        ItemResource inputResource = ItemResource.ofItemStack(input);

        boolean isBlockGrid = this.blockPos != null;
        List<ServerPlayer> viewers = Collections.emptyList();
        // Viewers' menus are updated only when a block grid queues without a player, and the
        // player's own menu only on a held grid.
        if (isBlockGrid && player == null && level instanceof ServerLevel serverLevel) {
            viewers = getViewers();
        }

        //merge feature
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey existing = commandData.getSmeltingItem(i);
            long existingAmount = commandData.furnaceData.toSmelt[i];

            if (existing instanceof ItemResource existingRes
                && existingAmount > 0
                && ItemStack.isSameItemSameComponents(existingRes.toItemStack(), input)) {

                long newAmount = existingAmount + amount;
                boolean changed = newAmount != existingAmount;
                if (changed) {
                    commandData.furnaceData.toSmelt[i] = newAmount;

                    if (!isBlockGrid && player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                        updateClientSmeltSlot(menu, i, inputResource, newAmount);
                    }

                    if (isBlockGrid) {//send to all available viewers
                        for (ServerPlayer sp : viewers) {
                            if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                updateClientSmeltSlot(menu, i, inputResource, newAmount);
                            }
                        }
                    }
                }

                return true;
            }
        }

        for (int i = 0; i < 8; i++) {
            PlatformResourceKey existing = commandData.getSmeltingItem(i);
            long existingAmount = commandData.furnaceData.toSmelt[i];

            // A slot counts as free when its key is missing or not an item, its amount is not
            // positive, or its item stack is empty.
            boolean slotEmpty = existing == null
                || !(existing instanceof ItemResource)
                || existingAmount <= 0
                || ((ItemResource) existing).toItemStack().isEmpty();

            if (slotEmpty) {
                commandData.setSmeltingItem(i, inputResource);

                commandData.furnaceData.toSmelt[i] = amount;

                if (!isBlockGrid && player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    updateClientSmeltSlot(menu, i, inputResource, amount);
                }

                if (isBlockGrid) {
                    for (ServerPlayer sp : viewers) {
                        if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                            updateClientSmeltSlot(menu, i, inputResource, amount);
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Writes only when the stored entry differs from the new resource and amount.
     */
    private void updateClientSmeltSlot(AbstractBrareNiaContainerMenu menu, int index, ItemResource resource, long amount) {
        var FurnaceEntry = menu.furnaceContainer.get(index);
        if (FurnaceEntry == null || FurnaceEntry.amount() != amount || !FurnaceEntry.resource().equals(resource)) {
            menu.furnaceContainer.set(index, new ResourceAmount(resource, amount));
            menu.furnaceContainer.toItemContainer().setChanged();
        }
    }

    /**
     * Every Refined Storage pattern found in the slots; getPatterns returns this set, and new
     * pattern listeners are replayed from it.
     */
    public final Set<Pattern> allPatterns = new HashSet<>();

    /**
     * Tracker refresh for a held grid: the cooldown drops by 10 per call, so a rate of 100 skips
     * ten calls. When two of the four slots track the same key, only the later slot gets the
     * amount, because the map keeps the last index.
     */
    public void updateTracked(ServerPlayer player, UUID trackerUuid) {
        if (getCachedData() == null) return;

        if (updateTrackerCD > 0) {
            updateTrackerCD -= 10;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = getCachedData().tracked;
        if (tracked == null) return;

        Map<PlatformResourceKey, Integer> keyToIndex = new HashMap<>();
        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldTrackValues = new long[4];

        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldTrackValues[i] = trackValues[i];
            if (tracked[i] == null) continue;
            keyToIndex.put(tracked[i], i);
            trackValues[i] = 0;
        }

        if (keyToIndex.isEmpty()) return;

        OmniRootStorage storage = getOrCreateStorage();
        for (ResourceAmount entry : storage.getAll()) {
            Integer index = keyToIndex.get(entry.resource());
            if (index == null) continue;
            trackValues[index] += entry.amount();
        }

        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            boolean resourceChanged = oldTracked[i] != tracked[i];
            boolean valueChanged = oldTrackValues[i] != trackValues[i];
            if (resourceChanged || valueChanged) {
                changed = true;
                // Each changed slot adds the monitor cost to stress.
                stress += Platform.getConfig().getBrareNia().getMonitorCost();
            }
        }

        if (changed) {
            sendTrackerPacketToPlayer(player, trackerUuid, tracked, trackValues);
        }
    }


    /**
     * Block variant: the cooldown drops by 1 per call, and changes go to every player within 2
     * chunks on each axis. A controller at x 100 is in chunk 6, so players in chunks 4 to 8
     * receive it.
     */
    public void updateTrackedBlock(ServerLevel level, BlockPos controllerPos, UUID trackerUuid) {
        if (getCachedData() == null) return;

        if (updateTrackerCD > 0) {
            updateTrackerCD--;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] tracked = getCachedData().tracked;
        if (tracked == null) return;

        Map<PlatformResourceKey, Integer> keyToIndex = new HashMap<>();
        PlatformResourceKey[] oldTracked = new PlatformResourceKey[4];
        long[] oldTrackValues = new long[4];

        for (int i = 0; i < 4; i++) {
            oldTracked[i] = tracked[i];
            oldTrackValues[i] = trackValues[i];
            if (tracked[i] == null) continue;
            keyToIndex.put(tracked[i], i);
            trackValues[i] = 0;
        }

        if (keyToIndex.isEmpty()) return;

        OmniRootStorage storage = getOrCreateStorage();
        for (ResourceAmount entry : storage.getAll()) {
            Integer index = keyToIndex.get(entry.resource());
            if (index == null) continue;
            trackValues[index] += entry.amount();
        }

        boolean changed = false;
        for (int i = 0; i < 4; i++) {
            if (oldTracked[i] != tracked[i] || oldTrackValues[i] != trackValues[i]) changed = true;
        }
        if (!changed) return;

        PlatformResourceKey[] trackedCopy = new PlatformResourceKey[4];
        for (int i = 0; i < 4; i++) trackedCopy[i] = tracked[i];

        int renderDistance = 2; // chunks
        int centerChunkX = controllerPos.getX() >> 4;
        int centerChunkZ = controllerPos.getZ() >> 4;

        for (ServerPlayer player : level.players()) {
            if (player.level() != level) continue;

            int playerChunkX = player.chunkPosition().x;
            int playerChunkZ = player.chunkPosition().z;

            if (Math.abs(playerChunkX - centerChunkX) <= renderDistance
                    && Math.abs(playerChunkZ - centerChunkZ) <= renderDistance) {
                sendTrackerPacketToPlayer(player, trackerUuid, trackedCopy, trackValues);
            }
        }
    }

    private void sendTrackerPacketToPlayer(ServerPlayer player, UUID trackerUuid,
                                           PlatformResourceKey[] tracked, long[] trackValues) {
        UpdateTracker packet = new UpdateTracker(trackerUuid, tracked, trackValues);
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, packet);
    }


    /**
     * Keys by the bare item: count and components are dropped, so inputs with components match
     * storage entries of the plain item.
     */
    private ItemResource norm(ItemStack stack) {
        return com.refinedmods.refinedstorage.common.support.resource.ItemResource.ofItemStack(
                new ItemStack(stack.getItem())
        );
    }


    /**
     * Inserts into slots in order, carrying the remainder forward, and returns what went in.
     */
    private long tryInsertIntoBlock(BlockEntity be, IItemHandler handler, ItemResource itemRes, long amount) {
        ItemStack stack = itemRes.toItemStack().copyWithCount((int) amount);
        long totalInserted = 0;
        for (int slot = 0; slot < handler.getSlots() && !stack.isEmpty(); slot++) {
            ItemStack remainder = handler.insertItem(slot, stack, false);
            int inserted = stack.getCount() - remainder.getCount();
            totalInserted += inserted;
            stack = remainder;
        }
        return totalInserted;
    }

    /**
     * Fills through the given face and returns the amount accepted; no handler gives 0.
     */
    private long tryInsertFluidsIntoBlock(BlockEntity be, Direction face, FluidResource fluidRes, long amount) {
        IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(), face);
        if (handler == null) {
            return 0;
        }

        FluidStack stack = new FluidStack(fluidRes.fluid(), (int) amount);
        int filled = handler.fill(stack, IFluidHandler.FluidAction.EXECUTE);
        return filled;
    }

    /**
     * Feeds a processing pattern's inputs into the block at its processing point, tracking per
     * input in task.delivered what has arrived across calls. A call only completes a craft when it
     * starts with every input already delivered, so the delivering call itself returns false.
     */
    public boolean attemptProcessing(MergedPattern processingPattern, OmniCraftTask task) {
        if (processingPattern.processingInputs.isEmpty()) return false;
        if (processingPattern.processingPoint == null) return false;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;

        OmniBlockTarget target = processingPattern.processingPoint;
        BlockPos pos = target.getPosition();
        Direction face = target.getDirection();

        BlockEntity be = level.getBlockEntity(pos);
        IItemHandler handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, face);
        // Falls back to the side-less handler when the face gives none.
        if (handler == null && face != null) {
            handler = Capabilities.ItemHandler.BLOCK.getCapability(level, pos, level.getBlockState(pos), be, null);
        }
        if (handler == null) return false;

        if (task.delivered == null || task.delivered.length != processingPattern.processingInputs.size()) {
            task.delivered = new long[processingPattern.processingInputs.size()];
        }

        boolean allSatisfied = true;

        for (int i = 0; i < processingPattern.processingInputs.size(); i++) {
            ResourceAmount ingredient = processingPattern.processingInputs.get(i);
            long targetAmount = ingredient.amount();
            long currentlyDelivered = task.delivered[i];
            long remaining = targetAmount - currentlyDelivered;

            if (remaining <= 0) continue;

            allSatisfied = false;

            ResourceKey key = ingredient.resource();
            long extracted = storage.extract(key, remaining, Action.EXECUTE, Actor.EMPTY);
            // Stock running out pauses the task for 5 calls; inputs delivered so far stay counted.
            if (extracted <= 0) {
                task.cooldown = 5;
                return false; 
            }

            long inserted = 0;

            if (key instanceof ItemResource itemRes) {
                inserted = tryInsertIntoBlock(be, handler, itemRes, extracted);
            } else if (key instanceof FluidResource fluidRes) {
                inserted = tryInsertFluidsIntoBlock(be, face, fluidRes, extracted);
            } else {
                storage.insert(key, extracted, Action.EXECUTE, Actor.EMPTY);
                task.cooldown = 5;
                return false;
            }

            if (inserted < extracted) {
                long returning = extracted - inserted;
                storage.insert(key, returning, Action.EXECUTE, Actor.EMPTY);
            }

            task.delivered[i] += inserted; 
        }

        // Example: 2 ore and 1 coal all delivered in one call; the next call finds nothing
        // remaining, records progress, reduces craftsNeeded and clears the counts.
        if (allSatisfied) {
            task.incrementProgress();
            task.craftsNeeded -= 1;
            Arrays.fill(task.delivered, 0);
            if (task.craftsNeeded <= 0) return true;
        }

        return false;
    }


    /**
     * Crafts one unit of the task's output with the first pattern for its key. Processing patterns
     * with outputs go to attemptProcessing, and processing patterns whose output is the input's
     * smelting result queue all remaining crafts to the furnace in one step.
     */
    public boolean tryCraftSimpleTask(OmniCraftTask task, Level level, @Nullable Player player) {
        if (task == null) return false;
        if (task.cooldown > 0) {
            task.cooldown--;
            return false;
        }

        // Only the first pattern for the key is tried, and an invalid one ends the attempt.
        List<MergedPattern> possible = patterns.getOrDefault(task.getResource(), List.of());
        if (possible.isEmpty()) return false;

        MergedPattern pattern = possible.get(0);
        if(!pattern.isValid()) return false;
        ItemStack outputStack = pattern.getPrimaryOutput();

        var patternType = pattern.getType();

        var storage = getOrCreateStorage();
        if (storage == null) return false;

        List<ItemStack> inputs = pattern.getInputs();

        if(patternType == PatternType.PROCESSING){
            LOGGER.info("attempt process");
            if (!pattern.processingOutputs.isEmpty()) {
                return attemptProcessing(pattern, task);
            }
            ItemStack in = inputs.isEmpty() ? ItemStack.EMPTY : inputs.getFirst();
            ItemStack out = outputStack;

            ItemStack smeltCheck = OmniFurnaceSlot.getSmeltingResult(level,in).output();
            if (!smeltCheck.isEmpty() && ItemStack.isSameItemSameComponents(out, smeltCheck)) {
                if(task.isComplete()) return false;
                boolean ok = queueSmelting(pattern, player, task.craftsNeeded);
                // Stress is added once before the queue result is checked and again after a
                // successful queue.
                stress += Platform.getConfig().getBrareNia().processingFECost();
                if (!ok) return false;
                task.craftsNeeded = 0;
                task.incrementProgress();
                stress += Platform.getConfig().getBrareNia().processingFECost();
                return true;
            }
        }

        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            ItemResource key = norm(input);
            long needed = input.getCount();

            // Simulation runs per input stack, so duplicate stacks of one item each pass alone;
            // the execute pass below rolls back if a later one comes up short.
            long available = storage.extract(key, needed, Action.SIMULATE, new PlayerActor("Autocrafter"));
            if (available < needed) {
                task.cooldown = 40;
                return false;
            }
        }

        Map<ItemResource, Long> extractedInputs = new HashMap<>();
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            ItemResource key = norm(input);
            long needed = input.getCount();
            long extracted = storage.extract(key, needed, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (extracted < needed) {
                // Rollback returns every input taken so far.
                rollbackExtracted(storage, extractedInputs);
                task.cooldown = 40;
                return false;
            }
            extractedInputs.merge(key, extracted, Long::sum);
            updateGridIfOpen(key, -extracted);
        }

        ItemResource outKey = norm(outputStack);
        long outCount = outputStack.getCount();
        // If the output does not fully fit, what went in is taken back and all inputs are
        // restored, with a 40-call pause.
        long insertedOutput = storage.insert(outKey, outCount, Action.EXECUTE, new PlayerActor("Autocrafter"));
        // The craft cost is added before the output check, so it also applies when the craft is
        // rolled back.
        stress += Platform.getConfig().getBrareNia().autoCraftFECost();
            if (insertedOutput < outCount) {
                if (insertedOutput > 0) storage.extract(outKey, insertedOutput, Action.EXECUTE, new PlayerActor("Autocrafter"));
                rollbackExtracted(storage, extractedInputs);
                task.cooldown = 40;
                return false;
            }
        updateGridIfOpen(outKey, insertedOutput);

        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            Item item = input.getItem();
            // Crafting remainders of the inputs go to storage; what does not fit drops at the
            // player's position, and is not kept anywhere when there is no player.
            ItemStack remainder = item.getCraftingRemainingItem(input);
            if (remainder.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(remainder);
            long count = remainder.getCount();
            long inserted = storage.insert(rKey, count, Action.EXECUTE, new PlayerActor("Autocrafter"));
            if (inserted > 0) updateGridIfOpen(rKey, inserted);
            long remain = count - inserted;
            if (remain > 0 && player != null) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(),
                        remainder.copyWithCount((int) remain));
            }
        }

        for (ItemStack leftover : pattern.getLeftovers()) {
            if (leftover.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(leftover);
            long count = leftover.getCount();
            long inserted = storage.insert(rKey, count, Action.EXECUTE, Actor.EMPTY);
            if (inserted > 0) updateGridIfOpen(rKey, inserted);
            long remain = count - inserted;
            if (remain > 0 && player != null) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(),
                        leftover.copyWithCount((int) remain));
            }
        }
        stress += Platform.getConfig().getBrareNia().autoCraftFECost();
        return true;
    }

    /**
     * Needs a burning player and the FIRE_EXTINGUISHER utility, plus the player cost of water in
     * storage. The player is extinguished and charged FE as stress, then each lava or fire block
     * in the slightly enlarged bounding box is cleared, each with its own water and FE cost.
     */
    public void handleFire(Player player) {
        if(!player.isOnFire()) return;

        boolean fireHandler = utilityTypes.contains(UtilityType.FIRE_EXTINGUISHER);
        if (!fireHandler) return;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return;

        PlayerActor actor = new PlayerActor("Extinguisher");
        var cfg = Platform.getConfig().getBrareNia();

        int waterCostPlayer   = cfg.fireExtCostPlayer();
        int waterCostFlowing  = cfg.fireExtCostFlowing();
        int waterCostSource  = cfg.fireExtCostLavaSrc();
        int waterCostFireBlock = cfg.fireExtCostFire();

        int feCostBase    = cfg.fireExtFECost();

        long available = storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.SIMULATE, actor);
        boolean hasWater = available >= waterCostPlayer;

        if (!hasWater) return;

        int totalFE = feCostBase;
        stress += totalFE;

        player.extinguishFire();

        Level level = player.level();

        AABB box = player.getBoundingBox().inflate(0.1);

        storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.EXECUTE, actor);

        for (BlockPos pos : BlockPos.betweenClosedStream(box).map(BlockPos::immutable).toList()) {
            BlockState state = level.getBlockState(pos);

            if (state.getBlock() == Blocks.LAVA) {
                boolean isSource = state.getFluidState().isSource();
                // Source lava becomes obsidian and flowing lava cobblestone, each with its own
                // configured water cost.
                int waterCost = isSource ? waterCostSource : waterCostFlowing;

                int feCost = feCostBase;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake < waterCost) continue;

                storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                stress += feCost;

                BlockState replacement = isSource
                        ? Blocks.OBSIDIAN.defaultBlockState()
                        : Blocks.COBBLESTONE.defaultBlockState();

                level.setBlock(pos, replacement, 3);
                level.levelEvent(1501, pos, 0);
            }

            if (state.getBlock() == Blocks.FIRE) {
                int waterCost = waterCostFireBlock;

                long canTake = storage.extract(OmniRootStorage.WATER, waterCost, Action.SIMULATE, actor);
                if (canTake < waterCost) continue;

                storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);
                stress += feCostBase;

                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                level.levelEvent(1501, pos, 0);
            }
        }
    }

    /**
     * Turns accumulated XP into the experience fluid at 20 units per point; what storage refuses
     * stays as XP. 3.5 points are 70 units; if 60 fit, 0.5 remains.
     */
    public void handleXP() {
        if(utilityTypes.contains(UtilityType.XP_LIQUIFIER)){
            float stored = accumulatedXp;
            var fluid = findFluidWithTag();
            if(fluid == null) return;
            long amount = (long) (stored * 20);
            long inserted = getOrCreateStorage().insert(new FluidResource(fluid), amount, Action.EXECUTE, new PlayerActor("Digital Furnace"));
            accumulatedXp = (float) (amount - inserted) / 20;
        }
    }

    /**
     * Liquifies first, then gives the player whole points and keeps the fraction: 2.7 gives 2 and
     * leaves 0.7.
     */
    public void distributeXP(ServerPlayer player){
        handleXP();
        if (player == null) return;

        float stored = accumulatedXp;
        if (stored <= 0) return;

        int whole = Mth.floor(stored);

        if(whole > 0) { player.giveExperiencePoints(Mth.floor(stored)); }

        accumulatedXp = stored - whole;
    }

    private static void rollbackExtracted(OmniRootStorage storage, Map<ItemResource, Long> extracted) {
        for (var e : extracted.entrySet()) {
            storage.insert(e.getKey(), e.getValue(), Action.EXECUTE, Actor.EMPTY);
        }
    }

    /**
     * Rebuilds the pattern maps and utility types from the pattern slots and returns the
     * merged-pattern map, which the constructor stores in patterns. Inside this method allPatterns
     * names the local map, and the field set is reached as this.allPatterns.
     */
    public Map<ResourceKey, List<MergedPattern>> resolveUtilitySlots(Level level) {
        Set<Pattern> oldPatterns = patternsByResource.values().stream()
                .flatMap(List::stream)
                .collect(Collectors.toSet());

        // Clearing comes after the snapshot of old patterns so the diff below sees both states.
        patternsByResource.clear();
        utilityTypes.clear();

        Map<ResourceKey, List<MergedPattern>> allPatterns = new HashMap<>();

        for (int i = OmniUtilityInventory.PATTERN_SLOTS_START; i < OmniUtilityInventory.PATTERN_SLOTS_END; i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;

            if (stack.getItem() instanceof UtilityBundle) {
                allPatterns = handleBundle(stack, level, allPatterns,
                        stack.get(DataComponents.INSTANCE.getLink()));
                continue;
            }

            if (stack.getItem() instanceof PatternItem) {
                var patternTypeOpt = ((PatternItem)stack.getItem()).getPattern(stack,level);
                patternTypeOpt.ifPresent(this.allPatterns::add);
                // Indexed by the item of its first output, as handleBundle does.
                patternTypeOpt.filter(p -> !p.layout().outputs().isEmpty() && p.layout().outputs().get(0).resource() instanceof ItemResource)
                        .ifPresent(p -> patternsByResource.computeIfAbsent(new ItemResource(((ItemResource) p.layout().outputs().get(0).resource()).item()), k -> new ArrayList<>()).add(p));
                // Processing patterns with outputs are keyed by their first processing output,
                // others by the bare item of their primary output.
                var patternType = new MergedPattern(stack,level, null);
                if(patternType.isValid()){
                    if (patternType.getType() == PatternType.PROCESSING
                            && !patternType.processingOutputs.isEmpty()) {
                        ResourceKey outputKey = patternType.processingOutputs.getFirst().resource();

                        allPatterns.computeIfAbsent(outputKey, k -> new ArrayList<>())
                                .add(patternType);
                    } else {
                        ItemStack normal = patternType.getPrimaryOutput();
                        if (normal.isEmpty()) continue;

                        ResourceKey outKey = new ItemResource(normal.getItem());
                        allPatterns.computeIfAbsent(outKey, k -> new ArrayList<>())
                                .add(patternType);
                    }
                }
                continue;
            }

            handleUtilityItem(stack, level, allPatterns);
        }

        // An overclocker sets permaClocked; nothing here clears it.
        if(utilityTypes.contains(UtilityType.OVERCLOCKER)) permaClocked = true;

        Set<Pattern> newPatterns = patternsByResource.values().stream()
                .flatMap(List::stream)
                .collect(Collectors.toSet());

        // Listeners hear about removed and added patterns only on the server.
        if(!level.isClientSide) notifyPatternDiff(oldPatterns, newPatterns);

        return allPatterns;
    }

    /**
     * Adds the bundle's utility types and patterns; here allPatterns is the field set, since the
     * map parameter is named patterns.
     */
    private Map<ResourceKey, List<MergedPattern>> handleBundle(
            ItemStack bundle, Level level,
            Map<ResourceKey, List<MergedPattern>> patterns,
            @Nullable OmniBlockTarget blockTarget) {

        utilityTypes.addAll(UtilityBundle.getUtilityTypes(bundle));
        for (MergedPattern simple : UtilityBundle.getMergedPatterns(bundle, level, blockTarget)) {
            if (!simple.processingOutputs.isEmpty()) {
                ResourceAmount first = simple.processingOutputs.getFirst();
                ResourceKey key = first.resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
            } else {
                ItemStack output = simple.getPrimaryOutput();
                if (!output.isEmpty()) {
                    ResourceKey key = new ItemResource(output.getItem());
                    patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                }
            }
        }
        for (Pattern p : UtilityBundle.getRegularPatterns(bundle, level)) {
            allPatterns.add(p);
            if (p.layout().outputs().isEmpty()) continue;
            if (!(p.layout().outputs().get(0).resource() instanceof ItemResource itemRes)) continue;
            ItemStack out = itemRes.toItemStack();
            if (out.isEmpty()) continue;
            ResourceKey key = new ItemResource(out.getItem());
            patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
        }
        return patterns;
    }

    /**
     * Removals are sent before additions, and a pattern present in both sets triggers nothing.
     */
    private void notifyPatternDiff(Set<Pattern> oldPatterns, Set<Pattern> newPatterns) {
        for (Pattern old : oldPatterns) {
            if (!newPatterns.contains(old)) {
                for (PatternListener l : patternListeners) l.onRemoved(old);
            }
        }
        for (Pattern added : newPatterns) {
            if (!oldPatterns.contains(added)) {
                for (PatternListener l : patternListeners) l.onAdded(added);
            }
        }
    }


    /** Records the utility type of a network item and extracts its pattern, if any. */
    private void handleUtilityItem(
            ItemStack stack, Level level,
            Map<ResourceKey, List<MergedPattern>> patterns) {
        // OmniOverclockerPlusItem also counts as OVERCLOCKER. A pattern item is keyed as in
        // resolveUtilitySlots and also indexed in patternsByResource with its Refined Storage
        // pattern.
        if (stack.getItem() instanceof OmniUtilityItem ui) {
            utilityTypes.add(ui.getUtilityType());
        } else if (stack.getItem() instanceof OmniOverclockerPlusItem) {
            utilityTypes.add(UtilityType.OVERCLOCKER);
        }

        if (stack.getItem() instanceof PatternItem pt) {
            Pattern rsPattern = pt.getPattern(stack, level).orElse(null);
            if (rsPattern == null) return;

            MergedPattern simple = new MergedPattern(stack, level, null);

            if (!simple.processingOutputs.isEmpty()) {
                ResourceAmount first = simple.processingOutputs.getFirst();
                ResourceKey key = first.resource();
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            } else {
                ItemStack output = simple.getPrimaryOutput();
                if (output.isEmpty()) return;
                ResourceKey key = new ItemResource(output.getItem());
                patterns.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                patternsByResource.computeIfAbsent(key, k -> new ArrayList<>()).add(rsPattern);
            }
        }
    }

    /**
     * Listeners told about pattern changes by notifyPatternDiff and replayed on registration.
     */
    private final Set<PatternListener> patternListeners = new HashSet<>();

    // --- Storage pass-through methods ---

    public long insertIntoStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        // Non-positive amounts return 0 before the storage is touched; the actor string becomes a
        // PlayerActor name.
        if (amount <= 0) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.insert(resourceKey, amount, action, new PlayerActor(actor));
    }

    public long extractFromStorages(ResourceKey resourceKey, long amount, boolean simulate, String actor) {
        if (amount <= 0) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.extract(resourceKey, amount, action, new PlayerActor(actor));
    }

    /**
     * Returns the item left behind after burning, such as the empty bucket from a lava bucket, or
     * an empty stack.
     */
    private ItemStack getFuelContainerItem(ItemStack fuel) {
        if (fuel.isEmpty()) return ItemStack.EMPTY;
        ItemStack remainder = fuel.getCraftingRemainingItem();
        if (!remainder.isEmpty()) return remainder;
        if (fuel.hasCraftingRemainingItem()) {
            return fuel.getCraftingRemainingItem().copy();
        }
        return ItemStack.EMPTY;
    }

    /**
     * Tops fuel up to 25000 from the four fuel slots in order, stopping once full. Items give
     * their smelting burn time each, lava gives 20 per unit and energy 20 FE per fuel point.
     */
    private void refillFuel(@Nullable Player player) {
        int FUEL_MAX = 25000;

        for (int i = 0; i < 4; i++) {
            ItemStack container = ItemStack.EMPTY;
            PlatformResourceKey key = getCachedData().getFuelItem(i);
            if (key == null) {
                continue;
            }

            int burnPerUnit = 0;
            if (key instanceof ItemResource itemRes) {
                ItemStack stack = itemRes.toItemStack();
                burnPerUnit = stack.getBurnTime(RecipeType.SMELTING);
                container = getFuelContainerItem(stack);
            } else if (key instanceof FluidResource fluidRes && fluidRes.fluid().isSame(Fluids.LAVA)) {
                burnPerUnit = 20;
            } else if (RefinedTypesUtil.rtInstalled() && key instanceof EnergyResource) {
                long storedEnergy = RefinedTypesUtil.safeCheckPower(getOrCreateStorage());
                if (storedEnergy < 20) continue;
                // Energy tops up in one step: fuel 24000 with 5000 FE stored makes min(1000, 250)
                // = 250 points for 5000 FE.
                int fuelNeeded = FUEL_MAX - fuel;
                if (fuelNeeded <= 0) continue;
                int maxFuelPossible = (int) (storedEnergy / 20);
                int fuelToMake = Math.min(fuelNeeded, maxFuelPossible);
                long energyToExtract = (long) fuelToMake * 20;
                long takenEnergy = extractFromStorages(key, energyToExtract, false, "Fuel");
                if (takenEnergy < energyToExtract) continue;
                fuel += fuelToMake;
                updateGridIfOpen(key, -takenEnergy);
                if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
                continue;
            }

            if (burnPerUnit > 0) {
                int needed = FUEL_MAX - fuel;
                // Example: coal burning 1600 with fuel at 4000 gives 21000 / 1600 = 13, capped at
                // 4, so 4 coal add 6400. Items burning 200 or less take up to 16, and 5000 or more
                // only 1.
                int maxSafe = Math.max(1, needed / burnPerUnit);
                int cap;
                if (burnPerUnit <= 200) cap = 16;
                else if (burnPerUnit < 5000) cap = 4;
                else cap = 1;
                int toTake = Math.min(maxSafe, cap);
                if (toTake < 1) toTake = 1;
                long taken = extractFromStorages(key, toTake, false, "Fuel");
                if (taken > 0) {
                    if (!container.isEmpty()) {
                        // One leftover container returns to storage per fuel item taken.
                        insertIntoStorages(ItemResource.ofItemStack(container), taken, false, "Furnace");
                    }
                    fuel += burnPerUnit * (int) taken;
                    updateGridIfOpen(key, -taken);
                    if (fuel >= FUEL_MAX) { fuel = FUEL_MAX; return; }
                }
            }
        }
    }

    /**
     * Radius is 2 + range × 0.5, so range 2 gives 3.0. Positions inside that sphere, except the
     * centre, are handled nearest first, up to spongeMaxAbsorb + stacks × spongeExtraPerStack
     * source blocks.
     */
    public void absorbFluidsAround(BlockPos center) {
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        double radius = 2 + getRange() * 0.5;
        long maxBlocks = cfg.spongeMaxAbsorb() + getStacks() * cfg.spongeExtraPerStack();
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || level.isClientSide) return;

        PlayerActor actor = new PlayerActor("Sponge");
        double radiusSq = radius * radius;
        int range = (int) Math.ceil(radius);

        List<BlockPos> candidates = new ArrayList<>();
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                for (int dz = -range; dz <= range; dz++) {
                    if (dx == 0 && dy == 0 && dz == 0) continue;
                    double distSq = dx * dx + dy * dy + dz * dz;
                    if (distSq > radiusSq) continue;
                    candidates.add(center.offset(dx, dy, dz));
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(pos -> pos.distSqr(center)));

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
                // Trace flowing fluid back to the source block feeding it
                sourcePos = findFluidSource(pos, fluidType, 16 + range * 4);
                if (sourcePos == null) continue;
            }

            // Each source is taken once per call even when several flowing cells lead to it.
            if (!absorbedSources.add(sourcePos)) continue;

            FluidResource resource = new FluidResource(fluidType);
            long amount = 1000L;

            // A block is only removed when storage can take a full 1000 units.
            long canInsert = storage.insert(resource, amount, Action.SIMULATE, actor);
            if (canInsert < amount) continue;

            storage.insert(resource, amount, Action.EXECUTE, actor);

            BlockState oldState = level.getBlockState(sourcePos);
            // The source is removed and its neighbours are notified of the change.
            level.setBlock(sourcePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.updateNeighborsAt(sourcePos, oldState.getBlock());
            level.levelEvent(2001, sourcePos, Block.getId(oldState));

            blocksRemaining--;
        }
    }

    /**
     * Flood-fills to find the nearest source block of the given fluid type.
     * Handles flowing water/lava cells that were generated from a single source.
     */
    @Nullable
    private BlockPos findFluidSource(BlockPos start, Fluid fluidType, int maxDepth) {
        // Breadth-first search sideways and upwards, the directions flowing fluid is fed from; it
        // stops once maxDepth positions are known, 28 for a search range of 3.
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
     * Pushes furnace progress, fuel and selection into the player's open grid menu, syncs the
     * toggleable slot when its resource differs from cachedSmeltingTarget, then flushes deltas and
     * broadcasts.
     */
    public void resetUI(Player player) {
        if(player.containerMenu instanceof AbstractBrareNiaContainerMenu menu){
            if (menu.containerData==null || menu.gridPlayer==null) return;
            menu.containerData.setProgress((int) smeltingProgress);
            menu.containerData.setFuel(fuel);
            menu.containerData.setSelectedIndex(selectedIndex);
            menu.furnaceContainer.toItemContainer().setChanged();
            PlatformResourceKey res = menu.toggleableResourceSlot.getResource();
            if (res != cachedSmeltingTarget) {
                menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
                // The filter takes the new target while the slot's stack is built from the
                // previous resource, cast to an item resource.
                if (res != null) {
                    menu.toggleableResourceSlot.set(((ItemResource) res).toItemStack());
                } else {
                    menu.toggleableResourceSlot.set(ItemStack.EMPTY);
                }
                menu.toggleableResourceSlot.container.setChanged();
            }
            menu.flushDeltas();
            menu.broadcastChanges();
        }
    }

    /**
     * Fluids in this tag are treated as experience fluid.
     */
    public static final TagKey<Fluid> XP_TAG = TagKey.create(Registries.FLUID, ResourceLocation.tryBuild("c", "experience"));
    /**
     * WATER marks that no lookup has been done yet.
     */
    @Nullable
    public static Fluid xpFluid = Fluids.WATER;
    @Nullable
    public static Fluid findFluidWithTag(){
        // The first call scans the fluid registry and keeps the last tagged fluid, or null; a null
        // result is never looked up again.
        if(xpFluid == Fluids.WATER){
            xpFluid = null;
            for (Holder<Fluid> holder : BuiltInRegistries.FLUID.asHolderIdMap()) {
                if (holder.is(XP_TAG)) xpFluid = holder.value();
            }
        }
        return xpFluid;
    }

    /**
     * One call is one furnace step. It picks a queue slot, refills fuel below 5000, advances
     * progress by 1 (0.5 in bulk) and burns fuel; on the call after progress reaches 20 it smelts
     * a batch, stores XP and updates the queue.
     */
    public boolean attemptSmelt(Level level, @Nullable Player player) {
        boolean fuelChanged = false;
        FurnaceData data = getCachedData().furnaceData;

        boolean hasCampfireUtil = getOrCreateStorage().hasUtilityType(UtilityType.CAMP_FIRE);
        boolean isCampfireFood = false;
        selectedIndex = -1; // RESET selection every tick

        // Tick the idle timer
        emptyTicks++;

        // Batch size is 1 + stacks, four times that with bulk smelting: stack level 1 gives 2, or
        // 8 in bulk.
        int baseOp = 1 + getStacks();
        boolean bulkActive = utilityTypes.contains(UtilityType.BULK_SMELTING);
        int operationQuantity = bulkActive ? baseOp * 4 : baseOp;


        // Resolve recipe/input and find Valid Selection
        float xpPer=0;
        ItemResource inputKey = null;
        ItemStack resultStack = ItemStack.EMPTY;
        long bestRemaining = Long.MAX_VALUE;

        boolean foundExact = false;

        // Check explicit list for the best item (Priority 1 & 2)
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey key = data.smeltItems[i];
            if (!(key instanceof ItemResource res)) continue;

            long available = getOrCreateStorage().get(res);
            if (available <= 0) continue;

            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (result.output().isEmpty()) continue;

            long remaining = data.toSmelt[i];
            if (remaining <= 0) continue;

            // Prioritize 'Batch Mode' (remaining >= qty) over 'Normal Mode' (remaining < qty)
            if (remaining >= operationQuantity) {
                // A slot with at least a full batch is taken if its remaining count is the
                // smallest so far, and once one is found smaller partial slots are ignored. With
                // batch 2 and remaining 5, 1, 3 in order, slot 0 wins first, slot 1 is skipped as
                // partial, and slot 2 replaces it with 3.
                if (remaining < bestRemaining) {
                    bestRemaining = remaining;
                    selectedIndex = i;
                    foundExact = true;
                }
            }

            if (foundExact) continue;

            if (remaining > 0 && remaining < bestRemaining) {
                bestRemaining = remaining;
                selectedIndex = i;
            }
        }

        // Without a queued slot the SMELT target is used as slot 8 with a nominal remaining count
        // of 99.
        if (selectedIndex == -1 && cachedSmeltingTarget instanceof ItemResource res) {
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, res.toItemStack());
            if (!result.output().isEmpty()) {
                selectedIndex = 8;
                bestRemaining = 99;
            }
        }

        if (selectedIndex == -1) {
            // No valid item found. Reset progress only if we've been empty for multiple ticks.
            if(emptyTicks >= 3) smeltingProgress = 0;
            return fuelChanged;
        }

        emptyTicks = 0; // Valid item found, reset timer

        if(selectedIndex == 8){
            inputKey = (ItemResource) cachedSmeltingTarget;
            resultStack = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).output();
            xpPer = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack()).xp();
            bestRemaining=99;
        }else{
            inputKey = (ItemResource) data.smeltItems[selectedIndex];
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, inputKey.toItemStack());
            resultStack = result.output();
            xpPer = result.xp();
            bestRemaining = data.toSmelt[selectedIndex];
        }
        if(hasCampfireUtil) isCampfireFood = isCampfireItem(level,inputKey.toItemStack());
        smelting = resultStack.getHoverName().getString();

        // Campfire food needs no fuel.
        if(!isCampfireFood && fuel < 5000) {
            refillFuel(player);
        }
        if (fuel <= 0 && !isCampfireFood) {
            smeltingProgress = 0;
            broadcastFurnaceToAllMenus(level, player);
            return true;
        }

        // Progress and tick logic
        boolean applyBulk = bulkActive && bestRemaining >= operationQuantity;
        int fuelFactor = applyBulk ? 4 : 1;
        int smeltDuration = 20;
        int effectiveOpQty = applyBulk ? operationQuantity : baseOp;

        if (smeltingProgress < smeltDuration) {
            if (applyBulk) smeltingProgress += 0.5;
            else smeltingProgress += 1;

            if(!isCampfireFood) {
                int fuelMult = getStacks() + 1;
                if(overclock>0) fuelMult *= 2;
                fuelMult *= fuelFactor;
                // Fuel per step is (10 - energy) × (stacks + 1), doubled when overclocked, then
                // times 4 and again times 2 in bulk: energy 0 and stacks 1 burn 20 per step, 400
                // over one 20-step cycle.
                int reduction = (10-energy) * fuelMult;
                if(applyBulk) reduction *= 2;
                fuel = Math.max(0, fuel - reduction);
            }
            broadcastFurnaceToAllMenus(level, player);
            updateFurnaceSlotInMenus(level, player, inputKey, bestRemaining);
            return true;
        } else {
            smeltingProgress = 0;
            furnaceDirty = true;
        }

        // Extraction and Insertion logic
        long batch = Math.min(effectiveOpQty, bestRemaining);
        // Extraction runs on the call after the twentieth step, with the batch capped by what
        // remains.
        long extracted = extractFromStorages(inputKey, batch, false, "Furnace");
        if (extracted <= 0) {
            broadcastFurnaceToAllMenus(level, player);
            return fuelChanged;
        }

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

        // XP is counted only for items actually smelted.
        accumulatedXp += (xpPer * extracted) ;

        handleXP();
        if(!isCampfireFood && player instanceof ServerPlayer sp) distributeXP(sp);

        long newRemaining = Math.max(0, bestRemaining - extracted);
        // Slot 8 has no queue counter; a queued slot that reaches zero is cleared.
        if(selectedIndex!=8) {
            data.toSmelt[selectedIndex] = newRemaining;
            if (newRemaining <= 0) {
                data.smeltItems[selectedIndex] = null;
            }
        }

        updateFurnaceSlotInMenus(level, player, inputKey, newRemaining);
        return true;
    }

    /**
     * True when a campfire cooking recipe accepts the stack.
     */
    public static boolean isCampfireItem(Level level, ItemStack stack){
        return level.getRecipeManager().getRecipeFor(
                RecipeType.CAMPFIRE_COOKING,
                new SingleRecipeInput(stack),
                level
        ).isPresent();
    }
    /**
     * With a player only that player's menu is refreshed; otherwise every online player with this
     * grid's menu open and a grid player set.
     */
    private void broadcastFurnaceToAllMenus(Level level, @Nullable Player player) {
        if(player!=null){
            resetUI(player);
            return;
        }
        if (!(level instanceof ServerLevel sl)) return;
        MinecraftServer server = sl.getServer();
        if (server == null) return;

        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (uuid.equals(menu.storageReference) && menu.gridPlayer != null) {
                    resetUI(sp);
                }
            }
        }
    }

    /**
     * Updates the currently open AbstractBrareNiaContainerMenu for this network.
     * If {@code player} is non-null, targets that player directly.
     * If {@code player} is null, scans all server players with this grid open.
     */
    private void updateFurnaceSlotInMenus(Level level, @Nullable Player player,
                                          PlatformResourceKey key, long newRemaining) {
        // Toggleable slot sync: push cachedSmeltingTarget to the player's open menu
        if (selectedIndex == 8) {
            // Slot 8 only syncs the toggleable slot of the given player's menu; no queue entry
            // changes.
            if (player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (menu.containerData == null || menu.gridPlayer == null) return;
                PlatformResourceKey current = menu.toggleableResourceSlot.getResource();
                if (!Objects.equals(current, cachedSmeltingTarget)) {
                    menu.toggleableResourceSlot.setFilter(cachedSmeltingTarget);
                    if (cachedSmeltingTarget instanceof ItemResource itemRes) {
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

        if (player != null) {
            // Direct path: update the given player's open menu
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (menu.containerData == null || menu.gridPlayer == null) return;
                // surpressUpdate is raised around the writes and lowered afterwards.
                menu.surpressUpdate = true;
                if (newRemaining <= 0) {
                    menu.furnaceContainer.remove(selectedIndex);
                    menu.dataServer.furnaceData.toSmelt[selectedIndex] = 0;
                    menu.dataServer.furnaceData.smeltItems[selectedIndex] = null;
                } else {
                    menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                    menu.dataServer.furnaceData.toSmelt[selectedIndex] = newRemaining;
                }
                menu.furnaceContainer.toItemContainer().setChanged();
                menu.surpressUpdate = false;
            }
            return;
        }

        // Server path: scan all players with the grid open
        if (level instanceof ServerLevel serverLevel) {
            for (ServerPlayer sp : serverLevel.players()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu
                        && Objects.equals(menu.storageReference, this.uuid)) {
                    // A viewer missing container data or a grid player stops the whole scan.
                    if (menu.containerData == null || menu.gridPlayer == null) break;
                    menu.surpressUpdate = true;
                    if (newRemaining <= 0) {
                        menu.furnaceContainer.remove(selectedIndex);
                        menu.dataServer.furnaceData.toSmelt[selectedIndex] = 0;
                        menu.dataServer.furnaceData.smeltItems[selectedIndex] = null;
                    } else {
                        menu.furnaceContainer.set(selectedIndex, new ResourceAmount(key, newRemaining));
                        menu.dataServer.furnaceData.toSmelt[selectedIndex] = newRemaining;
                    }
                    menu.furnaceContainer.toItemContainer().setChanged();
                    menu.surpressUpdate = false;
                    menu.broadcastChanges();
                }
            }
        }
    }

    // IItemHandler view of the grid's item resources

    @Override
    public int getSlots() {
        // The slot count covers every disk, while getStackInSlot and extractItem stop after the
        // first disk without the DISK_DRIVE core.
        return getStackCount();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        // Rebuilt on each call in disk order; a slot index maps to the n-th entry across the
        // listed disks, non-item entries read as empty, and the amount is cast to int.
        List<ResourceAmount> resources = new ArrayList<>();
        for (UUID diskUuids : getUuids()) {
            java.util.Optional<SerializableStorage> pos = RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids);

            if (pos.isPresent())
                resources.addAll(RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll());
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE))
                break;
        }

        if (slot < resources.size()) {
            ResourceAmount res = resources.get(slot);
            if (res.amount() > 0 && res.resource() instanceof ItemResource itemRes) {
                return itemRes.toItemStack().copyWithCount((int) res.amount());
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // The slot is ignored: items go into the root storage wherever it places them, and the
        // returned stack is what did not fit.
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || level == null) return stack;

        ItemResource resource = ItemResource.ofItemStack(stack);
        long remaining = stack.getCount();
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        long inserted = storage.insert(resource, remaining, action, Actor.EMPTY);

        long leftover = remaining - inserted;
        if (leftover <= 0) return ItemStack.EMPTY;

        ItemStack result = stack.copy();
        result.setCount((int) leftover);
        return result;
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (amount <= 0 || level == null) return ItemStack.EMPTY;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return ItemStack.EMPTY;

        // Find the entry at this slot index in the same disk listing getStackInSlot uses
        List<ResourceAmount> indexed = new ArrayList<>();
        for (UUID diskUuids : getUuids()) {
            RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids)
                    .ifPresent(disk -> indexed.addAll(disk.getAll()));
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) break;
        }
        if (slot < 0 || slot >= indexed.size()) return ItemStack.EMPTY;

        ResourceAmount ra = indexed.get(slot);
        if (!(ra.resource() instanceof ItemResource itemRes) || ra.amount() <= 0) return ItemStack.EMPTY;
        long available = ra.amount();
        long toExtract = Math.min(available, (long) amount);
        if (toExtract <= 0) return ItemStack.EMPTY;

        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        // The slot only picks the resource; extraction draws on the whole root storage, capped by
        // that entry's amount.
        long extracted = storage.extract(itemRes, toExtract, action, Actor.EMPTY);
        if (extracted <= 0) return ItemStack.EMPTY;

        ItemStack result = itemRes.toItemStack();
        result.setCount((int) extracted);
        return result;
    }

    @Override
    public int getSlotLimit(int slot) {
        // Fixed per-slot limit, independent of the actual contents.
        return 9999;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack itemStack) {
        return !itemStack.isEmpty();
    }

    /**
     * Attempts to craft items on-the-fly if raw materials are available.
     *
     * @param requested The stack we want (e.g., Iron Prills x1)
     * @param simulate  If true, only check if it's possible and return the count
     * @return The number of items actually crafted/extracted
     */
    public long tryForceCraft(ItemStack requested, boolean simulate) {
        // Uses the first crafting recipe whose result matches item and components and whose
        // ingredients storage can cover. Example: 10 requested from a recipe giving 4 needs 3
        // crafts; 12 are made, 2 go to storage and 10 is returned. The requested items themselves
        // are not inserted; the return value stands for them.
        if (requested.isEmpty()) return 0;
        if (level == null || level.isClientSide()) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        // Find a crafting recipe that produces this item
        for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            CraftingRecipe recipe = holder.value();
            ItemStack result = recipe.getResultItem(level.registryAccess());

            if (!ItemStack.isSameItemSameComponents(result, requested)) continue;

            // How many crafts cover the requested count
            int craftsNeeded = getCraftsNeeded(requested, result);

            if (!canSatisfyRecipe(recipe, craftsNeeded, storage)) continue;

            if (simulate) {
                return (long) result.getCount() * craftsNeeded;
            }

            // EXECUTE: Actually extract the ingredients from storage
            extractRecipeIngredients(recipe, craftsNeeded, storage);

            // Handle leftover results: insert excess into storage
            long produced = (long) result.getCount() * craftsNeeded;
            long surplus = produced - requested.getCount();
            if (surplus > 0) {
                ItemStack surplusStack = result.copyWithCount((int) surplus);
                storage.insert(ItemResource.ofItemStack(surplusStack), surplus, Action.EXECUTE, new PlayerActor("ForceCrafting"));
            }

            // Increase stress/energy cost for auto-crafting
            this.stress += (float) (Platform.getConfig().getBrareNia().autoCraftFECost() * craftsNeeded);

            return Math.min(produced, requested.getCount());
        }

        return 0;
    }

    /**
     * Ingredients drawing on the same item add up: an item used in two slots with 3 crafts needs 6
     * in stock. Each ingredient takes its first allowed option with enough stock.
     */
    private boolean canSatisfyRecipe(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        Map<ItemResource, Integer> required = new HashMap<>();
        for (var ingredient : recipe.getIngredients()) {
            if (ingredient.isEmpty()) continue;
            boolean satisfied = false;
            for (ItemStack option : ingredient.getItems()) {
                // Check blacklist
                if (!checkItem(option)) continue;

                ItemResource key = ItemResource.ofItemStack(option);
                int needed = required.getOrDefault(key, 0) + craftsNeeded;
                long available = storage.get(key);
                if (available >= needed) {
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
     * An item matching any BLOCK_FORCED task filter may not be used.
     */
    private boolean checkItem(ItemStack stack) {
        // Check blacklist
        for (BrareNiaTask task : blockForcedCrafting) {
            if (BrareNiaResourceHandler.matchesTask(stack, task)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per craft, takes one of the first allowed option in stock for each ingredient and lays them
     * out in ingredient order in a 3 × 3 input, from which the recipe's remaining items are
     * computed and stored.
     */
    private void extractRecipeIngredients(CraftingRecipe recipe, int craftsNeeded, OmniRootStorage storage) {
        for (int craft = 0; craft < craftsNeeded; craft++) {
            List<ItemStack> slots = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
            int slotIndex = 0;
            for (var ingredient : recipe.getIngredients()) {
                if (ingredient.isEmpty()) { slotIndex++; continue; }
                for (ItemStack option : ingredient.getItems()) {
                    if (!checkItem(option)) continue;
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
            // Return byproducts (buckets, etc.)
            var remainders = recipe.getRemainingItems(CraftingInput.of(3, 3, slots));
            for (ItemStack rem : remainders) {
                if (!rem.isEmpty()) {
                    storage.insert(ItemResource.ofItemStack(rem), rem.getCount(), Action.EXECUTE, new PlayerActor("ForceCrafting"));
                }
            }
        }
    }

    /**
     * Ceiling of requested over result count, at least 1: 10 over 4 gives 3.
     */
    private static int getCraftsNeeded(ItemStack requested, ItemStack recipeResult) {
        int resultCount = recipeResult.getCount();
        int requestCount = requested.getCount();
        return Math.max(1, (int) Math.ceil((double) requestCount / resultCount));
    }

    public long get(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        return storage.get(resourceKey);
    }

    public boolean contains(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        return storage.get(resourceKey) > 0;
    }

    /**
     * Empty while the proxy is dirty.
     */
    public Collection<ResourceAmount> getAll() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || isDirty) return List.of();
        return storage.getAll();
    }

    /**
     * 0 while the proxy is dirty.
     */
    @Override
    public long getStored() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || isDirty) return 0;
        return storage.getStored();
    }

    @Override
    public long getCapacity() {
        return energyStorage.getCapacity();
    }

    /**
     * Takes nothing from energyStorage: it grants the full amount and adds amount / (100 + 10 ×
     * energy) to stress, so 1000 at energy 2 adds about 8.3. Returns 0 when the energy check fails
     * or the proxy is dirty.
     */
    @Override
    public long extract(long amount) {
        if (!verifyEnergy() || isDirty) return 0;
        stress += (float) amount / (100 + (this.getEnergy() * 10));

        return amount;
    }

    /**
     * Reports true for any provider.
     */
    public boolean contains(EnergyProvider energyProvider) {
        return true;
    }

    /**
     * Executed inserts also report to updateGridIfOpen, as executed extracts do below.
     */
    public long insert(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || isDirty) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        long inserted = storage.insert(resourceKey, amount, action, actor);
        if (action == Action.EXECUTE && inserted > 0) {
            updateGridIfOpen(resourceKey, inserted);
        }
        return inserted;
    }

    public long extract(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0 || isDirty) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        long extracted = storage.extract(resourceKey, amount, action, actor);
        if (action == Action.EXECUTE && extracted > 0) {
            updateGridIfOpen(resourceKey, -extracted);
        }
        return extracted;
    }

    /**
     * Always empty; tracked resources are reached through findTrackedResourceByActorType.
     */
    public List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType) {
        return List.of();
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey key, Class<? extends Actor> actorType) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return Optional.empty();
        return storage.findTrackedResourceByActorType(key, actorType);
    }

    public void sortSources() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.sortSources();
        }
    }

    /**
     * The source is added to the current root storage and remembered, so initializeStorage adds it
     * again after each rebuild.
     */
    public void addSource(Storage source) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.addSource(source);
        }
        addedSources.add(source);
    }

    /**
     * Removal also drops it from the remembered list.
     */
    public void removeSource(Storage source) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.removeSource(source);
        }
        addedSources.remove(source);
    }

    public boolean hasSource(Predicate<Storage> predicate) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        return storage.hasSource(predicate);
    }

    /**
     * Reports false for any storage.
     */
    public boolean contains(Storage storage) {
        return false;
    }

    /**
     * Remembered like added sources, so the listener follows every rebuild.
     */
    public void addListener(RootStorageListener listener) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.addListener(listener);
        }
        addedListeners.add(listener);
    }

    public void removeListener(RootStorageListener listener) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) {
            storage.removeListener(listener);
        }
        addedListeners.remove(listener);
    }


    private final Set<PatternListener> listeners = new HashSet<>();

    /**
     * A new listener immediately receives every current pattern through onAdded.
     */
    public void addListener(PatternListener listener) {
        if (listener == null) return;
        patternListeners.add(listener);
        // Send all current patterns to the new listener
        for (Pattern pattern : getPatterns()) {
            listener.onAdded(pattern);
        }
    }

    public void removeListener(PatternListener listener) {
        if (listener == null) return;
        patternListeners.remove(listener);
    }


    /**
     * Returns the live field set when it has patterns, an empty immutable set otherwise.
     */
    public Set<Pattern> getPatterns() {
        if (allPatterns == null || allPatterns.isEmpty()) return Set.of();
        return allPatterns;
    }

    /**
     * Lookup by exact key equality, and most keys here hold only the output item.
     */
    public List<Pattern> getPatternsByOutput(ResourceKey output) {
        if (output == null || patternsByResource == null) return List.of();
        return patternsByResource.getOrDefault(output, List.of());
    }

    /**
     * Returns the live key set of patternsByResource.
     */
    public Set<ResourceKey> getOutputs() {
        if (patternsByResource == null || patternsByResource.isEmpty()) return Set.of();
        return patternsByResource.keySet();
    }

    public void onAddedIntoContainer(ParentContainer parentContainer) {

    }

    public void onRemovedFromContainer(ParentContainer parentContainer) {

    }

    /**
     * Reports true for any component.
     */
    public boolean contains(AutocraftingNetworkComponent autocraftingNetworkComponent) {
        return true;
    }

    public void addTask(Task task) {
        // Not implemented for proxy
    }

    public void cancelTask(TaskId taskId) {
        // Not implemented for proxy
    }

    public List<TaskStatus> getTaskStatuses() {
        return List.of();
    }

    public long getAmount(ResourceKey resourceKey) {
        return 1; // Dummy amount
    }

    public void receivedExternalIteration() {
        // Not implemented for proxy
    }

    /**
     * Every pattern is reported as provided by this proxy.
     */
    @org.jetbrains.annotations.Nullable
    public PatternProvider getProviderByPattern(Pattern pattern) {
        return this;
    }

    /**
     * Always MISSING_RESOURCES, without looking at storage.
     */
    public AutocraftingNetworkComponent.EnsureResult ensureTask(ResourceKey resourceKey, long amount, Actor actor, CancellationToken cancellationToken) {
        return AutocraftingNetworkComponent.EnsureResult.MISSING_RESOURCES; // Placeholder
    }

    /**
     * Returns null rather than a future; getTreePreview and getMaxAmount do the same.
     */
    public CompletableFuture<Optional<Preview>> getPreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    public CompletableFuture<Optional<TreePreview>> getTreePreview(ResourceKey resourceKey, long amount, CancellationToken cancellationToken) {
        return null;
    }

    public CompletableFuture<Long> getMaxAmount(ResourceKey resourceKey, CancellationToken cancellationToken) {
        return null;
    }

    /**
     * No task is started; the result is always empty.
     */
    public Optional<TaskId> startTask(ResourceKey resourceKey, long amount, Actor actor, boolean notify, CancellationToken cancellationToken) {
        return Optional.empty();
    }

    public List<TaskStatus> getStatuses() {
        return List.of();
    }

    public void addListener(TaskStatusListener taskStatusListener) {
        // Not implemented for proxy
    }

    public void removeListener(TaskStatusListener taskStatusListener) {
        // Not implemented for proxy
    }

    public void cancel(TaskId taskId) {
        // Not implemented for proxy
    }

    public void cancelAll() {
        // Not implemented for proxy
    }

    public List<ExternalPatternSink> getSinksByPatternLayout(PatternLayout patternLayout) {
        return List.of();
    }

    /**
     * Returns null for every pattern.
     */
    public ExternalPatternSink.Result accept(Pattern pattern, Collection<ResourceAmount> inputs, Action action) {
        return null;
    }

    /**
     * Grants every permission to every actor, and the player overload below does the same.
     */
    public boolean isAllowed(Permission permission, SecurityActor securityActor) {
        return true;
    }

    /**
     * Reports false for any component.
     */
    public boolean contains(SecurityNetworkComponent securityNetworkComponent) {
        return false;
    }

    public boolean isAllowed(Permission permission, ServerPlayer serverPlayer) {
        return true;
    }
}
