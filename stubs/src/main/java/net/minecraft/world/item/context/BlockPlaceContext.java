// Stand-in for Minecraft's BlockPlaceContext (the host); only what the mod calls. The block goes
// into the clicked position when that is air, otherwise next to it on the clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).isAir();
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
