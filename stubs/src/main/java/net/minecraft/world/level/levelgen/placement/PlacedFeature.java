// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.placement.PlacedFeature (not the real class).
package net.minecraft.world.level.levelgen.placement;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * A configured feature with its placement modifiers, which turn the chunk's origin into the positions it
 * is placed at. The modifiers the stand-in knows: count, rarity_filter, in_square, heightmap.
 */
public record PlacedFeature(ConfiguredFeature<?, ?> f_191775_, List<JsonObject> f_191776_) {
    /**
     * Only count, rarity_filter, in_square and heightmap are accepted, with or without the
     * minecraft: prefix; any other type throws here, unlike Minecraft's typed modifiers.
     */
    public PlacedFeature {
        for (JsonObject modifier : f_191776_) {
            String type = modifier.get("type").getAsString().replace("minecraft:", "");
            if (!List.of("count", "rarity_filter", "in_square", "heightmap").contains(type)) {
                throw new IllegalArgumentException("Unknown placement modifier " + type);
            }
        }
    }

    /** place: the feature at every position the modifiers give; true if it was placed anywhere. */
    public boolean m_226357_(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        List<BlockPos> positions = List.of(origin);
        for (JsonObject modifier : this.f_191776_) {
            List<BlockPos> next = new ArrayList<>();
            for (BlockPos pos : positions) {
                switch (modifier.get("type").getAsString().replace("minecraft:", "")) {
                    case "count" -> {
                        // The count is a fixed int, where Minecraft samples an integer provider
                        // for each position.
                        for (int i = modifier.get("count").getAsInt(); i > 0; i--) {
                            next.add(pos);
                        }
                    }
                    case "rarity_filter" -> {
                        if (random.m_188501_() < 1.0F / modifier.get("chance").getAsInt()) {
                            next.add(pos);
                        }
                    }
                    case "in_square" -> next.add(pos.m_7918_(random.m_188503_(16), 0, random.m_188503_(16)));
                    default -> {
                        int y = level.m_6924_(Heightmap.Types.valueOf(modifier.get("heightmap").getAsString()), pos.m_123341_(), pos.m_123343_());
                        if (y > level.m_141937_()) {
                            next.add(new BlockPos(pos.m_123341_(), y, pos.m_123343_()));
                        }
                    }
                }
            }
            positions = next;
        }
        boolean placed = false;
        for (BlockPos pos : positions) {
            placed |= this.f_191775_.m_224953_(level, generator, random, pos);
        }
        return placed;
    }
}
