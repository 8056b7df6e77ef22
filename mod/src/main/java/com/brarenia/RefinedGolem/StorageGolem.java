/*
 * A pathfinding mob carries resources between golem port blocks and target blocks, driven by chip
 * items held in a nine-slot container. Its work goal runs one step per tick of a WorkState
 * machine. IDLE picks a source and a runnable chip and spends one run, GO_TO_SOURCE walks there,
 * and COLLECTING fills the nine-slot cargo, slowly from the port for INSERT chips or from the
 * destination for EXTRACT chips. GO_TO_TARGET walks to the destination, DELIVERING exports through
 * GolemStorage, and RETURNING puts leftovers back into the source port. Per-slot limits come from
 * the tier's stack value, and upgrades change transfer delay, reach and batch size. State
 * round-trips through one compound tag, used for both entity saves and the held-golem item, while
 * synced entity data drives client animation choices.
 */
package com.brarenia.RefinedGolem;

import com.brarenia.StorageProxy.ChipAIType;
import com.brarenia.Utils.ModEntityDataSerializers;
import com.brarenia.Utils.RefinedTypesUtil;
import com.brarenia.neoforge.DataComponents;
import com.brarenia.neoforge.InteractionUtils;
import com.brarenia.neoforge.Items;
import com.brarenia.neoforge.OmniBlockTarget;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerData;
import com.refinedmods.refinedstorage.common.support.resource.ResourceContainerImpl;
import com.refinedmods.refinedstorage.common.upgrade.UpgradeContainer;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;
import com.ultramega.refinedtypes.type.energy.EnergyResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.ToLongFunction;

import javax.annotation.Nullable;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Entity state is shared between this class and its two inner goals. The goals read and write
 * workState, sourcePos, destPos, cargo and activeChipIndex directly, so every run transition is a
 * plain field write.
 */
public class StorageGolem extends PathfinderMob implements UpgradeDestination {

    /**
     * Counted for speed, range and stack upgrades and for the protection module; saved under "uc".
     */
    public final UpgradeContainer upgradeContainer;
    /**
     * Nine chip slots. Chip lookups scan from activeChipIndex and wrap around modulo the size.
     * Saved under "ai".
     */
    public final SimpleContainer aiContainer;
    private static final String TAG_CARGO = "Cargo";
    /**
     * Cargo slot count. Chip list entry i maps to cargo slot i when collecting, so entries past
     * the ninth are never collected.
     */
    public static final int MAX_CARGO = 9;
    /**
     * Each slot's maximum amount comes from getLimit, so capacity depends on tier and resource
     * type.
     */
    public ResourceContainerImpl cargo;
    /**
     * Built with this golem in the constructor; the work goal uses it for getAll, insert, extract
     * and doExport.
     */
    private GolemStorage storage;

    @Nullable
    private BlockPos sourcePos;

    /**
     * Synced to clients. syncCarried sets it to the first non-empty cargo slot's resource, and the
     * client tick uses its presence to choose the carrying idle animation.
     */
    public static final EntityDataAccessor<Optional<PlatformResourceKey>> CARRIED_RESOURCE =
            SynchedEntityData.defineId(StorageGolem.class, ModEntityDataSerializers.RESOURCE_OPT.get());

    @Nullable
    private BlockPos homePos;

    @Nullable
    private BlockPos destPos;

    /**
     * Server-side copy of the synced TIER value; setTier writes both, plus golemTier.
     */
    public int tier = 1;
    /**
     * Set from golemTier.stack() by applyTierStats; getPerSlotLimit reads golemTier directly
     * instead.
     */
    public int stackSize = 16;
    /**
     * Used by findNearbySource. Because of the post-decrement, after a scan sets it to 40, the
     * next 40 calls return null and the 41st scans again.
     */
    private int scanCooldown = 0;
    /**
     * Consecutive ticks in GO_TO_TARGET with navigation reporting stuck; zeroed on any tick that
     * is not stuck.
     */
    private int stuckTicks = 0;
    private int insertFailTicks = 0;

    // tags
    private static final String TAG_CONTENTS = "tc";
    private static final String TAG_UPGRADES = "tu";

    // Saving Data
    public void saveToCompound(CompoundTag tag){
        tag.putString("id", EntityType.getKey(this.getType()).toString());
        tag.put("ai", ContainerUtil.write(this.aiContainer, level().registryAccess()));
        tag.put("uc", ContainerUtil.write(this.upgradeContainer, level().registryAccess()));

        // Stored as an ordinal, and loadFromCompound indexes WorkState.values() with it, so
        // reordering the enum constants changes what saved data means.
        tag.putInt("WorkState", workState.ordinal());
        tag.putInt("tier", tier);
        if (sourcePos != null) {
            tag.putLong("Source", sourcePos.asLong());
        }
        if (destPos != null) {
            tag.putLong("Dest", destPos.asLong());
        }

        // Key matches TAG_CARGO, which loadFromCompound reads.
        tag.put("Cargo", cargo.toTag(level().registryAccess()));
        tag.putInt("ActiveChip", activeChipIndex);

        if (homePos != null) {
            tag.putLong("Home", this.homePos.asLong());
        }

        // Health is stored truncated to a whole number. For example, 12.7 is saved as 12. A living
        // golem below 1 is saved as 1.
        tag.putInt("health", getHealth() > 0 ? Math.max(1, (int) getHealth()) : 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);

        builder.define(
                CARRIED_RESOURCE,
                Optional.empty()
        );

        builder.define(
                INTERACTING,
                false
        );

        builder.define(TIER, 1);

        builder.define(IS_CARRYING, false);

        builder.define(ACTIVE_CHIP, -1);

    }

    /**
     * A null slot counts as free space, and an occupied slot counts as full only at its
     * per-resource limit. Example: eight slots at limit and one slot holding 12 of a limit of 16
     * gives false.
     */
    public boolean isCargoFull() {
        for (int i = 0; i < cargo.size(); i++) {
            var ra = cargo.get(i);
            if (ra == null) return false; // empty slot exists
            if (ra.amount() < getLimit(ra.resource())) return false;
        }
        return true;
    }

    /**
     * True only when every slot is null; contents are not compared with limits.
     */
    public boolean isCargoEmpty() {
        for (int i = 0; i < cargo.size(); i++) {
            if (cargo.get(i) != null) return false;
        }
        return true;
    }

