/*
 * Drives one new player, on one freshly started game, through the dao guidance chapters in order,
 * asserting after each stage that the guidance's persistent tag marks that chapter completed.
 * Progress is made as a client would make it: raw key events through the keyboard handler, widget
 * presses and mouse clicks on the open screen, item use, and combat payloads sent to the server,
 * with game ticks between steps so server and client catch up. The stages share the same player,
 * world and inventory and run strictly one after another. The helpers locate the cave chest, find
 * items in containers, bring an item to the hotbar and select it, place a target ahead of the
 * player, and turn widgets into presses or clicks.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.CultivationStatScreen;
import com.example.immortal_cultivation_mod.screen.GenderSelectionScreen;
import com.example.immortal_cultivation_mod.screen.MethodLearningScreen;
import com.example.immortal_cultivation_mod.screen.ScrollLearningScreen;
import com.example.immortal_cultivation_mod.screen.SpellSelectionScreen;
import com.example.immortal_cultivation_mod.screen.SpiritRootSelectionScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Fox;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

/** A new player on a new world follows the dao guidance from the starting cave to cultivator combat. */
class NewWorldGuidanceJobsTest {
    /**
     * Static so the static helpers can reach the game; it is assigned once at the start of the
     * test method, and every helper depends on that having happened.
     */
    private static IntegratedGame game;

