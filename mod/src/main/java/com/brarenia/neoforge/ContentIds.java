/*
 * Holds two resource locations built by ModUtil.OmniIdentifier, for the grid and for the energy
 * upgrade, as constants of a class that cannot be instantiated.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.ModUtil;

import net.minecraft.resources.ResourceLocation;

public final class ContentIds {
    public static final ResourceLocation omni_grid = ModUtil.OmniIdentifier("omni_grid");
    public static final ResourceLocation OMNI_ENERGY_UPGRADE = ModUtil.OmniIdentifier("energy_upgrade");
private ContentIds() {
    // Prevent instantiation
}
}
