// Stand-in for Refined Storage 2's ResourceRepositoryFilter; a small working replacement.
package com.refinedmods.refinedstorage.api.resource.repository;

/** Decides whether an entry shows in a repository's view. */
@FunctionalInterface
public interface ResourceRepositoryFilter<T> {
    boolean test(ResourceRepository<T> repository, T resource);
}
