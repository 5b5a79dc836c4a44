// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiManager (not the real class).
package net.minecraft.world.entity.ai.village.poi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** Points of interest are the placed blocks whose state some registered PoiType matches. */
public class PoiManager {
    private final ServerLevel level;

    public PoiManager(ServerLevel level) {
        this.level = level;
    }

    public static Registry<PoiType> registry() {
        return BuiltInRegistries.shared(ResourceKey.m_135788_(new ResourceLocation("minecraft", "point_of_interest_type")));
    }

    public Stream<PoiRecord> m_27181_(Predicate<Holder<PoiType>> filter, BlockPos center, int radius, PoiManager.Occupancy occupancy) {
        List<PoiType> types = new ArrayList<>();
        for (PoiType type : registry()) {
            types.add(type);
        }
        List<PoiRecord> out = new ArrayList<>();
        double max = (double) radius * radius;
        // Occupancy is ignored, so every matching block counts; Minecraft filters records by free
        // or taken tickets per that argument.
        this.level.placedBlocks().forEach((packed, state) -> {
            BlockPos pos = BlockPos.m_122022_(packed);
            if (pos.m_123331_(center) > max) {
                return;
            }
            for (PoiType type : types) {
                Holder<PoiType> holder = Holder.m_205709_(type);
                if (type.m_148692_(state) && filter.test(holder)) {
                    out.add(new PoiRecord(pos, holder));
                    break;
                }
            }
        });
        out.sort(Comparator.comparingDouble(r -> r.m_27257_().m_123331_(center)));
        return out.stream();
    }

    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }
}
