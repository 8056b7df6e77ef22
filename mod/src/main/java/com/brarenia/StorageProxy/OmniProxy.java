/*
 * Interface for objects that can store and return a single UUID reference.
 */
package com.brarenia.StorageProxy;

import java.util.UUID;

public interface OmniProxy {


    public void setStorageReference(UUID quotaReference);

    public UUID getStorageReference();


}
