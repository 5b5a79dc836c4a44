/*
 * Adds a vertical strip of subtab buttons beside the creative inventory for the mod's own tabs,
 * and shows only the tab items whose registry name matches the chosen subtab. onScreenInit builds
 * one State per screen and registers its up arrow, five slot buttons and down arrow.
 * onScreenRenderPre calls State.sync before every frame, which notices tab switches, restores the
 * per-tab selection and scroll position kept in static maps, and rewrites the screen's item list
 * when it no longer matches the selection. Button presses call back into State.select or
 * State.moveOffset, which store the new choice and run sync again.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ModTabs;
import com.example.immortal_cultivation_mod.mixin.CreativeModeInventoryScreenAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.event.ScreenEvent;

public final class CreativeSubtabs {
    /**
     * Width and height of each slot button. Each slot is also spaced this far apart vertically, so
     * the five slots span 100 pixels.
     */
    private static final int BUTTON_SIZE = 20;
    /**
     * Height of the up and down arrow buttons, which keep BUTTON_SIZE as their width.
     */
    private static final int ARROW_HEIGHT = 14;
    /**
     * Number of slot buttons. With more subtabs than this, the arrows move a window of this size
     * over the list.
     */
    private static final int VISIBLE_SUBTABS = 5;
    /**
     * Horizontal gap between the strip and the inventory's left edge, and also the strip's inset
     * from its top edge.
     */
    private static final int PANEL_GAP = 2;

    /**
     * Holds the subtab state of the current creative screen only; earlier entries are cleared
     * when a screen is initialised.
     */
    private static final Map<CreativeModeInventoryScreen, State> STATES = new WeakHashMap<>();
    /**
     * Last chosen subtab index for each creative tab, keyed by the tab's registry id. It outlives
     * screens, so reopening the inventory restores the choice; it is read back through
     * Mth.m_14045_ with the current subtab count.
     */
    private static final Map<ResourceLocation, Integer> SELECTED_BY_TAB = new HashMap<>();
    /**
     * First visible subtab index for each tab, kept the same way as SELECTED_BY_TAB and written
     * only by moveOffset.
     */
    private static final Map<ResourceLocation, Integer> OFFSET_BY_TAB = new HashMap<>();

    /**
     * The name sets below are matched against itemPath, so an entry only has an effect if it
     * equals an item's registry path exactly. A name may appear in sets used by different tabs,
     * because each tab filters only its own items.
     */
    private static final Set<String> WEAPONS = Set.of(
            "taomu_sword", "copper_coin_sword", "flying_sword", "dao", "jingtie_spear",
            "throwing_knife", "flying_needle", "tiegu_shan", "fuchen", "whip",
            "heavy_iron_bracer", "yaoyuan_fist_bone", "shihunfan", "ritual_dagger",
            "black_iron_jian", "black_iron_greatsword", "moon_crescent_halberd",
            "spirit_silk_whip", "soul_hook", "wind_feather_fan", "thunderwood_sword",
            "flame_pattern_dao", "earthbreaker_hammer", "seven_star_sword");
    private static final Set<String> TOOLS = Set.of(
            "modou_line", "fog_revealing_mirror", "yinyang_compass", "zhenhun_bell",
            "yinhun_gong", "yuanhun_bottle", "low_yangjian_stone", "middle_yangjian_stone",
            "high_yangjian_stone", "low_sword_grindstone", "middle_sword_grindstone",
            "high_sword_grindstone", "low_saber_grindstone", "middle_saber_grindstone",
            "high_saber_grindstone");
    private static final Set<String> WEAPON_RECIPES = Set.of(
            "sword_mold", "saber_mold", "spear_mold", "weapon_mold", "feijian_yujian",
            "dao_yujian", "jingtie_spear_yujian", "heavy_iron_bracer_yujian",
            "throwing_knife_yujian", "flying_needle_yujian", "tiegu_shan_yujian",
            "fuchen_yujian", "whip_yujian", "zhenhun_bell_yujian", "yinhun_gong_yujian",
            "fog_revealing_mirror_yujian", "yinyang_compass_yujian", "yuanhun_bottle_yujian",
            "black_iron_jian_yujian", "black_iron_greatsword_yujian", "moon_crescent_halberd_yujian",
            "spirit_silk_whip_yujian", "soul_hook_yujian", "wind_feather_fan_yujian",
            "thunderwood_sword_yujian", "flame_pattern_dao_yujian", "earthbreaker_hammer_yujian",
            "seven_star_sword_yujian");
    /**
     * Accessory slot sets. definitionsFor also unions them, so that anything in none of them lands
     * in the "others" subtab.
     */
    private static final Set<String> ACCESSORY_HEAD = Set.of(
            "blindfold", "blindfold2", "straw_hat", "noob_hat", "disguise_mask", "coin_mask",
            "miansha", "jiangpa", "futou", "wusha_hat", "song_wusha_hat",
            "chanfu_jin", "embroidered_forehead_band", "veiled_douli");
    private static final Set<String> ACCESSORY_BOOTS = Set.of("fangkou_qiaojian_lv");
    private static final Set<String> ACCESSORY_INNER = Set.of("zhongyi", "shenyi", "hufu");
    private static final Set<String> ACCESSORY_OUTER = Set.of(
            "daofu_chestplate", "yunjian", "cultivation_fapao", "yuanling_pao");
    private static final Set<String> ACCESSORY_CLOAK = Set.of("doupeng", "hechang");
    private static final Set<String> ACCESSORY_BACK = Set.of(
            "coffin", "flag", "cloth_sheath", "sword_sheath", "dao_sheath",
            "sword_case", "xiujian");
    private static final Set<String> ACCESSORY_WAIST = Set.of(
            "jade_pendant", "protective_jade_pendant", "black_tortoise_heartguard_mirror",
            "zhenhun_bell", "yinhun_gong");
    private static final Set<String> ACCESSORY_SYSTEM = Set.of("system");
    private static final Set<String> ACCESSORY_HAIR = Set.of(
            "male_short_layered_hair", "male_long_cultivation_hair", "male_high_ponytail_hair",
            "male_messy_medium_hair", "male_slicked_back_hair", "male_half_up_long_hair",
            "male_warrior_ponytail_hair", "male_loose_shoulder_length_hair",
            "male_topknot_hair", "male_long_sect_disciple_hair",
            "female_long_straight_hair", "female_high_ponytail_hair",
            "female_twin_ponytail_hair", "female_half_up_cultivation_hair",
            "female_long_side_bangs_hair", "female_braided_long_hair",
            "female_double_bun_hair", "female_low_ponytail_hair",
            "female_flowing_shoulder_length_hair", "female_immortal_cultivator_hair");
    private static final Set<String> ACCESSORY_HAIR_ACCESSORIES = Set.of(
            "cultivation_hairpin", "hair_ribbon", "hair_crown",
            "jade_hair_ornament", "decorative_hair_beads");
    private static final Set<String> SPIRIT_STONES = Set.of(
            "spirit_stone", "medium_spirit_stone", "high_spirit_stone", "infinite_spirit_stone");
    private static final Set<String> HERBS = Set.of(
            "qingling_grass", "chiyan_flower", "ninglu_zhi", "xuanbing_lotus", "ziyun_vine",
            "jinwen_fruit", "shihun_grass", "jiuye_xianlan", "fugu_tai", "huanxia_si",
            "lingquan_leaf", "ningling_flower", "harmonizing_herb", "catalyst_blossom");
    private static final Set<String> BLOCK_PLANTS = Set.of(
            "nuomi_plant", "qingling_grass", "chiyan_flower", "ninglu_zhi", "xuanbing_lotus",
            "ziyun_vine", "jinwen_fruit", "shihun_grass", "jiuye_xianlan", "lingmu",
            "lingmu_log", "lingmu_leaves", "fugu_tai", "huanxia_si");
    private static final Set<String> BLOCK_ORES = Set.of(
            "qiannian_lingmu_heart", "jingtie_motherstone", "yunwen_silver_crystal",
            "chitong_sui", "hanpo_jade", "moxuan_iron", "liujin_sand", "bisui_stone",
            "star_dust_stone", "void_stone", "spirit_ore");
    private static final Set<String> BLOCK_TABLES = Set.of(
            "cu_tie_xiaoding", "qingtong_yinhuo_ding", "restriction_table",
            "talisman_drawing_table", "medicine_cabinet_small", "medicine_cabinet_large");
    /**
     * Names of spawn eggs sorted into the cultivator subtab. Every other egg in that tab is shown
     * under beasts.
     */
    private static final Set<String> CULTIVATOR_EGGS = Set.of(
            "lianqi_cultivator_spawn_egg", "zhuji_cultivator_spawn_egg",
            "jindan_cultivator_spawn_egg", "fanren_npc_spawn_egg", "hotel_npc_spawn_egg");

    private CreativeSubtabs() {}

    /**
     * Runs after a screen is built. It ignores every screen except the creative inventory.
     */
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof CreativeModeInventoryScreen screen)) return;

        State state = new State(screen);
        // Only the newest screen's state is kept, so a State belonging to an older screen is never
        // synced again.
        STATES.clear();
        STATES.put(screen, state);
        // Listeners are added top to bottom, up arrow, then slots, then down arrow, which matches
        // their on-screen order.
        event.addListener(state.up);
        for (SubtabButton button : state.buttons) event.addListener(button);
        event.addListener(state.down);
        // Forced so that the first frame already shows the filtered items, even when they happen
        // to match the list's current contents.
        state.sync(true);
    }

    /**
     * Runs before each frame of any screen. It re-syncs only a creative screen that onScreenInit
     * registered.
     */
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        if (event.getScreen() instanceof CreativeModeInventoryScreen screen) {
            State state = STATES.get(screen);
            if (state != null) state.sync(false);
        }
    }

    /**
     * Builds a fresh subtab list for a tab, compared by identity with the mod's registered tabs.
     * Any other tab gets an empty list, which hides the whole strip. List order fixes the stored
     * indices in SELECTED_BY_TAB and OFFSET_BY_TAB, so reordering entries changes which subtab a
     * saved index restores.
     */
    private static List<Subtab> definitionsFor(CreativeModeTab tab) {
        if (tab == ModTabs.IMMORTAL_TALISMANS_TAB.get()) {
            return List.of(
                    subtab("talisman.material", () -> ModItems.ORDINARY_YELLOW_TALISMAN_PAPER.get().m_7968_(), path ->
                            isTalismanMaterial(path)),
                    subtab("talisman.talisman", () -> ModItems.ZHENSHI_TALISMAN.get().m_7968_(), path ->
                            !isTalismanMaterial(path) && !isTalismanRecipe(path)),
                    recipeSubtab("talisman.recipes", CreativeSubtabs::isTalismanRecipe));
        }
        if (tab == ModTabs.IMMORTAL_PILLS_TAB.get()) {
            return List.of(
                    subtab("pills.pills", () -> ModItems.BREAKTHROUGH_PILL.get().m_7968_(), path ->
                            !HERBS.contains(path) && !isPillRecipe(path)),
                    subtab("pills.herbs", () -> ModBlocks.QINGLING_GRASS.get().m_5456_().m_7968_(), HERBS::contains),
                    recipeSubtab("pills.recipes", CreativeSubtabs::isPillRecipe));
        }
        if (tab == ModTabs.IMMORTAL_CULTIVATION_TAB.get()) {
            return List.of(
                    subtab("cultivation.methods", () -> ModItems.BASIC_BREATHING_METHOD.get().m_7968_(), CreativeSubtabs::isCultivationMethod),
                    subtab("cultivation.spell_scrolls", () -> ModItems.FIREBALL_SCROLL.get().m_7968_(), path -> path.endsWith("_scroll")));
        }
        if (tab == ModTabs.IMMORTAL_WEAPONS_TAB.get()) {
            return List.of(
                    subtab("weapons.weapons", () -> ModItems.FLYING_SWORD.get().m_7968_(), WEAPONS::contains),
                    subtab("weapons.tools", () -> ModItems.FOG_REVEALING_MIRROR.get().m_7968_(), TOOLS::contains),
                    recipeSubtab("weapons.recipes", WEAPON_RECIPES::contains));
        }
            // The accessory tab has twelve subtabs, more than VISIBLE_SUBTABS, so this is the tab
            // that uses the arrows. maxOffset is 12 - 5 = 7 here.
            if (tab == ModTabs.IMMORTAL_ACCESSORIES_TAB.get()) {
            // Union of every slot set. The final "others" subtab shows whatever none of them name,
            // so an item added to the tab but to no set appears there.
            Set<String> customSlotItems = new HashSet<>();
            customSlotItems.addAll(ACCESSORY_HEAD);
            customSlotItems.addAll(ACCESSORY_BOOTS);
            customSlotItems.addAll(ACCESSORY_INNER);
            customSlotItems.addAll(ACCESSORY_OUTER);
            customSlotItems.addAll(ACCESSORY_CLOAK);
            customSlotItems.addAll(ACCESSORY_BACK);
            customSlotItems.addAll(ACCESSORY_WAIST);
            customSlotItems.addAll(ACCESSORY_SYSTEM);
            customSlotItems.addAll(ACCESSORY_HAIR);
            customSlotItems.addAll(ACCESSORY_HAIR_ACCESSORIES);
            return List.of(
                    subtab("accessory.hair", () -> Items.f_42401_.m_7968_(), ACCESSORY_HAIR::contains),
                    subtab("accessory.hair_accessory", () -> ModItems.RED_STRING.get().m_7968_(), ACCESSORY_HAIR_ACCESSORIES::contains),
                    subtab("accessory.head_accessory", () -> ModItems.STRAW_HAT.get().m_7968_(), ACCESSORY_HEAD::contains),
                    subtab("accessory.neck_accessory", () -> Items.f_42026_.m_7968_(), path -> false),
                    subtab("accessory.inner_clothes", () -> ModItems.ZHONGYI.get().m_7968_(), ACCESSORY_INNER::contains),
                    subtab("accessory.outer_clothes", () -> ModItems.DAOFU_CHESTPLATE.get().m_7968_(), ACCESSORY_OUTER::contains),
                    subtab("accessory.boots", () -> ModItems.FANGKOU_QIAOJIAN_LV.get().m_7968_(), ACCESSORY_BOOTS::contains),
                    subtab("accessory.cloak", () -> ModItems.DOUPENG.get().m_7968_(), ACCESSORY_CLOAK::contains),
                    subtab("accessory.back_accessory", () -> ModItems.COFFIN.get().m_7968_(), ACCESSORY_BACK::contains),
                    subtab("accessory.waist_accessory", () -> ModItems.JADE_PENDANT.get().m_7968_(), ACCESSORY_WAIST::contains),
                    subtab("accessory.system", () -> ModItems.SYSTEM.get().m_7968_(), ACCESSORY_SYSTEM::contains),
                    subtab("accessory.others", () -> ModItems.QI_POUCH.get().m_7968_(), path -> !customSlotItems.contains(path)));
        }
        // Recipe items here are picked purely by the "_yujian" suffix. The flag subtab excludes
        // that suffix and the spirit stones, so every item lands in exactly one subtab.
        if (tab == ModTabs.IMMORTAL_MAGIC_CIRCLE_TAB.get()) {
            return List.of(
                    subtab("magic_circle.spirit_stones", () -> com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get().m_7968_(), SPIRIT_STONES::contains),
                    subtab("magic_circle.zhenpan_flags", () -> com.example.immortal_cultivation_mod.magicritual.item.ModItems.ZHENPAN.get().m_7968_(), path -> !SPIRIT_STONES.contains(path) && !path.endsWith("_yujian")),
                    recipeSubtab("magic_circle.recipes", path -> path.endsWith("_yujian")));
        }
        // As in the accessory tab, the last subtab collects every block name not in the plant, ore
        // or table sets.
        if (tab == ModTabs.IMMORTAL_BLOCKS_TAB.get()) {
            Set<String> categorized = new HashSet<>();
            categorized.addAll(BLOCK_PLANTS);
            categorized.addAll(BLOCK_ORES);
            categorized.addAll(BLOCK_TABLES);
            return List.of(
                    subtab("blocks.plants", () -> ModBlocks.QINGLING_GRASS.get().m_5456_().m_7968_(), BLOCK_PLANTS::contains),
                    subtab("blocks.ores", () -> ModBlocks.JINGTIE_MOTHERSTONE.get().m_5456_().m_7968_(), BLOCK_ORES::contains),
                    subtab("blocks.tables", () -> ModBlocks.TALISMAN_DRAWING_TABLE.get().m_5456_().m_7968_(), BLOCK_TABLES::contains),
                    subtab("blocks.others", () -> ModBlocks.DUNWU_STELE.get().m_5456_().m_7968_(), path -> !categorized.contains(path)));
        }
        if (tab == ModTabs.IMMORTAL_SPAWN_EGGS_TAB.get()) {
            return List.of(
                    subtab("spawn_eggs.cultivator", () -> ModItems.LIANQI_CULTIVATOR_SPAWN_EGG.get().m_7968_(), CULTIVATOR_EGGS::contains),
                    subtab("spawn_eggs.beast", () -> ModItems.THUNDERHORN_ROCK_BADGER_SPAWN_EGG.get().m_7968_(), path -> !CULTIVATOR_EGGS.contains(path)));
        }
        // An empty list makes sync hide every button and leave the screen's item list untouched.
        return List.of();
    }

    /**
     * Any "_formula" suffix counts as a pill recipe. The pills subtab excludes these and HERBS, so
     * each item in the pill tab shows in exactly one subtab.
     */
    private static boolean isPillRecipe(String path) {
        return path.endsWith("_formula") || path.equals("jade_pill_bottle_yujian");
    }

    /**
     * Besides the two named papers, any name ending in "_talisman_paper" or "_ink" is a material,
     * for example "cinnabar_ink".
     */
    private static boolean isTalismanMaterial(String path) {
        return path.equals("ordinary_yellow_talisman_paper")
                || path.equals("red_veined_mulberry_paper")
                || path.endsWith("_talisman_paper")
                || path.endsWith("_ink");
    }

    /**
     * Talisman recipes are recognised by the "_formula" suffix. The talisman subtab shows
     * everything that is neither a material nor a recipe.
     */
    private static boolean isTalismanRecipe(String path) {
        return path.equals("talisman_formula") || path.endsWith("_formula");
    }

    /**
     * Methods are names ending in "_method", plus one named exception.
     */
    private static boolean isCultivationMethod(String path) {
        return path.endsWith("_method") || path.equals("corpse_refining_secret");
    }

    /**
     * Builds a normal subtab, whose icon is the first matching item in the tab. The supplier is
     * used only when no item matches.
     */
    private static Subtab subtab(String key, Supplier<ItemStack> fallbackIcon, Predicate<String> matcher) {
        return new Subtab(key, fallbackIcon, matcher, false);
    }

    /**
     * Recipe subtabs always show the same fixed icon supplied here, whatever items they contain.
     */
    private static Subtab recipeSubtab(String key, Predicate<String> matcher) {
        return new Subtab(key, () -> ModItems.FEIJIAN_YUJIAN.get().m_7968_(), matcher, true);
    }

    /**
     * Returns the string from the item's registry id that all subtab predicates and name sets are
     * matched against.
     */
    private static String itemPath(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
    }

    /**
     * Describes one subtab. key forms the translation key, matcher filters on itemPath, and
     * fixedIcon forces fallbackIcon as the displayed icon.
     */
    private record Subtab(String key, Supplier<ItemStack> fallbackIcon, Predicate<String> matcher, boolean fixedIcon) {
        private Component label() {
            return Component.m_237115_("creative_subtab.immortal_cultivation_mod." + key);
        }

        private boolean accepts(ItemStack stack) {
            return matcher.test(itemPath(stack));
        }
    }

    /**
     * Per-screen model for the strip. It owns the seven buttons, tracks which tab's subtabs are
     * loaded, and keeps the selected index and scroll offset that sync turns into button contents
     * and screen items.
     */
    private static final class State {
        private final CreativeModeInventoryScreen screen;
        private final ArrowButton up;
        private final ArrowButton down;
        private final List<SubtabButton> buttons = new ArrayList<>(VISIBLE_SUBTABS);
        /**
         * Tab whose subtabs are currently loaded. It starts as null, so the first sync always
         * counts as a tab change.
         */
        private CreativeModeTab currentTab;
        private List<Subtab> subtabs = List.of();
        /**
         * Index into subtabs, not into the visible slots. It stays within the list when subtabs is
         * non-empty.
         */
        private int selected;
        /**
         * Index of the subtab shown in slot 0. It ranges from 0 to maxOffset.
         */
        private int offset;

        /**
         * Places the strip just left of the inventory. The up arrow sits at y, slot n at y + 14 +
         * 20n, and the down arrow at y + 114, for a total height of 128 pixels.
         */
        private State(CreativeModeInventoryScreen screen) {
            this.screen = screen;
            int x = screen.getGuiLeft() - BUTTON_SIZE - PANEL_GAP;
            int y = screen.getGuiTop() + PANEL_GAP;
            this.up = new ArrowButton(x, y, true, this);
            for (int slot = 0; slot < VISIBLE_SUBTABS; slot++) {
                buttons.add(new SubtabButton(x, y + ARROW_HEIGHT + slot * BUTTON_SIZE, slot, this));
            }
            this.down = new ArrowButton(x, y + ARROW_HEIGHT + VISIBLE_SUBTABS * BUTTON_SIZE, false, this);
        }

        /**
         * Called from the render hook and after every click. It reloads subtabs only when the
         * selected tab changed, then refreshes every button and repairs the item list if needed.
         * definitionsFor is evaluated on every call, but its result is adopted only on a tab
         * change.
         */
        private void sync(boolean force) {
            CreativeModeTab selectedTab = CreativeModeInventoryScreenAccessor.immortalCultivation$getSelectedTab();
            List<Subtab> definitions = CreativeSubtabs.definitionsFor(selectedTab);
            // On a tab switch, the stored selection and offset for the new tab are restored, then
            // the offset is adjusted so the selection is visible. force makes the new tab's filter
            // apply at once.
            if (selectedTab != currentTab) {
                currentTab = selectedTab;
                subtabs = definitions;
                ResourceLocation tabId = tabId(selectedTab);
                selected = Mth.m_14045_(SELECTED_BY_TAB.getOrDefault(tabId, 0), 0, Math.max(0, subtabs.size() - 1));
                offset = Mth.m_14045_(OFFSET_BY_TAB.getOrDefault(tabId, 0), 0, maxOffset());
                keepSelectionVisible();
                force = true;
            }

            // Arrows appear whenever the tab has subtabs, but each is active only when it can
            // move. With 12 subtabs and offset 7, up is active and down is not.
            boolean shown = !subtabs.isEmpty();
            up.f_93624_ = shown;
            down.f_93624_ = shown;
            up.f_93623_ = shown && offset > 0;
            down.f_93623_ = shown && offset < maxOffset();
            // Each slot shows subtab offset + slot if that index exists. For example, 3 subtabs
            // leave slots 3 and 4 hidden, and with offset 5 slot 0 shows subtab 5.
            for (int slot = 0; slot < buttons.size(); slot++) {
                SubtabButton button = buttons.get(slot);
                int index = offset + slot;
                button.f_93624_ = shown && index < subtabs.size();
                button.f_93623_ = button.f_93624_;
                if (button.f_93624_) button.setSubtab(index, subtabs.get(index), iconFor(index));
            }
            // Checking the contents every frame means that if anything else refills the screen's
            // list, the filtered list is put back on the next frame. Tabs without subtabs are
            // never touched.
            if (shown && (force || !contentsMatch())) applySelected();
        }

        private ResourceLocation tabId(CreativeModeTab tab) {
            return BuiltInRegistries.f_279662_.m_7981_(tab);
        }

        /**
         * Largest offset that still fills all five slots. It is 0 when there are five or fewer
         * subtabs.
         */
        private int maxOffset() {
            return Math.max(0, subtabs.size() - VISIBLE_SUBTABS);
        }

        /**
         * Moves the window just enough to include selected. For example, with selected 9 and
         * offset 0, 9 >= 0 + 5, so offset becomes 9 - 5 + 1 = 5 and slots show subtabs 5 to 9.
         */
        private void keepSelectionVisible() {
            if (selected < offset) offset = selected;
            else if (selected >= offset + VISIBLE_SUBTABS) offset = selected - VISIBLE_SUBTABS + 1;
            offset = Mth.m_14045_(offset, 0, maxOffset());
        }

        /**
         * Scrolls the window by one subtab and saves it for this tab. Scrolling does not change
         * the selection or the shown items, only which subtabs the slots display.
         */
        private void moveOffset(int direction) {
            offset = Mth.m_14045_(offset + direction, 0, maxOffset());
            OFFSET_BY_TAB.put(tabId(currentTab), offset);
            sync(false);
        }

        /**
         * Out-of-range indices are ignored. Items are applied before sync, so the following sync
         * finds the contents matching and does not apply them a second time.
         */
        private void select(int index) {
            if (index < 0 || index >= subtabs.size()) return;
            selected = index;
            SELECTED_BY_TAB.put(tabId(currentTab), selected);
            applySelected();
            sync(false);
        }

        private boolean isSelected(int index) {
            return selected == index;
        }

        /**
         * Items of the current tab that the selected subtab accepts, in the tab's own order. The
         * result is empty when no subtabs are loaded.
         */
        private List<ItemStack> selectedItems() {
            if (subtabs.isEmpty()) return List.of();
            Subtab subtab = subtabs.get(selected);
            return currentTab.m_260957_().stream().filter(subtab::accepts).toList();
        }

        /**
         * Chooses a slot icon. Fixed-icon subtabs always use their supplier, other subtabs use a
         * copy of their first matching tab item, and a subtab with no matches, such as the neck
         * subtab, falls back to its supplier.
         */
        private ItemStack iconFor(int index) {
            Subtab subtab = subtabs.get(index);
            if (subtab.fixedIcon()) return subtab.fallbackIcon().get().m_41777_();
            return currentTab.m_260957_().stream()
                    .filter(subtab::accepts)
                    .findFirst()
                    .map(ItemStack::m_41777_)
                    .orElseGet(() -> subtab.fallbackIcon().get());
        }

        /**
         * Compares the screen's item list with selectedItems by size, then pairwise in order using
         * ItemStack.m_41728_. Any difference causes sync to reapply the filter.
         */
        private boolean contentsMatch() {
            List<ItemStack> desired = selectedItems();
            List<ItemStack> actual = this.screen.m_6262_().f_98639_;
            if (desired.size() != actual.size()) return false;
            for (int i = 0; i < desired.size(); i++) {
                if (!ItemStack.m_41728_(desired.get(i), actual.get(i))) return false;
            }
            return true;
        }

        /**
         * Replaces the screen's whole item list with the selected subtab's items, then resets both
         * the stored scroll value and the list position to 0, so a new selection always starts at
         * the top.
         */
        private void applySelected() {
            this.screen.m_6262_().f_98639_.clear();
            this.screen.m_6262_().f_98639_.addAll(selectedItems());
            ((CreativeModeInventoryScreenAccessor) this.screen).immortalCultivation$setScrollOffset(0.0F);
            this.screen.m_6262_().m_98642_(0.0F);
        }
    }

    /**
     * One of the five fixed slots. Its position never changes, while sync rebinds the subtab,
     * label and icon it displays.
     */
    private static final class SubtabButton extends AbstractButton {
        private final int visibleSlot;
        private final State state;
        /**
         * Index of the bound subtab, always offset + visibleSlot after a sync. It is read when
         * drawing the selection highlight.
         */
        private int subtabIndex;
        private ItemStack icon = ItemStack.f_41583_;

        private SubtabButton(int x, int y, int visibleSlot, State state) {
            super(x, y, BUTTON_SIZE, BUTTON_SIZE, Component.m_237119_());
            this.visibleSlot = visibleSlot;
            this.state = state;
        }

        private void setSubtab(int subtabIndex, Subtab subtab, ItemStack icon) {
            this.subtabIndex = subtabIndex;
            this.icon = icon;
            m_93666_(subtab.label());
            m_257544_(Tooltip.m_257550_(subtab.label()));
        }

        /**
         * A press selects the subtab from the current offset rather than the stored index, which
         * gives the same value because sync refreshes both before each frame.
         */
        @Override
        public void m_5691_() {
            state.select(state.offset + visibleSlot);
        }

        /**
         * Draws a border-coloured rectangle, then a fill inset by 1 pixel to leave a 1-pixel
         * frame, with the icon 2 pixels in from the corner.
         */
        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean selected = state.isSelected(subtabIndex);
            // A selected slot gets the gold border and brown fill. Otherwise the border depends on
            // m_198029_, and the fill is dark grey.
            int border = selected ? 0xFFF1C76B : (this.m_198029_() ? 0xFFF4F4F4 : 0xFF777777);
            int fill = selected ? 0xE0413520 : 0xE0202020;
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, fill);
            graphics.m_280480_(icon, m_252754_() + 2, m_252907_() + 2);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    /**
     * Scroll button above or below the slots. Pressing it shifts the window by one subtab in its
     * direction.
     */
    private static final class ArrowButton extends AbstractButton {
        private final boolean up;
        private final State state;

        /**
         * The tooltip reuses the button's own translated label, so both come from the same
         * ".scroll_up" or ".scroll_down" key.
         */
        private ArrowButton(int x, int y, boolean up, State state) {
            super(x, y, BUTTON_SIZE, ARROW_HEIGHT, Component.m_237115_(
                    "creative_subtab.immortal_cultivation_mod" + (up ? ".scroll_up" : ".scroll_down")));
            this.up = up;
            this.state = state;
            m_257544_(Tooltip.m_257550_(m_6035_()));
        }

        /**
         * Up moves the offset by -1 and down by +1. moveOffset keeps the result within 0 to
         * maxOffset.
         */
        @Override
        public void m_5691_() {
            state.moveOffset(up ? -1 : 1);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The border lightens only when the button is both active and reports m_198029_. An
            // arrow sync has disabled keeps the dim border and darker fill.
            int border = this.m_198029_() && this.f_93623_ ? 0xFFF4F4F4 : 0xFF686868;
            int fill = this.f_93623_ ? 0xE0282828 : 0xD0161616;
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1, m_252907_() + f_93619_ - 1, fill);
            int color = this.f_93623_ ? 0xFFFFFFFF : 0xFF777777;
            // Draws a triangle glyph at the button's horizontal middle, 3 pixels below its top, in
            // white when active and grey otherwise.
            graphics.m_280137_(Minecraft.m_91087_().f_91062_, up ? "\u25B2" : "\u25BC",
                    m_252754_() + f_93618_ / 2, m_252907_() + 3, color);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
