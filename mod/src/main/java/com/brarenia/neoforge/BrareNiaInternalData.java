/*
 * Bundles command data, disk, utility and crafting containers and a dirty flag.
 */
package com.brarenia.neoforge;

import net.minecraft.world.Container;

public record BrareNiaInternalData(
    OmniCommandData commandData,
    Container disks,
    Container utilitySlots,
    Container craftingSlots,
    boolean isDirty
) {
}
