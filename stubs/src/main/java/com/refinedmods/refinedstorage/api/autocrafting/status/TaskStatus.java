// Stand-in for Refined Storage 2's TaskStatus; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.status;

import com.refinedmods.refinedstorage.api.autocrafting.task.TaskId;

/** A snapshot of a running task. */
public record TaskStatus(TaskId id) {
}
