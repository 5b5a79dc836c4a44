package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.example.immortal_cultivation_mod.entity.BeastRealms;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class SpawningJobsTest {
    @Test
    void aSpiritDevouringRatSpawnsNaturallyOnBareStoneAtNightInThePlains() {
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
        int cx = px >> 4;
        int cz = pz >> 4;
        int x0 = (cx - 2) * 16;
        int z0 = (cz - 2) * 16;
        AABB area = new AABB(x0, 0, z0, x0 + 80, 128, z0 + 80);
        long savedTime = level.m_46468_();
        boolean savedSpawning = level.m_46469_().m_46207_(GameRules.f_46134_);
        Map<CultivationBestiaryBeastEntity, BlockPos> joined = new HashMap<>();
        int[] naturalChecks = {0};
        Consumer<EntityJoinLevelEvent> onJoin = event -> {
            if (event.getLevel() == level && event.getEntity() instanceof CultivationBestiaryBeastEntity beast
                    && beast.m_6095_() == rat) {
                joined.put(beast, beast.m_20183_());
            }
        };
        Consumer<MobSpawnEvent.SpawnPlacementCheck> onCheck = event -> {
            if (event.getEntityType() == rat && event.getSpawnType() == MobSpawnType.NATURAL && event.passes()) {
                naturalChecks[0]++;
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class, onJoin);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, MobSpawnEvent.SpawnPlacementCheck.class, onCheck);
        try {
            for (int x = x0; x < x0 + 80; x++) {
                for (int z = z0; z < z0 + 80; z++) {
                    level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 2);
                }
            }
            level.m_6443_(CultivationBestiaryBeastEntity.class, area, e -> true).forEach(e -> e.m_146870_());
            player.m_8999_(level, px + 0.5D, 64.0D, pz + 0.5D, 0.0F, 0.0F);
            level.m_46469_().setBoolean(GameRules.f_46134_, true);
            level.m_8615_(18000L);

            List<CultivationBestiaryBeastEntity> rats = List.of();
            for (int tick = 0; tick < 1200 && rats.isEmpty(); tick++) {
                game.tick();
                rats = level.m_6443_(CultivationBestiaryBeastEntity.class, area, e -> e.m_6095_() == rat);
            }

            assertTrue(!rats.isEmpty(), "no rat spawned naturally around the player");
            CultivationBestiaryBeastEntity spawned = rats.get(0);
            BlockPos at = joined.get(spawned);
            assertNotNull(at, "the rat joined the level through the spawner");
            assertTrue(naturalChecks[0] > 0, "the natural spawn went through the placement check event");
            assertEquals(64, at.m_123342_(), "it stands on the stone floor");
            assertTrue(player.m_20275_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D) > 24.0D * 24.0D);
            // A natural spawn takes the realm of its spot (any other reason rolls one at random).
            assertEquals(BeastRealms.naturalRealm(rat, level, at), spawned.beastRealm());
        } finally {
            MinecraftForge.EVENT_BUS.unregister(onJoin);
            MinecraftForge.EVENT_BUS.unregister(onCheck);
            level.m_6443_(CultivationBestiaryBeastEntity.class, area, e -> true).forEach(e -> e.m_146870_());
            for (int x = x0; x < x0 + 80; x++) {
                for (int z = z0; z < z0 + 80; z++) {
                    level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_(), 2);
                }
            }
            level.m_8615_(savedTime);
            level.m_46469_().setBoolean(GameRules.f_46134_, savedSpawning);
        }
    }
}
