// Stand-in for Refined Storage 2's PlatformSecurityNetworkComponent; a small working replacement.
package com.refinedmods.refinedstorage.common.api.security;

import com.refinedmods.refinedstorage.api.network.security.Permission;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;

import net.minecraft.server.level.ServerPlayer;

public interface PlatformSecurityNetworkComponent extends SecurityNetworkComponent {
    boolean isAllowed(Permission permission, ServerPlayer player);
}
