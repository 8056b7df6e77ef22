package com.brarenia.neoforge;

import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Static helpers for ownership and utility checks on an OmniStorageProxy.
 */
public final class OmniDepositerPatchHelper {
    private OmniDepositerPatchHelper() {}


    // ─────────────────────────────────────────────────────────────────────────
    //  resolveOwner
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Determine the owner UUID of this OmniStorageProxy.
     *
     * Uses proxy.player if set. For block-form storages, falls back to the
     * block entity's "placedBy" field, read via reflection, and caches it
     * on the proxy.
     *
     * Returns null if none can be determined.
     */
    public static UUID resolveOwner(OmniStorageProxy proxy) {
        // A null proxy, or one with no recorded owner, yields null.
        if (proxy == null) return null;

        // Already stored on the proxy
        if (proxy.player != null) return proxy.player;

        // Only block-form storages with a level and position can fall back to the block entity.
        if (!proxy.isBlockForm) return null;
        if (proxy.level == null) return null;
        if (proxy.blockPos == null) return null;

        // Read from the block entity's "placedBy" field via reflection
        BlockEntity blockEntity = proxy.level.getBlockEntity(proxy.blockPos);
        if (blockEntity == null) return null;

        // Walk the class hierarchy looking for a field named "placedBy"
        Class<?> cls = blockEntity.getClass();
        // Checks subclasses first. The first class that declares placedBy decides, even if its
        // value is not a UUID.
        while (cls != null) {
            try {
                Field f = cls.getDeclaredField("placedBy");
                f.setAccessible(true);
                Object val = f.get(blockEntity);
                if (val instanceof UUID uuid) {
                    proxy.player = uuid; // cache it
                    return uuid;
                }
                return null; // field found but null / non-UUID
            } catch (NoSuchFieldException ignored) {
                cls = cls.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }


    // ─────────────────────────────────────────────────────────────────────────
    //  isBlockOwner
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns true if the player is the resolved owner of the storage
     * registered under this storageId.
     */
    public static boolean isBlockOwner(Player player, UUID storageId) {
        // Storages missing from GLOBAL_STORAGES, or without a resolvable owner, are never owned.
        if (player == null) return false;
        if (storageId == null) return false;

        Object entry = BrareNiaBlockItem.GLOBAL_STORAGES.get(storageId);
        if (!(entry instanceof OmniStorageProxy proxy)) return false;

        UUID owner = resolveOwner(proxy);
        if (owner == null) return false;

        return owner.equals(player.getUUID());
    }


    // ─────────────────────────────────────────────────────────────────────────
    //  hasUtility
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns true if this storage has the given UtilityType, either on the
     * proxy itself or on its OmniRootStorage.
     */
    public static boolean hasUtility(OmniStorageProxy proxy, UtilityType type) {
        if (proxy == null) return false;
        if (type == null) return false;
        // Check the direct utilityTypes set on the proxy first
        if (proxy.utilityTypes != null && proxy.utilityTypes.contains(type))
            return true;
        // Fall back to the OmniRootStorage
        OmniRootStorage root = proxy.getOrCreateStorage();
        if (root == null) return false;
        if (root.utilityTypes == null) return false;
        return root.utilityTypes.contains(type);
    }


    // ─────────────────────────────────────────────────────────────────────────
    //  isEligible
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Full eligibility check: storage is not a dirty item-form storage,
     * is owned by the player, and has the requested UtilityType.
     */
    public static boolean isEligible(Player player, OmniStorageProxy proxy,
                                     UtilityType type) {
        if (player == null) return false;
        if (proxy == null) return false;
        if (type == null) return false;
        // Dirty item-form storages are always rejected. Block-form storages pass whatever their
        // dirty state.
        if (proxy.isDirty() && !proxy.isBlockForm) return false;

        // Ownership: the resolved owner matches, or TransferUtils reports it as owned
        UUID owner = resolveOwner(proxy);
        // TransferUtils.checkifOwned is consulted only when the resolved owner is missing or
        // different.
        if (owner == null || !owner.equals(player.getUUID())) {
            if (!TransferUtils.checkifOwned(player, proxy.id)) return false;
        }

        return hasUtility(proxy, type);
    }
}
