/*
 * Builds the mod's whole item set as lazy entries on one Forge DeferredRegister and exposes the
 * resulting RegistryObject handles as static fields for the rest of the mod. Each field passes an
 * id and a supplier to ITEMS.register, so no Item is built when the class loads; the suppliers run
 * only when the item registry is filled. Block items and spawn eggs go through two private helpers
 * that pick the item class per entry. A static block adds the wool strips, per-recipe talisman
 * formulas and flame seeds in loops and keeps the lookup maps that woolStrip and
 * talismanFormulaFor read later. Two nested item classes, for scrolls and manuals, hand their
 * stored id to the network layer when a server player uses them.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.LegacyPillItem;
import com.example.immortal_cultivation_mod.block.GeoRockBlock;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameSeedItem;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * A static holder only: the class is final and its constructor private, so every member is reached
 * through the class itself. Field initializers and the static block run once, in source order, the
 * first time the class is initialized. That is when every ITEMS.register call below happens, while
 * the items themselves are only constructed later, when the register's suppliers are invoked.
 */
public final class ModItems {
    /**
     * The single register that every entry here joins, bound to the item registry under the mod
     * namespace, so an id such as "dao" becomes immortal_cultivation_mod:dao. Registering the same
     * name twice on a DeferredRegister throws an IllegalArgumentException, which here would
     * surface as a failure while this class initializes. Every id string in this class, including
     * those built in the loops, must therefore differ from all the others. A handle from this
     * register cannot resolve through get() until the item registry has been populated.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "immortal_cultivation_mod");

    /**
     * The attack talismans pass 16 to m_41487_ and take a TalismanItem.Tier as their second
     * argument. Each supplier builds its own Item.Properties, so no builder state is shared
     * between two items. The tier is written per entry rather than following list position: the
     * first two are ONE, the next three TWO, and so on up to FIVE for xuanyan_fenjie.
     */
    public static final RegistryObject<Item> FIREBALL_TALISMAN = ITEMS.register("fireball_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.ONE));
    public static final RegistryObject<Item> FENGREN_TALISMAN = ITEMS.register("fengren_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.ONE));
    /**
     * From here the tier steps up to TWO. Tiers are the only thing that separates these
     * TalismanItem entries apart from their ids, because the class and properties are identical.
     */
    public static final RegistryObject<Item> XINGHUO_TALISMAN = ITEMS.register("xinghuo_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.TWO));
    public static final RegistryObject<Item> CHANSI_KUN_TALISMAN = ITEMS.register("chansi_kun_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.TWO));
    public static final RegistryObject<Item> ZHENSHI_TALISMAN = ITEMS.register("zhenshi_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.TWO));
    /**
     * The three tier THREE talismans share one constructor shape with the lower tiers, so changing
     * a talisman's tier means editing only this enum argument.
     */
    public static final RegistryObject<Item> WULEI_XIAOFA_TALISMAN = ITEMS.register("wulei_xiaofa_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.THREE));
    public static final RegistryObject<Item> HUOYU_FENXIE_TALISMAN = ITEMS.register("huoyu_fenxie_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.THREE));
    public static final RegistryObject<Item> BAOFENG_TALISMAN = ITEMS.register("baofeng_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.THREE));
    /**
     * Tier FOUR appears on two entries, and FIVE below on one. Nothing in this class checks that a
     * tier matches the talisman's place in the list.
     */
    public static final RegistryObject<Item> FENGLING_TALISMAN = ITEMS.register("fengling_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.FOUR));
    public static final RegistryObject<Item> POZHANG_KAISHAN_TALISMAN = ITEMS.register("pozhang_kaishan_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.FOUR));
    public static final RegistryObject<Item> XUANYAN_FENJIE_TALISMAN = ITEMS.register("xuanyan_fenjie_talisman", () -> new TalismanItem(new Item.Properties().m_41487_(16), TalismanItem.Tier.FIVE));
    /**
     * The utility talismans use a different argument order from TalismanItem: properties, then a
     * UtilityTalismanItem.Kind, then a TalismanItem.Tier. Because all of them share one class and
     * the same m_41487_ value, the Kind is what tells one from another. The tiers do not follow
     * list order: for example, duantu_shenxing is TWO even though it comes after zhenrao at THREE.
     */
    public static final RegistryObject<Item> QINGCHEN_TALISMAN = ITEMS.register("qingchen_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.CLEAN_DUST, TalismanItem.Tier.ONE));
    public static final RegistryObject<Item> WEIGUANG_TALISMAN = ITEMS.register("weiguang_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.DIM_LIGHT, TalismanItem.Tier.ONE));
    public static final RegistryObject<Item> LIANSHENG_TALISMAN = ITEMS.register("liansheng_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.MUFFLE_SOUND, TalismanItem.Tier.ONE));
    /**
     * bojin_hufu has no "_talisman" suffix in its id, unlike its neighbours, so code that finds
     * talismans by id suffix would skip it. Its Kind and tier are set just like the others.
     */
    public static final RegistryObject<Item> BOJIN_HUFU = ITEMS.register("bojin_hufu", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.THIN_GOLD_SHIELD, TalismanItem.Tier.TWO));
    public static final RegistryObject<Item> ZHENRAO_TALISMAN = ITEMS.register("zhenrao_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.STABILIZE_DISTURBANCE, TalismanItem.Tier.THREE));
    public static final RegistryObject<Item> DUANTU_SHENXING_TALISMAN = ITEMS.register("duantu_shenxing_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.SHORT_DIVINE_TRAVEL, TalismanItem.Tier.TWO));
    public static final RegistryObject<Item> CHUANYIN_TALISMAN = ITEMS.register("chuanyin_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.VOICE_MESSAGE, TalismanItem.Tier.TWO));
    public static final RegistryObject<Item> XIUFU_TALISMAN = ITEMS.register("xiufu_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.REPAIR_ITEM, TalismanItem.Tier.TWO));
    /**
     * biaoji, bixie_anhun and dunkong all sit at tier THREE with distinct Kinds. Each Kind
     * constant is used once in this list.
     */
    public static final RegistryObject<Item> BIAOJI_TALISMAN = ITEMS.register("biaoji_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.MARK_ENTITY, TalismanItem.Tier.THREE));
    public static final RegistryObject<Item> BIXIE_ANHUN_TALISMAN = ITEMS.register("bixie_anhun_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.CALM_SOUL, TalismanItem.Tier.THREE));
    public static final RegistryObject<Item> DUNKONG_TALISMAN = ITEMS.register("dunkong_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.VOID_ESCAPE, TalismanItem.Tier.THREE));
    /**
     * jinguang_huti and qianli_chuanxun are the tier FOUR utility entries, and wuyue_bie below is
     * the only tier FIVE one.
     */
    public static final RegistryObject<Item> JINGUANG_HUTI_TALISMAN = ITEMS.register("jinguang_huti_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.GOLDEN_BODY_SHIELD, TalismanItem.Tier.FOUR));
    public static final RegistryObject<Item> QIANLI_CHUANXUN_TALISMAN = ITEMS.register("qianli_chuanxun_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.THOUSAND_LI_MESSAGE, TalismanItem.Tier.FOUR));
    public static final RegistryObject<Item> WUYUE_BIE_TALISMAN = ITEMS.register("wuyue_bie_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.FIVE_MOUNTAINS_WARD, TalismanItem.Tier.FIVE));
    /**
     * huabing is the utility talisman whose Kind is MANIFEST_WEAPON. The sword entry two lines
     * below is a separate registered item with its own class, and nothing here links the two
     * objects.
     */
    public static final RegistryObject<Item> HUABING_TALISMAN = ITEMS.register("huabing_talisman", () -> new UtilityTalismanItem(new Item.Properties().m_41487_(16), UtilityTalismanItem.Kind.MANIFEST_WEAPON, TalismanItem.Tier.THREE));
    /**
     * jinkong gets its own class and no tier or Kind argument, yet it still passes 16 to m_41487_
     * like the other talismans.
     */
    public static final RegistryObject<Item> JINKONG_TALISMAN = ITEMS.register("jinkong_talisman", () -> new ForbiddenAirTalismanItem(new Item.Properties().m_41487_(16)));
    /**
     * The manifested sword passes 1 to m_41487_, matching the weapons further down rather than the
     * talismans around it.
     */
    public static final RegistryObject<Item> MANIFESTED_TALISMAN_SWORD = ITEMS.register("manifested_talisman_sword", () -> new ManifestedWeaponItem(new Item.Properties().m_41487_(1)));
    /**
     * Talisman papers and inks share TalismanMaterialItem and are told apart by Kind and an int
     * level. The papers use levels 1 to 5 and the inks 1 to 8, with each level used once per Kind.
     * None of these entries changes Item.Properties from its default.
     */
    public static final RegistryObject<Item> ORDINARY_YELLOW_TALISMAN_PAPER = ITEMS.register("ordinary_yellow_talisman_paper", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 1));
    public static final RegistryObject<Item> LINGSANG_TALISMAN_PAPER = ITEMS.register("lingsang_talisman_paper", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 2));
    public static final RegistryObject<Item> RED_VEINED_MULBERRY_PAPER = ITEMS.register("red_veined_mulberry_paper", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 3));
    public static final RegistryObject<Item> JADE_TALISMAN_PAPER = ITEMS.register("jade_talisman_paper", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 4));
    public static final RegistryObject<Item> CELESTIAL_SILKWORM_TALISMAN_PAPER = ITEMS.register("celestial_silkworm_talisman_paper", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.PAPER, 5));
    /**
     * Ink levels restart at 1, so a level on its own is ambiguous: level 3 is
     * red_veined_mulberry_paper for PAPER and mysterious_spirit_ink for INK. It has to be read
     * together with the Kind.
     */
    public static final RegistryObject<Item> MUNDANE_CINNABAR_INK = ITEMS.register("mundane_cinnabar_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 1));
    public static final RegistryObject<Item> SPIRITUAL_CINNABAR_INK = ITEMS.register("spiritual_cinnabar_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 2));
    public static final RegistryObject<Item> MYSTERIOUS_SPIRIT_INK = ITEMS.register("mysterious_spirit_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 3));
    public static final RegistryObject<Item> GOLD_VEINED_SPIRIT_INK = ITEMS.register("gold_veined_spirit_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 4));
    public static final RegistryObject<Item> JADE_MARROW_TALISMAN_INK = ITEMS.register("jade_marrow_talisman_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 5));
    public static final RegistryObject<Item> SPIRIT_MARROW_TREASURE_INK = ITEMS.register("spirit_marrow_treasure_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 6));
    public static final RegistryObject<Item> HEAVENLY_SPIRIT_MYSTIC_INK = ITEMS.register("heavenly_spirit_mystic_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 7));
    public static final RegistryObject<Item> DAO_MARROW_INK = ITEMS.register("dao_marrow_ink", () -> new TalismanMaterialItem(new Item.Properties(), TalismanMaterialItem.Kind.INK, 8));
    /**
     * The generic formula uses the one-argument constructor, with no recipe id. talismanFormulaFor
     * returns it whenever a recipe id has no formula of its own, so it stays needed even if every
     * recipe currently gets a specific formula in the static block.
     */
    public static final RegistryObject<Item> TALISMAN_FORMULA = ITEMS.register("talisman_formula", () -> new TalismanFormulaItem(new Item.Properties().m_41487_(1)));
    /**
     * Each weapon from here on passes 1 to m_41487_, and most have their own item class. A class
     * name here is therefore usually enough to identify the weapon, except for the shared classes
     * noted below.
     */
    public static final RegistryObject<Item> TAOMU_SWORD = ITEMS.register("taomu_sword", () -> new TaomuSwordItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> COPPER_COIN_SWORD = ITEMS.register("copper_coin_sword", () -> new CopperCoinSwordItem(new Item.Properties().m_41487_(1)));
    /**
     * flying_sword is the plain weapon entry. Its yujian counterpart further down is named
     * feijian_yujian rather than flying_sword_yujian, so the two names do not share a prefix.
     */
    public static final RegistryObject<Item> FLYING_SWORD = ITEMS.register("flying_sword", () -> new FlyingSwordItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DAO = ITEMS.register("dao", () -> new DaoItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> JINGTIE_SPEAR = ITEMS.register("jingtie_spear", () -> new JingtieSpearItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> THROWING_KNIFE = ITEMS.register("throwing_knife", () -> new ThrowingKnifeItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FLYING_NEEDLE = ITEMS.register("flying_needle", () -> new FlyingNeedleItem(new Item.Properties().m_41487_(1)));
    /**
     * tiegu_shan, fuchen and whip each have a matching "_yujian" entry further down, but those
     * entries hold no reference to these items.
     */
    public static final RegistryObject<Item> TIEGU_SHAN = ITEMS.register("tiegu_shan", () -> new TieguShanItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FUCHEN = ITEMS.register("fuchen", () -> new FuchenItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WHIP = ITEMS.register("whip", () -> new WhipItem(new Item.Properties().m_41487_(1)));
    /**
     * HEAVY_IRON_BRACER uses the one-argument HeavyIronBracerItem constructor. The fist bone below
     * reuses the same class with extra values.
     */
    public static final RegistryObject<Item> HEAVY_IRON_BRACER = ITEMS.register("heavy_iron_bracer", () -> new HeavyIronBracerItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SHIHUNFAN = ITEMS.register("shihunfan", () -> new ShihunfanItem(new Item.Properties().m_41487_(1)));
    /**
     * This reuses HeavyIronBracerItem with two extra constructor values, 3000 and 14.0F, which the
     * bracer above does not pass. A test for HeavyIronBracerItem by class matches both entries, so
     * telling them apart needs the item or its id.
     */
    public static final RegistryObject<Item> YAOYUAN_FIST_BONE = ITEMS.register("yaoyuan_fist_bone", () -> new HeavyIronBracerItem(new Item.Properties().m_41487_(1), 3000, 14.0F));
    /**
     * The two debug chestplates are built from the same class with identical default properties
     * and no m_41487_ call. Only their registry ids separate them.
     */
    public static final RegistryObject<Item> HEAVY_IRON_BRACER_CHESTPLATE_DEBUG = ITEMS.register("heavy_iron_bracer_chestplate_debug", () -> new HeavyIronBracerChestplateItem(new Item.Properties()));
    public static final RegistryObject<Item> YAOYUAN_FIST_BONE_CHESTPLATE_DEBUG = ITEMS.register("yaoyuan_fist_bone_chestplate_debug", () -> new HeavyIronBracerChestplateItem(new Item.Properties()));
    /**
     * The higher weapons share HigherWeaponGeoItem and differ only by their HigherWeaponSpec
     * constant. That constant comes before the properties here, the reverse of most constructors
     * in this class. Each spec constant is used exactly once in this group.
     */
    public static final RegistryObject<Item> BLACK_IRON_JIAN = ITEMS.register("black_iron_jian", () -> new HigherWeaponGeoItem(HigherWeaponSpec.BLACK_IRON_JIAN, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BLACK_IRON_GREATSWORD = ITEMS.register("black_iron_greatsword", () -> new HigherWeaponGeoItem(HigherWeaponSpec.BLACK_IRON_GREATSWORD, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MOON_CRESCENT_HALBERD = ITEMS.register("moon_crescent_halberd", () -> new HigherWeaponGeoItem(HigherWeaponSpec.MOON_CRESCENT_HALBERD, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPIRIT_SILK_WHIP = ITEMS.register("spirit_silk_whip", () -> new HigherWeaponGeoItem(HigherWeaponSpec.SPIRIT_SILK_WHIP, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SOUL_HOOK = ITEMS.register("soul_hook", () -> new HigherWeaponGeoItem(HigherWeaponSpec.SOUL_HOOK, new Item.Properties().m_41487_(1)));
    /**
     * wind_feather_fan sits among the blade weapons but uses the same class and spec mechanism.
     * Its behaviour differences come from the spec constant, not from anything set here.
     */
    public static final RegistryObject<Item> WIND_FEATHER_FAN = ITEMS.register("wind_feather_fan", () -> new HigherWeaponGeoItem(HigherWeaponSpec.WIND_FEATHER_FAN, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> THUNDERWOOD_SWORD = ITEMS.register("thunderwood_sword", () -> new HigherWeaponGeoItem(HigherWeaponSpec.THUNDERWOOD_SWORD, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FLAME_PATTERN_DAO = ITEMS.register("flame_pattern_dao", () -> new HigherWeaponGeoItem(HigherWeaponSpec.FLAME_PATTERN_DAO, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> EARTHBREAKER_HAMMER = ITEMS.register("earthbreaker_hammer", () -> new HigherWeaponGeoItem(HigherWeaponSpec.EARTHBREAKER_HAMMER, new Item.Properties().m_41487_(1)));
    /**
     * seven_star_sword is the last HigherWeaponGeoItem. Each of the ten spec entries also has a
     * same-named "_yujian" entry further down.
     */
    public static final RegistryObject<Item> SEVEN_STAR_SWORD = ITEMS.register("seven_star_sword", () -> new HigherWeaponGeoItem(HigherWeaponSpec.SEVEN_STAR_SWORD, new Item.Properties().m_41487_(1)));
    /**
     * The molds are bare Item instances with no subclass. They do nothing when used, so anything
     * that treats them specially has to recognise these exact items.
     */
    public static final RegistryObject<Item> SWORD_MOLD = ITEMS.register("sword_mold", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SABER_MOLD = ITEMS.register("saber_mold", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPEAR_MOLD = ITEMS.register("spear_mold", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WEAPON_MOLD = ITEMS.register("weapon_mold", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * fog_revealing_mirror is also a bare Item, unlike the fortune mirrors below, which have their
     * own class. It still has a "_yujian" entry further down.
     */
    public static final RegistryObject<Item> FOG_REVEALING_MIRROR = ITEMS.register("fog_revealing_mirror", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * The three fortune artifacts share FortuneArtifactItem and are separated by Kind: MIRROR,
     * PRECISE_MIRROR and COIN. Each passes 1 to m_41487_.
     */
    public static final RegistryObject<Item> FORTUNE_MIRROR = ITEMS.register("fortune_mirror", () -> new FortuneArtifactItem(new Item.Properties().m_41487_(1), FortuneArtifactItem.Kind.MIRROR));
    public static final RegistryObject<Item> PRECISE_FORTUNE_MIRROR = ITEMS.register("precise_fortune_mirror", () -> new FortuneArtifactItem(new Item.Properties().m_41487_(1), FortuneArtifactItem.Kind.PRECISE_MIRROR));
    public static final RegistryObject<Item> FORTUNE_GUARD_COIN = ITEMS.register("fortune_guard_coin", () -> new FortuneArtifactItem(new Item.Properties().m_41487_(1), FortuneArtifactItem.Kind.COIN));
    /**
     * The compass, bell, gong and bottle each have their own class and a stack value of 1. Each
     * also has a "_yujian" entry further down.
     */
    public static final RegistryObject<Item> YINYANG_COMPASS = ITEMS.register("yinyang_compass", () -> new YinYangCompassItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ZHENHUN_BELL = ITEMS.register("zhenhun_bell", () -> new ZhenhunBellItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> YINHUN_GONG = ITEMS.register("yinhun_gong", () -> new YinhunGongItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> YUANHUN_BOTTLE = ITEMS.register("yuanhun_bottle", () -> new YuanhunBottleItem(new Item.Properties().m_41487_(1)));
    /**
     * The nine stones and grindstones are bare Items with default properties, in low, middle and
     * high triples. Nothing but the id marks the grade.
     */
    public static final RegistryObject<Item> LOW_YANGJIAN_STONE = ITEMS.register("low_yangjian_stone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LOW_SWORD_GRINDSTONE = ITEMS.register("low_sword_grindstone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> LOW_SABER_GRINDSTONE = ITEMS.register("low_saber_grindstone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MIDDLE_YANGJIAN_STONE = ITEMS.register("middle_yangjian_stone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MIDDLE_SWORD_GRINDSTONE = ITEMS.register("middle_sword_grindstone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> MIDDLE_SABER_GRINDSTONE = ITEMS.register("middle_saber_grindstone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HIGH_YANGJIAN_STONE = ITEMS.register("high_yangjian_stone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HIGH_SWORD_GRINDSTONE = ITEMS.register("high_sword_grindstone", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> HIGH_SABER_GRINDSTONE = ITEMS.register("high_saber_grindstone", () -> new Item(new Item.Properties()));
    /**
     * restriction_insight keeps default properties, while wanted_order below passes 1 to m_41487_.
     */
    public static final RegistryObject<Item> RESTRICTION_INSIGHT = ITEMS.register("restriction_insight", () -> new RestrictionInsightItem(new Item.Properties()));
    public static final RegistryObject<Item> WANTED_ORDER = ITEMS.register("wanted_order", () -> new WantedOrderItem(new Item.Properties().m_41487_(1)));
    /**
     * The lethal poison, the two tokens and the first two pills come from classes nested in
     * IdentityItems. Only the token and pendant entries call m_41487_.
     */
    public static final RegistryObject<Item> LETHAL_POISON = ITEMS.register("lethal_poison", () -> new IdentityItems.LethalPoisonItem(new Item.Properties()));
    /**
     * Both tokens use IdentityTokenItem and differ only by the string passed, "family" or "royal".
     */
    public static final RegistryObject<Item> FAMILY_TOKEN = ITEMS.register("family_token", () -> new IdentityItems.IdentityTokenItem(new Item.Properties().m_41487_(1), "family"));
    public static final RegistryObject<Item> ROYAL_TOKEN = ITEMS.register("royal_token", () -> new IdentityItems.IdentityTokenItem(new Item.Properties().m_41487_(1), "royal"));
    /**
     * The qi recovery pill passes the int 5 to its constructor. The three aliases further down all
     * point at this same handle.
     */
    public static final RegistryObject<Item> QI_RECOVERY_PILL = ITEMS.register("qi_recovery_pill", () -> new IdentityItems.QiRecoveryPillItem(new Item.Properties(), 5));
    public static final RegistryObject<Item> BIGU_PILL = ITEMS.register("bigu_pill", () -> new IdentityItems.BiguPillItem(new Item.Properties()));
    /**
     * breakthrough_pill is built from LegacyPillItem in the alchemy package rather than a class
     * from this package.
     */
    public static final RegistryObject<Item> BREAKTHROUGH_PILL = ITEMS.register("breakthrough_pill", () -> new LegacyPillItem(new Item.Properties()));
    /**
     * The enlightenment, body tempering and blood qi pills each have their own class and default
     * properties.
     */
    public static final RegistryObject<Item> ENLIGHTENMENT_PILL = ITEMS.register("enlightenment_pill", () -> new EnlightenmentPillItem(new Item.Properties()));
    public static final RegistryObject<Item> BODY_TEMPERING_PILL = ITEMS.register("body_tempering_pill", () -> new BodyTemperingPillItem(new Item.Properties()));
    public static final RegistryObject<Item> BLOOD_QI_PILL = ITEMS.register("blood_qi_pill", () -> new BloodQiPillItem(new Item.Properties()));
    /**
     * ashes is a bare Item with default properties.
     */
    public static final RegistryObject<Item> ASHES = ITEMS.register("ashes", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> PROTECTIVE_JADE_PENDANT = ITEMS.register("protective_jade_pendant", () -> new IdentityItems.ProtectivePendantItem(new Item.Properties().m_41487_(1)));
    /**
     * The heartguard mirror has its own class. The pendant above uses an IdentityItems class, and
     * both pass 1 to m_41487_.
     */
    public static final RegistryObject<Item> BLACK_TORTOISE_HEARTGUARD_MIRROR = ITEMS.register("black_tortoise_heartguard_mirror", () -> new BlackTortoiseHeartguardMirrorItem(new Item.Properties().m_41487_(1)));
    /**
     * The water avoiding pearl is the only accessory that chains m_41503_(600) after m_41487_(1).
     * The other CultivationAccessoryItem entries pass only m_41487_(1), and each accessory is
     * identified by its Kind constant.
     */
    public static final RegistryObject<Item> WATER_AVOIDING_PEARL = ITEMS.register("water_avoiding_pearl", () -> new CultivationAccessoryItem(new Item.Properties().m_41487_(1).m_41503_(600), CultivationAccessoryItem.Kind.WATER_AVOIDING_PEARL));
    public static final RegistryObject<Item> SOUL_ANCHOR_PEARL = ITEMS.register("soul_anchor_pearl", () -> new CultivationAccessoryItem(new Item.Properties().m_41487_(1), CultivationAccessoryItem.Kind.SOUL_ANCHOR_PEARL));
    public static final RegistryObject<Item> SHIELD_BREAKER_RING = ITEMS.register("shield_breaker_ring", () -> new CultivationAccessoryItem(new Item.Properties().m_41487_(1), CultivationAccessoryItem.Kind.SHIELD_BREAKER_RING));
    public static final RegistryObject<Item> BLOOD_FANG_PENDANT = ITEMS.register("blood_fang_pendant", () -> new CultivationAccessoryItem(new Item.Properties().m_41487_(1), CultivationAccessoryItem.Kind.BLOOD_FANG_PENDANT));
    public static final RegistryObject<Item> ENLIGHTENMENT_LEAF = ITEMS.register("enlightenment_leaf", () -> new CultivationAccessoryItem(new Item.Properties().m_41487_(1), CultivationAccessoryItem.Kind.ENLIGHTENMENT_LEAF));
    /**
     * Both dolls are TribulationDollItem. The boolean is false here and true for the purified
     * doll, and that flag is all that separates them apart from the id.
     */
    public static final RegistryObject<Item> TRIBULATION_DOLL = ITEMS.register("tribulation_doll", () -> new TribulationDollItem(new Item.Properties().m_41487_(1), false));
    public static final RegistryObject<Item> PURIFIED_TRIBULATION_DOLL = ITEMS.register("purified_tribulation_doll", () -> new TribulationDollItem(new Item.Properties().m_41487_(1), true));
    /**
     * The hats, blindfolds, mask, pendant, flag and containers that follow each get their own
     * class and pass 1 to m_41487_.
     */
    public static final RegistryObject<Item> STRAW_HAT = ITEMS.register("straw_hat", () -> new StrawHatItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> NOOB_HAT = ITEMS.register("noob_hat", () -> new NoobHatItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BLINDFOLD = ITEMS.register("blindfold", () -> new BlindfoldItem(new Item.Properties().m_41487_(1)));
    /**
     * blindfold2 has its own class, Blindfold2Item, rather than sharing BlindfoldItem with the
     * entry above.
     */
    public static final RegistryObject<Item> BLINDFOLD2 = ITEMS.register("blindfold2", () -> new Blindfold2Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> COIN_MASK = ITEMS.register("coin_mask", () -> new CoinMaskItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> JADE_PENDANT = ITEMS.register("jade_pendant", () -> new JadePendantItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FLAG = ITEMS.register("flag", () -> new FlagItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> CLOTH_SHEATH = ITEMS.register("cloth_sheath", () -> new ClothSheathItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SWORD_CASE = ITEMS.register("sword_case", () -> new SwordCaseItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> XIUJIAN = ITEMS.register("xiujian", () -> new XiujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DISGUISE_MASK = ITEMS.register("disguise_mask", () -> new DisguiseMaskItem(new Item.Properties().m_41487_(1)));
    /**
     * The two chestplates have separate classes and pass 1 to m_41487_, unlike the debug
     * chestplates above, which use default properties.
     */
    public static final RegistryObject<Item> DAOFU_CHESTPLATE = ITEMS.register("daofu_chestplate", () -> new DaofuChestplateItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> NEIJIA_CHESTPLATE = ITEMS.register("neijia_chestplate", () -> new NeijiaChestplateItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ZHONGYI = ITEMS.register("zhongyi", () -> new ZhongyiItem(new Item.Properties().m_41487_(1)));
    /**
     * The id here is the plain string "system", and the class is OuterSystemItem.
     */
    public static final RegistryObject<Item> SYSTEM = ITEMS.register("system", () -> new OuterSystemItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MYSTERIOUS_RING = ITEMS.register("mysterious_ring", () -> new MysteriousRingItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> COFFIN = ITEMS.register("coffin", () -> new CoffinItem(new Item.Properties().m_41487_(1)));
    /**
     * Both rigid sheaths share RigidSheathItem and are told apart by Kind, SWORD or DAO.
     * cloth_sheath above has a separate class of its own.
     */
    public static final RegistryObject<Item> SWORD_SHEATH = ITEMS.register("sword_sheath", () -> new RigidSheathItem(new Item.Properties().m_41487_(1), RigidSheathItem.Kind.SWORD));
    public static final RegistryObject<Item> DAO_SHEATH = ITEMS.register("dao_sheath", () -> new RigidSheathItem(new Item.Properties().m_41487_(1), RigidSheathItem.Kind.DAO));
    /**
     * The garments take no Item.Properties argument here. Instead they receive their registry id
     * again as a separate string literal, plus a group string. The group values used are
     * head_accessory, boots, inner_clothes, outer_clothes and cloak. Renaming a registry id does
     * not change the first string, so the two have to be kept in step by hand.
     */
    public static final RegistryObject<Item> MIANSHA = ITEMS.register("miansha", () -> new CultivationGarmentItem("miansha", "head_accessory"));
    public static final RegistryObject<Item> JIANGPA = ITEMS.register("jiangpa", () -> new CultivationGarmentItem("jiangpa", "head_accessory"));
    public static final RegistryObject<Item> FUTOU = ITEMS.register("futou", () -> new CultivationGarmentItem("futou", "head_accessory"));
    public static final RegistryObject<Item> WUSHA_HAT = ITEMS.register("wusha_hat", () -> new CultivationGarmentItem("wusha_hat", "head_accessory"));
    public static final RegistryObject<Item> SONG_WUSHA_HAT = ITEMS.register("song_wusha_hat", () -> new CultivationGarmentItem("song_wusha_hat", "head_accessory"));
    public static final RegistryObject<Item> CHANFU_JIN = ITEMS.register("chanfu_jin", () -> new CultivationGarmentItem("chanfu_jin", "head_accessory"));
    public static final RegistryObject<Item> EMBROIDERED_FOREHEAD_BAND = ITEMS.register("embroidered_forehead_band", () -> new CultivationGarmentItem("embroidered_forehead_band", "head_accessory"));
    public static final RegistryObject<Item> VEILED_DOULI = ITEMS.register("veiled_douli", () -> new CultivationGarmentItem("veiled_douli", "head_accessory"));
    /**
     * fangkou_qiaojian_lv is the only entry in the "boots" group.
     */
    public static final RegistryObject<Item> FANGKOU_QIAOJIAN_LV = ITEMS.register("fangkou_qiaojian_lv", () -> new CultivationGarmentItem("fangkou_qiaojian_lv", "boots"));
    /**
     * shenyi and hufu are the two "inner_clothes" entries.
     */
    public static final RegistryObject<Item> SHENYI = ITEMS.register("shenyi", () -> new CultivationGarmentItem("shenyi", "inner_clothes"));
    public static final RegistryObject<Item> HUFU = ITEMS.register("hufu", () -> new CultivationGarmentItem("hufu", "inner_clothes"));
    /**
     * yunjian, cultivation_fapao and yuanling_pao form the "outer_clothes" group.
     */
    public static final RegistryObject<Item> YUNJIAN = ITEMS.register("yunjian", () -> new CultivationGarmentItem("yunjian", "outer_clothes"));
    public static final RegistryObject<Item> CULTIVATION_FAPAO = ITEMS.register("cultivation_fapao", () -> new CultivationGarmentItem("cultivation_fapao", "outer_clothes"));
    public static final RegistryObject<Item> YUANLING_PAO = ITEMS.register("yuanling_pao", () -> new CultivationGarmentItem("yuanling_pao", "outer_clothes"));
    /**
     * doupeng and hechang are the two "cloak" entries.
     */
    public static final RegistryObject<Item> DOUPENG = ITEMS.register("doupeng", () -> new CultivationGarmentItem("doupeng", "cloak"));
    public static final RegistryObject<Item> HECHANG = ITEMS.register("hechang", () -> new CultivationGarmentItem("hechang", "cloak"));
    /**
     * red_string is a bare Item with default properties.
     */
    public static final RegistryObject<Item> RED_STRING = ITEMS.register("red_string", () -> new Item(new Item.Properties()));
    /**
     * The pouch and seal each pass 1 to m_41487_. The two shards that follow keep default
     * properties.
     */
    public static final RegistryObject<Item> QI_POUCH = ITEMS.register("qi_pouch", () -> new QiPouchItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> XUANJIN_SEAL = ITEMS.register("xuanjin_seal", () -> new XuanjinSealItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> GREAT_CREATION_SHARD = ITEMS.register("great_creation_shard", () -> new GreatCreationShardItem(new Item.Properties()));
    public static final RegistryObject<Item> WEAPON_SHARD = ITEMS.register("weapon_shard", () -> new WeaponShardItem(new Item.Properties()));
    /**
     * Both debug tools share DebugToolItem and differ only by Kind, STAT_EDITOR or
     * TIME_CONTROLLER.
     */
    public static final RegistryObject<Item> DEBUG_STAT_EDITOR = ITEMS.register("debug_stat_editor", () -> new DebugToolItem(new Item.Properties().m_41487_(1), DebugToolItem.Kind.STAT_EDITOR));
    public static final RegistryObject<Item> DEBUG_TIME_CONTROLLER = ITEMS.register("debug_time_controller", () -> new DebugToolItem(new Item.Properties().m_41487_(1), DebugToolItem.Kind.TIME_CONTROLLER));
    /**
     * The lottery ticket, coin, blood and blood crystal are bare Items with default properties.
     */
    public static final RegistryObject<Item> LOTTERY_TICKET = ITEMS.register("lottery_ticket", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> COPPER_COIN = ITEMS.register("copper_coin", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLOOD = ITEMS.register("blood", () -> new Item(new Item.Properties()));
    public static final RegistryObject<Item> BLOOD_CRYSTAL = ITEMS.register("blood_crystal", () -> new Item(new Item.Properties()));
    /**
     * The flame vessel comes from the flame package, like the flame seeds registered in the static
     * block.
     */
    public static final RegistryObject<Item> FLAME_VESSEL = ITEMS.register("flame_vessel", () -> new FlameVesselItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PHANTOM_VEIL_FUR = ITEMS.register("phantom_veil_fur", () -> new PhantomVeilFurItem(new Item.Properties()));
    /**
     * A plain BlockItem for the crop block, built inside the supplier so that
     * ModBlocks.NUOMI_PLANT.get() runs when items are registered, not when this class loads. It
     * bypasses block(), so it never becomes a GeoRockBlockItem.
     */
    public static final RegistryObject<Item> NUOMI_SEED = ITEMS.register("nuomi_seed", () -> new BlockItem(ModBlocks.NUOMI_PLANT.get(), new Item.Properties()));
    /**
     * The foods are bare Items whose FoodProperties are built inline with m_38760_, m_38758_ and
     * m_38767_. For example, nuomi passes 2 and 0.3F, and roast_duck passes 8 and 0.9F.
     */
    public static final RegistryObject<Item> NUOMI = ITEMS.register("nuomi", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.3F).m_38767_())));
    /**
     * nuomi_zhou has its own class and passes 1 to m_41487_, unlike the bare food Items around it.
     */
    public static final RegistryObject<Item> NUOMI_ZHOU = ITEMS.register("nuomi_zhou", () -> new NuomiSoupItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> STEAMED_BUN = ITEMS.register("steamed_bun", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(5).m_38758_(0.6F).m_38767_())));
    public static final RegistryObject<Item> BRAISED_PORK = ITEMS.register("braised_pork", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(0.8F).m_38767_())));
    public static final RegistryObject<Item> ROAST_DUCK = ITEMS.register("roast_duck", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(0.9F).m_38767_())));
    /**
     * Wine and the noodle bowl use ContainerFoodItem. It takes the food properties, a vanilla item
     * from Items and a UseAnim: DRINK for wine and EAT for the bowl. Both pass 16 to m_41487_,
     * while the bare foods leave it unset.
     */
    public static final RegistryObject<Item> WINE = ITEMS.register("wine", () -> new ContainerFoodItem(new Item.Properties().m_41487_(16), new FoodProperties.Builder().m_38760_(2).m_38758_(0.2F).m_38767_(), Items.f_42590_, UseAnim.DRINK));
    public static final RegistryObject<Item> NOODLE_BOWL = ITEMS.register("noodle_bowl", () -> new ContainerFoodItem(new Item.Properties().m_41487_(16), new FoodProperties.Builder().m_38760_(6).m_38758_(0.6F).m_38767_(), Items.f_42399_, UseAnim.EAT));
    /**
     * This manual's method id, "jiuyou_lianshi_jue", has no textual link to its registry id.
     * Searching for one string will not find the other.
     */
    public static final RegistryObject<Item> CORPSE_REFINING_SECRET = ITEMS.register("corpse_refining_secret", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "jiuyou_lianshi_jue"));
    /**
     * Beast materials are BeastMaterialItem with one int. The non-core materials use values from 1
     * to 4; yanjiao_horn is the only one at 4.
     */
    public static final RegistryObject<Item> CHI_LIN = ITEMS.register("chi_lin", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> HUO_XI_BLOOD = ITEMS.register("huo_xi_blood", () -> new BeastMaterialItem(new Item.Properties(), 1));
    public static final RegistryObject<Item> CHIYAN_BONE = ITEMS.register("chiyan_bone", () -> new BeastMaterialItem(new Item.Properties(), 3));
    public static final RegistryObject<Item> XUANDUAN_IRON_SHARD = ITEMS.register("xuanduan_iron_shard", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> SPIRIT_GUIDING_GEAR = ITEMS.register("spirit_guiding_gear", () -> new BeastMaterialItem(new Item.Properties(), 3));
    public static final RegistryObject<Item> ROCK_BADGER_HIDE = ITEMS.register("rock_badger_hide", () -> new BeastMaterialItem(new Item.Properties(), 1));
    public static final RegistryObject<Item> THUNDER_PATTERNED_ROCK_PLATE = ITEMS.register("thunder_patterned_rock_plate", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> THUNDER_HORN = ITEMS.register("thunder_horn", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> FROSTSPINE_HIDE = ITEMS.register("frostspine_hide", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> COLD_MARROW = ITEMS.register("cold_marrow", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> YANJIAO_HORN = ITEMS.register("yanjiao_horn", () -> new BeastMaterialItem(new Item.Properties(), 4));
    public static final RegistryObject<Item> YAOYUAN_BONE = ITEMS.register("yaoyuan_bone", () -> new BeastMaterialItem(new Item.Properties(), 3));
    public static final RegistryObject<Item> XUESHA_HIDE = ITEMS.register("xuesha_hide", () -> new BeastMaterialItem(new Item.Properties(), 3));
    public static final RegistryObject<Item> KONGMING_STONE = ITEMS.register("kongming_stone", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> LINGJIAO_SCALE = ITEMS.register("lingjiao_scale", () -> new BeastMaterialItem(new Item.Properties(), 1));
    public static final RegistryObject<Item> EMBER_FEATHER = ITEMS.register("ember_feather", () -> new BeastMaterialItem(new Item.Properties(), 1));
    public static final RegistryObject<Item> WIND_FEATHER = ITEMS.register("wind_feather", () -> new BeastMaterialItem(new Item.Properties(), 1));
    public static final RegistryObject<Item> MINERAL_MARROW = ITEMS.register("mineral_marrow", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> DAMAGED_FORGING_FURNACE_CORE = ITEMS.register("damaged_forging_furnace_core", () -> new BeastMaterialItem(new Item.Properties(), 3));
    /**
     * The nine core entries rise by one per tier, from lianqi at 1 to dujie at 9. This is the same
     * tier order the beast meats follow below.
     */
    public static final RegistryObject<Item> LIANQI_YAODAN = ITEMS.register("lianqi_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 1));
    public static final RegistryObject<Item> ZHUJI_YAODAN = ITEMS.register("zhuji_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 2));
    public static final RegistryObject<Item> JINDAN_YAODAN = ITEMS.register("jindan_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 3));
    public static final RegistryObject<Item> YUANYING_YAODAN = ITEMS.register("yuanying_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 4));
    public static final RegistryObject<Item> HUASHEN_YAODAN = ITEMS.register("huashen_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 5));
    public static final RegistryObject<Item> LIANXU_YAODAN = ITEMS.register("lianxu_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 6));
    public static final RegistryObject<Item> HETI_YAODAN = ITEMS.register("heti_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 7));
    public static final RegistryObject<Item> DACHENG_YAODAN = ITEMS.register("dacheng_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 8));
    public static final RegistryObject<Item> DUJIE_YAODAN = ITEMS.register("dujie_yaodan", () -> new BeastMaterialItem(new Item.Properties(), 9));
    /**
     * Beast meats are bare Items whose food chain adds an m_38757_ call that the other foods here
     * do not make. Across the nine tiers, the m_38760_ value rises by 2, from 4 to 20, and the
     * m_38758_ value rises by 0.1F, from 0.6F to 1.4F.
     */
    public static final RegistryObject<Item> LIANQI_BEAST_MEAT = ITEMS.register("lianqi_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.6F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> ZHUJI_BEAST_MEAT = ITEMS.register("zhuji_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(6).m_38758_(0.7F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> JINDAN_BEAST_MEAT = ITEMS.register("jindan_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(0.8F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> YUANYING_BEAST_MEAT = ITEMS.register("yuanying_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(10).m_38758_(0.9F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> HUASHEN_BEAST_MEAT = ITEMS.register("huashen_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(12).m_38758_(1.0F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> LIANXU_BEAST_MEAT = ITEMS.register("lianxu_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(14).m_38758_(1.1F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> HETI_BEAST_MEAT = ITEMS.register("heti_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(16).m_38758_(1.2F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> DACHENG_BEAST_MEAT = ITEMS.register("dacheng_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(18).m_38758_(1.3F).m_38757_().m_38767_())));
    /**
     * dujie is the top tier here, with 20 and 1.4F. A tenth tier would continue the pattern with
     * 22 and 1.5F only if someone writes it that way, since nothing computes these values.
     */
    public static final RegistryObject<Item> DUJIE_BEAST_MEAT = ITEMS.register("dujie_beast_meat", () -> new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(20).m_38758_(1.4F).m_38757_().m_38767_())));
    /**
     * The spell models are bare Items that pass 1 to m_41487_. Only their registry ids distinguish
     * them.
     */
    public static final RegistryObject<Item> SPELL_MODEL_EARTH_SPEAR = ITEMS.register("spell_model_earth_spear", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_ICE_SPIKE = ITEMS.register("spell_model_ice_spike", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_METAL_BLADE = ITEMS.register("spell_model_metal_blade", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_METAL_NEEDLE = ITEMS.register("spell_model_metal_needle", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_MOUNTAIN_CLIFF = ITEMS.register("spell_model_mountain_cliff", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_MOUNTAIN_PILLAR = ITEMS.register("spell_model_mountain_pillar", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_MOUNTAIN_SPIRE = ITEMS.register("spell_model_mountain_spire", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_SOLAR_HALO = ITEMS.register("spell_model_solar_halo", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_SOLAR_ORB = ITEMS.register("spell_model_solar_orb", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_THORNS = ITEMS.register("spell_model_thorns", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_WANFENG_METAL_BLOOM = ITEMS.register("spell_model_wanfeng_metal_bloom", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_WATER_CRESCENT = ITEMS.register("spell_model_water_crescent", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_WAVE = ITEMS.register("spell_model_wave", () -> new Item(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPELL_MODEL_XUANYAN_PLATE = ITEMS.register("spell_model_xuanyan_plate", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * Each scroll stores a spell id equal to its registry id with "_scroll" removed; for example,
     * beam_scroll carries "beam". The two strings are written separately and nothing here derives
     * one from the other.
     */
    public static final RegistryObject<Item> BEAM_SCROLL = ITEMS.register("beam_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "beam"));
    public static final RegistryObject<Item> CLEANSE_SCROLL = ITEMS.register("cleanse_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "cleanse"));
    public static final RegistryObject<Item> FIREBALL_SCROLL = ITEMS.register("fireball_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "fireball"));
    public static final RegistryObject<Item> HUTI_QI_SCROLL = ITEMS.register("huti_qi_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "huti_qi"));
    public static final RegistryObject<Item> IGNITE_FLARE_SCROLL = ITEMS.register("ignite_flare_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "ignite_flare"));
    public static final RegistryObject<Item> LINGZHI_BULLET_SCROLL = ITEMS.register("lingzhi_bullet_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "lingzhi_bullet"));
    public static final RegistryObject<Item> QI_GATHERING_SCROLL = ITEMS.register("qi_gathering_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "qi_gathering"));
    public static final RegistryObject<Item> SLIDING_WATER_SCROLL = ITEMS.register("sliding_water_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "sliding_water"));
    public static final RegistryObject<Item> SMOKE_ART_SCROLL = ITEMS.register("smoke_art_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "smoke_art"));
    public static final RegistryObject<Item> SPIRIT_SIGHT_SCROLL = ITEMS.register("spirit_sight_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "spirit_sight"));
    public static final RegistryObject<Item> WIND_BLADE_SCROLL = ITEMS.register("wind_blade_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "wind_blade"));
    public static final RegistryObject<Item> WIND_STEP_SCROLL = ITEMS.register("wind_step_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "wind_step"));
    public static final RegistryObject<Item> JINFENG_ZHI_SCROLL = ITEMS.register("jinfeng_zhi_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "jinfeng_zhi"));
    public static final RegistryObject<Item> MICHEN_ZHANG_SCROLL = ITEMS.register("michen_zhang_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "michen_zhang"));
    /**
     * The regeneration scroll's id is English, like the first dozen scrolls. The others use
     * romanised ids, and both kinds go through the same constructor.
     */
    public static final RegistryObject<Item> REGENERATION_SCROLL = ITEMS.register("regeneration_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "regeneration"));
    public static final RegistryObject<Item> SHUIREN_LIANZHAN_SCROLL = ITEMS.register("shuiren_lianzhan_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "shuiren_lianzhan"));
    public static final RegistryObject<Item> DIELANG_SHIELD_SCROLL = ITEMS.register("dielang_shield_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "dielang_shield"));
    public static final RegistryObject<Item> EARTH_ESCAPE_SCROLL = ITEMS.register("earth_escape_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "earth_escape"));
    public static final RegistryObject<Item> JINGJI_TUSHENG_SCROLL = ITEMS.register("jingji_tusheng_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "jingji_tusheng"));
    public static final RegistryObject<Item> KONGSHI_SHU_SCROLL = ITEMS.register("kongshi_shu_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "kongshi_shu"));
    public static final RegistryObject<Item> LINGBENG_SCROLL = ITEMS.register("lingbeng_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "lingbeng"));
    public static final RegistryObject<Item> POKONG_JIANHEN_SCROLL = ITEMS.register("pokong_jianhen_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "pokong_jianhen"));
    public static final RegistryObject<Item> YAOGUANG_SHAN_SCROLL = ITEMS.register("yaoguang_shan_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "yaoguang_shan"));
    public static final RegistryObject<Item> YINLEI_JUE_SCROLL = ITEMS.register("yinlei_jue_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "yinlei_jue"));
    public static final RegistryObject<Item> YUFENG_JUE_SCROLL = ITEMS.register("yufeng_jue_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "yufeng_jue"));
    public static final RegistryObject<Item> DIYAN_QIANG_SCROLL = ITEMS.register("diyan_qiang_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "diyan_qiang"));
    public static final RegistryObject<Item> GUSHI_SHIELD_SCROLL = ITEMS.register("gushi_shield_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "gushi_shield"));
    public static final RegistryObject<Item> LEISHAN_SCROLL = ITEMS.register("leishan_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "leishan"));
    public static final RegistryObject<Item> LUOHUA_CHANSHEN_SCROLL = ITEMS.register("luohua_chanshen_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "luohua_chanshen"));
    public static final RegistryObject<Item> XUANYAN_HUTI_SCROLL = ITEMS.register("xuanyan_huti_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "xuanyan_huti"));
    public static final RegistryObject<Item> YANBAO_DAN_SCROLL = ITEMS.register("yanbao_dan_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "yanbao_dan"));
    public static final RegistryObject<Item> YINGXI_SCROLL = ITEMS.register("yingxi_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "yingxi"));
    public static final RegistryObject<Item> BINGZHUI_YU_SCROLL = ITEMS.register("bingzhui_yu_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "bingzhui_yu"));
    public static final RegistryObject<Item> LIUFENG_XIEJIN_SCROLL = ITEMS.register("liufeng_xiejin_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "liufeng_xiejin"));
    public static final RegistryObject<Item> MULING_SHENGXI_SCROLL = ITEMS.register("muling_shengxi_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "muling_shengxi"));
    public static final RegistryObject<Item> WULEI_ZHENGFA_SCROLL = ITEMS.register("wulei_zhengfa_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "wulei_zhengfa"));
    public static final RegistryObject<Item> XUYING_TA_SCROLL = ITEMS.register("xuying_ta_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "xuying_ta"));
    public static final RegistryObject<Item> CANGLANG_CHONG_SCROLL = ITEMS.register("canglang_chong_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "canglang_chong"));
    public static final RegistryObject<Item> DINGSHEN_SCROLL = ITEMS.register("dingshen_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "dingshen"));
    public static final RegistryObject<Item> DUANLIU_KONGDUN_SCROLL = ITEMS.register("duanliu_kongdun_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "duanliu_kongdun"));
    /**
     * light_beam_attack_scroll carries "light_beam_attack". This is a different string from the
     * "beam" id of beam_scroll, so the two scrolls teach separate spell ids.
     */
    public static final RegistryObject<Item> LIGHT_BEAM_ATTACK_SCROLL = ITEMS.register("light_beam_attack_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "light_beam_attack"));
    public static final RegistryObject<Item> SANJIAN_ZHUIMING_SCROLL = ITEMS.register("sanjian_zhuiming_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "sanjian_zhuiming"));
    public static final RegistryObject<Item> SHENGXI_BAOFA_SCROLL = ITEMS.register("shengxi_baofa_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "shengxi_baofa"));
    public static final RegistryObject<Item> SIFANG_JIE_SCROLL = ITEMS.register("sifang_jie_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "sifang_jie"));
    public static final RegistryObject<Item> XUE_GUIYUAN_SHU_SCROLL = ITEMS.register("xue_guiyuan_shu_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "xue_guiyuan_shu"));
    public static final RegistryObject<Item> YIHEN_CI_SCROLL = ITEMS.register("yihen_ci_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "yihen_ci"));
    public static final RegistryObject<Item> JINMANG_CHUANSHA_SCROLL = ITEMS.register("jinmang_chuansha_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "jinmang_chuansha"));
    public static final RegistryObject<Item> LIUGUANG_JIANYING_SCROLL = ITEMS.register("liuguang_jianying_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "liuguang_jianying"));
    public static final RegistryObject<Item> WANTENG_JIAOSHA_SCROLL = ITEMS.register("wanteng_jiaosha_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "wanteng_jiaosha"));
    public static final RegistryObject<Item> XUESHA_HUSHEN_SCROLL = ITEMS.register("xuesha_hushen_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "xuesha_hushen"));
    public static final RegistryObject<Item> ZHENSHAN_PALM_SCROLL = ITEMS.register("zhenshan_palm_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "zhenshan_palm"));
    public static final RegistryObject<Item> BAIHUA_ZANG_SCROLL = ITEMS.register("baihua_zang_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "baihua_zang"));
    public static final RegistryObject<Item> CHIYAN_LONGJUAN_SCROLL = ITEMS.register("chiyan_longjuan_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "chiyan_longjuan"));
    public static final RegistryObject<Item> HANYU_FENGDI_SCROLL = ITEMS.register("hanyu_fengdi_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "hanyu_fengdi"));
    public static final RegistryObject<Item> JINHUO_XINLIAO_SCROLL = ITEMS.register("jinhuo_xinliao_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "jinhuo_xinliao"));
    public static final RegistryObject<Item> SUIGUI_XINGYUN_SCROLL = ITEMS.register("suigui_xingyun_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "suigui_xingyun"));
    public static final RegistryObject<Item> TIANFENG_ZHUI_SCROLL = ITEMS.register("tianfeng_zhui_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "tianfeng_zhui"));
    public static final RegistryObject<Item> WANREN_CHUANXIN_SCROLL = ITEMS.register("wanren_chuanxin_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "wanren_chuanxin"));
    public static final RegistryObject<Item> JINGLING_FANZHAO_SCROLL = ITEMS.register("jingling_fanzhao_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "jingling_fanzhao"));
    public static final RegistryObject<Item> SHANBENG_YIN_SCROLL = ITEMS.register("shanbeng_yin_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "shanbeng_yin"));
    public static final RegistryObject<Item> SHIXU_CHILIU_SCROLL = ITEMS.register("shixu_chiliu_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "shixu_chiliu"));
    public static final RegistryObject<Item> TIANGUANG_GUANSHA_SCROLL = ITEMS.register("tianguang_guansha_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "tianguang_guansha"));
    public static final RegistryObject<Item> TIANYUN_FENCHENG_SCROLL = ITEMS.register("tianyun_fencheng_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "tianyun_fencheng"));
    public static final RegistryObject<Item> WULEI_HONGDING_SCROLL = ITEMS.register("wulei_hongding_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "wulei_hongding"));
    /**
     * This is the last scroll. All of them share SpellScrollItem, whose use method sends the
     * stored id on to the learning screen.
     */
    public static final RegistryObject<Item> YUANGANG_HUJIE_SCROLL = ITEMS.register("yuangang_hujie_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1), "yuangang_hujie"));
    /**
     * Manuals are CultivationMethodItem with a method id string. That id often equals the registry
     * id minus "_method", but not always. For example, gangting_xiaokong_method carries
     * "gangting_xiaokong_lu" and dari_bati_method carries "dari_bati_jue". The method id therefore
     * cannot be derived from the item id.
     */
    public static final RegistryObject<Item> BASIC_BREATHING_METHOD = ITEMS.register("basic_breathing_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "basic_breathing"));
    public static final RegistryObject<Item> CLEAR_HEART_METHOD = ITEMS.register("clear_heart_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "clear_heart"));
    public static final RegistryObject<Item> BLOOD_DEMON_JINDAN_METHOD = ITEMS.register("blood_demon_jindan_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "blood_demon_jindan"));
    public static final RegistryObject<Item> CHANGQING_JUE_METHOD = ITEMS.register("changqing_jue_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "changqing_jue"));
    public static final RegistryObject<Item> FENTIAN_LIFE_RENEWAL_METHOD = ITEMS.register("fentian_life_renewal_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "fentian_life_renewal"));
    public static final RegistryObject<Item> POKONG_JUE_METHOD = ITEMS.register("pokong_jue_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "pokong_jue"));
    public static final RegistryObject<Item> BLOOD_DEMON_YUANYING_METHOD = ITEMS.register("blood_demon_yuanying_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "blood_demon_yuanying"));
    /**
     * From here, four manuals in a row carry ids whose endings (_lu, _jing, _jue, _jue) do not
     * appear in their registry ids.
     */
    public static final RegistryObject<Item> GANGTING_XIAOKONG_METHOD = ITEMS.register("gangting_xiaokong_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "gangting_xiaokong_lu"));
    public static final RegistryObject<Item> HANLAN_NINGYUAN_METHOD = ITEMS.register("hanlan_ningyuan_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "hanlan_ningyuan_jing"));
    public static final RegistryObject<Item> CUIGU_LIANSHEN_METHOD = ITEMS.register("cuigu_lianshen_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "cuigu_lianshen_jue"));
    public static final RegistryObject<Item> XUANYUE_SUIFENG_METHOD = ITEMS.register("xuanyue_suifeng_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "xuanyue_suifeng_jue"));
    public static final RegistryObject<Item> BLOOD_DEMON_HUASHEN_METHOD = ITEMS.register("blood_demon_huashen_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "blood_demon_huashen"));
    /**
     * dari_bati_method carries "dari_bati_jue", while hanti_bingqin_method below carries
     * "hanti_bingqin" unchanged.
     */
    public static final RegistryObject<Item> DARI_BATI_METHOD = ITEMS.register("dari_bati_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "dari_bati_jue"));
    public static final RegistryObject<Item> HANTI_BINGQIN_METHOD = ITEMS.register("hanti_bingqin_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "hanti_bingqin"));
    public static final RegistryObject<Item> REINCARNATION_TRUE_ART_METHOD = ITEMS.register("reincarnation_true_art_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "reincarnation_true_art"));
    public static final RegistryObject<Item> TUNTIAN_DEMON_ART_METHOD = ITEMS.register("tuntian_demon_art_method", () -> new CultivationMethodItem(new Item.Properties().m_41487_(1), "tuntian_demon_art"));
    /**
     * The yujian entries are all ForgingYujianItem with identical properties, so the registry id
     * alone tells them apart. Many names echo an item in this class, as dao_yujian does dao, but
     * nothing in the code links such a pair. Some have no plain counterpart here at all, such as
     * zhenpan_yujian and the flag entries.
     */
    public static final RegistryObject<Item> FEIJIAN_YUJIAN = ITEMS.register("feijian_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DAO_YUJIAN = ITEMS.register("dao_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> JINGTIE_SPEAR_YUJIAN = ITEMS.register("jingtie_spear_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> HEAVY_IRON_BRACER_YUJIAN = ITEMS.register("heavy_iron_bracer_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> THROWING_KNIFE_YUJIAN = ITEMS.register("throwing_knife_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FLYING_NEEDLE_YUJIAN = ITEMS.register("flying_needle_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> TIEGU_SHAN_YUJIAN = ITEMS.register("tiegu_shan_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FUCHEN_YUJIAN = ITEMS.register("fuchen_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WHIP_YUJIAN = ITEMS.register("whip_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> ZHENHUN_BELL_YUJIAN = ITEMS.register("zhenhun_bell_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> YINHUN_GONG_YUJIAN = ITEMS.register("yinhun_gong_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FOG_REVEALING_MIRROR_YUJIAN = ITEMS.register("fog_revealing_mirror_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> YINYANG_COMPASS_YUJIAN = ITEMS.register("yinyang_compass_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> YUANHUN_BOTTLE_YUJIAN = ITEMS.register("yuanhun_bottle_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    /**
     * The ten higher-weapon yujian entries match the HigherWeaponSpec items by name. Adding an
     * eleventh weapon does not add a yujian entry automatically.
     */
    public static final RegistryObject<Item> BLACK_IRON_JIAN_YUJIAN = ITEMS.register("black_iron_jian_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BLACK_IRON_GREATSWORD_YUJIAN = ITEMS.register("black_iron_greatsword_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> MOON_CRESCENT_HALBERD_YUJIAN = ITEMS.register("moon_crescent_halberd_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPIRIT_SILK_WHIP_YUJIAN = ITEMS.register("spirit_silk_whip_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SOUL_HOOK_YUJIAN = ITEMS.register("soul_hook_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WIND_FEATHER_FAN_YUJIAN = ITEMS.register("wind_feather_fan_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> THUNDERWOOD_SWORD_YUJIAN = ITEMS.register("thunderwood_sword_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FLAME_PATTERN_DAO_YUJIAN = ITEMS.register("flame_pattern_dao_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> EARTHBREAKER_HAMMER_YUJIAN = ITEMS.register("earthbreaker_hammer_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SEVEN_STAR_SWORD_YUJIAN = ITEMS.register("seven_star_sword_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SHIHUNFAN_YUJIAN = ITEMS.register("shihunfan_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BLOOD_FANG_PENDANT_YUJIAN = ITEMS.register("blood_fang_pendant_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> WATER_AVOIDING_PEARL_YUJIAN = ITEMS.register("water_avoiding_pearl_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> JADE_PENDANT_YUJIAN = ITEMS.register("jade_pendant_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SHIELD_BREAKER_RING_YUJIAN = ITEMS.register("shield_breaker_ring_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DISGUISE_MASK_YUJIAN = ITEMS.register("disguise_mask_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BLACK_TORTOISE_HEARTGUARD_MIRROR_YUJIAN = ITEMS.register("black_tortoise_heartguard_mirror_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    /**
     * The zhenpan and formation flag yujian entries have no item of the same base name registered
     * in this class.
     */
    public static final RegistryObject<Item> ZHENPAN_YUJIAN = ITEMS.register("zhenpan_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BLANK_FORMATION_FLAG_YUJIAN = ITEMS.register("blank_formation_flag_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DURATION_FLAG_YUJIAN = ITEMS.register("duration_flag_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> AMPLIFIER_FLAG_YUJIAN = ITEMS.register("amplifier_flag_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SPIRIT_GATHERING_FLAG_YUJIAN = ITEMS.register("spirit_gathering_flag_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> HASTE_FLAG_YUJIAN = ITEMS.register("haste_flag_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> QI_RETURN_FLAG_YUJIAN = ITEMS.register("qi_return_flag_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> SWORD_CASE_YUJIAN = ITEMS.register("sword_case_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> QI_POUCH_YUJIAN = ITEMS.register("qi_pouch_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FORTUNE_MIRROR_YUJIAN = ITEMS.register("fortune_mirror_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PRECISE_FORTUNE_MIRROR_YUJIAN = ITEMS.register("precise_fortune_mirror_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FORTUNE_GUARD_COIN_YUJIAN = ITEMS.register("fortune_guard_coin_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    /**
     * fortune_lamp_yujian matches by name the fortune_lamp block item registered below through
     * block().
     */
    public static final RegistryObject<Item> FORTUNE_LAMP_YUJIAN = ITEMS.register("fortune_lamp_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> TRIBULATION_DOLL_YUJIAN = ITEMS.register("tribulation_doll_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> PURIFIED_TRIBULATION_DOLL_YUJIAN = ITEMS.register("purified_tribulation_doll_yujian", () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    /**
     * Block items go through block(), which wraps each ModBlocks lookup in a supplier. The block
     * is therefore read when items are registered rather than when this class loads, before the
     * block may exist.
     */
    public static final RegistryObject<Item> CU_TIE_XIAODING = block("cu_tie_xiaoding", () -> ModBlocks.CU_TIE_XIAODING.get());
    public static final RegistryObject<Item> QINGTONG_YINHUO_DING = block("qingtong_yinhuo_ding", () -> ModBlocks.QINGTONG_YINHUO_DING.get());
    public static final RegistryObject<Item> CHI_JIN_SANYANG_DING = block("chi_jin_sanyang_ding", () -> ModBlocks.CHI_JIN_SANYANG_DING.get());
    public static final RegistryObject<Item> TALISMAN_DRAWING_TABLE = block("talisman_drawing_table", () -> ModBlocks.TALISMAN_DRAWING_TABLE.get());
    public static final RegistryObject<Item> DUNWU_STELE = block("dunwu_stele", () -> ModBlocks.DUNWU_STELE.get());
    public static final RegistryObject<Item> MODOU_LINE = block("modou_line", () -> ModBlocks.MODOU_LINE.get());
    /**
     * The herbs and spirit wood are block items like the cauldrons above. block() decides for each
     * one whether it gets the animated item or a plain BlockItem.
     */
    public static final RegistryObject<Item> QINGLING_GRASS = block("qingling_grass", () -> ModBlocks.QINGLING_GRASS.get());
    public static final RegistryObject<Item> CHIYAN_FLOWER = block("chiyan_flower", () -> ModBlocks.CHIYAN_FLOWER.get());
    public static final RegistryObject<Item> NINGLU_ZHI = block("ninglu_zhi", () -> ModBlocks.NINGLU_ZHI.get());
    public static final RegistryObject<Item> XUANBING_LOTUS = block("xuanbing_lotus", () -> ModBlocks.XUANBING_LOTUS.get());
    public static final RegistryObject<Item> ZIYUN_VINE = block("ziyun_vine", () -> ModBlocks.ZIYUN_VINE.get());
    public static final RegistryObject<Item> SHIHUN_GRASS = block("shihun_grass", () -> ModBlocks.SHIHUN_GRASS.get());
    public static final RegistryObject<Item> JIUYE_XIANLAN = block("jiuye_xianlan", () -> ModBlocks.JIUYE_XIANLAN.get());
    public static final RegistryObject<Item> LINGMU = block("lingmu", () -> ModBlocks.LINGMU.get());
    public static final RegistryObject<Item> LINGMU_LOG = block("lingmu_log", () -> ModBlocks.LINGMU_LOG.get());
    public static final RegistryObject<Item> LINGMU_LEAVES = block("lingmu_leaves", () -> ModBlocks.LINGMU_LEAVES.get());
    public static final RegistryObject<Item> QIANNIAN_LINGMU_HEART = block("qiannian_lingmu_heart", () -> ModBlocks.QIANNIAN_LINGMU_HEART.get());
    /**
     * The ore and mineral blocks follow the same helper. Any of them whose block is a GeoRockBlock
     * gets a GeoRockBlockItem without a change here.
     */
    public static final RegistryObject<Item> JINGTIE_MOTHERSTONE = block("jingtie_motherstone", () -> ModBlocks.JINGTIE_MOTHERSTONE.get());
    public static final RegistryObject<Item> YUNWEN_SILVER_CRYSTAL = block("yunwen_silver_crystal", () -> ModBlocks.YUNWEN_SILVER_CRYSTAL.get());
    public static final RegistryObject<Item> CHITONG_SUI = block("chitong_sui", () -> ModBlocks.CHITONG_SUI.get());
    public static final RegistryObject<Item> HANPO_JADE = block("hanpo_jade", () -> ModBlocks.HANPO_JADE.get());
    public static final RegistryObject<Item> MOXUAN_IRON = block("moxuan_iron", () -> ModBlocks.MOXUAN_IRON.get());
    public static final RegistryObject<Item> LIUJIN_SAND = block("liujin_sand", () -> ModBlocks.LIUJIN_SAND.get());
    public static final RegistryObject<Item> BISUI_STONE = block("bisui_stone", () -> ModBlocks.BISUI_STONE.get());
    public static final RegistryObject<Item> STAR_DUST_STONE = block("star_dust_stone", () -> ModBlocks.STAR_DUST_STONE.get());
    public static final RegistryObject<Item> VOID_STONE = block("void_stone", () -> ModBlocks.VOID_STONE.get());
    public static final RegistryObject<Item> MEDICINE_CABINET_SMALL = block("medicine_cabinet_small", () -> ModBlocks.MEDICINE_CABINET_SMALL.get());
    public static final RegistryObject<Item> MEDICINE_CABINET_LARGE = block("medicine_cabinet_large", () -> ModBlocks.MEDICINE_CABINET_LARGE.get());
    public static final RegistryObject<Item> RESTRICTION_TABLE = block("restriction_table", () -> ModBlocks.RESTRICTION_TABLE.get());
    /**
     * fortune_lamp is the last block item. Its yujian entry above refers to it only by name.
     */
    public static final RegistryObject<Item> FORTUNE_LAMP = block("fortune_lamp", () -> ModBlocks.FORTUNE_LAMP.get());

    /** The three old tiers were merged into the plain qi recovery pill (AlchemyContent aliases their ids). */
    public static final RegistryObject<Item> LOW_QI_RECOVERY_PILL = QI_RECOVERY_PILL;
    /**
     * This alias and the next are, like the one above, the very same RegistryObject as
     * QI_RECOVERY_PILL. No extra registry entries are created, and an identity check against any
     * alias matches the one item.
     */
    public static final RegistryObject<Item> MIDDLE_QI_RECOVERY_PILL = QI_RECOVERY_PILL;
    public static final RegistryObject<Item> HIGH_QI_RECOVERY_PILL = QI_RECOVERY_PILL;

    /**
     * Each egg passes an id, an entity type supplier, two ints for egg()'s background and
     * highlight parameters, and a boolean. That boolean selects BeastSpawnEggItem when true and
     * ForgeSpawnEggItem when false. The cultivators and NPCs pass false.
     */
    public static final RegistryObject<Item> LIANQI_CULTIVATOR_SPAWN_EGG = egg("lianqi_cultivator_spawn_egg", () -> ModEntities.LIANQI_CULTIVATOR.get(), 0x6B8E5A, 0xD9D1B0, false);
    public static final RegistryObject<Item> ZHUJI_CULTIVATOR_SPAWN_EGG = egg("zhuji_cultivator_spawn_egg", () -> ModEntities.ZHUJI_CULTIVATOR.get(), 0x3E6E8E, 0xE0D7A8, false);
    public static final RegistryObject<Item> JINDAN_CULTIVATOR_SPAWN_EGG = egg("jindan_cultivator_spawn_egg", () -> ModEntities.JINDAN_CULTIVATOR.get(), 0xB8902E, 0xF4E7B2, false);
    public static final RegistryObject<Item> FANREN_NPC_SPAWN_EGG = egg("fanren_npc_spawn_egg", () -> ModEntities.FANREN_NPC.get(), 0x8C6A4A, 0xCDB79A, false);
    public static final RegistryObject<Item> HOTEL_NPC_SPAWN_EGG = egg("hotel_npc_spawn_egg", () -> ModEntities.HOTEL_NPC.get(), 0x9E3B2E, 0xE9C46A, false);
    /**
     * From here the beast entries pass true and so get BeastSpawnEggItem, through the blood ape
     * demon general.
     */
    public static final RegistryObject<Item> THUNDERHORN_ROCK_BADGER_SPAWN_EGG = egg("thunderhorn_rock_badger_spawn_egg", () -> ModEntities.THUNDERHORN_ROCK_BADGER.get(), 0x5A5448, 0x7FB2F0, true);
    public static final RegistryObject<Item> EMBER_FEATHER_FIRE_OWL_SPAWN_EGG = egg("ember_feather_fire_owl_spawn_egg", () -> ModEntities.EMBER_FEATHER_FIRE_OWL.get(), 0x8A2E1C, 0xF2A03D, true);
    public static final RegistryObject<Item> WIND_FEATHER_CLIFF_DEER_SPAWN_EGG = egg("wind_feather_cliff_deer_spawn_egg", () -> ModEntities.WIND_FEATHER_CLIFF_DEER.get(), 0xA88A62, 0xD8EEF0, true);
    public static final RegistryObject<Item> RED_BACKED_IRON_SCALE_SCORPION_SPAWN_EGG = egg("red_backed_iron_scale_scorpion_spawn_egg", () -> ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(), 0x6E2A22, 0x4A4A4A, true);
    public static final RegistryObject<Item> PHANTOM_VEIL_FOX_SPAWN_EGG = egg("phantom_veil_fox_spawn_egg", () -> ModEntities.PHANTOM_VEIL_FOX.get(), 0xE8E4F0, 0x8E7CC3, true);
    public static final RegistryObject<Item> INK_ARMORED_STONE_DEVOURING_TORTOISE_SPAWN_EGG = egg("ink_armored_stone_devouring_tortoise_spawn_egg", () -> ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), 0x22252B, 0x5C6B5E, true);
    public static final RegistryObject<Item> GREEN_PATTERNED_SPIRIT_DEVOURING_RAT_SPAWN_EGG = egg("green_patterned_spirit_devouring_rat_spawn_egg", () -> ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(), 0x4E5B3A, 0x9BD16B, true);
    public static final RegistryObject<Item> CRIMSON_SCALE_FLAME_LIZARD_SPAWN_EGG = egg("crimson_scale_flame_lizard_spawn_egg", () -> ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), 0x9C1F1F, 0xF28C28, true);
    public static final RegistryObject<Item> AZURE_SPIRIT_SILKWORM_SPAWN_EGG = egg("azure_spirit_silkworm_spawn_egg", () -> ModEntities.AZURE_SPIRIT_SILKWORM.get(), 0x7EC8E3, 0xF0F8FF, true);
    public static final RegistryObject<Item> KONGMING_BEETLE_SPAWN_EGG = egg("kongming_beetle_spawn_egg", () -> ModEntities.KONGMING_BEETLE.get(), 0x2B2F4A, 0x9FD8FF, true);
    public static final RegistryObject<Item> FROSTSPINE_CAVE_BEAR_SPAWN_EGG = egg("frostspine_cave_bear_spawn_egg", () -> ModEntities.FROSTSPINE_CAVE_BEAR.get(), 0xDCE8F0, 0x6FA8DC, true);
    public static final RegistryObject<Item> CRIMSON_SKY_FLAME_FLOOD_DRAGON_SPAWN_EGG = egg("crimson_sky_flame_flood_dragon_spawn_egg", () -> ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), 0x7A0F0F, 0xFF6A1A, true);
    public static final RegistryObject<Item> BLOOD_APE_DEMON_GENERAL_SPAWN_EGG = egg("blood_ape_demon_general_spawn_egg", () -> ModEntities.BLOOD_APE_DEMON_GENERAL.get(), 0x5A1010, 0xC0392B, true);
    /**
     * Both vault guardians pass false even though they follow the beasts, so they get
     * ForgeSpawnEggItem like the cultivators.
     */
    public static final RegistryObject<Item> ZHUJI_VAULT_GUARDIAN_SPAWN_EGG = egg("zhuji_vault_guardian_spawn_egg", () -> ModEntities.ZHUJI_VAULT_GUARDIAN.get(), 0x4A4F5A, 0x8FD3C8, false);
    public static final RegistryObject<Item> JINDAN_VAULT_GUARDIAN_SPAWN_EGG = egg("jindan_vault_guardian_spawn_egg", () -> ModEntities.JINDAN_VAULT_GUARDIAN.get(), 0x5A4A2A, 0xF0C75E, false);

    /**
     * Filled by the static block with exactly one handle per DyeColor. It has to be initialized
     * before that block runs, and it is, because static initializers execute in source order and
     * this line comes first.
     */
    private static final Map<DyeColor, RegistryObject<Item>> WOOL_STRIPS = new EnumMap<>(DyeColor.class);
    /**
     * Keyed by recipe id, each mapping to the handle registered as that id plus "_formula". The
     * LinkedHashMap keeps the order TalismanRecipes.all() returned, and talismanFormulaFor reads
     * it.
     */
    private static final Map<String, RegistryObject<Item>> TALISMAN_FORMULAS = new LinkedHashMap<>();

    static {
        // Runs once, at class initialization, over every DyeColor, so woolStrip finds an entry for
        // every non-null colour.
        for (DyeColor color : DyeColor.values()) {
            // The id is the m_41065_() result with "_wool_strip" appended. The enhanced-for
            // variable is a fresh, effectively final variable on each pass, so each lambda
            // captures its own colour rather than the last one in the loop.
            WOOL_STRIPS.put(color, ITEMS.register(color.m_41065_() + "_wool_strip", () -> new WoolStripItem(new Item.Properties(), color)));
        }
        // TalismanRecipes.all() is read only here, once. A recipe not present in that result at
        // class initialization gets no formula item, and talismanFormulaFor falls back to the
        // generic one for it.
        for (TalismanRecipes.Def recipe : TalismanRecipes.all()) {
            // The id serves as the map key and, with its suffix, as the registry name. The lambda
            // captures it to give the formula item its recipe.
            String id = recipe.id();
            // A recipe "abc" registers "abc_formula" and maps "abc" to it. A recipe id of
            // "talisman" would produce "talisman_formula", the generic item's id, and registration
            // would throw. A repeated recipe id throws inside ITEMS.register before put is ever
            // reached.
            TALISMAN_FORMULAS.put(id, ITEMS.register(id + "_formula", () -> new TalismanFormulaItem(new Item.Properties().m_41487_(1), id)));
        }
        // One seed per special flame (the mortal flame has no spirit flame to place).
        for (FlameKind kind : FlameKind.values()) {
            // Only kinds whose special() returns true get a seed. The name is lowered with
            // Locale.ROOT so the result does not depend on the default locale; a kind named ABC
            // becomes flame_seed_abc. The returned handle is not kept, so these items can only be
            // found through the registry by id.
            if (kind.special()) ITEMS.register("flame_seed_" + kind.name().toLowerCase(Locale.ROOT), () -> new FlameSeedItem(new Item.Properties(), kind));
        }
    }

    /**
     * This has to come after the static block because it reads WOOL_STRIPS. Placed above the
     * block, it would run before the loop filled the map and would hold null.
     */
    public static final RegistryObject<Item> RED_WOOL_STRIP = WOOL_STRIPS.get(DyeColor.RED);

    /**
     * Private and empty so that the class is never instantiated.
     */
    private ModItems() {
    }

    /**
     * Looks up the colour's handle and resolves it. It can only be called once the item registry
     * has been populated.
     */
    public static Item woolStrip(DyeColor color) {
        // Every DyeColor has an entry, so any non-null colour finds one. A null colour makes
        // EnumMap.get return null, and the chained get() then throws NullPointerException.
        return WOOL_STRIPS.get(color).get();
    }

    /** The per-recipe formula item; recipes without one fall back to the generic formula. */
    public static Item talismanFormulaFor(String recipeId) {
        // LinkedHashMap accepts a null key, so a null recipeId simply misses like any unknown id.
        // Either way, the generic formula is returned.
        RegistryObject<Item> formula = TALISMAN_FORMULAS.get(recipeId);
        // For example, an id listed by TalismanRecipes.all() at class initialization returns its
        // own "_formula" item, while an id that was never listed returns TALISMAN_FORMULA.
        return formula == null ? TALISMAN_FORMULA.get() : formula.get();
    }

    /** Geo-model blocks get the animated block item, every other block a plain one. */
    private static RegistryObject<Item> block(String id, Supplier<? extends Block> block) {
        // block.get() is called twice inside the supplier, once for the instanceof test and once
        // for the constructor, and both calls happen at item registration. The item class is
        // chosen by the block's runtime class, so changing a block to or from GeoRockBlock
        // switches its item without editing the field.
        return ITEMS.register(id, () -> block.get() instanceof GeoRockBlock
                ? new GeoRockBlockItem(block.get(), new Item.Properties())
                : new BlockItem(block.get(), new Item.Properties()));
    }

    /**
     * The entity type arrives as a Supplier and goes unresolved into both constructors, so item
     * registration never forces the entity type to exist. background and highlight pass through
     * unchanged.
     */
    private static RegistryObject<Item> egg(String id, Supplier<? extends EntityType<? extends Mob>> type,
                                            int background, int highlight, boolean beast) {
        // beast is fixed per call, so each egg's class is chosen once, when its supplier runs.
        // ForgeSpawnEggItem is written with its full package because it is not imported.
        return ITEMS.register(id, () -> beast
                ? new BeastSpawnEggItem(type, background, highlight, new Item.Properties())
                : new net.minecraftforge.common.ForgeSpawnEggItem(type, background, highlight, new Item.Properties()));
    }

    /** A scroll that teaches one spell through the scroll learning screen. */
    public static class SpellScrollItem extends Item {
        /**
         * Set once in the constructor and never changed. Every stack of a given scroll item
         * therefore carries the same spell, and nothing here reads per-stack data.
         */
        private final String spellId;

        /**
         * The id is stored as given. A null or unknown id is not checked here and is passed on to
         * the network call as it is.
         */
        public SpellScrollItem(Item.Properties properties, String spellId) {
            super(properties);
            this.spellId = spellId;
        }

        /**
         * Read-only access to the stored id. Nothing in this class changes it after construction.
         */
        public String spellId() {
            return spellId;
        }

        /**
         * The override runs for both the client and the server use of the item. Only the server
         * branch sends anything; the client returns without side effects.
         */
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // The stack is fetched from the player's hand only so that it can be handed back in
            // the result.
            ItemStack stack = player.m_21120_(hand);
            // The server offers the spell; its open-technique payload opens the learn screen.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                // Reached only for a ServerPlayer. The stored spellId is forwarded unchanged
                // together with that player.
                com.example.immortal_cultivation_mod.network.ModPayloads.openScrollLearning(serverPlayer, spellId);
            }
            // Both sides return the same stack untouched, so this method never uses up or replaces
            // the scroll. The second argument is level.f_46443_, which differs between the two
            // sides.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }

    /** A manual for one cultivation method, opened in the method learning screen. */
    public static class CultivationMethodItem extends Item {
        /**
         * Set once at construction. Every stack of a given manual shares this id, just as the
         * scroll shares its spell id.
         */
        private final String methodId;

        /**
         * As with scrolls, the id is stored without validation, so its correctness depends on the
         * string written in the registration above.
         */
        public CultivationMethodItem(Item.Properties properties, String methodId) {
            super(properties);
            this.methodId = methodId;
        }

        /**
         * Read-only access to the stored method id. Nothing in this class changes it after
         * construction.
         */
        public String methodId() {
            return methodId;
        }

        /**
         * Follows the same flow as the scroll's use method. The only difference is the network
         * call, which is openMethodLearning instead of openScrollLearning.
         */
        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // As in the scroll, the stack is read only so that it can be returned in the result.
            ItemStack stack = player.m_21120_(hand);
            // The server offers the method; its open-technique payload opens the learn screen.
            if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                // Sent only from the server branch, carrying the stored methodId unchanged for
                // that player.
                com.example.immortal_cultivation_mod.network.ModPayloads.openMethodLearning(serverPlayer, methodId);
            }
            // The stack comes back unchanged on both sides, so using a manual does not consume it
            // in this method.
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
    }
}
