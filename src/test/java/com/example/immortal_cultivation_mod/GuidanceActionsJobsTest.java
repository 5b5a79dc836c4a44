package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

/** Guidance objectives whose actions are recorded where the player does them. */
class GuidanceActionsJobsTest {
    private static IntegratedGame game;
    private ModAttachments.CultivationData original;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
        Minecraft.m_91087_().f_91067_.m_91602_();
    }

    @AfterEach
    void reset() {
        ServerPlayer player = game.player();
        player.m_150109_().m_6211_();
        player.getPersistentData().m_128473_(DaoGuidanceSystem.ROOT_TAG);
        ModAttachments.setData(player, original);
    }

    @Test
    void pouringQiIntoASwordWithTheInjectKeyMeetsTheCombatChaptersQiObjective() {
        ServerPlayer player = game.player();
        original = ModAttachments.getData(player);
        player.m_150109_().m_6211_();
        player.getPersistentData().m_128473_(DaoGuidanceSystem.ROOT_TAG);
        ModAttachments.setData(player, original.withCultivationLevel("练气前期").withQi(50));
        ServerEvents.syncPlayerData(player);
        // The combat chapter stands at its third objective (manage_qi) after the attacks and the technique.
        DaoGuidanceSystem.discover(player, "cultivator_combat");
        CompoundTag state = player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG);
        state.m_128469_("ObjectiveIndex").m_128405_("cultivator_combat", 2);
        ItemStack sword = new ItemStack(Items.f_42411_);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);

        ModKeyMappings.INJECT_QI.get().press();
        game.tick(2);

        assertTrue(QiInfusedWeapon.getQi(player.m_21205_()) > 0, "no qi went into the sword");
        assertEquals(3, player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG)
                .m_128469_("ObjectiveIndex").m_128451_("cultivator_combat"));
    }
}
