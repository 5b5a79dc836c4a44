/*
 * Holds static forging tables built at class load: stat buffs per material and slip recipes whose
 * items are resolved from the registry only when read. recipe() maps a held slip to a recipe by
 * its registry path, checking alchemy formulas, the pill bottle slip, _formula slips, then _yujian
 * slips, with higher weapon recipes ahead of plain slip recipes. Materials carry a purity in
 * custom data that tickForgedInventory reveals through ensurePurity. createForgedResult turns
 * materials, purity and reached temperature into quality and stats under FORGING, which the
 * damage, hit effect and tooltip methods read back. Every stack edit copies the custom data with
 * tags and writes it back whole with save.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.alchemy.AlchemyFormulaItem;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Forging at the ding: the recipes taught by jade slips, the purity of materials, and the stats a
 * forged item keeps in its custom data under "immortal_cultivation_mod.forging".
 */
public final class ForgingSystem {
    /**
     * An int tag kept in 1..100; its presence is what marks purity as determined.
     */
    public static final String PURITY = "immortal_cultivation_mod.purity";
    /**
     * A boolean flag that copyPurity carries across; nothing here sets it on a fresh stack.
     */
    public static final String FIXED_PURITY = "immortal_cultivation_mod.fixed_purity";
    /**
     * Luck added to the purity roll and then removed by ensurePurity; it may push the sum out of
     * range before the clamp.
     */
    public static final String PENDING_PURITY_LUCK = "immortal_cultivation_mod.pending_purity_luck";
    public static final String FORGING = "immortal_cultivation_mod.forging";
    private static final String MOD_ID = "immortal_cultivation_mod";
    /**
     * Registry paths of the stones that createForgedResult skips, so they add neither purity nor
     * stats.
     */
    private static final Set<String> SPIRIT_STONES = Set.of("spirit_stone", "medium_spirit_stone", "high_spirit_stone");
    /** Materials whose purity is tracked although no recipe uses them directly. */
    private static final Set<String> PURITY_ONLY = Set.of("spirit_silkworm_silk", "spirit_guiding_thread", "patterned_cloth");

    /**
     * What one unit of a material adds to a forged item at purity 100, keyed by stat; the ding
     * scales it by the material's purity.
     */
    private static final Map<String, Map<String, Integer>> MATERIAL_BUFFS = new LinkedHashMap<>();
    /** Weapon and tool recipes keyed by the slip's name without "_yujian". */
    private static final Map<String, ForgingRecipe> SLIP_RECIPES = new LinkedHashMap<>();

