package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniCompositePositionedExternalStorage;
import com.brarenia.Utils.OmniEnergyImporterTransferStrategyFactory;
import com.brarenia.Utils.OmniExporterStrategy;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.OmniSelfNetwork;
import com.brarenia.Utils.OmniTaskFilter;
import com.brarenia.Utils.OmniUpgradeState;
import com.brarenia.Utils.UtilityType;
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
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorageProvider;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.importer.ImporterTransferStrategyFactory;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.ultramega.refinedtypes.importer.EnergyImporterTransferStrategyFactory;
import com.ultramega.refinedtypes.type.energy.EnergyResource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class OmniStorageProxy implements EnergyNetworkComponent, StorageNetworkComponent, PlatformSecurityNetworkComponent, AutocraftingNetworkComponent, PatternProvider,EnergyProvider, IItemHandler, SecurityNetworkComponent{
    public List<UtilityType> utilityTypes;
    public float stress;
    private boolean isDirty;
    public int energy;
    public int overclock;
    private int speed;
    private int stacked;
    public float craftCooldown;
    public OmniCommandData data;
    Map<ResourceKey, List<MergedPattern>> patterns;
    private final OmniCraftTaskManager taskManager;
    public int cd;
    public int stressCooldown;
    @Nullable
    public UUID player;
    public boolean furnaceDirty;
    public RateLimiter proxyUpdate;
    @Nullable
    public PlatformResourceKey cachedSmeltingTarget;
    public int color;
    public double toDrain;
    @Nullable
    public BlockPos taskCenterPosition;
    public UUID id;
    public OmniSelfNetwork network;
    public boolean permaClocked;
    public List<ExternalStorage> externalStorageProviders;
    public EnergyStorage energyStorage;
    public Level level;


    private ExporterTransferStrategy createExporterStrategy(ServerLevel level, Direction direction, BlockPos facingPos) {
        Direction opposite = direction.getOpposite();
        BlockPos blockPos = facingPos.relative(direction);

        List<ExporterTransferStrategyFactory> factories = RefinedStorageApi.INSTANCE.getExporterTransferStrategyRegistry().getAll();

        // Creative proxies build their strategies at energy level 4, and the field keeps that
        // value afterwards.
        if (utilityTypes.contains(UtilityType.CREATIVE)) {
            energy = 4;
        }

        // Collectors.toMap throws IllegalStateException if two factories report the same resource
        // type.
        Map<Class<? extends ResourceKey>, ExporterTransferStrategy> temp = factories.stream().collect(
            Collectors.toMap(
                ExporterTransferStrategyFactory::getResourceType,
                factory -> factory.create(level, blockPos, opposite, new OmniUpgradeState(stacked, energy), false)
            )
        );

        // This is put after the map is collected, so it replaces any registered exporter for
        // EnergyResource.
        temp.put(EnergyResource.class,new OmniEnergyExporterStrategyFactory().create(level, blockPos, opposite, new OmniUpgradeState(stacked, energy), false));

        return new OmniExporterStrategy(temp, id);
    }

    public int processPullPush(BrareNiaTask gridTask, int maxAmount) {
        BlockPos proxyPos = taskCenterPosition;
        int processed = 0;
        int remoteRange = getRemoteRange();

        BlockPos targetPos = gridTask.blockTarget.getPosition();
        int dx = Math.abs(proxyPos.getX() - targetPos.getX());
        int dy = Math.abs(proxyPos.getY() - targetPos.getY());
        int dz = Math.abs(proxyPos.getZ() - targetPos.getZ());
        // The target must lie inside the cube of half-width remoteRange around taskCenterPosition,
        // which must be set. Example: with range 8 around (0,64,0), (8,70,-8) passes and (9,64,0)
        // does not.
        if (dx > remoteRange || dy > remoteRange || dz > remoteRange) {
            return 0;
        }

        getEnergy();

        if (!gridTask.importers.isEmpty()) {
            boolean keepGoing;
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
                if (processed >= maxAmount) {
                    return processed;
                }
                keepGoing = false;
                for (var entry : gridTask.exporters.entrySet()) {
                    BlockPos sourcePos = entry.getKey();
                    ExporterTransferStrategy exporter = entry.getValue();
                    // The resource is looked up again for each exporter, because an earlier export
                    // in the same pass can change what the task can get.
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

    public void VisibleEffect(Level level, BlockPos pos, boolean result) {
        if (level instanceof ServerLevel serverLevel) {
            // Every player in the level gets the packet. The color is cast to a byte, so only its
            // low 8 bits are sent.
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
    private ImporterTransferStrategy createImporterStrategy(ServerLevel level, Direction direction, BlockPos facingPos) {
        Direction opposite = direction.getOpposite();
        BlockPos blockPos = facingPos.relative(direction);

        List<ImporterTransferStrategyFactory> factories = new ArrayList<>(
            RefinedStorageApi.INSTANCE.getImporterTransferStrategyRegistry().getAll()
        );

        // The registry list is copied first, so the registered energy importer is dropped only for
        // this proxy. The replacement runs last in the composite.
        factories.removeIf(factory -> factory instanceof EnergyImporterTransferStrategyFactory);
        factories.add(new OmniEnergyImporterTransferStrategyFactory());

        return new CompositeImporterTransferStrategy(
            factories.stream()
                .map(factory -> factory.create(level, blockPos, opposite, new OmniUpgradeState(stacked, energy)))
                .toList()
        );
    }

    public boolean verifyEnergy(){

        // With ENERGY_BREAKER the stored energy must be above the stress limit, not just above
        // zero.
        if(utilityTypes.contains(UtilityType.ENERGY_BREAKER) && energyStorage.getStored() <= getMaxStress()){
            return false;
        }

        if(energyStorage.getStored() <= 0){
            return false;
        }
        return true;
    }

    /**
     * getEnergy() must stay below 5. At 5 the long division throws ArithmeticException, and above
     * 5 the result turns negative. Example: capacity 10000 at level 1 gives 2500.
     */
    public long getMaxStress(){
        return this.energyStorage.getCapacity()/(5-getEnergy());
    }
    public void drainEnergyFromToDrain(EnergyStorage eStorage) {
        if (toDrain < 1) return;
        // Only whole units are extracted. The fraction, and any part the storage could not give,
        // stays in toDrain for the next call. Example: 3.7 extracts at most 3 and leaves at least
        // 0.7.
        int amt = (int) toDrain;
        if (amt < 1) return;
        int extracted = Math.toIntExact(eStorage.extract(amt, Action.EXECUTE));
        toDrain -= extracted;
    }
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
            // Example: maxStress 2500 with getEnergy() at 1 gives a base decay of 2 + 1*2 = 4; at
            // 40% stress the multiplier is 1 + 20*0.05 = 2.0, so decay becomes 8. A maxStress
            // under 1000 gives a decay of 0, so stress never drops and the cooldown stays at 5.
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
            // Small decays wait longer before the next one. A decay of 4 waits 1 call, and a decay
            // of 5 or more waits none.
            stressCooldown = Math.max(0, Math.toIntExact(5 - decay));
            int power = Math.toIntExact(decay);
            if(overclock > 0){power *=2;}
            // Each decayed unit of stress becomes energy to drain. Overclock doubles it and
            // getEnergy() lowers it by 10% per level, so 8 overclocked at level 1 adds 16 * 0.9 =
            // 14.4.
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
    public void attemptAbsorb(){
        if (!utilityTypes.contains(UtilityType.SPONGE)) {
            return;
        }
        // Absorbing happens once every 21 calls: one call absorbs and the next 20 count down.
        if(cd > 0){
            cd --;
            return;
        }
        cd = 20;
        absorbFluidsAround(taskCenterPosition);
    }
    public boolean attemptProcess() {

        // Change detection runs on every call, even when energy or the cooldown stops processing.
        externalStorageProviders.forEach(ExternalStorage::detectChanges);
        // The rate limiter caps how often proxy storages learn the current position.
        // PROXY_ACCESSOR proxies keep their own positions.
        if (proxyUpdate.tryAcquire() && taskCenterPosition != null&& !utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
            for (Storage storage : getOrCreateStorage().storage.getSources()) {
                if (storage instanceof OmniProxxyStorage proxxyStorage) {
                    proxxyStorage.thisPosition = taskCenterPosition;
                }
            }
        }
        // With permaClocked set, overclock restarts at 100 each time it runs out, so it stays off
        // for only one call in every 101.
        if(overclock > 0) overclock--;
        else if(permaClocked) overclock = 100;
        if (utilityTypes.contains(UtilityType.CREATIVE)) {
            stress = 0f;
            return true;
        }
        if(!verifyEnergy()) return false;
        // The method returns true once the cooldown reaches zero, then counts down one per call.
        // Example: speed 2 gives 6, or 4 while overclocked, so with 6 it returns true once every 7
        // calls.
        if (craftCooldown <= 0f) {
            craftCooldown = 10 - (speed * 2);
            if(overclock > 0)craftCooldown -=2f;
            if (utilityTypes.contains(UtilityType.ENERGY_BREAKER)) {
                double stressRatio = (double) stress / getMaxStress();
                // Only stress between 20% and 100% slows crafting. Example: a ratio of 0.6 gives
                // over 40 and a slowdown of 3.0, so 6 becomes 18.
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
    public boolean placeBlockTask(Player player, BrareNiaTask brareNiaTask) {
        ResourceKey resource = getOrCreateStorage().getResourceForTask(brareNiaTask);
        if (resource == null) {return false;}
        if(utilityTypes.contains(UtilityType.CONSTRUCTOR)) {
            return placeBlockFromStorage(player,resource, brareNiaTask.direction, brareNiaTask);
        }
        return false;
    }
    public boolean placeBlockFromStorage(Player player, ResourceKey resource, OmniResourceDirection direction, BrareNiaTask brareNiaTask) {
        if (player == null || direction == null) return false;
        Level level = player.level();
        if (level.isClientSide) return false;
        if (!(resource instanceof ItemResource itemResource) || !(itemResource.item() instanceof BlockItem blockItem)) return false;

        boolean prone = player.getPose() == Pose.CROUCHING || player.getPose() == Pose.SHOOTING || player.getPose() == Pose.SLIDING || player.getPose() == Pose.SITTING ;
        BlockPos base = player.blockPosition();
        // Standing players get blocks at head height and crouching-type poses at foot height.
        // Example: feet at y 64 and FRONT gives y 65, while UP gives y 66.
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
        BlockPos targetPos = base.relative(worldDir).above(yOffset);
        if (!InteractionUtils.canInteractWithBlock(player, level, targetPos, Direction.DOWN)) {
            // Only a failed interaction check puts the task on its long cooldown. Other failures
            // let it retry on the next run.
            brareNiaTask.cooldown = 60;
            return false;
        }

        BlockState old = level.getBlockState(targetPos);
        BlockState placeState = blockItem.getBlock().defaultBlockState();
        boolean canReplace = old.canBeReplaced() || old.isAir() || level.isEmptyBlock(targetPos);

        if (!canReplace) {return false;}
        // One item is taken before placing. If setBlock fails it is inserted back so storage does
        // not lose it.
        long extracted = getOrCreateStorage().extract(resource, 1, Action.EXECUTE, Actor.EMPTY);
        if (extracted <= 0) {return false;}
        // Flag 3 updates neighbours and sends the change to clients.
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

    public void setDirty(boolean dirty) {
        // furnaceDirty is raised on every call, even when dirty is false.
        furnaceDirty = true;
        isDirty = dirty;
    }
    public OmniCommandData getCachedData(){
        // The normalized data is stored back, so later reads of the field see the same object.
        return data = OmniCommandDataNormalizer.normalizeOrNew(data);
    }

    public void setUpdatedData(OmniCommandData data) {
        this.data = OmniCommandDataNormalizer.normalizeOrNew(data);
    }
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
    public int transferSmelt(BrareNiaTask task) {
        PlatformResourceKey resource = getOrCreateStorage().getSmeltableResourceForTask(task, level);

        // This only records the smelting target. The call always returns 0 and waits 20 ticks
        // before running again.
        if (resource != cachedSmeltingTarget) {
            cachedSmeltingTarget = resource;
        }

        task.cooldown = 20;
        return 0;
    }
    private int runRequest(BrareNiaTask task) {
        if (task.resource.isEmpty()) return 0;
        OmniRootStorage storage = getOrCreateStorage();
        if (storage == null) return 0;
        PlatformResourceKey key = task.resource.get();

        if (!(key instanceof ItemResource)) {
            return 0;
        }

        // A maintainAmount of -1 means the request has no stock threshold.
        if (task.maintainAmount != -1) {
            if (getOrCreateStorage().get(key) >= task.maintainAmount) {
                task.cooldown = 20;
                return 0;
            }
        }

        ItemStack requestedStack = ((ItemResource) key).toItemStack();

        // A key already being crafted is not queued a second time.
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
            // The first valid pattern wins if its output matches the item and components and every
            // input stack is in storage. Each input stack is checked on its own, so repeats across
            // slots are not added up.
            if (!ItemStack.isSameItemSameComponents(p.getPrimaryOutput(), requestedStack)) continue;

            boolean canCraft = true;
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

        // Processing patterns whose first input is a furnace smelt item are left to smelting and
        // are not queued here.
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
        // Each successful call queues one craft of amount 1 and reports 1 processed.
        taskManager.addTask(new OmniCraftTask(key, 1, 1, false));
        return 1;
    }


}
