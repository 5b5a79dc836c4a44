/*
 * Runs client-and-server scenarios on a shared integrated game: NPC dialogue, gifts, teaching and
 * quests; magic center formation screens and teleport linking; the void portal and falling inside
 * it; and bleeding damage at the Jindan stage. setUp reuses the running game or starts one, closes
 * any open screen and stores the player's cultivation data; tearDown closes screens again and
 * writes that data back. Each test acts as a player would, clicking widgets found by their exact
 * label and reading what the open screen received from the server, and undoes what it placed or
 * changed in a finally block.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.client.NpcClientData;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CosmicVoidPortalEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcCultivation;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.externalpower.ExternalPowerConfig;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelMenu;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelScreen;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.screen.NpcDataScreen;
import com.example.immortal_cultivation_mod.screen.NpcOptionScreen;
import com.example.immortal_cultivation_mod.world.CosmicVoidGravity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class NpcFormationJobsTest {
    /**
     * Set in every setUp, either to the game already running or to a newly started one.
     */
    private IntegratedGame game;
    /**
     * A snapshot of the player's cultivation data taken in setUp; tests derive their stage changes
     * from it, and tearDown writes it back so a raised stage does not leak into later tests.
     */
    private ModAttachments.CultivationData original;

    @BeforeEach
    void setUp() {
        // A game that is already running is reused instead of a second one being started.
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) minecraft.m_91152_(null);
        // A closed screen leaves the mouse grabbed; the client's thought-input guard would then poll GLFW.
        minecraft.f_91067_.m_91602_();
        ServerPlayer player = game.player();
        // Taken before any test changes the data, so tearDown can restore exactly this value.
        original = ModAttachments.getData(player);
        player.m_150109_().m_6211_();
        player.m_21153_(player.m_21233_());
    }

    @AfterEach
    void tearDown() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) minecraft.m_91152_(null);
        minecraft.f_91067_.m_91602_();
        ServerPlayer player = game.player();
        // This runs even when a test failed, so the next test starts from the stored data.
        ModAttachments.setData(player, original);
        player.m_150109_().m_6211_();
    }

    @Test
    void greetingAnNpcBringsItsDialogueAndAGiftRaisesItsFriendship() throws Exception {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        // A fixed UUID keeps everything the NPC derives from its identity the same on every run.
        npc.m_20084_(UUID.fromString("00000000-0000-0000-0000-00000000b029"));
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3);
        level.m_7967_(npc);
        try {
            game.tick();
            // Interacting opens the NPC screen; its talk button must exist, or button() throws.
            game.interact(npc, InteractionHand.MAIN_HAND);
            // Buttons are looked up by the exact text of their label.
            click(button("screen.immortal_cultivation_mod.npc.action.talk"));
            assertInstanceOf(NpcOptionScreen.class, minecraft.f_91080_);
            click(button("screen.immortal_cultivation_mod.npc.talk.greet"));
            game.tick();
            NpcClientData talked = shownData();
            // Only the prefix of the status key is checked, so any greeting variant is accepted.
            assertTrue(talked.statusKey().startsWith("npc.dialogue.greet."), talked.statusKey());
            // Families are parents and siblings, named "role·name".
            assertTrue(talked.family().size() >= 2 && talked.family().get(0).startsWith("父亲·"), talked.family().toString());

            click(button("screen.immortal_cultivation_mod.npc.back"));
            click(button("screen.immortal_cultivation_mod.npc.action.interact"));
            // Three items are put in hand just before the gift button is clicked, because the gift
            // is taken from the held stack.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42587_, 3));
            click(button("screen.immortal_cultivation_mod.npc.interact.gift"));
            game.tick();

            NpcClientData gifted = shownData();
            assertEquals("npc.status.gift_accepted", gifted.statusKey());
            // A gift must raise friendship by exactly 5; for example, 10 after the greeting must
            // become 15.
            assertEquals(talked.friendship() + 5, gifted.friendship());
            // The NPC's profile keeps a relation per player under Relations, keyed by the player's
            // UUID string, and the friendship stored there must match what the screen shows.
            CompoundTag relation = NpcProfile.cultivationProfile(npc).m_128469_("Relations").m_128469_(player.m_20148_().toString());
            assertEquals(gifted.friendship(), relation.m_128451_("Friendship"));
            // One of the three items was handed over, leaving 2 in hand, and the NPC's own
            // inventory must now contain that item.
            assertEquals(2, player.m_21205_().m_41613_());
            assertTrue(NpcProfile.inventory(npc).stream().anyMatch(stack -> stack.m_150930_(Items.f_42587_)));
        } finally {
            // The END action is sent before the NPC is removed, even when an assertion above
            // failed.
            NpcProfile.handleAction(player, npc.m_19879_(), "END", 0);
            npc.m_146870_();
        }
    }

    @Test
    void aFormationsFuelScreenOpensFromTheServersBytesAndLinksATeleportByTheCodeItShows() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        BlockPos feet = player.m_20183_();
        BlockPos first = feet.m_7918_(2, 0, 0);
        BlockPos second = feet.m_7918_(-2, 0, 0);
        try {
            // The player places both centers (becoming their owner); both are teleport formations.
            for (BlockPos pos : List.of(first, second)) {
                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.MAGIC_CENTER_BLOCK.get()));
                game.useItemOn(pos.m_7495_(), Direction.UP, InteractionHand.MAIN_HAND);
                ((MagicCenterBlockEntity) level.m_7702_(pos)).completeTransformation(MagicCenterTypeRegistry.TELEPORT);
            }
            MagicCenterBlockEntity source = (MagicCenterBlockEntity) level.m_7702_(first);
            MagicCenterBlockEntity target = (MagicCenterBlockEntity) level.m_7702_(second);

            // The second center's screen, built from the bytes the server wrote, shows its code.
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            game.useItemOn(second, Direction.UP, InteractionHand.MAIN_HAND);
            CenterFuelScreen screen = assertInstanceOf(CenterFuelScreen.class, minecraft.f_91080_);
            CenterFuelMenu shown = screen.m_6262_();
            // The menu is built from the server's bytes, so matching the block entity's code and
            // type shows that both survived the trip.
            assertEquals(target.getTeleportCode(), shown.teleportCode);
            assertEquals(MagicCenterTypeRegistry.TELEPORT, shown.centerTypeId);
            // The placing player must be allowed to control the center.
            assertTrue(shown.canControlCenter());
            String code = shown.teleportCode;
            // The code shown must be exactly 38 characters long.
            assertEquals(38, code.length());

            // On the first center's screen the player types that code and adds it on the teleport tab.
            game.useItemOn(first, Direction.UP, InteractionHand.MAIN_HAND);
            screen = assertInstanceOf(CenterFuelScreen.class, minecraft.f_91080_);
            click(button("gui.immortal_cultivation_mod.center.tab_teleport"));
            // The first EditBox on the teleport tab is focused and the code is typed one character
            // at a time; the box must then hold the whole code, which fails if it cuts the input
            // short.
            EditBox box = (EditBox) minecraft.f_91080_.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            box.m_93692_(true);
            for (char c : code.toCharArray()) box.m_5534_(c, 0);
            assertEquals(code, box.m_94155_());
            click(button("gui.immortal_cultivation_mod.center.teleport_add"));
            game.tick();

            // Adding links the first center to the second: its destination list is exactly that
            // one code, the code becomes the selected destination, and the client's menu lists it
            // as well.
            assertEquals(List.of(code), source.getTeleportDestinationCodes());
            assertEquals(code, source.getSelectedTeleportDestinationCode());
            assertEquals(List.of(code), screen.m_6262_().teleportDestinations.stream().map(TeleportDestinationInfo::code).toList());

            // Disabling the formation: the button then offers to enable it again.
            click(button("gui.immortal_cultivation_mod.center.disable"));
            // Two ticks pass before the server-side check.
            game.tick(2);
            assertFalse(source.isEnabled());
            // button() throws if no widget is labelled with the enable key, so this call is itself
            // the check that the label changed.
            button("gui.immortal_cultivation_mod.center.enable");
        } finally {
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            // Both centers are removed even when an assertion failed.
            level.m_7731_(first, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(second, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    /**
     * Places a magic center for the player so that its block entity is the one at pos, as the
     * tests read it back there.
     */
    private void placeMagicCenter(ServerPlayer player, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.MAGIC_CENTER_BLOCK.get()));
        game.useItemOn(pos.m_7495_(), Direction.UP, InteractionHand.MAIN_HAND);
    }

    /** Right-clicks the center with an empty hand, which opens its screen. */
    private CenterFuelScreen openMagicCenter(ServerPlayer player, BlockPos pos) {
        // The hand is emptied first, because holding an item would make the use act on that item
        // instead.
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.useItemOn(pos, Direction.UP, InteractionHand.MAIN_HAND);
        return assertInstanceOf(CenterFuelScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void aFormationsScreenShowsItsEnergyAndBarrierAsTheServerHasThem() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        BlockPos pos = player.m_20183_().m_7918_(2, 0, 0);
        try {
            placeMagicCenter(player, pos);
            MagicCenterBlockEntity center = (MagicCenterBlockEntity) level.m_7702_(pos);
            // The values are set on the server before the screen is opened, so the menu must carry
            // them to the client.
            center.setEnergy(40000L);
            center.addBarrierHealth(250.5F);
            CenterFuelScreen screen = openMagicCenter(player, pos);
            game.tick();

            // Checked for exact equality: 40000 and 250.5 must arrive without rounding, and 250.5
            // is exactly representable as a float.
            assertEquals(40000L, screen.m_6262_().displayedEnergy());
            assertEquals(250.5F, screen.m_6262_().displayedBarrierHealth());
        } finally {
            // Energy left in a removed center drops as spirit stones.
            if (level.m_7702_(pos) instanceof MagicCenterBlockEntity center) center.setEnergy(0L);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void typingTheInventoryKeysLetterIntoAFormationsNameBoxKeepsTheScreenOpen() {
        Minecraft minecraft = Minecraft.m_91087_();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        BlockPos pos = player.m_20183_().m_7918_(2, 0, 0);
        try {
            placeMagicCenter(player, pos);
            CenterFuelScreen screen = openMagicCenter(player, pos);
            EditBox box = (EditBox) screen.m_6702_().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
            // The box is clicked at its centre through the screen itself, which gives it focus
            // before anything is typed.
            screen.m_6375_(box.m_252754_() + box.m_5711_() / 2.0, box.m_252907_() + box.m_93694_() / 2.0, 0);

            // The player types "e", the inventory key's letter: the key press, then its character.
            minecraft.f_91068_.m_90893_(0L, 69, 0, 1, 0);
            minecraft.f_91068_.m_90889_(0L, 'e', 0);
            minecraft.f_91068_.m_90893_(0L, 69, 0, 0, 0);

            // The same screen object must still be open, so the key press went to the box and did
            // not close the screen.
            assertEquals(screen, minecraft.f_91080_, "the screen closed");
            assertEquals("e", box.m_94155_());
        } finally {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aPortalOpenedIntoTheVoidIsCrossedAndAnItemFallsThereAtASixthOfItsSpeed() {
        ServerPlayer player = game.player();
        ServerLevel overworld = game.overworld();
        Vec3 start = player.m_20182_();
        // The stage is set from the snapshot before the key is pressed; tearDown restores the
        // snapshot afterwards.
        ModAttachments.setData(player, original.withCultivationLevel("化神前期"));
        try {
            ModKeyMappings.OPEN_COSMIC_VOID.get().press();
            game.tick();
            // Searches a box grown by 6 blocks around the player for portals that pass the
            // predicate; orElseThrow fails the test if the key press opened none.
            CosmicVoidPortalEntity portal = overworld.m_6443_(CosmicVoidPortalEntity.class,
                    player.m_20191_().m_82400_(6.0D), CosmicVoidPortalEntity::m_6084_).stream().findFirst().orElseThrow();

            // The player walks into the rift once it is open.
            game.tick(8);
            player.m_6021_(portal.m_20185_(), portal.m_20186_(), portal.m_20189_());
            game.tick(2);
            // The player is read again from the game after the crossing, and all later checks use
            // this reference rather than the one taken earlier.
            ServerPlayer traveller = game.player();
            assertEquals(CosmicVoidGravity.DIMENSION, traveller.m_9236_().m_46472_());

            ServerLevel voidLevel = traveller.m_284548_();
            // The item is spawned 20 blocks above the traveller with zero motion, so after one
            // tick its vertical speed must be -0.04 / 6 * 0.98, about -0.006533, within 1e-9.
            ItemEntity item = new ItemEntity(voidLevel, traveller.m_20185_(), traveller.m_20186_() + 20, traveller.m_20189_(),
                    new ItemStack(Items.f_42587_));
            item.m_20256_(Vec3.f_82478_);
            voidLevel.m_7967_(item);
            game.tick();
            assertEquals(-0.04D / 6.0D * 0.98D, item.m_20184_().f_82480_, 1.0E-9);
            item.m_146870_();
        } finally {
            ServerPlayer current = game.player();
            // The player is sent back to the start position only if it is still outside the
            // overworld.
            if (current.m_9236_() != overworld) {
                current.m_264318_(overworld, start.f_82479_, start.f_82480_, start.f_82481_, Set.of(), 0.0F, 0.0F);
                game.tick();
            }
        }
    }

    @Test
    void theBleedingEffectsDamageAtJindanIsNotScaledAsOutsideDamage() {
        ServerPlayer player = game.player();
        // The stage is set from the snapshot, so tearDown undoes it.
        ModAttachments.setData(player, original.withCultivationLevel("金丹前期"));
        player.m_21153_(player.m_21233_());
        float before = player.m_21223_();
        player.f_19802_ = 0;
        // Outside vanilla damage is tamed too; the mod's own bleeding (vanilla magic damage) is not.
        boolean vanilla = ExternalPowerConfig.VANILLA.get();
        ExternalPowerConfig.VANILLA.set(true);
        try {
            player.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 40, 0));
            game.tick();
            // One tick of bleeding must take exactly 2.0 from the value read before (within 1e-4),
            // even with VANILLA switched on.
            assertEquals(before - 2.0F, player.m_21223_(), 1.0E-4F);
        } finally {
            // The config value, the effect and health are restored even when the assertion failed.
            ExternalPowerConfig.VANILLA.set(vanilla);
            player.m_21195_(ModEffects.BLEEDING.get());
            player.m_21153_(player.m_21233_());
        }
    }

    @Test
    void aFireRootNpcCultivatesAndTeachesAMethodFromTheTable() throws Exception {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        // This UUID rolls 火 as the first root.
        npc.m_20084_(UUID.fromString("00000000-0000-0000-0000-00000000b103"));
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3);
        level.m_7967_(npc);
        try {
            game.tick();
            // The first spirit root for the lianqi realm must be the one this UUID gives.
            assertEquals("火", NpcProfile.spiritRootIds(npc, "lianqi").get(0));
            // Progress is read once before 300 ticks pass; the NPC must report no blocker, and its
            // progress must then be greater than this value.
            long before = NpcProfile.cultivationProfile(npc).m_128454_("CultivationProgress");
            game.tick(300);
            assertEquals("", NpcCultivation.blocker(npc));
            assertTrue(NpcProfile.cultivationProfile(npc).m_128454_("CultivationProgress") > before);

            // Trusted enough, the player walks up to the NPC, which wandered while it cultivated, and learns its
            // method on the teach page.
            npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 2);
            game.tick();
            // Trust is written straight into this player's relation tag, as 70, before the teach
            // page is opened.
            NpcProfile.cultivationProfile(npc).m_128469_("Relations").m_128469_(player.m_20148_().toString()).m_128405_("Trust", 70);
            game.interact(npc, InteractionHand.MAIN_HAND);
            click(button("screen.immortal_cultivation_mod.npc.action.teach"));
            click(button("screen.immortal_cultivation_mod.npc.teach.learn_method"));
            game.tick();
            assertEquals("npc.status.method_learned", shownData().statusKey());
            // The method taught must be the NPC's own lianqi method; the player must now have a
            // proficiency entry for it, and the method must exist in CultivationMethods.
            String method = NpcProfile.methodId(npc, "lianqi");
            assertTrue(ModAttachments.getData(player).methodProficiencies().containsKey(method));
            assertTrue(CultivationMethods.get(method) != null, method);
        } finally {
            NpcProfile.handleAction(player, npc.m_19879_(), "END", 0);
            npc.m_146870_();
        }
    }

    @Test
    void aCompletedNpcQuestStaysDoneAndCannotBeHandedInTwice() throws Exception {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        npc.m_20084_(UUID.fromString("00000000-0000-0000-0000-00000000b035"));
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 3);
        level.m_7967_(npc);
        try {
            game.tick();
            game.interact(npc, InteractionHand.MAIN_HAND);
            click(button("screen.immortal_cultivation_mod.npc.action.quest"));
            click(button("screen.immortal_cultivation_mod.npc.quest.accept"));
            game.tick();
            // Sixteen stones are given before the hand-in; the 8 expected below means the first
            // hand-in took 8 and the second took none.
            player.m_150109_().m_36054_(new ItemStack(ModItems.SPIRIT_STONE.get(), 16));
            click(button("screen.immortal_cultivation_mod.npc.quest.complete"));
            game.tick();
            NpcClientData done = shownData();
            assertEquals("npc.status.quest_complete", done.statusKey());
            // A quest state of 2 is the value expected once the quest is complete.
            assertEquals(2, done.questState());
            assertFalse(button("screen.immortal_cultivation_mod.npc.quest.complete").f_93623_);

            // A second hand-in, sent as the page sends it, takes nothing.
            PacketDistributor.sendToServer(new ModPayloads.ServerboundNpcActionPayload(npc.m_19879_(), "QUEST_COMPLETE", -1));
            game.tick();
            // The repeated hand-in must be refused with the unavailable status.
            assertEquals("npc.status.quest_unavailable", shownData().statusKey());
            assertEquals(8, player.m_150109_().m_18947_(ModItems.SPIRIT_STONE.get()));
        } finally {
            NpcProfile.handleAction(player, npc.m_19879_(), "END", 0);
            npc.m_146870_();
        }
    }

    /**
     * Searches the open screen's widgets for one whose label text equals key exactly; when none
     * matches, it throws an AssertionError naming the key and the screen, so a missing button
     * fails the test with context.
     */
    private static AbstractWidget button(String key) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        return screen.m_6702_().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> widget.m_6035_().getString().equals(key)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + key + " on " + screen));
    }

    /** A left click at the widget's centre. */
    private static void click(AbstractWidget widget) {
        // The click must be handled by the widget, or the test fails and the message names the
        // button.
        assertTrue(widget.m_6375_(widget.m_252754_() + widget.m_5711_() / 2.0, widget.m_252907_() + widget.m_93694_() / 2.0, 0),
                "the button " + widget.m_6035_().getString() + " took no click");
    }

    /** What the open NPC screen shows, as the server last sent it. */
    private static NpcClientData shownData() throws Exception {
        // The data is read by reflection from the private data field, which is declared on the
        // direct superclass of the open screen's class; if that field moves to another class,
        // getDeclaredField throws.
        Screen screen = Minecraft.m_91087_().f_91080_;
        assertInstanceOf(NpcDataScreen.class, screen);
        Field data = screen.getClass().getSuperclass().getDeclaredField("data");
        data.setAccessible(true);
        return (NpcClientData) data.get(screen);
    }
}
