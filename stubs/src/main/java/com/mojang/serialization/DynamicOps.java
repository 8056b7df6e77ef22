// Stand-in for DataFixerUpper's DynamicOps (the host's codec library). Codecs here encode to a plain Java
// value tree (Map<String,Object>, List<Object>, Number, Boolean, String); an ops converts that tree to and
// from its own format (NbtOps: Tag).
package com.mojang.serialization;

public interface DynamicOps<T> {
    /** Turns a plain value tree into this format. */
    T fromValue(Object value);

    /** Turns a value of this format into a plain value tree (null for an absent value). */
    Object toValue(T input);
}
