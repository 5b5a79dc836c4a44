/*
 * Implements a map item that, on first use on the server, creates map data centered on the player,
 * binds it to the stack and marks spirit vein center points of interest on it. The per-tick hook
 * re-adds the markers every 100 game ticks on stacks that resolve to map data. Both paths share
 * addSpiritVeinDecorations, which queries the point-of-interest manager around the map center.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.MapId;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.forgecompat.mixin.MapDecorationAccess;
import com.example.immortal_cultivation_mod.magicritual.poi.ModPoiTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class SpiritMapItem extends MapItem {
    public SpiritMapItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A stack that already has a map id returns unchanged, so using it again never allocates a
        // second map.
        if (StackData.has(stack, DataComponents.MAP_ID)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        // The client side returns before any data is made, so only the server allocates ids and
        // saved data.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19096_(stack);
        }

        ServerLevel serverLevel = (ServerLevel) level;

        MapItemSavedData mapData = MapItemSavedData.m_164780_(
                player.m_20185_(),
                player.m_20189_(),
                (byte) 1,
                true,
                true,
                level.m_46472_()
        );

        // The id comes from the level, and the data is saved under map_<id> before the id is
        // written to the stack. For example, id 7 is stored as map_7.
        MapId mapId = new MapId(level.m_7354_());
        level.m_142325_("map_" + mapId.id(), mapData);

        StackData.set(stack, DataComponents.MAP_ID, mapId);

        addSpiritVeinDecorations(serverLevel, mapData);

        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int itemSlot, boolean isSelected) {
        super.m_6883_(stack, level, entity, itemSlot, isSelected);

        // This runs on the server only, and only when game time is a multiple of 100: time 1200
        // refreshes the markers, 1250 does not. Null data skips the refresh.
        if (!level.f_46443_ && level.m_46467_() % 100 == 0) {
            MapItemSavedData data = m_42853_(stack, level);
            if (data != null) {
                addSpiritVeinDecorations((ServerLevel) level, data);
            }
        }
    }

    private static void addSpiritVeinDecorations(ServerLevel level, MapItemSavedData mapData) {
        int range = 64;
        // The search centers on the map's stored x and z at y 0, and range * 2 passes 128 as the
        // radius argument.
        BlockPos centerPos = new BlockPos(mapData.f_256718_, 0, mapData.f_256789_);

        level.m_8904_().m_27181_(
                holder -> holder.m_203334_() == ModPoiTypes.SPIRIT_VEIN_CENTER_POI.get(),
                centerPos,
                range * 2,
                PoiManager.Occupancy.ANY
        ).forEach(poiRecord -> {
            // The marker key comes from the vein position, so a vein at 10, 64, -3 gives
            // spirit_vein_10_64_-3. The +0.5 offsets put the marker at the block center, with
            // rotation 0 and no label.
            BlockPos veinPos = poiRecord.m_27257_();
            ((MapDecorationAccess) (Object) mapData).cultivation$addDecoration(
                    MapDecoration.Type.RED_MARKER,
                    level,
                    "spirit_vein_" + veinPos.m_123341_() + "_" + veinPos.m_123342_() + "_" + veinPos.m_123343_(),
                    veinPos.m_123341_() + 0.5,
                    veinPos.m_123343_() + 0.5,
                    0.0,
                    (Component) null
            );
        });
    }
}
