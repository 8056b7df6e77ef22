// Stand-in for Minecraft's Block (the host); a block with its state definition and default state, and its drops as
// its loot table on the class path names them.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import javax.annotation.Nullable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;

    private static final Map<BlockState, Integer> STATE_IDS = new IdentityHashMap<>();
    private static final FluidState NO_FLUID = new FluidState(Fluids.EMPTY, false);

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable
    private String descriptionId;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Called after the block was placed by an entity (or by the mod on its behalf); nothing to do by default. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    /** "block.<namespace>.<path>" from the block's registry id. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
            if (id == null) {
                return "block.unregistered";
            }
            descriptionId = "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public FluidState getFluidState(BlockState state) {
        return NO_FLUID;
    }

    /** Box in sixteenths of a block, as the host takes it. */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** A stable number for each state, handed out on first use. */
    public static int getId(@Nullable BlockState state) {
        // The game numbers states from its registry, so the air state is 0 and the numbers do not
        // depend on call order; here they start at 1 in order of first request.
        if (state == null) {
            return 0;
        }
        synchronized (STATE_IDS) {
            return STATE_IDS.computeIfAbsent(state, s -> STATE_IDS.size() + 1);
        }
    }

    /**
     * What the block's loot table, data/<namespace>/loot_table/blocks/<path>.json on the class path, drops: each
     * entry's item with each named loot function applied, the block entity as context. A block with no table there
     * drops its own item, if it has one, standing in for the game's own tables.
     */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos,
                                           @Nullable BlockEntity blockEntity, @Nullable Entity breaker, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id == null ? null : "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json";
        try (InputStream in = path == null ? null : Block.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                Item item = state.getBlock().asItem();
                if (item != Items.AIR) {
                    drops.add(new ItemStack(item));
                }
                return drops;
            }
            LootContext context = new LootContext(blockEntity == null ? Map.of() : Map.of(LootContextParams.BLOCK_ENTITY, blockEntity));
            JsonObject table = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Pool rolls, conditions, counts and the tool are ignored: each entry yields one stack
            // of its named item, and each function is decoded from an empty map, so any settings
            // written for it in the table have no effect.
            for (JsonElement pool : table.getAsJsonArray("pools")) {
                for (JsonElement element : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString())));
                    JsonArray functions = entry.has("functions") ? entry.getAsJsonArray("functions") : new JsonArray();
                    for (JsonElement function : functions) {
                        LootItemFunctionType<?> type = BuiltInRegistries.LOOT_FUNCTION_TYPE.get(
                                ResourceLocation.parse(function.getAsJsonObject().get("function").getAsString()));
                        stack = type.codec().decode(Map.of()).getOrThrow().apply(stack, context);
                    }
                    drops.add(stack);
                }
            }
            return drops;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    /** Drops the stack into the world as an item entity at the block's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty()) {
            return;
        }
        // No random offset, no pickup delay and no check of the block-drops game rule, all of
        // which the game's popResource applies.
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id != null ? id.toString() : Integer.toHexString(System.identityHashCode(this))) + "}";
    }
}
