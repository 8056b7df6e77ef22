// Stand-in for Refined Storage 2's CraftingPatternState; a small working replacement (the crafting matrix a pattern was made from).
package com.refinedmods.refinedstorage.common.autocrafting;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

public record CraftingPatternState(boolean fuzzyMode, CraftingInput.Positioned input) {
    /** One filled slot of the matrix. */
    private record Slot(int index, ItemStack stack) {
        static final Codec<Slot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("index").forGetter(Slot::index),
            ItemStack.CODEC.fieldOf("stack").forGetter(Slot::stack)
        ).apply(instance, Slot::new));
    }

    /** Saved with the pattern stack: the matrix as its size, position and filled slots. */
    public static final Codec<CraftingPatternState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.BOOL.fieldOf("fuzzy").forGetter(CraftingPatternState::fuzzyMode),
        Codec.INT.fieldOf("width").forGetter(state -> state.input().input().width()),
        Codec.INT.fieldOf("height").forGetter(state -> state.input().input().height()),
        Codec.INT.fieldOf("left").forGetter(state -> state.input().left()),
        Codec.INT.fieldOf("top").forGetter(state -> state.input().top()),
        Slot.CODEC.listOf().fieldOf("slots").forGetter(CraftingPatternState::slots)
    ).apply(instance, (fuzzy, width, height, left, top, slots) -> {
        final List<ItemStack> items = new ArrayList<>(java.util.Collections.nCopies(width * height, ItemStack.EMPTY));
        slots.forEach(slot -> items.set(slot.index(), slot.stack()));
        return new CraftingPatternState(fuzzy,
            new CraftingInput.Positioned(CraftingInput.of(width, height, items), left, top));
    }));

    private List<Slot> slots() {
        final List<Slot> slots = new ArrayList<>();
        for (int i = 0; i < input.input().size(); i++) {
            if (!input.input().getItem(i).isEmpty()) {
                slots.add(new Slot(i, input.input().getItem(i)));
            }
        }
        return slots;
    }
}
