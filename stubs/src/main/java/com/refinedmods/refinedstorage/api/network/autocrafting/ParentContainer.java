// Stand-in for Refined Storage 2's ParentContainer; a small working replacement.
package com.refinedmods.refinedstorage.api.network.autocrafting;

/** What a pattern provider has been added into. */
public interface ParentContainer {
}
