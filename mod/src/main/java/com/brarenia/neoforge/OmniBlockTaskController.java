/*
 * Holds the state of one omni block job: the upgrade counts it was built with, its tasks grouped
 * by world direction, per-direction dirty flags, item and fluid lists, and an attached
 * OmniProxxyStorage. The constructor gives every map an entry for each of the six directions, so
 * lookups by Direction do not return null. The cached thresholds stay at 1, 1 and 1000 until
 * recalcCache runs, and the constructor does not call it. needsRebuild reports when incoming
 * command data or a storage no longer match this instance.
 */
package com.brarenia.neoforge;

import com.brarenia.Utils.OmniProxxyStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniBlockTaskController {
    public int getSpeedCache() {
        return speedCache;
    }

    private int speedCache = 0;

    // 升级栏位
    private int stackUpgrades = 0;

    public int getRangeUpgrades() {
        return rangeUpgrades;
    }

    public int energyUpgrades = 0;
    private int rangeUpgrades = 0;
    private boolean hasStackUpgrade = false;

    // 按方向分组的提供任务（使用 Minecraft 原生 Direction）
    private Map<Direction, List<BrareNiaTask>> tasksByDirection = new HashMap<>();

    private OmniProxxyStorage storage;

    public OmniProxxyStorage getStorage() {
        return storage;
    }

    public void setStorage(OmniProxxyStorage storage) {
        this.storage = storage;
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(OmniBlockTaskController.class);

    // 各方向的脏标记
    private final Map<Direction, Boolean> providersDirty = new HashMap<>();

    public void setProviderDirty(Direction direction, boolean dirty) {
        providersDirty.put(direction, dirty);
    }

    private final Map<Direction, List<ItemStack>> providedItems = new EnumMap<>(Direction.class);
    private final Map<Direction, List<ItemStack>> pushForDirection = new HashMap<>();
    private final Map<Direction, List<FluidStack>> providedFluids = new HashMap<>();
    private final Map<Direction, List<FluidStack>> pushFluids = new HashMap<>();

    public OmniBlockTaskController(List<BrareNiaTask> tasks, int speed, int stack, int range, int energy) {
        this.speedCache = speed;
        // 初始化升级栏位
        this.hasStackUpgrade = stack > 0;
        this.stackUpgrades = stack;
        this.energyUpgrades = energy;
        this.rangeUpgrades = range;
        // 初始化所有 Map 的条目
        for (Direction direction : Direction.values()) {
            tasksByDirection.put(direction, new ArrayList<>());
            providedItems.put(direction, new ArrayList<>());
            pushForDirection.put(direction, new ArrayList<>());
            providedFluids.put(direction, new ArrayList<>());
            pushFluids.put(direction, new ArrayList<>());
        }
        // 初始化所有方向的脏标记
        for (Direction direction : Direction.values()) {
            providersDirty.put(direction, true);
        }
        // 按方向分组 provide 任务
        for (BrareNiaTask task : tasks) {
            // Only tasks flagged provide or blacklist are grouped, and the rest are dropped.
            // mapOmniDirectionToMinecraft translates each task's direction, so a FRONT task lands
            // in the NORTH list.
            if (task.provide || task.blacklist) {
                Direction mcDir = mapOmniDirectionToMinecraft(task.direction);

                tasksByDirection.get(mcDir).add(task);
                LOGGER.debug("Added provide {}", task);
            }
        }
    }

    // 阈值缓存
    private int cachedProcess = 1;

    private int cachedItemAllowed = 1;

    private int cachedFluidAllowed = 1000;

    /**
     * 根据堆叠升级重新计算缓存大小
     */
    public void recalcCache() {
        // processCount
        cachedProcess = switch (stackUpgrades) {
            // Counts 0 and 1 give 1, 2 gives 4 and 3 gives 16. Any other positive count gives
            // itself (4 gives 4), and negative counts give 1.
            case 2 -> 4;
            case 3 -> 16;
            default -> stackUpgrades > 0 ? stackUpgrades : 1;
        };

        // 每个 stackUpgrades 的物品/液体容量倍数
        if (stackUpgrades > 0) {
            // Each upgrade beyond the first multiplies capacity by four. One upgrade gives 64
            // items and 64000 fluid, two give 256 and 256000, and three give 1024 and 1024000.
            cachedItemAllowed = 64 * (int) Math.pow(4, (stackUpgrades - 1));
            cachedFluidAllowed = 64000 * (int) Math.pow(4, (stackUpgrades - 1));
        } else {
            cachedItemAllowed = 1;
            cachedFluidAllowed = 1000;
        }
    }

    // 获取方法
    public int getCachedProcess() {
        return cachedProcess;
    }

    public int getCachedItemAllowed() {
        return cachedItemAllowed;
    }

    public int getCachedFluidAllowed() {
        return cachedFluidAllowed;
    }

    /**
     * 检查流体是否匹配任务
     */
    private boolean matchesFluidTask(FluidStack fluid, BrareNiaTask task) {
        if (fluid == null || fluid.isEmpty())
            return false;
        // Fluids are compared only by identity of the Fluid object, so the amount is ignored.
        return task.fluid == fluid.getFluid();
    }

    // --- 对外接口 ---

    public Map<Direction, List<BrareNiaTask>> getTasksByDirection() {
        return tasksByDirection;
    }

    // --- 方向映射 ---
    private Direction mapOmniDirectionToMinecraft(Enum<?> omniDirection) {
        // Anything that is not an OmniResourceDirection, including null, falls back to UP, as do
        // NONE and PLAYER. Relative sides use a fixed frame in which FRONT is NORTH and LEFT is
        // WEST.
        if (!(omniDirection instanceof OmniResourceDirection dir))
            return Direction.UP;
        return switch (dir) {
            case NONE -> Direction.UP;
            case UP -> Direction.UP;
            case DOWN -> Direction.DOWN;
            case FRONT -> Direction.NORTH;
            case BACK -> Direction.SOUTH;
            case LEFT -> Direction.WEST;
            case RIGHT -> Direction.EAST;
            case PLAYER -> Direction.UP;
            default -> Direction.UP;
        };
    }

    public static List<String> getItemTagsAsStringList(ItemStack stack) {
        if (stack == null || stack.isEmpty())
            return List.of();

        Item item = stack.getItem();

        // ItemStack -> ResourceLocation -> ResourceKey<Item> -> Holder<Item> -> tags
        return BuiltInRegistries.ITEM.getResourceKey(item)
                .map(key -> BuiltInRegistries.ITEM.getHolderOrThrow(key)
                        .tags()
                        .map(tagKey -> tagKey.location().toString())
                        .toList())
                .orElse(List.of());
    }

    private boolean matchesFuzzy(ItemStack stack, ItemStack[] contents) {
        return true;
    }

    public boolean needsRebuild(OmniCommandData newData, OmniProxxyStorage storage) {
        // Compares newData's upgrade array element by element with speed, stack, range and energy
        // in that order, and compares the storage by reference. A distinct storage object
        // therefore triggers a rebuild even if it is equal in content.
        return !Arrays.equals(newData.getUpgrades(),
                new int[] { speedCache, stackUpgrades, rangeUpgrades, energyUpgrades })
                || this.storage != storage;

    }

}
