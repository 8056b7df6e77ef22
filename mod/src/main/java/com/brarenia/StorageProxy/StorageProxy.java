/*
 * Contract for entities bound to a storage by UUID, polled each tick.
 */
package com.brarenia.StorageProxy;

import java.util.UUID;

public interface StorageProxy {
    void setStorageReference(UUID storageReference);
    UUID getStorageReference();
    void updateActiveness();
}
