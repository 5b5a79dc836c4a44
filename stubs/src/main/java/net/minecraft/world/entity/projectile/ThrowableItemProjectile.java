// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ThrowableItemProjectile (not the real class).
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class ThrowableItemProjectile extends ThrowableProjectile implements ItemSupplier {
    /**
     * A plain field here; the real class keeps this stack in synced entity data, so clients see
     * it.
     */
    private ItemStack item = ItemStack.f_41583_;

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) {
        super(type, x, y, z, level);
    }

    public ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity owner, Level level) {
        super(type, owner, level);
    }

    public void m_37446_(ItemStack stack) {
        if (!stack.m_150930_(m_7881_()) || stack.m_41782_()) {
            this.item = stack.m_255036_(1);
        } else {
            this.item = ItemStack.f_41583_;
        }
    }

    protected abstract Item m_7881_();

    /**
     * Registers nothing here; the real class defines its item stack entry.
     */
    @Override
    protected void m_8097_() {
    }

    protected ItemStack m_37454_() {
        return item;
    }

    @Override
    public ItemStack m_7846_() {
        ItemStack raw = m_37454_();
        return raw.m_41619_() ? new ItemStack(m_7881_()) : raw;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ItemStack raw = m_37454_();
        if (!raw.m_41619_()) tag.m_128365_("Item", raw.m_41739_(new CompoundTag()));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_37446_(ItemStack.m_41712_(tag.m_128469_("Item")));
    }
}
