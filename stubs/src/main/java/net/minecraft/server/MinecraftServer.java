// Stand-in for Minecraft's MinecraftServer (the host); holds its levels, players, recipes and tick count.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import javax.annotation.Nullable;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

public class MinecraftServer {
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private int tickCount;

    /** A server with an overworld; more levels join by being created with this server. */
    public MinecraftServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        new ServerLevel(this, Level.OVERWORLD);
    }

    /** Called by ServerLevel's constructor. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /** Queues a task for the start of the next server tick. */
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    /** One server tick: queued tasks run, then every level ticks and LevelTickEvent.Post is posted for it. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
        for (ServerLevel level : levels.values().toArray(new ServerLevel[0])) {
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
    }
}
