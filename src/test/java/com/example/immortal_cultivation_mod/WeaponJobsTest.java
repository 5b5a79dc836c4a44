/*
 * Drives the mod's weapon, talisman, shard and accessory features end to end through one shared
 * integrated game, acting as a player would: it presses key mappings, sends payloads to the
 * server, clicks menu slots and buttons, and uses items, then ticks the game so both sides process
 * the input. The game is started or reused once for the class, and freshPlayer resets the single
 * shared player, its inventory, effects, health, qi and surroundings before every test so that no
 * test sees another's leftovers. Most tests spawn an AI-less zombie with zombieInFront and assert
 * it took damage. Tests that place blocks, equip accessories, hold keys or open screens undo that
 * in finally blocks, because the player and world persist across tests.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.RestrictionTableBlockEntity;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.DuanliuKongdunDomeEntity;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.SoulEntity;
import com.example.immortal_cultivation_mod.combat.ExternalQiSize;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.RestrictionPuzzleLogic;
import com.example.immortal_cultivation_mod.item.ShihunfanItem;
import com.example.immortal_cultivation_mod.item.TalismanItem;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;
import com.example.immortal_cultivation_mod.screen.DingMenu;
import com.example.immortal_cultivation_mod.screen.QiPouchMenu;
import com.example.immortal_cultivation_mod.screen.RestrictionPuzzleScreen;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;
import com.example.immortal_cultivation_mod.spell.DielangShield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.CuriosHost;
import standin.IntegratedGame;

/** Weapons, talismans, shards and accessories, played as a player. */
class WeaponJobsTest {
    /**
     * Static so every test in the class drives the same running game and the same player; per-test
     * isolation comes only from freshPlayer.
     */
    private static IntegratedGame game;

    @BeforeAll
    static void startGame() {
        // Reuses the game when current() already returns one, and only otherwise starts a new one,
        // so the costly start happens at most once here.
        game = IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
    }

    @BeforeEach
    void freshPlayer() {
        // A test that kills the player would leave a dead player for the next test, so it is
        // respawned first.
        if (!game.player().m_6084_()) {
            game.respawn();
        }
        ServerPlayer player = game.player();
        // Closes any menu a previous test left open, so later slot indices refer to the menu the
        // test itself opens.
        player.m_6915_();
        player.m_150109_().m_6211_();
        // Selecting hotbar slot 0 makes the main hand that slot, so tests can place extra items in
        // hotbar slots 1 to 4 and reach them by shift-click indices without touching the held
        // item.
        player.m_150109_().f_35977_ = 0;
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        // Clears any cooldown the jian thrust left, so the thrust test can use the jian
        // immediately even if it ran earlier.
        player.m_36335_().m_41524_(ModItems.BLACK_IRON_JIAN.get(), 0);
        // Every test starts with the same cultivation level string and 1000 qi, so qi checks can
        // compare against a known starting value.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("筑基前期").withQi(1000));
        AABB around = player.m_20191_().m_82400_(40.0D);
        // Discards every non-player entity within 40 blocks, so leftover zombies, swords or
        // dropped items cannot be hit or counted by the next test.
        game.overworld().m_6443_(Entity.class, around, entity -> !(entity instanceof ServerPlayer)).forEach(Entity::m_146870_);
        // A fixed position and zero yaw and pitch make the player face straight along +Z, the
        // direction zombieInFront uses.
        player.m_6021_(0.5D, 64.0D, 0.5D);
        player.m_146922_(0.0F);
        player.m_146926_(0.0F);
        // One tick lets the server apply the reset before the test acts.
        game.tick();
    }

