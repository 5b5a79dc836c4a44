/*
 * Implements the fireball projectile, whose charge scale is synced, never below 1, and multiplies
 * both the burst radius and the base damage. On any impact on the server, it gathers living
 * entities within a sphere around the hit point, skipping the owner and anything NpcProfile rules
 * out. Each of them takes the same damage and is set on fire. It then spawns explosion particles,
 * passes the blast to fire-sensitive technique areas and removes itself.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The fireball spell: flies straight, and on any hit bursts in a radius that grows with the
 * charge, burning and damaging every enemy of its caster inside.
 */
public class FireballProjectileEntity extends SpellProjectileEntity {
    /**
     * Synced so getChargeScale returns the same value on client and server; defaults to 1.
     */
    private static final EntityDataAccessor<Float> CHARGE_SCALE =
            SynchedEntityData.m_135353_(FireballProjectileEntity.class, EntityDataSerializers.f_135029_);
    private static final float BASE_DAMAGE = 10.0F;

    public FireballProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public FireballProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.FIREBALL_PROJECTILE.get(), level, owner);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CHARGE_SCALE, 1.0F);
    }

    public void setChargeScale(float scale) {
        // Values below 1 are raised to 1, so a charge can only enlarge the fireball.
        this.f_19804_.m_135381_(CHARGE_SCALE, Math.max(1.0F, scale));
    }

    public float getChargeScale() {
        return this.f_19804_.m_135370_(CHARGE_SCALE);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42613_;
    }

    @Override
    protected void trail() {
        Vec3 motion = this.m_20184_();
        // Particles move opposite the flight direction at 5% of its speed, so the flames trail
        // behind the ball.
        this.m_9236_().m_7106_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                -motion.f_82479_ * 0.05D, -motion.f_82480_ * 0.05D, -motion.f_82481_ * 0.05D);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!(this.m_9236_() instanceof ServerLevel level)) return;
        Vec3 center = result.m_82450_();
        // At charge 2 the radius is 3.0 blocks and the base damage is 20, before SpellDamageHelper
        // adjusts it for the owner and the fireball spell.
        double radius = 1.5D * getChargeScale();
        Entity owner = this.m_19749_();
        float damage = SpellDamageHelper.damage(owner, BASE_DAMAGE * getChargeScale(), ModSpells.get("fireball"));
        // The inflated box only narrows the search; the squared-distance test against the impact
        // point trims it to a true sphere.
        for (LivingEntity living : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                candidate -> candidate != owner && candidate.m_6084_()
                        && candidate.m_20238_(center) <= radius * radius
                        && NpcProfile.canNpcEffectHit(this, owner, candidate))) {
            living.m_6469_(this.m_269291_().m_269390_(this, owner), damage);
            // Each target burns for 4 seconds.
            GameApi.igniteForSeconds(living, 4.0F);
        }
        SpellImpactParticles.fireExplosion(level, center, radius);
        // Uses the same center and radius as the entity burst.
        ElementalTechniqueAreaEntity.damageFireSensitiveAreas(level, center, radius, 24);
        this.m_146870_();
    }
}
