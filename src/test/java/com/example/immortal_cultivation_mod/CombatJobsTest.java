/*
 * Tests combat through a full game that each test starts afresh and stops afterwards. It drives
 * the game as a player would: mouse button events through Minecraft's mouse handler, key mappings,
 * item use and chat commands, with the game ticked in counted steps. Zombies and NPCs are spawned
 * beside the player in the overworld, mostly with AI turned off so only the action under test
 * moves them. Results are read from health, effects, invulnerability and advancement progress.
 * Small helpers build the shared setup: a zombie in the line of sight, a flame shot, one zombie
 * blow, one left click and the damage it deals.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.UUID;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.companion.XuanjinCompanion;
import com.example.immortal_cultivation_mod.entity.BlackFlameDomainEntity;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcCombatReactions;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.NpcSpellcasting;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBurnEffect;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.spell.CultivatorSpellExecution;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.CuriosHost;
import standin.IntegratedGame;
import top.theillusivec4.curios.api.CuriosApi;

/** Damage, armour and death as the player meets them: shots, blows, attacks and /kill. */
class CombatJobsTest {
    private IntegratedGame game;

    @BeforeEach
    void freshGame() {
        game = IntegratedGame.start();
        Minecraft.m_91087_().f_91067_.m_91602_();
    }

    /** The next test class starts its own game, without this one's blows, zombies or invulnerable time. */
    @AfterEach
    void stopTheGame() {
        game.stop();
    }

