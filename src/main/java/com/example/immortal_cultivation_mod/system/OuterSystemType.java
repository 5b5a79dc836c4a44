/*
 * Lists the outer-system kinds with the lowercase ids used in saved data and translation keys.
 * byId maps an id back case-insensitively and falls back to KILL_GROWTH for null or unknown ids.
 */
package com.example.immortal_cultivation_mod.system;

import java.util.Locale;

import net.minecraft.util.RandomSource;

public enum OuterSystemType {
    KILL_GROWTH("kill_growth"),
    DAILY_SIGN_IN("daily_sign_in"),
    SYSTEM_SHOP("system_shop"),
    DIVINE_GACHA("divine_gacha"),
    LIFE_SIMULATION("life_simulation");

    /**
     * One cached array avoids a fresh values() copy on each random or byId call; random picks each
     * kind with equal chance.
     */
    private static final OuterSystemType[] VALUES = values();
    private final String id;

    OuterSystemType(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "system.immortal_cultivation_mod." + id;
    }

    public static OuterSystemType random(RandomSource random) {
        return VALUES[random.m_188503_(VALUES.length)];
    }

    public static OuterSystemType byId(String id) {
        if (id != null) {
            for (OuterSystemType type : VALUES) {
                if (type.id.equals(id.toLowerCase(Locale.ROOT))) {
                    return type;
                }
            }
        }
        return KILL_GROWTH;
    }
}
