package com.brarenia.neoforge;

import com.google.common.util.concurrent.RateLimiter;
import com.brarenia.Utils.MergedPattern;
import com.brarenia.Utils.OmniProxxyStorage;
import com.brarenia.Utils.TransferUtils;
import com.brarenia.Utils.UtilityType;
import com.refinedmods.refinedstorage.api.core.Action;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.autocrafting.PatternProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyNetworkComponent;
import com.refinedmods.refinedstorage.api.network.energy.EnergyProvider;
import com.refinedmods.refinedstorage.api.network.energy.EnergyStorage;
import com.refinedmods.refinedstorage.api.network.security.SecurityNetworkComponent;
import com.refinedmods.refinedstorage.api.network.storage.StorageNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceAmount;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.refinedmods.refinedstorage.api.storage.Storage;
import com.refinedmods.refinedstorage.api.storage.external.ExternalStorage;
import com.refinedmods.refinedstorage.common.api.security.PlatformSecurityNetworkComponent;
import com.refinedmods.refinedstorage.common.api.support.resource.PlatformResourceKey;
import com.refinedmods.refinedstorage.common.autocrafting.patterngrid.PatternType;
import com.refinedmods.refinedstorage.common.support.resource.ItemResource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Serves the same object as an item handler and as this network's storage, autocrafting, pattern,
 * energy and security component.
 */
