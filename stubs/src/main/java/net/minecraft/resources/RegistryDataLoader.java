// Stand-in for Minecraft 1.20.1's net.minecraft.resources.RegistryDataLoader (not the real class).
package net.minecraft.resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.flat.FlatLevelSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.structures.JigsawStructure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraftforge.common.world.ForgeBiomeModifiers;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads the data-pack registries of world generation from data/<namespace>/<registry path>/**.json into the
 * server's root registry, each after those it refers to: processor lists, template pools, structures,
 * structure sets, configured and placed features, Forge's biome modifiers (data/<namespace>/forge/biome_modifier,
 * the add_features ones), noises, noise settings and the dimensions (LevelStems).
 */
public final class RegistryDataLoader {
    private static final ResourceKey<Registry<NormalNoise.NoiseParameters>> NOISE =
            ResourceKey.m_135788_(new ResourceLocation("worldgen/noise"));
    private static final ResourceKey<Registry<NoiseGeneratorSettings>> NOISE_SETTINGS =
            ResourceKey.m_135788_(new ResourceLocation("worldgen/noise_settings"));
    private final ResourceManager resources;
    private final MappedRegistry<Registry<?>> root;

    private RegistryDataLoader(ResourceManager resources, MappedRegistry<Registry<?>> root) {
        this.resources = resources;
        this.root = root;
    }

    public static void load(ResourceManager resources, MappedRegistry<Registry<?>> root) {
        // Minecraft's load takes a RegistryAccess and a list of registry descriptions and returns
        // a frozen RegistryAccess; this stub fills the given root in place and returns early if it
        // already holds the structure registry.
        if (root.m_7804_(Registries.f_256944_.m_135782_())) {
            return;
        }
        RegistryDataLoader loader = new RegistryDataLoader(resources, root);
        loader.fill(Registries.f_257011_, "worldgen/processor_list", json -> new StructureProcessorList(loader.processors(json)));
        loader.fill(Registries.f_256948_, "worldgen/template_pool", loader::pool);
        loader.fill(Registries.f_256944_, "worldgen/structure", RegistryDataLoader::structure);
        loader.fill(Registries.f_256998_, "worldgen/structure_set", RegistryDataLoader::structureSet);
        loader.fill(Registries.f_256911_, "worldgen/configured_feature", RegistryDataLoader::configuredFeature);
        loader.fill(Registries.f_256988_, "worldgen/placed_feature", loader::placedFeature);
        loader.fill(ForgeRegistries.Keys.BIOME_MODIFIERS, "forge/biome_modifier", RegistryDataLoader::biomeModifier);
        loader.fill(NOISE, "worldgen/noise", RegistryDataLoader::noise);
        loader.fill(NOISE_SETTINGS, "worldgen/noise_settings", loader::noiseSettings);
        loader.fill(Registries.f_256862_, "dimension", loader::levelStem);
    }

