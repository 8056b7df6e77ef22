// Stand-in for Minecraft's ItemEntity (the host); a stack lying in the level.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = EntityType.Builder.<ItemEntity>of((t, l) -> new ItemEntity(t, l), net.minecraft.world.entity.MobCategory.MISC)
            .sized(0.25F, 0.25F).build("item");

    private ItemStack item = ItemStack.EMPTY;
    private int age;

    private ItemEntity(EntityType<ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(TYPE, level);
        setPos(x, y, z);
        this.item = stack;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Only the age advances here; the game also moves and merges the item and removes it at
        // age 6000.
        age++;
    }

    public int getAge() {
        return age;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !item.isEmpty();
    }
}
