/*
 * Checks that two mod beasts appear through the game's own natural spawning, not by being
 * summoned. Each test picks a spot in the target biome and rebuilds a five-chunk-square floor
 * around the player's chunk. It clears mod beasts (or all mobs) there, moves the player onto it,
 * turns spawning on and sets the time of day. It then ticks the shared integrated game until one
 * of the wanted mobs is found in the box and checks where it stands and that its realm matches the
 * one its spot gives. The finally blocks put back the floor, time and spawning rule, and the
 * dragon test also the player's position.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.example.immortal_cultivation_mod.entity.BeastRealms;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class SpawningJobsTest {
    @Test
    void aSpiritDevouringRatSpawnsNaturallyOnBareStoneAtNightInThePlains() {
        // Reuses the running integrated game if there is one, so tests sharing a JVM do not start
        // a second server.
        IntegratedGame game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
        ServerLevel level = game.overworld();
        ServerPlayer player = game.player();
        EntityType<CultivationBestiaryBeastEntity> rat = ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get();
        // Far from the world spawn and from what other tests built: a bare stone quarry over the chunks
        // kept around the player, in the plains (the rat's beast_spawns tag) found going east, at midnight.
        int px = 3072;
        int pz = 3072;
        while (!level.m_204166_(new BlockPos(px, 64, pz)).m_203565_(Biomes.f_48202_)) {
            px += 512;
        }
        // Chunk coordinates of the player's spot: for px = 3072 the chunk is 3072 >> 4 = 192.
        int cx = px >> 4;
        int cz = pz >> 4;
        // Starting two chunks back gives a box five chunks wide with the player's chunk in the
        // middle: x0 = (192 - 2) * 16 = 3040 and the box ends at 3120, the far edge of chunk 194.
        int x0 = (cx - 2) * 16;
        int z0 = (cz - 2) * 16;
        AABB area = new AABB(x0, 0, z0, x0 + 80, 128, z0 + 80);
        // Time of day and the spawning rule are saved here so the finally block can restore them
        // whatever the test does.
        long savedTime = level.m_46468_();
        boolean savedSpawning = level.m_46469_().m_46207_(GameRules.f_46134_);
        Map<CultivationBestiaryBeastEntity, BlockPos> joined = new HashMap<>();
        // A one-element array so the lambda below can change the count while the variable itself
        // stays effectively final.
        int[] naturalChecks = {0};
        // Records each rat's block position when it joins the level, before it can wander, so the
        // later checks see where the spawner placed it.
        Consumer<EntityJoinLevelEvent> onJoin = event -> {
            if (event.getLevel() == level && event.getEntity() instanceof CultivationBestiaryBeastEntity beast
                    && beast.m_6095_() == rat) {
                joined.put(beast, beast.m_20183_());
            }
        };
        // Counts only natural placement checks for the rat that the event reports as passing,
        // which shows the spawn went through the event bus.
        Consumer<MobSpawnEvent.SpawnPlacementCheck> onCheck = event -> {
            if (event.getEntityType() == rat && event.getSpawnType() == MobSpawnType.NATURAL && event.passes()) {
                naturalChecks[0]++;
            }
        };
        // Both listeners must be on the bus before any tick runs, or the spawn would be missed;
        // they are removed in the finally block.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class, onJoin);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, MobSpawnEvent.SpawnPlacementCheck.class, onCheck);
        try {
            // Lays stone at y 63 over the whole 80 by 80 box, so a natural spawn there stands at y
            // 64.
            for (int x = x0; x < x0 + 80; x++) {
                for (int z = z0; z < z0 + 80; z++) {
                    level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
                }
            }
            // Removes every mod beast already inside the box, so any rat found later was spawned
            // during this test.
            level.m_6443_(CultivationBestiaryBeastEntity.class, area, e -> true).forEach(e -> e.m_146870_());
            // Puts the player at the middle of the centre chunk, one block above the new floor.
            player.m_8999_(level, px + 0.5D, 64.0D, pz + 0.5D, 0.0F, 0.0F);
            level.m_46469_().setBoolean(GameRules.f_46134_, true);
            level.m_8615_(18000L);

            List<CultivationBestiaryBeastEntity> rats = List.of();
            // Ticks at most 1200 times (one minute of game time at 20 ticks per second) and stops
            // as soon as a rat is inside the box.
            for (int tick = 0; tick < 1200 && rats.isEmpty(); tick++) {
                game.tick();
                rats = level.m_6443_(CultivationBestiaryBeastEntity.class, area, e -> e.m_6095_() == rat);
            }

            assertTrue(!rats.isEmpty(), "no rat spawned naturally around the player");
            CultivationBestiaryBeastEntity spawned = rats.get(0);
            // A rat found in the box but missing from the map did not join through the listener,
            // for example one that wandered in without a recorded join.
            BlockPos at = joined.get(spawned);
            assertNotNull(at, "the rat joined the level through the spawner");
            assertTrue(naturalChecks[0] > 0, "the natural spawn went through the placement check event");
            // y 64 is the block directly above the stone layer at 63.
            assertEquals(64, at.m_123342_(), "it stands on the stone floor");
            // Compares squared distances: the rat must be more than 24 blocks from the player, 24
            // * 24 = 576, as natural spawning keeps mobs that far out.
            assertTrue(player.m_20275_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D) > 24.0D * 24.0D);
            // A natural spawn takes the realm of its spot (any other reason rolls one at random).
            assertEquals(BeastRealms.naturalRealm(rat, level, at), spawned.beastRealm());
        } finally {
            // Unregistering first keeps later tests' spawns from reaching these listeners and
            // their captured map and counter.
            MinecraftForge.EVENT_BUS.unregister(onJoin);
            MinecraftForge.EVENT_BUS.unregister(onCheck);
            // Clears the beasts again before the floor is changed back.
            level.m_6443_(CultivationBestiaryBeastEntity.class, area, e -> true).forEach(e -> e.m_146870_());
            for (int x = x0; x < x0 + 80; x++) {
                for (int z = z0; z < z0 + 80; z++) {
                    level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_(), 2);
                }
            }
            // Time and the spawning rule go back last, after the floor has been reset.
            level.m_8615_(savedTime);
            level.m_46469_().setBoolean(GameRules.f_46134_, savedSpawning);
        }
    }

    @Test
    void theFlameFloodDragonSpawnsNaturallyOverBuriedLavaInTheBadlands() {
        IntegratedGame game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
        ServerLevel level = game.overworld();
        ServerPlayer player = game.player();
        EntityType<CrimsonSkyFlameFloodDragonEntity> dragon = ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get();
        // A key for the badlands biome built from its resource name.
        ResourceKey<Biome> badlands = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("badlands"));
        BlockPos center = null;
        // Scans a 17 by 17 grid of points 512 blocks apart and keeps the first one in the
        // badlands.
        for (int i = 0; i < 17 * 17 && center == null; i++) {
            // Index i maps to (i % 17 - 8, i / 17 - 8) times 512, covering -4096 to 4096 on both
            // axes; i = 0 is (-4096, -4096) and i = 144 is the world origin.
            BlockPos at = new BlockPos((i % 17 - 8) * 512, 64, (i / 17 - 8) * 512);
            center = level.m_204166_(at).m_203565_(badlands) ? at : null;
        }
        assertNotNull(center, "no badlands within 4096 blocks of the spawn");
        // By day over the chunks kept around the player: stone ground over a layer of lava three blocks down
        // (the dragon's lava; neither the lizard nor, by day, the scorpion of the badlands takes this ground).
        int x0 = ((center.m_123341_() >> 4) - 2) * 16;
        int z0 = ((center.m_123343_() >> 4) - 2) * 16;
        AABB area = new AABB(x0, 0, z0, x0 + 80, 128, z0 + 80);
        long savedTime = level.m_46468_();
        boolean savedSpawning = level.m_46469_().m_46207_(GameRules.f_46134_);
        Vec3 savedPos = player.m_20182_();
        try {
            // Fills y 61 to 63 across the inclusive range x0..x0+79: y 61 gets lava and y 62 and
            // 63 get stone, leaving two stone blocks over the lava.
            for (BlockPos at : BlockPos.m_121976_(x0, 61, z0, x0 + 79, 63, z0 + 79)) {
                level.m_7731_(at, at.m_123342_() == 61 ? Blocks.f_49991_.m_49966_() : Blocks.f_50069_.m_49966_(), 2);
            }
            // Removes every mob in the box, not just mod beasts, so other badlands creatures
            // cannot be counted and the area starts empty.
            level.m_6443_(Mob.class, area, e -> true).forEach(e -> e.m_146870_());
            player.m_8999_(level, center.m_123341_() + 0.5D, 64.0D, center.m_123343_() + 0.5D, 0.0F, 0.0F);
            level.m_46469_().setBoolean(GameRules.f_46134_, true);
            level.m_8615_(6000L);

            List<CrimsonSkyFlameFloodDragonEntity> dragons = List.of();
            // Allows up to 2400 ticks, two minutes of game time, twice the rat test's wait.
            for (int tick = 0; tick < 2400 && dragons.isEmpty(); tick++) {
                game.tick();
                dragons = level.m_6443_(CrimsonSkyFlameFloodDragonEntity.class, area, e -> e.m_6095_() == dragon);
            }

            assertTrue(!dragons.isEmpty(), "no flame flood dragon spawned naturally in the badlands");
            // Uses the dragon's position at the time it is found, as no join listener is
            // registered in this test.
            BlockPos at = dragons.get(0).m_20183_();
            assertEquals(64, at.m_123342_(), "it stands on the ground over the lava");
            // A natural spawn takes the realm of its spot.
            assertEquals(BeastRealms.naturalRealm(dragon, level, at), dragons.get(0).beastRealm());
        } finally {
            // Clears any mob left in the box before restoring the ground.
            level.m_6443_(Mob.class, area, e -> true).forEach(e -> e.m_146870_());
            // Puts the top layer at y 63 back to one block and y 61 and 62 to another, over the
            // same inclusive range that was filled.
            for (BlockPos at : BlockPos.m_121976_(x0, 61, z0, x0 + 79, 63, z0 + 79)) {
                level.m_7731_(at, at.m_123342_() == 63 ? Blocks.f_50440_.m_49966_() : Blocks.f_50493_.m_49966_(), 2);
            }
            level.m_8615_(savedTime);
            level.m_46469_().setBoolean(GameRules.f_46134_, savedSpawning);
            // Returns the player to where it stood before the test moved it to the badlands.
            player.m_8999_(level, savedPos.f_82479_, savedPos.f_82480_, savedPos.f_82481_, 0.0F, 0.0F);
        }
    }
}
