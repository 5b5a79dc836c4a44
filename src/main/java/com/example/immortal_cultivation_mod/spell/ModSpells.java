package com.example.immortal_cultivation_mod.spell;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;

import net.minecraft.network.chat.Component;

/**
 * The spell table: every spell id with its element, required level, qi cost, tier and cooldown.
 * Scroll spells are grouped by the level they need (练气 to 金丹, then 元婴); method techniques
 * are known while their cultivation method is active; fate techniques come from fate scrolls.
 */
public final class ModSpells {
    /**
     * One spell. requiredLevel is a CultivationLevels level name, blank for no requirement; tier is
     * yellow, mystic, earth or heaven (LingqiTrajectoryConfig reads earth and heaven); a charged
     * spell is prepared (held) before release.
     */
    public record SpellDef(String id, String translationKey, String element, String requiredLevel, int qiCost,
            String tier, int cooldownTicks, boolean charged, Source source) {
        public Component name() {
            return Component.m_237115_(translationKey);
        }
    }

    /** How a spell is obtained. */
    public enum Source { SCROLL, INNATE, METHOD, FATE }

    /**
     * Compared after lower-casing and after spaces and dashes become underscores, so
     * "Immortal-Cultivation-Mod:fireball" is stripped too.
     */
    private static final String PREFIX = "immortal_cultivation_mod:";
    /**
     * Insertion order is kept, so all() lists spells in table order: scrolls by level, then
     * innate, method and fate.
     */
    private static final Map<String, SpellDef> SPELLS = new LinkedHashMap<>();
    /**
     * Filled for every METHOD spell, and only for those; isInnateKnown relies on this.
     */
    private static final Map<String, String> METHOD_OF_SPELL = new LinkedHashMap<>();
    /** Effect ids the spell visuals use for a spell's parts (as SpellParticleAccents maps them). */
    private static final Map<String, String> ALIASES = Map.ofEntries(
            Map.entry("ball", "light_beam_attack"),
            Map.entry("flying_sword", "liuguang_jianying"),
            Map.entry("water1", "sliding_water"),
            Map.entry("water2", "sliding_water"),
            Map.entry("water3", "sliding_water"),
            Map.entry("puddle", "sliding_water"),
            Map.entry("ice1", "bingzhui_yu"),
            Map.entry("ice2", "bingzhui_yu"));

