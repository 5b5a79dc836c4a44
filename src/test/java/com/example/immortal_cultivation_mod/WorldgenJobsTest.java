/*
 * Runs world-generation and outer-system checks against a live integrated game. Every test except
 * the cave test reuses one running game through game(), so those tests share its worlds and its
 * player. The cave test starts a game of its own. World tests search chunks for a structure start,
 * block or biome, then assert on the blocks found there. System tests swap the player's system
 * data out with handSystem, drive the server by sending a payload and ticking, and restore the
 * saved data with putBackSystem in a finally block, so a failed assertion still leaves the player
 * as it was found.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.event.AsteroidSpawnEvents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.system.OuterSystemData;
import com.example.immortal_cultivation_mod.system.OuterSystemType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class WorldgenJobsTest {
    /**
     * Looks a structure up by name in the mod's own namespace, so callers pass only the bare name
     * such as "cave".
     */
    private static Structure structure(ServerLevel level, String name) {
        return level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(new ResourceLocation("immortal_cultivation_mod", name));
    }

    /**
     * Starts a game only when none is running, so tests that call this share one world and player
     * instead of paying for a new start each time.
     */
    private static IntegratedGame game() {
        return IntegratedGame.current() != null ? IntegratedGame.current() : IntegratedGame.start();
    }

    @Test
    void theStartingCaveIsPlacedNearSpawnOnANewWorldAndItsChestHoldsTheEnlightenmentPill() {
        // Calls start() directly rather than game(), so this test runs on a newly started world.
        IntegratedGame game = IntegratedGame.start();
        ServerLevel level = game.overworld();
        Structure cave = structure(level, "cave");
        StructureStart start = null;
        // Only chunks that are already loaded are searched. When several chunks hold a start that
        // passes m_73603_, the last one iterated wins.
        for (LevelChunk chunk : level.loadedChunks().values()) {
            StructureStart found = chunk.m_213652_(cave);
            if (found != null && found.m_73603_()) {
                start = found;
            }
        }
        assertNotNull(start, "no starting cave was placed");
        BlockPos center = start.m_73601_().m_162394_();
        BlockPos spawn = level.m_220360_();
        // Math.hypot over the two coordinate differences gives the flat distance between the
        // cave's center and the spawn. The cave passes only when that distance is at most 1000
        // blocks.
        assertTrue(Math.hypot(center.m_123341_() - spawn.m_123341_(), center.m_123343_() - spawn.m_123343_()) <= 1000);

        BlockPos chestPos = null;
        BoundingBox box = start.m_73601_();
        // Walks every position in the start's bounding box and keeps the last chest block entity
        // found.
        for (BlockPos pos : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            if (level.m_7702_(pos) instanceof ChestBlockEntity) {
                chestPos = pos.m_7949_();
            }
        }
        assertNotNull(chestPos, "the cave has no chest");
        ServerPlayer player = game.player();
        // The inventory is emptied first because the menu's item list checked below also covers
        // the player's own slots, so a pill the player already held would pass the test falsely.
        player.m_150109_().m_6211_();
        player.m_6021_(chestPos.m_123341_() + 0.5D, chestPos.m_123342_() + 1.0D, chestPos.m_123343_() + 1.5D);
        game.useItemOn(chestPos, Direction.UP, InteractionHand.MAIN_HAND);
        try {
            assertTrue(player.f_36096_.m_38927_().stream().anyMatch(stack -> stack.m_150930_(ModItems.ENLIGHTENMENT_PILL.get())),
                    "the cave chest holds no enlightenment pill");
        } finally {
            // This runs whether or not the assertion passes, so the shared player is not left with
            // the chest in use for later tests.
            player.m_6915_();
        }
    }

    @Test
    void aDeadRuinPlacedByItsStructureSetProtectsItsSkeleton() {
        IntegratedGame game = game();
        ServerLevel level = game.overworld();
        Structure ruin = structure(level, "dead_ruin1");
        StructureSet set = level.m_9598_().m_175515_(Registries.f_256998_).m_7745_(new ResourceLocation("immortal_cultivation_mod", "dead_ruin1"));
        // The set's start chunks going east; the first in one of the ruin's biomes holds one.
        StructureStart start = null;
        // The loop probes chunk x 0, 32, 64, … 992 at z 0, which is at most 32 probes, and stops
        // at the first probe whose start chunk holds the ruin.
        for (int chunkX = 0; chunkX < 1024 && start == null; chunkX += 32) {
            ChunkPos startChunk = set.f_210004_().m_227008_(level.m_7328_(), chunkX, 0);
            start = level.m_6325_(startChunk.f_45578_, startChunk.f_45579_).m_213652_(ruin);
        }
        assertNotNull(start, "the structure set placed no dead ruin in its start chunks");
        BoundingBox box = start.m_73601_();
        BlockPos skeleton = null;
        for (BlockPos pos : BlockPos.m_121976_(box.m_162395_(), box.m_162396_(), box.m_162398_(), box.m_162399_(), box.m_162400_(), box.m_162401_())) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.DEAD_SKELETON.get())) {
                skeleton = pos.m_7949_();
            }
        }
        assertNotNull(skeleton, "the ruin has no skeleton");
        ServerPlayer player = game.player();
        player.m_6021_(skeleton.m_123341_() + 0.5D, skeleton.m_123342_() + 1.0D, skeleton.m_123343_() + 1.5D);
        // The break attempt must fail: the skeleton block has to still be there afterwards. Its
        // block entity's saved data must then name the ruin's loot table.
        game.breakBlock(skeleton, Direction.UP);
        assertTrue(level.m_8055_(skeleton).m_60713_(ModBlocks.DEAD_SKELETON.get()), "the guarded skeleton was broken");
        CompoundTag saved = level.m_7702_(skeleton).m_187480_();
        assertEquals("immortal_cultivation_mod:chests/dead_ruin1", saved.m_128461_("LootTable"));
    }

    @Test
    void aBridgeIsGeneratedAcrossARiver() {
        IntegratedGame game = game();
        ServerLevel level = game.overworld();
        Structure bridge = structure(level, "bridge1");
        StructureSet set = level.m_9598_().m_175515_(Registries.f_256998_).m_7745_(new ResourceLocation("immortal_cultivation_mod", "bridge1"));
        ResourceKey<Biome> river = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("river"));
        // Going east from the spawn to each river and south along it: the set's start chunks that fall on the river.
        StructureStart start = null;
        // Scans chunk columns 0 to 511 along z 0 and skips any column whose sample block is not in
        // the river biome.
        for (int chunkX = 0; chunkX < 512 && start == null; chunkX++) {
            if (!level.m_204166_(new BlockPos(chunkX * 16 + 8, 64, 8)).m_203565_(river)) {
                continue;
            }
            // Along a river column, chunk z is probed at 0, 24, 48, … 504, which is 22 probes per
            // column.
            for (int chunkZ = 0; chunkZ < 512 && start == null; chunkZ += 24) {
                ChunkPos startChunk = set.f_210004_().m_227008_(level.m_7328_(), chunkX, chunkZ);
                // Only a start chunk that stays in the river column counts. Such a chunk must hold
                // a bridge, and the assertion fails at once if it does not, rather than searching
                // further.
                if (startChunk.f_45578_ == chunkX) {
                    start = level.m_6325_(startChunk.f_45578_, startChunk.f_45579_).m_213652_(bridge);
                    assertNotNull(start, "the set's start chunk on a river holds no bridge");
                }
            }
        }
        assertNotNull(start, "no start chunk of the bridge set fell on a river");
        BoundingBox box = start.m_73601_();
        // The sample point takes its x and z from the box's center and its y from m_162396_. The
        // block there must be the deck block, and the fluid one block below must carry the water
        // tag.
        BlockPos middle = new BlockPos(box.m_162394_().m_123341_(), box.m_162396_(), box.m_162394_().m_123343_());
        assertTrue(level.m_8055_(middle).m_60713_(Blocks.f_50705_), "no deck over the river's middle");
        assertTrue(level.m_6425_(middle.m_7495_()).m_205070_(FluidTags.f_13131_), "the deck's middle spans no water");
    }

    @Test
    void aSpiritOreVeinIsGeneratedInStone() {
        IntegratedGame game = game();
        ServerLevel level = game.overworld();
        BlockPos ore = null;
        for (int i = 0; i < 256 && ore == null; i++) {
            // i runs over a 16 by 16 grid of chunks starting at chunk (4000, 4000). For example, i
            // = 17 gives chunk (4001, 4001).
            ChunkPos pos = level.m_6325_(4000 + i % 16, 4000 + i / 16).m_7697_();
            // Each chunk is scanned from m_141937_ up to y 0. The break leaves only this inner
            // loop; the outer loop then stops through its ore == null condition.
            for (BlockPos at : BlockPos.m_121976_(pos.m_45604_(), level.m_141937_(), pos.m_45605_(), pos.m_45608_(), 0, pos.m_45609_())) {
                if (level.m_8055_(at).m_60713_(com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.SPIRIT_ORE.get())) {
                    ore = at.m_7949_();
                    break;
                }
            }
        }
        assertNotNull(ore, "no spirit ore vein was generated");
        assertTrue(ore.m_123342_() <= 0);
        // stateAt is asked for the ore's own position, and the result must be Blocks.f_50069_.
        // This is how the test checks that the vein sits where stone would otherwise be.
        assertTrue(level.m_7726_().m_8481_().stateAt(ore.m_123341_(), ore.m_123342_(), ore.m_123343_(), level.m_7726_().m_214994_()).m_60713_(Blocks.f_50069_),
                "the ore replaced no stone");
    }

    @Test
    void aDesertNearTheSpawnHasLiujinSandPatchesOnItsSurface() {
        IntegratedGame game = game();
        ServerLevel level = game.overworld();
        ResourceKey<Biome> desert = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("desert"));
        BlockPos center = null;
        for (int i = 0; i < 17 * 17 && center == null; i++) {
            // Probes a 17 by 17 grid spaced 512 blocks apart, covering x and z from -4096 to 4096.
            // i = 0 gives (-4096, -4096) and i = 144 gives (0, 0). The first desert in this order
            // is taken, which is not always the nearest one.
            BlockPos at = new BlockPos((i % 17 - 8) * 512, 64, (i / 17 - 8) * 512);
            center = level.m_204166_(at).m_203565_(desert) ? at : null;
        }
        assertNotNull(center, "no desert within 4096 blocks of the spawn");
        int patches = 0;
        // Covers the 7 by 7 chunks around the center's chunk. For example, a center at x -4096
        // gives chunk -256, so chunks -259 to -253 are checked.
        for (int cx = (center.m_123341_() >> 4) - 3; cx <= (center.m_123341_() >> 4) + 3; cx++) {
            for (int cz = (center.m_123343_() >> 4) - 3; cz <= (center.m_123343_() >> 4) + 3; cz++) {
                ChunkPos pos = level.m_6325_(cx, cz).m_7697_();
                for (BlockPos column : BlockPos.m_121976_(pos.m_45604_(), 0, pos.m_45605_(), pos.m_45608_(), 0, pos.m_45609_())) {
                    // The heightmap value is one above the topmost block, so subtracting 1 lands
                    // on the surface block itself.
                    int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, column.m_123341_(), column.m_123343_()) - 1;
                    patches += level.m_8055_(column.m_175288_(top)).m_60713_(ModBlocks.LIUJIN_SAND.get()) ? 1 : 0;
                }
            }
        }
        assertTrue(patches > 0, "no liujin sand patch was generated in the desert");
    }

    @Test
    void aVoidRuinIsGeneratedOnTheCosmicVoidsVoidStone() {
        IntegratedGame game = game();
        ServerLevel voidLevel = game.level(AsteroidSpawnEvents.COSMIC_VOID);
        // Chunks far from where other tests enter the void are generated; a ruin's altar (its magic
        // center, over its core) stands on a column aligned to 4 blocks.
        for (int cx = 100; cx < 107; cx++) {
            for (int cz = 100; cz < 107; cz++) {
                voidLevel.m_6325_(cx, cz);
            }
        }
        BlockPos altar = null;
        // Columns 400 to 427 times 4 give block coordinates 1600 to 1708. These fall inside chunks
        // 100 to 106, the 49 chunks generated above.
        for (BlockPos column : BlockPos.m_121976_(400, 0, 400, 427, 0, 427)) {
            BlockPos top = new BlockPos(column.m_123341_() * 4, 0, column.m_123343_() * 4);
            top = top.m_175288_(voidLevel.m_6924_(Heightmap.Types.WORLD_SURFACE, top.m_123341_(), top.m_123343_()) - 1);
            if (voidLevel.m_8055_(top).m_60713_(com.example.immortal_cultivation_mod.magicritual.block.ModBlocks.MAGIC_CENTER_BLOCK.get())) {
                altar = top;
            }
        }
        assertNotNull(altar, "no void ruin was generated in 49 void chunks");
        // The block two below the altar must be void stone, so the ruin is known to rest on it.
        assertTrue(voidLevel.m_8055_(altar.m_7495_().m_7495_()).m_60713_(ModBlocks.VOID_STONE.get()), "the ruin stands on no void stone");
    }

    /** Empties the player's hands and inventory and hands them a new outer system item; returns their system data. */
    private static CompoundTag handSystem(ServerPlayer player, OuterSystemType type) {
        // The data is read before anything is removed, so putBackSystem can later restore the
        // player's own system state.
        CompoundTag before = OuterSystemData.read(player).m_6426_();
        OuterSystemData.removeEquipped(player);
        player.m_150109_().m_6211_();
        player.m_21008_(InteractionHand.MAIN_HAND, OuterSystemItem.create(type));
        return before;
    }

    /**
     * Unequips the test's system before saving the old data back, then empties the inventory of
     * anything the test added.
     */
    private static void putBackSystem(ServerPlayer player, CompoundTag before) {
        OuterSystemData.removeEquipped(player);
        OuterSystemData.save(player, before);
        player.m_150109_().m_6211_();
    }

    @Test
    void theSignInSystemOpensWithAQuest() {
        IntegratedGame game = game();
        ServerPlayer player = game.player();
        CompoundTag before = handSystem(player, OuterSystemType.DAILY_SIGN_IN);
        try {
            game.useItem(InteractionHand.MAIN_HAND);
            assertTrue(OuterSystemData.equipped(player).isPresent(), "the system was not bound");
            // Binding draws the system's kind at random; this player's is the daily sign-in one.
            OuterSystemItem.setType(OuterSystemData.equipped(player).get(), OuterSystemType.DAILY_SIGN_IN);
            // Sending the payload only queues it; the tick lets the server handle it before the
            // quest is read.
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundOpen());
            game.tick();
            CompoundTag quest = OuterSystemData.read(player).m_128469_(OuterSystemData.QUEST);
            assertTrue(quest.m_128471_("Active"), "opening the system made no quest");
            assertFalse(quest.m_128461_("TargetName").isEmpty());
        } finally {
            putBackSystem(player, before);
        }
    }

    @Test
    void aTalismanListedAsNonRefreshableSellsOnlyOnce() {
        IntegratedGame game = game();
        ServerPlayer player = game.player();
        CompoundTag before = handSystem(player, OuterSystemType.SYSTEM_SHOP);
        try {
            game.useItem(InteractionHand.MAIN_HAND);
            OuterSystemItem.setType(OuterSystemData.equipped(player).get(), OuterSystemType.SYSTEM_SHOP);
            CompoundTag state = OuterSystemData.read(player);
            CompoundTag shop = state.m_128469_("Shop");
            // Two million points means cost cannot be what stops the second purchase.
            shop.m_128356_("Points", 2_000_000L);
            state.m_128365_("Shop", shop);
            OuterSystemData.save(player, state);
            for (int i = 0; i < 2; i++) {
                PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundShopBuy(
                        "immortal_cultivation_mod:qianli_chuanxun_talisman", false));
                game.tick();
            }
            // Two buy requests are sent, yet exactly one talisman must arrive, so the second
            // request has to be refused.
            assertEquals(1, player.m_150109_().m_18947_(ModItems.QIANLI_CHUANXUN_TALISMAN.get()));
        } finally {
            putBackSystem(player, before);
        }
    }

    @Test
    void aSignInRewardThatOnlyPartlyFitsIsNotDuplicated() {
        IntegratedGame game = game();
        ServerPlayer player = game.player();
        CompoundTag before = handSystem(player, OuterSystemType.DAILY_SIGN_IN);
        try {
            game.useItem(InteractionHand.MAIN_HAND);
            OuterSystemItem.setType(OuterSystemData.equipped(player).get(), OuterSystemType.DAILY_SIGN_IN);
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundOpen());
            game.tick();
            // The quest counts as reached, at tier 1: its first reward is a stack of copper coins.
            CompoundTag state = OuterSystemData.read(player);
            CompoundTag quest = state.m_128469_(OuterSystemData.QUEST);
            quest.m_128379_("Completed", true);
            quest.m_128405_("Tier", 1);
            OuterSystemData.save(player, state);
            // This snapshot is taken after the quest is marked completed. Saving it again later
            // lets the same reward be claimed a second time.
            CompoundTag reached = state.m_6426_();
            player.m_150109_().m_6211_();
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClaimQuest());
            game.tick();
            int coins = player.m_150109_().m_18947_(ModItems.COPPER_COIN.get());
            // The first claim, with an empty inventory, shows how many coins the reward pays. Here
            // that must be at least 12.
            assertTrue(coins >= 12, "the reward paid " + coins + " coins");

            // The same quest claimed again with room for one coin only: the rest is dropped, not copied.
            OuterSystemData.save(player, reached);
            player.m_150109_().m_6211_();
            // Slots 1 to 35 are filled with full stacks and slot 0 holds 63 coins, so exactly one
            // more coin fits. For example, a 12-coin reward should put 1 coin in the inventory and
            // drop the other 11.
            for (int slot = 1; slot < 36; slot++) player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42383_, 64));
            player.m_150109_().m_6836_(0, new ItemStack(ModItems.COPPER_COIN.get(), 63));
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClaimQuest());
            game.tick();
            int dropped = player.m_9236_().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(4.0D),
                    item -> item.m_32055_().m_150930_(ModItems.COPPER_COIN.get())).stream()
                    .mapToInt(item -> item.m_32055_().m_41613_()).sum();
            assertEquals(64, player.m_150109_().m_18947_(ModItems.COPPER_COIN.get()));
            assertEquals(coins - 1, dropped);
        } finally {
            // Removes every item entity within the box grown by 4.0, so dropped coins do not count
            // toward other tests' results.
            player.m_9236_().m_6443_(ItemEntity.class, player.m_20191_().m_82400_(4.0D), item -> true).forEach(ItemEntity::m_146870_);
            putBackSystem(player, before);
        }
    }
}
