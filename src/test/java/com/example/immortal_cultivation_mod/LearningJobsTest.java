/*
 * Drives the mod's learning and soul features through the same client and server calls a player's
 * clicks cause, inside one shared integrated game. Manuals, the stele, insights and banners are
 * used through `use` or `useStele`, and each then ticks the game so payloads and screens settle
 * before anything is asserted. Tests that change cultivation data, blocks, game mode or entities
 * restore them in `finally` blocks. The after-each hook closes the screen, releases the mouse,
 * respawns a dead player and empties the main hand, so the order the tests run in does not matter.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.entity.CultivatorCorpseEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ShihunfanEntity;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.LearningMatchScreen;
import com.example.immortal_cultivation_mod.screen.LingqiTrajectoryScreen;
import com.example.immortal_cultivation_mod.screen.MethodLearningScreen;
import com.example.immortal_cultivation_mod.screen.SteleSpellEditorScreen;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;
import standin.CuriosHost;

/** Method manuals, stele learning, learning sessions, corpse arts and souls, played as a player does. */
class LearningJobsTest {
    /**
     * Shared by every test; `startGame` reuses a game that is already running in this JVM rather
     * than starting a second one.
     */
    private static IntegratedGame game;
    /** Where the stele stands: beside the player. */
    private static BlockPos stele;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
        // The mouse is released at startup too, for the same reason the after-each hook gives.
        Minecraft.m_91087_().f_91067_.m_91602_();
        // Two blocks along x and two along z from the player's block: near enough to use, but not
        // under the player.
        stele = game.player().m_20183_().m_7918_(2, 0, 2);
    }

    @AfterEach
    void closeScreen() {
        // Closing a screen grabs the mouse; release it, or the thought guard reads keys through GLFW.
        Minecraft.m_91087_().m_91152_(null);
        Minecraft.m_91087_().f_91067_.m_91602_();
        // A test that kills the player would otherwise leave the next test with a dead player.
        if (!game.player().m_6084_()) game.respawn();
        game.player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void theDariBatiAndCorpseRefiningManualsEachActivateTheirMethod() {
        assertActivates(ModItems.DARI_BATI_METHOD.get(), CultivationMethods.DARI_BATI_JUE);
        assertActivates(ModItems.CORPSE_REFINING_SECRET.get(), CultivationMethods.JIUYOU_LIANSHI_JUE);
    }

    /**
     * Opens the manual's learning screen, presses its first button and checks the active method;
     * the player's previous data is restored even when an assertion fails.
     */
    private static void assertActivates(Item manual, String methodId) {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        ItemStack stack = new ItemStack(manual);
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        try {
            use(stack);
            MethodLearningScreen screen = assertInstanceOf(MethodLearningScreen.class, Minecraft.m_91087_().f_91080_);
            // The first button is the activate button; a method the table lacks shows only "Done".
            AbstractButton activate = (AbstractButton) screen.m_6702_().get(0);
            assertEquals("screen.immortal_cultivation_mod.activate_method_button", activate.m_6035_().getString());
            activate.m_5691_();
            game.tick(2);
            // The button's effect reaches the server as a payload, so it is read after two ticks
            // rather than straight after the click.
            assertEquals(methodId, ModAttachments.getData(player).activeCultivationMethod());
        } finally {
            ModAttachments.setData(player, before);
        }
    }

    @Test
    void aSpellBoundInTheSteleEditorIsTaughtByTheStele() {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        // Sets a cultivation level on top of the saved data, which the stele's learning game
        // appears to need; `before` stays untouched for restoring.
        ModAttachments.setData(player, before.withCultivationLevel("练气前期"));
        GeoRockBlockEntity placed = placeStele();
        try {
            // In creative, the debug eye key turns the eye on; using the stele then opens its editor.
            player.f_8941_.changeGameModeForPlayer(GameType.CREATIVE);
            ModKeyMappings.DEBUG_EYE.get().press();
            game.tick();
            assertTrue(ModPayloads.isDebugEyeEnabled(player));
            useStele();
            SteleSpellEditorScreen editor = assertInstanceOf(SteleSpellEditorScreen.class, Minecraft.m_91087_().f_91080_);
            // The editor shows nine rows at a time; the wheel scrolls down to the spell's row.
            String fireball = ModSpells.get("fireball").name().getString();
            // The loop is capped at the number of spells, so a missing row ends the loop and the
            // following click fails instead of the test scrolling forever; each pass scrolls one
            // notch down.
            for (int i = 0; i < ModSpells.all().size() && button(editor, fireball) == null; i++) {
                editor.m_6050_(0.0D, 0.0D, -1.0D);
            }
            button(editor, fireball).m_5691_();
            game.tick();
            // The spell chosen in the editor is stored on the stele's block entity.
            assertEquals("fireball", placed.steleSpellId());

            // With the eye off, the stele opens its trajectory game; the complete button's payload teaches the spell.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundToggleDebugEyePayload());
            player.f_8941_.changeGameModeForPlayer(GameType.SURVIVAL);
            game.tick();
            useStele();
            LingqiTrajectoryScreen trajectory = assertInstanceOf(LingqiTrajectoryScreen.class, Minecraft.m_91087_().f_91080_);
            // Sends the completion payload directly with the screen's token and its required point
            // count, both read by reflection, rather than playing the trajectory game.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundCompleteLearningGamePayload(
                    token(trajectory), intField(trajectory, "requiredPoints")));
            game.tick();
            assertTrue(ModAttachments.getData(player).knownSpells().contains("fireball"));
        } finally {
            player.f_8941_.changeGameModeForPlayer(GameType.SURVIVAL);
            // The eye's state also lives in a persistent tag; removing it keeps the eye from
            // staying on in later tests.
            player.getPersistentData().m_128473_("ImmortalCultivationDebugEye");
            ModAttachments.setData(player, before);
            // Replaces the stele so later tests place it on an empty spot.
            game.overworld().m_46597_(stele, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void afterClosingATrajectoryGameANewInsightStarts() {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        ModAttachments.setData(player, before.withCultivationLevel("练气前期"));
        // The spell is set on the block entity directly, skipping the editor.
        placeStele().setSteleSpellId("fireball");
        try {
            useStele();
            Screen trajectory = assertInstanceOf(LingqiTrajectoryScreen.class, Minecraft.m_91087_().f_91080_);
            // Key code 256 is GLFW's Escape, which closes the trajectory screen the way a player
            // would.
            trajectory.m_7933_(256, 0, 0);
            game.tick();

            ItemStack insight = new ItemStack(ModItems.RESTRICTION_INSIGHT.get());
            player.m_21008_(InteractionHand.MAIN_HAND, insight);
            use(insight);
            assertInstanceOf(LearningMatchScreen.class, Minecraft.m_91087_().f_91080_);
        } finally {
            // Closes whatever screen is open, including the match screen, so it doesn't stay open
            // after the test.
            Minecraft.m_91087_().f_91080_.m_7379_();
            game.tick();
            ModAttachments.setData(player, before);
            game.overworld().m_46597_(stele, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void aKilledCultivatorLeavesASoulThatThePlantedBannerGathers() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        // Souls and corpses other deaths (earlier tests' players) left here would count too.
        level.m_6443_(SoulEntity.class, player.m_20191_().m_82400_(32.0D), e -> true).forEach(SoulEntity::m_146870_);
        level.m_6443_(CultivatorCorpseEntity.class, player.m_20191_().m_82400_(32.0D), e -> true).forEach(CultivatorCorpseEntity::m_146870_);
        game.tick();
        // Sneak-use plants the banner in front of the player.
        plantBanner(player);
        // Takes the first banner within 8 blocks; the earlier cleanup does not remove banners, so
        // this assumes none is left nearby.
        ShihunfanEntity planted = level.m_6443_(ShihunfanEntity.class, player.m_20191_().m_82400_(8.0D), e -> true).get(0);

        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        npc.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        level.m_7967_(npc);
        game.tick();
        float health = player.m_21223_();
        // At most 200 hits of 500, one per tick, stopping as soon as the cultivator dies; the
        // field reset before each hit lets every hit land instead of being absorbed.
        for (int i = 0; i < 200 && npc.m_6084_(); i++) {
            npc.f_19802_ = 0;
            npc.m_6469_(player.m_269291_().m_269075_(player), 500.0F);
            game.tick();
        }
        // Puts back the health read before the fight, so any damage taken there does not carry
        // into later tests.
        player.m_21153_(health);
        assertFalse(npc.m_6084_());
        List<CultivatorCorpseEntity> corpses = level.m_6443_(CultivatorCorpseEntity.class,
                new AABB(npc.m_20183_()).m_82400_(2.0D), e -> true);
        // Exactly one corpse within two blocks of where the cultivator died.
        assertEquals(1, corpses.size());
        // Twenty ticks give the soul time to reach the planted banner.
        game.tick(20);

        // Picking the banner up hands back the stack with what it gathered.
        game.interact(planted, InteractionHand.MAIN_HAND);
        ItemStack carried = player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(ModItems.SHIHUNFAN.get())).findFirst().orElseThrow();
        // One kill is expected to give exactly 1.0 gathered, within 1e-6.
        assertEquals(1.0D, ShihunfanItem.getSoulAmount(carried), 1.0E-6);
        // Removes the carried banner so later tests don't find it in the inventory.
        carried.m_41774_(1);
        corpses.forEach(corpse -> corpse.m_146870_());
    }

    /** Sneak-uses a new soul banner from the main hand. */
    private void plantBanner(ServerPlayer player) {
        ItemStack banner = new ItemStack(ModItems.SHIHUNFAN.get());
        player.m_21008_(InteractionHand.MAIN_HAND, banner);
        KeyMapping shift = Minecraft.m_91087_().f_91066_.f_92090_;
        shift.m_7249_(true);
        game.tick();
        use(banner);
        shift.m_7249_(false);
        game.tick();
    }

    @Test
    void aBannerPlantedWhileLookingAtOpenAirStandsTwoBlocksAhead() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        game.tick();
        // Faces yaw 0 and pitch 0 and requires a 6-block ray to miss; if a block were in view, the
        // banner would go to the targeted block instead of being placed in open air.
        assertEquals(HitResult.Type.MISS, player.m_19907_(6.0D, 0.0F, false).m_6662_(), "a block is in view");
        plantBanner(player);
        List<ShihunfanEntity> planted = level.m_6443_(ShihunfanEntity.class, player.m_20191_().m_82400_(8.0D), e -> true);
        try {
            assertEquals(1, planted.size());
            Vec3 offset = planted.get(0).m_20182_().m_82546_(player.m_20182_());
            // Only the horizontal distance is checked; with a tolerance of 0.5, any distance from
            // 1.5 to 2.5 passes.
            assertEquals(2.0D, Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_), 0.5D);
        } finally {
            planted.forEach(ShihunfanEntity::m_146870_);
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aPlayerWearingTheSoulAnchorPearlBecomesALivingCorpseInsteadOfDying() {
        ServerPlayer player = game.player();
        // The pearl goes in charm slot 0; the assertion fails if the slot can't take it.
        assertTrue(CuriosHost.equip(player, "charm", 0, new ItemStack(ModItems.SOUL_ANCHOR_PEARL.get())));
        try {
            // A thousand points of damage is far beyond the player's health, so only the pearl can
            // keep the player alive.
            player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);

            assertTrue(player.m_6084_());
            assertTrue(CultivationAccessoryItem.isLivingCorpse(player));
            // The pearl is consumed when the player becomes a living corpse, and the corpse-path
            // guidance step is marked as completed.
            assertFalse(CultivationAccessoryItem.hasSoulAnchorPearl(player));
            assertTrue(player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG)
                    .m_128469_("Completed").m_128471_("corpse_path"));
        } finally {
            CultivationAccessoryItem.clearLivingCorpse(player);
            CuriosHost.unequip(player, "charm", 0);
            // Heals the player to full, so the 1000-point hit has no effect on later tests.
            player.m_21153_(player.m_21233_());
        }
    }

    /**
     * Placing the block creates its block entity at the same position; the cast assumes the
     * stele's entity is a `GeoRockBlockEntity`.
     */
    private static GeoRockBlockEntity placeStele() {
        game.overworld().m_46597_(stele, ModBlocks.DUNWU_STELE.get().m_49966_());
        return (GeoRockBlockEntity) game.overworld().m_7702_(stele);
    }

    /** Right click on the stele with an empty hand. */
    private static void useStele() {
        ServerPlayer player = game.player();
        player.f_8941_.m_7179_(player, game.overworld(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(stele), Direction.UP, stele, false));
        game.tick();
    }

    /** Right click in the air: the client's use, then the server's. */
    private static void use(ItemStack stack) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The client's use opens screens such as the learning screens; the server's use applies
        // the item's effects. Both are needed for a full right click.
        stack.m_41682_(minecraft.f_91073_, minecraft.f_91074_, InteractionHand.MAIN_HAND);
        stack.m_41682_(game.overworld(), game.player(), InteractionHand.MAIN_HAND);
        game.tick();
    }

    /**
     * Returns null when no button carries the label, so callers can scroll and look again.
     */
    private static AbstractButton button(Screen screen, String label) {
        return screen.m_6702_().stream().filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                .filter(button -> button.m_6035_().getString().equals(label)).findFirst().orElse(null);
    }

    /** The session token the server gave the trajectory screen (its complete button sends it back). */
    private static long token(LingqiTrajectoryScreen screen) {
        try {
            Field field = LingqiTrajectoryScreen.class.getDeclaredField("token");
            field.setAccessible(true);
            return field.getLong(screen);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test with the reflection error as its cause.
            throw new AssertionError(e);
        }
    }

    private static int intField(LingqiTrajectoryScreen screen, String name) {
        try {
            Field field = LingqiTrajectoryScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
