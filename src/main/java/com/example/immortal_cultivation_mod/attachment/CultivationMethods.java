/*
 * Keeps a fixed table of cultivation methods, filled once in the static block and keyed by id in
 * insertion order. Level checks compare stage indexes from CultivationLevels, so each limitLevel
 * must be a level name that class knows; an unknown name resolves to 凡人 (index 0), which would bar
 * all progress. The resource helpers read and write per-method values on a CultivationData through
 * methodResource and withMethodResource, flooring every value at 0.
 */
package com.example.immortal_cultivation_mod.attachment;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The cultivation methods a player can make active: each has an element, the last level it can
 * carry its practitioner to, a tier, and whether it is a blood-demon art. Method-specific resources
 * (solar power, wind-thunder momentum, evergreen life force) are kept in the player's data.
 */
public final class CultivationMethods {
    /**
     * element is a comma-separated list of element names, or "any". nameKey is the translation key
     * that add builds from the id.
     */
    public record MethodDef(String id, String nameKey, String element, String limitLevel, String tier,
            boolean bloodDemon) {}

    /**
     * These ids are both the keys of METHODS and the values that the is-X checks compare against.
     */
    public static final String BASIC_BREATHING = "basic_breathing";
    public static final String CLEAR_HEART = "clear_heart";
    public static final String BLOOD_DEMON_JINDAN = "blood_demon_jindan";
    public static final String BLOOD_DEMON_YUANYING = "blood_demon_yuanying";
    public static final String BLOOD_DEMON_HUASHEN = "blood_demon_huashen";
    public static final String POKONG_JUE = "pokong_jue";
    public static final String CHANGQING_JUE = "changqing_jue";
    public static final String FENTIAN_LIFE_RENEWAL = "fentian_life_renewal";
    public static final String CUIGU_LIANSHEN_JUE = "cuigu_lianshen_jue";
    public static final String JIUYOU_LIANSHI_JUE = "jiuyou_lianshi_jue";
    public static final String XUANYUE_SUIFENG_JUE = "xuanyue_suifeng_jue";
    public static final String GANGTING_XIAOKONG_LU = "gangting_xiaokong_lu";
    public static final String HANLAN_NINGYUAN_JING = "hanlan_ningyuan_jing";
    public static final String HANTI_BINGQIN = "hanti_bingqin";
    public static final String DARI_BATI_JUE = "dari_bati_jue";
    public static final String REINCARNATION_TRUE_ART = "reincarnation_true_art";
    public static final String TUNTIAN_DEMON_ART = "tuntian_demon_art";

    /**
     * The resource keys are private, so the accessors below are the only path in this class to
     * those values.
     */
    private static final String SOLAR_POWER = "solar_power";
    private static final String FENGLEI_MOMENTUM = "fenglei_momentum";
    private static final String CHANGQING_LIFE_FORCE = "changqing_life_force";

    /**
     * Insertion order is kept, so allMethods lists methods in the order the static block adds
     * them.
     */
    private static final Map<String, MethodDef> METHODS = new LinkedHashMap<>();

    static {
        // Each entry reads add(id, element, limitLevel, tier, bloodDemon).
        add(BASIC_BREATHING, "any", "练气后期", "huang", false);
        add(CLEAR_HEART, "水", "筑基后期", "huang", false);
        add(BLOOD_DEMON_JINDAN, "火", "金丹后期", "xuan", true);
        add(CHANGQING_JUE, "木", "金丹后期", "xuan", false);
        add(POKONG_JUE, "金,风", "金丹后期", "xuan", false);
        add(CUIGU_LIANSHEN_JUE, "土", "金丹后期", "xuan", false);
        add(FENTIAN_LIFE_RENEWAL, "火", "元婴前期", "xuan", false);
        add(XUANYUE_SUIFENG_JUE, "风,阴", "元婴中期", "xuan", false);
        add(JIUYOU_LIANSHI_JUE, "阴", "元婴后期", "di", false);
        add(BLOOD_DEMON_YUANYING, "火", "元婴后期", "di", true);
        add(GANGTING_XIAOKONG_LU, "雷,风", "化神中期", "di", false);
        add(HANLAN_NINGYUAN_JING, "冰,水", "化神中期", "di", false);
        add(BLOOD_DEMON_HUASHEN, "火", "化神后期", "di", true);
        add(HANTI_BINGQIN, "冰", "化神后期", "di", false);
        add(DARI_BATI_JUE, "火,阳", "炼虚前期", "tian", false);
        add(REINCARNATION_TRUE_ART, "阴,阳", "炼虚前期", "tian", false);
        add(TUNTIAN_DEMON_ART, "any", "炼虚前期", "tian", false);
    }

    private CultivationMethods() {}

    /**
     * Derives the key, for example "method.immortal_cultivation_mod.clear_heart".
     */
    private static void add(String id, String element, String limitLevel, String tier, boolean bloodDemon) {
        METHODS.put(id, new MethodDef(id, "method.immortal_cultivation_mod." + id, element, limitLevel, tier,
                bloodDemon));
    }

    /** The method of that id, or null for a blank or unknown id. */
    public static MethodDef get(String id) {
        return id == null ? null : METHODS.get(id);
    }

    public static List<MethodDef> allMethods() {
        // Returns an immutable snapshot; changing it is not possible and does not affect the
        // table.
        return List.copyOf(METHODS.values());
    }

