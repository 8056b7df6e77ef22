// Stand-in for NeoForge's IContainerFactory: builds a client-side menu from the extra data the server sent.
package net.neoforged.neoforge.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

@FunctionalInterface
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data);

    /** These menus cannot be made without the server's extra data. */
    @Override
    default T create(int containerId, Inventory inventory) {
        throw new UnsupportedOperationException("This menu type needs the extra data the server sends");
    }
}
