// Stand-in for Refined Storage 2's Network; a small working replacement.
package com.refinedmods.refinedstorage.api.network;

import com.refinedmods.refinedstorage.api.network.node.container.NetworkNodeContainer;

import java.util.Set;
import javax.annotation.Nullable;

public interface Network {
    void addContainer(NetworkNodeContainer container);

    void removeContainer(NetworkNodeContainer container);

    void remove();

    void split(Set<Network> networks);

    void merge(Network network);

    @Nullable
    <T extends NetworkComponent> T getComponent(Class<T> componentType);
}
