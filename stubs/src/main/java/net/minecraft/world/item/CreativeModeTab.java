// Stand-in for Minecraft's CreativeModeTab (the host); only what the mod calls.
package net.minecraft.world.item;

public class CreativeModeTab {
    public enum TabVisibility {
        PARENT_AND_SEARCH_TABS
    }

    @FunctionalInterface
    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SEARCH_TABS);
        }
    }
}
