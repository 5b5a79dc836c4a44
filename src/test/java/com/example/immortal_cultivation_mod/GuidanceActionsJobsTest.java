/*
 * Runs two guidance checks on the shared integrated game and its single player. The first holds a
 * sword, presses the inject-qi key and expects the combat chapter's objective index to move from 2
 * to 3. The second places a ding over crimson fire, shift-clicks a slip and materials in through
 * the client screen and presses forge. It then expects the special-forge entry in the guidance
 * tag's Observed compound to read 1. Before each test, the player's cultivation data is captured
 * and the inventory and guidance tag are wiped; after each test they are wiped again and the data
 * is restored, so the tests can run in any order.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.DingScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

/** Guidance objectives whose actions are recorded where the player does them. */
class GuidanceActionsJobsTest {
    /**
     * Shared with the other suites: startGame only starts a new game when IntegratedGame.current()
     * returns null, so every class drives the same world and player.
     */
    private static IntegratedGame game;
    /**
     * Cultivation data as it was before the test; the qi test replaces it with a realm-and-qi
     * copy, and reset() writes this value back.
     */
    private ModAttachments.CultivationData original;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
        // The same mouse release ItemJobsTest performs after closing a screen, done once here
        // before any key is pressed through the client.
        Minecraft.m_91087_().f_91067_.m_91602_();
    }

    @BeforeEach
    void freshGuidance() {
        ServerPlayer player = game.player();
        // Read before anything changes, so reset() can put back exactly what the previous test
        // left.
        original = ModAttachments.getData(player);
        player.m_150109_().m_6211_();
        // Dropping the whole ROOT_TAG compound clears every chapter's progress, so discover() and
        // the index written below start from nothing.
        player.getPersistentData().m_128473_(DaoGuidanceSystem.ROOT_TAG);
    }

    @AfterEach
    void reset() {
        ServerPlayer player = game.player();
        player.m_150109_().m_6211_();
        player.getPersistentData().m_128473_(DaoGuidanceSystem.ROOT_TAG);
        // Restoring last keeps the attachment consistent even when an assertion failed midway.
        ModAttachments.setData(player, original);
    }

    @Test
    void pouringQiIntoASwordWithTheInjectKeyMeetsTheCombatChaptersQiObjective() {
        ServerPlayer player = game.player();
        // Fifty qi gives the inject key something to pour; syncPlayerData runs before the key
        // press so the synced data matches the data just set.
        ModAttachments.setData(player, original.withCultivationLevel("练气前期").withQi(50));
        ServerEvents.syncPlayerData(player);
        // The combat chapter stands at its third objective (manage_qi) after the attacks and the technique.
        DaoGuidanceSystem.discover(player, "cultivator_combat");
        // discover() has created the guidance compound under ROOT_TAG; the ObjectiveIndex entry is
        // written straight into it, and the assertion reads the same path.
        CompoundTag state = player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG);
        // Index 2 is the third objective, manage_qi; a successful injection should move it to 3.
        state.m_128469_("ObjectiveIndex").m_128405_("cultivator_combat", 2);
        ItemStack sword = new ItemStack(Items.f_42411_);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);

        // Pressing only marks the key; nothing happens until the game ticks.
        ModKeyMappings.INJECT_QI.get().press();
        // Two ticks let the key be handled and its result reach the server before the checks.
        game.tick(2);

        // Qi in the sword proves the injection itself happened; the index check after it proves
        // the guidance recorded the action.
        assertTrue(QiInfusedWeapon.getQi(player.m_21205_()) > 0, "no qi went into the sword");
        assertEquals(3, player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG)
                .m_128469_("ObjectiveIndex").m_128451_("cultivator_combat"));
    }

    @Test
    void forgingInTheDingOverACrimsonFlameIsObservedAsASpecialForge() {
        ServerPlayer player = game.player();
        // One block up and three blocks toward negative z from the player's feet; the flame goes
        // in the cell below the ding.
        BlockPos pos = player.m_20183_().m_7918_(0, 1, -3);
        // The fire is set before the ding so the ding is placed over it.
        game.overworld().m_46597_(pos.m_7495_(), ModBlocks.CRIMSON_FIRE.get().m_49966_());
        game.overworld().m_46597_(pos, ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        DingBlockEntity ding = (DingBlockEntity) game.overworld().m_7702_(pos);
        ItemStack[] stacks = {new ItemStack(ModItems.THROWING_KNIFE_YUJIAN.get()),
                new ItemStack(item("jingtie_motherstone"), 2), new ItemStack(item("spirit_stone"), 16)};
        // Hotbar slots 1 to 3, leaving slot 0 empty so the right-click below is made with an empty
        // hand.
        for (int i = 0; i < stacks.length; i++) player.m_150109_().m_6836_(1 + i, stacks[i]);
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            // Right-click the ding, shift-click the slip and materials in, press the forge button.
            player.f_8941_.m_7179_(player, game.overworld(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
            // The server-side right-click has already opened the ding's screen on the client, so
            // it can be read straight away.
            DingScreen screen = assertInstanceOf(DingScreen.class, minecraft.f_91080_);
            // Key 340 is held down (fourth argument 1) for the whole loop, so each click is the
            // shift-click the comment above describes; it is released with 0 afterwards.
            minecraft.f_91068_.m_90893_(0L, 340, 0, 1, 0);
            for (int i = 0; i < stacks.length; i++) {
                // DING_SLOTS + 27 is hotbar slot 0 in the ding menu, so + 1 + i reaches hotbar
                // slots 1 to 3, where the stacks were put.
                Slot slot = screen.m_6262_().m_38853_(DingMenu.DING_SLOTS + 27 + 1 + i);
                // Slot coordinates are offsets of the slot's corner from the GUI origin; adding 8
                // clicks the middle of the 16-pixel slot.
                screen.m_6375_(screen.getGuiLeft() + slot.f_40220_ + 8, screen.getGuiTop() + slot.f_40221_ + 8, 0);
            }
            minecraft.f_91068_.m_90893_(0L, 340, 0, 0, 0);
            // The first Button among the screen's widgets is taken as the forge button;
            // ItemJobsTest.pressForge makes the same choice.
            AbstractWidget forge = (AbstractWidget) screen.m_6702_().stream().filter(Button.class::isInstance).findFirst().orElseThrow();
            screen.m_6375_(forge.m_252754_() + forge.m_5711_() / 2.0, forge.m_252907_() + forge.m_93694_() / 2.0, 0);
            assertTrue(ding.isForging(), "the forging did not start over the crimson flame");
            // Four hundred ticks, the same total the knife test in ItemJobsTest waits for the
            // forging to finish.
            game.tick(400);

            // A count of exactly 1 shows this forge was observed once as a special forge and not
            // counted twice.
            assertEquals(1, player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG)
                    .m_128469_("Observed").m_128451_("guide_special_forge"));
        } finally {
            // Cleanup order: close the client screen, close the server menu, empty the ding, then
            // replace the ding and the fire below it with the same block state.
            minecraft.m_91152_(null);
            player.m_6915_();
            ding.m_6211_();
            game.overworld().m_46597_(pos, Blocks.f_50016_.m_49966_());
            game.overworld().m_46597_(pos.m_7495_(), Blocks.f_50016_.m_49966_());
        }
    }

    /**
     * Looks up one of this mod's items by path; unlike the other suites' helper, it does not check
     * the result against the registry's fallback.
     */
    private static net.minecraft.world.item.Item item(String path) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", path));
    }
}
