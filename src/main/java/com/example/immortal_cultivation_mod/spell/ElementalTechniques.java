/*
 * Casts a fixed set of elemental techniques and resolves the ones that travel as a generic trigger
 * projectile. cast first normalizes the id and enforces the sword requirement. It then keeps the
 * supplied target only if it is a live combat enemy in the caster's level and plays cast-time
 * visuals for spells that do not use a trigger projectile. Finally it dispatches to a helper that
 * spawns projectiles or area entities, or runs an instant dash or flash. Fourteen spells instead
 * launch a trigger projectile that carries the spell id and charge, and activateTriggeredSpell
 * takes an impact point and hit entity and spawns the real effect there. Each path returns a
 * boolean that becomes the caller's success result.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatFeedbackEvents;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.PetalTechniqueEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.example.immortal_cultivation_mod.entity.YaoguangFlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only holder; the private constructor below prevents instances.
 */
public final class ElementalTechniques {
    /**
     * Persistent-data key holding the game time until which dash protection lasts;
     * castLightningDash writes the current game time plus 6 ticks.
     */
    public static final String LIGHTNING_DASH_PROTECTION_UNTIL = "ImmortalCultivationLightningDashProtectionUntil";
    /**
     * Persistent-data key for the dash damage reduction fraction, written as 0.70 at full charge
     * and 0.50 otherwise.
     */
    public static final String LIGHTNING_DASH_DAMAGE_REDUCTION = "ImmortalCultivationLightningDashDamageReduction";
    /**
     * Hook that does nothing; cast uses it when no hook is given, and triggered activation always
     * passes it.
     */
    private static final Consumer<Entity> NO_PROJECTILE_HOOK = entity -> { };

    /**
     * Normalized ids of every technique handled here. isTechnique and canCast reject ids outside
     * this set, and each of the 23 ids has its own case in cast; an id with no case falls to false
     * there.
     */
    private static final Set<String> SPELLS = Set.of(
            "jinfeng_zhi",
            "wanren_chuanxin",
            "jingji_tusheng",
            "wanteng_jiaosha",
            "yanbao_dan",
            "chiyan_longjuan",
            "tianyun_fencheng",
            "luohua_chanshen",
            "baihua_zang",
            "pokong_jianhen",
            "sanjian_zhuiming",
            "diyan_qiang",
            "shanbeng_yin",
            "shuiren_lianzhan",
            "canglang_chong",
            "leishan",
            "wulei_hongding",
            "bingzhui_yu",
            "hanyu_fengdi",
            "yaoguang_shan",
            "tianguang_guansha",
            "yingxi",
            "tianfeng_zhui"
    );

    private ElementalTechniques() {
    }

    /**
     * The id is normalized before the lookup, so any spelling that ModSpells.normalizeId maps to a
     * listed id is accepted.
     */
    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    /**
     * Same check as the charged overload, at a charge scale of 1.0.
     */
    public static boolean canCast(LivingEntity caster, LivingEntity suppliedTarget, String spellId) {
        return canCast(caster, suppliedTarget, spellId, 1.0F);
    }

