/*
 * Decides whether three healing technique ids may be cast, and carries them out on the server. The
 * public cast overloads all end in the five-argument cast. It re-checks canCast, sends
 * shengxi_baofa to an immediate self-heal, applies the other two directly to the caster, or spawns
 * a SpellTriggerProjectileEntity aimed at the target. activateTriggeredSpell and canProjectileHit
 * give the same target filter and healing path for an entity that has been hit. The cast helpers
 * scale amounts by ChangqingJue.healingMultiplier, report to ChangqingJue.onHealingOther, and emit
 * particles and a sound.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class HealingTechniques {
    // MobEffect duration is measured in ticks, so 600 ticks is 30 seconds at 20 tps.
    private static final int STABILIZED_DURATION = 600;
    /**
     * No-op hook so the three-argument cast can reach the projectile path without a null check.
     */
    private static final Consumer<Entity> NO_PROJECTILE_HOOK = ignored -> {
    };
    /**
     * Ids are matched only after ModSpells.normalizeId, so an unlisted id fails both isTechnique
     * and canCast.
     */
    private static final Set<String> SPELLS = Set.of(
            "muling_shengxi",
            "xue_guiyuan_shu",
            "shengxi_baofa"
    );

    private HealingTechniques() {
    }

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * Fails for an unknown id or when caster.m_6084_() is false. The target falls back to the
     * caster when suppliedTarget is not a valid recipient.
     */
    public static boolean canCast(LivingEntity caster, LivingEntity suppliedTarget, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(normalized) || !caster.m_6084_()) {
            return false;
        }

        // A player without a target may always cast; the technique then fires as a projectile.
        if (!"shengxi_baofa".equals(normalized) && caster instanceof Player && suppliedTarget == null) {
            return true;
        }

        // Life burst only ever heals the caster itself.
        LivingEntity target = validRecipient(caster, suppliedTarget) ? suppliedTarget : caster;
        // muling_shengxi needs m_21223_ below m_21233_ and no active MULING_SHENGXI.
        // xue_guiyuan_shu also passes at full m_21223_ if BLEEDING is present, but not while
        // XUE_GUIYUAN_RECOVERY is active. shengxi_baofa looks only at the caster.
        return switch (normalized) {
            case "muling_shengxi" ->
                    target.m_21223_() < target.m_21233_()
                            && !target.m_21023_(ModEffects.MULING_SHENGXI.get());
            case "xue_guiyuan_shu" ->
                    (target.m_21223_() < target.m_21233_()
                            || target.m_21023_(com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING.get()))
                            && !target.m_21023_(ModEffects.XUE_GUIYUAN_RECOVERY.get());
            case "shengxi_baofa" ->
                    caster.m_21223_() < caster.m_21233_();
            default -> false;
        };
    }

    public static boolean cast(LivingEntity caster, LivingEntity suppliedTarget, String spellId) {
        return cast(caster, suppliedTarget, spellId, NO_PROJECTILE_HOOK);
    }

    public static boolean cast(LivingEntity caster, LivingEntity suppliedTarget, String spellId,
                               Consumer<Entity> projectileHook) {
        // selfCast is true only for a Player whose m_6144_() returns true, so non-player casters
        // never self-cast through this overload.
        return cast(caster, suppliedTarget, spellId, projectileHook, caster instanceof Player player && player.m_6144_());
    }

    public static boolean cast(LivingEntity caster, LivingEntity suppliedTarget, String spellId,
                               Consumer<Entity> projectileHook, boolean selfCast) {
        // Returns false whenever the caster's level is not a ServerLevel.
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        String normalized = ModSpells.normalizeId(spellId);
        // Passing the caster as target makes canCast's validRecipient reject it (living !=
        // caster). The checks then fall back to the caster, so a self-casting player is tested on
        // its own state rather than taking the free player pass.
        LivingEntity requestedTarget = selfCast ? caster : suppliedTarget;
        if (!canCast(caster, requestedTarget, normalized)) {
            return false;
        }

        if ("shengxi_baofa".equals(normalized)) {
            return castShengxiBurst(level, caster);
        }
        // A self-casting player, or a non-player with no valid ally target, is healed at once. A
        // player not self-casting always fires a projectile, even with no target.
        if ((caster instanceof Player && selfCast) || (!(caster instanceof Player) && !validRecipient(caster, suppliedTarget))) {
            return activateHealing(level, caster, normalized, caster);
        }

        // Otherwise fire a healing projectile at the target, or along the caster's look direction.
        LivingEntity target = validRecipient(caster, suppliedTarget) ? suppliedTarget : null;
        // Aims from the caster's m_146892_ toward the centre of the target's m_20191_ box,
        // normalised. With no target it uses the caster's m_20154_ vector.
        Vec3 direction = target == null
                ? caster.m_20154_().m_82541_()
                : target.m_20191_().m_82399_().m_82546_(caster.m_146892_()).m_82541_();
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, caster, normalized, 1.0F);
        // Spawns 0.55 blocks out along the aim so the projectile starts clear of the caster's own
        // eye position.
        Vec3 start = caster.m_146892_().m_82549_(direction.m_82490_(0.55));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // Launch speed 2.4 with zero inaccuracy.
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 2.4F, 0.0F);
        // The hook runs before the projectile is added to the level, so callers can adjust it
        // first.
        projectileHook.accept(projectile);
        return level.m_7967_(projectile);
    }

    /**
     * The hit target must pass validRecipient, so the caster itself is never healed this way.
     * shengxi_baofa reaches the default case in activateHealing and returns false.
     */
    public static boolean activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId,
                                                 LivingEntity hitTarget) {
        String normalized = ModSpells.normalizeId(spellId);
        return validRecipient(caster, hitTarget) && activateHealing(level, caster, normalized, hitTarget);
    }

    public static boolean canProjectileHit(LivingEntity caster, LivingEntity target) {
        return validRecipient(caster, target);
    }

    /**
     * Repeats the per-spell checks from canCast, because the target's state at this point can
     * differ from when canCast ran.
     */
    private static boolean activateHealing(ServerLevel level, LivingEntity caster, String spellId, LivingEntity target) {
        return switch (spellId) {
            case "muling_shengxi" ->
                    target.m_21223_() < target.m_21233_()
                            && !target.m_21023_(ModEffects.MULING_SHENGXI.get())
                            && castMulingShengxi(level, caster, target);
            case "xue_guiyuan_shu" ->
                    (target.m_21223_() < target.m_21233_()
                            || target.m_21023_(com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING.get()))
                            && !target.m_21023_(ModEffects.XUE_GUIYUAN_RECOVERY.get())
                            && castXueGuiyuan(level, caster, target);
            default -> false;
        };
    }

    /**
     * Reporting happens only if m_147207_ accepted the effect. The reported amount is capped at
     * 140 × multiplier: missing 50 at multiplier 1.0 reports 50, while missing 200 reports 140.
     */
    private static boolean castMulingShengxi(ServerLevel level, LivingEntity caster, LivingEntity target) {
        float multiplier = ChangqingJue.healingMultiplier(caster);
        int amplifier = healingAmplifier(multiplier);
        float missingBefore = target.m_21233_() - target.m_21223_();
        boolean applied = target.m_147207_(new MobEffectInstance(
                ModEffects.MULING_SHENGXI.get(), 160, amplifier, false, true, true), caster);
        if (applied) {
            ChangqingJue.onHealingOther(caster, target, Math.min(missingBefore, 140.0F * multiplier));
            emitLifeBurst(level, caster, target, 34);
        }
        return applied;
    }

    /**
     * Always returns true once called. It removes BLEEDING, heals 120 × multiplier and reports up
     * to 220 × multiplier, so the reported figure can exceed the direct heal.
     */
    private static boolean castXueGuiyuan(ServerLevel level, LivingEntity caster, LivingEntity target) {
        float multiplier = ChangqingJue.healingMultiplier(caster);
        int amplifier = healingAmplifier(multiplier);
        float missingBefore = target.m_21233_() - target.m_21223_();
        target.m_21195_(com.example.immortal_cultivation_mod.magicritual.effect.ModEffects.BLEEDING.get());
        // Tested after BLEEDING is removed but before the heal. With m_21233_ 200, critical means
        // m_21223_ below 10.
        boolean critical = target.m_21223_() < target.m_21233_() * 0.05F;
        if (critical) {
            target.m_147207_(new MobEffectInstance(
                    ModEffects.STABILIZED.get(), STABILIZED_DURATION, 0, false, true, true), caster);
            if (caster instanceof ServerPlayer player) {
                player.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.xue_guiyuan_stabilized"));
            }
        }
        target.m_5634_(120.0F * multiplier);
        target.m_147207_(new MobEffectInstance(
                ModEffects.XUE_GUIYUAN_RECOVERY.get(), 100, amplifier, false, true, true), caster);
        ChangqingJue.onHealingOther(caster, target, Math.min(missingBefore, 220.0F * multiplier));
        emitBloodWoodBurst(level, caster, target, 52);
        return true;
    }

    private static boolean castShengxiBurst(ServerLevel level, LivingEntity caster) {
        // Takes 35% of missing health, clamps it to 100..250, then applies the multiplier. Missing
        // 40 gives 14, clamped to 100. Missing 1000 gives 350, clamped to 250, and multiplier 1.5
        // turns that into 375.
        float missing = Math.max(0.0F, caster.m_21233_() - caster.m_21223_());
        float amount = Mth.m_14036_(missing * 0.35F, 100.0F, 250.0F) * ChangqingJue.healingMultiplier(caster);
        caster.m_5634_(amount);
        emitLifeBurst(level, caster, caster, 70);
        return true;
    }

    private static int healingAmplifier(float multiplier) {
        // Multiplier 1.0 gives 0, 1.1 gives 1, and 1.25 or more gives 2. The 1.001 margin keeps
        // values such as 1.0005 at 0.
        return multiplier >= 1.25F ? 2 : multiplier > 1.001F ? 1 : 0;
    }

    /**
     * Requires a LivingEntity other than the caster, passing m_6084_, in the same level. Players
     * may pick any such entity; non-players need NpcProfile.areCombatAllies to return true.
     */
    private static boolean validRecipient(LivingEntity caster, Entity target) {
        return target instanceof LivingEntity living
                && living.m_6084_()
                && living.m_9236_() == caster.m_9236_()
                && living != caster
                && (caster instanceof Player || NpcProfile.areCombatAllies(caster, living));
    }

    /**
     * The main METHOD_QI_WOOD cloud is centred at 55% of the target's height. The second burst
     * uses count / 5 with a floor of 6: count 34 gives 6, and count 70 gives 14.
     */
    private static void emitLifeBurst(ServerLevel level, LivingEntity caster, LivingEntity target, int count) {
        level.m_8767_(
                ModParticles.METHOD_QI_WOOD.get(),
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(),
                count,
                0.8,
                target.m_20206_() * 0.45,
                0.8,
                0.09);
        level.m_8767_(
                ParticleTypes.f_123748_,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.45,
                target.m_20189_(),
                Math.max(6, count / 5),
                0.55,
                0.55,
                0.55,
                0.03);
        play(level, caster, target, 1.25F);
    }

    /**
     * Splits count evenly between blood and wood particles using integer division: 52 gives 26
     * each, and an odd count drops one.
     */
    private static void emitBloodWoodBurst(ServerLevel level, LivingEntity caster, LivingEntity target, int count) {
        level.m_8767_(
                ModParticles.METHOD_QI_BLOOD.get(),
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(),
                count / 2,
                0.7,
                target.m_20206_() * 0.4,
                0.7,
                0.07);
        level.m_8767_(
                ModParticles.METHOD_QI_WOOD.get(),
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.55,
                target.m_20189_(),
                count / 2,
                0.7,
                target.m_20206_() * 0.4,
                0.7,
                0.07);
        play(level, caster, target, 0.85F);
    }

    /**
     * The sound plays at the target's position, under PLAYERS for player casters and HOSTILE
     * otherwise.
     */
    private static void play(ServerLevel level, LivingEntity caster, LivingEntity target, float pitch) {
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_,
                caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.0F, pitch);
    }
}