    static {
        // Buffs for the same material collect in one map in call order; repeating a stat for a
        // material overwrites the earlier amount.
        buff("jingtie_motherstone", "damage_percent", 3);
        buff("moxuan_iron", "damage_percent", 5);
        buff("yunwen_silver_crystal", "qi_conduction_percent", 6);
        buff("star_dust_stone", "qi_conduction_percent", 10);
        buff("hanpo_jade", "tribulation_resistance_percent", 4);
        buff("chitong_sui", "flame_fire_affinity_percent", 6);
        buff("liujin_sand", "durability_percent", 5);
        buff("bisui_stone", "durability_percent", 8);
        buff("qiannian_lingmu_heart", "qi_conduction_percent", 12);
        buff("void_stone", "tribulation_resistance_percent", 2);
        buff("xuanduan_iron_shard", "damage_percent", 6);
        buff("chiyan_bone", "flame_sharpness_percent", 6);
        buff("thunder_horn", "flame_lightning_damage_percent", 6);
        buff("thunder_patterned_rock_plate", "durability_percent", 6);
        buff("chi_lin", "flame_fire_affinity_percent", 4);
        buff("lingjiao_scale", "tribulation_resistance_percent", 3);
        buff("yaoyuan_bone", "damage_percent", 8);
        buff("xuesha_hide", "flame_soul_damage", 1);
        buff("rock_badger_hide", "durability_percent", 3);
        buff("frostspine_hide", "durability_percent", 4);
        buff("spirit_silkworm_silk", "qi_conduction_percent", 3);

        // Arguments are slip name, result id, average temperature, spirit stone count, required
        // fire ("" for none), then material id and count pairs; feijian makes flying_sword at 900
        // with 24 stones from 4 jingtie_motherstone and 2 yunwen_silver_crystal.
        slip("feijian", "flying_sword", 900, 24, "", "jingtie_motherstone", 4, "yunwen_silver_crystal", 2);
        slip("dao", "dao", 900, 24, "", "jingtie_motherstone", 5, "moxuan_iron", 1);
        slip("jingtie_spear", "jingtie_spear", 900, 24, "", "jingtie_motherstone", 6, "lingmu_log", 2);
        slip("heavy_iron_bracer", "heavy_iron_bracer", 950, 24, "", "moxuan_iron", 4, "jingtie_motherstone", 2);
        slip("throwing_knife", "throwing_knife", 800, 16, "", "jingtie_motherstone", 2);
        slip("flying_needle", "flying_needle", 800, 16, "", "yunwen_silver_crystal", 2);
        slip("tiegu_shan", "tiegu_shan", 900, 24, "", "moxuan_iron", 2, "lingmu_log", 3);
        slip("fuchen", "fuchen", 850, 24, "", "spirit_silkworm_silk", 4, "lingmu_log", 1);
        slip("whip", "whip", 850, 24, "", "spirit_silkworm_silk", 3, "rock_badger_hide", 2);
        slip("zhenhun_bell", "zhenhun_bell", 900, 16, "", "jingtie_motherstone", 2, "yunwen_silver_crystal", 2);
        slip("yinhun_gong", "yinhun_gong", 900, 16, "", "moxuan_iron", 2, "hanpo_jade", 1);
        slip("fog_revealing_mirror", "fog_revealing_mirror", 900, 16, "", "hanpo_jade", 2, "yunwen_silver_crystal", 1);
        slip("yinyang_compass", "yinyang_compass", 900, 16, "", "hanpo_jade", 1, "jingtie_motherstone", 1, "star_dust_stone", 1);
        slip("yuanhun_bottle", "yuanhun_bottle", 900, 16, "", "hanpo_jade", 2, "shihun_grass", 2);
        // In this table only shihunfan names a required fire, nether_fire.
        slip("shihunfan", "shihunfan", 1000, 32, "nether_fire", "shihun_grass", 4, "xuesha_hide", 1, "lingmu_log", 1);
        slip("blood_fang_pendant", "blood_fang_pendant", 900, 16, "", "blood_crystal", 4, "hanpo_jade", 1);
        slip("water_avoiding_pearl", "water_avoiding_pearl", 900, 16, "", "hanpo_jade", 2, "cold_marrow", 1);
        slip("jade_pendant", "jade_pendant", 850, 16, "", "hanpo_jade", 2, "red_string", 1);
        slip("shield_breaker_ring", "shield_breaker_ring", 950, 24, "", "moxuan_iron", 2, "xuanduan_iron_shard", 1);
        slip("disguise_mask", "disguise_mask", 800, 16, "", "phantom_veil_fur", 1, "patterned_cloth", 1);
        slip("black_tortoise_heartguard_mirror", "black_tortoise_heartguard_mirror", 1000, 32, "",
                "hanpo_jade", 2, "thunder_patterned_rock_plate", 2, "jingtie_motherstone", 2);
        slip("sword_case", "sword_case", 900, 24, "", "lingmu_log", 4, "jingtie_motherstone", 2);
        slip("qi_pouch", "qi_pouch", 900, 24, "", "spirit_silkworm_silk", 3, "spirit_guiding_thread", 2);
        slip("fortune_mirror", "fortune_mirror", 900, 24, "", "hanpo_jade", 2, "star_dust_stone", 1);
        slip("precise_fortune_mirror", "precise_fortune_mirror", 1000, 32, "", "hanpo_jade", 3, "star_dust_stone", 2);
        slip("fortune_guard_coin", "fortune_guard_coin", 900, 24, "", "copper_coin", 9, "yunwen_silver_crystal", 1);
        slip("fortune_lamp", "fortune_lamp", 1000, 32, "", "lingmu_log", 2, "star_dust_stone", 2, "chitong_sui", 1);
        slip("tribulation_doll", "tribulation_doll", 850, 16, "", "lingmu_log", 2, "red_wool_strip", 2);
        // Some results feed other recipes: a forged tribulation_doll goes into this one, and
        // blank_formation_flag into each flag recipe below.
        slip("purified_tribulation_doll", "purified_tribulation_doll", 950, 24, "", "tribulation_doll", 1, "hanpo_jade", 1);
        slip("zhenpan", "zhenpan", 900, 24, "", "zhenwen_jade", 2, "spirit_storage_crystal", 1);
        slip("blank_formation_flag", "blank_formation_flag", 850, 16, "", "lingmu_flagpole", 1, "patterned_cloth", 1);
        slip("duration_flag", "duration_flag", 900, 16, "", "blank_formation_flag", 1, "spirit_guiding_thread", 2);
        slip("amplifier_flag", "amplifier_flag", 900, 16, "", "blank_formation_flag", 1, "flowing_spirit_crystal", 1);
        slip("spirit_gathering_flag", "spirit_gathering_flag", 900, 16, "", "blank_formation_flag", 1, "spirit_storage_crystal", 1);
        slip("haste_flag", "haste_flag", 900, 16, "", "blank_formation_flag", 1, "wind_feather", 2);
        slip("qi_return_flag", "qi_return_flag", 900, 16, "", "blank_formation_flag", 1, "spirit_guiding_thread", 1, "flowing_spirit_crystal", 1);
    }