    /**
     * The work and stroll goals set no control flags, so the selector can run them together. The
     * stroll goal keeps out of the way itself by requiring IDLE and empty cargo.
     */
    protected void registerGoals() {
        // 0 = highest priority  positive priorities lower are higher

        // swimming in liquids
        this.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));

        // Main work logic
        this.goalSelector.addGoal(1, new StorageGolemWorkGoal(this));

        // return home nearby
        this.goalSelector.addGoal(7, new StrollNearHomeGoal(this, 0.8, 16));

        // player interaction
        this.goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
    }

    // Logic
    private int activeChipIndex = 0;

    @Nullable
    public GolemAIData getAI() {
        int size = aiContainer.getContainerSize();
        if (size == 0) return null;

        for (int offset = 0; offset < size; offset++) {
            int i = (activeChipIndex + offset) % size;
            ItemStack s = aiContainer.getItem(i);

            if (s.getItem() instanceof GolemChipItem chip) {
                activeChipIndex = i;
                GolemAIData chipData = GolemChipItem.getAIData(s);
                if (chipData != null) {
                    return restrictData(chipData); // We're stamping restricted data. not actual data stored in chip
                }
            }
        }

        return null;
    }

    /**
     * Called when chip run actually happens
     */
    public boolean consumeChipRun(int index) {
        ItemStack stack = aiContainer.getItem(index);

        if (!(stack.getItem() instanceof GolemChipItem)) return false;

        if (!stack.has(DataComponents.INSTANCE.getOmniMode())) return false;

        int runs = stack.get(DataComponents.INSTANCE.getOmniMode());
        if (runs <= 0) return false;

        runs--;
        if (runs <= 0) runs = 0;

        stack.set(DataComponents.INSTANCE.getOmniMode(), runs);
        aiContainer.setChanged();

        return true;
    }

    /**
     * Builds a new GolemAIData with the same destination and type, capping each amount at the
     * per-slot limit for its key. Example: with a limit of 16, an entry of 40 becomes 16 and an
     * entry of 10 stays 10. Order is kept, so index i still maps to cargo slot i, and the chip
     * stack itself is not modified.
     */
    public GolemAIData restrictData(GolemAIData chipData) {
        List<ResourceAmount> resourceAmountList = new ArrayList<>();

        for (ResourceAmount resourceAmount : chipData.resourceList()) {
            if(resourceAmount.amount() > getPerSlotLimit(resourceAmount.resource())) {
                var copy = new ResourceAmount(resourceAmount.resource(), getPerSlotLimit(resourceAmount.resource()));
                resourceAmountList.add(copy);
            } else {
                resourceAmountList.add(resourceAmount);
            }
        }

        var copy = new GolemAIData(chipData.destination(), resourceAmountList, chipData.type());
        return copy;
    }

    public static final EntityDataAccessor<Boolean> INTERACTING =
            SynchedEntityData.defineId(
                    StorageGolem.class,
                    EntityDataSerializers.BOOLEAN
            );

    public static final EntityDataAccessor<Integer> TIER =
            SynchedEntityData.defineId(StorageGolem.class,
                    EntityDataSerializers.INT);

    /**
     * Keeps the synced TIER value, the tier field and golemTier in step, applies the tier's
     * attributes and then fills health to the new maximum. loadFromCompound restores saved health
     * afterwards, which is why it reads health last.
     */
    public void setTier(int tier) {
        entityData.set(TIER, tier);
        this.tier = tier;
        this.golemTier = GolemTierData.TIERS.get(tier);
        applyTierStats();

        this.setHealth(this.getMaxHealth());
    }

    /**
     * On the server it is set by setTier. On the client, getPerSlotLimit refreshes it from the
     * synced TIER before each use.
     */
    public GolemTierData.GolemTier golemTier;

    /**
     * Overwrites base health, speed, armor and toughness with the tier's values, and does nothing
     * while golemTier is null. Current health is clamped when the new maximum is lower, and
     * stackSize is updated.
     */
    private void applyTierStats() {
        if (golemTier == null) return;

        AttributeInstance maxHp = this.getAttribute(Attributes.MAX_HEALTH);
        if (maxHp != null) maxHp.setBaseValue(golemTier.health());

        AttributeInstance speed = this.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.setBaseValue(golemTier.speed());

        AttributeInstance armor = this.getAttribute(Attributes.ARMOR);
        if (armor != null) armor.setBaseValue(golemTier.armor());

        AttributeInstance tough = this.getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (tough != null) tough.setBaseValue(golemTier.armorToughness());

        // clamp current health
        if (this.getHealth() > this.getMaxHealth()) {
            this.setHealth(this.getMaxHealth());
        }

        stackSize = golemTier.stack();
    }


    /**
     * setTier runs first, using the entityData that the super constructor has already defined; it
     * touches no container. cargo is built before GolemStorage, which receives this golem. Every
     * new golem starts at tier 1 until setTier or loaded data changes it.
     */
    public StorageGolem(EntityType<StorageGolem> pos, Level level) {
        super(pos, level);

        this.tier = 1;
        this.setTier(tier);

        this.cargo = createExportedResourcesContainer();
        this.upgradeContainer = new UpgradeContainer(
                Items.INSTANCE.getHeldGolemCopper()

        );
        this.aiContainer = new SimpleContainer(9);
        this.storage = new GolemStorage(this);
    }

    // GUI data
    public ResourceContainerImpl createExportedResourcesContainer() {
        ToLongFunction<ResourceKey> maxAmountProvider = this::getLimit;
        return new ResourceContainerImpl(
                MAX_CARGO,
                maxAmountProvider,
                RefinedStorageApi.INSTANCE.getItemResourceFactory(),
                RefinedStorageApi.INSTANCE.getAlternativeResourceFactories()
        );
    }

    public long getLimit(ResourceKey key){
        return getPerSlotLimit(key);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();

        if (!level().isClientSide) {
            applyTierStats();
        }
    }

    /**
     * Defaults registered for the entity type. Tier stats later override health, speed and armor;
     * follow range is set only here.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.ARMOR, 4.0);
    }

    /**
     * Ordinals are saved, so the declaration order is part of the save format.
     */
    public enum WorkState {
        IDLE,
        GO_TO_SOURCE,
        COLLECTING,
        GO_TO_TARGET,
        DELIVERING,
        RETURNING
    }

    /**
     * Read by the work goal's switch, by idle healing in tick, by StrollNearHomeGoal and by
     * syncCarried for IS_CARRYING.
     */
    private WorkState workState = WorkState.IDLE;

    /**
     * Returns null, so callers asking this mob for a target get none.
     */
    public LivingEntity getTarget() {
        return null;
    }

    /**
     * Non-static inner goal holding per-run state: cooldowns and sourceValidated. It reaches the
     * outer instance's storage, aiContainer and activeChipIndex directly as well as through golem.
     * Both refer to the same golem passed in registerGoals.
     */
    public class StorageGolemWorkGoal extends Goal {

        private final StorageGolem golem;
        private final Level level;

        public StorageGolemWorkGoal(StorageGolem golem) {
            this.golem = golem;
            // The level is captured once at construction.
            this.level = golem.level();
        }

        @Override
        public boolean canUse() {
            // Usable for as long as the golem is not removed, so the state machine advances every
            // tick.
            return !golem.isRemoved();
        }

        @Override
        public void tick() {
            if(interactState.isStarted()){
            }

            switch (golem.workState) {
                case IDLE -> startWorkFromIdle();
                case GO_TO_SOURCE -> moveToSource();
                case COLLECTING -> collect();
                case GO_TO_TARGET -> moveToDest();
                case DELIVERING -> deliver();
                case RETURNING -> returnHome();
            }
        }

        /**
         * Walks back to sourcePos, not homePos, and reissues the path every tick. Reach is
         * compared with a squared distance, so a reach of 3 means within about 1.73 blocks of the
         * block centre. On arrival, each stored resource goes into the port, and only the amount
         * the port accepted is removed from storage. Anything refused stays in cargo, and the run
         * resets either way.
         */
        private void returnHome() {
            if (golem.sourcePos == null) {
                reset();
                return;
            }

            BlockPos home = golem.sourcePos;
            golem.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 1.1);

            if (golem.distanceToSqr(Vec3.atCenterOf(home)) < getReachRange()) {
                BlockEntity be = level.getBlockEntity(home);

                if (be instanceof GolemPortBlockEntity port) {
                    // move all inventory back
                    for (ResourceAmount ra : storage.getAll()) {
                        var key = ra.resource();
                        long inserted = port.getStorage().insert(key, ra.amount(), Action.EXECUTE, Actor.EMPTY);
                        if (inserted > 0) {
                            storage.extract(key, inserted, Action.EXECUTE, Actor.EMPTY);
                        }
                    }
                }
                reset();
            }
        }


        @Nullable
        private ResourceAmount tryExtract(BlockEntity be, ResourceKey key, long max) {
            if (be instanceof GolemPortBlockEntity port) {
                long extracted = port.getStorage().extract(key, max, Action.EXECUTE, Actor.EMPTY);
                if (extracted <= 0) return null;
                return new ResourceAmount(key, extracted);
            }

            return null;
        }

        /**
         * Runs at the source port. The first tick of a run checks that the port holds the chip's
         * full totals, and later ticks skip that check. After that it takes the INSERT branch,
         * which collects from the port, or the EXTRACT branch, which pulls from the destination. A
         * source that is no longer a port resets the run.
         */
        private void collect() {
            if (golem.sourcePos == null) {
                reset();
                return;
            }

            BlockEntity be = level.getBlockEntity(golem.sourcePos);

            if (be instanceof GolemPortBlockEntity port) {

                // getAI starts at the activeChipIndex chosen when the run began, so it normally
                // returns that chip's capped data.
                GolemAIData ai = golem.getAI();
                if (ai == null) {
                    reset();
                    return;
                }

                if (!sourceValidated) {
                    if (!canFulfillFromPort(port, ai)) {
                        reset(); // going back onto loop
                        return;
                    }
                    sourceValidated = true;
                }

                // INSERT -> multi slot collection with slow transfer
                if (ai.type() == ChipAIType.INSERT) {
                    pickupFromPortSlow(port, ai);

                    if (hasCollectedAll(ai)) {
                        BlockPos dest = findNearbyDestination();
                        if (dest != null) {
                            golem.destPos = dest;
                            golem.workState = WorkState.GO_TO_TARGET;
                        } else {
                            reset();
                        }
                    }
                    return;
                }

                // ---------------- EXTRACT mode ----------------
                OmniBlockTarget target = ai.destination();
                if (target == null) {
                    reset();
                    return;
                }

                if (golem.destPos == null) {
                    golem.destPos = target.getPosition();
                }

                BlockEntity be2 = level.getBlockEntity(golem.destPos);
                if (be2 == null) {
                    reset();
                    return;
                }

                extractFromDestination(be2, ai);

                if (!golem.isCargoEmpty()) {
                    golem.workState = WorkState.GO_TO_TARGET;
                }

                return;
            }

            reset();
        }
        /**
         * Compares list entry i with the amount in cargo slot i, skipping null entries and
         * ignoring entries past slot nine. Example: needing 16 while holding 12 returns false. An
         * empty list returns true.
         */
        private boolean hasCollectedAll(GolemAIData ai) {
            var list = ai.resourceList();

            for (int i = 0; i < list.size() && i < golem.cargo.size(); i++) {
                var ra = list.get(i);
                if (ra == null) continue;

                long need = ra.amount();
                long have = golem.cargo.getAmount(i);

                if (have < need) return false;
            }

            return true;
        }

        /**
         * Throttled by transferCooldown: with no speed upgrades, one export attempt every 10
         * ticks. Each attempt calls doExport with the chip target's position, side and a limit
         * argument of 10_000. A successful move turns the golem toward the target and starts the
         * 60-tick pause. If nothing moved and storage is empty, the run finishes. If nothing moved
         * but cargo remains, the golem stays in DELIVERING and retries after the next delay.
         */
        private void deliver() {
            if (golem.destPos == null) {
                reset();
                return;
            }

            if (transferCooldown > 0) {
                transferCooldown--;
                return;
            }
            transferCooldown = getTransferDelay();

            GolemAIData ai = golem.getAI();
            if (ai == null || ai.destination() == null) {
                reset();
                return;
            }

            OmniBlockTarget target = ai.destination();

            boolean moved = storage.doExport(
                    target.getPosition(),
                    target.getDirection(),
                    10_000
            );

            if (moved) {
                golem.lookAt(EntityAnchorArgument.Anchor.EYES, target.getPosition().getBottomCenter());
                startInteractionPause();

                cargoChanged();
                return;
            }

            // Nothing left → session finished
            if (storage.getAll().isEmpty()) {
                finishDelivery();
                return;
            }
        }

        /**
         * INSERT chips need the port to hold the full summed amounts; EXTRACT chips only need a
         * destination.
         */
        private boolean canStartChip(GolemAIData ai, GolemPortBlockEntity port) {
            if (ai == null) return false;

            // INSERT
            if (ai.type() == ChipAIType.INSERT) {
                return canFulfillFromPort(port, ai);
            }

            // EXTRACT
            return ai.destination() != null;
        }

        /**
         * Set to 40 ticks after idle finds no runnable chip or cannot spend a run. Failing to find
         * a source sets no cooldown, so that search repeats every tick.
         */
        private int idleRetryCooldown = 0;
        private static final int IDLE_RETRY_DELAY = 40; // 2 sec
        @Nullable
        private GolemAIData findAlternativeChip(GolemPortBlockEntity port) {
            int size = aiContainer.getContainerSize();

            // only check slots other than current one
            for (int offset = 1; offset <= size; offset++) {
                int idx = (activeChipIndex + offset) % size;

                ItemStack s = aiContainer.getItem(idx);
                if (!(s.getItem() instanceof GolemChipItem chip)) continue;

                GolemAIData ai = GolemChipItem.getAIData(s);
                if (ai == null) continue;

                // IMPORTANT: no destination check here
                if (canStartChip(ai, port)) {
                    activeChipIndex = idx;
                    return ai;
                }
            }

            return null;
        }

        /**
         * Pairs the slot index with capped data so the caller records the same slot whose data it
         * uses.
         */
        private record RunnableChip(int index, GolemAIData ai) {
        }

        @Nullable
        private RunnableChip findRunnableChip(GolemPortBlockEntity port) {
            int size = aiContainer.getContainerSize();

            // start from the active chip
            for (int offset = 0; offset < size; offset++) {
                int idx = (activeChipIndex + offset) % size;

                ItemStack stack = aiContainer.getItem(idx);
                if (!(stack.getItem() instanceof GolemChipItem chip)) continue;

                GolemAIData ai = GolemChipItem.getAIData(stack);
                if (ai == null) continue;

                if (!canConsumeChip(idx)) continue;
                if (ai.destination() == null) continue;

                // INSERT must have items in port
                if (ai.type() == ChipAIType.INSERT && !canFulfillFromPort(port, ai)) {
                    continue;
                }

                return new RunnableChip(idx, restrictData(ai));
            }

            return null;
        }

        /**
         * Same checks as consumeChipRun, but without spending a run.
         */
        private boolean canConsumeChip(int index) {
            ItemStack stack = aiContainer.getItem(index);

            if (!(stack.getItem() instanceof GolemChipItem)) return false;

            if (!stack.has(DataComponents.INSTANCE.getOmniMode())) return false;

            int runs = stack.get(DataComponents.INSTANCE.getOmniMode());
            return runs > 0;
        }

        /**
         * Starts one run in this order: find a source (the chip destination for EXTRACT, the
         * nearest port for INSERT), check it is a port, choose a runnable chip, spend one run,
         * then store source and destination and enter GO_TO_SOURCE. The run is spent only after
         * the chip is chosen, so a failed search costs nothing. ACTIVE_CHIP is published so
         * clients see the chosen slot.
         */
        private void startWorkFromIdle() {
            if (idleRetryCooldown > 0) {
                idleRetryCooldown--;
                return;
            }

            // choose nearest port in a range, then start... This call can be heavy - ticks * loop through blocks..
            var src = findSource();
            if (src == null) return;

            BlockEntity be = level.getBlockEntity(src);
            if (!(be instanceof GolemPortBlockEntity port)) return;

            // find a runnable chip
            var runnable = findRunnableChip(port); // finds current or in between chip
            if (runnable == null) {
                idleRetryCooldown = IDLE_RETRY_DELAY;
                return;
            }

            activeChipIndex = runnable.index();

            // consume run ONLY ONCE here
            if (!consumeChipRun(activeChipIndex)) {
                idleRetryCooldown = IDLE_RETRY_DELAY;
                return;
            }

            GolemAIData ai = runnable.ai();

            // run session
            golem.sourcePos = src;
            golem.destPos = ai.destination().getPosition();
            golem.workState =  WorkState.GO_TO_SOURCE;

            entityData.set(ACTIVE_CHIP, activeChipIndex);
        }

        // Moves on to the next chip after a delivery, or resets when there is none
        private void finishDelivery() {
            syncCarried();

            GolemAIData next = getNextAI();
            if (next != null) {
                workState = WorkState.IDLE;
                entityData.set(ACTIVE_CHIP, -1);
            } else {
                resetAfterDelivery();
            }
        }

        @Nullable
        private GolemAIData getNextAI() {
            int size = aiContainer.getContainerSize();

            for (int i = 1; i <= size; i++) {
                int idx = (activeChipIndex + i) % size;

                ItemStack s = aiContainer.getItem(idx);
                if (!(s.getItem() instanceof GolemChipItem chip)) continue;

                activeChipIndex = idx;
                return GolemChipItem.getAIData(s);
            }

            return null;
        }


        @Nullable
        private BlockPos findSource() {
            GolemAIData ai = golem.getAI();
            if (ai == null) return null;

            if (ai.type() == ChipAIType.EXTRACT &&
                    ai.destination() != null) {
                return ai.destination().getPosition();
            }

            if (ai.type() == ChipAIType.INSERT) {
                return findNearestPort();
            }

            return null;
        }

        @Nullable
        private BlockPos findNearestPort() {
            BlockPos center = golem.blockPosition();
            int range = 16;

            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;

            for (BlockPos p : BlockPos.betweenClosed(center.offset(-range, -4, -range), center.offset(range, 4, range))) {
                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof GolemPortBlockEntity) {
                    double d = p.distSqr(center);
                    if (d < bestDist) {
                        bestDist = d;
                        best = p.immutable();
                    }
                }
            }

            return best;
        }


        @Nullable
        private BlockPos findNearbySource() {
            if (scanCooldown-- > 0) return null;
            scanCooldown = 40; // 2 sec

            BlockPos center = golem.blockPosition();
            int range = 32;

            for (BlockPos p : BlockPos.betweenClosed(
                    center.offset(-range, -4, -range),
                    center.offset(range, 4, range))) {

                BlockEntity be = level.getBlockEntity(p);
                if (be instanceof GolemPortBlockEntity) {
                    return p.immutable();
                }
            }

            return null;
        }
        /**
         * Moves at most one batch per transfer delay into the first slot that still needs
         * something, then returns. The batch is 1 for items and 1000 for other resources, times 64
         * with a stack upgrade, capped at what is still needed. Example: needing 16 items with the
         * upgrade gives min(64, 16) = 16 in one step; without it, 16 steps of 1.
         */
        private void pickupFromPortSlow(GolemPortBlockEntity port, GolemAIData ai) {

            // slow transfer
            if (transferCooldown > 0) {
                transferCooldown--;
                return;
            }
            transferCooldown = getTransferDelay();

            var list = ai.resourceList();

            for (int i = 0; i < list.size() && i < golem.cargo.size(); i++) {
                var ra = list.get(i);
                if (ra == null) continue;

                var key = ra.resource();

                long limit = golem.getLimit(key);
                long current = golem.cargo.getAmount(i);

                // Skips a slot that is already at its per-slot limit, even if the chip asks for
                // more.
                if (current >= limit) continue;

                long needed = ra.amount() - current;
                if (needed <= 0) continue;

                int amount = 1;
                if(!(key instanceof ItemResource)) amount = 1000;

                if(upgradeContainer.has(
                        com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getStackUpgrade()
                )) {
                        amount = amount * 64;
                }

                amount = (int) Math.min(amount, needed);

                long extracted = port.getStorage().extract(key, amount, Action.EXECUTE, Actor.EMPTY);
                if (extracted <= 0) continue;

                long accepted = golem.insertIntoSlot(i, key, extracted, Action.EXECUTE);

                golem.lookAt(EntityAnchorArgument.Anchor.EYES, port.getBlockPos().getBottomCenter());

                // Whatever the cargo slot refused goes back to the port. When nothing was
                // accepted, the loop tries the next entry within the same step.
                if (accepted < extracted) {
                    long refund = extracted - accepted;
                    port.getStorage().insert(key, refund, Action.EXECUTE, Actor.EMPTY);

                    if (accepted <= 0) continue;
                }

                startInteractionPause();
                cargoChanged();
                return;
            }
        }

        /**
         * 10 ticks minus 2 per speed upgrade, never below 2. Zero upgrades give 10, one gives 8,
         * four or more give 2.
         */
        private int getTransferDelay() {

            int speed = upgradeContainer.countItem(
                    com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getSpeedUpgrade()
            );

            int delay = 10 - (speed * 2);
            return Math.max(2, delay);
        }
        private int transferCooldown = 0;
        /**
         * Sums duplicate keys before checking. Example: two entries of 16 iron need 32 iron in the
         * port. An empty list returns true.
         */
        private boolean canFulfillFromPort(GolemPortBlockEntity port, GolemAIData ai) {
            Map<ResourceKey, Long> needed = new HashMap<>();

            for (ResourceAmount ra : ai.resourceList()) {
                if (ra == null) continue;
                needed.merge(ra.resource(), ra.amount(), Long::sum);
            }

            for (var e : needed.entrySet()) {
                long available = port.getStorage().get(e.getKey());
                if (available < e.getValue()) return false;
            }

            return true;
        }

        /**
         * For each entry, it asks the block for up to the per-slot limit rather than the chip
         * amount, stores what came out and returns any overflow to the port. It stops once the
         * cargo is full.
         */
        private void extractFromDestination(BlockEntity be, GolemAIData ai) {

            for (ResourceAmount key : ai.resourceList()) {

                // stop when full
                if (isCargoFull()) break;

                ResourceAmount ra =
                        tryExtract(be, key.resource(), getLimit(key.resource()));

                if (ra == null) continue;

                long accepted =
                        storage.insert(ra.resource(), ra.amount(), Action.EXECUTE, Actor.EMPTY);

                if (accepted < ra.amount() && be instanceof GolemPortBlockEntity port) {
                    port.getStorage().insert(ra.resource(), ra.amount() - accepted, Action.EXECUTE, Actor.EMPTY);
                }

                if (accepted > 0) syncCarried();
            }
        }

        /**
         * Does nothing without a source or with empty cargo. Otherwise it moves each stored
         * resource into the source port and removes only what the port accepted.
         */
        private void putBack() {
            if (golem.sourcePos == null || isCargoEmpty()) return;

            BlockEntity be = level.getBlockEntity(golem.sourcePos);
            if (be instanceof GolemPortBlockEntity port) {

                for (ResourceAmount ra : storage.getAll()) {
                    long inserted = port.getStorage().insert(
                            ra.resource(), ra.amount(), Action.EXECUTE, Actor.EMPTY
                    );

                    if (inserted > 0) {
                        storage.extract(ra.resource(), inserted, Action.EXECUTE, Actor.EMPTY);
                    }
                }

                syncCarried();
            }
        }

        /**
         * Like returnHome, but paths to the block corner rather than its centre and puts cargo
         * back only when some is held.
         */
        private void returnToSource() {
            if (golem.sourcePos == null) {
                reset();
                return;
            }

            golem.getNavigation().moveTo(golem.sourcePos.getX(), golem.sourcePos.getY(), golem.sourcePos.getZ(), 1.1);

            if (golem.distanceToSqr(Vec3.atCenterOf(golem.sourcePos)) < getReachRange()) {
                if(!golem.isCargoEmpty()){
                    putBack();
                }

                reset();
            }
        }

        /**
         * Compared with squared distances, so the value is in squared blocks. Zero range upgrades
         * give 3, about 1.73 blocks; two give 7, about 2.65 blocks.
         */
        public int getReachRange(){
            return 3 + upgradeContainer.countItem(com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade()) * 2;
        }

        /**
         * Returns to IDLE and clears destPos and sourceValidated, but keeps sourcePos and the
         * cargo. Clearing CARRIED_RESOURCE and then calling syncCarried recomputes it from the
         * cargo, so a golem still holding items keeps showing them.
         */
        private void reset() {
            golem.workState = WorkState.IDLE;
            golem.destPos = null;
            if (!level.isClientSide()) {
                golem.entityData.set(CARRIED_RESOURCE, Optional.empty());
            }
            sourceValidated = false;
            syncCarried();
        }

        /**
         * Same as reset, plus zeroing insertFailTicks.
         */
        private void resetAfterDelivery() {
            golem.workState = WorkState.IDLE;
            golem.destPos = null;
            golem.insertFailTicks = 0;
            if (!level.isClientSide()) {
                golem.entityData.set(CARRIED_RESOURCE, Optional.empty());
            }
            syncCarried();
            sourceValidated = false;
        }

        /**
         * Limits the port check to the first COLLECTING tick of a run. Once collection starts,
         * part of the totals already sits in cargo, so checking the port again would fail mid-run.
         */
        private boolean sourceValidated = false;

        /**
         * Issues a path only while navigation is idle and switches to COLLECTING within reach of
         * the block centre.
         */
        private void moveToSource() {
            if (golem.sourcePos == null) {
                reset();
                return;
            }

            BlockPos src = golem.sourcePos;

            if (!golem.getNavigation().isInProgress()) {
                golem.getNavigation().moveTo(src.getX() + 0.5, src.getY(), src.getZ() + 0.5, 1.1);
            }

            if (golem.distanceToSqr(Vec3.atCenterOf(src)) < getReachRange()) {
                golem.workState = WorkState.COLLECTING;
            }
        }

        @Nullable
        private BlockPos findNearbyDestination() {

            // 1️ First try AI destination
            GolemAIData ai = golem.getAI();
            if (ai != null && ai.destination() != null) {
                BlockPos target = ai.destination().getPosition();

                BlockEntity be = level.getBlockEntity(target);
                if (be != null) {
                    return target;
                }
            }

            // 2️ Fallback: search nearby area
            BlockPos center = (golem.sourcePos != null) ? golem.sourcePos : golem.blockPosition();

            int range = 12 + (upgradeContainer.countItem(
                    com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getRangeUpgrade()
            ) * 4);

            for (BlockPos p : BlockPos.betweenClosed(
                    center.offset(-range, -4, -range),
                    center.offset(range, 4, range)
            )) {
                if (p.equals(golem.sourcePos)) continue;

                BlockEntity be = level.getBlockEntity(p);
                if (be != null) {
                    return p.immutable();
                }
            }

            return null;
        }


        /**
         * Empty cargo resets the run. Without a destination it searches for one and falls back to
         * RETURNING if none exists. On the tick a destination is chosen, it paths to the stand
         * position beside the chip target, or to the found block, and returns. Later ticks re-path
         * when navigation finishes and arrive by distance to the destination block centre.
         */
        private void moveToDest() {

            if (golem.cargo.isEmpty()) {
                reset();
                return;
            }

            // find destination if missing
            if (golem.destPos == null) {
                var pos = findNearbyDestination();
                if (pos == null) {
                    golem.workState = WorkState.RETURNING;
                    return;
                }

                golem.destPos = pos;

                GolemAIData ai = golem.getAI();
                if (ai != null && ai.destination() != null) {
                    BlockPos stand = getStandPos(ai.destination());

                    golem.getNavigation().moveTo(
                            stand.getX() + 0.5,
                            stand.getY(),
                            stand.getZ() + 0.5,
                            1.1
                    );
                } else {
                    golem.getNavigation().moveTo(
                            pos.getX() + 0.5,
                            pos.getY(),
                            pos.getZ() + 0.5,
                            1.1
                    );
                }
                return;
            }

            // move if not moving
            if (golem.getNavigation().isDone()) {
                golem.getNavigation().moveTo(
                        golem.destPos.getX() + 0.5,
                        golem.destPos.getY(),
                        golem.destPos.getZ() + 0.5,
                        1.1
                );
            }

            // arrived
            if (golem.distanceToSqr(Vec3.atCenterOf(golem.destPos)) < getReachRange()) {
                // Navigation stops before DELIVERING so the golem does not keep walking while it
                // exports.
                golem.getNavigation().stop();
                golem.workState = WorkState.DELIVERING;
            }

            // stuck check
            if (golem.getNavigation().isStuck()) {
                stuckTicks++;
                // 200 consecutive stuck ticks, 10 seconds at 20 ticks per second, abandon the run;
                // cargo is kept.
                if (stuckTicks > 200) {
                    reset();
                }
            } else {
                stuckTicks = 0;
            }
        }

        /**
         * The block one step from the target in the target's direction. Example: target (10, 64,
         * 10) facing north gives (10, 64, 9).
         */
        private BlockPos getStandPos(OmniBlockTarget target) {
            BlockPos base = target.getPosition();
            Direction dir = target.getDirection();

            return base.relative(dir); // natural stand position
        }

        /**
         * Syncs the carried resource and then marks the chunk unsaved so the changed cargo gets
         * written.
         */
        private void cargoChanged() {
            syncCarried();
            golem.markForSave();
        }
    }

    /**
     * Items get the tier's stack value scaled by maxStack/64, rounded, with a minimum of 1. With a
     * base of 16, a 64-stack item gives 16, a 16-stack item gives 4 and a 1-stack item gives
     * round(0.25) = 0, raised to 1. Other resources get base × 1000, and energy gets four times
     * that when the energy type is present: 16000 and 64000 for a base of 16.
     */
    private long getPerSlotLimit(ResourceKey key) {
        // On the client, only the synced TIER reflects the server's tier, so golemTier is
        // refreshed from it here.
        if(level().isClientSide()) this.golemTier = GolemTierData.TIERS.get(this.getEntityData().get(TIER));

        long base = golemTier.stack();

        if (key instanceof ItemResource item) {
            int maxStack = item.toItemStack(1).getMaxStackSize();

            // A non-positive max stack size falls back to the unscaled base.
            if (maxStack <= 0) return base;

            double factor = maxStack / 64.0;

            long limit = Math.round(base * factor);

            return Math.max(1, limit);
        }

        if(RefinedTypesUtil.rtInstalled() && key instanceof EnergyResource) base *= 4;

        return base * 1000L;
    }

    /**
     * The limit comes from cargo.getMaxAmount, which uses getLimit. An empty slot takes
     * min(amount, limit), a slot holding a different resource takes nothing, and a matching slot
     * takes up to its remaining space. Example: limit 16, holding 12, offered 10 gives 4. With
     * SIMULATE it returns the same count without changing cargo.
     */
    public long insertIntoSlot(int slot, ResourceKey key, long amount, Action action) {

        ResourceAmount existing = cargo.get(slot);
        long limit = cargo.getMaxAmount(key);

        // empty slot
        if (existing == null) {
            long accepted = Math.min(amount, limit);

            if (action == Action.EXECUTE && accepted > 0) {
                cargo.set(slot, new ResourceAmount(key, accepted));
            }

            return accepted;
        }

        // different resource not allowed in same slot
        if (!existing.resource().equals(key)) {
            return 0;
        }

        long current = existing.amount();
        long space = limit - current;

        if (space <= 0) return 0;

        long accepted = Math.min(space, amount);

        if (action == Action.EXECUTE && accepted > 0) {
            cargo.grow(slot, accepted);
        }

        return accepted;
    }

    //NBT SYNC;
    public static final EntityDataAccessor<Boolean> IS_CARRYING =
            SynchedEntityData.defineId(
                    StorageGolem.class,
                    EntityDataSerializers.BOOLEAN
            );

    /**
     * Slot index of the current chip for clients; -1 means none is active.
     */
    public static final EntityDataAccessor<Integer> ACTIVE_CHIP =
            SynchedEntityData.defineId(
                    StorageGolem.class,
                    EntityDataSerializers.INT
            );

    /**
     * Runs on the server only. It publishes the first slot with a positive amount. If that key is
     * not a PlatformResourceKey, it publishes empty rather than searching further slots.
     */
    private void syncCarried() {
        if (level().isClientSide) return;

        Optional<PlatformResourceKey> carried = Optional.empty();

        for (int i = 0; i < cargo.size(); i++) {
            var ra = cargo.get(i);
            if (ra == null || ra.amount() <= 0) continue;

            ResourceKey key = ra.resource();

            carried = (key instanceof PlatformResourceKey pk)
                    ? Optional.of(pk)
                    : Optional.empty();

            break; // first valid resource
        }

        entityData.set(CARRIED_RESOURCE, carried);
        entityData.set(IS_CARRYING, workState == WorkState.DELIVERING);

        entityData.set(ACTIVE_CHIP, activeChipIndex);
    }

    /**
     * Marks the chunk at the golem's block position unsaved; it does nothing on the client.
     */
    public void markForSave() {

        if (level() == null || level().isClientSide) return;

        if (level() instanceof ServerLevel sl) {
            sl.getChunkAt(blockPosition())
                    .setUnsaved(true);
        }
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        loadFromCompound(tag);
    }

    /**
     * The order matters. Containers load first, then state and tier. setTier fills health, so
     * saved health is applied last to override it. A missing "WorkState" reads 0, which is IDLE.
     * Missing tier, source, destination, home or chip keys leave the current values.
     */
    public void loadFromCompound(CompoundTag tag){

        ContainerUtil.read(tag.getCompound("ai"), this.aiContainer, this.level().registryAccess());
        ContainerUtil.read(tag.getCompound("uc"), this.upgradeContainer, this.level().registryAccess());

        workState = WorkState.values()[tag.getInt("WorkState")];
        if (tag.contains("tier")) {
            setTier(tag.getInt("tier"));
        }

        if (tag.contains("Source")) {
            sourcePos = BlockPos.of(tag.getLong("Source"));
        }

        if (tag.contains("Dest")) {
            destPos = BlockPos.of(tag.getLong("Dest"));
        }

        // Clearing first means a tag without "Cargo" leaves empty cargo rather than whatever was
        // there before.
        this.cargo.clear();
        if(tag.contains(TAG_CARGO)) this.cargo.fromTag(tag.getCompound(TAG_CARGO), level().registryAccess());
        syncCarried();

        if (tag.contains("Home")) {
            this.homePos = BlockPos.of(tag.getLong("Home"));
        }

        if (tag.contains("ActiveChip")) {
            this.activeChipIndex = tag.getInt("ActiveChip");
        }

        if (tag.contains("health")) {
            this.setHealth(tag.getInt("health"));
        }
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        saveToCompound(tag);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource damageSource) {
        if(upgradeContainer.countItem(Items.INSTANCE.getOmniProtectionModule()) > 0
                && !damageSource.is(DamageTypeTags.BYPASSES_INVULNERABILITY)){
            return true;
        }
        return super.isInvulnerableTo(damageSource);
    }

    @Override
    public void die(DamageSource damageSource) {
        ItemStack stack = Items.INSTANCE.getHeldGolemForTier(tier).getDefaultInstance();

        this.setHealth(1);

        CompoundTag tag = new CompoundTag();
        saveToCompound(tag);
        stack.set(net.minecraft.core.component.DataComponents.ENTITY_DATA, CustomData.of(tag));

        Containers.dropItemStack(
                level(),
                this.getX(),
                this.getY(),
                this.getZ(),
                stack
        );
        this.setHealth(0.0F);
        super.die(damageSource);
    }

    // ANIMATIONS
    public final AnimationState idleState = new AnimationState();
    public final AnimationState interactState = new AnimationState();
    public final AnimationState carryIdleState = new AnimationState();

    @Override
    public void tick() {
        super.tick();

        // ================= INTERACTION STATE SYNC =================
        boolean syncing = entityData.get(INTERACTING);

        if (syncing && !interactState.isStarted()) {
            interactState.start(this.tickCount);
        }

        if (!syncing && interactState.isStarted()) {
            interactState.stop();
        }

        if (interactState.isStarted()) {
            interactBlend = Math.min(1.0f, interactBlend + 0.15f);
        } else {
            interactBlend = Math.max(0.0f, interactBlend - 0.15f);
        }

        // ================= FREEZE SERVER LOGIC =================
        if (freezeTicks > 0) {
            getNavigation().stop();
            freezeTicks--;
        }

        // While positive, navigation stops and motion is zeroed every tick, which holds the golem
        // still through the whole pause.
        if (interactTime > 0) {
            interactTime--;

            // stop movement completely
            getNavigation().stop();
            setDeltaMovement(Vec3.ZERO);

            // Only the server writes INTERACTING; clients follow through the synced value.
            if (interactTime == 0 && !level().isClientSide()) {
                entityData.set(INTERACTING, false);
            }
        }

        // ================= IDLE HEALING =================
        if (workState == WorkState.IDLE && this.getHealth() < this.getMaxHealth()) {

            idleHealTicks++;

            // 600 ticks, 30 seconds at 20 ticks per second, per point of health, and only while
            // IDLE.
            if (idleHealTicks >= 600) {
                heal(1.0F);
                idleHealTicks = 0;
            }

        } else {
            idleHealTicks = 0;
        }

        //SERVER STOPS HERE
        if (!level().isClientSide()) return;

        // ================= ANIMATION SELECTION =================
        boolean moving = this.getDeltaMovement().horizontalDistanceSqr() > 0.001D;
        boolean carrying = entityData.get(CARRIED_RESOURCE).isPresent();
        boolean interacting = interactState.isStarted();

        // interaction always wins
        if (interacting) {
            idleState.stop();
            carryIdleState.stop();
            return;
        }

        // movement disables idle
        if (moving) {
            idleState.stop();
            carryIdleState.stop();
            return;
        }

        // carring idle
        if (carrying) {
            carryIdleState.startIfStopped(this.tickCount);
            idleState.stop();
        }
        // empty
        else {
            idleState.startIfStopped(this.tickCount);
            carryIdleState.stop();
        }
    }

    /**
     * Cleared whenever the golem is not idle or is at full health, so healing needs an
     * uninterrupted idle stretch.
     */
    private int idleHealTicks = 0;

    /**
     * Sets a 60-tick pause. Each call restarts the countdown, so back-to-back transfers extend the
     * pause. Only the server writes INTERACTING.
     */
    public void startInteractionPause() {
        interactTime = 60; // ~3 sec
        if(!level().isClientSide()) entityData.set(INTERACTING, true);

        interactState.start(this.tickCount);

        // stop movement hard
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
    }

    /**
     * A value between 0 and 1 that rises while the interaction animation runs and falls after it
     * stops.
     */
    public float getInteractBlend() {
        return interactBlend;
    }

    private float interactBlend = 0f;
    private int interactTime = 0;


    /**
     * While positive, tick stops navigation and counts it down by one per tick.
     */
    public int freezeTicks = 0;
    public int interactionAnimationState = 0;




    @Override
    public InteractionResult interactAt(Player player, Vec3 hitPos, InteractionHand hand) {
        // Only handle interaction on the server side
        if (!player.level().isClientSide && player instanceof ServerPlayer sp) {
            // The side passed to the check is always north.
            if(!InteractionUtils.canInteractWithBlock(player, this.level(), this.blockPosition(), Direction.NORTH)){
                return InteractionResult.FAIL;
            }

            if(player.getItemInHand(hand).isEmpty() && player.isCrouching()){
                CompoundTag tag = new CompoundTag();
                saveToCompound(tag);

                ItemStack itemStack = Items.INSTANCE.getHeldGolemForTier(tier).getDefaultInstance();
                // The empty hand receives the item first; the entity data is then set on the stack
                // now held in that hand.
                player.setItemInHand(hand, itemStack);

                player.getItemInHand(hand).set(net.minecraft.core.component.DataComponents.ENTITY_DATA, CustomData.of(tag));
                this.discard();

                return InteractionResult.CONSUME;
            }

            // HEALING
            if (this.getHealth() < this.getMaxHealth()){
                if(player.getItemInHand(hand).getItem() ==
                        com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getQuartzEnrichedCopper()
                ){
                    this.heal(4);
                    player.getItemInHand(hand).shrink(1);
                    return InteractionResult.CONSUME;
                } else if (player.getItemInHand(hand).getItem() ==
                        com.refinedmods.refinedstorage.common.content.Items.INSTANCE.getQuartzEnrichedIron()
                ) {
                    this.heal(8);
                    player.getItemInHand(hand).shrink(1);
                    return InteractionResult.CONSUME;
                }
            }

            // Open a menu that uses both containers
            sp.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new GolemContainerMenu(id, sp, this.aiContainer, this.upgradeContainer, this),
                            Component.literal("Refined Golem")
                    ),
                    buf -> {
                        // Writes the entity id first, then the cargo contents encoded with
                        // ResourceContainerData's stream codec.
                        buf.writeInt(this.getId());
                        ResourceContainerData.STREAM_CODEC.encode(buf, ResourceContainerData.of(cargo));
                    }
            );
        }

        // You still have to return a result
        return InteractionResult.SUCCESS;
    }
    /**
     * Returns a new default golem upgrade stack on each call.
     */
    public ItemStack getStackRepresentation(){
        return Items.INSTANCE.getGolemUpgrade().getDefaultInstance();
    }

    /**
     * Wanders near homePos only while the golem is idle with empty cargo.
     */
    class StrollNearHomeGoal extends net.minecraft.world.entity.ai.goal.Goal {

        private final StorageGolem golem;
        private final double speed;
        private final int maxDist;

        public StrollNearHomeGoal(StorageGolem golem, double speed, int maxDist) {
            this.golem = golem;
            this.speed = speed;
            this.maxDist = maxDist;
        }

        @Override
        public boolean canUse() {
            if (golem.homePos == null) return false;
            if (golem.workState != WorkState.IDLE) return false;
            if(!golem.isCargoEmpty()) return false;

            return true;
        }

        @Override
        public void tick() {
            if (golem.homePos == null) return;

            // Squared distance is compared with maxDist squared, 256 for the registered maxDist of
            // 16, before walking home.
            if (golem.distanceToSqr(Vec3.atCenterOf(golem.homePos)) > maxDist * maxDist) {
                // too far → go back
                golem.getNavigation().moveTo(
                        golem.homePos.getX() + 0.5,
                        golem.homePos.getY(),
                        golem.homePos.getZ() + 0.5,
                        speed
                );
                return;
            }

            // small random movement
            if (golem.getRandom().nextInt(40) == 0) {
                BlockPos target = golem.homePos.offset(
                        golem.getRandom().nextInt(7) - 3,
                        0,
                        golem.getRandom().nextInt(7) - 3
                );

                golem.getNavigation().moveTo(
                        target.getX() + 0.5,
                        target.getY(),
                        target.getZ() + 0.5,
                        speed
                );
            }
        }
    }


}
