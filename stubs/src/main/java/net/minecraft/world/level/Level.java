// Stand-in for Minecraft's Level (the host); a plain world holding block states, block entities and entities by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import javax.annotation.Nullable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blockStates = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    public Level(ResourceKey<Level> dimension, boolean isClientSide, RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.registryAccess = registryAccess;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Nullable
    public MinecraftServer getServer() {
        // Always null here, where a server-side level in the game gives its server, so
        // getRecipeManager throws unless a subclass overrides this.
        return null;
    }

    public RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        if (server == null) {
            // A client level in the game has its own recipe manager; here any level without a
            // server throws.
            throw new IllegalStateException("This level has no server, so no recipe manager");
        }
        return server.getRecipeManager();
    }

    public long getGameTime() {
        return gameTime;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blockStates.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /** Flag 1 tells the neighbours; the other flags (client sync, re-render) have nothing to do here. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Unlike the game, this calls neither the old state's onRemove nor the new state's
        // onPlace, sets no build-height limit and acts on flag 1 alone.
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            blockStates.remove(key);
        } else {
            blockStates.put(key, state);
        }
        BlockEntity existing = blockEntities.get(key);
        if (existing != null && (old.getBlock() != state.getBlock() || !(state.getBlock() instanceof EntityBlock))) {
            // Refined Storage's base block drops the contents of its block entity when it is removed.
            if (existing instanceof com.refinedmods.refinedstorage.common.support.BlockEntityWithDrops withDrops) {
                withDrops.getDrops().forEach(drop -> Block.popResource(this, key, drop));
            }
            existing.setRemoved();
            blockEntities.remove(key);
            existing = null;
        }
        if (existing != null) {
            existing.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.newBlockEntity(key, state);
            if (created != null) {
                setBlockEntity(created);
            }
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(key, old.getBlock());
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // The game leaves the block's fluid behind, so a waterlogged block turns to water; here
        // the position always becomes air and isMoving is ignored.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Breaks the block as mining does: on the server with drops, what Block.getDrops gives falls at the block. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock && this instanceof net.minecraft.server.level.ServerLevel server) {
            for (net.minecraft.world.item.ItemStack drop : Block.getDrops(state, server, pos, getBlockEntity(pos), breaker,
                    net.minecraft.world.item.ItemStack.EMPTY)) {
                Block.popResource(this, pos, drop);
            }
        }
        return removeBlock(pos, false);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities placed in this level. */
    protected java.util.Collection<BlockEntity> blockEntities() {
        return blockEntities.values();
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos key = blockEntity.getBlockPos().immutable();
        BlockEntity old = blockEntities.put(key, blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
    }

    /** There is no spawn protection here, so any player may interact anywhere. */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        // Always true here, even far outside the build height; the game answers false for unloaded
        // chunks.
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public void neighborChanged(BlockPos pos, Block sourceBlock, BlockPos sourcePos) {
        BlockState state = getBlockState(pos);
        state.handleNeighborChanged(this, pos, sourceBlock, sourcePos, false);
    }

    public void updateNeighborsAt(BlockPos pos, Block sourceBlock) {
        // Neighbours hear in Direction order, down, up, north, south, west, east; the game tells
        // west and east first.
        for (Direction direction : Direction.values()) {
            neighborChanged(pos.relative(direction), sourceBlock, pos);
        }
    }

    /** Comparators are not simulated. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    /** Redstone is not simulated, so no position is powered. */
    public boolean hasNeighborSignal(BlockPos pos) {
        return false;
    }

    /** Block ticks are not simulated. */
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    /** Client re-render and sync; nothing to do here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Sounds and particles of world events; nothing to do here. */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
    }

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        // This uses the outline shape's single bounding box and counts every live entity, dropped
        // items too; the game tests the collision shape and only entities that block building.
        VoxelShape shape = state.getShape(this, pos, context);
        AABB box = shape.bounds();
        AABB placed = new AABB(pos.getX() + box.minX, pos.getY() + box.minY, pos.getZ() + box.minZ,
                pos.getX() + box.maxX, pos.getY() + box.maxY, pos.getZ() + box.maxZ);
        for (Entity entity : entities) {
            if (!entity.isRemoved() && entity.getBoundingBox().intersects(placed)) {
                return false;
            }
        }
        return true;
    }

    /** Walks the ray in small steps and reports the first non-air block it enters. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = Math.sqrt(delta.x * delta.x + delta.y * delta.y + delta.z * delta.z);
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        BlockPos previous = BlockPos.containing(from.x, from.y, from.z);
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            // Any non-air block counts as a full cube, and the context's block and fluid modes are
            // ignored; the game tests each block's own shape, so a ray can pass through grass or a
            // slab's empty half.
            if (!getBlockState(pos).isAir()) {
                Direction face = Direction.UP;
                for (Direction d : Direction.values()) {
                    if (pos.relative(d).equals(previous)) {
                        face = d;
                        break;
                    }
                }
                return new BlockHitResult(point, face, pos, i == 0);
            }
            previous = pos;
        }
        Direction facing = Direction.UP;
        double best = -1;
        for (Direction d : Direction.values()) {
            double dot = -(d.getStepX() * delta.x + d.getStepY() * delta.y + d.getStepZ() * delta.z);
            if (dot > best) {
                best = dot;
                facing = d;
            }
        }
        return BlockHitResult.miss(to, facing, BlockPos.containing(to.x, to.y, to.z));
    }

    // ---- entities ----

    /** Posts EntityJoinLevelEvent; unless a listener cancels it, the entity is added to this level. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.add(entity);
        entity.onAddedToLevel();
        return true;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entities) {
            if (entity.getId() == id && !entity.isRemoved()) {
                return entity;
            }
        }
        return null;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : List.copyOf(entities)) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) {
                    result.add(cast);
                }
            }
        }
        return result;
    }

    public List<? extends Player> players() {
        List<Player> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !entity.isRemoved()) {
                result.add(player);
            }
        }
        return result;
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players()) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    // ---- capabilities (registered through NeoForge's RegisterCapabilitiesEvent) ----

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return getCapability(capability, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity blockEntity, @Nullable C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }
}