    private ForgingSystem() {
    }

    /**
     * A forging recipe. directOutput recipes (pills, the bottle) hand out their result as is; the
     * others become forged items carrying quality and stats.
     */
    public record ForgingRecipe(String id, ItemLike output, int averageTemp, Map<Item, Integer> required,
                                boolean directOutput, int spiritStoneCount, String requiredFireType) {
    }

    private static void buff(String material, String stat, int amount) {
        // Creates the material's map on first use, keeping insertion order so tooltips list buffs
        // as registered.
        MATERIAL_BUFFS.computeIfAbsent(material, key -> new LinkedHashMap<>()).put(stat, amount);
    }

    private static void slip(String slip, String result, int temp, int stones, String fire, Object... materials) {
        Map<String, Integer> required = new LinkedHashMap<>();
        // Reads pairs only while both halves exist, so a trailing odd element is ignored; a pair
        // of the wrong types throws ClassCastException during class loading.
        for (int i = 0; i + 1 < materials.length; i += 2) required.put((String) materials[i], (Integer) materials[i + 1]);
        // Slip recipes use the result id as both recipe id and output and are never direct output,
        // so they always become forged items.
        SLIP_RECIPES.put(slip, lazyRecipe(result, result, temp, required, false, stones, fire));
    }

    /** Builds a recipe whose items are looked up by id when it is read, after registration. */
    static ForgingRecipe lazyRecipe(String id, String result, int temp, Map<String, Integer> required,
                                    boolean direct, int stones, String fire) {
        // Only ids are stored; the output and the required map resolve against the registry every
        // time they are read.
        return new ForgingRecipe(id, new LazyItem(result), temp, new LazyRequired(required), direct, stones, fire);
    }

    private static Item item(String id) {
        // An id with a colon names its own namespace, as in "minecraft:stick"; a bare id gets the
        // mod namespace.
        return BuiltInRegistries.f_257033_.m_7745_(id.contains(":") ? new ResourceLocation(id) : new ResourceLocation(MOD_ID, id));
    }

    private record LazyItem(String id) implements ItemLike {
        @Override
        public Item m_5456_() {
            // Nothing is cached, so each call repeats the registry lookup.
            return item(id);
        }
    }

    private static final class LazyRequired extends java.util.AbstractMap<Item, Integer> {
        private final Map<String, Integer> ids;

        private LazyRequired(Map<String, Integer> ids) {
            this.ids = ids;
        }

