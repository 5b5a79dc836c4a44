package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class SpellCastJobTest {
    private static IntegratedGame game;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.start();
    }

    private static List<Entity> fireballs() {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : game.overworld().m_8583_()) {
            if (entity instanceof FireballProjectileEntity) found.add(entity);
        }
        return found;
    }

    @Test
    void holdingAndReleasingTheCastKeyCastsThePreparedSpell() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        ModAttachments.CultivationData original = ModAttachments.getData(player);
        int code = ModKeyMappings.CAST_PREPARED_SPELL.get().getKey().m_84873_();
        int before = fireballs().size();
        try {
            ModAttachments.setData(player, original.withCultivationLevel("练气前期").withQi(100)
                    .withKnownSpells(List.of("fireball")));
            ServerEvents.syncPlayerData(player);
            minecraft.f_91068_.m_90893_(0L, code, 0, 1, 0);
            game.tick(5);
            minecraft.f_91068_.m_90893_(0L, code, 0, 0, 0);
            game.tick();
            assertEquals(before + 1, fireballs().size());
            assertTrue(ModAttachments.getData(player).qi() <= 91, "fireball costs 10 qi");
        } finally {
            minecraft.f_91068_.m_90893_(0L, code, 0, 0, 0);
            fireballs().forEach(Entity::m_146870_);
            player.getPersistentData().m_128473_("ImmortalCultivationSpellCooldown_fireball");
            ModAttachments.setData(player, original);
            ServerEvents.syncPlayerData(player);
        }
    }
}
