// Stand-in for Minecraft's NbtOps (the host): converts the codec value tree to and from tags.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag fromValue(Object value) {
        if (value instanceof Map<?, ?> map) {
            CompoundTag c = new CompoundTag();
            map.forEach((k, v) -> c.put(String.valueOf(k), fromValue(v)));
            return c;
        }
        if (value instanceof List<?> list) {
            ListTag l = new ListTag();
            for (Object o : list) l.add(fromValue(o));
            return l;
        }
        if (value instanceof Boolean b) return ByteTag.valueOf(b);
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        if (value instanceof Double d) return DoubleTag.valueOf(d);
        if (value instanceof String s) return StringTag.valueOf(s);
        if (value instanceof byte[] b) return new ByteArrayTag(b);
        if (value instanceof Tag t) return t;
        throw new IllegalArgumentException("Cannot turn into NBT: " + value);
    }

    @Override
    public Object toValue(Tag input) {
        if (input == null) return null;
        if (input instanceof CompoundTag c) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) map.put(k, toValue(c.get(k)));
            return map;
        }
        if (input instanceof ListTag l) {
            List<Object> list = new ArrayList<>();
            for (Tag t : l) list.add(toValue(t));
            return list;
        }
        // An int array comes out as a list of Integers, which fromValue turns into a ListTag of
        // IntTags, so a round trip here loses the IntArrayTag that the real NbtOps keeps.
        if (input instanceof IntArrayTag a) {
            List<Object> list = new ArrayList<>();
            for (int i : a.getAsIntArray()) list.add(i);
            return list;
        }
        if (input instanceof NumericTag n) return n.getAsNumber();
        if (input instanceof StringTag s) return s.getAsString();
        if (input instanceof ByteArrayTag b) return b.getAsByteArray();
        return null;
    }
}
