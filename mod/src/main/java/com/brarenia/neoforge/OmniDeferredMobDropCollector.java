/*
 * Routes a player's mob-kill drops into that player's storages that have the mob-deposit utility.
 * A qualifying death queues a pending entry holding the death position. As item entities join the
 * level near that position, onItemSpawn stores each one at once. Later, tick sweeps up any item
 * entities still lying within the radius, and retries on later ticks while none are found. Both
 * paths share the synchronized PENDING list and the same owner and utility checks, insert into
 * each eligible storage in turn, and leave whatever does not fit in the world.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.common.api.storage.PlayerActor;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class OmniDeferredMobDropCollector {
    /**
     * Delay in game ticks before a pending entry is first swept, and also between retries.
     */
    private static final int FIRST_DELAY_TICKS = 1;
    /**
     * Number of sweeps per entry: attempts starts at 0 and a retry is queued only while attempts +
     * 1 is below this, so an entry that keeps finding nothing runs 8 times. findPending also uses
     * this value as a tick window past runAt.
     */
    private static final int MAX_ATTEMPTS = 8;
    /**
     * Items older than this many ticks are skipped by the sweep.
     */
    private static final int MAX_AGE_TICKS = 80;
    /**
     * Used for both spawn matching and sweeping, and always compared squared, as 16.0.
     */
    private static final double RADIUS = 4.0D;
    /**
     * Shared by the event handlers and guarded by synchronizing on the list itself.
     */
    private static final List<PendingMobDrop> PENDING = new ArrayList<PendingMobDrop>();

    private OmniDeferredMobDropCollector() {}

    /**
     * Queues an entry only for a server-side death caused by a real, non-fake player who carries a
     * grid item or owns a registered storage.
     */
    public static void schedule(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        Player player = findPlayer(event.getSource());
        if (player == null || player instanceof FakePlayer || !hasAnyBrareNia(player)) return;
        Level level = entity.level();
        if (level.isClientSide || !(level instanceof ServerLevel)) return;
        ServerLevel serverLevel = (ServerLevel) level;
        Vec3 position = entity.position();
        // Drops are collected on a later tick, once the item entities exist in the world.
        long runAt = serverLevel.getGameTime() + FIRST_DELAY_TICKS;
        synchronized (PENDING) {
            PENDING.add(new PendingMobDrop(serverLevel.dimension(), position.x, position.y, position.z, player.getUUID(), runAt, 0));
        }
    }

    /**
     * Returns true only when the whole stack was stored; the join is then cancelled and the entity
     * discarded. A partial store replaces the entity's stack with the leftover and returns false.
     * The pending entry is not removed, so every item from the same death can match it.
     */
    public static boolean onItemSpawn(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity)) return false;
        ItemEntity itemEntity = (ItemEntity) event.getEntity();
        Level commonLevel = event.getLevel();
        if (commonLevel.isClientSide || !(commonLevel instanceof ServerLevel)) return false;
        ServerLevel level = (ServerLevel) commonLevel;

        PendingMobDrop drop = findPending(level, itemEntity.position());
        if (drop == null) return false;
        Player player = level.getPlayerByUUID(drop.player);
        if (player == null) return false;

        ItemStack stack = itemEntity.getItem();
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        List<ItemStack> original = new ArrayList<ItemStack>();
        original.add(stack.copy());
        List<ItemStack> leftovers = deposit(player, original, UtilityType.MOB_DEPOSIT);
        int remaining = count(leftovers);
        // Nothing was stored, which includes the case where the player has no eligible storage and
        // deposit hands back the input unchanged.
        if (remaining >= before) return false;

        if (remaining <= 0) {
            event.setCanceled(true);
            itemEntity.discard();
            return true;
        }

        // A single input stack yields at most one leftover, so the first non-empty one is the
        // whole remainder.
        ItemStack replacement = firstNonEmpty(leftovers);
        if (replacement == null) {
            event.setCanceled(true);
            itemEntity.discard();
            return true;
        }

        itemEntity.setItem(replacement.copy());
        return false;
    }

    /**
     * Pulls this dimension's due entries out under the lock, then processes them outside it so
     * that reschedule can take the lock again.
     */
    public static void tick(LevelTickEvent.Post event) {
        Level commonLevel = event.getLevel();
        if (commonLevel.isClientSide || !(commonLevel instanceof ServerLevel)) return;
        ServerLevel level = (ServerLevel) commonLevel;
        long now = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();
        List<PendingMobDrop> due = new ArrayList<PendingMobDrop>();

        synchronized (PENDING) {
            Iterator<PendingMobDrop> iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                PendingMobDrop drop = iterator.next();
                if (!drop.dimension.equals(dimension) || now < drop.runAt) continue;
                due.add(drop);
                iterator.remove();
            }
        }

        for (PendingMobDrop drop : due) {
            // Only an empty sweep is retried; an offline player or a handled sweep ends the entry.
            // For example, when a sweep with attempts 7 finds nothing, 7 + 1 < 8 is false, so the
            // entry is dropped after its eighth sweep.
            if (!collect(level, drop) && drop.attempts + 1 < MAX_ATTEMPTS) {
                reschedule(drop, now + FIRST_DELAY_TICKS);
            }
        }
    }

    /**
     * Checks the main inventory for a grid item, then any registered storage the player owns,
     * whether or not that storage has the mob-deposit utility. Ownership errors are swallowed so
     * the search goes on.
     */
    private static boolean hasAnyBrareNia(Player player) {
        for (ItemStack stack : player.getInventory().items) {
            if (!stack.isEmpty() && stack.getItem() instanceof BrareNiaBlockItem) return true;
        }

        for (OmniStorageProxy proxy : BrareNiaBlockItem.GLOBAL_STORAGES.values()) {
            if (proxy == null) continue;
            UUID owner = resolveOwner(proxy);
            if (owner != null && owner.equals(player.getUUID())) return true;
            try {
                if (TransferUtils.checkifOwned(player, proxy.id)) return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Inserts a copy of each stack into the eligible storages in the map's iteration order until
     * the copy is used up, and returns the unstored remainders. For example, 64 items with a first
     * storage taking 40 and a second taking 24 leave nothing. With no eligible storage, the input
     * list itself comes back.
     */
    private static List<ItemStack> deposit(Player player, List<ItemStack> stacks, UtilityType utility) {
        List<OmniStorageProxy> targets = new ArrayList<OmniStorageProxy>();
        for (OmniStorageProxy proxy : BrareNiaBlockItem.GLOBAL_STORAGES.values()) {
            if (isEligible(player, proxy, utility)) targets.add(proxy);
        }
        if (targets.isEmpty()) return stacks;

        List<ItemStack> leftovers = new ArrayList<ItemStack>();
        for (ItemStack stack : stacks) {
            ItemStack remaining = stack.copy();
            if (remaining.isEmpty()) continue;
            // Grid items are never stored, but they must stay in the world.
            if (remaining.getItem() instanceof BrareNiaBlockItem) {
                leftovers.add(remaining);
                continue;
            }
            for (OmniStorageProxy target : targets) {
                if (remaining.isEmpty()) break;
                try {
                    OmniRootStorage storage = target.getOrCreateStorage();
                    if (storage == null) continue;
                    long inserted = storage.insert(ItemResource.ofItemStack(remaining), remaining.getCount(), Action.EXECUTE, new PlayerActor("Depositor"));
                    if (inserted > 0L) remaining.shrink((int) inserted);
                } catch (Throwable ignored) {
                }
            }
            if (!remaining.isEmpty()) leftovers.add(remaining);
        }
        return leftovers;
    }

    /**
     * A storage is eligible when its resolved owner is this player, or TransferUtils reports
     * ownership, and the storage lists the utility. Null arguments or ownership errors make it
     * ineligible.
     */
    private static boolean isEligible(Player player, OmniStorageProxy proxy, UtilityType utility) {
        if (player == null || proxy == null || utility == null) return false;
        UUID owner = resolveOwner(proxy);
        boolean owned = owner != null && owner.equals(player.getUUID());
        if (!owned) {
            try {
                owned = TransferUtils.checkifOwned(player, proxy.id);
            } catch (Throwable ignored) {
                owned = false;
            }
        }
        return owned && hasUtility(proxy, utility);
    }

    /**
     * Prefers the cached owner; otherwise only a block form with both a level and a position can
     * be resolved.
     */
    private static UUID resolveOwner(OmniStorageProxy proxy) {
        if (proxy.player != null) return proxy.player;
        if (!proxy.isBlockForm || proxy.level == null || proxy.blockPos == null) return null;
        BlockEntity blockEntity = proxy.level.getBlockEntity(proxy.blockPos);
        if (blockEntity == null) return null;
        // Looks up the "placedBy" field through the class hierarchy and caches the owner on the proxy.
        Class<?> type = blockEntity.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("placedBy");
                field.setAccessible(true);
                Object value = field.get(blockEntity);
                // A field that is found but holds no UUID ends the search without walking further
                // up.
                if (!(value instanceof UUID)) return null;
                UUID owner = (UUID) value;
                proxy.player = owner;
                return owner;
            } catch (NoSuchFieldException ignored) {
                // Missing field: try the superclass. Passing Object leaves type null and ends with
                // no owner.
                type = type.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * The proxy's own utility set is checked first; the storage's set is consulted only on a miss,
     * and the call may create the storage.
     */
    private static boolean hasUtility(OmniStorageProxy proxy, UtilityType utility) {
        try {
            if (proxy.utilityTypes != null && proxy.utilityTypes.contains(utility)) return true;
            OmniRootStorage storage = proxy.getOrCreateStorage();
            return storage != null && storage.utilityTypes != null && storage.utilityTypes.contains(utility);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the first entry in the same dimension whose death point lies within RADIUS, skipping
     * entries more than MAX_ATTEMPTS ticks past runAt. For example, an entry with runAt 100 still
     * matches at game time 108 but not at 109.
     */
    private static PendingMobDrop findPending(ServerLevel level, Vec3 position) {
        long now = level.getGameTime();
        ResourceKey<Level> dimension = level.dimension();
        synchronized (PENDING) {
            for (PendingMobDrop drop : PENDING) {
                if (!drop.dimension.equals(dimension) || now > drop.runAt + MAX_ATTEMPTS) continue;
                if (position.distanceToSqr(new Vec3(drop.x, drop.y, drop.z)) <= RADIUS * RADIUS) return drop;
            }
        }
        return null;
    }

    /**
     * The causing entity takes priority over the direct entity, so the player is found either way
     * the attack was made.
     */
    private static Player findPlayer(DamageSource source) {
        if (source == null) return null;
        if (source.getEntity() instanceof Player) return (Player) source.getEntity();
        if (source.getDirectEntity() instanceof Player) return (Player) source.getDirectEntity();
        return null;
    }

    /**
     * Records are immutable, so a retry is a new entry with the same position and player, a new
     * runAt and one more attempt.
     */
    private static void reschedule(PendingMobDrop drop, long runAt) {
        synchronized (PENDING) {
            PENDING.add(new PendingMobDrop(drop.dimension, drop.x, drop.y, drop.z, drop.player, runAt, drop.attempts + 1));
        }
    }

    /**
     * Returns false only when no item entity matches, which drives a retry. An offline player
     * returns true so that the entry is dropped.
     */
    private static boolean collect(ServerLevel level, PendingMobDrop drop) {
        Player player = level.getPlayerByUUID(drop.player);
        if (player == null) return true;

        AABB box = new AABB(drop.x - RADIUS, drop.y - RADIUS, drop.z - RADIUS, drop.x + RADIUS, drop.y + RADIUS, drop.z + RADIUS);
        Vec3 center = new Vec3(drop.x, drop.y, drop.z);
        // The box narrows the query; the distance test then keeps only items inside the sphere of
        // RADIUS.
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, box, item -> item.isAlive()
                && !item.isRemoved()
                && item.getAge() <= MAX_AGE_TICKS
                && !item.getItem().isEmpty()
                && item.position().distanceToSqr(center) <= RADIUS * RADIUS);
        if (items.isEmpty()) return false;

        List<ItemStack> stacks = new ArrayList<ItemStack>();
        for (ItemEntity item : items) stacks.add(item.getItem().copy());
        List<ItemStack> leftovers = deposit(player, stacks, UtilityType.MOB_DEPOSIT);

        BlockPos pos = BlockPos.containing(drop.x, drop.y, drop.z);
        // Every matched entity is discarded, whatever dropped it. Remainders are spawned anew at
        // the integer corner of the death position's block rather than at their old positions.
        for (ItemEntity item : items) item.discard();
        for (ItemStack leftover : leftovers) {
            if (!leftover.isEmpty()) Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), leftover);
        }
        return true;
    }

    /**
     * Sums the counts of non-empty stacks, giving 0 for an empty list.
     */
    private static int count(List<ItemStack> stacks) {
        int total = 0;
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) total += stack.getCount();
        }
        return total;
    }

    private static ItemStack firstNonEmpty(List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) return stack;
        }
        return null;
    }

    /**
     * attempts counts earlier sweeps of the same death; runAt is in the level's game time.
     */
    private record PendingMobDrop(ResourceKey<Level> dimension, double x, double y, double z, UUID player, long runAt, int attempts) {}
}
