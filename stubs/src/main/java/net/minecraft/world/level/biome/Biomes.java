// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biomes (not the real class).
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/** The vanilla biome keys the stand-in hands out, their holders (bound to their tags) and the vanilla biome tags. */
public final class Biomes {
    public static final ResourceKey<Biome> f_48202_ = key("plains");
    public static final ResourceKey<Biome> f_48173_ = key("the_void");
    private static final Map<ResourceLocation, Holder.Reference<Biome>> HOLDERS = new ConcurrentHashMap<>();

    static {
        List<String> overworld = List.of("plains", "sunflower_plains", "meadow", "cherry_grove", "forest", "birch_forest",
                "flower_forest", "dark_forest", "taiga", "old_growth_pine_taiga", "snowy_taiga", "grove", "snowy_slopes",
                "frozen_peaks", "stony_peaks", "windswept_hills", "desert", "savanna", "savanna_plateau", "badlands", "jungle",
                "swamp", "mangrove_swamp", "stony_shore", "river", "beach", "ocean");
        // Each tag holds only the listed biomes, fewer than in Minecraft: is_overworld lacks
        // snowy_plains, is_river lacks frozen_river and is_ocean lacks deep_ocean.
        tag("is_overworld", overworld);
        tag("is_forest", List.of("forest", "flower_forest", "birch_forest", "dark_forest", "grove"));
        tag("is_taiga", List.of("taiga", "snowy_taiga", "old_growth_pine_taiga"));
        tag("is_mountain", List.of("meadow", "frozen_peaks", "stony_peaks", "snowy_slopes", "cherry_grove"));
        tag("is_hill", List.of("windswept_hills"));
        tag("is_jungle", List.of("jungle"));
        tag("is_savanna", List.of("savanna", "savanna_plateau"));
        tag("is_badlands", List.of("badlands"));
        tag("is_river", List.of("river"));
        tag("is_beach", List.of("beach"));
        tag("is_ocean", List.of("ocean"));
    }

    private Biomes() {
    }

    /** The biome registered under the id, a holder carrying its key and the tags it belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Holder<Biome> holder(ResourceLocation id) {
        // Minecraft's Biomes holds keys only; its holders come from the biome registry, not from a
        // cache like this.
        return HOLDERS.computeIfAbsent(id, k -> {
            String path = k.m_135815_();
            // Vanilla's temperatures; the dry ones get no precipitation.
            Biome biome = switch (path) {
                case "desert", "savanna", "savanna_plateau", "badlands", "nether_wastes", "basalt_deltas", "crimson_forest" ->
                        new Biome(2.0F, false);
                case "the_void" -> new Biome(0.5F, false);
                case "frozen_peaks" -> new Biome(-0.7F, true);
                case "snowy_taiga" -> new Biome(-0.5F, true);
                case "snowy_slopes" -> new Biome(-0.3F, true);
                case "grove" -> new Biome(-0.2F, true);
                case "windswept_hills", "stony_shore" -> new Biome(0.2F, true);
                case "taiga" -> new Biome(0.25F, true);
                case "old_growth_pine_taiga" -> new Biome(0.3F, true);
                case "meadow", "cherry_grove", "river", "ocean" -> new Biome(0.5F, true);
                case "birch_forest" -> new Biome(0.6F, true);
                case "forest", "flower_forest", "dark_forest" -> new Biome(0.7F, true);
                case "jungle" -> new Biome(0.95F, true);
                case "stony_peaks" -> new Biome(1.0F, true);
                // Any other id gets 0.8 with rain here, unlike Minecraft's values, which are 0.0
                // for snowy_plains and 2.0 without precipitation for warped_forest.
                default -> new Biome(0.8F, true);
            };
            Holder.Reference<Biome> holder = new Holder.Reference<>(ResourceKey.m_135785_(Registries.f_256952_, k), biome);
            List<TagKey<Biome>> tags = new ArrayList<>();
            TagLoader.tagsOf(Registries.f_256952_, k).forEach(tag -> tags.add((TagKey) tag));
            holder.m_205769_(tags);
            return holder;
        });
    }

    private static void tag(String name, List<String> members) {
        TagLoader.addEntries(Registries.f_256952_, new ResourceLocation(name), members.stream().map(m -> "minecraft:" + m).toList());
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(name));
    }
}
