package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.BlockBreakingSettingsScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class ClientServerJobsTest {
    private static IntegratedGame game;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.start();
    }

    @Test
    void aServerboundPayloadSentByTheClientIsHandledOnTheServerForThatPlayer() {
        ServerPlayer player = game.player();
        assertTrue(CombatStateManager.isEnabled(player));
        try {
            // Registered at common setup; an unregistered id would throw here.
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetCombatEnabledPayload(false));
            assertFalse(CombatStateManager.isEnabled(player));
        } finally {
            CombatStateManager.setEnabled(player, true);
        }
    }

    @Test
    void syncPlayerDataGivesTheClientThePlayersCultivationData() {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData original = ModAttachments.getData(player);
        ModAttachments.CultivationData data = ModAttachments.CultivationData.DEFAULT
                .withCultivationLevel("筑基中期").withCultivationProgress(1234L).withQi(321).withMaxQiBonus(12)
                .withActiveCultivationMethod(CultivationMethods.CLEAR_HEART)
                .withKnownSpells(List.of("light_beam_attack", "sliding_water"))
                .withMethodProficiencies(Map.of(CultivationMethods.CLEAR_HEART, 7))
                .withSpellProficiencies(Map.of("sliding_water", 3)).withLuck(61)
                .withSpiritRoots(List.of("metal", "water")).withBlood(9).withPhysicalAttack(2.5F)
                .withSkillPoints(4).withMeditating(true).withMethodResource("clear_heart_focus", 1.5F);
        try {
            ModAttachments.setData(player, data);
            ServerEvents.syncPlayerData(player);
            assertEquals(data, ClientData.cultivationData);
            assertTrue(ClientData.isPlayerMeditating(player.m_20148_()));
        } finally {
            ModAttachments.setData(player, original);
            ServerEvents.syncPlayerData(player);
        }
    }

    @Test
    void theSinglePlayerOperatorTurnsTheDebugEyeOnInSurvival() {
        ServerPlayer player = game.player();
        assertFalse(player.m_7500_());
        try {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
            game.tick();
            assertTrue(ModPayloads.isDebugEyeEnabled(player));
        } finally {
            if (ModPayloads.isDebugEyeEnabled(player)) PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
        }
    }

    @Test
    void pressingTheCombatModeKeyTogglesManualCombatOnTheServer() {
        Minecraft minecraft = Minecraft.m_91087_();
        KeyMapping key = ModKeyMappings.TOGGLE_COMBAT_MODE.get();
        assertTrue(Arrays.asList(minecraft.f_91066_.f_92059_).contains(key));
        ServerPlayer player = game.player();
        assertFalse(CombatStateManager.isManualCombat(player));
        int code = key.getKey().m_84873_();
        try {
            minecraft.f_91068_.m_90893_(0L, code, 0, 1, 0);
            minecraft.f_91068_.m_90893_(0L, code, 0, 0, 0);
            game.tick();
            assertTrue(CombatStateManager.isManualCombat(player));
        } finally {
            if (CombatStateManager.isManualCombat(player)) CombatStateManager.toggleManualCombat(player);
        }
    }

    @Test
    void clickingABlockBreakingRowDisablesThatCategoryOnTheServer() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        BlockBreakingSettingsScreen screen = new BlockBreakingSettingsScreen(null);
        minecraft.m_91152_(screen);
        try {
            // Rows follow BlockBreakingSettings.Category.values(): ALL, then SPELLS.
            AbstractWidget spells = (AbstractWidget) screen.m_6702_().get(1);
            click(minecraft, screen, spells);
            assertFalse(BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.SPELLS));
            assertTrue(BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.WEAPONS));
            click(minecraft, screen, spells);
            assertTrue(BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.SPELLS));
        } finally {
            minecraft.m_91152_(null);
        }
    }

    /** A left click at the widget's centre, in the screen's (scaled GUI) coordinates. */
    private static void click(Minecraft minecraft, BlockBreakingSettingsScreen screen, AbstractWidget widget) {
        double scale = minecraft.m_91268_().m_85445_() / (double) screen.f_96543_;
        double x = (widget.m_252754_() + widget.m_5711_() / 2.0) * scale;
        double y = (widget.m_252907_() + widget.m_93694_() / 2.0) * scale;
        assertTrue(screen.m_6375_(x, y, 0));
    }
}
