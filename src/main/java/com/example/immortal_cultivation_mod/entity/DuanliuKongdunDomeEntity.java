/*
 * Keeps a sphere fixed around a point and, on each server tick, removes every projectile inside it
 * except those shot by its owner or by the owner's allies. It does this until its lifetime runs
 * out or NpcProfile reports it orphaned. Every tenth tick it also gives Slowness to the owner's
 * combat enemies standing inside. The radius is synced data so clients see the same size. The
 * owner is kept only as a UUID and looked up again each tick. Lifetime, radius and owner are
 * written to and read back from the entity's save tag.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The void dome of duanliu_kongdun: for its lifetime it stops every projectile of its caster's
 * enemies that enters it and slows enemies standing inside.
 */
public class DuanliuKongdunDomeEntity extends Entity {
    /**
     * Synced radius. The spawning constructor clamps it to at least 1; m_8097_ defaults it to 3
     * for domes built by the plain constructor.
     */
    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(DuanliuKongdunDomeEntity.class, EntityDataSerializers.f_135029_);
    private UUID ownerId;
    /**
     * Compared against the tick count each server tick. The spawning constructor raises values
     * below 1 to 1.
     */
    private int lifetime = 100;

    public DuanliuKongdunDomeEntity(EntityType<? extends DuanliuKongdunDomeEntity> type, Level level) {
        super(type, level);
        // No physics and no gravity, so the dome stays exactly where it was placed.
        this.f_19794_ = true;
        m_20242_(true);
    }

    public DuanliuKongdunDomeEntity(Level level, LivingEntity owner, Vec3 center, double radius, int lifetime) {
        this(ModEntities.DUANLIU_KONGDUN_DOME.get(), level);
        this.ownerId = owner == null ? null : owner.m_20148_();
        this.lifetime = Math.max(1, lifetime);
        this.f_19804_.m_135381_(RADIUS, (float) Math.max(1.0D, radius));
        this.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
        NpcProfile.markNpcOwnedEffect(this, owner);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(RADIUS, 3.0F);
    }

    public float radius() {
        return this.f_19804_.m_135370_(RADIUS);
    }

    private Entity owner() {
        // Resolves the UUID through the server level on every call, so an owner who is gone or
        // unloaded gives null, and the tick then treats the dome as having no owner.
        return ownerId != null && this.m_9236_() instanceof ServerLevel level ? level.m_8791_(ownerId) : null;
    }

    public boolean contains(Vec3 point) {
        // Squared distances avoid a square root. With radius 3, a point 3 blocks away gives 9 <= 9
        // and is inside; one 3.1 away gives 9.61 and is not.
        return point.m_82557_(this.m_20182_()) <= radius() * (double) radius();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        Entity owner = owner();
        // Age is checked before any blocking or slowing. A saved tag without Lifetime reads 0, so
        // such a dome is removed on its first server tick.
        if (this.f_19797_ >= lifetime || NpcProfile.isOrphanedNpcEffect(this, owner)) {
            this.m_146870_();
            return;
        }
        // A cube of side twice the radius around the centre. The contains filter then trims its
        // corners down to the sphere.
        AABB area = new AABB(this.m_20182_(), this.m_20182_()).m_82400_(radius());
        for (Projectile projectile : level.m_6443_(Projectile.class, area, p -> contains(p.m_20182_()))) {
            Entity shooter = projectile.m_19749_();
            // With no owner, nothing is spared and every projectile inside is stopped.
            if (owner != null && (shooter == owner || NpcProfile.areCombatAllies(owner, shooter))) continue;
            level.m_8767_(ParticleTypes.f_123760_, projectile.m_20185_(), projectile.m_20186_(), projectile.m_20189_(),
                    6, 0.1D, 0.1D, 0.1D, 0.01D);
            // A flying sword gets one extra call with its own m_7846_ result before removal; other
            // projectiles are only discarded.
            if (projectile instanceof FlyingSwordEntity sword) sword.m_19983_(sword.m_7846_());
            projectile.m_146870_();
        }
        // The 20-tick Slowness is refreshed every 10 ticks, so it stays on without gaps while a
        // target is inside and lapses within a second of leaving. Amplifier 2 is level III. With
        // no owner, every living entity inside is slowed.
        if (this.f_19797_ % 10 == 0) {
            for (LivingEntity living : level.m_6443_(LivingEntity.class, area,
                    l -> contains(l.m_20182_()) && l != owner && (owner == null || NpcProfile.isCombatEnemy(owner, l)))) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20, 2));
            }
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128403_("Owner")) ownerId = tag.m_128342_("Owner");
        lifetime = tag.m_128451_("Lifetime");
        this.f_19804_.m_135381_(RADIUS, tag.m_128457_("Radius"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (ownerId != null) tag.m_128362_("Owner", ownerId);
        tag.m_128405_("Lifetime", lifetime);
        tag.m_128350_("Radius", radius());
    }
}
