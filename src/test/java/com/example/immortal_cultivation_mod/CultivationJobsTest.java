/*
 * Drives a running integrated game to check cultivation behaviour end to end: meditation started
 * by its key and stopped by combat, damage or death, cultivation data surviving a save and load of
 * the player, the kill command sparing a high-realm player but not a mortal, and ring talk
 * reaching a local model server. One game is shared by every test through a static field. Each
 * test therefore starts from the data captured in remember, and reset writes that data back. If
 * the test left the player dead, reset respawns first. Keys are pressed through the mod's key
 * mappings and time is advanced with game.tick, so results are read only after enough ticks have
 * run.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.ModAttachments.CultivationData;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.FanrenNpcEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.ring.RingAiConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;
import standin.RingElderModelServer;

class CultivationJobsTest {
    /**
     * Shared by all tests here and taken over from another test class if one already started it,
     * so anything a test leaves behind is seen by the next.
     */
    private static IntegratedGame game;
    /**
     * The player's cultivation data before the current test; reset writes it back so realm, qi and
     * meditation changes do not leak between tests.
     */
    private CultivationData original;

    @BeforeAll
    static void startGame() {
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
        // A test that closed a screen leaves the mouse grabbed; ThoughtInputGuard then reads the
        // physical keys through GLFW, which the stand-in host does not have.
        Minecraft.m_91087_().f_91067_.m_91602_();
    }

    @BeforeEach
    void remember() {
        original = ModAttachments.getData(game.player());
    }

    @AfterEach
    void reset() {
        // A test that kills the player leaves a dead player object; respawning first makes
        // game.player() the live one, so the data is restored onto it.
        if (!game.player().m_6084_()) game.respawn();
        ModAttachments.setData(game.player(), original);
    }

    @Test
    void meditatingThroughTheKeyGathersProgressAndQi() {
        ServerPlayer player = game.player();
        // Zero qi, zero progress and meditation off make any positive value after the key press
        // come from the meditation ticks alone.
        ModAttachments.setData(player, original.withCultivationLevel("练气前期").withQi(0).withCultivationProgress(0)
                .withActiveCultivationMethod(CultivationMethods.BASIC_BREATHING).withMeditating(false));

        ModKeyMappings.MEDITATE.get().press();
        // 41 ticks is just over two seconds at twenty ticks a second, so five qi a second gives
        // the 10 checked below.
        game.tick(41);

        CultivationData data = ModAttachments.getData(player);
        assertTrue(data.isMeditating());
        assertTrue(data.cultivationProgress() > 0, "progress " + data.cultivationProgress());
        // Meditation multiplies the regeneration by five: at least 5 qi a second.
        assertTrue(data.qi() >= 10, "qi " + data.qi());
    }

    @Test
    void meditationIsRefusedInCombat() {
        ServerPlayer player = game.player();
        ModAttachments.setData(player, original.withMeditating(false));
        // Combat is entered with its toggle key, and the finally block presses it again so later
        // tests do not start in combat even when an assertion fails.
        ModKeyMappings.TOGGLE_COMBAT_MODE.get().press();
        game.tick();
        try {
            assertTrue(CombatStateManager.isInCombat(player));
            ModKeyMappings.MEDITATE.get().press();
            game.tick();
            assertFalse(ModAttachments.getData(player).isMeditating());
        } finally {
            ModKeyMappings.TOGGLE_COMBAT_MODE.get().press();
            game.tick();
        }
    }

    @Test
    void takingDamageEndsMeditation() {
        ServerPlayer player = game.player();
        ModAttachments.setData(player, original.withMeditating(true));

        // The hit is applied straight to the server player, so the check follows without a tick.
        player.m_6469_(player.m_269291_().m_269264_(), 1.0F);

        assertFalse(ModAttachments.getData(player).isMeditating());
        player.m_21153_(player.m_21233_());
    }

    @Test
    void aPlayerWhoDiesKeepsTheRealmButNoLongerMeditates() {
        // Realm and meditation are both set before the kill, so the checks separate what death
        // keeps, the realm, from what it clears, meditation.
        ModAttachments.setData(game.player(), original.withCultivationLevel("筑基前期").withQi(50).withMeditating(true));

        game.runCommand("/kill");
        // respawn returns the new player object; the old reference is the dead one, so the data is
        // read from fresh.
        ServerPlayer fresh = game.respawn();

        CultivationData data = ModAttachments.getData(fresh);
        assertEquals("筑基前期", data.cultivationLevel());
        assertFalse(data.isMeditating());
    }

    @Test
    void cultivationDataSurvivesSavingAndLoadingThePlayer() {
        ServerPlayer player = game.player();
        ModAttachments.setData(player, original.withCultivationLevel("筑基中期").withQi(321).withCultivationProgress(1234));
        // The player is written to a tag, and the live data is then overwritten with other values
        // before loading, so the asserted realm, qi and progress can only have come back from the
        // saved tag.
        CompoundTag saved = player.m_20240_(new CompoundTag());

        ModAttachments.setData(player, original.withQi(7));
        player.m_20258_(saved);

        CultivationData loaded = ModAttachments.getData(player);
        assertEquals("筑基中期", loaded.cultivationLevel());
        assertEquals(321, loaded.qi());
        assertEquals(1234L, loaded.cultivationProgress());
    }

    @Test
    void killSparesAHighRealmPlayerButKillsAMortal() {
        ServerPlayer player = game.player();
        ModAttachments.setData(player, original.withCultivationLevel("化神前期"));
        FanrenNpcEntity mortal = ModEntities.FANREN_NPC.get().m_20615_(game.overworld());
        mortal.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        game.overworld().m_7967_(mortal);
        // Messages are counted first so the check below searches only those sent after the kill
        // command.
        int before = game.messages().size();

        game.runCommand("/kill @e");

        assertTrue(player.m_6084_());
        assertFalse(mortal.m_6084_());
        // The protection message is matched by its key text in the string form of the new
        // messages; on failure all message texts are shown.
        assertTrue(game.messages().subList(before, game.messages().size()).toString()
                .contains("kill.realm_protected"), game.messageTexts().toString());
    }

    @Test
    void ringTalkGetsTheElderModelsReply() throws Exception {
        ServerPlayer player = game.player();
        // The current ring settings and whether the config file existed are kept, so the finally
        // block can restore both and delete a file this test created.
        RingAiConfig.Settings previous = RingAiConfig.get();
        boolean hadFile = Files.exists(RingAiConfig.path());
        ItemStack ring = awakeRing();
        // try-with-resources closes the model server even when an assertion fails.
        try (RingElderModelServer model = RingElderModelServer.start(0)) {
            // Pointing the ring's settings at this server's endpoint makes it the one that answers
            // the chat.
            RingAiConfig.save(new RingAiConfig.Settings(true, model.endpoint(), "standin-elder", "test-key"));
            player.m_150109_().m_36054_(ring);

            // A return value of 1 from the command is taken as the talk session starting.
            assertEquals(1, game.runCommand("/ring_talk start"));
            game.chat("前辈好");
            // The reply can come only after several ticks, so the loop ticks and sleeps in 10 ms
            // steps until it appears or 15 seconds pass; the assertion below then lists the
            // messages seen.
            long deadline = System.currentTimeMillis() + 15_000;
            while (!replied() && System.currentTimeMillis() < deadline) {
                game.tick();
                Thread.sleep(10);
            }

            assertTrue(replied(), game.messageTexts().toString());
            // The single chat line must have produced exactly one request to the server.
            assertEquals(1, model.requestCount());
        } finally {
            game.runCommand("/ring_talk end");
            player.m_150109_().m_36057_(ring);
            RingAiConfig.save(previous);
            if (!hadFile) Files.deleteIfExists(RingAiConfig.path());
        }
    }

    private static boolean replied() {
        // The expected reply quotes the chat line sent in the test, so the search text contains
        // it.
        return game.messageTexts().stream().anyMatch(text -> text.contains("你说“前辈好”，老夫听见了"));
    }

    /** A mysterious ring that has already awakened, as the ring keeps that state on its stack. */
    private static ItemStack awakeRing() {
        // The state tag is nested under the ring's namespaced key inside CultivationCustomData on
        // the stack's tag, with the Awake and FirstAwakeningDone flags both set.
        ItemStack ring = new ItemStack(ModItems.MYSTERIOUS_RING.get());
        CompoundTag state = new CompoundTag();
        state.m_128405_("Version", 1);
        state.m_128379_("Awake", true);
        state.m_128379_("FirstAwakeningDone", true);
        state.m_128405_("Energy", 1);
        CompoundTag custom = new CompoundTag();
        custom.m_128365_("immortal_cultivation_mod.mysterious_ring", state);
        ring.m_41784_().m_128365_("CultivationCustomData", custom);
        return ring;
    }
}
