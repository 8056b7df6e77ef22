/*
 * Does nothing if any argument is null. Otherwise it normalizes the data, hands that same object
 * to both the proxy and the menu, and clears the proxy's task and forced-crafting caches. For an
 * in-world grid it also resets the resource handlers. It then re-initializes the commands, marks
 * the proxy dirty and finally updates the block entity.
 */
package com.brarenia.neoforge;

/**
 * Applies command data received from the server to the menu, the storage proxy and,
 * for in-world grids, the block entity.
 */
public final class OmniCommandSlotSyncHelper {

    private OmniCommandSlotSyncHelper() {
    }

    public static void afterServerCommandSlotSync(
            AbstractBrareNiaContainerMenu menu,
            OmniStorageProxy storageProxy,
            OmniCommandData newData
    ) {
        if (menu == null || storageProxy == null || newData == null) {
            return;
        }

        // Normalizing first means the proxy, the menu and the block entity all get arrays of the
        // expected lengths, and all three share the one normalized object.
        newData = OmniCommandDataNormalizer.normalizeOrNew(newData);
        storageProxy.setUpdatedData(newData);
        menu.setDataClient(newData);
        // The caches are cleared before initializeCommands so that the commands are rebuilt from
        // the new data, not from stale entries.
        if (storageProxy.cachedTasks != null) {
            storageProxy.cachedTasks.clear();
        }
        if (storageProxy.blockForcedCrafting != null) {
            storageProxy.blockForcedCrafting.clear();
        }
        if (menu.brareNia instanceof InWorldBrareNia) {
            storageProxy.resetResourceHandlers();
        }
        storageProxy.initializeCommands();
        storageProxy.setDirty(true);

        if (menu.brareNia instanceof InWorldBrareNia inWorldBrareNia) {
            AbstractBrareNiaBlockEntity be = inWorldBrareNia.getBlockEntity();
            if (be != null) {
                // The block entity's controller is updated after the proxy has been rebuilt and is
                // then marked dirty, so the change is saved with it.
                be.updateOmniController(newData);
                be.markDataDirty();
            }
        }
    }
}