    static {
        // 练气前期
        scroll("beam", "any", "练气前期", 10, "yellow", 20, true);
        scroll("cleanse", "水", "练气前期", 15, "yellow", 200, false);
        scroll("fireball", "火", "练气前期", 10, "yellow", 20, true);
        scroll("huti_qi", "土", "练气前期", 20, "yellow", 400, false);
        scroll("ignite_flare", "火", "练气前期", 12, "yellow", 30, true);
        scroll("lingzhi_bullet", "金", "练气前期", 8, "yellow", 12, true);
        scroll("qi_gathering", "any", "练气前期", 0, "yellow", 600, false);
        scroll("sliding_water", "水", "练气前期", 15, "yellow", 40, true);
        scroll("smoke_art", "火", "练气前期", 15, "yellow", 200, false);
        scroll("spirit_sight", "any", "练气前期", 10, "yellow", 100, false);
        scroll("wind_blade", "风", "练气前期", 10, "yellow", 20, true);
        scroll("wind_step", "风", "练气前期", 15, "yellow", 300, false);
        // 练气中期
        scroll("jinfeng_zhi", "金", "练气中期", 20, "yellow", 40, true);
        scroll("michen_zhang", "土", "练气中期", 20, "yellow", 60, true);
        scroll("regeneration", "木", "练气中期", 25, "yellow", 400, false);
        scroll("shuiren_lianzhan", "水", "练气中期", 25, "yellow", 60, true);
        // 练气后期
        scroll("dielang_shield", "水", "练气后期", 40, "yellow", 400, false);
        scroll("earth_escape", "土", "练气后期", 30, "yellow", 300, false);
        scroll("jingji_tusheng", "木", "练气后期", 35, "yellow", 100, true);
        scroll("kongshi_shu", "阴", "练气后期", 40, "yellow", 200, false);
        scroll("lingbeng", "any", "练气后期", 50, "yellow", 600, false);
        scroll("pokong_jianhen", "金", "练气后期", 40, "yellow", 100, true);
        scroll("yaoguang_shan", "阳", "练气后期", 35, "yellow", 100, true);
        scroll("yinlei_jue", "雷", "练气后期", 30, "yellow", 60, true);
        scroll("yufeng_jue", "风", "练气后期", 40, "yellow", 600, false);
        // 筑基前期
        scroll("diyan_qiang", "土", "筑基前期", 60, "mystic", 160, true);
        scroll("gushi_shield", "土", "筑基前期", 60, "mystic", 600, false);
        scroll("leishan", "雷", "筑基前期", 60, "mystic", 120, true);
        scroll("luohua_chanshen", "木", "筑基前期", 60, "mystic", 160, true);
        scroll("xuanyan_huti", "土", "筑基前期", 120, "mystic", 600, false);
        scroll("yanbao_dan", "火", "筑基前期", 60, "mystic", 100, true);
        scroll("yingxi", "阴", "筑基前期", 55, "mystic", 120, true);
        // 筑基中期
        scroll("bingzhui_yu", "冰", "筑基中期", 80, "mystic", 160, true);
        scroll("liufeng_xiejin", "风", "筑基中期", 180, "mystic", 600, false);
        scroll("muling_shengxi", "木", "筑基中期", 80, "mystic", 400, false);
        scroll("wulei_zhengfa", "雷", "筑基中期", 90, "mystic", 160, true);
        scroll("xuying_ta", "风", "筑基中期", 70, "mystic", 200, false);
        // 筑基后期
        scroll("canglang_chong", "水", "筑基后期", 110, "mystic", 200, true);
        scroll("dingshen", "any", "筑基后期", 90, "mystic", 400, true);
        scroll("duanliu_kongdun", "水", "筑基后期", 120, "mystic", 600, false);
        scroll("light_beam_attack", "金", "筑基后期", 100, "mystic", 200, true);
        scroll("sanjian_zhuiming", "金", "筑基后期", 110, "mystic", 200, true);
        scroll("shengxi_baofa", "木", "筑基后期", 120, "mystic", 600, false);
        scroll("sifang_jie", "土", "筑基后期", 130, "mystic", 800, false);
        scroll("xue_guiyuan_shu", "火", "筑基后期", 100, "mystic", 600, false);
        scroll("yihen_ci", "any", "筑基后期", 100, "mystic", 200, true);
        // 金丹前期
        scroll("jinmang_chuansha", "金", "金丹前期", 160, "earth", 200, true);
        scroll("liuguang_jianying", "金", "金丹前期", 180, "earth", 300, true);
        scroll("wanteng_jiaosha", "木", "金丹前期", 170, "earth", 300, true);
        scroll("xuesha_hushen", "火", "金丹前期", 550, "earth", 800, false);
        scroll("zhenshan_palm", "土", "金丹前期", 170, "earth", 240, true);
        // 金丹中期
        scroll("baihua_zang", "木", "金丹中期", 220, "earth", 300, true);
        scroll("chiyan_longjuan", "火", "金丹中期", 240, "earth", 300, true);
        scroll("hanyu_fengdi", "冰", "金丹中期", 240, "earth", 300, true);
        scroll("jinhuo_xinliao", "火", "金丹中期", 260, "earth", 400, true);
        scroll("suigui_xingyun", "土", "金丹中期", 260, "earth", 400, true);
        scroll("tianfeng_zhui", "风", "金丹中期", 220, "earth", 240, true);
        scroll("wanren_chuanxin", "金", "金丹中期", 230, "earth", 240, true);
        // 金丹后期
        scroll("jingling_fanzhao", "水", "金丹后期", 1200, "earth", 1200, false);
        scroll("shanbeng_yin", "土", "金丹后期", 320, "earth", 400, true);
        // A zero cooldown, which cooldownText shows as "0s".
        scroll("shixu_chiliu", "any", "金丹后期", 500, "earth", 0, false);
        scroll("tianguang_guansha", "阳", "金丹后期", 330, "earth", 400, true);
        scroll("tianyun_fencheng", "火", "金丹后期", 380, "earth", 600, true);
        scroll("wulei_hongding", "雷", "金丹后期", 350, "earth", 500, true);
        // 元婴前期
        scroll("yuangang_hujie", "风", "元婴前期", 3000, "heaven", 2400, false);

        // Innate arts are always yellow and never charged.
        innate("weiya", "any", "筑基前期", 0, 200);
        innate("zibao", "any", "练气前期", 0, 0);
        innate("lianshen_shu", "any", "金丹前期", 0, 1200);
        innate("suokong_shu", "any", "筑基前期", 100, 400);

        // Mixed elements are written comma-separated. method() also records which method teaches
        // each spell.
        method(CultivationMethods.CHANGQING_JUE, "wanmu_sheng", "木", "筑基前期", 120, "mystic", 400, false);
        method(CultivationMethods.CHANGQING_JUE, "qingteng_fu", "木", "筑基前期", 90, "mystic", 160, true);
        method(CultivationMethods.XUANYUE_SUIFENG_JUE, "xuanyue_bi", "风,阴", "金丹前期", 200, "mystic", 240, true);
        method(CultivationMethods.XUANYUE_SUIFENG_JUE, "jinyan_shengfeng", "土,风", "金丹中期", 240, "mystic", 300, true);
        method(CultivationMethods.XUANYUE_SUIFENG_JUE, "shansuo_zhenyu", "风", "金丹后期", 260, "mystic", 300, true);
        method(CultivationMethods.XUANYUE_SUIFENG_JUE, "wanfeng_yuezang", "风,阴", "元婴前期", 500, "mystic", 800, true);
        method(CultivationMethods.HANLAN_NINGYUAN_JING, "dongliu_suo", "冰,水", "元婴前期", 400, "earth", 300, true);
        method(CultivationMethods.HANLAN_NINGYUAN_JING, "cangyuan_hongliu", "水", "元婴中期", 500, "earth", 500, true);
        method(CultivationMethods.HANLAN_NINGYUAN_JING, "hanyuan_fengjie", "冰", "元婴后期", 600, "earth", 900, true);
        method(CultivationMethods.GANGTING_XIAOKONG_LU, "leixiao_guanyun", "雷,风", "元婴前期", 450, "earth", 300, true);
        method(CultivationMethods.GANGTING_XIAOKONG_LU, "jiuxiao_fenglei_yu", "雷,风", "元婴后期", 700, "earth", 900, true);
        method(CultivationMethods.HANTI_BINGQIN, "suishuang_lingxiao", "冰", "元婴前期", 400, "earth", 600, false);
        method(CultivationMethods.HANTI_BINGQIN, "hanjing_suozhua", "冰", "元婴中期", 500, "earth", 400, true);
        method(CultivationMethods.HANTI_BINGQIN, "shuangtian_qi", "冰", "化神前期", 800, "earth", 1200, true);
        method(CultivationMethods.DARI_BATI_JUE, "yangyan_futi", "火,阳", "金丹前期", 150, "heaven", 400, false);
        method(CultivationMethods.DARI_BATI_JUE, "lieyang_bu", "火,阳", "金丹前期", 150, "heaven", 160, true);
        method(CultivationMethods.DARI_BATI_JUE, "dari_zhen", "火,阳", "元婴前期", 400, "heaven", 600, true);
        method(CultivationMethods.DARI_BATI_JUE, "rilun", "火,阳", "元婴前期", 350, "heaven", 400, true);
        method(CultivationMethods.DARI_BATI_JUE, "jiyang_yike", "火,阳", "化神前期", 1000, "heaven", 2400, false);

        // A blank level means no requirement, so meetsRequirement always passes for this spell.
        fate("guanyun_shu", "", 100, 100);
        fate("yinfu_shu", "练气中期", 35, 600);
        fate("bihuo_jue", "练气后期", 60, 900);
        fate("bijie_shu", "筑基后期", 500, 4800);
        fate("jietian_duoyun_shu", "金丹后期", 1800, 6000);
    }

