/*
 * Makes sure each hotel structure a player stands in has one hotel NPC bound to it. The player's
 * position picks the hotel structure start. Living hotel NPCs inside that start's bounds are
 * adopted if they are unbound or already tied to this instance. Otherwise a new NPC is spawned at
 * the keeper position, which is mapped through the first pool piece's rotation. A saved set of
 * instance keys records hotels that already got a keeper, so one that later goes missing is not
 * spawned again.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.example.immortal_cultivation_mod.entity.HotelNpcEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class HotelStructureManager {
    /**
     * Looked up in the structure registry on every call; if nothing is registered under it,
     * findHotel returns null and no keeper work is done.
     */
    private static final ResourceLocation HOTEL_ID = new ResourceLocation("immortal_cultivation_mod", "hotel1");
    /**
     * Template-local block position of the keeper; the 40 by 42 template size below is needed to
     * mirror it when the piece is rotated.
     */
    private static final BlockPos KEEPER_LOCAL_POS = new BlockPos(30, 3, 12);
    private static final int TEMPLATE_SIZE_X = 40;
    private static final int TEMPLATE_SIZE_Z = 42;

    private HotelStructureManager() {
    }

    /**
     * Entry point; it does nothing unless the player's position lies in a hotel start.
     */
    public static void ensureHotelkeeperNear(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        StructureStart start = findHotel(level, player.m_20183_());
        if (start != null) {
            ensureHotelkeeper(level, start);
        }
    }

    private static void ensureHotelkeeper(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        KeeperStateData keeperState = KeeperStateData.get(level);
        BoundingBox bounds = start.m_73601_();
        // Block bounds are inclusive, so adding 1.0 to each max makes the box cover the last
        // block, and it is then widened by 2.0 to catch NPCs standing just outside the walls.
        AABB searchArea = new AABB(
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_() + 1.0, bounds.m_162400_() + 1.0, bounds.m_162401_() + 1.0
        ).m_82400_(2.0);
        for (HotelNpcEntity keeper : level.m_6443_(HotelNpcEntity.class, searchArea, LivingEntity::m_6084_)) {
            // NPCs bound to a different hotel are left alone, while an unbound NPC is adopted by
            // this hotel.
            if (!keeper.isBoundToHotel(key) && keeper.isHotelBound()) {
                continue;
            }

            // Rebinding refreshes bounds and home on each visit; the key is marked created even
            // when no placement can be computed.
            KeeperPlacement placement = keeperPlacement(start);
            if (placement != null) {
                keeper.bindToHotel(key, bounds, placement.position());
            }
            keeperState.markCreated(key);
            return;
        }

        // Once a key is recorded, a missing keeper is never respawned for that hotel.
        if (keeperState.wasCreated(key)) {
            return;
        }

        KeeperPlacement placement = keeperPlacement(start);
        // Nothing is marked when this check fails, so a later call retries the spawn.
        if (placement == null || !level.m_46805_(placement.position())) {
            return;
        }

        HotelNpcEntity keeper = ModEntities.HOTEL_NPC.get().m_20615_(level);
        if (keeper == null) {
            return;
        }
        BlockPos spawn = findOpenSpawn(level, keeper, placement, bounds);
        keeper.bindToHotel(key, bounds, spawn);
        keeper.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, placement.yaw(), 0.0F);
        // The key is only recorded when adding the entity succeeds, so a failed add is retried on
        // the next call.
        if (level.m_7967_(keeper)) {
            keeperState.markCreated(key);
        }
    }

    @Nullable
    private static KeeperPlacement keeperPlacement(StructureStart start) {
        // Only the first pool-element piece is used; a start without one yields no placement.
        PoolElementStructurePiece poolPiece = null;
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof PoolElementStructurePiece candidate) {
                poolPiece = candidate;
                break;
            }
        }
        if (poolPiece == null) {
            return null;
        }

        // Map the keeper's template-local position into the rotated piece's bounds
        Rotation rotation = poolPiece.m_6830_();
        BoundingBox bounds = poolPiece.m_73547_();
        int offsetX;
        int offsetZ;
        float yaw;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                // With the local position 30,3,12: CLOCKWISE_90 gives offsets 42-1-12=29 and 30,
                // CLOCKWISE_180 gives 40-1-30=9 and 42-1-12=29, COUNTERCLOCKWISE_90 gives 12 and
                // 40-1-30=9, and the default gives 30 and 12; Y is always min Y plus 3.
                offsetX = TEMPLATE_SIZE_Z - 1 - KEEPER_LOCAL_POS.m_123343_();
                offsetZ = KEEPER_LOCAL_POS.m_123341_();
                yaw = 90.0F;
            }
            case CLOCKWISE_180 -> {
                offsetX = TEMPLATE_SIZE_X - 1 - KEEPER_LOCAL_POS.m_123341_();
                offsetZ = TEMPLATE_SIZE_Z - 1 - KEEPER_LOCAL_POS.m_123343_();
                yaw = 180.0F;
            }
            case COUNTERCLOCKWISE_90 -> {
                offsetX = KEEPER_LOCAL_POS.m_123343_();
                offsetZ = TEMPLATE_SIZE_X - 1 - KEEPER_LOCAL_POS.m_123341_();
                yaw = 270.0F;
            }
            default -> {
                offsetX = KEEPER_LOCAL_POS.m_123341_();
                offsetZ = KEEPER_LOCAL_POS.m_123343_();
                yaw = 0.0F;
            }
        }

        return new KeeperPlacement(new BlockPos(
                bounds.m_162395_() + offsetX,
                bounds.m_162396_() + KEEPER_LOCAL_POS.m_123342_(),
                bounds.m_162398_() + offsetZ
        ), yaw);
    }

    /**
     * Tries the expected block and up to three blocks above it, four candidates in all. The keeper
     * is moved onto each one so the level check sees its real box. The first candidate inside the
     * bounds that passes is used; if none does, the expected block is returned anyway. The caller
     * moves the keeper again afterwards.
     */
    private static BlockPos findOpenSpawn(ServerLevel level, HotelNpcEntity keeper, KeeperPlacement placement, BoundingBox bounds) {
        BlockPos expected = placement.position();
        for (int rise = 0; rise <= 3; rise++) {
            BlockPos candidate = expected.m_6630_(rise);
            keeper.m_7678_(candidate.m_123341_() + 0.5, candidate.m_123342_(), candidate.m_123343_() + 0.5, placement.yaw(), 0.0F);
            if (bounds.m_71051_(candidate) && level.m_45786_(keeper)) {
                return candidate;
            }
        }
        return expected;
    }

    @Nullable
    private static StructureStart findHotel(ServerLevel level, BlockPos pos) {
        Structure structure = GameApi.registryAccess(level).m_175515_(Registries.f_256944_).m_7745_(HOTEL_ID);
        if (structure == null) {
            return null;
        }
        // The start found at the position is used only when its validity check passes; otherwise
        // the hotel counts as absent.
        StructureStart start = level.m_215010_().m_220524_(pos, structure);
        return start.m_73603_() ? start : null;
    }

    /**
     * The key has the form "dimension|minX,minY,minZ,maxX,maxY,maxZ", so equal bounds in different
     * dimensions still give distinct keys.
     */
    private static String instanceKey(ServerLevel level, StructureStart start) {
        BoundingBox bounds = start.m_73601_();
        return level.m_46472_().m_135782_() + "|"
                + bounds.m_162395_() + "," + bounds.m_162396_() + "," + bounds.m_162398_() + ","
                + bounds.m_162399_() + "," + bounds.m_162400_() + "," + bounds.m_162401_();
    }

    private record KeeperPlacement(BlockPos position, float yaw) {
    }

    /**
     * Persists the set of hotel keys that have already received a keeper, under the fixed data
     * name.
     */
    private static final class KeeperStateData extends SavedData {
        private static final String DATA_NAME = "immortal_cultivation_hotel_keepers";

        private final Set<String> createdHotels = new HashSet<>();

        private static KeeperStateData get(ServerLevel level) {
            // The data is fetched through the server's m_129783_ level rather than the level
            // passed in; keys carry the dimension to keep entries apart.
            return level.m_7654_().m_129783_().m_8895_()
                    .m_164861_(KeeperStateData::load, KeeperStateData::new, DATA_NAME);
        }

        private static KeeperStateData load(CompoundTag tag) {
            KeeperStateData data = new KeeperStateData();
            CompoundTag createdTag = tag.m_128469_("CreatedHotels");
            for (String key : createdTag.m_128431_()) {
                // Only keys stored as true are restored.
                if (createdTag.m_128471_(key)) {
                    data.createdHotels.add(key);
                }
            }
            return data;
        }

        private boolean wasCreated(String key) {
            return createdHotels.contains(key);
        }

        private void markCreated(String key) {
            // The data is flagged for saving only when the key is new, so repeated visits cause no
            // extra writes.
            if (createdHotels.add(key)) {
                m_77762_();
            }
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag createdTag = new CompoundTag();
            // Each key is written with the value true under "CreatedHotels", matching what load
            // reads back.
            createdHotels.forEach(key -> createdTag.m_128379_(key, true));
            tag.m_128365_("CreatedHotels", createdTag);
            return tag;
        }
    }

}
