// Stand-in for Minecraft's BlockEntity (the host); keeps its level, position, state, components and saved data.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import javax.annotation.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = blockState;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }

    /** Marks the data as changed; saving is done by whoever reads the block entity, so nothing more happens here. */
    public void setChanged() {
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        remove = true;
    }

    public void clearRemoved() {
        remove = false;
    }

    // ---- saved data ----

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /**
     * Returns only saveAdditional's output; Minecraft also merges the data components into this
     * tag.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    /**
     * Components in the tag are not read back, unlike Minecraft, which parses them after
     * loadAdditional.
     */
    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    // ---- client sync ----

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (!tag.isEmpty()) {
            loadWithComponents(tag, registries);
        }
    }

    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    // ---- data components (copied from and to the block's item) ----

    public DataComponentMap components() {
        return components;
    }

    /**
     * Keeps every component of the stack; Minecraft keeps only those that applyImplicitComponents
     * did not read.
     */
    public final void applyComponentsFromItemStack(ItemStack stack) {
        this.components = stack.getComponents();
        applyImplicitComponents(this.components::get);
    }

    /** Reads a stored name (a JSON text or string); null when it can't be read. */
    @Nullable
    protected static net.minecraft.network.chat.Component parseCustomNameSafe(String json, HolderLookup.Provider registries) {
        // Only a bare JSON string or an object's text field becomes literal text, anything else
        // gives null; Minecraft parses the full text component.
        try {
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(json);
            if (element.isJsonPrimitive()) {
                return net.minecraft.network.chat.Component.literal(element.getAsString());
            }
            if (element.isJsonObject() && element.getAsJsonObject().has("text")) {
                return net.minecraft.network.chat.Component.literal(element.getAsJsonObject().get("text").getAsString());
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    protected void applyImplicitComponents(DataComponentInput input) {
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    @FunctionalInterface
    protected interface DataComponentInput {
        @Nullable
        <T> T get(DataComponentType<T> type);
    }
}
