/*
 * Defines a projectile that checks its NPC ownership each tick and draws a gold and pale particle
 * trail on the client. On the server it strikes once, either on hitting something or after 160
 * ticks of flight. The strike is a terrain-only explosion, then 300 damage to each qualifying
 * living entity within 30 blocks, then a particle burst, then a star mark set on the first solid
 * block under the centre. The impacted flag, saved with the entity, stops the strike from running
 * twice.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class StarfallProjectileEntity extends ThrowableItemProjectile {
    /**
     * Radius of the damage sphere, in blocks, around the impact centre.
     */
    public static final double BLAST_RADIUS = 30.0;

    private static final float IMPACT_DAMAGE = 300.0F;
    private static final float TERRAIN_EXPLOSION_POWER = 6.0F;
    private static final int MAX_LIFETIME_TICKS = 160;

    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.72F, 0.12F), 1.4F);
    private static final DustParticleOptions PALE_DUST =
            new DustParticleOptions(new Vector3f(0.78F, 0.88F, 1.0F), 0.95F);
    /**
     * Passed to SpellDestruction.explode so the blast only breaks blocks, with no entity damage
     * and no knockback. Entity damage comes separately from damageArea.
     */
    private static final ExplosionDamageCalculator TERRAIN_ONLY_EXPLOSION = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            return false;
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            return 0.0F;
        }

        @Override
        public boolean m_6714_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
            // Star marks and the blocks directly beneath them survive the blast.
            return !state.m_60713_(ModBlocks.STAR_MARK.get())
                    && !level.m_8055_(pos.m_7494_()).m_60713_(ModBlocks.STAR_MARK.get())
                    && super.m_6714_(explosion, level, pos, state, power);
        }
    };
    private boolean impacted;

    public StarfallProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    public StarfallProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.STARFALL_PROJECTILE.get(), owner, level);
        // Tag the projectile with its caster's NPC ownership right away.
        NpcProfile.markNpcOwnedEffect(this, owner);
        this.m_20242_(true);
    }

    protected Item m_7881_() { return Items.f_41852_; }

    /**
     * A candidate is hittable only if the NPC ownership check and the parent class check both
     * pass.
     */
    @Override
    protected boolean m_5603_(Entity candidate) {
        // NPC ownership rules decide whether the target may be hit.
        return NpcProfile.canNpcEffectHit(this, m_19749_(), candidate) && super.m_5603_(candidate);
    }

    @Override
    public void m_8119_() {
        this.m_20242_(true);
        if (!this.m_9236_().f_46443_) {
            Entity caster = this.m_19749_();
            // Ownership is refreshed before the parent tick. A projectile counted as orphaned is
            // discarded and does not move.
            NpcProfile.markNpcOwnedEffect(this, caster);
            if (NpcProfile.isOrphanedNpcEffect(this, caster)) {
                this.m_146870_();
                return;
            }
        }
        super.m_8119_();
        // The projectile may have been removed during the movement update.
        if (this.m_213877_()) {
            return;
        }
        // A forcefield may intercept the projectile before it lands.
        if (!this.m_9236_().f_46443_
                && ForcefieldCenterBehavior.interceptProjectileImpact(this, this.m_20182_())) {
            return;
        }
        if (this.m_9236_().f_46443_ && !this.m_213877_()) {
            spawnTrail();
        } else if (!this.m_9236_().f_46443_ && this.f_19797_ > MAX_LIFETIME_TICKS) {
            impact(this.m_20182_());
        }
    }

    private void spawnTrail() {
        Vec3 motion = this.m_20184_();
        // Trail direction is the reverse of travel. When the motion's squared length is under
        // 0.001 there is no usable direction, so straight up is used instead.
        Vec3 backward = motion.m_82556_() < 0.001
                ? new Vec3(0.0, 1.0, 0.0)
                : motion.m_82541_().m_82548_();

        double spin = this.f_19797_ * 0.72;
        // Draws a ring of 14 dust particles that rotates 0.72 radians per tick. Every third one is
        // gold. Radius alternates between 0.72 and 0.90, and a sine at 1.5 times the angle gives
        // the ring a vertical wave.
        for (int i = 0; i < 14; i++) {
            double angle = spin + (Math.PI * 2.0) * i / 14.0;
            double radius = 0.72 + (i & 1) * 0.18;
            this.m_9236_().m_7106_(i % 3 == 0 ? GOLD_DUST : PALE_DUST,
                    this.m_20185_() + Math.cos(angle) * radius,
                    this.m_20186_() + Math.sin(angle * 1.5) * 0.58,
                    this.m_20189_() + Math.sin(angle) * radius,
                    0.0, 0.0, 0.0);
        }
        this.m_9236_().m_7106_(ParticleTypes.f_123744_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0, 0.0, 0.0);
        this.m_9236_().m_7106_(ParticleTypes.f_175827_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(), 0.0, 0.0, 0.0);
        // Tail of 7 points spaced 0.72 apart, reaching 5.04 blocks behind. Random jitter grows by
        // 0.025 per step, so the tail widens with distance, and each particle drifts further
        // backward.
        for (int i = 1; i <= 7; i++) {
            double distance = i * 0.72;
            Vec3 pos = this.m_20182_().m_82549_(backward.m_82490_(distance));
            double spread = i * 0.025;
            this.m_9236_().m_7106_(i % 2 == 0 ? GOLD_DUST : PALE_DUST,
                    pos.f_82479_ + this.f_19796_.m_188583_() * spread,
                    pos.f_82480_ + this.f_19796_.m_188583_() * spread,
                    pos.f_82481_ + this.f_19796_.m_188583_() * spread,
                    backward.f_82479_ * 0.025, backward.f_82480_ * 0.025, backward.f_82481_ * 0.025);
            this.m_9236_().m_7106_(i % 3 == 0 ? ParticleTypes.f_123744_ : ParticleTypes.f_123810_,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    backward.f_82479_ * 0.04, backward.f_82480_ * 0.04, backward.f_82481_ * 0.04);
            if ((i & 1) == 0) {
                this.m_9236_().m_7106_(ParticleTypes.f_123815_,
                        pos.f_82479_, pos.f_82480_, pos.f_82481_,
                        backward.f_82479_ * 0.03, backward.f_82480_ * 0.03, backward.f_82481_ * 0.03);
            }
        }
        this.m_9236_().m_7106_(ParticleTypes.f_175830_,
                this.m_20185_(), this.m_20186_(), this.m_20189_(),
                this.f_19796_.m_188583_() * 0.08, 0.04, this.f_19796_.m_188583_() * 0.08);
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // Every hit strikes at the hit location on the server; the client only sees the parent hit
        // handling.
        if (!this.m_9236_().f_46443_) impact(result.m_82450_());
    }

    private void impact(Vec3 center) {
        // The impacted flag and the server-only check make repeated calls, from a hit and a
        // timeout alike, do nothing.
        if (this.impacted || !(this.m_9236_() instanceof ServerLevel level)) return;

        Entity caster = this.m_19749_();
        // Refresh NPC ownership and drop the strike if its owner is gone.
        NpcProfile.markNpcOwnedEffect(this, caster);
        if (NpcProfile.isOrphanedNpcEffect(this, caster)) {
            this.m_146870_();
            return;
        }
        // Set before the explosion, so any further call during or after the blast returns at the
        // guard above.
        this.impacted = true;
        SpellDestruction.explode(level, caster, null, TERRAIN_ONLY_EXPLOSION, center,
                TERRAIN_EXPLOSION_POWER, false, Level.ExplosionInteraction.BLOCK);
        damageArea(level, center);
        spawnImpactParticles(level, center);
        placeStarMark(level, center);
        this.m_146870_();
    }

    private void damageArea(ServerLevel level, Vec3 center) {
        Entity caster = this.m_19749_();
        // The query box is a cube with 30-block half-sides; the squared-distance test below trims
        // it to a sphere. For example, a target offset (20, 0, 25) is in the box but at 1025 > 900
        // it is skipped. The caster and dead entities are never hit, and the NPC ownership check
        // must pass.
        AABB area = new AABB(center, center).m_82400_(BLAST_RADIUS);
        DamageSource source = this.m_269291_().m_269104_(this, caster);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_() && entity != caster
                        && NpcProfile.canNpcEffectHit(this, caster, entity)
                        && entity.m_20182_().m_82557_(center) <= BLAST_RADIUS * BLAST_RADIUS)) {
            target.m_6469_(source, IMPACT_DAMAGE);
        }
    }

    /**
     * All bursts are sent from the server so nearby clients see them; counts run from 3 to 130 per
     * type.
     */
    private void spawnImpactParticles(ServerLevel level, Vec3 center) {
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_, center.f_82481_,
                3, 1.5, 1.0, 1.5, 0.0);
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                4, 0.8, 0.8, 0.8, 0.0);
        level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_ + 0.4, center.f_82481_,
                130, 7.5, 3.5, 7.5, 0.08);
        level.m_8767_(PALE_DUST, center.f_82479_, center.f_82480_ + 0.8, center.f_82481_,
                105, 6.0, 4.5, 6.0, 0.11);
        level.m_8767_(ParticleTypes.f_123810_, center.f_82479_, center.f_82480_ + 0.7, center.f_82481_,
                85, 5.5, 4.0, 5.5, 0.28);
        level.m_8767_(ParticleTypes.f_123815_, center.f_82479_, center.f_82480_ + 0.7, center.f_82481_,
                70, 6.5, 3.5, 6.5, 0.22);
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_,
                95, 7.0, 2.5, 7.0, 0.34);
        level.m_8767_(ParticleTypes.f_175827_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                65, 5.0, 3.0, 5.0, 0.14);
    }

    private void placeStarMark(ServerLevel level, Vec3 center) {
        // Walks down from the impact block through air until a non-air block or the level's
        // minimum height is reached.
        BlockPos.MutableBlockPos cursor = BlockPos.m_274446_(center).m_122032_();
        int minY = level.m_141937_();
        while (cursor.m_123342_() > minY && level.m_8055_(cursor).m_60795_()) {
            cursor.m_122173_(Direction.DOWN);
        }
        // Only air was found all the way down, so there is nothing to rest a mark on.
        if (level.m_8055_(cursor).m_60795_()) return;

        // The mark goes one block above the first non-air block. It is placed only if that spot is
        // air or replaceable and the mark's own placement check passes.
        BlockPos markPos = cursor.m_7494_().m_7949_();
        BlockState mark = ModBlocks.STAR_MARK.get().m_49966_();
        if ((level.m_8055_(markPos).m_60795_() || level.m_8055_(markPos).m_247087_())
                && mark.m_60710_(level, markPos)) {
            level.m_7731_(markPos, mark, 3);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saving the flag keeps a reloaded projectile from striking a second time.
        tag.m_128379_("Impacted", this.impacted);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.impacted = tag.m_128471_("Impacted");
    }
}
