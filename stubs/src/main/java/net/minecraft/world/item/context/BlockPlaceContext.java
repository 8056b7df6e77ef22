// Stand-in for Minecraft's BlockPlaceContext (the host); only what the mod calls. The block goes
// into the clicked position when that is air, otherwise next to it on the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this(player.level(), player, hand, itemStack, hitResult);
    }

    private BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        // Only air counts as replaceable here, and canPlace uses the same test; Minecraft also
        // replaces blocks such as grass or water through canBeReplaced.
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).isAir();
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    public net.minecraft.core.Direction getHorizontalDirection() {
        return getPlayer() == null ? net.minecraft.core.Direction.NORTH : getPlayer().getDirection();
    }

    public boolean canPlace() {
        return getLevel().getBlockState(getClickedPos()).isAir();
    }
}