    /**
     * Only the two sword techniques depend on the caster: they need a main-hand item that
     * isSwordWeapon accepts. Every other listed id passes.
     */
    public static boolean canCast(LivingEntity caster, LivingEntity suppliedTarget, String spellId, float chargeScale) {
        String id = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(id)) {
            return false;
        }
        if ("yingxi".equals(id)) {
            return true;
        }
        if ("wulei_hongding".equals(id)) {
            return true;
        }
        if ("luohua_chanshen".equals(id)) {
            return true;
        }
        if ("pokong_jianhen".equals(id)) {
            return isSwordWeapon(caster);
        }
        if ("sanjian_zhuiming".equals(id)) {
            return isSwordWeapon(caster);
        }
        return true;
    }

    /**
     * Casts at charge scale 1.0 with the no-op hook.
     */
    public static boolean cast(LivingEntity caster, LivingEntity target, String spellId) {
        return cast(caster, target, spellId, 1.0F, NO_PROJECTILE_HOOK);
    }

    /**
     * Casts at charge scale 1.0; the hook receives each spawned entity before it enters the level.
     */
    public static boolean cast(LivingEntity caster, LivingEntity suppliedTarget, String spellId, Consumer<Entity> projectileHook) {
        return cast(caster, suppliedTarget, spellId, 1.0F, projectileHook);
    }

    /**
     * Returns false outside a server level, when a sword technique lacks a sword, or when the id
     * has no case. A target that fails validEnemyTarget becomes null, and helpers then aim along
     * the caster's look vector instead.
     */
    public static boolean cast(LivingEntity caster, LivingEntity suppliedTarget, String spellId, float chargeScale,
                               Consumer<Entity> projectileHook) {
        if (!(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Charge is clamped once here and passed down. fullCharge selects the stronger numbers
        // used below and inside the helpers.
        float chargeScaleValue = SpellCharge.clamp(chargeScale);
        boolean fullCharge = SpellCharge.isFull(chargeScaleValue);
        String id = ModSpells.normalizeId(spellId);
        // cast does not depend on canCast having been called first, so the sword requirement is
        // enforced again here.
        if (("pokong_jianhen".equals(id) || "sanjian_zhuiming".equals(id)) && !isSwordWeapon(caster)) {
            return false;
        }
        LivingEntity target = validEnemyTarget(caster, suppliedTarget);
        // Trigger projectiles play their effects on impact instead of at cast time.
        if (!usesTriggerProjectile(id)) {
            ElementalSpellVfx.cast(level, caster, target, id);
        }
        return switch (id) {
            // Full charge raises the launch speed from 3.65 to 4.8, with no spread in either case.
            case "jinfeng_zhi" -> projectile(level, caster, target, ElementalTechniqueProjectileEntity.Kind.JINFENG_ZHI,
                    fullCharge ? 4.8F : 3.65F, 0.0F, chargeScaleValue, projectileHook);
            case "wanren_chuanxin" -> castSixBlades(level, caster, target, chargeScaleValue, projectileHook);
            // These ids send a trigger projectile, and their real effect starts in
            // activateTriggeredSpell on impact. Keep this list identical to usesTriggerProjectile
            // so that skipping the cast visuals applies to exactly these spells.
            case "jingji_tusheng", "wanteng_jiaosha", "chiyan_longjuan", "tianyun_fencheng", "luohua_chanshen",
                    "baihua_zang", "sanjian_zhuiming", "diyan_qiang", "shanbeng_yin", "wulei_hongding", "bingzhui_yu",
                    "tianguang_guansha", "yingxi", "tianfeng_zhui" -> triggerProjectile(level, caster, target, id,
                    chargeScaleValue, projectileHook);
            // Speed is fixed at 1.65; charge reaches this projectile only through setChargeScale.
            case "yanbao_dan" -> projectile(level, caster, target, ElementalTechniqueProjectileEntity.Kind.YANBAO_DAN,
                    1.65F, 0.0F, chargeScaleValue, projectileHook);
            case "pokong_jianhen" -> castSpaceScar(level, caster, target, chargeScaleValue, projectileHook);
            case "shuiren_lianzhan" -> castWaterCrescents(level, caster, target, chargeScaleValue, projectileHook);
            // The wave, the dash and the flash take no target and act from the caster's position.
            case "canglang_chong" -> castWave(level, caster, chargeScaleValue, projectileHook);
            // The dash spawns no entity and returns true on every path.
            case "leishan" -> castLightningDash(level, caster, chargeScaleValue);
            // The frost area starts at the caster's feet, faces the look direction, and gets no
            // target.
            case "hanyu_fengdi" -> spawnArea(level, caster, caster.m_20182_(), caster.m_20154_(), null, ElementalTechniqueAreaEntity.Kind.HANYU_FENGDI, chargeScaleValue, projectileHook);
            case "yaoguang_shan" -> castLightFlash(level, caster, chargeScaleValue);
            default -> false;
        };
    }

    /**
     * Launches from 0.55 blocks ahead of the eyes. With a target it aims at the target's eyes plus
     * 0.35 of its current velocity as a simple lead; a target moving 0.2 per tick sideways shifts
     * the aim point by 0.07. The hook runs before the spawn call, so it can adjust the entity
     * before it enters the world.
     */
    private static boolean projectile(ServerLevel level, LivingEntity caster, LivingEntity target,
                                      ElementalTechniqueProjectileEntity.Kind kind, float speed, float inaccuracy, float chargeScale,
                                      Consumer<Entity> projectileHook) {
        ElementalTechniqueProjectileEntity projectile = new ElementalTechniqueProjectileEntity(level, caster, kind);
        projectile.setChargeScale(chargeScale);
        Vec3 start = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(0.55));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        Vec3 motion = target == null
                ? caster.m_20154_()
                : target.m_146892_().m_82549_(target.m_20184_().m_82490_(0.35)).m_82546_(start);
        projectile.m_6686_(motion.f_82479_, motion.f_82480_, motion.f_82481_, speed, inaccuracy);
        projectileHook.accept(projectile);
        return level.m_7967_(projectile);
    }

    /**
     * Aims the same way as projectile but always at speed 3.25 with no spread. The entity carries
     * the spell id and charge so that its impact can resolve the effect later.
     */
    private static boolean triggerProjectile(ServerLevel level, LivingEntity caster, LivingEntity target, String spellId,
                                             float chargeScale, Consumer<Entity> projectileHook) {
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, caster, spellId, chargeScale);
        Vec3 start = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(0.55));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        Vec3 motion = target == null
                ? caster.m_20154_()
                : target.m_146892_().m_82549_(target.m_20184_().m_82490_(0.35)).m_82546_(start);
        projectile.m_6686_(motion.f_82479_, motion.f_82480_, motion.f_82481_, 3.25F, 0.0F);
        projectileHook.accept(projectile);
        return level.m_7967_(projectile);
    }

    /**
     * Spawns six blades that share one random group id and the validated target. Each blade also
     * gets a value that grows by 2 per blade, from 8 for the first to 18 for the sixth.
     */
    private static boolean castSixBlades(ServerLevel level, LivingEntity caster, LivingEntity suppliedTarget, float chargeScale,
                                         Consumer<Entity> projectileHook) {
        SpellCharge.isFull(chargeScale);
        LivingEntity target = validEnemyTarget(caster, suppliedTarget);
        UUID id = UUID.randomUUID();
        // Builds a frame around the look direction: right is forward crossed with world up, and up
        // is right crossed with forward.
        Vec3 forward = caster.m_20154_().m_82541_();
        Vec3 right = forward.m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        // Looking straight up or down makes the cross product zero, so a fixed X axis stands in
        // for right and up is derived from it.
        if (right.m_82556_() < 0.00001) {
            right = new Vec3(1.0, 0.0, 0.0);
        }
        Vec3 up = right.m_82537_(forward).m_82541_();
        boolean spawned = false;
        // Six blades arranged in a ring around the caster's line of sight.
        for (int i = 0; i < 6; i++) {
            // Blade i sits at i times 60 degrees on a circle of radius 1.35 in the right/up plane,
            // 0.25 ahead of the eyes; blade 0 lies 1.35 to the right and blade 1 sits about 0.68
            // right and 1.17 up.
            double angle = Math.PI * 2.0 * i / 6.0;
            Vec3 radial = right.m_82490_(Math.cos(angle) * 1.35).m_82549_(up.m_82490_(Math.sin(angle) * 1.35));
            Vec3 start = caster.m_146892_().m_82549_(forward.m_82490_(0.25)).m_82549_(radial);
            ElementalTechniqueProjectileEntity blade = new ElementalTechniqueProjectileEntity(level, caster,
                    ElementalTechniqueProjectileEntity.Kind.WANREN_CHUANXIN);
            blade.setChargeScale(chargeScale);
            blade.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            blade.configureBlade(id, target, 8 + i * 2);
            projectileHook.accept(blade);
            // The result is true if at least one blade spawned.
            spawned |= level.m_7967_(blade);
        }
        // Players use the player sound category; any other caster uses hostile.
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12012_, caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.0F, 1.65F);
        return spawned;
    }

    /**
     * Fires three crescents, i = -1, 0 and 1, stacked 0.10 apart vertically and fanned around the
     * aim line.
     */
    private static boolean castWaterCrescents(ServerLevel level, LivingEntity caster, LivingEntity target, float chargeScale,
                                              Consumer<Entity> projectileHook) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        boolean spawned = false;
        for (int i = -1; i <= 1; i++) {
            ElementalTechniqueProjectileEntity crescent = new ElementalTechniqueProjectileEntity(level, caster,
                    ElementalTechniqueProjectileEntity.Kind.SHUIREN_LIANZHAN);
            crescent.setChargeScale(chargeScale);
            Vec3 start = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(0.55));
            crescent.m_6034_(start.f_82479_, start.f_82480_ + i * 0.10, start.f_82481_);
            // Unlike projectile, there is no velocity lead here; the crescents aim straight at the
            // target's eyes.
            Vec3 motion = target == null ? caster.m_20154_() : target.m_146892_().m_82546_(start);
            // Side crescents rotate about the vertical axis by 4.5 degrees, or 2.25 at full
            // charge, so full charge gives a tighter fan; the middle one is not rotated.
            motion = motion.m_82541_().m_82524_((float) Math.toRadians(i * (fullCharge ? 2.25 : 4.5)));
            // Speed is 2.75 at full charge and 2.15 otherwise.
            crescent.m_6686_(motion.f_82479_, motion.f_82480_, motion.f_82481_, fullCharge ? 2.75F : 2.15F, 0.0F);
            projectileHook.accept(crescent);
            spawned |= level.m_7967_(crescent);
        }
        return spawned;
    }

    /**
     * The meteor's target point is first dropped to the ground below the requested point.
     */
    private static boolean activateMeteor(ServerLevel level, LivingEntity caster, Vec3 target, float chargeScale) {
        Vec3 groundedTarget = groundPosition(caster, target);
        TianyunFenchengMeteorEntity meteor = new TianyunFenchengMeteorEntity(level, caster, groundedTarget, chargeScale);
        return level.m_7967_(meteor);
    }

    /**
     * The factory may return null, which counts as failure with nothing spawned and the hook not
     * called.
     */
    private static boolean castLuohua(ServerLevel level, LivingEntity caster, LivingEntity target, float chargeScale,
                                      Consumer<Entity> projectileHook) {
        PetalTechniqueEntity petal = PetalTechniqueEntity.createLuohua(level, caster, target, chargeScale);
        if (petal == null) {
            return false;
        }
        projectileHook.accept(petal);
        return level.m_7967_(petal);
    }

    private static boolean castSpaceScar(ServerLevel level, LivingEntity caster, LivingEntity target, float chargeScale,
                                         Consumer<Entity> projectileHook) {
        if (!isSwordWeapon(caster)) {
            return false;
        }
        // A target within 3.35 blocks (11.2225 is 3.35 squared) and in line of sight also takes a
        // normal melee hit after a main-hand swing: players through their attack, mobs through
        // theirs.
        if (target != null && caster.m_20280_(target) <= 11.2225D && caster.m_142582_(target)) {
            caster.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true);
            if (caster instanceof net.minecraft.world.entity.player.Player player) {
                player.m_5706_(target);
            } else if (caster instanceof net.minecraft.world.entity.Mob mob) {
                mob.m_7327_(target);
            }
        }
        // Phase cycles through 0, 1 and 2 from game time plus entity id, giving a base roll of
        // -24, 0 or +24 degrees minus 0.22 of the pitch. Phase 2 with pitch -10 gives 24 + 2.2 =
        // 26.2. floorMod keeps the phase non-negative even if the int sum wraps negative.
        int phase = Math.floorMod((int) (level.m_46467_() + caster.m_19879_()), 3);
        float roll = (phase - 1) * 24.0F - caster.m_146909_() * 0.22F;
        SwordTechniqueProjectileEntity scar = SwordTechniqueProjectileEntity.createPokong(level, caster, target, chargeScale, roll);
        projectileHook.accept(scar);
        return level.m_7967_(scar);
    }

    /**
     * Three swords share one group id and get indices 0 to 2. Within this class this runs only
     * from triggered activation, with a non-null target.
     */
    private static boolean castPursuitSwords(ServerLevel level, LivingEntity caster, LivingEntity target, float chargeScale,
                                             Consumer<Entity> projectileHook) {
        if (!isSwordWeapon(caster)) {
            return false;
        }
        UUID id = UUID.randomUUID();
        boolean spawned = false;
        for (int i = 0; i < 3; i++) {
            SwordTechniqueProjectileEntity sword = SwordTechniqueProjectileEntity.createPursuitSword(level, caster, target, chargeScale, id, i);
            projectileHook.accept(sword);
            spawned |= level.m_7967_(sword);
        }
        return spawned;
    }

    /**
     * Starts 1.5 blocks ahead of the feet along the flattened look direction, so looking up or
     * down does not tilt the wave.
     */
    private static boolean castWave(ServerLevel level, LivingEntity caster, float chargeScale, Consumer<Entity> projectileHook) {
        Vec3 forward = horizontal(caster.m_20154_());
        Vec3 start = caster.m_20182_().m_82549_(forward.m_82490_(1.5));
        return spawnArea(level, caster, start, forward, null, ElementalTechniqueAreaEntity.Kind.CANGLANG_CHONG, chargeScale, projectileHook);
    }

    /**
     * Returns false when the factory yields null; otherwise the hook runs before the spawn call.
     */
    private static boolean spawnArea(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 direction,
                                     LivingEntity target, ElementalTechniqueAreaEntity.Kind kind, float chargeScale,
                                     Consumer<Entity> projectileHook) {
        ElementalTechniqueAreaEntity area = ElementalTechniqueAreaEntity.create(level, caster, kind, start, direction, target, chargeScale);
        if (area == null) {
            return false;
        }
        projectileHook.accept(area);
        return level.m_7967_(area);
    }

    /**
     * Decides which spells skip cast-time visuals in cast; it matches the trigger case list there.
     */
    private static boolean usesTriggerProjectile(String spellId) {
        return switch (ModSpells.normalizeId(spellId)) {
            case "jingji_tusheng", "wanteng_jiaosha", "chiyan_longjuan", "tianyun_fencheng",
                    "luohua_chanshen", "baihua_zang", "sanjian_zhuiming", "diyan_qiang", "shanbeng_yin",
                    "wulei_hongding", "bingzhui_yu", "tianguang_guansha", "yingxi", "tianfeng_zhui" -> true;
            default -> false;
        };
    }

    /**
     * Resolves the effect at charge scale 1.0.
     */
    public static boolean activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId, Vec3 impact, LivingEntity hitTarget) {
        return activateTriggeredSpell(level, caster, spellId, impact, hitTarget, 1.0F);
    }

    /**
     * Resolves a trigger projectile's effect at its impact point. The spells that need a creature
     * (luohua_chanshen, sanjian_zhuiming, wulei_hongding and yingxi) return false when no enemy
     * was hit, so a terrain hit does nothing for them.
     */
    public static boolean activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId, Vec3 impact,
                                                 LivingEntity hitTarget, float chargeScale) {
        float charge = SpellCharge.clamp(chargeScale);
        String id = ModSpells.normalizeId(spellId);
        // The hit entity is kept only if it is a combat enemy; unlike cast, its liveness and level
        // are not checked here.
        LivingEntity target = hitTarget != null && NpcProfile.isCombatEnemy(caster, hitTarget) ? hitTarget : null;
        return switch (id) {
            // centeredGroundImpact centers the area on the struck enemy's feet when there is one
            // and otherwise keeps the raw impact point.
            case "jingji_tusheng" -> activateArea(level, caster, centeredGroundImpact(impact, target), target, ElementalTechniqueAreaEntity.Kind.JINGJI_TUSHENG, true, id, charge);
            case "wanteng_jiaosha" -> activateArea(level, caster, impact, target, ElementalTechniqueAreaEntity.Kind.WANTENG_JIAOSHA, true, id, charge);
            case "chiyan_longjuan" -> activateArea(level, caster, impact, target, ElementalTechniqueAreaEntity.Kind.CHIYAN_LONGJUAN, true, id, charge);
            case "tianyun_fencheng" -> activateMeteor(level, caster, centeredGroundImpact(impact, target), charge);
            case "luohua_chanshen" -> target != null && castLuohua(level, caster, target, charge, NO_PROJECTILE_HOOK);
            case "baihua_zang" -> activateBaihua(level, caster, impact, id, charge);
            case "sanjian_zhuiming" -> target != null && castPursuitSwords(level, caster, target, charge, NO_PROJECTILE_HOOK);
            case "diyan_qiang" -> activateArea(level, caster, centeredGroundImpact(impact, target), target, ElementalTechniqueAreaEntity.Kind.DIYAN_QIANG, true, id, charge);
            case "shanbeng_yin" -> activateArea(level, caster, centeredGroundImpact(impact, target), target, ElementalTechniqueAreaEntity.Kind.SHANBENG_YIN, true, id, charge);
            // This area centers on the target's position rather than the impact point.
            case "wulei_hongding" -> target != null && activateArea(level, caster, target.m_20182_(), target, ElementalTechniqueAreaEntity.Kind.WULEI_HONGDING, true, id, charge);
            case "bingzhui_yu" -> activateArea(level, caster, impact, target, ElementalTechniqueAreaEntity.Kind.BINGZHUI_YU, true, id, charge);
            case "tianguang_guansha" -> activateArea(level, caster, impact, target, ElementalTechniqueAreaEntity.Kind.TIANGUANG_GUANSHA, true, id, charge);
            case "yingxi" -> target != null && activateShadowStrike(level, caster, target, id, charge);
            // Only this spell passes grounded as false, so its area stays at the raw impact
            // height, which can be mid-air.
            case "tianfeng_zhui" -> activateArea(level, caster, impact, target, ElementalTechniqueAreaEntity.Kind.TIANFENG_ZHUI, false, id, charge);
            default -> false;
        };
    }

    /**
     * The position is dropped to the ground only when grounded is set. Impact visuals play only
     * after a successful spawn, at that resolved position.
     */
    private static boolean activateArea(ServerLevel level, LivingEntity caster, Vec3 position, LivingEntity target,
                                        ElementalTechniqueAreaEntity.Kind kind, boolean grounded, String spellId,
                                        float chargeScale) {
        Vec3 resolved = grounded ? groundPosition(caster, position) : position;
        boolean spawned = spawnArea(level, caster, resolved, caster.m_20154_(), target, kind, chargeScale, NO_PROJECTILE_HOOK);
        if (spawned) {
            ElementalSpellVfx.castAtImpact(level, caster, resolved, spellId);
        }
        return spawned;
    }

    /**
     * Grounds the impact, spawns the petal field, and plays impact visuals only if the spawn
     * succeeded; a null petal returns false.
     */
    private static boolean activateBaihua(ServerLevel level, LivingEntity caster, Vec3 impact, String spellId,
                                          float chargeScale) {
        Vec3 resolved = groundPosition(caster, impact);
        PetalTechniqueEntity petal = PetalTechniqueEntity.createBaihua(level, caster, resolved, chargeScale);
        boolean spawned = petal != null && level.m_7967_(petal);
        if (spawned) {
            ElementalSpellVfx.castAtImpact(level, caster, resolved, spellId);
        }
        return spawned;
    }

    private static Vec3 centeredGroundImpact(Vec3 impact, LivingEntity target) {
        return target == null ? impact : target.m_20182_();
    }

    /**
     * The destination search runs here only as a gate, so visuals never play for a strike that
     * cannot land. castShadowStrike then repeats the search to get the actual position.
     */
    private static boolean activateShadowStrike(ServerLevel level, LivingEntity caster, LivingEntity target, String spellId,
                                                float chargeScale) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        if (findShadowDestination(level, caster, target, fullCharge) == null) {
            return false;
        }
        ElementalSpellVfx.castAtImpact(level, caster, target.m_20191_().m_82399_(), spellId);
        return castShadowStrike(level, caster, target, chargeScale);
    }

    /**
     * Barrier damage at charge scale 1.0.
     */
    public static float triggerBarrierDamage(String spellId) {
        return triggerBarrierDamage(spellId, 1.0F);
    }

    /**
     * Each listed spell has its own base, and every other id uses 180, for example jingji_tusheng.
     * SpellCharge.damage then scales the base by the charge.
     */
    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        float base = switch (ModSpells.normalizeId(spellId)) {
            case "tianyun_fencheng" -> 1600.0F;
            case "tianguang_guansha" -> 950.0F;
            case "shanbeng_yin" -> 900.0F;
            case "tianfeng_zhui" -> 600.0F;
            case "baihua_zang" -> 640.0F;
            case "yingxi" -> 100.0F;
            default -> 180.0F;
        };
        return SpellCharge.damage(base, chargeScale);
    }

    private static boolean castLightningDash(ServerLevel level, LivingEntity caster, float chargeScale) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        // Range is 8, or 12 at full charge, times 1.25 when the caster's momentum is at least 50;
        // a full charge with momentum 60 gives 15 blocks.
        double range = (fullCharge ? 12.0 : 8.0) * (GangtingXiaokongLu.momentum(caster) >= 50.0F ? 1.25 : 1.0);
        Vec3 start = caster.m_20182_();
        Vec3 forward = caster.m_20154_().m_82541_();
        Vec3 eye = caster.m_146892_();
        // A block raycast from the eyes along the look vector over the full range finds the first
        // wall in the path.
        BlockHitResult block = level.m_45547_(new ClipContext(eye, eye.m_82549_(forward.m_82490_(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Stop short of any wall in the dash path.
        double traveled = block.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? Math.max(0.0, eye.m_82554_(block.m_82450_()) - 0.65)
                : range;
        // The end point is measured from the feet, even though the travelled distance was taken
        // along the eye ray.
        Vec3 end = start.m_82549_(forward.m_82490_(traveled));
        // If a forcefield intercepts the path, the dash ends here with true: no damage, movement
        // or protection is applied.
        if (ForcefieldCenterBehavior.interceptAttackPath(caster, eye, end.m_82520_(0.0, caster.m_20192_(), 0.0), 55.0F)) {
            return true;
        }
        // The sweep box is the caster's box stretched over the whole move and grown by 0.65. Each
        // candidate must also have its box, grown by 0.55, crossed by the feet-level segment from
        // start to end.
        AABB sweep = caster.m_20191_().m_82369_(end.m_82546_(start)).m_82400_(0.65);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, sweep, candidate -> candidate != caster
                && NpcProfile.isCombatEnemy(caster, candidate)
                && candidate.m_20191_().m_82400_(0.55).m_82371_(start, end).isPresent())) {
            // Deals 55 base damage scaled by charge. Particles appear only on targets that the hit
            // actually damaged.
            if (CombatFeedbackEvents.hurtWithFlags(target, caster.m_269291_().m_269104_(caster, caster),
                    SpellDamageHelper.damage(caster, SpellCharge.damage(55.0F, chargeScale), ModSpells.get("leishan")), 8)) {
                Vec3 center = target.m_20191_().m_82399_();
                level.m_8767_(ParticleTypes.f_175830_, center.f_82479_, center.f_82480_, center.f_82481_, 22, 0.36D, target.m_20206_() * 0.36D, 0.36D, 0.14D);
                level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), center.f_82479_, center.f_82480_, center.f_82481_, 16, 0.30D, target.m_20206_() * 0.32D, 0.30D, 0.09D);
            }
        }
        // Protection lasts 6 ticks past the current game time, the same length as the 6-tick
        // effect applied below.
        caster.getPersistentData().m_128356_(LIGHTNING_DASH_PROTECTION_UNTIL, level.m_46467_() + 6L);
        caster.getPersistentData().m_128350_(LIGHTNING_DASH_DAMAGE_REDUCTION, fullCharge ? 0.70F : 0.50F);
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 6, 0, false, false, false));
        emitLine(level, start.m_82520_(0.0, caster.m_20206_() * 0.5, 0.0), end.m_82520_(0.0, caster.m_20206_() * 0.5, 0.0), ModParticles.METHOD_QI_THUNDER.get(), 0.22);
        emitLightningAfterimages(level, caster, start, end);
        // The caster moves only after damage, and start and end were fixed before the move, so the
        // particle trails and the dash feedback use the original path.
        caster.m_6021_(end.f_82479_, end.f_82480_, end.f_82481_);
        CombatFeedbackEvents.dashTravel(caster, start, end, fullCharge ? 0.8F : 0.5F);
        caster.m_20256_(forward.m_82490_(fullCharge ? 0.78 : 0.45));
        // Marks the entity so that the new velocity set above is sent to clients.
        caster.f_19864_ = true;
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12089_,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.8F, 1.7F);
        level.m_8767_(ParticleTypes.f_175830_, end.f_82479_, end.f_82480_ + 0.08, end.f_82481_, 18, 0.45, 0.12, 0.45, 0.12);
        // Returns true whether or not anything was hit.
        return true;
    }

    /**
     * Draws three ghost frames at 1/4, 2/4 and 3/4 of the path. Each frame is a column of seven
     * particle rings: radius 0.24 for the bottom two rows, 0.14 for the top row, and 0.34 for the
     * rest.
     */
    private static void emitLightningAfterimages(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
        Vec3 movement = end.m_82546_(start);
        for (int frame = 1; frame <= 3; frame++) {
            Vec3 center = start.m_82549_(movement.m_82490_(frame / 4.0));
            for (int row = 0; row < 7; row++) {
                double height = caster.m_20206_() * row / 7.0;
                double radius = row < 2 ? 0.24 : row > 5 ? 0.14 : 0.34;
                level.m_8767_(ModParticles.METHOD_QI_THUNDER.get(), center.f_82479_, center.f_82480_ + height,
                        center.f_82481_, 2, radius, 0.025, radius, 0.0);
            }
        }

        // Jagged bolt along the dash path.
        Vec3 previous = start.m_82520_(0.0, caster.m_20206_() * 0.52, 0.0);
        // Sixteen segments, each jittered by up to 0.14 sideways and 0.11 vertically around 0.52
        // of the caster's height. Each segment starts where the last one ended, so the bolt stays
        // continuous.
        for (int segment = 1; segment <= 16; segment++) {
            double progress = segment / 16.0;
            Vec3 jitter = new Vec3((level.f_46441_.m_188500_() - 0.5) * 0.28,
                    caster.m_20206_() * 0.52 + (level.f_46441_.m_188500_() - 0.5) * 0.22,
                    (level.f_46441_.m_188500_() - 0.5) * 0.28);
            Vec3 current = start.m_165921_(end, progress).m_82549_(jitter);
            emitLine(level, previous, current, ParticleTypes.f_175830_, 0.12);
            previous = current;
        }
    }

    private static boolean castLightFlash(ServerLevel level, LivingEntity caster, float chargeScale) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        // The radius is 6, or 8 at full charge, and sets both the bloom size and the search box.
        double radius = fullCharge ? 8.0D : 6.0D;
        // The bloom entity may fail to be created; damage still applies without it.
        YaoguangFlashEntity bloom = ModEntities.YAOGUANG_FLASH.get().m_20615_(level);
        if (bloom != null) {
            Vec3 center = caster.m_20191_().m_82399_();
            bloom.setRadius((float) radius);
            bloom.m_6027_(center.f_82479_, center.f_82480_, center.f_82481_);
            level.m_7967_(bloom);
        }
        // The search is an axis-aligned box grown by the radius, so its corners reach farther than
        // a sphere of that radius.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, caster.m_20191_().m_82400_(radius),
                candidate -> candidate != caster && NpcProfile.isCombatEnemy(caster, candidate))) {
            // Dark targets, as decided by isDark, take a base of 50 instead of 20 before charge
            // scaling.
            float base = isDark(target) ? 50.0F : 20.0F;
            if (target.m_6469_(caster.m_269291_().m_269104_(caster, caster), SpellDamageHelper.damage(caster, SpellCharge.damage(base, chargeScale), ModSpells.get("yaoguang_shan")))) {
                // Only targets that were actually damaged get the effect (80 ticks at full charge,
                // 50 otherwise) and the follow-up steps below.
                target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, fullCharge ? 80 : 50, 0, false, true, true));
                level.m_8767_(ModParticles.METHOD_QI_YANG.get(), target.m_20185_(), target.m_20188_() + 0.16, target.m_20189_(), 7, 0.30D, 0.18D, 0.30D, 0.025D);
                // Blinded mobs lose track of the caster.
                if (target instanceof net.minecraft.world.entity.Mob mob && mob.m_5448_() == caster) {
                    mob.m_6710_(null);
                    mob.m_21573_().m_26573_();
                }
                // Full charge adds a 20-tick daze. A player's spell preparation is interrupted
                // only if the daze was applied, while an NPC's cast ends whether or not the daze
                // took.
                if (fullCharge) {
                    boolean dazed = target.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(), 20, 0, false, true, true), caster);
                    if (dazed) {
                        target.m_5810_();
                    }
                    if (dazed && target instanceof ServerPlayer struckPlayer) {
                        CombatStateManager.interruptSpellPreparation(struckPlayer);
                    }
                    if (target instanceof CultivationNpc npc) {
                        npc.endNpcCast();
                    }
                }
                if (isDark(target)) {
                    level.m_8767_(ModParticles.METHOD_QI_YANG.get(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                            target.m_20189_(), 18, 0.32D, target.m_20206_() * 0.35D, 0.32D, 0.075D);
                    level.m_8767_(ParticleTypes.f_123762_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55,
                            target.m_20189_(), 10, 0.28D, target.m_20206_() * 0.30D, 0.28D, 0.035D);
                }
            }
        }
        level.m_8767_(ParticleTypes.f_123747_, caster.m_20185_(), caster.m_20188_(), caster.m_20189_(), 3, 0.3, 0.3, 0.3, 0.0);
        level.m_8767_(ModParticles.METHOD_QI_YANG.get(), caster.m_20185_(), caster.m_20188_(), caster.m_20189_(), 80, 3.0, 2.0, 3.0, 0.22);
        SpellImpactParticles.shockRing(level, caster.m_20182_().m_82520_(0.0, caster.m_20206_() * 0.5, 0.0), ModParticles.METHOD_QI_YANG.get(), 0.45D, 42, 0.31D);
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11739_,
                caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 1.0F, 1.8F);
        // Returns true even when nothing was in range.
        return true;
    }

    private static boolean castShadowStrike(ServerLevel level, LivingEntity caster, LivingEntity target, float chargeScale) {
        boolean fullCharge = SpellCharge.isFull(chargeScale);
        // The search runs again here, with the same inputs as the gate in activateShadowStrike.
        Vec3 destination = findShadowDestination(level, caster, target, fullCharge);
        if (destination == null) {
            return false;
        }

        Vec3 eye = caster.m_146892_();
        Vec3 targetEye = target.m_146892_();
        // A forcefield on the line to the target's eyes ends the strike with true, before any
        // movement or damage.
        if (ForcefieldCenterBehavior.interceptAttackPath(caster, eye, targetEye, 100.0F)) {
            return true;
        }

        Vec3 old = caster.m_20182_();
        level.m_8767_(ModParticles.METHOD_QI_YIN.get(), old.f_82479_, old.f_82480_ + 0.08, old.f_82481_, 24, 0.38, 0.08, 0.38, 0.025);
        level.m_8767_(ParticleTypes.f_123755_, old.f_82479_, old.f_82480_ + 0.15, old.f_82481_, 12, 0.32, 0.12, 0.32, 0.02);
        // The caster gets the effect for 6 ticks, or 10 at full charge, before teleporting.
        caster.m_7292_(new MobEffectInstance(MobEffects.f_19609_, fullCharge ? 10 : 6, 0, false, false, false));
        caster.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        CombatFeedbackEvents.spatialTravel(caster, old, destination, fullCharge ? 0.8F : 0.55F);
        // After arriving, the caster turns to face the target's eyes.
        caster.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, target.m_146892_());

        // Striking from behind the target deals extra damage.
        Vec3 fromTarget = horizontal(caster.m_20182_().m_82546_(target.m_20182_()));
        // Behind means the dot product of the target's flat facing and the flat direction from
        // target to caster is below -0.45, so they point roughly 117 degrees or more apart; base
        // damage is then 100 instead of 70.
        boolean isBack = horizontal(target.m_20154_()).m_82526_(fromTarget) < -0.45;
        float base = isBack ? 100.0F : 70.0F;
        // The damage result is not checked, and the strike reports true either way.
        target.m_6469_(caster.m_269291_().m_269104_(caster, caster), SpellDamageHelper.damage(caster, SpellCharge.damage(base, chargeScale), ModSpells.get("yingxi")));

        Vec3 oldTrail = old.m_82520_(0.0, 0.08, 0.0);
        Vec3 newTrail = destination.m_82520_(0.0, 0.08, 0.0);
        emitLine(level, oldTrail, newTrail, ModParticles.METHOD_QI_YIN.get(), 0.55);
        level.m_8767_(ParticleTypes.f_123755_, destination.f_82479_, destination.f_82480_ + 0.8, destination.f_82481_, 20, 0.35, 0.65, 0.35, 0.04);

        Vec3 targetCenter = target.m_20191_().m_82399_();
        // The slash runs perpendicular to the target's facing, 0.75 to each side of its center,
        // rising 0.7 from one end to the other.
        Vec3 slashAxis = horizontal(target.m_20154_()).m_82537_(new Vec3(0.0, 1.0, 0.0)).m_82541_();
        Vec3 slashA = targetCenter.m_82546_(slashAxis.m_82490_(0.75)).m_82520_(0.0, -0.35, 0.0);
        Vec3 slashB = targetCenter.m_82549_(slashAxis.m_82490_(0.75)).m_82520_(0.0, 0.35, 0.0);
        emitLine(level, slashA, slashB, ModParticles.METHOD_QI_YIN.get(), 0.10);
        if (isBack) {
            level.m_8767_(ModParticles.METHOD_QI_YIN.get(), targetCenter.f_82479_, targetCenter.f_82480_, targetCenter.f_82481_, 24, 0.38, 0.48, 0.38, 0.12);
        }
        return true;
    }

    private static Vec3 findShadowDestination(ServerLevel level, LivingEntity caster, LivingEntity target, boolean fullCharge) {
        Vec3 eye = caster.m_146892_();
        Vec3 targetEye = target.m_146892_();
        // leavesCover is true when a block lies between the caster's and target's eyes. It
        // compares squared distances and allows a 0.25 margin, so a hit right at the target's eyes
        // does not count.
        BlockHitResult wall = level.m_45547_(new ClipContext(eye, targetEye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        boolean leavesCover = wall.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && eye.m_82557_(wall.m_82450_()) + 0.25 < eye.m_82557_(targetEye);
        // Without full charge, a blocked line fails at once.
        if (!fullCharge && leavesCover) {
            return null;
        }

        // Prefer the spot directly behind the target.
        Vec3 attempt = target.m_20182_().m_82546_(horizontal(target.m_20154_()).m_82490_(1.35));
        // The candidate is tested by shifting the caster's current box there and checking it for
        // collisions; a collision-free box accepts the spot.
        AABB movedPlayer = caster.m_20191_().m_82383_(attempt.m_82546_(caster.m_20182_()));
        if (level.m_45756_(caster, movedPlayer)) {
            return attempt;
        }

        // Second choice: 1.2 blocks from the target toward the caster's own side.
        attempt = target.m_20182_().m_82549_(horizontal(caster.m_20182_().m_82546_(target.m_20182_())).m_82490_(1.2));
        movedPlayer = caster.m_20191_().m_82383_(attempt.m_82546_(caster.m_20182_()));
        if (level.m_45756_(caster, movedPlayer)) {
            return attempt;
        }
        // Without full charge, only the two spots above are tried.
        if (!fullCharge) {
            return null;
        }

        // Full charge: try eight positions around the target with a clear line from the caster.
        Vec3 targetForward = horizontal(target.m_20154_());
        for (int side = 0; side < 8; side++) {
            // Rotates the target's flat facing in 45-degree steps at radius 1.45, starting in
            // front of the target.
            Vec3 direction = targetForward.m_82524_((float) (Math.PI * 2.0 * side / 8.0));
            attempt = target.m_20182_().m_82549_(direction.m_82490_(1.45));
            movedPlayer = caster.m_20191_().m_82383_(attempt.m_82546_(caster.m_20182_()));
            if (level.m_45756_(caster, movedPlayer)) {
                Vec3 destinationEye = attempt.m_82520_(0.0, caster.m_20192_(), 0.0);
                BlockHitResult arrivalWall = level.m_45547_(new ClipContext(eye, destinationEye,
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
                // Only these ring spots also need a clear line from the caster's eyes to the
                // destination eye height. The same 0.25 squared-distance margin lets a hit right
                // at that point pass.
                if (arrivalWall.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK
                        || eye.m_82557_(arrivalWall.m_82450_()) + 0.25 >= eye.m_82557_(destinationEye)) {
                    return attempt;
                }
            }
        }
        return null;
    }

    /**
     * Returns the supplied target only if it is alive, in the caster's level and a combat enemy;
     * otherwise it returns null.
     */
    private static LivingEntity validEnemyTarget(LivingEntity caster, LivingEntity suppliedTarget) {
        return suppliedTarget != null && suppliedTarget.m_6084_()
                && suppliedTarget.m_9236_() == caster.m_9236_()
                && NpcProfile.isCombatEnemy(caster, suppliedTarget)
                ? suppliedTarget
                : null;
    }

    /**
     * An empty main hand never counts.
     */
    private static boolean isSwordWeapon(LivingEntity caster) {
        ItemStack held = caster.m_21205_();
        if (held.m_41619_()) {
            return false;
        }
        // Only the path part of the item's registry id is checked; the namespace is ignored.
        String itemId = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).m_135815_();
        // Sabers (dao) never count as swords, even if tagged as such.
        boolean dao = itemId.equals("dao") || itemId.startsWith("dao_") || itemId.endsWith("_dao") || itemId.contains("saber");
        // Apart from dao-like names, an item counts through the item tag or a path containing
        // sword, jian or feijian; iron_sword passes, while jade_dao and saber_blade do not.
        return !dao && (held.m_204117_(ItemTags.f_271388_) || itemId.contains("sword") || itemId.contains("jian") || itemId.contains("feijian"));
    }

    /**
     * Walks down at most 16 blocks from the requested block, stopping above the level's minimum
     * height. The first block with a non-empty collision shape sets the result one block above it,
     * keeping the requested X and Z; a request at y 70.4 over a floor block at 67 returns y 68. If
     * nothing solid is found, the request is returned unchanged.
     */
    private static Vec3 groundPosition(LivingEntity caster, Vec3 requested) {
        BlockPos cursor = BlockPos.m_274446_(requested);
        for (int descended = 0; descended < 16 && cursor.m_123342_() > caster.m_9236_().m_141937_(); descended++) {
            if (!caster.m_9236_().m_8055_(cursor).m_60812_(caster.m_9236_(), cursor).m_83281_()) {
                return new Vec3(requested.f_82479_, cursor.m_123342_() + 1.0, requested.f_82481_);
            }
            cursor = cursor.m_7495_();
        }
        return requested;
    }

    /**
     * Places one particle every spacing along the segment, starting at start itself; segments
     * shorter than 0.00001 emit nothing. A length of 1.0 at spacing 0.22 emits at 0, 0.22, 0.44,
     * 0.66 and 0.88.
     */
    private static void emitLine(ServerLevel level, Vec3 start, Vec3 end, net.minecraft.core.particles.ParticleOptions particle, double spacing) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.00001) {
            return;
        }
        Vec3 step = delta.m_82541_();
        for (double travelled = 0.0; travelled <= length; travelled += spacing) {
            Vec3 p = start.m_82549_(step.m_82490_(travelled));
            level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.01, 0.01, 0.01, 0.0);
        }
    }

    /**
     * Drops Y and normalizes. A vertical or zero vector falls back to +Z, so callers always get a
     * unit horizontal vector.
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 flat = new Vec3(vector.f_82479_, 0.0, vector.f_82481_);
        return flat.m_82556_() < 0.000001 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    // Undead and holders of the yin spirit root count as dark.
    private static boolean isDark(LivingEntity target) {
        // Undead status comes from the entity type's tag and is checked before the spirit-root
        // tests.
        if (target.m_6095_().m_204039_(GameApi.UNDEAD)) {
            return true;
        }
        if (target instanceof Player player) {
            return ModAttachments.getData(player).spiritRoots().contains("阴");
        }
        // A non-player counts only if it is both a pathfinder mob and a CultivationNpc whose
        // archetype's spirit roots include the yin root.
        return target instanceof PathfinderMob mob
                && target instanceof CultivationNpc npc
                && NpcProfile.spiritRootIds(mob, npc.npcArchetype()).contains("阴");
    }
}
