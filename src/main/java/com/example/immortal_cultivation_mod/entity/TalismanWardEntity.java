/*
 * Runs one entity type whose synced kind picks one of four timed world effects: a circle that
 * slows hostile mobs, a marker that follows its owner, a floor stain of dark dust, and a
 * forbidden-air column that drags living entities and flying swords downward. The static spawn
 * helpers call create to fill in the synced kind, lifetime and owner UUID, then place the ward and
 * add it to the level. The server tick counts ageTicks, removes the ward once it reaches the
 * lifetime, and otherwise dispatches by kind. Owners are looked up by UUID in the server player
 * list, so an owner who is offline resolves to null. isInsideForbiddenAir and adjustFlightQiCost
 * let other code query active forbidden-air zones.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Talisman wards for temporary world suppression zones. */
public final class TalismanWardEntity extends Entity {
    /**
     * These three values describe a cylinder around the ward: radius 24 blocks, reaching from 4
     * blocks below the ward's Y to 48 blocks above it.
     */
    public static final double FORBIDDEN_AIR_RADIUS = 24.0D;
    public static final double FORBIDDEN_AIR_HEIGHT = 48.0D;
    public static final double FORBIDDEN_AIR_BELOW = 4.0D;
    /**
     * Squared so it can be compared with horizontalDistanceSqr without taking a square root.
     */
    private static final double FORBIDDEN_AIR_RADIUS_SQR = FORBIDDEN_AIR_RADIUS * FORBIDDEN_AIR_RADIUS;
    private static final DustParticleOptions DIM_GOLD = new DustParticleOptions(new Vector3f(0.72f, 0.55f, 0.18f), 0.7f);
    private static final DustParticleOptions DARK_STAIN =
            new DustParticleOptions(new Vector3f(0.06f, 0.07f, 0.08f), 0.85f);
    /**
     * Holds the Kind ordinal, decoded by Kind.byId; because it is synced, kind() works on both
     * sides.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.m_135353_(TalismanWardEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Lifetime in ticks; create and the load method both clamp it to at least 1.
     */
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(TalismanWardEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Empty for lightning stains, and for forbidden air whose owner is not a ServerPlayer.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(TalismanWardEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Not synced, but tick increments it before the client-side return, so both sides count it;
     * ageProgress relies on this.
     */
    private int ageTicks;

    public TalismanWardEntity(EntityType<? extends TalismanWardEntity> type, Level level) {
        super(type, level);
        m_20242_(true);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Fixed 500-tick lifetime, placed 0.02 above the owner's feet.
     */
    public static void spawnSuppression(ServerLevel level, ServerPlayer owner) {
        TalismanWardEntity ward = create(level, Kind.SUPPRESSION, owner, 500);
        if (ward == null) return;
        ward.m_6034_(owner.m_20185_(), owner.m_20186_() + 0.02D, owner.m_20189_());
        level.m_7967_(ward);
    }

    /**
     * The caller chooses the lifetime; after spawning, tick keeps moving the ward onto its owner.
     */
    public static void spawnMountains(ServerLevel level, ServerPlayer owner, int lifetime) {
        TalismanWardEntity ward = create(level, Kind.FIVE_MOUNTAINS, owner, lifetime);
        if (ward == null) return;
        ward.m_6034_(owner.m_20185_(), owner.m_20186_() + 0.02D, owner.m_20189_());
        level.m_7967_(ward);
    }

    /**
     * Has no owner and lasts 100 ticks; the small lift keeps the dust just above the floor.
     */
    public static void spawnLightningStain(ServerLevel level, Vec3 position) {
        TalismanWardEntity ward = create(level, Kind.LIGHTNING_STAIN, null, 100);
        if (ward == null) return;
        ward.m_6034_(position.f_82479_, position.f_82480_ + 0.025D, position.f_82481_);
        level.m_7967_(ward);
    }

    /**
     * Lasts 166 ticks; an owner that is not a ServerPlayer is stored as no owner, which makes
     * realmResistance treat the owner's realm as 0.
     */
    public static void spawnForbiddenAir(ServerLevel level, Player owner, Vec3 position) {
        TalismanWardEntity ward = create(level, Kind.FORBIDDEN_AIR,
                owner instanceof ServerPlayer player ? player : null, 166);
        if (ward == null) return;
        ward.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        level.m_7967_(ward);
    }

    /**
     * Returns null when the entity type cannot be instantiated, and every spawn helper then gives
     * up; a lifetime of 0 or less becomes 1, so that ward is removed on its first server tick.
     */
    @Nullable private static TalismanWardEntity create(
            ServerLevel level, Kind kind, @Nullable ServerPlayer owner, int lifetime) {
        TalismanWardEntity ward = ModEntities.TALISMAN_WARD.get().m_20615_(level);
        if (ward == null) return null;
        ward.f_19804_.m_135381_(DATA_KIND, kind.ordinal());
        ward.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, lifetime));
        ward.f_19804_.m_135381_(DATA_OWNER, owner == null
                ? Optional.empty() : Optional.of(owner.m_20148_()));
        return ward;
    }

    /**
     * Defaults that exist until create or the load method overwrites them.
     */
    @Override protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_KIND, Kind.SUPPRESSION.ordinal());
        this.f_19804_.m_135372_(DATA_LIFETIME, 20);
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
    }

    /**
     * The removal check comes before the kind dispatch, so with a lifetime of 500 the effects run
     * at ages 1 to 499 and the ward is removed at age 500.
     */
    @Override public void m_8119_() {
        super.m_8119_();
        m_20242_(true);
        this.f_19794_ = true;
        this.ageTicks++;
        if (m_9236_().f_46443_) return;
        ServerLevel serverLevel = (ServerLevel) m_9236_();
        if (this.ageTicks >= lifetime()) { m_146870_(); return; }
        // This kind has no effect of its own here; it only tracks its owner, and it is removed as
        // soon as the owner is offline or dead.
        if (kind() == Kind.FIVE_MOUNTAINS) {
            ServerPlayer owner = owner(serverLevel);
            if (owner == null || !owner.m_6084_()) m_146870_();
            else m_6034_(owner.m_20185_(), owner.m_20186_() + 0.02D, owner.m_20189_());
            return;
        }
        // The remaining kind, LIGHTNING_STAIN, only emits dust, on every fifth value of the entity
        // tick counter.
        if (kind() == Kind.SUPPRESSION) tickSuppression(serverLevel);
        else if (kind() == Kind.FORBIDDEN_AIR) tickForbiddenAir(serverLevel);
        else if (this.f_19797_ % 5 == 0) {
            // Dark dust stain hugging the floor.
            serverLevel.m_8767_(DARK_STAIN, m_20185_(), m_20186_() + 0.035D, m_20189_(),
                    3, 0.8D, 0.015D, 0.8D, 0.0D);
        }
    }

    /**
     * At ages 1 to 5 only the expanding activation ring plays; the pull starts at age 6, the same
     * threshold isInsideForbiddenAir checks.
     */
    private void tickForbiddenAir(ServerLevel level) {
        if (this.ageTicks < 6) {
            emitForbiddenActivation(level);
            return;
        }
        // The box only pre-filters candidates; the predicate then narrows them to the circle of
        // the cylinder.
        AABB region = new AABB(m_20185_() - FORBIDDEN_AIR_RADIUS, m_20186_() - FORBIDDEN_AIR_BELOW,
                m_20189_() - FORBIDDEN_AIR_RADIUS, m_20185_() + FORBIDDEN_AIR_RADIUS,
                m_20186_() + FORBIDDEN_AIR_HEIGHT, m_20189_() + FORBIDDEN_AIR_RADIUS);
        for (LivingEntity living : level.m_6443_(LivingEntity.class, region,
                target -> target.m_6084_() && horizontalDistanceSqr(target) <= FORBIDDEN_AIR_RADIUS_SQR)) {
            // Clamped at 0, so entities below the ward fall into the lowest band.
            double relativeY = Math.max(0.0D, living.m_20186_() - m_20186_());
            double resistance = realmResistance(level, living);
            Vec3 velocity = living.m_20184_();
            // Do not let ordinary air-control cancel the descent; bleed rises promptly.
            if (relativeY < 1.15D && velocity.f_82480_ > 0.0D) {
                velocity = new Vec3(velocity.f_82479_, velocity.f_82480_ * 0.60D, velocity.f_82481_);
            }
            // The pull applies when the entity is airborne or more than 1.15 blocks up, in three
            // height bands. Up to 3 blocks: pull 0.025, horizontal factor 0.95. Up to 7 blocks:
            // 0.065 and 0.90. Above that: 0.120 and 0.84. Example: 10 blocks up with resistance
            // 0.6 loses 0.12 × 0.6 = 0.072 of Y velocity, and its horizontal factor is lerp(0.6,
            // 1.0, 0.84) = 0.904.
            if (!living.m_20096_() || relativeY > 1.15D) {
                double downward = relativeY <= 3.0D ? 0.025D
                        : relativeY <= 7.0D ? 0.065D : 0.120D;
                double horizontalDecay = relativeY <= 3.0D ? 0.95D
                        : relativeY <= 7.0D ? 0.90D : 0.84D;
                velocity = new Vec3(velocity.f_82479_ * Mth.m_14139_(resistance, 1.0D, horizontalDecay),
                        velocity.f_82480_ - downward * resistance,
                        velocity.f_82481_ * Mth.m_14139_(resistance, 1.0D, horizontalDecay));
            }
            living.m_20256_(velocity);
            // Flags the entity so the changed motion is sent to clients, which players need
            // because they move themselves.
            living.f_19864_ = true;
            // Runs every fourth tick, and only for entities more than 0.6 blocks above the ward.
            if (this.f_19797_ % 4 == 0 && relativeY > 0.6D) {
                emitDescendingPressure(level, living, relativeY);
            }
        }

        // Swords get no realm resistance. Each tick horizontal speed is scaled by 0.86, and
        // vertical speed is scaled by 0.75 before 0.045 is subtracted, so a sword at rest starts
        // sinking at 0.045 per tick.
        for (FlyingSwordEntity sword : level.m_6443_(FlyingSwordEntity.class, region,
                candidate -> horizontalDistanceSqr(candidate) <= FORBIDDEN_AIR_RADIUS_SQR)) {
            Vec3 velocity = sword.m_20184_();
            sword.m_20334_(velocity.f_82479_ * 0.86D, velocity.f_82480_ * 0.75D - 0.045D,
                    velocity.f_82481_ * 0.86D);
            sword.f_19864_ = true;
        }
        if (this.f_19797_ % 4 == 0) emitForbiddenBoundary(level);
    }

    /**
     * Ignores Y; callers apply the vertical limits themselves.
     */
    private double horizontalDistanceSqr(Entity entity) {
        double dx = entity.m_20185_() - m_20185_();
        double dz = entity.m_20189_() - m_20189_();
        return dx * dx + dz * dz;
    }

    /**
     * The owner's realm is read from the online owner; a missing or offline owner counts as realm
     * 0. Example: target realm 3 against owner realm 1 gives an advantage of 2 and a factor of
     * 0.30; an equal or lower realm gives the full 1.0.
     */
    private double realmResistance(ServerLevel level, LivingEntity target) {
        int targetRealm = realm(target);
        int ownerRealm = this.f_19804_.m_135370_(DATA_OWNER)
                .map(level.m_7654_().m_6846_()::m_11259_)
                .map(TalismanWardEntity::realm)
                .orElse(0);
        // Targets above the owner's realm feel less of the pull: one realm weakens it,
        // two or more weaken it further.
        int advantage = targetRealm - ownerRealm;
        return advantage >= 2 ? 0.30D : advantage == 1 ? 0.60D : 1.0D;
    }

    /**
     * Players use their cultivation level, CultivationNpc uses npcRealm, and any other living
     * entity counts as realm 0.
     */
    private static int realm(LivingEntity target) {
        if (target instanceof Player player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        if (target instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
        return 0;
    }

    /**
     * The ring radius grows with age / 6, so ages 1 to 5 draw 72 points at 4, 8, 12, 16 and 20
     * blocks. Age 5, the last activation tick, also adds the wide particle bursts.
     */
    private void emitForbiddenActivation(ServerLevel level) {
        double progress = this.ageTicks / 6.0D;
        int points = 72;
        for (int i = 0; i < points; i++) {
            double angle = 6.2831855F * i / points;
            double radius = FORBIDDEN_AIR_RADIUS * progress;
            level.m_8767_(DIM_GOLD, m_20185_() + Math.cos(angle) * radius, m_20186_() + 0.04D,
                    m_20189_() + Math.sin(angle) * radius, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        if (this.ageTicks == 5) {
            level.m_8767_(ParticleTypes.f_123759_, m_20185_(), m_20186_() + 0.08D, m_20189_(),
                    72, FORBIDDEN_AIR_RADIUS * 0.5D, 0.18D, FORBIDDEN_AIR_RADIUS * 0.5D, 0.12D);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_()),
                    m_20185_(), m_20186_() + 0.14D, m_20189_(), 56,
                    FORBIDDEN_AIR_RADIUS * 0.5D, 0.10D, FORBIDDEN_AIR_RADIUS * 0.5D, 0.15D);
        }
    }

    /**
     * Draws 96 points on the full 24-block circle, plus four spokes that turn 0.006 radians per
     * tick. Each spoke gets dots from 3 blocks outward in steps of 2.5, stopping below 24, which
     * gives 9 dots per spoke.
     */
    private void emitForbiddenBoundary(ServerLevel level) {
        int boundaryPoints = 96;
        for (int i = 0; i < boundaryPoints; i++) {
            double angle = 6.2831855F * i / boundaryPoints;
            level.m_8767_(DIM_GOLD, m_20185_() + Math.cos(angle) * FORBIDDEN_AIR_RADIUS,
                    m_20186_() + 0.035D, m_20189_() + Math.sin(angle) * FORBIDDEN_AIR_RADIUS,
                    1, 0.006D, 0.002D, 0.006D, 0.0D);
        }
        for (int line = 0; line < 4; line++) {
            double angle = line * 1.5707964F + this.f_19797_ * 0.006D;
            for (double step = 3.0D; step < FORBIDDEN_AIR_RADIUS; step += 2.5D) {
                level.m_8767_(DIM_GOLD, m_20185_() + Math.cos(angle) * step, m_20186_() + 0.04D,
                        m_20189_() + Math.sin(angle) * step, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Uses 1 ring above the head at up to 3 blocks of height, 2 rings up to 7 blocks, and 3 beyond
     * that. Rings are stacked 0.75 apart, with a radius of at least 0.65 or 0.85 × width, widening
     * by 0.22 per ring.
     */
    private static void emitDescendingPressure(
            ServerLevel level, LivingEntity target, double relativeHeight) {
        int rings = relativeHeight > 7.0D ? 3 : relativeHeight > 3.0D ? 2 : 1;
        for (int ring = 0; ring < rings; ring++) {
            double y = target.m_20186_() + target.m_20206_() + 0.65D + ring * 0.75D;
            double radius = Math.max(0.65D, target.m_20205_() * 0.85D) + ring * 0.22D;
            for (int i = 0; i < 18; i++) {
                double angle = 6.2831855F * i / 18.0D;
                level.m_8767_(DIM_GOLD, target.m_20185_() + Math.cos(angle) * radius, y,
                        target.m_20189_() + Math.sin(angle) * radius, 1, 0.0D, -0.018D, 0.0D, 0.0D);
            }
        }
        level.m_8767_(DIM_GOLD, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(), 3, 0.08D, 0.40D, 0.08D, 0.01D);
    }

    /**
     * Returns false for null or dead entities. Otherwise it searches a box around the entity and
     * accepts only forbidden-air wards aged 6 or more whose cylinder, as tickForbiddenAir defines
     * it, contains the entity's position.
     */
    public static boolean isInsideForbiddenAir(Entity entity) {
        if (entity == null || !entity.m_6084_()) return false;
        AABB search = entity.m_20191_().m_82377_(
                FORBIDDEN_AIR_RADIUS + 0.5D, FORBIDDEN_AIR_HEIGHT + 4.0D,
                FORBIDDEN_AIR_RADIUS + 0.5D);
        return !entity.m_9236_().m_6443_(TalismanWardEntity.class, search,
                ward -> ward.kind() == Kind.FORBIDDEN_AIR && ward.ageTicks >= 6
                        && entity.m_20186_() >= ward.m_20186_() - FORBIDDEN_AIR_BELOW
                        && entity.m_20186_() <= ward.m_20186_() + FORBIDDEN_AIR_HEIGHT
                        && ward.horizontalDistanceSqr(entity) <= FORBIDDEN_AIR_RADIUS_SQR)
                .isEmpty();
    }

    /** Flight remains possible, but costs more Qi inside forbidden air. */
    public static int adjustFlightQiCost(Entity entity, int cost) {
        // Negative costs become 0. Inside forbidden air the cost is multiplied by 1.75 and rounded
        // up, so 10 becomes 17.5 and then 18.
        return isInsideForbiddenAir(entity) ? Mth.m_14165_(Math.max(0, cost) * 1.75D) : Math.max(0, cost);
    }

    /**
     * Every 5 ticks, Enemy mobs within the box expanded by 6, 3 and 6 get a 14-tick effect and
     * have their motion scaled down; because 14 ticks outlasts the 5-tick interval, the slow stays
     * continuous while a mob remains inside.
     */
    private void tickSuppression(ServerLevel level) {
        if (this.f_19797_ % 5 == 0) {
            AABB region = m_20191_().m_82377_(6.0D, 3.0D, 6.0D);
            for (LivingEntity living : level.m_6443_(LivingEntity.class, region,
                    target -> target.m_6084_() && target instanceof Enemy)) {
                // A brief slow and drag on hostile mobs only.
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 14, 1, false, false, true));
                living.m_20256_(living.m_20184_().m_82542_(0.86D, 0.82D, 0.86D));
            }
        }
        if (this.f_19797_ % 3 == 0) {
            // Taking the square root of a uniform value spreads the points evenly over the
            // 5.7-block disk instead of bunching them at the centre.
            double angle = this.f_19796_.m_188500_() * 6.2831854820251465D;
            double radius = 5.7D * Math.sqrt(this.f_19796_.m_188500_());
            level.m_8767_(DIM_GOLD, m_20185_() + Math.cos(angle) * radius,
                    m_20186_() + 0.05D + this.f_19796_.m_188500_() * 1.8D,
                    m_20189_() + Math.sin(angle) * radius, 1, 0.0D, -0.035D, 0.0D, 0.0D);
        }
    }

    /**
     * Null when no UUID is stored or that player is not on the server.
     */
    @Nullable private ServerPlayer owner(ServerLevel level) {
        return this.f_19804_.m_135370_(DATA_OWNER)
                .map(level.m_7654_().m_6846_()::m_11259_).orElse(null);
    }

    public Kind kind() { return Kind.byId(this.f_19804_.m_135370_(DATA_KIND)); }
    public int lifetime() { return this.f_19804_.m_135370_(DATA_LIFETIME); }
    /**
     * Fraction of the lifetime elapsed, clamped to the range 0 to 1, with partialTick for smooth
     * interpolation between ticks; Math.max guards against dividing by zero.
     */
    public float ageProgress(float partialTick) {
        return Mth.m_14036_((this.ageTicks + partialTick) / Math.max(1f, lifetime()), 0f, 1f);
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6097_() { return false; }
    /**
     * Out-of-range Kind values still decode because byId wraps them; a missing Age reads as 0, and
     * lifetime is clamped the same way create clamps it.
     */
    @Override protected void m_7378_(CompoundTag tag) {
        this.f_19804_.m_135381_(DATA_KIND, tag.m_128451_("Kind"));
        this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, tag.m_128451_("Lifetime")));
        this.f_19804_.m_135381_(DATA_OWNER, tag.m_128403_("Owner")
                ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        this.ageTicks = Math.max(0, tag.m_128451_("Age"));
    }
    /**
     * Owner is written only when present, so the load method reads its absence as no owner.
     */
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Kind", kind().ordinal());
        tag.m_128405_("Lifetime", lifetime());
        this.f_19804_.m_135370_(DATA_OWNER).ifPresent(uuid -> tag.m_128362_("Owner", uuid));
        tag.m_128405_("Age", this.ageTicks);
    }

    public enum Kind {
        SUPPRESSION,
        FIVE_MOUNTAINS,
        LIGHTNING_STAIN,
        FORBIDDEN_AIR;
        /**
         * floorMod maps any int into range, so -1 becomes FORBIDDEN_AIR and 5 becomes
         * FIVE_MOUNTAINS.
         */
        public static Kind byId(int id) {
            Kind[] values = values(); return values[Math.floorMod(id, values.length)];
        }
    }
}
