/*
 * Drives the 刚廷霄孔箓 method's 风雷 momentum, a value clamped to 0–100 and stored in the player's
 * cultivation data through ModAttachments. tick runs per player: it counts consecutive moving
 * ticks and adjusts momentum every 5 ticks. Momentum then sets attribute modifiers and, after 60
 * moving ticks, airborne acceleration and particles. The other public hooks react to events:
 * incoming damage may be dodged or drain momentum, melee hits build combos and knockback, and wind
 * or thunder casts add momentum. The multiplier getters and maybeChainLightning read momentum
 * through momentum(), which yields 0 unless this method is active.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/** Runtime behaviour of the 刚廷霄孔箓 cultivation method and its 风雷 momentum. */
public final class GangtingXiaokongLu {
    /**
     * Keys in the player's persistent data: a moving-tick counter, a world-time stamp shared by
     * both momentum drains, combo time and count for melee hits, and the world time of the last
     * lightning chain.
     */
    private static final String CONTINUOUS_MOVEMENT = "immortal_cultivation_mod:gangting_continuous_movement";
    private static final String LAST_STAGGER_DRAIN = "immortal_cultivation_mod:gangting_last_stagger_drain";
    private static final String LAST_COMBO_HIT = "immortal_cultivation_mod:gangting_last_combo_hit";
    private static final String COMBO_HITS = "immortal_cultivation_mod:gangting_combo_hits";
    private static final String LAST_LIGHTNING_CHAIN = "immortal_cultivation_mod:gangting_last_lightning_chain";

    /**
     * Fixed ids let updateModifier find and replace its own modifier, so each attribute holds at
     * most one of these modifiers.
     */
    private static final ResourceLocation MOVEMENT_MODIFIER = id("gangting_movement_speed");
    private static final ResourceLocation KNOCKBACK_MODIFIER = id("gangting_knockback_resistance");

    private GangtingXiaokongLu() {
    }

    public static void tick(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            clearModifiers(player);
            // Resets the moving-tick counter, so returning to this method restarts the 60-tick
            // wait for the passive effects.
            player.getPersistentData().m_128473_(CONTINUOUS_MOVEMENT);
            // Leftover momentum decays slowly while another method is active.
            if (player.f_19797_ % 20 == 0 && CultivationMethods.fengleiMomentum(data) > 0f) {
                // One point per 20 ticks, so leftover momentum of 10 fades over about 200 ticks.
                ModAttachments.setData(player, CultivationMethods.withFengleiMomentum(data,
                        CultivationMethods.fengleiMomentum(data) - 1f));
            }
            return;
        }

        Vec3 velocity = player.m_20184_();
        double horizontalSpeed = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
        boolean fastFlight = player.m_150110_().f_35935_ || player.m_21255_();
        // Any one of these three tests counts the tick as moving; the tests are on
        // horizontalSpeed, m_20142_, and the squared velocity when fastFlight holds.
        boolean moving = horizontalSpeed >= 0.055
                || player.m_20142_()
                || (fastFlight && velocity.m_82556_() >= 0.0064);
        // Counts consecutive moving ticks, capped at 1200 (60 × 20); a single still tick drops it
        // to 0.
        int continuous = moving
                ? Math.min(60 * 20, player.getPersistentData().m_128451_(CONTINUOUS_MOVEMENT) + 1) : 0;
        player.getPersistentData().m_128405_(CONTINUOUS_MOVEMENT, continuous);

        // Momentum changes only every fifth tick. Moving with m_20142_ true while in combat gives
        // 0.30 + 0.14 + 0.10 = +0.54. Standing still out of combat with the counter under 60 gives
        // −0.90 − 0.12 = −1.02.
        if (player.f_19797_ % 5 == 0) {
            float momentum = CultivationMethods.fengleiMomentum(data);
            float change;
            if (moving) {
                change = 0.30f;
                if (player.m_20142_()) {
                    change += 0.14f;
                }
                if (fastFlight && velocity.m_82553_() >= 0.30) {
                    change += 0.24f;
                }
                if (CombatStateManager.isInCombat(player)) {
                    change += 0.10f;
                }
            } else {
                change = CombatStateManager.isInCombat(player) ? -0.60f : -0.90f;
            }
            // Out of combat, the first 60 moving ticks carry a 0.12 penalty, so short bursts of
            // movement build momentum more slowly.
            if (!CombatStateManager.isInCombat(player) && continuous < 60) {
                change -= 0.12f;
            }
            // Clamped to 0–100. Changes under 0.005, such as pinned at a bound, skip the write.
            // data is re-read so the lines below use the stored value.
            float next = Mth.m_14036_(momentum + change, 0f, 100f);
            if (Math.abs(next - momentum) >= 0.005f) {
                ModAttachments.setData(player, CultivationMethods.withFengleiMomentum(data, next));
                data = ModAttachments.getData(player);
            }
        }

