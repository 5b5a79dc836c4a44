/*
 * Flies a lance projectile that can steer toward a stored target and then either strikes an entity
 * or lodges in a block. Homing runs only on the server, and only while the f_19797_ counter is
 * between 5 and 47. An entity hit deals damage and applies an effect unless canDamage reports that
 * a forcefield intercepts the path, then plays impact effects and despawns. A block hit freezes
 * the lance at the surface and sets stuck; from then on the update method only counts stuckTicks
 * until STUCK_LIFETIME. Damage, homing, the stuck state and the tracked UUID are written to and
 * read from the entity tag.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Metal lance that flies, latches into blocks, then dissipates. */
public final class VaultSpiritSpikeEntity extends ThrowableItemProjectile {
    /**
     * Unstuck flights are ended by the server once f_19797_ reaches this value; stuck lances
     * return early and use STUCK_LIFETIME instead.
     */
    private static final int MAX_LIFETIME = 100;
    private static final int STUCK_LIFETIME = 35;
    /**
     * This is the default for instances built by the type-only constructor; the owner constructor
     * overwrites it.
     */
    private float damage = 45.0F;
    /**
     * Only the UUID is kept, so the target can be looked up again after a reload through
     * resolveTarget.
     */
    private UUID trackingTarget;
    private boolean homing;
    private boolean stuck;
    private int stuckTicks;

