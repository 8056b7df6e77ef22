/*
 * Holds one OmniRootStorage, created with the object and exposed through a getter.
 */
package com.brarenia.neoforge;

public class BrareNiaStorage {
    public OmniRootStorage rootStorage = new OmniRootStorage();

    public OmniRootStorage getRootStorage() {
        return rootStorage;
    }
}
