/*
 * Moves items and fluids between a nearby GolemPortBlockEntity and other block entities, following
 * a chip item placed in the AI container. StorageGolemWorkGoal advances a WorkState machine by one
 * step per tick. It finds a port and walks to it. It then collects cargo, either from the port for
 * INSERT chips or from the chip's destination for other chip types. Next it walks to a destination
 * and inserts through NeoForge item and fluid capabilities, and finally goes back to the port to
 * unload whatever is left. Cargo is a list of ResourceAmount entries, checked against MAX_CARGO
 * before each pickup, and shared by the goal, the save and load code and the death drops. Its
 * first entry is mirrored to clients through CARRIED_RESOURCE, and INTERACTING plus interactTime
 * drive a pause timed by the server whose animation blend is computed each tick.
 */
package com.brarenia.StorageProxy;

import com.brarenia.Utils.GolemContainerMenu;
import com.brarenia.Utils.ModEntityDataSerializers;
import com.brarenia.neoforge.Items;
import com.brarenia.neoforge.OmniBlockTarget;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.api.upgrade.UpgradeDestination;
import com.refinedmods.refinedstorage.common.support.resource.FluidResource;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import com.refinedmods.refinedstorage.common.support.resource.ResourceCodecs;
import com.refinedmods.refinedstorage.common.util.ContainerUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageGolem extends PathfinderMob implements UpgradeDestination {
    private static final Logger LOGGER = LoggerFactory.getLogger(StorageGolem.class);
    /**
     * Nine-slot container exposed through GolemContainerMenu; its setChanged override dirties the
     * chunk so edits made in the menu are persisted.
     */
    private final SimpleContainer upgradeContainer;
    /**
     * Nine-slot container searched by getAI; only the first chip in slot order affects behaviour.
     */
    private final SimpleContainer aiContainer;

    private static final String TAG_CARGO = "Cargo";

    /**
     * Each entry holds one resource key and amount; pickupFromPort skips keys already held, while
     * extractFromDestination and deliverTo may append entries for keys already present.
     */
    public final List<ResourceAmount> cargo = new ArrayList<>();

    public final AnimationState interactState = new AnimationState();

    /**
     * Counts entries, not units: with items capped at 16 per entry by getPerSlotLimit, a full load
     * of one item type is 9 × 16 = 144 items.
     */
    public static final int MAX_CARGO = 9;

    /**
     * Position of the port the golem works from, set by findSource and saved as "Source";
     * unloading and put-back both target it.
     */
    @Nullable private BlockPos sourcePos;
    public int interactionAnimationState = 0;
    /**
     * Cleared by resetAfterDelivery and by a successful rescan in handleStuck; compared there
     * against 20 × 300 = 6000 ticks.
     */
    private int insertFailTicks = 0;

    /**
     * Key of the first cargo entry, written only on the server by syncCarried and reset; clients
     * read it in tick to choose the carrying idle animation. It is empty when there is no cargo or
     * the key is not a PlatformResourceKey.
     */
    public static final EntityDataAccessor<Optional<PlatformResourceKey>> CARRIED_RESOURCE = SynchedEntityData.defineId( StorageGolem.class,        (EntityDataSerializer) ModEntityDataSerializers.RESOURCE_OPT.get());

    /**
     * Set true on the server by startInteractionPause and cleared when interactTime runs out;
     * every side starts or stops interactState from it in tick.
     */
    public static final EntityDataAccessor<Boolean> INTERACTING = SynchedEntityData.defineId(StorageGolem.class, EntityDataSerializers.BOOLEAN
    );

    /**
     * Centre for StrollNearHomeGoal and handleStuck; findSource overwrites it with the port
     * position.
     */
    @Nullable
    private BlockPos homePos;

    /**
     * Block to deliver to, or for non-INSERT chips to extract from; reset clears it so the next
     * cycle picks again.
     */
    @Nullable
    private BlockPos destPos;

    /**
     * Consecutive ticks in which moveToDest sees navigation stuck; above 200 (10 seconds at 20
     * ticks per second) the trip is abandoned.
     */
    private int stuckTicks = 0;
    /**
     * findNearbySource post-decrements this and scans only when it was not positive, then sets it
     * to 40. Starting from 0, the first call scans, the next 40 calls return null, and the 41st
     * scans again.
     */
    private int scanCooldown = 0;

    private static final String TAG_CONTENTS = "tc";
    private static final String TAG_UPGRADES = "tu";

    /**
     * Lower numbers are higher priority: floating comes first, then the work goal (1), then
     * strolling near home (7), then looking around (8, 9).
     */
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new StorageGolemWorkGoal(this));
        this.goalSelector.addGoal(7, new StrollNearHomeGoal(this, 0.8, 16));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    public boolean isCargoFull() {
        return cargo.size() >= MAX_CARGO;
    }

    public boolean isCargoEmpty() {
        return cargo.isEmpty();
    }

    /**
     * Walks the AI slots in order and returns the data of the first GolemChipItem found, or null
     * when there is no chip; collect resets the cycle on null.
     */
    public GolemAIData getAI() {

        for (int i = 0; i < this.aiContainer.getContainerSize(); i++) {

            ItemStack s = this.aiContainer.getItem(i);

            if (s.getItem() instanceof GolemChipItem chip) {
                return GolemChipItem.getAIData(s);
            }

        }
        return null;
    }

    /**
     * Registers both synced values with their defaults (nothing carried, not interacting); they
     * must exist before tick or syncCarried read or write them.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CARRIED_RESOURCE,Optional.empty());
        builder.define(INTERACTING,false);

    }

    /**
     * Both containers override setChanged to call markForSave, so any slot change made through the
     * menu marks the chunk for saving.
     */
    public StorageGolem(EntityType<StorageGolem> type, Level level) {
        super(type, level);

        upgradeContainer = new SimpleContainer(9) {
            public void setChanged() {
                super.setChanged();
                StorageGolem.this.markForSave();
            }
        };

        aiContainer = new SimpleContainer(9) {
            public void setChanged() {
                super.setChanged();
                StorageGolem.this.markForSave();
            }
        };

    }

    /**
     * Base mob attributes plus 40 health, 0.25 movement speed, 24 blocks of follow range and 4
     * armor.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.ARMOR, 4.0);
    }

    /**
     * Always reports no target.
     */
    public LivingEntity getTarget() {
        return null;
    }

    /**
     * Writes the AI and upgrade containers under "ai" and "uc", and the work state as its ordinal,
     * so reordering WorkState changes which state a saved golem loads into. Positions are stored
     * as packed longs only when set, and cargo as a list of compounds.
     */
    public void addAdditionalSaveData(CompoundTag compound) {
        super.addAdditionalSaveData(compound);

        compound.put("ai", ContainerUtil.write(this.aiContainer, this.level().registryAccess()));
        compound.put("uc", ContainerUtil.write(this.upgradeContainer, this.level().registryAccess()));

        compound.putInt("WorkState", workState.ordinal());

        if (sourcePos != null) {
            compound.putLong("Source", sourcePos.asLong());
        }

        if (destPos != null) {
            compound.putLong("Dest", destPos.asLong());
        }

        // save cargo
        ListTag list = new ListTag();

        for (ResourceAmount ra : cargo) {
            CompoundTag t = new CompoundTag();

            // If encoding fails, t stays an empty compound and is still appended to the list.
            ResourceCodecs.AMOUNT_CODEC
                    .encodeStart(NbtOps.INSTANCE, ra)
                    .result()
                    .ifPresent(e -> t.merge((CompoundTag) e));

            list.add(t);
        }

        compound.put("Cargo", list);

        if (homePos != null) {
            compound.putLong("Home", homePos.asLong());
        }
    }

    /**
     * Idle loops chosen on the client at the end of tick: carryIdleState while the synced carried
     * resource is present, idleState otherwise.
     */
    public final AnimationState idleState = new AnimationState();
    public final AnimationState carryIdleState = new AnimationState();

    /**
     * Fade factor in the range 0 to 1, ramped in tick, for blending the interaction animation.
     */
    public float getInteractBlend() {
        return interactBlend;
    }

    /**
     * Moves 0.15 per tick toward its target, so going from 0 it reaches 1 on the seventh tick
     * (1.05 clamped to 1).
     */
    private float interactBlend = 0.0f;

    /**
     * Ticks remaining in the current interaction pause; startInteractionPause sets it to 60.
     */
    private int interactTime = 0;

    @Override
    public void tick() {
        super.tick();

        // Runs on both sides, so the client mirrors the server's INTERACTING flag into
        // interactState and the blend.
        boolean syncing = this.entityData.get(INTERACTING);

        // normal interaction logic
        if (syncing && !interactState.isStarted()) {
            interactState.start(tickCount);
        }

        if (!syncing && interactState.isStarted()) {
            interactState.stop();
        }

        if (interactState.isStarted()) {
            interactBlend = Math.min(1.0f, interactBlend + 0.15f);
        } else {
            interactBlend = Math.max(0.0f, interactBlend - 0.15f);
        }

        // server controls timing
        if (interactTime > 0) {
            interactTime--;

            this.getNavigation().stop();
            this.setDeltaMovement(Vec3.ZERO);

            if (interactTime == 0 && !level().isClientSide()) {
                this.entityData.set(INTERACTING, false);
            }
        }

        // client-only animation logic
        if (!level().isClientSide()) return;

        // A squared horizontal speed above 1.0E-3 counts as moving, about 0.032 blocks per tick.
        boolean moving = this.getDeltaMovement().horizontalDistanceSqr() > 1.0E-3;
        boolean carrying = this.entityData.get(CARRIED_RESOURCE).isPresent();
        boolean interacting = interactState.isStarted();

        // Precedence is interacting, then moving, then carrying, then plain idle; the first two
        // stop both idle loops.
        if (interacting) {
            idleState.stop();
            carryIdleState.stop();
            return;
        }

        if (moving) {
            idleState.stop();
            carryIdleState.stop();
            return;
        }

        if (carrying) {
            // startIfStopped keeps the existing start tick, so the loop is not restarted on every
            // tick.
            carryIdleState.startIfStopped(this.tickCount);
            idleState.stop();
        } else {
            idleState.startIfStopped(this.tickCount);
            carryIdleState.stop();
        }
    }

    /**
     * Pauses for 60 ticks (3 seconds at 20 ticks per second). The synced flag is set only on the
     * server, while interactState is started locally so the animation begins at once on the
     * calling side.
     */
    public void startInteractionPause() {
        this.interactTime = 60; // 3 sec

        if (!level().isClientSide()) {
            this.entityData.set(INTERACTING, true);
        }
        this.interactState.start(this.tickCount);

        this.getNavigation().stop();
        this.setDeltaMovement(Vec3.ZERO);
    }



    /**
     * Mirror of addAdditionalSaveData. A missing "WorkState" reads as 0, which is IDLE, and absent
     * position keys leave the current values untouched. Cargo is cleared first, so loading
     * replaces it rather than appending.
     */
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        ContainerUtil.read(tag.getCompound("ai"), aiContainer, level().registryAccess());
        ContainerUtil.read(tag.getCompound("uc"), upgradeContainer, level().registryAccess());

        workState = WorkState.values()[tag.getInt("WorkState")];

        if (tag.contains("Source")) {
            sourcePos = BlockPos.of(tag.getLong("Source"));
        }

        if (tag.contains("Dest")) {
            destPos = BlockPos.of(tag.getLong("Dest"));
        }

        // load cargo
        cargo.clear();

        if (tag.contains("Cargo")) {
            // 10 is the NBT compound tag type; entries the codec cannot parse are skipped.
            ListTag list = tag.getList("Cargo", 10);

            for (Tag t : list) {
                ResourceCodecs.AMOUNT_CODEC
                        .parse(NbtOps.INSTANCE, (CompoundTag) t)
                        .result()
                        .ifPresent(cargo::add);
            }
        }

        // Republishes the first loaded cargo entry so clients show the carried resource after
        // loading.
        syncCarried();

        if (tag.contains("Home")) {
            homePos = BlockPos.of(tag.getLong("Home"));
        }

    }

    /**
     * Drops only ItemResource entries, as item stacks at the golem's position; fluid and other
     * entries produce no drop.
     */
    @Override
    public void die(DamageSource src) {

        for (ResourceAmount ra : cargo) {

            if (ra.resource() instanceof ItemResource item) {

                ItemStack stack =
                        item.toItemStack((int) ra.amount());

                Containers.dropItemStack(
                        level(),
                        this.getX(),
                        this.getY(),
                        this.getZ(),
                        stack
                );
            }
        }

        super.die(src);
    }

    /**
     * Items are capped at the smaller of 16 and the item's max stack size, so a tool gives 1 and
     * an item stacking to 64 gives 16. Fluids get 16000 and any other resource type gets 1.
     */
    private long getPerSlotLimit(ResourceKey key) {

        if (key instanceof ItemResource item) {
            return Math.min(16, item.toItemStack(1L).getMaxStackSize());
        }

        if (key instanceof FluidResource) {
            return 16000L;
        }

        return 1L;
    }

    /**
     * Server-only; shows the first cargo entry's key, so cargo holding [water, iron] displays
     * water.
     */
    private void syncCarried() {

        if(level().isClientSide ) return;

        if (cargo.isEmpty()) {
            this.entityData.set(CARRIED_RESOURCE, Optional.empty());
            return;
        }

        ResourceKey key = cargo.get(0).resource();

        // 🔒 enforce platform key
        if (key instanceof PlatformResourceKey pk) {
            this.entityData.set(CARRIED_RESOURCE, Optional.of(pk));
        } else {
            this.entityData.set(CARRIED_RESOURCE, Optional.empty());
        }
    }

    /**
     * Marks the chunk unsaved so the entity's data, including both containers, is written on the
     * next save; it does nothing on the client or without a level.
     */
    public void markForSave() {

        if (this.level() == null || this.level().isClientSide) return;

        if (this.level() instanceof ServerLevel server) {

            server.getChunkAt(this.blockPosition())
                    .setUnsaved(true);
        }
    }




    /**
     * Saved by ordinal, so the order of these constants is part of the save format.
     */
    public enum WorkState {
        IDLE,
        GO_TO_SOURCE,
        COLLECTING,
        GO_TO_TARGET,
        DELIVERING,
        RETURNING
    }

    private WorkState workState = WorkState.IDLE;

    /**
     * Opens the golem's menu on the server and returns SUCCESS on both sides, so the click is
     * treated as handled either way.
     */
    public InteractionResult interactAt(Player player, Vec3 hit, InteractionHand hand) {
        if (!player.level().isClientSide && player instanceof ServerPlayer sp) {
            sp.openMenu(
                    new SimpleMenuProvider(
                            (id, inv, p) -> new GolemContainerMenu(
                                    id,
                                    sp,
                                    this.aiContainer,
                                    this.upgradeContainer,
                                    this
                            ),
                            Component.literal("Storage Golem")
                    )
            );
        }

        return InteractionResult.SUCCESS;
    }

    /**
     * Item stack used to represent this UpgradeDestination, taken from the golem upgrade item's
     * default instance.
     */
    public ItemStack getStackRepresentation(){
        return Items.INSTANCE.getGolemUpgrade().getDefaultInstance();
    }


    /**
     * Wanders near homePos only while the golem is idle, carries nothing and has a home set.
     */
    class StrollNearHomeGoal extends Goal {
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
            if (!golem.isCargoEmpty()) return false;

            return true;
        }

        @Override
        public void tick() {

            if (golem.homePos == null) return;

            // Beyond maxDist (16 blocks, compared as 256 squared) the golem heads straight back to
            // the centre of the home block.
            if (golem.distanceToSqr(Vec3.atCenterOf(golem.homePos)) > maxDist * maxDist) {

                golem.getNavigation().moveTo(
                        golem.homePos.getX() + 0.5,
                        golem.homePos.getY(),
                        golem.homePos.getZ() + 0.5,
                        speed
                );

                return;
            }

            // A 1-in-40 chance per tick, about once every two seconds, picks a spot within ±3
            // blocks on X and Z at home's height.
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

    /**
     * canUse is true whenever the golem is not removed, so this goal stays active and each tick
     * runs the handler for the current workState. level is captured once, at construction.
     */
    public class StorageGolemWorkGoal extends Goal {
        private final StorageGolem golem;
        private final Level level;

        public StorageGolemWorkGoal (StorageGolem golem) {
            this.golem = golem;
            this.level = golem.level();
        }

        @Override
        public boolean canUse() {
            return !golem.isRemoved();
        }

        @Override
        public void tick() {

            if(golem.interactState.isStarted()){


            }

            switch (golem.workState) {

                case IDLE -> findSource();

                case GO_TO_SOURCE -> moveToSource();

                case COLLECTING -> collect();

                case GO_TO_TARGET -> moveToDest();

                case DELIVERING -> deliver();

                case RETURNING -> returnHome();
            }

        }

        /**
         * Walks back to sourcePos, reissuing the path every tick. Once within √2 of the port
         * centre, it inserts each cargo entry into the port's storage. Fully accepted entries are
         * removed and partly accepted ones shrink in place. The cycle then resets even if some
         * cargo remains.
         */
        private void returnHome() {

            if (golem.sourcePos == null) {
                reset();
                return;
            }

            BlockPos home = golem.sourcePos;

            golem.getNavigation().moveTo(
                    home.getX() + 0.5,
                    home.getY(),
                    home.getZ() + 0.5,
                    1.1
            );

            if (golem.distanceToSqr(Vec3.atCenterOf(home)) < 2) {

                // unload
                BlockEntity be = level.getBlockEntity(home);

                if (be instanceof GolemPortBlockEntity port) {

                    // A ListIterator is used so a partly inserted entry can be replaced in place
                    // with set, without breaking the iteration.
                    ListIterator<ResourceAmount> it = cargo.listIterator();

                    while (it.hasNext()) {

                        ResourceAmount ra = it.next();

                        long inserted = port.getStorage().insert(
                                ra.resource(),
                                ra.amount(),
                                Action.EXECUTE,
                                Actor.EMPTY
                        );

                        if (inserted >= ra.amount()) {
                            it.remove();
                        } else if (inserted > 0) {
                            it.set(new ResourceAmount(ra.resource(), ra.amount() - inserted));
                        }
                    }
                }

                reset();
            }
        }

        /**
         * Only a GolemPortBlockEntity can be extracted from. For example, max 16 with 5 stored
         * gives an entry of 5; other block entities, or nothing extracted, give null.
         */
        @Nullable
        private ResourceAmount tryExtract(BlockEntity be, ResourceKey key, long max) {

            if (be instanceof GolemPortBlockEntity port) {

                long extracted = port.getStorage().extract(
                        key,
                        max,
                        Action.EXECUTE,
                        Actor.EMPTY
                );

                if (extracted <= 0) return null;

                return new ResourceAmount(key, extracted);
            }

            return null;
        }

        /**
         * Runs once the golem has reached the port. It needs a chip, and what it gathers depends
         * on the chip type. If nothing is collected, the state stays COLLECTING and the attempt
         * repeats next tick.
         */
        private void collect() {

            if (golem.sourcePos == null) {
                reset();
                return;
            }

            BlockEntity be = level.getBlockEntity(golem.sourcePos);

            if (be instanceof GolemPortBlockEntity port) {

                GolemAIData ai = golem.getAI();

                if (ai == null) {
                    reset();
                    return;
                }

                // insert mode: take the listed resources from the port
                if (ai.type() == ChipAIType.INSERT) {

                    pickupFromPort(port, ai);

                    // pick a destination for the collected cargo
                    if (!golem.isCargoEmpty() && golem.destPos == null) {
                        // Chooses a destination only for non-empty cargo and only when none is set
                        // yet, searching around the port.
                        BlockPos dest = findNearbyDestination();
                        if (dest != null) golem.destPos = dest;
                    }

                } else {
                    // all other modes: pull from destination

                    OmniBlockTarget target = ai.destination();

                    if (target == null) {
                        reset();
                        return;
                    }

                    // The chip's target position is used only when no destination is already set.
                    if (golem.destPos == null) {
                        golem.destPos = target.getPosition();
                    }

                    BlockEntity be2 = level.getBlockEntity(golem.destPos);

                    if (be2 == null) {
                        reset();
                        return;
                    }

                    // Goes through tryExtract, which pulls only from a GolemPortBlockEntity.
                    extractFromDestination(be2, ai);
                }

                // Cargo pulled from the destination goes home to the port, not back to where it came
                // from.
                if (!golem.isCargoEmpty()) {
                    // INSERT cargo travels to the destination; other cargo goes to RETURNING,
                    // which unloads it into the port.
                    golem.workState = ai.type() == ChipAIType.INSERT ? WorkState.GO_TO_TARGET : WorkState.RETURNING;
                }

            } else {
                reset();
            }
        }

        /**
         * Inserts the cargo into the block at destPos; the cycle resets when there is no
         * destination or no block entity there.
         */
        private void deliver() {

            if (golem.destPos == null) {
                reset();
                return;
            }

            BlockEntity be = level.getBlockEntity(golem.destPos);

            if (be == null) {
                reset();
                return;
            }

            // Example: with 3 entries, one fully inserted and one partly inserted leaves 2, so the
            // golem stays DELIVERING and retries next tick; if nothing is fully inserted, the size
            // is still 3 and it goes RETURNING.
            int before = cargo.size();

            deliverTo(be);

            // no cargo entry was fully delivered this tick, go home
            if (cargo.size() == before) {
                golem.workState = WorkState.RETURNING;
                return;
            }

            syncCarried();
        }

        /**
         * Adopts the first port found as both source and home, then starts walking to the port's
         * block corner.
         */
        private void findSource() {

            BlockPos pos = findNearbySource();

            if (pos == null) return;

            golem.sourcePos = pos;

            // Unqualified homePos and sourcePos refer to the enclosing StorageGolem, which is the
            // same object as golem because registerGoals passes this.
            if (homePos == null || !homePos.equals(sourcePos)) {
                homePos = sourcePos;
            }

            golem.workState = WorkState.GO_TO_SOURCE;

            golem.getNavigation().moveTo(
                    pos.getX(),
                    pos.getY(),
                    pos.getZ(),
                    1.1
            );
        }

        /**
         * Scans a 65 × 9 × 65 box (38025 positions) around the golem and returns the first port in
         * iteration order, which need not be the closest.
         */
        @Nullable
        private BlockPos findNearbySource() {

            if (scanCooldown-- > 0) return null;

            scanCooldown = 40;

            BlockPos center = golem.blockPosition();

            int range = 32;

            for (BlockPos p : BlockPos.betweenClosed(
                    center.offset(-range, -4, -range),
                    center.offset(range, 4, range)
            )) {

                if (level.getBlockEntity(p) instanceof GolemPortBlockEntity ibe) {
                    // betweenClosed reuses one mutable position, so it is copied before being
                    // returned.
                    return p.immutable();
                }
            }

            return null;
        }

        /**
         * Goes through the chip's list until cargo is full, skipping null keys and keys already
         * held, and extracts up to the per-slot limit. For example, the list [iron, iron, water]
         * yields at most iron 16 and water 16000.
         */
        private void pickupFromPort(GolemPortBlockEntity port, GolemAIData ai) {

            for (ResourceKey key : ai.resourceList()) {

                if (isCargoFull()) break;
                if (key == null) continue;

                if (hasResource(key)) continue;

                long max = getPerSlotLimit(key);

                long extract = port.getStorage().extract(
                        key,
                        max,
                        Action.EXECUTE,
                        Actor.EMPTY
                );

                if (extract > 0) {
                    ResourceAmount extracted = new ResourceAmount(key, extract);
                    cargo.add(extracted);
                    syncCarried();
                }
            }
        }

        /**
         * Compares keys with equals, so keys that compare equal count as the same resource.
         */
        private boolean hasResource(ResourceKey key) {
            return cargo.stream().anyMatch(r -> r.resource().equals(key));
        }

        /**
         * Fully inserted entries are removed. A partly inserted entry is removed and its remainder
         * queued, then appended after the loop, because adding to the list during iteration would
         * fail. Example: iron 16 with room for 10 moves iron 6 to the end. Entries that insert
         * nothing stay where they are.
         */
        private void deliverTo(BlockEntity be) {

            Iterator<ResourceAmount> it = cargo.iterator();
            List<ResourceAmount> leftovers = new ArrayList<>();

            while (it.hasNext()) {

                ResourceAmount ra = it.next();

                long inserted = tryInsert(be, ra);

                if (inserted >= ra.amount()) {
                    it.remove();
                } else if (inserted > 0) {
                    ResourceAmount left = new ResourceAmount(
                            ra.resource(),
                            ra.amount() - inserted
                    );
                    it.remove();
                    leftovers.add(left);
                }
            }

            cargo.addAll(leftovers);

            cargoChanged();

            if (cargo.isEmpty()) {
                resetAfterDelivery();
            }
        }

        /**
         * Same per-entry cap as pickup, via getPerSlotLimit.
         */
        private long getLimit(ResourceKey key) {
            return getPerSlotLimit(key);
        }

        /**
         * Adds one entry per listed key that yields anything, until cargo is full; unlike
         * pickupFromPort it does not skip keys already held.
         */
        private void extractFromDestination(BlockEntity be, GolemAIData ai) {

            for (ResourceKey key : ai.resourceList()) {

                if (isCargoFull()) break;

                ResourceAmount ra = tryExtract(be, key, getLimit(key));

                if (ra != null) {
                    cargo.add(ra);
                }
            }
        }

        /**
         * Pushes cargo back into the source port using the same remove-then-append pattern as
         * deliverTo; it does nothing without a port or cargo.
         */
        private void putBack() {

            if (golem.sourcePos == null || golem.isCargoEmpty()) return;

            BlockEntity be = level.getBlockEntity(golem.sourcePos);

            if (!(be instanceof GolemPortBlockEntity port)) return;

            Iterator<ResourceAmount> it = cargo.iterator();
            List<ResourceAmount> leftovers = new ArrayList<>();

            while (it.hasNext()) {

                ResourceAmount ra = it.next();

                long inserted = port.getStorage().insert(
                        ra.resource(),
                        ra.amount(),
                        Action.EXECUTE,
                        Actor.EMPTY
                );

                if (inserted >= ra.amount()) {
                    it.remove();
                } else if (inserted > 0) {
                    ResourceAmount left = new ResourceAmount(
                            ra.resource(),
                            ra.amount() - inserted
                    );
                    it.remove();
                    leftovers.add(left);
                }
            }

            cargo.addAll(leftovers);

            syncCarried();
        }

        /**
         * Walks to the port's block corner; once within √2 of its centre, it returns any cargo to
         * the port and resets.
         */
        private void returnToSource() {

            if (golem.sourcePos == null) {
                reset();
                return;
            }

            golem.getNavigation().moveTo(golem.sourcePos.getX(), golem.sourcePos.getY(), golem.sourcePos.getZ(), 1.1);

            if (golem.distanceToSqr(Vec3.atCenterOf(golem.sourcePos)) < 2) {
                if (!golem.isCargoEmpty()) {
                    putBack();
                }

                reset();
            }
        }

        /**
         * Back to IDLE with no destination; sourcePos and cargo are kept. syncCarried then
         * republishes the first cargo entry, so the explicit clear lasts only when cargo is empty.
         */
        private void reset() {
            golem.workState = WorkState.IDLE;
            golem.destPos = null;
            if(!level.isClientSide()) {
                golem.entityData.set(CARRIED_RESOURCE, Optional.empty());
            }
            syncCarried();
        }
        /**
         * Same as reset, and also clears insertFailTicks.
         */
        private void resetAfterDelivery() {
            golem.workState = WorkState.IDLE;
            golem.destPos = null;
            golem.insertFailTicks = 0;
            if(!level.isClientSide()) {
                golem.entityData.set(CARRIED_RESOURCE, Optional.empty());
            }
            syncCarried();
        }

        /**
         * Walks toward home when farther than 2 blocks (4 squared). On ticks that are multiples of
         * 40 it looks for a new destination; if one is found, it pauses for 3 seconds and switches
         * to DELIVERING.
         */
        private void handleStuck() {

            // try getting closer to home
            if (golem.homePos != null &&
                    golem.distanceToSqr(Vec3.atCenterOf(golem.homePos)) > 4) {

                golem.getNavigation().moveTo(
                        golem.homePos.getX() + 0.5,
                        golem.homePos.getY(),
                        golem.homePos.getZ() + 0.5,
                        1.0
                );
            }

            // periodically rescan for new destination
            if (golem.tickCount % 40 == 0) {
                BlockPos dest = findNearbyDestination();

                if (dest != null) {
                    golem.destPos = dest;
                    golem.insertFailTicks = 0;
                    golem.startInteractionPause();

                    golem.workState = WorkState.DELIVERING;
                    return;
                }
            }

            if (golem.insertFailTicks > 20 * 300) { // ~5 min
                return;
            }
        }

        /**
         * Simulation only, with nothing moved. Items are offered slot by slot with the remainder
         * carried on, and any accepted amount counts; fluids count if a simulated fill takes more
         * than 0. Other resource types return false.
         */
        private boolean canInsert(@Nullable BlockEntity be, @Nullable ResourceAmount ra) {
            if (be == null || ra == null) return false;

            ResourceKey resource = ra.resource();
            long amount = ra.amount();

            if (resource instanceof ItemResource itemRes) {

                IItemHandler handler = level.getCapability(
                        Capabilities.ItemHandler.BLOCK,
                        be.getBlockPos(),
                        null
                );

                if (handler == null) return false;

                // Clamps the long amount into int range for the stack size.
                int toTry = (int) Math.min(amount, Integer.MAX_VALUE);
                ItemStack stack = itemRes.toItemStack(toTry);

                ItemStack remaining = stack;

                for (int i = 0; i < handler.getSlots(); i++) {
                    remaining = handler.insertItem(i, remaining, true); // simulate
                    if (remaining.isEmpty()) return true;
                }

                return remaining.getCount() < stack.getCount();
            }

            if (resource instanceof FluidResource fluidRes) {

                IFluidHandler handler = level.getCapability(
                        Capabilities.FluidHandler.BLOCK,
                        be.getBlockPos(),
                        null
                );

                if (handler == null) return false;

                int toTry = (int) Math.min(amount, Integer.MAX_VALUE);

                FluidStack stack = new FluidStack(fluidRes.fluid(), toTry);

                int filled = handler.fill(stack, IFluidHandler.FluidAction.SIMULATE);

                return filled > 0;
            }

            return false;
        }

        /**
         * The path is reissued only when navigation is idle, so a path in progress is not
         * recomputed every tick. Coming within √2 of the port centre switches to COLLECTING.
         */
        private void moveToSource() {

            if (golem.sourcePos == null) {
                reset();
                return;
            }

            BlockPos src = golem.sourcePos;

            if (!golem.getNavigation().isInProgress()) {

                golem.getNavigation().moveTo(
                        src.getX() + 0.5,
                        src.getY(),
                        src.getZ() + 0.5,
                        1.1
                );
            }

            if (golem.distanceToSqr(Vec3.atCenterOf(src)) < 2) {
                golem.workState = WorkState.COLLECTING;
            }
        }

        /**
         * Searches a 33 × 9 × 33 box (9801 positions) centred on the port, or on the golem when
         * there is no port. With an EXTRACT chip that has a destination, the first non-port
         * position checked returns that destination. Otherwise it returns the first position where
         * any cargo entry passes canInsert, or null if none does.
         */
        @Nullable
        private BlockPos findNearbyDestination() {

            BlockPos center =
                    golem.sourcePos != null ? golem.sourcePos : golem.blockPosition();

            int range = 16;

            for (BlockPos p : BlockPos.betweenClosed(
                    center.offset(-range, -4, -range),
                    center.offset(range, 4, range)
            )) {

                // Skips the source port so its own cargo is not delivered back to it.
                if (p.equals(golem.sourcePos)) continue;

                BlockEntity be = level.getBlockEntity(p);

                GolemAIData ai = golem.getAI();
                if(ai != null){
                    if(ai.type()== ChipAIType.EXTRACT){
                        OmniBlockTarget target = ai.destination();
                        if(target!=null)
                            return target.getPosition();
                    }
                }

                for(ResourceAmount ra : cargo){

                    if (canInsert(be, ra)) {
                        return p.immutable();
                    }}
            }

            return null;
        }

        /**
         * Resets on empty cargo; without a destination it searches, falling back to RETURNING when
         * nothing can take the cargo. It reissues the path whenever navigation finishes and
         * switches to DELIVERING within √2 of the target centre.
         */
        private void moveToDest() {
            if(golem.cargo.isEmpty()){
                reset();
                return;
            }
            if (golem.destPos == null) {

                BlockPos pos = findNearbyDestination();

                if (pos == null) {
                    golem.workState = WorkState.RETURNING;
                    return;
                }

                golem.destPos = pos;

                golem.getNavigation().moveTo(
                        pos.getX() + 0.5,
                        pos.getY(),
                        pos.getZ() + 0.5,
                        1.1
                );

                return;
            }

            if (golem.getNavigation().isDone()) {
                golem.getNavigation().moveTo(
                        golem.destPos.getX() + 0.5,
                        golem.destPos.getY(),
                        golem.destPos.getZ() + 0.5,
                        1.1
                );
            }

            if (golem.distanceToSqr(Vec3.atCenterOf(golem.destPos)) < 2) {

                golem.getNavigation().stop();
                golem.workState = WorkState.DELIVERING;
            }

            // stuck detection
            if (golem.getNavigation().isStuck()) {
                stuckTicks++;

                if (stuckTicks > 200) {
                    reset();
                }
            } else {
                stuckTicks = 0;
            }
        }

        /**
         * Performs the real transfer and returns the amount moved, or 0 when there is no handler
         * or the resource is neither an item nor a fluid. Example: for 16 iron where slot 0 takes
         * 10 and slot 1 takes 6, it returns 16.
         */
        private long tryInsert(@Nullable BlockEntity be, @Nullable ResourceAmount ra) {
            if (be == null || ra == null) return 0;

            ResourceKey resource = ra.resource();
            long amount = ra.amount();

            // =========================
            // ITEMS
            // =========================
            if (resource instanceof ItemResource itemRes) {

                IItemHandler handler = level.getCapability(
                        Capabilities.ItemHandler.BLOCK,
                        be.getBlockPos(),
                        null
                );

                if (handler == null) return 0;

                int toMove = (int) Math.min(amount, Integer.MAX_VALUE);
                ItemStack stack = itemRes.toItemStack(toMove);

                ItemStack remaining = stack;

                for (int i = 0; i < handler.getSlots(); i++) {
                    remaining = handler.insertItem(i, remaining, false);
                    if (remaining.isEmpty()) break;
                }

                // Units moved are the offered count minus the stack left over after the slots have
                // been tried.
                return stack.getCount() - remaining.getCount();
            }

            // =========================
            // FLUIDS (NeoForge Fluid API)
            // =========================
            if (resource instanceof FluidResource fluidRes) {

                IFluidHandler handler = level.getCapability(
                        Capabilities.FluidHandler.BLOCK,
                        be.getBlockPos(),
                        null
                );

                if (handler == null) return 0;

                int toMove = (int) Math.min(amount, Integer.MAX_VALUE);

                FluidStack stack = new FluidStack(
                        fluidRes.fluid(),
                        toMove
                );
                // Returns the millibuckets the handler actually accepted.
                return handler.fill(stack, IFluidHandler.FluidAction.EXECUTE);
            }

            return 0;
        }

        /**
         * Publishes the new first cargo entry to clients and marks the chunk for saving.
         */
        private void cargoChanged() {
            syncCarried();
            markForSave();
        }
    }
}