        @Override
        public Set<Entry<Item, Integer>> entrySet() {
            // Each entrySet call builds a new map, so get, containsKey and size on this map all
            // resolve ids again; changes to the returned set do not reach the stored ids.
            Map<Item, Integer> resolved = new LinkedHashMap<>();
            // Two ids that resolve to the same item have their counts summed by merge.
            ids.forEach((id, count) -> {
                Item item = item(id);
                // Ids that are not registered drop out instead of showing as air.
                if (item != null && item != Items.f_41852_) resolved.merge(item, count, Integer::sum);
            });
            return resolved.entrySet();
        }
    }

    /** The recipe taught by a jade slip, or null when the stack teaches none. */
    public static ForgingRecipe recipe(ItemStack slip) {
        // An empty stack teaches nothing.
        if (slip.m_41619_()) return null;
        // A formula item maps to its formula field under the alchemy/ prefix.
        if (slip.m_41720_() instanceof AlchemyFormulaItem formula) return AlchemyForgeRecipes.recipe("alchemy/" + formula.formula);
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(slip.m_41720_());
        // Items outside the mod namespace teach nothing.
        if (id == null || !MOD_ID.equals(id.m_135827_())) return null;
        String path = id.m_135815_();
        // Checked before the _yujian branch, because this path also ends in _yujian but maps to
        // the pill bottle recipe.
        if (path.equals("jade_pill_bottle_yujian")) return AlchemyForgeRecipes.recipe("jade_pill_bottle");
        if (path.endsWith("_formula")) {
            // For example, "x_formula" gives name "x", which goes to legacy_alchemy/x when
            // LEGACY_REQUIRED has it and to alchemy/x otherwise.
            String name = path.substring(0, path.length() - "_formula".length());
            return AlchemyForgeRecipes.LEGACY_REQUIRED.containsKey(name)
                    ? AlchemyForgeRecipes.recipe("legacy_alchemy/" + name)
                    : AlchemyForgeRecipes.recipe("alchemy/" + name);
        }
        if (!path.endsWith("_yujian")) return null;
        String name = path.substring(0, path.length() - "_yujian".length());
        // A higher weapon recipe of the same name hides the plain slip recipe.
        ForgingRecipe higher = HigherWeaponRecipes.recipe(name);
        return higher != null ? higher : SLIP_RECIPES.get(name);
    }

    public static ItemLike resultItem(ForgingRecipe recipe) {
        // A null output and an unregistered item both fall back to air.
        Item item = recipe.output() == null ? Items.f_41852_ : recipe.output().m_5456_();
        return item == null ? Items.f_41852_ : item;
    }

    /** Every recipe a slip can teach among the weapon, tool and higher weapon slips. */
    public static List<ForgingRecipe> slipRecipes() {
        // A new list on each call, slip recipes first and higher weapons after, so callers may
        // change it freely.
        List<ForgingRecipe> all = new ArrayList<>(SLIP_RECIPES.values());
        all.addAll(HigherWeaponRecipes.all());
        return all;
    }

