/*
 * Runs client-and-server scenarios in one integrated game that is started once before all tests.
 * The tests drive the client through its keyboard, mouse and menu handlers, then check the server
 * player or the client state. Every test shares the same player and overworld, so each one
 * restores what it changed (data, keys, screens, blocks, inventory, listeners) in a finally block.
 * Most steps that cross sides are followed by game.tick() so the other side can handle them.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.alchemy.JadeBottleMenu;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.client.RealmPressureClient;
import com.example.immortal_cultivation_mod.client.ThoughtInputGuard;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ClothSheathItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.BlockBreakingSettingsScreen;
import com.example.immortal_cultivation_mod.screen.NpcInteractionScreen;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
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
        // The test needs combat to start enabled, so an earlier test that left it off would fail
        // here.
        assertTrue(CombatStateManager.isEnabled(player));
        try {
            // Registered at common setup; an unregistered id would throw here.
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetCombatEnabledPayload(false));
            // No tick runs between sending and this check, so the handler is expected to have run
            // inside the send call.
            assertFalse(CombatStateManager.isEnabled(player));
        } finally {
            CombatStateManager.setEnabled(player, true);
        }
    }

    @Test
    void syncPlayerDataGivesTheClientThePlayersCultivationData() {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData original = ModAttachments.getData(player);
        // Every field is moved off its default, so equality on the client copy shows that each
        // field went across in the sync.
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
            // Meditation is also checked through the per-player lookup keyed by the player's UUID.
            assertTrue(ClientData.isPlayerMeditating(player.m_20148_()));
        } finally {
            ModAttachments.setData(player, original);
            ServerEvents.syncPlayerData(player);
        }
    }

    @Test
    void theSinglePlayerOperatorTurnsTheDebugEyeOnInSurvival() {
        ServerPlayer player = game.player();
        // The toggle has to work outside creative mode, so the test first requires a non-creative
        // player.
        assertFalse(player.m_7500_());
        try {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
            game.tick();
            assertTrue(ModPayloads.isDebugEyeEnabled(player));
        } finally {
            // Sends the toggle a second time only if the eye is on, since a second toggle flips it
            // back off.
            if (ModPayloads.isDebugEyeEnabled(player)) PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
        }
    }

    @Test
    void pressingTheCombatModeKeyTogglesManualCombatOnTheServer() {
        Minecraft minecraft = Minecraft.m_91087_();
        KeyMapping key = ModKeyMappings.TOGGLE_COMBAT_MODE.get();
        // Requires the mapping to be among the key mappings in the client options.
        assertTrue(Arrays.asList(minecraft.f_91066_.f_92059_).contains(key));
        ServerPlayer player = game.player();
        assertFalse(CombatStateManager.isManualCombat(player));
        // Presses whatever key the mapping is bound to right now, so rebinding it does not break
        // the test.
        int code = key.getKey().m_84873_();
        try {
            // Action 1 presses the key and action 0 releases it. The tick after that lets the
            // server handle what the client sent.
            minecraft.f_91068_.m_90893_(0L, code, 0, 1, 0);
            minecraft.f_91068_.m_90893_(0L, code, 0, 0, 0);
            game.tick();
            assertTrue(CombatStateManager.isManualCombat(player));
        } finally {
            // Toggles back only when manual combat was turned on.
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
            // Each click flips the row's category, so the second click sets SPELLS back to
            // enabled.
            click(minecraft, screen, spells);
            assertFalse(BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.SPELLS));
            // WEAPONS stays on, which shows the click changed only its own row's category.
            assertTrue(BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.WEAPONS));
            click(minecraft, screen, spells);
            assertTrue(BlockBreakingSettings.enabled(player, BlockBreakingSettings.Category.SPELLS));
        } finally {
            minecraft.m_91152_(null);
        }
    }

    @Test
    void aRealmPressureSessionTremblesTheClientPlayerAndTheTickLoopOutlivesItsFade() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerLevel level = game.overworld();
        // Places the block two blocks east of the player, inside the 6-block minimum radius of
        // Weiya's dome.
        BlockPos skeleton = game.player().m_20183_().m_7918_(2, 0, 0);
        level.m_46597_(skeleton, ModBlocks.DEAD_SKELETON.get().m_49966_());
        try {
            // Forty ticks give the block time to press on the player before the checks.
            game.tick(40);
            // Weiya maps stage gaps to amplifiers 0 to 2, so the expected tremble below is 1/3,
            // 2/3 or 1.
            MobEffectInstance suppressed = game.player().m_21124_(ModEffects.WEIYA_SUPPRESSED.get());
            assertNotNull(suppressed, "the dead master's pressure did not suppress the player");
            assertTrue(RealmPressureClient.exposure() > 0.0F);
            // The client's player has the server player's effect, so its tremble has the strength the amplifier gives.
            assertEquals((suppressed.m_19564_() + 1) / 3.0F, RealmPressureClient.suppression(minecraft.f_91074_));
        } finally {
            // Removing the block means no new suppression starts.
            level.m_46597_(skeleton, Blocks.f_50016_.m_49966_());
        }
        // The pressure fades and the screen effect lets its framebuffer copy go (GL calls without a window).
        game.tick(150);
        // 150 ticks is far longer than the 40-tick suppression effect, so the client must report
        // none.
        assertEquals(0.0F, RealmPressureClient.suppression(minecraft.f_91074_));
    }

    @Test
    void anNpcsScreenStaysOpenWhileTheClientSeesTheNpcAndClosesWhenItLeaves() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        // In front of the player, who faces south.
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3);
        // Adds the NPC on the server. The next tick is what brings it to the client.
        level.m_7967_(npc);
        List<LivingEntity> rendered = new ArrayList<>();
        Consumer<RenderLivingEvent.Pre<?, ?>> listener = event -> rendered.add(event.getEntity());
        // Records every living entity the client renders, to prove the NPC was drawn and not just
        // known.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, RenderLivingEvent.Pre.class, (Consumer) listener);
        try {
            game.tick();
            Entity seen = minecraft.f_91073_.m_6815_(npc.m_19879_());
            assertNotNull(seen, "the client level does not know the NPC");
            // The client copy must match the server's type, position and non-empty skin id, which
            // shows the skin came across with the spawn.
            assertEquals(npc.m_6095_(), seen.m_6095_());
            assertEquals(npc.m_20182_(), seen.m_20182_());
            assertFalse(((CultivationNpc) seen).getNpcSkinId().isEmpty());
            assertEquals(((CultivationNpc) npc).getNpcSkinId(), ((CultivationNpc) seen).getNpcSkinId());
            assertTrue(rendered.contains(seen));

            // The player faces the NPC, so the use click targets it and should open its
            // interaction screen.
            rightClick();
            game.tick();
            assertInstanceOf(NpcInteractionScreen.class, minecraft.f_91080_);
            // Five more ticks show that the screen is not closed again while the NPC is still in
            // view.
            game.tick(5);
            assertInstanceOf(NpcInteractionScreen.class, minecraft.f_91080_);

            // Discarding the NPC on the server should remove it from the client level and close
            // its screen within one tick.
            npc.m_146870_();
            game.tick();
            assertNull(minecraft.f_91073_.m_6815_(npc.m_19879_()));
            assertNull(minecraft.f_91080_);
        } finally {
            // Discards the NPC again in case an assertion stopped the test before the earlier
            // discard.
            MinecraftForge.EVENT_BUS.unregister(listener);
            npc.m_146870_();
            minecraft.m_91152_(null);
        }
    }

    @Test
    void fiveWoolStripsLaidOutAtACraftingTableAreCraftedIntoAClothSheath() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        // At head height two blocks ahead of the player, who looks straight south at it.
        BlockPos table = player.m_20183_().m_7918_(0, 1, 2);
        // Yaw 0 faces south and pitch 0 looks level, so the use click lands on the table.
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        level.m_46597_(table, Blocks.f_50091_.m_49966_());
        // Inventory slot 1 is the second hotbar slot.
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.woolStrip(DyeColor.RED), 5));
        try {
            rightClick();
            game.tick();
            CraftingScreen screen = assertInstanceOf(CraftingScreen.class, minecraft.f_91080_);
            // The id of the open crafting menu, passed with each click below.
            int menu = screen.m_6262_().f_38840_;
            game.tick();
            // Pick up the strips (hotbar slot 1 is menu slot 38), drop one on each cell of the pattern
            // (top centre, middle sides, bottom left pair), then shift-click the result.
            minecraft.f_91072_.m_171799_(menu, 38, 0, ClickType.PICKUP, minecraft.f_91074_);
            // Button 1 is a right click, which puts down one strip from the carried stack, so the
            // five cells use up all five strips.
            for (int cell : new int[] {1, 3, 5, 6, 7}) {
                minecraft.f_91072_.m_171799_(menu, 1 + cell, 1, ClickType.PICKUP, minecraft.f_91074_);
            }
            game.tick();
            // QUICK_MOVE on slot 0, the result slot, shift-clicks the crafted sheath into the
            // inventory.
            minecraft.f_91072_.m_171799_(menu, 0, 0, ClickType.QUICK_MOVE, minecraft.f_91074_);

            ItemStack sheath = ItemStack.f_41583_;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                if (player.m_150109_().m_8020_(slot).m_150930_(ModItems.CLOTH_SHEATH.get())) sheath = player.m_150109_().m_8020_(slot);
            }
            assertEquals(ModItems.CLOTH_SHEATH.get(), sheath.m_41720_(), "no cloth sheath in the inventory");
            assertEquals(DyeColor.RED, ClothSheathItem.color(sheath));
            // No red strip may remain anywhere in the inventory, which shows the craft took all
            // five.
            assertFalse(player.m_150109_().m_36063_(new ItemStack(ModItems.woolStrip(DyeColor.RED))), "strips were left over");
        } finally {
            // Closes the menu, empties the inventory and removes the table for the tests that
            // follow.
            player.m_6915_();
            player.m_150109_().m_6211_();
            level.m_46597_(table, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void numberKeyThreeThenSneakUsingOpensTheJadeBottleInHotbarSlotThree() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        // Inventory slot 2 is the third hotbar slot.
        player.m_150109_().m_6836_(2, new ItemStack(AlchemyContent.BOTTLE.get()));
        KeyMapping shift = minecraft.f_91066_.f_92090_;
        try {
            // 51 is the GLFW key code for the digit 3. It is pressed and released to select that
            // slot.
            minecraft.f_91068_.m_90893_(0L, 51, 0, 1, 0);
            minecraft.f_91068_.m_90893_(0L, 51, 0, 0, 0);
            // Holds sneak, and the tick after it passes the selected slot and the sneak state to
            // the server before the use click.
            shift.m_7249_(true);
            game.tick();
            rightClick();
            game.tick();

            // The check is on the server player's open menu, not a client screen.
            assertInstanceOf(JadeBottleMenu.class, player.f_36096_);
        } finally {
            shift.m_7249_(false);
            player.m_6915_();
            player.m_150109_().m_6211_();
            // Key 49, the digit 1, moves the selection back to the first hotbar slot.
            minecraft.f_91068_.m_90893_(0L, 49, 0, 1, 0);
            minecraft.f_91068_.m_90893_(0L, 49, 0, 0, 0);
            game.tick();
        }
    }

    @Test
    void theLastThoughtSpentOnASuppressedStepKeepsThatStep() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        ModAttachments.CultivationData original = ModAttachments.getData(player);
        KeyMapping forward = minecraft.f_91066_.f_92085_;
        // Another mod's stun: it zeroes the forward step after the keys were read.
        Consumer<MovementInputUpdateEvent> stun = event -> event.getInput().f_108567_ = 0.0F;
        // The stand-in has no GLFW window, so the guard's physical key test is swapped out.
        Field physical = ThoughtInputGuard.class.getDeclaredField("physicalInput");
        physical.setAccessible(true);
        Object glfw = physical.get(null);
        try {
            // The replacement reports no key as physically held.
            physical.set(null, (Predicate<InputConstants.Key>) key -> false);
            // Leaves exactly one thought to spend. The cap is raised to at least 1 so that a
            // thought of 1 does not exceed it.
            ModAttachments.setData(player, original.withMaxThoughts(Math.max(1, original.maxThoughts())).withThoughts(1));
            ServerEvents.syncPlayerData(player);
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, MovementInputUpdateEvent.class, stun);
            minecraft.setWindowActive(true);
            // Marks the window active and grabs the mouse, so the client takes the held forward
            // key as game input.
            minecraft.f_91067_.m_91601_();
            forward.m_7249_(true);
            game.tick();

            // Zero thoughts shows the single thought was spent, and a forward impulse of 1.0 shows
            // the step survived the stun.
            assertEquals(0, ModAttachments.getData(player).thoughts());
            assertEquals(1.0F, minecraft.f_91074_.f_108618_.f_108567_, "the spent thought did not keep the step");
        } finally {
            forward.m_7249_(false);
            minecraft.f_91067_.m_91602_();
            minecraft.setWindowActive(false);
            MinecraftForge.EVENT_BUS.unregister(stun);
            ModAttachments.setData(player, original);
            ServerEvents.syncPlayerData(player);
            // Puts the saved physical-input test back into the static field.
            physical.set(null, glfw);
        }
    }

    /** A right click (the use key) through the client's mouse. */
    private static void rightClick() {
        // Button 1 is the right button. Action 1 presses it and action 0 releases it.
        Minecraft.m_91087_().f_91067_.m_91530_(0L, 1, 1, 0);
        Minecraft.m_91087_().f_91067_.m_91530_(0L, 1, 0, 0);
    }

    /** A left click at the widget's centre, in the screen's (scaled GUI) coordinates. */
    private static void click(Minecraft minecraft, BlockBreakingSettingsScreen screen, AbstractWidget widget) {
        // scale is the window width divided by the screen's width, and the widget centre (its x
        // plus half its width) is multiplied by it. For example, a widget at x 40 with width 100
        // has a centre of 90, which stays 90 when the ratio is 1.
        double scale = minecraft.m_91268_().m_85445_() / (double) screen.f_96543_;
        double x = (widget.m_252754_() + widget.m_5711_() / 2.0) * scale;
        double y = (widget.m_252907_() + widget.m_93694_() / 2.0) * scale;
        // The screen returns false when nothing takes the click, so missing the row fails the test
        // here.
        assertTrue(screen.m_6375_(x, y, 0));
    }
}
