/*
 * Implements the seed projectile of duanliu_kongdun. On any impact on the server, it adds a
 * DuanliuKongdunDomeEntity at the hit location, owned by its living caster or by null, and then
 * removes itself. The charge scales both dome arguments.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** The seed of duanliu_kongdun: where it lands it raises a DuanliuKongdunDomeEntity of its caster. */
public class DuanliuKongdunProjectileEntity extends SpellProjectileEntity {
    /**
     * Never below 1; stays at 1 for an instance built with the type-only constructor.
     */
    private float chargeScale = 1.0F;

    public DuanliuKongdunProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public DuanliuKongdunProjectileEntity(Level level, LivingEntity owner, float chargeScale) {
        super(ModEntities.DUANLIU_KONGDUN_PROJECTILE.get(), level, owner);
        this.chargeScale = Math.max(1.0F, chargeScale);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42452_;
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (this.m_9236_().f_46443_) return;
        Vec3 at = result.m_82450_();
        LivingEntity owner = this.m_19749_() instanceof LivingEntity living ? living : null;
        // Charge 1 passes 3.0 and 100; charge 2 passes 6.0 and round(200) = 200.
        this.m_9236_().m_7967_(new DuanliuKongdunDomeEntity(this.m_9236_(), owner, at, 3.0D * chargeScale,
                Math.round(100 * chargeScale)));
        this.m_146870_();
    }
}
