/*
 * Tests items and the ding through the shared integrated game, mostly by driving the real client
 * and server paths. These cover scroll learning by payload, forging and brewing in a ding over a
 * campfire through its screen, a muffle-sound talisman and poisoned food. They also cover blood
 * use and grudge as a living corpse, picking up a huge blood drop, the last soup sip and the
 * companion seal's reach command. The ding tests share helpers: placeDingOverFire sets a campfire
 * with a ding above it, openDing loads hotbar slots 1 onward and shift-clicks them in, and
 * pressForge clicks the first button. removeDing then closes the menu, empties the ding and clears
 * both blocks. Most tests restore data, hands and tags in finally blocks so the next test meets
 * the same player.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import com.example.immortal_cultivation_mod.alchemy.AlchemyContent;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.BloodDropEntity;
import com.example.immortal_cultivation_mod.entity.TalismanActivationEntity;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.DingScreen;
import com.example.immortal_cultivation_mod.screen.ScrollLearningScreen;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.CuriosHost;
import standin.IntegratedGame;

class ItemJobsTest {
    /** Hotbar slot 0 in the ding's menu: 32 ding slots, then 27 inventory slots, then the hotbar. */
    private static final int MENU_HOTBAR = DingMenu.DING_SLOTS + 27;

    /**
     * Shared across suites; a running game is reused.
     */
    private static IntegratedGame game;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
    }

    @Test
    void readingASpellScrollAndPressingLearnAddsTheSpellToTheKnownSpells() {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        // The realm is set first so the scroll offers the spell; the captured data is written back
        // in finally.
        ModAttachments.setData(player, before.withCultivationLevel("练气前期"));
        ItemStack scroll = new ItemStack(ModItems.FIREBALL_SCROLL.get());
        player.m_21008_(InteractionHand.MAIN_HAND, scroll);
        try {
            // Right click: the client's use, then the server's; the server offers the spell and the screen opens.
            Minecraft minecraft = Minecraft.m_91087_();
            scroll.m_41682_(minecraft.f_91073_, minecraft.f_91074_, InteractionHand.MAIN_HAND);
            scroll.m_41682_(game.overworld(), player, InteractionHand.MAIN_HAND);
            game.tick();
            assertInstanceOf(ScrollLearningScreen.class, minecraft.f_91080_);

            // The learn button sends this payload.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundLearnSpellPayload("fireball"));
            // Two ticks give the payload time to reach the server and the spell to be added.
            game.tick(2);
            assertTrue(ModAttachments.getData(player).knownSpells().contains("fireball"));
        } finally {
            // Closing the screen grabs the mouse; release it again, or the thought guard's client tick
            // reads the physical keys through GLFW, which the stand-in has no native library for.
            Minecraft.m_91087_().m_91152_(null);
            Minecraft.m_91087_().f_91067_.m_91602_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            ModAttachments.setData(player, before);
        }
    }

    @Test
    void forgingAThrowingKnifeInTheDingPutsTheForgedKnifeInTheDing() {
        // placeDingOverFire lifts the offset by one, so this ding sits one block up and three
        // along x; the brewing test uses −3 so the two never share blocks.
        DingBlockEntity ding = placeDingOverFire(new BlockPos(3, 0, 0));
        ServerPlayer player = game.player();
        DingScreen screen = openDing(player, ding,
                new ItemStack(ModItems.THROWING_KNIFE_YUJIAN.get()),
                new ItemStack(item("jingtie_motherstone"), 2),
                new ItemStack(item("spirit_stone"), 16));
        // The client's screen shows a menu of its own, built for the server's container id.
        DingMenu clientMenu = screen.m_6262_();
        // The menus are distinct objects but share the container id, which is how the client's
        // clicks are matched to the server's menu.
        assertNotSame(player.f_36096_, clientMenu);
        assertEquals(player.f_36096_.f_38840_, clientMenu.f_38840_);

        pressForge(screen);
        assertTrue(ding.isForging());
        // One tick lets the forging flag's data slot sync to the client menu.
        game.tick();
        assertTrue(clientMenu.forging(), "the forging flag's data slot did not reach the client's menu");
        // With the tick above, this waits 400 ticks in all for the forge to finish.
        game.tick(399);

        assertFalse(ding.isForging());
        // The forged knife must be in the ding, and the motherstone consumed; dingHolds skips slot
        // 0.
        assertTrue(dingHolds(ding, item("throwing_knife")), "no forged knife in the ding");
        assertFalse(dingHolds(ding, item("jingtie_motherstone")));
        // Called only on success; a failed assertion leaves the ding and campfire in place.
        removeDing(player, ding);
    }

    @Test
    void brewingQinglingPillsInTheDingYieldsThePillsWithTheBrewersFortune() {
        DingBlockEntity ding = placeDingOverFire(new BlockPos(-3, 0, 0));
        ServerPlayer player = game.player();
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        // Luck 100 is set only for the brew, then restored after the 450 ticks and before the
        // checks, so it must be the brewer's luck at brewing time that counts.
        ModAttachments.setData(player, before.withLuck(100));
        DingScreen screen = openDing(player, ding,
                new ItemStack(AlchemyContent.FORMULAS.get("qingling").get()),
                new ItemStack(item("qingling_grass"), 3),
                new ItemStack(item("spirit_stone"), 64));

        pressForge(screen);
        game.tick(450);
        ModAttachments.setData(player, before);

        ItemStack pills = ItemStack.f_41583_;
        // Scans slots from 1; when several slots hold qingling pills, the last one found is
        // checked.
        for (int slot = 1; slot < DingBlockEntity.SLOT_COUNT; slot++) {
            if (ding.m_8020_(slot).m_150930_(AlchemyContent.pill("qingling"))) pills = ding.m_8020_(slot);
        }
        // Three pills, and a fourth when the brewer's fortune rolls an extra one.
        assertTrue(pills.m_41613_() == 3 || pills.m_41613_() == 4, "qingling yields three pills");
        // The pill stack records its formula id in its raw pill data, and the fortune tag marks
        // the luck roll as applied.
        assertEquals("qingling", PillData.raw(pills).m_128461_("Formula"));
        assertTrue(FateCrafting.tags(pills).m_128471_("icmFortuneAlchemy"), "the pills did not take the brewer's fortune");
        removeDing(player, ding);
    }

    @Test
    void usingAMuffleSoundTalismanConsumesOneAndQuietsThePlayerWhenItBurns() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        ItemStack talismans = new ItemStack(ModItems.LIANSHENG_TALISMAN.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, talismans);
        // Key of the persistent long that records until when the player stays quiet.
        String quietUntil = "immortal_cultivation_mod:talisman_quiet_until";
        try {
            // Used only on the server; the stack of two must drop to one and one activation entity
            // must appear.
            talismans.m_41682_(level, player, InteractionHand.MAIN_HAND);
            assertEquals(1, talismans.m_41613_());
            // Searches four blocks around the player's box for the talisman entity.
            AABB around = player.m_20191_().m_82400_(4.0D);
            assertEquals(1, level.m_45976_(TalismanActivationEntity.class, around).size());

            // After the float phase plus two ticks, the quiet-until time must lie past the current
            // game time.
            game.tick(TalismanActivationEntity.FLOAT_TICKS + 2);
            assertTrue(player.getPersistentData().m_128454_(quietUntil) > level.m_46467_());
            // Once the burn phase has passed as well, the activation entity must be gone.
            game.tick(TalismanActivationEntity.BURN_TICKS);
            assertTrue(level.m_45976_(TalismanActivationEntity.class, around).isEmpty());
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.getPersistentData().m_128473_(quietUntil);
        }
    }

    @Test
    void rightClickingFoodWithLethalPoisonInTheOffHandPoisonsItAndItPoisonsWhoeverEatsIt() {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.STEAMED_BUN.get()));
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.LETHAL_POISON.get()));
        // Food level 10 leaves the player hungry enough to eat, which the second use needs.
        CompoundTag hungry = new CompoundTag();
        hungry.m_128405_("foodLevel", 10);
        player.m_36324_().m_38715_(hungry);
        try {
            // With the poison in the off hand, the first use poisons the bun and spends the
            // poison, without starting to eat.
            game.useItem(InteractionHand.MAIN_HAND);
            assertTrue(player.m_21206_().m_41619_(), "the poison is spent on the food");
            assertFalse(player.m_6117_(), "poisoning is not eating");

            // The second use starts eating; forty ticks are enough to finish the bun.
            game.useItem(InteractionHand.MAIN_HAND);
            game.tick(40);
            assertTrue(player.m_21205_().m_41619_(), "the bun is eaten");
            // The effect comes from eating the poisoned bun, not from the poison item.
            assertTrue(player.m_21023_(ModEffects.SHIDU.get()));
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            player.m_21195_(ModEffects.SHIDU.get());
        }
    }

    @Test
    void aLivingCorpseUsingBloodGainsGrudgeAndSneakingUsesTheWholeStack() {
        // An earlier test may have left the player dead; respawning gives a live player to kill.
        if (!game.player().m_6084_()) {
            game.respawn();
        }
        ServerPlayer player = game.player();
        assertTrue(CuriosHost.equip(player, "charm", 0, new ItemStack(ModItems.SOUL_ANCHOR_PEARL.get())));
        // Dying with the soul anchor pearl worn makes the player a living corpse, which the first
        // assertion checks.
        player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOOD.get(), 20));
        // The client's sneak key; holding it down is what makes the second use take the whole
        // stack.
        KeyMapping shift = Minecraft.m_91087_().f_91066_.f_92090_;
        try {
            assertTrue(CultivationAccessoryItem.isLivingCorpse(player));
            game.useItem(InteractionHand.MAIN_HAND);
            // One use without sneaking turns one blood into one grudge and leaves 19.
            assertEquals(1L, UndeadControl.grudge(player));
            assertEquals(19, player.m_21205_().m_41613_());

            shift.m_7249_(true);
            // A tick after pressing lets the sneak state reach the server before the use.
            game.tick();
            game.useItem(InteractionHand.MAIN_HAND);
            // The remaining 19 blood add 19 grudge: 1 + 19 = 20, and the hand ends empty.
            assertEquals(20L, UndeadControl.grudge(player));
            assertTrue(player.m_21205_().m_41619_(), "blood left " + player.m_21205_().m_41613_());
        } finally {
            // The key is released and ticked before the rest of the cleanup, so no later test
            // starts sneaking.
            shift.m_7249_(false);
            game.tick();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            CultivationAccessoryItem.clearLivingCorpse(player);
            CuriosHost.unequip(player, "charm", 0);
            // Healing to the maximum follows clearing the living-corpse state, giving the next
            // test a normal, healthy player.
            player.m_21153_(player.m_21233_());
        }
    }

    @Test
    void aCreativePlayerWithAFullInventoryTakesAHugeBloodDropWithinATick() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        // Fills every main inventory slot with full stacks so the drop finds no free room.
        for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
            player.m_150109_().f_35974_.set(i, new ItemStack(Items.f_42406_, 64));
        }
        // The ability flag that, going by the test's name, makes the player creative; it is
        // cleared in finally.
        player.m_150110_().f_35937_ = true;
        // The drop carries Long.MAX_VALUE.
        BloodDropEntity drop = new BloodDropEntity(level, player.m_20185_(), player.m_20186_(), player.m_20189_(), Long.MAX_VALUE);
        drop.m_32061_();
        level.m_7967_(drop);
        try {
            // The whole pickup must finish inside one tick, with the tick cut off after twenty
            // seconds.
            assertTimeoutPreemptively(Duration.ofSeconds(20), () -> game.tick());
            assertFalse(drop.m_6084_(), "the drop was not taken");
        } finally {
            drop.m_146870_();
            player.m_150110_().f_35937_ = false;
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void aLivingCorpseAtTheGrudgeLimitKeepsTheBloodItsPendantCannotTurnIntoGrudge() {
        if (!game.player().m_6084_()) {
            game.respawn();
        }
        ServerPlayer player = game.player();
        assertTrue(CuriosHost.equip(player, "charm", 0, new ItemStack(ModItems.SOUL_ANCHOR_PEARL.get())));
        player.f_19802_ = 0;
        player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);
        assertTrue(CuriosHost.equip(player, "necklace", 0, new ItemStack(ModItems.BLOOD_FANG_PENDANT.get())));
        // Grudge already stands at MAX_GRUDGE, with blood in slot 1 and crystals in slot 2 as food
        // the pendant could convert.
        player.getPersistentData().m_128356_(UndeadControl.TAG_GRUDGE, UndeadControl.MAX_GRUDGE);
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.BLOOD.get(), 18));
        player.m_150109_().m_6836_(2, new ItemStack(ModItems.BLOOD_CRYSTAL.get(), 4));
        try {
            assertTrue(CultivationAccessoryItem.isLivingCorpse(player));
            // After 41 ticks both stacks must be unchanged and the grudge still at its maximum:
            // nothing is eaten that cannot become grudge.
            game.tick(41);
            assertEquals(18, player.m_150109_().m_8020_(1).m_41613_(), "blood eaten");
            assertEquals(4, player.m_150109_().m_8020_(2).m_41613_(), "crystals eaten");
            assertEquals(UndeadControl.MAX_GRUDGE, UndeadControl.grudge(player));
        } finally {
            player.m_150109_().m_6211_();
            player.getPersistentData().m_128473_(UndeadControl.TAG_GRUDGE);
            CultivationAccessoryItem.clearLivingCorpse(player);
            CuriosHost.unequip(player, "necklace", 0);
            CuriosHost.unequip(player, "charm", 0);
            player.m_21153_(player.m_21233_());
        }
    }

    @Test
    void drinkingTheLastNuomiSoupLeavesTheBowlInHand() {
        if (!game.player().m_6084_()) {
            game.respawn();
        }
        ServerPlayer player = game.player();
        // The held slot, emptied by the last sip, is the inventory's first free slot.
        player.m_150109_().f_35977_ = 0;
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NUOMI_ZHOU.get()));
        try {
            // Drunk by holding the right mouse button.
            Minecraft.m_91087_().f_91067_.m_91602_();
            Minecraft.m_91087_().f_91067_.m_91530_(0L, 1, 1, 0);
            game.tick(40);
            Minecraft.m_91087_().f_91067_.m_91530_(0L, 1, 0, 0);
            // The empty bowl replaces the soup in the hand, and exactly one bowl exists in the
            // inventory.
            assertTrue(player.m_21205_().m_150930_(Items.f_42399_), "in hand: " + player.m_21205_());
            assertEquals(1, player.m_150109_().m_18947_(Items.f_42399_));
        } finally {
            player.m_150109_().m_6211_();
        }
    }

    private static Item item(String path) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("immortal_cultivation_mod", path));
        assertNotEquals(Items.f_41852_, item, path);
        return item;
    }

    /** A lidless ding a few blocks from the player with a lit campfire under it. */
    private static DingBlockEntity placeDingOverFire(BlockPos offset) {
        ServerLevel level = game.overworld();
        // One block above the player's feet plus the offset, with the campfire in the cell below.
        BlockPos pos = game.player().m_20183_().m_121955_(offset).m_7494_();
        level.m_46597_(pos.m_7495_(), Blocks.f_50684_.m_49966_());
        BlockState state = ModBlocks.CU_TIE_XIAODING.get().m_49966_();
        level.m_46597_(pos, state);
        return (DingBlockEntity) level.m_7702_(pos);
    }

    /**
     * Puts the stacks in the hotbar after the (empty) selected slot, right-clicks the ding and
     * shift-clicks them into it on the screen the client opens; returns that screen.
     */
    private static DingScreen openDing(ServerPlayer player, DingBlockEntity ding, ItemStack... stacks) {
        // Empties the hand first so the right-click below is made with nothing held.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        for (int i = 0; i < stacks.length; i++) {
            player.m_150109_().m_6836_(1 + i, stacks[i]);
        }
        BlockPos pos = ding.m_58899_();
        player.f_8941_.m_7179_(player, game.overworld(), ItemStack.f_41583_, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        Minecraft minecraft = Minecraft.m_91087_();
        DingScreen screen = assertInstanceOf(DingScreen.class, minecraft.f_91080_);
        // Key 340 is held for every click in the loop and released in finally, even when an
        // assertion fails.
        minecraft.f_91068_.m_90893_(0L, 340, 0, 1, 0);
        try {
            for (int i = 0; i < stacks.length; i++) {
                // MENU_HOTBAR + 1 + i maps hotbar slot 1 + i to its index in the ding menu.
                Slot slot = screen.m_6262_().m_38853_(MENU_HOTBAR + 1 + i);
                assertTrue(screen.m_6375_(screen.getGuiLeft() + slot.f_40220_ + 8, screen.getGuiTop() + slot.f_40221_ + 8, 0));
                // Each source hotbar slot must end empty, so the whole stack went in.
                assertTrue(player.m_150109_().m_8020_(1 + i).m_41619_(), "slot " + (1 + i) + " not moved into the ding");
            }
        } finally {
            minecraft.f_91068_.m_90893_(0L, 340, 0, 0, 0);
        }
        return screen;
    }

    /** Clicks the screen's forge button. */
    private static void pressForge(DingScreen screen) {
        // Takes the first Button widget as the forge button and clicks its centre; the click must
        // be handled.
        AbstractWidget button = (AbstractWidget) screen.m_6702_().stream().filter(Button.class::isInstance).findFirst().orElseThrow();
        assertTrue(screen.m_6375_(button.m_252754_() + button.m_5711_() / 2.0, button.m_252907_() + button.m_93694_() / 2.0, 0));
    }

    private static void removeDing(ServerPlayer player, DingBlockEntity ding) {
        // Closes the server menu before emptying the ding, then sets the ding cell and the
        // campfire below it to the same block state.
        player.m_6915_();
        ding.m_6211_();
        game.overworld().m_46597_(ding.m_58899_(), Blocks.f_50016_.m_49966_());
        game.overworld().m_46597_(ding.m_58899_().m_7495_(), Blocks.f_50016_.m_49966_());
    }

    private static boolean dingHolds(DingBlockEntity ding, Item item) {
        // Slot 0 is skipped; only slots 1 up to SLOT_COUNT − 1 are searched.
        for (int slot = 1; slot < DingBlockEntity.SLOT_COUNT; slot++) {
            if (ding.m_8020_(slot).m_150930_(item)) return true;
        }
        return false;
    }

    @Test
    void theCompanionsReachAtOpenAirPlacesNoBlock() {
        ServerPlayer player = game.player();
        ModAttachments.CultivationData before = ModAttachments.getData(player);
        ModAttachments.setData(player, before.withCultivationLevel("金丹前期"));
        // Moves the player to 0.5, 64, 0.5 with both angles at 0, so the reach looks straight
        // ahead into open air.
        player.m_6021_(0.5D, 64.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.XUANJIN_SEAL.get()));
        try {
            game.useItem(InteractionHand.MAIN_HAND);
            // The bound seal goes to the next slot; the hand takes a block. The second seal is open.
            player.m_150109_().m_6836_(1, player.m_21205_());
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LINGMU_LOG.get()));
            // Writes 2 into the companion's Seal entry before the reach command runs.
            XuanjinCompanion.state(player).m_128405_("Seal", 2);

            // The command runs with a log in hand; the log count must stay 1.
            game.runCommand("/xuanjin reach");

            assertEquals(1, player.m_21205_().m_41613_(), "the log was placed");
            // Checks every block in the 15 by 15 by 15 cube around the player, so a log placed
            // anywhere near fails the test.
            for (BlockPos pos : BlockPos.m_121940_(player.m_20183_().m_7918_(-7, -7, -7), player.m_20183_().m_7918_(7, 7, 7))) {
                assertFalse(game.overworld().m_8055_(pos).m_60713_(ModBlocks.LINGMU_LOG.get()), "a log stands at " + pos);
            }
        } finally {
            Minecraft.m_91087_().m_91152_(null);
            Minecraft.m_91087_().f_91067_.m_91602_();
            player.m_150109_().m_6211_();
            // Removes the companion's whole state compound so later tests start with no bound
            // seal.
            player.getPersistentData().m_128473_(XuanjinCompanion.KEY);
            ModAttachments.setData(player, before);
        }
    }
}