    private ModSpells() {}

    /**
     * A repeated id replaces the earlier definition but keeps its first position in the table.
     */
    private static void add(String id, String element, String level, int qiCost, String tier, int cooldown,
            boolean charged, Source source) {
        SPELLS.put(id, new SpellDef(id, "spell.immortal_cultivation_mod." + id, element, level, qiCost, tier, cooldown,
                charged, source));
    }

    private static void scroll(String id, String element, String level, int qiCost, String tier, int cooldown,
            boolean charged) {
        add(id, element, level, qiCost, tier, cooldown, charged, Source.SCROLL);
    }

    private static void innate(String id, String element, String level, int qiCost, int cooldown) {
        add(id, element, level, qiCost, "yellow", cooldown, false, Source.INNATE);
    }

    private static void method(String methodId, String id, String element, String level, int qiCost, String tier,
            int cooldown, boolean charged) {
        add(id, element, level, qiCost, tier, cooldown, charged, Source.METHOD);
        METHOD_OF_SPELL.put(id, methodId);
    }

    private static void fate(String id, String level, int qiCost, int cooldown) {
        add(id, "any", level, qiCost, "mystic", cooldown, false, Source.FATE);
    }

    /**
     * The table's key for any spelling callers pass: trimmed, lower case, without the mod
     * namespace or a "_scroll" suffix, spaces and dashes as underscores, known aliases resolved.
     * Null gives "".
     */
    public static String normalizeId(String id) {
        if (id == null) {
            return "";
        }
        String clean = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
        if (clean.startsWith(PREFIX)) {
            clean = clean.substring(PREFIX.length());
        }
        // The 7 characters of "_scroll" are cut only when the rest is a known spell, so
        // "fireball_scroll" becomes "fireball" while other ids ending that way are kept. Aliases
        // are not consulted here.
        if (clean.endsWith("_scroll") && SPELLS.containsKey(clean.substring(0, clean.length() - 7))) {
            clean = clean.substring(0, clean.length() - 7);
        }
        // Aliases are applied last, so their keys must be in normalised form. For example,
        // "immortal_cultivation_mod:ball" gives "light_beam_attack".
        return ALIASES.getOrDefault(clean, clean);
    }