    private static CompoundTag tags(ItemStack stack) {
        // copyTag hands back a copy, so changes only reach the stack through save.
        return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    private static void save(ItemStack stack, CompoundTag tag) {
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static String path(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // Items outside the mod namespace map to "", which matches no buff, stone or purity-only
        // entry.
        return id == null || !MOD_ID.equals(id.m_135827_()) ? "" : id.m_135815_();
    }

    // ---- purity ----

    public static boolean isForgeMaterial(ItemStack stack) {
        if (stack.m_41619_()) return false;
        String path = path(stack);
        // Any BeastMaterialItem counts, whatever its path.
        if (MATERIAL_BUFFS.containsKey(path) || stack.m_41720_() instanceof BeastMaterialItem) return true;
        // Scans every slip recipe and resolves each required map, so this costs a registry pass
        // per recipe on each call.
        for (ForgingRecipe recipe : slipRecipes()) {
            if (recipe.required().containsKey(stack.m_41720_())) return true;
        }
        return false;
    }

    public static boolean isPurityMaterial(ItemStack stack) {
        if (stack.m_41619_() || path(stack).isEmpty()) return false;
        // Tag type 3 is the NBT int, so a stack that already has an int purity still counts as a
        // purity material after any other test would fail.
        return stack.m_41720_() instanceof TalismanMaterialItem || PURITY_ONLY.contains(path(stack))
                || tags(stack).m_128425_(PURITY, 3) || isForgeMaterial(stack);
    }

    public static boolean hasFixedPurity(ItemStack stack) {
        return tags(stack).m_128471_(FIXED_PURITY);
    }

    public static boolean hasDeterminedPurity(ItemStack stack) {
        return tags(stack).m_128425_(PURITY, 3);
    }

    /** Purity 1..100 once determined; 0 while it is still unknown. */
    public static int purity(ItemStack stack) {
        CompoundTag tag = tags(stack);
        // Stored values outside 1..100 are clamped on read, and an absent purity reads as 0.
        return tag.m_128425_(PURITY, 3) ? Mth.m_14045_(tag.m_128451_(PURITY), 1, 100) : 0;
    }

    /**
     * Reveals purity once: the mean of two rolls from the seed (so middling purity is most common),
     * plus any luck stored while it was unknown. Later calls leave it unchanged.
     */
    public static void ensurePurity(ItemStack stack, int seed) {
        if (stack.m_41619_() || hasDeterminedPurity(stack)) return;
        RandomSource random = RandomSource.m_216335_(seed);
        // Each roll is 1..100 and integer division keeps the mean in 1..100; rolls of 1 and 100
        // give 101 / 2 = 50.
        int rolled = (1 + random.m_188503_(100) + 1 + random.m_188503_(100)) / 2;
        CompoundTag tag = tags(stack);
        // A missing luck tag reads as 0 and adds nothing.
        rolled += tag.m_128451_(PENDING_PURITY_LUCK);
        tag.m_128473_(PENDING_PURITY_LUCK);
        // For example, a roll of 95 plus luck 10 gives 105, stored as 100.
        tag.m_128405_(PURITY, Mth.m_14045_(rolled, 1, 100));
        save(stack, tag);
    }

    public static void copyPurity(ItemStack from, ItemStack to) {
        // A source without purity leaves the target exactly as it was, including any purity the
        // target already has.
        if (!hasDeterminedPurity(from)) return;
        CompoundTag tag = tags(to);
        tag.m_128405_(PURITY, purity(from));
        // The fixed flag is only ever added to the target, never cleared.
        if (hasFixedPurity(from)) tag.m_128379_(FIXED_PURITY, true);
        save(to, tag);
    }

    public static boolean canStackInForgingRecipe(ItemStack stack) {
        // Stackable materials count by stack size in createForgedResult; unstackable ones count
        // once.
        return !stack.m_41619_() && stack.m_41741_() > 1;
    }

    public static boolean isRecipeSpiritStone(ItemStack stack) {
        return !stack.m_41619_() && SPIRIT_STONES.contains(path(stack));
    }

    // ---- forged items ----

    private static CompoundTag forging(ItemStack stack) {
        // A missing FORGING compound reads as empty, so every field read from it gives its
        // default.
        return tags(stack).m_128469_(FORGING);
    }

    public static boolean isForgedWeapon(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // An empty recipe id means the stack is not forged, and alchemy results and the pill
        // bottle are never treated as weapons.
        String recipe = forging(stack).m_128461_("recipe");
        return !recipe.isEmpty() && !recipe.startsWith("alchemy/") && !recipe.startsWith("legacy_alchemy/")
                && !recipe.equals("jade_pill_bottle");
    }

    public static boolean isFinishedForgedItem(ItemStack stack) {
        // Having a quality key is what marks a forged weapon as finished.
        return isForgedWeapon(stack) && forging(stack).m_128441_("quality");
    }

    public static int forgedStat(ItemStack stack, String stat) {
        return forging(stack).m_128469_("stats").m_128451_(stat);
    }

    /** Quality bands used by forging and by fortune's quality raise: 50, 70, 85, 95, 100. */
    public static String qualityName(int quality) {
        // For example, 94 gives excellent and 49 gives common.
        if (quality >= 100) return "perfect";
        if (quality >= 95) return "supreme";
        if (quality >= 85) return "excellent";
        if (quality >= 70) return "fine";
        if (quality >= 50) return "good";
        return "common";
    }

    /**
     * Writes the forging data of a finished item: quality from the average material purity and the
     * temperature reached, and each material's buffs scaled by its purity and count.
     */
    public static ItemStack createForgedResult(ForgingRecipe recipe, List<ItemStack> materials, int reachedTemp,
                                               String fireType) {
        // An unregistered output resolves to air, so an empty stack is returned with no forging
        // data.
        ItemStack result = new ItemStack(resultItem(recipe));
        if (recipe.directOutput() || result.m_41619_()) return result;
        double puritySum = 0;
        int counted = 0;
        CompoundTag stats = new CompoundTag();
        for (ItemStack material : materials) {
            // Empty slots and spirit stones are skipped before they can touch purity, the count or
            // any stat.
            if (material.m_41619_() || isRecipeSpiritStone(material)) continue;
            // A mask forged from phantom veil fur disguises its wearer as the fur's realm.
            if (material.m_41720_() instanceof PhantomVeilFurItem) DisguiseMaskItem.setDisguiseRealm(result, PhantomVeilFurItem.realm(material));
            // Undetermined purity reads as 0 and is treated as 1 here.
            int purity = Math.max(1, purity(material));
            int count = canStackInForgingRecipe(material) ? material.m_41613_() : 1;
            // Purity is weighted by count; 4 units at 80 and 2 at 50 give (320 + 100) / 6 = 70.
            puritySum += purity * (double) count;
            counted += count;
            Map<String, Integer> buffs = MATERIAL_BUFFS.get(path(material));
            if (buffs == null) continue;
            // Each buffed stat gains at least 1 per material stack; moxuan_iron (5) with count 1
            // at purity 50 gives 2.5, which rounds to 3.
            buffs.forEach((stat, amount) -> stats.m_128405_(stat,
                    stats.m_128451_(stat) + Math.max(1, Math.round(amount * count * purity / 100.0F))));
        }
        // With nothing counted the average is 1.
        double average = counted == 0 ? 1 : puritySum / counted;
        // Missing the recipe's temperature by more than a quarter costs up to 30 quality points.
        double miss = recipe.averageTemp() <= 0 ? 0 : Math.abs(reachedTemp - recipe.averageTemp()) / (double) recipe.averageTemp();
        // Missing the temperature by up to 25% costs nothing; a 900 recipe reached at 1350 misses
        // by 0.5, costing (0.5 - 0.25) * 120 = 30 points, so an average of 70 becomes quality 40.
        int quality = Mth.m_14045_((int) Math.round(average - Math.max(0, miss - 0.25) * 120), 1, 100);
        CompoundTag forging = new CompoundTag();
        forging.m_128359_("recipe", recipe.id());
        forging.m_128347_("average_purity", average);
        forging.m_128405_("quality", quality);
        forging.m_128359_("quality_name", qualityName(quality));
        // A null or blank fire type is not recorded.
        if (fireType != null && !fireType.isBlank()) forging.m_128359_("fire", fireType);
        forging.m_128365_("stats", stats);
        // The root is read after the material loop, so anything setDisguiseRealm wrote to the
        // result survives this save.
        CompoundTag root = tags(result);
        root.m_128365_(FORGING, forging);
        save(result, root);
        return result;
    }

    /** Forged damage: +1% per quality point above 50 (-0.5% per point below) plus damage stats. */
    public static float adjustWeaponDamage(ItemStack stack, LivingEntity target, float damage) {
        // Only finished forged weapons change the damage.
        if (!isFinishedForgedItem(stack)) return damage;
        int quality = forging(stack).m_128451_("quality");
        // For example, quality 80 gives +30% and quality 40 gives -5%.
        float percent = quality >= 50 ? quality - 50 : (quality - 50) * 0.5F;
        percent += forgedStat(stack, "damage_percent") + forgedStat(stack, "flame_sharpness_percent")
                + forgedStat(stack, "flame_heavenly_quality_percent");
        // The fire affinity bonus applies only while the target is burning.
        if (target != null && target.m_6060_()) percent += forgedStat(stack, "flame_fire_affinity_percent");
        // The result is floored at 0, so a large negative percent never gives negative damage.
        return Math.max(0.0F, damage * (1.0F + percent / 100.0F));
    }

    public static float adjustInjectedQiDamage(ItemStack stack, float bonus) {
        // Unlike the weapon damage, this needs only a forged weapon, not a finished one.
        if (!isForgedWeapon(stack)) return bonus;
        int percent = forgedStat(stack, "qi_conduction_percent") + forgedStat(stack, "flame_spirit_damage_percent");
        return Math.max(0.0F, bonus * (1.0F + percent / 100.0F));
    }

    /** On a landed hit: a weapon forged in fire sets the target burning for its fire seconds. */
    public static void applyWeaponHitEffects(ItemStack stack, LivingEntity target) {
        if (target == null || !isForgedWeapon(stack)) return;
        int burn = forgedStat(stack, "flame_burn_seconds");
        // The burn length in seconds is the stored stat itself.
        if (burn > 0) target.m_20254_(burn);
    }

    /**
     * After the damage was accepted: soul damage is taken straight from health (never the last
     * point), so it cannot start another hurt event.
     */
    public static void applyAcceptedWeaponHitEffects(ItemStack stack, LivingEntity target) {
        if (target == null || !isForgedWeapon(stack) || !target.m_6084_()) return;
        int soul = forgedStat(stack, "flame_soul_damage");
        // For example, health 5 and soul damage 10 leave health at 1; a target already at 1 is not
        // touched.
        if (soul > 0 && target.m_21223_() > 1.0F) target.m_21153_(Math.max(1.0F, target.m_21223_() - soul));
    }

    /**
     * Run every second for each player: reveals the purity of carried materials (seeded by the
     * player and slot, so it is stable for that pickup) and fills in missing quality names.
     */
    public static void tickForgedInventory(ServerPlayer player) {
        // Only the main inventory list is scanned, not armor or offhand slots.
        var items = player.m_150109_().f_35974_;
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41619_()) continue;
            if (isPurityMaterial(stack) && !hasDeterminedPurity(stack)) {
                // Purity is written on the first pass, so the game time in the seed only affects
                // that single roll.
                ensurePurity(stack, player.m_20148_().hashCode() * 31 + slot * 7919 + (int) player.m_9236_().m_46467_());
            }
            if (isForgedWeapon(stack)) {
                CompoundTag root = tags(stack);
                CompoundTag forging = root.m_128469_(FORGING);
                // Only stacks that have a quality but no name are rewritten; existing names are
                // kept.
                if (forging.m_128441_("quality") && !forging.m_128441_("quality_name")) {
                    forging.m_128359_("quality_name", qualityName(forging.m_128451_("quality")));
                    root.m_128365_(FORGING, forging);
                    save(stack, root);
                }
            }
        }
    }

