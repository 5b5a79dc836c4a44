/*
 * Registers the mod's block entity types into one deferred register under the mod's namespace.
 * Each type pairs a constructor with the ModBlocks blocks that may hold it. Block lists are
 * resolved inside the registration suppliers, through blocks() or a direct get(), so the
 * RegistryObject lookups run when the registry fires and not at class load, before the blocks
 * exist. A block left out of a list is not a valid holder of that type. New rock, ding, flame or
 * cabinet blocks therefore have to be added here as well as in ModBlocks.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBlockEntity;

import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(
            ForgeRegistries.BLOCK_ENTITY_TYPES, "immortal_cultivation_mod");

    private ModBlockEntities() {
    }

    /**
     * Calls get() on every entry, so it may only run inside a registration supplier, after the
     * listed blocks have been registered.
     */
    private static Block[] blocks(List<RegistryObject<Block>> entries) {
        return entries.stream().map(RegistryObject::get).toArray(Block[]::new);
    }

    /**
     * Eighteen blocks share this type: the eight GeckoLib rocks, the Dunwu stele and the nine
     * realm scroll blocks. The stele relies on it to keep its spell id.
     */
    public static final RegistryObject<BlockEntityType<GeoRockBlockEntity>> GEO_ROCK = BLOCK_ENTITY_TYPES.register(
            "geo_rock", () -> BlockEntityType.Builder.m_155273_(GeoRockBlockEntity::new, blocks(List.of(
                    ModBlocks.QIANNIAN_LINGMU_HEART, ModBlocks.JINGTIE_MOTHERSTONE, ModBlocks.YUNWEN_SILVER_CRYSTAL,
                    ModBlocks.CHITONG_SUI, ModBlocks.HANPO_JADE, ModBlocks.MOXUAN_IRON, ModBlocks.BISUI_STONE,
                    ModBlocks.STAR_DUST_STONE, ModBlocks.DUNWU_STELE,
                    ModBlocks.LIANQI_SPELL_SCROLL_BLOCK, ModBlocks.ZHUJI_SPELL_SCROLL_BLOCK,
                    ModBlocks.JINDAN_SPELL_SCROLL_BLOCK, ModBlocks.YUANYING_SPELL_SCROLL_BLOCK,
                    ModBlocks.HUASHEN_SPELL_SCROLL_BLOCK, ModBlocks.LIANXU_SPELL_SCROLL_BLOCK,
                    ModBlocks.HETI_SPELL_SCROLL_BLOCK, ModBlocks.DACHENG_SPELL_SCROLL_BLOCK,
                    ModBlocks.DUJIE_SPELL_SCROLL_BLOCK))).m_58966_(null));
    /**
     * The three dings get their own type and DingBlockEntity instead of GEO_ROCK.
     */
    public static final RegistryObject<BlockEntityType<DingBlockEntity>> DING = BLOCK_ENTITY_TYPES.register(
            "ding", () -> BlockEntityType.Builder.m_155273_(DingBlockEntity::new, blocks(List.of(
                    ModBlocks.CU_TIE_XIAODING, ModBlocks.QINGTONG_YINHUO_DING,
                    ModBlocks.CHI_JIN_SANYANG_DING))).m_58966_(null));
    /**
     * QI_FIRE is listed here although ModBlocks builds it as a QiFireBlock and not through
     * spiritFire. LING_FIRE and ZHEN_FIRE are not listed.
     */
    public static final RegistryObject<BlockEntityType<SpiritFlameBlockEntity>> SPIRIT_FLAME = BLOCK_ENTITY_TYPES.register(
            "spirit_flame", () -> BlockEntityType.Builder.m_155273_(SpiritFlameBlockEntity::new, blocks(List.of(
                    ModBlocks.QI_FIRE, ModBlocks.CRIMSON_FIRE, ModBlocks.EARTH_FIRE, ModBlocks.WOOD_FIRE,
                    ModBlocks.SOLAR_FIRE, ModBlocks.NETHER_FIRE, ModBlocks.THUNDER_FIRE, ModBlocks.DRAGON_FIRE,
                    ModBlocks.HEAVENLY_FIRE))).m_58966_(null));
    /**
     * Covers the small and large cabinets only. MEDICINE_CABINET_PART gets no block entity.
     */
    public static final RegistryObject<BlockEntityType<MedicineCabinetBlockEntity>> MEDICINE_CABINET = BLOCK_ENTITY_TYPES.register(
            "medicine_cabinet", () -> BlockEntityType.Builder.m_155273_(MedicineCabinetBlockEntity::new, blocks(List.of(
                    ModBlocks.MEDICINE_CABINET_SMALL, ModBlocks.MEDICINE_CABINET_LARGE))).m_58966_(null));
    /**
     * Single-block types pass the block directly, and its get() is still deferred inside the
     * supplier.
     */
    public static final RegistryObject<BlockEntityType<RestrictionTableBlockEntity>> RESTRICTION_TABLE = BLOCK_ENTITY_TYPES.register(
            "restriction_table", () -> BlockEntityType.Builder.m_155273_(RestrictionTableBlockEntity::new,
                    ModBlocks.RESTRICTION_TABLE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<TalismanDrawingTableBlockEntity>> TALISMAN_DRAWING_TABLE = BLOCK_ENTITY_TYPES.register(
            "talisman_drawing_table", () -> BlockEntityType.Builder.m_155273_(TalismanDrawingTableBlockEntity::new,
                    ModBlocks.TALISMAN_DRAWING_TABLE.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<DeadSkeletonBlockEntity>> DEAD_SKELETON = BLOCK_ENTITY_TYPES.register(
            "dead_skeleton", () -> BlockEntityType.Builder.m_155273_(DeadSkeletonBlockEntity::new,
                    ModBlocks.DEAD_SKELETON.get()).m_58966_(null));
}