    /** The spell for any spelling of its id, or null. */
    public static SpellDef get(String id) {
        return SPELLS.get(normalizeId(id));
    }

    public static List<SpellDef> all() {
        // An unmodifiable copy, so callers cannot change the table.
        return List.copyOf(SPELLS.values());
    }

    /** Whether a cultivator at this level may learn and cast the spell; no requirement always passes. */
    public static boolean meetsRequirement(String level, SpellDef spell) {
        if (spell == null) {
            return false;
        }
        if (spell.requiredLevel() == null || spell.requiredLevel().isBlank()) {
            return true;
        }
        // Passes when the caster's stage index is at least the spell's.
        return CultivationLevels.getStageIndex(level) >= CultivationLevels.getStageIndex(spell.requiredLevel());
    }

    /** Ids that are never taught: the innate arts and the techniques of cultivation methods. */
    public static Set<String> innateSpellIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (SpellDef spell : SPELLS.values()) {
            // METHOD techniques are included despite the method's name, since they are not taught
            // either.
            if (spell.source() == Source.INNATE || spell.source() == Source.METHOD) {
                ids.add(spell.id());
            }
        }
        return ids;
    }

    /**
     * Known without learning: an innate art once the level allows it, or a method technique while
     * its method is the active one and the level allows it.
     */
    public static boolean isInnateKnown(String spellId, ModAttachments.CultivationData data) {
        SpellDef spell = get(spellId);
        if (spell == null || data == null || !meetsRequirement(data.cultivationLevel(), spell)) {
            return false;
        }
        if (spell.source() == Source.INNATE) {
            return true;
        }
        // The lookup is non-null for every METHOD spell. equals is called on it, so a null active
        // method gives false.
        return spell.source() == Source.METHOD
                && METHOD_OF_SPELL.get(spell.id()).equals(data.activeCultivationMethod());
    }

    /**
     * Charged spells, and the corpse arts the undead ability system names, are prepared (held) before they
     * are released at a charge scale of 1 to 2.
     */
    public static boolean requiresPreparation(String spellId) {
        SpellDef spell = get(spellId);
        // Ids missing from the table fall through to the undead ability system.
        return spell != null ? spell.charged() : UndeadAbilitySystem.requiresPlayerPreparation(spellId);
    }

    /** Spells a random reward (ring elder, life simulation, scroll loot) may hand out: the scroll spells. */
    public static boolean isRandomRewardEligible(String spellId) {
        SpellDef spell = get(spellId);
        return spell != null && spell.source() == Source.SCROLL;
    }

    /** The spell's cooldown in ticks; unknown spells get 20. */
    public static int cooldownTicks(String spellId) {
        SpellDef spell = get(spellId);
        // Negative table cooldowns read as 0.
        return spell == null ? 20 : Math.max(0, spell.cooldownTicks());
    }

    /** The cooldown as seconds, e.g. "1.5s"; a spell without cooldown gives "0s". */
    public static String cooldownText(String spellId) {
        int ticks = cooldownTicks(spellId);
        // 20 ticks to a second: 600 gives "30s" and 30 gives "1.5s". The root locale keeps a
        // decimal point.
        if (ticks % 20 == 0) {
            return ticks / 20 + "s";
        }
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0F);
    }

    /** The spell's proficiency with its stage: 初学 below 100, 入门, 小成 from 500, 大成 from 1000, 圆满 from 10000. */
    public static Component spellProficiencyLevel(ModAttachments.CultivationData data, String spellId) {
        // Looked up by the normalised id, so every spelling of a spell shares one count. Missing
        // data counts as 0.
        int proficiency = data == null ? 0 : data.spellProficiency(normalizeId(spellId));
        // Tested from the highest stage down, so each value gets the highest stage it reaches.
        String stage = proficiency >= 10000 ? "perfected"
                : proficiency >= 1000 ? "great"
                : proficiency >= 500 ? "minor"
                : proficiency >= 100 ? "entry"
                : "novice";
        return Component.m_237110_("method_proficiency.immortal_cultivation_mod.description", proficiency,
                Component.m_237115_("method_proficiency.immortal_cultivation_mod." + stage));
    }
}
