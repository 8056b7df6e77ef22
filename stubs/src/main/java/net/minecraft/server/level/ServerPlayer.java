// Stand-in for Minecraft's ServerPlayer (the host); a player on a server, with a connection to its client.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import javax.annotation.Nullable;
import java.util.OptionalInt;
import java.util.function.Consumer;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private int containerCounter;
    @Nullable
    private RegistryFriendlyByteBuf openedMenuData;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** Each tick the server sends the open menu's changes, closing it first if it may no longer stay open. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, buf -> {
        });
    }

    /**
     * Opens the provider's menu on the server side: it becomes this player's containerMenu. The extra data
     * is written as it would be for the client, and kept for it ({@link #getOpenedMenuData}).
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        openedMenuData = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        extraDataWriter.accept(openedMenuData);
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    /** Host side: the extra data written when the last menu opened, as the client receives it. */
    @Nullable
    public RegistryFriendlyByteBuf getOpenedMenuData() {
        return openedMenuData;
    }
}
