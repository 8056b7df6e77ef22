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

public class OmniItemProxxy implements IItemHandler, StorageNetworkComponent, AutocraftingNetworkComponent,
        PatternProvider, EnergyProvider, PlatformSecurityNetworkComponent, EnergyNetworkComponent, SecurityNetworkComponent {

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniItemProxxy.class);

    private int processQuantity = 1;
    private boolean isDirty = false;
    @Nullable
    public BlockPos taskCenterPosition;
    @Nullable
    public Direction beDirection;
    @Nullable
    public BlockPos blockPos;
    @Nullable
    public Component name = null;

    private List<UUID> uuids = new ArrayList<>();
    private List<UUID> linkedOmniGrids = new ArrayList<>();

    public boolean isBlockForm = false;

    private float craftCooldown = 0f;

    private int range = 0;

    public int taskIndex = 0;
    public int taskTimer = 0;
    public boolean furnaceDirty = false;
    public String smelting = "";
    public int healCD = 0;
    public int overclock = 0;
    public long[] trackValues = new long[4];
    public int updateTrackerCD = 0;
    public List<UtilityType> utilityTypes = new ArrayList<>();
    public boolean dirtyResourceSlots = false;
    public float accumulatedXp = 0.0F;
    public boolean dirtyUI = false;
    public double smeltingProgress = 0.0;
    public int fuel = 0;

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

    public int getRemoteRange() {
        int r = range;
        if (utilityTypes.contains(UtilityType.REMOTE_BOOSTER)) {
            r += 2;
        }
        // The range is in upgrade units, widened by 2 with the booster and scaled by 6. For
        // example, range 3 with the booster gives (3 + 2) * 6 = 30 blocks per axis.
        return r * 6;
    }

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

    public int energy = 0;

    public int getStacks(){
        return stacked;
    }

    private int stacked = 0;

    public void setProcessQuantity(int processQuantity) {
        this.processQuantity = processQuantity;
    }

    public ArrayList<BrareNiaTask> getCachedTasks() {
        return cachedTasks;
    }

    private int emptyTicks = 0;
    public ArrayList<BrareNiaTask> cachedTasks = new ArrayList<>();
    public ArrayList<BrareNiaTask> blockForcedCrafting = new ArrayList<>();
    private OmniCommandData commandData;

    Map<ResourceKey, List<MergedPattern>> patterns = new HashMap<>();

    Map<ResourceKey, List<Pattern>> patternsByResource = new HashMap<>();

    private BrareNiaStorage omniStorage;

    public boolean equipped = false;

    public UUID uuid;
    public boolean dirtyStats = false;

    @Nullable
    public UUID player;

    public OmniUtilityInventory getInventory() {
        return inventory;
    }

    public int selectedIndex = 0;

    private final OmniCraftTaskManager taskManager;

    /**
     * At 0.5 permits per second, this allows one update every two seconds.
     */
    public RateLimiter proxyUpdate = RateLimiter.create(0.5);

    public OmniCraftTaskManager getTaskManager() {
        return taskManager;
    }

    public void tick(){
        taskManager.tickTasks();
    }

    public void setInventory(OmniUtilityInventory inventory) {
        this.inventory = inventory;
    }

    private OmniUtilityInventory inventory;

    public List<ExternalStorage> externalStorageProviders = new ArrayList<>();

    public OmniSelfNetwork network;
    public int cachedStorageCount = 0;

    public final net.minecraft.resources.ResourceKey<Level> levelKey;

    public EnergyStorage energyStorage;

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
        // Only the first 8 inventory slots are read as disks. A proxy disk that refers to this
        // grid's own uuid is not added, so a grid never links to itself.
        for (int i = 0; i < 8; i++) {

            ItemStack disk = inv.getItem(i);
            if(disk.has(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference())){
                if(disk.getItem() instanceof StorageContainerItem){
                    uuids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
                if(disk.getItem() instanceof OmniProxyDisk && !Objects.equals(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()), uuid)){
                    linkedOmniGrids.add(disk.get(com.refinedmods.refinedstorage.common.content.DataComponents.INSTANCE.getStorageReference()));
                }
            }
        }
        this.level = level;

        // Upgrade indices: 0 is speed, 1 is stack, 2 is range, 3 is energy.
        stacked = data.getUpgrades()[1];
        speed = data.getUpgrades()[0];
        range = data.getUpgrades()[2];
        energy = data.getUpgrades()[3];
        if(stacked >0) {
            // Stack size grows fourfold per level: stacked 1 gives 64, 2 gives 256, 3 gives 1024.
            // At 0 it stays at 1.
            processQuantity = 64 * (int) Math.pow(4, (stacked - 1));
        }
        // A proxy counts as block form exactly when a facing direction was given.
        if (beDirection == null){
            isBlockForm = false;
        } else {
            isBlockForm = true;
        }
        // The whitelists and blacklists are cleared before the loop below refills them. Without
        // this, rebuilding the proxy would add the same tasks to a side again. This needs level
        // and blockPos, so it must stay after level is assigned.
        if(isBlockForm){
            resetResourceHandlers();
        }
        this.setUpdatedData(data);

        smeltingProgress = data.getBurnTime();

        Platform.getConfig().getBrareNia();
        patterns = resolveUtilitySlots(this.level);

        // There are 16 command slots; disabled ones never become tasks.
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

                    // If the facing side has no handler, the task is dropped completely and never
                    // reaches cachedTasks.
                    if (!entity.resourceHandler.containsKey(accessSide.getOpposite())) {
                        continue;
                    }
                    if (task.provide) {
                        ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).exportWhiteList.add(task);
                    } else if (task.blacklist) {
                        ((BrareNiaResourceHandler) entity.resourceHandler.get(accessSide.getOpposite())).insertionBlacklist.add(task);
                    }
                } else if (center != null && resDir != null && resDir != OmniResourceDirection.PLAYER) {
                    // A directional task without an explicit target gets a chest target beside the
                    // block. Setting isBlockTarget lets the branch below build its strategies in
                    // the same pass. Clearing linkContainer keeps it from expanding into linked
                    // containers.
                    BlockPos adjacent = computeAdjacentTarget(center, resDir, beDirection.getOpposite());
                    task.blockTarget = new OmniBlockTarget(net.minecraft.world.item.Items.CHEST, adjacent, accessSide);
                    task.linkContainer = false;
                    task.isBlockTarget = true;
                }
            }
            if (task.isBlockTarget) {
                if (task.blockTarget == null) {
                    task.blockTarget = data.getBlockTarget(task.blockTargetIndex);
                }
                // A block task whose target cannot be resolved from the command data is dropped.
                if (task.blockTarget == null) continue;
                OmniBlockTarget target = task.blockTarget;
                // The target is offset along its direction, and
                // createExporterStrategy/createImporterStrategy step back by the opposite side. So
                // each strategy's source is target.getPosition() itself, entered from
                // target.getDirection().
                BlockPos targetPos = target.getPosition().relative(target.getDirection());
                Direction accessSide = target.getDirection().getOpposite();

                if (task.push) {
                    ExporterTransferStrategy ex = createExporterStrategy((ServerLevel) this.level, accessSide, targetPos);
                    // Strategies are keyed by container position, so a later put for the same
                    // position replaces the earlier one.
                    task.exporters.put(target.getPosition(), ex);
                }
                if (task.external) {
                    // The remote range is fixed when this is built, while the supplier follows
                    // taskCenterPosition as it moves.
                    externalStorageProviders.add(new ExternalStorage(createExternalStorageStrategy((ServerLevel) this.level, target.getDirection(), target.getPosition(), this::getCurrentPosition, getRemoteRange(), task), new BrareNiaExternalStorage.SpyingExternalStorageListener()));
                }

                if (task.pull) {
                    ImporterTransferStrategy im = createImporterStrategy((ServerLevel) this.level, accessSide, targetPos);
                    task.importers.put(target.getPosition(), im);
                }

                if (task.linkContainer) {
                    List<BlockPos> linkedPositions = TransferUtils.discoverLinkedPositions((ServerLevel) this.level, target);
                    // Maintain tasks only cache the linked positions. Push and pull strategies are
                    // built per position only for the other modes.
                    if (task.maintain) {
                        task.cacheBlockPositions = linkedPositions;
                    } else {
                        for (BlockPos linkedPos : linkedPositions) {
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
            // Block-forced compress tasks go to their own list only with the autocrafting core.
            // Otherwise they are validated like any other task.
            if(task.compress && task.basicCrafting == BasicCrafting.BLOCK_FORCED && data.isCoreInstalled(CoreTypes.AUTOCRAFTING)){
                blockForcedCrafting.add(task);
            }else if(data.isValidTask(task)){
                cachedTasks.add(task);
            }
        }

        // The storage is created eagerly so that it exists before the first task runs.
        getOrCreateStorage();
    }

    public int activeTasks = 0;

    @Nullable
    public AbstractBrareNiaBlockEntity getBlockEntity() {
        // This is always null in item form or before a position is known.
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
     * The side mappings match mapRelativeProvide; only FRONT and BACK are swapped between the two.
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
     * FRONT and BACK step against the mapped direction. Unmapped directions return null.
     */
    public static BlockPos computeAdjacentTarget(BlockPos center, OmniResourceDirection resDir, Direction beFacing) {
        Direction worldDir = mapRelative(resDir, beFacing);
        if (resDir == OmniResourceDirection.FRONT || resDir == OmniResourceDirection.BACK) {
            return center.relative(worldDir.getOpposite());
        }
        return worldDir == null ? null : center.relative(worldDir);
    }

    private ExporterTransferStrategy createExporterStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos) {
        Direction incomingDirection = direction.getOpposite();
        BlockPos sourcePosition = blockPos.relative(direction);
        List<ExporterTransferStrategyFactory> factories = RefinedStorageApi.INSTANCE.getExporterTransferStrategyRegistry().getAll();
        if(utilityTypes.contains(UtilityType.CREATIVE)){
            // This writes the shared energy field, not a local. Once a creative exporter is built,
            // getEnergy, getMaxStress and later importer strategies all see 4.
            energy = 4;
        }

        Map<Class<? extends ResourceKey>, ExporterTransferStrategy> strategies = factories.stream()
                .collect(Collectors.toMap(ExporterTransferStrategyFactory::getResourceType, factory -> factory.create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked, energy), false)));
        // This is put after the registry strategies, so it overrides any energy exporter the
        // registry supplied.
        strategies.put(EnergyResource.class, new OmniEnergyExporterStrategyFactory().create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked, energy), false));
        return new OmniExporterStrategy(strategies, uuid);
    }

    public int processPullPush(BrareNiaTask task, int needed) {
        BlockPos position = taskCenterPosition;
        int successes = 0;

        int range = getRemoteRange();

        BlockPos targetPos = task.blockTarget.getPosition();
        int dx = Math.abs(position.getX() - targetPos.getX());
        int dy = Math.abs(position.getY() - targetPos.getY());
        int dz = Math.abs(position.getZ() - targetPos.getZ());

        // This is a per-axis cube around taskCenterPosition. A target outside it returns 0 with no
        // transfer attempted. blockTarget must be set.
        if (dx > range || dy > range || dz > range) return 0;

        getEnergy();

        if (!task.importers.isEmpty()) {
            // Full passes repeat until needed is reached or a pass moves nothing. Every entry in a
            // pass counts, so the result can exceed needed: needed 1 with three successful
            // importers returns 3.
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
        // The exporters share the same success counter, so they only run for whatever the
        // importers left unmet.
        if (!task.exporters.isEmpty()) {
            while (successes < needed) {
                boolean succeededThisCycle = false;

                for (Map.Entry<BlockPos, ExporterTransferStrategy> entry : task.exporters.entrySet()) {
                    BlockPos pos = entry.getKey();
                    ExporterTransferStrategy exporter = entry.getValue();

                    // The resource is looked up again for each exporter. An empty result shows a
                    // failed effect and skips that position.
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
     * The packet goes to every player in the level, whatever their distance.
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

    public BlockPos getCurrentPosition() {
        return taskCenterPosition;
    }

    private ExternalStorageProvider createExternalStorageStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos, Supplier<BlockPos> runPosition, int range, BrareNiaTask task) {
        return new OmniCompositePositionedExternalStorage(RefinedStorageApi.INSTANCE.getExternalStorageProviderFactories().stream()
                .map(factory -> factory.create(serverLevel, blockPos, direction)).toList(), blockPos, runPosition, range, task);
    }

    private ImporterTransferStrategy createImporterStrategy(ServerLevel serverLevel, Direction direction, BlockPos blockPos) {
        Direction incomingDirection = direction.getOpposite();
        BlockPos sourcePosition = blockPos.relative(direction);
        List<ImporterTransferStrategyFactory> factories = new ArrayList<>(RefinedStorageApi.INSTANCE.getImporterTransferStrategyRegistry().getAll());
        // Any registry energy importer is swapped for the Omni one, so energy is imported by
        // exactly one strategy.
        factories.removeIf(factory -> factory instanceof EnergyImporterTransferStrategyFactory);
        factories.add(new OmniEnergyImporterTransferStrategyFactory());
        return new CompositeImporterTransferStrategy(factories.stream()
                .map(factory -> factory.create(serverLevel, sourcePosition, incomingDirection, new OmniUpgradeState(stacked, energy))).toList());
    }

    public boolean verifyEnergy() {
        // With the breaker installed, work stops while stored energy is at or below getMaxStress,
        // not only at zero.
        if (utilityTypes.contains(UtilityType.ENERGY_BREAKER) && energyStorage.getStored() <= getMaxStress()) {
            return false;
        }
        // Nothing runs on an empty or negative store.
        if (energyStorage.getStored() <= 0L) {
            return false;
        }
        return true;
    }

    public long getMaxStress() {
        // Assumes an energy upgrade below 5. Capacity 10000 gives 2000 at energy 0 and 10000 at
        // energy 4; energy 5 would divide by zero.
        return energyStorage.getCapacity() / (5 - getEnergy());
    }

    // extracts the whole part of the pending drain amount
    public void drainEnergyFromToDrain(EnergyStorage eStorage) {
        if (toDrain < 1.0) {
            return;
        }
        int amt = (int) toDrain;
        if (amt >= 1) {
            int extracted = Math.toIntExact(eStorage.extract(amt, Action.EXECUTE));
            // Only the amount actually extracted is subtracted. A fraction, or any shortfall from
            // the storage, stays pending: toDrain 2.75 with both units taken leaves 0.75.
            toDrain -= (double) extracted;
        }
    }

    public int stressCooldown = 5;
    public double toDrain = 0.0;

    public Level level;

}