public class OmniItemProxxy implements IItemHandler,
		StorageNetworkComponent,
		AutocraftingNetworkComponent,
		PatternProvider,
		EnergyProvider,
		PlatformSecurityNetworkComponent,
		EnergyNetworkComponent,
		SecurityNetworkComponent {

	public boolean furnaceDirty = false;
	public int overclock = 0;
	public Level level;
	public List<UtilityType> utilityTypes = new ArrayList<>();

	private int speed = 0;

	public float stress = 0;
	private float craftCooldown = 0;

	private boolean isDirty = false;
	private OmniCommandData commandData;
	Map<ResourceKey, List<MergedPattern>> patterns = new HashMap<>();
	private final OmniCraftTaskManager taskManager;

	public RateLimiter proxyUpdate = RateLimiter.create(.5);
	@Nullable
	public BlockPos taskCenterPosition;
	public List<ExternalStorage> externalStorageProviders = new ArrayList<>();

	public int stressCooldown = 5;
	public double toDrain = 0;

	public boolean permaClocked = false;

	/**
	 * Called once per tick. Pending drain and the stress update run first, so they apply even when
	 * the creative or zero-max early exits skip decay. Returns true only when stress is still
	 * above max after decay.
	 */
	public boolean diminishStress(EnergyStorage eStorage) {
		drainEnergyFromToDrain(eStorage);
		updateStress(eStorage);
		if (utilityTypes.contains(UtilityType.CREATIVE)) {
			this.stress = 0;
			return false;
		}
		final long maxStress = getMaxStress();
		if (maxStress <= 0) {
			this.stress = 0;
			return false;
		}

		// -----------------------
		// Tick-fixed stress decay
		// -----------------------

		// Cooldown check
		if (stressCooldown > 0) {
			stressCooldown--;
		} else {
			// Only do decay math if there is any stress
			if (this.stress > 0) {

				// Example: max 10000, stress 5000 (50%), energy 2. Base 10, plus 2*10 gives 30,
				// times (1 + 30*0.05) = 2.5 gives 75. With max under 1000 the integer division
				// makes every decay term 0.
				double stressRatio = this.stress / (double) maxStress;
				double stressPercent = stressRatio * 100.0;

				// Base decay per tick: 0.1% of max
				long decay = maxStress / 1000;

				// Extra decay based on energy
				decay += getEnergy() * (maxStress / 1000);

				// Above 20% stress, decay faster unless breaker
				if (stressPercent > 20.0 && !utilityTypes.contains(UtilityType.ENERGY_BREAKER)) {
					double over = stressPercent - 20.0;      // 0..80
					double decayMultiplier = 1.0 + over * 0.05;
					decay = (long) (decay * decayMultiplier);
				}

				// Clamp to current stress
				decay = (long) Math.min(decay, this.stress);

				// A large decay clears the wait: a decay of 75 gives 0, so decay runs again next
				// tick. A decay of 0 waits 5 ticks. toIntExact throws if 5 - decay leaves int
				// range.
				stressCooldown = Math.max(0, Math.toIntExact(5 - decay));

				int power = Math.toIntExact(decay);
				if (overclock > 0) {
					power *= 2;
				}
				// Overclock doubles the power before energy scales it down. Example: decay 75,
				// overclocked, energy 2 gives 150 * 0.8 = 120 added to toDrain. At energy 10 the
				// factor reaches 0.
				toDrain += (power * (1 - (getEnergy() * 0.1f)));
				this.stress -= decay;
			}
		}

		// -----------------------
		// Failure condition
		// -----------------------
		if (this.stress > maxStress) {
			// Zeroing the cooldown lets decay start on the very next tick while over the limit.
			stressCooldown = 0;
			return true;
		}

		return false;
	}

	public int cd = 20;

	/**
	 * Absorbs only with SPONGE, once every 21 calls: 20 countdown calls, then one absorb that
	 * resets cd to 20.
	 */
	public void attemptAbsorb() {
		if (!this.utilityTypes.contains(UtilityType.SPONGE)) {
			return;
		}
		if (cd > 0) {
			cd--;
			return;
		}
		cd = 20;
		absorbFluidsAround(taskCenterPosition);
	}

	/**
	 * The limiter allows 0.5 permits per second, so the position refresh and external change
	 * detection run at most about every two seconds. Returns true on calls that may craft.
	 */
	public boolean attemptProcess() {
		if (proxyUpdate.tryAcquire() && this.taskCenterPosition != null) {
			if (!utilityTypes.contains(UtilityType.PROXY_ACCESSOR)) {
				for (Storage storage : getOrCreateStorage().storage.getSources()) {
					if (storage instanceof OmniProxxyStorage proxxyStorage) {
						proxxyStorage.thisPosition = this.taskCenterPosition;
					}
				}
			}
			this.externalStorageProviders.forEach(ExternalStorage::detectChanges);
		}
		// permaClocked refills overclock only after it has counted down to 0, so one call in each
		// cycle runs unclocked.
		if (overclock > 0) {
			overclock--;
		} else if (permaClocked) {
			overclock = 100;
		}
		// CREATIVE skips the energy check and the craft cooldown entirely.
		if (utilityTypes.contains(UtilityType.CREATIVE)) {
			this.stress = 0;
			return true;
		}
		if (!verifyEnergy()) {
			return false;
		}

		if (craftCooldown <= 0) {
			// Reaching 0 returns true, and the counter is reset here. Example: speed 0 gives 10,
			// so crafts come 11 calls apart. Speed 2 gives 6, or 4 when overclocked.
			craftCooldown = 10 - (this.speed * 2);
			if (overclock > 0) {
				craftCooldown -= 2;
			}
			if (utilityTypes.contains(UtilityType.ENERGY_BREAKER)) {
				// A max stress of 0 makes the ratio infinite or NaN, which fails the range test
				// and leaves the cooldown unscaled.
				double stressRatio = this.stress / (double) this.getMaxStress();
				if (stressRatio > .2 &&  stressRatio <= 1) {
					double stressPercent = stressRatio * 100.0;          // 0.0 .. 100.0
					double over = stressPercent - 20;            // e.g. 35 -> 15

					// How strong the penalty is: bigger = stronger slowdown at high stress.
					// This makes it 2x slower at 40%, 3x at 60%, etc.
					double slowFactor = 0.05;
					double stressMultiplier = 1.0 + over * slowFactor;

					// Scale cooldown by stress
					craftCooldown = (int) Math.ceil(craftCooldown * stressMultiplier);
				}
			}
			return true;
		} else {
			craftCooldown--;
		}
		return false;
	}

	/**
	 * Places only when storage holds a resource for the task and the CONSTRUCTOR utility is
	 * present.
	 */
	public boolean placeBlockTask(Player player, BrareNiaTask brareNiaTask) {
		ResourceKey resource = this.getOrCreateStorage().getResourceForTask(brareNiaTask);
		if (resource != null) {
			if (this.utilityTypes.contains(UtilityType.CONSTRUCTOR)) {
				return this.placeBlockFromStorage(player, resource, brareNiaTask.direction, brareNiaTask);
			}
		}
		return false;
	}
	/**
	 * Place the block of "key" (ItemResource whose item() is a BlockItem) next to the given player,
	 * based on "direction". Only one block is placed and one block is taken from storage.
	 * <p>
	 * direction: UP / DOWN are allowed. Others are treated as horizontal: FRONT, BACK, LEFT, RIGHT.
	 */
	public boolean placeBlockFromStorage(Player player, ResourceKey key, OmniResourceDirection direction, BrareNiaTask task) {
		if (player == null || direction == null) {
			return false;
		}

		Level level = player.level();
		if (level.isClientSide) {
			return false;
		}

		if (!(key instanceof ItemResource res) ||
				!(res.item() instanceof BlockItem blockItem)) {
			return false;
		}
		// Crouching, shooting, sliding and sitting poses count as "crawling", which prohibits the upward offset.
		boolean isCrawling = player.getPose() == Pose.CROUCHING || player.getPose() == Pose.SHOOTING || player.getPose() == Pose.SLIDING || player.getPose() == Pose.SITTING;

		BlockPos playerPos = player.blockPosition();

		// No vertical offset for crawling players or for DOWN; otherwise one block up.
		int verticalOffset = !isCrawling && direction != OmniResourceDirection.DOWN ? 1 : 0;

		Direction facing = player.getDirection();
		Direction worldDir = switch (direction) {
			case FRONT -> facing;
			case BACK -> facing.getOpposite();
			case LEFT -> facing.getCounterClockWise();
			case RIGHT -> facing.getClockWise();
			case UP -> Direction.UP;
			default -> Direction.DOWN;
		};

		// Example with the player's block at y=64: UP while standing targets y=66, UP while
		// crawling targets y=65, and DOWN targets y=63.
		BlockPos basePos = playerPos.relative(worldDir);

		// Apply vertical offset to base position
		basePos = basePos.above(verticalOffset);

		if (!InteractionUtils.canInteractWithBlock(player, level, basePos, Direction.DOWN)) {
			// Only a blocked interaction delays the task by 60. The other failures leave its
			// cooldown unchanged.
			task.cooldown = 60;
			return false;
		}
		BlockState old = level.getBlockState(basePos);
		BlockState placeState = blockItem.getBlock().defaultBlockState();

		// Allow placement if the block is replaceable or empty air.
		boolean canReplace = old.canBeReplaced() || old.isAir() || level.isEmptyBlock(basePos);

		if (!canReplace) {
			return false;
		}

		// Extract one item from storage
		long extracted = this.getOrCreateStorage().extract(key, 1, Action.EXECUTE, Actor.EMPTY);
		// The item leaves storage before setBlock and is inserted back if placement fails, so a
		// failed placement costs nothing.
		if (extracted <= 0) {
			return false;
		}

		// Place block
		if (!level.setBlock(basePos, placeState, 3)) {
			// failed, put it back
			this.getOrCreateStorage().insert(key, 1, Action.EXECUTE, Actor.EMPTY);
			return false;
		}

		// Run the block's placement hook
		placeState.getBlock().setPlacedBy(level, basePos, placeState, player, ItemStack.EMPTY);

		// Flag 3 on setBlock is block update plus client sync. The placement hook gets an empty
		// stack because no held item is used.
		this.VisibleEffect(level, basePos, true);

		return true;
	}

	public boolean isDirty() {
		return isDirty;
	}

	/**
	 * This always marks the furnace dirty, even when clearing the flag, so getCachedData also sets
	 * furnaceDirty.
	 */
	public void setDirty(boolean dirty) {
		this.furnaceDirty = true;
		this.isDirty = dirty;
	}

	/**
	 * Reading the cached data clears the dirty flag.
	 */
	public OmniCommandData getCachedData() {
		this.setDirty(false);
		return this.commandData;
	}

	public void setUpdatedData(OmniCommandData updatedData) {
		this.commandData = updatedData;
	}

	/**
	 * Returns the number of output items inserted. A limit of zero or below, a null mode or null
	 * storage gives 0.
	 */
	public int basicCraftingInStorage(BrareNiaTask task, final int amountLimit, Level level) {
		if (amountLimit <= 0) {
			return 0;
		}

		BasicCrafting mode = task.basicCrafting;

		if (mode == null) {
			return 0;
		}

		OmniRootStorage storage = this.getOrCreateStorage();
		if (storage == null) {
			return 0;
		}

		if (task.jeiCraft) {

		}

		// amountLimit counts crafts for the grid modes and input items for decompression. SMELT
		// and BLOCK_FORCED never report output.
		return switch (mode) {
			case COMPRESS_3x3 -> this.runCompression(task, amountLimit, 9, this::get3x3CraftingResult);
			case COMPRESS_2x2 -> this.runCompression(task, amountLimit, 4, this::get2x2CraftingResult);
			case DECOMPRESS_1x1 -> this.runDecompression(task, amountLimit);
			case ROW_3x1 -> this.runLineCraft(task, amountLimit, 3, this::get3x1CraftingResult);
			case COLUMN_1x3 -> this.runLineCraft(task, amountLimit, 3, this::get1x3CraftingResult);
			case REQUEST -> this.runRequest(task);
			case SMELT -> transferSmelt(task);
			case BLOCK_FORCED -> 0;
		};
	}

	@Nullable
	public PlatformResourceKey cachedSmeltingTarget = null;

	/**
	 * This only records the smeltable target and waits 20 before the next try. It always returns
	 * 0.
	 */
	public int transferSmelt(BrareNiaTask task) {
		PlatformResourceKey resource = this.getOrCreateStorage().getSmeltableResourceForTask(task, level);
		if (resource != this.cachedSmeltingTarget) {
			this.cachedSmeltingTarget = resource;
		}
		task.cooldown = 20;
		return 0;
	}

	/**
	 * Queues at most one craft of a single item per call and returns 1 when it does.
	 */
	private int runRequest(BrareNiaTask task) {
		if (task.resource.isEmpty()) {
			return 0;
		}

		OmniRootStorage storage = this.getOrCreateStorage();
		if (storage == null) {
			return 0;
		}

		PlatformResourceKey key = task.resource.get();
		if (!(key instanceof ItemResource)) {
			return 0;
		}
		// A maintainAmount of -1 means always request. At or above the threshold, the task waits
		// 20.
		if (task.maintainAmount != -1) {
			if (getOrCreateStorage().get(key) >= task.maintainAmount) {
				task.cooldown = 20;
				return 0;
			}
		}
		ItemStack requestedStack = ((ItemResource) key).toItemStack();

		// Only one outstanding craft task per resource.
		if (this.taskManager.hasTask(key)) {
			return 0;
		}

		List<MergedPattern> list = this.patterns.get(key);
		if (list == null || list.isEmpty()) {
			// No recipe in this grid
			return 0;
		}

		// Find a valid pattern that outputs exactly what we're requesting,
		// AND for which the storage has enough input materials.
		MergedPattern chosen = null;
		// The list order is the priority, and the first matching pattern with materials wins.
		for (MergedPattern p : list) {
			if (!p.isValid()) continue;
			if (!ItemStack.isSameItemSameComponents(p.getPrimaryOutput(), requestedStack)) continue;

			boolean enough = true;
			// Each input stack is checked against storage on its own. Repeated inputs of one item
			// are not summed.
			for (ItemStack in : p.getInputs()) {
				ItemResource r = ItemResource.ofItemStack(in);
				long needed = in.getCount();
				long available = storage.get(r);
				if (available < needed) {
					enough = false;
					break;
				}
			}

			if (enough) {
				chosen = p;
				break; // first pattern with enough materials wins
			}
		}

		if (chosen == null) {
			// No craftable pattern with full mats available
			return 0;
		}

		// A processing pattern whose first input is a furnace smelt item ends the request instead
		// of trying later patterns.
		if (chosen.getType() == PatternType.PROCESSING) {
			ItemStack firstInput = chosen.getInputs().isEmpty() ? ItemStack.EMPTY : chosen.getInputs().getFirst();
			if (!firstInput.isEmpty()) {
				ItemResource.ofItemStack(firstInput);
				for (PlatformResourceKey smeltKey : this.commandData.furnaceData.smeltItems) {
					if (smeltKey instanceof ItemResource smeltItem) {
						if (ItemStack.isSameItemSameComponents(smeltItem.toItemStack(), firstInput)) {
							return 0;
						}
					}
				}
			}
		}

		OmniCraftTask newTask = new OmniCraftTask(key, 1L, 1L, false);
		this.taskManager.addTask(newTask);
		return 1;
	}

	/**
	 * Results are cached by stack key, including empty results. Callers get copies, so the cached
	 * stack is never handed out.
	 */
	public ItemStack get1x3CraftingResult(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_1x3.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_1x3.get(key).copy();
		}

		// Temporary 1x3 container
		TransientCraftingContainer tempCraft = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					// A crafting container needs a menu. This one is never opened, so it refuses
					// moves and is never valid.
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player playerIn) {
						return false;
					}
				}, 1, 3);

		// All three slots hold the same item, which is the only layout these grid modes craft.
		for (int i = 0; i < 3; i++) {
			tempCraft.setItem(i, input.copy());
		}

		Optional<RecipeHolder<CraftingRecipe>> recipe =
				level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);

		ItemStack result = recipe.isPresent()
				? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
				: ItemStack.EMPTY;

		TransferUtils.CRAFTING_CACHE_1x3.put(key, result.copy());
		return result;
	}

	/**
	 * Same as the 1x3 lookup, with the input in all four slots of a 2x2 grid.
	 */
	public ItemStack get2x2CraftingResult(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_2x2.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_2x2.get(key).copy();
		}

		CraftingContainer container = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player player) {
						return false;
					}
				}, 2, 2);

		for (int i = 0; i < 4; i++) {
			container.setItem(i, input.copy());
		}

		Optional<RecipeHolder<CraftingRecipe>> recipe =
				level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, container.asCraftInput(), level);

		ItemStack result = recipe.isPresent()
				? recipe.get().value().assemble(container.asCraftInput(), level.registryAccess())
				: ItemStack.EMPTY;

		TransferUtils.CRAFTING_CACHE_2x2.put(key, result.copy());
		return result;
	}

	/**
	 * Shared crafting result helper: recipe lookup for a filled container.
	 */
	private ItemStack getCraftResult(ItemStack input, TransientCraftingContainer temp) {
		Level lvl = this.level;
		Optional<RecipeHolder<CraftingRecipe>> recipe =
				lvl.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, temp.asCraftInput(), lvl);
		return recipe.isPresent()
				? recipe.get().value().assemble(temp.asCraftInput(), lvl.registryAccess())
				: ItemStack.EMPTY;
	}

	/**
	 * Same as the 1x3 lookup, with the input in all nine slots of a 3x3 grid.
	 */
	public ItemStack get3x3CraftingResult(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_3x3.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_3x3.get(key).copy();
		}

		CraftingContainer container = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player player) {
						return false;
					}
				}, 3, 3);

		for (int i = 0; i < 9; i++) {
			container.setItem(i, input.copy());
		}

		Optional<RecipeHolder<CraftingRecipe>> recipe =
				level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, container.asCraftInput(), level);

		ItemStack result = recipe.isPresent()
				? recipe.get().value().assemble(container.asCraftInput(), level.registryAccess())
				: ItemStack.EMPTY;

		TransferUtils.CRAFTING_CACHE_3x3.put(key, result.copy());
		return result;
	}

	/**
	 * Common compression pattern for 9→1 / 4→1 / 3→1 etc.
	 */
	private int runCompression(
			BrareNiaTask task,
			int amountLimit,
			int recipeSize,
			Function<ItemStack, ItemStack> computeResult
	) {
		OmniRootStorage storage = this.getOrCreateStorage();
		int total = 0;

		// The snapshot copy is needed because extract and insert change storage during the loop.
		for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
			if (!(ra.resource() instanceof ItemResource ir)) {
				continue;
			}

			ItemStack base = ir.toItemStack();
			if (!BrareNiaResourceHandler.matchesTask(base, task)) {
				continue;
			}

			ItemStack output = computeResult.apply(base);
			if (output.isEmpty()) {
				continue;
			}

			long available = ra.amount();
			// Example: 20 items with a 9-slot recipe give 2 crafts using 18 items. The limit can
			// cut this further.
			int maxPossible = (int) (available / recipeSize);
			int compressions = Math.min(maxPossible, amountLimit);
			if (compressions <= 0) {
				continue;
			}

			int neededItems = compressions * recipeSize;
			long extracted = this.extractFromStorages(ir, neededItems, false, "Autocrafter");
			if (extracted <= 0) {
				continue;
			}

			int actual = (int) (extracted / recipeSize);
			if (actual <= 0) {
				continue;
			}

			ItemStack out = output.copy();
			// The recipe output count is multiplied by the crafts done. Example: a recipe giving
			// 4, done twice, gives 8.
			out.setCount(out.getCount() * actual);

			long inserted = this.insertIntoStorages(ItemResource.ofItemStack(out), out.getCount(), false, "Autocrafter");

			this.updateGridIfOpen(ir, -extracted);
			this.updateGridIfOpen(out, inserted);

			total += inserted;
			// The limit drops by crafts, while total counts items inserted.
			amountLimit -= actual;

			if (amountLimit <= 0) {
				break;
			}
		}

		return total;
	}

	/**
	 * Turns each matching item into its single-slot recipe result. Here the limit counts input
	 * items.
	 */
	private int runDecompression(BrareNiaTask task, int amountLimit) {
		OmniRootStorage storage = this.getOrCreateStorage();
		int total = 0;

		for (ResourceAmount ra : new ArrayList<>(storage.getAll())) {
			if (!(ra.resource() instanceof ItemResource ir)) {
				continue;
			}

			ItemStack input = ir.toItemStack();
			if (!BrareNiaResourceHandler.matchesTask(input, task)) {
				continue;
			}

			ItemStack result = this.get1x1Result(input);
			if (result.isEmpty()) {
				continue;
			}

			long available = ra.amount();
			int craftable = Math.min((int) available, amountLimit);
			if (craftable <= 0) {
				continue;
			}

			long extracted = this.extractFromStorages(ir, craftable, false, "Autocrafter");
			if (extracted <= 0) {
				continue;
			}

			ItemStack out = result.copy();
			// Example: 5 inputs with a result count of 9 insert 45 items.
			out.setCount(out.getCount() * (int) extracted);

			long inserted = this.insertIntoStorages(ItemResource.ofItemStack(out), out.getCount(), false, "Autocraft");

			// Inventory already updated by extract/insert; mirror in grid
			this.updateGridIfOpen(ir, -(int) extracted);
			this.updateGridIfOpen(out, inserted);

			total += inserted;
			amountLimit -= (int) extracted;
			if (amountLimit <= 0) {
				break;
			}
		}

		return total;
	}

	/**
	 * One craft uses 3 inputs, laid out in a row or a column according to computeResult.
	 */
	private int runLineCraft(
			BrareNiaTask task,
			int amountLimit,
			int recipeSize,
			Function<ItemStack, ItemStack> computeResult
	) {
		// Same behavior as compression (no special additional logic)
		return this.runCompression(task, amountLimit, recipeSize, computeResult::apply);
	}

	/**
	 * Uses a 1x1 grid, so only single-item recipes match. Results are cached like the other grid
	 * sizes.
	 */
	public ItemStack getShapeless1Result(ItemStack input) {
		if (input.isEmpty()) {
			return ItemStack.EMPTY;
		}
		String key = TransferUtils.stackKey(input);
		if (TransferUtils.CRAFTING_CACHE_1x1.containsKey(key)) {
			return TransferUtils.CRAFTING_CACHE_1x1.get(key).copy();
		}

		TransientCraftingContainer tempCraft = new TransientCraftingContainer(
				new AbstractContainerMenu(null, -1) {
					@Override
					public ItemStack quickMoveStack(Player player, int i) {
						return ItemStack.EMPTY;
					}

					@Override
					public boolean stillValid(Player player) {
						return false;
					}
				}, 1, 1);

		tempCraft.setItem(0, input.copy());

		Optional<RecipeHolder<CraftingRecipe>> recipe =
				level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, tempCraft.asCraftInput(), level);

		ItemStack result = recipe.isPresent()
				? recipe.get().value().assemble(tempCraft.asCraftInput(), level.registryAccess())
				: ItemStack.EMPTY;

		TransferUtils.CRAFTING_CACHE_1x1.put(key, result.copy());
		return result;
	}

	private ItemStack get1x1Result(ItemStack input) {
		return this.getShapeless1Result(input);
	}
}