    // ---- tooltips ----

    public static Component purityTooltip(ItemStack stack) {
        if (!hasDeterminedPurity(stack)) {
            // Undetermined purity shows a gray unknown line instead of a number.
            return Component.m_237115_("tooltip.immortal_cultivation_mod.purity.unknown").m_130940_(ChatFormatting.GRAY);
        }
        int purity = purity(stack);
        // For example, 75 shows light purple and 39 gray.
        ChatFormatting color = purity >= 90 ? ChatFormatting.GOLD : purity >= 70 ? ChatFormatting.LIGHT_PURPLE
                : purity >= 40 ? ChatFormatting.AQUA : ChatFormatting.GRAY;
        return Component.m_237110_("tooltip.immortal_cultivation_mod.purity", purity).m_130940_(color);
    }

    public static Component materialBuffTooltip(ItemStack stack) {
        Map<String, Integer> buffs = MATERIAL_BUFFS.get(path(stack));
        MutableComponent line = Component.m_237115_("tooltip.immortal_cultivation_mod.forged.material_buffs");
        if (buffs == null) {
            return line.m_7220_(Component.m_237115_("tooltip.immortal_cultivation_mod.forged.no_buffs")).m_130940_(ChatFormatting.DARK_GRAY);
        }
        // Shows per-unit values at the current purity, with unknown purity treated as 1, so each
        // stat shows at least 1.
        int purity = Math.max(1, purity(stack));
        boolean first = true;
        for (Map.Entry<String, Integer> buff : buffs.entrySet()) {
            // A leading space comes before the first stat and comma separators between the rest,
            // following the buff map's insertion order.
            line.m_7220_(Component.m_237113_(first ? " " : ", "))
                    .m_7220_(Component.m_237110_("tooltip.immortal_cultivation_mod.forged.stat." + buff.getKey(),
                            Math.max(1, Math.round(buff.getValue() * purity / 100.0F))));
            first = false;
        }
        return line.m_130940_(ChatFormatting.DARK_AQUA);
    }

