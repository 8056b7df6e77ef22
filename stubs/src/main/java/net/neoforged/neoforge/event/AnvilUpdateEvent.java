// Stand-in for NeoForge's AnvilUpdateEvent (game bus): lets a listener set the anvil's result.
package net.neoforged.neoforge.event;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;

/**
 * NeoForge's AnvilUpdateEvent is cancellable, but this stub does not implement ICancellableEvent,
 * so a listener cannot cancel it.
 */
public class AnvilUpdateEvent extends Event {
    private final ItemStack left;
    private final ItemStack right;
    @Nullable
    private final String name;
    private ItemStack output = ItemStack.EMPTY;
    private long cost;
    private int materialCost;

    public AnvilUpdateEvent(ItemStack left, ItemStack right, @Nullable String name, long cost) {
        this.left = left;
        this.right = right;
        this.name = name;
        this.cost = cost;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    @Nullable
    public String getName() {
        return name;
    }

    public ItemStack getOutput() {
        return output;
    }

    public void setOutput(ItemStack output) {
        this.output = output;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public int getMaterialCost() {
        return materialCost;
    }

    public void setMaterialCost(int materialCost) {
        this.materialCost = materialCost;
    }
}
