// Stand-in for Refined Storage 2's Platform; a small working replacement.
package com.refinedmods.refinedstorage.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import com.refinedmods.refinedstorage.common.support.containermenu.ExtendedMenuProvider;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Platform services Refined Storage needs: packets, menus, config, fluids and client helpers. */
public final class Platform {
    public static final Platform INSTANCE = new Platform();

    private static final long BUCKET_AMOUNT = 1000;

    private final Config config = new Config();
    /** A provider with opening data (ExtendedMenuProvider) writes it for the client. */
    private final MenuOpener menuOpener = (player, provider) -> {
        if (provider instanceof ExtendedMenuProvider<?> extended) {
            player.openMenu(provider, buf -> writeMenuData(extended, buf));
        } else {
            player.openMenu(provider);
        }
    };

    private Platform() {
    }

    public void sendPacketToServer(final CustomPacketPayload packet) {
        PacketDistributor.sendToServer(packet);
    }

    public void sendPacketToClient(final ServerPlayer player, final CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    private static <T> void writeMenuData(final ExtendedMenuProvider<T> provider, final RegistryFriendlyByteBuf buf) {
        provider.getMenuCodec().encode(buf, provider.getMenuData());
    }

    public MenuOpener getMenuOpener() {
        return menuOpener;
    }

    public Config getConfig() {
        return config;
    }

    /** Fluid amount of one bucket, in mB. */
    public long getBucketAmount() {
        return BUCKET_AMOUNT;
    }

    public boolean isKeyDown(final KeyMapping keyMapping) {
        return keyMapping.isDown();
    }

    /** One client tooltip line per text line (the image is drawn by nobody here). */
    public List<ClientTooltipComponent> processTooltipComponents(final ItemStack stack, final GuiGraphics graphics,
                                                                 final int mouseX,
                                                                 final Optional<TooltipComponent> image,
                                                                 final List<Component> lines) {
        // The stack, graphics, mouse position and image arguments go unused here, so a tooltip
        // image never becomes a line; the platform version also turns the image into a tooltip
        // component.
        final List<ClientTooltipComponent> result = new ArrayList<>(lines.size());
        for (final Component line : lines) {
            result.add(ClientTooltipComponent.create(line.getVisualOrderText()));
        }
        return result;
    }

    /** Drawing does nothing. */
    public void renderTooltip(final GuiGraphics graphics, final List<? extends ClientTooltipComponent> components,
                              final int x, final int y) {
    }

    /** Opens a menu for a player. */
    @FunctionalInterface
    public interface MenuOpener {
        void openMenu(ServerPlayer player, MenuProvider menuProvider);
    }

    /** Refined Storage's configuration, with its default values. */
    public static final class Config {
        /**
         * These energy values are fixed here, whereas the mod reads its settings from a config
         * file that users can change.
         */
        private final PortableGridEntry portableGrid = new PortableGridEntry(5, 5);
        private final DiskDriveEntry diskDrive = new DiskDriveEntry(10);

        public PortableGridEntry getPortableGrid() {
            return portableGrid;
        }

        public DiskDriveEntry getDiskDrive() {
            return diskDrive;
        }

        public record PortableGridEntry(long getExtractEnergyUsage, long getInsertEnergyUsage) {
        }

        public record DiskDriveEntry(long getEnergyUsage) {
        }
    }
}
