/*
 * Moves a short-lived, invulnerable mob with no AI in a straight line from a start point toward a
 * target at 0.82 blocks per tick, trailing particles. initialize must run before the ghost ticks;
 * otherwise the target stays at the world origin. Each server tick sets the position directly, and
 * the ghost discards itself once it is within about 0.67 blocks of the target or after 36 ticks.
 * The target is saved and restored with the entity.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ShihunfanGhostEntity extends PathfinderMob {
    /**
     * At 0.82 blocks per tick the ghost covers about 30 blocks before this limit removes it, so a
     * farther target is never reached.
     */
    private static final int LIFETIME_TICKS = 36;
    private static final double SPEED = 0.82D;
    private static final DustParticleOptions GHOST_DUST = new DustParticleOptions(new Vector3f(0.18F, 0.48F, 0.43F), 0.80F);

    private Vec3 target = Vec3.f_82478_;

    public ShihunfanGhostEntity(EntityType<? extends ShihunfanGhostEntity> type, Level level) {
        super(type, level);
        // No experience reward, no AI, no gravity, no physics and invulnerability; tick and load
        // reapply most of these.
        this.f_21364_ = 0;
        this.m_21557_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20331_(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Speed and damage are 0 because movement never goes through AI or pathfinding.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22281_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D);
    }

    public void initialize(Vec3 start, Vec3 target) {
        this.target = target;
        this.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_21557_(true);
        this.m_20242_(true);
        this.f_19794_ = true;

        if (!(this.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        Vec3 offset = target.m_82546_(this.m_20182_());
        // Squared length is compared, so 0.45 here means a distance of about 0.67 blocks.
        if (this.f_19797_ > LIFETIME_TICKS || offset.m_82556_() < 0.45D) {
            this.m_146870_();
            return;
        }

        // Position is set directly rather than moved, so no collision applies; the same vector is
        // also stored as delta movement.
        Vec3 motion = offset.m_82541_().m_82490_(SPEED);
        this.m_20256_(motion);
        this.m_146884_(this.m_20182_().m_82549_(motion));
        // Yaw from atan2(-x, z) turns the body toward the direction of travel, and copying it to
        // the previous yaw keeps the turn from being interpolated.
        this.m_146922_((float) Math.toDegrees(Math.atan2(-motion.f_82479_, motion.f_82481_)));
        this.f_19859_ = this.m_146908_();

        if (this.f_19797_ % 2 == 0) {
            serverLevel.m_8767_(GHOST_DUST, this.m_20185_(), this.m_20186_() + 0.9D, this.m_20189_(),
                    1, 0.12D, 0.28D, 0.12D, 0.015D);
        }
        if (this.f_19797_ % 4 == 0) {
            serverLevel.m_8767_(ParticleTypes.f_123746_, this.m_20185_(), this.m_20186_() + 0.9D, this.m_20189_(),
                    1, 0.10D, 0.22D, 0.10D, 0.018D);
            serverLevel.m_8767_(ParticleTypes.f_123783_, this.m_20185_(), this.m_20186_() + 0.75D, this.m_20189_(),
                    1, 0.14D, 0.24D, 0.14D, 0.015D);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("TargetX", target.f_82479_);
        tag.m_128347_("TargetY", target.f_82480_);
        tag.m_128347_("TargetZ", target.f_82481_);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        target = new Vec3(tag.m_128459_("TargetX"), tag.m_128459_("TargetY"), tag.m_128459_("TargetZ"));
        this.m_21557_(true);
        this.m_20242_(true);
        this.f_19794_ = true;
        this.m_20331_(true);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_5829_() {
        return false;
    }

    @Override
    public void m_7334_(Entity entity) {
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }
}
