/*
 * Builds the translated descriptions, element names and effect-text keys shown for spells and
 * cultivation methods. When ClientData.chinesePoemDescriptions() is true, spell and method
 * descriptions prefer a dedicated poem translation key. If I18n.m_118936_ does not accept that
 * key, they fall back to a formatted template naming the technique. Otherwise spells use their
 * plain description key, and methods use the effect key chosen by methodEffectKey.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public final class TechniqueDescriptions {

    private static final String SCREEN_PREFIX = "screen.immortal_cultivation_mod.description.";

    private TechniqueDescriptions() {}

    /**
     * The key is spell.immortal_cultivation_mod.<translationKey>.description, with .poem appended
     * in poem mode. The poem fallback template receives the spell name and its element text as
     * arguments.
     */
    public static Component spell(ModSpells.SpellDef spell) {
        String baseKey = "spell.immortal_cultivation_mod."
                + spell.translationKey() + ".description";
        if (!ClientData.chinesePoemDescriptions()) return Component.m_237115_(baseKey);
        String poemKey = baseKey + ".poem";
        if (I18n.m_118936_(poemKey)) return Component.m_237115_(poemKey);
        return Component.m_237110_(SCREEN_PREFIX + "spell_poem_fallback",
                spell.name(), element(spell.element()));
    }

    /**
     * Unknown ids get the unknown_method text in either mode. Poem keys are looked up by method id
     * rather than by name key, and the fallback template receives the translated method name.
     */
    public static Component method(String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null) return Component.m_237115_("screen.immortal_cultivation_mod.unknown_method");
        if (ClientData.chinesePoemDescriptions()) {
            String poemKey = "method_poem.immortal_cultivation_mod." + method.id();
            if (I18n.m_118936_(poemKey)) return Component.m_237115_(poemKey);
            return Component.m_237110_(SCREEN_PREFIX + "method_poem_fallback",
                    Component.m_237115_(method.nameKey()));
        }
        return Component.m_237115_(methodEffectKey(methodId));
    }

    /**
     * Null, blank, "any" and "none" all show the shared none text; any other value goes to
     * SpiritRoots for its display name.
     */
    public static Component element(String element) {
        if (element == null || element.isBlank() || "any".equals(element) || "none".equals(element)) {
            return Component.m_237115_(SCREEN_PREFIX + "none");
        }
        return SpiritRoots.elementSpecDisplayName(element);
    }

    /**
     * Returns the key for the first matching special effect, checked in this order. A method that
     * is blood-demon and also matches a later predicate therefore gets the blood_demon key.
     * Unknown ids, and methods that match none of the checks, get the none key.
     */
    public static String methodEffectKey(String methodId) {
        CultivationMethods.MethodDef method = CultivationMethods.get(methodId);
        if (method == null) return "method_special.immortal_cultivation_mod.none";
        if (method.bloodDemon()) return "method_special.immortal_cultivation_mod.blood_demon";
        if (CultivationMethods.isReincarnationTrueArt(methodId)) {
            return "method_special.immortal_cultivation_mod.reincarnation_true_art";
        }
        if (CultivationMethods.isTuntianDemonArt(methodId)) {
            return "method_special.immortal_cultivation_mod.tuntian_demon_art";
        }
        if (CultivationMethods.isPokongJue(methodId)) {
            return "method_special.immortal_cultivation_mod.pokong_jue";
        }
        if (CultivationMethods.isChangqingJue(methodId)) {
            return "method_special.immortal_cultivation_mod.changqing_jue";
        }
        if (CultivationMethods.isFentianLifeRenewal(methodId)) {
            return "method_special.immortal_cultivation_mod.fentian_life_renewal";
        }
        if (CultivationMethods.isHantiBingqin(methodId)) {
            return "method_special.immortal_cultivation_mod.hanti_bingqin";
        }
        if (CultivationMethods.isCuiguLianshenJue(methodId)) {
            return "method_special.immortal_cultivation_mod.cuigu_lianshen_jue";
        }
        if (CultivationMethods.isJiuyouLianshiJue(methodId)) {
            return "method_special.immortal_cultivation_mod.jiuyou_lianshi_jue";
        }
        if (CultivationMethods.isDariBatiJue(methodId)) {
            return "method_special.immortal_cultivation_mod.dari_bati_jue";
        }
        if (CultivationMethods.isGangtingXiaokongLu(methodId)) {
            return "method_special.immortal_cultivation_mod.gangting_xiaokong_lu";
        }
        if (CultivationMethods.isXuanyueSuifengJue(methodId)) {
            return "method_special.immortal_cultivation_mod.xuanyue_suifeng_jue";
        }
        if (CultivationMethods.isHanlanNingyuanJing(methodId)) {
            return "method_special.immortal_cultivation_mod.hanlan_ningyuan_jing";
        }
        return "method_special.immortal_cultivation_mod.none";
    }
}
