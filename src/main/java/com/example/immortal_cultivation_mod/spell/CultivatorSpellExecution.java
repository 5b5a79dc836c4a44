/*
 * Server-side actions behind cultivator spells. Most projectile spells follow the same path: build
 * the entity, clamp the charge to a 1–2 scale with areaScale, aim it in launch, run an optional
 * preparation hook, then add it to the level and return whether adding succeeded. Every hookless
 * overload passes the shared no-op hook. The rest of the class applies or strips effects on the
 * caster, stacks Lingbeng and releases it as an explosion, or hands off to LiuguangJianying,
 * SuiguiXingyun and LightBeamAttack.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.DingshenProjectileEntity;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.IgniteFlareProjectileEntity;
import com.example.immortal_cultivation_mod.entity.JinmangChuanshaProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LingzhiBulletProjectileEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SlidingWaterProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SmokeProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.WindBladeProjectileEntity;
import com.example.immortal_cultivation_mod.entity.XinliaoFireballEntity;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;
import com.example.immortal_cultivation_mod.forgecompat.ExplosionDamageCalculator;
import com.example.immortal_cultivation_mod.sound.ModSounds;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Spell actions shared by cultivator casters. */
public final class CultivatorSpellExecution {
    /**
     * A hook that does nothing, shared by every overload that takes no preparation step.
     */
    private static final Consumer<Entity> NO_PROJECTILE_HOOK = entity -> {
    };

    private CultivatorSpellExecution() {
    }