    /** A zombie without AI standing the given number of blocks south of the player, who looks straight at it. */
    private Zombie zombieInFront(int distance) {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        // Same x and y as the player, only z moved by distance; with yaw 0 facing +Z the zombie is
        // straight ahead, so distance 2 is within melee reach and 8 is not.
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + distance);
        // With AI off the zombie neither moves nor attacks, so its position and health change only
        // through the tested attack.
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        return zombie;
    }

    @Test
    void aFreshDaoInfusedWithQiReleasesAQiSlashThatHurtsAZombie() {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DAO.get()));
        ModKeyMappings.INJECT_QI.get().press();
        game.tick();
        assertTrue(QiInfusedWeapon.hasQi(player.m_21205_()), "X put no qi into the dao");
        // The combat key toggles, so it is pressed only when combat mode is off; pressing it while
        // on would switch combat off.
        if (!CombatStateManager.isInCombat(player)) {
            ModKeyMappings.TOGGLE_COMBAT_MODE.get().press();
        }
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetOutwardQiPayload(true, false, true));
        // Twenty ticks let the key press and the payload reach the server and settle before the
        // attack.
        game.tick(20);
        // Eight blocks is beyond melee reach, so only a released qi slash can lower the zombie's
        // health.
        Zombie zombie = zombieInFront(8);

        // A left click in combat mode with nothing in reach.
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(CombatPayloads.ATTACK_NORMAL, -1, 0L));
        // The slash needs several ticks to travel to the zombie before damage is checked.
        game.tick(20);

        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
    }

    @Test
    void aBlackIronJianThrustHurtsAZombie() {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BLACK_IRON_JIAN.get()));
        Zombie zombie = zombieInFront(2);

        // The thrust comes from using the jian, not from a left click, and reaches the zombie two
        // blocks ahead.
        game.useItem(InteractionHand.MAIN_HAND);
        game.tick();

        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
    }

    @Test
    void aDaoPutIntoTheRestrictionTablePassesItsWeaponTrial() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        // The table is placed two blocks along +X, beside the player rather than in the line of
        // sight toward +Z.
        BlockPos table = player.m_20183_().m_7918_(2, 0, 0);
        level.m_46597_(table.m_7495_(), Blocks.f_50069_.m_49966_());
        level.m_46597_(table, ModBlocks.RESTRICTION_TABLE.get().m_49966_());
        ItemStack dao = new ItemStack(ModItems.DAO.get());
        // The tier's 72 layers, carved beforehand.
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        layers[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 72;
        // addRestrictions returns false when the dao does not accept the layers; the trial only
        // starts for a dao carrying the tier's layers.
        assertTrue(WeaponRestrictionSystem.addRestrictions(dao, layers), "the dao takes no restrictions");
        // Hotbar slot 1, so the shift-click index below can find it while slot 0 stays the empty
        // main hand.
        player.m_150109_().m_6836_(1, dao);
        try {
            game.useItemOn(table, Direction.UP, InteractionHand.MAIN_HAND);
            assertTrue(player.f_36096_ instanceof RestrictionTableMenu, "the table's menu did not open");
            // Shift-click the dao from hotbar slot 1 into the table.
            player.f_36096_.m_150399_(1 + 27 + 1, 0, ClickType.QUICK_MOVE, player);
            // Requests the evolution that starts the trial; the tick lets the server handle it.
            PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundEvolve());
            game.tick();
            // The trial runs where the dao lies; its lightning is kept off the player.
            player.m_6915_();
            // The menu is closed before moving 16 blocks along +X, away from where the trial
            // strikes.
            player.m_6021_(player.m_20185_() + 16.0D, player.m_20186_(), player.m_20189_());
            // 2500 ticks give the trial time to finish and leave the dao on the ground.
            game.tick(2500);

            // Searches six blocks around the table for dropped dao items; exactly one must exist
            // and it must have reached tier 1.
            List<ItemEntity> dropped = level.m_6443_(ItemEntity.class, new AABB(table).m_82400_(6.0D),
                    item -> item.m_32055_().m_150930_(ModItems.DAO.get()));
            assertEquals(1, dropped.size(), "the dao is not on the ground");
            assertEquals(1, WeaponRestrictionSystem.tier(dropped.get(0).m_32055_()));
        } finally {
            player.m_6915_();
            // Only the table is replaced with air, so the next test does not find it in place.
            level.m_46597_(table, Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void aRestrictionPuzzleStartedOnATableInTheQiPouchTakesTheNextMove() {
        // Skips the test, rather than failing it, unless the pouch dimension's block at (0, 5, 0)
        // is air.
        assumeTrue(game.level(QiPouchWorld.DIMENSION).m_8055_(new BlockPos(0, 5, 0)).m_60795_(), "the pouch dimension is not a void yet");
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.QI_POUCH.get()));
        // The table and the dao go to hotbar slots 1 and 2; the pouch stays in the main hand so
        // using it opens its menu.
        player.m_150109_().m_6836_(1, new ItemStack(ModItems.RESTRICTION_TABLE.get()));
        player.m_150109_().m_6836_(2, new ItemStack(ModItems.DAO.get()));
        Minecraft minecraft = Minecraft.m_91087_();
        RestrictionTableBlockEntity table = null;
        try {
            game.useItem(InteractionHand.MAIN_HAND);
            QiPouchMenu pouchMenu = assertInstanceOf(QiPouchMenu.class, player.f_36096_);
            // The table goes into the pouch's first cell, and a click on that cell uses it.
            pouchMenu.m_150399_(QiPouchMenu.PLAYER_SLOT_START + 27 + 1, 0, ClickType.QUICK_MOVE, player);
            // Sends the pouch menu a button click through the client's game mode, using the menu's
            // container id; the base button value addresses the first cell, where the table was
            // just moved.
            minecraft.f_91072_.m_105208_(pouchMenu.f_38840_, QiPouchMenu.INTERACT_BUTTON_BASE);
            game.tick();
            RestrictionTableMenu menu = assertInstanceOf(RestrictionTableMenu.class, player.f_36096_);
            // The table's block entity is taken from slot 0's container so the finally block can
            // empty and remove it in whatever level holds it.
            table = (RestrictionTableBlockEntity) menu.m_38853_(0).f_40218_;
            // 1 + 27 + 2 = 30 shift-clicks the dao from hotbar slot 2 into the table, with the
            // same slot layout as in the table trial test.
            menu.m_150399_(1 + 27 + 2, 0, ClickType.QUICK_MOVE, player);
            // Boxed Integer values are needed because List.of takes them as elements; every type
            // gets zero layers except STURDY, which gets one.
            Integer[] layers = new Integer[WeaponRestrictionSystem.RestrictionType.values().length];
            Arrays.fill(layers, 0);
            layers[WeaponRestrictionSystem.RestrictionType.STURDY.ordinal()] = 1;
            PacketDistributor.sendToServer(new RestrictionPayloads.ServerboundStartCarving(List.of(layers)));
            game.tick(25);
            // After 25 ticks the carving puzzle must still be running, otherwise no move can be
            // tried.
            assertTrue(menu.active(), "the puzzle was ended");

            // The server starting the puzzle must also have opened the puzzle screen on the client
            // side.
            RestrictionPuzzleScreen screen = assertInstanceOf(RestrictionPuzzleScreen.class, minecraft.f_91080_);
            int qi = ModAttachments.getData(player).qi();
            // Either direction button may be rejected for the puzzle's current state; the loop
            // clicks ">" and clicks "<" only if the first click took no qi, so at most one
            // accepted move is counted.
            for (String label : List.of(">", "<")) {
                if (ModAttachments.getData(player).qi() == qi) {
                    AbstractWidget button = screen.m_6702_().stream().map(AbstractWidget.class::cast)
                            .filter(w -> w.m_6035_().getString().equals(label)).findFirst().orElseThrow();
                    // Clicks one pixel inside the button's top-left corner so the click falls
                    // within its bounds.
                    screen.m_6375_(button.m_252754_() + 1.0D, button.m_252907_() + 1.0D, 0);
                    game.tick();
                }
            }
            // Exactly one accepted move must have cost exactly MOVE_QI_COST of qi.
            assertEquals(qi - RestrictionTableBlockEntity.MOVE_QI_COST, ModAttachments.getData(player).qi(), "the move was not made");
        } finally {
            // Closing the puzzle screen first lets the server end the puzzle before the table is
            // emptied and removed.
            if (minecraft.f_91080_ instanceof RestrictionPuzzleScreen screen) {
                screen.m_7379_();
                game.tick();
            }
            if (table != null) {
                table.m_6211_();
                // Uses the table's own level, since it sits in the pouch dimension and not in the
                // overworld.
                table.m_58904_().m_46597_(table.m_58899_(), Blocks.f_50016_.m_49966_());
            }
            player.m_6915_();
            player.m_150109_().m_6211_();
            game.tick(2);
        }
    }

    @Test
    void theMoveThatSolvesAnUnstableRestrictionPuzzleWinsIt() {
        // Seeds are tried in order until one gives a qualifying puzzle; the same seed always
        // builds the same puzzle, which makes the twin possible.
        for (long seed = 0; seed < 5000; seed++) {
            // The hints walk one puzzle back to its targets; the same moves are then made on its twin, and
            // the last of them falls on the instability interval.
            RestrictionPuzzleLogic.Puzzle guide = RestrictionPuzzleLogic.create(RandomSource.m_216335_(seed), 60, 1);
            List<RestrictionPuzzleLogic.HintMove> path = new ArrayList<>();
            // Keeps asking for hints until hintMove returns null, recording each one as the path.
            for (RestrictionPuzzleLogic.HintMove hint; (hint = guide.hintMove()) != null; ) {
                path.add(hint);
            }
            // A seed is only used when following the hints solves the guide and the path length
            // equals the instability interval, so the final move lands exactly on that interval.
            if (!guide.isSolved() || path.size() != guide.instabilityInterval()) {
                continue;
            }
            // Built from a fresh RandomSource with the same seed, so it starts identical to the
            // guide before any move.
            RestrictionPuzzleLogic.Puzzle puzzle = RestrictionPuzzleLogic.create(RandomSource.m_216335_(seed), 60, 1);
            RestrictionPuzzleLogic.MoveOutcome outcome = null;
            for (RestrictionPuzzleLogic.HintMove step : path) {
                // Only the outcome of the last move is kept, because that is the move that both
                // solves the puzzle and falls on the interval.
                outcome = puzzle.move(step.node(), step.direction());
            }
            assertTrue(outcome.solved(), "the solving move of seed " + seed + " was undone");
            // One qualifying seed is enough; the AssertionError below is reached only if none of
            // the 5000 seeds qualifies.
            return;
        }
        throw new AssertionError("no puzzle is solved on its instability interval");
    }

    /**
     * Builds a stack of two drawn, high-quality fireball talismans and puts it in the main hand;
     * two are used so a throw can be checked to consume exactly one.
     */
    private ServerPlayer holdTwoDrawnFireballTalismans() {
        ServerPlayer player = game.player();
        ItemStack talismans = new ItemStack(ModItems.FIREBALL_TALISMAN.get(), 2);
        TalismanItem.setDrawingData(talismans, "fireball_talisman", 80, 80, 80, 80, 80);
        TalismanItem.setQuality(talismans, TalismanItem.Quality.HIGH);
        player.m_21008_(InteractionHand.MAIN_HAND, talismans);
        return player;
    }

    @Test
    void aDrawnFireballTalismanThrownByThePlayerHurtsAZombie() {
        ServerPlayer player = holdTwoDrawnFireballTalismans();
        Zombie zombie = zombieInFront(5);

        game.useItem(InteractionHand.MAIN_HAND);
        // Sixty ticks let the thrown talisman fly five blocks and go off.
        game.tick(60);

        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
        // One of the two talismans is used up by the throw.
        assertEquals(1, player.m_21205_().m_41613_());
    }

    @Test
    void aFireballTalismanGoingOffBesideWaterloggedStairsOnlyDrainsThem() {
        holdTwoDrawnFireballTalismans();
        Zombie zombie = zombieInFront(5);
        // The block one step east of the zombie, inside the reach of the fireball's blast.
        BlockPos beside = zombie.m_20183_().m_122029_();
        // Places the stairs with their waterlogged property set to true.
        game.overworld().m_46597_(beside, Blocks.f_50157_.m_49966_().m_61124_(BlockStateProperties.f_61362_, true));

        game.useItem(InteractionHand.MAIN_HAND);
        game.tick(60);

        BlockState after = game.overworld().m_8055_(beside);
        // The stairs must survive as the same block; only their waterlogged property may change.
        assertTrue(after.m_60713_(Blocks.f_50157_), "the stairs became " + after);
        assertFalse(after.m_61143_(BlockStateProperties.f_61362_), "the stairs are still waterlogged");
    }

    @Test
    void anNpcsAttackTalismanFliesAtItsTargetAndHurtsIt() {
        ServerLevel level = game.overworld();
        Zombie zombie = zombieInFront(6);
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        // Six blocks east of the zombie and without AI, so only the explicit talisman call acts.
        npc.m_6034_(zombie.m_20185_() + 6, zombie.m_20186_(), zombie.m_20189_());
        npc.m_21557_(true);
        level.m_7967_(npc);
        List<ItemStack> items = NpcProfile.inventory(npc);
        items.set(0, new ItemStack(ModItems.FIREBALL_TALISMAN.get()));
        // The changed list only takes effect once it is written back with the NPC's own
        // cultivation profile.
        NpcProfile.writeInventory(npc, NpcProfile.cultivationProfile(npc), items);
        try {
            // Must return true, meaning the NPC found the talisman and used it against the zombie.
            assertTrue(NpcProfile.tryUseAttackTalisman(npc, zombie, false));
            game.tick(80);

            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
        } finally {
            // These entities are discarded here so a failing assertion cannot leave them for the
            // next test.
            npc.m_146870_();
            zombie.m_146870_();
        }
    }

    @Test
    void aShieldBreakerRingBreaksTheShieldOfWhatThePlayerHits() {
        ServerPlayer player = game.player();
        // The ring goes into slot 0 of the "ring" slot type; equip returns false if it is not
        // accepted there.
        assertTrue(CuriosHost.equip(player, "ring", 0, new ItemStack(ModItems.SHIELD_BREAKER_RING.get())));
        Zombie zombie = zombieInFront(2);
        // Gives the zombie a shield first, so the hit has something to break.
        assertTrue(DielangShield.activateNext(zombie));
        try {
            // A direct melee attack on the zombie two blocks ahead, without going through key
            // presses.
            player.m_5706_(zombie);

            assertFalse(DielangShield.hasShield(zombie), "the shield held");
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
        } finally {
            // Empties the ring slot so later tests' attacks do not break shields.
            CuriosHost.equip(player, "ring", 0, ItemStack.f_41583_);
        }
    }

    @Test
    void aGuanLingWeaponPiercesTheShieldOfWhatThePlayerHits() {
        ServerPlayer player = game.player();
        ItemStack sword = new ItemStack(Items.f_42383_);
        CompoundTag trait = new CompoundTag();
        trait.m_128359_(FateCrafting.MUTATION, "guan_ling");
        // The guan_ling mutation is saved onto a plain vanilla item; the piercing comes only from
        // this saved trait.
        FateCrafting.save(sword, trait);
        player.m_21008_(InteractionHand.MAIN_HAND, sword);
        Zombie zombie = zombieInFront(2);
        assertTrue(DielangShield.activateNext(zombie));

        player.m_5706_(zombie);

        // Unlike the ring, the trait leaves the shield in place while damage still reaches the
        // zombie.
        assertTrue(DielangShield.hasShield(zombie), "the shield broke");
        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
    }

    @Test
    void theBackWeaponKeyStoresAFlyingSwordInTheSwordCaseAndSneakingReleasesIt() {
        ServerPlayer player = game.player();
        assertTrue(CuriosHost.equip(player, "back_accessory", 0, new ItemStack(ModItems.SWORD_CASE.get())));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FLYING_SWORD.get()));
        KeyMapping shift = Minecraft.m_91087_().f_91066_.f_92090_;
        try {
            ModKeyMappings.SWAP_BACK_WEAPON.get().press();
            game.tick();
            // The first press, without sneaking, moves the held sword into the sword case and
            // leaves the hand empty.
            assertTrue(player.m_21205_().m_41619_(), "the flying sword stayed in hand");

            // With the sneak key held, the same key takes the other path and releases the stored
            // sword as a flying entity.
            shift.m_7249_(true);
            ModKeyMappings.SWAP_BACK_WEAPON.get().press();
            game.tick();

            // Exactly one flying sword entity near the player; zero would mean nothing was
            // released, two would mean a duplicate.
            assertEquals(1, game.overworld().m_45976_(FlyingSwordEntity.class, player.m_20191_().m_82400_(8.0D)).size());
        } finally {
            // The sneak key is released and a tick run so the key state does not carry into the
            // next test.
            shift.m_7249_(false);
            game.tick();
            CuriosHost.equip(player, "back_accessory", 0, ItemStack.f_41583_);
        }
    }

    @Test
    void aSwordCaseWhoseNurtureQiFallsARoundingShortOfTheNeedStillYieldsTheLowYangjianStone() {
        ServerPlayer player = game.player();
        ItemStack swordCase = new ItemStack(ModItems.SWORD_CASE.get());
        // A second short of a grade-one nurture, its qi short by less than the 1e-4 tolerance.
        CompoundTag progress = new CompoundTag();
        progress.m_128405_("immortal_cultivation_mod.sword_case_nurture_grade", 1);
        // 24000 - 20 = 23980 ticks of nurture, 20 ticks short of a full nurture.
        progress.m_128405_("immortal_cultivation_mod.sword_case_nurture_ticks", 24000 - 20);
        // 100 - 0.00005 = 99.99995 qi, short by 0.00005, which is below the 1e-4 tolerance, so it
        // should count as the full 100.
        progress.m_128347_("immortal_cultivation_mod.sword_case_nurture_qi", 100.0D - 0.00005D);
        StackData.set(swordCase, DataComponents.CUSTOM_DATA, CustomData.of(progress));
        assertTrue(CuriosHost.equip(player, "back_accessory", 0, swordCase));
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FLYING_SWORD.get()));
        try {
            ModKeyMappings.INJECT_QI.get().press();
            game.tick();
            assertTrue(QiInfusedWeapon.hasQi(player.m_21205_()), "X put no qi into the flying sword");
            // Stores the qi-infused sword in the case, which continues the nurture from the saved
            // progress.
            ModKeyMappings.SWAP_BACK_WEAPON.get().press();
            game.tick();
            // The extra 20 ticks cover the 20 missing nurture ticks.
            game.tick(20);

            // Exactly one low yangjian stone is expected; the qi's rounding shortfall must not
            // block it.
            assertEquals(1, player.m_150109_().m_18947_(ModItems.LOW_YANGJIAN_STONE.get()), "no low yangjian stone");
        } finally {
            CuriosHost.unequip(player, "back_accessory", 0);
        }
    }

    @Test
    void aFlyingSwordWithSwiftFlightLayersCarriesItsRiderFaster() {
        ServerPlayer player = game.player();
        ItemStack stack = new ItemStack(ModItems.FLYING_SWORD.get());
        int[] layers = new int[WeaponRestrictionSystem.RestrictionType.values().length];
        // The maximum layer count for a tier, all on SWIFT_FLIGHT; the speed check below counts on
        // this being 72.
        layers[WeaponRestrictionSystem.RestrictionType.SWIFT_FLIGHT.ordinal()] = WeaponRestrictionSystem.MAX_LAYERS_PER_TIER;
        assertTrue(WeaponRestrictionSystem.addRestrictions(stack, layers));
        // The sword is built with the player as owner and index 0, then added to the world
        // directly.
        FlyingSwordEntity sword = new FlyingSwordEntity(game.overworld(), player, stack, 0);
        game.overworld().m_7967_(sword);
        KeyMapping forward = Minecraft.m_91087_().f_91066_.f_92085_;
        KeyMapping shift = Minecraft.m_91087_().f_91066_.f_92090_;
        try {
            // Interacting with the sword mounts the player on it.
            game.interact(sword, InteractionHand.MAIN_HAND);
            assertTrue(player.m_20202_() == sword, "the player is not on the sword");
            // The client, told it rides the sword, sends the held forward key as its input.
            forward.m_7249_(true);
            // The first tick gets the sword moving; z is sampled only after it, so the next tick
            // measures one full tick of speed.
            game.tick();
            double z = player.m_20189_();
            game.tick();

            // 0.8 a tick, 0.1% more for each of the 72 layers.
            assertEquals(0.8D * 1.072D, player.m_20189_() - z, 1.0E-6D);

            shift.m_7249_(true);
            game.tick(2);
            // Holding the sneak key for two ticks must dismount the player.
            assertTrue(player.m_20202_() == null, "the shift key left the player on the sword");
        } finally {
            forward.m_7249_(false);
            shift.m_7249_(false);
            game.tick();
            // Stops riding and discards the sword even if an assertion failed, so the next test
            // starts on foot.
            player.m_8127_();
            sword.m_146870_();
        }
    }

    @Test
    void aFlyingSwordStoppedByAZombiesVoidDomeLeavesItsItemOnTheGround() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        Zombie zombie = zombieInFront(6);
        // The dome belongs to the zombie but is centred on the player with the constructor's
        // values 3.0 and 100, so the sword spawned beside the player starts inside it.
        DuanliuKongdunDomeEntity dome = new DuanliuKongdunDomeEntity(level, zombie, player.m_20182_(), 3.0D, 100);
        level.m_7967_(dome);
        // The sword takes its place in formation behind the player, inside the dome.
        FlyingSwordEntity sword = new FlyingSwordEntity(level, player, new ItemStack(ModItems.FLYING_SWORD.get()), 0);
        level.m_7967_(sword);

        // Two ticks let the dome catch the sword.
        game.tick(2);

        // The sword entity must be removed, and its item must be dropped within six blocks of the
        // player.
        assertTrue(sword.m_213877_(), "the dome let the flying sword fly on");
        assertEquals(1, level.m_6443_(ItemEntity.class, player.m_20191_().m_82400_(6.0D),
                item -> item.m_32055_().m_150930_(ModItems.FLYING_SWORD.get())).size(), "the flying sword's item is gone");
        dome.m_146870_();
        zombie.m_146870_();
    }

    @Test
    void theDingReforgesAFullSetOfWeaponShardsWithSpiritStones() {
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        // The ding goes three blocks along −X, with a block set beneath it first.
        BlockPos pos = player.m_20183_().m_7918_(-3, 0, 0);
        level.m_46597_(pos.m_7495_(), Blocks.f_50684_.m_49966_());
        level.m_46597_(pos, ModBlocks.CU_TIE_XIAODING.get().m_49966_());
        ItemStack dao = new ItemStack(ModItems.DAO.get());
        WeaponRestrictionSystem.debugSetTier(dao, 2);
        // Splitting a tier 2 dao must give exactly two shards, the full set the ding needs.
        List<ItemStack> shards = WeaponShardSystem.split(dao, GameApi.registryAccess(level));
        assertEquals(2, shards.size());
        player.m_150109_().m_6836_(1, shards.get(0));
        player.m_150109_().m_6836_(2, shards.get(1));
        // Two full stacks of spirit stones from the magicritual item registry, named in full
        // because its ModItems class shares its simple name with the imported one.
        player.m_150109_().m_6836_(3, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        player.m_150109_().m_6836_(4, new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(), 64));
        DingBlockEntity ding = (DingBlockEntity) level.m_7702_(pos);
        try {
            game.useItemOn(pos, Direction.UP, InteractionHand.MAIN_HAND);
            assertTrue(player.f_36096_ instanceof DingMenu, "the ding's menu did not open");
            // Shift-clicks hotbar slots 1 to 4 into the ding; DING_SLOTS + 27 + slot skips the
            // ding slots and the 27 main inventory slots.
            for (int slot = 1; slot <= 4; slot++) {
                player.f_36096_.m_150399_(DingMenu.DING_SLOTS + 27 + slot, 0, ClickType.QUICK_MOVE, player);
            }
            // Presses the ding's forge button through the client, addressed by the open menu's
            // container id.
            Minecraft.m_91087_().f_91072_.m_105208_(player.f_36096_.f_38840_, DingMenu.BUTTON_FORGE);
            game.tick();

            ItemStack reforged = ItemStack.f_41583_;
            // Scans every slot from 1 on: no shard may remain, and the reforged dao is kept for
            // the tier check; it stays empty if no dao appears.
            for (int slot = 1; slot < DingBlockEntity.SLOT_COUNT; slot++) {
                assertFalse(ding.m_8020_(slot).m_150930_(ModItems.WEAPON_SHARD.get()), "a shard is left in the ding");
                if (ding.m_8020_(slot).m_150930_(ModItems.DAO.get())) reforged = ding.m_8020_(slot);
            }
            // The reforged dao must come back at the tier its shards came from.
            assertEquals(2, WeaponRestrictionSystem.tier(reforged));
            // Reforging must also record one "guide_weapon_reforged" observation under the
            // guidance root tag.
            assertEquals(1, player.getPersistentData().m_128469_(DaoGuidanceSystem.ROOT_TAG)
                    .m_128469_("Observed").m_128451_("guide_weapon_reforged"));
        } finally {
            player.m_6915_();
            ding.m_6211_();
            level.m_46597_(pos, Blocks.f_50016_.m_49966_());
            level.m_46597_(pos.m_7495_(), Blocks.f_50016_.m_49966_());
        }
    }

    @Test
    void aChargedWhipHeavyAttackHurtsAZombieWithTheWhipsDamageType() {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHIP.get()));
        if (!CombatStateManager.isInCombat(player)) {
            ModKeyMappings.TOGGLE_COMBAT_MODE.get().press();
        }
        game.tick(20);
        Zombie zombie = zombieInFront(2);

        // ATTACK_BEGIN starts the attack on the zombie by its entity id, and the 15 ticks before
        // ATTACK_HEAVY let the heavy blow charge.
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(CombatPayloads.ATTACK_BEGIN, zombie.m_19879_(), 0L));
        game.tick(15);
        PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(CombatPayloads.ATTACK_HEAVY, zombie.m_19879_(), 0L));
        // Forty ticks leave time for the heavy blow to land.
        game.tick(40);

        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
    }

    @Test
    void aWhipsQiLineStrikesAZombieAsAWhipBlow() {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHIP.get()));
        if (!CombatStateManager.isInCombat(player)) {
            ModKeyMappings.TOGGLE_COMBAT_MODE.get().press();
        }
        game.tick(20);
        // Four blocks away, just beyond the whip's reach; the normal attack below names no target
        // (-1), so only the qi line can reach the zombie.
        Zombie zombie = zombieInFront(4);

        PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(CombatPayloads.ATTACK_NORMAL, -1, 0L));
        game.tick(20);

        assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
        // A whip blow wears the whip.
        assertEquals(1, player.m_21205_().m_41773_(), "whip damage");
    }

    @Test
    void swingingASoulBannerWhileSneakingSendsASoulWindThatHurtsAZombie() {
        ServerPlayer player = game.player();
        ItemStack banner = new ItemStack(ModItems.SHIHUNFAN.get());
        // Gives the banner 100 souls to spend on the soul wind.
        ShihunfanItem.setSoulAmount(banner, 100.0D);
        player.m_21008_(InteractionHand.MAIN_HAND, banner);
        Zombie zombie = zombieInFront(5);
        KeyMapping shift = Minecraft.m_91087_().f_91066_.f_92090_;
        try {
            shift.m_7249_(true);
            // The sneak key must already be held on the server when the swing arrives, so a tick
            // runs first.
            game.tick();
            // A left click out of reach swings the banner.
            Minecraft.m_91087_().f_91067_.m_91602_();
            Minecraft.m_91087_().f_91067_.m_91530_(0L, 0, 1, 0);
            Minecraft.m_91087_().f_91067_.m_91530_(0L, 0, 0, 0);
            game.tick();

            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "zombie health " + zombie.m_21223_());
        } finally {
            shift.m_7249_(false);
            game.tick();
        }
    }

    @Test
    void aGhostMarchWaveStoresTheSoulOfEachZombieItSlaysOnce() {
        ServerPlayer player = game.player();
        ItemStack banner = new ItemStack(ModItems.SHIHUNFAN.get());
        ShihunfanItem.setSoulAmount(banner, 40.0D);
        player.m_21008_(InteractionHand.MAIN_HAND, banner);
        // The wave meets both at once; the first one's secondary soul slays the second, its nearest.
        Zombie first = zombieInFront(5);
        Zombie second = zombieInFront(5);
        // The second zombie is moved 0.1 blocks east, which keeps both zombies in the wave
        // together.
        second.m_6034_(second.m_20185_() + 0.1D, second.m_20186_(), second.m_20189_());

        try {
            game.useItem(InteractionHand.MAIN_HAND);
            // Using the banner starts the ghost march; 20 ticks let the wave reach and kill both
            // zombies.
            game.tick(20);

            assertFalse(first.m_6084_() || second.m_6084_(), "a zombie survived the wave");
            // The march costs 5% of the souls; each slain zombie adds its soul.
            assertEquals(38.0D + 2.0D * SoulEntity.valueFor(first), ShihunfanItem.getSoulAmount(player.m_21205_()), 1.0E-6);
        } finally {
            // Clears the banner's cooldown so a later test can use it at once.
            player.m_36335_().m_41524_(ModItems.SHIHUNFAN.get(), 0);
        }
    }

    @Test
    void theMouseWheelRaisesTheGoldenCoreFlightSpeed() {
        ServerPlayer player = game.player();
        // Switches to another cultivation level string, the one the wheel's flight speed needs.
        ModAttachments.setData(player, ModAttachments.getData(player).withCultivationLevel("金丹前期").withQi(1000));
        // Sends client settings with only the second flag on; the finally block sends all flags
        // off again.
        PacketDistributor.sendToServer(new ModPayloads.ServerboundClientSettingsPayload(false, true, false, false, false));
        game.tick(5);
        // The flight flag is set directly, so the wheel adjusts flight speed rather than something
        // else.
        player.m_150110_().f_35935_ = true;
        float before = player.m_150110_().m_35942_();
        try {
            // One wheel notch upward through the client's mouse handler; the tick lets the change
            // reach the server.
            Minecraft.m_91087_().f_91067_.m_91526_(0L, 0.0D, 1.0D);
            game.tick();

            assertTrue(player.m_150110_().m_35942_() > before, "flying speed " + player.m_150110_().m_35942_());
        } finally {
            PacketDistributor.sendToServer(new ModPayloads.ServerboundClientSettingsPayload(false, false, false, false, false));
            // The flight flag and the settings are reset so later tests do not start flying or
            // with changed wheel handling.
            player.m_150110_().f_35935_ = false;
            game.tick();
        }
    }

    @Test
    void theMouseWheelWidensTheOutwardQiOfTheHeldWeapon() {
        ServerPlayer player = game.player();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42411_));
        // A tick lets the new held item take effect before the starting scale is read.
        game.tick();
        double before = ExternalQiSize.scale(player);

        Minecraft.m_91087_().f_91067_.m_91526_(0L, 0.0D, 1.0D);
        game.tick();

        // One upward wheel notch must widen the held weapon's outward qi scale by exactly 0.1.
        assertEquals(before + 0.1D, ExternalQiSize.scale(player), 1.0E-6);
    }
}