    public static Component shiftForBuffTooltip() {
        return Component.m_237115_("tooltip.immortal_cultivation_mod.forged.hold_shift").m_130940_(ChatFormatting.DARK_GRAY);
    }

    /** A line for molds and forged items; empty for anything else. */
    public static Component moldTooltip(ItemStack stack) {
        String path = path(stack);
        if (path.endsWith("_mold")) {
            // Strips the five characters of "_mold", so "sword_mold" gives the key ending in
            // mold.sword.
            return Component.m_237115_("tooltip.immortal_cultivation_mod.forged.mold." + path.substring(0, path.length() - 5))
                    .m_130940_(ChatFormatting.GRAY);
        }
        // Items that are neither molds nor forged weapons get an empty component.
        if (!isForgedWeapon(stack)) return Component.m_237119_();
        // The recipe id is used as an item translation key to name the result.
        return Component.m_237110_("tooltip.immortal_cultivation_mod.forged.unfinished",
                Component.m_237115_("item.immortal_cultivation_mod." + forging(stack).m_128461_("recipe")))
                .m_130940_(ChatFormatting.GRAY);
    }

    public static Component forgedWeaponTooltip(ItemStack stack) {
        CompoundTag forging = forging(stack);
        int quality = forging.m_128451_("quality");
        // Falls back to computing the name when the stored one has not been filled in yet.
        String name = forging.m_128441_("quality_name") ? forging.m_128461_("quality_name") : qualityName(quality);
        // Color bands differ from the name bands: supreme and perfect both show gold.
        ChatFormatting color = quality >= 95 ? ChatFormatting.GOLD : quality >= 85 ? ChatFormatting.LIGHT_PURPLE
                : quality >= 70 ? ChatFormatting.AQUA : quality >= 50 ? ChatFormatting.GREEN : ChatFormatting.GRAY;
        return Component.m_237110_("tooltip.immortal_cultivation_mod.forged.quality",
                Component.m_237115_("tooltip.immortal_cultivation_mod.forged.quality." + name), quality).m_130940_(color);
    }

    public static List<Component> forgedDetailTooltips(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        CompoundTag forging = forging(stack);
        // Type 99 matches any numeric tag, and the value is rounded to a whole number for display.
        if (forging.m_128425_("average_purity", 99)) {
            lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.forged.average_purity",
                    (int) Math.round(forging.m_128459_("average_purity"))).m_130940_(ChatFormatting.DARK_AQUA));
        }
        if (forging.m_128441_("fire")) {
            lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.forged.fire_used",
                    Component.m_237115_("tooltip.immortal_cultivation_mod.forged.fire." + forging.m_128461_("fire")))
                    .m_130940_(ChatFormatting.DARK_RED));
        }
        CompoundTag stats = forging.m_128469_("stats");
        // Keys are sorted so the lines keep a stable order whatever order the tag stores them in.
        for (String stat : stats.m_128431_().stream().sorted().toList()) {
            lines.add(Component.m_237110_("tooltip.immortal_cultivation_mod.forged.stat." + stat, stats.m_128451_(stat))
                    .m_130940_(ChatFormatting.DARK_AQUA));
        }
        return lines;
    }
}
