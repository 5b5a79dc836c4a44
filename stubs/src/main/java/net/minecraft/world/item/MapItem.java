// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.MapItem (not the real class).
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem extends ComplexItem {
    public MapItem(Item.Properties properties) {
        super(properties);
    }

    /** getMapId: the "map" number in the stack's tag, or null. */
    @Nullable
    public static Integer m_151131_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128425_("map", 99) ? tag.m_128451_("map") : null;
    }

    /** getSavedData: the map data the stack points at, from the server level's saved maps. */
    @Nullable
    public static MapItemSavedData m_42853_(ItemStack stack, Level level) {
        Integer id = m_151131_(stack);
        // This gives null on any non-server Level; vanilla also reads client map data.
        return id != null && level instanceof ServerLevel serverLevel ? serverLevel.m_7489_("map_" + id) : null;
    }
}