    @Test
    void aNewPlayerFollowsTheGuidanceFromTheCaveToCultivatorCombat() {
        IntegratedGame.Options options = new IntegratedGame.Options();
        options.playerName = "Newcomer";
        options.printMessages = false;
        game = IntegratedGame.start(options);
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91067_.m_91602_();
        ServerPlayer player = game.player();
        // Twenty ticks pass before the guidance tag is read, so the cave target is taken from
        // state the server has already ticked.
        game.tick(20);

        // enlightenment: the guidance points at the starting cave near the spawn, whose chest holds the pill.
        CompoundTag state = guidance();
        BlockPos spawn = game.overworld().m_220360_();
        int caveX = state.m_128451_("CaveTargetX");
        int caveZ = state.m_128451_("CaveTargetZ");
        // The cave target must lie within 1,000 blocks of the world spawn, measured on X and Z
        // only; for example, a cave 600 blocks east and 800 blocks south is exactly 1,000 away and
        // passes.
        assertTrue(Math.hypot(caveX - spawn.m_123341_(), caveZ - spawn.m_123343_()) <= 1_000, "cave at " + caveX + "," + caveZ);
        // chestNear returns the first container found in a 33 by 33 column area around the target,
        // or null, which the next assertion reports together with the target coordinates.
        BlockPos chest = chestNear(game.overworld(), caveX, caveZ);
        assertNotNull(chest, "no chest in the cave at " + caveX + "," + caveZ);
        // The player is placed one block up, centred on the block beside the chest on +Z, so the
        // chest is in reach for the use that follows.
        player.m_6021_(chest.m_123341_() + 0.5, chest.m_123342_() + 1, chest.m_123343_() + 1.5);
        game.tick();
        game.useItemOn(chest, Direction.UP, InteractionHand.MAIN_HAND);
        // slotHolding returns -1 when no slot matches, which the next assertion turns into a
        // readable failure.
        int pillSlot = slotHolding(((Container) game.overworld().m_7702_(chest)), ModItems.ENLIGHTENMENT_PILL.get());
        assertTrue(pillSlot >= 0, "the cave chest holds no enlightenment pill");
        // The chest's slot index is reused as the menu slot index, which works because a chest
        // menu lists the chest's own slots first; QUICK_MOVE then moves the pill out of the chest
        // into the player's inventory.
        minecraft.f_91072_.m_171799_(player.f_36096_.f_38840_, pillSlot, 0, ClickType.QUICK_MOVE, minecraft.f_91074_);
        game.tick();
        player.m_6915_();
        game.tick(20);
        assertCompleted("enlightenment");

        // initial_path: eat the pill, answer the enlightenment, open the stat menu (K).
        hold(ModItems.ENLIGHTENMENT_PILL.get());
        game.useItem(InteractionHand.MAIN_HAND);
        game.tick();
        // The spirit-root screen must be the one open after the pill is used, and pressing its
        // first widget replaces it with the gender screen checked on the next line.
        press(assertInstanceOf(SpiritRootSelectionScreen.class, minecraft.f_91080_), 0);
        GenderSelectionScreen gender = assertInstanceOf(GenderSelectionScreen.class, minecraft.f_91080_);
        // Widgets 0 and then 2 are pressed by their position in the screen's widget list, so
        // reordering that screen's widgets breaks these two steps.
        press(gender, 0);
        press(gender, 2);
        game.tick();
        // The stage string must be exactly this value after the enlightenment screens are
        // answered.
        assertEquals("练气前期", ModAttachments.getData(player).cultivationLevel());
        // The mapping is pressed directly rather than through a keyboard event; the tick that
        // follows lets the client react and open the stat screen.
        ModKeyMappings.OPEN_STAT_MENU.get().press();
        game.tick();
        assertInstanceOf(CultivationStatScreen.class, minecraft.f_91080_);
        minecraft.m_91152_(null);
        game.tick(20);
        assertCompleted("initial_path");

        // qi_entry: meditate (C) until qi has been gathered, then activate the breathing manual the guidance gave.
        key(ModKeyMappings.MEDITATE, 1);
        key(ModKeyMappings.MEDITATE, 0);
        game.tick(300);
        key(ModKeyMappings.MEDITATE, 1);
        key(ModKeyMappings.MEDITATE, 0);
        game.tick(20);
        hold(ModItems.BASIC_BREATHING_METHOD.get());
        game.useItem(InteractionHand.MAIN_HAND);
        game.tick();
        ((AbstractButton) assertInstanceOf(MethodLearningScreen.class, minecraft.f_91080_).m_6702_().get(0)).m_5691_();
        minecraft.m_91152_(null);
        game.tick(20);
        assertCompleted("qi_entry");

        // first_spells: learn the wind blade from its scroll, equip it (J), cast it three times (G).
        hold(ModItems.WIND_BLADE_SCROLL.get());
        game.useItem(InteractionHand.MAIN_HAND);
        game.tick();
        Screen scroll = assertInstanceOf(ScrollLearningScreen.class, minecraft.f_91080_);
        // The learn button is found by a label containing learn_button rather than by its index;
        // orElseThrow fails the test if the scroll screen has no such button.
        scroll.m_6702_().stream().filter(AbstractButton.class::isInstance).map(AbstractButton.class::cast)
                .filter(button -> button.m_6035_().getString().contains("learn_button")).findFirst().orElseThrow().m_5691_();
        minecraft.m_91152_(null);
        game.tick();
        key(ModKeyMappings.OPEN_SPELL_SELECTION, 1);
        key(ModKeyMappings.OPEN_SPELL_SELECTION, 0);
        game.tick();
        // Unlike press, click goes through the mouse handler at the widget's position, so the
        // spell selection screen's own mouse handling is exercised.
        click(assertInstanceOf(SpellSelectionScreen.class, minecraft.f_91080_), 0);
        // Qi is set to 100 before every cast, so each of the three casts starts from the same
        // amount; the key is held for 3 ticks and 60 ticks pass before the next cast.
        for (int cast = 0; cast < 3; cast++) {
            ModAttachments.setData(player, ModAttachments.getData(player).withQi(100));
            key(ModKeyMappings.CAST_PREPARED_SPELL, 1);
            game.tick(3);
            key(ModKeyMappings.CAST_PREPARED_SPELL, 0);
            game.tick(60);
        }
        game.tick(20);
        assertCompleted("first_spells");

        // spiritual_sense: open the sense (V) and notice a fox hidden behind a plank wall.
        ServerLevel level = game.overworld();
        BlockPos feet = player.m_20183_();
        for (int x = -1; x <= 1; x++) {
            // Fills a wall 3 wide (x from -1 to 1) and 3 high (y from 0 to 2), two blocks along +Z
            // from the player's feet; the fox is placed at z + 4.5, on the far side of it.
            for (int y = 0; y <= 2; y++) level.m_46597_(feet.m_7918_(x, y, 2), Blocks.f_50705_.m_49966_());
        }
        Fox fox = EntityType.f_20452_.m_20615_(level);
        fox.m_21557_(true);
        fox.m_6034_(feet.m_123341_() + 0.5, feet.m_123342_(), feet.m_123343_() + 4.5);
        level.m_7967_(fox);
        key(ModKeyMappings.SPIRITUAL_SENSE, 1);
        key(ModKeyMappings.SPIRITUAL_SENSE, 0);
        game.tick(60);
        assertCompleted("spiritual_sense");
        // The fox is removed and the same nine wall positions are reset, so the wall is gone
        // before the combat stage begins.
        fox.m_146870_();
        for (int x = -1; x <= 1; x++) {
            for (int y = 0; y <= 2; y++) level.m_46597_(feet.m_7918_(x, y, 2), Blocks.f_50016_.m_49966_());
        }

        // cultivator_combat: five sword attacks, a heavy technique, qi poured into the sword (X), an arrow noticed.
        hold(Items.f_42411_);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        ModKeyMappings.TOGGLE_COMBAT_MODE.get().press();
        game.tick(20);
        // Before each of the five ATTACK_NORMAL payloads the zombie is put two blocks ahead of the
        // player and its health is set again, and 25 ticks pass between attacks.
        for (int attack = 0; attack < 5; attack++) {
            inFront(zombie, 2);
            zombie.m_21153_(zombie.m_21233_());
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(CombatPayloads.ATTACK_NORMAL, zombie.m_19879_(), 0L));
            game.tick(25);
        }
        inFront(zombie, 2);
        zombie.m_21153_(zombie.m_21233_());
        // The heavy technique is sent as ATTACK_BEGIN, followed 40 ticks later by ATTACK_HEAVY
        // against the same zombie.
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(CombatPayloads.ATTACK_BEGIN, zombie.m_19879_(), 0L));
        game.tick(40);
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(CombatPayloads.ATTACK_HEAVY, zombie.m_19879_(), 0L));
        game.tick(25);
        // Qi is set to 100 again before the inject key, just as before each spell cast.
        ModAttachments.setData(player, ModAttachments.getData(player).withQi(100));
        ModKeyMappings.INJECT_QI.get().press();
        game.tick(20);
        // The arrow is created with the zombie as its shooter and placed two blocks along +Z from
        // the player, one block up; its motion vector (0, 0, -1.5) points back at the player, for
        // the arrow-noticed step.
        Arrow arrow = new Arrow(level, zombie);
        arrow.m_6034_(player.m_20185_(), player.m_20186_() + 1, player.m_20189_() + 2);
        arrow.m_20256_(new Vec3(0, 0, -1.5));
        level.m_7967_(arrow);
        game.tick(30);
        zombie.m_146870_();
        assertCompleted("cultivator_combat");
    }

    private static CompoundTag guidance() {
        // The tag is read anew on every call, so it always reflects the latest guidance state.
        return game.player().getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG);
    }

    private static void assertCompleted(String chapter) {
        // The failure message prints the whole guidance tag, which shows the chapters that did
        // complete.
        assertTrue(guidance().m_128469_("Completed").m_128471_(chapter), chapter + " is not completed: " + guidance());
    }

    /**
     * Scans every column within 16 blocks of (x, z) on both axes, each over the level's full
     * height range, and returns the first position holding a RandomizableContainerBlockEntity, or
     * null. The order is dx, then dz, then y upward, so the result is the lowest container in the
     * first matching column, not the nearest one, and any randomizable container counts, not only
     * chests.
     */
    private static BlockPos chestNear(ServerLevel level, int x, int z) {
        for (int dx = -16; dx <= 16; dx++) {
            for (int dz = -16; dz <= 16; dz++) {
                for (int y = level.m_141937_(); y < level.m_151558_(); y++) {
                    BlockPos pos = new BlockPos(x + dx, y, z + dz);
                    BlockEntity entity = level.m_7702_(pos);
                    if (entity instanceof RandomizableContainerBlockEntity) return pos;
                }
            }
        }
        return null;
    }

    private static int slotHolding(Container container, Item item) {
        // A linear scan in which the first matching slot wins; -1 means no slot holds the item.
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            if (container.m_8020_(slot).m_150930_(item)) return slot;
        }
        return -1;
    }

    /** Picks the hotbar slot holding the item by its number key, as a player would. */
    private static void hold(Item item) {
        List<ItemStack> items = game.player().m_150109_().f_35974_;
        for (int slot = 0; slot < items.size(); slot++) {
            if (items.get(slot).m_150930_(item)) {
                // Only indices 0 to 8 of the main list are hotbar slots; an item found further in
                // is swapped with slot 0 and then selected from slot 0.
                if (slot >= 9) {
                    ItemStack moved = items.get(slot);
                    items.set(slot, items.get(0));
                    items.set(0, moved);
                    slot = 0;
                }
                // The key code is 49 plus the hotbar slot, so slot 0 sends 49 and slot 8 sends 57;
                // a press is followed by a release.
                Minecraft.m_91087_().f_91068_.m_90893_(0L, 49 + slot, 0, 1, 0);
                Minecraft.m_91087_().f_91068_.m_90893_(0L, 49 + slot, 0, 0, 0);
                game.tick();
                return;
            }
        }
        // When no slot holds the item, one is added to the inventory and the method calls itself
        // to select it.
        game.player().m_150109_().m_36054_(new ItemStack(item));
        hold(item);
    }

    private static void inFront(Zombie zombie, double distance) {
        ServerPlayer player = game.player();
        // The vertical part of the look vector is dropped before normalising, so the zombie stays
        // at the player's height. Looking straight along +X with a distance of 2 puts it two
        // blocks ahead on X, at the same Z.
        Vec3 look = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
        zombie.m_6034_(player.m_20185_() + look.f_82479_ * distance, player.m_20186_(), player.m_20189_() + look.f_82481_ * distance);
        zombie.m_20256_(Vec3.f_82478_);
    }

    /**
     * Presses the widget at that index directly, without any mouse input; the cast fails if it is
     * not an AbstractButton.
     */
    private static void press(Screen screen, int button) {
        ((AbstractButton) screen.m_6702_().get(button)).m_5691_();
    }

    private static void key(Supplier<KeyMapping> mapping, int action) {
        // Sends a raw key event for the key the mapping is currently bound to, so rebinding the
        // mapping changes the code sent; callers use 1 for down and 0 for up.
        Minecraft.m_91087_().f_91068_.m_90893_(0L, mapping.get().getKey().m_84873_(), 0, action, 0);
    }

    /**
     * The widget's centre in GUI units is multiplied by the window's GUI scale to get window
     * pixels, followed by a move, a press and a release. For example, a button at x 100 with width
     * 50 at scale 2 is clicked at pixel x 250.
     */
    private static void click(Screen screen, int index) {
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractWidget button = (AbstractWidget) screen.m_6702_().get(index);
        double scale = minecraft.m_91268_().m_85449_();
        minecraft.f_91067_.m_91561_(0L, (button.m_252754_() + button.m_5711_() / 2.0D) * scale,
                (button.m_252907_() + button.m_93694_() / 2.0D) * scale);
        minecraft.f_91067_.m_91530_(0L, 0, 1, 0);
        minecraft.f_91067_.m_91530_(0L, 0, 0, 0);
    }
}
