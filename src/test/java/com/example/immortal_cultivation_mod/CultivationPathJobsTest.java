/*
 * Walks a player along the cultivation path in a running integrated game: the enlightenment pill's
 * root and gender screens, breakthroughs pressed from the stat menu, golden-core formation through
 * a puzzle screen and the tribulation that follows, and trips into and out of the core's pocket
 * world. Before each test remember respawns a dead player, records the data and persistent tag,
 * and empties the inventory. After each test restore undoes screens, tribulation, effects,
 * inventory, persistent keys, data and health, so the shared game stays usable. Data changes go
 * through setData, which syncs and ticks. Private puzzle fields and methods are read by reflection
 * so the formation can be solved with real mouse events.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.ModAttachments.CultivationData;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.entity.JindanEntity;
import com.example.immortal_cultivation_mod.event.JindanTribulation;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.CultivationStatScreen;
import com.example.immortal_cultivation_mod.screen.GenderSelectionScreen;
import com.example.immortal_cultivation_mod.screen.JindanBreakthroughScreen;
import com.example.immortal_cultivation_mod.screen.SpiritRootSelectionScreen;
import com.example.immortal_cultivation_mod.world.JindanPocketWorlds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class CultivationPathJobsTest {
    /**
     * One game shared by all tests in the class, taken over if another class already started it.
     */
    private static IntegratedGame game;
    private CultivationData original;
    /**
     * The persistent tag before the test, kept because tests write gender, core quality and
     * guidance progress into it.
     */
    private CompoundTag originalPersistent;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
    }

    @BeforeEach
    void remember() {
        if (!game.player().m_6084_()) game.respawn();
        // A screen closed by an earlier test leaves the mouse grabbed; ThoughtInputGuard then reads GLFW keys.
        Minecraft.m_91087_().f_91067_.m_91602_();
        original = ModAttachments.getData(game.player());
        originalPersistent = game.player().getPersistentData().m_6426_();
        // The inventory starts empty so pills() counts only stacks the test itself gives; the
        // breakthrough test relies on this to check 16 minus the attempts.
        game.player().m_150109_().m_6211_();
    }

    @AfterEach
    void restore() {
        if (!game.player().m_6084_()) game.respawn();
        ServerPlayer player = game.player();
        // A failed test can leave a screen open or a tribulation running, and either would run on
        // into the next test.
        Minecraft.m_91087_().m_91152_(null);
        JindanTribulation.clear(player);
        player.m_21219_();
        player.m_150109_().m_6211_();
        // Keys are removed from a copy of the key set because removing while iterating the live
        // set would throw; the saved contents are then put back, so keys a test added are gone and
        // not only overwritten.
        for (String key : List.copyOf(player.getPersistentData().m_128431_())) player.getPersistentData().m_128473_(key);
        player.getPersistentData().m_128391_(originalPersistent);
        setData(original);
        player.m_21153_(player.m_21233_());
    }

    /**
     * Syncing and one tick after the write let client screens and the stat menu read the new data
     * before the test presses anything.
     */
    private static void setData(CultivationData data) {
        ModAttachments.setData(game.player(), data);
        ServerEvents.syncPlayerData(game.player());
        game.tick();
    }

    private static Screen screen() {
        return Minecraft.m_91087_().f_91080_;
    }

    private static void press(Screen screen, int button) {
        ((AbstractButton) screen.m_6702_().get(button)).m_5691_();
    }

    private static CultivationStatScreen openStatMenu() {
        ModKeyMappings.OPEN_STAT_MENU.get().press();
        game.tick();
        // assertInstanceOf fails the test if the key opened no screen or a different one, and
        // returns the screen already typed.
        return assertInstanceOf(CultivationStatScreen.class, screen());
    }

    private static int pills() {
        // Sums the counts of every stack in the inventory's item list that holds a breakthrough
        // pill.
        return game.player().m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_150930_(ModItems.BREAKTHROUGH_PILL.get())).mapToInt(ItemStack::m_41613_).sum();
    }

    private static Object read(Object target, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass would not be found.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static int call(Object target, String name) throws ReflectiveOperationException {
        // Calls a method that takes no arguments and casts its result to int; a method returning
        // anything else fails the cast.
        Method method = target.getClass().getDeclaredMethod(name);
        method.setAccessible(true);
        return (int) method.invoke(target);
    }

    @Test
    void aMortalWhoEatsTheEnlightenmentPillAnswersAndEntersLianqi() {
        ServerPlayer player = game.player();
        // A mortal with no roots, an empty grade and no qi, so the roots and grade checked later
        // can only come from the selection screens.
        setData(original.withCultivationLevel("凡人").withSpiritRoots(List.of()).withSpiritRootGrade("").withQi(0));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ENLIGHTENMENT_PILL.get()));

        game.useItem(InteractionHand.MAIN_HAND);
        game.tick();
        SpiritRootSelectionScreen roots = assertInstanceOf(SpiritRootSelectionScreen.class, screen());
        press(roots, 0);
        GenderSelectionScreen gender = assertInstanceOf(GenderSelectionScreen.class, screen());
        // The checks below expect these two presses to record "female" and close the screen.
        press(gender, 1);
        press(gender, 2);
        game.tick();

        CultivationData data = ModAttachments.getData(player);
        assertNull(screen());
        assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_());
        assertFalse(data.spiritRoots().isEmpty());
        // A list the pill produced must already be valid, so sanitizing it must return an equal
        // list.
        assertEquals(data.spiritRoots(), SpiritRoots.sanitizeRootList(data.spiritRoots()));
        assertTrue(SpiritRoots.GRADES.contains(data.spiritRootGrade()), data.spiritRootGrade());
        assertEquals("female", player.getPersistentData().m_128461_("Gender"));
        assertEquals("练气前期", data.cultivationLevel());
        // 24 is the maximum health expected for the first realm; later tests expect 40, 60 and 80
        // for higher realms.
        assertEquals(24.0F, player.m_21233_());
    }

    @Test
    void aLianqiPlayerWithTheRequirementsBreaksThroughFromTheStatMenu() {
        ServerPlayer player = game.player();
        player.m_150109_().m_36054_(new ItemStack(ModItems.BREAKTHROUGH_PILL.get(), 16));
        // Luck 100 halves the 25% fail chance into a new realm; a failed attempt spends the qi, which is gathered again.
        CultivationData ready = original.withCultivationLevel("练气后期").withCultivationProgress(800L).withMaxQiBonus(0)
                .withActiveCultivationMethod(CultivationMethods.CLEAR_HEART).withLuck(100).withMeditating(false);
        // This test removes the max-qi bonus and turns meditation off, then starts with 200 qi and
        // 800 progress.
        setData(ready.withQi(200));
        CultivationStatScreen menu = openStatMenu();

        // A breakthrough can fail, so the button is pressed up to 16 times, one for each pill;
        // before each retry the qi must already be spent, and it is refilled to 200.
        int attempts = 0;
        while (!"筑基前期".equals(ModAttachments.getData(player).cultivationLevel()) && attempts < 16) {
            if (attempts > 0) {
                assertEquals(0, ModAttachments.getData(player).qi());
                setData(ModAttachments.getData(player).withQi(200));
            }
            press(menu, 0);
            game.tick();
            attempts++;
        }

        CultivationData data = ModAttachments.getData(player);
        assertEquals("筑基前期", data.cultivationLevel());
        assertEquals(0L, data.cultivationProgress());
        // Every attempt, failed or not, costs one pill: after 3 attempts, 13 of the 16 remain.
        assertEquals(16 - attempts, pills());
        assertEquals(40.0F, player.m_21233_());
        assertTrue(game.messageTexts().stream().anyMatch(text -> text.contains("breakthrough_success")));
    }

    @Test
    void aBreakthroughIntoANewRealmIsRefusedWithoutThePill() {
        ServerPlayer player = game.player();
        CultivationData ready = original.withCultivationLevel("练气后期").withCultivationProgress(800L).withQi(200)
                .withMaxQiBonus(0).withActiveCultivationMethod(CultivationMethods.CLEAR_HEART).withMeditating(false);
        setData(ready);
        // Messages are counted first so only the refusal sent by this press is searched.
        int before = game.messages().size();

        press(openStatMenu(), 0);
        game.tick();

        // Comparing the whole record shows the refused press changed nothing, qi included.
        assertEquals(ready, ModAttachments.getData(player));
        assertTrue(game.messageTexts().subList(before, game.messages().size()).stream()
                .anyMatch(text -> text.contains("breakthrough_not_ready")), game.messageTexts().toString());
    }

    /** A half-step 金丹 player with all that forming the core asks, and its pill. */
    private void readyForTheCore(ServerPlayer player) {
        // A single pill, so the check after the screen opens can see that forming the core spent
        // it.
        player.m_150109_().m_36054_(new ItemStack(ModItems.BREAKTHROUGH_PILL.get()));
        setData(original.withCultivationLevel("半步金丹").withCultivationProgress(6000L).withQi(800).withMaxQiBonus(0)
                .withMaxHpBonus(0).withActiveCultivationMethod(CultivationMethods.POKONG_JUE).withMeditating(false));
    }

    @Test
    void aHalfStepJindanPlayerFormsTheCoreAndSurvivesTheTribulation() throws ReflectiveOperationException {
        ServerPlayer player = game.player();
        readyForTheCore(player);
        player.m_21153_(player.m_21233_());
        // 60 is the maximum health expected for the half-step realm before the core forms.
        assertEquals(60.0F, player.m_21233_());

        press(openStatMenu(), 0);
        game.tick();
        JindanBreakthroughScreen challenge = assertInstanceOf(JindanBreakthroughScreen.class, screen());
        // The pill is spent as soon as the formation screen opens, before the puzzle is solved.
        assertEquals(0, pills());

        // The board is the solved formation scrambled by its logged moves: each is undone, last first,
        // with the other mouse button (left turns +1, right -1) on the tile's centre.
        Object puzzle = read(challenge, "puzzle");
        List<?> moves = (List<?>) read(puzzle, "scrambleMoves");
        List<?> tiles = (List<?>) read(puzzle, "tiles");
        Minecraft minecraft = Minecraft.m_91087_();
        // Positions on the screen are multiplied by the GUI scale because the mouse handler takes
        // window pixels.
        double scale = minecraft.m_91268_().m_85449_();
        for (int i = moves.size() - 1; i >= 0; i--) {
            Object tile = tiles.get(call(moves.get(i), "index"));
            // The board's centre lies 215 across and 169 down inside a 430 by 343 panel centred on
            // the screen; a tile at q=2, r=-1 sits 39 right of it and 22.51666*(-1+1)=0 below it.
            double x = (challenge.f_96543_ - 430) / 2 + 215 + 19.5D * call(tile, "q");
            double y = (challenge.f_96544_ - 343) / 2 + 169 + 22.51666D * (call(tile, "r") + call(tile, "q") * 0.5D);
            int button = call(moves.get(i), "delta") > 0 ? 1 : 0;
            minecraft.f_91067_.m_91561_(0L, x * scale, y * scale);
            // A press and then a release at the tile centre count as one turn.
            minecraft.f_91067_.m_91530_(0L, button, 1, 0);
            minecraft.f_91067_.m_91530_(0L, button, 0, 0);
        }
        // The formed core is shown for 80 ticks before the screen sends it.
        game.tick(82);

        assertNull(screen());
        assertEquals("金丹前期", ModAttachments.getData(player).cultivationLevel());
        assertEquals("jipin", player.getPersistentData().m_128461_(ServerEvents.JINDAN_QUALITY_TAG));
        assertEquals(80.0F, player.m_21233_());
        // The tribulation starts as soon as the core is formed.
        assertTrue(JindanTribulation.isActive(player));

        // The first strike (50) kills a player left at 20 health; the realm's 80 takes it.
        game.tick(130);
        assertTrue(player.m_6084_());
        assertTrue(player.m_21223_() < player.m_21233_());
        // The rest of the strikes are far past any health; a Resistance V charm carries the player through.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 1400, 4));
        // Ticks until the tribulation ends, bounded at 1300 so one that never ends fails the next
        // check instead of hanging the test.
        for (int tick = 0; tick < 1300 && JindanTribulation.isActive(player); tick++) game.tick();

        assertFalse(JindanTribulation.isActive(player));
        assertTrue(player.m_6084_());
        assertEquals("金丹前期", ModAttachments.getData(player).cultivationLevel());
        assertEquals(80.0F, player.m_21233_());
        assertTrue(game.messageTexts().stream().anyMatch(text -> text.contains("breakthrough_success")));
        // The player's pocket world exists once the core has formed.
        assertNotNull(game.level(JindanPocketWorlds.keyFor(player)));
        List<JindanEntity> cores = player.m_284548_().m_45976_(JindanEntity.class, player.m_20191_().m_82400_(4.0D));
        assertEquals(1, cores.size());
        // The core is cleared away here so later tests searching near the player do not find it.
        cores.forEach(JindanEntity::m_146870_);
    }

    @Test
    void resizingTheWindowHalfwayThroughTheFormationKeepsTheBoard() throws ReflectiveOperationException {
        ServerPlayer player = game.player();
        readyForTheCore(player);
        press(openStatMenu(), 0);
        game.tick();
        JindanBreakthroughScreen challenge = assertInstanceOf(JindanBreakthroughScreen.class, screen());

        Object puzzle = read(challenge, "puzzle");
        List<?> moves = (List<?>) read(puzzle, "scrambleMoves");
        List<?> tiles = (List<?>) read(puzzle, "tiles");
        Minecraft minecraft = Minecraft.m_91087_();
        double scale = minecraft.m_91268_().m_85449_();
        for (int i = moves.size() - 1; i >= 0; i--) {
            // Halfway the player resizes the window; the game lays the open screen out again.
            if (i == moves.size() / 2) challenge.m_6574_(minecraft, challenge.f_96543_, challenge.f_96544_);
            Object tile = tiles.get(call(moves.get(i), "index"));
            double x = (challenge.f_96543_ - 430) / 2 + 215 + 19.5D * call(tile, "q");
            double y = (challenge.f_96544_ - 343) / 2 + 169 + 22.51666D * (call(tile, "r") + call(tile, "q") * 0.5D);
            minecraft.f_91067_.m_91561_(0L, x * scale, y * scale);
            minecraft.f_91067_.m_91530_(0L, call(moves.get(i), "delta") > 0 ? 1 : 0, 1, 0);
            minecraft.f_91067_.m_91530_(0L, call(moves.get(i), "delta") > 0 ? 1 : 0, 0, 0);
        }
        game.tick(82);

        // A solved board after the re-layout shows the tiles were kept, since a rebuilt or
        // rescrambled board would not be solved by the logged moves.
        assertNull(screen());
        assertEquals("金丹前期", ModAttachments.getData(player).cultivationLevel());
    }

    @Test
    void aGoldenCoreOwnerEntersTheirPocketThroughTheCoreAndComesBackCompletingTheJindanChapter() {
        ServerPlayer player = game.player();
        // Removing the guidance root tag first means the Completed flag checked at the end can
        // only have been set by this visit.
        player.getPersistentData().m_128473_(DaoGuidanceSystem.ROOT_TAG);
        // The end of a survived tribulation: the core realm, and the core come out to circle its owner.
        setData(original.withCultivationLevel("金丹前期"));
        ServerLevel home = player.m_284548_();
        Vec3 start = player.m_20182_();
        home.m_7967_(new JindanEntity(home, player));
        game.tick();
        ModKeyMappings.SPIRITUAL_SENSE.get().press();
        game.tick();

        // Cores are searched for in the player's bounding box grown by 4 blocks on every side.
        JindanEntity core = home.m_45976_(JindanEntity.class, player.m_20191_().m_82400_(4.0D)).get(0);
        game.interact(core, InteractionHand.MAIN_HAND);
        game.tick(5);
        // Five ticks after using the core, the player must be in the level keyed for their pocket.
        assertEquals(JindanPocketWorlds.keyFor(player), player.m_9236_().m_46472_());
        assertTrue(player.m_6084_());
        List<JindanEntity> cores = player.m_284548_().m_45976_(JindanEntity.class, player.m_20191_().m_82400_(4.0D));
        assertEquals(1, cores.size());

        // The pocket has a core of its own beside the player; using it takes the player home to
        // the exact position they left from.
        game.interact(cores.get(0), InteractionHand.MAIN_HAND);
        game.tick(5);
        assertEquals(home, player.m_9236_());
        assertEquals(start, player.m_20182_());
        assertTrue(player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG).m_128469_("Completed").m_128471_("jindan"));
        home.m_45976_(JindanEntity.class, player.m_20191_().m_82400_(4.0D)).forEach(JindanEntity::m_146870_);
    }

    @Test
    void aGoldenCoreWaitsForItsOwnerWhoDiedInThePocketAndTakesThemBackInAfterTheRespawn() {
        ServerPlayer player = game.player();
        setData(original.withCultivationLevel("金丹前期"));
        ServerLevel home = player.m_284548_();
        home.m_7967_(new JindanEntity(home, player));
        game.tick();
        // The first use of the home core takes the player into the pocket, which is kept to
        // compare against after the respawn.
        game.interact(home.m_45976_(JindanEntity.class, player.m_20191_().m_82400_(4.0D)).get(0), InteractionHand.MAIN_HAND);
        game.tick(5);
        ServerLevel pocket = player.m_284548_();
        assertEquals(JindanPocketWorlds.keyFor(player), pocket.m_46472_());

        game.runCommand("/kill");
        game.tick(5);
        // After dying in the pocket and respawning, exactly one core is expected near the fresh
        // player.
        ServerPlayer fresh = game.respawn();
        game.tick(5);
        List<JindanEntity> cores = fresh.m_284548_().m_45976_(JindanEntity.class, fresh.m_20191_().m_82400_(4.0D));
        assertEquals(1, cores.size());
        game.interact(cores.get(0), InteractionHand.MAIN_HAND);
        game.tick(5);
        // Using that core brings the fresh player back into the same pocket level as before the
        // death.
        assertEquals(pocket, fresh.m_9236_());

        // The pocket's core then takes the player out again, and the cores near wherever they end
        // up are cleared.
        game.interact(pocket.m_45976_(JindanEntity.class, fresh.m_20191_().m_82400_(4.0D)).get(0), InteractionHand.MAIN_HAND);
        game.tick(5);
        fresh.m_284548_().m_45976_(JindanEntity.class, fresh.m_20191_().m_82400_(4.0D)).forEach(JindanEntity::m_146870_);
    }
}
