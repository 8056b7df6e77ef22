/*
 * Defines a horizontally facing block that is lower than a full cube and is backed by a block
 * entity. The entity is built through an injected provider and ticked through one shared ticker.
 * Its state holds a facing, an active flag and a model index. On placement, the held item's custom
 * model data becomes the model index, and any up or down facing is folded into the matching
 * horizontal one. The block entity supplies the comparator signal and the model data copied onto
 * the pick-block item. On the server, every neighbour change makes it rebuild its transfer caches.
 */
package com.brarenia.neoforge;

import com.refinedmods.refinedstorage.api.network.impl.node.storage.StorageNetworkNode;
import com.refinedmods.refinedstorage.common.support.AbstractDirectionalBlock;
import com.refinedmods.refinedstorage.common.support.direction.BiDirection;
import com.refinedmods.refinedstorage.common.support.direction.BiDirectionType;
import com.refinedmods.refinedstorage.common.support.direction.DirectionType;
import com.refinedmods.refinedstorage.common.util.IdentifierUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BrareNiaBlock extends AbstractDirectionalBlock<BiDirection> implements EntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * Model index stored in the block state, allowed range 0 to 22 inclusive. setValue rejects any
     * other value with an IllegalArgumentException, which matters in getStateForPlacement, where
     * the value comes from the held item.
     */
    public static final IntegerProperty CUSTOM_MODEL_DATA = IntegerProperty.create(
            "custom_model_data",
            0,
            22
    );

    private static final Component HELP = IdentifierUtil.createTranslation("item", "cable.help");

    private static final VoxelShape SHAPE_HORIZONTAL = box(0, 0, 0, 16, 13.2, 16);

    // South (vertical)
    private static final VoxelShape SHAPE_VERTICAL_SOUTH = box(0.0, 0.0, 0.0, 16.0, 16.0, 13.2);
    // North (vertical)
    private static final VoxelShape SHAPE_VERTICAL_NORTH = box(0.0, 0.0, 16.0 - 13.2, 16.0, 16.0, 16.0);
    // East (vertical)
    private static final VoxelShape SHAPE_VERTICAL_EAST = box(0.0, 0.0, 0.0, 13.2, 16.0, 16.0);
    // West (vertical)
    private static final VoxelShape SHAPE_VERTICAL_WEST = box(16.0 - 13.2, 0.0, 0.0, 16.0, 16.0, 16.0);

    /**
     * Shared by every block of this type. It is given the registered block entity type through
     * BlockEntities.INSTANCE, and getTicker only passes it the level and the requested type.
     */
    private static final BrareNiaBlockEntityTicker<StorageNetworkNode, AbstractBrareNiaEntity> TICKER = new BrareNiaBlockEntityTicker<>(BlockEntities.INSTANCE::getBrareNia);

    private final BlockEntityProvider<AbstractBrareNiaEntity> blockEntityProvider;

    public BrareNiaBlock(BlockEntityProvider<AbstractBrareNiaEntity> blockEntityProvider) {
        // Destroy time 0.1 and explosion resistance 4.0.
        super(Properties.of().strength(0.1f, 4.0f).sound(SoundType.COPPER_GRATE));
        // Default state is model index 7, facing SOUTH and inactive. getDefaultState below applies
        // the same index and flag, so both places must change together.
        registerDefaultState(defaultBlockState()
                .setValue(CUSTOM_MODEL_DATA, 7)
                .setValue(getDirectionType().getProperty(), BiDirection.SOUTH).setValue(ACTIVE,false)
        );
        this.blockEntityProvider = blockEntityProvider;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent registers the facing property. Both extra properties must also be added here,
        // or the setValue calls in the constructor and in placement would throw because the state
        // lacks them.
        super.createBlockStateDefinition(builder);
        builder.add(CUSTOM_MODEL_DATA);
        builder.add(ACTIVE);
    }

    @Override
    protected BlockState getDefaultState() {
        return super.getDefaultState().setValue(CUSTOM_MODEL_DATA, 7).setValue(ACTIVE,false);
    }


    @Override
    @Deprecated
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {

        // Pick-block returns the fake BrareNia item. When the entity here is an
        // AbstractBrareNiaEntity, its custom model data component is copied onto the item;
        // otherwise the item keeps its defaults.
        ItemStack stack = com.brarenia.neoforge.Items.INSTANCE.getFakeBrareNia().getDefaultInstance();

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AbstractBrareNiaEntity og) {
            var model = og.components()
                    .get(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA);
            stack.set(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, model );
        }
        return stack;
    }



    @Override
    protected DirectionType<BiDirection> getDirectionType() {
        return BiDirectionType.INSTANCE;
    }

    @Override
    public boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        // Comparator output is activeTaskCount clamped to 15, so 3 tasks give 3 and 20 tasks give
        // 15. A missing or different block entity gives 0.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof AbstractBrareNiaBlockEntity be) {
            return Math.min(15, be.activeTaskCount);
        }
        return 0;
    }

    @Override
    public VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos pos,
            final CollisionContext ctx
    )
    {
        final var directionProperty = getDirectionType().getProperty();
        final var d = switch (state.getValue(directionProperty)) {
            case DOWN_SOUTH, UP_SOUTH, SOUTH -> BiDirection.SOUTH;
            case DOWN_NORTH, UP_NORTH, NORTH -> BiDirection.NORTH;
            case DOWN_EAST, UP_EAST, EAST -> BiDirection.EAST;
            case DOWN_WEST, UP_WEST, WEST -> BiDirection.WEST;
        };
        if (d == null) {
            return SHAPE_HORIZONTAL;
        }
        final var shape = switch (d) {
            case SOUTH -> SHAPE_VERTICAL_SOUTH;
            case NORTH -> SHAPE_VERTICAL_NORTH;
            case EAST -> SHAPE_VERTICAL_EAST;
            case WEST -> SHAPE_VERTICAL_WEST;
            default -> SHAPE_HORIZONTAL;
        };
        // Outline returned for every state: inset 0.1 pixel on each horizontal side and 13 pixels
        // tall.
        return Block.box(0.1, 0.0, 0.1, 15.9, 13.0, 15.9);
    }

    @Override
    public boolean skipRendering(BlockState thisState, BlockState adjacentState, Direction direction) {
        return true;
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context){
        // The held item's custom model data becomes the state's model index, with
        // CustomModelData.DEFAULT used when the item has none. The value must lie in 0..22 for
        // setValue to accept it.
        final ItemStack stack = context.getItemInHand();

        // Read the model data (color) and command data carried by the placed item
        CustomModelData color = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_MODEL_DATA, CustomModelData.DEFAULT);
        OmniCommandData data = stack.get(DataComponents.INSTANCE.CData());
        // Create BlockState with CUSTOM_MODEL_DATA set
        BlockState state = defaultBlockState()
                .setValue(
                        CUSTOM_MODEL_DATA, color.value()
                );

        // The facing comes from the clicked face, the player's horizontal facing and the player's
        // pitch. A placement without a player uses pitch 0.
        var direction = getDirectionType().getDirection(
                context.getClickedFace(),
                context.getHorizontalDirection(),
                context.getPlayer() != null ? context.getPlayer().getXRot() : 0.0F
        );

        // Folds the up and down variants into their horizontal direction, so UP_EAST and DOWN_EAST
        // both place the block facing EAST. Placement therefore stores only one of the four
        // horizontal values.
        final var d = switch (direction) {
            case DOWN_SOUTH, UP_SOUTH, SOUTH -> BiDirection.SOUTH;
            case DOWN_NORTH, UP_NORTH, NORTH -> BiDirection.NORTH;
            case DOWN_EAST, UP_EAST, EAST -> BiDirection.EAST;
            case DOWN_WEST, UP_WEST, WEST -> BiDirection.WEST;
        };
        return state.setValue(
                getDirectionType().getProperty(),
                d
        );
    }

    @Override
    public void neighborChanged(
            final BlockState state,
            final Level level,
            final BlockPos pos,
            final Block block,
            final BlockPos fromPos,
            final boolean moving
    ) {
        super.neighborChanged(state, level, pos, block, fromPos, moving);
        // Cache rebuilding runs only on the server; on the client the call ends after the parent
        // handling.
        if(!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be instanceof  AbstractBrareNiaBlockEntity yourBE ) {
                // Refreshes the transfer caches and hands the current state to the block entity.
                // It then re-initialises the cache for each of the six directions, whichever
                // neighbour changed.
                yourBE.UpdateTransferCaches();
                yourBE.update(state);

                for (Direction d : Direction.values()) {
                   yourBE.initCache(d);
                }
            }
        }
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos blockPos, final BlockState blockState) {
        // The provider given to the constructor decides which block entity is created for each
        // placed block.
        return blockEntityProvider.create(blockPos, blockState);
    }


    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            final Level level,
            final BlockState state,
            final BlockEntityType<T> type
    ) {
        return TICKER.get(level, type);
    }

}
