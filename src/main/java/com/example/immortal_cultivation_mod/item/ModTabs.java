/*
 * Registers eight creative tabs through a deferred register and builds each tab's contents by
 * walking the whole item registry, keeping only items whose registry namespace is
 * immortal_cultivation_mod and asking category(item, path) which single tab each belongs to. The
 * tab id also serves as the suffix of the title's translation key. Each icon is looked up through
 * a supplier, so the ModItems entry is resolved only when the icon stack is built. Items sorted to
 * NONE appear in no tab, and herb block items are additionally listed in the pills tab.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyPillItem;
import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.forgecompat.AttributePlainItem;
import com.example.immortal_cultivation_mod.hair.HairItem;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The mod's eight creative tabs. Each is filled from every item registered under the mod id, sorted
 * into one category (blocks that are also herbs show in the pills tab too).
 */
public final class ModTabs {
    /**
     * Deferred register for the creative-tab registry under the mod id; every tab field below is
     * an entry created in it by tab().
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, "immortal_cultivation_mod");

    /**
     * Registry paths that, when the item is a BlockItem, are also shown in the pills tab;
     * category() never reads this set.
     */
    private static final Set<String> HERBS = Set.of(
            "qingling_grass", "chiyan_flower", "ninglu_zhi", "xuanbing_lotus", "ziyun_vine",
            "jinwen_fruit", "shihun_grass", "jiuye_xianlan", "fugu_tai", "huanxia_si",
            "lingquan_leaf", "ningling_flower", "harmonizing_herb", "catalyst_blossom");
    /**
     * Paths classed as weapons though they are not swords; reached only after the earlier checks,
     * so a listed path that is also a BlockItem lands in BLOCKS.
     */
    private static final Set<String> TOOLS = Set.of(
            "modou_line", "fog_revealing_mirror", "yinyang_compass", "zhenhun_bell",
            "yinhun_gong", "yuanhun_bottle", "low_yangjian_stone", "middle_yangjian_stone",
            "high_yangjian_stone", "low_sword_grindstone", "middle_sword_grindstone",
            "high_sword_grindstone", "low_saber_grindstone", "middle_saber_grindstone",
            "high_saber_grindstone");

    /**
     * NONE means the item is shown in no tab; ties between rules are settled by the order of
     * checks in category(), not by enum order.
     */
    enum Category { TALISMANS, PILLS, CULTIVATION, WEAPONS, ACCESSORIES, MAGIC_CIRCLE, BLOCKS, SPAWN_EGGS, NONE }

    public static final RegistryObject<CreativeModeTab> IMMORTAL_CULTIVATION_TAB = tab("immortal_cultivation_tab",
            Category.CULTIVATION, () -> ModItems.BASIC_BREATHING_METHOD.get());
    public static final RegistryObject<CreativeModeTab> IMMORTAL_WEAPONS_TAB = tab("immortal_weapons_tab",
            Category.WEAPONS, () -> ModItems.FLYING_SWORD.get());
    public static final RegistryObject<CreativeModeTab> IMMORTAL_PILLS_TAB = tab("immortal_pills_tab",
            Category.PILLS, () -> ModItems.BREAKTHROUGH_PILL.get());
    public static final RegistryObject<CreativeModeTab> IMMORTAL_TALISMANS_TAB = tab("immortal_talismans_tab",
            Category.TALISMANS, () -> ModItems.ZHENSHI_TALISMAN.get());
    public static final RegistryObject<CreativeModeTab> IMMORTAL_ACCESSORIES_TAB = tab("immortal_accessories_tab",
            Category.ACCESSORIES, () -> ModItems.JADE_PENDANT.get());
    public static final RegistryObject<CreativeModeTab> IMMORTAL_MAGIC_CIRCLE_TAB = tab("immortal_magic_circle_tab",
            Category.MAGIC_CIRCLE, () -> ModItems.ZHENPAN_YUJIAN.get());
    public static final RegistryObject<CreativeModeTab> IMMORTAL_BLOCKS_TAB = tab("immortal_blocks_tab",
            Category.BLOCKS, () -> ModItems.TALISMAN_DRAWING_TABLE.get());
    public static final RegistryObject<CreativeModeTab> IMMORTAL_SPAWN_EGGS_TAB = tab("immortal_spawn_eggs_tab",
            Category.SPAWN_EGGS, () -> ModItems.LIANQI_CULTIVATOR_SPAWN_EGG.get());