    /** Reads every file of the directory in id order; a reader's null skips the file (a kind the stand-in does not place). */
    private <T> void fill(net.minecraft.resources.ResourceKey<? extends Registry<T>> key, String directory, Function<JsonObject, T> reader) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        Map<ResourceLocation, Resource> files = new TreeMap<>(Comparator.INSTANCE);
        files.putAll(this.resources.m_214159_(directory, id -> id.m_135815_().endsWith(".json")));
        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            String path = file.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(file.getKey().m_135827_(), path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (Reader in = file.getValue().m_215508_()) {
                // Each file goes through a hand-written reader, and the first failure throws at
                // once; Minecraft decodes every entry with its registry's codec, gathers the
                // failures and throws once all registries are read.
                T value = reader.apply(JsonParser.parseReader(in).getAsJsonObject());
                if (value != null) {
                    registry.put(id, value);
                }
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Bad " + directory + " file " + file.getKey(), e);
            }
        }
        this.root.put(key.m_135782_(), registry);
    }

    private enum Comparator implements java.util.Comparator<ResourceLocation> {
        INSTANCE;

        @Override
        public int compare(ResourceLocation a, ResourceLocation b) {
            return a.toString().compareTo(b.toString());
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Registry<T> loaded(net.minecraft.resources.ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) this.root.m_7745_(key.m_135782_());
    }

    private static <T> T decode(Codec<T> codec, JsonElement json) {
        return codec.parse(JsonOps.INSTANCE, json).getOrThrow(false, message -> {
        });
    }

    private static List<String> strings(JsonElement json) {
        List<String> out = new ArrayList<>();
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(element -> out.add(element.getAsString()));
        } else {
            out.add(json.getAsString());
        }
        return out;
    }

    /** A processor list's processors, each decoded by the codec of its registered processor_type. */
    private List<StructureProcessor> processors(JsonObject json) {
        List<StructureProcessor> out = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("processors")) {
            ResourceLocation type = new ResourceLocation(element.getAsJsonObject().get("processor_type").getAsString());
            StructureProcessorType<?> processorType = ForgeRegistries.registry(Registries.f_256983_).m_7745_(type);
            if (processorType == null) {
                throw new IllegalArgumentException("Unknown processor type " + type);
            }
            out.add(decode(processorType.m_74697_(), element));
        }
        return out;
    }

    /** A pool element's processors: "minecraft:empty", a processor list's id, or one written in place. */
    private List<StructureProcessor> elementProcessors(JsonElement json) {
        if (json == null) {
            return List.of();
        }
        if (json.isJsonObject()) {
            return this.processors(json.getAsJsonObject());
        }
        ResourceLocation id = new ResourceLocation(json.getAsString());
        if (id.equals(new ResourceLocation("empty"))) {
            return List.of();
        }
        StructureProcessorList list = this.loaded(Registries.f_257011_).m_7745_(id);
        if (list == null) {
            throw new IllegalArgumentException("Unknown processor list " + id);
        }
        return list.m_74425_();
    }

    /** A pool of single pool elements, each listed as often as its weight. */
    private StructureTemplatePool pool(JsonObject json) {
        List<StructurePoolElement> elements = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray("elements")) {
            JsonObject element = entry.getAsJsonObject().getAsJsonObject("element");
            String type = element.get("element_type").getAsString();
            // Minecraft also accepts list, feature, empty and legacy single pool elements and
            // reads the pool's fallback; this stub takes single ones only.
            if (!type.equals("minecraft:single_pool_element")) {
                throw new IllegalArgumentException("Unsupported pool element " + type);
            }
            StructurePoolElement single = new SinglePoolElement(new ResourceLocation(element.get("location").getAsString()),
                    this.elementProcessors(element.get("processors")));
            for (int i = entry.getAsJsonObject().get("weight").getAsInt(); i > 0; i--) {
                elements.add(single);
            }
        }
        return new StructureTemplatePool(elements);
    }

    private static Structure structure(JsonObject json) {
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        // Minecraft's jigsaw codec also reads size, max distance from center, step, terrain
        // adaptation and more, and start_height may be any height provider; here a non-absolute
        // height becomes 0.
        if (type.equals(new ResourceLocation("jigsaw"))) {
            Optional<Heightmap.Types> project = json.has("project_start_to_heightmap")
                    ? Optional.of(Heightmap.Types.valueOf(json.get("project_start_to_heightmap").getAsString())) : Optional.empty();
            JsonObject height = json.getAsJsonObject("start_height");
            return new JigsawStructure(new Structure.StructureSettings(json.has("biomes") ? json.get("biomes").getAsString() : ""),
                    new ResourceLocation(json.get("start_pool").getAsString()), height.has("absolute") ? height.get("absolute").getAsInt() : 0, project);
        }
        StructureType<?> structureType = ForgeRegistries.registry(Registries.f_256938_).m_7745_(type);
        if (structureType == null) {
            throw new IllegalArgumentException("Unknown structure type " + type);
        }
        return decode(structureType.m_226885_(), json);
    }

    private static StructureSet structureSet(JsonObject json) {
        List<StructureSet.StructureSelectionEntry> entries = new ArrayList<>();
        for (JsonElement element : json.getAsJsonArray("structures")) {
            JsonObject entry = element.getAsJsonObject();
            entries.add(new StructureSet.StructureSelectionEntry(new ResourceLocation(entry.get("structure").getAsString()), entry.get("weight").getAsInt()));
        }
        JsonObject placement = json.getAsJsonObject("placement");
        // Minecraft also has concentric_rings placement and reads further random_spread fields
        // such as spread_type; only random_spread's spacing, separation and salt are read here.
        if (!new ResourceLocation(placement.get("type").getAsString()).equals(new ResourceLocation("random_spread"))) {
            throw new IllegalArgumentException("Unsupported placement " + placement.get("type"));
        }
        return new StructureSet(entries, new RandomSpreadStructurePlacement(placement.get("spacing").getAsInt(),
                placement.get("separation").getAsInt(), placement.get("salt").getAsInt()));
    }

    /** A configured feature of a registered feature (the vanilla ones the stand-in has none of are skipped). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ConfiguredFeature<?, ?> configuredFeature(JsonObject json) {
        Feature feature = ForgeRegistries.registry(Registries.f_256833_).m_7745_(new ResourceLocation(json.get("type").getAsString()));
        if (feature == null) {
            // An unregistered type drops the file here; in Minecraft it is a parse failure.
            return null;
        }
        return new ConfiguredFeature(feature, (net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration) decode(feature.configuredCodec(), json.has("config") ? json.get("config") : new JsonObject()));
    }

    private PlacedFeature placedFeature(JsonObject json) {
        ResourceLocation id = new ResourceLocation(json.get("feature").getAsString());
        ConfiguredFeature<?, ?> feature = this.loaded(Registries.f_256911_).m_7745_(id);
        if (feature == null) {
            throw new IllegalArgumentException("Unknown configured feature " + id);
        }
        List<JsonObject> placement = new ArrayList<>();
        if (json.has("placement")) {
            json.getAsJsonArray("placement").forEach(element -> placement.add(element.getAsJsonObject()));
        }
        // Placement modifiers stay raw JSON objects here, where Minecraft decodes each into a
        // placement modifier.
        return new PlacedFeature(feature, placement);
    }

    /** forge:add_features and forge:add_spawns modifiers; other kinds are not placed by the stand-in. */
    private static ForgeBiomeModifiers.BiomeModifier biomeModifier(JsonObject json) {
        switch (json.get("type").getAsString()) {
            case "forge:add_features":
                return new ForgeBiomeModifiers.AddFeaturesBiomeModifier(strings(json.get("biomes")),
                        strings(json.get("features")).stream().map(ResourceLocation::new).toList(), json.get("step").getAsString());
            case "forge:add_spawns":
                List<ForgeBiomeModifiers.SpawnerData> spawners = new ArrayList<>();
                JsonElement entries = json.get("spawners");
                for (JsonElement entry : entries.isJsonArray() ? entries.getAsJsonArray() : List.of(entries)) {
                    JsonObject spawner = entry.getAsJsonObject();
                    ResourceLocation type = new ResourceLocation(spawner.get("type").getAsString());
                    if (!net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7804_(type)) {
                        throw new com.google.gson.JsonParseException("Unknown entity type " + type);
                    }
                    spawners.add(new ForgeBiomeModifiers.SpawnerData(net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7745_(type),
                            spawner.get("weight").getAsInt(), spawner.get("minCount").getAsInt(), spawner.get("maxCount").getAsInt()));
                }
                return new ForgeBiomeModifiers.AddSpawnsBiomeModifier(strings(json.get("biomes")), spawners);
            default:
                // Other Forge modifier types, such as forge:remove_features, are dropped here,
                // while Forge decodes them.
                return null;
        }
    }

    private static NormalNoise.NoiseParameters noise(JsonObject json) {
        List<Double> amplitudes = new ArrayList<>();
        json.getAsJsonArray("amplitudes").forEach(element -> amplitudes.add(element.getAsDouble()));
        return new NormalNoise.NoiseParameters(json.get("firstOctave").getAsInt(), amplitudes);
    }

    private static BlockState blockState(JsonObject json) {
        // The block's Properties are ignored and its default state is used; Minecraft's block
        // state codec applies them.
        return net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(json.get("Name").getAsString())).m_49966_();
    }

    /** Noise settings: the blocks, the height range and the noise router's final density (its other fields are not used). */
    private NoiseGeneratorSettings noiseSettings(JsonObject json) {
        JsonObject noise = json.getAsJsonObject("noise");
        // Minecraft also decodes the rest of the noise router, the surface rule and more; this
        // stub keeps only these fields.
        return new NoiseGeneratorSettings(json.get("sea_level").getAsInt(), blockState(json.getAsJsonObject("default_block")),
                blockState(json.getAsJsonObject("default_fluid")), noise.get("min_y").getAsInt(), noise.get("height").getAsInt(),
                DensityFunctions.read(json.getAsJsonObject("noise_router").get("final_density"), this.loaded(NOISE)::m_7745_));
    }

    /**
     * A dimension's generator: flat (layers, biome, features), noise with a fixed biome and noise settings of the data,
     * or else the stand-in's overworld terrain.
     */
    private LevelStem levelStem(JsonObject json) {
        // The dimension type is null in every branch here; Minecraft's LevelStem holds the
        // dimension type named by the file's type field.
        JsonObject generator = json.getAsJsonObject("generator");
        String type = new ResourceLocation(generator.get("type").getAsString()).m_135815_();
        if (type.equals("flat")) {
            JsonObject settings = generator.getAsJsonObject("settings");
            java.util.Objects.requireNonNull(net.minecraft.world.level.block.Blocks.f_50016_);
            List<BlockState> layers = new ArrayList<>();
            JsonArray layerArray = settings.has("layers") ? settings.getAsJsonArray("layers") : new JsonArray();
            for (JsonElement element : layerArray) {
                JsonObject layer = element.getAsJsonObject();
                BlockState state = net.minecraft.core.registries.BuiltInRegistries.f_256975_
                        .m_7745_(new ResourceLocation(layer.get("block").getAsString())).m_49966_();
                for (int i = layer.get("height").getAsInt(); i > 0; i--) {
                    layers.add(state);
                }
            }
            Holder<net.minecraft.world.level.biome.Biome> biome = Biomes.holder(new ResourceLocation(
                    settings.has("biome") ? settings.get("biome").getAsString() : "plains"));
            return new LevelStem(null, new FlatLevelSource(biome, layers, settings.has("features") && settings.get("features").getAsBoolean()));
        }
        NoiseGeneratorSettings settings = type.equals("noise") && generator.get("settings").isJsonPrimitive()
                ? this.loaded(NOISE_SETTINGS).m_7745_(new ResourceLocation(generator.get("settings").getAsString())) : null;
        if (settings != null) {
            JsonObject source = generator.getAsJsonObject("biome_source");
            // Minecraft also has multi_noise, checkerboard and the_end biome sources; only fixed
            // is accepted here.
            if (!new ResourceLocation(source.get("type").getAsString()).m_135815_().equals("fixed")) {
                throw new IllegalArgumentException("Unsupported biome source " + source.get("type"));
            }
            return new LevelStem(null, new NoiseBasedChunkGenerator(
                    new BiomeSource(Biomes.holder(new ResourceLocation(source.get("biome").getAsString()))), settings));
        }
        // Any other generator, including noise with inline or unknown settings, gets the stub's
        // own ChunkGenerator, whereas Minecraft decodes the generator the file names.
        return new LevelStem(null, new ChunkGenerator());
    }
}
