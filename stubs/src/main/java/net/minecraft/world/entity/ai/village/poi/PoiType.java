// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiType (not the real class).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Set<BlockState> f_27325_, int f_27326_, int f_27327_) {
    public boolean m_148692_(BlockState state) {
        return this.f_27325_.contains(state);
    }
}
