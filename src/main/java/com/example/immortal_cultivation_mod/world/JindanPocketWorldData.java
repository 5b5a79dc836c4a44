/*
 * Persists, with the overworld's saved data, which pocket generation is active for each owner and
 * which pocket ids have already been migrated. get loads the stored instance or creates an empty
 * one. The two mutators call m_77762_ only when a value really changes. m_7176_ writes both
 * collections under the same tag names that load reads back.
 */
package com.example.immortal_cultivation_mod.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class JindanPocketWorldData extends SavedData {
    private static final String DATA_NAME = "immortal_cultivation_jindan_pockets";
    private final Map<UUID, Integer> activeGenerations = new HashMap<>();
    private final Set<String> migratedPockets = new HashSet<>();

    static JindanPocketWorldData get(MinecraftServer server) {
        // Store live pocket metadata with the overworld so multiple anchor generations survive restarts.
        return server.m_129783_().m_8895_().m_164861_(
                JindanPocketWorldData::load,
                JindanPocketWorldData::new,
                DATA_NAME
        );
    }

    private static JindanPocketWorldData load(CompoundTag tag) {
        JindanPocketWorldData data = new JindanPocketWorldData();
        CompoundTag generations = tag.m_128469_("ActiveGenerations");
        for (String rawUuid : generations.m_128431_()) {
            try {
                // Keys are UUID strings mapped to ints; a key that does not parse as a UUID is
                // skipped, and the rest still load.
                data.activeGenerations.put(UUID.fromString(rawUuid), generations.m_128451_(rawUuid));
            } catch (IllegalArgumentException ignored) {
                // Ignore malformed historical data instead of preventing the whole world from loading.
            }
        }
        CompoundTag migrated = tag.m_128469_("MigratedPockets");
        for (String pocketId : migrated.m_128431_()) {
            // Only entries stored as true count as migrated; the writer stores only true values.
            if (migrated.m_128471_(pocketId)) {
                data.migratedPockets.add(pocketId);
            }
        }
        return data;
    }

    Map<UUID, Integer> activeGenerations() {
        // Returns a copy, so callers such as the startup loader cannot change the stored map while
        // iterating it.
        return Map.copyOf(this.activeGenerations);
    }

    void setActiveGeneration(UUID owner, int generation) {
        // Negative generations are stored as 0, the same clamping keyFor uses.
        int normalized = Math.max(0, generation);
        Integer previous = this.activeGenerations.put(owner, normalized);
        // previous is unboxed for the comparison, so equal values compare by value and do not
        // trigger a save.
        if (previous == null || previous != normalized) {
            m_77762_();
        }
    }

    boolean isMigrated(String pocketId) {
        return this.migratedPockets.contains(pocketId);
    }

    void markMigrated(String pocketId) {
        // Set.add returns false for a duplicate, so marking an id twice does not dirty the data
        // again.
        if (this.migratedPockets.add(pocketId)) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag generations = new CompoundTag();
        this.activeGenerations.forEach((owner, generation) ->
                generations.m_128405_(owner.toString(), generation));
        tag.m_128365_("ActiveGenerations", generations);
        CompoundTag migrated = new CompoundTag();
        this.migratedPockets.forEach(pocketId -> migrated.m_128379_(pocketId, true));
        tag.m_128365_("MigratedPockets", migrated);
        return tag;
    }
}
