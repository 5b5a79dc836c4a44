/*
 * A piercing spell bolt that flies without gravity and can strike up to three living targets
 * before it disappears. Each server tick checks ownership, runs the normal projectile move and
 * collision, and then sweeps the segment just travelled for further targets, hitting them in order
 * of distance. Every hit goes through the same entity-hit method, which records the target's UUID,
 * deals damage that shrinks by a fifth per hit, and counts penetrations. A block in the path or a
 * lifetime of more than 600 ticks ends the bolt. The client only draws a particle trail.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class JinmangChuanshaProjectileEntity extends ThrowableItemProjectile implements DefensePiercingProjectile {
    /**
     * Starting damage before the per-hit scale and SpellDamageHelper adjustments: 420 for the
     * first target, then 336, then 268.8.
     */
    public static final float BASE_DAMAGE = 420.0F;
    /**
     * When the penetration count reaches this value, the bolt is discarded inside the hit method,
     * so no fourth target is struck.
     */
    public static final int MAX_PENETRATIONS = 3;
    private static final int MAX_LIFETIME_TICKS = 600;

    /**
     * Holds the UUIDs of parent entities already damaged, so a target found by both the base
     * collision and the sweep, or reached through another body part, takes damage only once.
     */
    private final Set<UUID> hitTargets = new HashSet<>();
    private int penetrations;
    /**
     * Multiplied by 0.8 after each hit and applied to BASE_DAMAGE on the next hit.
     */
    private float remainingDamageScale = 1.0F;

    public JinmangChuanshaProjectileEntity(EntityType<? extends ThrowableItemProjectile> entityType, Level level) {
        super(entityType, level);
        // Gravity is switched off here and again at the start of every tick, so the bolt keeps a
        // straight line.
        this.m_20242_(true);
    }

    public JinmangChuanshaProjectileEntity(Level level, LivingEntity thrower) {
        super(ModEntities.JINMANG_CHUANSHA_PROJECTILE.get(), thrower, level);
        NpcProfile.markNpcOwnedEffect(this, thrower);
        this.m_20242_(true);
    }

    protected Item m_7881_() {
        return Items.f_42587_;
    }

    public void m_8119_() {
        // Gravity is switched off again each tick, so the bolt stays weightless whichever
        // constructor created it.
        this.m_20242_(true);
        // On the server the NPC ownership mark is refreshed each tick, and a bolt whose NPC owner
        // counts as orphaned is removed before it moves.
        if (!this.m_9236_().f_46443_) {
            Entity owner = this.m_19749_();
            NpcProfile.markNpcOwnedEffect(this, owner);
            if (NpcProfile.isOrphanedNpcEffect(this, owner)) {
                this.m_146870_();
                return;
            }
        }

        // The position is captured before the base tick moves the bolt, so the sweep can cover
        // exactly this tick's path.
        Vec3 start = this.m_20182_();
        super.m_8119_();
        // The sweep is skipped if the base tick already removed the bolt, for example after a
        // block hit or the third penetration.
        if (!this.m_9236_().f_46443_ && this.m_6084_()) {
            this.hitAdditionalTargets(start, this.m_20182_());
        }
        // The check uses greater-than, so the bolt is removed on the first tick after it has lived
        // 600 ticks.
        if (!this.m_9236_().f_46443_ && this.f_19797_ > MAX_LIFETIME_TICKS) {
            this.m_146870_();
            return;
        }

        if (this.m_9236_().f_46443_) {
            // Trail of particles behind the projectile, opposite to its motion
            Vec3 motion = this.m_20184_();
            // Each trail step is 0.34 blocks against the direction of travel. Near-zero motion
            // (squared length below 1e-6) gives a zero step, which puts all eight particles on the
            // bolt itself.
            Vec3 tail = motion.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : motion.m_82541_().m_82490_(-0.34);
            // Eight points are placed from i = 0 at the bolt out to 7 × 0.34 = 2.38 blocks behind
            // it.
            for (int i = 0; i < 8; i++) {
                Vec3 point = this.m_20182_().m_82549_(tail.m_82490_(i));
                this.m_9236_().m_7106_(ModParticles.METHOD_QI_METAL.get(), point.f_82479_, point.f_82480_, point.f_82481_,
                        0.0D, 0.0D, 0.0D);
            }
            this.m_9236_().m_7106_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    -motion.f_82479_ * 0.02D, -motion.f_82480_ * 0.02D, -motion.f_82481_ * 0.02D);
        }
    }

    protected void m_6532_(HitResult hitResult) {
        super.m_6532_(hitResult);
        // The base handler dispatches to the block-hit effects first, and only then is a block hit
        // turned into removal on the server, so the impact particles and sound still play.
        if (!this.m_9236_().f_46443_ && hitResult.m_6662_() == HitResult.Type.BLOCK) {
            this.m_146870_();
        }
    }

    /**
     * A target is accepted only when its resolved parent is living, has not been hit yet, and
     * passes the NPC friendly-fire rule. The base projectile check also runs on the original
     * entity. The sweep reuses this method as its filter.
     */
    protected boolean m_5603_(Entity entity) {
        Entity candidate = ModelBonePartEntity.resolveParent(entity);
        return candidate instanceof LivingEntity
                && !this.hitTargets.contains(candidate.m_20148_())
                && NpcProfile.canNpcEffectHit(this, this.m_19749_(), candidate)
                && super.m_5603_(entity);
    }

    protected void m_5790_(EntityHitResult hitResult) {
        Entity hit = ModelBonePartEntity.resolveParent(hitResult.m_82443_());
        // Set.add returns false for a UUID that is already recorded, and this check is what keeps
        // a target from being damaged twice.
        if (!(hit instanceof LivingEntity target) || !this.hitTargets.add(hit.m_20148_())) {
            return;
        }

        // Damage uses the current scale before it decays. For example, the second hit passes 420 ×
        // 0.8 = 336 to SpellDamageHelper.
        float damage = SpellDamageHelper.damage(this.m_19749_(), BASE_DAMAGE * this.remainingDamageScale, ModSpells.get("jinmang_chuansha"));
        target.m_6469_(this.m_269291_().m_269390_(this, this.m_19749_()), damage);
        this.penetrations++;
        // The decay is applied after the damage, so the scale runs 1.0, 0.8, 0.64 across the three
        // allowed hits.
        this.remainingDamageScale *= 0.80F;

        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.METHOD_QI_METAL.get(), target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    22, 0.25D, 0.35D, 0.25D, 0.12D);
            level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    12, 0.22D, 0.30D, 0.22D, 0.08D);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12515_,
                    this.m_19749_() instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                    1.0F, 1.75F);
        }

        // After the third hit the bolt is removed right away, and the sweep loop then stops
        // because the bolt is no longer alive.
        if (this.penetrations >= MAX_PENETRATIONS) {
            this.m_146870_();
            return;
        }

        // Nudge forward so the projectile continues past the pierced target
        Vec3 direction = this.m_20184_().m_82541_();
        this.m_6034_(this.m_20185_() + direction.f_82479_ * 0.2D, this.m_20186_() + direction.f_82480_ * 0.2D,
                this.m_20189_() + direction.f_82481_ * 0.2D);
    }

    protected void m_8060_(BlockHitResult hitResult) {
        if (this.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ModParticles.METHOD_QI_METAL.get(), hitResult.m_82450_().f_82479_,
                    hitResult.m_82450_().f_82480_, hitResult.m_82450_().f_82481_,
                    18, 0.18D, 0.18D, 0.18D, 0.08D);
            level.m_5594_(null, hitResult.m_82425_(), SoundEvents.f_12515_,
                    SoundSource.BLOCKS, 0.9F, 1.80F);
        }
    }

    /**
     * Checks the straight segment from start to requestedEnd for living targets that the single
     * base collision did not handle, and hits them from nearest to farthest.
     */
    private void hitAdditionalTargets(Vec3 start, Vec3 requestedEnd) {
        Vec3 end = requestedEnd;
        // The segment is cut short at the first solid block collider, with fluids ignored, so
        // targets behind a wall are not swept.
        BlockHitResult blockHit = this.m_9236_().m_45547_(
                new ClipContext(start, requestedEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit.m_6662_() == HitResult.Type.BLOCK) {
            end = blockHit.m_82450_();
        }

        // The query box is widened by 0.08, so targets touching the thin path are still found.
        // Each target's own box is widened by only 0.06 for the exact ray test.
        AABB sweep = new AABB(start, end).m_82400_(0.08D);
        Vec3 sweepEnd = end;
        // The candidates are narrowed by the same rules as normal collision, then kept only if the
        // ray really enters their box, then ordered by the squared distance from start to the
        // entry point. This order makes the nearer targets take the higher damage.
        List<LivingEntity> targets = this.m_9236_()
                .m_6443_(LivingEntity.class, sweep, this::m_5603_)
                .stream()
                .filter(target -> target.m_20191_().m_82400_(0.06D).m_82371_(start, sweepEnd).isPresent())
                .sorted(Comparator.comparingDouble(target -> target.m_20191_().m_82400_(0.06D)
                        .m_82371_(start, sweepEnd)
                        .orElse(sweepEnd)
                        .m_82557_(start)))
                .toList();

        for (LivingEntity target : targets) {
            // Stopping here keeps the sweep within MAX_PENETRATIONS, even when the segment crosses
            // many bodies.
            if (!this.m_6084_() || this.penetrations >= MAX_PENETRATIONS) {
                break;
            }

            // The entry point on the ray is used as the impact position. The box centre is only a
            // fallback, because the filter above has already required an intersection.
            Vec3 hitPoint = target.m_20191_().m_82400_(0.06D)
                    .m_82371_(start, sweepEnd)
                    .orElse(target.m_20191_().m_82399_());
            this.m_5790_(new EntityHitResult(target, hitPoint));
        }
    }

    /**
     * Returns true only when the direct source entity of the damage is one of these bolts. A null
     * source gives false.
     */
    public static boolean isArmorPiercing(DamageSource source) {
        return source != null && source.m_7640_() instanceof JinmangChuanshaProjectileEntity;
    }

    /**
     * A fixed value reported through DefensePiercingProjectile, the same for every bolt.
     */
    public float defenseBypass() {
        return 0.30F;
    }

    /**
     * A fixed multiplier reported through DefensePiercingProjectile, the same for every bolt.
     */
    public float shieldDamageMultiplier() {
        return 1.50F;
    }

    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Penetrations", this.penetrations);
        tag.m_128350_("RemainingDamageScale", this.remainingDamageScale);
    }

    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A negative saved count is clamped to zero.
        this.penetrations = Math.max(0, tag.m_128451_("Penetrations"));
        // If the key is missing, the scale falls back to 1.0, so the next hit does full damage. A
        // negative stored scale is clamped to 0.
        this.remainingDamageScale = tag.m_128441_("RemainingDamageScale")
                ? Math.max(0.0F, tag.m_128457_("RemainingDamageScale"))
                : 1.0F;
    }
}
