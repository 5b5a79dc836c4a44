/*
 * Drives a solar-power body method for server players. Each call to tick either tears its state
 * down when the method is inactive, or moves a 0–100 solar value toward a target set by sky
 * exposure, time of day and weather. It then turns that value and two raised states, a noon "peak"
 * window and a timed "extreme" state, into attribute modifiers, a status effect, healing,
 * particles and area effects. adjustIncomingDamage and onMeleeDamageApplied use the same values to
 * scale damage both ways and add melee follow-ups. Timed states live in the player's persistent
 * tag as deadlines or flags and are cleared once they expire or the method is off.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.joml.Vector3f;

public final class DariBatiJue {
    /**
     * Persistent-tag keys with package visibility. Each *_UNTIL entry is compared against the
     * level time the code calls now, and counts as active only while it is greater. The CHARGE
     * entries hold a float passed on to technique damage. LEAP_ACTIVE and LEAP_AIRBORNE are flags
     * tracking a leap until landing.
     */
    static final String YANGYAN_UNTIL = "immortal_cultivation_mod:yangyan_until";
    static final String YANGYAN_CHARGE = "immortal_cultivation_mod:yangyan_charge";
    static final String EXTREME_UNTIL = "immortal_cultivation_mod:jiyang_until";
    static final String LEAP_ACTIVE = "immortal_cultivation_mod:lieyang_leap";
    static final String LEAP_AIRBORNE = "immortal_cultivation_mod:lieyang_airborne";
    static final String LEAP_CHARGE = "immortal_cultivation_mod:lieyang_charge";
    static final String RILUN_HOLD_UNTIL = "immortal_cultivation_mod:rilun_hold_until";
    static final String RILUN_CHARGE = "immortal_cultivation_mod:rilun_charge";

    /**
     * One fixed id per attribute. updateModifier looks each id up and replaces that modifier, so
     * repeated ticks adjust one modifier instead of stacking new ones.
     */
    private static final ResourceLocation MAX_HEALTH_MODIFIER = id("dari_bati_max_health");
    private static final ResourceLocation MOVEMENT_MODIFIER = id("dari_bati_movement_speed");
    private static final ResourceLocation KNOCKBACK_MODIFIER = id("dari_bati_knockback_resistance");
    private static final ResourceLocation REACH_MODIFIER = id("dari_bati_reach");
    /**
     * Gold dust is used for the low-power aura and the ground rings; the paler, larger white dust
     * is used for hand sparks and eye glints.
     */
    private static final DustParticleOptions SOLAR_GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.64F, 0.04F), 1.15F);
    private static final DustParticleOptions SOLAR_WHITE =
            new DustParticleOptions(new Vector3f(1.0F, 0.95F, 0.62F), 1.3F);

    private DariBatiJue() {}

    /**
     * The order is fixed: refresh solar, expire extreme, then read solar, peak and extreme once,
     * so attributes, healing and effects in the same call all see the post-reset values.
     */
    public static void tick(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        final boolean active = CultivationMethods.isDariBatiJue(data.activeCultivationMethod());
        if (!active) {
            // Extreme is finished before clearing, so switching methods mid-extreme still applies
            // the solar reset, qi halving and XUYANG penalty.
            if (isExtreme(player)) {
                finishExtreme(player);
            }
            clearRuntimeState(player);
            // While inactive, solar decays by 1 every 20 ticks and is floored at 0. For example,
            // 35 power takes 35 such steps to empty.
            if (player.f_19797_ % 20 == 0 && CultivationMethods.solarPower(data) > 0) {
                ModAttachments.setData(player, CultivationMethods.withSolarPower(data,
                        Math.max(0F, CultivationMethods.solarPower(data) - 1F)));
            }
            return;
        }
        // Solar is updated every 5 ticks, and data is re-read afterwards because updateSolarPower
        // stores a new record rather than changing the one held here.
        if (player.f_19797_ % 5 == 0) {
            updateSolarPower(player, data);
            data = ModAttachments.getData(player);
        }

        final long now = player.m_284548_().m_46467_();
        // The > 0 guard skips players whose entry was cleared (read as zero), so finishExtreme
        // fires once when a real deadline passes, not every tick.
        if (player.getPersistentData().m_128454_(EXTREME_UNTIL) > 0L
                && player.getPersistentData().m_128454_(EXTREME_UNTIL) <= now) {
            finishExtreme(player);
            data = ModAttachments.getData(player);
        }
        final float solar = CultivationMethods.solarPower(data);
        final boolean peak = isDariLinshen(player, data);
        final boolean extreme = isExtreme(player);
        applyAttributes(player, solar, peak, extreme);
        updateBodyMarker(player, solar, peak, extreme);

        // Full solar power extinguishes any fire on the player.
        if (solar >= 100F) {
            player.m_20095_();
            player.m_7311_(0);
        }

        if (player.f_19797_ % 20 == 0 && solar >= 35F
                && player.m_21223_() < player.m_21233_()) {
            // Heal fraction grows with solar; peak replaces it and extreme replaces both. Example:
            // 20 max health at solar 50 gives 20 × (0.002 + 0.0015) = 0.07, which the floor below
            // raises to 1 per second.
            float heal = player.m_21233_() * (0.002F + solar / 100F * 0.003F);
            if (peak) {
                heal = player.m_21233_() * 0.0075F;
            }
            if (extreme) {
                heal = player.m_21233_() * 0.01F;
            }
            player.m_5634_(Math.max(1F, heal));
        }
        tickTechniqueStates(player, solar, peak, extreme);
        emitAura(player, solar, peak, extreme);

        // Snow melting and monster deterring run once per 20 ticks at 70+ solar.
        if (solar >= 70F && player.f_19797_ % 20 == 0) {
            meltNearbySnow(player);
            deterWeakMonsters(player);
        }
        if ((peak || extreme) && player.f_19797_ % 3 == 0) {
            // Projectile burning needs peak or extreme and runs every 3 ticks; extreme widens the
            // box from 2.8 to 4 blocks.
            burnWeakProjectiles(player, extreme ? 4D : 2.8D);
        }
    }

    /**
     * Steps stored solar toward the natural target, capped at the method's cap or at 50 under
     * XUYANG. With proficiency 1000 or more, gain is faster and loss slower. Example: current 50,
     * target 80, proficiency 0 gives 50.0875 after one call.
     */
    private static void updateSolarPower(ServerPlayer player, ModAttachments.CultivationData data) {
        final float current = CultivationMethods.solarPower(data);
        final int proficiency = data.methodProficiency("dari_bati_jue");
        int maximum = CultivationMethods.solarPowerCap(data);
        if (player.m_21023_(ModEffects.XUYANG.get())) {
            maximum = Math.min(maximum, 50);
        }
        float target = naturalSolarTarget(player, proficiency);
        target = Math.min(maximum, target);
        final float gainPerTick = proficiency >= 1000 ? 0.11F : 0.0875F;
        final float lossPerTick = proficiency >= 1000 ? 0.045F : 0.075F;
        // One step per call, never overshooting the target in either direction.
        float next = current < target
                ? Math.min(target, current + gainPerTick)
                : Math.max(target, current - lossPerTick);
        // This only triggers when current already exceeds the cap. Since target is capped too, the
        // step above has already removed lossPerTick once, so the drop is twice that. Example: 60
        // with cap 50 and loss 0.075 becomes 59.85.
        if (next > maximum) {
            // Above a lowered cap, decay gradually instead of dropping at once.
            next = Math.max(maximum, next - lossPerTick);
        }
        // Changes under 0.005, including sitting exactly at the target, skip the write so
        // unchanged data is not stored again.
        if (Math.abs(next - current) >= 0.005F) {
            ModAttachments.setData(player, CultivationMethods.withSolarPower(data, next));
        }
    }

    /**
     * Returns 0 when either level test fails: the dimension-type flag or the test on the block
     * just above the player. Otherwise it follows a sine over the 24000-tick day.
     */
    private static float naturalSolarTarget(ServerPlayer player, int proficiency) {
        final ServerLevel level = player.m_284548_();
        if (!level.m_6042_().f_223549_()
                || !level.m_45527_(player.m_20183_().m_7494_())) {
            return 0F;
        }
        // Proficiency 1000+ adds 300 ticks to the day time before the sine, shifting where the
        // curve is read. floorMod keeps the result in 0..23999.
        final long day = Math.floorMod(
                level.m_46468_() + (proficiency >= 1000 ? 300L : 0L),
                24_000L);
        // The sine is positive for day times 0–12000 and peaks at 6000. Base then spans 10–100 by
        // day and 0–10 by night. Example: day 6000 gives 100, day 3000 gives about 73.6, day 18000
        // gives 0.
        final double sun = Math.sin(Math.PI * day / 12_000D);
        final float base = sun > 0D
                ? 10F + 90F * (float) sun
                : 10F * (1F + (float) sun);
        // The first weather flag is checked first and cuts harder (0.3, or 0.55 with high
        // proficiency) than the second (0.6 or 0.8). Example: base 100 under the first flag at
        // proficiency 0 gives 30.
        final float weather = level.m_46470_()
                ? (proficiency >= 1000 ? 0.55F : 0.3F)
                : level.m_46471_()
                ? (proficiency >= 1000 ? 0.8F : 0.6F)
                : 1F;
        return Mth.m_14036_(base * weather, 0F, 100F);
    }

    /**
     * Peak requires: active method, proficiency at least 500, solar at least 98, both sky tests
     * passing, raw day time within 5400–6600 inclusive, and the first weather flag false. Unlike
     * the target calculation, no 300-tick offset is applied here.
     */
    public static boolean isDariLinshen(ServerPlayer player,
                                        ModAttachments.CultivationData data) {
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())
                || data.methodProficiency("dari_bati_jue") < 500
                || CultivationMethods.solarPower(data) < 98F
                || !player.m_284548_().m_6042_().f_223549_()
                || !player.m_284548_().m_45527_(player.m_20183_().m_7494_())) {
            return false;
        }
        final long day = Math.floorMod(player.m_284548_().m_46468_(), 24_000L);
        final int noonWindow = 600;
        return day >= 6_000L - noonWindow && day <= 6_000L + noonWindow
                && !player.m_284548_().m_46470_();
    }

    public static boolean isExtreme(LivingEntity entity) {
        return entity.getPersistentData().m_128454_(EXTREME_UNTIL)
                > entity.m_9236_().m_46467_();
    }

    public static boolean isHoldingSun(LivingEntity entity) {
        return entity.getPersistentData().m_128454_(RILUN_HOLD_UNTIL)
                > entity.m_9236_().m_46467_();
    }

    /**
     * Non-positive amounts and inactive methods are ignored. The result is capped like
     * updateSolarPower. Because of min, a stored value already above the cap drops straight to the
     * cap even for a small positive amount.
     */
    public static void addSolarPower(ServerPlayer player, float amount) {
        if (amount <= 0) {
            return;
        }
        final ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) {
            return;
        }
        final int maximum = player.m_21023_(ModEffects.XUYANG.get())
                ? Math.min(50, CultivationMethods.solarPowerCap(data))
                : CultivationMethods.solarPowerCap(data);
        ModAttachments.setData(player, CultivationMethods.withSolarPower(data,
                Math.min(maximum, CultivationMethods.solarPower(data) + amount)));
    }

    public static boolean hasYangyan(LivingEntity entity) {
        return entity.getPersistentData().m_128454_(YANGYAN_UNTIL)
                > entity.m_9236_().m_46467_();
    }

    /**
     * Two independent stages. First, a player attacker's outgoing damage of the melee type is
     * scaled up by the method and down by XUYANG. Second, if the target is a player using the
     * method, fire resistance, defense and the extreme halving are applied in that order.
     */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source,
                                             float amount) {
        if (amount <= 0F) {
            return amount;
        }

        final LivingEntity attacker = source.m_7639_() instanceof LivingEntity living
                ? living : null;
        if (attacker instanceof ServerPlayer player
                && source.m_276093_(DamageTypes.f_268464_)) {
            final ModAttachments.CultivationData attackerData = ModAttachments.getData(player);
            if (CultivationMethods.isDariBatiJue(attackerData.activeCultivationMethod())) {
                amount *= physicalDamageMultiplier(player, attackerData);
            }
            // The 0.7 XUYANG penalty applies whether or not the attacker still uses the method.
            if (player.m_21023_(ModEffects.XUYANG.get())) {
                amount *= 0.7F;
            }
        }

        if (!(target instanceof ServerPlayer player)) {
            return amount;
        }
        final ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) {
            return amount;
        }
        final float solar = CultivationMethods.solarPower(data);
        final boolean peak = isDariLinshen(player, data);
        final boolean extreme = isExtreme(player);

        // Full fire resistance also clears the target's fire state and cancels the damage
        // entirely. Example: solar 50 gives resistance 0.464, so 10 fire damage becomes 5.36
        // before defense.
        if (source.m_269533_(DamageTypeTags.f_268745_)) {
            final float fire = fireResistance(solar, peak || extreme);
            if (fire >= 1F) {
                player.m_20095_();
                return 0F;
            }
            amount *= 1F - fire;
        }

        // Damage in either of the two tags skips defense. For other damage, extreme halves again
        // unless the type is one of the two listed. Example: solar 50 defense is 0.264, so 10
        // damage becomes 7.36, or 3.68 in extreme.
        if (!source.m_269533_(DamageTypeTags.f_268630_)
                && !source.m_269533_(DamageTypeTags.f_268738_)) {
            amount *= 1F - defenseBonus(solar, peak || extreme);
            if (extreme && !source.m_276093_(DamageTypes.f_268464_)
                    && !source.m_276093_(DamageTypes.f_268566_)) {
                amount *= 0.5F;
            }
        }
        return amount;
    }

    /**
     * Extreme gives ×4 and peak ×3. Otherwise 1 + bonus, where bonus runs 0–0.1 up to solar 10,
     * then through 0.35 at 35 and 0.70 at 70, to 1.5 at 100. Example: solar 85 gives ×2.1.
     */
    private static float physicalDamageMultiplier(ServerPlayer player,
                                                  ModAttachments.CultivationData data) {
        if (isExtreme(player)) {
            return 4F;
        }
        if (isDariLinshen(player, data)) {
            return 3F;
        }
        final float solar = CultivationMethods.solarPower(data);
        float bonus;
        if (solar <= 10F) {
            bonus = solar * 0.01F;
        } else if (solar <= 35F) {
            bonus = lerp(solar, 10F, 35F, 0.10F, 0.35F);
        } else if (solar <= 70F) {
            bonus = lerp(solar, 35F, 70F, 0.35F, 0.70F);
        } else {
            bonus = lerp(solar, 70F, 100F, 0.70F, 1.50F);
        }
        return 1F + bonus;
    }

    /**
     * The peak argument is passed as peak || extreme, so either gives 0.80. Otherwise the
     * reduction climbs from 0 to 0.60 at solar 100. Example: solar 20 gives 0.05 + 0.15 × 0.4 =
     * 0.11.
     */
    private static float defenseBonus(float solar, boolean peak) {
        if (peak) {
            return 0.80F;
        }
        if (solar <= 10F) {
            return solar * 0.005F;
        }
        if (solar <= 35F) {
            return lerp(solar, 10F, 35F, 0.05F, 0.20F);
        }
        if (solar <= 70F) {
            return lerp(solar, 35F, 70F, 0.20F, 0.35F);
        }
        return lerp(solar, 70F, 100F, 0.35F, 0.60F);
    }

    /**
     * Below 10 there is no resistance. It rises to 0.25 at 35 and 0.75 at 70, then holds at 0.75
     * because lerp clamps, and only reaches full immunity at exactly 100 or in peak/extreme.
     * Example: 99 gives 0.75.
     */
    private static float fireResistance(float solar, boolean peak) {
        if (peak || solar >= 100F) {
            return 1F;
        }
        if (solar < 10F) {
            return 0F;
        }
        if (solar <= 35F) {
            return lerp(solar, 10F, 35F, 0F, 0.25F);
        }
        return lerp(solar, 35F, 70F, 0.25F, 0.75F);
    }

    /**
     * Runs after a positive melee-type hit by a method user. It adds a particle ring and knockback
     * from 35 solar, a bonus fire hit while yangyan is active, and an area blast on heavy attacks
     * during peak or extreme.
     */
    public static void onMeleeDamageApplied(ServerPlayer player, LivingEntity target,
                                            DamageSource source, float damage) {
        if (damage <= 0F || !source.m_276093_(DamageTypes.f_268464_)) {
            return;
        }
        final ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isDariBatiJue(data.activeCultivationMethod())) {
            return;
        }
        final float solar = CultivationMethods.solarPower(data);
        final ServerLevel level = player.m_284548_();
        final Vec3 center = target.m_20191_().m_82399_();

        if (solar >= 35F) {
            SolarTechniques.emitRing(level, center, 0.8D + solar / 100D, 22,
                    ModParticles.METHOD_QI_YANG.get());
        }
        if (solar >= 35F) {
            final Vec3 recoil = target.m_20182_().m_82546_(player.m_20182_());
            // Knockback strength scales 0.05–0.40 across solar 35–70 and 0.40–1.00 across 70–100;
            // extreme fixes it at 1.30. Example: solar 52.5 gives 0.225.
            double scaled = solar <= 70F
                    ? Mth.m_14139_((solar - 35F) / 35F, 0.05D, 0.40D)
                    : Mth.m_14139_((solar - 70F) / 30F, 0.40D, 1.00D);
            if (isExtreme(player)) {
                scaled = 1.30D;
            }
            target.m_147240_(scaled, -recoil.f_82479_, -recoil.f_82481_);
        }
        if (hasYangyan(player)) {
            // The base is the larger of 12 and a share of the hit, then passed through SpellCharge
            // with the stored charge. Example: 20 damage at solar 50 gives 20 × 0.4 = 8, raised to
            // 12. Ignition lasts 2 + solar/25 seconds, so 4 at solar 50.
            final float spell = SpellCharge.damage(
                    Math.max(12F, damage * (0.20F + solar / 250F)),
                    player.getPersistentData()
                            .m_128457_(YANGYAN_CHARGE));
            target.m_6469_(player.m_269291_().m_269104_(player, player), spell);
            GameApi.igniteForSeconds(target, 2F + solar / 25F);
            level.m_8767_(ModParticles.METHOD_QI_FIRE.get(),
                    center.f_82479_, center.f_82480_, center.f_82481_,
                    18, 0.35D, 0.45D, 0.35D, 0.08D);
        }

        final boolean peak = isDariLinshen(player, data);
        // Combat enemies near the target, excluding the player and the target, take 40% of the hit
        // within 3 blocks, or 65% within 5 in extreme. Example: 30 damage in extreme deals 19.5 to
        // each.
        if ((peak || isExtreme(player)) && CombatStateManager.isHeavyAttack(source)) {
            final double radius = isExtreme(player) ? 5D : 3D;
            final float aoe = damage * (isExtreme(player) ? 0.65F : 0.4F);
            for (LivingEntity nearby : level.m_6443_(LivingEntity.class,
                    target.m_20191_().m_82400_(radius),
                    entity -> entity != player && entity != target
                            && NpcProfile.isCombatEnemy(player, entity))) {
                nearby.m_6469_(player.m_269291_().m_269104_(player, player), aoe);
                final Vec3 push = nearby.m_20182_().m_82546_(center);
                nearby.m_147240_(isExtreme(player) ? 1.2D : 0.8D,
                        -push.f_82479_, -push.f_82481_);
            }
            SolarTechniques.emitRing(level, center, radius, 56,
                    ModParticles.METHOD_QI_FIRE.get());
        }
    }

    /**
     * Movement scales 0.05 at solar 10, 0.15 at 35, 0.20 at 70 and 0.30 at 100, applied as
     * MULTIPLY_TOTAL. Max health adds 0–50% between solar 70 and 100. Knockback resistance rises
     * to 0.40 at 70, then jumps to 1.
     */
    private static void applyAttributes(ServerPlayer player, float solar,
                                        boolean peak, boolean extreme) {
        final double movement;
        if (solar <= 10F) {
            movement = solar * 0.005D;
        } else if (solar <= 35F) {
            movement = lerp(solar, 10F, 35F, 0.05F, 0.15F);
        } else if (solar <= 70F) {
            movement = lerp(solar, 35F, 70F, 0.15F, 0.20F);
        } else {
            movement = lerp(solar, 70F, 100F, 0.20F, 0.30F);
        }
        double health = solar < 70F ? 0D : lerp(solar, 70F, 100F, 0F, 0.50F);
        double knockback = solar <= 10F ? solar * 0.005D
                : solar <= 70F ? lerp(solar, 10F, 70F, 0.05F, 0.40F) : 1D;
        // Peak or extreme overrides health and knockback and grants +1 reach. Movement keeps its
        // solar value.
        if (peak || extreme) {
            health = 0.75D;
            knockback = 1D;
        }

        updateModifier(player, Attributes.f_22279_, MOVEMENT_MODIFIER, movement,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player, Attributes.f_22276_, MAX_HEALTH_MODIFIER, health,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player, Attributes.f_22278_, KNOCKBACK_MODIFIER, knockback,
                AttributeModifier.Operation.ADDITION);
        updateModifier(player, ForgeMod.ENTITY_REACH.get(), REACH_MODIFIER,
                peak || extreme ? 1D : 0D, AttributeModifier.Operation.ADDITION);
        // Current health is clamped after the modifiers change, so it never stays above a lowered
        // maximum. Example: dropping below 70 solar removes the health bonus.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Keeps at most one modifier per id. It does nothing if the entity lacks the attribute or the
     * existing amount matches within 0.0001. A near-zero amount removes the modifier; any other
     * amount adds or replaces it as a transient one.
     */
    private static void updateModifier(LivingEntity entity, Attribute attribute,
                                       ResourceLocation id, double amount,
                                       AttributeModifier.Operation operation) {
        final AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        final AttributeModifier existing = AttributeBridge.getModifier(instance, id);
        if (existing != null
                && Math.abs(existing.m_22218_() - amount) < 0.0001D) {
            return;
        }
        if (Math.abs(amount) <= 0.0001D) {
            if (existing != null) {
                AttributeBridge.removeModifier(instance, id);
            }
            return;
        }
        AttributeBridge.addOrUpdateTransientModifier(instance,
                AttributeBridge.modifier(id, amount, operation));
    }

    /**
     * Below 70 solar with neither state, the effect is removed. Otherwise it is kept at amplifier
     * 0, 1 for peak or 2 for extreme. Re-adding the 40-tick hidden effect only when it is missing,
     * at the wrong amplifier, or under 15 ticks left avoids re-adding it on every call.
     */
    private static void updateBodyMarker(ServerPlayer player, float solar,
                                         boolean peak, boolean extreme) {
        if (solar < 70F && !peak && !extreme) {
            player.m_21195_(ModEffects.SOLAR_BODY.get());
            return;
        }
        final int amplifier = extreme ? 2 : peak ? 1 : 0;
        final MobEffectInstance current =
                player.m_21124_(ModEffects.SOLAR_BODY.get());
        if (current == null || current.m_19564_() != amplifier
                || current.m_19557_() < 15) {
            player.m_7292_(new MobEffectInstance(ModEffects.SOLAR_BODY.get(), 40,
                    amplifier, false, false, false));
        }
    }

    private static void tickTechniqueStates(ServerPlayer player, float solar,
                                            boolean peak, boolean extreme) {
        final ServerLevel level = player.m_284548_();
        final long now = level.m_46467_();

        // Hand sparks appear every other tick, 0.45 forward along the look vector and 0.45 below
        // the eyes. Once yangyan has expired, both of its keys are dropped.
        if (hasYangyan(player) && player.f_19797_ % 2 == 0) {
            final Vec3 hand = player.m_146892_()
                    .m_82549_(player.m_20154_().m_82490_(0.45D))
                    .m_82520_(0D, -0.45D, 0D);
            level.m_8767_(ModParticles.METHOD_QI_FIRE.get(),
                    hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    3, 0.16D + solar / 500D, 0.16D, 0.16D, 0.02D);
            level.m_8767_(SOLAR_WHITE, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                    1, 0.10D, 0.10D, 0.10D, 0D);
        } else if (!hasYangyan(player)) {
            player.getPersistentData().m_128473_(YANGYAN_UNTIL);
            player.getPersistentData().m_128473_(YANGYAN_CHARGE);
        }

        if (player.getPersistentData().m_128471_(LEAP_ACTIVE)) {
            // A leap only ends after the player has been seen off the ground. This way a leap
            // flagged while still standing does not land on the same tick.
            if (!player.m_20096_()) {
                player.getPersistentData().m_128379_(LEAP_AIRBORNE, true);
            }
            final Vec3 tail = player.m_20182_()
                    .m_82546_(player.m_20184_().m_82541_().m_82490_(0.45D))
                    .m_82520_(0D, 0.50D, 0D);
            level.m_8767_(ModParticles.METHOD_QI_YANG.get(),
                    tail.f_82479_, tail.f_82480_, tail.f_82481_,
                    6, 0.18D, 0.20D, 0.18D, 0.06D);
            level.m_8767_(ParticleTypes.f_123744_, tail.f_82479_, tail.f_82480_,
                    tail.f_82481_, 4, 0.16D, 0.16D, 0.16D, 0.035D);
            player.m_183634_();
            if (player.m_20096_() && player.getPersistentData().m_128471_(LEAP_AIRBORNE)) {
                player.getPersistentData().m_128473_(LEAP_ACTIVE);
                player.getPersistentData().m_128473_(LEAP_AIRBORNE);
                // The landing radius is 2.5 + solar/50 and the damage 45 + solar, scaled by the
                // stored charge. Example: solar 100 gives radius 4.5 and damage 145. The charge is
                // cleared afterwards so it is not reused.
                SolarTechniques.landingShockwave(player, 2.5D + solar / 50D,
                        45F + solar,
                        player.getPersistentData().m_128457_(LEAP_CHARGE));
                player.getPersistentData().m_128473_(LEAP_CHARGE);
            }
        }

        // While the hold deadline is ahead, tickHeldSun runs every call; once it passes, both keys
        // are removed.
        if (player.getPersistentData().m_128454_(RILUN_HOLD_UNTIL) > now) {
            SolarTechniques.tickHeldSun(player, solar);
        } else {
            player.getPersistentData().m_128473_(RILUN_HOLD_UNTIL);
            player.getPersistentData().m_128473_(RILUN_CHARGE);
        }

        if (extreme) {
            // Every 10 ticks in extreme, combat enemies within 1.7 blocks of the player's box take
            // 35 damage and 2 seconds of fire.
            if (player.f_19797_ % 10 == 0) {
                for (LivingEntity enemy : level.m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(1.7D),
                        entity -> entity != player
                                && NpcProfile.isCombatEnemy(player, entity))) {
                    enemy.m_6469_(player.m_269291_().m_269104_(player, player), 35F);
                    GameApi.igniteForSeconds(enemy, 2F);
                }
            }
            if (player.f_19797_ % 2 == 0) {
                // The halo sits 0.18 behind the eyes, facing the look direction. Its phase grows
                // by 0.08 per tick, so it turns over time.
                SolarTechniques.emitHalo(level,
                        player.m_146892_().m_82549_(player.m_20154_().m_82490_(-0.18D)),
                        player.m_20154_(), 0.85D, 20, player.f_19797_ * 0.08D);
            }
        }
    }

    /**
     * Nothing is emitted below solar 10. At 70+, the aura switches particle type and runs every 2
     * ticks instead of 6. The count is 7 in extreme, 5 in peak, 3 at 70+, otherwise 1.
     */
    private static void emitAura(ServerPlayer player, float solar,
                                 boolean peak, boolean extreme) {
        if (solar < 10F) {
            return;
        }
        final int interval = solar >= 70F ? 2 : 6;
        if (player.f_19797_ % interval != 0) {
            return;
        }

        final ServerLevel level = player.m_284548_();
        final double radius = player.m_20205_() * (extreme ? 1.2D : 0.8D);
        final int count = extreme ? 7 : peak ? 5 : solar >= 70F ? 3 : 1;
        level.m_8767_(solar >= 70F ? ModParticles.METHOD_QI_YANG.get() : SOLAR_GOLD,
                player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55D,
                player.m_20189_(), count, radius, player.m_20206_() * 0.48D,
                radius, 0.018D);

        if (solar >= 70F && player.f_19797_ % 5 == 0) {
            level.m_8767_(ParticleTypes.f_123744_, player.m_20185_(),
                    player.m_20186_() + 0.12D, player.m_20189_(), 2,
                    0.28D, 0.05D, 0.28D, 0.015D);
        }
        if (solar >= 70F && player.f_19797_ % 4 == 0) {
            final Vec3 look = player.m_20154_().m_82541_();
            // Looking straight up or down makes the cross product with the up vector near zero. In
            // that case the x axis is used, so normalizing never divides by zero.
            Vec3 right = look.m_82537_(new Vec3(0D, 1D, 0D));
            if (right.m_82556_() < 1.0E-5D) {
                right = new Vec3(1D, 0D, 0D);
            } else {
                right = right.m_82541_();
            }
            final Vec3 eyes = player.m_146892_().m_82549_(look.m_82490_(0.12D));
            // Two glints sit 0.11 either side of centre along the right vector, just in front of
            // the eyes.
            for (double side : new double[]{-0.11D, 0.11D}) {
                final Vec3 eye = eyes.m_82549_(right.m_82490_(side));
                level.m_8767_(SOLAR_WHITE, eye.f_82479_, eye.f_82480_, eye.f_82481_,
                        1, 0D, 0D, 0D, 0D);
            }
        }
        if ((peak || extreme) && player.m_20142_()) {
            final Vec3 velocity = player.m_20184_();
            // When velocity is near zero, the trail falls back to the player's own position
            // instead of normalizing a zero vector.
            final Vec3 behind = player.m_20182_()
                    .m_82546_(velocity.m_82556_() > 0.001D
                            ? velocity.m_82541_().m_82490_(0.75D) : Vec3.f_82478_)
                    .m_82520_(0D, 0.35D, 0D);
            level.m_8767_(ModParticles.METHOD_QI_FIRE.get(),
                    behind.f_82479_, behind.f_82480_, behind.f_82481_,
                    extreme ? 8 : 4, 0.20D, 0.18D, 0.20D, 0.035D);
        }
        if (extreme && player.m_20096_() && player.f_19797_ % 4 == 0) {
            SolarTechniques.emitRing(level, player.m_20182_().m_82520_(0D, 0.04D, 0D),
                    0.8D, 18, SOLAR_GOLD);
            // Seven rays spaced 2π/7 apart, each with points at 0.55, 1.1 and 1.65 blocks. The
            // angle is offset by player.m_19879_() × 0.17.
            for (int ray = 0; ray < 7; ray++) {
                final double angle = ray * Math.PI * 2D / 7D
                        + player.m_19879_() * 0.17D;
                for (int point = 1; point <= 3; point++) {
                    final double distance = point * 0.55D;
                    final Vec3 crack = player.m_20182_().m_82520_(
                            Math.cos(angle) * distance, 0.045D,
                            Math.sin(angle) * distance);
                    level.m_8767_(SOLAR_GOLD, crack.f_82479_, crack.f_82480_,
                            crack.f_82481_, 1, 0D, 0D, 0D, 0D);
                }
            }
        }
    }

    /**
     * Scans a 5×4×5 box (100 positions) around the player, but only when technique block breaking
     * is enabled. Two block types are broken through SpellDestruction, and a third is replaced
     * with the f_49990_ default state through TerrainTransforms.
     */
    private static void meltNearbySnow(ServerPlayer player) {
        if (!BlockBreakingSettings.enabled(
                player, BlockBreakingSettings.Category.TECHNIQUES)) {
            return;
        }
        final ServerLevel level = player.m_284548_();
        final BlockPos center = player.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-2, -1, -2), center.m_7918_(2, 2, 2))) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50125_)
                    || level.m_8055_(pos).m_60713_(Blocks.f_50127_)) {
                // The position yielded by the iteration may be a reused mutable object, so it is
                // copied before the lambda captures it.
                final BlockPos immutable = pos.m_7949_();
                BlockBreakingSettings.runWithSource(
                        BlockBreakingSettings.Category.TECHNIQUES, player,
                        () -> SpellDestruction.breakBlock(level, immutable, false, player));
            } else if (level.m_8055_(pos).m_60713_(Blocks.f_50126_)) {
                TerrainTransforms.replace(level, pos, Blocks.f_49990_.m_49966_(), player,
                        BlockBreakingSettings.Category.TECHNIQUES);
            }
        }
    }

    /**
     * Targets only monsters within 6 blocks that currently target this player and have at most 40
     * max health. Each one drops the target, stops pathing and gets a 0.12 push away. The length
     * check skips normalizing when the monster stands on the player.
     */
    private static void deterWeakMonsters(ServerPlayer player) {
        for (Monster monster : player.m_284548_().m_6443_(Monster.class,
                player.m_20191_().m_82400_(6D),
                entity -> entity.m_5448_() == player
                        && entity.m_21233_() <= 40F)) {
            monster.m_6710_(null);
            monster.m_21573_().m_26573_();
            final Vec3 away = monster.m_20182_().m_82546_(player.m_20182_());
            if (away.m_82556_() > 0.01D) {
                monster.m_20256_(monster.m_20184_()
                        .m_82549_(away.m_82541_().m_82490_(0.12D)));
            }
        }
    }

    private static void burnWeakProjectiles(ServerPlayer player, double radius) {
        final AABB area = player.m_20191_().m_82400_(radius);
        for (Projectile projectile : player.m_284548_().m_6443_(Projectile.class, area,
                entity -> entity instanceof AbstractArrow
                        || entity instanceof ThrowableProjectile)) {
            // This reads as own || (living owner && not enemy). Projectiles that are ownerless or
            // have a non-living owner are therefore removed too.
            if (projectile.m_19749_() == player
                    || projectile.m_19749_() instanceof LivingEntity owner
                    && !NpcProfile.isCombatEnemy(player, owner)) {
                continue;
            }
            final Vec3 point = projectile.m_20182_();
            player.m_284548_().m_8767_(ModParticles.METHOD_QI_FIRE.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    8, 0.15D, 0.15D, 0.15D, 0.05D);
            projectile.m_146870_();
        }
    }

    /**
     * The key is removed first so isExtreme reads false afterwards. Solar is set straight to 20
     * without the cap check, and qi is halved. XUYANG lasts 600 ticks and holds later solar at 50,
     * and the updated data is synced to the client.
     */
    private static void finishExtreme(ServerPlayer player) {
        player.getPersistentData().m_128473_(EXTREME_UNTIL);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        data = CultivationMethods.withSolarPower(data, 20F);
        data = data.withQi(Math.max(0, data.qi() / 2));
        ModAttachments.setData(player, data);
        player.m_7292_(new MobEffectInstance(ModEffects.XUYANG.get(), 600, 0,
                false, true, true));
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Runs on every inactive tick. Passing 0 makes updateModifier remove each modifier once and
     * then do nothing. Health is clamped after the max-health modifier is gone.
     */
    private static void clearRuntimeState(ServerPlayer player) {
        updateModifier(player, Attributes.f_22279_, MOVEMENT_MODIFIER, 0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player, Attributes.f_22276_, MAX_HEALTH_MODIFIER, 0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player, Attributes.f_22278_, KNOCKBACK_MODIFIER, 0D,
                AttributeModifier.Operation.ADDITION);
        updateModifier(player, ForgeMod.ENTITY_REACH.get(), REACH_MODIFIER, 0D,
                AttributeModifier.Operation.ADDITION);
        player.m_21195_(ModEffects.SOLAR_BODY.get());
        player.getPersistentData().m_128473_(YANGYAN_UNTIL);
        player.getPersistentData().m_128473_(YANGYAN_CHARGE);
        player.getPersistentData().m_128473_(RILUN_HOLD_UNTIL);
        player.getPersistentData().m_128473_(RILUN_CHARGE);
        player.getPersistentData().m_128473_(LEAP_ACTIVE);
        player.getPersistentData().m_128473_(LEAP_AIRBORNE);
        player.getPersistentData().m_128473_(LEAP_CHARGE);
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * The fraction is clamped, so values outside from..to return low or high. Example: lerp(50,
     * 35, 70, 0.20, 0.35) = 0.20 + 0.15 × 15/35 ≈ 0.264.
     */
    private static float lerp(float value, float from, float to, float low, float high) {
        return Mth.m_14179_(Mth.m_14036_((value - from) / (to - from), 0F, 1F), low, high);
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }
}
