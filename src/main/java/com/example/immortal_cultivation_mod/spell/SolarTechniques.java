/*
 * Casts and animates the five solar techniques of the Dari Bati Jue cultivation method, and
 * resolves their projectile impacts. canCast gates each technique on the active method, a rounded
 * solar-power threshold, the XUYANG effect and extra rules for jiyang_yike; cast runs the same
 * checks again, then sends each id to its own routine. Some techniques only write expiry times and
 * charge into the player's persistent data, and others spawn a SpellTriggerProjectileEntity whose
 * tick and impact callbacks come back into tickTriggerProjectile, activateTriggeredSpell or
 * tickRiyunImpact. The dari_zhen impact is a timed sequence keyed on the projectile's impact tick
 * count: collapse visuals, then the explosion, a dome wave, light pillars, an optional second
 * pulse and periodic burn damage until the projectile is discarded.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SolarTechniqueModelEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Static-only holder: the private constructor blocks instances and all state lives in constants,
 * in player persistent data or on the projectile.
 */
public final class SolarTechniques {
    /**
     * Solar threshold for jiyang_yike; canCast compares it after rounding, so a solar value of
     * 98.5 already passes.
     */
    private static final float EXTREME_YANG_REQUIRED_SOLAR = 99.0F;
    /**
     * Normalized technique ids; isTechnique and canCast test membership after
     * ModSpells.normalizeId, so ids outside this set are rejected before any per-technique logic
     * runs.
     */
    private static final Set<String> SPELLS = Set.of(
            "yangyan_futi", "dari_zhen", "lieyang_bu", "rilun", "jiyang_yike"
    );
    /**
     * Dust particle with an RGB colour and a size scale; used for rings, spokes and spheres across
     * several effects.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.63F, 0.04F), 1.35F);
    /**
     * Larger dust particle used for highlights, orbit rings and the explosion flash clouds.
     */
    private static final DustParticleOptions WHITE_GOLD = new DustParticleOptions(new Vector3f(1.0F, 0.96F, 0.64F), 1.65F);
    /**
     * Reach of the dari_zhen explosion and delayed pulse, and the outer size of the dome and
     * shock-ring visuals; the entity queries build a cube of this half-size, then trim its corners
     * with a distance check.
     */
    private static final double RIYUN_RADIUS = 10.0D;
    /**
     * Impact ticks up to and including this value play the inward collapse; the explosion fires on
     * the next tick, here tick 4.
     */
    private static final int RIYUN_COLLAPSE_TICKS = 3;
    /**
     * Impact tick on which the second pulse fires, and only when the projectile's solar snapshot
     * is at least 99.5.
     */
    private static final int RIYUN_SECOND_PULSE_TICK = 14;
    /**
     * Explosion calculator that reaches no entities: explodeRiyun does its own damage and
     * knockback, so the explosion only shapes terrain and cannot hit targets a second time.
     */
    private static final ExplosionDamageCalculator RIYUN_TERRAIN_ONLY = new ExplosionDamageCalculator() {
        @Override
        public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
            // Returning false keeps the explosion from damaging any entity, caster included.
            return false;
        }

        @Override
        public float getKnockbackMultiplier(Entity entity) {
            // Zero knockback keeps the explosion from adding to the velocity explodeRiyun has
            // already set.
            return 0.0F;
        }