    /** A zombie without AI standing the given number of blocks south of the player, who looks straight at it. */
    private Zombie zombieInFront(int distance) {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // The offset is along +Z only. Yaw 0 faces +Z and pitch 0 is level, so the zombie is
        // centred in the crosshair at any distance given.
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + distance);
        // No AI, so the zombie neither walks off nor attacks unless the test calls for it.
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        return zombie;
    }

    /** A 筑基 player with qi shoots a vessel of crimson flame. */
    private void shootCrimsonFlame(ServerPlayer player) {
        ItemStack vessel = new ItemStack(ModItems.FLAME_VESSEL.get());
        FlameVesselItem.fill(vessel, FlameKind.CRIMSON, null);
        player.m_21008_(InteractionHand.MAIN_HAND, vessel);
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期").withQi(1000));
        // Drawn by holding the right mouse button, fired on its release.
        Minecraft.m_91087_().f_91067_.m_91530_(0L, 1, 1, 0);
        // The button is held for three ticks, then ten more ticks pass after release before the
        // caller reads any results.
        game.tick(3);
        Minecraft.m_91087_().f_91067_.m_91530_(0L, 1, 0, 0);
        game.tick(10);
    }

    @Test
    void aFlameShotReleasedFromAFilledVesselHurtsTheZombieItHits() {
        ServerPlayer player = game.player();
        Zombie zombie = zombieInFront(3);
        shootCrimsonFlame(player);

        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
    }

    @Test
    void aZombieSetBurningByAFlameShotKeepsTakingTheSpiritFlamesDamage() {
        ServerPlayer player = game.player();
        Zombie zombie = zombieInFront(3);
        // Max health and health are raised to 10000 so neither the hit nor the burn can kill the
        // zombie, leaving room for health to keep falling.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(10000.0D);
        zombie.m_21153_(10000.0F);
        shootCrimsonFlame(player);
        assertEquals(FlameKind.CRIMSON, SpiritFlameBurnEffect.kind(zombie), "the shot set no spirit burn");

        // The burn deals its own damage once a second while the zombie burns.
        float afterHit = zombie.m_21223_();
        // Thirty ticks span more than one second, so at least one burn tick lands after the hit.
        game.tick(30);
        assertTrue(zombie.m_21223_() < afterHit, "zombie health " + zombie.m_21223_() + " after the hit's " + afterHit);
    }

    @Test
    void aZombiesBlowWearsTheInnerClothesWornWithoutAChestplate() {
        ServerPlayer player = game.player();
        // Equips slot 0 of the inner_clothes curio type. The player wears no chestplate, which is
        // the case under test.
        assertTrue(CuriosHost.equip(player, "inner_clothes", 0, new ItemStack(ModItems.SHENYI.get())));
        Zombie zombie = zombieInFront(1);

        // The blow must land; otherwise the test fails here, before any wear is checked.
        assertTrue(zombie.m_7327_(player));

        ItemStack worn = CuriosApi.getCuriosInventory(player).resolve().orElseThrow()
                .getStacksHandler("inner_clothes").orElseThrow().getStacks().getStackInSlot(0);
        // A damage value above 0 means the item lost durability.
        assertTrue(worn.m_41773_() > 0, "the inner clothes took no wear");
    }

    @Test
    void aNormalCombatAttackWithAWeaponHurtsTheZombieInReach() {
        ServerPlayer player = game.player();
        Zombie zombie = zombieInFront(2);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.THROWING_KNIFE.get()));
        // Twenty ticks pass after the key press before the server's combat state is checked.
        ModKeyMappings.TOGGLE_COMBAT_MODE.get().press();
        game.tick(20);
        assertTrue(CombatStateManager.isInCombat(player));

        leftClick();
        // Two ticks before the zombie's health is read.
        game.tick(2);

        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
    }

    /** A zombie 40 blocks from the player, held in the death sequence of a domain lit on it. */
    private Zombie zombieHeldByABlackFlameDomain() {
        ServerLevel level = game.overworld();
        Vec3 centre = game.player().m_20182_().m_82520_(40.0D, 0.0D, 0.0D);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(centre.f_82479_, centre.f_82480_, centre.f_82481_);
        level.m_7967_(zombie);
        // The domain is lit with no owner at the zombie's own position, so the zombie is inside it
        // from the start.
        BlackFlameDomainEntity.spawn(level, null, centre);
        // Invulnerability is what this helper takes as the sign that the domain holds the zombie.
        // It waits up to 100 ticks for it.
        for (int i = 0; i < 100 && !zombie.m_20147_(); i++) game.tick();
        assertTrue(zombie.m_20147_(), "the domain never took hold of the zombie");
        return zombie;
    }

    @Test
    void aZombieHeldByABlackFlameDomainWhenTheWorldIsSavedStillBurnsAwayAfterLoading() {
        ServerLevel level = game.overworld();
        Zombie zombie = zombieHeldByABlackFlameDomain();
        // Found in a box one block larger than the zombie's, which works because the domain was
        // lit at the zombie's position.
        BlackFlameDomainEntity domain = level.m_6443_(BlackFlameDomainEntity.class, zombie.m_20191_().m_82400_(1.0D), e -> true).get(0);

        // Saved with the world, then unloaded and loaded again.
        CompoundTag savedZombie = zombie.m_20240_(new CompoundTag());
        CompoundTag savedDomain = domain.m_20240_(new CompoundTag());
        // Both tags are taken before removal. UNLOADED_TO_CHUNK drops the entities without a
        // death, and the following tick lets the level handle the removal before fresh copies load
        // the tags.
        zombie.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        domain.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        game.tick();
        Zombie loadedZombie = EntityType.f_20501_.m_20615_(level);
        loadedZombie.m_20258_(savedZombie);
        level.m_7967_(loadedZombie);
        BlackFlameDomainEntity loadedDomain = ModEntities.BLACK_FLAME_DOMAIN.get().m_20615_(level);
        loadedDomain.m_20258_(savedDomain);
        level.m_7967_(loadedDomain);
        // Twenty ticks after loading, the zombie must be dead, not stuck alive and invulnerable.
        game.tick(20);

        assertFalse(loadedZombie.m_6084_(), "the loaded zombie is still held, invulnerable " + loadedZombie.m_20147_());
    }

    @Test
    void aZombieHeldByABlackFlameDomainWhoseChunkUnloadsAndLoadsAgainStillBurnsAway() {
        ServerLevel level = game.overworld();
        Zombie zombie = zombieHeldByABlackFlameDomain();

        // Only the zombie's chunk is saved and unloaded, which takes it out of the level at once;
        // the domain burns on while it is away.
        CompoundTag savedZombie = zombie.m_20240_(new CompoundTag());
        zombie.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        level.removeEntityDirect(zombie);
        // Three ticks pass with the zombie absent while the domain keeps running.
        game.tick(3);
        Zombie loadedZombie = EntityType.f_20501_.m_20615_(level);
        loadedZombie.m_20258_(savedZombie);
        level.m_7967_(loadedZombie);
        game.tick(20);

        assertFalse(loadedZombie.m_6084_(), "the loaded zombie is still held, invulnerable " + loadedZombie.m_20147_());
    }

    @Test
    void aZombieTheBloodApeGrabsAndThrowsIntoAWallDiesOfTheFullImpact() throws Exception {
        ServerLevel level = game.overworld();
        // Far beyond the ape's follow range of the player; a floor, air above it and a wall ahead.
        BlockPos base = game.player().m_20183_().m_7918_(120, 0, 0);
        // Clears a 9 by 5 area around base and rebuilds it. The layer at y -1 and the plane at x =
        // 6 use the same block, and everything else up to y 7 is air.
        for (int x = -2; x <= 6; x++) {
            for (int z = -2; z <= 2; z++) {
                for (int y = -1; y <= 7; y++) {
                    level.m_46597_(base.m_7918_(x, y, z), y == -1 || x == 6 ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_());
                }
            }
        }
        BloodApeDemonGeneralEntity ape = ModEntities.BLOOD_APE_DEMON_GENERAL.get().m_20615_(level);
        ape.m_6034_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5);
        // Yaw -90 faces +X, toward the wall. The zombie is placed two blocks that way, between the
        // ape and the wall.
        ape.m_146922_(-90.0F);
        ape.m_21557_(true);
        level.m_7967_(ape);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // With 1024 health, the zombie dies only if the impacts land in full.
        zombie.m_21051_(Attributes.f_22276_).m_22100_(1024.0D);
        zombie.m_21153_(1024.0F);
        zombie.m_6034_(ape.m_20185_() + 2, ape.m_20186_(), ape.m_20189_());
        level.m_7967_(zombie);

        // startAction is private, so it is reached by reflection. It is called with the grab
        // action, the value 44 and the zombie.
        Method grab = BloodApeDemonGeneralEntity.class.getDeclaredMethod("startAction", byte.class, int.class, LivingEntity.class);
        grab.setAccessible(true);
        grab.invoke(ape, BloodApeDemonGeneralEntity.ACTION_GRAB, 44, zombie);
        game.tick(40);

        // 300 for the grab, 450 for the throw and 700 for the wall are more than its 1024 health.
        assertFalse(zombie.m_6084_(), "the zombie survived with " + zombie.m_21223_());
    }

    /** What one zombie blow takes from the player, after the last blow's invulnerable time. */
    private float zombieBlow(Zombie zombie) {
        ServerPlayer player = game.player();
        // Clears the player's invulnerable time. Otherwise a blow soon after the last one would
        // deal nothing, or only its excess over that one.
        player.f_19802_ = 0;
        float before = player.m_21223_();
        zombie.m_7327_(player);
        // Health lost, which is 0 when the blow is fully absorbed.
        return before - player.m_21223_();
    }

    @Test
    void theBloodQiPillAndTheGoldShieldTalismanShieldTheirTakerFromABlow() {
        ServerPlayer player = game.player();
        Zombie zombie = zombieInFront(1);
        float unshielded = zombieBlow(zombie);

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLOOD_QI_PILL.get()));
        game.useItem(InteractionHand.MAIN_HAND);
        float behindBloodQi = zombieBlow(zombie);

        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BOJIN_HUFU.get()));
        game.useItem(InteractionHand.MAIN_HAND);
        // Forty ticks pass after using the talisman, before the blow.
        game.tick(40);
        float behindGold = zombieBlow(zombie);

        // The pill only has to reduce the blow, while the gold shield must stop it entirely.
        assertTrue(unshielded > 0.0F && behindBloodQi < unshielded, "blood qi " + behindBloodQi + " of " + unshielded);
        assertTrue(player.m_21205_().m_41619_(), "the talisman was not used");
        assertEquals(0.0F, behindGold, "behind the gold shield");
        zombie.m_146870_();
        game.tick(500); // the gold shield wears off before the next test's blows
    }

    /** A left click with the mouse, as the player makes it in the world. */
    private static void leftClick() {
        // Button 0 is the left button. It is pressed (action 1), then released (action 0), with no
        // modifiers.
        Minecraft.m_91087_().f_91067_.m_91530_(0L, 0, 1, 0);
        Minecraft.m_91087_().f_91067_.m_91530_(0L, 0, 0, 0);
    }

    /** What one left click with the weapon takes from a zombie two blocks ahead. */
    private float leftClickDamage(ItemStack weapon) {
        game.player().m_21008_(InteractionHand.MAIN_HAND, weapon);
        Zombie zombie = zombieInFront(2);
        // Changing the held item resets the attack charge. Twenty ticks give it time to refill
        // before the click.
        game.tick(20);
        leftClick();
        game.tick();
        // Removed at once so a later call's zombie is the only one in front. The health read below
        // still comes from this object.
        zombie.m_146870_();
        // Damage dealt: max health minus what is left.
        return zombie.m_21233_() - zombie.m_21223_();
    }

    @Test
    void aPlainLeftClickWithASwordHurtsTheZombieInTheCrosshair() {
        assertTrue(leftClickDamage(new ItemStack(Items.f_42411_)) > 0.0F, "the click hurt nothing");
    }

    @Test
    void aDaoEvolvedWithSharpnessHitsHarderThanAFreshDao() {
        ItemStack evolved = new ItemStack(ModItems.DAO.get());
        // One layer count per restriction type, indexed by ordinal. Only sharpness is set, to 72.
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.SHARPNESS.ordinal()] = 72;
        // Both adding the layers and evolving must succeed, otherwise the comparison below would
        // measure an unchanged dao.
        assertTrue(WeaponRestrictionSystem.addRestrictions(evolved, layers) && WeaponRestrictionSystem.evolve(evolved));

        // Each measurement uses its own new zombie, and the fresh dao goes first.
        float fresh = leftClickDamage(new ItemStack(ModItems.DAO.get()));
        float sharpened = leftClickDamage(evolved);

        assertTrue(sharpened > fresh, "evolved " + sharpened + " against fresh " + fresh);
    }

    @Test
    void anNpcsFireballHurtsThePlayerItHits() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        // Eight blocks south with no AI, so the only attack is the fireball cast below.
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 8);
        npc.m_21557_(true);
        level.m_7967_(npc);

        // Cast directly. True means the spell was launched.
        assertTrue(CultivatorSpellExecution.fireball(npc, player, 1.0F));
        // Forty ticks cover the fireball's flight across the eight blocks.
        game.tick(40);

        assertTrue(player.m_21223_() < player.m_21233_(), "player health " + player.m_21223_());
        npc.m_146870_();
    }

    @Test
    void anNpcCannotCastAnAttackSpellAtAPlayerBeyondTheSpellsRange() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 8);
        npc.m_21557_(true);
        // A fixed identity, so its rolled spells are always the same.
        npc.m_20084_(new UUID(1L, 1L));
        level.m_7967_(npc);
        game.tick();
        // Takes the first learned attack spell castable from 8 blocks. orElseThrow fails the test
        // when there is none, so the range check below always has a spell to test.
        String spell = NpcProfile.learnedSpellIds(npc, npc.npcArchetype()).stream()
                .filter(id -> NpcSpellcasting.isAttackSpell(id) && NpcSpellcasting.canCast(npc, player, id))
                .findFirst().orElseThrow();

        // Four blocks past the spell's maximum range. The NPC moves only along +Z, so nothing else
        // about the cast changes.
        double beyond = NpcSpellcasting.profile(spell).maxRange() + 4.0D;
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + beyond);
        assertFalse(NpcSpellcasting.canCast(npc, player, spell), spell + " can be cast from " + beyond + " blocks");
        npc.m_146870_();
    }

    @Test
    void anNpcSeesTheArrowAboutToHitItAsTheThreat() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        npc.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 8);
        npc.m_21557_(true);
        level.m_7967_(npc);
        // A player's arrow a fifth of a block short of the NPC's side, flying at it.
        Arrow arrow = new Arrow(level, player);
        // Starts 0.2 short of the box's minimum x, one block above the NPC's feet, moving +1 on x
        // straight into it.
        arrow.m_6034_(npc.m_20191_().f_82288_ - 0.2D, npc.m_20186_() + 1.0D, npc.m_20189_());
        arrow.m_20256_(new Vec3(1.0D, 0.0D, 0.0D));
        level.m_7967_(arrow);
        // The finally block discards both entities even when the assertion fails.
        try {
            assertSame(arrow, NpcCombatReactions.projectile(npc));
        } finally {
            arrow.m_146870_();
            npc.m_146870_();
        }
    }

    @Test
    void tenDeathsByKillEarnTheNoobAdvancementWhichTheRespawnedPlayerKeeps() {
        // Looked up by id from the server's advancement list.
        Advancement noob = game.server().m_129889_().m_136041_(
                new ResourceLocation("immortal_cultivation_mod", "you_are_really_bad"));
        for (int death = 0; death < 10; death++) {
            game.runCommand("/kill");
            // Each /kill must actually kill the player, or the count of ten deaths would fall
            // short.
            assertTrue(game.player().m_21224_(), "the player survived /kill");
            // Respawning gives a new player object, so game.player() is read again on every pass.
            game.respawn();
        }

        // Progress is read from the respawned player, so the advancement has to survive
        // respawning.
        assertTrue(game.player().m_8960_().m_135996_(noob).m_8193_());
    }

    @Test
    void aPossessingPlayersTailsStrikeEveryEnemyNearby() {
        ServerPlayer player = game.player();
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("金丹前期"));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.XUANJIN_SEAL.get()));
        game.useItem(InteractionHand.MAIN_HAND);
        // A companion whose sixth seal is open, with energy for possession.
        CompoundTag state = XuanjinCompanion.state(player);
        state.m_128405_("Seal", 6);
        state.m_128405_("Energy", 5000);
        // Two zombies, 2 and 4 blocks away, so the tails must reach beyond the nearest enemy.
        Zombie near = zombieInFront(2);
        Zombie far = zombieInFront(4);
        // The command must report a result of 1 before the tails are tried.
        assertEquals(1, game.runCommand("/xuanjin possess"));

        assertEquals(1, game.runCommand("/xuanjin tails"));

        assertTrue(near.m_21223_() < near.m_21233_(), "near zombie health " + near.m_21223_());
        assertTrue(far.m_21223_() < far.m_21233_(), "far zombie health " + far.m_21223_());
    }

    @Test
    void aVaultGuardianOverloadedMidStreamCoversItsCoreAgain() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        VaultGuardianEntity guardian = ModEntities.ZHUJI_VAULT_GUARDIAN.get().m_20615_(level);
        guardian.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 6);
        level.m_7967_(guardian);
        // The player stands before it, healed while it wakes and casts, until it streams its furnace.
        for (int tick = 0; tick < 400 && guardian.getActionState() != VaultGuardianEntity.ACTION_FURNACE_STREAM; tick++) {
            game.tick();
            player.m_21153_(player.m_21233_());
        }
        assertEquals(VaultGuardianEntity.ACTION_FURNACE_STREAM, guardian.getActionState());
        assertTrue(guardian.isCoreExposed());

        // The player's blows bring it to half health while it streams.
        guardian.m_21153_(guardian.m_21233_() * 0.5F);
        // One tick for the guardian to react to dropping to half health.
        game.tick();

        // Reaching half health mid-stream must switch the guardian to overload and cover its core
        // again.
        assertEquals(VaultGuardianEntity.ACTION_OVERLOAD_START, guardian.getActionState());
        assertFalse(guardian.isCoreExposed(), "the core stayed exposed through overload");
    }
}
