package com.example.immortal_cultivation_mod.attachment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * The cultivation ladder: every level name in order, the realm each belongs to, and the qi,
 * health and lifespan limits and breakthrough needs of each level.
 */
public final class CultivationLevels {
    /** One rung: qi limit, broad realm, stage within it ("前期", "中期", "后期"), health and lifespan. */
    public record LevelDef(int maxQi, String realm, String stage, int maxHp, int maxAge) {
        /** Cultivation progress this level must gather before its breakthrough; 0 at the top. */
        public long qiNeeded() {
            // Finds its own name by value equality, so no two rows may share all fields. A def
            // outside the table gets 0.
            for (Map.Entry<String, LevelDef> entry : LEVELS.entrySet()) {
                if (entry.getValue().equals(this)) {
                    return QI_NEEDED.get(entry.getKey());
                }
            }
            return 0L;
        }
    }

    /** A broad realm with its index (凡人 = 0) and the levels that belong to it. */
    public record RealmDef(String realm, int index, List<String> levels) {}

    public static final String MORTAL = "凡人";
    private static final String[] REALMS = {"凡人", "练气", "筑基", "金丹", "元婴", "化神", "炼虚", "合体", "大乘", "渡劫"};
    private static final Map<String, LevelDef> LEVELS = new LinkedHashMap<>();
    private static final Map<String, Long> QI_NEEDED = new LinkedHashMap<>();

    static {
        // Insertion order is the ladder: stage indices and next stages follow it. The last value
        // is the progress needed to leave the level, and 0 marks the top.
        add(MORTAL, 0, MORTAL, "", 20, 80, 100L);
        add("练气前期", 100, "练气", "前期", 24, 120, 300L);
        add("练气中期", 150, "练气", "中期", 28, 120, 500L);
        add("练气后期", 200, "练气", "后期", 32, 120, 800L);
        add("筑基前期", 400, "筑基", "前期", 40, 200, 2_000L);
        add("筑基中期", 550, "筑基", "中期", 48, 200, 3_000L);
        add("筑基后期", 700, "筑基", "后期", 56, 200, 4_500L);
        // 半步金丹 belongs to 筑基, so its step to 金丹前期 counts as a new realm: it needs a pill and has a
        // 0.25 base fail chance.
        add("半步金丹", 800, "筑基", "半步", 60, 200, 6_000L);
        add("金丹前期", 1_500, "金丹", "前期", 80, 500, 12_000L);
        add("金丹中期", 2_000, "金丹", "中期", 100, 500, 18_000L);
        add("金丹后期", 2_500, "金丹", "后期", 120, 500, 26_000L);
        add("元婴前期", 5_000, "元婴", "前期", 160, 1_000, 50_000L);
        add("元婴中期", 6_500, "元婴", "中期", 200, 1_000, 75_000L);
        add("元婴后期", 8_000, "元婴", "后期", 240, 1_000, 110_000L);
        add("化神前期", 15_000, "化神", "前期", 320, 2_000, 200_000L);
        add("化神中期", 19_000, "化神", "中期", 400, 2_000, 300_000L);
        add("化神后期", 24_000, "化神", "后期", 480, 2_000, 450_000L);
        add("炼虚前期", 45_000, "炼虚", "前期", 640, 5_000, 0L);
    }

    private CultivationLevels() {}

    private static void add(String name, int maxQi, String realm, String stage, int maxHp, int maxAge, long qiNeeded) {
        LEVELS.put(name, new LevelDef(maxQi, realm, stage, maxHp, maxAge));
        QI_NEEDED.put(name, qiNeeded);
    }

    /** Every level from 凡人 up, in order; a level's index here is its stage index. */
    public static List<String> allLevels() {
        return List.copyOf(LEVELS.keySet());
    }

    /** The level's definition; a bare realm name reads as its first level, anything unknown as 凡人. */
    public static LevelDef getLevelDef(String level) {
        return LEVELS.get(resolve(level));
    }

    /** Where the level stands on the whole ladder (凡人 = 0). */
    public static int getStageIndex(String level) {
        return allLevels().indexOf(resolve(level));
    }

