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

public class OmniStorageProxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent, PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {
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

    private int processQuantity = 1;
    private final Set<PatternListener> listeners = new HashSet<>();
    public String smelting;
    @Nullable
    public BlockPos blockPos;
    private List<UUID> uuids;
    private List<UUID> linkedOmniGrids;
    public int healCD = 0;
    public int overclock = 0;
    public Level level;
    public long[] trackValues = new long[4];
    public int updateTrackerCD = 0;
    public List<UtilityType> utilityTypes = new ArrayList<>();
    private int speed = 0;
    public float stress = 0.0F;
    public boolean dirtyResourceSlots = false;
    public int energy = 0;
    public float craftCooldown = 0.0F;
    private int range = 0;
    private boolean isDirty = false;
    public float accumulatedXp = 0.0F;
    private int emptyTicks = 0;
    public ArrayList<BrareNiaTask> cachedTasks;
    public ArrayList<BrareNiaTask> blockForcedCrafting;
    public OmniCommandData data;
    Map<ResourceKey, List<MergedPattern>> patterns = new HashMap<>();
    public Map<ResourceKey, List<Pattern>> patternsByResource = new HashMap<>();
    private BrareNiaStorage omniStorage;
    public boolean dirtyUI = false;
    public UUID id;
    public boolean dirtyStats = false;
    @Nullable
    public UUID player;
    public double smeltingProgress = 0.0;
    public int fuel = 0;
    public int selectedIndex;
    public RateLimiter proxyUpdate;
    public OmniSelfNetwork network;
    private int stacked = 0;
    @Nullable
    public BlockPos taskCenterPosition;
    @Nullable
    public Direction beDirection;
    public List<ExternalStorage> externalStorageProviders;
    public boolean isBlockForm = false;
    @Nullable
    public Component name = null;
    public net.minecraft.resources.ResourceKey<Level> levelKey;
    public EnergyStorage energyStorage;
    public UtilityContainer utilityContainer;
    public int color = 7;
    public int cachedStorageCount = 0;
    public int stressCooldown = 5;
    public double toDrain = 0.0;
    public int cd = 20;
    private OmniCommandData dataCached;
    @Nullable
    public PlatformResourceKey cachedSmeltingTarget = null;
    private boolean storageDirty = true;
    /**
     * 0.05 permits per second means at most one storage cleanup every 20 seconds.
     */
    private RateLimiter storageCleaner = RateLimiter.create(0.05);
    private static final int STRESS_SYNC_INTERVAL = 20;
    private int stressSyncCooldown = 0;
    private static final boolean DEBUG_PROCESSING = false;
    public boolean permaClocked = false;
    public final Set<Pattern> allPatterns = new HashSet<>();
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

    public int getRemoteRange() {
        Config.BrareNiaEntry config = Platform.getConfig().getBrareNia();
        int r = range;
        if(utilityTypes.contains(UtilityType.REMOTE_BOOSTER))
            r += 1;

        // Example: range 2 with REMOTE_BOOSTER installed counts as 3 upgrades, so the result is
        // base range + 3 × extra range per upgrade.
        return config.getBlockTargetBaseRange() + (r * config.getProxyExtraRangePerUpgrade());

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
         * Each call appends to both lists, so resources and actors stay index-aligned.
         */
        @Override
        public void beforeDetectChanges(ResourceKey resource, Actor actor) {
            resources.add(resource);
            actors.add(actor);
        }
    }

    public int activeTasks = 0;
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

    public void tick() {
        taskManager.tickTasks();
    }

