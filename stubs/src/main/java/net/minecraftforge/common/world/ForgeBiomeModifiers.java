// Stand-in for Forge 47's net.minecraftforge.common.world.ForgeBiomeModifiers (not the real class).
package net.minecraftforge.common.world;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.biome.Biome;

/** Forge's built-in biome modifiers read from data/<namespace>/forge/biome_modifier: features and spawns. */
public final class ForgeBiomeModifiers {
    private ForgeBiomeModifiers() {
    }

    /** A modifier of the biomes named by ids or "#tags". */
    public sealed interface BiomeModifier permits AddFeaturesBiomeModifier, AddSpawnsBiomeModifier {
        List<String> biomes();

        default boolean appliesTo(Holder<Biome> biome) {
            for (String entry : biomes()) {
                if (entry.startsWith("#") ? biome.m_203656_(TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256952_, new ResourceLocation(entry.substring(1))))
                        : biome.m_203543_().map(key -> key.m_135782_().equals(new ResourceLocation(entry))).orElse(false)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** forge:add_features: placed features (by id) added to the biomes. */
    public record AddFeaturesBiomeModifier(List<String> biomes, List<ResourceLocation> features, String step) implements BiomeModifier {
    }

    /** forge:add_spawns: spawners (entity type, weight, group size) added to the biomes. */
    public record AddSpawnsBiomeModifier(List<String> biomes, List<SpawnerData> spawners) implements BiomeModifier {
    }

    public record SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
    }
}
