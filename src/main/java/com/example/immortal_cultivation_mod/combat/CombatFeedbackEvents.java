/*
 * Sends combat feedback effects to nearby players: hits, shield blocks, shield breaks, dashes and
 * landings. A heavy landing by a non-player entity may also break blocks. Damage and shield
 * events, and public calls made from elsewhere, work out injury flags, an incoming direction and a
 * contact point, then pass them to send, which applies per-entity and per-level rate limits for
 * each level time value. A per-tick movement handler keeps each living entity's air time, peak
 * height and fall speed in a shared State map, which it uses to detect landings and to end dashes.
 * Callers that know a hit's element wrap the damage in hurtWithFlags so that the post-damage
 * handler can see those bits.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CrimsonFlameFireballEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBeastProjectileEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FrostCryProjectileEntity;
import com.example.immortal_cultivation_mod.entity.IgniteFlareProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ThunderRockProjectileEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.entity.XinliaoFireballEntity;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingShieldBlockEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatFeedbackPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CombatFeedbackEvents {
    /**
     * Holds per-entity feedback and movement state; the weak keys let an entry drop once its
     * entity is no longer referenced elsewhere, and stop clears the map when the server stops.
     */
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();
    /**
     * Holds per-level counters that cap how many effects all entities in one level may emit during
     * a single time value.
     */
    private static final Map<ServerLevel, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Holds a value only while a hurtWithFlags call is running, so injuryFlags, reached through
     * the damage event during that call, can add the caller's element bits.
     */
    private static final ThreadLocal<TypedDamage> TYPED_DAMAGE = new ThreadLocal<>();
    private static final int MAX_EVENTS_PER_WORLD_TICK = 128;

    private CombatFeedbackEvents() {
    }

    private static State state(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, ignored -> new State());
    }

    /**
     * LOWEST priority makes this run after other listeners, so a cancellation or a zero blocked
     * amount set by them suppresses the block effect.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shieldBlock(LivingShieldBlockEvent event) {
        if (!event.isCanceled() && event.getBlocked() && event.getBlockedDamage() > 0.0F) {
            blocked(event.getEntity(), event.getDamageSource(), event.getBlockedDamage());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void hurt(LivingDamageEvent.Post event) {
        // Ignores levels that are not ServerLevel and final damage that is not finite or not
        // positive; a damage source that matches no flag check produces no hit effect at all.
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel) || !Float.isFinite(event.getNewDamage()) || event.getNewDamage() <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        int flags = injuryFlags(target, source);
        if (flags == 0) {
            return;
        }
        Vec3 direction = incomingDirection(target, source);
        send(target, CombatFeedbackPayloads.Kind.HIT, contactPoint(target, source, direction),
                direction, CombatFeedbackProfile.hitIntensity(event.getNewDamage(), target.m_21233_()),
                flags);
    }

    /**
     * Builds a bit set. Bits 2, 4 and 8 come from element damage types, spell entities or typed
     * damage; 1 marks physical damage, but only when no earlier bit is set; 0x10 comes from a
     * further group of damage types. Status bits are added only on top of an existing flag: 4
     * while frozen, 2 while burning, 0x40 on low qi. For example, a physical hit on a frozen
     * target gives 1, then 1|4 = 5, while an unmatched source on the same target stays 0.
     */
    public static int injuryFlags(LivingEntity target, DamageSource source) {
        int flags = 0;
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            flags |= 2;
        }
        if (source.m_276093_(DamageTypes.f_268444_)) {
            flags |= 4;
        }
        if (source.m_276093_(DamageTypes.f_268450_)) {
            flags |= 8;
        }
        flags |= spellInjuryFlags(source);
        TypedDamage typed = TYPED_DAMAGE.get();
        // The typed flags count only for the exact target and source objects given to
        // hurtWithFlags, so a nested hurt of another entity during that call does not inherit
        // them.
        if (typed != null && typed.target == target && typed.source == source) {
            flags |= typed.flags;
        }
        boolean physical = source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_)
                || source.m_276093_(DamageTypes.f_268511_)
                || source.m_269533_(DamageTypeTags.f_268524_);
        // This is tested before 0x10 and the status bits are added, so those later bits never
        // suppress the physical bit.
        if (physical && flags == 0) {
            flags |= 1;
        }
        if (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)
                || source.m_269533_(DamageTypeTags.f_268415_)) {
            flags |= 0x10;
        }
        if (flags != 0 && (target.m_21023_(ModEffects.FROZEN.get()) || target.m_21023_(ModEffects.FROZEN_QI.get()))) {
            flags |= 4;
        }
        if (flags != 0 && (target.m_21023_(ModEffects.QI_FIRE_BURN.get())
                || target.m_21023_(ModEffects.EMBER_BURN.get()))) {
            flags |= 2;
        }
        if (flags != 0 && lowQi(target)) {
            flags |= 0x40;
        }
        return flags;
    }

    /**
     * Classifies the hit by its direct entity. Fixed classes map straight to one bit; otherwise a
     * spell id is read from trigger projectiles, technique projectiles or technique areas (an area
     * uses its lowercased kind name) and looked up in ModSpells, and an unknown id gives 0.
     */
    private static int spellInjuryFlags(DamageSource source) {
        Entity direct = source.m_7640_();
        if (direct instanceof LightningProjectileEntity || direct instanceof ThunderRockProjectileEntity) {
            return 8;
        }
        if (direct instanceof FireballProjectileEntity || direct instanceof IgniteFlareProjectileEntity
                || direct instanceof FireballTalismanProjectileEntity
                || direct instanceof CrimsonFlameFireballEntity
                || direct instanceof XinliaoFireballEntity) {
            return 2;
        }
        if (direct instanceof FrostCryProjectileEntity) {
            return 4;
        }
        if (direct instanceof MethodTechniqueAreaEntity method
                && method.kind() == MethodTechniqueAreaEntity.Kind.HANYUAN_DOMAIN) {
            return 4;
        }
        if (direct instanceof CultivationBeastProjectileEntity beast
                && beast.projectileKind() == CultivationBeastProjectileEntity.Kind.FIRE_FEATHER) {
            return 2;
        }
        String spellId = direct instanceof SpellTriggerProjectileEntity trigger ? trigger.spellId()
                : direct instanceof ElementalTechniqueProjectileEntity projectile ? projectile.spellId()
                : direct instanceof ElementalTechniqueAreaEntity area
                ? area.kind().name().toLowerCase(Locale.ROOT) : null;
        ModSpells.SpellDef spell = spellId == null
                ? null : ModSpells.get(spellId);
        if (spell == null) {
            return 0;
        }
        int result = 0;
        // A spell's element string may list several comma-separated elements, and each recognised
        // one ORs in its bit, so a two-element spell can give 2|8 = 10; unrecognised elements add
        // nothing.
        for (String element : spell.element().split(",")) {
            result |= switch (element.trim()) {
                case "\u706b" -> 2;
                case "\u51b0" -> 4;
                case "\u96f7" -> 8;
                default -> 0;
            };
        }
        return result;
    }

    /**
     * Applies damage while exposing its cultivation element to the post-damage feedback hook.
     * The previous typed damage is restored in finally, so nested calls stay consistent.
     */
    public static boolean hurtWithFlags(LivingEntity target, DamageSource source,
            float damage, int flags) {
        // Saves the outer value so that a nested hurtWithFlags call restores it instead of
        // clearing it.
        TypedDamage previous = TYPED_DAMAGE.get();
        TYPED_DAMAGE.set(new TypedDamage(target, source,
                flags & 0x1e));
        try {
            return target.m_6469_(source, damage);
        } finally {
            // Removing the value rather than setting null leaves nothing on the thread once the
            // outermost call ends, even when the hurt call throws.
            if (previous == null) {
                TYPED_DAMAGE.remove();
            } else {
                TYPED_DAMAGE.set(previous);
            }
        }
    }

    /**
     * Low qi means below 15% of the maximum, and applies only to non-mortal players and
     * cultivation NPCs. A player's maximum is the level maximum plus the bonus, floored at 1; for
     * example 800 + 200 = 1000, so qi under 150 is low. A maximum of 1 or less never counts as
     * low.
     */
    private static boolean lowQi(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            if (CultivationLevels.isMortal(data.cultivationLevel())) return false;
            long maximum = Math.max(1L, (long) CultivationLevels.getLevelDef(data.cultivationLevel())
                    .maxQi() + data.maxQiBonus());
            return maximum > 1L && data.qi() < maximum * 0.15;
        }
        if (target instanceof CultivationNpc npc && !CultivationLevels.isMortal(npc.npcRealm())) {
            int maximum = npc.npcMaxQi();
            return maximum > 1
                    && npc.npcQi() < maximum * 0.15;
        }
        return false;
    }

    /**
     * Prefers the normalised m_20184_ vector of a weapon qi slash, then of a projectile, when its
     * squared length exceeds 1.0E-4. Next it uses the normalised offset from the attack origin to
     * the target's box center, and last the negated m_20154_ vector of the target.
     */
    public static Vec3 incomingDirection(LivingEntity target, DamageSource source) {
        if (source != null && source.m_7640_() instanceof WeaponQiSlashEntity slash
                && slash.m_20184_().m_82556_() > 1.0E-4) {
            return slash.m_20184_().m_82541_();
        }
        if (source != null && source.m_7640_() instanceof Projectile projectile
                && projectile.m_20184_().m_82556_() > 1.0E-4) {
            return projectile.m_20184_().m_82541_();
        }
        Vec3 sourcePosition = attackOrigin(source);
        if (sourcePosition != null) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(sourcePosition);
            if (offset.m_82556_() > 1.0E-4) return offset.m_82541_();
        }
        return target.m_20154_().m_82548_();
    }

    public static Vec3 contactPoint(LivingEntity target, DamageSource source, Vec3 direction) {
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 from = attackOrigin(source);
        // With no origin, or an origin inside the target's box, the point is set back from the
        // center against the direction by 48% of the target's width, for example 0.288 for a width
        // of 0.6.
        if (from == null || target.m_20191_().m_82390_(from)) {
            return center.m_82546_(direction.m_82490_(target.m_20205_() * 0.48D));
        }
        // Otherwise the segment from origin to center is clipped against the box grown by 0.035,
        // and the center is used when the segment misses.
        return target.m_20191_().m_82400_(0.035D)
                .m_82371_(from, center).orElse(center);
    }

    /**
     * When the reported position is missing or lies within 0.01 of the attacking living entity's
     * position, it is replaced by that entity's m_146892_ point lowered by 0.3; other sources keep
     * their position, which may be null.
     */
    private static Vec3 attackOrigin(DamageSource source) {
        if (source == null) return null;
        Vec3 position = source.m_7270_();
        if (source.m_7640_() instanceof LivingEntity attacker
                && (position == null
                || position.m_82557_(attacker.m_20182_()) < 1.0E-4)) {
            return attacker.m_146892_().m_82520_(0.0D, -0.3D, 0.0D);
        }
        return position;
    }

    /**
     * Block intensity scales with the prevented damage against the target's maximum health, and
     * the flags are 0 because no injury occurs.
     */
    public static void blocked(LivingEntity target, DamageSource source, float preventedDamage) {
        if (!Float.isFinite(preventedDamage) || preventedDamage <= 0.0F) return;
        Vec3 direction = incomingDirection(target, source);
        send(target, CombatFeedbackPayloads.Kind.BLOCK, contactPoint(target, source, direction),
                direction, CombatFeedbackProfile.hitIntensity(preventedDamage, target.m_21233_()), 0);
    }

    /**
     * Intensity is floored at 0.45, the heavy threshold, so every shield break reads as heavy;
     * flag 16 marks it.
     */
    public static void shieldBreak(LivingEntity target, DamageSource source, float force) {
        if (force <= 0.0F) return;
        Vec3 direction = incomingDirection(target, source);
        send(target, CombatFeedbackPayloads.Kind.SHIELD_BREAK, contactPoint(target, source, direction),
                direction, Math.max(0.45F, CombatFeedbackProfile.hitIntensity(force, target.m_21233_())),
                16);
    }

    /**
     * Ignores directions whose squared length is below 1.0E-4. On first use it seeds the previous
     * position, dimension, ground state and peak, because tickMovement treats a missing previous
     * position as a discontinuity and would otherwise cancel the dash on its next run. Intensity
     * is clamped to 0.15..1 and duration to 2..30 ticks, so 50 becomes 30.
     */
    public static void dashStarted(LivingEntity entity, Vec3 direction, float intensity,
            int maximumTicks) {
        if (entity.m_9236_() instanceof ServerLevel level
                && !(direction.m_82556_() < 1.0E-4)) {
            State state = state(entity);
            if (state.previous == null) {
                state.previous = entity.m_20182_();
                state.dimension = level.m_46472_().m_135782_();
                state.onGround = entity.m_20096_();
                state.peakY = entity.m_20186_();
            }
            state.dash = true;
            state.dashDirection = direction.m_82541_();
            state.dashIntensity = Mth.m_14036_(intensity, 0.15F, 1.0F);
            state.dashUntil = level.m_46467_()
                    + Mth.m_14045_(maximumTicks, 2, 30);
            send(entity, CombatFeedbackPayloads.Kind.DASH_START, entity.m_20182_(),
                    state.dashDirection, state.dashIntensity, 0);
        }
    }

    /**
     * Sends a stop only for a dash that is still active, reusing its stored direction and
     * intensity; tickMovement also calls this when a dash times out or stalls.
     */
    public static void dashStopped(LivingEntity entity) {
        State state = STATES.get(entity);
        if (state != null && state.dash) {
            state.dash = false;
            send(entity, CombatFeedbackPayloads.Kind.DASH_STOP, entity.m_20182_(),
                    state.dashDirection, state.dashIntensity, 0);
        }
    }

    public static void dashTravel(LivingEntity entity, Vec3 start, Vec3 end, float intensity) {
        dashTravel(entity, start, end, intensity, 0);
    }

    /**
     * Same as a dash travel, but flag 32 marks spatial movement.
     */
    public static void spatialTravel(LivingEntity entity, Vec3 start, Vec3 end, float intensity) {
        dashTravel(entity, start, end, intensity, 32);
    }

    private static void dashTravel(LivingEntity entity, Vec3 start, Vec3 end, float intensity,
            int flags) {
        // Moves shorter than 0.4 blocks (squared distance below 0.16) send nothing.
        if (start.m_82557_(end) < 0.16D || !(entity.m_9236_() instanceof ServerLevel)) return;
        Vec3 direction = end.m_82546_(start).m_82541_();
        // Start and stop are different kinds, so both pass the per-kind limit in one tick, unless
        // a start was already sent that tick, in which case this start is dropped.
        send(entity, CombatFeedbackPayloads.Kind.DASH_START, start, direction, intensity, flags);
        send(entity, CombatFeedbackPayloads.Kind.DASH_STOP, end, direction, intensity, flags);
        // Rebases movement at the end point so the next sample measures from there; clearing air
        // time, fall speed and peak stops the jump from registering as a fall.
        State state = state(entity);
        state.previous = end;
        state.previousStep = Vec3.f_82478_;
        state.airTicks = 0;
        state.downwardSpeed = 0.0D;
        state.peakY = end.f_82480_;
    }

    @SubscribeEvent
    public static void movement(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living
                && living.m_9236_() instanceof ServerLevel) {
            tickMovement(living);
        }
    }

    static void tickMovement(LivingEntity entity) {
        ServerLevel level = (ServerLevel) entity.m_9236_();
        State state = state(entity);
        long now = level.m_46467_();
        // Takes at most one movement sample per entity per time value.
        if (state.movementTick == now) return;
        // A gap of more than 3 since the last sample marks the history stale, which counts as a
        // discontinuity.
        boolean stale = state.movementTick != Long.MIN_VALUE && now - state.movementTick > 3L;
        state.movementTick = now;
        Vec3 position = entity.m_20182_();
        Vec3 step = state.previous == null ? Vec3.f_82478_ : position.m_82546_(state.previous);
        boolean skip = !entity.m_6084_() || entity.m_20159_() || entity.m_20072_()
                || entity.m_20077_() || entity.m_5833_();
        // A step longer than 8 blocks (squared 64) is a discontinuity. So is a step longer than 3
        // blocks (squared 9) that differs from the previous step by more than 3. A steady
        // 4-block-per-sample motion therefore continues, but a sudden 4-block jump from rest
        // resets tracking.
        boolean discontinuity = stale || state.previous == null || state.dimension == null
                || !state.dimension.equals(level.m_46472_().m_135782_())
                || step.m_82556_() > 64.0D
                || (step.m_82556_() > 9.0D && step.m_82546_(state.previousStep).m_82556_() > 9.0D);
        if (skip || discontinuity) {
            state.airTicks = 0;
            state.downwardSpeed = 0.0D;
            state.peakY = position.f_82480_;
            // A dash cleared here sends no DASH_STOP effect.
            state.dash = false;
        } else if (!entity.m_20096_()) {
            // On leaving the ground, fall tracking restarts with the peak at the last grounded
            // height.
            if (state.onGround) {
                state.peakY = state.previous.f_82480_;
                state.airTicks = 0;
                state.downwardSpeed = 0.0D;
            }
            state.airTicks++;
            state.peakY = Math.max(state.peakY, position.f_82480_);
            // Fall speed is the largest value seen during the flight of either the per-sample
            // height drop or the negated y component of m_20184_.
            state.downwardSpeed = Math.max(state.downwardSpeed,
                    Math.max(state.previous.f_82480_ - position.f_82480_, -entity.m_20184_().f_82480_));
        } else if (!state.onGround) {
            // On touchdown, intensity comes from the drop since the peak, the fall speed and the
            // air time; for example, a 10-block drop after at least 4 air ticks at fall speed 0.25
            // or more gives 0.5925.
            float intensity = CombatFeedbackProfile.landingIntensity(state.peakY - position.f_82480_,
                    state.downwardSpeed, state.airTicks);
            // A crater follows only if the landing effect passed the rate limits and its intensity
            // is heavy.
            if (intensity > 0.0F && send(entity, CombatFeedbackPayloads.Kind.LANDING, position,
                    new Vec3(0.0D, -1.0D, 0.0D), intensity, 0)
                    && CombatFeedbackProfile.heavy(intensity)) {
                landingCrater(entity, position, intensity);
            }
            state.airTicks = 0;
            state.downwardSpeed = 0.0D;
            state.peakY = position.f_82480_;
        }
        // A dash ends when its deadline passes, when f_19862_ is set, or when the squared length
        // of m_20184_ falls below 0.025.
        if (state.dash && (now >= state.dashUntil || entity.f_19862_
                || entity.m_20184_().m_82556_() < 0.025D)) {
            dashStopped(entity);
        }
        state.onGround = entity.m_20096_();
        state.previous = position;
        // After a reset the stored step is zero, so the next step is compared against no motion.
        state.previousStep = discontinuity || skip ? Vec3.f_82478_ : step;
        state.dimension = level.m_46472_().m_135782_();
    }

    /**
     * Applies an intensity-scaled, bounded crater.  Players never create one;
     * other entities need the companion block-breaking gate.
     */
    public static int landingCrater(LivingEntity entity, Vec3 center, float intensity) {
        if (entity instanceof Player) {
            return 0;
        }
        if (!BlockBreakingSettings.enabled(entity, BlockBreakingSettings.Category.COMPANIONS)) {
            return 0;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)
                || !CombatFeedbackProfile.heavy(intensity)) {
            return 0;
        }
        int removed = 0;
        BlockPos floor = BlockPos.m_274561_(center.f_82479_, center.f_82480_ - 0.15D, center.f_82481_);
        // The radius grows from 1.7525 at the 0.45 threshold to 2.55 at intensity 1.0, but the
        // loop only covers a 5 by 5 square, so x²+z² never exceeds 8.
        double radius = 1.1D + intensity * 1.45D;
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                BlockPos pos = floor.m_7918_(x, 0, z);
                // A hash of each position scales the squared radius by 0.82 to 1.18, giving a
                // ragged edge that is the same for a given position every time.
                double irregular = 0.82D + ((Mth.m_14057_(pos) >>> 4) & 0xffL) / 255.0D * 0.36D;
                // The count is checked before each block, so no more than 18 blocks are removed.
                if (x * x + z * z > radius * radius * irregular || removed >= 18) continue;
                BlockState block = level.m_8055_(pos);
                // Skips blocks whose m_60800_ value is negative or above 3, blocks for which
                // m_155947_ holds, and blocks whose m_60819_ result is not m_76178_.
                if (block.m_60800_(level, pos) < 0.0F
                        || block.m_60800_(level, pos) > 3.0F
                        || block.m_155947_() || !block.m_60819_().m_76178_()) {
                    continue;
                }
                // Each break runs under the companion block-breaking gate with this entity as the
                // source, and counts only when it reports success.
                if (BlockBreakingSettings.withSource(BlockBreakingSettings.Category.COMPANIONS, entity,
                        () -> SpellDestruction.breakBlock(level, pos, false, entity))) {
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * Returns true only when the effect is accepted. Within one time value, each entity may emit
     * each kind once and at most 4 effects, and each level at most 128 effects. A refused effect
     * changes no counters. Only players returned by m_183262_ for the position's chunk who are
     * also within 64 blocks get the payload.
     */
    static boolean send(LivingEntity entity, CombatFeedbackPayloads.Kind kind, Vec3 position,
            Vec3 direction, float intensity, int flags) {
        if (!(entity.m_9236_() instanceof ServerLevel level) || intensity <= 0.0F || !Float.isFinite(intensity)) {
            return false;
        }
        State state = state(entity);
        long now = level.m_46467_();
        if (state.packetTick != now) {
            state.packetTick = now;
            state.packets = 0;
            state.kinds = 0;
        }
        // Each kind needs its own bit in kinds, which holds only while Kind has fewer than 32
        // constants.
        int bit = 1 << kind.ordinal();
        if ((state.kinds & bit) != 0 || state.packets >= 4) return false;
        Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        if (budget.tick != now) {
            budget.tick = now;
            budget.count = 0;
        }
        if (budget.count >= MAX_EVENTS_PER_WORLD_TICK) return false;
        state.kinds |= bit;
        state.packets++;
        state.emitted++;
        budget.count++;
        state.lastFlags = flags;
        // Mixes the position hash, time value, entity id and kind into a seed, so the same inputs
        // always give the same seed.
        int variantSeed = (int) (Mth.m_14057_(BlockPos.m_274446_(position)) ^ now * 1664525L
                ^ entity.m_19879_() * 1013904223L ^ kind.ordinal());
        CombatFeedbackPayloads.Effect payload = new CombatFeedbackPayloads.Effect(
                level.m_46472_().m_135782_(), kind, entity.m_19879_(), position, direction,
                intensity, flags, variantSeed);
        for (ServerPlayer viewer : level.m_7726_().f_8325_.m_183262_(
                new ChunkPos(BlockPos.m_274446_(position)), false)) {
            // The squared distance is compared with 4096, that is, 64 blocks.
            if (viewer.m_20238_(position) <= 64.0D * 64.0D) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
        return true;
    }

    /**
     * Counts every accepted effect since the entity's state was created, and returns 0 when no
     * state exists.
     */
    static int emittedCount(LivingEntity entity) {
        State state = STATES.get(entity);
        return state == null ? 0 : state.emitted;
    }

    /**
     * Returns the flags of the last accepted effect of any kind, not only hits.
     */
    static int lastInjuryFlags(LivingEntity entity) {
        State state = STATES.get(entity);
        return state == null ? 0 : state.lastFlags;
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        STATES.clear();
        BUDGETS.clear();
    }

    /**
     * Mutable per-entity record shared by send and tickMovement; a tick field holding
     * Long.MIN_VALUE means no sample or effect has been seen yet.
     */
    private static final class State {
        long packetTick = Long.MIN_VALUE;
        long movementTick = Long.MIN_VALUE;
        long dashUntil;
        int kinds;
        int packets;
        int airTicks;
        int emitted;
        int lastFlags;
        Vec3 previous;
        Vec3 previousStep = Vec3.f_82478_;
        Vec3 dashDirection = Vec3.f_82478_;
        ResourceLocation dimension;
        boolean onGround;
        boolean dash;
        double peakY;
        double downwardSpeed;
        float dashIntensity;
    }

    /**
     * Binds element flags to one exact target and source for the length of one hurtWithFlags call.
     */
    private record TypedDamage(LivingEntity target, DamageSource source, int flags) {
    }

    /**
     * The count resets lazily whenever the level's time value changes.
     */
    private static final class Budget {
        long tick = Long.MIN_VALUE;
        int count;
    }

}