        @Override
        public boolean m_6714_(Explosion explosion, BlockGetter level, BlockPos pos, BlockState state, float power) {
            // Hands the block decision to the inherited behaviour unchanged, so terrain rules
            // match those of an ordinary explosion.
            return super.m_6714_(explosion, level, pos, state, power);
        }
    };

    private SolarTechniques() {
    }

    /**
     * Normalizes the id first, so any spelling that normalizeId maps onto a listed id is accepted.
     */
    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each sending its own action-bar
     * message; an id outside SPELLS returns false without any message.
     */
    public static boolean canCast(ServerPlayer player, String spellId) {
        String id = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(id)) {
            return false;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // The active cultivation method must be Dari Bati Jue before solar power is looked at at
        // all.
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) {
            message(player, "solar_wrong_method");
            return false;
        }
        // Per-technique solar threshold; the default arm never runs because every id in SPELLS has
        // its own case.
        float requirement = switch (id) {
            case "yangyan_futi" -> 30.0F;
            case "lieyang_bu" -> 40.0F;
            case "dari_zhen" -> 50.0F;
            case "rilun" -> 70.0F;
            case "jiyang_yike" -> EXTREME_YANG_REQUIRED_SOLAR;
            default -> 101.0F;
        };
        // Both sides are rounded, so a solar of 49.5 rounds to 50 and meets dari_zhen's 50, while
        // 49.4 rounds to 49 and fails.
        if (Math.round(CultivationMethods.solarPower(data)) < Math.round(requirement)) {
            // Unlike the message helper, this key takes the rounded requirement as an argument so
            // the player sees the number needed.
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.solar_too_low", Math.round(requirement)), true);
            return false;
        }
        // XUYANG blocks only the three heavier techniques; yangyan_futi and lieyang_bu stay
        // castable under it.
        if (player.m_21023_(ModEffects.XUYANG.get())
                && ("dari_zhen".equals(id) || "rilun".equals(id) || "jiyang_yike".equals(id))) {
            message(player, "solar_exhausted");
            return false;
        }
        // jiyang_yike also needs method proficiency of at least 1000 and a passing
        // DariBatiJue.isDariLinshen check, tested after the solar threshold.
        if ("jiyang_yike".equals(id)) {
            if (data.methodProficiency("dari_bati_jue") < 1000) {
                message(player, "solar_requires_perfected");
                return false;
            }
            if (!DariBatiJue.isDariLinshen(player, data)) {
                message(player, "solar_requires_noon");
                return false;
            }
        }
        return true;
    }

    /**
     * Runs canCast again, so failure messages are sent here as well, then clamps the charge and
     * reads solar once for the chosen routine. Returns false when a check fails or when the level
     * refuses a spawned projectile. projectileHook sees each projectile before it is added to the
     * world.
     */
    public static boolean cast(ServerPlayer player, String spellId, float chargeScale, Consumer<Entity> projectileHook) {
        String id = ModSpells.normalizeId(spellId);
        if (!canCast(player, id)) {
            return false;
        }
        // Every technique receives the charge only after SpellCharge.clamp; SpellCharge.isFull
        // then picks the stronger constants.
        float charge = SpellCharge.clamp(chargeScale);
        // Raw solar power, not limited to 0..100, unlike solarPowerFor used on the impact paths.
        float solar = CultivationMethods.solarPower(ModAttachments.getData(player));
        return switch (id) {
            case "yangyan_futi" -> castYangyan(player, solar, charge);
            case "dari_zhen" -> castRiyun(player, solar, charge, projectileHook);
            case "lieyang_bu" -> castLieyangBu(player, solar, charge);
            case "rilun" -> castRilun(player, solar, charge, projectileHook);
            case "jiyang_yike" -> castExtreme(player);
            default -> false;
        };
    }

    /**
     * Records the buff as an absolute expiry time, now plus 200 ticks, along with the charge,
     * under persistent-data keys; nothing in this class reads them back. The ring widens with
     * solar: at 60 solar its radius is 1.1 + 0.4 = 1.5.
     */
    private static boolean castYangyan(ServerPlayer player, float solar, float charge) {
        ServerLevel level = player.m_284548_();
        player.getPersistentData().m_128356_("immortal_cultivation_mod:yangyan_until", level.m_46467_() + 200L);
        player.getPersistentData().m_128350_("immortal_cultivation_mod:yangyan_charge", charge);
        Vec3 center = player.m_20191_().m_82399_();
        emitRing(level, center, 1.1D + solar / 150.0D, 34, ModParticles.METHOD_QI_FIRE.get());
        level.m_8767_(WHITE_GOLD, center.f_82479_, center.f_82480_, center.f_82481_, 28, 0.48D, 0.75D, 0.48D, 0.06D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.0F, 1.35F);
        return true;
    }

    /**
     * Launches the dari_zhen orb from a point beside the right hand: a palm-sun burst, then a
     * trigger projectile fired along the look vector with no spread. It flies at 1.48 on full
     * charge and 1.22 otherwise.
     */
    private static boolean castRiyun(ServerPlayer player, float solar, float charge, Consumer<Entity> projectileHook) {
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_().m_82541_();
        // Right axis is world up crossed with look; when looking straight up or down the cross
        // product nearly vanishes, so it falls back to +X to avoid normalizing a zero vector.
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(look);
        right = right.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        // Hand point is eye + 0.58 look + 0.38 right + 0.28 up; tickRiyunCharge uses the same
        // offsets, so the charging sun and the launch point coincide.
        Vec3 hand = player.m_146892_()
                .m_82549_(look.m_82490_(0.58D))
                .m_82549_(right.m_82490_(0.38D))
                .m_82520_(0.0D, 0.28D, 0.0D);
        // Rotation follows the player's tick count, so repeated casts show the rings at varying
        // phases.
        emitRiyunPalmSun(level, hand, look, right, 0.52D, player.f_19797_ * 0.14D);
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, player, "dari_zhen", charge);
        projectile.m_6034_(hand.f_82479_, hand.f_82480_, hand.f_82481_);
        projectile.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, SpellCharge.isFull(charge) ? 1.48F : 1.22F, 0.0F);
        // The hook runs before the entity is added, so the caller can still change the projectile
        // before it enters the world.
        projectileHook.accept(projectile);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11874_, SoundSource.PLAYERS, 1.25F, 0.72F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 0.9F, 1.65F);
        // The cast succeeds only if the level accepts the projectile entity.
        return level.m_7967_(projectile);
    }

    /**
     * Leap along the look direction. The speed is 1.05 + solar/90, times 1.25 on full charge; at
     * 60 solar that is 1.717, or 2.146 full. Leap flags and charge go into persistent data for
     * later landing handling.
     */
    private static boolean castLieyangBu(ServerPlayer player, float solar, float charge) {
        Vec3 look = player.m_20154_().m_82541_();
        double distanceScale = (1.05D + solar / 90.0D) * (SpellCharge.isFull(charge) ? 1.25D : 1.0D);
        // The vertical part is raised by 0.18 and kept at least 0.28 before normalizing, so even
        // looking down gives an upward launch.
        Vec3 launch = new Vec3(look.f_82479_, Math.max(0.28D, look.f_82480_ + 0.18D), look.f_82481_)
                .m_82541_()
                .m_82490_(distanceScale);
        // Velocity is replaced, not added to, so earlier momentum does not stack with the leap.
        player.m_20256_(launch);
        CombatFeedbackEvents.dashStarted(player, launch, 0.65F, 22);
        // Flags the motion change so the new velocity is pushed to the client instead of being
        // smoothed over.
        player.f_19864_ = true;
        // Clears fall distance at takeoff so height gained before the leap is not counted on
        // landing.
        player.m_183634_();
        player.getPersistentData().m_128379_("immortal_cultivation_mod:lieyang_leap", true);
        // Airborne starts false while the leap flag is true, marking a leap that has not yet left
        // the ground.
        player.getPersistentData().m_128379_("immortal_cultivation_mod:lieyang_airborne", false);
        player.getPersistentData().m_128350_("immortal_cultivation_mod:lieyang_charge", charge);
        emitRing(player.m_284548_(),
                player.m_20182_().m_82520_(0.0D, 0.12D, 0.0D),
                1.25D,
                30,
                ModParticles.METHOD_QI_YANG.get());
        player.m_284548_().m_5594_(null, player.m_20183_(), GameApi.soundValue(SoundEvents.f_12518_), SoundSource.PLAYERS, 1.0F, 1.45F);
        return true;
    }

    /**
     * Sneaking switches to held mode: stores a hold expiry of 300 ticks on full charge or 200
     * otherwise, stores the charge, attaches model variant 0 and runs one held-sun tick at once.
     * Otherwise it throws a rilun projectile from 0.85 blocks in front of the eyes.
     */
    private static boolean castRilun(ServerPlayer player, float solar, float charge, Consumer<Entity> projectileHook) {
        if (player.m_6144_()) {
            player.getPersistentData().m_128356_("immortal_cultivation_mod:rilun_hold_until",
                    player.m_284548_().m_46467_() + (SpellCharge.isFull(charge) ? 300L : 200L));
            player.getPersistentData().m_128350_("immortal_cultivation_mod:rilun_charge", charge);
            SolarTechniqueModelEntity.spawnAttached(player.m_284548_(), player, 0);
            // The first pulse runs right away so the held sun is visible on the cast tick, not
            // only from the next external tick.
            tickHeldSun(player, solar);
            return true;
        }
        ServerLevel level = player.m_284548_();
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, player, "rilun", charge);
        Vec3 start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.85D));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Throw speed is 1.05 on full charge and 0.82 otherwise, with no spread.
        projectile.m_6686_(player.m_20154_().f_82479_, player.m_20154_().f_82480_, player.m_20154_().f_82481_,
                SpellCharge.isFull(charge) ? 1.05F : 0.82F, 0.0F);
        projectileHook.accept(projectile);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.1F, 1.55F);
        return level.m_7967_(projectile);
    }

    /**
     * Deals no damage itself: it sets a 200-tick expiry under its own key, attaches model variant
     * 1, and plays the flash, particle ring and sound.
     */
    private static boolean castExtreme(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        player.getPersistentData().m_128356_("immortal_cultivation_mod:jiyang_until", level.m_46467_() + 200L);
        SolarTechniqueModelEntity.spawnAttached(level, player, 1);
        Vec3 center = player.m_20191_().m_82399_();
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.15D, 0.2D, 0.15D, 0.0D);
        level.m_8767_(WHITE_GOLD, center.f_82479_, center.f_82480_, center.f_82481_, 90, 0.75D, 1.15D, 0.75D, 0.16D);
        emitRing(level, player.m_20182_().m_82520_(0.0D, 0.1D, 0.0D), 3.0D, 80, ModParticles.METHOD_QI_FIRE.get());
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 1.5F, 0.75F);
        return true;
    }

    /**
     * One tick of the held rilun sun. Reads back the charge stored by castRilun, draws the sun
     * above and ahead of the eyes, and every 20 player ticks applies an effect to the holder,
     * damages enemies and melts nearby blocks. The caller supplies the solar value.
     */
    public static void tickHeldSun(ServerPlayer player, float solar) {
        ServerLevel level = player.m_284548_();
        float charge = SpellCharge.clamp(player.getPersistentData().m_128457_("immortal_cultivation_mod:rilun_charge"));
        Vec3 center = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.7D)).m_82520_(0.0D, 0.48D, 0.0D);
        // The sphere is drawn only on even ticks, halving particle traffic; the small particle
        // puff still runs every tick.
        if (player.f_19797_ % 2 == 0) {
            emitSphere(level, center, 0.42D + solar / 260.0D, ModParticles.METHOD_QI_YANG.get(), GOLD, player.f_19797_ * 0.08D);
        }
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.2D, 0.2D, 0.2D, 0.01D);
        if (player.f_19797_ % 20 == 0) {
            // A 40-tick duration renewed every 20 ticks keeps the effect active without gaps while
            // the sun is held.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 40, 0, false, false, true));
            // Area half-size is 3.5 + solar/35, times 1.2 on full charge: 70 solar gives 5.5, or
            // 6.6 full.
            double radius = (3.5D + solar / 35.0D) * (SpellCharge.isFull(charge) ? 1.2D : 1.0D);
            // The query box is a cube around the sun, so targets in the corners count too; the
            // caster and anything NpcProfile does not treat as a combat enemy are skipped.
            for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                    living -> living != player && NpcProfile.isCombatEnemy(player, living))) {
                // Base damage is 18 + 0.22 × solar before charge scaling, then adjusted by
                // SpellDamageHelper for the rilun spell; fire and the second effect apply whether
                // or not the hurt call succeeds.
                target.m_6469_(player.m_269291_().m_269104_(player, player),
                        SpellDamageHelper.damage(player, SpellCharge.damage(18.0F + solar * 0.22F, charge), ModSpells.get("rilun")));
                GameApi.igniteForSeconds(target, 2.0F);
                target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 30, 0, false, false, true));
            }
            // The melt radius is the area size rounded up, so 5.5 becomes 6.
            meltSnowAndIce(level, player, BlockPos.m_274446_(center), (int) Math.ceil(radius));
        }
    }

    /**
     * Flight visuals only, run on the server side; dari_zhen draws every tick, rilun only on even
     * projectile ticks, and any other spell id draws nothing.
     */
    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if ("dari_zhen".equals(projectile.spellId())) {
            emitRiyunFlight(level, projectile);
            return;
        }
        if (!"rilun".equals(projectile.spellId()) || projectile.f_19797_ % 2 != 0) {
            return;
        }
        Vec3 center = projectile.m_20182_();
        emitSphere(level, center, SpellCharge.isFull(projectile.chargeScale()) ? 1.15D : 0.82D,
                ModParticles.METHOD_QI_YANG.get(), GOLD, projectile.f_19797_ * 0.13D);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_, center.f_82481_, 5, 0.24D, 0.24D, 0.24D, 0.02D);
    }

    /**
     * Impact handler for trigger projectiles. dari_zhen explodes at once through explodeRiyun;
     * rilun damages, ignites and knocks back enemies around the impact; any other id does nothing.
     * Solar comes from solarPowerFor, so non-player casters count as 100.
     */
    public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId,
                                              Vec3 impact, LivingEntity directTarget, float chargeScale) {
        String id = ModSpells.normalizeId(spellId);
        float solar = solarPowerFor(caster);
        if ("dari_zhen".equals(id)) {
            explodeRiyun(level, caster, impact, solar, chargeScale);
            return;
        }
        if (!"rilun".equals(id)) {
            return;
        }
        // Radius is 4 + solar/50, times 1.25 on full charge: 100 solar at full charge gives 7.5.
        double radius = (4.0D + solar / 50.0D) * (SpellCharge.isFull(chargeScale) ? 1.25D : 1.0D);
        // Base damage 260 + 3 × solar (560 at 100 solar), scaled by charge, then by
        // SpellDamageHelper.
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(260.0F + solar * 3.0F, chargeScale), ModSpells.get("rilun"));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(impact, impact).m_82400_(radius),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            // Fire and knockback follow only when the hurt call succeeds, so targets that ignore
            // the damage are not pushed.
            if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage)) {
                // Burn time grows with solar: 4 + solar/25 seconds, which is 8 at 100.
                GameApi.igniteForSeconds(target, 4.0F + solar / 25.0F);
                Vec3 away = target.m_20182_().m_82546_(impact);
                // The knockback direction is the negated offset because knockback pushes opposite
                // to the vector it is given; passing minus the offset from impact pushes targets
                // away from it.
                target.m_147240_(0.55D + solar / 150.0D, -away.f_82479_, -away.f_82481_);
            }
        }
        SpellImpactParticles.fireExplosion(level, impact, radius);
        emitRing(level, impact.m_82520_(0.0D, 0.12D, 0.0D), radius, 80, ModParticles.METHOD_QI_YANG.get());
        // The melt radius is the blast radius rounded up, 8 for 7.5.
        meltSnowAndIce(level, caster, BlockPos.m_274446_(impact), (int) Math.ceil(radius));
        // Player casts play under the player sound category and all other casters under the
        // hostile category.
        level.m_5594_(null, BlockPos.m_274446_(impact), GameApi.soundValue(SoundEvents.f_11913_),
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.6F, 1.1F);
    }

    /**
     * Damage these projectiles deal to barriers: fixed bases of 760 for dari_zhen and 560 for
     * rilun, scaled by charge and independent of solar; any other id gives 0.
     */
    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        String id = ModSpells.normalizeId(spellId);
        if ("dari_zhen".equals(id)) {
            return SpellCharge.damage(760.0F, chargeScale);
        }
        return "rilun".equals(id) ? SpellCharge.damage(560.0F, chargeScale) : 0.0F;
    }

    /**
     * Players give their solar power limited to 0..100; any other living caster is treated as
     * having the full 100.
     */
    public static float solarPowerFor(LivingEntity caster) {
        return caster instanceof ServerPlayer player
                ? Mth.m_14036_(CultivationMethods.solarPower(ModAttachments.getData(player)), 0.0F, 100.0F)
                : 100.0F;
    }

    /**
     * Charging visuals for dari_zhen, driven by the caller with the ticks charged so far. They are
     * skipped unless the method is active, raw solar is at least 50, XUYANG is absent and the
     * player's tick count is even. Nothing here damages anything.
     */
    public static void tickRiyunCharge(ServerPlayer player, long elapsedTicks) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())
                || CultivationMethods.solarPower(data) < 50.0F
                || player.m_21023_(ModEffects.XUYANG.get())
                || player.f_19797_ % 2 != 0) {
            return;
        }
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(look);
        right = right.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        Vec3 center = player.m_146892_().m_82549_(look.m_82490_(0.58D)).m_82549_(right.m_82490_(0.38D))
                .m_82520_(0.0D, 0.28D, 0.0D);
        // Growth saturates after 40 ticks: 20 ticks gives progress 0.5, so radius 0.39.
        double progress = Mth.m_14008_(elapsedTicks / 40.0D, 0.0D, 1.0D);
        double radius = 0.24D + progress * 0.30D;
        emitRiyunPalmSun(player.m_284548_(), center, look, right, radius, player.f_19797_ * (0.12D + progress * 0.08D));
        // floorMod keeps the test valid for any elapsed value; residues 0 and 1 out of every 6
        // draw the two counter-spinning sigils, and the even-tick gate above also applies.
        if (Math.floorMod(elapsedTicks, 6L) <= 1L) {
            emitSolarSigil(player.m_284548_(), center.m_82520_(0.0D, -0.32D, 0.0D), 1.08D + progress * 0.22D,
                    0.11D, 8);
            emitSolarSigil(player.m_284548_(), center.m_82520_(0.0D, -0.30D, 0.0D), 0.72D + progress * 0.16D,
                    -0.16D, 8);
        }
        // Completes a right, up, look basis so the converging rays lie in the plane facing the
        // player.
        Vec3 up = right.m_82537_(look).m_82541_();
        // Six rays 60 degrees apart, turning 0.09 radians per tick, each start just outside the
        // sun and drift toward its centre at 0.08.
        for (int ray = 0; ray < 6; ray++) {
            double angle = (Math.PI * ray / 3.0D) + player.f_19797_ * 0.09D;
            Vec3 source = center
                    .m_82549_(right.m_82490_(Math.cos(angle) * (radius + 0.55D)))
                    .m_82549_(up.m_82490_(Math.sin(angle) * (radius + 0.55D)));
            directed(player.m_284548_(), ray % 2 == 0 ? ModParticles.SOLAR_EMBER.get() : GOLD,
                    source, center.m_82546_(source).m_82541_().m_82490_(0.08D));
        }
    }

    /**
     * Drives the dari_zhen impact timeline from the projectile's impact tick count, using the
     * solar and charge captured on the projectile. Ticks up to 3 collapse, tick 4 explodes, ticks
     * 5 to 12 grow the dome, even ticks 6 to 18 raise pillars, tick 14 may pulse again, every 10th
     * tick redraws the mark, every 20th burns. The projectile is discarded at its lifetime.
     */
    public static void tickRiyunImpact(SpellTriggerProjectileEntity projectile) {
        if (!(projectile.m_9236_() instanceof ServerLevel level)
                || !(projectile.m_19749_() instanceof LivingEntity caster)) {
            // With no server level or no living owner there is nobody to credit the damage to, so
            // the projectile is discarded instead of left to linger.
            projectile.m_146870_();
            return;
        }
        int impactTicks = projectile.solarImpactTicks();
        Vec3 center = projectile.m_20182_();
        float solar = projectile.solarPowerSnapshot();
        float charge = projectile.chargeScale();
        if (impactTicks <= RIYUN_COLLAPSE_TICKS) {
            // Orb shrinks linearly from 0.72 (full charge) or 0.58 to 0.06 over the collapse: at
            // tick 1 without full charge the radius is 0.58 − 0.52/3 ≈ 0.41.
            double radius = Mth.m_14139_(impactTicks / (double) RIYUN_COLLAPSE_TICKS,
                    SpellCharge.isFull(charge) ? 0.72D : 0.58D, 0.06D);
            emitSphere(level, center, radius, WHITE_GOLD, ModParticles.METHOD_QI_YANG.get(),
                    projectile.f_19797_ * 0.31D);
            emitSolarCore(level, center, Math.max(0.16D, radius * 1.32D), projectile.f_19797_ * 0.07D, 4);
            level.m_8767_(ModParticles.SOLAR_EMBER.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                    12, radius, radius, radius, 0.045D);
            double ringRadius = radius * 1.55D + 0.08D;
            emitOrbitRing(level, WHITE_GOLD, center, new Vec3(0.0D, 1.0D, 0.0D),
                    ringRadius, 16, projectile.f_19797_ * 0.48D);
            emitOrbitRing(level, GOLD, center, new Vec3(1.0D, 0.0D, 0.0D),
                    ringRadius * 0.82D, 14, -projectile.f_19797_ * 0.42D);
            emitRiyunInwardCollapse(level, center, impactTicks, projectile.f_19797_);
            // The last collapse tick adds a single flash particle just before the explosion tick.
            if (impactTicks == RIYUN_COLLAPSE_TICKS) {
                level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            // Returning here keeps collapse ticks from reaching the explosion and the periodic
            // effects below.
            return;
        }
        // Fires on tick 4 only, so the explosion happens once per projectile.
        if (impactTicks == RIYUN_COLLAPSE_TICKS + 1) {
            explodeRiyun(level, caster, center, solar, charge);
        }
        if (impactTicks > RIYUN_COLLAPSE_TICKS + 1 && impactTicks <= RIYUN_COLLAPSE_TICKS + 9) {
            // Progress steps through 1/8 to 8/8 over ticks 5 to 12.
            emitRiyunDomeWave(level, center, solar, (impactTicks - RIYUN_COLLAPSE_TICKS - 1) / 8.0D);
        }
        if (impactTicks >= RIYUN_COLLAPSE_TICKS + 3
                && impactTicks <= RIYUN_COLLAPSE_TICKS + 15
                && impactTicks % 2 == 0) {
            emitRiyunLightPillars(level, center, impactTicks);
        }
        // The second pulse needs solar of at least 99.5, which only a projectile that snapshotted
        // near-maximum solar can have.
        if (solar >= 99.5F && impactTicks == RIYUN_SECOND_PULSE_TICK) {
            delayedRiyunPulse(level, caster, center, charge);
        }
        if (impactTicks % 10 == 0) {
            emitRiyunMark(level, center, solar, impactTicks);
        }
        if (impactTicks % 20 == 0) {
            burnRiyunMark(level, caster, center, solar, charge);
        }
        // Lifetime in impact ticks is 160 at 99.5+ solar, 120 at 70+, 80 otherwise; the same tiers
        // set the ground sigils' lifetime and the mark's fade.
        int lifetime = solar >= 99.5F ? 160 : solar >= 70.0F ? 120 : 80;
        if (impactTicks >= lifetime) {
            projectile.m_146870_();
        }
    }

    /**
     * Main dari_zhen blast. Damages enemies within RIYUN_RADIUS with distance falloff, sets fire,
     * knockback and close-range daze, runs a terrain-only explosion under the technique
     * block-breaking settings, then plays visuals, melts blocks within 10 and plays two sounds.
     */
    private static void explodeRiyun(ServerLevel level, LivingEntity caster, Vec3 center, float solar, float chargeScale) {
        // Maps solar 50..100 onto 0..1 for knockback: 75 solar gives 0.5; values outside that band
        // are clamped.
        float solarProgress = Mth.m_14036_((solar - 50.0F) / 50.0F, 0.0F, 1.0F);
        // Base damage 200 + 4 × solar, which is 600 at 100 solar, before charge scaling and
        // SpellDamageHelper.
        float baseDamage = 200.0F + solar * 4.0F;
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(baseDamage, chargeScale), ModSpells.get("dari_zhen"));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(RIYUN_RADIUS),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(center);
            double distance = offset.m_82553_();
            // The query box is a cube; this check trims its corners so only targets whose box
            // centre lies within 10 blocks are hit.
            if (distance > RIYUN_RADIUS) {
                continue;
            }
            // Damage multiplier runs linearly from 1.0 at the centre to 0.65 at the edge: at 5
            // blocks it is 0.825.
            float falloff = Mth.m_14179_((float) (distance / RIYUN_RADIUS), 1.0F, 0.65F);
            if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage * falloff)) {
                GameApi.igniteForSeconds(target, solar >= 99.5F ? 9.0F
                        : solar >= 70.0F ? 7.0F : 4.0F);
                Vec3 radial = new Vec3(offset.f_82479_, 0.0D, offset.f_82481_);
                // A target centred exactly above the blast has no horizontal direction, so it is
                // pushed along +X instead of normalizing a zero vector.
                radial = radial.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : radial.m_82541_();
                double knockback = 0.95D + solarProgress * 0.95D;
                // Keeps a quarter of the target's current velocity, then adds a horizontal push of
                // 0.95 to 1.9 and a lift of 0.30 to 0.55, both rising with solarProgress.
                target.m_20256_(target.m_20184_().m_82490_(0.25D)
                        .m_82549_(radial.m_82490_(knockback))
                        .m_82520_(0.0D, 0.30D + solarProgress * 0.25D, 0.0D));
                // Marks the new velocity as an impulse and flags it for client sync so the launch
                // is visible right away.
                target.f_19812_ = true;
                target.f_19864_ = true;
                // Targets within 3.25 blocks are also dazed for 28, 36 or 45 ticks by solar tier.
                if (distance <= 3.25D) {
                    target.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(),
                            solar >= 99.5F ? 45 : solar >= 70.0F ? 36 : 28,
                            0, false, true, true));
                }
            }
        }
        // Power tiers 4.5, 5.75 and 7.25 by solar, plus 1.25 on full charge; only terrain is
        // affected because RIYUN_TERRAIN_ONLY excludes entities.
        float explosionPower = (solar >= 99.5F ? 7.25F
                : solar >= 70.0F ? 5.75F : 4.5F) + (SpellCharge.isFull(chargeScale) ? 1.25F : 0.0F);
        // Block breaking runs inside runWithSource for the techniques category with the caster as
        // source.
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, caster,
                () -> SpellDestruction.explode(level, caster, null, RIYUN_TERRAIN_ONLY, center,
                        explosionPower, true, Level.ExplosionInteraction.BLOCK));
        emitRiyunImpact(level, center, solar, chargeScale);
        emitRiyunGroundFormation(level, center, solar);
        meltSnowAndIce(level, caster, BlockPos.m_274446_(center), 10);
        level.m_5594_(null, BlockPos.m_274446_(center), GameApi.soundValue(SoundEvents.f_11913_),
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 2.3F, 0.72F);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12090_,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.25F, 1.55F);
    }

    /**
     * Second shock at tick 14: a flat 290 base, charge-scaled, with no distance falloff. Knockback
     * and fire are applied whether or not the hurt call succeeds.
     */
    private static void delayedRiyunPulse(ServerLevel level, LivingEntity caster, Vec3 center, float chargeScale) {
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(290.0F, chargeScale), ModSpells.get("dari_zhen"));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(RIYUN_RADIUS),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            // Squared distance from each target's box centre trims the query cube to a sphere
            // without taking a square root.
            if (target.m_20191_().m_82399_().m_82557_(center) > RIYUN_RADIUS * RIYUN_RADIUS) {
                continue;
            }
            // Direction is taken from the target's position with the vertical part zeroed, so the
            // push stays horizontal apart from the fixed lift.
            Vec3 radial = target.m_20182_().m_82546_(center).m_82542_(1.0D, 0.0D, 1.0D);
            radial = radial.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : radial.m_82541_();
            target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage);
            // Keeps 20% of current velocity and adds a 2.30 horizontal push and 0.70 lift,
            // stronger than the main blast's push.
            target.m_20256_(target.m_20184_().m_82490_(0.20D).m_82549_(radial.m_82490_(2.30D)).m_82520_(0.0D, 0.70D, 0.0D));
            target.f_19812_ = true;
            target.f_19864_ = true;
            GameApi.igniteForSeconds(target, 5.0F);
        }
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.35D, center.f_82481_, 3, 0.15D, 0.15D, 0.15D, 0.0D);
        emitSolarCore(level, center.m_82520_(0.0D, 0.35D, 0.0D), 2.8D, 0.18D, 8);
        SpellImpactParticles.shockRing(level, center.m_82520_(0.0D, 0.16D, 0.0D),
                WHITE_GOLD, RIYUN_RADIUS, 96, 0.62D);
        emitSolarSigil(level, riyunGroundCenter(level, center), -12.0D, -0.08D, 20);
        emitSolarBurst(level, center.m_82520_(0.0D, 0.25D, 0.0D), 56, 1.25D);
        emitRiyunDome(level, center, RIYUN_RADIUS, 4, 1.18D);
        emitRiyunLightPillars(level, center, 14);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11738_,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.4F, 1.75F);
    }

    /**
     * Lingering burn zone: a vertical cylinder of radius 4, 5 or 6 by solar tier and 2 blocks
     * above and below the impact. Base damage is 12 + 0.18 × solar (30 at 100 solar), scaled by
     * charge.
     */
    private static void burnRiyunMark(ServerLevel level, LivingEntity caster, Vec3 center, float solar, float chargeScale) {
        double radius = solar >= 99.5F ? 6.0D : solar >= 70.0F ? 5.0D : 4.0D;
        float damage = SpellDamageHelper.damage(caster, SpellCharge.damage(12.0F + solar * 0.18F, chargeScale),
                ModSpells.get("dari_zhen"));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, new AABB(center, center).m_82377_(radius, 2.0D, radius),
                living -> living != caster && NpcProfile.isCombatEnemy(caster, living))) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(center);
            // Only horizontal distance is tested, so the box's height limit plus this circle make
            // the cylinder.
            if (offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_ > radius * radius) {
                continue;
            }
            target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage);
            GameApi.igniteForSeconds(target, 2.0F);
        }
    }

    /**
     * Hand-held sun shared by the cast and charging routines: a core, embers, three orbit rings on
     * the look, right and up axes with different radii and spin rates, and a corona facing along
     * look.
     */
    private static void emitRiyunPalmSun(ServerLevel level, Vec3 center, Vec3 look, Vec3 right,
                                         double radius, double rotation) {
        Vec3 up = right.m_82537_(look);
        // Falls back to world up if right and look are parallel, so normalizing never sees a zero
        // vector.
        up = up.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : up.m_82541_();
        level.m_8767_(WHITE_GOLD, center.f_82479_, center.f_82480_, center.f_82481_,
                7, radius * 0.22D, radius * 0.22D, radius * 0.22D, 0.0D);
        emitSolarCore(level, center, radius * 1.18D, rotation * 0.035D, 5);
        level.m_8767_(ModParticles.SOLAR_EMBER.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                9, radius * 0.48D, radius * 0.48D, radius * 0.48D, 0.035D);
        emitOrbitRing(level, ModParticles.METHOD_QI_YANG.get(), center, look,
                radius * 1.25D, 12, rotation);
        emitOrbitRing(level, GOLD, center, right, radius * 1.42D, 12, -rotation * 0.82D);
        emitOrbitRing(level, WHITE_GOLD, center, up, radius * 1.58D, 12, rotation * 1.24D);
        emitSolarCorona(level, center, look, radius * 1.02D, 10, rotation * 0.74D);
    }

    /**
     * Per-tick look of the flying dari_zhen orb; the trail and ribbons are laid out along its
     * current velocity, or along +Z when it is not moving.
     */
    private static void emitRiyunFlight(ServerLevel level, SpellTriggerProjectileEntity projectile) {
        Vec3 center = projectile.m_20182_();
        Vec3 movement = projectile.m_20184_();
        Vec3 direction = movement.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : movement.m_82541_();
        double sphereRadius = SpellCharge.isFull(projectile.chargeScale()) ? 0.72D : 0.58D;
        emitSolarCore(level, center, sphereRadius * 1.28D, projectile.f_19797_ * 0.045D, 4);
        level.m_8767_(WHITE_GOLD, center.f_82479_, center.f_82480_, center.f_82481_,
                5, 0.10D, 0.10D, 0.10D, 0.0D);
        level.m_8767_(ModParticles.SOLAR_EMBER.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                8, sphereRadius * 0.55D, sphereRadius * 0.55D, sphereRadius * 0.55D, 0.055D);
        emitRiyunFlightRibbons(level, center, direction, sphereRadius, projectile.f_19797_);
        level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_,
                4, 0.38D, 0.38D, 0.38D, 0.12D);
        // Rings, corona and the extra particle are drawn only on even ticks to halve their
        // particle traffic.
        if (projectile.f_19797_ % 2 == 0) {
            emitOrbitRing(level, WHITE_GOLD, center, direction, sphereRadius * 1.24D,
                    14, projectile.f_19797_ * 0.24D);
            emitOrbitRing(level, GOLD, center, direction, sphereRadius * 1.58D,
                    18, -projectile.f_19797_ * 0.19D);
            emitSolarCorona(level, center, direction, sphereRadius * 1.05D, 12,
                    projectile.f_19797_ * 0.31D);
            level.m_8767_(ParticleTypes.f_123796_, center.f_82479_, center.f_82480_, center.f_82481_,
                    1, sphereRadius, sphereRadius, sphereRadius, 0.02D);
        }
    }

    /**
     * Burst visuals at the moment of explosion; scaleBonus 0, 1 or 2 by solar tier raises the
     * particle counts, for example white-gold flashes of 72, 90 or 108.
     */
    private static void emitRiyunImpact(ServerLevel level, Vec3 center, float solar, float chargeScale) {
        int scaleBonus = solar >= 99.5F ? 2 : solar >= 70.0F ? 1 : 0;
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.5D, center.f_82481_,
                4 + scaleBonus, 0.35D, 0.35D, 0.35D, 0.0D);
        emitSolarCore(level, center.m_82520_(0.0D, 0.45D, 0.0D), 3.2D + scaleBonus * 0.45D, 0.22D, 8);
        level.m_8767_(WHITE_GOLD, center.f_82479_, center.f_82480_ + 0.45D, center.f_82481_,
                72 + scaleBonus * 18, 1.15D, 1.15D, 1.15D, 0.18D);
        level.m_8767_(ModParticles.METHOD_QI_YANG.get(), center.f_82479_, center.f_82480_ + 0.35D, center.f_82481_,
                94 + scaleBonus * 24, 2.1D, 1.8D, 2.1D, 0.24D);
        level.m_8767_(ModParticles.SOLAR_EMBER.get(), center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_,
                108 + scaleBonus * 28, 2.8D, 1.5D, 2.8D, 0.28D);
        level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_,
                58 + scaleBonus * 18, 3.2D, 1.25D, 3.2D, 0.22D);
        emitRiyunDome(level, center, 1.8D, 3, solar >= 99.5F ? 1.22D : 1.0D);
        emitSolarBurst(level, center.m_82520_(0.0D, 0.35D, 0.0D), 72 + scaleBonus * 18, 0.85D + scaleBonus * 0.16D);
        emitRiyunDebris(level, center, 46 + scaleBonus * 14);
        SpellImpactParticles.shockRing(level, center.m_82520_(0.0D, 0.16D, 0.0D),
                ModParticles.METHOD_QI_YANG.get(), RIYUN_RADIUS, SpellCharge.isFull(chargeScale) ? 120 : 96, 0.58D);
        SpellImpactParticles.shockRing(level, center.m_82520_(0.0D, 0.08D, 0.0D), GOLD, 8.2D, 72, 0.42D);
        for (int ray = 0; ray < 18; ray++) {
            double angle = ray * Math.PI * 2.0D / 18.0D;
            // The modulo binds before the multiply, so the 18 rays cycle through distances 1.6,
            // 2.85, 4.1 and 5.35.
            double distance = 1.6D + ray % 4 * 1.25D;
            Vec3 source = center.m_82520_(Math.cos(angle) * distance, 0.18D, Math.sin(angle) * distance);
            directed(level, ray % 3 == 0 ? WHITE_GOLD : ModParticles.METHOD_QI_YANG.get(),
                    source, new Vec3(0.0D, 0.54D + (ray % 5) * 0.10D, 0.0D));
        }
    }

    /**
     * Collapse particles spread evenly over a sphere with the golden-angle spiral. The shell
     * shrinks from 2.15 by 0.30 per age, down to 1.25 at age 3, and particles fly inward faster as
     * age grows, 0.16 + 0.035 × age.
     */
    private static void emitRiyunInwardCollapse(ServerLevel level, Vec3 center, int age, int phase) {
        int points = 14;
        double shellRadius = 2.15D - age * 0.30D;
        // Golden angle in radians, about 2.39996; each step turns the spiral by this much so
        // points do not line up in columns.
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int pointIndex = 0; pointIndex < points; pointIndex++) {
            double y = 1.0D - ((pointIndex + 0.5D) * 2.0D / points);
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double angle = goldenAngle * pointIndex + phase * 0.16D;
            Vec3 direction = new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal);
            Vec3 source = center.m_82549_(direction.m_82490_(shellRadius));
            directed(level, pointIndex % 4 == 0 ? ModParticles.METHOD_QI_YANG.get()
                            : ModParticles.SOLAR_EMBER.get(), source,
                    direction.m_82490_(-(0.16D + age * 0.035D)));
        }
    }

    /**
     * Quadratic ease-out for the expanding dome: progress 0.5 gives 0.75 and a 7.5-block radius;
     * the radius never drops below 1.8.
     */
    private static void emitRiyunDomeWave(ServerLevel level, Vec3 center, float solar, double progress) {
        double clamped = Mth.m_14008_(progress, 0.0D, 1.0D);
        double eased = 1.0D - (1.0D - clamped) * (1.0D - clamped);
        emitRiyunDome(level, center, Math.max(1.8D, RIYUN_RADIUS * eased), 3,
                solar >= 99.5F ? 1.22D : solar >= 70.0F ? 1.10D : 1.0D);
    }

    /**
     * Four ground sigils stacked a hair apart in height so they do not overlap; the first two last
     * as long as the impact itself, the other two for 18 and 26 ticks.
     */
    private static void emitRiyunGroundFormation(ServerLevel level, Vec3 impact, float solar) {
        Vec3 ground = riyunGroundCenter(level, impact);
        int lifetime = solar >= 99.5F ? 160 : solar >= 70.0F ? 120 : 80;
        emitSolarSigil(level, ground, 9.8D, 0.012D, lifetime);
        emitSolarSigil(level, ground.m_82520_(0.0D, 0.012D, 0.0D), 6.4D, -0.021D, lifetime);
        emitSolarSigil(level, ground.m_82520_(0.0D, 0.024D, 0.0D), -10.5D, 0.055D, 18);
        emitSolarSigil(level, ground.m_82520_(0.0D, 0.036D, 0.0D), -13.0D, -0.036D, 26);
    }

    /**
     * Twelve upward beams 30 degrees apart, turned by 0.17 radians per phase, at distances cycling
     * 1.2, 2.85, 4.5 and 6.15.
     */
    private static void emitRiyunLightPillars(ServerLevel level, Vec3 impact, int phase) {
        Vec3 ground = riyunGroundCenter(level, impact);
        for (int ray = 0; ray < 12; ray++) {
            double angle = ray * Math.PI / 6.0D + phase * 0.17D;
            double distance = 1.2D + ray % 4 * 1.65D;
            Vec3 source = ground.m_82520_(Math.cos(angle) * distance, 0.08D, Math.sin(angle) * distance);
            directed(level, ray % 3 == 0 ? ModParticles.SOLAR_EMBER.get() : ParticleTypes.f_123810_,
                    source, new Vec3(0.0D, 0.42D + (ray % 5) * 0.11D, 0.0D));
        }
    }

    /**
     * Block-crumb particles use the block under the ground point, and are skipped when that block
     * is air; the second cloud is always drawn.
     */
    private static void emitRiyunDebris(ServerLevel level, Vec3 impact, int count) {
        Vec3 ground = riyunGroundCenter(level, impact);
        BlockPos groundPos = BlockPos.m_274446_(ground).m_7495_();
        BlockState state = level.m_8055_(groundPos);
        if (!state.m_60795_()) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    impact.f_82479_, ground.f_82480_ + 0.28D, impact.f_82481_,
                    count, 3.6D, 0.65D, 3.6D, 0.42D);
        }
        level.m_8767_(ParticleTypes.f_123755_, impact.f_82479_, ground.f_82480_ + 0.65D, impact.f_82481_,
                18, 2.6D, 0.45D, 2.6D, 0.075D);
    }

    /**
     * A random ember cloud plus 18 aimed rays at heights cycling from −0.08 to 0.64; each
     * direction is normalized again, and speeds vary by ray index.
     */
    private static void emitSolarBurst(ServerLevel level, Vec3 center, int count, double speed) {
        level.m_8767_(ModParticles.SOLAR_EMBER.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                count, 0.72D, 0.54D, 0.72D, speed * 0.34D);
        for (int ray = 0; ray < 18; ray++) {
            double y = -0.08D + (ray % 5) * 0.18D;
            double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double angle = ray * Math.PI * 2.0D / 18.0D;
            Vec3 direction = new Vec3(Math.cos(angle) * horizontal, y, Math.sin(angle) * horizontal).m_82541_();
            directed(level, ray % 3 == 0 ? ParticleTypes.f_175830_ : ModParticles.SOLAR_EMBER.get(),
                    center.m_82549_(direction.m_82490_(0.35D)), direction.m_82490_(speed * (0.62D + (ray % 4) * 0.09D)));
        }
    }

    /**
     * Rays radiating in the plane perpendicular to normal. The helper axis switches to +X when
     * normal is near vertical so the cross products do not degenerate. Every even ray also gets a
     * still tip particle at 1.62 × radius.
     */
    private static void emitSolarCorona(ServerLevel level, Vec3 center, Vec3 normal, double radius,
                                        int rays, double rotation) {
        Vec3 axis = normal.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : normal.m_82541_();
        Vec3 helper = Math.abs(axis.f_82480_) < 0.85D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 first = axis.m_82537_(helper).m_82541_();
        Vec3 second = axis.m_82537_(first).m_82541_();
        for (int ray = 0; ray < rays; ray++) {
            double angle = Math.PI * 2.0D * ray / rays + rotation;
            Vec3 radial = first.m_82490_(Math.cos(angle)).m_82549_(second.m_82490_(Math.sin(angle)));
            Vec3 source = center.m_82549_(radial.m_82490_(radius));
            directed(level, ray % 3 == 0 ? WHITE_GOLD : ModParticles.SOLAR_EMBER.get(),
                    source, radial.m_82490_(0.035D + (ray % 4) * 0.008D));
            if (ray % 2 == 0) {
                Vec3 tip = center.m_82549_(radial.m_82490_(radius * 1.62D));
                level.m_8767_(WHITE_GOLD, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Trail behind the orb: an ember puff every tick, and on even phases two spiral strands half a
     * turn apart, five points each, stepping back from 0.48 to 1.68 blocks behind the centre.
     */
    private static void emitRiyunFlightRibbons(ServerLevel level, Vec3 center, Vec3 direction,
                                               double sphereRadius, int phase) {
        Vec3 helper = Math.abs(direction.f_82480_) < 0.85D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 side = direction.m_82537_(helper).m_82541_();
        Vec3 up = direction.m_82537_(side).m_82541_();
        Vec3 trailCenter = center.m_82546_(direction.m_82490_(0.48D));
        level.m_8767_(ModParticles.SOLAR_EMBER.get(), trailCenter.f_82479_, trailCenter.f_82480_, trailCenter.f_82481_,
                7, 0.22D, 0.22D, 0.22D, 0.05D);
        if (phase % 2 != 0) {
            return;
        }
        for (int strand = 0; strand < 2; strand++) {
            for (int pointIndex = 1; pointIndex <= 5; pointIndex++) {
                double angle = phase * 0.34D + strand * Math.PI + pointIndex * 0.78D;
                double ribbonRadius = sphereRadius * (0.48D + pointIndex * 0.045D);
                Vec3 point = center.m_82546_(direction.m_82490_(0.18D + pointIndex * 0.30D))
                        .m_82549_(side.m_82490_(Math.cos(angle) * ribbonRadius))
                        .m_82549_(up.m_82490_(Math.sin(angle) * ribbonRadius));
                directed(level, (pointIndex + strand) % 3 == 0 ? WHITE_GOLD : ModParticles.SOLAR_EMBER.get(),
                        point, direction.m_82490_(-0.045D));
            }
        }
    }

    /**
     * Particle count 0 makes the three offset slots arrive as the particle's velocity fields,
     * which carry size, spin and lifetime for the sigil particle.
     */
    private static void emitSolarSigil(ServerLevel level, Vec3 center, double size, double spin, int lifetime) {
        level.m_8767_(ModParticles.SOLAR_SIGIL.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                0, size, spin, lifetime, 1.0D);
    }

    /**
     * Same convention as the sigil: size, spin and lifetime ride in the velocity fields because
     * the count is 0.
     */
    private static void emitSolarCore(ServerLevel level, Vec3 center, double size, double spin, int lifetime) {
        level.m_8767_(ModParticles.SOLAR_CORE.get(), center.f_82479_, center.f_82480_, center.f_82481_,
                0, size, spin, lifetime, 1.0D);
    }

    /**
     * Hemisphere of rings from the ground ring (layer 0) to the top (elevation 90 degrees), height
     * flattened to 0.58 × heightScale. With 3 layers the cosines 1, 0.866, 0.5 and about 0 give
     * 42, 37, 21 and 11 points.
     */
    private static void emitRiyunDome(ServerLevel level, Vec3 center, double radius, int layers, double heightScale) {
        for (int layerIndex = 0; layerIndex <= layers; layerIndex++) {
            double elevation = Math.PI / 2.0D * layerIndex / layers;
            double ringRadius = Math.cos(elevation) * radius;
            double y = Math.sin(elevation) * radius * 0.58D * heightScale;
            int points = Math.max(10, (int) Math.ceil(42.0D * Math.max(0.24D, Math.cos(elevation))));
            for (int pointIndex = 0; pointIndex < points; pointIndex++) {
                double angle = Math.PI * 2.0D * pointIndex / points + layerIndex * 0.19D;
                Vec3 point = center.m_82520_(Math.cos(angle) * ringRadius, y, Math.sin(angle) * ringRadius);
                level.m_8767_((pointIndex + layerIndex) % 3 == 0 ? WHITE_GOLD
                                : (pointIndex + layerIndex) % 3 == 1 ? ModParticles.METHOD_QI_YANG.get() : ModParticles.SOLAR_EMBER.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Ground mark of an outer ring and eight three-point spokes. The ring thins as the impact
     * ages: fade = 1 − age/lifetime limited to 0.12..1, so age 40 of 80 gives 14 ring points
     * instead of 28.
     */
    private static void emitRiyunMark(ServerLevel level, Vec3 impact, float solar, int age) {
        Vec3 center = riyunGroundCenter(level, impact);
        double radius = solar >= 99.5F ? 5.5D : solar >= 70.0F ? 4.8D : 4.0D;
        int lifetime = solar >= 99.5F ? 160 : solar >= 70.0F ? 120 : 80;
        double fade = Mth.m_14008_(1.0D - age / (double) lifetime, 0.12D, 1.0D);
        int ringPoints = Math.max(12, (int) Math.round(28.0D * fade));
        for (int pointIndex = 0; pointIndex < ringPoints; pointIndex++) {
            double angle = Math.PI * 2.0D * pointIndex / ringPoints;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            level.m_8767_(pointIndex % 3 == 0 ? WHITE_GOLD : GOLD, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        for (int ray = 0; ray < 8; ray++) {
            double angle = Math.PI * ray / 4.0D;
            for (int pointIndex = 1; pointIndex <= 3; pointIndex++) {
                double distance = radius * pointIndex / 3.0D;
                Vec3 point = center.m_82520_(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
                level.m_8767_(ray % 2 == 0 ? ModParticles.METHOD_QI_YANG.get() : GOLD,
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            // Called only on ages divisible by 10, so embers rise on every other redraw.
            if (age % 20 == 0) {
                Vec3 ember = center.m_82520_(Math.cos(angle) * radius * 0.72D, 0.08D, Math.sin(angle) * radius * 0.72D);
                directed(level, ModParticles.SOLAR_EMBER.get(), ember,
                        new Vec3(Math.cos(angle) * 0.025D, 0.11D, Math.sin(angle) * 0.025D));
            }
        }
    }

    /**
     * Finds the surface under an impact. The search starts with the impact's own block and checks
     * 12 more blocks down for one that is not air, then returns a point 1.035 above that block's
     * base. With no hit it returns the impact lifted by 0.035.
     */
    private static Vec3 riyunGroundCenter(ServerLevel level, Vec3 impact) {
        BlockPos cursor = BlockPos.m_274446_(impact).m_7494_();
        for (int depth = 0; depth <= 12; depth++) {
            BlockPos below = cursor.m_7495_();
            if (!level.m_8055_(below).m_60795_()) {
                return new Vec3(impact.f_82479_, below.m_123342_() + 1.035D, impact.f_82481_);
            }
            cursor = below;
        }
        return impact.m_82520_(0.0D, 0.035D, 0.0D);
    }

    /**
     * Circle of single particles around center in the plane perpendicular to normal; a zero normal
     * falls back to +Y here, whereas the corona falls back to +Z.
     */
    private static void emitOrbitRing(ServerLevel level, ParticleOptions particle, Vec3 center,
                                      Vec3 normal, double radius, int points, double rotation) {
        Vec3 axis = normal.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 1.0D, 0.0D) : normal.m_82541_();
        Vec3 helper = Math.abs(axis.f_82480_) < 0.85D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 first = axis.m_82537_(helper).m_82541_();
        Vec3 second = axis.m_82537_(first).m_82541_();
        for (int pointIndex = 0; pointIndex < points; pointIndex++) {
            double angle = Math.PI * 2.0D * pointIndex / points + rotation;
            Vec3 point = center.m_82549_(first.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(second.m_82490_(Math.sin(angle) * radius));
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Count 0 turns the offset arguments into this particle's velocity and the last argument into
     * its speed factor, so each call sends exactly one moving particle.
     */
    private static void directed(ServerLevel level, ParticleOptions particle, Vec3 position, Vec3 velocity) {
        level.m_8767_(particle, position.f_82479_, position.f_82480_, position.f_82481_,
                0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
    }

    /**
     * Damages and pushes enemies around a landing player; the query box is the player's own box
     * grown by radius on every side. Knockback of 0.65 pushes away from the landing point and
     * follows only a successful hurt.
     */
    public static void landingShockwave(ServerPlayer player, double radius, float baseDamage, float chargeScale) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_();
        float charge = SpellCharge.clamp(chargeScale);
        float damage = SpellDamageHelper.damage(player, SpellCharge.damage(baseDamage, charge), ModSpells.get("lieyang_bu"));
        for (LivingEntity target : level.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                living -> living != player && NpcProfile.isCombatEnemy(player, living))) {
            if (target.m_6469_(player.m_269291_().m_269104_(player, player), damage)) {
                Vec3 away = target.m_20182_().m_82546_(center);
                target.m_147240_(0.65D, -away.f_82479_, -away.f_82481_);
            }
        }
        emitRing(level, center.m_82520_(0.0D, 0.1D, 0.0D), radius, 46, ModParticles.METHOD_QI_FIRE.get());
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.12D, center.f_82481_,
                24, radius * 0.35D, 0.16D, radius * 0.35D, 0.1D);
    }

    /**
     * Flat circle at the centre's height; count 1 with zero spread places each particle exactly on
     * the ring.
     */
    public static void emitRing(ServerLevel level, Vec3 center, double radius, int points, ParticleOptions particle) {
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points;
            Vec3 point = center.m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0.0D);
        }
    }

    /**
     * Vertical circle facing along normal, built on a world-up basis; a normal pointing straight
     * up or down falls back to +X for the right axis.
     */
    public static void emitHalo(ServerLevel level, Vec3 center, Vec3 normal, double radius, int points, double rotation) {
        Vec3 forward = normal.m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D) : normal.m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        right = right.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : right.m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0D * i / points + rotation;
            Vec3 point = center.m_82549_(right.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(up.m_82490_(Math.sin(angle) * radius));
            level.m_8767_(i % 3 == 0 ? WHITE_GOLD : ModParticles.METHOD_QI_YANG.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0.0D);
        }
    }

    /**
     * 28 points on a golden-angle spiral from the top pole (y = 1) to the bottom (y = −1)
     * inclusive, alternating the two particle types; rotation spins the whole pattern.
     */
    private static void emitSphere(ServerLevel level, Vec3 center, double radius,
                                   ParticleOptions first,
                                   ParticleOptions second,
                                   double rotation) {
        int points = 28;
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int i = 0; i < points; i++) {
            double y = 1.0D - (i / (double) (points - 1)) * 2.0D;
            double ringRadius = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double angle = goldenAngle * i + rotation;
            Vec3 point = center.m_82520_(Math.cos(angle) * ringRadius * radius, y * radius, Math.sin(angle) * ringRadius * radius);
            level.m_8767_(i % 2 == 0 ? first : second, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0, 0, 0, 0.0D);
        }
    }

    /**
     * Does nothing unless technique block breaking is enabled for the caster. It scans a cube from
     * one block below to two above the centre, trimmed to a sphere of the given radius; the first
     * pair of block types is broken and the second pair replaced through TerrainTransforms.
     */
    private static void meltSnowAndIce(ServerLevel level, LivingEntity caster, BlockPos center, int radius) {
        if (!BlockBreakingSettings.enabled(caster, BlockBreakingSettings.Category.TECHNIQUES)) {
            return;
        }
        for (BlockPos cursor : BlockPos.m_121940_(center.m_7918_(-radius, -1, -radius), center.m_7918_(radius, 2, radius))) {
            if (cursor.m_123331_(center) > (double) radius * radius) {
                continue;
            }
            if (level.m_8055_(cursor).m_60713_(Blocks.f_50125_) || level.m_8055_(cursor).m_60713_(Blocks.f_50127_)) {
                // The iteration reuses one mutable position, so the lambda gets an immutable copy.
                BlockPos pos = cursor.m_7949_();
                BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, caster,
                        () -> SpellDestruction.breakBlock(level, pos, false, caster));
            } else if (level.m_8055_(cursor).m_60713_(Blocks.f_50126_) || level.m_8055_(cursor).m_60713_(Blocks.f_50449_)) {
                TerrainTransforms.replace(level, cursor, Blocks.f_49990_.m_49966_(), caster,
                        BlockBreakingSettings.Category.TECHNIQUES);
            }
        }
    }

    /**
     * Action-bar message built from a fixed key prefix plus the given suffix, with no arguments.
     */
    private static void message(ServerPlayer player, String suffix) {
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod." + suffix), true);
    }
}