    /** The broad realm's index: 凡人 0, 练气 1, 筑基 2, 金丹 3, 元婴 4, 化神 5 … 渡劫 9. */
    public static int getRealmIndex(String levelOrRealm) {
        if (levelOrRealm != null) {
            // Prefixes are matched from the top down. The loop stops before 凡人, so levels without
            // a realm prefix such as 半步金丹 fall through to their def. Realms above the ladder like
            // 合体 still get their index here.
            for (int i = REALMS.length - 1; i > 0; i--) {
                if (levelOrRealm.startsWith(REALMS[i])) {
                    return i;
                }
            }
        }
        // Unknown names resolve to 凡人, index 0.
        return getRealmIndexOf(getLevelDef(levelOrRealm).realm());
    }

    private static int getRealmIndexOf(String realm) {
        for (int i = 0; i < REALMS.length; i++) {
            if (REALMS[i].equals(realm)) {
                return i;
            }
        }
        return 0;
    }

    /** The broad realm of that name, or null when the name is a level or unknown. */
    public static RealmDef getRealm(String realm) {
        int index = -1;
        for (int i = 0; i < REALMS.length; i++) {
            if (REALMS[i].equals(realm)) {
                index = i;
            }
        }
        if (index < 0) {
            return null;
        }
        List<String> levels = new ArrayList<>();
        LEVELS.forEach((name, def) -> {
            if (def.realm().equals(realm)) {
                levels.add(name);
            }
        });
        return new RealmDef(realm, index, List.copyOf(levels));
    }

    public static boolean isMortal(String level) {
        return MORTAL.equals(resolve(level));
    }

    /** Cultivation progress the level must gather before its breakthrough; 0 at the top. */
    public static long getTotalQiNeeded(String level) {
        return QI_NEEDED.get(resolve(level));
    }

    /** The level after this one, or null at the top of the ladder. */
    public static String getNextStage(String level) {
        List<String> all = allLevels();
        // resolve always yields a ladder level, so the index is never -1.
        int index = all.indexOf(resolve(level));
        return index + 1 < all.size() ? all.get(index + 1) : null;
    }

    /** A breakthrough into a new major realm (other than leaving 凡人) needs a breakthrough pill. */
    public static boolean needsBreakthroughPill(String level) {
        String next = getNextStage(level);
        // Example: 练气后期 → 筑基前期 needs a pill; 练气前期 → 练气中期 does not.
        return next != null && !isMortal(level) && getRealmIndex(next) > getRealmIndex(level);
    }

    /**
     * Chance the breakthrough from this level fails: 0 out of 凡人, 0.1 within a realm, 0.25 into
     * a new realm, scaled by luck (50 is neutral; each point below 50 adds 1%, each above takes 1%).
     */
    public static float getBreakthroughFailChance(int luck, String level) {
        String next = getNextStage(level);
        if (next == null || isMortal(level)) {
            return 0.0F;
        }
        float base = getRealmIndex(next) > getRealmIndex(level) ? 0.25F : 0.1F;
        // Example: luck 30 into a new realm gives 0.25·1.2 = 0.3. Luck 150 or more gives 0. The
        // result is clamped to 0..1.
        return Math.max(0.0F, Math.min(1.0F, base * (1.0F + (50 - luck) / 100.0F)));
    }

    public static Component displayName(String level) {
        // Unknown non-blank names are shown as given, not resolved.
        return Component.m_237113_(level == null || level.isBlank() ? MORTAL : level);
    }

    public static Component realmDisplayName(String realm) {
        return Component.m_237113_(realm == null || realm.isBlank() ? MORTAL : realm);
    }

    /**
     * A bare realm name resolves to its first level in ladder order.
     */
    private static String resolve(String level) {
        if (level == null || level.isBlank()) {
            return MORTAL;
        }
        if (LEVELS.containsKey(level)) {
            return level;
        }
        for (Map.Entry<String, LevelDef> entry : LEVELS.entrySet()) {
            if (entry.getValue().realm().equals(level)) {
                return entry.getKey();
            }
        }
        // Realms above the ladder's top (合体, 大乘, 渡劫) read as its highest level.
        List<String> all = allLevels();
        String top = all.get(all.size() - 1);
        for (int i = REALMS.length - 1; i > getRealmIndexOf(LEVELS.get(top).realm()); i--) {
            if (level.startsWith(REALMS[i])) {
                return top;
            }
        }
        return MORTAL;
    }
}
