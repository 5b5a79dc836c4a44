/*
 * Decides which spells a non-player cultivator can cast, what each costs and how it is cast, and
 * steers that caster's flight, all from a fixed per-spell table. PROFILES maps each supported
 * spell id to a role, a distance band and casting traits. It feeds the spell-id lists, windupTicks
 * and the range checks. A cast runs canCast, then qiCost and NpcProfile.spendQi, then execute, and
 * refunds the qi when execution fails. The two flight tick methods are separate per-tick velocity
 * steerers: one is for realm-granted flight and one for the YUFENG_JUE effect.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.ChangqingTechniques;
import com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution;
import com.example.immortal_cultivation_mod.spell.DielangShield;
import com.example.immortal_cultivation_mod.spell.ElementalTechniques;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.HanlanTechniques;
import com.example.immortal_cultivation_mod.spell.HealingTechniques;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.WindStep;
import com.example.immortal_cultivation_mod.spell.XuanyueSuifengJue;
import com.example.immortal_cultivation_mod.spell.XuanyueTechniques;
import com.example.immortal_cultivation_mod.spell.YufengJue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class NpcSpellcasting {
    /**
     * Qi spent by releaseLingbeng, which bypasses qiCost and its multipliers.
     */
    private static final int LINGBENG_RELEASE_COST = 85;
    private static final int LIGHT_BEAM_SHOT_COST = 30;
    /**
     * Built once at class load by createProfiles and wrapped with Map.copyOf, so the table cannot
     * change afterwards. Any id missing here is unsupported everywhere in this class.
     */
    private static final Map<String, SpellProfile> PROFILES = createProfiles();
    /**
     * Upper speed limit for tickCreativeFlight. The desired velocity there never exceeds this
     * length.
     */
    public static final double CREATIVE_FLIGHT_SPEED = 1.62D;

    private NpcSpellcasting() {
    }

    /**
     * CONTROL is grouped with ATTACK by every attack filter in this class, so both need a living
     * target in range.
     */
    public enum Role { ATTACK, CONTROL, DEFENSE, HEAL, RECOVERY, MOVEMENT }

    /**
     * Only ATTACK and CONTROL use the range and line-of-sight fields at cast time. Self profiles
     * carry 0..0 ranges that are never checked.
     */
    public record SpellProfile(Role role, double minRange, double maxRange, boolean requiresLineOfSight, boolean area, boolean fast) {
        public boolean inRange(double distance) {
            // Both bounds are inclusive, so fireball (2.5 to 28) accepts exactly 2.5 and exactly
            // 28.0.
            return distance >= minRange && distance <= maxRange;
        }
    }

    public static List<String> movementSpellIds() {
        return PROFILES.entrySet().stream()
            .filter(entry -> entry.getValue().role() == Role.MOVEMENT)
            .map(Map.Entry::getKey)
            .toList();
    }

    public static List<String> attackSpellIds() {
        return PROFILES.entrySet().stream()
            .filter(entry -> entry.getValue().role() == Role.ATTACK || entry.getValue().role() == Role.CONTROL)
            .map(Map.Entry::getKey)
            .toList();
    }

    public static List<String> healingSpellIds() {
        return PROFILES.entrySet().stream()
            .filter(entry -> entry.getValue().role() == Role.HEAL)
            .map(Map.Entry::getKey)
            .toList();
    }

    /**
     * The id is normalized first, so aliases accepted by ModSpells.normalizeId resolve to the same
     * profile. Unknown ids return null.
     */
    public static SpellProfile profile(String spellId) {
        return PROFILES.get(ModSpells.normalizeId(spellId));
    }

    /**
     * The order of checks matters. Self profiles are all marked fast, so MOVEMENT must be tested
     * first to give 5 rather than 4. Examples: wind_step gives 5, cleanse gives 4, any CONTROL
     * spell gives 4, fireball (area, not fast) gives 10, ignite_flare (neither) gives 7, and an
     * unknown id gives 8.
     */
    public static int windupTicks(String spellId) {
        SpellProfile profile = profile(spellId);
        if (profile == null) return 8;
        if (profile.role() == Role.MOVEMENT) return 5;
        if (profile.fast()) return 4;
        return profile.area() ? 10 : 7;
    }

    public static boolean isAttackSpell(String spellId) {
        SpellProfile profile = profile(spellId);
        return profile != null && (profile.role() == Role.ATTACK || profile.role() == Role.CONTROL);
    }

    public static boolean isNpcSupportedSpell(String spellId) {
        return PROFILES.containsKey(ModSpells.normalizeId(spellId));
    }

    /**
     * Any CONTROL spell also passes here, because isAttackSpell counts it as an attack.
     */
    public static boolean canAttackAtDistance(String spellId, double distance) {
        SpellProfile profile = profile(spellId);
        return profile != null && isAttackSpell(spellId) && profile.inRange(distance);
    }

    /**
     * Returns Integer.MAX_VALUE for an unknown spell, which canCast treats as uncastable.
     * light_beam_attack adds a flat 180 to its base cost with Math.addExact, which throws on int
     * overflow, and skips all multipliers. dielang_shield takes its cost from
     * DielangShield.nextCost and also skips them.
     */
    public static int qiCost(PathfinderMob caster, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        ModSpells.SpellDef spell = ModSpells.get(normalized);
        if (spell == null) return Integer.MAX_VALUE;
        if ("light_beam_attack".equals(normalized)) {
            return Math.addExact(spell.qiCost(), 180);
        }
        if ("dielang_shield".equals(normalized)) {
            return DielangShield.nextCost(caster);
        }
        // Negative base costs are clamped to 0, and such spells stay free even under SPIRIT_SEAL.
        int baseCost = Math.max(0, spell.qiCost());
        float multiplier = 1.0F;
        // 玄月燧风诀：脚踏大地时土属术法真气减免。
        if (XuanyueSuifengJue.hasMethod(caster) && XuanyueSuifengJue.isGroundConnected(caster)
            && SpiritRoots.elementMatches(spell.element(), "土")) {
            multiplier *= 0.9F;
        }
        // 寒澜凝元经：冰系术法按寒澜倍率调整真气消耗。
        if (HanlanNingyuanJing.hasMethod(caster) && SpiritRoots.elementMatches(spell.element(), "冰")) {
            multiplier *= HanlanTechniques.qiCostMultiplier(caster);
        }
        // Any positive base cost stays at least 1 after rounding. For example, base 1 × 0.9 rounds
        // to 1. Base 40 with the grounded earth discount gives 40 × 0.9 = 36, and SPIRIT_SEAL then
        // passes 36 × 1.3 = 46.8 through m_14165_.
        int cost = baseCost <= 0 ? 0 : Math.max(1, Math.round(baseCost * multiplier));
        if (cost > 0 && caster.m_21023_(ModEffects.SPIRIT_SEAL.get())) {
            cost = Mth.m_14165_(cost * 1.3D);
        }
        return cost;
    }

    /**
     * Cheap rejections come first: the m_9236_().f_46443_ flag, a false m_6084_, and the four
     * listed effects. The spell must then be known, meet the realm requirement and be affordable
     * before any role or per-spell rule runs. Each later per-spell branch returns at once, so the
     * method-ownership checks further down never run for regeneration or healing techniques.
     */
    public static boolean canCast(PathfinderMob caster, LivingEntity target, String spellId) {
        if (caster.m_9236_().f_46443_ || !caster.m_6084_()) return false;
        if (caster.m_21023_(ModEffects.DAZE.get())
            || caster.m_21023_(ModEffects.DINGSHEN.get())
            || caster.m_21023_(ModEffects.FROZEN.get())
            || caster.m_21023_(ModEffects.FROZEN_QI.get())) {
            return false;
        }
        String normalized = ModSpells.normalizeId(spellId);
        SpellProfile profile = PROFILES.get(normalized);
        ModSpells.SpellDef spell = ModSpells.get(normalized);
        if (profile == null || spell == null) return false;
        // archetype falls back to "fanren" for casters that are not CultivationNpc, so NpcProfile
        // still gets a value.
        if (!NpcProfile.knowsSpell(caster, archetype(caster), normalized)) return false;
        if (!ModSpells.meetsRequirement(NpcProfile.realm(caster, archetype(caster)), spell)) return false;
        // While QI_GATHERING is active, every other spell is refused here. qi_gathering itself is
        // then refused at its own branch below, so nothing is castable until the effect ends.
        if (caster.m_21023_(ModEffects.QI_GATHERING.get()) && !"qi_gathering".equals(normalized)) {
            return false;
        }
        int cost = qiCost(caster, normalized);
        if (cost == Integer.MAX_VALUE || NpcProfile.qi(caster, archetype(caster)) < cost) return false;
        // Targeted roles need a living target on the same m_9236_ value. The distance is the
        // square root of m_20280_, compared inclusively against the profile band. Every ATTACK and
        // CONTROL profile built by createProfiles requires line of sight, so m_142582_ must pass
        // for all of them.
        if (profile.role() == Role.ATTACK || profile.role() == Role.CONTROL) {
            if (target == null || !target.m_6084_() || target.m_9236_() != caster.m_9236_()) return false;
            double distance = Math.sqrt(caster.m_20280_(target));
            if (!profile.inRange(distance)) return false;
            if (profile.requiresLineOfSight() && !caster.m_142582_(target)) return false;
        }
        // Regeneration is castable only while m_21223_ is below m_21233_. This return skips every
        // check after it.
        if ("regeneration".equals(normalized)) return caster.m_21223_() < caster.m_21233_();
        if (HealingTechniques.isTechnique(normalized)) return HealingTechniques.canCast(caster, target, normalized);
        if (XuanyueTechniques.isTechnique(normalized) && !XuanyueSuifengJue.hasMethod(caster)) {
            return false;
        }
        if (HanlanTechniques.isTechnique(normalized) && !HanlanNingyuanJing.hasMethod(caster)) {
            return false;
        }
        if (ChangqingTechniques.isTechnique(normalized) && !ChangqingJue.hasMethod(caster)) {
            return false;
        }
        // Cleanse is only worth casting when at least one current effect falls in the HARMFUL
        // category.
        if ("cleanse".equals(normalized)) {
            return caster.m_21220_().stream()
                .anyMatch(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.HARMFUL);
        }
        if ("qi_gathering".equals(normalized)) {
            return !caster.m_21023_(ModEffects.QI_GATHERING.get());
        }
        if ("dingshen".equals(normalized)) {
            return DingshenProjectileEntity.canBind(caster, target);
        }
        // Wind step and yufeng_jue refuse to stack on their own active effect. Yufeng_jue also
        // needs YufengJue.hasFlightSupport.
        if ("wind_step".equals(normalized)) {
            MobEffectInstance effect = caster.m_21124_(ModEffects.WIND_STEP.get());
            return effect == null;
        }
        if ("yufeng_jue".equals(normalized)) {
            MobEffectInstance effect = caster.m_21124_(ModEffects.YUFENG_JUE.get());
            return effect == null && YufengJue.hasFlightSupport(caster);
        }
        return true;
    }

    /**
     * Qi is spent before execution and refunded in full when execute reports failure, so a failed
     * cast leaves the qi balance unchanged. If spendQi itself fails, nothing is executed.
     */
    public static boolean cast(PathfinderMob caster, LivingEntity target, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!canCast(caster, target, normalized)) return false;
        int cost = qiCost(caster, normalized);
        if (cost > 0 && !NpcProfile.spendQi(caster, archetype(caster), cost)) return false;
        // With no target, such as self-cast spells, the caster is passed to m_21391_ as its own
        // argument.
        caster.m_21391_(target == null ? caster : target, 45.0F, 45.0F);
        // The position is captured before execute, because movement spells can relocate the
        // caster. The ribbon is then sent from where the cast began.
        Vec3 ribbonCastOrigin = caster.m_20182_();
        boolean succeeded = execute(caster, target, normalized);
        if (succeeded) {
            SpellRibbonPayload.cast(caster, normalized, ribbonCastOrigin);
        }
        if (!succeeded && cost > 0) {
            NpcProfile.restoreQi(caster, archetype(caster), cost);
        }
        return succeeded;
    }

    /**
     * A separate release path for an active LINGBENG effect. It checks the fixed cost before line
     * of sight so that a poor caster exits early. spendQi can still fail after the pre-check, and
     * a failed release refunds the cost.
     */
    public static boolean releaseLingbeng(PathfinderMob caster, LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        if (!caster.m_21023_(ModEffects.LINGBENG.get())) return false;
        if (NpcProfile.qi(caster, archetype(caster)) < LINGBENG_RELEASE_COST) return false;
        if (!caster.m_142582_(target)) return false;
        if (!NpcProfile.spendQi(caster, archetype(caster), LINGBENG_RELEASE_COST)) return false;
        boolean released = CultivatorSpellExecution.releaseLingbeng(caster, target.m_20182_());
        if (!released) {
            NpcProfile.restoreQi(caster, archetype(caster), LINGBENG_RELEASE_COST);
        }
        return released;
    }

    public static boolean hasMovementEffect(PathfinderMob caster) {
        return caster.m_21023_(ModEffects.WIND_STEP.get())
            || caster.m_21023_(ModEffects.YUFENG_JUE.get());
    }

    public static boolean hasFlightEffect(PathfinderMob caster) {
        return caster.m_21023_(ModEffects.YUFENG_JUE.get());
    }

    /**
     * Either flight source is enough, but NpcFlight.canSustain must also agree.
     */
    public static boolean canFly(PathfinderMob caster) {
        return (hasCreativeFlight(caster) || hasFlightEffect(caster)) && NpcFlight.canSustain(caster);
    }

    /**
     * Only CultivationNpc casters can qualify, and only at realm index 3 or higher. Other
     * PathfinderMob types never get this flight.
     */
    public static boolean hasCreativeFlight(PathfinderMob caster) {
        return caster instanceof CultivationNpc
            && CultivationLevels.getRealmIndex(NpcProfile.realm(caster, archetype(caster))) >= 3;
    }

    /**
     * Called each tick. Target speed is min(CREATIVE_FLIGHT_SPEED, distance × 0.2): 5 away gives
     * 1.0, and 10 away gives 2.0, capped to 1.62. Within 0.025 the target velocity is zero, and a
     * null destination also aims for zero.
     */
    public static void tickCreativeFlight(PathfinderMob caster, Vec3 destination) {
        caster.m_20242_(true);
        caster.m_183634_();
        Vec3 current = caster.m_20184_();
        Vec3 delta = destination == null ? Vec3.f_82478_ : destination.m_82546_(caster.m_20182_());
        double distance = delta.m_82553_();
        Vec3 desired = distance < 0.025D
            ? Vec3.f_82478_
            : delta.m_82490_(Math.min(CREATIVE_FLIGHT_SPEED, distance * 0.2D) / distance);
        // A smaller desired m_82556_ than the current one means the flight is slowing down. The
        // larger rate 0.22 lets braking happen faster than speeding up at 0.18.
        double acceleration = desired.m_82556_() < current.m_82556_() ? 0.22D : 0.18D;
        caster.m_20256_(NpcFlight.approachVelocity(current, desired, acceleration));
    }

    /**
     * Steers horizontal and vertical motion separately. With a null destination it only calls
     * NpcFlight.brake. Horizontal target speed is min(flightSpeed, distance × 0.15): with
     * flightSpeed 0.8, a point 4 away gives 0.6.
     */
    public static void tickYufengFlight(PathfinderMob caster, Vec3 destination, double flightSpeed) {
        Vec3 current = caster.m_20184_();
        if (destination == null) {
            NpcFlight.brake(caster);
            return;
        }
        Vec3 horizontal = destination.m_82546_(caster.m_20182_());
        horizontal = new Vec3(horizontal.f_82479_, 0.0D, horizontal.f_82481_);
        double horizontalDistance = Math.sqrt(horizontal.m_82556_());
        Vec3 desiredHorizontal = horizontalDistance < 0.001D
            ? Vec3.f_82478_
            : horizontal.m_82541_().m_82490_(Math.min(flightSpeed, horizontalDistance * 0.15D));
        // 升降目标：按与目标的高度差追踪，限制在 ±0.18 之内。
        double desiredY = Mth.m_14008_((destination.f_82480_ - caster.m_20186_()) * 0.08D, -0.18D, 0.18D);
        // When f_19862_ is set, the flight forces at least 0.14 upward, to rise over whatever
        // stopped it.
        if (caster.f_19862_) {
            desiredY = Math.max(desiredY, 0.14D);
        }
        // The horizontal approach rate is flightSpeed × 0.12 with a floor of 0.03. A flightSpeed
        // of 0.2 would give 0.024, so 0.03 is used.
        Vec3 nextHorizontal = NpcFlight.approachVelocity(
            current.m_82542_(1.0D, 0.0D, 1.0D),
            desiredHorizontal,
            Math.max(0.03D, flightSpeed * 0.12D)
        );
        // 垂直速度每 tick 最多变化 ±0.025。
        double nextY = current.f_82480_ + Mth.m_14008_(desiredY - current.f_82480_, -0.025D, 0.025D);
        caster.m_20334_(nextHorizontal.f_82479_, nextY, nextHorizontal.f_82481_);
    }

    public static int cooldownTicks(String spellId) {
        return ModSpells.cooldownTicks(spellId);
    }

    /**
     * Technique families are asked in a fixed order, and the first one that claims the id handles
     * it. Remaining ids go to the switch, where an unmatched id returns false and so triggers
     * cast's refund.
     */
    private static boolean execute(PathfinderMob caster, LivingEntity target, String spellId) {
        if (HealingTechniques.isTechnique(spellId)) return HealingTechniques.cast(caster, target, spellId);
        if (XuanyueTechniques.isTechnique(spellId)) return XuanyueTechniques.cast(caster, target, spellId);
        if (HanlanTechniques.isTechnique(spellId)) return HanlanTechniques.cast(caster, target, spellId);
        if (ChangqingTechniques.isTechnique(spellId)) return ChangqingTechniques.cast(caster, target, spellId);
        if (ElementalTechniques.isTechnique(spellId)) return ElementalTechniques.cast(caster, target, spellId);
        return switch (spellId) {
            case "fireball" -> CultivatorSpellExecution.fireball(caster, target, 1.0F);
            // Lingbeng lasts (45 + realmIndex × 5) × 20 ticks, with a negative realm index treated
            // as 0. Realm index 2 gives (45 + 10) × 20 = 1100.
            case "lingbeng" -> CultivatorSpellExecution.applyLingbeng(caster, (45 + Math.max(0, CultivationLevels.getRealmIndex(NpcProfile.realm(caster, archetype(caster)))) * 5) * 20);
            case "regeneration" -> CultivatorSpellExecution.applyRegeneration(caster);
            case "cleanse" -> CultivatorSpellExecution.applyCleanse(caster);
            case "qi_gathering" -> CultivatorSpellExecution.applyQiGathering(caster);
            case "ignite_flare" -> CultivatorSpellExecution.igniteFlare(caster, target, 1.0F);
            case "zhenshan_palm" -> CultivatorSpellExecution.zhenshanPalm(caster, 1.0F);
            case "light_beam_attack" -> CultivatorSpellExecution.lightBeamVolley(caster, target);
            case "dielang_shield" -> DielangShield.activateNext(caster);
            case "lingzhi_bullet" -> CultivatorSpellExecution.lingzhiBullet(caster, target, 1.0F);
            case "jinmang_chuansha" -> CultivatorSpellExecution.jinmangChuansha(caster, target);
            case "wind_blade" -> CultivatorSpellExecution.windBlade(caster, target, 1.0F);
            case "wind_step" -> WindStep.activateNpc(caster);
            case "yufeng_jue" -> YufengJue.activateNpc(caster);
            case "smoke_art" -> CultivatorSpellExecution.smokeArt(caster, target, 1.0F);
            case "sliding_water" -> CultivatorSpellExecution.slidingWater(caster, target, 1.0F);
            case "dingshen" -> CultivatorSpellExecution.dingshen(caster, target, 1.0F);
            case "yinlei_jue" -> CultivatorSpellExecution.lightning(caster, target, false, 1.0F);
            case "wulei_zhengfa" -> CultivatorSpellExecution.lightning(caster, target, true, 1.0F);
            case "liuguang_jianying" -> CultivatorSpellExecution.liuguangJianying(caster, 1.0F);
            case "jinhuo_xinliao" -> CultivatorSpellExecution.jinhuoXinliao(caster, target, 1.0F);
            case "suigui_xingyun" -> CultivatorSpellExecution.suiguiXingyun(caster, target, 1.0F);
            default -> false;
        };
    }

    private static String archetype(PathfinderMob caster) {
        return caster instanceof CultivationNpc npc ? npc.npcArchetype() : "fanren";
    }

    /**
     * Parameter order is attack(min, max, area, fast) and control(min, max, area). Adding a spell
     * to NPC casting needs an entry here and a handler in execute or a technique family.
     */
    private static Map<String, SpellProfile> createProfiles() {
        Map<String, SpellProfile> profiles = new LinkedHashMap<>();
        profiles.put("fireball", attack(2.5D, 28.0D, true, false));
        profiles.put("lingbeng", attack(0.0D, 4.5D, true, true));
        profiles.put("regeneration", self(Role.HEAL));
        profiles.put("muling_shengxi", self(Role.HEAL));
        profiles.put("xue_guiyuan_shu", self(Role.HEAL));
        profiles.put("shengxi_baofa", self(Role.HEAL));
        profiles.put("cleanse", self(Role.DEFENSE));
        profiles.put("qi_gathering", self(Role.RECOVERY));
        profiles.put("ignite_flare", attack(2.5D, 25.0D, false, false));
        profiles.put("zhenshan_palm", attack(2.0D, 12.0D, true, false));
        profiles.put("light_beam_attack", attack(3.0D, 30.0D, false, true));
        profiles.put("dielang_shield", self(Role.DEFENSE));
        profiles.put("lingzhi_bullet", attack(2.0D, 30.0D, false, true));
        profiles.put("jinmang_chuansha", attack(2.0D, 24.0D, false, true));
        profiles.put("jinfeng_zhi", attack(2.0D, 12.0D, false, true));
        profiles.put("wanren_chuanxin", attack(3.0D, 20.0D, false, false));
        profiles.put("jingji_tusheng", control(1.5D, 10.0D, true));
        profiles.put("wanteng_jiaosha", control(3.0D, 20.0D, true));
        profiles.put("yanbao_dan", attack(2.5D, 28.0D, true, true));
        profiles.put("chiyan_longjuan", control(4.0D, 20.0D, true));
        profiles.put("tianyun_fencheng", attack(5.0D, 30.0D, true, false));
        profiles.put("luohua_chanshen", control(2.0D, 12.0D, false));
        profiles.put("baihua_zang", control(4.0D, 20.0D, true));
        profiles.put("pokong_jianhen", attack(1.5D, 14.0D, false, true));
        profiles.put("sanjian_zhuiming", attack(3.0D, 16.0D, false, false));
        profiles.put("diyan_qiang", control(1.5D, 12.0D, true));
        profiles.put("shanbeng_yin", attack(4.0D, 24.0D, true, false));
        profiles.put("shuiren_lianzhan", attack(2.0D, 11.0D, false, true));
        profiles.put("canglang_chong", control(2.0D, 14.0D, true));
        profiles.put("leishan", attack(1.0D, 8.0D, true, true));
        profiles.put("wulei_hongding", attack(3.0D, 25.0D, true, false));
        profiles.put("bingzhui_yu", attack(3.0D, 20.0D, true, false));
        profiles.put("hanyu_fengdi", control(1.0D, 7.0D, true));
        profiles.put("yaoguang_shan", control(0.0D, 6.0D, true));
        profiles.put("tianguang_guansha", attack(3.0D, 25.0D, true, false));
        profiles.put("yingxi", attack(1.5D, 8.0D, false, true));
        profiles.put("tianfeng_zhui", control(3.0D, 20.0D, true));
        profiles.put("wind_blade", attack(2.0D, 28.0D, false, true));
        profiles.put("wind_step", self(Role.MOVEMENT));
        profiles.put("yufeng_jue", self(Role.MOVEMENT));
        profiles.put("smoke_art", control(2.0D, 20.0D, false));
        profiles.put("sliding_water", control(2.0D, 24.0D, false));
        profiles.put("dingshen", control(2.5D, 26.0D, false));
        profiles.put("yinlei_jue", attack(3.0D, 32.0D, false, true));
        profiles.put("wulei_zhengfa", attack(4.0D, 32.0D, true, false));
        profiles.put("liuguang_jianying", attack(0.0D, 10.0D, true, false));
        profiles.put("jinhuo_xinliao", attack(3.0D, 36.0D, false, false));
        profiles.put("suigui_xingyun", attack(10.0D, 48.0D, true, false));
        profiles.put("xuanyue_bi", control(2.0D, 14.0D, true));
        profiles.put("jinyan_shengfeng", attack(2.0D, 24.0D, true, true));
        profiles.put("shansuo_zhenyu", control(3.0D, 26.0D, true));
        profiles.put("wanfeng_yuezang", attack(5.0D, 30.0D, true, false));
        profiles.put("dongliu_suo", control(2.0D, 24.0D, false));
        profiles.put("cangyuan_hongliu", control(2.0D, 18.0D, true));
        profiles.put("hanyuan_fengjie", control(0.0D, 35.0D, true));
        profiles.put("wanmu_sheng", self(Role.DEFENSE));
        profiles.put("qingteng_fu", control(2.0D, 24.0D, true));
        return Map.copyOf(profiles);
    }

    /**
     * Every attack profile requires line of sight. The area and fast flags only affect
     * windupTicks.
     */
    private static SpellProfile attack(double min, double max, boolean area, boolean fast) {
        return new SpellProfile(Role.ATTACK, min, max, true, area, fast);
    }

    private static SpellProfile control(double min, double max, boolean area) {
        // Control profiles are always fast, so their windup is always 4 ticks whatever the area
        // flag says.
        return new SpellProfile(Role.CONTROL, min, max, true, area, true);
    }

    /**
     * Self profiles need no target, and their 0..0 range is never consulted.
     */
    private static SpellProfile self(Role role) {
        return new SpellProfile(role, 0.0D, 0.0D, false, false, true);
    }
}
