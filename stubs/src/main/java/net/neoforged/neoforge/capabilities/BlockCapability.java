// Stand-in for NeoForge's BlockCapability: a capability id for blocks, holding the block entity
// providers registered for it in RegisterCapabilitiesEvent and answering lookups from them.
package net.neoforged.neoforge.capabilities;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new ConcurrentHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    /** A capability whose context is the side of the block that is asked (null for no side). */
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>(name, typeClass);
    }

    @Override
    public String toString() {
        return name.toString();
    }

    /**
     * Asks the providers registered for the type of the block entity at pos (the given one, or the
     * level's when null) and returns the first non-null answer, or null.
     */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        BlockEntity be = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        if (be == null) {
            return null;
        }
        List<ICapabilityProvider<BlockEntity, C, T>> list = providers.get(be.getType());
        if (list == null) {
            return null;
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider : list) {
            T result = provider.getCapability(be, context);
            if (result != null) {
                return typeClass.cast(result);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    void addProvider(BlockEntityType<?> type, ICapabilityProvider<?, C, T> provider) {
        providers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>())
                .add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }
}
