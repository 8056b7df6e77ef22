// Stand-in for Refined Storage 2's EnergyItemHelper; a small working replacement.
package com.refinedmods.refinedstorage.common.api.support.energy;

/** Shared behaviour of items that carry energy. */
public interface EnergyItemHelper {
}
