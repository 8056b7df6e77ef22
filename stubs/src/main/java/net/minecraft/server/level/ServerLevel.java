// Stand-in for Minecraft's ServerLevel (the host); a server-side Level of a MinecraftServer.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();

    /** Creates the level and adds it to the server's levels. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.registryAccess());
        this.server = server;
        server.addLevel(this);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        // Builds a new list each call; the game returns its live player list.
        List<ServerPlayer> result = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof ServerPlayer player && !entity.isRemoved()) {
                result.add(player);
            }
        }
        return result;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        // Makes and keeps a blank chunk on first use; the game loads or generates chunks.
        return chunks.computeIfAbsent(new ChunkPos(pos), k -> new LevelChunk());
    }

    /** Particles are only drawn on clients; nothing is sent here. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                          double xDist, double yDist, double zDist, double speed) {
        // The game returns how many players were sent the particles; this stub always gives 0.
        return 0;
    }

    /** One level tick: game time advances, entities tick (removed ones leave) and every block entity with a ticker is ticked. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // The game's tick also runs weather, chunks and scheduled ticks.
        gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        entities.removeIf(Entity::isRemoved);
        for (BlockEntity blockEntity : List.copyOf(blockEntities())) {
            if (blockEntity.isRemoved()) {
                continue;
            }
            BlockState state = blockEntity.getBlockState();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                tickBlockEntity(entityBlock.getTicker(this, state, blockEntity.getType()), blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(BlockEntityTicker<T> ticker, BlockEntity blockEntity) {
        if (ticker != null) {
            ticker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), (T) blockEntity);
        }
    }
}
