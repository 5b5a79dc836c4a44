/*
 * Tracks which clay doll blocks from the ultramarine namespace are enchanted, in per-level saved
 * data, and lets a player right-click an enchanted doll once for a 5% chance at a random spell
 * scroll. A doll becomes enchanted in one of two ways. A player-tick scan finds generated
 * small_shrine structures within two chunks and enchants every doll inside once all of the
 * shrine's chunks are loaded. A right-click also enchants it when m_6144_ holds and the player has
 * debug eye enabled. Placing, breaking or exploding a doll drops its entry, and enchantedDollsNear
 * prunes entries whose block is no longer a doll. DollData keeps a map from packed position to an
 * attempted flag plus the keys of processed shrines, saved under "Dolls" and "ProcessedShrines".
 */
package com.example.immortal_cultivation_mod.compat;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class UltramarineClayDollCompat {
    private static final ResourceLocation MALE_DOLL = new ResourceLocation("ultramarine", "clay_doll_male");
    private static final ResourceLocation FEMALE_DOLL = new ResourceLocation("ultramarine", "clay_doll_female");
    private static final ResourceLocation SMALL_SHRINE = new ResourceLocation("immortal_cultivation_mod", "small_shrine");
    /**
     * Radius 2 around the player's chunk gives a 5 by 5 square, so each discovery pass looks at up
     * to 25 chunks.
     */
    private static final int SHRINE_DISCOVERY_CHUNK_RADIUS = 2;
    private static final float SCROLL_CHANCE = 0.05F;

    private UltramarineClayDollCompat() {
    }

    /**
     * Compares the block's registry id with the two doll ids, so if no block is registered under
     * them this is simply false for every state.
     */
    public static boolean isClayDoll(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        return MALE_DOLL.equals(id) || FEMALE_DOLL.equals(id);
    }

    /**
     * Walks every stored doll in the level, not just nearby ones, and filters by squared distance.
     * For example, radius 3 gives 9: a doll offset by (2, 2, 1) sums to 9 and is kept, while (2,
     * 2, 2) sums to 12 and is left out. Result order follows the hash map.
     */
    public static List<BlockPos> enchantedDollsNear(ServerLevel level, BlockPos center, int radius) {
        DollData data = DollData.get(level);
        List<BlockPos> result = new ArrayList<>();
        List<Long> stale = new ArrayList<>();
        // The cast to long keeps the square from overflowing int for large radii, e.g. 50000
        // squared is 2.5 billion.
        long radiusSquared = (long)radius * radius;
        for (long packed : data.dolls.keySet()) {
            BlockPos pos = BlockPos.m_122022_(packed);
            // Positions failing m_46749_ are skipped but not treated as stale, so only an entry
            // whose block was actually read and found not to be a doll gets pruned.
            if (!level.m_46749_(pos)) {
                continue;
            }
            if (isClayDoll(level.m_8055_(pos))) {
                long dx = (long)pos.m_123341_() - center.m_123341_();
                long dy = (long)pos.m_123342_() - center.m_123342_();
                long dz = (long)pos.m_123343_() - center.m_123343_();
                if (dx * dx + dy * dy + dz * dz <= radiusSquared) {
                    result.add(pos.m_7949_());
                }
            } else {
                // Stale keys are collected and removed after the loop, because removing from the
                // key set inside the for-each would throw ConcurrentModificationException.
                stale.add(packed);
            }
        }
        if (!stale.isEmpty()) {
            stale.forEach(data.dolls::remove);
            data.m_77762_();
        }
        return result;
    }

    @SubscribeEvent
    public static void onShrinePlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase continues, so the scan runs once per tick instead of once per phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Only server players trigger it, and only when f_19797_ is a multiple of 20.
        if (event.player instanceof ServerPlayer player && player.f_19797_ % 20 == 0) {
            discoverGeneratedShrineDolls(player.m_284548_(), player.m_20183_());
        }
    }

    private static void discoverGeneratedShrineDolls(ServerLevel level, BlockPos center) {
        Structure shrine = GameApi.registryAccess(level)
            .m_175515_(Registries.f_256944_)
            .m_7745_(SMALL_SHRINE);
        // With no structure registered under SMALL_SHRINE there is nothing to discover, so the
        // pass ends.
        if (shrine == null) {
            return;
        }

        DollData data = DollData.get(level);
        ChunkPos centerChunk = new ChunkPos(center);
        // One structure start can be returned for several of the scanned chunks, so this set
        // dedupes within a single pass; processedShrines dedupes across passes and saves.
        Set<Long> visitedStarts = new HashSet<>();
        for (int chunkX = centerChunk.f_45578_ - SHRINE_DISCOVERY_CHUNK_RADIUS;
             chunkX <= centerChunk.f_45578_ + SHRINE_DISCOVERY_CHUNK_RADIUS;
             chunkX++) {
            for (int chunkZ = centerChunk.f_45579_ - SHRINE_DISCOVERY_CHUNK_RADIUS;
                 chunkZ <= centerChunk.f_45579_ + SHRINE_DISCOVERY_CHUNK_RADIUS;
                 chunkZ++) {
                if (!level.m_7232_(chunkX, chunkZ)) {
                    continue;
                }
                List<StructureStart> starts = level.m_215010_()
                    .m_220477_(new ChunkPos(chunkX, chunkZ), structure -> structure == shrine);
                for (StructureStart start : starts) {
                    long shrineKey = start.m_163625_().m_45588_();
                    if (!visitedStarts.add(shrineKey) || data.hasProcessedShrine(shrineKey)) {
                        continue;
                    }
                    // Only scan once the whole shrine is loaded, so no doll is missed
                    if (!allChunksLoaded(level, start.m_73601_())) {
                        continue;
                    }
                    enchantDollsInStructure(level, start, data);
                    // The shrine is marked only after its dolls are enchanted, and a shrine
                    // skipped for unloaded chunks stays unmarked, so a later pass retries it.
                    data.markShrineProcessed(shrineKey);
                }
            }
        }
    }

    /**
     * Turns the box's block bounds into chunk columns and returns false at the first column
     * failing m_7232_, true only when every column in the box passes.
     */
    private static boolean allChunksLoaded(ServerLevel level, BoundingBox bounds) {
        int minChunkX = SectionPos.m_123171_(bounds.m_162395_());
        int maxChunkX = SectionPos.m_123171_(bounds.m_162399_());
        int minChunkZ = SectionPos.m_123171_(bounds.m_162398_());
        int maxChunkZ = SectionPos.m_123171_(bounds.m_162401_());
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.m_7232_(chunkX, chunkZ)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads every block in each piece's box, so cost grows with piece volume. Because enchant uses
     * putIfAbsent, a doll inside overlapping pieces is still recorded once.
     */
    private static void enchantDollsInStructure(ServerLevel level, StructureStart start, DollData data) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (StructurePiece piece : start.m_73602_()) {
            BoundingBox bounds = piece.m_73547_();
            // The vertical range is clamped between the level's two height values, so boxes
            // reaching past them are not read outside those limits.
            int minY = Math.max(bounds.m_162396_(), level.m_141937_());
            int maxY = Math.min(bounds.m_162400_(), level.m_151558_() - 1);
            for (int x = bounds.m_162395_(); x <= bounds.m_162399_(); x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = bounds.m_162398_(); z <= bounds.m_162401_(); z++) {
                        cursor.m_122178_(x, y, z);
                        if (isClayDoll(level.m_8055_(cursor))) {
                            data.enchant(cursor.m_7949_());
                        }
                    }
                }
            }
        }
    }

    /**
     * HIGH priority lets this run before normal-priority listeners, and consume cancels the event
     * so the doll interaction takes the place of the usual right-click.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand event is handled, so one click cannot spend an attempt twice.
        if (event.getHand() != InteractionHand.MAIN_HAND
            || !(event.getLevel() instanceof ServerLevel level)
            || !(event.getEntity() instanceof ServerPlayer player)
            || !isClayDoll(level.m_8055_(event.getPos()))) {
            return;
        }

        BlockPos pos = event.getPos();
        DollData data = DollData.get(level);
        if (player.m_6144_() && ModPayloads.isDebugEyeEnabled(player)) {
            if (data.enchant(pos)) {
                level.m_5594_(null, pos, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.8F, 1.15F);
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.clay_doll.enchanted"), true);
            } else {
                // A failed enchant means an entry already exists; its attempted flag picks between
                // the already_used and already_enchanted messages.
                String suffix = data.hasAttempted(pos)
                    ? ".clay_doll.already_used"
                    : ".clay_doll.already_enchanted";
                player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod" + suffix), true);
            }
            consume(event);
            return;
        }

        // A doll that is not enchanted returns without consuming, so the click goes on as usual.
        if (!data.isEnchanted(pos)) {
            return;
        }
        // The attempt is recorded before the roll, so each enchanted doll gets one roll; later
        // clicks only show already_used.
        if (!data.beginAttempt(pos)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.clay_doll.already_used"), true);
            consume(event);
            return;
        }

        // Even when no scroll item is registered, the attempt stays spent and shows the failure
        // feedback.
        if (player.m_217043_().m_188501_() < SCROLL_CHANCE) {
            ItemStack reward = randomSpellScroll(player);
            if (!reward.m_41619_()) {
                // The name is read before the stack is handed to the inventory; if m_36054_
                // returns false the same stack goes to m_36176_ instead.
                Component rewardName = reward.m_41786_();
                if (!player.m_150109_().m_36054_(reward)) {
                    player.m_36176_(reward, false);
                }
                level.m_5594_(null, pos, SoundEvents.f_12275_, SoundSource.PLAYERS, 0.7F, 1.35F);
                player.m_5661_(Component.m_237110_(
                    "message.immortal_cultivation_mod.clay_doll.scroll_found",
                    rewardName
                ), true);
            } else {
                showFailedAttempt(player, level, pos);
            }
        } else {
            showFailedAttempt(player, level, pos);
        }
        consume(event);
    }

    /**
     * LOWEST priority plus the cancel check means only placements that survived every other
     * listener clear the position, so a doll placed where an old entry lingered starts
     * unenchanted.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!event.isCanceled()
            && event.getLevel() instanceof ServerLevel level
            && isClayDoll(event.getPlacedBlock())) {
            DollData.get(level).remove(event.getPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBroken(BlockEvent.BreakEvent event) {
        if (!event.isCanceled()
            && event.getLevel() instanceof ServerLevel level
            && isClayDoll(event.getState())) {
            DollData.get(level).remove(event.getPos());
        }
    }

    /**
     * The entry is removed only where the block is still a doll when this listener runs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        DollData data = DollData.get(level);
        for (BlockPos pos : event.getAffectedBlocks()) {
            if (isClayDoll(level.m_8055_(pos))) {
                data.remove(pos);
            }
        }
    }

    /**
     * Builds the scroll list on each call from every registered item that is a SpellScrollItem,
     * then picks one uniformly; an empty list yields the empty stack.
     */
    private static ItemStack randomSpellScroll(ServerPlayer player) {
        List<Item> scrolls = BuiltInRegistries.f_257033_.m_123024_()
            .filter(ModItems.SpellScrollItem.class::isInstance)
            .toList();
        if (scrolls.isEmpty()) {
            return ItemStack.f_41583_;
        }
        return new ItemStack(scrolls.get(player.m_217043_().m_188503_(scrolls.size())));
    }

    private static void showFailedAttempt(ServerPlayer player, ServerLevel level, BlockPos pos) {
        level.m_5594_(null, pos, SoundEvents.f_271175_, SoundSource.BLOCKS, 0.55F, 0.85F);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.clay_doll.no_scroll"), true);
    }

    /**
     * Setting the SUCCESS result together with cancelling marks the click as handled.
     */
    private static void consume(PlayerInteractEvent.RightClickBlock event) {
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * Being a key in the map means enchanted; attempted turns true once the doll's single roll has
     * been used.
     */
    private record DollState(boolean attempted) {
    }

    private static final class DollData extends SavedData {
        private static final String DATA_NAME = "immortal_cultivation_ultramarine_clay_dolls";

        /**
         * Keys are the packed long of a position, the same value written as "Pos".
         */
        private final Map<Long, DollState> dolls = new HashMap<>();
        private final Set<Long> processedShrines = new HashSet<>();

        /**
         * Loads the level's stored instance under DATA_NAME, or creates an empty one, so each
         * dimension keeps its own dolls and shrines.
         */
        private static DollData get(ServerLevel level) {
            return level.m_8895_().m_164861_(DollData::load, DollData::new, DATA_NAME);
        }

        private static DollData load(CompoundTag tag) {
            DollData data = new DollData();
            // Type 10 asks for a list of compound tags; entries without a long (type 4) "Pos" are
            // skipped, and a missing "Attempted" reads as false.
            ListTag entries = tag.m_128437_("Dolls", 10);
            for (int index = 0; index < entries.size(); index++) {
                CompoundTag entry = entries.m_128728_(index);
                if (entry.m_128425_("Pos", 4)) {
                    data.dolls.put(entry.m_128454_("Pos"), new DollState(entry.m_128471_("Attempted")));
                }
            }
            for (long shrine : tag.m_128467_("ProcessedShrines")) {
                data.processedShrines.add(shrine);
            }
            return data;
        }

        /**
         * True only when the position was not yet stored; an existing entry, attempted or not, is
         * left unchanged.
         */
        private boolean enchant(BlockPos pos) {
            if (dolls.putIfAbsent(pos.m_121878_(), new DollState(false)) == null) {
                m_77762_();
                return true;
            }
            return false;
        }

        private boolean isEnchanted(BlockPos pos) {
            return dolls.containsKey(pos.m_121878_());
        }

        private boolean hasAttempted(BlockPos pos) {
            DollState state = dolls.get(pos.m_121878_());
            return state != null && state.attempted();
        }

        /**
         * Returns false for an unknown or already attempted doll; otherwise swaps in an attempted
         * record and flags the data.
         */
        private boolean beginAttempt(BlockPos pos) {
            long key = pos.m_121878_();
            DollState state = dolls.get(key);
            if (state == null || state.attempted()) {
                return false;
            }
            dolls.put(key, new DollState(true));
            m_77762_();
            return true;
        }

        private boolean hasProcessedShrine(long shrineKey) {
            return processedShrines.contains(shrineKey);
        }

        private void markShrineProcessed(long shrineKey) {
            if (processedShrines.add(shrineKey)) {
                m_77762_();
            }
        }

        /**
         * The data is flagged only when an entry was actually removed.
         */
        private void remove(BlockPos pos) {
            if (dolls.remove(pos.m_121878_()) != null) {
                m_77762_();
            }
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag entries = new ListTag();
            dolls.forEach((position, state) -> {
                CompoundTag entry = new CompoundTag();
                entry.m_128356_("Pos", position);
                entry.m_128379_("Attempted", state.attempted());
                entries.add(entry);
            });
            tag.m_128365_("Dolls", entries);
            tag.m_128388_("ProcessedShrines", processedShrines.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }
}