    public VaultSpiritSpikeEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    public VaultSpiritSpikeEntity(Level level, VaultGuardianEntity owner, LivingEntity target, float damage, boolean homing) {
        super(ModEntities.VAULT_SPIRIT_SPIKE.get(), owner, level);
        this.damage = damage;
        this.homing = homing;
        // A null target leaves the lance with nothing to home on, even when homing is true.
        this.trackingTarget = target == null ? null : target.m_20148_();
    }
@Override  protected Item m_7881_() { return ModItems.XUANDUAN_IRON_SHARD.get(); }
    @Override
    public void m_8119_() {
        // While stuck, the flags and velocity are reapplied on every update and the normal flight
        // logic is skipped.
        if (stuck) {
            m_20242_(true);
            f_19794_ = true;
            m_20256_(Vec3.f_82478_);
            // Only the server counts stuck updates, so 35 updates after lodging the lance is
            // removed.
            if (!m_9236_().f_46443_ && ++stuckTicks >= STUCK_LIFETIME) {
                m_146870_();
            }
            return;
        }
        // Steering is skipped for the first few updates so the lance leaves its owner before it
        // starts to turn.
        if (!m_9236_().f_46443_ && homing && f_19797_ > 4 && f_19797_ < 48) {
            LivingEntity target = resolveTarget();
            if (target != null && target.m_6084_()) {
                Vec3 direction = target.m_20191_().m_82399_().m_82546_(m_20182_());
                // A squared distance of 0.01 or less means the lance is already at the target's
                // centre, and normalizing so short a vector would be unstable.
                if (direction.m_82556_() > 0.01D) {
                    // Example: at speed 1.0 the new heading is 0.82 of the old velocity plus 0.18
                    // toward the target, then rescaled to length 1.0, so the lance turns without
                    // speeding up or slowing down; slower lances are lifted to at least 0.72.
                    double speed = Math.max(0.72D, m_20184_().m_82553_());
                    Vec3 velocity = m_20184_().m_82490_(0.82D).m_82549_(direction.m_82541_().m_82490_(speed * 0.18D));
                    m_20256_(velocity.m_82541_().m_82490_(speed));
                    f_19812_ = true;
                }
            }
        }
        super.m_8119_();
        if (m_9236_().f_46443_) {
            Vec3 motion = m_20184_();
            m_9236_().m_7106_(ModParticles.METHOD_QI_METAL.get(),
                    m_20185_(), m_20186_(), m_20189_(), -motion.f_82479_ * 0.08D, -motion.f_82480_ * 0.08D, -motion.f_82481_ * 0.08D);
            // The second particle spawns only on even counter values, which halves its rate.
            if ((f_19797_ & 1) == 0) {
                m_9236_().m_7106_(ParticleTypes.f_123744_, m_20185_(), m_20186_(), m_20189_(),
                        -motion.f_82479_ * 0.025D, -motion.f_82480_ * 0.025D, -motion.f_82481_ * 0.025D);
            }
        } else if (f_19797_ >= MAX_LIFETIME) {
            m_146870_();
        }
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Hits on bone parts are judged by their parent entity, so the owner and any
        // VaultGuardianEntity are excluded even when a sub-part is struck.
        Entity resolved = ModelBonePartEntity.resolveParent(entity);
        return resolved != m_19749_() && !(resolved instanceof VaultGuardianEntity)
                && super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        // Damage, particles and removal happen only on a ServerLevel.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        LivingEntity target = ModelBonePartEntity.resolveLiving(hit.m_82443_());
        if (target != null && canDamage(target)) {
            target.m_6469_(m_269291_().m_269390_(this, m_19749_()), damage);
            target.m_147207_(
                    new MobEffectInstance(MobEffects.f_19597_, 12, 5, false, false, true), m_19749_());
        }
        // Impact effects play and the lance despawns even when the target was missing or the
        // forcefield blocked the damage.
        impact(level, hit.m_82450_());
        m_146870_();
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        // The hit point is pushed 0.04 outward along the struck face's normal, so hitting a top
        // face at y = 64.0 lodges the lance at y = 64.04, just outside the block.
        Vec3 stuckPosition = hit.m_82450_().m_82549_(Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.04D));
        m_6034_(stuckPosition.f_82479_, stuckPosition.f_82480_, stuckPosition.f_82481_);
        m_20256_(Vec3.f_82478_);
        m_20242_(true);
        f_19794_ = true;
        stuck = true;
        stuckTicks = 0;
        // Unlike an entity hit, a block hit does not despawn the lance; the stuck branch of the
        // update method removes it later.
        if (m_9236_() instanceof ServerLevel level) impact(level, hit.m_82450_());
    }

    /**
     * Returns false when ForcefieldCenterBehavior intercepts the line from the attacker's centre
     * to the target's centre; if there is no owner, the lance itself and its position are used
     * instead.
     */
    private boolean canDamage(LivingEntity target) {
        Entity owner = m_19749_();
        Entity source = owner == null ? this : owner;
        Vec3 origin = owner == null ? m_20182_() : owner.m_20191_().m_82399_();
        return !ForcefieldCenterBehavior.interceptAttackPath(
                source, origin, target.m_20191_().m_82399_(), damage);
    }

    private LivingEntity resolveTarget() {
        if (trackingTarget == null || !(m_9236_() instanceof ServerLevel level)) return null;
        Entity entity = level.m_8791_(trackingTarget);
        return entity instanceof LivingEntity living ? living : null;
    }

    private void impact(ServerLevel level, Vec3 point) {
        level.m_8767_(ParticleTypes.f_175830_, point.f_82479_, point.f_82480_, point.f_82481_, 10, 0.22D, 0.22D, 0.22D, 0.12D);
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(),
                point.f_82479_, point.f_82480_, point.f_82481_, 8, 0.18D, 0.18D, 0.18D, 0.06D);
        // Pitch ranges from 1.45 up to just under 1.63 because of the random term.
        level.m_5594_(null, m_20183_(), SoundEvents.f_12515_,
                SoundSource.HOSTILE, 0.7F, 1.45F + f_19796_.m_188501_() * 0.18F);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Damage", damage);
        tag.m_128379_("Homing", homing);
        tag.m_128379_("Stuck", stuck);
        tag.m_128405_("StuckTicks", stuckTicks);
        if (trackingTarget != null) tag.m_128362_("TrackingTarget", trackingTarget);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Loaded values are clamped, so a negative damage or tick count from the tag becomes 0.
        damage = Math.max(0.0F, tag.m_128457_("Damage"));
        homing = tag.m_128471_("Homing");
        stuck = tag.m_128471_("Stuck");
        stuckTicks = Math.max(0, tag.m_128451_("StuckTicks"));
        // An absent TrackingTarget key clears any tracked target instead of keeping the previous
        // one.
        trackingTarget = tag.m_128403_("TrackingTarget") ? tag.m_128342_("TrackingTarget") : null;
    }
}
