/*
 * Declares every block of the mod in one deferred register. Each block is a RegistryObject whose
 * supplier builds it only when the registry fires. Private property factories (fire, plant, rock,
 * table) and registration helpers give whole families of blocks the same settings, so changing a
 * factory changes every block built from it. The registry ids chosen here also serve as keys
 * elsewhere. The rock ids key the collision shapes in GeneratedGeoRockShapes and name the GeckoLib
 * models through GeoRockBlockEntity. ModBlockEntities refers to these fields when it builds its
 * block entity types.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.forgecompat.TreeGrower;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(
            ForgeRegistries.BLOCKS, "immortal_cultivation_mod");

    private ModBlocks() {
    }

    /**
     * Every state of a fire block reports the same light level, captured from the argument.
     * Pistons destroy the block instead of pushing it.
     */
    private static BlockBehaviour.Properties fire(int light) {
        return BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60955_()
                .m_60953_(state -> light).m_278166_(PushReaction.DESTROY);
    }

    /**
     * Shared by the herbs, the vine, both rice plants and, with one extra call, the lingmu
     * sapling.
     */
    private static BlockBehaviour.Properties plant() {
        return BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60955_()
                .m_60918_(SoundType.f_56740_).m_278166_(PushReaction.DESTROY);
    }

    /**
     * The second value is always twice the strength. rock(4.0F) sets 4.0 and 8.0, and the stele's
     * rock(50.0F) sets 50.0 and 100.0. Rocks, dings, the void stone and the stele all use it.
     */
    private static BlockBehaviour.Properties rock(float strength) {
        return BlockBehaviour.Properties.m_284310_().m_60913_(strength, strength * 2.0F)
                .m_60918_(SoundType.f_56742_).m_60955_().m_60999_();
    }

    /**
     * Shared by both medicine cabinets, the cabinet part and the talisman and restriction tables.
     * The part adds one more call on top.
     */
    private static BlockBehaviour.Properties table() {
        return BlockBehaviour.Properties.m_284310_().m_60978_(2.5F).m_60918_(SoundType.f_56736_).m_60955_();
    }

    private static RegistryObject<Block> spiritFire(String id, FlameKind kind) {
        // Every spirit flame made here gets light level 15.
        return BLOCKS.register(id, () -> new SpiritFlameBlock(kind, fire(15)));
    }

    /**
     * The id given here must match a key in GeneratedGeoRockShapes, otherwise the block falls back
     * to the plain lump shape.
     */
    private static RegistryObject<Block> geoRock(String id, float strength) {
        return BLOCKS.register(id, () -> new GeoRockBlock(rock(strength)));
    }

    private static RegistryObject<Block> herb(String id) {
        return BLOCKS.register(id, () -> new CultivationPlantBlock(plant()));
    }

    private static RegistryObject<Block> ding(String id, float strength) {
        return BLOCKS.register(id, () -> new DingBlock(rock(strength)));
    }

    /**
     * The id is built from the enum constant: Realm.LIANQI becomes lianqi_spell_scroll_block.
     * Locale.ROOT keeps the lowercasing the same under every system locale.
     */
    private static RegistryObject<Block> scroll(RealmSpellScrollBlock.Realm realm) {
        return BLOCKS.register(realm.name().toLowerCase(java.util.Locale.ROOT) + "_spell_scroll_block",
                () -> new RealmSpellScrollBlock(realm, BlockBehaviour.Properties.m_284310_().m_60978_(0.5F)
                        .m_60918_(SoundType.f_56736_).m_60955_()));
    }

    /**
     * Keeps the concrete block type in the returned RegistryObject, unlike the family helpers
     * above, which all return RegistryObject<Block>.
     */
    private static <T extends Block> RegistryObject<T> register(String id, Supplier<T> block) {
        return BLOCKS.register(id, block);
    }

    /**
     * Ling, zhen and qi fire are built from their own classes and not through spiritFire. Ling and
     * zhen use light 13, while qi fire uses 15 like the spirit flames.
     */
    public static final RegistryObject<Block> LING_FIRE = register("ling_fire", () -> new LingFireBlock(fire(13)));
    public static final RegistryObject<Block> ZHEN_FIRE = register("zhen_fire", () -> new ZhenFireBlock(fire(13)));
    public static final RegistryObject<Block> QI_FIRE = register("qi_fire", () -> new QiFireBlock(fire(15)));
    public static final RegistryObject<Block> CRIMSON_FIRE = spiritFire("crimson_fire", FlameKind.CRIMSON);
    public static final RegistryObject<Block> EARTH_FIRE = spiritFire("earth_fire", FlameKind.EARTH);
    public static final RegistryObject<Block> WOOD_FIRE = spiritFire("wood_fire", FlameKind.WOOD);
    public static final RegistryObject<Block> SOLAR_FIRE = spiritFire("solar_fire", FlameKind.SOLAR);
    public static final RegistryObject<Block> NETHER_FIRE = spiritFire("nether_fire", FlameKind.NETHER);
    public static final RegistryObject<Block> THUNDER_FIRE = spiritFire("thunder_fire", FlameKind.THUNDER);
    public static final RegistryObject<Block> DRAGON_FIRE = spiritFire("dragon_fire", FlameKind.DRAGON);
    public static final RegistryObject<Block> HEAVENLY_FIRE = spiritFire("heavenly_fire", FlameKind.HEAVENLY);

    /**
     * The three dings differ only in strength, from 3.0 to 5.0, and rock() doubles each for the
     * second value.
     */
    public static final RegistryObject<Block> CU_TIE_XIAODING = ding("cu_tie_xiaoding", 3.0F);
    public static final RegistryObject<Block> QINGTONG_YINHUO_DING = ding("qingtong_yinhuo_ding", 4.0F);
    public static final RegistryObject<Block> CHI_JIN_SANYANG_DING = ding("chi_jin_sanyang_ding", 5.0F);

    public static final RegistryObject<Block> QINGLING_GRASS = herb("qingling_grass");
    public static final RegistryObject<Block> CHIYAN_FLOWER = herb("chiyan_flower");
    public static final RegistryObject<Block> NINGLU_ZHI = herb("ninglu_zhi");
    public static final RegistryObject<Block> XUANBING_LOTUS = herb("xuanbing_lotus");
    public static final RegistryObject<Block> SHIHUN_GRASS = herb("shihun_grass");
    public static final RegistryObject<Block> JIUYE_XIANLAN = herb("jiuye_xianlan");
    public static final RegistryObject<Block> ZIYUN_VINE = register("ziyun_vine",
            () -> new CultivationVineBlock(plant()));
    public static final RegistryObject<Block> NUOMI_PLANT = register("nuomi_plant",
            () -> new GlutinousRiceCropBlock(plant()));
    public static final RegistryObject<Block> WILD_NUOMI_PLANT = register("wild_nuomi_plant",
            () -> new WildNuomiPlantBlock(plant()));

    public static final RegistryObject<Block> LINGMU_LOG = register("lingmu_log",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F).m_60918_(SoundType.f_56736_)));
    public static final RegistryObject<Block> LINGMU_LEAVES = register("lingmu_leaves",
            () -> new LeavesBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F).m_60977_()
                    .m_60918_(SoundType.f_56740_).m_60955_()));
    /**
     * The tree grower receives suppliers, not block states, because LINGMU_LOG and LINGMU_LEAVES
     * may not be built when this field is initialised. The lambdas call get() only when the grower
     * uses them.
     */
    public static final RegistryObject<Block> LINGMU = register("lingmu", () -> new LingmuSaplingBlock(
            new TreeGrower("lingmu", () -> LINGMU_LOG.get().m_49966_(), () -> LINGMU_LEAVES.get().m_49966_(), 5, 2),
            plant().m_60977_()));

    /**
     * Each rock registered here must also appear in the GEO_ROCK list of ModBlockEntities to get
     * its block entity.
     */
    public static final RegistryObject<Block> QIANNIAN_LINGMU_HEART = geoRock("qiannian_lingmu_heart", 3.0F);
    public static final RegistryObject<Block> JINGTIE_MOTHERSTONE = geoRock("jingtie_motherstone", 4.0F);
    public static final RegistryObject<Block> YUNWEN_SILVER_CRYSTAL = geoRock("yunwen_silver_crystal", 4.0F);
    public static final RegistryObject<Block> CHITONG_SUI = geoRock("chitong_sui", 4.0F);
    public static final RegistryObject<Block> HANPO_JADE = geoRock("hanpo_jade", 4.0F);
    public static final RegistryObject<Block> MOXUAN_IRON = geoRock("moxuan_iron", 5.0F);
    public static final RegistryObject<Block> BISUI_STONE = geoRock("bisui_stone", 4.0F);
    public static final RegistryObject<Block> STAR_DUST_STONE = geoRock("star_dust_stone", 5.0F);
    public static final RegistryObject<Block> LIUJIN_SAND = register("liujin_sand",
            () -> new FlowingGoldSandBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.5F).m_60955_()));
    public static final RegistryObject<Block> VOID_STONE = register("void_stone",
            () -> new Block(rock(3.0F)));

    /**
     * rock(50.0F) makes the stele much harder to break than the rocks, which use 3.0 to 5.0. It
     * shares the GEO_ROCK block entity type, which stores its spell id.
     */
    public static final RegistryObject<Block> DUNWU_STELE = register("dunwu_stele",
            () -> new DunwuSteleBlock(rock(50.0F)));
    /**
     * Nine scroll blocks, one per realm constant used here. Each registry id comes from scroll(),
     * so renaming an enum constant renames the block id.
     */
    public static final RegistryObject<Block> LIANQI_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.LIANQI);
    public static final RegistryObject<Block> ZHUJI_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.ZHUJI);
    public static final RegistryObject<Block> JINDAN_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.JINDAN);
    public static final RegistryObject<Block> YUANYING_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.YUANYING);
    public static final RegistryObject<Block> HUASHEN_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.HUASHEN);
    public static final RegistryObject<Block> LIANXU_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.LIANXU);
    public static final RegistryObject<Block> HETI_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.HETI);
    public static final RegistryObject<Block> DACHENG_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.DACHENG);
    public static final RegistryObject<Block> DUJIE_SPELL_SCROLL_BLOCK = scroll(RealmSpellScrollBlock.Realm.DUJIE);

    /**
     * Light level 7 for every state, because the lambda ignores its argument.
     */
    public static final RegistryObject<Block> STAR_MARK = register("star_mark",
            () -> new StarMarkBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.1F).m_60910_().m_60955_()
                    .m_60953_(state -> 7)));
    /**
     * Nuomi dust and the modou line are plain carpets with identical properties. Only their ids
     * tell them apart.
     */
    public static final RegistryObject<Block> NUOMI_DUST = register("nuomi_dust",
            () -> new CarpetBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60955_()));
    public static final RegistryObject<Block> MODOU_LINE = register("modou_line",
            () -> new CarpetBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60966_().m_60955_()));
    /**
     * Uses the same two-value setter as rock(), but with -1.0 and 3600000.0 set directly instead
     * of a doubled pair.
     */
    public static final RegistryObject<Block> SUOKONG_BARRIER = register("suokong_barrier",
            () -> new SuokongBarrierBlock(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3600000.0F)
                    .m_60955_().m_222994_()));

    public static final RegistryObject<Block> MEDICINE_CABINET_SMALL = register("medicine_cabinet_small",
            () -> new MedicineCabinetBlock(MedicineCabinetBlock.Variant.SMALL, table()));
    public static final RegistryObject<Block> MEDICINE_CABINET_LARGE = register("medicine_cabinet_large",
            () -> new MedicineCabinetBlock(MedicineCabinetBlock.Variant.LARGE, table()));
    /**
     * An alias of the small cabinet, not a second registration. No new block id is created, and
     * code using MEDICINE_CABINET gets the small variant.
     */
    public static final RegistryObject<Block> MEDICINE_CABINET = MEDICINE_CABINET_SMALL;
    /**
     * Registered with table properties plus one extra call, and given no block entity type.
     */
    public static final RegistryObject<Block> MEDICINE_CABINET_PART = register("medicine_cabinet_part",
            () -> new MedicineCabinetPartBlock(table().m_222994_()));
    public static final RegistryObject<Block> TALISMAN_DRAWING_TABLE = register("talisman_drawing_table",
            () -> new TalismanDrawingTableBlock(table()));
    public static final RegistryObject<Block> RESTRICTION_TABLE = register("restriction_table",
            () -> new RestrictionTableBlock(table()));
    public static final RegistryObject<Block> DEAD_SKELETON = register("dead_skeleton",
            () -> new DeadSkeletonBlock(BlockBehaviour.Properties.m_284310_().m_60978_(1.0F).m_60955_()));
    /**
     * Light level 12 for every state.
     */
    public static final RegistryObject<Block> FORTUNE_LAMP = register("fortune_lamp",
            () -> new FortuneLampBlock(BlockBehaviour.Properties.m_284310_().m_60978_(1.0F).m_60955_()
                    .m_60953_(state -> 12)));
}
