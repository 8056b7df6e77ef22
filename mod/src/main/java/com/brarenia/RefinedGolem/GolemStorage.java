/*
 * Presents a storage golem's cargo slots to Refined Storage as a root storage, a network and that
 * network's storage component at once, so exporter transfer strategies can pull resources out of
 * the golem. doExport drives the flow: it builds strategies from the registered factories and
 * passes this object in as the network. Each strategy then reaches the cargo through getComponent
 * and extract. The exportLimit field is set only around each transfer call and caps what extract
 * hands out. Listener, source, container, split and merge calls are accepted and ignored, so the
 * object never joins a real network graph.
 */
package com.brarenia.RefinedGolem;

import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.Network;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.network.node.container.NetworkNodeContainer;
import com.refinedmods.refinedstorage.api.network.node.exporter.ExporterTransferStrategy;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.TrackedResourceAmount;
import com.refinedmods.refinedstorage.api.storage.root.RootStorage;
import com.refinedmods.refinedstorage.api.storage.root.RootStorageListener;
import com.refinedmods.refinedstorage.api.storage.tracked.TrackedResource;
import com.refinedmods.refinedstorage.common.api.RefinedStorageApi;
import com.refinedmods.refinedstorage.common.api.exporter.ExporterTransferStrategyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public class GolemStorage implements RootStorage, Network, StorageNetworkComponent {

    /**
     * The golem whose cargo backs every read and write here; it also supplies the level and
     * upgrades that doExport hands to each strategy factory.
     */
    private StorageGolem golem;

    public GolemStorage(StorageGolem storageGolem) {
        this.golem = storageGolem;
    }

    /**
     * Listener registration is ignored, so listeners added here never receive change
     * notifications.
     */
    @Override
    public void addListener(RootStorageListener rootStorageListener) {

    }

    @Override
    public void removeListener(RootStorageListener rootStorageListener) {

    }

    @Override
    public long get(ResourceKey resourceKey) {
        // Only the first nine slots are checked. The result is the sum of the amounts in all slots
        // holding the key, or 0 if none of them does.
        long total = 0;
        for (int i = 0; i < 9; i++){
            if (golem.cargo.get(i) != null) {
                if (golem.cargo.get(i) != null && golem.cargo.get(i).resource().equals(resourceKey)) {
                    total += golem.cargo.get(i).amount();
                }
            }
        }

        return total;
    }

    @Override
    public boolean contains(ResourceKey resourceKey) {
        // True only when the slots that get sums hold more than zero of the key in total, for
        // example slots with 0 and 5 give 5.
        return get(resourceKey) > 0;
    }

    @Override
    public void sortSources() {

    }

    @Override
    public void addSource(Storage storage) {

    }

    @Override
    public void removeSource(Storage storage) {

    }

    @Override
    public boolean hasSource(Predicate<Storage> predicate) {
        return false;
    }

    /**
     * Builds a new list of the non-null slots across the whole cargo size, not only the first
     * nine, in slot order; empty slots are left out rather than listed with zero.
     */
    public List<ResourceAmount> getResources() {
        List<ResourceAmount> snapshot = new ArrayList<>();

        for (int i = 0; i < golem.cargo.size(); i++) {
            ResourceAmount ra = golem.cargo.get(i);
            if (ra != null) {
                snapshot.add(ra);
            }
        }

        return snapshot;
    }

    /**
     * Tries each registered exporter strategy factory in registry order against the block at pos
     * from side dir, offering every non-empty cargo entry in slot order to each strategy; the
     * first transfer reported as EXPORTED ends the call with true, otherwise the result is false.
     */
    public boolean doExport(BlockPos pos, Direction dir, long limit) {

        // Try each registered strategy until one works
        for (ExporterTransferStrategyFactory factory :
                RefinedStorageApi.INSTANCE.getExporterTransferStrategyRegistry().getAll()) {

            ExporterTransferStrategy strategy = factory.create(
                    (ServerLevel) golem.level(),
                    pos,
                    dir,
                    new GolemUpgradeState(golem),
                    false
            );

            // Factories that yield no strategy for this target are skipped.
            if (strategy == null) continue;

            // Try to export each resource in golem cargo
            for (ResourceAmount ra : getAll()) {
                if (ra.amount() <= 0) continue;

                // The strategy pulls from this storage through extract, which reads exportLimit;
                // setting it just for this transfer caps how much one transfer may take, and
                // resetting it to -1 lifts the cap for any other extract call.
                this.exportLimit = limit;
                ExporterTransferStrategy.Result result =
                        strategy.transfer(ra.resource(), Actor.EMPTY, this);
                this.exportLimit = -1;

                if (result == ExporterTransferStrategy.Result.EXPORTED) {
                    return true; // stop after first successful export
                }
            }
        }

        return false;
    }


    private boolean hasFreeSlot() {
        for (int i = 0; i < golem.cargo.size(); i++) {
            if (golem.cargo.get(i) == null) return true;

            ResourceAmount ra = golem.cargo.get(i);
            if (ra.amount() < golem.cargo.getMaxAmount(ra.resource()))
                return true;
        }
        return false;
    }



    @Override
    public Optional<TrackedResource> findTrackedResourceByActorType(ResourceKey resource, Class<? extends Actor> actorType) {
        return Optional.empty();
    }

    private int findSlot(ResourceKey resource) {
        for (int i = 0; i < golem.cargo.size(); i++) {
            ResourceAmount ra = golem.cargo.get(i);
            if (ra != null && ra.resource().equals(resource)) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Per-transfer cap read by extract, where 0 or below means no cap; it is assigned only inside
     * doExport.
     */
    private long exportLimit = -1;

    @Override
    public long extract(ResourceKey resource, long amount, Action action, Actor actor) {
        // Only the first slot holding the resource is drawn from, even if later slots hold more of
        // it; nothing is taken when no slot holds it.
        int slot = findSlot(resource);
        if (slot < 0) return 0;

        long current = golem.cargo.getAmount(slot);
        // Example: the slot holds 40, the caller asks for 64 and exportLimit is 16, so min(64, 40)
        // = 40 and then min(40, 16) = 16 is taken.
        long max = Math.min(amount, current);

        // If exportLimit exists, enforce it
        if (exportLimit > 0) {
            max = Math.min(max, exportLimit);
        }

        long taken = max;

        // With Action.SIMULATE the same amount is reported but the slot is left unchanged.
        if (action == Action.EXECUTE) {
            golem.cargo.shrink(slot, taken);
        }

        return taken;
    }


    @Override
    public long insert(ResourceKey resource, long amount, Action action, Actor actor) {
        // Zero or negative amounts are rejected before any slot is touched.
        if (amount <= 0) return 0;

        for (int i = 0; i < golem.cargo.size(); i++) {
            ResourceAmount ra = golem.cargo.get(i);

            // Slots are tried in order, empty ones or those already holding the resource; the call
            // returns as soon as one slot accepts anything, so a remainder is not offered to later
            // slots, and insertIntoSlot decides how much fits and whether the action commits.
            if (ra == null || ra.resource().equals(resource)) {
                long accepted = golem.insertIntoSlot(i, resource, amount, action);
                if (accepted > 0) return accepted;
            }
        }

        return 0;
    }


    @Override
    public Collection<ResourceAmount> getAll() {
        List<ResourceAmount> result = new ArrayList<>();

        for (int i = 0; i < golem.cargo.size(); i++) {
            ResourceAmount ra = golem.cargo.get(i);
            if (ra != null) {
                result.add(ra);
            }
        }

        return result;
    }

    @Override
    public long getStored() {
        // Sums the same first nine slots that get covers, through the cargo's getAmount.
        long sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += golem.cargo.getAmount(i);
        }
        return sum;
    }

    @Override
    public void addContainer(NetworkNodeContainer networkNodeContainer) {

    }

    @Override
    public void removeContainer(NetworkNodeContainer networkNodeContainer) {

    }

    @Override
    public void remove() {

    }

    @Override
    public void split(Set<Network> set) {

    }

    @Override
    public void merge(Network network) {

    }

    @Override
    public <I extends NetworkComponent> I getComponent(Class<I> aClass) {
        // We only expose StorageComponent
        if (aClass.isAssignableFrom(StorageNetworkComponent.class)) {
            return aClass.cast(this);
        }
        return null;
    }

    @Override
    public List<TrackedResourceAmount> getResources(Class<? extends Actor> actorType) {
        // Pairs each cargo entry with its tracked resource; because findTrackedResourceByActorType
        // always returns empty, the tracked part is always null.
        return getAll().stream()
                .map(resourceAmount -> new TrackedResourceAmount(
                        resourceAmount,
                        findTrackedResourceByActorType(resourceAmount.resource(), actorType).orElse(null)
                ))
                .toList();
    }

    @Override
    public boolean contains(Storage storage) {
        return false;
    }
}
