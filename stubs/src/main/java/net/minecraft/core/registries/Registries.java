// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.Registries (not the real class).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

/** The keys of the game's registries. */
public class Registries {
    /** item */
    public static final ResourceKey<Registry<Item>> f_256913_ = key("item");
    /** block */
    public static final ResourceKey<Registry<Block>> f_256747_ = key("block");
    /** entity_type */
    public static final ResourceKey<Registry<EntityType<?>>> f_256939_ = key("entity_type");
    /** mob_effect */
    public static final ResourceKey<Registry<MobEffect>> f_256929_ = key("mob_effect");
    /** dimension (the levels) */
    public static final ResourceKey<Registry<Level>> f_256858_ = key("dimension");
    /** dimension (the level stems; the same registry name as the levels) */
    public static final ResourceKey<Registry<LevelStem>> f_256862_ = key("dimension");
    /** worldgen/biome */
    public static final ResourceKey<Registry<Biome>> f_256952_ = key("worldgen/biome");
    /** worldgen/template_pool */
    public static final ResourceKey<Registry<StructureTemplatePool>> f_256948_ = key("worldgen/template_pool");
    /** worldgen/structure */
    public static final ResourceKey<Registry<Structure>> f_256944_ = key("worldgen/structure");
    /** worldgen/feature */
    public static final ResourceKey<Registry<Feature<?>>> f_256833_ = key("worldgen/feature");
    /** worldgen/structure_type */
    public static final ResourceKey<Registry<StructureType<?>>> f_256938_ = key("worldgen/structure_type");
    /** worldgen/structure_processor */
    public static final ResourceKey<Registry<StructureProcessorType<?>>> f_256983_ = key("worldgen/structure_processor");
    /** worldgen/structure_set */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.StructureSet>> f_256998_ = key("worldgen/structure_set");
    /** worldgen/processor_list */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList>> f_257011_ = key("worldgen/processor_list");
    /** worldgen/configured_feature */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.feature.ConfiguredFeature<?, ?>>> f_256911_ = key("worldgen/configured_feature");
    /** worldgen/placed_feature */
    public static final ResourceKey<Registry<net.minecraft.world.level.levelgen.placement.PlacedFeature>> f_256988_ = key("worldgen/placed_feature");
    /** recipe_serializer */
    public static final ResourceKey<Registry<RecipeSerializer<?>>> f_256764_ = key("recipe_serializer");
    /** loot_condition_type */
    public static final ResourceKey<Registry<LootItemConditionType>> f_256976_ = key("loot_condition_type");
    /** damage_type */
    public static final ResourceKey<Registry<DamageType>> f_268580_ = key("damage_type");
    /** creative_mode_tab */
    public static final ResourceKey<Registry<CreativeModeTab>> f_279569_ = key("creative_mode_tab");

    private Registries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }
}
