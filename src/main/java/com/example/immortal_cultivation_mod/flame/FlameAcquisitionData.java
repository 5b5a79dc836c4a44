/*
 * Keeps the per-level set of flame source keys already used, stored in the level's saved data
 * under one name and created on first access by get. claim adds a key and marks the data dirty
 * only when it is new; saving writes the keys as a list of strings.
 */
package com.example.immortal_cultivation_mod.flame;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class FlameAcquisitionData extends SavedData {
    private final Set<String> claims = new HashSet<>();

    static FlameAcquisitionData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                FlameAcquisitionData::load,
                FlameAcquisitionData::new,
                "immortal_flame_sources");
    }

    /**
     * Returns false for a key already present, which is how callers make sources fire once.
     */
    boolean claim(String source) {
        if (!claims.add(source)) return false;
        m_77762_();
        return true;
    }

    boolean contains(String source) {
        return claims.contains(source);
    }

    static FlameAcquisitionData load(CompoundTag tag) {
        FlameAcquisitionData data = new FlameAcquisitionData();
        // 8 is the string tag type
        for (Tag entry : tag.m_128437_("Claims", 8)) {
            data.claims.add(entry.m_7916_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Sorting gives the saved list a stable order from save to save.
        claims.stream().sorted().forEach(source -> list.add(StringTag.m_129297_(source)));
        tag.m_128365_("Claims", list);
        return tag;
    }
}