    /** Whether a practitioner of this method at this level can still gather progress toward the next level. */
    public static boolean canGainProgress(String methodId, String level) {
        // Example: clear_heart's limit 筑基后期 has index 6. At 筑基中期 (5) the result is true, and at
        // 筑基后期 (6) it is false. At the ladder's top, 炼虚前期, getNextStage is null, so the result is
        // false even for methods whose limit is that level.
        MethodDef method = get(methodId);
        return method != null && CultivationLevels.getNextStage(level) != null
                && CultivationLevels.getStageIndex(level) < CultivationLevels.getStageIndex(method.limitLevel());
    }

    /** True when no method is active or the level has reached the method's limit. */
    public static boolean isAtOrPastLimit(String methodId, String level) {
        // This is not the exact negation of canGainProgress. An unknown id gives true here and
        // false there, and at the top level both are false/true together regardless of the method.
        MethodDef method = get(methodId);
        return method == null
                || CultivationLevels.getStageIndex(level) >= CultivationLevels.getStageIndex(method.limitLevel());
    }

    /**
     * An unknown or null id counts as not blood-demon.
     */
    public static boolean isBloodDemon(String methodId) {
        MethodDef method = get(methodId);
        return method != null && method.bloodDemon();
    }

    /**
     * These checks compare ids directly without a table lookup, so a null id gives false.
     */
    public static boolean isChangqingJue(String methodId) {
        return CHANGQING_JUE.equals(methodId);
    }

    public static boolean isPokongJue(String methodId) {
        return POKONG_JUE.equals(methodId);
    }

    public static boolean isFentianLifeRenewal(String methodId) {
        return FENTIAN_LIFE_RENEWAL.equals(methodId);
    }

    public static boolean isCuiguLianshenJue(String methodId) {
        return CUIGU_LIANSHEN_JUE.equals(methodId);
    }

    public static boolean isJiuyouLianshiJue(String methodId) {
        return JIUYOU_LIANSHI_JUE.equals(methodId);
    }

    public static boolean isXuanyueSuifengJue(String methodId) {
        return XUANYUE_SUIFENG_JUE.equals(methodId);
    }

    public static boolean isGangtingXiaokongLu(String methodId) {
        return GANGTING_XIAOKONG_LU.equals(methodId);
    }

    public static boolean isHanlanNingyuanJing(String methodId) {
        return HANLAN_NINGYUAN_JING.equals(methodId);
    }

    public static boolean isHantiBingqin(String methodId) {
        return HANTI_BINGQIN.equals(methodId);
    }

    public static boolean isDariBatiJue(String methodId) {
        return DARI_BATI_JUE.equals(methodId);
    }

    public static boolean isReincarnationTrueArt(String methodId) {
        return REINCARNATION_TRUE_ART.equals(methodId);
    }

    public static boolean isTuntianDemonArt(String methodId) {
        return TUNTIAN_DEMON_ART.equals(methodId);
    }

    public static float solarPower(ModAttachments.CultivationData data) {
        // A stored value below zero reads as 0.
        return Math.max(0.0F, data.methodResource(SOLAR_POWER));
    }

    /** Solar power's ceiling: 80 until the body art reaches 500 proficiency, then 100. */
    public static int solarPowerCap(ModAttachments.CultivationData data) {
        // The cap depends on DARI_BATI_JUE proficiency, but withSolarPower clamps only to 0..100,
        // so applying this cap is up to the caller.
        return data.methodProficiency(DARI_BATI_JUE) >= 500 ? 100 : 80;
    }

    public static ModAttachments.CultivationData withSolarPower(ModAttachments.CultivationData data, float value) {
        // Clamped to 0..100, so 130 is stored as 100 and −5 as 0.
        return data.withMethodResource(SOLAR_POWER, Math.max(0.0F, Math.min(100.0F, value)));
    }

    public static float fengleiMomentum(ModAttachments.CultivationData data) {
        return Math.max(0.0F, data.methodResource(FENGLEI_MOMENTUM));
    }

    public static ModAttachments.CultivationData withFengleiMomentum(ModAttachments.CultivationData data, float value) {
        // Momentum uses the same 0..100 clamp as solar power.
        return data.withMethodResource(FENGLEI_MOMENTUM, Math.max(0.0F, Math.min(100.0F, value)));
    }

    public static float changqingLifeForce(ModAttachments.CultivationData data) {
        return Math.max(0.0F, data.methodResource(CHANGQING_LIFE_FORCE));
    }

    public static ModAttachments.CultivationData withChangqingLifeForce(ModAttachments.CultivationData data, float value) {
        // Life force is only floored at 0 and has no upper bound.
        return data.withMethodResource(CHANGQING_LIFE_FORCE, Math.max(0.0F, value));
    }

    /** The proficiency with its stage: novice below 100, entry, minor from 500, great from 1000, perfected from 2000. */
    public static Component methodProficiencyDescription(ModAttachments.CultivationData data, String methodId) {
        // Null data reads as proficiency 0, which is "novice". For example, 750 falls in "minor",
        // and exactly 1000 is "great".
        int proficiency = data == null ? 0 : data.methodProficiency(methodId);
        String stage = proficiency >= 2000 ? "perfected"
                : proficiency >= 1000 ? "great"
                : proficiency >= 500 ? "minor"
                : proficiency >= 100 ? "entry"
                : "novice";
        // The description key receives the number and a second component built from the stage's
        // own key as its arguments.
        return Component.m_237110_("method_proficiency.immortal_cultivation_mod.description", proficiency,
                Component.m_237115_("method_proficiency.immortal_cultivation_mod." + stage));
    }
}
