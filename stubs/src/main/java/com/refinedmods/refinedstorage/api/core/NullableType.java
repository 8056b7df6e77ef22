// Stand-in for Refined Storage 2's NullableType; a small working replacement.
package com.refinedmods.refinedstorage.api.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE_USE)
public @interface NullableType {
}
