/*
 * Passes root storage change notifications on to a container menu. The insert hooks return 0 and
 * do nothing else; only changed reaches the menu.
 */
package com.brarenia.Utils;

import com.brarenia.neoforge.AbstractBrareNiaContainerMenu;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;

public class OmniRootStorageListener implements RootStorageListener {

    public AbstractBrareNiaContainerMenu menu;

    public OmniRootStorageListener(AbstractBrareNiaContainerMenu menu) {
        this.menu = menu;
    }

    @Override
    public long beforeInsert(ResourceKey resource, long amount) {
        return 0;
    }

    @Override
    public long afterInsert(ResourceKey resource, long amount) {
        return 0;
    }

    @Override
    public void changed(MutableResourceList.OperationResult operationResult) {
        // Sends the resource and its signed change; the third argument is always null here.
        menu.onChanged(operationResult.resource(), operationResult.change(), null);

    }
}
