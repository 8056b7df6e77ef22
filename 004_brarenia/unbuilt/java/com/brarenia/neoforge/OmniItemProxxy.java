/*
 * Joins storage disks, external storages and added sources into one root storage and runs a list
 * of configured tasks against it, while also exposing that storage as an item handler and as a
 * network storage component. The constructor reads upgrade counts and sixteen command slots, turns
 * each usable command into a task and wires block targets to importer, exporter and
 * external-storage strategies. doTasks picks tasks in round-robin order, and runSingleTask sends
 * each one to transfer, maintain, placement, crafting, search or collection code, adding its
 * activity to drain. Furnace and autocrafting paths use the same storage and report changes to
 * open menus through updateGridIfOpen.
 */
package com.brarenia.neoforge;

import com.brarenia.OmniRegulator.StorageRestriction;
import com.brarenia.Regulator.OmniRegulator;
import com.brarenia.Utils.OmniActor;
import com.brarenia.Utils.OmniCompositePositionedExternalStorage;
import com.brarenia.Utils.OmniEnergyImporterTransferStrategyFactory;
import com.brarenia.Utils.OmniExporterStrategy;
import com.brarenia.Utils.OmniOverclockerPlusItem;
import com.brarenia.Utils.OmniSelfNetwork;
import com.brarenia.Utils.OmniTaskFilter;
import com.brarenia.Utils.OmniUpgradeState;
import com.brarenia.Utils.OmniUtilityItem;
import com.brarenia.Utils.RangedInvHandler;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.Utils.SimplifiedPattern;
import com.brarenia.Utils.SmeltResult;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityBundle;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.impl.node.importer.CompositeImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.node.importer.ImporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageProvider;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.storage.SerializableStorage;
import com.refinedmods.refinedstorage.common.api.storage.StorageRepository;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.PatternItem;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.upgrade.RegulatorUpgradeState;
import com.ultramega.refinedtypes.importer.EnergyImporterTransferStrategyFactory;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public class OmniItemProxxy implements IItemHandler, StorageNetworkComponent {
    /**
     * Per-task amount limit that runSingleTask passes to player transfers, in-storage crafting and
     * container search. The constructor raises it to 64 times 4 to the power of (stack upgrades
     * minus one), so one upgrade gives 64, two give 256 and three give 1024.
     */
    private int processQuantity = 1;
    public int activeTasks = 0;
    /**
     * Round-robin cursor into cachedTasks. doTasks resumes from it on the next call and wraps it
     * to zero when it passes the end, so tasks keep their turn even when only part of the list is
     * visited in one call.
     */
    public int taskIndex = 0;
    public int taskTimer = 0;
    private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);
    public boolean equipped = false;
    /**
     * Raised by setDirty whatever value is passed, and by attemptSmelt each time a batch
     * completes; nothing in this class clears it.
     */
    public boolean furnaceDirty = false;

    public List<UUID> getUuids() {
        return uuids;
    }

    /**
     * Display name of the result attemptSmelt last chose; it keeps the old name while nothing is
     * smeltable.
     */
    public String smelting = "";
    /**
     * World position of the placed block, null for the item form. queueSmelting treats a non-null
     * value as a shared block grid, and getViewers matches open menus against it.
     */
    @Nullable public BlockPos blockPos;

    public void setUuids(List<UUID> uuids) {
        this.uuids = uuids;
    }

    /**
     * Storage ids read from the first eight inventory slots in slot order; that order fixes how
     * getStackInSlot and extractItem number their slots.
     */
    private List<UUID> uuids = new ArrayList<>();
    public int healCD = 0;
    /**
     * Overclock countdown driven by attemptProcess. While it is positive, runSingleTask doubles
     * the process count and multiplies activity, attemptProcess takes four ticks off the cooldown,
     * and transfer actors are flagged as overclocked.
     */
    public int overclock = 0;
    public Level level;
    public int getSpeed() {
        return speed;
    }
    public int getProcessQuantity() {
        return processQuantity;
    }
    /**
     * Last summed amount for each of the four tracked keys. It is kept between calls so that
     * updateTracked and updateTrackedBlock send a packet only when a total changes; both methods
     * share it.
     */
    public long[] trackValues = new long[4];
    /**
     * Calls left before the tracker counts again. It is reloaded from the monitor update rate each
     * time a count happens, and the player and block tracker paths share it.
     */
    public int updateTrackerCD = 0;
    /**
     * Utility cores found in slots 20 to 40. resolveUtilitySlots fills it in the constructor.
     * After that, initializeStorage replaces it with the root storage's own list on each rebuild,
     * so from then on both names refer to the same list.
     */
    public List<UtilityType> utilityTypes = new ArrayList<>();

    public void setSpeed(int speed) {
        this.speed = speed;
    }
    /**
     * Speed upgrade count, index 0 of the upgrade array. It shortens the craft cooldown and scales
     * energyMultiplier.
     */
    private int speed = 0;
    public int getRange() {
        return range;
    }
    /**
     * Running energy cost. doTasks adds task activity and printer drain, and the crafting, fire
     * and fluid paths add their configured costs. Nothing in this class resets it.
     */
    public float drain = 0;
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
     * Energy upgrade count, index 3 of the upgrade array. It enters the upgrade state given to
     * strategies, the remote penalty on actors, the energy per-transfer cap and the furnace fuel
     * burn. A CREATIVE core forces it to 4.
     */
    public int energy = 0;
    /**
     * Product of the configured speed, stack and energy penalties, each raised to its upgrade
     * count. It is built once in the constructor.
     */
    public float energyMultiplier = 1f;
    /**
     * Calls left until attemptProcess next allows a craft. It can go below zero when overclocked,
     * which still counts as ready.
     */
    private float craftCooldown = 0f;
    /**
     * Range upgrade count, index 2. Block targets must sit within 6 + 6 × range blocks on each
     * axis, search and collect use a radius of 2 + 2 × range, and fluid absorption scales its cost
     * by it.
     */
    private int range = 0;

    public int getStacks() {
        return stacked;
    }

    /**
     * While true, doTasks runs nothing. setDirty sets it and getCachedData clears it, so any read
     * of the cached data also lets tasks run again.
     */
    private boolean isDirty = false;
    /**
     * Furnace XP not yet paid out; distributeXP hands over the whole part and keeps the fraction
     * here.
     */
    public float accumulatedXp = 0;




    public void setProcessQuantity(int processQuantity) {
        this.processQuantity = processQuantity;
    }

    public ArrayList<BrareNiaTask> getCachedTasks() {
        return cachedTasks;
    }

    /**
     * Number of attemptSmelt calls that found nothing to smelt. From the third such call on,
     * progress and the selected slot are reset; nothing in this class lowers the count again.
     */
    private int emptyTicks = 0;
    /**
     * Tasks the constructor built from the enabled commands, in command-slot order; doTasks visits
     * them round robin.
     */
    public ArrayList<BrareNiaTask> cachedTasks = new ArrayList<>();

    private OmniCommandData commandData;
    /**
     * Patterns from utility slots 20 to 40, grouped by a key made from the primary output's item
     * alone. runRequest and tryCraftSimpleTask look patterns up here.
     */
    Map<ResourceKey, List<SimplifiedPattern>> patterns;
    /**
     * Current composite storage. initializeStorage replaces it with a new instance every time
     * getOrCreateStorage runs.
     */
    private BrareNiaStorage omniStorage;
    public boolean dirtyUI = false;
    public UUID uuid;
    public boolean dirtyStats = false;
    /**
     * Owner's id. updateGridIfOpen sends deltas only to this player while they are online, and
     * container search uses this player for interaction checks and as the insert actor.
     */
    @Nullable public UUID player;
    /**
     * Furnace state. smeltingProgress counts calls toward a batch (0 to 20), fuel is burn units
     * capped at 25000 by refillFuel, and selectedIndex is the smelt-queue slot in use, or -1.
     */
    public int smeltingProgress =0, fuel = 0, selectedIndex = 0;







    /**
     * Holds autocrafting orders; runRequest adds to it and tick advances it.
     */
    private final OmniCraftTaskManager taskManager;

    /**
     * Network handed to every importer and exporter transfer in processPullPush.
     */
    public OmniSelfNetwork network;

    /**
     * Backing slots: 0 to 7 hold storage disks, 17 to 19 hold container filter items, and 20 to 40
     * hold utility cores, bundles, regulators and patterns.
     */
    private OmniUtilityInventory inventory;

    public OmniUtilityInventory getInventory() {
        return inventory;
    }
    public OmniCraftTaskManager getTaskManager() {
        return taskManager;
    }
    /**
     * Only advances autocrafting orders; every other task runs through doTasks.
     */
    public void tick() {

        taskManager.tickTasks();
    }
    public void setInventory(OmniUtilityInventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Stack upgrade count, index 1. It sets processQuantity, the per-call task budget in doTasks,
     * the furnace batch size and the energy per-transfer cap.
     */
    private int stacked = 0;
    /**
     * Centre used by every range check and area scan. It starts at blockPos, so it is null in item
     * form until something else sets it.
     */
    @Nullable public BlockPos taskCenterPosition;
    @Nullable public Direction beDirection;

    /**
     * One entry for each block-target task with external access, added in the constructor.
     * initializeStorage puts these at the front of the composite source list.
     */
    public List<ExternalStorage> externalStorageProviders = new ArrayList<>();
    /**
     * Sources given through addSource. They are kept here because getOrCreateStorage rebuilds the
     * root storage on every call, and each new root must include them.
     */
    private final List<Storage> addedSources = new ArrayList<>();
    /**
     * Listeners given through addListener. They are attached again to each rebuilt root storage,
     * for the same reason as addedSources.
     */
    private final List<RootStorageListener> addedListeners = new ArrayList<>();
    /**
     * True when a block facing was supplied. In this form player-only tasks are left out, and open
     * or player tasks do nothing.
     */
    public boolean isBlockForm = false;
    /**
     * The order of steps matters. Disks, upgrades and command data must be in place before
     * patterns and tasks are resolved. Resource handlers are cleared before tasks register on
     * them. The final getOrCreateStorage call then builds a storage that includes the external
     * providers created while tasks were resolved.
     */
    public OmniItemProxxy(OmniUtilityInventory inv, OmniCommandData data, Level level, UUID uuid, @Nullable BlockPos blockPos, @Nullable Direction blockDirection) {
        this.blockPos = blockPos;
        this.taskCenterPosition = blockPos;
        this.beDirection = blockDirection;
        this.taskManager = new OmniCraftTaskManager(this);
        this.inventory = inv;
        this.uuid = uuid;
        this.network = new OmniSelfNetwork(uuid);
        this.uuids = new ArrayList<>();
        // Only stacks that carry a storage-reference component add an id; empty or unformatted
        // slots are skipped without leaving a gap in the list.
        for (int i = 0; i < 8; i++) {
            ItemStack disk = inv.getItem(i);
            if (disk.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())) this.uuids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
        }
        this.level = level;
        // Upgrade array layout: index 0 speed, 1 stacks, 2 range, 3 energy.
        this.stacked =data.getUpgrades()[1];
        this.speed= data.getUpgrades()[0];
        this.range =data.getUpgrades()[2];
        this.energy =data.getUpgrades()[3];
        // Example: stacked = 2 gives 64 × 4^1 = 256. With no stack upgrade, processQuantity stays
        // 1.
        if (this.stacked > 0) this.processQuantity = 64 * (int) Math.pow(4,this.stacked-1);
        // Block form clears every side's whitelist and blacklist first, so the provide and
        // blacklist tasks registered below replace the old entries instead of piling up
        // duplicates.
        isBlockForm = blockDirection != null;
        if (isBlockForm) resetResourceHandlers();
        // The command data is stored before any storage is built, because initializeStorage reads
        // it to check for the disk drive core.
        setUpdatedData(data);
        this.smeltingProgress = data.getBurnTime();
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();
        // Each penalty compounds per upgrade. Example: with a speed penalty of 1.5 and two speed
        // upgrades, the multiplier becomes 2.25 before the stack and energy factors apply.
        this.energyMultiplier *= Math.pow(cfg.speedPenalty(), this.speed);
        this.energyMultiplier *= Math.pow(cfg.stackPenalty(), this.stacked);
        this.energyMultiplier *= Math.pow(cfg.energyPenalty(), this.energy);

        // This also fills utilityTypes, which createExporterStrategy checks for CREATIVE while
        // tasks are built below.
        patterns = resolveUtilitySlots(level);

        {
            // Non-empty stacks in slots 17 to 19 are filters shared by every CONTAINER_ITEMS task;
            // they are read once here.
            List<ItemStack> containers = new ArrayList<>();
            for (int i = 17; i < 20; i++) {
                ItemStack item = inv.getItem(i);
                if (!item.isEmpty()) containers.add(item);
            }

            // Sixteen command slots. A command becomes a task when it is not disabled and either
            // has a non-zero action or a target index of 7; every other command is skipped.
            for (int i = 0; i < 16; i++) {
                if (!data.disabledCommands[i]) {
                    if (data.commands[i].getAction() != 0||data.commands[i].getTarget()==7) {
                        Optional<PlatformResourceKey> resOpt = Optional.ofNullable(data.commands[i].getResource());
                        int actionIndex = data.commands[i].getAction();
                        int directionIndex = data.commands[i].getTarget();
                        int typeIndex = data.commands[i].getMode();
                        BrareNiaTask task = new BrareNiaTask(resOpt, actionIndex, directionIndex, typeIndex, data.commands[i].isInverted(), data.commands[i].isLinked(), data.getUpgrades(),data.commands[i].getQuantity(),data.commands[i].getTargetConfig());
                        if (task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
                            task.containers = containers;
                        }
                        // In block form, directional commands that do not name a block target are
                        // bound to the side they point at. Provide and blacklist tasks become
                        // entries on that side's resource handler, and the rest get a block target
                        // on the neighbouring block.
                        if (!task.isBlockTarget && task.isDirectional && isBlockForm) {
                            OmniResourceDirection resDir = task.direction;
                            BlockPos center = this.taskCenterPosition;
                            // Example: with the block facing north, RIGHT maps to east and LEFT to
                            // west.
                            Direction accessSide = mapRelative(resDir, beDirection);
                            // A provide or blacklist task is registered on the handler for the
                            // opposite of accessSide. If the block entity or that handler is
                            // absent, the continue drops the task entirely.
                            if (task.provide || task.blacklist) {
                                if (isBlockForm) {
                                    AbstractBrareNiaBlockEntity entity = getBlockEntity();
                                    if (entity != null) {
                                        Direction direction = accessSide.getOpposite();
                                        if (entity.resourceHandler != null &&
                                                entity.resourceHandler.containsKey(direction)) {
                                            if (task.provide)
                                                ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).exportWhiteList.add(task);
                                            else if (task.blacklist)
                                                ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).insertionBlacklist.add(task);
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        continue;
                                    }


                                }
                            }else if (center != null && resDir != null && resDir != OmniResourceDirection.PLAYER) {
                                // The neighbour is found from the opposite of the block's facing.
                                // For a block facing north, FRONT therefore resolves to the block
                                // south of the centre, while accessSide above still uses the
                                // facing itself.
                                BlockPos adjacent = computeAdjacentTarget(center, resDir, beDirection.getOpposite());
                                task.blockTarget = new OmniBlockTarget(net.minecraft.world.item.Items.CHEST, adjacent, accessSide);
                                // Generated targets never search for linked containers. Marking
                                // them as block targets sends them through the strategy wiring
                                // below.
                                task.linkContainer = false;
                                task.isBlockTarget = true;
                            }
                        }
                        if (task.isBlockTarget) {
                            // Tasks without a generated target fall back to the stored target at
                            // blockTargetIndex; a task that has neither is dropped.
                            if (task.blockTarget == null) {
                                task.blockTarget = data.getBlockTarget(task.blockTargetIndex);
                            }
                            if (task.blockTarget == null) continue;
                            OmniBlockTarget target = task.blockTarget;


                            // Strategies receive a point one step past the target and the side
                            // facing back, and each create method steps back again. Example: a
                            // target at (0, 64, 0) facing north gives targetPos (0, 64, -1) and
                            // accessSide south. The strategy's source position then returns to (0,
                            // 64, 0), with north as the incoming side.
                            BlockPos targetPos = target.getPosition().relative(target.getDirection());
                            Direction accessSide = target.getDirection().getOpposite();
                            if (task.push) {
                                // Exporters and importers are keyed by the target's own position;
                                // processPullPush shows its particle effect there.
                                ExporterTransferStrategy ex =  createExporterStrategy((ServerLevel) level,accessSide,targetPos);
                                task.exporters.put(target.getPosition(), ex);
                            }
                            if (task.external) {
                                // The external storage is limited to 6 + 6 × range blocks from the
                                // position supplier, which reads taskCenterPosition each time it
                                // is used.
                                externalStorageProviders.add(new ExternalStorage(createExternalStorageStrategy((ServerLevel) level,target.getDirection(),target.getPosition(),this::getCurrentPosition,6+6*range,task),new BrareNiaExternalStorage.SpyingExternalStorageListener()));
                            }
                            if (task.pull) {
                                ImporterTransferStrategy im = createImporterStrategy((ServerLevel) level,accessSide,targetPos);
                                task.importers.put(target.getPosition(), im);
                            }

                            // For linked containers, maintain tasks only cache the positions,
                            // which maintainItemsInLinkedContainers then visits in rotation. Push
                            // and pull tasks instead get their own strategy for each linked
                            // position.
                            if (task.linkContainer) {
                                List<BlockPos> linkedPositions = TransferUtils.discoverLinkedPositions((ServerLevel) level, target);
                                if (task.maintain) {
                                    task.cacheBlockPositions = linkedPositions;
                                }else {
                                for (BlockPos linkedPos : linkedPositions) {
                                    // A linked position equal to targetPos is skipped so that it
                                    // is not wired twice.
                                    if (linkedPos.equals(targetPos)) continue;

                                    // Use the same interaction as the original target
                                    BlockPos  targ = linkedPos.relative(target.getDirection());
                                         if (task.push)    task.exporters.put(linkedPos, createExporterStrategy((ServerLevel) level, accessSide, targ));
                                        if (task.pull) task.importers.put(linkedPos, createImporterStrategy((ServerLevel) level, accessSide, targ));

                                }}
                            }
                        }
                        // Player tasks are left out in block form; every other task must also pass
                        // the command data's validity check to be cached.
                        if (!task.player || !isBlockForm) {
                            if (data.isValidTask(task)) cachedTasks.add(task);
                        }
                    }
                }
            }
        }
        // Builds the storage once, which also refreshes utilityTypes from the installed cores.
        getOrCreateStorage();
    }
    /**
     * Returns this block's entity only in block form with a position. It logs a warning when that
     * position holds something else.
     */
    @Nullable
    public AbstractBrareNiaBlockEntity getBlockEntity() {
        if (isBlockForm && blockPos != null) {
            BlockEntity be = level.getBlockEntity(blockPos);
            if (be instanceof AbstractBrareNiaBlockEntity entity) {
                return entity;
            }
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: no valid BrareNia block entity at {}", blockPos);

        } return null;
    }
    /**
     * Empties the insertion blacklist and export whitelist on all six sides and leaves other
     * handler entries alone. If a precondition fails, the call logs a warning and ends without
     * changes.
     */
    public void resetResourceHandlers() {
        if (level == null) { LOGGER.warn("[BrareNia] resetResourceHandlers aborted: level is null");
            return;
        }
        if (blockPos == null) {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: blockPos is null"); return; }
        BlockEntity be = level.getBlockEntity(blockPos);
        if (be instanceof AbstractBrareNiaBlockEntity entity) {
            if (entity.resourceHandler == null) { LOGGER.warn("[BrareNia] resetResourceHandlers aborted: resourceHandler map is null");
                return;
            }
            for (Direction direction : Direction.values()) {
                Object obj = entity.resourceHandler.get(direction);
                if (obj instanceof BrareNiaResourceHandler res) {
                    res.insertionBlacklist.clear();
                    res.exportWhiteList.clear();
                }
            }
        } else {
            LOGGER.warn("[BrareNia] resetResourceHandlers aborted: no valid BrareNia block entity at {}", blockPos);
        }
    }

    /**
     * Turns a direction relative to the block's facing into a world direction. UP and DOWN ignore
     * the facing; PLAYER, any other value and a null input all give null.
     */
    public static Direction mapRelative(OmniResourceDirection dir, Direction beFacing) {
        if (dir == null) return null;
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
     * Returns null when the direction has no world mapping, so callers must check the result
     * before using it.
     */
    public static BlockPos computeAdjacentTarget(BlockPos center, OmniResourceDirection resDir, Direction beFacing) {
        Direction worldDir = mapRelative(resDir, beFacing);
        if (worldDir == null) return null;
        return center.relative(worldDir);
    }

    /**
     * Builds one exporter per registered resource type, then puts a custom strategy in the energy
     * slot. Collectors.toMap throws if two factories report the same resource type. The strategy
     * works on blockPos stepped one block along direction, entered from the opposite side, which
     * is the convention described where it is called.
     */
    private ExporterTransferStrategy  createExporterStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos) {
        Direction incomingDirection = direction.getOpposite();
        BlockPos sourcePosition = blockPos.relative(direction);

        List<ExporterTransferStrategyFactory> factories =RefinedStorageApi.INSTANCE.getExporterTransferStrategyRegistry().getAll();
        // A CREATIVE core lifts the energy upgrade count to 4 before the upgrade state is built.
        if (utilityTypes.contains(UtilityType.CREATIVE)) energy = 4;
        Map<Class<? extends ResourceKey>, ExporterTransferStrategy> strategies =factories.stream().collect(Collectors.toMap(
                ExporterTransferStrategyFactory::getResourceType,
                factory -> factory.create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked,energy), false)
        ));

        // Replaces any registered exporter for EnergyResource with the custom factory, using the
        // same position and upgrade state.
        strategies.put(EnergyResource.class,new OmniEnergyExporterStrategyFactory().create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked,energy), false));

        return new OmniExporterStrategy(strategies, uuid);
    }

    /**
     * Runs import rounds, then export rounds, for a block-target task and returns how many single
     * transfers succeeded. Each round tries every importer or exporter once and repeats only if
     * something succeeded. The limit is checked between rounds, so a round over three positions
     * can push successes up to two past needed. Importers spend the shared budget first.
     */
    public int processPullPush(BrareNiaTask task, int needed) {
        BlockPos position = taskCenterPosition;
        int successes = 0;
        // The range is a cube, not a sphere. With one range upgrade, the target may be up to 12
        // blocks off on each axis independently.
        int range = 6 + getRange() * 6;
        BlockPos targetPos = task.blockTarget.getPosition();
        int dx = Math.abs(position.getX() - targetPos.getX());
        int dy = Math.abs(position.getY() - targetPos.getY());
        int dz = Math.abs(position.getZ() - targetPos.getZ());

        if (dx <= range && dy <= range && dz <= range) {
            // The energy upgrade count is passed to each actor as its remote penalty.
            int remotePenalty = getEnergy();

            if (!task.importers.isEmpty()) {
                boolean succeededThisCycle;
                // The do-while runs at least the check. needed is tested at the top of every
                // round, including the first, so a budget of zero returns at once.
                do {
                    if (successes >= needed) break;
                    succeededThisCycle = false;
                    for (Map.Entry<BlockPos, ImporterTransferStrategy> entry : task.importers.entrySet()) {
                        BlockPos pos = entry.getKey();
                        ImporterTransferStrategy importer = entry.getValue();
                        // Each importer gets a fresh filter and actor. ok means it moved something
                        // on this attempt, and the particle at the position shows the outcome
                        // either way.
                        boolean ok = importer.transfer(new OmniTaskFilter(task), new OmniActor(OmniResourceAction.PUSH, remotePenalty, overclock>0), network);
                        TransferUtils.VisibleEffect(level, pos, ok);
                        if (!ok) continue;
                        successes++;
                        succeededThisCycle = true;
                    }
                } while (succeededThisCycle);
            }

            if (!task.exporters.isEmpty()) {
                boolean succeededThisCycle;
                do {
                    if (successes >= needed) break;
                    succeededThisCycle = false;
                    for (Map.Entry<BlockPos, ExporterTransferStrategy> entry : task.exporters.entrySet()) {
                        BlockPos pos = entry.getKey();
                        ExporterTransferStrategy exporter = entry.getValue();

                        // The resource is chosen again for every exporter attempt, so it follows
                        // storage contents as they change. When storage has nothing for the task,
                        // the position flashes as a failure.
                        ResourceKey res = getOrCreateStorage().getResourceForTask(task);
                        if (res == null) {
                            TransferUtils.VisibleEffect(level, pos, false);
                            continue;
                        }

                        ExporterTransferStrategy.Result result = exporter.transfer(res, new OmniActor(OmniResourceAction.PULL, remotePenalty, overclock>0), network);
                        TransferUtils.VisibleEffect(level, pos, result == ExporterTransferStrategy.Result.EXPORTED);
                        if (result != ExporterTransferStrategy.Result.EXPORTED) continue;

                        successes++;
                        succeededThisCycle = true;
                    }
                } while (succeededThisCycle);
            }
        }

        return successes;
    }
    public BlockPos getCurrentPosition() {
        return this.taskCenterPosition;
    }
    /**
     * Wraps every registered external storage provider for the target into one positioned
     * composite. The composite also holds the task, the target position, the live run position and
     * the range.
     */
    private ExternalStorageProvider createExternalStorageStrategy(ServerLevel serverLevel,Direction direction, BlockPos blockPos, Supplier<BlockPos> runPosition, int range,BrareNiaTask task) {

        return new OmniCompositePositionedExternalStorage(
                RefinedStorageApi.INSTANCE.getExternalStorageProviderFactories().stream()

                        .map(factory -> factory.create(serverLevel, blockPos, direction))
                        .toList(),
                blockPos,runPosition,range, task
        );
    }
    /**
     * Builds a composite importer from the registered factories, with the registry's energy
     * importer replaced by the custom one, so energy imports use the custom strategy with this
     * upgrade state.
     */
    private ImporterTransferStrategy createImporterStrategy(final ServerLevel serverLevel, final Direction direction, final BlockPos blockPos) {

        final Direction incomingDirection = direction.getOpposite();
        final BlockPos sourcePosition = blockPos.relative(direction);
        final List<ImporterTransferStrategyFactory> factories = new ArrayList<>(RefinedStorageApi.INSTANCE.getImporterTransferStrategyRegistry().getAll());
        // The filter runs on a copy, so the registry's own list is left unchanged.
        factories.removeIf(factory ->
                factory instanceof EnergyImporterTransferStrategyFactory
        );
        factories.add(new OmniEnergyImporterTransferStrategyFactory());
        return new CompositeImporterTransferStrategy(factories.stream()
                .map(factory -> factory.create(
                        serverLevel,
                        sourcePosition,
                        incomingDirection,
                        new OmniUpgradeState(stacked,energy)
                ))
                .toList()
        );
    }

    /**
     * Rate limiter for crafting that returns true when a craft may happen on this call. A CREATIVE
     * core always allows it and leaves the overclock counter alone. Example: speed 2 sets the
     * cooldown to 6, giving true once every 7 calls; overclocked it is 2, giving once every 3
     * calls. At speed 5, every call is allowed.
     */
    public boolean attemptProcess() {
        if (utilityTypes.contains(UtilityType.CREATIVE)) {
            return true;
        }

            // Counts down an active overclock. When the count reaches zero and an OVERCLOCKER core
            // is present, it restarts at 100, so only one call in 101 runs without overclock by
            // the time the cooldown is set.
            if (overclock>0) overclock--;
            else if (utilityTypes.contains(UtilityType.OVERCLOCKER)) overclock = 100;

        if (craftCooldown <= 0) {
            craftCooldown =( 10 - this.speed*2);
            if (overclock>0) craftCooldown-=4;
            return true; // allow craft
        } else {
            craftCooldown-=1;
            return false; // still cooling down
        }

    }

    /**
     * Places a block only when a CONSTRUCTOR core is installed and storage can name a resource for
     * the task; placeBlockFromStorage then checks that the resource is a block item.
     */
    public boolean placeBlockTask(Player player, BrareNiaTask brareNiaTask) {
        ResourceKey resource =getOrCreateStorage().getResourceForTask(brareNiaTask);


            if (resource!=null&& utilityTypes.contains(UtilityType.CONSTRUCTOR)) {
                boolean success = placeBlockFromStorage(player, resource,brareNiaTask.direction,brareNiaTask);
                return success;
            }

        return false;
    }

    /**
     * Places one block of the stored item next to the player, on the server only, and returns
     * whether it was placed. The target is beside the player in the mapped direction, raised by
     * one unless the player is crouching, shooting, sliding or sitting, or the direction is DOWN.
     * Example: a standing player at (10, 64, 10) facing south with FRONT targets (10, 65, 11).
     */
    public boolean placeBlockFromStorage(Player player, ResourceKey key,OmniResourceDirection direction, BrareNiaTask task) {
        if (player == null || direction == null) {
            return false;
        }

        Level level = player.level();
        if (level.isClientSide) {
            return false;
        }

        if (!(key instanceof ItemResource res) || !(res.item() instanceof BlockItem blockItem)) {
            return false;
        }

        boolean isCrawling =
                player.getPose() == net.minecraft.world.entity.Pose.CROUCHING ||
                        player.getPose() == net.minecraft.world.entity.Pose.SHOOTING ||
                        player.getPose() == net.minecraft.world.entity.Pose.SLIDING ||
                        player.getPose() == net.minecraft.world.entity.Pose.SITTING;

        BlockPos playerPos = player.blockPosition();
        int verticalOffset = (!isCrawling && direction != OmniResourceDirection.DOWN) ? 1 : 0;

        // Directions come from the player's facing, not the block's. DOWN, PLAYER and anything
        // unlisted all fall to DOWN.
        Direction worldDir = switch (direction) {
            case FRONT -> player.getDirection();
            case BACK -> player.getDirection().getOpposite();
            case LEFT -> player.getDirection().getCounterClockWise();
            case RIGHT -> player.getDirection().getClockWise();
            case UP -> Direction.UP;
            default -> Direction.DOWN;
        };

        BlockPos basePos = playerPos.relative(worldDir);
        BlockPos targetPos = basePos.above(verticalOffset);



        // A refused interaction holds the task off for 60 calls. A blocked or occupied target only
        // returns false and is tried again next time.
        if (!InteractionUtils.canInteractWithBlock(player, level, targetPos, Direction.DOWN)) {
            task.cooldown = 60;
            return false;
        }

        // Target must be replaceable for placing
        BlockState old = level.getBlockState(targetPos);
        BlockState placeState = blockItem.getBlock().defaultBlockState();
        boolean canReplace = old.canBeReplaced()
                || old.isAir()
                || level.isEmptyBlock(targetPos);

        if (!canReplace) {
            return false;
        }

        // Extract 1 item from storage for placement
        long extracted = getOrCreateStorage().extract(key, 1, Action.EXECUTE, Actor.EMPTY);
        // The item is taken before placing, so a failed extraction never places a block for free.
        if (extracted <= 0) {
            return false;
        }

        // Place block, refund the item if placement fails
        if (!level.setBlock(targetPos, placeState, 3)) {
            // A refused setBlock puts the item back into storage.
            getOrCreateStorage().insert(key, 1, Action.EXECUTE, Actor.EMPTY);
            return false;
        }

        // Update world
        placeState.getBlock().setPlacedBy(level, targetPos, placeState, player, ItemStack.EMPTY);
        // setPlacedBy receives an empty stack, so block logic that reads the placing stack sees
        // nothing.
        TransferUtils.VisibleEffect(level, targetPos, true);

        return true;
    }

    public boolean isDirty(){
    return isDirty;
}
    /**
     * Also marks the furnace dirty on every call, even when the flag is being cleared.
     */
    public void setDirty(boolean dirty){
        furnaceDirty=true;
    isDirty=dirty;
}
    /**
     * Reading the data clears isDirty as a side effect, so any call from tracker or furnace code
     * lets doTasks run again.
     */
    public OmniCommandData getCachedData(){
    setDirty(false);
    return commandData;}
    public void setUpdatedData(OmniCommandData updatedData){
    commandData=updatedData;
}


    /**
     * Runs one in-storage crafting mode for a task. amountLimit counts crafts for the grid modes
     * and input items for decompression. The result is the number of output items made, except for
     * REQUEST, which returns 1 when it queues an order. A non-positive limit, no mode or no
     * storage give 0.
     */
    public int basicCraftingInStorage(BrareNiaTask task, int amountLimit, Level level) {
        if (amountLimit <= 0) return 0;

        BasicCrafting mode = task.basicCrafting;
        if (mode == null) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        return switch (mode) {
            case COMPRESS_3x3 ->
                    runCompression(task, amountLimit, level, 9, stack -> get3x3CraftingResult(level, stack));

            case COMPRESS_2x2 ->
                    runCompression(task, amountLimit, level, 4, stack -> get2x2CraftingResult(level, stack));

            case DECOMPRESS_1x1 ->
                    runDecompression(task, amountLimit, level);

            case ROW_3x1 ->
                    runLineCraft(task, amountLimit, level, 3, stack -> get3x1CraftingResult(level, stack));

            case COLUMN_1x3 ->
                    runLineCraft(task, amountLimit, level, 3, stack -> get1x3CraftingResult(level, stack));

            case REQUEST ->
                    runRequest(task, level);
        };
    }
    /**
     * Queues at most one autocrafting order per call for the task's item. It needs a cached
     * pattern whose output matches exactly and whose inputs are each present in storage. It
     * refuses when an order for the key already runs, and for processing patterns it refuses while
     * the furnace queue holds the first input.
     */
    private int runRequest(BrareNiaTask task, Level level) {

        // -----------------------------
        //  1. Resolve requested item
        // -----------------------------
        if (task.resource.isEmpty()) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        PlatformResourceKey key = task.resource.get();
        if (!(key instanceof ItemResource)) return 0;

        ItemStack requestedStack = ((ItemResource) key).toItemStack();

        // -----------------------------
        //  2. If already crafting, don't duplicate
        // -----------------------------
        if (taskManager.hasTask(key))
            return 0;

        // -----------------------------
        //  3. Look up pattern cache
        // -----------------------------
        List<SimplifiedPattern> list = patterns.get(key);
        if (list == null || list.isEmpty())
            return 0;

        // Choose the first pattern whose inputs are all in storage
        SimplifiedPattern chosen = null;

        // The label lets an ingredient shortfall move straight on to the next pattern.
        patternCheck:
        for (SimplifiedPattern p : list) {
            if (!p.isValid()) continue;

            // Output must match exactly
            if (!ItemStack.isSameItemSameComponents(p.getPrimaryOutput(), requestedStack))
                continue;

            // Validate ingredients in storage
            for (ItemStack in : p.getInputs()) {
                ItemResource r = ItemResource.ofItemStack(in);
                // Each input stack is checked against storage on its own; amounts of repeated
                // items are not added together.
                long needed = in.getCount();
                long available = storage.get(r);
                if (available < needed) continue patternCheck;
            }

            chosen = p;
            break;
        }

        if (chosen == null)
            return 0;

        // ----------------------------------------
        //  4. BLOCK AUTOCRAFTING if furnace smelts this recipe
        // ----------------------------------------
        if (chosen.getType() == PatternType.PROCESSING) {

            // Only the first input of a processing pattern is compared with the furnace queue. A
            // match returns 0, so the item is smelted rather than crafted here.
            ItemStack firstInput = chosen.getInputs().isEmpty()
                    ? ItemStack.EMPTY
                    : chosen.getInputs().getFirst();

            if (!firstInput.isEmpty()) {
                ItemResource inRes = ItemResource.ofItemStack(firstInput);

                // If furnace smelting queue contains this input, skip autocrafting
                for (PlatformResourceKey smeltKey : commandData.furnaceData.smeltItems) {
                    if (!(smeltKey instanceof ItemResource)) continue;

                    ItemResource smeltItem = (ItemResource) smeltKey;
                    if (ItemStack.isSameItemSameComponents(smeltItem.toItemStack(), firstInput)) {
                        return 0;
                    }
                }
            }
        }

        // -----------------------------
        //  5. Issue ONE craft order
        // -----------------------------
        int patternIndex = chosen.index;

        // The order is for one craft, using the pattern's slot index.
        taskManager.addTask(new OmniCraftTask(key, 1, patternIndex, 1, false));
        return 1;
    }




    /**
     * Same lookup as the grid helpers below, but for a container the caller has filled, with no
     * caching; it uses the proxy's own level.
     */
    private ItemStack getCraftResult(ItemStack original, TransientCraftingContainer temp) {
        Level lvl = level;
        Optional<RecipeHolder<CraftingRecipe>> recipe =
                lvl.getRecipeManager().getRecipeFor(
                        RecipeType.CRAFTING,
                        temp.asCraftInput(),
                        lvl
                );

        if (recipe.isPresent()) {
            return recipe.get().value().assemble(temp.asCraftInput(), lvl.registryAccess());
        }
        return ItemStack.EMPTY;
    }
    /**
     * Returns the crafting result of a 1x3 vertical recipe using the given input item.
     * @param level The current level.
     * @param input The ItemStack to use (all 3 slots are filled with this).
     * @return The result ItemStack, or ItemStack.EMPTY if no recipe exists.
     */
    public ItemStack get1x3CraftingResult(Level level, ItemStack input) {
        // Fills a one-wide, three-tall grid with three copies of the input and returns the
        // crafting result, cached by stack key. Misses are cached as EMPTY, so an item with no
        // recipe is looked up only once. The cache is static and keyed by the stack alone, so the
        // first level to ask decides the entry. A hit returns a copy; a miss returns the freshly
        // assembled stack while the cache keeps its own copy.
        if (input.isEmpty()) return ItemStack.EMPTY;

        String key = TransferUtils.stackKey(input);

        if (TransferUtils.CRAFTING_CACHE_1x3.containsKey(key)) {
            return TransferUtils.CRAFTING_CACHE_1x3.get(key).copy();
        }

        // The throwaway menu exists only because the crafting container needs one; it moves
        // nothing and is never valid for a player.
        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 1, 3);

        for (int i = 0; i < 3; i++) {
            tempCraft.setItem(i, input.copy());
        }

        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);

        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;

        TransferUtils.CRAFTING_CACHE_1x3.put(key, result.copy());
        return result;
    }


    /**
     * Get the 2x2 crafting result for a given input.
     *
     * @param level The current level (for recipe lookup).
     * @param input The input stack. All 4 slots will be filled with this.
     * @return The resulting ItemStack if a recipe exists, or ItemStack.EMPTY otherwise.
     */
    public ItemStack get2x2CraftingResult(Level level, ItemStack input) {
        // Same scheme as the 1x3 helper, with a two-by-two grid of four copies and its own cache;
        // COMPRESS_2x2 uses it.
        if (input.isEmpty()) return ItemStack.EMPTY;

        String key = TransferUtils.stackKey(input);

        // --- Check cache ---
        if (TransferUtils.CRAFTING_CACHE_2x2.containsKey(key)) {
            return TransferUtils.CRAFTING_CACHE_2x2.get(key).copy();
        }

        // --- Fresh crafting container ---
        TransientCraftingContainer container = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override
            public ItemStack quickMoveStack(Player player, int index) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean stillValid(Player playerIn) {
                return false;
            }
        }, 2, 2);

        // Fill grid with the same item
        for (int i = 0; i < 4; i++) {
            container.setItem(i, input.copy());
        }

        // Lookup recipe from registry
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, container.asCraftInput(), level);

        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(container.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;

        // --- Store in cache ---
        TransferUtils.CRAFTING_CACHE_2x2.put(key, result.copy());

        return result;
    }

    /**
     * Get the 3x3 crafting result for a given input.
     *
     * @param level The current level (for recipe lookup).
     * @param input The input stack. All 9 slots will be filled with this.
     * @return The resulting ItemStack if a recipe exists, or ItemStack.EMPTY otherwise.
     */
    public ItemStack get3x3CraftingResult(Level level, ItemStack input) {
        // Same scheme with a full three-by-three grid of nine copies and its own cache;
        // COMPRESS_3x3 uses it.
        if (input.isEmpty()) return ItemStack.EMPTY;

        String key = TransferUtils.stackKey(input);

        // --- Check cache ---
        if (TransferUtils.CRAFTING_CACHE_3x3.containsKey(key)) {
            return TransferUtils.CRAFTING_CACHE_3x3.get(key).copy();
        }

        // --- Fresh crafting container ---
        TransientCraftingContainer container = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override
            public ItemStack quickMoveStack(Player player, int index) {
                return ItemStack.EMPTY;
            }

            @Override
            public boolean stillValid(Player playerIn) {
                return false;
            }
        }, 3, 3);

        // Fill grid with the same item
        for (int i = 0; i < 9; i++) {
            container.setItem(i, input.copy());
        }

        // Lookup recipe from registry
        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, container.asCraftInput(), level);

        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(container.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;

        // --- Store in cache ---
        TransferUtils.CRAFTING_CACHE_3x3.put(key, result.copy());

        return result;
    }

    /**
     * Crafts every matching stored item whose full grid of recipeSize copies yields a result.
     * @return number of output items inserted
     */
    private int runCompression(BrareNiaTask task, int amountLimit, Level level, int recipeSize,
                               Function<ItemStack, ItemStack> computeResult) {
        // For each stored item that matches the task and has a result, crafts as many whole grids
        // as storage and amountLimit allow, then puts the output back. amountLimit counts crafts
        // and is spent across items; the return value counts output items inserted. Example: 100
        // stored, recipe size 9 and a limit of 5 give 5 crafts using 45 items.
        OmniRootStorage storage = getOrCreateStorage();
        int total = 0;

        // iterate over a copy, storage contents change while crafting
        for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
            // Only item entries can be crafted; fluids and other resources are skipped.
            if (!(ra.resource() instanceof ItemResource ir)) continue;

            ItemStack base = ir.toItemStack();
            if (!BrareNiaResourceHandler.matchesTask(base, task)) continue;

            ItemStack output = computeResult.apply(base);
            if (output.isEmpty()) continue;

            long available = ra.amount();
            int maxPossible = (int) (available / recipeSize);
            // The limit caps crafts, not items, so a limit of 5 with recipe size 4 still takes 20
            // items.
            int compressions = Math.min(maxPossible, amountLimit);
            if (compressions <= 0) continue;

            int neededItems = compressions * recipeSize;
            long extracted = extractFromStorages(ir, neededItems, false);
            if (extracted <= 0) continue;

            // If storage gave back fewer items than asked, only whole grids count and the odd
            // items are returned. Example: 40 taken with size 9 gives 4 crafts, and 4 items go
            // back.
            int actual = (int) (extracted / recipeSize);
            long excess = extracted - (long) actual * recipeSize;
            if (excess > 0) {
                insertIntoStorages(ir, excess, false);
                extracted -= excess;
            }
            if (actual <= 0) continue;

            ItemStack out = output.copy();
            out.setCount(out.getCount() * actual);
            long inserted = insertIntoStorages(ItemResource.ofItemStack(out), out.getCount(), false);
            // Output that does not fit undoes the crafts it leaves unfinished: their part of the
            // output comes out again and their input goes back.
            if (inserted < out.getCount()) {
                // Example: 5 crafts of a 2-item result make 10. If only 7 fit, done is 3 and the
                // odd item is taken out again. The 18 inputs of the 2 unfinished crafts go back,
                // leaving 6 inserted and 27 used.
                int done = (int) (inserted / output.getCount());
                extractFromStorages(ItemResource.ofItemStack(out), inserted - (long) done * output.getCount(), false);
                insertIntoStorages(ir, (long) (actual - done) * recipeSize, false);
                inserted = (long) done * output.getCount();
                extracted = (long) done * recipeSize;
                actual = done;
            }

            // Grid deltas are sent after any rollback, so viewers see only the net change.
            updateGridIfOpen(ir, -extracted);
            updateGridIfOpen(out, inserted);

            total += inserted;
            // Each finished craft reduces the remaining limit; once the limit is spent, no further
            // items are tried.
            amountLimit -= actual;
            if (amountLimit <= 0) break;
        }

        return total;
    }

    /**
     * Crafts every matching stored item that has a single-slot recipe (e.g. block back to ingots).
     * @return number of output items inserted
     */
    private int runDecompression(BrareNiaTask task, int amountLimit, Level level) {
        // Works like runCompression but uses one input per craft, and amountLimit counts input
        // items. Example: a limit of 3 on stored blocks with a 9-ingot result takes 3 blocks and
        // inserts 27 ingots.
        OmniRootStorage storage = getOrCreateStorage();
        int total = 0;

        for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
            if (!(ra.resource() instanceof ItemResource ir)) continue;

            ItemStack input = ir.toItemStack();
            if (!BrareNiaResourceHandler.matchesTask(input, task)) continue;

            ItemStack result = get1x1Result(level, input);
            if (result.isEmpty()) continue;

            long available = ra.amount();
            int craftable = Math.min((int) available, amountLimit);
            if (craftable <= 0) continue;

            long extracted = extractFromStorages(ir, craftable, false);
            if (extracted <= 0) continue;

            ItemStack out = result.copy();
            out.setCount(out.getCount() * (int) extracted);
            long inserted = insertIntoStorages(ItemResource.ofItemStack(out), out.getCount(), false);
            // Output that does not fit undoes the crafts it leaves unfinished: their part of the
            // output comes out again and their input goes back.
            if (inserted < out.getCount()) {
                // Example: 3 blocks make 27 ingots. If only 20 fit, done is 2, so 2 ingots come
                // out again and 1 block goes back, leaving 18 inserted and 2 blocks used.
                long done = inserted / result.getCount();
                extractFromStorages(ItemResource.ofItemStack(out), inserted - done * result.getCount(), false);
                insertIntoStorages(ir, extracted - done, false);
                inserted = done * result.getCount();
                extracted = done;
            }

            updateGridIfOpen(ir, -(int) extracted);
            updateGridIfOpen(out, inserted);

            total += inserted;
            amountLimit -= (int) extracted;
            if (amountLimit <= 0) break;
        }

        return total;
    }

    /**
     * Rows and columns share the compression arithmetic; only the result function differs, and
     * wrapping the method reference again does not change its behaviour.
     */
    private int runLineCraft(BrareNiaTask task, int amountLimit, Level level, int recipeSize,
                             Function<ItemStack, ItemStack> computeResult) {
        return runCompression(task, amountLimit, level, recipeSize, computeResult::apply);
    }

    /**
     * Returns the result of a single-slot crafting recipe for the given input.
     */
    public ItemStack getShapeless1Result(Level level, ItemStack input) {
        // Single-slot version of the cached grid lookup, used for decompression; the same cache
        // rules apply as for the other helpers.
        if (input.isEmpty()) return ItemStack.EMPTY;

        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_1x1.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_1x1.get(key).copy();

        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
        }, 1, 1);

        tempCraft.setItem(0, input.copy());

        Optional<RecipeHolder<CraftingRecipe>> recipe = level.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);

        ItemStack result = recipe.isPresent()
                ? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
                : ItemStack.EMPTY;
        TransferUtils.CRAFTING_CACHE_1x1.put(key, result.copy());
        return result;
    }

    private ItemStack get1x1Result(Level level, ItemStack input) {
        return getShapeless1Result(level, input);
    }

    /**
     * Returns the 3x1 crafting result for a 3x1 line of the same input item.
     * @param level The game level.
     * @param input One of the materials (all 3 slots will contain this).
     * @return The resulting ItemStack or ItemStack.EMPTY if no recipe exists.
     */
    public ItemStack get3x1CraftingResult(Level level, ItemStack input) {
        // Three-wide, one-tall grid of three copies with its own cache; ROW_3x1 uses it.
        if (input.isEmpty()) return ItemStack.EMPTY;

        String key = TransferUtils.stackKey(input);
        if (TransferUtils.CRAFTING_CACHE_3x1.containsKey(key))
            return TransferUtils.CRAFTING_CACHE_3x1.get(key).copy();


        TransientCraftingContainer tempCraft = new TransientCraftingContainer(new AbstractContainerMenu(null, -1) {
            @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
            @Override public boolean stillValid(Player playerIn) { return false; }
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
     * Sums the resource entries on every disk id found in the repository, looking each one up
     * twice; it returns zero when there is no level. It reads all ids even when the disk drive
     * core is not installed.
     */
    public int getStackCount(){
    int total=0;
    if (level==null) return 0;

    for (UUID diskUuids: getUuids()) {
        Optional<SerializableStorage> pos=RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids);
        if (pos.isPresent()) total+=RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids).get().getAll().size();
    }
    return total;}
    /**
     * Rebuilds the composite storage on every call, so each caller gets a root with the current
     * disks, sources, listeners, utilities and restrictions. State held only by an earlier root
     * does not carry over; addedSources and addedListeners carry the parts that must survive a
     * rebuild.
     */
    public OmniRootStorage getOrCreateStorage() {
            initializeStorage();
        return omniStorage.getRootStorage();
    }



    /**
     * Runs up to 1 + stack upgrades tasks that report positive activity, starting at taskIndex and
     * visiting each cached task at most once per call. A task on cooldown loses one tick only when
     * its turn comes. Activity and the storage's printer drain are added to drain.
     */
    public void doTasks(boolean isHeld, @Nullable Player player) {
        boolean taskChange = false;

        // A one-pass loop, so that the guard conditions can leave with break.
        for (int i = 0; i < 1; i++) {
            // Nothing runs while the data is dirty, while a LIMITER core is installed and the item
            // is not held, or while a LIMITER_INVERTED core is installed and the item is held.
            if (isDirty || (utilityTypes.contains(UtilityType.LIMITER) && !isHeld)|| (utilityTypes.contains(UtilityType.LIMITER_INVERTED) && isHeld)) break;

            List<BrareNiaTask> tasks = getCachedTasks();
            if (tasks == null || tasks.isEmpty()) break;

            int attempts = tasks.size();
            float activity = 0f;

            // Example: five tasks and one stack upgrade allow up to two productive tasks, and at
            // most five tasks are looked at.
            int successes = 1 + getStacks();
            int completed = 0;

            while (attempts-- > 0 && completed < successes) {
                // The wrap happens before indexing, so a list that shrank since the last call
                // still indexes within bounds.
                if (taskIndex >= tasks.size()) taskIndex = 0;

                BrareNiaTask task = tasks.get(taskIndex++);
                if (task == null) continue;

                // A task on cooldown uses up one of this call's attempts without running.
                if (task.cooldown > 0) {
                    task.cooldown--;
                    continue;
                }

                float result = runSingleTask(task, player, level);

                if (result > 0f) {
                    completed++;
                    activity += result;
                }

                if (completed >= successes) break;
            }

           drain+= activity;
            taskChange = activity > 0f;

            drain+=getOrCreateStorage().consumePrinterDrain();
        }
    }
    /**
     * Executes exactly ONE grid task.
     *
     * @param task   Task to run
     * @param player Player context (nullable)
     * @param level  Level
     * @return energy consumed for this task
     */
    private float runSingleTask(BrareNiaTask task, @Nullable Player player, Level level) {

        // ----------------------------------------------------------------------
        //  Player and open tasks do not run in block form
        // ----------------------------------------------------------------------
        if ((task.player || task.open) && isBlockForm) return 0f;

        // Activity is a sum of energy-like units from every part that applies: items maintained or
        // moved, the constructor cost, pull and push successes, and crafted, searched or vacuumed
        // counts divided by their per-FE settings. Several parts can apply to one task, and an
        // overclock multiplies the total at the end. Player and open tasks return 0 straight away
        // in block form.
        float activity = 0f;

        // Radius & amount from upgrades
        int range = 2 + getRange() * 2;
        // Search and collect use a radius of 2 + 2 × range; the amount limit comes from
        // processQuantity.
        int amount = getProcessQuantity();

        // Resolve high-tier stack multiplier
        int processes = getStacks();
        // Parallel processes are 4 at two stack upgrades, 16 at three and 1 otherwise, then
        // doubled while overclocked.
        switch(processes){
            case 2: processes=4; break;
            case 3: processes=16; break;
            default: processes = 1;
        }
        if (overclock>0) processes*=2;
        // CFG values
        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();

        // A per-FE setting of zero or less switches that activity off through safeActivity.
        int compressPerFE = cfg.compressPerFE();
        int searchPerFE = cfg.searchPerFE();
        int vacuumPerFE = cfg.vacuumPerFE();

        // ------------------------------------------------------------------
        //  PLAYER INVENTORY / OFFHAND / HOTBAR / ENDERCHEST TASKS
        // ------------------------------------------------------------------
        if (task.player || task.isBlockTarget) {
            // Maintain tasks move at most 4 to the power of the stack count per call (1, 4, 16 or
            // 64) and skip the plain player push and pull. Block targets that do not maintain are
            // handled only by processPullPush below.
            if (task.maintain) {
                // Maintain mode: enforce exact quantity
                        activity += maintainItems(player, task, (int) Math.pow(4,getStacks()));
            } else if (task.player && !task.isBlockTarget) {

                // Otherwise PUSH/PULL behaves normally
                if (task.push) activity += transferItemsToPlayer(player, true, task, amount,1);
                else activity += transferItemsToPlayer(player, false, task, amount,1);
            }
        }

        // Block placement from storage
        if (task.push && task.isDirectional && placeBlockTask(player, task)) {
            // Placement is tried for any pushing directional task, not only player tasks, and
            // costs the configured constructor FE.
            activity += cfg.constructorCoreFECost();
        }

        // ------------------------------------------------------------------
        //  BLOCK TARGET IMPORT / EXPORT
        // ------------------------------------------------------------------
        if (task.isBlockTarget) {
            // Pull and push successes are added to activity as a plain count.
            activity += processPullPush(task, processes);
        }

        // ------------------------------------------------------------------
        //  COMPRESS (1x1, 2x2, 3x3, etc.)
        // ------------------------------------------------------------------
        if (task.compress) {
            // Crafting returns output items, or 1 for a queued request, and these are converted to
            // FE through the compress setting.
            float ops = basicCraftingInStorage(task, amount,level);
            activity += safeActivity((float) ops, compressPerFE);
        }

        // ------------------------------------------------------------------
        //  SEARCH / COLLECT (nearby)
        // ------------------------------------------------------------------
        if (task.search) {
            // Search and collect get processes + 1 passes. Search is checked first, so a task set
            // for both only searches.
            float moved = transferItemsFromNearbyContainers(level, task, range, amount, processes + 1);
            activity += safeActivity((float) moved, searchPerFE);

        } else if (task.collect) {
            // Collection moves at most 64 items per entity, and an empty sweep pauses the task for
            // 3 calls.
            float collected = collectItemsInArea(level, task, range, 64, processes + 1,player);
            if (collected==0) {
                task.cooldown=3;
            }
            activity += safeActivity((float) collected, vacuumPerFE);
        }
        if (overclock>0) activity *= (float) cfg.overclockEnergyMultiplier();
        return activity;
    }

    /**
     * Maintains a specific count of the matching item stored in the player's inventory.
     *
     * @param player       nullable; may be null when called from block context
     * @param task         BrareNiaTask specifying resource, maintainAmount, and playerTargetting
     * @param amountLimit  maximum number of items this call is allowed to move (throttle)
     * @return number of items moved
     */
    public int maintainItems(@Nullable Player player, BrareNiaTask task, int amountLimit) {
        // Moves items toward task.maintainAmount in one scope and returns how many moved. The
        // cooldown of 3 is set first, on every call, even when nothing moves. Block targets come
        // first, with linked rotation taking priority over a single target. Otherwise a player is
        // needed: container-item tasks use the filters, and the rest pick inventory slots by
        // playerTargetting, defaulting to hotbar plus main inventory.
        task.cooldown = 3;
        if (task == null || !task.maintain) return 0;

        final int desired = task.maintainAmount;

        // Block-target maintenance: operate on a single physical target
        if (task.isBlockTarget) {
            // handle linked maintenance (rotation) if requested
            if (task.linkContainer && task.cacheBlockPositions != null && !task.cacheBlockPositions.isEmpty()) {
                return maintainItemsInLinkedContainers(player, task, amountLimit);
            }
            if (task.blockTarget != null) {
                return maintainItemsInBlockTarget(player, task, amountLimit);
            }
            return 0;
        }


        if (player == null) return 0;


        if (task.player && task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS) {
            if (task.containers != null && !task.containers.isEmpty()) {
                return maintainItemsInPlayerContainerItem(player, task, amountLimit);
            }
        }


        PlayerTargetting pt = (task.playerTargetting != null) ? task.playerTargetting : PlayerTargetting.INVENTORY_HOTBAR;
        IItemHandler fullInv = new InvWrapper(player.getInventory());


        IItemHandler scopedHandler = null;
        int current = 0;

        // The handler ranges passed are 0–9, 9–36 and 40–41 of the full wrapper, and the counts
        // are read from the hotbar, main and offhand slots to match.
        switch (pt) {
            case HOTBAR:
                // count hotbar items in player inventory and treat scoped handler as hotbar only
                scopedHandler = new RangedInvHandler(fullInv, 0, 9); // hotbar slots
                for (int i = 0; i < 9; i++) {
                    current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                }

                break;
            case INVENTORY_NO_HOTBAR:
                scopedHandler = new RangedInvHandler(fullInv, 9, 36); // non-hotbar inventory
                for (int i = 9; i < 36; i++) {
                    current += countMatchingItemsInStack(player.getInventory().getItem(i), task);
                }

                break;
            case OFFHAND:
                scopedHandler = new RangedInvHandler(fullInv, 40, 41); // offhand slot
                current += countMatchingItemsInStack(player.getOffhandItem(), task);

                break;
            case ENDERCHEST:
                // Ender chest handler uses the Container directly
                scopedHandler = new InvWrapper(player.getEnderChestInventory());
                current += TransferUtils.countMatchingItems(scopedHandler, task);
                break;
            default:
                // INVENTORY_HOTBAR or ALL etc -> include both hotbar + main inventory (player scope)
                // Use InvWrapper over full inventory (slotOffset assumed 0)
                scopedHandler = fullInv;
                // The default counts the 36 main slots but hands the whole wrapper to the mover,
                // which for a player inventory also covers armor and offhand.
                for (ItemStack s : player.getInventory().items) current += countMatchingItemsInStack(s, task);
                break;
        }

        // Every branch above sets a handler, so the movement always goes through the handler
        // movers and never through the player-inventory path.
        return applyMaintainMovement(player, task, current, desired, amountLimit, scopedHandler,null);
    }

    /**
     * Compute delta and perform the move through the given handler, or the player's inventory if none.
     */
    public int applyMaintainMovement(Player player, BrareNiaTask task,
                                      int current, int desired,
                                      int amountLimit,
                                      @Nullable IItemHandler handler,
                                      @Nullable BlockPos blockPos) 

    {
        // Example: desired 64, current 10 and limit 16 move 16 from storage; desired 0 with 20
        // present moves 16 back to storage. With a handler, blockPos does not change the result,
        // since both handler branches call the same movers; without a handler, the player's
        // inventory is used.
        int delta = desired - current;
        if (delta == 0) return 0;

        int toMove = Math.min(Math.abs(delta), amountLimit);
        if (toMove <= 0) return 0;

        // Block-bound IItemHandler-based move (handler != null and blockPos != null)
        if (handler != null && blockPos != null) {
            if (delta > 0) {
                // storage -> handler (deposit)
                return moveFromStorageToHandler(task, handler, toMove);
            } else {
                // handler -> storage (withdraw)
                return moveFromHandlerToStorage(task, handler, toMove);
            }
        }


        if (handler != null) {
            if (delta > 0) {
                return moveFromStorageToHandler(task, handler, toMove);
            } else {
                return moveFromHandlerToStorage(task, handler, toMove);
            }
        }

        // Player inventory/hotbar scoping uses the player's inventory API
        return maintainMovementPlayerInventory(player, task, delta, toMove);
    }

    /**
     * Picks the direction from the sign of delta and logs both values on every call.
     */
    private int maintainMovementPlayerInventory(Player player, BrareNiaTask task,int delta,int amount){
    LOGGER.warn("[Maintain-DIAG] InvMaint: delta={} amount={}", delta, amount);
        LOGGER.warn("[Maintain-DIAG] Task key={} any={} invert={}",
                task.resource, task.any, task.isInverted());
        if (delta > 0) {
            // Move FROM storage INTO player's inventory
            return moveFromStorageToPlayer(player,task,amount);
        } else {
            // Move FROM player's inventory INTO storage
            return moveFromPlayerToStorage(player,task,amount);
        }
    }

    /**
     * Moves up to amount matching items from the player's 36 main slots into storage.
     * task.resource must be present, because Optional.get throws when it is empty, and it must be
     * an item. Each slot is split first, and anything storage refuses goes back through
     * placeItemBackInInventory, which may put it in a different slot.
     */
    private int moveFromPlayerToStorage(Player player, BrareNiaTask task, int amount) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        PlatformResourceKey key = task.resource.get();

        if (!(key instanceof ItemResource itemRes)) return 0;

        int movedTotal = 0;
        for (int i = 0; i < player.getInventory().items.size() && movedTotal < amount; i++) {
            ItemStack slot = player.getInventory().items.get(i);
            if (slot.isEmpty() || !BrareNiaResourceHandler.matchesTask(slot, task)) continue;

            int request = amount - movedTotal;
            int toExtract = Math.min(request, slot.getCount());
            ItemStack removed = slot.split(toExtract);

            if (!removed.isEmpty()) {
                int count = removed.getCount();
                long inserted = storage.insert(ItemResource.ofItemStack(removed), count, Action.EXECUTE, Actor.EMPTY);
                if (inserted < count) {
                    // put back any leftovers (insertion limited / partial)
                    int leftover = count - (int) inserted;
                    ItemStack giveBack = removed.copy();
                    giveBack.setCount(leftover);

                    player.getInventory().placeItemBackInInventory(giveBack);
                }
                movedTotal += (int) inserted;
            }
        }

        if (movedTotal > 0) {
            player.inventoryMenu.broadcastChanges();
        }
        return movedTotal;
    }
    /**
     * Takes items from storage in chunks and adds them with Inventory.add, which shrinks the stack
     * by what it placed. Leftovers go back to storage, and the loop asks again for the rest until
     * amount is reached or storage yields nothing.
     */
    private int moveFromStorageToPlayer(Player player, BrareNiaTask task, int amount) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        PlatformResourceKey key = task.resource.get();

        if (!(key instanceof ItemResource itemRes)) return 0;

        int movedTotal = 0;

        while (movedTotal < amount) {
            int request = amount - movedTotal;
            long extracted = storage.extract(itemRes, request, Action.EXECUTE, Actor.EMPTY);
            if (extracted <= 0) break;

            ItemStack stack = itemRes.toItemStack((int) extracted);
            int before = stack.getCount();
            boolean ok = player.getInventory().add(stack); // tries to add, reduces stack when added
            if (ok && stack.isEmpty()) {
                movedTotal += before;
                continue;
            }

            // If couldn't add all, compute how many were added and return leftovers
            int inserted = before - stack.getCount();
            movedTotal += inserted;
            if (!stack.isEmpty()) {
                // give leftovers back
                storage.insert(itemRes, stack.getCount(), Action.EXECUTE, Actor.EMPTY);
            }
        }

        if (movedTotal > 0)  player.inventoryMenu.broadcastChanges();
        return movedTotal;
    }
    /**
     * Counts matching items in the handler on the target's side and moves the difference from
     * maintainAmount, capped by amountLimit; it runs on the server side only.
     */
    public int maintainItemsInBlockTarget(@Nullable Player player, BrareNiaTask task, int amountLimit) {
        if (task.blockTarget == null) return 0;

        // Server-side only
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
        } else {
            return moveFromHandlerToStorage(task, handler, toMove);
        }
    }
    /**
     * Fills handler slots in order from storage, extracting per slot and returning whatever that
     * slot did not take. The resource comes from storage for the task, not from task.resource, and
     * must be an item. Example: amount 20 and slot 0 accepting 16 means 16 count and 4 go back,
     * then slot 1 is offered the remaining 4.
     */
    private int moveFromStorageToHandler(BrareNiaTask task, IItemHandler targetHandler, int amount) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        ResourceKey key = storage.getResourceForTask(task);

        if (!(key instanceof ItemResource itemRes)) return 0;

        int movedTotal = 0;

        // Iterate target slots and push into handler
        for (int slot = 0; slot < targetHandler.getSlots() && movedTotal < amount; slot++) {
            int request = amount - movedTotal;

            // pull from storage
            long extracted = storage.extract(itemRes, request, Action.EXECUTE, Actor.EMPTY);
            if (extracted <= 0) break;

            ItemStack stack = itemRes.toItemStack((int) extracted);
            int before = stack.getCount();

            ItemStack remainder = targetHandler.insertItem(slot, stack, false);
            // remainder returned if failed
            int inserted = before - (remainder.isEmpty() ? 0 : remainder.getCount());
            if (inserted <= 0) {
                // couldn't insert anything: return items back to storage and continue to next slot
                storage.insert(itemRes, before, Action.EXECUTE, Actor.EMPTY);
                continue;
            }

            movedTotal += inserted;

            // If remainder not empty (partial insert), put leftovers back into storage
            if (!remainder.isEmpty()) {
                // remainder is the leftover part that didn't fit
                storage.insert(itemRes, remainder.getCount(), Action.EXECUTE, Actor.EMPTY);
            }
        }

        return movedTotal;
    }
    /**
     * Takes matching items out of handler slots into storage until amount is met. When storage
     * refuses some or all of a slot's items, the refused part is inserted back into the same slot.
     */
    private int moveFromHandlerToStorage(BrareNiaTask task, IItemHandler targetHandler, int amount) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        PlatformResourceKey key = task.resource.get();

        if (!(key instanceof ItemResource itemRes)) return 0;

        int movedTotal = 0;

        for (int slot = 0; slot < targetHandler.getSlots() && movedTotal < amount; slot++) {
            ItemStack inSlot = targetHandler.getStackInSlot(slot);
            if (inSlot.isEmpty()) continue;
            if (!BrareNiaResourceHandler.matchesTask(inSlot, task)) continue;

            int request = amount - movedTotal;
            int toExtract = Math.min(request, inSlot.getCount());

            // extract item from handler
            ItemStack extracted = targetHandler.extractItem(slot, toExtract, false);
            if (extracted.isEmpty()) continue;

            int count = extracted.getCount();
            long inserted = storage.insert(ItemResource.ofItemStack(extracted), count, Action.EXECUTE, Actor.EMPTY);

            if (inserted <= 0) {
                // unable to insert any: put back into handler
                ItemStack giveBack = extracted.copy();
                targetHandler.insertItem(slot, giveBack, false);
                continue;
            }

            // Partial insertion: return the part storage did not accept
            if (inserted < count) {
                int leftover = count - (int) inserted;
                ItemStack leftoverStack = extracted.copy();
                leftoverStack.setCount(leftover);
                // place leftover back into the same slot
                targetHandler.insertItem(slot, leftoverStack, false);
            }

            movedTotal += (int) inserted;
        }

        return movedTotal;
    }

    /**
     * Handles one linked position per call, rotating through the cached list. The index is wrapped
     * first in case the list shrank. Example: three cached positions are visited as 0, 1, 2, 0 on
     * successive calls.
     */
    public int maintainItemsInLinkedContainers(Player player, BrareNiaTask task, int amountLimit) {
        if (task.cacheBlockPositions == null || task.cacheBlockPositions.isEmpty()) return 0;

        Level level = (player != null) ? player.level() : this.level;
        // Server-side only
        if (level == null || level.isClientSide()) return 0;

        // Ensure linkRotationIndex is valid
        if (task.linkRotationIndex >= task.cacheBlockPositions.size()) {
            task.linkRotationIndex = 0;
        }

        // Select one linked position per call (rotates)
        BlockPos pos = task.cacheBlockPositions.get(task.linkRotationIndex);
        task.linkRotationIndex = (task.linkRotationIndex + 1) % task.cacheBlockPositions.size();

        // Resolve handler (we assume linked physical containers present on server)
        Direction side = (task.blockTarget != null) ? task.blockTarget.getDirection().getOpposite() : Direction.UP;
        // Uses the side opposite the target's direction, or UP when there is no target.
        IItemHandler handler = TransferUtils.resolveBlockHandler(level, pos, side);
        if (handler == null) return 0;

        int current = TransferUtils.countMatchingItems(handler, task);
        int desired = task.maintainAmount;
        int delta = desired - current;
        if (delta == 0) return 0;

        int toMove = Math.min(Math.abs(delta), amountLimit);
        if (toMove <= 0) return 0;

        if (delta > 0) {
            return moveFromStorageToHandler(task, handler, toMove);
        } else {
            return moveFromHandlerToStorage(task, handler, toMove);
        }
    }
    /** Count matching items in a single ItemStack (returns count only if matches task). */
    private static int countMatchingItemsInStack(ItemStack stack, BrareNiaTask task) {
        if (stack.isEmpty()) return 0;
        if (!BrareNiaResourceHandler.matchesTask(stack, task)) return 0;
        return stack.getCount();
    }
    /**
     * Only the first main-inventory item that exposes an item handler is used, because the call
     * returns right after its first movement attempt. Curios slots are checked only when no
     * inventory item has a handler. A filter stack serves only as a non-empty guard; candidates
     * are never compared with it.
     */
    public int maintainItemsInPlayerContainerItem(Player player, BrareNiaTask task, int amountLimit) {
        int current = 0;
        int desired = task.maintainAmount;
        if (task.containers == null || task.containers.isEmpty()) return 0;

        for (ItemStack filter : task.containers) {
            if (filter.isEmpty()) continue;

            for (ItemStack candidate : player.getInventory().items) {
                if (candidate.isEmpty()) continue;
                IItemHandler handler = candidate.getCapability(
                        Capabilities.ItemHandler.ITEM,
                        null
                );
                if (handler == null) continue;


                current+= TransferUtils.countMatchingItems(handler, task);
                return applyMaintainMovement(player, task, current, desired, amountLimit, handler, null);
            }

            if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
                ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                IItemHandlerModifiable equipped = curios.getEquippedCurios();
                for (int i = 0; i < equipped.getSlots(); i++) {
                    ItemStack candidate = equipped.getStackInSlot(i);
                    if (candidate.isEmpty()) continue;

                    IItemHandler handler = candidate.getCapability(
                            Capabilities.ItemHandler.ITEM,
                            null
                    );
                    if (handler == null) continue;

                    current+= TransferUtils.countMatchingItems(handler, task);
                    return applyMaintainMovement(player, task, current, desired, amountLimit, handler, null);
                }
            }
        }

        return 0;
    }





    /**
     * Collecting ItemEntities nearby and moves them into BrareNia storage.
     *
     * @param level       Level
     * @param task        task
     * @param radius      radius
     * @param amountLimit max items to move
     * @return number of items moved into storage
     */
    public int collectItemsInArea(
            Level level,
            BrareNiaTask task,
            int radius,
            int amountLimit,
            int processes,
            @Nullable Player playerForActor
    ) {
        // Pulls matching dropped items inside a box around taskCenterPosition into storage and
        // returns the count. Each pass inserts from at most one entity and then queries again, so
        // passes equals the most entities touched, and a pass that moves nothing stops early. The
        // box joins the centres of the two corner blocks, making it 2 × radius blocks wide: radius
        // 4 gives 8.
        BlockPos center = taskCenterPosition;
        if (level == null || amountLimit <= 0) return 0;

        AABB searchArea = new AABB(
                center.offset(-radius, -radius, -radius).getCenter(),
                center.offset(radius, radius, radius).getCenter()
        );

        int totalTransferred = 0;
        int passes = Math.max(1, processes);

        // Actor: use player if provided, otherwise generic/no-actor
        Actor actor = (playerForActor != null)
                ? new PlayerActor(playerForActor)
                : Actor.EMPTY;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        for (int pass = 0; pass < passes; pass++) {

            boolean movedSomething = false;

            List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, searchArea);

            for (ItemEntity entity : items) {
                if (!entity.isAlive()) continue;

                ItemStack stack = entity.getItem();
                if (stack.isEmpty()) continue;
                if (!BrareNiaResourceHandler.matchesTask(stack, task)) continue;

                int toMove = Math.min(stack.getCount(), amountLimit);
                if (toMove <= 0) continue;

                ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(toMove));

                long inserted = storage.insert(
                        resource,
                        toMove,
                        Action.EXECUTE,
                        actor
                );

                if (inserted <= 0) continue;

                // Shrink pickup entity
                stack.shrink((int) inserted);
                TransferUtils.VisibleEffect(level,entity.blockPosition(),true);

                if (stack.isEmpty()) {
                    entity.discard();
                }

                totalTransferred += inserted;
                movedSomething = true;

                updateGridIfOpen(resource, inserted);

                // Leaving after one entity keeps each pass to a single pickup, with a fresh entity
                // list on the next pass.
                break;
            }

            if (!movedSomething) break;
        }

        return totalTransferred;
    }

    /**
     * Transfer items to/from a player & its containers for the given task.
     */
    public long transferItemsToPlayer(
            Player player,
            boolean pushToPlayer,     // true = storage -> player, false = player -> storage
            BrareNiaTask task,
            int amountLimit,
            int processes
    ) {
        // Moves items between storage and one player area chosen by playerTargetting, for up to
        // processes passes, and returns the total. Energy tasks go to transferEnergy instead.
        // Offhand and ender chest use their own handlers, container-item tasks return after one
        // sweep of inventory and curios, and everything else uses an inventory slot range.
        if (amountLimit <= 0) return 0;

        int passes = Math.max(1, processes);
        OmniRootStorage storage = getOrCreateStorage();



        if (task.isEnergy) return transferEnergy(player,pushToPlayer,task,amountLimit,processes);
        long transferred = 0;
        Predicate<ItemStack> match = (itemToInsert) -> {
            return BrareNiaResourceHandler.matchesTask(itemToInsert, task);
        };
        for (int pass = 0; pass < passes; pass++) {
            if (transferred >= amountLimit) break;

            // 1. OFFHAND
            if (task.playerTargetting == PlayerTargetting.OFFHAND) {
                // Single-slot view of the offhand. insertItem refuses a different item, measures
                // space by the incoming stack's max size and ignores getSlotLimit; extractItem
                // hands back a copy and shrinks the live stack. Example: with 40 of a 64-size item
                // in hand, inserting 30 places 24 and returns 6.
                IItemHandler offhandHandler = new IItemHandler() {
                    @Override public int getSlots() { return 1; }
                    @Override public ItemStack getStackInSlot(int slot) {
                        return player.getInventory().offhand.get(0);
                    }
                    @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                        ItemStack existing = player.getInventory().offhand.get(0);

                        // If we can't stack into existing, reject the entire stack
                        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
                            return stack; // not accepted
                        }

                        int max = stack.getMaxStackSize();
                        int space = existing.isEmpty() ? max : max - existing.getCount();
                        if (space <= 0) return stack;

                        ItemStack remaining = stack.copy();
                        int toInsert = Math.min(space, remaining.getCount());

                        if (!simulate) {
                            if (existing.isEmpty()) {
                                player.getInventory().offhand.set(0, remaining.split(toInsert));
                            } else {
                                existing.grow(toInsert);
                                remaining.shrink(toInsert);
                            }
                        } else {
                            remaining.shrink(toInsert);
                        }

                        return remaining;
                    }@Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                        ItemStack existing = player.getInventory().offhand.get(0);
                        if (existing.isEmpty()) return ItemStack.EMPTY;

                        int count = Math.min(amount, existing.getCount());
                        ItemStack extracted = existing.copyWithCount(count);

                        if (!simulate) {
                            existing.shrink(count);
                        }

                        return extracted;
                    }
                    @Override public int getSlotLimit(int slot) { return 64; }
                    @Override public boolean isItemValid(int slot, ItemStack stack) { return true; }
                };
                transferred += handleHandlerTransfer(offhandHandler, storage, pushToPlayer, match, (int)(amountLimit - transferred), player);
                continue;
            }

            // 2. ENDERCHEST
            if (task.playerTargetting == PlayerTargetting.ENDERCHEST) {
                IItemHandler ender = new InvWrapper(player.getEnderChestInventory());
                int size = ender.getSlots();
                transferred += handleHandlerTransfer(
                        ender, storage, pushToPlayer, match, (int)(amountLimit - transferred), player,0,size-1);
                continue;
            }

            // 3. PLAYER INVENTORY (hotbar, main, full)
            IItemHandler inv = new InvWrapper(player.getInventory());
            int start = 0;
            int end = inv.getSlots() - 1;

            // Ranges are inclusive wrapper slots. Other values keep the whole wrapper, which for a
            // player inventory also covers armor and offhand.
            if (task.playerTargetting != null) switch (task.playerTargetting) {
                case HOTBAR: start = 0; end = 8; break;
                case INVENTORY_NO_HOTBAR: start = 9; end = 35; break;
                case INVENTORY_HOTBAR: start = 0; end = 35; break;
            }

            // 4. CONTAINER ITEMS (inventory, then curios)
            if (task.playerTargetting == PlayerTargetting.CONTAINER_ITEMS && task.containers != null && !task.containers.isEmpty()) {
                // Each filter repeats the same scan; filters are only checked for emptiness.
                for (ItemStack containerStackType : task.containers) {
                    if (containerStackType.isEmpty()) continue;

                    // ------ 1. Vanilla inventory ------
                    for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                        ItemStack candidate = player.getInventory().getItem(invSlot);
                        if (candidate.isEmpty()) continue;

                        IItemHandler handler = candidate.getCapability(Capabilities.ItemHandler.ITEM, null);
                        if (handler == null) continue;

                        long moved = handleHandlerTransfer(
                                handler, storage, pushToPlayer, match,
                                (int) (amountLimit - transferred), player
                        );
                        if (moved > 0) {
                            transferred += moved;
                            if (transferred >= amountLimit) return transferred;
                        }
                    }

                    // ------ 2. Curios containers & wearables ------
                    if (ModList.get().isLoaded("curios") &&
                            CuriosApi.getCuriosInventory(player).isPresent()) {

                        ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();

                        IItemHandlerModifiable equipped = curios.getEquippedCurios();
                        int slotCount = equipped.getSlots();
                        for (int i = 0; i < slotCount; i++) {
                            ItemStack candidate = equipped.getStackInSlot(i);
                            if (candidate.isEmpty()) continue;

                            IItemHandler handler = candidate.getCapability(
                                    Capabilities.ItemHandler.ITEM, null
                            );
                            if (handler == null) continue;

                            long moved = handleHandlerTransfer(
                                    handler, storage, pushToPlayer, match,
                                    (int) (amountLimit - transferred), player
                            );
                            if (moved > 0) {
                                transferred += moved;
                                if (transferred >= amountLimit) return transferred;
                            }
                        }
                    }
                }

                // Container-item tasks return after one sweep, so processes does not repeat them.
                return transferred;
            }

            // 5. Normal inventory region
            if (task.playerTargetting != PlayerTargetting.CONTAINER_ITEMS && task.playerTargetting != PlayerTargetting.ENDERCHEST) {
                transferred += handleHandlerTransfer(
                        inv, storage, pushToPlayer, match, (int)(amountLimit - transferred), player, start, end
                );
            }
        }

        return transferred;
    }
    private long handleHandlerTransfer(
            IItemHandler handler,
            OmniRootStorage storage,
            boolean pushToPlayer,
            Predicate<ItemStack> match,
            int limit,
            Player player
    ) {
        return handleHandlerTransfer(handler, storage, pushToPlayer, match, limit, player, 0, handler.getSlots()-1);
    }

    /**
     * Works over an inclusive slot range. Pushing walks matching stored items, inserts a stack of
     * the wanted size straight into the range (despite its name, the stack is inserted for real)
     * and then extracts what was placed from storage; moved counts what storage gave up. Pulling
     * takes one matching stack from the range and inserts it into storage.
     */
    private long handleHandlerTransfer(
            IItemHandler handler,
            OmniRootStorage storage,
            boolean pushToPlayer,
            Predicate<ItemStack> match,
            int limit,
            Player player,
            int slotStart,
            int slotEnd
    ) {
        long moved = 0;

        if (pushToPlayer) {
            // Storage -> Handler using range
            for (ResourceAmount ra : storage.getAll()) {
                if (moved >= limit) break;
                if (!(ra.resource() instanceof ItemResource ir)) continue;

                ItemStack stack = ir.toItemStack();
                if (!match.test(stack)) continue;

                int want = (int) Math.min(
                        ra.amount(),
                        limit - moved
                );

                ItemStack simulated = stack.copyWithCount(want);
                ItemStack leftover = TransferUtils.insertIntoHandlerRange(
                        handler, simulated, slotStart, slotEnd, false
                );

                int inserted = want - leftover.getCount();
                if (inserted > 0) {
                    long ex = storage.extract(ir, inserted, Action.EXECUTE, Actor.EMPTY);
                    moved += ex;
                    updateGridIfOpen(ir, -ex);
                }
            }
        } else {
            // Handler -> Storage using range
            ItemStack pulled = TransferUtils.extractMatchingRange(
                    handler, match, limit,
                    slotStart, slotEnd,
                    false
            );
            if (!pulled.isEmpty()) {
                ItemResource ir = ItemResource.ofItemStack(pulled);
                long ins = storage.insert(ir, pulled.getCount(), Action.EXECUTE, Actor.EMPTY);
                moved = ins;
                updateGridIfOpen(ir, ins);
            }
        }

        return moved;
    }

    /**
     * transfers items from nearby containers into BrareNia storage.
     * Tracks last successful container + hand used.
     */

    public int transferItemsFromNearbyContainers(
            Level level,
            BrareNiaTask brareNiaTask,
            int radius,
            int amountLimit,
            int processes
    ) {
        // Pulls matching items from block containers near taskCenterPosition, one container per
        // pass. The container that last gave items is tried first and kept while it keeps giving.
        // Otherwise the cube is scanned, touching only one position in twenty, at an offset that
        // advances each scanning pass. Example: radius 2 covers 125 positions, and rotation 3
        // checks only counters 3, 23, …, 123, which is seven positions. After twenty scanning
        // passes the rotation wraps and the task pauses for 100 calls.
        if (amountLimit <= 0) return 0;

        BlockPos position = taskCenterPosition;
        OmniRootStorage unifiedStorage = getOrCreateStorage();
        if (unifiedStorage == null) return 0;

        int totalTransferred = 0;
        int passes = processes >= 2 ? processes : 1;
        Player player = this.player != null ? level.getPlayerByUUID(this.player) : null;
        Direction searchDirection = brareNiaTask.mcDirection != null ? brareNiaTask.mcDirection : Direction.UP;

        for (int pass = 0; pass < passes; pass++) {
            boolean movedSomething = false;

            // --- Try cached container first ---
            if (brareNiaTask.lastContainer != null && brareNiaTask.lastContainerDirection != null) {
                BlockEntity cachedBE = level.getBlockEntity(brareNiaTask.lastContainer);
                if (cachedBE != null) {
                    IItemHandler handler = level.getCapability(
                            Capabilities.ItemHandler.BLOCK,
                            brareNiaTask.lastContainer,
                            cachedBE.getBlockState(),
                            cachedBE,
                            brareNiaTask.lastContainerDirection
                    );
                    if (handler != null) {
                        int transferred = tryTransferFromHandler(handler, brareNiaTask, amountLimit, player);
                        TransferUtils.VisibleEffect(level,brareNiaTask.lastContainer, transferred>0);
                        if (transferred > 0) {
                            totalTransferred += transferred;

                            movedSomething = true;
                            // A hit on the cached container skips both the scan and the rotation
                            // step for this pass.
                            continue; // do another pass
                        }
                    }
                }

                // cached container failed, clear it
                brareNiaTask.lastContainer = null;
                brareNiaTask.lastContainerDirection = null;
            }

            // --- Scan nearby containers ---
            int containerRotation = brareNiaTask.containerRotation % 20;
            int counter = 0;
            for (BlockPos targetPos : BlockPos.betweenClosed(
                    position.offset(-radius, -radius, -radius),
                    position.offset(radius, radius, radius)
            )) {
                // The counter advances for every position in scan order, so only the positions
                // whose counter matches the rotation modulo 20 are looked at.
                if (counter % 20 != containerRotation) { counter++; continue; }
                counter++;

                BlockEntity targetBE = level.getBlockEntity(targetPos);
                if (targetBE == null) continue;

                // Blocks the owner cannot interact with from the search side are skipped; with no
                // owner, a null player is passed.
                if (!InteractionUtils.canInteractWithBlock(player,level,targetPos,searchDirection)) continue;

                IItemHandler handler = level.getCapability(
                        Capabilities.ItemHandler.BLOCK,
                        targetPos,
                        targetBE.getBlockState(),
                        targetBE,
                        searchDirection
                );
                if (handler == null) continue;

                int transferred = tryTransferFromHandler(handler, brareNiaTask, amountLimit, player);
                TransferUtils.VisibleEffect(level,targetPos, transferred > 0);

                if (transferred <= 0) continue;
                totalTransferred += transferred;
                // Update cache for next pass
                brareNiaTask.lastContainer = targetPos;
                brareNiaTask.lastContainerDirection = searchDirection;
                movedSomething = true;
                break;
            }

            brareNiaTask.containerRotation = (brareNiaTask.containerRotation + 1) % 20;
            if (brareNiaTask.containerRotation == 0) brareNiaTask.cooldown = 100;

            // --- If nothing moved this pass, stop ---
            if (!movedSomething) break;
        }

        return totalTransferred;
    }

    /**
     * Moves items from the first matching slot only and returns that count. Storage is filled
     * first and the handler drained after. Insertion uses the player's actor when one is given.
     */
    public int tryTransferFromHandler(
            IItemHandler handler,
            BrareNiaTask brareNiaTask,
            int amountLimit,
            Player player
    ) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        int moved = 0;

        // Insertions are made as the player's actor when there is one.
        Actor actor = (player != null) ? new PlayerActor(player) : Actor.EMPTY;

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) continue;

            if (BrareNiaResourceHandler.matchesTask(stack, brareNiaTask)) {
                int toMove = Math.min(stack.getCount(), amountLimit);
                ItemResource resource = ItemResource.ofItemStack(stack.copyWithCount(toMove));

                long inserted = storage.insert(resource, toMove, Action.EXECUTE, actor);
                if (inserted > 0) {
                    long taken = handler.extractItem(slot, (int) inserted, false).getCount();
                    // If the handler gives up less than storage accepted, the surplus is taken
                    // back out of storage so the two stay level.
                    if (taken < inserted) storage.extract(resource, inserted - taken, Action.EXECUTE, actor);
                    inserted = taken;
                    if (inserted <= 0) continue;
                    // the slot stack may be emptied by the extraction, so report the inserted resource
                    updateGridIfOpen(resource, inserted);

                    moved = (int) inserted;
                    return moved;
                }
            }
        }

        return moved;
    }

    /**
     * Moves energy between storage and the task's target and returns the amount moved. Each
     * transfer is capped at energyPerTask × 4^(energy + stacks), or Integer.MAX_VALUE with a
     * CREATIVE core. Example: energyPerTask 1000 with one energy and one stack upgrade gives
     * 16000. Block targets need a non-null player for its level and distance; other modes use the
     * player's inventory, offhand, ender chest or container items.
     */
    public long transferEnergy(
            Player player,
            boolean pushToPlayer,
            BrareNiaTask task,
            int amountLimit,
            int processes
    ) {
        if (amountLimit <= 0) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        long movedTotal = 0;

        long power = Platform.getConfig().getBrareNia().energyPerTask();
        final long maxPerTick; // baseline per transfer

        if (storage.hasUtilityType(UtilityType.CREATIVE)) {
            maxPerTick = Integer.MAX_VALUE;
        } else {
            maxPerTick = (long) (power * Math.pow(4, getEnergy() + getStacks()));
        }
        // --- 1. Block target mode ---
        if (task.isBlockTarget) {
            Level level = player.level();
            // Targets are discovered once and cached on the task; later calls reuse that list
            // until it is emptied.
            if (task.cacheBlockTargets == null || task.cacheBlockTargets.isEmpty()) {
                // discover linked targets or fallback to single target
                task.cacheBlockTargets = task.linkContainer
                        ? TransferUtils.discoverLinkedBlockTargets(level, task.blockTarget)
                        : List.of(task.blockTarget);
            }

            for (OmniBlockTarget bt : task.cacheBlockTargets) {
                if (bt == null) continue;

                BlockPos pos = bt.getPosition();
                Direction dir = bt.getDirection();

                // Distance is the squared block distance from the player, compared with task.range
                // squared.
                if (player.blockPosition().distSqr(pos) > (task.range * task.range)) continue;

                BlockEntity be = level.getBlockEntity(pos);
                if (be == null) continue;

                IEnergyStorage target = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, level.getBlockState(pos), be, dir);
                if (target == null) continue;

                long moved;
                if (pushToPlayer) {
                    // Storage energy is taken first, and the part the target refuses is put back,
                    // so moved is what the target received.
                    long toExtract = Math.min(amountLimit - movedTotal, maxPerTick);
                    moved = RefinedTypesUtil.safeEnergyExtract(storage, toExtract, Action.EXECUTE);
                    if (moved > 0) {
                        int received = target.receiveEnergy((int) moved, false);
                        long leftover = moved - received;
                        if (leftover > 0) RefinedTypesUtil.safeEnergyInsert(storage, leftover, Action.EXECUTE);
                        moved = received;
                    } else {
                        moved = 0;
                    }
                } else {
                    // Pulling is the reverse: energy that storage refuses goes back into the
                    // target.
                    long toPull = Math.min(amountLimit - movedTotal, maxPerTick);
                    int extracted = target.extractEnergy((int) toPull, false);
                    if (extracted > 0) {
                        moved = RefinedTypesUtil.safeEnergyInsert(storage, extracted, Action.EXECUTE);
                        long leftover = extracted - moved;
                        if (leftover > 0) target.receiveEnergy((int) leftover, false);
                    } else {
                        moved = 0;
                    }
                }

                movedTotal += moved;
                TransferUtils.VisibleEffect(level,pos,moved>0);
                if (movedTotal >= amountLimit) break;
            }

            return movedTotal;
        }

        // --- 2. Player inventory or container items ---
        Inventory inv = player.getInventory();
        // Half-open ranges: hotbar 0 to 9, main 9 to 36, both 0 to 36. Without a targetting value,
        // the main list is used.
        int first = 0;
        int last = inv.items.size(); // main inventory

        if (task.playerTargetting != null) {
            switch (task.playerTargetting) {
                // Offhand, ender chest and container items return from inside the switch; only the
                // slot ranges fall through to the loop below.
                case HOTBAR -> { first = 0; last = 9; }
                case INVENTORY_NO_HOTBAR -> { first = 9; last = 36; }
                case INVENTORY_HOTBAR -> { first = 0; last = 36; }
                case OFFHAND -> { return chargeItemEnergy(inv.offhand.get(0), pushToPlayer, amountLimit, maxPerTick); }
                case ENDERCHEST -> { Container ender = player.getEnderChestInventory(); return chargeContainerEnergy(ender, pushToPlayer, amountLimit, maxPerTick); }
                case CONTAINER_ITEMS -> {
                    for (ItemStack containerStackType : task.containers) {
                        if (containerStackType.isEmpty()) continue;

                        // Vanilla inventory
                        for (int invSlot = 0; invSlot < player.getInventory().items.size(); invSlot++) {
                            ItemStack candidate = player.getInventory().getItem(invSlot);
                            if (candidate.isEmpty()) continue;
                            movedTotal = tryTransferFromContainerItem(candidate, player, movedTotal, amountLimit, maxPerTick, pushToPlayer);
                            if (movedTotal >= amountLimit) return movedTotal;
                        }

                        // Curios
                        if (ModList.get().isLoaded("curios") && CuriosApi.getCuriosInventory(player).isPresent()) {
                            ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player).get();
                            int slotCount = curios.getSlots();
                            for (int cSlot = 0; cSlot < slotCount; cSlot++) {
                                ItemStack candidate = curios.getEquippedCurios().getStackInSlot(cSlot);
                                if (candidate.isEmpty()) continue;
                                movedTotal = tryTransferFromContainerItem(candidate, player, movedTotal, amountLimit, maxPerTick, pushToPlayer);
                                if (movedTotal >= amountLimit) return movedTotal;
                            }
                        }
                    }
                    return movedTotal;
                }
                default -> {}
            }
        }

        // --- 3. Inventory slots ---
        for (int slot = first; slot < last && movedTotal < amountLimit; slot++) {
            // Only items with an energy capability are charged or drained, and the inventory is
            // marked changed when energy moves.
            ItemStack st = inv.getItem(slot);
            if (st.isEmpty()) continue;

            IEnergyStorage es = st.getCapability(Capabilities.EnergyStorage.ITEM, null);
            if (es == null) continue;

            long moved = chargeItemEnergy(st, pushToPlayer, amountLimit - movedTotal, maxPerTick);
            if (moved > 0) inv.setChanged();
            movedTotal += moved;
        }

        return movedTotal;
    }


    /**
     * Helper: Charges all energy items in a container up to limit.
     */
    public long chargeContainerEnergy(Container cont, boolean pushToPlayer, long limit, long maxPerTick) {
        // Walks the container slots until limit is reached, with each charge capped by maxPerTick.
        long movedTotal = 0;
        for (int i = 0; i < cont.getContainerSize() && movedTotal < limit; i++) {
            ItemStack stack = cont.getItem(i);
            if (stack.isEmpty()) continue;

            long moved = chargeItemEnergy(stack, pushToPlayer, limit - movedTotal, maxPerTick);
            movedTotal += moved;
        }
        return movedTotal;
    }

    /**
     * Helper: Charges a single ItemStack with energy from storage (or extracts if pushToPlayer false)
     **/

    public long chargeItemEnergy(ItemStack stack, boolean pushToPlayer, long limit, long maxPerTick) {
        // Charges or drains one item through its energy capability and returns what the item
        // received or what storage gained. Items without the capability give 0, and BrareNia block
        // items are never touched.
        IEnergyStorage item =stack.getCapability(Capabilities.EnergyStorage.ITEM,null);
        if (item == null) return 0;
        if (stack.getItem() instanceof BrareNiaBlockItem) return 0; // safety: never use a BrareNia as a target

       long moved = 0;
        if (pushToPlayer) {
            long toExtract = Math.min(limit, maxPerTick);
            long extracted = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), toExtract, Action.EXECUTE);
            if (extracted > 0) {
                int inserted = item.receiveEnergy((int) extracted, false);
                long unused = extracted - inserted;
                if (unused > 0) {
                    RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), unused, Action.EXECUTE);
                }
                moved = inserted;
            }
        } else {
            long toPull = Math.min(limit, maxPerTick);
            int extracted = item.extractEnergy((int) toPull, false);
            if (extracted > 0) {
                long inserted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
                long unused = extracted - inserted;
                if (unused > 0) {
                    item.receiveEnergy((int) unused, false);
                }
                moved = inserted;
            }
        }


        return moved;
    }


    /**
     * Charges or drains each energy item inside a container item's handler, carrying the running
     * total in and out. After a change, the inner stack is extracted and inserted back into its
     * slot, so the container's handler sees a write. It logs on every call.
     */
    private long tryTransferFromContainerItem(
            ItemStack containerStack,
            Player player,
            long movedTotal,
            long amountLimit,
            long maxPerTick,
            boolean pushToPlayer
    ) {    LOGGER.info("container items 5");
        IItemHandler handler = containerStack.getCapability(Capabilities.ItemHandler.ITEM, null);
        if (handler == null) return movedTotal;



        for (int subSlot = 0; subSlot < handler.getSlots(); subSlot++) {
            ItemStack inside = handler.getStackInSlot(subSlot);
            if (inside.isEmpty()) continue;

            IEnergyStorage es = inside.getCapability(Capabilities.EnergyStorage.ITEM, null);
            if (es == null) continue;

            long maxToMove = Math.min(amountLimit - movedTotal, maxPerTick);

            long moved = 0;
            if (pushToPlayer) {
                // Storage -> Item
                long extracted = RefinedTypesUtil.safeEnergyExtract(getOrCreateStorage(), maxToMove, Action.EXECUTE);
                if (extracted > 0) {
                    int received = es.receiveEnergy((int) extracted, false);
                    long leftover = extracted - received;
                    if (leftover > 0) {
                        RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), leftover, Action.EXECUTE);
                    }
                    moved = received;
                }
            } else {
                // Item -> Storage
                int extracted = es.extractEnergy((int) maxToMove, false);
                if (extracted > 0) {
                    long inserted = RefinedTypesUtil.safeEnergyInsert(getOrCreateStorage(), extracted, Action.EXECUTE);
                    long leftover = extracted - inserted;
                    if (leftover > 0) {
                        es.receiveEnergy((int) leftover, false);
                    }
                    moved = inserted;
                }
            }

            if (moved > 0) {
                movedTotal += moved;
                updateGridIfOpen(EnergyResource.createEnergyResource(),moved);

                handler.extractItem(subSlot, inside.getCount(), false);
                handler.insertItem(subSlot, inside, false);

                if (movedTotal >= amountLimit) return movedTotal;
            }
        }
        return movedTotal;
    }




    /**
     * Converts work done into FE at perFeConfig units per FE; zero or negative settings give 0.
     * Example: 18 compressed items at 6 per FE give 3.0.
     */
    public static float safeActivity(float workUnits, int perFeConfig) {
        if (perFeConfig <= 0) {
            return 0f; // prevent divide-by-zero & disable mechanic gracefully
        }
        return workUnits / (float) perFeConfig;
    }
    /**
     * Rebuilds the composite storage with external providers first, then disks, then added
     * sources. Without a DISK_DRIVE core, only the first id in the list is read. The new root then
     * gets the saved listeners, and its utility types and restrictions are rebuilt from slots 20
     * to 40, including bundles and regulators that have a resource set.
     */
    public void initializeStorage() {

        StorageRepository repo = RefinedStorageApi.INSTANCE.getStorageRepository(level);


        List<Storage> initialStorageList = new ArrayList<>();
        initialStorageList.addAll(externalStorageProviders);

        List<UUID> ids = getUuids();
        for (UUID id : ids) {
            repo.get(id)
                    .ifPresentOrElse(
                            initialStorageList::add,
                            () -> LOGGER.warn("[Proxxy][getOrCreateStorage] No storage found for {}", id)
                    );
            // The break comes after the first lookup, so that disk is included whether or not the
            // core is installed.
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) break;
        }


        initialStorageList.addAll(addedSources);
        omniStorage = new BrareNiaStorage(initialStorageList);


        OmniRootStorage root = omniStorage.getRootStorage();
        // Listeners are attached again here because the root is new; without this step they would
        // stop receiving changes after the next call.
        addedListeners.forEach(root::addListener);
        root.utilityTypes.clear();
        root.restrictionList = new ArrayList<>();
        for (int i = 20; i < 41; i++) {
            ItemStack item = inventory.getItem(i);
            if (item.getItem() instanceof OmniUtilityItem util) {
                root.addUtilityType(util.getUtilityType());
            }
            if (item.getItem() instanceof UtilityBundle bundle) {
                root.addUtilityTypesFromBundle(item);
            }
            if (item.getItem() instanceof OmniRegulator reg && item.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState())) {
                RegulatorUpgradeState state = item.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getRegulatorUpgradeState());
                state.resource().ifPresent(res -> {
                    root.addRestriction(new StorageRestriction(res, state.amount(), item.get(DataComponents.INSTANCE.getRestrictionMode())));
                });
            }
        }


        // The field now points at the root's list, so later changes to the root show in
        // utilityTypes until the next rebuild.
        utilityTypes = root.utilityTypes;
        // Same CREATIVE rule as in createExporterStrategy.
        if (root.hasUtilityType(UtilityType.CREATIVE)) energy = 4;

    }


    /**
     * Resources that are not platform keys produce no grid update.
     */
    public void updateGridIfOpen(ResourceKey stack, long amount) {

        if (stack instanceof PlatformResourceKey res) updateGridIfOpen(res, amount);
    }
    /**
     * Converts the stack to an item resource; its count is ignored in favour of amount.
     */
    public void updateGridIfOpen(ItemStack stack, long amount) {
        updateGridIfOpen(ItemResource.ofItemStack(stack), amount);
    }



    /**
     * Records a delta in open BrareNia menus. With no owner, or an owner not on the server, every
     * player viewing this block position is updated. An online owner gets the delta in whatever
     * BrareNia menu they have open, and nobody else does. A zero amount or a level that is not a
     * server level sends nothing.
     */
    public void updateGridIfOpen(PlatformResourceKey resource, long amount) {
        if (amount == 0) return;

        UUID ownerId = this.player;

        // Case 1: No owner -> broadcast to all viewers
        ServerLevel serverLevel = this.level instanceof ServerLevel sl ? sl : null;

        if (ownerId == null) {
            if (serverLevel == null) return;

            for (ServerPlayer sp : getViewers(serverLevel)) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    menu.recordDelta(resource, amount);
                }
            }
            return;
        }

        // Case 2: Owned grid -> only match the player if possible.
        // Only resolve ServerPlayer safely.
        ServerPlayer sp = null;
        if (serverLevel != null) {
            sp = serverLevel.getServer().getPlayerList().getPlayer(ownerId);
        }

        // Fallback: no player resolved -> broadcast fallback
        if (sp == null) {
            if (serverLevel == null) return;

            for (ServerPlayer viewer : getViewers(serverLevel)) {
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
     * Returns players whose open BrareNia menu reports this block's position. In item form
     * blockPos is null, so nobody matches.
     */
    public List<ServerPlayer> getViewers(ServerLevel level) {
        List<ServerPlayer> list = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                if (menu.blockEntityPosition != null && menu.blockEntityPosition.equals(this.blockPos)) {
                    list.add(p);
                }
            }
        }
        return list;
    }
    /**
     * Adds amount to the eight-slot furnace queue and returns false when no slot fits. A slot
     * already holding the same item with a positive amount is topped up first; otherwise the first
     * free slot is taken. Item form updates the given player's menu, and block form updates every
     * viewer, but viewers are gathered only when player is null.
     */
    public boolean queueSmelting(SimplifiedPattern pattern, @Nullable Player player, long amount) {
        if (pattern == null || pattern.getInputs().isEmpty()) return false;

        ItemStack input = pattern.getInputs().getFirst();
        if (input.isEmpty()) return false;

        ItemResource inputResource = ItemResource.ofItemStack(input);
        boolean isBlockGrid = blockPos != null;

        // collect viewers attached to this grid
        List<ServerPlayer> viewers = Collections.emptyList();
        if (isBlockGrid && player == null && level instanceof ServerLevel serverLevel) {
            viewers = getViewers(serverLevel);
        }

        // Look for existing slot to stack
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey key = this.commandData.getSmeltingItem(i);
            long storedAmt = this.commandData.furnaceData.toSmelt[i];

            if (key instanceof ItemResource existingRes) {
                if (storedAmt > 0 && ItemStack.isSameItemSameComponents(existingRes.toItemStack(), input)) {
                    long newAmt = storedAmt + amount;
                    if (newAmt != storedAmt) {
                        this.commandData.furnaceData.toSmelt[i] = newAmt;

                        // update GUI for individual client if single-player grid form
                        if (!isBlockGrid && player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                            updateClientSmeltSlot(menu, i, inputResource, newAmt);
                        }

                        // update all block-grid viewers
                        if (isBlockGrid) {
                            for (ServerPlayer sp : viewers) {
                                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                                    updateClientSmeltSlot(menu, i, inputResource, newAmt);
                                }
                            }
                        }
                    }
                    return true;
                }
            }
        }

        // Find first empty slot
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey key = this.commandData.getSmeltingItem(i);
            long amt = this.commandData.furnaceData.toSmelt[i];
            // A slot counts as free when it has no item, holds a key that is not an item, has no
            // amount left, or its item is empty.
            boolean slotEmpty = (key == null ||
                    !(key instanceof ItemResource) ||
                    amt <= 0 ||
                    ((ItemResource) key).toItemStack().isEmpty());

            if (slotEmpty) {
                this.commandData.setSmeltingItem(i, inputResource);
                this.commandData.furnaceData.toSmelt[i] = amount;

                // update for single-player GUI viewer
                if (!isBlockGrid && player != null && player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    updateClientSmeltSlot(menu, i, inputResource, amount);
                }

                // update for block-grid viewers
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

        return false; // no free or matching slot
    }

    /**
     * Writes to the menu only when the slot changes, so unchanged slots cause no extra sync.
     */
    private void updateClientSmeltSlot(AbstractBrareNiaContainerMenu menu, int index, ItemResource resource, long amount) {
        ResourceAmount current = menu.furnaceContainer.get(index);
        if (current == null || current.amount() != amount || !current.resource().equals(resource)) {
            menu.furnaceContainer.set(index, new ResourceAmount(resource, amount));
            menu.furnaceContainer.toItemContainer().setChanged();
        }
    }
    /**
     * Counts the four tracked resources for one player again, at most once every monitorUpdateRate
     * calls, and sends a packet when any total differs from the previous count. getCachedData
     * clears the dirty flag as a side effect. trackedKeys must have at least four entries; null
     * keys keep their old value and are not counted again.
     */
    public void updateTracked(ServerPlayer player, UUID uuid) {
        if (getCachedData() == null) return;

        // throttle
        if (updateTrackerCD > 0) {
            updateTrackerCD--;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        PlatformResourceKey[] trackedKeys = getCachedData().tracked;
        if (trackedKeys == null) return;

        // build map for lookup + reset counters
        Map<PlatformResourceKey,Integer> indexMap = new HashMap<>();
        PlatformResourceKey[] oldResources = new PlatformResourceKey[4];
        long[] oldValues = new long[4];

        for (int i=0;i<4;i++){
            oldResources[i] = trackedKeys[i];
            oldValues[i] = trackValues[i];
            if (trackedKeys[i]!=null){
                indexMap.put(trackedKeys[i], i);
                trackValues[i] = 0L;
            }
        }

        if (indexMap.isEmpty()) return;

        OmniRootStorage storage = getOrCreateStorage();

        // add up live values
        for (ResourceAmount entry : storage.getAll()){
            // Totals add up across entries, so entries sharing a key are summed.
            Integer idx = indexMap.get(entry.resource());
            if (idx == null) continue;
            trackValues[idx] += entry.amount();
        }

        // check for changes
        boolean anyChanged = false;
        for (int i=0;i<4;i++){
            boolean resourceChanged = (oldResources[i] != trackedKeys[i]);
            boolean valueChanged = (oldValues[i] != trackValues[i]);
            if (resourceChanged || valueChanged){
                anyChanged = true;
            }
        }

        if (!anyChanged) return;

        // send to single viewer
        sendTrackerPacketToPlayer(player,uuid,trackedKeys,trackValues);
    }
    /**
     * Same count as updateTracked, sharing its throttle and stored totals, but sent to every
     * player within two chunks of pos on both axes. Example: a block at x = 100 is in chunk 6, so
     * players in chunks 4 to 8 receive it.
     */
    public void updateTrackedBlock(ServerLevel level, BlockPos pos, UUID uuid) {

        if (getCachedData() == null) return;

        // throttle
        if (updateTrackerCD > 0) {
            updateTrackerCD--;
            return;
        }
        updateTrackerCD = Platform.getConfig().getBrareNia().monitorUpdateRate();

        // get tracked resources
        PlatformResourceKey[] trackedKeys = getCachedData().tracked;
        if (trackedKeys == null) return;

        // build map for lookup + reset counters
        Map<PlatformResourceKey, Integer> indexMap = new HashMap<>();
        PlatformResourceKey[] oldResources = new PlatformResourceKey[4];
        long[] oldValues = new long[4];

        for (int i = 0; i < 4; i++) {
            oldResources[i] = trackedKeys[i];
            oldValues[i] = trackValues[i];
            if (trackedKeys[i] != null) {
                indexMap.put(trackedKeys[i], i);
                trackValues[i] = 0L;
            }
        }

        if (indexMap.isEmpty()) return;

        // get storage
        OmniRootStorage storage = getOrCreateStorage();

        // add up live values
        for (ResourceAmount entry : storage.getAll()) {
            Integer idx = indexMap.get(entry.resource());
            if (idx == null) continue;
            trackValues[idx] += entry.amount();
        }

        // check for changes
        boolean anyChanged = false;
        for (int i = 0; i < 4; i++) {
            if (oldResources[i] != trackedKeys[i] || oldValues[i] != trackValues[i]) {
                anyChanged = true;
            }
        }

        if (!anyChanged) return;

        // copy keys for sending
        PlatformResourceKey[] sendKeys = new PlatformResourceKey[4];
        // The keys are copied into a new array; the values array is sent as it is.
        for (int i = 0; i < 4; i++) sendKeys[i] = trackedKeys[i];

        // ----- BROADCAST TO PLAYERS IN RANGE -----
        int chunkRadius = 2; // how close a player must be, in chunks

        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;

        for (ServerPlayer p : level.players()) {
            if (p.level() != level) continue; // safety

            int pcx = p.chunkPosition().x;
            int pcz = p.chunkPosition().z;

            if (Math.abs(pcx - cx) <= chunkRadius && Math.abs(pcz - cz) <= chunkRadius) {
                this.sendTrackerPacketToPlayer(p, uuid, sendKeys, this.trackValues);
            }

        }
    }



    private void sendTrackerPacketToPlayer(ServerPlayer player, UUID uuid,
                                           PlatformResourceKey[] keys, long[] values) {
        var packet = new UpdateTracker(uuid, keys, values);
        com.refinedmods.refinedstorage.common.Platform.INSTANCE.sendPacketToClient(player, packet);
    }

    /**
     * Keeps only the item type; components and count are dropped.
     */
    private ItemResource norm(ItemStack stack) {
        return ItemResource.ofItemStack(new ItemStack(stack.getItem()));
    }

    /**
     * Tries one craft of the task's resource with the first cached pattern and returns whether it
     * happened. Processing patterns whose output is the input's smelting result are queued to the
     * furnace instead. Otherwise all inputs are checked by simulation and extracted, with a
     * rollback on any shortfall. The output is inserted, or everything is undone, and remainders
     * and pattern leftovers are stored or dropped at the player. Failures pause the task for 40
     * calls, success for 5.
     */
    public boolean tryCraftSimpleTask(OmniCraftTask task, Level level, @Nullable Player player) {
        if (task == null) return false;
        if (task.cooldown > 0) { task.cooldown--; return false; }

        List<SimplifiedPattern> possible = patterns.getOrDefault(task.getResource(), List.of());
        if (possible.isEmpty()) return false;

        // Only the first pattern is tried; later ones for the same output are ignored.
        SimplifiedPattern pattern = possible.get(0);
        if (!pattern.isValid()) return false;

        ItemStack outputStack = pattern.getPrimaryOutput();
        PatternType type = pattern.getType();

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;

        List<ItemStack> inputs = pattern.getInputs();

        // ----------------------------------------------------------
        // SMELTING OVERRIDE
        // ----------------------------------------------------------
        if (type == PatternType.PROCESSING) {
            ItemStack in = inputs.isEmpty() ? ItemStack.EMPTY : inputs.get(0);
            ItemStack out = outputStack;
            ItemStack smeltCheck = OmniFurnaceSlot.getSmeltingResult(level, in).output();
            if (!smeltCheck.isEmpty() && ItemStack.isSameItemSameComponents(out, smeltCheck)) {

                if (!task.isComplete()) {
                    // The whole of craftsNeeded is queued at once, and the processing cost is
                    // charged even when the queue is full.
                    boolean ok = this.queueSmelting(pattern, player,task.craftsNeeded);
                    drain+= Platform.getConfig().getBrareNia().processingFECost();
                    if (ok) {
                       task.craftsNeeded =0;
                       task.incrementProgress();
                        return true;
                    }
                } return false; // queue full or task already complete
            }
        }

        // ----------------------------------------------------------
        //  STEP 1 - SIMULATE: do we have enough for ALL inputs?
        // ----------------------------------------------------------
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;

            // Inputs are matched by item type only, so stored items with other components can be
            // used.
            ItemResource key = norm(input);
            long needed = input.getCount();

            // Each input is simulated on its own, so repeated items can still run short during
            // execution; that is why extraction keeps a record for rollback.
            long available = storage.extract(key, needed, Action.SIMULATE, Actor.EMPTY);
            if (available < needed) {
                task.cooldown = 40;
                return false;
            }
        }

        // ----------------------------------------------------------
        //  STEP 2 - EXECUTE: extract all items
        // ----------------------------------------------------------
        Map<ItemResource, Long> extracted = new HashMap<>();

        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;

            ItemResource key = norm(input);
            long needed = input.getCount();

            long taken = storage.extract(key, needed, Action.EXECUTE, Actor.EMPTY);
            if (taken < needed) {
                rollbackExtracted(storage, extracted);
                task.cooldown = 40;
                return false;
            }

            extracted.merge(key, taken, Long::sum);
            updateGridIfOpen(key, -taken);
        }

        // ----------------------------------------------------------
        //  STEP 3 - Insert crafted output
        // ----------------------------------------------------------
        ItemResource outKey = norm(outputStack);
        long outCount = outputStack.getCount();

        // The autocraft cost is charged before the outcome is known, so a rolled-back craft still
        // costs it.
        long inserted = storage.insert(outKey, outCount, Action.EXECUTE, Actor.EMPTY);
        drain+= Platform.getConfig().getBrareNia().autoCraftFECost();
        if (inserted < outCount) {
            if (inserted > 0) storage.extract(outKey, inserted, Action.EXECUTE, Actor.EMPTY);
            rollbackExtracted(storage, extracted);
            task.cooldown = 40;
            return false;
        }

        updateGridIfOpen(outKey, inserted);

        // ----------------------------------------------------------
        // Step 4: Handle crafting remainders
        // ----------------------------------------------------------
        for (ItemStack input : inputs) {
            if (input.isEmpty()) continue;
            Item item = input.getItem();
            // Remainder items are stored; the part that does not fit drops at the player when one
            // is given.
            ItemStack remainder = item.getCraftingRemainingItem(input);
            if (remainder.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(remainder);
            long count = remainder.getCount();

            long added = storage.insert(rKey, count, Action.EXECUTE, Actor.EMPTY);
            if (added > 0) updateGridIfOpen(rKey, added);

            long leftover = count - added;
            if (leftover > 0 && player != null) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(),
                        remainder.copyWithCount((int) leftover));
            }
        }

        // ----------------------------------------------------------
        // Step 5: Handle pattern leftovers
        // ----------------------------------------------------------
        for (ItemStack leftover : pattern.getLeftovers()) {
            // Pattern leftovers follow the same store-then-drop rule.
            if (leftover.isEmpty()) continue;

            ItemResource rKey = ItemResource.ofItemStack(leftover);
            long count = leftover.getCount();

            long added = storage.insert(rKey, count, Action.EXECUTE, Actor.EMPTY);
            if (added > 0) updateGridIfOpen(rKey, added);

            long remain = count - added;
            if (remain > 0 && player != null) {
                Containers.dropItemStack(level, player.getX(), player.getY(), player.getZ(),
                        leftover.copyWithCount((int) remain));
            }
        }

        // ----------------------------------------------------------
        // SUCCESS!
        // ----------------------------------------------------------
        task.cooldown = 5;
        return true;
    }
    /**
     * Puts out a burning player when a FIRE_EXTINGUISHER core is installed and storage holds
     * enough water for the player cost. It then scans the blocks overlapping the player's slightly
     * inflated box, turning lava sources into obsidian, flowing lava into cobblestone and fire
     * into air, each only when its water cost can be paid. Each of these steps also adds the base
     * FE cost to drain.
     */
    public void handleFire(Player player) {
        if (!player.isOnFire()) return;
        if (!utilityTypes.contains(UtilityType.FIRE_EXTINGUISHER)) return;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return;
        PlayerActor actor = new PlayerActor(player);

        Config.BrareNiaEntry cfg = Platform.getConfig().getBrareNia();

        // water costs for different scenarios
        int waterCostPlayer = cfg.fireExtCostPlayer();
        int waterCostFlowing = cfg.fireExtCostFlowing();
        int waterCostSource = cfg.fireExtCostLavaSrc();
        int waterCostFireBlock = cfg.fireExtCostFire();

        int feCostBase = cfg.fireExtFECost();
        // Water is checked by simulation before anything changes, so a short supply leaves the
        // player burning.
        boolean hasWater = storage.extract(OmniRootStorage.WATER,waterCostPlayer,Action.SIMULATE,actor)>=waterCostPlayer;
        if (!hasWater) return;
        drain += feCostBase;
        player.extinguishFire();

        Level level = player.level();
        AABB box = player.getBoundingBox().inflate(0.1);
        // pay the water for extinguishing the player
        storage.extract(OmniRootStorage.WATER, waterCostPlayer, Action.EXECUTE, actor);
        // scan blocks inside the player AABB
        for (BlockPos pos : BlockPos.betweenClosedStream(box)
                .map(BlockPos::immutable)
                .toList()) {

            BlockState state = level.getBlockState(pos);


            if (state.getBlock() == net.minecraft.world.level.block.Blocks.LAVA) {
                boolean isSource = state.getFluidState().isSource();
                int waterCost = isSource ? waterCostSource : waterCostFlowing;
                int feCost = feCostBase;

                long canTake = storage.extract(OmniRootStorage.WATER,waterCost,Action.SIMULATE,actor);

                if (canTake >= waterCost) {
                    storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);

                    drain+=feCost;

                    BlockState replacement =
                            isSource
                                    ? net.minecraft.world.level.block.Blocks.OBSIDIAN.defaultBlockState()
                                    : net.minecraft.world.level.block.Blocks.COBBLESTONE.defaultBlockState();

                    level.setBlock(pos, replacement, 3);
                    level.levelEvent(1501, pos, 0);
                }
            }
            else if (state.getBlock() == net.minecraft.world.level.block.Blocks.FIRE) {

                int waterCost = waterCostFireBlock;
                long canTake = storage.extract(OmniRootStorage.WATER,waterCost,Action.SIMULATE,actor);

                if (canTake >= waterCost) {
                    storage.extract(OmniRootStorage.WATER, waterCost, Action.EXECUTE, actor);

                    drain+=feCostBase;

                    level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                    level.levelEvent(1501, pos, 0);
                }
            }
        }


    }
    /**
     * Pays out whole points and keeps the fraction. Example: 2.7 stored gives 2 points and leaves
     * 0.7.
     */
    public void distributeXP(ServerPlayer player) {
        if (player == null) return;

        float stored = this.accumulatedXp;
        if (stored <= 0f) return;

        int whole = Mth.floor(stored);         // XP to give
        if (whole > 0) {
            player.giveExperiencePoints(whole);
        }
        this.accumulatedXp = stored - whole; // leftover xp fractional part
    }
    /**
     * Puts every extracted amount back; used when a craft cannot finish.
     */
    private static void rollbackExtracted(OmniRootStorage storage, Map<ItemResource, Long> extracted) {
        for (var e : extracted.entrySet()) {
            storage.insert(e.getKey(), e.getValue(), Action.EXECUTE, Actor.EMPTY);
        }
    }
    /**
     * Scans slots 20 to 40 once. Utility items and overclocker-plus items add to utilityTypes.
     * Pattern items with a non-empty output are grouped by output item in slot order, each
     * remembering its slot as its index.
     */
    private Map<ResourceKey, List<SimplifiedPattern>> resolveUtilitySlots(Level level) {
        Map<ResourceKey, List<SimplifiedPattern>> byOutput = new HashMap<>();

        for (int i = 20; i < 41; i++) {
            ItemStack st = inventory.getItem(i);
            if (st.isEmpty()) continue;

            if (st.getItem() instanceof OmniUtilityItem omniUtilityItem) {
                utilityTypes.add(omniUtilityItem.getUtilityType());
            }
            else if (st.getItem() instanceof OmniOverclockerPlusItem){
                utilityTypes.add(UtilityType.OVERCLOCKER);
            }

            if (st.getItem() instanceof PatternItem) {
                SimplifiedPattern simple = new SimplifiedPattern(st, level, i);
                ItemStack output = simple.getPrimaryOutput();
                if (!output.isEmpty()) {
                    ResourceKey key = new ItemResource(output.getItem());
                    byOutput.computeIfAbsent(key, k -> new ArrayList<>()).add(simple);
                }
            }
        }

        return byOutput;
    }
    /**
     * Non-positive amounts and an absent storage give 0; grid viewers are not notified here.
     */
    public long insertIntoStorages(ResourceKey resourceKey, long amount, boolean simulate) {
        if (amount <= 0) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.insert(resourceKey, amount, action, Actor.EMPTY);
    }

    public long extractFromStorages(ResourceKey resourceKey, long amount, boolean simulate) {
        if (amount <= 0) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        return storage.extract(resourceKey, amount, action, Actor.EMPTY);
    }
    /**
     * Prefers the crafting remainder; the fallback repeats the same call and copies the result.
     */
    private ItemStack getFuelContainerItem(ItemStack fuel) {
        if (fuel.isEmpty()) return ItemStack.EMPTY;

        // recipe remainder
        ItemStack remainder = fuel.getCraftingRemainingItem();
        if (!remainder.isEmpty()) return remainder;

        // fallback
        if (fuel.hasCraftingRemainingItem()) {
            return fuel.getCraftingRemainingItem().copy();
        }

        // no container
        return ItemStack.EMPTY;
    }
    /**
     * Tops fuel up toward 25000 from up to four fuel slots in order, stopping once full. Items
     * give their smelting burn time per unit and return one remainder item per unit taken; lava
     * fluid gives 20 per unit, and energy gives one fuel per 20 energy. Item and fluid takes are
     * throttled to at most 16 units for burn times up to 200, 4 below 5000, and 1 otherwise.
     */
    private void refillFuel(@Nullable Player player) {
        final int FUEL_MAX = 25000;

        OUTER:
        for (int i = 0; i < 4; i++) {

            ItemStack container = ItemStack.EMPTY;
            PlatformResourceKey key = getCachedData().getFuelItem(i);

            if (key == null) continue;

            int burnPerUnit = 0;

            // -----------------------------
            // 1) ITEM RESOURCES
            // -----------------------------
            if (key instanceof ItemResource itemRes) {

                ItemStack stack = itemRes.toItemStack();
                burnPerUnit = stack.getBurnTime(RecipeType.SMELTING);

                // container left after burning (e.g. empty bucket)
                container = getFuelContainerItem(stack);
            }

            // -----------------------------
            // 2) FLUID RESOURCES
            // -----------------------------
            else if (key instanceof FluidResource fluidRes) {

                if (fluidRes.fluid().isSame(Fluids.LAVA)) {
                    burnPerUnit = 20;
                    container = ItemStack.EMPTY;
                }
            }else
            // -----------------------------
            // 3) ENERGY RESOURCES
            // -----------------------------
            if (RefinedTypesUtil.rtInstalled() && key instanceof com.ultramega.refinedtypes.type.energy.EnergyResource) {

                // Energy is skipped when less than 20 is stored, since one fuel unit costs 20.
                long storedEnergy = RefinedTypesUtil.safeCheckPower(getOrCreateStorage());
                if (storedEnergy < 20) continue;

                int fuelNeeded = FUEL_MAX - fuel;
                if (fuelNeeded <= 0) continue;

                // Example: fuel at 24000 and 100000 stored energy need 1000 fuel with up to 5000
                // possible, so 1000 fuel is made from 20000 energy.
                int maxFuelPossible = (int) (storedEnergy / 20);
                int fuelToMake = Math.min(fuelNeeded, maxFuelPossible);

                long energyToExtract = fuelToMake * 20;

                long takenEnergy = extractFromStorages(key, energyToExtract, false);
                if (takenEnergy < energyToExtract) continue;

                fuel += fuelToMake;
                updateGridIfOpen(key, -takenEnergy);
                if (fuel >= FUEL_MAX) {
                    fuel = FUEL_MAX;
                    break OUTER;
                }

                continue;
            }

            // No burn time? Invalid item/fluid/energy
            if (burnPerUnit <= 0) continue;

            // -----------------------------
            // NORMAL ITEM/FLUID EXTRACTION
            // -----------------------------
            int needed = FUEL_MAX - fuel;
            // At least one unit is taken even if it overshoots, and the clamp below then discards
            // the excess. Example: an item burning 1600 with fuel at 0 gives 15 safe units, capped
            // to 4, which adds 6400.
            int maxSafe = Math.max(1, needed / burnPerUnit);

            // additional throttle
            int cap = (burnPerUnit <= 200) ? 16 :
                    (burnPerUnit < 5000) ? 4 : 1;

            int toTake = Math.min(maxSafe, cap);
            if (toTake < 1) toTake = 1;

            long taken = extractFromStorages(key, toTake, false);
            if (taken <= 0) continue;

            // --- return fuel containers to storage ---
            if (!container.isEmpty()) {
                insertIntoStorages(
                        ItemResource.ofItemStack(container),
                        taken,
                        false
                );
            }

            // increase fuel
            fuel += burnPerUnit * (int) taken;
            updateGridIfOpen(key, -taken);

            // hard stop at max
            if (fuel >= FUEL_MAX) {
                fuel = FUEL_MAX;
                break OUTER;
            }
        }
    }

    /**
     * Drains fluid source blocks within a spherical radius into storage,
     * nearest first, up to maxBlocks blocks.
     */

    public void absorbFluidsAround(BlockPos center, double radius, long maxBlocks, Level level) {

        // Absorbs up to maxBlocks fluid source blocks within a sphere around center, nearest
        // first. Each block yields 1000 only when storage can take all of it, and the block is
        // then removed. Flowing fluid and the centre itself are skipped. Each absorbed block adds
        // the sponge cost times the range penalty raised to the range upgrade count.
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null || level.isClientSide) return;

        Actor actor = Actor.EMPTY;

        double radiusSq = radius * radius;
        // Example: radius 2.5 scans a 7-wide cube (range 3) and keeps offsets with a squared
        // distance of at most 6.25.
        int range = (int) Math.ceil(radius);

        // 1. Build list of candidate positions
        List<BlockPos> candidates = new ArrayList<>();

        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                for (int dz = -range; dz <= range; dz++) {

                    // skip self
                    if (dx == 0 && dy == 0 && dz == 0) continue;

                    double distSq = dx*dx + dy*dy + dz*dz;
                    if (distSq > radiusSq) continue;

                    candidates.add(center.offset(dx, dy, dz));
                }
            }
        }

        // 2. Sort nearest first (deterministic)
        candidates.sort(Comparator.comparingDouble(pos -> pos.distSqr(center)));

        long blocksRemaining = maxBlocks;

        // 3. Absorb from nearest outward
        for (BlockPos pos : candidates) {
            if (blocksRemaining <= 0) break;

            BlockState state = level.getBlockState(pos);
            FluidState fluid = state.getFluidState();

            if (fluid.isEmpty()) continue;
            if (!fluid.isSource()) continue; // cannot drain flowing fluids


            Fluid fluidType = fluid.getType();
            FluidResource resource = new FluidResource(fluidType);

            // one bucket per source block
            long amountToInsert = 1000L;

            // check capacity
            long canInsert = storage.insert(resource, amountToInsert, Action.SIMULATE, actor);
            // Storage that cannot take the whole 1000 leaves the block in place.
            if (canInsert < amountToInsert) continue;

            // absorb
            storage.insert(resource, amountToInsert, Action.EXECUTE, actor);

            // remove block
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            level.levelEvent(2001, pos, Block.getId(state));

            // energy cost, scaled by range upgrades
            drain+= (float)
                    (Platform.getConfig().getBrareNia().spongeFECost()
                            * Math.pow(Platform.getConfig().getBrareNia().rangePenalty(), this.getRange()));

            blocksRemaining--;
        }
    }
    /** triggers updates of smelting elements of grid to client gui */
    public void resetUI(Player player) {

        // Pushes furnace progress, fuel and selected slot to the player's open BrareNia menu, then
        // flushes its pending deltas and broadcasts.
        if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
            if (menu.containerData != null) {
                menu.containerData.setProgress(smeltingProgress);
                menu.containerData.setFuel(fuel);
                menu.containerData.setSelectedIndex(selectedIndex);
                menu.furnaceContainer.toItemContainer().setChanged();

                menu.flushDeltas();
                menu.broadcastChanges();
            }
        }
    }
    /**
     * Advances the furnace by one call, choosing the first of the eight queue slots that has a
     * smelting result and at least one item in storage. Twenty calls build progress, each burning
     * (10 − energy) × (stacks + 1) fuel unless it is campfire food under a CAMP_FIRE core. The
     * next call smelts a batch of 1 + stacks items, capped by the queue. Example: energy 2 and one
     * stack upgrade burn 16 per call, 320 per batch. Returns true when state changed.
     */
    public boolean attemptSmelt(Level level, @Nullable Player player) {
        boolean fuelChanged = false;

        // 1. Reset selected index
       selectedIndex = -1;
        float xp = 0;
        ItemResource inputKey = null;
        ItemStack resultStack = ItemStack.EMPTY;

        FurnaceData data = getCachedData().furnaceData;
        boolean hasCampfireUtil = getOrCreateStorage().hasUtilityType(UtilityType.CAMP_FIRE);
        boolean isCampfireFood = false;

        // --- Find next smeltable item ---
        for (int i = 0; i < 8; i++) {
            PlatformResourceKey key = data.smeltItems[i];
            if (!(key instanceof ItemResource res)) continue;

            ItemStack stack = res.toItemStack();
            SmeltResult result = OmniFurnaceSlot.getSmeltingResult(level, stack);
            ItemStack test = result.output();
            if (test.isEmpty()) continue;

            // Ensure storage has 1 available of this input
            long extractTest = extractFromStorages(res, 1, true);
            if (extractTest <= 0) continue;

            selectedIndex = i;
            xp=result.xp();
            inputKey = res;
            resultStack = test;

            // determine campfire recipe
            if (hasCampfireUtil) {
                isCampfireFood = isCampfireItem(level, stack);
            }
            smelting=resultStack.getHoverName().getString();
            break;
        }

        // --- No valid smeltable item found ---
        if (inputKey == null) {
            // Three empty calls in a row reset progress; until then, progress is held.
            emptyTicks++;
            if (emptyTicks >= 3) {
                smeltingProgress = 0;
                selectedIndex = -1;
            }
            return fuelChanged;
        }

        // --- Auto refill fuel ---
        if (!isCampfireFood && fuel < 5000) { refillFuel(player);}

        // --- If no fuel and not campfire food -> pause furnace ---
        if (fuel <= 0 && !isCampfireFood) {
            // Without fuel the progress is lost, not paused.
            smeltingProgress = 0;
            broadcastFurnaceToAllMenus(level, player);
            return true;
        }

        // --- Increment progress ---
        if (smeltingProgress < 20) {
            smeltingProgress++;

            // burn fuel ONLY for normal smelting
            if (!isCampfireFood) {
                fuel = Math.max(0, fuel - (10-energy)*(getStacks()+1));
            }

            broadcastFurnaceToAllMenus(level, player);
            return true;
        } smeltingProgress=0;
        furnaceDirty = true;
        // ---------------------------------------------------------
        // SMELT ONE BATCH
        // ---------------------------------------------------------

        long remaining = data.toSmelt[selectedIndex];
        // Example: two stack upgrades and 10 left in the queue smelt 3; with only 2 left, 2 are
        // smelted.
        long batch = Math.min(1 + getStacks(), remaining);


        long extracted = extractFromStorages(inputKey, batch, false);
        if (extracted <= 0) {

            broadcastFurnaceToAllMenus(level, player);
            return fuelChanged;
        }

        ItemStack output = resultStack.copy();
        output.setCount((int) extracted);

        // The output is inserted before the queue is updated. Input whose output did not fit goes
        // back to storage, and only what fit counts.
        long insertedOut = insertIntoStorages(ItemResource.ofItemStack(output), extracted, false);
        // Input whose output did not fit goes back to storage, and only the smelted part counts.
        if (insertedOut < extracted) {
            insertIntoStorages(inputKey, extracted - insertedOut, false);
            extracted = insertedOut;
            if (extracted <= 0) { broadcastFurnaceToAllMenus(level, player); return fuelChanged; }
            output.setCount((int) extracted);
        }
        updateGridIfOpen(output, extracted);

        updateGridIfOpen(inputKey, -extracted);
        // XP is earned only when a server player is present; campfire cooking gives none.
        if (!isCampfireFood && player instanceof ServerPlayer) {
            ServerPlayer sp = (ServerPlayer) player;
            accumulatedXp += xp*extracted;
            distributeXP(sp);
        }


        // ---------------------------------------------------------
        // UPDATE SMELT QUEUE
        // ---------------------------------------------------------
        long newRemaining = Math.max(0L, remaining - extracted);
        data.toSmelt[selectedIndex] = newRemaining;
        updateFurnaceSlotInMenus(level, player, inputKey, newRemaining);

        // An exhausted slot is cleared so that the next call picks another.
        if (newRemaining <= 0) {
            data.smeltItems[selectedIndex] = null;
        }

        return true;
    }
    public static boolean isCampfireItem(Level level, ItemStack stack) {
        return level.getRecipeManager().getRecipeFor(
                RecipeType.CAMPFIRE_COOKING,
                new SingleRecipeInput(stack),
                level
        ).isPresent();
    }
    /**
     * Refreshes the given player's menu, or, without a player, every menu whose block position
     * equals this block's.
     */
    private void broadcastFurnaceToAllMenus(Level level, @Nullable Player player) {
        // Player-specific grid (no blockPos)
        if (player != null) {
            resetUI(player);
            return;
        }

        // Block-based grid (shared by multiple players)
        if (level instanceof ServerLevel serverLevel) {
            if (blockPos == null) return;

            for (ServerPlayer sp : serverLevel.players()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    if (blockPos.equals(menu.blockPos)) {
                        resetUI(sp);
                    }
                }
            }
        }
    }
    /**
     * Writes the new queue amount into the open menus for the slot at selectedIndex, so it must
     * run while selectedIndex still names the smelted slot. surpressUpdate is raised around the
     * writes and lowered after them.
     */
    private void updateFurnaceSlotInMenus(
            Level level,
            @Nullable Player player,
            PlatformResourceKey key,
            long newRemaining
    ) {
        // --------------------------------
        // Player-specific grid
        // --------------------------------
        if (player != null) {
            if (player.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                menu.surpressUpdate = true;

                if (newRemaining <= 0) {
                    menu.furnaceContainer.remove(selectedIndex);
                    menu.dataServer.furnaceData.toSmelt[selectedIndex] = 0;
                    menu.dataServer.furnaceData.smeltItems[selectedIndex] = null;
                } else {
                    menu.furnaceContainer.set(
                            selectedIndex,
                            new ResourceAmount(key, newRemaining)
                    );
                    menu.dataServer.furnaceData.toSmelt[selectedIndex] = newRemaining;
                }

                menu.furnaceContainer.toItemContainer().setChanged();
                menu.surpressUpdate = false;
            }
            return;
        }

        // --------------------------------
        // Block-based grid (shared)
        // --------------------------------
        if (level instanceof ServerLevel serverLevel) {
            if (blockPos == null) return;

            for (ServerPlayer sp : serverLevel.players()) {
                if (sp.containerMenu instanceof AbstractBrareNiaContainerMenu menu) {
                    if (!blockPos.equals(menu.blockEntityPosition)) continue;

                    menu.surpressUpdate = true;

                    if (newRemaining <= 0) {
                        menu.furnaceContainer.remove(selectedIndex);
                        menu.dataServer.furnaceData.toSmelt[selectedIndex] = 0;
                        menu.dataServer.furnaceData.smeltItems[selectedIndex] = null;
                    } else {
                        menu.furnaceContainer.set(
                                selectedIndex,
                                new ResourceAmount(key, newRemaining)
                        );
                        menu.dataServer.furnaceData.toSmelt[selectedIndex] = newRemaining;
                    }

                    menu.furnaceContainer.toItemContainer().setChanged();
                    menu.surpressUpdate = false;
                }
            }
        }
    }
    








    /**
     * The slot count is the number of resource entries on all disks found.
     */
    @Override
    public int getSlots() { return getStackCount();} // number of stored resource entries across disks
    /**
     * Lists disk entries in uuid order and returns the item at index i, with its full amount cast
     * to int. Entries that are not items or have no amount, and indexes past the end, give EMPTY.
     * Without a DISK_DRIVE core, only the first disk is listed.
     */
    @Override
    public ItemStack getStackInSlot(int i) {
        List<ResourceAmount> resources = new ArrayList<>();

        for (UUID diskUuids : getUuids()) {
            Optional<SerializableStorage> pos =
                    RefinedStorageApi.INSTANCE
                            .getStorageRepository(level)
                            .get(diskUuids);

            if (pos.isPresent()) {
                resources.addAll(
                        RefinedStorageApi.INSTANCE
                                .getStorageRepository(level)
                                .get(diskUuids)
                                .get()
                                .getAll()
                );
            }

            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) break;
        }

        if (i < resources.size()) {
            ResourceAmount res = resources.get(i);
            if (res.amount() > 0 && res.resource() instanceof ItemResource itemRes) {
                return itemRes.toItemStack().copyWithCount((int) res.amount());
            }
        }

        return ItemStack.EMPTY;
    }


    /**
     * The slot is ignored: the whole stack goes into the root storage, and whatever did not fit
     * comes back.
     */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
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


    /**
     * Slots here index the same disk listing getStackInSlot uses. Non-item entries and zero
     * amounts give EMPTY.
     */
    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        // The slot only chooses which resource to take. The amount is extracted from the root
        // storage, which may draw it from any of its sources. Negative or past-the-end slots give
        // EMPTY.
        if (amount <= 0) return ItemStack.EMPTY;
        if (level == null) return ItemStack.EMPTY;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return ItemStack.EMPTY;

        // Collect the disk entries in the same order as getStackInSlot
        List< ResourceAmount> indexed = new ArrayList<>();
        for (UUID diskUuids : getUuids()) {
            RefinedStorageApi.INSTANCE.getStorageRepository(level).get(diskUuids)
                    .ifPresent(disk -> indexed.addAll(disk.getAll()));
            if (!commandData.isCoreInstalled(CoreTypes.DISK_DRIVE)) break;
        }

        // Slot bounds check
        if (slot < 0 || slot >= indexed.size()) {
            return ItemStack.EMPTY;
        }

        // Get entry
        ResourceAmount ra = indexed.get(slot);
        if (!(ra.resource() instanceof ItemResource itemRes) || ra.amount() <= 0) return ItemStack.EMPTY;

        long available = ra.amount();
        long toExtract = Math.min(available, amount);
        if (toExtract <= 0) return ItemStack.EMPTY;

        // Perform extraction
        Action action = simulate ? Action.SIMULATE : Action.EXECUTE;
        long extracted = storage.extract(itemRes, toExtract, action, Actor.EMPTY);
        if (extracted <= 0) return ItemStack.EMPTY;

        // Build result
        ItemStack result = itemRes.toItemStack();
        result.setCount((int) extracted);

        return result;
    }
    /**
     * Reports 9999 for every slot; insertItem does not consult it.
     */
    @Override
    public int getSlotLimit(int i) {
        return 9999;
    }

    @Override
    public boolean isItemValid(int i, ItemStack itemStack) {
        return !itemStack.isEmpty();    }

    /**
     * These readers each build a fresh root storage through getOrCreateStorage and read through
     * it.
     */
    public long get(ResourceKey resourceKey) {
        OmniRootStorage storage =getOrCreateStorage();
        if (storage==null) return 0;
        return storage.get(resourceKey);
    }

    public boolean contains(ResourceKey resourceKey) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        return storage.get(resourceKey) > 0;
    }

    public Collection<ResourceAmount> getAll() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return List.of();
        return storage.getAll();
    }

    public long getStored() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        return storage.getStored();    }

    /**
     * Unlike insertIntoStorages, executed inserts here notify open grids.
     */
    public long insert(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        long inserted = storage.insert(resourceKey, amount, action, actor);

        if (action == Action.EXECUTE && inserted > 0) {
            updateGridIfOpen(resourceKey, inserted);
        }

        return inserted;
    }

    /**
     * Executed extractions notify open grids with a negative delta; simulations do not.
     */
    public long extract(ResourceKey resourceKey, long amount, Action action, Actor actor) {
        if (amount <= 0) return 0;

        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;

        long extracted = storage.extract(resourceKey, amount, action, actor);

        if (action == Action.EXECUTE && extracted > 0) {
            updateGridIfOpen(resourceKey, -extracted);
        }

        return extracted;
    }

    /**
     * Reports no tracked resources for any actor type.
     */
    public List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType) {
        return List.of();
    }

    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resourceKey, Class<? extends Actor> actorType) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return Optional.empty();
        return storage.findTrackedResourceByActorType(resourceKey, actorType);
    }

    public void sortSources() {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) storage.sortSources();
    }


    /**
     * The source joins the current root and is remembered, so roots rebuilt later include it too.
     */
    public void addSource(Storage s) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) storage.addSource(s);
        addedSources.add(s);
    }

    /**
     * Removes the source from the current root and from the remembered list, so later rebuilds
     * leave it out.
     */
    public void removeSource(Storage s) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage != null) storage.removeSource(s);
        addedSources.remove(s);
    }

    public boolean hasSource(Predicate<Storage> predicate) {
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return false;
        return storage.hasSource(predicate);
    }

    /**
     * Always false, whatever storage is passed.
     */
    public boolean contains(Storage storage) {
        return false;
    }

    /**
     * The listener is attached to the current root and remembered, so rebuilt roots get it as
     * well.
     */
    public void addListener(final RootStorageListener listener) {
        var storage = getOrCreateStorage();
        if (storage != null) storage.addListener(listener);
        addedListeners.add(listener);
    }

    public void removeListener(RootStorageListener listener) {
        var storage = getOrCreateStorage();
        if (storage != null) storage.removeListener(listener);
        addedListeners.remove(listener);
    }
}
