// Stand-in for Minecraft's Items (the host); only the vanilla items the mod names. Each is put into
// the item registry under its vanilla id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new AirItem(new Item.Properties()));
    /**
     * Barrier, chest, diamond block and dirt are plain items here, while in Minecraft each is a
     * BlockItem tied to its block and can place it.
     */
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    /**
     * The dyes are plain items in this stub, while Minecraft's are DyeItems that each carry a dye
     * colour.
     */
    public static final Item BLACK_DYE = register("black_dye", new Item(new Item.Properties()));
    public static final Item BLUE_DYE = register("blue_dye", new Item(new Item.Properties()));
    public static final Item BROWN_DYE = register("brown_dye", new Item(new Item.Properties()));
    /**
     * Only the stack size of 16 matches Minecraft, where the bucket is a BucketItem that picks up
     * fluids.
     */
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item CHEST = register("chest", new Item(new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item CYAN_DYE = register("cyan_dye", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item GRAY_DYE = register("gray_dye", new Item(new Item.Properties()));
    public static final Item GREEN_DYE = register("green_dye", new Item(new Item.Properties()));
    public static final Item LIGHT_BLUE_DYE = register("light_blue_dye", new Item(new Item.Properties()));
    public static final Item LIGHT_GRAY_DYE = register("light_gray_dye", new Item(new Item.Properties()));
    public static final Item LIME_DYE = register("lime_dye", new Item(new Item.Properties()));
    public static final Item MAGENTA_DYE = register("magenta_dye", new Item(new Item.Properties()));
    public static final Item ORANGE_DYE = register("orange_dye", new Item(new Item.Properties()));
    public static final Item PINK_DYE = register("pink_dye", new Item(new Item.Properties()));
    public static final Item PURPLE_DYE = register("purple_dye", new Item(new Item.Properties()));
    public static final Item RED_DYE = register("red_dye", new Item(new Item.Properties()));
    public static final Item WHITE_DYE = register("white_dye", new Item(new Item.Properties()));
    public static final Item YELLOW_DYE = register("yellow_dye", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
