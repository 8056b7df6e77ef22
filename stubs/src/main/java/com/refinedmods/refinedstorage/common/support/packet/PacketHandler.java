// Stand-in for Refined Storage 2's PacketHandler; a small working replacement.
package com.refinedmods.refinedstorage.common.support.packet;

@FunctionalInterface
public interface PacketHandler<T> {
    void handle(T packet, PacketContext context);
}
