/*
 * Guards each generated small_sect1 structure instance. Until its guardian is recorded as
 * defeated, generated blocks inside it count as locked, and touching them wakes the guardians
 * linked to it. Each instance is identified by a key built from the level and the structure
 * bounds. GuardianStateData stores, per key, whether a guardian is active or defeated, and which
 * blocks players placed after generation. Lock checks call ensureGuardian, which finds a linked
 * guardian or spawns one at a rotation-adjusted spot in the template, so asking whether a sect is
 * locked can spawn its guardian as a side effect.
 */
package com.example.immortal_cultivation_mod.event;

import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class SmallSectProtection {
    /**
     * Registry id of the guarded structure; findSmallSect returns null for every position while
     * this id is missing from the registry.
     */
    private static final ResourceLocation SMALL_SECT_ID = new ResourceLocation("immortal_cultivation_mod",
            "small_sect1");
    private static final String MESSAGE_KEY = "message.immortal_cultivation_mod.small_sect_guarded";
    /**
     * Guardian spot inside the unrotated template, counted from the template corner;
     * guardianPlacement maps it into the world together with TEMPLATE_SIZE_X and TEMPLATE_SIZE_Z.
     */
    private static final BlockPos GUARDIAN_LOCAL_POS = new BlockPos(44, 5, 60);
    private static final int TEMPLATE_SIZE_X = 88;
    private static final int TEMPLATE_SIZE_Z = 96;

    private SmallSectProtection() {
    }

    /**
     * Returns false for a guardian that fails the m_6084_ check or is not a small-sect guardian. A
     * guardian that already has a key marks that key as living, which also clears a recorded
     * defeat. Otherwise the guardian is bound to the structure at its block position, if there is
     * one.
     */
    public static boolean registerGuardian(ServerLevel level, VaultGuardianEntity guardian) {
        if (!guardian.m_6084_() || !guardian.isSmallSectGuardian()) {
            return false;
        }

        String savedKey = guardian.getSmallSectInstanceKey();
        if (!savedKey.isEmpty()) {
            GuardianStateData.get(level).markLivingGuardian(savedKey);
            return true;
        }

        StructureStart start = findSmallSect(level, guardian.m_20183_());
        if (start == null) {
            return false;
        }

        String key = instanceKey(level, start);
        guardian.setSmallSectInstanceKey(key);
        GuardianStateData.get(level).markLivingGuardian(key);
        return true;
    }

    public static void ensureGuardianNear(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        StructureStart start = findSmallSect(level, player.m_20183_());
        if (start == null) {
            return;
        }

        ensureGuardian(level, start);
    }

    /**
     * Returns true when a linked guardian exists or a new one was added. A new guardian is never
     * spawned for a key already marked defeated or active.
     */
    private static boolean ensureGuardian(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        GuardianStateData data = GuardianStateData.get(level);

        for (VaultGuardianEntity guardian : linkedGuardians(level, start)) {
            if (!guardian.m_6084_()) {
                continue;
            }

            // A guardian found by the area search may still have no key. It is bound here so that
            // the full-level scans in linkedGuardians and guardianDefeated can match it later.
            if (guardian.getSmallSectInstanceKey().isEmpty()) {
                guardian.setSmallSectInstanceKey(key);
            }
            // A linked guardian outside the area (the bounds plus the margin from guardianArea) is
            // sent home rather than replaced.
            if (!guardianArea(start).m_82390_(guardian.m_20182_())) {
                guardian.returnToVaultHome();
            }
            data.markLivingGuardian(key);
            return true;
        }

        // An active key with no guardian found still blocks a second spawn, and a defeated key
        // blocks any respawn.
        if (data.isDefeated(key) || data.isActive(key)) {
            return false;
        }

        GuardianPlacement placement = guardianPlacement(start);
        if (placement == null || !level.m_46805_(placement.position())) {
            return false;
        }

        VaultGuardianEntity guardian = ModEntities.JINDAN_VAULT_GUARDIAN.get().m_20615_(level);
        if (guardian == null) {
            return false;
        }

        guardian.configureAsSmallSectGuardian(key);
        BlockPos spawn = findOpenSpawn(level, guardian, placement);
        // findOpenSpawn moves the guardian while it tests heights, so the guardian is positioned
        // again at the chosen spot before it is added.
        guardian.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(),
                spawn.m_123343_() + 0.5, placement.yaw(), 0.0F);
        // If adding the entity fails, the key is not marked active, so a later lock check tries to
        // spawn again.
        if (!level.m_7967_(guardian)) {
            return false;
        }

        data.markActive(key);
        return true;
    }

    @Nullable
    private static GuardianPlacement guardianPlacement(StructureStart start) {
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

        Rotation rotation = poolPiece.m_6830_();
        BoundingBox bounds = poolPiece.m_73547_();
        int offsetX;
        int offsetZ;
        float yaw;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                offsetX = TEMPLATE_SIZE_Z - 1 - GUARDIAN_LOCAL_POS.m_123343_();
                offsetZ = GUARDIAN_LOCAL_POS.m_123341_();
                yaw = 90.0F;
            }
            case CLOCKWISE_180 -> {
                offsetX = TEMPLATE_SIZE_X - 1 - GUARDIAN_LOCAL_POS.m_123341_();
                offsetZ = TEMPLATE_SIZE_Z - 1 - GUARDIAN_LOCAL_POS.m_123343_();
                yaw = 180.0F;
            }
            case COUNTERCLOCKWISE_90 -> {
                offsetX = GUARDIAN_LOCAL_POS.m_123343_();
                offsetZ = TEMPLATE_SIZE_X - 1 - GUARDIAN_LOCAL_POS.m_123341_();
                yaw = 270.0F;
            }
            default -> {
                offsetX = GUARDIAN_LOCAL_POS.m_123341_();
                offsetZ = GUARDIAN_LOCAL_POS.m_123343_();
                yaw = 0.0F;
            }
        }

        // Offsets are added to this piece's bounds values, not the whole start's, so the spot
        // follows the piece.
        return new GuardianPlacement(new BlockPos(
                bounds.m_162395_() + offsetX,
                bounds.m_162396_() + GUARDIAN_LOCAL_POS.m_123342_(),
                bounds.m_162398_() + offsetZ), yaw);
    }

    /**
     * Tries the expected block and up to four blocks above it, five heights in all. At each height
     * it positions the guardian and returns the first candidate that passes the level's m_45786_
     * check. If none passes, the expected block is used anyway, and the guardian is left at the
     * last height tried.
     */
    private static BlockPos findOpenSpawn(ServerLevel level, VaultGuardianEntity guardian,
            GuardianPlacement placement) {
        BlockPos expected = placement.position();
        for (int rise = 0; rise <= 4; rise++) {
            BlockPos candidate = expected.m_6630_(rise);
            guardian.m_7678_(candidate.m_123341_() + 0.5, candidate.m_123342_(),
                    candidate.m_123343_() + 0.5, placement.yaw(), 0.0F);
            if (level.m_45786_(guardian)) {
                return candidate;
            }
        }
        return expected;
    }

    public static void guardianDefeated(ServerLevel level, VaultGuardianEntity guardian) {
        String savedKey = guardian.getSmallSectInstanceKey();
        if (!savedKey.isEmpty()) {
            // Another living small-sect guardian with the same key keeps the instance living, so
            // one death among several guardians does not unlock the sect.
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof VaultGuardianEntity other
                        && other != guardian
                        && other.m_6084_()
                        && other.isSmallSectGuardian()
                        && savedKey.equals(other.getSmallSectInstanceKey())) {
                    GuardianStateData.get(level).markLivingGuardian(savedKey);
                    return;
                }
            }
        }

        if (!savedKey.isEmpty()) {
            GuardianStateData.get(level).markDefeated(savedKey);
            return;
        }

        // A keyless guardian is matched to the structure at its current block position. Outside
        // any sect, nothing is recorded.
        StructureStart start = findSmallSect(level, guardian.m_20183_());
        if (start != null) {
            GuardianStateData.get(level).markDefeated(instanceKey(level, start));
        }
    }

    /**
     * True only inside a sect, for a block not recorded as player-placed, while the sect is
     * locked.
     */
    public static boolean isLocked(ServerLevel level, BlockPos pos) {
        StructureStart start = findSmallSect(level, pos);
        // isLocked(level, start) is evaluated last because it can spawn a guardian, and that
        // should only happen for generated blocks.
        return start != null && !isPlacedAfterGeneration(level, start, pos) && isLocked(level, start);
    }

    /**
     * Records pos as placed after generation, so isLocked and preventBreaking leave it alone.
     * Nothing is recorded outside a sect, when the block now at pos passes the m_60795_ check, or
     * after defeat, when markDefeated has already dropped such records.
     */
    public static void recordPlacedBlock(ServerLevel level, BlockPos pos) {
        StructureStart start = findSmallSect(level, pos);
        if (start == null || level.m_8055_(pos).m_60795_() || !isLocked(level, start)) {
            return;
        }

        String key = instanceKey(level, start);
        GuardianStateData.get(level).markPlaced(key, pos);
    }

    /**
     * True means the break must be stopped: pos lies in a locked sect and is not a recorded player
     * block. Before returning, it wakes the sect's linked guardians against player and sends the
     * player the MESSAGE_KEY text.
     */
    public static boolean preventBreaking(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findSmallSect(level, pos);
        if (start == null || isPlacedAfterGeneration(level, start, pos) || !isLocked(level, start)) {
            return false;
        }

        awakenLinkedGuardian(level, start, player);
        player.m_5661_(Component.m_237115_(MESSAGE_KEY), true);
        return true;
    }

    /**
     * Unlike preventBreaking, this does not exempt player-placed blocks, so any position in a
     * locked sect wakes the linked guardians.
     */
    public static void awakenForInteraction(ServerLevel level, BlockPos pos, ServerPlayer player) {
        StructureStart start = findSmallSect(level, pos);
        if (start == null || !isLocked(level, start)) {
            return;
        }

        awakenLinkedGuardian(level, start, player);
    }

    /**
     * Defeat is checked before active. With neither recorded, it tries ensureGuardian once and
     * reports locked no matter what that returns.
     */
    private static boolean isLocked(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        GuardianStateData data = GuardianStateData.get(level);
        if (data.isDefeated(key)) {
            return false;
        }
        if (data.isActive(key)) {
            return true;
        }

        ensureGuardian(level, start);
        // Stays locked until defeated, even if no guardian could be spawned yet.
        return true;
    }

    private static boolean isPlacedAfterGeneration(ServerLevel level, StructureStart start, BlockPos pos) {
        return GuardianStateData.get(level).isPlaced(instanceKey(level, start), pos);
    }

    /**
     * Wakes only guardians linked to this instance; awakenNearby in VaultGuardianEvents handles
     * any guardian by distance.
     */
    private static void awakenLinkedGuardian(ServerLevel level, StructureStart start, ServerPlayer player) {
        for (VaultGuardianEntity guardian : linkedGuardians(level, start)) {
            if (guardian.m_6084_()) {
                guardian.activateAgainst(player);
            }
        }
    }

    /**
     * First searches the guardian area for small-sect guardians whose key is empty or equal to
     * this instance's key. Only when that finds none does it scan the level's m_8583_ entities,
     * this time requiring an exact key match, so keyless guardians elsewhere are never claimed.
     * The area result is copied into an ArrayList so the scan can append to it.
     */
    private static List<VaultGuardianEntity> linkedGuardians(ServerLevel level, StructureStart start) {
        String key = instanceKey(level, start);
        AABB area = guardianArea(start);
        List<VaultGuardianEntity> guardians = new ArrayList<>(level.m_6443_(VaultGuardianEntity.class, area,
                candidate -> candidate.m_6084_()
                        && candidate.isSmallSectGuardian()
                        && (candidate.getSmallSectInstanceKey().isEmpty()
                        || key.equals(candidate.getSmallSectInstanceKey()))));
        if (!guardians.isEmpty()) {
            return guardians;
        }

        for (Entity entity : level.m_8583_()) {
            if (entity instanceof VaultGuardianEntity guardian
                    && guardian.m_6084_()
                    && guardian.isSmallSectGuardian()) {
                String guardianKey = guardian.getSmallSectInstanceKey();
                if (key.equals(guardianKey)) {
                    guardians.add(guardian);
                }
            }
        }
        return guardians;
    }

    /**
     * Builds a box from the structure bounds, adding 1.0 to the last three values, then applies
     * m_82400_(2.0). Guardians inside it count as linked and are not sent home.
     */
    private static AABB guardianArea(StructureStart start) {
        BoundingBox bounds = start.m_73601_();
        return new AABB(
                bounds.m_162395_(), bounds.m_162396_(), bounds.m_162398_(),
                bounds.m_162399_() + 1.0, bounds.m_162400_() + 1.0, bounds.m_162401_() + 1.0)
                .m_82400_(2.0);
    }

    @Nullable
    private static StructureStart findSmallSect(ServerLevel level, BlockPos pos) {
        Structure structure = GameApi.registryAccess(level).m_175515_(Registries.f_256944_).m_7745_(SMALL_SECT_ID);
        if (structure == null) {
            return null;
        }
        StructureStart start = level.m_215010_().m_220524_(pos, structure);
        return start.m_73603_() ? start : null;
    }

    /**
     * Identity of one generated instance: the level's m_46472_ location, then "|", then the six
     * bounds values joined by commas, for example "id|10,60,-40,97,90,55". Two instances in one
     * level share a key only if all six values match. The key also prefixes the placed-block
     * entries.
     */
    private static String instanceKey(ServerLevel level, StructureStart start) {
        BoundingBox bounds = start.m_73601_();
        return level.m_46472_().m_135782_() + "|"
                + bounds.m_162395_() + ","
                + bounds.m_162396_() + ","
                + bounds.m_162398_() + ","
                + bounds.m_162399_() + ","
                + bounds.m_162400_() + ","
                + bounds.m_162401_();
    }

    /**
     * Spawn block and facing yaw in degrees for a new guardian.
     */
    private record GuardianPlacement(BlockPos position, float yaw) {
    }

    /**
     * Saved per-instance state. active and defeated hold instance keys, and placedBlocks holds
     * placedKey strings. Each set is saved as a compound mapping every entry to true, and load
     * keeps only the entries stored as true.
     */
    private static final class GuardianStateData extends SavedData {
        private static final String DATA_NAME = "immortal_cultivation_small_sect_guardians";
        private final Set<String> active = new HashSet<>();
        private final Set<String> defeated = new HashSet<>();
        private final Set<String> placedBlocks = new HashSet<>();

        /**
         * Only the server reached from level is used, so every level passed in gets the same
         * stored object under DATA_NAME. The level part of each key keeps sects in different
         * levels apart.
         */
        private static GuardianStateData get(ServerLevel level) {
            return level.m_7654_().m_129783_().m_8895_().m_164861_(
                    GuardianStateData::load, GuardianStateData::new, DATA_NAME);
        }

        private static GuardianStateData load(CompoundTag tag) {
            GuardianStateData data = new GuardianStateData();
            CompoundTag activeTag = tag.m_128469_("Active");
            for (String key : activeTag.m_128431_()) {
                if (activeTag.m_128471_(key)) {
                    data.active.add(key);
                }
            }
            CompoundTag defeatedTag = tag.m_128469_("Defeated");
            for (String key : defeatedTag.m_128431_()) {
                if (defeatedTag.m_128471_(key)) {
                    data.defeated.add(key);
                }
            }
            CompoundTag placedTag = tag.m_128469_("PlacedBlocks");
            for (String key : placedTag.m_128431_()) {
                if (placedTag.m_128471_(key)) {
                    data.placedBlocks.add(key);
                }
            }
            return data;
        }

        private boolean isActive(String key) {
            return active.contains(key);
        }

        private boolean isDefeated(String key) {
            return defeated.contains(key);
        }

        private boolean isPlaced(String instanceKey, BlockPos pos) {
            return placedBlocks.contains(placedKey(instanceKey, pos));
        }

        private void markActive(String key) {
            // Refuses defeated keys, so a late spawn cannot relock a defeated sect.
            if (!defeated.contains(key) && active.add(key)) {
                m_77762_();
            }
        }

        /**
         * A living guardian overrides a recorded defeat: the key leaves defeated and joins active.
         */
        private void markLivingGuardian(String key) {
            boolean changed = defeated.remove(key);
            changed |= active.add(key);
            // m_77762_ is called only when a set actually changed.
            if (changed) {
                m_77762_();
            }
        }

        private void markPlaced(String instanceKey, BlockPos pos) {
            if (placedBlocks.add(placedKey(instanceKey, pos))) {
                m_77762_();
            }
        }

        /**
         * Also forgets every placed block of the instance. It matches on key + "@", so another
         * instance whose key merely starts with this key is not affected.
         */
        private void markDefeated(String key) {
            boolean changed = active.remove(key);
            changed |= defeated.add(key);
            changed |= placedBlocks.removeIf(placed -> placed.startsWith(key + "@"));
            if (changed) {
                m_77762_();
            }
        }

        /**
         * Entry format is instanceKey + "@" + pos.m_121878_(); markDefeated relies on that prefix.
         */
        private static String placedKey(String instanceKey, BlockPos pos) {
            return instanceKey + "@" + pos.m_121878_();
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag activeTag = new CompoundTag();
            active.forEach(key -> activeTag.m_128379_(key, true));
            tag.m_128365_("Active", activeTag);
            CompoundTag defeatedTag = new CompoundTag();
            defeated.forEach(key -> defeatedTag.m_128379_(key, true));
            tag.m_128365_("Defeated", defeatedTag);
            CompoundTag placedTag = new CompoundTag();
            placedBlocks.forEach(key -> placedTag.m_128379_(key, true));
            tag.m_128365_("PlacedBlocks", placedTag);
            return tag;
        }
    }
}
