// Stand-in for Refined Storage 2's AutocraftingNetworkComponent; a small working replacement.
package com.refinedmods.refinedstorage.api.network.autocrafting;

import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.autocrafting.PatternLayout;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.autocrafting.preview.Preview;
import com.refinedmods.refinedstorage.api.autocrafting.preview.TreePreview;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatus;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatusListener;
import com.refinedmods.refinedstorage.api.autocrafting.task.ExternalPatternSink;
import com.refinedmods.refinedstorage.api.autocrafting.task.TaskId;
import com.refinedmods.refinedstorage.api.network.NetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;

/** The autocrafting part of a network: its patterns, previews and tasks. */
public interface AutocraftingNetworkComponent extends NetworkComponent {
    void addListener(PatternListener listener);

    void removeListener(PatternListener listener);

    void addListener(TaskStatusListener listener);

    void removeListener(TaskStatusListener listener);

    Set<Pattern> getPatterns();

    List<Pattern> getPatternsByOutput(ResourceKey output);

    Set<ResourceKey> getOutputs();

    boolean contains(AutocraftingNetworkComponent component);

    @Nullable
    PatternProvider getProviderByPattern(Pattern pattern);

    EnsureResult ensureTask(ResourceKey resource, long amount, Actor actor, CancellationToken cancellationToken);

    CompletableFuture<Optional<Preview>> getPreview(ResourceKey resource, long amount,
                                                    CancellationToken cancellationToken);

    CompletableFuture<Optional<TreePreview>> getTreePreview(ResourceKey resource, long amount,
                                                            CancellationToken cancellationToken);

    CompletableFuture<Long> getMaxAmount(ResourceKey resource, CancellationToken cancellationToken);

    Optional<TaskId> startTask(ResourceKey resource, long amount, Actor actor, boolean notify,
                               CancellationToken cancellationToken);

    List<TaskStatus> getStatuses();

    void cancel(TaskId taskId);

    void cancelAll();

    List<ExternalPatternSink> getSinksByPatternLayout(PatternLayout patternLayout);

    enum EnsureResult {
        TASK_CREATED,
        TASK_ALREADY_RUNNING,
        MISSING_RESOURCES
    }
}
