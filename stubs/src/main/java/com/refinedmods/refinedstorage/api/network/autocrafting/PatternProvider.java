// Stand-in for Refined Storage 2's PatternProvider; a small working replacement.
package com.refinedmods.refinedstorage.api.network.autocrafting;

import com.refinedmods.refinedstorage.api.autocrafting.Pattern;
import com.refinedmods.refinedstorage.api.autocrafting.status.TaskStatus;
import com.refinedmods.refinedstorage.api.autocrafting.task.ExternalPatternSink;
import com.refinedmods.refinedstorage.api.autocrafting.task.Task;
import com.refinedmods.refinedstorage.api.autocrafting.task.TaskId;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.Collection;
import java.util.List;

/** Something that holds patterns and runs tasks for them. */
public interface PatternProvider {
    void onAddedIntoContainer(ParentContainer parentContainer);

    void onRemovedFromContainer(ParentContainer parentContainer);

    void addTask(Task task);

    void cancelTask(TaskId taskId);

    List<TaskStatus> getTaskStatuses();

    long getAmount(ResourceKey resource);

    void receivedExternalIteration();

    ExternalPatternSink.Result accept(Pattern pattern, Collection<ResourceAmount> resources, Action action);
}
