package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.level.Level;

/**
 * A spell's gravity-free shot: it is gone once the NPC that cast it is, and never hits what that
 * caster may not hit.
 */
public abstract class SpellProjectileEntity extends ThrowableItemProjectile {
    protected SpellProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    protected SpellProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level, LivingEntity owner) {
        super(type, owner, level);
        m_20242_(true);
        // Tags the shot with its caster so the orphan and hit checks below judge it by that NPC.
        NpcProfile.markNpcOwnedEffect(this, owner);
    }

    /** The client's particles each tick; none by default. */
    protected void trail() {
    }

    @Override
    public void m_8119_() {
        m_20242_(true);
        // Only the server removes an orphaned shot, and returning early keeps it from moving or
        // hitting this tick.
        if (!this.m_9236_().f_46443_ && NpcProfile.isOrphanedNpcEffect(this, this.m_19749_())) {
            this.m_146870_();
            return;
        }
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            trail();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // A target must pass both the caster's rules and the base check.
        return NpcProfile.canNpcEffectHit(this, this.m_19749_(), entity) && super.m_5603_(entity);
    }
}
