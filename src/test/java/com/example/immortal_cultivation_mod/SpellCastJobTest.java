/*
 * Drives the spell keys and screens through the client side of the shared integrated game and
 * checks what each cast does on the server. Each test writes cultivation data (realm, qi, known
 * spells and more) with setData, which also syncs it and ticks. Spells are then picked either on
 * the wheel, by aiming the mouse at a segment as the key is released, or in the selection screen,
 * by clicking a button. castKey presses and releases the cast key with ticks in between, and the
 * test checks qi spent, effects, entities or persistent tags. Before each test the player's
 * cultivation data and a copy of its persistent tag are saved; after each one every screen,
 * shield, effect and persistent key is cleared and the saved state is written back and synced.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.FireballProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.SlidingWaterProjectileEntity;
import com.example.immortal_cultivation_mod.entity.TemporaryTerrainEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.LuckSystem;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.screen.SpellSelectionScreen;
import com.example.immortal_cultivation_mod.screen.SpellWheelScreen;
import com.example.immortal_cultivation_mod.spell.CultivationShieldSpells;
import com.example.immortal_cultivation_mod.spell.DariBatiJue;
import com.example.immortal_cultivation_mod.spell.JindanCreativeFlight;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;
import com.example.immortal_cultivation_mod.spell.UndeadControl;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.CuriosHost;
import standin.IntegratedGame;

class SpellCastJobTest {
    private static final String COOLDOWN = "ImmortalCultivationSpellCooldown_";
    private static IntegratedGame game;
    private ModAttachments.CultivationData original;
    private CompoundTag originalPersistent;

    @BeforeAll
    static void startGame() {
        // One game is shared by every test in the class; started only if no other test class
        // already started it.
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
    }

    @BeforeEach
    void remember() {
        // Keeps the data object itself, which the tests then derive new data from with the with...
        // builders.
        original = ModAttachments.getData(game.player());
        // Copies the persistent tag so tests that change it cannot alter the saved state.
        originalPersistent = game.player().getPersistentData().m_6426_();
    }

    @AfterEach
    void restore() {
        ServerPlayer player = game.player();
        // Closes any open screen so the next test's key presses are not taken by it.
        Minecraft.m_91087_().m_91152_(null);
        CultivationShieldSpells.clear(player);
        // Removes every active effect, including those the spells added.
        player.m_21219_();
        // Iterates over a copy of the key set, since removing keys from the tag while looping over
        // its own key set would change the collection being read.
        for (String key : List.copyOf(player.getPersistentData().m_128431_())) player.getPersistentData().m_128473_(key);
        // Merges the saved copy back into the now empty tag, so only the keys present before the
        // test remain.
        player.getPersistentData().m_128391_(originalPersistent);
        ModAttachments.setData(player, original);
        ServerEvents.syncPlayerData(player);
        // One tick lets the server and client settle on the restored state before the next test.
        game.tick();
    }

    /**
     * Scans all entities in the overworld and keeps those of the given class; tests compare these
     * counts before and after a cast.
     */
    private static <T extends Entity> List<T> entities(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Entity entity : game.overworld().m_8583_()) {
            if (type.isInstance(entity)) found.add(type.cast(entity));
        }
        return found;
    }

    private static void setData(ModAttachments.CultivationData data) {
        ModAttachments.setData(game.player(), data);
        ServerEvents.syncPlayerData(game.player());
        game.tick();
    }

    /**
     * Sends a raw key event to the client's keyboard handler using the key bound to the mapping;
     * action 1 is press and 0 is release.
     */
    private static void key(Supplier<KeyMapping> mapping, int action) {
        Minecraft.m_91087_().f_91068_.m_90893_(0L, mapping.get().getKey().m_84873_(), 0, action, 0);
    }

    /** Holds the cast key for some ticks, then lets go. */
    private static void castKey(int heldTicks) {
        key(ModKeyMappings.CAST_PREPARED_SPELL, 1);
        // The held ticks let the cast key register as held; the two ticks after release let the
        // cast reach the server and run.
        game.tick(heldTicks);
        key(ModKeyMappings.CAST_PREPARED_SPELL, 0);
        game.tick(2);
    }

    /** Opens the wheel (R), points at a segment (0 at the top, clockwise) and lets go of the key. */
    private static void pickOnWheel(int segment, int count) {
        Minecraft minecraft = Minecraft.m_91087_();
        key(ModKeyMappings.OPEN_SPELL_WHEEL, 1);
        game.tick();
        Screen wheel = assertInstanceOf(SpellWheelScreen.class, minecraft.f_91080_);
        // Segment 0 points straight up because of the minus pi/2 and screen y growing downward;
        // with count 2, segment 1 gives pi/2, so the mouse lands 50 GUI units below the centre.
        double angle = Math.PI * 2.0D * segment / count - Math.PI / 2.0D;
        // GUI coordinates are multiplied by the window's scale factor to get the pixel position
        // the mouse handler takes.
        double scale = minecraft.m_91268_().m_85449_();
        minecraft.f_91067_.m_91561_(0L, (wheel.f_96543_ / 2.0D + Math.cos(angle) * 50.0D) * scale,
                (wheel.f_96544_ / 2.0D + Math.sin(angle) * 50.0D) * scale);
        // Releasing the wheel key picks the segment under the mouse and closes the wheel, which
        // the next assertion checks.
        key(ModKeyMappings.OPEN_SPELL_WHEEL, 0);
        assertNull(minecraft.f_91080_);
    }

    /** Opens the spell selection (J) and clicks the button of the spell at this index. */
    private static void pickInSelection(int index) {
        Minecraft minecraft = Minecraft.m_91087_();
        key(ModKeyMappings.OPEN_SPELL_SELECTION, 1);
        // Press and release before ticking, so the screen opens on key release within one tick.
        key(ModKeyMappings.OPEN_SPELL_SELECTION, 0);
        game.tick();
        Screen selection = assertInstanceOf(SpellSelectionScreen.class, minecraft.f_91080_);
        // Index counts the screen's child widgets in order, so index 0 is the first button the
        // screen adds.
        AbstractWidget button = (AbstractWidget) selection.m_6702_().get(index);
        double scale = minecraft.m_91268_().m_85449_();
        minecraft.f_91067_.m_91561_(0L, (button.m_252754_() + button.m_5711_() / 2.0D) * scale,
                (button.m_252907_() + button.m_93694_() / 2.0D) * scale);
        // Mouse button 0 pressed (action 1) then released (action 0) at the button's centre, a
        // full left click.
        minecraft.f_91067_.m_91530_(0L, 0, 1, 0);
        minecraft.f_91067_.m_91530_(0L, 0, 0, 0);
        assertNull(minecraft.f_91080_);
        game.tick();
    }

    @Test
    void twoSpellsPickedOnTheWheelAreEachCastByTheCastKey() {
        ServerPlayer player = game.player();
        // Fresh data from the saved original: a low realm with 100 qi and only these two spells
        // known.
        setData(original.withCultivationLevel("练气前期").withQi(100)
                .withKnownSpells(List.of("fireball", "sliding_water")));
        // Baseline counts, so entities left in the world by earlier tests do not affect the
        // comparisons.
        int fireballs = entities(FireballProjectileEntity.class).size();
        int water = entities(SlidingWaterProjectileEntity.class).size();

        // Segment 1 of 2 is the second known spell, so the first cast must make a water projectile
        // and no fireball.
        pickOnWheel(1, 2);
        castKey(5);
        assertEquals(water + 1, entities(SlidingWaterProjectileEntity.class).size());
        assertEquals(fireballs, entities(FireballProjectileEntity.class).size());

        pickOnWheel(0, 2);
        castKey(5);
        assertEquals(fireballs + 1, entities(FireballProjectileEntity.class).size());
        // Up to 6 qi flows back while the keys are pressed; an unpaid spell would leave 10 or 15 more.
        assertTrue(ModAttachments.getData(player).qi() <= 100 - 15 - 10 + 6, "both spells were paid");
        entities(FireballProjectileEntity.class).forEach(Entity::m_146870_);
        entities(SlidingWaterProjectileEntity.class).forEach(Entity::m_146870_);
    }

    @Test
    void aShieldEquippedInTheSelectionIsRaisedByTheKeyPaidOnceAndAbsorbsAHit() {
        ServerPlayer player = game.player();
        // Removing the guidance root lets the objective index and progress checked at the end
        // start from nothing.
        player.getPersistentData().m_128473_(DaoGuidanceSystem.ROOT_TAG);
        setData(original.withCultivationLevel("筑基前期").withQi(400).withKnownSpells(List.of()));
        // Known spells are written in a second step, after the realm and qi are set and synced.
        setData(ModAttachments.getData(player).withKnownSpells(List.of("xuanyan_huti")));

        pickInSelection(0);
        castKey(1);
        int spent = 400 - ModAttachments.getData(player).qi();
        // A window rather than an exact 120, since some qi can flow back during the ticks of the
        // cast.
        assertTrue(spent > 110 && spent <= 120, "the earth shield's 120 qi, charged once: " + spent);
        assertEquals(100.0F, PlayerShieldManager.totalAmount(player), 0.01F);

        float health = player.m_21223_();
        // A generic 10-point hit: the 100-point shield takes it all, leaving health unchanged and
        // 90 shield.
        player.m_6469_(player.m_269291_().m_269264_(), 10.0F);
        assertEquals(health, player.m_21223_(), 0.001F);
        assertEquals(90.0F, PlayerShieldManager.totalAmount(player), 0.01F);

        // The guidance saw the spell equipped (step 2) and cast once (step 3: 1 of 3).
        CompoundTag guidance = player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG);
        assertEquals(2, guidance.m_128469_("ObjectiveIndex").m_128451_("first_spells"));
        assertEquals(1, guidance.m_128469_("Progress").m_128451_("first_spells"));
    }

    @Test
    void weiyaPutsALowerRealmCultivatorUnderPressure() {
        ServerPlayer player = game.player();
        setData(original.withCultivationLevel("筑基前期").withKnownSpells(List.of()));
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(game.overworld());
        // The NPC stands three blocks east of the player, close enough for the pressure to reach
        // it.
        npc.m_7678_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        game.overworld().m_7967_(npc);
        try {
            // At 筑基前期 the wheel holds the innate arts weiya, zibao and suokong_shu.
            pickOnWheel(0, 3);
            castKey(1);
            MobEffectInstance pressure = player.m_21124_(ModEffects.WEIYA.get());
            assertNotNull(pressure);
            // The effect's amplifier equals the caster's stage index.
            assertEquals(CultivationLevels.getStageIndex("筑基前期"), pressure.m_19564_());
            // Twenty ticks give the pressure time to reach the nearby NPC; the NPC's realm is the
            // failure message.
            game.tick(20);
            assertNotNull(npc.m_21124_(ModEffects.WEIYA_SUPPRESSED.get()), npc.npcRealm());
        } finally {
            npc.m_146870_();
        }
    }

    @Test
    void aFateTechniqueCastByTheKeyRaisesLuck() {
        ServerPlayer player = game.player();
        setData(original.withCultivationLevel("练气中期").withQi(150).withLuck(50)
                .withKnownSpells(List.of("yinfu_shu")));

        pickInSelection(0);
        castKey(1);
        // Luck rises from 50 to 53.
        assertEquals(53, LuckSystem.luck(player));
        // Allows 2 qi either way around 115 for qi that flows back during the ticks.
        assertEquals(150 - 35, ModAttachments.getData(player).qi(), 2, "the blessing's 35 qi, charged once");
    }

    @Test
    void yufengJueLiftsThePlayerIntoFlightAndSpiritSightOpensTheirEyes() {
        ServerPlayer player = game.player();
        setData(original.withCultivationLevel("练气后期").withQi(200).withKnownSpells(List.of("yufeng_jue", "spirit_sight")));

        pickOnWheel(0, 2);
        castKey(1);
        // The first wheel segment here is yufeng_jue, which grants the ability to fly.
        assertTrue(player.m_150110_().f_35936_, "the player may fly");
        assertTrue(JindanCreativeFlight.isCultivationFlightActive(player));
        pickOnWheel(1, 2);
        castKey(1);
        assertNotNull(player.m_21124_(ModEffects.SPIRIT_SIGHT.get()));
        // 150 qi left if both were paid, within 6 for qi flowing back.
        assertEquals(200 - 40 - 10, ModAttachments.getData(player).qi(), 6, "both spells were paid");

        // Removing the effect directly must also take back the flight permission.
        player.m_21195_(ModEffects.YUFENG_JUE.get());
        assertFalse(player.m_150110_().f_35936_, "the flight ends with the effect");
    }

    @Test
    void theExtremeSunStateEndsWithItsPenaltyWhenItsTimeRunsOut() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        long time = level.m_46468_();
        // A perfected body art at noon under open sky, its solar power full.
        setData(CultivationMethods.withSolarPower(original.withCultivationLevel("化神前期").withQi(2000)
                .withActiveCultivationMethod(CultivationMethods.DARI_BATI_JUE)
                .withMethodProficiencies(Map.of(CultivationMethods.DARI_BATI_JUE, 1000))
                .withKnownSpells(List.of("jiyang_yike")), 100.0F));
        // Time 6000 is noon, needed for the body art's solar power; the original time returns in
        // the finally block.
        level.m_8615_(6000L);
        try {
            pickInSelection(0);
            castKey(1);
            assertTrue(DariBatiJue.isExtreme(player));
            // The state lasts 200 ticks; then the power falls back to 20 and the body is weakened.
            game.tick(200);
            assertFalse(DariBatiJue.isExtreme(player));
            assertTrue(player.m_21023_(ModEffects.XUYANG.get()), "the body is not weakened after the extreme state");
            // Under 25 rather than exactly 20, leaving room for a small gain from the noon sun.
            assertTrue(CultivationMethods.solarPower(ModAttachments.getData(player)) < 25.0F, "the solar power was not spent");
        } finally {
            level.m_8615_(time);
        }
    }

    @Test
    void theGrowthFieldCastUnderARoofGrowsOnTheGroundBeneathTheCaster() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        setData(original.withCultivationLevel("筑基前期").withQi(400)
                .withActiveCultivationMethod(CultivationMethods.CHANGQING_JUE).withKnownSpells(List.of("wanmu_sheng")));
        // A roof six blocks over the caster's feet.
        BlockPos roof = player.m_20183_().m_6630_(6);
        BlockState above = level.m_8055_(roof);
        level.m_46597_(roof, Blocks.f_50069_.m_49966_());
        try {
            pickInSelection(0);
            castKey(1);
            List<MethodTechniqueAreaEntity> fields = entities(MethodTechniqueAreaEntity.class);
            assertEquals(1, fields.size());
            // The field's y matches the player's feet, showing it was placed on the ground under
            // the caster rather than on the roof.
            assertEquals(player.m_20183_().m_123342_(), fields.get(0).m_20183_().m_123342_(), "the field grows on the roof");
        } finally {
            entities(MethodTechniqueAreaEntity.class).forEach(Entity::m_146870_);
            // Cleans up any temporary terrain the field made, alongside the field itself.
            entities(TemporaryTerrainEntity.class).forEach(TemporaryTerrainEntity::cleanupNow);
            level.m_46597_(roof, above);
        }
    }

    /** Taps the jump key twice, a tick apart. */
    private static void doubleJump() {
        // The game's own jump key mapping, not one of the mod's.
        KeyMapping jump = Minecraft.m_91087_().f_91066_.f_92089_;
        for (int i = 0; i < 2; i++) {
            key(() -> jump, 1);
            game.tick();
            key(() -> jump, 0);
            game.tick();
        }
    }

    @Test
    void underYufengJueTwoTapsOfTheJumpKeyStartFlightThatHolds() {
        ServerPlayer player = game.player();
        setData(original.withCultivationLevel("练气后期").withQi(200).withKnownSpells(List.of("yufeng_jue")));
        double ground = player.m_20186_();
        doubleJump();
        // Without the art the double tap must not start flying.
        assertFalse(player.m_150110_().f_35935_, "no flight without the art");

        // With one known spell the wheel has one segment, so segment 0 of 1 picks it.
        pickOnWheel(0, 1);
        castKey(1);
        try {
            // Lifts the player three blocks so the double tap happens in the air.
            player.m_6021_(player.m_20185_(), ground + 3.0D, player.m_20189_());
            doubleJump();
            assertTrue(player.m_150110_().f_35935_, "the player flies");
            // After another 20 ticks the player must still be flying and over a block above the
            // ground.
            game.tick(20);
            assertTrue(player.m_150110_().f_35935_);
            assertTrue(player.m_20186_() > ground + 1.0D, "the player stays aloft: " + (player.m_20186_() - ground));
        } finally {
            // Ends the effect, flying and height so later tests start on the ground.
            player.m_21195_(ModEffects.YUFENG_JUE.get());
            player.m_150110_().f_35935_ = false;
            player.m_6021_(player.m_20185_(), ground, player.m_20189_());
        }
    }

    @Test
    void aLivingCorpseChargesItsBreathWhileTheCastKeyIsHeldAndBreathesWhenItIsLetGo() {
        ServerPlayer player = game.player();
        setData(original.withCultivationLevel("练气前期").withKnownSpells(List.of()));
        // Puts the pearl into the first charm slot through the curios host; the test fails if the
        // slot rejects it.
        assertTrue(CuriosHost.equip(player, "charm", 0, new ItemStack(ModItems.SOUL_ANCHOR_PEARL.get())));
        // A 1000-point generic hit with the pearl worn.
        player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);
        // 白僵's grudge, which the breath needs.
        player.getPersistentData().m_128356_(UndeadControl.TAG_GRUDGE, 100L);
        ServerEvents.syncPlayerData(player);
        game.tick();
        // The persistent key under which the breath stores its cooldown end as a game time.
        String cooldown = "icmUndeadAbility.cooldown.shiqi_tuxi";
        try {
            // The wheel holds the innate 自爆, then the 22 corpse arts, the breath first.
            pickOnWheel(1, 23);
            key(ModKeyMappings.CAST_PREPARED_SPELL, 1);
            game.tick(5);
            // After five held ticks the player is preparing the spell and no cooldown is written
            // yet.
            assertTrue(CombatStateManager.isPreparingSpell(player));
            assertFalse(player.getPersistentData().m_128441_(cooldown), "not breathed while charging");
            key(ModKeyMappings.CAST_PREPARED_SPELL, 0);
            game.tick(2);
            // The stored cooldown end lies after the current game time only if the breath fired on
            // release.
            assertTrue(player.getPersistentData().m_128454_(cooldown) > game.overworld().m_46467_(), "breathed on release");
        } finally {
            // Releases the key again in case an assertion failed while it was held.
            key(ModKeyMappings.CAST_PREPARED_SPELL, 0);
            CuriosHost.unequip(player, "charm", 0);
            // Restores full health after the 1000-point hit.
            player.m_21153_(player.m_21233_());
        }
    }
}
