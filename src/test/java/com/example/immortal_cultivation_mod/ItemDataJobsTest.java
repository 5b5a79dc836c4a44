/*
 * Plays item features through the shared integrated game's server player and client: the qi pouch
 * storing and returning a block, a flame seed placing a spirit flame, the water-avoiding pearl
 * under water, the debug time dial and stat editor, a wool-and-shears recipe, a body tempering
 * pill and the hair table's second page. Tests act as a player would. They use stacks on both
 * sides, click menu slots by index and screens by pixel, or send the payload a button sends, then
 * tick the game and check the resulting state. Each test undoes its blocks, stacks, screens and
 * stored tags in a finally block so later tests on the same player start alike. The helpers at the
 * end perform the use, click, pouch-opening and crafting-slot steps.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.flame.SpiritFlameEntity;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.hair.HairData;
import com.example.immortal_cultivation_mod.hair.client.HairScreen;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.network.DebugTimePayloads;
import com.example.immortal_cultivation_mod.network.DebugWeaponEditorPayloads;
import com.example.immortal_cultivation_mod.screen.DebugStatEditorScreen;
import com.example.immortal_cultivation_mod.screen.DebugTimeScreen;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorMenu;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;
import com.example.immortal_cultivation_mod.spell.BodyCultivation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.CuriosHost;
import standin.IntegratedGame;

/** Items played as a player: the qi pouch, flame seeds, the pearl, debug tools, recipes, pills and the hair table. */
class ItemDataJobsTest {
    /**
     * Reused across suites: startGame only starts a game when none is running.
     */
    private static IntegratedGame game;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
    }

    @Test
    void aQiPouchStoresABlockAndGivesItBackAfterReopening() {
        // The plot needs the pouch dimension's flat void; where the stand-in world fills its ground, the cells are not empty.
        assumeTrue(game.level(QiPouchWorld.DIMENSION).m_8055_(new BlockPos(0, 5, 0)).m_60795_(), "the pouch dimension is not a void yet");
        ServerPlayer player = game.player();
        ItemStack pouch = new ItemStack(ModItems.QI_POUCH.get());
        ItemStack log = new ItemStack(ModItems.LINGMU_LOG.get());
        // Makes hotbar slot 0 the held slot, so the pouch set in the main hand sits in slot 0 and
        // the log in slot 1 is a separate stack.
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, pouch);
        player.m_150109_().m_6836_(1, log.m_41777_());
        try {
            // The pouch's screen opens from this server menu; the server side is checked.
            QiPouchMenu menu = openPouch(player, pouch);
            // PLAYER_SLOT_START + 27 is hotbar slot 0 in the pouch menu, so + 1 reaches the log in
            // slot 1; QUICK_MOVE is the shift-click that sends it into the pouch.
            menu.m_150399_(QiPouchMenu.PLAYER_SLOT_START + 27 + 1, 0, ClickType.QUICK_MOVE, player);
            assertFalse(player.m_150109_().m_36063_(log), "the log was not put into the pouch");
            // The menu is closed between the two openings, so the second check proves the block
            // stays stored while the pouch is shut.
            player.m_6915_();

            menu = openPouch(player, pouch);
            // Pouch cell 0 is menu slot 0; the stored log must show there after reopening.
            assertTrue(menu.m_38853_(0).m_7993_().m_150930_(log.m_41720_()), "the stored log is not in the pouch");
            // Shift-clicking the cell back out must return the log to the player's inventory.
            menu.m_150399_(0, 0, ClickType.QUICK_MOVE, player);
            assertTrue(player.m_150109_().m_36063_(log), "the log did not come back");
        } finally {
            player.m_6915_();
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void aShiftClickedStackOfLogsPutsOneLogIntoTheQiPouch() {
        // Same precondition as the first pouch test: without a void at that cell, the test is
        // skipped, not failed.
        assumeTrue(game.level(QiPouchWorld.DIMENSION).m_8055_(new BlockPos(0, 5, 0)).m_60795_(), "the pouch dimension is not a void yet");
        ServerPlayer player = game.player();
        ItemStack pouch = new ItemStack(ModItems.QI_POUCH.get());
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, pouch);
        // Three logs in one stack check that a single shift-click stores only one block, not the
        // whole stack.
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.LINGMU_LOG.get(), 3));
        QiPouchMenu menu = openPouch(player, pouch);
        try {
            menu.m_150399_(QiPouchMenu.PLAYER_SLOT_START + 27 + 1, 0, ClickType.QUICK_MOVE, player);
            // Slot 1 keeps 2 of the 3 logs when exactly one went in.
            assertEquals(2, player.m_150109_().m_8020_(1).m_41613_(), "not exactly one log went into the pouch");
        } finally {
            // Shift-clicks the first three pouch cells back out so no stored block stays in the
            // pouch world for later tests, even when the assertion failed.
            for (int cell = 0; cell < 3; cell++) {
                menu.m_150399_(cell, 0, ClickType.QUICK_MOVE, player);
            }
            player.m_6915_();
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void aFlameSeedUsedOnTheGroundPlacesItsSpiritFlame() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        // The target block sits one below and four ahead in z of the player's feet; the next line
        // clears the cell above with the state the cleanup uses, leaving room for the flame.
        BlockPos ground = player.m_20183_().m_7918_(0, -1, 4);
        level.m_46597_(ground, Blocks.f_50069_.m_49966_());
        level.m_46597_(ground.m_7494_(), Blocks.f_50016_.m_49966_());
        ItemStack seeds = new ItemStack(item("flame_seed_crimson"), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, seeds);
        // A box grown by one block around the cell above the target, so a flame placed there, or
        // slightly off, is still counted.
        AABB around = new AABB(ground.m_7494_()).m_82400_(1.0D);
        try {
            // Uses the seed stack on the top face of the target block, as a right-click on the
            // ground would.
            player.f_8941_.m_7179_(player, level, seeds, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false));
            // Exactly one spirit flame must appear for one use.
            assertEquals(1, level.m_45976_(SpiritFlameEntity.class, around).size());
            // The two-seed stack drops to 1, so one seed is spent per use.
            assertEquals(1, seeds.m_41613_());
        } finally {
            // Any flame placed inside the box is discarded, and the emptied hand follows.
            level.m_45976_(SpiritFlameEntity.class, around).forEach(flame -> flame.m_146870_());
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void theWaterAvoidingPearlKeepsTheWearerBreathingUnderWater() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        BlockPos feet = player.m_20183_();
        // Equipping returns true only when the charm slot accepted the pearl; the test stops here
        // otherwise.
        assertTrue(CuriosHost.equip(player, "charm", 0, new ItemStack(ModItems.WATER_AVOIDING_PEARL.get())));
        // Water at both the feet and the head cell puts the player fully under water.
        level.m_46597_(feet, Blocks.f_49990_.m_49966_());
        level.m_46597_(feet.m_7494_(), Blocks.f_49990_.m_49966_());
        try {
            // One hundred ticks under water; the pearl must still be worn afterwards, and the
            // effect it grants must be active.
            game.tick(100);
            assertTrue(CultivationAccessoryItem.isEquipped(player, ModItems.WATER_AVOIDING_PEARL.get()), "the pearl broke");
            assertTrue(player.m_21023_(MobEffects.f_19608_));
        } finally {
            level.m_46597_(feet, Blocks.f_50016_.m_49966_());
            level.m_46597_(feet.m_7494_(), Blocks.f_50016_.m_49966_());
            CuriosHost.unequip(player, "charm", 0);
            // The effect is removed along with the water and the pearl, so later tests do not
            // start with it.
            player.m_21195_(MobEffects.f_19608_);
        }
    }

    @Test
    void theDebugToolsOpenTheTimeDialThatMovesTheDayAndTheStatPages() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            ItemStack controller = new ItemStack(ModItems.DEBUG_TIME_CONTROLLER.get());
            player.m_21008_(InteractionHand.MAIN_HAND, controller);
            // The time controller is used on both sides, then one tick lets its screen open on the
            // client.
            use(player, controller);
            game.tick();
            assertInstanceOf(DebugTimeScreen.class, minecraft.f_91080_);
            // The dial's confirm button: six hours ahead at full speed.
            long before = level.m_46468_();
            // The target time of day is six thousand ticks ahead, wrapped into one day: for
            // example, before = 20000 gives target = 26000 mod 24000 = 2000.
            int target = (int) Math.floorMod(before + 6000, 24000L);
            // Sends what the dial's confirm button sends, with no screen click; the 5 is passed as
            // it stands.
            PacketDistributor.sendToServer(new DebugTimePayloads.ServerboundStartFastForward(target, 5));
            game.tick(300);
            // At least six thousand ticks of day time must have passed within the 300 ticks
            // waited.
            assertTrue(level.m_46468_() - before >= 6000, "the day did not move forward");
            // The time must have stopped within 300 ticks after the target, wrapped: target 2000
            // and a day time of 26100 give (26100 − 2000) mod 24000 = 100, which passes.
            assertTrue(Math.floorMod(level.m_46468_() - target, 24000L) < 300, "the day stopped away from the target");

            ItemStack editor = new ItemStack(ModItems.DEBUG_STAT_EDITOR.get());
            player.m_21008_(InteractionHand.MAIN_HAND, editor);
            use(player, editor);
            game.tick();
            assertInstanceOf(DebugStatEditorScreen.class, minecraft.f_91080_);
            // Its weapon tab sends this payload; the editor's menu opens on the server.
            PacketDistributor.sendToServer(new DebugWeaponEditorPayloads.Open());
            game.tick();
            // The server's open menu, not the client screen, is checked, since the payload opens
            // the editor menu on the server.
            assertInstanceOf(DebugWeaponEditorMenu.class, player.f_36096_);
        } finally {
            player.m_6915_();
            minecraft.m_91152_(null);
            // Closing the screen grabs the mouse; releasing it again is what ItemJobsTest's
            // existing note explains.
            minecraft.f_91067_.m_91602_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void woolAndShearsInTheCraftingGridGiveWoolStrips() {
        ServerPlayer player = game.player();
        InventoryMenu menu = player.f_36095_;
        try {
            // Wool in crafting-grid slot 1 and shears in slot 2 of the player's own inventory
            // menu, each placed through the carried-stack helper.
            place(player, menu, 1, new ItemStack(Items.f_41870_));
            place(player, menu, 2, new ItemStack(Items.f_42574_));
            // The result slot is read straight after placement, without a tick, so the recipe must
            // already be matched.
            ItemStack result = menu.m_38853_(InventoryMenu.RESULT_SLOT).m_7993_();
            assertEquals(ModItems.woolStrip(net.minecraft.world.item.DyeColor.WHITE), result.m_41720_());
            // One wool and the shears give three white wool strips.
            assertEquals(3, result.m_41613_());

            // A PICKUP click on the result slot takes the crafted stack onto the cursor, which
            // consumes the ingredients.
            menu.m_150399_(InventoryMenu.RESULT_SLOT, 0, ClickType.PICKUP, player);
            assertEquals(3, menu.m_142621_().m_41613_());
            assertTrue(menu.m_38853_(1).m_7993_().m_41619_(), "the wool was not used up");
            // The shears stay in their slot with one point of damage, not consumed.
            assertEquals(1, menu.m_38853_(2).m_7993_().m_41773_(), "the shears stay with one point of wear");
        } finally {
            // Empties the cursor and the grid, then passes the grid back to the menu.
            menu.m_142503_(ItemStack.f_41583_);
            menu.m_39730_().m_6211_();
            menu.m_6199_(menu.m_39730_());
        }
    }

    @Test
    void takingABodyTemperingPillTempersTheBody() {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        ItemStack pills = new ItemStack(ModItems.BODY_TEMPERING_PILL.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, pills);
        try {
            // Uses one pill on both sides through the use helper.
            use(player, pills);
            // One pill raises physical attack by exactly 1 over the captured value.
            assertEquals(before.physicalAttack() + 1, ModAttachments.getData(player).physicalAttack());
            assertEquals(1, pills.m_41613_());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // The pill-use counter tag is removed as well as the data restored, so later pill
            // tests do not start with a used count.
            player.getPersistentData().m_128473_(BodyCultivation.BODY_TEMPERING_PILL_USES);
            ModAttachments.setData(player, before);
        }
    }

    @Test
    void theHairTableAppliesAStyleFromItsSecondPage() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        Minecraft minecraft = Minecraft.m_91087_();
        // The hair table goes two blocks along x from the player's feet.
        BlockPos table = player.m_20183_().m_7918_(2, 0, 0);
        level.m_46597_(table, HairContent.TABLE.get().m_49966_());
        try {
            // Using the table opens its screen on the client, which the next line checks.
            game.useItemOn(table, Direction.UP, InteractionHand.MAIN_HAND);
            HairScreen screen = assertInstanceOf(HairScreen.class, minecraft.f_91080_);
            game.tick();
            // Goes to page two, then one tick before clicking a card on it.
            click(screen, "hair.ui.next");
            game.tick();
            // The last card of page two (style 19): column 5, row 2 of the 79 by 85 grid.
            assertTrue(screen.m_6375_(screen.getGuiLeft() + 201 + 4 * 79 + 38, screen.getGuiTop() + 80 + 85 + 40, 0));
            click(screen, "hair.ui.apply");
            game.tick();
            // Style index 19 is the card clicked, and the apply button must have made it the worn
            // hair.
            assertEquals(19, HairData.style(HairData.equipped(player, "hair")), "the twentieth style is not worn");
        } finally {
            minecraft.m_91152_(null);
            player.m_6915_();
            CuriosHost.unequip(player, "hair", 0);
            // Clears the recent-colours list that applying a style stores, together with
            // unequipping the hair slot.
            player.getPersistentData().m_128469_("PlayerPersisted").m_128473_("HairRecentColors");
            level.m_46597_(table, Blocks.f_50016_.m_49966_());
        }
    }

    /** A right click in the air: the client's use, then the server's. */
    private static void use(ServerPlayer player, ItemStack stack) {
        Minecraft minecraft = Minecraft.m_91087_();
        stack.m_41682_(minecraft.f_91073_, minecraft.f_91074_, InteractionHand.MAIN_HAND);
        stack.m_41682_(game.overworld(), player, InteractionHand.MAIN_HAND);
    }

    /** A left click at the centre of the screen's button with this label. */
    private static void click(HairScreen screen, String label) {
        // Matches the widget whose displayed text equals the given string exactly, so the labels
        // here are the raw keys as the screen shows them; a missing label throws.
        AbstractWidget widget = screen.m_6702_().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.m_6035_().getString().equals(label)).findFirst().orElseThrow();
        // The click at the widget's centre must be reported as handled.
        assertTrue(screen.m_6375_(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, 0));
    }

    private static QiPouchMenu openPouch(ServerPlayer player, ItemStack pouch) {
        // Opening the pouch is a plain use; the server's open menu afterwards must be a
        // QiPouchMenu, which is returned for slot clicks.
        use(player, pouch);
        return assertInstanceOf(QiPouchMenu.class, player.f_36096_);
    }

    /** Carries the stack and clicks it into the menu slot. */
    private static void place(ServerPlayer player, InventoryMenu menu, int slot, ItemStack stack) {
        // The stack becomes the cursor stack, and a PICKUP click drops it into the slot.
        menu.m_142503_(stack);
        menu.m_150399_(slot, 0, ClickType.PICKUP, player);
        // An empty cursor afterwards proves the slot accepted the whole stack.
        assertTrue(menu.m_142621_().m_41619_());
    }

    private static Item item(String path) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", path));
        // A path with no registered item yields Items.f_41852_, so a misspelt path fails here with
        // the path as its message.
        assertNotEquals(Items.f_41852_, item, path);
        return item;
    }
}
