// Stand-in for Minecraft's NbtIo (the host): real binary NBT writing and reading.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    /** Writes a named root compound: id, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    /** Writes a root tag without a name (the network form): id, payload. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    /** Reads a root tag without a name (the network form); returns null for an end tag. */
    public static Tag readAnyTag(DataInput in) throws IOException {
        byte id = in.readByte();
        return id == Tag.TAG_END ? null : readPayload(id, in);
    }

    static Tag readPayload(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(readPayload(type, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String name = in.readUTF();
                    c.put(name, readPayload(t, in));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            default: throw new IOException("Unknown NBT tag id " + id);
        }
    }
}
