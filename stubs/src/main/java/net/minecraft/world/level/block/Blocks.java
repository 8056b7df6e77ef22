// Stand-in for Minecraft's Blocks (the host); only the blocks the mod names, registered under their vanilla ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    /** Fluid level of the lava block: 0 is a source, 1..15 is flowing lava. */
    private static final IntegerProperty LAVA_LEVEL = IntegerProperty.create("level", 0, 15);

    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block LAVA = register("lava", new Block(BlockBehaviour.Properties.of().replaceable()) {
        private final FluidState source = new FluidState(Fluids.LAVA, true);
        private final FluidState flowing = new FluidState(Fluids.LAVA, false);

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(LAVA_LEVEL);
        }

        @Override
        public FluidState getFluidState(BlockState state) {
            // Every flowing level from 1 to 15 shares one flowing state here, whereas vanilla's
            // liquid block gives each level its own fluid state.
            return state.getValue(LAVA_LEVEL) == 0 ? source : flowing;
        }
    });
    /**
     * Fire is a plain block here with no age or side properties, unlike vanilla's fire block.
     */
    public static final Block FIRE = register("fire", new Block(BlockBehaviour.Properties.of().replaceable()));
    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