    private ModTabs() {
    }

    /**
     * Each call registers one tab whose display builder reruns the full registry scan every time
     * the tab's contents are rebuilt.
     */
    private static RegistryObject<CreativeModeTab> tab(String id, Category category, Supplier<Item> icon) {
        return CREATIVE_TABS.register(id, () -> CreativeModeTab.builder()
                .m_257941_(Component.m_237115_("itemGroup.immortal_cultivation_mod." + id))
                .m_257737_(() -> new ItemStack(icon.get()))
                .m_257501_((parameters, output) -> {
                    for (Item item : BuiltInRegistries.f_257033_) {
                        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(item);
                        // Skips items of other mods and any item without a key.
                        if (key == null || !"immortal_cultivation_mod".equals(key.m_135827_())) continue;
                        String path = key.m_135815_();
                        // The && binds tighter than the ||, so the second clause only ever adds
                        // herb block items to the pills tab, e.g. a qingling_grass BlockItem shows
                        // in its own category's tab and in pills.
                        if (category(item, path) == category
                                || category == Category.PILLS && HERBS.contains(path) && item instanceof BlockItem) {
                            output.m_246326_(item);
                        }
                    }
                })
                .m_257652_());
    }

    /**
     * The first matching rule wins, so order matters: a BlockItem whose path ends in _pill goes to
     * PILLS because that check comes before the BlockItem check.
     */
    static Category category(Item item, String path) {
        // Hair and the fate scrolls add themselves to their tabs; spell models and debug armor are
        // never handed out.
        if (item instanceof HairItem || path.equals("hair_styling_table")
                || item instanceof FateSpellScrollItems.FateSpellScrollItem
                || path.startsWith("spell_model_") || path.endsWith("_chestplate_debug")
                || path.equals("manifested_talisman_sword")) {
            return Category.NONE;
        }
        if (item instanceof SpawnEggItem) return Category.SPAWN_EGGS;
        if (item instanceof TalismanItem || item instanceof TalismanFormulaItem || item instanceof TalismanMaterialItem) {
            return Category.TALISMANS;
        }
        if (item instanceof ModItems.SpellScrollItem || item instanceof ModItems.CultivationMethodItem
                || path.equals("corpse_refining_secret")) {
            return Category.CULTIVATION;
        }
        // Matches any item class whose fully qualified name includes a package segment named
        // magicritual, and any path ending in spirit_stone.
        if (item.getClass().getName().contains(".magicritual.") || path.endsWith("_flag_yujian")
                || path.equals("zhenpan_yujian") || path.endsWith("spirit_stone")) {
            return Category.MAGIC_CIRCLE;
        }
        if (item instanceof AlchemyPillItem || item instanceof LegacyPillItem || path.endsWith("_pill")
                || path.endsWith("_formula") || path.startsWith("jade_pill_bottle") || path.equals("ashes")) {
            return Category.PILLS;
        }
        // Block items not claimed by the talisman, cultivation, magic-circle or pill rules above
        // land here, before the weapon rules are tried.
        if (item instanceof BlockItem) return Category.BLOCKS;
        if (item instanceof SwordItem || item instanceof AttributePlainItem || TOOLS.contains(path)
                || path.endsWith("_mold") || path.endsWith("_yujian")) {
            return Category.WEAPONS;
        }
        // Anything no rule above matched falls through to the accessories tab.
        return Category.ACCESSORIES;
    }
}
