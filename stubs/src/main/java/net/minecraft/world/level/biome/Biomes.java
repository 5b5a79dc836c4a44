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
                "dark_forest", "taiga", "desert", "savanna", "badlands", "jungle", "swamp", "river", "beach", "ocean");
        tag("is_overworld", overworld);
        tag("is_forest", List.of("forest", "birch_forest", "dark_forest"));
        tag("is_river", List.of("river"));
        tag("is_badlands", List.of("badlands"));
        tag("is_savanna", List.of("savanna"));
        tag("is_taiga", List.of("taiga"));
    }

    private Biomes() {
    }

    /** The biome registered under the id, a holder carrying its key and the tags it belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static Holder<Biome> holder(ResourceLocation id) {
        return HOLDERS.computeIfAbsent(id, k -> {
            String path = k.m_135815_();
            Biome biome = switch (path) {
                case "desert", "savanna", "badlands" -> new Biome(2.0F, false);
                case "the_void" -> new Biome(0.5F, false);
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