    public static boolean fireball(LivingEntity caster, LivingEntity target, float chargePercent) {
        return fireball(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    /**
     * Speed 1.5 and spread 1.0. The scale is set through setChargeScale rather than persistent
     * data.
     */
    public static boolean fireball(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        FireballProjectileEntity projectile = new FireballProjectileEntity(caster.m_9236_(), caster);
        projectile.setChargeScale(areaScale(chargePercent));
        if (!launch(caster, target, projectile, 1.5F, 1.0F, projectilePreparation))
            return false;
        // The cast sound plays only after the projectile was added. Its source is PLAYERS for
        // server players and HOSTILE for any other caster.
        caster.m_9236_().m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                ModSounds.FIREBALL_CAST.get(), caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.0F, 1.0F);
        return true;
    }

    public static boolean igniteFlare(LivingEntity caster, LivingEntity target, float chargePercent) {
        return igniteFlare(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean igniteFlare(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        IgniteFlareProjectileEntity projectile = new IgniteFlareProjectileEntity(caster.m_9236_(), caster);
        // The scale is stored in the projectile's persistent data under "ChargeScale". The wind
        // blade, sliding water, smoke and dingshen spells below use the same key.
        projectile.getPersistentData().m_128350_("ChargeScale", areaScale(chargePercent));
        return launch(caster, target, projectile, 1.8F, 0.0F, projectilePreparation);
    }

    public static boolean lingzhiBullet(LivingEntity caster, LivingEntity target, float chargePercent) {
        return lingzhiBullet(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean lingzhiBullet(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        LingzhiBulletProjectileEntity projectile = new LingzhiBulletProjectileEntity(caster.m_9236_(), caster);
        projectile.getPersistentData().m_128350_("ChargeScale", areaScale(chargePercent));
        // Speed 2.1 with no spread.
        return launch(caster, target, projectile, 2.1F, 0.0F, projectilePreparation);
    }

    public static boolean jinmangChuansha(LivingEntity caster, LivingEntity target) {
        return jinmangChuansha(caster, target, NO_PROJECTILE_HOOK);
    }

    public static boolean jinmangChuansha(LivingEntity caster, LivingEntity target,
            Consumer<Entity> projectilePreparation) {
        // Speed 4.5 with no spread and no charge scaling. The particle beam is drawn only if the
        // projectile was actually added.
        JinmangChuanshaProjectileEntity projectile = new JinmangChuanshaProjectileEntity(caster.m_9236_(), caster);
        boolean launched = launch(caster, target, projectile, 4.5F, 0.0F, projectilePreparation);
        if (launched && caster.m_9236_() instanceof ServerLevel server) {
            Vec3 eye = caster.m_146892_();
            // With no target, the beam points 24 blocks along the caster's m_20154_. Otherwise it
            // points at the target's predicted eye position.
            Vec3 aim = target == null ? eye.m_82549_(caster.m_20154_().m_82490_(24.0D))
                    : predictedPosition(caster, target, 0.35D);
            Vec3 delta = aim.m_82546_(eye);
            // Distance is capped at 24. At the full 24, offsets run 0.6, 1.35, … 23.85, which
            // gives 32 particles, and an aim point closer than 0.6 gives none.
            double distance = Math.min(24.0D, delta.m_82553_());
            // The fallback avoids normalising a zero-length vector when the aim point sits on the
            // eye.
            Vec3 direction = delta.m_82556_() < 1.0E-6D ? caster.m_20154_() : delta.m_82541_();
            // Trace the beam as a line of particles along the aim path.
            for (double offset = 0.6D; offset <= distance; offset += 0.75D) {
                Vec3 point = eye.m_82549_(direction.m_82490_(offset));
                server.m_8767_(ParticleTypes.f_175830_,
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.005D, 0.005D, 0.005D, 0.0D);
            }
        }
        return launched;
    }

    public static boolean windBlade(LivingEntity caster, LivingEntity target, float chargePercent) {
        return windBlade(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean windBlade(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        WindBladeProjectileEntity projectile = new WindBladeProjectileEntity(caster.m_9236_(), caster);
        projectile.getPersistentData().m_128350_("ChargeScale", areaScale(chargePercent));
        // Speed 1.9 with no spread.
        return launch(caster, target, projectile, 1.9F, 0.0F, projectilePreparation);
    }

    public static boolean slidingWater(LivingEntity caster, LivingEntity target, float chargePercent) {
        return slidingWater(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean slidingWater(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        SlidingWaterProjectileEntity projectile = new SlidingWaterProjectileEntity(caster.m_9236_(), caster);
        projectile.getPersistentData().m_128350_("ChargeScale", areaScale(chargePercent));
        // Speed 1.6 with no spread.
        return launch(caster, target, projectile, 1.6F, 0.0F, projectilePreparation);
    }

    public static boolean smokeArt(LivingEntity caster, LivingEntity target, float chargePercent) {
        return smokeArt(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean smokeArt(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        SmokeProjectileEntity projectile = new SmokeProjectileEntity(caster.m_9236_(), caster);
        projectile.getPersistentData().m_128350_("ChargeScale", areaScale(chargePercent));
        // The slowest projectile here, at speed 1.4 with spread 0.2.
        return launch(caster, target, projectile, 1.4F, 0.2F, projectilePreparation);
    }

    public static boolean dingshen(LivingEntity caster, LivingEntity target, float chargePercent) {
        return dingshen(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean dingshen(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        DingshenProjectileEntity projectile = new DingshenProjectileEntity(caster.m_9236_(), caster);
        projectile.getPersistentData().m_128350_("ChargeScale", areaScale(chargePercent));
        // Speed 1.9 with no spread, like the wind blade.
        return launch(caster, target, projectile, 1.9F, 0.0F, projectilePreparation);
    }

    public static boolean lightning(LivingEntity caster, LivingEntity target, boolean greaterSkill,
            float chargePercent) {
        return lightning(caster, target, greaterSkill, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean lightning(LivingEntity caster, LivingEntity target, boolean greaterSkill,
            float chargePercent, Consumer<Entity> projectilePreparation) {
        LightningProjectileEntity projectile = new LightningProjectileEntity(caster.m_9236_(), caster, greaterSkill);
        projectile.setChargeScale(areaScale(chargePercent));
        // The greater skill is both faster and tighter: speed 3.2 with spread 0.2, against 2.4
        // with 0.4.
        boolean launched = launch(caster, target, projectile, greaterSkill ? 3.2F : 2.4F,
                greaterSkill ? 0.2F : 0.4F, projectilePreparation);
        if (launched && caster.m_9236_() instanceof ServerLevel server) {
            Vec3 origin = caster.m_146892_();
            // The flash appears 0.9 blocks ahead of the caster's eye along m_20154_.
            SpellImpactParticles.lightning(server, origin.m_82549_(caster.m_20154_().m_82490_(0.9D)));
        }
        return launched;
    }

    public static boolean zhenshanPalm(LivingEntity caster, float chargePercent) {
        return zhenshanPalm(caster, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean zhenshanPalm(LivingEntity caster, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        // The palm takes its scale in the constructor and goes through no aiming, so the hook sees
        // it exactly as built.
        ZhenshanPalmEntity palm = new ZhenshanPalmEntity(caster.m_9236_(), caster, areaScale(chargePercent));
        projectilePreparation.accept(palm);
        return caster.m_9236_().m_7967_(palm);
    }

    public static boolean jinhuoXinliao(LivingEntity caster, LivingEntity target, float chargePercent) {
        return jinhuoXinliao(caster, target, chargePercent, NO_PROJECTILE_HOOK);
    }

    public static boolean jinhuoXinliao(LivingEntity caster, LivingEntity target, float chargePercent,
            Consumer<Entity> projectilePreparation) {
        // The target also goes into the constructor, and the scale is set through setVisualScale.
        XinliaoFireballEntity projectile = new XinliaoFireballEntity(caster.m_9236_(), caster, target);
        projectile.setVisualScale(areaScale(chargePercent));
        // Spawn slightly above the caster's eyes.
        Vec3 origin = caster.m_146892_().m_82520_(0.0D, 0.25D, 0.0D);
        // The position must be set before launch, because launch aims from the projectile's
        // current position.
        projectile.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
        // Without a target, launch is skipped. The velocity is set to Vec3.f_82478_ and the
        // projectile is added where it stands.
        if (target == null) {
            projectile.m_20256_(Vec3.f_82478_);
            projectilePreparation.accept(projectile);
            return caster.m_9236_().m_7967_(projectile);
        }
        return launch(caster, target, projectile, 1.35F, 0.0F, projectilePreparation);
    }

    public static boolean liuguangJianying(LivingEntity caster, float chargePercent) {
        // Passes the raw charge percent, unlike suiguiXingyun, which passes the clamped areaScale
        // value and the no-op hook.
        return LiuguangJianying.cast(caster, chargePercent);
    }

    public static boolean suiguiXingyun(LivingEntity caster, LivingEntity target, float chargePercent) {
        return SuiguiXingyun.cast(caster, target, areaScale(chargePercent), NO_PROJECTILE_HOOK);
    }

    public static boolean lightBeamVolley(LivingEntity caster, LivingEntity target) {
        // The direction is not normalised. With a target it is the vector from the caster's eye to
        // the predicted position, so its length varies with distance.
        Vec3 direction = target == null ? caster.m_20154_()
                : predictedPosition(caster, target, 0.35D).m_82546_(caster.m_146892_());
        return LightBeamAttack.prepareAndFireVolley(caster, direction);
    }

    /**
     * Fails when m_21223_ is already at or above m_21233_. Each success grants only 20 ticks at
     * amplifier 0, so healing lasts only while the spell keeps being cast.
     */
    public static boolean applyRegeneration(LivingEntity caster) {
        if (caster.m_21223_() >= caster.m_21233_())
            return false;
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19601_, 20, 0));
        return true;
    }

    /**
     * Applies an indefinite qi gathering effect; returns false if it is already active.
     */
    public static boolean applyQiGathering(LivingEntity caster) {
        if (caster.m_21023_(ModEffects.QI_GATHERING.get()))
            return false;
        // Duration -1 with no ambient flag and no particles, but with an icon, so a second cast is
        // refused by the check above instead of refreshing the effect.
        caster.m_7292_(new MobEffectInstance(ModEffects.QI_GATHERING.get(),
                -1, 0, false, false, true));
        if (caster.m_9236_() instanceof ServerLevel server && !(caster instanceof ServerPlayer)) {
            // Particles are shown for non-player casters only.
            server.m_8767_(ParticleTypes.f_123809_, caster.m_20185_(), caster.m_20186_() + caster.m_20206_() * 0.55D,
                    caster.m_20189_(), 24, 0.45D, 0.5D, 0.45D, 0.035D);
        }
        return true;
    }

    public static boolean applyCleanse(LivingEntity caster) {
        // The harmful effects are collected into a list first, so removal does not change the
        // effect collection while it is being streamed.
        List<MobEffect> harmful = caster.m_21220_().stream()
                .filter(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL)
                .map(MobEffectInstance::m_19544_).toList();
        if (harmful.isEmpty())
            return false;
        harmful.forEach(caster::m_21195_);
        return true;
    }

    /**
     * Each cast stacks. The amplifier rises by one up to 9, and the new duration (at least 20) is
     * added to what remains. For example, amplifier 2 with 100 ticks left plus durationTicks 60
     * gives amplifier 3 for 160 ticks. Always returns true.
     */
    public static boolean applyLingbeng(LivingEntity caster, int durationTicks) {
        MobEffectInstance old = caster.m_21124_(ModEffects.LINGBENG.get());
        int amplifier = old == null ? 0 : Math.min(9, old.m_19564_() + 1);
        int duration = Math.max(20, durationTicks) + (old == null ? 0 : old.m_19557_());
        caster.m_7292_(new MobEffectInstance(ModEffects.LINGBENG.get(), duration, amplifier,
                false, false, true));
        return true;
    }

    public static boolean releaseLingbeng(LivingEntity caster, Vec3 target) {
        // Without the effect, or off a ServerLevel, nothing is consumed and false is returned.
        MobEffectInstance effect = caster.m_21124_(ModEffects.LINGBENG.get());
        if (effect == null || !(caster.m_9236_() instanceof ServerLevel server))
            return false;
        // Power runs from 2 to 11. For example, amplifier 3 gives 5.
        float power = 2.0F + Math.min(9, effect.m_19564_());
        // The effect is removed before the blast, so one stack can be released only once.
        caster.m_21195_(ModEffects.LINGBENG.get());
        NativeSpellEffects.lingbengExplosion(server, target, power);
        if (caster instanceof CultivationNpc) {
            // Only the NPC's combat enemies take damage or knockback.
            SpellDestruction.explode(server, caster, null, npcEnemyOnlyExplosion(caster), target,
                    power, false, Level.ExplosionInteraction.BLOCK);
        } else {
            // A caster that is not an NPC uses the plain explode overload at the target point,
            // with no entity filter.
            SpellDestruction.explode(caster.m_9236_(), caster, target.f_82479_, target.f_82480_, target.f_82481_, power,
                    Level.ExplosionInteraction.BLOCK);
        }
        return true;
    }

    /**
     * Damage is limited to living entities that NpcProfile treats as the owner's combat enemies.
     * Every other entity gets a knockback multiplier of 0.
     */
    private static ExplosionDamageCalculator npcEnemyOnlyExplosion(
            LivingEntity owner) {
        return new ExplosionDamageCalculator() {
            private boolean canAffect(Entity entity) {
                return entity instanceof LivingEntity living && NpcProfile.isCombatEnemy(owner, living);
            }

            @Override
            public boolean shouldDamageEntity(Explosion explosion, Entity entity) {
                return canAffect(entity);
            }

            @Override
            public float getKnockbackMultiplier(Entity entity) {
                return canAffect(entity) ? super.getKnockbackMultiplier(entity) : 0.0F;
            }
        };
    }

    private static boolean launch(LivingEntity caster, LivingEntity target, Projectile projectile,
            float speed, float spread, Consumer<Entity> projectilePreparation) {
        if (target == null) {
            // With no target, the projectile follows the caster's m_146909_ and m_146908_ angles.
            projectile.m_37251_(caster, caster.m_146909_(), caster.m_146908_(), 0.0F, speed, spread);
        } else {
            // The aim vector runs from the projectile's own position, not the caster's eye, to the
            // predicted point. Projectiles positioned elsewhere before launch are aimed correctly.
            Vec3 aim = predictedPosition(caster, target, 0.35D).m_82546_(projectile.m_20182_());
            projectile.m_6686_(aim.f_82479_, aim.f_82480_, aim.f_82481_, speed, spread);
        }
        // The hook runs before the projectile is added to the level.
        projectilePreparation.accept(projectile);
        return caster.m_9236_().m_7967_(projectile);
    }

    /**
     * For example, a distance of 20 with lead 0.35 gives 0.35 + 0.24 = 0.59 ticks of the target's
     * m_20184_ added to its eye position. The 1.25 cap is reached at a distance of 75.
     */
    private static Vec3 predictedPosition(LivingEntity caster, LivingEntity target, double lead) {
        double distance = Math.sqrt(caster.m_20280_(target));
        // Distance approximates time of flight. Clamp the lead so fast-moving
        // targets do not produce extreme corrections.
        double flightTicks = Math.min(1.25D, lead + distance * 0.012D);
        return target.m_146892_().m_82549_(target.m_20184_().m_82490_(flightTicks));
    }

    /**
     * Clamps the charge to 1–2. For example, 0.4 becomes 1.0, 1.5 stays 1.5 and 3.0 becomes 2.0.
     */
    private static float areaScale(float chargePercent) {
        return Math.max(1.0F, Math.min(2.0F, chargePercent));
    }
}
