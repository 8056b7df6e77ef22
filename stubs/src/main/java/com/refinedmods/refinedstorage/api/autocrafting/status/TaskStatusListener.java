// Stand-in for Refined Storage 2's TaskStatusListener; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.status;

/** Told about task changes of an autocrafting component. */
public interface TaskStatusListener {
}
