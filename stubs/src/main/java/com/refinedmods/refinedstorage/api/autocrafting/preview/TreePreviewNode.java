// Stand-in for Refined Storage 2's TreePreviewNode; a small working replacement.
package com.refinedmods.refinedstorage.api.autocrafting.preview;

import com.refinedmods.refinedstorage.api.resource.ResourceKey;

import java.util.List;

/** One step of a calculation: a resource, split into taken from storage, missing and crafted. */
public class TreePreviewNode {
    private final ResourceKey resource;
    private final long available;
    private final long missing;
    private final long toCraft;
    private final List<TreePreviewNode> children;

    public TreePreviewNode(final ResourceKey resource, final long available, final long missing,
                           final long toCraft, final List<TreePreviewNode> children) {
        this.resource = resource;
        this.available = available;
        this.missing = missing;
        this.toCraft = toCraft;
        this.children = List.copyOf(children);
    }

    public ResourceKey getResource() {
        return resource;
    }

    long getAvailable() {
        return available;
    }

    long getMissing() {
        return missing;
    }

    public long getToCraft() {
        return toCraft;
    }

    public List<TreePreviewNode> getChildren() {
        return children;
    }
}
