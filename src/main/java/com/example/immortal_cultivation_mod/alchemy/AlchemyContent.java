/*
 * Registers the alchemy items, herb blocks and the two menu types, and keeps the registry handles
 * in maps keyed by recipe or plant id. The field initializers and the static block run when the
 * class is first loaded, which calling init() triggers, and every registration goes through the
 * mod's shared deferred registers. Formula slips are made for each legacy recipe and each
 * AlchemyChemistry formula, and pills for each formula except huiling. The four herb plants each
 * get a block and a block item. A registry event handler adds aliases so that old item ids resolve
 * to current items, and pill() returns the pill item for a formula id.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ForgingYujianItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.ModScreens;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AlchemyContent {
    /**
     * Insertion-ordered maps keep entries in registration order, which follows the order of the
     * source lists the static block walks.
     */
    public static final Map<String, RegistryObject<Item>> PILLS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Item>> LEGACY_FORMULAS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Item>> FORMULAS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<AlchemyHerbBlock>> PLANT_BLOCKS = new LinkedHashMap<>();
    public static final Map<String, RegistryObject<Item>> EXTRA_PLANTS = new LinkedHashMap<>();

    public static final RegistryObject<Item> BOTTLE_SLIP = ModItems.ITEMS.register(
            "jade_pill_bottle_yujian",
            () -> new ForgingYujianItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BOTTLE = ModItems.ITEMS.register(
            "jade_pill_bottle", JadeBottleItem::new);
    /**
     * The client-side menu factory reads two values from the opening buffer in a fixed order, so
     * whatever opens this menu must write them in that same order.
     */
    public static final RegistryObject<MenuType<AlchemyMenu>> MENU = ModScreens.MENUS.register(
            "alchemy", () -> IForgeMenuType.create((id, inventory, buffer) -> new AlchemyMenu(
                    id, inventory, buffer.m_130135_(), buffer.m_130277_())));
    /**
     * The bottle menu reads a single value from its opening buffer, so the opening side must write
     * exactly that one value first.
     */
    public static final RegistryObject<MenuType<JadeBottleMenu>> BOTTLE_MENU = ModScreens.MENUS.register(
            "jade_pill_bottle", () -> IForgeMenuType.create((id, inventory, buffer) ->
                    new JadeBottleMenu(id, inventory, buffer.m_130242_())));

    // Registers formula slips, pills and herb plants for every known recipe.
    static {
        // Each legacy recipe id gets only a slip item named id_formula, with no pill and no herb.
        for (String id : AlchemyForgeRecipes.LEGACY_REQUIRED.keySet()) {
            LEGACY_FORMULAS.put(id, ModItems.ITEMS.register(id + "_formula",
                    () -> new ForgingYujianItem(new Item.Properties().m_41487_(1))));
        }
        for (var formula : AlchemyChemistry.FORMULAS) {
            String id = formula.id();
            // Huiling gets a formula slip but no pill of its own, because pill() maps it to the
            // existing qi recovery pill.
            if (!id.equals("huiling")) {
                PILLS.put(id, ModItems.ITEMS.register(
                        id + "_pill", () -> new AlchemyPillItem(id)));
            }
            FORMULAS.put(id, ModItems.ITEMS.register(
                    id + "_formula", () -> new AlchemyFormulaItem(id)));
        }
        for (String id : List.of("lingquan_leaf", "ningling_flower",
                "harmonizing_herb", "catalyst_blossom")) {
            // The block item's supplier calls block.get() only when the item is built, so it can
            // name a block that is not yet constructed when this loop runs.
            var block = ModBlocks.BLOCKS.register(id, () -> new AlchemyHerbBlock(
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283915_).m_60910_().m_60955_()
                            .m_60966_().m_60918_(SoundType.f_56740_)
                            .m_278166_(PushReaction.DESTROY)));
            PLANT_BLOCKS.put(id, block);
            EXTRA_PLANTS.put(id, ModItems.ITEMS.register(id,
                    () -> new BlockItem(block.get(), new Item.Properties())));
        }
    }

    /**
     * The empty body is enough, because calling it loads the class and so runs every registration
     * above it.
     */
    public static void init() {}

    // Maps removed item ids onto their current replacements.
    @SubscribeEvent
    public static void aliases(RegisterEvent event) {
        // The handler is called for each registry, so it returns early unless the event is for the
        // item registry that it casts ForgeRegistries.ITEMS to.
        if (!event.getRegistryKey().equals(Registries.f_256913_)) return;
        @SuppressWarnings("unchecked")
        ForgeRegistry<Item> registry =
                (ForgeRegistry<Item>)
                        ForgeRegistries.ITEMS;
        registry.addAlias(new ResourceLocation(
                "immortal_cultivation_mod", "medicinal_ash"),
                new ResourceLocation("immortal_cultivation_mod", "ashes"));
        // The three old alchemy formula ids all collapse onto the single huiling formula slip.
        for (String old : List.of("low_qi_alchemy_formula",
                "middle_qi_alchemy_formula", "high_qi_alchemy_formula")) {
            registry.addAlias(new ResourceLocation("immortal_cultivation_mod", old),
                    new ResourceLocation("immortal_cultivation_mod", "huiling_formula"));
        }
        // The two old level-up items resolve to the same ashes item as medicinal_ash.
        for (String old : List.of("small_level_up", "big_level_up")) {
            registry.addAlias(new ResourceLocation("immortal_cultivation_mod", old),
                    new ResourceLocation("immortal_cultivation_mod", "ashes"));
        }
        ResourceLocation target = new ResourceLocation(
                "immortal_cultivation_mod", "qi_recovery_pill");
        // The three tiered recovery pills become the one qi recovery pill.
        for (String old : List.of("low_qi_recovery_pill", "middle_qi_recovery_pill",
                "high_qi_recovery_pill")) {
            registry.addAlias(new ResourceLocation("immortal_cultivation_mod", old), target);
        }
    }

    /**
     * Any id other than huiling must be a key of PILLS. Otherwise PILLS.get returns null and the
     * call throws a NullPointerException.
     */
    public static Item pill(String id) {
        return id.equals("huiling") ? ModItems.QI_RECOVERY_PILL.get()
                : PILLS.get(id).get();
    }
}
