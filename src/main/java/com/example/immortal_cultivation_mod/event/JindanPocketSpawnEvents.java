/*
 * Denies natural and chunk-generation spawn placement checks inside Jindan pocket dimensions,
 * leaving other spawn types such as spawners or commands alone.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.world.JindanPocketWorlds;

import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class JindanPocketSpawnEvents {
    private JindanPocketSpawnEvents() {}

    /**
     * Runs at lowest priority, so this DENY is set after other listeners have set their results.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void preventAutomaticMobSpawns(MobSpawnEvent.SpawnPlacementCheck event) {
        MobSpawnType spawnType = event.getSpawnType();
        if ((spawnType == MobSpawnType.NATURAL || spawnType == MobSpawnType.CHUNK_GENERATION)
                && JindanPocketWorlds.isJindanDimension(event.getLevel().m_6018_().m_46472_())) {
            event.setResult(Event.Result.DENY);
        }
    }
}
