// Stand-in for Minecraft's ItemStack (the host); only what the mod calls. Holds its item, count and
// data components.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.ItemCapability;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /**
     * Count is read as any int here; Minecraft limits it to 1 through 99.
     */
    public static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            DataComponentPatch.CODEC.optionalFieldOf("components", DataComponentPatch.EMPTY).forGetter(ItemStack::getComponentsPatch)
    ).apply(instance, (item, count, patch) -> {
        ItemStack stack = new ItemStack(item, count);
        stack.applyComponents(patch);
        return stack;
    }));

    /** Writes a presence flag, then the stack as NBT through {@link #CODEC}. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                // Minecraft writes count, item and component patch straight to the buffer, and its
                // STREAM_CODEC refuses empty stacks; this stub sends a flag and NBT and carries
                // empty stacks in both codecs.
                if (stack.isEmpty()) {
                    buf.writeBoolean(false);
                } else {
                    buf.writeBoolean(true);
                    buf.writeNbt(CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow());
                }
            },
            buf -> {
                if (!buf.readBoolean()) {
                    return EMPTY;
                }
                Tag tag = buf.readNbt();
                return CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(EMPTY);
            });

    /** Same as {@link #STREAM_CODEC}, which also carries empty stacks. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = STREAM_CODEC;

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    /** Whether this stack, used as a tool, lets the block drop its loot. */
    public boolean isCorrectToolForDrops(BlockState state) {
        // Ignores this stack: Minecraft asks the stack's tool data, so a stack without it gives
        // false even for blocks that need no tool.
        return !state.requiresCorrectToolForDrops();
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public void inventoryTick(Level level, Entity entity, int slotId, boolean isSelected) {
        if (!isEmpty()) {
            getItem().inventoryTick(this, level, entity, slotId, isSelected);
        }
    }

    public Optional<TooltipComponent> getTooltipImage() {
        return getItem().getTooltipImage(this);
    }

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    public ItemStack getCraftingRemainingItem() {
        return getItem().getCraftingRemainingItem(this);
    }

    public boolean hasCraftingRemainingItem() {
        return !getCraftingRemainingItem().isEmpty();
    }

    /** The game's furnace fuel data: ticks each item burns, as the loaded data sets them (empty at start). */
    public static final Map<Item, Integer> FURNACE_FUELS = new java.util.HashMap<>();

    /** Ticks this stack burns as fuel, from {@link #FURNACE_FUELS}; 0 for an item that is no fuel. */
    public int getBurnTime(@Nullable RecipeType<?> recipeType) {
        // The recipe type is ignored and no burn time event is fired, unlike NeoForge.
        return isEmpty() ? 0 : FURNACE_FUELS.getOrDefault(getItem(), 0);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public int getMaxStackSize() {
        Integer max = get(DataComponents.MAX_STACK_SIZE);
        return max != null ? max : getItem().maxStackSize();
    }

    // ---- data components ----

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(DataComponentType<? extends T> type) {
        // Only components set on this stack are seen; Minecraft also gives the item's default
        // components, such as food data.
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        if (this == EMPTY) {
            return null;
        }
        if (value == null) {
            return (T) components.remove(type);
        }
        return (T) components.put(type, value);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) components.remove(type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            builder.set((DataComponentType) e.getKey(), e.getValue());
        }
        return builder.build();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Object> e : components.entrySet()) {
            builder.set((DataComponentType) e.getKey(), e.getValue());
        }
        return builder.build();
    }

    public void applyComponents(DataComponentPatch patch) {
        if (this == EMPTY) {
            return;
        }
        for (Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) {
                components.put(e.getKey(), e.getValue().get());
            } else {
                // Removing only deletes a value set here; Minecraft also records the removal so
                // the item's default stays hidden.
                components.remove(e.getKey());
            }
        }
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.getItem() == b.getItem() && Objects.equals(a.components, b.components);
    }

    /** The same item, components and count. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** Same length, and each stack the same item, components and count as its partner. */
    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    // ---- names, tags, capabilities, saving ----

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public Component getDisplayName() {
        // Plain brackets only; Minecraft also colors the name by rarity and adds a hover showing
        // the item.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public Stream<TagKey<Item>> getTags() {
        return BuiltInRegistries.ITEM.getTags(getItem());
    }

    @Nullable
    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    @Nullable
    public <T, C> T getCapability(ItemCapability<T, C> capability, @Nullable C context) {
        return capability.getCapability(this, context);
    }

    public Tag saveOptional(HolderLookup.Provider registries) {
        if (isEmpty()) {
            return new CompoundTag();
        }
        // The registries are ignored here; Minecraft encodes with their lookup.
        return CODEC.encodeStart(NbtOps.INSTANCE, this).getOrThrow();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
