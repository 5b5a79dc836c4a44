// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules (not the real class).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final GameRules.Key<GameRules.BooleanValue> f_46132_ = new GameRules.Key<>("mobGriefing", true, 0);
    public static final GameRules.Key<GameRules.BooleanValue> f_46140_ = new GameRules.Key<>("doDaylightCycle", true, 0);
    public static final GameRules.Key<GameRules.BooleanValue> f_46134_ = new GameRules.Key<>("doMobSpawning", true, 0);
    public static final GameRules.Key<GameRules.BooleanValue> f_46133_ = new GameRules.Key<>("keepInventory", false, 0);
    public static final GameRules.Key<GameRules.BooleanValue> f_46135_ = new GameRules.Key<>("doMobLoot", true, 0);
    public static final GameRules.Key<GameRules.BooleanValue> f_46136_ = new GameRules.Key<>("doTileDrops", true, 0);
    public static final GameRules.Key<GameRules.IntegerValue> f_46143_ = new GameRules.Key<>("randomTickSpeed", false, 3);

    private final Map<String, Object> values = new HashMap<>();

    public GameRules() {
    }

    public boolean m_46207_(GameRules.Key<GameRules.BooleanValue> key) {
        Object v = this.values.get(key.m_46328_());
        return v instanceof Boolean b ? b : key.defaultBool;
    }

    public int m_46215_(GameRules.Key<GameRules.IntegerValue> key) {
        Object v = this.values.get(key.m_46328_());
        return v instanceof Integer i ? i : key.defaultInt;
    }

    public void setBoolean(GameRules.Key<GameRules.BooleanValue> key, boolean value) {
        this.values.put(key.m_46328_(), value);
    }

    public void setInt(GameRules.Key<GameRules.IntegerValue> key, int value) {
        this.values.put(key.m_46328_(), value);
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultBool;
        private final int defaultInt;

        Key(String id, boolean defaultBool, int defaultInt) {
            this.id = id;
            this.defaultBool = defaultBool;
            this.defaultInt = defaultInt;
        }

        public String m_46328_() {
            return this.id;
        }

        @Override
        public String toString() {
            return this.id;
        }
    }

    public static class BooleanValue {
    }

    public static class IntegerValue {
    }
}
