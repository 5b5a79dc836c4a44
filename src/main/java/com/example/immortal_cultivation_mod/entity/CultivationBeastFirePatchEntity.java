/*
 * Defines a stationary hazard that burns living entities in a box around itself for a limited
 * time. configure sets the owner and clamps the strength, lifetime and radius, and the saved tags
 * are read back with the same clamps. Each update where f_46443_ is clear counts lifeTicks down
 * and removes the patch at zero. It shows particles on even values of f_19797_, and on multiples
 * of 20 it damages every living entity in range except the owner and bestiary beasts.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class CultivationBeastFirePatchEntity extends Entity {
    /**
     * Stored as a UUID and looked up with m_8791_ on each damage pulse, so the reference survives
     * saving and loading.
     */
    private UUID ownerId;
    /**
     * These defaults apply when configure is never called.
     */
    private float damagePerSecond = 20.0f;
    private int lifeTicks = 60;
    private double radius = 1.35;

    public CultivationBeastFirePatchEntity(EntityType<? extends CultivationBeastFirePatchEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Clamps the inputs: configure(o, -5, 0, 0.1) stores 0 damage, 1 tick of life and a radius of
     * 0.25.
     */
    public void configure(Entity owner, float damagePerSecond, int lifeTicks, double radius) {
        this.ownerId = owner == null ? null : owner.m_20148_();
        this.damagePerSecond = Math.max(0.0f, damagePerSecond);
        this.lifeTicks = Math.max(1, lifeTicks);
        this.radius = Math.max(0.25, radius);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        // The count falls only where f_46443_ is clear, so a life of 60 ends on the 60th such
        // update, before any damage is dealt on that update.
        --this.lifeTicks;
        if (this.lifeTicks <= 0) {
            this.m_146870_();
            return;
        }
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        if ((this.f_19797_ & 1) == 0) {
            // The particle spread grows with radius, as 0.45 and 0.30 times radius horizontally.
            server.m_8767_(ParticleTypes.f_175834_, this.m_20185_(), this.m_20186_() + 0.12, this.m_20189_(), 3, this.radius * 0.45, 0.08, this.radius * 0.45, 0.015);
            server.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_() + 0.18, this.m_20189_(), 1, this.radius * 0.30, 0.05, this.radius * 0.30, 0.005);
        }
        // Damage is applied once per second.
        if (this.f_19797_ % 20 != 0) return;
        // The lookup can yield null, for example when the owner is not in this ServerLevel; then
        // the owner check in the filter excludes no one.
        Entity owner = this.ownerId == null ? null : server.m_8791_(this.ownerId);
        // The box is grown by radius horizontally and by 0.8 vertically.
        AABB area = this.m_20191_().m_82377_(this.radius, 0.8, this.radius);
                for (LivingEntity target : server.m_6443_(LivingEntity.class, area,
                        target -> target.m_6084_() && target != owner && !(target instanceof CultivationBestiaryBeastEntity))) {
                    // Ignition happens only when m_6469_ returns true.
                    if (target.m_6469_(this.m_269291_().m_269104_(this, owner), this.damagePerSecond)) {
                        GameApi.igniteForSeconds(target, 2.0f);
                    }
                }
    }

    protected void m_8097_() {}

    protected void m_7378_(CompoundTag tag) {
        // Reads back with the same clamps as configure, so missing numeric keys, which read as
        // zero, become 0 damage, 1 tick of life and a 0.25 radius.
        this.ownerId = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        this.damagePerSecond = Math.max(0.0f, tag.m_128457_("DamagePerSecond"));
        this.lifeTicks = Math.max(1, tag.m_128451_("LifeTicks"));
        this.radius = Math.max(0.25, tag.m_128459_("Radius"));
    }

    protected void m_7380_(CompoundTag tag) {
        // The Owner key is written only when set, matching the m_128403_ check on read.
        if (this.ownerId != null) tag.m_128362_("Owner", this.ownerId);
        tag.m_128350_("DamagePerSecond", this.damagePerSecond);
        tag.m_128405_("LifeTicks", this.lifeTicks);
        tag.m_128347_("Radius", this.radius);
    }

    public boolean m_6087_() { return false; }

    public boolean m_6097_() { return false; }
}
