/*
 * Holds a preset as an array of commands plus an array of disabled flags, and converts it for
 * storage and networking. The Codec maps both arrays to lists and back. The StreamCodec writes
 * each array as a varint length followed by its entries. equals compares element by element, and
 * hashCode caches its result.
 */
package com.brarenia.Utils;

import com.google.common.primitives.Booleans;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brarenia.neoforge.OmniCommand;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class OmniPresetData {
    /**
     * The arrays are public and mutable, and nothing here ties their lengths together, so a
     * decoded preset keeps whatever lengths were stored.
     */
    public final OmniCommand[] commands;
    public final boolean[]     disabled;

    public OmniPresetData(OmniCommand[] commands, boolean[] disabled) {
        this.commands = commands;
        this.disabled = disabled;
    }

    /**
     * Encoding wraps the arrays as lists, and List.of rejects null elements, so a preset holding a
     * null command cannot be encoded this way; decoding copies the lists back into fresh arrays.
     */
    public static final Codec<OmniPresetData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            OmniCommand.COMMAND_CODEC.listOf().fieldOf("commands").forGetter(d -> List.of(d.commands)),
            Codec.BOOL.listOf().fieldOf("disabled").forGetter(d -> Booleans.asList(d.disabled))
    ).apply(inst, (cmds, dis) -> {
        OmniCommand[] c = cmds.toArray(new OmniCommand[0]);
        boolean[] d = new boolean[dis.size()];
        for (int i = 0; i < d.length; i++) d[i] = dis.get(i);
        return new OmniPresetData(c, d);
    }));

    public static final StreamCodec<RegistryFriendlyByteBuf, OmniPresetData> STREAM_CODEC =
            StreamCodec.of(OmniPresetData::write, OmniPresetData::read);

    private static void write(RegistryFriendlyByteBuf buf, OmniPresetData data) {
        // Commands come first and then flags, which is the order read consumes them; for example,
        // two commands and three flags are written as 2, cmd, cmd, 3, b, b, b.
        buf.writeVarInt(data.commands.length);
        for (OmniCommand cmd : data.commands) cmd.toNetwork(buf);

        buf.writeVarInt(data.disabled.length);
        for (boolean b : data.disabled) buf.writeBoolean(b);
    }

    private static OmniPresetData read(RegistryFriendlyByteBuf buf) {
        int cmdCount = buf.readVarInt();
        OmniCommand[] cmds = new OmniCommand[cmdCount];
        for (int i = 0; i < cmdCount; i++) cmds[i] = OmniCommand.fromNetwork(buf);

        int disCount = buf.readVarInt();
        boolean[] dis = new boolean[disCount];
        for (int i = 0; i < disCount; i++) dis[i] = buf.readBoolean();

        return new OmniPresetData(cmds, dis);
    }

    private transient int cachedHash;
    /**
     * hashDirty starts true and is only ever cleared, so the first hashCode result is reused for
     * the lifetime of the object.
     */
    private transient boolean hashDirty = true;

    @Override
    public int hashCode() {
        if (!hashDirty) return cachedHash;
        int h = 1;
        // Folds with 31 over commands and then flags, counting a null command as 0, so that
        // presets which are equal under equals get equal hashes.
        for (OmniCommand cmd : commands) h = 31 * h + (cmd == null ? 0 : cmd.hashCode());
        for (boolean b : disabled) h = 31 * h + (b ? 1 : 0);
        cachedHash = h;
        hashDirty = false;
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OmniPresetData other)) return false;
        // Checking lengths first keeps the index loops within the other preset's arrays, and the
        // cached hash fields are not compared.
        if (commands.length != other.commands.length) return false;
        if (disabled.length != other.disabled.length) return false;
        for (int i = 0; i < commands.length; i++)
            if (!Objects.equals(commands[i], other.commands[i])) return false;
        for (int i = 0; i < disabled.length; i++)
            if (disabled[i] != other.disabled[i]) return false;
        return true;
    }
}
