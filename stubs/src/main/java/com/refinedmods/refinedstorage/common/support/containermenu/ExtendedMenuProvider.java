// Stand-in for Refined Storage 2's ExtendedMenuProvider; a small working replacement (a menu provider with opening data).
package com.refinedmods.refinedstorage.common.support.containermenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.world.MenuProvider;

public interface ExtendedMenuProvider<T> extends MenuProvider {
    T getMenuData();

    StreamEncoder<RegistryFriendlyByteBuf, T> getMenuCodec();
}
