/*
 * Invoker interface for MapItemSavedData's addDecoration. Casting a map's saved data to it lets
 * outside code add a decoration with a type, level, id, x and z position, rotation and label
 * component.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.saveddata.maps.MapDecoration;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(MapItemSavedData.class)
public interface MapDecorationAccess {
    @Invoker("addDecoration")
    void cultivation$addDecoration(
            MapDecoration.Type type,
            LevelAccessor level,
            String id,
            double x,
            double z,
            double rotation,
            Component label
    );
}
