/*
 * Declares one creative tab through a Forge DeferredRegister under the immortal_cultivation_mod
 * namespace. As with any DeferredRegister, the tab is built only after CREATIVE_TABS has been
 * registered, and MAGIC_RITUAL_TAB resolves only after that. The builder gives the tab a
 * translated title and places it after CreativeModeTabs.f_256797_. It also lazily builds its icon
 * stack from RITUAL_DAGGER and fills the tab through a callback that adds a generated guide stack
 * followed by a fixed list of items and blocks.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * 魔法仪式创造物品栏
 */
public class ModTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.f_279569_, "immortal_cultivation_mod");

    /**
     * The lambdas in the builder look up RegistryObjects with get() only when they run, so the
     * items and blocks do not need to exist when this field is initialised.
     */
    public static final RegistryObject<CreativeModeTab> MAGIC_RITUAL_TAB =
            CREATIVE_TABS.register("magic_ritual_tab", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.immortal_cultivation_mod.rituals"))
                    .withTabsBefore(CreativeModeTabs.f_256797_)
                    .m_257737_(() -> ModItems.RITUAL_DAGGER.get().m_7968_())
                    .m_257501_((parameters, output) -> {
                        // The guide is a ready-made ItemStack from ServerEvents, so it is added
                        // through m_246342_, while everything else goes through m_246326_ as an
                        // item or block.
                        ItemStack guide = ServerEvents.createMagicRitualGuide();
                        // The guide is added only when m_41619_ returns false for the returned
                        // stack; otherwise the tab starts at the dagger.
                        if (!guide.m_41619_()) {
                            output.m_246342_(guide);
                        }
                        // The remaining entries are added unconditionally and appear in the tab in
                        // exactly this order.
                        output.m_246326_(ModItems.RITUAL_DAGGER.get());
                        output.m_246326_(ModItems.SPIRIT_STONE.get());
                        output.m_246326_(ModItems.MEDIUM_SPIRIT_STONE.get());
                        output.m_246326_(ModItems.HIGH_SPIRIT_STONE.get());
                        output.m_246326_(ModItems.INFINITE_SPIRIT_STONE.get());
                        // Three block entries from ModBlocks are placed among the ModItems
                        // entries, so block and item order can be mixed freely here.
                        output.m_246326_(ModBlocks.MAGIC_CENTER_BLOCK.get());
                        output.m_246326_(ModBlocks.MAGIC_CIRCLE_BLOCK.get());
                        output.m_246326_(ModBlocks.SPIRIT_ORE.get());
                        output.m_246326_(ModItems.SPIRIT_MAP.get());
                        output.m_246326_(ModItems.ZHENPAN.get());
                        // A second ModItems class exists in the item package, and its simple name
                        // clashes with the imported magicritual.item.ModItems, so it is written
                        // fully qualified.
                        output.m_246326_(com.example.immortal_cultivation_mod.item.ModItems.ZHENPAN_YUJIAN.get());
                        output.m_246326_(ModItems.ZHENWEN_JADE.get());
                        output.m_246326_(ModItems.PATTERNED_CLOTH.get());
                        output.m_246326_(ModItems.SPIRIT_SILKWORM_SILK.get());
                        output.m_246326_(ModItems.SPIRIT_GUIDING_THREAD.get());
                        output.m_246326_(ModItems.SPIRIT_STORAGE_CRYSTAL.get());
                        output.m_246326_(ModItems.FLOWING_SPIRIT_CRYSTAL.get());
                        output.m_246326_(ModItems.LINGMU_FLAGPOLE.get());
                        output.m_246326_(ModItems.BLANK_FORMATION_FLAG.get());
                        output.m_246326_(ModItems.DURATION_FLAG.get());
                        output.m_246326_(ModItems.AMPLIFIER_FLAG.get());
                        output.m_246326_(ModItems.SPIRIT_GATHERING_FLAG.get());
                        output.m_246326_(ModItems.HASTE_FLAG.get());
                        output.m_246326_(ModItems.QI_RETURN_FLAG.get());
                        // The _YUJIAN variants from the other ModItems follow the six flags above
                        // in the same order: blank, duration, amplifier, spirit gathering, haste
                        // and qi return.
                        output.m_246326_(com.example.immortal_cultivation_mod.item.ModItems.BLANK_FORMATION_FLAG_YUJIAN.get());
                        output.m_246326_(com.example.immortal_cultivation_mod.item.ModItems.DURATION_FLAG_YUJIAN.get());
                        output.m_246326_(com.example.immortal_cultivation_mod.item.ModItems.AMPLIFIER_FLAG_YUJIAN.get());
                        output.m_246326_(com.example.immortal_cultivation_mod.item.ModItems.SPIRIT_GATHERING_FLAG_YUJIAN.get());
                        output.m_246326_(com.example.immortal_cultivation_mod.item.ModItems.HASTE_FLAG_YUJIAN.get());
                        output.m_246326_(com.example.immortal_cultivation_mod.item.ModItems.QI_RETURN_FLAG_YUJIAN.get());
                    })
                    .m_257652_());
}
