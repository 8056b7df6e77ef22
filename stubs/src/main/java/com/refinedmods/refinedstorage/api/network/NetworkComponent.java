// Stand-in for Refined Storage 2's NetworkComponent; a small working replacement.
package com.refinedmods.refinedstorage.api.network;

/** A part of a network, looked up with Network.getComponent. */
public interface NetworkComponent {
}
