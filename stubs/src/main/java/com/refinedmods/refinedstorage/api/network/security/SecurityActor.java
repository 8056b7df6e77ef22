// Stand-in for Refined Storage 2's SecurityActor; a small working replacement.
package com.refinedmods.refinedstorage.api.network.security;

/** Who asks a security component for permission. */
public interface SecurityActor {
}
