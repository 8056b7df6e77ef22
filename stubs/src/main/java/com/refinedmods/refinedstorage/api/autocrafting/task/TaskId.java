// Stand-in for Refined Storage 2's TaskId; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.task;

import java.util.UUID;

public record TaskId(UUID id) {
}
