/*
 * Packs a container's non-empty slots into a compact byte stream and unpacks it again. The stream
 * holds one version byte, then one record per stack: slot byte, VarInt item id, count byte, and
 * the stack's component patch as length-prefixed network NBT. write() wraps the bytes as {C: {C:
 * byte[]}}, and read() walks that same nesting before decoding the records into the container,
 * stopping quietly when a level is missing or the version differs. saveToItem takes a separate
 * path, storing copies of all slots in an item's container component.
 */
package com.brarenia.neoforge;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public final class ContainerUtilCompact {
    /**
     * Used both as the outer compound key and as the key of the byte array inside it.
     */
    private static final String TAG_KEY = "C";
    /**
     * read() rejects any stream whose first byte differs from this value.
     */
    private static final byte VERSION = (byte) 1;

    private ContainerUtilCompact() {}

    // ---------- WRITE (compact custom format stored under TAG_KEY) ----------
    public static net.minecraft.nbt.CompoundTag write(net.minecraft.world.Container container,
                                                      net.minecraft.core.HolderLookup.Provider provider) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(VERSION);

        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (stack.isEmpty()) continue;

            // read() decodes this with readUnsignedByte, so slot indices round-trip only within
            // 0..255; the same holds for the count byte below.
            buf.writeByte(i);                         // slot (unsigned byte)
            buf.writeVarInt(Item.getId(stack.getItem())); // item id
            buf.writeByte(stack.getCount());          // count (byte)

            // COMPONENTS: write patch as compound
            var patch = stack.getComponentsPatch();
            // If encoding fails the patch becomes an empty compound, so the record is still
            // written and read() simply applies no components.
            var encodedTag = DataComponentPatch.CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), patch).result()
                    .orElse(new CompoundTag());
            CompoundTag encoded;
            // The length-prefixed helper only takes compounds, so a non-compound encoding is
            // wrapped under "data".
            if (encodedTag instanceof CompoundTag c) {
                encoded = c;
            } else {
                encoded = new CompoundTag();
                encoded.put("data", encodedTag);
            }
            writeLengthPrefixedCompound(buf, encoded);
        }

        // Put the encoded bytes into a CompoundTag under TAG_KEY
        CompoundTag out = new CompoundTag();
        // Nothing has been read from buf, so writerIndex equals the number of bytes written.
        byte[] bytes = new byte[buf.writerIndex()];
        buf.getBytes(0, bytes);
        // store inner marker tag so read() can find TAG_KEY
        CompoundTag inner = new CompoundTag();
        inner.putByteArray(TAG_KEY, bytes);
        out.put(TAG_KEY, inner);
        return out;
    }

    // ---------- READ (expects TAG_KEY in the provided root tag) ----------
    public static void read(CompoundTag tag, Container container, HolderLookup.Provider provider) {
        if (!tag.contains(TAG_KEY)) return;
        CompoundTag inner = tag.getCompound(TAG_KEY);
        if (!inner.contains(TAG_KEY, Tag.TAG_BYTE_ARRAY)) return;
        byte[] data = inner.getByteArray(TAG_KEY);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        // An empty array carries no version byte, so nothing is loaded.
        if (!buf.isReadable()) return;

        byte version = buf.readByte();
        if (version != VERSION) {
            System.err.println("[ContainerUtilCompact] Unknown version: " + version);
            return;
        }

        // Three bytes is the smallest possible record head: slot, a one-byte VarInt id and count.
        // The patch length prefix is checked separately in readLengthPrefixedCompound.
        while (buf.isReadable() && buf.readableBytes() >= 3) {
            int slot = buf.readUnsignedByte();
            int itemId = buf.readVarInt();
            int count = buf.readUnsignedByte();

            Item item = Item.byId(itemId);
            ItemStack stack = new ItemStack(item, count);

            // The patch entry is always consumed, even when it yields null, so the next record
            // starts at the right byte.
            CompoundTag patchTag = readLengthPrefixedCompound(buf);
            if (patchTag != null && !patchTag.isEmpty()) {
                DataComponentPatch.CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), patchTag)
                        .resultOrPartial(err -> System.err.println("[ContainerUtilCompact] Patch decode failed: " + err))
                        .ifPresent(stack::applyComponents);
            }

            // An out-of-range slot is dropped after its bytes are read, keeping the stream
            // aligned; slots absent from the stream keep their current contents.
            if (slot >= 0 && slot < container.getContainerSize()) {
                container.setItem(slot, stack);
            }
        }
    }

    // ---------- Helpers using ItemContainerContents (persist stacks into a single ItemStack) ----------
    public static void saveToItem(ItemStack stack, Container container) {
        // Empty slots are copied too, so list positions match container slot indices.
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            items.add(container.getItem(i).copy());
        }
        ItemContainerContents contents = ItemContainerContents.fromItems(items);
        stack.set(net.minecraft.core.component.DataComponents.CONTAINER, contents);
    }

    private static CompoundTag readLengthPrefixedCompound(FriendlyByteBuf buf) {
        // ensure there is a length prefix
        if (!buf.isReadable()) return null;

        int len = buf.readVarInt();
        // For a zero or negative length only the prefix is consumed. For a truncated entry, e.g.
        // len 10 with 4 bytes left, the 4 bytes are skipped, which empties the buffer and ends
        // read()'s loop.
        if (len <= 0 || buf.readableBytes() < len) {
            // defensive: skip what we can
            buf.skipBytes(Math.max(0, Math.min(len, buf.readableBytes())));
            return null;
        }

        // Peek the first byte; anything that is not a compound tag is skipped.
        int first = buf.getUnsignedByte(buf.readerIndex());
        // getUnsignedByte peeks without moving readerIndex, so skipBytes(len) below still covers
        // the whole entry.
        if (first != Tag.TAG_COMPOUND) {
            // Skip weird data to avoid desync
            buf.skipBytes(len);
            return null;
        }

        // Use a temporary buffer so readNbt cannot read past this entry.
        FriendlyByteBuf tmp = new FriendlyByteBuf(Unpooled.wrappedBuffer(buf.readBytes(len)));
        return tmp.readNbt();
    }

    /**
     * Writes a compound tag as a VarInt length followed by its network NBT encoding.
     */
    private static void writeLengthPrefixedCompound(FriendlyByteBuf buf, CompoundTag tag) {
        // Encoding into a scratch buffer first gives the byte length needed for the prefix.
        FriendlyByteBuf tmp = new FriendlyByteBuf(Unpooled.buffer());
        tmp.writeNbt(tag);
        int len = tmp.readableBytes();
        buf.writeVarInt(len);
        buf.writeBytes(tmp, len);
    }

    private static void applyPatchTag(ItemStack stack, CompoundTag tag, String errPrefix) {
        if (tag == null || tag.isEmpty()) return;
        DataComponentPatch.CODEC.parse(NbtOps.INSTANCE, tag)
                .resultOrPartial(e -> System.err.println(errPrefix + e))
                .ifPresent(stack::applyComponents);
    }
}
