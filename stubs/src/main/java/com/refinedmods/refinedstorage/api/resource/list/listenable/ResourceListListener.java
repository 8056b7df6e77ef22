// Stand-in for Refined Storage 2's ResourceListListener; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.list.listenable;

import com.refinedmods.refinedstorage.api.resource.list.MutableResourceList;

public interface ResourceListListener {
    void changed(MutableResourceList.OperationResult operationResult);
}