        float momentum = CultivationMethods.fengleiMomentum(data);
        // Speed tiers follow momentum alone, but knockback resistance also needs movement and at
        // least 60 consecutive moving ticks.
        applyAttributes(player, momentum, moving && continuous >= 60);
        if (continuous >= 60) {
            improveAirMovement(player, momentum, horizontalSpeed);
            emitPassiveVfx(player, momentum, velocity);
        }

        // While DAZE or broken posture lasts, 15 momentum drains at most once per 20 ticks of
        // world time. The stamp is shared with the heavy-hit drain in adjustIncomingDamage, so
        // either drain delays the other.
        if ((player.m_21023_(ModEffects.DAZE.get()) || CombatStateManager.isPostureBroken(player))
                && player.m_284548_().m_46467_()
                        >= player.getPersistentData().m_128454_(LAST_STAGGER_DRAIN) + 20L) {
            player.getPersistentData().m_128356_(LAST_STAGGER_DRAIN, player.m_284548_().m_46467_());
            consumeMomentum(player, 15f);
        }
    }

    private static void improveAirMovement(ServerPlayer player, float momentum, double horizontalSpeed) {
        // Skipped under m_20096_ or m_20072_, or below 0.060 horizontal speed.
        if (player.m_20096_() || player.m_20072_() || horizontalSpeed < 0.060) {
            return;
        }
        // While airborne, accelerate along the look direction; the vertical share is damped.
        Vec3 look = player.m_20154_();
        Vec3 horizontalLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (horizontalLook.m_82556_() < 0.00001) {
            return;
        }
        horizontalLook = horizontalLook.m_82541_();
        // At 0 momentum the push is 0.0035 per tick with a speed cap of 0.55. At 100 it is 0.0080
        // with a cap of 1.55.
        double acceleration = 0.0035 + momentum * 0.000045;
        Vec3 next = player.m_20184_().m_82520_(
                horizontalLook.f_82479_ * acceleration,
                look.f_82480_ * acceleration * 0.28,
                horizontalLook.f_82481_ * acceleration);
        double cap = 0.55 + momentum * 0.010;
        // Only the length is capped, so direction is kept and already-slower motion is never cut.
        if (next.m_82553_() > cap) {
            next = next.m_82541_().m_82490_(cap);
        }
        player.m_20256_(next);
        player.f_19812_ = true;
    }

    private static void emitPassiveVfx(ServerPlayer player, float momentum, Vec3 velocity) {
        ServerLevel level = player.m_284548_();
        // Wind particles every 3 ticks; thunder bursts need 50+ momentum, the ground ring needs
        // m_20096_, afterimages need 75+ momentum and real velocity.
        if (player.f_19797_ % 3 == 0) {
            // Two wind particles orbiting the player's legs.
            double phase = player.f_19797_ * 0.34;
            for (int side = 0; side < 2; side++) {
                // The two particles sit half a turn apart and at different heights (0.12 and
                // 0.30), and the phase advances 0.34 rad per tick.
                double angle = phase + side * Math.PI;
                level.m_8767_(ModParticles.METHOD_QI_WIND.get(),
                        player.m_20185_() + Math.cos(angle) * 0.28,
                        player.m_20186_() + 0.12 + side * 0.18,
                        player.m_20189_() + Math.sin(angle) * 0.28,
                        1, 0.02, 0.02, 0.02, 0.018);
            }
        }
        if (momentum >= 50f && player.f_19797_ % 5 == 0) {
            level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), player.m_20185_(),
                    player.m_20186_() + player.m_20206_() * 0.72, player.m_20189_(),
                    momentum >= 100f ? 5 : 2, 0.38, 0.28, 0.38, 0.035);
            level.m_8767_(ParticleTypes.f_175830_, player.m_20185_(),
                    player.m_20186_() + player.m_20206_() * 0.70, player.m_20189_(),
                    momentum >= 75f ? 3 : 1, 0.32, 0.24, 0.32, 0.05);
        }
        if (player.m_20096_() && player.f_19797_ % 10 == 0) {
            emitFootRing(level, player.m_20182_().m_82520_(0, 0.06, 0), momentum >= 100f ? 1.25 : 0.82);
        }
        // High momentum: afterimages of wind and thunder particles trailing behind the player.
        if (momentum >= 75f && velocity.m_82556_() > 0.020 && player.f_19797_ % 2 == 0) {
            Vec3 direction = velocity.m_82541_();
            // Two afterimages, or four at 100 momentum, spaced 0.48 blocks apart against the
            // velocity direction; each has four rows that alternate wind and thunder.
            for (int image = 1; image <= (momentum >= 100f ? 4 : 2); image++) {
                Vec3 base = player.m_20182_().m_82546_(direction.m_82490_(image * 0.48));
                for (int row = 0; row < 4; row++) {
                    level.m_8767_(row % 2 == 0 ? ModParticles.METHOD_QI_WIND.get()
                                    : ModParticles.METHOD_QI_THUNDER.get(),
                            base.f_82479_, base.f_82480_ + 0.22 + row * player.m_20206_() / 4.5, base.f_82481_,
                            1, 0.18, 0.04, 0.18, 0.0);
                }
            }
        }
    }

    private static void emitFootRing(ServerLevel level, Vec3 center, double radius) {
        // 18 points evenly around the circle; i = 0, 5, 10 and 15 use f_175830_, so 4 of the 18
        // are that particle.
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2 * i / 18.0;
            level.m_8767_(i % 5 == 0 ? ParticleTypes.f_175830_ : ModParticles.METHOD_QI_WIND.get(),
                    center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0, 0, 0.025);
        }
    }

    /** At 50+ momentum while moving, projectile hits may be dodged; heavy hits drain momentum. */
    public static float adjustIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        // Returns the amount unchanged for non-players, zero or negative damage, or another active
        // method. A dodge returns 0; otherwise only momentum may change.
        if (!(target instanceof ServerPlayer player) || amount <= 0f) {
            return amount;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            return amount;
        }
        float momentum = CultivationMethods.fengleiMomentum(data);
        Vec3 movement = player.m_20184_();
        double horizontalSpeed = Math.sqrt(movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_);
        // A dodge needs a Projectile as m_7640_, 50+ momentum and horizontal speed of 0.12 or
        // more. The chance blends 0.05 to 0.18 by (momentum − 50) / 50, which runs from 0 at 50
        // momentum to 1 at 100.
        if (source.m_7640_() instanceof Projectile && momentum >= 50f && horizontalSpeed >= 0.12) {
            float chance = Mth.m_14179_((momentum - 50f) / 50f, 0.05f, 0.18f);
            if (player.m_217043_().m_188501_() < chance) {
                // Perpendicular to horizontal motion. A random sign picks left or right, and the
                // push is 0.18 long; with no horizontal motion only momentum and effects apply.
                Vec3 side = new Vec3(-movement.f_82481_, 0, movement.f_82479_);
                if (side.m_82556_() > 0.00001) {
                    side = side.m_82541_().m_82490_(player.m_217043_().m_188499_() ? 0.18 : -0.18);
                    player.m_5997_(side.f_82479_, 0.035, side.f_82481_);
                }
                addMomentum(player, 6f);
                player.m_284548_().m_8767_(ModParticles.METHOD_QI_WIND.get(),
                        player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55, player.m_20189_(),
                        18, 0.45, 0.55, 0.45, 0.10);
                player.m_284548_().m_8767_(ParticleTypes.f_175830_,
                        player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.55, player.m_20189_(),
                        8, 0.38, 0.48, 0.38, 0.10);
                player.m_284548_().m_5594_(null, player.m_20183_(), GameApi.soundValue(SoundEvents.f_12517_),
                        SoundSource.PLAYERS, 0.55f, 1.65f);
                return 0f;
            }
        }
        // A hit of at least 12% of m_21233_ drains 10 momentum, at most once per 10 ticks since
        // either drain last ran.
        if (amount >= player.m_21233_() * 0.12f) {
            long now = player.m_284548_().m_46467_();
            if (now >= player.getPersistentData().m_128454_(LAST_STAGGER_DRAIN) + 10L) {
                player.getPersistentData().m_128356_(LAST_STAGGER_DRAIN, now);
                consumeMomentum(player, 10f);
            }
        }
        return amount;
    }

    public static void onDamageApplied(ServerPlayer player, LivingEntity target, DamageSource source, float damage) {
        // Only hits whose source matches f_268464_ count, and only with positive damage.
        if (damage <= 0f || !source.m_276093_(DamageTypes.f_268464_)) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        long previous = player.getPersistentData().m_128454_(LAST_COMBO_HIT);
        // Hits no more than 35 ticks apart extend the combo, up to 8; a slower hit restarts at 1.
        // Momentum gained is 1 + hits × 0.35, from 1.35 on the first hit to 3.8 at eight.
        int hits = now - previous <= 35L
                ? Math.min(8, player.getPersistentData().m_128451_(COMBO_HITS) + 1) : 1;
        player.getPersistentData().m_128356_(LAST_COMBO_HIT, now);
        player.getPersistentData().m_128405_(COMBO_HITS, hits);
        addMomentum(player, 1.0f + hits * 0.35f);
        // Reads momentum again because addMomentum has just stored a new value.
        if (CultivationMethods.fengleiMomentum(ModAttachments.getData(player)) >= 25f) {
            Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
            if (away.m_82556_() > 0.00001) {
                // windForceMultiplier minus one gives 0.10, 0.22 or 0.35 at 25, 75 and 100
                // momentum. Times 0.18, at 25 momentum that pushes the target 0.018 horizontally.
                double strength = (windForceMultiplier(player) - 1.0);
                target.m_5997_(away.m_82541_().f_82479_ * strength * 0.18,
                        0.025, away.m_82541_().f_82481_ * strength * 0.18);
            }
        }
    }

    /** Casting a wind or thunder technique while moving builds momentum. */
    public static void onTechniqueCast(ServerPlayer player, String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        if (spell == null || !CultivationMethods.isGangtingXiaokongLu(
                ModAttachments.getData(player).activeCultivationMethod())) {
            return;
        }
        // Element is a comma list; "风, 火" still matches after trimming, but a multi-character
        // entry does not.
        boolean windOrThunder = Arrays.stream(spell.element().split(","))
                .map(String::trim)
                .anyMatch(element -> "风".equals(element) || "雷".equals(element));
        if (!windOrThunder) {
            return;
        }
        // A looser test than tick's: m_20142_, the f_35935_ flag, or a m_165925_ value of 0.01 or
        // more. It grants a flat 5.
        boolean moving = player.m_20142_()
                || player.m_150110_().f_35935_
                || player.m_20184_().m_165925_() >= 0.01;
        if (moving) {
            addMomentum(player, 5f);
        }
    }

    public static void maybeChainLightning(LivingEntity owner, LivingEntity struck, float sourceDamage) {
        // Needs a server player owner, positive damage, a struck entity passing m_6084_, and
        // momentum of at least 50.
        if (!(owner instanceof ServerPlayer player) || sourceDamage <= 0f || !struck.m_6084_()) {
            return;
        }
        float momentum = momentum(player);
        if (momentum < 50f) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        // At most one chain per player per game tick, since the stamp is only compared for
        // equality with the current time.
        if (player.getPersistentData().m_128454_(LAST_LIGHTNING_CHAIN) == now) {
            return;
        }
        // 20% below 75 momentum, 35% from 75, 55% at 100.
        float chance = momentum >= 100f ? 0.55f : momentum >= 75f ? 0.35f : 0.20f;
        if (player.m_217043_().m_188501_() >= chance) {
            return;
        }
        // Picks the closest combat enemy to the struck entity within its box grown by 5. The
        // player and the struck entity are excluded.
        LivingEntity chained = player.m_284548_()
                .m_6443_(LivingEntity.class, struck.m_20191_().m_82400_(5.0),
                        candidate -> candidate != player
                                && candidate != struck
                                && candidate.m_6084_()
                                && NpcProfile.isCombatEnemy(player, candidate))
                .stream()
                .min(Comparator.comparingDouble(struck::m_20280_))
                .orElse(null);
        if (chained == null) {
            return;
        }
        // If a forcefield intercepts the path, the chain ends without stamping the time, so a
        // later hit that same tick may still try.
        if (ForcefieldCenterBehavior.interceptAttackPath(player,
                struck.m_20191_().m_82399_(), chained.m_20191_().m_82399_(), sourceDamage * 0.45f)) {
            return;
        }
        player.getPersistentData().m_128356_(LAST_LIGHTNING_CHAIN, now);
        // The chain deals 45% of the source damage: 20 becomes 9. The player is both the direct
        // and the causing entity.
        chained.m_6469_(player.m_269291_().m_269104_(player, player), sourceDamage * 0.45f);
        ElementalSpellVfx.line(player.m_284548_(), struck.m_20191_().m_82399_(), chained.m_20191_().m_82399_(),
                ParticleTypes.f_175830_, 0.18);
        ElementalSpellVfx.line(player.m_284548_(), struck.m_20191_().m_82399_(), chained.m_20191_().m_82399_(),
                ModParticles.METHOD_QI_THUNDER.get(), 0.30);
    }

    public static void addMomentum(ServerPlayer player, float amount) {
        // Does nothing for non-positive amounts or another active method; the result is clamped to
        // 100.
        if (amount <= 0f) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())) {
            return;
        }
        float next = Mth.m_14036_(CultivationMethods.fengleiMomentum(data) + amount, 0f, 100f);
        ModAttachments.setData(player, CultivationMethods.withFengleiMomentum(data, next));
    }

    public static void consumeMomentum(ServerPlayer player, float amount) {
        // Does not check the active method, so it lowers stored momentum whatever method is
        // active; it floors at 0.
        if (amount <= 0f) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float next = Mth.m_14036_(CultivationMethods.fengleiMomentum(data) - amount, 0f, 100f);
        ModAttachments.setData(player, CultivationMethods.withFengleiMomentum(data, next));
    }

    public static float momentum(LivingEntity entity) {
        // Returns 0 for non-players and for other methods, so every multiplier below falls back to
        // 1.0 for them.
        if (!(entity instanceof ServerPlayer player)) {
            return 0f;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        return CultivationMethods.isGangtingXiaokongLu(data.activeCultivationMethod())
                ? CultivationMethods.fengleiMomentum(data) : 0f;
    }

    public static float thunderPowerMultiplier(LivingEntity entity) {
        float momentum = momentum(entity);
        // Thunder power is 1.15 from 75 momentum and 1.25 at 100, which is reached only at the 100
        // clamp.
        if (momentum >= 100f) return 1.25f;
        if (momentum >= 75f) return 1.15f;
        return 1.0f;
    }

    public static float windRadiusMultiplier(LivingEntity entity) {
        return momentum(entity) >= 100f ? 1.20f : 1.0f;
    }

    public static float windForceMultiplier(LivingEntity entity) {
        // Wind force steps at 25, 75 and 100 momentum; onDamageApplied uses the excess over 1.0
        // for its knockback.
        float momentum = momentum(entity);
        if (momentum >= 100f) return 1.35f;
        if (momentum >= 75f) return 1.22f;
        if (momentum >= 25f) return 1.10f;
        return 1.0f;
    }

    private static void applyAttributes(ServerPlayer player, float momentum, boolean passiveActive) {
        // Movement speed rises 0.10 per 25-momentum tier, up to +0.40 at 100, applied with
        // MULTIPLY_TOTAL; knockback resistance adds 0.20 only when the m_165925_ value is at least
        // 0.0144.
        double speed = momentum >= 100f ? 0.40
                : momentum >= 75f ? 0.30
                : momentum >= 50f ? 0.20
                : momentum >= 25f ? 0.10 : 0.0;
        updateModifier(player, Attributes.f_22279_, MOVEMENT_MODIFIER, speed,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player, Attributes.f_22278_, KNOCKBACK_MODIFIER,
                passiveActive && player.m_20184_().m_165925_() >= 0.0144 ? 0.20 : 0.0,
                AttributeModifier.Operation.ADDITION);
    }

    private static void clearModifiers(ServerPlayer player) {
        updateModifier(player, Attributes.f_22279_, MOVEMENT_MODIFIER, 0.0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        updateModifier(player, Attributes.f_22278_, KNOCKBACK_MODIFIER, 0.0,
                AttributeModifier.Operation.ADDITION);
    }

    private static void updateModifier(LivingEntity entity, Attribute attribute, ResourceLocation id,
            double amount, AttributeModifier.Operation operation) {
        // Leaves a modifier that is already within 0.0001 of the target amount untouched.
        // Otherwise it removes the old one, then adds a new one only for a non-zero amount, so
        // passing 0 just removes it.
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = com.example.immortal_cultivation_mod.forgecompat.AttributeBridge
                .getModifier(instance, id);
        if (existing != null && Math.abs(existing.m_22218_() - amount) < 0.0001) {
            return;
        }
        if (existing != null) {
            com.example.immortal_cultivation_mod.forgecompat.AttributeBridge.removeModifier(instance, id);
        }
        if (Math.abs(amount) > 0.0001) {
            instance.m_22118_(com.example.immortal_cultivation_mod.forgecompat.AttributeBridge
                    .modifier(id, amount, operation));
        }
    }

    private static ResourceLocation id(String path) {
        // Every id uses the immortal_cultivation_mod namespace.
        return new ResourceLocation("immortal_cultivation_mod", path);
    }
}