    public void setDiskInventory(DiskInventory diskInventory) {
        this.diskInventory = diskInventory;
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger(OmniStorageProxy.class);

    public static OmniStorageProxy createProxyFromUUID(Level level, UUID uuid, @Nullable BlockPos blockPos, @Nullable Direction blockDirection, @Nullable ItemStack stack) {
        // Eight disk slots, matching the eight slots read back in the constructor.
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
    public OmniStorageProxy(@Nullable DiskInventory diskInv, @Nullable UtilityContainer utilityInv, OmniCommandData data, Level level, UUID uuid, @Nullable BlockPos blockPos, @Nullable Direction blockDirection, EnergyStorage energyStorage) {

        // Incoming data is normalized (or replaced) before any upgrade or command field is read.
        data = OmniCommandDataNormalizer.normalizeOrNew(data);
        this.smelting = "";
        this.uuids = new ArrayList<>();
        this.level = level;
        this.linkedOmniGrids = new ArrayList<>();
        this.levelKey = level.dimension();
        this.selectedIndex = 0;
        this.blockPos = blockPos;
        this.taskCenterPosition = blockPos;
        // 0.5 permits per second means at most one proxy update every 2 seconds.
        this.proxyUpdate = RateLimiter.create(0.5D);

        this.cachedTasks = new ArrayList<>();
        this.blockForcedCrafting = new ArrayList<>();

        // A missing disk inventory is rejected. Fields assigned above this point do not matter,
        // because the object is never returned.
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
        // Upgrade slots: 0 speed, 1 stack, 2 range, 3 energy.
        this.stacked = data.getUpgrades()[1];
        this.speed = data.getUpgrades()[0];
        this.range = data.getUpgrades()[2];
        this.energy = data.getUpgrades()[3];
        // Each stack upgrade past the first multiplies the batch size by four
        if(this.stacked > 0) {
            // Worked values: stacked 1 gives 64, 2 gives 256, 3 gives 1024. With stacked 0 the
            // quantity stays at its default of 1.
            this.processQuantity = 64 * (int) Math.pow(4, this.stacked - 1);
        }


        // A block direction is what marks the proxy as placed in the world, as opposed to an item.
        this.isBlockForm = blockDirection != null;
        if(this.isBlockForm) {
            resetResourceHandlers();

        }

        this.setUpdatedData(data);
        this.dataCached = data.duplicate(level.registryAccess());

        this.smeltingProgress = data.getBurnTime();

        this.uuids = new ArrayList<>();

        // Storage disks add their reference to uuids. Proxy disks add theirs to linkedOmniGrids
        // unless the reference is this grid's own uuid, so a grid never links to itself.
        for (int i = 0; i < 8; i++) {
            ItemStack disk = diskInv.getItem(i);

            if ( disk.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()) ) {
                if(disk.getItem() instanceof StorageContainerItem) {
                    uuids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
                if(disk.getItem() instanceof OmniProxyDisk && !Objects.equals(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), uuid)) {
                    linkedOmniGrids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
            }
        }

        // Must run after resetResourceHandlers, since that call clears the per-face
        // exportWhiteList and insertionBlacklist that initializeCommands fills. Running them in
        // the other order would wipe the registrations made here.
        initializeCommands();
        getOrCreateStorage();

        // Pattern resolution is the last step, after commands and storage are set up.
        this.patterns = utilityContainer.resolveUtilitySlots(level, this);

    }



    public void initializeCommands() {
        for(int i = 0; i < 16; i++) {
            if(!data.disabledCommands[i]) {
                // Only the 16 command slots are scanned. A slot counts if it has a non-zero
                // action, or if its target index is 7 even when the action is 0.
                if (data.commands[i].getAction() != 0|| data.commands[i].getTarget() == 7) {
                    Optional<PlatformResourceKey> resOpt = Optional.ofNullable(data.commands[i].getResource());
                    int actionIndex = data.commands[i].getAction();
                    int directionIndex = data.commands[i].getTarget();
                    int typeIndex = data.commands[i].getMode();

                    BrareNiaTask task = new BrareNiaTask(i, resOpt,
                            actionIndex, directionIndex, typeIndex, data.commands[i].isInverted(), data.commands[i].isLinked(), data.getUpgrades(), data.commands[i].getQuantity(), data.commands[i].getTargetConfig());


                    // A directional task with no explicit block target becomes one of two things
                    // in block form. Provide and blacklist tasks register on the handler of the
                    // matching face. Other directions are turned into a block target on the
                    // adjacent block, with linking disabled.
                    if(!task.isBlockTarget && task.isDirectional && isBlockForm) {
                        OmniResourceDirection resDir = task.direction;
                        BlockPos center = this.taskCenterPosition;
                        Direction accessSide = mapRelativeProvide(resDir,  beDirection);
                        if(task.provide || task.blacklist) {
                            AbstractBrareNiaBlockEntity entity = this.getBlockEntity();
                            // A task that cannot be registered on a face is dropped entirely and
                            // never reaches cachedTasks.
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
                            // The facing passed here is reversed, so computeAdjacentTarget's
                            // FRONT/BACK flip sends FRONT toward beDirection and BACK away from
                            // it. LEFT and RIGHT come out mirrored: with beDirection NORTH, LEFT
                            // resolves to EAST (NORTH.getClockWise()) and RIGHT to WEST.
                            BlockPos adjacent = computeAdjacentTarget(center, resDir,  beDirection.getOpposite());
                            task.blockTarget = new OmniBlockTarget(Items.CHEST, adjacent, accessSide, levelKey);
                            task.linkContainer = false;
                            task.isBlockTarget = true;
                        }
                    }

                    if(task.isBlockTarget) {
                        // A block target whose dimension does not match this level, or that cannot
                        // be resolved, drops the task.
                        if (task.blockTarget == null) {
                            task.blockTarget = data.getBlockTarget(task.blockTargetIndex);
                        }

                        // ONLY proceed if it matches our dimension
                        if (task.blockTarget != null && task.blockTarget.getDimensionSafe() == levelKey) {

                            // now we KNOW it's in our dimension
                            OmniBlockTarget target = task.blockTarget;
                            // The transfer strategies work on the block one step from the stored
                            // position along its direction, entering through the opposite side.
                            // The maps are keyed by the stored position, not by that neighbour.
                            BlockPos targetPos = target.getPosition().relative(target.getDirection());
                            Direction accessSide = target.getDirection().getOpposite();


                            if(task.push) {
                                ExporterTransferStrategy ex = createExporterStrategy((ServerLevel) level, accessSide, targetPos);
                                task.exporters.put(target.getPosition(), ex);
                            }

                            // External storage uses the stored position and direction as given,
                            // not the shifted neighbour used for push and pull.
                            if(task.external) {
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
                                List<BlockPos> linkedPositions = TransferUtils.discoverLinkedPositions((ServerLevel) level, task.blockTarget);
                                // Maintain tasks only cache the linked positions. Other tasks get
                                // one exporter and/or importer per linked position, each aimed one
                                // step along the target direction.
                                if(task.maintain) {
                                    task.cacheBlockPositions = linkedPositions;
                                } else {
                                    for(BlockPos linkedPos : linkedPositions) {
                                        if(linkedPos.equals(targetPos)) {
                                            continue;
                                        }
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
                            continue;
                        }

                    }

                    // Player-targeted tasks are not cached in block form. This check comes after
                    // the block-target setup above.
                    if(task.player && isBlockForm) {
                        continue; // skip the entire if chain
                    }

                    // Block-forced compress tasks run only with the autocrafting core installed,
                    // and go to blockForcedCrafting instead of cachedTasks. All other tasks must
                    // pass isValidTask to be cached.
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
        // A null direction gives null. Enum values not listed here (for example PLAYER) also fall
        // to null.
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
     * Same as mapRelative except that FRONT and BACK are swapped. Provide-side lookups address the
     * face that looks back at the block.
     */
    public static Direction mapRelativeProvide(OmniResourceDirection dir, Direction beFacing) {
        if (dir == null) return null;

        return switch (dir) {
            case FRONT -> beFacing.getOpposite();
            case BACK -> beFacing;
            case LEFT -> beFacing.getCounterClockWise();
            case RIGHT -> beFacing.getClockWise();
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            default -> null;
        };
    }
    // Compute adjacent block position based on center and relative direction
    public static BlockPos computeAdjacentTarget(BlockPos center, OmniResourceDirection resDir, Direction beFacing) {
        Direction worldDir = mapRelative(resDir, beFacing);


        // For FRONT and BACK the mapped side is reversed, and mapRelative always maps them, so
        // worldDir cannot be null in the else branch. Any other value with no mapping makes this
        // return null.
        if(!(resDir == OmniResourceDirection.FRONT || resDir == OmniResourceDirection.BACK)) {
            if (worldDir == null) return null; // cannot map target
            return center.relative(worldDir);
        } else {
            return center.relative(worldDir.getOpposite());
        }
    }
}
