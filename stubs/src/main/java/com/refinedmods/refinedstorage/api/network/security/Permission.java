// Stand-in for Refined Storage 2's Permission; a small working replacement.
package com.refinedmods.refinedstorage.api.network.security;

/** Something a security component allows or denies. */
public interface Permission {
}
