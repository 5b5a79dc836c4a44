/*
 * Keeps server-wide backups of single items held in pouch cells, saved in the overworld's data
 * storage under one name. Entries are keyed by pouch UUID, then cell index (0 to 4499), and every
 * stored stack is a one-item copy. put and remove mark the data dirty only on real changes, and
 * saving writes the same Pouches/Cells layout that load reads back.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

final class QiPouchBackupData extends SavedData {
    private static final String DATA_NAME = "immortal_cultivation_qi_pouch_backups";
    /**
     * Pouch UUID to cell index to one-item stack; an inner map that becomes empty is removed.
     */
    private final Map<UUID, Map<Integer, ItemStack>> pouches = new HashMap<>();
    /**
     * Held only in memory and never saved, so every pouch is new again after the data is reloaded.
     */
    private final Set<UUID> recoveryChecked = new HashSet<>();

    /**
     * Loads the saved data if it exists, or creates an empty instance.
     */
    static QiPouchBackupData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                QiPouchBackupData::load,
                QiPouchBackupData::new,
                DATA_NAME
        );
    }

    /**
     * Skips pouch entries without a UUID, cells out of range or without a stack, and stacks that
     * parse empty; a pouch with no surviving cells is dropped.
     */
    private static QiPouchBackupData load(CompoundTag tag) {
        QiPouchBackupData data = new QiPouchBackupData();
        ListTag pouchEntries = tag.m_128437_("Pouches", 10);
        for (int pouchIndex = 0; pouchIndex < pouchEntries.size(); pouchIndex++) {
            CompoundTag pouchEntry = pouchEntries.m_128728_(pouchIndex);
            if (!pouchEntry.m_128403_("Pouch")) {
                continue;
            }
            UUID pouchId = pouchEntry.m_128342_("Pouch");
            ListTag cellEntries = pouchEntry.m_128437_("Cells", 10);
            Map<Integer, ItemStack> cells = new HashMap<>();
            for (int cellIndex = 0; cellIndex < cellEntries.size(); cellIndex++) {
                CompoundTag cellEntry = cellEntries.m_128728_(cellIndex);
                int cell = cellEntry.m_128451_("Cell");
                if (cell < 0 || cell >= 4500 || !cellEntry.m_128441_("Stack")) {
                    continue;
                }
                ItemStack stack = PersistenceCompat.parse(cellEntry.m_128423_("Stack")).orElse(ItemStack.f_41583_);
                if (!stack.m_41619_()) {
                    // Normalised to a count of one, like put.
                    cells.put(cell, stack.m_255036_(1));
                }
            }
            if (!cells.isEmpty()) {
                data.pouches.put(pouchId, cells);
            }
        }
        return data;
    }

    /**
     * True only the first time a pouch is seen since loading, so recovery runs once per pouch.
     */
    boolean beginRecovery(UUID pouchId) {
        return recoveryChecked.add(pouchId);
    }

    ItemStack get(UUID pouchId, int cell) {
        Map<Integer, ItemStack> cells = pouches.get(pouchId);
        if (cells == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = cells.get(cell);
        // Returns a copy, so callers can't change the stored backup.
        return stack == null ? ItemStack.f_41583_ : stack.m_255036_(1);
    }

    /**
     * Out-of-range cells and empty stacks are ignored. The data is marked dirty only when the item
     * or its tags differ from what was stored.
     */
    void put(UUID pouchId, int cell, ItemStack stack) {
        if (cell < 0 || cell >= 4500 || stack.m_41619_()) {
            return;
        }
        Map<Integer, ItemStack> cells = pouches.computeIfAbsent(pouchId, ignored -> new HashMap<>());
        ItemStack stored = stack.m_255036_(1);
        ItemStack previous = cells.get(cell);
        if (previous == null || !ItemStack.m_41728_(previous, stored)) {
            cells.put(cell, stored);
            m_77762_();
        }
    }

    void remove(UUID pouchId, int cell) {
        Map<Integer, ItemStack> cells = pouches.get(pouchId);
        if (cells == null || cells.remove(cell) == null) {
            return;
        }
        // A pouch with no cells left is dropped so saving doesn't emit an empty entry.
        if (cells.isEmpty()) {
            pouches.remove(pouchId);
        }
        m_77762_();
    }

    /**
     * Cells are written in ascending index order so the output doesn't depend on hash order; empty
     * stacks and empty pouches are skipped.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag pouchEntries = new ListTag();
        pouches.forEach((pouchId, cells) -> {
            if (cells.isEmpty()) {
                return;
            }
            CompoundTag pouchEntry = new CompoundTag();
            pouchEntry.m_128362_("Pouch", pouchId);
            ListTag cellEntries = new ListTag();
            cells.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        if (entry.getValue().m_41619_()) {
                            return;
                        }
                        CompoundTag cellEntry = new CompoundTag();
                        cellEntry.m_128405_("Cell", entry.getKey());
                        cellEntry.m_128365_("Stack", entry.getValue().m_41739_(new CompoundTag()));
                        cellEntries.add(cellEntry);
                    });
            if (!cellEntries.isEmpty()) {
                pouchEntry.m_128365_("Cells", cellEntries);
                pouchEntries.add(pouchEntry);
            }
        });
        tag.m_128365_("Pouches", pouchEntries);
        return tag;
    }
}
