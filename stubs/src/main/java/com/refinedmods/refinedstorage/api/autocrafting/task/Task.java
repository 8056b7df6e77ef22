// Stand-in for Refined Storage 2's Task; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.task;

/** A running autocrafting job. */
public interface Task {
}
