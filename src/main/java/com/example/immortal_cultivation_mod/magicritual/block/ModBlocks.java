/*
 * Registers the ritual blocks on a deferred block register. The register helpers pair each block
 * with an item of the same name on the magicritual ModItems.ITEMS register. That item is a plain
 * BlockItem unless a factory is passed, as for the center block. Each item supplier resolves its
 * block only when items are created, which relies on Forge registering blocks before items.
 */
package com.example.immortal_cultivation_mod.magicritual.block;

import com.example.immortal_cultivation_mod.magicritual.block.custom.ComboBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.FogEscapeBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.block.custom.SpiritVeinCenterBlock;
import com.example.immortal_cultivation_mod.magicritual.item.MagicCenterBlockItem;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Blocks of the magic ritual part; each one but the fog escape gets its item in magicritual ModItems. */
public final class ModBlocks {
    /**
     * The namespace matches the one used by the item, block entity and effect registers, so ids
     * line up across them.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "immortal_cultivation_mod");

    /**
     * Uses the three-argument overload so the center gets MagicCenterBlockItem instead of a plain
     * BlockItem.
     */
    public static final RegistryObject<Block> MAGIC_CENTER_BLOCK = register("magic_center_block",
            () -> new MagicCenterBlock(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 1200.0F).m_60955_()),
            block -> new MagicCenterBlockItem(block, new Item.Properties()));
    public static final RegistryObject<Block> MAGIC_CIRCLE_BLOCK = register("magic_circle_block",
            () -> new MagicCircleBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F).m_60910_().m_60955_()));
    public static final RegistryObject<Block> COMBO_BLOCK = register("combo_block",
            () -> new ComboBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F).m_60910_().m_60955_()));
    /**
     * Each of the ore and vein center lambdas (state -> 5, state -> 10) gives the same value for
     * every state of its block.
     */
    public static final RegistryObject<Block> SPIRIT_ORE = register("spirit_ore",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(3.0F, 3.0F).m_60999_()
                    .m_60918_(SoundType.f_56742_).m_60953_(state -> 5)));
    public static final RegistryObject<Block> SPIRIT_VEIN_CENTER = register("spirit_vein_center",
            () -> new SpiritVeinCenterBlock(BlockBehaviour.Properties.m_284310_().m_60913_(4.0F, 6.0F).m_60999_()
                    .m_60918_(SoundType.f_56742_).m_60953_(state -> 10)));
    /**
     * Registered directly on BLOCKS, skipping the helpers, so no item exists for it. FogEffect
     * places it in the world.
     */
    public static final RegistryObject<Block> FOG_ESCAPE_BLOCK = BLOCKS.register("fog_escape_block",
            () -> new FogEscapeBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.3F).m_60910_().m_60955_()));

    private ModBlocks() {
    }

    /**
     * Default factory: a plain BlockItem with empty properties.
     */
    private static RegistryObject<Block> register(String name, Supplier<Block> block) {
        return register(name, block, registered -> new BlockItem(registered, new Item.Properties()));
    }

    private static RegistryObject<Block> register(String name, Supplier<Block> block, Function<Block, Item> item) {
        RegistryObject<Block> registered = BLOCKS.register(name, block);
        // registered.get() runs inside the item supplier, not here, because the block does not
        // exist yet when this line executes.
        ModItems.ITEMS.register(name, () -> item.apply(registered.get()));
        // Only the block handle is returned; the item can be reached through the item registry
        // under the same name.
        return registered;
    }
}
