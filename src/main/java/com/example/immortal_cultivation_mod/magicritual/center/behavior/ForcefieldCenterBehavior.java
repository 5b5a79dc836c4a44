/*
 * Keeps spherical barriers around active forcefield magic centers. It holds entities on the side
 * of the sphere they started on, bounces them off the wall and lets the center's barrier absorb
 * attacks, projectiles, lightning, melee swings and explosions that would cross it. Each center's
 * serverTick records its position and radius in per-level static maps, sweeps entities when the
 * radius changes and charges player melee swings. The static enforce and intercept entry points
 * read those records, so a field only acts while its center has ticked within STATE_TIMEOUT.
 * Per-entity side, last position and impact time live in collision states keyed by center and
 * entity, while pulse records and melee credits stop same-tick duplicate damage from paying twice.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.fate.FateCombat;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.item.ThrowingKnifeItem;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.item.XiujianItem;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ForcefieldCenterBehavior implements MagicCenterBehavior {
    /**
     * Shared dust particle used for every impact burst that spawnImpact emits.
     */
    private static final DustParticleOptions IMPACT_PARTICLE =
            new DustParticleOptions(new Vector3f(0.20F, 0.65F, 1.00F), 1.2F);
    /**
     * Gap left between a corrected body and the wall: boundaryPoint puts an outside body at radius
     * plus this and an inside body at radius minus it, so the next contact test starts just clear
     * of the surface.
     */
    private static final double CONTACT_EPSILON = 0.055;
    /**
     * Floor for the radial half-extent used by radialSupport, the rebound speed given to a body
     * that was standing still, and the least wall speed of a sweep push.
     */
    private static final double BASE_PUSH = 0.12;
    /**
     * A rebound leaves at 1.5 times the incoming speed; for example 0.5 blocks per tick comes back
     * at 0.75.
     */
    private static final double BOUNCE_SPEED_MULTIPLIER = 1.5;
    /**
     * Extra margin added to broad-phase radii and to the sweep search box, so bodies near the wall
     * keep their collision state even when not touching it.
     */
    private static final double STATE_KEEP_DISTANCE = 4.0;
    /**
     * Number of ticks a field or collision record stays valid after its lastSeen. A field whose
     * center has not ticked for more than 3 ticks stops blocking, and its records are dropped.
     */
    private static final long STATE_TIMEOUT = 3L;

    /**
     * Field records per level, keyed by the center's packed block position. The outer map holds
     * levels weakly, while the inner HashMaps are pruned explicitly by serverTick and
     * enforceEntity.
     */
    private static final Map<ServerLevel, Map<Long, FieldState>> FIELDS_BY_LEVEL = new WeakHashMap<>();
    /**
     * Per-entity state for each field, keyed by the center's packed position and the entity UUID.
     */
    private static final Map<ServerLevel, Map<CollisionKey, CollisionState>> COLLISIONS_BY_LEVEL =
            new WeakHashMap<>();
    /**
     * Tick of the last melee contact per player and field. handleMeleeImpacts uses it for a
     * five-tick swing cooldown, and interceptDamage records it again.
     */
    private static final Map<ServerLevel, Map<CollisionKey, Long>> LAST_MELEE_HITS_BY_LEVEL =
            new WeakHashMap<>();
    /**
     * Damage already charged by a melee swing. It is left for the matching damage event to consume
     * within one tick.
     */
    private static final Map<ServerLevel, Map<CollisionKey, MeleeCredit>> MELEE_CREDITS_BY_LEVEL =
            new WeakHashMap<>();
    /**
     * Largest damage charged per field and source token in a tick, so repeated damage events from
     * one source in the same tick only pay the difference.
     */
    private static final Map<ServerLevel, Map<DamagePulseKey, DamagePulseState>> DAMAGE_PULSES_BY_LEVEL =
            new WeakHashMap<>();

    @Override
    public void serverTick(CenterContext context) {
        ServerLevel level = context.level();
        long now = level.m_46467_();
        long centerPos = context.pos().m_121878_();
        double radius = context.center().getRadius();
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<CollisionKey, CollisionState> collisions =
                COLLISIONS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<CollisionKey, Long> lastMeleeHits =
                LAST_MELEE_HITS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());

        // A field counts as continuous only when it was recorded exactly one tick ago. Otherwise
        // previousRadius equals the new radius so no sweep runs, and this center's per-entity
        // state is purged because the stored sides may no longer hold.
        FieldState previous = fields.get(centerPos);
        boolean continuous = previous != null && previous.lastSeen() == now - 1L;
        double previousRadius = continuous ? previous.radius() : radius;
        if (!continuous) {
            purgeCenterState(centerPos, collisions, lastMeleeHits);
        }
        // Refreshing lastSeen every tick keeps this field inside the STATE_TIMEOUT window that
        // every static entry point checks.
        fields.put(centerPos, new FieldState(context.pos().m_7949_(), radius, now));

        // Housekeeping runs once every 20 ticks. It drops fields unseen for more than 3 ticks
        // along with their entity state, collisions and melee-hit times older than 40 ticks,
        // credits older than 2 ticks and pulses older than 40 ticks. Empty credit or pulse maps
        // are removed for the level.
        if (now % 20L == 0L) {
            Iterator<Map.Entry<Long, FieldState>> fieldIterator = fields.entrySet().iterator();
            while (fieldIterator.hasNext()) {
                Map.Entry<Long, FieldState> entry = fieldIterator.next();
                if (entry.getValue().lastSeen() < now - STATE_TIMEOUT) {
                    fieldIterator.remove();
                    purgeCenterState(entry.getKey(), collisions, lastMeleeHits);
                }
            }
            collisions.values().removeIf(state -> state.lastSeen() < now - 40L);
            lastMeleeHits.values().removeIf(lastHit -> lastHit < now - 40L);
            Map<CollisionKey, MeleeCredit> meleeCredits = MELEE_CREDITS_BY_LEVEL.get(level);
            if (meleeCredits != null) {
                meleeCredits.values().removeIf(credit -> credit.gameTime() < now - 2L);
                if (meleeCredits.isEmpty()) {
                    MELEE_CREDITS_BY_LEVEL.remove(level);
                }
            }
            Map<DamagePulseKey, DamagePulseState> damagePulses =
                    DAMAGE_PULSES_BY_LEVEL.get(level);
            if (damagePulses != null) {
                damagePulses.values().removeIf(pulse -> pulse.gameTime() < now - 40L);
                if (damagePulses.isEmpty()) {
                    DAMAGE_PULSES_BY_LEVEL.remove(level);
                }
            }
        }

        // A radius change pushes the bodies the wall passes over. If the sweep stops because an
        // attack could not be paid for, melee handling is skipped this tick.
        if (Math.abs(radius - previousRadius) > 1.0E-6
                && !sweepRadiusChange(context, previousRadius, radius, collisions)) {
            return;
        }

        handleMeleeImpacts(context, lastMeleeHits);
    }

    /** Enforces all force fields on the entity before it moves. */
    public static boolean enforceEntityPreTick(Entity entity) {
        // Both hooks pass the movement from tickPrediction. Absorbable projectiles get a zero
        // vector, so only their path since the last recorded position is checked.
        return enforceEntity(entity, tickPrediction(entity));
    }

    /** Enforces all force fields on the entity after it moved. */
    public static void enforceEntityPostTick(Entity entity) {
        // The result is not used here, but an absorption during the post-tick check still moves,
        // bounces and records the projectile.
        enforceEntity(entity, tickPrediction(entity));
    }

    /** Intercepts a projectile that has reached or crossed a force-field boundary this tick. */
    public static boolean interceptProjectileImpact(Projectile projectile, Vec3 impactLocation) {
        // The movement passed is the vector from the projectile's position to the impact location,
        // so the contact search covers exactly the stretch it is about to travel.
        return enforceEntity(projectile, impactLocation.m_82546_(projectile.m_20182_()));
    }

    /** Lets a force field absorb an attack travelling from the source position to the target position. */
    public static boolean interceptAttackPath(
            Entity sourceEntity, Vec3 sourcePosition, Vec3 targetPosition, float amount) {
        // Only server levels hold field records. The source entity is also the one mayCross judges
        // for each field.
        if (sourceEntity.m_9236_() instanceof ServerLevel level) {
            return interceptAttackPath(level, sourceEntity, sourcePosition, targetPosition, amount, null);
        }
        return false;
    }

    /** Treats a lightning strike as an attack path from the bolt to the target's center. */
    public static boolean interceptLightningStrike(Entity target, LightningBolt lightning) {
        if (target.m_9236_() instanceof ServerLevel level) {
            // No policy entity is given, so no field lets the bolt through. The bolt's UUID
            // becomes the pulse token, so one bolt charges a field at most once per tick even when
            // several targets are struck.
            return interceptAttackPath(
                    level,
                    null,
                    lightning.m_20182_(),
                    collisionBox(target).m_82399_(),
                    lightning.getDamage(),
                    lightning.m_20148_());
        }
        return false;
    }

    /**
     * Collects every active forcefield whose sphere the straight segment from source to target
     * crosses. It sorts them by position along the segment and lets the nearest field that can pay
     * absorb the hit. A field whose absorbBarrierDamage fails is passed over, so a farther field
     * may still block.
     */
    private static boolean interceptAttackPath(
            ServerLevel level,
            Entity policySource,
            Vec3 sourcePosition,
            Vec3 targetPosition,
            float amount,
            Object pulseToken) {
        // A zero-length path cannot cross any boundary.
        if (sourcePosition.m_82557_(targetPosition) < 1.0E-8) return false;
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (fields == null || fields.isEmpty()) return false;
        long now = level.m_46467_();
        List<DamageContact> contacts = new ArrayList<>();
        for (Map.Entry<Long, FieldState> entry : fields.entrySet()) {
            FieldState state = entry.getValue();
            if (state.lastSeen() < now - STATE_TIMEOUT || !level.m_46805_(state.pos())) continue;
            if (!(level.m_7702_(state.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                continue;
            }
            if (policySource != null && mayCross(center, policySource)) continue;

            Vec3 centerPoint = Vec3.m_82512_(state.pos());
            // The side is taken from the source. A source inside the sphere is treated as
            // contained, so the segment hits where it leaves; otherwise it hits where it enters.
            boolean keepInside =
                    sourcePosition.m_82557_(centerPoint) < state.radius() * state.radius();
            Contact contact = findContact(sourcePosition, targetPosition, centerPoint, state.radius(), keepInside);
            if (contact.hit()) {
                contacts.add(new DamageContact(
                        segmentParameter(sourcePosition, targetPosition, contact.point()),
                        entry.getKey(),
                        center,
                        contact));
            }
        }
        // Sorting example: on a path from x=0 to x=10 meeting one field at x=3 and another at x=7,
        // the parameters 0.3 and 0.7 put the nearer field first. Equal parameters fall back to the
        // lower center key.
        contacts.sort(Comparator
                .comparingDouble(DamageContact::parameter)
                .thenComparingLong(DamageContact::centerKey));

        Map<DamagePulseKey, DamagePulseState> pulses =
                pulseToken == null
                        ? null
                        : DAMAGE_PULSES_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        for (DamageContact item : contacts) {
            MagicCenterBlockEntity center = item.center();
            // The center is read again right before charging, and one that is now inactive or of
            // another type is skipped.
            if (!center.isActive() || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                continue;
            }

            DamagePulseKey pulseKey = pulseToken == null
                    ? null
                    : new DamagePulseKey(item.centerKey(), pulseToken);
            if (pulseKey != null) {
                DamagePulseState recorded = pulses.get(pulseKey);
                // This token already charged this field this tick, so the hit is blocked without
                // paying again.
                if (recorded != null && recorded.gameTime() == now) return true;
            }
            // Every blocked attack costs at least 1 barrier point, even one with zero damage.
            float barrierDamage = Math.max(1.0F, amount);
            if (center.absorbBarrierDamage(barrierDamage)) {
                if (pulseKey != null) {
                    pulses.put(pulseKey, new DamagePulseState(now, barrierDamage));
                }
                spawnImpact(level, item.contact().point());
                return true;
            }
        }
        return false;
    }

    /** Consumes barrier HP and cancels a living-entity hit whose source path crosses a force field. */
    public static boolean interceptDamage(LivingEntity target, DamageSource source, float amount) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return false;
        // Damage without a source position cannot be traced to a path, so it is never intercepted.
        Vec3 sourcePosition = source.m_7270_();
        if (sourcePosition == null) return false;
        Entity sourceEntity = source.m_7639_() != null ? source.m_7639_() : source.m_7640_();
        Entity directEntity = source.m_7640_();
        // A direct entity that is an absorbable attack is judged by mayCross on its own terms,
        // which for attacks means its owner. Otherwise the attacker decides whether each field
        // lets the hit through.
        Entity policyEntity = directEntity != null && isAbsorbableAttack(directEntity)
                ? directEntity
                : sourceEntity;
        // Damage whose attacker is the target itself always passes.
        if (sourceEntity == target) return false;

        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (fields == null || fields.isEmpty()) return false;
        long now = level.m_46467_();
        Vec3 targetPosition = collisionBox(target).m_82399_();
        List<DamageContact> contacts = new ArrayList<>();
        for (Map.Entry<Long, FieldState> entry : fields.entrySet()) {
            FieldState state = entry.getValue();
            if (state.lastSeen() < now - STATE_TIMEOUT || !level.m_46805_(state.pos())) continue;
            if (!(level.m_7702_(state.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                continue;
            }
            if (policyEntity != null && mayCross(center, policyEntity)) continue;

            Vec3 centerPoint = Vec3.m_82512_(state.pos());
            boolean keepInside = sourcePosition.m_82557_(centerPoint) < state.radius() * state.radius();
            Contact contact = findContact(sourcePosition, targetPosition, centerPoint, state.radius(), keepInside);
            if (contact.hit()) {
                contacts.add(new DamageContact(
                        segmentParameter(sourcePosition, targetPosition, contact.point()),
                        entry.getKey(),
                        center,
                        contact));
            }
        }
        contacts.sort(Comparator
                .comparingDouble(DamageContact::parameter)
                .thenComparingLong(DamageContact::centerKey));
        if (contacts.isEmpty()) return false;

        Map<CollisionKey, Long> lastMeleeHits =
                LAST_MELEE_HITS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<CollisionKey, MeleeCredit> meleeCredits =
                MELEE_CREDITS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<DamagePulseKey, DamagePulseState> damagePulses =
                DAMAGE_PULSES_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        // A verified melee hit needs the living attacker to also be the direct entity, the
        // source's m_269181_ value to be null and the damage type to be one of the three listed.
        // Only such hits may spend a credit left by handleMeleeImpacts.
        boolean sameLivingSource = sourceEntity instanceof LivingEntity && source.m_7640_() == sourceEntity;
        boolean verifiedMeleeAttack =
                sameLivingSource
                        && source.m_269181_() == null
                        && (source.m_276093_(DamageTypes.f_268464_)
                        || source.m_276093_(DamageTypes.f_268566_)
                        || source.m_276093_(DamageTypes.f_268511_));
        // Deduplication token. A hit through a separate direct entity uses that entity's UUID, so
        // all its hits in one tick share one charge. Other hits use a composite of the direct
        // UUID, the exact DamageSource object and its message id.
        Object pulseToken = source.m_7640_() != null && !sameLivingSource
                ? source.m_7640_().m_20148_()
                : new DamageSourceToken(
                source.m_7640_() == null ? null : source.m_7640_().m_20148_(),
                new DamageSourceIdentity(source),
                source.m_19385_());

        for (DamageContact item : contacts) {
            MagicCenterBlockEntity center = item.center();
            if (!center.isActive() || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                continue;
            }
            CollisionKey meleeKey =
                    sourceEntity == null ? null : new CollisionKey(item.centerKey(), sourceEntity.m_20148_());
            DamagePulseKey pulseKey = new DamagePulseKey(item.centerKey(), pulseToken);
            // FateCombat may rescale the charge, and the result is raised to at least 1.
            float sourcePulseDamage = Math.max(
                    1.0F, FateCombat.barrierDamage(source, amount));
            DamagePulseState previousPulse = damagePulses.get(pulseKey);
            float damageToCharge = sourcePulseDamage;
            // Example: a first event this tick charged 6 and recorded it. A second event with the
            // same token worth 10 now charges only 4, while one worth 5 would leave nothing to
            // charge.
            if (previousPulse != null && previousPulse.gameTime() == now) {
                damageToCharge = sourcePulseDamage - previousPulse.maxDamage();
            }
            // An earlier event this tick already paid at least as much, so this damage is
            // cancelled without a further charge.
            if (damageToCharge <= 0.0001F) return true;

            boolean meleeCreditCoveredIt = false;
            // Example: a swing left a credit of 7 and the damage event is worth 5. The credit pays
            // all 5, 2 stays stored, and the barrier is not charged again.
            if (verifiedMeleeAttack && meleeKey != null) {
                MeleeCredit credit = meleeCredits.get(meleeKey);
                if (credit != null && now - credit.gameTime() <= 1L) {
                    float consumed = Math.min(damageToCharge, credit.remainingDamage());
                    damageToCharge -= consumed;
                    float remaining = credit.remainingDamage() - consumed;
                    if (remaining > 0.0001F) {
                        meleeCredits.put(meleeKey, new MeleeCredit(credit.gameTime(), remaining));
                    } else {
                        meleeCredits.remove(meleeKey);
                    }
                    meleeCreditCoveredIt = damageToCharge <= 0.0001F;
                }
            }
            // A field that cannot pay is skipped, and the next contact along the path is tried.
            if (!meleeCreditCoveredIt && !center.absorbBarrierDamage(Math.max(1.0F, damageToCharge))) {
                continue;
            }
            // The pulse stores the full source damage, not the charged remainder, so later events
            // in the same tick compare against the total.
            damagePulses.put(pulseKey, new DamagePulseState(now, sourcePulseDamage));
            if (verifiedMeleeAttack && meleeKey != null) {
                lastMeleeHits.put(meleeKey, now);
            }
            // A hit covered by a credit already showed its impact particles when the swing was
            // charged.
            if (!meleeCreditCoveredIt) {
                spawnImpact(level, item.contact().point());
            }
            return true;
        }
        return false;
    }

    /** Spares blocks touching an active force field from explosions that start outside that field. */
    public static void protectBlocksFromExplosion(
            ServerLevel level, Vec3 explosionCenter, List<BlockPos> affectedBlocks) {
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (affectedBlocks.isEmpty() || fields == null || fields.isEmpty()) return;
        long now = level.m_46467_();
        List<ExplosionProtection> protections = new ArrayList<>();
        for (FieldState state : fields.values()) {
            if (state.lastSeen() < now - STATE_TIMEOUT || !level.m_46805_(state.pos())) continue;
            if (!(level.m_7702_(state.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) continue;
            Vec3 fieldCenter = center.centerPoint();
            double radius = center.getRadius();
            double radiusSq = radius * radius;
            // Only fields whose sphere does not contain the explosion center protect blocks. An
            // explosion started inside a field can still break blocks there.
            if (explosionCenter.m_82557_(fieldCenter) >= radiusSq) {
                protections.add(new ExplosionProtection(fieldCenter, radiusSq));
            }
        }
        if (protections.isEmpty()) return;
        // A block leaves the caller's list, which is changed in place, if it touches any
        // protecting sphere.
        affectedBlocks.removeIf(block -> {
            for (ExplosionProtection protection : protections) {
                if (blockIntersectsSphere(block, protection)) return true;
            }
            return false;
        });
    }

    /**
     * Clamps the sphere center onto the block's unit cube to find the cube's closest point, which
     * touches the sphere when it lies within the radius. Example: center (0.5, 70.5, 0.5) with
     * radius 5 and a block at (5, 70, 0) give the closest point (5, 70.5, 0.5) at squared distance
     * 20.25, which is at most 25, so the block is spared.
     */
    private static boolean blockIntersectsSphere(BlockPos block, ExplosionProtection protection) {
        Vec3 center = protection.center();
        double x = Mth.m_14008_(center.f_82479_, block.m_123341_(), block.m_123341_() + 1.0);
        double y = Mth.m_14008_(center.f_82480_, block.m_123342_(), block.m_123342_() + 1.0);
        double z = Mth.m_14008_(center.f_82481_, block.m_123343_(), block.m_123343_() + 1.0);
        return center.m_82531_(x, y, z) <= protection.radiusSquared();
    }

    /**
     * Absorbable attacks first try absorbAtFirstCrossedField. Every entity still alive is then
     * checked against each recorded field in turn, put back on its own side and bounced. Returns
     * true only when an attack was absorbed.
     */
    private static boolean enforceEntity(Entity entity, Vec3 movement) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || !isRelevant(entity)) return false;
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        // A level with no fields also loses its collision, melee and pulse maps.
        if (fields == null || fields.isEmpty()) {
            FIELDS_BY_LEVEL.remove(level);
            clearCompanionState(level);
            return false;
        }
        long now = level.m_46467_();
        Map<CollisionKey, CollisionState> collisions =
                COLLISIONS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Map<CollisionKey, Long> lastMeleeHits =
                LAST_MELEE_HITS_BY_LEVEL.computeIfAbsent(level, ignored -> new HashMap<>());
        Vec3 current = forcefieldCenter(entity);
        // Start of the swept path when no fresh collision state exists. It is built from three
        // stored entity coordinates, using the current offset between feet and collision center.
        Vec3 displayStart = centerPointAt(entity,
                new Vec3(entity.f_19854_, entity.f_19855_, entity.f_19856_));
        // Largest reach of the body from its center, used for the broad-phase test against every
        // field.
        double broadSupport = radialSupportUpperBound(entity);
        if (isAbsorbableAttack(entity)
                && absorbAtFirstCrossedField(
                entity, movement, fields, collisions, current, displayStart, broadSupport, now)) {
            return true;
        }

        Iterator<Map.Entry<Long, FieldState>> fieldIterator = fields.entrySet().iterator();
        while (fieldIterator.hasNext() && entity.m_6084_()) {
            Map.Entry<Long, FieldState> entry = fieldIterator.next();
            FieldState state = entry.getValue();
            if (state.lastSeen() < now - STATE_TIMEOUT) {
                fieldIterator.remove();
                purgeCenterState(entry.getKey(), collisions, lastMeleeHits);
                continue;
            }

            CollisionKey key = new CollisionKey(entry.getKey(), entity.m_20148_());
            CollisionState previous = collisions.get(key);
            // The swept path starts at the center saved by the last check while that state is
            // fresh, so a boundary jumped over between checks is still caught.
            Vec3 start = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT
                    ? previous.lastPosition()
                    : displayStart;
            Vec3 fieldCenter = Vec3.m_82512_(state.pos());
            // Broad phase: the path already travelled and the predicted next step are tested
            // against the radius grown by the body's reach plus 4. For radius 8 and a 0.6×1.8×0.6
            // box that is 8 + 1.045 + 4 = 13.045; a body outside it loses its state.
            double candidateRadius = state.radius() + broadSupport + STATE_KEEP_DISTANCE;
            if (!intersectsSphere(start, current, fieldCenter, candidateRadius)
                    && !intersectsSphere(current, current.m_82549_(movement), fieldCenter, candidateRadius)) {
                collisions.remove(key);
                continue;
            }
            // A recorded field is removed together with its entity state when its position fails
            // m_46805_, or when its block entity is gone, inactive or of another type.
            if (!level.m_46805_(state.pos())
                    || !(level.m_7702_(state.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                fieldIterator.remove();
                purgeCenterState(entry.getKey(), collisions, lastMeleeHits);
                continue;
            }

            if (mayCross(center, entity)) {
                collisions.remove(key);
                continue;
            }

            // The side is fixed when the entity is first seen and then read from stored state, so
            // a body pushed across the wall is not reclassified as belonging to the other side.
            boolean keepInside = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT
                    ? previous.keepInside()
                    : classifyInitialSide(
                    entity, start, fieldCenter, state.radius(), entry.getKey(), collisions, now);
            Contact contact = findBodyContact(
                    entity, start, current, fieldCenter, state.radius(), keepInside);
            // Prediction starts from the corrected boundary point when the body already touches
            // the wall, otherwise from the current center, and extends by the movement vector.
            Vec3 predictionStart = contact.hit()
                    ? boundaryPoint(fieldCenter, contact.normal(), contact.radius(), keepInside)
                    : current;
            Contact predicted = findBodyContact(
                    entity,
                    predictionStart,
                    predictionStart.m_82549_(movement),
                    fieldCenter,
                    state.radius(),
                    keepInside);
            // A predicted contact for a non-attack is dropped when a block lies in between, so a
            // body that blocks would stop first is not bounced early.
            if (predicted.hit()
                    && !isAbsorbableAttack(entity)
                    && !hasClearPath(level, entity, predictionStart, predicted.point())) {
                predicted = Contact.NONE;
            }

            // A real contact takes priority over a predicted one.
            Contact blockingMovement = contact.hit() ? contact : predicted;
            if (blockingMovement.hit()
                    && isAbsorbableAttack(entity)
                    && isMovingIntoWall(entity, movement, blockingMovement.normal(), keepInside)) {
                // An attack is absorbed only when the barrier can pay barrierDamage. It is then
                // reflected, placed just off the wall on its own side and the method returns true.
                // If the barrier cannot pay, the state is dropped and the attack passes this
                // field.
                if (center.absorbBarrierDamage(barrierDamage(entity))) {
                    Vec3 outgoingNormal = blockingMovement.normal();
                    bounceVelocity(entity, movement, outgoingNormal, keepInside, 0.0);
                    double outgoingRadius = bodyBoundaryRadius(
                            entity, state.radius(), outgoingNormal, keepInside);
                    Vec3 corrected =
                            boundaryPoint(fieldCenter, outgoingNormal, outgoingRadius, keepInside);
                    moveEntityCenter(level, entity, corrected, fieldCenter);
                    current = forcefieldCenter(entity);
                    spawnImpact(level, blockingMovement.point());
                    collisions.put(key, new CollisionState(current, keepInside, now, now));
                    return true;
                }
                collisions.remove(key);
                continue;
            }

            // With no previous state the sentinel makes now minus lastImpact large, so the first
            // impact particles appear at once.
            long lastImpact = previous == null ? -4611686018427387904L : previous.lastImpact();
            Vec3 outgoingNormal = blockingMovement.normal();

            // Only a real overlap moves the body back, and the outgoing normal is then taken from
            // the corrected center.
            if (contact.hit()) {
                Vec3 corrected = boundaryPoint(
                        fieldCenter, contact.normal(), contact.radius(), keepInside);
                moveEntityCenter(level, entity, corrected, fieldCenter);
                current = forcefieldCenter(entity);
                outgoingNormal = radialDirection(current, current, fieldCenter);
            }
            // Both real and predicted contacts bounce the body, but particles are limited to one
            // burst every 5 ticks per entity and field.
            if (blockingMovement.hit()) {
                bounceVelocity(entity, movement, outgoingNormal, keepInside, 0.0);
                // Movement is read again after the bounce, so later fields in this loop test
                // against the new velocity.
                movement = forcefieldMovement(entity);
                if (now - lastImpact >= 5L) {
                    spawnImpact(level, blockingMovement.point());
                    lastImpact = now;
                }
            }

            double distance = current.m_82554_(fieldCenter);
            // State is kept for inside bodies, for any contact, and for outside bodies within 4
            // blocks of the wall plus their reach. For radius 8 and a reach of 1.045 a body 12
            // away is kept, since 12 is below 13.045.
            double broadRadius = keepInside
                    ? state.radius() - radialSupportUpperBound(entity)
                    : state.radius() + radialSupportUpperBound(entity);
            if (keepInside || blockingMovement.hit() || distance <= broadRadius + STATE_KEEP_DISTANCE) {
                collisions.put(key, new CollisionState(
                        current, keepInside, now, lastImpact));
            } else {
                collisions.remove(key);
            }
        }

        // The removals above may leave the level with no fields, so its companion maps are cleared
        // too.
        if (fields.isEmpty()) {
            FIELDS_BY_LEVEL.remove(level);
            clearCompanionState(level);
        }
        return false;
    }

    /**
     * Finds, across every field, where an attack meets a boundary and absorbs it at the first one.
     * Contacts on the path already travelled (phase 0) come before those on the predicted path
     * (phase 1). Within a phase the smaller segment parameter wins, then the lower center key.
     * Fields the attack may cross or that fail the broad-phase test are ignored.
     */
    private static boolean absorbAtFirstCrossedField(
            Entity entity,
            Vec3 movement,
            Map<Long, FieldState> fields,
            Map<CollisionKey, CollisionState> collisions,
            Vec3 current,
            Vec3 displayStart,
            double broadSupport,
            long now) {
        List<AttackContact> contacts = new ArrayList<>();
        for (Map.Entry<Long, FieldState> entry : fields.entrySet()) {
            FieldState state = entry.getValue();
            if (state.lastSeen() < now - STATE_TIMEOUT || !entity.m_9236_().m_46805_(state.pos())) continue;
            if (!(entity.m_9236_().m_7702_(state.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) continue;
            if (mayCross(center, entity)) continue;

            CollisionKey key = new CollisionKey(entry.getKey(), entity.m_20148_());
            CollisionState previous = collisions.get(key);
            Vec3 start = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT
                    ? previous.lastPosition()
                    : displayStart;
            Vec3 fieldCenter = Vec3.m_82512_(state.pos());
            double candidateRadius = state.radius() + broadSupport + STATE_KEEP_DISTANCE;
            if (!intersectsSphere(start, current, fieldCenter, candidateRadius)
                    && !intersectsSphere(current, current.m_82549_(movement), fieldCenter, candidateRadius)) {
                continue;
            }

            boolean keepInside = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT
                    ? previous.keepInside()
                    : classifyInitialSide(
                    entity, start, fieldCenter, state.radius(), entry.getKey(), collisions, now);
            Contact recentPath =
                    findBodyContact(entity, start, current, fieldCenter, state.radius(), keepInside);
            // A hit on the travelled path skips the prediction for this field.
            if (recentPath.hit()) {
                contacts.add(new AttackContact(
                        0,
                        segmentParameter(start, current, recentPath.point()),
                        entry.getKey(),
                        center,
                        key,
                        recentPath,
                        keepInside));
                continue;
            }

            Vec3 predictionEnd = current.m_82549_(movement);
            Contact futurePath = findBodyContact(
                    entity, current, predictionEnd, fieldCenter, state.radius(), keepInside);
            if (futurePath.hit()) {
                contacts.add(new AttackContact(
                        1,
                        segmentParameter(current, predictionEnd, futurePath.point()),
                        entry.getKey(),
                        center,
                        key,
                        futurePath,
                        keepInside));
            }
        }
        contacts.sort(Comparator
                .comparingInt(AttackContact::phase)
                .thenComparingDouble(AttackContact::parameter)
                .thenComparingLong(AttackContact::centerKey));

        for (AttackContact item : contacts) {
            MagicCenterBlockEntity center = item.center();
            if (!center.isActive() || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) {
                collisions.remove(item.collisionKey());
                continue;
            }
            // A contact the attack is moving away from is skipped without charging.
            if (!isMovingIntoWall(entity, movement, item.contact().normal(), item.keepInside())) {
                continue;
            }
            // A field that cannot pay loses this collision state, and the next contact in order is
            // tried.
            if (!center.absorbBarrierDamage(barrierDamage(entity))) {
                collisions.remove(item.collisionKey());
                continue;
            }

            // enforceEntity already required a ServerLevel before calling here.
            ServerLevel level = (ServerLevel) entity.m_9236_();
            // Placement uses the center's current point and radius rather than the recorded field
            // state.
            Vec3 fieldCenter = center.centerPoint();
            Vec3 outgoingNormal = item.contact().normal();
            bounceVelocity(entity, movement, outgoingNormal, item.keepInside(), 0.0);
            double outgoingRadius = bodyBoundaryRadius(
                    entity, center.getRadius(), outgoingNormal, item.keepInside());
            Vec3 corrected = boundaryPoint(
                    fieldCenter, outgoingNormal, outgoingRadius, item.keepInside());
            moveEntityCenter(level, entity, corrected, fieldCenter);
            Vec3 correctedCenter = forcefieldCenter(entity);
            spawnImpact(level, item.contact().point());
            collisions.put(item.collisionKey(), new CollisionState(
                    correctedCenter, item.keepInside(), now, now));
            return true;
        }
        return false;
    }

    /**
     * Projects the point onto the segment and clamps the result to [0, 1]. Example: start (0,0,0),
     * end (10,0,0) and point (3,1,0) give 30 / 100 = 0.3. A segment shorter than about 3e-5 gives
     * 0.
     */
    private static double segmentParameter(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 delta = end.m_82546_(start);
        double lengthSq = delta.m_82556_();
        if (lengthSq < 1.0E-9) return 0.0;
        return Math.max(0.0, Math.min(1.0, point.m_82546_(start).m_82526_(delta) / lengthSq));
    }

    /**
     * Pushes the bodies that a moving wall passes over. Bodies outside are pushed outward when the
     * radius grows, bodies inside are pushed inward when it shrinks, and the rest only get their
     * state refreshed. Returns false as soon as an absorbable attack cannot be paid for, leaving
     * later entities in the list unswept.
     */
    private static boolean sweepRadiusChange(
            CenterContext context,
            double oldRadius,
            double newRadius,
            Map<CollisionKey, CollisionState> collisions) {
        ServerLevel level = context.level();
        Vec3 fieldCenter = context.center().centerPoint();
        double delta = newRadius - oldRadius;
        double searchRadius = Math.max(oldRadius, newRadius) + STATE_KEEP_DISTANCE;
        // The search box spans the larger radius plus 4 around the center block.
        AABB search = new AABB(context.pos()).m_82400_(searchRadius);
        long now = level.m_46467_();
        long centerPos = context.pos().m_121878_();
        for (Entity entity : level.m_6249_(
                (Entity) null,
                search,
                ForcefieldCenterBehavior::isRelevant)) {
            if (mayCross(context.center(), entity)) {
                continue;
            }
            CollisionKey key = new CollisionKey(centerPos, entity.m_20148_());
            CollisionState previous = collisions.get(key);
            // Unseen bodies are classified against the old radius, where the wall stood before
            // this tick's change.
            boolean keepInside = previous != null && previous.lastSeen() >= now - STATE_TIMEOUT
                    ? previous.keepInside()
                    : classifyInitialSide(
                    entity,
                    forcefieldCenter(entity),
                    fieldCenter,
                    oldRadius,
                    centerPos,
                    collisions,
                    now);
            Vec3 current = forcefieldCenter(entity);
            Vec3 outward = radialDirection(current, current, fieldCenter);
            double support = radialSupportUpperBound(entity);
            double oldDistance = current.m_82554_(fieldCenter);
            double targetDistance = oldDistance;
            boolean expanding = delta > 0.0 && !keepInside;
            boolean contracting = delta < 0.0 && keepInside;
            boolean swept = false;
            if (expanding) {
                // Example: the radius grows from 5 to 6 with a body outside at distance 5.5 and
                // reach 0.35. The new boundary is 6.35, and 5.5 < 6.405, so the target is
                // max(6.405, 5.5 + 1) = 6.5.
                double newBoundary = newRadius + support;
                if (oldDistance < newBoundary + CONTACT_EPSILON) {
                    targetDistance = Math.max(newBoundary + CONTACT_EPSILON, oldDistance + delta);
                    swept = true;
                }
            } else if (contracting) {
                // Example: the radius shrinks from 8 to 7 with a body inside at 7.5 and reach
                // 0.35. The boundary is 6.65, and 7.5 > 6.595, so the target is min(6.595, 6.5) =
                // 6.5. Neither boundary nor target drops below 0.2.
                double newBoundary = Math.max(0.2, newRadius - support);
                if (oldDistance > newBoundary - CONTACT_EPSILON) {
                    targetDistance = Math.max(0.2,
                            Math.min(newBoundary - CONTACT_EPSILON, oldDistance + delta));
                    swept = true;
                }
            }
            if (!swept) {
                collisions.put(key, new CollisionState(
                        current,
                        keepInside,
                        now,
                        previous == null ? -4611686018427387904L : previous.lastImpact()));
                continue;
            }

            // A swept attack costs barrier damage just like a direct hit.
            if (isAbsorbableAttack(entity) && !context.center().absorbBarrierDamage(barrierDamage(entity))) {
                return false;
            }
            Vec3 corrected = fieldCenter.m_82549_(outward.m_82490_(targetDistance));
            moveEntityCenter(level, entity, corrected, fieldCenter);
            corrected = forcefieldCenter(entity);
            outward = radialDirection(corrected, corrected, fieldCenter);
            // bounceVelocity receives the radius delta, so even a still body is given at least the
            // wall's speed.
            bounceVelocity(entity, forcefieldMovement(entity), outward, keepInside, delta);
            spawnImpact(level, corrected);
            collisions.put(key, new CollisionState(corrected, keepInside, now, now));
        }
        return true;
    }

    /**
     * Charges the barrier for player melee swings that reach this field before any other. A swing
     * counts only with an empty hand or qi-infused weapon and at most once per 5 ticks per player
     * and field. The charged damage is stored as a MeleeCredit that interceptDamage spends when
     * the matching damage event arrives.
     */
    private static void handleMeleeImpacts(CenterContext context, Map<CollisionKey, Long> lastMeleeHits) {
        long now = context.level().m_46467_();
        double radius = context.center().getRadius();
        Vec3 fieldCenter = context.center().centerPoint();
        double playerSearchRadiusSq = (radius + 6.0) * (radius + 6.0);
        for (ServerPlayer player : context.level().m_6907_()) {
            if (!player.m_6084_() || mayCross(context.center(), player)) continue;
            if (player.m_20182_().m_82557_(fieldCenter) > playerSearchRadiusSq) continue;
            CollisionKey key = new CollisionKey(context.pos().m_121878_(), player.m_20148_());
            // Only players passing these three swing fields with the main hand go on.
            if (!player.f_20911_ || player.f_20913_ > 2 || player.f_20912_ != InteractionHand.MAIN_HAND) continue;
            if (!isStandaloneMeleeSwing(player)) continue;
            if (now - lastMeleeHits.getOrDefault(key, -4611686018427387904L) < 5L) continue;

            Vec3 eye = player.m_146892_();
            // The reach is a 5.5-block ray from the eye along the look vector.
            Vec3 reach = eye.m_82549_(player.m_20154_().m_82490_(5.5));
            MeleeContact firstContact = findFirstMeleeContact(context.level(), player, eye, reach);
            // Only the field the ray meets first handles the swing, so overlapping fields do not
            // all charge for one swing.
            if (firstContact == null || firstContact.centerKey() != context.pos().m_121878_()) continue;

            lastMeleeHits.put(key, now);
            // Base damage is the player's attribute value, at least 1, and FateCombat then adjusts
            // it.
            float damage = (float) Math.max(1.0, player.m_21133_(Attributes.f_22281_));
            damage = FateCombat.barrierDamage(
                    player.m_269291_().m_269075_(player), damage);
            // When this field cannot pay, the remaining players are not processed this tick.
            if (!context.center().absorbBarrierDamage(damage)) {
                return;
            }
            MELEE_CREDITS_BY_LEVEL
                    .computeIfAbsent(context.level(), ignored -> new HashMap<>())
                    .put(key, new MeleeCredit(now, damage));
            spawnImpact(context.level(), firstContact.point());
        }
    }

    /**
     * Returns true only for an empty hand or a qi-infused weapon swing; the special melee tools
     * and an equipped xiujian are excluded.
     */
    private static boolean isStandaloneMeleeSwing(ServerPlayer player) {
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof FuchenItem
                || mainHand.m_41720_() instanceof ShihunfanItem
                || mainHand.m_41720_() instanceof WhipItem
                || mainHand.m_41720_() instanceof ThrowingKnifeItem
                || mainHand.m_41720_() instanceof XiujianItem
                || XiujianItem.isEquipped(player)) {
            return false;
        }
        return mainHand.m_41619_() || QiInfusedWeapon.isWeapon(mainHand);
    }

    /**
     * Returns the nearest boundary along the ray with no block in front of it, with ties within
     * 1e-7 going to the lower center key. Returns null when no field qualifies.
     */
    private static MeleeContact findFirstMeleeContact(
            ServerLevel level, ServerPlayer player, Vec3 eye, Vec3 reach) {
        Map<Long, FieldState> fields = FIELDS_BY_LEVEL.get(level);
        if (fields == null || fields.isEmpty()) return null;
        long now = level.m_46467_();
        MeleeContact first = null;
        for (Map.Entry<Long, FieldState> entry : fields.entrySet()) {
            FieldState state = entry.getValue();
            if (state.lastSeen() < now - STATE_TIMEOUT || !level.m_46805_(state.pos())) continue;
            if (!(level.m_7702_(state.pos()) instanceof MagicCenterBlockEntity center)
                    || !center.isActive()
                    || !MagicCenterTypeRegistry.FORCEFIELD.equals(center.getCenterTypeId())) continue;
            if (mayCross(center, player)) continue;

            Vec3 centerPoint = Vec3.m_82512_(state.pos());
            double t = firstSphereIntersectionParameter(
                    eye, reach, centerPoint, state.radius());
            if (Double.isNaN(t)) continue;
            Vec3 contactPoint = eye.m_82549_(reach.m_82546_(eye).m_82490_(t));
            if (!hasClearPath(level, player, eye, contactPoint)) continue;
            if (first == null
                    || t < first.parameter() - 1.0E-7
                    || (Math.abs(t - first.parameter()) <= 1.0E-7
                    && entry.getKey() < first.centerKey())) {
                first = new MeleeContact(t, entry.getKey(), contactPoint);
            }
        }
        return first;
    }

    /**
     * Adjusts the sphere radius by the body's reach before the point test: an inside body must
     * stay within radius minus reach, an outside body beyond radius plus reach. A contained body
     * at least as large as the field is always in contact at radius 0.2, which pulls it near the
     * center. Interceptable attacks outside use their reach along the direction of closest
     * approach instead of the upper bound.
     */
    private static Contact findBodyContact(
            Entity entity,
            Vec3 fromCenter,
            Vec3 toCenter,
            Vec3 fieldCenter,
            double radius,
            boolean keepInside) {
        double maximumSupport = radialSupportUpperBound(entity);
        if (keepInside && maximumSupport >= radius - CONTACT_EPSILON) {
            Vec3 outward = radialDirection(toCenter, fromCenter, fieldCenter);
            return new Contact(true, toCenter, outward, 0.2);
        }
        if (!keepInside && entity instanceof ForcefieldInterceptable) {
            Vec3 closestPoint =
                    segmentClosestPoint(fromCenter, toCenter, fieldCenter);
            Vec3 outward = radialDirection(closestPoint, fromCenter, fieldCenter);
            return findContact(
                    fromCenter,
                    toCenter,
                    fieldCenter,
                    radius + radialSupport(entity, outward),
                    false);
        }
        double effectiveRadius = effectiveRadius(radius, maximumSupport, keepInside);
        return findContact(fromCenter, toCenter, fieldCenter, effectiveRadius, keepInside);
    }

    /**
     * Reports a hit when the end lies on the wrong side or, for outside bodies, when both ends are
     * outside but the segment passes through the sphere. The point is the first crossing of the
     * radius, and the normal points from the center to that point.
     */
    private static Contact findContact(
            Vec3 from, Vec3 to, Vec3 center, double radius, boolean keepInside) {
        double fromDistanceSq = from.m_82557_(center);
        double toDistanceSq = to.m_82557_(center);
        double radiusSq = radius * radius;
        boolean endpointViolation = keepInside
                ? toDistanceSq > radiusSq
                : toDistanceSq < radiusSq;
        // Tunnelling example: a segment from (-10,0,0) to (10,0,0) past a radius 5 sphere at the
        // origin has both ends 10 away, but its closest point is 0 away, so it hits at (-5,0,0).
        boolean tunneled = !keepInside
                && fromDistanceSq >= radiusSq
                && toDistanceSq >= radiusSq
                && segmentMinimumDistanceSquared(from, to, center) < radiusSq - 1.0E-8;
        if (!endpointViolation && !tunneled) return Contact.NONE;

        Vec3 point = sphereImpact(from, to, center, radius);
        Vec3 outward = radialDirection(point, to, center);
        return new Contact(true, point, outward, radius);
    }

    /**
     * Falls back to the segment end when no crossing lies on the segment.
     */
    private static Vec3 sphereImpact(Vec3 from, Vec3 to, Vec3 center, double radius) {
        Vec3 delta = to.m_82546_(from);
        double t = firstSphereIntersectionParameter(from, to, center, radius);
        return Double.isNaN(t) ? to : from.m_82549_(delta.m_82490_(t));
    }

    /**
     * Solves |from + t(to − from) − center|² = r² and returns the smaller root if it lies in [0,
     * 1], else the larger one, else NaN. Example: from (-10,0,0) to (10,0,0) with r = 5 at the
     * origin gives a = 400, b = −400 and c = 75, so the roots are 0.25 and 0.75 and 0.25 is
     * returned.
     */
    private static double firstSphereIntersectionParameter(
            Vec3 from, Vec3 to, Vec3 center, double radius) {
        Vec3 delta = to.m_82546_(from);
        double a = delta.m_82556_();
        if (a < 1.0E-9) return Double.NaN;
        Vec3 start = from.m_82546_(center);
        double b = 2.0 * start.m_82526_(delta);
        double c = start.m_82556_() - radius * radius;
        double discriminant = b * b - 4.0 * a * c;
        if (discriminant < 0.0) return Double.NaN;
        double root = Math.sqrt(discriminant);
        double first = (-b - root) / (2.0 * a);
        double second = (-b + root) / (2.0 * a);
        // Roots that overshoot [0, 1] by at most 1e-7 are clamped, so a touch exactly at an
        // endpoint still counts.
        if (first >= -1.0E-7 && first <= 1.0 + 1.0E-7) {
            return Math.max(0.0, Math.min(1.0, first));
        }
        return second >= -1.0E-7 && second <= 1.0 + 1.0E-7
                ? Math.max(0.0, Math.min(1.0, second))
                : Double.NaN;
    }

    /**
     * Broad-phase test that is true when any point of the segment lies within the radius.
     */
    private static boolean intersectsSphere(Vec3 from, Vec3 to, Vec3 center, double radius) {
        return segmentMinimumDistanceSquared(from, to, center) <= radius * radius;
    }

    private static double segmentMinimumDistanceSquared(Vec3 from, Vec3 to, Vec3 center) {
        return segmentClosestPoint(from, to, center).m_82557_(center);
    }

    /**
     * Closest point on the segment, with the projection clamped to the ends; a degenerate segment
     * returns its start.
     */
    private static Vec3 segmentClosestPoint(Vec3 from, Vec3 to, Vec3 center) {
        Vec3 delta = to.m_82546_(from);
        double lengthSq = delta.m_82556_();
        if (lengthSq < 1.0E-9) return from;
        double t = Math.max(0.0, Math.min(1.0, center.m_82546_(from).m_82526_(delta) / lengthSq));
        return from.m_82549_(delta.m_82490_(t));
    }

    /** True when the entity is inside the field; an overlapping entity is decided by its radial velocity. */
    private static boolean classifySide(Entity entity, Vec3 point, Vec3 center, double radius) {
        Vec3 outward = radialDirection(point, point, center);
        double support = radialSupport(entity, outward);
        double distance = point.m_82554_(center);
        // Example for a 0.6×1.8×0.6 box moving horizontally near a radius 8 field: the reach is
        // 0.35, so distance 7 is inside, 9 is outside, and 7.9 overlaps and is settled by
        // velocity.
        if (distance < radius - support) return true;
        if (distance > radius + support) return false;
        double radialVelocity = entity.m_20184_().m_82526_(outward);
        if (radialVelocity > 1.0E-4) return true;
        if (radialVelocity < -1.0E-4) return false;
        return false;
    }

    /**
     * Classifies an entity not yet observed on this field. An attack with an owner takes the side
     * remembered for (or measured from) the owner's root vehicle.
     */
    private static boolean classifyInitialSide(
            Entity entity,
            Vec3 point,
            Vec3 center,
            double radius,
            long centerKey,
            Map<CollisionKey, CollisionState> collisions,
            long now) {
        Entity attackOwner = forcefieldOwner(entity);
        // The owner must share the entity's level, and its stored side counts only while fresh. An
        // attack therefore starts on the same side as whoever launched it.
        if (attackOwner != null && attackOwner.m_9236_() == entity.m_9236_()) {
            Entity source = attackOwner.m_20201_();
            CollisionState sourceState =
                    collisions.get(new CollisionKey(centerKey, source.m_20148_()));
            if (sourceState != null && sourceState.lastSeen() >= now - STATE_TIMEOUT) {
                return sourceState.keepInside();
            }

            AABB sourceBox = collisionBox(source);
            return classifySide(source, sourceBox.m_82399_(), center, radius);
        }
        return classifySide(entity, point, center, radius);
    }

    /**
     * Half-extent of the box along the normal, taken as the sum of |n| times the half-size per
     * axis. It is at least BASE_PUSH, plus 0.05. For a 0.6×1.8×0.6 box a horizontal normal gives
     * 0.35 and a vertical one 0.95.
     */
    private static double radialSupport(Entity entity, Vec3 normal) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return Math.max(BASE_PUSH, interceptable.forcefieldSupport(normal)) + 0.05;
        }

        AABB box = collisionBox(entity);
        double halfX = box.m_82362_() * 0.5;
        double halfY = box.m_82376_() * 0.5;
        double halfZ = box.m_82385_() * 0.5;
        return Math.max(BASE_PUSH,
                Math.abs(normal.f_82479_) * halfX
                        + Math.abs(normal.f_82480_) * halfY
                        + Math.abs(normal.f_82481_) * halfZ) + 0.05;
    }

    /**
     * Direction-free bound: half the box diagonal plus 0.05. For a 0.6×1.8×0.6 box that is
     * sqrt(0.99) + 0.05 ≈ 1.045.
     */
    private static double radialSupportUpperBound(Entity entity) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return Math.max(BASE_PUSH, interceptable.forcefieldMaximumSupport()) + 0.05;
        }

        AABB box = collisionBox(entity);
        double halfX = box.m_82362_() * 0.5;
        double halfY = box.m_82376_() * 0.5;
        double halfZ = box.m_82385_() * 0.5;
        return Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ) + 0.05;
    }

    /** Bounding box of the entity, widened and raised to cover its riders when it is a vehicle. */
    private static AABB collisionBox(Entity entity) {
        AABB box = entity.m_20191_();
        if (!entity.m_20160_()) return box;

        double width = 0.0;
        double height = 0.0;
        for (Entity passenger : entity.m_146897_()) {
            width = Math.max(width, passenger.m_20205_());
            height = Math.max(height, passenger.m_20206_());
        }
        if (width <= 0.0 && height <= 0.0) return box;
        // Example: a boat carrying a rider 0.6 wide and 1.8 tall grows 0.6 on each horizontal side
        // and 1.8 upward, with the bottom unchanged.
        return new AABB(
                box.f_82288_ - width,
                box.f_82289_,
                box.f_82290_ - width,
                box.f_82291_ + width,
                box.f_82292_ + height,
                box.f_82293_ + width);
    }

    /**
     * Interceptable entities supply their own center; others use the box center, including riders.
     */
    private static Vec3 forcefieldCenter(Entity entity) {
        return entity instanceof ForcefieldInterceptable interceptable
                ? interceptable.forcefieldCenter()
                : collisionBox(entity).m_82399_();
    }

    private static Vec3 forcefieldMovement(Entity entity) {
        return entity instanceof ForcefieldInterceptable interceptable
                ? interceptable.forcefieldMovement()
                : entity.m_20184_();
    }

    /** Absorbable projectiles are checked without predicting their next movement. */
    private static Vec3 tickPrediction(Entity entity) {
        return entity instanceof Projectile && isAbsorbableAttack(entity)
                ? Vec3.f_82478_
                : forcefieldMovement(entity);
    }

    /**
     * The inside radius never drops below 0.2.
     */
    private static double effectiveRadius(double radius, double support, boolean keepInside) {
        return keepInside ? Math.max(0.2, radius - support) : radius + support;
    }

    /**
     * Radius at which the body's center rests against the wall along the normal. It follows the
     * same choice as findBodyContact, so a corrected body does not test as overlapping again.
     */
    private static double bodyBoundaryRadius(
            Entity entity, double radius, Vec3 normal, boolean keepInside) {
        return !keepInside && entity instanceof ForcefieldInterceptable
                ? radius + radialSupport(entity, normal)
                : effectiveRadius(radius, radialSupportUpperBound(entity), keepInside);
    }

    /**
     * Example: an outside radius of 8.35 places the center at 8.405 along the normal, and an
     * inside radius of 6.955 places it at 6.9.
     */
    private static Vec3 boundaryPoint(Vec3 center, Vec3 normal, double radius, boolean keepInside) {
        double desired = keepInside
                ? Math.max(0.2, radius - CONTACT_EPSILON)
                : radius + CONTACT_EPSILON;
        return center.m_82549_(normal.m_82490_(desired));
    }

    /**
     * Falls back to the secondary point and then to +x, so a body exactly at the field center
     * still gets a direction.
     */
    private static Vec3 radialDirection(Vec3 primary, Vec3 secondary, Vec3 center) {
        Vec3 outward = primary.m_82546_(center);
        if (outward.m_82556_() < 1.0E-8) {
            outward = secondary.m_82546_(center);
        }
        if (outward.m_82556_() < 1.0E-8) {
            return new Vec3(1.0, 0.0, 0.0);
        }
        return outward.m_82541_();
    }

    /**
     * Converts a feet position to a collision center by adding the entity's current offset from
     * feet to center.
     */
    private static Vec3 centerPointAt(Entity entity, Vec3 feetPosition) {
        Vec3 currentCenter = forcefieldCenter(entity);
        return feetPosition.m_82549_(currentCenter.m_82546_(entity.m_20182_()));
    }

    /** Moves the collision center without changing its offset from the entity position. */
    private static void moveEntityCenter(
            ServerLevel level, Entity entity, Vec3 targetCenter, Vec3 fieldCenter) {
        Vec3 currentCenter = forcefieldCenter(entity);
        Vec3 requested = targetCenter.m_82546_(currentCenter);
        Vec3 actual = collisionSafeTranslation(level, entity, requested);
        // If blocks cut the straight move short, a rotated route at the same distance from the
        // field center is tried. When none is clear, the shortened move is used.
        if (actual.m_82557_(requested) > 1.0E-6) {
            Vec3 routed = findClearBoundaryRoute(
                    level, entity, currentCenter, targetCenter, fieldCenter);
            if (routed != null) actual = routed;
        }

        Vec3 targetFeet = entity.m_20182_().m_82549_(actual);
        // Players are moved through a ServerPlayer call that also takes the level and two angle
        // values read from the player. Other entities use the plain three-coordinate call.
        if (entity instanceof ServerPlayer player) {
            player.m_8999_(
                    level,
                    targetFeet.f_82479_,
                    targetFeet.f_82480_,
                    targetFeet.f_82481_,
                    player.m_146908_(),
                    player.m_146909_());
        } else {
            entity.m_6021_(targetFeet.f_82479_, targetFeet.f_82480_, targetFeet.f_82481_);
        }
    }

    /** Searches rotated points at the same distance from the field center for a collision-free move. */
    private static Vec3 findClearBoundaryRoute(
            ServerLevel level,
            Entity entity,
            Vec3 currentCenter,
            Vec3 targetCenter,
            Vec3 fieldCenter) {
        Vec3 normal = radialDirection(targetCenter, currentCenter, fieldCenter);
        // The tangent is horizontal and perpendicular to the normal; the bitangent completes the
        // frame. A vertical normal has no horizontal perpendicular, so +x is used.
        Vec3 tangent = new Vec3(-normal.f_82481_, 0.0, normal.f_82479_);
        if (tangent.m_82556_() < 1.0E-8) {
            tangent = new Vec3(1.0, 0.0, 0.0);
        } else {
            tangent = tangent.m_82541_();
        }
        Vec3 bitangent = normal.m_82537_(tangent).m_82541_();
        double radius = targetCenter.m_82554_(fieldCenter);
        // Angles from 10° to 90° in 10° steps, with four directions each, give 36 candidates,
        // tried from nearest the normal outward. The first candidate that needs no shortening is
        // returned.
        for (int degrees = 10; degrees <= 90; degrees += 10) {
            double angle = Math.toRadians(degrees);
            double horizontal = Math.cos(angle);
            double vertical = Math.sin(angle);
            Vec3[] directions = {
                    normal.m_82490_(horizontal).m_82549_(tangent.m_82490_(vertical)),
                    normal.m_82490_(horizontal).m_82546_(tangent.m_82490_(vertical)),
                    normal.m_82490_(horizontal).m_82549_(bitangent.m_82490_(vertical)),
                    normal.m_82490_(horizontal).m_82546_(bitangent.m_82490_(vertical))
            };
            for (Vec3 direction : directions) {
                Vec3 candidateCenter = fieldCenter.m_82549_(direction.m_82541_().m_82490_(radius));
                Vec3 requested = candidateCenter.m_82546_(currentCenter);
                Vec3 actual = collisionSafeTranslation(level, entity, requested);
                if (actual.m_82557_(requested) <= 1.0E-6) return requested;
            }
        }
        return null;
    }

    /** Returns the largest prefix of a movement vector that collides with no world geometry. */
    private static Vec3 collisionSafeTranslation(
            ServerLevel level, Entity entity, Vec3 requested) {
        double distance = requested.m_82553_();
        if (distance < 1.0E-7) return requested;
        AABB box = collisionBox(entity).m_82406_(1.0E-5);
        // Steps are at most 0.125 long: a 0.5-block move is tested at 0.125, 0.25, 0.375 and 0.5,
        // and the last step before the first blocked one is kept.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.125));
        Vec3 lastSafe = Vec3.f_82478_;
        for (int step = 1; step <= steps; step++) {
            Vec3 candidate = requested.m_82490_((double) step / steps);
            if (!level.m_45756_(entity, box.m_82383_(candidate))) break;
            lastSafe = candidate;
        }
        return lastSafe;
    }

    /**
     * Uses the entity's own velocity, or the measured movement when that velocity is zero. Inside
     * bodies move into the wall when the radial speed exceeds 1e-5, outside bodies when it is
     * below −1e-5.
     */
    private static boolean isMovingIntoWall(
            Entity entity, Vec3 measuredMovement, Vec3 outward, boolean keepInside) {
        Vec3 velocity = forcefieldMovement(entity);
        if (velocity.m_82556_() < 1.0E-9) {
            velocity = measuredMovement;
        }
        double radialVelocity = velocity.m_82526_(outward);
        return keepInside ? radialVelocity > 1.0E-5 : radialVelocity < -1.0E-5;
    }

    /** Reflects the velocity off the wall, or pushes the entity along when the wall sweeps over it. */
    private static void bounceVelocity(
            Entity entity,
            Vec3 measuredMovement,
            Vec3 normal,
            boolean keepInside,
            double radiusDelta) {
        Vec3 velocity = forcefieldMovement(entity);
        if (velocity.m_82556_() < 1.0E-9) {
            velocity = measuredMovement;
        }

        double speed = velocity.m_82553_();
        double radialVelocity = velocity.m_82526_(normal);
        boolean hitWall = keepInside ? radialVelocity > 1.0E-5 : radialVelocity < -1.0E-5;
        boolean sweptByWall = keepInside
                ? radiusDelta < 0.0
                : radiusDelta > 0.0;
        if (!hitWall && !sweptByWall) return;

        Vec3 outgoingNormal;
        if (hitWall) {
            // Reflection example: an outside body with normal (1,0,0) and velocity (−0.4,0,0.3)
            // reflects to (0.4,0,0.3). The speed 0.5 times 1.5 gives 0.75, so the result is
            // (0.6,0,0.45).
            outgoingNormal = velocity.m_82546_(normal.m_82490_(radialVelocity * 2.0));
        } else {
            // A wall sweeping over the body keeps its tangential part and adds the wall's radial
            // speed, at least BASE_PUSH. Example: an inside body at rest with the radius shrinking
            // by 0.5 leaves at 0.75 toward the center.
            Vec3 tangent = velocity.m_82546_(normal.m_82490_(radialVelocity));
            double wallSpeed = Math.max(BASE_PUSH, Math.abs(radiusDelta));
            outgoingNormal = tangent.m_82549_(normal.m_82490_(keepInside ? -wallSpeed : wallSpeed));
        }

        double outgoingSpeed = speed > 1.0E-6
                ? speed * BOUNCE_SPEED_MULTIPLIER
                : BASE_PUSH;
        if (sweptByWall) {
            outgoingSpeed = Math.max(outgoingSpeed,
                    Math.abs(radiusDelta) * BOUNCE_SPEED_MULTIPLIER);
        }
        if (outgoingNormal.m_82556_() < 1.0E-9) {
            outgoingNormal = normal.m_82490_(keepInside ? -outgoingSpeed : outgoingSpeed);
        } else {
            outgoingNormal = outgoingNormal.m_82541_().m_82490_(outgoingSpeed);
        }
        if (entity instanceof ForcefieldInterceptable interceptable) {
            interceptable.forcefieldBounce(outgoingNormal);
        } else {
            entity.m_20256_(outgoingNormal);
        }
        // Both flags are set, and players also get a motion packet so their client applies the new
        // velocity.
        entity.f_19864_ = true;
        entity.f_19812_ = true;
        if (entity instanceof ServerPlayer player) {
            player.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(player));
        }
    }

    private static boolean hasClearPath(
            ServerLevel level, Entity entity, Vec3 from, Vec3 contact) {
        if (from.m_82557_(contact) < 1.0E-8) return true;
        // Casts a ray against block collider shapes and ignores fluids. A block hit within 1e-4 of
        // the contact distance still counts as clear.
        HitResult blockHit = level.m_45547_(new ClipContext(
                from,
                contact,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                entity));
        return blockHit.m_6662_() == HitResult.Type.MISS
                || blockHit.m_82450_().m_82557_(from) + 1.0E-4
                >= contact.m_82557_(from);
    }

    /**
     * Drops collision states and melee-hit times for one center; credits and pulses expire by age
     * instead.
     */
    private static void purgeCenterState(
            long centerPos,
            Map<CollisionKey, CollisionState> collisions,
            Map<CollisionKey, Long> lastMeleeHits) {
        collisions.keySet().removeIf(key -> key.centerPosition() == centerPos);
        lastMeleeHits.keySet().removeIf(key -> key.centerPosition() == centerPos);
    }

    private static void clearCompanionState(ServerLevel level) {
        COLLISIONS_BY_LEVEL.remove(level);
        LAST_MELEE_HITS_BY_LEVEL.remove(level);
        MELEE_CREDITS_BY_LEVEL.remove(level);
        DAMAGE_PULSES_BY_LEVEL.remove(level);
    }

    /**
     * Lightning projectile entities are never let through. Other non-attacks cross only if every
     * passenger may, or otherwise if their owner, or failing that the entity itself, may.
     * Absorbable attacks cross only when they have an owner that may.
     */
    private static boolean mayCross(MagicCenterBlockEntity center, Entity entity) {
        if (entity instanceof LightningProjectileEntity) return false;
        if (!isAbsorbableAttack(entity)) {
            boolean hasPassenger = false;
            for (Entity passenger : entity.m_146897_()) {
                hasPassenger = true;
                if (!CenterTargetPolicy.mayCrossForcefield(center, passenger)) {
                    return false;
                }
            }
            if (hasPassenger) return true;
            Entity attackOwner = forcefieldOwner(entity);
            if (attackOwner != null) {
                return CenterTargetPolicy.mayCrossForcefield(center, attackOwner);
            }
            return CenterTargetPolicy.mayCrossForcefield(center, entity);
        }
        Entity attackOwner = forcefieldOwner(entity);
        return attackOwner != null && CenterTargetPolicy.mayCrossForcefield(center, attackOwner);
    }

    /**
     * Interceptable entities always count as attacks. A projectile counts only when m_20160_ is
     * false, the same check collisionBox uses before widening for riders.
     */
    private static boolean isAbsorbableAttack(Entity entity) {
        return entity instanceof ForcefieldInterceptable
                || entity instanceof Projectile && !entity.m_20160_();
    }

    /**
     * Interceptable entities report their own owner; projectiles use m_19749_; everything else has
     * none.
     */
    private static Entity forcefieldOwner(Entity entity) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return interceptable.forcefieldOwner();
        }
        return entity instanceof Projectile projectile
                ? projectile.m_19749_()
                : null;
    }

    /**
     * Excludes pass-through interceptables, entities failing m_6084_ or passing m_20159_, items,
     * experience orbs, falling blocks, and boats or minecarts whose m_20197_ list is empty.
     */
    private static boolean isRelevant(Entity entity) {
        if (entity instanceof ForcefieldInterceptable attack
                && attack.forcefieldPassThrough()) return false;
        if (!entity.m_6084_() || entity.m_20159_()) return false;
        if (entity instanceof ItemEntity || entity instanceof ExperienceOrb
                || entity instanceof FallingBlockEntity) return false;
        if (entity instanceof Boat boat && boat.m_20197_().isEmpty()) return false;
        if (entity instanceof AbstractMinecart minecart && minecart.m_20197_().isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Interceptable entities report their own cost, arrows use m_36789_, and anything else pays
     * four times its speed; every result is at least 1. Example: a body at 0.5 blocks per tick
     * pays 2.
     */
    private static float barrierDamage(Entity entity) {
        if (entity instanceof ForcefieldInterceptable interceptable) {
            return Math.max(1.0F, interceptable.forcefieldBarrierDamage());
        }
        if (entity instanceof AbstractArrow arrow) {
            return (float) Math.max(1.0, arrow.m_36789_());
        }
        return (float) Math.max(1.0, entity.m_20184_().m_82553_() * 4.0);
    }

    /**
     * Emits 18 particles spread 0.35, 0.55 and 0.35 around the point.
     */
    private static void spawnImpact(ServerLevel level, Vec3 point) {
        level.m_8767_(
                IMPACT_PARTICLE,
                point.f_82479_,
                point.f_82480_,
                point.f_82481_,
                18,
                0.35,
                0.55,
                0.35,
                0.01);
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // The cost is three times the base radius cost from CenterFuelController.
        return CenterFuelController.baseRadiusCost(context.center().getRadius()) * 3;
    }

    @Override
    public boolean supportsHostileMobSetting() {
        return true;
    }

    @Override
    public boolean supportsPassiveMobSetting() {
        return true;
    }

    /**
     * Position, radius and tick of a field's latest serverTick.
     */
    private record FieldState(BlockPos pos, double radius, long lastSeen) {
    }

    /**
     * lastPosition is the collision center after the latest check, keepInside is the side the
     * entity must stay on, and lastImpact throttles particles to one burst every 5 ticks.
     */
    private record CollisionState(
            Vec3 lastPosition,
            boolean keepInside,
            long lastSeen,
            long lastImpact) {
    }

    private record CollisionKey(long centerPosition, UUID entityId) {
    }

    /**
     * radius is the adjusted radius at which the hit was found; boundaryPoint uses it to place the
     * body.
     */
    private record Contact(boolean hit, Vec3 point, Vec3 normal, double radius) {
        private static final Contact NONE =
                new Contact(false, Vec3.f_82478_, Vec3.f_82478_, 0.0);
    }

    /**
     * phase is 0 for the path already travelled and 1 for the predicted path, and it sorts before
     * parameter.
     */
    private record AttackContact(
            int phase,
            double parameter,
            long centerKey,
            MagicCenterBlockEntity center,
            CollisionKey collisionKey,
            Contact contact,
            boolean keepInside) {
    }

    private record DamageContact(
            double parameter,
            long centerKey,
            MagicCenterBlockEntity center,
            Contact contact) {
    }

    /**
     * sourceToken is either a UUID or a DamageSourceToken, and its equality decides which events
     * share a charge.
     */
    private record DamagePulseKey(long centerKey, Object sourceToken) {
    }

    private record DamageSourceToken(
            UUID directEntityId,
            DamageSourceIdentity identity,
            String messageId) {
    }

    /** Holds only a weak source reference so pulse deduplication cannot retain damage sources. */
    private static final class DamageSourceIdentity {
        private final WeakReference<DamageSource> source;
        private final int hash;

        private DamageSourceIdentity(DamageSource source) {
            this.source = new WeakReference<>(source);
            // The hash is taken at construction, so it stays stable after the referent is
            // collected.
            this.hash = System.identityHashCode(source);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof DamageSourceIdentity identity)) return false;
            DamageSource current = source.get();
            // Two identities are equal only while this one's source is still reachable and is the
            // same object as the other's. Once it is collected, only the instance itself matches.
            return current != null && current == identity.source.get();
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * maxDamage is the full source damage already covered for that field and token this tick.
     */
    private record DamagePulseState(long gameTime, float maxDamage) {
    }

    private record ExplosionProtection(Vec3 center, double radiusSquared) {
    }

    private record MeleeContact(double parameter, long centerKey, Vec3 point) {
    }

    /**
     * remainingDamage shrinks as verified melee events consume it, and the credit is removed when
     * it reaches zero.
     */
    private record MeleeCredit(long gameTime, float remainingDamage) {
    }
}
