/*
 * Registers one hair item per HairStyle value, five accessory items, the styling table block with
 * its block item, and the hair styling menu type, all through the mod's shared registers. Each
 * hair item carries its style ordinal and each accessory its list index, and HairData later reads
 * that number back. The creative-tab handler puts hair and accessories in the accessories tab and
 * the table item in the blocks tab.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ModTabs;
import com.example.immortal_cultivation_mod.screen.ModScreens;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/** Registers hair items, curio accessory items, the table, menu, and creative tab entries. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HairContent {
    /**
     * Each item id comes from the style's id(), and its ordinal is what HairData.create uses to
     * index this list, so list order must follow HairStyle order.
     */
    public static final List<RegistryObject<HairItem>> HAIR = Arrays.stream(HairStyle.values()).map(s->ModItems.ITEMS.register(s.id(),()->new HairItem(s.ordinal(),false))).toList();
    public static final List<String> ACCESSORY_IDS = List.of("cultivation_hairpin","hair_ribbon","hair_crown","jade_hair_ornament","decorative_hair_beads");
    /**
     * The range bound of 5 must match the length of ACCESSORY_IDS, because an id beyond the range
     * is never registered.
     */
    public static final List<RegistryObject<HairItem>> ACCESSORIES = IntStream.range(0,5).mapToObj(i->ModItems.ITEMS.register(ACCESSORY_IDS.get(i),()->new HairItem(i,true))).toList();
    public static final RegistryObject<HairStylingTableBlock> TABLE = ModBlocks.BLOCKS.register("hair_styling_table",()->new HairStylingTableBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F).m_60918_(SoundType.f_56736_).m_60955_()));
    /**
     * TABLE.get() is called inside the supplier, so it resolves when the item is built rather than
     * when this class loads.
     */
    public static final RegistryObject<BlockItem> TABLE_ITEM = ModItems.ITEMS.register("hair_styling_table",()->new BlockItem(TABLE.get(),new Item.Properties()));
    public static final RegistryObject<MenuType<HairMenu>> MENU = ModScreens.MENUS.register("hair_styling",()->new MenuType<>(HairMenu::new,FeatureFlags.f_244332_));
    /**
     * The body is empty; calling it loads the class, which runs the static registrations above.
     */
    public static void init(){}
    /**
     * The two tab checks are independent, so each tab gets only its own entries.
     */
    @SubscribeEvent public static void creative(BuildCreativeModeTabContentsEvent event){if(event.getTab()==ModTabs.IMMORTAL_ACCESSORIES_TAB.get()){HAIR.forEach(event::accept); ACCESSORIES.forEach(event::accept);} if(event.getTab()==ModTabs.IMMORTAL_BLOCKS_TAB.get())event.accept(TABLE_ITEM);}
}
