/*
 * Holds the mod's deferred registers for world-gen features, structure processor types and
 * structure types, all under the mod namespace, along with their entries. register must be given
 * the mod event bus so that the entries are created when the registries are filled. Each processor
 * and structure type entry is a nested lambda. The outer lambda is the registry supplier, and the
 * inner one implements the type by handing back the class's codec.
 */
package com.example.immortal_cultivation_mod.worldgen;

import java.util.function.Supplier;

import com.example.immortal_cultivation_mod.magicritual.worldgen.custom.SpiritOreVeinFeature;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModFeatures {
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.f_256833_, "immortal_cultivation_mod");
    public static final DeferredRegister<StructureProcessorType<?>> STRUCTURE_PROCESSORS =
            DeferredRegister.create(Registries.f_256983_, "immortal_cultivation_mod");
    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.f_256938_, "immortal_cultivation_mod");

    /**
     * Built with its configuration codec, so placed features read a SurfacePatchConfiguration.
     */
    public static final RegistryObject<SurfacePatchFeature> SURFACE_PATCH = FEATURES.register(
            "surface_patch",
            () -> new SurfacePatchFeature(SurfacePatchConfiguration.CODEC)
    );

    /**
     * Takes no configuration.
     */
    public static final RegistryObject<VoidRuinFeature> VOID_RUIN = FEATURES.register(
            "void_ruin",
            () -> new VoidRuinFeature(NoneFeatureConfiguration.f_67815_)
    );

    /**
     * Created through its no-argument constructor.
     */
    public static final RegistryObject<SpiritOreVeinFeature> SPIRIT_ORE_VEIN = FEATURES.register(
            "spirit_ore_vein",
            SpiritOreVeinFeature::new
    );

    /**
     * MapCodec.codec() turns the unit map codec into the Codec the processor type must return.
     */
    public static final Supplier<StructureProcessorType<CaveRailingProcessor>> CAVE_RAILING_PROCESSOR = STRUCTURE_PROCESSORS.register(
            "cave_railing",
            () -> () -> CaveRailingProcessor.CODEC.codec()
    );
    public static final Supplier<StructureProcessorType<PreserveGroundAirProcessor>> PRESERVE_GROUND_AIR_PROCESSOR = STRUCTURE_PROCESSORS.register(
            "preserve_ground_air",
            () -> () -> PreserveGroundAirProcessor.CODEC.codec()
    );
    public static final Supplier<StructureProcessorType<LongTableConnectionProcessor>> LONG_TABLE_CONNECTION_PROCESSOR = STRUCTURE_PROCESSORS.register(
            "long_table_connection",
            () -> () -> LongTableConnectionProcessor.CODEC.codec()
    );
    public static final Supplier<StructureProcessorType<SolidFoundationProcessor>> SOLID_FOUNDATION_PROCESSOR = STRUCTURE_PROCESSORS.register(
            "solid_foundation",
            () -> () -> SolidFoundationProcessor.CODEC.codec()
    );

    public static final Supplier<StructureType<AbandonedSpiritMineStructure>> ABANDONED_SPIRIT_MINE = STRUCTURE_TYPES.register(
            "abandoned_spirit_mine",
            () -> () -> AbandonedSpiritMineStructure.CODEC.codec()
    );
    /**
     * BridgeStructure.CODEC is returned as is, without the .codec() conversion that the other
     * entries use.
     */
    public static final Supplier<StructureType<BridgeStructure>> BRIDGE = STRUCTURE_TYPES.register(
            "bridge",
            () -> () -> BridgeStructure.CODEC
    );

    /**
     * Attaches all three registers; entries stay empty until this has run on the mod bus.
     */
    public static void register(IEventBus bus) {
        FEATURES.register(bus);
        STRUCTURE_PROCESSORS.register(bus);
        STRUCTURE_TYPES.register(bus);
    }
}
